package com.ixtaro.common;

import org.json.simple.JSONObject;

/**
 * A command handed to the app by a browser session or an ixtaro:// link: who sent it (workspace, user and the API key
 * of the browser session) and the command itself.
 */
public class ASBrowserCommand {

	public String workspace;
	public String user;
	public String api_key;
	public JSONObject command;

	public ASBrowserCommand(String workspace, String user, String api_key, JSONObject command) {
		this.workspace = workspace;
		this.user = user;
		this.api_key = api_key;
		this.command = command;
	}

	/** From the result of consuming an app open link: workspace, user, api_key and command. */
	public ASBrowserCommand(JSONObject d) {
		this(ASUtil.jsonGetString(d, "workspace"), ASUtil.jsonGetString(d, "user"), ASUtil.jsonGetString(d, "api_key"),
				ASUtil.jsonGetJSON(d, "command"));
	}

	public String toString() {
		return "ASBrowserCommand(workspace: " + workspace + ", user: " + user + ", api_key: "
				+ (api_key != null ? "****" : null) + ", command: " + command + ")";
	}
}
