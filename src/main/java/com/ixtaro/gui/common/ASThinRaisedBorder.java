package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Raised counterpart of {@link ASThinLoweredBorder}: lighter hue on the upper
 * left, darker on the lower right.
 */
public class ASThinRaisedBorder implements Border {

    int border_width;

    public ASThinRaisedBorder() {
        this.border_width = 1;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        for (int idx = 0; idx < border_width; idx++) { // Border width
            g.setColor(ASGUI.brighter(c.getBackground(), 48));
            g.drawLine(x + idx, y + idx, x + idx, y + h - 1 - idx);
            g.drawLine(x + 1 + idx, y + idx, x + w - 1 - idx, y + idx);
            g.setColor(ASGUI.darker(c.getBackground(), 48));
            g.drawLine(x + w - 1 - idx, y + 1 + idx, x + w - 1 - idx, y + h - 1 - idx);
            g.drawLine(x + 1 + idx, y + h - 1 - idx, x + w - 2 - idx, y + h - 1 - idx);
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(border_width, border_width, border_width, border_width);
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

}
