package com.ixtaro.gui.common;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;

public class ASPasswordField extends JPasswordField {
	private static final long serialVersionUID = 5186429034312887950L;

	public ASPasswordField() {
		super();
		setOpaque(true);
		setBackground(ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);
		setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		setCaretColor(ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(this, null, -1, ASUtil.isLinux() ? -1 : 0);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
	}

}
