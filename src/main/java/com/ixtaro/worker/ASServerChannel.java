package com.ixtaro.worker;

import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;

/** One configured server port (channel) that file server processes listen on. */
public class ASServerChannel {

	public int port;
	public boolean configured;
	public String process_id; // Occupying process, null = free
	public String remote_ip;
	public int remote_port = -1;
	public String comments;
	public Date ban_expiry;

	public ASServerChannel(int port) {
		this.port = port;
		this.configured = true;
	}

	/** Client has connected, the listening port can be used again. */
	public void portReleased(String remote_ip, int remote_port) {
		this.process_id = null;
		this.remote_ip = remote_ip;
		this.remote_port = remote_port;
	}

	/** Frees the channel if occupied by the given process. */
	public boolean removeProcess(String process_id) {
		if (this.process_id != null && this.process_id.equals(process_id)) {
			this.process_id = null;
			return true;
		}
		return false;
	}

	/** Frees the channel if its process is not valid anymore, returning the freed process id (null if none). */
	public String cleanup(ArrayList<String> valid_process_ids) {
		if (this.process_id != null && !valid_process_ids.contains(this.process_id)) {
			String result = this.process_id;
			this.process_id = null;
			return result;
		}
		return null;
	}

	public JSONObject json() {
		JSONObject d = new JSONObject();
		d.put("port", this.port);
		d.put("process", this.process_id);
		d.put("remote_ip", this.remote_ip);
		d.put("remote_port", this.remote_port);
		d.put("banned_until", this.ban_expiry);
		d.put("comments", this.comments);
		return d;
	}

}
