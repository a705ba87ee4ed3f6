/*
 * Offers a general media work order in the media order dialog, with the fixed article number 300,
 * no extra fields and ingest as the preferred output. Unlike the other order panels here,
 * compatible accepts a title, attached files or selected media as enough reference. It asks for
 * confirmation only when all three are absent.
 */
package com.ixtaro.gui.media.order;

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

public class ASMOMediaWorkPanel extends ASMediaOrderPanel {

	private static final long serialVersionUID = -1198390250033341359L;
	
	public static final String NAME = "General Media Work";
	public static final int ARTICLE_NUMBER = 300;
	
	public ASMOMediaWorkPanel(ASMediaOrderDialog mod, int selected_article_number) {
		super(	mod, 
				NAME,
				"Have ixtaro Lab staff help you refine your media in general, or setup and deploy your vault - bringing in and sorting your material, optionally creating additional masters ready for delivery.",
				ASGUI.getMatIcon("add_box", 40), 
				ASGUI.getEmptyIcon(),
				selected_article_number);
		
		
				
	}// ASMOMediaWorkPanel.


	@Override
	public boolean multiple() { return false; }
	
	@Override
	public int getArticleNumber() {
		return ASMOMediaWorkPanel.ARTICLE_NUMBER;
	}
	
	@Override
	public boolean compatible()  {
		// The dialog appears only when there is no title, no files and no media; a title with no
		// files or media, for example, passes without a prompt. A result other than 0 returns
		// false.
		if( mod.getMediaTitle() == null && mod.getFiles().size() == 0 && mod.getMedias().size() == 0) {
			if( ASOptionPane.showConfirmDialog(
					ASWindow.getWindow(),
					"You have not provided any reference files or title, proceed with order anyway?",
					"Media work order"
					) != 0 ) {
				return false;
			}
		}
		return true;
	}
	

	
	@Override protected String getMessageHeaderText() { 
		return "Please give us more information about how you want the files tagged and ingested, and if you need us to create additional masters:";
	}
	
	@Override protected ASOrderOutputOption[] getOutputOptions() {
		return new ASOrderOutputOption[] { OUTPUT_DEFAULT, OUTPUT_DELIVER, OUTPUT_INGEST, OUTPUT_CUSTOM_LOCATION }; 
	}
	
	/**
	 * Returns ingest, as the DCP panel does, while the grading, QC, editorial and upres panels
	 * return delivery.
	 */
	@Override protected ASOrderOutputOption getPreferredOutput() {
		return OUTPUT_INGEST; 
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
		return ASMOMediaWorkPanel.NAME;
	}
	

	/**
	 * Adds no keys to data and returns true, so the order is never stopped here.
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
