/*
 * Builds the REST options for one workspace and user. It sets a Basic Authorization header plus a
 * workspace header. The backend host and port come from the workspace, replacing the null and -1
 * given to the superclass, and the command JSON is kept for later use.
 */
package com.ixtaro.gui.web;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.IxtaroException;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;

public class ASBrowserSession extends ASRESTOptions {
	
	
	public String workspace;
	public String user;
	public String api_key;
	public JSONObject command;
	
	public ASBrowserSession(String workspace, String user,
			String api_key, JSONObject command) throws IxtaroException {
		super(null, -1);
		this.workspace = workspace;
		this.user = user;
		this.api_key = api_key;
		// The user and the API key are Base64-encoded separately as UTF-8 and then joined with
		// ":". A null user or key fails at getBytes with a NullPointerException.
		headers = ASCommon.createAuthorizationHeaders("Basic", 
				new String(Base64.encodeBase64(user.getBytes(Charset.forName("utf-8"))))+":"+
						new String(Base64.encodeBase64(api_key.getBytes(Charset.forName("utf-8")))));
		headers.put("X-Ixtaro-Workspace", workspace);
		hostname = ASCommon.getBackendHostname(workspace);
		port = ASCommon.getBackendPort(workspace);
		this.command = command;
	}
}
