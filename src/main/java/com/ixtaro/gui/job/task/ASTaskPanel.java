/*
 * Builds one row of a job's task list as a Swing panel. A row is either the column header (sort
 * row), a leaf task row, or a group row that holds nested child rows. The static
 * recursiveUpdateTasks walks an incoming JSON map of tasks and reuses existing rows found through
 * the container's id_mapping by calling setData on them. It creates rows for unknown IDs and calls
 * regenerateTasksPanel to rebuild and sort the container whenever rows appear or disappear.
 * setData builds all column components on its first call, and later calls rewrite only the cells
 * whose backing values changed, finishing with updateTaskPanel for colors. Sorting reads the
 * shared static sort_by and sort_ascending, which header clicks change.
 */
package com.ixtaro.gui.job.task;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASShowProcessLogDialog;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCopyToClipboardPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPriorityLabel;
import com.ixtaro.gui.common.ASProgressBar;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.job.ASJobViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.json.simple.JSONObject;

/**
 * A panel which represents a row of a task, a group row or sort row.
 * 
 */
public class ASTaskPanel extends ASEntityListRowBase {

	private static final long serialVersionUID = 6211090133906699100L;

	/**
	 * Row kinds. compareTo orders rows by the numeric difference of these values before any
	 * column, so in one sorted list task rows (0) precede group rows (1).
	 */
	public final static int TYPE_TASK = 0;
	public final static int TYPE_GROUP = 1;
	public final static int TYPE_SORTROW = 2;

	/**
	 * Column widths handed to addTaskComponent. Header and data rows use the same constants, so
	 * their cells line up vertically.
	 */
	public final static int COLUMN_WIDTH_EXPAND = 16;
	public final static int COLUMN_WIDTH_URI = 80;
	public final static int COLUMN_WIDTH_SIZE = 60;
	public final static int COLUMN_WIDTH_FRAME = 60;
	public final static int COLUMN_WIDTH_STATUSICON = 20;
	public final static int COLUMN_WIDTH_STATUS = 100;
	public final static int COLUMN_WIDTH_RETRY = 16;
	public final static int COLUMN_WIDTH_TRIES = 40;
	public final static int COLUMN_WIDTH_HOSTNAME = 200;
	public final static int COLUMN_WIDTH_DATE = 90;
	public final static int COLUMN_WIDTH_TIME = 60;
	public final static int COLUMN_WIDTH_BROWSE = 70;
	public final static int COLUMN_WIDTH_LOG = 70;
	public final static int COLUMN_WIDTH_PRIO = 50;

	/**
	 * Row heights chosen by whether the row uses the transfer layout. addTaskComponent subtracts
	 * 2, so cells end up 26 or 22 high.
	 */
	public final static int DEFAULT_TRANSFER_HEIGHT = 28;
	public final static int DEFAULT_COMPUTE_SIZE = 24;

	/**
	 * Owning job view; it supplies the job data, the parent window's open/browse flags, the popup
	 * menu and the selection bookkeeping.
	 */
	ASJobViewPanel jvp;
	/**
	 * Enclosing group row; null for top-level rows and the header. isTransferTask falls back to it
	 * when the task carries no engine.
	 */
	ASTaskPanel tp_parent;

	public String parent;
	public int type;
	public String uri;
	public ASTask task;
	/**
	 * Column name to cell component. For data rows the value is the cell itself; for the header it
	 * is the wrapper panel, and its key is what a header click stores in sort_by.
	 */
	HashMap<String, JComponent> hashed_components;

	ASButton b_expand;
	/**
	 * Whether the group's children panel is shown. It also picks the expand button icon.
	 */
	boolean is_expanded;
	/**
	 * Background chosen from the task status in setData; updateTaskPanel restores it whenever the
	 * row is neither hovered nor selected.
	 */
	Color color_bg;

	ASLabel l_uri;
	ASLabel l_type;
	ASProgressBar pb_name;
	/**
	 * Text painted in the name progress bar; it is also the key compareTo uses when sorting by
	 * "name".
	 */
	String filename;
	ASLabel l_size;
	ASPriorityLabel l_prio;
	ASLabel l_status_icon;
	ASLabel l_status;
	ASButton b_retry;
	/**
	 * Last rendered values of tries, hostname, start date and time. setData compares incoming task
	 * values against these to skip unchanged labels.
	 */
	int tries;
	ASLabel l_tries;
	public String hostname;
	ASLabel l_hostname;
	public Date date_start;
	ASLabel l_date;
	public String time;
	ASLabel l_time;
	/**
	 * Set once the open/browse buttons have been sized and enabled, so later updates skip that
	 * work unless force_update is set.
	 */
	boolean open_button_evaluated;
	public ASButton b_open;
	public ASButton b_browse;
	ASLabel b_log;

	/**
	 * Change key built from the task description plus the source and destination strings. A path
	 * change therefore also refreshes the sub-rows, and compareTo sorts on it for "description".
	 */
	public String description;
	ASPanel p_description;
	ASPanel p_source;
	ASPanel p_destination;
	ASTextPane tp_description;
	ASTextPane tp_source;
	ASTextPane tp_destination;

	/**
	 * Mirrors the task's flag, which recursiveUpdateTasks injects when a process reports this
	 * task's uri as its current task. While set, the console output pane is shown.
	 */
	public boolean is_current_executing_in_bucket;
	public String console_output;
	ASTextPane tp_console_output;
	Style st_console_output;

	public boolean hovered;
	public boolean selected;
	/**
	 * True for DOUBLE_CLICK_DELAY_MS after a first left press. A second press inside that window
	 * counts as a double click in mousePressed.
	 */
	private boolean within_first_click;

	/*
	 * Group related
	 */
	private JSONObject latest_child_tasks_data;


	/**
	 * Static, so the choice is shared by every row and view. Values match hashed_components keys;
	 * compareTo knows name, status, size, tries, time, hostname and description, and anything else
	 * sorts by uri.
	 */
	public static String sort_by = "uri";
	/**
	 * Defaults to false. safeCompare swaps its operands when this is false, which together with
	 * compareTo's argument order decides the direction.
	 */
	public static boolean sort_ascending;

	/**
	 * Holds the process map for the length of one root recursiveUpdateTasks call on this thread.
	 * Nested calls made through group setData reuse it instead of parsing the job's processes
	 * again.
	 */
	private final static ThreadLocal<HashMap<String, ASProcess>> RECURSIVE_PROCESSES_CACHE = new ThreadLocal<HashMap<String, ASProcess>>();


	/**
	 * Constructor for the sorting/header row.
	 * 
	 * @param jvp
	 */
	public ASTaskPanel(ASJobViewPanel jvp) {
		// Header row: it has no task. regenerateTasksPanel calls setData(null, ...) on it to build
		// its column titles.
		this.jvp = jvp;
		this.type = TYPE_SORTROW;
		// Empty id and uri keep the equals calls in getTaskPanel and regenerateTasksPanel from
		// meeting null.
		this.id = "";
		this.uri = "";
		this.tp_parent = null;
	}

	/**
	 * Constructor for task- and group rows.
	 * 
	 * @param jvp
	 * @param parent_task
	 * @param task_data
	 */
	public ASTaskPanel(ASJobViewPanel jvp, ASTaskPanel parent_task, JSONObject task_data, boolean is_transfer_tasks) {
		this.jvp = jvp;
		// The row type is fixed here: data containing a "tasks" key makes a group. Later setData
		// calls never change it.
		this.id = ASUtil.jsonGetString(task_data, "id");
		this.type = (task_data.containsKey("tasks") ? TYPE_GROUP : TYPE_TASK);
		this.uri = ASUtil.jsonGetString(task_data, "uri", "");
		this.task = null;
		this.tp_parent = parent_task;

		this.description = "";
		if (this.type == TYPE_GROUP) {
			// The children panel must exist before setData, because the first setData adds it to
			// this row's layout. The id_mapping lets recursiveUpdateTasks find existing child rows
			// by ID.
			this.p_children = new ASPanel(new GridBagLayout());
			this.p_children.id_mapping = new HashMap<>();
			this.is_expanded = false;
		}

		// The first call finds no components, so it builds the full row and writes every field.
		setData(task_data, null, is_transfer_tasks);

		// Children stay hidden until the expand button toggles them in actionPerformed.
		if (this.type == TYPE_GROUP)
			this.p_children.setVisible(false);

	}

	/**
	 * Discards the child rows and their ID mapping on collapse. The next expand then rebuilds them
	 * from latest_child_tasks_data.
	 */
	private void clearGroupChildrenPanel() {
		if (this.type != TYPE_GROUP || this.p_children == null)
			return;

		this.p_children.removeAll();
		if (this.p_children.id_mapping != null)
			this.p_children.id_mapping.clear();

		this.p_children.revalidate();
		this.p_children.repaint();
	}

	/**
	 * Builds child rows only when the children panel is empty and data has arrived.
	 * recursiveUpdateTasks creates a row for each child ID and passes false so no header row is
	 * shown inside the group.
	 */
	private void ensureGroupChildrenLoaded(boolean is_transfer_task) {
		if (this.type != TYPE_GROUP || this.p_children == null || this.latest_child_tasks_data == null)
			return;

		if (this.p_children.getComponentCount() == 0)
			ASTaskPanel.recursiveUpdateTasks(this.jvp, this.p_children, this.latest_child_tasks_data, this, is_transfer_task, false);
	}

	/**
	 * For task- and group rows, add a component to the row, wrapped in a panel with necessary tweaks.
	 * 
	 * @param attribute
	 * @param component
	 * @param width
	 * @param height
	 * @return
	 */
	private JComponent addTaskComponent(String attribute, JComponent component, int width, int height) {
		// Data rows register the component as is. The header wraps it in a panel of three parts,
		// title at index 0, sort icon at index 1 and a filler, and updateTaskPanel depends on
		// those indices.
		if (this.type != TYPE_SORTROW)
			this.hashed_components.put(attribute, component);
		else {
			// Wrap title component and sorting qualifier image in a flow panel
			JPanel p = new ASPanel(new GridBagLayout());

			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

			c.insets = new Insets(0, 0, 0, 0);
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			component.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));

			ASGUI.setComponentFont(component, null, -1, -2);
			p.add(component, c);

			c.weightx = 1.0;
			// The empty icon keeps space for the arrow that updateTaskPanel sets on the sorted
			// column.
			p.add(new ASLabel(ASGUI.getEmptyIcon()), c);

			c.weightx = 100.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p.add(new ASLabel(""), c);

			this.hashed_components.put(attribute, p);
			component = p;

		}
		// The name column passes -1, so it gets no fixed size and stretches through its weightx.
		// Other cells get a fixed width and height minus 2, e.g. 80 by 26 for the uri cell of a
		// transfer row.
		if (width > 0)
			ASGUI.setComponentDimensions(component, width + (this.type == ASTaskPanel.TYPE_SORTROW ? 0 : 0), height - 2);

		return component;
	}

	@Override
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * Create additional row to support source/destination paths and descriptions.
	 * 
	 * @param pre
	 * @param tp
	 * @param fg
	 * @return
	 */
	private ASPanel createAdditionalRow(ASLabel pre, ASTextPane tp, Color fg) {
		// Sub-rows start hidden; setData switches them on according to the view's show-path
		// settings and whether a description exists.
		ASPanel p = new ASPanel(new GridBagLayout());
		p.setOpaque(true);
		p.setVisible(false);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.gridheight = GridBagConstraints.REMAINDER;
		// A left inset of 100 indents the prefix icon. The inset is reset to 0 for the text pane
		// so the text follows the icon directly.
		c.insets = new Insets(0, 100, 0, 0);
		if (pre != null) {
			p.add(pre, c);
			pre.addMouseListener(this);
		}
		c.weightx = 100.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.left = 0;
		tp.setOpaque(false);
		tp.setForeground(fg);
		// This row listens on the text pane and the panel, so hovering or clicking a sub-row
		// highlights and selects the whole row.
		tp.addMouseListener(this);
		p.add(tp, c);

		p.addMouseListener(this);
		return p;
	}

	@Override
	public boolean setData(JSONObject task_data, ASEntity preloaded_task, boolean is_transfer_task) {
		// Result is discarded.
		ASCommon.isDEBUG();
		this.setUpdated(true);
		boolean uri_changed = false;
		// A row that has never held a task must write every field. prev_task keeps the old task
		// for field-by-field diffing below.
		boolean force_update = this.task == null;
		boolean do_invalidate = false;
		ASTask prev_task = this.task;

		// Non-empty data replaces the task with a fresh ASTask. Null or empty data keeps the
		// current task, which leaves the header row's task null.
		if (task_data != null && task_data.size() > 0)
			this.task = new ASTask(ASUtil.jsonGetString(task_data, "uri"), task_data);
		else if (prev_task == null)
			prev_task = this.task;

		// Utility values 1 and 2 force the transfer layout. Otherwise a known engine decides, and
		// if neither applies the caller's flag stands.
		if (this.task != null) {
			if (this.task.utility == 2 || this.task.utility == 1)
				is_transfer_task = true;
			else if (this.task.engine_hr != null)
				is_transfer_task = this.task.engine_hr.equals(ASCommon.ENGINE_BUILTIN_TRANSFER);
		}
		// No children means the row has never been built. Everything is created once here, and
		// force_update makes the diff section below write every field.
		if (this.getComponentCount() == 0) {
			// Create everything
			this.hashed_components = new HashMap<String, JComponent>();
			force_update = true;
			// The header places its columns directly in itself instead of in a separate main
			// panel.
			if (this.type == TYPE_SORTROW)
				this.p_main = this;
			else {
				GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

				c.insets = new Insets(0, 0, 0, 0);
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 100.0;

				// Data rows stack vertically: the main column strip, then the source, destination
				// and description sub-rows, then the children panel (groups) or the console pane
				// (tasks). REMAINDER puts each on its own line.
				this.p_main = new ASPanel(new GridBagLayout());
				this.add(p_main, c);

				this.add(this.p_source = createAdditionalRow(new ASLabel(), this.tp_source = new ASTextPane(true), ASGUI.COLOR_TEXT_INACTIVE), c);
				ASGUI.setComponentFont(this.tp_source, ASGUI.getFontName(1), -1, -1);
				this.add(this.p_destination = createAdditionalRow(new ASLabel(ASGUI.getMatIcon("arrow_forward", ASGUI.COLOR_TEXT_DISABLED, 14)), this.tp_destination = new ASTextPane(true),
						ASGUI.COLOR_TEXT_INACTIVE), c);
				ASGUI.setComponentFont(this.tp_destination, ASGUI.getFontName(1), -1, -1);
				this.add(this.p_description = createAdditionalRow(new ASLabel(ASGUI.getMatIcon("info", ASGUI.COLOR_TEXT_DISABLED, 14)), this.tp_description = new ASTextPane(true),
						ASGUI.COLOR_TEXT_INACTIVE), c);
				ASGUI.setComponentFont(this.tp_description, null, Font.ITALIC, -1);

				// Store children
				c.insets.left = 0;
				if (this.type == TYPE_GROUP) {
					c.weighty = 100.0;
					c.gridheight = GridBagConstraints.REMAINDER;
					c.insets = new Insets(0, 10, 0, 0);
					this.add(this.p_children, c);
				} else {
					// Console pane for the process output of the currently executing task. The
					// "info" style created here is used by the insertString call further down; the
					// pane stays hidden until the task is the current one.
					this.tp_console_output = new ASTextPane();
					this.tp_console_output.setBorder(null);
					this.tp_console_output.setEditable(false);
					this.tp_console_output.setOpaque(true);
					this.tp_console_output.setForeground(Color.BLACK);
					this.tp_console_output.setBackground(Color.DARK_GRAY);
					this.st_console_output = this.tp_console_output.addStyle("info", null);
					StyleConstants.setForeground(this.st_console_output, Color.BLACK);
					StyleConstants.setFontFamily(this.st_console_output, ASGUI.getFontName(1));
					StyleConstants.setFontSize(this.st_console_output, ASGUI.scale(9));
					this.tp_console_output.setVisible(false);
					c.gridheight = GridBagConstraints.REMAINDER;
					this.add(this.tp_console_output, c);
				}

			}
			// Columns are added left to right with these constraints. The final log column sets
			// gridwidth REMAINDER to end the strip.
			GridBagConstraints c_main = ASGUI.createDefaultGridbagconstraints();
			c_main.insets = new Insets(0, 0, 0, 0);
			c_main.gridheight = GridBagConstraints.REMAINDER;
			this.p_main.setOpaque(true);

			// Transfer rows are 28 high and compute rows 24, as the column cells pass this to
			// addTaskComponent.
			int height = is_transfer_task ? DEFAULT_TRANSFER_HEIGHT : DEFAULT_COMPUTE_SIZE;
			int width = 0;

			// Expand for group
			JComponent component;
			if (this.type == TYPE_GROUP) {
				this.p_main.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
				// The icon follows is_expanded. Clicks go to actionPerformed, and a double click
				// on the row triggers this button through doClick.
				this.b_expand = new ASButton(ASGUI.getMatIcon(!this.is_expanded ? "keyboard_arrow_right" : "expand_more"));
				this.b_expand.setTransparentBackground(true);
				this.b_expand.setToolTipText("Show/hide file sync job.");
				this.b_expand.addActionListener(this);
				component = this.b_expand;
			} else
				component = new ASLabel();
			this.p_main.add(this.addTaskComponent("expand", component, COLUMN_WIDTH_EXPAND, height), c_main);
			width += COLUMN_WIDTH_EXPAND;

			// The header shows "URI"; task rows start with it and setData then replaces it with
			// the last segment of the uri; group rows start empty.
			this.l_uri = new ASLabel((this.type != TYPE_GROUP ? "URI" : ""), ASGUI.COLOR_TEXT_DISABLED);
			if (this.type != TYPE_SORTROW)
				ASGUI.setComponentFont(this.l_uri, null, -1, -1);
			this.p_main.add(component = this.addTaskComponent("uri", this.l_uri, COLUMN_WIDTH_URI, height), c_main);
			width += COLUMN_WIDTH_URI;

			// Initial type icon: empty for the header; chosen by utility value 2 or 3; otherwise
			// empty for transfer rows and "burst_mode" for compute rows. The diff section below
			// later replaces it for groups and transfer rows.
			ImageIcon icon = null;
			if (this.type == TYPE_SORTROW)
				icon = ASGUI.getEmptyIcon();
			else if (this.task != null && this.task.utility == 2)
				icon = ASGUI.getMatIcon("archive");
			else if (this.task != null && this.task.utility == 3)
				icon = ASGUI.getMatIcon("cloud_upload");
			else
				icon = is_transfer_task ? ASGUI.getEmptyIcon() : ASGUI.getMatIcon("burst_mode");

			this.l_type = new ASLabel("", icon);
			int width_local = COLUMN_WIDTH_STATUSICON;
			this.p_main.add(this.addTaskComponent("type", this.l_type, width_local, height), c_main);
			width += width_local;

			// The header shows "NAME" or "FRAME". Data rows get a progress bar painting the
			// filename. Its UI reads the task through a getter, so it always sees the task object
			// set by the latest setData.
			if (this.type == TYPE_SORTROW)
				component = new ASLabel(" " + (is_transfer_task ? "NAME" : "FRAME"));
			else {
				this.pb_name = new ASProgressBar(0, 100);
				this.pb_name.setStringPainted(true);
				this.pb_name.setOpaque(false);
				this.pb_name.setBorderPainted(false);
				this.pb_name.setUI(new ASTaskProgressBarUI(new ASTaskGetter() {
					@Override
					public ASTask getTask() {
						return task;
					}
				}, 1));
				ASGUI.setComponentFont(this.pb_name, ASGUI.getFontName(2), Font.BOLD, 0);
				component = new ASCopyToClipboardPanel(this.pb_name, 100);
			}
			// A large weightx makes the name column take all spare width; later columns go back to
			// 1.0.
			c_main.weightx = 100.0;
			this.p_main.add(this.addTaskComponent("name", component, -1, height), c_main);
			width += width_local;

			this.l_size = new ASLabel(" SIZE");
			if (this.type != TYPE_SORTROW)
				ASGUI.setComponentFont(this.l_size, ASGUI.getFontName(1), -1, -1);
			c_main.weightx = 1.0;
			this.p_main.add(this.addTaskComponent("size", this.l_size, COLUMN_WIDTH_SIZE, height), c_main);
			width += COLUMN_WIDTH_SIZE;

			// The priority label gets this row as its owner; the header shows only a title.
			if (this.type != TYPE_SORTROW)
				component = this.l_prio = new ASPriorityLabel(this, -1);
			else
				component = new ASLabel(" PRIO");
			this.p_main.add(this.addTaskComponent("prio", component, COLUMN_WIDTH_PRIO, height), c_main);
			c_main.insets = new Insets(0, 0, 0, 0);
			width += COLUMN_WIDTH_PRIO;

			this.l_status_icon = new ASLabel("");
			component = this.l_status_icon;
			this.p_main.add(this.addTaskComponent("statusicon", component, COLUMN_WIDTH_STATUSICON, height), c_main);
			width += COLUMN_WIDTH_STATUSICON;

			this.l_status = new ASLabel(" STATUS");
			if (this.type != TYPE_SORTROW)
				ASGUI.setComponentFont(this.l_status, null, -1, -1);
			this.p_main.add(this.addTaskComponent("status", this.l_status, COLUMN_WIDTH_STATUS, height), c_main);
			width += COLUMN_WIDTH_STATUS;

			// Only data rows get a working retry button. The header gets a blank label with the
			// same tooltip to keep the column aligned.
			if (this.type != TYPE_SORTROW) {
				this.b_retry = new ASButton(ASGUI.getMatIcon("refresh"));
				this.b_retry.setRolloverIcon(ASGUI.getMatIconHover("refresh"));
				this.b_retry.setTransparentBackground(true);
				this.b_retry.addActionListener(this);
				component = this.b_retry;
			} else
				component = new ASLabel(" ");
			component.setToolTipText("Retry the task");
			this.p_main.add(this.addTaskComponent("retry", component, COLUMN_WIDTH_RETRY, height), c_main);
			width += COLUMN_WIDTH_TRIES;

			this.l_tries = new ASLabel(" TRIES");
			this.l_tries.setToolTipText("# times task/item has tried to process");
			this.p_main.add(this.addTaskComponent("tries", this.l_tries, COLUMN_WIDTH_TRIES, height), c_main);
			width += COLUMN_WIDTH_TRIES;

			// The hostname column exists only in the compute layout. l_hostname stays null for
			// transfer rows, which is why later code and compareTo check it for null.
			if (!is_transfer_task) {
				this.l_hostname = new ASLabel(" HOSTNAME");
				if (this.type != TYPE_SORTROW)
					ASGUI.setComponentFont(this.l_hostname, ASGUI.getFontName(1), -1, -1);
				this.p_main.add(this.addTaskComponent("hostname", this.l_hostname, COLUMN_WIDTH_HOSTNAME, height), c_main);
				width += COLUMN_WIDTH_HOSTNAME;
			}

			this.l_date = new ASLabel(" START", SwingConstants.LEFT);
			if (this.type != TYPE_SORTROW)
				ASGUI.setComponentFont(this.l_date, null, -1, -1);
			this.p_main.add(this.addTaskComponent("date", this.l_date, COLUMN_WIDTH_DATE, height), c_main);
			width += COLUMN_WIDTH_DATE;

			this.l_time = new ASLabel(" TIME", SwingConstants.LEFT);
			if (this.type != TYPE_SORTROW)
				ASGUI.setComponentFont(this.l_time, null, -1, -1);
			this.p_main.add(this.addTaskComponent("time", this.l_time, COLUMN_WIDTH_TIME, height), c_main);
			width += COLUMN_WIDTH_TIME;

			// Open and browse cells are 70 wide when the parent window sets large_open, otherwise
			// 20.
			width_local = this.jvp.parent.large_open ? COLUMN_WIDTH_BROWSE : 20;
			// Open and browse buttons are created only for transfer leaf rows. Other rows get
			// empty labels so the columns still line up.
			if (is_transfer_task && this.type == TYPE_TASK) {
				this.b_open = new ASButton(1, "", ASGUI.getMatIcon("search"), ASGUI.COLOR_SUCCESS_BG);
				ASGUI.setComponentFont(this.b_open, null, Font.PLAIN, -1);
				this.b_open.setRolloverIcon(ASGUI.getMatIconHover("search"));
				this.b_open.setDisabledIcon(ASGUI.getMatIconDisable("search"));
				this.b_open.setTransparentBackground(true);
				this.b_open.addActionListener(this);
				this.b_open.setToolTipText("Open/view package contents on your computer.");
				component = this.b_open;
			} else
				component = new ASLabel("");
			c_main.insets = new Insets(0, 5, 0, 0);
			this.p_main.add(this.addTaskComponent("open", component, width_local, height), c_main);
			width += width_local;
			c_main.insets = new Insets(0, 0, 0, 0);

			if (is_transfer_task && this.type == TYPE_TASK) {
				this.b_browse = new ASButton(1, "", ASGUI.getMatIcon("folder_open"), ASGUI.COLOR_ACTION);
				ASGUI.setComponentFont(this.b_browse, null, Font.PLAIN, -1);
				this.b_browse.setRolloverIcon(ASGUI.getMatIconHover("folder_open"));
				this.b_browse.setDisabledIcon(ASGUI.getMatIconDisable("folder_open"));
				this.b_browse.setTransparentBackground(true);
				this.b_browse.addActionListener(this);
				this.b_browse.setToolTipText("Browse folder on your computer.");
				component = this.b_browse;
			} else
				component = new ASLabel("");
			this.p_main.add(this.addTaskComponent("browse", component, width_local, height), c_main);
			width += width_local;

			// Log button
			component = new ASPanel(new GridBagLayout());
			// The log cell is a panel filling its column. The label goes in only for task rows,
			// and for transfer tasks only when the user is not in the standard role.
			GridBagConstraints c_log = ASGUI.createDefaultGridbagconstraints();
			c_log.weightx = 100.0;
			c_log.gridwidth = GridBagConstraints.REMAINDER;
			c_log.weighty = 100.0;
			c_log.gridheight = GridBagConstraints.REMAINDER;
			c_log.fill = GridBagConstraints.BOTH;
			if ((this.type == TYPE_TASK) && (!ASCommon.standardRole() || !is_transfer_task)) {
				// The label reads "<engine code> log" or "Log" for compute jobs and "Xfer log"
				// otherwise.
				this.b_log = new ASLabel((this.jvp.job.isComputeJob() ? (this.jvp.job.getEngineCode() != null ? this.jvp.job.getEngineCode() + " log" : "Log") : "Xfer log"), ASGUI.getMatIcon("subject"), SwingConstants.CENTER);
				this.b_log.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
				this.b_log.setToolTipText("Open detailed execution log.");
				this.b_log.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_TEXT_DISABLED));
				this.b_log.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						// Deferred to run after the current event. It aborts if setData has hidden
						// the label in the meantime, since the label is visible only while booting
						// or executing, or after tries.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Abort if hidden when called
								if (!ASTaskPanel.this.b_log.isVisible())
									return;
								// Holding Alt asks for service logs, honoured only in dev mode or
								// for support users.
								showLogs((e.getModifiers() & InputEvent.ALT_MASK) != 0 && (ASCommon.isDEV() || ASCommon.supportRole()));
							}
						});
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						ASTaskPanel.this.b_log.setForeground(ASGUI.COLOR_TEXT_HOVERED);
						ASTaskPanel.this.b_log.setOpaque(true);
						ASTaskPanel.this.b_log.setBackground(ASGUI.COLOR_TEXT_DISABLED);
					};

					@Override
					public void mouseExited(MouseEvent e) {
						ASTaskPanel.this.b_log.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
						ASTaskPanel.this.b_log.setOpaque(false);
					}
				});
				this.b_log.setOpaque(false);
				ASGUI.setComponentFont(this.b_log, null, Font.PLAIN, -2);
				component.add(this.b_log, c_log);
			}

			// The last column ends the strip and keeps 10 pixels clear on the right.
			c_main.insets = new Insets(2, 2, 2, 10);
			c_main.gridwidth = GridBagConstraints.REMAINDER;
			this.p_main.add(this.addTaskComponent("log", component, COLUMN_WIDTH_LOG, height), c_main);
			c_main.insets = new Insets(0, 0, 0, 0);
			width += COLUMN_WIDTH_LOG;

			// Only p_main and its direct children get this listener, so hover and click work on
			// any column cell of the row.
			this.p_main.addMouseListener(this);
			for (int idx = 0; idx < this.p_main.getComponentCount(); idx++)
				this.p_main.getComponent(idx).addMouseListener(this);

			// ToolTipManager is global to the application, so these delays affect every tooltip,
			// not just this row's.
			ToolTipManager.sharedInstance().registerComponent(this);

			// Set general tooltip initial delay
			ToolTipManager.sharedInstance().setInitialDelay(200);
			ToolTipManager.sharedInstance().setReshowDelay(10);
			ToolTipManager.sharedInstance().setDismissDelay(100000);

			do_invalidate = true;
		}
		// Incremental section: each block compares a field of the new task with prev_task, or with
		// a cached value, and writes the component only on a change or on force_update.
		if (this.type != TYPE_SORTROW && this.task != null) {
			String uri = this.task.uri;
			if (uri == null)
				uri = "?";
			// The human-readable source and destination exist only in the transfer layout. They
			// depend on the job's roots and on the view's full-path setting.
			String source_hr = is_transfer_task && this.task.source != null ? this.task.source.toStringHR(this.jvp.job.source, this.jvp.showFullPaths(), this.jvp.job) : null;
			String destination_hr = is_transfer_task && this.task.destination != null ? this.task.destination.toStringHR(this.jvp.job.destination, this.jvp.showFullPaths(), this.jvp.job) : null;

			// The uri label keeps the last path segment, e.g. "shots/sh010/frame_0001" shows as
			// "frame_0001". This change is what the method returns as uri_changed.
			if (this.l_uri != null && (force_update || !uri.equals(prev_task.uri))) {
				int slash_idx = uri.lastIndexOf('/');
				this.l_uri.setText(slash_idx >= 0 ? uri.substring(slash_idx + 1) : uri);
				uri_changed = true;
				do_invalidate = true;
			}
			// Blocked, onhold and excluded tasks are inactive (compared case-insensitively);
			// inactive rows get the plain text color instead of the active one.
			boolean is_active = !this.task.status.equalsIgnoreCase("blocked") && !this.task.status.equalsIgnoreCase("onhold")
					&& !this.task.status.equalsIgnoreCase("excluded");
			// The filename is set only on first data. An empty filename falls back to the uri with
			// underscores turned into spaces, e.g. "frame_0001" becomes "frame 0001".
			if (this.pb_name != null && (force_update || prev_task == null)) {
				this.filename = this.task.getFilename();
				if (this.filename.length() == 0)
					this.filename = uri.replace("_", " ");
				if (this.type == TYPE_GROUP)
					this.l_type.setIcon(ASGUI.getMatIcon("view_headline"));
				else if (is_transfer_task) {
					if (this.task.utility == 1)
						this.l_type.setIcon(ASGUI.getMatIcon("cloud_done"));
					else
						this.l_type.setIcon(this.task.directory ? ASGUI.getMatIcon("folder", ASGUI.COLOR_FOLDER_IXTARO) : ASGUI.getMatIcon("insert_drive_file"));
				}
				this.pb_name.setString(this.filename);
				do_invalidate = true;
			}
			// Progress is truncated to an int for the 0..100 bar.
			if (this.pb_name != null && (force_update || this.task.getProgress() != prev_task.getProgress())) {
				this.pb_name.setValue((int) this.task.getProgress());
			}
			// A negative size shows "-".
			if (this.l_size != null && (force_update || this.task.size != prev_task.size)) {
				this.l_size.setText((this.task.size > -1L ? ASUtil.strFileSize(this.task.size) : "-"));
				do_invalidate = true;
			}
			// The shared HTML tooltip is rebuilt when uri, size, priority or progress changes.
			// Standard-role users see the "restricted" object instead of "metadata", and a
			// negative priority displays as "default(500)".
			if (force_update || !uri.equals(prev_task.uri) || this.task.size != prev_task.size || this.task.priority != prev_task.priority || this.task.progress != prev_task.progress) {
				JSONObject metadata = ASUtil.jsonGetJSON(task_data, "metadata");
				if (ASCommon.standardRole())
					metadata = ASUtil.jsonGetJSON(task_data, "restricted");
				Date date_finished = ASUtil.jsonGetDate(task_data, "finished");

				String filter_part = "";
				if (this.task.filters != null)
					filter_part = "Filters: " + this.task.filters + "<br>";
				String deps_part = "";
				if (this.task.dependencies != null)
					deps_part = "Dependencies: " + ASUtil.strArray(this.task.dependencies) + "<br>";
				String s_tooltip = "<html>Task uri/item: " + uri + "<br>" + "ID: " + this.task.id + "<br>" + (this.task.engine_hr != null ? "Engine: " + this.task.engine_hr + "<br>" : "")
						+ filter_part + deps_part + (this.task.getFilename() != null && this.task.getFilename().length() > 0 ? "Filename: " + this.task.getFilename() + "<br>" : "") + "Created: "
						+ ASUtil.jsonGetDate(task_data, "created") + "<br>" + "Size: "
						+ (0L <= this.task.size ? ASUtil.strFileSize(this.task.size) : "-") + "<br>" + "Priority: " + (this.task.priority >= 0 ? (this.task.priority) : "default(500)")
						+ "<br>" + (this.task.progress >= 0 ? "Progress: " + this.task.getProgress() + "%<br>" : "")
						+ (date_finished != null ? "Finished: " + date_finished + "<br>" : "") + (source_hr != null ? "Source: " + source_hr + "<br>" : "")
						+ (destination_hr != null ? "Destination: " + destination_hr + "<br>" : "") + (metadata != null && metadata.size() > 0 ? "Metadata: " + metadata + "<br>" : "") + "</html>";
				if (this.l_uri != null)
					this.l_uri.setToolTipText(s_tooltip);
				if (this.pb_name != null)
					this.pb_name.setToolTipText(s_tooltip);
				if (this.l_size != null)
					this.l_size.setToolTipText(s_tooltip);
			}
			if (this.l_prio != null && (force_update || this.task.priority != prev_task.priority)) {
				this.l_prio.setPriority(this.task.priority);
				do_invalidate = true;
			}
			// Maps the status to text color, background, icon, tooltip and retry availability.
			// Only executing, failed, done and onhold allow retry. Queued, excluded and unknown
			// statuses do not, and an unknown status keeps the shaded background with the plain
			// text color.
			if (force_update || !this.task.status.equals(prev_task.status)) {
				String tooltip = "";
				String status_text = this.task.status.toUpperCase();
				String tooltip_prefix = is_transfer_task ? "Transfer" : "Process";
				Icon status_icon = ASGUI.getEmptyIcon();
				this.color_bg = ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE;
				boolean can_retry = false;
				if (this.task.status.equals("queued")) {
					this.l_status.setForeground(ASGUI.COLOR_QUEUED);
					tooltip = "Waiting for remote user to decide where to save file/directory.";
				} else if (this.task.status.equals("booting")) {
					this.l_status.setForeground(ASGUI.COLOR_BOOTING);
					this.color_bg = ASGUI.COLOR_BOOTING_BG;
					tooltip = tooltip_prefix + " is starting up.";
					status_icon = ASGUI.getIxtaroIcon("loading");
				} else if (this.task.status.equals("executing")) {
					this.l_status.setForeground(ASGUI.COLOR_EXECUTING);
					tooltip = tooltip_prefix + " is running.";
					this.color_bg = ASGUI.COLOR_EXECUTING_BG;
					// Executing label text: builtin-transfer engines, and non-compute jobs whose
					// utility is not 2, show "TRANSFERING", or "RUNNING" when the job type is 9.
					// Everything else shows "EXECUTING".
					if ((this.task.engine_hr != null && this.task.engine_hr.equalsIgnoreCase(ASCommon.ENGINE_BUILTIN_TRANSFER)) || (!this.jvp.job.isComputeJob() && this.task.utility != 2)) {
						if (this.jvp.job.type == 9)
							status_text = "RUNNING";
						else
							status_text = "TRANSFERING";
					} else
						status_text = "EXECUTING";
					status_icon = ASGUI.getIxtaroIcon("play_animated", ".gif");
					can_retry = true;
				} else if (this.task.status.equals("failed")) {
					this.l_status.setForeground(ASGUI.COLOR_FAILED);
					this.color_bg = ASGUI.COLOR_FAILED_BG;
					tooltip = tooltip_prefix + " did fail.";
					status_icon = ASGUI.getMatIcon("error", ASGUI.COLOR_ERROR_LIGHT);
					can_retry = true;
				} else if (this.task.status.equals("done")) {
					this.l_status.setForeground(ASGUI.COLOR_DONE);
					this.color_bg = ASGUI.COLOR_DONE_BG;
					tooltip = tooltip_prefix + " is done.";
					status_icon = ASGUI.getMatIcon("check", ASGUI.COLOR_SUCCESS);
					can_retry = true;
				} else if (this.task.status.equals("onhold")) {
					this.l_status.setForeground(ASGUI.COLOR_EXCLUDED);
					this.color_bg = ASGUI.COLOR_PAUSED_BG;
					tooltip = tooltip_prefix + " is on hold.";
					status_icon = ASGUI.getMatIcon("pause", ASGUI.COLOR_PAUSED);
					can_retry = true;
				} else if (this.task.status.equals("excluded")) {
					this.l_status.setForeground(ASGUI.COLOR_EXCLUDED);
					this.color_bg = ASGUI.COLOR_EXCLUDED_BG;
					tooltip = tooltip_prefix + " is excluded.";
				} else
					this.l_status.setForeground(ASGUI.COLOR_TEXT);
				this.l_status.setText(status_text);
				this.l_status_icon.setIcon(status_icon);
				if (this.task != null && this.task.status != null && this.b_log != null) {
					this.b_log.setOpaque(false);
				}
				// While hovered or selected the highlight stays; updateTaskPanel at the end
				// reapplies the right background either way.
				if (this.hovered || this.selected)
					;
				else if (this.type != TYPE_SORTROW) {
					this.p_main.setBackground(this.color_bg);
					if (this.p_description != null) {
						this.p_source.setBackground(this.color_bg);
						this.p_destination.setBackground(this.color_bg);
						this.p_description.setBackground(this.color_bg);
					}
				}
				this.l_status.setToolTipText(tooltip);
				// When retry is not allowed, the empty icon blanks the button while keeping its
				// cell size.
				this.b_retry.setEnabled(can_retry);
				this.b_retry.setIcon(can_retry ? ASGUI.getMatIcon("refresh") : ASGUI.getEmptyIcon());
				this.pb_name.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				this.l_size.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				this.l_tries.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				if (this.l_hostname != null)
					this.l_hostname.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				this.l_date.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				this.l_time.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				if (this.b_log != null) {
					this.b_log.setForeground(is_active ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
					this.b_log.setBorder(BorderFactory.createLineBorder(is_active ? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED));
				}
				do_invalidate = true;
			}
			// Tries are shown only above 1: 1 try shows nothing, 3 tries show " 3".
			int tries = task.tries;
			if (force_update || tries != this.tries) {
				this.tries = tries;
				this.l_tries.setText((1 < tries ? (" " + tries) : ""));
				do_invalidate = true;
			}
			Date date_start = task.date_start;
			// The start date is formatted as month.day hour:minute. A null start clears the label,
			// and because of the null test that empty text is written again on every call.
			if (date_start == null || !date_start.equals(this.date_start)) {
				this.date_start = date_start;

				String s_date = "";
				if (this.date_start != null)
					s_date = new SimpleDateFormat("MM.dd HH:mm").format(this.date_start);
				this.l_date.setText(s_date);
				this.l_date.setToolTipText("Start date: " + this.date_start);
				do_invalidate = true;
			}
			// The time label is also refreshed when the start date is null or has changed.
			String time = this.task.getTime();
			if (force_update || !time.equals(this.time) || date_start == null || !date_start.equals(this.date_start)) {
				this.time = time;
				this.l_time.setText(time);
				this.l_time.setToolTipText("Execution time: " + time);
				do_invalidate = true;
			}
			// A null hostname is treated as "" so it compares equal to the cached empty value.
			if (this.l_hostname != null) {
				String hostname = this.task.hostname;
				if (hostname == null)
					hostname = "";
				if (force_update || !hostname.equals(this.hostname)) {
					this.hostname = hostname;
					this.l_hostname.setText(this.hostname);
					do_invalidate = true;
				}
			}
			// Open/browse are configured once the job status is known and is neither init nor
			// pending. Both need the parent's open button to be visible, and open is also disabled
			// for directories. Large open is 65 wide and large browse 75, each plus 10 on Windows;
			// otherwise both are 16.
			if (this.b_open != null && this.jvp.job.status != null && (!this.jvp.job.status.equalsIgnoreCase("init") && !this.jvp.job.status.equalsIgnoreCase("pending"))) {
				if (force_update || !this.open_button_evaluated) {
					this.open_button_evaluated = true;
					this.b_open.setEnabled(!this.task.directory && this.jvp.parent.b_open.isVisible());
					this.b_open.setText(this.jvp.parent.large_open ? "Open" : "");
					ASGUI.setComponentDimensions(this.b_open, (this.jvp.parent.large_open ? COLUMN_WIDTH_BROWSE - 5 + (ASUtil.isWindows() ? 10 : 0) : 16), 16);
					ASGUI.setComponentFont(this.b_open, null, Font.PLAIN, -1);
					this.b_browse.setEnabled(this.jvp.parent.b_open.isVisible());
					this.b_browse.setText(this.jvp.parent.large_browse ? "Browse" : "");
					ASGUI.setComponentDimensions(this.b_browse, (this.jvp.parent.large_browse ? COLUMN_WIDTH_BROWSE + 5 + (ASUtil.isWindows() ? 10 : 0) : 16), 16);
					ASGUI.setComponentFont(this.b_browse, null, Font.PLAIN, -1);
				}
			}
			// The log label shows while the task is booting or executing, or once it has at least
			// one try.
			if (this.type == TYPE_TASK && this.b_log != null && this.task != null)
				this.b_log.setVisible("booting".equals(this.task.status) || "executing".equals(this.task.status) || this.tries > 0);

			boolean show_description = false;
			boolean show_source = false;
			boolean show_destination = false;

			// The change key mixes description and paths, but the description pane displays only
			// task.description.
			String description = "";
			if (this.task.description != null && this.task.description.length() > 0) {
				description += this.task.description;
				show_description = true;
			}
			if (is_transfer_task && this.type != TYPE_GROUP) {
				if (source_hr != null) {
					description += source_hr + (destination_hr != null ? destination_hr : "");
					show_source = this.jvp.showSourcePath();
					if (destination_hr != null)
						show_destination = this.jvp.showDestinationPath();
				}
			}

			if (force_update || !description.equals(this.description)) {
				this.description = description;
				this.tp_description.setText("<html><small>&nbsp;" + this.task.description + "</small></html>");
				this.tp_description.setToolTipText(this.description);
				this.p_description.setVisible(show_description);

				if (source_hr != null) {
					this.tp_source.setText("<html><small>" + source_hr + "</small></html>");
					this.tp_source.setToolTipText("<html><code>" + source_hr + "</code></html>");
				}
				this.p_source.setVisible(show_source);
				if (destination_hr != null) {
					this.tp_destination.setText("<html><small>" + destination_hr + "</small></html>");
					this.tp_destination.setToolTipText("<html><code>" + destination_hr + "</code></html>");
				}
				this.p_destination.setVisible(show_destination);
				do_invalidate = true;
			}
			// Running tasks get bold hostname, tries and time.
			if (force_update || this.task.is_running != prev_task.is_running) {
				if (this.l_hostname != null)
					ASGUI.setComponentFont(this.l_hostname, null, this.task.is_running ? Font.BOLD : Font.PLAIN, 0);
				ASGUI.setComponentFont(this.l_tries, null, this.task.is_running ? Font.BOLD : Font.PLAIN, 0);
				ASGUI.setComponentFont(this.l_time, null, this.task.is_running ? Font.BOLD : Font.PLAIN, 0);
			}
			// Groups always keep the newest child data, but push it into child rows only while
			// expanded; collapsed groups hold no child rows.
			if (this.type == TYPE_GROUP) {
				// Group array
				this.latest_child_tasks_data = ASUtil.jsonGetJSON(task_data, "tasks");
				if (this.is_expanded) {
					// When the children panel is empty the first call builds the rows. The second
					// call then finds them through id_mapping and only updates them.
					ensureGroupChildrenLoaded(is_transfer_task);
					recursiveUpdateTasks(this.jvp, this.p_children, this.latest_child_tasks_data, this, is_transfer_task, false);
				}
			} else {
				// A change in the injected current-task flag forces a relayout, because it shows
				// or hides the console pane.
				if (this.task.is_current_executing_in_bucket != this.is_current_executing_in_bucket) {
					this.is_current_executing_in_bucket = this.task.is_current_executing_in_bucket;
					do_invalidate = true;
				}
				// The console appears only for the current task while it is neither queued nor
				// done. Its text is replaced, with a leading space, only when the output differs
				// from what is shown.
				if (this.is_current_executing_in_bucket && !this.task.status.equals("queued") && !this.task.status.equals("done")) {
					if (!this.task._console_output.equals(this.tp_console_output.getText())) {
						do_invalidate = true;
						this.tp_console_output.setText("");
						Document doc = this.tp_console_output.getDocument();
						try {
							doc.insertString(doc.getLength(), " " + this.task._console_output, st_console_output);
						} catch (BadLocationException e) {
							ASCommon.warning(e);
						}
					}
					this.tp_console_output.setVisible(true);

				} else
					this.tp_console_output.setVisible(false);
				// A task flagged last in its process bucket gets a bottom border that separates it
				// from the next process's tasks.
				if (this.task.last_in_bucket)
					this.p_main.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_BORDER_HIGHLIGHTED));
				else
					this.p_main.setBorder(BorderFactory.createEmptyBorder());
			}
		} else {
			// A data row that still has no task shows a placeholder in its name bar; the header
			// just relays out.
			if (this.type != TYPE_SORTROW && this.task == null) {
				this.pb_name.setString("NULL task!");
			} else
				do_invalidate = true;
		}
		// One relayout at the end covers every change flagged above.
		if (do_invalidate)
			this.updateTaskPanel();
		return uri_changed;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * For job given, evaluate and return a dictionary of process ID:s to ASProcess objects.
	 * 
	 * @param jvp
	 * @return
	 */
	private static HashMap<String, ASProcess> evaluateProcesses(ASJobViewPanel jvp) {
		// Builds a fresh map from process ID to that process's current task uri and console
		// output, read from the job's "processes" object. Missing or empty data yields an empty
		// map, never null.
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASTaskPanel::evaluateProcesses(..)");
		HashMap<String, ASProcess> processes = new HashMap<String, ASProcess>();
		if (jvp == null || jvp.job == null || jvp.job.data == null || !jvp.job.data.containsKey("processes")) {
			return processes;
		}
		JSONObject processes_data = ASUtil.jsonGetJSON(jvp.job.data, "processes");
		if (processes_data == null || processes_data.size() == 0) {
			return processes;
		}
		for (@SuppressWarnings("unchecked")
		Iterator<String> iterator = processes_data.keySet().iterator(); iterator.hasNext();) {
			String pid = iterator.next();
			JSONObject process_data = (JSONObject) processes_data.get(pid);
			processes.put(pid,
					new ASProcess(pid, ASUtil.jsonGetString(process_data, "task_current"), ASUtil.jsonGetString(process_data, "console_output")));
		}
		return processes;
	}

	/**
	 * Update given task panels contents according to latest incoming task data.
	 * 
	 * @param p_tasks
	 * @param tasks_data
	 * @return
	 */
	public static int recursiveUpdateTasks(ASJobViewPanel jvp, ASPanel p_tasks, JSONObject tasks_data, ASTaskPanel p_parent, boolean is_transfer_tasks, boolean show_sort_row) {
		// Returns the number of failed tasks, or -1 when tasks_data is null.
		if (ASCommon.isDEBUG())
			ASCommon.debug("recursiveUpdateTasks(..,..,"+(tasks_data!=null?"["+tasks_data.size()+"]":"null")+","+(p_parent!=null?p_parent.uri:"null")+",is_transfer_tasks="+is_transfer_tasks+",show_sort_row="+show_sort_row+")");
		// Only the top-level call (no parent row) parses the processes; nested calls made through
		// group setData read the thread-local cache.
		final boolean is_root_call = p_parent == null;
		HashMap<String, ASProcess> processes = is_root_call ? evaluateProcesses(jvp) : RECURSIVE_PROCESSES_CACHE.get();
		// A non-root call with nothing cached, e.g. one made outside a root call, parses the
		// processes itself.
		if (processes == null)
			// Failsafe, in case recursiveUpdateTasks is called from async thread
			processes = evaluateProcesses(jvp);
		if (is_root_call)
			RECURSIVE_PROCESSES_CACHE.set(processes);
		try {
			return recursiveUpdateTasks(jvp, p_tasks, tasks_data, p_parent, is_transfer_tasks, show_sort_row, processes);
		} finally {
			// Cleared in finally so a later root call on this thread never sees stale process
			// data, even after an exception.
			if (is_root_call)
				RECURSIVE_PROCESSES_CACHE.remove();
		}
	}

	private static int recursiveUpdateTasks(ASJobViewPanel jvp, ASPanel p_tasks, JSONObject tasks_data, ASTaskPanel tp_parent, boolean is_transfer_tasks, boolean show_sort_row, HashMap<String, ASProcess> processes) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("recursiveUpdateTasks(..,..,"+(tasks_data!=null?"["+tasks_data.size()+"]":"null")+","+(tp_parent!=null?tp_parent.uri:"null")+",is_transfer_tasks="+is_transfer_tasks+",show_sort_row="+show_sort_row+",processes="+(processes!=null?"["+processes.size()+"]":"null")+")");

		if (ASCommon.isDEBUG())
			ASCommon.startTimer("recursiveUpdateTasks" + System.identityHashCode(tasks_data));
		// Rows are reconciled by task ID: IDs seen in the data are kept or created, and existing
		// rows whose IDs are absent are removed.
		int failed_tasks_count = 0;
		ArrayList<ASTaskPanel> tps_new = new ArrayList<ASTaskPanel>();
		HashSet<ASTaskPanel> tps_remove = new HashSet<ASTaskPanel>();
		HashSet<String> seen_task_ids = new HashSet<String>();
		if (tasks_data != null) {
			String prev_process = "";
			JSONObject prev_task_json = null;
			String uri, process;
			// Keys are task uris. Bucket boundaries are detected between consecutive entries in
			// the map's iteration order.
			for (@SuppressWarnings("unchecked") Iterator<String> iterator = tasks_data.keySet().iterator(); iterator.hasNext();) {
				uri = iterator.next();
				JSONObject task_data = (JSONObject) tasks_data.get(uri);
				if (task_data == null || task_data.size() == 0) {
					ASCommon.warning("NULL or empty task data encountered!");
					continue;
				}
				process = ASUtil.jsonGetString(task_data, "process", "");
				// When the process value differs from the previous non-empty one, the previous
				// entry's JSON is flagged _last_in_bucket.
				if ((prev_process.length() > 0 && !process.equals(prev_process)) && prev_task_json != null)
					// Set previous task json last in bucket indicator
					prev_task_json.put("_last_in_bucket", true);
				// If the task's process reports this uri as its current task, the flag and console
				// output are written into the JSON before setData reads it.
				if (process.length() > 0) {
					ASProcess p = processes.get(process);
					if (p != null && p.task_current != null && uri.equals(p.task_current)) {
						task_data.put("_is_current_executing_in_bucket", true);
						task_data.put("_console_output", p.console_output);
					}
				}
				ASTaskPanel tp;
				String task_id = ASUtil.jsonGetString(task_data, "id");
				seen_task_ids.add(task_id); // Mark task as "seen", if not, task panel will be deleted
				// Existing rows are updated in place; unknown IDs get new rows, which are placed
				// only by the rebuild below.
				if (p_tasks.id_mapping.containsKey(task_id)) {
					tp = (ASTaskPanel) p_tasks.id_mapping.get(task_id);
					tp.setData(task_data, null, is_transfer_tasks);
				} else {
					tp = new ASTaskPanel(jvp, tp_parent, task_data, is_transfer_tasks);
					tps_new.add(tp);
				}
				if (tp.task != null && tp.task.status != null && tp.task.status.equalsIgnoreCase("failed"))
					failed_tasks_count++;
				prev_process = process;
				prev_task_json = task_data;
			}
		}
		ASTaskPanel tp;
		// Second pass over existing children. The header is shown only at top level and only when
		// asked. Data rows not seen this round are queued for removal, unless tasks_data is null.
		for (int idx = 0; idx < p_tasks.getComponentCount(); idx++) {
			if (p_tasks.getComponent(idx) instanceof ASTaskPanel) {
				tp = (ASTaskPanel) p_tasks.getComponent(idx);
				if (tp.type == TYPE_SORTROW)
					tp.setVisible(show_sort_row && tp_parent == null);
				else if (tasks_data != null) {
					if (!seen_task_ids.contains(tp.id)) {
						tps_remove.add(tp);
					}
				}
			}
		}
		// With no data nothing is removed. If the first child is a JLabel the panel is regenerated
		// with a null list, which shows the "No tasks yet" placeholder.
		if (tasks_data == null) {
			if (p_tasks.getComponentCount() > 0 && p_tasks.getComponent(0) instanceof JLabel) {
				ASTaskPanel.regenerateTasksPanel(jvp, p_tasks, null, is_transfer_tasks, show_sort_row, false);
			}
			return -1;
		} else if (tps_new.size() > 0 || tps_remove.size() > 0) {
			ArrayList<ASTaskPanel> tps = new ArrayList<ASTaskPanel>();
			for (int idx = 0; idx < p_tasks.getComponentCount(); idx++) {
				if (p_tasks.getComponent(idx) instanceof ASTaskPanel) {
					tp = (ASTaskPanel) p_tasks.getComponent(idx);
					if (tp.type != TYPE_SORTROW)
						if (!tps_remove.contains(tp))
							tps.add(tp);
				}
			}
			tps.addAll(tps_new);
			ASTaskPanel.regenerateTasksPanel(jvp, p_tasks, tps, is_transfer_tasks, show_sort_row, false);
		}
		if (ASCommon.isDEBUG())
			ASCommon.stopTimer("recursiveUpdateTasks" + System.identityHashCode(tasks_data));
		return failed_tasks_count;
	}

	public static void regenerateTasksPanel(ASJobViewPanel jvp, ASPanel p_tasks, ArrayList<ASTaskPanel> task_panels, boolean is_transfer_tasks, boolean show_sort_row, boolean show_loader) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("regenerateTasksPanel(..,..,task_panels=["+(task_panels!=null?""+task_panels.size():"null")+"],"+"is_transfer_tasks="+is_transfer_tasks+",show_sort_row="+show_sort_row+",show_loader="+show_loader+")");
		// Rebuilds the container from scratch: a new header row first, then the sorted rows,
		// refilling id_mapping as rows are added.
		p_tasks.removeAll();
		p_tasks.id_mapping.clear();
		Insets i_std = new Insets(0, 2, 0, 2);
		// Rows whose uri is "post" are indented by 9 extra pixels.
		Insets i_indented = new Insets(0, 2 + 9, 0, 2);
		ASTaskPanel tp;

		// And recreate it
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100.0;
		c.insets = i_std;
		p_tasks.add(tp = new ASTaskPanel(jvp), c);
		tp.setData(null, null, is_transfer_tasks);
		tp.setVisible(show_sort_row);
		if (task_panels != null) {
			// Sorts the caller's list in place using compareTo and the static sort settings.
			Collections.sort(task_panels);
			for (int idx = 0; idx < task_panels.size(); idx++) {
				tp = task_panels.get(idx);
				if (tp.uri.equals("post"))
					c.insets = i_indented;
				else
					c.insets = i_std;
				// The last row takes the remaining height, so the rows pack at the top.
				if (idx == task_panels.size() - 1)
					c.gridheight = GridBagConstraints.REMAINDER;
				p_tasks.add(tp, c);
				p_tasks.id_mapping.put(tp.id, tp);
			}
		} else
			p_tasks.add(ASGUI.createFormPanel((show_loader ? new ASLabel(ASGUI.getSpinnerIcon()) : new ASLabel("No tasks yet", ASGUI.COLOR_INACTIVE)), new ASLabel()), c);

		p_tasks.invalidate();
		p_tasks.repaint();

		ASWindow.getWindow().repaintGUI();
	}

	public static void sortTasks(ASJobViewPanel jvp, ASPanel p_tasks, boolean is_transfer_task, boolean show_sort_row) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("sortTasks("+jvp+","+p_tasks+","+is_transfer_task+","+show_sort_row+")");
		// Collects every data row in its current order and lets regenerateTasksPanel sort and
		// re-add them.
		ArrayList<ASTaskPanel> tps = new ArrayList<ASTaskPanel>();
		ASTaskPanel tp;
		for (int idx = 0; idx < p_tasks.getComponentCount(); idx++) {
			if (p_tasks.getComponent(idx) instanceof ASTaskPanel) {
				tp = (ASTaskPanel) p_tasks.getComponent(idx);
				if (tp.type != TYPE_SORTROW)
					tps.add(tp);
			}
		}
		ASTaskPanel.regenerateTasksPanel(jvp, p_tasks, tps, is_transfer_task, show_sort_row, false);
	}

	/**
	 * Search recursively in task and sub tasks panels for a task of given ID.
	 * 
	 * @param id
	 * @return
	 */
	public ASTaskPanel getTaskPanel(String id) {
		// Depth-first search through group children. Collapsed groups have no child rows, so their
		// tasks are not found.
		if (this.id.equals(id))
			return this;
		if (this.type == TYPE_GROUP && this.p_children != null) {
			ASTaskPanel _result;
			for (int idx = 0; idx < this.p_children.getComponentCount(); idx++) {
				Component c = this.p_children.getComponent(idx);
				if (c instanceof ASTaskPanel) {
					_result = ((ASTaskPanel) c).getTaskPanel(id);
					if (_result != null)
						return _result;
				}
			}
		}
		return null;
	}

	/**
	 * Search recursively in task and sub tasks panels for selected task panels.
	 * 
	 * @return
	 */
	public ArrayList<ASTaskPanel> getSelectedTaskPanels() {
		// Collects selected rows depth-first, this row before its children; collapsed groups add
		// only themselves.
		ArrayList<ASTaskPanel> result = new ArrayList<ASTaskPanel>();
		if (this.selected)
			result.add(this);
		if (this.type == TYPE_GROUP && this.p_children != null) {
			for (int idx = 0; idx < this.p_children.getComponentCount(); idx++) {
				Component c = this.p_children.getComponent(idx);
				if (c instanceof ASTaskPanel)
					result.addAll(((ASTaskPanel) c).getSelectedTaskPanels());
			}
		}
		return result;
	}

	/**
	 * Select/deselect tasks recursively in group, based on status criteria.
	 * 
	 * @param action
	 */

	public void selectTasks(String action) {
		selectTasks(action, true);
	}

	private void selectTasks(String action, boolean notify_selection_update) {
		// Action forms: "all", "none", "invert", a status name matched case-insensitively, or
		// "search:<text>". For example "search:sh010" passes "sh010" to task.search. Any other
		// action deselects, and a status match wins over the search prefix.
		if (action.equalsIgnoreCase("all"))
			this.selected = true;
		else if (action.equalsIgnoreCase("none"))
			this.selected = false;
		else if (action.equalsIgnoreCase("invert"))
			this.selected = !this.selected;
		else if (this.task != null && action.equalsIgnoreCase(this.task.status))
			this.selected = true;
		else if (action.toLowerCase().indexOf("search:") == 0)
			this.selected = this.task.search(action.substring(action.indexOf(":") + 1));
		else
			this.selected = false;
		this.updateTaskPanel();
		// Only the outermost call notifies the view; child rows are updated with notification off.
		if (notify_selection_update)
			this.jvp.updateSelectedTasks();
		if (this.type == TYPE_GROUP && this.p_children != null) {
			for (int idx = 0; idx < this.p_children.getComponentCount(); idx++) {
				Component c = this.p_children.getComponent(idx);
				if (c instanceof ASTaskPanel)
					((ASTaskPanel) c).selectTasks(action, false);
			}
		}
	}

	public void selectTasks(ArrayList<String> selected_uris) {
		selectTasks(selected_uris, true);
	}

	/**
	 * Select/deselect tasks recursively in group, based on a list of task
	 * URIs.
	 * 
	 * @param selected_uris
	 */
	private void selectTasks(ArrayList<String> selected_uris, boolean notify_selection_update) {
		// Selected only when some listed uri equals this task's uri, ignoring case.
		this.selected = false;
		for (Iterator<String> iterator = selected_uris.iterator(); iterator.hasNext();) {
			String uri = iterator.next();
			if (uri.equalsIgnoreCase(this.task.uri)) {
				this.selected = true;
				break;
			}
		}
		this.updateTaskPanel();
		if (notify_selection_update)
			this.jvp.updateSelectedTasks();
		if (this.type == TYPE_GROUP && this.p_children != null) {
			for (int idx = 0; idx < this.p_children.getComponentCount(); idx++) {
				Component c = this.p_children.getComponent(idx);
				if (c instanceof ASTaskPanel)
					((ASTaskPanel) c).selectTasks(selected_uris, false);
			}
		}
	}

	/**
	 * Compare two objects null-safely, taking the current sort direction into account. Missing
	 * values are sorted to the top, if sort ascending.
	 * 
	 * @param o1
	 * @param o2
	 * @return
	 */
	public static int safeCompare(Object o1, Object o2) {
		// Descending order is produced by swapping the operands. Without the swap a null counts as
		// smaller than any value, so nulls come first.
		if (!ASTaskPanel.sort_ascending) {
			Object tmp = o1;
			o1 = o2;
			o2 = tmp;
		}
		if (o1 == null && o2 == null)
			return 0;
		else if (o1 != null && o2 == null)
			return 1;
		else if (o1 == null && o2 != null)
			return -1;
		else if (o1 instanceof String) {
			// Strings that both parse as integers compare numerically, so "9" precedes "10". If
			// either fails to parse, plain string order applies, where "10" precedes "9".
			int n1, n2;
			try {
				n1 = Integer.parseInt((String) o1);
				n2 = Integer.parseInt((String) o2);
				return n1 - n2;
			} catch (Exception e) {
			}
			return ((String) o1).compareTo((String) o2);
		} else if (o1 instanceof Integer)
			return ((Integer) o1).compareTo((Integer) o2);
		else if (o1 instanceof Long)
			return ((Long) o1).compareTo((Long) o2);
		else if (o1 instanceof Float)
			return ((Float) o1).compareTo((Float) o2);
		else if (o1 instanceof Double)
			return ((Double) o1).compareTo((Double) o2);
		else if (o1 instanceof Date)
			return ((Date) o1).compareTo((Date) o2);
		// Fallback for other types compares their toString forms.
		return o1.toString().compareTo(o2.toString());
	}

	@Override
	public int compareTo(ASEntityListRowBase o) {
		// Rows of different kinds order by type. Rows without a task compare equal, and a row
		// whose components were never built compares by its uri field.
		ASTaskPanel tp = (ASTaskPanel) o;
		if (tp.type != this.type)
			return this.type - tp.type;
		if (this.task == null || tp.task == null)
			;
		else {
			if (this.hashed_components != null) {
				// Operands are passed as (other, this). With sort_ascending false, safeCompare's
				// swap gives natural order, e.g. size 10 before size 20; with true, larger values
				// come first.
				String sort_name = ASTaskPanel.sort_by;
				if ("name".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.filename, this.filename);
				else if ("status".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.task.status, this.task.status);
				else if ("size".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.task.size, this.task.size);
				else if ("tries".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.task.tries, this.task.tries);
				else if ("time".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.task.time, this.task.time);
				else if ("hostname".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.l_hostname != null ? tp.l_hostname.getText() : null, this.l_hostname != null ? this.l_hostname.getText() : null);
				else if ("description".equals(sort_name))
					return ASTaskPanel.safeCompare(tp.description, this.description);
				else
					return ASTaskPanel.safeCompare(tp.task.uri, this.task.uri);
			} else
				return ASTaskPanel.safeCompare(tp.uri, this.uri);
		}
		return 0;
	}

	@Override
	public void mouseClicked(final MouseEvent me) {
		// Records the clicked row as the view's focused task. The popup trigger is checked on
		// click, press and release because platforms raise it on different events.
		ASJobViewPanel._focus_task_id = this.id;
		if (me.isPopupTrigger()) {
			this.jvp.showPopupMenu(me);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// The panel is repainted only when the hover state actually changes.
		if (!hovered) {
			this.hovered = true;
			this.updateTaskPanel();
		}
	}

	@Override
	public void mouseExited(MouseEvent me) {
		if (this.hovered) {
			this.hovered = false;
			this.updateTaskPanel();
		}
	}

	public static boolean isTransferTask(String engine_hr) {
		// A missing engine counts as a transfer.
		if (engine_hr == null)
			return true;
		return engine_hr.equals(ASCommon.ENGINE_BUILTIN_TRANSFER);
	}

	public boolean isTransferTask() {
		// Resolution order: the header counts as transfer, then the task's own engine, then the
		// parent group, and finally the job type.
		if (this.type == TYPE_SORTROW)
			return true;
		else if (this.task != null && this.task.engine_hr != null)
			return ASTaskPanel.isTransferTask(this.task.engine_hr);
		else if (this.tp_parent != null)
			return this.tp_parent.isTransferTask();
		else
			return !this.jvp.job.isComputeJob();
	}

	@SuppressWarnings("unused")
	private boolean isComputeTask() {
		return !this.isTransferTask();
	}

	public boolean showLogs(boolean service) {
		// Users in the standard role get no log dialog, and the method returns false.
		if (ASCommon.standardRole())
			return false;

		boolean service_override = ASCommon.isDEV() || ASCommon.getUserCode().equalsIgnoreCase("dev.user@staff.example");

		// Permission lock
		if (service && !jvp.job.isComputeJob() && !ASCommon.supportRole()) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Only ixtaro service personnel may view service logs!", "Permission denied", 2);
			if (!service_override)
				return false;
		}
		String service_parameter = null;
		// The service flag is sent only for support users, compute tasks or the override;
		// otherwise it stays null and the title gets no " SERVICE" marker.
		if (ASCommon.supportRole() || !isTransferTask() || service_override)
			// Only send service parameter to server if necessary
			service_parameter = service ? "true" : "false";
		new ASShowProcessLogDialog(
				(!isTransferTask() ? jvp.getEngineCode(null) : "File transfer") + (service_parameter != null && service_parameter.equalsIgnoreCase("true") ? " SERVICE" : "") + " output log of '" + task.getName() + "'(" + task.uri + ")", // Window title
				jvp.id, // ID
				task.uri, // Process key
				service_parameter, // Include service output?
				isTransferTask()); // Use fetch file process signal instead of force dump of console buffer
		return true;
	}

	@Override
	public void mousePressed(final MouseEvent me) {
		// Double-click detection: a first left press starts a timer. A second press before it
		// fires opens logs on task rows or toggles expansion on group rows, and the timer's task
		// performs the single-click action.
		final ASTaskPanel tp = this;
		ASJobViewPanel._focus_task_id = this.id;
		if (me.isPopupTrigger())
			this.jvp.showPopupMenu(me);
		else if (me.getButton() == MouseEvent.BUTTON1) {
			if (this.within_first_click) {
				if (this.type == TYPE_TASK) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Abort if there is no enabled log button
							if (ASTaskPanel.this.b_log == null || !ASTaskPanel.this.b_log.isEnabled())
								return;
							// Alt with a double click asks for service logs, honoured only in dev
							// mode or for support users.
							ASTaskPanel.this.showLogs((me.getModifiers() & InputEvent.ALT_MASK) > 0 && (ASCommon.isDEV() || ASCommon.supportRole()));
						}
					});
				} else {
					// Toggle expansion?
					if (this.b_expand != null)
						this.b_expand.doClick();
				}
			} else {
				// First click detected, check if doubleclick is detected..
				this.within_first_click = true;
				// The timer thread only clears the flag; the selection work is handed to the event
				// thread through invokeLater.
				Timer t = new Timer("doubleclickTimer-" + this.id, false);
				if (t != null) {
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							// Nope, not a double click.
							ASTaskPanel.this.within_first_click = false;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									// Selection?
									if (ASTaskPanel.this.type != TYPE_SORTROW) {
										boolean prev_selected = ASTaskPanel.this.selected;
										// Ctrl and Alt together, or Meta, toggle this row alone.
										// Shift selects this row and asks the view to select the
										// rows in between. A plain click asks the view to deselect
										// all, then flips this row's flag.
										if (!((me.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) == (InputEvent.CTRL_MASK | InputEvent.ALT_MASK) || me.isMetaDown())) {
											if ((me.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
												// Select all intermediate  tasks
												ASTaskPanel.this.selected = true;
												ASTaskPanel.this.jvp.selectInbetween(tp);
											} else {
												// Unselect all and add this
												ASTaskPanel.this.jvp.selectTasks("none");
												ASTaskPanel.this.selected = !ASTaskPanel.this.selected;
											}
										} else
											ASTaskPanel.this.selected = !ASTaskPanel.this.selected;
										if (ASTaskPanel.this.selected) {
											ASJobViewPanel._last_tp_selected = tp;
										}
										ASTaskPanel.this.updateTaskPanel();
										ASTaskPanel.this.jvp.updateSelectedTasks();
									} else // Sorting change
									{
										// Header click: find which column wrapper received the
										// event. Clicking the current sort column flips the
										// direction; another column becomes sort_by and keeps the
										// direction. Then the view's rows are re-sorted.
										if (me.getSource() instanceof JComponent) {
											JComponent p = (JComponent) me.getSource();
											String name;
											for (@SuppressWarnings("unchecked") Iterator<String> iterator = ASTaskPanel.this.hashed_components.keySet().iterator(); iterator.hasNext();) {
												name = iterator.next();
												if (ASTaskPanel.this.hashed_components.get(name) instanceof JComponent) {
													JComponent p2 = ASTaskPanel.this.hashed_components.get(name);
													if (p2.equals(p)) {
														if (ASTaskPanel.sort_by.equals(name))
															ASTaskPanel.sort_ascending = !ASTaskPanel.sort_ascending;
														else
															ASTaskPanel.sort_by = name;
														// The transfer flag comes from the parent group or
														// else from the job type.
														ASTaskPanel.sortTasks(ASTaskPanel.this.jvp, ASTaskPanel.this.jvp.p_tasks,
																ASTaskPanel.this.tp_parent != null ? ASTaskPanel.this.tp_parent.isTransferTask() : !ASTaskPanel.this.jvp.job.isComputeJob(),
																ASTaskPanel.this.type != TYPE_GROUP);
													}
												}
											}
										}
									}
								}
							});
						}
					}, ASGUI.DOUBLE_CLICK_DELAY_MS);
				}
			}
		}
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		// Release is also checked for the popup trigger.
		ASJobViewPanel._focus_task_id = this.id;
		if (me.isPopupTrigger())
			this.jvp.showPopupMenu(me);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Expanding builds child rows from the latest data. Collapsing discards them, which also
		// takes them out of getTaskPanel and the selection searches.
		if (e.getSource() == this.b_expand) {
			this.is_expanded = !this.is_expanded;
			this.b_expand.setIcon(ASGUI.getMatIcon(!this.is_expanded ? "keyboard_arrow_right" : "expand_more"));
			if (this.is_expanded) {
				this.ensureGroupChildrenLoaded(this.isTransferTask());
				this.p_children.setVisible(true);
			} else {
				this.clearGroupChildrenPanel();
				this.p_children.setVisible(false);
			}
			this.invalidate();
			this.repaint();
			this.jvp.invalidate();
			this.jvp.repaint();
		} else if (e.getSource() == this.b_retry) {
			// Retry asks the view to set the selected tasks back to "queued", with this row as
			// context.
			this.jvp.editSelectedTasks("queued", this);
		} else if (e.getSource() == this.b_open || e.getSource() == this.b_browse) {
			boolean open = e.getSource() == this.b_open;
			ASFile tp;

			// Evaluate local path to open/browse
			try {
				// The local path comes from the task's source or destination, depending on the
				// parent window's source_browsable flag.
				tp = this.jvp.parent.source_browsable ? this.task.source : this.task.destination;
				String p = tp.getLocalPath(true, ASWindow.getWindow().getClient());

				String executable;
				String[] args = new String[0];

				// Make sure path is absolute and single separated
				File f = new File(ASUtil.normalizePath(p));

				File f_parent;
				// For a missing path, walk up to the first existing ancestor; the walk stops at
				// the root when getParentFile returns null.
				if (!f.exists()) {
					// Open first parent that exists
					while (!f.exists()) {
						f_parent = f.getParentFile();
						if (f_parent == null || f_parent.getAbsolutePath() == f.getAbsolutePath())
							break;
						f = f_parent;
					}
				} else {
					// An existing file being browsed is replaced by its folder; opening keeps the
					// file itself.
					if (!this.task.directory && !open)
						f = f.getParentFile();
				}
				if (!f.exists()) {
					// No existing path found
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Job path '" + f.getAbsolutePath() + "' does not exist or is not accessible!");
				} else {
					ASCommon.info((open ? "Opening" : "Browsing") + " task " + this.uri + ": '" + f.getAbsolutePath() + "'");
					// On Windows, open runs the path directly and browse runs explorer with it.
					// Mac uses "open" and other systems "xdg-open" for both actions.
					if (ASUtil.getOS().equals("windows")) {
						if (open)
							executable = f.getAbsolutePath();
						else {
							executable = "explorer";
							args = new String[] { f.getAbsolutePath() };
						}
					} else {
						if (ASUtil.isMac()) {
							executable = "open";
							args = new String[] { f.getAbsolutePath() };
						} else {
							executable = "xdg-open";
							args = new String[] { f.getAbsolutePath() };
						}
					}
					ASUtil.executeNoWait(executable, args, true);
				}
			} catch (IxtaroException e2) {
				// Any failure evaluating the path is logged, and the user gets a message instead
				// of an exception.
				ASCommon.warning(e2);
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "We are sorry, a path to " + (open ? "open" : "browse") + " could not be evaluated!");
			}
		}
	}

	@Override
	public String getCacheSuffix() {
		return null;
	}

	public void updateTaskPanel() {
		// Does nothing until setData has built the main panel.
		if (this.p_main == null)
			return;

		// Selected takes precedence over hover. The header never highlights and always keeps its
		// own background.
		if ((this.hovered || this.selected) && this.type != TYPE_SORTROW) {
			this.p_main.setBackground(this.selected ? ASGUI.COLOR_SELECTED : ASGUI.COLOR_BACKGROUND_STANDOUT);
		} else {
			this.p_main.setBackground(this.color_bg);
		}
		// The sub-rows copy the main panel's background so the whole row reads as one block.
		if (this.p_description != null) {
			this.p_source.setBackground(this.p_main.getBackground());
			this.p_destination.setBackground(this.p_main.getBackground());
			this.p_description.setBackground(this.p_main.getBackground());
		}

		// On the header, the sorted column's title is bold in a lighter color with a drop arrow:
		// down when sort_ascending is true, up otherwise. Other columns get an empty icon that
		// keeps the width.
		if (this.type == TYPE_SORTROW && this.hashed_components != null) {
			String name;
			for (@SuppressWarnings("unchecked") Iterator<String> iterator = this.hashed_components.keySet().iterator(); iterator.hasNext();) {
				name = iterator.next();
				// The casts rely on addTaskComponent's header wrapper, with the title at index 0
				// and the icon label at index 1.
				JPanel p = (JPanel) this.hashed_components.get(name);
				boolean is_sorted_by = ASTaskPanel.sort_by.equals(name);
				JComponent comp = (JComponent) p.getComponent(0);
				comp.setForeground(name.equals(ASTaskPanel.sort_by) ? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED);
				ASGUI.setComponentFont(comp, null, is_sorted_by ? Font.BOLD : Font.PLAIN, 0);
				ImageIcon i = ASGUI.getEmptyIcon();
				if (is_sorted_by)
					i = ASGUI.getMatIcon(ASTaskPanel.sort_ascending ? "arrow_drop_down" : "arrow_drop_up");
				((JLabel) p.getComponent(1)).setIcon(i);
			}
		}
		this.p_main.invalidate();
		this.p_main.repaint();

		this.invalidate();
		this.repaint();
	}

}
