package com.ixtaro.gui.common;

import com.ixtaro.gui.ASWindow;

import javax.swing.JSeparator;

/**
 * Thin horizontal separator line, for popup menus and panels.
 */
public class ASSeparator extends JSeparator {

	private static final long serialVersionUID = -5350497541096426571L;

	public ASSeparator() {
		super();
	}

	@Override
	public void updateUI() {
		setUI(new ASWindow.ASPopupMenuSeparatorUI());
	}

}
