/*
 * Wraps a component, usually a label, in a row that shows a copy icon while the pointer is over
 * the row; pressing the icon copies the component's text and shows a notification. The weight
 * controls how much width the content takes next to an optional tail component and a trailing
 * filler. addMouseListener is overridden so that any listener added to the panel also reaches the
 * child components.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ASCopyToClipboardPanel extends ASPanel {
	private static final long serialVersionUID = -789901833346044475L;

	JComponent content;
	ASLabel l_icon;
	ASLabel l_filler;

	public ASCopyToClipboardPanel(JComponent content) {
		this(content, null, 1);
	}
	public ASCopyToClipboardPanel(JComponent content, int weight) {
		this(content, null, weight);
	}
	
	public ASCopyToClipboardPanel(JComponent content, JComponent tail) {
		this(content, tail, 1);
	}

	public ASCopyToClipboardPanel(JComponent content, JComponent tail, int weight) {
		super(new GridBagLayout());
		this.content = content;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weightx = weight;
		add(content, c);
		c.weightx = 1;

		if(tail != null) {
			add(tail, c);
		}
		// At weight 100 the icon ends the row and no filler is added.
		if(weight == 100) {
			c.gridwidth = GridBagConstraints.REMAINDER;
		}
		add(l_icon = new ASLabel(ASGUI.getMatIcon("content_copy", ASGUI.COLOR_TEXT, 12)), c);
		l_icon.setVisible(false);
	    l_icon.addMouseListener(new MouseAdapter() {  
	      public void mousePressed(MouseEvent e) {  
	    	  copyToClipboard();
	      }  
	    }); 
	    // The filler takes the remaining weight; at weight 1 it gets 100, so the content stays
	    // compact and the icon sits right after it.
	    if(weight < 100) {
			c.weightx = 101-weight;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add((l_filler = new ASLabel("")), c);
	    }
		// Goes through the overridden addMouseListener, so moving onto the content or the icon
		// also fires mouseEntered and keeps the icon visible.
		this.addMouseListener(new MouseAdapter() {
		      public void mouseEntered(MouseEvent e) {  
		    	  l_icon.setVisible(true);
		      }  
		      public void mouseExited(MouseEvent e) {  
		    	  l_icon.setVisible(false);
		      }  
		});
	}

	/**
	 * Registers the listener on the panel and on each child, so hover and click handling covers
	 * the whole row.
	 */
	public synchronized void addMouseListener(MouseListener l) {
		super.addMouseListener(l);
		this.content.addMouseListener(l);
		this.l_icon.addMouseListener(l);
		if(this.l_filler != null) {
			this.l_filler.addMouseListener(l);
		}
	}

	/**
	 * Only a JLabel's text or a JProgressBar's string is copied; any other content copies the
	 * empty string.
	 */
	private void copyToClipboard() {
		String text = "";
		if(content instanceof JLabel) {
			text = ((JLabel) content).getText();
		} else if(content instanceof JProgressBar) {
			text = ((JProgressBar) content).getString();
		}
		ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Copied '"+ASUtil.copyToClipboard(text)+"' to clipboard."); 
	}
}
