package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASPermissions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.base.ASEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A share of the workspace: a volume (storage root), a host, a shared folder beneath a volume, a user's home share
 * or a collection of files.
 */
public class ASShare extends ASEntity implements Serializable, Comparable<ASShare> {

	private static final long serialVersionUID = -6520741538197468322L;

	// Types
	public static final String TYPE_VOLUME = "volume";
	public static final String TYPE_FOLDER = "folder";
	public static final String TYPE_HOME = "home";
	public static final String TYPE_COLLECTION = "collection";
	public static final String TYPE_HOST = "host";

	// States
	public static final String STATUS_ENABLED = "enabled";
	public static final String STATUS_DISABLED = "disabled";
	public static final String STATUS_OFFLINE = "offline";
	public static final String STATUS_OFFLINE_DISABLED = "disabled-offline";

	public static String[] ATTRIBUTES = new String[] {
			"id",
			"code",
			"name",
			"type",
			"status",
			"description",
			"parent",
			"parentHr",
			"path",
			"pathNative",
			"paths",
			"queue",
			"default",
			"required",
			"settings",
			"permissions",
			"metrics",
			"created" };

	public String id;
	public String code;
	public String name;
	public String type;
	public String status;
	public String description;
	public String parent;
	public String parent_hr;
	public String path;
	public String path_native;
	public String queue;
	public boolean is_default;
	public boolean required;
	public Date created;
	public HashMap<String, String> paths;
	public JSONObject settings;
	public JSONObject metrics;
	public ArrayList<ASACL> acls;
	private ASPermissions permissions;

	public ASShare(JSONObject share_data) {
		this.setData(share_data);
	}

	public void setData(JSONObject d) {
		try {
			this.id = ASUtil.jsonGetString(d, "id");
			this.code = ASUtil.jsonGetString(d, "code");
			this.name = ASUtil.jsonGetString(d, "name");
			this.type = ASUtil.jsonGetString(d, "type");
			this.status = ASUtil.jsonGetString(d, "status");
			this.description = ASUtil.jsonGetString(d, "description");
			this.parent = ASUtil.jsonGetString(d, "parent");
			this.parent_hr = ASUtil.jsonGetString(d, "parent_hr");
			this.path = ASUtil.jsonGetString(d, "path");
			this.path_native = ASUtil.jsonGetString(d, "path_native");
			this.queue = ASUtil.jsonGetString(d, "queue");
			this.is_default = ASUtil.jsonGetBool(d, "default");
			this.required = ASUtil.jsonGetBool(d, "required");
			this.created = ASUtil.jsonGetDate(d, "created");
			this.paths = new HashMap<String, String>();
			Object o_paths = d.get("paths");
			if (o_paths instanceof JSONObject) {
				for (Object key : ((JSONObject) o_paths).keySet()) {
					Object value = ((JSONObject) o_paths).get(key);
					if (value != null)
						this.paths.put((String) key, value.toString());
				}
			} else if (o_paths instanceof String) {
				// The CLI form: "mac=/Volumes/x,windows=X:\,..."
				for (String part : ((String) o_paths).split(",")) {
					int idx = part.indexOf("=");
					if (0 < idx)
						this.paths.put(part.substring(0, idx).trim(), part.substring(idx + 1).trim());
				}
			}
			this.settings = ASUtil.jsonGetJSON(d, "settings");
			this.metrics = ASUtil.jsonGetJSON(d, "metrics");
			JSONObject permissions_data = ASUtil.jsonGetJSON(d, "permissions");
			if (permissions_data == null)
				permissions_data = ASUtil.jsonGetJSON(this.metrics, "permissions");
			this.permissions = new ASPermissions(permissions_data);
		} catch (Throwable t) {
			ASCommon.warning(t);
			throw new Error("The supplied share JSON data has wrong format: " + d);
		}
	}

	// ================================================================================ Type and status

	public boolean isVolume() {
		return TYPE_VOLUME.equalsIgnoreCase(this.type);
	}

	public boolean isCollection() {
		return TYPE_COLLECTION.equalsIgnoreCase(this.type);
	}

	public boolean isHomeShare() {
		return TYPE_HOME.equalsIgnoreCase(this.type);
	}

	public boolean isEnabled() {
		return STATUS_ENABLED.equalsIgnoreCase(this.status) || STATUS_OFFLINE.equalsIgnoreCase(this.status);
	}

	public String strType() {
		return ASShare.strType(this.type);
	}

	/** Human readable name of a share type, as in "Really delete shared folder 'x'?". */
	public static String strType(String type) {
		if (TYPE_VOLUME.equalsIgnoreCase(type))
			return "volume";
		else if (TYPE_FOLDER.equalsIgnoreCase(type))
			return "shared folder";
		else if (TYPE_HOME.equalsIgnoreCase(type))
			return "home share";
		else if (TYPE_COLLECTION.equalsIgnoreCase(type))
			return "collection";
		else if (TYPE_HOST.equalsIgnoreCase(type))
			return "host";
		return "share";
	}

	public ASPermissions getPermissions() {
		return this.permissions;
	}

	// ================================================================================ Paths

	/** The path of this volume on this platform (os key of paths), or null. */
	public String getPlatformPath() {
		return this.paths.get(ASUtil.getOS());
	}

	/** The path of this share on this machine: the backend's native path, else the platform path. */
	public String getNativePath() {
		if (this.path_native != null && 0 < this.path_native.length())
			return ASUtil.normalizePath(this.path_native);
		return ASUtil.normalizePath(this.getPlatformPath());
	}

	/** The path to show for this share: its path on this machine if known, else its path beneath the volume. */
	public String getPath() {
		String result = this.getNativePath();
		return result != null ? result : this.path;
	}

	/**
	 * Returns the volume path prefix that the given local path lies beneath, or null if it is not within this volume.
	 */
	public String getPrefix(String local_path) {
		if (local_path == null)
			return null;
		String path_normalized = ASUtil.normalizePath(local_path).toLowerCase().trim();
		for (String path_ident : this.paths.keySet()) {
			String prefix = ASUtil.normalizePath(this.paths.get(path_ident)).trim();
			if (0 < prefix.length() && path_normalized.startsWith(prefix.toLowerCase()))
				return prefix;
		}
		return null;
	}

	// ================================================================================ Collections

	/**
	 * Adds files to this collection share.
	 *
	 * @return An error message, or null if the files were added.
	 */
	@SuppressWarnings("unchecked")
	public String addFiles(ArrayList<ASFile> files) {
		JSONArray entries = new JSONArray();
		for (ASFile file : files) {
			JSONObject entry = new JSONObject();
			entry.put("volume", file.volume);
			entry.put("share", file.share);
			entry.put("path", file.path);
			entry.put("directory", file.is_dir());
			if (-1 < file.size)
				entry.put("size", file.size);
			if (file.media != null)
				entry.put("media", file.media);
			if (file.title != null)
				entry.put("title", file.title);
			entries.add(entry);
		}
		JSONObject d = new JSONObject();
		d.put("add", entries);
		JSONObject response = ASCommon.eventPUT("share/edit/files", d, this.id);
		return ASCommon.getEventResponseMessage(response, true);
	}

	// ================================================================================ Statics

	public static ArrayList<JSONObject> fetchShares(String type) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("type", type));
		return ASShare.fetchShares(vars, ASShare.ATTRIBUTES);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<JSONObject> fetchShares(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("shares", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		return (ArrayList<JSONObject>) result.get("shares");
	}

	/** The single share matching the variables (e.g. code), or null if there is none. */
	public static JSONObject fetchShare(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("share", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		return ASUtil.jsonGetJSON(result, "share");
	}

	// ================================================================================ Misc

	@Override
	public int compareTo(ASShare other) {
		return String.valueOf(this.toString()).compareToIgnoreCase(String.valueOf(other.toString()));
	}

	public String toString() {
		return this.name != null ? this.name : this.code;
	}

}
