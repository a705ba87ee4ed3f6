/*
 * Abstract Swing list panel that shows items as rows of column widgets under an optional toolbar
 * and a sortable header, with subclasses supplying the columns, widths, visibility rules and row
 * widgets. build creates the header and content panels, so the methods that use them need build to
 * have run first, and properties are best set before it because build reads them. sync matches
 * incoming items against the existing row widgets, keeps and updates the matches, builds rows for
 * new items and drops expired ones. rebuild then re-adds the rows to p_content in sorted or
 * grouped order. Most changes end in updateWidgetListPanel, which applies the search filter and
 * header visibility, notifies the selection listener only when the selected idents changed, and
 * runs the on-update callback.
 */
package com.ixtaro.gui.common.widget;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASFilterPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import net.iharder.dnd.FileDrop;

/**
 * This is super class for widgets displaying a list of items, i.e. a table.
 * One cool design of this code is that widgets stay the same, just replaced
 * underneath, thus listeners, sorting etc keep working :)
 */

public abstract class ASListWidget extends ASPanel implements ActionListener, KeyListener {

	private static final long serialVersionUID = 3316283178077131893L;

	/**
	 * Base width in pixels for the icon, context menu and remove columns; the select column adds
	 * 10 to it, giving 30 by default (see getColumnWidth).
	 */
	public static int CHECK_ICON_WIDTH = 20;

	/**
	 * Read in sync as an Integer with a default of -1; buildWidget fixes a row's height only when
	 * the value is above 0.
	 */
	public static String PROP_WIDGET_HEIGHT = "widget-height"; // Manual override of widget height
	public static String PROP_DISPLAY_MODE = "display-mode";
	public static int PROP_DISPLAY_MODE_NORMAL = 0;
	public static int PROP_DISPLAY_MODE_MINIMAL = 1; // No filler below entries
	public static String PROP_HOVERABLE = "hoverable"; // If highlighting on hover
	public static String PROP_DROPPABLE = "droppable"; // Files can be dropped on background
	public static String PROP_CHECKABLE = "checkable"; // If having selection checkboxes
	public static String PROP_SHOW_CHECKBOX = "show_checkbox"; // If showing selection checkboxes
	public static String PROP_HEADER_DISPLAY = "header_display";
	public static int PROP_HEADER_DISPLAY_NONE = 0;
	public static int PROP_HEADER_DISPLAY_SHOW = 1;
	public static String PROP_CONTEXT_MENU = "context_menu";
	public static int PROP_CONTEXT_MENU_NONE = 0;
	public static int PROP_CONTEXT_MENU_SHOW = 1;
	public static String PROP_SHOW_ICON = "show-icon"; // As default is show if has icon 
	public static String PROP_NAME_FONT_SIZE = "name-font-size"; // Name font
	public static String PROP_BORDER_STYLE = "border-style";
	public static int PROP_BORDER_STYLE_NONE = 0;
	public static int PROP_BORDER_STYLE_RAISED = 1;
	public static String PROP_SCROLL = "scroll";
	/**
	 * Checked first in columnVisible, so a column listed here stays hidden even when its own
	 * property would show it.
	 */
	public static String PROP_HIDDEN_COLUMNS = "hidden-columns"; // int[] array of columns to hide
	public static String PROP_SHOW_SEARCH = "show-search"; // Search in toolbar
	public static String PROP_REALTIME_SEARCH = "realtime-search"; // Enable realtime search
	public static String PROP_ITEMS_REMOVABLE = "items-removable"; // Items can be removed (shows remove button)
	public static String PROP_GROUP_BY = "group-by";
	public static final int PROP_GROUP_BY_NONE = 0;

	/**
	 * The value must be a Runnable to take effect; it runs at the end of every
	 * updateWidgetListPanel.
	 */
	public static String PROP_ON_UPDATE = "on-update"; // Callback on update

	// Special columns
	public static int COL_SELECT = -2;
	public static int COL_ICON = -1;
	public static int COL_CONTEXT_MENU = 997;
	public static int COL_REMOVE = 998;
	public static int COL_SCROLL = 999; // Dummy

	private Window _window;

	private String _title;
	private ASScrollPane sp_content;
	private ASPanel p_header;
	private ASPanel p_content;
	private ASCheckBox cb_select_all;

	private ArrayList<ASPanel> header_panels;
	private ArrayList<ASLabel> header_labels;
	private ArrayList<ASLabel> header_sort_icons;
	/**
	 * Extra components placed after the rows and before the filler on each rebuild; null means
	 * none.
	 */
	ArrayList<JComponent> _additional_widgets;
	/**
	 * Recreated by each rebuild unless in minimal display mode; its text becomes "no results" when
	 * it is the only child of p_content.
	 */
	ASLabel l_filler;

	private String _search_text;
	private int _sort_column;
	private boolean _sort_descending = false;
	private ASFilterPanel fp;

	/**
	 * The code treats any non-zero value as multiple selection.
	 */
	private int _selection_mode; // 0 = Single, 1 = Multiple
	private ASWidgetSelectionListener _wsl;
	/**
	 * Comma-joined idents of the selected rows from the last updateWidgetListPanel, used to notify
	 * _wsl only when the selection text changes; starting empty means no notification until
	 * something is selected.
	 */
	private String str_prev_selected = "";

	private ASWidgetListListener _wll;
	private ASWidgetContextListener _wcl;
	private ASWidgetRemovalListener _wrl;

	/**
	 * Untyped values: getIntProperty and getBoolProperty cast, so stored values must be Integer or
	 * Boolean for those keys.
	 */
	HashMap<String, Object> _properties;

	/**
	 * getDefaultSortColumn and getDefaultSortDescending are called from this constructor, so they
	 * run before the subclass's own field initializers and see those fields at default values.
	 */
	public ASListWidget(Window window) {
		super(new GridBagLayout());
		this._window = window;
		_properties = new HashMap<String, Object>();
		_search_text = null;
		_sort_column = this.getDefaultSortColumn();
		_sort_descending = this.getDefaultSortDescending();
		_selection_mode = 0;
		_additional_widgets = null;
		// keyPressed needs keyboard focus, which widgetClicked requests on each click.
		this.addKeyListener(this);
	}

	public void setTitle(String title) {
		this._title = title;
	}
	
	/*
	 * Resolve if to show header.
	 */
	public boolean showHeader() {
		// Defaults to showing; updateWidgetListPanel also hides the header while the content has
		// no more than one child.
		if (getIntProperty(PROP_HEADER_DISPLAY, PROP_HEADER_DISPLAY_SHOW) == PROP_HEADER_DISPLAY_SHOW) {
			return true;
		}
		return false;
	}

	/*
	 * Resolve if checkable
	 */
	public boolean checkable() {
		return getBoolProperty(PROP_CHECKABLE, true);
	}

	/*
	 * Resolve if showing checkbox
	 */
	public boolean showCheckbox() {
		return getBoolProperty(PROP_SHOW_CHECKBOX, true);
	}

	/*
	 * Resolve if show icon.
	 */
	public boolean showIcon() {
		// Defaults to the subclass's hasIcon; an explicit property overrides it.
		return getBoolProperty(PROP_SHOW_ICON, hasIcon());
	}

	/*
	 * Resolve if show context menu
	 */
	public boolean showContextMenu() {
		if (getIntProperty(PROP_CONTEXT_MENU, PROP_CONTEXT_MENU_SHOW) == PROP_CONTEXT_MENU_SHOW) {
			return true;
		}
		return false;
	}
	
	/*
	 * Resolve if to show remove button 
	 */
	public boolean showRemoveButton() {
		return getBoolProperty(PROP_ITEMS_REMOVABLE, false);
	}
	

	/**
	 * Each part is added with gridwidth REMAINDER so it sits on its own row; the content goes last
	 * with weighty 100 and REMAINDER height so it takes the remaining vertical space.
	 */
	public void build() {
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Title
		if (_title != null) {
			add(ASGUI.createFormPanel(_title), c);
		}
		// Add toolbar panel
		add(createToolbar(), c);
		// Header
		add((p_header = buildHeader()), c);
		p_header.setVisible(this.showHeader());
		// Build content panel with scroll
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p_content = new ASPanel(new GridBagLayout());
		// With scrolling turned off, sp_content stays null and getScrollPane returns null.
		if (getBoolProperty(PROP_SCROLL, true)) {
			add((sp_content = new ASScrollPane(p_content, ASScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					ASScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)), c);
		} else {
			add(p_content, c);
		}
		// Right-clicking the empty background asks the context listener to fill the menu with a
		// null item, meaning no row is involved.
		p_content.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (me.isPopupTrigger()) {
					JPopupMenu pop = new ASPopupMenu();
					if (_wcl != null && showContextMenu()) {
						_wcl.populateContextMenu(ASListWidget.this, null, pop);
					}
					pop.show(p_content, me.getX(), me.getY());
				}
			}
		});

		// Handle dropping files
		if (this.getBoolProperty(PROP_DROPPABLE, false)) {
			// While files are dragged over, the panel gets a blue border; the handler is deferred
			// with invokeLater so the list listener runs on the event thread.
			new FileDrop(this, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
				public void filesDropped(final java.io.File[] files) {
					if ( _wll != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								_wll.handleListFileDrop(ASListWidget.this, files);
							}
						});
					}
				}
			});
		}
		// No rows exist yet, so this hides the header and leaves the filler unset.
		updateWidgetListPanel();
	}

	public Window getWindow() {
		return this._window;
	}

	public ASScrollPane getScrollPane() {
		return this.sp_content;
	}

	public int getSelectionMode() {
		return _selection_mode;
	}

	public void setSelectionMode(int mode) {
		this._selection_mode = mode;
	}

	/**
	 * Collects only the ASListRowWidget children of p_content, skipping group labels, additional
	 * widgets and the filler, in the order of the last rebuild; a new list is returned on each
	 * call.
	 */
	public ArrayList<ASListRowWidget> getWidgets() {
		ArrayList<ASListRowWidget> result = new ArrayList<ASListRowWidget>();
		for (int idx = 0; idx < p_content.getComponentCount(); idx++) {
			Component c = p_content.getComponent(idx);
			if (c instanceof ASListRowWidget) {
				result.add((ASListRowWidget) c);
			}
		}
		return result;
	}

	public void addAdditionalWidget(JComponent widget) {
		if (_additional_widgets == null) {
			_additional_widgets = new ArrayList<JComponent>();
		}
		_additional_widgets.add(widget);
		// Rebuild
		rebuild(getWidgets());
		updateWidgetListPanel();
	}

	public void setAdditionalWidgets(ArrayList<JComponent> widgets) {
		_additional_widgets = widgets;
		rebuild(getWidgets());
		updateWidgetListPanel();
	}

	/**
	 * Stores the mode and re-lays out. The subclass's groupBy(widgets, int) must return groups,
	 * otherwise the default warns, returns null and the list stays ungrouped.
	 */
	public void groupBy(int group_by) {
		setProperty(PROP_GROUP_BY, group_by);
		rebuild(getWidgets());
		updateWidgetListPanel();
	}

	/**
	 * Items in display order, including rows hidden by the search.
	 */
	public ArrayList<Object> getItems() {
		ArrayList<Object> result = new ArrayList<Object>();
		for (ASListRowWidget widget : getWidgets()) {
			result.add(widget.getItem());
		}
		return result;
	}

	public int count() {
		return getWidgets().size();
	}

	/**
	 * The column count comes from the widths list, so getColumnNames must return at least that
	 * many names, since buildHeader indexes it by column.
	 */
	public int getColumnCount() {
		return this.getColumnWidths().size();
	}
	
	/**
	 * Pseudo-columns get fixed widths: select 30, icon, context menu and remove 20, scroll 13.
	 * Data columns read the subclass list, where Integer.MAX_VALUE marks a flexible column.
	 */
	public int getColumnWidth(int col) {
		if (col == COL_SELECT) {
			// Checkbox
			return ASListWidget.CHECK_ICON_WIDTH + 10;
		} else if (col == COL_ICON || col == COL_CONTEXT_MENU || col == COL_REMOVE) {
			return ASListWidget.CHECK_ICON_WIDTH;
		} else if (col == COL_SCROLL) {
			return 13;
		}
		ArrayList<Integer> widths = getColumnWidths();
		return widths.get(col);
	}
	
	/**
	 * Fixes the width and keeps the preferred height; flexible columns are sized by GridBag
	 * weights instead.
	 */
	public void adhereColumnSize(JComponent c, int col) {
		int width = getColumnWidth(col);
		if (width == Integer.MAX_VALUE) {
			// Flex, ignore...
			return;
		}
		ASGUI.setComponentDimensions(c, width, c.getPreferredSize().height);
	}

	/**
	 * Subclass components go on the left, then an empty label with weightx 100 pushes the search
	 * panel to the right edge. Without search, that label ends the row.
	 */
	private ASPanel createToolbar() {
		ASPanel p = new ASPanel(new GridBagLayout());

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		// Add additional toolbar to left
		ArrayList<JComponent> components = this.getToolbarComponents();
		if (components != null) {
			for (JComponent comp : components) {
				p.add(comp, c);
			}
		}
		c.weightx = 100;
		if (!getBoolProperty(PROP_SHOW_SEARCH, false)) {
			// Make this one fill all...
			c.gridwidth = GridBagConstraints.REMAINDER;
		}
		p.add(new ASLabel(""), c);
		c.weightx = 1;
		if (getBoolProperty(PROP_SHOW_SEARCH, false)) {
			// Search panel
			c.gridwidth = GridBagConstraints.REMAINDER;
			// The filter panel's callback passes its current text to search.
			p.add((fp = new ASFilterPanel(true, true, false, new Runnable() {
				public void run() {
					ASListWidget.this.search(ASListWidget.this.fp.getText());
				}
			}, null)), c);
			if (getBoolProperty(PROP_REALTIME_SEARCH, false)) {
				fp.setRealTimeSearch(true);
			}
		}
		// Hidden unless there are toolbar components or search is enabled.
		p.setVisible((components != null && components.size() > 0) || getBoolProperty(PROP_SHOW_SEARCH, false));
		return p;
	}

	/**
	 * Builds cells in the same order as buildWidget (select, icon, data columns, context menu,
	 * remove), using the same column widths so header cells line up with row cells; any change to
	 * one order must be made in the other. A trailing scroll pad follows.
	 */
	private ASPanel buildHeader() {

		ASPanel p = new ASPanel(new GridBagLayout());
		p.setOpaque(true);
		p.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.weighty = 100;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.gridheight = GridBagConstraints.REMAINDER;

		// Manage selecting checkbox
		if (this.checkable()) {
			// The select-all box appears only in multiple mode with checkboxes shown; otherwise an
			// empty label holds the select column so alignment is kept. cb_select_all then stays
			// null, which later null checks rely on.
			if (this._selection_mode != 0 && showCheckbox()) {
				p.add(cb_select_all = new ASCheckBox(), c);
				cb_select_all.addActionListener(this);
				this.adhereColumnSize(cb_select_all, COL_SELECT);
			} else {
				ASLabel l;
				p.add((l = new ASLabel()), c);
				l.setVisible(columnVisible(COL_SELECT));
				this.adhereColumnSize(l, COL_SELECT);
			}
		}

		// Manage having icon(s)
		if (showIcon()) {
			ASLabel l;
			p.add((l = new ASLabel()), c);
			l.setVisible(columnVisible(COL_ICON));
			this.adhereColumnSize(l, COL_ICON);
		}

		
		ArrayList<String> names = getColumnNames();
		this.header_panels = new ArrayList<ASPanel>();
		this.header_labels = new ArrayList<ASLabel>();
		this.header_sort_icons = new ArrayList<ASLabel>();
		// Each data column cell holds the uppercased name, a stretching spacer and a sort-arrow
		// label; pressing the cell sorts by that column when the subclass allows sorting.
		for (int col = 0; col < this.getColumnCount(); col++) {
			final int _col = col;
			ASPanel p_cell = new ASPanel(new GridBagLayout());
			p_cell.setOpaque(false);
			if (col > 0) {
				p_cell.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
			}
			p_cell.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (sortable()) {
						ASListWidget.this.setSortColumn(_col);
					}
				}
			});
			GridBagConstraints c_cell = ASGUI.createDefaultGridbagconstraints();
			c_cell.weightx = 1;
			c_cell.weighty = 100;
			c_cell.gridheight = GridBagConstraints.REMAINDER;
			c_cell.insets = new Insets(0, 3, 0, 3);
			ASLabel l;
			p_cell.add((l = new ASLabel(names.get(col).toUpperCase(), ASGUI.COLOR_TEXT_DISABLED)), c_cell);
			ASGUI.setComponentFont(l, null, -1, -1);
			header_labels.add(l);
			c_cell.weightx = 100;
			p_cell.add((l = new ASLabel("")), c_cell);
			c_cell.weightx = 1;
			c_cell.gridwidth = GridBagConstraints.REMAINDER;
			p_cell.add((l = new ASLabel(ASGUI.getEmptyIcon())), c_cell);
			this.header_sort_icons.add(l);
			int width = getColumnWidth(col);
			// A weight of 10000 against 1 gives flexible columns nearly all of the spare width.
			if (width == Integer.MAX_VALUE) {
				// Flex!
				c.weightx = 10000;
			} else {
				c.weightx = 1;
			}
			p.add(p_cell, c);
			if (width < Integer.MAX_VALUE) {
				this.adhereColumnSize(p_cell, col);
			}
			p_cell.setVisible(this.columnVisible(col));
			header_panels.add(p_cell);
		}

		// Manage context menu
		ASLabel l;
		p.add((l = new ASLabel()), c);
		l.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		l.setVisible(columnVisible(COL_CONTEXT_MENU));
		this.adhereColumnSize(l, COL_CONTEXT_MENU);

		// Manage remove button
		p.add((l = new ASLabel()), c);
		l.setVisible(columnVisible(COL_REMOVE));
		l.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		this.adhereColumnSize(l, COL_REMOVE);

		// Manage scroll pad
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add((l = new ASLabel()), c);
		l.setVisible(columnVisible(COL_SCROLL));
		l.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		this.adhereColumnSize(l, COL_SCROLL);

		return p;
	}

	/**
	 * Registers the row as mouse listener on panels at any depth and on labels, text panes and, if
	 * asked, checkboxes inside them, so clicks on those children also reach the row. The contains
	 * check stops a second registration, which would deliver each click twice.
	 */
	private static void recursiveApplyMouselistener(ASListRowWidget listener, JPanel p, boolean include_checkbox) {
		if (!Arrays.asList(p.getMouseListeners()).contains(listener)) {
			p.addMouseListener(listener);
		}
		for (Component comp2 : p.getComponents()) {
			if (comp2 instanceof JPanel) {
				recursiveApplyMouselistener(listener, (JPanel) comp2, include_checkbox);
			} else if (comp2 instanceof JLabel || comp2 instanceof JTextPane
					|| (include_checkbox && comp2 instanceof JCheckBox)) {
				if (!Arrays.asList(comp2.getMouseListeners()).contains(listener)) {
					comp2.addMouseListener(listener);
				}
			}
		}
	}

	/**
	 * With self set, comp gets the listener directly; when comp is a JPanel, the recursion then
	 * finds the listener already there and does not add it again.
	 */
	private void applyMouseListener(ASListRowWidget listener, JComponent comp, boolean self, boolean include_checkbox) {
		if (self) {
			comp.addMouseListener(listener);
		}
		if (comp instanceof JPanel) {
			recursiveApplyMouselistener(listener, (JPanel) comp, include_checkbox);
		}
	}

	/**
	 * Fills a row widget with the same cell sequence as buildHeader; a height above 0 fixes the
	 * row's height and keeps its preferred width.
	 */
	private ASListRowWidget buildWidget(ASListRowWidget widget, int height) {

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = 1;
		c.weighty = 100;
		c.weightx = 1;

		// Manage selecting checkbox
		if (this.checkable()) {
			ASPanel p_sel;
			widget.add((p_sel = widget.createSelector()), c);
			p_sel.setVisible(showCheckbox());
			this.applyMouseListener(widget, p_sel, true, true);
			this.adhereColumnSize(p_sel, COL_SELECT);
		}

		// Manage having icon(s)
		if (showIcon()) {
			ASLabel l;
			widget.add((l = widget.createIconLabel()), c);
			l.addMouseListener(widget);
			this.adhereColumnSize(l, COL_ICON);
		}

		for (int col = 0; col < this.getColumnCount(); col++) {
			int width = getColumnWidth(col);
			if (width == Integer.MAX_VALUE) {
				// Flex!
				c.weightx = 10000;
			} else {
				c.weightx = 1;
			}
			JComponent comp = widget.createComponent(col);
			// A null component is replaced by a placeholder label naming the column, so the later
			// cells keep their positions.
			if (comp == null) {
				comp = new ASLabel("?NULL@" + col + "?");
			}
			comp.setVisible(this.columnVisible(col));
			c.insets = widget.getInsets(col);
			widget.add(comp, c);
			this.adhereColumnSize(comp, col);
			// Data cells get the listener on themselves and on nested panels, labels and text
			// panes, but not on checkboxes.
			this.applyMouseListener(widget, comp, true, false);
		}

		// Manage context menu
		c.weightx = 1;
		ASLabel l;
		widget.add((l = widget.createContextLabel()), c);
		l.setVisible(columnVisible(COL_CONTEXT_MENU));
		l.addMouseListener(widget);
		this.adhereColumnSize(l, COL_CONTEXT_MENU);

		// Manage remove button
		c.gridwidth = GridBagConstraints.REMAINDER;
		JComponent comp;
		widget.add(comp = widget.createRemoveWidget(), c);
		comp.setVisible(columnVisible(COL_REMOVE));
		comp.addMouseListener(widget);
		this.adhereColumnSize(comp, COL_REMOVE);

		if (height > 0) {
			ASGUI.setComponentDimensions(widget, widget.getPreferredSize().width, height);
		}

		widget.updateWidgetPanel();

		return widget;
	}

	/*
	 * Manually set selected item
	 */
	public void setSelectedItem(Object item) {
		if (item == null) {
			// Deselect all in list
			this.clearSelection();
			return;
		}
		boolean found = false;
		for (ASListRowWidget widget : this.getWidgets()) {
			if (widget.getItem() == item || widget.getIdent().equals(item)) {
				widget.setSelected(true);
				found = true;
			} else {
				widget.setSelected(false);
			}
		}
		if (!found)
			this.clearSelection();
		this.updateWidgetListPanel();
	}

	public void widgetClicked(ASListRowWidget widget, MouseEvent me, boolean double_click) {
		// Ctrl means the Control key everywhere except Mac, where it means Meta (Command).
		boolean ctrl = (!ASUtil.isMac() && (me.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
				|| (ASUtil.isMac() && (me.getModifiers() & InputEvent.META_MASK) > 0);
		boolean shift = (me.getModifiers() & InputEvent.SHIFT_MASK) != 0;
		// The listener hears about every click, including double clicks, before the selection
		// changes; double clicks return without changing the selection.
		if (this._wsl != null) {
			this._wsl.widgetClicked(this, widget.getItem(), shift, ctrl, double_click);
		}
		requestFocus();
		if (double_click) {
			return;
		}
		// In single mode, clicking the selected row deselects it.
		if (this._selection_mode == 0) {
			// Single-select...
			for (ASListRowWidget widget2 : this.getWidgets()) {
				if (widget2 != widget) {
					widget2.setSelected(false);
				}
			}
			widget.setSelected(!widget.isSelected());
		} else {
			// Multi-select, support for shift and ctrl...
			if (this.cb_select_all != null) {
				// Any multi-select click unchecks select-all, since not every row may still be
				// selected.
				this.cb_select_all.setSelected(false);
			}

			// A click on the row's selector toggles that row only and leaves the others alone.
			if (me.getSource() == widget.getSelector()) {
				widget.setSelected(!widget.isSelected());
			} else {
				if (ctrl) {
					widget.setSelected(!widget.isSelected());
				} else if (shift) {
					// The anchor is the last selected row in display order. Example: rows A to E
					// with B and D selected, shift-click A: the anchor is D, the flag turns on at
					// A, B and C are selected while it is on, and it turns off at D, so A to D are
					// selected and E is unchanged.
					ASListRowWidget last_selected = null;
					for (ASListRowWidget widget2 : this.getWidgets()) {
						if (widget2.isSelected()) {
							last_selected = widget2;
						}
					}
					if (last_selected == null || last_selected == widget) {
						widget.setSelected(true);
					} else {
						// Selects all widget on list between last selected and the one with shift as well
						boolean select = false;
						for (ASListRowWidget widget2 : this.getWidgets()) {
							if (widget2 == last_selected || widget2 == widget) {
								select = !select;
								widget2.setSelected(true);
							} else if (select) {
								widget2.setSelected(true);
							}
						}
					}
				} else {
					// Clear all and select
					for (ASListRowWidget widget2 : this.getWidgets()) {
						if (widget2 == widget) {
							widget2.setSelected(!widget2.isSelected());
						} else {
							widget2.setSelected(false);
						}
					}
				}
			}
		}
		this.updateWidgetListPanel();
		me.consume();
	}

	public void setListSelectionListener(ASWidgetSelectionListener wsl) {
		_wsl = wsl;
	}

	public ArrayList<Object> getSelection() {
		ArrayList<Object> selected_objects = new ArrayList<Object>();
		for (ASListRowWidget widget : this.getWidgets()) {
			if (widget.isSelected()) {
				selected_objects.add(widget.getItem());
			}
		}
		return selected_objects;
	}

	public ArrayList<ASListRowWidget> getRowSelection() {
		ArrayList<ASListRowWidget> selected_widgets = new ArrayList<ASListRowWidget>();
		for (ASListRowWidget widget : this.getWidgets()) {
			if (widget.isSelected()) {
				selected_widgets.add(widget);
			}
		}
		return selected_widgets;
	}

	public void clearSelection() {
		// Refreshes only when something was deselected, so the selection listener is not called
		// for nothing.
		boolean deselected = false;
		for (ASListRowWidget widget : this.getWidgets()) {
			if (widget.isSelected()) {
				widget.setSelected(false);
				deselected = true;
			}
		}
		if (deselected)
			this.updateWidgetListPanel();
	}

	public ASWidgetContextListener getWidgetContextListener() {
		return this._wcl;
	}

	public void setWidgetContextListener(ASWidgetContextListener wcl) {
		this._wcl = wcl;
	}

	public ASWidgetRemovalListener getWidgetRemovalListener() {
		return this._wrl;
	}

	public void setWidgetRemovalListener(ASWidgetRemovalListener wrl) {
		this._wrl = wrl;
	}

	public int getSortColumn() {
		return _sort_column;
	}

	/**
	 * Choosing the current column again flips the direction, while a new column keeps the current
	 * direction. Example: ascending on 2, then 2 gives descending, then 3 stays descending.
	 */
	public void setSortColumn(int col) {
		int prev = this._sort_column;
		_sort_column = col;
		if (prev == col) {
			this._sort_descending = !this._sort_descending;
		}
		this.rebuild(null);
	}

	public boolean isDescendingSort() {
		return _sort_descending;
	}

	public void setDescendingSort(boolean descending) {
		this._sort_descending = descending;
		this.rebuild(null);
	}

	public void search(String search_text) {
		// Blank or whitespace-only text clears the filter; other text is stored untrimmed.
		this._search_text = (search_text != null && search_text.trim().length() > 0) ? search_text : null;
		this.updateWidgetListPanel();
	}
	
	public Object getProperty(String key, Object default_value) {
		// containsKey is used, so a key stored with null returns null rather than the default.
		return _properties.containsKey(key) ? _properties.get(key) : default_value;
	}

	public int getIntProperty(String key, int default_value) {
		// The value is cast to Integer, so a value of another type throws ClassCastException.
		return ((Integer) this.getProperty(key, default_value)).intValue();
	}

	public boolean getBoolProperty(String key, boolean default_value) {
		return ((Boolean) this.getProperty(key, default_value)).booleanValue();
	}

	public void setProperty(String key, Object value) {
		_properties.put(key, value);
	}

	public boolean hasProperty(String key) {
		return _properties.containsKey(key);
	}

	/**
	 * The hidden-columns list wins first; pseudo-columns then follow their own properties, and
	 * data columns are left to the subclass's columnVisibleChild.
	 */
	public boolean columnVisible(int col) {
		if (this.hasProperty(PROP_HIDDEN_COLUMNS)) {
			int[] hidden_columns = (int[]) this.getProperty(PROP_HIDDEN_COLUMNS, new int[] {});
			for (int col2 : hidden_columns) {
				if (col2 == col) {
					return false;
				}
			}
		}
		if (col == COL_SELECT) {
			if (this.checkable() && this.showCheckbox()) {
				return true;
			}
			return false;
		} else if (col == COL_ICON) {
			return this.showIcon();
		} else if (col == COL_CONTEXT_MENU) {
			return this.showContextMenu();
		} else if (col == COL_REMOVE) {
			return this.showRemoveButton();
		} else if (col == COL_SCROLL) {
			return getBoolProperty(PROP_SCROLL, true);
		}
		return this.columnVisibleChild(col);
	}

	public void add(Object item) {
		this.add(item, true);
	}

	/**
	 * Goes through sync with all current items plus the new one, so existing rows are matched and
	 * kept and only unmatched items get new rows.
	 */
	public Object add(Object item, boolean update) {
		this.instantiateWidget(item);
		ArrayList<Object> items = this.getItems();
		items.add(item);
		this.sync(items);
		return item;
	}

	public void addAll(ArrayList<Object> new_items) {
		ArrayList<Object> items = this.getItems();
		for (Object item : new_items) {
			items.add(item);
		}
		this.sync(items);
	}
	
	/**
	 * The first item equal to the argument is dropped, and its row then expires in sync.
	 */
	public void remove(Object item) {
		ArrayList<Object> items = this.getItems();
		items.remove(item);
		this.sync(items);
	}

	/**
	 * Replaces the whole list with this one item; null clears the list.
	 */
	public void sync(Object item) {
		ArrayList<Object> items = new ArrayList<Object>();
		if (item != null)
			items.add(item);
		this.sync(items);
	}

	@SuppressWarnings("rawtypes")
	public void sync(ArrayList datalist) {

		if (ASCommon.isDEBUG())
			ASCommon.debug("ASWidgetList::sync(" + ((datalist != null) ? "[" + datalist.size() + "]" : "NULL")
					+ ") current: " + count());

		if (datalist == null) {
			datalist = new ArrayList<Object>();
		}

		ArrayList<ASListRowWidget> current_widgets = this.getWidgets();

		ArrayList<ASListRowWidget> new_widgets = new ArrayList<ASListRowWidget>();
		boolean do_rebuild = false;
		ArrayList<ASListRowWidget> remove_widgets = new ArrayList<ASListRowWidget>();
		ArrayList<String> selected_idents = new ArrayList<String>();

		// Mark all as expired...
		for (ASListRowWidget widget : current_widgets) {
			// All rows start as expired; matching an item clears the flag, so whatever stays
			// flagged has no item left.
			widget.expired = true;
			if (widget.isSelected()) {
				selected_idents.add(widget.getIdent());
			}
		}
		int widget_height = getIntProperty(PROP_WIDGET_HEIGHT, -1);

		for (Object data : datalist) {
			boolean found = false;
			for (ASListRowWidget widget : current_widgets) {
				if (widget.matches(data)) {
					// Match!
					found = true;
					widget.expired = false;
					// A true result from the row's own sync forces a rebuild, so its position can
					// be recomputed.
					if (widget.sync(data)) {
						do_rebuild = true;
					}
					widget.updateWidgetPanel();
					break;
				}
			}
			if (!found) {
				do_rebuild = true;
				ASListRowWidget widget = this.instantiateWidget(data);
				new_widgets.add(this.buildWidget(widget, widget_height));
			}
		}

		// Remove those that has expired...
		for (ASListRowWidget widget : current_widgets) {
			if (widget.expired) {
				remove_widgets.add(widget);
				do_rebuild = true;
			}
		}
		for (int idx = 0; idx < remove_widgets.size(); idx++) {
			current_widgets.remove(remove_widgets.get(idx));
		}

		// Every sync drops the active search, so all rows become visible again; the filter panel's
		// text is not changed here.
		this._search_text = null;

		if (do_rebuild) {
			// New rows are appended and then placed by the sort or grouping inside rebuild.
			current_widgets.addAll(new_widgets);
			this.rebuild(current_widgets);

		} else {
			this.updateWidgetListPanel();
		}
	}

	public void clear() {
		this.sync(new ArrayList<Object>());
	}

	/** Rebuild child panel with current list items and current sorting mode */
	public void rebuild(ArrayList<ASListRowWidget> widgets) {
		int group_by = this.getIntProperty(PROP_GROUP_BY, PROP_GROUP_BY_NONE);
		int display_mode = this.getIntProperty(PROP_DISPLAY_MODE, PROP_DISPLAY_MODE_NORMAL);
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASWidgetList::rebuild(" + ((widgets != null) ? "[" + widgets.size() + "]" : "NULL")
					+ ") group_by: " + group_by);
		for (int col = 0; col < getColumnCount(); col++) {
			ASLabel l = this.header_labels.get(col);
			l.setForeground((col == _sort_column ? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED));
			l = this.header_sort_icons.get(col);
			if (col == _sort_column) {
				l.setIcon(_sort_descending ? ASGUI.getMatIcon("arrow_downward", ASGUI.COLOR_TEXT_SUBTLE) : ASGUI
						.getMatIcon("arrow_upward", ASGUI.COLOR_TEXT_SUBTLE));
			} else {
				l.setIcon(ASGUI.getEmptyIcon());
			}
		}
		if (widgets == null) {
			widgets = getWidgets();
		}
		HashMap<String, ArrayList<ASListRowWidget>> groups = null;
		if (group_by != PROP_GROUP_BY_NONE) {
			groups = this.groupBy(widgets, group_by);
		}

		p_content.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The first row gets a top inset of 1 and later rows 0.
		c.insets = new Insets(1, 0, 1, 1);
		int row = 0;
		if (groups == null) {
			// Sorting happens only for a sort column of 0 or more, with order given by each row's
			// compareTo; otherwise rows keep the list order.
			if (-1 < _sort_column)
				Collections.sort(widgets, new Comparator<ASListRowWidget>() {
					public int compare(ASListRowWidget o1, ASListRowWidget o2) {
						return o1.compareTo(o2);
					}
				});
			for (ASListRowWidget widget : widgets) {
				p_content.add(widget, c);
				// Row indices follow display order and run on across groups.
				widget.row = row++;
				c.insets = new Insets(0, 1, 1, 1);
			}
		} else {
			String cur_group = null;
			// A subclass that groups must also override sortGroups to return the ordered group
			// keys, each present in the groups map, since the default returns null.
			for (String group : sortGroups(groups.keySet())) {
				// A caption label goes in whenever the key differs from the previous one, with a
				// 5-pixel top inset to set groups apart.
				if (cur_group == null || !cur_group.equals(group)) {
					ASLabel l = new ASLabel(group);
					l.setForeground(ASGUI.COLOR_TEXT_DISABLED);
					ASGUI.setComponentFont(l, null, 1, 1);
					c.insets = new Insets(5, 3, 1, 1);
					p_content.add(l, c);
					c.insets = new Insets(0, 1, 1, 1);
					cur_group = group;
				}
				ArrayList<ASListRowWidget> group_widgets = groups.get(group);
				if (-1 < _sort_column)
					Collections.sort(group_widgets, new Comparator<ASListRowWidget>() {
						public int compare(ASListRowWidget o1, ASListRowWidget o2) {
							return o1.compareTo(o2);
						}
					});
				for (ASListRowWidget widget : group_widgets) {
					p_content.add(widget, c);
					widget.row = row++;
					c.insets = new Insets(0, 1, 1, 1);
				}
			}
		}
		if (_additional_widgets != null) {
			for (JComponent comp : _additional_widgets) {
				p_content.add(comp, c);
			}
		}
		// The filler takes all remaining vertical space with a bottom inset of 10, so rows stay at
		// the top.
		c.insets.bottom = 10;
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		if (display_mode != PROP_DISPLAY_MODE_MINIMAL) {
			// Filler to make entries stay at top
			p_content.add((l_filler = new ASLabel("", ASLabel.CENTER)), c);
			l_filler.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			ASGUI.setComponentFont(l_filler, null, 2, -1);
		}
		this.updateWidgetListPanel();
	}

	/**
	 * Default has no grouping rule: it warns and returns null, so rebuild lays out an ungrouped
	 * list.
	 */
	protected HashMap<String, ArrayList<ASListRowWidget>> groupBy(ArrayList<ASListRowWidget> widgets, int group_by) {
		ASCommon.warning("Do not know how to group " + this + "!");
		return null;
	}

	protected ArrayList<String> sortGroups(Set<String> keys) {
		return null;
	}

	public void setWidgetListListener(ASWidgetListListener wll) {
		_wll = wll;
	}
	
	/**
	 * Only notifies the list listener; rows change only through sync, remove and similar calls.
	 */
	public void widgetRemoved(Object item) {
		ASCommon.debug("ASWidgetList::widgetRemoved(" + item + ")");
		if (_wll == null) {
			return;
		}
		_wll.widgetRemoved(this, item);
	}

	public void updateWidgetListPanel() {

		if (this.cb_select_all != null) {
			// Select-all shows only when there are rows and the select column is visible.
			this.cb_select_all.setVisible(this.count() > 0 && columnVisible(COL_SELECT));
		}

		// Visibility depending on search text
		for (ASListRowWidget widget : this.getWidgets()) {
			// Rows that fail the search are hidden but stay in p_content.
			widget.setVisible(this._search_text == null || widget.search(this._search_text));
		}
		if (l_filler != null) {
			// One child means only the filler is present. Rows hidden by the search still count,
			// so a search with no matches does not show "no results".
			l_filler.setText((p_content.getComponentCount() == 1) ? "no results" : "");
		}
		// Needs more than one child. In minimal mode there is no filler, so a single row gives a
		// count of 1 and hides the header.
		p_header.setVisible(showHeader() && (p_content.getComponentCount() > 1));

		// Construct selection string (by idents) and check if selection has changed
		String str_selected = "";
		for (ASListRowWidget widget : this.getWidgets()) {
			if (widget.isSelected()) {
				str_selected += widget.getIdent() + ",";
			}
		}
		if (!str_selected.equals(str_prev_selected)) {
			str_prev_selected = str_selected;
			if (_wsl != null) {
				_wsl.widgetsSelected(this, this.getSelection());
			}
		}
		// Callback on update
		Object r = getProperty(PROP_ON_UPDATE, null);
		if (r != null && r instanceof Runnable) {
			((Runnable) r).run();
		}

	}

	/**
	 * Unlike updateWidgetListPanel, this also refreshes every row's own panel.
	 */
	public void update() {
		this.updateWidgetListPanel();
		// Update all widget panels
		for (ASListRowWidget widget : this.getWidgets()) {
			widget.updateWidgetPanel();
		}
	}

	/**
	 * For checkables, if select all clicked
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.cb_select_all) {
			for (ASListRowWidget widget : this.getWidgets()) {
				widget.setSelected(this.cb_select_all.isSelected());
			}
			this.updateWidgetListPanel();
			return;
		}
	}

	// KeyListener implementation
	@Override
	public void keyPressed(KeyEvent e) {
		ArrayList<ASListRowWidget> selection = this.getRowSelection();
		if (selection.size() != 1) {
			return;
		}
		final ASListRowWidget widget = selection.get(0);
		// Enter is passed to widgetClicked as a synthetic double click with click count 2, which
		// notifies the listener without changing the selection. The first row is then selected
		// later on the event queue, after the listener's work. That selection does not go through
		// updateWidgetListPanel, so the selection listener is not told.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			this.widgetClicked(widget, new MouseEvent(widget, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					0, 0, 2, false), true);

			// Select first entry
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ArrayList<ASListRowWidget> widgets = ASListWidget.this.getWidgets();
					if (widgets.size() == 0) {
						return;
					}
					ASListRowWidget widget = widgets.get(0);
					widget.setSelected(true);
				}
			});
		} else if (e.getKeyCode() == KeyEvent.VK_UP) {
			// Up and Down move the single selection one row in display order, counting rows hidden
			// by the search; nothing happens at the ends. No refresh follows, so the selection
			// listener is not called.
			int idx = this.getWidgets().indexOf(widget);
			if (idx > 0) {
				ASListRowWidget prev_widget = this.getWidgets().get(idx - 1);
				widget.setSelected(false);
				prev_widget.setSelected(true);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			int idx = this.getWidgets().indexOf(widget);
			if (idx < this.getWidgets().size() - 1) {
				ASListRowWidget next_widget = this.getWidgets().get(idx + 1);
				widget.setSelected(false);
				next_widget.setSelected(true);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * May return null, which gives no toolbar components.
	 */
	protected abstract ArrayList<JComponent> getToolbarComponents();

	protected abstract boolean hasIcon();

	protected abstract ArrayList<String> getColumnNames();
	
	/**
	 * Its size sets the column count; Integer.MAX_VALUE marks a flexible column.
	 */
	protected abstract ArrayList<Integer> getColumnWidths();

	protected abstract boolean sortable();

	/**
	 * A negative value turns off sorting in rebuild.
	 */
	protected abstract int getDefaultSortColumn();

	protected abstract boolean getDefaultSortDescending();
	
	/**
	 * Called only for data columns not listed in the hidden-columns property.
	 */
	public abstract boolean columnVisibleChild(int col);
	
	/**
	 * Returns an unbuilt row for the item; sync passes it to buildWidget.
	 */
	protected abstract ASListRowWidget instantiateWidget(Object item);

	protected abstract String getIdent(Object item);
}
