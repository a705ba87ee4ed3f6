package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.duties.common.ASDutyThread;
import com.ixtaro.worker.host.ASHost;

import org.json.simple.JSONObject;

/**
 * The "command" duty: a browser command relayed by the backend to run unattended on this machine (data.command, as in
 * ASBrowserSession.command). Supported: download of a delivery ({download, parent, code[, path]}), into the given path
 * or this host's download path.
 */
public class ASCommandThread extends ASDutyThread {

	JSONObject command = ASUtil.jsonGetJSON(data, "command");

	public ASCommandThread(ASClient client, String id, JSONObject duty_json) {
		super(client, id, duty_json);
	}

	@Override
	public void run_duty() {
		ASCommon.debug("COMMAND(" + toString() + "); Running");
		try {
			String error_message = null;
			JSONObject result = new JSONObject();
			if (ASUtil.jsonGetBool(command, "download")) {
				String path = ASUtil.jsonGetString(command, "path");
				ASHost host = ASWorker.getHost(client.getUser());
				if (path == null && host != null) {
					path = host.download_path;
				}
				if (path == null) {
					error_message = "No download path given, and none configured for this host!";
				} else {
					JSONObject job_data = client.downloadDelivery(ASUtil.jsonGetString(command, "parent"), path,
							ASUtil.jsonGetString(command, "code"));
					if (job_data == null) {
						error_message = "Could not submit download of delivery!";
					} else {
						result.put("job", ASUtil.jsonGetString(job_data, "id"));
					}
				}
			} else {
				error_message = "Unsupported command: " + command;
			}
			JSONObject d = new JSONObject();
			d.put("id", id);
			d.put("session_id", session_id);
			if (error_message == null) {
				d.put("result", result);
			} else {
				ASCommon.warning(error_message);
				d.put("error_message", error_message);
			}
			JSONObject response = client.restPUT("/client/store_duty_result", d);
			if (response.containsKey("message")) {
				ASCommon.warning("(" + toString() + ") Error on returning command result! Details: "
						+ response.get("message"));
			}
		} finally {
			client.dutyFinished(id);
			ASCommon.debug("COMMAND(" + toString() + "); Finished");
		}
	}

	@Override
	public String toString() {
		return "id: " + id + ", session: " + session_id + ", username: " + username + ", ip: " + ip + ", command: "
				+ command;
	}
}
