/*
 * Runs built-in utility operations inside the worker's own process instead of a subprocess, and
 * handles only utility number 1, which zips the source of every task in the process into the
 * destination path of the first task. runChild marks the process running and calls compress. It
 * then keeps trying to report the process as done or failed to the backend until that works, the
 * client goes inactive or the engine is aborted. compress first checks all sources and adds up
 * their sizes into size_total, then writes the archive through zipFile and the recursive addToZip.
 * Each chunk addToZip writes feeds updateProgress, which pushes a percentage to the backend
 * whenever date_report_progress has passed.
 */
package com.ixtaro.worker.execution;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.execution.common.ASExecution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;

public class ASBuiltinUtilityEngine extends ASExecution {
	/**
	 * Read buffer size of 5 MiB; addToZip allocates a new one for every regular file it copies.
	 */
	public static final int COMPRESS_BUFFER_SIZE = 5 * 1024 * 1024;

	/**
	 * Sum of all source sizes from the first pass of compress; updateProgress divides by it.
	 */
	long size_total;
	/**
	 * Entry names already used in the current archive, without the zip_directory prefix; compress
	 * replaces the set on each run.
	 */
	Set<String> entries;
	/**
	 * Destination file name up to its first dot, used as the top folder of every entry.
	 */
	String zip_directory;
	/**
	 * Time after which the next progress report may be sent; null makes the next written chunk
	 * report at once.
	 */
	Date date_report_progress;
	long bytes_processed_delta;
	/**
	 * Running total of bytes written by this engine instance, across all files.
	 */
	long bytes_processed;

	public ASBuiltinUtilityEngine(ASClient client, ASProcess process) throws Exception {
		super(client, process);
	}
	@Override
	public boolean usesSubprocess() {
		return false;
	}
	@Override
	public String info(String s) {
		// Pads exec_num to six digits, so 42 becomes "000042".
		return super.info("[" + String.format("%06d", exec_num) + ","
				+ process.id + ";" + process.strUtility() + "] " + s);
	}

	@Override
	public String warning(String s) {
		// Warnings go through super.info, with a WARNING tag inside the same prefix.
		return super.info("[" + String.format("%06d", exec_num) + ","
				+ process.id + ";" + process.strUtility() + "] WARNING: " + s);
	}
	public String warning(Exception e) {
		return super.info("[" + String.format("%06d", exec_num) + ","
				+ process.id + ";" + process.strUtility() + "] "
						+ " WARNING: " + ASUtil.strStackTrace(e));
	}
	@Override
	public void init() throws Exception {
		// Errors are logged, appended to the process log with their origin side, then rethrown so
		// that init fails.
		try {
			initTaskPaths(true, true);
		} catch (Throwable t) {
			ASCommon.warning(t);
			warning(process.appendLog("An internal error occurred when initialising tasks/files at "
					+ (process.isServer() ?
							"server" : "client" ) + ": " + t.toString() + " (E#J010)", false));
			throw t ;
		}
		this.info("++++ Initiatied new utility process " + toString()
				+ "(iteration: " + this.path_data_prefix + ")");
	}

	@Override
	public JSONObject getAdditionalFailureData() {
		return null;
	}

	@Override
	public int getTries() {
		// A single attempt is made for utility processes.
		return 1;
	}

	/**
	 * Adds srcFile under the entry path and recurses into directories. Returns null on success or
	 * a message on the first failure, which stops its remaining siblings. A directory writes no
	 * entry of its own, but its unique name becomes the prefix of its children.
	 */
	private String addToZip(String task_uri, String path, String srcFile,
			ZipOutputStream zipOut) throws IOException {
		ASCommon.debug("addToZip(" + task_uri + ", " + path + ", " + srcFile
				+ ")");
		File file = new File(srcFile);
		String abort_message = null;

		// Make entry names unique by appending " (n)" on collision
		String proposed_zip_entry_name = "".equals(path) ? file.getName()
				: path + "/" + file.getName();
		// If "a.txt" is taken, the loop tries "a.txt (2)", then "a.txt (3)", always rebuilding
		// from the base name. The suffix goes after the extension.
		int n = 1;
		while (entries.contains(proposed_zip_entry_name)) {
			n++;
			proposed_zip_entry_name = ""
					.equals(path) ? file.getName() : path + "/"
							+ file.getName();
			proposed_zip_entry_name += (" (" + n + ")");
		}
		// The name is reserved before the recursion, so a directory also claims its name.
		entries.add(proposed_zip_entry_name);
		process.appendLog("(Compress " + task_uri + ")   Appending: '"
				+ srcFile + "' @ '" + this.zip_directory + "/"
				+ proposed_zip_entry_name + "'"
				+ "(" + file.length() + " bytes)");

		if (file.isDirectory()) {
			for (String fileName : file.list()) {
				abort_message = addToZip(task_uri, proposed_zip_entry_name,
						srcFile + "/" + fileName, zipOut);
				if (abort_message != null) {
					break;
				}
			}
		} else {
			try {
				// The zip_directory prefix makes the archive unpack into a single folder.
				zipOut.putNextEntry(new ZipEntry(this.zip_directory + "/"
						+ proposed_zip_entry_name));
				FileInputStream in = new FileInputStream(srcFile);
				byte[] buffer = new byte[COMPRESS_BUFFER_SIZE];
				int len;

				while ((len = in.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
					// Progress is counted per chunk written, not per file.
					updateProgress(len);
				}

				in.close();
			} catch (Exception e) {
				ASCommon.warning(e);
				abort_message = "Cannot add '" + srcFile + "' to ZIP, invalid file name or inaccessible? Skipping...";
			}
		}
		return abort_message;
	}

	/**
	 * With excludeContainingFolder set and a directory source, its children go to the archive
	 * root. Otherwise the source keeps its own name as the top entry. The stream is flushed but
	 * left open for further tasks.
	 */
	public String zipFile(String task_uri, String fileToZip,
			ZipOutputStream zipOut, boolean excludeContainingFolder)
					throws IOException {
		String abort_message = null;
		File srcFile = new File(fileToZip);
		if (excludeContainingFolder && srcFile.isDirectory()) {
			for (String fileName : srcFile.list()) {
				abort_message = addToZip(task_uri, "", fileToZip + "/"
						+ fileName, zipOut);
				if (abort_message != null) {
					break;
				}
			}
		} else {
			abort_message = addToZip(task_uri, "", fileToZip, zipOut);
		}
		zipOut.flush();
		return abort_message;
	}

	/**
	 * Returns null on success or an abort message. The whole process writes to one archive at the
	 * destination of the first task.
	 */
	private String compress() throws Exception {
		String abort_message = null;
		ASTask task = process.getFirstTask();
		entries = new HashSet<String>();
		String destination_path_abs = task.destination.path_abs;
		if (destination_path_abs == null) {
			abort_message = "has no valid ZIP destination path!";
			return abort_message;
		}

		// The first pass validates every source before anything is written, so a missing source
		// aborts without creating an archive.
		this.size_total = 0;
		HashMap<String,Long> sizes = new HashMap<String,Long>();
		for (Iterator<String> iterator = process.tasks.keySet().iterator(); iterator
				.hasNext();) {
			String uri = iterator.next();
			task = process.getTask(uri);
			if (task.source.path_abs==null || task.source.path_abs.length()==0) {
				abort_message = "(Compress " + uri
						+ ") has no valid source absolute path!";
				return abort_message;
			}
			File f = new File(task.source.path_abs);
			if (!f.exists()) {
				abort_message = "(Compress " + uri + ":'" + task.source.path + "') Missing file or directory: '"
						+ task.source.path_abs + "'";
				return abort_message;
			}

			long task_size = ASUtil.recursiveGetFileSize(new File(task.source.path_abs));
			size_total += task_size;
			sizes.put(uri, task_size);
		}
		process.appendLog("Compressing " + process.getNumTasks() + " file(s) ("
				+ ASUtil.strFileSize(size_total) + ") > '" + destination_path_abs +"' ");
		this.zip_directory = new File(destination_path_abs).getName();
		// For "backup.tar.zip" this gives "backup". A name with no dot makes indexOf return -1,
		// substring throws, and runChild reports the exception as a crash.
		this.zip_directory = this.zip_directory.substring(0, this.zip_directory.indexOf("."));

		ZipOutputStream zos = null;
		this.date_report_progress = null;
		File f_zip = null;
		for (Iterator<String> iterator = process.tasks.keySet().iterator(); iterator
				.hasNext();) {
			String uri = iterator.next();
			task = process.getTask(uri);
			String source_path_abs = task.source.path_abs;
			source_path_abs = ASUtil.normalizePath(source_path_abs);
			File f = new File(source_path_abs);

			// The stream, and the parent directory if needed, is created lazily on the first task.
			if (zos==null) {
				String zip_path = destination_path_abs;
				f_zip = new File(zip_path);
				File f_zip_parent = f_zip.getParentFile();
				if (!f_zip_parent.exists()) {
					process.appendLog("Attempting to create directory: '" + f_zip_parent.getAbsolutePath() + "'...");
					if (!f_zip_parent.mkdirs()) {
						abort_message = "Failed to create directory: '" + f_zip_parent.getAbsolutePath() + "'! Check storage availability and permissions!";
						return abort_message;
					}
					process.appendLog("Created directory: '" + f_zip_parent.getAbsolutePath() + "'...");
				}
				zos = new ZipOutputStream(new FileOutputStream(f_zip));
			}
			// false keeps a directory source as its own folder inside the archive.
			abort_message = zipFile(uri, f.getAbsolutePath(), zos, false);
			if (abort_message!=null) return abort_message;
		}
		if (zos!=null) zos.close();
		if (abort_message==null) {
			// task now holds the last task visited in the loop, so only its uri decides whether
			// the final size is reported.
			if (task.uri.startsWith("ixtaro-internal-compress-task/")) {
				// Final size to report back
				long zip_size = f_zip.length();
				JSONObject set_tasks_size_evt_data = new JSONObject();
				set_tasks_size_evt_data.put("ixtaro-internal-compress-task", new JSONObject());
				((JSONObject)set_tasks_size_evt_data.get("ixtaro-internal-compress-task")).put("size", zip_size);
				((JSONObject)set_tasks_size_evt_data.get("ixtaro-internal-compress-task")).put("progress", (double)100);
				// Sends the real archive length with progress 100. A "message" key in the response
				// is treated as failure, which is logged and does not fail the process.
				JSONObject response = this.client.eventPUT("job/edit/tasksizes",
						set_tasks_size_evt_data,
						process.job);
				if (response.containsKey("message")) {
					process.appendLog("[WARNING] Could not report back final compressed file size!");
					ASCommon.warning("(Compressed file size calculation for " + process.job
							+ ") Could not report compressed task size! Details: " + response.get("message"));
				} else {
					process.appendLog("Successfully reported back final ZIP file size: " + ASUtil.strFileSize(zip_size));
				}
			} else {
				ASCommon.warning("Not reporting back final compressed file size for non-compress task: " + task.uri);
			}
			process.appendLog("ZIP compression successfully completed.");
		}
		return abort_message;
	}

	private void updateProgress(int bytes_processed) {
		this.bytes_processed += bytes_processed;
		this.bytes_processed_delta += bytes_processed;
		// Reports when no report has been sent yet or the stored time has passed, then moves the
		// time on by ASUtil.future(4).
		if (this.date_report_progress == null || this.date_report_progress.before(ASUtil.now())) {
			// For example, 50 MB written of 200 MB total gives 25.0.
			double progress = (double)100 * (double)this.bytes_processed / (double)this.size_total;
			JSONObject set_tasks_size_evt_data = new JSONObject();
			set_tasks_size_evt_data.put("ixtaro-internal-compress-task", new JSONObject());
			((JSONObject)set_tasks_size_evt_data.get("ixtaro-internal-compress-task")).put("progress", progress);
			JSONObject response = this.client.eventPUT("job/edit/tasks",
					set_tasks_size_evt_data,
					process.job);
			// A failed progress report only logs a warning; compression continues.
			if (response.containsKey("message")) {
				ASCommon.warning("(Compression progress for " + process.job
						+ ") Could not report compression progress back to job & task! Details: "
						+ response.get("message"));
			}
			this.date_report_progress = ASUtil.future(4);
		}
	}

	@Override
	public void runChild() {
		this.info("++++ Initiatied new Utility process " + toString()
				+ "(utility: " + process.getUtility() + ") ++++");
		this.initialLog();
		String abort_message = null;
		try {
			this.process.running(new JSONObject(), null);

			// Utility 1 selects compress; any other number fails the process with an abort
			// message.
			if (this.process.getUtility() == 1) {
				abort_message = this.compress();
			} else {
				abort_message = "Unknown utility: " + this.process.getUtility();
			}
		} catch (Exception e) {
			abort_message = "ERROR: "
					+ ASUtil.UCFC(this.process.strUtility())
					+ " crashed due to an internal error! Details: "
					+ e.toString();
			this.process.appendServiceLog(e, true);
			exitcode = 999997;
		} finally {
			// The elapsed time is measured from millis_start and sent with the done or failed
			// report.
			long time = System.currentTimeMillis() - millis_start;

			if (abort_message == null) {
				// Retries every 5 seconds until done is accepted. An inactive client or the
				// aborted flag ends the loop early, leaving exitcode at -999997.
				while (true) {
					if (this.process.done(ASUtil.UCFC(this.process.strUtility())
							+ " operation completed successfully", time, false)) {
						exitcode = 0;
						break;
					}
					this.info(process.appendLog("[WARNING] Could not connect to ixtaro backend and report process as done! Retrying in 5s...", false));
					exitcode = -999997;
					if (!this.client.isActive() || this.aborted)
						break;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						// Don't care
					} // Sleep 5 seconds
				}
			} else {
				while (true) {
					if (this.process.failed(ASProcess.OUTPUT_PREFIX_PUBLIC_LOG + "[ERROR] " + abort_message, time, null)) {
						this.process.status = "failed";
						break;
					}
					// COULD NOT REPORT FAILED STATUS
					ASWorker.runLater(new Runnable() {
						@Override
						public void run() {
							ASBuiltinUtilityEngine.this.abort(false, "Could not report process FAILED status!");
						}
					});
					this.info(process.appendLog("[WARNING] Could not connect to ixtaro backend and report process failure! Retrying in 5s...", false));
					exitcode = -999995;
					// As in the success branch, an inactive client or abort ends the retries,
					// leaving exitcode at -999995.
					if (!this.client.isActive() || this.aborted)
						break;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						// Don't care
					} // Sleep 5 seconds
				}
			}
		}
	}

	@Override
	public void onLogResponse(JSONObject log_response) {
	}

	@Override
	public boolean abortOnShutdown() {
		return true;
	}
	@Override
	public void prepareRetry() {
		ASCommon.debug("ASBuiltinIxtaroTransfer::prepareRetry()");
		// If encryption is anything but "none", writes the Base64-decoded encrypt_secret_key into
		// the key file path_data + separator + path_data_prefix + ".key".
		if (this.process.data.containsKey("encryption")) {
			String encryption = ASUtil.jsonGetString(
					this.process.data, "encryption", "none");
			if (!encryption.equalsIgnoreCase("none")) {
				ASUtil.readWriteFile(
						this.path_data + File.separator + this.path_data_prefix
						+ ".key",
						Base64.decodeBase64(ASUtil.jsonGetString(
								this.process.data, "encrypt_secret_key")));
			}
		}
	}
	@Override
	public void parseOutput(boolean is_error, String line) {
	}
	@Override
	public String genProcessInfo(String what) {
		// The what argument is ignored; only the top speed is reported.
		return "Top speed: " + this.speed_top + "[MBps].";
	}

	@Override
	protected JSONObject getProcessPayload() {
		return null;
	}
	@Override
	public String toString() {
		// Uses the full process string, while toStringHR shows code, id and utility name.
		return super.toString() + "| Utility process: " + this.process.toString() +
				"), created: " + created + ", expired: " + expired;
	}

	@Override
	public String toStringHR() {
		return super.toString() + "| Utility process: " + this.process.code + "(" + 
				this.process.id + "), utility: " + this.process.strUtility() + ", created: " + created + ", expired: " + expired;
	}
	@Override
	public void cleanup(int exitcode) {
	}
}
