package com.ixtaro.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.ixtaro.common.ASUtil;

import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in's vault: the tags and their values (seeded nested under each tag), the titles, their media (a
 * media's metadata.tags keeps tag name -> value), the proxies of both (their data kept in memory and served at
 * /proxies/<id>), the users' browse history (recent titles) and the media quality checks. StandInGraphQL and
 * StandInBackend hand it the vault's fields, calls and pages.
 */
class StandInVault {

	/** What answer() gives for a field that is not the vault's. */
	static final Object NONE = new Object();
	static final List<String> FIELDS = Arrays.asList("tags", "tagvalues", "title", "titles", "recenttitles", "media", "medias",
			"mediatagvalues", "mediaqualities", "proxy", "createTitle", "editTitle", "deleteTitle", "createMedia", "editMedia",
			"deleteMedia", "createProxy", "deleteProxy");

	final StandInBackend backend;
	/** Proxy id -> the image (or other) data the app sent. */
	final Map<String, byte[]> proxy_data = new HashMap<String, byte[]>();
	/** User id -> the title paths the user opened ("volume=<share code>/<path>") -> when, latest last. */
	final Map<String, Map<String, Date>> history = new HashMap<String, Map<String, Date>>();

	StandInVault(StandInBackend backend) {
		this.backend = backend;
	}

	/** The seed nests each tag's values under it ("values"); they become tag values of their own, with ids. */
	@SuppressWarnings("unchecked")
	void books() {
		for (JSONObject tag : backend.entities("tag")) {
			JSONArray values = (JSONArray) tag.remove("values");
			if (values == null)
				continue;
			tag.putIfAbsent("type", "string");
			tag.putIfAbsent("tier", 0);
			for (int i = 0; i < values.size(); i++) {
				JSONObject tv = (JSONObject) values.get(i);
				tv.put("id", StandInBackend.newID());
				tv.put("tag", tag.get("id"));
				tv.putIfAbsent("order", i);
				backend.entities("tagvalue").add(tv);
			}
		}
	}

	/** The answer to a GraphQL field of the vault, else NONE. */
	Object answer(String name, JSONObject args, JSONObject caller) {
		if (!FIELDS.contains(name))
			return NONE;
		books();
		switch (name) {
		case "tags":
			return backend.entities("tag");
		case "tagvalues":
			return backend.entities("tagvalue");
		case "mediaqualities":
			return backend.entities("mediaquality");
		case "title":
			List<JSONObject> titles = titles(args, caller);
			return titles.isEmpty() ? null : titles.get(0);
		case "titles":
			return titles(args, caller);
		case "recenttitles":
			return recentTitles(caller, args.get("count"));
		case "media":
			List<JSONObject> medias = medias(args);
			return medias.isEmpty() ? null : medias.get(0);
		case "medias":
			return medias(args);
		case "mediatagvalues":
			return mediaTagValues(args);
		case "proxy":
			for (JSONObject p : backend.entities("proxy"))
				if (same(p.get("title"), args.get("title")) && same(p.get("media"), args.get("media"))
						&& (args.get("type") == null || same(p.get("type"), args.get("type")))
						&& (args.get("variant") == null || same(p.get("variant"), args.get("variant"))))
					return p;
			return null;
		case "createTitle":
			return createTitle(args, caller);
		case "createMedia":
			return createMedia(args, caller);
		case "editMedia":
			return editMedia(args);
		case "createProxy":
			return createProxy(args, caller);
		case "deleteProxy":
			return deleteProxy(args);
		case "deleteMedia":
			return deleteMedia(args, caller);
		}
		// editTitle, deleteTitle
		JSONObject e = known("title", args.get("id"));
		if (name.equals("deleteTitle")) {
			backend.entities("title").remove(e);
			backend.entities("media").removeIf(m -> e.get("id").equals(m.get("title")));
		} else {
			for (Object k : args.keySet())
				if (!k.equals("id"))
					e.put(k, args.get(k));
			e.put("mrev", ((Number) e.getOrDefault("mrev", 0L)).longValue() + 1);
			e.put("modified", new Date());
		}
		return answer("title", e);
	}

	@SuppressWarnings("unchecked")
	static JSONObject answer(String scope, JSONObject e) {
		JSONObject r = new JSONObject();
		r.put("success", true);
		r.put(scope, e);
		return r;
	}

	static boolean same(Object a, Object b) {
		return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
	}

	// ---------------------------------------------------------------- tags

	JSONObject tag(Object id_or_name) {
		JSONObject tag = backend.findOne("tag", "id", id_or_name);
		return tag != null ? tag : backend.findOne("tag", "name", id_or_name);
	}

	/** Tag name -> value of a list "<tag value id>,<tag id or name>:<value>,…", as createMedia and editMedia send it. */
	@SuppressWarnings("unchecked")
	JSONObject parseTags(Object tags) {
		JSONObject r = new JSONObject();
		if (tags != null)
			for (String item : tags.toString().split(",")) {
				item = item.trim();
				if (item.isEmpty())
					continue;
				JSONObject tv = backend.findOne("tagvalue", "id", item);
				int colon = item.indexOf(':');
				JSONObject tag = tv != null ? tag(tv.get("tag")) : colon > 0 ? tag(item.substring(0, colon)) : null;
				if (tag == null)
					throw new IllegalArgumentException("No tag value '" + item + "'");
				r.put(tag.get("name"), tv != null ? tv.get("value") : item.substring(colon + 1));
			}
		return r;
	}

	/** The tags (name -> value) a media keeps in its metadata. */
	@SuppressWarnings("unchecked")
	static JSONObject tags(JSONObject media) {
		JSONObject metadata = (JSONObject) media.get("metadata");
		if (metadata == null)
			media.put("metadata", metadata = new JSONObject());
		JSONObject tags = (JSONObject) metadata.get("tags");
		if (tags == null)
			metadata.put("tags", tags = new JSONObject());
		return tags;
	}

	/** A media's tags as the rows mediatagvalues lists: a tag value's id, or a custom tag's raw value. */
	@SuppressWarnings("unchecked")
	List<JSONObject> mediaTagValues(JSONObject args) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONObject media = backend.findOne("media", "id", args.get("media"));
		if (media == null)
			return r;
		JSONObject tags = tags(media), only = args.get("tag") != null ? tag(args.get("tag")) : null;
		for (Object name : tags.keySet()) {
			JSONObject tag = tag(name);
			if (tag == null || only != null && only != tag)
				continue;
			JSONObject row = new JSONObject();
			row.put("id", media.get("id") + ":" + tag.get("id"));
			row.put("media", media.get("id"));
			row.put("tag", tag.get("id"));
			row.put("type", tag.get("type"));
			for (JSONObject tv : backend.entities("tagvalue"))
				if (tag.get("id").equals(tv.get("tag")) && same(tv.get("value"), tags.get(name)))
					row.put("tagvalue", tv.get("id"));
			if (row.get("tagvalue") == null)
				row.put("value", tags.get(name));
			r.add(row);
		}
		return r;
	}

	// ---------------------------------------------------------------- titles

	/** Titles with the fields the arguments name, each with when the caller last opened it (userAccessed). */
	@SuppressWarnings("unchecked")
	List<JSONObject> titles(JSONObject args, JSONObject caller) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		Map<String, Date> opened = history.getOrDefault(String.valueOf(caller.get("id")), new HashMap<String, Date>());
		for (JSONObject t : backend.entities("title")) {
			boolean match = true;
			for (Object k : args.keySet())
				if (!same(args.get(k), StandInBackend.value(t, (String) k)))
					match = false;
			JSONObject share = backend.find("share", t.get("volume")), shown = new JSONObject(t);
			shown.put("userAccessed", share == null ? null : opened.get(("volume=" + share.get("code") + "/" + t.get("path")).toLowerCase()));
			JSONObject metrics = new JSONObject(); // the side panel's title size: its media's
			long size = 0, count = 0;
			for (JSONObject m : backend.entities("media"))
				if (t.get("id").equals(m.get("title"))) {
					size += Long.parseLong(String.valueOf(m.getOrDefault("size", "0")));
					count++;
				}
			metrics.put("size", size);
			metrics.put("media", count);
			shown.put("metrics", metrics);
			if (match)
				r.add(shown);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	JSONObject createTitle(JSONObject args, JSONObject caller) {
		JSONObject title = new JSONObject(args);
		title.put("id", StandInBackend.newID());
		title.put("created", new Date());
		title.put("creator", caller.get("code"));
		title.put("mrev", 0L);
		title.put("proxies", new JSONObject());
		boolean populate = Boolean.TRUE.equals(title.remove("populate"));
		backend.entities("title").add(title);
		// The app only checks that the folder is free; the backend has a server of the volume make it, and with
		// "populate" the template: the folders of the media types, where ingest puts untagged media
		JSONObject mkdir = new JSONObject();
		JSONArray folders = new JSONArray();
		folders.add("share=" + title.get("volume") + "/" + title.get("path"));
		for (JSONObject tv : backend.entities("tagvalue"))
			if (populate && tv.get("folder") != null
					&& tv.get("tag").equals(tag("type").get("id")))
				folders.add(folders.get(0) + "/" + tv.get("folder"));
		mkdir.put("op", "mkdir");
		mkdir.put("path", folders);
		JSONObject made = backend.clients.fileOp(mkdir, caller);
		if (made.get("message") != null)
			backend.log("title", (String) title.get("id"), 20, "The title's folder was not made: " + made.get("message"));
		return answer("title", title);
	}

	/** The titles a user opened lately, the latest first (user/browsehistory). */
	List<JSONObject> recentTitles(JSONObject caller, Object count) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject t : titles(new JSONObject(), caller))
			if (t.get("userAccessed") != null)
				r.add(t);
		r.sort((a, b) -> ((Date) b.get("userAccessed")).compareTo((Date) a.get("userAccessed")));
		return count == null ? r : r.subList(0, Math.min(r.size(), ((Number) count).intValue()));
	}

	// ---------------------------------------------------------------- media

	/** A media path relative to its title's folder: createMedia is sent the whole "volume=<id>/<title path>/…". */
	static String relative(JSONObject title, Object path) {
		if (path == null)
			return null;
		String p = path.toString().replace('\\', '/'), folder = String.valueOf(title.get("path")).replaceAll("^/+|/+$", "");
		if (p.startsWith("volume=") || p.startsWith("share="))
			p = p.indexOf('/') != -1 ? p.substring(p.indexOf('/') + 1) : "";
		p = p.replaceAll("^/+", "");
		if (p.equals(folder))
			return "";
		return p.startsWith(folder + "/") ? p.substring(folder.length() + 1) : p;
	}

	/** Media of a title (or all), with each tag a tags list names (any of its values) and the search text. */
	List<JSONObject> medias(JSONObject args) {
		JSONObject title = args.get("title") != null ? backend.findOne("title", "id", args.get("title")) : null;
		Map<String, List<String>> wanted = new HashMap<String, List<String>>();
		if (args.get("tags") != null)
			for (String item : args.get("tags").toString().split(",")) {
				JSONObject one = parseTags(item);
				for (Object name : one.keySet())
					wanted.computeIfAbsent(((String) name).toLowerCase(), n -> new ArrayList<String>()).add(String.valueOf(one.get(name)));
			}
		String search = args.get("searchText") != null ? args.get("searchText").toString().toLowerCase() : null;
		List<String> paths = args.get("paths") != null ? Arrays.asList(args.get("paths").toString().split(",")) : null;
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject m : backend.entities("media")) {
			if (args.get("id") != null && !same(args.get("id"), m.get("id")) || args.get("title") != null && !same(args.get("title"), m.get("title")))
				continue;
			if (title != null && (args.get("path") != null && !same(relative(title, args.get("path")), m.get("path"))
					|| paths != null && !paths.contains(m.get("path"))))
				continue;
			Map<String, Object> tags = new HashMap<String, Object>();
			for (Object k : tags(m).keySet())
				tags.put(((String) k).toLowerCase(), tags(m).get(k));
			boolean match = true;
			for (String name : wanted.keySet()) {
				boolean any = false;
				for (String value : wanted.get(name))
					any |= same(value, tags.get(name));
				match &= any;
			}
			if (search != null && !(m.get("name") + " " + m.get("path") + " " + m.getOrDefault("description", "")).toLowerCase().contains(search))
				match = false;
			if (match)
				r.add(m);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	JSONObject createMedia(JSONObject args, JSONObject caller) {
		JSONObject title = known("title", args.get("title"));
		JSONObject media = new JSONObject(args);
		media.remove("tags");
		media.remove("validateChecksum");
		media.put("id", StandInBackend.newID());
		media.put("created", new Date());
		media.put("creator", caller.get("code"));
		String path = args.get("path") == null && args.get("parent") != null ? backend.pipeline.derivedPath(args) : relative(title, args.get("path"));
		media.put("path", path);
		media.put("name", path == null ? null : path.substring(path.lastIndexOf('/') + 1));
		media.putIfAbsent("size", "0");
		media.putIfAbsent("status", "online");
		media.put("proxies", new JSONObject());
		if (!(media.get("metadata") instanceof JSONObject))
			media.put("metadata", new JSONObject());
		tags(media).putAll(parseTags(args.get("tags")));
		backend.entities("media").add(media);
		return answer("media", media);
	}

	/** editMedia(id, tags) sets all tags; editMedia(id, tag, value) one tag: a tag value's id, a raw value, or "" to clear it. */
	@SuppressWarnings("unchecked")
	JSONObject editMedia(JSONObject args) {
		JSONObject media = known("media", args.get("id"));
		JSONObject tags = tags(media);
		if (args.containsKey("tags")) {
			tags.clear();
			tags.putAll(parseTags(args.get("tags")));
		}
		if (args.get("tag") != null) {
			JSONObject tag = tag(args.get("tag"));
			if (tag == null)
				throw new IllegalArgumentException("No tag '" + args.get("tag") + "'");
			JSONObject tv = backend.findOne("tagvalue", "id", args.get("value"));
			String value = tv != null ? (String) tv.get("value") : (String) args.get("value");
			for (Object k : tags.keySet().toArray())
				if (same(k, tag.get("name")))
					tags.remove(k);
			if (value != null && !value.isEmpty())
				tags.put(tag.get("name"), value);
		}
		for (Object k : args.keySet())
			if (!Arrays.asList("id", "tags", "tag", "value").contains(k))
				media.put(k, args.get(k));
		media.put("modified", new Date());
		return answer("media", media);
	}

	/** A media's file as the address "volume=<share id>/<title path>/<media path>". */
	String address(JSONObject media) {
		JSONObject title = backend.findOne("title", "id", media.get("title"));
		return "volume=" + title.get("volume") + "/" + ASUtil.prettyJoinPaths(String.valueOf(title.get("path")), String.valueOf(media.get("path")), "/");
	}

	/** An address "volume=<share id or code>/<path>" as "<share id>/<path>", else null. */
	String place(Object address) {
		if (!StandInAddresses.isSharePath(address))
			return null;
		String s = address.toString().replace('\\', '/'), rest = s.indexOf('/') != -1 ? s.substring(s.indexOf('/') + 1) : "";
		JSONObject share = backend.find("share", s.substring(s.indexOf('=') + 1, s.indexOf('/') != -1 ? s.indexOf('/') : s.length()));
		return share == null ? null : share.get("id") + "/" + rest.replaceAll("^/+|/+$", "");
	}

	/** After a file operation (workspace/file): the media whose file, or folder, was renamed or moved lie at the new place. */
	@SuppressWarnings("unchecked")
	JSONObject fileOp(JSONObject data, JSONObject result) {
		String from = place(data.get("path")), to = place(data.get("path_dest"));
		if (result.get("message") != null || from == null || to == null || !"rename".equals(data.get("op")) && !"move".equals(data.get("op")))
			return result;
		for (JSONObject m : backend.entities("media")) {
			String at = place(address(m));
			if (at.equalsIgnoreCase(from) || at.toLowerCase().startsWith(from.toLowerCase() + "/")) {
				String path = relative(backend.findOne("title", "id", m.get("title")), "volume=" + to + at.substring(from.length()));
				m.put("path", path);
				m.put("name", path.substring(path.lastIndexOf('/') + 1));
				m.put("modified", new Date());
			}
		}
		return result;
	}

	/** deleteMedia(id, deleteMode): "restore" moves the file to the title's Untagged folder, "delete" deletes it, "leave" leaves it. */
	@SuppressWarnings("unchecked")
	JSONObject deleteMedia(JSONObject args, JSONObject caller) {
		JSONObject media = known("media", args.get("id"));
		JSONObject title = backend.findOne("title", "id", media.get("title")), op = new JSONObject();
		String untagged = "volume=" + title.get("volume") + "/" + ASUtil.prettyJoinPaths(String.valueOf(title.get("path")), "Untagged", "/");
		op.put("path", address(media));
		if ("restore".equals(args.get("deleteMode")) && !String.valueOf(media.get("path")).startsWith("Untagged/")) {
			JSONObject mkdir = new JSONObject();
			mkdir.put("op", "mkdir");
			mkdir.put("path", untagged);
			backend.clients.fileOp(mkdir, caller);
			op.put("op", "move");
			op.put("path_dest", untagged + "/" + media.get("name"));
		} else if ("delete".equals(args.get("deleteMode")))
			op.put("op", "delete");
		JSONObject done = op.get("op") != null ? backend.clients.fileOp(op, caller) : new JSONObject();
		if (done.get("message") != null)
			throw new IllegalArgumentException("The media's file: " + done.get("message"));
		backend.entities("media").remove(media);
		return answer("media", media);
	}

	/** The medias' quality checks (PUT workspace/media/quality/edit): kept in the media's metadata.qualities. */
	@SuppressWarnings("unchecked")
	JSONObject editQuality(JSONObject data) {
		JSONObject media = backend.findOne("media", "id", data.get("media"));
		JSONObject quality = backend.findOne("mediaquality", "id", data.get("quality"));
		if (media == null || quality == null)
			return StandInBackend.error("No media '" + data.get("media") + "' or quality '" + data.get("quality") + "'!");
		tags(media);
		JSONObject metadata = (JSONObject) media.get("metadata");
		JSONArray qualities = (JSONArray) metadata.get("qualities");
		if (qualities == null)
			metadata.put("qualities", qualities = new JSONArray());
		JSONObject check = null;
		for (Object o : qualities)
			if (same(((JSONObject) o).get("id"), quality.get("id")))
				check = (JSONObject) o;
		if (Boolean.TRUE.equals(data.get("remove"))) {
			qualities.remove(check);
			return new JSONObject();
		}
		if (check == null) {
			qualities.add(check = new JSONObject());
			check.put("id", quality.get("id"));
			check.put("created", new Date());
		}
		String status = (String) data.get("status");
		check.put("status", status);
		check.put("status_hr", quality.get("name") + ": " + status);
		if (data.get("message") != null)
			check.put("message", data.get("message"));
		check.put(status.equals("failed") ? "failed" : status.equals("queued") || status.equals("running") ? "started" : "finished", new Date());
		media.put("modified", new Date());
		return new JSONObject();
	}

	// ---------------------------------------------------------------- proxies

	/** A title's or media's proxy of a type and variant, its data sent base64; the owner's proxies as text: {i: {lr: {id, url, …}}}. */
	@SuppressWarnings("unchecked")
	JSONObject createProxy(JSONObject args, JSONObject caller) {
		JSONObject owner = owner(args);
		deleteProxy(args);
		JSONObject proxy = new JSONObject();
		proxy.put("id", StandInBackend.newID());
		for (String k : new String[] { "title", "media", "type", "variant", "filename" })
			proxy.put(k, args.get(k));
		proxy.put("status", args.getOrDefault("status", "online"));
		proxy.put("created", new Date());
		proxy.put("creator", caller.get("code"));
		if (args.get("data") != null) {
			byte[] data = Base64.getDecoder().decode(args.get("data").toString());
			proxy_data.put((String) proxy.get("id"), data);
			proxy.put("size", (long) data.length);
		}
		proxy.put("url", "http://127.0.0.1:" + backend.server.getAddress().getPort() + "/proxies/" + proxy.get("id") + "/"
				+ (proxy.get("filename") != null ? proxy.get("filename") : "proxy.jpg"));
		backend.entities("proxy").add(proxy);
		JSONObject entry = new JSONObject(proxy);
		proxies(owner).computeIfAbsent(key(args.get("type")), k -> new JSONObject());
		((JSONObject) proxies(owner).get(key(args.get("type")))).put(args.get("variant"), entry);
		JSONObject r = answer("proxy", proxy);
		r.put("proxies", ASUtil.serializeJSON((JSONObject) StandInBackend.copy(proxies(owner))).toJSONString()); // as text
		return r;
	}

	@SuppressWarnings("unchecked")
	JSONObject deleteProxy(JSONObject args) {
		JSONObject owner = owner(args), variants = (JSONObject) proxies(owner).get(key(args.get("type")));
		JSONObject gone = variants != null ? (JSONObject) variants.remove(args.get("variant")) : null;
		if (variants != null && variants.isEmpty())
			proxies(owner).remove(key(args.get("type")));
		if (gone != null) {
			backend.entities("proxy").remove(backend.findOne("proxy", "id", gone.get("id")));
			proxy_data.remove(gone.get("id"));
		}
		JSONObject r = answer("proxy", gone);
		r.put("proxies", ASUtil.serializeJSON((JSONObject) StandInBackend.copy(proxies(owner))).toJSONString()); // as text
		return r;
	}

	/** The title or media of an id, else the error that the app shows. */
	JSONObject known(String scope, Object id) {
		JSONObject e = backend.findOne(scope, "id", id);
		if (e == null)
			throw new IllegalArgumentException("No " + scope + " with id '" + id + "'");
		return e;
	}

	JSONObject owner(JSONObject args) {
		JSONObject owner = args.get("title") != null ? backend.findOne("title", "id", args.get("title"))
				: backend.findOne("media", "id", args.get("media"));
		if (owner == null)
			throw new IllegalArgumentException("No title or media with id '" + args.getOrDefault("title", args.get("media")) + "'");
		return owner;
	}

	@SuppressWarnings("unchecked")
	static JSONObject proxies(JSONObject owner) {
		if (!(owner.get("proxies") instanceof JSONObject))
			owner.put("proxies", new JSONObject());
		return (JSONObject) owner.get("proxies");
	}

	/** ASProxy.typeToKey. */
	static String key(Object type) {
		int t = type == null ? 0 : ((Number) type).intValue();
		return t >= 0 && t <= 4 ? "ivasu".substring(t, t + 1) : "?";
	}

	// ---------------------------------------------------------------- REST and pages

	/** The vault's REST calls, else null. */
	@SuppressWarnings("unchecked")
	JSONObject rest(String method, String uri, JSONObject data, String id, JSONObject caller) {
		books();
		if (uri.equals("workspace/media/quality/edit"))
			return editQuality(data);
		if (uri.equals("user/browsehistory")) {
			Map<String, Date> opened = history.computeIfAbsent(String.valueOf(id != null ? id : caller.get("id")), u -> new HashMap<String, Date>());
			if (data.get("path") != null)
				opened.put(data.get("path").toString().toLowerCase(), new Date());
			JSONObject r = new JSONObject();
			r.put("result", new JSONArray());
			((JSONArray) r.get("result")).addAll(opened.keySet());
			return r;
		}
		return null;
	}

	/** Serves the data of a proxy the app sent (/proxies/<id>/<file name>) and the page of a stream or delivery
	 * (/streams/<job id>/edit); false for other paths and proxies. */
	boolean page(HttpExchange ex, String path) throws Exception {
		String[] segs = path.replaceAll("^/+", "").split("/");
		byte[] out;
		String type = "text/html; charset=utf-8";
		synchronized (backend) {
			if (segs[0].equals("proxies") && segs.length == 3 && proxy_data.containsKey(segs[1])) {
				out = proxy_data.get(segs[1]);
				JSONObject proxy = backend.findOne("proxy", "id", segs[1]);
				type = proxy != null && String.valueOf(proxy.get("filename")).matches("(?i).*\\.png") ? "image/png" : "image/jpeg";
			} else if (segs.length == 3 && (segs[0].equals("streams") || segs[0].equals("outbound")) && segs[2].equals("edit")) {
				JSONObject job = backend.findOne("job", "id", segs[1]);
				out = job == null ? null : jobPage(segs[0].equals("streams") ? "Stream" : "Delivery", job).getBytes(StandardCharsets.UTF_8);
			} else
				return false;
		}
		int status = out != null ? 200 : 404;
		if (out == null)
			out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
		return true;
	}

	/** A page on a stream's or delivery's job: its state and each item, with its media and its title. */
	String jobPage(String what, JSONObject job) {
		StringBuilder s = new StringBuilder("<html><head><title>" + what + " " + job.get("code") + "</title></head><body>");
		s.append("<h1>" + what + " " + esc(job.get("code")) + "</h1><p>Status: " + esc(job.get("status")) + ", size: " + esc(job.get("size"))
				+ " bytes, expires: " + esc(job.get("expires")) + ", created by " + esc(job.get("user")) + "</p><table>");
		s.append("<tr><th>Item</th><th>Media</th><th>Title</th><th>Size</th><th>Stream</th></tr>");
		Object tasks = job.get("tasks");
		if (tasks instanceof JSONObject)
			for (Object k : ((JSONObject) tasks).keySet()) {
				JSONObject task = (JSONObject) ((JSONObject) tasks).get(k);
				JSONObject media = backend.findOne("media", "id", task.get("media"));
				JSONObject title = media != null ? backend.findOne("title", "id", media.get("title")) : null;
				s.append("<tr><td>" + esc(task.get("source")) + "</td><td>" + esc(media != null ? media.get("name") : "") + "</td><td>"
						+ esc(title != null ? title.get("name") : "") + "</td><td>" + esc(task.get("size")) + "</td><td>"
						+ (Boolean.TRUE.equals(task.get("stream")) ? "yes" : "no") + "</td></tr>");
			}
		return s.append("</table></body></html>").toString();
	}

	static String esc(Object o) {
		return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
