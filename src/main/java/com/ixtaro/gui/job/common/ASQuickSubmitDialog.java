package com.ixtaro.gui.job.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.view.ASWorkView;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;

import org.json.simple.JSONObject;

/**
 * Base of the quick upload and download dialogs: a file browser or file list filled by the subclass, a destination
 * part, and Submit/Cancel.
 */
public abstract class ASQuickSubmitDialog extends ASDialog implements ActionListener, ASFileBrowserInterface {

	private static final long serialVersionUID = -1962271634582019736L;

	/** ASWorkView.MODE_DOWNLOAD or ASWorkView.MODE_UPLOAD */
	protected int mode;
	protected ASPanel p_content;
	protected GridBagConstraints c_content;
	protected ASFileBrowserPanel bp;
	protected ASButton b_submit, b_cancel;
	protected ASNotificationPanel l_notification;
	protected ASLabel l_hint;
	/** Where the chosen source files are: 5 volume, 6 share, 7 local only, -1 not known yet. */
	protected int source_origin;
	protected ASFile path_start;

	public ASQuickSubmitDialog(Window owner, String title, int mode, ASFile path_start) {
		super(owner, title);
		this.mode = mode;
		this.path_start = path_start;
		this.source_origin = -1;
		setModal(true);
		c_content = ASGUI.createDefaultGridbagconstraints();
		c_content.gridwidth = GridBagConstraints.REMAINDER;
		c_content.weightx = 100;
		p_content = ASDialog.createContentPanel(getContentPane());
		wd = ASWindowDecoration.apply(this, p_content, c_content);
		p_content.add(l_notification = new ASNotificationPanel(p_content), c_content);
		c_content.insets = new Insets(5, 10, 5, 10);
	}

	protected abstract int getCount();

	protected abstract String getDisabledNotification();

	public abstract void updateQuickSubmitDialogChild();

	/**
	 * Finish the layout below what the subclass added, and show the dialog.
	 * 
	 * @param extra
	 *            optional component shown above the buttons
	 */
	protected void wrapQuickSubmitDialog(JComponent extra) {
		c_content.weighty = 1;
		c_content.insets = new Insets(5, 10, 5, 10);
		p_content.add(l_hint = new ASLabel("", ASGUI.COLOR_TEXT_INACTIVE), c_content);
		if (extra != null)
			p_content.add(extra, c_content);
		c_content.gridheight = GridBagConstraints.REMAINDER;
		ASPanel p_buttons = new ASPanel(new FlowLayout());
		boolean download = mode == ASWorkView.MODE_DOWNLOAD;
		b_submit = new ASButton(download ? "Download" : "Upload",
				ASGUI.getMatIcon(download ? "file_download" : "file_upload"), ASGUI.COLOR_IXTARO_NEW_BG);
		b_submit.addActionListener(this);
		ASGUI.setComponentDimensions(b_submit, 125, 30);
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel);
			p_buttons.add(b_submit);
		} else {
			p_buttons.add(b_submit);
			p_buttons.add(b_cancel);
		}
		p_content.add(p_buttons, c_content);
		updateQuickSubmitDialog();
		placeAndShow(1000, 700, true);
	}

	public void updateQuickSubmitDialog() {
		updateQuickSubmitDialogChild();
		if (l_hint != null)
			l_hint.setText(getCount() == 0 ? getDisabledNotification() : "");
	}

	/**
	 * The job/create payload common to both directions; the subclass adds tasks, client and size.
	 */
	protected JSONObject buildEventData() {
		JSONObject data = new JSONObject();
		boolean download = mode == ASWorkView.MODE_DOWNLOAD;
		data.put("type", 1);
		data.put("code", (download ? "Download to " : "Upload from ") + ASUtil.getHostname(false));
		data.put("source", download ? ASCommon.getWorkspace().getCode() : ASCommon.getUserCode());
		data.put("destination", download ? ASCommon.getUserCode() : ASCommon.getWorkspace().getCode());
		return data;
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_cancel) {
			setVisible(false);
			dispose();
		}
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
		ASBrowseFilters filters = new ASBrowseFilters();
		filters.share_type_volume = !ASCommon.standardRole();
		filters.share_type_folder = true;
		filters.share_type_collection = true;
		filters.share_type_home = true;
		return filters;
	}

	@Override
	public int getSelectionMode(ASFileBrowserPanel bp) {
		return JFileChooser.FILES_AND_DIRECTORIES;
	}

	@Override
	public String getSite(ASFileBrowserPanel bp) {
		return null;
	}

	@Override
	public ASFile getStartPath(ASFileBrowserPanel bp) {
		String s = ASCommon.getWorkspace().getSetting(
				"recent-path-browse-" + (getBrowseLocation(bp) == 0 ? "local" : "ws"));
		return s != null ? ASFile.parse(s) : null;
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
	public void shareTypeFilterUpdated(ASFileBrowserPanel bp, boolean volume, boolean folder, boolean collection,
			boolean home) {
	}

	@Override
	public boolean delayContextMenuRenderOnReselect(ASFileBrowserPanel bp) {
		return false;
	}

	@Override
	public void populateContextMenu(ASFileBrowserPanel bp, JPopupMenu pop, ArrayList<ASFile> selected,
			ASFile under_cursor) {
	}

	@Override
	public void pathSet(ASFileBrowserPanel bp, ASFile prev_path, ASFile path) {
	}

	@Override
	public void fileSelected(ASFileBrowserPanel bp, ASFile file, boolean ctrl, boolean shift, boolean double_clicked) {
	}

	@Override
	public void selectionUpdated(ASFileBrowserPanel bp) {
		updateQuickSubmitDialog();
	}
}
