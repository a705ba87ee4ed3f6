/*
 * Offers a colour grading order in the media order dialog, with the fixed article number 309 and
 * no extra form fields. compatible checks the dialog's selected media and asks for confirmation
 * when nothing is selected or an item is not a video. compileOrderData adds no keys and always
 * accepts, and there are no suborders.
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

public class ASMOGradingPanel extends ASMediaOrderPanel {

	private static final long serialVersionUID = -1198390250033341359L;
	
	public static final String NAME = "Colour Grading";
	public static final int ARTICLE_NUMBER = 309;
			
	
	public ASMOGradingPanel(ASMediaOrderDialog mod, int selected_article_number) {
		super(	mod, 
				NAME,
				"Perform a final colour touch on your media.",
				ASGUI.getMatIcon("movie_filter", 40), 
				ASGUI.getEmptyIcon(),
				selected_article_number);
		
		
				
	}// ASMOGradingPanel.


	@Override
	public boolean multiple() { return false; }
	@Override
	public int getArticleNumber() {
		// Always 309, since this panel has no option that changes the article.
		return ASMOGradingPanel.ARTICLE_NUMBER;
	}

	@Override
	public boolean compatible() throws IxtaroTokenExpiredException {
		if( mod.getMedias().size() == 0 ) {
			if( ASOptionPane.showConfirmDialog(
					ASWindow.getWindow(),
					"You have not selected any video to upres, proceed with order anyway?",
					"Grading order"
					) != 0 ) {
				return false;
			}
		} else {
			// A media type other than "vid", compared ignoring case, raises one confirm dialog per
			// item; the first result other than 0 returns false.
			for( ASMedia m : mod.getMedias() ) {
				if( !m.getMediaType().equalsIgnoreCase("vid") ) {
					if( ASOptionPane.showConfirmDialog(
							ASWindow.getWindow(),
							"The file '"+m.getFilename()+"' you selected is not a video file, proceed with order anyway?",
							"Grading order"
							) != 0 ) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	
	@Override protected String getMessageHeaderText() { 
		return "Please give us information on how you want the media graded:";
	}
	
	@Override protected ASOrderOutputOption[] getOutputOptions() {
		return new ASOrderOutputOption[] { OUTPUT_DEFAULT, OUTPUT_DELIVER, OUTPUT_INGEST, OUTPUT_CUSTOM_LOCATION }; 
	}
	
	@Override protected ASOrderOutputOption getPreferredOutput() {
		return OUTPUT_DELIVER; 
	}
	
	/**
	 * No form fields are added, so this panel puts nothing into p_content.
	 */
	@Override
	protected void buildContentPanel(ASPanel p_content, GridBagConstraints c) {
	}// buildContentPanel
	
	@Override
	protected JComponent updateOrderPanelChild() {
		return null;
	}
	
	@Override
	protected String getOrderName() {
		return ASMOGradingPanel.NAME;
	}
	

	/**
	 * Adds no keys to data and returns true, so this step never blocks the order.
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
