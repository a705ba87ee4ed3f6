/*
 * Menu whose every constructor passes its arguments to JMenu and then calls initASMenu. That call
 * gives the menu the ASGUI.COLOR_TEXT foreground and the font set by ASGUI.setComponentFont,
 * whichever constructor is used.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JMenu;

public class ASLargeMenu extends JMenu{
	
	private static final long serialVersionUID = 6119042709947276154L;
	
	public ASLargeMenu(){
		super();
		this.initASMenu();
	}
	
	public ASLargeMenu(String text){
		super(text);
		this.initASMenu();
	}
	
	public ASLargeMenu(Action a){
		super(a);
		this.initASMenu();
	}
	
	public ASLargeMenu(String text, boolean b){
		super(text, b);
		this.initASMenu();
	}
	
	private void initASMenu(){
		// Set up Ixtaro default text color
		Color color_text = ASGUI.COLOR_TEXT;
		this.setForeground(color_text);
		// Set up Ixtaro font
		ASGUI.setComponentFont(this, null, -1, 2);
	}

}
