/*
 * Pairs a display label with a stored value; toString returns the label so a combo box shows it,
 * and getLabel maps a value back to a label.
 */
package com.ixtaro.gui.common.attribute;

import java.util.ArrayList;

public class ASAttributeOption  {

	String label;
	Object value;
	
	public ASAttributeOption(String label, Object value) {
		this.label = label;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Returns the label of the first option whose value equals the given one, with null matching
	 * null, or null when none matches.
	 */
	public static String getLabel(ArrayList<ASAttributeOption> options, Object value) {
		for (ASAttributeOption ao : options) {
			if((value == null && ao.value == null) || value != null && value.equals(ao.value)) {
				return ao.label;
			}
		}
		return null;
	}
}
