/*
 * Runs one side of a file transfer by writing a file list, settings, key material and a batch or
 * bash script that launches the transfer executable, then reacting to that child's output lines.
 * init() must run first: it writes every data file under path_data with path_data_prefix, builds
 * the script and, on a server, looks for and kills another process listening on the port.
 * parseOutput() turns the child's JSON lines into state changes (pid, ready, connected, metrics,
 * port bans, finish), and error lines about an address in use schedule a port cleanup. The process
 * data map is shared: onLogResponse updates speedlimit there and in a live data file,
 * getProcessPayload publishes changed fields from it, and cleanup removes temp files and the data
 * directory after the child exits.
 */
package com.ixtaro.worker.execution;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.worker.ASServerChannel;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.execution.common.ASExecution;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Ixtaro built in transfer engine.
 */
public class ASBuiltinTransferEngine extends ASExecution {

	
	/**
	 * Port number this copy should open (server).
	 */
	public int port;
	/**
	 * Port of the connected remote peer.
	 */
	public int remote_port;

	
	/**
	 * Last payload returned by getProcessPayload, kept as a string so that an identical payload is
	 * not returned twice in a row.
	 */
	private String prev_process_metrics_evt_data_tostring = null;
	/**
	 * Set only when the child reports a connection failure on a master process, and passed on by
	 * getAdditionalFailureData.
	 */
	private boolean port_connect_failure;
	
	/**
	 * @param client
	 * @param process
	 * @param port
	 */
	public ASBuiltinTransferEngine(ASClient client, ASProcess process, int port) throws Exception {
		super(client, process);
		this.port = port;
		// -1 means no peer is known yet; info() prints ":remote_port" only when the value is
		// positive, and it is set once the child reports "connected".
		this.remote_port = -1;
		this.port_connect_failure = false;
	}

	
	@Override
	public boolean usesSubprocess() {
		// Returns true because the work is done by the child started from the generated script
		// (see runChild).
		return true;
	}

	@Override
	public String info(String message) {
		// Log prefix: the exec number padded to six digits (42 gives "000042"), the process id,
		// "<SRV>" on servers, the direction, then the local port plus ":remote_port" once a peer
		// has connected.
		return super.info("[" + String.format("%06d", exec_num) + "," + this.process.id + "," + (this.process.isServer() ? "<SRV>" : "")
				+ (this.process.isReceiver() ? "(receive)" : "(send)") + "@" + this.port + (this.remote_port > 0 ? ":" + this.remote_port : "")
				+ "] " + message);
	}
	@Override
	public String warning(String message) {
		// Same prefix as info() but without the port section.
		return super.info("[" + String.format("%06d", exec_num) + "," + this.process.id + "," + (this.process.isServer() ? "<SRV>" : "")
				+ (this.process.isReceiver() ? "(receive)" : "(send)") + "] " + message);
	}
	/**
	 * Logs the full stack trace of the exception with the same prefix as warning(String).
	 */
	public String warning(Exception e) {
		return super.info("[" + String.format("%06d", exec_num) + "," + this.process.id + "," + (this.process.isServer() ? "<SRV>" : "")
				+ (this.process.isReceiver() ? "(receive)" : "(send)") + "] " + ASUtil.strStackTrace(e));
	}

	/**
	 * Prepare file list, settings and spawn script for the transfer process.
	 */
	@Override
	public void init() throws Exception {
		// The server stores its port first, because the script's --port is read back from
		// getServerPort() further down.
		if (this.process.isServer())
			this.process.setServerPort(this.port);
		try {
			// A failure is logged to the process log with code E#J010 and rethrown, so no list,
			// settings or script gets written.
			initTaskPaths(this.process.isSender(), this.process.isReceiver());
		} catch(Throwable t) {
			ASCommon.warning(t);
			this.warning(this.process.appendLog("An internal error occurred when initialising tasks/files at " + (this.process.isServer() ? "server" : "client") + ": " + t.toString() + " (E#J010)", false));
			throw t;
		}
		this.setupExecutionFolder();
		
		// Prepare list
		String path_file_list = this.path_data + File.separator + this.path_data_prefix + "-filelist.txt";
		JSONObject task_settings = new JSONObject();
		// Each line is "parent|name|path", e.g. uri "a/b/c.txt" with source /data/c.txt gives
		// "a/b|c.txt|" followed by the normalized path; a uri without a slash has an empty parent.
		PrintWriter writer = new PrintWriter(path_file_list, "UTF-8");
		try {
			String uris[] = new String[this.process.tasks.size()];
			int idx = 0;
			for (Iterator<String> iterator = this.process.tasks.keySet().iterator(); iterator.hasNext();)
				uris[idx++] = iterator.next();
			// Sorting makes the list order independent of the task map's iteration order.
			Arrays.sort(uris);
			for (int i = 0; i < uris.length; i++ ) {
				String uri = uris[i];
				String uri_parent = "";
				String uri_local = uri;
				// Splits at the last slash, so only the final segment becomes the file name.
				int idx_slash = uri_local.lastIndexOf("/");
				if (-1 < idx_slash) {
					uri_local = uri.substring(idx_slash + 1);
					uri_parent = uri.substring(0, idx_slash);
				}
				ASTask task = this.process.getTask(uri);
				if (task == null)
					this.logAndThrow(Level.SEVERE, "Could not spawn transfer - task: " + uri + "; cannot build list of files to transfer, task not found!", "(E#J064)");
				// Senders list source paths and receivers list destination paths; a missing
				// endpoint or absolute path aborts through logAndThrow with E#J064.
				if (this.process.isSender()) {
					if (task.source == null)
						this.logAndThrow(Level.SEVERE, "Could not spawn transfer - task: " + uri + "; cannot build list of files to transfer, has no source defined!", "(E#J064)");
					else if (task.source.path_abs == null)
						this.logAndThrow(Level.SEVERE, "Could not spawn transfer - task: " + uri + "; cannot build list of files to transfer, has no absolute source path stored!", "(E#J064)");					
					
					writer.println(uri_parent + "|" + uri_local + "|" + ASUtil.normalizePath(task.source.path_abs));
				} else {
					if (task.destination == null)
						this.logAndThrow(Level.SEVERE, "Could not spawn transfer - task: " + uri + "; cannot build list of files to transfer, has no destination defined!", "(E#J064)");
					else if (task.destination.path_abs == null)
						this.logAndThrow(Level.SEVERE, "Could not spawn transfer - task: " + uri + "; cannot build list of files to transfer, has no absolute dest path stored!", "(E#J064)");
					writer.println(uri_parent + "|" + uri_local + "|" + ASUtil.normalizePath(task.destination.path_abs));
				}
				// Per-task settings are keyed by the final uri segment only; with the sorted
				// order, a later uri with the same name replaces an earlier entry.
				JSONObject ts = task.getSettings();
				if (ts != null)
					task_settings.put(uri_local, ts);
			}
		} finally {
			// Runs even when logAndThrow leaves the loop, so the list file handle is released.
			writer.close();
		}
		
		// Header first; an optional umask, the command line and the exit line are appended later
		// in that order.
		this.script_contents = "";
		if (ASUtil.getOS().equals("windows")) {
			this.script_contents += "@ECHO OFF\n";
		} else {
			this.script_contents += "#!/bin/bash\n";
		}
		
		String arguments = "";
		// DEV mode?
		if (ASCommon.isDEV()) {
			 // "--dev" must come before the "copy" subcommand.
			 arguments += "--dev ";
		}
		arguments += " copy ";	
		
		// Decide hostname & lan_ips
		String lan_ips = null; 
		// The server passes its exec number as the session and the client IP as the hostname; the
		// client passes the server hostname. The peer's LAN IPs follow only when non-empty.
		if (this.process.isServer()) { // SERVER
			arguments += "server --session " + this.exec_num + " --hostname " + quoteScriptArgument(this.process.getClientIP());
			lan_ips = this.process.getClientLANIPs();
		} else { // CLIENT
			arguments += "client --hostname " + quoteScriptArgument(this.process.getServerHostname());
			lan_ips = this.process.getServerLANIPs();
		}
		if (lan_ips != null && lan_ips.length() > 0) {
			arguments += " --lan_ips " + quoteScriptArgument(lan_ips);
		}

		
		// Both sides use the process's server port; on a server this is the port stored at the
		// start of init().
		int port_effective = this.process.getServerPort();
		arguments += " --port " + port_effective;
		arguments += " --protocol " + quoteScriptArgument(this.process.getProtocol());
		if (this.process.isReceiver())
			arguments += " --download";
		// The child finds the file list, settings, key, IV and live data files through this
		// directory and prefix.
		arguments += " --datapath \"" + this.path_data + "\"";
		arguments += " --datapathprefix \"" + this.path_data_prefix + "\"";
		// The flag is added only for a positive limit; zero or a negative value leaves the
		// transfer without --speedlimit.
		if (this.process.data.containsKey("speedlimit") && 0 < ((Number)this.process.data.get("speedlimit")).doubleValue())
			arguments += " --speedlimit " + this.process.data.get("speedlimit");

		if (this.process.data.containsKey("encryption")) {
			// A missing value defaults to "none", which passes the flag but writes no key files.
			String encryption = ASUtil.jsonGetString(this.process.data, "encryption", "none");
			arguments += " --encryption " + quoteScriptArgument(encryption);
			// Key and IV arrive Base64-encoded in process data and are written as raw bytes to
			// prefix.key and prefix.iv for the child to read.
			if (!encryption.equalsIgnoreCase("none")) {
				// Write key file (to be consumed by ASCMD process)
				ASUtil.readWriteFile(this.path_data + File.separator + this.path_data_prefix + ".key", Base64.decodeBase64( ASUtil.jsonGetString(this.process.data, "encrypt_secret_key")));
				ASUtil.readWriteFile(this.path_data + File.separator + this.path_data_prefix + ".iv", Base64.decodeBase64( ASUtil.jsonGetString(this.process.data, "encrypt_iv")));
			}	
		}
		
		// The pre-shared key is quoted like every other free-form value so that it stays one
		// script argument.
		arguments += " --psk " + quoteScriptArgument(this.process.getPreSharedKey());
		
		// Add workspace id
		if (this.process.getProtocol().equalsIgnoreCase("htsc"))
			arguments += " --workspace " + this.client.getWorkspace().getID();
		
		
		// Connect priority?
		if (this.process.data.containsKey("connect_priority"))
			arguments += " --connprio " + quoteScriptArgument(ASUtil.jsonGetString(this.process.data, "connect_priority"));
		
		// Transfer settings
		if (this.process.data.containsKey("settings")) {
			// The transfer settings, extended with a "tasks" member when any task had settings, go
			// to the child as prefix-settings.json.
			JSONObject settings = ASUtil.jsonGetJSON(this.process.data, "settings");
			if (task_settings.size() > 0) {
				settings.put("tasks", task_settings);
			}
			
			// Pass settings to child via settings file
			ASUtil.readWriteFile(this.path_data + File.separator + this.path_data_prefix + "-settings.json", settings.toJSONString());
			
			
			// Set umask in script
			if (!ASUtil.getOS().equals("windows")) {
				// On non-Windows systems a umask from transfer_conf is written ahead of the
				// command line, so the child starts with it.
				JSONObject transfer_conf = ASUtil.jsonGetJSON(settings, "transfer_conf");
				if (transfer_conf != null) {
					String umask = ASUtil.jsonGetString(transfer_conf, "umask");
					if (umask != null && umask.length() > 0) {
						this.script_contents += "umask " + quoteScriptArgument(umask) + "\n";
					}
				}
			}
		
		}
		
		
		String cmdline = "";
		
		String executable = null;
		// DEV mode, override executable...
		if (ASCommon.isDEV()) {
			// In DEV mode the ASCMD class is run on the current JVM with the current classpath
			// instead of the installed executable.
			String java_home = System.getProperty("java.home");
			if (ASUtil.getOS().equals("windows")) {
				executable = java_home + "\\bin\\java.exe";
				cmdline += " -classpath \"" + System.getProperty("java.class.path") + "\" com.ixtaro.ASCMD";
			} else {
				executable = java_home + "/bin/java";
				cmdline += " -classpath " + System.getProperty("java.class.path") + " com/ixtaro/ASCMD";
			}
		} else {
			executable = ASCommon.getExecutablePath(true);
		}
	
		File f_executable = new File(executable);
		// A missing or non-executable file is only logged; init carries on and the script is still
		// written.
		this.process.appendServiceLog("Evaluated executable: " + executable + "(exits: " + f_executable.exists() + ")");
		if (!f_executable.exists())
			this.process.appendLog("[ERROR] Expected ixtaro executable does not exist: '" + executable + "'!", true);
		else if (!f_executable.canExecute())
			this.process.appendLog("[WARNING] Not executable: '" + executable + "'!", true);
		// Final form: the quoted executable, the JVM arguments in DEV mode, then the arguments
		// built above.
		cmdline = "\"" + executable + "\"" + cmdline + " " + arguments;
		
		this.script_contents += cmdline + "\n";
		if (ASUtil.getOS().equals("windows")) {
			// The exit line hands the child's exit code back as the script's own.
			this.script_contents += "exit /b %errorlevel%\n";
		} else {
			this.script_contents += "exit $?\n";
		}
		
		// Create process spawning script
		try {
			// The writer variable is reused for the script, and any existing file at path_script
			// is replaced.
			writer = new PrintWriter(this.path_script, "UTF-8");
			writer.println(this.script_contents);
			writer.close();
		} catch(IOException e) {
			this.warning(e);
			this.logAndThrow(Level.SEVERE, "Could not spawn transfer - could not write file process script!", "Could not spawn transfer - could not write file process script! Details: "+e.toString(), "(E#J064)");
		}
		if (!ASUtil.getOS().equals("windows")) {
			// Without the execute bit the script cannot be launched on *NIX, so both outcomes are
			// logged.
			if (!new File(this.path_script).setExecutable(true))
				this.warning("Could not set '" + this.path_script + "' as executable @ *NIX!");
			else
				this.info("Successfully set '" + this.path_script + "' as executable @ *NIX.");
		}
		
		
		
		// Check other listening processes
		String site_code = this.client.getWorkspace().getSiteCode(true);
		// The port check runs only on servers whose site code is not "ixtaro" (case-insensitive);
		// a null site code also runs it.
		if (this.process.isServer() && (site_code == null || !site_code.equalsIgnoreCase("ixtaro"))) {
			Object[] retval = null;
			if (ASUtil.isWindows()) {
				// Windows filters netstat's listening sockets to the port; other systems ask lsof
				// for TCP users of the port.
				retval = ASUtil.executeCatchOutput("netstat", new String[]{"-aon", "|","find", "\"listening\"", "|", "find", "\":" + port_effective + "\""});
			} else {
				retval = ASUtil.executeCatchOutput("lsof", new String[]{ "-i", "tcp:" + port_effective });
			}
			// retval[0] is used as the exit code and retval[1] as the captured output.
			if ((Integer)retval[0] != 0) {
				this.warning("Could not check processes listening on port " + port_effective + "! Details: " + retval[1]);
			} else {
				String output = (String)retval[1];
				// Output that is still non-blank once trimmed and stripped of line breaks means
				// something is using the port.
				if (output != null && output.trim().replace("\n", "").replace("\r", "").length() > 0) {
					this.warning("Other processes that are accessing port " + port_effective + ": " + output + ", evaluating listening processes...");
					
					try {
						int pid = -1;
						String[] lines = output.split("\n");
						String debug_line = null;
						for (String line : lines) {
							// Only lines containing "listen" are parsed, and the first line that
							// yields a positive PID ends the search.
							if (line.toLowerCase().indexOf("listen") != -1) {
								if (ASUtil.isWindows()) {
									// PID is the last column
									StringTokenizer st = new StringTokenizer(line);
									String pid_token = null;
									while (st.hasMoreElements()) {
										pid_token = st.nextToken();
									}
									if (pid_token != null) {
										// A non-numeric token throws NumberFormatException, which
										// the catch below logs instead of failing init.
										pid = Integer.parseInt(pid_token);
										debug_line = line;
									}
								} else {
									// PID is the second column
									StringTokenizer st = new StringTokenizer(line);
									int token_no = 0;
									String pid_token = null;
									while (st.hasMoreElements()) {
										String token = st.nextToken();
										token_no++;
										// Takes the second column, e.g. "java 1234 user 12u IPv4
										// ... (LISTEN)" gives 1234.
										if (token_no == 2) {
											pid_token = token;
											break;
										}
									}
									if (pid_token != null) {
										pid = Integer.parseInt(pid_token);
										debug_line = line;
									}
								}
								if (pid > 0)
									break;
							}
						}
						if (pid > 0) {
							int my_pid = ASCommon.getPID();
							// The worker's own PID is never killed, even when it holds the port.
							if (pid != my_pid) {
								this.warning(this.process.appendLog("Another process is listening on port " + port_effective + " with PID: " + pid + " (from: " + debug_line + "), attempting to kill...", true));
								if (ASUtil.getOS().equals("windows")) {
									// Windows kills the whole process tree by force; other systems
									// send kill -9.
									retval = ASUtil.executeCatchOutput("TASKKILL", new String[]{ "/F", "/T", "/PID", pid+ "" });
								} else {
									retval = ASUtil.executeCatchOutput("kill", new String[]{ "-9", pid + "" });
								}
								this.info(this.process.appendServiceLog("Exitcode from kill: " + retval[0] + ((Integer)retval[0] != 0 ? ", output: " + retval[1] : ""), false));
							} else {
								this.warning("PID is the same (from: " + debug_line + "), not attempting to kill.");
							}
						} else {
							this.warning(this.process.appendServiceLog("No clashing pid could be identified!", false));
						}
					} catch (Exception e) {
						this.warning(e);
						this.warning(this.process.appendServiceLog("An error occured when attempting to fetch clashing pid, details: " + e.toString(), true));
					}
				}
			}
		}  else {
			if (this.process.isServer())
				this.info("Not checking occupied port " + port_effective + " on 'ixtaro' site!");
		}
		
		
		this.info("++++ Initiatied new file transfer process " + this.toString() + "(iteration: " + this.path_data_prefix + ")");
		
	}
	
	/**
	 * Quote a value as a single literal argument for the spawn script.
	 */
	private static String quoteScriptArgument(Object value) {
		// Windows wraps the value in double quotes and doubles % and ", so 50%"x becomes
		// "50%%""x"; bash wraps it in single quotes and turns each ' into '\'', so it's becomes
		// 'it'\''s'.
		String s = String.valueOf(value);
		if (ASUtil.getOS().equals("windows")) {
			return "\"" + s.replace("%", "%%").replace("\"", "\"\"") + "\"";
		}
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public int getTries() {
		// A single attempt per execution.
		return 1;
	}


	@Override
	public void runChild() {
		// The child is the script written by init().
		this.runScript();
	}
	
	/**
	 * Walks upward from f_dir, deleting each empty directory and moving to its parent, and stops
	 * at the first directory that has entries or cannot be deleted.
	 */
	private void recursiveDeleteEmptyFolder(File f_dir, String task_uri, String post_sub_task_nr) {
		File[] files;
		if ((files = f_dir.listFiles()).length != 0) {
			File f = files[0];
			this.warning("(POST process " + task_uri + ":" + post_sub_task_nr + ") Not removing empty parent directory: '" + f_dir.getAbsolutePath() + "', it contain file(s).");
			return;
		}
		File f_parent = f_dir.getParentFile();
		if (f_dir.delete()) {
			this.info("(POST process " + task_uri + ":" + post_sub_task_nr + ") Removed empty parent directory: '" + f_dir.getAbsolutePath() + "'...");
			this.recursiveDeleteEmptyFolder(f_parent, task_uri, post_sub_task_nr);
	    } else {
	    	this.warning("(POST process " + task_uri + ":" + post_sub_task_nr + ") Could not remove empty parent directory: '" + f_dir.getAbsolutePath() + "'");
	    }
	}

	/**
	 * Perform action on sending or receiving side depending on post task action.
	 */
	@Override
	protected boolean runPostSubtask(ASTask task, String sub_task_nr, JSONObject subtask) {
		// Senders act only on delete_source and receivers only on unzip and delete_dest; the other
		// side returns true without acting, and an unknown action returns false.
		boolean success = false;
		String action = ASUtil.jsonGetString(subtask, "action");
		if (action.toLowerCase().equals("unzip")) {
			if (this.process.isReceiver()) {
				// Uses path_abs when set, otherwise path_abs_final.
				String p_zip = task.destination.path_abs != null ? task.destination.path_abs : task.destination.path_abs_final;
				// The archive is extracted into the folder that holds it.
				File f_dest = new File(p_zip).getParentFile();
				this.info("(POST process " + task.uri + ":" + sub_task_nr + ") Unzipping '" + p_zip + "'>'" + f_dest.getAbsolutePath() + "'...");
				try {
					ASUtil.unZipFile(p_zip, f_dest.getAbsolutePath());
					success = true;
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			} else {
				success = true;
			}
		} else if (action.toLowerCase().equals("delete_source")) {
			if (this.process.isSender()) {
				String p_remove = task.source.path_abs != null ? task.source.path_abs : task.source.path_abs_final;
				File f_remove = new File(p_remove);
				this.info("(POST process " + task.uri + ":" + sub_task_nr + ") REMOVING source file: '" + f_remove.getAbsolutePath() + "...");
				try {
					// Empty parent folders are pruned only after a successful delete and only when
					// prune_empty_folders_recursive is true.
					success = f_remove.delete();
					if (success) {
						if (ASUtil.jsonGetBool(subtask, "prune_empty_folders_recursive")) {
							this.recursiveDeleteEmptyFolder(f_remove.getParentFile(), task.uri, sub_task_nr);
						}
					}
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			} else {
				success = true;
			}
		} else if (action.toLowerCase().equals("delete_dest")) {
			if (this.process.isReceiver()) {
				String p_remove = task.destination.path_abs != null ? task.destination.path_abs : task.destination.path_abs_final;
				File f_remove = new File(p_remove);
				this.info("(POST process " + task.uri + ":" + sub_task_nr + ") REMOVING destination file: '" + f_remove.getAbsolutePath() + "...");
				try {
					// Same flow as delete_source, applied to the destination on the receiving
					// side.
					success = f_remove.delete();
					if (success) {
						if (ASUtil.jsonGetBool(subtask, "prune_empty_folders_recursive")) {
							this.recursiveDeleteEmptyFolder(f_remove.getParentFile(), task.uri, sub_task_nr);
						}
					}
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			} else {
				success = true;
			}
		}
		return success;
	}
	
	
	@Override
	public void prepareRetry() {
		ASCommon.debug("ASBuiltinIxtaroTransfer::prepareRetry()");
		// Before the next attempt, only the key file is written again from process data.
		if (this.process.data.containsKey("encryption")) {
			String encryption = ASUtil.jsonGetString(this.process.data, "encryption", "none");
			if (!encryption.equalsIgnoreCase("none")) {
				// Write key file again
				ASUtil.readWriteFile(this.path_data + File.separator + this.path_data_prefix + ".key", Base64.decodeBase64( ASUtil.jsonGetString(this.process.data, "encrypt_secret_key")));
			}
		}
	}
	
	@Override
	public String genProcessInfo(String what) {
		// "startup" describes the endpoint; any other value reports the top speed.
		if (what.equals("startup")) {
			if (this.process.isServer()) {
				return "File transfer server @ " + this.process.getServerHostname() + ":"+this.process.getServerPort()+"\n";
			} else {
				return  "File transfer client @ "+this.process.getClientIP();				
			}
		} else {
			return "Top speed: "+speed_top+"[MBps].";
		}						
	}

	@Override
	public void parseOutput(boolean is_error, String line) {
		// "!" lines are console output; a leading "(...) " tag is removed when ") " lies after
		// index 1 and text follows it, so "!(x) copying a" becomes "copying a".
		if (line.startsWith("!")) {
			line = line.substring(1);
			if (line.startsWith("(")) {
				int idx_end_par = line.indexOf(") ");
				if (idx_end_par > 1 && idx_end_par < line.length() -2) {
					line = line.substring(idx_end_par+2);
				}
			}
			this.updateRecentConsoleOutput(line);
		}
		if (is_error) {
			// DEV logging
			if (ASCommon.isDEBUG())
				ASCommon.debug(line);
			// An error line that carries an E# or W# code together with "Address already in use"
			// schedules the port cleanup through ASWorker.runLater.
			if ((line.indexOf("(E#") != -1 || line.indexOf("(W#") != -1) && line.indexOf("Address already in use") != -1) {
				// Attempt kill processes using port
				ASWorker.runLater(new Runnable() {
					@Override
					public void run() {
						if (!ASBuiltinTransferEngine.this.process.isIxtaroSite())
							ASBuiltinTransferEngine.this.client.findAndKillProcessAtPort(ASBuiltinTransferEngine.this.process.getServerPort(), ASBuiltinTransferEngine.this.pid);
						else
							ASCommon.info("Not attempting to kill conflicting processes on 'ixtaro' site!");
					}
				});
			}
		} else {
			JSONObject data = null;
			// Only lines starting with "{" are parsed; a parse failure is logged and the process
			// is failed later via runLater.
			if (line.startsWith("{")) {
				try {
					data = (JSONObject)new JSONParser().parse(line);
				} catch(Exception e) {
					final String error_message = ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "[ERROR] Could not parse copy communications stream value: " + line + "! Details: "+e.toString();
					this.warning(this.process.appendLog(error_message, true));
					// Take action
					ASWorker.runLater(new Runnable() {
						@Override
						public void run() {
							ASBuiltinTransferEngine.this.process.failed(error_message, -1L, null);						
						}
					});
				}
			}
			if (data != null) {
				// The first "ready" sets app_is_running; a slave reports its server port with it
				// and a master reports empty data, and a failed report schedules an abort.
				if (ASUtil.jsonGetBool(data, "ready")) {
					if (!this.app_is_running && this.process.isSlave()) {
						this.app_is_running = true;
						JSONObject evt_data = new JSONObject();
						if (this.process.isSlave()) {
							evt_data.put("server_port", this.process.getServerPort());
						}
						this.info("Reporting chosen server port " + this.process.getServerPort() + " back to backend process...");
						if (!this.process.running(evt_data, info(line))) {
							ASWorker.runLater(new Runnable() {
								@Override
								public void run() {
									ASBuiltinTransferEngine.this.abort(true, "Could not report process running status!");
								}
							});
						} else {
							this.process.status = "running";
						}
					} else if (!this.app_is_running && !this.process.isSlave()) {
						this.app_is_running = true;
						JSONObject evt_data = new JSONObject();
						if (!this.process.running(evt_data, null)) {
							ASWorker.runLater(new Runnable() {
								@Override
								public void run() {
									ASBuiltinTransferEngine.this.abort(true, "Could not report process running status!");
								}
							});
						} else {
							this.process.status = "running";
						}
					}
				} else if (data.containsKey("pid")) {
					// Update process pid
					this.pid = ASUtil.jsonGetInt(data, "pid");
					this.is_running = true;
					this.millis_start = System.currentTimeMillis();
					this.speed_top = -1;
					if (this.process.isServer()) {
						this.info("Ixtaro file server running with PID(script): " + this.pid);
					} else {
						this.info("Ixtaro file client running with PID(script): " + this.pid);
					}
				} else if (data.containsKey("portbindfailure")) {
					// Ban the occupied port on its channel
					int port = ASUtil.jsonGetInt(data, "port");
					Date ban_expiry = null;
					// Channels are scanned under the channel list's lock; the channel whose port
					// matches gets a ban of 120 s.
					synchronized(ASClient.getChannels()) {
						for (Iterator<ASServerChannel> iterator = ASClient.getChannels().iterator(); iterator.hasNext();) {
							ASServerChannel chan = iterator.next();
							if (chan.port == port) {
								int bantime = 60*2;
								ban_expiry = ASUtil.future(bantime);
								chan.ban_expiry = ban_expiry;
								break;
							}
						}
					}
					// With a ban in place, retry_immediately makes getAdditionalFailureData ask
					// the backend for an immediate retry.
					if (ban_expiry != null) {
						// Do not retry listening to the port, let backend do
						// the job and retry immediately!
						this.retry_immediately = true;
						String next_port_msg = "Banning occupied port " + port + " for " + 60*2 + "s";
						this.warning(this.process.appendLog(next_port_msg, false));
					} else {
						// Should not retry, channel might have gone...
						this.warning("Could not ban occupied port " + port + ", not configured anymore!");
					}
					
				} else if (data.containsKey("connectionfailure")) {
					// Connection failures are recorded only on the master side.
					if (this.process.isMaster()) {
						ASCommon.info("Recording connection failure for port " + this.port + ".");
						this.port_connect_failure = true;
					}
				} else if (this.app_is_running && this.process.isSlave() && ASUtil.jsonGetBool(data, "connected")) {
					
					// Client connected, now safe to release port on server...
					String remote_addr = ASUtil.jsonGetString(data, "ip");
					this.remote_port = ASUtil.jsonGetInt(data, "port");
					this.info("Server released port " + this.process.getServerPort() + ", client fully connected: " + remote_addr + ":" +this.remote_port + ")!");
					this.client.releasePort(this.process.getServerPort(), remote_addr, this.remote_port);
					
				} else if (data.containsKey("metrics")) {
					// Metrics information
					// Update process metrics/live data
					updateMetrics(data.containsKey("download"), ASUtil.jsonGetDouble(data, "s"), ASUtil.jsonGetDouble(data, "a"), ASUtil.jsonGetDouble(data, "p"), ASUtil.jsonGetString(data, "e"), ASUtil.jsonGetString(data, "f"), ASUtil.jsonGetString(data, "t"), ASUtil.jsonGetDouble(data, "tp"));
				} else if (data.containsKey("taskstatus")) {
					// Task status updating...
					this.process.taskStatusReported(ASUtil.jsonGetString(data, "uri"), ASUtil.jsonGetString(data, "status"));
				} else if (ASUtil.jsonGetBool(data, "finished")) {
					this.info("Transfer gracefully finished.");
					// Marks the graceful finish that the execution uses when the child exits.
					this.gracefully_finished = true;
				}
			}
		}
	}

	@Override
	protected JSONObject getProcessPayload() {
		
		JSONObject evt_data = null;
		
		// Builds {"data":{"__SET__":{field: value}}} from the fields present in process data:
		// console_output, the speed fields on a slave, and task_current with task_progress only
		// when both exist.
		if (this.is_running && this.process.isIxtaroFileTransfer()) {
			
			ArrayList<String> data_fields = new ArrayList<String>();
			if (this.process.data.containsKey("console_output"))
				data_fields.add("console_output");

			String SLAVE_BASE_FIELDS[] = {"speed", "speed_average", "speed_top", "time", "progress", "etr", "filename"};
			if (this.process.isSlave())
				data_fields.addAll(ASUtil.listToArrayList(SLAVE_BASE_FIELDS));
			if (this.process.data.containsKey("task_current") && this.process.data.containsKey("task_progress")) {
				data_fields.add("task_current");
				data_fields.add("task_progress");
			}
			
			// Compile map
			for (String data_field : data_fields) {
				if (this.process.data.containsKey(data_field)) {
					if (evt_data == null){
						evt_data = new JSONObject();
						evt_data.put("data", new JSONObject());
						((JSONObject)evt_data.get("data")).put("__SET__", new JSONObject());
					}
					((JSONObject)((JSONObject)evt_data.get("data")).get("__SET__")).put(data_field, this.process.data.get(data_field));
				}

			}
		}
		if (evt_data == null)
			return null;

		// Returns null when nothing qualifies or when the payload matches the last one returned,
		// so only changes are sent.
		if (this.prev_process_metrics_evt_data_tostring == null || !evt_data.toString().equals(this.prev_process_metrics_evt_data_tostring)) {
			this.prev_process_metrics_evt_data_tostring = evt_data.toString();
			return evt_data;
		}

		return null;
		
	}

	/**
	 * On heartbeat/log callback.
	 * 
	 * @param response JSONObject response with speedlimit
	 */
	@Override
	public void onLogResponse(JSONObject response) {
		// Only a sender with a live process reacts, and only to responses carrying a speedlimit.
		if (response == null || this.process == null || !this.process.isSender())
			return;
		
		// Check livedata and update process status if diffs
		if (!response.containsKey("speedlimit"))
			return; // Not even a possibility
		
		double d_prev_speedlimit = this.process.data.containsKey("speedlimit") ? ASUtil.jsonGetDouble(this.process.data, "speedlimit") : -1;		
		// MB/s become bytes/s, e.g. 1.5 gives 1572864; a non-positive limit becomes -1, so
		// comparing in bytes ignores differences smaller than one byte.
		long prev_limit = 0 < d_prev_speedlimit ? (long)(d_prev_speedlimit * 1024 * 1024) : -1;
		
		double d_speedlimit = ASUtil.jsonGetDouble(response, "speedlimit");		
		long limit = 0 < d_speedlimit ? (long)(d_speedlimit * 1024 * 1024) : -1;
		
		if (limit != prev_limit) {
			// Changed! Write live data file
			this.info(this.process.appendLog("Speedlimit has updated (" + d_prev_speedlimit + " MB/s > " + d_speedlimit + "MB/s), updating process live data...", true));			
			JSONObject livedata = new JSONObject();
			livedata.put("limit", limit); // bytes/s
			// The child reads the new limit in bytes/s from prefix-livedata.json, while process
			// data keeps MB/s.
			ASUtil.readWriteFile(this.path_data + File.separator + this.path_data_prefix + "-livedata.json", livedata.toJSONString());
			// Update outgoing process data
			this.process.data.put("speedlimit", d_speedlimit); // MB/s for process serverside storage
		}

	}


	
	@Override
	public void cleanup(int exitcode) {
		ASCommon.debug("ASBuiltinIxtaroTransfer::cleanup(" + exitcode + ")"); 
		if (this.path_data != null) {
			try {
				// Temp files are removed only after a non-zero exit and only on the receiving
				// side.
				if (exitcode != 0) {
					int n_cleaned = 0;
					if (this.process.isReceiver()) { 
						// Remove ixtaro temp files left at task destinations
						for (Iterator<String> iterator = this.process.tasks.keySet().iterator(); iterator.hasNext();) {
							String uri = iterator.next();
							ASTask task = this.process.getTask(uri);
							if (task.destination.path_abs == null) {
								this.warning("Cannot clean task '" + uri + "' - has no absolute dest path stored!");
								continue;
							}
														
							File f = new File(task.destination.path_abs);
							// When the destination is missing or is a file, its parent folder is
							// scanned with flag false; an existing directory is scanned itself
							// with flag true.
							if (!f.exists()||!f.isDirectory()) {
								this.info("Cleaning " + (f.exists() ? (f.isFile()?"file" : "directory") : "-partial-") + " '" + f.getAbsolutePath() + "'...");
								n_cleaned += this.recursive_remove_ixtaro_tmp_files(f.getParentFile(), false);							
							} else {
								this.info("Cleaning " + (f.exists() ? (f.isFile()?"file" : "directory") : "-partial-") + " '" + f.getAbsolutePath() + "'...");
								n_cleaned += this.recursive_remove_ixtaro_tmp_files(f, true);
							}
						}
						this.info("Cleaned " +n_cleaned + " files...");
					} else {
						this.info("Nothing to clean, sending side...");
					}
				} else {
					this.info("Not cleaning up after successful execution...");
				}
			} catch(Exception e) {
				this.warning(e);
			}
			
			// Outside DEV mode the data directory, including key files and the script inputs, is
			// deleted whatever the exit code.
			if (!ASCommon.isDEV()) {
				try {
					// Remove all transfer relates paths in data directory
					this.info("Removing data directory @ '"+this.path_data+"'...");
					ASUtil.recursiveDeleteFile(new File(this.path_data), true);
				} catch (FileNotFoundException e) {
					ASCommon.warning(e);
				}
			} else {
				ASCommon.warning("Keeping data directory '"+this.path_data+"' (DEV mode)");
			}
		}
	}
	
	@Override
	public JSONObject getAdditionalFailureData() {
		JSONObject data = new JSONObject();
		// Reports the server port of a recorded connection failure, and retry_immediately once a
		// port has been banned.
		if (this.port_connect_failure)
			data.put("port_connect_failure", this.process.getServerPort());
		if (this.retry_immediately)
			data.put("retry_immediately", true);
		ASCommon.info("getAdditionalFailureData() result: " + data);
		return data;
	}
	

	/**
	 * Abort this transfer process on shutdown.
	 */
	@Override
	public boolean abortOnShutdown() {
		// Returns true, so the transfer is aborted when the worker shuts down.
		return true;
	}


	@Override
	public String toString() {
		// Lists both this.port and the process's server port, which differ on a client.
		return super.toString() + "| Transfer process: " + this.process.toString() + ", port:"+this.port+"(" + this.process.getServerPort()+ ")" 
		+ ", created: " + this.created + ", expired: " + this.expired;
	}
	@Override
	public String toStringHR() {
		return super.toString() + "| Transfer process: " + this.process.code + "(" + this.process.id+ ")" 
		+ ", port:"+this.port+"(" + this.process.getServerPort()+ ")"
		+ ", pid: " + this.pid + ", top speed:" + this.speed_top
		+ ", created: " + this.created + ", expired: " + this.expired;
	}

}
