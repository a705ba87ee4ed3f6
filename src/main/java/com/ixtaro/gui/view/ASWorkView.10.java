package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.ASQuickDownloadDialog;
import com.ixtaro.gui.job.ASQuickUploadDialog;
import com.ixtaro.gui.job.party.ASPartyUser;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.share.ASModifyShareDialog;
import com.ixtaro.gui.view.common.ASView;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

/**
 * Main work view for editting and queuing jobs.
 */
public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface, ListSelectionListener {

	ASPartyComboBoxModel cbm_source;
	public ASFileBrowserPanel bp_source;
	public ASFileBrowserPanel bp_destination;

	private ASSubmitButton b_submit;
	
	String submit_title;
	String submit_icon_name;

	ASButton b_create_title;
	ASButton b_share;
	ASButton b_download_storage; 
	ASButton b_upload_storage;

	public void populateShareMenu(final JPopupMenu pop, boolean with_submenu) {
		ArrayList<AbstractButton> menuitems = new ArrayList<AbstractButton>();
		final ASFile path = this.bp_source.getPath();
		final ArrayList<ASFile> selected_files = this.getSelectedFiles();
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
							if( ASOptionPane.showConfirmDialog(ASWindow.getWindow(), msg) == JOptionPane.NO_OPTION ){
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
				m_add_to_collection.setText("Add to collection" + " (" + collections.size() + ")");
			} catch (IxtaroTokenExpiredException e) {
				ASCommon.warning(e);
				ASWindow.getWindow().tokenExpired();
			} catch (Exception e) {
				ASCommon.warning(e);
				ASWindow.getNotificationPanel().showNotification(20,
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
			pop.add(new ASSeparator());

		}

	}

	@Override
	public boolean delayContextMenuRenderOnReselect(final ASFileBrowserPanel bp) {
		if (bp == this.bp_source) 
			return true;
		return false;
	}
	
	@Override
	public void populateContextMenu(final ASFileBrowserPanel bp, final JPopupMenu pop,
			final ArrayList<ASFile> selected_files, final ASFile clicked_file) {
		if (bp == this.bp_source) {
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
			if (this.getMode() == 0) {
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
		ASBrowseFilters bf = new ASBrowseFilters();
		ASParty party = (bp == this.bp_source ? this.getSourceParty() : this.getDestinationParty());
		if (party != null) {
			if (party instanceof ASPartyUser && this.getLocality(party) == 3) {
				ASPartyUser user_party = (ASPartyUser) party;
				if (user_party.sharepaths != null) {
					bf.shares = new ArrayList<String>();
					for (int idx = 0; idx < user_party.sharepaths.size(); idx++) {
						JSONObject d = user_party.sharepaths.get(idx);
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
		ASCommon.getWorkspace().setSetting("share-type-filter-standard", folder_shares);
		ASCommon.getWorkspace().setSetting("share-type-filter-collection", collection_shares);
		ASCommon.getWorkspace().setSetting("share-type-filter-home", home_shares);
	}

	@Override
	public ASPanel getCustomToolbarPanel(final ASFileBrowserPanel bp) {
		ASCommon.debug("getCustomToolbarPanel(" + bp + ")");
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
		if (getMode() == 0)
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

	
	Date date_failsafe_reload_parties;

	public boolean doReloadSources() {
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
			ASWindow.getNotificationPanel().showNotification(10,
					"Successfully created new collection share: " + collection.name);
			if (ASCommon.hasWorkspace()) {
				// Invalidate cache
				ASCommon.getWorkspace().resetShareCache();
			}
			retval = true;
		}
		if (collection != null) {
			String error_message = collection.addFiles(files);
			if (error_message != null) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), error_message, "Add to collection",
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			ASWindow.getNotificationPanel().showNotification(10,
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
		this.setMode(7);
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
		if (this.bp_source.getPath() == null || this.bp_source.getPath().path == null)
			return result;
		for (ASFile file : getSelectedFiles()) {
			if (file.getMediaId() == null)
				result.add(file);
		}
		return result;
	}

}
