package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASPublishInfo;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.base.ASEntity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.simple.JSONObject;

/**
 * A task of a job or process: one file/directory to transfer (source and destination) or one item to compute.
 */
public class ASTask extends ASEntity implements Serializable {

	private static final long serialVersionUID = 4507305398217315472L;

	public String id;
	public String uri;
	public String status;
	public String description;
	public String hostname;
	public String engine_hr;
	public String _console_output;
	public String filters;
	public String warning_message;
	public ASFile source;
	public ASFile destination;
	public long size;
	public int priority;
	public int tries;
	public int utility;
	public double progress;
	public long time; // Execution time, seconds
	public boolean directory;
	public boolean is_running;
	public boolean is_current_executing_in_bucket;
	public boolean last_in_bucket;
	public boolean mirror_paths;
	public Date date_start;
	public JSONObject data;
	public JSONObject metadata;
	public HashMap<String, String> envs;
	public ArrayList<String> dependencies;
	public ASPublishInfo pi; // Publish settings, when publishing
	private JSONObject settings;

	/** A new task, to be submitted. */
	public ASTask() {
		this.id = UUID.randomUUID().toString();
		this.status = "pending";
		this.description = "";
		this._console_output = "";
		this.size = -1;
		this.priority = -1;
		this.progress = -1;
		this.time = -1;
		this.data = new JSONObject();
		this.envs = new HashMap<String, String>();
	}

	/**
	 * @param uri_or_nr
	 *            The key of the task: its number within a job, or its uri within a process.
	 */
	public ASTask(String uri_or_nr, JSONObject task_json) {
		this.setData(uri_or_nr, task_json);
	}

	@SuppressWarnings("unchecked")
	public void setData(String uri_or_nr, JSONObject d) {
		try {
			this.id = ASUtil.jsonGetString(d, "id");
			this.uri = ASUtil.jsonGetString(d, "uri", uri_or_nr);
			this.status = ASUtil.jsonGetString(d, "status", "pending");
			this.description = ASUtil.jsonGetString(d, "description");
			this.hostname = ASUtil.jsonGetString(d, "hostname");
			this.engine_hr = ASUtil.jsonGetString(d, "engine_hr");
			this._console_output = ASUtil.jsonGetString(d, "console_output", "");
			this.filters = ASUtil.jsonGetString(d, "filters");
			this.warning_message = ASUtil.jsonGetString(d, "warning_message");
			this.source = null;
			if (d.get("source") instanceof JSONObject)
				this.source = new ASFile(ASFile.SOURCE, getLocality(ASUtil.jsonGetJSON(d, "source")), ASUtil.jsonGetJSON(d, "source"));
			this.destination = null;
			if (d.get("destination") instanceof JSONObject)
				this.destination = new ASFile(ASFile.DESTINATION, getLocality(ASUtil.jsonGetJSON(d, "destination")), ASUtil.jsonGetJSON(d, "destination"));
			this.size = ASUtil.jsonGetLong(d, "size", -1);
			this.priority = ASUtil.jsonGetInt(d, "priority", -1);
			this.tries = ASUtil.jsonGetInt(d, "tries", 0);
			this.utility = ASUtil.jsonGetInt(d, "utility", 0);
			this.progress = ASUtil.jsonGetDouble(d, "progress", -1);
			this.time = ASUtil.jsonGetLong(d, "time", -1);
			this.directory = ASUtil.jsonGetBool(d, "directory", this.source != null && this.source.is_dir());
			this.is_running = this.status.equals("booting") || this.status.equals("executing");
			this.is_current_executing_in_bucket = ASUtil.jsonGetBool(d, "is_current_executing_in_bucket");
			this.last_in_bucket = ASUtil.jsonGetBool(d, "last_in_bucket");
			this.mirror_paths = ASUtil.jsonGetBool(d, "mirror_paths");
			this.date_start = ASUtil.jsonGetDate(d, "date_start");
			this.data = ASUtil.jsonGetJSON(d, "data", new JSONObject());
			this.metadata = ASUtil.jsonGetJSON(d, "metadata");
			this.settings = ASUtil.jsonGetJSON(d, "settings");
			this.envs = new HashMap<String, String>();
			JSONObject envs_json = ASUtil.jsonGetJSON(d, "envs");
			if (envs_json != null) {
				for (Object key : envs_json.keySet())
					this.envs.put((String) key, String.valueOf(envs_json.get(key)));
			}
			this.dependencies = null;
			if (d.get("dependencies") instanceof ArrayList)
				this.dependencies = new ArrayList<String>((ArrayList<String>) d.get("dependencies"));
		} catch (Throwable t) {
			ASCommon.warning(t);
			throw new Error("The supplied task JSON data has wrong format: " + d);
		}
	}

	/** A file that names a client lives on that client, others are on the workspace's shares. */
	private static int getLocality(JSONObject file_json) {
		return ASUtil.jsonGetString(file_json, "client") != null ? ASFile.LOCAL : ASFile.REMOTE;
	}

	// ================================================================================ Getters

	/** Name of the file or directory the task is about, "" if not known. */
	public String getFilename() {
		for (ASFile f : new ASFile[] { this.source, this.destination }) {
			if (f == null)
				continue;
			if (f.filename != null && 0 < f.filename.length())
				return f.filename;
			String p = f.path_abs != null ? f.path_abs : f.path;
			if (p != null && 0 < p.length())
				return new File(ASUtil.normalizePath(p)).getName();
		}
		return "";
	}

	public String getName() {
		String filename = this.getFilename();
		return 0 < filename.length() ? filename : this.uri;
	}

	/** Execution time, human readable; "" if the task did not run. */
	public String getTime() {
		if (this.time < 0)
			return "";
		return ASUtil.strSeconds(this.time, 2);
	}

	/** Progress in percent, 0-100. */
	public double getProgress() {
		return this.progress < 0 ? 0 : this.progress;
	}

	/** Settings given to this task alone (override the job's), or null. */
	public JSONObject getSettings() {
		return this.settings;
	}

	public boolean isMirror() {
		return this.mirror_paths;
	}

	/** True if the search term appears in the task's uri, name, status, description or paths (case insensitive). */
	public boolean search(String term) {
		if (term == null)
			return false;
		term = term.toLowerCase();
		ArrayList<String> haystack = new ArrayList<String>();
		haystack.add(this.uri);
		haystack.add(this.getFilename());
		haystack.add(this.status);
		haystack.add(this.description);
		haystack.add(this.hostname);
		for (ASFile f : new ASFile[] { this.source, this.destination }) {
			if (f != null) {
				haystack.add(f.path);
				haystack.add(f.path_abs);
			}
		}
		for (String s : haystack) {
			if (s != null && -1 < s.toLowerCase().indexOf(term))
				return true;
		}
		return false;
	}

	// ================================================================================ Misc

	public String toString() {
		return super.toString() + "| id:" + this.id + ", uri:" + this.uri;
	}

}
