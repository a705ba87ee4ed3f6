package com.ixtaro.stubs;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;

/**
 * The stand-in backend's books of the clients' daemons: client/auth, heartbeats, duties, and the processes
 * that a job made for clients becomes: one per pair of sending and receiving client, where the serving (or
 * else the receiving) client listens as slave and the other one connects as master.
 */
@SuppressWarnings("unchecked")
class StandInClients {

	/** Seconds without a heartbeat after which a client counts as offline. */
	static final int OFFLINE_S = 20;
	static final List<String> PARTIES = Arrays.asList("client", "user", "workspace", "site");
	/** The duties of file operations (ASFileOPThread), whose result holds one per path. */
	static final List<String> FILE_OPS = Arrays.asList("ls", "getsize", "exists", "mkdir", "delete", "rename", "move", "read");

	final StandInBackend backend;
	final StandInAddresses addresses = new StandInAddresses(this);

	StandInClients(StandInBackend backend) {
		this.backend = backend;
		Thread t = new Thread(this::watch, "stand-in-clients");
		t.setDaemon(true);
		t.start();
	}

	static boolean finished(JSONObject job) {
		String status = String.valueOf(job.get("status"));
		return status.equals("done") || status.equals("aborted"); // as the app reads it: a failed job is active, to be retried
	}

	// ---------------------------------------------------------------- jobs

	/** A job is being created: null if it may be, else the error. */
	JSONObject jobCreated(JSONObject job, JSONObject caller) {
		JSONObject owner = caller.get("role") != null ? caller : user(caller.get("user")); // a client's job is its user's
		if (job.get("user") == null && owner != null && owner.get("code") != null)
			job.put("user", owner.get("code"));
		job.putIfAbsent("type", 1L);
		job.put("status", "paused".equals(job.get("status")) ? "paused" : "2".equals(String.valueOf(job.get("type"))) ? "waiting" : "pending");
		job.put("progress", 0);
		Object given = job.get("tasks");
		JSONObject parent = given == null ? backend.find("job", job.get("parent")) : null;
		if (parent != null) { // a delivery's download: its files, from where the delivery put them, to the given destination
			JSONArray copies = new JSONArray();
			for (Object o : tasks(parent).values()) {
				JSONObject from = (JSONObject) o, task = new JSONObject();
				task.put("source", from.get("destination") != null ? from.get("destination") : from.get("source"));
				task.put("destination", job.get("destination"));
				for (String k : new String[] { "size", "directory" })
					if (from.get(k) != null)
						task.put(k, from.get(k));
				copies.add(task);
			}
			given = copies;
		}
		if (!"1".equals(String.valueOf(job.get("type"))) || !(given instanceof List || given instanceof JSONObject))
			return null;
		JSONObject tasks = new JSONObject();
		List<Object> keys = given instanceof List ? null : new ArrayList<Object>(((JSONObject) given).keySet());
		List<Object> values = given instanceof List ? (List<Object>) given : new ArrayList<Object>(((JSONObject) given).values());
		for (int i = 0; i < values.size(); i++) {
			JSONObject task = new JSONObject((JSONObject) values.get(i));
			JSONObject src = endpoint(task.get("source"), job, null);
			JSONObject dst = endpoint(task.get("destination"), job, ASUtil.jsonGetBool(task, "mirror_paths") ? null : src);
			if (src == null || dst == null)
				return null; // Not a job for clients
			if (src.containsKey("message") || dst.containsKey("message"))
				return src.containsKey("message") ? src : dst;
			StandInAddresses.mirror(task, src, dst);
			for (JSONObject end : new JSONObject[] { src, dst })
				if (end.get("client") != null && client(end.get("client")) == null)
					return StandInBackend.error("No client, user, workspace or site matches '" + end.get("client") + "'!");
			task.put("source", src);
			task.put("destination", dst);
			task.putIfAbsent("status", "pending");
			task.put("progress", 0);
			if (task.containsKey("is_directory"))
				task.put("directory", task.remove("is_directory"));
			tasks.put(keys != null ? keys.get(i) : String.valueOf(i), task);
			job.putIfAbsent("source", ident(src));
			job.putIfAbsent("destination", ident(dst));
		}
		job.put("tasks", tasks);
		job.put("for_clients", true);
		plan(job);
		return null;
	}

	/** Tells the creator of a job whether a client can run it. */
	void availability(JSONObject job, JSONObject response) {
		if (!Boolean.TRUE.equals(job.get("for_clients")))
			return;
		JSONObject first = null;
		for (Object o : tasks(job).values())
			for (String side : new String[] { "source", "destination" }) {
				JSONObject c = clientOf((JSONObject) ((JSONObject) o).get(side), job);
				if (c != null && up(c))
					return;
				if (first == null)
					first = c;
			}
		response.put("client_unavailable", true);
		response.put("client_status", first != null ? first.get("status") : null);
	}

	void jobEdited(JSONObject job) {
		job.put("modified", new Date());
		backend.monitor.jobCreated(job); // its queue and uri
		if ("pending".equals(job.get("status")) || "running".equals(job.get("status")))
			plan(job);
		else
			stop(job, "Job " + job.get("status"));
		if (finished(job))
			job.putIfAbsent("finished", new Date());
	}

	void restart(JSONObject job, boolean rewind) {
		job.put("status", "pending");
		if (rewind)
			job.put("progress", 0);
		job.remove("finished");
		stop(job, rewind ? "Job rewound" : "Job retried");
		for (Object o : tasks(job).values()) {
			JSONObject task = (JSONObject) o;
			if (rewind || !"done".equals(task.get("status"))) {
				task.put("status", "pending");
				task.put("progress", 0);
			}
		}
		plan(job);
	}

	/** Makes the processes of a pending job for clients, once every task's parties name a client. */
	void plan(JSONObject job) {
		if (!Boolean.TRUE.equals(job.get("for_clients")) || !"pending".equals(job.get("status")))
			return;
		for (JSONObject p : backend.entities("process"))
			if (live(p) && job.get("id").equals(p.get("job")))
				return;
		Map<String, JSONObject> processes = new LinkedHashMap<String, JSONObject>();
		JSONObject tasks = tasks(job);
		for (Object key : tasks.keySet()) {
			JSONObject task = (JSONObject) tasks.get(key);
			if ("done".equals(task.get("status")))
				continue;
			JSONObject src = clientOf((JSONObject) task.get("source"), job), dst = clientOf((JSONObject) task.get("destination"), job);
			if (src == null || dst == null)
				return; // Waits for a client of the party
			if (src == dst) {
				job.put("status", "failed");
				backend.log("job", (String) job.get("id"), 30, "Task " + key + ": source and destination are the same client " + src.get("code") + "!");
				return;
			}
			JSONObject p = processes.get(src.get("id") + ">" + dst.get("id"));
			if (p == null)
				processes.put(src.get("id") + ">" + dst.get("id"), p = newProcess(job, src, dst));
			JSONObject pt = new JSONObject(task);
			String name = new File(String.valueOf(((JSONObject) task.get("source")).get("path"))).getName();
			String uri = ((JSONObject) p.get("tasks")).containsKey(name) ? key + "-" + name : name;
			task.put("uri", uri);
			pt.put("uri", uri);
			pt.put("source", withClient((JSONObject) task.get("source"), src));
			pt.put("destination", withClient((JSONObject) task.get("destination"), dst));
			((JSONObject) p.get("tasks")).put(uri, pt);
		}
		int n = 0;
		for (JSONObject p : processes.values()) {
			p.put("code", job.get("code") + "-" + (++n));
			backend.entities("process").add(p);
			JSONObject[] pair = masterSlave(p);
			log(p, 10, "Transfer " + p.get("code") + " of " + ((JSONObject) p.get("tasks")).size() + " task(s) queued: "
					+ pair[0].get("code") + " (client) <> " + pair[1].get("code") + " (server)");
		}
		if (processes.isEmpty())
			jobDone(job);
	}

	JSONObject newProcess(JSONObject job, JSONObject src, JSONObject dst) {
		JSONObject slave = serves(dst) || !serves(src) ? dst : src, master = slave == dst ? src : dst;
		JSONObject p = new JSONObject(), clients = new JSONObject(), data = new JSONObject(), master_info = new JSONObject();
		p.put("id", StandInBackend.newID());
		p.put("status", "pending");
		p.put("job", job.get("id"));
		p.put("workspace", backend.workspace().get("id"));
		p.put("engine", ASCommon.ENGINE_BUILTIN_TRANSFER);
		p.put("created", new Date());
		JSONObject slave_info = new JSONObject();
		slave_info.put("slave", true);
		clients.put(slave.get("id"), slave_info);
		clients.put(master.get("id"), master_info);
		p.put("clients", clients);
		p.put("tasks", new JSONObject());
		data.put("engine_code", ASCommon.ENGINE_BUILTIN_TRANSFER);
		data.put("protocol", "asc");
		data.put("psk", UUID.randomUUID().toString());
		data.put("server_hostname", "127.0.0.1");
		data.put("client_ip", "127.0.0.1");
		data.put("job_code", job.get("code"));
		JSONObject settings = ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(job, "config"), "settings");
		data.put("settings", settings != null ? new JSONObject(settings) : new JSONObject());
		if (settings != null && settings.get("transfer_speedlimit") != null)
			data.put("speedlimit", Double.parseDouble(String.valueOf(settings.get("transfer_speedlimit"))));
		JSONArray shares = new JSONArray();
		shares.addAll(backend.entities("share"));
		data.put("shares", shares);
		p.put("data", data);
		return p;
	}

	/** Ends the live processes of a job (their executions expire at the clients). */
	void stop(JSONObject job, String why) {
		for (JSONObject p : backend.entities("process"))
			if (live(p) && job.get("id").equals(p.get("job"))) {
				p.put("status", "aborted");
				log(p, 20, why + ": transfer " + p.get("code") + " stopped");
			}
	}

	void jobDone(JSONObject job) {
		job.put("status", "done");
		job.put("progress", 100);
		job.put("finished", new Date());
		backend.log("job", (String) job.get("id"), 10, "Job done");
	}

	void processDone(JSONObject p) {
		p.put("status", "done");
		log(p, 10, "Transfer " + p.get("code") + " done");
		JSONObject job = job(p);
		if (job == null)
			return;
		for (Object uri : ((JSONObject) p.get("tasks")).keySet())
			editTask(job, uri, "status", "done");
		backend.pipeline.tasksDone(job);
		for (Object o : tasks(job).values())
			if (!"done".equals(((JSONObject) o).get("status")))
				return;
		jobDone(job);
	}

	void processFailed(JSONObject p, String text) {
		p.put("status", "failed");
		log(p, 30, text);
		JSONObject job = job(p);
		if (job != null && !finished(job)) {
			job.put("status", "failed");
			job.put("finished", new Date());
		}
	}

	// ---------------------------------------------------------------- parties

	/** A task's source or destination as {client|user|workspace|site, path, …}; null if it names none of them. */
	JSONObject endpoint(Object given, JSONObject job, JSONObject source) {
		JSONObject end = new JSONObject();
		if (given instanceof JSONObject) {
			end.putAll((JSONObject) given);
			end = addresses.sharePath(end);
			if (end.containsKey("message"))
				return end;
		} else if (given instanceof String) {
			end = addresses.endpoint((String) given, job, source);
			if (end.containsKey("message"))
				return end;
		} else {
			return null;
		}
		if (end.get("client") != null && client(end.get("client")) != null)
			end.put("client", client(end.get("client")).get("id"));
		if (end.get("path") == null && end.get("path_abs") != null)
			end.put("path", end.get("path_abs"));
		for (String party : PARTIES)
			if (end.get(party) != null)
				return end;
		return null;
	}

	/** A job as the app lists it: with the human readable names of its user, status and parties. */
	JSONObject shown(JSONObject job) {
		JSONObject r = new JSONObject(job);
		JSONObject user = user(job.get("user"));
		r.put("userHr", user != null ? user.get("code") : job.get("user"));
		r.put("statusHr", job.get("status"));
		r.put("sourceHr", partyHr((String) job.get("source")));
		r.put("destinationHr", partyHr((String) job.get("destination")));
		r.put("taskCount", tasks(job).size());
		JSONObject data = new JSONObject(ASUtil.jsonGetJSON(job, "data", new JSONObject())), hr_cache = new JSONObject();
		for (String scope : new String[] { "client", "user", "site" }) {
			JSONObject names = new JSONObject();
			for (JSONObject e : backend.entities(scope))
				names.put(e.get("id"), e.get("code"));
			hr_cache.put(scope, names);
		}
		data.put("hr_cache", hr_cache);
		r.put("data", data);
		return r;
	}

	/** "workspace:demo" -> "demo", "site:…" -> "site:main", "client:…"/"user:…" -> its code. */
	String partyHr(String party) {
		if (party == null || !party.contains(":"))
			return party;
		String scope = party.substring(0, party.indexOf(':')), ref = party.substring(party.indexOf(':') + 1);
		JSONObject e = scope.equals("workspace") ? backend.workspace() : scope.equals("site") ? site(ref)
				: scope.equals("client") ? client(ref) : user(ref);
		String code = e != null ? String.valueOf(e.get("code")) : ref;
		return scope.equals("site") ? "site:" + code : code;
	}

	static String ident(JSONObject end) {
		for (String party : PARTIES)
			if (end.get(party) != null)
				return party + ":" + end.get(party);
		return null;
	}

	static JSONObject withClient(JSONObject end, JSONObject client) {
		JSONObject r = new JSONObject(end);
		r.put("client", client.get("id"));
		return r;
	}

	/** The client at a party: named, or the user's (the submitting app first), or a server of the site. */
	JSONObject clientOf(JSONObject end, JSONObject job) {
		if (end == null)
			return null;
		if (end.get("client") != null)
			return client(end.get("client"));
		JSONObject user = end.get("user") != null ? user(end.get("user")) : null;
		JSONObject site = end.get("site") != null ? site(end.get("site")) : end.get("workspace") != null ? backend.findOne("site", "main", true) : null;
		JSONObject best = null;
		for (JSONObject c : backend.entities("client")) {
			if (user != null && user.get("id").equals(c.get("user")) && c.get("id").equals(job.get("client")))
				return c;
			if ((user != null && user.get("id").equals(c.get("user")) || site != null && site.get("id").equals(c.get("site")) && serves(c))
					&& (best == null || !"online".equals(best.get("status")) && "online".equals(c.get("status"))))
				best = c;
		}
		return best;
	}

	JSONObject client(Object ref) {
		return backend.find("client", ref);
	}

	JSONObject user(Object ref) {
		return backend.find("user", ref);
	}

	JSONObject site(Object ref) {
		return backend.find("site", ref);
	}

	static boolean serves(JSONObject c) {
		return Arrays.asList("server", "userserver", "1", "2").contains(String.valueOf(c.get("type")));
	}

	/** Client type as the daemon reads it (ASClient.TYPE_*). */
	static int type(JSONObject c) {
		String t = String.valueOf(c.get("type"));
		int i = Arrays.asList("app", "server", "userserver", "browser", "compute").indexOf(t);
		return i != -1 ? i : t.matches("\\d+") ? Integer.parseInt(t) : 0;
	}

	/** Connected (heartbeats coming), enabled or not. */
	static boolean up(JSONObject c) {
		return "online".equals(c.get("status")) || "disabled".equals(c.get("status"));
	}

	// ---------------------------------------------------------------- processes

	static boolean live(JSONObject p) {
		return "pending".equals(p.get("status")) || "running".equals(p.get("status"));
	}

	static boolean isSlave(JSONObject p, Object client_id) {
		return ASUtil.jsonGetBool(ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(p, "clients"), String.valueOf(client_id)), "slave");
	}

	/** {master, slave} clients of a process. */
	JSONObject[] masterSlave(JSONObject p) {
		JSONObject[] r = new JSONObject[2];
		for (Object cid : ((JSONObject) p.get("clients")).keySet())
			r[isSlave(p, cid) ? 1 : 0] = client(cid);
		return r;
	}

	JSONObject job(JSONObject p) {
		return backend.findOne("job", "id", p.get("job"));
	}

	static JSONObject tasks(JSONObject job) {
		Object tasks = job.get("tasks");
		return tasks instanceof JSONObject ? (JSONObject) tasks : new JSONObject();
	}

	void log(JSONObject p, int type, String text) {
		backend.log("job", (String) p.get("job"), type, text);
	}

	/** The processes a client is to run now: process id -> {master, code}. */
	JSONObject processes(JSONObject c) {
		JSONObject r = new JSONObject();
		for (JSONObject p : backend.entities("process")) {
			if (!live(p) || !((JSONObject) p.get("clients")).containsKey(c.get("id")))
				continue;
			if (job(p) == null) {
				p.put("status", "aborted");
				continue;
			}
			JSONObject[] pair = masterSlave(p);
			boolean slave = isSlave(p, c.get("id"));
			Object mine = p.get(slave ? "slave_status" : "master_status");
			boolean hand = slave ? mine == null && "online".equals(c.get("status")) && pair[0] != null && "online".equals(pair[0].get("status")) || "running".equals(mine)
					: ((JSONObject) p.get("data")).get("server_port") != null && (mine == null || "running".equals(mine));
			if (hand) {
				JSONObject info = new JSONObject();
				info.put("master", !slave);
				info.put("code", p.get("code"));
				r.put(p.get("id"), info);
			}
		}
		return r;
	}

	/** Sets a field of the job's task with the given uri (or key). */
	static void editTask(JSONObject job, Object uri, String key, Object value) {
		JSONObject tasks = tasks(job);
		for (Object k : tasks.keySet()) {
			JSONObject task = (JSONObject) tasks.get(k);
			if (k.equals(uri) || String.valueOf(uri).equals(task.get("uri")))
				task.put(key, value);
		}
	}

	void jobProgress(JSONObject job) {
		double sum = 0;
		for (Object o : tasks(job).values())
			sum += "done".equals(((JSONObject) o).get("status")) ? 100 : ASUtil.jsonGetDouble((JSONObject) o, "progress", 0);
		if (!tasks(job).isEmpty())
			job.put("progress", Math.round(sum / tasks(job).size()));
	}

	static String decode(Object s) {
		try {
			return s == null ? "" : URLDecoder.decode(String.valueOf(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return String.valueOf(s);
		}
	}

	// ---------------------------------------------------------------- daemon calls

	JSONObject rest(String method, String uri, JSONObject data, String id, JSONObject caller) {
		boolean is_client = caller != null && backend.entities("client").contains(caller);
		if (uri.equals("client/create"))
			return createClient(data, caller);
		if (uri.startsWith("client/") && !is_client) {
			JSONObject r = StandInBackend.error(caller == null ? "Unknown client" : "Not a client");
			r.put("unknown_client", true);
			return r;
		}
		switch (uri) {
		case "client/auth":
			if (data.get("code") != null)
				caller.put("hostname", data.get("code"));
			JSONObject r = new JSONObject(), me = new JSONObject(caller);
			me.remove("api_key");
			r.put("result", me);
			return r;
		case "client/heartbeat":
			return heartbeat(caller, data);
		case "client/get_duties":
			JSONObject d = new JSONObject();
			d.put("duties", duties(caller, (List<Object>) data.get("statuses"), (String) data.get("what")));
			return d;
		case "client/store_duty_result":
			JSONObject duty = backend.findOne("duty", "id", data.get("id"));
			if (duty == null)
				return StandInBackend.error("No duty matches '" + data.get("id") + "'!");
			for (String k : new String[] { "result", "error_message", "session_id", "pre" })
				if (data.containsKey(k))
					duty.put(k, data.get(k));
			duty.put("status", data.get("error_message") != null ? "failed" : "done");
			duty.put("finished", new Date());
			backend.notifyAll();
			return new JSONObject();
		case "client/offline":
			offline(caller, "said so");
			return new JSONObject();
		}
		if (uri.startsWith("job/")) {
			JSONObject job = backend.findOne("job", "id", id);
			if (job == null)
				return StandInBackend.error("No job matches '" + id + "'!");
			if (uri.equals("job/update/metrics")) {
				JSONObject metrics = ASUtil.jsonGetJSON(job, "metrics", new JSONObject());
				metrics.put(data.get("key"), data.get("value"));
				backend.monitor.sample(job, data.get("key"), data.get("value"));
				job.put("metrics", metrics);
			} else if (uri.equals("job/edit/tasks") || uri.equals("job/edit/tasksizes")) {
				JSONObject edits = data.get("tasks") instanceof JSONObject ? (JSONObject) data.get("tasks") : data;
				for (Object k : edits.keySet())
					if (edits.get(k) instanceof JSONObject)
						for (Object field : ((JSONObject) edits.get(k)).keySet())
							editTask(job, k, (String) field, ((JSONObject) edits.get(k)).get(field));
				if (data.get("logrecords") instanceof List)
					for (Object l : (List<Object>) data.get("logrecords"))
						backend.log("job", (String) job.get("id"), ASUtil.jsonGetInt((JSONObject) l, "type", 10), (String) ((JSONObject) l).get("text"));
				if (uri.endsWith("sizes")) {
					long size = 0;
					for (Object o : tasks(job).values())
						size += Math.max(0, ASUtil.jsonGetLong((JSONObject) o, "size", 0));
					job.put("size", size);
				}
				jobProgress(job);
			} else {
				return StandInBackend.error("Unknown call: " + method + " " + uri);
			}
			return new JSONObject();
		}
		JSONObject p = backend.findOne("process", "id", id);
		if (p == null) {
			JSONObject r = StandInBackend.error("No process matches '" + id + "'!");
			r.put("unknown_process", true);
			return r;
		}
		return process(method, uri, data, p, caller);
	}

	JSONObject process(String method, String uri, JSONObject data, JSONObject p, JSONObject caller) {
		JSONObject job = job(p), pdata = (JSONObject) p.get("data"), r = new JSONObject();
		boolean slave = isSlave(p, caller.get("id"));
		String side = slave ? "slave_status" : "master_status", who = caller.get("code") + (slave ? " (server)" : " (client)");
		switch (uri) {
		case "process/find":
			JSONArray list = new JSONArray();
			list.add(p);
			r.put("result", list);
			return r;
		case "process/client/running":
			if (!live(p))
				break;
			p.put(side, "running");
			p.put("status", "running");
			if (slave && data.get("server_port") != null)
				pdata.put("server_port", data.get("server_port"));
			if (job != null && "pending".equals(job.get("status")))
				job.put("status", "running");
			log(p, 10, who + (slave ? " listens on port " + pdata.get("server_port") : " is connecting") + " for transfer " + p.get("code"));
			break;
		case "process/client/done":
			p.put(side, "done");
			log(p, 10, who + " finished transfer " + p.get("code"));
			if (live(p) && "done".equals(p.get("master_status")) && "done".equals(p.get("slave_status")))
				processDone(p);
			break;
		case "process/client/failed":
		case "process/client/abort":
			p.put(side, uri.endsWith("failed") ? "failed" : "aborted");
			p.put("log", ASUtil.nullToEmpty((String) p.get("log")) + decode(data.get("log")));
			if (live(p))
				processFailed(p, who + (uri.endsWith("failed") ? " failed transfer " : " aborted transfer ") + p.get("code") + ": "
						+ (data.get("job_log_error") != null ? data.get("job_log_error") : decode(data.get("log")).replaceAll("(?m)^!", "").trim()));
			break;
		case "process/edit":
			JSONObject set = ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(data, "data"), "__SET__", ASUtil.jsonGetJSON(data, "data"));
			if (set != null)
				pdata.putAll(set);
			if (job != null && set != null && set.get("progress") != null) {
				for (Object u : ((JSONObject) p.get("tasks")).keySet())
					editTask(job, u, "progress", set.get("progress"));
				jobProgress(job);
				job.put("speed", set.get("speed"));
				backend.monitor.reported(job, set);
			}
			break;
		case "process/edit/tasks/absolutepaths":
			for (String end : new String[] { "source", "destination" }) {
				JSONObject paths = ASUtil.jsonGetJSON(data, end);
				if (paths != null)
					for (Object u : paths.keySet()) {
						JSONObject task = ASUtil.jsonGetJSON((JSONObject) p.get("tasks"), (String) u);
						if (task != null)
							((JSONObject) task.get(end)).put("path_abs", paths.get(u));
					}
			}
			break;
		case "process/log":
			String text = decode(data.get("text"));
			p.put("log", ASUtil.nullToEmpty((String) p.get("log")) + text);
			for (String line : text.split("\n"))
				if (line.startsWith("!") && 1 < line.trim().length())
					log(p, 10, caller.get("code") + ": " + line.substring(1).replaceFirst("^\\([^)]*\\) ", ""));
			Object limit = job != null ? ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(job, "config"), "settings") : null;
			if (limit != null && ((JSONObject) limit).get("transfer_speedlimit") != null)
				r.put("speedlimit", Double.parseDouble(String.valueOf(((JSONObject) limit).get("transfer_speedlimit"))));
			return r;
		default:
			if (!uri.startsWith("process/client/task/"))
				return StandInBackend.error("Unknown call: " + method + " " + uri);
			String what = uri.substring("process/client/task/".length()), uri_task = (String) data.get("uri");
			JSONObject task = ASUtil.jsonGetJSON((JSONObject) p.get("tasks"), uri_task);
			if (task == null)
				return StandInBackend.error("No task '" + uri_task + "' in process " + p.get("code") + "!");
			Object value = data.get(what.equals("preview") ? "path" : what);
			task.put(what, value);
			if (job != null)
				editTask(job, uri_task, what, value);
			if (what.equals("status"))
				log(p, 10, "Task " + uri_task + ": " + value);
		}
		return r;
	}

	@SuppressWarnings("rawtypes")
	JSONObject heartbeat(JSONObject c, JSONObject data) {
		if (!up(c))
			backend.log("client", (String) c.get("id"), 10, "Client " + c.get("code") + " online");
		Date now = new Date();
		for (JSONObject e : backend.entities("client"))
			if (e == c || c.get("id").equals(e.get("parent"))) { // the server, and its compute lanes: up while it heartbeats
				e.put("status", String.valueOf(e.get("status")).startsWith("disabled") ? "disabled" : "online");
				e.put("last_checkin", now);
			}
		for (String k : new String[] { "channels", "local_port", "os", "username", "metrics", "host", "host_ident", "network_interfaces" })
			if (data.containsKey(k))
				c.put(k, data.get(k));
		if (data.containsKey("code"))
			c.put("hostname", data.get("code"));
		for (JSONObject job : new ArrayList<JSONObject>(backend.entities("job")))
			plan(job);
		JSONObject result = new JSONObject(), client = new JSONObject(), client_data = new JSONObject();
		for (String k : new String[] { "id", "code", "status", "metrics", "wan_ip", "speedlimit" })
			if (c.get(k) != null)
				client.put(k, c.get(k));
		client.put("type", type(c));
		JSONObject config = c.get("config") instanceof JSONObject ? (JSONObject) c.get("config") : new JSONObject();
		config.putIfAbsent("settings", new JSONObject());
		client.put("config", config);
		client_data.put("duties", duties(c, null, null));
		client.put("data", client_data);
		result.put("client", client);
		JSONObject site = c.get("site") != null ? site(c.get("site")) : backend.findOne("site", "main", true);
		if (site != null)
			result.put("site", site);
		JSONObject processes = processes(c);
		JSONArray volumes = new JSONArray();
		boolean serving = serves(c);
		for (Object pid : processes.keySet())
			serving |= !ASUtil.jsonGetBool((JSONObject) processes.get(pid), "master");
		for (JSONObject share : serving ? volumes() : new ArrayList<JSONObject>()) {
			JSONObject v = new JSONObject(share);
			v.put("what", "server");
			volumes.add(v);
		}
		if (serving && volumes.isEmpty()) {
			JSONObject v = new JSONObject();
			v.put("code", c.get("code"));
			v.put("what", "transfer");
			volumes.add(v);
		}
		if (!volumes.isEmpty())
			result.put("serving_volumes", volumes);
		result.put("processes", processes);
		result.put("poll_interval", 1000);
		result.put("workspace_name", backend.monitor.workspace(c).get("name"));
		result.put("workspace_status", backend.monitor.workspace(c).getOrDefault("status", "active"));
		if (data.get("gui") instanceof JSONObject)
			result.put("gui_data", guiData(c, (JSONObject) data.get("gui")));
		JSONObject r = new JSONObject();
		r.put("result", result);
		return r;
	}

	/** Shares that are volumes (have paths). */
	List<JSONObject> volumes() {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject share : backend.entities("share"))
			if (share.get("paths") != null)
				r.add(share);
		return r;
	}

	JSONObject duties(JSONObject c, List<Object> statuses, String what) {
		JSONObject r = new JSONObject();
		for (JSONObject duty : backend.entities("duty")) {
			Object status = duty.get("status");
			if (c.get("id").equals(duty.get("client")) && (statuses != null ? statuses.contains(status) : status == null || "running".equals(status))
					&& (what == null || what.equals(duty.get("what"))))
				r.put(duty.get("id"), duty);
		}
		return r;
	}

	void offline(JSONObject c, String why) {
		c.put("status", String.valueOf(c.get("status")).startsWith("disabled") ? "disabled-offline" : "offline");
		backend.log("client", (String) c.get("id"), 20, "Client " + c.get("code") + " offline (" + why + ")");
		for (JSONObject lane : backend.entities("client"))
			if (c.get("id").equals(lane.get("parent")) && up(lane))
				offline(lane, "server " + c.get("code") + " offline");
		for (JSONObject p : backend.entities("process"))
			if (live(p) && "running".equals(p.get(isSlave(p, c.get("id")) ? "slave_status" : "master_status"))
					&& ((JSONObject) p.get("clients")).containsKey(c.get("id")))
				processFailed(p, "Client " + c.get("code") + " went offline (" + why + ") during transfer " + p.get("code") + "!");
	}

	/** Marks clients offline whose heartbeats stopped. */
	void watch() {
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (backend) {
				for (JSONObject c : backend.entities("client")) {
					Object last = c.get("last_checkin");
					if (up(c) && (!(last instanceof Date) || ((Date) last).getTime() < System.currentTimeMillis() - OFFLINE_S * 1000L))
						offline(c, "no heartbeat for " + OFFLINE_S + "s");
				}
			}
		}
	}

	/** Registers a client for the calling user on this host (ASWorker.createClient). */
	JSONObject createClient(JSONObject data, JSONObject caller) {
		if (caller == null || caller.get("role") == null)
			return StandInBackend.error("Not a user");
		JSONObject c = null, ws = backend.monitor.workspace(null);
		for (JSONObject e : backend.entities("client"))
			if (caller.get("id").equals(e.get("user")) && e.get("code") != null && e.get("code").equals(data.get("code"))
					&& ws.get("id").equals(e.getOrDefault("workspace", backend.workspace().get("id"))))
				c = e;
		if (c == null) {
			c = new JSONObject(data);
			c.put("id", StandInBackend.newID());
			c.put("user", caller.get("id"));
			c.put("workspace", ws.get("id"));
			c.put("api_key", StandInBackend.newID());
			c.put("type", (long) type(c)); // the app's own client unless told
			c.put("status", "offline");
			JSONObject site = backend.findOne("site", "main", true);
			if (site != null)
				c.put("site", site.get("id"));
			c.put("created", new Date());
			backend.entities("client").add(c);
		}
		JSONObject r = StandInBackend.table("client", java.util.Collections.singletonList(c), null);
		((JSONObject) ((List<?>) r.get("result")).get(0)).put("api_key", c.get("api_key")); // the new client's own key
		return r;
	}

	// ---------------------------------------------------------------- file operations

	/**
	 * workspace/file {op, path: "share=<id>/…" or a list of them, [client]}: hands the operation to a client
	 * serving the share's volume as a duty and answers with the result the client stores. Called with the
	 * backend's lock held; waiting releases it so the client's calls get through.
	 */
	JSONObject fileOp(JSONObject data, JSONObject caller) {
		String op = (String) data.get("op");
		List<Object> paths = data.get("path") instanceof List ? (List<Object>) data.get("path") : Arrays.asList(data.get("path"));
		JSONObject c = data.get("client") != null ? client(data.get("client")) : null, operations = new JSONObject();
		if (data.get("client") != null && c == null)
			return StandInBackend.error("No client matches '" + data.get("client") + "'!");
		for (int i = 0; i < paths.size(); i++) {
			String spec = String.valueOf(paths.get(i));
			JSONObject end = addresses.operationEnd(spec, c, caller);
			if (end != null && end.containsKey("message"))
				return end;
			JSONObject share = end != null && end.get("volume") != null ? backend.find("share", end.getOrDefault("share", end.get("volume"))) : null;
			if (c == null && end != null)
				c = clientOf(end, end);
			if (c == null)
				for (JSONObject e : backend.entities("client"))
					if (serves(e) && "online".equals(e.get("status")) && (share == null || share.get("site") == null || share.get("site").equals(e.get("site"))))
						c = e;
			if (c != null && !up(c))
				return StandInBackend.error("Client " + c.get("code") + " is offline!");
			if (c == null)
				return StandInBackend.error("No server is online to serve " + (share != null ? "share '" + share.get("name") + "'" : "'" + spec + "'") + "!");
			String at = end == null ? spec : share != null ? addresses.pathOn(end, c) : (String) end.get("path");
			if (at == null)
				return StandInBackend.error("Share '" + share.get("name") + "' has no path on " + c.get("os") + "!");
			JSONObject operation = new JSONObject(data);
			operation.remove("client");
			operation.put("path", at);
			operation.put("path_raw", spec);
			if (StandInAddresses.isSharePath(data.get("path_dest")))
				operation.put("path_dest", addresses.pathOn(addresses.share((String) data.get("path_dest")), c));
			if (share != null)
				operation.put("share", share.get("id"));
			operations.put(String.valueOf(i), operation);
		}
		JSONObject duty = new JSONObject(), duty_data = new JSONObject(data);
		duty.put("id", StandInBackend.newID());
		duty.put("client", c.get("id"));
		duty.put("what", op);
		duty.put("created", new Date());
		duty_data.put("operations", operations);
		duty_data.put("session_id", StandInBackend.newID());
		duty_data.put("username", caller.get("code"));
		duty_data.put("ip", "127.0.0.1");
		duty.put("data", duty_data);
		await(duty, 150);
		if (duty.get("finished") == null)
			return StandInBackend.error("Client " + c.get("code") + " did not answer the " + op + " in time!");
		if (duty.get("error_message") != null)
			return StandInBackend.error((String) duty.get("error_message"));
		JSONObject r = new JSONObject();
		if (!FILE_OPS.contains(op)) { // another duty (get-path, command, …): its result as it is
			r.put("result", duty.get("result"));
			return r;
		}
		JSONObject results = (JSONObject) duty.get("result");
		if (data.get("path") instanceof List) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < paths.size(); i++)
				list.add(results.get(String.valueOf(i)));
			r.put("result", list);
		} else
			r.put("result", ((JSONObject) results.get("0")).get("result"));
		return r;
	}

	/** A duty handed to a client's daemon, waited for up to tries × 200 ms (the caller holds the backend's lock). */
	void await(JSONObject duty, int tries) {
		backend.entities("duty").add(duty);
		try {
			for (int i = 0; i < tries && duty.get("finished") == null; i++)
				backend.wait(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		backend.entities("duty").remove(duty);
	}

	/** A share's path on an os: a volume's from its paths ("linux=/x,windows=X:\\" or {linux: …}), a folder's beneath its volume. */
	String volumePath(JSONObject share, String os) {
		JSONObject parent = share.get("parent") != null ? backend.findOne("share", "id", share.get("parent")) : null;
		if (parent != null && share.get("paths") == null) {
			String root = volumePath(parent, os);
			return root == null ? null : ASUtil.prettyJoinPaths(root, String.valueOf(share.getOrDefault("path", "")), "/");
		}
		Object paths = share.get("paths");
		if (paths instanceof JSONObject)
			return (String) ((JSONObject) paths).get(os);
		for (String part : String.valueOf(paths).split(","))
			if (part.trim().startsWith(os + "="))
				return part.substring(part.indexOf('=') + 1).trim();
		return null;
	}

	// ---------------------------------------------------------------- GUI

	/** What the desktop app asked for in the heartbeat ({mode, sources, destinations, …}). */
	JSONObject guiData(JSONObject c, JSONObject gui) {
		JSONObject user = user(c.get("user")), r = new JSONObject(), ws = new JSONObject();
		r.put("mode", gui.get("mode"));
		r.put("role", user != null ? user.get("role") : null);
		JSONArray volumes = new JSONArray();
		volumes.addAll(volumes());
		ws.put("volumes", volumes);
		boolean servers = false;
		for (JSONObject e : backend.entities("client"))
			servers |= serves(e);
		ws.put("has_transfer_endpoints", servers);
		ws.putAll(backend.farm.flags(backend.monitor.workspace(c)));
		r.put("workspace", ws);
		r.put("server_status", c.get("status"));
		if (ASUtil.jsonGetBool(gui, "sources")) {
			r.put("sources", parties(user, false));
			r.put("destinations", parties(user, true));
		}
		return r;
	}

	JSONArray parties(JSONObject user, boolean destinations) {
		JSONArray r = new JSONArray();
		boolean all = user != null && !"standard".equals(user.get("role"));
		r.add(party("workspace", backend.workspace()));
		for (JSONObject s : backend.entities("site"))
			r.add(party("site", s));
		for (JSONObject c : backend.entities("client"))
			if (all || user != null && user.get("id").equals(c.get("user"))) {
				JSONObject p = party("client", c);
				Object sharepaths = ASUtil.jsonGetJSON(c, "config") != null ? ASUtil.jsonGetJSON(c, "config").get("sharepaths") : null;
				if (sharepaths != null)
					p.put("sharepaths", sharepaths);
				r.add(p);
			}
		if (destinations)
			for (JSONObject u : backend.entities("user")) {
				JSONObject p = party("user", u), their = clientOf(userParty(u), new JSONObject());
				if (their != null) {
					p.put("client", their.get("id"));
					p.put("hostname", their.get("hostname"));
				}
				r.add(p);
			}
		return r;
	}

	static JSONObject party(String scope, JSONObject e) {
		JSONObject p = new JSONObject();
		p.put("scope", scope);
		p.put("id", e.get("id"));
		p.put("code", e.get("code"));
		return p;
	}

	static JSONObject userParty(JSONObject user) {
		JSONObject end = new JSONObject();
		end.put("user", user.get("id"));
		return end;
	}
}
