package com.ixtaro.gui.job;

import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASGUI;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders shares in the destination share combo box, with a type icon; the
 * empty (null) item asks the user to choose one.
 */
public class ShareItemRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = -2189405467180693214L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		ASShare share = (ASShare) value;
		if (share == null) {
			label.setText("(choose share)");
			label.setIcon(ASGUI.getEmptyIcon());
			label.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		} else {
			label.setText(share.name != null ? share.name : share.code);
			label.setIcon(ASGUI.getMatIcon(share.isVolume() ? "storage" : share.isHomeShare() ? "home" : "folder_shared"));
			label.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		}
		ASGUI.setComponentFont(label, null, Font.PLAIN, 0);
		label.setOpaque(isSelected);
		label.setBackground(isSelected ? ASGUI.COLOR_BACKGROUND_HIGHLIGHTED : ASGUI.COLOR_BACKGROUND);
		return label;
	}

}
