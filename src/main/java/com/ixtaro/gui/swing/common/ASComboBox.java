package com.ixtaro.gui.swing.common;

import com.ixtaro.gui.swing.ASWindow;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxUI;

public final class ASComboBox extends JComboBox {

	private static final long serialVersionUID = -3114198291125854176L;

	public ASComboBox(){
        super();
        this.configure();
    }
 
    public ASComboBox(ComboBoxModel cm) {
        super(cm);
        this.configure();
    }
 
    public ASComboBox(final Object[] items) {
        super(items);
        this.configure();
    }
     
    private void configure() {
    	this.setOpaque(false);
    	this.setForeground(ASWindow.colorTextMuted);
    	((JTextField)this.getEditor().getEditorComponent()).setOpaque(false);
        this.setRenderer(new ComboRenderer(this));
        this.setBorder(BorderFactory.createLineBorder(ASWindow.colorBorder));
        this.setUI(new ASComboBoxUI(this));
    }

	public static class ASComboBoxUI extends BasicComboBoxUI {

		public ASComboBoxUI(ASComboBox asComboBox) {
		}
		
	    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
	    	g.setColor(ASWindow.colorText);
	    	super.paintCurrentValue(g, bounds, hasFocus);
	    }
		public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
			g.setColor(ASWindow.colorFieldBackground);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		protected JButton createArrowButton() {
			ASButton b = new ASButton(ASWindow.getIcon("arrow_drop_down",32));
			b.setIconOnly(true);
			return b;
		}

	}
}
