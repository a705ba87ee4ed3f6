package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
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
import com.ixtaro.gui.job.party.ASPartyClient;
import com.ixtaro.gui.job.party.ASPartyEmpty;
import com.ixtaro.gui.job.party.ASPartySite;
import com.ixtaro.gui.job.party.ASPartyUser;
import com.ixtaro.gui.job.party.ASPartyWorkspace;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.common.ASView;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

/**
 * Work view: browse files, choose source/destination and submit jobs.
 * 
 */
public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface,
		ListSelectionListener {

	ASTabbedPane tp_publish;

	ASHintPanel h_storage, h_download, h_upload, h_transfer, h_publish, h_render;

	String submit_type;

	// Top area components

	ASVaultPanel p_vault;


	// Middle area components

	ASSplitPane sp_browser;

	ASPanel p_from;

	ASPartyComboBoxModel cbm_source;
	ASComboBox cb_source;
	ASButton b_reload_parties;

	ASPanel p_source_browser_container;
	ASPanel p_source_import_container;
	ASLabel l_drop_label;
	ASPanel p_drop_label;
	ASButton b_remove_imported;
	ASCheckBox cb_one_job_per_file;
	ASList<ASFile> l_source_imported;
	public ASFileBrowserPanel bp_source;

	/**
	 * Source selection mode - browse (0) or import local files (1).
	 */
	int source_mode;

	/**
	 * Detected source share origin.
	 */
	int source_origin;
	/**
	 * Selected source origin, applied on next update if it differs.
	 */
	int source_origin_selected;

	ASFile start_path;

	/* Center panel */

	ASPanel p_middle;
	private ASSubmitButton b_submit;
	private ASCheckBox cb_append;
	ASButton b_settings, b_flip_parties, b_show_submit_json;

	/* Right panel */

	ASPartyComboBoxModel cbm_destination;
	ASComboBox cb_destination;
	ASButton b_search_destination_clear;
	/**
	 * Is destination search in effect
	 */
	boolean dest_search_mode;
	ASTextField tf_destination_search;
	ASScrollPane sp_destination_search;
	ASPanel p_destination_select_mode_panel;
	ASRadioButton rb_mirror_paths;
	ASRadioButton rb_browse;
	
	/** Was previous state of mirror paths checkbox **/
	boolean prev_destination_mirror;
	/** Set to true if user has (consciously) chosen to use browse mode, this will affect auto selection **/
	boolean user_chosen_browse;

	/** Text above browse */
	ASLabel l_destination_title;
	ASPanel p_right;
	ASPanel p_destination_browser_container;
	public ASFileBrowserPanel bp_destination;
	ASTextPane tp_destination_paths;
	ASScrollPane sp_destination_paths;

	/**
	 * Remember last source locality to detect change.
	 */
	int prev_source_locality;
	/**
	 * Remember last destination locality to detect change.
	 */
	int prev_destination_locality;

	String prev_dest_ident;
	boolean auto_select_destination_mode;

	ASButton b_share, b_download_storage, b_upload_storage;

	// COMPUTE MODE SPECIFIC

	/**
	 * Contains compute form and settings.
	 */
	ASPanel p_compute_and_settings;

	ASScrollPane sp_compute;
	ASPanel p_drop_label_compute;
	ASPanel p_compute_files_buttons;
	ASPanel p_compute_input;
	ASList<ASFile> l_compute_files;
	public static JSONObject _selected_compute_engine;
	ASLabel l_select_engine;

	JCheckBox cb_parse_input;

	/** Choose render range mode, single item/split multiple. */
	ASPanel p_compute_range;
	JRadioButton rb_compute_single, rb_compute_split;
	/** Compute range input component. */
	ASPanel p_compute_range_input;
	/** Compute range input component - high. */
	ASPanel p_compute_range_high_input;

	ASPanel p_compute_profiles;
	ASComboBox<JSONObject> cb_compute_profiles;
	ASTextArea ta_compute_profile_arguments;

	// Settings panel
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

	boolean has_set_browser_split = false;
	boolean ignore_update;

	ArrayList<JSONObject> new_sources;
	ArrayList<JSONObject> sources;

	ArrayList<JSONObject> new_destinations;

	String preferred_destination_id_or_code;
	Date date_autostart_expires;

	private class ASSubmitButton extends ASButton {
		private static final long serialVersionUID = -332912755261686902L;

		public ASSubmitButton() {
			super(ASGUI.getMatIcon("keyboard_arrow_right", 32));
			ASGUI.setComponentDimensions(this, 32, 32);
			setBackground(ASGUI.COLOR_BACKGROUND);
			setMargin(new Insets(0, 0, 0, 0));
			setBorderPainted(true);
			setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_SHADED));
			setTransparentBackground(false);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			setBackground(isEnabled() ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_SUCCESS_BG);
			setBackgroundHovered(isEnabled() ? ASGUI.COLOR_SUCCESS_HOVER : ASGUI.COLOR_SUCCESS_BG);
		}
	}

	@Override
	protected void updateViewPanelChild() {
		try {

			ASCommon.debug("ASWorkView::updateViewPanelChild(); mode: " + getMode() + ", source mode: "
					+ source_mode + ", source_origin: " + source_origin);

			if (ASCommon.getWorkspace() == null) {
				ASCommon.warning("No workspace active, aborting work view update!");
				return;
			}

			// Ensure mode
			if (getMode() == -1) {
				int initial_source_mode = -1;
				if (ASCommon.getWorkspace().hasSetting("source-mode")) {
					initial_source_mode = ASCommon.getWorkspace().getIntSetting("source-mode");
				}
				setSourceMode(initial_source_mode == -1 ? 0 : initial_source_mode);
				// Only set mode if not minimized
				if (!isMinimized()) {
					// Auto-select mode; default depends on role

					int previous_mode = ASCommon.getWorkspace().getIntSetting("browse-mode");
					if (previous_mode == -1) {
						// Fallback to old setting
						previous_mode = ASCommon.getWorkspace().getIntSetting("submit-mode");
					}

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
			if (ignore_update) {
				return;
			}

			ASParty destination_party = null;

			if (getMode() != 1 && getMode() != 2) {

				int preferred_destination_type = -1;
				boolean sources_rebuilt = false;
				boolean determine_suitable_source = false;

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
					ignore_update = true;
					try {
						cbm_source.sync(sources_effective, getMode(), source_origin == 7, null, null);

						/*
						 * Selected source is previous source? Prefer most recent.
						 */
						String prev_source_ident = ASCommon.getWorkspace().getSetting("source");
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
					if (source_party != null) {
						if (getMode() == 3 || getMode() == 5) {
							if (source_party.local) {
								new_source_match = ":" + ASCommon.getWorkspace().getCode();
							}
						} else if (getMode() == 4 && !source_party.local) {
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
						
						if(getMode() == 3){
							// Download
							preferred_destination_type = ASParty.SCOPE_ENUM_CLIENT;
						}else if(getMode() == 4){
							// Upload
							preferred_destination_type = ASParty.SCOPE_ENUM_WORKSPACE;
						}else if(getMode() == 5){
							// Transfer
							preferred_destination_type = ASParty.SCOPE_ENUM_SITE;
						}else{
							// Other modes
							preferred_destination_type = ASParty.SCOPE_ENUM_USER;
						}

					}

				} else {
					if (source_party != null && source_party instanceof ASPartyUser
							&& auto_select_destination_mode) {
						// Receiving mode for user => auto select browse locations
						bp_source.syncLocations();
					}
				}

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

				p_from.setVisible(getMode() != 0);
				boolean enable_source_select = !partiesLocked(false);
				cb_source.setEnabled(enable_source_select);
				b_reload_parties.setEnabled(enable_source_select);
				b_flip_parties.setEnabled(enable_source_select);
				cb_source.invalidate();
				cb_source.repaint();

				if (bp_source != null) {

					bp_source.setVisible(source_party != null);

					bp_source.updateFileBrowsePanel();
				}
				p_source_browser_container.setVisible(source_mode == 0);
				p_source_import_container.setVisible(source_mode == 1);
				p_drop_label.setVisible(source_mode != 1
						|| l_source_imported.getModel().getSize() == 0);
				if (p_drop_label.isVisible()) {
					l_drop_label.setText("Drop "
							+ (getMode() != 6 ? "files" : "directories/files to publish")
							+ " here...");
				}

				l_source_imported.setVisible(source_mode != 1
						|| l_source_imported.getModel().getSize() > 0);
				b_remove_imported.setVisible(l_source_imported != null
						&& l_source_imported.getModel().getSize() > 0);
				cb_one_job_per_file.setVisible(getMode() != 6);
				destination_party = getDestinationParty();
				submit_title = null;
				submit_type = null;
				if (getMode() == 6) {
					submit_type = "publish";
				} else if(getMode() == 7) {
					// Compute
					if(_selected_compute_engine != null){
						submit_type = getEngineSetting("type", "render");
					}else{
						submit_type = "render";
					}
				} else if (destination_party != null && destination_party.submit_type != null) {
					submit_type = destination_party.submit_type;
					submit_title = submit_type + " to " + destination_party.code;
				} else if (getMode() == 4) {
					submit_type = "upload";
				} else if (getMode() == 5) {
					submit_type = "transfer";
				} else {
					submit_type = "download";
				}
				submit_title = ASUtil.UCFC(submit_title != null ? submit_title : submit_type);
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

				cb_destination.setEnabled(1 < cb_destination.getModel().getSize());
				cb_destination.setVisible(getMode() != 0 && !dest_search_mode);
				cb_destination.invalidate();
				cb_destination.repaint();
				tf_destination_search.setVisible(dest_search_mode);

				if (source_origin != source_origin_selected) {
					// Source origin has not been consumed, consume here
					ASCommon.debug("updateViewPanelChild; Source origin changed " + source_origin_selected + " > " + source_origin);


					setSourceOrigin(source_origin_selected);

					// Remember to reset selected destination mode
					auto_select_destination_mode = true;
				}
				p_destination_select_mode_panel.setVisible(destination_party != null
						&& getMode() != 6 && !dest_search_mode);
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
				
				if(!rb_mirror_paths.isSelected() && !prev_destination_mirror && rb_mirror_paths.isEnabled() && !user_chosen_browse){
					ASCommon.debug("Auto selecting mirror as best option (user has not chosen to browse for this share)");
					
					rb_mirror_paths.setSelected(true);
				}

				String l_destination_title_text = "";
				if (selected_files.size() == 0) {
					l_destination_title_text = "No file(s) selected for " + submit_type + " yet.";
				} else if (getMode() == 6) {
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

				if (s_mirrored_paths != null && getMode() != 6) {
					tp_destination_paths.setText(s_mirrored_paths + "</p></html>");
					tp_destination_paths.setVisible(true);
				} else {
					tp_destination_paths.setVisible(false);
				}
				p_destination_browser_container.setVisible(s_mirrored_paths == null
						&& !dest_search_mode && getMode() != 6);
				sp_destination_paths.setVisible(s_mirrored_paths != null
						&& getMode() != 6 && !dest_search_mode && selected_files.size() > 0);

				tp_publish.setVisible(destination_party != null && getMode() == 6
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
					b_share.setVisible(getMode() == 0
							&& bp_source.getPath() != null);
				}
				if (b_download_storage != null) {
					b_download_storage.setVisible(getMode() == 0
							&& selected_files.size() > 0);
				}
				if (b_upload_storage != null) {
					b_upload_storage
							.setVisible(selected_files.size() == 0
									&& getMode() == 0
									&& bp_source.getPath() != null
									&& bp_source.getPath().permissions != null
									&& bp_source.getPath().permissions.write);
				}

				int submittable_count = selected_files.size();
				boolean submit_enabled = false;
				if(getMode() != 7){
					submit_enabled = selected_files.size() > 0 && has_destination;
				}
				else{
					submit_enabled = _selected_compute_engine != null;
				}
				
				if (!b_submit.isExecuting()) {
					b_flip_parties.setVisible(true);
					b_submit.setVisible(true);
					b_show_submit_json_lower.setVisible(getMode()==7);
					b_submit_lower.setVisible(getMode()==7);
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
					
					if(getMode() != 7){
					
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
					b_submit_lower.setText("Submitting " + submit_title.split(" ")[0].toLowerCase()
							+ "...");
				}
			}

			b_settings.setVisible(true);
			b_settings_footer.setVisible(true);
			if(getMode() != prev_mode && prev_mode == 7){
				// Need to recreate settings from compute mode
				sp_settings.setViewportView(createSettingsPanel());
			}

			if (isMinimized() && isImporting()) {
				// Remove any import source when minimized
				ASCommon.warning("Clearing source import on view minimize!");
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b_remove_imported.doClick();
					}
				});
			}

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
					sp_browser.setVisible((getMode() != 0 || ASCommon.getWorkspace().isBYOS())
							&& getMode() != 1 && getMode() != 2 && !isMinimized());
					sp_compute.setVisible(false);
					sp_settings.setVisible(false);
					p_compute_and_settings.setVisible(false);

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
				p_vault.setVisible((getMode() == 0
						|| getMode() == 1
						|| getMode() == 2)
						&& !isMinimized());
			}
			h_storage.setVisible(getMode() == 0
					&& !ASCommon.getWorkspace().vaultEnabled() && !isMinimized());
			h_download.setVisible(getMode() == 3 && !isMinimized());
			h_upload.setVisible(getMode() == 4 && !isMinimized());
			h_transfer.setVisible(getMode() == 5 && !isMinimized());
			h_publish.setVisible(getMode() == 6 && !isMinimized());
			h_render.setVisible(getMode() == 7 && !isMinimized());
			p_middle.setVisible(getMode() != 0 && getMode() != 1 && getMode() != 2);
			p_right.setVisible(getMode() != 0
					&& getMode() != 1 && getMode() != 2);
			b_settings_footer.setVisible(b_settings_footer.isEnabled() && getMode() != 7);
			p_footer.setVisible(!isMinimized() && (sp_settings.isEnabled() || getMode() == 7));
			p_switch_to_dialog.setVisible(getMode() == 3 || getMode() == 4);
			final ASParty _destination_party = destination_party;

			// Position split divider between browsers
			final boolean reset_browser_split = !has_set_browser_split
					|| (getMode() != 1 && getMode() != 2 && getMode() != prev_mode);
			// Invoke later to get width of view (from which split pane position is
			// determined..)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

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

					if (reset_browser_split) {
						// Invoke later here to ensure layout has been calculated..
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (ASWindow.getWindow() == null) {
									// App shutdown, abort...
									return;
								}
								sp_browser.setDividerLocation(getMode() == 0 ? 1.0
										: 0.5);
								sp_browser.setResizeWeight(getMode() == 0 ? 1.0
										: 0.5);
								ASWindow.getWindow().trigClientPoll();

								has_set_browser_split = true;
							}
						});
					}
				}
			});
			if (bp_source != null) {
				final Runnable r = bp_source.getAndConsumeDelayedContextMenuRenderer();
				if (r != null) {
					r.run();
				}
			}
		} catch (java.lang.Error e) {
			ASCommon.warning(e);
			throw e;
		}
	}
}
