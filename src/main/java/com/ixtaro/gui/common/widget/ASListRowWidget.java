package com.ixtaro.gui.common.widget;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPopupMenu;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * One row of an {@link ASListWidget}: selection, hover, context menu and removal.
 */
public abstract class ASListRowWidget extends ASPanel implements Comparable<ASListRowWidget>, MouseListener,
		ActionListener {

	private static final long serialVersionUID = -2371868395163502847L;

	private ASListWidget list;
	private boolean selected;

	/** Set by the list while syncing, rows still expired afterwards are removed. */
	public boolean expired;
	/** Position in the list, set on rebuild. */
	public int row;

	protected boolean hovered;
	protected boolean mute_events;
	protected ASLabel l_icon;

	private ASCheckBox cb_selector;
	private ASLabel l_context;
	private ASLabel l_remove;

	public ASListRowWidget(ASListWidget list) {
		super(new GridBagLayout());
		this.list = list;
		this.selected = false;
		this.hovered = false;
		this.mute_events = false;
		this.expired = false;
		setOpaque(false);
		addMouseListener(this);
	}

	public abstract Object getItem();

	public abstract Icon getIcon();

	public abstract JComponent createComponent(int col);

	public abstract Insets getInsets(int col);

	/**
	 * Update row from new item data.
	 * 
	 * @return true if the list needs to be rebuilt
	 */
	public abstract boolean sync(Object item);

	public abstract void updateWidgetPanelChild();

	public abstract void populateContextMenu(JPopupMenu pop);

	public String getIconToolTip() {
		return null;
	}

	public Color getBackgroundColor(boolean hover, boolean selected) {
		if (hover)
			return ASGUI.COLOR_BACKGROUND_HOVERED;
		if (selected)
			return ASGUI.COLOR_BACKGROUND_SELECTED;
		return ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE;
	}

	public boolean search(String search_text) {
		return String.valueOf(getItem()).toLowerCase().indexOf(search_text.toLowerCase()) > -1;
	}

	/** Whether this row can be selected at all. */
	public boolean checkable() {
		return true;
	}

	public ASListWidget getList() {
		return list;
	}

	public int getSortColumn() {
		return getList().getSortColumn();
	}

	public String getIdent() {
		return getList().getIdent(getItem());
	}

	public boolean matches(Object item) {
		return getIdent().equals(getList().getIdent(item));
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean selected() {
		return selected;
	}

	public boolean hovered() {
		return hovered;
	}

	public void setSelected(boolean selected) {
		if (selected && !checkable())
			selected = false;
		this.selected = selected;
		updateWidgetPanel();
	}

	public ASPanel createSelector() {
		ASPanel p = new ASPanel(new GridBagLayout());
		p.setOpaque(false);
		cb_selector = new ASCheckBox();
		// Selection is driven by the list on mouse press, the box only shows it
		cb_selector.setModel(new JToggleButton.ToggleButtonModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setPressed(boolean b) {
			}
		});
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 5, 0, 0);
		p.add(cb_selector, c);
		return p;
	}

	public JComponent getSelector() {
		return cb_selector;
	}

	public ASLabel createIconLabel() {
		l_icon = new ASLabel(getIcon());
		l_icon.setToolTipText(getIconToolTip());
		return l_icon;
	}

	public ASLabel createContextLabel() {
		l_context = new ASLabel(ASGUI.getEmptyIcon());
		l_context.setToolTipText("Actions");
		return l_context;
	}

	public JComponent createRemoveWidget() {
		l_remove = new ASLabel(ASGUI.getMatIcon("close", ASGUI.COLOR_TEXT_INACTIVE, 16));
		l_remove.setToolTipText("Remove");
		return l_remove;
	}

	public void updateWidgetPanel() {
		if (cb_selector != null) {
			cb_selector.setSelected(selected);
			cb_selector.setVisible(checkable());
		}
		if (l_context != null) {
			l_context.setIcon(hovered || selected ? ASGUI.getMatIcon("more_vert") : ASGUI.getEmptyIcon());
		}
		updateWidgetPanelChild();
		repaint();
	}

	private void showContextMenu(final MouseEvent me) {
		if (!getList().showContextMenu())
			return;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				JPopupMenu pop = new ASPopupMenu();
				populateContextMenu(pop);
				if (getList().getWidgetContextListener() != null) {
					getList().getWidgetContextListener().populateContextMenu(getList(), getItem(), pop);
				}
				if (pop.getComponentCount() > 0 && me.getComponent().isShowing()) {
					pop.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		};
		if (!selected && checkable()) {
			// Select the row first, the listener may want to render the menu once it has reacted
			boolean delayed = getList().getWidgetContextListener() != null
					&& getList().getWidgetContextListener().consumeDelayedContextMenuRenderer(r);
			for (ASListRowWidget widget : getList().getWidgets()) {
				if (widget != this && widget.isSelected())
					widget.setSelected(false);
			}
			setSelected(true);
			getList().updateWidgetListPanel();
			if (delayed)
				return;
		}
		r.run();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent me) {
		if (mute_events)
			return;
		if (me.isPopupTrigger() || (me.getSource() == l_context && SwingUtilities.isLeftMouseButton(me))) {
			showContextMenu(me);
		} else if (me.getSource() == l_remove) {
			ASWidgetRemovalListener wrl = getList().getWidgetRemovalListener();
			Object item = getItem();
			if (wrl == null || wrl.onWidgetRemoval(getList(), item)) {
				getList().remove(item);
				getList().widgetRemoved(item);
			}
		} else if (SwingUtilities.isLeftMouseButton(me)) {
			getList().widgetClicked(this, me, me.getClickCount() == 2);
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		if (!mute_events && me.isPopupTrigger()) {
			showContextMenu(me);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (!getList().getBoolProperty(ASListWidget.PROP_HOVERABLE, true) || hovered)
			return;
		hovered = true;
		updateWidgetPanel();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (!hovered)
			return;
		// Moving onto a child component is no exit
		hovered = contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this));
		if (!hovered)
			updateWidgetPanel();
	}

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(getBackgroundColor(hovered, selected));
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
