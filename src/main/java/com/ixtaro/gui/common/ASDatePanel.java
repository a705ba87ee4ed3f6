/*
 * Provides a read-only date field with a picker button. Clicking the field or the button opens a
 * modal picker dialog. Confirming the dialog writes the picked date back through setDate, which
 * updates the model and the text and then runs the optional change callback.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JPanel;

import org.jdatepicker.impl.JDatePanelImpl;
import org.jdatepicker.impl.UtilDateModel;

public class ASDatePanel extends ASPanel implements ActionListener {

	private static final long serialVersionUID = -2077715122393997340L;

	/**
	 * Owner for the picker dialog; may be null, in which case the dialog falls back to the main
	 * window.
	 */
	Window _parent;

	/**
	 * Holds the committed date; the text field only mirrors it.
	 */
	UtilDateModel model;
	ASTextField tf_date;
	ASButton b_prompt;

	/**
	 * Optional; when non-null it runs after every setDate, including the one at the end of
	 * construction.
	 */
	Runnable dateChangedCallback;

	public ASDatePanel(Window parent, Date date) {
		this(parent, date, null);
	}

	public ASDatePanel(Window parent, Date date, Runnable dateChangedCallback) {
		super(new GridBagLayout());
		this._parent = parent;
		this.dateChangedCallback = dateChangedCallback;
		this.model = new UtilDateModel();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100.0;

		// The text field takes weight 100 against the button's 1, so extra width goes almost
		// entirely to the field.
		c.weightx = 100.0;
		this.add(this.tf_date = new ASTextField(), c);
		this.tf_date.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				promptDate();
			}
		});
		// Not editable, so the date can only change through the picker or setDate.
		this.tf_date.setEditable(false);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(this.b_prompt = new ASButton(ASGUI.getMatIcon("date_range")),
				c);
		this.b_prompt.setTransparentBackground(true);
		this.b_prompt.addActionListener(this);
		// Fixes the panel at 200 px wide and keeps its preferred height.
		ASGUI.setComponentDimensions(this, 200, this.getPreferredSize().height);
		// Runs last so the text field exists before setDate writes to it; this also fires the
		// callback once during construction.
		this.setDate(date);
	}

	public Date getDate() {
		return this.model.getValue();
	}

	/**
	 * A null date becomes the current time, so the model never holds null after this call. The
	 * model and the text are both updated before the callback runs, so the callback sees
	 * consistent state. For example, a date on 5 March 2024 is shown as 2024-03-05.
	 */
	public void setDate(Date date) {
		if (date == null) {
			date = ASUtil.now();
		}
		this.model.setValue(date);
		this.tf_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
		if (this.dateChangedCallback != null) {
			this.dateChangedCallback.run();
		}
	}

	/**
	 * The dialog is modal and shows itself from its constructor, so this call returns only after
	 * the user closes it; its result is applied inside the dialog, not returned here. The picker
	 * starts at the current time.
	 */
	public void promptDate() {
		ASDateInputDialog dialog = new ASDateInputDialog(this._parent,
				ASUtil.now());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.promptDate();
	}

	/**
	 * Edits a private temporary model so that picker changes reach the outer panel only when OK is
	 * pressed.
	 */
	private class ASDateInputDialog  extends ASDialog
			implements KeyListener, ActionListener {

		
		private static final long serialVersionUID = -8548100608844146076L;
		
		UtilDateModel tmp_model = new UtilDateModel();
		private ASButton b_ok;
		private ASButton b_cancel;

		public ASDateInputDialog(Window parent, Date date) {
			// A null parent falls back to the main window.
			super(parent != null ? parent : ASWindow.getWindow(), "Enter date:");
			this.tmp_model.setValue(date);
			
			this.setModal(true);
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

			ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100;
			this.getContentPane().addKeyListener(this);
			// The decoration is kept in wd so that setTitle and closeDialog on ASDialog can reach
			// it.
			this.wd = ASWindowDecoration.apply(this, p_content, c);
		
			// Date picker
			c.weighty = 100;
			Properties props = new Properties();
			props.put("text.today", "Today");
			props.put("text.month", "Month");
			props.put("text.year", "Year");

			JDatePanelImpl datePanel;
			p_content.add(datePanel = new JDatePanelImpl(this.tmp_model, props), c);
			// Buttons
			JPanel p_buttons = new ASPanel();
			this.b_ok = new ASButton("OK");
			this.b_ok.setBackground(ASGUI.COLOR_OK);
			this.b_ok.addActionListener(this);
			ASGUI.setComponentDimensions(this.b_ok, 120, 24);

			this.b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
			this.b_cancel.addActionListener(this);
			ASGUI.setComponentDimensions(this.b_cancel, 120, 24);
			// Button order is swapped on Mac so Cancel appears before OK.
			if (ASUtil.isMac()) {
				p_buttons.add(this.b_cancel);
				p_buttons.add(this.b_ok);
			} else {
				p_buttons.add(this.b_ok);
				p_buttons.add(this.b_cancel);
			}

			// The picker row gets vertical weight 100 and the buttons 1, so the picker absorbs
			// extra height.
			c.weighty = 1;
			c.gridheight = GridBagConstraints.REMAINDER;
			c.insets = new Insets(5, 10, 5, 10);

			p_content.add(p_buttons, c);
			// Because the dialog is modal, showing it here blocks the constructor until the dialog
			// closes.
			this.placeAndShow(300, 250, true);
		}

		@Override
		protected boolean isProgressDialog() {
			return false;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter acts as OK by clicking the button, so the same commit path runs; Escape closes
			// without committing.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				this.b_ok.doClick();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				this.setVisible(false);
				this.dispose();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		/**
		 * Both buttons close and dispose the dialog; only OK copies the picked date to the outer
		 * panel.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == this.b_ok) {
				ASDatePanel.this.setDate(this.tmp_model.getValue());
			} else if (e.getSource() == this.b_cancel) {
			}
			this.setVisible(false);
			this.dispose();
		}

	}
}
