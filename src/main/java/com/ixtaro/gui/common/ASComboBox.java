/*
 * Swing combo box in the application's colours. Each constructor runs configure, which makes the
 * box and its editor field transparent, sets the active text colour and a one-pixel highlighted
 * line border, and installs ASComboBoxUI. That UI paints the shown value in the active text colour
 * over a shaded fill, and uses a transparent ASButton with a drop-down icon as the arrow.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class ASComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = -3114198291125854176L;

	public ASComboBox(){
        super();
        this.configure();
    }
 
    public ASComboBox(ComboBoxModel<E> cm) {
        super(cm);
        this.configure();
    }
 
    public ASComboBox(final E[] items) {
        super(items);
        this.configure();
    }
     
    private void configure() {
    	this.setOpaque(false);
    	this.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
    	((JTextField)this.getEditor().getEditorComponent()).setOpaque(false);
        this.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
        this.setUI(new ASComboBoxUI(this));
    }

    /** Taller combo box with larger font, matching ASTextField.enlarge() */
    public void enlarge() {
        // Keeps the current preferred width and fixes the height at 23 pixels.
        ASGUI.setComponentDimensions(this, getPreferredSize().width, 23);
        ASGUI.setComponentFont(this, null, -1, 2);
    }

    /** Callers also add items of other types than E, e.g. a placeholder String */
    @SuppressWarnings("unchecked")
    @Override
    public void addItem(Object item) {
        // The cast to E is unchecked and erased at runtime, so a non-E item such as a String goes
        // into the model without an error.
        super.addItem((E) item);
    }

	public static class ASComboBoxUI extends BasicComboBoxUI {

		public ASComboBoxUI(ASComboBox<?> asComboBox) {
		}
		
	    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
	    	g.setColor(ASGUI.COLOR_TEXT_ACTIVE);
	    	super.paintCurrentValue(g, bounds, hasFocus);
	    }
		/**
		 * Fills the whole value area with one colour and does not call the superclass, so focus
		 * never changes the background.
		 */
		public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
			g.setColor(ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		protected JButton createArrowButton() {
			ASButton b = new ASButton(ASGUI.getMatIcon("arrow_drop_down", 32));
			b.setTransparentBackground(true);
			return b;
		}

	}
}
