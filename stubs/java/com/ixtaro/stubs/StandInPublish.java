package com.ixtaro.stubs;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The stand-in for the workspace's publish hook: workspace/publish/preprocess accepts every file given, to be
 * published under its name without extension into the publish/ folder of the default share. It asks for no
 * comment, status, time report or metadata.
 */
@SuppressWarnings("unchecked")
class StandInPublish {

	static final String FOLDER = "publish";

	final StandInBackend backend;

	StandInPublish(StandInBackend backend) {
		this.backend = backend;
	}

	/** {files: [{id, filename, is_dir, size}, …]} -> {result: {files: [{id, ident, path, can_publish, can_upload}]}} */
	JSONObject preprocess(JSONObject data) {
		JSONObject share = backend.clients.addresses.defaultVolume();
		if (share == null)
			return StandInBackend.error("No share to publish into!");
		JSONArray files = new JSONArray();
		for (Object o : data.get("files") instanceof List ? (List<Object>) data.get("files") : new JSONArray()) {
			JSONObject file = (JSONObject) o, entry = new JSONObject();
			String name = String.valueOf(file.get("filename"));
			entry.put("id", file.get("id"));
			entry.put("ident", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			entry.put("path", "share=" + share.get("id") + "/" + FOLDER + "/" + name);
			entry.put("can_publish", true);
			entry.put("can_upload", true);
			files.add(entry);
		}
		JSONObject result = new JSONObject(), r = new JSONObject();
		result.put("files", files);
		r.put("result", result);
		return r;
	}
}
