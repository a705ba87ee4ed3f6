package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * The Ixtaro scroll pane: dark background, thin border and a scroll speed
 * fit for the (non scrollable) panels it mostly holds.
 */
public class ASScrollPane extends JScrollPane {

	private static final long serialVersionUID = -2286519946458313570L;

	public ASScrollPane(Component view) {
		super(view);
		initASScrollPane();
	}

	public ASScrollPane(int vsb_policy, int hsb_policy) {
		super(vsb_policy, hsb_policy);
		initASScrollPane();
	}

	public ASScrollPane(Component view, int vsb_policy, int hsb_policy) {
		super(view, vsb_policy, hsb_policy);
		initASScrollPane();
	}

	/**
	 * @param bordered
	 *            True to frame the view with a thin lowered border (documents,
	 *            logs), false for no border at all.
	 */
	public ASScrollPane(Component view, int vsb_policy, int hsb_policy, boolean bordered) {
		super(view, vsb_policy, hsb_policy);
		initASScrollPane();
		setBorder(bordered ? new ASThinLoweredBorder() : BorderFactory.createEmptyBorder());
	}

	// Style common between all ASScrollPane-constructors
	private void initASScrollPane() {
		setBackground(ASGUI.COLOR_BACKGROUND);
		getViewport().setBackground(ASGUI.COLOR_BACKGROUND);
		setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, 1));
		getVerticalScrollBar().setUnitIncrement(ASGUI.scale(16));
		getHorizontalScrollBar().setUnitIncrement(ASGUI.scale(16));
	}

}
