package com.ixtaro.gui.common;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Image tinting, the BufferedImage counterpart of ASGUI.tintIcon.
 */
public class ASTintUtils {

	/**
	 * Paint the opaque parts of an image in a color, keeping its alpha.
	 * 
	 * @param image
	 * @param color
	 * @return A new, tinted image
	 */
	public static BufferedImage color(BufferedImage image, Color color) {
		BufferedImage tinted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = tinted.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.setComposite(AlphaComposite.SrcAtop);
		g2d.setColor(color);
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.dispose();
		return tinted;
	}

}
