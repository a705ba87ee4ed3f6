package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows a text, produced by a (possibly slow) text generator on a background
 * thread, optionally with reload.
 */
public class ASShowTextDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = 6251839440193017862L;

	ASTextGenerator gen;
	ASTextArea ta;
	ASScrollPane sp_ta;
	ASButton b_close;
	ASButton b_reload;

	public ASShowTextDialog(String title, ASTextGenerator gen) {
		this(title, gen, true);
	}

	/**
	 * @param reloadable Whether the text can be generated anew (Reload button)
	 */
	public ASShowTextDialog(String title, ASTextGenerator gen, boolean reloadable) {
		super(ASWindow.getWindow(), title);
		this.gen = gen;

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);
		getContentPane().addKeyListener(this);

		ta = new ASTextArea();
		ta.setEditable(false);
		ta.setOpaque(true);
		ta.setBackground(Color.GRAY);
		ta.setForeground(Color.BLACK);
		ta.setMargin(new Insets(2, 5, 2, 5));
		ASGUI.setComponentFont(ta, ASGUI.getFontName(ASGUI.FONT_FIXED), -1, 0);
		ta.addKeyListener(this);
		c.weighty = 100;
		sp_ta = new ASScrollPane(ta, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true);
		p_content.add(sp_ta, c);

		// Footer
		JPanel p_footer = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.insets = new Insets(1, 2, 1, 2);
		c2.gridheight = GridBagConstraints.REMAINDER;

		b_close = new ASButton("Close", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_close, 100, 26);
		b_close.addActionListener(this);
		p_footer.add(b_close, c2);

		c2.weightx = 100;
		p_footer.add(new ASLabel(""), c2);
		c2.weightx = 1;

		b_reload = new ASButton("Reload", ASGUI.getMatIcon("refresh"));
		b_reload.setBackground(ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_reload, 100, 26);
		b_reload.addActionListener(this);
		b_reload.setVisible(reloadable);
		p_footer.add(b_reload, c2);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.insets = new Insets(2, 5, 2, 5);
		p_content.add(p_footer, c);

		setIconImage(ASGUI.getMatIcon("subject").getImage());

		load();

		placeAndShow(900, 700, true);
	}

	/**
	 * Generate the text on a background thread, then show it.
	 */
	private void load() {
		ta.setText("Loading...");
		b_reload.execute(new Runnable() {
			@Override
			public void run() {
				final String text = gen.getText();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ta.setText(text != null ? text : "");
						ta.setCaretPosition(0);
					}
				});
			}
		});
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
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
		if (e.getSource() == b_reload) {
			load();
		} else {
			setVisible(false);
			dispose();
		}
	}

}
