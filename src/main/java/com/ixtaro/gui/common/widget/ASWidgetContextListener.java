package com.ixtaro.gui.common.widget;

import javax.swing.JPopupMenu;

/**
 * Implement to populate the context menu of a list widget.
 */
public interface ASWidgetContextListener {

	/**
	 * Offer a context menu render to be run later (e.g. once a reselection is
	 * done).
	 * 
	 * @param r
	 *            renders the context menu
	 * @return true if the listener took it and will run it, false to render now
	 */
	public boolean consumeDelayedContextMenuRenderer(Runnable r);

	/**
	 * Add menu items for the item under the cursor.
	 * 
	 * @param source
	 *            the list
	 * @param object
	 *            the item, or null for the list itself
	 * @param pop
	 *            the menu to add to
	 */
	public void populateContextMenu(ASListWidget source, Object object, JPopupMenu pop);
}
