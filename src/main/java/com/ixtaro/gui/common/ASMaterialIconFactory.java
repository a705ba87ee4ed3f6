package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Factory class creating/building modified instances of the master icons in 
 * various sizes/color etc.
 * 
 *
 */
public class ASMaterialIconFactory {

	private BufferedImage originalIcon;
	private Color color;
	private String name;
	private int size;
	private int width = 0;
	private int height = 0;

	/**
	 * Constructor creates a factory for a given material icon name
	 * 
	 * @param name
	 */
	public ASMaterialIconFactory(String name) {
		// A width or size of 0 means not set, so imageIcon() skips resizing.
		size = 0;
		width = 0;
		URL resource;
		// Spaces in the name map to underscores in the file name, so "arrow back" loads
		// arrow_back.png.
		if ((resource = this.getClass().getResource(
				ASGUI.RESOURCE_PATH + "material/"
						+ name.replaceAll(" ", "_") + ".png")) == null) {
			ASCommon.warning("Could not fetch material icon: '"
					+ name + "', resource: " + resource + "! Details:");
			// On a missing resource the placeholder icon is loaded and name stays null. If that
			// also fails, originalIcon stays null.
			try {
				originalIcon = ImageIO.read(this.getClass().getResource(
						ASGUI.RESOURCE_PATH + "material/photo_size_select_large.png"));
			} catch (Exception e) {
				ASCommon.warning(e);
				ASCommon.warning("Could not fetch material default icon! Details:");
			}

		} else {
			try {
				originalIcon = ImageIO.read(resource);
				this.name = name;
			} catch (Exception e) {
				ASCommon.warning(e);
				ASCommon.warning("Could not read material icon: '"
						+ name + "', resource: " + resource + "! Details:");
			}
		}
	}

	/**
	 * This sets size exactly like size(int).
	 */
	public ASMaterialIconFactory name(int size) {
		this.size = size;
		return this;
	}

	/**
	 * Size specified applies to both width and height bounds.
	 * 
	 * @param size
	 * @return
	 */
	public ASMaterialIconFactory size(int size) {
		this.size = size;
		return this;
	}

	/**
	 * Size specified is used as width/height bounds when resizing.
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	public ASMaterialIconFactory size(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Resize image using Thumbnailator.
	 * 
	 * @param icon
	 * @return
	 */
	private BufferedImage resize(BufferedImage icon) {
		try {
			// A non-zero width takes precedence over size. Thumbnailator fits the image inside the
			// bounds while keeping its aspect ratio.
			if (width != 0) {
				icon = Thumbnails.of(icon).size(width, height)
						.asBufferedImage();
			} else {
				icon = Thumbnails.of(icon).size(size, size)
						.asBufferedImage();
			}
		} catch (Exception e) {
			// On failure the unresized image is returned.
			ASCommon.warning(e);
		}
		return icon;
	}

	/**
	 * Color icon.
	 * 
	 * @param color
	 * @return
	 */
	public ASMaterialIconFactory color(Color color) {
		this.color = color;
		return this;
	}

	/**
	 * Finally, get ImageIcon with modifications as direct ImageIcon object.
	 * 
	 * @return
	 */
	public ASMaterialIcon imageIcon() {
		BufferedImage icon = originalIcon;
		// The tint is applied after resizing, so it colors the final pixels.
		if (size != 0 || width != 0) {
			icon = resize(icon);
		}
		if (color != null) {
			icon = ASTintUtils.color(icon, color);
		}
		return new ASMaterialIcon(icon, name, size);
	}

}
