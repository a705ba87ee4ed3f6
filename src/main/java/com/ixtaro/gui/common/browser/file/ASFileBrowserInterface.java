package com.ixtaro.gui.common.browser.file;

import com.ixtaro.common.ASFile;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.list.file.ASFileListWidget;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

/**
 * Implemented by the owner of an {@link ASFileBrowserPanel}, which configures
 * the browser and is told about paths set, selections and drops.
 */
public interface ASFileBrowserInterface {

	/**
	 * @return Where to browse: 0 local disk, 1 workspace storage, 2 a site
	 */
	public int getBrowseLocation(ASFileBrowserPanel bp);

	/**
	 * @return true to offer creating and editing shares
	 */
	public boolean enableShareManagment(ASFileBrowserPanel bp);

	public boolean getAllowMultiSelection(ASFileBrowserPanel bp);

	/**
	 * @return ID of the client to browse through, or null for any
	 */
	public String getClient(ASFileBrowserPanel bp);

	/**
	 * @return Readable name of the client, or null
	 */
	public String getClientHR(ASFileBrowserPanel bp);

	/**
	 * @return Extra toolbar panel shown by the browser, or null
	 */
	public ASPanel getCustomToolbarPanel(ASFileBrowserPanel bp);

	/**
	 * Configure the file list of the browser.
	 */
	public void setupFileListWidget(ASFileBrowserPanel bp, ASFileListWidget list);

	/**
	 * @return Which share types to list
	 */
	public ASBrowseFilters getFilters(ASFileBrowserPanel bp);

	/**
	 * @return One of the JFileChooser selection modes
	 */
	public int getSelectionMode(ASFileBrowserPanel bp);

	/**
	 * @return Site to browse when the browse location is a site, or null
	 */
	public String getSite(ASFileBrowserPanel bp);

	/**
	 * @return Path to start browsing at, or null
	 */
	public ASFile getStartPath(ASFileBrowserPanel bp);

	/**
	 * @return Window to show dialogs over
	 */
	public Window getWindow(ASFileBrowserPanel bp);

	/**
	 * Local files were dropped on the browser.
	 * 
	 * @return true if handled
	 */
	public boolean handleFileDrop(ASFileBrowserPanel bp, File[] files);

	/**
	 * @return true if the browser chooses a source (input), false for a
	 *         destination (output)
	 */
	public boolean isSource(ASFileBrowserPanel bp);

	/**
	 * The user changed which share types are listed.
	 */
	public void shareTypeFilterUpdated(ASFileBrowserPanel bp, boolean volume_shares, boolean folder_shares,
			boolean collection_shares, boolean home_shares);

	/**
	 * @return Seconds between automatic refreshes of the listing
	 */
	public int getAutoRefreshInterval(ASFileBrowserPanel bp);

	/**
	 * @return true to render the context menu only after a reselection is done
	 */
	public boolean delayContextMenuRenderOnReselect(ASFileBrowserPanel bp);

	/**
	 * Add menu items for the selected files and the file under the cursor.
	 */
	public void populateContextMenu(ASFileBrowserPanel bp, JPopupMenu pop, ArrayList<ASFile> selected_files,
			ASFile file_under_cursor);

	/**
	 * The browser moved to another path.
	 */
	public void pathSet(ASFileBrowserPanel bp, ASFile prev_path, ASFile path);

	/**
	 * A file was clicked.
	 */
	public void fileSelected(ASFileBrowserPanel bp, ASFile file, boolean ctrl, boolean shift, boolean double_clicked);

	/**
	 * The selection changed.
	 */
	public void selectionUpdated(ASFileBrowserPanel bp);
}
