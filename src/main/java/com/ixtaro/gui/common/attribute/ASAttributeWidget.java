/*
 * Row panel showing an attribute's name, the current value as text, an edit button and a
 * description. It registers itself with its editor so the dialog can take its name. Pressing edit
 * opens the editor with the current value. Only if initiateEdit reports an applied change does it
 * copy the editor's getValue, then it refreshes the label through the editor's repr.
 */
package com.ixtaro.gui.common.attribute;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ASAttributeWidget extends ASPanel implements ActionListener {

	private static final long serialVersionUID = 4450504398072064102L;

	ASAttributeEditorBase ae;
	protected String name;
	protected Object value;
	
	ASLabel l_value;

	ASButton b_edit;

	public ASAttributeWidget(String name, Object value, ASAttributeEditorBase ae) {
		this(name, value, ae, null);
	}
	
	public ASAttributeWidget(String name, Object value, ASAttributeEditorBase ae, String description) {
		super(new GridBagLayout());
		this.ae = ae;
		this.name = name;
		this.value = value;
		ae.setAttributeWidget(this);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 1, 1, 1);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		add(new ASLabel("" + name + ":", ASGUI.COLOR_TEXT_INACTIVE), c);
		add(l_value = new ASLabel("", ASGUI.COLOR_TEXT_ACTIVE), c);
		add(b_edit = new ASButton(ASGUI.getMatIcon("edit")), c);
		b_edit.setTransparentBackground(true);
		b_edit.addActionListener(this);
		// This weighted empty label absorbs extra width, keeping the name, value and button packed
		// to the left.
		c.weightx = 100;
		add(new ASLabel(), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		add(new ASLabel(ASUtil.nullToEmpty(description), ASGUI.COLOR_TEXT_DISABLED),
				c);
		updateAttributeEditor();
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * These accessors cast directly: the value must have the matching type. The int and double
	 * forms also need it to be non-null.
	 */
	public String getValueAsString() {
		return (String) value;
	}

	public double getValueAsDouble() {
		return ((Double) value).doubleValue();
	}

	public int getValueAsInt() {
		return ((Integer) value).intValue();
	}

	/**
	 * Sets the value and label without calling the editor's ASOnEditAttribute callback.
	 */
	public void setValue(Object value) {
		this.value = value;
		updateAttributeEditor();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_edit) {
			if (ae.initiateEdit(value)) {
				value = ae.getValue();
				updateAttributeEditor();
			}
		}
	}

	private void updateAttributeEditor() {
		l_value.setText(ae.repr(value));
	}
}
