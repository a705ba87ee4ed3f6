package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASHintPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.media.ASMediaCart;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.common.ASView;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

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
			setBackground(isEnabled() ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_SUCCESS_BG);
			setBackgroundHovered(isEnabled() ? ASGUI.COLOR_SUCCESS_HOVER : ASGUI.COLOR_SUCCESS_BG);
		}
		
		
	}
	
	private static final long serialVersionUID = 6699255588698296461L;
	
	// Browse ixtaro file repositories, manual file transfers, nc
	public static final int MODE_STORAGE = 0;
	public static final int MODE_TITLES = 1;
	public static final int MODE_MEDIA = 2;
	public static final int MODE_DOWNLOAD = 3;
	public static final int MODE_UPLOAD = 4;
	public static final int MODE_TRANSFER = 5;
	public static final int MODE_PUBLISH = 6;
	public static final int MODE_COMPUTE = 7;
	// Two modes of the job submitter gui
	public static final int SUBMITTER_MODE_STANDARD = 0;
	public static final int SUBMITTER_MODE_ADVANCED = 1;
	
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
	int source_origin_selected;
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
	public static ArrayList<JSONObject> _compute_engines;
	public static JSONObject _selected_compute_engine;
	ASComboBox<String> cb_compute_engines;
	ASLabel l_select_engine;
	ASLabel l_parsing_compute_input;
	JCheckBox cb_parse_input;
	
	private class ASPartyListRenderer extends ASLabel implements ListCellRenderer<ASParty> {  
	    @Override
	    public Component getListCellRendererComponent( 
	        JList<? extends ASParty> list, ASParty party, int index, 
	        boolean isSelected, boolean cellHasFocus) { 
	        setText(party.code); 
	        return this;
	    }
	}
	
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
	
	Date date_failsafe_reload_parties;
	boolean ignore_events;
	boolean ignore_update;
	
	ArrayList<JSONObject> new_sources;
	ArrayList<JSONObject> sources;
	ArrayList<JSONObject> new_destinations;
	
	String preferred_destination_id_or_code;									// ID or code.
	
	Date date_autostart_expires;
	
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
		
		c_view.weighty = 100;
		add(createBrowserArea(visibility), c_view);
		
		c_view.gridheight = GridBagConstraints.REMAINDER;
		c_view.weighty = 1;
		add(createFooterPanel(), c_view);
		
		p_footer.setVisible(false);
		
	}
	
	public static int getSubmitterMode() {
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
			
			c.weighty = 1000.0;
			
			p_vault = new ASVaultPanel();
			
			browser.add(p_vault, c);
			p_vault.setVisible(false);
			
		}

		
		// Hint header
		c.weighty = 1;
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
		browser.add(sp_browser = new ASSplitPane(ASSplitPane.HORIZONTAL_SPLIT, createSourcePanel(), (p_right = createRightPanel())), c);
		p_right.setVisible(false);
		sp_browser.setDividerSize(2);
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
		
		p_viewbuttons.removeAll();
		
		// Space
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		
		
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

		for (ASButton b : mode_header_buttons) {
			b.addActionListener(this);
			ASGUI.setComponentDimensions(b, 140, 30);
			b.setVisible(false);
		}
		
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
		ASViewButton b_mode_selected = mode_header_buttons.size() > 0 && -1 < mode ? mode_header_buttons.get(mode) : null;
		for (ASViewButton b : mode_header_buttons) {
			b.setSelected(b==b_mode_selected && !isMinimized(), isMinimized());
			b.setVisible(isViewButtonVisible(b));
		}
		
		b_nothing_shared.setVisible(
			ASCommon.standardRole()
			&& !ASCommon.getWorkspace().publishEnabled()
			&& ASCommon.getWorkspace().getShareCount() <= 0
		);
		
		p_tabarea.setVisible(false);
		
		updateDownloadUploadButtonVisibility();
		
	}

	@Override
	public void onVisibilityChanged() {
		if (bp_source != null) bp_source.resetDividerPosition();
		if (bp_destination != null) bp_destination.resetDividerPosition();
	}
	
}
