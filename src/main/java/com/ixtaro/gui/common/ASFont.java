package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Font;

/**
 * Font scaled by the GUI scale factor, remembering its original (unscaled)
 * size so that derived fonts can be computed from it.
 */
public class ASFont extends Font {
	private static final long serialVersionUID = 6307148817398617245L;

	private int original_size;

	/**
	 * @param name
	 * @param style
	 *            Font style, -1 for plain
	 * @param size
	 *            Unscaled size
	 */
	public ASFont(String name, int style, int size) {
		super(name, style != -1 ? style : Font.PLAIN, ASGUI.scale(size));
		this.original_size = size;
	}

	public int getOriginalSize() {
		return original_size;
	}

}
