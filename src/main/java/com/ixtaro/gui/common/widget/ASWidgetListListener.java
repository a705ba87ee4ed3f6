package com.ixtaro.gui.common.widget;

import java.io.File;

/**
 * Implement to be told about items removed from, and files dropped on, a
 * list widget.
 */
public interface ASWidgetListListener {

	public void widgetRemoved(ASListWidget list, Object item);

	/**
	 * Files were dropped on the list.
	 * 
	 * @return true if handled
	 */
	public boolean handleListFileDrop(ASListWidget list, File[] files);
}
