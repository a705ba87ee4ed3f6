package com.ixtaro.gui.job.party;

import com.ixtaro.gui.job.party.common.ASParty;

/**
 * Blank entry, no party selected.
 */
public class ASPartyEmpty extends ASParty {

	public ASPartyEmpty() {
		super(-1, null, null);
	}

}
