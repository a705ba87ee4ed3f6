/*
 * Draws tabs as flat filled rectangles. The selected tab is filled with the mid surface color and
 * the others with the dark surface color. After the last tab, the rest of the strip is filled dark
 * up to the host's width. Selection, enabled state, tab count, width and titles are all read from
 * the TabHost given to the constructor. Each tab is 10 pixels wider than the basic size and a
 * fixed 28 pixels tall. The content border and every inset are zero, so the content meets the tabs
 * directly.
 */
package com.ixtaro.gui.swing.common;

import com.ixtaro.gui.swing.ASWindow;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ASTabbedPaneUI extends BasicTabbedPaneUI {

	public ASTabbedPaneUI(TabHost tabHost) {
		tabs = tabHost;
	}

	@Override
	protected int calculateTabWidth(int tabPlacement, int tabIndex,
			FontMetrics metrics) {
		// A basic width of 60 becomes 70, which leaves room for the 10-pixel left text margin.
		int width = super.calculateTabWidth(tabPlacement, tabIndex, metrics) + 10;
		return width;
	}

	@Override
	protected int calculateTabHeight(int tabPlacement, int tabIndex,
			int fontHeight) {
		// The height ignores the font size, so every tab is 28 pixels tall.
		return 28;
	}

	private int totalTabWidth;
	@Override
	protected void paintTab(Graphics g, int tabPlacement,
			Rectangle[] rects, int tabIndex, Rectangle iconRect,
			Rectangle textRect) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
         Rectangle rect = rects[tabIndex];
         Icon icon = this.getIconForTab(tabIndex);
         totalTabWidth += rect.width;
         // Compares against the host's selected index rather than the pane's own state.
         boolean isSelected = tabIndex == tabs.getSelectedIndex();
         
         // Change color depending of state
         if(tabIndex == tabs.getSelectedIndex()){
        	 g.setColor(ASWindow.colorSurfaceMid);
         }else{
        	 g.setColor(ASWindow.colorSurfaceDark);
         }
         g.fillRect(rect.x, rect.y, rect.width, rect.height);
         
         // Fill excess tab area
         if(tabIndex==tabs.getTabCount()-1){
        	 g.setColor(ASWindow.colorSurfaceDark);
             // Fills from the last tab's right edge to the host's width. For example, a host 500
             // wide and a last tab at x=300 with width 80 get a 120-pixel dark strip.
             g.fillRect(rect.x+rect.width, rect.y, tabs.getWidth()-(rect.x+rect.width), rect.height);
         }

        if(icon!=null){
        	// The icon goes 6 pixels in from the left, with its top 7 pixels above the tab's
        	// middle, which is y+7 for a 28-pixel tab.
        	icon.paintIcon(tabs, g, rect.x + 6, 
        		rect.y + rect.height/2 - 7);
        }
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
        if(tabs.isEnabledAt(tabIndex)) {
        	// Enabled tabs use normal text when selected and muted text otherwise. Disabled tabs
        	// use the disabled color whether or not they are selected.
        	g.setColor(isSelected ? ASWindow.colorText : ASWindow.colorTextMuted);
        } else {
        	g.setColor(ASWindow.colorTextDisabled);
        }
        
        g.setFont(new Font(ASWindow.getFontName(3), isSelected ? Font.BOLD : Font.PLAIN, 13));
        int shifter = 0;
        // The 17-pixel shift moves the title past the icon, so with an icon the text starts at
        // x+27 instead of x+10.
        if(icon!=null)shifter+=17;
        // The baseline is 5 pixels below the middle, which is y+19 for the 28-pixel tab.
        g.drawString(tabs.getTitleAt(tabIndex), 
        		rect.x + 10 + shifter, 
        		rect.y + 5 + rect.height/2);
	}

	protected void paintContentBorder(Graphics g, int tabPlacement,
			int selectedIndex) {
		// no content border
	}
	protected Insets getSelectedTabPadInsets(int tabPlacement) {
		return new Insets(0,0,0,0);
	}
	protected Insets getTabAreaInsets(int tabPlacement) {
		return new Insets(0,0,0,0);
	}
	protected Insets getContentBorderInsets(int tabPlacement) {
		return new Insets(0, 0, 0, 0);
	}

	private TabHost tabs;
}
