/*
 * Runs a small HTTP server on the loopback address that takes commands from a browser and hands
 * them to a callback. The constructor picks a port, creates and starts the server and installs one
 * handler for every path; the instance server (client null) also stores itself in a static field
 * so stopserver can shut it down. Each request must carry a Basic Authorization header and an
 * X-Ixtaro-Workspace header, its JSON command comes from the URL query string, and the callback's
 * boolean result is written back as JSON with permissive CORS headers.
 */
package com.ixtaro.common.entity;

import com.ixtaro.common.ASBrowserCommand;
import com.ixtaro.common.ASBrowserCommandCallback;
import com.ixtaro.common.ASCommon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ASClientWebserver {

    /**
     * Port last tried; for the instance server it holds the fixed port even when binding failed
     * and server stayed null.
     */
    private int             port;
    private HttpServer      server;  
    ASClient                client;
    ASBrowserCommandCallback callback;
    /**
     * Set only after the instance server has started successfully.
     */
    private static ASClientWebserver instance_server; // The ixtaro instance (client == null) server
	
    // ================================================================================ Config methods
    
    public ASClientWebserver(ASClient client, ASBrowserCommandCallback callback) {
    	// Client and callback are stored before binding, so the handler can reach them as soon as
    	// the server starts.
    	this.client = client;
    	this.callback = callback;
    	// Clients pick a random port and retry until one is free; the ixtaro instance uses its fixed port and gives up if occupied.
    	while (true) {
    		// Client ports fall in 50000 to 64999; a random value of 0.5 gives 50000 + 7500 =
    		// 57500.
    		if (client != null)
    			this.port = 50000 + (int)(Math.random() * 15000);
    		else
    			this.port = ASCommon.DEFAULT_IXTARO_LOCAL_PORT;
    		try {
    			this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.port), 0);
    			if (client != null)
    				client.info("Created local client web server for receiving browser calls on port: " + this.port);
    			else
    				ASCommon.info("Created local ixtaro instance web server for ixtaro instance on port: " + this.port);
    		} catch (IOException ex) {
    			// Couldn't create, try again
    			ASCommon.warning(ex);
    			try {
    			    Thread.sleep(100);
    			} catch (InterruptedException e) {}
    			// Clients retry with a new random port after a 100 ms pause; the instance server
    			// returns early, leaving server null, so no handler is installed and stop does
    			// nothing.
    			if (client != null)
    				continue;
    			else {
    				ASCommon.warning("Failed to create local web server for ixtaro instance - port is occupied, will not be able to handle multi-user setups");
    				return;
    			}
    		}
    		break;
    	}
        this.server.createContext("/", new ChannelAllocateHttpHandler(this));
        this.server.setExecutor(null); // creates a default executor
        this.server.start();
        if (client == null)
            instance_server = this;
     }

	
    // ================================================================================ Public methods
    
    public int getPort() {
    	return this.port;
    }
    
    /**
     * server is cleared after stopping, so a second call is a no-op.
     */
    public void stop() {
        if (this.server != null) {
            this.server.stop(0);
            if (this.client != null)
				this.client.info("Stopped local web server for client");
			else
				ASCommon.info("Stopped local web server for ixtaro instance");
            this.server = null;
        }
    }
    
    /** Stops the ixtaro instance web server, if running. */
    public static void stopserver() {
        if (instance_server != null)
            instance_server.stop();
    }
    
    // ================================================================================ Inner classes
    
    
	class ChannelAllocateHttpHandler implements HttpHandler {

		/**
		 * Outer server, giving access to client for logging and to callback for dispatch.
		 */
		private ASClientWebserver auth;

		public ChannelAllocateHttpHandler(ASClientWebserver auth) {
			this.auth = auth;
		}

		public void handle(HttpExchange t) throws IOException {
			ASCommon.info("  " + t.getRemoteAddress() + " " + t.getRequestMethod() + " > " + t.getRequestURI() + ";");
			// Starts as 500 with a generic message; every early return inside the try keeps that
			// status, and only the OPTIONS branch and a completed callback switch to 200.
			int return_status = 500;
			JSONObject response = new JSONObject();
			response.put("message", "ixtaro app installation reply failed due to an internal error! Please contact support.");
			try {
				boolean result = false;

				// Options (preflight when we don't have token)
				if (t.getRequestMethod().equalsIgnoreCase("options")) {

					// A preflight gets an empty JSON object and status 200, with the CORS headers
					// added in finally.
					response = new JSONObject();
					return_status = 200;
					return;

				} else {

					String workspace_id = null;
					String user_code = null;
					String api_key = null;
					
					Map<String, List<String>> headers = t.getRequestHeaders();

					List<String> authorization = headers.get("Authorization");
					if (authorization == null || authorization.isEmpty()) {
						response.put("message", "No Authorization header found");
						return;
					}
					String authValue = authorization.get(0);
					String[] parts = authValue.split(" ");
					if (parts.length != 2 || !parts[0].equals("Basic")) {
						response.put("message", "Authorization header wrong or not on the form 'Basic ...'");
						return;
					}
					// The token after "Basic" is split on ':' and each side is Base64-decoded
					// separately, giving user code and API key; a token without a colon throws and
					// ends in the 500 reply.
					String[] credential_parts = parts[1].split(":");
					user_code = new String(Base64.getDecoder().decode(credential_parts[0]), StandardCharsets.UTF_8);
					api_key = new String(Base64.getDecoder().decode(credential_parts[1]), StandardCharsets.UTF_8);
	
					List<String> wsheader = headers.get("X-Ixtaro-Workspace");
					if (wsheader == null || wsheader.isEmpty()) {
						response.put("message", "No X-Ixtaro-Workspace header found");
						return;
					}
					workspace_id = wsheader.get(0);
	
					// The command JSON is passed as the URL query string
					String uri = t.getRequestURI().toString();
					// Everything after the first '?' is taken as the URL-encoded command JSON,
					// decoded and parsed below; a parse failure is caught and answered with 500.
					int idx_qmark = uri.indexOf("?");
					String payload = uri.substring(idx_qmark + 1);
	
					// Only the last five characters of the API key reach the log.
					String message = "Received command from browser: user: " + user_code 
							+ ", workspace: " + workspace_id + ", api_key: ****" + api_key.substring(api_key.length() - 5) + 
							(payload != null ? (", payload: " + payload) : "") + ". Forwarding...";
					if (this.auth.client != null)
						this.auth.client.info(message);
					else
						ASCommon.info(message);
					JSONParser parser = new JSONParser();
					JSONObject command = (JSONObject)parser.parse(URLDecoder.decode(payload, "utf-8"));
					// Invoke callback
					result = this.auth.callback.onCommand(new ASBrowserCommand(workspace_id, user_code, api_key, command));
					// The callback's boolean goes back as {"result": ...} with status 200.
					response = new JSONObject();
					response.put("result", result);
					return_status = 200;
				
				}
			} catch (Exception e) {
				ASCommon.warning(e);
			} finally {
				// Runs after every return and exception, so each request gets exactly one reply:
				// the JSON body in UTF-8 with its byte length as content length.
				String response_body = response.toJSONString();
				byte[] response_bytes = response_body.getBytes(Charset.forName("UTF-8"));
				t.getResponseHeaders().set("Content-type", "text/html");
				t.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
				t.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
				t.sendResponseHeaders(return_status, response_bytes.length);
				t.getResponseBody().write(response_bytes);
				t.getResponseBody().close();
				ASCommon.debug("Returned: '" + response_body + "' (status: " + return_status + ")");
			}
		}
	}

}
