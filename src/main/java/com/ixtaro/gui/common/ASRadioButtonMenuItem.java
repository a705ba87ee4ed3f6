package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import javax.swing.JRadioButtonMenuItem;

public class ASRadioButtonMenuItem extends JRadioButtonMenuItem {
	private static final long serialVersionUID = -1752339203958830172L;

	public ASRadioButtonMenuItem(String text) {
		super(text);
		initMenuItem();
	}

	private void initMenuItem() {
		setForeground(ASGUI.COLOR_TEXT);
	}

}
