/*
 * Modal dialog that changes no password itself: it tells a logged-in user to use the website's
 * user menu and closes on OK, Enter or Escape. Without a user code it shows a login message and
 * returns before any content is built or shown.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ASChangePasswordDialog extends ASDialog implements KeyListener, ActionListener {
	private static final long serialVersionUID = -1198819902085922818L;
	ASButton b_ok;
	/**
	 * Reset to false on each constructor call; nothing in this class sets it to true.
	 */
	public static boolean _was_changed;

	public ASChangePasswordDialog(String title) {
		this(title, null);
	}

	public ASChangePasswordDialog(String title, String current_password) {
		super(ASWindow.getWindow(), title);

		this.setModal(true);

		_was_changed = false;

		// Checked before any layout, so a logged-out user sees only the message.
		if (ASCommon.getUserCode() == null) {
			ASOptionPane.showMessageDialog(this, "Please login first!");
			return;
		}
		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		this.wd = ASWindowDecoration.apply(this, p_content, c);

		p_content.addKeyListener(this);

		c.weightx = 100;
		c.insets = new Insets(20, 10, 10, 10);
		p_content.add(new ASLabel("To change your current password, logon to ixtaro.io and choose "), c);
		c.insets = new Insets(1, 10, 10, 10);
		p_content.add(new ASLabel("'Change password' option from the user menu in upper right corner."), c);

		// This empty label with weight 100 absorbs the spare height, which pushes the button row
		// to the bottom.
		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p_content.add(new ASLabel(""), c);

		JPanel p_buttons = new ASPanel();
		b_ok = new ASButton("OK");
		ASGUI.setComponentDimensions(b_ok, 125, 30);
		b_ok.addActionListener(this);
		b_ok.setBackground(ASGUI.COLOR_OK);
		p_buttons.add(b_ok);

		c.gridheight = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10, 10, 5, 10);
		c.weighty = 1;

		p_content.add(p_buttons, c);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

			}
		});

		this.placeAndShow(480, 270, false);

	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter clicks OK, whose handler only disposes the dialog, so Enter and Escape both just
		// close it.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			this.b_ok.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.dispose();
		}

	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.dispose();

	}

}
