/*
 * Shows RTF document text read-only in a modal dialog and records whether the user pressed the
 * approve button. approveDocument builds the dialog and then reads the static _approved flag. The
 * constructor resets that flag to false, and only the approve button sets it to true. If the RTF
 * cannot be parsed, the constructor warns and returns before the dialog is laid out or shown, so
 * the caller gets false. Closing the window, pressing Escape or pressing reject also leaves it
 * false.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class ASApproveDocumentDialog extends ASDialog implements KeyListener, ActionListener {
	private static final long serialVersionUID = -3006228476868355515L;
	JEditorPane ep;
	JScrollPane sp_ep;
	ASButton b_approve, b_decline;
	/**
	 * Static so approveDocument can read the outcome after the instance is disposed; it is
	 * therefore shared by every instance, and only the latest dialog's answer is kept.
	 */
	static boolean _approved;

	public ASApproveDocumentDialog(String title, String rtf_data) {
		super(ASWindow.getWindow(), title);

		_approved = false;

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		this.wd = ASWindowDecoration.apply(this, p_content, c);

		p_content.addKeyListener(this);

		// Editor
		RTFEditorKit rtf = new RTFEditorKit();
		ep = new JEditorPane();
		ep.setEditorKit(rtf);
		try {
			// Parses the whole string into the editor's document at offset 0; any parse or I/O
			// error lands in the catch below.
			rtf.read(new StringReader(rtf_data), ep.getDocument(), 0);
		} catch (Exception e) {
			ASCommon.warning(e);
			ASOptionPane.showMessageDialog(this, "Could not display document!", "Approve NDA", JOptionPane.WARNING_MESSAGE);
			// Returning here skips placeAndShow, so the dialog never appears and _approved keeps
			// the false set above.
			return;
		}
		ep.setBackground(Color.WHITE);
		ep.setForeground(Color.BLACK);
		ep.setMargin(new Insets(2, 5, 2, 5));
		ep.setEditable(false);

		// Weight 100 here against 1 for the button row gives nearly all spare height to the
		// document, e.g. 101 extra pixels split about 100 to 1.
		c.weighty = 100;
		sp_ep = new ASScrollPane(ep, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true);
		p_content.add(sp_ep, c);

		JPanel p_buttons = new ASPanel();
		b_approve = new ASButton("I approve NDA");
		b_approve.setBackground(ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_approve, 200, 26);
		b_approve.addActionListener(this);
		b_decline = new ASButton("I reject NDA", ASGUI.COLOR_ACTION);
		ASGUI.setComponentDimensions(b_decline, 200, 26);
		b_decline.addActionListener(this);
		// On macOS the reject button is placed to the left of approve; on other systems approve
		// comes first.
		if (ASUtil.isMac()) {
			p_buttons.add(b_decline);
			p_buttons.add(b_approve);
		} else {
			p_buttons.add(b_approve);
			p_buttons.add(b_decline);
		}

		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 1;
		c.insets = new Insets(2, 5, 2, 5);
		p_content.add(p_buttons, c);

		this.setIconImage(ASGUI.getMatIcon("subject").getImage());

		this.placeAndShow(900, 700, true);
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
		// Enter does nothing here; Escape disposes without touching _approved, which therefore
		// stays false.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {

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
		// Only the approve and reject buttons have this listener, so any other source here is the
		// reject button and counts as a refusal.
		if (e.getSource() == this.b_approve) {
			_approved = true;
			this.setVisible(false);
			this.dispose();
		} else {
			_approved = false;
			this.setVisible(false);
			this.dispose();
		}

	}

	public static boolean approveDocument(String title, String rtf_data) {
		// The flag is read as soon as the constructor returns, relying on the modal dialog to hold
		// the constructor until the user closes it.
		new ASApproveDocumentDialog(title, rtf_data);
		return _approved;
	}

}
