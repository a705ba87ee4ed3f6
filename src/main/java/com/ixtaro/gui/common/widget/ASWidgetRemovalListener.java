package com.ixtaro.gui.common.widget;

/**
 * Implement to be asked before an item is removed from a list widget.
 */
public interface ASWidgetRemovalListener {

	/**
	 * The user asked to remove an item.
	 * 
	 * @return true if the user confirmed and the item was removed
	 */
	public boolean onWidgetRemoval(ASListWidget list, Object item);
}
