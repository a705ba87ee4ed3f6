package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Paging through a long list: first/previous/next/last buttons, the range
 * shown ("x-y of n") and the page size. Runs the change action whenever the
 * position or page size is changed by the user.
 */
public class ASPaginationPanel extends ASPanel implements ActionListener {

	private static final long serialVersionUID = -1939120813359870517L;

	private static final Integer[] PAGE_SIZES = { 20, 50, 100, 250, 500, 1000, 5000 };

	private int position;
	private int page_size;
	private int count;
	private int total;
	private Runnable on_change;
	private boolean mute_events;

	ASButton b_first, b_prev, b_next, b_last;
	ASLabel l_range;
	ASComboBox<Integer> cb_page_size;

	/**
	 * @param position  Index of the first item shown
	 * @param page_size Items per page
	 * @param total     Total number of items, -1 if not known
	 * @param on_change Run when the user changes position or page size
	 */
	public ASPaginationPanel(int position, int page_size, int total, Runnable on_change) {
		super(new GridBagLayout());
		this.position = position;
		this.page_size = page_size > 0 ? page_size : PAGE_SIZES[2];
		this.count = -1;
		this.total = total;
		this.on_change = on_change;

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;

		add(b_first = createButton("first_page", "First page"), c);
		add(b_prev = createButton("chevron_left", "Previous page"), c);
		add(l_range = new ASLabel("", ASGUI.COLOR_TEXT_INACTIVE), c);
		add(b_next = createButton("chevron_right", "Next page"), c);
		add(b_last = createButton("last_page", "Last page"), c);

		c.gridwidth = GridBagConstraints.REMAINDER;
		add(cb_page_size = new ASComboBox<Integer>(PAGE_SIZES), c);
		cb_page_size.setToolTipText("Items per page");
		mute_events = true;
		try {
			boolean found = false;
			for (Integer size : PAGE_SIZES) {
				found |= size == this.page_size;
			}
			if (!found) {
				cb_page_size.addItem(this.page_size);
			}
			cb_page_size.setSelectedItem(this.page_size);
		} finally {
			mute_events = false;
		}
		cb_page_size.addActionListener(this);

		updatePaginationPanel();
	}

	private ASButton createButton(String icon, String tooltip) {
		ASButton b = new ASButton(ASGUI.getMatIcon(icon));
		b.setRolloverIcon(ASGUI.getMatIconHover(icon));
		b.setToolTipText(tooltip);
		b.setTransparentBackground(true);
		b.addActionListener(this);
		return b;
	}

	public int getPosition() {
		return position;
	}

	public int getPageSize() {
		return page_size;
	}

	public int getTotal() {
		return total;
	}

	public boolean hasMore() {
		if (total >= 0) {
			return position + Math.max(count, 0) < total;
		}
		return count >= page_size;
	}

	/**
	 * Report what was loaded.
	 *
	 * @param position Index of the first item loaded
	 * @param count    Number of items loaded, -1 if not known
	 * @param total    Total number of items, -1 if not known
	 */
	public void update(int position, int count, int total) {
		this.position = Math.max(0, position);
		this.count = count;
		this.total = total;
		updatePaginationPanel();
	}

	public void updatePaginationPanel() {
		if (count > 0) {
			l_range.setText((position + 1) + "-" + (position + count) + (total >= 0 ? " of " + total : ""));
		} else if (total >= 0) {
			l_range.setText("0 of " + total);
		} else {
			l_range.setText("");
		}
		b_first.setEnabled(position > 0);
		b_prev.setEnabled(position > 0);
		b_next.setEnabled(hasMore());
		b_last.setEnabled(total >= 0 && position + page_size < total);
		b_last.setVisible(total >= 0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (mute_events) {
			return;
		}
		if (e.getSource() == b_first) {
			position = 0;
		} else if (e.getSource() == b_prev) {
			position = Math.max(0, position - page_size);
		} else if (e.getSource() == b_next) {
			position += page_size;
		} else if (e.getSource() == b_last) {
			position = ((total - 1) / page_size) * page_size;
		} else if (e.getSource() == cb_page_size) {
			Integer size = (Integer) cb_page_size.getSelectedItem();
			if (size == null || size == page_size) {
				return;
			}
			page_size = size;
			position = 0;
		}
		count = -1;
		updatePaginationPanel();
		if (on_change != null) {
			on_change.run();
		}
	}

}
