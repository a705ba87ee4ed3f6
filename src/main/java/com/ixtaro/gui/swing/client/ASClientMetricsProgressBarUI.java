/*
 * Paints a determinate progress bar as a one-pixel line along its bottom edge, tinted by blending
 * two colors according to the gauge's value, and then optionally draws the bar's string. The tint
 * comes from the gauge passed to the constructor, while the filled length comes from the progress
 * bar this UI is installed on. The string may be split at its first "|". The left part is drawn on
 * the left and clipped so it stays clear of a right-hand column. The right part and a percentage
 * are drawn in white, in a smaller font, in that right-hand column.
 */
package com.ixtaro.gui.swing.client;

import com.ixtaro.gui.swing.ASWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ASClientMetricsProgressBarUI extends BasicProgressBarUI {

	public ASClientMetricsProgressBarUI(JProgressBar g,
			Color colorStart, Color colorEnd) {
		gauge = g;
		startColor = colorStart;
		endColor = colorEnd;
	}

	/**
	 * Interpolates one 0–255 channel from start toward end by the gauge value read as a
	 * percentage, then clamps the result. For example, start 0, end 255 and value 50 give 0 +
	 * 50*256/100 = 128. Start 255, end 0 and value 100 give 255 - 256 = -1, which the clamp turns
	 * into 0. The +1 lets the result reach or pass end, so the clamp is what keeps it in range.
	 */
	private int blendChannel(int start, int end) {
		int channel = 0;
		if (start < end) {
			channel = start + ((gauge.getValue() * (end - start + 1)) / 100);
		} else {
			channel = start - ((gauge.getValue() * (start - end + 1)) / 100);
		}
		if (channel < 0) {
			channel = 0;
		} else if (255 < channel) {
			channel = 255;
		}
		return channel;
	}

	@Override
	public void paintDeterminate(Graphics g, JComponent c) {

		if (!(g instanceof Graphics2D))
			return;

		Insets b = progressBar.getInsets(); // area for border
		int barRectWidth = progressBar.getWidth() - (b.right + b.left);
		int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

		if ((barRectWidth <= 0) || (barRectHeight <= 0)) {
			return;
		}
		// amount of progress to draw
		int amountFull = getAmountFull(b, barRectWidth, barRectHeight);
		// 1 pixel track line at the bottom, overlaid by the progress in a blended color
		if (progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
			// Each channel is blended separately, so the color moves from startColor toward
			// endColor as the value grows.
			Color curr = new Color(this.blendChannel(startColor.getRed(), endColor.getRed()), this.blendChannel(startColor.getGreen(), endColor.getGreen()), this.blendChannel(startColor.getBlue(), endColor.getBlue()));
			g.setColor(ASWindow.colorSurfaceDark);
			// The dark track spans the full inner width first, and the blended segment of
			// amountFull pixels is drawn over it from the left inset.
			g.fillRect(b.left, barRectHeight - 1, barRectWidth, 1);
			g.setColor(curr);
			g.fillRect(b.left, barRectHeight - 1, amountFull, 1);
		}

		if (progressBar.isStringPainted()) {
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// draw the whole string
			g.setColor(progressBar.getForeground());
			g.setFont(progressBar.getFont());
			int offset = 4;
			String str = progressBar.getString();
			int tsizeA = 0;
			String sA = null;
			String sB = null;
			// Splits text such as "Uploading|3/10" into sA "Uploading" and sB "3/10". Without a
			// "|", sB stays null and tsizeA stays 0, so no right column is reserved.
			int idx = str.indexOf("|");
			Font smallFontBold = new Font(
					progressBar.getFont().getFamily(), Font.PLAIN, progressBar
							.getFont().getSize() - 2);
			if (idx >= 0) {
				sA = str.substring(0, idx);
				sB = str.substring(idx + 1);
				FontMetrics smallFontMetricsBold = g
						.getFontMetrics(smallFontBold);
				// The reserved right column is as wide as sB in the smaller font, plus one pixel.
				tsizeA = smallFontMetricsBold.stringWidth((String) sB) + 1;
			} else {
				sA = str;
				sB = null;
			}
			Rectangle oldClip2 = g.getClipBounds();
			// Clipping from x=4 to the inner width minus the right column and 2 more pixels cuts
			// off a long left label before it reaches the right-hand text.
			g.setClip(4, 0, barRectWidth - tsizeA - 2, barRectHeight);
			g.drawString(sA, offset, (progressBar.getHeight() / 2) + 2);
			// The earlier clip is restored so the percentage and sB drawn next are not cut off.
			g.setClip(oldClip2.x, oldClip2.y, oldClip2.width, oldClip2.height);

			// The percentage is skipped at value 0 and sits above the vertical middle, while sB is
			// drawn lower, 6 pixels above the bottom, both starting at the right column.
			if (progressBar.getValue() > 0) {
				g.setColor(Color.WHITE);
				g.setFont(smallFontBold);
				g.drawString((String) (progressBar.getValue() + "%"),
						progressBar.getWidth() - tsizeA,
						(progressBar.getHeight() / 2) - 2);
			}

			if (sB != null) {
				g.setColor(Color.WHITE);
				g.setFont(new Font(progressBar.getFont().getFamily(),
						Font.PLAIN, progressBar.getFont().getSize() - 2));

				g.drawString(sB, progressBar.getWidth() - tsizeA + 1,
						progressBar.getHeight() - 6);

			}

		}
	}

	private Color startColor;
	private Color endColor;
	private JProgressBar gauge;

}
