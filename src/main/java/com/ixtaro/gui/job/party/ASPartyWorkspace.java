package com.ixtaro.gui.job.party;

import com.ixtaro.gui.job.party.common.ASParty;

import org.json.simple.JSONObject;

/**
 * The workspace (its storage) as party.
 */
public class ASPartyWorkspace extends ASParty {

	public ASPartyWorkspace(JSONObject d) {
		super(SCOPE_ENUM_WORKSPACE, "workspace", d);
	}

}
