/*
 * Holds one worker host's record, loaded from and saved to a JSON file under the user's data
 * directory, and builds the metrics it reports upstream. getMetrics lists each of the user's
 * clients with its workspace, connection status and processes, and adds the hardware inventory
 * only on the first call for each host object. Hardware inventory and whether nvidia-smi works are
 * probed once per JVM and cached in static fields. conditionalMeasure refreshes CPU, memory and
 * GPU figures in a shared static snapshot at most once per interval, reads disk space on every
 * call, and then copies the snapshot into the caller's metrics object. GPU figures come from
 * nvidia-smi only after getHardwareMetrics has run, because that call sets the availability flag.
 */
package com.ixtaro.worker.host;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASMetrics;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.execution.common.ASExecution;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HWDiskStore;
import oshi.software.os.OperatingSystem;

public class ASHost {

	public static String STAT_PENDING = "pending";
	public static String STAT_ONLINE = "online";
	public static String STAT_OFFLINE = "offline";

	public static String TYPE_DAEMON = "daemon";
	public static String TYPE_APP = "app";

	public String id;
	public String user_id;
	public String type;
	public String code;
	public String status;
	public String ident;
	public String wan_ip;
	public String api_key;
	public Date created;
	public Date expires;
	public String download_path;
	public String description;
	public JSONObject config;
	public JSONObject metadata;

	/**
	 * Absolute path of the host JSON file; null until a file is read or store() derives it.
	 */
	private String path_data;

	/**
	 * Per-instance flag so the hardware inventory is sent once per host object, not with every
	 * metrics report.
	 */
	private boolean supplied_hardware_metrics;
	/**
	 * Process-wide cache filled by the first getHardwareMetrics call and returned unchanged
	 * afterwards.
	 */
	private static JSONObject _hardware_metrics;
	/**
	 * Set only after the first hardware probe, so conditionalMeasure skips nvidia-smi until
	 * getHardwareMetrics has run once.
	 */
	private static boolean _can_measure_nvidia_gpu = false;

	/**
	 * Earliest time the next CPU, memory and GPU measurement may run; null forces a measurement on
	 * the first call.
	 */
	private static Date _date_next_load_measure_date = null;

	/**
	 * Shared snapshot that every conditionalMeasure call copies from, so measurements throttled
	 * out of a call still return the last values.
	 */
	private static ASMetrics _metrics = new ASMetrics();

	/**
	 * Loads from an existing file and keeps its path, so a later store() writes back to the same
	 * file; nothing is written here.
	 */
	public ASHost(File f_data) throws Exception {
		path_data = f_data.getAbsolutePath();
		JSONParser p = new JSONParser();
		// Only the first element returned by deserializeJSON is used as the host object.
		load((JSONObject) ASUtil.deserializeJSON(p.parse(ASUtil.readWriteFile(path_data)))[0]);
		supplied_hardware_metrics = false;
	}

	/**
	 * Unlike the file constructor, this one writes straight away; with path_data still null,
	 * store() needs user_id from the JSON to build the path.
	 */
	public ASHost(JSONObject d) throws IxtaroException {
		load(d);
		store();
		supplied_hardware_metrics = false;
	}

	public String getDataDir() throws IxtaroException {
		// Host data basepath
		String users_path = ASCommon.getDataDir() + File.separator + "users";
		// Creates the per-user directory if it is missing, so store() can write into it.
		File f_user_data_dir = ASUtil.ensureDirExists(new File(users_path, user_id));
		return f_user_data_dir.getAbsolutePath();
	}

	/**
	 * Load host data (by deserialized json)
	 * 
	 * @param d JSON object for host as supplied by API
	 */
	public void load(JSONObject d) {
		// The API key "user" maps to the user_id field; toJSON writes it back under the same key,
		// so a load and toJSON round trip keeps the field names.
		id = ASUtil.jsonGetString(d, "id");
		user_id = ASUtil.jsonGetString(d, "user");
		code = ASUtil.jsonGetString(d, "code");
		type = ASUtil.jsonGetString(d, "type");
		status = ASUtil.jsonGetString(d, "status");
		ident = ASUtil.jsonGetString(d, "ident");
		wan_ip = ASUtil.jsonGetString(d, "wan_ip");
		api_key = ASUtil.jsonGetString(d, "api_key");
		download_path = ASUtil.jsonGetString(d, "download_path");
		description = ASUtil.jsonGetString(d, "description");
		created = ASUtil.jsonGetDate(d, "created");
		expires = ASUtil.jsonGetDate(d, "expires");
		config = ASUtil.jsonGetJSON(d, "config");
		metadata = ASUtil.jsonGetJSON(d, "metadata");
	}

	public JSONObject toJSON() {
		JSONObject d = new JSONObject();
		d.put("id", id);
		d.put("user", user_id);
		d.put("code", code);
		d.put("type", type);
		d.put("status", status);
		d.put("ident", ident);
		d.put("wan_ip", wan_ip);
		d.put("api_key", api_key);
		d.put("created", created);
		d.put("expires", expires);
		d.put("download_path", download_path);
		d.put("description", description);
		d.put("config", config);
		d.put("metadata", metadata);
		return d;
	}

	/**
	 * Save this host data to a serialized file on disk.
	 * 
	 * @throws IxtaroException
	 */
	public void store() throws IxtaroException {
		if (this.path_data == null) {
			// The first store() on an object built from JSON fixes the file as host.json in the
			// user's data directory; later calls reuse this path.
			this.path_data = getDataDir() + File.separator + "host.json";
		}
		ASUtil.readWriteFile(this.path_data, ASUtil.serializeJSON(toJSON()).toJSONString(), true);
	}

	/**
	 * Determine and return type to report to API.
	 * 
	 * @return Daemon or app based on how current process was started.
	 */
	public static String getType() {
		return ASCommon.isDaemon() ? TYPE_DAEMON : TYPE_APP;
	}

	/**
	 * String based identifier built from the MAC addresses, used to identify the
	 * physical machine.
	 * 
	 * @return String with ident.
	 */
	public static String getIdent() {
		String s = ASUtil.getMACAddresses().toString();
		// Strips the brackets of the list's text form, so a list printed as "[a, b]" becomes "a,
		// b".
		return s.substring(1, s.length() - 1);
	}

	public JSONObject getMetrics() {
		JSONObject metrics = new JSONObject();
		int workspace_count = 0;
		ArrayList<JSONObject> workspaces = new ArrayList<JSONObject>();
		// Builds one entry per client of this host's user; an empty client list yields an empty
		// list and a count of 0.
		for (ASClient client : ASWorker.getClients(user_id)) {
			JSONObject client_metrics = new JSONObject();
			ASWorkspace workspace = client.getWorkspace();
			client_metrics.put("id", workspace.getID());
			client_metrics.put("code", workspace.getCode());
			client_metrics.put("name", workspace.getName());
			client_metrics.put("client", client.getID());

			boolean connected = client.isConnected();
			client_metrics.put("connected", connected);
			client_metrics.put("last_connected", client.lastConnected());

			// Status comes from the live connection and may be overridden below by the status in
			// the client data.
			String status = connected ? "online" : "offline";

			JSONObject client_workspace_data = client.getClientData();
			// A missing type in the client data is reported as 0.
			client_metrics.put("type", ASUtil.jsonGetInt(client_workspace_data, "type", 0));
			if (client_workspace_data != null) {
				String workspace_status = ASUtil.jsonGetString(client_workspace_data, "status", status);
				// A disabled status from the client data is kept, but its online or offline form
				// follows the live connection: a connected client whose data says
				// "disabled-offline" is reported as "disabled".
				if (workspace_status.equalsIgnoreCase("disabled") || workspace_status.equalsIgnoreCase("disabled-offline")) {
					status = connected ? "disabled" : "disabled-offline";
				}
			}
			client_metrics.put("status", status);
			client_metrics.put("process_count", client.getNumProcesses());

			ArrayList<JSONObject> procesess = new ArrayList<JSONObject>();
			for (ASExecution execution : client.getProcesses()) {
				try {
					ASProcess process = execution.process;
					JSONObject process_metrics = new JSONObject();
					process_metrics.put("id", process.id);
					process_metrics.put("code", process.code);
					process_metrics.put("status", process.status);
					procesess.add(process_metrics);
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			}
			client_metrics.put("procesess", procesess);

			workspaces.add(client_metrics);
			workspace_count += 1;
		}
		metrics.put("workspaces", workspaces);
		metrics.put("workspace_count", workspace_count);
		// Only the first metrics report from this object carries the hardware block.
		if (!this.supplied_hardware_metrics) {
			metrics.put("hardware", ASHost.getHardwareMetrics());
			this.supplied_hardware_metrics = true;
		}

		return metrics;
	}

	private static boolean isNvidiaSmiAvailable() {
		ASCommon.info("Probing for Nvidia CLI 'nvidia-smi' util.");

		try {
			// Throws if the executable cannot be started, which the catch below turns into false.
			Process process = new ProcessBuilder("nvidia-smi").start();

			// Stdout is read to the end before waitFor so the child cannot block on a full pipe;
			// lines mentioning nvidia go to the info log and the rest to debug.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line != null && line.toLowerCase().contains("nvidia")) {
						ASCommon.info(line);
					} else {
						ASCommon.debug(line);
					}
				}
			}

			int exitCode = process.waitFor();
			ASCommon.info("Exitcode for running 'nvidia-smi': " + exitCode);
			// Only a zero exit code counts as available.
			return exitCode == 0;
		} catch (Exception e) {
			ASCommon.warning("Failed to check if 'nvidia-smi' is available! Details: " + e.toString());
			return false;
		}
	}

	/**
	 * Not synchronized, so two first calls at once may both probe; the last result written becomes
	 * the cache.
	 */
	public static JSONObject getHardwareMetrics() {
		if (_hardware_metrics == null) {
			ASCommon.info("Probing system hardware metrics.");
			JSONObject metrics = new JSONObject();
			try {
				SystemInfo si = new SystemInfo();
				// Collect manufacturer information
				JSONObject mf_metrics = new JSONObject();
				// Each section has its own catch, so a failure records an "error" entry in that
				// section and the remaining sections are still collected.
				try {
					ComputerSystem cs = si.getHardware().getComputerSystem();
					mf_metrics.put("manufacturer", cs.getManufacturer());
					mf_metrics.put("model", cs.getModel());
					mf_metrics.put("serial", cs.getSerialNumber());
				} catch (Throwable t) {
					ASCommon.warning(t);
					mf_metrics.put("error", t.toString());
				}
				metrics.put("manufacturer", mf_metrics);

				// Collect CPU information
				JSONObject cpu_metrics = new JSONObject();
				try {
					CentralProcessor cpu = si.getHardware().getProcessor();
					cpu_metrics.put("model", cpu.getProcessorIdentifier().getName());
					cpu_metrics.put("architecture", cpu.getProcessorIdentifier().getMicroarchitecture());
					cpu_metrics.put("cores", cpu.getLogicalProcessorCount());
					cpu_metrics.put("processors", cpu.getPhysicalProcessorCount());
				} catch (Throwable t) {
					ASCommon.warning(t);
					cpu_metrics.put("error", t.toString());
				}
				metrics.put("cpu", cpu_metrics);

				// Collect graph cards information
				ArrayList<JSONObject> gpu_metrics = new ArrayList<JSONObject>();
				try {
					// Each card becomes one list entry; a failure adds a single entry holding only
					// the error text.
					for (GraphicsCard gc : si.getHardware().getGraphicsCards()) {
						JSONObject d = new JSONObject();
						d.put("name", gc.getName());
						d.put("vendor", gc.getVendor());
						d.put("versioninfo", gc.getVersionInfo());
						d.put("vram", gc.getVRam());
						gpu_metrics.add(d);
					}
				} catch (Throwable t) {
					ASCommon.warning(t);
					JSONObject d = new JSONObject();
					d.put("error", t.toString());
					gpu_metrics.add(d);
				}
				metrics.put("gpus", gpu_metrics);

				// Collect disks information (only disk drives)
				ArrayList<JSONObject> disks_metrics = new ArrayList<JSONObject>();
				try {
					for (HWDiskStore disk : si.getHardware().getDiskStores()) {
						JSONObject d = new JSONObject();
						d.put("model", disk.getModel());
						d.put("size", disk.getSize());
						d.put("serial", disk.getSerial());
						d.put("reads", disk.getReads());
						d.put("writes", disk.getWrites());
						disks_metrics.add(d);
					}
				} catch (Throwable t) {
					ASCommon.warning(t);
					JSONObject d = new JSONObject();
					d.put("error", t.toString());
					disks_metrics.add(d);
				}
				metrics.put("disks", disks_metrics);

				// Collect operating system information, like version string and uptime
				JSONObject os_metrics = new JSONObject();
				try {
					OperatingSystem os = si.getOperatingSystem();
					os_metrics.put("os", os.toString());
					os_metrics.put("uptime", os.getSystemUptime());
				} catch (Throwable t) {
					ASCommon.warning(t);
					os_metrics.put("error", t.toString());
				}
				metrics.put("os", os_metrics);

			} catch (Throwable t) {
				ASCommon.warning(t);
				metrics.put("error", t.toString());
			}
			// Cached even when sections hold errors, so a failed probe is not retried.
			_hardware_metrics = metrics;
			ASCommon.info("Hardware probe done, result: " + _hardware_metrics);

			// Check for nvidia-smi availability (for GPU utilization measure)
			_can_measure_nvidia_gpu = ASHost.isNvidiaSmiAvailable();

		}
		return _hardware_metrics;
    }

	/**
	 * Synchronized because every call reads and writes the shared static snapshot and the
	 * next-measure time.
	 */
	public static synchronized void conditionalMeasure(ASMetrics client_metrics, ASClient client) {
		if (_date_next_load_measure_date == null || _date_next_load_measure_date.before(ASUtil.now())) {
			// Set before measuring, so a failed measurement still waits a full interval before it
			// is retried.
			_date_next_load_measure_date = ASUtil.future(5);

			// CPU and memory
			boolean measured_load = false;
			// -1 marks memory values as not measured, which is what is reported if the extended
			// MXBean cannot be used.
			_metrics.mem_phys_tot = -1;
			_metrics.mem_phys_free = -1;
			_metrics.mem_usage = -1.0;
			_metrics.mem_virt_tot = -1;
			_metrics.mem_virt_free = -1;
			try {
				OperatingSystemMXBean b = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
				_metrics.cores = b.getAvailableProcessors();
				// Memory metrics
				_metrics.mem_phys_tot = b.getTotalPhysicalMemorySize();
				_metrics.mem_phys_free = b.getFreePhysicalMemorySize();
				// Percentage of physical memory in use, for example 16 GB total and 4 GB free
				// gives 100 * 12 / 16 = 75.
				_metrics.mem_usage = 100 * (_metrics.mem_phys_tot - _metrics.mem_phys_free) / _metrics.mem_phys_tot;
				_metrics.mem_virt_tot = b.getTotalSwapSpaceSize();
				_metrics.mem_virt_free = b.getFreeSwapSpaceSize();
				// CPU load
				_metrics.load = b.getSystemCpuLoad() * 100;

				measured_load = true;
			} catch (IllegalAccessError iae) {
				java.lang.management.OperatingSystemMXBean b = ManagementFactory.getOperatingSystemMXBean();
				_metrics.cores = b.getAvailableProcessors();
			}

			if (!measured_load) {
				// Special measure approach, make system call
				String exe = null;
				String[] args = null;
				if (ASUtil.isWindows()) {
					exe = "wmic";
					args = new String[4];
					args[0] = "cpu";
					args[1] = "get";
					args[2] = "loadpercentage";
					args[3] = "/value";
				} else {
					exe = "/usr/bin/uptime";
				}
				// -1 remains as the load whenever the command fails or its output cannot be
				// parsed.
				_metrics.load = -1;
				Object[] retval = ASUtil.executeCatchOutput(exe, args, true);
				// retval[0] holds the exit code and retval[1] the captured output.
				if ((Integer) retval[0] != 0) {
					client.warning("Could not measure CPU load by issuing system command! Details: " + retval[1]);
				} else {
					try {
						String output = (String) retval[1];
						if (output != null && output.length() > 0) {
							if (ASUtil.isWindows()) {
								// Takes the first non-empty value after "=", for example
								// "LoadPercentage=37" gives 37; commas are turned into dots for
								// decimal-comma locales.
								for (String part : output.split("\n")) {
									if (part != null && part.indexOf("=") > 0) {
										String s = part.substring(part.indexOf("=") + 1, part.length());
										if (s.length() > 0) {
											_metrics.load = Double.parseDouble(s.replace(",", "."));
											break;
										}
									}
								}
								if (_metrics.load == -1) {
									client.warning("No load measurement found in output! Details: " + retval[1]);
									// Output with no value is reported as 0 rather than -1.
									_metrics.load = 0;
								}
							} else {
								if (ASUtil.isMac()) {
									String[] parts = output.split(" ");
									// Takes the third-to-last space-separated token, the 1-minute
									// average, for example "... load averages: 1.23 1.45 1.67"
									// gives 1.23.
									_metrics.load = Double.parseDouble(parts[parts.length - 3].replace(",", "."));
								} else {
									String[] parts = output.split(",");
									// Takes the third-to-last comma-separated part, for example
									// "... 2 users, load average: 0.52, 0.58, 0.59" gives " load
									// average: 0.52", and its last space-separated token gives
									// 0.52.
									parts = parts[parts.length - 3].split(" ");

									_metrics.load = Double.parseDouble(parts[parts.length - 1].replace(",", "."));
								}
							}
						} else {
							client.warning("System load probe output empty!");
						}
					} catch (Throwable e) {
						client.warning(e);
						client.warning("System load probe output causing exception: " + retval[1]);
					}
				}
			}
			// GPU card(s)
			_metrics.vram_tot = _metrics.vram_free = -1;
			_metrics.vram_usage = -1.0;
			_metrics.gpu_load = -1.0;
			_metrics.gpus = 0;
			if (_can_measure_nvidia_gpu) {
				try {
					ProcessBuilder pb = new ProcessBuilder("nvidia-smi",
							"--query-gpu=index,name,memory.total,memory.used,utilization.gpu", "--format=csv,noheader,nounits");
					Process process = pb.start();

					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					long vram_used = 0;
					double gpu_load = 0;
					_metrics.vram_tot = 0;
					while ((line = reader.readLine()) != null) {
						// Each line describes one GPU as "index, name, total, used, utilization",
						// for example "0, X, 8192, 2048, 35"; the memory columns are multiplied by
						// 1024 * 1024, so 8192 becomes 8589934592.
						String[] parts = line.split(", ");
						int gpu_index = Integer.parseInt(parts[0]);
						String gpu_name = parts[1];
						long tot = Long.parseLong(parts[2]) * 1024 * 1024;
						_metrics.vram_tot += tot;
						long used = Long.parseLong(parts[3]) * 1024 * 1024;
						vram_used += used;
						double load = Double.parseDouble(parts[4]);
						gpu_load += load;
						if (ASCommon.isDEV()) {
							client.info("GPU " + gpu_index + " (" + gpu_name + "): Total: " + tot + " MB, Used: " + used + " MB, Load: " + load + "%");
						}
						_metrics.gpus += 1;
					}
					// Totals are summed over all GPUs, and the load is averaged per GPU by
					// dividing the summed utilization by the line count.
					_metrics.vram_free = _metrics.vram_tot - vram_used;
					_metrics.vram_usage = 100.0 * vram_used / _metrics.vram_tot;
					_metrics.gpu_load = gpu_load / _metrics.gpus;
					} finally {
						process.getOutputStream().close();
						process.getErrorStream().close();
						process.destroy();
						process.waitFor();
					}
				} catch (Exception e) {
					client.warning(e);
					client.warning("(Metrics GPU measure) An internal error occurred during parsing! Details: " + e.toString());
				}
			} else {
				// In DEV mode without nvidia-smi, one GPU is reported with randomized memory use
				// and load.
				if (ASCommon.isDEV()) {
					_metrics.vram_tot = Long.parseLong("32607") * 1024 * 1024;
					long vram_used = (15000 + ((long) (12000 * new Random().nextDouble()))) * 1024 * 1024;
					_metrics.vram_free = _metrics.vram_tot - vram_used;
					_metrics.vram_usage = 100.0 * vram_used / _metrics.vram_tot;
					_metrics.gpu_load = 50 + (25 * new Random().nextDouble());
					_metrics.gpus = 1;
				}
			}
		}

		// Disk metrics. On windows, use %SystemDrive% for disk utilization
		String system_root;
		if (ASUtil.isWindows()) {
			system_root = System.getenv("SystemDrive");
		} else {
			system_root = "/";
		}
		java.io.File f = new java.io.File(system_root);
		// If the root is missing, the previous disk figures in the snapshot are kept and copied as
		// they are.
		if (f.exists()) {
			_metrics.total = f.getTotalSpace();
			_metrics.free = f.getFreeSpace();
			_metrics.usable = f.getUsableSpace();
		} else {
			client.warning("(Metrics disk measure) Unable to read system drive root: " + system_root);
		}
		// Copies the snapshot, fresh or cached, into the caller's object field by field, so
		// callers never hold a reference to the shared snapshot.
		client_metrics.cores = _metrics.cores;
		client_metrics.load = _metrics.load;
		client_metrics.mem_phys_tot = _metrics.mem_phys_tot;
		client_metrics.mem_phys_free = _metrics.mem_phys_free;
		client_metrics.mem_usage = _metrics.mem_usage;
		client_metrics.mem_virt_tot = _metrics.mem_virt_tot;
		client_metrics.mem_virt_free = _metrics.mem_virt_free;
		
		client_metrics.vram_tot = _metrics.vram_tot;
		client_metrics.vram_free = _metrics.vram_free;
		client_metrics.vram_usage = _metrics.vram_usage;
		client_metrics.gpu_load = _metrics.gpu_load;
		client_metrics.gpus = _metrics.gpus;

		client_metrics.total = _metrics.total;
		client_metrics.free = _metrics.free;
		client_metrics.usable = _metrics.usable;
	}

	/**
	 * Clear up data and files for this host.
	 */
	public void remove() {
		// Only the host file is deleted; the user's data directory created by getDataDir is left
		// in place.
		if (this.path_data != null) {
			File f_host_data = new File(this.path_data);
			if (f_host_data.exists()) {
				f_host_data.delete();
			}
		}
	}

	@Override
	public String toString() {
		return super.toString() + " id: " + id + ", user: " + user_id + " type: " + type + " status: " + status + " ident: " + ident + " wan_ip: "
				+ wan_ip + ", download_path: " + download_path + ", description: " + description;
	}
}
