/*
 * Provides a JList with an opaque shaded background and the standard font; every constructor
 * applies this styling after the JList setup.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * The Ixtaro list.
 *
 */
public class ASList<E> extends JList<E> {
		
	private static final long serialVersionUID = 7803671217215864172L;
	
	public ASList() {
		super();
		initASList();
	}

	public ASList(ListModel<E> dataModel) {
		super(dataModel);
		initASList();
	}

	public ASList(Vector<E> listData) {
		super(listData);
		initASList();
	}
	
	private void initASList() {
		setOpaque(true); 
		setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
		// The style argument 0 equals Font.PLAIN.
		ASGUI.setComponentFont(this, null, -1, 0);
	}
}
