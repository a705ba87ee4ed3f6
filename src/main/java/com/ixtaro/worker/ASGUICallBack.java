package com.ixtaro.worker;

import com.ixtaro.common.entity.ASClient;
import com.ixtaro.gui.web.ASBrowserSession;

import org.json.simple.JSONObject;

/** What the worker and its clients call on the GUI (implemented by ASGUI and ASWindow). */
public interface ASGUICallBack {

	public boolean handleProtocolCommand(ASBrowserSession bs, ASClient client);

	/** ID of the client the GUI shows, null if none. */
	public String getClientID();

	public void heartbeat(JSONObject updated_app_data);

	public int fetchIntervalS();

	public JSONObject whatToFetch(boolean client);

	public void onClientData(JSONObject data, int data_mode);

	public void onProgress(String text, boolean hide_gui);

	public void onNeedsUpdate(boolean required);

	public boolean userActive();

}
