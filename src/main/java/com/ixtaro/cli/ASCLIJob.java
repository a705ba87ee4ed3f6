/*
 * Runs the 'job' command-line scope: the constructor finds the subcommand, moves the option window
 * past it, and dispatches to the matching action. Most actions build a small JSON body, send it
 * through the inherited find, putEvent or deleteEvent calls, and pretty-print the reply. create
 * reads the shared _argv between cli.beginIndex and cli.stopIndex, so it relies on those indices
 * being set first. It turns RSync-style positional arguments or a job spec file into a job
 * document, merges option overrides, posts it, and in foreground mode follows the job through
 * print_job_log. print_job_log polls the live log every two seconds until the job stops.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.worker.ASWorker;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ASCLIJob extends ASCLICommon {

	static final String SCOPE = "job";
	
	/**
	 * The whole command runs inside the constructor; stopIndex is set to the subcommand's position
	 * before the help check, and only afterwards is the option window moved past the subcommand.
	 */
	public ASCLIJob(String[] argv, int beginIndex) throws Exception {
		super(argv, "job", "job", beginIndex);
		subcommand = null;
		String query;
		// Takes the first argument from beginIndex that is not --help or -h; e.g. args [job, -h,
		// find] with beginIndex 1 give subcommand "find" and stopIndex 2.
		for (int idx = beginIndex; idx < argv.length; idx++) {
			if ((!argv[idx].equalsIgnoreCase("--help")) &&  (!argv[idx].equalsIgnoreCase("-h"))) {
				subcommand = argv[idx];
				stopIndex = idx;
				break;
			}
		}
		if (hasOption("help", "h")) {
			printCommandHelp(true);
			System.exit(0);
			return;
		} else if (subcommand == null) {
			error("Need " + getScope() + " sub command given!");
		}

		// Lowercased so matching is case-insensitive, e.g. "FIND" runs find.
		subcommand = subcommand.toLowerCase();
		// From here, option and parameter lookups cover the arguments after the subcommand up to
		// the end; e.g. a subcommand at index 2 of 5 arguments gives beginIndex and
		// nextOptionIndex 3 and stopIndex 5.
		this.beginIndex = nextOptionIndex = stopIndex + 1;
		stopIndex = argv.length;

		if (subcommand.equals("find")) {
			String attributes = getOptionStringValue("attributes");
			JSONObject d = new JSONObject();
			// The same type value 1 is also set on jobs submitted by create.
			d.put("type", 1);
			if (hasOption("limit")) {
				// parseInt throws NumberFormatException if the limit or skip value is not an
				// integer.
				d.put("limit", Integer.parseInt(getOptionStringValue("limit")));
			}
			if (hasOption("skip")) {
				d.put("skip", Integer.parseInt(getOptionStringValue("skip")));
			}
			// A last parameter that is the literal --finished is not treated as a query.
			query = "--finished".equals(getLastParameter()) ? null : getLastParameter();
			// finished is sent only when there is no query or --finished was given, so a bare find
			// sends finished=false.
			if (query == null || hasOption("finished")) {
				d.put("finished", hasOption("finished"));
			}
			System.out.println(
					"\n" + prettyPrintJSONArray(find(query, null, d, attributes))
					);
		} else if (subcommand.equals("log")) {
			query = getLastParameter();
			
			// Prints once, or keeps polling when --follow is given.
			print_job_log(query, hasOption("follow"));

		} else if (subcommand.equals("create")) {
			// Passes this instance so the static create reads the indices this constructor just
			// set.
			create(this);
		} else if (subcommand.equals("edit")) {
			JSONObject d = new JSONObject();
			if (hasOption("code")) {
				d.put("code",getOptionStringValue("code"));
			}
			if (hasOption("description")) {
				d.put("description",getOptionStringValue("description"));
			}
			// The query check runs before the empty-attributes check, so a call missing both
			// reports the missing ID first.
			query = getLastParameter();
			if (query == null) {
				commandError("Please supply ID of job or query!");
			}
			if (d.size() == 0) {
				commandError("Please supply attributes to edit!");
			}
			System.out.println(
					"\n" + prettyPrintJSONArray(putEvent(uri + "/edit", d, null, query))
					);
		} else if (subcommand.equals("pause")) {
			query = getLastParameter();
			if (query == null) {
				commandError("Please supply ID/query of job to " + subcommand + "!");
			}
			JSONObject d = new JSONObject();
			// pause and abort both use the /edit endpoint with only a status field; retry and
			// rewind send an empty body to their own endpoints.
			d.put("status", "paused");
			System.out.println(
					"\n" + prettyPrintJSONArray(putEvent(uri + "/edit", d, null, query))
					);
		} else if (subcommand.equals("retry")) {
			query = getLastParameter();
			if (query == null) {
				commandError("Please supply ID/query of job to " + subcommand + "!");
			}
			JSONObject d = new JSONObject();
			System.out.println(
					"\n" + prettyPrintJSONArray(putEvent(uri + "/retry", d, null, query))
					);
		} else if (subcommand.equals("rewind")) {
			query = getLastParameter();
			if (query == null) {
				commandError("Please supply ID/query of job to " + subcommand + "!");
			}
			JSONObject d = new JSONObject();
			System.out.println(
					"\n" + prettyPrintJSONArray(putEvent(uri + "/rewind", d, null, query))
					);
		} else if (subcommand.equals("abort")) {
			query = getLastParameter();
			if (query == null) {
				commandError("Please supply ID/query of job to abort!");
			}
			JSONObject d = new JSONObject();
			d.put("status", "aborted");
			System.out.println(
					"\n" + prettyPrintJSONArray(putEvent(uri + "/edit", d, null, query))
					);
		} else if (subcommand.equals("purge")) {
			// purge sends the last parameter to deleteEvent with an empty body.
			String id = getLastParameter();
			if (id == null) {
				commandError("Please supply ID/query of job  to purge/delete!");
			}
			JSONObject d = new JSONObject();
			System.out.println(
					"\n" + prettyPrintJSONArray(deleteEvent(uri + "/delete", d, id))
					);
		} else if (subcommand.equals("setting")) {
			processSettingsCommand();
		} else if (subcommand.equals("metadata")) {
			processMetadataCommand();
		} else {
			error("The '" + getScope() + "' subcommand '" + subcommand + "' is not known to ixtaro!");
		}
	}
	

	@Override
	public void printCommandHelp(boolean full) {
		if (full) {
			printHelp(false);
		} else {
			System.out.println("Usage:");
			System.out.println("");
			System.out.println("  ixtaro {<global options>} " + getScope() + " {<subcommand options>} {<subcommand arguments>}");
		}
		System.out.println(" ");
		System.out.println("       Common " + getScope() + " options:");
		System.out.println(" ");
		System.out.println("          --help                            Show help about " + getScope() + " commands");
		System.out.println("");
		System.out.println("       find {<query>}                    List active jobs by query, for example \'status=paused\'. Leave empty and all jobs will be returned.");
		System.out.println("         --attributes <attr>               Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
		System.out.println("         --finished                        (No query) Query delivered jobs.");
		System.out.println("         --limit <limit>                   Maximum number of jobs to retreive.");
		System.out.println("         --skip <amount>                   Amount of jobs to skip.");
		System.out.println("       log <id>                          Fetch and print job log.");
		System.out.println("         --follow                          Follow job log in real time, both main job log and transfer log if available.");
		System.out.println("");
		System.out.println("       create <data>                      Submit a new job");
		System.out.println("");
		System.out.println("         Common create options (overrides entries in job spec JSON):");
		System.out.println("           --code \"<My job name>\"           ixtaro job name.");
		System.out.println("           --queue <queue>                    Put ixtaro job in queue, supply name(code) or ID.");
		System.out.println("           --status <status>                  Initial status, supported value are 'waiting'(default) and 'paused'.");
		System.out.println("           --speedlimit <limit>               (Optional) Speed limit in MiB/s (million bytes per second = 1000KiB per second).");
		System.out.println("           --test                             Do not submit the job, just test submit to ixtaro.");
		System.out.println("");
		System.out.println("        create <path_to_job_json>          Create a job specified in JSON format, see below and ixtaro Admin manual for format specifications.");
		System.out.println("");
		System.out.println("      RSync syntax commandline submit, also works without 'job create' positional command line arguments:");
		System.out.println("");
		System.out.println("        create C:\\Delivery\\file.zip myorg                                Upload a local file ''file.zip to the workspace \'myorg\'. Will end up at user home share.");
		System.out.println("        create --queue high T:\\Project\\forapproval.zip recipient@mail.example    Send a file on a ixtaro volume to an external user. They will receive an notification E-mail, get to install Ixtaro, and choose where to download. Job will be put in \'high\' queue.");
		System.out.println("        create --code T1 C:\\Delivery\\file.zip share=MY_PROJECT/20180403  Upload file to \'myorg\', share named 'MY_PROJECT\' in subfolder \'20180403\', name ixtaro job \'T1\'.");
		System.out.println("");
		System.out.println("          --delete                         One way sync - delete files on receiving files (before transfer starts) that does not exist on receiving end.");
		System.out.println("          --include |--include=<expr1>{,<expr2>,..}   Comma separated list if files to include, wildcard (\"*\") supported and regular expressions (\"re('regexp')\").");
		System.out.println("          --exclude |--exclude=<expr1>{,<expr2>,..}   Comma separated list if files to exclude, wildcard (\"*\") supported, relative paths (path/to/file_or_dir) and regular expressions (\"re('regexp')\").");
		System.out.println("");
		System.out.println("      Modify job:");
		System.out.println("");
		System.out.println("        edit {<data>} <ID or query>      Edit a job.");
		System.out.println("          --code <code>                    Give job a new unique name.");
		System.out.println("          --description \"<desc>\"         Give job a new description.");
		System.out.println("");
		System.out.println("        pause <ID or query>              Pause a job.");
		System.out.println("        retry <ID or query>              Retry a paused/failed/aborted/finished job.");
		System.out.println("        rewind <ID or query>             Restart a job from the beginning.");
		System.out.println("        abort <ID or query>              Abort an active job.");
		System.out.println("        purge <ID>                       Remove a finished job from the ixtaro history.");
		System.out.println("");
		printCommonCommandHelp("job");
		System.out.println("        Example job JSON syntax - upload a file to home share, stored with relative path and with metadata supplied:");
		System.out.println("");
		System.out.println("        {");
		System.out.println("            \"code\":\"lfm reference 4/16 2018");
		System.out.println("\t            \"description\":\"My job description.\",");
		System.out.println("\t            \"queue\":\"high_prio\",");
		System.out.println("\t            \"tasks\":{");
		System.out.println("\t                 \"0\":{");
		System.out.println("\t                         \"source\":\"C:\\projects\\lfm\\114\\290\\lfm_114_290.mov\",");
		System.out.println("\t                         \"destination\":\"recipient@users.example:projects/lfm/114/290/lfm_114_290.mov\"");
		System.out.println("\t                 }");
		System.out.println("\t            \"metadata\":\"{'my_key1':'my_value1',..}\",");
		System.out.println("\t         }");
		System.out.println("\t}");
		printHelpFooter();
	}

	@Override
	public String getScope() {
		return SCOPE;
	}
		
	/**
	 * Empty and not called by the code shown here.
	 */
	private void ls() {
		
	}
	
	private static void appendClientID(JSONObject d) {
	}
	
	/**
	 * Static so any ASCLICommon can submit a job; errors in the spec path or JSON print to stderr
	 * and exit with -1.
	 */
	public static void create(ASCLICommon cli) {
		boolean foreground = true;
		int srcIndex = -1;
		// Skips known options to reach the first positional argument: bare flags move by one,
		// options that take a value move by two, and --include= or --exclude= forms move by one.
		// E.g. [--code, T1, a.zip, dest] from index 0 gives srcIndex 2.
		int idx = cli.beginIndex;
		while (idx < _argv.length) {
			if (_argv[idx].equalsIgnoreCase("--background")) {
				// Submit only, do not follow the job log
				foreground = false;
				idx++;
			} else if ( (_argv[idx].equalsIgnoreCase("--test")) ||
					 (_argv[idx].equalsIgnoreCase("--delete")) ) {
				idx++;
			} else if ( ( _argv[idx].equalsIgnoreCase("--speedlimit") ) ||
					( _argv[idx].equalsIgnoreCase("--site") ) ||
					( _argv[idx].equalsIgnoreCase("--code") ) ||
					( _argv[idx].equalsIgnoreCase("--queue") ) ||
					( _argv[idx].equalsIgnoreCase("--status") ) || 
					( _argv[idx].equalsIgnoreCase("--exclude") ) || 
					( _argv[idx].equalsIgnoreCase("--include") ) ) {
				idx += 2;
			} else if ( _argv[idx].startsWith("--exclude=") ||
					( _argv[idx].startsWith("--include=") ) ) {
				idx += 1;
			} else {
				srcIndex = idx;
				break;
			}
		}
		// Stays -1 when every argument up to the end was an option or option value.
		if (srcIndex == -1) {
			cli.error("Need (at least one) source and a destination, or path to job JSON.");
		}
		ASCommon.debug("ASCLIJob:create; srcIndex: " + srcIndex + ", stopIndex: " + cli.stopIndex);

		JSONObject job_data = null;
		// More than one positional argument means sources followed by one destination, and a
		// single one is a job spec path. E.g. stopIndex 4 and srcIndex 2 give source _argv[2] and
		// destination _argv[3].
		if (srcIndex != (cli.stopIndex - 1)) {
			// RSync syntax source 0>..>n destination
			job_data = new JSONObject();
			job_data.put("config", new JSONObject());
			ASUtil.jsonGetJSON(job_data, "config").put("settings", new JSONObject());
			ArrayList<String> source_files = new ArrayList<String>();
			for (idx=srcIndex; idx<(cli.stopIndex-1); idx++) {
				String p_src = _argv[idx];
				// A colon at index 3 or earlier, or none (-1), keeps the path local; e.g.
				// "data/x.mov" gets the working directory prefixed, while "host1:dir" has its
				// colon at 5 and is left as is.
				if ( (!p_src.toLowerCase().startsWith("share=")) &&
						ASUtil.isRelativePath(p_src) && p_src.indexOf(':') <= 3) {
					// Local, relative path (not <ident>:<path>, see getIdentPath) - build absolute path to pass to buildJobspecJSON
					p_src = System.getProperty("user.dir") + File.separator + p_src;
				}
				source_files.add(p_src);
			}
			cli.buildJobspecJSON(job_data, source_files, _argv[cli.stopIndex-1]);
		} else {
			// In this branch srcIndex is stopIndex-1, and the constructor sets stopIndex to the
			// argument count, so this is the same argument.
			String path_jobspec = _argv[_argv.length - 1];

			// The extension check ignores case, so "JOB.JSON" passes.
			if (!path_jobspec.toLowerCase().endsWith(".json")) {
				System.err.println("ixtaro job spec  '" + path_jobspec + "' does not end with required .json extension!");
				cli.printCommandHelp(false);
				System.exit(-1);
			}
			// A path starting with "./" or without any slash or backslash is resolved against the
			// working directory, e.g. "./job.json" becomes user.dir + separator + "./job.json".
			if (path_jobspec.startsWith("./") || ((path_jobspec.indexOf("/") == -1) && path_jobspec.indexOf("\\") == -1)) {
				// Fetch from current (.) directory
				path_jobspec = System.getProperty("user.dir") + File.separator + path_jobspec;
			}
			File f_jobspec = new File(path_jobspec);
			if (!f_jobspec.exists()) {
				System.err.println("ixtaro job spec does not exist @ '" + path_jobspec + "'!");
				cli.printCommandHelp(false);
				System.exit(-1);
			}
			try {
				JSONParser parser = new JSONParser();
				// A top-level JSON array fails the cast and ends in the same parse error and exit.
				job_data = (JSONObject) parser.parse(new FileReader(f_jobspec.getAbsolutePath()));
			} catch (Exception e) {
				ASCommon.warning(e);
				System.err.println("Could not parse job spec JSON @ '" + path_jobspec + "'! Details: " + e.toString());
				System.exit(-1);
			}
		}

		if (job_data != null) {
			ASCommon.debug("Submitting JSON: " + job_data.toString());
			if (cli.hasOption("site")) {
				job_data.put("site", cli.getOptionStringValue("site"));
			}
			// Workspace sources are tried in order while ASCommon.getWorkspace() returns null: the
			// CLI workspace, then the spec's "domain", then its "workspace" key.
			if ((ASCommon.getWorkspace() == null) && (cli.workspace != null)) {
				ASCommon.setTempWorkspaceCode(cli.workspace);
			}
			if ((ASCommon.getWorkspace() == null) && job_data.containsKey("domain")) {
				ASCommon.setTempWorkspaceCode(ASUtil.jsonGetString(job_data, "domain"));
			}
			if ((ASCommon.getWorkspace() == null) && job_data.containsKey("workspace")) {
				ASCommon.setTempWorkspaceCode(ASUtil.jsonGetString(job_data, "workspace"));
			}
			job_data.put("type", 1);
			
			// Merge possible command line options
			if (cli.hasOption("code")) {
				// Command-line values overwrite the same keys from a spec file.
				job_data.put("code", cli.getOptionStringValue("code"));
			}
			if (cli.hasOption("queue")) {
				job_data.put("queue", cli.getOptionStringValue("queue"));
			}
			if (cli.hasOption("status")) {
				job_data.put("status", cli.getOptionStringValue("status"));
			}
			// Ensures config.settings exists for spec-file jobs, so the nested puts below always
			// find a map to write into.
			job_data.putIfAbsent("config", new JSONObject());
			ASUtil.jsonGetJSON(job_data, "config").putIfAbsent("settings", new JSONObject());
			if (cli.hasOption("speedlimit")) {
				// parseDouble throws NumberFormatException on a non-numeric limit; the help text
				// gives its unit as MiB/s.
				ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(job_data, "config"), "settings").put("transfer_speedlimit", Double.parseDouble(cli.getOptionStringValue("speedlimit")));
			}
			if (cli.hasOption("delete")) {
				// --delete is sent as transfer_mode "onewaysync".
				ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(job_data, "config"), "settings").put("transfer_mode", "onewaysync");
			}
			if (cli.hasOption("include")) {
				ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(job_data, "config"), "settings").put("transfer_include", cli.getOptionStringValue("include"));
			}
			if (cli.hasOption("exclude")) {
				ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(job_data, "config"), "settings").put("transfer_exclude", cli.getOptionStringValue("exclude"));
			}
			if (cli.hasOption("test")) {
				job_data.put("test", true);
			}
			appendClientID(job_data);
			ASRESTOptions options = new ASRESTOptions();
			options.timeout = 60;
			JSONObject response = ASCommon.eventPOST("job/create", job_data, options);
			// Raw responses are logged only for users that are not in the standard role.
			if (!ASCommon.standardRole()) {
				ASCommon.debug("Job submit response: " + response.toString());
			}
			// A "message" key marks a failed submit; otherwise the first element of "result" gives
			// the new job's id and code.
			if (response.containsKey("message")) {
				ASCommon.error("Job could not be submitted! Details: " + response.get("message"));
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
				String id = (String) result.get(0).get("id");
				System.out.println("Job were successfully submitted '" +
						(String) result.get(0).get("code") + "'(id: " + id + ")!");
				
				// Check if we have a client
				boolean do_launch_client = false;
				// A null or "offline" client status asks for a local client launch in foreground
				// mode only; any other status just warns.
				if (response.containsKey("client_unavailable")) {
					String client_status = ASUtil.jsonGetString(response, "client_status");
					if (client_status == null) {
						do_launch_client = foreground;
						System.err.println("[WARNING] No ixtaro client detected @ '" + ASUtil.getHostname()+ "'! " + (do_launch_client ? "Launching..." : "Please launch desktop app / daemon, keep it running until transfer finished."));
					} else if (client_status.equals("offline")) {
						do_launch_client = foreground;
						System.err.println("[WARNING] Local ixtaro client @ '" + ASUtil.getHostname()+ "' is offline! " + (do_launch_client ? "Launching..." : "Please launch desktop app / daemon, keep it running until transfer finished."));						
					} else {
						System.err.println("[WARNING] Local ixtaro client @ '" + ASUtil.getHostname()+ "' is " + (client_status.equals("disabled") ? "disabled" : "offline and disabled") + "! " + (do_launch_client ? "Launching..." : "Please launch and enable desktop app / daemon, keep it running until transfer finished."));
					}
				}
				if (foreground) {
					if (do_launch_client) {
						// run() is called directly on this thread, so following the log starts
						// only after it returns.
						ASWorker worker = new ASWorker(true);
						worker.run();
					} else {
						System.out.println("Press CTRL+C to disconnect from job and have it continue running in the background...");	
					}
					print_job_log(id, true);
				} else {
					// Background mode
					System.out.println("(Hint: follow job progress by running 'ixtaro job log --follow " + id + "'");
				}
			}
		} else {
			ASCommon.error("An internal error occurred - no job JSON to submit!");
		}
	}

	@Override
	public void print_log(String id) {
		print_job_log(id, false);
	}
	
	
	/**
	 * Each poll sends the date from the previous response, starting with null on the first
	 * request.
	 */
	public static void print_job_log(String id, boolean follow) {
		Date last_date = null;
		while (true) {
			JSONObject d = new JSONObject();
			d.put("date", last_date);
			JSONObject response = ASCommon.eventGET("job/live_log", d, id);
			if (!response.containsKey("message")) {
				@SuppressWarnings("unchecked")
				ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
				for (JSONObject le: result) {
					String s = "";
					// Log entry type: 10 = information, 20 = warning, otherwise error
					int type = ASUtil.jsonGetInt(le, "type", ASLogRecord.INFO);
					String title = ASUtil.jsonGetString(le, "title");
					String text = ASUtil.jsonGetString(le, "text");
					
					// Entries with an id get a date prefix and, unless INFO, a severity tag, e.g.
					// "(date) [WARNING] text"; entries without an id print only their text.
					if (le.containsKey("id")) {
						s += "("+ASUtil.strDate(ASUtil.jsonGetDate(le, "date"))+")" +
								(type!=ASLogRecord.INFO ? " "+ (type==ASLogRecord.WARNING ? "[WARNING]" : "[ERROR]") : "") +
								" ";
					}
					s += text;
					System.out.println(s);
				}
				System.out.flush();
				// Polling ends after one pass without follow, or once status is done, aborted,
				// failed or paused; otherwise the response date is kept for the next request.
				if ( (!follow) || ( 
						(response.containsKey("status")) && 
						( (ASUtil.jsonGetString(response, "status").equalsIgnoreCase("done")) ||
						(ASUtil.jsonGetString(response, "status").equalsIgnoreCase("aborted")) ||
						(ASUtil.jsonGetString(response, "status").equalsIgnoreCase("failed")) ||
						(ASUtil.jsonGetString(response, "status").equalsIgnoreCase("paused"))
						) ) )
				{
					break;
				} else {
					last_date = ASUtil.jsonGetDate(response, "date");
				}
			} else {
				// An error response ends the loop, even when following.
				ASCommon.error("Could not load log entries for job '"+id+"' from Ixtaro! Details: " + response.get("message"));
				break;
			}
			// Waits two seconds between polls; an interrupt stops following.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				ASCommon.warning(ie);
				break;
			}
		}
	}
}
