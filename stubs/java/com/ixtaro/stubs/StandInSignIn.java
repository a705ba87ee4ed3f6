package com.ixtaro.stubs;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Auth0 sign-in service, which can't be had here: the calls that ASAuth makes through the
 * Auth0 SDK. /authorize signs in a user the stand-in backend knows (the login_hint, else the first user) with
 * no browser page and redirects at once to redirect_uri with a code; /oauth/token trades a code or a refresh
 * token for tokens, which the backend then accepts as Bearer tokens; /userinfo tells who a token belongs to.
 */
public class StandInSignIn {

	final StandInBackend backend;
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, String> refresh_tokens = new HashMap<String, String>();
	final byte[] secret = StandInBackend.newID().getBytes(StandardCharsets.UTF_8);
	HttpServer server;

	public StandInSignIn(StandInBackend backend) {
		this.backend = backend;
	}

	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			JSONObject response = new JSONObject();
			int status = 200;
			if (path.equals("/authorize")) {
				Map<String, String> q = StandInBackend.form(ex.getRequestURI().getRawQuery());
				JSONObject user = backend.findOne("user", "code", q.get("login_hint"));
				if (user == null && !backend.entities("user").isEmpty())
					user = backend.entities("user").get(0);
				String code = StandInBackend.newID();
				codes.put(code, (String) user.get("code"));
				String location = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
						+ (q.get("state") != null ? "&state=" + URLEncoder.encode(q.get("state"), "UTF-8") : "");
				ex.getResponseHeaders().set("Location", location);
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			} else if (path.equals("/oauth/token")) {
				String body = StandInBackend.read(ex.getRequestBody());
				Map<String, String> p = new HashMap<String, String>();
				if (body.trim().startsWith("{"))
					((JSONObject) new JSONParser().parse(body)).forEach((k, v) -> p.put((String) k, String.valueOf(v)));
				else
					p.putAll(StandInBackend.form(body));
				String user = "refresh_token".equals(p.get("grant_type")) ? refresh_tokens.get(p.get("refresh_token"))
						: codes.remove(p.get("code"));
				if (user == null) {
					status = 403;
					response.put("error", "invalid_grant");
					response.put("error_description", "Unknown or used code");
				} else {
					String access_token = StandInBackend.newID() + StandInBackend.newID();
					String refresh_token = StandInBackend.newID();
					backend.tokens.put(access_token, user);
					refresh_tokens.put(refresh_token, user);
					response.put("access_token", access_token);
					response.put("refresh_token", refresh_token);
					response.put("id_token", idToken(user, p.get("client_id")));
					response.put("token_type", "Bearer");
					response.put("expires_in", 86400);
				}
			} else if (path.equals("/userinfo")) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String user = auth != null ? backend.tokens.get(auth.replaceFirst("(?i)^Bearer\\s+", "").trim()) : null;
				JSONObject u = backend.findOne("user", "code", user);
				if (u == null) {
					status = 401;
					response.put("error", "invalid_token");
				} else {
					response.put("sub", "auth0|" + u.get("id"));
					response.put("email", u.get("code"));
					response.put("name", u.getOrDefault("name", u.get("code")));
					response.put("picture", u.get("picture"));
				}
			} else {
				status = 404;
				response.put("error", "not_found");
			}
			StandInBackend.send(ex, status, response.toJSONString());
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	/** A signed JWT that names the user; it says no second factor was used. */
	@SuppressWarnings("unchecked")
	String idToken(String user, String client_id) throws Exception {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		JSONObject payload = new JSONObject();
		payload.put("sub", user);
		payload.put("email", user);
		payload.put("aud", client_id);
		payload.put("iss", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		payload.put("iat", System.currentTimeMillis() / 1000);
		payload.put("exp", System.currentTimeMillis() / 1000 + 86400);
		String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
	}
}
