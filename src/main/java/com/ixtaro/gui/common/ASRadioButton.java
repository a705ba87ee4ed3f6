package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Font;

import javax.swing.JRadioButton;

public class ASRadioButton extends JRadioButton {
	private static final long serialVersionUID = 4408164925712085120L;

	public ASRadioButton(String text) {
		super(text);
		initASRadioButton();
	}

	public ASRadioButton(String text, boolean selected) {
		super(text, selected);
		initASRadioButton();
	}

	private void initASRadioButton() {
		setOpaque(false);
		setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(this, null, -1, Font.PLAIN);
	}

}
