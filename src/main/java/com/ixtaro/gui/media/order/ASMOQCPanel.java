/*
 * Offers a media quality check order in the media order dialog, with the fixed article number 307
 * and no extra form fields. compatible checks the dialog's selected media and asks for
 * confirmation when nothing is selected or when any item is not a video. compileOrderData adds
 * nothing and returns true, and there are no suborders.
 */
package com.ixtaro.gui.media.order;

import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.media.order.common.ASMediaOrderPanel;
import com.ixtaro.gui.media.order.common.ASOrderOutputOption;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.json.simple.JSONObject;

public class ASMOQCPanel extends ASMediaOrderPanel {

	private static final long serialVersionUID = -1198390250033341359L;
	
	public static final String NAME = "Media Q/C";
	
	public static final int ARTICLE_NUMBER = 307;
			
	
	public ASMOQCPanel(ASMediaOrderDialog mod, int selected_article_number) {
		super(	mod, 
				NAME,
				"Have ixtaro Lab quality check your media - find drop frames, duplicates and other artefacts.",
				ASGUI.getMatIcon("check_circle", 40), 
				ASGUI.getEmptyIcon(),
				selected_article_number);
		
		
				
	}// ASMOQCPanel.


	@Override
	public boolean multiple() { return false; }
	@Override
	public int getArticleNumber() {
		// Always 307; no field changes it.
		return ASMOQCPanel.ARTICLE_NUMBER;
	}
	
	@Override
	public boolean compatible() throws IxtaroTokenExpiredException {
		if( mod.getMedias().size() == 0 ) {
			if( ASOptionPane.showConfirmDialog(
					ASWindow.getWindow(),
					"You have not selected any video to upres, proceed with order anyway?",
					"QC order"
					) != 0 ) {
				return false;
			}
		} else {
			// One confirm dialog per non-video item, with the first result other than 0 returning
			// false; an empty selection gets a single dialog instead.
			for( ASMedia m : mod.getMedias() ) {
				if( !m.getMediaType().equalsIgnoreCase("vid") ) {
					if( ASOptionPane.showConfirmDialog(
							ASWindow.getWindow(),
							"The file '"+m.getFilename()+"' you selected is not a video file, proceed with order anyway?",
							"QC order"
							) != 0 ) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	

	@Override protected String getMessageHeaderText() { 
		return "What do you want us to check for in your media files?";
	}
	
	@Override protected ASOrderOutputOption[] getOutputOptions() {
		return new ASOrderOutputOption[] { OUTPUT_DEFAULT, OUTPUT_DELIVER, OUTPUT_INGEST, OUTPUT_CUSTOM_LOCATION }; 
	}
	
	/**
	 * Delivery is returned as the preferred output out of the four options offered above.
	 */
	@Override protected ASOrderOutputOption getPreferredOutput() {
		return OUTPUT_DELIVER; 
	}
	
	@Override
	protected void buildContentPanel(ASPanel p_content, GridBagConstraints c) {
		
	}// buildContentPanel
	
	@Override
	protected JComponent updateOrderPanelChild() {
		return null;
	}
	
	@Override
	protected String getOrderName() {
		return ASMOQCPanel.NAME;
	}
	

	/**
	 * No keys are added and true is returned, so this step never stops the order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean compileOrderData(JSONObject data) {
		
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
