package com.ixtaro.stubs;

import java.util.Date;

import org.json.simple.JSONObject;

/**
 * The stand-in backend's books of the clients' daemons: client/auth, heartbeats, duties, and the processes
 * that a job made for clients becomes.
 */
class StandInClients {

	final StandInBackend backend;

	StandInClients(StandInBackend backend) {
		this.backend = backend;
	}

	static boolean finished(JSONObject job) {
		String status = String.valueOf(job.get("status"));
		return status.equals("done") || status.equals("aborted") || status.equals("failed");
	}

	/** A job is being created: null if it may be, else the error. */
	JSONObject jobCreated(JSONObject job, JSONObject caller) {
		if (job.get("user") == null && caller.get("code") != null && caller.get("role") != null)
			job.put("user", caller.get("code"));
		job.putIfAbsent("type", 1L);
		job.put("status", "2".equals(String.valueOf(job.get("type"))) ? "waiting" : "pending");
		job.put("progress", 0);
		return null;
	}

	/** Tells the creator of a job whether a client can run it. */
	void availability(JSONObject job, JSONObject response) {
	}

	void jobEdited(JSONObject job) {
		job.put("modified", new Date());
	}

	void restart(JSONObject job, boolean rewind) {
		job.put("status", "pending");
		if (rewind)
			job.put("progress", 0);
	}

	JSONObject rest(String method, String uri, JSONObject data, String id, JSONObject caller) {
		return StandInBackend.error("Unknown call: " + method + " " + uri);
	}
}
