package com.ixtaro.gui;

import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Asks for the multi factor authentication code the workspace sent the user;
 * the code typed is read with {@link #getResult()}, null when cancelled.
 */
public class ASMultiFactorAuthenticationDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = -6529381093563306218L;

	private static String _result;

	ASTextField tf_code;
	ASButton b_ok;
	ASButton b_cancel;

	public ASMultiFactorAuthenticationDialog(String prompt) {
		super(ASWindow.getWindow(), "Multi factor authentication");

		_result = null;

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);

		c.insets = new Insets(20, 20, 10, 20);
		p_content.add(new ASLabel(prompt + ":", SwingConstants.CENTER), c);

		c.insets = new Insets(1, 100, 10, 100);
		p_content.add(tf_code = new ASTextField(), c);
		tf_code.setHorizontalAlignment(SwingConstants.CENTER);
		tf_code.enlarge();
		tf_code.addKeyListener(this);

		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p_content.add(new ASLabel(""), c);

		JPanel p_buttons = new ASPanel();
		b_ok = new ASButton("OK");
		b_ok.setBackground(ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_ok, 125, 30);
		b_ok.addActionListener(this);
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		b_cancel.addActionListener(this);
		p_buttons.add(b_ok);
		p_buttons.add(b_cancel);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.insets = new Insets(10, 10, 5, 10);
		p_content.add(p_buttons, c);

		placeAndShow(420, 220, false);
	}

	/**
	 * @return The code entered in the last dialog, null if cancelled.
	 */
	public static String getResult() {
		return _result;
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			b_ok.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			b_cancel.doClick();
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
		if (e.getSource() == b_ok) {
			String code = tf_code.getText().trim();
			if (code.length() == 0) {
				return;
			}
			_result = code;
		}
		setVisible(false);
		dispose();
	}

}
