package com.ixtaro.gui.job.party;

import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.job.party.common.ASParty;

import org.json.simple.JSONObject;

/**
 * A client (computer running ixtaro) as party; local if it is the client of this app.
 */
public class ASPartyClient extends ASParty {

	public ASPartyClient(JSONObject d) {
		super(SCOPE_ENUM_CLIENT, "client", d);
		local = id != null && ASWindow.getWindow().getClient() != null && id.equalsIgnoreCase(ASWindow.getWindow().getClient().getID());
	}

}
