package com.ixtaro.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.ixtaro.common.entity.ASUser;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.worker.ASWorker;

/** Process wide state and services: logging, versions, paths, session/workspace, flags, REST and GraphQL clients. */
public class ASCommon {

	// Versions and constants
	public static final String VERSION = "3.0.0";
	public static final String RELEASE = "stable";
	public static final String SUPPORT_URL = "https://support.vendor.example";
	public static final String SUPPORT_EMAIL = "support@vendor.example";
	public static final String V3_MIGRATION_NOTES_URL = SUPPORT_URL + "/v3-migration-notes";
	public static final String ANONYMOUS_USER_MAIL = "anonymous@vendor.example";
	public static final int DEFAULT_IXTARO_TRANSFER_PORT = 45190;
	public static final int DEFAULT_IXTARO_LOCAL_PORT = 45200;
	public static final String ENGINE_BUILTIN_TRANSFER = "builtin-transfer";
	public static final String ENGINE_BUILTIN_UTILITY = "builtin-utility";
	public static final String ENGINE_BUILTIN_DOCKER = "builtin-docker";
	public static final String ENGINE_COMMON = "common";

	private static final String DEFAULT_DOMAIN = "ixtaro.com";
	private static final String REST_PATH = "/api/v3/";
	private static final String GRAPHQL_PATH = "/graphql";

	// Flags, set from the command line
	public static boolean _gui_mode = false;
	public static boolean _no_log_to_file = false;
	public static boolean _disable_auto_update = false;
	public static boolean REST_DEBUG_MODE = false;
	public static String _conf_path = null;
	public static String _last_error = null;
	private static final ThreadLocal<String> _thread_last_error = new ThreadLocal<String>();

	private static boolean _dev = false;
	private static boolean _debug = false;
	private static boolean _daemon = false;
	private static String _audience = null;

	// Session
	private static String _session_id;
	private static ASUser _user;
	private static ASWorkspace _workspace;
	private static String _temp_workspace_code;

	private static final Map<Long, String> _thread_log_suffixes = new ConcurrentHashMap<Long, String>();
	private static final Map<String, Long> _timers = new ConcurrentHashMap<String, Long>();
	private static final DateTimeFormatter LOG_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static InetSocketAddress _socks_proxy;
	private static boolean _socks_proxy_loaded = false;

	// ---------------------------------------------------------------- Logging

	/** Write a log line: to stdout (warnings/errors to stderr) and, unless _no_log_to_file, the log file. */
	private static String log(String level, String s, boolean force_file) {
		// No line may start with '{' or '!': a parent process reads those from a copy child's stdout
		String line = LocalDateTime.now().format(LOG_DATE_FORMAT) + " [" + level + "] " + ("" + s).replaceAll("\n(?=[{!])", "\n ");
		if (level.equals("INFO") || level.equals("DEBUG"))
			System.out.println(line);
		else
			System.err.println(line);
		if (!_no_log_to_file || force_file) {
			synchronized (ASCommon.class) {
				try (FileWriter fw = new FileWriter(getLogFile(), true)) {
					fw.write(line + System.lineSeparator());
				} catch (IOException e) {
					System.err.println("Could not write log file! Details: " + e);
				}
			}
		}
		return s;
	}

	private static File getLogFile() {
		String suffix = getThreadLogPrintPrefix();
		File dir = new File(getConfPath() + File.separator + "data" + File.separator + "logs");
		dir.mkdirs();
		return new File(dir, "ixtaro" + (_daemon ? "_daemon" : "") + (suffix != null ? "_" + suffix : "") + ".log");
	}

	public static String info(String s) {
		return log("INFO", s, false);
	}

	public static String info(String s, boolean force_file) {
		return log("INFO", s, force_file);
	}

	public static String warning(String s) {
		return log("WARNING", s, false);
	}

	public static String warning(String s, boolean force_file) {
		return log("WARNING", s, force_file);
	}

	public static String warning(Throwable t) {
		return warning(t, "");
	}

	public static String warning(Throwable t, String prefix) {
		log("WARNING", prefix + ASUtil.strStackTrace(t), false);
		return prefix + t.toString();
	}

	public static String error(String s) {
		return log("ERROR", s, false);
	}

	public static String debug(String s) {
		return debug(s, false);
	}

	public static String debug(String s, boolean force_file) {
		if (_debug)
			log("DEBUG", s, force_file);
		return s;
	}

	public static void setThreadLogSuffix(long thread_id, String suffix) {
		if (suffix != null)
			_thread_log_suffixes.put(thread_id, suffix);
		else
			_thread_log_suffixes.remove(thread_id);
	}

	/** The log suffix (user@workspace[-type]) set for the current thread, or null. */
	public static String getThreadLogPrintPrefix() {
		return _thread_log_suffixes.get(Thread.currentThread().getId());
	}

	public static void startTimer(String name) {
		_timers.put(name, System.nanoTime());
	}

	public static void stopTimer(String name) {
		Long start = _timers.remove(name);
		if (start != null)
			debug("Timer '" + name + "': " + ((System.nanoTime() - start) / 1000000) + "ms");
	}

	/** The tail (max 512 kB) of the current log file. */
	public static String reportLogs() {
		File f = getLogFile();
		if (!f.exists())
			return "";
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long start = Math.max(0, raf.length() - 512 * 1024);
			byte[] buffer = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(buffer);
			return new String(buffer, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return warning(e);
		}
	}

	public static String getLastError() {
		return _thread_last_error.get();
	}

	private static void setLastError(String error) {
		_thread_last_error.set(error);
		_last_error = error;
	}

	// ---------------------------------------------------------------- Versions

	public static boolean isBETA() {
		return RELEASE.toLowerCase().contains("beta");
	}

	/** Numeric form of a version string ("3.1.12" > "3.1.9"), 0 for null. */
	public static long enumRevision(String version) {
		long result = 0;
		if (version != null) {
			String[] parts = version.split("[^0-9]+");
			int n = 0;
			for (String part : parts) {
				if (part.length() == 0)
					continue;
				if (n++ == 4)
					break;
				result = result * 10000 + Math.min(9999, Long.parseLong(part.length() > 4 ? part.substring(0, 4) : part));
			}
			for (; n < 4; n++)
				result *= 10000;
		}
		return result;
	}

	/** Compare this version with the latest release (as learned by the worker, or asked from master /info when forced). */
	public static ASUpdateInfo fetchUpdateInfo(boolean force) {
		ASUpdateInfo result = new ASUpdateInfo();
		String public_version = force ? null : ASWorker.getPublicVersion();
		if (public_version == null) {
			JSONObject response = restGETMaster("/info", new JSONObject());
			result.error_message = getEventResponseMessage(response, true);
			public_version = ASUtil.jsonGetString(response, "client_version");
		}
		if (public_version == null) {
			result.has_error = true;
			if (result.error_message == null)
				result.error_message = "The latest version is not known, please try again later.";
			return result;
		}
		result.client_version = public_version;
		long current = enumRevision(VERSION), latest = enumRevision(public_version);
		if (current < latest) {
			if (latest / 1000000000000L > current / 1000000000000L)
				result.can_upgrade_to = true;
			else
				result.can_update_to = true;
		}
		return result;
	}

	// ---------------------------------------------------------------- Paths and process

	/** The directory holding the running jar (or, run from classes, the directory above the classes dir). */
	public static String getAppPath() {
		try {
			File f = new File(ASCommon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return f.getParentFile().getAbsolutePath();
		} catch (Exception e) {
			warning(e);
			return new File(System.getProperty("user.dir")).getAbsolutePath();
		}
	}

	/** The command that starts this program again: the launcher beside the jar. */
	public static String getExecutablePath(boolean absolute) {
		String name = ASUtil.isWindows() ? "ixtaro.exe" : "ixtaro";
		return absolute ? getAppPath() + File.separator + name : name;
	}

	private static String getConfPath() {
		if (_conf_path != null)
			return _conf_path;
		String appdata = System.getenv("APPDATA");
		return (ASUtil.isWindows() && appdata != null) ? appdata + File.separator + "ixtaro"
				: System.getProperty("user.home") + File.separator + ".ixtaro";
	}

	/** The conf dir: --conf-path, else ~/.ixtaro (%APPDATA%/ixtaro on Windows). */
	public static String getConfDir() {
		return ASUtil.ensureDirExists(getConfPath()).getAbsolutePath();
	}

	public static String getDataDir() {
		return ASUtil.ensureDirExists(getConfDir() + File.separator + "data").getAbsolutePath();
	}

	/**
	 * The program's private temp dir: ixtaro-<user>[-<conf hash>] below the system temp dir, so two instances with
	 * different conf paths do not share it.
	 */
	public static String getTempDir() throws IxtaroException {
		String name = "ixtaro-" + System.getProperty("user.name").replaceAll("[^A-Za-z0-9_.-]", "_")
				+ (_conf_path != null ? "-" + ASUtil.md5(_conf_path).substring(0, 8) : "");
		File f = new File(System.getProperty("java.io.tmpdir"), name);
		if (!f.exists()) {
			if (!f.mkdirs())
				throw new IxtaroException("Could not create temp dir '" + f.getAbsolutePath() + "'!");
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);
			f.setExecutable(false, false);
			f.setExecutable(true, true);
		}
		return f.getAbsolutePath();
	}

	public static String getTempDir(String sub) throws IxtaroException {
		return getTempDir(sub, true);
	}

	public static String getTempDir(String sub, boolean create) throws IxtaroException {
		File f = new File(getTempDir(), sub);
		if (create && !f.exists() && !f.mkdirs())
			throw new IxtaroException("Could not create temp dir '" + f.getAbsolutePath() + "'!");
		return f.getAbsolutePath();
	}

	/** Prefix of all task paths when running as a hosted workspace agent (env IXTARO_HOSTING_WORKSPACE_DIR), else "". */
	public static String getHostingWorkspaceDir() {
		return ASUtil.getSystemEnv("IXTARO_HOSTING_WORKSPACE_DIR", "");
	}

	/** Storage of a hosted workspace: below env IXTARO_HOSTING_STORAGE_DIR, or <data dir>/hosting. */
	public static String getHostingStorageDir(String workspace_id, String workspace_code) {
		String base = ASUtil.getSystemEnv("IXTARO_HOSTING_STORAGE_DIR", getDataDir() + File.separator + "hosting");
		return new File(base, workspace_code != null ? workspace_code : workspace_id).getAbsolutePath();
	}

	public static int getPID() {
		return (int) ProcessHandle.current().pid();
	}

	public static void exit(int code) {
		debug("Exiting with code " + code);
		System.out.flush();
		System.err.flush();
		System.exit(code);
	}

	// ---------------------------------------------------------------- Flags

	public static boolean isDEV() {
		return _dev;
	}

	public static void setDEV(boolean dev) {
		_dev = dev;
	}

	public static boolean isDEBUG() {
		return _debug;
	}

	public static void setDebug(boolean debug) {
		_debug = debug;
	}

	/** Lock and thread tracing, in DEV debug mode. */
	public static boolean isThreadDEBUG() {
		return _dev && _debug;
	}

	public static void setDaemon() {
		_daemon = true;
	}

	public static boolean isDaemon() {
		return _daemon;
	}

	/** Who is calling ("cmdline"); sent with each backend request. */
	public static void setAudience(String audience) {
		_audience = audience;
	}

	/** The proxy kind configured by env IXTARO_PROXY ("socks" for socks://host:port or host:port), or null. */
	public static String getProxyEnvironmentType() {
		String env = System.getenv("IXTARO_PROXY");
		if (env == null || env.length() == 0)
			return null;
		return env.contains("://") ? env.substring(0, env.indexOf("://")).replaceAll("[0-9]+$", "").toLowerCase() : "socks";
	}

	/** The SOCKS proxy to use: env IXTARO_PROXY, else <conf dir>/proxy_settings.json {address, port}; null if none. */
	public static synchronized InetSocketAddress getSOCKSProxyInetAddr(boolean reload) {
		if (_socks_proxy_loaded && !reload)
			return _socks_proxy;
		_socks_proxy_loaded = true;
		_socks_proxy = null;
		String address = null;
		int port = 1080;
		String env = System.getenv("IXTARO_PROXY");
		if ("socks".equals(getProxyEnvironmentType())) {
			address = env.contains("://") ? env.substring(env.indexOf("://") + 3) : env;
		} else {
			File f = new File(getConfDir() + File.separator + "proxy_settings.json");
			if (f.exists()) {
				try {
					JSONObject d = ASUtil.readJSONFile(f);
					address = ASUtil.jsonGetString(d, "address");
					port = ASUtil.jsonGetInt(d, "port", port);
				} catch (Exception e) {
					warning("Could not read proxy settings @ '" + f.getAbsolutePath() + "'! Details: " + e);
				}
			}
		}
		if (address != null && address.length() > 0) {
			if (address.endsWith("/"))
				address = address.substring(0, address.length() - 1);
			if (address.lastIndexOf(':') > 0) {
				port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
				address = address.substring(0, address.lastIndexOf(':'));
			}
			_socks_proxy = InetSocketAddress.createUnresolved(address, port);
			info("Using SOCKS proxy " + address + ":" + port);
		}
		return _socks_proxy;
	}

	// ---------------------------------------------------------------- Session, user, workspace, roles

	public static void setSessionID(String session_id) {
		_session_id = session_id;
	}

	public static String getSessionID() {
		return _session_id;
	}

	/** Set (and store) the logged in user, null on logout. */
	public static void setUser(ASUser user) throws IxtaroException {
		_user = user;
		if (user != null)
			user.store();
	}

	public static ASUser getUser() {
		return _user;
	}

	/** E-mail of the current user; in the CLI the env IXTARO_API_USER. */
	public static String getUserCode() {
		return _user != null ? _user.getCode() : System.getenv("IXTARO_API_USER");
	}

	public static String getUserID() {
		return _user != null ? _user.getID() : null;
	}

	public static boolean isLoggedIn() {
		return _user != null;
	}

	public static void setWorkspace(ASWorkspace workspace) {
		_workspace = workspace;
	}

	public static ASWorkspace getWorkspace() {
		return _workspace;
	}

	public static boolean hasWorkspace() {
		return _workspace != null;
	}

	/** Workspace code used (CLI) while no workspace is set; also read by getWorkspaceCode and the backend address. */
	public static void setTempWorkspaceCode(String code) {
		_temp_workspace_code = code;
	}

	public static String getWorkspaceID() {
		return _workspace != null ? _workspace.getID() : null;
	}

	/** Code of the current workspace, else the one given on the command line, else env IXTARO_WORKSPACE/IXTARO_DOMAIN. */
	public static String getWorkspaceCode() {
		if (_workspace != null)
			return _workspace.getCode();
		if (_temp_workspace_code != null)
			return _temp_workspace_code;
		String code = System.getenv("IXTARO_WORKSPACE");
		return (code != null && code.length() > 0) ? code : System.getenv("IXTARO_DOMAIN");
	}

	public static String getWorkspaceName() {
		if (_workspace != null)
			return _workspace.getName() != null ? _workspace.getName() : _workspace.getCode();
		return getWorkspaceCode();
	}

	public static String getSettingKeyWorkspaceAndUsername() {
		return getWorkspaceCode() + "-" + getUserCode();
	}

	public static String getRole() {
		return _workspace != null ? _workspace.getRole() : null;
	}

	public static boolean standardRole() {
		return _workspace != null && _workspace.standardRole();
	}

	public static boolean employeeRole() {
		return _workspace != null && _workspace.employeeRole();
	}

	public static boolean adminRole() {
		return _workspace != null && _workspace.adminRole();
	}

	public static boolean supportRole() {
		return (_workspace != null && _workspace.supportRole()) || (_user != null && _user.isSupport());
	}

	public static int roleToClearanceLevel(String role) {
		if (role == null)
			return -1;
		switch (role.toLowerCase()) {
		case "standard":
			return 10;
		case "employee":
			return 20;
		case "admin":
			return 30;
		case "support":
			return 100;
		default:
			return -1;
		}
	}

	public static boolean isBYOS() {
		return _workspace != null && _workspace.isBYOS();
	}

	public static boolean labEnabled() {
		return _workspace != null && _workspace.labEnabled();
	}

	/** Staff (not a standard user) of a lab workspace. */
	public static boolean isLabStaff() {
		return labEnabled() && (employeeRole() || adminRole() || supportRole());
	}

	// ---------------------------------------------------------------- Backend addressing

	/**
	 * Parse a host override: "http://h:p" gives {"http://h", p}; "host[:port]" or "https://host[:port]" gives
	 * {"host", port or 443}.
	 */
	private static Object[] parseHost(String s) {
		String scheme = "https";
		if (s.contains("://")) {
			scheme = s.substring(0, s.indexOf("://")).toLowerCase();
			s = s.substring(s.indexOf("://") + 3);
		}
		if (s.indexOf('/') > -1)
			s = s.substring(0, s.indexOf('/'));
		int port = scheme.equals("http") ? 80 : 443;
		if (s.lastIndexOf(':') > -1) {
			port = Integer.parseInt(s.substring(s.lastIndexOf(':') + 1));
			s = s.substring(0, s.lastIndexOf(':'));
		}
		return new Object[] { scheme.equals("http") ? "http://" + s : s, port };
	}

	private static String getEnvHost(boolean master) {
		String s = master ? System.getenv("IXTARO_MASTER_HOSTNAME") : null;
		if (s == null || s.length() == 0)
			s = System.getenv("IXTARO_HOSTNAME");
		return (s != null && s.length() > 0) ? s : null;
	}

	/** The workspace code for a workspace id or code. */
	private static String resolveWorkspaceCode(String workspace_id) throws IxtaroException {
		if (workspace_id == null)
			workspace_id = getWorkspaceCode();
		if (workspace_id == null)
			throw new IxtaroException("No workspace given - set IXTARO_WORKSPACE or use --workspace!");
		if (_workspace != null && workspace_id.equals(_workspace.getID()))
			return _workspace.getCode();
		ASWorkspace workspace = ASWorkspace.getWorkspace(workspace_id);
		if (workspace != null && workspace.getCode() != null)
			return workspace.getCode();
		if (workspace_id.matches("[0-9a-f]{24}"))
			throw new IxtaroException("Unknown workspace: " + workspace_id + "!");
		return workspace_id;
	}

	/** REST/GraphQL host of a workspace: env IXTARO_HOSTNAME, else <workspace code>.ixtaro.com. */
	public static String getBackendHostname(String workspace_id) throws IxtaroException {
		String env = getEnvHost(false);
		if (env != null)
			return (String) parseHost(env)[0];
		return resolveWorkspaceCode(workspace_id).toLowerCase() + "." + DEFAULT_DOMAIN;
	}

	/** Host of the current workspace, for display. */
	public static String getBackendHostname() {
		try {
			return getBackendHostname(getWorkspaceID());
		} catch (IxtaroException e) {
			return warning(e);
		}
	}

	public static int getBackendPort(String workspace_id) {
		String env = getEnvHost(false);
		return env != null ? (Integer) parseHost(env)[1] : 443;
	}

	public static int resolveWorkspacePort(String workspace_id) {
		return getBackendPort(workspace_id);
	}

	/** The master backend: env IXTARO_MASTER_HOSTNAME, else IXTARO_HOSTNAME, else ixtaro.com. */
	public static String getMasterBackendHostname() {
		String env = getEnvHost(true);
		return env != null ? (String) parseHost(env)[0] : DEFAULT_DOMAIN;
	}

	public static int getMasterBackendPort() {
		String env = getEnvHost(true);
		return env != null ? (Integer) parseHost(env)[1] : 443;
	}

	private static String getBaseURL(String hostname, int port) {
		String base = hostname.contains("://") ? hostname : "https://" + hostname;
		boolean default_port = port <= 0 || (base.startsWith("https://") && port == 443) || (base.startsWith("http://") && port == 80);
		return base + (default_port ? "" : ":" + port);
	}

	/** The web app of the current workspace. */
	public static String getFrontendURL() {
		return getBaseURL(getBackendHostname(), getBackendPort(getWorkspaceID()));
	}

	public static void openAdminURL(String page) {
		ASUtil.openURL(getFrontendURL() + "/admin/" + page);
	}

	/** {"Authorization": "<type> <credentials>"}. */
	public static HashMap<String, String> createAuthorizationHeaders(String type, String credentials) {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Authorization", type + " " + credentials);
		return result;
	}

	/** Headers when the caller gives none: the user's token (GUI), else the API key from env (CLI). */
	private static HashMap<String, String> getDefaultHeaders() {
		HashMap<String, String> result = new HashMap<String, String>();
		if (_user != null && _user.getToken() != null) {
			result = createAuthorizationHeaders("Bearer", _user.getToken());
			if (_user.getIDToken() != null)
				result.put("X-Ixtaro-ID-Token", _user.getIDToken());
		} else {
			String user = System.getenv("IXTARO_API_USER"), key = System.getenv("IXTARO_API_KEY");
			if (user != null && key != null)
				result = createAuthorizationHeaders("Basic", b64(user) + ":" + b64(key));
		}
		return result;
	}

	private static String b64(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- REST

	private static JSONObject errorResponse(String message) {
		JSONObject result = new JSONObject();
		result.put("message", message);
		result.put("message_hr", message);
		return result;
	}

	/**
	 * Perform a REST call; GET sends id/query/data as URL parameters, the others a JSON body {data, id, query}.
	 * Returns the response object, or null on transport failure / unreadable response (then _last_error is set).
	 */
	private static JSONObject request(String method, String uri, JSONObject data, String id, String query,
			ASRESTOptions options, boolean master, boolean minimal_response) {
		setLastError(null);
		String hostname = options != null ? options.hostname : null;
		int port = options != null ? options.port : -1;
		try {
			if (hostname == null) {
				hostname = master ? getMasterBackendHostname() : getBackendHostname(getWorkspaceID());
				port = master ? getMasterBackendPort() : getBackendPort(getWorkspaceID());
			}
		} catch (IxtaroException e) {
			setLastError(e.getMessage());
			return null;
		}
		HashMap<String, String> headers = new HashMap<String, String>(
				(options != null && options.headers != null) ? options.headers : getDefaultHeaders());
		if (!headers.containsKey("X-Ixtaro-Workspace") && (getWorkspaceID() != null || getWorkspaceCode() != null))
			headers.put("X-Ixtaro-Workspace", getWorkspaceID() != null ? getWorkspaceID() : getWorkspaceCode());
		if (_audience != null)
			headers.put("X-Ixtaro-Audience", _audience);
		if (id != null && id.matches("\\$\\{(workspace|organization)_code\\}") && getWorkspaceCode() != null)
			id = getWorkspaceCode();
		JSONObject payload = data != null ? ASUtil.serializeJSON((JSONObject) data.clone()) : new JSONObject();
		String url = getBaseURL(hostname, port) + (uri.equals(GRAPHQL_PATH) ? GRAPHQL_PATH : REST_PATH + (uri.startsWith("/") ? uri.substring(1) : uri));
		String body = null;
		if (method.equals("GET")) {
			StringBuilder params = new StringBuilder();
			if (id != null)
				params.append("&id=").append(URLEncoder.encode(id, StandardCharsets.UTF_8));
			if (query != null)
				params.append("&query=").append(URLEncoder.encode(query, StandardCharsets.UTF_8));
			if (data != null)
				params.append("&data=").append(URLEncoder.encode(payload.toJSONString(), StandardCharsets.UTF_8));
			if (params.length() > 0)
				url += "?" + params.substring(1);
		} else if (uri.equals(GRAPHQL_PATH)) {
			body = payload.toJSONString();
		} else {
			JSONObject envelope = new JSONObject();
			envelope.put("data", payload);
			envelope.put("id", id);
			envelope.put("query", query);
			if (minimal_response)
				envelope.put("minimal_response", true);
			body = envelope.toJSONString();
		}
		int attempts = (options != null && options.retries > 0) ? options.retries : 1;
		int timeout_ms = 1000 * ((options != null && options.timeout > 0) ? options.timeout : 30);
		if (REST_DEBUG_MODE)
			info("REST " + method + " " + url + (body != null ? " " + body : ""));
		for (int attempt = 1;; attempt++) {
			try {
				InetSocketAddress proxy = getSOCKSProxyInetAddr(false);
				HttpURLConnection con = (HttpURLConnection) (proxy != null ? new URL(url).openConnection(new Proxy(Proxy.Type.SOCKS, proxy))
						: new URL(url).openConnection());
				con.setConnectTimeout(timeout_ms);
				con.setReadTimeout(timeout_ms);
				con.setRequestMethod(method);
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Accept", "application/json");
				con.setRequestProperty("User-Agent", "ixtaro/" + VERSION);
				for (Map.Entry<String, String> header : headers.entrySet())
					con.setRequestProperty(header.getKey(), header.getValue());
				if (body != null) {
					con.setDoOutput(true);
					try (OutputStream os = con.getOutputStream()) {
						os.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				int status = con.getResponseCode();
				InputStream is = status < 400 ? con.getInputStream() : con.getErrorStream();
				String text = "";
				if (is != null) {
					try (InputStream _is = is) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						_is.transferTo(baos);
						text = baos.toString(StandardCharsets.UTF_8);
					}
				}
				if (REST_DEBUG_MODE)
					info("REST response (HTTP " + status + "): " + text);
				if (text.trim().length() == 0) {
					if (status < 400)
						return new JSONObject();
					JSONObject result = errorResponse("The backend replied HTTP " + status + " without details!");
					if (status == 401)
						result.put("http_status", status);
					return result;
				}
				Object o = new JSONParser().parse(text);
				JSONObject result;
				if (o instanceof JSONObject) {
					result = (JSONObject) o;
				} else {
					result = new JSONObject();
					result.put("result", o);
				}
				if (status == 401)
					result.put("http_status", status);
				ASUtil.deserializeJSON(result);
				return result;
			} catch (IOException e) {
				setLastError("Could not reach " + url.replaceAll("\\?.*", "") + "! Details: " + e);
				if (attempt >= attempts || (options != null && options.client != null && !options.client.isActive()))
					break;
				debug(getLastError() + " Retrying (" + attempt + "/" + attempts + ")...");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					break;
				}
			} catch (Exception e) {
				setLastError("Invalid response from " + url.replaceAll("\\?.*", "") + "! Details: " + e);
				break;
			}
		}
		debug(getLastError());
		return null;
	}

	private static JSONObject rest(String method, String uri, JSONObject data, String id, String query, ASRESTOptions options,
			boolean master, boolean minimal_response) {
		JSONObject result = request(method, uri, data, id, query, options, master, minimal_response);
		return result != null ? result : errorResponse(getLastError());
	}

	public static JSONObject eventGET(String uri, JSONObject data) {
		return eventGET(uri, data, null, null, null);
	}

	public static JSONObject eventGET(String uri, JSONObject data, String id) {
		return eventGET(uri, data, id, null, null);
	}

	public static JSONObject eventGET(String uri, JSONObject data, String id, String query) {
		return eventGET(uri, data, id, query, null);
	}

	public static JSONObject eventGET(String uri, JSONObject data, String id, String query, ASRESTOptions options) {
		return rest("GET", uri, data, id, query, options, false, false);
	}

	public static JSONObject eventPUT(String uri, JSONObject data) {
		return eventPUT(uri, data, null, null, null, false);
	}

	public static JSONObject eventPUT(String uri, JSONObject data, String id) {
		return eventPUT(uri, data, id, null, null, false);
	}

	public static JSONObject eventPUT(String uri, JSONObject data, String id, String query) {
		return eventPUT(uri, data, id, query, null, false);
	}

	public static JSONObject eventPUT(String uri, JSONObject data, String id, String query, ASRESTOptions options) {
		return eventPUT(uri, data, id, query, options, false);
	}

	public static JSONObject eventPUT(String uri, JSONObject data, String id, String query, ASRESTOptions options,
			boolean minimal_response) {
		return rest("PUT", uri, data, id, query, options, false, minimal_response);
	}

	public static JSONObject eventPOST(String uri, JSONObject data) {
		return eventPOST(uri, data, null, null);
	}

	public static JSONObject eventPOST(String uri, JSONObject data, String id) {
		return eventPOST(uri, data, id, null);
	}

	public static JSONObject eventPOST(String uri, JSONObject data, ASRESTOptions options) {
		return eventPOST(uri, data, null, options);
	}

	public static JSONObject eventPOST(String uri, JSONObject data, String id, ASRESTOptions options) {
		return rest("POST", uri, data, id, null, options, false, false);
	}

	public static JSONObject eventDELETE(String uri, JSONObject data, String id) {
		return eventDELETE(uri, data, id, null);
	}

	public static JSONObject eventDELETE(String uri, JSONObject data, String id, String query) {
		return rest("DELETE", uri, data, id, query, null, false, false);
	}

	public static JSONObject restGET(String uri, JSONObject data, ASRESTOptions options) {
		return rest("GET", uri, data, null, null, options, false, false);
	}

	public static JSONObject restPUT(String uri, JSONObject data, ASRESTOptions options) {
		return rest("PUT", uri, data, null, null, options, false, false);
	}

	public static JSONObject restPOST(String uri, JSONObject data, ASRESTOptions options) {
		return rest("POST", uri, data, null, null, options, false, false);
	}

	public static JSONObject restDELETE(String uri, JSONObject data, ASRESTOptions options) {
		return rest("DELETE", uri, data, null, null, options, false, false);
	}

	public static JSONObject restGETMaster(String uri, JSONObject data) {
		return restGETMaster(uri, data, null);
	}

	public static JSONObject restGETMaster(String uri, JSONObject data, ASRESTOptions options) {
		return rest("GET", uri, data, null, null, options, true, false);
	}

	public static JSONObject restPUTMaster(String uri, JSONObject data) {
		return restPUTMaster(uri, data, null);
	}

	public static JSONObject restPUTMaster(String uri, JSONObject data, ASRESTOptions options) {
		return rest("PUT", uri, data, null, null, options, true, false);
	}

	/** Title data from OMDb for an IMDb id, looked up through the master; null on failure (see getLastError). */
	public static JSONObject restOMDB(String imdb) {
		JSONObject data = new JSONObject();
		data.put("imdb", imdb);
		return request("GET", "omdb", data, null, null, null, true, false);
	}

	/** Null if the response is OK, else its error message (message_hr for standard users); bare=false gives " Details: <message>". */
	public static String getEventResponseMessage(JSONObject response, boolean bare) {
		if (response == null)
			return bare ? "No response!" : " Details: no response!";
		String key = (standardRole() && response.containsKey("message_hr")) ? "message_hr" : "message";
		String message = response.containsKey(key) ? ASUtil.jsonGetString(response, key)
				: (response.containsKey("exception") ? ASUtil.jsonGetString(response, "exception") : null);
		if (message == null)
			return null;
		return bare ? message : " Details: " + message;
	}

	// ---------------------------------------------------------------- GraphQL

	public static JSONObject gqlQuery(ASGraphQLQuery q) throws IxtaroException, IxtaroTokenExpiredException {
		return gql(q, false);
	}

	public static JSONObject gqlQueryMaster(ASGraphQLQuery q) throws IxtaroException, IxtaroTokenExpiredException {
		return gql(q, true);
	}

	/** POST {query, variables} to /graphql; returns the data object. */
	private static JSONObject gql(ASGraphQLQuery q, boolean master) throws IxtaroException, IxtaroTokenExpiredException {
		JSONObject payload = new JSONObject();
		payload.put("query", q.getQuery());
		payload.put("variables", q.getVariables());
		if (_debug)
			debug("GraphQL" + (master ? "(master)" : "") + ": " + q);
		JSONObject response = request("POST", GRAPHQL_PATH, payload, null, null, null, master, false);
		if (response == null)
			throw new IxtaroException(getLastError());
		if (response.containsKey("errors") || response.containsKey("message")) {
			ArrayList<String> messages = new ArrayList<String>();
			if (response.get("errors") instanceof JSONArray) {
				for (Object error : (JSONArray) response.get("errors"))
					messages.add(error instanceof JSONObject ? ASUtil.jsonGetString((JSONObject) error, "message") : "" + error);
			} else {
				messages.add(ASUtil.jsonGetString(response, "message"));
			}
			String message = ASUtil.strArray(messages);
			if (response.containsKey("http_status") || message.toLowerCase().contains("expired"))
				throw new IxtaroTokenExpiredException(message);
			throw new IxtaroException(message);
		}
		if (response.containsKey("http_status"))
			throw new IxtaroTokenExpiredException("Not authorized (HTTP 401)!");
		if (!(response.get("data") instanceof JSONObject))
			throw new IxtaroException("GraphQL response without data: " + response);
		return (JSONObject) response.get("data");
	}
}
