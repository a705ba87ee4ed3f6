/*
 * Runs one backend process on a worker as a thread, with abstract hooks that subclasses fill in.
 * Before the run, initTaskPaths turns each task's source and destination into absolute local paths
 * and sends any changes to the backend in one call. setupExecutionFolder picks a fresh numbered
 * temp folder and the script path. runScript runs that script through the OS shell and retries
 * with a random pause between attempts. On Windows it first checks, and where configured maps, the
 * drive prefixes that initTaskPaths collected. It finally reports done or failed, while gobbler
 * threads stream output into parseOutput.
 */
package com.ixtaro.worker.execution.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASStreamGobbler;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.common.ASOutputParser;
import com.ixtaro.worker.ASWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Common execution logic parent class, extended by client, server and-or engine execution classes.
 */
public abstract class ASExecution extends Thread {
	public static final String PID_IDENT = "Ixtaro process PID";
	/**
	 * Shared by every instance: each constructor copies the current value into exec_num and then
	 * increments it, so executions are numbered 0, 1, 2… in creation order.
	 */
	private static int _exec_num = 0;
	public ASClient client;
	public ASProcess process;
	public int exec_num;
	public boolean expired;
	public Date created;

	/**
	 * Shares found by getCachedVolume, keyed by share id; strShares lists them in path-resolution
	 * error messages.
	 */
	HashMap<String, ASShare> volumes_cache;
	/**
	 * Lowercased two-character drive prefixes such as "z:", gathered by conditionalAddPathPrefix
	 * during path resolution and extended by checkMounts with required share drives.
	 */
	ArrayList<String> path_prefixes;
	protected String path_data_base;
	/**
	 * Numbered subfolder of path_data_base chosen by setupExecutionFolder; path_script is built
	 * inside it.
	 */
	protected String path_data;
	protected String path_script;
	/**
	 * Script text echoed into the log by runScript, which splits it on newlines, so it must be set
	 * before runScript is called.
	 */
	protected String script_contents;
	protected String path_data_prefix;
	public double speed_top;
	protected int iteration;
	/**
	 * runScript clears this flag at the start of each attempt and in its finally block; abort only
	 * kills when it is true, and kill(…, true) polls it while waiting.
	 */
	protected boolean is_running;
	protected boolean app_is_running;
	protected boolean aborted;
	/**
	 * -1 means no child PID known; kill acts on any value above -1, while runScript's failsafe
	 * kill only fires for values above 0.
	 */
	protected int pid;
	/**
	 * Extra PIDs killed after the main one; kill sets this to null afterwards.
	 */
	protected ArrayList<Integer> additional_pids;
	protected long millis_start;
	protected long millis_end;
	/**
	 * Written by the gobbler threads on every output line; runScript uses it to stop waiting for a
	 * graceful finish after 15 s of silence.
	 */
	protected Date date_output_received;
	/**
	 * Besides real exit codes, runScript uses sentinels: Integer.MIN_VALUE (not yet known),
	 * -999998 (mount check failed), -999996 (script exited 0 without a graceful finish), -999997
	 * (done report failing) and -999995 (failed report failing).
	 */
	protected int exitcode;
	protected boolean retry_immediately;
	/**
	 * When true after the child exits, runScript runs post subtasks and treats a -999996 outcome
	 * as success.
	 */
	protected boolean gracefully_finished;

	/**
	 * 
	 * @param client
	 * @param process
	 * @throws Exception
	 */
	public ASExecution(ASClient client, ASProcess process) throws Exception {
		// Init client handler
		this.client = client;
		this.process = process;
		aborted = false;
		app_is_running = false;
		is_running = false;
		expired = false;
		pid = -1;
		additional_pids = new ArrayList<Integer>();
		// The clock starts at construction, so the elapsed times reported later include init and
		// folder setup, not just the script run.
		millis_start = System.currentTimeMillis();
		millis_end = -1;
		path_prefixes = new ArrayList<String>();

		ASCommon.debug("Executing process: " + this.process.toString());

		// Get system time
		created = ASUtil.now();
		// Get possible volumes
		volumes_cache = new HashMap<String, ASShare>();
		retry_immediately = false;
		// Take the current class-wide number, then advance it for the next execution.
		exec_num = _exec_num;
		gracefully_finished = false;
		date_output_received = null;
		_exec_num++;
	}

	/**
	 * Is this execution using a subprocess (via execution script)
	 * 
	 * @return
	 */
	public abstract boolean usesSubprocess();

	/**
	 * Log an information message
	 * 
	 * @param s
	 * @return
	 */
	public String info(String s) {
		ASCommon.info(s);
		// Returns what appendServiceLog returns; runScript passes this value straight on to
		// appendLog, so one message ends up in both logs.
		return process.appendServiceLog(s, false);
	}

	/**
	 * Log a warning message
	 * 
	 * @param s
	 * @return
	 */
	public abstract String warning(String s);

	/**
	 * Init process execution
	 * 
	 * @throws Exception
	 */
	public abstract void init() throws Exception;

	/***
	 * Resolve absolute source and/or destination paths for all tasks and store updated ones in backend.
	 * 
	 * @throws IxtaroException 
	 ***/
	protected void initTaskPaths(boolean init_source, boolean init_dest) throws IxtaroException {
		// Resolves each task's source and/or destination to an absolute local path. Changed
		// sources and every destination are collected into per-URI JSON maps, which are sent in a
		// single PUT after the loop. Any path that cannot be resolved goes through logAndThrow,
		// which always throws, so the loop ends and nothing is stored in the backend.
		ASCommon.debug("Checking paths, generating and storing absolute paths in backend process...");
		JSONObject paths_dest_json = null;
		JSONObject paths_source_json = null;
		String cached_upload_path = null;
		String cached_download_path = null;
		for (Iterator<String> iterator = this.process.tasks.keySet().iterator(); iterator.hasNext();) {
			String uri = iterator.next();
			ASTask task = this.process.getTask(uri);
			// Mirror tasks must resolve their source through a known volume; otherwise a plain
			// user path may be used as is.
			boolean effective_mirror_paths = task.isMirror();
			// **********************************************
			// *** RESOLVE PATHS ****************************
			// **********************************************
			if ((task.source.path == null || task.source.path.length() <= 1) && task.source.volume == null) {
				logAndThrow(Level.SEVERE,
						"Could not spawn task " + task.uri + ": need a valid source path!",
						"Could not spawn transfer - task: " + task + ": need a valid source path!",
						"(E#J064)");
			}
			// Also reused by the destination branch, which may reassign it from the destination
			// volume.
			ASShare volume = null;
			if (init_source) {
				String source_path_abs = null;
				boolean source_path_stored = false;
				// Is source host file protocol? Should not be altered
				if (task.source.host) {
					source_path_abs = new String(task.source.path);
				}
				if (source_path_abs == null && task.source.path_abs != null && task.source.path_abs.length() > 0) {
					source_path_abs = new String(task.source.path_abs);
					// A stored path_abs already carries the hosting workspace prefix from an
					// earlier run (see the assignment near the end of this branch), so this flag
					// keeps it from being prefixed twice.
					source_path_stored = true;
				}
				if (source_path_abs == null && task.source.share != null) {
					// Got sub volume...do we have mapped paths set?
					source_path_abs = this.client.getWorkspace().getSharePathOverride(
							task.source.volume, task.source.share,
							task.source.share_path, this.client);
					if (source_path_abs != null && task.source.path != null && task.source.path.length() > 0) {
						source_path_abs = ASUtil.prettyJoinPaths(source_path_abs, task.source.path);
					}
				}
				if (source_path_abs == null) {
					// Attempt get by volume - either specified share or uuid volume
					volume = this.getCachedVolume(task.source.volume, this.client);
					if (effective_mirror_paths) {
						// We want dest path to mirror source volume
						String path_to = null;
						if (path_to == null) {
							if (volume == null) {
								// Mirroring needs a volume; this throws before volume is
								// dereferenced below.
								logAndThrow(Level.SEVERE,
										"Could not spawn transfer - do not know source volume for file '"
												+ new File(ASUtil.normalizePath(task.source.path)).getName()
												+ "' on platform/os " + ASUtil.getOS(),
										"Could not spawn transfer - task: " + task
												+ "; do not know source volume for '" + task.source.path + "' @ share "
												+ task.source.strVolume() + " (known shares: " + this.strShares()
												+ ", platform/os: " + ASUtil.getOS() + ")!",
										"(E#J064)");
							}
							path_to = this.client.getWorkspace().getSharePathOverride(volume, this.client);
						}
						if (path_to != null && task.source.share_path != null) {
							path_to = ASUtil.prettyJoinPaths(path_to, task.source.share_path);
						}
						// Fallback to the volume's native path whose key matches the OS name
						// case-insensitively; the null check keeps the first match. For example,
						// key "Windows" with OS "windows" gives "z:", plus share_path if any.
						if (path_to == null) {
							// Still nothing, lets check all possible volumes mapping to the specified
							// one
							for (Iterator<String> iterator_paths = volume.paths.keySet().iterator(); iterator_paths
									.hasNext();) {
								String path_ident = iterator_paths.next();
								String path_native = volume.paths.get(path_ident);
								if (path_to == null && path_ident.toLowerCase().equals(ASUtil.getOS().toLowerCase())) {
									path_to = task.source.share_path != null
											? ASUtil.prettyJoinPaths(path_native, task.source.share_path)
											: path_native;
								}
							}
						}
						// An empty or null relative path leaves the share root itself as the
						// source path.
						if (path_to != null) {
							source_path_abs = task.source.path != null && task.source.path.length() > 0
									? ASUtil.prettyJoinPaths(path_to, task.source.path)
									: path_to;
						} else {
							logAndThrow(Level.SEVERE,
									"Could not spawn transfer - have no path conversion for file '"
											+ new File(ASUtil.normalizePath(task.source.path)).getName()
											+ "' on platform/os " + ASUtil.getOS(),
									"Could not spawn transfer - task: " + task + "; have no path conversion for '"
											+ task.source.path + "' @ share " + task.source.strVolume()
											+ " (known shares: " + this.strShares() + ", platform/os: "
											+ ASUtil.getOS() + ")!",
									"(E#J064)");
						}
					} else if (task.source.volume != null) {
						String path_to = null;
						// Only change if source volume specified? Otherwise
						// we assume it is already a correct path. This handles
						// when we have a user specified path
						// get conversion path
						path_to = this.client.getWorkspace().getSharePathOverride(volume, this.client);
						if (path_to != null && task.source.share_path != null) {
							path_to = ASUtil.prettyJoinPaths(path_to, task.source.share_path);
						}
						if (path_to == null) {
							// Still nothing, lets use the default/native path
							if (volume != null) {
								for (Iterator<String> iterator_paths = volume.paths.keySet().iterator(); iterator_paths
										.hasNext();) {
									String path_ident = iterator_paths.next();
									String path_native = volume.paths.get(path_ident);
									if (path_to == null && path_ident.toLowerCase()
											.equals(ASUtil.getOS().toLowerCase())) {
										path_to = task.source.share_path != null
												? ASUtil.prettyJoinPaths(path_native, task.source.share_path)
												: path_native;
									}
								}
							} else {
								ASCommon.warning("Source volume could not be identified, cannot calculate path conversion for file '"
										+ new File(ASUtil.normalizePath(task.source.path)).getName() + "'...");
							}
						}
						if (path_to != null) {
							source_path_abs = task.source.path != null && task.source.path.length() > 0
									? ASUtil.prettyJoinPaths(path_to, task.source.path)
									: path_to;
						} else {
							logAndThrow(Level.SEVERE,
									"Could not spawn transfer - have no path conversion for file '"
											+ new File(ASUtil.normalizePath(task.source.path)).getName() + "' "
											+ "on platform/os " + ASUtil.getOS(),
									"Could not spawn transfer - task: " + task + "; have no path conversion for '"
											+ task.source.path + "' @ " + "share " + task.source.strVolume()
											+ " (known shares: " + this.strShares() + ", platform/os: "
											+ ASUtil.getOS()
											+ ")!",
									"(E#J064)");
						}
					} else {
						// User specified source path is just used
						source_path_abs = new String(task.source.path);
					}
				}
				// Should we prefix paths with proxy source base path?
				if (this.process.isServer() && task.source.proxy) {
					String proxypath = ASUtil.normalizePath(ASUtil.jsonGetString(process.data, "proxypath"));
					if (proxypath != null) {
						// Is it valid?
						File f_proxy = new File(proxypath);
						if (!f_proxy.exists()) {
							logAndThrow(Level.SEVERE,
									"Could not spawn transfer - task: " + f_proxy.getName()
											+ ": proxy base source path not found!",
									"Could not spawn transfer - task: " + task + "; proxy base source path '" + proxypath
											+ "' not found!",
									"(E#J064)");
						} else if (!f_proxy.isDirectory()) {
							logAndThrow(Level.SEVERE,
									"Could not spawn transfer - task: " + f_proxy.getName()
											+ ": proxy base source path is not a directory!",
									"Could not spawn transfer - task: " + task
											+ "; proxy base source path '"
											+ proxypath + "' is not a directory!",
									"(E#J064)");
						}
						// Build proxy site path
						if (ASUtil.getOS().equals("windows") && 3 < source_path_abs.length()
								&& source_path_abs.charAt(1) == ':') {
							// Remove ":"
							source_path_abs = "" + source_path_abs.charAt(0) + source_path_abs.substring(2);
						}
						source_path_abs = proxypath + File.separator + source_path_abs;
					}
				}
				// Conditionally add to prefixes
				this.conditionalAddPathPrefix(source_path_abs);
				// Prepend with agent workspace data dir
				if (!source_path_stored) {
					source_path_abs = ASCommon.getHostingWorkspaceDir() + source_path_abs;
				}
				// Only changed source paths are logged and sent, using the normalized value that
				// is stored on the task.
				if (task.source.path_abs == null || !task.source.path_abs.equals(source_path_abs)) {
					this.info("Task '" + uri + "' source path; '" + task.source.path_abs + "'>'"
							+ source_path_abs + "'");
					task.source.path_abs = ASUtil.normalizePath(source_path_abs);
					if (paths_source_json == null) {
						paths_source_json = new JSONObject();
					}
					paths_source_json.put(uri, task.source.path_abs);
				}
			}
			if (init_dest) {
				String dest_path_abs = null;
				// Destination candidates, in order: host path verbatim, a plain path (over one
				// character, no volume), a share or volume override, then runtime conversion
				// through the volume.
				if (task.destination.host) {
					// A "host" path? plain text path to file only?
					dest_path_abs = new String(task.destination.path);
				}
				if (dest_path_abs == null && task.destination.path != null && 1 < task.destination.path.length()
						&& task.destination.volume == null) {
					dest_path_abs = new String(task.destination.path);
				}
				if (dest_path_abs == null) {
					// Or perhaps a custom share?
					if (task.destination.share != null || task.destination.volume != null) {
						dest_path_abs = this.client.getWorkspace().getSharePathOverride(task.destination.volume,
								task.destination.share,
								task.destination.share_path, this.client);
						ASCommon.debug("Transfer task '" + uri + "' dest path; Got local share path override: '"
								+ dest_path_abs + "'");
						if (dest_path_abs != null) {
							// Join with rel path?
							String path_dest_rel = task.destination.path != null ? task.destination.path : task.source.path;
							if (path_dest_rel != null && path_dest_rel.length() > 0) {
								dest_path_abs = ASUtil.prettyJoinPaths(dest_path_abs, path_dest_rel);
							}
						}
					}

				}
				if (dest_path_abs == null) {
					// Still nothing, lets do a runtime conversion
					volume = this.getCachedVolume(task.destination.volume, this.client);
					// Runtime conversion needs both a known volume and a destination volume id,
					// and non-mirror tasks also need an explicit destination path; otherwise this
					// throws.
					if (volume == null || task.destination.volume == null || (!effective_mirror_paths && task.destination.path == null)) {
						logAndThrow(Level.SEVERE,
								"Could not spawn transfer for task: " + task.uri + ": destination path could not be evaluated!",
								"Could not spawn transfer - task: " + task
										+ ": destination path could not be evaluated (source path: "
										+ task.source.path + ")!",
								"(E#J064)");
					}
					String path_to = null;
					if (path_to == null) {
						path_to = this.client.getWorkspace().getSharePathOverride(volume, this.client);
					}
					if (path_to != null && task.destination.share_path != null) {
						path_to = ASUtil.prettyJoinPaths(path_to, task.destination.share_path);
					}
					// Unlike the source branch, this checks volume.paths for null and also treats
					// an empty override as missing.
					if ((path_to == null || path_to.length() == 0) && volume.paths != null) {
						// Still nothing, lets check all possible volumes
						// mapping to
						// the
						// specified one
						for (Iterator<String> iterator_paths = volume.paths.keySet().iterator(); iterator_paths
								.hasNext();) {
							String path_ident = iterator_paths.next();
							String path_native = volume.paths.get(path_ident);
							if (path_to == null && path_ident.toLowerCase().equals(ASUtil.getOS().toLowerCase())) {
								path_to = task.destination.share_path != null
										? ASUtil.prettyJoinPaths(path_native, task.destination.share_path)
										: path_native;
							}
						}
					}
					if (path_to != null && path_to.length() > 0) {
						// Join with rel path?
						String path_dest_rel = task.destination.path != null ? task.destination.path : task.source.path;
						dest_path_abs = path_dest_rel != null && path_dest_rel.length() > 0
								? ASUtil.prettyJoinPaths(path_to, path_dest_rel)
								: path_to;
					} else {
						logAndThrow(Level.SEVERE,
								"Could not spawn transfer; have no path conversion for file '"
										+ new File(ASUtil.normalizePath(task.source.path)).getName() + "' on platform/os "
										+ ASUtil.getOS(),
								"Could not spawn transfer - task: " + task + "; have no path conversion for '"
										+ task.source.path
										+ "' @ share " + task.source.strVolume()
										+ " (known shares: " + this.strShares()
										+ ", platform/os: " + ASUtil.getOS() + ")!",
								"(E#J064)");
					}

				}
				// Should we prefix paths with proxy dest base path?
				if (this.process.isServer() && task.destination.proxy) {
					String proxypath = ASUtil.normalizePath(ASUtil.jsonGetString(process.data, "proxypath"));
					if (proxypath != null) {
						// Is it valid?
						File f_proxy = new File(proxypath);
						if (!f_proxy.exists()) {
							logAndThrow(Level.SEVERE,
									"Could not spawn transfer task: " + task.uri
											+ ": proxy base dest path '"
											+ proxypath + "' not found!",
									"Could not spawn transfer - task: " + task + ": proxy base dest path '"
											+ proxypath + "' not found!",
									"(E#J064)");
						} else if (!f_proxy.isDirectory()) {
							logAndThrow(Level.SEVERE,
									"Could not spawn transfer task: " + task.uri
											+ ": proxy base dest path is not a directory!",
									"Could not spawn transfer task: " + task + ": proxy base dest path '"
											+ proxypath + "' is not a directory!",
									"(E#J064)");
						}
						// Build proxy dest path
						if (ASUtil.getOS().equals("windows") && 3 < dest_path_abs.length()
								&& dest_path_abs.charAt(1) == ':') {
							// Remove ":"
							dest_path_abs = "" + dest_path_abs.charAt(0) + dest_path_abs.substring(2);
						}
						dest_path_abs = proxypath + File.separator + dest_path_abs;
					}
				}
				this.conditionalAddPathPrefix(dest_path_abs);
				// Prepend with agent workspace data dir
				dest_path_abs = ASCommon.getHostingWorkspaceDir() + dest_path_abs;
				this.info("Task '" + uri + "' destination path; '" + task.destination.path_abs + "'>'"
						+ dest_path_abs + "'");
				task.destination.path_abs = ASUtil.normalizePath(dest_path_abs);
				if (paths_dest_json == null) {
					paths_dest_json = new JSONObject();
				}
				paths_dest_json.put(uri, task.destination.path_abs);
			}
		}
		// Any updated destinations, store in process whiteboard...
		if (paths_dest_json != null || paths_source_json != null) {
			JSONObject evt_data = new JSONObject();
			if (paths_source_json != null) {
				this.info("Storing " + paths_source_json.size() + " updated source paths in backend...");
				evt_data.put("source", paths_source_json);
			}
			if (paths_dest_json != null) {
				this.info("Storing " + paths_dest_json.size() + " updated dest paths in backend...");
				evt_data.put("destination", paths_dest_json);
			}
			JSONObject task_update_response = this.client.eventPUT("process/edit/tasks/absolutepaths", evt_data, this.process.id);
			if (task_update_response.containsKey("message")) {
				logAndThrow(Level.SEVERE,
						"Could not spawn transfer - could not update backend process destination paths! ",
						"Could not spawn transfer - could not update backend process destination paths! Details: "
								+ ((String) task_update_response.get("message")),
						"(E#J064)");
			}
			this.info("Updated backend process with new destination paths.");
		}
	}

	/**
	 * Exec runs here.
	 */
	public abstract void runChild();

	/**
	 * Get script retries number.
	 * 
	 * @return
	 */
	public abstract int getTries();

	/**
	 * Prepare execution for retry after failure.
	 */
	public abstract void prepareRetry();

	/**
	 * Generate a string describing the execution to facilitate debugging.
	 *
	 * @return
	 */
	public abstract String genProcessInfo(String when_description);

	/**
	 * Parse process output
	 * 
	 * @param is_stderr
	 * @param line
	 */
	public abstract void parseOutput(boolean is_stderr, String line);

	/**
	 * Get failure extra data, terminating execution with failure. Sub classes can decide what to include in here.
	 * 
	 * @return
	 */
	public abstract JSONObject getAdditionalFailureData();

	/**
	 * Textual representation of execution.
	 * 
	 * @return
	 */
	public abstract String toStringHR();

	/**
	 * Log and throw
	 * 
	 * @param level
	 * @param message
	 * @param suffix
	 * @throws IxtaroException
	 */
	protected void logAndThrow(Level level, String message, String suffix) throws IxtaroException {
		// No service-log text: only the public log gets the entry.
		logAndThrow(level, message, null, suffix);
	}

	/**
	 * Log and throw
	 * 
	 * @param level
	 * @param message
	 * @param service_message
	 * @param suffix
	 * @throws IxtaroException
	 */
	protected void logAndThrow(Level level, String message, String service_message, String suffix) throws IxtaroException {
		// Levels other than WARNING and SEVERE get no tag. The tag is prepended without a space,
		// giving "[ERROR]Could not…" followed by " " and the suffix.
		String s_level = "";
		if (level == Level.WARNING) {
			s_level = "[WARNING]";
		} else if (level == Level.SEVERE) {
			s_level = "[ERROR]";
		}
		if (message != null) {
			this.process.appendLog(s_level + message + (suffix != null ? " " + suffix : ""), false);
		}
		if (service_message != null) {
			this.process.appendServiceLog(s_level + service_message + (suffix != null ? " " + suffix : ""), false);
		}
		// Flushed before throwing so the entries are handed to the backend even though the caller
		// unwinds.
		this.process.flushLog();
		// The exception carries only the public message, without the error-code suffix.
		throw new IxtaroException(message);
	}

	/**
	 * Extract path prefix (drive) if windows path
	 * 
	 * @param path
	 */
	protected void conditionalAddPathPrefix(String path) {
		// Prefixes are collected only for processes that want mounting; otherwise checkMounts is
		// not consulted by runScript.
		if (!this.process.attemptMount()) {
			return;
		}
		// Needs more than two characters with ':' at index 1, so "Z:\media" yields "z:", while a
		// bare "Z:" is ignored.
		if (path != null && 2 < path.length() && path.charAt(1) == ':') {
			String prefix = path.substring(0, 2).toLowerCase();
			boolean found = false;
			for (String element : path_prefixes) {
				if (element.equals(prefix)) {
					found = true;
					break;
				}
			}
			// Linear scan keeps the list free of duplicates.
			if (!found) {
				path_prefixes.add(prefix);
			}
		}
	}

	/**
	 * Create temp execution folder
	 * 
	 * @throws IxtaroException
	 */
	protected void setupExecutionFolder() throws IxtaroException {
		this.path_data_base = ASCommon.getTempDir(this.process.id, false);
		// Probes suffixes -001, -002, … and stops at the first that does not exist; for example,
		// if "…-001" exists, "…-002" is used.
		for (this.iteration = 1;; iteration++) {
			this.path_data = this.path_data_base + "-" + String.format("%03d", this.iteration);
			if (!new File(this.path_data).exists()) {
				break;
			}
		}
		File f = new File(this.path_data);
		if (!f.exists()) {
			this.info("Creating '" + this.path_data + "'...");
			// The mkdirs result is not used; existence is checked again, so a folder created
			// concurrently also counts as success.
			f.mkdirs();
			if (!f.exists()) {
				this.logAndThrow(Level.SEVERE,
						"Could not create temp execution folder at " + (this.process.isServer() ? "server" : "client")
								+ ": '" + f.getAbsolutePath() + "' - please check permissions!",
						"(E#J009)");
			}
		}
		this.info("Working in '" + this.path_data + "'");
		this.path_data_prefix = this.process.id;
		// For example "<id>-master.bat" on Windows or "<id>-slave.sh" elsewhere.
		this.path_script = this.path_data + File.separator + this.path_data_prefix + "-"
				+ (this.process.isMaster() ? "master" : "slave")
				+ "."
				+ (ASUtil.getOS().equals("windows") ? "bat" : "sh");

	}

	/**
	 * Do all or specified mounts are available? <br>
	 * <br>
	 * Just now - Windows only.
	 * 
	 * @return
	 */
	protected boolean checkMounts() {
		// Get overridden paths based on site
		JSONObject site = this.client.getWorkspace().getSite(true);
		// The site is fetched before the try, so a failure here is not turned into a false return.
		this.info("Site: " + ASUtil.jsonGetString(site, "code"));
		try {
			// Only Windows is checked; every other OS reports the mounts as available.
			if (!ASUtil.getOS().equals("windows")) {
				this.info("checkMounts::Not checking on " + ASUtil.getOS());
				return true;
			}

			// Returns before required shares are looked at, so required drives are added only when
			// at least one prefix was already collected.
			if (this.path_prefixes.size() == 0) {
				this.info("checkMounts::No path prefixes/network drives identified for this process!");
				return true;
			}
			// So - lets see if all drives are available - can we try to
			// map them?
			String s_prefixes = "";
			for (String element : this.path_prefixes) {
				s_prefixes += (s_prefixes.length() > 0 ? "," : "") + element;
			}
			this.info(this.process.appendLog("Checking required network drives: " + s_prefixes, false));
			ArrayList<ASShare> shares = new ArrayList<ASShare>();
			// Expand/gather mounts from shares...
			ArrayList<JSONObject> process_shares = this.process.getShares();
			if (process_shares != null) {
				this.info("Site data: " + site);
				for (int idx = 0; idx < process_shares.size(); idx++) {
					ASShare share = new ASShare(process_shares.get(idx));
					shares.add(share);
					// Check that all "required" drives are included in prefixes
					boolean found;
					// A required share's OS-native path, lowercased, is added as a prefix; it is
					// compared whole, so it matches other prefixes only when it is itself a drive
					// like "z:". This uses the paths before the site overrides below.
					if (share.required) {
						String required_prefix = null;
						for (Iterator<String> iterator_share_paths = share.paths.keySet().iterator(); iterator_share_paths
								.hasNext();) {
							String path_ident = iterator_share_paths.next();
							if (path_ident.toLowerCase().equals(ASUtil.getOS().toLowerCase())) {
								required_prefix = share.paths.get(path_ident).toLowerCase();
								break;
							}
						}
						if (required_prefix != null) {
							found = false;
							for (String element : this.path_prefixes) {
								if (element.equals(required_prefix)) {
									found = true;
									break;
								}
							}
							if (!found) {
								this.info("Also considering required drive: " + required_prefix);
								this.path_prefixes.add(required_prefix);
							}
						}
					}
					// Site overrides with a matching share id (case-insensitive) replace path
					// entries in the ASShare objects gathered here, which the mount loop below
					// then uses.
					if (site != null) {
						ArrayList<JSONObject> site_shares = (ArrayList<JSONObject>) site.get("shares");
						if (site_shares != null) {
							for (JSONObject site_share : site_shares) {
								if (site_share != null && ASUtil.jsonGetString(site_share, "id").equalsIgnoreCase(share.id)) {
									// Save share-level overrides
									JSONObject site_paths = ASUtil.jsonGetJSON(site_share, "paths");
									// Override paths
									if (site_paths != null) {
										for (Iterator<String> iterator_site_paths = site_paths.keySet()
												.iterator(); iterator_site_paths.hasNext();) {
											String path_ident = iterator_site_paths.next();
											String prev_value = share.paths.get(path_ident);
											String new_value = ASUtil.jsonGetString(site_paths, path_ident);
											share.paths.put(path_ident, new_value);
											this.info("Path '" + path_ident + "' overridden: '" + prev_value + "' > '"
													+ new_value
													+ "' for share '" + share.code + "' @\u00a0site "
													+ ASUtil.jsonGetString(site, "code"));
										}
									}
								}
							}
						} else {
							this.warning(
									"No share path overrides @ site " + ASUtil
											.jsonGetString(site, "code") + " for share '"
											+ share.code + "'...");
						}
					} else {
						ASCommon.debug(this.process
								.appendServiceLog(
										"[WARNING]At main site, not looking into share '" + share.code
												+ "' for site path overrides...",
										false));
					}
				}
			} else {
				this.warning("No shares supplied with process!");
			}
			// For each prefix, finds shares whose OS-native path equals it and tests the drive
			// root. A missing drive is mapped with NET USE only when an "<os>_vpn" path exists,
			// and a failed mapping returns false at once. A missing drive with no such entry does
			// not fail the check.
			if (shares.size() > 0) {
				// Check each prefix against share mounts
				for (String prefix : this.path_prefixes) {
					for (ASShare share : shares) {
						for (Iterator<String> iterator_paths = share.paths.keySet().iterator(); iterator_paths
								.hasNext();) {
							String path_ident = iterator_paths.next();
							if (path_ident.toLowerCase().equals(ASUtil.getOS().toLowerCase())) {
								String path = share.paths.get(path_ident);
								if (path.toLowerCase().equals(prefix)) {
									// Path prefix found in share configuration
									File f = new File(prefix + File.separator);
									ASCommon.debug("Checking mount '" + prefix + "'...");
									if (!f.exists()) {
										this.warning("Not mounted or accessible: '" + prefix + "', locating mount information...");
										if (share.paths.containsKey(ASUtil.getOS().toLowerCase() + "_vpn")) {
											// Mount!
											String vpn_path = share.paths.get(ASUtil.getOS().toLowerCase() + "_vpn");
											ASCommon.warning(this.process.appendServiceLog(
													"Attempting mount of '" + prefix + "' from '" + vpn_path + "'...",
													false));
											// The result array is read as [exit code as Integer,
											// output as String].
											Object[] mount_result = ASUtil.executeCatchOutput("NET",
													new String[] { "USE", prefix, vpn_path, "/PERSISTENT:YES", "/Y" });
											String mount_output = (String) mount_result[1];
											if (((Integer) mount_result[0]).intValue() != 0) {
												this.warning("Mount of '" + prefix + "' from '" + vpn_path + "' failed! Details: "
														+ mount_output);
												return false;
											} else {
												this.info("Mount succeeded, response: '" + mount_output + "'");
											}
										}
									}
								}
							}
						}
					}
				}
				return true;
			} else {
				return true;
			}

		} catch (Throwable t) {
			this.warning(ASUtil.strStackTrace(t));
			this.warning(this.process.appendLog(
					"An internal error occurred when checking local mounts: " + t.toString() + " (W#J009)",
					false));
			// Any error counts as mounts unavailable, which runScript records as exit code
			// -999998.
			return false;
		}
	}

	/**
	 * Update execution console output - if master.
	 * 
	 * @param output
	 */
	public void updateRecentConsoleOutput(String output) {
		// Only the master stores console output; null output leaves the previous value.
		if (this.process.isMaster()) {
			if (output != null) {
				this.process.console_output = output;
				this.process.data.put("console_output", output);
			}
		}
	}

	/**
	 * Update data from metrics
	 * 
	 * @param download
	 * @param speed_net
	 * @param speed_average
	 * @param progress
	 * @param etr
	 * @param filename
	 */
	public void updateMetrics(boolean download, double speed_net, double speed_average, double progress,
			String etr, String filename, String task_current, double task_progress) {
		this.info("download: " + download + ", speed_net: " + speed_net + ", speed_average:" + speed_average
				+ ", progress:" + progress + ", etr:" + etr + ", filename:" + filename + ", task_current:"
				+ task_current + ", task_progress:" + task_progress);
		this.process.data.put("speed", speed_net);
		this.process.data.put("speed_average", speed_average);
		this.process.data.put("progress", progress);
		this.process.data.put("etr", etr);
		if (filename != null && filename.length() > 0) {
			this.process.data.put("filename", filename);
		}
		// -1 when no top speed is stored yet, so the first call records even a speed of 0; the
		// stored value is assumed to be a Double.
		double prev_speed_top = -1;
		if (this.process.data.containsKey("speed_top")) {
			prev_speed_top = (Double) this.process.data.get("speed_top");
		}
		if (prev_speed_top < speed_net) {
			this.process.data.put("speed_top", speed_net);
			this.speed_top = speed_net;
		}

		// Save elapsed time
		if (-1 < this.millis_start) {
			// Elapsed milliseconds since construction.
			this.process.data.put("time", System.currentTimeMillis() - this.millis_start);
		}

		// Working on a new task?
		if (task_current != null) {
			// A bare task name without '/' is given the folder part of the first task URI, e.g.
			// URI "proj/shots/a.exr" and "b.exr" give "proj/shots/b.exr". A URI whose only '/' is
			// at index 0 adds nothing. At least one task must exist when task_current is non-null.
			String any_task_uri = (String) this.process.tasks.keySet().toArray()[0];
			int idx_slash = any_task_uri.lastIndexOf("/");
			if (0 < idx_slash && task_current.lastIndexOf("/") == -1) {
				task_current = any_task_uri.substring(0, idx_slash + 1) + task_current;
			}
			this.process.task_current = task_current;
			this.process.data.put("task_current", task_current);
			// A negative task progress leaves the previous value in place.
			if (0.0 <= task_progress) {
				this.process.data.put("task_progress", task_progress);
			}
		}

	}

	/**
	 * Get process data as a payload for posting (based on it's status).
	 * 
	 * @return Payload data or NULL if no values to update
	 */
	protected abstract JSONObject getProcessPayload();

	/**
	 * Handles response from flushing log to client.
	 * 
	 * @param response
	 */
	public abstract void onLogResponse(JSONObject response);

	/**
	 * 
	 */
	public void updateProcess() {
		if (this.process != null) {
			// Backend updated with metrics
			JSONObject payload = this.getProcessPayload();
			if (payload != null) {
				JSONObject metrics_update_response = this.client.eventPUT("process/edit",
						payload,
						this.process.id, true);
				// A "message" key marks a failed update, but it only logs a warning here.
				if (metrics_update_response.containsKey("message")) {
					this.warning("Could not update backend process metrics! Details: "
							+ ((String) metrics_update_response.get("message")));
				} else {
					ASCommon.debug("Updated backend process with new metrics.");
				}
			}

			// Try to flush log
			JSONObject log_update_response = this.process.flushLog();
			// A null response is treated as a connection problem and backs off for 3 s. An empty
			// response is not passed to onLogResponse.
			if (log_update_response != null) {
				// Pass back response to subclasses
				if (!log_update_response.isEmpty()) {
					onLogResponse(log_update_response);
				}
			} else {
				ASCommon.warning("Possible communication issues with ixtaro backend, resting for 3s...");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}

	}

	/**
	 * Run post processes
	 * 
	 * @param task
	 * @param sub_task_nr
	 * @param subtask
	 */
	protected boolean runPostSubtask(ASTask task, String sub_task_nr, JSONObject subtask) {
		// Knows no actions, so every post subtask fails here unless a subclass handles it;
		// runScript then logs FAILURE for it.
		String action = ASUtil.jsonGetString(subtask, "action");
		this.warning("Do not know how to run post processing subtask \"" + action + "\", data: " + subtask);
		return false;
	}

	/**
	 * Write initial messages to log.
	 */
	protected void initialLog() {
		this.process.appendLog("Spawning " + (this.process.isServer() ? "server" : "client")
				+ " v"
				+ ASCommon.VERSION + " execution of process @\u00a0" + ASUtil.getHostname() + "("
				+ this.client.getID() + ") " + (ASCommon.isDEV()
						? "(DEV+DEBUG mode)"
						: (ASCommon.isDEBUG() ? "(DEBUG mode)" : ""))
				+
				", engine: " + this.process.getEngineCode() + "\n", true);
		this.process.appendLog(
				"Workspace: " + this.client.getWorkspace().getName() + " ("
						+ this.client.getWorkspace().getCode() + ")");
		this.process.appendLog("User: " + this.client.getUser().getCode() + " (id: "
				+ this.client.getUser().getID() + ")");
		this.process.appendLog("Job: " + ASUtil.jsonGetString(this.process.data, "job_code") + " (id: "
				+ this.process.job + ")");
		this.process.appendLog("WAN IP: " + this.client.wan_ip);
		// Location, connection and timezone blocks are optional and are logged only when present.
		JSONObject client_data = ASUtil.jsonGetJSON(this.client.getClientData(), "data");
		// Location ident?
		if (client_data.containsKey("location")) {
			JSONObject location_data = ASUtil.jsonGetJSON(client_data, "location");
			this.process.appendLog("Location: near " + ASUtil.jsonGetString(location_data, "city") + ", "
					+ ASUtil.jsonGetString(location_data, "country") + " - "
					+ ASUtil.jsonGetString(location_data, "continent") +
					" (" + ASUtil.jsonGetString(location_data, "latitude") + ","
					+ ASUtil.jsonGetString(location_data, "longitude") + ")");
			if (location_data.containsKey("connection")) {
				JSONObject connection_data = ASUtil.jsonGetJSON(location_data, "connection");
				this.process.appendLog("ISP: " + ASUtil.jsonGetString(connection_data, "isp") + " ("
						+ ASUtil.jsonGetInt(connection_data, "asn") + ","
						+ ASUtil.jsonGetString(connection_data, "domain", "?domain?") + ")");
			}
			if (location_data.containsKey("timezone")) {
				JSONObject tc_data = ASUtil.jsonGetJSON(location_data, "timezone");
				this.process.appendLog(
						"Timezone: " + ASUtil.jsonGetString(tc_data, "id") + " ("
								+ ASUtil.jsonGetString(tc_data, "abbr") + "/"
								+ ASUtil.jsonGetString(tc_data, "utc") + ")");
			}
		}
		this.process.appendServiceLog("Execution: " + this + ", thread: " + Thread.currentThread());
	}

	/**
	 * Checks OS and executes the generated script
	 */
	protected void runScript() {
		this.info("++++ Running " + this.process.getEngineCode() + " execution script " + this.path_script);
		this.initialLog();
		// Decremented after each failed attempt, with a retry only while it stays above zero:
		// getTries() of 3 gives at most three attempts, and 1 gives one.
		int tries = this.getTries(); // Number of retries before going for
										// "failed" status
		String exception_message = null;
		while (true) {
			String[] cmd;
			// Per-attempt reset. Metrics are zeroed, and exitcode starts at Integer.MIN_VALUE so
			// an exception before waitFor leaves a non-zero code and leads to a retry.
			this.app_is_running = false;
			this.is_running = false;
			this.updateMetrics(this.process.isReceiver(), 0, 0, 0, null, null,
					null, 0.0);
			this.exitcode = Integer.MIN_VALUE;
			// Instantiates process
			try {
				// The mount check runs only for processes that want mounting; a failed check skips
				// the launch and sets -999998.
				if (!this.process.attemptMount() || this.checkMounts()) {
					if (ASUtil.getOS().equals("windows")) {
						// Uses the ComSpec interpreter when set, otherwise cmd.exe, with "/C";
						// other systems use bash -c.
						String comspec = System.getenv("ComSpec");
						cmd = new String[] {
								comspec != null && 0 < comspec.length() ? comspec : "cmd.exe", "/C",
								this.path_script
						};
					} else {
						cmd = new String[] { "/bin/bash", "-c", this.path_script };
					}
					ProcessBuilder pb = new ProcessBuilder(cmd);
					
					// The shell runs in the JVM's temp directory, not in path_data, so the script
					// must not rely on its working directory.
					File cwd = new File(System.getProperty("java.io.tmpdir"));
					pb.directory(cwd);
					ASCommon.debug("Executing " + cmd[0] + " " + cmd[1] + " " + cmd[2] + " (cwd: " + cwd + ")");

					String s2 = "";
					// Each script line is indented with "#      " so it fits the comment-style log
					// header below.
					for (String part : this.script_contents.split("\n")) {
						s2 += "#      " + part + "\n";
					}

					this.info("\n### ixtaro v"
							+ ASCommon.VERSION + " PROCESS LOG ###\n"
							+ "#   Hostname: " + ASUtil.getHostname() + "\n"
							+ "#   User: " + System.getProperty("user.name") + "\n"
							+ "#   Script path: " + this.path_script + "\n"
							+ "#   Script contents:\n" + ASUtil.ensureEndswithNewline(s2)
							+ "#   Command line: " + cmd[0] + " " + cmd[1] + " " + cmd[2] + "\n"
							+ "#   Env: " + System.getenv() + "\n"
							+ "#   " + this.genProcessInfo("startup") + "\n"
							+ "\n");
					Process proc = pb.start();
					// Consume all output (or thread blocks)
					ASStreamGobbler outputGobbler = new ASStreamGobbler(proc.getInputStream(), "STDOUT", true,
							new ASOutputParser() {
								@Override
								public void parse(boolean is_stderr, String line) {
									ASExecution.this.process.appendServiceLog(line, false, false);
									ASExecution.this.parseOutput(false, line);
									ASExecution.this.date_output_received = ASUtil.now();
								}
							}, true);
					ASStreamGobbler errorGobbler = new ASStreamGobbler(proc.getErrorStream(), "STDERR", true,
							new ASOutputParser() {
								@Override
								public void parse(boolean is_stderr, String line) {
									ASExecution.this.process.appendServiceLog(line, false, false);
									ASExecution.this.parseOutput(true, line);
									ASExecution.this.date_output_received = ASUtil.now();
								}
							}, false);
					errorGobbler.start();
					outputGobbler.start();
					this.exitcode = proc.waitFor();
					this.info("Exitcode from running ixtaro process: " + this.exitcode + ", resting for a couple of seconds.");
					// Give some overhead for messages to settle
					Thread.sleep(2000);
					long last_logged = ASUtil.now().getTime();
					// Waits for gracefully_finished. It stops early when both gobblers have
					// stopped, or 15 s after the last output line: last line at t, check at
					// t+15001 ms → break. With no output ever received, only the gobblers stopping
					// ends the wait. Progress is logged at most once per second.
					while (!this.gracefully_finished) {
						if (!outputGobbler.running && !errorGobbler.running) {
							this.info("Gobblers not running anymore, aborting graceful finish wait.");
							break;
						} else if (this.date_output_received != null
								&& this.date_output_received.getTime() + 15000 < ASUtil.now().getTime()) {
							this.warning("No output for 15s, aborting graceful finish wait.");
							break;
						}
						Thread.sleep(100);
						if (last_logged < ASUtil.now().getTime() - 1000) {
							this.info("Waited another 1s for output to settle and process to gracefully exit...");
							last_logged = ASUtil.now().getTime();
						}
					}
					errorGobbler.close();
					outputGobbler.close();
				} else {
					this.exitcode = -999998;
				}
				// Outcomes: a non-zero code without a graceful finish is a failure; a graceful
				// finish runs post subtasks whatever the code; code 0 without a graceful finish
				// becomes -999996.
				if (this.exitcode != 0 && !this.gracefully_finished) {
					this.process.appendLog(this.info(
							"[WARNING] ixtaro execution failed - exitcode: " + this.exitcode),
							false);
				} else if (this.gracefully_finished) {
					if (this.exitcode == 0) {
						this.info("ixtaro execution went fine, checking for post process subtasks...");
					} else {
						this.info("ixtaro execution finished with exit code " + this.exitcode
								+ ", checking for post process subtasks...");
					}
					for (Iterator<String> iterator = this.process.tasks.keySet().iterator(); iterator.hasNext();) {
						String uri = iterator.next();
						ASTask task = this.process.tasks.get(uri);
						if (task.data.containsKey("post")) {
							JSONObject post_tasks = (JSONObject) task.data.get("post");
							this.info("Post processing tasks: " + post_tasks);
							// Order process execution
							ArrayList<String> sub_task_nrs = new ArrayList<String>();
							for (Iterator<String> iterator2 = post_tasks.keySet().iterator(); iterator2
									.hasNext();) {
								sub_task_nrs.add(iterator2.next());
							}
							// Subtask keys are sorted as strings, so "10" runs before "2".
							Collections.sort(sub_task_nrs);
							for (Iterator<String> iterator2 = sub_task_nrs.iterator(); iterator2.hasNext();) {
								String sub_task_nr = iterator2.next();
								JSONObject sub_task = (JSONObject) post_tasks.get(sub_task_nr);
								boolean result = this.runPostSubtask(task, sub_task_nr, sub_task);
								if (result) {
									this.info(
											"(POST process " + uri + ":" + sub_task_nr + ") SUCCESS!");
								} else {
									this.warning(
											"(POST process " + uri + ":" + sub_task_nr + ") FAILURE!");
								}
							}
						}
					}
				} else {
					this.exitcode = -999996;
				}
			} catch (Throwable t) {
				// The message is kept for the final failure report; exitcode keeps its value, e.g.
				// Integer.MIN_VALUE if the launch threw.
				exception_message = "" + t;
				ASCommon.warning(t);
			} finally {
				this.is_running = false;
				// Failsafe kill without waiting, in case the child or its tree outlived waitFor.
				if (0 < this.pid) {
					this.kill(false, false);
				}
				if (this.exitcode == -999996) {
					// A graceful-finish signal that arrived late, e.g. during the kill, still
					// turns -999996 into success.
					if (this.gracefully_finished) {
						this.info("Gracefully finished after being killed, all seems ok seen from here...");
						this.exitcode = 0;
					} else {
						this.info(
								"ixtaro execution failed - process did not finish gracefully (exitcode: " + this.exitcode
										+ ")!");
					}
				}
				// Labeled so an unreachable backend on a stopped client or an aborted execution
				// can leave the done-reporting loop with exitcode -999997. The check below then
				// returns without a failure report.
				report_done: {
					if (this.exitcode == 0) {
						// Success! Finish in database and log
						this.info("Reporting success back...");
						long time = System.currentTimeMillis() - this.millis_start;
						// Retries every 5 s until the backend accepts the done report.
						while (!this.process.done("\n\n### End of PROCESS log ###\n" +
								"#   Time: " + time
								+ "[ms]\n" +
								"#   Exitcode: " + this.exitcode + "\n"
								+ "#   " + this.genProcessInfo("done") + "\n"
								+ "##########################\n",
								time, false)) {
							this.warning(
									"Could not connect to ixtaro backend and report process as done! Retrying in 5s...");
							this.exitcode = -999997;
							if (!(this.client.isActive() && !this.aborted)) {
								break report_done;
							}
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
							}
						}
						// Restored after a successful report so the retry logic below sees
						// success.
						this.exitcode = 0; // Prevent retry
					}
				}
				// Remove temp files
				this.cleanup(this.exitcode);
			}
			if (!this.client.isActive() || this.aborted || this.exitcode == 0) {
				// Worker stopped, execution aborted or succeeded - no retry
				return;
			}
			// Check for retry
			tries--;
			// Pause of 1000 to 5999 ms, randomised so that retries are spread out.
			int random_sleep = 1000 + new Random().nextInt(5000);
			if (tries > 0) {
				// Sleep and retry
				this.info("Resting and retrying once more in " + random_sleep + "ms...");
				try {
					Thread.sleep(random_sleep);
				} catch (InterruptedException e1) {
					ASCommon.warning(e1);
				}
				// Subclass resets its state before the loop launches the script again.
				this.prepareRetry();
				continue;
			}
			// Ok, last failure, that settles it!
			this.info("No more tries left, bailing out and reporting failure back...");
			long time = System.currentTimeMillis() - this.millis_start;
			// Retry reporting failure until succeeded, or worker stopped/aborted
			while (!this.process.failed(
					ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "\n" +
							ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "### Execution FAILED, check output for clues. Summary: ###\n" +
							ASProcess.OUTPUT_PREFIX_PUBLIC_LOG +
							"#   Time: " + time + "[ms]\n" +
							ASProcess.OUTPUT_PREFIX_PUBLIC_LOG +
							"#   Exitcode: " + this.exitcode + "\n" +
							ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "#   " + this.genProcessInfo("failed")
							+ (exception_message != null ? "\n#  Exception: " + exception_message : "")
							+ "\n" +
							ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "###\n",
					time, this.getAdditionalFailureData())) {
				// Failed to update backend with process status - abort later
				ASWorker.runLater(new Runnable() {
					@Override
					public void run() {
						ASExecution.this.abort(false, "Could not report process FAILED status!");
					}
				});
				this.info(this.process.appendLog(
						"Could not connect to ixtaro backend and report process failure! Retrying in 5s...",
						false));
				this.exitcode = -999995;
				if (!(this.client.isActive() && !this.aborted)) {
					return;
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
				}
			}
			// Flag process as failed
			this.process.status = "failed";
			break;
		}
	}

	@Override
	public void run() {
		// Errors other than OutOfMemoryError propagate out of the thread.
		try {
			this.runChild();
			// Exiting thread
			this.info("~~~~ Process exit ~~~~");
		} catch (OutOfMemoryError oome) {
			// Out of memory - immediate exit, do not mess with logging or
			// resources
			ASWorker._remove_daemon_status_file_on_shutdown = false;
			System.exit(-101);
		}
	}

	/**
	 * Get "volume" by share id
	 */
	protected ASShare getCachedVolume(String the_share_id, ASClient client) throws IxtaroException {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug("getCachedVolume(" + the_share_id + ")");
		}
		// A null id is looked up under "".
		String share_ident = (the_share_id != null ? the_share_id : "");
		ASShare share = null;
		// The cache is read by the requested id but written under share.id, so an id differing in
		// case, or a miss, is resolved again on every call.
		if (!this.volumes_cache.containsKey(share_ident)) {
			// Try process source share
			share = this.process.getShare(share_ident);
			// Try workspace shares
			if (share == null) {
				for (Iterator iterator = client.getWorkspace().getShares(true).keySet().iterator(); iterator
						.hasNext();) {
					JSONObject share_json = client.getWorkspace().getShares(true)
							.get(iterator.next());
					if (share_json != null && ASUtil.jsonGetString(share_json, "id").equalsIgnoreCase(the_share_id)) {
						share = new ASShare(share_json);
						break;
					}
				}
			}
			if (share == null && client != null) {
				JSONObject config_json = ASUtil.jsonGetJSON(client.getClientData(), "config");
				if (config_json != null) {
					ArrayList<JSONObject> sharepaths = (ArrayList<JSONObject>) config_json.get("sharepaths");
					if (sharepaths != null) {
						String configured_candidate = null;
						String env_candidate = null;
						for (JSONObject spe : sharepaths) {
							// Entries without an "enable" key count as enabled; only an explicit
							// false skips them.
							if (spe.containsKey("enable") && !ASUtil.jsonGetBool(spe, "enable")) {
								continue;
							}
							// Found volume?
							String share_id = ASUtil.jsonGetString(spe, "share");
							if (share_id != null && share_id.equalsIgnoreCase(the_share_id)) {
								String name = ASUtil.jsonGetString(spe, "share_hr");
								// A share built from local mappings has only an id and a code, so
								// it has no per-OS paths for the native fallback.
								JSONObject share_data = new JSONObject();
								share_data.put("id", share_id);
								share_data.put("code", name);
								share = new ASShare(share_data);
								this.info("Included share/volume " + name + "(" + share_id
										+ ") from local share mappings...");
								break;
							}

						}
					}
				}
			}
			if (share == null) {
				// Misses are not cached, so a later call tries all sources again.
				return null;
			}
			this.info("Checking " + (this.process.isSender() ? "source" : "destination") + " paths involving share "
					+ share.toString() + ", workspace: " + this.process.workspace + ", operating system: "
					+ ASUtil.getOS());
			// Store volume in cache
			this.volumes_cache.put(share.id, share);
		} else {
			share = this.volumes_cache.get(share_ident);
		}
		return share;
	}

	/**
	 * String shares
	 * 
	 * @return
	 */
	protected String strShares() {
		// Builds "code(id): key=path|…," for each cached share, e.g. "media(7):
		// windows=z:|linux=/mnt/media|,", keeping the trailing separators.
		String s = "";
		if (this.volumes_cache != null) {
			for (Iterator iterator = this.volumes_cache.keySet().iterator(); iterator.hasNext();) {
				String share_id = (String) iterator.next();
				ASShare share = this.volumes_cache.get(share_id);
				s += share.code + "(" + share.id + "): ";
				for (Iterator path_iterator = share.paths.keySet().iterator(); path_iterator.hasNext();) {
					String path_ident = (String) path_iterator.next();
					String path = share.paths.get(path_ident);
					s += path_ident + "=" + path + "|";
				}
				s += ",";
			}
		}
		return s;
	}

	/**
	 * Called from agent when it's asked to shut down - abort our process or let it run?
	 * 
	 * @return
	 */
	public abstract boolean abortOnShutdown();

	/**
	 * Cleanup
	 */
	public abstract void cleanup(int call_exitcode);

	/**
	 * Kill the process
	 */
	protected void kill(boolean on_abort, boolean do_wait_stop_running) {
		// Any PID above -1, including 0, is acted on here.
		if (-1 < this.pid) {
			Object[] retval;
			if (on_abort) {
				this.info("Killing child process on abort, pid: " + this.pid);
			} else {
				this.info("Process might still be running(PID: " + this.pid + "), performing a failsafe kill.");
			}
			if (ASUtil.getOS().equals("windows")) {
				// On Windows, /T also ends the child's process tree; elsewhere kill -9 targets
				// only the given PID.
				retval = ASUtil.executeCatchOutput("TASKKILL", new String[] { "/F", "/T", "/PID", "" + this.pid });
			} else {
				retval = ASUtil.executeCatchOutput("kill", new String[] { "-9", "" + this.pid });
			}
			this.info("Exitcode from kill: " + retval[0]);
			this.updateMetrics(this.process.isReceiver(), 0, 0, 0, null, null, null, 0.0);
			// Wait until sure dead
			if (do_wait_stop_running) {
				// Waits up to 10 s, one poll per second, for is_running to drop; it goes on
				// regardless afterwards.
				for (int wait = 0; wait < 10 && this.is_running; wait++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						ASCommon.warning(e);
					}
					this.info("Waited " + (wait + 1) + "s for process/thread to die...");
				}
				if (this.is_running) {
					this.warning("Gave up waiting for process to die!");
				}
			}
			// Kill additional processes
			if (this.additional_pids != null && 0 < this.additional_pids.size()) {
				for (Integer additional_pid : this.additional_pids) {
					ASCommon.warning("Terminating additional PID: " + additional_pid);
					if (ASUtil.getOS().equals("windows")) {
						retval = ASUtil.executeCatchOutput("TASKKILL",
								new String[] { "/F", "/T", "/PID", "" + additional_pid });
					} else {
						retval = ASUtil.executeCatchOutput("kill", new String[] { "-9", "" + additional_pid });
					}
				}
				// Clear additional PIDs
				this.additional_pids = null;
			}
		} else {
			this.warning("No PID stored, cannot kill process");
		}
	}

	/**
	 * Is running
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return this.is_running;
	}

	/**
	 * Is aborted
	 * 
	 * @return
	 */
	public boolean isAborted() {
		return this.aborted;
	}

	/**
	 * Called from agent when an execution seems to have expired?
	 * 
	 * @return
	 */
	public boolean abort(boolean notify_backend, String reason) {
		// Only the first call acts; later calls warn and return false.
		if (this.aborted) {
			this.warning("Unable to abort - execution already aborted...");
			return false;
		}
		// Set before killing so runScript's loop stops instead of retrying.
		this.aborted = true;
		// The child is killed and the backend notified only while running; the elapsed time is
		// clamped to zero or more.
		if (this.is_running) {
			this.kill(true, true);
			if (notify_backend) {
				long time = Math.max(0, System.currentTimeMillis() - this.millis_start);
				this.process.abort(ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "Aborted @ " + ASUtil.getHostname()
						+ "("
						+ this.client.getID() + "): " + reason, time);
			}
		} else {
			this.warning("NOT running...");
		}
		this.info("---- Aborted " + this.process.getEngineCode() + " process");
		return true;
	}

	/**
	 * Recursive delete tmp files residing in a folder
	 * 
	 * @return Number of files cleaned
	 */
	protected static int recursive_remove_ixtaro_tmp_files(File f_dir, boolean recurse) {
		int n_cleaned = 0;
		if (f_dir.exists()) {
			File[] contents = f_dir.listFiles();
			if (contents != null) {
				for (File f : contents) {
					// Names containing ".ixtaro_tmp." in any letter case match, e.g.
					// "clip.IXTARO_TMP.001". The count grows even when delete fails, and matching
					// directories are deleted rather than recursed into.
					if (-1 < f.getName().toLowerCase().indexOf(".IXTARO_TMP.".toLowerCase())) {
						ASCommon.warning(
								"  Result of removing ixtaro tmp file '" + f.getAbsolutePath() + "': " + f.delete());
						n_cleaned++;
					} else if (f.isDirectory() && recurse) {
						// Recursive remove
						n_cleaned += recursive_remove_ixtaro_tmp_files(f, true);
					}

				}
			}
		}
		return n_cleaned;
	}

}
