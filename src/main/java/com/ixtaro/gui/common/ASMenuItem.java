/*
 * Provides a JMenuItem with 4 px top and bottom and 6 px side margins, the theme's hovered text
 * color and a plain font. Each constructor forwards its arguments to JMenuItem, then applies this
 * styling.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * 
 * ASMenuItem
 *
 */
public class ASMenuItem extends JMenuItem {

	private static final long serialVersionUID = 7333924489919837818L;

	public ASMenuItem() {
		initMenuItem();
	}// ()

	public ASMenuItem(Icon icon) {
		super(icon);
		initMenuItem();
	}// (icon)

	public ASMenuItem(String text) {
		super(text);
		initMenuItem();
	}// (text)

	public ASMenuItem(Action a) {
		super(a);
		initMenuItem();
	}// (a)

	public ASMenuItem(String text, Icon icon) {
		super(text, icon);
		initMenuItem();
	}// (text,icon)

	public ASMenuItem(String text, int mnemonic) {
		super(text, mnemonic);
		initMenuItem();
	}// (text,mnemonic)

	// Style common to all ASMenuItem constructors
	private void initMenuItem() {
		setMargin(new Insets(4,6,4,6));
		// Items use the hovered text color rather than the plain text color used by ASMenu.
		setForeground(ASGUI.COLOR_TEXT_HOVERED);
		ASGUI.setComponentFont(this, null, -1, Font.PLAIN);
	}

}
