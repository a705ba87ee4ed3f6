package com.ixtaro.gui.job.party;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.job.party.common.ASParty;

import org.json.simple.JSONObject;

/**
 * A user as party, receiving at (or sending from) the client they run.
 */
public class ASPartyUser extends ASParty {

	public String client;															// ID of the user's client, if any
	public String hostname;

	public ASPartyUser(JSONObject d) {
		super(SCOPE_ENUM_USER, "user", d);
		client = ASUtil.jsonGetString(d, "client");
		hostname = ASUtil.jsonGetString(d, "hostname");
	}

}
