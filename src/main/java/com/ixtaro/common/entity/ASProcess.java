/*
 * Wraps one backend process record for the local client: the constructor parses the process JSON
 * into tasks, flags and raw data, and then works out whether this client is master or slave and
 * sender or receiver. Most getters read keys from the shared data object, and report methods build
 * small payloads and PUT them to process or task endpoints. Log text builds up in a locked buffer
 * through appendLog and appendServiceLog until flushLog sends and clears it. Every report carries
 * getClientID, which depends on the lane_id chosen in the constructor.
 */
package com.ixtaro.common.entity;

import static com.ixtaro.common.ASUtil.*;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONObject;

public class ASProcess {
	
	/**
	 * Marks a buffered line as public log output rather than service-only output; appendLog puts
	 * it in front of the optional timestamp.
	 */
	public static final Character OUTPUT_PREFIX_PUBLIC_LOG = '!';
	/**
	 * The utility code that strUtility shows as built-in compression; the code is read from the
	 * first task.
	 */
	public static final int UTILITY_BUILTIN_COMPRESS = 1;
	public static final String STATUS_RUNNING = "running";
	
	// Coms
	ASClient client;
	
	// Basics
	String lane_id;
	public String id;
	public String code;
	public String status;
	public String engine;
	public String job;
	public String workspace;
	public JSONObject clients;
	public HashMap<String,ASTask> tasks;
	public JSONObject data;
	/**
	 * Starts true and turns false only when this client's ID is listed in clients with the slave
	 * flag set.
	 */
	private boolean is_master; // This is the master slave (info fetch and final report)
	/**
	 * True when any task's source client matches this client's ID, compared without case.
	 */
	private boolean is_source;
	public String task_current;
	
	/**
	 * Pending log text that flushLog sends; it is read and changed only while log_lock is held.
	 */
	private String accumulated_log;
	private final Object log_lock = new Object();
	public String console_output;
	public String uri_last;
	
	/**
	 * Expects json_process to contain "tasks" and "clients" objects, since both are iterated
	 * without a null check; "data" may be absent.
	 */
	public ASProcess(ASClient client,JSONObject json_process) {
		super();
		this.client = client;
		// Obscure password and keys before logging
		JSONObject obscured_secrets = new JSONObject();
		JSONObject data = (JSONObject)json_process.get("data");
		if (data != null) {
			for (String key:new String[] { "encrypt_secret_key", "psk" }) {
				if (data.containsKey(key)) {
					String secret = jsonGetString(data, key);
					obscured_secrets.put(key, secret);
					data.put(key, "*" + "[" + secret.length() + "]");
				}
			}
		}
		ASCommon.info("Instantiating process from JSON: '" + json_process + "'");
		// Restore passwords
		for (String key:new String[] { "encrypt_secret_key", "psk" }) {
			if (obscured_secrets.containsKey(key)) data.put(key, jsonGetString(obscured_secrets,key)); 
		}
		this.id = jsonGetString(json_process,"id"); 
		this.code = jsonGetString(json_process,"code"); 
		this.status = jsonGetString(json_process,"status"); 
		this.engine = jsonGetString(json_process,"engine"); 
		this.job = jsonGetString(json_process,"job");
		this.workspace = jsonGetString(json_process,"workspace");
		this.clients = (JSONObject)json_process.get("clients"); 
		this.tasks = new HashMap<String,ASTask>();
		this.data = (JSONObject)json_process.get("data");
		JSONObject tasks = (JSONObject)json_process.get("tasks");
		this.is_source = false; // Set below in loop.
		// Each task key becomes an ASTask, and a source client equal to our ID in any case form
		// makes this process a sender.
		Iterator<String> iterator = tasks.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			ASTask task = new ASTask(key,(JSONObject)tasks.get(key));
			this.tasks.put(key,task);
			if (task.source !=null && task.source.client != null && task.source.client.toLowerCase().equals(client.getID().toLowerCase()))  is_source = true; 
		}
		this.is_master = true; // Set below in loop
		this.lane_id = null;
		String master_client_id = null;
		// master_client_id ends up as the last non-slave entry in iteration order, which for a
		// JSON map is not fixed if several exist.
		iterator = clients.keySet().iterator();
		while (iterator.hasNext()) {
			String c_id = iterator.next();
			JSONObject c_json = (JSONObject)clients.get(c_id);
			if (jsonGetBool(c_json,"slave")) {
				if (c_id.toLowerCase().equals(client.getID().toLowerCase())) {
					is_master = false;
				}
			} else {
				master_client_id = c_id;
			}
		}
		// Unlike the slave test above, this comparison is exact, including case; when it matches,
		// lane_id stays null and our own ID is reported.
		if (is_master) {
			if (master_client_id!=null && !master_client_id.equals(this.client.getID())) {
				this.lane_id = master_client_id;
			}	
		}
		this.accumulated_log = "";
	}
	
	// Minimal constructor, no client or backend data
	public ASProcess(String pid, String task, String console_output) {
		super();
		id = pid;
		task_current = task;
		this.console_output = console_output;
	}

	public String getEngineCode() {
		// Falls back to the built-in transfer engine when data has no "engine_code", so the engine
		// checks below treat such a process as a file transfer.
		return jsonGetString(this.data,"engine_code",ASCommon.ENGINE_BUILTIN_TRANSFER);
	}
	
	public String getClientID() {
		// With lane_id set, a master reports under the non-slave client's ID instead of its own.
		if (this.lane_id != null) {
			return this.lane_id;
		}
		return this.client.getID();
	}
	
	public boolean isIxtaroFileTransfer() {
		return this.getEngineCode().toLowerCase().equals(ASCommon.ENGINE_BUILTIN_TRANSFER);
	}
	
	public boolean isCompute() {
		if (this.data != null && this.data.containsKey("compute")) return true;
		return false;
	}
	
	public boolean isUtility() {
		return this.getEngineCode().toLowerCase().equals(ASCommon.ENGINE_BUILTIN_UTILITY);
	}
	
	public boolean isDocker() {
		return this.getEngineCode().toLowerCase().equals(ASCommon.ENGINE_BUILTIN_DOCKER);
	}
	
	public boolean attemptMount() {
		return jsonGetBool(this.data,"enable_mount");
	}
	
	public boolean isMaster() {
		return this.is_master;
	}
	
	public boolean isSlave() {
		return !this.is_master;
	}
	
	public boolean isReceiver() {
		return !this.is_source;
	}
	
	public boolean isSender() {
		return this.is_source;
	}
	
	/**
	 * Gives the same answer as isSlave: the slave side counts as the server.
	 */
	public boolean isServer() {
		return !this.is_master;
	}
	
	public String getServerHostname() {
		return jsonGetString(this.data,"server_hostname");
	}

	public String getServerLANIPs() {
		// Returns null when the key is missing; otherwise the stored list is handed to strArray
		// with a ',' separator.
		String r = null;
		if (this.data.containsKey("server_lan_ips")) {
			r = strArray((ArrayList<String>)this.data.get("server_lan_ips"),",");
		}
		return r;
	}
	
	public int getServerPort() {
		// -1 means no port was assigned; toString prints it as is.
		if (this.data!=null && this.data.containsKey("server_port")) return jsonGetInt(this.data,"server_port");
		return -1;
	}
	
	public void setServerPort(int port) {
		// Creates data on demand so a port can be stored even when the backend sent no data
		// object.
		if (this.data == null) this.data = new JSONObject();
		this.data.put("server_port", port);
	}
	
	public ArrayList<Integer> getBlacklistedPorts() {
		// Returns null when no port string is present, and otherwise the list parsed by
		// strToPortList.
		String ports = jsonGetString(this.data,"blacklisted_ports");
		if (ports!=null) return strToPortList(ports);
		return null;
	}
	
	public String getClientIP() {
		return jsonGetString(this.data,"client_ip");
	}
	
	public String getClientLANIPs() {
		String r = null;
		if (this.data.containsKey("client_lan_ips")) {
			r = strArray((ArrayList<String>)this.data.get("client_lan_ips"),",");
		}
		return r;
	}

	public String getPreSharedKey() {
		if (this.data != null && this.data.containsKey("psk")) return jsonGetString(this.data,"psk");
		return null;
	}
	
	public void setAvailablePorts(ArrayList<Integer> available_ports) {
		this.data.put("available_ports", strPortsList(available_ports));
	}
	
	public ASTask getTask(String tid) {
		return tasks.get(tid);
	}
	
	public ASTask getFirstTask() {
		// HashMap order is not fixed, so with several tasks any one may come back; an empty map
		// makes the array index throw.
		return (ASTask)tasks.values().toArray()[0];
	}
	
	public int getNumTasks() {
		return tasks.size();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<JSONObject> getShares() {
		return (ArrayList<JSONObject>)this.data.get("shares");
	}
	
	public ASShare getShare(String code_or_id) {
		// Matches the argument against each share's code or id without case and builds a new
		// ASShare from the first match; null when there are no shares or no match.
		ArrayList<JSONObject> shares = getShares();
		if (shares!=null) {
			Iterator<JSONObject> share_it = shares.iterator();
			while(share_it.hasNext()) {
				JSONObject share_json = share_it.next();
				if (code_or_id.toLowerCase().equals(jsonGetString(share_json,"code").toLowerCase())
						|| code_or_id.toLowerCase().equals(jsonGetString(share_json,"id").toLowerCase())) {
					ASShare share = new ASShare(share_json);
					return share;
				}
			}
		}
		return null;
	}
	

	
	/**
	 * Small summary for payloads: ids plus the master and source flags computed at construction.
	 */
	public JSONObject getProcess() {
		JSONObject j = new JSONObject();
		j.put("id",this.id);
		j.put("code",this.code);
		j.put("master", this.is_master);
		j.put("source",this.is_source);
		return j;
	}

	public JSONObject getJob() {
		return jsonGetJSON(this.data,"job");
	}
	
	public JSONObject getEngine() {
		return jsonGetJSON(this.data,"engine");
	}
	
	public JSONObject getCommonEngine() {
		return jsonGetJSON(this.data,"commonengine");
	}
	
	public JSONObject getCompute() {
		return jsonGetJSON(this.data,"compute");
	}
	
	public JSONObject getClientData() {
		return jsonGetJSON(this.data,"client");
	}
	
	public JSONObject getSite() {
		return jsonGetJSON(this.data,"site");
	}
	
	public JSONObject getMetadata() {
		return jsonGetJSON(this.data,"metadata");
	}

	public boolean isIxtaroSite() {
		JSONObject site = this.getSite();
		if (site!=null) return jsonGetBool(site,"ixtaro");
		return false;
	}
	
	public String getProtocol() {
		// Only the built-in transfer engine has a protocol, "asc" when data names none; any other
		// engine gets a placeholder string.
		if (this.isIxtaroFileTransfer()) {
			return jsonGetString(this.data,"protocol","asc");
		}
		return "?protocol?";
	}
	
	public String getPathCompressedFile() {
		return jsonGetString(this.data,"path_compressed_file");
	}
	
	public int getUtility() {
		return getFirstTask().utility;
	}
	
	/**
	 * An unknown code such as 3 gives "?utility:3?"; only the compress code gets a readable name.
	 */
	public String strUtility() {
		int utility = this.getUtility();
		String r = "?utility:" + utility + "?";
		if (utility == UTILITY_BUILTIN_COMPRESS) {
			r = "builtin compress files";
		}
		return r;
	}


	
	public String appendLog(String message) {
		return this.appendLog(message,false,true);
	}
	
	public String appendLog(String message,boolean stand_out) {
		return this.appendLog(message,stand_out,true);
	}
	
	/**
	 * Passes add_time false to appendServiceLog because the timestamp is already inside the text
	 * after the '!' prefix, so a line reads "!(time) message" with the time once.
	 */
	public String appendLog(String message,boolean stand_out,boolean add_time) {
		// Prepend log character and time
		this.appendServiceLog(OUTPUT_PREFIX_PUBLIC_LOG + (add_time?"("+ASUtil.strDate(true)+") ":"") + message, stand_out, false);
		return message;
	}
	
	/**
	 * Turns the full stack trace into text and logs it as one public entry with a timestamp.
	 */
	public String appendLog(Throwable e,boolean stand_out) {
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.getBuffer().toString(); // Stack trace as a string
			return this.appendLog(sStackTrace,stand_out,true);
		} finally {
			if (pw!=null) pw.close();
			if (pw!=null) pw.close();
		}

	}
	
	public String appendServiceLog(String message) {
		return this.appendServiceLog(message,false,true);
	}

	public String appendServiceLog(String message,boolean stand_out) {
		return this.appendServiceLog(message,stand_out,true);
	}
	
	/**
	 * Appends under log_lock so concurrent writers and flushLog do not lose text; each entry is
	 * made to end with a newline.
	 */
	public String appendServiceLog(String message,boolean stand_out,boolean add_time) {
		synchronized (this.log_lock) {
			if (!stand_out) {
				this.accumulated_log += ASUtil.ensureEndswithNewline((add_time?"("+ASUtil.strDate(true)+") ":"") + message); 
			} else {
				this.accumulated_log += "\n"+"##########################################################################"+"\n"+ASUtil.ensureEndswithNewline((add_time?"("+ASUtil.strDate(true)+") ":"") + message)+"##########################################################################"+"\n";
			}
		}
		return message;
	}

	/**
	 * Same as the public Throwable variant but without the '!' prefix, so the trace goes only to
	 * the service log.
	 */
	public String appendServiceLog(Throwable e,boolean stand_out) {
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.getBuffer().toString(); // Stack trace as a string
			return this.appendServiceLog(sStackTrace,stand_out,true);
		} finally {
			if (pw!=null) pw.close();
			if (pw!=null) pw.close();
		}
	}

	/**
	 * Holds log_lock through the whole send, so appends from other threads wait until the PUT
	 * returns.
	 */
	public JSONObject flushLog() {
		synchronized (this.log_lock) {
			try {
				// An empty buffer sends nothing and falls through to the empty result at the end.
				if (this.accumulated_log.length()>0) {
					JSONObject evt_data = new JSONObject();
					evt_data.put("client", getClientID()); 
					// The whole buffer is URL-encoded as UTF-8 and sent in one event under this
					// client's reported ID.
					evt_data.put("text", URLEncoder.encode(this.accumulated_log,"UTF-8"));
					ASRESTOptions options = this.client.getRESTOptions();
					// One try without the client lock; a failed flush leaves the text for the next
					// call instead of blocking here.
					options.retries = 1; // Attempt only once
					options.nolock = true;
					JSONObject process_log_response = client.eventPUT("process/log",evt_data,this.id,options);
					// Note! In case sending log failed, we'll fail "safe" by returning an empty json (new JSONObject()) 
					if(process_log_response.containsKey("message")) {
						ASCommon.warning("Could not send log to backend process, will retry again next iteration! Details: "+(String)process_log_response.get("message"));
						if (this.client.getWorkspace().getCode().equalsIgnoreCase("hosting")) {
							// Hosting workspace: drop the log instead of keeping it for the next attempt
							ASCommon.warning("Wasting hosting process output on failed log send, length: "+this.accumulated_log.length());
							// For a workspace coded "hosting" in any case, the failed text is
							// dropped so the buffer cannot keep growing across failures.
							this.accumulated_log = "";
						}
						return new JSONObject();
					} else {
						// The buffer is cleared only after a successful send, so text is never
						// lost on a normal failure.
						this.accumulated_log = "";
					}
					return process_log_response;
				}
			} catch (UnsupportedEncodingException e) {
				ASCommon.warning(e);
			}
		}
		return new JSONObject();
	}


	/**
	 * Adds client, role and the encoded message to the caller's payload object itself, so the
	 * caller sees those keys afterward.
	 */
	public boolean running(JSONObject payload, String message) {
		ASCommon.info("Reporting process " + this.id + " running " + (message!=null?"('" + message + "')":""));
		payload.put("client",this.getClientID());
		if (this.isMaster()) {
			payload.put("master",true);
		} else {
			payload.put("slave",true);
		}
		if (message!=null) {
			try {
				payload.put("log", URLEncoder.encode(message,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				ASCommon.warning(e);
			}
		}
		JSONObject process_running_response = this.client.eventPUT("process/client/running",payload,this.id);
		// Checked before the generic "message" test: a backend that no longer knows the process
		// gives true, the same as success.
		if (process_running_response.containsKey("unknown_process")) {
			ASCommon.warning("Could not report process running to backend (data: " + payload + ") - unknown process! Details: "+jsonGetString(process_running_response,"message"));
			return true;
		}
		if(process_running_response.containsKey("message")) {
			ASCommon.warning("Could not report running state to backend(data: " + payload + ")! Details: "+(String)process_running_response.get("message"));
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Sends the done event with up to 100 tries when the client is active and 10 otherwise; time
	 * is sent only if above zero and retry only when asked.
	 */
	public boolean done(String message, long time,boolean renderer_will_reconnect) {
		ASCommon.info("Reporting process " + this.id + " done ('" + message + "',"+time+")");
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		if (this.isMaster()) {
			payload.put("master",true);
		} else {
			payload.put("slave",true);
		}
		if (message!=null) {
			try {
				payload.put("log", URLEncoder.encode(message,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				ASCommon.warning(e);
			}
		}
		if (0<time) payload.put("time",time); 
		if (renderer_will_reconnect) payload.put("retry",true); 
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = this.client.isActive()?100:10;
		JSONObject process_done_response = this.client.eventPUT("process/client/done",payload,this.id,null,options);
		// As in running, an unknown process counts as reported and ends the method with true.
		if(process_done_response.containsKey("unknown_process")) {
			ASCommon.warning("Could not report process done state to backend (data: " + payload + ") - unknown process! Details: "+jsonGetString(process_done_response,"message"));
			return true;
		}
		if(process_done_response.containsKey("message")) {
			ASCommon.warning("Could not report process done state to backend (data: " + payload + ")! Details: "+jsonGetString(process_done_response,"message"));
			return false;
		}
		// Outside daemon mode, a desktop note lists each task, e.g. two tasks give "Finished
		// download of 2 files: a.txt(…), b.txt(…)." using the source path's file name or else the
		// task key.
		if (!ASCommon.isDaemon()) {
			String fly_msg = "Finished "+(this.isSender()?"upload":"download")+" of "+this.tasks.size()+" file"+((this.tasks.size()>1)?"s":"")+": ";
			Iterator<String> task_it = this.tasks.keySet().iterator();
			while(task_it.hasNext()) {
				String uri = (String)task_it.next();
				ASTask task = (ASTask)this.tasks.get(uri);
				File f = new File(task.source!=null?ASUtil.normalizePath(task.source.path):uri);
				fly_msg += f.getName() + "(" + ASUtil.strFileSize(task.size) + " bytes)"  + (task_it.hasNext()?", ":".");
			}
			ASUtil.desktopNotify(fly_msg, "ixtaro");
		}
		return true;
	}


	/**
	 * Task reports go through ASCommon.eventPUT with the client's REST options set to 10 tries;
	 * any "message" in the reply makes the result false.
	 */
	public boolean taskStatusReported(String uri,String status) {
		ASCommon.info("Reporting task " + uri + " (pid: " + this.id + ") status: " + status);
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		payload.put("uri",uri);
		payload.put("status",status);
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = 10;
		JSONObject process_task_status_response = ASCommon.eventPUT("process/client/task/status", payload, this.id,null,options); // Push task status to backend
		if(process_task_status_response.containsKey("message")) {
			ASCommon.warning("Could not report live task status to backend (data: " + payload + ")! Details: "+(String)process_task_status_response.get("message"));
			return false;
		}
		return true;	
	}
	
	public boolean taskProgressReported(String uri,double progress) {
		ASCommon.info("Reporting task " + uri + " (pid: " + this.id + ") progress: " + progress);
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		payload.put("uri",uri);
		payload.put("progress",progress);
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = 10;
		JSONObject process_task_status_response = ASCommon.eventPUT("process/client/task/progress", payload, this.id,null,options); // Push task progress to backend
		if(process_task_status_response.containsKey("message")) {
			ASCommon.warning("Could not report live task progress to backend (data: " + payload + ")! Details: "+(String)process_task_status_response.get("message"));
			return false;
		}
		return true;	
	}
	
	public boolean taskDescriptionReported(String uri,String description) {
		ASCommon.info("Reporting task " + uri + " (pid: " + this.id + ") description: " + description);
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		payload.put("uri",uri);
		payload.put("description",description);
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = 10;
		JSONObject process_task_status_response = ASCommon.eventPUT("process/client/task/description", payload, this.id,null,options); // Push task description to backend
		if(process_task_status_response.containsKey("message")) {
			ASCommon.warning("Could not report live task description to backend (data: " + payload + ")! Details: "+(String)process_task_status_response.get("message"));
			return false;
		}
		return true;	
	}
	
	public boolean taskChecksumReported(String uri,String checksum_version,String checksum) {
		ASCommon.info("Reporting task " + uri + " (pid: " + this.id + ") checksum: " + checksum + " (" + checksum_version + ")");
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		payload.put("uri",uri);
		// Version and value are joined with a colon, e.g. version "md5" and value "abc" give
		// "md5:abc".
		payload.put("checksum",checksum_version+":"+checksum); 
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = 10;
		JSONObject process_task_status_response = ASCommon.eventPUT("process/client/task/checksum", payload, this.id,null,options); // Push task checksum to backend
		if(process_task_status_response.containsKey("message")) {
			ASCommon.warning("Could not report live task checksum to backend (data: " + payload + ")! Details: "+(String)process_task_status_response.get("message"));
			return false;
		}
		return true;	
	}
	
	public boolean taskPreviewReported(String uri,String preview_path,String subitem,long size,String description) {
		// A null subitem is reported as "main"; a size below zero such as -1 and a null
		// description are left out of the payload.
		if (subitem == null) subitem = "main";
		ASCommon.info("Task preview reported " + uri + " (pid: " + this.id + ") path: " + preview_path + " (subitem: "+subitem+", size: "+size+", description: '"+description+"')"); 
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		payload.put("uri",uri);
		payload.put("path",preview_path);
		payload.put("subitem",subitem);
		if (-1<size) payload.put("size",size);
		if (description!=null) payload.put("description",description);
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = 10;
		JSONObject process_task_status_response = ASCommon.eventPUT("process/client/task/preview", payload, this.id,null,options); // Push task preview to backend
		if(process_task_status_response.containsKey("message")) {
			ASCommon.warning("Could not report live task preview path to backend (data: " + payload + ")! Details: "+(String)process_task_status_response.get("message"));
			return false;
		}
		return true;	
	}
	
	
	
	/**
	 * Posts one key/value metric under the job ID rather than the process ID.
	 */
	public boolean jobMetricsUpdate(String key,Object value) {
		JSONObject payload = new JSONObject();
		payload.put("client",this.getClientID());
		payload.put("key",key);
		payload.put("value",value);
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = 10;
		JSONObject process_task_status_response = ASCommon.eventPUT("job/update/metrics", payload, this.job,null,options); // Push job metrics to backend
		if(process_task_status_response.containsKey("message")) {
			ASCommon.warning("Could not report live metrics update backend (data: " + payload + ")! Details: "+(String)process_task_status_response.get("message"));
			return false;
		}
		return true;	
	}
	
	/**
	 * Unlike done and failed, the message is encoded without a null check, so it must not be null;
	 * any "message" in the reply, an unknown process included, gives false.
	 */
	public boolean abort(String message, long time) {
		ASCommon.warning("Reporting process " + this.id + " ABORT ('" + message + "',"+time+")");
		JSONObject evt_data = new JSONObject();
		evt_data.put("client",this.getClientID());
		if (this.isMaster()) {
			evt_data.put("master",true);
		} else {
			evt_data.put("slave",true);
		}
		try {
			evt_data.put("log", URLEncoder.encode(message,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			ASCommon.warning(e);
		}
		if (0<time) evt_data.put("time",time); 
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = this.client.isActive()?100:10;
		JSONObject process_fail_response = this.client.eventPUT("process/client/abort",evt_data,this.id,null,options);
		if(process_fail_response.containsKey("message")) {
			ASCommon.warning("Could not report abort status to backend(data: " + evt_data + ")! Details: "+(String)process_fail_response.get("message"));
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the caller's extra_payload as the event body itself and adds client, role, log and time
	 * to it.
	 */
	public boolean failed(String message, long time,JSONObject extra_payload) {
		ASCommon.warning("Reporting back process failed ('" + message + "',"+time+")");
		JSONObject evt_data = (extra_payload!=null)?extra_payload:new JSONObject();
		evt_data.put("client",this.getClientID());
		if (this.isMaster()) {
			evt_data.put("master",true);
		} else {
			evt_data.put("slave",true);
		}
		try {
			evt_data.put("log", URLEncoder.encode(message,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			ASCommon.warning(e);
		}
		if (0<time) evt_data.put("time",time); 
		ASRESTOptions options = this.client.getRESTOptions();
		options.retries = this.client.isActive()?100:10;
		JSONObject process_fail_response = this.client.eventPUT("process/client/failed",evt_data,this.id,null,options);
		if(process_fail_response.containsKey("message")) {
			ASCommon.warning("Could not report failure to backend(data: " + evt_data + ")! Details: "+(String)process_fail_response.get("message"));
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		String r = super.toString();
		r += "| proc id: " + this.id + ", engine:" + this.getEngineCode() + ", ";
		r += "job: " + this.job + ", ";
		r += "code/name: " + this.code + ", ";
		r += "master:" + this.is_master + ", ";
		r += "source: " + this.is_source + ", ";
		r += "port: " + this.getServerPort();
		return r;
	}




}
