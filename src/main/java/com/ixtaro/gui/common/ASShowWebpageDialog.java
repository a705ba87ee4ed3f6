package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows a web page; links open in the browser.
 */
public class ASShowWebpageDialog extends ASDialog implements KeyListener, ActionListener, HyperlinkListener {

	private static final long serialVersionUID = -8019573520934873329L;

	JEditorPane ep;
	ASButton b_close;

	public ASShowWebpageDialog(String title, final String url) {
		super(ASWindow.getWindow(), title);

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);
		p_content.addKeyListener(this);

		ep = new JEditorPane();
		ep.setContentType("text/html");
		ep.setEditable(false);
		ep.setBackground(Color.WHITE);
		ep.setForeground(Color.BLACK);
		ep.setMargin(new Insets(2, 5, 2, 5));
		ep.setText("<html><body>Loading " + url + "...</body></html>");
		ep.addHyperlinkListener(this);
		ep.addKeyListener(this);

		c.weighty = 100;
		p_content.add(new ASScrollPane(ep, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true), c);

		JPanel p_buttons = new ASPanel();
		b_close = new ASButton("Close", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_close, 100, 26);
		b_close.addActionListener(this);
		p_buttons.add(b_close);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.insets = new Insets(2, 5, 2, 5);
		p_content.add(p_buttons, c);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ep.setPage(url);
				} catch (IOException e) {
					ASCommon.warning(e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ep.setText("<html><body>Could not load " + url + ", please open it in the browser.</body></html>");
						}
					});
				}
			}
		}).start();

		placeAndShow(900, 700, true);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			ASUtil.openURL(e.getURL() != null ? e.getURL().toString() : e.getDescription());
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dispose();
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
