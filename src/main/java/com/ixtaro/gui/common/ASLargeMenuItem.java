/*
 * Menu item whose every constructor passes its arguments to JMenuItem and then calls initMenuItem.
 * That call sets a margin of 4 pixels top and bottom and 6 left and right, the hovered text color
 * and the ASGUI font, whichever constructor is used.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public class ASLargeMenuItem extends JMenuItem{
	
	private static final long serialVersionUID = 7333924489919837818L;

	public ASLargeMenuItem(){
		super();
		this.initMenuItem();
	}

	public ASLargeMenuItem(Icon icon){
		super(icon);
		this.initMenuItem();
	}

	public ASLargeMenuItem(String text){
		super(text);
		this.initMenuItem();
	}

	public ASLargeMenuItem(Action a){
		super(a);
		this.initMenuItem();
	}
	
	public ASLargeMenuItem(String text, Icon icon){
		super(text, icon);
		this.initMenuItem();
	}
	
	public ASLargeMenuItem(String text, int mnemonic){
		super(text, mnemonic);
		this.initMenuItem();
	}
	
	private void initMenuItem(){
		// Set up margin for larger feeling MenuItem
		this.setMargin(new Insets(4, 6, 4, 6));
		// Set up Ixtaro hovered text color
		Color color_text = ASGUI.COLOR_TEXT_HOVERED;
		// The item's normal foreground uses COLOR_TEXT_HOVERED, unlike ASLargeMenu, which uses
		// COLOR_TEXT.
		this.setForeground(color_text);
		// Set up Ixtaro font
		ASGUI.setComponentFont(this, null, -1, 2);
	}

}
