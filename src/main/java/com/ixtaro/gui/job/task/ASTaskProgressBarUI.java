/*
 * Paints a task's progress as a thin bar along the bottom of a horizontal progress bar, with the
 * bar's text drawn over it. The task comes from the supplied ASTaskGetter on every paint, so the
 * drawing always follows the task's current status and progress. A 100-pixel orange-yellow-green
 * gradient is built once per instance as a pallet of pixel colours. The text may hold a "|" so
 * that the part after it is drawn right-aligned in a smaller, greyed font.
 */
package com.ixtaro.gui.job.task;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASFont;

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

/**
 * Progress bar painting for tasks.
 * 
 *
 */
public class ASTaskProgressBarUI extends BasicProgressBarUI {

    /**
     * Built during field initialisation, so each UI instance renders the gradient image once.
     */
    private final int[] pallet = makeGradientPallet();
    private ASTaskGetter tg = null;
    private int bar_height;

    /**
     * The getter is asked for the task on each paint, and bar_height is the base thickness in
     * pixels of the strip at the bottom.
     */
    public ASTaskProgressBarUI(ASTaskGetter tg, int bar_height) {
        this.tg = tg;
        this.bar_height = bar_height;
    }

    /**
     * Create a color pallet for gradient colors for use with progress bar.
     * 
     * @return the pallet pixels
     */
    private int[] makeGradientPallet() {
        // A 100 by 1 image gives a pallet of 100 colours, with orange at index 0, yellow at the
        // middle and green at index 99.
        BufferedImage image = new BufferedImage(100, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();

        final Point2D start = new Point2D.Float(0, 0);
        final Point2D end = new Point2D.Float(99, 0);

        final float[] dist = { 0.0f, 0.5f, 1.0f };
        final Color[] colors = { Color.ORANGE, Color.YELLOW, Color.GREEN };

        g2.setPaint(new LinearGradientPaint(start, end, dist, colors));
        g2.fillRect(0, 0, 100, 1);
        g2.dispose();

        int width = image.getWidth(null);
        int[] pallet = new int[width];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, width, 1, pallet, 0, width);
        // If grabbing is interrupted or fails, the warning is logged and the array is returned as
        // it stands.
        try {
            pg.grabPixels();
        } catch (Exception e) {
            ASCommon.warning(e);
        }

        return pallet;
    }

    private Color getColorFromPallet(int[] pallet, float x) {
        if (x < 0 || x > 1) {
            throw new IllegalArgumentException("Parameter outside of expected range");
        }

        // x scales to an index, then is clamped, so x = 1.0 with 100 entries gives 100, which
        // clamps to 99, and x = 0.5 gives 50.
        int i = (int) (pallet.length * x);
        int max = pallet.length - 1;
        int index = i < 0 ? 0 : i > max ? max : i;

        // Keeps the RGB from the pallet and puts a fixed alpha in the top byte, which Color(int,
        // true) reads as translucency.
        final int pix = 0x64000000 | (pallet[index] & 0xFFFFFF);
        return new Color(pix, true);
    }

    @Override
    public void paintDeterminate(Graphics g, JComponent c) {
        if (!(g instanceof Graphics2D)) {
            return;
        }

        Insets insets = progressBar.getInsets(); // area for border

        int barRectWidth = progressBar.getWidth() - (insets.right + insets.left);
        // The extra pixel subtracted here keeps the strip one row short of the inner bottom edge.
        int barRectHeight = progressBar.getHeight() - (insets.top + insets.bottom) - 1;

        if (barRectWidth <= 0 || barRectHeight <= 0) {
            return;
        }
        ASTask task = this.tg.getTask();

        if (task == null) {
            return;
        }

        // Draw active bar
        if ((task.status.equals("booting") || task.status.equals("executing") || task.status.equals("done"))
                && progressBar.getOrientation() == JProgressBar.HORIZONTAL) {

            // The task running now in its bucket gets a strip one pixel thicker while it is not
            // done. With base 3 and a bar height of 20 and no insets, barRectHeight is 19 and the
            // strip covers rows 16 to 19.
            int bar_height = this.bar_height
                    + (!task.status.equals("done") && task.is_current_executing_in_bucket ? 1 : 0);

            // Highlighted area to indicate work
            g.setColor(ASGUI.COLOR_EXECUTING_BAR);
            g.fillRect(insets.left, barRectHeight - bar_height + 1, barRectWidth, bar_height);

            int x_pos = insets.left;

            // Completed portion
            double fill_ratio = 0;
            // progress is read as a percentage from 0 to 100, and a done task is drawn as full.
            if (task.status.equals("booting") || task.status.equals("executing")) {
                fill_ratio = task.progress;
            } else {
                fill_ratio = 100.0;
            }

            // Full color
            int fill_width = (int) ((barRectWidth * fill_ratio) / 100.0);
            // With width 200 and progress 25, fill_width is 50 and 49 pixels are filled, so widths
            // of 0 or 1 draw nothing.
            if (1 < fill_width) {
                g.setColor(ASGUI.COLOR_DONE);
                g.fillRect(x_pos, barRectHeight - bar_height + 1, fill_width - 1, bar_height);
                x_pos += fill_width;
            }
        }

        if (progressBar.isStringPainted()) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            g.setColor(progressBar.getForeground());

            g.setFont(progressBar.getFont());
            String s = progressBar.getString();
            // Text after "|" is drawn right aligned in a smaller font
            int pos = s.indexOf("|");
            int additional_text_area_width = 0;
            // Requires the bar's font to be an ASFont, and the side label uses that font's
            // original size minus 2.
            int original_font_size = ((ASFont) progressBar.getFont()).getOriginalSize();
            Font f_additional = new ASFont(ASGUI.getFontName(0), -1, original_font_size - 2);
            String label, additional_label;
            if (-1 < pos) {
                label = s.substring(0, pos);
                additional_label = s.substring(pos + 1);
                FontMetrics metrics = g.getFontMetrics(f_additional);
                // Three pixels of padding are added so the side text does not touch the right
                // edge.
                additional_text_area_width = metrics.stringWidth(additional_label) + 3;
            } else {
                label = s;
                additional_label = null;
            }

            Rectangle clip = g.getClipBounds();
            int label_y = progressBar.getHeight() / 2 + 3;

            // Clips the main label so it cannot run into the area kept for the side text.
            g.setClip(4, 0, barRectWidth - additional_text_area_width - 2, barRectHeight);
            g.setFont(progressBar.getFont());
            g.drawString(label, 4, label_y);

            if (additional_label != null) {
                g.setColor(ASGUI.COLOR_TEXT_DISABLED);
                // The saved clip is restored before the side text is drawn, because that text lies
                // outside the label clip.
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                g.setFont(f_additional);
                g.drawString(additional_label, progressBar.getWidth() - additional_text_area_width, label_y);
            }
        }
    }
}
