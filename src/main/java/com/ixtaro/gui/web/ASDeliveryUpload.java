/*
 * Panel for choosing local files and directories and submitting them as one delivery job. The file
 * browser calls selectionUpdated, which enables the submit button only while something is
 * selected. Submitting builds a job/create request from the session's command, user and workspace,
 * with one task per selected path, and posts it. On a response with a message it shows a warning,
 * or the job JSON when the response is flagged as a test. On success it shows a notification and
 * hides the hosting window after four seconds. The browser interface methods mostly return fixed
 * answers: a local start location, multi-selection, and files or directories.
 */
package com.ixtaro.gui.web;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASShowTextDialog;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.worker.ASWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.simple.JSONObject;

public class ASDeliveryUpload extends ASPanel implements ASFileBrowserInterface, ActionListener{

	private static final long serialVersionUID = 7492322577592609653L;
	private ASBrowserSession bs;

	protected ASFileBrowserPanel bp;
	protected ASButton b_submit;

	public ASDeliveryUpload(ASBrowserSession bs) {
		super(new GridBagLayout());
		this.bs = bs;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(10, 20, 10, 20);
		add(bp = new ASFileBrowserPanel(this), c);
		bp.createBrowserPanel();
		bp.setVisible(true);
		
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		this.add(b_submit = new ASButton("Upload selected files and directories to delivery", ASGUI.getMatIcon("file_upload"), ASGUI.COLOR_SUCCESS), c);
		ASGUI.setComponentFont(b_submit, null, -1, 2);
		b_submit.addActionListener(this);

		// Runs once at construction, when the browser has no selection yet, so the button normally
		// starts disabled.
		updateDeliveryUpdateDialog();
	}

	protected void updateDeliveryUpdateDialog() {		
		// The submit code reads the first selected entry, so the button is only enabled while the
		// selection is non-empty.
		b_submit.setEnabled(bp.getResult().size() > 0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final String submit_title = "delivery upload";
		b_submit.execute(new Runnable() {

			public void run() {

				try {
					ArrayList<ASFile> result = bp.getResult();
					
					// The job's parent is taken from the "parent" key of the session command JSON.
					String parent = ASUtil.jsonGetString(bs.command, "parent");

					JSONObject job_event_data = new JSONObject();
					job_event_data.put("parent", parent);
					job_event_data.put("type", 1);
					// The job code is the file name of the first selected path, e.g.
					// "/data/reel_a" gives "reel_a", even when several paths are selected.
					String code = new File(result.get(0).path_abs).getName();
					job_event_data.put("code", code);
					ASClient client = ASWorker.getWorker().getClient(null, bs.user, bs.workspace, true);
					job_event_data.put("client", client.getID());
					job_event_data.put("source", bs.user);
					job_event_data.put("destination", client.getWorkspace().getCode());
					JSONObject tasks_json = new JSONObject();
					// Sums the recursive size of every selected path, e.g. a 100-byte file and a
					// directory holding 250 bytes give tasks of 100 and 250 and a job size of 350.
					long size = 0;
					// tasks is a collection where key is task ID (0, 1, 2...) and value is data-JSON
					for(int i = 0; i < result.size(); i++) {
						JSONObject task_json = new JSONObject();
						File f = new File(result.get(i).path_abs);
						// The task source is the client's user code, a colon, and the absolute
						// local path.
						task_json.put("source", client.getUser().getCode()+":"+f.getAbsolutePath());						
						task_json.put("destination", client.getWorkspace().getCode());
						long task_size = ASUtil.recursiveGetFileSize(f);
						task_json.put("size", task_size);
						size += task_size;
						// Tasks are keyed by their index as a string, "0", "1" and so on, in
						// selection order.
						tasks_json.put(i+"", task_json);
					}
					job_event_data.put("tasks", tasks_json);
					job_event_data.put("size", size);
					ASCommon.debug("Final delivery upload transfer data: "+job_event_data);
					JSONObject response = ASCommon.eventPOST("job/create", job_event_data, bs);
					if(!ASCommon.standardRole()) ASCommon.debug("Job submit response: "+response.toString());
					// A "message" key in the response is treated as a failed submit. The UI work
					// is queued on the event dispatch thread, and the return below skips the
					// success path.
					if(response.containsKey("message")) {
						String message = "Job could not be submitted to ixtaro, please try again later or get help from workspace admins resolving the issue!"
								+ ASCommon.getEventResponseMessage(response, false);
	
						SwingUtilities.invokeLater(new Runnable() {
	
							public void run() {
								// A response with "test" set shows the job data it returned
								// instead of the warning dialog.
								if(ASUtil.jsonGetBool(response, "test")) {
									new ASShowTextDialog("Job JSON test data", new ASTextGenerator() {
	
	
										public String getText() {
											JSONObject job_data = ASUtil.jsonGetJSON(response, "data");
											return ASUtil.prettyPrintJSON(job_data.toJSONString());
										}
									}, false);
								}else {
									ASOptionPane.showMessageDialog(ASWindow.getWindow(), message, submit_title, JOptionPane.WARNING_MESSAGE, true);
									if(!ASCommon.standardRole()) ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, message.replace("\n", " "));
								}
							}
	
						});
						return;
					}
					// Final copy so the anonymous Runnable can read the total size.
					final long size_ = size;
					SwingUtilities.invokeLater(new Runnable() {
	
						public void run() {
							if(ASWindow.getWindow() != null) {
								ASWindow.getMonitor().fasttrackAppSummary();
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, 
										ASUtil.UCFC(submit_title)+"ing "+(result.size() > 1 ? " package" : "")+" '"+code+"'("+ASUtil.strFileSize(size_)+")..."); 
							}
							// Called even when no main window exists; the hide check itself skips
							// the main window.
							conditionalHideWindow();
						}
	
					});
	
	
				} catch(Exception e) {
					ASCommon.warning(e);
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "An internal error occurred when compiling job! Details: "+e.getMessage(), submit_title, JOptionPane.WARNING_MESSAGE);
					
				}
			}
		});
		return;

	}
	private void conditionalHideWindow() {
		Timer t = new Timer(4000, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Hides only a separate window hosting this panel, never the main application
				// window.
				Window w = SwingUtilities.getWindowAncestor(ASDeliveryUpload.this);
				if(w != null && w != ASWindow.getWindow()) w.setVisible(false);
			}

		});
		// One-shot timer: it fires once after 4000 ms.
		t.setRepeats(false);
		t.start();
	}
	@Override
	public int getBrowseLocation(ASFileBrowserPanel bp) {
		// 0 selects the "local" branch of getStartPath.
		return 0;
	}

	@Override
	public boolean getAllowMultiSelection(ASFileBrowserPanel bp) {
		return true;
	}

	@Override
	public String getClient(ASFileBrowserPanel bp) {
		return null;
	}

	@Override
	public String getClientHR(ASFileBrowserPanel bp) {
		return null;
	}

	@Override
	public ASPanel getCustomToolbarPanel(ASFileBrowserPanel bp) {
		return null;
	}

	@Override
	public ASBrowseFilters getFilters(ASFileBrowserPanel bp) {
		// Allows collection, folder and volume shares, but not home shares.
		ASBrowseFilters bf = new ASBrowseFilters();
		bf.share_type_collection = true;
		bf.share_type_folder = true;
		bf.share_type_volume = true;
		bf.share_type_home = false;
		return bf;
	}

	@Override
	public boolean delayContextMenuRenderOnReselect(ASFileBrowserPanel bp) {
		return false;
	}

	@Override
	public void populateContextMenu(ASFileBrowserPanel bp, JPopupMenu pop,
			ArrayList<ASFile> selected_files, ASFile file_under_cursor) {
	}

	@Override
	public String getSite(ASFileBrowserPanel bp) {
		return null;
	}

	@Override
	public ASFile getStartPath(ASFileBrowserPanel bp) {
		ASFile retval = null;
        String location;
        // The location picks which saved setting is read: 0 gives "local", 1 gives "ws", and
        // anything else gives "site-" plus getSite. Here that is always
        // "recent-path-browse-local"; with no saved value the start path is null.
        if(getBrowseLocation(bp) == 0) {
            location = "local";
        }else if(getBrowseLocation(bp) == 1) {
            location = "ws";
        }else {
            location = "site-"+getSite(bp);
        }
        
        String s = ASCommon.getWorkspace().getSetting("recent-path-browse-"+location);
        if(s != null) {
            retval = ASFile.parse(s);
        }
        ASCommon.info("getStartPath("+bp.toStringHR()+"): "+retval);
		return retval;
	}

	@Override
	public boolean handleFileDrop(ASFileBrowserPanel bp, File[] files) {
		return false;
	}

	@Override
	public boolean isSource(ASFileBrowserPanel bp) {
		return true;
	}

	@Override
	public void pathSet(ASFileBrowserPanel bp, ASFile prev_path, ASFile path) {
	}

	@Override
	public void fileSelected(ASFileBrowserPanel bp, ASFile file,
			boolean ctrl, boolean shift, boolean double_clicked) {
	}

	@Override
	public void selectionUpdated(ASFileBrowserPanel bp) {
		// Re-evaluates whether the submit button is enabled each time the browser selection
		// changes.
		updateDeliveryUpdateDialog();
	}

	@Override
	public void shareTypeFilterUpdated(ASFileBrowserPanel bp, boolean volumes,
			boolean folder_shares, boolean collection_shares,
			boolean home_shares) {
	}

	@Override
	public int getSelectionMode(ASFileBrowserPanel bp) {
		// Lets the user pick directories as well as files; directory sizes are summed recursively
		// on submit.
		return JFileChooser.FILES_AND_DIRECTORIES;
	}

	@Override
	public boolean enableShareManagment(ASFileBrowserPanel bp) {
		return false;
	}

	@Override
	public void setupFileListWidget(ASFileBrowserPanel bp, ASFileListWidget list) {
		
	}

	@Override
	public Window getWindow(ASFileBrowserPanel bp) {
		return ASWindow.getWindow();
	}

	@Override
	public int getAutoRefreshInterval(ASFileBrowserPanel bp) {
		return 60;
	}

	
}
