package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASPublishInfo;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.ASPublishEntryPanel;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.view.common.ASView;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface, ListSelectionListener {

	// Source
	ASList<ASFile> l_source_imported;
	int source_mode;
	int source_origin;

	// Destination
	ASPartyComboBoxModel cbm_destination;
	ASTextField tf_destination_search;
	ASList<ASParty> l_destination_search;
	ASRadioButton rb_mirror_paths;
	ASRadioButton rb_browse;
	public ASFileBrowserPanel bp_destination;

	public static ArrayList<JSONObject> _compute_engines;
	public static boolean _publish_comment = false;
    public static boolean _publish_time_report = false;
    public static boolean _publish_metadata = false;

	/**
	 * Classifies a local path: 1/2 = volume/share @ main site, 3/4 = volume/share @ site,
	 * 5/6 = local volume/share, 7 = local.
	 */
	public static int determineLocalSourceOrigin(String path) {
		int result = -1;
		ASFile tp = ASFile.identifyPath(path, ASWindow.getWindow().getClient());
		if (tp.volume != null || tp.share != null) {
			if (tp.is_vpn) {
				result = !ASCommon.standardRole() ? 1 : 7;
			} else if (ASCommon.standardRole()) {
				result = tp.share != null ? 6 : 5;
			} else {
				JSONObject site = ASCommon.getWorkspace().getSite(true);
				if (site != null && ASUtil.jsonGetBool(site, "main")) {
					result = tp.share != null ? 2 : 1;
				} else if (site != null && !ASUtil.jsonGetString(site, "code").equalsIgnoreCase("roaming")
						&& !tp.resolved_from_mapped_shares) {
					result = tp.share != null ? 4 : 3;
				} else {
					result = tp.share != null ? 6 : 5;
				}
			}
		}
		if (result == -1) {
			result = 7;
		}
		ASCommon.debug("determineSourceOrigin(" + path + ") = " + result + " (" + strSourceOrigin(result) + ")");
		return result;
	}

	private static String strSourceOrigin(int source_origin) {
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
			this.date_failsafe_reload_parties = null;
		}
	}

	boolean isImporting() {
		if (this.source_mode == 1 && this.l_source_imported.getModel().getSize() > 0) {
			return true;
		}
		return false;
	}

	boolean partiesLocked(boolean warn) {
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
		return 0;
	}

	public int getSourceLocality() {
		return this.getLocality(this.getSourceParty());
	}

	public int getDestinationLocality() {
		return this.getLocality(this.getDestinationParty());
	}

	public boolean destinationIsSelected() {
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
			if (this.getMode() == 6) {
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


	public static JSONObject _selected_compute_engine;

	// Publish panel
    public static String _publish_guidelines_html = null;
    public static String _publish_comment_label;
    public static ArrayList<JSONObject> _publish_statuses = null;

    ASTabbedPane tp_publish;
	ASPanel p_publish_entries;
	ASTextPane tp_publish_guidlines;
	ASJobEditPanel jep;
	Date date_failsafe_reload_parties;
	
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
					if (ASGUI.checkResponse(response, "Could not preprocess publish over at " + ASCommon.getWorkspace().getName() + "!", "Publish")) {
						final JSONObject result = (JSONObject) response.get("result");
						ASWorkView._publish_comment = ASUtil.jsonGetBool(result, "comment");
						ASWorkView._publish_comment_label = ASUtil.jsonGetString(result, "comment_label");
						if (ASWorkView._publish_comment_label == null) {
							ASWorkView._publish_comment_label = "Comment:";
						}
						ASWorkView._publish_statuses = null;
						String default_status = null;
						if (result.containsKey("statuses")) {
							ASWorkView._publish_statuses = (ArrayList<JSONObject>) result.get("statuses");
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
								warning_messages += (warning_messages.length() > 0 ?  "\n": "")+(pi != null && pi.ident!=null? pi.ident: default_ident)+" : " + warning_message;
							} else {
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
									ASWindow.getNotificationPanel().showNotification(20, "Publish were cancelled...");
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
									20,
									"Preprocess of files failed @ " + ASCommon.getWorkspace().getName() + ", contact their systems admin for more help or use standard upload method for now.");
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
					ASWorkView.this.setVisible(false);
				}
			}
		}, "Pre-processing publish over at " + ASCommon.getWorkspace().getName() + "...");

	}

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
			JSONObject enginedata = (JSONObject) ((ArrayList<JSONObject>) response.get("result")).get(idx);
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

}
