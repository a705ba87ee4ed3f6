/*
 * A JCheckBox that starts with a transparent background, the active text color and the
 * application's plain font, whichever of the five constructors is used.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class ASCheckBox extends JCheckBox {
	private static final long serialVersionUID = -247476800465941059L;


	public ASCheckBox() {
		super();
		initASCheckBox();
	}

	public ASCheckBox(Icon icon) {
		super(icon);
		initASCheckBox();
	}

	public ASCheckBox(String text) {
		super(text);
		initASCheckBox();
	}

	public ASCheckBox(String text, boolean selected) {
		super(text, selected);
		initASCheckBox();
	}

	public ASCheckBox(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
		initASCheckBox();
	}

	private void initASCheckBox() {
		setOpaque(false);
		setForeground(ASGUI.COLOR_TEXT_ACTIVE);
        ASGUI.setComponentFont(this, null, -1, Font.PLAIN);

	}

}
