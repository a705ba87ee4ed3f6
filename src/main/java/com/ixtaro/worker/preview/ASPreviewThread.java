package com.ixtaro.worker.preview;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONObject;

/**
 * A preview task handed over by the heartbeat: reads the preview file (task.path, as reported by a compute engine)
 * on this machine and returns it base64 encoded to the backend.
 */
public class ASPreviewThread extends Thread {

	private static HashMap<String, Date> recent_preview_ids = new HashMap<String, Date>();

	private ASClient client;
	private JSONObject task;
	public String id;
	public boolean expired;

	public ASPreviewThread(ASClient client, String id, JSONObject task) {
		this.client = client;
		this.id = id;
		this.task = task;
		this.expired = false;
		synchronized (recent_preview_ids) {
			recent_preview_ids.put(id, ASUtil.future(600));
		}
	}

	/** Whether this preview task was handled recently, forgetting expired ones. */
	public static boolean isRecentPreviewID(String id) {
		synchronized (recent_preview_ids) {
			for (Iterator<Date> iterator = recent_preview_ids.values().iterator(); iterator.hasNext();) {
				if (iterator.next().before(ASUtil.now())) {
					iterator.remove();
				}
			}
			return recent_preview_ids.containsKey(id);
		}
	}

	@Override
	public void run() {
		try {
			String path = ASUtil.jsonGetString(task, "path");
			String error_message = null;
			JSONObject result = new JSONObject();
			File f = new File(ASUtil.nullToEmpty(path));
			if (!f.isFile() || !f.canRead()) {
				error_message = "Preview '" + path + "' does not exist or is not readable!";
			} else if (50 * 1024 * 1024 <= f.length()) {
				error_message = "Preview '" + path + "' is too big (" + ASUtil.strFileSize(f.length()) + ")!";
			} else {
				client.info("Returning preview '" + path + "' (task: " + id + ")");
				result.put("path", path);
				result.put("size", f.length());
				result.put("data", ASUtil.encodeFileToBase64(f));
			}
			JSONObject d = new JSONObject();
			d.put("id", id);
			if (error_message == null) {
				d.put("result", result);
			} else {
				client.warning(error_message);
				d.put("error_message", error_message);
			}
			JSONObject response = client.restPUT("/client/store_preview_result", d);
			if (response.containsKey("message")) {
				client.warning("Error on returning preview " + id + "! Details: " + response.get("message"));
			}
		} catch (Exception e) {
			client.warning(e);
		} finally {
			client.removePreviewTask(id);
		}
	}
}
