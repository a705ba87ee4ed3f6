/*
 * Builds a dismissible hint banner: a lightbulb title, optional text, optional video and support
 * buttons, and a "GOT IT" button. Whether the hint may show depends on a per-user setting named
 * "hint-" plus the hint name. The constructor skips building any components when that setting
 * exists, and setVisible checks it again on every call. Pressing the dismiss button stores the
 * setting, when a user is logged in, and hides the panel.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A panel displaying an informative GUI hint.
 *
 */
public class ASHintPanel extends ASPanel implements ActionListener {

	private static final long serialVersionUID = -3068107819745508907L;
	
	private String hint;
	private String title;
	private String text;
	private String videoUrl;
	private String supportUrl;

	private ASPanel p_hint;
	private ASLabel l_hint;
	private ASLabel l_text;
	private ASButton b_video;
	private ASHelpButton b_help;
	private ASButton b_dismiss;

	/**
	 * Constructor for hints displayed until the user dismisses them by pressing
	 * a button.
	 * 
	 * @param hint Unique lookup name of this hint, followed by displayed title, text, video and support links
	 */
	public ASHintPanel(String hint, String title, String text,
			String videoUrl, String supportUrl) {
		super(new GridBagLayout());

		this.title = title;
		this.hint = hint;
		this.text = text;
		this.videoUrl = videoUrl;
		this.supportUrl = supportUrl;
		
		// An already seen hint is hidden and left without components; while the setting exists,
		// the overridden setVisible keeps it hidden, so the empty panel is not shown.
		if (hint != null && hasSeenHint(hint)) {
			this.setVisible(false);
			return;
		}

		this.initializeComponents();
		this.layoutComponents();
		this.stylePanel();
	}

	/**
	 * Check if user has seen a hint before.
	 */
	public static boolean hasSeenHint(String hint) {
		// Only the presence of the setting counts, not its value; with no logged-in user every
		// hint counts as unseen.
		if (ASCommon.isLoggedIn() && ASCommon.getUser().hasSetting("hint-" + hint)) {
			return true;
		}
		return false;
	}

	/**
	 * Dismiss hint - user will not see it again.
	 */
	public static void dismissHint(String hint) {
		// With no logged-in user nothing is stored, so a new panel for the same hint will show
		// again.
		if (!ASCommon.isLoggedIn()) {
			return;
		}
		ASCommon.getUser().setSetting("hint-" + hint, true);
	}
	
	/**
	 * Constructor for hint panel without video or support link.
	 */
	public ASHintPanel(String hint, String title, String text) {
		this(hint, title, text, null, null);
	}
	

	/**
	 * Initialize components.
	 */
	private void initializeComponents() {
		p_hint = new ASPanel(new GridBagLayout());

		l_hint = new ASLabel(title, ASGUI.getMatIcon("lightbulb", ASGUI.COLOR_INFO,
				20), ASLabel.LEFT);
		l_hint.setToolTipText(title);
		l_hint.setForeground(ASGUI.COLOR_TEXT_ACTIVE);

		// A null text leaves l_text null, and layoutComponents then adds only the title row.
		if (text != null) {
			l_text = new ASLabel(text, ASGUI.getEmptyIcon(), ASLabel.LEFT);
			l_text.setToolTipText(text);
			ASGUI.setComponentFont(l_text, null, -1, -1);
		}

		// The video and help buttons exist only for non-null, non-empty URLs; layoutComponents
		// relies on their nullness to pick grid columns.
		if (videoUrl != null && !videoUrl.isEmpty()) {
			b_video = new ASButton("Watch Video",
					ASGUI.getMatIcon("play_arrow", Color.RED, 16));
			b_video.setToolTipText("Watch tutorial video");
			ASGUI.setComponentDimensions(b_video, 120,
					b_video.getPreferredSize().height);
			b_video.setTransparentBackground(true);
			b_video.addActionListener(this);
		}

		if (supportUrl != null && !supportUrl.isEmpty()) {
			b_help = new ASHelpButton(supportUrl);
		}

		b_dismiss = new ASButton("GOT IT");
		b_dismiss.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		b_dismiss.setBackground(ASGUI.COLOR_ACTION);
		ASGUI.setComponentDimensions(b_dismiss, 90,
				b_dismiss.getPreferredSize().height);
		b_dismiss.setOpaque(true);
		b_dismiss.addActionListener(this);
	}

	/**
	 * Lay out components.
	 */
	private void layoutComponents() {
		GridBagConstraints c;

		c = new GridBagConstraints();
		c.insets = new Insets(8, 12, 8, 8);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		GridBagConstraints c_hint = ASGUI.createDefaultGridbagconstraints();
		c_hint.gridwidth = GridBagConstraints.REMAINDER;
		c_hint.weightx = 100;

		p_hint.add(l_hint, c_hint);
		if (l_text != null) {
			p_hint.add(l_text, c_hint);
		}

		c.weightx = 100;
		c.gridx = 0;
		this.add(p_hint, c);

		if (b_video != null) {
			c.weightx = 1;
			c.gridx = 1;
			// c and its Insets object are reused, so this left inset of 8 also applies to the help
			// and dismiss buttons added after it.
			c.insets.left = 8;
			this.add(b_video, c);
		}

		if (b_help != null) {
			c.weightx = 1;
			// The help button takes column 2 after a video button, otherwise column 1.
			c.gridx = b_video != null ? 2 : 1;
			this.add(b_help, c);
		}

		c.weightx = 1;
		// The dismiss button goes in the first free column, e.g. with both video and help present
		// 1 + 1 + 1 = 3, with neither it is 1.
		c.gridx = ((b_video != null ? 1 : 0) + (b_help != null ? 1 : 0)) + 1;
		c.insets.right = 12;
		this.add(b_dismiss, c);

	}

	/**
	 * Apply styling for this panel.
	 */
	private void stylePanel() {
		this.setBackground(ASGUI.COLOR_BACKGROUND_SELECTED);
		this.setOpaque(true);
	}

	@Override
	public void setVisible(boolean visible) {
		// Showing is allowed only while the hint is unseen; the setting is read on every call, so
		// a dismissed hint stays hidden even when callers pass true.
		super.setVisible(!ASHintPanel.hasSeenHint(this.hint) && visible);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_dismiss) {
			if (this.hint != null) {
				ASHintPanel.dismissHint(this.hint);
			}
			// super.setVisible hides the panel directly, without another settings lookup.
			super.setVisible(false);

		} else if (e.getSource() == b_video) {
			if (this.videoUrl != null) {
				ASUtil.openURL(this.videoUrl);
			}
		}
	}
}
