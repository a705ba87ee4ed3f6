/*
 * Parses the copy command line, picks a server or client role, and starts a transfer engine with a
 * JSON parameter map built from options and an optional settings file. The constructor does all
 * the work: it reads the subcommand, sets the session number that every log prefix shows, writes
 * PID and (server only) port files into the data directory, then merges settings and options into
 * the parameters. Protocol "asc" hands the map to ASCCopy.launch, while "htc" and "htsc" start an
 * HTTP server for the server role only. A finally block deletes the generated file list unless in
 * dev mode, and a failed launch then exits with status 1.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.copy.ASCCopy;
import com.ixtaro.httpcopy.common.ASHttpCopyServerBase;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * fast ixtaro file copy client and server main wrapper/facade.
 */

public class ASCLICopy extends ASCLICommon {

	/**
	 * Passed to the superclass and returned by getScope, so help and error texts name this scope.
	 */
	final static String SCOPE = "copy";
	final static int MIN_CHUNK_SIZE = 1048576,
			MAX_CHUNK_SIZE = 10485760,
			AVERAGE_INTERNET_CONNECTION_SPEED = MAX_CHUNK_SIZE;
	final static long REPORT_INTERVAL_S = 1;
	static int _allocated_port;
	private int num_chunks;
	private int chunk_size;
	private int num_files;
	private long file_size;
	private long bytes_total;
	private long bytes_written_total;
	
	public static HashMap<String, String> _paths = new HashMap<String,String>();

	public ASCLICopy(String[] argv, int beginIndex) throws Exception {
		super(argv, SCOPE, "", beginIndex);
		subcommand = null;

		//
		// Subcommand?
		int idx = beginIndex;
		// Only the single token at beginIndex is taken as the subcommand; options are read from
		// the tokens after it.
		if (idx < argv.length) {
			subcommand = argv[idx];
			stopIndex = idx;
		}
		// With no token left, help is printed and the process exits with -1 rather than throwing.
		if (subcommand == null) {
			System.err.println("");
			System.err.println("No " + getScope() + " sub command given!");
			System.err.println("");
			printHelp(true);
			System.exit(-1);
		}
		// Shifts the option window past the subcommand: for argv [copy, server, --port, 5000] with
		// beginIndex 1, subcommand is "server", beginIndex and nextOptionIndex become 2 and
		// stopIndex becomes 4.
		this.beginIndex = stopIndex + 1;
		nextOptionIndex = this.beginIndex;
		stopIndex = argv.length;

		//
		// Essential arguments.
		String hostname;

		//
		// The sub command.
		subcommand = subcommand.toLowerCase();

		// The subcommand was lowercased above, so "Server" also matches; anything else reaches
		// error, which exits.
		if (subcommand.equals("server") || subcommand.equals("client")) {
			//
			// Parse arguments!
			ASCCopy.setSessionNum(-1); // No session specified
			// Set before any logging so log prefixes carry the session; a non-numeric value throws
			// NumberFormatException.
			if (hasOption("session")) {
				ASCCopy.setSessionNum(Integer.parseInt(getOptionStringValue("session")));
			}
			hostname = getOptionStringValue("hostname");
			String protocol = "asc";
			if(hasOption("protocol")){
				protocol = getOptionStringValue("protocol").toLowerCase();
			}

			//
			// If given, create content dirs to ensure existence
			// Folder where files to copy/sync can be written/read...
			String path_data = hasOption("datapath")?getOptionStringValue("datapath"):null;
			// The data directory is created up front because the PID, port and settings paths
			// below are built inside it.
			if(path_data != null){
				File f_data = new File(path_data);
				if(!f_data.exists()){
					ASCommon.warning("Creating '"+f_data.getAbsolutePath()+"'...");
					f_data.mkdirs();
				}
			}
						
			String path_prefix = hasOption("datapathprefix")?getOptionStringValue("datapathprefix"):null;
			String path_filelist = null;
			
			int pid = -1;
			boolean failed = false;
			try {
				// Get PID
				pid = ASCommon.getPID();
				
				JSONObject data = new JSONObject();
				data.put("pid", pid);
				if (path_data!=null) {
					// The PID file is named <datapath>/<prefix>.pid; a write failure is warned
					// about and rethrown, ending the constructor after the finally block runs.
					String path_pid = path_data + File.separator + path_prefix +".pid";
					try {
						PrintWriter writer = new PrintWriter(path_pid, "UTF-8");
						writer.print(pid + "");
						writer.close();
						data.put("path_pid", path_pid);
						ASCCopy.logJSON(data);
						ASCCopy.log("Initializing ixtaro copy (pid: " + pid + ", user: " + System.getProperty("user.name")+", memory usage: "+ASUtil.strFileSize(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())+"/"+ASUtil.strFileSize(Runtime.getRuntime().maxMemory())+")");
					} catch (Exception e) {
						ASCommon.warning("Could not get and write PID of running Java to '"+path_pid+"'! Details: "+e.toString());
						throw e;
					}
				}else{
					ASCCopy.log("Initializing ixtaro copy (user: " + System.getProperty("user.name")+", protocol version:"+protocol+")");
				}

				if (ASUtil.isMac()) {
					ASCommon.info("Preventing Mac from sleeping during execution of process " + pid + "...");
					// retval[0] is read as the exit code and retval[1] as the output text;
					// caffeinate -w keeps the system awake until the given PID ends.
					Object[] retval = ASUtil.executeCatchOutput("nice", new String[] { "nohup", "caffeinate -s -w " + pid, "&" });
					if((Integer)retval[0] != 0){
						ASCCopy.log(Level.WARNING, "Could not prevent Mac from sleeping during process " + pid + " execution! Details: "+(String)retval[1]);
					}else{
						ASCCopy.log("Preventing Mac from sleeping while PID " + pid + " is running.");
					}
				}
				
				//
				// Get port
				int port = -1;
				// Integer.valueOf throws NumberFormatException on a non-numeric port; without the
				// option the default transfer port is used.
				if(hasOption("port")){
					port = Integer.valueOf(getOptionStringValue("port"));
				}else{
					port = ASCommon.DEFAULT_IXTARO_TRANSFER_PORT;
				}
				
				// Only a server with a data path records its port, in <datapath>/<prefix>.port.
				if (path_data!=null && subcommand.equals("server")) {
					String path_port = path_data + File.separator + path_prefix +".port";
					try {
						PrintWriter writer = new PrintWriter(path_port, "UTF-8");
						writer.print(port + "");
						writer.close();
						info("Ixtaro port " + port + " were successfully written to '"+path_port+"'..");
					} catch (Exception e) {
						ASCommon.warning("Could not get and write port of running Java to '"+path_port+"'! Details: "+e.toString());
						throw e;
					}
				}
				
				JSONObject parameters = new JSONObject();
				parameters.put("data_path", path_data);
				parameters.put("data_prefix", path_prefix);
				parameters.put("port", port);
				if (subcommand.equals("server")) {
					// For a server the hostname option is passed on as the allowed hosts value.
					parameters.put("allowed_hosts", hostname);
				}
				
				// Look for settings file?
				File f_settings = new File(path_data + File.separator + path_prefix +"-settings.json");
				if (f_settings.exists()) {
					ASCommon.debug("Reading settings from '" + f_settings.getAbsolutePath()+"'...");
					JSONParser parser = new JSONParser();
					try {
						JSONObject settings = (JSONObject) parser.parse(ASUtil.readWriteFile(f_settings.getAbsolutePath()));
						parameters.put("settings", settings);
						if (settings.containsKey("transfer_log")) {
							String transfer_log = ASUtil.jsonGetString(settings, "transfer_log");
							transfer_log = transfer_log!=null ? transfer_log.toLowerCase() : "";
							// The most specific level is tested first: "finer" also contains
							// "fine", so e.g. "FINER" lowercases to "finer" and sets only vv; a
							// null value becomes "" and sets no flag.
							if (-1 < transfer_log.indexOf("finest")) {
								parameters.put("vvv", true);
							} else if (-1 < transfer_log.indexOf("finer")) {
								parameters.put("vv", true);
							} else if (-1 < transfer_log.indexOf("fine")) {
								parameters.put("v", true);
							}
						}
						
						if (settings.containsKey("transfer_conf")) {
							// When transfer_conf is present, every top-level settings key is
							// copied into parameters, replacing same-named entries such as port.
							parameters.putAll(settings);
						}
						
					} catch (ParseException e) {
						// A malformed settings file is only warned about and the launch goes on
						// without settings; other exceptions propagate.
						ASCommon.warning(e);
					}
				}else{
					ASCCopy.log(Level.WARNING, "Settings JSON file could not be located at expected path: "+f_settings.getAbsolutePath());
				}
				
				if (hasOption("psk")) {
					parameters.put("psk", getOptionStringValue("psk"));
					// A workspace is only passed along together with a pre-shared key.
					if (hasOption("workspace")) {
						parameters.put("workspace", getOptionStringValue("workspace"));
					}
				}

				if (hasOption("download")) {
					parameters.put("download", true);
				}
				
				if(hasOption("lan_ips")){
					parameters.put("lan_ips", getOptionStringValue("lan_ips"));
				}
				
				if(protocol.equals("asc")){
				
					parameters.put("recursive", true);
					// A relative name; the finally block resolves it against path_data when
					// deleting it.
					path_filelist = path_prefix + "-filelist.txt"; 
					parameters.put("filelist_path", path_filelist);
					if (subcommand.equals("client")) {
						parameters.put("hostname", hostname);
						if(hasOption("download")){
							parameters.put("pull", true);
						}
					}
				
					// Speed limit @ client?
					if (hasOption("speedlimit")) {
						// The option is in MiB per second: 1.5 gives 1.5 * 1024 * 1024 = 1572864
						// bytes, with any fraction dropped by the long cast.
						parameters.put("limit", (long) (Float.parseFloat(getOptionStringValue("speedlimit")) * 1024 * 1024));
					}
					// Encryption?
					if (hasOption("encryption")) {
						parameters.put("enc", getOptionStringValue("encryption"));
						// Key and IV names are derived from the prefix, e.g. prefix "job" gives
						// "job.key" and "job.iv".
						parameters.put("key", path_prefix + ".key");
						parameters.put("iv", path_prefix + ".iv");
					}
					// Initial connection priority strategy?
					if(hasOption("connprio")){
						parameters.put("connprio", getOptionStringValue("connprio"));
					}
					
					//
					// Let's begin!
					ASCCopy.log("Launching ixtaro fast file copy "+(subcommand.equals("server")?"server":"client")+" v" + ASCommon.VERSION + "(" + ASCommon.RELEASE + ")" +" (protocol version: " + 14 + ")");
					try {
						ASCCopy.launch(parameters);
					} catch (IxtaroException e) {
						// Exiting is deferred until after the finally block so the file list is
						// still removed.
						failed = true; // ASCCopy.launch has logged its message
					}
				} else if(protocol.equals("htc") || protocol.equals("htsc")){
					
					if(subcommand.equals("client")){
						// The HTTP protocols only support the server role.
						throw new IllegalArgumentException("A http client cannot be launched!");
					}
					
					// Output path?
					if(hasOption("outputpath")){
						parameters.put("outputpath", getOptionStringValue("outputpath"));
					}
					
					info("Launching ixtaro fast file copy HTTP server process. Parameters:");
					// Mask the pre-shared key before printing
					JSONObject logged_parameters = new JSONObject();
					logged_parameters.putAll(parameters);
					if (logged_parameters.containsKey("psk")) {
						logged_parameters.put("psk", "***");
					}
					info(logged_parameters+"");
					// true selects the "htsc" variant; the process exits with 0 once launch
					// returns.
					ASHttpCopyServerBase.launch(protocol.equals("htsc"), parameters);
					ASCommon.exit(0);
				
				} else {
					error("Unknown copy protocol: '"+protocol+"'!");
				}
				

			}finally{
				// Only the asc path sets path_filelist, so nothing is deleted for the HTTP
				// protocols or in dev mode.
				if (path_filelist != null && !ASCommon.isDEV()) {
					ASCommon.debug("Removing/obscuring file list @ '" + path_filelist + "'");
					try {
						new File(path_data, path_filelist).delete();
					} catch (Exception e) {
						ASCommon.warning(e);
					}
				}
			}
			if (failed) {
				ASCommon.exit(1);
			}
			
		} else {
			error("The '" + getScope() + "' subcommand '" + subcommand + "' is not known to ixtaro!");
		}

	}

	/**
	 * Prints to stdout with the date and a six-digit session number; the unset session -1 formats
	 * as "-00001". Returns s so callers can reuse the text.
	 */
	public static String info(String s){
		System.out.println("(" + ASUtil.strDate() + ") [ASC#"+String.format("%06d",ASCCopy.getSessionNum())+"] " + s);
		return s;
	}
	
	/**
	 * Same prefix as info plus WARNING, flushed so it appears at once.
	 */
	public static String warning(String s){
		System.out.println("(" + ASUtil.strDate() + ") [ASC#"+String.format("%06d",ASCCopy.getSessionNum())+" WARNING] " + s);
		System.out.flush();
		return s;
	}
	/**
	 * Goes to stderr and exits with -1, so any caller's code after error is never reached.
	 */
	@Override
	public void error(String s) {
		System.err.println("(" + ASUtil.strDate() + ") [ASC#"+String.format("%06d",ASCCopy.getSessionNum())+" ERROR] " + s);
		System.err.flush();
		System.exit(-1);
	}
	@Override
	public void printCommandHelp(boolean full) {
		// With full set, the general help is printed before the copy options.
		if (full) {
			printHelp(false);
		}
		System.out.println(" ");
		System.out.println("    --help                            Show help about " + getScope() + " commands");
		System.out.println("    --config|-c <config>              New clients/demo - setup using this config instead of starting web server & waiting for user setup. Format: \"server|client=org1:share1,org2:share2,..;port=45190\"");
		printHelpFooter();
	}
	@Override
	public String getScope() {
		return SCOPE;
	}

}
