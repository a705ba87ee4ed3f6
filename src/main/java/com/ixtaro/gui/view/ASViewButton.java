/*
 * A tab-style button for switching views. The constructor fixes its look and height, and the
 * two-argument setSelected restyles it for the selected, unselected or minimized state. That
 * restyling covers the colours, a bold or plain font, and an icon tinted from icon_name.
 */
package com.ixtaro.gui.view;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.view.common.ASView;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;

public class ASViewButton extends ASButton{
	
	private static final long serialVersionUID = -773015193423579167L;
	private String icon_name;
	boolean inactive;

	public ASViewButton(String text, String icon_name, int font_increase) {
		// Starts with an empty placeholder icon; the two-argument setSelected replaces it with a
		// tinted icon built from icon_name.
		super(NORTH, RIGHT, " "+text, ASGUI.getEmptyIcon());
		this.icon_name = icon_name;
		this.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		this.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		setTransparentBackground(false);
		this.setFocusPainted(false);
		setBorderPainted(true);
		setBorder(BorderFactory.createEmptyBorder());
		setFocusable(false);
		
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setMargin(new Insets(7, 10, 7, 1));
		// The font is applied before the next line reads the preferred width, so the width matches
		// the final font.
		ASGUI.setComponentFont(this, ASGUI.getFontName(3), Font.PLAIN, font_increase);
		// Width follows the text, while height is pinned to the view tab area height so every tab
		// lines up.
		ASGUI.setComponentDimensions(this, this.getPreferredSize().width, ASView.TABAREA_HEIGHT);
		setSelected(false);
	}
	
	/**
	 * Keeps the leading space that the constructor also adds, so text set later is spaced from the
	 * icon the same way.
	 */
	public void setText(String text) {
		super.setText(" "+text);
	}

	public void setSelected(boolean selected, boolean minimized) {
		this.selected = selected;
		this.hovered = false;
		if (selected) {
			this.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
			setBackground(ASGUI.COLOR_BACKGROUND);
		}
		else {
			// The minimized flag only matters for an unselected button: it keeps the active text
			// colour, while the background is the same shaded one either way.
			if (minimized) {
				this.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
				setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
			}
			else {
				this.setForeground(ASGUI.COLOR_TEXT);
				setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
			}
		}
		// Passes 0 as the size increase, so the font is rebuilt without the constructor's
		// font_increase.
		ASGUI.setComponentFont(this, ASGUI.getFontName(3), (selected ? Font.BOLD : Font.PLAIN), 0);
		
		this.setIcon(ASGUI.getMatIcon(icon_name, (selected ? ASGUI.COLOR_TEXT_HOVERED : ASGUI.COLOR_TEXT_INACTIVE)));
		// Invalidating before repainting lets the layout pick up the width change from switching
		// between bold and plain.
		this.invalidate();
		this.repaint();
	}

}
