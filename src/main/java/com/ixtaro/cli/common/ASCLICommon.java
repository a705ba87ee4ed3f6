/*
 * Shared base for the command-line entry points: it parses the raw argument array, handles the
 * launcher's "main" call and hands off to a per-command subclass, and gives subclasses helpers to
 * read options and call the REST backend. With command "main", the constructor first scans every
 * argument for keywords that act at once, then finds the first positional argument, which ends the
 * option window at stopIndex. It then starts the GUI, builds a subcommand class by reflection, or
 * creates a transfer job from source and destination paths. Option readers scan the static _argv
 * between beginIndex and stopIndex, and getOptionStringValue moves nextOptionIndex forward so
 * getLastParameter can tell a trailing option value from a positional argument. The event helpers
 * return a String when the backend reply carries a message and a JSONObject otherwise, so callers
 * branch on that type.
 */
package com.ixtaro.cli.common;

import com.ixtaro.cli.ASCLIJob;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLinkedProcess;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASShortcutParser;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.worker.ASWorker;
import com.install4j.api.launcher.StartupNotification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Scanner;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class ASCLICommon {
	/**
	 * Command words recognized after the global options, matched case-insensitively; each one that
	 * matches (and isn't also a file in the working directory) is turned into a class name
	 * "com.ixtaro.cli.ASCLI" plus the capitalized word and built by reflection.
	 */
	public static final String[] SUBCOMMANDS = { "copy", "webserver", "daemon",
			"job", "domain", "share", "client", "site", "queue", "user", "acl" };

	private static String _launch_url;
	/**
	 * Callbacks offered every protocol payload; reassigned to a new empty list by each constructor
	 * run, so handlers added before construction are dropped.
	 */
	private static ArrayList<ASRunnable> _protocol_callbacks;
	protected String command;
	/**
	 * Base REST path of the entity this command works on; find and report append "/find" and
	 * "/report", and settings, metadata and log calls send it as "scope".
	 */
	protected String uri;
	protected String subcommand;
	protected ASCLICommon cli_sub;
	public String workspace;
	/**
	 * Index of the first argument this instance reads options from; option lookups scan from here
	 * up to stopIndex.
	 */
	public int beginIndex;
	/**
	 * Index just past the last argument consumed as an option value, moved only forward by
	 * getOptionStringValue; getLastParameter compares it with stopIndex.
	 */
	public int nextOptionIndex;
	/**
	 * Exclusive end of the option window; starts at argv.length and is narrowed by getParameter to
	 * the index of the first positional argument.
	 */
	public int stopIndex;
	/**
	 * The full argument array, static so every option reader uses the same tokens; each
	 * constructor call replaces it.
	 */
	public static String[] _argv;

	public class MyStartupListener implements StartupNotification.Listener {
		public void startupPerformed(String argument) {
			try {

				ASCommon.info("Received ixtaro:// protocol OS call: "
						+ argument);
				boolean consumed = false;
				if (argument != null && 9 < argument.length()) {
					String payload = argument.substring(9).replace("\"", "");
					// Only the first URL becomes the launch URL; it still counts as handled even
					// if no callback accepts it.
					if (_launch_url == null) {
						_launch_url = payload;
						consumed = true;
					}
					// Each callback returns a Boolean; any true result marks the payload as
					// handled, and all callbacks run regardless of earlier results.
					for (ASRunnable r : _protocol_callbacks) {
						if ((Boolean) r.run(payload)) {
							consumed = true;
						}
					}
				}

				if (!consumed) {
					ASCommon.warning("ixtaro:// protocol OS call NOT HANDLED or wrongly formatted: '"
							+ argument + "'!");
				}
			} catch (Exception e) {
				ASCommon.warning(e);
			}
		}
	}

	public static String getLaunchUrl() {
		return _launch_url;
	}

	/**
	 * Add and remove use list identity, so a handler is removed only by passing the same object
	 * that was added.
	 */
	public static void addProtocolHandler(ASRunnable r) {
		_protocol_callbacks.add(r);
	}

	public static void removeProtocolHandler(ASRunnable r) {
		_protocol_callbacks.remove(r);
	}

	/**
	 * Only the "main" command does work here; any other command string just records argv, the URI
	 * and the index window for later option lookups by a subclass.
	 */
	public ASCLICommon(String[] argv, String command, String uri, int beginIndex)
			throws Exception {

		_argv = argv;
		_protocol_callbacks = new ArrayList<ASRunnable>();

		this.command = command;
		this.uri = uri;
		this.nextOptionIndex = beginIndex;
		this.beginIndex = beginIndex;
		this.stopIndex = argv.length;

		// GUI mode is assumed first and switched off below when a subcommand is found without a
		// launch URL.
		if (this.command.equalsIgnoreCase("main")) {
			ASCommon._gui_mode = true;
			// Peek for special keywords
			String argument;
			// Scans every argument, not just the option window, so these keywords act wherever
			// they appear; several print a result and exit the process before any other parsing.
			for (int idxa = 0; idxa < argv.length; idxa++) {
				argument = argv[idxa];
				if (argument.equalsIgnoreCase("--version")) {
					System.out.println(ASCommon.VERSION + " "
							+ ASCommon.RELEASE);
					System.exit(0);
				} else if (argument.equalsIgnoreCase("-console")) {
					// Do nothing, assume dispatched for us
				} else if (argument.startsWith("ixtaro://")) {
					// A URL on the command line sets the launch URL directly, which later keeps
					// the GUI path even when a subcommand word is present.
					_launch_url = argument.substring(9);
				} else if (argument.equalsIgnoreCase("daemon")) {
					// The word "daemon" also switches the shared state into daemon mode before the
					// subcommand itself is dispatched.
					ASCommon.setDaemon();
				} else if (argument.equalsIgnoreCase("copy")
						|| argument.equalsIgnoreCase("watchdog")) {
					// The copy and watchdog commands run with file logging turned off.
					ASCommon._no_log_to_file = true;
				} else if (argument.equalsIgnoreCase("--dev")) {
					ASCommon.setDEV(true);
				} else if (argument.equalsIgnoreCase("--conf-path")) {
					// The path must follow as the next argument; the loop index is moved past it
					// so the path isn't read as a keyword.
					if (idxa == argv.length - 1) {
						System.err
								.println("Please supply conf directory!");
						System.exit(1);
					}
					idxa += 1;
					File f_conf = new File(argv[idxa]);
					if (!f_conf.exists()) {
						System.out.println("Creating config folder: "
								+ f_conf.getAbsolutePath());
						f_conf.mkdirs();
					}
					ASCommon._conf_path = f_conf.getAbsolutePath();
				} else if (argument.startsWith("--scale")) {
					if (idxa == argv.length - 1) {
						System.err.println("Please provide the UI scale factor!");
						System.exit(1);
					}
					idxa += 1;
					// A non-numeric value throws NumberFormatException, which leaves the
					// constructor since it declares Exception.
					int scale_percent = Integer.parseInt(argv[idxa]); 
					if (scale_percent != 100 && scale_percent != 125 &&
						scale_percent != 150 && scale_percent != 175 &&
						scale_percent != 200
					) {
						System.err.println("UI scale factor must be between 100-200(%)!");
						System.exit(1);
					}
					// Percent becomes a factor, for example 150 gives 1.5; only the five listed
					// steps pass the check above.
					ASGUI._scale_factor = ((double)scale_percent / 100.0);
					ASCommon.info("Enforcing UI scale factor: " + ASGUI._scale_factor);
				}
				else if (argument.equalsIgnoreCase("--test-access") || argument.equalsIgnoreCase("--access")) {
					if (idxa == argv.length - 1) {
						System.err
								.println("Please supply path to folder that should be tested for access!");
						System.exit(1);
					}
					// Reads the next argument without advancing the index, since this branch
					// always exits; a missing or unreadable folder makes listFiles return null and
					// the loop throw.
					File f_dirs = new File(argv[idxa + 1]);
					System.out
							.println("Test listing contents of '"
									+ f_dirs.getAbsolutePath()
									+ "' (security prompts should appear now):");
					for (File file : f_dirs.listFiles()) {
						System.out.println(file.getAbsolutePath());
					}
					System.exit(0);
					return;
				} else if (argument.equalsIgnoreCase("--rdu")) {
					System.out
							.println("Daemon user: '" + detectDaemonUser() + "'");
					System.exit(1);
				} else if (argument.equalsIgnoreCase("--vu")) {

					System.out.println("Daemon user: '"
							+ validateSystemUser("exampleuser") + "'");
					System.exit(1);
				} else if (argument.equalsIgnoreCase("--gp")) {
					ASLinkedProcess result = ASLinkedProcess.getProcesses();
					ASCommon.info(result.toStringRecursive(0));
					System.exit(1);
				}
				else if (argument.equalsIgnoreCase("--parse-shortcut")) {
					// Reads the argument after the keyword as a shortcut file and prints its
					// resolved target, then exits.
					System.out.println("Shortcut " + argument + " points to: '" + new ASShortcutParser(new File(argv[idxa+1])).getRealFilename() + "'");
					System.exit(1);
				}
				else if (argument.startsWith("--hostingIdent")) {
					ASCommon.info("ixtaro hosting file server for workspace: " + argument.split("=")[1]);
				}
			}

			// Finds the first positional argument and narrows stopIndex to it; for argv
			// ["--debug","--workspace","ws","job","list"] with beginIndex 0, "--debug" is skipped,
			// "--workspace" and "ws" are skipped as a pair, and "job" is returned with stopIndex
			// 3.
			String subcommand = getParameter(
					0,
					new String[] { "--help", "-h", "--gui", "--dev",
							"--debug", "-d", "--debugjava", "--debugrest",
							"--minimized", "--no_tray",
							"--disable_auto_update", "--dry_run" }, new String[] {
							"--domain", "--workspace", "--site", "-s", "--conf-path", "--scale" });

			// If got a sub command, dont launch gui
			if (subcommand != null && _launch_url == null) {
				// A launch URL overrides the subcommand so the GUI still opens to handle that URL.
				ASCommon._gui_mode = false;
			}

			// Option matching is by prefix over the window ending at stopIndex, so "--help"
			// anywhere before the subcommand triggers help, and any argument starting with "-h"
			// also does.
			if (hasOption("help", "h")) {
				printHelp(true);
				System.exit(0);
				return;
			}
			if (hasOption("disable_auto_update")) {
				ASCommon._disable_auto_update = true;
			}

			// The workspace option wins over the older domain option when both are given; either
			// one sets the temporary workspace code.
			this.workspace = getOptionStringValue("workspace") != null ? getOptionStringValue("workspace")
					: getOptionStringValue("domain");
			if (this.workspace != null)
				ASCommon.setTempWorkspaceCode(this.workspace);
			// Dev mode can be requested by flag, by either environment variable, or by an earlier
			// --dev keyword, but it is enabled only on an authorized machine.
			if (hasOption("dev") || System.getenv("AS_DEV") != null
					|| ASUtil.getSystemEnv("IXTARO_DEV") != null
					|| ASCommon.isDEV()) {
				// Authorization needs AS_EXPOSE set to "please" (case-insensitive) or a host name
				// that starts with one of the listed prefixes; otherwise the request is logged and
				// refused.
				boolean is_authorized_dev = (System.getenv("AS_EXPOSE") != null && System
						.getenv("AS_EXPOSE").equalsIgnoreCase("please"))
						|| (ASUtil.getHostname().toLowerCase()
								.indexOf("dev-host-1.example") == 0)
						|| (ASUtil.getHostname().toLowerCase()
								.indexOf("dev-host-2.example") == 0)
						|| (ASUtil.getHostname().toLowerCase()
								.indexOf("server-1.example") == 0)
						|| (ASUtil.getHostname().toLowerCase()
								.indexOf("test-host-1.example") == 0)
						|| (ASUtil.getHostname().toLowerCase()
								.indexOf("test-host-2.example") == 0);
				if (is_authorized_dev) {
					ASCommon.setDEV(true);
					ASCommon.setDebug(true);
					ASCommon.info("!!!!!!!!!!!!!!!!!! DEVELOPMENT & DEBUGGING MODE !!!!!!!!!!!!!!!!!!!!!!!");
				} else {
					ASCommon.warning("REJECTING dev mode - not an authorized dev machine("
							+ ASUtil.getHostname() + ")...");
				}
			}
			// Because matching is by prefix, "--debugjava" and "--debugrest" also turn general
			// debugging on here, besides their own effects below.
			if (hasOption("debug", "d") || System.getenv("AS_DEBUG") != null
					|| ASUtil.getSystemEnv("IXTARO_DEBUG") != null
					|| ASCommon.isDEBUG()) {
				ASCommon.setDebug(true);
				ASCommon.debug("!!!!!!!!!!!!!!!!!! DEBUGGING:ON !!!!!!!!!!!!!!!!!!!!!!!");
				ASCommon.debug("java home: '" + System.getProperty("java.home")
						+ "', args: " + argv + ", classpath: "
						+ System.getProperty("java.class.path"));
				String args_text = "";
				for (int idx = 0; idx < argv.length; idx++) {
					args_text += (args_text.length() > 0 ? "," : "")
							+ argv[idx];
				}
				ASCommon.debug("Args(" + argv.length + "): '" + args_text + "'");
				ASCommon.debug("Running from: " + ASCommon.getAppPath());
				ASCommon.debug("OS: '" + System.getProperty("os.name") + "'");
				ASCommon.debug("Session: '" + ASCommon.getSessionID() + "'");
			}

			if (hasOption("debugjava", null)) {
				System.setProperty("javax.net.debug", "all");
			}
			if (hasOption("debugrest", null)) {
				ASCommon.REST_DEBUG_MODE = true;
			}
			// Launch minimized?
			if (hasOption("minimized")) {
				ASCommon.info("Launching minimized");
				ASGUI._launch_minimized = true;
			}
			if (ASUtil.getBoolSystemEnv("IXTARO_DISABLE_TRAY")
					|| hasOption("no_tray")) {
				ASCommon.info("Disabling tray icon.");
				ASGUI._no_tray = true;
			}

			// Enable strong cipher crypto (no key size limit)
			Security.setProperty("crypto.policy", "unlimited");

			// Debug send ixtaro envs set
			int idx;
			// Logs which ixtaro environment variables are set, showing each value except the API
			// key, which is masked as "*".
			String[] keys = new String[] { "IXTARO_API_USER", "IXTARO_API_KEY",
					"IXTARO_DOMAIN", "IXTARO_HOSTNAME",
					"IXTARO_MASTER_HOSTNAME", "IXTARO_PROXY", "IXTARO_PROXY" };
			String s_envs = "";
			for (idx = 0; idx < keys.length; idx++) {
				if (System.getenv(keys[idx]) != null) {
					s_envs += (s_envs.length() > 0 ? "," : "")
							+ keys[idx]
							+ "="
							+ (!keys[idx].equals("IXTARO_API_KEY") ? System
									.getenv(keys[idx]) : "*");
				}
			}
			if (s_envs.length() > 0) {
				ASCommon.debug("Got ixtaro envs: " + s_envs);
			}

			// In GUI mode the startup listener is registered, a background worker started and the
			// GUI built, and the constructor returns without dispatching any subcommand.
			if (ASCommon._gui_mode) {
				StartupNotification.registerStartupListener(new MyStartupListener());
				ASWorker worker = new ASWorker(false);
				worker.start();
				new ASGUI();
				return;
			}

			ASCommon.info("ixtaro(r) fast file delivery Client CLI v"
					+ ASCommon.VERSION + "(" + ASCommon.RELEASE + ", java: "
					+ System.getProperty("java.version") + ", args: "
					+ ASUtil.strList(argv) + ")" + ",exec path: "
					+ ASCommon.getExecutablePath(true)
					+ ", https://ixtaro.com, " + ASCommon.SUPPORT_EMAIL);
			ASCommon.setAudience("cmdline");

			boolean recognized;

			// With no positional argument the general help is printed and the process exits with
			// status 0.
			if (subcommand != null) {
				String subcommand_raw = subcommand;
				subcommand = subcommand.toLowerCase().trim();

				// Recognized commands?
				recognized = false;
				for (idx = 0; idx < SUBCOMMANDS.length; idx++) {
					if (subcommand.equalsIgnoreCase(SUBCOMMANDS[idx])) {
						// Edge case - Might this be file/directory named same
						// as a command?
						File f_test = new File(System.getProperty("user.dir")
								+ File.separator + subcommand_raw);
						// A file or folder in the working directory named like a command is taken
						// as a job source; recognized stays false, so the rsync-style job path
						// below handles it.
						if (f_test.exists()) {
							ASCommon.info("Found file/directory '"
									+ subcommand_raw
									+ "', interpreting as job create source file instead of '"
									+ subcommand + "' command!");
						} else {
							recognized = true;
							Class<?> cls = null;
							Constructor<?> constructor = null;
							// ASCLIDomain is another version's ASCLIWorkspace
							if (subcommand.equals("domain"))
								subcommand = "workspace";
							// For example "queue" loads com.ixtaro.cli.ASCLIQueue, and "domain"
							// (renamed above) loads com.ixtaro.cli.ASCLIWorkspace.
							try {
								cls = Class
										.forName("com.ixtaro.cli.ASCLI"
												+ subcommand.substring(0, 1)
														.toUpperCase()
												+ subcommand.substring(1));
								// Takes the first public constructor, which must accept (String[],
								// int); a missing class prints the warning and help and exits with
								// -1.
								constructor = cls.getConstructors()[0];
							} catch (Throwable t) {
								ASCommon.warning(t);
								printHelp(true);
								System.exit(-1);
							}
							// The subcommand instance gets the full argv and the index just after
							// the command word as its beginIndex, so its own options start there;
							// the process exits once the constructor returns.
							constructor.newInstance(argv, stopIndex + 1);
							System.exit(0);
						}
						break;
					}
				}

				if (!recognized) {
					// Assume rsync mode
					// No options
					this.beginIndex = stopIndex;
					// Rsync mode reads options from the first positional argument onward; for
					// ["--site","x","src","dst"] stopIndex is 2, so beginIndex moves back to 0 to
					// let job create see its own --site pair.
					if (1 < stopIndex && argv[stopIndex - 2].equalsIgnoreCase("--site"))
						this.beginIndex -= 2; // job create's own --site
					// Source/destination list is until end
					stopIndex = argv.length;
					// Job creation gets this instance with stopIndex widened to the end, so every
					// argument from beginIndex on is a source, destination or job option.
					ASCLIJob.create(this);
					System.exit(0);
				}
			} else {
				printHelp(true);
				System.exit(0);
				return;
			}
		}
	}

	/**
	 * Finds the account the installed daemon runs as by reading the service configuration for the
	 * current OS; returns null when it can't be found or when the Windows service runs as
	 * LocalSystem.
	 */
	private String detectDaemonUser() {
		// Read the /etc/init.d/accsyndaemon script, LaunchDaemon plist or
		// Windows service config, and try to discover what user this is
		// running with
		try {
			if (ASUtil.isWindows()) {
				// executeCatchOutput returns an array holding the exit code as an Integer at index
				// 0 and the captured output as a String at index 1.
				Object[] retval = ASUtil.executeCatchOutput("sc", new String[] {
						"qc", "IxtaroDaemon" });
				String output = (String) retval[1];
				if (((Integer) retval[0]).intValue() == 0) {
					// Output is something like:

					// SERVICE_NAME: IxtaroDaemon
					// TYPE : 110 WIN32_OWN_PROCESS (interactive)
					// START_TYPE : 2 AUTO_START (DELAYED)
					// ERROR_CONTROL : 1 NORMAL
					// BINARY_PATH_NAME : C:\Users\<user>\...\accsyn_handler.exe
					// --windows_service --service_pid 7460
					// LOAD_ORDER_GROUP :
					// TAG : 0
					// DISPLAY_NAME : Ixtaro Daemon
					// DEPENDENCIES :
					// : SamSs
					// SERVICE_START_NAME : .\<user>
					int idx = output.indexOf("SERVICE_START_NAME");
					if (0 < idx) {
						int idx_value = output.indexOf(":", idx);
						if (0 < idx_value) {
							String result = output
									.substring(
											idx_value + 1,
											Math.max(
													output.indexOf("\n",
															idx_value),
													output.length()));
							// Local accounts are listed as ".\name"; the prefix is removed so only
							// the account name is returned.
							if (result.startsWith(".\\")) {
								result = result.substring(2);
							}
							result = result.trim().replace("\n", "")
									.replace("\t", "");
							// The built-in system account isn't a user account, so it falls
							// through to null.
							if (!result.equals("LocalSystem")) {
								return result;
							}
						} else {
							ASCommon.warning("detectDaemonUser; No : after 'SERVICE_START_NAME' entry! Output: "
									+ output);
						}
					} else {
						ASCommon.warning("detectDaemonUser; No 'SERVICE_START_NAME' entry! Output: "
								+ output);
					}
				} else {
					ASCommon.warning("detectDaemonUser; Could not query Windows service! Details: "
							+ output);
				}
				return null;
			} else if (ASUtil.isMac()) {
				// On macOS the user is the string value that follows the UserName key in the
				// LaunchDaemon plist.
				String p = "/Library/LaunchDaemons/com.ixtaro.daemon.plist";
				File f = new File(p);
				if (f.exists() && f.canRead()) {
					String contents = ASUtil.readWriteFile(p);
					// LaunchDaemon contents, with <key>UserName</key>, <string>user</string>
					int idx = contents.toLowerCase().indexOf(
							"<key>username</key>");
					if (0 < idx) {
						int idx_value = contents.indexOf("<string>", idx);
						if (0 < idx_value) {
							// 8 is the length of "<string>", so the substring starts right after
							// the opening tag and ends at the next closing tag.
							return contents.substring(8 + idx_value, contents.indexOf("</string>", idx_value));
						} else {
							ASCommon.warning("detectDaemonUser; No <string> after USERNAME entry! Output: "
									+ contents);
						}
					} else {
						ASCommon.warning("detectDaemonUser; No username entry! Output: "
								+ contents);
					}
				}
			} else {
				// Assume Linux, */init.d/accsyndaemon
				String p = "/etc/init.d/accsyndaemon";
				File f = new File(p);
				if (f.exists() && f.canRead()) {
					String contents = ASUtil.readWriteFile(p);
					// Daemon script contents, with USERNAME="root",
					int idx = contents.indexOf("USERNAME");
					if (0 < idx) {
						int idx_value = contents.indexOf("=", idx);
						if (0 < idx_value) {
							// On other systems the value runs from after the first "=" following
							// USERNAME up to the end of that line, including any quotes written in
							// the script.
							return contents.substring(idx_value + 1,
									contents.indexOf("\n", idx_value));
						} else {
							ASCommon.warning("detectDaemonUser; No = after USERNAME entry @ "
									+ p + "!");
						}
					} else {
						ASCommon.warning("detectDaemonUser; No USERNAME entry @ "
								+ p + "!");
					}
				}
				return null;
			}

		} catch (Throwable t) {
			ASCommon.warning(t);
		}
		return null;
	}

	/**
	 * Checks that an account exists by running "net user <name>" on Windows or "id <name>"
	 * elsewhere; an exit code of 0 means the account exists.
	 */
	public static boolean validateSystemUser(String username) {
		// Queries the OS to validate ixtaro service/launchd service user
		// existence on system
		if (ASUtil.isWindows()) {
			Object[] retval = ASUtil.executeCatchOutput("net", new String[] {
					"user", username });
			if (((Integer) retval[0]).intValue() == 0) {
				return true;
			}
			return false;
		} else {
			Object[] retval = ASUtil.executeCatchOutput("id",
					new String[] { username });
			if (((Integer) retval[0]).intValue() == 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Writes the text as UTF-8 with a trailing line separator, creating missing parent folders
	 * first; file and encoding errors are logged and not rethrown.
	 */
	public static void writeFile(String path, String write_text) {
		try {
			File f = new File(path);
			if (!f.getParentFile().exists()) {
				System.out.println("Creating '" + f.getParentFile() + "'");
			}
			f.getParentFile().mkdirs();
			PrintWriter writer;

			writer = new PrintWriter(path, "UTF-8");
			writer.println(write_text);
			writer.close();

		} catch (FileNotFoundException e) {
			ASCommon.warning(e);
		} catch (UnsupportedEncodingException e) {
			ASCommon.warning(e);
		}

	}

	/**
	 * Returns the file's lines joined with "\n", without a trailing newline; returns null for a
	 * missing path, a directory, or a read error.
	 */
	public static String readFile(String path) {
		File f = new File(path);
		if (f.exists() && !f.isDirectory()) {

			try {
				BufferedReader br = new BufferedReader(new FileReader(path));
				try {
					StringBuilder sb = new StringBuilder();
					String line = br.readLine();
					while (line != null) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(line);
						line = br.readLine();
					}
					return sb.toString();
				} finally {
					br.close();
				}

			} catch (Exception e) {
				ASCommon.warning(e);
			}
		}
		return null;
	}

	/**
	 * Sets the account the daemon runs as; only the Windows branch changes the system and can
	 * return true, while macOS and Linux write an edited copy next to the original with ".new"
	 * appended and return false.
	 */
	public static boolean writeDaemonUser(String username, String password) {
		try {
			if (ASUtil.isWindows()) {
				Object[] retval;
				// Config existing service, be nice about “obj=” and “password=”
				// key/value pairs!
				// Note:
				// Most space characters are valid as delimiters. However, zero
				// space characters is NOT ok!
				if (username != null && username.length() > 0) {
					// A bare name is made local, for example "bob" becomes ".\bob"; a name with a
					// domain part such as "CORP\bob" is kept as is.
					if (username.indexOf("\\") == -1) {
						username = ".\\" + username;
					}
					// sc expects each key with its trailing "=" as its own token and the value as
					// the next token, which the separate array elements give.
					retval = ASUtil.executeCatchOutput("sc", new String[] {
							"config", "IxtaroDaemon", "obj=", username,
							"password=", password, "type=", "own" });
				} else {
					// sc config IxtaroDaemon obj= .\LocalSystem type= own
					retval = ASUtil.executeCatchOutput("sc", new String[] {
							"config", "IxtaroDaemon", "obj=", ".\\LocalSystem",
							"type=", "own" });
				}
				ASCommon.info("Output from configuring Windows service: "
						+ (String) retval[1]);
				if (((Integer) retval[0]).intValue() == 0) {
					return true;
				}
				return false;
			} else if (ASUtil.isMac()) {
				if (username != null && username.length() > 0) {
					String p = "/Library/LaunchDaemons/com.ixtaro.daemon.plist";
					File f = new File(p);
					if (f.exists() && f.canRead()) {
						// Edit the LaunchDaemon script file, and inject the
						// UserName key/value
						String result = "";
						// Adds the UserName key and value before each line that contains
						// "</dict>", then keeps the original line.
						for (String line : readFile(p).split("\n")) {
							if (-1 < line.indexOf("</dict>")) {
								result += "    <key>UserName</key>\n";
								result += "    <string>" + username
										+ "</string>\n";
							}
							result += line + "\n";
						}
						// Write the edited plist to a .new file next to the
						// original
						writeFile(p + ".new", result);
						return false; // Not changed yet
					} else {
						ASCommon.warning("writeDaemonUser; Cannot access: "
								+ p + "!");
					}
				}
			} else {
				if (username != null && username.length() > 0) {
					String p = "/etc/init.d/accsyndaemon";
					File f = new File(p);
					if (f.exists() && f.canRead()) {
						// Edit the daemon script file, and inject the
						// USERNAME="..."
						String[] parts = readFile(p).split("\n");
						String result = "";
						boolean within_case_entry = false;
						for (String line : parts) {
							String post_content = null;
							// The USERNAME assignment is added just before the line defining the
							// Java prefix, so later lines in the script can use ${USERNAME}.
							if (-1 < line.indexOf("INSTALL4J_JAVA_PREFIX\"")) {
								result += "USERNAME=" + username + "\n";
							} else if (-1 < line.indexOf("start)")
									|| -1 < line.indexOf("start-launchd)")
									|| -1 < line
											.indexOf("echo \"Restarting accsyndaemon\"")
									|| -1 < line.indexOf("run)")
									|| -1 < line.indexOf("run-redirect)")) {
								// Lines in the start, start-launchd, restart message, run and
								// run-redirect case branches are rewritten below until the branch
								// ends at ";;".
								within_case_entry = true;
							} else if (within_case_entry) {
								// The wrapper folder is created under TMPDIR, then TMPPATH, then
								// /tmp, whichever is set first.
								String p_tmp = "/tmp";
								if (System.getenv("TMPDIR") != null) {
									p_tmp = System.getenv("TMPDIR");
								} else if (System.getenv("TMPPATH") != null) {
									p_tmp = System.getenv("TMPPATH");
								}
								String p_wrapper_script_parent = "${IXTARO_WRAPPER_DIR}";
								String p_wrapper_script = p_wrapper_script_parent
										+ "/daemon-wrapper.sh";

								// The Java launch line is echoed into a wrapper script in a fresh
								// temp folder that first sets umask 0, and the wrapper is then run
								// through su as USERNAME, so the daemon runs as that user.
								if (-1 < line.indexOf("$INSTALL4J_JAVA_PREFIX")) {
									// This is the line that launches the java
									// process with provided arguments.
									// Write it to a wrapper script in the temp
									// directory that sets umask 0, and run the
									// wrapper as USERNAME.
									result += "        IXTARO_WRAPPER_DIR=$(mktemp -d "
											+ p_tmp
											+ "/.ixtaro.XXXXXXXX) || exit 1; chmod 755 "
											+ p_wrapper_script_parent
											+ "; \n";
									result += "        echo \"/usr/bin/umask 0\" >  "
											+ p_wrapper_script + "\n";
									// The original command is written into the wrapper instead of
									// being run directly.
									line = "        echo " + line + " >> "
											+ p_wrapper_script;

									// Added after the echoed line, so the wrapper is complete
									// before it is made executable and started.
									post_content = "        chmod 755 "
											+ p_wrapper_script
											+ "\n"
											+ "        /usr/bin/su - ${USERNAME} -c "
											+ p_wrapper_script
											+ " > /dev/null 2>&1 \n";
								} else if (-1 < line.indexOf(";;")) {
									// We got end of case entry
									within_case_entry = false;
								}
							}
							result += line + "\n";
							if (post_content != null) {
								result += post_content;
							}
						}
						// Write the edited script to a .new file next to the
						// original
						writeFile(p + ".new", result);
						// The script itself is left unchanged; the caller gets false even though
						// the ".new" file was written.
						return false; // Not changed yet
					} else {
						ASCommon.warning("writeDaemonUser; Cannot access: "
								+ p + "!");
					}
				}
			}
		} catch (Throwable t) {
			ASCommon.warning(t);
		}
		return false;
	}

	/**
	 * Prints the general usage for rsync mode and command mode; the footer with the environment
	 * variables for authentication is added only when asked.
	 */
	protected void printHelp(boolean footer) {
		System.out
				.println("ixtaro(r) fast and secure data delivery command line interface (CLI) v"
						+ ASCommon.VERSION + "(" + ASCommon.RELEASE + ")");
		System.out.println("");
		System.out.println("Usage - rsync mode / job JSON spec:");
		System.out.println("");
		System.out
				.println("  ixtaro {<options>} <source_path> {<source_path2> ..} <destination_path>");
		System.out.println("  ixtaro <path_job_json_spec>");
		System.out.println("");
		System.out
				.println("    See 'job create' command help below for syntax description and examples.");
		System.out.println("");
		System.out.println("Usage - command mode:");
		System.out.println("");
		System.out
				.println("  ixtaro {<global options>} <command> {<subcommand options>} {<subcommand arguments>}");
		System.out.println("");
		System.out.println("  Global options:");
		System.out.println("");
		System.out.println("    --help|-h                             Show this help message");
		System.out.println("    --debug|-d, --debugjava, --debugrest  Force additional debug output, put Java in debugging mode, debug REST calls.");
		System.out.println("    --domain <domain>                     The name of the domain/workspace to work with, fetched from IXTARO_DOMAIN env or prompted if not given.");
		System.out.println("    --site|-s <site>                      The name of the site, fetched from IXTARO_SITE or assumed being @ main site if not given.");
		System.out.println("");
		System.out.println("  Commands:");
		System.out.println("");
		System.out.println("    daemon          Run ixtaro daemon - serving one or more shares to clients or acting on behalf of user.");
		System.out.println("    domain          Report overall status, configure global settings.");
		System.out.println("    user            Query, modify and delete ixtaro users.");
		System.out.println("    share           Create, query and modify ixtaro shares.");
		System.out.println("    acl             Define ACLs for shares.");
		System.out.println("    client          Query and modify ixtaro clients.");
		System.out.println("    site            Create, query, modify and configure ixtaro sites.");
		System.out.println("    queue           Create, query, modify and configure ixtaro queues.");
		System.out.println("    job             Create, query and modify ixtaro transfer jobs.");
		System.out.println("");
		System.out.println("For further help on a specific command, run 'ixtaro <command> --help'");
		System.out.println(""); 
		System.out.println("Additional options:");
		System.out.println("");
		System.out.println("    --minimized            Put GUI minimized (tray).");
		System.out.println("    --no_tray              Do not put in tray.");
		System.out.println("    --debug                Print debug output.");
		System.out.println("    --version              Print current version.");
		System.out.println("    --disable_auto_update  Disable check for updates.");
		System.out.println("    --scale <factor>       Scale the GUI with this factor, valid values are 100,125,150,175 & 200.");
		System.out.println("    --conf-path <path>     Use this configuration path (directory) instead of default.");
		System.out.println("    --version              Print current version.");

		if (footer) {
			printHelpFooter();
		}
	}

	/**
	 * Each subcommand prints its own usage here; commandError calls it after an error.
	 */
	public abstract void printCommandHelp(boolean footer);

	public void printHelpFooter() {
		System.out.println("");
		System.out.println("    To have CLI/GUI run authenticated without needing to login, set system environment variables:");
		System.out.println("");
		System.out.println("        IXTARO_WORKSPACE=domain        The workspace domain(code), defines REST endpoint hostname: https://<domain>.ixtaro.com");
		System.out.println("        IXTARO_API_USER=ident          Your ixtaro login - E-mail address.");
		System.out.println("        IXTARO_API_KEY=..              Your secret API KEY, run 'ixtaro user api_key' to retrieve it.");
		System.out.println("        IXTARO_SITE=site_name          (Optional) The site you are on.");
		System.out.println("");
		System.out.println("    Please visit: " + ASCommon.SUPPORT_URL
				+ " for more resources.");
		System.out.println("    Copyright(c) 2019-, Jane Doe, Example Corp");

	}

	public void error(String s) {
		error(s, true, true);
	}

	/**
	 * Prints the message to stderr between two separator lines, then can print the general help
	 * and exit with status -1.
	 */
	public void error(String s, boolean print_help, boolean exit) {
		String line = "";
		// Adds five characters per pass until at least 100, so the separator is exactly 100 tildes
		// after 20 passes.
		while (line.length() < 100) {
			line += "~~~~~";
		}
		System.err.println(line);
		System.err.println("(ERROR) " + s);
		System.err.println(line);
		if (print_help) {
			printHelp(true);
		}
		if (exit) {
			System.exit(-1);
		}
	}

	/**
	 * Shows the subcommand's own help instead of the general one, and exits with -1 in every case.
	 */
	public void commandError(String s) {
		error(s, false, false);
		printCommandHelp(false);
		System.exit(-1);
	}

	public boolean hasOption(String longname) {
		return hasOption(longname, null, this.beginIndex);
	}

	protected boolean hasOption(String longname, String shortname) {
		return hasOption(longname, shortname, this.beginIndex);
	}

	/**
	 * Returns true when any argument in [beginIndex, stopIndex) starts with "--" plus the long
	 * name or "-" plus the short name; a null name skips that form.
	 */
	protected boolean hasOption(String longname, String shortname,
			int beginIndex) {
		int idx;
		for (idx = beginIndex; idx < this.stopIndex; idx++) {
			if ((longname != null && _argv[idx].startsWith("--" + longname))
					|| (shortname != null && _argv[idx].startsWith("-"
							+ shortname)))
				return true;
		}
		return false;
	}

	public String getOptionStringValue(String longname) {
		return getOptionStringValue(longname, null, this.beginIndex);
	}

	public String getOptionStringValue(String longname, String shortname) {
		return getOptionStringValue(longname, shortname, this.beginIndex);
	}

	/**
	 * Reads an option's value from "--name value", "--name=value", "-name value" or "-name=value"
	 * within the option window; returns null when the option is missing or has no value before
	 * stopIndex.
	 */
	public String getOptionStringValue(String longname, String shortname,
			int beginIndex) {
		int idx;
		boolean return_next_arg = false;
		String retval = "";
		for (idx = beginIndex; idx < this.stopIndex; idx++) {
			// Quoted values may span several arguments: for tokens --name, "my, long, value" the
			// first gives "my", the second "my long", and the third returns "my long value".
			if (return_next_arg) {
				if (-1 < _argv[idx].indexOf('"')) {
					// Non-heading quotation. If no value yet, render from next
					// quotation. if value already found, render until
					// quotation.
					if (retval.length() > 0) {
						// Ok, we have a value already, return rendered value up
						// to quotation
						if (this.nextOptionIndex < idx + 1) {
							this.nextOptionIndex = idx + 1;
						}
						return retval + " "
								+ _argv[idx].substring(0,
										_argv[idx].indexOf('"'));
					}

					// Starts collecting after the opening quote; an unclosed quote that reaches
					// stopIndex makes the method return null.
					retval = _argv[idx].substring(_argv[idx].indexOf('"') + 1);
					continue;
				}
				// Normal without quotation. If no value yet, render this
				// argument. If value already found, render until whitespace
				// (but this should be first argument after option, so we wont
				// reach this case here).
				if (retval.length() > 0) {
					retval += " " + _argv[idx];
					continue;
				}
				// No double quote and got no word value yet, return this
				// argument:
				if (this.nextOptionIndex < idx + 1) {
					// Moves nextOptionIndex past the consumed value so getLastParameter won't
					// return it as the entity ident.
					this.nextOptionIndex = idx + 1;
				}
				return _argv[idx];
			}
			if (longname != null) {
				if (_argv[idx].equalsIgnoreCase("--" + longname)) {
					return_next_arg = true;
					continue;
				}
				// The "=" form returns at once and doesn't move nextOptionIndex; unlike the exact
				// match above, this prefix check is case-sensitive.
				if (_argv[idx].startsWith("--" + longname + "=")) {
					// Return substring after equal sign
					return _argv[idx].substring(_argv[idx].indexOf("=") + 1);
				}
			}
			if (longname != null) {
				if (_argv[idx].equalsIgnoreCase("-" + longname)) {
					return_next_arg = true;
					continue;
				}
				if (_argv[idx].startsWith("-" + longname + "=")) {
					// Return substring after equal sign
					return _argv[idx].substring(_argv[idx].indexOf("=") + 1);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the last argument in the window as the entity ident, but only when option reads so
	 * far haven't consumed it; for "... --name x" after reading --name, nextOptionIndex equals
	 * stopIndex and the result is null.
	 */
	protected String getLastParameter() {
		// Take last argument as is
		String retval;
		if (this.nextOptionIndex < this.stopIndex) {
			retval = _argv[this.stopIndex - 1];
			return retval;
		}
		return null;
	}

	/**
	 * Skips the listed flags and option/value pairs from beginIndex, sets stopIndex to the first
	 * other argument and returns the argument index places after it, or null if there is none.
	 */
	protected String getParameter(int index, String[] OPTIONS,
			String[] OPTIONS_WITH_VALUES) {
		// Return the @index:th positional argument, that is not an option (
		// --<option> )
		int idx = this.beginIndex;
		while (idx < _argv.length) {
			boolean is_option = false;
			for (String element : OPTIONS) {
				if (_argv[idx].equalsIgnoreCase(element)) {
					is_option = true;
					break;
				}
			}
			if (!is_option) {
				boolean is_options_with_value = false;
				for (String element : OPTIONS_WITH_VALUES) {
					if (_argv[idx].equalsIgnoreCase(element)) {
						is_options_with_value = true;
						break;
					}
				}
				// An option that takes a value consumes two arguments, so its value is never taken
				// as the positional argument.
				if (is_options_with_value) {
					idx += 2;
					continue;
				}
				// stopIndex changes only when a positional argument is found; if every argument is
				// an option, it stays as it was.
				this.stopIndex = idx;
				if (idx + index < _argv.length) {
					return _argv[idx + index];
				}
				return null;

			}
			idx += 1;
		}
		return null;
	}

	public abstract String getScope();

	public String strScope() {
		return getScope();
	}

	/**
	 * Returns the backend's error text as a String when the reply has a message entry, and the
	 * whole reply as a JSONObject otherwise; callers check the type to tell failure from success.
	 */
	public Object getEvent(String uri, JSONObject d, String id, String query) {
		// Perform the event
		JSONObject result = ASCommon.eventGET(uri, d, id, query);
		// Standard-role users get the "message_hr" key and others get "message", so only the key
		// for the current role marks an error.
		String message_key = "message" + (ASCommon.standardRole() ? "_hr" : "");
		if (result.containsKey(message_key)) {
			// Something went wrong
			return ASUtil.jsonGetString(result, message_key);
		}
		return result;
	}

	public Object putEvent(String uri, JSONObject d, String id, String query) {
		// Perform the event
		JSONObject result = ASCommon.eventPUT(uri, d, id, query);
		String message_key = "message" + (ASCommon.standardRole() ? "_hr" : "");
		if (result.containsKey(message_key)) {
			// Something went wrong
			return ASUtil.jsonGetString(result, message_key);
		}
		return result;
	}

	public Object postEvent(String uri, JSONObject d, String id) {
		// Perform the event
		JSONObject result = ASCommon.eventPOST(uri, d, id);
		String message_key = "message" + (ASCommon.standardRole() ? "_hr" : "");
		if (result.containsKey(message_key)) {
			// Something went wrong
			return ASUtil.jsonGetString(result, message_key);
		}
		return result;
	}

	public Object deleteEvent(String uri, JSONObject d, String query) {
		return deleteEvent(uri, d, null, query);
	}

	public Object deleteEvent(String uri, JSONObject data, String id,
			String query) {
		// Perform the event
		JSONObject result = ASCommon.eventDELETE(uri, data, id, query);
		String message_key = "message" + (ASCommon.standardRole() ? "_hr" : "");
		if (result.containsKey(message_key)) {
			// Something went wrong
			return ASUtil.jsonGetString(result, message_key);
		}
		return result;
	}

	/**
	 * Builds a two-column Name/Value table with keys sorted alphabetically and the key column as
	 * wide as the longest key (at least 1); nested objects are shown as JSON text.
	 */
	public static String prettyPrintJSON(JSONObject d) {
		String key;
		String val;
		String s;
		int maxwidth;
		maxwidth = 1;
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<String> iterator = d.keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			if (maxwidth < key.length()) {
				maxwidth = key.length();
			}
			keys.add(key);
		}
		// The dash line under the header is the key width plus 100 characters long.
		s = ASUtil.leftPad("Name", maxwidth)
				+ " |"
				+ "Value\n"
				+ ASUtil.leftPad("-", maxwidth + 100, "-")
				+ "\n";
		Collections.sort(keys);
		iterator = keys.iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			val = d.get(key) instanceof JSONObject ? ASUtil
					.jsonGetJSON(d, key).toJSONString() : ASUtil
					.jsonGetString(d, key);
			s += ASUtil.leftPad(key, maxwidth) + "  " + val + "\n";
		}

		return s;
	}

	/**
	 * Renders a backend reply as a table whose columns are the names in its "attributes" list and
	 * whose rows are the objects in its "result" list; a String input is returned as is, since it
	 * is an error message from the event helpers.
	 */
	public String prettyPrintJSONArray(Object o) {

		if (o == null) {
			return "No JSON to pretty print!";
		} else if (o instanceof String) {
			return (String) o;
		}
		JSONObject d = (JSONObject) o;

		ArrayList<String> attributes = (ArrayList<String>) d.get("attributes");
		if (!d.containsKey("result")) {
			return "No result returned!";
		}
		// A non-list result, such as a single value, is returned as text instead of a table.
		if (!(d.get("result") instanceof ArrayList)) {
			return d.get("result") + "";
		}
		ArrayList<JSONObject> l = (ArrayList<JSONObject>) d.get("result");
		if (l.size() == 0) {
			return "No " + this.strScope() + "s!";
		}

		// Each column is one wider than its longest entry, header included; for column "id" with
		// values "7" and "1234" the width is 4 + 1 = 5.
		ArrayList<Integer> maxwidths = new ArrayList<Integer>();
		int maxwidth;
		for (int idx = 0; idx < attributes.size(); idx++) {
			String columnName = attributes.get(idx);
			maxwidth = columnName.length();
			for (JSONObject _d : l) {
				if (_d != null && _d.containsKey(columnName)) {
					String value = (_d.get(columnName) != null ? _d
							.get(columnName) : "")
							+ "";
					if (maxwidth < value.length()) {
						maxwidth = value.length();
					}
				}
			}
			maxwidths.add(maxwidth + 1);
		}

		String s = "";
		String s_line = "";

		// Create headers
		for (int idx = 0; idx < attributes.size(); idx++) {
			s += ASUtil.leftPad(attributes.get(idx), maxwidths.get(idx)) + "|";
			s_line += ASUtil.leftPad("", maxwidths.get(idx), "-") + "-";
		}
		s = s + "\n" + s_line + "\n";

		// Null rows are skipped here, just as they were while measuring the widths; missing or
		// null values print as empty cells.
		for (JSONObject _d : l) {
			if (_d == null) {
				continue;
			}
			for (int idx = 0; idx < attributes.size(); idx++) {
				String val = (_d.get(attributes.get(idx)) != null ? _d
						.get(attributes.get(idx)) : "")
						+ "";
				s += ASUtil.leftPad(val, maxwidths.get(idx)) + "|";
			}
			s += "\n";
		}

		return s;
	}

	// FIND - Common search by ID, ident/code or query
	public JSONObject find(String entity_id, String query, String attributes) {
		// Searches the scope's "/find" endpoint by entity ID or query, asking only for the named
		// attributes when given.
		return find(entity_id, query, null, attributes);
	}

	public JSONObject find(String entity_id, String query, JSONObject d,
			String attributes) {
		if (d == null)
			d = new JSONObject();
		if (attributes != null) {
			d.put("attributes", attributes);
			// A query equal to the attribute list (ignoring case) is dropped, so the same text
			// isn't sent as both filter and field list.
			if (query != null && query.equalsIgnoreCase(attributes)) {
				query = null;
			}
		}
		Object response = this.getEvent(this.uri + "/find", d, entity_id, query);
		if (response instanceof String) {
			// A backend error message is printed with the general help and ends the process.
			error((String) response);
			return null;
		}
		return (JSONObject) response;
	}

	// REPORT - Running status for any entity
	public String report(String entity_id, String query, boolean full) {
		// Fetches the running status text of one entity from the scope's "/report" endpoint;
		// "full" asks for the long form.
		return report(entity_id, query, full, new JSONObject());
	}

	public String report(String entity_id, String query, boolean full,
			JSONObject d) {
		// An ID or a query is required; without both, error prints help and exits before any
		// request is made.
		if ((entity_id == null || entity_id.length() == 0)
				&& (query == null || query.length() == 0)) {
			error("Please provide ID/ident of " + this.getScope()
					+ " to report!");
		}
		if (d == null)
			d = new JSONObject();
		if (full) {
			d.put("full", true);
		}
		Object response = this
				.getEvent(this.uri + "/report", d, entity_id, query);
		if (response instanceof String) {
			return (String) response;
		} else {
			// On success only the "report" field is returned; on failure the backend's error text
			// is returned instead.
			return ASUtil.jsonGetString((JSONObject) response, "report");
		}
	}

	// SETTING
	private String settingsEvent(String ident, boolean edit, boolean remove,
			String name, String value, boolean upstream, boolean defaults) {
		// Sends the upstream and defaults flags as extra fields of the settings request.
		JSONObject additional_data = new JSONObject();
		additional_data.put("upstream", upstream);
		additional_data.put("defaults", defaults);
		return settingsEvent(ident, edit, remove, name, value, additional_data);
	}

	private String settingsEvent(String ident, boolean edit, boolean remove,
			String name, String value, JSONObject additional_data) {
		// Edit posts, remove deletes and anything else reads, all on the "setting" endpoint, with
		// the scope and ident in the body; the result comes back as text starting with a newline.
		JSONObject d = new JSONObject();
		d.put("scope", this.uri);
		d.put("ident", ident);
		if (additional_data != null) {
			Iterator<String> iterator = additional_data.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				d.put(key, additional_data.get(key));
			}
		}
		if (name != null) {
			d.put("name", name);
		}

		Object response;
		if (edit) {
			// Edit single or all settings
			try {
				// The value is URL-decoded, so "%20" and "+" become spaces; a decoding failure is
				// logged and the request is sent without a value.
				d.put("value", URLDecoder.decode(value, "UTF-8"));
			} catch (Throwable t) {
				ASCommon.warning(t);
			}
			response = postEvent("setting", d, null);
		} else if (remove) {
			// Remove single or all settings
			response = deleteEvent("setting", d, null);
		} else {
			// List or return single value
			response = getEvent("setting", d, null, null);
		}

		// A String reply is the backend's error text; an object result is shown as a Name/Value
		// table, and any other result is printed as is.
		if (!(response instanceof JSONObject)) {
			return "\n" + (String) response;
		}
		Object result = ((JSONObject) response).get("result");
		return "\n"
				+ (result instanceof JSONObject ? prettyPrintJSON((JSONObject) result)
						: result);
	}

	protected void processSettingsCommand() {
		// Takes the entity ident from the last argument before any option value is read, so the
		// result depends on nextOptionIndex at this point.
		String queue_id = getLastParameter();
		if (hasOption("edit")) {
			String name = getOptionStringValue("name");
			if (name == null) {
				// commandError exits, so the code after it always has a name and value.
				commandError("Please provide name of setting to update!");
			}
			String value = getOptionStringValue("value");
			if (value == null) {
				commandError("Please provide value of setting to update!");
			}
			System.out.println(settingsEvent(queue_id, true, false, name, value,
					false, false));
		} else if (hasOption("remove")) {
			String name = getOptionStringValue("name");
			if (name == null) {
				commandError("Please provide name of setting to remove!");
			}
			System.out.println(settingsEvent(queue_id, false, true, name, "",
					false, false));
		} else {
			// Show settings, all or single, and with or without defaults
			JSONObject additional_data = new JSONObject();
			// The read path sends the upstream flag and, when given, the share option value; a
			// single setting is read when --name is present.
			additional_data.put("upstream", hasOption("upstream"));
			if (hasOption("share")) {
				additional_data.put("share", getOptionStringValue("share"));
			}
			System.out.println(settingsEvent(queue_id, false, false,
					getOptionStringValue("name"), null, additional_data));
		}
	}

	// METADATA
	public String metadataEvent(String ident, boolean edit, boolean remove,
			String key, Object value, JSONObject additional_data)
			throws IxtaroException {
		// Reads, replaces or removes an entity's metadata through the "metadata" endpoint, with
		// edit and remove chosen as in settingsEvent; the result is printed raw, not as a table.
		boolean output_single_value = false;

		JSONObject d = new JSONObject();
		d.put("scope", this.uri);
		d.put("ident", ident);
		if (additional_data != null) {
			Iterator<String> iterator = additional_data.keySet().iterator();
			while (iterator.hasNext()) {
				String _key = iterator.next();
				d.put(_key, additional_data.get(_key));
			}
		}
		if (key != null) {
			d.put("key", key);
		}
		Object response;
		if (edit) {
			// Edit single metadata
			if (!hasOption("value")) {
				// The check looks at the command line itself, not at the value argument, so edit
				// needs a --value option even when a parsed value is passed in.
				throw new IxtaroException("You must supply a new value!");
			}
			d.put("value", value);
			response = postEvent("metadata", d, null);
		} else if (remove) {
			// Remove single or all metadata
			response = deleteEvent("metadata", d, null);
		} else {
			// List or return single value
			response = getEvent("metadata", d, null, null);
		}

		if (!(response instanceof JSONObject)) {
			return "\n" + (String) response;
		}

		Object result = ((JSONObject) response).get("result");

		return "\n" + result;

	}

	/**
	 * Validates the internal/external/merge flags, then edits, removes or lists metadata for the
	 * entity named by the last argument and prints the result.
	 */
	public void processMetadataCommand() throws IxtaroException, ParseException {
		String job_id = getLastParameter();
		boolean internal = hasOption("internal");
		boolean external = hasOption("external");
		boolean merge = hasOption("merge");
		
		String key = getOptionStringValue("key");

		JSONObject additional_data = new JSONObject();

		// --merge only to be used with --internal
		if (!internal && merge) {
			// --merge is only allowed with --internal, and --internal and --external exclude each
			// other; each broken rule throws before any request is made.
			throw new IxtaroException(
					"--merge option can only be supplied with --internal!");
		}
		if (internal || external) {
			if (merge && external) {
				throw new IxtaroException(
						"--merge option cannot be supplied together with --external!");
			}
			if (internal && external) {
				throw new IxtaroException(
						"Both --internal and --external options cannot be supplied!");
			}
		}
		// With neither flag the "internal" field is left out of the request.
		if (internal) {
			additional_data.put("internal", true);
		} else if (external) {
			additional_data.put("internal", false);
		}

		if (hasOption("edit")) {
			if (hasOption("value")) {
				try {
					// With --key the value is sent as given on the command line; without it the
					// URL-decoded text is parsed as JSON and replaces the whole metadata object.
					String value = URLDecoder.decode(
							getOptionStringValue("value"), "UTF-8");
					if (hasOption("key")) {
						System.out.println(metadataEvent(job_id, true, false,
								getOptionStringValue("key"),
								getOptionStringValue("value"), additional_data));
					} else {
						// Ok, this is ok for cmd usage - we take JSON and
						// update metadata
						System.out
								.println(metadataEvent(
										job_id,
										true,
										false,
										null,
										new JSONParser().parse(value),
										additional_data));
					}
				} catch (Throwable t) {
					// Any failure in this block, including a failed request, is reported as a
					// metadata format error.
					throw new IxtaroException(
							"Metadata JSON has wrong format! Details: "
									+ t.toString());
				}
			}

		} else if (hasOption("remove")) {
			// Remove single of all metadata
			if (hasOption("key")) {
				System.out.println(metadataEvent(job_id, false, true,
						getOptionStringValue("key"), "", additional_data));
			} else {
				System.out.println(metadataEvent(job_id, false, true, null, "",
						additional_data));
			}
		} else {
			// List or return single value
			additional_data.put("upstream", hasOption("upstream"));
			// Merge is only sent on the read path, where it merges external metadata onto
			// internal.
			if (merge) {
				additional_data.put("merge", true);
			}
			System.out.println(metadataEvent(job_id, false, false, key, null,
					additional_data));
		}

	}

	/**
	 * Blocks until the user types one of the options (case-insensitive) and returns the text as
	 * typed; any other answer repeats the question.
	 */
	public static String getUserInput(String question, String[] options) {
		// Blocking!
		Scanner kbd = new Scanner(System.in);
		try {
			String s = "";
			for (String option : options) {
				s += (s.length() > 0 ? "," : "") + option;
			}
			String decision;
			while (true) {
				System.out.print(question + "[" + s + "]");
				decision = kbd.nextLine();
				if (decision == null)
					decision = "";
				for (String option : options) {
					if (decision.equalsIgnoreCase(option)) {
						return decision;
					}
				}
			}
		} finally {
			kbd.close();
		}
	}

	/**
	 * Splits "ident:path" into ident and path; for example "user@host:/a/b" gives ["user@host",
	 * "/a/b"].
	 */
	public static String[] getIdentPath(String s) {
		// Split renderer@render-node-1.example:/time/to/render/scene1.ma in
		// [renderer@render-node-1.example, /time/to/render/scene1.ma]
		// A plain path gets the current user code as ident, anything else is
		// taken as ident without path
		String[] result = new String[2];
		int idx_colon = s.indexOf(58);
		// Character 58 is ':'; it splits only when it is past index 3, so "C:\data" (colon at 1)
		// is not split and, if it is a path, gets the current user code as ident.
		if (-1 < idx_colon && 3 < idx_colon) {
			result[0] = s.substring(0, s.indexOf(58));
			result[1] = s.substring((s.indexOf(58) + 1));
		} else if (ASUtil.isPath(s)) {
			result[0] = ASCommon.getUserCode();
			result[1] = s;
		} else {
			result[0] = s;
			result[1] = null;
		}

		return result;
	}

	/**
	 * Fills a job spec with the current user and one task per source, keyed "0", "1" and so on,
	 * all sent to the same destination, and uses the first local source's file name as the job
	 * code.
	 */
	public void buildJobspecJSON(JSONObject result,
			ArrayList<String> source_files, String destination_file)
			throws IllegalArgumentException {
		result.put("user", ASCommon.getUserCode());
		ArrayList<JSONObject> tasks = new ArrayList<JSONObject>();
		
		String[] sarr = getIdentPath(destination_file);
		String dest_ident = sarr[0];
		// When mirroring between shares, the destination must be an ident only; giving a path
		// there throws.
		if (result.containsKey("mirror_paths") && sarr[1] != null) {
			throw new IllegalArgumentException(
					"Do not give destination path when mirroring a directory structure between shares!");
		}

		String source_ident = null;
		String filename = null;
		for (int idx = 0; idx < source_files.size(); idx++) {
			sarr = getIdentPath(source_files.get(idx));
			// The first source ident is kept; a later source with a different ident
			// (case-insensitive) is reported as an error.
			if (sarr[0] != null && source_ident == null) {
				source_ident = sarr[0];
			} else if (source_ident != null
					&& !source_ident.equalsIgnoreCase(sarr[0])) {
				ASCommon.error("Can only send files from exactly one(1) source to one(1) destination!");
			}

			String source_path = source_files.get(idx);
			JSONObject task = new JSONObject();

			// A source counts as local when its ident matches the current user code
			// (case-insensitive) and it doesn't start with "share="; only local sources are
			// checked on disk and flagged as directories.
			if ((source_ident != null && !source_ident.toLowerCase().equals(
					ASCommon.getUserCode().toLowerCase()))
					|| source_path.toLowerCase().startsWith("share=")) {
				// Remote source or Mirror sub directory, no need for File
				// object
			} else {
				File f = new File(source_path);
				if (!f.exists()) {
					ASCommon.error("'" + source_path + "' does not exist!");
				} else if (filename == null) {
					filename = f.getName();
				}
				if (f.isDirectory()) {
					task.put("is_directory", true);
				}
			}

			task.put("source", source_path);
			task.put("destination", destination_file);

			tasks.add(task);
		}

		// At least one side must name a remote ident, and the two sides must not name the same
		// ident.
		if (dest_ident == null && source_ident == null) {
			error("Need destination identifier (i.e. {E-mail or workspace}:/path/to/file) in source or destination path(s)!");
		} else if (source_ident != null && dest_ident != null
				&& dest_ident.equals(source_ident)) {
			error("Source and destination are the same (" + source_ident + ")!");
		}

		JSONObject tasks_json = new JSONObject();
		for (int idx = 0; idx < source_files.size(); idx++) {
			tasks_json.put((new Integer(idx) + ""), tasks.get(idx));
		}
		result.put("tasks", tasks_json);

		if (filename != null) {
			result.put("code", filename);
		}
	}

	/**
	 * Fetches log entries for one entity of this scope and prints them as a table of date, type,
	 * title and text, or reports an error or an empty log.
	 */
	public void print_log(String id) {
		JSONObject d = new JSONObject();
		d.put("scope", this.uri);
		JSONObject get_log_response = ASCommon.eventGET("log/find", d, id);
		if (get_log_response.containsKey("message")) {
			error("Could not load log entries for " + this.uri + " '" + id
					+ "' from Ixtaro! Details: "
					+ get_log_response.get("message"));
		} else {
			ArrayList<JSONObject> l = (ArrayList<JSONObject>) get_log_response
					.get("result");
			if (l.size() > 0) {
				System.out.println(ASUtil.pad("date", 20)
						+ ASUtil.pad("type", 10) + ASUtil.pad("title", 20)
						+ ASUtil.pad("text", 50));
				System.out.println(ASUtil.pad("-", '-', 20)
						+ ASUtil.pad("-", '-', 10) + ASUtil.pad("-", '-', 20)
						+ ASUtil.pad("-", '-', 50));
				for (JSONObject element : l) {
					ASLogRecord lr = new ASLogRecord(element);
					String s_type = "";
					// The type column is left blank for INFO records, so only other types stand
					// out.
					if (lr.type != ASLogRecord.INFO) {
						s_type = ASLogRecord.strType(lr.type);
					}
					System.out
							.println(ASUtil.pad(
									ASUtil.strDate(lr.date, false), 20)
									+ ASUtil.pad(s_type, 10)
									+ ASUtil.pad(lr.title, 20) + lr.text);
				}
			} else {
				System.out.println("No log entries to display");
			}
		}
	}

	/**
	 * Prints the setting and metadata usage shared by subcommands; the setting lines are left out
	 * for the site scope.
	 */
	protected void printCommonCommandHelp(String scope) {
		if (!scope.equals("site")) {

			System.out
					.println("        setting {--name <name>} {--upstream} {--default} <job ID or code>    List "
							+ scope
							+ " settings that are set, or return single setting if --name provided. To show all settings (merged ontop of domain/global settings), provide '--upstream'. To include default values, provide '--default'.");

			System.out.println("");
			System.out
					.println("          --edit --name <name> --value <value>  Update a "
							+ scope + " setting.");
			System.out
					.println("          --remove --name <name>                Remove a "
							+ scope + " setting.");
			System.out.println("");
		}
		System.out
				.println("        metadata {--internal|--external} {--key <key>} {--upstream} {--merge} <job ID or code>    Show "
						+ scope
						+ " metadata, supply 'key' to return a single value. Provide '--upstream' to have metadata collected from parent entities as it would if supplied to a hook. '--merge' together with '--internal' will have external metadata merged onto internal.");

		System.out.println("");
		System.out
				.println("          {--internal|--external} --edit --value {'key1':'value1',..}  Set all "
						+ scope + " metadata entries.");
		System.out
				.println("          {--internal|--external} --edit --key <key> --value <value>   Update a single "
						+ scope + " metadata entry.");
		System.out
				.println("          {--internal|--external} --remove {--key <key>}               Remove a single or all "
						+ scope + " metadata entries.");
		System.out
				.println("          {--internal|--external} --remove                             Remove entire "
						+ scope + " metadata entry.");
		System.out.println("");

	}
}
