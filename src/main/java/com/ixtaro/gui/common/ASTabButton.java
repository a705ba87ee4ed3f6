/*
 * Tab-style button with no background, border or focus ring that marks its state with a thin line
 * under its centered content: the underline color when selected, the highlighted background color
 * when only hovered. setSelected switches the text color and bold weight, and setActive swaps its
 * material icon between enabled and disabled variants.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

/**
 * Button for tabs.
 *
 */
public class ASTabButton extends ASButton {

	private static final long	serialVersionUID	= 2945478254201223170L;
	
	private Color color_underline;
	
	public ASTabButton(String text, Color color_underline) {
		this(text,color_underline, 2,null);
	}
	
	public ASTabButton(String text, Color color_underline, int direction, Icon icon) {
		super(1,direction, text, icon);
		this.color_underline = color_underline;
		setForeground(ASGUI.COLOR_TEXT);
		setTransparentBackground(true,true);
		setTransparentBackgroundHovered(true);
		setFocusPainted(false);
	    setOpaque(false);
	    setContentAreaFilled(false);
	    setBorderPainted(false);
	    setFocusable(false);
	    setCursor(new Cursor(Cursor.HAND_CURSOR));
	    setBorder(new EmptyBorder(0, 0, 0, 0));
	    setMargin(new Insets(7, 15, 7, 15));
	    
	    ASGUI.setComponentFont(this,3,Font.PLAIN,1);
	}
	
	@Override
	public void setSelected(boolean b) {
		this.selected=b;
		// A hovered button keeps its current foreground; the selection color is applied only when
		// the pointer is not over it.
		if (!this.hovered) {
			this.setForeground(b ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
		}
		this.setBorderPainted(b);
		ASGUI.setComponentFont(this,ASGUI.getFontName(3),b ? Font.BOLD : Font.PLAIN,0);
		this.invalidate();
		this.repaint();
	}
	public void setActive(boolean active) {
		this.setForeground(active ? ASGUI.COLOR_TEXT : ASGUI.COLOR_TEXT_INACTIVE);
		// The effective icon is cast to ASMaterialIcon so its name and size can rebuild it in the
		// enabled or disabled variant; the rebuild is skipped when no icon is set.
		ASMaterialIcon icon = ((ASMaterialIcon) this.getIconEffective());
		if (this.getIcon() != null) {
			this.setIcon(active ? ASGUI.getMatIcon(icon.name, icon.size) : ASGUI.getMatIconDisable(icon.name, icon.size));
		}
		this.setTransparentBackground(true, true);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (this.color_underline != null) {
			if (selected || hovered) {
				FontMetrics fontMetrics = g.getFontMetrics(getFont());
				// Width covers the text, plus 40 px when an icon is shown, plus the trailing text
				// and a 10 px gap; e.g. 60 px of text with an icon gives 100.
				int w = fontMetrics.stringWidth(this.getTextEffective()) + (this.getIconEffective() != null ? 40 : 0) + (this.getTrailingText() != null ? fontMetrics.stringWidth(this.getTrailingText()) + 10 : 0);
				g.setColor(selected ? this.color_underline : ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				// The 1 px line is centered and sits two pixels above the bottom edge; for a 140
				// px wide button and w = 100 it starts at x = 20.
				g.fillRect((this.getWidth() - w) / 2, this.getHeight() - 2, w, 1);
			}
		}
	}	
}
