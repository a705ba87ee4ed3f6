package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Custom border for use in modified GUI components that require minimal
 * border(s), one or several pixels. Divides each border element to a
 * darker and a lighter hue than the containing component.
 */
public class ASThinLoweredBorder implements Border {

    int border_width;
    int border_margins;

    public ASThinLoweredBorder() {
        this(1, 0);
    }

    public ASThinLoweredBorder(int border_width) {
        this(border_width, 0);
    }

    public ASThinLoweredBorder(int border_width, int border_margins) {
        this.border_width = border_width; // 1 or several pixels
        this.border_margins = border_margins; // 1 or several pixels
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // Each pass draws a ring one pixel further in, with a darker top and left and a brighter
        // bottom and right. Example: width 2 draws rings at offsets 0 and 1.
        for (int idx = 0; idx < border_width; idx++) { // Border width
            g.setColor(ASGUI.darker(c.getBackground(), 48));
            g.drawLine(x + idx, y + idx, x + idx, y + h - 1 - idx);
            g.drawLine(x + 1 + idx, y + idx, x + w - 1 - idx, y + idx);
            g.setColor(ASGUI.brighter(c.getBackground(), 48));
            g.drawLine(x + w - 1 - idx, y + 1 + idx, x + w - 1 - idx, y + h - 1 - idx);
            g.drawLine(x + 1 + idx, y + h - 1 - idx, x + w - 2 - idx, y + h - 1 - idx);
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // 1px plus the margins on every side
        return new Insets(1 + border_margins, 1 + border_margins, 1 + border_margins, 1 + border_margins);
    }

    /**
     * Every pixel of the outer ring is painted, so nothing behind the border shows through.
     */
    @Override
    public boolean isBorderOpaque() {
        return true;
    }

}
