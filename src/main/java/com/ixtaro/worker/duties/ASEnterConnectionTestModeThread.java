package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.worker.duties.common.ASDutyThread;

import org.json.simple.JSONObject;

/** The "enter-connection-test-mode" duty: opens probe servers on the given ports (data.ports, e.g. "45190-45199") for 60s. */
public class ASEnterConnectionTestModeThread extends ASDutyThread {

	public ASEnterConnectionTestModeThread(ASClient client, String id, JSONObject duty_json) {
		super(client, id, duty_json);
	}

	@Override
	public void run_duty() {
		ASCommon.debug("ENTER-CONNECTION-TEST-MODE(" + toString() + "); Running");
		try {
			String error_message = client.enterConnectionTestMode(client.getPorts(ASUtil.jsonGetString(data, "ports"), false));
			JSONObject d = new JSONObject();
			d.put("id", id);
			d.put("session_id", session_id);
			if (error_message == null) {
				d.put("result", new JSONObject());
			} else {
				ASCommon.warning("Could not enter connection test mode! Details: " + error_message);
				d.put("error_message", error_message);
			}
			JSONObject response = client.restPUT("/client/store_duty_result", d);
			if (response.containsKey("message")) {
				ASCommon.warning("(" + toString() + ") Error on returning connection test mode result! Details: "
						+ response.get("message"));
			}
		} finally {
			client.dutyFinished(id);
			ASCommon.debug("ENTER-CONNECTION-TEST-MODE(" + toString() + "); Finished");
		}
	}

	@Override
	public String toString() {
		return "id: " + id + ", session: " + session_id + ", username: " + username + ", ip: " + ip + ", data: " + data;
	}
}
