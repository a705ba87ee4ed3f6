package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Split pane without border; keeps the basic split pane UI installed by ASGUI.
 */
public class ASSplitPane extends JSplitPane {
	private static final long serialVersionUID = -6711097838870113922L;

	public ASSplitPane(int orientation) {
		super(orientation);
		initASSplitPane();
	}

	public ASSplitPane(int orientation, Component left, Component right) {
		super(orientation, left, right);
		initASSplitPane();
	}

	private void initASSplitPane() {
		setBorder(null);
		setOpaque(false);
		setBackground(ASGUI.COLOR_BACKGROUND);
		setContinuousLayout(true);
	}

}
