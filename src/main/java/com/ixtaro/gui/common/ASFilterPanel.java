package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Search field with an optional filter button: searches on Enter, or while
 * typing when real-time search is on. Subclasses add their own filters,
 * shown by the filter button.
 */
public class ASFilterPanel extends ASPanel implements ActionListener, DocumentListener {

	private static final long serialVersionUID = 5170958366227436218L;

	protected Runnable search_action;
	protected Runnable show_filter_action;

	public ASButton b_filters;
	ASButton b_search;
	ASButton b_clear;
	ASTextField tf_search;

	private boolean expanded;
	private boolean active;
	private boolean real_time_search;
	private boolean mute_events;
	private String placeholder;
	private Timer t_search;

	public ASFilterPanel(boolean rounded, boolean expanded, boolean show_filter_button,
			Runnable search_action, Runnable show_filter_action) {
		this(rounded, expanded, show_filter_button, search_action, show_filter_action, 500);
	}

	/**
	 * @param delay_ms Delay after the last key stroke before a real-time search
	 */
	public ASFilterPanel(boolean rounded, boolean expanded, boolean show_filter_button,
			Runnable search_action, Runnable show_filter_action, int delay_ms) {
		super(new GridBagLayout());
		this.expanded = expanded;
		this.search_action = search_action;
		this.show_filter_action = show_filter_action;

		setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		setRounded(rounded);
		setOpaque(!rounded);

		t_search = new Timer(delay_ms, this);
		t_search.setRepeats(false);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 4, 1, 1);

		add(b_search = new ASButton(ASGUI.getMatIcon("search")), c);
		b_search.setRolloverIcon(ASGUI.getMatIconHover("search"));
		b_search.setToolTipText("Search");
		b_search.setTransparentBackground(true);
		b_search.addActionListener(this);

		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 100;
		add(tf_search = new ASTextField() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (placeholder != null && getText().length() == 0 && !hasFocus()) {
					g.setColor(ASGUI.COLOR_TEXT_DISABLED);
					g.setFont(getFont());
					Insets insets = getInsets();
					g.drawString(placeholder, insets.left,
							(getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
				}
			}
		}, c);
		tf_search.setOpaque(false);
		tf_search.setBorder(BorderFactory.createEmptyBorder());
		tf_search.addActionListener(this);
		tf_search.getDocument().addDocumentListener(this);
		ASGUI.setComponentDimensions(tf_search, 150, 22);

		c.weightx = 1;
		add(b_clear = new ASButton(ASGUI.getMatIcon("clear")), c);
		b_clear.setRolloverIcon(ASGUI.getMatIconHover("clear"));
		b_clear.setToolTipText("Clear search");
		b_clear.setTransparentBackground(true);
		b_clear.addActionListener(this);

		c.gridwidth = GridBagConstraints.REMAINDER;
		add(b_filters = new ASButton(ASGUI.getMatIcon("filter_list")), c);
		b_filters.setRolloverIcon(ASGUI.getMatIconHover("filter_list"));
		b_filters.setToolTipText("Filters");
		b_filters.setTransparentBackground(true);
		b_filters.addActionListener(this);
		b_filters.setVisible(show_filter_button);

		updateFilterPanel();
	}

	public String getText() {
		return tf_search.getText();
	}

	/**
	 * Set the search text, without searching.
	 */
	public void setText(String text) {
		mute_events = true;
		try {
			tf_search.setText(text != null ? text : "");
		} finally {
			mute_events = false;
		}
		updateFilterPanel();
	}

	/**
	 * Clear the search text and deactivate the search, without searching.
	 */
	public void clear() {
		t_search.stop();
		active = false;
		setText("");
	}

	/**
	 * @return True when a search is in effect.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		updateFilterPanel();
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		updateFilterPanel();
	}

	public void setPlaceHolder(String placeholder) {
		this.placeholder = placeholder;
		tf_search.setToolTipText(placeholder);
		tf_search.repaint();
	}

	public void setRealTimeSearch(boolean real_time_search) {
		this.real_time_search = real_time_search;
	}

	public void updateFilterPanel() {
		boolean show_field = expanded || getText().length() > 0;
		tf_search.setVisible(show_field);
		b_clear.setVisible(show_field && getText().length() > 0);
		b_search.setIcon(active ? ASGUI.getMatIcon("search", ASGUI.COLOR_FOCUS) : ASGUI.getMatIcon("search"));
		revalidate();
		repaint();
	}

	private void search() {
		t_search.stop();
		active = getText().trim().length() > 0;
		updateFilterPanel();
		if (search_action != null) {
			search_action.run();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_search) {
			if (!tf_search.isVisible()) {
				expanded = true;
				updateFilterPanel();
				tf_search.requestFocusInWindow();
			} else {
				search();
			}
		} else if (e.getSource() == b_clear) {
			setText("");
			search();
			tf_search.requestFocusInWindow();
		} else if (e.getSource() == b_filters) {
			if (show_filter_action != null) {
				show_filter_action.run();
			}
		} else if (e.getSource() == tf_search || e.getSource() == t_search) {
			search();
		}
	}

	private void textChanged() {
		if (mute_events) {
			return;
		}
		b_clear.setVisible(getText().length() > 0);
		if (real_time_search) {
			t_search.restart();
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		textChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		textChanged();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}

}
