/*
 * Collects local files from an embedded file browser or from drag-and-drop, lets the user pick a
 * destination, and submits one upload job with one task per source. The destination can be
 * dropoff, mirrored paths, or a chosen share and subfolder. Once any file is dropped, the drop
 * list replaces the browser as the source for count, preview and submit. Clicking b_reload_shares
 * loads shares in the button's execute and fills the share combo on the Swing thread. Selecting a
 * share fetches its writable subfolders into the path combo. The ignore_item_state_change flag
 * keeps these programmatic combo changes from being handled as user selections.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASPermissions;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.common.ASQuickSubmitDialog;
import com.ixtaro.gui.list.file.ASFileListWidget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.iharder.dnd.FileDrop;

import org.json.simple.JSONObject;

/**
 * Dialog shown when file(s) or directories are dropped on ixtaro or uploaded
 * via right click, provide a visitor UI enabling user to choose destination to
 * upload to.
 */
public class ASQuickUploadDialog extends ASQuickSubmitDialog implements
		ItemListener {
	private static final long serialVersionUID = 6178250490297219751L;

	/**
	 * Always index 0 of the path combo. Submit rejects it in browse mode, and choosing it again
	 * after a real path opens the chooser.
	 */
	protected final static String S_NO_PATH = "(choose directory)";

	/**
	 * Lists the dropped paths and is shown only when at least one file was dropped, in place of
	 * the browser.
	 */
	ASPanel p_droparea;
	/**
	 * Hidden at creation and shown by updateQuickSubmitDialogChild once the first source is
	 * identified on a share or volume.
	 */
	ASPanel p_dest_mirror;
	ASRadioButton rb_dropoff;
	ASRadioButton rb_mirror;
	ASRadioButton rb_browse;
	ASComboBox<ASShare> cb_shares;
	ASComboBox<String> cb_paths;
	/**
	 * Dropped files, unique by absolute path. When non-empty they take precedence over the browser
	 * selection for count, preview and submit.
	 */
	ArrayList<File> files_dropped;
	ASButton b_reload_shares;
	ASButton b_browse;
	ASButton b_create_directory;
	ASLabel lnk_publish;
	
	/**
	 * Makes the three destination radios mutually exclusive. It must exist before the panel
	 * builders add their buttons to it.
	 */
	ButtonGroup bg;
	/**
	 * Index of the last accepted path entry, where 0 is the placeholder. It is used to restore the
	 * selection when the chooser is cancelled, and to decide whether picking index 0 should reopen
	 * it.
	 */
	int prev_selected_path_index;
	
	/**
	 * True while code repopulates or reselects the combos, so itemStateChanged returns early. It
	 * is always reset in a finally block.
	 */
	boolean ignore_item_state_change;

	/**
	 * Create quick upload dialog.
	 * 
	 * @param init_files_dropped
	 *            files dropped initially, or null
	 * @param path_start
	 *            initial destination, or null
	 */
	public ASQuickUploadDialog(final ArrayList<File> init_files_dropped,
			final ASFile path_start) {
		// path_start is kept by the base class and consumed by the share reload below to preselect
		// a share and path.
		super(
				ASWindow.getWindow(),
				"Choose local files and directories to upload:",
				4,
				path_start);

		// The caller's list is used directly, so later drops are appended to that same list.
		files_dropped = init_files_dropped != null ? init_files_dropped
				: new ArrayList<File>();
		ignore_item_state_change = false;
		// Overwritten with 0 or 1 whenever a share is selected.
		prev_selected_path_index = 1;

		c_content.weighty = 100.0;
		p_content.add((bp = new ASFileBrowserPanel(this)), c_content);
		// Create browser content right away.
		bp.createBrowserPanel();
		// The browser is shown only when nothing was dropped at construction.
		bp.setVisible(files_dropped.size() == 0);

		p_content.add(p_droparea = new ASPanel(new GridBagLayout()), c_content);
		// The drop target covers the whole content panel and shows a blue border while a drag
		// hovers over it.
		new FileDrop(p_content, BorderFactory.createLineBorder(Color.BLUE),
				new FileDrop.Listener() {
					public void filesDropped(java.io.File[] files) {
						for (File file : files) {
							// Linear scan by absolute path. Because accepted files are added
							// immediately, duplicates within the same drop batch are also kept
							// only once.
							boolean duplicate = false;
							for (File f : files_dropped) {
								if (f.getAbsolutePath().equals(
										file.getAbsolutePath())) {
									duplicate = true;
									break;
								}
							}
							if (!duplicate)
								files_dropped.add(file);
						}
						// This view switch is one way, since no code removes dropped entries.
						bp.setVisible(files_dropped.size() == 0);
						p_droparea.setVisible(files_dropped.size() > 0);
						// Rebuilds the drop list and re-evaluates where the sources live.
						updateQuickSubmitDialogChild();
					}
				});
		p_droparea.setVisible(files_dropped.size() > 0);
		p_droparea.setBorder(BorderFactory.createDashedBorder(null, 2.0f, 2.0f));

		// One constraints object is reused for every following row. Only the insets change, giving
		// the heading a top gap and the last row a bottom gap.
		c_content.weighty = 1.0;
		c_content.insets = new Insets(10, 10, 1,
				10);
		p_content.add(new ASLabel("Destination:",
				ASGUI.COLOR_TEXT_INACTIVE), c_content);
		c_content.insets = new Insets(1, 10, 1,
				10);
		bg = new ButtonGroup();
		p_content.add(createDropoffDestinationPanel(), c_content);
		p_content.add(p_dest_mirror = createMirrorDestinationPanel(),
				c_content);
		c_content.insets = new Insets(1, 10,
				10, 10);
		p_content.add(createShareSelectDestinationPanel(), c_content);
		// The publish link exists only when the workspace has both vault and publish enabled.
		// Otherwise lnk_publish stays null, and null is what reaches wrapQuickSubmitDialog.
		if( ASCommon.hasWorkspace() && ASCommon.getWorkspace().vaultEnabled() && ASCommon.getWorkspace().publishEnabled()) {
			lnk_publish = new ASLabel(
				"<html><span style='color:rgb(28, 125, 106);'>Publish file(s) instead</span></html>");
			lnk_publish.setCursor(new Cursor(Cursor.HAND_CURSOR));
			lnk_publish.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setVisible(false);
					dispose();
					ASWindow.getWindow();
				}
			});
		}

		bp.setStartPath(false, null);

		// This programmatic click runs the b_reload_shares branch of actionPerformed, which loads
		// shares and applies path_start. It needs the button created by
		// createShareSelectDestinationPanel.
		b_reload_shares.doClick();

		wrapQuickSubmitDialog(lnk_publish);
	}
	
	/**
	 * Builds the Dropoff row, which is selected by default. An empty label with weight 100 takes
	 * the spare width between the radio and its description.
	 */
	private ASPanel createDropoffDestinationPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints gbc = ASGUI.createDefaultGridbagconstraints();
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p.add(rb_dropoff = new ASRadioButton("Dropoff", true), gbc);
		bg.add(rb_dropoff);
		rb_dropoff.addActionListener(this);
		gbc.weightx = 100.0;
		p.add(new ASLabel(""), gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		ASLabel l;
		p.add(
				l = new ASLabel(
						"<html><i>- Upload files to your default home share at "
								+ ASCommon.getWorkspace().getName()
								+ "</i></html>"), gbc);
		l.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		return p;
	}

	/**
	 * Builds the mirror row hidden. The workspace name is appended only when a workspace exists.
	 */
	private ASPanel createMirrorDestinationPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints gbc = ASGUI.createDefaultGridbagconstraints();
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p.add(rb_mirror = new ASRadioButton("Mirror paths"), gbc);
		bg.add(rb_mirror);
		rb_mirror.addActionListener(this);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 100.0;
		ASLabel l;
		p.add(
				l = new ASLabel(
						"<html><i>- Upload files with same directory structure and file names"
								+ (ASCommon.hasWorkspace() ? " at " + ASCommon.getWorkspace().getName() : "")
								+ "</i></html>"), gbc);
		l.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		p.setVisible(false);
		return p;
	}

	/**
	 * Builds the browse row: radio, share combo, reload button, path combo, a hidden create-folder
	 * button and the browse button. Pressing either combo selects the browse radio.
	 */
	private ASPanel createShareSelectDestinationPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints gbc = ASGUI.createDefaultGridbagconstraints();
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p.add(rb_browse = new ASRadioButton(!ASCommon.standardRole()
				? "Choose:"
				: "Shared folder:"), gbc);
		bg.add(rb_browse);
		rb_browse.addActionListener(this);
		gbc.weightx = 50.0;
		p.add(cb_shares = new ASComboBox<ASShare>(), gbc);
		cb_shares.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if( !rb_browse.isSelected() )
					rb_browse.setSelected(true);
			}
		});
		// The null entry is added before the listener, so its automatic selection on an empty
		// combo fires nothing. Index 0 therefore means no share.
		cb_shares.addItem(null);
		cb_shares.addItemListener(this);
		cb_shares.setRenderer(new ShareItemRenderer());
		ASGUI.setComponentFont(cb_shares, null, -1, Font.BOLD);
		gbc.weightx = 1.0;
		p.add(
				b_reload_shares = new ASButton(ASGUI
						.getMatIcon("sync")), gbc);
		b_reload_shares.setTransparentBackground(true);
		b_reload_shares.addActionListener(this);
		gbc.insets.left = 15;
		p.add(new ASLabel(ASGUI.getMatIcon("folder_open")), gbc);
		gbc.weightx = 50.0;
		gbc.insets.left = 1;
		p.add(cb_paths = new ASComboBox<String>(), gbc);
		// As with the shares, the placeholder is added before the listener is attached, so no item
		// event reaches this dialog.
		cb_paths.addItem(S_NO_PATH);
		cb_paths.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if( !rb_browse.isSelected() )
					rb_browse.setSelected(true);
			}
		});
		cb_paths.addItemListener(this);
		ASGUI.setComponentFont(cb_paths, ASGUI.getFontName(Font.BOLD), -1,
				Font.PLAIN);
		gbc.weightx = 1.0;
		p.add(
				b_create_directory = new ASButton(ASGUI
						.getMatIcon("create_new_folder")), gbc);
		b_create_directory.setTransparentBackground(true);
		b_create_directory.addActionListener(this);
		b_create_directory.setVisible(false);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		p.add(
				b_browse = new ASButton(ASGUI
						.getMatIcon("more_horiz"),
						ASGUI.COLOR_ACTION), gbc);
		b_browse.addActionListener(this);
		return p;
	}

	/**
	 * Answer destination share and path.
	 * 
	 * @return the chosen destination, or null if dropoff or no share is selected
	 */
	protected ASFile getSelectedPath() {
		ASFile result = null;
		// In mirror and browse modes the share combo decides. A volume sets volume and v_hr, and
		// any other share sets share and s_hr.
		if( !rb_dropoff.isSelected() ) {
			ASShare share = (ASShare) cb_shares.getSelectedItem();
			if( share != null ) {
				result = new ASFile(2,
						2);
				result.filetype = 0;
				if( share.isVolume() ) {
					result.volume = share.id;
					result.v_hr = share.code;
				} else {
					result.share = share.id;
					result.s_hr = share.name;
				}
				// The placeholder at index 0 is treated as root, and root leaves path unassigned.
				// For example, "/docs" at index 2 gives path "/docs", while the placeholder sets
				// no path.
				String subfolder = cb_paths.getSelectedIndex() > 0
						? (String) cb_paths.getSelectedItem()
						: "/";
				if( subfolder != null && !subfolder.equals("/") )
					result.path = subfolder;
			}
		}
		return result;
	}

	@Override
	protected int getCount() {
		// Mirrors the source choice used on submit: dropped files when there are any, otherwise
		// the browser result.
		return files_dropped.size() > 0
				? files_dropped.size()
				: bp.getResult().size();
	}

	@Override
	protected String getDisabledNotification() {
		return "Please choose one or more files or directories to upload from your local machine!";
	}

	@Override
	public void updateQuickSubmitDialogChild() {
		// Rebuilds the drop area from scratch on every call, so repeated calls never stack
		// duplicate labels.
		p_droparea.removeAll();
		GridBagConstraints gbc = ASGUI.createDefaultGridbagconstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 100.0;
		ASLabel l;
		for (final File file : files_dropped) {
			p_droparea.add(l = new ASLabel(
					file.getAbsolutePath()), gbc);
			ASGUI.setComponentFont(l, ASGUI.getFontName(Font.BOLD), -1, Font.PLAIN);
		}
		gbc.insets = new Insets(10, 1, 1, 1);
		p_droparea.add(
				l = new ASLabel(
						"Drag n' drop files additional files here...",
						ASGUI.getIxtaroIcon("dragndrop_s"), ASLabel.CENTER), gbc);
		l.setForeground(ASGUI.COLOR_TEXT_SUBTLE);
		// A trailing empty label with full remaining height and weight pushes the listed paths to
		// the top.
		gbc.weighty = 100.0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p_droparea.add(new ASLabel(), gbc);

		ArrayList<ASFile> result = files_dropped.size() == 0
				? bp.getResult()
				: getDroppedTaskParties();
		// Only the first entry is identified, because the loop always breaks after one pass. An
		// empty result leaves source_origin unchanged. Share is checked before volume, so an entry
		// with both gives 6.
		int prev_source_origin = source_origin;
		// Source origin is decided by the first file only
		for (ASFile tp : result) {
			ASFile tp_identified = ASFile.identifyPath(tp.path_abs,
					ASWindow.getWindow().getClient());
			source_origin = 7;
			if( tp_identified.share != null )
				source_origin = 6;
			else if( tp_identified.volume != null )
				source_origin = 5;
			break;
		}
		// Show different view depending on if dropped files are located at
		// ixtaro machine itself. Offer mirror, dropoff or choose destination.
		// If files are local only, offer only dropoff or choose destination.
		if( prev_source_origin != source_origin ) {
			if( source_origin == 7 ) {
				p_dest_mirror.setVisible(false);
				rb_browse.setSelected(true);
			} else {
				p_dest_mirror.setVisible(true);
				rb_mirror.setSelected(true);
			}
		}

	}

	/**
	 * Convert files dropped into task parties, for preview list.
	 * 
	 * @return task parties of the dropped files
	 */
	private ArrayList<ASFile> getDroppedTaskParties() {
		// Builds one preview entry per dropped file with its absolute path, size and modification
		// time. java.io.File reports 0 for both length and lastModified when the file does not
		// exist.
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		for (File file : files_dropped) {
			ASFile tp = new ASFile(1,
					1);
			tp.path_abs = file.getAbsolutePath();
			tp.size = file.length();
			tp.modified = new Date(file.lastModified());
			result.add(tp);
		}
		return result;
	}

	/**
	 * Null or empty becomes "/". The match is case-insensitive against every entry, the
	 * placeholder included, and a missing path is appended. Example: with [placeholder, "/a"],
	 * "/A" selects index 1 and "/b" is appended at index 2.
	 */
	private void addSelectPath(String selected_path) {
		// Add path to list, if not exists already, and select it
		if( selected_path == null || selected_path.length() == 0 )
			selected_path = "/";
		int selected_index = -1;
		String path;
		for( int idx = 0; idx < cb_paths.getItemCount(); idx++ ) {
			path = cb_paths.getItemAt(idx);
			if( path.equalsIgnoreCase(selected_path) ) {
				selected_index = idx;
				break;
			}
		}
		if( selected_index == -1 ) {
			cb_paths.addItem(selected_path);
			selected_index = cb_paths.getItemCount() - 1;
		}
		cb_paths.setSelectedIndex(selected_index);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Base handling runs first for every event, before the source-specific branches below.
		super.actionPerformed(e);
		if( e.getSource() == rb_dropoff || e.getSource() == rb_mirror
				|| e.getSource() == rb_browse ) {
			updateQuickSubmitDialogChild();
		} else if( e.getSource() == b_browse ) {
			// User wants to browse for destination shared folder/path
			if( !rb_browse.isSelected() )
				rb_browse.setSelected(true);
			// The chooser opens at the current destination.
			ASFileChooserDialog fc = new ASFileChooserDialog(this,
					getSelectedPath(), false);
			fc.setDialogTitle("Choose were to upload file(s) at "
					+ ASCommon.getWorkspaceName() + ":");
			fc.setFileSelectionMode(3);
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Choose");
			int returnVal = fc.showOpenDialog();
			if( returnVal == JFileChooser.APPROVE_OPTION ) {
				ASFile tp = fc.getSelectedPath();
				// Suppressing item events here means changing the share does not reload its path
				// list from the server. The chosen path is instead added to whatever list is
				// present.
				ignore_item_state_change = true;
				try {
					int selected_index = 0;
					String selected_share_id = (tp.share != null
							? tp.share
							: tp.volume);
					// Add share of path, if not exists within current list
					ASShare share;
					// The search starts at 1 to skip the null entry. If selected_index stays 0,
					// the share is not listed yet and is appended from the chooser.
					for( int idx = 1; idx < cb_shares.getItemCount(); idx++ ) {
						share = cb_shares.getItemAt(idx);
						if( share.id.equalsIgnoreCase(selected_share_id) ) {
							selected_index = idx;
							break;
						}
					}
					if( selected_index == 0 ) {
						cb_shares.addItem(fc.getSelectedShare());
						selected_index = cb_shares.getItemCount() - 1;
					}
					cb_shares.setSelectedIndex(selected_index);
					// And now, add chosen path
					addSelectPath(
							tp.path);
				} finally {
					ignore_item_state_change = false;
				}
				// Runs after the flag is reset so the view reflects the new destination.
				updateQuickSubmitDialogChild();
			} else if( prev_selected_path_index > 0
					&& prev_selected_path_index < cb_paths.getItemCount() ) {
				cb_paths.setSelectedIndex(prev_selected_path_index);
			}
		} else if( e.getSource() == b_reload_shares ) {
			// Shares are fetched inside the button's execute. Combo changes are handed back to the
			// Swing event thread through invokeLater.
			b_reload_shares.execute(new Runnable() {
				@Override
				public void run() {
					HashMap<String, JSONObject> shares_data = ASCommon.getWorkspace().getShares(false, null);
					final ArrayList<ASShare> shares = new ArrayList<ASShare>();
					JSONObject share_data;
					if( shares_data != null ) {
						for (String code : shares_data.keySet()) {
							share_data = shares_data.get(code);
							String type = ASUtil.jsonGetString(share_data, "type");
							JSONObject metrics = ASUtil.jsonGetJSON(share_data, "metrics");
							ASPermissions permissions = new ASPermissions(ASUtil.jsonGetJSON(metrics, "permissions"));
							// Shares are kept only with write or write_child permission.
							// Standard-role users also skip volume and host types.
							if( !permissions.write
									&& !permissions.write_child )
								continue;
							// Standard user can use only real shared
							// folders...
							if( ASCommon.standardRole() && (type.equalsIgnoreCase(ASShare.TYPE_VOLUME) || type.equalsIgnoreCase(ASShare.TYPE_HOST)) )
								continue;
							shares.add(new ASShare(share_data));
						}
						// Only a warning is issued here. The combo is still rebuilt below,
						// possibly with just the null entry.
						if( shares.size() == 0 )
							ASCommon.warning("No writeable shares could be found!");
					} else {
						ASCommon.warning("No shares could be loaded from ixtaro!");
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// The current selection is remembered before clearing, so it can be
							// restored by id.
							ASShare selected_share = (ASShare) cb_shares
									.getSelectedItem();
							cb_shares.removeAllItems();
							cb_shares.addItem(null);
							Collections.sort(shares);
							int prev_selected_index = 0;
							int selected_start_index = -1;
							int idx = 1;
							for (ASShare share : shares) {
								cb_shares.addItem(share);
								// A match with path_start on either its volume or its share id,
								// ignoring case, wins over the previous selection. With neither
								// match, index 0 (no share) is selected.
								if( path_start != null
										&& (share.id
												.equalsIgnoreCase(path_start.volume)
												|| share.id
														.equalsIgnoreCase(path_start.share)) ) {
									selected_start_index = idx;
								} else if( selected_share != null
										&& share.id.equalsIgnoreCase(selected_share.id) ) {
									prev_selected_index = idx;
								}
								idx++;
							}
							// Moving the selection to a different share can fire itemStateChanged,
							// which loads that share's writable paths.
							if( selected_start_index > -1 )
								cb_shares.setSelectedIndex(selected_start_index);
							else
								cb_shares
										.setSelectedIndex(prev_selected_index);

							// path_start is applied once and then cleared, so later reloads keep
							// the user's selection instead.
							if( path_start != null ) {
								rb_browse.setSelected(true);
								addSelectPath(path_start.path);
								path_start = null;
							}
						}
					});
				}
			});
		} else if( e.getSource() == b_create_directory ) {
			// Button is hidden, nothing to do.
		} else if( e.getSource() == b_submit ) {
			// User clicks submit, build job structure to spawn entities on server.
			final ArrayList<ASFile> result = files_dropped.size() == 0
					? bp.getResult()
					: getDroppedTaskParties();
			if( result.size() == 0 ) {
				// User clicked submit without selecting file(s) first...
				ASOptionPane.showMessageDialog(this,
						"No files selected yet" + (ASCommon.hasWorkspace() ? " @ " + ASCommon.getWorkspace().getName() : ""),
						"Upload", JOptionPane.ERROR_MESSAGE);
				return;
			}
			ASShare share = (ASShare) cb_shares.getSelectedItem();
			// Browse mode needs both a share and a real path, not the placeholder. Dropoff and
			// mirror need neither.
			if( rb_browse.isSelected() ) {
				if( share == null ) {
					ASOptionPane
							.showMessageDialog(
									this,
									"Please select a shared folder/home to upload into at "
											+ ASCommon.getWorkspace().getName(),
									"Upload", JOptionPane.ERROR_MESSAGE);
					return;
				}
				String path = (String) cb_paths.getSelectedItem();
				if( path == null
						|| path.equalsIgnoreCase(S_NO_PATH) ) {
					ASOptionPane
							.showMessageDialog(
									this,
									"Please select a directory to upload into at "
											+ ASCommon.getWorkspace().getName(),
									"Upload", JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else {
				share = null;
			}
			
			b_submit.execute(
					new Runnable() {
						@Override
						public void run() {
							JSONObject job_event_data = buildEventData();
							JSONObject tasks = new JSONObject();
							// The destination is read once and shared by every task.
							ASFile selected_destination = getSelectedPath();
							long size = 0;
							int n = 0;
							File source_file;
							for( ASFile tp : result ) {
								// Build task data
								JSONObject task_json = new JSONObject();
								if( tp.is_dir() )
									task_json.put("directory", true);
								// Each destination starts with the workspace code. In dropoff
								// mode, where selected_destination is null, it stays that bare
								// code.
								String destination_path = ASCommon.getWorkspace().getCode();
								source_file = new File(tp.path_abs);
								if( !rb_mirror.isSelected() ) {
									// Non-mirror sources are addressed as the user code plus the
									// local absolute path.
									task_json.put(
										"source",
										ASCommon.getUserCode()
												+ ":"
												+ source_file.getAbsolutePath());
									// Use chosen destination path, if any
									if( selected_destination != null ) {
										// Appends the share or volume id, the chosen subfolder
										// when set, and the source file name.
										destination_path += ":share="
												+ (selected_destination.share != null
														? selected_destination.share
														: selected_destination.volume);
										if( selected_destination.path != null )
											destination_path += (selected_destination.path != "/"
													? "/"
													: "")
													+ selected_destination.path;
										destination_path += (selected_destination.path != "/"
												? "/"
												: "")
												+ source_file.getName();
									}
								} else {
									// Create context for path
									ASFile tp_identified = ASFile.identifyPath(tp.path_abs,
											ASWindow.getWindow().getClient());
									String source_path = "share=" + (tp_identified.share != null
											? tp_identified.share
											: tp_identified.volume);
									if( tp_identified.path != null )
										source_path += (tp_identified.path != "/"
												? "/"
												: "")
												+ tp_identified.path;
									task_json.put(
										"source",
										ASCommon.getUserCode()
												+ ":"
												+ source_path);
									
									
									task_json.put(
										"mirror_paths",
										true);
								}
								
								task_json.put(
									"destination",
									destination_path);
								// Each task's size is computed recursively from the local path and
								// added to the job total.
								long size_task = ASUtil.recursiveGetFileSize(new File(
										source_file.getAbsolutePath()));
								task_json.put("size",
										size_task);
								size += size_task;
								// Tasks are keyed "0", "1" and so on, in result order.
								tasks.put(n + "",
										task_json);
								n++;
							}
							job_event_data.put(
								"tasks",
								tasks);
							job_event_data.put(
								"size",
								size);
							job_event_data.put(
								"client",
								ASWindow.getWindow().getClient().getID());
	
							ASRESTOptions options = new ASRESTOptions();
							options.timeout = 60;
							@SuppressWarnings("unchecked")
							JSONObject response = ASCommon.eventPOST("job/create", job_event_data, options);
							if( !ASCommon.standardRole() )
								ASCommon.debug("Job submit response: " + response.toString());
							// A "message" key means the server refused the job. The warning is
							// shown on the event thread, and the dialog stays open for a retry.
							if( response.containsKey("message") ) {
								final String message = "Job could not be submitted to ixtaro, please try again later or get help from "
										+ ASCommon.getWorkspace().getName()
										+ " admins resolving the issue!"
										+ ASCommon.getEventResponseMessage(response, false);
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										ASOptionPane
												.showMessageDialog(
														ASWindow.getWindow(), message,
														"Upload", JOptionPane.WARNING_MESSAGE, true);
										// Newlines are replaced because the notification shows a
										// single line.
										ASWindow
												.getNotificationPanel()
												.showNotification(
														ASLogRecord.WARNING,
														message.replace("\n", " "));
									}
								});
								return;
							}
							// On success the user is notified, monitor data is refreshed and the
							// dialog closes.
							ASWindow
									.getNotificationPanel()
									.showNotification(
											ASLogRecord.INFO,
											"Uploading " + result.size()
													+ " file(s)...");
							ASWindow.getMonitor().reloadEntities();
							ASWindow.getMonitor().fasttrackAppSummary();
							setVisible(false);
							dispose();
						}
					});
		} else
			super.actionPerformed(e);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Handle share or path selection
		if( ignore_item_state_change )
			return;
		// Only SELECTED events are handled, so deselection events are ignored.
		if( e.getStateChange() == ItemEvent.SELECTED ) {
			if( e.getSource() == cb_shares ) {
				ASShare share = (ASShare) cb_shares.getSelectedItem();
				ASCommon.info("(Upload) Share selected: " + share
						+ ", fetching writeable directories...");
				// The flag is set because repopulating cb_paths fires item events that would
				// otherwise reach the path branch below and could open the chooser.
				ignore_item_state_change = true;
				try {
					cb_paths.removeAllItems();
					cb_paths.addItem(S_NO_PATH);
					prev_selected_path_index = 0;
					// Only real shared folders get a server path list, requested with write access
					// only. Volumes and hosts get just the placeholder.
					if( share != null && !share.type.equalsIgnoreCase(ASShare.TYPE_VOLUME) && !share.type.equalsIgnoreCase(ASShare.TYPE_HOST) ) {
						// Shared folder chosen, list its paths
						JSONObject data = new JSONObject();
						// Get paths current user has write access to
						data.put("read", false);
						data.put("write", true);
						JSONObject response = ASCommon.eventGET("share/accessible_paths", data, share.id);
						if( !response.containsKey("message") ) {
							@SuppressWarnings("unchecked")
							ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
							ArrayList<String> paths = new ArrayList<String>();
							for( JSONObject acl : result ) {
								paths.add(
									ASUtil.jsonGetString(acl, "path"));
							}
							// Paths are sorted and the first one is preselected. Example: server
							// paths ["/b","/a"] give [placeholder, "/a", "/b"] with "/a" selected.
							if( paths.size() > 0 ) {
								prev_selected_path_index = 1;
								Collections.sort(paths);
								for (String path : paths) {
									cb_paths.addItem(path);
								}
							}
						} else {
							ASCommon
							.warning("Could not load accessible share paths from ixtaro, details: "
									+ (String) response.get("message"));
						}
					}
					cb_paths.setSelectedIndex(prev_selected_path_index);
				} finally {
					ignore_item_state_change = false;
				}
			} else if( e.getSource() == cb_paths ) {
				ASCommon.info("(Upload) Path selected: "
						+ cb_paths.getSelectedItem());
				// Picking the placeholder after a real path was chosen reopens the chooser. While
				// prev_selected_path_index is 0, picking it does nothing.
				if( cb_paths.getSelectedIndex() == 0
						&& prev_selected_path_index > 0 ) {
					// Browse for another directory
					b_browse.doClick();
				} else {
					prev_selected_path_index = cb_paths.getSelectedIndex();
				}
			}
		}
	}

	/**
	 * The remaining methods are browser panel callbacks. This one returns browse location 0.
	 */
	@Override
	public int getBrowseLocation(ASFileBrowserPanel bp) {
		return 0;
	}

	/**
	 * Share management is turned off inside the embedded browser.
	 */
	@Override
	public boolean enableShareManagment(ASFileBrowserPanel bp) {
		return false;
	}

	/**
	 * The browser's list widget is left as the panel sets it up.
	 */
	@Override
	public void setupFileListWidget(ASFileBrowserPanel bp, ASFileListWidget list) {

	}

	/**
	 * The dialog itself is the owner window for the browser's popups.
	 */
	@Override
	public Window getWindow(ASFileBrowserPanel bp) {
		return this;
	}

	/**
	 * The browser's auto-refresh interval is fixed at 60.
	 */
	@Override
	public int getAutoRefreshInterval(ASFileBrowserPanel bp) {
		return 60;
	}
}
