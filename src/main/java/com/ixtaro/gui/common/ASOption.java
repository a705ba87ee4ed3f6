package com.ixtaro.gui.common;

/**
 * Labelled value, e.g. a combo box item showing the label.
 */
public class ASOption {

	String label;
	Object value;

	public ASOption(String label, Object value) {
		this.label = label;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String getStringValue() {
		return value != null ? value.toString() : null;
	}

	@Override
	public String toString() {
		return label;
	}

}
