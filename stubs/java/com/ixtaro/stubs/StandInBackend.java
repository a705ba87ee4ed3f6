package com.ixtaro.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.ixtaro.common.ASUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for ixtaro's backend server, which can't be had here: the workspace backend (REST under
 * /api/v3, GraphQL at /graphql) and the master's calls, on one port of 127.0.0.1. It keeps what it is
 * told in memory, seeded from stubs/seed.json, and keeps real books; it is not the real scheduler.
 * The daemons' calls are answered by {@link StandInClients}, the sign-in by {@link StandInSignIn}.
 *
 * java -cp target/ixtaro.jar com.ixtaro.stubs.StandInBackend [--port 8480] [--auth-port 8481] [--seed stubs/seed.json]
 */
public class StandInBackend {

	static final String[] VERBS = { "find", "create", "edit", "delete", "report", "retry", "rewind", "api_key",
			"live_log", "ensure", "login", "deactivate", "pause", "abort" };
	static final Map<String, String> ATTRIBUTES = new HashMap<String, String>();
	static {
		ATTRIBUTES.put("job", "id,code,type,status,progress,user,queue,description");
		ATTRIBUTES.put("share", "id,code,type,status,path,parent");
		ATTRIBUTES.put("user", "id,code,role,status");
		ATTRIBUTES.put("acl", "id,ident,target,read,write,path");
		ATTRIBUTES.put("client", "id,code,status,type,username,os,site");
		ATTRIBUTES.put("site", "id,code,name,status");
		ATTRIBUTES.put("workspace", "id,code,name,url");
		ATTRIBUTES.put("engine", "id,code,type,status,version,vendor");
	}

	final Map<String, List<JSONObject>> store = new LinkedHashMap<String, List<JSONObject>>();
	final Map<String, JSONObject> settings = new HashMap<String, JSONObject>();
	final Map<String, JSONObject> metadata = new HashMap<String, JSONObject>();
	final List<JSONObject> logs = new ArrayList<JSONObject>();
	/** Bearer tokens the sign-in stand-in issued: token -> user code. */
	final Map<String, String> tokens = new HashMap<String, String>();
	final StandInClients clients = new StandInClients(this);
	final StandInGraphQL graphql = new StandInGraphQL(this);
	final StandInVault vault = new StandInVault(this);
	final StandInMonitor monitor = new StandInMonitor(this);
	final StandInFarm farm = new StandInFarm(this);
	final StandInSharing sharing = new StandInSharing(this);
	final StandInMediaPipeline pipeline = new StandInMediaPipeline(this);
	HttpServer server;

	public static void main(String[] argv) throws Exception {
		int port = 8480, auth_port = 8481;
		String seed = "stubs/seed.json";
		for (int i = 0; i + 1 < argv.length; i += 2) {
			if (argv[i].equals("--port"))
				port = Integer.parseInt(argv[i + 1]);
			else if (argv[i].equals("--auth-port"))
				auth_port = Integer.parseInt(argv[i + 1]);
			else if (argv[i].equals("--seed"))
				seed = argv[i + 1];
		}
		StandInBackend backend = new StandInBackend(
				(JSONObject) new JSONParser().parse(new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8)));
		backend.start(port);
		new StandInSignIn(backend).start(auth_port);
		System.out.println("Backend stand-in at http://127.0.0.1:" + port + ", sign-in stand-in at http://127.0.0.1:" + auth_port);
	}

	@SuppressWarnings("unchecked")
	public StandInBackend(JSONObject seed) {
		for (Object scope : seed.keySet()) {
			List<JSONObject> list = entities((String) scope);
			for (Object o : (JSONArray) seed.get(scope)) {
				JSONObject e = (JSONObject) o;
				if (!e.containsKey("id"))
					e.put("id", newID());
				if (!e.containsKey("created"))
					e.put("created", new Date());
				list.add(e);
			}
		}
	}

	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static String newID() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	synchronized List<JSONObject> entities(String scope) {
		List<JSONObject> list = store.get(scope);
		if (list == null)
			store.put(scope, list = new ArrayList<JSONObject>());
		return list;
	}

	JSONObject workspace() {
		return entities("workspace").isEmpty() ? new JSONObject() : entities("workspace").get(0);
	}

	/** The entity of a scope that a reference names: its id, else its code. */
	JSONObject find(String scope, Object ref) {
		JSONObject e = findOne(scope, "id", ref);
		return e != null ? e : findOne(scope, "code", ref);
	}

	public synchronized JSONObject findOne(String scope, String key, Object value) {
		if (value == null)
			return null;
		for (JSONObject e : entities(scope))
			if (value.toString().equalsIgnoreCase(String.valueOf(e.get(key))))
				return e;
		return null;
	}

	@SuppressWarnings("unchecked")
	static JSONObject error(String message) {
		JSONObject r = new JSONObject();
		r.put("message", message);
		r.put("message_hr", message);
		return r;
	}

	@SuppressWarnings("unchecked")
	static JSONObject table(String scope, List<JSONObject> result, Object attributes) {
		JSONObject r = new JSONObject();
		JSONArray list = new JSONArray();
		for (JSONObject e : result) {
			JSONObject shown = new JSONObject(e);
			shown.remove("api_key");
			list.add(shown);
		}
		r.put("result", list);
		JSONArray attrs = new JSONArray();
		if ("all".equals(attributes)) {
			for (JSONObject e : result)
				for (Object k : e.keySet())
					if (!attrs.contains(k) && !"api_key".equals(k))
						attrs.add(k);
		} else
			for (String a : (attributes != null ? attributes.toString() : ATTRIBUTES.getOrDefault(scope, "id,code")).split(","))
				attrs.add(a.trim());
		r.put("attributes", attrs);
		return r;
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) {
		if (ex.getRequestURI().getPath().matches("/proxies/[^/]+/[^/]+")) { // a proxy file the media pipeline made
			try {
				if (!vault.page(ex, ex.getRequestURI().getPath())) // a cover the app sent, else a media's proxy
					pipeline.serve(ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		JSONObject response;
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			if (vault.page(ex, path))
				return; // a stream's or delivery's page
			StandInMonitor.HEADERS.set(ex.getRequestHeaders());
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			String body = read(ex.getRequestBody());
			JSONObject json = body.trim().startsWith("{") ? (JSONObject) new JSONParser().parse(body) : new JSONObject();
			JSONObject caller = caller(ex.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("/graphql")) {
				response = caller == null ? error("Not authenticated") : graphql.execute(json, caller);
			} else if (path.startsWith("/api/v3/")) {
				String uri = path.substring("/api/v3/".length());
				JSONObject data = (JSONObject) json.get("data");
				if (data == null && params.containsKey("data"))
					data = (JSONObject) new JSONParser().parse(params.get("data"));
				if (data == null)
					data = json;
				ASUtil.deserializeJSON(data);
				String id = json.containsKey("id") ? (String) json.get("id") : params.get("id");
				String query = json.containsKey("query") ? (String) json.get("query") : params.get("query");
				if (caller == null && !uri.equals("info") && !uri.equals("client/auth") && !StandInMonitor.open(uri))
					response = error("Not authenticated");
				else
					response = rest(ex.getRequestMethod(), uri, data, id, query, caller);
			} else {
				response = error("Not found: " + path);
			}
			if (response.containsKey("message") && "Not authenticated".equals(response.get("message")))
				status = 401;
		} catch (Throwable t) {
			t.printStackTrace();
			response = error("Stand-in backend error: " + t);
			status = 500;
		}
		try {
			send(ex, status, ASUtil.serializeJSON((JSONObject) copy(response)).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Answers a call with a JSON text. */
	static void send(HttpExchange ex, int status, String json) throws Exception {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The parameters of a query string or form body. */
	static Map<String, String> form(String s) throws Exception {
		Map<String, String> r = new HashMap<String, String>();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					r.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return r;
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static String b64decode(String s) {
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	/** The user or client the Authorization header names, or null. */
	@SuppressWarnings("unchecked")
	JSONObject caller(String authorization) {
		if (authorization == null)
			return null;
		String[] parts = authorization.trim().split(" ", 2);
		if (parts.length < 2)
			return null;
		try {
			if (parts[0].equalsIgnoreCase("Bearer")) {
				String code = tokens.get(parts[1].trim());
				return code == null ? null : findOne("user", "code", code);
			}
			String[] creds = parts[1].split(":");
			if (creds.length < 2)
				return null;
			String who = b64decode(creds[0]), key = b64decode(creds[1]);
			JSONObject e = findOne(parts[0].equalsIgnoreCase("client") ? "client" : "user",
					parts[0].equalsIgnoreCase("client") ? "id" : "code", who);
			if (e != null && key.equals(e.get("api_key")))
				return e;
			JSONObject more = findOne("apikey", "key", key); // a user's further keys (user/apikey/create)
			if (e != null && more != null && e.get("id").equals(more.get("user")))
				return e;
		} catch (IllegalArgumentException e) {
			// not base64: unknown caller
		}
		return null;
	}

	// ---------------------------------------------------------------- REST

	@SuppressWarnings("unchecked")
	synchronized JSONObject rest(String method, String uri, JSONObject data, String id, String query, JSONObject caller) {
		uri = uri.replaceAll("^/+|/+$", "");
		JSONObject farmed = farm.rest(method, uri, data, id, caller);
		if (farmed != null)
			return farmed;
		if (uri.startsWith("client/") && !uri.startsWith("client/find") && !uri.startsWith("client/report")
				&& !uri.startsWith("client/edit") && !uri.startsWith("client/delete") || uri.startsWith("process/")
				|| uri.startsWith("job/update/") || uri.startsWith("job/edit/task"))
			return clients.rest(method, uri, data, id, caller);
		if (uri.startsWith("job/chat/") || uri.equals("job/metrics"))
			return monitor.job(uri, data, id, caller);
		if (StandInMonitor.open(uri))
			return monitor.app(uri, data);
		if (StandInMediaPipeline.handles(uri))
			return pipeline.rest(method, uri, data, caller);
		switch (uri) {
		case "info":
			JSONObject info = new JSONObject();
			info.put("name", "ixtaro backend stand-in");
			info.put("client_version", monitor.clientVersion());
			return info;
		case "app/data":
			return appData(caller);
		case "workspace/user/auth":
			return monitor.workspaceAuth(data, caller);
		case "user/ensure":
		case "workspace/user/auth/refreshed":
		case "user/login":
			JSONObject r = new JSONObject();
			r.put("result", caller);
			r.put("authenticated", true);
			return r;
		case "user/apikey/create":
			JSONObject apikey = new JSONObject();
			apikey.put("id", newID());
			apikey.put("key", newID() + newID());
			apikey.put("ident", ((String) apikey.get("key")).substring(44));
			apikey.put("user", caller.get("id"));
			apikey.put("created", new Date());
			entities("apikey").add(apikey);
			JSONObject created = new JSONObject();
			created.put("key", apikey.get("key"));
			return created;
		case "user/apikey/delete":
			JSONObject gone = findOne("apikey", "id", data.get("id"));
			if (gone == null || !gone.get("user").equals(caller.get("id")))
				return error("No API key '" + data.get("id") + "'!");
			entities("apikey").remove(gone);
			return new JSONObject();
		case "host/ensure":
			JSONObject host = findOne("host", "ident", data.get("ident"));
			if (host == null)
				entities("host").add(host = new JSONObject());
			host.putAll(data);
			host.putIfAbsent("id", newID());
			JSONObject h = new JSONObject();
			h.put("result", host);
			return h;
		case "setting":
			return keyed(settings, method, data, "name", "value");
		case "metadata":
			return keyed(metadata, method, data, "key", "value");
		case "log":
			JSONObject record = new JSONObject(data);
			record.put("date", new Date());
			logs.add(record);
			return new JSONObject();
		case "log/find":
			return logFind(data, id);
		case "user/profile":
			JSONObject named = findOne("user", "id", id);
			JSONObject profile = new JSONObject(named != null ? named : caller);
			profile.remove("api_key");
			JSONObject p = new JSONObject();
			p.put("result", profile);
			return p;
		case "workspace/file":
			return vault.fileOp(data, clients.fileOp(data, caller)); // a media's file renamed or moved moves the media
		case "workspace/publish/preprocess":
			return new StandInPublish(this).preprocess(data);
		case "workspace/media/quality/edit":
		case "user/browsehistory":
			return vault.rest(method, uri, data, id, caller);
		}
		String[] segs = uri.split("/");
		int v = 0;
		while (v < segs.length && !java.util.Arrays.asList(VERBS).contains(segs[v]))
			v++;
		if (v == segs.length || v == 0)
			return error("Unknown call: " + method + " " + uri);
		String scope = segs[v - 1].equals("organization") ? "workspace" : segs[v - 1];
		String verb = segs[v];
		if (!ATTRIBUTES.containsKey(scope))
			return error("Unknown scope: " + scope);
		if (id != null && (id.startsWith("${") || !scope.equals("workspace")
				&& (id.equals(workspace().get("code")) || id.equals(workspace().get("id")))))
			id = null; // the workspace that a site or queue belongs to
		List<JSONObject> matches = scope.equals("workspace") && id == null && query == null // the caller's workspace
				? new ArrayList<JSONObject>(List.of(monitor.workspace(caller))) : select(scope, id, query, data);
		switch (verb) {
		case "find":
			return table(scope, matches, data.get("attributes"));
		case "create":
			return create(scope, data, caller);
		case "api_key":
			JSONObject k = new JSONObject();
			if (caller.get("api_key") == null)
				caller.put("api_key", newID());
			k.put("api_key", caller.get("api_key"));
			return k;
		case "live_log":
			return liveLog(id, data);
		}
		if (matches.isEmpty())
			return error("No " + scope + " matches '" + (query != null ? query : id) + "'!");
		switch (verb) {
		case "report":
			StringBuilder report = new StringBuilder();
			for (JSONObject e : matches) {
				report.append(scope + " " + e.get("code") + " (" + e.get("id") + ")\n");
				for (String a : (ASUtil.jsonGetBool(data, "full") ? String.join(",", e.keySet()) : ATTRIBUTES.get(scope)).split(","))
					if (!a.equals("api_key"))
						report.append("  " + a + ": " + e.get(a) + "\n");
			}
			JSONObject rep = new JSONObject();
			rep.put("report", report.toString());
			return rep;
		case "delete":
			if (scope.equals("share"))
				matches = StandInCLI.withSubShares(this, matches);
			entities(scope).removeAll(matches);
			return table(scope, matches, null);
		case "retry":
		case "rewind":
			for (JSONObject job : matches)
				clients.restart(job, verb.equals("rewind"));
			return table(scope, matches, null);
		default:
			if (verb.equals("pause") || verb.equals("abort") || verb.equals("deactivate"))
				data.put("status", verb.equals("pause") ? "paused" : verb.equals("abort") ? "aborted" : "disabled");
			JSONObject refused = StandInCLI.edit(this, scope, data, matches);
			if (refused != null)
				return refused;
			for (JSONObject e : matches) {
				for (Object key : data.keySet())
					if (data.get(key) != null)
						e.put(key, data.get(key));
				e.put("modified", new Date());
				if (scope.equals("job"))
					clients.jobEdited(e);
			}
			return table(scope, matches, null);
		}
	}

	/** Entities of a scope that an id (id or code) and a query ("id", "code", "k=v,…", "WHERE k=v") name. */
	List<JSONObject> select(String scope, String id, String query, JSONObject data) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject e : entities(scope)) {
			if (id != null && !matches(e, id))
				continue;
			if (query != null && !matches(e, query))
				continue;
			if (scope.equals("job")) {
				int type = ASUtil.jsonGetInt(data, "type", 0);
				if (type != 0 && type != ASUtil.jsonGetInt(e, "type", 1))
					continue;
				if (data.containsKey("finished") && ASUtil.jsonGetBool(data, "finished") != StandInClients.finished(e))
					continue;
			}
			result.add(e);
		}
		int skip = ASUtil.jsonGetInt(data, "skip", 0), limit = ASUtil.jsonGetInt(data, "limit", 0);
		result = result.subList(Math.min(skip, result.size()), result.size());
		return limit > 0 && limit < result.size() ? new ArrayList<JSONObject>(result.subList(0, limit)) : new ArrayList<JSONObject>(result);
	}

	static boolean matches(JSONObject e, String query) {
		query = query.trim().replaceFirst("(?i)^WHERE\\s+", "");
		if (!query.contains("="))
			return query.equals(e.get("id")) || query.equalsIgnoreCase(String.valueOf(e.get("code")));
		for (String cond : query.split("(?i),|\\s+AND\\s+")) {
			String[] kv = cond.split("=", 2);
			if (!kv[1].trim().replaceAll("^['\"]|['\"]$", "").equalsIgnoreCase(String.valueOf(e.get(kv[0].trim()))))
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	JSONObject create(String scope, JSONObject data, JSONObject caller) {
		String code = (String) data.get("code");
		if (code != null && !scope.equals("acl") && entities(scope).stream().anyMatch(known -> code.equalsIgnoreCase(String.valueOf(known.get("code")))
				&& (!scope.equals("job") || StandInMonitor.type(known) == 2 && StandInMonitor.type(data) == 2))) { // jobs may share a code, queues not
			JSONObject r = error("A " + scope + " named '" + code + "' exists already!");
			r.put("known", true);
			return r;
		}
		JSONObject e = new JSONObject(data);
		e.put("id", newID());
		e.put("created", new Date());
		e.putIfAbsent("status", scope.equals("user") || scope.equals("share") ? "enabled" : "active");
		if (e.get("code") == null)
			e.put("code", scope + "-" + (entities(scope).size() + 1));
		if (scope.equals("user")) {
			e.putIfAbsent("role", StandInCLI.role(e.get("clearance")));
			e.put("api_key", newID());
		} else if (scope.equals("share")) {
			e.put("type", data.containsKey("paths") ? "volume" : "folder");
		} else if (scope.equals("acl")) {
			sharing.aclCreated(e, caller);
		} else if (scope.equals("job")) {
			monitor.jobCreated(e);
			JSONObject problem = clients.jobCreated(e, caller);
			if (problem != null)
				return problem;
			farm.renderCreated(e);
			pipeline.parties(e);
		}
		entities(scope).add(e);
		JSONObject r = table(scope, java.util.Collections.singletonList(e), null);
		if (scope.equals("job"))
			clients.availability(e, r);
		return r;
	}

	@SuppressWarnings("unchecked")
	JSONObject keyed(Map<String, JSONObject> books, String method, JSONObject data, String key_name, String value_name) {
		JSONObject values = StandInCLI.book(this, books, data, books == settings);
		Object key = data.get(key_name);
		if (method.equals("POST") || method.equals("PUT")) {
			if (key != null)
				values.put(key, data.get(value_name));
			else if (data.get(value_name) instanceof JSONObject)
				values.putAll((JSONObject) data.get(value_name));
		} else if (method.equals("DELETE")) {
			if (key != null)
				values.remove(key);
			else
				values.clear();
		}
		JSONObject r = new JSONObject();
		r.put("result", key != null && method.equals("GET") ? values.get(key) : values);
		return r;
	}

	@SuppressWarnings("unchecked")
	JSONObject logFind(JSONObject data, String id) {
		JSONArray result = new JSONArray();
		for (JSONObject l : logs)
			if ((id == null || id.equals(l.get("ident")) || id.equals(l.get("id"))) && (data.get("scope") == null || data.get("scope").equals(l.get("scope"))))
				result.add(l);
		JSONObject r = new JSONObject();
		r.put("result", result);
		return r;
	}

	@SuppressWarnings("unchecked")
	JSONObject liveLog(String id, JSONObject data) {
		JSONObject job = find("job", id);
		if (job == null)
			return error("No job matches '" + id + "'!");
		Date since = (Date) data.get("date");
		JSONArray result = new JSONArray();
		for (JSONObject l : logs)
			if ("job".equals(l.get("scope")) && job.get("id").equals(l.get("ident"))
					&& (since == null || ((Date) l.get("date")).after(since)))
				result.add(l);
		JSONObject r = new JSONObject();
		r.put("result", result);
		r.put("status", job.get("status"));
		r.put("date", new Date());
		return r;
	}

	@SuppressWarnings("unchecked")
	void log(String scope, String ident, int type, String text) {
		JSONObject l = new JSONObject();
		l.put("id", newID());
		l.put("scope", scope);
		l.put("ident", ident);
		l.put("type", type);
		l.put("title", scope);
		l.put("text", text);
		l.put("date", new Date());
		logs.add(l);
	}

	@SuppressWarnings("unchecked")
	JSONObject appData(JSONObject caller) {
		if (caller == null || caller.get("role") == null)
			return error("Not a user");
		JSONObject result = new JSONObject(caller);
		result.remove("api_key");
		JSONArray workspaces = new JSONArray();
		for (JSONObject w : entities("workspace")) {
			JSONObject ws = new JSONObject(w);
			ws.put("role", caller.get("role"));
			ws.put("share_count", entities("share").size());
			ws.putAll(farm.flags(w));
			workspaces.add(ws);
		}
		result.put("workspaces", workspaces);
		result.put("shares", entities("share").size());
		result.put("share_count", entities("share").size());
		result.put("employee", "admin".equals(caller.get("role")) || "employee".equals(caller.get("role")) ? 1 : 0);
		result.put("support", false);
		JSONObject r = new JSONObject();
		r.put("result", result);
		return r;
	}

	/** A deep copy, so that serialising an answer leaves the books as they are. */
	@SuppressWarnings("unchecked")
	static Object copy(Object o) {
		if (o instanceof JSONObject) {
			JSONObject c = new JSONObject();
			for (Object k : ((JSONObject) o).keySet())
				c.put(k, copy(((JSONObject) o).get(k)));
			return c;
		} else if (o instanceof List) {
			JSONArray c = new JSONArray();
			for (Object i : (List<Object>) o)
				c.add(copy(i));
			return c;
		}
		return o;
	}

	static Object value(JSONObject e, String field) {
		if (e.containsKey(field))
			return e.get(field);
		return e.get(field.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase());
	}
}
