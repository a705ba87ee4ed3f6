package com.ixtaro.gui.media.order.common;

/**
 * Where the result of a media order goes; shown by its label.
 */
public class ASOrderOutputOption {

	public final String code;
	public final String label;

	private ASOrderOutputOption(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public static ASOrderOutputOption factory(String code, String label) {
		return new ASOrderOutputOption(code, label);
	}

	@Override
	public String toString() {
		return label;
	}

}
