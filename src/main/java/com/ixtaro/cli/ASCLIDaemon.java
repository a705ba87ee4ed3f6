/*
 * Runs the ixtaro daemon, or installs, removes or runs a watchdog that restarts it. The
 * constructor reads the first non-option argument as a subcommand: the three watchdog subcommands
 * run one method each and exit the process, while no subcommand or an unknown one launches an
 * ASWorker in the foreground. installWatchdog and uninstallWatchdog schedule or remove a periodic
 * "ixtaro [--dev] daemon watchdog" run through Windows Task Scheduler, a macOS launchd plist or
 * /etc/crontab. Each scheduled run calls checkDaemon, which judges health from the service
 * manager's status and the age of the daemon.stat file. It also acts on a watchdog-command file
 * the daemon leaves in the data dir, and it restarts, or updates and restarts, the service only
 * while the master reports connected.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClientWebserver;
import com.ixtaro.worker.ASWorker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Automatically restarting ixtaro daemon.
 */
public class ASCLIDaemon extends ASCLICommon {

	/**
	 * Scope word passed to the superclass; it is also the command word the watchdog entries invoke
	 * ("daemon watchdog").
	 */
	final static String SCOPE = "daemon";
	/**
	 * Watchdog period in minutes; it is used as the schtasks /MO value and, times 60, as the
	 * launchd StartInterval of 120 seconds.
	 */
	final static int DAEMON_CHECK_INTERVAL_M = 2;

	/**
	 * Set by checkDaemon from the master /info reply; a restart is attempted only while this is
	 * true.
	 */
	boolean connected = false;
	/**
	 * Number of restarts checkDaemon has attempted; it scales the wait before a retry when no
	 * status file appears.
	 */
	int restart_count = 0;
	/**
	 * Time of the first restart attempt, kept for later attempts; checkDaemon clears it whenever
	 * the status file exists.
	 */
	Date date_restart;
	
	/**
	 * Everything happens in the constructor: watchdog subcommands exit the JVM here, and otherwise
	 * the worker runs before the constructor returns.
	 */
	public ASCLIDaemon(String[] argv, int i_start) throws Exception {
		super(argv, SCOPE, "", i_start);
		subcommand = null;
		// Only --help/-h and --dry_run are skipped, so the first other argument becomes the
		// subcommand and ends the scan.
		for (int i = i_start; i < argv.length; i++) {
			if (argv[i].equalsIgnoreCase("--help") || argv[i].equalsIgnoreCase("-h")) {
				printCommandHelp(false);
				System.exit(0);
				return;
			}else if(argv[i].equalsIgnoreCase("--dry_run")) {
				// Ignore
			}else{
				// Curr value is subcommand
				subcommand = argv[i];
				// Marks where this command's own arguments stop, for use by the shared CLI
				// handling.
				stopIndex = i;
				break;
			}
		}
		// Add watchdog installer?
		if(null != subcommand){
			// Uninstall is tested before the IXTARO_DISABLE_WATCHDOG check, so removing the
			// watchdog still works when watchdog operations are disabled.
			if (subcommand.equalsIgnoreCase("watchdog_uninstall")) {
				uninstallWatchdog();
				System.exit(0);
				return;
			}else if (null != System.getenv("IXTARO_DISABLE_WATCHDOG") && System.getenv("IXTARO_DISABLE_WATCHDOG").equals("1")) {
				ASCommon.warning("Ixtaro daemon watchdog operations DISABLED, by IXTARO_DISABLE_WATCHDOG environment...");
				System.exit(0);
			} else if (subcommand.equalsIgnoreCase("watchdog")) {
				// A dry run still checks and reports, but stale or missing status files do not set
				// a restart; a restart request in the watchdog-command file still does.
				checkDaemon(hasOption("dry_run"));
				System.exit(0);
				return;
			} else if (subcommand.equalsIgnoreCase("watchdog_install")) {
				installWatchdog();
				System.exit(0);
				return;
			}			
		}
		
		ASCommon.info("Envs:");
		Map<String, String> envs = System.getenv();
		for (String key : envs.keySet()) {
			ASCommon.info("   " + key + "=" + System.getenv(key));
		}		
		// The finally block stops the client web server whether the worker's run returns or
		// throws.
		try {
			// Launch worker...
			ASWorker w = new ASWorker(false);
			w.run();
		} finally {
			ASCommon.info("Cleaning up...");
			try {
				ASClientWebserver.stopserver();
			} catch (Exception e) {
				ASCommon.warning(e); // Better warning than letting it propagate and possibly hide cause
			}
		}
	}
	
	/**
	 * Create crontab entry to watch and restart daemon on crash.
	 */
	public void installWatchdog() {
		// Default result shaped like executeCatchOutput's: exit code at index 0, output text at
		// index 1.
		Object[] retval = new Object[] { -1, "Unsupported OS" };
		if (ASUtil.getOS().equalsIgnoreCase("windows")) {
			boolean has_entry = false;
			// Lists every scheduled task; the listing is then searched case-insensitively for
			// "ixtaro" to decide whether a task already exists.
			retval = ASUtil.executeCatchOutput("schtasks");
			String output = (String) retval[1];
			int exitcode = (Integer) retval[0];
			if (exitcode == 0) {
				if (null != output && output.toLowerCase().indexOf("ixtaro") > 0) {
					ASCommon.info("ixtaro already have a task scheduled, NOT adding...");
					has_entry = true;
				}
			}else {
				ASCommon.warning("Could not query scheduled tasks! Exitcode: " + exitcode + ", details: "
						+ output);
				// A failed task query ends the process with status 1 before anything is created.
				System.exit(1);					
			}
			if (!has_entry) {
				ASCommon.warning("No task scheduler entry, adding...");
				try {
					// The schtasks command goes into a batch file in the temp dir, which is then
					// executed. In the /TR value the executable path sits in escaped quotes inside
					// the outer quotes, so a path with spaces stays one argument.
					String p_tmp_bat = ASCommon.getTempDir() + File.separator +	"ixtaro_watchdog_task_create.bat";
					ASUtil.readWriteFile(p_tmp_bat,
							"schtasks /RU SYSTEM /CREATE /SC minute /MO " + DAEMON_CHECK_INTERVAL_M + " /TN Ixtaro_Watchdog /TR \"\\\"" + ASCommon.getAppPath()
									+ File.separator + "ixtaro\\\" " + (ASCommon.isDEV() ? "--dev " : "")	+ "daemon watchdog\"");
					retval = ASUtil.executeCatchOutput(p_tmp_bat);
					output = (String) retval[1];
					exitcode = (Integer) retval[0];
					if (exitcode == 0) {
						ASCommon.info("Successfully scheduled ixtaro daemon watchdog task.");
					} else {
						ASCommon.warning("Could not schedule ixtaro watchdog task! Exitcode: " + exitcode + ", details: "	+ output);
						System.exit(1);
					}
				} catch (IxtaroException e) {
					ASCommon.warning(e);
				}
			}
		} else if (ASUtil.getOS().equalsIgnoreCase("mac")) {
			// Installer as plist... generate
			File f_launchdaemon = new File("/Library/LaunchDaemons/com.ixtaro.watchdog.plist");
			// When the plist already exists nothing is written or loaded, so an existing plist is
			// left as it is.
			if (!f_launchdaemon.exists()) {
				ASCommon.warning("No watchdog launchdaemon detected, adding...");
				try {
					PrintWriter pw_crontab = new PrintWriter(f_launchdaemon, "UTF-8");
					pw_crontab.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					pw_crontab.println("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
					pw_crontab.println("<plist version=\"1.0\">");
					pw_crontab.println("<dict>");
					pw_crontab.println("  <key>Label</key>");
					pw_crontab.println("  <string>com.ixtaro.watchdog</string>");
					pw_crontab.println("  <key>ProgramArguments</key>");
					pw_crontab.println("  <array>");
					pw_crontab.println("    <string>"
							+ ASCommon.getAppPath()	+ "/ixtaro"	+ (ASCommon.isDEV() ? " --dev" : "") + "</string>");
					pw_crontab.println("    <string>" + SCOPE + "</string>");
					pw_crontab.println("    <string>watchdog</string>");
					pw_crontab.println("  </array>");
					pw_crontab.println("  <key>Nice</key>");
					pw_crontab.println("  <integer>1</integer>");
					pw_crontab.println("  <key>StartInterval</key>");
					// Converted to seconds for launchd: 2 minutes gives 120.
					pw_crontab.println("  <integer>" + (DAEMON_CHECK_INTERVAL_M * 60) + "</integer>");
					pw_crontab.println("  <key>RunAtLoad</key>");
					pw_crontab.println("  <true/>");
					pw_crontab.println("  <key>StandardErrorPath</key>");
					pw_crontab.println("  <string>/var/log/ixtaro/ixtaro-daemon-watchdog-log.txt</string>");
					pw_crontab.println("  <key>StandardOutPath</key>");
					pw_crontab.println("  <string>/var/log/ixtaro/ixtaro-daemon-watchdog-log.txt</string>");
					pw_crontab.println("</dict>");
					pw_crontab.println("</plist>");
					pw_crontab.close();
				} catch (IOException e) {
					ASCommon.warning(e);
					ASCommon.warning("Could not write crontab! Details: " + e.toString());
					System.exit(1);
				}
				ASCommon.info("Successfully created launchdaemon watcher, loading...");
				// The plist is loaded only after it was written; a write failure has already
				// exited the process.
				retval = ASUtil.executeCatchOutput("launchctl load " + f_launchdaemon.getAbsolutePath());
				String output = (String) retval[1];
				int exitcode = (Integer) retval[0];
				if (exitcode == 0) {
					ASCommon.info("ixtaro watchdog is now running!");
				} else {
					ASCommon.warning("Could not launch watchdog launch daemon! Exitcode: " + exitcode + ", details: "
							+ output);
					System.exit(1);
				}
			}
		} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
			// On Linux the watchdog is a line in /etc/crontab, so the process needs write access
			// to that file.
			File f_crontab = new File("/etc/crontab");
			boolean has_entry = false;
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f_crontab));
				String line;
				while ((line = br.readLine()) != null) {
					// Process the line.
					if (-1 < line.indexOf("ixtaro")) {
						has_entry = true;
						ASCommon.info("ixtaro watchdog already have crontab entry (" + line
								+ "), NOT adding...");
						break;
					}
				}
			} catch (Exception e) {
				ASCommon.warning(e);
				System.exit(1);
			} finally {
				if (null != br) {
					try {
						br.close();
					} catch (IOException e) {
						ASCommon.warning(e);
					}
				}
			}
			if (!has_entry) {
				ASCommon.warning("No crontab entry, adding...");
				try {
					// Opened in append mode, so existing crontab lines are kept and the new entry
					// goes at the end.
					BufferedWriter output = new BufferedWriter(new FileWriter("/etc/crontab", true));
					output.append("*/2  *  *  *  * root " + ASCommon.getAppPath() + "/ixtaro "
							+ (ASCommon.isDEV() ? "--dev" : "")
							+ " daemon watchdog >> /var/log/ixtaro/ixtaro-daemon-watchdog-log.txt 2>&1\n");
					output.close();
				} catch (IOException e) {
					ASCommon.warning(e);
					ASCommon.warning("Could not write crontab! Details: " + e.toString());
					System.exit(1);
				}
				ASCommon.warning("Successfully added crontab entry...");
			}
		}
	}	

	/**
	 * Reverses installWatchdog for the current OS, and exits with status 1 if a query, unload,
	 * removal or rewrite fails.
	 */
	public void uninstallWatchdog() {
		Object[] retval = new Object[] { -1, "Unsupported OS" };		
		if (ASUtil.getOS().equalsIgnoreCase("windows")) {
			boolean has_entry = false;
			retval = ASUtil.executeCatchOutput("schtasks");
			String output = (String) retval[1];
			int exitcode = (Integer) retval[0];
			if (exitcode == 0) {
				if (null != output && output.toLowerCase().indexOf("ixtaro") > 0) {
					ASCommon.info("ixtaro task scheduler entry found.");
					has_entry = true;
				}
			}else {
				ASCommon.warning("Could not query scheduled tasks! Exitcode: " + exitcode + ", details: "
						+ output);
				System.exit(1);					
			}
			if (has_entry) {
				ASCommon.warning("Removing task scheduler entry...");
				// Deletes by the fixed task name Ixtaro_Watchdog that installWatchdog creates; /F
				// skips the confirmation prompt.
				retval = ASUtil.executeCatchOutput("schtasks /DELETE /F /TN Ixtaro_Watchdog");
				output = (String) retval[1];
				exitcode = (Integer) retval[0];
				if (exitcode == 0) {
					ASCommon.info("Successfully removed scheduled ixtaro daemon watchdog task.");
				} else {
					ASCommon.warning("Could not remove scheduled ixtaro watchdog task! Exitcode: " + exitcode + ", details: "	+ output);
					System.exit(1);
				}
			}else{
				ASCommon.warning("No ixtaro watchdog task scheduled!");
			}
		} else if (ASUtil.getOS().equalsIgnoreCase("mac")) {
			File f_launchdaemon = new File("/Library/LaunchDaemons/com.ixtaro.watchdog.plist");
			if (f_launchdaemon.exists()) {
				ASCommon.info("ixtaro wathcdog launchdaemon detected, unloading...");
				retval = ASUtil.executeCatchOutput("launchctl unload " + f_launchdaemon.getAbsolutePath());
				String output = (String) retval[1];
				int exitcode = (Integer) retval[0];
				if (exitcode == 0) {
					ASCommon.info("ixtaro watchdog stopped & unloaded");
				} else {
					ASCommon.warning("Could not stop watchdog launch daemon! Exitcode: " + exitcode + ", details: "
							+ output);
					System.exit(1);
				}
				// The plist is deleted only after a successful unload, because a failed unload has
				// already exited the process.
				f_launchdaemon.delete();
				ASCommon.info("ixtaro watchdog uninstalled.");
			}
		} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
			File f_crontab = new File("/etc/crontab");
			boolean has_entry = false;
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f_crontab));
				String line;
				while ((line = br.readLine()) != null) {
					// Process the line.
					if (-1 < line.indexOf("ixtaro")) {
						has_entry = true;
						ASCommon.info("Found crontab entry (" + line
								+ "), removing...");						
					} else {
						lines.add(line);
					}
				}
			} catch (Exception e) {
				ASCommon.warning(e);
				System.exit(1);
			} finally {
				if (null != br) {
					try {
						br.close();
					} catch (IOException e) {
						ASCommon.warning(e);
					}
				}
			}
			if (has_entry) {
				// Rewrite without the ixtaro entries...
				try {
					// The whole file is rewritten from the kept lines, and only when at least one
					// line was dropped.
					PrintWriter pw_crontab = new PrintWriter(f_crontab, "UTF-8");
					for (String line : lines) {
						pw_crontab.println(line);
					}
					pw_crontab.close();
				} catch (IOException e) {
					ASCommon.warning(e);
					ASCommon.warning("Could not write crontab! Details: " + e.toString());
					System.exit(1);
				}
				ASCommon.info("Successfully updated crontab entry...");
			} else {
				ASCommon.warning("No ixtaro daemon crontab entry found!");
			}
		}
	}	
	
	/**
	 * Check if daemon running, check if stalled and restart if so.
	 * @param dry_run
	 */
	public void checkDaemon(boolean dry_run) {
		// Check master connectivity
		JSONObject response = ASCommon.restGETMaster("/info", new JSONObject());
		// A null reply leaves connected at its previous value, which is false for a new instance.
		if (null != response) {
			if (response.containsKey("message")) {
				ASCommon.warning("Could not connect to ixtaro IO backend! Details: "
						+ ASUtil.jsonGetString(response, "message"));
				ASCommon.warning("------------------------------------------------------");
				ASCommon.warning("No connection to ixtaro master.", true);
				ASCommon.warning("------------------------------------------------------");
				connected = false;
			} else {
				ASCommon.info("Got connection to ixtaro master.", true);
				connected = true;
			}
		}
		// On an OS that is none of the three, this default stays, so exit code -1 leads to the
		// "Could not check" warning and is_running stays false.
		Object[] retval = new Object[] { -1, "Unsupported OS" };

		if (ASUtil.getOS().equalsIgnoreCase("mac")) {

			// The pipe through grep implies executeCatchOutput runs the string through a shell.
			retval = ASUtil.executeCatchOutput("launchctl list | grep com.ixtaro.daemon");

		} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {

			retval = ASUtil.executeCatchOutput("sc query accsyndaemon");

		} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {

			retval = ASUtil.executeCatchOutput("service accsyndaemon status");

		}

		String output = (String) retval[1];
		int exitcode = (Integer) retval[0];
		boolean is_running = false, is_hung = false, do_restart = false;
		String p_update_from = null;
		JSONObject status = null;

		// Exit code 3 is accepted as well as 0, so a status query that reports a stopped service
		// with 3 still reaches the parsing and ends up as not running.
		if (exitcode != 0 && exitcode != 3) {

			ASCommon.warning("Could not check if ixtaro daemon is running! Exitcode: " + exitcode + ", details: "
					+ output);

		} else {
			if (ASUtil.getOS().equalsIgnoreCase("mac")) {
				// com.ixtaro.daemon      -       0
				is_running = null != output && output.length() > 0 && output.charAt(0) != '-';

			} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {

				// sc query prints "STATE : 4  RUNNING" for a running service; this is a substring
				// match on that text.
				is_running = null != output && output.length() > 0 && -1 < output.indexOf(": 4  RUNNING");
				// TODO: Check PID

			} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {

				// Either text counts as running: "is running." covers SysV-style status output and
				// "Active: active (running)" covers systemd.
				is_running = null != output && output.length() > 0
						&& (-1 < output.indexOf("is running.") || -1 < output.indexOf("Active: active (running)"));
				// TODO: Check PID
			}
			if (is_running) {

				ASCommon.info("ixtaro daemon is running.");

			} else {
				ASCommon.warning("ixtaro daemon is NOT running!");
			}

		}
		// The daemon keeps this file up to date while it runs, and its modification time is the
		// heartbeat checked below.
		String p_daemon_status = ASCommon.getDataDir() + File.separator + "daemon.stat";
		File f_daemon_status = new File(p_daemon_status);
		// Grace before a stale status file counts as a crash: 300 seconds normally, 10 in dev
		// mode.
		int grace_s = ASCommon.isDEV() ? 10 : 300;
		if (f_daemon_status.exists()) {
			// A status file present means the daemon came up, so the restart counters start over.
			restart_count = 0;
			date_restart = null;
			JSONParser p = new JSONParser();
			try {
				// The file is parsed as JSON for the status report; if parsing fails it is logged
				// and status stays null, while the age check still runs.
				status = (JSONObject) ASUtil
						.deserializeJSON(
								p.parse(ASUtil.readWriteFile(f_daemon_status.getAbsolutePath())))[0];
			} catch (Exception e) {
				ASCommon.warning(e);
			}
			Date date_mod = new Date(f_daemon_status.lastModified());
			Date date_mod_grace = ASUtil.future(date_mod, grace_s);
			// Example: file modified at 12:00:00 with 300 s grace gives 12:05:00; at 12:06:00 that
			// is past, so the daemon counts as crashed and a restart is set unless dry run.
			if (date_mod_grace.before(ASUtil.now())) {
				ASCommon.warning("ixtaro has CRASHED! Status file not updated since " + date_mod + ".");
				is_hung = true;
				if (!dry_run)
					do_restart = true;
			} else {
				// Within the grace, a file older than 30 s is only logged as possibly hung. In dev
				// mode the 10 s grace is below 30 s, so this branch never logs there.
				Date date_stalled_grace = ASUtil.future(date_mod, 30);
				if (date_stalled_grace.before(ASUtil.now())) {
					ASCommon.info("ixtaro has possibly hung! Status file not written since " + date_mod + ".");
				} else
					ASCommon.info("ixtaro alive and writing to status file.");
			}
		} else {
			// Status file does not exist
			// Did this watchdog restart ixtaro last time?
			if (restart_count > 0) {
				ASCommon.info("ixtaro daemon status file does NOT exists, assuming our last restart did not work..");
				// The retry wait grows with the attempts: after 2 restarts, a retry is due 20 s
				// after date_restart.
				Date date_retry_restart = ASUtil.future(date_restart, restart_count * 10);
				if (date_retry_restart.before(ASUtil.now())) {
					ASCommon.warning("Retrying ixtaro daemon restart after waiting " + (restart_count * 10)
							+ "s for status file to turn up...");
					is_hung = true;
					if (!dry_run)
						do_restart = true;
				}
			} else {
				ASCommon.info("ixtaro daemon status file does NOT exists, assuming it has been cleanly shut down..");
			}
		}

		// Check if daemon want script to restart ixtaro, and why...
		String p_watchdog_command = ASCommon.getDataDir() + File.separator + "watchdog-command";
		boolean watchdog_commmand_exists = false;
		// The daemon asks for a restart by writing this file; it is read once per check and
		// deleted at the end of checkDaemon.
		if (new File(p_watchdog_command).exists()) {
			// Read...
			String command = ASUtil.readWriteFile(p_watchdog_command);
			ASCommon.info("Read command from daemon:  '" + command + "'..");
			if (null != command && command.length() > 0) {
				// Outer whitespace, newlines and tabs are removed first, so a command written with
				// a trailing newline still matches exactly.
				command = command.trim().replace("\n", "").replace("\t", "");
				if (command.equals("restart-daemon")) {
					do_restart = true;
					ASCommon.info("Restarting daemon on request from daemon itself (probably updated)");
				} else if (command.startsWith("restart-daemon-update")) {
					do_restart = true;
					// Everything after the first space is the update source. For example,
					// "restart-daemon-update /tmp/as.jar" gives /tmp/as.jar; with no space,
					// indexOf gives -1 and the whole command is used.
					p_update_from = command.substring(command.indexOf(" ") + 1);
					ASCommon.info("Updating and restarting daemon on request from daemon itself (update lib @ "
							+ p_update_from + ", size: " + ASUtil.recursiveGetFileSize(new File(p_update_from)) + ")");
				}
			}
			watchdog_commmand_exists = true;
		}
		// Handle restart?
		if (do_restart) {
			// Crash and command requests are both suppressed while the master is unreachable, and
			// the counters are left unchanged.
			if (!connected) {
				ASCommon.warning("NOT attempting to restart ixtaro while disconnected!");
			} else {
				// Target of an update copy: the as.jar under lib/noarch in the app path.
				String lib_path = ASCommon.getAppPath() + File.separator + "lib" + File.separator + "noarch"
						+ File.separator + "as.jar";
				ASCommon.info("Attempting ixtaro restart #" + (restart_count + 1) + "...");
				if (ASUtil.getOS().equalsIgnoreCase("mac")) {
					ASUtil.executeCatchOutput("launchctl stop com.ixtaro.daemon");
				} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {
					retval = ASUtil.executeCatchOutput("sc stop accsyndaemon");
				} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
					ASUtil.executeCatchOutput("service accsyndaemon stop");
				}
				// Give the daemon time to stop
				try {
					// The service is stopped first, and the pause lets it release files before
					// as.jar is overwritten and the service started.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					ASCommon.warning(e);
				}
				if (null != p_update_from) {
					ASCommon.info("Updating ixtaro..");
					// A failed copy is only logged, and the service is still started with the jar
					// already in place.
					retval = ASUtil.executeCatchOutput((ASUtil.isWindows() ? "copy" : "cp") + " \"" + p_update_from
							+ "\" \"" + lib_path + "\"");
					if ((Integer) retval[0] != 0) {
						ASCommon.warning("Update failed! Eexitcode: " + retval[0] + ", output: " + retval[1]);
					}

				}

				if (ASUtil.getOS().equalsIgnoreCase("mac")) {
					retval = ASUtil.executeCatchOutput("launchctl start com.ixtaro.daemon");
				} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {
					retval = ASUtil.executeCatchOutput("sc start accsyndaemon");
				} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
					// Linux uses restart instead of start, which also covers a stop that did not
					// take effect.
					retval = ASUtil.executeCatchOutput("service accsyndaemon restart");
				}
				output = (String) retval[1];
				exitcode = (Integer) retval[0];

				ASCommon.warning(ASUtil.pad("-", '-', 100));
				if (exitcode == 0) {
					ASCommon.warning("ixtaro daemon were restarted!");
				} else {
					ASCommon.warning("Could not restart ixtaro daemon! Exitcode: " + exitcode + ", details: " + output);
				}
				ASCommon.warning(ASUtil.pad("-", '-', 100));

				// Counted whether or not the start command succeeded; date_restart keeps the first
				// attempt's time.
				restart_count++;
				if (null == date_restart)
					date_restart = ASUtil.now();
			}
		}

		// Get possible commands from backend
		JSONObject d = new JSONObject();
		d.put("status", status);
		d.put("running", is_running);
		d.put("hung", is_hung);
		response = null;
		if (null != response) {
			if (response.containsKey("message")) {
				ASCommon.warning("Could not report watchdog status to backend! Details: "
						+ ASUtil.jsonGetString(response, "message"));
				if (connected) {
					ASCommon.warning("------------------------------------------------------");
					ASCommon.warning("Lost connection to ixtaro.", true);
					ASCommon.warning("------------------------------------------------------");
					connected = false;
				}
			} else {
				if (!connected) {
					ASCommon.warning("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					ASCommon.warning("Recovered connection to ixtaro.", true);
					ASCommon.warning("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					connected = true;
				}
				JSONObject result = ASUtil.jsonGetJSON(response, "result");
				String action = ASUtil.jsonGetString(result, "action", "");
				String desc = "";
				if (action.equalsIgnoreCase("stop")) {
					desc = "stopped";
					// Stop daemon again
					ASCommon.info("Starting daemon on request from backend...");
					if (ASUtil.getOS().equalsIgnoreCase("mac")) {
						ASUtil.executeCatchOutput("launchctl stop com.ixtaro.daemon");
					} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {
						retval = ASUtil.executeCatchOutput("sc stop accsyndaemon");
					} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
						retval = ASUtil.executeCatchOutput("service accsyndaemon stop");
					}
				} else if (ASUtil.jsonGetBool(response, "restart")) {
					desc = "restarted";
					// Restart...
					ASCommon.info("Restarting daemon on request from backend...");
					if (ASUtil.getOS().equalsIgnoreCase("mac")) {
						ASUtil.executeCatchOutput("launchctl stop com.ixtaro.daemon");
						try {
							Thread.sleep(3000); // Give it 3s to completly shut down
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						retval = ASUtil.executeCatchOutput("launchctl start com.ixtaro.daemon");
					} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {
						retval = ASUtil.executeCatchOutput("sc stop accsyndaemon");
						try {
							Thread.sleep(3000); // Give it 3s to completly shut down
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						retval = ASUtil.executeCatchOutput("sc start accsyndaemon");
					} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
						retval = ASUtil.executeCatchOutput("service accsyndaemon restart");
					}
				} else if (ASUtil.jsonGetBool(response, "start")) {
					desc = "started";
					ASCommon.info("Starting daemon on request from backend...");
					if (ASUtil.getOS().equalsIgnoreCase("mac")) {
						retval = ASUtil.executeCatchOutput("launchctl start com.ixtaro");
					} else if (ASUtil.getOS().equalsIgnoreCase("windows")) {
						retval = ASUtil.executeCatchOutput("sc start accsyndaemon");
					} else if (ASUtil.getOS().equalsIgnoreCase("linux")) {
						retval = ASUtil.executeCatchOutput("service accsyndaemon start");
					}
				}
				if (action.length() > 0) {
					output = (String) retval[1];
					exitcode = (Integer) retval[0];

					ASCommon.warning(ASUtil.pad("-", '-', 100));
					if (exitcode == 0) {
						ASCommon.warning("ixtaro daemon were " + desc + "!");
					} else {
						ASCommon.warning(
								"ixtaro daemon could not be " + desc + "! Exitcode: " + exitcode + ", details: "
										+ output);
					}

				}
			}
		}
		// The command file is removed after it was read and acted on, so each request is handled
		// at most once.
		if (watchdog_commmand_exists) {
			ASCommon.info("Removing '" + p_watchdog_command + "'..");
			new File(p_watchdog_command).delete();
		}
	}

	@Override
	public void printCommandHelp(boolean full) {
		// With full set, the general CLI help is printed before the daemon-specific options.
		if (full) {
			printHelp(false);
		}
		System.out.println(" ");
		System.out.println("    --help                            Show help about " + getScope() + " commands");
		System.out.println(
				"    --config|-c <config>              New clients/demo - setup using this config instead of starting web server & waiting for user setup. Format: \"server|client=org1:share1,org2:share2,..;port=45190\"");

		System.out.println(" ");

		System.out.println(
				"    watchdog_install                  Setup the watchdog background daemon, set to check server every "
						+ DAEMON_CHECK_INTERVAL_M + " minute(s).\"");
		System.out.println("    watchdog_uninstall                Remove the watchdog background daemon.\"");
		printHelpFooter();
	}

	@Override
	public String getScope() {
		// Same scope string the constructor passed to the superclass.
		return SCOPE;
	}

}
