package com.ixtaro.gui.common.widget;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Implement to be told about selections and clicks in a list widget.
 */
public interface ASWidgetSelectionListener {

	/**
	 * The selection changed.
	 * 
	 * @param source
	 *            the list
	 * @param items
	 *            the selected items
	 */
	public void widgetsSelected(JComponent source, ArrayList<Object> items);

	/**
	 * An item was clicked.
	 * 
	 * @param source
	 *            the list
	 * @param item
	 *            the clicked item
	 */
	public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift, boolean double_clicked);
}
