/*
 * Supplies the video-on-demand export choice of the lab order dialog, built on the shared order
 * panel base class. The dialog creates it beside the other service panels. When it is chosen,
 * compatible() checks the dialog's media and buildContentPanel() adds a platform combo box.
 * compileOrderData() then writes the chosen platform into the order JSON. Output is limited to
 * four options, with delivery preselected.
 */
package com.ixtaro.gui.media.order;

import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.media.order.common.ASMediaOrderPanel;
import com.ixtaro.gui.media.order.common.ASOrderOutputOption;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.json.simple.JSONObject;

@SuppressWarnings({ "unused", "unchecked" })
public class ASMOVODExportPanel extends ASMediaOrderPanel {

	private static final long serialVersionUID = -1198390250033341359L;
	
	public static final String NAME = "VOD export";
	public static final int ARTICLE_NUMBER = 308;

	
	// Assigned inside buildContentPanel(), so it stays null until that runs; compileOrderData()
	// reads its selection.
	ASComboBox<String> cb_platform;
	
	/**
	 * Initiate order for a VOD export.
	 * 
	 * @param selected_article_number - Selected article starting this order panel immediately?
	 * 
	 */
	public ASMOVODExportPanel(ASMediaOrderDialog mod, int selected_article_number) {
		super(mod,
			NAME,
			"Let the ixtaro Lab staff help you transcode and package VOD deliverables, with wide support for major streaming vendors.",
			ASGUI.getMatIcon("live_tv", 40),
			ASGUI.getIxtaroImage("vod"),
			selected_article_number);
	}

	@Override
	public boolean multiple() {
		return false;
	}

	@Override
	public int getArticleNumber() {
		return ARTICLE_NUMBER;
	}

	@Override
	public boolean compatible() throws IxtaroTokenExpiredException {
		if (mod.getMedias().size() == 0) {
			return ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
				"You have not selected any video to upres, proceed with order anyway?",
				"VOD export order") == ASOptionPane.YES_OPTION;
		} else {
			for(ASMedia media : mod.getMedias()) {
				if (! media.getMediaType().equalsIgnoreCase("vid") && ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"The file '"+media.getFilename()+"' you selected is not a video file, proceed with order anyway?",
					"VOD export order") != ASOptionPane.YES_OPTION) {
					return false;
				}
			}
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected String getMessageHeaderText() {
		return "Further information about the VOD export:";
	}
	

	@Override
	protected ASOrderOutputOption[] getOutputOptions() {
		return new ASOrderOutputOption[]{
			OUTPUT_DEFAULT,
			OUTPUT_DELIVER,
			OUTPUT_INGEST,
			OUTPUT_CUSTOM_LOCATION
		};
	}

	@Override
	protected ASOrderOutputOption getPreferredOutput() {
		return OUTPUT_DELIVER;
	}

	@Override
	protected void buildContentPanel(ASPanel p_content, GridBagConstraints c) {
		// The combo box is assigned to the field inside the call, so the field is set before the
		// default selection below.
		p_content.add(ASGUI.createFormPanel("Platform: ", 200, cb_platform = new ASComboBox<>(new String[] {
			"Allente",
			"CMore",
			"DR",
			"Elisa",
			"ERR",
			"Grand/Vega",
			"HBO",
			"Itunes",
			"Kanopy",
			"Kungliga Biblioteket",
			"LRT TV",
			"MUBI",
			"Myndform",
			"Netflix",
			"NRK",
			"Pluto",
			"Rakuten",
			"SVT",
			"TV4",
			"Unique(DCP)",
			"VGTV",
			"VIAPLAY",
			"YLE",
			"Other (specify in message)"
		})), c);
		// Indexes count from zero, so 13 makes the fourteenth name in the list the default.
		cb_platform.setSelectedIndex(13);
		cb_platform.enlarge();
	}

	@Override
	protected JComponent updateOrderPanelChild() {
		return null;
	}

	@Override
	protected String getOrderName() {
		return NAME;
	}

	@Override
	protected boolean compileOrderData(JSONObject data) {
		// The selected display string itself, not its index, is stored under the key "platform".
		data.put("platform", cb_platform.getSelectedItem());
		return true;
	}

	@Override
	protected ArrayList<JSONObject> compileSubordersData() {
		// Not implemented
		return null;
	}
}
