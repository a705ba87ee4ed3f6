package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Introduction to the desktop app, shown after the first login and from the
 * account menu ("About").
 */
public class ASIntroDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = 4475862315810723408L;

	private static final String SETTING_SEEN = "intro-seen";

	ASButton b_ok;

	public ASIntroDialog() {
		super(ASWindow.getWindow(), "Welcome to ixtaro");

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);
		p_content.addKeyListener(this);

		c.insets = new Insets(25, 20, 5, 20);
		p_content.add(new ASLabel(ASGUI.getIxtaroImage("logo_20_wot"), SwingConstants.CENTER), c);
		c.insets = new Insets(1, 20, 15, 20);
		p_content.add(new ASLabel("Version " + ASCommon.VERSION, ASGUI.COLOR_TEXT_INACTIVE, SwingConstants.CENTER), c);

		c.insets = new Insets(5, 30, 5, 30);
		p_content.add(createTopic("upload", "Work",
				"Download, upload, transfer and publish files between your computer, shares and workspace storage. Drop files on ixtaro to get started."), c);
		p_content.add(createTopic("list", "Monitor",
				"Follow your jobs and deliveries as they run: pause, resume, retry and view their logs."), c);
		p_content.add(createTopic("video_library", "Vault",
				"Browse titles and media in your workspace, filter them by tags, order and deliver."), c);
		p_content.add(createTopic("account_circle", "Account",
				"Settings, updates, support and this introduction are found in the account menu, upper right."), c);

		c.weighty = 100;
		p_content.add(new ASLabel(""), c);

		JPanel p_buttons = new ASPanel();
		b_ok = new ASButton("GOT IT");
		b_ok.setBackground(ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_ok, 125, 30);
		b_ok.addActionListener(this);
		p_buttons.add(b_ok);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.insets = new Insets(10, 10, 10, 10);
		p_content.add(p_buttons, c);

		// Shown once is seen
		ASGUI.setSetting(SETTING_SEEN, "true");

		placeAndShow(600, 480, false);
	}

	private ASPanel createTopic(String icon, String title, String text) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 2;
		c.insets = new Insets(2, 2, 2, 10);
		p.add(new ASLabel(ASGUI.getMatIcon(icon, ASGUI.COLOR_IXTARO_NEW, 24)), c);
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 100;
		c.insets = new Insets(2, 2, 1, 2);
		ASLabel l_title = new ASLabel(title, ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(l_title, (String) null, java.awt.Font.BOLD, 1);
		p.add(l_title, c);
		p.add(new ASLabel("<html>" + text + "</html>", ASGUI.COLOR_TEXT), c);
		return p;
	}

	/**
	 * @return Whether the introduction has been shown on this installation.
	 */
	public static boolean seen() {
		return ASGUI.getBoolSetting(SETTING_SEEN, false);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			b_ok.doClick();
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
		setVisible(false);
		dispose();
	}

}
