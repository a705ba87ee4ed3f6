/*
 * Shows a list of ASFile items on top of ASListWidget, which calls the overridden hooks here for
 * column names, widths, visibility, row widgets and sort defaults. The typed helpers turn the base
 * class's untyped item and selection lists into ASFile lists and back. With media proxies on, rows
 * are taller and the icon is dropped. loadTitleOrMedia fetches a row's media or title on a pool of
 * two threads shared by every instance, then hands the result to the row's setters.
 */
package com.ixtaro.gui.list.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;

public class ASFileListWidget extends ASListWidget {
	private static final long serialVersionUID = 1279577641486072810L;

	public static final String PROP_NAME_DISPLAY = "name-display";
	public static final int ND_FILENAME = 0;
	public static final int ND_PATH = 1;
	public static final int ND_FILENAME_PATH = 2;
	public static final int ND_PATH_REL = 3;
	public static final String PROP_PATH_START_INDEX = "path-start-index";

	/**
	 * Column indexes match the positions in getColumnNames and getColumnWidths, so all three must
	 * keep the same order.
	 */
	final public static int COL_PROXY = 0;
	final public static int COL_NAME = 1;
	final public static int COL_SIZE = 2;
	final public static int COL_MODIFIED = 3;
	final public static int COL_SHARED = 4;

	private boolean _show_media_proxies;
	private boolean _show_share_info;

	/**
	 * Static, so one pool serves every list instance; it is created on the first loadTitleOrMedia
	 * call.
	 */
	private static ExecutorService _media_loader_executor_service;

	public ASFileListWidget(Window window, boolean show_media_proxies, boolean show_share_info) {
		super(window);

		// Proxies are forced off when ASCommon.isBYOS() is true, whatever the caller passed, and
		// hasIcon and columnVisibleChild follow this forced value.
		_show_media_proxies = show_media_proxies && !ASCommon.isBYOS();
		_show_share_info = show_share_info;

		// Adjust size of list
		setProperty(ASListWidget.PROP_WIDGET_HEIGHT, _show_media_proxies ? 32 : 20);
		// The name font size is only overridden in proxy mode; otherwise the base class setting
		// stays.
		if (_show_media_proxies) {
			setProperty(ASListWidget.PROP_NAME_FONT_SIZE, 2);
		}

	}

	public boolean showMediaProxies() {
		return _show_media_proxies;
	}

	/**
	 * Load new media or movie instance async.
	 * 
	 * @param widget
	 */
	public void loadTitleOrMedia(final ASFileListRowWidget widget) {

		if (_media_loader_executor_service == null) {
			// Two worker threads means at most two fetches run at once; further requests queue.
			_media_loader_executor_service = Executors.newFixedThreadPool(2);
		}

		// The Thread object is only used as a Runnable, so run() executes on a pool worker and
		// setMedia/setTitle are called off the Swing event thread.
		_media_loader_executor_service.submit(new Thread() {
			@Override
			public void run() {
				try {
					// A media id takes precedence over a title id; if both are null nothing is
					// fetched.
					if (widget.getFile().getMediaId() != null) {
						widget.setMedia(ASMedia.fetchMedia(new ObjectId(widget.getFile().getMediaId())));
					} else if (widget.getFile().getTitleId() != null) {
						widget.setTitle(ASTitle.get(widget.getFile().getTitleId()));
					}
				} catch (IxtaroTokenExpiredException e) {
					ASCommon.warning(e);
					// An expired token is reported to the main window; any other failure is only
					// logged and the row stays without media or title.
					ASWindow.getWindow().tokenExpired();
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			}
		});
	}

	@Override
	protected String getIdent(Object data) {
		ASFile file = (ASFile) data;
		return file.toStringID();
	}

	@Override
	protected ArrayList<JComponent> getToolbarComponents() {
		return null;
	}

	@Override
	protected boolean hasIcon() {
		// The row icon is only shown when the proxy column is hidden.
		return !showMediaProxies();
	}

	@Override
	protected ArrayList<String> getColumnNames() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("");
		result.add("filename");
		result.add("size");
		result.add("date");
		result.add("shared");
		return result;
	}

	@Override
	protected ArrayList<Integer> getColumnWidths() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		result.add(64);
		result.add(Integer.MAX_VALUE);
		result.add(50);
		result.add(80);
		result.add(75);
		return result;
	}

	@Override
	public boolean columnVisibleChild(int col) {
		switch (col) {
		case COL_NAME: // Fall through
		case COL_SIZE: // Fall through
		case COL_MODIFIED:
			return true;
		case COL_SHARED:
			return _show_share_info;
		case COL_PROXY:
			return _show_media_proxies;
		}
		// Columns not listed in the switch count as visible.
		return true;
	}

	@Override
	protected boolean sortable() {
		return true;
	}

	@Override
	protected ASListRowWidget instantiateWidget(Object data) {
		ASFile file = (ASFile) data;
		return new ASFileListRowWidget(file, this);
	}

	/**
	 * Return selected files.
	 * 
	 * @return Selected files
	 */
	public ArrayList<ASFile> getFileSelection() {
		return getFileSelection(null);
	}

	/**
	 * Return selected files.
	 * 
	 * If no selection default file will be returned.
	 * 
	 * @return Selected files
	 */
	public ArrayList<ASFile> getFileSelection(ASFile default_file) {
		ArrayList<Object> selected_objects = getSelection();
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		for (Object o : selected_objects) {
			ASFile file = (ASFile) o;
			// Entries flagged parent_representation are skipped, so a selection holding only such
			// an entry counts as empty and yields default_file.
			if (!file.parent_representation) {
				result.add(file);
			}
		}
		// default_file is only used when nothing is left; with a null default the result is an
		// empty list.
		if (result.size() == 0 && default_file != null) {
			result.add(default_file);
		}
		return result;
	}

	/**
	 * Get all comprised files.
	 * 
	 * @return List of files, empty list if none.
	 */
	public ArrayList<ASFile> getFiles() {
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		for (Object o : getItems()) {
			ASFile file = (ASFile) o;
			result.add(file);
		}
		return result;
	}

	/**
	 * Add given files to list
	 * 
	 * @param files
	 *            to add
	 */
	public void addFiles(ArrayList<ASFile> files) {
		// Java generics do not let an ArrayList<ASFile> stand for an ArrayList<Object>, so the
		// files are copied into an Object list first.
		ArrayList<Object> items = new ArrayList<Object>();
		for (ASFile item : files) {
			items.add(item);
		}
		addAll(items);
	}

	@Override
	protected int getDefaultSortColumn() {
		// Rows sort by file name, ascending, until the user picks another column.
		return COL_NAME;
	}

	@Override
	protected boolean getDefaultSortDescending() {
		return false;
	}

}
