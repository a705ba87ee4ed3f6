package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

public class ASSpinner extends JSpinner {
	private static final long serialVersionUID = -8957208049931917519L;

	public ASSpinner(SpinnerModel model) {
		super(model);
		setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, 1));
		JFormattedTextField tf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		tf.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);
		tf.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		tf.setCaretColor(ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(tf, null, -1, 0);
	}

}
