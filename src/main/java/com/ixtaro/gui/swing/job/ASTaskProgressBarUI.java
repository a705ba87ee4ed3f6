/*
 * Paints a task's progress bar as a thin line along the bottom and then optionally draws the bar's
 * string. The task is fetched from the TaskHolder on each paint, and nothing is drawn while it is
 * null. The line is drawn only for the statuses booting, executing and done. A dark track spans
 * the width, with a green segment on top that is proportional to task.progress while booting or
 * executing, and full width when done. The string may be split at its first "|". The left label is
 * clipped on the left, and the right part is drawn in the disabled text color, right-aligned.
 */
package com.ixtaro.gui.swing.job;

import com.ixtaro.core.Task;
import com.ixtaro.gui.swing.ASWindow;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ASTaskProgressBarUI extends BasicProgressBarUI {

	public ASTaskProgressBarUI(TaskHolder taskHolder, int progressBarThickNess) {
		gradientPixels();
		this.taskHolder = taskHolder;
		// The base line thickness is set to one pixel here.
		barThickness = 1;
	}

	/**
	 * Return the Pixels of a BufferedImage drawn with a LinearGradientPaint.
	 * 
	 * @return Integer array of pixels.
	 */
	private static int[] gradientPixels() {

		// Builds a 100x1 image filled with an orange, yellow and green gradient and returns its
		// RGB pixels. Pixel 0 is orange, pixels near 49 are yellow, and pixel 99 is green.
		int width = 100;
		int height = 1;
		BufferedImage bufferedImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bufferedImage.createGraphics();

		Point2D start = new Point2D.Float(0, 0);
		Point2D end = new Point2D.Float(width - 1, 0);
		float[] dist = {0.0f, 0.5f, 1.0f};
		Color[] colors = {Color.ORANGE, Color.YELLOW, Color.GREEN};
		LinearGradientPaint p =
			new LinearGradientPaint(start, end, dist, colors);
		g2d.setPaint(p);
		g2d.fillRect(0, 0, width, height);
		g2d.dispose();

		// Grab the pixels of the image.
		int[] pixels = new int[bufferedImage.getWidth(null)];
		PixelGrabber pg = new PixelGrabber(bufferedImage, 0, 0,
			bufferedImage.getWidth(null), 1, pixels, 0, bufferedImage.getWidth(null));
		try {
			// If grabbing fails, the stack trace is printed and the array is returned unfilled.
			pg.grabPixels();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pixels;
	}
	
	@Override
	public void paintDeterminate(Graphics g, JComponent c) {

		if (!(g instanceof Graphics2D))
			return;

		Insets b = progressBar.getInsets(); // area for border
		int barRectWidth = progressBar.getWidth() - (b.right + b.left);
		// The extra minus 1 lifts the line one row compared with the full inner height.
		int barRectHeight = progressBar.getHeight() - (b.top + b.bottom) - 1;

		if ((barRectWidth <= 0) || (barRectHeight <= 0)) {
			return;
		}

		Task task = taskHolder.getTask();
		if (task == null)
			return;
		
		// Despite its name, finished is true for any status other than the three listed, and that
		// suppresses the line.
		boolean finished = (!(task.status.equals("booting") ||
				task.status.equals("executing") ||
						task.status.equals("done")));
						
		// Progress is drawn as a thin line at the bottom of the bar
		if (!finished && progressBar.getOrientation() == JProgressBar.HORIZONTAL) {
			// An active task gets a 2-pixel line instead of 1.
			int linePixels = barThickness + (task.active ? 1 : 0);
			// Fill background line all the way across
			g.setColor(ASWindow.colorSurfaceDark);
			// The track's top is barRectHeight - linePixels + 1. For example, a height of 20 with
			// 2 pixels gives rows 19 and 20.
			g.fillRect(b.left, barRectHeight
					- linePixels + 1, barRectWidth, linePixels);
			int drawWidth;
			int xPos = b.left;
			
			// Booting and executing use progress as a percentage, and every other drawn status
			// (done) counts as 100. For example, width 200 and progress 37 give 74 pixels.
			drawWidth = (int) ((double) barRectWidth * (
					task.status.equals("booting") ||
					task.status.equals("executing") ? 
							task.progress : 100) / 100.0);
			// A segment only 0 or 1 pixel wide is skipped, and the drawn segment is one pixel
			// shorter than drawWidth.
			if (1 < drawWidth) {
				g.setColor(ASWindow.colorGreenSuccess);
				g.fillRect(xPos,
						barRectHeight - linePixels + 1,
						drawWidth - 1, linePixels);
			}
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
			int idx = str.indexOf("|");
			Font smallFontBold = new Font(
					ASWindow.getFontName(0),
					Font.PLAIN, progressBar
							.getFont().getSize() - 2);
			if (idx >= 0) {
				sA = str.substring(0, idx);
				sB = str.substring(idx + 1);
				FontMetrics smallFontMetricsBold = g
						.getFontMetrics(smallFontBold);
				// Reserves sB's width in the smaller font plus 3 pixels at the right edge for the
				// secondary text.
				tsizeA = smallFontMetricsBold.stringWidth((String) sB) + 3;
			} else {
				sA = str;
				sB = null;
			}
			Rectangle oldClip2 = g.getClipBounds();
			// The label and the secondary text share this baseline, 3 pixels below the middle.
			int yp = (progressBar.getHeight() / 2) + 3;
			// Clips the left label so it ends 2 pixels before the reserved right column.
			g.setClip(4, 0, barRectWidth - tsizeA - 2, barRectHeight);
			g.setFont(progressBar.getFont());
			g.drawString(sA, offset, yp);
            if (sB != null) {
                g.setColor(ASWindow.colorTextDisabled);
                // Restores the earlier clip so the right-aligned text, which lies outside the
                // label clip, is visible.
                g.setClip(oldClip2.x, oldClip2.y, oldClip2.width, oldClip2.height);
				g.setFont(new Font(progressBar.getFont().getFamily(),
						Font.PLAIN, progressBar.getFont().getSize() - 2));
                g.drawString((String) (sB), progressBar.getWidth() - tsizeA, yp);
            }
		}
	
	}

	private TaskHolder taskHolder;
	private int barThickness;

}
