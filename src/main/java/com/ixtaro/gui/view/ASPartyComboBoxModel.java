package com.ixtaro.gui.view;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.job.party.ASPartyClient;
import com.ixtaro.gui.job.party.ASPartyEmpty;
import com.ixtaro.gui.job.party.ASPartySite;
import com.ixtaro.gui.job.party.ASPartyUser;
import com.ixtaro.gui.job.party.ASPartyWorkspace;
import com.ixtaro.gui.job.party.common.ASParty;

import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;

import org.json.simple.JSONObject;

/**
 * Combo box model holding the source or destination parties of the work view.
 */
public class ASPartyComboBoxModel extends DefaultComboBoxModel<ASParty> {

	private static final long serialVersionUID = 1L;

	/**
	 * Decides if a party (its data) is to be listed.
	 */
	public interface ASPartyFilter {
		public boolean doAdd(JSONObject party_data);
	}

	/**
	 * Rebuild the list from party data ({scope: workspace|site|user|client, id, code, ...}).
	 * 
	 * @param parties Party data
	 * @param mode Work view mode
	 * @param local_source Source files are local, outside shares
	 * @param source_party Selected source; null when listing sources, else destinations are listed
	 * @param filter Optional filter
	 */
	public void sync(ArrayList<JSONObject> parties, int mode, boolean local_source, ASParty source_party, ASPartyFilter filter) {
		removeAllElements();
		if (source_party != null) addElement(new ASPartyEmpty());				// Destination must be chosen
		if (parties == null) return;
		for (JSONObject d : parties) {
			if (filter != null && !filter.doAdd(d)) continue;
			ASParty party = createParty(d);
			if (party == null) continue;
			if (source_party == null) {
				// Sources: remote storage for storage view/download, this computer for upload/publish
				if ((mode == ASWorkView.MODE_STORAGE || mode == ASWorkView.MODE_DOWNLOAD) && party.local) continue;
				if ((mode == ASWorkView.MODE_UPLOAD || mode == ASWorkView.MODE_PUBLISH) && !party.local) continue;
			} else {
				// Destinations: not the source, this computer for download, remote for upload/publish
				if (party.ident != null && party.ident.equalsIgnoreCase(source_party.ident)) continue;
				if (local_source && party.local) continue;
				if (mode == ASWorkView.MODE_DOWNLOAD && !party.local) continue;
				if ((mode == ASWorkView.MODE_UPLOAD || mode == ASWorkView.MODE_PUBLISH) && party.local) continue;
			}
			addElement(party);
		}
	}

	private static ASParty createParty(JSONObject d) {
		String scope = ASUtil.jsonGetString(d, "scope", "");
		if (scope.equalsIgnoreCase("workspace")) return new ASPartyWorkspace(d);
		if (scope.equalsIgnoreCase("site")) return new ASPartySite(d);
		if (scope.equalsIgnoreCase("user")) return new ASPartyUser(d);
		if (scope.equalsIgnoreCase("client")) return new ASPartyClient(d);
		return null;
	}

}
