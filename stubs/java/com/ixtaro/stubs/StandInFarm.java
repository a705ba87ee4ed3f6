package com.ixtaro.stubs;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.ixtaro.common.ASUtil;

/**
 * The stand-in backend's farm books: clients as the app lists them (integer type, the Farm's type and offline filters,
 * the host they run on, their share mappings), a client's log for users, the workspace's feature flags, and the compute
 * (render) engines kept in the books: their summary, their availability on clients and their script. It runs no render.
 */
@SuppressWarnings("unchecked")
class StandInFarm {

	final StandInBackend backend;

	StandInFarm(StandInBackend backend) {
		this.backend = backend;
	}

	/** The calls of the farm, or null for calls of others. Called with the backend's lock held. */
	JSONObject rest(String method, String uri, JSONObject data, String id, JSONObject caller) {
		if (uri.equals("client/log") && caller.get("role") != null)
			return clientLog(backend.find("client", id));
		if (uri.equals("client/edit/sharepaths")) { // Settings › Share mappings of a client
			JSONObject c = backend.find("client", id);
			if (c == null)
				return StandInBackend.error("No client matches '" + id + "'!");
			config(c).put("sharepaths", data.get("sharepaths"));
			c.put("modified", new Date());
			return StandInBackend.table("client", java.util.Collections.singletonList(c), null);
		}
		if (!uri.startsWith("engine/") || uri.equals("engine/find") || uri.equals("engine/edit"))
			return null;
		JSONObject engine = backend.find("engine", id), r = new JSONObject();
		if (engine == null)
			return StandInBackend.error("No engine matches '" + id + "'!");
		switch (uri) {
		case "engine/summary":
			r.put("summary", summary(engine));
			return r;
		case "engine/client":
			for (String ref : String.valueOf(data.get("client")).split(",")) {
				JSONObject c = backend.find("client", ref.trim());
				if (c == null)
					return StandInBackend.error("No client matches '" + ref + "'!");
				JSONObject entry = clientEngine(c, engine.get("id"));
				for (String k : new String[] { "available", "enabled" })
					if (data.containsKey(k))
						entry.put(k, data.get(k));
				c.put("modified", new Date());
			}
			r.put("summary", summary(engine));
			return r;
		case "engine/download":
			if (engine.get("script") == null)
				return StandInBackend.error("Engine " + engine.get("code") + " has no script!");
			r.put("filename", engine.getOrDefault("filename", engine.get("code") + ".py"));
			r.put("script", engine.get("script"));
			return r;
		}
		return StandInBackend.error("Unknown call: " + method + " " + uri);
	}

	/** A render job the app submits is kept, not run: its input and output lie in the workspace, on the farm's engine. */
	void renderCreated(JSONObject job) {
		if (!"3".equals(String.valueOf(job.get("type"))))
			return;
		job.putIfAbsent("source", "workspace:" + backend.workspace().get("id"));
		job.putIfAbsent("destination", job.get("source"));
	}

	/** A client's entry {id, available, enabled} of an engine in its config.engines, made if missing. */
	static JSONObject clientEngine(JSONObject c, Object engine_id) {
		JSONObject config = config(c);
		if (!(config.get("engines") instanceof List))
			config.put("engines", new JSONArray());
		List<Object> engines = (List<Object>) config.get("engines");
		for (Object o : engines)
			if (engine_id.equals(((JSONObject) o).get("id")))
				return (JSONObject) o;
		JSONObject entry = new JSONObject();
		entry.put("id", engine_id);
		engines.add(entry);
		return entry;
	}

	static JSONObject config(JSONObject c) {
		if (!(c.get("config") instanceof JSONObject))
			c.put("config", new JSONObject());
		return (JSONObject) c.get("config");
	}

	String summary(JSONObject engine) {
		StringBuilder s = new StringBuilder("Engine " + engine.get("code") + " (" + engine.get("id") + "), version " + engine.get("version")
				+ ", " + engine.get("status") + "\n\nClients:\n");
		int n = 0;
		for (JSONObject c : backend.entities("client")) {
			JSONObject config = ASUtil.jsonGetJSON(c, "config");
			if (config == null || !(config.get("engines") instanceof List))
				continue;
			for (Object o : (List<Object>) config.get("engines"))
				if (engine.get("id").equals(((JSONObject) o).get("id"))) {
					JSONObject entry = (JSONObject) o;
					s.append("  " + c.get("code") + " (" + c.get("status") + "): " + (ASUtil.jsonGetBool(entry, "available", true) ? "available" : "unavailable")
							+ ", " + (ASUtil.jsonGetBool(entry, "enabled", true) ? "enabled" : "disabled") + "\n");
					n++;
				}
		}
		if (n == 0)
			s.append("  none\n");
		int jobs = 0, active = 0;
		for (JSONObject job : backend.entities("job"))
			if (engine.get("code").equals(job.get("engine")) || engine.get("id").equals(job.get("engine"))) {
				jobs++;
				active += StandInClients.finished(job) ? 0 : 1;
			}
		return s.append("\nRender jobs: " + jobs + " (" + active + " active)\n").toString();
	}

	/** A user asks for a client's log: the running client reports it (a download-log duty), else the backend's records of it. */
	JSONObject clientLog(JSONObject c) {
		if (c == null)
			return StandInBackend.error("No such client!");
		JSONObject r = new JSONObject();
		if (StandInClients.up(c)) {
			JSONObject duty = new JSONObject();
			duty.put("id", StandInBackend.newID());
			duty.put("client", c.get("id"));
			duty.put("what", "download-log");
			duty.put("created", new Date());
			backend.clients.await(duty, 75);
			if (duty.get("result") != null) {
				r.put("result", duty.get("result"));
				return r;
			}
		}
		StringBuilder s = new StringBuilder();
		for (JSONObject l : backend.logs)
			if ("client".equals(l.get("scope")) && c.get("id").equals(l.get("ident")))
				s.append(l.get("date") + " " + l.get("text") + "\n");
		r.put("result", s.length() > 0 ? s.toString() : "No log of client " + c.get("code") + " yet.");
		return r;
	}

	/** A client as the app lists it, or null if the filters (type, the Farm's offline and search, hostident) leave it out; an expanded server's lanes pass type and offline. */
	JSONObject shown(String name, JSONObject c, JSONObject args) {
		int type = StandInClients.type(c);
		boolean lane = c.get("parent") != null && Arrays.asList(String.valueOf(args.get("expanded")).split(",")).contains(c.get("parent"));
		if (!lane && args.get("type") != null && !String.valueOf(args.get("type")).equals(String.valueOf(type)))
			return null; // a lane of an expanded server comes with the servers
		boolean offline = !StandInClients.up(c);
		if (!lane && name.equals("appclients") && offline != Boolean.TRUE.equals(args.get("offline")))
			return null;
		String text = (String) args.get("filterText");
		if (text != null && !Arrays.asList(c.get("code"), c.get("hostname"), c.get("description")).stream()
				.anyMatch(v -> v != null && v.toString().toLowerCase().contains(text.trim().toLowerCase())))
			return null; // the Farm's search: code, hostname or description
		JSONObject host = backend.findOne("host", "id", c.get("host")), site = backend.find("site", c.get("site"));
		Object ident = c.get("host_ident") != null ? c.get("host_ident") : host != null ? host.get("ident") : null;
		if (args.get("hostident") != null && !args.get("hostident").equals(ident))
			return null; // the clients on a host
		JSONObject r = new JSONObject(c);
		r.put("type", type);
		r.put("hostident", ident);
		if (site != null)
			r.put("siteHr", site.get("code"));
		return r;
	}

	/** A workspace's feature flags (from the books) as the app reads them. */
	JSONObject flags(JSONObject w) {
		JSONObject r = new JSONObject();
		for (String flag : new String[] { "publish_enable", "compute_enable" })
			r.put(flag, String.valueOf(ASUtil.jsonGetBool(w, flag)));
		r.put("publish", ASUtil.jsonGetBool(w, "publish_enable"));
		r.put("lab", ASUtil.jsonGetBool(w, "lab"));
		JSONArray extensions = new JSONArray();
		for (JSONObject engine : backend.entities("engine")) {
			JSONObject settings = ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(engine, "config"), "settings");
			if ("enabled".equals(engine.get("status")) && settings != null && settings.get("filename_extensions") != null)
				extensions.addAll(Arrays.asList(String.valueOf(settings.get("filename_extensions")).split(",")));
		}
		r.put("compute_filename_extensions", extensions);
		return r;
	}
}
