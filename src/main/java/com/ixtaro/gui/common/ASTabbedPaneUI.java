/*
 * Look and feel for ASTabbedPane: fixed 28 px tabs, zero insets, no content border, and a paintTab
 * that fills each tab with the selected or normal color, then draws its icon, title and optional
 * trailing title from the pane. Each painted tab adds its width to tab_area_width, which only
 * resetTabAreaWidth clears, so a caller must reset it before a paint pass to read one pass's
 * total.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * AS styled Tabbed Pane.
 */
public class ASTabbedPaneUI extends BasicTabbedPaneUI {
	
	ASTabbedPane tp;
	
	public ASTabbedPaneUI( ASTabbedPane tp ) {
		this.tp = tp;
	}
	
	int tab_area_width;
	
	public void resetTabAreaWidth() {
		tab_area_width = 0;
	}
	public int getTabAreaWidth() {
		return tab_area_width;
	}
	
	@Override
	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
		// Adds 20 px of padding, plus 12 px when tab closing is on, to make room for the close
		// strip that the pane tests in mouseReleased.
		return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + 20 + ( tp.isTabCloseEnabled() ? 12 : 0 );
	}
	
	@Override
	protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
		return 28;
	}
	
	protected Color getSelectedTabColor() {return ASGUI.COLOR_BACKGROUND_HIGHLIGHTED;}
	protected Color getTabColor() {return ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE;}
	protected Color getTabareaBackgroundColor() {return ASGUI.COLOR_BACKGROUND_SHADED;}
	

	@Override
	protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect,
			Rectangle textRect) {
		
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);		
		Rectangle tabRect = rects[tabIndex];
		Icon icon = getIconForTab(tabIndex);
		tab_area_width += tabRect.width;
		boolean selected = tabIndex == tp.getSelectedIndex(); 
		g.setColor(tabIndex == tp.getSelectedIndex() ? getSelectedTabColor() : getTabColor());
		g.fillRect(tabRect.x,tabRect.y,tabRect.width,tabRect.height);
		if (icon != null) {
			// The icon's top sits 7 px above the tab's vertical center, which is 7 px below the
			// top at the fixed 28 px height.
			icon.paintIcon(tp, g, tabRect.x + 6, tabRect.y + (tabRect.height / 2) - 7);
		}
		if (tp.isEnabledAt(tabIndex)) {
			g.setColor(selected ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT_DISABLED);
		} else {
			g.setColor(ASGUI.COLOR_TEXT_SUBTLE);
		}
		Font f = new Font(ASGUI.getFontName(3),
				selected ? Font.BOLD : Font.PLAIN, ASGUI.scale(12));
		g.setFont(f);
		// The title starts 10 px in, or 27 px when an icon occupies the left side; the baseline is
		// half the height plus 5, i.e. 19 px below the tab top.
		g.drawString(tp.getTitleAt(tabIndex), tabRect.x + 10 + (icon != null ? 17 : 0), tabRect.y + 5 + (tabRect.height / 2));				
		String trailing_text = tp.getTrailingTextAt(tabIndex);
		if ( trailing_text != null ) {
			FontMetrics metrics = g.getFontMetrics(f);
			// The title is measured in the title font so the smaller trailing text can start 3 px
			// after it.
			Rectangle2D bounds = metrics.getStringBounds(tp.getTitleAt(tabIndex),g);
			g.setColor( tp.getTrailingTitleForeground() );
			g.setFont(new Font(ASGUI.getFontName(3),
					selected ? Font.BOLD : Font.PLAIN, ASGUI.scale(11)));
			g.drawString(trailing_text, tabRect.x + 10 + (icon != null ? 17 : 0) + (int) bounds.getWidth() + 3, tabRect.y + 5 + (tabRect.height / 2));				
		}
		
	}
	
	
	/* Hide content borders */
    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {}    
    
	protected Insets getTabInsets(int tabPlacement) {
		return new Insets( 0, 0, 0, 0 );
	}
	
    @Override
    protected Insets getSelectedTabPadInsets(int tabPlacement) {
        return new Insets(0, 0, 0, 0);
    }
    
    @Override
    protected Insets getTabAreaInsets(int tabPlacement) {
    	return new Insets(0, 0, 0, 0);
    }
    
    @Override
    protected Insets getContentBorderInsets(int tabPlacement) {
    	return new Insets( 0, 0, 0, 0);
    }
}
