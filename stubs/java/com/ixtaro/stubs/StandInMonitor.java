package com.ixtaro.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.sun.net.httpserver.Headers;

/**
 * The stand-in backend's books of what the desktop app's monitor and sign-in ask for: a job's chat and metric
 * samples, the monitor's job lists and totals, a workspace's second factor by e-mail (the mail is written to
 * the stand-in's output), app open links and installations (called without a user), and the master's version.
 */
@SuppressWarnings("unchecked")
class StandInMonitor {

	static final List<Integer> DELIVERY_TYPES = Arrays.asList(7, 8, 10);

	/** The headers of the call being answered on this thread. */
	static final ThreadLocal<Headers> HEADERS = new ThreadLocal<Headers>();

	final StandInBackend backend;
	/** Job id + ":" + metric key -> samples {date, value}. */
	final Map<String, JSONArray> samples = new HashMap<String, JSONArray>();
	/** Token + ":" + workspace id -> the code mailed; and those that gave it. */
	final Map<String, String> mfa_codes = new HashMap<String, String>();
	final Set<String> mfa_passed = new HashSet<String>();

	StandInMonitor(StandInBackend backend) {
		this.backend = backend;
	}

	static String header(String name) {
		return HEADERS.get() != null ? HEADERS.get().getFirst(name) : null;
	}

	/** Calls the app makes without a user. */
	static boolean open(String uri) {
		return uri.startsWith("app/openlink/") || uri.startsWith("app/installation/");
	}

	// ---------------------------------------------------------------- workspaces

	/** The workspace of a client, else the one the call names (X-Ixtaro-Workspace), else the first. */
	JSONObject workspace(JSONObject client) {
		JSONObject ws = client != null ? backend.find("workspace", client.get("workspace")) : null;
		if (ws == null)
			ws = backend.find("workspace", header("X-Ixtaro-Workspace"));
		return ws != null ? ws : backend.workspace();
	}

	/** workspace/user/auth: a workspace whose "mfa" is "email" mails a code and lets in who gives it back. */
	JSONObject workspaceAuth(JSONObject data, JSONObject caller) {
		JSONObject r = new JSONObject(), ws = workspace(null), me = new JSONObject(caller);
		me.remove("api_key");
		r.put("result", me);
		if ("email".equals(ws.get("mfa"))) {
			String key = header("Authorization") + ":" + ws.get("id");
			if (!mfa_passed.contains(key)) {
				String code = mfa_codes.get(key), passcode = (String) data.get("passcode");
				if (code == null)
					mfa_codes.put(key, code = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000)));
				if (passcode == null) {
					System.out.println("Mail to " + caller.get("code") + ": your code for workspace '" + ws.get("name") + "' is " + code);
					r.put("mfa_required", true);
					return r;
				}
				if (!code.equals(passcode.trim())) {
					r.put("wrong_passcode", true);
					return r;
				}
				mfa_codes.remove(key);
				mfa_passed.add(key);
			}
		}
		r.put("authenticated", true);
		return r;
	}

	/** The client version master tells: the seed's ("master": [{"client_version": …}]), else the program's own. */
	String clientVersion() {
		List<JSONObject> master = backend.entities("master");
		Object v = master.isEmpty() ? null : master.get(0).get("client_version");
		return v != null ? v.toString() : ASCommon.VERSION;
	}

	// ---------------------------------------------------------------- app calls without a user

	JSONObject app(String uri, JSONObject data) {
		JSONObject r = new JSONObject();
		if (uri.equals("app/openlink/consume")) {
			JSONObject link = backend.findOne("openlink", "id", data.get("id"));
			if (link == null || link.get("consumed") != null)
				return StandInBackend.error(link == null ? "No such link" : "The link was used already");
			JSONObject user = backend.find("user", link.get("user"));
			if (user == null)
				return StandInBackend.error("No user matches '" + link.get("user") + "'!");
			link.put("consumed", new Date());
			JSONObject apikey = new JSONObject(), result = new JSONObject();
			apikey.put("id", StandInBackend.newID());
			apikey.put("key", StandInBackend.newID() + StandInBackend.newID());
			apikey.put("ident", ((String) apikey.get("key")).substring(44));
			apikey.put("user", user.get("id"));
			apikey.put("created", new Date());
			backend.entities("apikey").add(apikey);
			JSONObject ws = backend.find("workspace", link.get("workspace"));
			result.put("workspace", ws != null ? ws.get("code") : backend.workspace().get("code"));
			result.put("user", user.get("code"));
			result.put("api_key", apikey.get("key"));
			result.put("command", link.get("command"));
			r.put("result", result);
		} else if (uri.equals("app/installation/get")) {
			JSONObject result = new JSONObject();
			result.put("available", false);
			for (JSONObject i : backend.entities("installation"))
				if (i.get("joined") == null && (data.get("id") == null || data.get("id").equals(i.get("id")))) {
					result.put("available", true);
					result.put("id", i.get("id"));
				}
			r.put("result", result);
		} else if (uri.equals("app/installation/join")) {
			JSONObject i = backend.findOne("installation", "id", data.get("id"));
			if (i == null)
				return StandInBackend.error("No installation matches '" + data.get("id") + "'!");
			i.put("joined", new Date());
			i.put("port", data.get("port"));
			i.put("hostname", data.get("hostname"));
			r.put("result", true);
		} else
			return StandInBackend.error("Unknown call: " + uri);
		return r;
	}

	// ---------------------------------------------------------------- a job's chat and metrics

	/** job/chat/create|edit|delete {text, id} and job/metrics {key}. */
	JSONObject job(String uri, JSONObject data, String id, JSONObject caller) {
		JSONObject job = backend.find("job", id), r = new JSONObject();
		if (job == null)
			return StandInBackend.error("No job matches '" + id + "'!");
		if (uri.equals("job/metrics")) {
			JSONArray list = new JSONArray();
			list.addAll(samples.getOrDefault(job.get("id") + ":" + data.get("key"), new JSONArray()));
			r.put("result", list);
			return r;
		}
		JSONObject job_data = ASUtil.jsonGetJSON(job, "data", new JSONObject()), chat = ASUtil.jsonGetJSON(job_data, "chat", new JSONObject());
		JSONArray messages = chat.get("messages") instanceof JSONArray ? (JSONArray) chat.get("messages") : new JSONArray();
		JSONObject message = null;
		for (Object m : messages)
			if (((JSONObject) m).get("id").equals(data.get("id")))
				message = (JSONObject) m;
		if (uri.equals("job/chat/create")) {
			message = new JSONObject();
			message.put("id", StandInBackend.newID());
			message.put("text", data.get("text"));
			message.put("creator", caller.get("code"));
			message.put("created", new Date());
			messages.add(message);
		} else if (message == null) {
			return StandInBackend.error("No chat message matches '" + data.get("id") + "'!");
		} else if (uri.equals("job/chat/edit")) {
			message.put("text", data.get("text"));
			message.put("modified", new Date());
		} else if (uri.equals("job/chat/delete")) {
			messages.remove(message);
		} else
			return StandInBackend.error("Unknown call: " + uri);
		chat.put("messages", messages);
		job_data.put("chat", chat);
		job.put("data", job_data);
		job.put("modified", new Date());
		r.put("result", message);
		return r;
	}

	/** A metric a process reported for its job: kept as a sample for the graph. */
	void sample(JSONObject job, Object key, Object value) {
		if (job == null || !(value instanceof Number))
			return;
		JSONObject s = new JSONObject();
		s.put("date", new Date());
		s.put("value", ((Number) value).doubleValue());
		samples.computeIfAbsent(job.get("id") + ":" + key, k -> new JSONArray()).add(s);
	}

	/** What a transfer process set (process/edit): its speed, and its average as the job's. */
	void reported(JSONObject job, JSONObject set) {
		sample(job, "speed", set.get("speed"));
		if (job != null && set.get("speed_average") != null) {
			JSONObject metrics = ASUtil.jsonGetJSON(job, "metrics", new JSONObject());
			metrics.put("speed_average", set.get("speed_average"));
			job.put("metrics", metrics);
		}
	}

	// ---------------------------------------------------------------- the monitor's job lists

	static int type(JSONObject job) {
		String t = String.valueOf(job.getOrDefault("type", 1));
		return t.matches("\\d+") ? Integer.parseInt(t) : -1;
	}

	/** true for a download, false for an upload, null for neither (as the app's job list tells them). */
	static Boolean download(JSONObject job) {
		int type = type(job);
		if (type == 7 || type == 10)
			return true;
		if (type == 8)
			return false;
		if (job.get("source") != null && !String.valueOf(job.get("source")).startsWith("workspace:"))
			return false;
		if (job.get("destination") != null && !String.valueOf(job.get("destination")).startsWith("workspace:"))
			return true;
		return null;
	}

	/** Whether appjobs lists a job: type, deliveries, own jobs, active or finished, direction and search text. */
	boolean listed(JSONObject job, JSONObject args, JSONObject caller) {
		int type = type(job);
		if (type == 2)
			return false;
		if (args.get("type") != null ? type != ASUtil.jsonGetInt(args, "type", 0)
				: Boolean.TRUE.equals(args.get("deliveries")) && !DELIVERY_TYPES.contains(type))
			return false;
		if (Boolean.TRUE.equals(args.get("owner")) && !String.valueOf(caller.get("code")).equals(job.get("user")))
			return false;
		if (args.get("includeFinished") == null && Boolean.TRUE.equals(args.get("finished")) != StandInClients.finished(job))
			return false;
		if (args.get("downloads") != null && !args.get("downloads").equals(download(job)))
			return false;
		String text = (String) args.get("filterText");
		if (text != null && !text.trim().isEmpty()) {
			String all = "";
			for (Object v : new Object[] { job.get("id"), job.get("code"), job.get("description"), job.get("user"), job.get("status"),
					backend.clients.partyHr((String) job.get("source")), backend.clients.partyHr((String) job.get("destination")) })
				all += " " + v;
			return all.toLowerCase().contains(text.trim().toLowerCase());
		}
		return true;
	}

	/** The page of a list that skip and limit ask for. */
	static List<JSONObject> page(List<JSONObject> list, JSONObject args) {
		int skip = Math.min(list.size(), Math.max(0, ASUtil.jsonGetInt(args, "skip", 0))), limit = ASUtil.jsonGetInt(args, "limit", 0);
		return new ArrayList<JSONObject>(list.subList(skip, limit > 0 ? Math.min(list.size(), skip + limit) : list.size()));
	}

	/** The monitor's counters: own jobs, and active and finished transfers, deliveries and compute jobs. */
	void totals(JSONObject r, JSONObject caller) {
		int own = 0, online = 0;
		int[] active = new int[3], finished = new int[3];
		for (JSONObject e : backend.entities("job")) {
			int type = type(e), kind = type == 1 ? 0 : DELIVERY_TYPES.contains(type) ? 1 : type == 3 ? 2 : -1;
			if (type != 2 && String.valueOf(caller.get("code")).equals(e.get("user")))
				own++;
			if (kind != -1)
				(StandInClients.finished(e) ? finished : active)[kind]++;
		}
		int servers = 0;
		for (JSONObject c : backend.entities("client"))
			if (StandInClients.type(c) == 1) { // the Farm's servers, online as its lists show them
				servers++;
				online += StandInClients.up(c) ? 1 : 0;
			}
		r.put("user", own);
		r.put("transfers", active[0]);
		r.put("transfersFinished", finished[0]);
		r.put("deliveries", active[1]);
		r.put("deliveriesFinished", finished[1]);
		r.put("compute", active[2]);
		r.put("computeFinished", finished[2]);
		r.put("serversOnline", online);
		r.put("serversOffline", servers - online);
	}

	// ---------------------------------------------------------------- queues

	/**
	 * A job being created or edited: a queue is named by its code unless named; a job's queue is kept by the queue's id,
	 * its uri is <queue code>/<job code>.
	 */
	void jobCreated(JSONObject job) {
		if (type(job) == 2)
			job.putIfAbsent("name", job.get("code"));
		else if (job.get("queue") != null)
			for (JSONObject q : backend.entities("job"))
				if (type(q) == 2 && (job.get("queue").equals(q.get("id")) || job.get("queue").equals(q.get("code")))) {
					job.put("queue", q.get("id"));
					job.put("uri", q.get("code") + "/" + job.get("code"));
				}
	}
}
