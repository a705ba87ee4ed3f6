/*
 * Offers an AI upscaling order as one panel of the media order dialog passed in as mod, with a
 * single HD/UHD resolution choice. buildContentPanel creates cb_res, and the other calls read it:
 * getArticleNumber maps its index to 303 or 304, and compileOrderData writes the chosen label into
 * the order JSON. compatible looks at the dialog's selected media and asks the user to confirm
 * when nothing is selected or when an item is not a video.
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

public class ASMOAIUpresPanel extends ASMediaOrderPanel {

	private static final long serialVersionUID = -1198390250033341359L;
	
	public static final String NAME = "Advanced AI upres";
	
	public static final int ARTICLE_NUMBER_HD = 303;
	public static final int ARTICLE_NUMBER_UHD = 304;
			
	/**
	 * Assigned only in buildContentPanel, so it stays null until the content panel is built; index
	 * 0 is HD and index 1 is UHD.
	 */
	ASComboBox<String> cb_res;
		
	public ASMOAIUpresPanel(ASMediaOrderDialog mod, int selected_article_number) {
		super(	mod, 
				NAME,
				"Have ixtaro Lab staff upscale your content using advanced AI upscaling",
				ASGUI.getMatIcon("photo_size_select_large", 40), 
				ASGUI.getEmptyIcon(),
				selected_article_number);
		
		
				
	}// ASMOAIUpresPanel.


	@Override
	public boolean multiple() { return false; }
	@Override
	public int getArticleNumber() {
		// Before the content panel exists there is no choice yet, so HD (303) is returned; after
		// that, index 0 gives 303 and index 1 gives 304.
		if( cb_res != null ) {
			return (cb_res.getSelectedIndex() == 0 ? ASMOAIUpresPanel.ARTICLE_NUMBER_HD : ASMOAIUpresPanel.ARTICLE_NUMBER_UHD);
		} else {
			return ASMOAIUpresPanel.ARTICLE_NUMBER_HD;
		}
	}
	
	@Override
	public boolean compatible() throws IxtaroTokenExpiredException {
		// With no media selected the user is asked once; otherwise one dialog appears for each
		// non-video item, and the first result other than 0 ends the check with false.
		if( mod.getMedias().size() == 0 ) {
			if( ASOptionPane.showConfirmDialog(
					ASWindow.getWindow(),
					"You have not selected any video to upres, proceed with order anyway?",
					"AI upres order"
					) != 0 ) {
				return false;
			}
		} else {
			for( ASMedia m : mod.getMedias() ) {
				if( !m.getMediaType().equalsIgnoreCase("vid") ) {
					if( ASOptionPane.showConfirmDialog(
							ASWindow.getWindow(),
							"The file '"+m.getFilename()+"' you selected is not a video file, proceed with order anyway?",
							"AI upres order"
							) != 0 ) {
						return false;
					}
				}
			}
		}
		return true;
	}
	

	@Override protected String getMessageHeaderText() { 
		return "Please give us information on how you want the video edited:";
	}
	
	@Override protected ASOrderOutputOption[] getOutputOptions() {
		return new ASOrderOutputOption[] { OUTPUT_DEFAULT, OUTPUT_DELIVER, OUTPUT_INGEST, OUTPUT_CUSTOM_LOCATION }; 
	}
	
	@Override protected ASOrderOutputOption getPreferredOutput() {
		return OUTPUT_DELIVER; 
	}
	
	@Override
	protected void buildContentPanel(ASPanel p_content, GridBagConstraints c) {
		p_content.add(ASGUI.createFormPanel("Resolution: ", this.cb_res = new ASComboBox<String>(new String[] {"HD", "UHD"}), 100), c);
		
	}// buildContentPanel
	
	@Override
	protected JComponent updateOrderPanelChild() {
		return null;
	}
	
	@Override
	protected String getOrderName() {
		return ASMOAIUpresPanel.NAME;
	}
	

	/**
	 * Stores the combo box label, "HD" or "UHD", under "resolution"; cb_res must already exist, so
	 * this relies on buildContentPanel having run.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean compileOrderData(JSONObject data) {
		
		// Values
		data.put("resolution", this.cb_res.getSelectedItem());
		
		return true;
	}
	
	/**
	 * This order type has no suborders.
	 */
	@Override
	protected ArrayList<JSONObject> compileSubordersData() {
		return null;
	}
}
