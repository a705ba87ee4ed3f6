/*
 * Represents one worker client of a workspace and runs its main loop. run() first authorizes
 * against the backend over REST, then sends periodic heartbeats and feeds each response to
 * processClientData, checkProcesses and processPreviews. Those methods spawn, keep or expire duty
 * threads, executions and preview threads by marking every known item expired and clearing the
 * mark for each id the server still lists. Server channels (ports) sit in a static list shared by
 * all instances; a file server execution takes one when it spawns and removeProcess frees it.
 * stop() and shutdown() only raise flags that the loop polls.
 */
package com.ixtaro.common.entity;

import com.ixtaro.common.ASBrowserCommand;
import com.ixtaro.common.ASBrowserCommandCallback;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLinkedProcess;
import com.ixtaro.common.ASMetrics;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.web.ASBrowserSession;
import com.ixtaro.worker.ASGUICallBack;
import com.ixtaro.worker.ASProxyHttpHandler;
import com.ixtaro.worker.ASServerChannel;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.duties.ASCommandThread;
import com.ixtaro.worker.duties.ASEnterConnectionTestModeThread;
import com.ixtaro.worker.duties.ASFileOPThread;
import com.ixtaro.worker.duties.ASGetPathThread;
import com.ixtaro.worker.duties.ASInitJobThread;
import com.ixtaro.worker.duties.ASPublishThread;
import com.ixtaro.worker.duties.common.ASDutyThread;
import com.ixtaro.worker.execution.ASBuiltinDockerEngine;
import com.ixtaro.worker.execution.ASBuiltinTransferEngine;
import com.ixtaro.worker.execution.ASBuiltinUtilityEngine;
import com.ixtaro.worker.execution.ASComputeEngine;
import com.ixtaro.worker.execution.common.ASExecution;
import com.ixtaro.worker.host.ASHost;
import com.ixtaro.worker.preview.ASPreviewThread;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Runnable so that a thread can drive run() as this client's worker loop; the browser command
 * callback is answered by onCommand, which hands the command to the GUI callback.
 */
public class ASClient extends ASEntity implements Runnable, ASBrowserCommandCallback {

	/**
	 * Earliest time for the next volume and network interface report in the heartbeat. Null forces
	 * a report on the next heartbeat and also makes that report log the full interface list.
	 */
	private Date date_check_client_status;
	private ArrayList<ASExecution> executions;
	private ArrayList<ASDutyThread> duties;
	/**
	 * Maps a finished duty id to the time until which processDuties refuses to spawn that id
	 * again.
	 */
	private HashMap<String, Date> finished_duties;
	/**
	 * Non-null while directory browsing mode is on. During that time the sleep between heartbeats
	 * polls "ls" duties every 100 to 500 ms.
	 */
	private Date date_browsing_expires;
	private ArrayList<ASPreviewThread> previews;
	private String path_data;
	/**
	 * The non-total success and failure counters cover one lifesign window and are reset each time
	 * the lifesign line is logged. The totals keep counting for the life of run().
	 */
	private int heartbeats_success;
	private int heartbeats_failed;
	private int heartbeats_success_total;
	private int heartbeats_failed_total;
	private int iteration;
	private Date last_iteration_date;

	 
	/**
	 * Attribute names for GraphQL client queries such as fetchClients. The shorter ATTRIBUTES list
	 * covers the fields that the JSONObject constructor reads.
	 */
	public static String[] GUI_LIST_ATTRIBUTES=new String[] { "id", "user", "site", "siteHr", "parent", "code", "status", "type", "username", "os", "benchmark", "wanIp", "lastCheckin", "description", "created", "config", "metrics", "data", "metadata", "rev"};
	
	public static String[] ATTRIBUTES=new String[] { "id", "site", "siteHr", "code", "status", "type", "username", "os", "benchmark", "wanIp", "lastCheckin", "description", "created", "metrics"};

	/**
	 * Possible values of the server-reported status string held in the status field.
	 */
	public static final String STATE_ONLINE = "online";
	public static final String STATE_DISABLED = "disabled";
	public static final String STATE_OFFLINE = "offline";
	public static final String STATE_DISABLED_OFFLINE = "disabled-offline";

	/**
	 * Values of the type field. strType() maps each one to a word, and any type other than
	 * TYPE_APP is appended to the log filename suffix.
	 */
	public static final int TYPE_APP = 0;
	public static final int TYPE_SERVER = 1;
	public static final int TYPE_USERSERVER = 2;
	public static final int TYPE_BROWSER = 3;
	public static final int TYPE_COMPUTE_LANE = 4;

	private String id;
	private String code;

	private String api_key;

	private ASUser user;
	private ASWorkspace workspace;

	public String site_hr;

	public Date last_connected;
	public String status;
	public int type;
	public String username;
	public String wan_ip;
	public String benchmark;
	public String os;
	public Date created;
	public Date last_checkin;
	private ASMetrics metrics;

	private boolean is_connected;
	private boolean _has_checked_version;
	/**
	 * Assumed "active" until a heartbeat reports another value. Any other status keeps the poll
	 * interval target at 1000 ms.
	 */
	private String workspace_status = "active";
	/**
	 * Pin sent once with the next heartbeat and then cleared.
	 */
	private String next_heartbeat_notify_server_installed_pin;
	/**
	 * True until the first heartbeat payload has carried the IXTARO_*_PATH environment variables;
	 * cleared right after that.
	 */
	private boolean load_envs = true;

	/**
	 * Last client object received from the heartbeat. processClientData reads status, type,
	 * duties, port and proxy settings from it, and getAverageSpeed reads its "data" object.
	 */
	private JSONObject _client_data;// Raw client data from ixtaro.
	private boolean shutdown;
	private boolean stop;
	private boolean is_spawned;
	private boolean is_running;

	public boolean pause;

	private Date date_launched;
	private boolean has_verified_host;
	private boolean supplied_hardware_metrics;

	/**
	 * Static, so every ASClient in the JVM shares one channel list. It stays null until a serving
	 * client first processes client data. Code touching it synchronizes on the list itself.
	 */
	private static ArrayList<ASServerChannel> _channels;

	private ArrayList<JSONObject> serving_volumes;
	/**
	 * Null means "report channels on the next heartbeat". Any change to a channel or its
	 * allocation sets it back to null; otherwise channels are reported every 60 s.
	 */
	private Date date_next_report_channels;
	/**
	 * Port specification last applied to the channel list. processClientData rebuilds the channels
	 * only when the configured spec differs from it.
	 */
	private String client_ports;
	private boolean connection_test_mode;
	private Date date_connection_test_mode_expire;
	/**
	 * Port number mapped to the probe HTTP server started for connection test mode. The map is
	 * cleared when the mode is next entered.
	 */
	private HashMap<Integer, HttpServer> connection_test_servers;

	/**
	 * Current interval between heartbeats in ms. poll_interval_ms_target is the goal (-1 until
	 * first computed), poll_interval_falloff_ms is the per-iteration increase while moving up
	 * toward that goal (zero or less when unused), and ms_to_next_iteration counts down the
	 * current sleep.
	 */
	private int poll_interval_ms;
	private int poll_interval_ms_target;
	private int poll_interval_falloff_ms;
	private int ms_to_next_iteration;
	private Date date_next_gui_data_fetch;
	private Date date_recalculate_target_poll_interval;
	private boolean recent_process_finished;
	private boolean recent_fileduty;
	private Date date_print_metrics;
	private Date date_supply_os_process_list;
	private boolean compute_enable;

	/**
	 * Port string the proxy server is bound to, or null when none runs; processClientData compares
	 * it with the configured value.
	 */
	private String proxy_server_running_port;
	private HttpServer proxy_server;

	private ASClientWebserver web_server;

	/**
	 * Set only while run() executes, so that report() can sample where the worker thread currently
	 * is.
	 */
	private Thread worker_thread;

	/**
	 * The poll interval starts at 1000 ms. A target of -1 forces the first loop iteration to
	 * compute a real target. prev_duties_debug_length starts at -1 so that the first duties
	 * payload is always logged.
	 */
	public ASClient() {

		super();

		date_next_report_channels = null;

		date_next_gui_data_fetch = null;
		date_recalculate_target_poll_interval = null;
		date_check_client_status = null;
		date_supply_os_process_list = null;

		executions = new ArrayList<ASExecution>();
		duties = new ArrayList<ASDutyThread>();

		previews = new ArrayList<ASPreviewThread>();

		finished_duties = new HashMap<String, Date>();
		date_browsing_expires = null;
		
		proxy_server_running_port = null;

		connection_test_servers = new HashMap<Integer, HttpServer>();

		this._has_checked_version = false;

		pause = false;

		is_connected = false;
		status = null;
		is_spawned = false;
		is_running = false;
		this.last_connected = null;
		shutdown = false;
		stop = false;
		_client_data = null;
		supplied_hardware_metrics = false;
		has_verified_host = false;
		compute_enable = false;

		prev_duties_debug_length = -1;
		prev_previews_debug_length = 0;

		this.poll_interval_ms = 1000;
		this.poll_interval_ms_target = -1;
		this.date_print_metrics = null;

		recent_process_finished = false;
		recent_fileduty = false;

	}

	/**
	 * Restores a client from a JSON file written by store(), and keeps that file's path as the
	 * data path.
	 */
	public ASClient(ASUser user, File f_data) throws Exception {
		this();
		path_data = f_data.getAbsolutePath();
		this.user = user;
		JSONParser p = new JSONParser();
		JSONObject data = (JSONObject) p.parse(ASUtil.readWriteFile(path_data));
		load(data);
	}

	/**
	 * The given JSON is passed through ASUtil.deserializeJSON, and the first element of the result
	 * is loaded.
	 */
	public ASClient(ASUser user, JSONObject data) throws Exception {
		this();
		this.user = user;
		load((JSONObject) ASUtil.deserializeJSON(data)[0]);
	}

	/**
	 * Builds a client from fresh credentials, with the host name as code. Nothing is written to
	 * disk until store() is called.
	 */
	public ASClient(ASUser user, ASWorkspace workspace, String client_id, String api_key) throws Exception {
		this();
		this.user = user;
		this.workspace = workspace;
		this.id = client_id;
		this.api_key = api_key;
		this.code = ASUtil.getHostname();
	}

	/**
	 * Fills only display fields from a GraphQL client object; user, workspace and API key stay
	 * unset. When "metrics" is absent, an empty ASMetrics is used so that getMetrics() never
	 * returns null for these objects.
	 */
	public ASClient(JSONObject client_data) {
		this();
		this.id = ASUtil.jsonGetString(client_data, "id");
		this.site_hr = ASUtil.jsonGetString(client_data, "siteHr");
		this.code = ASUtil.jsonGetString(client_data, "code");
		this.status = ASUtil.jsonGetString(client_data, "status");
		this.type = ASUtil.jsonGetInt(client_data, "type");
		this.username = ASUtil.jsonGetString(client_data, "username");
		this.benchmark = ASUtil.jsonGetString(client_data, "benchmark");

		this.os = ASUtil.jsonGetString(client_data, "os");
		this.wan_ip = ASUtil.jsonGetString(client_data, "wanIp");
		this.last_checkin = ASUtil.jsonGetDate(client_data, "lastCheckin");

		this.created = ASUtil.jsonGetDate(client_data, "created");
		JSONObject metrics_data = ASUtil.jsonGetJSON(client_data, "metrics");
		this.metrics = metrics_data != null ? new ASMetrics(metrics_data) : new ASMetrics();
	}

	/**
	 * Prefixes log lines with "[user code|workspace code]"; the warning variants below do the
	 * same. All of them dereference user and workspace, so both must be set before logging.
	 */
	public String info(String s) {
		return ASCommon.info("[" + this.user.getCode() + "|" + this.workspace.getCode() + "] " + s);
	}

	public String warning(String s) {
		return ASCommon.warning("[" + this.user.getCode() + "|" + this.workspace.getCode() + "] " + s);
	}

	public String warning(Exception e) {
		return ASCommon.warning(e, "[" + this.user.getCode() + "|" + this.workspace.getCode() + "] ");
	}

	public String warning(Throwable t) {
		return ASCommon.warning(t, "[" + this.user.getCode() + "|" + this.workspace.getCode() + "] ");
	}

	/**
	 * Resolves to <user data dir>/clients/<client id>. ensureDirExists creates the directory when
	 * it is missing, so calling this has a file system side effect.
	 */
	public String getDataDir() {
		return getDataDir(this.user, this.id);
	}

	/**
	 * Computed lazily, unless the file constructor already set it to the file it was loaded from.
	 */
	public String getDataPath() {
		if (path_data == null) {
			path_data = getDataDir() + File.separator + "client.json";
		}
		return path_data;
	}

	/**
	 * Returns null until some serving client has initialized the shared channel list.
	 */
	public static ArrayList<ASServerChannel> getChannels() {
		return _channels;
	}

	public static String getDataDir(ASUser user, String client_id) {

		String clients_path = user.getDataDir() + File.separator + "clients";

		File f = ASUtil.ensureDirExists(new File(clients_path, client_id));

		return f.getAbsolutePath();
	}

	/**
	 * Reads the fields written by store(); user_id and user_code are ignored here. The rebuilt
	 * workspace is registered through ASWorkspace.addClientWorkspace, and a missing "type"
	 * defaults to TYPE_APP.
	 */
	private void load(JSONObject data) {
		this.id = ASUtil.jsonGetString(data, "id");
		this.code = ASUtil.jsonGetString(data, "code");
		this.api_key = ASUtil.jsonGetString(data, "api_key");
		this.workspace = new ASWorkspace(this, ASUtil.jsonGetString(data, "workspace_id"),
				ASUtil.jsonGetString(data, "workspace_code"));
		if (data.containsKey("workspace_name")) {
			this.workspace.setName(ASUtil.jsonGetString(data, "workspace_name"));
		}
		ASWorkspace.addClientWorkspace(this.workspace);
		this.type = ASUtil.jsonGetInt(data, "type", TYPE_APP);
	}

	/**
	 * Persists the credentials and workspace identity as serialized JSON at getDataPath(),
	 * overwriting the file. Workspace and user must be non-null.
	 */
	public void store() throws IxtaroException {
		JSONObject d = new JSONObject();
		d.put("id", this.id);
		d.put("code", this.code);
		d.put("api_key", this.api_key);
		d.put("workspace_id", this.workspace.getID());
		d.put("workspace_code", this.workspace.getCode());
		d.put("workspace_name", this.workspace.getName());
		d.put("user_id", this.user.getID());
		d.put("user_code", this.user.getCode());
		d.put("type", this.type);
		ASUtil.readWriteFile(getDataPath(), ASUtil.serializeJSON(d).toJSONString());
	}

	public String getID() {
		return id;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ASUser getUser() {
		return this.user;
	}

	public ASWorkspace getWorkspace() {
		return this.workspace;
	}

	public String getAPIKey() {
		return this.api_key;
	}

	public boolean isWindows() {
		return ASUtil.getOS().equals("windows");
	}

	public boolean isMac() {
		return ASUtil.isMac();
	}

	public boolean isLinux() {
		return ASUtil.getOS().equals("linux");
	}

	public void spawned() {
		this.is_spawned = true;
	}

	public boolean isSpawned() {
		return this.is_spawned;
	}

	/**
	 * Blocks until the hostname lookup succeeds, retrying every 5 s without limit; an interrupt
	 * during the sleep is swallowed. getRESTOptions calls this, so any REST call built with
	 * default options can block here too.
	 */
	public String getBackendHostname() {
		while (true) {
			try{
				return ASCommon.getBackendHostname(getWorkspace().getID());
			}catch (IxtaroException e) {
				warning(e);
				warning("Retrying in 5s...");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {}
			}
		}
	}

	public int getBackendPort() {
		return ASCommon.getBackendPort(getWorkspace().getID());
	}

	public JSONObject getClientData() {
		return this._client_data;
	}

	public ASMetrics getMetrics() {
		return this.metrics;
	}

	/**
	 * Builds client auth headers from base64(id) + ":" + base64(api_key), both encoded as US-ASCII
	 * bytes, plus the workspace code header. Returns null, after logging an error, when id, key or
	 * workspace is missing.
	 */
	private HashMap<String, String> getClientRESTHeaders() {
		if (this.id == null) {
			ASCommon.error("Cannot compile client REST auth header - have no client ID!");
			return null;
		}
		if (this.api_key == null) {
			ASCommon.error("Cannot compile client REST auth header - have no client API key!");
			return null;
		}
		if (this.workspace == null) {
			ASCommon.error("Cannot compile client REST auth header - do not know my workspace!");
			return null;
		}
		HashMap<String, String> result = ASCommon.createAuthorizationHeaders("client",
				new String(Base64.encodeBase64(this.id.getBytes(StandardCharsets.US_ASCII)))
						+ ":"
						+ new String(Base64.encodeBase64(this.api_key.getBytes(StandardCharsets.US_ASCII))));
		result.put("X-Ixtaro-Workspace", this.getWorkspace().getCode());
		return result;
	}

	/**
	 * A fresh options object is built per call. Callers such as the heartbeat change fields like
	 * retries on their own copy without affecting other requests.
	 */
	public ASRESTOptions getRESTOptions() {
		ASRESTOptions options = new ASRESTOptions(null, -1);
		options.headers = getClientRESTHeaders();
		options.hostname = getBackendHostname();
		options.port = getBackendPort();
		options.client = this;
		return options;
	}

	/**
	 * The two-argument REST and event helpers below all build default options through
	 * getRESTOptions and delegate to ASCommon.
	 */
	public JSONObject restGET(String uri, JSONObject data) {
		return restGET(uri, data, getRESTOptions());
	}

	public JSONObject restGET(String uri, JSONObject data, ASRESTOptions options) {
		return ASCommon.restGET(uri, data, options);
	}

	public JSONObject restPUT(String uri, JSONObject data) {
		return restPUT(uri, data, getRESTOptions());
	}

	public JSONObject restPUT(String uri, JSONObject data, ASRESTOptions options) {
		return ASCommon.restPUT(uri, data, options);
	}

	public JSONObject restPOST(String uri, JSONObject data) {
		return ASCommon.restPOST(uri, data, getRESTOptions());
	}

	public JSONObject restDELETE(String uri, JSONObject data) {
		return ASCommon.restDELETE(uri, data, getRESTOptions());
	}

	public JSONObject eventGET(String evt_uri, JSONObject data, String id, String query) {
		return ASCommon.eventGET(evt_uri, data, id, query, getRESTOptions());
	}

	public JSONObject eventPUT(String evt_uri, JSONObject data, String id) {
		return eventPUT(evt_uri, data, id, null, getRESTOptions(), false);
	}

	public JSONObject eventPUT(String evt_uri, JSONObject data, String id, boolean minimial_response) {
		return eventPUT(evt_uri, data, id, null, getRESTOptions(), minimial_response);
	}

	public JSONObject eventPUT(String evt_uri, JSONObject data, String id, ASRESTOptions options) {
		return eventPUT(evt_uri, data, id, null, options, false);
	}

	public JSONObject eventPUT(String evt_uri, JSONObject data, String id, String query, ASRESTOptions options) {
		return eventPUT(evt_uri, data, id, query, options, false);
	}

	/**
	 * Every eventPUT overload funnels into this one; the default overloads pass minimal_response
	 * as false.
	 */
	private JSONObject eventPUT(String evt_uri, JSONObject data, String id, String query, ASRESTOptions options,
			boolean minimial_response) {
		return ASCommon.eventPUT(evt_uri, data, id, query, options, minimial_response);
	}

	public JSONObject eventPOST(String evt_uri, JSONObject data) {
		return eventPOST(evt_uri, data, null, getRESTOptions());
	}

	public JSONObject eventPOST(String evt_uri, JSONObject data, String id) {
		return eventPOST(evt_uri, data, id, getRESTOptions());
	}

	public JSONObject eventPOST(String evt_uri, JSONObject data, String id, ASRESTOptions options) {
		return ASCommon.eventPOST(evt_uri, data, id, options);
	}

	/**
	 * Example: user "u", workspace "w" and TYPE_SERVER give "u@w-server"; TYPE_APP gives just
	 * "u@w".
	 */
	public String getLogFilenameSuffix() {
		String s_type = "";
		if (this.type != ASClient.TYPE_APP) {
			s_type = "-" + this.strType();
		}
		return this.getUser().getCode() + "@" + this.getWorkspace().getCode() + s_type;
	}

	/**
	 * Print to standard out, with thread identifier prefix.
	 * 
	 * @param s
	 */
	public static void println(String s) {
		// Uses "main" when the current thread has no registered log prefix; the other print
		// helpers below follow the same rule.
		String thread_ident = ASCommon.getThreadLogPrintPrefix();
		System.out.println("{" + (thread_ident != null ? thread_ident : "main") + "} " + s);
	}

	/**
	 * Print to standard out, with thread identifier prefix.
	 * 
	 * @param s
	 */
	public static void print(String s) {
		String thread_ident = ASCommon.getThreadLogPrintPrefix();
		System.out.print("{" + (thread_ident != null ? thread_ident : "main") + "} " + s);
	}

	/**
	 * Print stderr with thread identifier prefix.
	 * 
	 * @param s
	 */
	public static void println_stderr(String s) {
		String thread_ident = ASCommon.getThreadLogPrintPrefix();
		System.err.println("{" + (thread_ident != null ? thread_ident : "main") + "} " + s);
	}

	/**
	 * Print stderr with thread identifier prefix.
	 * 
	 * @param s
	 */
	public static void print_stderr(String s) {
		String thread_ident = ASCommon.getThreadLogPrintPrefix();
		System.err.print("{" + (thread_ident != null ? thread_ident : "main") + "} " + s);
	}

	/**
	 * Becomes false as soon as stop() or shutdown() raises its flag, even while the worker loop is
	 * still finishing its current iteration.
	 */
	public boolean isActive() {
		if (this.stop || this.shutdown) {
			return false;
		}
		return true;
	}

	/**
	 * True only from the start of the heartbeat loop in run() until its finally block, so it stays
	 * false during authorization.
	 */
	public boolean isRunning() {
		return this.is_running;
	}

	public boolean isConnected() {
		return this.is_connected;
	}

	public Date lastConnected() {
		return this.last_connected;
	}

	public Date lastIterationDate() {
		return this.last_iteration_date;
	}

	/**
	 * Schedules the next sync poll to happen in the given number of ms.
	 */
	public void schedulePoll(int delta) {
		if (delta != this.ms_to_next_iteration) {
			ASCommon.debug("ASClient::schedulePoll(" + delta + ")");
			this.ms_to_next_iteration = delta;
		}
		if (delta == 0) {
			this.date_next_gui_data_fetch = ASUtil.now();
		}
	}

	/**
	 * Signals that a UI client is alive, triggering a poll interval
	 * recalculation if the target interval is longer than 1s.
	 */
	public void uiAlive() {
		if (1000 < this.poll_interval_ms_target) {
			recalculateTargetPollInterval(false, false);
		}
	}

	/**
	 * Only raises the flag that run() polls. With wait, it checks is_running every 100 ms for up
	 * to 60 s, which is 600 checks, and then gives up with a warning.
	 */
	public void shutdown(boolean wait) {
		this.shutdown = true;
		if (wait) {
			int timeout = 60000;
			while (true) {
				if (!this.is_running) {
					info("Done, Elvis has left the building...");
					return;
				} else {
					if (!ASWorker.quiet) {
						print("(shutdown?)");
					}
					try {
						Thread.sleep(100);
						timeout -= 100;
					} catch (InterruptedException intex) {}
				}
				if (timeout > 0) {
				} else {
					warning("TIMEOUT waiting for worker to shut down, waited 60s..");
					break;
				}
			}
		}
		info("Done, Elvis has left the building...");
	}

	/**
	 * Blocking: raises the stop flag, then checks is_running every 500 ms for up to 60 s. It logs
	 * "Stopped" only if the worker actually ended.
	 */
	public void stop() {
		this.stop = true;
		info("Stopping client...");
		int timeout = 60000;
		while (true) {
			try {
				Thread.sleep(500);
				timeout -= 500;
			} catch (InterruptedException e) {
				warning(e);
			}
			if (!this.is_running) {
				break;
			} else {
				if (timeout > 0) {
				} else {
					warning("TIMEOUT waiting for worker to stop, waited 60s..");
					return;
				}
			}
			info("(Waiting for worker to stop...)");
		}
		info("Stopped...");
	}

	/**
	 * Reads speed_average_out for uploads or speed_average_in for downloads from the last client
	 * data. Negative values are clamped to 0, and 0 is returned when no data is present.
	 */
	public double getAverageSpeed(boolean upload) {
		if (this._client_data != null) {
			JSONObject data = ASUtil.jsonGetJSON(this._client_data, "data");
			if (data != null) {
				return Math.max(0, ASUtil.jsonGetDouble(data, "speed_average_" + (upload ? "out" : "in")));
			}
		}
		return 0;
	}

	public double getDownloadSpeed() {
		if (this.metrics != null) {
			return this.metrics.speed_out;
		}
		return 0;
	}

	public double getUploadSpeed() {
		if (this.metrics != null) {
			return this.metrics.speed_in;
		}
		return 0;
	}

	/**
	 * Synchronized on executions. The count is only reliable while the caller holds the same lock
	 * and iterates by index.
	 */
	public int getNumProcesses() {
		synchronized (executions) {
			return this.executions.size();
		}
	}

	/**
	 * The nested calls lock executions again, which works because Java monitors are reentrant.
	 * Executions with no process attached are skipped.
	 */
	public int getComputeProcessesCount() {
		synchronized (executions) {
			int count = 0;
			for (int idx = 0; idx < getNumProcesses(); idx++) {
				ASExecution e = getExecution(idx);
				if (e.process != null) {
					if (e.process.isCompute()) {
						count++;
					}
				}
			}
			return count;
		}
	}

	public int getNumFileTransferProcesses() {
		synchronized (executions) {
			int count = 0;
			ASExecution e;
			for (int idx = 0; idx < getNumProcesses(); idx++) {
				e = getExecution(idx);
				if (e.process != null) {
					if (e.process.isIxtaroFileTransfer()) {
						count++;
					}
				}
			}
			return count;
		}
	}

	/**
	 * Returns the live list, not a copy; callers that iterate it should synchronize on it.
	 */
	public ArrayList<ASExecution> getProcesses() {
		return this.executions;
	}

	public ASExecution getExecution(int num) {
		synchronized (this.executions) {
			return this.executions.get(num);
		}
	}

	/**
	 * Marks the first channel bound to the given port as released by the remote peer and forces a
	 * channel report on the next heartbeat. Returns false when no channel matches or no channel
	 * list exists.
	 */
	public boolean releasePort(int port, String remote_ip, int remote_port) {
		if (_channels != null) {
			synchronized (_channels) {
				for (ASServerChannel sc : _channels) {
					if (sc.port == port) {
						info("Released channel/port: " + port);
						sc.portReleased(remote_ip, remote_port);
						this.date_next_report_channels = null;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Flushes the process log to the execution and drops it, requesting a fast poll so that a
	 * follow-up process can spawn sooner. Afterwards it frees at most one channel that held this
	 * process id and forces a channel report.
	 */
	public void removeProcess(ASExecution execution) {
		info("removeProcess(" + execution + ")");
		String process_id = execution.process.id;

		synchronized (executions) {
			execution.onLogResponse(execution.process.flushLog());
			this.executions.remove(execution);
			recalculateTargetPollInterval(true, false);

		}
		if (_channels != null) {
			synchronized (_channels) {
				for (int channel = 0; channel < _channels.size(); channel++) {
					ASServerChannel sc = _channels.get(channel);
					if (sc.removeProcess(process_id)) {
						sc.comments = "Process " + process_id + " finished @ " + ASUtil.now();
						info("Process " + process_id + " not occupying channel #" + channel + ", port: " + sc.port
								+ " anymore!");
						this.date_next_report_channels = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Collects the targets first and aborts them in a second pass, so the abort calls never run
	 * while the index loop is scanning. Running executions whose abortOnShutdown() is false are
	 * left running, and any exception is only logged.
	 */
	public void abortAllProcesses() {
		try {
			synchronized (executions) {
				ArrayList<ASExecution> abort_processes = new ArrayList<ASExecution>();
				for (int idx = 0; idx < getNumProcesses(); idx++) {
					if (getExecution(idx).isRunning()) {
						if (getExecution(idx).abortOnShutdown()) {
							info("Worker is stopping, aborting process " + getExecution(idx).toString() + ".");
							abort_processes.add(getExecution(idx));
						} else {
							info("Worker is stopping, but leaving process " + getExecution(idx).toString()
									+ " behind.");
						}
					}
				}
				for (ASExecution execution : abort_processes) {
					if (!execution.isAborted()) {
						execution.abort(true, "Client worker is stopping");
					} else {
						ASCommon.debug("(Abort all) Already aborted: " + execution);
					}
				}
			}
		} catch (Exception e) {
			warning(e);
		}
	}

	
	/**
	 * In case a network transfer gets killed, the ixtaro temp folder can still
	 * contain files indicating running network transfers. Hunt these down and
	 * kill them, freeing the bound port/socket.
	 * 
	 * @param port
	 */
	public void findAndKillProcessAtPort(int port, int pid_ignore) {
		warning("Attempting to locate and kill any previous server transfers listening @ port: " + port);
		try {
			// Each temp subdirectory may hold a .port file and a .pid file from a transfer. The
			// directories are sorted newest first, so the most recent directory for a port is
			// handled first.
			File[] transfer_dirs = new File(ASCommon.getTempDir()).listFiles();
			// Sort with newest first
			Arrays.sort(transfer_dirs, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return (int) (o2.lastModified() - o1.lastModified());
				}

			});
			// Records ports whose owning process has already been sent a kill. Older directories
			// for the same port are then skipped, so at most one kill is issued per port.
			HashMap<Integer, Boolean> checked_ports = new HashMap<Integer, Boolean>();
			for (File dir : transfer_dirs) {
				if (dir.exists() && dir.isDirectory()) {
					File f_port = null;
					File f_pid = null;
					File[] transfer_files = dir.listFiles();
					for (File f : transfer_files) {
						if (f.getAbsolutePath().endsWith(".port")) {
							f_port = f;
						} else if (f.getAbsolutePath().endsWith(".pid")) {
							f_pid = f;
						}
					}
					if (f_port != null && f_pid != null) {
						int the_port = -1;
						try {
							boolean do_proceed = false;
							BufferedReader br = new BufferedReader(new FileReader(f_port.getAbsolutePath()));
							try {
								StringBuilder sb = new StringBuilder();
								String line = br.readLine();
								if (line != null) {
									// Only the first line of each file is read. A port argument of
									// -1 matches every port found.
									the_port = Integer.parseInt(line.replace("\n", "").replace("\r", "").trim());
									if (port == -1 || the_port == port) {
										if (!checked_ports.containsKey(the_port)) {
											info("(" + dir.getName() +  ") Locating PID within transfer folder '"
													+ dir.getName() + "' for zombie process running @ port: " + port);
											do_proceed = true;
										} else {
											ASCommon.debug("(" + dir.getName() +  ") Port " + port + " already checked!");
										}
									}
								}
							} finally {
								br.close();
							}
							if (do_proceed) {
								br = new BufferedReader(new FileReader(f_pid.getAbsolutePath()));
								try {
									StringBuilder sb = new StringBuilder();
									String line = br.readLine();
									if (line != null) {
										int pid = Integer.parseInt(line.replace("\n", "").replace("\r", "").trim());

										// The caller passes its own fresh PID here, so the process
										// that just took the port is not killed.
										if (pid == pid_ignore) {
											ASCommon.debug("[Port: " + the_port + "] (" + dir.getName() +  ") Ignoring recent PID: " + pid);
										} else {
											warning("[Port: " + the_port + "] ("  + dir.getName() +  ") Got PID: " + pid + ", attempting to kill it...");
											Object[] retval;
											// TASKKILL with /F /T force-kills the whole process
											// tree on Windows; elsewhere kill -9 is used.
											// retval[0] holds the exit code.
											if (ASUtil.getOS().equals("windows")) {
												retval = ASUtil.executeCatchOutput("TASKKILL",
														new String[] { "/F", "/T", "/PID", pid + "" });
											} else {
												retval = ASUtil.executeCatchOutput("kill",
														new String[] { "-9", "" + pid });
											}
											info("[" + "Port: " + the_port + ",PID: " + pid + "] ("
													+ dir.getName() +  ")  Exitcode from kill: " +retval[0]);
											checked_ports.put(the_port, true);
										}
									}
								} finally {
									br.close();
								}
							}
						} catch (Exception e2) {
							warning(e2);
						}
					}
				}
			}
		} catch (Exception e) {
			warning(e);
		}

	}

	/**
	 * Applies the heartbeat's client object: status, type and WAN IP, any embedded duties, the
	 * server port list when serving volumes, and the proxy server settings. Null client data
	 * leaves the port and proxy configuration as it was, except that an absent proxy setting stops
	 * a running proxy.
	 */
	private void processClientData(JSONObject client_data) {
		this._client_data = client_data;
		this.status = ASUtil.jsonGetString(this._client_data, "status");
		this.type = ASUtil.jsonGetInt(this._client_data, "type");
		this.wan_ip = ASUtil.jsonGetString(this._client_data, "wan_ip");
		if (this._client_data != null) {
			JSONObject data = (JSONObject) this._client_data.get("data");
			if (data != null) {
				if (data.containsKey("duties")) {
					processDuties((JSONObject) data.get("duties"));
				}
			}
		}
		// Channels matter only while volumes are served. The list is created on first use and then
		// shared with every other client through the static field.
		if (isServing()) {
			if (ASClient._channels == null) {
				// Initialize channel list.
				ASClient._channels = new ArrayList<ASServerChannel>();
				this.date_next_report_channels = null;
			}
			// The default is a range of ten ports. For example, a default port P gives "P-(P+9)".
			// The config's settings.client_ports replaces it when present.
			String ports = ASCommon.DEFAULT_IXTARO_TRANSFER_PORT + "-" + (ASCommon.DEFAULT_IXTARO_TRANSFER_PORT + 9);
			if (this._client_data != null) {
				if (this._client_data.containsKey("config")) {
					JSONObject config = ASUtil.jsonGetJSON(this._client_data, "config");
					if (config.containsKey("settings")) {
						JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
						if (settings.containsKey("client_ports")) {
							ports = ASUtil.jsonGetString(settings, "client_ports");
						}
					}
				}
			}

			// Mark and sweep: every channel is first marked unconfigured, each port in the new
			// list re-marks its channel or adds a new one, and leftovers are removed.
			if (this.client_ports == null || !ports.equalsIgnoreCase(this.client_ports)) {
				synchronized (ASClient._channels) {
					// Configured to listen to new ports, compare
					// to existing ports and remove/add as needed...
					for (ASServerChannel _channel : _channels) {
						_channel.configured = false;
					}
					ArrayList<Integer> portlist = getPorts(ports, false);
					for (int idx = 0; idx < portlist.size(); idx++) {
						int port = portlist.get(idx).intValue();
						boolean found = false;
						for (ASServerChannel _channel : _channels) {
							if (_channel.port == port) {
								found = true;
								_channel.configured = true;
								break;
							}
						}
						if (!found) {
							info("Server port " + port + " configured.");
							_channels.add(new ASServerChannel(port));
							this.date_next_report_channels = null;
						}
					}
					// Removes one unconfigured channel per pass and rescans, so removing from the
					// list never disturbs an index that is still in use.
					while (true) {
						int deconfigured_index = -1;
						for (int channel = 0; channel < _channels.size(); channel++) {
							if (!_channels.get(channel).configured) {
								deconfigured_index = channel;
								break;
							}
						}
						if (-1 < deconfigured_index) {
							warning("Server port " + _channels.get(deconfigured_index).port + " not configured anymore!");
							_channels.remove(deconfigured_index);
							this.date_next_report_channels = null;
						} else {
							break;
						}
					}

				}
				this.client_ports = ports;
				if (this.client_ports != null) {
					info("Updated ports: " + this.client_ports);
				}
			}
		}

		// Check if we have client config proxy server to launch.
		String proxy_server_port = null;
		// A blank proxy_server setting counts as no proxy.
		if (this._client_data != null) {
			if (this._client_data.containsKey("config")) {
				JSONObject config = ASUtil.jsonGetJSON(this._client_data, "config");
				if (config.containsKey("settings")) {
					JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
					proxy_server_port = ASUtil.jsonGetString(settings, "proxy_server");
					if (proxy_server_port != null && proxy_server_port.trim().length() == 0) {
						proxy_server_port = null;
					}
				}
			}
		}
		HttpServer hs = null;
		// Three cases: start a proxy when one is configured and none runs, rebind when the
		// configured port changed, or stop the proxy when the setting disappeared. A failed bind
		// leaves proxy_server_running_port null, so the next heartbeat tries again.
		if (proxy_server_port != null && proxy_server_running_port == null) {
			// Start proxy server...
			info("(Proxy server) Launching @ port " + proxy_server_port + "!");
			try {
				this.proxy_server = hs = HttpServer.create(new InetSocketAddress(Integer.parseInt(proxy_server_port)),
						0);
				proxy_server_running_port = proxy_server_port;
			} catch (Exception e) {
				warning(e);
			}
		} else if (this.proxy_server != null && proxy_server_port != null && proxy_server_running_port != null
				&& !proxy_server_running_port.equals(proxy_server_port)) {
			// Reconfigure/restart proxy server...
			info("(Proxy server) Reconfiguring from port " + proxy_server_running_port + " to port "
					+ proxy_server_port + "!");
			// Stop server.
			try {
				proxy_server.stop(0);
				proxy_server = null;
				proxy_server_running_port = null;
			} catch (Exception e) {
				warning(e);
			}
			// Re-create server...
			try {
				this.proxy_server = hs = HttpServer.create(new InetSocketAddress(Integer.parseInt(proxy_server_port)),
						0);
				proxy_server_running_port = proxy_server_port;
			} catch (Exception e) {
				warning(e);
			}
		} else if (proxy_server_port == null && this.proxy_server_running_port != null) {
			// Shutdown now-unused proxy server...
			info("(Proxy server) Shutting down @ port " + proxy_server_running_port + "!");
			try {
				proxy_server.stop(0);
				proxy_server = null;
				proxy_server_running_port = null;
			} catch (Exception e) {
				warning(e);
			}
		}
		// Only a newly created server is wired up: requests under /api/v3 go to ASProxyHttpHandler
		// on a 20-thread pool.
		if (hs != null) {
			ExecutorService executor = Executors.newFixedThreadPool(20);

			hs.createContext("/api/v3", new ASProxyHttpHandler(this));
			hs.setExecutor(executor);
			hs.start();
		}
	}

	/**
	 * Whether this client is serving any volumes.
	 * 
	 * @return
	 */
	private boolean isServing() {
		// Serving means the last heartbeat listed at least one serving volume. Both null and an
		// empty list count as not serving.
		if (this.serving_volumes != null) {
			if (this.serving_volumes.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check ixtaro provided volume mapping for <b>this<b> client.
	 */
	private ArrayList<JSONObject> checkVolumes() {
		// Builds one status entry per served volume for the heartbeat. A volume that throws is
		// logged and skipped, so the other volumes are still reported.
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		if (this.serving_volumes != null) {
			for (int idx = 0; idx < this.serving_volumes.size(); idx++) {
				try {
					String serving_what = ASUtil.jsonGetString(this.serving_volumes.get(idx), "what");
					ASShare volume = new ASShare(this.serving_volumes.get(idx));
					// Check if disabling check/measure of this volume is
					// requested with "share_conf"...
					boolean do_check = true;
					boolean do_measure = true;
					// share_conf may turn off the check, the measurement or both. A key that is
					// absent means "on", and a share_conf that cannot be parsed leaves both on.
					if (volume.settings != null && volume.settings.containsKey("share_conf")) {
						try {
							JSONObject share_conf = ASUtil.jsonGetJSON(volume.settings, "share_conf");
							do_check = !share_conf.containsKey("check") || ASUtil.jsonGetBool(share_conf, "check");
							do_measure = !share_conf.containsKey("measure")
									|| ASUtil.jsonGetBool(share_conf, "measure");
						} catch (Exception e) {
							warning("Could not parse share_conf provided @ '" + volume.settings + "'! Details: "
									+ e.toString());
						}
					}
					JSONObject d = null;
					// Only volumes whose status is enabled or offline and that have a non-empty
					// native path are checked. A missing path or a path that points to a file
					// reports the volume offline with a message.
					if (do_check) {
						if (volume.status != null && (volume.status.equals(ASShare.STATUS_ENABLED)
								|| volume.status.equals(ASShare.STATUS_OFFLINE))) {
							String p = volume.getNativePath();
							if (p != null && p.length() > 0) {
								File f = new File(p);
								d = new JSONObject();
								d.put("id", volume.id);
								d.put("code", volume.code);
								d.put("what", serving_what);
								if (serving_what.equalsIgnoreCase("siteserver")) {
									d.put("site", this.workspace.getSiteCode(true));
								}
								try {
									if (!f.exists()) {
										d.put("message",
												"Missing directory - '" + volume.getPath() + "'!");
										d.put("status", ASShare.STATUS_OFFLINE);
									} else if (f.isFile()) {
										d.put("message", "Share path points to a file: '" + p + "'!");
										d.put("status", ASShare.STATUS_OFFLINE);
									} else {
										d.put("status", ASShare.STATUS_ENABLED);
										JSONObject metrics = new JSONObject();
										metrics.put("total", f.getTotalSpace());
										metrics.put("free", f.getFreeSpace());
										metrics.put("usable", f.getUsableSpace());
										d.put("metrics", metrics);
									}
								} catch (Exception e) {
									warning(e);
									d.put("message", "Could not check volume! Details: " + e);
									d.put("status", ASShare.STATUS_OFFLINE);
								}
							}
						}
					} else {
						ASCommon.debug("Not checking share '" + volume.code + "' - disabled by conf!");
					}
					// Measuring adds space metrics with a timestamp and replaces any metrics the
					// check added. It also creates the entry when checking was skipped, but only
					// if the path exists.
					if (do_measure) {
						String p = volume.getNativePath();
						if (p != null && p.length() > 0) {
							File f = new File(p);
							if (f.exists()) {
								if (d == null) {
									d = new JSONObject();
									d.put("id", volume.id);
									d.put("code", volume.code);
									d.put("what", serving_what);
									if (serving_what.equalsIgnoreCase("siteserver")) {
										d.put("site", this.workspace.getSiteCode(true));
									}
								}
								JSONObject metrics = new JSONObject();
								metrics.put("total", f.getTotalSpace());
								metrics.put("free", f.getFreeSpace());
								metrics.put("usable", f.getUsableSpace());
								metrics.put("measured", ASUtil.now());								
								d.put("metrics", metrics);
							}
						}
					} else {
						ASCommon.debug("Not measuring share '" + volume.code + "' - disabled by conf!");
					}
					if (d != null) {
						result.add(d);
					}
				} catch (Exception e) {
					warning(e);
					warning("Could not check volume: " + this.serving_volumes.get(idx) + "! Details: " + e.toString());
				}
			}
			// Report "local storage" if a workspace host. 
			if (getWorkspace().isHosting()) {
				// A hosting workspace also reports its local storage directory, measured only when
				// the directory exists. Outside DEV mode this is the fixed /storage path.
				File f_storage = new File(!ASCommon.isDEV() ? "/storage":"/Users/devuser/Documents/ixtaro/testing/roots/backend-byos");
				JSONObject d=new JSONObject();
				d.put("code", "storage");
				d.put("what", "local");				
				if(f_storage.exists() ) {
					JSONObject metrics = new JSONObject();
					metrics.put("total", f_storage.getTotalSpace());
					metrics.put("free", f_storage.getFreeSpace());
					metrics.put("usable", f_storage.getUsableSpace());
					d.put("metrics", metrics);					
					result.add(d);
				}else {
					d.put("message", "/storage does not exist on node!");
				}
			}
		}
		ASCommon.debug("checkVolumes() Result: " + result);
		return result;
	}
	
	

	/**
	 * A null spec falls back first to the applied client_ports and then to the ten-port default.
	 * With available_only, ports occupied by a process or banned until a future time are dropped,
	 * and any ban found expired is cleared on the channel as a side effect.
	 */
	public ArrayList<Integer> getPorts(String ports, boolean available_only) {
		if (ports == null) {
			ports = this.client_ports;
			if (ports == null) {
				ports = ASCommon.DEFAULT_IXTARO_TRANSFER_PORT + "-" + (ASCommon.DEFAULT_IXTARO_TRANSFER_PORT + 9);
			}
		}
		ArrayList<Integer> result = ASUtil.strToPortList(ports);
		if (available_only) {
			ArrayList<Integer> filtered_result = new ArrayList<Integer>();
			for (int idx = 0; idx < result.size(); idx++) {
				boolean do_add = true;
				if (ASClient._channels != null) {
					for (ASServerChannel _channel : ASClient._channels) {
						ASServerChannel chan = _channel;
						if (chan.port == result.get(idx).intValue()) {
							if (chan.process_id != null) {
								// Do not add as port is occupied.
								do_add = false;
								break;
							} else if (chan.ban_expiry != null) {
								if (chan.ban_expiry.after(ASUtil.now())) {
									warning("Avoiding banned port: " + chan.port + "!");
									do_add = false;
									break;
								} else {
									warning("Port not banned anymore: " + chan.port + "!");
									chan.ban_expiry = null;
								}
							}
						}
					}
				}
				if (do_add) {
					filtered_result.add(result.get(idx));
				}
			}
			result = filtered_result;
		}
		return result;
	}

	/**
	 * Returns null on success or a message explaining why test mode was refused or failed. The
	 * mode lasts 60 s; run() leaves it once that time expires.
	 */
	public String enterConnectionTestMode(ArrayList<Integer> portlist) {
		if (getNumFileTransferProcesses() > 0) {
			return "File transfers are ongoing, cannot enter connection test mode!";
		}
		if (portlist == null || portlist.size() == 0) {
			return "Empty port list!";
		}

		if (this.connection_test_mode == true) {
			return "Connection tests are running, please try again later!";
		} else {
			this.connection_test_servers.clear();
			String error_message = null;
			this.date_connection_test_mode_expire = ASUtil.future(60);
			this.connection_test_mode = true;
			try {
				info("Launching " + portlist.size() + " temporary servers for connection test...");

				synchronized (this.connection_test_servers) {
					// Create and start empty servers...
					for (Integer port : portlist) {
						try {
							// In DEV mode about one probe in twenty is skipped on purpose, so that
							// failed probes can be exercised.
							if(ASCommon.isDEV() && new Random().nextInt(20)==3) {
								warning("(DEV) Deliberately failing probe @ port "+port+"!");
							}else {
								HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
								// Each probe answers under /api/v3/<port> through
								// ChannelAllocateHttpHandler. A null executor makes the server use
								// its default executor.
								server.createContext("/api/v3/" + port, new ChannelAllocateHttpHandler());
								server.setExecutor(null);
								server.start();
								this.connection_test_servers.put(port, server);
								info("   Launched connection test probe server @ " + port + "...");
							}
						} catch (IOException e) {
							ASCommon.warning(e);
							error_message = "Could not bind to port " + port
									+ ", most certainly occupied by another running service!";
							return error_message;
						}
					}
					return null;
				}
			} finally {
				// On a bind failure, the probes already started are stopped and the mode is reset.
				// Because the return happens inside try, this finally block still sees
				// error_message.
				if (error_message != null) {
					leaveConnectionTestMode();
					this.connection_test_mode = false;
					this.date_connection_test_mode_expire = null;
				} else {
					this.connection_test_mode = true;
					this.date_connection_test_mode_expire = ASUtil.future(60);
				}
			}
		}
	}

	/**
	 * Stops every probe server but leaves the map filled; enterConnectionTestMode clears it the
	 * next time. The flag and the expiry are reset even when a stop call fails.
	 */
	public void leaveConnectionTestMode() {
		if (this.connection_test_mode) {
			try {
				synchronized (this.connection_test_servers) {
					Iterator<Integer> iterator = this.connection_test_servers.keySet().iterator();
					while (iterator.hasNext()) {
						try {
							int port = iterator.next();
							HttpServer s = this.connection_test_servers.get(port);
							s.stop(0);
							s = null;
							info("   Closed connection test server @ " + port + "...");
						} catch (Exception e) {
							warning(e);
						}
					}
				}

			} finally {
				info("Exited connection test mode...");
				this.connection_test_mode = false;
				this.date_connection_test_mode_expire = null;
			}
		} else {
			warning("NOT in connection test mode!");
		}
	}

	/**
	 * Forces the target sync poll interval to be recalculated, and schedules
	 * a poll right away.
	 * 
	 * @param process_finished
	 * @param fileduty
	 */
	public void recalculateTargetPollInterval(boolean process_finished, boolean fileduty) {
		// Clearing the date makes run() recompute the target on its next iteration. The two flags
		// pick the 1000 ms reason in that computation.
		this.date_recalculate_target_poll_interval = null;
		this.recent_process_finished = process_finished;
		this.recent_fileduty = fileduty;
		schedulePoll(0);

	}

	private int prev_duties_debug_length = -1;

	/**
	 * Asks the backend for running duties, optionally only those of one kind such as "ls" during
	 * browsing mode, and applies the answer through processDuties. On an error response the local
	 * duty list is left untouched.
	 */
	private void pollDuties(String what) {
		if (ASCommon.isDEBUG()) {
			print("(duty?)");
			System.out.flush();
		}
		JSONObject d = new JSONObject();
		d.put("hostname", ASUtil.getHostname());
		ArrayList<String> statuses = new ArrayList<String>();
		statuses.add("running");
		d.put("statuses", statuses);
		if (what != null) {
			d.put("what", what);
		}
		JSONObject response = restPUT("/client/get_duties", d);
		if (response != null && !response.containsKey("message")) {
			JSONObject duties_data = (JSONObject) response.get("duties");
			processDuties(duties_data);
		} else {
			warning("Error on retreving duties! Details: " + (response != null ? response.get("message") : "null"));
		}
	}

	/**
	 * Spawns a thread for each new running duty, answers immediate duties inline, and removes
	 * local duty threads that the server no longer lists. Duty JSON without a status counts as
	 * running.
	 */
	private void processDuties(JSONObject duties_data) {
		int sessions_spawned = 0;

		String s = "" + duties_data;
		if (s.length() != this.prev_duties_debug_length) {
			this.prev_duties_debug_length = s.length();
			ASCommon.debug("processDuties(duties: " + s + ", date_browsing_expires: " + this.date_browsing_expires
					+ ")");
		}
		// Every duty thread is marked expired here. Any duty the server lists again clears its
		// mark below, and those still marked at the end are removed.
		synchronized (duties) {
			for (ASDutyThread element : duties) {
				element.expired = true;
			}
		}

		boolean has_browse_duty = false;

		String s_did;

		for (Iterator<String> iterator = duties_data.keySet().iterator(); iterator.hasNext();) {
			s_did = iterator.next();
			JSONObject duty_json = (JSONObject) duties_data.get(s_did);
			String status = ASUtil.jsonGetString(duty_json, "status");
			if (status == null || status.equals("running")) {
				synchronized (this.finished_duties) {
					// A duty finished recently may still arrive as running before the backend
					// notices it ended, so spawning it again is suppressed.
					if (this.finished_duties.containsKey(s_did)) {
						// Not spawning previously finished duty
						// (backend might not have noticed yet)
						ASCommon.debug("Skipping duty " + s_did + " as it has been processed recently!");
						continue;
					}
				}
				String what = ASUtil.jsonGetString(duty_json, "what");
				boolean spawned = false;
				ASDutyThread dt = null;
				synchronized (duties) {
					// Check if we are already processing this duty...
					for (ASDutyThread element : duties) {
						if (element.id.equals(s_did)) {
							spawned = true;
							element.expired = false;
							break;
						}
					}
					if (!spawned) {
						// A second suppression check lives in ASDutyThread, keyed by duty id.
						if (ASDutyThread.isRecentDutyID(s_did)) {
							ASCommon.debug("NOT spawning recently processed duty " + s_did + "!");
						} else {
							try {
								// These file operation kinds turn on browsing mode, which is what
								// makes the fast "ls" polling in run() happen.
								if (what.equals("ls") || what.equals("getsize") || what.equals("exists")
										|| what.equals("mkdir") || what.equals("delete") || what.equals("rename")
										|| what.equals("move") || what.equals("read")) {
									has_browse_duty = true;
									dt = new ASFileOPThread(this, s_did, duty_json);
								} else if (what.equals("init-job")) {
									dt = new ASInitJobThread(this, s_did, duty_json);
								} else if (what.equals("publish")) {
									dt = new ASPublishThread(this, s_did, duty_json);
								} else if (what.equals("get-path")) {
									dt = new ASGetPathThread(this, s_did, duty_json);
								} else if (what.equals("command")) {
									dt = new ASCommandThread(this, s_did, duty_json);
								} else if (what.equals("enter-connection-test-mode")) {
									dt = new ASEnterConnectionTestModeThread(this, s_did, duty_json);
								} else if (what.equals("leave-connection-test-mode")) {
									// Handled inline without a thread: test mode is left at once
									// and an empty result is stored for the duty right away.
									leaveConnectionTestMode();
									// Send back done-msg right away...
									JSONObject d = new JSONObject();
									d.put("id", s_did);
									d.put("result", new JSONObject());
									JSONObject response = restPUT("client/store_duty_result", d);
									if (response.containsKey("message")) {
										warning("(" + this.toString()
												+ ") Error on replying to 'leave-connection-test-mode' duty! Details: "
												+ response.get("message"));
									} else {
										info("Successfull replied to 'leave-connection-test-mode' duty...");
									}
								} else if (what.equals("download-log")) {
									// Answered inline: the stored result is whatever
									// ASCommon.reportLogs() returns.
									JSONObject d = new JSONObject();
									d.put("id", s_did);
									d.put("result", ASCommon.reportLogs());
									JSONObject response = restPUT("client/store_duty_result", d);
									if (response.containsKey("message")) {
										warning("(" + this.toString()
												+ ") Error on reporting download-log duty result! Details: "
												+ response.get("message"));
									} else {
										info("Successfully reported uploaded logs to backend...");
									}
								} else if (what.equals("update")) {
									// The result is whatever ASWorker.update("?") returns, stored
									// at once for the duty.
									warning("Updating on request from backend (duty: " + duty_json + ")...");
									JSONObject d = new JSONObject();
									d.put("id", s_did);
									d.put("result", ASWorker.update("?"));
									JSONObject response = restPUT("client/store_duty_result", d);
									if (response.containsKey("message")) {
										warning("(" + this.toString()
												+ ") Error on reporting update duty result! Details: "
												+ response.get("message"));
									} else {
										info("Successfully reported to backend update is in progress...");
									}
								} else if (what.equals("shutdown")) {
									// With data.machine true the host OS is told to shut down
									// first. In every case the running processes are aborted and
									// the program exits with code 0.
									JSONObject data = ASUtil.jsonGetJSON(duty_json, "data");
									if (data != null && ASUtil.jsonGetBool(data, "machine")) {
										warning("Shutting down machine on request from backend (duty: " + duty_json
												+ ")...");
										Object[] retval;
										if (ASUtil.getOS().equals("windows")) {
											retval = ASUtil.executeCatchOutput("SHUTDOWN", new String[] { "/S" });
										} else if (ASUtil.isMac()) {
											retval = ASUtil.executeCatchOutput("shutdown", new String[] { "-h", "now" });
										} else {
											retval = ASUtil.executeCatchOutput("shutdown", new String[] { "-h", "now" });
										}
										int exitcode = (int) retval[0];
										info("Shutdown exitcode: " + exitcode + "(output: " + (String) retval[1] + ")");
									} else {
										warning("Shutting down ixtaro on request from backend (duty: " + duty_json
												+ ")...");
									}
									abortAllProcesses();
									ASCommon.exit(0);
								} else if (what.equals("sleep")) {
								}
							} catch (Exception e) {
								// A duty that fails to start is stored with an error_message so
								// the backend can close it. The loop then moves on to the next
								// duty.
								warning(e);
								// Failed to spawn duty - report back to
								// backend, finishing it up as failed...
								JSONObject d = new JSONObject();
								d.put("id", s_did);
								d.put("error_message",
										"Could initiate duty due to an exception: " + e.toString());
								JSONObject response = restPUT("client/store_duty_result", d);
								if (response.containsKey("message")) {
									warning("(" + this.toString()
											+ ") Could not report duty init error! Details: "
											+ response.get("message"));
								} else {
									info("Successfully reported failed duty init to backend...");
								}
								continue;
							}
							// The thread is added while the duties lock is held, so the later
							// sweep always sees it.
							if (dt != null) {
								this.duties.add(dt);
								if (ASCommon.isDEBUG()) {
									ASCommon.debug("ASWorker::Launching duty in separate thread...");
								}
								dt.start();
								sessions_spawned++;
							}
						}
					}
				}
			}
		}
		// Each removed duty is registered through dutyFinished, so a late server response cannot
		// spawn it again.
		synchronized (duties) {
			// Remove duties not mentioned by server any more...
			ArrayList<ASDutyThread> remove_duties = new ArrayList<ASDutyThread>();
			for (int idx = 0; idx < duties.size(); idx++) {
				if (duties.get(idx).expired) {
					remove_duties.add(duties.get(idx));
				}
			}
			while (remove_duties.size() > 0) {
				ASDutyThread dt = remove_duties.remove(0);
				info("Removing duty " + dt.id + "!");
				duties.remove(dt);
				dutyFinished(dt.id);
			}
		}
		// Each batch that contains a browse duty pushes the browsing expiry 60 s ahead. Browsing
		// mode ends on the first batch without one after that time.
		if (has_browse_duty) {
			Date prev_browsing_expires = this.date_browsing_expires;
			this.date_browsing_expires = ASUtil.future(60);
			if (prev_browsing_expires == null) {
				info("Entered directory browsing mode, expires: " + this.date_browsing_expires);
			}
		} else if (this.date_browsing_expires != null && this.date_browsing_expires.before(ASUtil.now())) {
			this.date_browsing_expires = null;
			info("Left directory browsing mode");
		}
		if (ASCommon.isDEBUG()) {
			print("(duties; +" + sessions_spawned + "/" + duties.size() + ")");
			System.out.flush();
		}
	}

	/** Register duty as finished recently so we do not respawn it. */
	public void dutyFinished(String did) {
		// Suppresses respawn for 24 h, or 10 s in DEV mode. Entries past their time are pruned on
		// each call, so the map only shrinks when another duty finishes.
		ASCommon.debug("dutyFinished(" + did + ")");
		synchronized (this.finished_duties) {
			// Remember the duty for a while, so we do not respawn it should
			// it still be delivered in server responses.
			this.finished_duties.put(did, ASUtil.future(!ASCommon.isDEV() ? 24 * 60 * 60 : 10));
			// Forget about old finished duties.
			for (Iterator<String> iterator = this.finished_duties.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				if (this.finished_duties.get(key).before(ASUtil.now())) {
					iterator.remove();
					ASCommon.debug("Forgetting about finished duty " + key + "!");
				}
			}
		}
	}

	private int prev_previews_debug_length = 0;

	/**
	 * Same mark and sweep as processDuties, applied to preview tasks keyed by id. Vanished tasks
	 * go through removePreviewTask.
	 */
	private void processPreviews(JSONObject preview_tasks) {
		int sessions_spawned = 0;

		String s = "" + preview_tasks;
		if (s.length() != this.prev_previews_debug_length) {
			this.prev_previews_debug_length = s.length();
			ASCommon.debug("processPreviews(preview_tasks: " + s + ")");
		}
		synchronized (previews) {
			for (ASPreviewThread element : previews) {
				element.expired = true;
			}
		}
		String id;

		for (Iterator<String> iterator = preview_tasks.keySet().iterator(); iterator.hasNext();) {
			id = iterator.next().toString();
			synchronized (previews) {
				boolean spawned = false;
				// Check if we are already processing this preview...
				for (ASPreviewThread element : previews) {
					if (element.id.equals(id)) {
						spawned = true;
						element.expired = false;
						break;
					}
				}
				if (!spawned) {
					if (ASPreviewThread.isRecentPreviewID(id)) {
						warning("NOT spawning recently processed preview: " + id + "!");
					} else {
						if (ASCommon.isDEBUG()) {
							ASCommon.debug("ASWorker::Launching preview task in separate thread...");
						}
						ASPreviewThread pt = new ASPreviewThread(this, id,
								(JSONObject) preview_tasks.get(id));
						previews.add(pt);
						pt.start();
						sessions_spawned++;
					}
				}
			}
		}
		synchronized (previews) {
			// Remove previews not mentioned by server any more...
			ArrayList<ASPreviewThread> remove_previews = new ArrayList<ASPreviewThread>();
			for (int idx = 0; idx < previews.size(); idx++) {
				if (previews.get(idx).expired) {
					remove_previews.add(previews.get(idx));
				}
			}
			while (remove_previews.size() > 0) {
				ASPreviewThread pt = remove_previews.remove(0);
				info("Removing vanished preview task " + pt.id + "!");
				this.removePreviewTask(pt.id);
			}
		}
		if (ASCommon.isDEBUG()) {
			print("(preview tasks; +" + sessions_spawned + "/" + previews.size() + ")");
			System.out.flush();
		}
	}

	/**
	 * Waits 2 s before removing the task. Only the first task with a matching id is removed, and a
	 * warning is logged when none matches.
	 */
	public void removePreviewTask(String id) {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {}
		synchronized (previews) {
			for (int idx = 0; idx < previews.size(); idx++) {
				if (previews.get(idx).id.equals(id)) {
					previews.remove(idx);
					info("Removed preview task " + id + "!");
					return;
				}
			}
		}
		warning("Preview task not found for remove - '" + id + "'!");
	}

	/**
	 * Reconciles local executions with the heartbeat's "processes" map. Known processes are
	 * updated, unknown ones are spawned, and local executions no longer listed are aborted and
	 * removed. It then refreshes host metrics and totals the transfer speeds.
	 */
	private void checkProcesses(JSONObject result) {
		synchronized (executions) {
			if (result.containsKey("processes")) {
				for (int idx = 0; idx < getNumProcesses(); idx++) {
					getExecution(idx).expired = true;
				}
				JSONObject processes = (JSONObject) result.get("processes");
				for (Iterator<String> iterator_processes = processes.keySet().iterator(); iterator_processes
						.hasNext();) {
					String process_id = iterator_processes.next();
					JSONObject process_info = (JSONObject) processes.get(process_id);
					boolean is_master = ASUtil.jsonGetBool(process_info, "master");
					ASExecution e;
					try {
						boolean found = false;
						for (int idx = 0; idx < getNumProcesses(); idx++) {
							e = getExecution(idx);
							// Only updates the known execution's process from the server; nothing
							// new is spawned on this path.
							if (e.process.id.equals(process_id)) {
								e.expired = false;
								e.updateProcess();// No process spawned, only
													// updating it.
								found = true;
								break;
							}
						}
						// No new process is spawned while connection test mode holds the transfer
						// ports.
						if (!found && !this.connection_test_mode) {
							// Process assigned by backend without a local
							// execution - spawn it.
							String spawn_fail_message = "Unknown internal spawn failure";
							// Starts as a failure and is cleared only after execution.start().
							// Every continue inside this try still runs the finally block, so each
							// early exit reports the failure to the backend.
							String spawn_fail_service_message = "Unknown internal spawn failure";
							String s_prioritized_ports="";
							try {
								ArrayList<Integer> available_ports = null;
								// Only file server processes, the non-master ones, need a free
								// port; master client processes skip port selection.
								if (!is_master) {
									available_ports = getPorts(null, true);
								}
								if (is_master) {
									info("Spawning client process");
								} else {
									info("Spawning file server process, free ports: "
											+ ASUtil.strPortsList(available_ports));
								}
								// Must re-launch process based on backend data. 
								JSONObject get_process_response = eventGET("process/find", new JSONObject(),
										process_id, null);
								// A process that cannot be loaded or is not found exactly once is
								// reported as a failed spawn.
								if (get_process_response.containsKey("message")) {
									spawn_fail_message = warning("Could not load process "
											+ ASUtil.jsonGetString(process_info, "code") + " (" + process_id
											+ ") from backend! Details: " + get_process_response.get("message"));
									continue;
								}
								ArrayList<JSONObject> process_find_result = (ArrayList<JSONObject>) get_process_response
										.get("result");
								if (process_find_result.size() != 1) {
									ASCommon.debug("response: " + get_process_response);
									spawn_fail_message =  warning("Excpected only one(1) process: "
											+ ASUtil.jsonGetString(process_info, "code") + " (" + process_id
											+ ") from backend - got " + process_find_result.size()
											+ ". Not existing anymore?");
									continue;
								}
								
								
								JSONObject process_data=process_find_result.get(0);
									
									
								// Stays -1 for master processes, so no channel is marked occupied
								// for them.
								int port = -1;
								// Pick a port for the file server process.
								if (!is_master) {
									boolean has_prioritized_ports = false;
									ASCommon.debug(
											"Got available ports: " + ASUtil.strArray(available_ports, ","));

									if (process_data.containsKey("data")) {										
										JSONObject data = ASUtil.jsonGetJSON(process_data, "data");
										if (data.containsKey("channels_prioritized")) {
											String prioritized_str = ASUtil.jsonGetString(data,
													"channels_prioritized");
											info("Got channels in prioritized order from dispatcher: " + prioritized_str);
											// Parses a comma-separated list of integers; a
											// malformed entry throws and ends this spawn as an
											// internal error.
											if (prioritized_str.length() > 0) {
												ArrayList<Integer> prioritized_ports = new ArrayList<Integer>();
												String part;
												int idx_comma = -1;
												do {
													int idx_start = idx_comma + 1;
													idx_comma = prioritized_str.indexOf(',', idx_start);
													if (-1 < idx_comma) {
														part = prioritized_str.substring(idx_start, idx_comma);
													} else {
														part = prioritized_str.substring(idx_start);
													}
													prioritized_ports.add(Integer.parseInt(part));
												} while (idx_comma != -1);
												// Keep the prioritized ports that are available, in order.
												ArrayList<Integer> available_ports_prioritized = new ArrayList<Integer>();
												// Prioritized ports that are free come first in the
												// dispatcher's order, followed by the remaining free
												// ports. For example, free [5001,5002,5003] and
												// priority "5002,5009" give [5002,5001,5003], so
												// 5002 is used.
												boolean is_avail;
												for (int idx = 0; idx < prioritized_ports.size(); idx++) {
													is_avail = false;
													for (Integer available_port : available_ports) {
														if (available_port.intValue() == prioritized_ports.get(idx).intValue()) {
															is_avail = true;
															break;
														}
													}
													if (is_avail) {
														available_ports_prioritized.add(prioritized_ports.get(idx));
													}
												}
												boolean is_there;
												// All remaining are appended at end of available_ports_prioritized.
												for (int idx = 0; idx < available_ports.size(); idx++) {
													is_there = false;

													for (Integer element : available_ports_prioritized) {
														if (available_ports.get(idx).intValue() == element.intValue()) {
															is_there = true;
															break;
														}
													}
													if (!is_there) {
														available_ports_prioritized.add(available_ports.get(idx));
													}
												}
												available_ports = available_ports_prioritized;
												info("Available ports, sorted by priority: "
														+ ASUtil.strPortsList(available_ports, false));
												has_prioritized_ports = true;
											}

										}
									}
									// With no free port the spawn fails and the backend is told
									// that every channel is occupied.
									if (available_ports.size() <= 0) {
										spawn_fail_message = "There is no free channel/port to start ixtaro file server process: "
												+ ASUtil.jsonGetString(process_info, "code") + " (" + process_id
												+ ") - all channels are occupied";
										warning(spawn_fail_message);
										continue;
									}
									// Without priorities the highest free port is chosen: free
									// [5001,5003,5002] sorts to end with 5003.
									if (!has_prioritized_ports) {
										// Get highest port for transfer.
										Collections.sort(available_ports);
										port = available_ports.get(available_ports.size() - 1).intValue();
									} else {
										// Use first port in prioritized order.
										port = available_ports.get(0).intValue();
									}
								}

								ASProcess process=null;
								ASExecution execution ;
								try {
									process = new ASProcess(this, process_data);									
									execution = null;
								} catch (Throwable t) {
									spawn_fail_service_message = warning(t);
									warning("Could not create process from data: " + process_find_result.get(0)
											+ "! Details: " + t);
									spawn_fail_message = "Could not create process from data! Details: " + t;
									continue;
								}
								try {
									// Create execution engine matching the process kind.
									if (process.isIxtaroFileTransfer()) {
										// The engine is chosen by process kind: transfer, then
										// utility, then docker; anything else becomes a compute
										// engine. Only the transfer engine receives the chosen
										// port.
										execution = new ASBuiltinTransferEngine(this, process, port);
									} else if (process.isUtility()) {
										execution = new ASBuiltinUtilityEngine(this, process);
									} else if (process.isDocker()) {
										execution = new ASBuiltinDockerEngine(this, process);
									} else {
										execution=new ASComputeEngine(this, process);										
									}
									execution.init();
								} catch (Throwable t) {
									spawn_fail_service_message = warning(t);
									warning("Could not create execution " + process_id
											+ ", will retry again next iteration! (Process JSON: "
											+ process_data + ")");
									spawn_fail_message = "Could not create execution " + process_id + "! Details: " + t;
									continue;
								}
								this.executions.add(execution);
								// Binds the channel for the port to this process, which getPorts
								// then treats as occupied. Without a channel list the spawn counts
								// as failed, although the execution was already added above.
								if (!is_master && -1 < port) {
									// Mark channels/port as being occupied.
									if (_channels != null) {
										synchronized (_channels) {
											for (int channel = 0; channel < _channels.size(); channel++) {
												ASServerChannel sc = _channels.get(channel);
												if (sc.port == port) {
													sc.process_id = process.id;
													sc.remote_ip = process.getClientIP();
													sc.comments = "Launched process @ " + ASUtil.now();
													info("Allocated channel #" + channel + ", port: " + port);
													this.date_next_report_channels = null;
												}
											}
										}
									} else {
										String error_message = "Channels not initialized!";
										warning("Could not create execution " + process_id
												+ ", will retry again next iteration! (Process JSON: "
												+ process_data + ")");
										spawn_fail_message = "Could not create execution " + process_id + "! Details: " + error_message;
										continue;
									}
								}
								if (ASCommon.isDEBUG()) {
									ASCommon.debug("ASWorker::Spawning execution in separate thread...");
								}
								// Reaching this point is the only success path; clearing both
								// messages stops the finally block from reporting a failure.
								execution.start();
								spawn_fail_message =null;
								spawn_fail_service_message=null;
							} catch (Throwable t) {
									warning(t);
									warning("Could not spawn process " + process_id + " due to an internal error!");
									spawn_fail_message = "Could not spawn process " + process_id
											+ " due to an internal error! Details: " + t;
							}finally{
								// The failure report carries the URL-encoded log and a job-level
								// error line. The retry count is raised to 10 for this call only.
								if (spawn_fail_message != null) {
									// Tell backend about the spawn failure.
									JSONObject evt_data = new JSONObject();
									evt_data.put("client", this.id);
									if (is_master) {
										evt_data.put("master", true);
									} else {
										evt_data.put("slave", true);
									}
									try {
										evt_data.put("log",
												URLEncoder.encode(
														(spawn_fail_service_message != null
																? (spawn_fail_service_message + "\n")
																: "") + ASProcess.OUTPUT_PREFIX_PUBLIC_LOG
																+ spawn_fail_message,
														"UTF-8"));
									} catch (UnsupportedEncodingException e1) {
									}
									// User level error log for the job.
									evt_data.put("job_log_error", "Could not spawn transfer: "
											+ spawn_fail_message + " (E#J052)");
									ASRESTOptions options = getRESTOptions();
									options.retries = 10;// Important this gets through!
									JSONObject result_putfailed = eventPUT("process/client/failed", evt_data, process_id,
											null, options);
									info("Response from telling backend that process spawn failed: "
											+ result_putfailed);
								}
							}
						} else {
							ASCommon.debug("Process already running: " + ASUtil.jsonGetString(process_info, "code")
									+ "(" + process_id + ")");
						}
					} catch (Exception e1) {
						warning(e1);
						warning("Processing '" + process_info + "' caused an exception! Details: " + e1.toString());
					}
				}

				// Executions not re-marked above have vanished from the server. They are aborted
				// if needed and removed, and their process ids are left out of the valid list used
				// for channel cleanup.
				ArrayList<String> valid_process_ids = new ArrayList<String>();
				ArrayList<ASExecution> abort_executions = new ArrayList<ASExecution>();

				for (int idx = 0; idx < getNumProcesses(); idx++) {
					ASExecution execution = getExecution(idx);
					if (execution.expired) {
						info("[" + String.format("%06d", execution.exec_num)
								+ "] Execution expired, stopping it: " + execution.toString());
						abort_executions.add(execution);
					} else {
						valid_process_ids.add(execution.process.id);
					}
				}

				for (ASExecution execution : abort_executions) {
					if (!execution.isAborted()) {
						execution.abort(true, "Expired");
					}
					removeProcess(execution);// Removes from executions-array.
				}
				// Clean up any internal channels freed.
				if (_channels != null) {
					// Each channel drops process ids that are not in the valid list; cleanup
					// returns null when it removed nothing.
					synchronized (_channels) {
						for (ASServerChannel sc : _channels) {
							String cleaned_up_pids = sc.cleanup(valid_process_ids);
							if (cleaned_up_pids != null) {
								info("[WARNING] Cleaned up expired channel PIDs: " + cleaned_up_pids + "!");
							}
						}
					}
				}
			}

			// Host measurement is skipped for the standard role. Speed totals are reset and
			// rebuilt from running executions on every call.
			if (this.metrics == null) {
				this.metrics = new ASMetrics();
			}
			if (!ASCommon.standardRole()) {
				ASHost.conditionalMeasure(this.metrics, this);
			}
			this.metrics.speed_in_top = 0;
			this.metrics.speed_in_avg = 0;
			this.metrics.speed_in = 0;
			this.metrics.speed_out_top = 0;
			this.metrics.speed_out_avg = 0;
			this.metrics.speed_out = 0;

			ASExecution e;
			// Current and average speeds are summed and the top speed takes the maximum, split by
			// direction. For example, two receiving transfers at 10 and 5 give speed_in 15.
			for (int idx = 0; idx < getNumProcesses(); idx++) {
				e = getExecution(idx);
				if (e.isRunning()) {
					if (e.process.data.containsKey("speed")) {
						double speed = (Double) e.process.data.get("speed");
						double speed_average = (Double) e.process.data.get("speed_average");
						double speed_top = (Double) e.process.data.get("speed_top");
						boolean in = e.process.isReceiver();
						if (in) {
							this.metrics.speed_in += speed;
							this.metrics.speed_in_avg += speed_average;
							if (this.metrics.speed_in_top < speed_top) {
								this.metrics.speed_in_top = speed_top;
							}
						} else {
							this.metrics.speed_out += speed;
							this.metrics.speed_out_avg += speed_average;
							if (this.metrics.speed_out_top < speed_top) {
								this.metrics.speed_out_top = speed_top;
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Recursively deletes every temp entry last modified more than 10 days ago. Failures are
	 * logged per entry so the rest are still processed.
	 */
	public void cleanupTMPFolder() {
		try {
			File tmp_folder = new File(ASCommon.getTempDir());
			ASCommon.debug("cleanupTMPFolder(" + tmp_folder.getAbsolutePath() + ")");
			if (tmp_folder.exists() && tmp_folder.isDirectory()) {
				File[] files = tmp_folder.listFiles();
				Calendar cal = Calendar.getInstance();
				cal.setTime(ASUtil.now());
				cal.add(Calendar.DAY_OF_MONTH, -10);
				Date date_expire = cal.getTime();

				for (File tmp_file : files) {
					Date date_modified = new Date(tmp_file.lastModified());
					if (date_modified.before(date_expire)) {
						info("Cleaning up TMP file/dir '" + tmp_file.getName() + "', expired("
								+ date_modified + "<" + date_expire + ")");
						try {
							ASUtil.recursiveDeleteFile(tmp_file, true);
						} catch (Throwable t) {
							warning(t);
						}
					}
				}
			}
		} catch (Exception e) {
			warning(e);
		}
	}
	// ********** [client lockfile methods]:

	/**
	 * @return The path to the file used to "lock" the client, avoiding double
	 *         launch
	 * @throws Exception
	 */
	public String getLockfilePath() throws Exception {
		// The lock file lives in the client data directory as "lockfile".
		String path_client_conf = this.getDataDir();
		if (path_client_conf == null) {
			throw new Exception("Need to know workspace in order to evaluate client lock file!");
		}
		return path_client_conf + File.separator + "lockfile";
	}

	/**
	 * Returns the stored PID, or -1 when there is no lock file. Non-numeric content makes parseInt
	 * throw, and run() deletes the file in that case.
	 */
	public int readLockfile() throws Exception {
		String path_lockfile = getLockfilePath();
		File f = new File(path_lockfile);
		if (f.exists() && f.isFile()) {
			String s = ASUtil.readWriteFile(path_lockfile);
			info("Read client PID: " + s + " from lockfile.");
			return Integer.parseInt(s);
		}
		return -1;
	}

	/**
	 * Store PID to lock file, making sure we cannot launch two instances at
	 * the same time.
	 * 
	 */
	public void writeLockfile() {
		// Writes this JVM's PID. When the path cannot be resolved it returns without writing.
		String path_lockfile;
		try {
			path_lockfile = getLockfilePath();
		} catch (Exception e) {
			return;
		}
		int pid = ASCommon.getPID();
		info("Writing client PID " + pid + " to lockfile: '" + path_lockfile + "'");
		ASUtil.readWriteFile(path_lockfile, pid + "");
	}

	/**
	 * Deletes the lock file if it exists; an unresolvable path is ignored.
	 */
	public void removeLockfile() {
		String path_lockfile;
		try {
			path_lockfile = getLockfilePath();
		} catch (Exception e) {
			return;
		}
		File f = new File(path_lockfile);
		if (f.exists() && f.isFile()) {
			f.delete();
			info("Removed lockfile: '" + path_lockfile + "'");
		}
	}

	/**
	 * Phases in order: authorize, check the lock file, optionally start the web GUI, then send
	 * heartbeats until stop or shutdown. The finally block always aborts processes, clears
	 * is_running and removes the lock file.
	 */
	@Override
	public void run() {
		this.worker_thread = Thread.currentThread();
		try {
			this.date_launched = ASUtil.now();

			if (!ASCommon.isDaemon()) {
				ASCommon.setThreadLogSuffix(Thread.currentThread().getId(), getLogFilenameSuffix());
			}

			info("Authorizing/syncing client " + this.id + "...");

			// Retries authorization until it succeeds or a flag ends the loop. Errors wait 10 s;
			// other passes wait 2 s after a server answer plus 5 s at the bottom.
			boolean first = true;
			boolean authorized = false;
			while (!shutdown && !stop) {
				if (!pause) {
					try {
						JSONObject d = new JSONObject();
						d.put("code", ASUtil.getHostname());
						
						ASRESTOptions options = getRESTOptions();
						
						JSONObject response = restPUT("/client/auth", d, options);
						ASCommon.debug("Client auth response: "+response);
						if (response != null) {
							// Any of these markers means the stored credentials are no longer
							// valid, so the client removes itself and run() ends.
							if (response.containsKey("unknown_client") || response.containsKey("wrong_id")
																|| response.containsKey("different_client_user")|| response.containsKey("client_api_key_mismatch")) {
								warning("Got invalid/expired" + (ASCommon.isDaemon() ? " daemon" : "")+ " client " + this.code + "(" + this.id + ") (response message: " +ASUtil.jsonGetString(response, "message")+"), will need to re-create client.");
								ASWorker.removeClient(this);
								warning("Exiting...");
								return;
							}
							if (response.containsKey("exception")) {
								ASCommon.error("An internal error occured when checking" + (ASCommon.isDaemon() ? " daemon" : "") + "! Details: " + response.get("exception"));
							} else if (!response.containsKey("message")) {
								info("Client authorized....");
								authorized = true;
								break;
							} else {
								warning("Could not check" + (ASCommon.isDaemon() ? " daemon" : "") + " client! Details: "
										+ response.get("message"));
							}
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {}
						}
						if (first) {
							// Waiting for client to setup or ixtaro to
							// initialize.
							info("Client not setup yet or ixtaro initializing, waiting...");
						}
						first = false;
					} catch (Throwable t) {
						warning(t);
						warning("An error occurred during client intialisation, retrying in 10s! Details: "
								+ t.toString());
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e1) {}
						continue;
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e3) {}
			}

			// A stop or shutdown during authorization ends run() here, before the lock file is
			// touched.
			if (!authorized) {
				// Shut down required before auth succeeded...
				info("Shutting down during auth");
				return;
			}

			// An unreadable lock file is deleted and treated as absent.
			int pid;
			try {
				pid = readLockfile();
			} catch (Exception e0) {
				try {
					ASCommon.warning("Could not read lockfile @ '" + getLockfilePath() + "', removing! Detais: " + e0.toString());
					File f_lockfile = new File(getLockfilePath());
					f_lockfile.delete();
				} catch (Exception e1) {
					ASCommon.warning("Could not delete corrupt lockfile! Detais: " + e0.toString());
				}
				pid = -1;
			}
			try {
				if (pid > -1) {
					this.warning("Checking if process with PID " + pid + " still is running(lock file: '" + this.getLockfilePath() + "')");
					Object[] retval=null;
					boolean running = false;
					if(ASUtil.isWindows()) {
						// Windows - spawn TASKLIST to get list of running processes.
						retval = ASUtil.executeCatchOutput("TASKLIST", new String[] {"/FI", "PID eq "+pid});
					}else {
						// A posix system - use ps.
						retval = ASUtil.executeCatchOutput("ps", new String[] {"-p", pid+""});
					}
					String output= (String)retval[1];
					// The PID counts as a running ixtaro only when the TASKLIST or ps output
					// contains both the PID and "ixtaro". Otherwise the lock file is treated as
					// stale and removed.
					running = output!=null && output.toLowerCase().indexOf(pid + "") > -1 && output.toLowerCase().indexOf("ixtaro") > -1;
					
					if (running) {
						ASCommon.error("An ixtaro client is already running with PID " + pid + " based on lockfile '" + this.getLockfilePath()
								+ "', rejecting launch!");
						ASCommon.exit(1);
					} else {
						this.warning("Could not find ixtaro process running with PID " + pid + ", removing stale lockfile...");
						removeLockfile();
					}
				}
			} catch (Exception e2) {
				warning(e2);
			}

			// The web GUI starts only in GUI mode; its port is sent with the first heartbeat.
			if (ASCommon._gui_mode) {
				// Present web GUI.
				info("Starting web server");
				this.web_server = new ASClientWebserver(this, this);
			}

			info("Getting to work");
			// Local copy of the connection state. The field is updated only after a change is
			// detected and logged.
			boolean is_connected = this.is_connected;
			boolean have_connected = false;// Have connected in
			// the past?
			boolean cooloff = false;
			this.iteration = 0;
			this.heartbeats_success_total = 0;
			this.heartbeats_failed_total = 0;
			this.heartbeats_success = 0;
			this.heartbeats_failed = 0;
			this.stop = false;
			this.is_running = true;
			// Lifesign interval: 60 s, or 10 s in DEV mode.
			Date date_log_lifesign = ASUtil.future(ASCommon.isDEV() ? 10 : 60);              
			try {
				writeLockfile();

				while (!shutdown && !stop) {
					if (!pause) {
						try {
							JSONObject payload = new JSONObject();
							// Identity fields are sent until a heartbeat succeeds; have_connected
							// then stops sending them.
							if (!have_connected) {
								payload.put("daemon", ASCommon.isDaemon());
								payload.put("code", ASUtil.getHostname());
								payload.put("username", System.getProperty("user.name"));
								if (this.web_server != null) {
									payload.put("local_port", this.web_server.getPort());
								}
							}
							if (!have_connected) {
								payload.put("os", ASUtil.getOS());
							}
							// The host identity is sent on the first heartbeats and then on every
							// tenth iteration.
							if (!have_connected || this.iteration % 10 == 0) {
								payload.put("host_ident", ASHost.getIdent());
								ASHost host = ASWorker.getHost(this.getUser());

								if (host != null) {
									payload.put("host", host.id);
								}
							}

							// The full channel list goes out when forced or every 60 s. Between
							// those times the heartbeat carries no channels.
							if (ASClient._channels != null) {
								ArrayList<JSONObject> reported_channels = null;
								synchronized (ASClient._channels) {
									if (this.date_next_report_channels == null
											|| this.date_next_report_channels.before(ASUtil.now())) {
										reported_channels = new ArrayList<JSONObject>();
										for (int idx = 0; idx < ASClient._channels.size(); idx++) {
											if (_channels == null) {
												reported_channels = new ArrayList<JSONObject>();
											}
											reported_channels.add(ASClient._channels.get(idx).json());
										}
										this.date_next_report_channels = ASUtil.future(60);
									}
								}
								if (reported_channels != null) {
									payload.put("channels", reported_channels);
								}
							}

							if (this.metrics != null) {
								String hash = this.metrics.hash();
								// Metrics are sent only when their hash changed. The first metrics
								// sent also include hardware details.
								if (ASMetrics.prev_hash != null && ASMetrics.prev_hash.equals(hash)) {
									// Metrics unchanged, not sending them.
									if (!ASWorker.quiet) {
										print("(!m)");
									}
								} else {
									ASMetrics.prev_hash = hash;
									payload.put("metrics", this.metrics.serialize(!this.supplied_hardware_metrics));
									this.supplied_hardware_metrics = true;
									if (this.date_print_metrics == null
											|| this.date_print_metrics.before(ASUtil.now())) {
										this.date_print_metrics = ASUtil.future(ASCommon.isDEBUG() ? 5 : 30);
									}
								}
							}

							// Add version string to report.										
							if (!this._has_checked_version) {
								// The version is included while _has_checked_version is false.
								payload.put("v", ASCommon.VERSION);
							}
							ASGUICallBack gcb;
							int gui_mode = -1;
							JSONObject gui_request_data = null;
							// GUI data is requested only when the GUI callback asks for it, and no
							// more often than the callback's fetch interval.
							gcb = ASWorker.getGUICallback(this);
							if (gcb != null) {
								gui_request_data = gcb.whatToFetch(true);
							}
							if (gui_request_data != null) {
								gui_mode = ASUtil.jsonGetInt(gui_request_data, "mode", 0);
								// Fetch gui data in heartbeat?
								if (this.date_next_gui_data_fetch == null
										|| this.date_next_gui_data_fetch.before(ASUtil.now())) {
									payload.put("gui", gui_request_data);
									this.date_next_gui_data_fetch = ASUtil.future(gcb != null ? gcb.fetchIntervalS() : 2);
								}
							}
							if (this.next_heartbeat_notify_server_installed_pin != null) {
								payload.put("server_install_pin", this.next_heartbeat_notify_server_installed_pin);
								this.next_heartbeat_notify_server_installed_pin = null;
							}
							// Reports each environment variable whose name starts with IXTARO_ and
							// ends with _PATH, compared in upper case, with double quotes removed
							// from its value. This happens once per run.
							if (this.load_envs) {
								ArrayList<JSONObject> ixtaro_path_envs = new ArrayList<JSONObject>();
								Map<String, String> envs = System.getenv();

								String key, value;
								for (Iterator<String> iterator = envs.keySet().iterator(); iterator.hasNext();) {
									key = iterator.next();
									if (key != null && key.toUpperCase().startsWith("IXTARO_")
											&& key.toUpperCase().endsWith("_PATH")) {
										value = System.getenv(key);
										JSONObject d = new JSONObject();
										d.put("key", key);
										d.put("value", value.replace("\"", ""));
										ixtaro_path_envs.add(d);
										info("Will report ixtaro path env " + key + "=" + value
												+ " back to backend...");
									}
								}
								payload.put("ixtaro_path_envs", ixtaro_path_envs);
								this.load_envs = false;
							}
							// Query server volumes...
							if (this.date_check_client_status == null
									|| this.date_check_client_status.before(ASUtil.now())) {
								// Volumes and network interfaces are reported every 30 s, volumes
								// only while serving.
								if (isServing()) {
									JSONObject server_status = new JSONObject();
									server_status.put("volumes", checkVolumes());
									payload.put("server_status", server_status);
								}

								try {
									ArrayList<JSONObject> network_interfaces = new ArrayList<JSONObject>();
									if (this.date_check_client_status == null) {
										info("Full list of Network Interfaces:");
									}
									for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
											.hasMoreElements();) {
										JSONObject d = new JSONObject();
										NetworkInterface intf = en.nextElement();
										String ifname = intf.getName();
										d.put("name", ifname);
										if (this.date_check_client_status == null) {
											info("    " + ifname + " " + intf.getDisplayName());
										}
										ArrayList<String> ip_addresses = new ArrayList<String>();
										for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
												.hasMoreElements();) {
											String ip = enumIpAddr.nextElement().toString();
											// InetAddress.toString() gives "hostname/address",
											// with an empty host name part when none is known. The
											// leading slash is stripped in that case.
											if (ip != null && 2 < ip.length() && ip.startsWith("/")){
												ip = ip.substring(1);
											}
											if (this.date_check_client_status == null) {
												info("        " + ip);
											}
											ip_addresses.add(ip);
										}
										d.put("addresses", ip_addresses);
										network_interfaces.add(d);
									}
									payload.put("network_interfaces", network_interfaces);
								} catch (Throwable t) {
									warning(t);
								}
								this.date_check_client_status = ASUtil.future(30);
							}
							// The OS process list is sent every 30 s, only while the backend
							// enables the compute feature.
							if (this.compute_enable) {
								if (this.date_supply_os_process_list == null
										|| this.date_supply_os_process_list.before(ASUtil.now())) {
									try {
										payload.put("os_processes",
												ASLinkedProcess.getProcesses().toJSON().get("children"));
									} catch (Throwable t) {
										warning(t);
									}
									this.date_supply_os_process_list = ASUtil.future(30);
								}
							}
							// Only four retries are allowed here, so a dead backend fails the
							// heartbeat quickly.
							ASRESTOptions options = getRESTOptions();
							options.retries = 4;// Limited retries on heartbeat.
							JSONObject response = restPUT("/client/heartbeat", payload,options );
							JSONObject result = null;
							if (response != null) {
								// An error message marks the client disconnected and triggers a 5
								// s cool-off.
								if (response.containsKey("message")) {
									warning("Heartbeat failed! Details: " +response.get("message"));
									cooloff = true;
									is_connected = false;
								} else if (response.containsKey("exception")) {
									// Three known credential errors stop the client; stop() blocks
									// this thread while it waits.
									String exception = (String) response.get("exception");
									if (-1 < exception.indexOf("identified by API KEY")) {
										warning(
												"Server could not recognize my client key! Remove prefs or login as a valid user. Stopping...");
										stop();
									} else if (-1 < exception.indexOf("not match the supplied")) {
										warning(
												"My ID does not correspond to the key supplied! Remove prefs or login as a valid user. Stopping...");
										stop();
									} else if (-1 < exception.indexOf("not found or disabled")) {
										warning(
												"My client user not found or disabled! Remove prefs or login as a valid active user. Stopping...");
										stop();
									} else {
										warning("A server error occurred on heartbeat!");
									}
									ASCommon.debug("Details: " + response.get("message"));
									cooloff = true;
									is_connected = false;
								} else if (!response.containsKey("unknown_client")) {
									// A successful result. is_deleting shuts the client down
									// without waiting and removes it; continue then re-checks the
									// loop flags.
									result = ASUtil.jsonGetJSON(response, "result");
									if (ASUtil.jsonGetBool(result, "is_deleting")) {
										ASCommon.warning("We are beeing deleted from workspace!");
										this.shutdown(false);
										ASWorker.removeClient(this);
										continue;
									}
									have_connected = true;
									// Volumes served as of this heartbeat; they drive isServing()
									// and the volume checks.
									if (result.containsKey("serving_volumes")) {
										this.serving_volumes = (ArrayList<JSONObject>) result.get("serving_volumes");
									} else {
										this.serving_volumes = null;
									}
									// On reconnect, metrics are seeded from the server's copy if
									// none exist locally.
									if (!this.is_connected) {
										if (this.metrics == null) {
											JSONObject client_data = ASUtil.jsonGetJSON(result, "client");
											JSONObject metrics_data = (JSONObject) client_data.get("metrics");
											if (metrics_data != null) {
												this.metrics = new ASMetrics(metrics_data);
											}
										}
										is_connected = true;
									}
									this.last_connected = ASUtil.now();
									if (result.containsKey("site")) {
										JSONObject site_data = ASUtil.jsonGetJSON(result, "site");
										this.workspace.setSite(site_data);
									}
									// Presence of the key alone enables compute features.
									this.compute_enable = result.containsKey("feature_compute");	
									String workspace_status = "active";
									if (result.containsKey("workspace_status")) {
										workspace_status = ASUtil.jsonGetString(result, "workspace_status");
									}
									if (!this.workspace_status.equalsIgnoreCase(workspace_status)) {
										String prev_workspace_status = this.workspace_status;
										this.workspace_status = workspace_status;
										info("Workspace state '" + prev_workspace_status + "'>'" + workspace_status
												+ "'");
									}

								}
							} else {
								warning("No response from heartbeat REST call!");
								is_connected = false;
							}
							
							// Every iteration with a response or an error counts as one success or
							// one failure, depending on the connection state.
							if (is_connected){
								this.heartbeats_success++;
								this.heartbeats_success_total++;
							}else {
								this.heartbeats_failed++;
								this.heartbeats_failed_total++;
							}

							if (!ASWorker.quiet) {
								print("@" + this.poll_interval_ms + "ms");
							}
							if (is_connected != this.is_connected) {
								// Status change.
								if (is_connected) {
									info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									info("Retained " + (ASCommon.isDEV() ? "DEV " : "") + "contact with workspace ("
											+ this.getBackendHostname() + ":" + this.getBackendPort() + ")");
									info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								} else {
									info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
									info("LOST contact with ixtaro workspace...");
									info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
								}
								this.is_connected = is_connected;
							}
							// Server lists are applied only when connected. Processing client data
							// before processes ensures the channel list exists before a file
							// server needs a port.
							if (is_connected) {
								JSONObject client_data = ASUtil.jsonGetJSON(result, "client");
								processClientData(client_data);
								checkProcesses(result);

								if (result.containsKey("preview_tasks")) {
									processPreviews(ASUtil.jsonGetJSON(result, "preview_tasks"));
								}

								if (result.containsKey("gui_data")) {
									gcb = ASWorker.getGUICallback(this);
									JSONObject gui_data = (JSONObject) result.get("gui_data");
									if (gcb != null) {
										gcb.onClientData(gui_data, gui_mode);
									}
								}
								if (result.containsKey("poll_interval")) {
									// The backend's interval is clamped to 500..20000 ms: 100
									// becomes 500 and 50000 becomes 20000. It stands until the
									// periodic recalculation below picks a new target.
									int poll_interval_ms_target = Math.max(500,Math.min(ASUtil.jsonGetInt(result, "poll_interval"),20000));
									if (this.poll_interval_ms_target != poll_interval_ms_target) {
										info("Target hearbeat poll interval enforced by backend:  "
												+ this.poll_interval_ms_target + "ms > " + poll_interval_ms_target + "ms");
										this.poll_interval_ms_target = poll_interval_ms_target;
									}
								}

								// Every fourth iteration a process summary is logged, and every
								// fortieth the temp folder is cleaned; both happen only while
								// executions exist.
								if (this.iteration % 4 == 0 && this.getNumProcesses() > 0) {
									info("");
									info("---[ ixtaro process summary(" + this.getNumProcesses() + ") ] ---");
									if (this.getNumProcesses() > 0) {
										for (int idx = 0; idx < this.getNumProcesses(); idx++) {
											info(ASCommon.isDEBUG()?this.getExecution(idx).toString():this.getExecution(idx).toStringHR());									
										}
										// Sometimes, clean up temp folder...
										if (this.iteration % 40 == 0) {
											this.cleanupTMPFolder();
										}
									}
									info("");
								}

								// A renamed workspace is stored to disk right away.
								if (result.containsKey("workspace_name")) {
									String workspace_name = ASUtil.jsonGetString(result, "workspace_name");
									if (!workspace_name
											.equalsIgnoreCase(ASUtil.nullToEmpty(this.workspace.getName()))) {
										this.workspace.setName(workspace_name);
										try {
											this.store();
										} catch (IxtaroException e) {
											ASCommon.warning(e);
										}
									}
								}
								// Checking host defaults the first time...
								if (!this.has_verified_host) {
									// The host check runs once per run() after the first connected
									// heartbeat.
									ASWorker.checkHost(this.getUser());
									this.has_verified_host = true;
								}
							} else if (cooloff) {
								// Sleeps in 100 ms steps so a shutdown cuts the wait short.
								warning("Cooling off for 5s...");
								for (int i = 0; i < 50; i++) {
									if (!shutdown) {
										Thread.sleep(100);
									} else {
										break;
									}
								}
							}
						} catch (Throwable t) {
							// Any other error is logged and the loop rests 5 s, also cut short by
							// a shutdown.
							warning(t);
							warning("Ouuch! An exeception was thrown during execution(" + t.toString()
									+ "), that hurts... Resting for 5s and resuming operations again.");
							try {
								for (int i = 0; i < 50; i++) {
									if (!shutdown) {
										Thread.sleep(100);
									} else {
										break;
									}
								}
							} catch (InterruptedException e) {
								warning(e);
							}
						}
						this.iteration++;
						if (!ASWorker.quiet) {
							print(".");
						}
						
						// Leave connection test mode when expired.
						if (this.connection_test_mode) {
							// Connection test mode ends once its 60 s have passed.
							if (!ASWorker.quiet) {
								print("<CTM>");
							}

							if (this.date_connection_test_mode_expire == null
									|| this.date_connection_test_mode_expire.before(ASUtil.now())) {
								warning("Leaving connection test mode - expired("
										+ this.date_connection_test_mode_expire + ")!");
								this.leaveConnectionTestMode();
							}
						}

						
						if (!ASWorker.quiet) {
							if (this.workspace_status == null
									|| !this.workspace_status.equalsIgnoreCase("active")) {
								print("(" + this.workspace_status + ")");
							}
						}
						// Dynamically calculating poll interval...
						if (this.poll_interval_ms_target == -1
								|| this.date_recalculate_target_poll_interval == null
								|| this.date_recalculate_target_poll_interval.before(ASUtil.now())) {
							// Every 30 s, or when forced, the target is chosen in order:
							// non-active workspace, recent file duty or finished process, each
							// 1000 ms; serving or daemon 2000; running executions 2000; active GUI
							// 1000; otherwise 1000.
							int new_poll_interval_ms_target = 1000;
							String reason = "idle GUI";
							if (this.workspace_status != null
									&& !this.workspace_status.equalsIgnoreCase("active")) {
								// Short intervals during workspace setup.
								new_poll_interval_ms_target = 1000;
								reason = "setup (workspace status: " + this.workspace_status + ")";
							} else if (this.recent_fileduty) {
								// Tighten interval after a file
								// operation/duty launch.
								this.recent_fileduty = false;
								new_poll_interval_ms_target = 1000;
								reason = "recent file duty launched";
							} else if (this.recent_process_finished) {
								// Tighten interval right after a process has
								// finished, to speed up spawn of next process.
								this.recent_process_finished = false;
								new_poll_interval_ms_target = 1000;
								reason = "recently finished process";
							} else {
								boolean is_fileserver = isServing();
								if (is_fileserver || ASCommon.isDaemon()) {
									new_poll_interval_ms_target = 2000;
									reason = "serving files";
								} else {
									if (this.getProcesses().size() > 0) {
										// Running executions, tighten interval, so we
										// can get new processes delivered sooner.
										new_poll_interval_ms_target = 2000;
										reason = "processing/has executions";
									} else {
										ASGUICallBack gcb = ASWorker.getGUICallback(this);
										if (gcb != null && gcb.userActive()) {
											new_poll_interval_ms_target = 1000;
											reason = "active GUI";
										} else if (ASCommon.isDaemon()) {
											new_poll_interval_ms_target = 10000;
											reason = "active compute node";
										}
									}
								}
							}
							// Raising the target is spread over about 20 iterations. For example,
							// 1000 to 2000 ms gives a step of 50 ms. A lower target needs no step.
							if (this.poll_interval_ms_target != new_poll_interval_ms_target) {
								this.poll_interval_falloff_ms = -1;
								if (this.poll_interval_ms_target < new_poll_interval_ms_target) {
									// Calculate falloff step on suggested increase.
									this.poll_interval_falloff_ms = Math.max(1,
											(new_poll_interval_ms_target - this.poll_interval_ms_target) / 20);
								}
								info("New target PI: " + this.poll_interval_ms_target + ">"
										+ new_poll_interval_ms_target + " [ms] (" + reason + ", falloff: "
										+ this.poll_interval_falloff_ms + ")");
								this.poll_interval_ms_target = new_poll_interval_ms_target;
							}

							this.date_recalculate_target_poll_interval = ASUtil.future(30);
						}
						// While a step is set the interval grows by it and snaps to the target
						// once it would pass it. Without a step, an interval above the target
						// drops straight to it.
						int new_poll_interval_ms = this.poll_interval_ms;
						if (this.poll_interval_falloff_ms > 0) {
							// Still use falloff delta, have not yet reached target,
							// increasing poll interval.
							new_poll_interval_ms += this.poll_interval_falloff_ms;
							if (this.poll_interval_ms_target < new_poll_interval_ms) {
								// Falloff reached or beyond target
								new_poll_interval_ms = this.poll_interval_ms_target;
								this.poll_interval_falloff_ms = -1;
							}
						} else if (this.poll_interval_ms_target < this.poll_interval_ms) {
							new_poll_interval_ms = this.poll_interval_ms_target;
						}
						if (this.poll_interval_ms != new_poll_interval_ms) {
							// Apply calculated change.
							if (30000 < new_poll_interval_ms) {
								// A final cap of 30 s.
								warning("REFUSING to set longer poll interval than 30s!");
								new_poll_interval_ms = 30000;
							}
							info("(PI: " + this.poll_interval_ms + ">" + new_poll_interval_ms
									+ "[ms])");
							this.poll_interval_ms = new_poll_interval_ms;
						}

						// Sleeps in 50 ms ticks so that schedulePoll and shutdown take effect
						// within one tick.
						this.ms_to_next_iteration = this.poll_interval_ms;
						int _ms_to_next_ls_duty_poll = 100;
						try {
							while (!shutdown) {
								Thread.sleep(50);
								this.ms_to_next_iteration -= 50;
								_ms_to_next_ls_duty_poll -= 50;
								if (0 < this.ms_to_next_iteration) {
									if (this.date_browsing_expires != null && _ms_to_next_ls_duty_poll <= 0) {
										pollDuties("ls");
										if (this.date_browsing_expires != null) {
											// Calculate next ls poll interval based on how long into browse span we are...
											int MIN_LS_DUTY_POLL_MS = 100;
											int MAX_LS_DUTY_POLL_MS = 500;
											try {
												// The ls poll delay grows from 100 to 500 ms as
												// browsing time runs out. With 30 s left: 100 +
												// 400*30000/60000 = 300 ms.
												_ms_to_next_ls_duty_poll = MIN_LS_DUTY_POLL_MS
														+ (MAX_LS_DUTY_POLL_MS - MIN_LS_DUTY_POLL_MS)
																* (int) (60000 - (this.date_browsing_expires.getTime()
																		- ASUtil.now().getTime()))
																/ 60000;
											}catch(Throwable t) {
												warning(t);
											}
										}
									}
								} else {
									break;
								}
							}
						} catch (InterruptedException e) {
							warning(e);
						}
						
						// Logs uptime, connection state and the heartbeat counts for this window
						// (totals in parentheses), then resets the window counters.
						if (date_log_lifesign.before(ASUtil.now())) {
							// Regular life sign in log.
							ASCommon.info("<<< " + (ASCommon.isDaemon() ? "Daemon" : "Client") + " up since "
									+ this.date_launched + " | " + (is_connected ? "connected" : "DISCONNECTED")
									+ " | heartbeats: " +(this.heartbeats_success + this.heartbeats_failed) + "("
									+ (this.heartbeats_success_total + this.heartbeats_failed_total) + "), failed: "
									+ this.heartbeats_failed + "(" + this.heartbeats_failed_total
									+ ") >>>", true);
							this.heartbeats_failed = 0;
							this.heartbeats_success = 0;
							date_log_lifesign = ASUtil.future(ASCommon.isDEV() ? 10 : 60);
						}
					}else {
						// Paused client...
						try {
							// A paused client skips heartbeats and checks the flags every 100 ms.
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
					this.last_iteration_date=ASUtil.now();
				}				

			} finally {
				// abortAllProcesses runs before is_running is cleared, so callers waiting on it
				// see processes already aborted.
				info("Client worker exiting, aborting processes and removing lock file...");

				abortAllProcesses();				
				this.is_running = false;				
				removeLockfile();
				
				if (this.web_server != null) {
					this.web_server.stop();
				}
				info("Client worker exited.");
			}
		}catch (OutOfMemoryError oome) {
			// Exits with code -101 without further cleanup after running out of memory, and keeps
			// the daemon status file.
			warning(oome);
			// Do not clean up - this will not work again.
			ASWorker._remove_daemon_status_file_on_shutdown = false;
			System.exit(-101);
		}finally {
			// Cleared in every case so that report() shows "thread:n/a".
			this.worker_thread = null;
		}		
	}

	/**
	 * Tells the backend this host is going offline; does nothing when the client has no id.
	 */
	public void exit() {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug("ASWorker::exit()");
		}
		if (this.id != null) {
			warning("Telling ixtaro client is going offline...");
			JSONObject d = new JSONObject();
			d.put("hostname", ASUtil.getHostname());
			restPUT("/client/offline", d);
		}
	}

	/**
	 * Example: "com.x.A.run(A.java:12)"; the file is "?" when unknown.
	 */
	private static String formatStackFrame(StackTraceElement frame) {
		String file = frame.getFileName() != null ? frame.getFileName() : "?";
		return frame.getClassName() + "." + frame.getMethodName() + "(" + file + ":" + frame.getLineNumber() + ")";
	}

	private static boolean isProjectStackFrame(StackTraceElement frame) {
		String className = frame.getClassName();
		return className.startsWith("com.ixtaro.");
	}

	private static boolean isIoLikeStackFrame(StackTraceElement frame) {
		String className = frame.getClassName();
		return className.startsWith("java.net.") || className.startsWith("org.apache.http.")
				|| className.startsWith("javax.net.") || className.startsWith("sun.net.");
	}

	/**
	 * Describes the worker thread's state and one stack frame. The first project frame is
	 * preferred, then the first network frame, then the top frame.
	 */
	private String getWorkerStackHint() {
		if (this.worker_thread == null) {
			return "thread:n/a";
		}
		Thread.State state = this.worker_thread.getState();
		StackTraceElement[] trace = this.worker_thread.getStackTrace();
		if (trace == null || trace.length == 0) {
			return "thread:" + state;
		}
		for (StackTraceElement frame : trace) {
			if (isProjectStackFrame(frame)) {
				return "thread:" + state + " @ " + formatStackFrame(frame);
			}
		}
		for (StackTraceElement frame : trace) {
			if (isIoLikeStackFrame(frame)) {
				return "thread:" + state + " @ " + formatStackFrame(frame);
			}
		}
		return "thread:" + state + " @ " + formatStackFrame(trace[0]);
	}

	/**
	 * One-line diagnostic with flags, metrics, connection, iteration count and the worker stack
	 * hint.
	 */
	public String report() {
		return this.str() + ": " + "running:" + this.is_running + ", paused:" + this.pause + ", stop:" + this.stop
				+ " " + (this.metrics != null ? this.metrics.toString() : "") + " ,"
				+ (this.is_connected ? "connected" : "DISCONNECTED") + ", iter:" + this.iteration
				+ "(last: " + this.last_iteration_date + "), " + this.getWorkerStackHint();
	}

	public String str() {
		return this.getLogFilenameSuffix() + "(" + this.id + ")";
	}

	/**
	 * Unknown values read as "type" plus the number, for example "type7".
	 */
	public String strType() {
		String result = "";
		if (this.type == ASClient.TYPE_APP) {
			result = "app";
		} else if (this.type == ASClient.TYPE_SERVER) {
			result = "server";
		} else if (this.type == ASClient.TYPE_USERSERVER) {
			result = "user-server";
		} else if (this.type == ASClient.TYPE_COMPUTE_LANE) {
			result = "compute-lane";
		} else if (this.type == ASClient.TYPE_BROWSER) {
			result = "browser";
		} else {
			result = "type" + this.type;
		}
		return result;
	}

	/**
	 * Answers every request with a fixed 200 JSON body. Its only job is to prove the port accepted
	 * a connection.
	 */
	static class ChannelAllocateHttpHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			ASCommon.info("  " + exchange.getRemoteAddress() + " " + exchange.getRequestMethod() + " > "
					+ exchange.getRequestURI() + ";");
			try {
				byte[] response = "{\"result\":\"I am groot\"}".getBytes(Charset.forName("UTF-8"));
				exchange.getResponseHeaders().set("Content-type", "application/json");
				exchange.sendResponseHeaders(200, response.length);
				exchange.getResponseBody().write(response);
				exchange.getResponseBody().close();
			} catch (Exception e) {
				ASCommon.warning(e);
			}
		}
	}

	/**
	 * Builds a browser session from the command's workspace, user, key and command, and lets the
	 * GUI callback handle it with this client.
	 */
	@Override
	public boolean onCommand(ASBrowserCommand result) throws IxtaroException {
		ASBrowserSession browser_session = new ASBrowserSession(result.workspace, result.user, result.api_key, result.command);		
		return ASWorker.getGUICallback(null).handleProtocolCommand(browser_session, this);
	}

	/**
	 * Trigger a silent/unattended download of given delivery to this machine.
	 * 
	 * @param delivery_id
	 * @param destination_path
	 * @param delivery_code
	 * @return data for job representing the download.
	 */
	public JSONObject downloadDelivery(String delivery_id, String destination_path, String delivery_code) {
		// Posts a job/create event that downloads the delivery to destination_path on this host.
		// The job is pinned to this client so no other client gets it. Returns the first job in
		// the result, or null on error.
		info("downloadDelivery(" + delivery_id + "," + destination_path + "," + delivery_code + ")");
		try {
			ASUser user = this.getUser();
			JSONObject job_event_data = new JSONObject();
			job_event_data.put("parent", delivery_id);
			job_event_data.put("code",
					"Download " + (delivery_code != null && delivery_code.length() > 0 ? ("'" + delivery_code + "' ") : "")
							+ "to " + ASUtil.getHostname(false));
			job_event_data.put("type", 1);
			// Specify our client, so we do not get dispatched to any other
			// client.
			job_event_data.put("client", this.getID());
			job_event_data.put("source", this.getWorkspace().getCode());
			// The destination is addressed as "<user code>:<path>".
			job_event_data.put("destination", user.getCode() + ":" + destination_path);

			// In DEV mode the transfer carries a speed limit setting of "1".
			if (ASCommon.isDEV()) {
				JSONObject config = new JSONObject();
				JSONObject settings = new JSONObject();
				settings.put("transfer_speedlimit", "1");
				config.put("settings", settings);
				job_event_data.put("config", config);
			}
			ASCommon.debug("Final delivery download transfer data: " + job_event_data);

			JSONObject response = eventPOST("job/create", job_event_data);

			if (!ASCommon.standardRole()) {
				ASCommon.debug("Job submit response: " + response.toString());
			}
			if (response.containsKey("message")) {
				warning("Unattended delivery download could not be submitted to ixtaro, please try again later or get help from workspace admins resolving the issue!"
						+ ASCommon.getEventResponseMessage(response, false));
			} else {

				ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
				JSONObject job_data = result.get(0);

				long size = ASUtil.jsonGetLong(job_data, "size");
				String code = ASUtil.jsonGetString(job_data, "code");
				info("Downloading delivery '" + code + "'(" + ASUtil.strFileSize(size)
						+ ") unattended to " + destination_path + "...");
				if (ASWindow.getMonitor() != null) {
					ASWindow.getMonitor().fasttrackAppSummary();
				}
				return job_data;
			}
			return null;
		} catch (Exception e) {
			ASCommon.warning(e);
			return null;
		}
	}

	/**
	 * Runs the GraphQL "appclients" query. The client attributes are nested after the summary
	 * fields, and the "appclients" object is returned unchanged.
	 */
	public static JSONObject fetchAppClients(ArrayList<ASGraphQLVariable> vars, String[] 
			clients_attributes		
			) throws IxtaroException, IxtaroTokenExpiredException {

		Object[] attributes = new Object[] { "user", "transfers", "transfersFinished", 
				"deliveries", "deliveriesFinished", 
				"compute", "computeFinished",								
				"serversOnline", "serversOffline",
				"data",
				clients_attributes, "unchanged"};

		ASGraphQLQuery q = ASGraphQLQuery.build("appclients", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		ASCommon.debug("fetchAppClients::appclients: " + result);
		return ASUtil.jsonGetJSON(result, "appclients");
	}
	
	

	/**
	 * Runs the GraphQL "clients" query and wraps each returned object with the display-only JSON
	 * constructor.
	 */
	public static ArrayList<ASClient> fetchClients(ArrayList<ASGraphQLVariable> vars, String[] attributes)
			throws IxtaroException, IxtaroTokenExpiredException {

		ASGraphQLQuery q = ASGraphQLQuery.build("clients", vars, attributes);
		JSONObject raw_result = ASCommon.gqlQuery(q);
		ASCommon.debug("fetchClients::clients: " + raw_result);

		ArrayList<JSONObject> clients_data = (ArrayList<JSONObject>) raw_result.get("clients");
		ArrayList<ASClient> result = new ArrayList<ASClient>();
		for (JSONObject client_data : clients_data) {
			result.add(new ASClient(client_data));
		}
		return result;
	}

	
	
	
	/**
	 * Deletes the client data directory recursively. getDataDir() creates it when missing, so it
	 * usually exists at this point.
	 */
	public void remove() throws Exception {
		// Delete local data
		String data_dir = this.getDataDir();
		File f = new File(data_dir);
		if (f.exists() && f.isDirectory()) {
			warning("Removing client data directory @ '" + data_dir + "'");
			ASUtil.recursiveDeleteFile(f, false);
		}
	}

	/**
	 * Adds user and workspace to the entity's own string form.
	 */
	@Override
	public String toString() {
		return super.toString() + "; user: " + this.user + ", workspace: " + this.workspace;
	}

}
