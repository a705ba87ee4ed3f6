package com.ixtaro.gui.common;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Customized subclass of ImageIcon for material icons, Ixtaro standardized 
 * material icon. 
 * 
 *
 */
public class ASMaterialIcon extends ImageIcon {

	private static final long serialVersionUID = -2814369870752163273L;
	public String name;
	public int size;
	/**
	 * size is the square size the factory was asked for. It is 0 when only width and height were
	 * given or no resize was requested.
	 */
	public ASMaterialIcon(BufferedImage icon, String name, int size) {
		super(icon);
		this.name = name;
		this.size = size;
	}
	@Override
	public String toString() {
		return super.toString() + " | name: " + name + ", size: " + size;
	}

}
