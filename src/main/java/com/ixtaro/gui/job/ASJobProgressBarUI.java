/*
 * Draws a job's progress as a thin line along the bottom of a horizontal progress bar, and reads
 * the job from the ASJobGetter again on every paint. When the job has a task state summary, the
 * line is split from left to right into done, failed, on-hold and running segments, each sized by
 * its share of the non-excluded tasks. Without a summary, one done segment follows job.progress.
 * The bar's string is then drawn on top, split at a '|' into a left label and a smaller
 * right-aligned part, which shows only when the line is drawn.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.gui.ASGUI;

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

import org.json.simple.JSONObject;

public class ASJobProgressBarUI extends BasicProgressBarUI {

	/**
	 * The base line thickness starts at one pixel, and paintDeterminate adds one more pixel for a
	 * running job.
	 */
	public ASJobProgressBarUI(ASJobGetter jobHolder, int progressBarThickNess) {
		gradientPixels();
		this.jobHolder = jobHolder;
		barThickness = 1;
	}

	/**
	 * Return the Pixels of a BufferedImage drawn with a LinearGradientPaint.
	 * 
	 * @return Integer array of pixels.
	 */
	private static int[] gradientPixels() {

		// Renders a 100x1 strip with a gradient from orange through yellow at the middle to green,
		// then reads its 100 RGB pixels back into an int array.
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
		// If grabbing fails, the stack trace is printed and the array is returned anyway, possibly
		// still filled with zeros.
		try {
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
		// Example: a 20-pixel-high bar with no vertical insets gives 19, so a one-pixel line is
		// filled at y = 19 - 1 + 1 = 19, the last row.
		int barRectHeight = progressBar.getHeight() - (b.top + b.bottom) - 1;

		if ((barRectWidth <= 0) || (barRectHeight <= 0)) {
			return;
		}
		
		ASJob job = jobHolder.getJob();
		if (job == null)
			return;
		JSONObject taskStateSummary = job.getTaskStateSummary();
		if (taskStateSummary == null)
			taskStateSummary = null;
		
		// The line is drawn only when the job shows some activity: positive progress, at least one
		// done or failed task, or the status running.
		boolean finished = 0d < job.progress
						|| (null != taskStateSummary 
							&& (0 < ASUtil.jsonGetInt(taskStateSummary,
									"done", 0) || 0 < ASUtil.jsonGetInt(
									taskStateSummary,
									"failed", 0)))
						|| job.status.equals("running");

		// Progress is drawn as a thin line at the bottom of the bar
		if (progressBar.getOrientation() == JProgressBar.HORIZONTAL && finished) {
			// A running job gets a two-pixel line instead of a one-pixel line.
			int shifter = 0;
			if (job.status
					.equals("running"))
				shifter = 1;
			int linePixels = barThickness + shifter;
			// Fill background line all the way across
			g.setColor(ASGUI.COLOR_EXECUTING_BAR);
			g.fillRect(b.left, barRectHeight
					- linePixels + 1, barRectWidth, linePixels);
			int xPos = b.left;
			int drawWidth;
			if (taskStateSummary == null) {
				// Example: a width of 200 and progress 37.5 give 75 pixels. A width of 0 or 1 is
				// skipped, and one pixel is trimmed from the drawn width.
				drawWidth = (int) ((double) barRectWidth * job.progress / 100.0);
				if (1 < drawWidth) {
					g.setColor(ASGUI.COLOR_DONE);
					g.fillRect(xPos,
							barRectHeight - linePixels + 1,
							drawWidth - 1, linePixels);
				}
			} else {
				int totalExclude = ASUtil.jsonGetInt(taskStateSummary, "excluded", 0);
				// Excluded tasks are taken out of the denominator, so a total of 10 with 2
				// excluded sizes every segment against 8.
				int totalCount = ASUtil.jsonGetInt(
						taskStateSummary, "total", 0)
						- totalExclude;
				String stateTip = "";
				float onHold = ASUtil.jsonGetInt(taskStateSummary,
						"onhold", 0);
				// With no countable tasks, nothing is drawn beyond the background line.
				if (0 < totalCount) {
					// Draw done
				stateTip = "total: " + totalCount;
				float done = ASUtil.jsonGetInt(taskStateSummary,
						"done", 0);
				float failed = ASUtil.jsonGetInt(taskStateSummary,
						"failed", 0);
				float running = ASUtil.jsonGetInt(taskStateSummary,
						"booting", 0)
						+ ASUtil.jsonGetInt(taskStateSummary,
								"executing", 0);
				// progress of the executing tasks, in percent
				double totalProgress = ASUtil.jsonGetDouble(
						taskStateSummary,
						"executing_progress", -1.0);
				if (0.0f < done) {
					// Example: a width of 160 with 3 of 8 tasks done gives 60 pixels. xPos
					// advances by the full 60 while only 59 are filled, so the next segment starts
					// after a one-pixel gap.
					drawWidth = (int) (((float) barRectWidth) * done / totalCount);
					if (1 < drawWidth) {
						g.setColor(ASGUI.COLOR_DONE);
						g.fillRect(xPos, barRectHeight
								- linePixels + 1,
								drawWidth - 1, linePixels);
						xPos += drawWidth;
					}
					stateTip = "done: " + done + ","
							+ stateTip;
				}
				if (0.0f < failed) {
					drawWidth = (int) (((float) barRectWidth) * failed / totalCount);
					if (1 < drawWidth) {
						g.setColor(ASGUI.COLOR_FAILED);
						g.fillRect(xPos, barRectHeight
								- linePixels + 1,
								drawWidth - 1, linePixels);
						xPos += drawWidth;
					}
					stateTip = "failed: " + failed + ","
							+ stateTip;
				}
				if (0.0f < onHold) {
					drawWidth = (int) (((float) barRectWidth) * onHold / totalCount);
					if (1 < drawWidth) {
						g.setColor(ASGUI.COLOR_PAUSED);
						g.fillRect(xPos, barRectHeight
								- linePixels + 1,
								drawWidth - 1, linePixels);
						xPos += drawWidth;
					}
					stateTip = "on hold: " + onHold + ","
							+ stateTip;
				}
				drawWidth = 0;
				if (0 < running) {
					// Non-compute jobs scale the running share by the average progress of the
					// executing tasks, while compute jobs draw the full running share.
					if (!job.isComputeJob()) {
						// Draw running as progress
						if (-1 < totalProgress) {
							// Example: a width of 200 with 2 of 8 tasks running at 50 percent
							// gives 200*2*50/800 = 25 pixels. A missing executing_progress
							// defaults to -1 and gives no segment.
							drawWidth = (int) (((float) barRectWidth)
									* (running * totalProgress) / (totalCount * 100));
						} else {
							drawWidth = 0;
						}
						stateTip += "progress: "
								+ job.progress;
					} else {
						drawWidth = (int) (((float) barRectWidth)
								* running / totalCount);
						stateTip = "executing: "
								+ running
								+ ","
								+ stateTip;
					}
				}
				if (1 < drawWidth) {
					// The running segment's colour shows whether the job status is still running.
					g.setColor(job.status
							.equals("running") ? ASGUI.COLOR_EXECUTING
							: ASGUI.COLOR_INACTIVE);
					g.fillRect(xPos,
							barRectHeight - linePixels + 1,
							drawWidth - 1, linePixels);
				}
				}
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
			// Text after the first '|' is the right-hand part. Its width is measured in a font two
			// points smaller, plus 3 pixels of spacing, and that width is reserved at the right
			// edge.
			int idx = str.indexOf("|");
			Font smallFontBold = new Font(
					ASGUI.getFontName(0),
					Font.PLAIN, progressBar
							.getFont().getSize() - 2);
			if (idx >= 0) {
				sA = str.substring(0, idx);
				sB = str.substring(idx + 1);
				FontMetrics smallFontMetricsBold = g
						.getFontMetrics(smallFontBold);
				tsizeA = smallFontMetricsBold.stringWidth(sB) + 3;
			} else {
				sA = str;
				sB = null;
			}
			Rectangle oldClip2 = g.getClipBounds();
	        // Adjust y postion of text if progress bar is off
			int yp = (progressBar.getHeight() / 2) + 3 + (!finished ? 3 : 0); 

			// Clips the left label so it ends 2 pixels before the reserved right part, cutting off
			// any overflow instead of overlapping it.
			g.setClip(4, 0, barRectWidth - tsizeA - 2, barRectHeight);
			g.setFont(progressBar.getFont());
			g.drawString(sA, offset, yp);

            if (finished && sB != null) {
                g.setColor(ASGUI.COLOR_TEXT_DISABLED);
                // Restores the clip saved before the left label, so the right part, drawn at the
                // bar width minus its reserved width, is not cut off.
                g.setClip(oldClip2.x, oldClip2.y, oldClip2.width, oldClip2.height);
				g.setFont(new Font(progressBar.getFont().getFamily(),
						Font.PLAIN, progressBar.getFont().getSize() - 2));
                g.drawString(sB, progressBar.getWidth() - tsizeA, yp);
            }
		}
	
	}

	/**
	 * Supplies the current job on each paint, so the bar follows changes to the job without a new
	 * UI.
	 */
	private ASJobGetter jobHolder;
	private int barThickness;

}
