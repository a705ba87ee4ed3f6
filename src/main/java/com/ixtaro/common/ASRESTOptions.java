package com.ixtaro.common;

import java.util.HashMap;

import com.ixtaro.common.entity.ASClient;

/** Options of one REST call: target host/port, auth headers, timeout and retries. Null host = the current workspace (or master). */
public class ASRESTOptions {

	public String hostname;
	public int port = -1;
	public HashMap<String, String> headers;
	public ASClient client;
	public int timeout = 30;
	public int retries = 0;
	public boolean nolock;

	public ASRESTOptions() {
	}

	public ASRESTOptions(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	/** Authenticate as the logged in user with its access token. */
	public static ASRESTOptions tokenAuthenticated(String access_token) {
		ASRESTOptions result = new ASRESTOptions();
		result.headers = ASCommon.createAuthorizationHeaders("Bearer", access_token);
		return result;
	}

	/** Authenticate as the app itself (master calls made before any user has signed in). */
	public static ASRESTOptions appAuthenticated() {
		ASRESTOptions result = new ASRESTOptions();
		result.headers = new HashMap<String, String>();
		result.headers.put("X-Ixtaro-App", "desktop/" + ASCommon.VERSION);
		return result;
	}

	public void setIDToken(String id_token) {
		setHeader("X-Ixtaro-ID-Token", id_token);
	}

	public void setRefreshToken(String refresh_token) {
		setHeader("X-Ixtaro-Refresh-Token", refresh_token);
	}

	public void setWorkspaceID(String workspace_id) {
		setHeader("X-Ixtaro-Workspace", workspace_id);
	}

	private void setHeader(String name, String value) {
		if (headers == null)
			headers = new HashMap<String, String>();
		if (value != null)
			headers.put(name, value);
		else
			headers.remove(name);
	}
}
