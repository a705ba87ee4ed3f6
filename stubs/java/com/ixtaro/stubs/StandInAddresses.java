package com.ixtaro.stubs;

import java.io.File;

import org.json.simple.JSONObject;

import com.ixtaro.common.ASUtil;

/**
 * The addresses that tasks and file operations give as strings, resolved to a party (which
 * {@link StandInClients#clientOf} turns into the client that serves it) and a place at that party:
 * <ul>
 * <li>{@code share=<id|code>/path}, {@code volume=<id|code>/path} (and folder=, collection=, home=): a path
 * in a share, as {volume, [share, s_path], path} at the share's site, else the workspace;</li>
 * <li>{@code <client|user|workspace|site>:<id or code>:<path>}, {@code <user, client, workspace or site
 * code>:<path>}, where the path may be a share path as above;</li>
 * <li>{@code <workspace code>[/path]}: the workspace's drop-off, an ixtaro/ folder of the default share;</li>
 * <li>any other string: a path of the job's user.</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
class StandInAddresses {

	static final String[] SHARE_FORMS = { "share=", "volume=", "folder=", "collection=", "home=" };
	/** Drop-off transfers without a share land in this folder of the default share (`share create --default`). */
	static final String DROPOFF = "ixtaro";

	final StandInClients clients;

	StandInAddresses(StandInClients clients) {
		this.clients = clients;
	}

	static boolean isSharePath(Object s) {
		if (!(s instanceof String))
			return false;
		for (String form : SHARE_FORMS)
			if (((String) s).toLowerCase().startsWith(form))
				return true;
		return false;
	}

	/**
	 * A task's source or destination given as a string, as {party, [volume, share, s_path], path}, or an error.
	 * A destination (source given) that is not a file of the source's name is the folder to put the source into.
	 */
	JSONObject endpoint(String s, JSONObject job, JSONObject source) {
		JSONObject end = new JSONObject();
		String ident = null, path = s;
		int i = s.indexOf(':');
		if (!isSharePath(s) && 3 < i) {
			ident = s.substring(0, i);
			path = s.substring(i + 1);
		}
		int j = path.indexOf(':');
		String workspace = String.valueOf(clients.backend.workspace().get("code"));
		if (ident != null && StandInClients.PARTIES.contains(ident) && 0 < j) {
			end.put(ident, path.substring(0, j));
			path = path.substring(j + 1);
		} else if (ident != null) {
			if (clients.client(ident) != null)
				end.put("client", clients.client(ident).get("id"));
			else if (clients.user(ident) != null)
				end.put("user", clients.user(ident).get("id"));
			else if (ident.equalsIgnoreCase(workspace))
				end.put("workspace", ident);
			else if (clients.site(ident) != null)
				end.put("site", ident);
			else
				end.put("client", ident);
		}
		String[] segments = path.replace('\\', '/').split("/", 2);
		if (isSharePath(path)) {
			JSONObject at = share(path);
			if (at.containsKey("message"))
				return at;
			JSONObject share = (JSONObject) at.remove("entity");
			end.putAll(at);
			if (ident == null)
				end.put(share.get("site") != null ? "site" : "workspace", share.get("site") != null ? share.get("site") : workspace);
		} else if (ident == null && segments[0].equalsIgnoreCase(workspace)) {
			JSONObject share = defaultVolume();
			if (share == null)
				return StandInBackend.error("No share to drop files off at in workspace " + workspace + "!");
			end.put("workspace", workspace);
			end.putAll(place(share, ASUtil.prettyJoinPaths(DROPOFF, segments.length > 1 ? segments[1] : "", "/")));
		} else {
			if (ident == null)
				end.put("user", job.get("user"));
			end.put("path", path);
		}
		if (source != null) {
			String name = new File(String.valueOf(source.get("path") != null ? source.get("path") : source.get("v_hr"))).getName();
			String into = (String) end.get("path");
			if (into == null || !new File(into.replace('\\', '/')).getName().equals(name))
				end.put("path", into == null || into.isEmpty() ? name : ASUtil.prettyJoinPaths(into, name, into.contains("\\") ? "\\" : "/"));
		}
		return end;
	}

	/**
	 * A file operation's path as an address of the caller, or null for a plain path (on the client given,
	 * else on a server).
	 */
	JSONObject operationEnd(String spec, JSONObject client, JSONObject caller) {
		boolean dropoff = spec.replace('\\', '/').split("/")[0].equalsIgnoreCase(String.valueOf(clients.backend.workspace().get("code")));
		if (!isSharePath(spec) && (client != null || spec.indexOf(':') <= 3 && !dropoff))
			return null;
		JSONObject as = new JSONObject();
		as.put("user", caller.get("id"));
		return endpoint(spec, as, null);
	}

	/** A party given as JSON whose path is a share address (a publish's destination): placed in that share instead. */
	JSONObject sharePath(JSONObject end) {
		for (String k : new String[] { "path_abs", "path" })
			if (isSharePath(end.get(k))) {
				JSONObject at = share((String) end.get(k));
				if (at.containsKey("message"))
					return at;
				at.remove("entity");
				end.remove("path_abs");
				end.remove("path");
				end.putAll(at);
				break;
			}
		return end;
	}

	/** A mirrored task's destination lies in the source's share at the source's path (the daemon joins them). */
	static void mirror(JSONObject task, JSONObject src, JSONObject dst) {
		if (!ASUtil.jsonGetBool(task, "mirror_paths") || src.get("volume") == null)
			return;
		for (String k : new String[] { "volume", "share", "s_path", "v_hr", "path" })
			dst.remove(k);
		for (String k : new String[] { "volume", "share", "s_path", "v_hr" })
			if (src.get(k) != null)
				dst.put(k, src.get(k));
	}

	/** "share=<id|code>[/path]" (or volume=, …) as {volume, [share, s_path], v_hr, path, entity: the share}, or an error. */
	JSONObject share(String s) {
		String rest = s.substring(s.indexOf('=') + 1).replace('\\', '/');
		int slash = rest.indexOf('/');
		String ref = slash != -1 ? rest.substring(0, slash) : rest, path = slash != -1 ? rest.substring(slash + 1) : "";
		JSONObject share = ref.equalsIgnoreCase("(default)") ? defaultVolume() : clients.backend.find("share", ref);
		if (share == null)
			share = clients.backend.findOne("share", "name", ref);
		if (share == null)
			return StandInBackend.error("No share matches '" + ref + "'!");
		JSONObject r = place(share, path);
		r.put("entity", share);
		return r;
	}

	/** A path in a share as the daemons read it: {volume, [share, s_path: the share's folder in the volume], path}. */
	JSONObject place(JSONObject share, String path) {
		JSONObject r = new JSONObject(), volume = share;
		String s_path = "";
		while (volume.get("paths") == null && volume.get("parent") != null && clients.backend.find("share", volume.get("parent")) != null) {
			s_path = ASUtil.prettyJoinPaths(String.valueOf(volume.getOrDefault("path", "")), s_path, "/");
			volume = clients.backend.find("share", volume.get("parent"));
		}
		r.put("volume", volume.get("id"));
		r.put("v_hr", volume.get("code"));
		if (volume != share) {
			r.put("share", share.get("id"));
			r.put("s_path", s_path.replaceAll("^/+|/+$", ""));
		}
		if (path != null && !path.replaceAll("/+", "").isEmpty())
			r.put("path", path.replaceAll("^/+", ""));
		return r;
	}

	/** The share flagged default, else the first volume. */
	JSONObject defaultVolume() {
		JSONObject first = null;
		for (JSONObject share : clients.volumes()) {
			if (ASUtil.jsonGetBool(share, "default"))
				return share;
			if (first == null)
				first = share;
		}
		return first;
	}

	/** Where an address with a share lies on a client: its volume's path on the client's os, joined with s_path and path. */
	String pathOn(JSONObject end, JSONObject client) {
		JSONObject volume = clients.backend.find("share", end.get("volume"));
		String root = volume != null ? clients.volumePath(volume, (String) client.get("os")) : null;
		if (root == null)
			return null;
		for (String k : new String[] { "s_path", "path" })
			if (end.get(k) != null && !String.valueOf(end.get(k)).isEmpty())
				root = root.replaceAll("/+$", "") + "/" + String.valueOf(end.get(k)).replaceAll("^/+", "");
		return root;
	}
}
