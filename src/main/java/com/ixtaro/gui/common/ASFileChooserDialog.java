package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.list.file.ASFileListWidget;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * File chooser with a JFileChooser-like API: local files (JFileChooser, or ASMacLocationsFileChooser on macOS), or
 * folders and files on the workspace storage (an ASFileBrowserPanel in a dialog).
 */
public class ASFileChooserDialog {

	private Window parent;
	private boolean remote;
	private File start_file;
	private ASFile start_path;
	private boolean source;

	private String title;
	private int selection_mode = JFileChooser.FILES_ONLY;
	private boolean multi_selection;
	private String approve_text = "Open";
	private Icon approve_icon;
	private boolean always_on_top;
	private long check_free_space = -1;

	private File[] selected_files = new File[0];
	private ArrayList<ASFile> selected_paths = new ArrayList<ASFile>();
	private ASShare selected_share;

	public ASFileChooserDialog(Window parent) {
		this(parent, (File) null);
	}

	public ASFileChooserDialog(Window parent, File start) {
		this.parent = parent;
		this.start_file = start;
	}

	/**
	 * Browse the workspace storage.
	 * 
	 * @param source
	 *            true when choosing input, false when choosing a destination
	 */
	public ASFileChooserDialog(Window parent, ASFile start, boolean source) {
		this.parent = parent;
		this.remote = true;
		this.start_path = start;
		this.source = source;
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public void setFileSelectionMode(int mode) {
		this.selection_mode = mode;
	}

	public void setMultiSelectionEnabled(boolean b) {
		this.multi_selection = b;
	}

	public void setApproveButtonText(String text) {
		this.approve_text = text;
	}

	public void setApproveButtonIcon(Icon icon) {
		this.approve_icon = icon;
	}

	public void setAlwaysOnTop(boolean b) {
		this.always_on_top = b;
	}

	/**
	 * Ask before accepting a folder with less free space than this.
	 */
	public void setCheckFreeSpace(long bytes) {
		this.check_free_space = bytes;
	}

	public int showOpenDialog() {
		return showOpenDialog(null);
	}

	/**
	 * @param restrict
	 *            remote only: browse this title's folder only
	 * @return JFileChooser.APPROVE_OPTION or JFileChooser.CANCEL_OPTION
	 */
	public int showOpenDialog(ASTitle restrict) {
		if (remote)
			return new RemoteDialog(restrict).result;
		while (true) {
			int result = showLocal();
			if (result != JFileChooser.APPROVE_OPTION || !lacksSpace())
				return result;
		}
	}

	private int showLocal() {
		selected_files = new File[0];
		if (ASUtil.isMac() && selection_mode == JFileChooser.FILES_AND_DIRECTORIES) {
			ASMacLocationsFileChooser fc = new ASMacLocationsFileChooser(parent, start_file, multi_selection, title,
					approve_text);
			if (fc.showOpenDialog() != ASMacLocationsFileChooser.APPROVE_OPTION)
				return JFileChooser.CANCEL_OPTION;
			selected_files = fc.getSelectedFiles();
			return JFileChooser.APPROVE_OPTION;
		}
		JFileChooser fc = new JFileChooser(start_file) {
			private static final long serialVersionUID = 1L;

			@Override
			protected JDialog createDialog(Component parent) {
				JDialog dialog = super.createDialog(parent);
				dialog.setAlwaysOnTop(always_on_top);
				return dialog;
			}
		};
		if (start_file != null && !start_file.isDirectory())
			fc.setSelectedFile(start_file);
		fc.setDialogTitle(title);
		fc.setFileSelectionMode(selection_mode);
		fc.setMultiSelectionEnabled(multi_selection);
		fc.setApproveButtonText(approve_text);
		if (approve_icon != null)
			setButtonIcon(fc, approve_text, approve_icon);
		if (fc.showDialog(parent, approve_text) != JFileChooser.APPROVE_OPTION)
			return JFileChooser.CANCEL_OPTION;
		selected_files = multi_selection ? fc.getSelectedFiles() : new File[] { fc.getSelectedFile() };
		return JFileChooser.APPROVE_OPTION;
	}

	private static void setButtonIcon(Container container, String text, Icon icon) {
		for (Component comp : container.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				((AbstractButton) comp).setIcon(icon);
			else if (comp instanceof Container)
				setButtonIcon((Container) comp, text, icon);
		}
	}

	private boolean lacksSpace() {
		File f = getSelectedFile();
		if (check_free_space <= 0 || f == null || f.getUsableSpace() >= check_free_space)
			return false;
		return ASOptionPane.showConfirmDialog(parent,
				"The folder '" + f.getAbsolutePath() + "' has only " + ASUtil.strFileSize(f.getUsableSpace())
						+ " free, " + ASUtil.strFileSize(check_free_space) + " is needed. Choose it anyway?",
				title) != 0;
	}

	public File getSelectedFile() {
		return selected_files.length > 0 ? selected_files[0] : null;
	}

	public File[] getSelectedFiles() {
		return selected_files;
	}

	public ASFile getSelectedPath() {
		return selected_paths.size() > 0 ? selected_paths.get(0) : null;
	}

	public ArrayList<ASFile> getSelectedPaths() {
		return selected_paths;
	}

	public ASShare getSelectedShare() {
		return selected_share;
	}

	/**
	 * Dialog around a workspace file browser.
	 */
	private class RemoteDialog extends ASDialog implements ASFileBrowserInterface, ActionListener {

		private static final long serialVersionUID = 1L;

		int result = JFileChooser.CANCEL_OPTION;
		ASFileBrowserPanel bp;
		ASButton b_approve, b_cancel;

		RemoteDialog(ASTitle restrict) {
			super(ASFileChooserDialog.this.parent, ASFileChooserDialog.this.title);
			setModal(true);
			setAlwaysOnTop(always_on_top);
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100;
			ASPanel p_content = ASDialog.createContentPanel(getContentPane());
			wd = ASWindowDecoration.apply(this, p_content, c);
			c.weighty = 100;
			p_content.add(bp = new ASFileBrowserPanel(this), c);
			bp.createBrowserPanel(restrict);
			if (restrict == null)
				bp.setStartPath(true, start_path);
			else if (start_path != null && start_path.path != null)
				bp.setPath(null, start_path, false, true);

			c.weighty = 1;
			c.gridheight = GridBagConstraints.REMAINDER;
			ASPanel p_buttons = new ASPanel(new FlowLayout());
			b_approve = new ASButton(approve_text, approve_icon, ASGUI.COLOR_IXTARO_NEW_BG);
			b_approve.addActionListener(this);
			ASGUI.setComponentDimensions(b_approve, 125, 30);
			b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
			b_cancel.addActionListener(this);
			ASGUI.setComponentDimensions(b_cancel, 125, 30);
			if (ASUtil.isMac()) {
				p_buttons.add(b_cancel);
				p_buttons.add(b_approve);
			} else {
				p_buttons.add(b_approve);
				p_buttons.add(b_cancel);
			}
			p_content.add(p_buttons, c);
			selectionUpdated(bp);
			placeAndShow(1000, 650, true);
		}

		@Override
		protected boolean isProgressDialog() {
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == b_approve) {
				selected_paths = bp.getResult();
				if (selected_paths.size() == 0)
					return;
				ASFile first = selected_paths.get(0);
				String share_id = first.share != null ? first.share : first.volume;
				selected_share = share_id != null && ASCommon.hasWorkspace() ? ASCommon.getWorkspace().getShare(share_id)
						: null;
				result = JFileChooser.APPROVE_OPTION;
			}
			setVisible(false);
			dispose();
		}

		@Override
		public int getBrowseLocation(ASFileBrowserPanel bp) {
			return 1;
		}

		@Override
		public boolean enableShareManagment(ASFileBrowserPanel bp) {
			return false;
		}

		@Override
		public boolean getAllowMultiSelection(ASFileBrowserPanel bp) {
			return multi_selection;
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
		public void setupFileListWidget(ASFileBrowserPanel bp, ASFileListWidget list) {
		}

		@Override
		public ASBrowseFilters getFilters(ASFileBrowserPanel bp) {
			ASBrowseFilters filters = new ASBrowseFilters();
			filters.share_type_volume = !ASCommon.standardRole();
			filters.share_type_folder = true;
			filters.share_type_collection = source;
			filters.share_type_home = true;
			return filters;
		}

		@Override
		public int getSelectionMode(ASFileBrowserPanel bp) {
			return selection_mode;
		}

		@Override
		public String getSite(ASFileBrowserPanel bp) {
			return null;
		}

		@Override
		public ASFile getStartPath(ASFileBrowserPanel bp) {
			String s = ASCommon.hasWorkspace() ? ASCommon.getWorkspace().getSetting("recent-path-browse-ws") : null;
			return s != null ? ASFile.parse(s) : null;
		}

		@Override
		public Window getWindow(ASFileBrowserPanel bp) {
			return this;
		}

		@Override
		public boolean handleFileDrop(ASFileBrowserPanel bp, File[] files) {
			return false;
		}

		@Override
		public boolean isSource(ASFileBrowserPanel bp) {
			return source;
		}

		@Override
		public void shareTypeFilterUpdated(ASFileBrowserPanel bp, boolean volume, boolean folder,
				boolean collection, boolean home) {
		}

		@Override
		public int getAutoRefreshInterval(ASFileBrowserPanel bp) {
			return 60;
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
			selectionUpdated(bp);
		}

		@Override
		public void fileSelected(ASFileBrowserPanel bp, ASFile file, boolean ctrl, boolean shift,
				boolean double_clicked) {
			// Double click on a file chooses it
			if (double_clicked && !file.is_dir() && selection_mode != JFileChooser.DIRECTORIES_ONLY
					&& selection_mode != 3)
				b_approve.doClick();
		}

		@Override
		public void selectionUpdated(ASFileBrowserPanel bp) {
			if (b_approve != null)
				b_approve.setEnabled(bp.getResult().size() > 0);
		}
	}
}
