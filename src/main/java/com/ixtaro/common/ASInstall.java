/*
 * Runs a short-lived local HTTP server on a random port, tells the master its port and
 * installation id, and waits for a browser to call it with credentials and a JSON command. A valid
 * call gets a 200 reply, sets the shared stop flag and hands an ASBrowserCommand to the callback's
 * onSuccess on a new thread. The constructor does all setup and starts this thread only when the
 * master accepts the join. The thread then polls the master every two seconds and cancels through
 * stopInstallation if the installation vanishes. The stop flag is shared by the handler, the
 * polling loop and stopInstallation, which calls onCancel and stops the server only while the flag
 * is still false.
 */
package com.ixtaro.common;

import com.ixtaro.gui.common.ASOptionPane;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ASInstall extends Thread {
	
	
	/**
	 * Picked at random in the constructor and sent to the master so the browser knows where to
	 * call.
	 */
	int port;
	String installation_id;
	
	private ASInstallCallback install_callback;
	private HttpServer server;
	/**
	 * Set by a successful browser call or by stopInstallation; read by the polling loop and used
	 * to make stopInstallation act only once.
	 */
	private boolean stop;
	
	/**
	 * Serves every path of the local server and owns the whole reply, which is always written in
	 * the finally block.
	 */
	class ChannelAllocateHttpHandler implements HttpHandler {

		private ASInstall auth;

		public ChannelAllocateHttpHandler(ASInstall auth) {
			this.auth = auth;
		}
		@Override
		public void handle(HttpExchange t) throws IOException {
			
			ASCommon.info("  " + t.getRemoteAddress() + " " + t.getRequestMethod() + " > " + t.getRequestURI() + ";");
			
			// These defaults mean any early return or caught exception still sends status 500 with
			// this message.
			int return_status=500; // Internal Server Error
			JSONObject response = new JSONObject();
			response.put("message", "ixtaro app installation reply failed due to an internal error! Please contact support.");
			
			try {
				// A CORS preflight gets an empty JSON body and 200; the CORS headers themselves
				// are added in finally.
				if ( t.getRequestMethod().equalsIgnoreCase("options") ) {
					response=new JSONObject();
					return_status=200;
					return;
				}else {
				    String workspace_id=null, user_code=null, api_key=null;
				    
					/**
					 * Parse credentials and workspace from headers
					 **/						
					
					Map<String, List<String>> headers = t.getRequestHeaders();

					List<String> authorization = headers.get("Authorization");
					if (authorization == null || authorization.isEmpty()) {
						response.put("message","No Authorization header found");
						return;
					}
					String authValue = authorization.get(0);

					// Parse the basic authentication header:
					String[] parts = authValue.split(" ");
					// The header must split on spaces into exactly two parts whose scheme is
					// "Basic".
					if (parts.length != 2 || !parts[0].equals("Basic")) {
						response.put("message","Authorization header wrong or not on the form 'Basic ...'");            
						return;
					}

					// User code and API key are base64 encoded separately, joined by ':'
					String[] credential_parts = parts[1].split(":");
					user_code = new String(Base64.getDecoder().decode(credential_parts[0]), StandardCharsets.UTF_8);
					api_key = new String(Base64.getDecoder().decode(credential_parts[1]), StandardCharsets.UTF_8);
					
					List<String> wsheader = headers.get("X-Ixtaro-Workspace");
					if (wsheader == null || wsheader.isEmpty()) {
						response.put("message","No X-Ixtaro-Workspace header found");
						return;
					}
					workspace_id = wsheader.get(0);			
					
					
					String uri=t.getRequestURI().toString();
					// With no '?' indexOf gives -1, so the payload becomes the whole URI and the
					// JSON parse below fails.
					int idx_qmark = uri.indexOf("?");
					String payload = uri.substring(idx_qmark + 1);
					
					
					// Only the last five key characters are logged; a key shorter than five throws
					// here and the caller gets 500.
					ASCommon.info("Received from browser: user: " + user_code + ", workspace: " + workspace_id + ", api_key: ****" + api_key.substring(api_key.length() - 5) + ". payload: " + payload);
					
					JSONParser p = new JSONParser();
					// The query string is URL-decoded before parsing; a parse error leaves status
					// 500.
					JSONObject command = (JSONObject) p.parse(java.net.URLDecoder.decode(payload, "utf-8"));
					
					response = new JSONObject();
					response.put("result", true);
					return_status = 200;
					
					// Setting stop before the callback ends the polling loop on its next wake-up
					// and turns later stopInstallation calls into no-ops.
					stop=true; // Time to stop

					ASBrowserCommand bc = new ASBrowserCommand(
						workspace_id,
						user_code, 
						api_key, command
					);
					// The callback runs on its own thread so the reply in finally is sent without
					// waiting for it; its exceptions are only logged.
					new Thread() {
						@Override
						public void run() {
							try {
								install_callback.onSuccess(bc);
							}catch(Exception e) {
								ASCommon.warning(e);
							}
						}
					}.start();
					return;

				}
			} catch (Exception e) {
				ASCommon.warning(e);
			}finally{
				
				// Runs for success, early returns and exceptions alike, so every request gets a
				// body, a status and CORS headers allowing any origin.
				String response_body=response.toJSONString();
				byte[] response_bytes=response_body.getBytes(Charset.forName("UTF-8"));
				
				t.getResponseHeaders().set("Content-type", "text/html");
				t.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
				t.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
				
				t.sendResponseHeaders(return_status, response_bytes.length);
				t.getResponseBody().write(response_bytes);
				t.getResponseBody().close();
				
				ASCommon.info("Returned: '" + response_body + "' (status: "+return_status+")");
			}
			
		}
	}
	public ASInstall(String installation_id, ASInstallCallback install_callback) {
		
		this.installation_id=installation_id;
		this.install_callback=install_callback;
		this.stop=false;
		
		while(true) {
			// Gives a port from 50000 to 64999; a failed bind is logged and retried after 100 ms,
			// with no limit on attempts.
			this.port = 50000 + (int) (Math.random() * 15000);
			try {
				ASCommon.info("Attempting to create temporary local web server for receiving browser installation calls on port: " + this.port);
				this.server = HttpServer.create(new InetSocketAddress(this.port), 0);
				ASCommon.info("Successfully spawned temporary local web server @ " + this.port);
			} catch (Exception ex) {
				ASCommon.warning(ex);
				try {
					Thread.sleep(100);
				}catch(InterruptedException e1) {
					
				}
				continue;
			}  		
			break;
		}
		this.server.createContext("/", new ChannelAllocateHttpHandler(this));
		this.server.setExecutor(null); // creates a default executor
		this.server.start();
		
		// The join tells the master which installation this is and on which host and port to reach
		// it.
		JSONObject data = new JSONObject();
		data.put("id", installation_id);
		data.put("port", this.port);
		data.put("hostname", ASUtil.getHostname());
		
		JSONObject response = ASCommon.restPUTMaster("/app/installation/join", data);
		ASCommon.debug("Installation join response: " + response);
		
		// An "exception" or "message" reply shows a dialog and cancels, only a true "result"
		// starts the polling thread, and any other reply or no reply cancels.
		if (response != null) {
			if (response.containsKey("exception")) {
				ASOptionPane.showMessageDialog(null, "An internal error occurred when joining installation!", "Launch", JOptionPane.WARNING_MESSAGE);
				this.stopInstallation("An internal error occurred when joining installation!");
			} else if (response.containsKey("message")) {
				ASOptionPane.showMessageDialog(null, "Could not probe for installation: " + ASUtil.jsonGetString(response, "message") + "!", "Launch", JOptionPane.WARNING_MESSAGE);
				this.stopInstallation("Could not probe for installation: " + ASUtil.jsonGetString(response, "message") + "!");
			} else if (ASUtil.jsonGetBool(response, "result")) {
				ASCommon.info("Starting background thread for checking if user cancelled installation");
				this.start();
			}else {
				this.stopInstallation("Failed to join installation, unknown reason.");
			}
		} else {
			this.stopInstallation("Failed to join installation, no response.");
		}
		
	}
	
	/**
	 * Returns the installation id when the master reports it available, else null for an error
	 * reply, a message reply, a missing reply or no pending installation; a null id sends the
	 * request without "id".
	 */
	public static String get(String installation_id){
		JSONObject data = new JSONObject();
		if ( installation_id != null){
			data.put("id", installation_id);
		}
		JSONObject response = ASCommon.restGETMaster("/app/installation/get", data,
				ASRESTOptions.appAuthenticated());
		ASCommon.debug("Installation get response: " + response);
		if (response != null) {
			if (response.containsKey("exception")) {
				ASCommon.warning("An internal error occurred when probing for installation!");
			} else if (response.containsKey("message")) {
				ASCommon.warning("Could not probe for installation: " + ASUtil.jsonGetString(response, "message") + "!");
			} else {
				JSONObject result = ASUtil.jsonGetJSON(response, "result");
				if ( ASUtil.jsonGetBool(result, "available")){
					return ASUtil.jsonGetString(result, "id");
				} 
				ASCommon.warning("No installation pending for us, user will have to login manually.");
			}
		}
		return null;
	}
	@Override
	public void run() {
		// Sleeps first, then checks stop, so a stop set during the sleep ends the loop without
		// another request; an interrupt only cuts the sleep short.
		while(true) {
			try {
				Thread.sleep(2000);
			}catch(InterruptedException e) {
				
			}
			if(this.stop) {
				ASCommon.warning("Stopping installation check");
				return;				
			}
			
	    	// A null from get, whether from cancel, expiry or a failed request, cancels the
	    	// installation; that sets stop, so the loop returns on its next pass.
	    	if( ASInstall.get(this.installation_id) == null ) {
	    		stopInstallation("Installation were cancelled or expired!");
	    	}
		}
	}
	
	/**
	 * Guarded by stop so onCancel fires once; the callback runs before the flag is set and the
	 * server is stopped with no delay.
	 */
	public void stopInstallation(String message) {
		if( !this.stop) {
			ASCommon.warning(message);
			this.install_callback.onCancel(message);
			ASCommon.warning("Stopping installation");
			this.stop=true;
			this.server.stop(0);
		}
	}
	
}
