package com.ixtaro.gui.view;
import com.ixtaro.common.ASCancellor;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASObjectGetter;
import com.ixtaro.common.ASPublishInfo;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroCancelledException;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASHintPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASShowTextDialog;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.ASPublishEntryPanel;
import com.ixtaro.gui.job.ASQuickDownloadDialog;
import com.ixtaro.gui.job.ASQuickUploadDialog;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.ASPartyClient;
import com.ixtaro.gui.job.party.ASPartyEmpty;
import com.ixtaro.gui.job.party.ASPartySite;
import com.ixtaro.gui.job.party.ASPartyUser;
import com.ixtaro.gui.job.party.ASPartyWorkspace;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.media.ASMediaCart;
import com.ixtaro.gui.share.ASModifyShareDialog;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.common.ASView;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import net.iharder.dnd.FileDrop;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Main work view that switches between storage, titles, media, download, upload, transfer, publish
 * and render modes. It serves as callback for both file browsers, source on the left and
 * destination on the right, and listens to its own combos and lists. Most handlers finish by
 * calling updateViewPanel.
 */
public class ASWorkView extends ASView implements ItemListener,ASFileBrowserInterface,ListSelectionListener {
	
	/**
	 * 
	 * Submit button showing green arrow.
	 *
	 */
	private class ASSubmitButton extends ASButton {
		
		public ASSubmitButton() {
			super(ASGUI.getMatIcon("keyboard_arrow_right", 32));
			ASGUI.setComponentDimensions(this, 32, 32);
			setBackground(ASGUI.COLOR_BACKGROUND);
			setMargin(new Insets(0, 0, 0, 0));
			setBorderPainted(true);
			setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_SHADED));
			setTransparentBackground(false);
		}

		private static final long serialVersionUID = -332912755261686902L;
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			// Background and hover colours follow every enable change. The shaded background set
			// in the constructor only shows until the first setEnabled call.
			setBackground(isEnabled() ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_SUCCESS_BG);
			setBackgroundHovered(isEnabled() ? ASGUI.COLOR_SUCCESS_HOVER : ASGUI.COLOR_SUCCESS_BG);
		}
		
		
	}
	
	private static final long serialVersionUID = 6699255588698296461L;
	
	// Browse ixtaro file repositories, manual file transfers, nc
	public static final int MODE_STORAGE = 0;
	/**
	 * Mode values also index mode_header_buttons, so the button order in createTabArea must follow
	 * these constants.
	 */
	public static final int MODE_TITLES = 1;
	public static final int MODE_MEDIA = 2;
	public static final int MODE_DOWNLOAD = 3;
	public static final int MODE_UPLOAD = 4;
	public static final int MODE_TRANSFER = 5;
	public static final int MODE_PUBLISH = 6;
	public static final int MODE_COMPUTE = 7;
	// Two modes of the job submitter gui
	public static final int SUBMITTER_MODE_STANDARD = 0;
	/**
	 * The standard submitter opens quick dialogs for download and upload instead of the in-view
	 * browsers.
	 */
	public static final int SUBMITTER_MODE_ADVANCED = 1;
	
	/**
	 * Origin codes classify where selected source files live. 1 and 2 are a volume or share at the
	 * main site, 3 and 4 at another site, and 5 and 6 a volume or share reached from this client.
	 * 7 is a plain local path. The numbers also appear as literals throughout.
	 */
	public static final int SOURCE_ORIGIN_UNDEFINED = -1;
	public static final int SOURCE_ORIGIN_VOLUME_MAIN = 1;
	public static final int SOURCE_ORIGIN_SHARE_MAIN = 2;
	public static final int SOURCE_ORIGIN_VOLUME_SITE = 3;
	public static final int SOURCE_ORIGIN_SHARE_SITE = 4;
	public static final int SOURCE_ORIGIN_VOLUME_LOCAL = 5;
	public static final int SOURCE_ORIGIN_SHARE_LOCAL = 6;
	public static final int SOURCE_ORIGIN_LOCAL = 7;
	public static final int SOURCE_ORIGIN_MIXED = 99;							// Special case, invalid for source one path only
	
	public static final int DEST_MODE_UNDEFINED = -1;
	public static final int DEST_MODE_DROPOFF = 1;								// Standard user on ixtaro main
	public static final int DEST_MODE_MIRROR = 2;
	public static final int DEST_MODE_BROWSE = 3;								// Must browse all (select share/volume)
	
	public static final int SOURCE_MODE_BROWSE = 0;								// Any
	public static final int SOURCE_MODE_IMPORT = 1;								// Import grid (no selection/limited)
	
	ASHintPanel h_storage, h_download, h_upload, h_transfer, h_publish, h_render;
	
	public ASViewButton b_storage;												// Workspace browser - storage related
	public ASViewButton b_titles;												// Workspace browser - title related
	public ASViewButton b_media;												// Workspace browser - media related
	public ASViewButton b_download;
	public ASViewButton b_upload;
	public ASViewButton b_transfer;
	public ASViewButton b_publish;
	public ASViewButton b_render;
	/**
	 * Filled in createTabArea in mode order, and index lookups in updateTabArea and
	 * actionPerformedChild rely on that order.
	 */
	ArrayList<ASViewButton> mode_header_buttons;
	ASButton b_nothing_shared; // Perhaps you havent shared anything?
	String submit_type;															// Selected submit file type ("" if any)
	
	ASVaultPanel p_vault;														// Vault panel
	ASButton b_create_title;													// Assign media to title
	
	ASMediaCart p_cart;

	ASSplitPane sp_browser;														// Browser left and right divider

	ASPanel p_from;																// Explorer mode, source
	ASLabel l_from;
	ASPartyComboBoxModel cbm_source;
	ASComboBox cb_source;
	ASButton b_reload_parties;
	ASButton b_initiate_import;
	/**
	 * Compared with getSourceLocality() in updateViewPanelChild. A difference recreates the source
	 * browser, and -1 forces creation on the first update.
	 */
	int prev_source_locality;													// Latest selected locality
	

	ASPanel p_source_browser_container;											// Source, browse mode
	
	ASPanel p_source_import_container;											// Source, import mode

	ASLabel l_drop_label;														// "Drop"-area
	ASLabel l_import_title;														
	ASPanel p_drop_label;
	ASPanel p_source_import_buttonbar;
	ASButton b_remove_imported;
	ASButton b_leave_import_mode;
	ASCheckBox cb_one_job_per_file;
	ASCheckBox cb_clear_imported_on_submit;
	ASList<ASFile> l_source_imported;											// Import list

	public ASFileBrowserPanel bp_source;
	ASButton b_source_browse;
	ASButton b_source_import;
	boolean import_drag_n_drop;													// False unless dnd on *drop area* (that's where we want the files therefor)
	int source_mode;															// Browse or dnd-import
	int source_origin;
	/**
	 * The origin computed from the current selection or import. updateViewPanelChild copies it
	 * into source_origin when the two differ, and 99 marks mixed origins.
	 */
	int source_origin_selected;
	/**
	 * Consumed once by updateViewPanelChild after a source party exists. It is cleared before use
	 * so the follow-up update does not navigate again.
	 */
	ASFile start_path;

	ASPanel p_middle;															// Middle panel, with submit button and cb append
	private ASSubmitButton b_submit;
	private ASCheckBox cb_append;
	
	ASButton b_settings;
	
	ASButton b_flip_parties;													// Flip source and destination, both from file browser and dest/source selection
	ASButton b_show_submit_json;
	
	ASLabel l_to;
	ASButton b_send_ixtaro;
	ASButton b_send_web;
	ASPartyComboBoxModel cbm_destination;
	ASComboBox cb_destination;
	
	ASButton b_search_destination;												// Toggle search mode
	ASButton b_search_destination_clear;
	/**
	 * While true, the destination combo is replaced by the search field and the result list.
	 */
	boolean dest_search_mode;
	ASTextField tf_destination_search;
	ASList<ASParty> l_destination_search;
	ASScrollPane sp_destination_search;
				
	ASPanel p_destination_select_mode_panel;
	ASRadioButton rb_mirror_paths;												// Upload to mirrored path (your user is ixtaro destination)
	ASRadioButton rb_browse;													// Choose from store
	boolean prev_destination_mirror;											// Used for mode change
	boolean user_chosen_browse;													// This user/workstation has chosen "Browse" previously, trust it 
	
	ASLabel l_destination_title;

	ASPanel p_right;
	
	ASPanel p_destination_browser_container;
	public ASFileBrowserPanel bp_destination;									// Repurpose, with start dir and only allow folder (false) or file (true) select mode
	ASPanel p_destination_filelist;
	ASTextPane tp_destination_paths;
	ASScrollPane sp_destination_paths;
	int prev_destination_locality;												// Latest selected locality
	String prev_dest_ident;														// Latest browsed path
	boolean auto_select_destination_mode;										// Automatically switch to mirror for users default destination
	
	int send_mode;																// HTTPS to ixtaro location or NC transfer
	
	ASPanel p_tasks_panel_toolbar;
	ASButton b_share;
	ASButton b_download_storage;
	ASButton b_upload_storage;
	
	ASPanel p_compute_and_settings;
	ASScrollPane sp_compute;
	ASPanel p_compute;
	ASPanel p_drop_label_compute;
	ASPanel p_compute_files_buttons;
	ASPanel p_compute_input;
	ASList<ASFile> l_compute_files;
	ASButton b_compute_browse_input_local;
	ASButton b_compute_browse_input_remote;
	ASButton b_remove_compute_files;
	/**
	 * Loaded lazily by reloadComputeEngines and shared by all instances. Null means not loaded
	 * yet.
	 */
	public static ArrayList<JSONObject> _compute_engines;
	/**
	 * Null while no engine is chosen, and index 0 of cb_compute_engines stands for that state.
	 */
	public static JSONObject _selected_compute_engine;
	ASComboBox<JSONObject> cb_compute_engines;
	ASLabel l_select_engine;
	ASLabel l_parsing_compute_input;
	JCheckBox cb_parse_input;
	
	private class ASPartyListRenderer extends ASLabel implements ListCellRenderer<ASParty> {  
	    @Override
	    public Component getListCellRendererComponent( 
	        JList<? extends ASParty> list, ASParty party, int index, 
	        boolean isSelected, boolean cellHasFocus) { 
	        if (party == null) party = new ASPartyEmpty();
	        setText(party.code); 
	        return this;
	    }
	}
	
	/**
	 * Filled from the server by preprocessPublishes and replaced on each run.
	 */
	public static ArrayList<JSONObject> _publish_statuses = null;
	public static String _publish_guidelines_html = null;
	public static String _publish_comment_label;
	public static boolean _publish_comment = false;
	public static boolean _publish_time_report = false;
	public static boolean _publish_metadata = false;
	public static ASTask _publish_task;
	ASTabbedPane tp_publish;
	ASPanel p_publish_entries;
	ASTextPane tp_publish_guidlines;
	
	ASPanel p_compute_custom_parameters;
	ASTextField tf_level;
	ASTextField tf_sequence;
	ASTextField tf_preset;
	ASPanel p_compute_range;
	ASComboBox<String> cb_compute_input_conversion;
	JRadioButton rb_compute_single;
	JRadioButton rb_compute_split;
	JTextField tf_compute_range;
	JTextField tf_compute_range_high_prio;
	ASPanel p_compute_range_input;
	ASPanel p_compute_range_high_input;
	
	ASPanel p_compute_profiles;
	ASComboBox<JSONObject> cb_compute_profiles;
	ASTextArea ta_compute_profile_arguments;
	
	ASJobEditPanel jep;
	ASScrollPane sp_settings;
	
	ASPanel p_footer;
	ASPanel p_switch_to_dialog;
	ASButton b_cancel_submit;
	ASButton b_settings_footer;
	public ASButton b_show_submit_json_lower;
	public ASButton b_submit_lower;
	
	String submit_title;
	String submit_icon_name;
	
	/**
	 * While set and in the future, onClientData ignores pushed parties and doReloadSources does
	 * not ask for them. Null means the next poll fetches parties again.
	 */
	Date date_failsafe_reload_parties;
	/**
	 * ignore_events blocks re-entry into itemStateChanged while it changes selections itself.
	 * ignore_update additionally stops view updates while combo models are rebuilt.
	 */
	boolean ignore_events;
	boolean ignore_update;
	
	/**
	 * Pushed party lists wait here for the next updateViewPanelChild, which moves new_sources into
	 * sources once consumed.
	 */
	ArrayList<JSONObject> new_sources;
	ArrayList<JSONObject> sources;
	ArrayList<JSONObject> new_destinations;
	
	/**
	 * Set by flip and by userInvited, and matched against both the id and the code of destination
	 * entries.
	 */
	String preferred_destination_id_or_code;									// ID or code.
	
	/**
	 * Set four ASUtil.future units ahead on a fresh import, and cleared by the deferred block in
	 * updateViewPanelChild.
	 */
	Date date_autostart_expires;
	
	/**
	 * False until the split divider has been positioned once, which forces the first positioning
	 * whatever the mode.
	 */
	boolean has_set_browser_split = false;
	
	public ASWorkView(int visibility, ASPanel p_viewbuttons) {
		super(visibility, p_viewbuttons, null);
		
		source_mode = SOURCE_MODE_BROWSE;
		date_failsafe_reload_parties = null;
		ignore_update = false;
		ignore_events = false;
		
		source_origin = SOURCE_ORIGIN_UNDEFINED;
		prev_destination_locality = -1;
		prev_source_locality = -1;
		user_chosen_browse = false;
		prev_destination_mirror = false;
		auto_select_destination_mode = true;
		date_autostart_expires = null;
		preferred_destination_id_or_code = null;
		
		// The browser area takes nearly all the height, and the footer below gets weight 1.
		c_view.weighty = 100;
		add(createBrowserArea(visibility), c_view);
		
		c_view.gridheight = GridBagConstraints.REMAINDER;
		c_view.weighty = 1;
		add(createFooterPanel(), c_view);
		
		// The footer shows only in settings or render mode, and updateViewPanelChild decides
		// which.
		p_footer.setVisible(false);
		
	}
	
	public static int getSubmitterMode() {
		// Stored per user. Standard users default to the standard submitter and everyone else to
		// advanced.
		return ASCommon.getUser().getIntSetting("submitter-mode", ASCommon.standardRole() ? SUBMITTER_MODE_STANDARD : SUBMITTER_MODE_ADVANCED);
	}
	
	/**
	 * 
	 * Set path to CD to on launch.
	 * 
	 * @param path
	 */
	public void setPath(String path) {
		ASCommon.debug("ASWorkView.setPath(" + path + ")");
		// Only resolved here. updateViewPanelChild navigates there once a source party is
		// selected.
		start_path = ASFile.identifyPath(path, ASWindow.getWindow().getClient());
	}
	
	/**
	 * 
	 * Create browser area.
	 * 
	 * @param visibility
	 */
	protected ASPanel createBrowserArea(int visibility) {
		
		// Media cart
		// All view need this, panel is shown with layout weight when applicable 
		p_cart = new ASMediaCart(
			ASWindow.getWindow(),
			new Runnable() {
				@Override
				public void run() {
					updateMediaCartPanel();
				}
			}
		);
		p_cart.setVisible(false);
		
		// Browser layout (storage view, upload/download views etc)
		ASPanel browser = new ASPanel(new GridBagLayout());
		browser.setOpaque(true);
		browser.setBackground(ASGUI.COLOR_BACKGROUND);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2, 2, 2, 2);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1000;
		
		// Add media library (vault) unless BYOS workspace or standard user
		
		if (!ASCommon.getWorkspace().isBYOS() && !ASCommon.standardRole()) {
			
			// The vault and the split pane share the top slot with weight 1000. The modes never
			// show both at once.
			c.weighty = 1000.0;
			
			p_vault = new ASVaultPanel();
			
			browser.add(p_vault, c);
			p_vault.setVisible(false);
			
		}

		
		// Hint header
		c.weighty = 1;
		// There is one hint header per mode, and updateViewPanelChild shows at most the one for
		// the current mode.
		browser.add(h_storage = new ASHintPanel(
			"storage", 
			"This is the global Storage view, here you can browse and manage your ixtaro Storage", 
			"Share folders and file collections on your storage with external users - facilitate File Sharing. Deliver files and requests uploads - all powered by the fast and secure ixtaro file transfer protocol.", 
			"https://youtu.be/PqQLXAfZF5M", 
			"file-sharing"
		), c);
		h_storage.setVisible(false);
		browser.add(h_download = new ASHintPanel(
			"download-nc", 
			"This the download view - copy files to your local computer using the fast and secure ixtaro transfer protocol", 
			"On the left hand side you are browsing the remote ixtaro storage, on the right hand side you choose the local folder to download to.", 
			null, 
			"file-sharing/access"
		), c);
		h_download.setVisible(false);
		browser.add(h_upload = new ASHintPanel(
			"upload-nc", 
			"This the upload view - copy files to your local computer using the fast and secure ixtaro transfer protocol", 
			"On the left hand side you are browsing your local computer, on the right hand side you choose the " + (!ASCommon.standardRole() ? "volume or " : "") + "shared folder to upload to.", 
			null, 
			"file-sharing/access"
		), c);
		h_upload.setVisible(false);
		browser.add(h_transfer = new ASHintPanel(
			"transfer", 
			"This the transfer view - initiate synchronization of files between ixtaro endpoints", 
			"On the left hand side you choose the source endpoint and the files/folder to transer, on the right hand side you choose the destination.", 
			null, 
			"file-sharing"
		), c);
		h_transfer.setVisible(false);
		browser.add(h_publish = new ASHintPanel(
			"publish", 
			"This is the ixtaro publish interface - validate, upload and ingest production assets", 
			"Drag-n-drop or browse the files and folders to publish, act on feedback and provide the required additional information as needed (Requires publish hooks configured)", 
			null, 
			"file-sharing"
		), c);
		h_publish.setVisible(false);
		browser.add(h_render = new ASHintPanel(
			"render", 
			"This is the ixtaro render job submitter - queue resource intensive background processing on the farm", 
			"Drag-n-drop or browse the render project file to render/process and fill in job specifications, dependencies will be evaluated when possible. (Requires engine properly configured)", 
			null, 
			"file-sharing"
		), c);
		h_render.setVisible(false);
		

		// Create left/right file browser split -->
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		
		c.weighty = 1000.0;
		// The source panel is on the left, the submit column and destination on the right. The
		// right side stays hidden in storage, titles and media.
		browser.add(sp_browser = new ASSplitPane(ASSplitPane.HORIZONTAL_SPLIT, createSourcePanel(), (p_right = createRightPanel())), c);
		p_right.setVisible(false);
		sp_browser.setDividerSize(2);
		// visibility 1 starts without the browser split.
		if (visibility == 1) sp_browser.setVisible(false);
		sp_browser.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent pce) {
			}
		});
		// <-- Create left/right
		
		// Compute panel (and settings)
		
		c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		c2.weightx = 50;
		
		// Render input and job settings share this panel. Which one shows is driven by the enabled
		// flags of sp_browser, sp_compute and sp_settings, used here as state switches.
		p_compute_and_settings = new ASPanel(new GridBagLayout());
		
		p_compute_and_settings.add(sp_compute = new ASScrollPane(p_compute = createComputePanel(), ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), c2);
		sp_compute.setOpaque(false);
		sp_compute.getViewport().setOpaque(false);
		sp_compute.getViewport().setBorder(null);
		sp_compute.setViewportBorder(null);
		sp_compute.setVisible(false);
		
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_compute_and_settings.add((sp_settings = new ASScrollPane(createSettingsPanel(), ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)), c2);
		sp_settings.setVisible(false);
		// A disabled sp_settings means settings are closed.
		sp_settings.setEnabled(false);
		
		p_compute_and_settings.setVisible(false);
		
		c.gridheight = GridBagConstraints.REMAINDER;
		browser.add(p_compute_and_settings, c);
		
		
		
		
		// Main container
		ASPanel result = new ASPanel(new GridBagLayout());
		result.setOpaque(true);
		result.setBackground(ASGUI.COLOR_BACKGROUND);

		GridBagConstraints c_outer = ASGUI.createDefaultGridbagconstraints();
		c_outer.weightx=100.0;
		c_outer.weighty=100.0;
		c_outer.gridheight=GridBagConstraints.REMAINDER;
		// The media cart sits to the right with weight 1 against 100, so it keeps roughly its
		// preferred width.
		result.add(browser, c_outer);
		
		// ..and add media cart
		c_outer.weightx=1;
		c_outer.gridwidth=GridBagConstraints.REMAINDER;
		
		result.add(p_cart, c_outer);
		
		return result;
	}
	
	public ASMediaCart getMediaCart() {
		return p_cart;
	}
	
	/**
	 * 
	 * Show media cart panel
	 */
	public void updateMediaCartPanel() {
		
		// Called by the media cart whenever its contents change. Sharing controls in the source
		// browser are hidden while the cart is shown.
		if (p_cart == null) return;
		
		boolean show = p_cart.hasContent();
		
		p_cart.setVisible(show);
		
		if (show) p_cart.updateMediaCartPanel();
		if (bp_source != null && bp_source.isCreated()) {
			if (show) {
				bp_source.hideSharing();
			} else {
				bp_source.showSharing();
			}
		}
		if (p_vault != null)p_vault.onMediaCartVisibilityChanged();
		
		revalidate();
		repaint();
		
	}
	
	@Override
	protected ASPanel createPreContent() {
		return null;
	}
	
	@Override
    public int getMinHeight(boolean consider_pre_content) {
    	return -1;
    }
	
	@Override
	protected ASPanel createTabArea() {
		
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		
		// Rebuilds the view buttons from scratch.
		p_viewbuttons.removeAll();
		
		// Space
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		
		
		// A button's index in this list equals its mode value: storage 0, titles 1, media 2,
		// download 3, upload 4, transfer 5, publish 6, render 7.
		mode_header_buttons = new ArrayList<ASViewButton>();
		
		b_storage = new ASViewButton("Storage", "database", 2);
		mode_header_buttons.add(b_storage);
		
		b_titles = new ASViewButton("Titles", "local_movies", 2);
		mode_header_buttons.add(b_titles);
		
		b_media = new ASViewButton("Media", "movie", 2);
		mode_header_buttons.add(b_media);
		
		
		b_download = new ASViewButton("Download", "file_download", 2);
		mode_header_buttons.add(b_download);
		
		b_upload = new ASViewButton("Upload", "file_upload", 2);
		mode_header_buttons.add(b_upload);
		
		b_transfer = new ASViewButton("Transfer", "swap_horiz", 2);
		mode_header_buttons.add(b_transfer);
		
		b_publish = new ASViewButton("Publish", "publish", 2);
		mode_header_buttons.add(b_publish);
		
		b_render = new ASViewButton("Render", "burst_mode", 2);
		mode_header_buttons.add(b_render);
		
		c.insets = new Insets(ASWindow._space_addon, ASWindow._space_addon, 0, 0);
		
		// The layout order differs from the list order. Non-standard users see transfer before
		// download and upload, and standard users see it after. Storage, titles and media are laid
		// out only for non-standard users but stay in the list.
		if (!ASCommon.standardRole()) {
			p_viewbuttons.add(b_storage, c);
			p_viewbuttons.add(b_titles, c);
			p_viewbuttons.add(b_media, c);
			p_viewbuttons.add(b_transfer, c);
		}

		p_viewbuttons.add(b_download, c);
		p_viewbuttons.add(b_upload, c);
		if (ASCommon.standardRole()) p_viewbuttons.add(b_transfer, c);
		
		p_viewbuttons.add(b_publish, c);
		p_viewbuttons.add(b_render, c);

		// All buttons start hidden, and updateTabArea decides their visibility.
		for (ASButton b : mode_header_buttons) {
			b.addActionListener(this);
			ASGUI.setComponentDimensions(b, 140, 30);
			b.setVisible(false);
		}
		
		// Download and upload may be hidden on a narrow bar, so their visibility is checked again
		// on every resize.
		p_viewbuttons.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateDownloadUploadButtonVisibility();
            }
        });

		c.insets = new Insets(
			ASWindow._space_addon+5, 
			ASWindow._space_addon+1, 
			ASWindow._space_addon+1+5, 
			ASWindow._space_addon+1
		);
		
		b_nothing_shared = new ASButton(
			"No files shared with you yet on this workspace, click to open portal.example.", 
			ASGUI.getMatIcon("info", ASGUI.COLOR_WARNING)
		);
		b_nothing_shared.setForeground(ASGUI.COLOR_WARNING);
		b_nothing_shared.setToolTipText("Hint: The ixtaro desktop app is for access to permanently shared files and folders, manage storage and the Media Vault. As a standard user, please download deliveries from the web interface. Open https://portal.example to view deliveries and manage your ixtaro account.");
		b_nothing_shared.setTransparentBackground(true);
		b_nothing_shared.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ASUtil.openURL(ASCommon.getFrontendURL()+"/downloads");
			}
		});
		b_nothing_shared.setVisible(false);
		p_viewbuttons.add(b_nothing_shared, c);
		

		// The filler label's large weight pushes the buttons to the left.
		c.weightx=1000;
		p_viewbuttons.add(new ASLabel(), c);

		c.insets = new Insets(1, 1, 1, 1);
		
		
		ASPanel result = new ASPanel(new GridBagLayout());
		
		finishTabArea(result, c);
		
		return result;
	}
	
	@Override
	public void updateTabArea(boolean mode_change) {
		ASCommon.debug("ASWorkView::updateTabArea(" + mode_change + ")");
		
		if (mode_change) {
			
			if (ASCommon.employeeRole() || ASCommon.adminRole()) {
				b_storage.setToolTipText("Browse shares on " + ASCommon.getWorkspace().getName() + " - make deliveries, share directories, download files.");
				b_titles.setToolTipText("Browse titles on  " + ASCommon.getWorkspace().getName() + " - run actions (deliver, transcode, send)");
				b_media.setToolTipText("Browse media on  " + ASCommon.getWorkspace().getName() + " - run actions (deliver, transcode, send)");
			}
			b_transfer.setToolTipText("Transfer files and folders between sites and user servers.");
			
		}
		// No button is selected while the mode is -1. Otherwise mode indexes the list and must be
		// within 0 to 7.
		ASViewButton b_mode_selected = mode_header_buttons.size() > 0 && -1 < mode ? mode_header_buttons.get(mode) : null;
		for (ASViewButton b : mode_header_buttons) {
			b.setSelected(b==b_mode_selected && !isMinimized(), isMinimized());
			b.setVisible(isViewButtonVisible(b));
		}
		
		// Only standard users without publish and without any share see the nothing-shared hint.
		b_nothing_shared.setVisible(
			ASCommon.standardRole()
			&& !ASCommon.getWorkspace().publishEnabled()
			&& ASCommon.getWorkspace().getShareCount() <= 0
		);
		
		// The tab area is never shown, because the buttons live in p_viewbuttons.
		p_tabarea.setVisible(false);
		
		// Runs after the loop because the loop may have made download and upload visible
		// regardless of width.
		updateDownloadUploadButtonVisibility();
		
	}

	@Override
	public void onVisibilityChanged() {
		if (bp_source != null) bp_source.resetDividerPosition();
		if (bp_destination != null) bp_destination.resetDividerPosition();
	}
	

    private boolean isViewButtonVisible(ASViewButton b) {
        // Without a workspace every button is hidden. Storage needs at least one share for
        // standard users, and titles and media need the vault and a non-standard role. Transfer,
        // render and publish follow workspace feature flags, and download and upload are always
        // eligible.
        if (ASCommon.getWorkspace() == null) {
            return false;
        }
        if (b == b_storage) {
            if (ASCommon.standardRole() && ASCommon.getWorkspace().getShareCount() <= 0) {
                return false;
            } else {
                return true;
            }
        } else if (b == b_titles || b == b_media) {
            if (!ASCommon.standardRole() && ASCommon.getWorkspace().vaultEnabled()) {
                return true;
            } else {
                return false;
            }
        } else if (b == b_download || b == b_upload) {
        	return true;
        } else if (b == b_transfer) {
            return ASCommon.getWorkspace().transferEnabled();
        } else if (b == b_render) {
            return ASCommon.getWorkspace().computeEnabled();
        } else if (b == b_publish) {
            return ASCommon.getWorkspace().publishEnabled();
        } else {
            return true;
        }
    }

    private void updateDownloadUploadButtonVisibility() {
        // Width thresholds in pixels: download needs 560 and upload 700, so a bar 600 wide shows
        // download and hides upload. Standard users are skipped and keep what updateTabArea set.
        if (ASCommon.standardRole() || p_viewbuttons == null ) {
            return;
        }
        int width = p_viewbuttons.getWidth();
        boolean changed = false;
        // Download and upload buttons are only shown when the button bar is wide enough
        if (b_download != null) {
            boolean show_download = isViewButtonVisible(b_download)
                    && 560 <= width;
            if (b_download.isVisible() != show_download) {
                b_download.setVisible(show_download);
                changed = true;
            }
        }
        if (b_upload != null) {
            boolean show_upload = isViewButtonVisible(b_upload) && 700 <= width;
            if (b_upload.isVisible() != show_upload) {
                b_upload.setVisible(show_upload);
                changed = true;
            }
        }
        // Relayout happens only when a visibility actually changed.
        if (changed) {
            p_viewbuttons.revalidate();
            p_viewbuttons.repaint();
        }
    }

	
	private ASPanel createSourcePanel() {
        // The from bar sits on top, the browser container takes the middle height and the import
        // panel is at the bottom. source_mode toggles between browse and import.
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon);
        c.weightx = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add(this.createFromPanel(), c);

        c.weighty = 100;
        p.add(this.p_source_browser_container = new ASPanel(new GridBagLayout()), c);

        c.weighty = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(this.createSourceImportPanel(), c);
        this.p_source_import_container.setVisible(false);
        return p;
    }
	

	public ASVaultPanel getVaultPanel() {
		return this.p_vault;
	}

	
	private ASPanel createFromPanel() {
        this.p_from = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(5, 10, 5, 10);
        this.p_from.add(this.l_from = new ASLabel("From:", ASGUI.COLOR_TEXT_INACTIVE), c);
        c.weightx = 100;

        c.insets = new Insets(5, 1, 5, 1);

        this.p_from.add(this.cb_source = new ASComboBox(cbm_source = new ASPartyComboBoxModel()), c);
        this.cb_source.setRenderer(new ASPartyListRenderer());
        this.cb_source.addItemListener(this);
        // cb_source is disabled while files are imported, and clicking it then explains why.
        this.cb_source.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!cb_source.isEnabled()) {
                    ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                            "Local file(s) are imported, please clear list and then first!");
                }
            }
        });
        ASGUI.setComponentDimensions(cb_source, cb_source.getPreferredSize().width, 30);
        c.weightx = 1;
        c.insets = new Insets(10, 1, 10, 1);
        // The reload button shows a spinner until onClientData delivers parties and puts the
        // refresh icon back.
        this.p_from.add(this.b_reload_parties = new ASButton(ASGUI.getSpinnerIcon()), c);
        this.b_reload_parties.setRolloverIcon(ASGUI.getMatIconHover("refresh"));
        this.b_reload_parties.addActionListener(this);
        this.b_reload_parties.setTransparentBackground(true);
        ASGUI.setComponentDimensions(this.b_reload_parties, 25, 25);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 1, 10, 10);
        this.p_from.add(this.b_initiate_import = new ASButton(ASGUI.getMatIcon("input")), c);
        this.b_initiate_import.setRolloverIcon(ASGUI.getMatIconHover("input"));
        this.b_initiate_import.addActionListener(this);
        this.b_initiate_import.setTransparentBackground(true);
        this.b_initiate_import
                .setToolTipText("Import file list, can also be initiated by drag-n-dropping files on ixtaro.");
        ASGUI.setComponentDimensions(this.b_initiate_import, 25, 25);
        this.p_from.setVisible(false);
        return this.p_from;
    }

    private ASPanel createSourceImportPanel() {
        this.p_source_import_container = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(0, 1, 0, 1);
        c.weightx = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.p_drop_label = new ASPanel(new GridBagLayout());
        this.p_drop_label.setOpaque(false);
        GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.weightx = 50;
        this.p_drop_label.add(new ASLabel(), c2);
        c2.weightx = 1;
        // The drop label is centred between two fillers of weight 50.
        this.p_drop_label.add(this.l_drop_label = new ASLabel("", ASGUI.getIxtaroIcon("dragndrop_s")), c2);
        this.l_drop_label.setOpaque(true);
        this.l_drop_label.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
        this.l_drop_label.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
        c2.weightx = 50;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        this.p_drop_label.add(new ASLabel(), c2);

        this.p_source_import_buttonbar = new ASPanel(new GridBagLayout());
        GridBagConstraints c_buttonbar = ASGUI.createDefaultGridbagconstraints();
        c_buttonbar.gridheight = GridBagConstraints.REMAINDER;
        c_buttonbar.weightx = 100;
        this.p_source_import_buttonbar.add(this.l_import_title = new ASLabel(), c_buttonbar);
        c_buttonbar.weightx = 1;
        this.p_source_import_buttonbar
                .add(this.b_remove_imported = new ASButton(1, "Clear",
                        ASGUI.getMatIcon("clear", 14), ASGUI.COLOR_ERROR_BG), c_buttonbar);
        this.b_remove_imported.addActionListener(this);
        ASGUI.setComponentDimensions(this.b_remove_imported, 90, 24);
        // The initial state comes from the user setting, and actionPerformedChild saves changes
        // back.
        this.p_source_import_buttonbar.add(this.cb_one_job_per_file = new ASCheckBox("One job per file",
                ASCommon.getUser().getBoolSetting("one-job-per-file", false)), c_buttonbar);
        this.cb_one_job_per_file.setToolTipText("Instead of creating on job with each file as a task, create a job for each file.");
        this.cb_one_job_per_file.addActionListener(this);
        // Clear on submit always starts checked and is not persisted.
        this.p_source_import_buttonbar.add(this.cb_clear_imported_on_submit = new ASCheckBox("Clear on submit", true), c_buttonbar);
        this.cb_clear_imported_on_submit.addActionListener(this);
        c_buttonbar.gridwidth = GridBagConstraints.REMAINDER;
        this.p_source_import_buttonbar
                .add(this.b_leave_import_mode = new ASButton(ASGUI.getMatIcon("close", 14)), c_buttonbar);
        this.b_leave_import_mode.addActionListener(this);
        this.b_leave_import_mode.setTransparentBackground(true);
        ASGUI.setComponentDimensions(this.b_leave_import_mode, 24, 24);

        c.weighty = 1;
        this.p_source_import_container.add(this.p_source_import_buttonbar, c);

        ASPanel p_source_import_container_inner = new ASPanel(new GridBagLayout());
        p_source_import_container_inner.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
        p_source_import_container_inner.setOpaque(true);
        p_source_import_container_inner.setBorder(
                BorderFactory.createDashedBorder(ASGUI.COLOR_TEXT_DISABLED, 10, 10));
        c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.weighty = 100;
        c2.weightx = 100;
        p_source_import_container_inner.add(this.p_drop_label, c2);
        // The drop label and the list share one cell. updateViewPanelChild shows the label only
        // while the list is empty.
        p_source_import_container_inner
                .add(new ASScrollPane(this.l_source_imported = new ASList<ASFile>(new DefaultListModel<ASFile>()), 20, 30), c2);
        this.l_source_imported.addListSelectionListener(this);
        this.l_source_imported.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Files with an absolute path show it, and other entries fall back to toStringHR(false).
        this.l_source_imported.setCellRenderer(new ListCellRenderer<ASFile>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends ASFile> list, ASFile value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                ASLabel result;
                if (value.path_abs != null) {
                    result = new ASLabel(value.path_abs);
                } else {
                    result = new ASLabel(value.toStringHR(false));
                }
                if (isSelected) {
                    result.setOpaque(true);
                    result.setBackground(ASGUI.COLOR_SELECTED);
                }
                ASGUI.setComponentFont(result, ASGUI.getFontName(1), Font.PLAIN, 0);
                return result;
            }
        });
        this.l_source_imported.setVisible(false);
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weighty = 100;
        this.p_source_import_container.add(p_source_import_container_inner, c);
        this.p_source_import_container.setForeground(ASGUI.COLOR_TEXT_DISABLED);

        // The whole import container is a drop target. Drops are imported with drag_n_drop set, so
        // the list title reads as dropped files.
        new FileDrop(this.p_source_import_container, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
            public void filesDropped(final File[] files) {
                // The import is posted with invokeLater and so runs as its own event after the
                // drop callback returns.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (files.length == 0) {
                            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files to import!");
                            return;
						}
                        ArrayList<ASFile> result = new ArrayList<ASFile>();
                        for (File file : files) {
                            result.add(new ASFile(file));
                        }
                        ASWorkView.this.importFiles(result, true);
                    }
                });
            }
        });
        return this.p_source_import_container;
    }

    private ASPanel createMiddlePanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        c.weighty = 49;
        // Fillers of weight 49 above and below centre the flip, submit, append, JSON and settings
        // controls vertically.
        p.add(new ASLabel(), c);
        c.insets.top = 40;
        c.weighty = 1;
        p.add(this.b_flip_parties = new ASButton(ASGUI.getMatIcon("swap_horiz")), c);
        this.b_flip_parties.setDisabledIcon(ASGUI.getMatIconDisable("swap_horiz"));
        this.b_flip_parties.setToolTipText("Flip to and from - source and destination.");
        // Flip stays disabled until onClientData has delivered parties.
        this.b_flip_parties.setEnabled(false);
        this.b_flip_parties.addActionListener(this);
        this.b_flip_parties.setTransparentBackground(true);
        ASGUI.setComponentDimensions(this.b_flip_parties, 25, 25);

        c.weighty = 1;
        c.insets.top = 1;
        p.add(new ASLabel(), c);
        c.weighty = 2;
        p.add(this.b_submit = new ASSubmitButton(), c);
        this.b_submit.setMargin(new Insets(1, 1, 1, 1));
        ASGUI.setComponentDimensions(this.b_submit, 42, 42);
        // Explain why submit is not possible when the disabled button is clicked
        this.b_submit.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!ASWorkView.this.b_submit.isEnabled()) {
                    String message = null;
                    // Publish takes precedence. Otherwise the message names the first missing
                    // piece: the source selection, then the destination for the current mode.
                    // Other modes show nothing.
                    if (getMode() == MODE_PUBLISH) {
                        message = "Please drag-n-drop files to publish on ixtaro and enter all required input on right hand side to conclude publish and start upload!";
                    } else if (ASWorkView.this.getSelectedFiles().size() == 0) {
                        message = "Please select source file(s)!";
                    } else {
                        // The plural suffix is used only when more than one file is selected.
                        String s = 1 < ASWorkView.this.getSelectedFiles().size() ? "s" : "";
                        if (ASWorkView.this.getMode() == MODE_DOWNLOAD) {
                            message = "Please select were to download file" + s + "!";
                        } else if (ASWorkView.this.getMode() == MODE_UPLOAD) {
                            message = "Please select were to upload file" + s + "!";
                        } else if (ASWorkView.this.getMode() == MODE_TRANSFER) {
                            message = "Please select destination and the folder for file" + s + "!";
                        }
                    }
                    if (message != null) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), message,
                                "Submit not ready yet", 2, true);
                    }
                }
            }
        });
        b_submit.addActionListener(this);
        c.insets = new Insets(1, 2, 1, 2);
        // The append icon colour reflects the saved setting at creation, and updateViewPanelChild
        // keeps it in line with the checkbox.
        p.add(cb_append = new ASCheckBox(ASGUI.getMatIcon("playlist_add", ASCommon.getUser().getBoolSetting("job-append", false) ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_TEXT_DISABLED, 20)), c);
        cb_append.setToolTipText("Append to existing daily sync job if possible. If checked, and an existing sync job exists for the same day, append to that job instead of creating a new one.");
        cb_append.addActionListener(this);
        cb_append.setMargin(new Insets(1, 12, 1, 1));
        c.weighty = 1;
        // The JSON preview is only for admin and employee roles. Others get an empty filler so the
        // layout stays the same.
        if (ASCommon.adminRole() ||ASCommon.employeeRole()) {
            p.add(b_show_submit_json = new ASButton("JSON", ASGUI.COLOR_TEXT_INACTIVE), c);
            b_show_submit_json.setTransparentBackground(true);
            b_show_submit_json.setMargin(new Insets(1, 1, 1, 1));
            b_show_submit_json.setBorder(null);
            b_show_submit_json.addActionListener(this);
            ASGUI.setComponentDimensions(this.b_show_submit_json, 30, 16);
            ASGUI.setComponentFont(this.b_show_submit_json, null, -1, -2);
        } else {
            p.add(new ASLabel(), c);
        }
        c.weighty = 2;
        p.add(b_settings = new ASButton(ASGUI.getMatIcon("settings", 16), ASGUI.COLOR_ACTIVE), c);
        b_settings.setTransparentBackground(true);
        b_settings.addActionListener(this);
        c.weighty = 49;
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(new ASLabel(), c);
        return p;
    }

    private ASPanel createRightSubPanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        p.add(this.createToPanel(), c);
        p.add(this.createDestinationSelectModePanel(), c);
        c.insets = new Insets(5, 5, 1, 1);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add(this.l_destination_title = new ASLabel(), c);
        this.l_destination_title.setVisible(false);
        this.l_destination_title.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
        c.insets = new Insets(10, 10, 10, 1);

        c.insets = new Insets(13, 3, 3, 3);
        c.weighty = 1000;
        // The destination browser container, the mirrored-path list, the publish tabs and the
        // search list are stacked here. updateViewPanelChild normally shows one of them.
        p.add(this.p_destination_browser_container = new ASPanel(new GridBagLayout()), c);
        GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.weighty = 100;
        c2.weightx = 100;
        // Placeholder filler until updateViewPanelChild inserts a destination browser.
        this.p_destination_browser_container.add(new ASLabel(), c2);

        p.add(this.sp_destination_paths = new ASScrollPane(this.p_destination_filelist = this.createDestinationPathsPanel(), 20, 30), c);
        // tp_destination_paths is assigned inside createDestinationPathsPanel, which ran in the
        // line above, so it is set here.
        ASGUI.setComponentFont(this.tp_destination_paths, ASGUI.getFontName(1), Font.PLAIN, -1);
        this.tp_destination_paths.setMargin(new Insets(3, 3, 3, 3));
        this.sp_destination_paths.setOpaque(false);
        this.sp_destination_paths.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        p.add(this.tp_publish = createPublishPane(), c);
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(this.sp_destination_search = this.createDestinationSearchList(), c);
        return p;
    }

    protected ASPanel createDestinationPathsPanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.weightx = 100;
        c.weighty = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add(this.tp_destination_paths = new ASTextPane(), c);
        return p;
    }
	
    
    protected ASTabbedPane createPublishPane() {
        this.tp_publish = new ASTabbedPane();
        this.p_publish_entries = new ASPanel(new GridBagLayout());
		ASScrollPane sp_publish_entries = new ASScrollPane(this.p_publish_entries, 20, 31);

        sp_publish_entries.setOpaque(false);
        this.tp_publish.addTab("Versions", ASGUI.getMatIcon("present_to_all", 14), sp_publish_entries);
        ASScrollPane sp_publish_guidelines = new ASScrollPane(this.tp_publish_guidlines = new ASTextPane());
        this.tp_publish_guidlines.setMargin(new Insets(5, 5, 5, 5));
        this.tp_publish_guidlines.setContentType("text/html");
        this.tp_publish_guidlines.setEditable(false);
        this.tp_publish_guidlines.setOpaque(true);
        this.tp_publish_guidlines.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
        // Guidelines from an earlier preprocess survive view rebuilds because they are held in a
        // static field.
        if (_publish_guidelines_html != null) {
            this.tp_publish_guidlines.setForeground(ASGUI.COLOR_TEXT);
            this.tp_publish_guidlines.setText(_publish_guidelines_html);
        } else {
            this.tp_publish_guidlines.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
            this.tp_publish_guidlines.setText("<html><i>No files added to publish yet...</i></html>");
        }
        sp_publish_guidelines.setVisible(false);
        this.tp_publish.addTab("Guidelines", ASGUI.getMatIcon("help_outline", 14), sp_publish_guidelines);
        // Opens on the Guidelines tab. addPublishTasks switches to Versions once entries exist.
        this.tp_publish.setSelectedIndex(1);
        return this.tp_publish;
    }

	/**
	 * Create panel with destination selection.
	 * @return Newly created ASPanel.
	 */
	private ASPanel createDestinationSelectPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints(); 
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 1000;
		c.gridheight = GridBagConstraints.REMAINDER; 
		cbm_destination = new ASPartyComboBoxModel(); 
		p.add(cb_destination = new ASComboBox(cbm_destination), c);
		cb_destination.setRenderer(new ASPartyListRenderer());
		cb_destination.addItemListener(this);
		cb_destination.addMouseListener(new MouseAdapter() {
			public void mousePressed(final MouseEvent e) {

			};
		});
		ASGUI.setComponentDimensions(cb_destination, cb_destination.getPreferredSize().width, 30);
		c.weightx = 1; 
		c.insets = new Insets(0, 2, 0, 0);
		p.add(b_search_destination = new ASButton("", ASGUI.getMatIcon("search")), c);
		b_search_destination.setTransparentBackground(true);
		b_search_destination.addActionListener(this);
		b_search_destination.setRolloverIcon(ASGUI.getMatIconHover("search"));
		ASGUI.setComponentDimensions(b_search_destination, 25, 25);
		ASGUI.setComponentFont(b_search_destination, null, 0, 0);
		b_search_destination.setToolTipText("Search destinations");
		c.weightx = 1000;
		p.add(tf_destination_search = new ASTextField(""), c);
		// Every edit filters the search list again immediately.
		tf_destination_search.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				updateDestinationSearchList(); 
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				updateDestinationSearchList(); 
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				updateDestinationSearchList(); 
			}
		});
		// The search field and its clear button appear only in search mode.
		tf_destination_search.setVisible(false);
		c.weightx = 1; 
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(b_search_destination_clear = new ASButton("", ASGUI.getMatIcon("clear")), c);
		b_search_destination_clear.setTransparentBackground(true);
		b_search_destination_clear.addActionListener(this);
		b_search_destination_clear.setRolloverIcon(ASGUI.getMatIconHover("clear"));
		ASGUI.setComponentDimensions(b_search_destination_clear, 25, 25);
		ASGUI.setComponentFont(b_search_destination_clear, null, 0, 0);
		b_search_destination_clear.setToolTipText("Exit destination search mode");
		b_search_destination_clear.setVisible(false);
		return p;   
	}
	
	/**
	 * Create scroll pane with destination search list.
	 * @return Created scroll pane, initially hidden.
	 */
	private ASScrollPane createDestinationSearchList() {
		l_destination_search = new ASList<ASParty>(); 
		l_destination_search.setCellRenderer(new ASPartyListRenderer()); 
		l_destination_search.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Selection changes caused by refilling the list outside search mode are ignored.
				if (dest_search_mode == false)
					return; 
				// Search mode is left first, and the combo selection is applied on a later event,
				// after the click has been processed.
				b_search_destination_clear.doClick(); 
				// Run later on the event dispatch thread
	    		SwingUtilities.invokeLater(new Runnable() {
	                public void run() {
	                	if (l_destination_search.getSelectedValue() == null)
	            			return; 
	            		String id = l_destination_search.getSelectedValue().id; 
	            		for (int idx = 0, count = cbm_destination.getSize(); idx < count; idx++) {
	            			ASParty party = cbm_destination.getElementAt(idx); 
	            			// Matches by id, case-insensitively, and the first match wins.
	            			if (party != null && party.id != null && party.id.equalsIgnoreCase(id)) {
	            				if (ASCommon.isDEBUG())
	    	            			ASCommon.debug("Setting selected destination based on search selection: " + idx);
	            				// Setting the index fires itemStateChanged, which stores the
	            				// destination and reruns the automatic mode choice.
	            				cb_destination.setSelectedIndex(idx); 
	            				return; 
	            			}
	            		}
	                }
	            });
			}
		}); 
		ASScrollPane result = new ASScrollPane(l_destination_search, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		result.setVisible(false); 
		return result; 
	}

	/**
	 * Create the panel that contains the "To" text and destination selection
	 * combo box.
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createToPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(7, 1, 7, 10);
		// Add To label first
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.insets = new Insets(5, 10, 5, 10);
		c2.weightx = 100;
		ASPanel p_to_label = new ASPanel(new GridBagLayout());
		p_to_label.add(l_to = new ASLabel("To:", ASGUI.COLOR_TEXT_INACTIVE), c2);
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		c2.insets = new Insets(0, 0, 0, 0);
		p_to_label.add(new ASLabel(), c2);
		p.add(p_to_label, c);
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1000;
		c.insets = new Insets(7, 1, 7, 1);
		p.add(createDestinationSelectPanel(), c);
		return p;

	}

	/**
	 * Create the destination select mode panel with the initially hidden and disabled
	 * "Mirror paths" and "Browse" radio buttons.
	 * @return Created ASPanel instance.
	 */
	private ASPanel createDestinationSelectModePanel() {
		p_destination_select_mode_panel = new ASPanel(new GridBagLayout()); 
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// The button group makes mirror and browse exclusive. Both start hidden and disabled until
		// updateViewPanelChild evaluates the destination.
		ButtonGroup bg = new ButtonGroup(); 
		p_destination_select_mode_panel.add(rb_mirror_paths = new ASRadioButton("Mirror paths"), c); 
		rb_mirror_paths.addActionListener(this);
		rb_mirror_paths.setVisible(false);
		rb_mirror_paths.setEnabled(false);
		bg.add(rb_mirror_paths); 
		p_destination_select_mode_panel.add(rb_browse = new ASRadioButton("Browse:"), c); 
		rb_browse.addActionListener(this);
		rb_browse.setVisible(false);
		rb_browse.setEnabled(false);
		bg.add(rb_browse); 
		c.weightx = 100; 
		c.gridwidth = GridBagConstraints.REMAINDER; 
		p_destination_select_mode_panel.add(new ASLabel(), c); 
		
		return p_destination_select_mode_panel; 
	}

	
	
	
	/**
	 * Create the right panel, holding the (initially hidden) middle panel and the right sub panel.
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createRightPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2
				+ ASWindow._space_addon);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		// The middle column holds the submit controls. It stays hidden until a transfer-type mode
		// is set.
		p.add(p_middle = createMiddlePanel(), c);
		p_middle.setVisible(false);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(createRightSubPanel(), c);
		return p;
	}

	/**
	 * Create the panel to contain direct computer resource "render".
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createComputePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon,
				2 + ASWindow._space_addon);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1; 
		p.add(createComputeFileListPanel(), c); 
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(p_compute_input = createComputeInputPanel(), c);
		// Inputs stay hidden until a compute file is listed.
		p_compute_input.setVisible(false); 
		return p;
	}

	/**
	 * Create the panel with the file drop area, browse buttons and the list of files to render.
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createComputeFileListPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		p.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
		// Dashed border around the drop area
		p.setBorder(BorderFactory.createDashedBorder(ASGUI.COLOR_TEXT_DISABLED, 10, 10));
		p.setOpaque(true);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints(); 
		c.gridheight = GridBagConstraints.REMAINDER; 
		c.weighty = 100; 
		c.weightx = 100; 
		// Add drop target for files to render
		p_drop_label_compute = new ASPanel(new GridBagLayout());
		// Drops on the render area go through importFiles, which in render mode fills the compute
		// list.
		new FileDrop(p_drop_label_compute, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
			public void filesDropped(final java.io.File[] files) {
				// Run later on the event dispatch thread
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (files.length == 0) {
							ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files to import!");
							return;
						}; 
						ArrayList<ASFile> result = new ArrayList<ASFile>(); 
						for (File file : files) {
							result.add(new ASFile(file));
						}
						importFiles(result, true); 
					}
				});
			}
		});
		// Subpanel to render label contents
		p_drop_label_compute.setOpaque(false); 
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints(); 
		c2.gridheight = GridBagConstraints.REMAINDER; 
		c2.weightx = 50;
		p_drop_label_compute.add(new ASLabel(), c2); 
		c2.weightx = 1;
		ASPanel p_center = new ASPanel(new GridBagLayout());
		GridBagConstraints c3 = ASGUI.createDefaultGridbagconstraints();
		c3.gridwidth = GridBagConstraints.REMAINDER;
		c3.fill = GridBagConstraints.NONE;
		c3.anchor = GridBagConstraints.CENTER;
		c3.weightx = 100;
		c3.insets.bottom = 5; 
		ASLabel l_drop = new ASLabel("Drop files to render here... ", ASGUI.getIxtaroIcon("dragndrop_s"), ASGUI.COLOR_TEXT_INACTIVE); 
		p_center.add(l_drop, c3); 
		ASLabel l_or = new ASLabel("or", ASGUI.COLOR_TEXT_INACTIVE); 
		p_center.add(l_or, c3); 
		// Button bar panel
		ASPanel p_buttons = new ASPanel();
		b_compute_browse_input_local = new ASButton("Browse " + ASUtil.getHostname(), ASGUI.getMatIcon("laptop"),
				ASGUI.COLOR_ACTION);
		b_compute_browse_input_local
				.setToolTipText("Choose file(s) to render on your local computer, will be uploaded together with dependencies before render is started.");
		b_compute_browse_input_local.addActionListener(this);
		p_buttons.add(b_compute_browse_input_local, c3);
		b_compute_browse_input_remote = new ASButton("Browse Storage", ASGUI.getMatIcon("database"), ASGUI.COLOR_IXTARO);
		b_compute_browse_input_remote.addActionListener(this);
		b_compute_browse_input_remote.setToolTipText("Choose file(s) to render on "+ASCommon.getWorkspaceName()+" storage.");
		p_buttons.add(b_compute_browse_input_remote, c3);
		c3.gridheight = GridBagConstraints.REMAINDER;
		p_center.add(p_buttons, c3);
		p_drop_label_compute.add(p_center, c2);
		// Add some weightx
		c2.weightx = 50;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_drop_label_compute.add(new ASLabel(), c2); 
		
		
		p.add(p_drop_label_compute, c); 
		l_compute_files = new ASList(new DefaultListModel()); 
		p.add(l_compute_files, c);

		l_compute_files.addListSelectionListener(this); 
		l_compute_files.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Unlike the import list, this renderer calls toStringHR() without arguments.
		l_compute_files.setCellRenderer(new ListCellRenderer<ASFile>() {
			@Override
			public Component getListCellRendererComponent(JList<? extends ASFile> list, ASFile value, int index,
					boolean isSelected, boolean cellHasFocus) {
				ASLabel result;
				if (value.path_abs != null) {
					result = new ASLabel(value.path_abs);
				} else {
					result = new ASLabel(value.toStringHR());
				}
				if (isSelected) {
					result.setOpaque(true);
					result.setBackground(ASGUI.COLOR_SELECTED);
				}
				ASGUI.setComponentFont(result, ASGUI.getFontName(1), 0, 0); 
				return result;
			}
		});
		l_compute_files.setVisible(false);
		// Add button panel to clear list contents
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		p_compute_files_buttons = new ASPanel(new GridBagLayout());
		p_compute_files_buttons.setOpaque(false);
		GridBagConstraints c_buttonbar = ASGUI.createDefaultGridbagconstraints();
		c_buttonbar.gridwidth = GridBagConstraints.REMAINDER;
		c_buttonbar.weighty = 100; 
		p_compute_files_buttons.add(new ASLabel(), c_buttonbar);
		c_buttonbar.weighty = 1; 
		c_buttonbar.gridheight = GridBagConstraints.REMAINDER;
		p_compute_files_buttons.add(b_remove_compute_files = new ASButton(1, "Clear", ASGUI.getMatIcon("clear", 14),
				ASGUI.COLOR_ERROR_BG), c_buttonbar);
		b_remove_compute_files.addActionListener(this);
		ASGUI.setComponentDimensions(b_remove_compute_files, 90, 24);
		p.add(p_compute_files_buttons, c);
		// The clear bar stays hidden until files are listed.
		p_compute_files_buttons.setVisible(false);
		return p;
	}

	private ASPanel createComputeInputPanel() {
		ASPanel p_content_inputs = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 10, 5, 10);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.weighty = 1.0;
		c.gridheight = 1;

		cb_parse_input = new ASCheckBox("Parse input for dependencies", false);
		p_content_inputs.add(cb_parse_input, c);
		cb_parse_input.setVisible(false); // Note temp hide

		// onComputeFileImported refills this combo with a null first entry. The renderer draws an
		// empty panel for it.
		cb_compute_engines = new ASComboBox(new DefaultComboBoxModel());
		cb_compute_engines.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -2101217340379200537L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				ASPanel result = new ASPanel(new GridBagLayout());
				if (value != null) {
					JSONObject engine = (JSONObject) value;
					GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
					c.insets = new Insets(5, 10, 5, 5);

					result.setOpaque(true);
					result.setBackground(ASGUI.COLOR_BACKGROUND);

					c.gridheight = GridBagConstraints.REMAINDER;
					c.weighty = 100;
					ASLabel l;
					result.add(l = new ASLabel(ASUtil.jsonGetString(engine, "code")), c);
					ASGUI.setComponentFont(l, null, 1, 2);
					c.weightx = 100;
					result.add(new ASLabel(), c);
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.weightx = 1;
					result.add(
							l = new ASLabel(ASUtil.jsonGetString(engine, "description"), ASGUI.COLOR_TEXT_DISABLED), c);
					ASGUI.setComponentFont(l, null, 2, -1);
				}
				return result;
			}
		});
		cb_compute_engines.addItemListener(this);
		ASGUI.setComponentFont(cb_compute_engines, ASGUI.getFontName(1), 1, 3);
		cb_compute_engines.setOpaque(false);
		p_content_inputs.add(ASGUI.createFormPanel(l_select_engine = new ASLabel("Select engine:"), cb_compute_engines,
				Integer.MAX_VALUE), c);

		// Temp hide:
		l_parsing_compute_input = new ASLabel();
		l_parsing_compute_input.setVisible(false);
		p_content_inputs.add(l_parsing_compute_input, c);

		p_compute_custom_parameters = new ASPanel(new GridBagLayout());
		p_compute_custom_parameters.setVisible(false);
		p_content_inputs.add(p_compute_custom_parameters, c);

		p_compute_range = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		// The item order must match the indexes parseInput selects: auto 0, always 1, platform 2,
		// never 3.
		cb_compute_input_conversion = new ASComboBox(new String[] { "auto", "always", "platform", "never" });
		cb_compute_input_conversion.setToolTipText("<html>" + "<ul>" + "\t<li><code>auto</code> (default); "
				+ "If local mapped share paths is configured: <code>always</code>, "
				+ "or if different operating system: <code>platform</code>.</li>" + "   "
				+ "<li><code>always</code>; Convert input files if not a binary format.</li>"
				+ "   <li><code>platform</code>; Convert input file when switching operating system platform only."
				+ "</li>" + "   <li><code>never</code>; Do not touch input file(s).</li>" + "</ul></html>");
		cb_compute_input_conversion.addItemListener(this);
		cb_compute_input_conversion.setOpaque(false);
		p_compute_range.add(ASGUI.createFormPanel("Input file path conversion:", cb_compute_input_conversion), c2);

		p_compute_range.add(ASGUI.createFormPanel("Split mode:"), c2);
		ButtonGroup bg_enable_range = new ButtonGroup();
		rb_compute_single = new ASRadioButton("Single task");
		rb_compute_single.setToolTipText("Compute file on one node without specifying a frame range -"
				+ " no split into ranges.");
		bg_enable_range.add(rb_compute_single);
		rb_compute_single.addActionListener(this);
		p_compute_range.add(rb_compute_single, c2);
		rb_compute_split = new ASRadioButton("Split into buckets and distribute across render nodes");
		rb_compute_split.setToolTipText("Compute only the items/frames specified. "
				+ "Examples: '1001' - one frame, '1001-1010' - a range, '1001 1010-1020' - a single frame and a range.");
		// Split mode is the default, and submit reads the range fields only while it is selected.
		rb_compute_split.setSelected(true);
		bg_enable_range.add(rb_compute_split);
		rb_compute_split.addActionListener(this);
		p_compute_range.add(rb_compute_split, c2);
		// The engine's default_range is read at creation, and '1001-1100' applies while no engine
		// is selected.
		tf_compute_range = new ASTextField(getEngineSetting("default_range", "1001-1100"));
		tf_compute_range.setToolTipText("On the forms '<start>-<end>', '<frame1> <frame2> ..', "
				+ "'<start>-<end>x<by>', or combination hereof.");
		p_compute_range.add(p_compute_range_input = ASGUI.createFormPanel("Frame range:", tf_compute_range,
				Integer.MAX_VALUE), c2);
		tf_compute_range_high_prio = new ASTextField("");
		tf_compute_range_high_prio
				.setToolTipText("Choose which frames to process before frames above - will be given task priority 500.");
		c2.gridheight = GridBagConstraints.REMAINDER;
		p_compute_range.add(p_compute_range_high_input = ASGUI.createFormPanel("High prio frame range:",
				tf_compute_range_high_prio, Integer.MAX_VALUE), c2);
		p_content_inputs.add(p_compute_range, c);
		p_compute_range.setVisible(false);

		p_compute_profiles = new ASPanel(new GridBagLayout());
		c2 = ASGUI.createDefaultGridbagconstraints();
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		cb_compute_profiles = new ASComboBox(new DefaultComboBoxModel());
		cb_compute_profiles.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -2101217340379200537L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Items come from getComputeProfiles and are never null there.
				JSONObject profile = (JSONObject) value;
				ASPanel result = new ASPanel(new GridBagLayout());

				GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
				c.insets = new Insets(5, 5, 5, 5);

				result.setOpaque(true);
				result.setBackground(ASGUI.COLOR_BACKGROUND);

				c.gridheight = GridBagConstraints.REMAINDER;
				c.weighty = 100;
				ASLabel l;
				result.add(l = new ASLabel(ASUtil.jsonGetString(profile, "name")), c);
				ASGUI.setComponentFont(l, null, 1, 1);
				c.weightx = 100;
				result.add(new ASLabel(), c);
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 1;
				result.add(l = new ASLabel(ASUtil.jsonGetString(profile, "description"), ASGUI.COLOR_TEXT_DISABLED), c);
				ASGUI.setComponentFont(l, null, 2, -1);
				return result;
			}
		});
		cb_compute_profiles.setToolTipText("Choose the transcode profile");
		cb_compute_profiles.addItemListener(this);
		cb_compute_profiles.setOpaque(false);
		p_compute_profiles.add(ASGUI.createFormPanel("Profile:", cb_compute_profiles, Integer.MAX_VALUE), c2);
		p_compute_profiles.add(ASGUI.createFormPanel("Arguments:", ta_compute_profile_arguments = new ASTextArea(),
				Integer.MAX_VALUE), c2);
		ta_compute_profile_arguments.setRows(3);
		ta_compute_profile_arguments.setWrapStyleWord(true);
		ta_compute_profile_arguments.setLineWrap(true);
		ASGUI.setComponentFont(ta_compute_profile_arguments, ASGUI.getFontName(1), -1, -1);
		// The arguments are only shown, since the profile defines them.
		ta_compute_profile_arguments.setEditable(false);
		ta_compute_profile_arguments.setVisible(false);
		ta_compute_profile_arguments.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
		ASGUI.setComponentDimensions(ta_compute_profile_arguments, 500,
				ta_compute_profile_arguments.getPreferredSize().height);
		p_content_inputs.add(p_compute_profiles, c);
		p_compute_profiles.setVisible(false);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p_content_inputs.add(new ASLabel(), c);

		return p_content_inputs;
	}

	private ASJobEditPanel createSettingsPanel() {
		ASCommon.debug(new StringBuilder("createSettingsPanel() getMode(): ").append(getMode()).toString());
		// Transfer modes bind the panel to the built-in transfer engine, and render mode binds it
		// to whichever engine is selected at the time. The method is called again on engine change
		// and when leaving render mode, replacing jep each time.
		if (getMode() != MODE_COMPUTE) {
			jep = new ASJobEditPanel(ASWindow.getWindow(), null, false, false, new ASObjectGetter() {
				public Object get() {
					return ASCommon.ENGINE_BUILTIN_TRANSFER;
				}
			}, true);
		} else {
			jep = new ASJobEditPanel(ASWindow.getWindow(), null, true, false, new ASObjectGetter() {
				public Object get() {
					return getEngineName();
				}
			}, true);
		}
		return jep;
	}

	private ASPanel createFooterPanel() {
		p_footer = new ASPanel(new GridBagLayout());
		p_footer.setOpaque(true);
		p_footer.setBackground(ASGUI.COLOR_BACKGROUND);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 5, 3, 5);
		c.weightx = 1;

		p_footer.add(b_cancel_submit = new ASButton("Cancel", ASGUI.getMatIcon("close"), ASGUI.COLOR_CANCEL), c);
		b_cancel_submit.addActionListener(this);
		b_cancel_submit.setVisible(false);

		c.weightx = 50;
		p_footer.add(new ASLabel(), c);

		c.weightx = 1;
		ASLabel l;
		p_footer.add(p_switch_to_dialog = ASGUI.createFormPanel(
				l = new ASLabel(
						"<html><a style='color: rgb(88, 88, 88);' href='#'>Switch to dialog submitter</a></html>",
						ASGUI.getMatIcon("web_asset", ASGUI.COLOR_TEXT_SUBTLE)),
				new ASLabel()), c);
		l.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Settings are closed first, since while they are open a header button click only
				// closes them.
				b_settings_footer.doClick();
				// 0 is SUBMITTER_MODE_STANDARD, which makes the download and upload buttons open
				// quick dialogs.
				ASCommon.getUser().setSetting("submitter-mode", 0);
				// Re-enter download or upload mode so the dialog submitter takes over
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (getMode() == MODE_DOWNLOAD) {
							// The button is enabled before doClick, because doClick on a disabled
							// button fires no action.
							b_download.setEnabled(true);
							ASWindow.getWorkView().b_download.doClick();
						} else if (getMode() == MODE_UPLOAD) {
							b_upload.setEnabled(true);
							ASWindow.getWorkView().b_upload.doClick();
						}
					}
				});
			}
		});
		p_switch_to_dialog.setVisible(false);

		c.weightx = 50;
		p_footer.add(new ASLabel(), c);

		c.weightx = 1;
		p_footer.add(b_settings_footer = new ASButton("Settings", ASGUI.getMatIcon("settings", 16), ASGUI.COLOR_ACTION),
				c);
		b_settings_footer.addActionListener(this);
		b_settings_footer.setTransparentBackground(false);
		ASGUI.setComponentDimensions(b_settings_footer, 150, 25);

		c.insets.right = 10;
		p_footer.add(b_show_submit_json_lower = new ASButton("JSON"), c);
		b_show_submit_json_lower.setTransparentBackground(true);
		b_show_submit_json_lower.setForeground(ASGUI.COLOR_ACTION);
		b_show_submit_json_lower.setBorder(null);
		b_show_submit_json_lower.addActionListener(this);
		b_show_submit_json_lower.setVisible(false);

		c.insets.right = 2;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_footer.add(b_submit_lower = new ASButton("Submit"), c);
		b_submit_lower.setVisible(false);
		b_submit_lower.setBackground(ASGUI.COLOR_SUCCESS);
		b_submit_lower.setBackgroundHovered(ASGUI.COLOR_SUCCESS_HOVER);
		b_submit_lower.addActionListener(this);
		b_submit_lower.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Explains a disabled lower submit: first a missing compute file, otherwise a
				// missing engine or range.
				if (!b_submit_lower.isEnabled()) {
					if (l_compute_files.getModel().getSize() == 0) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"Please drag and drop the file to render on ixtaro!");
					} else {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"Please select which engine to use and frame range!");
					}
				}
			}
		});
		ASGUI.setComponentDimensions(b_submit_lower, 180, b_submit_lower.getPreferredSize().height);

		return p_footer;
	}

	@Override
	public void whatToFetch(JSONObject result) {
		// Sources and destinations are requested together, and only when doReloadSources allows
		// it.
		if (doReloadSources()) {
			result.put("sources", true);
			result.put("destinations", true);
		}
	}

	@Override
	public void onClientData(JSONObject gui_data) {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug(new StringBuilder("ASWorkView::onClientData(..) date_failsafe_reload_data: ")
					.append(date_failsafe_reload_parties).toString());
		}
		// Pushed parties are taken only when no reload is pending. Afterwards ASUtil.future(120)
		// blocks further pushes until that time passes or reload is clicked.
		if (gui_data.containsKey("sources") && date_failsafe_reload_parties == null) {
			if (ASCommon.isThreadDEBUG()) {
				ASCommon.debug(new StringBuilder("{").append(Thread.currentThread().getName())
						.append("} ASWorkView::onClientData::update_lock; Aquire.").toString());
			}
			try {
				// The lists are handed over under the inherited update_lock.
				synchronized (update_lock) {
					if (ASCommon.isThreadDEBUG()) {
						ASCommon.debug(new StringBuilder("{").append(Thread.currentThread().getName())
								.append("} ASWorkView::onClientData::update_lock; Got.").toString());
					}
					new_sources = (ArrayList) gui_data.get("sources");
					new_destinations = (ArrayList) gui_data.get("destinations");
					date_failsafe_reload_parties = ASUtil.future(120);
				}
			} finally {
				if (ASCommon.isThreadDEBUG()) {
					ASCommon.debug(new StringBuilder("{").append(Thread.currentThread().getName())
							.append("} ASWorkView::onClientData::update_lock; Released.").toString());
				}
			}
			// While minimised the new lists wait for the next update.
			if (!isMinimized()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b_reload_parties.setIcon(ASGUI.getMatIcon("refresh"));
						b_flip_parties.setEnabled(true);
						updateViewPanel();
					}
				});
			}
		}
		// Titles and media modes (1, 2) pass the heartbeat on to the vault.
		if ((this.mode == 1 || this.mode == 2) && p_vault != null) {
			p_vault.heartbeat();
		}
	}

	@Override
	public void heartbeat() {
		if (bp_source != null)
			bp_source.heartbeat();
		if (bp_destination != null)
			bp_destination.heartbeat();
	}

	@Override
	public void setMode(int mode, boolean on_init) {
		ASCommon.debug(new StringBuilder("ASWorkView::setMode(").append(mode).append(",").append(on_init)
				.append("); current: ").append(getMode()).toString(), true);

		// 6 is MODE_PUBLISH. Switching there is refused when the workspace has publish disabled,
		// and the current mode stays.
		if (mode == 6 && !ASCommon.getWorkspace().publishEnabled()) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(),
					new StringBuilder("Publish is disabled @ workspace ")
							.append(ASCommon.getWorkspace().getName()).append("!").toString(),
					"Publish");
			return;
		}

		// prev_mode is kept for updateViewPanelChild, which uses it to reset the browser split and
		// to rebuild settings after render mode.
		prev_mode = getMode();
		this.mode = mode;

		// Pick the source mode that fits the new mode
		int new_source_mode = source_mode;
		if (getMode() != MODE_PUBLISH && getMode() != MODE_COMPUTE) {
			// Download and transfer always browse, and any other transfer mode leaves import.
			// Publish and render always import.
			if (source_mode == SOURCE_MODE_IMPORT || getMode() == MODE_DOWNLOAD || getMode() == MODE_TRANSFER) {
				new_source_mode = SOURCE_MODE_BROWSE;
			}
		} else {
			new_source_mode = SOURCE_MODE_IMPORT;
		}
		if (new_source_mode != source_mode) {
			setSourceMode(new_source_mode);
		}

		// Party lists are emptied on every non-render mode change, and the reload click below
		// fills them again.
		if (getMode() != MODE_COMPUTE) {
			cbm_source.removeAllElements();
			cbm_destination.removeAllElements();
			if (sp_compute.isEnabled()) {
				sp_browser.setEnabled(true);
				sp_compute.setEnabled(false);
			}
		} else {
			// Entering render mode clears earlier compute files together with the selected engine.
			b_remove_compute_files.doClick();
			sp_browser.setEnabled(false);
			sp_compute.setEnabled(true);
			sp_settings.setEnabled(false);
		}
		dest_search_mode = false;

		updateViewPanel();

		// Stored so the mode is restored on the next start. The legacy submit-mode key is removed
		// once the new one exists.
		ASCommon.getWorkspace().setSetting("browse-mode", String.valueOf(getMode()));

		if (ASCommon.getWorkspace().hasSetting("submit-mode")) {
			ASCommon.getWorkspace().removeSetting("submit-mode");
		}

		if (getMode() != MODE_COMPUTE) {
			b_reload_parties.doClick();
		}

		// Maximize
		if (isMinimized() && !on_init) {
			b_maximize.doClick();
			ASWindow.getWindow().restoreSplitRatio();
		}

		if (p_vault != null) {
			p_vault.workModeSet(mode);
		}
		// The second check covers on_init, where the branch above is skipped.
		if (isMinimized()) {
			b_maximize.doClick();
		}
	}

	void setSourceMode(int source_mode) {
		ASCommon.debug(
				new StringBuilder("ASWorkView::setSourceMode(").append(source_mode).append("); current: ").append(this.source_mode).toString());
		this.source_mode = source_mode;
		ASCommon.getWorkspace().setSetting("source_mode", String.valueOf(this.source_mode));
	}

	public ASParty getSourceParty() {
		return (ASParty) cbm_source.getSelectedItem();
	}

	/**
	 * Import mode returns the whole import list and ignores the selection. Browse mode returns the
	 * browser selection, or an empty list before the browser exists.
	 */
	public ArrayList<ASFile> getSelectedFiles() {
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		if (source_mode != SOURCE_MODE_BROWSE) {
			DefaultListModel<ASFile> lm = (DefaultListModel) l_source_imported.getModel();
			for (int idx = 0; idx < lm.getSize(); idx++) {
				result.add(lm.getElementAt(idx));
			}
			return result;
		} else {
			if (bp_source != null)
				result = bp_source.getResult();
		}
		return result;
	}

	public ASParty getDestinationParty() {
		ASParty retval = null;
		if (cb_destination.getSelectedItem() != null)
			retval = (ASParty) ((ASPartyComboBoxModel) cb_destination.getModel()).getSelectedItem();
		// The empty placeholder entry counts as no destination.
		if (retval != null && retval instanceof ASPartyEmpty)
			retval = null;
		return retval;
	}

	public ArrayList<ASParty> getDestinationParties(boolean validate) {
		// The list currently holds at most the one selected destination.
		ArrayList<ASParty> result = new ArrayList<ASParty>();

		ASParty party_destination = getDestinationParty();
		if (party_destination != null) {
			result.add(party_destination);
		}

		return result;
	}

	/**
	 * Classifies a local path: 1/2 = volume/share @ main site, 3/4 = volume/share @ site,
	 * 5/6 = local volume/share, 7 = local.
	 */
	public static int determineLocalSourceOrigin(String path) {
		int result = -1;
		ASFile tp = ASFile.identifyPath(path, ASWindow.getWindow().getClient());
		if (tp.volume != null || tp.share != null) {
			// VPN paths count as a main-site volume (1) for non-standard users even when they are
			// on a share, and as local (7) for standard users.
			if (tp.is_vpn) {
				result = !ASCommon.standardRole() ? 1 : 7;
			} else if (ASCommon.standardRole()) {
				// Standard users never get site-level origins, so their paths are a local share
				// (6) or a local volume (5).
				result = tp.share != null ? 6 : 5;
			} else {
				JSONObject site = ASCommon.getWorkspace().getSite(true);
				if (site != null && ASUtil.jsonGetBool(site, "main")) {
					result = tp.share != null ? 2 : 1;
				} else if (site != null && !ASUtil.jsonGetString(site, "code").equalsIgnoreCase("roaming")
						&& !tp.resolved_from_mapped_shares) {
					// Non-main sites that are not roaming give site origins only when the path was
					// not resolved from locally mapped shares. Everything else, including a
					// missing site, is a local share or volume.
					result = tp.share != null ? 4 : 3;
				} else {
					result = tp.share != null ? 6 : 5;
				}
			}
		}
		// Paths outside any known volume or share end up as local (7).
		if (result == -1) {
			result = 7;
		}
		ASCommon.debug("determineSourceOrigin(" + path + ") = " + result + " (" + strSourceOrigin(result) + ")");
		return result;
	}

	private static String strSourceOrigin(int source_origin) {
		// Debug label for an origin. 99 and any unknown value fall through to the question-mark
		// form.
		if (source_origin == -1) {
			return "undefined";
		}
		if (source_origin == 7) {
			return "local";
		}
		if (source_origin == 1) {
			return "volume @ main site";
		}
		if (source_origin == 2) {
			return "share @ main site";
		}
		if (source_origin == 3) {
			return "volume @ site";
		}
		if (source_origin == 4) {
			return "share @ site";
		}
		if (source_origin == 5) {
			return "local volume";
		}
		if (source_origin == 6) {
			return "local share";
		}
		return "?source_origin:" + source_origin + "?";
	}

	public void setSourceOrigin(int source_origin) {
		ASCommon.debug("setSourceOrigin(" + source_origin + ") was: " + this.source_origin);
		int prev_source_origin = this.source_origin;
		this.source_origin = source_origin;
		// Switching between local and non-local origin invalidates the parties reload timestamp
		if ((prev_source_origin == 7) != (this.source_origin == 7)) {
			// With the timestamp cleared, the next poll asks for parties again and onClientData
			// accepts them. This matters because the party lists are synced with the 'origin is
			// local' flag that just flipped.
			this.date_failsafe_reload_parties = null;
		}
	}

	boolean isImporting() {
		// Counts as importing only in import mode with at least one listed file.
		if (this.source_mode == SOURCE_MODE_IMPORT && this.l_source_imported.getModel().getSize() > 0) {
			return true;
		}
		return false;
	}

	boolean partiesLocked(boolean warn) {
		// Source and destination may not change while imported files are listed, because
		// importFiles selected the source to match them.
		if (this.isImporting()) {
			if (warn) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(),
						"Cannot change source or destination at this stage, please remove dropped/imported files!",
						"Submit");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isCloseable() {
		return true;
	}

	public int getLocality(ASParty party) {
		// Locality codes are -1 for no party, 1 for workspace, 2 for site, 3 for user,
		// SCOPE_ENUM_CLIENT for a remote client and 0 for this computer. getStartPath treats 0 as
		// local and 1 as workspace, and a changed value recreates the browser.
		if (party == null) {
			return -1;
		}
		if (party.type == ASParty.SCOPE_ENUM_WORKSPACE) {
			return 1;
		}
		if (party.type == ASParty.SCOPE_ENUM_SITE) {
			return 2;
		}
		if (party.type == ASParty.SCOPE_ENUM_USER) {
			return 3;
		}
		if (party.type == ASParty.SCOPE_ENUM_CLIENT && !party.local) {
			return ASParty.SCOPE_ENUM_CLIENT;
		}
		return 0;
	}

	public int getSourceLocality() {
		return this.getLocality(this.getSourceParty());
	}

	public int getDestinationLocality() {
		return this.getLocality(this.getDestinationParty());
	}

	public boolean destinationIsSelected() {
		// Requires a source, a non-empty selection and a destination. Publish then needs every
		// entry ready, mirror needs only its enabled and selected button, and browse needs a
		// browsed destination.
		if (this.getSourceParty() == null) {
			ASCommon.debug("destinationIsSelected; No source party selected!");
			return false;
		}
		ArrayList<ASFile> selected_files = this.getSelectedFiles();
		if (selected_files != null && selected_files.size() != 0) {
			if (this.getDestinationParty() == null) {
				ASCommon.debug("destinationIsSelected; No destination party selected!");
				return false;
			}
			if (this.getMode() == MODE_PUBLISH) {
				if (this.p_publish_entries.getComponentCount() == 0) {
					ASCommon.debug("destinationIsSelected; No publish entries!");
					return false;
				}
				// Last component is the filler label
				for (int idx = 0; idx < this.p_publish_entries.getComponentCount() - 1; idx++) {
					if (!((ASPublishEntryPanel) this.p_publish_entries.getComponent(idx)).ready) {
						ASCommon.debug("destinationIsSelected; All publish entries are not ready!");
						return false;
					}
				}
				return true;
			}
			if (this.rb_mirror_paths.isEnabled() && this.rb_mirror_paths.isSelected()) {
				return true;
			}
			if (this.rb_browse.isEnabled() && this.rb_browse.isSelected()) {
				ArrayList<ASFile> selected_destinations = this.bp_destination.getResult();
				boolean retval = selected_destinations != null && selected_destinations.size() > 0;
				if (!retval) {
					ASCommon.debug("destinationIsSelected; No destination selected!");
				}
				return retval;
			}
			ASCommon.debug("destinationIsSelected; Unable to evaluate!");
			return false;
		}
		ASCommon.debug("destinationIsSelected; No source party selected!");
		return false;
	}

    protected void updateDestinationSearchList() {
		// Matches the party code as a case-insensitive substring. An empty term lists every entry
		// with a code, and entries without a code never appear. A new model is set each time.
		String search_term = this.tf_destination_search.getText().toLowerCase();
		ArrayList<ASParty> appendable = new ArrayList<ASParty>();
		DefaultListModel<ASParty> model = new DefaultListModel<ASParty>();
		for(int idx = 0; idx<this.cbm_destination.getSize(); idx++) {
			ASParty tp = this.cbm_destination.getElementAt(idx);
			if(tp.code!=null && tp.code.toLowerCase().indexOf(search_term)>-1) {
				model.addElement(tp);
			}
		}
		this.l_destination_search.setModel(model);
    }

    /**
     * Appends a JSON description of f to files and returns its size in bytes. Only the top-level
     * call carries the task id. A directory's size is the sum of its children, and a zero size is
     * left out. A folder with files of 10 and 20 bytes yields size 30 with two child entries. A
     * directory that cannot be listed counts as empty.
     */
    private long recursiveAddFiles(ArrayList<JSONObject> files, java.io.File f, String task_id) {
		JSONObject file = new JSONObject();
		if(task_id!=null) {
			file.put("id", task_id);
		}
		long size = 0;
		file.put("filename", f.getName());
		file.put("is_dir", f.isDirectory());
		if(f.isDirectory()) {
			ArrayList<JSONObject> child_files = new ArrayList<JSONObject>();
			java.io.File[] farr = f.listFiles();
			if(farr != null) {
				for(java.io.File element : farr) {
					size += this.recursiveAddFiles(child_files, element, null);
				}
			}
			if(child_files.size() > 0) {
				file.put("files", child_files);
			}
		} else {
			size = f.length();
		}
		if(0 < size) {
			file.put("size", size);
		}
		files.add(file);
		return size;
	}

	/**
	 * Sends the dropped publish candidates to the server for validation. The returned publish info
	 * is then attached to each task, and accepted tasks become entry panels. The work runs inside
	 * a progress dialog, and the final dialogs and panel changes are posted to the event thread.
	 */
	public void preprocessPublishes(final ArrayList<ASTask> tasks) {
		ASCommon.debug("preprocessPublishes(" + tasks + ")");
		new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("unchecked")
					final DefaultListModel<ASFile> lm = (DefaultListModel<ASFile>) ASWorkView.this.l_source_imported.getModel();
					JSONObject event_data = new JSONObject();
					ArrayList<JSONObject> files = new ArrayList<JSONObject>();
					long total_size = 0;
					for(ASTask task : tasks) {
						// Each task's size is stored on the task itself and summed for the
						// request.
						long task_size = ASWorkView.this.recursiveAddFiles(files, new java.io.File(task.source.path_abs), task.id);
						task.size = task_size;
						total_size += task_size;
					}
					event_data.put("files", files);
					event_data.put("size", total_size);
					ASClient c = ASWindow.getWindow().getClient();
					if (c != null) {
						event_data.put("client", c.getID());
					}
					// Send request and confirm success
					ASCommon.debug("preprocessPublishes; sending request: " + event_data);
					JSONObject response = ASCommon.eventPUT("workspace/publish/preprocess", event_data, ASCommon.getWorkspace().getID());
					ASCommon.debug("preprocessPublishes; response: " + response);
					// checkResponse reports a failure itself. A false result falls through to the
					// handler below, which removes every task's file from the import list.
					if (ASGUI.checkResponse(response, "Could not preprocess publish over at " + ASCommon.getWorkspace().getName() + "!", "Publish")) {
						final JSONObject result = (JSONObject) response.get("result");
						// Each run overwrites the shared publish settings with what the server
						// returned.
						ASWorkView._publish_comment = ASUtil.jsonGetBool(result, "comment");
						ASWorkView._publish_comment_label = ASUtil.jsonGetString(result, "comment_label");
						if (ASWorkView._publish_comment_label == null) {
							ASWorkView._publish_comment_label = "Comment:";
						}
						ASWorkView._publish_statuses = null;
						String default_status = null;
						if (result.containsKey("statuses")) {
							ASWorkView._publish_statuses = (ArrayList<JSONObject>) result.get("statuses");
							// When several statuses carry a default key, the last one wins.
							for(JSONObject entry:ASWorkView._publish_statuses) {
								if(entry.containsKey("default")) {
									default_status = ASUtil.jsonGetString(entry, "value");
								}
							}
						}
						ASWorkView._publish_time_report = ASUtil.jsonGetBool(result, "time_report");
						ASWorkView._publish_metadata = ASUtil.jsonGetBool(result, "metadata");
				
						ASWorkView._publish_guidelines_html = null;
						if (result.containsKey("guidelines")) {
							ASWorkView._publish_guidelines_html = ASUtil.jsonGetString(result, "guidelines");
							if (ASWorkView.this.tp_publish_guidlines != null) {
								ASWorkView.this.tp_publish_guidlines.setText(ASWorkView._publish_guidelines_html);
							}
						}
						if (ASWorkView._publish_guidelines_html == null) {
							ASWorkView._publish_guidelines_html = "<html><body color='white'>Please enter required information for entries having a yellow warning triangle below.<br><br>Submit will available when all entries have been processed by you.</body></html>";
							
						}
						String warning_messages = "";
						final ArrayList<String>rejected_files = new ArrayList<String>();
						String valid_publish_ident = null;
						boolean has_valid_publish = false;
						ArrayList<JSONObject> entries = (ArrayList<JSONObject>) result.get("files");
						final ArrayList<ASTask> publish_tasks = new ArrayList<ASTask>();
						// Tasks are matched to response entries by id. A rejected entry, or a task
						// without any entry, is dropped from the import list. The rest gain
						// publish info, a destination path and possibly the default status.
						for (int idx = 0; idx < tasks.size(); idx++) {
							ASTask task = tasks.get(idx);
							ASPublishInfo pi = null;
							boolean remove_entry = false;
							String warning_message = null;
							for (int idx2 = 0; idx2 < entries.size(); idx2++) {
								JSONObject _entry = entries.get(idx2);
								if (ASUtil.jsonGetString(_entry, "id").equals(task.id)) {
									pi = new ASPublishInfo(_entry);
									if(ASUtil.jsonGetBool(_entry, "rejected")) {
										rejected_files.add(task.source.path_abs);
										warning_message = ASUtil.jsonGetString(_entry, "warning");
										remove_entry = true;
										
									} 
									break;
								}
							}
							if (pi == null) {
								remove_entry = true;
							}
							if (remove_entry) {
								// Remove backing entry
								for (int idx2 = 0; idx2 < lm.getSize(); idx2++) {
									if (lm.getElementAt(idx2).path_abs.equalsIgnoreCase(task.source.path_abs)) {
										lm.removeElementAt(idx2);
										break;
									}
								}
							}
							String default_ident = new java.io.File(task.source.path_abs).getName();
							if (remove_entry) {
								if(pi == null) {
									warning_message = "No publish data returned for '"+task.source.path_abs+"', ignoring!";
									rejected_files.add(task.source.path_abs);
								}
								// Messages are collected one per line as 'ident : warning', and
								// the file name is used when no ident came back.
								warning_messages += (warning_messages.length() > 0 ?  "\n": "")+(pi != null && pi.ident!=null? pi.ident: default_ident)+" : " + warning_message;
							} else {
								// The source's file name is the fallback ident.
								if (pi.ident == null) {
									pi.ident = default_ident;
								}
                                ASCommon.debug("   Storing publish info " + pi + " for task " + task);
								if (task.destination == null) {
									task.destination = new ASFile();
								}
								task.pi = pi;
								if(pi.path != null) {
									task.destination.path_abs = pi.path;
								}
								if (task.pi.warning_message != null) {
									task.warning_message = task.pi.warning_message;
									task.destination.placeholder = task.pi.warning_message;
									warning_messages += (warning_messages.length() > 0 ?  "\n": "")+pi.ident+" : " + task.pi.warning_message;
								} else {
									if(ASCommon.standardRole() && task.destination.path_abs != null) {
										task.destination.placeholder = "";
									}
								}
								if(ASWorkView._publish_statuses != null && pi.status==null && default_status!=null) {
									ASCommon.debug("preprocessPublishes; Applying default status '"+default_status+"' to "+pi.ident+".");
									pi.status = default_status;
								}
								// The first publishable ident later fills in the job code if that
								// is still empty.
								if(pi.can_publish || pi.can_upload) {
									has_valid_publish = true;
									if(valid_publish_ident == null && pi.can_publish) {
										valid_publish_ident = pi.ident;
									}
								}
								publish_tasks.add(task);
							}
						}
						final boolean has_valid_publish_ = has_valid_publish;
						final String valid_publish_ident_ = valid_publish_ident;
						final String warning_messages_ = warning_messages;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Rejections are reported first, and they end processing only when
								// nothing is left in the import list; otherwise the remaining
								// tasks are still added. Warnings, or the lack of any publishable
								// entry, ask for confirmation, and a result of 1 cancels.
								if(rejected_files.size()>0) {
									ASOptionPane.showMessageDialog(ASWindow.getWindow(), warning_messages_,
											"Sorry, " + rejected_files.size() + " file" + (1 < rejected_files.size() ? "s" : "") + " were rejected:", 0, true);
									if(lm.getSize()==0) {
										return;
									}
								} else if((!has_valid_publish_ || warning_messages_.length() > 0) && 
										ASOptionPane.showConfirmDialog(ASWindow.getWindow(), warning_messages_+"\n\n" + "Make sure you adhere "+ASCommon.getWorkspace().getName()+" naming conventions properly, proceed anyway?", 
												(!has_valid_publish_?"No versions could be identified for publish!":
													"Publish preprocess returned warning"+(1 < warning_messages_.length() ? "s" : ""))+".",
												2,true,300) == 1) {
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "Publish were cancelled...");
									return;
								}
								// Add tasks with publish information attached
								ASWorkView.this.addPublishTasks(publish_tasks);
								if(valid_publish_ident_!=null && ASWorkView.this.jep.aw_code.getValueAsString().trim().length()==0) {
									ASWorkView.this.jep.aw_code.setValue("Publish from " + ASWindow.getWindow().getClient().getCode() + ": " + valid_publish_ident_);	
								}
							}
						});
						return;
					}
					// Failed, report
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ASWindow.getNotificationPanel().showNotification(
									ASLogRecord.WARNING,
									"Preprocess of files failed @ " + ASCommon.getWorkspace().getName() + ", contact their systems admin for more help or use standard upload method for now.");
							// On failure each task's file is removed from the import list; only
							// the first case-insensitive path match is removed per task.
							for (ASTask task : tasks) {
								for (int idx2 = 0; idx2 < lm.getSize(); idx2++) {
									if (lm.getElementAt(idx2).path_abs.equalsIgnoreCase(task.source.path_abs)) {
										lm.removeElementAt(idx2);
										break;
									}
								}
							}
						}
					});

				} catch (Exception e) {
					ASCommon.warning(e);
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "An internal error occurred when preprocessing publish!", "Publish job", 0);
					// Any exception during preprocessing hides the whole view.
					ASWorkView.this.setVisible(false);
				}
			}
		}, "Pre-processing publish over at " + ASCommon.getWorkspace().getName() + "...");

	}

    /**
     * Appends entry panels for the given tasks after the existing ones. The last child of
     * p_publish_entries is always a filler label. That is why existing panels are collected only
     * up to count - 1, and why the filler is added again at the end. An empty task list changes
     * nothing.
     */
    protected void addPublishTasks(ArrayList<ASTask> tasks) {
		ASCommon.debug("addPublishTasks(" + tasks + ")");
		if (tasks.size() == 0) {
			return;
		}
		ArrayList<ASPublishEntryPanel> existing_panels = new ArrayList<ASPublishEntryPanel>();
		for (int idx = 0; idx < this.p_publish_entries.getComponentCount() - 1; idx++) {
			existing_panels.add((ASPublishEntryPanel) this.p_publish_entries.getComponent(idx));
		}
		this.p_publish_entries.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 2, 1);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Render existing ones
		for (ASPublishEntryPanel pep : existing_panels) {
			this.p_publish_entries.add(pep, c);
		}
		for (ASTask task : tasks) {
			this.p_publish_entries.add(new ASPublishEntryPanel(task, this), c);
		}
		// Append entry to cause scroll panel to fill control
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		this.p_publish_entries.add(new ASLabel(), c);
		this.tp_publish.setSelectedIndex(0);
		this.updateViewPanel();
	}

	/**
	 * Clears the engine selection, then keeps only engines that are not built in and are enabled.
	 * An engine without a status counts as enabled. Returns false, after telling the user, on a
	 * server message or when nothing is left.
	 */
	private boolean reloadComputeEngines() {
		ASWorkView._selected_compute_engine = null;
		JSONObject evt_data = new JSONObject();
		evt_data.put("workspace", ASCommon.getWorkspace().getID());
		JSONObject response = ASCommon.eventGET("engine/find", evt_data);
		ASCommon.debug("get engines response: " + response);
		if (response.containsKey("message")) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not load render engines from ixtaro! Details: " + response.get("message"));
			return false;
		}
		ASWorkView._compute_engines = new ArrayList<JSONObject>();
		for (int idx = 0; idx < ((ArrayList<JSONObject>) response.get("result")).size(); idx++) {
			JSONObject enginedata = ((ArrayList<JSONObject>) response.get("result")).get(idx);
			if (!ASUtil.jsonGetString(enginedata, "code").equals(ASCommon.ENGINE_BUILTIN_TRANSFER)
					&& !ASUtil.jsonGetString(enginedata, "code").equals(ASCommon.ENGINE_BUILTIN_UTILITY)
					&& !ASUtil.jsonGetString(enginedata, "code").equals(ASCommon.ENGINE_BUILTIN_DOCKER)
					&& !ASUtil.jsonGetString(enginedata, "code").equals(ASCommon.ENGINE_COMMON)
					&& (!enginedata.containsKey("status") || ASUtil.jsonGetString(enginedata, "status").equals("enabled"))) {
					ASWorkView._compute_engines.add(enginedata);
			}
		}

		if (ASWorkView._compute_engines.size() == 0) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No render engines configured or all is disabled!");
			return false;
		}
		return true;

	}

    /**
     * Builds the engine combo for the first compute file. Engines are filtered by the file
     * extensions in their settings, and when none match, all engines are offered. Returns false
     * only when engines could not be loaded.
     */
    private boolean onComputeFileImported() {
        if(_compute_engines==null) {
            if(!reloadComputeEngines()) return false;
        }
        ArrayList<JSONObject> filtered_compute_engines = _compute_engines;
        String filename = null;
        ASFile tp = l_compute_files.getModel().getElementAt(0);
        // Locality 1 marks a local file, whose name comes from the absolute path. A remote path
        // drops everything up to its first slash when that slash is not at position 0, so
        // 'proj/scenes/a.ma' becomes 'scenes/a.ma'.
        if(tp.locality == 1) {
            filename = new File(tp.path_abs).getName();
        }else{
            filename = tp.path;
            int idx = filename.indexOf("/");
            if(idx>0){
                filename = filename.substring(idx+1);
            }
        }
        int idx_dot = filename.lastIndexOf(".");
        if(idx_dot>0) {
            // The extension keeps its dot, so configured entries only match when written with the
            // dot. 'shot.MA' gives '.ma', which is compared case-insensitively with each
            // comma-separated entry, without trimming spaces.
            String extension = filename.substring(idx_dot).toLowerCase();
            filtered_compute_engines = new ArrayList<JSONObject>();
            for(int idx=0;idx<_compute_engines.size();idx++) {
                JSONObject engine_data = _compute_engines.get(idx);
                JSONObject config = ASUtil.jsonGetJSON(engine_data, "config");
                if(config!=null) {
                    JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
                    if(settings!=null&&settings.containsKey("filename_extensions")) {
                        String[] filename_extensions = ASUtil.jsonGetString(settings, "filename_extensions").split(",");
                        for(String item : filename_extensions) {
                            if(item.equalsIgnoreCase(extension)) {
                                filtered_compute_engines.add(engine_data);
                            }
                        }
                    }
                }
            }
        }
        if(filtered_compute_engines.size()==0) {
            filtered_compute_engines = _compute_engines;
        }
        @SuppressWarnings("unused")
        String[] listData = new String[1+filtered_compute_engines.size()];
        Collections.sort(filtered_compute_engines, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                return ASUtil.jsonGetString(o1, "code").compareTo(ASUtil.jsonGetString(o2, "code")); 
            }  
        });
        
        // The listener is detached while refilling, so the removals and additions do not reach
        // itemStateChanged.
        cb_compute_engines.removeItemListener(this);
        cb_compute_engines.removeAllItems();
        _selected_compute_engine = null;
        // The null first item stands for 'no engine', and itemStateChanged maps index 0 back to
        // null.
        cb_compute_engines.addItem(null);
        for(JSONObject engine : filtered_compute_engines) {
            cb_compute_engines.addItem(engine);
        }
        cb_compute_engines.addItemListener(this);
        cb_parse_input.setSelected(supportsInputParsing());
        // With several engines the null entry stays selected, and the user has to pick one. With
        // exactly one engine, index 1 selects it; the listener is attached again by then, so
        // engine setup runs at once.
        cb_compute_engines.setSelectedIndex(filtered_compute_engines.size() > 1 ? 0 : 1);
        return true;
    }
	
    /**
     * Returns files data objects as entered by user or 
     * parsed. Files (virtual) on shares or local files.
     * 
     * @see getComputeInputFile
     */
    private ArrayList<ASFile> getComputeInputFiles(){
        ArrayList<ASFile> result = new ArrayList<ASFile>();
        // Stays empty while no engine is selected, even when files are listed.
        if(_selected_compute_engine==null) return result;
        for(int idx=0;idx<l_compute_files.getModel().getSize();idx++) {
            result.add(l_compute_files.getModel().getElementAt(idx));
        }
        return result;
    }

    /**
	 * @see getComputeInputFiles
	 */
	private ASFile getComputeInputFile(){
	    // Returns the first listed file, or null when no engine is selected or no file is listed.
	    if(_selected_compute_engine == null) return null;
	    if(l_compute_files.getModel().getSize()==0) return null;
		return l_compute_files.getModel().getElementAt(0);
	}
	
	public String getEngineName() {
	    return ASUtil.jsonGetString(_selected_compute_engine, "code");
	}
	
	/**
	 * Never returns null. A missing config or missing settings yield an empty object, so every
	 * getEngineSetting overload falls back to its default.
	 */
	public JSONObject getEngineSettings() {
        JSONObject config = ASUtil.jsonGetJSON(_selected_compute_engine, "config");
        if(config != null) {
            JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
            if(settings != null) {
                return settings;
            }
        }
        return new JSONObject();
    }
	
	public int getEngineSetting(String name, int default_value) {
	    JSONObject settings = getEngineSettings();
	    if(settings.containsKey(name)) return ASUtil.jsonGetInt(settings, name);
	    return default_value;
	}
	
	public String getEngineSetting(String name, String default_value) {
        JSONObject settings = getEngineSettings();
        if(settings.containsKey(name)) return ASUtil.jsonGetString(settings, name);
        return default_value;
    }
	
	public boolean getEngineSetting(String name, boolean default_value) {
        JSONObject settings = getEngineSettings();
        if(settings.containsKey(name)) return ASUtil.jsonGetBool(settings, name);
        return default_value;
    }
	
	public JSONObject getEngineSetting(String name, JSONObject default_value) {
        JSONObject settings = getEngineSettings();
        if(settings.containsKey(name)) return ASUtil.jsonGetJSON(settings, name);
        return default_value;
    }
	
	/**
	 * Binary engines and binary inputs are never parsed for dependencies.
	 */
	public boolean supportsInputParsing() {
	    if(getEngineSetting("binary", false)) return false;
	    if(this.isBinaryFormat()) return false;
	    return true;
	}
	
	/**
	 * Engines support frame items unless their settings set items to false.
	 */
	public boolean supportsItems() {
        return getEngineSetting("items", true);
    }
	
	/**
	 * Off unless the engine sets multiple_inputs. When on, submit sends one task per listed file
	 * instead of a single input.
	 */
	public boolean supportsMultipleInputs() {
        return getEngineSetting("multiple_inputs", false);
    }
	
	/**
	 * The engine's binary flag is checked first, then the input's ending against
	 * binary_filename_extensions. That list is comma-separated and matched case-insensitively,
	 * without trimming. With '.abc,.usd' the file 'A.ABC' is binary. A non-empty list requires an
	 * input file to be present.
	 */
	public boolean isBinaryFormat() {
	    if(getEngineSetting("binary", false)) return true;
	    String s = getEngineSetting("binary_filename_extensions", "").trim();
	    if(s.length()>0) {
	        String[] binary_extensions = s.split(",");
	        String path_effective = getComputeInputFile().path_abs!=null ? getComputeInputFile().path_abs : getComputeInputFile().path;
	        for(String binary_extension :binary_extensions) {
	            if(path_effective.toLowerCase().endsWith(binary_extension.toLowerCase())) {
	               return true; 
	            }
	        }
	    }
	    return false;
	}
	
	/**
     * Returns the profiles of the engine settings, each with its name added.
     */
    protected ArrayList<JSONObject> getComputeProfiles() {
        // Turns the profiles map into a list, copying each profile and adding its key as name.
        // {"h264": {"arguments": "-x"}} becomes [{"name": "h264", "arguments": "-x"}]. Without a
        // profiles setting the list is empty.
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        
        JSONObject profiles = getEngineSetting("profiles", (JSONObject)null);
        if(profiles!=null) {
            Iterator <String> it = profiles.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                JSONObject profile_raw = (JSONObject)profiles.get(name);
                JSONObject profile = new JSONObject();
                profile.put("name", name);
                Iterator <String> pit = profile_raw.keySet().iterator();
                while (pit.hasNext()) {
                    String key = pit.next();
                    profile.put(key, profile_raw.get(key));
                }
                result.add(profile);
            }
        }
        return result;
    }
    
    /**
     * Adds one dependency per line after whatever the deps area already holds. parseInput clears
     * the area before parsing starts.
     */
    private void appendDeps(ArrayList<String> p_deps){
        ASCommon.debug("appendDeps("+p_deps.size()+")");
        String s = jep.ta_compute_deps.getText();
        if(p_deps!=null){
            for (String p_dep : p_deps) {
                s += p_dep+"\n";
            }
        }
        jep.ta_compute_deps.setText(s);
    }
    
    /**
     * Only engines whose name contains unreal-mrq-render get the level, sequence and preset
     * fields, and submit reads them under the same name test. The fields are recreated with their
     * default asset paths on every engine selection.
     */
    private void buildCustomParameters() {

        p_compute_custom_parameters.removeAll();
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        if(-1<getEngineName().toLowerCase().indexOf("unreal-mrq-render")) {
            p_compute_custom_parameters.add(ASGUI.createFormPanel("Map/level/scene:", tf_level = new ASTextField("/Game/MyLevel")), c);
            p_compute_custom_parameters.add(ASGUI.createFormPanel("Level Sequence:", tf_sequence = new ASTextField("/Game/NewLevelSequence")), c);
            p_compute_custom_parameters.add(ASGUI.createFormPanel("Render Preset Asset:", tf_preset = new ASTextField("/Game/MyRenderPreset")), c);
            p_compute_custom_parameters.setVisible(true);
        }else{
            p_compute_custom_parameters.setVisible(false);
        }

    }
	
	/**
	 * Fills the dependency list from the first compute input and, for some engines, the project
	 * and output path as well. It needs a local absolute path, parsing switched on and a
	 * non-binary format, and otherwise returns after logging.
	 */
	public void parseInput(){
	    ASCommon.debug("parseInput()");
		if((getComputeInputFile() == null)||(getComputeInputFile().path_abs==null)||(getComputeInputFile().path_abs.length()==0)){
			ASCommon.warning("No input yet to parse!");
			return;
		}

		if(!cb_parse_input.isSelected()){
			ASCommon.info("Parsing DISABLED!");
			return;
		}
		
		if(isBinaryFormat()){
		    ASCommon.warning("'"+getComputeInputFile().path_abs+"' is a binary format, not parsing!");
		    return;
		}
		final File f = new File(getComputeInputFile().path_abs);
		
		jep.ta_compute_deps.setText("");
		
		// Configure conversion parameter
		String input_conversion = "auto";
		// Conversion starts from the engine parameters, or from 'always' for standard users
		// without parameters, or else stays 'auto'. The selected index must follow the combo's
		// item order: auto 0, always 1, platform 2, never 3.
		if(jep.compute_parameters!=null){
		    input_conversion = ASUtil.jsonGetString(jep.compute_parameters, "input_conversion");
		}else if(ASCommon.standardRole()) {
			input_conversion = "always";
		}
		if((input_conversion!=null)&&input_conversion.equalsIgnoreCase("always")){
			cb_compute_input_conversion.setSelectedIndex(1);
		}else if((input_conversion!=null)&&input_conversion.equalsIgnoreCase("platform")){
			cb_compute_input_conversion.setSelectedIndex(2);
		}else if((input_conversion!=null)&&input_conversion.equalsIgnoreCase("never")){
			cb_compute_input_conversion.setSelectedIndex(3);
		}else{
			cb_compute_input_conversion.setSelectedIndex(0);
		}
		// The scene parser is chosen by file extension. Each parser hands its findings to
		// appendDeps, which adds to the area cleared just above.
		if(f.getName().toLowerCase().endsWith(".ma")){
			l_parsing_compute_input.setText("Parsing Maya ASCII scene for dependencies, please stand by...");
			l_parsing_compute_input.setVisible(true);
			l_parsing_compute_input.execute(new Runnable(){
			    public void run(){
			        appendDeps(parseMayaScene(f));
			        l_parsing_compute_input.setVisible(false);
			    }
			});
		}else if(f.getName().toLowerCase().endsWith(".ifd")){
			l_parsing_compute_input.setText("Parsing Houdini scenes for dependencies, please stand by...");
			l_parsing_compute_input.execute(new Runnable(){
                public void run(){
                    ArrayList<String> p_deps = new ArrayList<String>();
                    // When setInput collected a frame sequence, every listed frame file in the
                    // input's folder is parsed. Otherwise only the input itself is parsed.
                    if(jep.compute_input_file_array.size()>0) {
                        File f_parent = f.getParentFile();
                        for(String element : jep.compute_input_file_array) {
                            parseMantraScene(p_deps, new File(f_parent.getAbsolutePath()+File.separator+element));
                        }
                    }else {
                        parseMantraScene(p_deps, f);
                        
                    }
                    appendDeps(p_deps);
                    l_parsing_compute_input.setVisible(false);
                }
            });
		}else if(f.getName().toLowerCase().endsWith(".nk")){
			l_parsing_compute_input.setText("Parsing Nuke script for dependencies, please stand by...");
			l_parsing_compute_input.execute(new Runnable(){
                public void run(){
                    appendDeps(parseNukeScript(f));
                    l_parsing_compute_input.setVisible(false);
                }
            });
		}else if(f.getName().toLowerCase().endsWith(".ass")) {
            l_parsing_compute_input.setText("Parsing Arnold scenes for dependencies, please stand by...");
            l_parsing_compute_input.execute(new Runnable(){
                public void run(){
                    ArrayList<String> p_deps = new ArrayList<String>();
                    if(jep.compute_input_file_array.size()>0) {
                        File f_parent = f.getParentFile();
                        for(String element : jep.compute_input_file_array) {
                            parseArnoldScene(p_deps, new File(f_parent.getAbsolutePath()+File.separator+element));
                        }
                    }else {
                        parseArnoldScene(p_deps, f);
                        
                    }
                    appendDeps(p_deps);
                    l_parsing_compute_input.setVisible(false);
                }
            }); 
        }else if(f.getName().toLowerCase().endsWith(".exe")) {
            // Executables represent the whole directory where they exist
            ArrayList<String> p_deps = new ArrayList<String>();
            p_deps.add(f.getParent());
            appendDeps(p_deps);
        }else{
			ASCommon.warning("Cannot parse deps from '"+f.getName()+"' - file format not learnt yet.");
		}
		// Maya and dummy engines derive the project when the path contains maya/scenes, after
		// backslashes are turned into slashes. For /proj/maya/scenes/shot.ma the project is
		// /proj/maya, cut just before the last 'scenes'.
		if((-1<getEngineName().toLowerCase().indexOf("maya"))||(-1<getEngineName().toLowerCase().indexOf("dummy"))){
			int scenes_idx = f.getAbsolutePath().replace("\\","/").indexOf("maya/scenes");
			if(-1<scenes_idx){
				String path_project = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("scenes")-1);
				jep.compute_parameters.put("project", ASUtil.normalizePath(path_project));
				jep.computeParametersUpdated();
				File f_workspace_mel = new File(ASUtil.normalizePath(path_project)+File.separator+"workspace.mel");
				if(f_workspace_mel.exists()){
					ASCommon.info("Parsing "+f_workspace_mel.getAbsolutePath());
					try {
				        BufferedReader br = new BufferedReader(new FileReader(f_workspace_mel.getAbsolutePath()));
				        try {
				            String line = br.readLine();
				            while (line != null) {
				            	// The first line mentioning "images" sets the output path from its
				            	// second-to-last quoted field. For 'workspace -fr "images"
				            	// "images";' that field is images. It is relative, so the result
				            	// is /proj/maya/images/shot, with the scene name minus its
				            	// extension appended.
				            	if(line.indexOf("\"images\"")!=-1){
				            		String[] parts = line.split("\"");
				            		String path_output = parts[parts.length-2];
				            		// A path counts as absolute when it starts with a slash or a
				            		// backslash, or when its second character is a drive colon and
				            		// it is longer than two characters.
				            		if (!(path_output.startsWith("/")||path_output.startsWith("\\")||((2<path_output.length())&&(path_output.charAt(1)==':'))))
				            			path_output = path_project+File.separator+path_output;
				            		String dirname = f.getName();
				            		if(-1<dirname.indexOf(".")){
				            			dirname = dirname.substring(0,dirname.lastIndexOf("."));
				            		}
				            		File f_output = new File(ASUtil.normalizePath(path_output+File.separator+dirname));
				            		jep.tf_compute_output.setText(f_output.getCanonicalPath());
				            		ASCommon.info("Determined image output path: " + f_output.getCanonicalPath());
				            		break;
				            	}
				                line = br.readLine();
				            }
				        } finally {
				            br.close();
				        }
				    } catch (Exception e) {
				    	ASCommon.warning(e);
				    }
				}else{
					ASCommon.info("Cannot determine image output path, "+f_workspace_mel.getAbsolutePath()+" does not exist!");
				}	
			}
		}else if(-1<getEngineName().toLowerCase().indexOf("studiomax")){
			// Studiomax engines use the scene's own folder as the project.
			String path_project = f.getParent();
			jep.compute_parameters.put("project", ASUtil.normalizePath(path_project));
			jep.computeParametersUpdated();
		}
	}
	
	
	
	public boolean setInput(File f_input){
	    
	    String suggested_input = f_input.getAbsolutePath();
	    jep.compute_input_file_array = new ArrayList<String>();
	    // Applies to every mantra engine, and to arnold engines whose name lacks maya. The &&
	    // binds tighter than ||, so the maya test only limits the arnold case. Other engines keep
	    // the input path exactly as chosen.
	    if((-1<getEngineName().toLowerCase().indexOf("mantra"))||
	            (-1<getEngineName().toLowerCase().indexOf("arnold"))&&(getEngineName().toLowerCase().indexOf("maya")==-1)) {
	        // Split the file name into prefix, frame number and suffix
	        boolean at_number = false;
	        boolean prev_at_number;
	        String s = f_input.getName();
	        String prefix="", suffix="";
	        int pos = s.length()-1;
	        int prefix_end=0, suffix_start=-1, padding=0;
	        // Scans the file name from right to left, and the first run of digits found from the
	        // end is taken as the frame number. For 'shot_0042.exr' the suffix is '.exr'
	        // (suffix_start 9) and the padding is 4. The prefix is 'shot_' (prefix_end 4), so the
	        // pattern becomes 'shot_%04d.exr'.
	        while((pos>-1)){
	            char c = s.charAt(pos);
	            prev_at_number = at_number;
	            at_number = Character.isDigit(c);
	            if((!prev_at_number)&&(at_number)){
	                padding = 1;
	                if(pos<(s.length()-1)) {
	                   suffix = s.substring(pos+1);
	                   suffix_start = pos+1;
	                }
	            }else if((prev_at_number)&&(at_number)){
	                padding += 1;
	            }else if((prev_at_number)&&(!at_number)){
	                prefix = s.substring(0,pos+1);
	                prefix_end = pos;
	                break;
	            }
	            pos--;
	        }
	        ASCommon.debug("(setInput) prefix: '"+prefix+"', prefix_end: "+prefix_end+", padding: "+padding+", suffix_start: "+suffix_start+", suffix: "+suffix);
	        // The padding is the number of digits in the frame, so 0042 becomes %04d and 7 becomes
	        // %01d. The pattern keeps the input's parent folder.
	        suggested_input = f_input.getParent()+File.separator+prefix+"%0"+padding+"d"+suffix;
            
            // Collect the numbered files of the sequence
            File f_parent = f_input.getParentFile();
            ArrayList<Integer> numbers = new ArrayList<Integer>();
            int number_value, prev;
            for (final File file : f_parent.listFiles()) {
                s = file.getName();
                if(s.startsWith(prefix)&&s.endsWith(suffix)) {
                    try {
                        // The frame is read from the characters between prefix_end+1 and
                        // suffix_start of each sibling. Siblings whose middle part is not a number
                        // are skipped, and a frame that appears twice is kept once. The matching
                        // names are also stored in compute_input_file_array, where the .ifd and
                        // .ass parsers pick them up.
                        number_value = Integer.parseInt(s.substring(prefix_end+1,suffix_start));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if(!numbers.contains(number_value)) {
                        numbers.add(number_value);
                        jep.compute_input_file_array.add(s);
                    }
                }
            }
            ASCommon.debug("(setInput) Numbers: "+ASUtil.strArray(numbers, ","));
            // Sorted frames collapse into runs separated by spaces. Frames 1001, 1002, 1003 and
            // 1005 become '1001-1003 1005-1005', because a single frame is written as a run of
            // one.
            Collections.sort(numbers);
            String suggested_range = "";
            int range_start = Integer.MIN_VALUE;
            int range_end = Integer.MIN_VALUE;
            prev = Integer.MIN_VALUE;
            for (Integer index : numbers) {
                number_value = (int)index;
                if(range_start==Integer.MIN_VALUE) {
                    range_end = number_value;
                    range_start = number_value;
                }else{
                    if(prev<number_value-1) {
                        suggested_range = suggested_range+(suggested_range.length()>0 ? " ":"")+range_start+"-"+range_end;
                        range_end = number_value;
                        range_start = number_value;
                    }else {
                        range_end = number_value;
                    }
                }
                prev = number_value;
            }
            if(range_start!=Integer.MIN_VALUE) {
                suggested_range = suggested_range+(suggested_range.length()>0 ? " ":"")+range_start+"-"+range_end;
            }
            if(suggested_range.length()>0) tf_compute_range.setText(suggested_range);
	    }
	    // The list entry is replaced only when a pattern was built. The first compute file then
	    // carries the pattern as its absolute path, and later code reads it from there.
	    if(!suggested_input.equals(f_input.getAbsolutePath())) {
	        DefaultListModel<ASFile> lm = ((DefaultListModel<ASFile>)(l_compute_files.getModel()));
            ASFile tp = lm.get(0);
            lm.clear();
            tp.path_abs = suggested_input;
            lm.addElement(tp);
	    }
		
	    return true;
	}
	
	/**
	 * Adds p_dep to deps unless an entry already listed covers it as a case-insensitive prefix.
	 * The path must also lie on a known volume or share. With use_parent the containing folder is
	 * added instead of the file. After normalising, the path must contain File.separator, because
	 * the parent is cut at its last occurrence.
	 */
	public void conditionalAddComputeDependency(ArrayList<String> deps, String p_dep, boolean use_parent){
		if(ASCommon.isDEBUG())ASCommon.debug("conditionalAddComputeDependency("+p_dep+","+use_parent+")");
		if((p_dep!=null)&&(0<p_dep.length())){
			// Make sure file is understood to be on a share
			p_dep = ASUtil.normalizePath(p_dep);
		    String p_parent = p_dep.substring(0, p_dep.lastIndexOf(File.separator));
		    if(use_parent){
		    	p_dep = p_parent;
		    }
		    ArrayList<String> deps_with_same_parent = new ArrayList<String>();
		    boolean found = false;
		    for(int idx=0;idx<deps.size();idx++){
		    	// On the way through, entries that start with the new path's parent are collected
		    	// for the folding rule below. This comparison is case-sensitive, unlike the
		    	// coverage test above.
		    	if(p_dep.toLowerCase().startsWith(deps.get(idx).toLowerCase())){
		    		found = true;
		    		break;
		    	}else{
		    		if(deps.get(idx).startsWith(p_parent)){
		    			deps_with_same_parent.add(deps.get(idx));
		    		}
		    	}
		    }
		    if(found==false){
		    	boolean at_valid_share = false;
		    	// Non-standard users check the workspace volume prefixes first. identifyPath
		    	// against the active client is the fallback for every role.
		    	if(!ASCommon.standardRole()) {
    		    	for(int idx=0;idx<ASCommon.getWorkspace().getVolumeCount();idx++){
    		    	    if(ASCommon.getWorkspace().getVolumeAt(idx).getPrefix(p_dep)!=null){
    		    	        at_valid_share = true;
    		    	        break;
    		    	    }
    		    	}
		    	}
		    	
		    	if(!at_valid_share){
		    		ASFile tp = ASFile.identifyPath(p_dep, ASWindow.getWindow().getClient());
		    		if((tp.volume!=null)||(tp.share!=null)) at_valid_share = true;
		    	}
		    	if(at_valid_share){
		    	    // More than 20 siblings fold into their parent. If 21 files under /proj/tex
		    	    // are already listed, a 22nd removes those 21 and adds /proj/tex instead of
		    	    // the new file.
		    	    if(20<deps_with_same_parent.size()){
                        ASCommon.info("More than 20 files with same parent ('"+p_parent+"'), using parent instead...");
                        for(int idx=0;idx<deps_with_same_parent.size();idx++){
                            deps.remove(deps_with_same_parent.get(idx));
                        }
                        deps.add(p_parent);
                    }else{
                        deps.add(p_dep);
                    }
		    	}else{
		    		if(ASCommon.isDEBUG())ASCommon.debug("    - not on a recognized share!");
		    	}
		    }
		}
	}

	/**
	 * For every line containing a slash, the last quoted string is taken as a candidate
	 * dependency. Lines holding '.ftn' add the folder instead of the file. Read errors are logged,
	 * and whatever was collected up to that point is returned.
	 */
	private ArrayList<String> parseMayaScene(File f) {
		ArrayList<String> p_deps = new ArrayList<String>();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f.getAbsolutePath()));

			try {
				String line = br.readLine();
				while (line != null) {
					if (line.indexOf("/") != -1) {
						int end_pos = line.lastIndexOf('"');
						// The start is just after the second-to-last quote of the line. For
						// 'setAttr ".ftn" -type "string" "/proj/tex/a.png";' this gives
						// /proj/tex/a.png, and because '.ftn' is on the line, /proj/tex is added.
						int start_pos = line.lastIndexOf('"', end_pos - 1) + 1;
						if (start_pos < end_pos) {

							conditionalAddComputeDependency(p_deps, line.substring(start_pos, end_pos), -1 < line.indexOf(".ftn"));
						}
					}
					line = br.readLine();
				}
			} finally {
				br.close();
			}

		} catch (Exception e) {
			ASCommon.warning(e);

		}
		return p_deps;
	}

	/**
	 * The current node is tracked by lines ending in '{', and the node name is the first word of
	 * that line. File knobs of nodes whose name contains 'write' set the output. All other file
	 * knobs become dependencies, and they use the folder when the path holds '#' or '%0'.
	 */
	private ArrayList<String> parseNukeScript(File f) {
		ArrayList<String> p_deps = new ArrayList<String>();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f.getAbsolutePath()));

			try {
				String line = br.readLine();
				String p;
				String node_name = null;
				String p_output = null;
				boolean disable = false;
				while (line != null) {
					if (line.endsWith("{")) {
						node_name = line.split(" ")[0];
						disable = false;
						p_output = null;
					} else if (line.startsWith(" file ") && line.indexOf("/") > 0) {
						// The path is everything after 'file ': ' file /proj/plates/a.%04d.exr'
						// gives /proj/plates/a.%04d.exr. Only lines that start with ' file ' and
						// contain a slash get here.
						p = line.substring(line.indexOf("file") + 5);
						if (node_name != null && node_name.toLowerCase().indexOf("write") != -1) {
							if (node_name != null) {
								p_output = ASUtil.normalizePath(p);
							}
						} else {
							conditionalAddComputeDependency(p_deps, p, -1 < line.indexOf("#") || -1 < line.indexOf("%0"));
						}
					} else if (-1 < line.indexOf("disable ")) {
						// Any line containing 'disable ' sets the flag, true when the word 'true'
						// appears anywhere on it. A new node resets the flag.
						disable = -1 < line.indexOf("true");
					} else if (line.endsWith("}")) {
						// When a node closes, its recorded write path sets the output folder
						// unless the node was disabled. Each later enabled write node overwrites
						// the output again.
						node_name = null;
						if (p_output != null && !disable) {
							File f_output = new File(p_output);
							jep.tf_compute_output.setText(f_output.getParent());
						}
					}

					line = br.readLine();
				}
			} finally {
				br.close();
			}

		} catch (Exception e) {
			ASCommon.warning(e);

		}
		return p_deps;
	}

	/**
	 * Replaces $KEY with values taken from earlier setenv lines. Before any setenv was read, s is
	 * returned unchanged.
	 */
	private String replaceMantraInputEnvs(String s) {
		if (jep.compute_input_envs != null) {
			for (String key : jep.compute_input_envs.keySet()) {
				s = s.replace("$" + key, jep.compute_input_envs.get(key));
			}
			return s;
		} else {
			return s;
		}
	}

	/**
	 * First collects setenv values. Then, from every non-comment line containing a slash, it
	 * extracts paths that start with j:/ or l:/ (case-insensitive). A path runs up to the next
	 * occurrence of the character just before it. Lines mentioning ray_image set the output folder
	 * instead of adding a dependency. Results go into p_deps, which is also returned.
	 */
	private ArrayList<String> parseMantraScene(ArrayList<String> p_deps, File f) {
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f.getAbsolutePath()));
			try {
				String line = br.readLine();
				int pos, end;
				String path_container;
				// The env map is replaced for each parsed file. When a frame sequence is parsed,
				// each file's own setenv lines therefore apply to that file.
				jep.compute_input_envs = new HashMap<String, String>();
				while (line != null) {

					if (line.indexOf("setenv ") != -1) {
						String[] parts = line.split("=");
						// Only lines with exactly one '=' are used. The key is the text before it
						// with 'setenv' removed, and the value has its quotes stripped.
						if (parts.length == 2) {
							jep.compute_input_envs.put(parts[0].replace("setenv", "").trim(), parts[1].trim().replace("\"", ""));
						}
					} else if (!line.startsWith("#") && line.indexOf("/") != -1) {
						String line_tmp = line;
						line_tmp = replaceMantraInputEnvs(line_tmp).replace("\\\"", "\"");
						String line_lc = line_tmp.toLowerCase();
						int start = 0;
						while (true) {
							pos = line_lc.indexOf("j:/", start);
							if (pos == -1) {
								pos = line_lc.indexOf("l:/", start);
							}
							if (pos != -1) {

								// The delimiter is the character before the path, or a space when
								// the path starts the line. 'ray_image "j:/out/img.exr"' gives the
								// delimiter '"', the path j:/out/img.exr and the output folder
								// j:/out.
								path_container = pos > 0 ? "" + line_tmp.charAt(pos - 1) : " ";

								if ((end = line_tmp.indexOf(path_container, pos + 1)) == -1) {
									end = line_tmp.length();
								}
								String p = line_tmp.substring(pos, end);
								if (line.indexOf("ray_image") != -1) {
									// ray_image holds the render output path, its folder becomes the compute output
									File f_output = new File(ASUtil.normalizePath(p));
									jep.tf_compute_output.setText(f_output.getParent());
								} else {
									conditionalAddComputeDependency(p_deps, p, false);
								}

								// Searching continues after the delimiter. Each pass looks for j:/
								// first and only falls back to l:/ when no j:/ is left after
								// start.
								start = end + 1;
							} else {
								break;
							}

						}
					}

					line = br.readLine();
				}
			} finally {
				br.close();
			}

		} catch (Exception e) {
			ASCommon.warning(e);

		}
		return p_deps;
	}

	/**
	 * The line before each line starting with '{' is remembered as the section name. Lines
	 * containing _searchpath, or with 'filename' starting at the second character, give the text
	 * between their first and last quote. Paths holding <udim> are reduced to their folder. Inside
	 * driver_ sections the folder becomes the output, and everywhere else the path is a
	 * dependency.
	 */
	private ArrayList<String> parseArnoldScene(ArrayList<String> p_deps, File f) {
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f.getAbsolutePath()));
			try {
				String prevline = null;
				String line = br.readLine();
				String section = null;
				while (line != null) {
					if (line.length() > 0) {
						if (line.charAt(0) == '{') {
							section = prevline;
						}
						if (-1 < line.indexOf("_searchpath") || line.indexOf("filename") == 1) {
							String line_lc = line.toLowerCase();
							int pos = line_lc.indexOf('"');
							if (pos != -1) {
								int end = line.lastIndexOf('"');
								if (end == -1) {
									end = line.length();
								}
								String p = line.substring(pos + 1, end);
								if (p.indexOf("<udim>") > -1) {
									p = new File(p).getParent();
								}
								if (section != null && section.indexOf("driver_") > -1) {
									jep.tf_compute_output.setText((new File(p)).getParent());
								} else {
									conditionalAddComputeDependency(p_deps, p, false);
								}
							}

						}
					}
					// prevline is updated for every line, empty ones included. A '{' therefore
					// names its section only when it directly follows the name line.
					prevline = line + "";
					line = br.readLine();
				}
			} finally {
				br.close();
			}

		} catch (Exception e) {
			ASCommon.warning(e);

		}
		return p_deps;
	}
	
	/**
	 * The last chosen path is remembered per workspace, user and engine.
	 */
	private boolean browseComputeInputLocal() {
		String prev_input = ASCommon.getWorkspace().getSetting("path-compute-input-" + ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + getEngineName());
		ASFileChooserDialog fc = new ASFileChooserDialog(ASWindow.getWindow(), prev_input!=null ? new File(prev_input) : null);
		fc.setDialogTitle("Choose file to render with ixtaro");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setApproveButtonText("Choose");
		int returnVal = fc.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			ArrayList<ASFile> files = new ArrayList<ASFile>();
			files.add(new ASFile(fc.getSelectedFile()));
			this.importFiles(files, false);
			ASCommon.getWorkspace().setSetting("path-compute-input-" + ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + getEngineName(), fc.getSelectedFile().isDirectory() ? fc.getSelectedFile().getParent() : fc.getSelectedFile().getAbsolutePath());
			return true;
		}
		return false;
	}
	
	private boolean browseComputeInputRemote() {
		// Remote browsing keeps its own setting with a -remote suffix and reopens in the folder of
		// the last choice, so 'vol/shots/a.nk' opens at 'vol/shots'.
		String prev_input = ASCommon.getWorkspace().getSetting("path-compute-input-" + ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + getEngineName()+"-remote");
		if(prev_input!=null) {
			int idx_slash = prev_input.lastIndexOf("/");
			if(idx_slash>0) {
				prev_input = prev_input.substring(0, idx_slash);
			}
		}
		ASFileChooserDialog fc = new ASFileChooserDialog(ASWindow.getWindow(), prev_input!=null ? ASFile.parse(prev_input) : null,true);
		fc.setDialogTitle("Choose file(s) to render:");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(true);
		fc.setApproveButtonText("Choose");
		int returnVal = fc.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			ArrayList<ASFile> files = fc.getSelectedPaths();
			this.importComputeFiles(files);
			// Only the first chosen path is remembered.
			ASCommon.getWorkspace().setSetting("path-compute-input-" + ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + getEngineName()+"-remote", files.get(0).toStringID());
			return true;
		}
		return false;
	}	
	
	public void importComputeFiles(ArrayList<ASFile> files) {
		ASCommon.debug("importFiles(" + files + ") source_mode: " + this.source_mode);
		
		
		// Replaces the compute list with the given files, without the origin checks of
		// importFiles, then rebuilds the engine choice. When engines could not be loaded, no view
		// update follows.
		DefaultListModel<ASFile> lm = (DefaultListModel<ASFile>) this.l_compute_files.getModel();
		
		lm.clear();
		for (ASFile file : files) {
			lm.addElement(file);
		}
		

		
		if(!this.onComputeFileImported()) return;
		this.updateViewPanel();
		
	}	
	
	/**
	 * Adds files to the import list, or in render mode replaces the compute list. All accepted
	 * files must share one origin: the first file sets it, and later files with another origin are
	 * rejected. Entries already listed are skipped by ID. The mode decides whether local or remote
	 * origins are allowed, and the matching source party is selected. drag_n_drop only changes the
	 * list title.
	 */
	public void importFiles(ArrayList<ASFile> files, boolean drag_n_drop) {
		ASCommon.debug("importFiles(" + files + "," + drag_n_drop + ") source_mode: " + this.source_mode);
		ASFile file_effective;
		DefaultListModel<ASFile> lm=null;
		ArrayList<ASFile> result;
		ASParty source_party;
		String p;
		File f;
		ArrayList<String> rejected_files = new ArrayList<String>();
		ArrayList<String> duplicate_files = new ArrayList<String>();
		ArrayList<ASTask> new_publish_tasks = new ArrayList<ASTask>();
		int file_source_origin;
		int source_origin_import;
		String matching_source_ident = null;
		boolean is_local;

		this.import_drag_n_drop = drag_n_drop;
		
		// Mode 7 is compute (render)
		if (this.mode != 7) {
			lm = (DefaultListModel<ASFile>) this.l_source_imported.getModel();
			// A single file whose extension is one of the workspace's render extensions offers a
			// switch to render mode. setMode may change the mode here, so the mode is tested again
			// below.
			if (files.size() == 1 && this.b_render.isVisible() && ASCommon.getWorkspace().computeEnabled()) {
				int idx_dot = files.get(0).getFilename().lastIndexOf(".");
				if (idx_dot > 0) {
					String extension = files.get(0).getFilename().substring(idx_dot).toLowerCase();
					if (ASCommon.getWorkspace().getComputeFilenameExtensions() != null && extension != null && extension.length() > 0) {
						for (String _extension : ASCommon.getWorkspace().getComputeFilenameExtensions()) {
							if (extension.equalsIgnoreCase(_extension) && this.getMode() != MODE_COMPUTE) {
								// Compute is supported for this exact single file
								if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Render the file '" + files.get(0).getFilename() + "' instead of upload?") == JOptionPane.OK_OPTION) {
									this.setMode(MODE_COMPUTE);
								}
								break;
							}
						}
					}
				}
			}
		}
		
		// This check comes after the offer above, so an accepted switch puts the file into the
		// compute list.
		if (this.mode == 7) {
			lm = (DefaultListModel<ASFile>) this.l_compute_files.getModel();
			lm.clear();
		}

		source_origin_import = -1;
		result = new ArrayList<ASFile>();

		for (int idx = 0; idx < files.size(); idx++) {
			ASFile file = files.get(idx);
			
			// Skip files already in the list
			boolean duplicate = false;
			for (int idx2 = 0; idx2 < lm.getSize(); idx2++) {
				// Duplicates are found by comparing IDs case-insensitively with entries already in
				// the list.
				if (lm.getElementAt(idx2).toStringID().equalsIgnoreCase(file.toStringID())) {
					duplicate_files.add(file.getFilename());
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				file_effective = file;
				file_source_origin = -1;
				// A remote browser file takes its origin from the source party type: a client
				// gives 5 or 6, a site 3 or 4, a workspace 1 or 2, with a share giving the even
				// code.
				if (!file.isLocal() && file.path_abs == null) {
					// Remote file in browser
					source_party = this.getSourceParty();
					if (source_party == null) {
						// Without a selected source the whole import stops at the first remote
						// file, and files handled before it are not added either.
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Can't determin origin of " + file.toStringHR() + " - no source context given!", "Import", JOptionPane.WARNING_MESSAGE);
						return;
					}
					if (source_party instanceof ASPartyClient) {
						file_source_origin = file_effective.share != null ? 6 : 5;
					} else if (source_party instanceof ASPartySite) {
						file_source_origin = file_effective.share != null ? 4 : 3;
					} else if (source_party instanceof ASPartyWorkspace) {
						file_source_origin = file_effective.share != null ? 2 : 1;
					}
				} else {
					// Local file on client
					// Search for mounted shares that matches dragged/imported file
					p = files.get(idx).getAbsolutePath();
					// Local paths are resolved against the client's known volumes and shares, and
					// the original absolute path is kept on the result.
					file_effective = ASFile.identifyPath(p, ASWindow.getWindow().getClient());
					file_effective.path_abs = files.get(idx).getAbsolutePath();
					if (file_effective.volume == null && file_effective.share == null) {
						file_source_origin = 7;
						matching_source_ident = "client:" + ASWindow.getWindow().getClientID();
					} else {
						// Determine source origin for each file dropped/imported

						if (file_effective.is_vpn) {
							// VPN and main-site paths point to the workspace party (':' plus its
							// code). Non-roaming sites give site origins without a party hint.
							// Roaming falls back to the client party.
							file_source_origin = file_effective.share != null ? 2 : 1;
							matching_source_ident = ":" + ASCommon.getWorkspace().getCode();
						} else if (ASCommon.getWorkspace().isAtMainSite(true)) {
							file_source_origin = file_effective.share != null ? 2 : 1;
							matching_source_ident = ":" + ASCommon.getWorkspace().getCode();
						} else if (!ASCommon.getWorkspace().isRoaming(true)) {
							file_source_origin = file_effective.share != null ? 4 : 3;
						} else {
							file_source_origin = file_effective.share != null ? 6 : 5;
							matching_source_ident = "client:" + ASWindow.getWindow().getClientID();
						}
					}
				}
				// The first accepted file fixes the origin for the rest of the batch.
				if (source_origin_import == -1) {
					source_origin_import = file_source_origin;
				} else if (file_source_origin != source_origin_import) {
					rejected_files.add(file.path_abs);
					continue;
				}

				result.add(file_effective);

				// Mode 6 is publish
				if (this.mode == 6) {
					// Publish files also become tasks, which are preprocessed once the import is
					// done.
					ASTask t = new ASTask();
					t.source = file_effective;
					new_publish_tasks.add(t);
				}
			}

		}
		ASCommon.debug("importFiles; Final this.source_origin_selected: " + source_origin_import + ", matching_source_ident: " + matching_source_ident);

		boolean do_update = true;

		if (this.mode != 7) {

			// Origins 5, 6 and 7 are on the client
			is_local = source_origin_import == 7 || source_origin_import == 6 || source_origin_import == 5;

			// Download and transfer accept only remote origins, while upload and publish accept
			// only local ones. A mismatch aborts the whole import.
			if (this.getMode() != MODE_UPLOAD && this.getMode() != MODE_PUBLISH) {
				if (is_local) {
					ASOptionPane
							.showMessageDialog(ASWindow.getWindow(), "Can't " + (this.getMode() == MODE_DOWNLOAD ? "download" : "transfer") + " local paths!", "Import", JOptionPane.WARNING_MESSAGE);
					return;
				}
			} else {
				if (!is_local) {
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Can't " + (this.getMode() == MODE_UPLOAD ? "upload" : "publish") + " paths given on share/volume form!", "Import", JOptionPane.WARNING_MESSAGE);
					return;
				}

				// 4 is MODE_UPLOAD. All files must exist locally, and missing ones are reported
				// together.
				if (this.mode == 4) {
					// Validate uploads
					String missing = "";
					for (ASFile file : result) {
						if (file.isRemote() || file.path_abs == null) {
							ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Unable to upload a file residing on a remote share: " + missing + "!", "Import", JOptionPane.WARNING_MESSAGE);
							return;
						} else {
							f = new File(file.path_abs);
							if (!f.exists()) {
								missing += file.path_abs + "\n";
							}
						}

					}
					if (missing.length() > 0) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "The following file(s) does not exist!\n\n" + missing, "Import", JOptionPane.WARNING_MESSAGE);
						return;
					}

				}
			}

			this.source_origin_selected = source_origin_import;
			// Switching to import source mode (1) happens only when at least one file was
			// accepted.
			if (result.size() > 0 && this.source_mode != SOURCE_MODE_IMPORT) {
				// Switching from empty to list view - need an update
				this.setSourceMode(1);
			}
			// The autostart window opens only when the import area is not shown yet, and never for
			// publish.
			if (!this.p_source_import_container.isVisible() && this.mode != 6) {
				// Start the autostart expiry period
				this.date_autostart_expires = ASUtil.future(4);
			}

			// Selecting the matching source fires itemStateChanged, which ends in a view update.
			// do_update then avoids a second update.
			if (matching_source_ident != null) {
				if (this.cb_source != null) {
					for (int idx = 0; idx < this.cbm_source.getSize(); idx++) {
						ASParty party = this.cbm_source.getElementAt(idx);
						if (party.ident.equalsIgnoreCase(matching_source_ident)) {
							if (this.cb_source.getSelectedIndex() != idx) {
								this.cb_source.setSelectedIndex(idx);
								do_update = false;
							}
							break;
						}
					}
				}
			}
			this.l_import_title.setText(this.import_drag_n_drop ? "Dropped files and folders:" : "Imported file list:");
		}

		else {
			// Render accepts only files on a share, so the undefined (-1) and plain local (7)
			// origins are refused.
			if (source_origin_import == -1 || source_origin_import == 7) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Only files residing on a share can be rendered!", "Import", JOptionPane.WARNING_MESSAGE, true);
				return;
			}
		}

		for (ASFile file : result) {
			lm.addElement(file);
		}
		
		// If engine setup fails, the method stops before the view update and the messages.
		if (this.mode == 7 && !this.onComputeFileImported()) return;

		if (do_update)
			this.updateViewPanel();

		// Only one message is shown, with rejections taking precedence over duplicates. Publish
		// preprocessing starts only when neither occurred.
		if (rejected_files.size() > 0) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "The following files were rejected - not of the same origin rest of dropped files:\n\n" + ASUtil.strArray(rejected_files, "\n"), "Import", JOptionPane.WARNING_MESSAGE, true);
		} else if (duplicate_files.size() > 0) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "The following files are duplicates and were not added:\n\n" + ASUtil.strArray(duplicate_files, "\n"), "Import", JOptionPane.WARNING_MESSAGE, true);
		} else if (new_publish_tasks.size() > 0) {
			this.preprocessPublishes(new_publish_tasks);
		}
	}

	public void createDelivery() {
		
		if(p_cart!=null) {
			this.p_cart.add(7,null,this.getSelectedFiles());
		}

	}

	/**
	 * Creates an upload request job for the first selected folder and opens its edit page in the
	 * browser.
	 */
	public void createRequest() {
		ASFile selected_directory = bp_source.getResult().get(0);
		
		// Asks first when the folder's file count is above one.
		if (bp_source.getFileCount()>1 && ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "The folder selected for upload is not empty, proceed anyway?", "Create upload request", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {		
			return;
		}
		this.b_share.setExecuting(true);
		new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
			@Override
			public void run() {
				try {

					JSONObject payload, response;
					
					// 60*60*24*30 = 2,592,000, the number of seconds in thirty days.
					Date date_expires = ASUtil.future(60*60*24*30);
					payload = new JSONObject();
					payload.put("type",8);
					payload.put("status","init");
					payload.put("expires",date_expires);
					payload.put("destination",selected_directory.toStringID());
					response = ASCommon.eventPOST("job/create", payload);
					if(ASCommon.isDEBUG()) ASCommon.debug("Create request response: "+response);
					if (response.containsKey("message")) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not create request, details:\n\n" + ASUtil.jsonGetString(response,"message"), "Create delivery", JOptionPane.WARNING_MESSAGE);
						return;
					}
					else if(response.containsKey("exception")) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "An internal error occurred when creating request, details:\n\n" + ASUtil.jsonGetString(response,"exception"), "Create delivery", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					ASWindow.getMonitor().fasttrackAppSummary();
					// The first result entry is the created job.
					JSONObject job_data = ((ArrayList<JSONObject>)response.get("result")).get(0);
					String job_id = ASUtil.jsonGetString(job_data,"id");
					
					ASUtil.openURL(ASCommon.getFrontendURL()+"/requested/"+job_id+"/edit");
					ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Upload request created, you have been redirected to ixtaro.io to finish it up - add recipients.");
					
				}
				finally {
					b_share.setExecuting(false);
				}

			}

		}, "Submitting upload request to ixtaro..", true, -1);
	}

    /**
     * 
     * @param size_calculated_tasks Optimization to skip initial calculation
     *                              and start right away.
     * @param show_json             Present the structured task event data 
     *                              instead of submitting.
     */
    public void submit(final ArrayList<ASTask> size_calculated_tasks, 
            final boolean show_json) {
        com.ixtaro.common.ASCommon.info("submit(size_calculated_tasks: " 
                + ((null!=size_calculated_tasks) 
                        ? size_calculated_tasks.size() : "") + ")");
        // restore_buttons stays true only while this call has not handed work to another runnable.
        // Once it has, that runnable resets the executing state itself.
        boolean restore_buttons = true;
       
        try {
            // Render mode skips the destination check here, because its readiness is the selected
            // engine.
            if (getMode()!=MODE_COMPUTE && !destinationIsSelected()) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                    "Source and destination not fully selected!", 
                    submit_title,
                    2);
                return;
            }
            final ArrayList<ASTask> tasks = ((null!=size_calculated_tasks) 
                    ? size_calculated_tasks : new ArrayList<ASTask>());
            ASParty source_party = getSourceParty();
            final ArrayList<ASFile> selected_files = getSelectedFiles();
            final ASParty destination_party = getDestinationParty();
            if (getMode()!=MODE_COMPUTE) {
            // The first pass, without precalculated tasks, builds the task list. When sizes must
            // be computed, this call returns, and a second call resumes with the sized list and
            // skips this block.
            if (null==size_calculated_tasks) {
                // Add tasks, and possibly calculate size
                if (getMode()==MODE_PUBLISH) {
                    // Publish submits only entries marked ready. The last child of
                    // p_publish_entries is the filler label and is skipped.
                    for (int i = 0; i < p_publish_entries.getComponentCount() - 1; i++) {
                        if (((ASPublishEntryPanel)p_publish_entries.getComponent(i)).ready) {
                            tasks.add(((ASPublishEntryPanel)p_publish_entries
                                    .getComponent(i)).task);
                        }
                    }
                } else {
                    for (int i = 0; i < selected_files.size(); i++) {
                        ASTask task = new ASTask();
                        task.source = new ASFile(selected_files.get(i));
                        task.destination = null;
                        // Mirrored tasks from a client source carry the identified share path with
                        // locality 2 and no absolute path. Towards a client destination the source
                        // is copied with locality 1. Other party pairs keep a null destination.
                        if (rb_mirror_paths.isSelected()) {
                            task.mirror_paths = true;
                            // Attempt raw path
                            if (source_party instanceof ASPartyClient) {
                                task.destination = ASFile.identifyPath(
                                        task.source.path_abs, 
                                        ASWindow.getWindow().getClient());
                                // And strip client extras
                                task.destination.locality = 2;
                                task.destination.path_abs = null;
                            } else if (destination_party instanceof ASPartyClient) {
                                task.destination = new ASFile(task.source);
                                task.destination.locality = 1;                                
                            }                            
                        } else if (rb_browse.isSelected()){
                            // In browse mode the destination is the first browsed folder joined
                            // with the source file name, so /data/a.mov ends up as a.mov inside
                            // that folder. Local destinations join on path_abs, where an empty
                            // value or '/' means just the name. Remote destinations join on path.
                            task.destination = new ASFile(bp_destination.getFirstResult());
                            String p = (source_party.local) 
                                    ? task.source.path_abs : task.source.path;
                            if (null!=p && 0<p.length()) {
                                String pd = (-1<p.indexOf("\\")) ? "\\" : 
                                    (-1<p.indexOf("/")) ? "/" : File.separator; 
                                String filename = 
                                        new File(ASUtil.normalizePath(p)).getName(); 
                                if (destination_party.local) {
                                    if (null!=task.destination.path_abs
                                            && 0<task.destination.path_abs.length()
                                            && !task.destination.path_abs.equals("/")
                                            ) {
                                        task.destination.path_abs = 
                                                ASUtil.prettyJoinPaths(task.destination.path_abs, filename);
                                    } else {
                                        task.destination.path_abs = filename;
                                    }
                                } else {
                                    if (null!=task.destination.path
                                            && 0<task.destination.path.length()) {
                                        task.destination.path = 
                                                ASUtil.prettyJoinPaths(task.destination.path, filename);
                                    } else {
                                        task.destination.path = filename;
                                    }
                                }
                            }
                        }
                        tasks.add(task);
                    }
                }
                // Will the paths be local or remote?
                final boolean is_local_files = (source_party.local) 
                        ? true : (tasks.size()>0 && tasks.get(0).source.path_abs!=null);
                // A source party flagged local always has its sizes computed first. A remote
                // source does too when its first task has an absolute path. Both cases run in a
                // progress dialog and resubmit afterwards.
                if (is_local_files) {
                    // Calculate size, delegated to progress dialog
                    new ASProgressDialog(ASWindow.getWindow(), 
                        new Runnable() {
        
                            @Override
                            public void run() {
                                try {
                                    if (is_local_files) {
                                        for (int i = 0; i < tasks.size(); i++) {
                                            ASTask task = tasks.get(i);
                                            File f = new File(task.source.path_abs);
                                            String name = f.getName();
                                            if (null==name || 0==name.length()) {
                                                name = f.getAbsolutePath();
                                            }
                                            ASProgressDialog.getProgressDialog().setText(
                                                    "Calculating size of '"+name+"'...");
                                            // Progress is shown in whole percent of tasks started.
                                            // The 4th of 8 tasks (i = 3) shows 3*100/8 = 37.
                                            ASProgressDialog.getProgressDialog().setProgress(
                                                    i*100/tasks.size());
                                            task.size = ASUtil.recursiveGetFileSize(
                                                    f, new ASCancellor() {
                                                        
                                                        @Override
                                                        public boolean doCancel() {
                                                            if (null!=ASProgressDialog.getProgressDialog()) {
                                                                return ASProgressDialog.getProgressDialog().isCancelled();
                                                            }
                                                            return false;
                                                        }
                                                    });
                                            com.ixtaro.common.ASCommon.info("submit; Calculated task "+
                                                    task.uri+" size: "+task.size);
                                            // Cancellation is checked after each task's size
                                            // calculation.
                                            if (ASProgressDialog.getProgressDialog().isCancelled()) {
                                                break;
                                            }
                                        }
                                    } else {
                                    
                                        JSONObject data = new JSONObject();
                                        data.put("op", "getsize");
                                        // Request sizes as web transfer
                                        data.put("web_transfer", true);
                                        ArrayList<String>paths = new ArrayList<String>();
                                        for (int i = 0; i < tasks.size(); i++) {
                                            ASTask task = tasks.get(i);
                                            paths.add(task.source.toStringID());
                                        }
                                        data.put("path", paths);
                                        JSONObject response  = 
                                                com.ixtaro.common.ASCommon.eventGET("workspace/file",
                                                        data);
                                        if (response.containsKey("message")) {
                                            String error_message = ASUtil.jsonGetString(response, "message");
                                            ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
                                            ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
                                                "Could not calculate size of web transfer source files on server"
                                                + ", details:\n\n"+error_message,
                                                submit_title, 
                                                2);
                                            throw new IxtaroCancelledException(error_message);
                                        }
                                        ArrayList<JSONObject> result = (ArrayList<JSONObject>)response.get("result");
                                        for (JSONObject d : result) {
                                            String path = ASUtil.jsonGetString(d, "path");
                                            long size = ASUtil.jsonGetLong(d, "result");
                                            // Add to existing task
                                            for (ASTask task : tasks) {
                                                if (task.source.toStringHR().equalsIgnoreCase(path)) {
                                                    task.size = size;
                                                    com.ixtaro.common.ASCommon.info("submit; Calculated task "+
		                                            task.uri+" size: "+task.size);
                                                    break;
                                                }
                                            }
                                            if (ASProgressDialog.getProgressDialog().isCancelled()) {
                                                throw new IxtaroCancelledException("Interrupted by user");
                                            } 
                                        }
                                    }
                                } catch (IxtaroCancelledException e) {
                                    // A cancelled size calculation drops all tasks and resets both
                                    // submit buttons, so nothing is submitted.
                                    com.ixtaro.common.ASCommon.warning("Not adding tasks to package," +
                                            " aborted by user.. Details: "+e);
                                    tasks.clear();
                                    b_submit.setExecuting(false);
                                    b_submit_lower.setExecuting(false);
                                    return;
                                }
        
                                ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
                                // Continue submitting after calculation
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        submit(tasks, show_json);
                                    }
                                });
                            }
                        }, "Calculating size"
                        + (is_local_files ? "" : " at server") 
                        + "...", true, -1);
                    // From here on the progress runnable owns the button state.
                    restore_buttons = false;
                    return;
                }
            }
            updateViewPanel();
            if (0==tasks.size()) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                    "No files to submit!",  
                    submit_title,
                    2);
                return;
            }
            } else {
                // Render jobs carry one empty task. The real inputs are read from the compute list
                // further down.
                tasks.add(new ASTask());
            }
            b_submit_lower.setExecuting(true);
            // The request runs through b_submit.execute. Its finally block resets both buttons and
            // refreshes the view.
            b_submit.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<ArrayList<ASTask>> split_tasks = 
                                new ArrayList<ArrayList<ASTask>>();
                        // One job per file applies only to imported lists, where each task becomes
                        // its own job. Everything else is one job.
                        if (source_mode == SOURCE_MODE_IMPORT &&
                                cb_one_job_per_file.isSelected()) {
                            // Split tasks
                            for (ASTask task : tasks) {
                                ArrayList<ASTask> sub_tasks = new ArrayList<ASTask>();
                                sub_tasks.add(task);
                                split_tasks.add(sub_tasks);
                            }
                        } else {
                            split_tasks.add(tasks);
                        }
                        boolean success = false;
                        for (ArrayList<ASTask> final_tasks : split_tasks) {
                            JSONObject payload = new JSONObject();
                            // The JSON preview leaves out workspace and user.
                            if (!show_json) {
                                payload.put("workspace", ASCommon
                                        .getWorkspace().getID());
                            }
            
                            // Job type 1 is used for every transfer-type mode and 3 for render.
                            int job_type = 1;
                            if (getMode()==MODE_COMPUTE) {
                                job_type = 3;
                            }
                            payload.put("type", job_type);
        
                            long size = 0;
                            String code = (null!=jep.aw_code) ? 
                                    jep.aw_code.getValueAsString() : null;
            
                            // Whether to supply a bucket size
                            boolean supply_bucketsize =  true;
                            
                            // Only user destinations are remembered as the recent recipient after
                            // a successful submit.
                            boolean store_receiver = (null!=destination_party)
                                    ? destination_party.type==ASParty.SCOPE_ENUM_USER : false ;
                            if (getMode()!=MODE_COMPUTE) {
                                // Without a job code, the first task's file name minus its last
                                // extension is used. '/mnt/in/shot010.v002.exr' becomes
                                // 'shot010.v002'.
                                if (null==code || 0==code.length()) {
                                    code = ASUtil.normalizePath((null!=final_tasks.get(0).source.path_abs)
                                            ? final_tasks.get(0).source.path_abs 
                                                    : final_tasks.get(0).source.path);
                                    if (null!=code) {
                                        if (-1<code.indexOf(File.separator)) {
                                            code = code.substring(code.lastIndexOf(File.separator)+1);
                                        }
                                        if (-1<code.indexOf(".")) {
                                            code = code.substring(0, code.lastIndexOf("."));
                                        }
                                    }
                                }
                                // Add client (if it exists)
                                if (ASWindow.getWindow().getClient()!=null) {
                                    payload.put("client", ASWindow.getWindow().getClient().getID());
                                }
                                JSONObject tasks_json = new JSONObject();
                                // Publish entries require special parameters to
                                // be passed along to server hook method
                                ArrayList<JSONObject> publish_hook_files = 
                                        new ArrayList<JSONObject>();
                                for (int i = 0; i < final_tasks.size(); i++) {
                                    JSONObject task_json = new JSONObject();
                                    ASTask task = final_tasks.get(i);
                                    
                                    task_json.put("id", task.id);
                                    if (ASCommon.isDEBUG()) {
                                        ASCommon.debug("Submit; task: "+task.toString());
                                    }
                                    // Mirrored paths without volume or share are identified from the raw path
                                    ASFile source_effective = ((!task.mirror_paths)
                                            || task.source.volume!=null
                                            || task.source.share!=null)
                                                ? task.source 
                                                : ASFile.identifyPath(
                                                    task.source.path_abs, 
                                                    ASWindow.getWindow().getClient()
                                                    );
                                    // The fourth argument is false for a plain local origin (7),
                                    // and for local volume or share origins (5, 6) while a
                                    // destination is browsed. It is true in all other cases.
                                    task_json.put("source", source_party.compileTaskParty(
                                        source_effective, true, true, 
                                        (source_origin!=7 
                                            && (!(source_origin==6 
                                            || source_origin==5)
                                            || !rb_browse.isSelected())))
                                    );
                                    if (task.source.is_dir()) {
                                        task_json.put("directory", true);
                                    } 
                                    boolean mirror_paths = task.mirror_paths;
                                    // The destination's third argument is false when paths are
                                    // mirrored, and mirroring is passed as the fourth.
                                    task_json.put("destination", destination_party
                                        .compileTaskParty(task.destination, true,!mirror_paths, task.mirror_paths));
                                    
                                    if (mirror_paths) {
                                        task_json.put("mirror_paths", task.mirror_paths);                                    
                                    }
                                    // Negative sizes mean unknown and are left out of both the
                                    // task and the job total.
                                    if (-1<task.size) {
                                        task_json.put("size", task.size);
                                        size+=task.size;
                                    }
                                    if (-1<task.priority) {
                                        task_json.put("priority", task.priority);
                                    }
                                    // Tasks are keyed by their position as a string: '0', '1', and
                                    // so on.
                                    tasks_json.put(i+"", task_json);
                                    // Publish tasks that may publish or upload are also sent to
                                    // the server hook, together with their task id and a directory
                                    // flag.
                                    if (getMode() == MODE_PUBLISH) {
                                        if (null!=task.pi && 
                                                (task.pi.can_publish || 
                                                        task.pi.can_upload)) {
                                            JSONObject entry = 
                                                    task.pi.getJSON();
                                            // Publish entry helps identifying
                                            // which task had what publish
                                            // settings
                                            entry.put("id", task.id);
                                            entry.put("is_dir", new File(
                                                    task.source.path_abs
                                                    ).isDirectory());
                                            publish_hook_files.add(entry);
                                        }
                                    }
                                }
                                payload.put("tasks", tasks_json);
                                // Publish entries are passed on to the
                                // server publish hook
                                if (getMode()==MODE_PUBLISH) {
                                    ArrayList<JSONObject> hooks = 
                                            new ArrayList<JSONObject>();
                                    JSONObject hook = new JSONObject();
                                    hook.put("when", "hook-job-publish-server");
                                    hook.put("type", "command");
                                    JSONObject data = new JSONObject();
                                    data.put("files", publish_hook_files);                                     
                                    hook.put("data", data);
                                    hooks.add(hook);
                                    payload.put("hooks", hooks);
                                }
                                
                            } else {
                                // Job has compute data
                                payload.put("engine", getEngineName());
    
                                // Engines with multiple inputs get one task per listed file. Other
                                // engines get a single input plus either a range or single-task
                                // mode.
                                ASFile input_file = getComputeInputFile();
                                // More than one file - tasks
                                if (supportsMultipleInputs()) {
                                    JSONObject tasks_json = new JSONObject();
                                    for (int i = 0; i < l_compute_files.getModel().getSize(); i++) {
                                        JSONObject task_json = new JSONObject();
                                        new JSONObject();
                                        ASFile tp_input = l_compute_files.getModel().getElementAt(i);
                                        task_json.put("source", tp_input.toStringID());
                                        task_json.put("size", tp_input.size);
                                        if (tp_input.is_dir()) {
                                            task_json.put("directory", true);
                                        } 
                                        tasks_json.put(i+"", task_json);
                                    }
                                    payload.put("tasks", tasks_json);
                                // Only one file - "input"
                                } else {
                                    // Local input file - grab size
                                    if (input_file.locality==1) {
                                        // Locality 1 inputs are sent as absolute local paths, and
                                        // their size counts towards the total. Remote inputs are
                                        // sent by ID.
                                        payload.put("input", getComputeInputFile().path_abs);
                                        size += ASUtil.recursiveGetFileSize(new File(getComputeInputFile().path_abs));
                                    } else {
                                        payload.put("input", getComputeInputFile().toStringID());
                                    }
                                    
                                    // Single-task mode sends neither a range nor a bucket size.
                                    if (rb_compute_single.isSelected()) {
                                        supply_bucketsize = false;
                                    } else {
                                        // Boilerplate sanity checks
                                        if (tf_compute_range.getText().trim().length()==0) {
                                            // An empty range aborts this job before anything is
                                            // sent, and the warning is shown on the event thread.
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
                                                        "Please input a frame range!",
                                                        "Submit render job",
                                                        2);   
                                                }
                                            });
                                            return;
                                        }
                                        payload.put("range", tf_compute_range.getText());
                                        if (0<tf_compute_range_high_prio.getText()
                                                .trim().length()) {
                                            payload.put("range_high_prio", tf_compute_range_high_prio.getText());
                                        }
                                    }
                                }
                                // Engine profile?
                                String profile_name = null;
                                // When the engine defines profiles, the profile selected in the
                                // combo is sent by name.
                                if (0<getComputeProfiles().size()) {
                                    JSONObject profile_data = (JSONObject) cb_compute_profiles.getSelectedItem();
                                    profile_name = ASUtil.jsonGetString(profile_data, "name");
                                    payload.put("profile", profile_name); 
                                }
                                
                                // Filters
                                if (0<jep.ta_compute_filters.getText().length()) {
                                    payload.put("filters", jep.ta_compute_filters.getText());
                                }
                                
                                // Deps
                                ArrayList<String> deps = new ArrayList<String>();           
                                // Dependencies are read one per line. The main input and the
                                // output path are skipped. Missing files are left out of the list,
                                // and existing ones add their size to the total.
                                String[] deplines = jep.ta_compute_deps.getText().trim().split("\n");
                                String s_warnings = "";
                                for (String depline : deplines)  {
                                    String s = depline.trim();
                                    // Skip main input or output
                                    if (!s.equalsIgnoreCase(getComputeInputFile().path_abs)
                                        && !s.equalsIgnoreCase(jep.tf_compute_output.getText())) {
                                        s = ASUtil.normalizePath(s);
                                        File f_dep = new File(s);
                                        if (!f_dep.exists()) {
                                            s_warnings += "Dep '"+s+"' does not exist!\n";
                                        } else {
                                            deps.add(s);
                                            size += ASUtil.recursiveGetFileSize(f_dep);
                                        }
                                    }
                                }
                                if (0<deps.size()) {
                                    payload.put("dependencies", deps);
                                }
                                if (null!=jep.f_output) {
                                    // Handle local output as absolute paths
                                    if (input_file.locality==1) {
                                        // A local input means the output is sent as an absolute
                                        // local path as well. Remote inputs send the output by ID.
                                        File f_output = new File(ASUtil.normalizePath(jep.f_output.path_abs));
                                        payload.put("output", f_output.getAbsolutePath());
                                    } else {
                                        payload.put("output", jep.f_output.toStringID());
                                    }
                                }
                                // Parameters                                       
                                if (null!=jep.ta_compute_parameters 
                                        && 0<jep.ta_compute_parameters.getText().length()) {
                                    // Parameters come from the JSON text area, and the UI controls
                                    // below override or extend them. When parsing fails, the error
                                    // is logged and no parameters are sent.
                                    try {
                                        
                                        jep.compute_parameters = (JSONObject)
                                                new JSONParser().parse(jep.ta_compute_parameters.getText());

                                        // Input conversion, never for binary formats
                                        String input_conversion = (String) cb_compute_input_conversion.getSelectedItem();
                                        // Binary inputs always get 'never' as their conversion.
                                        jep.compute_parameters.put("input_conversion", (isBinaryFormat()) ? "never" : input_conversion);
                                        // Pass this OS as the remote OS
                                        jep.compute_parameters.put("remote_os", ASUtil.getOS());
                                        // DISABLE UPLOAD AND/OR DOWNLOAD?
                                        if (!jep.cb_upload_deps.isSelected() || !jep.cb_download_output.isSelected()) {
                                            JSONObject site_config = new JSONObject();
                                            jep.compute_parameters.put("site", site_config);
                                            JSONObject site_local = new JSONObject();
                                            site_config.put("local", site_local);
                                            JSONObject site_local_settings = new JSONObject();
                                            site_local.put("settings", site_local_settings);
                                            if (!jep.cb_upload_deps.isSelected()) {
                                                JSONObject site_local_upload_settings = new JSONObject();
                                                site_local_settings.put("upload", site_local_upload_settings);
                                                site_local_upload_settings.put("enable", "false");
                                            }
                                            if (!jep.cb_download_output.isSelected()) {
                                                JSONObject site_local_download_settings = new JSONObject();
                                                site_local_settings.put("download", site_local_download_settings);
                                                site_local_download_settings.put("enable", "false");
                                            }
                                        }
                                        // The GUI clear output setting overrides
                                        // what was parsed from the JSON data above
                                        if (!jep.rb_clear_output_off.isSelected()) {
                                            jep.compute_parameters.put("clear_output_directory", 
                                                (jep.rb_clear_output_on.isSelected()) ? "true" : "!site:hq");
                                        }
                                        
                                        if (null!=profile_name) {
                                            jep.compute_parameters.put("profile", profile_name);
                                        }
                                        
                                        // Add settings
                                        if (-1<getEngineName().toLowerCase().indexOf("unreal-mrq-render")) {
                                            
                                            String level = tf_level.getText();                                        
                                            if (0<level.length()) {
                                                jep.compute_parameters.put("level", level);
                                            }
                                            
                                            String sequence = tf_sequence.getText();
                                            if (0<sequence.length()) {
                                                jep.compute_parameters.put("sequence", sequence);
                                            }
                                            
                                            String preset = tf_preset.getText();                                        
                                            if (0<preset.length()) {
                                                jep.compute_parameters.put("preset", preset);
                                            }
                                        }
                                        
                                        // Parameters are sent only when at least one key is set.
                                        if (null!=jep.compute_parameters
                                                && 0<jep.compute_parameters.size()) {
                                            payload.put("parameters", jep.compute_parameters);
                                        }
                                    } catch (Throwable t) {
                                        ASCommon.warning(t);
                                    }
                                }
                                
                                // ENVs
                                JSONObject envs = jep.getEnvs();
                                if (0<envs.size()) {
                                    payload.put("envs", envs);
                                }
                                
                            }
                            if (!show_json) {
                                payload.put("user", ASCommon.getUserCode());
                            }
                            // Append is not sent when jobs are split one per file.
                            if (null!=cb_append 
                                && cb_append.isSelected()
                                && !(source_mode==SOURCE_MODE_IMPORT &&
                                    cb_one_job_per_file.isSelected())
                                    ) {
                                payload.put("append", true);
                            }
                            // Configure event based on view settings
                            jep.buildEventData(payload, submit_title, code, supply_bucketsize);
                            if (0<size) {
                                payload.put("size", size);
                            }                
                            ASCommon.isDEV();
                            if (ASCommon.isDEBUG()) {
                                com.ixtaro.common.ASCommon.debug("Submit; "
                                    + "EVENT: "+payload);
                            }
                            // Show the JSON payload instead of submitting
                            if (show_json) {
                                final String json_text_ = ASUtil
                                        .prettyPrintJSON(payload.toJSONString());
                                new ASShowTextDialog("Job as API JSON payload (DEV)", 
                                    new ASTextGenerator() {
                                    @Override
                                    public String getText() {
                                        return json_text_;
                                    }
                                }, false);
                                return;                            
                            }
                            
                            
                            ASRESTOptions options = new ASRESTOptions();
                            options.timeout=java.lang.Integer.valueOf(60);
                            final JSONObject response = com.ixtaro.common.ASCommon.eventPOST("job/create", payload, options);
                            if (!com.ixtaro.common.ASCommon.standardRole()) {    	    			
                                com.ixtaro.common.ASCommon.debug("Job submit response: "+response.toString());
                            }
                            // A server message ends the loop, so later split jobs are not
                            // submitted. Jobs submitted earlier stay submitted, and success keeps
                            // its value.
                            if (response.containsKey("message")) {
                                final String message = "Job could not be submitted to ixtaro, please try again" +
                                        " later or get help from "+
                                        com.ixtaro.common.ASCommon.getWorkspace().getName() +
                                        " admins resolving the issue!" +
                                        ASCommon.getEventResponseMessage(response, false);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Test response - show job JSON data
                                        if (ASUtil.jsonGetBool(response, "test")) {
                                            new ASShowTextDialog(
                                                    "Job JSON test data", 
                                                new ASTextGenerator() {
                                                @Override
                                                public String getText() {
                                                    JSONObject job_data = ASUtil.jsonGetJSON(response, "data"); 
                                                    return ASUtil
                                                        .prettyPrintJSON(job_data.toJSONString());
                                                }
                                            }, false);
                                            return;                            
                                        }
                                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
                                            message,  
                                            submit_title,
                                            2,
                                            true);
                                        if (!com.ixtaro.common.ASCommon.standardRole()) {
                                            l_notification.showNotification(ASLogRecord.WARNING, 
                                                message.replace("\n", " "));
                                        }
                                    }
                                });
                                break;
                            }
                            success = true;
                            // Fast track monitor
                            ASWindow.getMonitor().fasttrackAppSummary();
                            if (getMode()!=MODE_COMPUTE) {
                                // The past tense is built by appending 'ed' to the title, so
                                // 'Upload' becomes 'Uploaded'.
                                ASWindow.getNotificationPanel()
                                        .showNotification(ASLogRecord.INFO, ASUtil
                                                .UCFC(submit_title) + "ed "+ 
                                                ((tasks.size()>1) ? " package" : "")
                                                + " '"+code+"'("+ASUtil.strFileSize(size)+")..."
                                                );
                                // Save recipient?
                                if (store_receiver && destination_party instanceof ASPartyUser) {
                                    com.ixtaro.common.ASCommon.getWorkspace().setSetting("recent-recipient", 
                                            ((ASPartyUser)destination_party).code);
                                }
                                
                            } else { 
                                ASWindow.getNotificationPanel()
                                    .showNotification(ASLogRecord.INFO, 
                                        "Successfully submitted " + getEngineName() + " render job...");
                            }
                        }
                        // Manage app state
                        if (success) {
                            if (getMode()!=MODE_COMPUTE) {
                                // Leave import mode
                                if (null!=b_remove_imported) {                              
                                    // The import list is cleared only when clear-on-submit is
                                    // checked. Leaving import mode also returns the source side to
                                    // browse mode.
                                    if (null!=cb_clear_imported_on_submit 
                                            && cb_clear_imported_on_submit.isSelected()) {
                                        b_leave_import_mode.doClick();
                                    }
                                }
                                
                                // When the monitor is minimised, its own-jobs view is opened.
                                if (ASWindow.getWindow().p_monitor.isMinimized()) {
                                    ASWindow.getWindow().p_monitor.b_myjobs.doClick();
                                }
                                // Save settings
                                com.ixtaro.common.ASCommon.getWorkspace().setSetting("recent-destination-mode", 
                                    (rb_mirror_paths.isSelected() ? "mirror" : "browse"));
                                // A disabled sp_browser means settings were open during submit,
                                // and clicking settings closes them.
                                if (!sp_browser.isEnabled()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            b_settings.doClick();
                                        }
                                    });
                                }
                            } else {
                                // Clear compute files when submit is OK
                                b_remove_compute_files.doClick();
                                // Open settings if the compute pane is disabled
                                if (!sp_compute.isEnabled()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            b_settings.doClick();
                                        }
                                    });
                                }
                            }

                            // The job code is cleared so the next submit derives a fresh one.
                            jep.aw_code.setValue("");
                            if (ASWindow.getMonitor().isMinimized()) {
                                // The monitor mode after submit is 0 for standard users, otherwise
                                // 1 for transfers and 3 for render.
                                int mode = 0;
                                if (!com.ixtaro.common.ASCommon.standardRole()) {
                                    if (getMode()!=MODE_COMPUTE) {
                                        mode = 1;
                                    } else {
                                        mode = 3;
                                    }
                                }
                                ASWindow.getMonitor().setMode(mode, false);
                            }
                        }
                    } catch (Exception e) {
                        com.ixtaro.common.ASCommon.warning(e);
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                                "An internal error occurred when" +
                                " submitting job! Details: " + e.getMessage(),  
                            submit_title,
                            2);
                    } finally {
                        b_submit.setExecuting(false);
                        b_submit_lower.setExecuting(false);
                        updateViewPanel();
                    }
                }
            }, true);
            restore_buttons = false;
        } catch (Exception ex) {
            com.ixtaro.common.ASCommon.warning(ex);
        } finally {if (restore_buttons) {
                b_submit.setExecuting(false);
                b_submit_lower.setExecuting(false);
            }
        }     
    }

	/* USER/SERVER UPDATE CALLBACKS */

	public void userInvited(String code) {
		// Waits 2000 ms on the calling thread, then reloads parties with the invited code as
		// preferred destination. updateViewPanelChild selects that destination once destinations
		// arrive.
		if (b_reload_parties!=null) {
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e1) {
				ASCommon.warning(e1);
			}
			this.preferred_destination_id_or_code = code;
			this.b_reload_parties.doClick();
		}
	}
	
	/* END CALLBACKS */

	/* ACTIONS */

	@Override
	public void actionPerformedChild(ActionEvent e) {
		// Every action first hides the notification and ends with a view update.
		l_notification.hideNotification();
		boolean prev_dest_search_mode = this.dest_search_mode;
		if (mode_header_buttons.contains(e.getSource())) {
			// Mode buttons are blocked while imports are listed. While settings are open, a click
			// only closes them.
			if (partiesLocked(true))
				return;
			else if (sp_settings.isEnabled()) {
				b_settings_footer.doClick();
				return;
			}
			// A button's position in mode_header_buttons is its mode value.
			int new_mode = mode_header_buttons.indexOf(e.getSource());
			boolean restore_from_minimized = true;
			// Download (3) and upload (4) tabs open quick dialogs in submitter mode 0
			if (new_mode==MODE_DOWNLOAD && getSubmitterMode()==SUBMITTER_MODE_STANDARD) {
				if (restore_from_minimized) {
					// The view is minimised before the dialog opens, clicking until isMinimized
					// reports true.
					while (!this.isMinimized()) {
						this.b_minimize.doClick();
					}
				}
				// Download shows as selected only while the dialog constructor runs.
				this.b_download.setSelected(true);
				try {
					new ASQuickDownloadDialog();
				} finally {
					this.b_download.setSelected(false);
				}
				return;
			} else if (new_mode==MODE_UPLOAD && getSubmitterMode()==SUBMITTER_MODE_STANDARD) {
				if (restore_from_minimized) {
					while (!this.isMinimized()) {
						this.b_minimize.doClick();
					}
				}
				this.b_upload.setSelected(true);
				try {
					new ASQuickUploadDialog(null, null);
				} finally {
					this.b_upload.setSelected(false);
				}
				return;
			}
			// Clicking the current mode's button restores the view if it is minimised. Storage,
			// titles and media otherwise go to the vault home. Other modes toggle between
			// minimised and maximised.
			if (new_mode!=this.getMode()) {
				this.setMode(new_mode);
			}
			else if (this.isMinimized()) {
				this.b_maximize.doClick();
			}
			else if (e.getSource()==this.b_storage){
				if (this.p_vault!=null)
					this.p_vault.home(1);
			}
			else if (e.getSource()==this.b_titles){
				this.p_vault.home(0);
			} 
			else if (e.getSource()==this.b_media){
				this.p_vault.home(2);
			}
			else if (this.isMaximized())
				this.b_minimize.doClick();
			else if (this.getPrevVisibility()!=3 && !this.isMaximized())
				this.b_maximize.doClick();
			else
				this.b_minimize.doClick();
			return;

		} else if (e.getSource()==this.b_reload_parties) {
			if (partiesLocked(true))
				return;
			// Clearing the timestamp lets onClientData accept the next push, and the spinner stays
			// until it does.
			date_failsafe_reload_parties = null;
			new_destinations = null;
			ASWindow.getWindow().trigClientPoll();
			b_reload_parties.setIcon(ASGUI.getSpinnerIcon());
			b_flip_parties.setEnabled(false);
		} else if (e.getSource()==this.b_initiate_import) {
			new ASEnterPathsDialog(getMode(), this.bp_source.getPath());
			ArrayList<ASFile> result = ASEnterPathsDialog.getResult();
			if (result!=null && result.size()>0)
				importFiles(result, false);
		} else if (e.getSource()==this.b_flip_parties) {
			if (partiesLocked(true))
				return;
			ASParty dp = this.getDestinationParty();
			if (dp==null) {
				l_notification.showNotification(ASLogRecord.WARNING, "No destination selected to flip with!");
				return;
			}
			// If the destination also exists as a source, by id or by a source code equal to the
			// destination id, it becomes the source, and the old source becomes the preferred
			// destination. Otherwise download and upload swap. In other modes the next source is
			// chosen, wrapping round to the first.
			int selected_source_index = -1;
			for (int idx=0;idx<this.cbm_source.getSize();idx++) {
				ASParty sp = this.cbm_source.getElementAt(idx);
				if (sp.id.equalsIgnoreCase(dp.id) || sp.code.equalsIgnoreCase(dp.id)) {
					selected_source_index = idx;
					break;
				}
			}
			if (-1<selected_source_index) {
				this.preferred_destination_id_or_code=null;
				ASParty sp = this.getSourceParty();
				if (sp!=null)
					this.preferred_destination_id_or_code = sp.id;
				this.cb_source.setSelectedIndex(selected_source_index);
			} else if (this.getMode()==MODE_DOWNLOAD) {
				this.setMode(MODE_UPLOAD);
			} else if (this.getMode()==MODE_UPLOAD) {
				this.setMode(MODE_DOWNLOAD);
			} else if (1<this.cbm_source.getSize()) {
				selected_source_index = this.cb_source.getSelectedIndex()+1;
				if (this.cbm_source.getSize()<=selected_source_index)
					selected_source_index=0;
				this.cb_source.setSelectedIndex(selected_source_index);
			}
		} else if (e.getSource()==this.b_search_destination) {
			this.dest_search_mode=true;
			this.updateDestinationSearchList();
		} else if (e.getSource()==this.b_search_destination_clear) {
			this.dest_search_mode=false;
		} else if (e.getSource()==this.rb_browse) {
			this.user_chosen_browse=true;			
		} else if (e.getSource()==this.b_share) {
			JPopupMenu pop = new JPopupMenu();
			this.populateShareMenu(pop, false);
			pop.show(b_share, 0, b_share.getHeight());
		} else if (e.getSource()==this.b_remove_imported) {
			((DefaultListModel) this.l_source_imported.getModel()).removeAllElements();
			// Publish entries are removed along with the list, filler included. addPublishTasks
			// copes with an empty panel.
			if (this.getMode()==MODE_PUBLISH) {
				this.p_publish_entries.removeAll();
			}
		} else if (e.getSource()==this.b_leave_import_mode){
			((DefaultListModel) this.l_source_imported.getModel()).removeAllElements();
			// 0 is SOURCE_MODE_BROWSE.
			this.setSourceMode(0);
			if (this.getMode()==MODE_PUBLISH) {
				this.p_publish_entries.removeAll();
			}
		} else if (e.getSource()==this.cb_one_job_per_file) {
			ASCommon.getUser().setSetting("one-job-per-file", cb_one_job_per_file.isSelected());
		} else if (e.getSource()==this.b_download_storage) {
			new ASQuickDownloadDialog(this.bp_source.getResult());
		} else if (e.getSource()==this.b_upload_storage) {
			new ASQuickUploadDialog(null, this.bp_source.getPath());
		} else if (e.getSource()==this.b_compute_browse_input_local) {
			this.browseComputeInputLocal();
		} else if (e.getSource()==this.b_compute_browse_input_remote) {
			this.browseComputeInputRemote();
		} else if (e.getSource()==this.b_remove_compute_files) {
			((DefaultListModel) this.l_compute_files.getModel()).removeAllElements();
			// Clearing the compute files also drops the selected engine.
			ASWorkView._selected_compute_engine = null;
		} else if (e.getSource()==this.b_create_title) {
			// Titles are created after the switch to titles mode, for selected folders only, on a
			// later event.
			this.setMode(MODE_TITLES);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ArrayList<ASFile> selected_files = getSelectedFiles();
					for (ASFile f: selected_files) {
						if (f.is_dir())
							p_vault.createTitle(f);
					}
				}
			});
		} else if (e.getSource()==this.b_settings_footer || e.getSource()==this.b_settings) {
			// sp_browser's enabled flag stands for 'settings closed', and toggling swaps it with
			// sp_settings. The job edit panel is filled only on first open.
			if (this.sp_browser.isEnabled()) {
				this.sp_browser.setEnabled(false);
				this.sp_settings.setEnabled(true);
				if (!jep.hasUpdated())
					this.jep.updateJobEditPanel(null, -1);
			} else {
				this.sp_browser.setEnabled(true);
				this.sp_settings.setEnabled(false);
			}
		} else if (e.getSource()==this.cb_append) {
			ASCommon.getUser().setSetting("job-append", this.cb_append.isSelected());
			ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, 
					(this.cb_append.isSelected()) ? "Files will be appended to existing transfer." : "A new transfer job will be created.");
		} else if (e.getSource()==this.b_cancel_submit) {
			// Cancel minimises in BYOS and returns to titles mode elsewhere.
			if (ASCommon.isBYOS()) {
				while (!this.isMinimized()) {
					this.b_minimize.doClick();
				}
			} else
				this.setMode(MODE_TITLES);
		} else if (e.getSource()==this.b_submit || e.getSource()==this.b_submit_lower
				|| e.getSource()==this.b_show_submit_json || e.getSource()==this.b_show_submit_json_lower) {
			// The JSON buttons run the same submit path but show the payload instead of sending
			// it.
			this.submit(null, (e.getSource()==this.b_show_submit_json || e.getSource()==this.b_show_submit_json_lower));
		}
		this.updateViewPanel();
		// Focus goes to the search field only when search mode was just entered.
		if (!prev_dest_search_mode && this.dest_search_mode) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tf_destination_search.requestFocus();
				}
			});
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// ignore_events blocks the events caused by this handler's own selection changes.
		// ignore_update blocks those caused by model rebuilds in updateViewPanelChild.
		if (this.ignore_events || e.getStateChange()==ItemEvent.DESELECTED || this.ignore_update)
			return; // Deselection events are ignored
		if (ASCommon.isDEBUG())
			ASCommon.debug("itemStateChanged("+e+"); getSourceLocality(): "+this.getSourceLocality()+", this.prev_source_locality: "+this.prev_source_locality+", getDestinationLocality(): "+this.getDestinationLocality()+", this.prev_dest_locality: "+this.prev_destination_locality);
		this.ignore_events=true;
		try {
			// A new source invalidates destinations. They are cleared, and the destination mode is
			// chosen again on the next update.
			if (e.getSource()==this.cb_source) {
				if (this.cb_source.getSelectedItem()!=null) {
					ASCommon.getWorkspace().setSetting("source", ((ASParty) this.cb_source.getSelectedItem()).ident);
				}
				ASCommon.debug("itemStateChanged(); Source re-selected, clearing destinations...");
				this.prev_dest_ident=null;
				this.cbm_destination.removeAllElements();
				this.auto_select_destination_mode=true;
			} else if (e.getSource()==this.cb_destination) {
				if (this.cb_destination.getSelectedItem()!=null) {
					this.prev_dest_ident = ((ASParty) this.cb_destination.getSelectedItem()).ident;
					ASCommon.getWorkspace().setSetting("destination", this.prev_dest_ident);
				}
				if (!this.ignore_update) {
					ASCommon.debug("itemStateChanged(); Destination re-selected, auto selecting dest mode...");
					this.auto_select_destination_mode=true;
				}
			} else if (e.getSource()==this.cb_compute_engines) {
				// Index 0 is the null placeholder added by onComputeFileImported.
				if (this.cb_compute_engines.getSelectedIndex()==0)
					ASWorkView._selected_compute_engine = null;
				else
					ASWorkView._selected_compute_engine = (JSONObject) this.cb_compute_engines.getSelectedItem();
				if (ASWorkView._selected_compute_engine!=null) {
					JSONObject config = ASUtil.jsonGetJSON(ASWorkView._selected_compute_engine, "config");
					if (ASCommon.isDEBUG())
						ASCommon.debug("Selected compute engine: "+ASWorkView._selected_compute_engine.toJSONString());
					// Engine setup proceeds only for multi-input engines or when a single file is
					// listed.
					if (this.supportsMultipleInputs() || this.getComputeInputFiles().size()<=1) {
						this.buildCustomParameters();
						// The settings panel is rebuilt for the new engine and then filled from
						// the engine config.
						this.sp_settings.setViewportView(this.createSettingsPanel());
						if (config!=null) {
							this.jep.compute_parameters = ASUtil.jsonGetJSON(config, "parameters");
							this.jep.computeParametersUpdated();
							// The bucket size defaults to 1 unless the engine sets
							// default_bucketsize.
							this.jep.aw_bucketsize.setValue(this.getEngineSetting("default_bucketsize", 1));
							JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
							if (settings!=null) {
								boolean output_readonly = ASUtil.jsonGetBool(settings, "output_readonly");
								this.jep.p_compute_output.setEnabled(!output_readonly);
								this.jep.b_compute_browse_output.setEnabled(!output_readonly);
								this.jep.b_compute_browse_output.setToolTipText((output_readonly)?"The engine does not support changing the output directory via command line options!":"");							
							}	
						}
						ASFile input_file = this.l_compute_files.getModel().getElementAt(0);
						// Locality 1 marks a local input.
						this.jep.setLocalComputeSubmit(input_file.locality==1);
						if (this.supportsMultipleInputs()) { 
							// Populate compute profiles combo
							this.cb_compute_profiles.removeItemListener(this);
							// The listener is detached while refilling, and setSelectedIndex(0)
							// after re-adding it fires it once.
							this.cb_compute_profiles.removeAllItems();
							ArrayList<JSONObject> profiles = this.getComputeProfiles();
							Collections.sort(profiles, new Comparator<JSONObject>() {
								@Override
								public int compare(JSONObject o1, JSONObject o2) {
									return ASUtil.jsonGetString(o1, "name").compareTo(ASUtil.jsonGetString(o2, "name"));
								}
							});
							for (JSONObject profile: profiles) {
								this.cb_compute_profiles.addItem(profile);
							}
							this.cb_compute_profiles.addItemListener(this);
							this.cb_compute_profiles.setSelectedIndex(0);						
						} else if (input_file.locality==1) {
							// Local input file
							this.setInput(new File(input_file.path_abs));
						}
						// Parsing and the view refresh run after this handler returns.
						// Single-input local files may already have become a frame pattern through
						// setInput above.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								ASCommon.debug("valueChanged#run(); parseInput/updateViewPanel");
								if (!isBinaryFormat())
									parseInput();
								updateViewPanel();
							}
						});
					} else {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
								"Renderer '"+this.getEngineName()+"' cannot run multiple inputs/scenes/scripts, please select one single file.", 
								this.submit_title, 2);
						// The reset happens while ignore_events is still set, so it does not
						// re-enter this handler. The early return also skips the view update.
						ASWorkView._selected_compute_engine = null;
						this.cb_compute_engines.setSelectedIndex(0);
						// Engine selection was reset, no view update
						return;
					}
				}
			}
		} finally {
			this.ignore_events=false;
		}
		this.updateViewPanel();
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
	}

	/* END: GUI ACTIONS */

	/* BROWSER CALLBACK */

	@Override
	public int getBrowseLocation(ASFileBrowserPanel bp) {
		return (bp==this.bp_source) ? this.getSourceLocality() : this.getDestinationLocality();
	}

	@Override
	public void pathSet(ASFileBrowserPanel bp, ASFile prev_path, ASFile path) {
		// Moving into another share or volume clears the user's browse preference, so mirror may
		// be auto-selected again. Local paths count as empty, so entering or leaving a remote
		// location also counts as a change.
		String prev_share_or_volume = "";
		if (prev_path!=null && prev_path.isRemote())
			prev_share_or_volume = ASUtil.nullToEmpty((prev_path.share!=null) ? prev_path.share : prev_path.volume);
		String share_or_volume = "";
		if (path!=null && path.isRemote())
			share_or_volume = ASUtil.nullToEmpty((path.share!=null) ? path.share : path.volume);
		if (share_or_volume!=null && !share_or_volume.equalsIgnoreCase(prev_share_or_volume))
			this.user_chosen_browse=false;
	}

	@Override
	public void fileSelected(ASFileBrowserPanel bp, ASFile file, boolean ctrl, 
			boolean shift, boolean double_clicked) {
	} 

	@Override
	public void selectionUpdated(ASFileBrowserPanel bp) {
		ASCommon.info("selectionUpdated("+bp.toStringHR()+") current source_origin_selected: "+this.source_origin_selected);
		// Recomputes the origin of the browsed selection. Local parties classify each path, and
		// remote ones use the party type and the share. The first file sets the value, and any
		// differing file turns it into 99 (mixed). Only the source browser in browse mode is
		// evaluated, but the view update is posted in every case.
		if (bp==this.bp_source && this.source_mode==SOURCE_MODE_BROWSE) {
			ASParty source_party = this.getSourceParty();
			if (source_party==null)
				return;
			// -1: unknown, 99: mixed origins
			this.source_origin_selected=-1;
			ArrayList<ASFile> selected_files = this.bp_source.getResult();
			if (selected_files.size()>0) {
				for (ASFile tp : selected_files) {
					int si=-1;
					if (source_party.local){
						si=ASWorkView.determineLocalSourceOrigin(tp.path_abs);
					} else {
						if (source_party instanceof ASPartySite) {
							if (tp.share!=null)
								si=3;
							else
								si=4;
						} else {
							if (tp.share!=null)
								si=2;
							else
								si=1;
						}
					} 
					if (this.source_origin_selected==-1)
						this.source_origin_selected=si;
					else if (si!=this.source_origin_selected) {
						this.source_origin_selected=99;
					}
				}
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateViewPanel();
			}
		});
	}

	@Override
	public boolean isSource(ASFileBrowserPanel bp) {
		if (bp==this.bp_source)
			return true;
		return false;
	}

	@Override
	public boolean handleFileDrop(ASFileBrowserPanel bp, File[] farr) {
		// Drops are not imported in storage, titles or media. Elsewhere a drop on the source
		// browser is imported, and the result is false in every case.
		if (this.getMode()==MODE_STORAGE || this.getMode()==MODE_TITLES || this.getMode()==MODE_MEDIA) {
			return false;
		}
		if (bp==this.bp_source) {
			ArrayList<ASFile> files = new ArrayList<ASFile>();
			for (File f: farr) {
				files.add(new ASFile(f));
			}
			this.importFiles(files,true);
		}
		return false;
	}

	@Override
	public ASFile getStartPath(ASFileBrowserPanel bp) {
		// The start folder comes from workspace settings, tried in order:
		// recent-path-browse-<location>, then the per workspace-and-user key, and for the
		// workspace location a legacy -org key. It is null when none is set.
		ASFile retval = null;
		String location;
		if (this.getBrowseLocation(bp)==0)
			location = "local";
		else if (this.getBrowseLocation(bp)==1)
			location = "ws";
		else 
			location = "site-"+this.getSite(bp);
		String s = ASCommon.getWorkspace().getSetting("recent-path-browse-"+location);
		if (s==null) {
			s = ASCommon.getWorkspace().getSetting("recent-path-browse-"+ASCommon.getSettingKeyWorkspaceAndUsername()+"-"+location);
			if (s==null && location.equals("ws")) {
				s = ASCommon.getWorkspace().getSetting("recent-path-browse-"+ASCommon.getSettingKeyWorkspaceAndUsername()+"-org");
			}
		}
		if (s!=null)
			retval = ASFile.parse(s);
		ASCommon.info("getStartPath("+bp.toStringHR()+"): "+retval);
		return retval;
	}

	@Override
	public String getSite(ASFileBrowserPanel bp) {
		if (bp==this.bp_source) {
			ASParty source_party = this.getSourceParty();
			if (source_party!=null && source_party instanceof ASPartySite)
				return (((ASPartySite) source_party).code);
		} else {
			ASParty destination_party = this.getDestinationParty();
			if (destination_party!=null && destination_party instanceof ASPartySite)
				return (((ASPartySite) destination_party).code);
		}
		return null;
	}

	@Override
	public String getClient(ASFileBrowserPanel bp) {
		// User parties give their client only when the source is not local. Remote client parties
		// give their id.
		ASParty source_party = this.getSourceParty();
		ASParty party = (bp==this.bp_source) ? this.getSourceParty() : this.getDestinationParty();
		if (party!=null && party instanceof ASPartyUser && !source_party.local)
			return (((ASPartyUser) party).client);
		if (party instanceof ASPartyClient && !party.local)
			return party.id;
		return null;
	}

	@Override
	public String getClientHR(ASFileBrowserPanel bp) {
		ASParty party = (bp==this.bp_source) ? this.getSourceParty() : this.getDestinationParty();
		if (party!=null && party instanceof ASPartyUser) {
			ASPartyUser user_party = (ASPartyUser) party;
			if (user_party.client!=null)
				return user_party.code+" ("+user_party.hostname+")";
		}
		return null;
	}

	@Override
	public int getSelectionMode(ASFileBrowserPanel bp) {
		return (bp==this.bp_source) ? 2 : 3;
	}
	
	/* END BROWSER CALLBACK */

	public void populateShareMenu(final JPopupMenu pop, boolean with_submenu) {
		// Builds share actions for the source browser. With selected files it offers deliver and
		// collection items. Without them it offers an upload request, access grants and folder
		// sharing for the current folder. Items go into a Share submenu or directly into pop, with
		// a leading separator only when pop already has items.
		ArrayList<AbstractButton> menuitems = new ArrayList<AbstractButton>();
		final ASFile path = this.bp_source.getPath();
		final ArrayList<ASFile> selected_files = this.getSelectedFiles();
		// A selection counts only when its first entry has a non-empty path.
		final boolean has_selected_file = selected_files.size() > 0 && selected_files.get(0).path != null
				&& selected_files.get(0).path.length() > 0;
		ASCommon.debug("populateShareMenu(pop: " + pop + "," + with_submenu + ") path: " + path + ", selected_files: "
				+ selected_files.size() + ", has_selected_file: " + has_selected_file);
		JMenu m_share = null;
		if (with_submenu) {
			String n_s = "Share" + (selected_files.size() > 0 ? " (" + selected_files.size() + ")" : "");
			m_share = new JMenu(n_s);
		}
		if (has_selected_file) {
			// Deliver to party menu item
			JMenuItem mi_deliver = new ASMenuItem("Deliver (" + selected_files.size() + ")",
					ASGUI.getMatIcon("cloud_download"));
			mi_deliver.setToolTipText("Create a delivery out of the selected media and send to one or more users.");
			mi_deliver.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					createDelivery();
				}
			});
			menuitems.add(mi_deliver);
		}
		if (!has_selected_file) {

			if (!this.bp_source.collectionSelected() && path != null) {
				// Create upload request menu item
				JMenuItem mi_request_upload = new ASMenuItem("Request upload here", ASGUI.getMatIcon("cloud_upload"));
				mi_request_upload.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						createRequest();
					}
				});
				menuitems.add(mi_request_upload);
			}
			ASFile shareable_volume_path = null;
			// On a volume, the shareable path is the volume itself, with '/' when no path is set.
			if (this.bp_source.volumeSelected()) {
				shareable_volume_path = new ASFile(path);
				shareable_volume_path.path = path.path != null ? path.path : "/";
				// Grant user menu item
				JMenuItem mi_grant_access = new ASMenuItem("Grant employee access", ASGUI.getMatIcon("folder_shared"));
				mi_grant_access.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						new ASModifyACLDialog(ASWindow.getWindow(),
								"Grant employees access to volume: " + path.toStringPath(), path, true);
						if (ASModifyACLDialog.modified())
							bp_source.reload();
					}

				});
				menuitems.add(mi_grant_access);
			} else if (path != null && !this.bp_source.collectionSelected() && path.path != null) {
				shareable_volume_path = new ASFile(path);
				shareable_volume_path.share = null;
				shareable_volume_path.path = ASUtil.prettyJoinPaths(path.share_path, path.path);
			}
			if (path != null && !this.bp_source.volumeSelected()) {
				// Grant user menu item
				JMenuItem mi_grant_access = new ASMenuItem("Grant user access", ASGUI.getMatIcon("folder_shared"));
				mi_grant_access.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String desc = path.s_hr;
						if (path.path != null) {
							desc = desc + ", subfolder '" + path.path + "'";
						}
						new ASModifyACLDialog(ASWindow.getWindow(), "Grant user access to " + desc, path, true);
						if (ASModifyACLDialog.modified())
							bp_source.reload();
					}
				});
				menuitems.add(mi_grant_access);
			}

			if (shareable_volume_path != null) {
				// Detect overlapping shares
				HashMap<String, JSONObject> shares_data = ASCommon.getWorkspace().getShares(true);
				
				final ArrayList<ASFile> grantable_shares = new ArrayList<ASFile>();
				ASFile colliding_share_file = null;
				for (String code : shares_data.keySet()) {
					final JSONObject share_data = shares_data.get(code);
					ASUtil.jsonGetString(share_data, "id");
					final String type = ASUtil.jsonGetString(share_data, "type");
					// Folder and home shares on the same volume are candidates when their path is
					// '/' or a case-insensitive prefix of the target. An exact match is the
					// colliding share that triggers the confirmation.
					if (type.equalsIgnoreCase(ASShare.TYPE_FOLDER) || type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
						// This is a potential candidate for having overlapping
						final String parent = ASUtil.jsonGetString(share_data, "parent");
						if (parent.equalsIgnoreCase(shareable_volume_path.volume)) {
							final String other_share_path = ASUtil.jsonGetString(share_data, "path");
							// Paths match?
							if (ASUtil.nullToEmpty(other_share_path).equals("/")
									|| shareable_volume_path.path.toLowerCase()
											.startsWith(other_share_path.toLowerCase())) {
								final ASFile share_file = new ASFile();
								share_file.share = ASUtil.jsonGetString(share_data, "id");
								share_file.s_hr = ASUtil.jsonGetString(share_data, "name");
								share_file.share_type = ASUtil.jsonGetString(share_data, "type");
								if (other_share_path.equalsIgnoreCase(shareable_volume_path.path)) {
									colliding_share_file = share_file;
								} else if (ASUtil.nullToEmpty(other_share_path).length() + 1 < ASUtil
										.nullToEmpty(shareable_volume_path.path).length()) {
									// A candidate above the target gets the remainder as its
									// subfolder, so share '/proj' and target '/proj/shot/a' give
									// 'shot/a'. A '/' share keeps the whole path.
									if (other_share_path.length() != 0 && !other_share_path.equals("/")) {
										share_file.path = shareable_volume_path.path
												.substring(other_share_path.length() + 1);
									} else {
										share_file.path = shareable_volume_path.path;
									}
								}
								grantable_shares.add(share_file);
							}
						}
					}

				}
				final ASFile shareable_volume_path_ = shareable_volume_path;
				final ASFile colliding_share_file_ = colliding_share_file;
				// Share folder menu item
				JMenuItem mi_share_folder = new ASMenuItem("Share folder", ASGUI.getMatIcon("shared_folder"));
				mi_share_folder.setToolTipText("Create a shared folder here.");
				mi_share_folder.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (colliding_share_file_ != null) {
							String msg = "This folder is already shared: " + colliding_share_file_.s_hr
									+ "(" + colliding_share_file_.share + "). Proceed anyway?";
							// Sharing proceeds only on YES.
							if( ASOptionPane.showConfirmDialog(ASWindow.getWindow(), msg) != JOptionPane.YES_OPTION ){
								return;
							}
						}
						new ASModifyShareDialog(ASWindow.getWindow(), shareable_volume_path_, ASShare.TYPE_FOLDER);
						if (ASModifyShareDialog.getResult() != null) {
							bp_source.reloadLocations(true, true);
						}
					}
				});
				menuitems.add(mi_share_folder);

				// Do we have grantable folders for this volume?
				if (this.bp_source.volumeSelected()) {
					// Grant items for overlapping shares are offered only when a volume is
					// selected.
					for (final ASFile share_file : grantable_shares) {
						String path_desc = "";
						if (share_file.path != null && !share_file.path.equals("/")) {
							path_desc = ", subfolder: '" + share_file.path + "'";
						}
						final String title_ = "Grant user access to " + ASShare.strType(share_file.share_type)
								+ " '" + share_file.s_hr + "'" + path_desc;

						// Set permissions
						JMenuItem mi_grant_access = new ASMenuItem(title_, ASGUI.getMatIcon("folder_shared"));
						mi_grant_access.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								new ASModifyACLDialog(ASWindow.getWindow(), title_, share_file, true);
								if (ASModifyACLDialog.modified())
									bp_source.reload();
							}
						});
						menuitems.add(mi_grant_access);
					}
				}

			}

		} else {

			// Create collection menu item
			final JMenuItem mi_create_collection_item = new ASMenuItem(
					"Create new collection" + " (" + selected_files.size() + ")", ASGUI.getMatIcon("add"));
			mi_create_collection_item.setToolTipText("Create a new collection with the selected files");
			mi_create_collection_item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (ASWorkView.createAddCollection(null, selected_files))
						bp_source.reload();
				}
			});
			mi_create_collection_item.setEnabled(selected_files.size() > 0);
			menuitems.add(mi_create_collection_item);

			// Add to existing collection menu items
			JMenu m_add_to_collection = new JMenu("Add to collection" + " (" + selected_files.size() + ")");
			m_add_to_collection.setIcon(ASGUI.getMatIcon("playlist_add"));
			m_add_to_collection.setToolTipText("Add the selected files to a collection");

			// Found collection shares to add to?
			try {
				// The collection list is fetched from the server while the menu is built. An
				// expired token is handed to the window, and other errors only notify.
				ArrayList<JSONObject> collections = ASShare.fetchShares(ASShare.TYPE_COLLECTION);
				for (JSONObject collection_data : collections) {
					final ASShare collection = new ASShare(collection_data);
					JMenuItem mi_add_to_collection_item = new ASMenuItem(collection.name, ASGUI.getMatIcon("share"));
					mi_add_to_collection_item.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							ASWorkView.createAddCollection(collection, selected_files);
						}
					});
					m_add_to_collection.add(mi_add_to_collection_item);
				}
				// The label switches from the selection count to the number of collections found.
				m_add_to_collection.setText("Add to collection" + " (" + collections.size() + ")");
			} catch (IxtaroTokenExpiredException e) {
				ASCommon.warning(e);
				ASWindow.getWindow().tokenExpired();
			} catch (Exception e) {
				ASCommon.warning(e);
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
						"Could not fetch collections, details: " + e);
			}
			menuitems.add(m_add_to_collection);

		}

		if (menuitems.size() > 0) {
			if (pop.getComponentCount() > 0)
				pop.add(new ASSeparator());
			for (AbstractButton mi : menuitems) {
				if (with_submenu) {
					m_share.add(mi);
				} else {
					pop.add(mi);
				}
			}
			if (with_submenu)
				pop.add(m_share);
			// A trailing separator is always added after the items.
			pop.add(new ASSeparator());

		}

	}

	@Override
	public boolean delayContextMenuRenderOnReselect(final ASFileBrowserPanel bp) {
		// The source browser defers context menu rendering on reselect, and updateViewPanelChild
		// runs the stored renderer at its end.
		if (bp == this.bp_source) 
			return true;
		return false;
	}
	
	@Override
	public void populateContextMenu(final ASFileBrowserPanel bp, final JPopupMenu pop,
			final ArrayList<ASFile> selected_files, final ASFile clicked_file) {
		if (bp == this.bp_source) {
			// The submit item appears only when submit is possible, and destinationIsSelected
			// enables it.
			if (this.b_submit.isEnabled()) {
				JMenuItem mi_submit = new ASMenuItem(ASUtil.UCFC(this.submit_title) + " selected",
						this.submit_icon_name != null ? ASGUI.getMatIcon(this.submit_icon_name, new Color(0, 200, 0))
								: null);
				mi_submit.setEnabled(destinationIsSelected());
				mi_submit.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						b_submit.doClick();
					}
				});
				pop.add(mi_submit);
			
			}
			if (this.bp_source.collectionSelected()) {
				JMenuItem mi_add_files_collection = new ASMenuItem("Add files to collection", ASGUI.getMatIcon("add"));
				mi_add_files_collection.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						ASFileBrowserPanel.addCollectionFiles(bp_source);
					}
				});
				pop.add(mi_add_files_collection);
			}
			if (this.getMode() == MODE_STORAGE) {
				this.populateShareMenu(pop, true);
				if (this.bp_source.getResult().size() > 0) {
					JMenuItem mi_download_storage = new ASMenuItem("Download",
							ASGUI.getMatIcon("file_download"));
					mi_download_storage.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							new ASQuickDownloadDialog(bp_source.getResult());
						}
					});
					pop.add(mi_download_storage);
				}
				if (this.bp_source.getPath() != null) {
					// Upload is offered only with write permission on the current folder.
					if (this.bp_source.getPath().permissions != null && this.bp_source.getPath().permissions.write) {
						JMenuItem mi_upload_storage = new ASMenuItem("Upload", ASGUI.getMatIcon("file_upload"));
						mi_upload_storage.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								new ASQuickUploadDialog(null, bp_source.getPath());
							}
						});
						pop.add(mi_upload_storage);
					}
				}
			}
		}
	}

	@Override
	public ASBrowseFilters getFilters(ASFileBrowserPanel bp) {
		// User parties limit the shares to those with read access for the source and write access
		// for the destination. Share type filters come from workspace settings, and home shares
		// default to shown only for standard users.
		ASBrowseFilters bf = new ASBrowseFilters();
		ASParty party = (bp == this.bp_source ? this.getSourceParty() : this.getDestinationParty());
		if (party != null) {
			if (party instanceof ASPartyUser && this.getLocality(party) == 3) {
				ASPartyUser user_party = (ASPartyUser) party;
				if (user_party.sharepaths != null) {
					bf.shares = new ArrayList<String>();
					for (int idx = 0; idx < user_party.sharepaths.size(); idx++) {
						JSONObject d = user_party.sharepaths.get(idx);
						// && binds tighter than ||, so each browser checks only its own
						// permission.
						if (bp == this.bp_source && ASUtil.jsonGetBool(d, "read")
								|| bp == this.bp_destination && ASUtil.jsonGetBool(d, "write")) {
							bf.shares.add(ASUtil.jsonGetString(d, "share"));
						}
					}
				}
				
			}
		}

		
		bf.share_type_volume = ASCommon.getWorkspace().getBoolSetting("share-type-filter-volume", true);
		bf.share_type_folder = ASCommon.getWorkspace().getBoolSetting("share-type-filter-folder", true);
		bf.share_type_collection = ASCommon.getWorkspace().getBoolSetting("share-type-filter-collection", true);
		if (ASCommon.getWorkspace().hasSetting("share-type-filter-home")) {
			boolean standard_role = ASCommon.standardRole();
			bf.share_type_home = ASCommon.getWorkspace().getBoolSetting("share-type-filter-home", standard_role);
		} else {
			bf.share_type_home = ASCommon.standardRole();
		}
		return bf;
	}

	@Override
	public void shareTypeFilterUpdated(ASFileBrowserPanel bp, boolean volumes, boolean folder_shares,
			boolean collection_shares, boolean home_shares) {
		ASCommon.getWorkspace().setSetting("share-type-filter-volume", volumes);
		ASCommon.getWorkspace().setSetting("share-type-filter-folder", folder_shares);
		ASCommon.getWorkspace().setSetting("share-type-filter-collection", collection_shares);
		ASCommon.getWorkspace().setSetting("share-type-filter-home", home_shares);
	}

	@Override
	public ASPanel getCustomToolbarPanel(final ASFileBrowserPanel bp) {
		ASCommon.debug("getCustomToolbarPanel(" + bp + ")");
		// The share and create-title buttons exist only for non-standard roles, and create-title
		// only when the vault is enabled. The download and upload storage buttons exist for
		// everyone. All start hidden, and updateViewPanelChild shows them in storage mode.
		if (bp == this.bp_source) {
			ASPanel result = new ASPanel(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

			c.insets = new Insets(0, 2, 0, 0);
			if (!ASCommon.standardRole()) {
				result.add(this.b_share = new ASButton(1, " Share",
						ASGUI.getMatIcon("share"), ASGUI.COLOR_ACTION), c);
				this.b_share.setRolloverIcon(ASGUI.getMatIconHover("share"));
				this.b_share.setToolTipText("Share selected file(s) or folder with other users.");
				this.b_share.addActionListener(this);
				this.b_share.setBackgroundHovered(ASGUI.COLOR_ACTION); // Override default to not transparent
				this.b_share.setBackgroundDisabled(ASGUI.COLOR_ACTION_DISABLED); // Override default to not transparent
				this.b_share.setVisible(false);
				if (ASCommon.getWorkspace().vaultEnabled()) {
					result.add(this.b_create_title = new ASButton(1, "Create title",
							ASGUI.getMatIcon("add"), ASGUI.COLOR_IXTARO), c);
					this.b_create_title.setRolloverIcon(ASGUI.getMatIconHover("add"));
					this.b_create_title.setToolTipText("Create a title in this folder.");
					this.b_create_title.addActionListener(this);
					this.b_create_title.setBackground(ASGUI.COLOR_ACTION);
					this.b_create_title.setBackgroundHovered(ASGUI.COLOR_ACTION); // Override default to not transparent
					this.b_create_title.setBackgroundDisabled(ASGUI.COLOR_IXTARO_SHADED); // Override default to not transparent
					this.b_create_title.setVisible(false);
				}

			
				
			}

			
			result.add(this.b_download_storage = new ASButton("DOWNLOAD", ASGUI.getMatIcon("file_download")), c);
			this.b_download_storage.setTransparentBackground(true);
			this.b_download_storage.addActionListener(this);
			this.b_download_storage.setToolTipText("Download selected files/folders from storage to local.");
			this.b_download_storage.setVisible(false);
			
			result.add(this.b_upload_storage = new ASButton("UPLOAD", ASGUI.getMatIcon("file_upload")), c);
			this.b_upload_storage.setTransparentBackground(true);
			this.b_upload_storage.addActionListener(this);
			this.b_upload_storage.setToolTipText("Upload local files/folders to storage");
			this.b_upload_storage.setVisible(false);
			c.gridwidth = GridBagConstraints.REMAINDER;
			result.add(new ASLabel(), c);
			return result;
		}
		return null;
	}

	@Override
	public boolean enableShareManagment(ASFileBrowserPanel bp) {
		if (getMode() == MODE_STORAGE)
			return true;
		return false;
	}

	@Override
	public boolean getAllowMultiSelection(ASFileBrowserPanel bp) {
		return true;
	}

	@Override
	public Window getWindow(ASFileBrowserPanel bp) {
		return ASWindow.getWindow();
	}

	@Override
	public void setupFileListWidget(ASFileBrowserPanel bp, ASFileListWidget list) {
	}

	@Override
	public int getAutoRefreshInterval(ASFileBrowserPanel bp) {
		return 300;
	}

	public boolean doReloadSources() {
		// Titles and media never reload parties. An empty source model always reloads, and
		// otherwise a reload happens only after the failsafe time has passed. Returning true
		// clears the timestamp so onClientData accepts the result.
		if (mode == 1 || mode == 2) {
			return false;
		}
		if (cbm_source.getSize() == 0) {
			// Fail-safe reload (at least once) on empty source model
			date_failsafe_reload_parties = null;
			return true;
		}
		if (date_failsafe_reload_parties == null || date_failsafe_reload_parties.before(ASUtil.now())) {
			date_failsafe_reload_parties = null;
			return true;
		}
		return false;
	}


	

	/**
	 * Collection GUI, trigger collection creation or add files to collection -
	 * if a collection is provided as argument.
	 * 
	 * @param collection
	 *            collection to add files to. Can be null, then a new collection is created.
	 * @param files
	 *            files to add to the collection
	 * @return true if a collection was created or files were added, false on error/unfinished
	 */
	public static boolean createAddCollection(ASShare collection, ArrayList<ASFile> files) {
		boolean retval = false;
		if (collection == null) {
			// Create a collection
			new ASModifyShareDialog(ASWindow.getWindow(), null, ASShare.TYPE_COLLECTION);
			collection = ASModifyShareDialog.getResult();
			if (collection == null) {
				return false;
			}
			ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
					"Successfully created new collection share: " + collection.name);
			// The share cache is reset so the new collection appears in later share lookups.
			if (ASCommon.hasWorkspace()) {
				// Invalidate cache
				ASCommon.getWorkspace().resetShareCache();
			}
			retval = true;
		}
		if (collection != null) {
			String error_message = collection.addFiles(files);
			// A failure to add files returns false, even when a collection was just created.
			if (error_message != null) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), error_message, "Add to collection",
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
					"Successfully added " + files.size() + " file(s) to collection: " + collection.name);
			retval = true;
		}
		return retval;
	}

	/**
	 * Import media into view
	 * 
	 * @param files
	 */
	public void render(final ArrayList<ASFile> files) {
		ASCommon.debug("render(" + files + ")");
		// The mode is switched first. The files are imported on a later event, after setMode has
		// cleared the compute list.
		this.setMode(MODE_COMPUTE);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ASWorkView.this.importComputeFiles(files);
			}
		});
	}

	/**
	 * Return selected files which haven't been ingested.
	 * 
	 * @return
	 */
	private ArrayList<ASFile> getIngestableFiles() {
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		// Returns selected files without a media id. It is empty when the browser has no current
		// path.
		if (this.bp_source.getPath() == null || this.bp_source.getPath().path == null)
			return result;
		for (ASFile file : getSelectedFiles()) {
			if (file.getMediaId() == null)
				result.add(file);
		}
		return result;
	}

	@Override
	protected void updateViewPanelChild() {
		// This is the central refresh. The first call restores the mode from settings and returns.
		// Later calls rebuild parties from pushed lists, recreate browsers when their locality
		// changes, and pick source and destination. They also decide between mirror and browse and
		// set visibility and labels for the current mode. Several branches post a selection change
		// and return early, and the resulting item event triggers the next pass.
		try {

			ASCommon.debug("ASWorkView::updateViewPanelChild(); mode: " + getMode() + ", source mode: "
					+ source_mode + ", source_origin: " + source_origin);

			if (ASCommon.getWorkspace() == null) {
				ASCommon.warning("No workspace active, aborting work view update!");
				return;
			}

			// Ensure mode
			if (getMode() == -1) {
				// The source-mode setting falls back to browse (0) when it is missing.
				int initial_source_mode = -1;
				if (ASCommon.getWorkspace().hasSetting("source-mode")) {
					initial_source_mode = ASCommon.getWorkspace().getIntSetting("source-mode");
				}
				setSourceMode(initial_source_mode == -1 ? 0 : initial_source_mode);
				// Only set mode if not minimized
				if (!isMinimized()) {
					// Auto-select mode; default depends on role

					int previous_mode = ASCommon.getWorkspace().getIntSetting("browse-mode");
					// browse-mode is read first, and the legacy submit-mode key is the fallback.
					if (previous_mode == -1) {
						// Fallback to old setting
						previous_mode = ASCommon.getWorkspace().getIntSetting("submit-mode");
					}

					// BYOS restores any mode from 0 to 7, other workspaces only 0 to 2 (storage,
					// titles, media). Without a usable value, standard users start in download
					// (3). Others start in storage (0) on BYOS and in titles (1) elsewhere.
					if (ASCommon.isBYOS()) {
						// Allow all modes
						if (previous_mode == -1 || previous_mode < 0 || previous_mode > 7) {
							previous_mode = ASCommon.standardRole() ? 3 : 0;
							ASCommon.info("No previous browse mode stored, defaulting to "
									+ previous_mode);
						} else {
							ASCommon.info("Restoring previous BYOS browse mode: " + previous_mode);
						}
					} else {

						// ...only restore modes 0-2
						if (previous_mode == -1 || previous_mode < 0 || previous_mode > 2) {
							previous_mode = ASCommon.standardRole() ? 3 : 1;
						} else {
							ASCommon.info("Restoring previous Cloud browse mode: " + previous_mode);
						}
					}
					setMode(previous_mode);
				}

				return;
			}
			// Nested calls made while combo models are rebuilt stop here.
			if (ignore_update) {
				return;
			}

			ASParty destination_party = null;

			// Party and browser handling is skipped in titles and media modes.
			if (getMode() != MODE_TITLES && getMode() != MODE_MEDIA) {

				int preferred_destination_type = -1;
				boolean sources_rebuilt = false;
				boolean determine_suitable_source = false;

				// Rebuilds when new parties arrived, or when the source model is empty but earlier
				// parties exist.
				if (new_sources != null || (cbm_source.getSize() == 0 && sources != null)) {
					// No sources currently set up or update pushed => update!
					determine_suitable_source = true;
					/*
					 * Source parties contents has been freshly updated => rebuild
					 * source parties list.
					 */
					ArrayList<JSONObject> sources_effective = new_sources;
					if (sources_effective == null) {
						// Back to previous sources, must be zero sources.. force rebuild
						sources_effective = sources;
					}
					// On the first sync no earlier sources exist, so the browsers have no
					// locations to resync yet.
					boolean first_sync = sources == null;
					if (ASCommon.isDEBUG() && new_sources != null) {
						// Begin debug helper
						ASCommon.debug("updateViewPanelChild() Received sources: ");
						for (JSONObject d : new_sources) {
							ASCommon.debug("updateViewPanelChild()   " + d.toJSONString());
						}
						if (new_destinations != null) {
							// Destinations received too
							ASCommon.debug("updateViewPanelChild() Received destinations: ");
							for (JSONObject d : new_destinations) {
								ASCommon.debug("updateViewPanelChild()   " + d.toJSONString());
							}
						}
						// End debug helper
					} else {
						ASCommon.debug("updateViewPanelChild() Syncing source parties from previous sources...");
					}
					// ignore_update keeps itemStateChanged quiet while the combo is rebuilt and
					// reselected.
					ignore_update = true;
					try {
						// The third argument tells sync whether the origin is plain local (7).
						// setSourceOrigin clears the reload timestamp when that flag flips.
						cbm_source.sync(sources_effective, getMode(), source_origin == 7, null, null);

						/*
						 * Selected source is previous source? Prefer most recent.
						 */
						String prev_source_ident = ASCommon.getWorkspace().getSetting("source");
						// The last used source, stored in the workspace setting 'source', takes
						// precedence over the automatic choice.
						for (int idx = 0; idx < cbm_source.getSize(); idx++) {
							if (cbm_source.getElementAt(idx).ident.equalsIgnoreCase(prev_source_ident)) {
								cb_source.setSelectedIndex(idx);
								determine_suitable_source = false;
								break;
							}
						}

					} finally {
						ignore_update = false;
					}

					// Remember new source(s)
					if (new_sources != null) {
						sources = new_sources;
						new_sources = null;
					}

					// The current destination ident is kept so the rebuilt destination list can
					// select it again.
					prev_dest_ident = cbm_destination.getSelectedItem() != null
							&& !(cbm_destination.getSelectedItem() instanceof ASPartyEmpty) ? ((ASParty) cbm_destination
							.getSelectedItem()).ident : null;
					cbm_destination.removeAllElements();
					
					if (!first_sync) {
						// Force recreate locations.
						if(bp_source != null && bp_source.isCreated()){
							bp_source.syncLocations();
						}
						if(bp_destination != null && bp_destination.isCreated()){
							bp_destination.syncLocations();
						}

					}

					sources_rebuilt = true;
				}
				// The source browser is recreated when none exists yet or when the source locality
				// changed.
				if (bp_source == null || getSourceLocality() != prev_source_locality) {
					// Locality of source has changed=> re-create browser (that is
					// locality bound)
					ASCommon.debug("updateViewPanelChild() Re-creationg source browser due to source locality chang: "
							+ getSourceLocality());
					p_source_browser_container.removeAll();
					GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
					c2.weighty = 100;
					c2.weightx = 100;
					c2.gridheight = GridBagConstraints.REMAINDER;
					c2.gridwidth = GridBagConstraints.REMAINDER;
					p_source_browser_container
							.add(bp_source = new ASFileBrowserPanel(this), c2);
					bp_source.createBrowserPanel();
					bp_source.setStartPath(false, null);
					prev_source_locality = getSourceLocality();
				}

				ASParty source_party = getSourceParty();
				ArrayList<ASFile> selected_files = new ArrayList<ASFile>();

				if (determine_suitable_source) {
					// Suitable source should be auto-selected

					String new_source_match = null;
					// Download and transfer move from a local source to the workspace, and upload
					// moves from a remote source to this client. The selection is posted and this
					// pass ends, and the item event runs the next one.
					if (source_party != null) {
						if (getMode() == MODE_DOWNLOAD || getMode() == MODE_TRANSFER) {
							if (source_party.local) {
								new_source_match = ":" + ASCommon.getWorkspace().getCode();
							}
						} else if (getMode() == MODE_UPLOAD && !source_party.local) {
							new_source_match = "client:" + ASWindow.getWindow().getClient().getID();
						}
					}
					if (new_source_match != null) {
						for (int idx = 0; idx < cbm_source.getSize(); idx++) {
							if (-1 < cbm_source.getElementAt(idx).ident.indexOf(new_source_match)) {
								final int idx_ = idx;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										cb_source.setSelectedIndex(idx_);
									}
								});
								return;
							}
						}
					} else {

						// Choose suitable destination party type
						
						if(getMode() == MODE_DOWNLOAD){
							// Download
							preferred_destination_type = ASParty.SCOPE_ENUM_CLIENT;
						}else if(getMode() == MODE_UPLOAD){
							// Upload
							preferred_destination_type = ASParty.SCOPE_ENUM_WORKSPACE;
						}else if(getMode() == MODE_TRANSFER){
							// Transfer
							preferred_destination_type = ASParty.SCOPE_ENUM_SITE;
						}else{
							// Other modes
							preferred_destination_type = ASParty.SCOPE_ENUM_USER;
						}

					}

				} else {
					// For user sources whose destination mode is still to be chosen, the source
					// browser's locations are resynced.
					if (source_party != null && source_party instanceof ASPartyUser
							&& auto_select_destination_mode) {
						// Receiving mode for user => auto select browse locations
						bp_source.syncLocations();
					}
				}

				// A pending start path is navigated to once. A fresh update runs afterwards, and
				// this pass stops.
				if (start_path != null && source_party != null) {
					ASFile path = start_path;
					start_path = null;
					bp_source.setPath(null, path, false, true);
					updateViewPanel();
					return;
				}

				boolean destinations_rebuilt = false;
				boolean recent_destination_set = false;
				if (source_party != null) {

					selected_files = getSelectedFiles();
					ASCommon.debug("updateViewPanelChild; " + selected_files.size()
							+ " selected files; preferred_destination_id_or_code: "
							+ preferred_destination_id_or_code);
					boolean auto_select_destination = true;

					boolean determine_suitable_destination = false;
					// Destinations are rebuilt only when a push brought them and either sources
					// were rebuilt, the list is empty, or a preferred destination waits.
					// new_destinations is kept afterwards, so later rebuilds reuse it.
					if (new_destinations != null
							&& (sources_rebuilt || cbm_destination.getSize() == 0 || preferred_destination_id_or_code != null)) {
						// No destinations currently set up or update pushed =>
						determine_suitable_destination = auto_select_destination;


						// Destination parties need rebuild
						ignore_update = true;
						try {
							cbm_destination.sync(new_destinations, getMode(),
									source_origin == 7, source_party, new ASPartyComboBoxModel.ASPartyFilter() {
										@Override
										public boolean doAdd(JSONObject party_data) {
											return true;
										}
									});

							// The previously selected destination takes precedence and is consumed
							// once matched or not.
							if (prev_dest_ident != null) {
								// Set destination to match last used in this workspace?
								for (int i = 0; i < cbm_destination.getSize(); i++) {
									ASParty dp = cbm_destination.getElementAt(i);
									if (dp == null || dp instanceof ASPartyEmpty) {
										continue;
									}
									if (dp.ident.equalsIgnoreCase(prev_dest_ident)) {
										if (ASCommon.isDEBUG()) {
											ASCommon.debug("Setting last selected destination: "
													+ prev_dest_ident);
										}
										cb_destination.setSelectedIndex(i);
										recent_destination_set = true;
										break;
									}
								}

								prev_dest_ident = null;
							}

						} finally {
							ignore_update = false;
						}

						if (!recent_destination_set && determine_suitable_destination) {
							// Determine overall recommended suitable destination

							if (preferred_destination_id_or_code == null) {

								// Two or fewer entries restore the workspace's last destination.
								// With more entries, index 0 is selected and counted as set, so no
								// automatic pick follows.
								if (cbm_destination.getSize() <= 2) {
									// Mostly only a workspace and a site listed, use
									// most recent destination configuraton
									String prev_destination_ident = ASCommon.getWorkspace()
											.getSetting("destination");
									for (int i = 0; i < cbm_destination.getSize(); i++) {
										ASParty dp = cbm_destination.getElementAt(i);
										if (dp == null || dp instanceof ASPartyEmpty) {
											continue;
										}
										if (dp.ident.equalsIgnoreCase(prev_destination_ident)) {
											if (ASCommon.isDEBUG()) {
												ASCommon.debug("Setting most recent used destination: "
														+ prev_destination_ident);
											}
											cb_destination.setSelectedIndex(i);
											recent_destination_set = true;
											break;
										}
									}
								} else {

									// More than two, force user to set destination..
									if(ASCommon.isDEBUG()){
										ASCommon.debug("Have more than one destination to select, resetting destination select.");
									}
									cb_destination.setSelectedIndex(0);
									recent_destination_set = true;
								}

							}
						}
						destinations_rebuilt = true;
					}

					// For the automatic pick, a preferred id or code wins. Failing that, the last
					// entry of the preferred type is taken, or for user destinations the recent
					// recipient. Failing that, the last entry that differs from the source is
					// taken.
					if (!recent_destination_set
							&& (preferred_destination_type != -1
									|| (determine_suitable_destination && destinations_rebuilt) || preferred_destination_id_or_code != null)) {

						int any_selected_index = -1;
						int preferred_selected_index = -1;

						String recent_recipient = null;

						if (preferred_destination_type == ASParty.SCOPE_ENUM_USER) {
							recent_recipient = ASCommon.getWorkspace().getSetting(
									"recent-recipient");
						}

						for (int i = 0; i < cbm_destination.getSize(); i++) {
							ASParty dp = cbm_destination.getElementAt(i);
							if (dp == null || dp instanceof ASPartyEmpty) {
								continue;
							}
							if (preferred_destination_id_or_code != null) {
								if (dp.id.equalsIgnoreCase(preferred_destination_id_or_code)
										|| dp.code.equalsIgnoreCase(preferred_destination_id_or_code)) {
									preferred_selected_index = i;
								}
							} else if (dp.type == preferred_destination_type) {
								if (recent_recipient != null) {
									if (dp.code.equalsIgnoreCase(recent_recipient)) {
										preferred_selected_index = i;
									}
								} else {
									// Last found of the preferred type
									preferred_selected_index = i;
								}
							}
							if (!dp.ident.equalsIgnoreCase(source_party.ident)) {
								any_selected_index = i;
							}
						}

						if (preferred_selected_index == -1 && preferred_destination_id_or_code == null) {
							// Select other destination than current source?
							preferred_selected_index = any_selected_index;
						}

						if (-1 < preferred_selected_index) {
							if (ASCommon.isDEBUG()) {
								ASCommon.debug("Setting preferred destination index: "
										+ preferred_selected_index);
							}
							cb_destination.setSelectedIndex(preferred_selected_index);
						}

						// The preferred type is used once. The preferred id is dropped only after
						// sources were rebuilt, so it survives until the parties reload.
						preferred_destination_type = -1;
						if (sources_rebuilt) {
							preferred_destination_id_or_code = null;
						}

					} else if (!auto_select_destination) {
						if (ASCommon.isDEBUG()) {
							ASCommon.debug("Resetting destination selection");
						}

						cb_destination.setSelectedIndex(0);
					}

				} else {
					ASCommon.debug("updateViewPanelChild; No source selected, clearing destinations..");
					prev_dest_ident = null;
					cbm_destination.removeAllElements();
					cb_destination.setSelectedItem(null);

				}

				p_from.setVisible(getMode() != MODE_STORAGE);
				// Source controls are locked while imports are listed.
				boolean enable_source_select = !partiesLocked(false);
				cb_source.setEnabled(enable_source_select);
				b_reload_parties.setEnabled(enable_source_select);
				b_flip_parties.setEnabled(enable_source_select);
				cb_source.invalidate();
				cb_source.repaint();

				if (bp_source != null) {

					// The source browser stays hidden until a source is chosen.
					bp_source.setVisible(source_party != null);

					bp_source.updateFileBrowsePanel();
				}
				p_source_browser_container.setVisible(source_mode == SOURCE_MODE_BROWSE);
				p_source_import_container.setVisible(source_mode == SOURCE_MODE_IMPORT);
				// The drop label shows in browse mode or while the import list is empty, and the
				// list shows otherwise.
				p_drop_label.setVisible(source_mode != SOURCE_MODE_IMPORT
						|| l_source_imported.getModel().getSize() == 0);
				if (p_drop_label.isVisible()) {
					l_drop_label.setText("Drop "
							+ (getMode() != MODE_PUBLISH ? "files" : "directories/files to publish")
							+ " here...");
				}

				l_source_imported.setVisible(source_mode != SOURCE_MODE_IMPORT
						|| l_source_imported.getModel().getSize() > 0);
				b_remove_imported.setVisible(l_source_imported != null
						&& l_source_imported.getModel().getSize() > 0);
				cb_one_job_per_file.setVisible(getMode() != MODE_PUBLISH);
				destination_party = getDestinationParty();
				submit_title = null;
				submit_type = null;
				// Publish and render have fixed submit types. Otherwise the destination's own
				// submit type is used, else upload, transfer or download by mode. Only the
				// destination case adds ' to <code>' to the title.
				if (getMode() == MODE_PUBLISH) {
					submit_type = "publish";
				} else if(getMode() == MODE_COMPUTE) {
					// Compute
					if(_selected_compute_engine != null){
						submit_type = getEngineSetting("type", "render");
					}else{
						submit_type = "render";
					}
				} else if (destination_party != null && destination_party.submit_type != null) {
					submit_type = destination_party.submit_type;
					submit_title = submit_type + " to " + destination_party.code;
				} else if (getMode() == MODE_UPLOAD) {
					submit_type = "upload";
				} else if (getMode() == MODE_TRANSFER) {
					submit_type = "transfer";
				} else {
					submit_type = "download";
				}
				submit_title = ASUtil.UCFC(submit_title != null ? submit_title : submit_type);
				// The destination browser is recreated when its locality changes. Its panel is
				// built only when browse is selected.
				if (destination_party != null
						&& (bp_destination == null || getDestinationLocality() != prev_destination_locality)) {
					p_destination_browser_container.removeAll();
					GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
					c2.weighty = 100;
					c2.weightx = 100;
					c2.gridheight = GridBagConstraints.REMAINDER;
					c2.gridwidth = GridBagConstraints.REMAINDER;
					p_destination_browser_container.add(
							bp_destination = new ASFileBrowserPanel(this), c2);
					prev_destination_locality = getDestinationLocality();
				}

				// The destination combo is enabled only when it offers more than one entry.
				cb_destination.setEnabled(1 < cb_destination.getModel().getSize());
				cb_destination.setVisible(getMode() != MODE_STORAGE && !dest_search_mode);
				cb_destination.invalidate();
				cb_destination.repaint();
				tf_destination_search.setVisible(dest_search_mode);

				// The origin from the last selection or import is applied here, and the
				// destination mode is chosen again.
				if (source_origin != source_origin_selected) {
					// Source origin has not been consumed, consume here
					ASCommon.debug("updateViewPanelChild; Source origin changed " + source_origin_selected + " > " + source_origin);


					setSourceOrigin(source_origin_selected);

					// Remember to reset selected destination mode
					auto_select_destination_mode = true;
				}
				p_destination_select_mode_panel.setVisible(destination_party != null
						&& getMode() != MODE_PUBLISH && !dest_search_mode);
				// Both modes start each pass disabled and are enabled again by the rules below.
				// prev_destination_mirror keeps the mirror selection from before this pass.
				rb_mirror_paths.setEnabled(false);
				prev_destination_mirror = rb_mirror_paths.isSelected();
				rb_browse.setEnabled(false);
				if (destination_party != null) {
					if (!destination_party.browseEnabled()) {
						rb_browse.setToolTipText("Browsing disabled for this destination!");
					} else {
						if (destination_party instanceof ASPartyWorkspace
								|| destination_party instanceof ASPartySite) {
							// Will always browse..
							rb_browse.setEnabled(true);
							rb_browse.setToolTipText("Enabled for this destination!");
						} else if (destination_party instanceof ASPartyUser) {
							// User destinations allow browse only when the first selected file
							// maps to a writable share on the user's side.
							if (selected_files.size() > 0) {
								JSONObject spe = destination_party.getSharePathConfig(selected_files
										.get(0));
								if (spe != null) {
									rb_browse.setEnabled(ASUtil.jsonGetBool(spe, "write"));
									if (rb_browse.isEnabled()) {
										rb_browse.setToolTipText("Share is mapped locally at remote user machine and write access is allowed");
									} else {
										rb_browse.setToolTipText("Share is mapped locally at remote user machine but write access is NOT allowed");
									}

								}
							} else {
								rb_browse.setToolTipText("No file(s) selected yet, do not know share and can check if browse is allowed at remote user machine.");
							}
						} else if (destination_party instanceof ASPartyClient) {
							// Will always browse at client for the local computer
							rb_browse.setEnabled(true);
							rb_browse.setToolTipText("Enabled for local computer!");
						}
					}
				}
				if (destination_party != null && selected_files.size() > 0) {
					// An undefined (-1) or mixed (99) origin never enables mirroring, and only the
					// tooltip changes.
					if (source_origin == -1 || source_origin == 99) {
						// Source origin could not be determined or mixed
						// origins -
						// check if destination can mirror paths..
						if (destination_party.mirrorPathsEnabled()) {
							rb_mirror_paths
									.setToolTipText(source_origin == -1 ? "Source origin/shared folder could not be identified, but path mirror allowed by configured local share paths on destination!"
											: "Mixed source origins/shares, please narrow down selection to enable path mirror as path mirror allowed by configured local share paths on destination!");
						} else {
							rb_mirror_paths
									.setToolTipText(source_origin == -1 ? "Source origin/shared folder could not be identified, and path mirroring is DISABLED for the destination!"
											: "Mixed source origins/shares, please narrow down selection to enable path mirror (path mirroring is DISABLED for the destination)!");
						}

					} else {
						// A local origin (7) mirrors when the source side knows the file's share
						// and the destination allows mirroring.
						if (source_origin == 7) {
							// Check the share config at the source for the
							// (local) file selection
							JSONObject spe = source_party.getSharePathConfig(selected_files.get(0));
							if (spe != null) {
								if (destination_party.mirrorPathsEnabled()) {
									rb_mirror_paths.setEnabled(true);
									rb_mirror_paths
											.setToolTipText("Shared folder recognized from local file selection and path mirror allowed by configured local share paths on client/user.");
								} else {
									rb_mirror_paths
											.setToolTipText("Shared folder recognized from local file selection but path mirroring NOT allowed by configured local share paths on client/user!");
								}
							} else {
								if (destination_party.mirrorPathsEnabled()) {
									rb_mirror_paths
											.setToolTipText("Shared folder NOT recognized from local file selection, but path mirroring allowed by configured local share paths on client/user!");
								} else {
									rb_mirror_paths
											.setToolTipText("Shared folder NOT recognized from local file selection and path mirroring NOT allowed by configured local share paths on client/user!");
								}
							}
						} else {

							// Workspace and site destinations mirror whenever they allow it.
							if (destination_party instanceof ASPartyWorkspace
									|| destination_party instanceof ASPartySite) {

								if (destination_party.mirrorPathsEnabled()) {
									rb_mirror_paths.setEnabled(true);
									rb_mirror_paths
											.setToolTipText("Shared folder recognized from file selection and mirrored paths enabled for workspace/site.");
								} else {
									rb_mirror_paths
											.setToolTipText("Shared folder recognized from file selection but path mirroring is DISABLED for the workspace/site!");
								}
							} else if (destination_party instanceof ASPartyClient
									|| destination_party instanceof ASPartyUser) {
								// Client/user
								JSONObject spe = destination_party
										.getSharePathConfig(selected_files.get(0));
								// Client and user destinations mirror when the mapped share is
								// writable. A browsed_share_name entry disables mirroring again
								// while browse is enabled.
								if (spe != null) {
									if (destination_party.mirrorPathsEnabled()) {
										rb_mirror_paths.setEnabled(ASUtil.jsonGetBool(spe, "write"));
										if (rb_browse.isEnabled()) {
											if (!spe.containsKey("browsed_share_name")) {
												rb_mirror_paths
														.setToolTipText("Share recognized from file selection and path mirror allowed by configured local share paths on client/user with write access.");
											} else {
												rb_mirror_paths.setEnabled(false);
												rb_mirror_paths
														.setToolTipText("Share recognized from file selection and write access enabled, but cannot mirror paths - please browse to the share: '"
																+ ASUtil.jsonGetString(spe,
																		"browsed_share_name") + "'");
											}
										} else {
											rb_mirror_paths
													.setToolTipText("Share recognized from file selection but cannot mirror paths - write access DISABLED.");
										}

									} else {
										rb_mirror_paths
												.setToolTipText("Shared folder recognized from file selection but path mirroring NOT allowed by configured local share paths on client/user!");
									}
								} else {
									if (destination_party.mirrorPathsEnabled()) {
										rb_mirror_paths
												.setToolTipText("Shared folder NOT recognized from file selection, but path mirror allowed by configured local share paths on client/user!");
									} else {
										rb_mirror_paths
												.setToolTipText("Shared folder NOT recognized from file selection and path mirroring NOT allowed by configured local share paths on client/user!");
									}
								}
							}
						}
					}
				}
				if (!rb_mirror_paths.isEnabled()) {
					// Just to be clear, remove any zombie tooltips..
					if (destination_party == null) {
						rb_mirror_paths.setToolTipText("No destination selected.");
					} else if (selected_files.size() == 0) {
						rb_mirror_paths
								.setToolTipText("No files selected - cannot determine share and if paths can be mirrored.");
					} else {
						if (!destination_party.mirrorPathsEnabled()) {
							// No mirror permission given by destination
							rb_mirror_paths
									.setToolTipText("Path mirror DISABLED for this destination.");
						}
					}
				}
				rb_mirror_paths.setVisible(true);
				rb_browse.setVisible(true);

				// The automatic mode choice runs once per trigger. The saved recent mode is used
				// if it is still enabled, with browse excluded from client to user. Otherwise
				// mirror is preferred, then browse.
				if (auto_select_destination_mode) {
					String recent_destination_mode = ASCommon.getWorkspace().getSetting(
							"recent-destination-mode");
					ASCommon.debug("Auto selecting destination mode; mirror_paths enabled: "
							+ rb_mirror_paths.isEnabled() + ", browse enabled: " + rb_browse.isEnabled()
							+ " (recent-destination-mode: " + recent_destination_mode + ")");
					if (recent_destination_mode != null && recent_destination_mode.length() > 0) {
						if (recent_destination_mode.equals("mirror") && rb_mirror_paths.isEnabled()) {
							rb_mirror_paths.setSelected(true);
						} else if (recent_destination_mode.equals("browse") && rb_browse.isEnabled()
								// Not for client source -> user destination
								&& !(source_party instanceof ASPartyClient && destination_party instanceof ASPartyUser)) {
							rb_browse.setSelected(true);
						}
					} else {
						// Nothing stored, prefer mirrored paths if available

						if (rb_mirror_paths.isEnabled()) {
							rb_mirror_paths.setSelected(true);
						} else if (rb_browse.isEnabled()) {
							rb_browse.setSelected(true);
						}
					}

					auto_select_destination_mode = false;
				}

				// A selected but disabled mode is swapped for the other mode when that one is
				// enabled.
				if (rb_mirror_paths.isSelected() && !rb_mirror_paths.isEnabled()) {
					// Unset and to appropriate mode
					rb_mirror_paths.setSelected(false);
					if (rb_browse.isEnabled()) {
						rb_browse.setSelected(true);
					}
				} else if (rb_browse.isSelected() && !rb_browse.isEnabled()) {
					// Unset and to appropriate mode
					rb_browse.setSelected(false);
					if (rb_mirror_paths.isEnabled()) {
						rb_mirror_paths.setSelected(true);
					}
				}

				if (!rb_mirror_paths.isSelected() && !rb_browse.isSelected()) {
					// No mode selected => use non-disabled if possible
					if (rb_mirror_paths.isEnabled()) {
						rb_mirror_paths.setSelected(true);
					} else if (rb_browse.isEnabled()) {
						rb_browse.setSelected(true);
					} else {
						ASCommon.info("No destination mode is available!");
					}
				}
				
				// Mirror is forced when it is available, was not selected before this pass, and
				// the user has not picked browse for this share.
				if(!rb_mirror_paths.isSelected() && !prev_destination_mirror && rb_mirror_paths.isEnabled() && !user_chosen_browse){
					ASCommon.debug("Auto selecting mirror as best option (user has not chosen to browse for this share)");
					
					rb_mirror_paths.setSelected(true);
				}

				String l_destination_title_text = "";
				if (selected_files.size() == 0) {
					l_destination_title_text = "No file(s) selected for " + submit_type + " yet.";
				} else if (getMode() == MODE_PUBLISH) {
					l_destination_title_text = "Files will be uploaded to "
							+ ASCommon.getWorkspace().getName()
							+ " designated publish area and ingested on arrival.\n\nPlease fill in the required information on each entry below:";

				} else if (source_party != null && destination_party != null) {
					// Has selected destination and source

					if (rb_mirror_paths.isSelected()) {

						// Mirror mode description

						if (source_party instanceof ASPartyWorkspace) {
							// Source is already in workspace

							if (destination_party instanceof ASPartyUser) {
								// Source is in workspace, mirror to user => preserve
								// remote folder
								// structure
								l_destination_title_text = "Files will be saved at user end with same folder structure as beneath source share.";
							} else if (destination_party instanceof ASPartyClient) {
								// Download from workspace => save to local storage
								l_destination_title_text = "Files will be downloaded to your local storage with same folder structure as beneath source share:";
							}
						} else if (source_party instanceof ASPartyClient) {
							// Local computer files mirrored => upload+save in
							// workspace - mirror
							// paths
							if (destination_party instanceof ASPartyWorkspace) {
								// Upload to workspace => keep solely local
								// structure
								l_destination_title_text = "Files will be uploaded to "
										+ ASCommon.getWorkspace().getName()
										+ " with same folder structure as you have locally:";
							} else if (destination_party instanceof ASPartyUser) {
								// Upload to workspace and mirror to user => preserve
								// source mirror
								// structure
								l_destination_title_text = "Files will be uploaded to "
										+ ASCommon.getWorkspace().getName()
										+ " and saved at user end with same folder structure as you have locally:";
							}
						}
					} else if (rb_browse.isSelected()) {

						// Browse mode description

						if (source_party instanceof ASPartyWorkspace) {
							// Files are located in workspace
							if (destination_party instanceof ASPartyUser) {
								// Source is in workspace, mirror to user => browser
								// for selecting save
								// locations
								l_destination_title_text = "Choose where to store file(s) at remote user mapped shares:";
							}
						} else if (source_party instanceof ASPartyClient) {
							// Files are located in local machine
							if (destination_party instanceof ASPartyUser) {
								// Upload to workspace and mirror to user => browser
								// for selecting
								// save location in workspace
								l_destination_title_text = "Choose where to store files at "
										+ ASCommon.getWorkspace().getName()
										+ " before they are sent to remote user (<small>Note: if they have share mapped locally or configured a package save path, files will start download immediately unless app is disabled or offline.</small>):";
							}
						}
					}
				}
				if (l_destination_title_text.length() > 0) {
					l_destination_title.setText("<html>" + l_destination_title_text + "</html>");
				} else {
					l_destination_title.setText("");
				}
				l_destination_title.setVisible(l_destination_title.getText().length() > 0
						&& (rb_mirror_paths.isEnabled() || rb_browse.isEnabled()));

				if (bp_destination != null) {
					if (rb_browse.isEnabled() && rb_browse.isSelected() && !bp_destination.isCreated()) {
						// Will create lazily, faster..
						bp_destination.createBrowserPanel();
						bp_destination.setStartPath(false, null);
					}
					bp_destination.setVisible(destination_party != null && rb_browse.isSelected());
				}

				// The mirror preview lists one path per file. It shows the local path for client
				// destinations and the identified share path otherwise, and falls back to the last
				// path segment.
				String s_mirrored_paths = null;
				if (rb_mirror_paths.isEnabled() && rb_mirror_paths.isSelected()
						&& selected_files.size() > 0) {
					/* Mirrored paths */
					s_mirrored_paths = "<html><p style='color:yellow; size: 0.9em;'>";
					if (selected_files.size() > 0 && destination_party != null) {
						boolean first = true;

						for (ASFile tp : selected_files) {
							String s2 = null;
							if (rb_mirror_paths.isSelected()) {
								if (destination_party instanceof ASPartyClient) {
									try {
										s2 = tp.getLocalPath(false, ASWindow.getWindow().getClient());
									} catch (IxtaroException e) {
										ASCommon.warning(e);
									}
								} else {
									if (tp.locality == 1) {
										// Identify the path using the active client
										ASFile tp_tmp = ASFile.identifyPath(tp.path_abs, ASWindow
												.getWindow().getClient());
										s2 = tp_tmp.toStringHR(true, false);
									} else {
										s2 = tp.toStringHR(true, false);
									}
								}
							}
							if (s2 == null) {
								// No path resolved, use the last path component
								String p = tp.path_abs != null && tp.path_abs.length() > 0 ? tp.path_abs
										: tp.path;
								if (p == null) {
									p = tp.getShareCode();
								}
								if (p != null) {
									s2 = p.replace('\\', '/');
									if (-1 < s2.indexOf('/')) {
										s2 = s2.substring(s2.lastIndexOf('/') + 1);
									}
								} else {
									s2 = "unnnamed";
								}
							}
							s_mirrored_paths += (!first ? "<br>" : "") + ASUtil.normalizePath(s2);
							first = false;
						}
					}
				}

				if (s_mirrored_paths != null && getMode() != MODE_PUBLISH) {
					tp_destination_paths.setText(s_mirrored_paths + "</p></html>");
					tp_destination_paths.setVisible(true);
				} else {
					tp_destination_paths.setVisible(false);
				}
				p_destination_browser_container.setVisible(s_mirrored_paths == null
						&& !dest_search_mode && getMode() != MODE_PUBLISH);
				sp_destination_paths.setVisible(s_mirrored_paths != null
						&& getMode() != MODE_PUBLISH && !dest_search_mode && selected_files.size() > 0);

				tp_publish.setVisible(destination_party != null && getMode() == MODE_PUBLISH
						&& !dest_search_mode);
				sp_destination_search.setVisible(dest_search_mode);

				boolean has_destination = destinationIsSelected();
				b_search_destination_clear.setVisible(dest_search_mode);

				String s_selected_count = "";
				if (selected_files.size() > 0) {
					s_selected_count = " (" + selected_files.size() + ")";
				}
				if (b_share != null && !b_share.isExecuting()) {
					b_share.setText(" Share" + s_selected_count);
					b_share.setVisible(getMode() == MODE_STORAGE
							&& bp_source.getPath() != null);
				}
				if (b_download_storage != null) {
					b_download_storage.setVisible(getMode() == MODE_STORAGE
							&& selected_files.size() > 0);
				}
				if (b_upload_storage != null) {
					b_upload_storage
							.setVisible(selected_files.size() == 0
									&& getMode() == MODE_STORAGE
									&& bp_source.getPath() != null
									&& bp_source.getPath().permissions != null
									&& bp_source.getPath().permissions.write);
				}

				// Submit needs files and a destination, or in render mode only an engine.
				int submittable_count = selected_files.size();
				boolean submit_enabled = false;
				if(getMode() != MODE_COMPUTE){
					submit_enabled = selected_files.size() > 0 && has_destination;
				}
				else{
					submit_enabled = _selected_compute_engine != null;
				}
				
				// While a submit runs, only the lower button's text changes.
				if (!b_submit.isExecuting()) {
					b_flip_parties.setVisible(true);
					b_submit.setVisible(true);
					b_show_submit_json_lower.setVisible(getMode()==MODE_COMPUTE);
					b_submit_lower.setVisible(getMode()==MODE_COMPUTE);
					b_submit.setEnabled(submit_enabled);
					
					if(b_show_submit_json != null){
						b_show_submit_json.setEnabled(submit_enabled);
						b_show_submit_json_lower.setEnabled(submit_enabled);
					}
					cb_append.setIcon(ASGUI.getMatIcon("playlist_add",
							cb_append.isSelected() ? ASGUI.COLOR_SUCCESS
									: ASGUI.COLOR_TEXT_DISABLED, 20));
					b_submit_lower.setEnabled(submit_enabled);
					String label = submit_title;
					// A title ending in ' to' loses that word on the button, so 'Send to' becomes
					// 'Send'.
					if(label.endsWith(" to")){
						label = label.substring(0, label.lastIndexOf(" "));
					}
					b_submit_lower
							.setText("<html>SUBMIT "
									+ label.toUpperCase()
									+ (submittable_count > 0 ? "&nbsp;<small>(" + submittable_count + ")"
											: "") + "</small>&nbsp;</html>");
					b_submit.setToolTipText(ASUtil.UCFC(submit_title) + " selected");
					submit_icon_name = null;
					
					if(getMode() != MODE_COMPUTE){
					
						if (source_party != null && destination_party != null) {
							if (source_party instanceof ASPartyClient) {
								if (destination_party instanceof ASPartyUser) {
									submit_icon_name = "import_export";
								} else {
									submit_icon_name = "file_upload";
								}
							}
							if(source_party instanceof ASPartySite){
								if(destination_party instanceof ASPartyWorkspace){
									submit_icon_name = "file_upload"; 
								}else{
									submit_icon_name = "import_export";	
								}
							}else if (destination_party instanceof ASPartyClient) {
								submit_icon_name = "file_download";
							} else if (source_party instanceof ASPartyWorkspace) {
								if (destination_party instanceof ASPartyUser) {
									submit_icon_name = "send2";
								} else if (destination_party instanceof ASPartySite) {
									submit_icon_name = "file_download";
								} else {
									submit_icon_name = "import_export";
								}
							}
						}
					}else{
						submit_icon_name = "send2";
					}
					b_submit_lower
							.setIcon(submit_icon_name != null ? ASGUI.getMatIcon(submit_icon_name)
									: null);

					if (b_cancel_submit != null) {
						b_cancel_submit.setText("Cancel " + label.toLowerCase());
					}
				} else {
					// 'Upload to X' is shown as 'Submitting upload...'.
					b_submit_lower.setText("Submitting " + submit_title.split(" ")[0].toLowerCase()
							+ "...");
				}
			}

			b_settings.setVisible(true);
			b_settings_footer.setVisible(true);
			// Leaving render mode rebuilds the settings panel for the transfer engine.
			if(getMode() != prev_mode && prev_mode == MODE_COMPUTE){
				// Need to recreate settings from compute mode
				sp_settings.setViewportView(createSettingsPanel());
			}

			// Minimising drops imported files, and the click runs on a later event.
			if (isMinimized() && isImporting()) {
				// Remove any import source when minimized
				ASCommon.warning("Clearing source import on view minimize!");
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b_remove_imported.doClick();
					}
				});
			}

			// When neither the browser nor compute is enabled, the settings view is open.
			if (!sp_browser.isEnabled() && !sp_compute.isEnabled()) {

				// Settings
				sp_browser.setVisible(false);
				sp_compute.setVisible(false);
				

				p_compute_and_settings.setVisible(true);
				sp_settings.setVisible(!isMinimized());
				b_cancel_submit.setVisible(true);
				b_settings_footer.setText("Done with settings");
				b_settings_footer.setToolTipText("");
				b_settings_footer.setTransparentBackground(false);
				b_settings_footer.setIcon(ASGUI.getMatIcon("check"));
			} else {

				if (sp_browser.isEnabled()) {
					sp_browser.setVisible((getMode() != MODE_STORAGE || ASCommon.getWorkspace().isBYOS())
							&& getMode() != MODE_TITLES && getMode() != MODE_MEDIA && !isMinimized());
					sp_compute.setVisible(false);
					sp_settings.setVisible(false);
					p_compute_and_settings.setVisible(false);

					// The number of overridden job settings shows as a badge and in the footer
					// label.
					int n_overridden_settings = jep.getOverriddenSettingsCount(false);

					b_settings.setOverlayText(
							n_overridden_settings > 0 ? "" + n_overridden_settings : null,
							ASGUI.COLOR_ABORTED_BG);
					b_settings.setToolTipText("Edit job settings"
							+ (n_overridden_settings > 0 ? ", currently " + n_overridden_settings
									+ " are overriden." : ""));

					// Browse
					b_cancel_submit.setVisible(false);
					b_settings_footer.setText("<html>Settings <sup>"
							+ (n_overridden_settings > 0 ? "<strong style='color:#ff8080;'>("
									+ n_overridden_settings + ")</strong>" : "") + "</sup></html>");
					b_settings_footer
							.setToolTipText(n_overridden_settings > 0 ? "You have "
									+ n_overridden_settings
									+ " custom job settings, "
									+ "click the 'X' button to the right to restore these to default values."
									: "");
					b_settings_footer.setIcon(ASGUI.getMatIcon("settings"));

				} else if (sp_compute.isEnabled()) {

					sp_browser.setVisible(false);
					p_compute_and_settings.setVisible(true);
					// Render settings appear once submit is possible or already running.
					sp_settings.setVisible(b_submit.isEnabled() || b_submit.isExecuting());

					boolean has_compute_files = l_compute_files.getModel().getSize() > 0;
					p_drop_label_compute.setVisible(!has_compute_files);
					l_compute_files.setVisible(has_compute_files);
					p_compute_files_buttons.setVisible(has_compute_files);
					p_compute_input.setVisible(has_compute_files);
					
					cb_parse_input.setVisible(supportsInputParsing());
					
					l_select_engine
							.setForeground(_selected_compute_engine == null ? ASGUI.COLOR_TEXT_ACTIVE
									: ASGUI.COLOR_TEXT);

					p_compute_range.setVisible(_selected_compute_engine != null && supportsItems());
					// Engines without items fall back to single-task mode.
					if(!supportsItems() && rb_compute_split.isSelected()){
						// Engine does not support items anymore => reset
						rb_compute_single.setSelected(true);
						rb_compute_split.setSelected(false);
						
					}
					p_compute_range_input.setVisible(rb_compute_split.isSelected());
					p_compute_range_high_input.setVisible(rb_compute_split.isSelected());

					p_compute_profiles.setVisible(getComputeProfiles().size() > 0);
					if (cb_compute_profiles.getItemCount() > 0) {
						JSONObject profile = (JSONObject) cb_compute_profiles.getSelectedItem();

						ta_compute_profile_arguments.setText(ASUtil.jsonGetString(profile, "arguments"));
						ta_compute_profile_arguments.setCaretPosition(0);
						ta_compute_profile_arguments.setVisible(true);

					} else {
						ta_compute_profile_arguments.setVisible(false);
					}

					sp_compute.setVisible(!isMinimized());
					b_cancel_submit.setVisible(true);

				}
			}
			if (p_vault != null) {
				p_vault.setVisible((getMode() == MODE_STORAGE
						|| getMode() == MODE_TITLES
						|| getMode() == MODE_MEDIA)
						&& !isMinimized());
			}
			h_storage.setVisible(getMode() == MODE_STORAGE
					&& !ASCommon.getWorkspace().vaultEnabled() && !isMinimized());
			h_download.setVisible(getMode() == MODE_DOWNLOAD && !isMinimized());
			h_upload.setVisible(getMode() == MODE_UPLOAD && !isMinimized());
			h_transfer.setVisible(getMode() == MODE_TRANSFER && !isMinimized());
			h_publish.setVisible(getMode() == MODE_PUBLISH && !isMinimized());
			h_render.setVisible(getMode() == MODE_COMPUTE && !isMinimized());
			p_middle.setVisible(getMode() != MODE_STORAGE && getMode() != MODE_TITLES && getMode() != MODE_MEDIA);
			p_right.setVisible(getMode() != MODE_STORAGE
					&& getMode() != MODE_TITLES && getMode() != MODE_MEDIA);
			b_settings_footer.setVisible(b_settings_footer.isEnabled() && getMode() != MODE_COMPUTE);
			// The footer is visible in the settings view and in render mode while not minimised.
			p_footer.setVisible(!isMinimized() && (sp_settings.isEnabled() || getMode() == MODE_COMPUTE));
			p_switch_to_dialog.setVisible(getMode() == MODE_DOWNLOAD || getMode() == MODE_UPLOAD);
			final ASParty _destination_party = destination_party;

			// Position split divider between browsers
			final boolean reset_browser_split = !has_set_browser_split
					|| (getMode() != MODE_TITLES && getMode() != MODE_MEDIA && getMode() != prev_mode);
			// Invoke later to get width of view (from which split pane position is
			// determined..)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					// The autostart window is consumed once submit became possible while the
					// window was open.
					if (date_autostart_expires != null && ASUtil.now().before(date_autostart_expires)
							&& b_submit.isEnabled() && _destination_party != null) {
						String str_dest = "";
						if (rb_browse.isSelected()) {
							str_dest = bp_destination.getPath().toStringHR();
						} else if (rb_mirror_paths.isSelected()) {
							String s_dest_part = "?";
							if (_destination_party.local) {
								s_dest_part = "This computer(" + ASUtil.getHostname() + ")";
							} else if (_destination_party instanceof ASPartyWorkspace) {
								s_dest_part = ASCommon.getWorkspace().getName();
							} else if (_destination_party instanceof ASPartySite) {
								s_dest_part = "site " + _destination_party.code;
							} else if (_destination_party instanceof ASPartyUser) {
								s_dest_part = "user " + _destination_party.code;
							}
							str_dest = "[mirror paths @ " + s_dest_part + "]";
						}

						date_autostart_expires = null;
					}

					// The divider is reset on the first pass and on mode changes, except into
					// titles or media. It is set one event later, after layout has given the view
					// its width.
					if (reset_browser_split) {
						// Invoke later here to ensure layout has been calculated..
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (ASWindow.getWindow() == null) {
									// App shutdown, abort...
									return;
								}
								// Storage mode puts the divider at the far right (1.0), giving the
								// whole width to the source side. Other modes split it in half.
								sp_browser.setDividerLocation(getMode() == MODE_STORAGE ? 1.0
										: 0.5);
								sp_browser.setResizeWeight(getMode() == MODE_STORAGE ? 1.0
										: 0.5);
								ASWindow.getWindow().trigClientPoll();

								has_set_browser_split = true;
							}
						});
					}
				}
			});
			if (bp_source != null) {
				// Context menu rendering held back by the source browser runs now that the view is
				// up to date.
				final Runnable r = bp_source.getAndConsumeDelayedContextMenuRenderer();
				if (r != null) {
					r.run();
				}
			}
		} catch (java.lang.Error e) {
			// Errors are logged and rethrown.
			ASCommon.warning(e);
			throw e;
		}
	}
}
