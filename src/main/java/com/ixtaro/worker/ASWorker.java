package com.ixtaro.worker;

import com.ixtaro.common.ASBrowserCommand;
import com.ixtaro.common.ASBrowserCommandCallback;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASMetrics;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUpdateInfo;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASClientWebserver;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.gui.web.ASBrowserSession;
import com.ixtaro.worker.host.ASHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * The process wide worker: this machine's users, hosts and clients (one heartbeat thread each), the runLater queue,
 * the daemon status file and the GUI/tray callbacks. run() blocks, except when quiet (embedded in a CLI command).
 */
public class ASWorker extends Thread implements ASBrowserCommandCallback {

	public static boolean quiet = false;
	public static boolean migrated_v3 = false;
	public static boolean _remove_daemon_status_file_on_shutdown = true;

	private static ASWorker _worker;
	private static ArrayList<ASUser> users = null; // Null until bootstrapped
	private static HashMap<String, ASHost> hosts = new HashMap<String, ASHost>();
	private static ArrayList<ASClient> clients = new ArrayList<ASClient>();
	private static ASGUICallBack gcb;
	private static ASTrayCallBack tcb;
	private static LinkedBlockingQueue<Runnable> run_later_queue = new LinkedBlockingQueue<Runnable>();
	private static String public_version;

	private boolean running;

	public ASWorker(boolean quiet) {
		super("worker");
		ASWorker.quiet = quiet;
		_worker = this;
	}

	public static ASWorker getWorker() {
		return _worker;
	}

	@Override
	public void run() {
		ASCommon.info("Worker starting...");
		this.running = true;
		bootstrap();
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
		if (ASCommon.isDaemon() && !quiet) {
			// Lets the web app set up clients for users of this daemon
			new ASClientWebserver(null, this);
		}
		if (quiet) {
			Thread t = new Thread(this::loop, "worker-loop");
			t.setDaemon(true);
			t.start();
		} else {
			loop();
		}
	}

	/** Loads users, hosts and clients from the data dir and starts the clients. */
	private void bootstrap() {
		ArrayList<ASUser> loaded_users = new ArrayList<ASUser>();
		File[] user_dirs = new File(ASCommon.getDataDir(), "users").listFiles();
		for (File user_dir : (user_dirs != null ? user_dirs : new File[0])) {
			ASUser user;
			try {
				user = new ASUser(new File(user_dir, "user.json"));
			} catch (Exception e) {
				ASCommon.warning("Could not load user @ '" + user_dir + "'! Details: " + e);
				continue;
			}
			loaded_users.add(user);
			File f_host = new File(user_dir, "host.json");
			try {
				if (f_host.isFile())
					hosts.put(user.getID(), new ASHost(f_host));
			} catch (Exception e) {
				ASCommon.warning("Could not load host @ '" + f_host + "'! Details: " + e);
			}
			File[] client_dirs = new File(user_dir, "clients").listFiles();
			for (File client_dir : (client_dirs != null ? client_dirs : new File[0])) {
				try {
					ASClient client = new ASClient(user, new File(client_dir, "client.json"));
					synchronized (clients) {
						clients.add(client);
					}
				} catch (Exception e) {
					ASCommon.warning("Could not load client @ '" + client_dir + "'! Details: " + e);
				}
			}
		}
		users = loaded_users;
		ASCommon.info("Loaded " + users.size() + " user(s) and " + clients.size() + " client(s).");
		for (ASClient client : getClients())
			spawn(client);
	}

	private static void spawn(ASClient client) {
		new Thread(client, "client-" + client.getID()).start();
		client.spawned();
		clientsChanged();
	}

	/** Runs deferred work, keeps the daemon status file fresh and the GUI beating. */
	private void loop() {
		Date date_next_status = null, date_next_gui_heartbeat = null, date_next_version_check = null;
		while (this.running) {
			try {
				Runnable r = run_later_queue.poll(1, TimeUnit.SECONDS);
				if (r != null)
					r.run();
				if (ASCommon.isDaemon() && (date_next_status == null || date_next_status.before(ASUtil.now()))) {
					writeStatus();
					date_next_status = ASUtil.future(10);
				}
				if (gcb != null && (date_next_gui_heartbeat == null || date_next_gui_heartbeat.before(ASUtil.now()))) {
					gcb.heartbeat(null);
					date_next_gui_heartbeat = ASUtil.future(1);
				}
				if (gcb != null && !ASCommon._disable_auto_update
						&& (date_next_version_check == null || date_next_version_check.before(ASUtil.now()))) {
					checkVersion();
					date_next_version_check = ASUtil.future(6 * 3600);
				}
			} catch (Throwable t) {
				ASCommon.warning(t);
			}
		}
	}

	private void writeStatus() {
		JSONObject d = new JSONObject();
		d.put("pid", ASCommon.getPID());
		d.put("version", ASCommon.VERSION);
		d.put("updated", ASUtil.now());
		ArrayList<String> reports = new ArrayList<String>();
		for (ASClient client : getClients())
			reports.add(client.report());
		d.put("clients", reports);
		ASUtil.readWriteFile(getStatusPath(), ASUtil.serializeJSON(d).toJSONString(), true);
	}

	private static String getStatusPath() {
		return ASCommon.getDataDir() + File.separator + "daemon.stat";
	}

	/** Learns the latest released version from master, and tells the GUI if we are behind. */
	private void checkVersion() {
		JSONObject response = ASCommon.restGETMaster("/info", new JSONObject());
		String message = ASCommon.getEventResponseMessage(response, true);
		if (message != null) {
			ASCommon.warning("Could not get latest version from master! Details: " + message);
			return;
		}
		public_version = ASUtil.jsonGetString(response, "client_version");
		if (public_version == null)
			return;
		ASUpdateInfo info = ASCommon.fetchUpdateInfo(false);
		if (info.hasUpdate())
			gcb.onNeedsUpdate(info.isUpgradeRequired());
	}

	private void shutdown() {
		this.running = false;
		ASCommon.info("Worker shutting down...");
		ArrayList<ASClient> all = getClients();
		for (ASClient client : all)
			client.shutdown(false);
		for (ASClient client : all) {
			client.shutdown(true);
			client.exit();
		}
		if (ASCommon.isDaemon() && _remove_daemon_status_file_on_shutdown)
			new File(getStatusPath()).delete();
	}

	public boolean isRunning() {
		return this.running;
	}

	/** Browser command to the daemon's instance web server: make sure the user has a client on the workspace. */
	@Override
	public boolean onCommand(ASBrowserCommand command) throws IxtaroException {
		if (getClient(null, command.user, command.workspace, false) == null)
			createClient(new ASBrowserSession(command.workspace, command.user, command.api_key, command.command), null);
		return true;
	}

	// ---------------------------------------------------------------- Users and hosts

	public static ArrayList<ASUser> getUsers() {
		return users != null ? new ArrayList<ASUser>(users) : null;
	}

	public static ASUser getUser(String email) {
		ArrayList<ASUser> all = getUsers();
		for (ASUser user : (all != null ? all : new ArrayList<ASUser>())) {
			if (user.getCode() != null && user.getCode().equalsIgnoreCase(email))
				return user;
		}
		return null;
	}

	/** Remembers (and stores) a user that signed in. */
	public static void ensureUser(ASUser user) {
		synchronized (users) {
			if (!users.contains(user))
				users.add(user);
		}
		try {
			user.store();
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		}
		clientsChanged();
	}

	public static ASHost getHost(ASUser user) {
		synchronized (hosts) {
			return hosts.get(user.getID());
		}
	}

	/** Registers this machine as the user's host with master, and keeps the host record it returns. */
	public static void checkHost(ASUser user) {
		ASHost host = getHost(user);
		JSONObject d = new JSONObject();
		d.put("user", user.getID());
		d.put("code", ASUtil.getHostname());
		d.put("type", ASHost.getType());
		d.put("ident", ASHost.getIdent());
		if (host != null) {
			d.put("id", host.id);
			d.put("metrics", host.getMetrics());
		}
		ASRESTOptions options = user.getToken() != null ? ASRESTOptions.tokenAuthenticated(user.getToken()) : ASRESTOptions.appAuthenticated();
		if (user.getToken() == null && !getClients(user.getID()).isEmpty() && getClients(user.getID()).get(0).getRESTOptions().headers != null)
			options.headers.putAll(getClients(user.getID()).get(0).getRESTOptions().headers); // a daemon: as the user's client
		JSONObject response = ASCommon.restPUTMaster("/host/ensure", d, options);
		String message = ASCommon.getEventResponseMessage(response, true);
		if (message != null) {
			ASCommon.warning("Could not check host of user " + user.getCode() + "! Details: " + message);
			return;
		}
		try {
			host = new ASHost(ASUtil.jsonGetJSON(response, "result"));
			synchronized (hosts) {
				hosts.put(user.getID(), host);
			}
		} catch (Exception e) {
			ASCommon.warning(e);
		}
	}

	// ---------------------------------------------------------------- Clients

	public static ArrayList<ASClient> getClients() {
		synchronized (clients) {
			return new ArrayList<ASClient>(clients);
		}
	}

	public static ArrayList<ASClient> getClients(String user_id) {
		ArrayList<ASClient> result = new ArrayList<ASClient>();
		for (ASClient client : getClients()) {
			if (client.getUser().getID().equals(user_id))
				result.add(client);
		}
		return result;
	}

	/**
	 * The client of a user (by id or code) on a workspace (by id or code), or null.
	 * 
	 * @param ready_only Only a client that has been started.
	 */
	public ASClient getClient(String user_id, String user_code, String workspace_id, boolean ready_only) {
		for (ASClient client : getClients()) {
			if ((user_id == null || user_id.equals(client.getUser().getID()))
					&& (user_code == null || user_code.equalsIgnoreCase(client.getUser().getCode()))
					&& (workspace_id.equals(client.getWorkspace().getID()) || workspace_id.equalsIgnoreCase(client.getWorkspace().getCode()))
					&& (!ready_only || client.isSpawned()))
				return client;
		}
		return null;
	}

	/**
	 * Registers a new client for this machine with the workspace backend, stores and starts it. With a browser session
	 * it is for the session's user and workspace, otherwise for the signed in user and current workspace.
	 */
	public ASClient createClient(ASBrowserSession bs, ASHost host) throws IxtaroException {
		ASUser user = bs != null ? getUser(bs.user) : ASCommon.getUser();
		ASWorkspace workspace = bs != null ? ASWorkspace.getWorkspace(bs.workspace) : ASCommon.getWorkspace();
		if (workspace == null && bs != null)
			workspace = new ASWorkspace(bs.workspace, bs.workspace);
		JSONObject d = new JSONObject();
		d.put("code", ASUtil.getHostname());
		if (host != null)
			d.put("host", host.id);
		JSONObject response = bs != null ? ASCommon.eventPOST("client/create", d, bs) : ASCommon.eventPOST("client/create", d);
		String message = ASCommon.getEventResponseMessage(response, true);
		if (message != null)
			throw new IxtaroException("Could not register client with workspace " + workspace.getCode() + "! Details: " + message);
		JSONObject client_data = ((ArrayList<JSONObject>) response.get("result")).get(0);
		if (user == null) {
			user = new ASUser(ASUtil.jsonGetString(client_data, "user"), bs.user);
			ensureUser(user);
		}
		ASClient client;
		try {
			client = new ASClient(user, workspace, ASUtil.jsonGetString(client_data, "id"),
					ASUtil.jsonGetString(client_data, "api_key"));
		} catch (Exception e) {
			throw new IxtaroException("Could not create client! Details: " + e);
		}
		client.store();
		ASCommon.info("Created client " + client.getID() + " for " + user.getCode() + " on workspace " + workspace.getCode());
		synchronized (clients) {
			clients.add(client);
		}
		spawn(client);
		return client;
	}

	/** Forgets a client the backend does not know (anymore) and deletes its data; called from the client's thread. */
	public static void removeClient(ASClient client) {
		synchronized (clients) {
			clients.remove(client);
		}
		try {
			client.remove();
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		clientsChanged();
	}

	public static int getNumProcesses() {
		int result = 0;
		for (ASClient client : getClients())
			result += client.getNumProcesses();
		return result;
	}

	/** Whether any client has the key in its config from the backend ("server": serves a share, "client": default receiver). */
	public static boolean hasClientWithConfigKey(String key) {
		for (ASClient client : getClients()) {
			JSONObject config = ASUtil.jsonGetJSON(client.getClientData(), "config");
			if (config != null && config.containsKey(key))
				return true;
		}
		return false;
	}

	/** Speeds (MB/s) and running computes summed over all clients. */
	public JSONObject getMetrics() {
		double speed_in = 0, speed_out = 0;
		int computes = 0;
		for (ASClient client : getClients()) {
			ASMetrics metrics = client.getMetrics();
			if (metrics != null) {
				speed_in += Math.max(0, metrics.speed_in);
				speed_out += Math.max(0, metrics.speed_out);
			}
			computes += client.getComputeProcessesCount();
		}
		JSONObject result = new JSONObject();
		result.put("speed_in", speed_in);
		result.put("speed_out", speed_out);
		result.put("computes", computes);
		return result;
	}

	// ---------------------------------------------------------------- Callbacks, deferred work, updates

	/** The GUI callback; for a client only if it is the client the GUI shows. */
	public static ASGUICallBack getGUICallback(ASClient client) {
		if (client == null || gcb == null || client.getID().equals(gcb.getClientID()))
			return gcb;
		return null;
	}

	public static void setGUICallback(ASGUICallBack callback) {
		gcb = callback;
	}

	public static void setTrayCallback(ASTrayCallBack callback) {
		tcb = callback;
	}

	private static void clientsChanged() {
		if (tcb != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tcb.buildMenu();
				}
			});
		}
	}

	/** Runs the work on the worker thread, off the caller's (output parsing) thread. */
	public static void runLater(Runnable r) {
		run_later_queue.add(r);
	}

	/** Latest released version, null until learned from master. */
	public static String getPublicVersion() {
		return public_version;
	}

	/** Update on request from backend: the daemon has the watchdog restart it, the GUI prompts the user. */
	public static JSONObject update(String version) {
		ASCommon.warning("Update requested (version: " + version + ")");
		JSONObject result = new JSONObject();
		if (ASCommon.isDaemon()) {
			ASUtil.readWriteFile(ASCommon.getDataDir() + File.separator + "watchdog-command", "restart-daemon");
			result.put("action", "restart-daemon");
		} else if (gcb != null) {
			gcb.onNeedsUpdate(true);
			result.put("action", "prompted");
		} else {
			result.put("message", "Cannot update a command line session!");
		}
		return result;
	}

}
