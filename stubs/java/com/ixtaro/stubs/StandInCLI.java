package com.ixtaro.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import com.ixtaro.common.ASUtil;

/**
 * What the stand-in backend does for the command line's settings, metadata and edits: an entity's settings
 * are its config.settings (where the daemon reads them), its external metadata its own metadata and the
 * internal a book by its id, edits name sites, queues and clearances as the CLI gives them.
 */
@SuppressWarnings("unchecked")
class StandInCLI {

	/** The book of settings or metadata that a call ({scope, ident, internal, merge}) names: an entity's settings are its
	 * config.settings, its external metadata its own metadata; a workspace not named is the caller's. */
	static JSONObject book(StandInBackend backend, Map<String, JSONObject> books, JSONObject data, boolean settings) {
		String scope = String.valueOf(data.get("scope")).replaceFirst(".*/", ""); // workspace/site: a site
		JSONObject e = backend.find(scope, data.get("ident"));
		if (e == null && scope.equals("workspace"))
			e = backend.monitor.workspace(null);
		String book = scope + ":" + (e != null ? e.get("id") : data.get("ident"));
		if (settings && e != null)
			return own(own(e, "config"), "settings");
		JSONObject external = e != null ? own(e, "metadata") : books.computeIfAbsent(book, b -> new JSONObject());
		if (settings || !ASUtil.jsonGetBool(data, "internal"))
			return external;
		JSONObject internal = books.computeIfAbsent(book + ":internal", b -> new JSONObject());
		if (!ASUtil.jsonGetBool(data, "merge"))
			return internal;
		JSONObject merged = new JSONObject(internal); // external merged onto internal, for reading
		merged.putAll(external);
		return merged;
	}

	/** An entity's object of a name, made if missing. */
	static JSONObject own(JSONObject e, String name) {
		e.putIfAbsent(name, new JSONObject());
		return ASUtil.jsonGetJSON(e, name);
	}

	/** The role the app reads for a clearance the CLI gives (client, employee, admin). */
	static String role(Object clearance) {
		return clearance == null || "client".equals(clearance) ? "standard" : clearance.toString();
	}

	/** Readies an edit of entities as the CLI words it; null, or the error. */
	static JSONObject edit(StandInBackend backend, String scope, JSONObject data, List<JSONObject> matches) {
		if (scope.equals("share") && "-".equals(data.get("queue"))) {
			data.remove("queue"); // '-' removes the queue constraint
			for (JSONObject e : matches)
				e.remove("queue");
		} else if (scope.equals("client") && data.get("site") != null) {
			// 'hq' is the main site; sites are kept by id
			JSONObject site = "hq".equals(data.get("site")) ? backend.findOne("site", "main", true) : backend.find("site", data.get("site"));
			if (site == null)
				return StandInBackend.error("No site matches '" + data.get("site") + "'!");
			data.put("site", site.get("id"));
		} else if (scope.equals("user") && data.get("clearance") != null) {
			data.put("role", role(data.get("clearance")));
		}
		return null;
	}

	/** The shares to delete: those named and, for volumes, their sub shares. */
	static List<JSONObject> withSubShares(StandInBackend backend, List<JSONObject> shares) {
		List<JSONObject> all = new ArrayList<JSONObject>(shares);
		for (int i = 0; i < all.size(); i++)
			for (JSONObject e : backend.entities("share"))
				if (!all.contains(e) && e.get("parent") != null
						&& (e.get("parent").equals(all.get(i).get("id")) || e.get("parent").equals(all.get(i).get("code"))))
					all.add(e);
		return all;
	}
}
