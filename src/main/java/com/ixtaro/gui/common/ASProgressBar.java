package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import javax.swing.JProgressBar;

/**
 * Progress bar always carrying an ASFont, as the Ixtaro progress bar UIs
 * derive their smaller fonts from its original size.
 */
public class ASProgressBar extends JProgressBar {
	private static final long serialVersionUID = 2902717935516313385L;

	public ASProgressBar(int min, int max) {
		super(min, max);
		setForeground(ASGUI.COLOR_TEXT);
		setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
		ASGUI.setComponentFont(this, null, -1, 0);
	}

}
