/*
 * Renders one row of a job queue list in a Swing GUI: either a job row bound to JSON job data, or
 * the header row whose column captions drive sorting. Both constructors build the outer panels and
 * call setData. Its first call creates the column cells and records them in hashed_components by
 * attribute name. Later calls on a job row compare the incoming JSON with the stored ASJob
 * snapshot and cached fields, update only the cells that changed, and call updateJobPanel to
 * repaint. Mouse handlers use a timer to tell single from double clicks for selection, sorting,
 * open and browse, and actionPerformed sends the row's buttons to monitor, download and upload
 * calls. The static sort_by and sort_ascending are shared by every row and read by compareTo,
 * safeCompare and the header's redraw.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASShowEntityLogDialog;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressBar;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.view.ASMonitorView;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * Builds on ASEntityListRowBase. This class fills and reads the fields it inherits from that base:
 * p_main, p_view, hashed_components, selected, hovered, b_expand and within_first_click.
 */
public class ASJobPanel extends ASEntityListRowBase {

	private static final long serialVersionUID = -1309516060554980088L;
	
	// Row types: job row or column sort row
	public static final int PANEL_TYPE_JOB = 0;
	/**
	 * The constructors fix panel_type, and addJobComponent, setData, updateJobPanel and the mouse
	 * handlers each branch on it.
	 */
	public static final int PANEL_TYPE_SORTROW = 1;
	

	/**
	 * Heights in pixels passed to setComponentDimensions: job cells use 30, or 24 when the parent
	 * queue is an attention queue; header cells use 14.
	 */
	public static final int JOB_HEIGHT = 30;
	public static final int ATTENTION_JOB_HEIGHT = 24;
	public static final int SORTROW_HEIGHT = 14;
	
	
	/**
	 * Indices into COLUMN_NAMES and COLUMN_WIDTHS, so both arrays must keep 12 entries in this
	 * order.
	 */
	public static final int COLUMN_EXPAND = 0;
	public static final int COLUMN_TYPE = 1;
	public static final int COLUMN_STATUS = 2;
	public static final int COLUMN_CODE = 3;
	public static final int COLUMN_SOURCE_DESTINATION = 4;
	public static final int COLUMN_SIZE = 5;
	public static final int COLUMN_DATE = 6;
	public static final int COLUMN_MOD = 7;
	public static final int COLUMN_DEL = 8;
	public static final int COLUMN_OPEN = 9;
	public static final int COLUMN_BROWSE = 10;
	public static final int COLUMN_DOWNLOAD = 11;
	
	public static final String[] COLUMN_NAMES = new String[] {"", "type", "status", "code", "s_d", "size", "date", "mod", "del", "open", "browse", "download"};
	/**
	 * A width of Integer.MAX_VALUE makes addJobComponent use the component's preferred width
	 * instead of a fixed one; only the code column uses it.
	 */
	public static final int[] COLUMN_WIDTHS = new int[] {20, 30, 90, Integer.MAX_VALUE, 350, 70, 60, 16, 16, 40, 40, 180};

	int panel_type; // Specifying how panel will "draw" itself, if used as sort-row or as job row

	public String queue;
	/**
	 * Parent queue panel. isAttentionQueue on it selects the attention layout, and the header row
	 * calls its regenerate method to re-sort.
	 */
	public final ASJobQueuePanel jqp;

	
	/**
	 * Snapshot of the job as last applied. setData compares a freshly parsed ASJob against it and
	 * replaces it only at the end of the call.
	 */
	public ASJob job;
	JLabel l_type;
	ASButton b_status;
	ASLabel b_status_l_icon;
	ASLabel b_status_l_text;
	/**
	 * Background chosen by status (paused or failed). updateJobPanel paints it only when the row
	 * is neither hovered nor selected.
	 */
	Color bg_color_status;
	
	/**
	 * Last progress value shown. setData compares new data against it before touching the progress
	 * bar.
	 */
	public double progress;
	
	/**
	 * Open/browse flags computed once in setData. source_browsable chooses whether browsing
	 * targets "source" or "destination", and the large flags widen the buttons and give them text.
	 */
	public boolean source_browsable;
	public boolean large_open;
	public boolean large_browse;
	public boolean highlighted_open;
	/**
	 * Stays null until the open/browse state has been computed. Once non-null, setData skips that
	 * computation unless it is forcing a full update.
	 */
	private ArrayList<String> remote_client_ids;
	public ASProgressBar pb_code;
	
	/**
	 * Party ids last drawn in the source/destination cell. A change in either one rebuilds the
	 * party labels.
	 */
	public String source;
	public String destination;
	
	ASPanel p_source_destination; // Will hold person/site labels
	
	JLabel l_size;
	/**
	 * Estimated time remaining as shown. It is an empty string rather than null once data has been
	 * applied, so equals comparisons work.
	 */
	public String etr;
	
	/**
	 * created and finished hold the dates last applied, and time holds the formatted duration. The
	 * date cell and compareTo's date and time sorting read them.
	 */
	public Date created;
	public Date finished;
	public String time;
	JLabel l_date;
	
	public ASButton b_mod;
	public ASButton b_del;
	public ASButton b_open;
	public ASButton b_browse;
	public ASButton b_download;
	public ASButton b_upload;

	/**
	 * Sort column shared by all rows: an attribute name from hashed_components, set when a header
	 * cell is clicked. Names that match no cell fall back to ordering by queue position.
	 */
	public static String sort_by;
	public static boolean sort_ascending = true;
	
	/**
	 * The expanded job view while it is open; closeView sets it back to null.
	 */
	public ASJobViewPanel jvp;
	
	
	/**
	 * Builds the header (sort) row. Only p_main is created here, and p_view is not, so
	 * prepareView, view and closeView apply to job rows only.
	 */
	public ASJobPanel(ASJobQueuePanel parent) {
		super();
		jqp = parent;
		panel_type = PANEL_TYPE_SORTROW;
		
		try {
			job = new ASJob();
		} catch (Exception e) {
			// If the ASJob cannot be built, the failure is logged and job stays null.
			ASCommon.warning(e);
		}
		
		setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Fill horizontal but keep specified heights
		c.weightx = 100.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		add(p_main = new ASPanel(new GridBagLayout()), c);

		// Header cells forward their mouse events through p_main so that mousePressed can detect
		// sort clicks.
		p_main.addMouseListener(this);

		// With panel_type set to the header type, setData skips the base-class data step and never
		// reads the null job data.
		setData(null, null, false);
		


	}

	/**
	 * Builds a job row: p_main holds the columns, and the hidden p_view below it is filled when
	 * the row is expanded.
	 */
	public ASJobPanel(ASJobQueuePanel parent, JSONObject job_data) {
		super();
		jqp = parent;
		panel_type = PANEL_TYPE_JOB;
		selected = false;
		hovered = false;
		
		try {
			job = new ASJob();
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Fill horizontal but keep specified heights
		c.weightx = 100.0;
		c.insets = new Insets(0,0,0,0);
		add(p_main = new ASPanel(new GridBagLayout()), c);
		
		c.gridheight = GridBagConstraints.REMAINDER;
		// p_view takes the REMAINDER height and so forms the last row of this panel's grid, under
		// p_main.
		add(p_view = new ASPanel(), c);
		p_view.setVisible(false);
		
		// p_main is still empty here, so this first setData call builds every cell and forces a
		// full update.
		setData(job_data, null, false);
		
	}
	
	/**
	 * True only when a parent queue exists and reports itself as an attention queue. This is what
	 * gives a row its smaller height, hides the expand, mod and del buttons, and shows the
	 * download and upload buttons.
	 */
	public boolean isAttentionJob() {
		if (jqp != null && jqp.isAttentionQueue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Registers a cell under its attribute name and sizes it, returning the component to add to
	 * p_main. For job rows that is the component itself. For header rows it is a wrapper panel
	 * holding the caption label at index 0, an icon label at index 1 and a filler; updateJobPanel
	 * relies on that index order to color the caption and place the sort arrow. Registering a name
	 * a second time replaces the earlier map entry, but the earlier component stays in p_main.
	 */
	private JComponent addJobComponent( String attribute, JComponent component, int width) {
		
		if (panel_type == PANEL_TYPE_JOB) {
			// Only fills in a missing foreground, so a color the caller set explicitly is kept.
			if (component.getForeground() == null) {
				component.setForeground(ASGUI.COLOR_TEXT);
			}
			hashed_components.put(attribute, component);
			// Set size of comp
			ASGUI.setComponentDimensions(
					component, 
					width < Integer.MAX_VALUE ? width : component.getPreferredSize().width, 
							!isAttentionJob() ? JOB_HEIGHT : ATTENTION_JOB_HEIGHT);

		} else {
			// Sort row
			// For column sorting, embed label in a panel to be able to add sorting icon
			JPanel p = new ASPanel(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.insets = new Insets(0,0,0,0);
			c.gridheight = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.SOUTH;
			c.weightx = 1;
			// The header caption gets the shared font helper, a dimmed color and a one-pixel left
			// divider that separates it from the previous column.
			ASGUI.setComponentFont(
					component, 
					ASGUI.getFontName(0), 
					0, 
					-1);
			component.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			component.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
			p.add(component, c);
			c.weightx = 1;
			// An empty slot that updateJobPanel later fills with the up or down arrow for the
			// active sort column.
			p.add(new ASLabel(ASGUI.getEmptyIcon()), c);
			// Eat up rest of sort label
			c.weightx = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p.add(new ASLabel(""), c);
			// The wrapper, not the caption label, is stored, because mousePressed matches the
			// clicked source against the stored wrappers.
			hashed_components.put(attribute, p);
			component = p;
			// Set size of comp
			ASGUI.setComponentDimensions(
					component, 
					width < Integer.MAX_VALUE ? width : component.getPreferredSize().width, 
							SORTROW_HEIGHT);

		}

		return component;
	}
	
	
	/**
	 * Returns null for a name that is not registered, or when called before the first setData.
	 */
	private JComponent getJobComponent( String name) {
		return hashed_components.get(name);
	}
	
	
	/**
	 * Create text label for use with 'popup-alike' design.
	 * @param party party id, e.g. "workspace:..", "site:.." or "user:.."
	 * @param party_hr human readable party name
	 * @param is_source true if the party is the job source
	 * @return the label
	 */
	private ASLabel createPartyLabel(String party, String party_hr, boolean is_source) {
		
		// 'Human-readable' label
		ASLabel result = new ASLabel();
		result.setRounded(true);
		result.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		result.setForeground(ASGUI.COLOR_TEXT);
		ASGUI.setComponentFont(result, null, -1, -1);
		// The text before the first colon of the party id chooses the kind: "workspace", "site",
		// or anything else, which is treated as a person.
		String[] parts = party.split(":");
		String text_copy = null;
		if (parts[0].equals("workspace")) {
			// For this workspace the label shows only an icon. The workspace-name tooltip set next
			// is replaced further down by the backend hostname, which is also the text that gets
			// copied.
			if (party_hr.equalsIgnoreCase(ASCommon.getWorkspaceCode())) {
				// At this ws
				result.setIcon(ASGUI.getMatIconDisable("domain"));
				result.setToolTipText(ASCommon.getWorkspace().getName());
				// Substituting workspace with hostname, which is more intuitive.
				text_copy = ASCommon.getBackendHostname();
			} else {
				// Standard job
				result.setText(party_hr);
				text_copy = party_hr;
				result.setIcon(is_source ? ASGUI.getMatIconDisable("cloud_download"): ASGUI.getMatIconDisable("cloud_upload"));
			}
		} else if (parts[0].equals("site")) {
			result.setIcon(ASGUI.getMatIconDisable("sitemap"));
			// Site display names are taken in "prefix:name" form, and only the part after the
			// first colon is shown. A value without a colon throws ArrayIndexOutOfBoundsException
			// here.
			text_copy = party_hr.split(":")[1];
			result.setText(text_copy);
		} else {
			result.setIcon(ASGUI.getMatIconDisable("person"));
			result.setText(party_hr);
			text_copy = party_hr;
		}
		// Copied to a final local so the anonymous mouse listener can capture it.
		final String text_copy_ = text_copy;
		// Clicking the label copies its text to the clipboard
		result.addMouseListener( new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// The value returned by copyToClipboard is put into the confirmation notification.
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Copied " + ASUtil.copyToClipboard(text_copy_) + ".");
			}
		});
		
		// Set tooltip...
		result.setToolTipText(text_copy_);
		
		
		
		return result;
		
	}
	
	/**
	 * Update this job panel
	 */
	@Override
	public boolean setData(JSONObject job_data, ASEntity preloaded_job, boolean unused_bool_data) {
		// Flags the row through setUpdated before any early return can happen.
		setUpdated(true);
		// Sort rows don't pass their data on to ASEntityListRowBase.setData(..)
		if (panel_type == PANEL_TYPE_JOB && !super.setData(job_data) && hashed_components != null)
			return false;
		boolean position_changed = false;
		boolean force_update = false;
		boolean did_init = false;
		// Starts as true when the monitor's visibility has just changed, so the row redraws after
		// being shown or hidden even if its data is unchanged.
		boolean do_update = ASWindow.getMonitor().getVisibility() != ASWindow.getMonitor().getPrevVisibility()
				;
		
		// p_main is empty only before the first build. force_update then makes every later section
		// fill its cell regardless of the comparisons.
		if (p_main.getComponentCount() == 0) {

			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridheight = GridBagConstraints.REMAINDER;
			if (ASWindow.getMonitor().showActive()) {
				// In the active-jobs view, cells sit flush with no default insets.
				c.insets = new Insets(0, 0, 0, 0);
			}
			hashed_components = new HashMap<String, JComponent>();
			// An empty tooltip on the panel makes tooltips of components added later show up
			p_main.setToolTipText("");
			force_update = true;
			
			p_main.removeAll();

			// Need to set id from data
			if (panel_type == PANEL_TYPE_JOB) {
				// id and queue are taken from the data first, because the focus tracking and the
				// double-click timer name use job.id.
				job.id = ASUtil.jsonGetString(job_data, "id");
				queue = ASUtil.jsonGetString(job_data, "queue");
			}
			JComponent comp;
			if (panel_type == PANEL_TYPE_JOB) {
				comp = b_expand = new ASButton(ASGUI.getMatIconDisable("keyboard_arrow_right"));
				b_expand.setRolloverIcon(ASGUI.getMatIconDisableHover("keyboard_arrow_right"));
				b_expand.addActionListener(this);
				b_expand.setTransparentBackground(true);
				b_expand.setVisible(!isAttentionJob());
			} else {
				comp = new ASLabel("");
			}
			// The order of these add calls sets the column order. Header and job rows both run
			// through this block, so their columns line up. The expand column is registered under
			// the empty name.
			p_main.add(addJobComponent("", comp, COLUMN_WIDTHS[COLUMN_EXPAND]), c);
			

			// Type icon
			l_type = new ASLabel(ASGUI.getEmptyIcon());
			p_main.add(addJobComponent("type", l_type, COLUMN_WIDTHS[COLUMN_TYPE]), c);

			if (panel_type == PANEL_TYPE_JOB) {
				comp = b_status = new ASButton();
				b_status.setMargin(new Insets(0, 0, 0, 0)); // 0,0,0,0 for small icon
				b_status.setLayout(new GridBagLayout());
				GridBagConstraints c_b_log = ASGUI.createDefaultGridbagconstraints();
				c_b_log.insets = new Insets(1, 0, 1, 0);
				c_b_log.weightx = 1;
				c_b_log.gridheight = GridBagConstraints.REMAINDER;
				// The status button holds an icon label and a text label in its own grid, so
				// setData can change the icon and the speed text separately.
				b_status.add(b_status_l_icon = new ASLabel(ASGUI.getMatIcon("subject", 12)), c_b_log);
				b_status_l_icon.setLayout(new FlowLayout());
				c_b_log.gridwidth = GridBagConstraints.REMAINDER;
				c_b_log.weightx = 100;
				b_status.add(b_status_l_text = new ASLabel(), c_b_log);
				ASGUI.setComponentFont(b_status_l_text, null, -1, -1);
				b_status.setTransparentBackground(true);
				b_status.addActionListener(this);
			} else {
				// Sort row
				comp = new ASLabel(" STATUS");
			}
			p_main.add(addJobComponent("status", comp, COLUMN_WIDTHS[COLUMN_STATUS]), c);
			
			// Code + progress bar
			if (panel_type == PANEL_TYPE_JOB) {
				// The name cell is a 0..100 progress bar whose painted string shows the code and
				// percentage. Its custom UI reads the job through the getter, so painting always
				// uses the current this.job.
				comp = pb_code = new ASProgressBar(0, 100);
				pb_code.setString("name");
				pb_code.setStringPainted(true);
				pb_code.setOpaque(false); // transparent
				pb_code.setBorderPainted(false);
				ASGUI.setComponentFont(pb_code, ASGUI.getFontName(0), -1, 0);
				pb_code.setUI(new ASJobProgressBarUI(new ASJobGetter() {
					@Override
					public ASJob getJob() {
						return job;
					}
				}, 1));
				
			} else {
				// Sort row
				comp = new ASLabel(" NAME");
			}
			// A weight of 1000 gives the name column nearly all the extra width; the weight goes
			// back to 1 for the columns after it.
			c.weightx = 1000;
			p_main.add(addJobComponent("name", comp, COLUMN_WIDTHS[COLUMN_CODE]), c);
			c.weightx = 1;

			// Attention queues have no source/destination column at all, so p_source_destination
			// stays null there; the later party-label code is guarded by the same check.
			if (!jqp.isAttentionQueue()) {
				// Source to host
				if (panel_type == PANEL_TYPE_JOB) {
					comp = p_source_destination = new ASPanel(new GridBagLayout());
				} else {
					// Sort row
					ASLabel l_source_destination = new ASLabel(" SOURCE > DEST", 2);
					l_source_destination.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
					comp = l_source_destination;
				}
				p_main.add(addJobComponent("s_d", comp, COLUMN_WIDTHS[COLUMN_SOURCE_DESTINATION]), c);
			}
			
			// " SIZE" is the header caption. On job rows the size section below overwrites it.
			l_size = new ASLabel(" SIZE", 2);
			if (panel_type == PANEL_TYPE_JOB) {
				ASGUI.setComponentFont(l_size, null, -1, -1);
			} else {
				// Sort row
				l_size.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
			}
			p_main.add(addJobComponent("size", l_size, COLUMN_WIDTHS[COLUMN_SIZE]), c);

			l_date = new ASLabel(" DATE", 2);
			if (panel_type == PANEL_TYPE_SORTROW)
				l_date.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			ASGUI.setComponentFont(l_date, null, -1, -1);
			p_main.add(addJobComponent("date", l_date, COLUMN_WIDTHS[COLUMN_DATE]), c);

			
			if (panel_type == PANEL_TYPE_JOB) {
				comp = b_mod = new ASButton();
				b_mod.addActionListener(this);
				b_mod.setTransparentBackground(true);
				ASGUI.setComponentDimensions(b_mod, 16, 16);
			} else {
				comp = new ASLabel("");
			}
			p_main.add(comp = addJobComponent("mod", comp, COLUMN_WIDTHS[COLUMN_MOD]), c);
			// Attention rows hide the mod and del buttons.
			comp.setVisible(!isAttentionJob());

			if (panel_type == PANEL_TYPE_JOB) {
				comp = b_del = new ASButton();
				b_del.addActionListener(this);
				b_del.setTransparentBackground(true);
				ASGUI.setComponentDimensions(b_del, 16, 16);
			} else {
				comp = new ASLabel("");
			}
			p_main.add(comp = addJobComponent("del", comp, COLUMN_WIDTHS[COLUMN_DEL]), c);
			comp.setVisible(!isAttentionJob());
			

			// Make mouse listeners always bubble up to select job.
			for (int idx = 0; idx < p_main.getComponentCount(); idx++) {
				p_main.getComponent(idx).addMouseListener(this); // Register
			}
			
			if (panel_type == PANEL_TYPE_JOB) {
				
				// Download buttons
				if (isAttentionJob()) {
					// Attention rows get large download and upload buttons. Both stay hidden until
					// the job type is checked near the end of setData.
					b_download = new ASButton(1, "DOWNLOAD NOW", ASGUI.getMatIcon("file_download"), ASGUI.COLOR_DOWNLOAD_BG);
					b_download.setRolloverIcon(ASGUI.getMatIconHover("file_download"));
					b_download.addActionListener(this);
					b_download.setVisible(false);
					p_main.add(addJobComponent("download", b_download, COLUMN_WIDTHS[COLUMN_DOWNLOAD]), c);
					b_upload = new ASButton(1, "UPLOAD NOW", ASGUI.getMatIcon("file_upload"), ASGUI.COLOR_UPLOAD_BG);
					b_upload.setRolloverIcon(ASGUI.getMatIconHover("file_upload"));
					b_upload.addActionListener(this);
					b_upload.setToolTipText("Download file delivery to this computer.");
					b_upload.setVisible(false);
					// The upload button is registered under "download" as well, so in
					// hashed_components it replaces the download button.
					p_main.add(addJobComponent("download", b_upload, COLUMN_WIDTHS[COLUMN_DOWNLOAD]), c);
				} else {
					// View/browse buttons separated
					ASPanel p = new ASPanel();
					b_open = new ASButton(1, "", ASGUI.getMatIcon("search"));
					b_open.setRolloverIcon(ASGUI.getMatIconHover("search"));
					b_open.setTransparentBackground(true);
					b_open.setVisible(false);
					b_open.addActionListener(this);
					b_open.setToolTipText("Open/view package contents on your computer.");
					p.add(b_open);
					p_main.add(addJobComponent("open", p, COLUMN_WIDTHS[COLUMN_OPEN]), c);
					p = new ASPanel();
					b_browse = new ASButton(1, "", ASGUI.getMatIcon("folder_open"));
					b_browse.setRolloverIcon(ASGUI.getMatIconHover("folder_open"));
					b_browse.setTransparentBackground(true);
					b_browse.setVisible(false);
					b_browse.addActionListener(this);
					b_browse.setToolTipText("Browse folder on your computer.");
					p.add(b_browse);
					p_main.add(addJobComponent("browse", p, COLUMN_WIDTHS[COLUMN_BROWSE]), c);
				}
				
			} else {
				// The header gets empty placeholders in the open and browse columns so its widths
				// match the job rows.
				p_main.add(addJobComponent("open", new ASLabel(), COLUMN_WIDTHS[COLUMN_OPEN]), c);
				p_main.add(addJobComponent("browse", new ASLabel(), COLUMN_WIDTHS[COLUMN_BROWSE]), c);
			}

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(1, 5, 1, 5);
			// A trailing filler with REMAINDER width closes the grid row and takes up the leftover
			// space.
			p_main.add(new ASLabel(""), c); // Expand

			did_init = true;
			do_update = true;

		}
		
		// This local snapshot shadows the field. Until the final assignment, this.job still holds
		// the previous state that every comparison below checks against.
		ASJob job = new ASJob(job_data, false);
		boolean is_active = job.isActive();
		boolean is_blocked = job.isBlocked();
		boolean is_running = job.isRunning();
		
		// Check type
		if (panel_type == PANEL_TYPE_JOB) {
			// Check if position changed
			if (this.job != null && ((job.position != this.job.position))) {
				position_changed = true;
			}
			// The type icon is rebuilt only on the first build or when the status changes. The
			// type comes from isComputeJob, then from type codes 7 to 10, and otherwise from which
			// party is local.
			if (force_update || !job.status.equals(this.job.status)) {
				
				// Type icon

				String icon_type_name = null;
				Color icon_color = null;
				String type_tooltip = null;

				if (panel_type == PANEL_TYPE_JOB) {

					if (job.isComputeJob()) {
						icon_type_name = "memory";
						type_tooltip = "Compute/render job";
						icon_color = ASGUI.COLOR_COMPUTE;
					} else if (job.type == 7) {
						icon_type_name = "cloud_download";
						icon_color = ASGUI.COLOR_DOWNLOAD;
						type_tooltip = "Delivery from " + ASCommon.getWorkspace().getName();
					} else if (job.type == 8) {
						icon_type_name = "cloud_upload";
						icon_color = ASGUI.COLOR_UPLOAD;
						type_tooltip = "Upload request to " + ASCommon.getWorkspace().getName();
					} else if (job.type == 9) {
						icon_type_name = "docker";
						type_tooltip = "Docker run @ " + ASCommon.getWorkspace().getName();
					} else if (job.type == 10) {
						icon_type_name = "ondemand_video";
						icon_color = ASGUI.COLOR_DOWNLOAD;
						type_tooltip = "Video stream @ " + ASCommon.getWorkspace().getName();
						
					// Default transfer types
					} else if (!ASCommon.standardRole()) {
						if (job_data.containsKey("source") && !((String)job_data.get("source")).startsWith("workspace:")) {
							icon_type_name = "file_upload";
							icon_color = ASGUI.COLOR_UPLOAD;
							type_tooltip = "Upload to " + ASCommon.getWorkspace().getName();
						} else if (job_data.containsKey("destination") && !((String)job_data.get("destination")).startsWith("workspace:")) {
							icon_type_name = "file_download";
							icon_color = ASGUI.COLOR_DOWNLOAD;
							type_tooltip = "Download from " + ASCommon.getWorkspace().getName();							
						} else {
							icon_type_name = "code";
							icon_color = ASGUI.COLOR_TRANSFER;
							type_tooltip = "Transfer";
						}
					} else  {
						if (job_data.containsKey("source") && ((String)job_data.get("source")).equals("user:" + ASCommon.getUserID())) {
							icon_type_name = "file_upload";
							icon_color = ASGUI.COLOR_UPLOAD;
							type_tooltip = "Uploading to " + ASCommon.getWorkspace().getName();
						} else if (job_data.containsKey("destination") && ((String)job_data.get("destination")).equals("user:" + ASCommon.getUserID())) {
							icon_type_name = "file_download";
							icon_color = ASGUI.COLOR_DOWNLOAD;
							type_tooltip = "Download from " + ASCommon.getWorkspace().getName();							
						} else {
							icon_type_name = "code";
							icon_color = ASGUI.COLOR_TRANSFER;
							type_tooltip = "Transfer";
						}
					} 

					// For a failed job, the type tooltip points the user to the job log instead.
					if (job.status != null) {
						if (job.status.equals("failed")) {
							type_tooltip = "Open job log to find cause of failure - events recorded during job's lifetime.";
						}
					}
				}
				if (icon_type_name != null) {
					// Active jobs show the icon in its type color; inactive jobs show the grey
					// variant.
					l_type.setIcon(is_active ? ASGUI.getMatIcon(icon_type_name, icon_color) :
							ASGUI.getMatIconInactive(icon_type_name));
				} else {
					l_type.setIcon(null);
				}
				
				l_type.setToolTipText(type_tooltip);
				// A status change also makes setData return true, just as a position change does.
				position_changed = true;
				do_update = true;
			}

			String status_tooltip = null;
			if (force_update || !job.status.equals(this.job.status)) {

				// The text color is first reset to the dim color, so only the failed branch below
				// ends up with bright text.
				Icon i_status = null;
				if (b_status_l_text != null) {
					b_status_l_text.setForeground(ASGUI.COLOR_TEXT_DISABLED);
				}
				// Local value, copied into the field after the branches. Any status not listed
				// leaves both the icon and the background null.
				Color bg_color_status = null;
				if (job.status.equals("init")) {
					i_status = ASGUI.getEmptyIcon();
					status_tooltip = "Job is being initialized/size calculated.";
					// No icon? Use loader instead
					i_status = ASGUI.getLoaderIcon();
				} else if (job.status.equals("pending")) {
					i_status = ASGUI.getMatIcon("more_horiz");
					status_tooltip = "Job is waiting for receiver to decide where to save package.";
				} else if (job.status.equals("waiting")) {
					i_status = null;
					status_tooltip = "Job is waiting for jobs ahead in queue to finish and sender + receiver parties get ready.";
				} else if (job.status.equals("running")) {
					i_status = ASGUI.getIxtaroIcon("play_animated", ".gif");
					status_tooltip = "Transfer job is running - files are being copied.";
				} else if (job.status.equals("paused")) {
					i_status = ASGUI.getMatIcon("pause", ASGUI.COLOR_PAUSED);
					status_tooltip = "Job is put on hold/paused.";
					bg_color_status = ASGUI.COLOR_PAUSED_BG;
				} else if (job.status.equals("aborted")) {
					i_status = ASGUI.getMatIcon("clear", ASGUI.COLOR_ABORTED);
					status_tooltip = "Job has been aborted.";
				} else if (job.status.equals("failed")) {
					i_status = ASGUI.getMatIcon("error", ASGUI.COLOR_ERROR_LIGHT);
					status_tooltip = "Job has failed, check logs for clues.";
					// Color log as white and button as red instead
					if (b_status_l_text != null) {
						b_status_l_text.setForeground(ASGUI.COLOR_TEXT);
					}
					bg_color_status = ASGUI.COLOR_ERROR_BG;
				} else if (job.status.equals("done")) {
					i_status = ASGUI.getMatIcon("check", ASGUI.COLOR_SUCCESS);
					status_tooltip = "Job is finished.";
				}
				
				b_status.setToolTipText(status_tooltip);
				if (b_status_l_icon != null) {
					b_status_l_icon.setIcon(i_status);
				}
				
				this.bg_color_status = bg_color_status;
				do_update = true;
			}
			

			// A null etr becomes "", so the equals test and the later length checks never see
			// null.
			String new_etr = (job.etr == null) ? "" : job.etr;
			if (force_update || !new_etr.equals(this.etr)) {
				this.etr = new_etr;
			}
			
			
			// The speed text is rebuilt when the speed, the running state or the status changes.
			// b_status.bool_data holds the running state of the last drawing, so starting or
			// stopping a job forces a redraw.
			if (force_update || (job.speed != this.job.speed) || is_running != b_status.bool_data || !job.status.equals(this.job.status)) {
				if (job.status != null && job.status.equals("failed")) {
					if (b_status_l_text != null) {
						b_status_l_text.setText(" View log");
					} else {
						b_status.setText("View log");
					}
					b_status.setOpaque(true);
					b_status.setBackground(ASGUI.COLOR_ERROR_BG);

				} else {
					b_status.setOpaque(false);
					String s = "<html>";

					// Speed is painted when it is positive, or when it is zero on a running
					// non-compute job; in that case it shows "- ".
					boolean do_paint_speed = (0.0 < job.speed || (is_running && 0.0 == job.speed && !job.isComputeJob()));

					String speed_part = "- ";
					String unit = "MB/s";
					// Below 1 MB/s the value is shown in KB/s. For example, 0.45 becomes "450"
					// KB/s, and 12.34 becomes "12.3" MB/s through the "##.#" pattern.
					if (0.0 < job.speed) {
						double speed_display = job.speed;
						if (speed_display < 1.0) {
							speed_display *= 1000.0;
							unit = "KB/s";
						}
						speed_part = new DecimalFormat("##.#").format(speed_display);
					}
					// Colour speed lighter than unit
					s += "<span style='color:" + ((is_running && 0.0 < job.speed) ? "rgb(207,209,208)" : "rgb(128,128,128)") + ";'>"
							+ (do_paint_speed ? (speed_part) : "") + "</span>";

					// Speed limit = small text next to MB/s, e.g. "12.5/40"
					double speedlimit = 0.0;
					// A positive speed limit is added as "/limit" in orange, and the unit is then
					// left out. For example, speed 12.5 with limit 40 shows "12.5/40".
					if (job_data.get("speedlimit") != null) {
						speedlimit = ((Number) job_data.get("speedlimit")).floatValue();
						// ..if defined, then print it as well
						if (0.0 < speedlimit) {
							// Show in lighter orange than parans
							s += "/" + "<span style='color:" + ((is_running) ? "rgb(255,180,64)" : "rgb(128,90,32)") + ";'>"
									+ new DecimalFormat("##.#").format(speedlimit) + "</span>";
						}
					}
					// Colour International unit and parans lighter
					s += "<span style='color:" + ((is_running) ? "rgb(207,209,208)" : "rgb(128,128,128)") + ";'>";
					if (do_paint_speed && speedlimit == 0.0) {
						s += "<small>" + unit + "</small>";
					}

					// Compute power is appended with a "cp" suffix, but only when the workspace
					// has compute enabled and power is positive.
					if (ASCommon.hasWorkspace() && ASCommon.getWorkspace().computeEnabled() && 0 < job.power) {
						s += "&nbsp;" + ASUtil.strFileSize(new Double(job.power).longValue()) + "cp";
					}
					// The remaining-time text goes on a second line under the speed.
					if (this.etr != null && this.etr.length() > 0) {
						s += "<br>" + this.etr;
					}
					s += "</span></html>";
					if (b_status_l_text != null) {
						b_status_l_text.setText(s);
					} else {
						b_status.setText(s);
					}

					// The tooltip converts MB/s to Mbps by multiplying by 10. For example, speed
					// 12.5 reads "125 Mbps".
					b_status.setToolTipText("<html>MB/s=Megabyte per second, " + 
							new DecimalFormat("##.#").format(job.speed * 10.0) + " Mbps."
							+ ((this.etr != null && this.etr.length() > 0)? (" Est. time remaining: " + etr + ".") : "")
							+ " (Speed limit coloured in <span style='color:rgb(255,180,64);'><u>orange</u></span>)</html>");
					b_status.bool_data = is_running;

					do_update = true;
				}

			}

			// Progress may arrive as an integer or as a decimal value
			double new_progress = ((job_data.get("progress") != null)
					? ((job_data.get("progress") instanceof Double) ? (Double) job_data.get("progress")
							: (double) ((Long) job_data.get("progress")))
					: 0.0);
			// The name cell is refreshed when the code or the progress changes. Its string is
			// "code|percent" with negative progress clamped to zero, so code "ABC" at 42.5 shows
			// "ABC|42.5%". The color is bright for active unblocked jobs and for finished ("done")
			// jobs, and the active text color otherwise.
			if (force_update || !job.code.equals(this.job.code) || new_progress != this.progress) {
				this.code = this.job.code = (String) job_data.get("code");
				pb_code.setString(
						this.job.code
						+ "|" + new DecimalFormat("##.#").format(Math.max(0.0, new_progress)) + "%");
				// Set code label color according to status
				pb_code.setForeground(is_active ? (is_blocked == false ? ASGUI.COLOR_TEXT_HOVERED : ASGUI.COLOR_TEXT_ACTIVE)
						: ((job.status.equals("done")) ? ASGUI.COLOR_TEXT_HOVERED : ASGUI.COLOR_TEXT_ACTIVE));
				// This short tooltip is replaced further down whenever the full tooltip differs
				// from it.
				pb_code.setToolTipText("<html>[" + job.position + "] " + this.job.code + "</html>");
				do_update = true;
			}
			
			// Build a tooltip for each job
			String status_hr_effective = null;
			// Free-text status from the server takes precedence over the built-in status tooltip.
			if (job.status_hr != null && job.status_hr.length() > 0) {
				status_hr_effective = job.status_hr;
			} else if (status_tooltip != null) {
				status_hr_effective = status_tooltip;
			}
			// Produces text such as "[3] ABC(2 tasks,id: 17) by name". The bracketed position is
			// left out when the position is negative, and the status text follows after a blank
			// line. Code, task count and id come from this.job, whose code was refreshed above.
			String tooltip = "<html>" + (-1 < job.position ? "["+job.position+"] " : "") + this.job.code + "(" + this.job.task_count + " task" + (1 < this.job.task_count ? "s" : "")
					+ ",id: " + this.job.id + ") by " + this.job.user_hr
					+ (status_hr_effective != null ? ("<br><br>" + status_hr_effective) : "")  + "</html>";
			
			// The tooltip is set only when it differs, so an unchanged tooltip is not reset on
			// every update.
			if (tooltip != null && (pb_code.getToolTipText() == null || !pb_code.getToolTipText().equals(tooltip)) ) {
				pb_code.setToolTipText(tooltip);
			}
			// Are we only changing progress?
			if (force_update || new_progress != this.progress) {
				this.progress = new_progress;
				pb_code.setValue((int) this.progress);
				do_update = true;
			}


			if (!jqp.isAttentionQueue()) {
				// The source and destination values are cast to String, so the data must hold both
				// as strings whenever this column exists.
				if (force_update
						|| !(((String) job_data.get("source")).equals(this.source)) || !((String) (job_data.get("destination"))).equals(this.destination)) {
					GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
					c.gridheight = GridBagConstraints.REMAINDER;
					c.insets = new Insets(0, 0, 0, 0);
					// Source
					p_source_destination.removeAll();

					this.source = (String) job_data.get("source");
					this.destination = (String) job_data.get("destination");

					// Type 9 jobs show no source label. Compute jobs show neither the chevron nor
					// the destination, so a compute job of any other type shows only its source.
					final boolean show_source = job.type != 9;
					if (show_source) {
						p_source_destination.add(createPartyLabel(this.source, ASUtil.jsonGetString(job_data, "sourceHr"), true), c);
					}
					if (!job.isComputeJob()) {
						if (show_source) {
							// Delimeter
							p_source_destination.add(new ASLabel(ASGUI.getMatIconDisable("chevron_right")), c);
						}
						p_source_destination.add(createPartyLabel(this.destination, ASUtil.jsonGetString(job_data, "destinationHr"), false), c);
					}
					
					// Add glue
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.weightx = 10;
					p_source_destination.add(new ASLabel(""), c);
					
					do_update = true;
				}

				// Open and browse are decided only for non-compute jobs that are past init and
				// pending, and only on rows that have these buttons.
				if (b_open != null 
						&& !job.isComputeJob() 
						&& job.status != null && !job.status.equalsIgnoreCase("init") && !job.status.equalsIgnoreCase("pending")) {

					
					if (force_update || remote_client_ids == null) {
						// Assigning a list here, even an empty one, marks the state as computed,
						// so later calls skip this block until an update is forced.
						remote_client_ids = new ArrayList<String>();
						source_browsable = false;
						large_open = false;
						boolean show_open_browse = false;
						
						if (ASCommon.getWorkspace().isAtMainSite(true)) {
							// At the main site, a party counts as the organization's when it is
							// neither "user:" nor "site:". Large buttons go to the job's own
							// submitter when the organization is the source, or when it is the
							// destination of a finished ("done") job.
							boolean org_is_source = source != null && !source.startsWith("user:") && !source.startsWith("site:");
							boolean org_is_destination = destination != null && !destination.startsWith("user:") && !destination.startsWith("site:");
							if (org_is_source || org_is_destination) {
								show_open_browse = true;

								// Standard roles may browse the source only when they are the
								// source user themselves.
								source_browsable = ASCommon.standardRole() ? source.equalsIgnoreCase("user:" + ASCommon.getUserID()) : org_is_source;

								if (ASUtil.jsonGetString(job_data, "user").equalsIgnoreCase(ASCommon.getUserID())) {
									if (org_is_source) {
										large_browse = true;
										large_open = true;
									} else if (job.status.equalsIgnoreCase("done") && org_is_destination) {
										large_browse = true;
										large_open = true;
									}

								}
							}
						} else if (ASCommon.getWorkspace().isAtSite(true, false)) {
							// At a site, the same rules apply, with "site:" parties in place of
							// organization parties.
							boolean site_is_source = source != null && source.startsWith("site:");
							boolean site_is_destination = destination != null && destination.startsWith("site:");
							if (site_is_source || site_is_destination) {
								show_open_browse = true;

								source_browsable = site_is_source;

								if (ASUtil.jsonGetString(job_data, "user").equalsIgnoreCase(ASCommon.getUserID())) {
									if (site_is_source) {
										large_browse = true;
										large_open = true;
									} else if (job.status.equalsIgnoreCase("done") && site_is_destination) {
										large_browse = true;
										large_open = true;
									}

								}
							}
						} else if (job_data.containsKey("remoteClientIDs")) {
							// The remote client id list is taken from the data as-is.
							remote_client_ids = (ArrayList<String>) job_data.get("remoteClientIDs");
							for (String id : remote_client_ids) {
							}
							if (show_open_browse) {
								// Jobs involving the current user get large open/browse buttons
								if (source != null && source.indexOf(":" + ASCommon.getUserID()) > 0) {
									highlighted_open = true;
									source_browsable = true;
									large_browse = true;
									large_open = true;
								} else if (job.status.equalsIgnoreCase("done") && destination != null && destination.indexOf(":" + ASCommon.getUserID()) > 0) {
									highlighted_open = true;
									large_browse = true;
									large_open = true;
								}
								
							}
						}	
	
						b_open.setVisible(show_open_browse);
						b_open.setText(large_open ? "Open" : "");
						// Large buttons are 65 px (Open) or 75 px (Browse) wide, plus 10 on
						// Windows; otherwise they are 16x16 and show only an icon.
						ASGUI.setComponentDimensions(b_open, large_open ? 65 + (ASUtil.isWindows() ? 10 : 0) : 16, 16);
						ASGUI.setComponentFont(b_open, null, 0, -2);
						b_browse.setVisible(show_open_browse);
						b_browse.setText(large_browse ? "Browse" : "");
						ASGUI.setComponentDimensions(b_browse, large_browse ? 75 + (ASUtil.isWindows() ? 10 : 0) : 16, 16);
						ASGUI.setComponentFont(b_browse, null, 0, -2);
					}

				}
			}

			
			// Size
			if (force_update || job.size != this.job.size) {
					String s = "";
					if (-1 < job.size) {
						job.size = job.size;
						s = ASUtil.strFileSize(job.size);
						l_size.setIcon(null);
					} else {
						if (job.status.equals("init")) {
							s = "";
							l_size.setIcon(ASGUI.getLoaderIcon());
						} else {
							s = "-";
							l_size.setIcon(null);
						}

					}
					l_size.setText(s);
					l_size.setToolTipText("" + job.size + "b");
					do_update = true;
			}
			
			// Created
			Date created = ASUtil.jsonGetDate(job_data, "created");
			if (force_update || !created.equals(this.created)) {
				this.created = created;
				do_update = true;
			}
				
			// Calc or finished (in job view, show calculated/executionn time)
			Date date = null;
			// For active jobs, time is the elapsed time from creation to now, recomputed on every
			// call, and the creation date is shown. For inactive jobs, the finish date and the
			// execution time are set only when finished has been forced, appeared, disappeared or
			// changed.
			if (is_active) {
				this.time = ASUtil.strDateDiff(this.created, ASUtil.now(), 2);
				date = created;
			} else {
				final Date finished = (job_data.containsKey("finished") && job_data.get("finished") != null) ?
						ASUtil.jsonGetDate(job_data, "finished")
						: null;
				if ( (force_update || (null == this.finished && null != finished)) || (null != this.finished && null == finished)
						||
						(null != finished && (!finished.equals(this.finished)))) {
					this.finished = finished;
					date = finished;
					do_update = true;
					if (this.finished != null && this.created != null) {
						this.time = ASUtil.strDateDiff(this.created, this.finished, 2);
					} else {
						this.time = "";
					}
				}
			}
			// date stays null when an inactive job's finish date has not changed, which leaves the
			// date cell as it was.
			if (date != null) {
				// Dates are formatted as month.day hours:minutes. Active jobs show the elapsed
				// time with the submission date in the tooltip; inactive jobs show the finish date
				// with the execution time in the tooltip.
				String s_date = new SimpleDateFormat("MM.dd HH:mm").format(date);
				if (this.time != null && this.time.length() > 0) {
					if (is_active) {
						l_date.setText(this.time);
						l_date.setToolTipText("Submitted: " + s_date);
					} else {
						l_date.setText(s_date);
						l_date.setToolTipText("Finished: " + this.finished + ", execution time: " + this.time);
					}
				} else {
					l_date.setText(s_date);
				}
			}
			
			// The mod button's icon follows the status, matching the action actionPerformed takes:
			// retry when failed, resume when paused, pause otherwise, and retry for inactive jobs.
			if (is_active) {
				if (job.status.equals("failed")) {
					// Restart button
					b_mod.setIcon(ASGUI.getMatIcon("refresh"));
					b_mod.setToolTipText("Retry failed job.");
				} else if (job.status.equals("paused")) {
					// Play button
					b_mod.setIcon(ASGUI.getMatIcon("play_arrow"));
					b_mod.setToolTipText("Resume job.");
				} else {
					// Pause button
					b_mod.setIcon(ASGUI.getMatIconInactive("pause"));
					b_mod.setToolTipText("Pause job job.");
				}
				b_del.setIcon(ASGUI.getMatIconInactive("clear"));
			} else {
				// Retry and delete
				b_mod.setIcon(ASGUI.getMatIconInactive("refresh"));
				b_mod.setToolTipText("Retry job.");
				b_del.setIcon(ASGUI.getMatIconInactive("delete_forever"));
				// For inactive jobs, the delete button is hidden from standard roles.
				b_del.setVisible(!ASCommon.standardRole());
			}
	
			
			// The whole row carries the same tooltip as the name cell.
			if (getToolTipText() == null ||  (!getToolTipText().equals(tooltip)) ) {
				setToolTipText(tooltip);
			}
			
			// Download/upload buttons = only visible for delivery/upload request jobs
			if (isAttentionJob()) {
				b_download.setVisible(job.type == 7);
				b_upload.setVisible(job.type == 8);
				boolean asked = false;
				for ( String element : ASMonitorView._asked_pending_deliveries ){
				    if ( element.equals(this.job.id) ) {
				    	asked = true;
				    	break; 
				    }
				}
				if (!asked) {
					if (job.type == 7) {
						ASMonitorView._pending_deliveries.add(this);
					} else if (job.type == 8) {
						ASMonitorView._pending_requests.add(this);
					}
				}
			}
			// The new snapshot replaces the old one only here, after every comparison above has
			// used the previous state.
			this.job = job;
		} else {
			// Sort row
			l_type.setText("");
			// The header's date caption follows the monitor's view: "CREATED" for active jobs and
			// "FINISHED" otherwise.
			l_date.setText(ASWindow.getMonitor().showActive() ? "CREATED": "FINISHED");

			
			 
			do_update = true;
		}

	
		if (do_update) {
			updateJobPanel();
		}
		
		// true only when the position or the status changed during this call.
		return position_changed;
	}
	
	@SuppressWarnings("unchecked")
	public static int safeCompare(Object o1, Object o2) {

		if (!sort_ascending) {
			// Flip!
			Object o = o1;
			o1 = o2;
			o2 = o;
		}
		
		if (o1 == null && o2 == null) {
			return 0;
		}
		
		if (o1 != null && o2 == null) {
			return 1;
		}
		if (o1 == null && o2 != null) {
			return -1;
		}
		
		if (o1 instanceof String) {
			 return ((String) o1).compareTo((String)o2);
		}
		
		if (o1 instanceof Integer) {
			 return ((Integer) o1).compareTo((Integer)o2);
		}
		if (o1 instanceof Long) {
			 return ((Long) o1).compareTo((Long)o2);
		}
		if (o1 instanceof Float) {
			 return ((Float) o1).compareTo((Float)o2);
		}
		if (o1 instanceof Double) {
			 return ((Double) o1).compareTo((Double)o2);
		}
		if (o1 instanceof Date) {
			 return ((Date) o1).compareTo((Date)o2);
		}
		
		return o1.toString().compareTo(o2.toString());
		
	}
	
	/**
	 * Convert status pipeline labels to a key sequence for sorting.
	 * @param status job status
	 * @return sort key, 999 for unknown status
	 */
	public static int getStatusSortKey(String status) {
		// Follows the job lifecycle, so null and unknown statuses sort after "done".
		if (status == null) return 999;
		if ( status.equals("init")) return 0;
		else if ( status.equals("pending")) return 1;
		else if ( status.equals("waiting")) return 2;
		else if ( status.equals("running")) return 3;
		else if ( status.equals("paused")) return 4;
		else if ( status.equals("aborted")) return 5;
		else if ( status.equals("failed")) return 6;
		else if ( status.equals("done")) return 7;
		return 999;
	}
	@Override
	public int compareTo(ASEntityListRowBase o) {
		ASJobPanel jp = (ASJobPanel)o;
		// A sort name that no cell is registered under falls back to position ordering.
		if (!hashed_components.containsKey(sort_by)) {
			return safeCompare(job.position>=0?job.position:Integer.MAX_VALUE, jp.job.position>=0?jp.job.position:Integer.MAX_VALUE);
		}
		String name = sort_by;
		if (name.equals("status")) {
			return safeCompare(getStatusSortKey(job.status), getStatusSortKey(jp.job.status));
		} else if (name.equals("speed")) {
			return safeCompare(job.speed, jp.job.speed);
		} else if (name.equals("power")) {
			return safeCompare(job.power, jp.job.power);
		} else if (name.equals("code") || name.equals("name")) {
			return safeCompare(job.code, jp.job.code);
		} else if (name.equals("size")) {
			return safeCompare(job.size, jp.job.size);
		} else if (name.equals("source")) {
			return safeCompare(job.source, jp.job.source);
		} else if (name.equals("destination")) {
			return safeCompare(job.destination, jp.job.destination);
		} else if (name.equals("date")) {
			// The active state of this row alone decides whether both rows are compared by created
			// or by finished.
			if (job.isActive()) {
				return safeCompare(created, jp.created);
			} else {
				return safeCompare(finished, jp.finished);
			}
		} else if (name.equals("time")) {
			return safeCompare(time, jp.time);
		} else {
			return safeCompare(job.position>=0?job.position:Integer.MAX_VALUE, jp.job.position>=0?jp.job.position:Integer.MAX_VALUE);
		}
	}
	

	@Override
	public void mouseClicked(final MouseEvent me) {
		// Popup triggers are checked in clicked, pressed and released, because platforms report
		// the popup gesture on different mouse events.
		ASMonitorView._focus_job_id = (job.id); // Remember focused job (preserved over filters)
		if (me.isPopupTrigger()) {
			ASWindow.getMonitor().showJobPopupMenu(me);
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		// Redraws only when the hover state actually flips.
		if (!hovered) {
			hovered = true;
			updateJobPanel();
		}
	}

	@Override
	public void mouseExited(MouseEvent me) {
		if (hovered) {
			hovered = false;
			updateJobPanel();
		}
	}

	@Override
	public void mousePressed(MouseEvent me) {
		ASMonitorView._focus_job_id = (job.id); // Remember focused job (preserved over filters)
		if (me.isPopupTrigger()) {
			ASWindow.getMonitor().showJobPopupMenu(me);
		} else if (me.getButton() == MouseEvent.BUTTON1) {
			
			if (within_first_click) {
				// Second click
				within_first_click = false;
				if (panel_type == PANEL_TYPE_JOB) {
					
					boolean do_open = true;
					// For standard roles, double-clicking a non-compute job whose browse button is
					// visible browses its files instead of opening the job view.
					if (ASCommon.standardRole() 
							&& !job.isComputeJob()
							&& b_browse.isVisible() ) {
						ASWindow.getMonitor().browse(getJobPanel(), source_browsable? "source" : "destination", false);
						do_open = false;
					}
					if (do_open) {
						ASWindow.getMonitor().view(getJobPanel(), false);
					}
				}
				
			} else {
				// First click - start a timer to see if a second click occurs
				within_first_click = true;
				Timer t = new Timer("doubleclickTimer-"+job.id);
				t.schedule(new TimerTask() {
					public void run() {
						within_first_click = false;
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								if (panel_type == PANEL_TYPE_JOB) {
									boolean prev_selected = selected;
									// Ctrl+Alt (or Meta on Mac) toggles only this row. Shift
									// selects it along with every row in between. A plain click
									// clears every selection and then flips this row's previous
									// state, so a plain click on an already selected row leaves
									// nothing selected.
									if (!ASUtil.isMac() && (((me.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) == (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)))) {
										selected = !selected;
									} else if (ASUtil.isMac() && (me.getModifiers() & InputEvent.META_MASK) > 0) {
										selected = !selected;
									} else if ((((me.getModifiers() & InputEvent.SHIFT_MASK) != 0))) {
										selected = true;
										ASWindow.getMonitor().selectJobsInbetween(getJobPanel());
									} else {
										
										ASWindow.getMonitor().selectJobs("none");
										
										selected = !prev_selected;
									}
									if (selected) {
										// The last selected row is remembered; the Shift range
										// selection of a later click starts from it.
										ASMonitorView._last_jp_selected = getJobPanel();
									}
									updateJobPanel();
								} else if (me.getSource() instanceof JPanel) {
									// Sorting using column/'sort header'
									JPanel p = (JPanel)me.getSource();
									for ( String name : hashed_components.keySet()) {
										JPanel p2 = (JPanel)hashed_components.get(name);
										if (p2.equals(p)) {
											if (sort_by.equals(name)) {
												sort_ascending = !sort_ascending;
											} else {
												sort_by = name;
												sort_ascending = true;
											}
											jqp.regenerate(null, jqp.q);
											ASWindow.getWindow().repaintGUI();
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

	@Override
	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) {
			ASWindow.getMonitor().showJobPopupMenu(me);
		}	
	}

	/**
	 * Shows a "Loading job" placeholder in p_view while view builds the real content. It also
	 * switches the name cell's font through the shared helper, and closeView sets it back.
	 */
	public void prepareView() {
		
		p_view.removeAll();
		p_view.setLayout(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 100.0;
		c.weighty = 100.0;
		c.insets = new Insets(5, 5, 5, 5);
		ASLabel l;
		p_view.add(l = new ASLabel("Loading job '" + job.code + "'...",
				ASGUI.getSpinnerIcon(), ASGUI.COLOR_INACTIVE), c);
		ASGUI.setComponentDimensions(p_view, 400, JOB_HEIGHT);
		p_view.setVisible(true);
		ASGUI.setComponentFont(pb_code, null, 1, 0);
		invalidate();
		repaint();
		updateJobPanel();
		ASWindow.getWindow().repaintGUI();
	}
	
	/**
	 * Replaces p_view with a notification panel above an ASJobViewPanel. The borders on p_main
	 * (top and sides) and p_view (bottom and sides) frame the row and its view as one block. If
	 * anything fails, the error is logged and a dialog names the job code.
	 */
	public void view(final String id, final String code, final boolean archived, JSONObject job_data, final boolean edit) {

		try {
			// Around view, add a border in the _job panel_ (used for all rows) with highlighted background color
			p_main.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, ASGUI.COLOR_BACKGROUND_SELECTED));
			p_view.removeAll();
			ASGUI.setComponentDimensions(p_view, -1, -1);
			
			p_view.setLayout(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100.0;
			c.insets = new Insets(0, 0, 0, 0);
			final ASNotificationPanel l_notification = new ASNotificationPanel(null);
			p_view.add(l_notification, c);
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weighty = 100.0;
			c.insets = new Insets(0, 0, 0, 0);
			p_view.add(jvp = new ASJobViewPanel(this, id, code, archived, job_data, edit, l_notification), c);
			p_view.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, ASGUI.COLOR_BACKGROUND_SELECTED));
			p_view.setVisible(true);
			invalidate();
			repaint();
			updateJobPanel();
		} catch (Exception e) {
			ASCommon.warning(e);
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not view job '" + code + "'!");
		}


	}

	/**
	 * Undoes view: drops the view panel, clears the borders, hides p_view, gives it back the
	 * placeholder size and restores the name cell's font.
	 */
	public void closeView() {
		jvp = null;
		p_main.setBorder(null);
		p_view.removeAll();
		p_view.invalidate();
		p_view.repaint();
		p_view.setVisible(false);
		ASGUI.setComponentFont(pb_code, null, 0, 0);
		updateJobPanel();
		
		ASGUI.setComponentDimensions(p_view, 400, JOB_HEIGHT);

		ASWindow.getWindow().repaintGUI();
		// Suggests a garbage collection after the view's components are released.
		System.gc();

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_status) {
			ASShowEntityLogDialog.showJobLog(job.code, job.id, "Hint: show detailed transfer logs by opening job and view task logs.");
		} else if (e.getSource() == b_expand) {
			ASWindow.getMonitor().view(getJobPanel(), false);
		} else if (e.getSource() == b_download) {
			
			// If a dedicated save dir has been configured, client will offer.
			// If it has been configured, but is invalid, we must bring up prompt and let user
			// decide.
			ArrayList<ASButton> additional_buttons = null;
			// With a configured save folder that exists, the user confirms saving there or picks a
			// folder through the extra Browse button. With no folder, or one that no longer
			// exists, the save prompt opens directly without a confirmation.
			String path_save_configured = ASCommon.getWorkspace().getSetting("path-save-configured");
			if (path_save_configured != null) {
				File f = new File(path_save_configured);
				// Does dir exist?
				if (!f.exists()) {
					path_save_configured = null;
				} else {
					ASButton b_browse = new ASButton("Browse..",  ASGUI.COLOR_ACTION);
					b_browse.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							ASGUI.promptDownload(job.id, job.code, job.size, ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null, null);
						}
					});
					additional_buttons = new ArrayList<ASButton>();
					additional_buttons.add(b_browse);
				}
			}
			if (path_save_configured == null || ASOptionPane.showConfirmDialog(ASWindow.getWindow(), 
			 "Download delivery '" + job.code + "'(" + ASUtil.strFileSize(job.size) + ")?"
			 + (path_save_configured != null ? ("\n\nConfigured to be saved here: " + path_save_configured) : "")
			 + ((job.description != null && job.description.trim().length() > 0) ? ("\n\nMessage: " + job.description) : "")
			 , "Delivery download", 1, true, true, additional_buttons)
					== 0) {
				if (path_save_configured != null) {
					ASGUI.download(new File(path_save_configured), job.id, job.code, ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null, null);
				} else {
					ASGUI.promptDownload(job.id, job.code, job.size, ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null, null);
				}
			}
			
		} else if (e.getSource() == b_upload) {
			
			ASGUI.promptUpload(job.id, job.code, ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null);
			
		} else if (e.getSource() == b_open || e.getSource() == b_browse) {
			// Open goes to browse in 'single' tasks
			if (job.task_count == 1) {
				ASWindow.getMonitor().browse(getJobPanel(), source_browsable ? "source" : "destination", e.getSource() == b_open);
			} else {
				if (!p_view.isVisible()) {
					// Expand task list
					b_expand.doClick();
				}
			}
		} else if (e.getSource() == b_mod) {
			if (job != null) {
				// The mod button sets failed, aborted or paused jobs to "waiting", rewinds "done"
				// jobs, and pauses any other job. The change is applied through the monitor's
				// editSelectedJobs with this row.
				if (job.status.equals("failed") || job.status.equals("aborted") || job.status.equals("paused")) {
					ASWindow.getWindow().p_monitor.editSelectedJobs("waiting", this);
				// Restart if done = rewind
				} else if (job.status.equals("done")) {
					ASWindow.getWindow().p_monitor.editSelectedJobs("rewind", this);
				} else {
					ASWindow.getWindow().p_monitor.editSelectedJobs("paused", this);
				}				
			} else {
				ASCommon.debug("ASJobPanel::actionPerformed(..) No job!");
			}
		} else if (e.getSource() == b_del) {
			if (job != null) {
				ASCommon.debug("ASJobPanel::actionPerformed(..) job.status: '" + job.status + "'");
				// Finished ("done") or aborted jobs are deleted; any other job is aborted. Docker
				// run jobs (type 9) need confirmation first, and any answer other than 0 cancels.
				if (job.status.equals("done") || job.status.equals("aborted")) {
					
					ASWindow.getWindow().p_monitor.editSelectedJobs("delete", this);
				} else {
					// Ask for confirmation before aborting Docker run jobs
					if (job.type == 9 && ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
							"Please confirm aborting docker run job!\n\nOnce aborted, it has to be re-created through scripts/API.")
								!= 0) {
						return;
					}
					ASWindow.getWindow().p_monitor.editSelectedJobs("aborted", this);
				}
				
			} else {
				ASCommon.debug("ASJobPanel::actionPerformed(..) No job!");
			}
		}
	}

	/**
	 * Lets the anonymous listeners above reach this row, since inside them "this" is the listener
	 * object.
	 */
	private ASJobPanel getJobPanel() {
		return this;
	}

	@Override
	public String getCacheSuffix() {
		return "";
	}
	
	/**
	 * Redraws the row from its current state. Outside my-jobs mode, the header brightens the
	 * caption of the current sort column and gives it an up or down arrow; the header is visible
	 * only while the monitor is maximized and not in my-jobs mode. Job rows pick their background
	 * in this order: selected, hovered, status color, then transparent. Rows in attention queues
	 * show only while the monitor is maximized.
	 */
	public void updateJobPanel() {
		if (panel_type == PANEL_TYPE_SORTROW) {
			
			if (ASWindow.getMonitor().getMode() != ASMonitorView.MODE_MYJOBS) {
				p_main.setOpaque(false);
				for ( String name : hashed_components.keySet()) {
					JPanel p = (JPanel)hashed_components.get(name);
					boolean is_sorted_by = sort_by.equals(name);
					JLabel l = (JLabel)p.getComponent(0);
					l.setForeground(is_sorted_by ? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED);
					ImageIcon i = null;
					if (is_sorted_by) {
						i = ASGUI.getMatIcon(sort_ascending ? "arrow_drop_up" : "arrow_drop_down");
					}
					((JLabel)p.getComponent(1)).setIcon(i);
				}
			}
			this.setVisible(ASWindow.getMonitor().isMaximized() && ASWindow.getMonitor().getMode() != ASMonitorView.MODE_MYJOBS);
		} else {
			if (ASWindow.getMonitor() != null) {

				final boolean is_queued = (job != null) ? job.isQueued() : false;
				if (hovered || selected) {
					p_main.setOpaque(true);
					p_main.setBackground((selected ? ASGUI.COLOR_SELECTED : ASGUI.COLOR_BACKGROUND_HOVERED));
				} else {
					if (bg_color_status != null) {
						p_main.setOpaque(true);
						p_main.setBackground(bg_color_status);
					} else {
						p_main.setOpaque(false);
					}

				}
				
				b_expand.setIcon(ASGUI.getMatIcon(p_view.isVisible() ? "expand_more" : "keyboard_arrow_right"));
				b_expand.setRolloverIcon(ASGUI.getMatIconHover(p_view.isVisible() ? "expand_more" : "keyboard_arrow_right"));
				
				
				
				for ( String name : hashed_components.keySet()) {
					JComponent c = hashed_components.get(name);
					

					Color c_foreground = c.getForeground();
					if (c_foreground == null) {
						// Components that still have no foreground get one from the hover and
						// queued state.
						c_foreground = hovered ? ASGUI.COLOR_TEXT_HOVERED : (is_queued ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
					}
					c.setForeground(c_foreground);
				}
				
				this.setVisible(!jqp.isAttentionQueue()  || ASWindow.getMonitor().isMaximized());
			}
		}
		p_main.invalidate();
		p_main.repaint();
		// In development builds, each redraw prints a marker with the job code to standard output.
		if (ASCommon.isDEV()) {
			System.out.print("(UPD-" + job.code + ")");
		}
	}

}
