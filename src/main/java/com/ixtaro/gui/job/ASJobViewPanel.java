/*
 * Shows one job as a Swing panel and lets the user control it: a title row, recipients,
 * description, repeat schedule, toolbar, edit form, speed graph, chat thread, avoided clients, a
 * paged task list, a hooks table and a status line. setData is the single refresh path; it builds
 * an ASJob from JSON, or reuses the current one when given null, and updates every part.
 * Visibility depends on the mode field and on whether the monitor is maximized. Buttons either
 * change mode and call setData(null, ...) again, or send a job/... event off the event thread and
 * report the response back on it.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASObjectGetter;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASShowEntityLogDialog;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASGraphPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenu;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPaginationPanel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASShowTextDialog;
import com.ixtaro.gui.common.ASStatusButton;
import com.ixtaro.gui.common.ASTable;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.attribute.ASRepeatAttributeEditor;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.task.ASTaskPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.json.simple.JSONObject;

/**
 * Serves as the ActionListener for every toolbar button, the avoid-clear button, the chat POST
 * button and the retry-failed button; actionPerformed tells them apart by event source. The
 * MouseListener overrides at the end are empty, and compareTo returns 0, so every instance
 * compares equal to any other row.
 */
public class ASJobViewPanel extends ASEntityListRowBase implements ActionListener {

	private static final long serialVersionUID = 2208176053205862748L;

	/**
	 * Display modes kept in the mode field. setData shows the task list and hooks only in
	 * MODE_LIST, the edit panel only in MODE_EDIT, the chat only in MODE_CHAT and the graph only
	 * in MODE_GRAPH. Buttons set mode and then call setData(null, ...) to redraw from the current
	 * job.
	 */
	public static final int MODE_LIST = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_CHAT = 2;
	public static final int MODE_GRAPH = 3;
	
	/**
	 * Default page size for the task pagination, used when the user has no "tasks-per-page"
	 * setting.
	 */
	public static final int TASKS_PER_PAGE = 200;
	
	/**
	 * Static, so shared by every open job view. _focus_task_id is the task under the pointer;
	 * showPopupMenu needs it to find the clicked panel, and editSelectedTasks falls back to it
	 * when nothing is selected. _last_tp_selected is the anchor that selectInbetween extends a
	 * range selection from.
	 */
	public static String _focus_task_id = null;
	public static ASTaskPanel _last_tp_selected = null;
	
	public ASJobPanel parent;
	public ASJob job;
	
	/**
	 * Display names of the job's source and destination, used in the status line. They start as
	 * "?" and are refreshed from the job data near the end of setData, only when that call
	 * received data.
	 */
	String s_source;
	String s_dest;
	
	/**
	 * Written by each getEngineCode call, so it holds the engine code from the most recent lookup.
	 */
	private String engine_code;
	
	ASNotificationPanel l_notification;
	ASNotificationPanel l_notification_guide;
	ASTextPane l_title;
	ASStatusButton asb_status;
	ASLabel l_size;
	ASButton b_queue;
	ASButton b_power;
	ASButton b_speed;
	JPanel p_title;
	JPanel p_delivery;
	JPanel p_toolbar;
	ASTextArea ta_description;
	ASLabel l_status;
	ASPanel p_description;
	ASPanel p_avoid_clients;
	ASLabel l_avoid_clients;
	ASButton b_clear_avoid_clients;
	ASPanel p_repeat;
	ASLabel l_repeat;
	ASLabel l_repeat_info;
	ASLabel l_working;
	ASButton b_list;
	ASButton b_chat;
	ASButton b_graph;
	ASButton b_retry;
	ASButton b_retry_failed_tasks;
	ASButton b_pause;
	ASButton b_resume;
	ASButton b_abort;
	ASButton b_log;
	ASButton b_edit;
	ASJobEditPanel jep;
	ASLabel l_tasks_title;
	public ASPaginationPanel tpp;
	public ASPanel p_tasks;
	JPanel p_chat;
	JTextArea ta_chat_post;
	ASButton b_chat_post;
	ASPanel p_tasks_header;
	ASGraphPanel p_graph;
	ASPanel p_hooks;
	
	/**
	 * Model for the hooks table; setData rebuilds its rows on every refresh.
	 */
	ASHooksTableModel htm;
	/**
	 * Empty subclass of the default renderer; the anonymous header renderer in createHooksPanel
	 * extends it.
	 */
	class MyDefaultTableCellHeaderRenderer extends DefaultTableCellRenderer{
		private static final long serialVersionUID = 2022859789074339545L;
	};
	
	ASTable t_hooks;
	
	/**
	 * Current display mode, one of the MODE_ constants. The description click handler, the toolbar
	 * buttons and the constructor's edit flag change it.
	 */
	int mode;
	
	/**
	 * True only while setData is running; the finally block clears it even when the refresh throws
	 * or returns early.
	 */
	boolean _is_updating;
	/**
	 * Read once from user settings at construction, with defaults of full paths on, source path
	 * off and destination path on. They are exposed through showFullPaths, showSourcePath and
	 * showDestinationPath.
	 */
	private boolean _show_full_paths;
	private boolean _show_source_path;
	private boolean _show_destination_path;
	
	/**
	 * Stacks the sub-panels top to bottom in one GridBag column, then defers the first setData
	 * through invokeLater. The first fill therefore runs on the event thread after construction
	 * has returned. The passed l_notification is shared with the caller and re-parented to this
	 * panel.
	 */
	public ASJobViewPanel(ASJobPanel parent, final String id, String code, boolean archive, final JSONObject job_data, boolean edit, ASNotificationPanel l_notification) throws IxtaroException{
		super();
		if(ASCommon.isDEBUG())ASCommon.debug("ASJobViewPanel("+id+","+code+","+archive+",..,"+edit+")");
		this.parent = parent;
		// The edit flag only picks the starting mode; the user can switch later through the
		// toolbar.
		mode = edit ? MODE_EDIT : MODE_LIST;
		this.id = id;
		_is_updating = false;
		s_source = "?";
		s_dest = "?";
		_show_full_paths = ASCommon.getUser().getBoolSetting("show-full-paths", true);
		_show_source_path = ASCommon.getUser().getBoolSetting("show-source-path", false);
		_show_destination_path = ASCommon.getUser().getBoolSetting("show-destination-path", true);
		
		// Type 3 marks a compute job here. The flag is passed to the edit panel so it builds the
		// compute form.
		boolean is_compute_job = ASUtil.jsonGetInt(job_data, "type") == 3;
		
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 5, 5, 5);
		// REMAINDER puts each added component on its own row, and weightx stretches it across the
		// full width.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100.0d;
		
		this.l_notification = l_notification;
		this.l_notification.setParent(this);
		// The guide banner stays hidden until setData sees an error-type status. Pressing anywhere
		// on it opens the support troubleshooting page.
		add(l_notification_guide = new ASNotificationPanel(this), c);
		l_notification_guide.setVisible(false);
		l_notification_guide.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				ASUtil.openURL(ASCommon.SUPPORT_URL + "/manage/troubleshooting");
			}
		});
		c.insets = new Insets(0, 8, 0, 8);
		add(p_title = genTitlePanel(), c);
		add(p_delivery = genDeliveryPanel(), c);
		c.insets = new Insets(5, 8, 0, 8);
		add(p_description = genDescription(), c);
		// Two cells: the timer-icon label, which gets the next repeat date, and a grey info label
		// with the schedule. The row stays hidden until setData finds a "repeat" object in the job
		// config.
		p_repeat = new ASPanel(new GridBagLayout());
		GridBagConstraints c_repeat = ASGUI.createDefaultGridbagconstraints();
		c_repeat.gridheight = GridBagConstraints.REMAINDER;
		c_repeat.weightx = 100;
		p_repeat.add(l_repeat = new ASLabel(ASGUI.getMatIcon("av_timer"), SwingConstants.LEFT), c_repeat);
		c_repeat.gridwidth = GridBagConstraints.REMAINDER;
		c_repeat.weightx = 1;
		p_repeat.add(l_repeat_info = new ASLabel(ASGUI.COLOR_TEXT_DISABLED), c_repeat);
		p_repeat.setVisible(false);
		add(p_repeat, c);
		add(genToolbarPanel(), c);
		c.insets = new Insets(1, 8, 1, 8);
		// The edit panel gets a placeholder job that carries only the id. Real values arrive
		// through jep.updateJobEditPanel in setData. The getter reads config.compute.engine_code
		// from the constructor's job_data when asked, and returns "-?engine?-" if either object is
		// missing.
		JSONObject job_data_dummy = new JSONObject();
		job_data_dummy.put("id", ASUtil.jsonGetString(job_data, "id"));
		add(jep = new ASJobEditPanel(ASWindow.getWindow(), new ASJob(job_data_dummy,false), is_compute_job, false, new ASObjectGetter() {
			@Override
			public Object get() {
				JSONObject config = ASUtil.jsonGetJSON(job_data, "config");
				if(config != null){
					JSONObject compute = ASUtil.jsonGetJSON(config, "compute");
					if(compute != null){
						return ASUtil.jsonGetString(compute, "engine_code");
					}
				}
				return "-?engine?-";
			}
		}, false), c);
		jep.setVisible(false);
		// Graph and chat panels start hidden; setData shows one of them only in its own mode.
		add(p_graph = new ASGraphPanel(new GridBagLayout()), c);
		p_graph.setVisible(false);
		
		add(p_chat = new ASPanel(new GridBagLayout()), c);
		p_chat.setVisible(false);
		
		add(genAvoidedClientsPanel(), c);
		c.insets = new Insets(8, 8, 1, 8);
		add(p_tasks_header = genTaskModifyPanel(), c);
		c.insets = new Insets(1, 8, 1, 8);
		// A weighty of 1000 gives the tasks and hooks panels almost all spare vertical space, so
		// the rows above keep their preferred height.
		c.weighty = 1000.0;
		add(p_tasks = createTasksPanel(job_data), c);
		add(p_hooks = createHooksPanel(job_data), c);
		 
		// gridheight REMAINDER makes the status line the last row of the layout.
		c.gridheight = GridBagConstraints.REMAINDER;
		add(genStatusPanel(), c);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setData(job_data, null, false);
			}
		});

	}
	
	
	/**
	 * Builds the title row: the job title, the status button, then a filler with weight 100 that
	 * pushes the queue, size, power and speed controls to the right. Each call reassigns l_title,
	 * asb_status, b_queue, l_size, b_power and b_speed. setData writes to whichever instances were
	 * created last.
	 */
	private JPanel genTitlePanel(){
		JPanel p = new ASPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2,4,2,4);
		c.gridheight = GridBagConstraints.REMAINDER;
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_status = new ASPanel(new GridBagLayout());
		c2.insets = new Insets(3,1,3,1);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.gridheight = GridBagConstraints.REMAINDER;
		// Plain text is compared against l_title.string_data in setData, so the HTML title is only
		// re-set when the job code changes.
		p.add(l_title = new ASTextPane(true), c);
		l_title.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		p_status.add(asb_status = new ASStatusButton(), c2);
		asb_status.setMargin(new Insets(3,0,0,0));
		p.add(p_status, c);
		c.weightx = 100;
		p.add(new ASLabel(""), c);
		c.weightx = 1;
		p.add(b_queue = new ASButton(1, 4, "", ASGUI.getMatIcon("layers")), c);
		b_queue.setTransparentBackground(true);
	    p.add(l_size = new ASLabel("-", ASGUI.COLOR_TEXT), c);
		ASGUI.setComponentFont(l_size, ASGUI.getFontName(1), -1, 1);
		p.add(b_power = new ASButton(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED), c);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The speed button also listens here; actionPerformed treats a click on it the same as the
		// graph button.
		p.add(b_speed = new ASButton("-- MB/s", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED), c);
		b_speed.addActionListener(this);
		ASGUI.setComponentFont(b_speed, ASGUI.getFontName(1), -1, -1);
		return p;
	}
	
	/**
	 * Starts empty and hidden. setData rebuilds its contents and shows it when the job data holds
	 * a "recipients" list.
	 */
	private JPanel genDeliveryPanel(){
		JPanel p = new ASPanel(new GridBagLayout());
		p.setOpaque(false);
		p.setVisible(false);
		return p;
	}
	

	/**
	 * Calls genTitlePanel again and stores the result in p_title. From then on setData updates the
	 * title components inside the returned header, not the ones the constructor added.
	 */
	public ASPanel genHeaderPanel(){
		ASPanel p_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c_header = ASGUI.createDefaultGridbagconstraints();
		c_header.insets = new Insets(1, 1, 1, 1);
		c_header.gridwidth = GridBagConstraints.REMAINDER;
		c_header.insets = new Insets(1,1,1,1);
		c_header.weightx = 100.0;
		p_header.add(p_title = genTitlePanel(), c_header);
		c_header.gridheight = GridBagConstraints.REMAINDER;
		return p_header;
	}
	
	/**
	 * Shows the clients the job is avoiding, with a CLEAR ALL button. setData fills the label and
	 * shows the row only when "avoid_clients" is non-empty.
	 */
	private ASPanel genAvoidedClientsPanel() {
		p_avoid_clients = new ASPanel(new GridBagLayout());
		p_avoid_clients.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, 1));
		p_avoid_clients.setVisible(false);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1,5,1,5);
		c.gridheight= GridBagConstraints.REMAINDER;
		p_avoid_clients.add(l_avoid_clients = new ASLabel(), c);
		ASGUI.setComponentFont(l_avoid_clients, null, -1, -1);
		c.weightx = 100;
		p_avoid_clients.add(new ASLabel(), c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_avoid_clients.add(b_clear_avoid_clients = new ASButton("CLEAR ALL", ASGUI.getMatIcon("clear")), c);
		b_clear_avoid_clients.setToolTipText("Do not avoid the listed clients/computers anymore.");
		ASGUI.setComponentFont(b_clear_avoid_clients, null, -1, -1);
		b_clear_avoid_clients.setTransparentBackground(true);
		b_clear_avoid_clients.addActionListener(this);
		b_clear_avoid_clients.setHoverable(true);
		
		return p_avoid_clients;
	}
	
	
	/**
	 * Single grey label on the last row. setData writes the HTML status sentence into it and shows
	 * it only when the monitor is maximized.
	 */
	public ASPanel genStatusPanel(){
		ASPanel p_status = new ASPanel(new GridBagLayout());
		GridBagConstraints c_status = ASGUI.createDefaultGridbagconstraints();
		c_status.gridheight = GridBagConstraints.REMAINDER;
		c_status.gridwidth = GridBagConstraints.REMAINDER;
		c_status.weightx = 100.0;
		p_status.add(l_status = new ASLabel(), c_status);
		l_status.setForeground(ASGUI.COLOR_TEXT_DISABLED);
		return p_status;
	}
	
	/**
	 * Read-only description strip. Releasing the mouse over the text switches to chat mode and
	 * redraws through setData(null, ...). setData shows the strip only in list mode, with the
	 * monitor maximized and a non-empty description.
	 */
	public ASPanel genDescription(){
		ASPanel p_description = new ASPanel(new GridBagLayout());
		p_description.setOpaque(true);
		p_description.setBackground(ASGUI.COLOR_BACKGROUND_STANDOUT);
		GridBagConstraints c_description = ASGUI.createDefaultGridbagconstraints();
		c_description.gridheight = GridBagConstraints.REMAINDER;
		c_description.weightx = 1;
		c_description.insets = new Insets(5,5,5,5);
		ASLabel l;
		p_description.add(l = new ASLabel(ASGUI.getMatIcon("chat")), c_description);
		ASGUI.setComponentFont(l, null, -1, -1);
		c_description.gridwidth = GridBagConstraints.REMAINDER;
		c_description.weightx = 100.0d;
		p_description.add(ta_description = new ASTextArea(), c_description);
		ta_description.setEditable(false);
		ta_description.setOpaque(false);
		ta_description.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				mode = MODE_CHAT;
				ASJobViewPanel.this.setData(null,null,false);
			}
		});
		ASGUI.setComponentFont(ta_description, null, 2, -1);
		p_description.setVisible(false);
		return p_description;
	}
	
	/**
	 * Left to right: a hidden spinner, the list, edit, graph and chat mode buttons, a spacer, then
	 * retry, pause, resume, retry-failed, abort and log, and a wide filler. l_working is also the
	 * component whose execute runs task edits in editSelectedTasks. setData enables the control
	 * buttons and underlines the active mode button.
	 */
	private JPanel genToolbarPanel(){
		p_toolbar = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(4,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p_toolbar.add(l_working = new ASLabel(ASGUI.getSpinnerIcon()), c);
		l_working.setVisible(false);
		p_toolbar.add(b_list = new ASButton(ASGUI.getMatIcon("list", 25)), c);
		b_list.setRolloverIcon(ASGUI.getMatIconHover("list", 25));
		b_list.setToolTipText("List tasks.");
		b_list.setBackground(ASGUI.COLOR_BACKGROUND);
		b_list.addActionListener(this);
		b_list.setFocusPainted(false);
		ASGUI.setComponentDimensions(b_list, 40, 25);
		p_toolbar.add(b_edit = new ASButton(ASGUI.getMatIcon("edit", 20)), c);
		b_edit.setRolloverIcon(ASGUI.getMatIconHover("edit", 20));
		b_edit.setToolTipText("Edit job - change parameters/settings.");
		b_edit.setBackground(ASGUI.COLOR_BACKGROUND);
		b_edit.addActionListener(this);
		b_edit.setFocusPainted(false);
		b_edit.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		b_edit.setBorderPainted(true);
		ASGUI.setComponentDimensions(b_edit, 40, 25);
		p_toolbar.add(b_graph = new ASButton(ASGUI.getMatIcon("show_chart", 20)), c);
		b_graph.setRolloverIcon(ASGUI.getMatIconHover("show_chart", 20));
		b_graph.setToolTipText("Show a graph over job.");
		b_graph.setBackground(ASGUI.COLOR_BACKGROUND);
		b_graph.addActionListener(this);
		b_graph.setFocusPainted(false);
		b_graph.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		b_graph.setBorderPainted(true);
		ASGUI.setComponentDimensions(b_graph, 40, 25);
		p_toolbar.add(b_chat = new ASButton(ASGUI.getMatIcon("chat", 20)), c);
		b_chat.setRolloverIcon(ASGUI.getMatIconHover("chat", 20));
		b_chat.setToolTipText("Edit job - change parameters/settings.");
		b_chat.setBackground(ASGUI.COLOR_BACKGROUND);
		b_chat.addActionListener(this);
		b_chat.setFocusPainted(false);
		b_chat.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		b_chat.setBorderPainted(true);
		ASGUI.setComponentDimensions(b_chat, 40, 25);
		p_toolbar.add(new ASLabel(" "), c);
		p_toolbar.add(b_retry = new ASButton(ASGUI.getMatIcon("fast_rewind", 25)), c);
		b_retry.setDisabledIcon(ASGUI.getMatIconDisable("fast_rewind", 25));
		b_retry.setRolloverIcon(ASGUI.getMatIconHover("fast_rewind", 25));
		b_retry.setBackground(ASGUI.COLOR_BACKGROUND);
		b_retry.setBackgroundDisabled(ASGUI.COLOR_BACKGROUND);
		b_retry.addActionListener(this);
		b_retry.setFocusPainted(false);
		ASGUI.setComponentDimensions(b_retry, 40, 25);
		p_toolbar.add(b_pause =new ASButton(ASGUI.getMatIcon("pause", 25)), c);
		b_pause.setDisabledIcon(ASGUI.getMatIconDisable("pause", 25));
		b_pause.setRolloverIcon(ASGUI.getMatIconHover("pause", 25));
		b_pause.setBackground(ASGUI.COLOR_BACKGROUND);
		b_pause.setBackgroundDisabled(ASGUI.COLOR_BACKGROUND);
		b_pause.addActionListener(this);
		b_pause.setToolTipText("Pause job, ongoing process will be interrupted.");
		b_pause.setFocusPainted(false);
		ASGUI.setComponentDimensions(b_pause, 40, 26);
		p_toolbar.add(b_resume =new ASButton(ASGUI.getMatIcon("play_arrow", 25)), c);
		b_resume.setDisabledIcon(ASGUI.getMatIconDisable("play_arrow", 25));
		b_resume.setRolloverIcon(ASGUI.getMatIconHover("play_arrow", 25));
		b_resume.setBackground(ASGUI.COLOR_BACKGROUND);
		b_resume.setBackgroundDisabled(ASGUI.COLOR_BACKGROUND);
		b_resume.addActionListener(this);
		b_resume.setToolTipText("Resume job.");
		b_resume.setFocusPainted(false);
		ASGUI.setComponentDimensions(b_resume, 40, 25);
		
		// Hidden until setData counts at least one failed item. setData then sets its caption to
		// the count, for example "Retry 3 failed tasks".
		p_toolbar.add(b_retry_failed_tasks = new ASButton("", ASGUI.getMatIcon("replay", ASGUI.COLOR_ERROR_LIGHT)), c);
		b_retry_failed_tasks.setDisabledIcon(ASGUI.getMatIconDisable("replay"));
		b_retry_failed_tasks.setRolloverIcon(ASGUI.getMatIconHover("replay"));
		b_retry_failed_tasks.setBorderPainted(true);
		b_retry_failed_tasks.setForeground(ASGUI.COLOR_ERROR_LIGHT);
		b_retry_failed_tasks.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_ERROR_BG));
		b_retry_failed_tasks.setTransparentBackground(true);
		b_retry_failed_tasks.addActionListener(this);
		b_retry_failed_tasks.setBackgroundHovered(ASGUI.COLOR_ERROR_BG);
		b_retry_failed_tasks.setHoverable(true);
		ASGUI.setComponentFont(b_retry_failed_tasks, null, -1, -1);
		b_retry_failed_tasks.setVisible(false);
		
		p_toolbar.add(b_abort = new ASButton(ASGUI.getMatIcon("stop", 25)), c);
		b_abort.setDisabledIcon(ASGUI.getMatIconDisable("stop", 25));
		b_abort.setRolloverIcon(ASGUI.getMatIconHover("stop", 25));
		b_abort.setBackground(ASGUI.COLOR_BACKGROUND);
		b_abort.setBackgroundDisabled(ASGUI.COLOR_BACKGROUND);
		b_abort.addActionListener(this);
		b_abort.setToolTipText("Abort job, stop processing immediately.");
		b_abort.setFocusPainted(false);
		ASGUI.setComponentDimensions(b_abort, 40, 25);
		// Composite button with its own GridBag layout holding an icon label and a "Log" label;
		// clicks open the job log dialog.
		p_toolbar.add(b_log =new ASButton(ASGUI.COLOR_ACTION), c);
		b_log.setLayout(new GridBagLayout());
		GridBagConstraints c_b_log = ASGUI.createDefaultGridbagconstraints();
		c_b_log.gridheight = GridBagConstraints.REMAINDER;
		b_log.add(new ASLabel(ASGUI.getMatIcon("subject")), c_b_log);
		c_b_log.gridwidth = GridBagConstraints.REMAINDER;
		b_log.add(new ASLabel("Log"), c_b_log);
		b_log.setToolTipText("Open job log - events recorded during job's lifetime.");
		b_log.setRadiusPercentage(20);
		b_log.addActionListener(this);
		b_log.setFocusPainted(false);
		b_log.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		b_log.setBorderPainted(true);
		ASGUI.setComponentDimensions(b_log, 70, 25);
		c.weightx = 100.0d;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_toolbar.add(new JLabel(""), c);
		return p_toolbar;
	}
	
	/**
	 * Holds the "N items:" title and the pagination control. The control starts at position 0,
	 * with the page size from the "tasks-per-page" setting, and -1 as the total until setData
	 * supplies the count.
	 */
	private ASPanel genTaskModifyPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(4,2,2,2);
		p.add(l_tasks_title = new ASLabel("", ASGUI.COLOR_INACTIVE), c);
		l_tasks_title.setToolTipText("(Right click to modify)");
		c.weightx = 100;
		p.add(new JLabel(""), c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// On a page change the new size is saved only if it is at most 1000. The task panel is
		// then regenerated, this row's cache entry is invalidated and the monitor reloads the job.
		// The reload is what brings in the tasks for the new page.
		p.add(tpp = new ASPaginationPanel(0, ASCommon.getUser().getIntSetting("tasks-per-page", TASKS_PER_PAGE), -1, new Runnable(){
			@Override
			public void run() {
				if(tpp.getPageSize() <= 1000){
					ASCommon.getUser().setSetting("tasks-per-page", tpp.getPageSize());
				}
				ASTaskPanel.regenerateTasksPanel(getJobViewPanel(), p_tasks, null, true, true, true);
				ASEntityListRowBase.invalidate(getEntityCacheId());
				ASWindow.getMonitor().reloadJob(true);
			}
		}), c);
		return p;
	}
	
	/**
	 * p_tasks gets a fresh id_mapping before ASTaskPanel.regenerateTasksPanel builds its initial
	 * contents. The builtin-transfer flag comes from the job's engine code.
	 */
	private ASPanel createTasksPanel(JSONObject job_data){
		p_tasks = new ASPanel(new GridBagLayout());
		p_tasks.id_mapping = new HashMap<>();
		ASTaskPanel.regenerateTasksPanel(this, p_tasks, null, isBuiltinTransfer(job_data), true, true);
		return p_tasks;
	}
	
	/**
	 * Builds the hooks section: a caption, then a table backed by ASHooksTableModel with fixed
	 * widths, custom cell and header renderers, sorting and a click handler. It stays hidden until
	 * setData loads at least one hook row.
	 */
	private ASPanel createHooksPanel(JSONObject job_data){
		ASPanel p_hooks = new ASPanel(new GridBagLayout());
		GridBagConstraints c_hooks = ASGUI.createDefaultGridbagconstraints();
		c_hooks.gridwidth = GridBagConstraints.REMAINDER;
		c_hooks.weightx = 100.0d;
		ASLabel l;
		p_hooks.add(l = new ASLabel("Hooks:", ASGUI.COLOR_INACTIVE), c_hooks);
		l.setToolTipText("Double-click to view details/output");
		c_hooks.gridheight = GridBagConstraints.REMAINDER;
		c_hooks.weightx = 100.0d;
		c_hooks.weighty = 100.0d;
		
		htm = new ASHooksTableModel();
		t_hooks = new ASTable(htm);
		t_hooks.setRowHeight(22);
		
		// Each column gets the same min and preferred width. Every column except 7 ("data") is
		// also capped at that width. The minimums add up to 1100 px:
		// 20+80+170+100+100+60+120+350+100. Under AUTO_RESIZE_SUBSEQUENT_COLUMNS any extra width
		// can only go to column 7.
		for(int idx=0; idx<htm.COLUMNS.length;++idx) {
			TableColumn tc = t_hooks.getColumnModel().getColumn(idx);
			int min = -1;
			switch(idx) {
			 case 0:min=20;break;
			 case 1:min=80;break;
			 case 2:min=170;break;
			 case 3:
			 case 4:min=100;break;
			 case 5:min=60;break;
			 case 6:min=120;break;
			 case 7:min=350;break;
			 case 8:min=100;break;
			}
			tc.setMinWidth(min);
			tc.setPreferredWidth(min);
			if (idx!=7)tc.setMaxWidth(min);
		}
		
		// The model returns ready-made components, so this renderer reuses them. Icons are wrapped
		// in a label, the status and log columns are treated as ASButton, other ASLabels pass
		// through, and any other value becomes a label of its string form. Foreground follows
		// selection, and every cell is made opaque so its own background shows.
		t_hooks.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

			private static final long serialVersionUID = 3653603989873833984L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if(value instanceof ImageIcon){
					return new ASLabel((ImageIcon)value);
				}
				JComponent comp = null;
				if(column == ASHooksTableModel.COLUMN_STATUS||column == ASHooksTableModel.COLUMN_LOG) {
					ASButton b = (ASButton) value;
					b.setHorizontalAlignment(SwingConstants.LEFT);
					b.setMargin(new Insets(1, 1, 1, 1));
					comp =  b;
				}else {
					ASLabel l;
					if(value instanceof ASLabel){
						l = (ASLabel)value;
					}else{
						l = new ASLabel(value + "");
					}
					comp = l;
				}
				comp.setForeground(isSelected ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
				comp.setOpaque(true);
				return comp;
			}
		});
		
		JTableHeader header = t_hooks.getTableHeader();
		// Builds a new label for each header cell. It uses the look-and-feel focus colours when
		// the cell has focus, otherwise disabled text on a shaded background, and always draws a
		// one-pixel bottom and right matte border.
		header.setDefaultRenderer(new MyDefaultTableCellHeaderRenderer() {
			private static final long serialVersionUID = 9019769713171320730L;
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				ASLabel result = new ASLabel(value == null ? "" : value.toString());
				result.setOpaque(true);
				JTableHeader header = table.getTableHeader();
				Color fgColor = null;
				Color bgColor = null;
				if (hasFocus) {
					fgColor = UIManager.getColor("TableHeader.focusCellForeground");
					bgColor = UIManager.getColor("TableHeader.focusCellBackground");
				}
				if (fgColor == null) {
					fgColor = ASGUI.COLOR_TEXT_DISABLED;
				}
				if(bgColor == null) {
					bgColor = ASGUI.COLOR_BACKGROUND_SHADED;
				}
				result.setForeground(fgColor);
				result.setBackground(bgColor);
				ASGUI.setComponentFont(result,header.getFont().getName(), Font.PLAIN, -1);
				Border border = null;
				if (hasFocus) {
					border = UIManager.getBorder("TableHeader.focusCellBorder");
				}
				if(border == null) {
					border = UIManager.getBorder("TableHeader.cellBorder");
				}
				result.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
				return result;
			}

		});
		
		// Opens the hook log on a double-click in any column except status (1), or on a single
		// press in the log column (8). The row is a view index; showHooksLog converts it to the
		// model index.
		t_hooks.addMouseListener(new MouseAdapter(){

			@Override
			public void mousePressed(MouseEvent me) {
				JTable table =(JTable) me.getSource();
		        Point p = me.getPoint();
		        int row = table.rowAtPoint(p);
		        int col = table.columnAtPoint(p);
		        if (row >-1 && row<t_hooks.getRowCount() && col !=1 && (me.getClickCount()==2 || col ==8))showHooksLog(row);
			}
			
		});
		// With sortsOnUpdates the table re-sorts whenever the model reports changes.
		// ASHooksTableModel.setData clears the sort keys first, so each reload starts in the
		// model's own order.
		TableRowSorter sorter = new TableRowSorter<ASHooksTableModel>(htm);
		
		t_hooks.setRowSorter(sorter);
		sorter.setSortsOnUpdates(true);
		t_hooks.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		t_hooks.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		p_hooks.add(t_hooks, c_hooks);
		c_hooks.weightx = 100;
		c_hooks.gridwidth = GridBagConstraints.REMAINDER;
		p_hooks.add(new ASLabel(), c_hooks);
		p_hooks.setVisible(false);
		return p_hooks;
	}
	
	public ASPanel getTasksPanel(){
		return p_tasks;
	}
	
	/**
	 * Converts the view row to a model row, because the sorter may have reordered rows. The dialog
	 * text is built through an ASTextGenerator. Start/end dates, hostname and command line appear
	 * only when their keys exist. The exit code is printed only together with "output"; without it
	 * a placeholder line is shown.
	 */
	protected void showHooksLog(int row){
		final JSONObject d_ref = htm.getData(t_hooks.convertRowIndexToModel(row));
		new ASShowTextDialog("Show "+ASUtil.jsonGetString(d_ref, "when")+" "+ASUtil.jsonGetString(d_ref, "type")+" hook exec result:", new ASTextGenerator(){

			@Override
			public String getText() {
				String s = "";
				s += ASUtil.pad("Origin:",15) +  ASUtil.jsonGetString(d_ref, "origin")+" (workspace=configured hooks for entire workspace)\n";
				s += ASUtil.pad("Hook:",15) +  ASUtil.jsonGetString(d_ref, "when")+"\n";
				s += ASUtil.pad("Type:",15) +  ASUtil.jsonGetString(d_ref, "type")+"\n";
				s += ASUtil.pad("Status:",15) + ASUtil.jsonGetString(d_ref, "status", "-to be run-") + "\n";
				if(d_ref.containsKey("date_start")){
					s += ASUtil.pad("Start date:",15) + ASUtil.jsonGetDate(d_ref, "date_start") + "\n";
					s += ASUtil.pad("End date:",15) + ASUtil.jsonGetDate(d_ref, "date_end") + "\n";
				}
				if(d_ref.containsKey("hostname")){
					s += ASUtil.pad("Hostname:",15) + ASUtil.jsonGetString(d_ref, "hostname") + "\n";
				}
				if(d_ref.containsKey("commandline")){
					s += ASUtil.pad("Commandline:",15) + ASUtil.jsonGetString(d_ref, "commandline") + "\n";
				}
				if(d_ref.containsKey("output")){
					s += ASUtil.pad("Exitcode:",15) + ASUtil.jsonGetInt(d_ref, "exitcode") + "\n";
					s += "Stdout/stderr:\n\n" + ASUtil.jsonGetString(d_ref, "output");
				}else{
					s += "(No output yet, please check server logs for console stdout+stderr so far..)";
				}
				return s;
			}
			
		});
	}
	
	/**
	 * Returns config.compute from the job JSON, or null when "config" is absent.
	 */
	protected JSONObject getConfigCompute(JSONObject job_data){
		JSONObject config = ASUtil.jsonGetJSON(job_data, "config");
		if(config != null){
			return ASUtil.jsonGetJSON(config, "compute");
		}
		return null;
	}
	
	/**
	 * Starts from ASCommon.ENGINE_BUILTIN_TRANSFER and replaces it with compute.engine_code only
	 * when job_data and its config.compute are present. A null argument, as in setData calls made
	 * for mode switches, therefore yields the builtin-transfer code.
	 */
	public String getEngineCode(JSONObject job_data) {
		engine_code = ASCommon.ENGINE_BUILTIN_TRANSFER;
		if(job_data != null) {
			JSONObject compute = getConfigCompute(job_data);
			if(compute != null) {
				engine_code = ASUtil.jsonGetString(compute, "engine_code");
			}
		}
		return engine_code;
	}
	
	/**
	 * Compares the result of getEngineCode with the builtin-transfer constant; a null or
	 * compute-less job_data counts as builtin.
	 */
	public boolean isBuiltinTransfer(JSONObject job_data) {
		return getEngineCode(job_data).equals(ASCommon.ENGINE_BUILTIN_TRANSFER);
	}
	
	/**
	 * Generic name of job items ("file", "task" or "container")
	 */
	
	public String strItem(){
		return strItem(job != null ? job.type : -1);
	}
	
	public String strItem(JSONObject job_data){
		return strItem(ASUtil.jsonGetInt(job_data, "type"));
	}
	
	/**
	 * Type 9 maps to "container", type 3 to "task", and every other value, including the -1 used
	 * when no job is loaded, to "file". Callers add "s" themselves for plurals.
	 */
	public String strItem(int type){
		if(type == 9){
			return "container";
		}
		if(type == 3){
			return "task";
		}
		return "file";
	}
	
	public boolean showFullPaths(){
		return _show_full_paths;
	}
	
	public boolean showSourcePath(){
		return _show_source_path;
	}
	
	public boolean showDestinationPath(){
		return _show_destination_path;
	}
	
	
	public void updateSelectedTasks(){
		String status_text = "";
		ArrayList<String> uris_selected = new ArrayList<String>();
		for(int idx=0;idx<p_tasks.getComponentCount();++idx){
			if(p_tasks.getComponent(idx) instanceof ASTaskPanel){
				ASTaskPanel tp = (ASTaskPanel) p_tasks.getComponent(idx);
				if(tp.selected){
					if(tp.task != null && tp.task.uri != null){
						uris_selected.add(tp.task.uri);
					}
				}
			}
		}
		Collections.sort(uris_selected);
		if(uris_selected.size() > 0){
			int start = Integer.MIN_VALUE;
			int end = Integer.MIN_VALUE;
			for(String element : uris_selected){
				try{
					int n = Integer.parseInt(element);
					if(start == Integer.MIN_VALUE){
						start = end = n;
					}else if(end + 1 == n){
						end = n;
					}else{
						status_text += (status_text.length() > 0 ? "," : "");
						status_text += start + (start < end ? "-"+end : "");
						start = end = n;
					}
				}catch(Exception e){
					status_text += (status_text.length() > 0 ? "," : "");
					status_text += element;
				}
			}
			if(Integer.MIN_VALUE < start){
				status_text += (status_text.length() > 0 ? "," : "");
				status_text += start + (start < end ? "-"+end : "");
			}
		}
		if(status_text.length() > 0){
			status_text = "Selected "+(job.isComputeJob() ? "frames" : "tasks")+": "+status_text;
		}else{
			status_text = null;
		}
		ASWindow.getWindow();
	}
	
	@Override
	public boolean setData(JSONObject data, final ASEntity unused_preloaded_job, boolean unused_bool_data){
		// If the base class's setData returns false while a job is already shown, nothing is
		// redrawn. On the first fill job is still null, so the body runs whatever the base
		// returns. Every exit from this method returns false.
		if(!super.setData(data) && job != null){
			return false;
		}
		// Most decorative parts depend on this: the title row, description, toolbar, status line
		// and task header show only when the monitor panel exists and is maximized.
		boolean is_maximized = ASWindow.getWindow().p_monitor!=null && ASWindow.getWindow().p_monitor.isMaximized();
		if(ASCommon.isDEBUG()){
			long data_size = ASUtil.estimateDictSize(data);
			// Payloads estimated at 500000 bytes or more are logged as "-too big-" instead of
			// being printed.
			ASCommon.debug("JobViewPanel("+System.identityHashCode(this)+")::setData("+(data_size < 500000 ? data : "-too big-")+(data != null ? "["+data_size+"b estd. payload]" : "")+"); is_maximized:"+is_maximized);
		}
		_is_updating = true;
		boolean first_update = false;
		int failed_task_count = 0;
		// Convert job & update its panel parts
		try{
			// A null data argument means "redraw from the current job", as the mode buttons do.
			// Otherwise a new ASJob replaces the old one. When data is null the task, pagination
			// and source/destination steps below have no new data to read.
			if(data != null){
				if(job == null){
					first_update = true;
				}
				job = new ASJob(data, false);
			}
			// Without a status the button table below cannot be evaluated, so the refresh stops
			// here. Because the return is inside try, the finally still clears _is_updating, but
			// the invalidate/repaint at the end is skipped.
			if(job.status == null){
				ASCommon.warning("NULL status, cannot update job view!");
				return false;
			}
			JSONObject tasks;
			boolean is_running = job.isRunning();
			asb_status.setStatus(job.status);
			// The status button is shown only for pending, paused, failed and aborted jobs;
			// running and done states rely on the status line.
			asb_status.setVisible(
				job.status.equalsIgnoreCase("pending") ||
				job.status.equalsIgnoreCase("paused") ||
				job.status.equalsIgnoreCase("failed") ||
				job.status.equalsIgnoreCase("aborted")
			);
			
			String title = "<html><h2>"+job.code+"</h2></html>";
			// Components are only updated when their text actually changes, here and in the
			// similar checks below. A periodic refresh with unchanged data therefore triggers no
			// re-layout.
			if(!l_title.string_data.equals(title)){
				l_title.setText(title);
				l_title.string_data = title;
				l_title.setToolTipText("id: "+job.id);
			}
			
			// Non-standard roles see a queue button labelled with the second-to-last "/" segment
			// of job.uri, so "x/y/z" shows "y". A uri without "/" is shown whole. Standard roles
			// never see the button.
			if(!ASCommon.standardRole()){
				String queue = job.uri;
				if(!ASUtil.nullToEmpty(queue).equals("")){
					String[] parts = queue.split("/");
					if(1 < parts.length){
						queue = parts[parts.length - 2];
					}
				}
				b_queue.setText(queue);
				b_queue.setToolTipText("Queue: "+job.uri);
			}else{
				b_queue.setVisible(false);
			}
			
			b_power.setVisible(false);
			String s_size = "<html>";
			// A size of -1 means not known yet; the label shows "-" and the tooltip reads
			// "Calculating...". The "b" suffix is appended only for a size of zero.
			if(job.size > -1){
				s_size += ASUtil.strFileSize(job.size);
				s_size += (job.size <= 0 ? "b" : "");
			}else{
				s_size += "-";
			}
			s_size += "</html>";
			if(!l_size.getText().equals(s_size)){
				l_size.setText(s_size);
				l_size.setToolTipText("<html>"+(job.size > -1 ? "Size of file package: "+job.size+" bytes" : "Calculating...")+"</html>");
			}
			if(!l_size.isVisible()){
				l_size.setVisible(true);
			}
			
			// Only transfer, delivery and request jobs show the speed button. If the current or
			// average speed is not positive, the stored "speed_average" is tried instead and the
			// tooltip wording changes. A value is printed when positive, or when exactly 0 on a
			// running job; otherwise "--" is shown. With "##.##", 3.14159 prints as "3.14". A
			// positive speed limit is appended after "/" in underlined orange.
			if(job.isTransferJob() || job.isDeliveryJob() || job.isRequestJob()){
				String s_speed = "<html>";
				
				double speed = job.getCurrentOrAverageSpeed();
				String additional_tooltip = "Transfer speed";
				if(speed <= 0 && job.data != null){
					speed = ASUtil.jsonGetDouble(job.data, "speed_average");
					additional_tooltip = "Avarage speed recorded during transfer session.";
				}
				s_speed += "<span style='color:" + (job.isRunning() ? "rgb(255,255,255)" : "rgb(128,128,128)")+";'>";
				s_speed +=  (0 < speed || (speed == 0 && is_running) ? new DecimalFormat("##.##").format(speed) : "--" );
				s_speed += "</span>";
				if(0 < job.speedlimit ){
					s_speed +=  "/";
					s_speed += "<span style='color:" + (job.isRunning() ? "rgb(255,180,64)" : "rgb(128,90,32)")+";'><u>";
					s_speed += new DecimalFormat("##.#").format(job.speedlimit);
					s_speed += "</u></span>";
				}
				s_speed += " <span style='color:" + (job.isRunning() ? "rgb(255,255,255)" : "rgb(128,128,128)")+";'>MB/s</span>";
				s_speed += "</html>";
				if(!b_speed.getText().equals(s_speed)){
					b_speed.setText(s_speed);
					b_speed.setToolTipText("<html>"+additional_tooltip+" MB/s=Megabyte Per second, "+new DecimalFormat("##.#").format(job.speed*10.0d)+" Mbps. Speed limit coloured in <span style='color:rgb(255,180,64);'><u>orange</u></span>.</html>");
				}
				b_speed.setVisible(true);
			}else{
				b_speed.setVisible(false);
			}
			p_title.setVisible(is_maximized);
			
			// Rebuilt from scratch on each refresh while the data has a "recipients" list. Each
			// recipient becomes a rounded person chip. Chips with a "finished" date get the
			// success background and a bold font, and their tooltip adds when they were actioned;
			// the others use the highlighted background.
			if(job.data.containsKey("recipients") && job.data.get("recipients") instanceof ArrayList){
				p_delivery.removeAll();
				GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
				c.insets=new Insets(2,4,2,4);
				c.gridheight = GridBagConstraints.REMAINDER;
				p_delivery.add(new ASLabel("Recipients:"), c);
				ArrayList<JSONObject> recipients = (ArrayList<JSONObject>) job.data.get("recipients");
				ASLabel l;
				for(JSONObject recipient : recipients){
					Date finished = ASUtil.jsonGetDate(recipient, "finished");
					p_delivery.add(l = new ASLabel(ASUtil.jsonGetString(recipient, "user"), ASGUI.getMatIcon("person")), c);
					l.setRounded(true);
					String tooltip = "Last logged in: "+ASUtil.jsonGetDate(recipient, "logged_in");
					ASGUI.setComponentFont(l, ASGUI.getFontName(2), finished != null ? 1 : 0, 1);
					if(finished != null){
						l.setBackground(ASGUI.COLOR_SUCCESS_BG);
						tooltip += ", actioned: "+finished;
					}else{
						l.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
					}
					l.setToolTipText(tooltip);
				}
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 100;
				p_delivery.add(new ASLabel(), c);
				p_delivery.setVisible(true);
			}
			
			// A null description is treated as empty, which also keeps the description strip
			// hidden.
			String description = job.description;
			if(description == null){ 
				description = "";
			}
			if(!ta_description.getText().equals(description)){
				ta_description.setText(description);
				ta_description.setToolTipText("Job description: '"+description+"'");
			}
			p_description.setVisible(is_maximized && description != null && description.length() > 0 && mode == MODE_LIST);
			
			@SuppressWarnings("unchecked")
			JSONObject repeat = ASUtil.jsonGetJSON(job.config, "repeat");
			// When the config has a "repeat" object, the first label shows the next repeat date or
			// a placeholder if none has been calculated yet. The second label describes the
			// schedule through ASRepeatAttributeEditor.strRepeat and, when present, the last
			// repeat date.
			if(repeat != null){
				if(job.data.containsKey("next_repeat_date")){
					l_repeat.setText("Set to repeat @ "+ASUtil.jsonGetDate(job.data, "next_repeat_date"));
				}else{
					l_repeat.setText("- no repeat date calculated yet - ");
				}
				String s = "Repeating " + ASRepeatAttributeEditor.strRepeat(repeat);
				if(job.data.containsKey("last_repeat_date")){
					s += ", last repeated @ "+ASUtil.jsonGetDate(job.data, "last_repeat_date");
				}
				l_repeat_info.setText(s);
				p_repeat.setVisible(true);
			}else{
				p_repeat.setVisible(false);
			}
			
			// The "No task(s) are dispatchable" message is suppressed. Other text selects the
			// banner level: "(W#" gives a warning, otherwise "(E#" gives an error, otherwise an
			// alert. A string containing both markers counts as a warning. Only errors also open
			// the troubleshooting hint. Standard roles never get the banner, and an empty message
			// hides both banners.
			String status_hr = job.status_hr != null ? job.status_hr : "";
			if(status_hr == null ||status_hr.equalsIgnoreCase("No task(s) are dispatchable")){
				status_hr = "";
			}
			if(status_hr.length() > 0 && !ASCommon.standardRole()){
				int type = ASLogRecord.ALERT;
				if(-1 <status_hr.indexOf("(W#")){
					type = ASLogRecord.WARNING;
				}else{
					if(-1 <status_hr.indexOf("(E#")){
						type = ASLogRecord.ERROR;
					}
				}
				l_notification.showNotification(type, status_hr);
				if(type == ASLogRecord.ERROR){
					l_notification_guide.showNotification(ASLogRecord.ALERT, "<html>Hint: For troubleshooting ixtaro failed transfers, head over to: <a href='#' style='color: e0e0ff;'>" + ASCommon.SUPPORT_URL + "/troubleshoot</a</html>", ASCommon.SUPPORT_URL +"/troubleshoot");
				}else if(l_notification_guide.isVisible()){
					l_notification_guide.setVisible(false);
				}
			}else{
				if(l_notification.isVisible()){
					l_notification.setVisible(false);
					if(l_notification_guide.isVisible()){
						l_notification_guide.setVisible(false);
					}
				}
			}
	
			
			// Disable all job control buttons.
			b_pause.setEnabled(false);
			b_resume.setEnabled(false);
			b_retry.setEnabled(false);
			// The tooltip depends on the engine of the data passed in; null data counts as builtin
			// transfer and gives "Retry job.".
			b_retry.setToolTipText(isBuiltinTransfer(data) ? "Retry job." : "Rewind job." );
			b_abort.setEnabled(false);
			// Intercept states to see what pause/resume/abort buttons that should be "enabled"
			boolean pausable = false;
			boolean retryable = false;
			boolean resumeable = false;
			// Button state per status. init and pending allow only abort. waiting and running
			// allow pause and abort. done allows resume while progress is below 100. aborted
			// allows resume. paused allows resume and abort. failed allows resume, pause and
			// abort. Retry is allowed in every state except init and pending, once progress is
			// above 0. Example: running at 40% enables pause, retry and abort; done at 100%
			// enables only retry.
			if(job.status.equals("init") || job.status.equals("pending")){
				b_abort.setEnabled(true);
			}else if(job.status.equals("waiting")){
				b_abort.setEnabled(true);
				pausable = true;
				retryable = 0 <job.progress;
			}else if(job.status.equals("running")){
				pausable = true;
				retryable = 0 <job.progress;
				b_abort.setEnabled(true);
			}else if(job.status.equals("done")){
				resumeable = job.progress < 100.0d;
				b_resume.setToolTipText("Resume job.");
				retryable = 0 <job.progress;
			}else if(job.status.equals("aborted")){
				resumeable = true;
				retryable = 0 < job.progress;
			}else if(job.status.equals("paused")){
				resumeable = true;
				retryable = 0 <job.progress;
				b_resume.setToolTipText("Resume job.");
				b_abort.setEnabled(true);
			}else if(job.status.equals("failed")){
				resumeable = true;
				pausable = true;
				b_resume.setToolTipText("Retry failed job.");
				retryable = 0 <job.progress;
				b_abort.setEnabled(true);
			}
			// Pause, retry and resume are not offered for these job types
			if(job.type != 7 && job.type != 8 && job.type != 10){
				if(pausable){
					b_pause.setEnabled(true);
				}
				if(retryable){
					b_retry.setEnabled(true);
				}
				if(resumeable){
					b_resume.setEnabled(true);
				}
			}
			
			// Builds the status sentence. Type 3 shows its engine code with "render by", 7 shows
			// "outbound delivery", 8 "inbound upload request", 9 "docker container" with "run by",
			// and all others "file transfer from". Non-compute jobs add the destination after
			// "&gt;" for type 1 and after "/" otherwise. The nobr tag keeps the sentence on one
			// line.
			String s_engine = "file transfer";
			String s_source_prefix = " from";
			if(job.type == 3){
				s_engine =getEngineCode(data); 
				s_source_prefix = " render by";
			}else if(job.type == 7){
				s_engine = "outbound delivery";
			}else if(job.type == 8){
				s_engine = "inbound upload request";
			}else if(job.type == 9){
				s_engine = "docker container";
				s_source_prefix = " run by";
			}
			String status = "<html><nobr><strong>";
			status += ASUtil.UCFC(job.status) ;
			status += "</strong> &nbsp;" + s_engine + s_source_prefix + " ";
			status +=  "<strong>" + s_source  + "</strong>";
			status += !job.isComputeJob() ? "&nbsp;" + (job.type == 1 ? "&gt;" : "/") + "&nbsp;" +  "<strong>" + s_dest + "</strong>" : "";
			// The queue uri is included only for non-standard roles, matching the queue button
			// rule above.
			status += "&nbsp;@&nbsp;priority&nbsp;"+job.priority+(!ASCommon.standardRole() ? " in queue '<i>"+job.uri+"</i>'": "")+" by "+job.user_hr + ".";
			if(job.data != null && job.data.containsKey("transmit_user")){
				status += " Transmit package will be sent to '"+ASUtil.jsonGetString(job.data, "transmit_user")+"' when this intermediate upload to user home share has finished.";
			}
			status += "</nobr></html>";
			if(!l_status.getText().equals(status)){
				l_status.setText(status);
			}
			l_status.setVisible(is_maximized);
			
			// Edit/list/graph toggle.
			b_list.setBorder(mode == MODE_LIST ? BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_IXTARO) : null);
			b_list.setBorderPainted(mode == MODE_LIST);
			b_edit.setBorder(mode == MODE_EDIT ? BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_IXTARO) : null);
			b_edit.setBorderPainted(mode == MODE_EDIT);
			b_chat.setBorder(mode == MODE_CHAT ? BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_IXTARO) : null);
			b_chat.setBorderPainted(mode == MODE_CHAT);
			b_graph.setBorder(mode == MODE_GRAPH ? BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_IXTARO) : null);
			b_graph.setBorderPainted(mode == MODE_GRAPH);
			p_toolbar.setVisible(is_maximized);
			
			// Client ids from "avoid_clients" are turned into display names through
			// job.getHumanReadable and joined with commas inside red text.
			ArrayList<String> avoid_client_ids = new ArrayList<String>();
			if(job.data.containsKey("avoid_clients")){
				avoid_client_ids = (ArrayList<String>)job.data.get("avoid_clients");
			}
			if(job.data!=null && avoid_client_ids.size() > 0){
				ArrayList<String> avoid_clients = new ArrayList<String>();
				for(String cid : avoid_client_ids){
					avoid_clients.add(job.getHumanReadable("client", cid));
				}
				String s_avoid_clients = "<html>Failed at and avoiding: <span color='#ff7777'>"+ASUtil.strArray(avoid_clients, ",")+"</span></html>";
				if(!l_avoid_clients.getText().equals(s_avoid_clients)){
					l_avoid_clients.setText(s_avoid_clients);
				}
				p_avoid_clients.setVisible(true);
			}else{
				p_avoid_clients.setVisible(false);
			}
			// Tasks
			tasks = ASUtil.jsonGetJSON(data, "tasks");
			// recursiveUpdateTasks syncs the task panels with the "tasks" object and returns the
			// number of failed items. With -1 the retry-failed button keeps its current state. For
			// example, 3 failed items in a type 3 job give "Retry 3 failed tasks", and 1 in a
			// transfer job gives "Retry 1 failed file".
			failed_task_count = ASTaskPanel.recursiveUpdateTasks(this,p_tasks, tasks, null, isBuiltinTransfer(data), is_maximized);
			if(-1 < failed_task_count){
				if(0 < failed_task_count){
					b_retry_failed_tasks.setText("Retry " + failed_task_count + " failed " + strItem(data) + (1 < failed_task_count ? "s" : "") + "  ");			
					b_retry_failed_tasks.setVisible(true);
				}else{
					b_retry_failed_tasks.setVisible(false);
				}
			}
			p_tasks.setVisible(mode == MODE_LIST);

			if(data != null){
				// A "tasksSkipped" of -1 keeps the current page position; any other value moves
				// the pagination to the offset the server reports. The second argument is the
				// number of tasks in this page and the third is the job's total.
				int tasks_total = ASUtil.jsonGetInt(data, "taskCount");
				int tasks_skipped = ASUtil.jsonGetInt(data, "tasksSkipped");
				l_tasks_title.setText(tasks_total+" " + strItem(data) + (1 < tasks_total ?"s" : "")+":");
				tpp.update(tasks_skipped == -1 ? tpp.getPosition() : tasks_skipped, tasks.size(), tasks_total);
				ASCommon.debug("JobViewPanel - task pagination; pos: "+tpp.getPosition()+", tasks: "+tasks.size()+", total:"+tasks_total+" (page: "+tpp.getPageSize()+")");
			}
			// Pagination appears only once the job has at least 20 items.
			tpp.setVisible(20 <= tpp.getTotal());

			// In list mode the task header is shown when maximized or whenever pagination is
			// visible, so paging stays reachable in the compact view.
			p_tasks_header.setVisible((is_maximized || tpp.isVisible()) && mode == MODE_LIST);
			
			// Update edit panel with job data!
			if(job != null && jep.rev == -1 || rev != jep.rev){
				// The edit form is refreshed only on a revision change, so edits in progress are
				// not overwritten by unrelated refreshes.
				jep.updateJobEditPanel(job, rev);
			}
			jep.setVisible(mode == MODE_EDIT);
			
			// Update job chat
			if(mode == MODE_CHAT){
				updateChat(job);
			}
			// The chat is synced only while chat mode is active; otherwise its panel is just
			// hidden and keeps its old contents.
			p_chat.setVisible(mode == MODE_CHAT);
			
			p_graph.setVisible(mode == MODE_GRAPH);
			if(mode == MODE_GRAPH) {
				p_graph.realtime_update(job.isRunning(),job.speed, job.getAverageSpeed(), false);;
			}
			// Admins see the job's configured hooks. Each is tagged with origin "job:<code>" and
			// an ident of "job_<code>_<when>" with dashes turned into underscores, so code ABC and
			// when "pre-start" give "job_ABC_pre_start". These put calls write into the JSON
			// objects held by job.config.
			ArrayList<JSONObject> hooks = new ArrayList<JSONObject>();
			if(ASCommon.adminRole() && job.config != null && job.config.containsKey("hooks")) {
				ArrayList<JSONObject> config_hooks = (ArrayList<JSONObject>)job.config.get("hooks");
				for(int idx=0;idx<config_hooks.size();idx++) {
					JSONObject d = config_hooks.get(idx);
					d.put("origin","job:"+job.code);
					d.put("ident", "job_" +job.code+"_"+ASUtil.jsonGetString(d, "when").replaceAll("-", "_"));
					hooks.add(d);
				}
			}
			// Each execution result is stored under its ident. A result replaces every configured
			// hook with the same ident, compared case-insensitively, and is appended when no
			// configured hook matches. Rows that have run thus show their results, while
			// configured but unrun hooks stay as plain config entries.
			if(job.data!=null && job.data.containsKey("hook_exec_result")) {
				JSONObject her = ASUtil.jsonGetJSON(job.data, "hook_exec_result");
				Iterator<String>iterator = her.keySet().iterator();
				while(iterator.hasNext()) {
					String ident = iterator.next();
					JSONObject hook_exec_result = (JSONObject)ASUtil.deserializeJSON(ASUtil.jsonGetJSON(her,ident))[0];
					hook_exec_result.put("ident", ident);
					
					boolean found = false;
					for(int idx=0;idx<hooks.size();idx++) {
						if(ASUtil.jsonGetString(hooks.get(idx), "ident").equalsIgnoreCase(ident)) {
							hooks.set(idx, hook_exec_result);
							found=true;
						}
					}
					if(!found) {
						hooks.add(hook_exec_result);
					}
				}
			}
			htm.setData(hooks);
			// The hooks section shows only in list mode and only when at least one row exists.
			p_hooks.setVisible(mode == MODE_LIST && htm.getRowCount() > 0);
		 	if(data!=null){
				if(job.source != null){
					// A source containing "workspace" is shown as the workspace name. Otherwise
					// "sourceHr" is preferred, with the raw source as fallback, and anything
					// containing ":" is cut to its second ":" field, so "client:abc" shows "abc".
					// The destination below follows the same steps with "destinationHr".
					if(-1 < job.source.indexOf("workspace") ){
						s_source = ASCommon.getWorkspace().getName();
					}else{
						if(data.containsKey("sourceHr")){
							s_source = ASUtil.jsonGetString(data, "sourceHr");
						}
						if(s_source == null || s_source.equals("")){
							s_source = job.source;
						}
						if(s_source != null && s_source.indexOf(":") > -1){
							s_source = s_source.split(":")[1];
						}
					}
				}
				if(job.destination != null){
					if(-1 < job.destination.indexOf("workspace")){
						s_dest = ASCommon.getWorkspace().getName();
					}else{
						if(data.containsKey("destinationHr")){
							s_dest = ASUtil.jsonGetString(data, "destinationHr");
						}
						if(s_dest == null || s_dest.equals("")){
							s_dest = job.destination;
						}
						if(s_dest != null && s_dest.indexOf(":") > -1){
							s_dest = s_dest.split(":")[1];
						}
					}
				}
			}
		}catch(Throwable t){
			// Any error during the refresh is logged as a warning and the remaining steps are
			// skipped. The repaint and updateSelectedTasks below still run.
			ASCommon.warning(t);
		}finally{
			_is_updating = false;
		}
		invalidate();
		repaint();
		updateSelectedTasks();
		return false;
	}
	
	 
	/**
	 * One chat post: the creator in bold, elapsed time, edit and delete buttons, and the read-only
	 * text. Clicking the text triggers the edit button when it is visible and enabled. updateChat
	 * matches panels to messages by id, and uses the delete flag to find panels whose message no
	 * longer exists.
	 */
	private class ASChatMessagePanel extends ASPanel implements ActionListener, MouseListener, MouseMotionListener{
		private static final long serialVersionUID = 4061313470688372828L;
		public String id;
		public String creator;
		public Date created;
		public Date modified;
		public JLabel l_title;
		public JLabel l_elapsed;
		public String text;
		
		
		public JTextArea ta_text;
		ASButton b_edit;
		ASButton b_delete;
		public boolean hovered;
		public boolean delete = false;
		
		public ASChatMessagePanel(JSONObject m){
			super(new GridBagLayout());
			hovered = false;
			id = ASUtil.jsonGetString(m, "id");
			text = ASUtil.jsonGetString(m, "text");
			creator = ASUtil.jsonGetString(m, "creator");
			created = ASUtil.jsonGetDate(m, "created");
			modified = ASUtil.jsonGetDate(m, "modified");
			
			removeAll();
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.insets=new Insets(4,4,4,4);
			c.weightx = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			
			JPanel p_title = new ASPanel(new GridBagLayout());
			GridBagConstraints c_title = ASGUI.createDefaultGridbagconstraints();
			c_title.gridheight = GridBagConstraints.REMAINDER;
			p_title.add(l_title = new ASLabel(creator), c_title);
			ASGUI.setComponentFont(l_title, null, Font.BOLD, -1);
			p_title.add(l_elapsed = new ASLabel(), c_title);
			l_elapsed.setToolTipText("Posted: "+created);
			p_title.add(b_edit = new ASButton("", ASGUI.getMatIcon("edit")), c_title);
			b_edit.setTransparentBackground(true);
			b_edit.addActionListener(this);
			b_edit.setMargin(new Insets(0,0,0,0));
			ASGUI.setComponentDimensions(b_edit, 25, 25);
			p_title.add(b_delete = new ASButton("", ASGUI.getMatIcon("delete")), c_title);
			b_delete.setTransparentBackground(true);
			b_delete.addActionListener(this);
			b_delete.setMargin(new Insets(0,0,0,0));
			ASGUI.setComponentDimensions(b_delete, 25, 25);
			c_title.weightx = 100;
			c_title.gridwidth = GridBagConstraints.REMAINDER;
			p_title.add(new ASLabel(), c_title);
			add(p_title, c);
			
			c.weighty = 100;
			c.gridheight = GridBagConstraints.REMAINDER;
			add(ta_text = new ASTextArea(), c);
			ta_text.setOpaque(false);
			ta_text.setEditable(false);
			ta_text.setWrapStyleWord(true);
			ta_text.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e) {
					if(b_edit != null && b_edit.isVisible() && b_edit.isEnabled()){
						b_edit.doClick();
					}
				}
			});
			ASGUI.setComponentFont(ta_text, null, -1, Font.ITALIC);
			
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
			addMouseListener(this);
			addMouseMotionListener(this);
			updateChatPost();
		}
		
		/**
		 * Edit and delete are offered only to the post's creator, compared case-insensitively with
		 * the current user code.
		 */
		public boolean canEdit(){
			return creator.equalsIgnoreCase(ASCommon.getUserCode());
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {}
		@Override
		public void mouseDragged(MouseEvent e) {}
		/**
		 * Entering and leaving only toggle hovered and re-run updateChatPost, which refreshes the
		 * elapsed time and the button visibility.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			hovered = true;
			updateChatPost();
		}
		@Override
		public void mouseExited(MouseEvent e) {
			hovered = false;
			updateChatPost();
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {}
		@Override
		public void mouseReleased(MouseEvent e) {}
		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// A non-null answer is sent as job/chat/edit on a background task owned by the button.
			// The result notification is posted back to the event thread. The panel's own text is
			// not changed here; the new text arrives with the next chat sync.
			if(e.getSource() == b_edit){
				final String s = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Edit chat post:", text, true);
				if(s != null){
					b_edit.execute(new Runnable(){
						@Override
						public void run() {
							JSONObject evt_data = new JSONObject();
							evt_data.put("id", id);
							evt_data.put("text", s);
							final JSONObject response = ASCommon.eventPUT("job/chat/edit",evt_data, job.id);
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									if(ASGUI.checkResponse(response, "Could not update chat message!", "Edit job")){
										ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Updated chat message.");
									}
								}
							});
						}
					});
				}
			}else if(e.getSource() == b_delete){
			 	// Only an explicit YES goes ahead; cancel and close both abort the delete.
			 	if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Really delete post?") != JOptionPane.YES_OPTION){
			 		return;
			 	}
				b_delete.execute(new Runnable(){
					@Override
					public void run() {
						JSONObject evt_data = new JSONObject();
						evt_data.put("id", id);
						final JSONObject response = ASCommon.eventPUT("job/chat/delete",evt_data, job.id);
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								if(ASGUI.checkResponse(response, "Could not delete chat message!", "Edit job")){
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "DELETED chat message.");
								}
							}
						});
					}
				});
			}
			updateChatPost();
		}
		
		/**
		 * Recomputes the "x ago" text against the current time, appends the edit time when
		 * modified is set, shows or hides the buttons through canEdit, and resets the text area
		 * from text.
		 */
		public void updateChatPost(){
			l_elapsed.setText("<html>&nbsp;&nbsp;&nbsp;<span style='color: gray;'>"+ASUtil.strDateDiff(ASUtil.now(), created, 1) + " ago"+(modified != null ? "&nbsp;&nbsp;(edited: "+modified+")" : "")+"</span>");
			b_edit.setVisible(canEdit());
			b_delete.setVisible(canEdit());
			ta_text.setText(text);
			invalidate();
			repaint();
		}
		
	}
	
	/**
	 * Syncs p_chat with the "chat.messages" list, sorted by creation date, oldest first. Existing
	 * panels are updated in place when only their text or edit time changed. Any message without a
	 * panel, or any panel without a message, forces a full rebuild. With no "chat" object the list
	 * is empty, so all existing panels are removed.
	 */
	private void updateChat(ASJob job){
		JSONObject chat = ASUtil.jsonGetJSON(job.data, "chat");
		ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
		if(chat != null){
			messages = (ArrayList<JSONObject>)chat.get("messages");
			Collections.sort(messages, new Comparator<JSONObject>(){
				@Override
				public int compare(JSONObject o1, JSONObject o2) {
					return ASUtil.jsonGetDate(o1, "created").compareTo(ASUtil.jsonGetDate(o2, "created"));
				}
			});
		}
		
		// Prep for deleting missing nodes 
		boolean regenerate = p_chat.getComponentCount() == 0;
		// Mark-and-sweep: every panel is first marked for deletion, and the loop below clears the
		// mark on each one whose id is still in the data. Example: panels [a, b] and messages [a,
		// c] keep a, find no panel for c, and leave b marked; either fact triggers a rebuild.
		for(int idx=0;idx<p_chat.getComponentCount();++idx){
			Component c = p_chat.getComponent(idx);
			if(c instanceof ASChatMessagePanel){
				ASChatMessagePanel cmp = (ASChatMessagePanel)c;
				// Mark all as to-delete, keep valid ones if any
				cmp.delete = true;
			}
		}
		for(JSONObject m : messages){
			String id = ASUtil.jsonGetString(m, "id");
			boolean found = false;
			for(int idx=0;idx<p_chat.getComponentCount();++idx){
				Component c = p_chat.getComponent(idx);
				if(c instanceof ASChatMessagePanel){
					ASChatMessagePanel cmp = (ASChatMessagePanel)c;
					if(cmp.id.equalsIgnoreCase(id)){
						// Found matching chat post already in panel
						cmp.delete = false;
						found = true;
						String text = ASUtil.jsonGetString(m, "text");
						cmp.modified = ASUtil.jsonGetDate(m, "modified");
						if(!cmp.text.equalsIgnoreCase(text)){
							// Change text!
							cmp.text = text;
							cmp.ta_text.setText(text + (m.containsKey("modified") ? " (edited: "+ASUtil.jsonGetDate(m, "modified")+")" : ""));
						}
						cmp.updateChatPost();
						break;
					}
				}
			}
			if(!found){
				// Data contains chat post, not displayed in UI
				regenerate = true;
			}
		}
		
		for(int idx=0;idx<p_chat.getComponentCount();++idx){
			// Extra panel represented in UI, no longer present in updated data (deleted!)
			Component c = p_chat.getComponent(idx);
			if(c instanceof ASChatMessagePanel){
				ASChatMessagePanel cmp = (ASChatMessagePanel)c;
				if(cmp.delete){
					regenerate = true;
					break;
				}
			}
		}

		
		// The rebuild keeps whatever the user has typed in the new-post box. It creates a new text
		// area and POST button, and registers this panel as the POST button's listener again,
		// because the old ones are discarded.
		if(regenerate){
			String saved_chat_input = ta_chat_post != null ? ta_chat_post.getText() : "";
			if(ASCommon.isDEBUG())ASCommon.debug("ASJobViewPanel::updateChat() REGEN");
			p_chat.removeAll();
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			
			c.weightx = 100;
			p_chat.add(ASGUI.createFormPanel(new ASLabel("<html><u>Job chat:</u></html>")), c);
			ASScrollPane sp_chat_post;
			for(JSONObject message : messages){
				final ASChatMessagePanel cmp = new ASChatMessagePanel(message);
				p_chat.add(cmp, c);
			}
			p_chat.add(new ASSeparator(), c);
			JPanel p_chat_post = new ASPanel(new GridBagLayout());
			GridBagConstraints c_new = ASGUI.createDefaultGridbagconstraints();
			c_new.gridwidth = GridBagConstraints.REMAINDER;
			c_new.weightx = 100;
			p_chat_post.add(new ASLabel("Write new post:"), c_new);
			p_chat_post.add(sp_chat_post = new ASScrollPane(ta_chat_post = new ASTextArea(saved_chat_input), 20, 30), c_new);
			ASGUI.setComponentDimensions(sp_chat_post, sp_chat_post.getPreferredSize().width, 100);
			ta_chat_post.setRows(1000);
			c_new.gridheight = GridBagConstraints.REMAINDER;
			JPanel p_post_button;
			p_chat_post.add(p_post_button = ASGUI.createFormPanel(b_chat_post = new ASButton("POST"), new JLabel()), c_new);
			b_chat_post.addActionListener(this);
			ASGUI.setComponentDimensions(p_post_button, sp_chat_post.getPreferredSize().width, 30);
			p_chat.add(p_chat_post, c);
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weighty = 1000;
			p_chat.add(new JLabel(""), c);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Job control buttons only pick an event uri and the button to run it on; the shared block
		// at the end sends it. Other sources act directly. Resume sends job/retry and retry sends
		// job/rewind.
		String uri = null;
		ASButton the_button = null;
		if(e.getSource() == b_pause){
			uri = "job/pause";
			the_button = b_pause;
		}else if(e.getSource() == b_resume){
			uri = "job/retry";
			the_button = b_resume;
		}else if(e.getSource() == b_retry){
			uri = "job/rewind";
			the_button = b_retry;
		}else if(e.getSource() == b_abort){
			uri = "job/abort";
			the_button = b_abort;
		}else if(e.getSource() == b_log){
			ASShowEntityLogDialog.showJobLog(job.code, id, "Hint: show detailed transfer logs by opening job and clicking task log button.");
		}else if(e.getSource() == b_list){
			mode = MODE_LIST;
			setData(null, null, false);
		}else if(e.getSource() == b_edit){
			mode = MODE_EDIT;
			setData(null, null, false);
		}else if(e.getSource() == b_chat){
			mode = MODE_CHAT;
			setData(null, null, false);
		}else if(e.getSource() == b_graph || e.getSource() == b_speed){
			// The graph data is loaded first; the mode changes only if that succeeds. On failure a
			// dialog is shown, and the previous mode is redrawn by the setData call after the
			// catch.
			try {
				p_graph.update(job.id, job.isRunning(), job.speed, job.getAverageSpeed());
				mode = MODE_GRAPH;
			} catch (Exception e1) {
				ASCommon.warning(e1);
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not load job speed graph! Details: " +e1);
			}
			setData(null, null, false);
		}else if(e.getSource() == b_clear_avoid_clients){
			b_clear_avoid_clients.execute(new Runnable(){
				@Override
				public void run() {
					final JSONObject response = ASCommon.eventPUT("job/avoid/clear",new JSONObject(), job.id);
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							if(ASCommon.isDEBUG())ASCommon.debug("Job avoid clear response: "+response.toString());
							if(ASGUI.checkResponse(response, "Could not clear avoided servers!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Avoided servers were reset!");
							}
						}
					});
				}
			});
		}else if(e.getSource() == b_chat_post){
			// An empty post is rejected with a warning. The input box is cleared only after the
			// server confirms, so a failed post keeps the text.
			final String s = ta_chat_post.getText();
			if(s.length() == 0){
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No message written yet!", "Chat post", JOptionPane.WARNING_MESSAGE);
				return;
			}
			b_chat_post.execute(new Runnable(){
				@Override
				public void run() {
					JSONObject evt_data = new JSONObject();
					evt_data.put("text", s);
					final JSONObject response = ASCommon.eventPUT("job/chat/create",evt_data, job.id);
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							if(ASGUI.checkResponse(response, "Could not post chat messages!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Posted chat message.");
								ta_chat_post.setText("");
							}
						}
					});
				}
			});
			setData(null, null, false);
		}else if(e.getSource() == b_retry_failed_tasks){
			b_retry_failed_tasks.execute(new Runnable(){
				@Override
				public void run() {
					JSONObject evt_data = new JSONObject();
					// The request carries this panel's id both in the payload and as the event
					// target.
					evt_data.put("id", id);
					final JSONObject response = ASCommon.eventPUT("job/retry_failed_tasks",evt_data, job.id);
					SwingUtilities.invokeLater(new Runnable(){
						@Override
						public void run() {
							if(ASGUI.checkResponse(response, "Could not retry failed tasks!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Retried failed tasks.");
							}
						}
					});
				}
			});
		}
		
		// Pausing a running job, and aborting a running job or any type 9 job, ask for
		// confirmation first. The dialog verb is the second uri segment, so "job/abort" asks
		// "Really abort job?". The request runs on the chosen button's background task.
		if(uri != null){
			final String final_uri = uri;
			boolean do_confirm = false;
			if(job.status != null){
				if(uri.equals("job/pause")){
					if(job.status.equals("running")){
						do_confirm = true;
					}
				}else if(uri.equals("job/abort")){
					if(job.status.equals("running") || job.type == 9){
						do_confirm = true;
					}
				}
			}
			if(!do_confirm || ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Really "+uri.split("/")[1]+" job?", "Control job") == 0){
				the_button.execute(new Runnable(){
					@Override
					public void run() {
						final JSONObject response = ASCommon.eventPUT(final_uri,new JSONObject(), job.id);
						if(ASCommon.isDEBUG())ASCommon.debug("Job modify response: "+response.toString());
						if(ASGUI.checkResponse(response, "Could not modify job(s)!", final_uri)){
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Job status was set to "+final_uri.split("/")[1]+"!");
						}
					}
				});
			}
		}
	}

	/**
	 * Asks each top-level ASTaskPanel to search its own subtree and returns the first match, or
	 * null when no panel has the id.
	 */
	public ASTaskPanel getTaskPanel(String id){
		for(int idx=0;idx<p_tasks.getComponentCount();++idx){
			Component c = p_tasks.getComponent(idx);
			if(c instanceof ASTaskPanel){
				ASTaskPanel _result = ((ASTaskPanel)c).getTaskPanel(id);
				if(_result != null){
					return _result;
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects the selected panels from every top-level ASTaskPanel's subtree, in component order.
	 */
	public ArrayList<ASTaskPanel> getSelectedTaskPanels(){
		ArrayList<ASTaskPanel> result = new ArrayList<ASTaskPanel>();
		for(int idx=0;idx<p_tasks.getComponentCount();++idx){
			Component c = p_tasks.getComponent(idx);
			if(c instanceof ASTaskPanel){
				result.addAll(((ASTaskPanel)c).getSelectedTaskPanels());
			}
		}
		return result;
	}
	
	/**
	 * Does nothing unless the panel under the pointer can be found. Without a selection the menu
	 * acts on the clicked panel alone. Per-status counters decide which entries are enabled and
	 * are shown in brackets. Panels with no task or status, or with type 2, add to no counter.
	 */
	public void showPopupMenu(MouseEvent me){
		final ASTaskPanel tp_clicked = getTaskPanel(_focus_task_id);
		if(tp_clicked == null){
			return;
		}
		ASTaskPanel tp;
		ArrayList<ASTaskPanel> sel_tasks = getSelectedTaskPanels();
		if(sel_tasks.size() == 0){
			sel_tasks.add(tp_clicked);
		}
		int n_retryable = 0;
		int n_interruptable = 0;
		int n_doneable = 0;
		int n_failable = 0;
		int n_onholdable = 0;
		int n_excludable = 0;
		int n_removeable = 0;
		// Example: one "executing" and one "done" task give Retry[2], Interrupt[1], Done[1],
		// Fail[2], Put on hold[2] and Exclude[2]. Delete is counted for non-transfer tasks, or for
		// every task when the workspace is hosting.
		for(final ASTaskPanel sel_task : sel_tasks){
			tp = sel_task;
			if(tp.task == null || tp.task.status == null || tp.type == 2){
				continue;
			}
			if(!tp.isTransferTask() || ASCommon.getWorkspace().isHosting()){
				++n_removeable;
			}
			if(tp.task.status.equals("pending")){
				++n_doneable;
				++n_failable;
			}else if(tp.task.status.equals("queued")){
				++n_doneable;
				++n_failable;
				++n_excludable;
				++n_onholdable;
			}else if(tp.task.status.equals("blocked")){
				++n_retryable;
				++n_doneable;
				++n_failable;
				++n_excludable;
				++n_onholdable;
			}else if(tp.task.status.equals("booting")){
				++n_retryable;
				++n_interruptable;
				++n_doneable;
				++n_failable;
				++n_excludable;
				++n_onholdable;
			}else if(tp.task.status.equals("executing")){
				++n_retryable;
				++n_interruptable;
				++n_doneable;
				++n_failable;
				++n_excludable;
				++n_onholdable;
			}else if(tp.task.status.equals("done")){
				++n_retryable;
				++n_failable;
				++n_excludable;
				++n_onholdable;
			}else if(tp.task.status.equals("failed")){
				++n_retryable;
				++n_doneable;
				++n_excludable;
				++n_onholdable;
			}else if(tp.task.status.equals("onhold")){
				++n_retryable;
				++n_failable;
				++n_doneable;
				++n_excludable;
			}else if(tp.task.status.equals("excluded")){
				++n_retryable;
				++n_failable;
				++n_doneable;
				++n_onholdable;
			}
		}
		JPopupMenu pop = new ASPopupMenu();
		ASGUI.createPopupHeader(pop, " "+sel_tasks.size()+" " + strItem() +(1 < sel_tasks.size() ? "s" : "")+" selected:");
		// Log option
		if(!ASCommon.standardRole()){
			JMenuItem mi_log;
			pop.add(mi_log = new ASMenuItem("Log", ASGUI.getMatIcon("subject")));
			mi_log.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					// In AWT, BUTTON2_MASK has the same bit value as ALT_MASK, so choosing the
					// item with Alt held asks for detailed logs, but only in dev mode or for the
					// support role.
					tp_clicked.showLogs((e.getModifiers() & MouseEvent.BUTTON2_MASK ) > 0 && (ASCommon.isDEV() || ASCommon.supportRole()));
				}
			});
			pop.add(new ASSeparator());
		}
		JMenuItem mi_retry;
		pop.add(mi_retry = new ASMenuItem("Retry"+ (n_retryable > 0 ? "["+n_retryable+"]" : ""), ASGUI.getMatIcon("play_arrow")));
		mi_retry.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks("queued");
			}
		});
		mi_retry.setEnabled(n_retryable > 0);
		JMenuItem mi_interrupt;
		pop.add(mi_interrupt = new ASMenuItem("Interrupt"+ (n_interruptable > 0 ? "["+n_interruptable+"]" : ""), ASGUI.getMatIcon("stop")));
		mi_interrupt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks("interrupt");
			}
		});
		mi_interrupt.setEnabled(n_interruptable > 0);
		JMenuItem mi_done;
		pop.add(mi_done = new ASMenuItem("Done"+ (n_doneable > 0 ? "["+n_doneable+"]" : ""), ASGUI.getMatIcon("check")));
		mi_done.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks("done");
			}
		});
		mi_done.setEnabled(n_doneable > 0);
		JMenuItem mi_fail;
		pop.add(mi_fail = new ASMenuItem("Fail"+ (n_failable > 0 ? "["+n_failable+"]" : ""), ASGUI.getMatIcon("clear")));
		mi_fail.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks("failed");
			}
		});
		mi_fail.setEnabled(n_failable > 0);
		
		
		JMenuItem mi_onhold;
		pop.add(mi_onhold = new ASMenuItem("Put on hold"+ (n_onholdable > 0 ? "["+n_onholdable+"]" : ""), ASGUI.getMatIcon("pause")));
		mi_onhold.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks("onhold");
			}
		});
		mi_onhold.setEnabled(n_onholdable > 0);


		JMenuItem mi_exclude;
		pop.add(mi_exclude = new ASMenuItem("Exclude"+ (n_excludable > 0 ? "["+n_excludable+"]" : ""), ASGUI.getMatIcon("remove")));
		mi_exclude.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				editSelectedTasks("excluded");
			}
		});
		mi_exclude.setEnabled(n_excludable > 0);
		if(!ASCommon.standardRole() && n_removeable > 0){
			pop.add(new ASSeparator());
			JMenuItem mi_remove;
			pop.add(mi_remove = new ASMenuItem("Delete"+ (n_removeable > 0 ? "["+n_removeable+"]" : ""), ASGUI.getMatIcon("delete")));
			mi_remove.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					editSelectedTasks("delete");
				}
			});
		}
		pop.add(new ASSeparator());
		JMenu m_prio = new ASMenu("Priority");
		String[] priorities = new String[]{"High(999)","Medium(500)","Low(1)"};
		ImageIcon[] prio_icons = new ImageIcon[]{ASGUI.getMatIcon("priority_high"),ASGUI.getMatIcon("remove"),ASGUI.getMatIcon("ac_unit")};
		int idx=0;
		for(final String element : priorities){
			JMenuItem mi = new ASMenuItem(element, prio_icons[idx]);
			// The priority is parsed from the parentheses in each label, so "High(999)" sends 999,
			// "Medium(500)" 500 and "Low(1)" 1.
			final int priority = Integer.parseInt(element.substring(element.indexOf("(")+1, element.indexOf(")")));
			mi.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					editSelectedTasks("priority", priority);
				}
			});
			m_prio.add(mi);
			++idx;
		}
		m_prio.addSeparator();
		JMenuItem mi_prio_custom;
		m_prio.add(mi_prio_custom = new ASMenuItem("Custom"));
		mi_prio_custom.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Prefills the clicked task's priority, or 500 when it is -1. Only whole numbers
				// from 1 to 1000 are sent; anything else shows an error notification.
				final String input = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Set priority", ""+(tp_clicked.task.priority != -1 ? tp_clicked.task.priority : 500));
				if(input != null){
					try{
						int priority = Integer.parseInt(input);
						if(priority > 0 && priority <= 1000){
							editSelectedTasks("priority", priority);
						}else{
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.ERROR,"Please enter a valid priority between 0 and 1000!");
						}
					}catch(NumberFormatException e1){
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.ERROR,"Please enter a valid number!");
					}
				}
			}
		});
		pop.add(m_prio);
		
		pop.add(new ASSeparator());
		JMenu m_select = new ASMenu("Select");
		String[] select_actions = new String[]{"all","none","invert","queued","executing","done","failed","excluded","search...","range..."};
		ImageIcon[] select_icons = new ImageIcon[]{
			ASGUI.getMatIcon("select_all"),
			ASGUI.getMatIcon("clear"),
			ASGUI.getMatIcon("iso"),
			ASGUI.getMatIcon("empty"),
			ASGUI.getMatIcon("empty"),
			ASGUI.getMatIcon("check"),
			ASGUI.getMatIcon("warning"),
			ASGUI.getMatIcon("remove"),
			ASGUI.getMatIcon("search"),
			ASGUI.getMatIcon("edit")
		};
		// A separator is placed before "search..." to set the two prompting actions apart. Each
		// entry passes its action string unchanged to selectTasks.
		for(idx=0;idx<select_actions.length;++idx){
			final String action = select_actions[idx];
			if(-1 < action.indexOf("search")){
				m_select.addSeparator();
			}
			JMenuItem mi = new ASMenuItem(ASUtil.UCFC(action), select_icons[idx]);
			mi.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					selectTasks(action);
				}
			});
			m_select.add(mi);
		}
		m_select.add(new ASSeparator());
		pop.add(m_select);
		
		if(ASCommon.adminRole()){
			pop.add(new ASSeparator());
			JMenu m_edit = new ASMenu("Edit(admin)");
			JMenuItem mi_set_source_client = new ASMenuItem("Set SOURCE client ID");
			mi_set_source_client.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					editSelectedTasks("set-source-client");
				}
			});
			m_edit.add(mi_set_source_client);
			JMenuItem mi_set_dest_client = new ASMenuItem("Set DEST client ID");
			mi_set_dest_client.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					editSelectedTasks("set-destination-client");
				}
			});
			m_edit.add(mi_set_dest_client);
			pop.add(m_edit);
		}
		pop.show(me.getComponent(), me.getX(), me.getY());
	}
	
	
	/**
	 * "range..." parses a frame expression and selects the listed frame numbers. "search..."
	 * prompts for text and passes "search:<text>". Any other action string is handed to every
	 * top-level ASTaskPanel as is. Cancelling either prompt leaves the selection unchanged.
	 */
	public void selectTasks(String action){
		if(-1 < action.indexOf("range")){
			String range_expression = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter frame range to select:","");
			if(range_expression != null){
				try{
					// Commas become spaces and repeated spaces collapse, then each token is "N",
					// "A-B" or "A-BxS". For example, "1 10-12, 20-26x3" selects 1, 10, 11, 12, 20,
					// 23 and 26, matched as decimal strings. A leading "-" leaves an empty start
					// number, so "-5" ends in the error dialog.
					range_expression = range_expression.replace(",", " ").trim();
					while(-1 < range_expression.indexOf("  ")){
						range_expression = range_expression.replace("  ", " ");
					}
					String[] parts = range_expression.split(" ");
					ArrayList<String> frame_uris = new ArrayList<String>();
					for(String part2 : parts){
						String part = part2.toLowerCase();
						int end;
						int start;
						int by = 1; 
						if(-1 < part.indexOf("x")){
							by = Integer.parseInt(part.substring(part.indexOf("x") +1));
							part = part.substring(0, part.indexOf("x"));
						}
						if(-1 <part.indexOf("-")){
							end = Integer.parseInt(part.substring(part.indexOf("-") +1));
							start = Integer.parseInt(part.substring(0,part.indexOf("-")));
						}else{
							start = end = Integer.parseInt(part);
						}
						for(int n=start;n<=end;n += by){
							frame_uris.add(new StringBuilder().append(n).toString());
						}
					}
					for(int idx=0;idx<p_tasks.getComponentCount();++idx){
						Component c = p_tasks.getComponent(idx);
						if(c instanceof ASTaskPanel){
							((ASTaskPanel)c).selectTasks(frame_uris);
						}
					}
				}catch(Exception ex){
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Your frame expression has errors! It has to be on the form '1 10-50 100-200x2' (x2 = by 2). Details: " +ex.toString());
				}
			}
		}else{
			if(-1 < action.indexOf("search")){
				String search_expression = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter text for search for:","");
				if(search_expression == null){
					return;
				}
				action = "search:"+search_expression;
			}
			for(int idx=0;idx<p_tasks.getComponentCount();++idx){
				Component c = p_tasks.getComponent(idx);
				if(c instanceof ASTaskPanel){
					((ASTaskPanel)c).selectTasks(action);
				}
			}
		}
		p_tasks.invalidate();
		p_tasks.repaint();
	}
	
	/**
	 * The overloads fill in a priority of -1 and no override panel, so only the int overload
	 * supplies a real priority.
	 */
	public void editSelectedTasks(final String action){
		editSelectedTasks(action, -1, null);
	}
	
	public void editSelectedTasks(final String action, ASTaskPanel tp_override){
		editSelectedTasks(action, -1, tp_override);
 	}
	
	public void editSelectedTasks(final String action, int priority){
		editSelectedTasks(action, priority, null);
	}
	
	/**
	 * Targets the override panel if given, otherwise the selection, otherwise the panel under the
	 * pointer. Deletes are sent one request per task. Status, priority and client changes are
	 * collected into one job/edit/tasks payload shaped like {"tasks": {uri: {"status": "done"}}}.
	 * Delete asks for confirmation and the client actions ask for an id before anything is sent.
	 */
	public void editSelectedTasks(final String action, int priority, ASTaskPanel tp_override){
		ArrayList<ASTaskPanel> sel_tasks;
		if(tp_override != null){
			sel_tasks = new ArrayList<ASTaskPanel>();
			sel_tasks.add(tp_override);
		}else{
			sel_tasks = getSelectedTaskPanels();
		}
		ASTaskPanel tp, tp_clicked = getTaskPanel(_focus_task_id);
		if(sel_tasks.size() == 0 && tp_clicked != null){
			sel_tasks.add(tp_clicked);
		}
		final ArrayList<String> task_ids = new ArrayList<String>();
		
		String s;
		
		if(action.equals("delete")){
			s = "Really remove "+strItem()+"(s) permanently? This cannot be undone...";
			if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), s) != JOptionPane.YES_OPTION) {
				return;
			}
		}
		final String f_priority = ""+priority;
		String cid = null;
		if(action.equals("set-source-client") || action.equals("set-destination-client")){
			cid = ASOptionPane.showInputDialog(ASWindow.getWindow(), "(Admin) Please enter the client ID:","");
			if(cid == null){
				return;
			}
		}
		String new_status = null;
		int new_priority = -1;
		JSONObject payload = new JSONObject();
		JSONObject edit_tasks = new JSONObject();
		payload.put("tasks", edit_tasks);
		String the_status = null;
		for(final ASTaskPanel sel_task : sel_tasks){
			new_status = null;
			new_priority = -1;
			tp = sel_task;
			if(tp.task == null || tp.task.status == null){
				continue;
			}
			// Retry re-queues only tasks in blocked, booting, executing, done, failed, excluded or
			// onhold. Interrupt also sets "queued", but only for booting or executing tasks. Done,
			// fail, hold and exclude skip tasks already in the target state.
			if(action.equals("queued")){
				if(tp.task.status.equals("blocked") || tp.task.status.equals("booting") || tp.task.status.equals("executing") || tp.task.status.equals("done") || tp.task.status.equals("failed")  || tp.task.status.equals("excluded") || tp.task.status.equals("onhold")){
					new_status = "queued";
				}
			}else if(action.equals("done")){
				if(!tp.task.status.equals("done")){
					new_status = "done";
				}
			}else if(action.equals("failed")){
				if(!tp.task.status.equals("failed")){
					new_status = "failed";
				}
			}else if(action.equals("onhold")){
				if(!tp.task.status.equals("onhold")){
					new_status = "onhold";
				}
			}else if(action.equals("excluded")){
				if(!tp.task.status.equals("excluded")){
					new_status = "excluded";
				}
			}else if(action.equals("interrupt")){
				if(tp.task.status.equals("booting") || tp.task.status.equals("executing")){
					new_status = "queued";
				}
			}else if(action.equals("priority")){
				// An out-of-range priority cancels the whole operation before anything is
				// collected or sent.
				if(priority <0 || 1000 < priority){
					ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,"Invalid "+strItem()+" priority: "+priority+"!");
					return;
				}
				new_priority = priority;
			}else if(action.equals("delete")){
				final String task_id = tp.task.id; 
				l_working.execute(new Runnable(){
					@Override
					public void run() {
						JSONObject payload = new JSONObject();
						payload.put("id", task_id);
						final JSONObject response = ASCommon.eventDELETE("job/task/delete",payload, id);
						ASCommon.debug("Task delete response: "+response.toString());
						if(ASGUI.checkResponse(response, "Could not delete "+strItem()+"s!", "Job "+action)){
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, strItem((JSONObject)null)+" were deleted!");
						}
					}
				});
			}
			
			// Tasks are keyed by their uri. A client change nests the id as {"source": {"client":
			// id}} or {"destination": ...}. The_status keeps the last status assigned, which the
			// success message reports.
			if(new_status != null){
				JSONObject t = new JSONObject();
				t.put("status", new_status);
				edit_tasks.put(tp.uri, t);
				the_status = new_status;
			}else if(-1 < new_priority){
				JSONObject t = new JSONObject();
				t.put("priority", new_priority);
				edit_tasks.put(tp.uri, t);
			}else if(action.equals("set-source-client") || action.equals("set-destination-client")){
				JSONObject t1 = new JSONObject();
				t1.put("client", cid);
				JSONObject t = new JSONObject();
				t.put(action.equals("set-source-client") ? "source" : "destination", t1);
				edit_tasks.put(tp.uri, t);
			}
		}
		if(!edit_tasks.isEmpty()){
			final JSONObject payload_final = payload;
			final String the_status_final = the_status;
			l_working.execute(new Runnable(){
				@Override
				public void run() {
					final JSONObject response = ASCommon.eventPUT("job/edit/tasks",payload_final, id);
					ASCommon.debug("Task edit response: "+response.toString());
					if(ASGUI.checkResponse(response, "Could not modify tasks(s)!", "Job "+action)){
						if(action.equals("set-source-client") || action.equals("set-destination-client")){
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Task(s) client where updated");
						}else if(action.equals("priority")){
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "The priority of "+strItem()+"(s) were set to: "+f_priority);
						}else{ 
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "The state of "+strItem()+"(s) were set to: "+the_status_final);
						}
					}
				}
			});
		}else if(task_ids.isEmpty()){
			ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "The state of "+strItem()+"(s) could not be modified!");
		}
	}
	
	/**
	 * Walks only the direct ASTaskPanel children of p_tasks. Selection starts after whichever
	 * endpoint comes first and stops at the other, so the endpoints themselves are not changed.
	 * Without an anchor in _last_tp_selected nothing happens.
	 */
	public void selectInbetween(ASTaskPanel tp_to){
		if(_last_tp_selected != null){
			ASTaskPanel tp_from = _last_tp_selected;
			boolean is_within_selection = false;
			ASTaskPanel tp;
			for(int idx=0;idx<p_tasks.getComponentCount();++idx){
				if(p_tasks.getComponent(idx) instanceof ASTaskPanel){
					tp = (ASTaskPanel)p_tasks.getComponent(idx);
					if(!is_within_selection){
						if(tp == tp_from || tp == tp_to){
							is_within_selection = true;
						}
					}else{
						if(tp == tp_to || tp == tp_from){
							break;
						}
						tp.selected = true;
						tp.updateTaskPanel();
					}
				}
			}
		}
	}
	
	/**
	 * Read-only model with one JSON object per hook. Each getValueAt call builds a fresh component
	 * that the table renderer shows directly. The COLUMN_ constants index COLUMNS and must stay in
	 * step with the widths set in createHooksPanel.
	 */
	class ASHooksTableModel extends DefaultTableModel{

		private static final long serialVersionUID = 358928810853041547L;
		static final int COLUMN_ICON = 0;
		static final int COLUMN_STATUS = 1;
		static final int COLUMN_WHEN = 2;
		static final int COLUMN_STARTDATE = 3;
		static final int COLUMN_ENDDATE = 4;
		static final int COLUMN_TYPE = 5;
		static final int COLUMN_ORIGIN = 6;
		static final int COLUMN_DATA = 7;
		static final int COLUMN_LOG = 8;
		final String[]COLUMNS = new String[]{"","status","when","startdate","enddate","type","origin","data", "log"};
		private ArrayList<JSONObject> data;
		
		public ASHooksTableModel(){
			data = new ArrayList<JSONObject>();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// The declared classes match what getValueAt returns: buttons for status and log,
			// labels for everything else.
			if(columnIndex == COLUMN_STATUS || columnIndex == COLUMN_LOG){
				return ASButton.class;
			}else{
				return ASLabel.class;
			}
		}
		
		@Override
		public String getColumnName(int columnIndex) {
			return " "+COLUMNS[columnIndex];
		}

		@Override
		public int getRowCount() {
			return data != null ? data.size()  :0; 
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			try{
				JSONObject d = data.get(rowIndex);
				ASLabel l;
				Color c;
				// A missing status shows as "-" and gets the excluded colour, like any unknown
				// status. Running, done and failed get their own backgrounds and, in the icon
				// column, matching icons.
				String status =ASUtil.jsonGetString(d, "status", "-"); 
				if(status.equals("-"))c=ASGUI.COLOR_EXCLUDED;
				else	if(status.equals("running"))c=ASGUI.COLOR_EXECUTING_BG;
				else	if(status.equals("done"))c=ASGUI.COLOR_DONE_BG;
				else	if(status.equals("failed"))c=ASGUI.COLOR_FAILED_BG;
				else c=ASGUI.COLOR_EXCLUDED;
				if(columnIndex == COLUMN_ICON){
					ImageIcon ii = ASGUI.getEmptyIcon();
							if(status.equals("running"))ii = ASGUI.getMatIcon("play_arrow_cog",ASGUI.COLOR_EXECUTING);
							else	if(status.equals("done"))ii = ASGUI.getMatIcon("check_circle",ASGUI.COLOR_DONE);
							else	if(status.equals("failed"))ii = ASGUI.getMatIcon("cancel",ASGUI.COLOR_FAILED);
							else ii = ASGUI.getMatIcon("remove");
					return l = new ASLabel(ii);
				}else if(columnIndex == COLUMN_STATUS){
					ASButton b_status = new ASButton(status.toUpperCase(), c);
					b_status.setToolTipText("Status");
					return b_status;
				}else if(columnIndex == COLUMN_WHEN){
					l = new ASLabel(ASUtil.jsonGetString(d, "when"));
					ASGUI.setComponentFont(l,null,Font.BOLD, 1);
					l.setToolTipText("When");
					return l;
				}else if(columnIndex == COLUMN_STARTDATE){
					// Dates are read straight from the JSON as Date objects and formatted as
					// yy-MM-dd HH:mm:ss; a missing key gives an empty label.
					l = d.containsKey("date_start") ? new ASLabel(new SimpleDateFormat("yy-MM-dd HH:mm:ss").format((Date)d.get("date_start"))) : new ASLabel("");
					ASGUI.setComponentFont(l,null,-1, -1);
					l.setToolTipText("Start date");
					return l;
				}else if(columnIndex == COLUMN_ENDDATE){
					l = d.containsKey("date_end") ? new ASLabel(new SimpleDateFormat("yy-MM-dd HH:mm:ss").format((Date)d.get("date_end"))) : new ASLabel("");
					ASGUI.setComponentFont(l,null,-1, -1);
					l.setToolTipText("End date");
					return l;
				}else if(columnIndex == COLUMN_ORIGIN){
					l = new ASLabel(ASUtil.jsonGetString(d, "origin"));
					l.setToolTipText("Origin/entity");
					return l;
				}else if(columnIndex == COLUMN_TYPE){
					l = new ASLabel(ASUtil.jsonGetString(d, "type"));
					l.setToolTipText("Hook type");
					return l;
				}else if(columnIndex == COLUMN_DATA){
					String commandline = ASUtil.jsonGetString(d, "commandline","");
					l = new ASLabel(commandline);
					ASGUI.setComponentFont(l,ASGUI.getFontName(1),-1,-1);
					l.setToolTipText("Hook command line: "+commandline);
					return l;
				}else if(columnIndex == COLUMN_LOG){
					ASButton b_log = new ASButton("Exec log", ASGUI.getMatIcon("subject"), ASGUI.COLOR_ACTION);
					b_log.setBorderPainted(true);
					b_log.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_TEXT_DISABLED));
					ASGUI.setComponentFont(b_log, null,-1, -1);
					// The log button gets the error background for failed hooks, and is enabled
					// only when the hook has "output" to show.
					if(ASUtil.jsonGetString(d, "status","-").equals("failed"))b_log.setBackground(ASGUI.COLOR_ERROR_BG);
					b_log.setEnabled(d.containsKey("output"));
					b_log.setToolTipText("Show log");
					return b_log;
				}
				return l = new ASLabel("?");
			}catch(Exception e){
				ASCommon.warning(e);
				// On any error the exception text is returned as the cell value and the error is
				// logged.
				return e.toString();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
		}
		
		/**
		 * Clears the table's sort keys, then orders rows by date_start, newest first. A missing
		 * date counts as now, so hooks that have not started sort to the top. The list passed in
		 * is sorted in place, and a copy becomes the model data.
		 */
		public void setData(ArrayList<JSONObject> data){
			ASJobViewPanel.this.t_hooks.getRowSorter().setSortKeys(null);
			ArrayList<JSONObject> data_sorted = new ArrayList<JSONObject>();
			Collections.sort(data, new Comparator<JSONObject>(){
				@Override
				public int compare(JSONObject o1, JSONObject o2) {
					return ASUtil.jsonGetDate(o2, "date_start",ASUtil.now()).compareTo(ASUtil.jsonGetDate(o1, "date_start",ASUtil.now()));
				}
			});
			for(int idx=0;idx<data.size();++idx){
				data_sorted.add(data.get(idx));
			}
			this.data = data_sorted;
			
			this.fireTableDataChanged();
			this.fireTableStructureChanged();
			this.fireTableRowsUpdated(0, this.data.size()-1);
			
			ASJobViewPanel.this.t_hooks.invalidate();
			ASJobViewPanel.this.t_hooks.repaint();
		}
		
		/**
		 * Takes a model index; callers must convert view indexes first, as showHooksLog does.
		 */
		public JSONObject getData(int row){
			return data.get(row);
		}
	}
	
	/**
	 * Closing is delegated to the owning ASJobPanel.
	 */
	public void closeView(){
		parent.closeView();
	}
	
	public ASJobViewPanel getJobViewPanel() {
		return this;
	}

	@Override
	public int compareTo(ASEntityListRowBase o) {
		return 0;
	}

	@Override
	public void mouseClicked(MouseEvent me) {}
	@Override
	public void mouseEntered(MouseEvent me) {}
	@Override
	public void mouseExited(MouseEvent me) {}
	@Override
	public void mousePressed(MouseEvent me) {}
	@Override
	public void mouseReleased(MouseEvent me) {}

	@Override
	public String getCacheSuffix() {
		return ":view";
	}
	
}
