package com.ixtaro.common;

import org.json.simple.JSONObject;

/**
 * What the workspace's publish hook says about one file to publish (from workspace/publish/preprocess), plus what the
 * user enters for it: comment, status, time report and metadata.
 */
public class ASPublishInfo {

	public String ident; // Version/name the file is published as
	public String path; // Destination path
	public String status;
	public String comment;
	public String warning_message;
	public boolean can_publish;
	public boolean can_upload;
	public int time_report; // Seconds
	public JSONObject metadata;
	public boolean metadata_as_key_value;

	public ASPublishInfo(JSONObject d) {
		this.ident = ASUtil.jsonGetString(d, "ident");
		this.path = ASUtil.jsonGetString(d, "path");
		this.status = ASUtil.jsonGetString(d, "status");
		this.comment = ASUtil.jsonGetString(d, "comment");
		this.warning_message = ASUtil.jsonGetString(d, "warning");
		this.can_publish = ASUtil.jsonGetBool(d, "can_publish");
		this.can_upload = ASUtil.jsonGetBool(d, "can_upload");
		this.time_report = ASUtil.jsonGetInt(d, "time_report", 0);
		this.metadata = ASUtil.jsonGetJSON(d, "metadata");
		this.metadata_as_key_value = ASUtil.jsonGetBool(d, "metadata_as_key_value");
	}

	/** The publish entry handed to the publish hook on submit. */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() {
		JSONObject result = new JSONObject();
		result.put("ident", this.ident);
		result.put("path", this.path);
		result.put("status", this.status);
		result.put("comment", this.comment);
		result.put("can_publish", this.can_publish);
		result.put("can_upload", this.can_upload);
		result.put("time_report", this.time_report);
		result.put("metadata", this.metadata);
		result.put("metadata_as_key_value", this.metadata_as_key_value);
		return result;
	}

	public String toString() {
		return "ASPublishInfo(ident: " + ident + ", path: " + path + ", status: " + status + ")";
	}
}
