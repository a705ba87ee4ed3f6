/*
 * Provides a JMenu using the theme text color and a plain font; each of the four constructors
 * passes its arguments to JMenu, then applies this styling.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * 
 * Extended menus 
 *
 */
public class ASMenu extends JMenu {
	
	private static final long serialVersionUID = 6119042709947276154L;

	public ASMenu() {
		initASMenu();
	}

	public ASMenu(String s) {
		super(s);
		initASMenu();
	}

	public ASMenu(Action a) {
		super(a);
		initASMenu();
	}

	public ASMenu(String s, boolean b) {
		super(s, b);
		initASMenu();
	}
	
	// Style common between all ASMenu-constructors
	private void initASMenu() {
		setForeground(ASGUI.COLOR_TEXT);
		ASGUI.setComponentFont(this, null, -1, Font.PLAIN);
	}
}
