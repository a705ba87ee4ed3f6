/*
 * Asks the user whether to install a newer public version and exposes the answer as three public
 * flags, update_do, remind_later and skip_version, all false until the user acts. The constructor
 * builds and shows the modal dialog. Each button handler sets one flag and closes the dialog, and
 * callers read the flags afterwards. Closing the window or pressing Escape counts as remind later,
 * and Enter acts like Update now. The Do not ask me again checkbox writes straight to the
 * skip-update-check setting.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.worker.ASWorker;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

class ASAskUpdateDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = -200982801301603326L;
	ASButton b_changelog, b_update, b_remind_later, b_skip_version;
	ASCheckBox cb_not_ask_again;
	/**
	 * Set by the handlers below and read by the caller once the dialog has closed.
	 */
	public boolean update_do, remind_later, skip_version;

	public ASAskUpdateDialog() {

		super(ASWindow.getWindow(), "Update check");

		this.remind_later = false;
		this.skip_version = false;
		this.update_do = false;

		this.setModal(true);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.addWindowListener(new WindowAdapter() {
			// Closing from the title bar fires windowClosing but not actionPerformed, so this is
			// what marks that exit as remind later instead of leaving every flag false.
			public void windowClosing(WindowEvent e) {
				remind_later = true;
			};
		});

		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());

		p_content.addKeyListener(this);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;

		this.wd = ASWindowDecoration.apply(this, p_content, c);

		c.insets = new Insets(30, 20, 20, 20);
		// Shows the newest public version next to the version currently running, so the user can
		// compare them.
		p_content.add(new ASLabel("<html>There is a new version of ixtaro: v" + ASWorker.getPublicVersion() + " (you are on " + ASCommon.VERSION + ")</html>", SwingConstants.CENTER), c);
		c.insets = new Insets(1, 20, 10, 20);
		p_content.add(b_changelog = new ASButton("Changelog", ASGUI.getMatIcon("open_in_new")), c);
		b_changelog.setTransparentBackground(true);
		b_changelog.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_IXTARO));
		b_changelog.addActionListener(this);

		JPanel p_buttons = new ASPanel(new FlowLayout());
		b_update = new ASButton("Update now", ASGUI.getMatIcon("system_update_alt"));
		b_update.addActionListener(this);
		ASGUI.setComponentDimensions(b_update, 150, 30);
		b_remind_later = new ASButton("Remind me later", ASGUI.getMatIcon("access_time"), ASGUI.COLOR_ACTION);
		b_remind_later.addActionListener(this);
		b_skip_version = new ASButton("Skip this version", ASGUI.getMatIcon("clear"), ASGUI.COLOR_FAILED_BG);
		b_skip_version.addActionListener(this);

		p_buttons.add(b_update);
		p_buttons.add(b_remind_later);
		p_buttons.add(b_skip_version);

		c.weightx = 1;
		c.weighty = 1;
		p_content.add(p_buttons, c);

		c.gridheight = GridBagConstraints.REMAINDER;
		p_buttons = new ASPanel(new FlowLayout());
		// The initial tick state comes from the stored skip-update-check setting, with false
		// passed as the default.
		p_buttons.add(this.cb_not_ask_again = new ASCheckBox("Do not ask me again", ASGUI.getBoolSetting("skip-update-check", false)), c);
		this.cb_not_ask_again.addActionListener(this);
		p_content.add(p_buttons, c);

		this.placeAndShow(600, 250, false);

	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The changelog button opens the web page and returns early; it is the only action here
		// that keeps the dialog open.
		if (e.getSource() == this.b_changelog) {
			ASUtil.openURL(ASCommon.SUPPORT_URL + "/changelog");
			return;
		} else if (e.getSource() == this.cb_not_ask_again) {
			// Toggling the checkbox saves the setting as the string true or false, then falls
			// through like the buttons and closes the dialog with no flag set.
			ASGUI.setSetting("skip-update-check", this.cb_not_ask_again.isSelected() ? "true" : "false");
		} else if (e.getSource() == this.b_update) {
			update_do = true;
		} else if (e.getSource() == this.b_remind_later) {
			remind_later = true;
		} else if (e.getSource() == this.b_skip_version) {
			skip_version = true;
		}
		this.setVisible(false);
		this.dispose();

	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// Enter goes through doClick, so the update path runs the same actionPerformed code as
			// a mouse click and sets update_do.
			this.b_update.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.remind_later = true;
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

}
