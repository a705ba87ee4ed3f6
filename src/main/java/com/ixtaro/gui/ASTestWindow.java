/*
 * Opens a standalone frame whose whole content pane holds one media list widget. The widget is
 * made checkable, with a header and a context menu, before build() is called. Closing the frame
 * ends the whole application.
 */
package com.ixtaro.gui;

import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.list.media.ASMediaListWidget;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;

public class ASTestWindow extends JFrame {

	private static final long serialVersionUID = 1420593417466491892L;

	public ASTestWindow() {
    ASGUI.applyStyle();
		
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.insets =  new Insets(0,0,0,0);

		c.weightx = 100.0;
  	c.gridwidth = GridBagConstraints.REMAINDER; // END ROW
  	c.weighty=100.0;
  	// REMAINDER in both directions plus the large weights and zero insets let the single widget
  	// fill the frame.
  	c.gridheight = GridBagConstraints.REMAINDER; // END ROW
  	
		ASMediaListWidget mlp;
  	getContentPane().add(mlp = new ASMediaListWidget(ASWindow.getWindow()),c);
  	mlp.setProperty(ASListWidget.PROP_CHECKABLE,true);
  	mlp.setProperty(ASListWidget.PROP_HEADER_DISPLAY,ASListWidget.PROP_HEADER_DISPLAY_SHOW);
  	mlp.setProperty(ASListWidget.PROP_CONTEXT_MENU,ASListWidget.PROP_CONTEXT_MENU_SHOW);
  	mlp.build();

  	getContentPane().setBackground(ASGUI.COLOR_BACKGROUND_WINDOW);
		// Closing this frame exits the JVM, not just the window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(1024,700));
		toFront();
		setVisible(true);

	}

}
