package com.ixtaro.gui.job.party.common;

import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * A source or destination of a job (workspace, site, user or client), built from the party data the client receives.
 */
public class ASParty {

	public static final int SCOPE_ENUM_WORKSPACE = 1;
	public static final int SCOPE_ENUM_SITE = 2;
	public static final int SCOPE_ENUM_USER = 3;
	public static final int SCOPE_ENUM_CLIENT = 4;

	public String id;
	public String code;
	public String ident;															// <scope>:<code or id>, remembered in settings
	public int type;
	public boolean local;															// This computer
	public String submit_type;														// Overrides the submit type when set
	public ArrayList<JSONObject> sharepaths;										// Locally mapped shares {share, path, read, write}

	String scope;
	boolean browse;
	boolean mirror_paths;

	@SuppressWarnings("unchecked")
	public ASParty(int type, String scope, JSONObject d) {
		this.type = type;
		this.scope = scope;
		id = ASUtil.jsonGetString(d, "id");
		code = ASUtil.jsonGetString(d, "code");
		ident = ASUtil.jsonGetString(d, "ident", scope != null ? scope + ":" + getRef() : null);
		submit_type = ASUtil.jsonGetString(d, "submit_type");
		sharepaths = d != null ? (ArrayList<JSONObject>) d.get("sharepaths") : null;
		browse = ASUtil.jsonGetBool(d, "browse", true);
		mirror_paths = ASUtil.jsonGetBool(d, "mirror_paths", true);
	}

	/* Workspaces and sites are referred to by code, users and clients by id. */
	String getRef() {
		return (type == SCOPE_ENUM_WORKSPACE || type == SCOPE_ENUM_SITE) ? code : id;
	}

	public boolean browseEnabled() {
		return browse;
	}

	public boolean mirrorPathsEnabled() {
		return mirror_paths;
	}

	/**
	 * @return The share path entry mapping the share (or volume) of the file at this party, null if none.
	 */
	public JSONObject getSharePathConfig(ASFile file) {
		if (sharepaths == null || file == null) return null;
		String share = file.share != null ? file.share : file.volume;
		if (share == null) return null;
		for (JSONObject spe : sharepaths) {
			if (!ASUtil.jsonGetBool(spe, "enable", true)) continue;
			if (share.equalsIgnoreCase(ASUtil.jsonGetString(spe, "share"))) return spe;
		}
		return null;
	}

	/**
	 * Task source/destination JSON for a job.
	 * 
	 * @param file Path at this party, can be null
	 * @param with_party Add the party (<scope>: <code or id>)
	 * @param with_path Add the path
	 * @param share_relative Place the file by its volume, share, share path and path in the share (mirrored paths, a
	 *            share browsed at the party); else by its absolute path when it has one (a file of this computer)
	 */
	@SuppressWarnings("unchecked")
	public Object compileTaskParty(ASFile file, boolean with_party, boolean with_path, boolean share_relative) {
		JSONObject result = new JSONObject();
		if (with_party) result.put(scope, getRef());
		if (file != null) {
			boolean in_share = share_relative || file.path_abs == null;
			if (in_share) {
				if (file.volume != null) result.put("volume", file.volume);
				if (file.share != null) result.put("share", file.share);
				if (file.share_path != null) result.put("s_path", file.share_path);
			}
			if (with_path) {
				if (in_share && file.path != null) result.put("path", file.path);
				if (!in_share) result.put("path_abs", file.path_abs);
			}
		}
		return result;
	}

}
