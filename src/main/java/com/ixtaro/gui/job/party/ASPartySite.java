package com.ixtaro.gui.job.party;

import com.ixtaro.gui.job.party.common.ASParty;

import org.json.simple.JSONObject;

/**
 * A site (office) of the workspace as party.
 */
public class ASPartySite extends ASParty {

	public ASPartySite(JSONObject d) {
		super(SCOPE_ENUM_SITE, "site", d);
	}

}
