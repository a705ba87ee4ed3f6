/*
 * Lets the user pick files on a share, either through a file browser panel or from a preset list,
 * and choose a local destination, then posts a download job with one task per file. The
 * constructor builds either the browser or the list above a destination panel.
 * updateQuickSubmitDialogChild checks the first selected file's share for a local path override
 * and switches between mirror mode and browse mode. actionPerformed handles the radio buttons and
 * the chooser, and on submit validates the destination directory before building the task JSON.
 * The fields can_mirror, browsed_path and mirror_path_prefix carry mirror state between these
 * handlers.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.job.common.ASQuickSubmitDialog;
import com.ixtaro.gui.list.file.ASFileListWidget;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASQuickDownloadDialog extends ASQuickSubmitDialog {

	private static final long serialVersionUID = 5765994601011148357L;
	
	ASPanel p_dest;
	ASRadioButton rb_mirror;
	ASRadioButton rb_browse;
	ASTextField tf_path;
	ASButton b_browse;
	
	/**
	 * True once the first selected file's share has a local path override; it controls whether the
	 * mirror radio button is shown.
	 */
	protected boolean can_mirror;
	/**
	 * Holds the text of the path field while mirror mode has replaced it, so that browse mode can
	 * restore it.
	 */
	protected String browsed_path;
	/**
	 * Reset to an empty string on each update, and null when the share has no override.
	 */
	protected String mirror_path_prefix;
	
	/**
	 * The preset files, or null when the browser panel supplies the selection; every handler picks
	 * between bp and p_files by testing this.
	 */
	ArrayList<ASFile> files;
	ASFileListWidget p_files;
	
	/**
	 * Create frame without any selection
	 */
	public ASQuickDownloadDialog() {
		this(null, null);
	}
	
	/**
	 * Create frame
	 * 
	 * @param start_path
	 *            Path to start browser at
	 */
	public ASQuickDownloadDialog(final ASFile start_path) {
		this(start_path, null);
	}

	/**
	 * Create frame where file(s) are already predetermined.
	 * 
	 * @param _files Files to download
	 * 
	 */
	public ASQuickDownloadDialog(final ArrayList<ASFile> _files) {
		this(null, _files);
	}
	
	/**
	 * Create frame
	 * 
	 * @param start_path
	 *            Path to start browser at
	 * @param _files
	 *            Preselected files to download
	 */
	public ASQuickDownloadDialog(final ASFile start_path, final ArrayList<ASFile> _files) {
		super(ASWindow.getWindow(), (_files==null ? "Choose files and directories to download"+
				(ASCommon.hasWorkspace()?" from "+
						ASCommon.getWorkspace().getName() : "") : "Choose were to download selected file(s)") +":", 3, start_path);
		files = _files;
		// Starting false means the first update that finds an override counts as a change and
		// reveals the mirror option.
		can_mirror = false; 
		// Add content
		c_content.weighty = 100;
		if( files==null){
			// Using file browser
			p_content.add( bp = new ASFileBrowserPanel(this) , c_content);
			bp.createBrowserPanel();
		} else {
			p_files = new ASFileListWidget(this, true, false);
			// Preset entries can be removed by the user, which is why submit reads
			// p_files.getFiles() rather than files.
			p_files.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
			p_files.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
			p_files.build();
			p_files.sync(_files);
			p_content.add(p_files,c_content);
		}
		c_content.weighty = 1;
		p_content.add(p_dest = createDestinationPanel(), c_content);
		if (start_path != null && _files == null) {
			// The start path is applied later on the event thread, after the constructor and
			// wrapQuickSubmitDialog have finished, and only in browser mode.
			SwingUtilities.invokeLater((new Runnable() {
				@Override
				public void run() {
					bp.setStartPath(true, start_path);
				}
			}));
		}
		wrapQuickSubmitDialog(null);
	}

	@Override
	protected int getCount(){
		return files==null ? bp.getResult().size() : files.size();
	}
	private ASPanel createDestinationPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		final GridBagConstraints constraints = ASGUI
				.createDefaultGridbagconstraints();
		constraints.gridheight = 0;
		final ButtonGroup bg = new ButtonGroup();
		p.add(rb_mirror = new ASRadioButton("Mirror paths"),
				constraints);
		rb_mirror.setToolTipText("Download files to locally mapped share.");
		bg.add(rb_mirror);
		// The mirror button stays hidden until updateQuickSubmitDialogChild finds an override.
		rb_mirror.setVisible(false);
		rb_mirror.addActionListener(this);
		p.add(rb_browse = new ASRadioButton("Download to:"),
				constraints);
		rb_browse.setToolTipText("Choose were to download files.");
		bg.add(rb_browse);
		rb_browse.setSelected(true);
		rb_browse.addActionListener(this);

		constraints.weightx = 100;
		// The default destination is the home directory plus Downloads, for example /home/u plus
		// the separator plus Downloads.
		String home = System.getProperty("user.home");
		p.add(
				tf_path = new ASTextField(home+ File.separator	+ "Downloads"),
						constraints);
		ASGUI.setComponentFont(tf_path, ASGUI.getFontName(Font.BOLD),
				-1, Font.PLAIN);
		constraints.weightx = 1;
		// REMAINDER ends the row after the browse button.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		p.add(b_browse = new ASButton(ASGUI.getMatIcon("more_horiz"),
				ASGUI.COLOR_ACTION), constraints);
		b_browse.addActionListener(this);
		return p;
	}
	@Override
	protected String getDisabledNotification(){
		return "Please select a file or directory on a share to download to your local computer!";
	}

	@Override
	public void updateQuickSubmitDialogChild() {
		// The UI is toggled only when can_mirror changes, so a path the user has typed is not
		// overwritten on every update. With an empty selection the flag keeps its previous value.
		boolean prev_can_mirror = can_mirror;
		mirror_path_prefix = "";
		ArrayList<ASFile> result = files == null ? bp.getResult() : files;
		if (result.size() > 0) {
			final ASFile first = result.get(0);
			// The share id falls back to the volume when the file has no share.
			String share_id = first.share != null ? first.share : first.volume;
			ASShare share = ASCommon.getWorkspace().getShare(share_id);
			if( share == null){
				ASCommon.warning("Could not load share '"+ share_id + "'!");
			} else {
				mirror_path_prefix = ASCommon.getWorkspace().getSharePathOverride(share, ASWindow.getWindow().getClient());
				can_mirror = mirror_path_prefix!=null;
			}
		}
		if (can_mirror != prev_can_mirror) {
			this.rb_mirror.setVisible(can_mirror);
			if (can_mirror) {
				rb_mirror.setSelected(true);
				// The browse path is saved before the field is overwritten with the mirror prefix
				// and locked.
				browsed_path = this.tf_path.getText();
				tf_path.setText(mirror_path_prefix);
				tf_path.setEnabled(false);
			} else {
				rb_browse.setSelected(true);
				this.tf_path.setText(browsed_path);
				tf_path.setEnabled(true);
			}
		}
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == rb_browse) {
			this.tf_path.setText(browsed_path);
			tf_path.setEnabled(true);
		} else if (e.getSource() == rb_mirror) {
			this.tf_path.setText(mirror_path_prefix);
		} else if (e.getSource() == b_browse) {
			// Forces browse mode first; doClick runs the rb_browse branch, which restores
			// browsed_path and enables the field before the chooser reads it.
			if( !rb_browse.isSelected() ){
				rb_browse.doClick();
			}
			// Popup file chooser
			final ASFileChooserDialog fc = new ASFileChooserDialog(this,
					tf_path.getText().length() > 0 ? new File(tf_path
							.getText()) : null);
			fc.setDialogTitle("Choose were to download file(s):");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Choose");
			final int returnVal = fc.showOpenDialog();
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				this.tf_path.setText(fc.getSelectedFile().getAbsolutePath());
				// User not confirmed yet, pass on to implementation
				updateQuickSubmitDialogChild();
			}
		}
		// This is a separate if, so every event other than submit, including the ones handled
		// above, also reaches super.actionPerformed.
		if( e.getSource() == this.b_submit ){
			final ArrayList<ASFile> result = files==null ? this.bp.getResult() : p_files.getFiles();
			if (result.size() == 0) {
				ASOptionPane
						.showMessageDialog(
								this,
								"No files selected yet" +
										(ASCommon.hasWorkspace() ? " @ "
												+ ASCommon.getWorkspace()
														.getName() : "") , "Download",
								0);
				return;
			}
			final String path = tf_path.getText();
			File dest_dir = new File(path);
			// Destination path validation
			if (!dest_dir.exists() && !dest_dir.mkdirs()) {
				ASOptionPane.showMessageDialog(this,
						"Could not create destination directory '"
								+ path + "'!", "Download",
						0);
				return;
			} else if (!dest_dir.isDirectory()) {
				ASOptionPane.showMessageDialog(this,
						"Destination '" + path
								+ "' is not a directory!", "Download",
						0);
				return;
			} else if (!dest_dir.canWrite()) {
				ASOptionPane.showMessageDialog(this,
						"Destination '" + path
								+ "' is not writeable!", "Download",
						0);
				return;
			}
			// The job is built and posted inside the runnable handed to b_submit.execute, so
			// result and the radio state are read when it runs.
			this.b_submit.execute(new Runnable() {
				@Override
				public void run() {
					// Building post data
					final JSONObject job_event_data = buildEventData();
					
					final JSONObject tasks = new JSONObject();
					int n =0;
					// Files, directories
					for (ASFile file : result) {
						final JSONObject task_json = new JSONObject();
						// Example: share "data" with path "a/b.txt" gives "data/a/b.txt". With a
						// null path it gives just "data".
						final String source_path = (file.share != null ? file.share
								: file.volume)
								+ (file.path != null ? "/" + file.path : "");
						task_json.put("source", "share="+ source_path);
						if (file.is_dir())
							task_json.put("directory", true);
						// Backslashes are normalised only to find the last separator. Replacing
						// one character with another keeps the indices valid for the substring of
						// the original.
						final int idx_slash = source_path.replace('\\', '/').lastIndexOf("/");
						if( rb_browse.isSelected()) {
							// Browse mode keeps only the last path segment, so "data/a/b.txt"
							// lands at the chosen directory plus the separator plus "b.txt". A
							// source with no slash is used whole.
							String destination_path = tf_path.getText() + File.separator
									+ (idx_slash > -1 ? (source_path.substring(idx_slash + 1)) : source_path);
							task_json.put("destination", ASCommon.getUserCode()+":"+destination_path);
						} else {
							// Mirror mode sends the share path itself as the destination, prefixed
							// with the user code, together with the mirror_paths flag.
							task_json.put("destination", ASCommon.getUserCode()+":share="+source_path);
							task_json.put("mirror_paths", true);
						}
						// Tasks are keyed "0", "1" and so on, in selection order.
						tasks.put(""+n, task_json);
						n++;
					}
					job_event_data.put("tasks", tasks);
					job_event_data.put("client", ASWindow.getWindow().getClient().getID());

					ASRESTOptions options = new ASRESTOptions();
					// Extended timeout (60s)
					options.timeout = 60;
					final JSONObject response = ASCommon
							.eventPOST("job/create",
									job_event_data, options);
					if(!ASCommon.standardRole() ){
						ASCommon.debug("Job submit response: "+response.toString());
					}
					// A "message" key in the response is treated as failure. The error dialog and
					// the notification are posted to the event thread, and the dialog stays open
					// so the user can retry.
					if(response.containsKey("message")){
						// Error!
						final String message = "Job could not be submitted to ixtaro, please try again later or get help from "
								+ ASCommon.getWorkspace().getName()
								+ " admins resolving the issue!"
								+ (response.containsKey("message") ? " Feedback: "
										+ response.get("message")
										: "");
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								ASOptionPane.showMessageDialog(ASWindow.getWindow(),
										message, "Download",
										2, true);	
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, message.replace("\n", " "));
							}
						});

					} else {
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
								"Downloading " + result.size() + " file(s)...");
						ASWindow.getMonitor().reloadEntities();
						// Reload summary
						ASWindow.getMonitor().fasttrackAppSummary();
						// On success the dialog is hidden and disposed after the monitor reloads
						// its entities and summary.
						ASQuickDownloadDialog.this.setVisible(false);
						ASQuickDownloadDialog.this.dispose();
					}
				}
			});
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	public int getBrowseLocation(ASFileBrowserPanel bp) {
		// The browser panel asks the dialog for these settings: location 1 here, no share
		// management, an unchanged file list, this dialog as its window, and a refresh interval of
		// 60.
		return 1;
	}

	@Override
	public boolean enableShareManagment(ASFileBrowserPanel bp) {
		return false;
	}

	@Override
	public void setupFileListWidget(ASFileBrowserPanel bp,
			ASFileListWidget list) {
	}

	@Override
	public Window getWindow(ASFileBrowserPanel bp) {
		return this;
	}

	@Override
	public int getAutoRefreshInterval(ASFileBrowserPanel bp) {
		return 60;
	}
}
