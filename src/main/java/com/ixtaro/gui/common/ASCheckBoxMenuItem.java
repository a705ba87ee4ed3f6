/*
 * A JCheckBoxMenuItem whose constructors all set its foreground to the application's text color.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

public class ASCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 7333924489919837818L;

	public ASCheckBoxMenuItem() {
		super();
		initMenuItem();
	}

	public ASCheckBoxMenuItem(Icon icon) {
		super(icon);
		initMenuItem();
	}

	public ASCheckBoxMenuItem(String text) {
		super(text);
		initMenuItem();
	}

	public ASCheckBoxMenuItem(Action a) {
		super(a);
		initMenuItem();
	}

	public ASCheckBoxMenuItem(String text, Icon icon) {
		super(text, icon);
		initMenuItem();
	}
	
	private void initMenuItem() {
		setForeground(ASGUI.COLOR_TEXT);
	}


}
