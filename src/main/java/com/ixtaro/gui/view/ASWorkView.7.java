package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.ASPartyClient;
import com.ixtaro.gui.job.party.ASPartySite;
import com.ixtaro.gui.job.party.ASPartyWorkspace;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.media.ASMediaCart;
import com.ixtaro.gui.view.common.ASView;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface, ListSelectionListener {

	public ASViewButton b_render;

	ASMediaCart p_cart;

	ASPartyComboBoxModel cbm_source;

	ASComboBox cb_source;

	ASPanel p_source_import_container;

	ASLabel l_import_title;

	ASList<ASFile> l_source_imported;

	public ASFileBrowserPanel bp_source;

	boolean import_drag_n_drop;

	int source_mode;

	int source_origin_selected;

	ASButton b_share;

	ASList<ASFile> l_compute_files;

	ASJobEditPanel jep;

	Date date_autostart_expires;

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
						p = line.substring(line.indexOf("file") + 5);
						if (node_name != null && node_name.toLowerCase().indexOf("write") != -1) {
							if (node_name != null) {
								p_output = ASUtil.normalizePath(p);
							}
						} else {
							conditionalAddComputeDependency(p_deps, p, -1 < line.indexOf("#") || -1 < line.indexOf("%0"));
						}
					} else if (-1 < line.indexOf("disable ")) {
						disable = -1 < line.indexOf("true");
					} else if (line.endsWith("}")) {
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

	private ArrayList<String> parseMantraScene(ArrayList<String> p_deps, File f) {
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(f.getAbsolutePath()));
			try {
				String line = br.readLine();
				int pos, end;
				String path_container;
				jep.compute_input_envs = new HashMap<String, String>();
				while (line != null) {

					if (line.indexOf("setenv ") != -1) {
						String[] parts = line.split("=");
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
			ASCommon.getWorkspace().setSetting("path-compute-input-" + ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + getEngineName()+"-remote", files.get(0).toStringID());
			return true;
		}
		return false;
	}	
	
	public void importComputeFiles(ArrayList<ASFile> files) {
		ASCommon.debug("importFiles(" + files + ") source_mode: " + this.source_mode);
		
		
		DefaultListModel<ASFile> lm = (DefaultListModel<ASFile>) this.l_compute_files.getModel();
		
		lm.clear();
		for (ASFile file : files) {
			lm.addElement(file);
		}
		

		
		if(!this.onComputeFileImported()) return;
		this.updateViewPanel();
		
	}	
	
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
			if (files.size() == 1 && this.b_render.isVisible() && ASCommon.getWorkspace().computeEnabled()) {
				int idx_dot = files.get(0).getFilename().lastIndexOf(".");
				if (idx_dot > 0) {
					String extension = files.get(0).getFilename().substring(idx_dot).toLowerCase();
					if (ASCommon.getWorkspace().getComputeFilenameExtensions() != null && extension != null && extension.length() > 0) {
						for (String _extension : ASCommon.getWorkspace().getComputeFilenameExtensions()) {
							if (extension.equalsIgnoreCase(_extension) && this.getMode() != 7) {
								// Compute is supported for this exact single file
								if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Render the file '" + files.get(0).getFilename() + "' instead of upload?") == JOptionPane.OK_OPTION) {
									this.setMode(7);
								}
								break;
							}
						}
					}
				}
			}
		}
		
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
				if (lm.getElementAt(idx2).toStringID().equalsIgnoreCase(file.toStringID())) {
					duplicate_files.add(file.getFilename());
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				file_effective = file;
				file_source_origin = -1;
				if (!file.isLocal() && file.path_abs == null) {
					// Remote file in browser
					source_party = this.getSourceParty();
					if (source_party == null) {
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
					file_effective = ASFile.identifyPath(p, ASWindow.getWindow().getClient());
					file_effective.path_abs = files.get(idx).getAbsolutePath();
					if (file_effective.volume == null && file_effective.share == null) {
						file_source_origin = 7;
						matching_source_ident = "client:" + ASWindow.getWindow().getClientID();
					} else if (source_origin_import == -1) {
						// Remember source origin for first file dropped/imported

						if (file_effective.is_vpn) {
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
				if (source_origin_import == -1) {
					source_origin_import = file_source_origin;
				} else if (file_source_origin != source_origin_import) {
					rejected_files.add(file.path_abs);
					continue;
				}

				result.add(file_effective);

				// Mode 6 is publish
				if (this.mode == 6) {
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

			if (this.getMode() != 4 && this.getMode() != 6) {
				if (is_local) {
					ASOptionPane
							.showMessageDialog(ASWindow.getWindow(), "Can't " + (this.getMode() == 3 ? "download" : "transfer") + " local paths!", "Import", JOptionPane.WARNING_MESSAGE);
					return;
				}
			} else {
				if (!is_local) {
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Can't " + (this.getMode() == 4 ? "upload" : "publish") + " paths given on share/volume form!", "Import", JOptionPane.WARNING_MESSAGE);
					return;
				}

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
			if (result.size() > 0 && this.source_mode != 1) {
				// Switching from empty to list view - need an update
				this.setSourceMode(1);
			}
			if (!this.p_source_import_container.isVisible() && this.mode != 6) {
				// Start the autostart expiry period
				this.date_autostart_expires = ASUtil.future(4);
			}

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
			if (source_origin_import == -1 || source_origin_import == 7) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Only files residing on a share can be rendered!", "Import", JOptionPane.WARNING_MESSAGE, true);
				return;
			}
		}

		for (ASFile file : result) {
			lm.addElement(file);
		}
		
		if (this.mode == 7 && !this.onComputeFileImported()) return;

		if (do_update)
			this.updateViewPanel();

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

	public void createRequest() {
		ASFile selected_directory = bp_source.getResult().get(0);
		
		if (bp_source.getFileCount()>1 && ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "The folder selected for upload is not empty, proceed anyway?", "Create upload request", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {		
			return;
		}
		this.b_share.setExecuting(true);
		new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
			@Override
			public void run() {
				try {

					JSONObject payload, response;
					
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
					JSONObject job_data = ((ArrayList<JSONObject>)response.get("result")).get(0);
					String job_id = ASUtil.jsonGetString(job_data,"id");
					
					ASUtil.openURL(ASCommon.getFrontendURL()+"/requested/"+job_id+"/edit");
					ASWindow.getNotificationPanel().showNotification(10, "Upload request created, you have been redirected to ixtaro.io to finish it up - add recipients.");
					
				}
				finally {
					b_share.setExecuting(false);
				}

			}

		}, "Submitting upload request to ixtaro..", true, -1);
	}

}
