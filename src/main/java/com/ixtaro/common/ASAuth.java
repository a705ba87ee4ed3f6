package com.ixtaro.common;

import com.auth0.client.auth.AuthAPI;
import com.auth0.client.auth.AuthorizeUrlBuilder;
import com.auth0.exception.Auth0Exception;
import com.auth0.json.auth.TokenHolder;
import com.auth0.json.auth.UserInfo;
import com.ixtaro.cli.common.ASCLICommon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Sign-in of the app user through Auth0: authorization code flow with PKCE in the system browser. The browser is
 * sent back to a temporary web server on the loopback interface (legacy login) or to the app through the
 * ixtaro:// protocol. Auth0 domain and client id are taken from env IXTARO_AUTH_DOMAIN (a domain, or a base URL
 * such as http://127.0.0.1:8481) and IXTARO_AUTH_CLIENT_ID.
 */
public class ASAuth {

	private static final String DEFAULT_DOMAIN = "login.ixtaro.com";
	private static final String DEFAULT_CLIENT_ID = "ixtaro-desktop";
	private static final String SCOPE = "openid profile email offline_access";
	private static final String PROTOCOL_REDIRECT_URI = "ixtaro://auth";
	private static final long LOGIN_TIMEOUT_MS = 10 * 60 * 1000L;

	private static String _email_hint;

	private boolean use_legacy_login;
	private boolean cancelled;
	private String code;
	private String state_received;
	private String error;
	private TokenHolder token_holder;

	public ASAuth(boolean use_legacy_login) {
		this.use_legacy_login = use_legacy_login;
	}

	private static AuthAPI getAPI() {
		String domain = System.getenv("IXTARO_AUTH_DOMAIN");
		String client_id = System.getenv("IXTARO_AUTH_CLIENT_ID");
		return AuthAPI.newBuilder(domain != null && 0 < domain.length() ? domain : DEFAULT_DOMAIN,
				client_id != null && 0 < client_id.length() ? client_id : DEFAULT_CLIENT_ID).build();
	}

	/**
	 * Signs in through the browser, blocking until the user has done so, cancel() was called or it timed out.
	 *
	 * @param on_login_url
	 *            Receives the login address (a String), so the user can open it by hand.
	 * @return The signed in user's info, or null if cancelled or timed out.
	 */
	public UserInfo authenticate(ASRunnable on_login_url) throws IxtaroException {
		String verifier = randomString(32);
		String state = randomString(16);
		HttpServer server = null;
		ASRunnable protocol_handler = null;
		try {
			String redirect_uri;
			if (this.use_legacy_login) {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/callback", (HttpExchange t) -> {
					this.received(t.getRequestURI().getRawQuery());
					byte[] body = "<html><body>ixtaro: you may close this window and return to the app.</body></html>"
							.getBytes(StandardCharsets.UTF_8);
					t.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					t.sendResponseHeaders(200, body.length);
					OutputStream os = t.getResponseBody();
					os.write(body);
					os.close();
				});
				server.start();
				redirect_uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
			} else {
				protocol_handler = new ASRunnable() {
					@Override
					public Object run(Object arg) {
						String payload = (String) arg;
						if (payload == null || !payload.startsWith("auth"))
							return false;
						ASAuth.this.received(payload.indexOf('?') > -1 ? payload.substring(payload.indexOf('?') + 1) : "");
						return true;
					}
				};
				ASCLICommon.addProtocolHandler(protocol_handler);
				redirect_uri = PROTOCOL_REDIRECT_URI;
			}
			AuthAPI api = getAPI();
			AuthorizeUrlBuilder builder = api.authorizeUrl(redirect_uri).withScope(SCOPE).withState(state)
					.withCodeChallenge(sha256(verifier));
			if (_email_hint != null)
				builder = builder.withParameter("login_hint", _email_hint);
			String url = builder.build();
			ASCommon.info("Authenticating in browser, redirect: " + redirect_uri);
			if (on_login_url != null)
				on_login_url.run(url);
			openBrowser(url);

			long t_expire = System.currentTimeMillis() + LOGIN_TIMEOUT_MS;
			synchronized (this) {
				while (this.code == null && this.error == null && !this.cancelled && System.currentTimeMillis() < t_expire)
					this.wait(500);
			}
			if (this.cancelled) {
				ASCommon.warning("Login was cancelled.");
				return null;
			}
			if (this.error != null)
				throw new IxtaroException("Login failed: " + this.error);
			if (this.code == null) {
				ASCommon.warning("Login timed out.");
				return null;
			}
			if (!state.equals(this.state_received))
				throw new IxtaroException("Login failed: the sign-in response does not belong to this login (state mismatch)!");
			this.token_holder = api.exchangeCodeWithVerifier(this.code, verifier, redirect_uri).execute().getBody();
			return api.userInfo(this.token_holder.getAccessToken()).execute().getBody();
		} catch (IxtaroException e) {
			throw e;
		} catch (Exception e) {
			ASCommon.warning(e);
			throw new IxtaroException("Login failed: " + e);
		} finally {
			if (server != null)
				server.stop(0);
			if (protocol_handler != null)
				ASCLICommon.removeProtocolHandler(protocol_handler);
		}
	}

	/** Takes in the redirect's query: code and state, or error. */
	private synchronized void received(String query) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String part : query.split("&")) {
				int idx = part.indexOf('=');
				if (0 < idx)
					params.put(part.substring(0, idx), URLDecoder.decode(part.substring(idx + 1), StandardCharsets.UTF_8));
			}
		}
		if (params.containsKey("error"))
			this.error = params.get("error") + (params.containsKey("error_description") ? ": " + params.get("error_description") : "");
		else if (params.containsKey("code")) {
			this.code = params.get("code");
			this.state_received = params.get("state");
		}
		this.notifyAll();
	}

	private static void openBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		ASUtil.openURL(url);
	}

	public synchronized void cancel() {
		this.cancelled = true;
		this.notifyAll();
	}

	public TokenHolder getTokenHolder() {
		return this.token_holder;
	}

	public String getIDToken() {
		return this.token_holder != null ? this.token_holder.getIdToken() : null;
	}

	/** True if the ID token says the user signed in with multi factor authentication (amr claim holds "mfa"). */
	public boolean getMFAAuthenticated(String id_token) {
		try {
			String payload = new String(Base64.getUrlDecoder().decode(id_token.split("\\.")[1]), StandardCharsets.UTF_8);
			Object amr = ((JSONObject) new JSONParser().parse(payload)).get("amr");
			return amr instanceof JSONArray && ((JSONArray) amr).contains("mfa");
		} catch (Exception e) {
			ASCommon.warning(e);
			return false;
		}
	}

	// ================================================================================ Statics

	/** The user info of an access token, or null if the token is no longer valid. */
	public static UserInfo getUserInfo(String access_token) {
		try {
			return getAPI().userInfo(access_token).execute().getBody();
		} catch (Auth0Exception e) {
			ASCommon.warning("Could not get user info: " + e);
			return null;
		}
	}

	/**
	 * Obtains a new access token with a refresh token.
	 *
	 * @return access_token, refresh_token (the given one unless a new one was issued), id_token; null on failure.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject obtainTokenData(String refresh_token) {
		try {
			TokenHolder th = getAPI().renewAuth(refresh_token).execute().getBody();
			JSONObject result = new JSONObject();
			result.put("access_token", th.getAccessToken());
			result.put("refresh_token", th.getRefreshToken() != null ? th.getRefreshToken() : refresh_token);
			result.put("id_token", th.getIdToken());
			return result;
		} catch (Auth0Exception e) {
			ASCommon.warning("Could not refresh token: " + e);
			return null;
		}
	}

	/** E-mail of the user expected to sign in next, passed on as login hint. */
	public static void setEmailHint(String email) {
		_email_hint = email;
	}

	public static String getEmailHint() {
		return _email_hint;
	}

	/** A token safe to log: only its last characters. */
	public static String obfuscateToken(String token) {
		if (token == null)
			return null;
		return "****" + token.substring(Math.max(0, token.length() - 5));
	}

	private static String randomString(int n_bytes) {
		byte[] bytes = new byte[n_bytes];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String sha256(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	}
}
