package com.ixtaro.stubs;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * The stand-in backend's sharing books: what a user may do on a share (metrics.permissions, from the user's role and
 * the ACLs that name the user on the share or its volume) and the ACL entries as the app lists them (entityHr).
 */
@SuppressWarnings("unchecked")
class StandInSharing {

	static final String[] WRITES = { "write", "mkdir", "rename", "move", "delete" };
	static final String[] STAFF = { "share_create", "share_edit", "share_delete", "acl_create", "acl_edit", "acl_delete" };

	final StandInBackend backend;

	StandInSharing(StandInBackend backend) {
		this.backend = backend;
	}

	/** An ACL being created: its ident (CLI) and entity (app) alike, its target by share id, the entity's name, its creator. */
	void aclCreated(JSONObject acl, JSONObject caller) {
		acl.put("creator", caller.get("code"));
		acl.putIfAbsent("entity", acl.get("ident"));
		acl.putIfAbsent("ident", acl.get("entity"));
		String target = String.valueOf(acl.get("target"));
		JSONObject share = target.startsWith("share:") ? backend.find("share", target.substring(6)) : null;
		if (share != null)
			acl.put("target", "share:" + share.get("id"));
		acl.put("entity_hr", entityHr(acl));
		if (acl.get("path") == null || "/".equals(acl.get("path")))
			acl.put("path", "");
	}

	/** A share or ACL as the asking user sees it. */
	JSONObject shown(String scope, JSONObject e, JSONObject caller) {
		JSONObject r = new JSONObject(e);
		if (scope.equals("acl")) {
			r.put("entityHr", entityHr(e));
			JSONObject share = target(e);
			r.put("targetHr", share != null ? share.get("name") : e.get("target"));
		} else {
			JSONObject metrics = e.get("metrics") instanceof JSONObject ? new JSONObject((JSONObject) e.get("metrics")) : new JSONObject();
			metrics.put("permissions", permissions(e, user(caller)));
			r.put("metrics", metrics);
		}
		return r;
	}

	/** "user:<id or code>" -> the user's code, "role:<role>" -> the role. */
	String entityHr(JSONObject acl) {
		String entity = String.valueOf(acl.get("entity") != null ? acl.get("entity") : acl.get("ident"));
		int i = entity.indexOf(':');
		String scope = i > 0 ? entity.substring(0, i) : "user", ref = entity.substring(i + 1);
		JSONObject named = scope.equals("user") ? backend.find("user", ref) : null;
		return named != null ? (String) named.get("code") : ref;
	}

	JSONObject target(JSONObject acl) {
		String target = String.valueOf(acl.get("target"));
		return target.startsWith("share:") ? backend.find("share", target.substring(6)) : null;
	}

	/** The user a caller is, or whose client it is. */
	JSONObject user(JSONObject caller) {
		return caller == null || caller.get("role") != null ? caller : backend.find("user", caller.get("user"));
	}

	/** ASPermissions of a user on a share: all for an admin; else from the ACLs on the share and on its volume. */
	JSONObject permissions(JSONObject share, JSONObject user) {
		JSONObject p = new JSONObject();
		boolean admin = user != null && "admin".equals(user.get("role")), staff = admin;
		boolean read = admin, write = admin, read_child = admin, write_child = admin;
		Object volume = share.get("parent") != null && share.get("paths") == null ? share.get("parent") : share.get("id");
		for (JSONObject acl : backend.entities("acl")) {
			JSONObject target = target(acl);
			if (user == null || target == null || !names(acl, user))
				continue;
			boolean on_share = target.get("id").equals(share.get("id")), on_volume = target.get("id").equals(volume);
			if (!on_share && !on_volume)
				continue;
			boolean r = "true".equals(String.valueOf(acl.get("read"))), w = "true".equals(String.valueOf(acl.get("write")));
			boolean root = on_volume && !on_share || String.valueOf(acl.getOrDefault("path", "")).replace("/", "").isEmpty();
			read |= root && r;
			write |= root && w;
			read_child |= r;
			write_child |= w;
			staff |= on_volume && !"standard".equals(user.get("role"));
		}
		p.put("read", read);
		p.put("read_child", read_child);
		for (String w : WRITES)
			p.put(w, write);
		p.put("write_child", write_child);
		for (String s : STAFF)
			p.put(s, staff);
		return p;
	}

	static boolean names(JSONObject acl, JSONObject user) {
		String entity = String.valueOf(acl.get("entity") != null ? acl.get("entity") : acl.get("ident"));
		return entity.equalsIgnoreCase("user:" + user.get("id")) || entity.equalsIgnoreCase("user:" + user.get("code"))
				|| entity.equalsIgnoreCase("role:" + user.get("role"));
	}
}
