/*
 * Editor that picks one entry from a fixed list of ASAttributeOption in a combo box. It maps
 * between stored values and options by equality, and shows the matching label as the widget text.
 */
package com.ixtaro.gui.common.attribute;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASPanel;

import java.awt.GridBagConstraints;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

public class ASOptionsAttributeEditor extends ASAttributeEditorBase {

	private static final long serialVersionUID = 2546968386359455416L;
	
	ArrayList<ASAttributeOption> options;
	ASComboBox<ASAttributeOption> cb;
	
	public ASOptionsAttributeEditor(Window owner, String title, ArrayList<ASAttributeOption> options, ASOnEditAttribute on_edit) {
		super(owner,  title, on_edit);
		this.options = options;
	}
	
	@Override
	protected void createEditPanel(ASPanel p_content, GridBagConstraints c) {
		p_content.add(ASGUI.createFormPanel(getName(), cb = new ASComboBox<ASAttributeOption>()), c);
		for (ASAttributeOption ao : options) cb.addItem(ao);
	}

	@Override
	protected JComponent getEditorWidget() {
		return cb;
	}
	
	/**
	 * Selects the first option whose value equals the given one, with null matching null. When
	 * none matches, the selection is left as it was.
	 */
	protected void setValue(Object value) {
		for (ASAttributeOption ao : options) {
			if((value == null && ao.value == null) || value != null && value.equals(ao.value)) {
				cb.setSelectedItem(ao);
				return;
			}
		}
	}
	
	public Object getValue() {
		// Returns the selected option's value, or null when nothing is selected.
		return cb.getSelectedItem() != null ? ((ASAttributeOption) cb.getSelectedItem()).value : null;
	}
	
	/**
	 * Returns null for a value that is not among the options.
	 */
	@Override
	public String repr(Object value) {
		return ASAttributeOption.getLabel(options, value);
	}
}
