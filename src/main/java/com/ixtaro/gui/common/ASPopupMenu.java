package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

public class ASPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = -4603218129367093815L;

	public ASPopupMenu() {
		this(false);
	}

	/**
	 * @param heavy_weight
	 *            True for menus shown outside the application windows (tray),
	 *            which need a native (heavy weight) popup window.
	 */
	public ASPopupMenu(boolean heavy_weight) {
		super();
		setLightWeightPopupEnabled(!heavy_weight);
		setBackground(ASGUI.COLOR_BACKGROUND_STANDOUT);
		setBorder(new LineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
	}

}
