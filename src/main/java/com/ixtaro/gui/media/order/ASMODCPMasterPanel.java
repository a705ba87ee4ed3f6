/*
 * Offers a DCP mastering order inside the media order dialog, with form fields for movie type,
 * source colorspace, frame rate, format and annotation text. buildContentPanel builds the fields
 * and preselects values from the first selected media's video metadata and from the dialog's
 * title. getArticleNumber, getOrderName and compileOrderData then read those fields. compatible
 * walks every selected media and asks for confirmation for videos not tagged as master and for
 * non-video files.
 */
package com.ixtaro.gui.media.order;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.media.order.common.ASMediaOrderPanel;
import com.ixtaro.gui.media.order.common.ASOrderOutputOption;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.json.simple.JSONObject;

public class ASMODCPMasterPanel extends ASMediaOrderPanel {

	private static final long serialVersionUID = -1198390250033341359L;
	
	public static final int ARTICLE_NUMBER_LONG = 301;
	public static final int ARTICLE_NUMBER_SHORT = 302;
	public static final String NAME = "DCP Mastering";
			
	/**
	 * The combo boxes and the text field are assigned only in buildContentPanel; movie type index
	 * 0 is Long and index 1 is Short.
	 */
	ASComboBox<String> cb_movie_type;
	ASComboBox<String> cb_colorspace;
	ASComboBox<String> cb_fps;
	ASComboBox<String> cb_standard;
	ASComboBox<String> cb_format;
	
	ASTextField tf_annotation_text;
	
	
	public ASMODCPMasterPanel(ASMediaOrderDialog mod, int selected_article_number) {
		super(	mod, 
				NAME,
				"Have ixtaro Lab staff create a DCP master from the selected media.",
				ASGUI.getMatIcon("dcp", 40), 
				ASGUI.getIxtaroImage("colorfront-transkoder"),
				selected_article_number);
		
		
				
	}// ASMODCPMasterPanel.


	@Override
	public boolean multiple() { return false; }
	
	@Override
	public boolean compatible() throws IxtaroTokenExpiredException  {

		if( mod.getMedias().size() == 0 ) {
			if( ASOptionPane.showConfirmDialog(
					ASWindow.getWindow(),
					"You have not selected a master, proceed with order anyway?",
					"DCP order"
					) != 0 ) {
				return false;
			}
		} else {
			// A video whose category is not "mas" and any non-video file each raise their own
			// dialog; a result other than 0 from any of them returns false at once.
			for( ASMedia m : mod.getMedias() ) {
				if( m.getMediaType().equalsIgnoreCase("vid") ) {
					if( !m.getCategory().equalsIgnoreCase("mas") ) {
						if( ASOptionPane.showConfirmDialog(
								ASWindow.getWindow(),
								"The file video '"+m.getFilename()+"' you selected is not tagged as a master proceed with order anyway?",
								"DCP order"
								) != 0 ) {
							return false;
						}
					}
				} else {
					if( ASOptionPane.showConfirmDialog(
							ASWindow.getWindow(),
							"The file '"+m.getFilename()+"' you selected is not a video file, proceed with order anyway?",
							"DCP order"
							) != 0 ) {
						return false;
					}
				}
			}
		}
		return true;
	}
	

	@Override
	public int getArticleNumber() {
		// Long (index 0) maps to 301 and Short to 302; before the fields exist, the Long number
		// 301 is returned.
		if( cb_movie_type != null ) {
			return (cb_movie_type.getSelectedIndex() == 0 ? ASMODCPMasterPanel.ARTICLE_NUMBER_LONG : ASMODCPMasterPanel.ARTICLE_NUMBER_SHORT);
		} else {
			return ASMODCPMasterPanel.ARTICLE_NUMBER_LONG;
		}
	}	

	@Override protected String getMessageHeaderText() { 
		return "Additional information:";
	}
	
	@Override protected ASOrderOutputOption[] getOutputOptions() {
		return new ASOrderOutputOption[] { OUTPUT_DEFAULT, OUTPUT_DELIVER, OUTPUT_INGEST, OUTPUT_CUSTOM_LOCATION }; 
	}
	
	@Override protected ASOrderOutputOption getPreferredOutput() {
		return OUTPUT_INGEST; 
	}

	@Override
	protected void buildContentPanel(ASPanel p_content, GridBagConstraints c) {
		
		// Only the first selected media feeds the hints below; with no media, video_metadata stays
		// null and every field keeps its first item.
		ASMedia media = mod.getMedias().size() == 0 ? null : mod.getMedias().get(0);
		JSONObject video_metadata = media != null ? media.getVideoMetadata() : null;
		// ---------------------------------------------------------------
		
		// Movie type
		p_content.add(ASGUI.createFormPanel("Movie type: ", 150, this.cb_movie_type = new ASComboBox<String>(new String[] {"Long","Short"})), c);
		this.cb_movie_type.enlarge();
	
		// Colorspace
		p_content.add(ASGUI.createFormPanel("Source colorspace: ", 150, this.cb_colorspace = new ASComboBox<String>(new String[] {"Rec709","P3D65 Gamma 2,6", "XYZ Gamma 2,6", "Other (specify in message)"})), c);
		this.cb_colorspace.enlarge();
			
		// Frames per second
		p_content.add(ASGUI.createFormPanel("FPS: ", 150, this.cb_fps = new ASComboBox<String>(new String[] {"24", "25", "23.976", "30", "48", "60", "120", "50", "100", "Other (specify in message)"})), c);
		this.cb_fps.enlarge();
		
		// Format
		p_content.add(ASGUI.createFormPanel("Format: ", 150, this.cb_format = new ASComboBox<String>(new String[] {"2K Flat", "2K Scope", "4K Flat", "4K Scope", "Other (specify in message)"})), c);
		this.cb_format.enlarge();			
		
		// Annotation text
		p_content.add(ASGUI.createFormPanel("Annotation text: ", 150, this.tf_annotation_text = new ASTextField()), c);
		// The title name is cut to at most 14 characters, the same limit compileOrderData
		// enforces: a 20-character name keeps its first 14, and a 9-character name stays whole.
		if( this.mod.getMediaTitle() != null ) {
			// Use title as annotation
			this.tf_annotation_text.setText(
					this.mod.getMediaTitle().name.substring(
							0,
							Math.min(
									14,
									this.mod.getMediaTitle().name.length()
							)
					)
			);	
		} 
		this.tf_annotation_text.enlarge();
		
		if( video_metadata != null ) {
			// Check duration for hints
			String duration = ASUtil.jsonGetString(video_metadata, "duration");
			if( duration != null ) {
				// The duration string is parsed as a double and truncated to whole seconds, so
				// "1500.7" gives 1500, which is under 1800 and selects Short; "5400.0" leaves Long
				// selected.
				int seconds = (int) Double.parseDouble(ASUtil.jsonGetString(video_metadata, "duration")); 
				if( seconds < (30 * 60) ) { // Under 30 mins, short movie
					this.cb_movie_type.setSelectedIndex(1);
				}
			} 
			// Check frame rate
			String r_frame_rate = ASUtil.jsonGetString(video_metadata, "r_frame_rate");
			if( r_frame_rate != null ) {
				// The first item that the frame rate string starts with wins, so item order
				// matters: "25/1" selects "25", and a rate matching no item keeps "24".
				for( int i = 0 ; i < this.cb_fps.getItemCount() ; i++ ) {
					if( r_frame_rate.startsWith(this.cb_fps.getItemAt(i)) ) {
						this.cb_fps.setSelectedIndex(i);
						break;
					}
				}
				
			}
			// Check width for format
			String r_width = ASUtil.jsonGetString(video_metadata, "width");
			if( r_width != null ) {
				int width = Integer.parseInt(r_width);
				// Widths above 3000 select "4K Flat" (index 2): 3840 does, while 2048 leaves "2K
				// Flat" selected. Flat versus Scope is not decided here.
				if( 3000 < width ) { // 3000px+ its a 4k
					this.cb_format.setSelectedIndex(2); // 4K
				}
			} 
		}// Cool metadata to use.
	}// buildContentPanel
	
	@Override
	protected JComponent updateOrderPanelChild() {
		return null;
	}
	
	@Override
	protected String getOrderName() {
		// Index 1 (Short) appends " - Short movie", giving "DCP Mastering - Short movie"; before
		// the combo box exists, only the plain name is returned.
		return ASMODCPMasterPanel.NAME + ((this.cb_movie_type != null && this.cb_movie_type.getSelectedIndex() == 1 ? " - Short movie" : ""));
	}
	

	@SuppressWarnings("unchecked")
	@Override
	protected boolean compileOrderData(JSONObject data) {
		
		// Type
		data.put("movie_type", this.cb_movie_type.getSelectedIndex() == 1 ? "short" : "long");
		data.put("colorspace", this.cb_colorspace.getSelectedItem());
		data.put("fps", this.cb_fps.getSelectedItem());
		data.put("format", this.cb_format.getSelectedItem());
		String annotation_text = this.tf_annotation_text.getText();
		if( annotation_text != null && annotation_text.length() > 0 ) {
			// Text over 14 characters shows a message and returns false, with the other keys
			// already written to data; null or empty text leaves "annotation_text" out entirely.
			if( 14 < annotation_text.length() ) {
				ASOptionPane.showMessageDialog(
						ASWindow.getWindow(),
						"DCP annotation text maximal length is 14 characters!",
						getOrderName(),
						2
						);
					return false;
			}
			data.put("annotation_text", annotation_text);
		}
		return true;
	}// Compile order data
	
	/**
	 * This order type has no suborders.
	 */
	@Override
	protected ArrayList<JSONObject> compileSubordersData() {
		return null;
	}
}
