package com.ixtaro.gui.vault;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * One column of the media tag filter: the tag name, a lock and the values of
 * the tag; clicking a value selects (or deselects) it as filter.
 */
public class ASMediaTagPanel extends ASPanel implements ActionListener {

	private static final long serialVersionUID = -6054932081774425101L;

	public static int HEIGHT = 150;
	private static final int WIDTH = 140;

	private ASTag tag;
	private ASMediaTagsPanel parent;
	private ASTagValue value;
	private boolean locked;

	ASButton b_lock;
	ArrayList<ASButton> b_values = new ArrayList<ASButton>();

	public ASMediaTagPanel(ASTag tag, ASMediaTagsPanel parent) {
		super(new GridBagLayout());
		this.tag = tag;
		this.parent = parent;

		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, ASGUI.COLOR_BORDER));
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 4, 1, 1);
		c.weightx = 100;
		ASLabel l_name = new ASLabel(ASUtil.UCFC(tag.name), ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(l_name, (String) null, Font.BOLD, 0);
		l_name.setToolTipText(tag.description);
		add(l_name, c);

		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(b_lock = new ASButton(ASGUI.getMatIcon("lock_open", ASGUI.COLOR_TEXT_DISABLED, 14)), c);
		b_lock.setToolTipText("Lock selection, keep it when tags are cleared");
		b_lock.setTransparentBackground(true);
		b_lock.addActionListener(this);

		ASPanel p_values = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		for (ASTagValue tv : tag.getValues()) {
			ASButton b = new ASButton(tv.label != null ? tv.label : tv.value);
			b.setHorizontalAlignment(SwingConstants.LEFT);
			b.setToolTipText(tv.description != null ? tv.description : tv.value);
			b.setTransparentBackground(true);
			b.setUserData(tv);
			b.addActionListener(this);
			b_values.add(b);
			p_values.add(b, c2);
		}
		c2.weighty = 100;
		p_values.add(new ASLabel(""), c2);

		ASScrollPane sp = new ASScrollPane(p_values, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		c.weighty = 100;
		c.weightx = 100;
		c.insets = new Insets(1, 1, 1, 1);
		add(sp, c);

		ASGUI.setComponentDimensions(this, WIDTH, HEIGHT);
		updateMediaTagPanel();
	}

	public ASTag getTag() {
		return tag;
	}

	/**
	 * @return The selected value, null if none.
	 */
	public ASTagValue getValue() {
		return value;
	}

	/**
	 * Select a value, null to deselect.
	 */
	public void setValue(ASTagValue value) {
		this.value = value;
		updateMediaTagPanel();
	}

	/**
	 * Select a value by value or id, null to deselect.
	 */
	public void setValue(String value) {
		setValue(value != null ? tag.getValue(value) : null);
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Unlock and deselect.
	 */
	public void clearLockedAndFiltered() {
		locked = false;
		setValue((ASTagValue) null);
	}

	private void updateMediaTagPanel() {
		b_lock.setIcon(locked ? ASGUI.getMatIcon("lock", ASGUI.COLOR_FOCUS, 14) : ASGUI.getMatIcon("lock_open", ASGUI.COLOR_TEXT_DISABLED, 14));
		for (ASButton b : b_values) {
			ASTagValue tv = (ASTagValue) b.getUserData();
			boolean selected = value != null && tv.value != null && tv.value.equalsIgnoreCase(value.value);
			b.setForeground(selected ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
			b.setBorder(selected ? BorderFactory.createMatteBorder(0, 2, 0, 0, ASGUI.COLOR_FOCUS) : BorderFactory.createEmptyBorder(0, 2, 0, 0));
			ASGUI.setComponentFont(b, (String) null, selected ? Font.BOLD : Font.PLAIN, 0);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_lock) {
			locked = !locked;
			updateMediaTagPanel();
			return;
		}
		ASTagValue tv = (ASTagValue) ((ASButton) e.getSource()).getUserData();
		if (value != null && tv.value.equalsIgnoreCase(value.value)) {
			tv = null;
		}
		setValue(tv);
		parent.tagSelected(tv);
	}

}
