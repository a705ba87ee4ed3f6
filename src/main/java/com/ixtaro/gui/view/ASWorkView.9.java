package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.ASQuickDownloadDialog;
import com.ixtaro.gui.job.ASQuickUploadDialog;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.ASPartySite;
import com.ixtaro.gui.job.party.ASPartyUser;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.common.ASView;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import javax.swing.DefaultListModel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

public class ASWorkView extends ASView 
	implements ItemListener, ASFileBrowserInterface, ListSelectionListener {

	// Browsers
	public ASFileBrowserPanel bp_source;	
	ASVaultPanel p_vault;
	// Import
	ASList<ASFile> l_source_imported;	
	ASButton b_initiate_import;
	// Compute
	ASButton b_compute_browse_input_local;
	ASButton b_compute_browse_input_remote;	
	ASList<ASFile> l_compute_files;
	public static JSONObject _selected_compute_engine;
	ASComboBox<String> cb_compute_engines;
	ASPanel p_publish_entries;
	ASButton b_remove_compute_files;
	ASButton b_leave_import_mode;
	ASCheckBox cb_one_job_per_file;
	ASButton b_remove_imported;
	// Options
	ASSplitPane sp_browser;
	ASPartyComboBoxModel cbm_source;
	ASComboBox cb_source;	
	ASButton b_reload_parties;
	ASButton b_flip_parties;
	int prev_source_locality;
	ASPartyComboBoxModel cbm_destination;
	ASComboBox cb_destination;
	ASRadioButton rb_browse;	
	// Destination searching
	ASButton b_search_destination;
	ASButton b_search_destination_clear;
	boolean dest_search_mode;
	ASTextField tf_destination_search;
	boolean user_chosen_browse;
	int prev_destination_locality;
	String prev_dest_ident;	
	boolean auto_select_destination_mode;
	public ASViewButton b_storage;
	public ASViewButton b_titles;
	public ASViewButton b_media;
	ASButton b_download_storage;
	ASButton b_upload_storage;
	ArrayList<ASViewButton> mode_header_buttons;
	public ASViewButton b_download;
	public ASViewButton b_upload;
	// Submit panel elements
	ASComboBox<JSONObject> cb_compute_profiles;
	ASScrollPane sp_settings;
	private ASCheckBox cb_append;	
	ASButton b_settings;
	ASButton b_cancel_submit;
	private ASSubmitButton b_submit;
	ASButton b_settings_footer;
	ASButton b_share;
	int source_mode;
	int source_origin_selected;
	ASJobEditPanel jep;
	ASButton b_show_submit_json;
	public ASButton b_show_submit_json_lower;
	public ASButton b_submit_lower;
	ASButton b_create_title;
	String submit_title;
	Date date_failsafe_reload_parties;	
	boolean ignore_events;
	boolean ignore_update;
	ArrayList<JSONObject> new_destinations;
	String preferred_destination_id_or_code;
    
	/* USER/SERVER UPDATE CALLBACKS */

	public void userInvited(String code) {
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
		l_notification.hideNotification();
		boolean prev_dest_search_mode = this.dest_search_mode;
		if (mode_header_buttons.contains(e.getSource())) {
			if (partiesLocked(true))
				return;
			else if (sp_settings.isEnabled()) {
				b_settings_footer.doClick();
				return;
			}
			int new_mode = mode_header_buttons.indexOf(e.getSource());
			boolean restore_from_minimized = true;
			// Download (3) and upload (4) tabs open quick dialogs in submitter mode 0
			if (new_mode==3 && getSubmitterMode()==0) {
				if (restore_from_minimized) {
					while (!this.isMinimized()) {
						this.b_minimize.doClick();
					}
				}
				this.b_download.setSelected(true);
				try {
					new ASQuickDownloadDialog();
				} finally {
					this.b_download.setSelected(false);
				}
				return;
			} else if (new_mode==4 && getSubmitterMode()==0) {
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
				l_notification.showNotification(20, "No destination selected to flip with!");
				return;
			}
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
			} else if (this.getMode()==3) {
				this.setMode(4);
			} else if (this.getMode()==4) {
				this.setMode(3);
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
			if (this.getMode()==6) {
				this.p_publish_entries.removeAll();
			}
		} else if (e.getSource()==this.b_leave_import_mode){
			((DefaultListModel) this.l_source_imported.getModel()).removeAllElements();
			this.setSourceMode(0);
			if (this.getMode()==6) {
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
			ASWorkView._selected_compute_engine = null;
		} else if (e.getSource()==this.b_create_title) {
			this.setMode(1);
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
			ASWindow.getNotificationPanel().showNotification(10, 
					(this.cb_append.isSelected()) ? "Files will be appended to existing transfer." : "A new transfer job will be created.");
		} else if (e.getSource()==this.b_cancel_submit) {
			if (ASCommon.isBYOS()) {
				while (!this.isMinimized()) {
					this.b_minimize.doClick();
				}
			} else
				this.setMode(1);
		} else if (e.getSource()==this.b_submit || e.getSource()==this.b_submit_lower
				|| e.getSource()==this.b_show_submit_json || e.getSource()==this.b_show_submit_json_lower) {
			this.submit(null, (e.getSource()==this.b_show_submit_json || e.getSource()==this.b_show_submit_json_lower));
		}
		this.updateViewPanel();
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
		if (this.ignore_events || e.getStateChange()==ItemEvent.DESELECTED || this.ignore_update)
			return; // Deselection events are ignored
		if (ASCommon.isDEBUG())
			ASCommon.debug("itemStateChanged("+e+"); getSourceLocality(): "+this.getSourceLocality()+", this.prev_source_locality: "+this.prev_source_locality+", getDestinationLocality(): "+this.getDestinationLocality()+", this.prev_dest_locality: "+this.prev_destination_locality);
		this.ignore_events=true;
		try {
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
				if (this.cb_compute_engines.getSelectedIndex()==0)
					ASWorkView._selected_compute_engine = null;
				else
					ASWorkView._selected_compute_engine = (JSONObject) this.cb_compute_engines.getSelectedItem();
				if (ASWorkView._selected_compute_engine!=null) {
					JSONObject config = ASUtil.jsonGetJSON(ASWorkView._selected_compute_engine, "config");
					if (ASCommon.isDEBUG())
						ASCommon.debug("Selected compute engine: "+ASWorkView._selected_compute_engine.toJSONString());
					if (this.supportsMultipleInputs() || this.getComputeInputFiles().size()<=1) {
						this.buildCustomParameters();
						this.sp_settings.setViewportView(this.createSettingsPanel());
						if (config!=null) {
							this.jep.compute_parameters = ASUtil.jsonGetJSON(config, "parameters");
							this.jep.computeParametersUpdated();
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
						this.jep.setLocalComputeSubmit(input_file.locality==1);
						if (this.supportsMultipleInputs()) { 
							// Populate compute profiles combo
							this.cb_compute_profiles.removeItemListener(this);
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
		if (bp==this.bp_source && this.source_mode==0) {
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
		if (this.getMode()==0 || this.getMode()==1 || this.getMode()==2) {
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
		ASParty source_party = this.getSourceParty();
		ASParty party = (bp==this.bp_source) ? this.getSourceParty() : this.getDestinationParty();
		if (party!=null && party instanceof ASPartyUser && !source_party.local)
			return (((ASPartyUser) party).client);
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

}
