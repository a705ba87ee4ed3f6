/*
 * Swing painter for an ASProgressBar that draws a determinate horizontal bar as a one-pixel line
 * along the bottom of the bar area, with text above it. The line is first filled across its full
 * width in a shaded track color. The filled part is then drawn in a color interpolated channel by
 * channel between color_from and color_to, using the value of pb. The bar string is split at "|"
 * into a left label and a smaller right-hand text. An optional description is drawn at the bottom
 * right, and the percentage is shown when the value is above zero. Color comes from pb, while
 * geometry, font and text come from progressBar, the component this UI paints.
 */
package com.ixtaro.gui.client;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASFont;
import com.ixtaro.gui.common.ASProgressBar;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Progress bar drawer which supports metrics, which is hard coded for client metrics use.
 * 
 *
 */
public class ASClientMetricsProgressBarUI extends BasicProgressBarUI {
	
	Color color_from;
	Color color_to;
	String desc;
	ASProgressBar pb;
	
	public ASClientMetricsProgressBarUI(ASProgressBar pb, Color color_from, Color color_to, String desc) {
		super();
		this.pb = pb;
		this.color_from = color_from;
		this.color_to = color_to;
		this.desc = desc;
	}
	
	/**
	 * Moves one RGB channel from from toward to by pb's value, read as a percentage. For example,
	 * from 0 to 255 at 50 gives delta 256 and a result of 0 + 50*256/100 = 128. At 100 the result
	 * is 256, which the clamp cuts to 255. Going from 200 down to 100 at 30 gives delta 101 and a
	 * result of 200 - 3030/100 = 170.
	 */
	private int calcColorComponent(int from, int to) {
		int retval = 0;
		if(from < to) {
			int delta = to - from + 1;
			retval = from + (pb.getValue()*delta / 100);
		} else {
			int delta = from-to + 1;								
			retval = from - (pb.getValue()*delta / 100);
			
		}
		if(retval < 0) retval = 0;
		else if(255 < retval) retval = 255;
		return retval;
	}

	@Override
	public void paintDeterminate(Graphics g, JComponent c) {
		// The text part casts to Graphics2D to set antialiasing, so any other Graphics draws
		// nothing at all.
		if(!(g instanceof Graphics2D)) return;
		Insets b = progressBar.getInsets(); // area for border

		int barRectWidth = progressBar.getWidth() - (b.right + b.left);
		int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

		// Nothing is drawn when the insets use up the whole width or height.
		if (barRectWidth <= 0 || barRectHeight <= 0) return;

		// getAmountFull from BasicProgressBarUI converts the current value into a filled width
		// within barRectWidth.
		final int amountFull = getAmountFull(b, barRectWidth, barRectHeight);

		// amount of progress to draw
		boolean bar_is_visible = true;
		if(progressBar.getOrientation() == SwingConstants.HORIZONTAL && bar_is_visible) {
			Color color = new Color(calcColorComponent(color_from.getRed(), color_to.getRed()), calcColorComponent(color_from.getGreen(), color_to.getGreen()), calcColorComponent(color_from.getBlue(), color_to.getBlue()));
			
			// The full-width track is drawn first so the colored fill of amountFull pixels can
			// overlay it on the same row, barRectHeight - 1.
			g.setColor(ASGUI.COLOR_BACKGROUND_SHADED_DARK);
			g.fillRect(b.left, barRectHeight - 1, barRectWidth, 1);
			g.setColor(color);
			g.fillRect(b.left, barRectHeight - 1, amountFull, 1);
		}

		if (progressBar.isStringPainted()) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			String s = progressBar.getString();
			// pos is -1 when the string has no "|", and then the whole string is the label.
			int pos= s.indexOf("|");
			int etr_width = 0;
	        // The bar's font must be an ASFont, or this cast throws. The right-hand text uses the
	        // original size minus 3, and the description uses the original size minus 1.
	        int original_font_size = ((ASFont)progressBar.getFont()).getOriginalSize();
	        Font f_etr = new ASFont(progressBar.getFont().getFamily(), Font.PLAIN, original_font_size - 3); 
			if(this.desc != null) {
				g.setColor(ASGUI.COLOR_TEXT_SUBTLE);
		        Font f_desc = new ASFont(progressBar.getFont().getFamily(), Font.PLAIN, original_font_size - 1);
				FontMetrics metrics = g.getFontMetrics(f_desc);
				int desc_width = metrics.stringWidth(desc) + 1;
				g.setFont(f_desc);
				// Right-aligns the description 5 pixels in from the component's right edge and 7
				// pixels up from its bottom.
				g.drawString(desc, progressBar.getWidth() - desc_width - 5, progressBar.getHeight() - 7);
			}
			g.setColor(progressBar.getForeground());
			g.setFont(progressBar.getFont());
			String label;
			String etr;
			if (-1 < pos) {
				label = s.substring(0, pos);
				etr = s.substring(pos + 1);
				FontMetrics metrics = g.getFontMetrics(f_etr);
				etr_width = metrics.stringWidth(etr) + 1;
			} else {
				label = s;
				etr = null;
			}
			Rectangle clip = g.getClipBounds();
			// Clips the label to barRectWidth - etr_width - 1 so a long label cannot run under the
			// right-hand text. The saved clip is restored right after the label is drawn.
			g.setClip(0, 2, barRectWidth - etr_width -1, barRectHeight);
	        // Now draw the label string.
	        g.drawString(label, 2, progressBar.getHeight() / 2 + 3 + (!bar_is_visible ? 3 : 0)); 
			g.setClip(clip.x, clip.y, clip.width, clip.height);
			if(bar_is_visible) {
		        g.setFont(f_etr);
		        if(progressBar.getValue() > 0) {
		        	g.setColor(java.awt.Color.WHITE);
		        	// Draws the percentage in the smaller font in the upper half, starting at the
		        	// same x as the right-hand text measured above.
		        	g.drawString(progressBar.getValue() + "%", progressBar.getWidth() - etr_width, progressBar.getHeight() / 2 - 2);
		        }
		        if(etr != null) {
					g.setColor(java.awt.Color.WHITE);
			        g.drawString(etr, progressBar.getWidth() - etr_width + 1, progressBar.getHeight() - 6);
		        }
			}
		}
	}
}
