package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ASTable extends JTable {
	private static final long serialVersionUID = -3409718252496389470L;

	public ASTable(TableModel model) {
		super(model);
		setOpaque(true);
		setBackground(ASGUI.COLOR_BACKGROUND);
		setForeground(ASGUI.COLOR_TEXT);
		setGridColor(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
		setSelectionBackground(ASGUI.COLOR_BACKGROUND_SELECTED);
		setSelectionForeground(ASGUI.COLOR_TEXT_HOVERED);
		setFillsViewportHeight(true);
		ASGUI.setComponentFont(this, null, Font.PLAIN, 0);
		getTableHeader().setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		getTableHeader().setForeground(ASGUI.COLOR_TEXT_ACTIVE);
	}

}
