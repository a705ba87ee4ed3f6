/*
 * Edits a string attribute with a single-line text field when rows is 1 or less, and otherwise
 * with a word-wrapping text area of that many rows. Only one of tf and ta is created, and
 * setValue, getValue and getEditorWidget each use whichever exists.
 */
package com.ixtaro.gui.common.attribute;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;

import java.awt.GridBagConstraints;
import java.awt.Window;

import javax.swing.JComponent;

public class ASStringAttributeEditor extends ASAttributeEditorBase {

	private static final long serialVersionUID = -551024336400105779L;

	ASTextField tf;
	ASTextArea ta;
	
	int rows;

	public ASStringAttributeEditor(Window owner, String title, ASOnEditAttribute on_edit) {
		this(owner, title, 1, on_edit);
	}

	public ASStringAttributeEditor(Window owner, String title, int rows, ASOnEditAttribute on_edit) {
		super(owner, title, on_edit);
		this.rows = rows;
	}

	@Override
	protected void createEditPanel(ASPanel p_content, GridBagConstraints c) {
		if (rows <= 1) {
			p_content.add(ASGUI.createFormPanel(getName(), tf = new ASTextField("")), c);			
		} else {
			p_content.add(ASGUI.createFormPanel(getName(), ta = new ASTextArea("", rows,
					100)), c);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			// The area height is fixed at 20 pixels per row, matching getHeight. For example, 4
			// rows give an 80-pixel area and a 200-pixel dialog.
			ASGUI.setComponentDimensions(ta, ta.getPreferredSize().width, 20 * rows);			
		}
	}

	@Override
	protected JComponent getEditorWidget() {
		return tf != null ? tf : ta;
	}

	protected void setValue(Object value) {
		if (tf != null) {
			// The value must be a String or null, because of the cast.
			tf.setText(ASUtil.nullToEmpty((String) value));
		} else if (ta != null) {
			ta.setText(ASUtil.nullToEmpty((String) value));
		}
	}

	public Object getValue() {
		return tf != null ? tf.getText() : ta.getText();
	}

	@Override
	public int getHeight() {
		return DEFAULT_HEIGHT + (rows * 20);
	}
}
