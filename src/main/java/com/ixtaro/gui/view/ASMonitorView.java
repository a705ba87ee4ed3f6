/*
 * Shows and manages jobs or farm servers in a tabbed monitor view, where a mode chosen by the
 * header buttons picks My Jobs, Transfers, Deliveries, Renders or Farm, and an active flag picks
 * active/finished jobs or online/offline servers. Loaders fetch data through the GraphQL helpers
 * and store it, with totals, in static fields. updateViewPanel then lands in updateViewPanelChild,
 * which uses up and clears those fields while it rebuilds or patches entity_view. heartbeat checks
 * static Date deadlines that every loader clears on entry and sets again when it finishes, so
 * polling continues. Popup menus act on the selected job or client panels by sending PUT, GET or
 * DELETE events and then reloading.
 */
package com.ixtaro.gui.view;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroCancelledException;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASEngine;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASShowEntityLogDialog;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.acl.ASACLListPanel;
import com.ixtaro.gui.client.ASClientFilterPanel;
import com.ixtaro.gui.client.ASClientPanel;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASCheckBoxMenuItem;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenu;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPaginationPanel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASRadioButtonMenuItem;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASShowTextDialog;
import com.ixtaro.gui.common.ASTabButton;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.job.ASJobFilterPanel;
import com.ixtaro.gui.job.ASJobPanel;
import com.ixtaro.gui.job.ASJobQueuePanel;
import com.ixtaro.gui.job.ASJobViewPanel;
import com.ixtaro.gui.job.ASQuickUploadDialog;
import com.ixtaro.gui.view.common.ASView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.iharder.dnd.FileDrop;

import org.json.simple.JSONObject;

/**
 * Monitor view for monitoring and managing active, finished jobs and farm. 
 *
 */
public class ASMonitorView extends ASView {

	private static final long serialVersionUID = 5249751901619977766L;

	/**
	 * These constants are also indexes into mode_header_buttons, because createTabArea appends the
	 * buttons in exactly this order. updateTabArea and actionPerformedChild convert between list
	 * index and mode. Standard-role users only get the My Jobs button, so MODE_MYJOBS is the only
	 * mode with a button for them.
	 */
	public static final int MODE_MYJOBS = 0, MODE_TRANSFERS = 1, MODE_DELIVERIES = 2, MODE_RENDERS = 3, MODE_FARM = 4;

	/**
	 * active picks active jobs or online servers when true, and finished jobs or offline servers
	 * when false. prev_active holds the value from the last view update. updateViewPanelChild
	 * compares the two, together with mode and prev_mode, to decide whether to throw away
	 * entity_view and build it again.
	 */
	boolean active, prev_active;

	/**
	 * Holder for the two attention lists, built by createAttentionsPanel. updateViewPanelChild
	 * makes it visible only while at least one child list has entries.
	 */
	ASPanel p_attentions;

	/**
	 * Stays null when the IXTARO_DISABLE_ATTENTION_DELIVERIES environment flag is true, which is
	 * why every use first checks it for null.
	 */
	ASJobQueuePanel p_attention_deliveries;

	/**
	 * Stays null when the IXTARO_DISABLE_ATTENTION_ACLS environment flag is true; every use checks
	 * for null first.
	 */
	ASACLListPanel p_attention_acls;

	/**
	 * Deadline after which whatToFetch asks the client for attentions again. A null value, as set
	 * by the constructor or forceCheckAttentions, makes the very next call ask.
	 */
	private static Date 					_date_fetch_attentions = null;

	/**
	 * Written by onClientData and set back to null by updateViewPanelChild once handed to the
	 * attention panels, so each pushed batch is applied only once.
	 */
	private static ArrayList<JSONObject> 	_attention_jobs_data = null, _attention_acls_data = null;					// Job data pushed from event.

	// Control components for the different modes
	public ASViewButton b_myjobs, b_transfers, b_deliveries, b_renders, b_farm;

	/**
	 * Mode buttons in mode order. The list index is the mode number, so reordering or inserting
	 * entries changes which mode every button selects.
	 */
	ArrayList<ASViewButton> mode_header_buttons;

	/**
	 * Set when a mode load starts and cleared in updateViewPanelChild or updateServers when data
	 * arrives. loadJobs and loadServers read a null value as "nothing executing yet" and then run
	 * their loader through a header button's execute.
	 */
	public ASButton b_executing_mode;							// Tab currently showing an executing icon.

	/**
	 * Set by filter changes, new or vanished queue panels and new server panels. regenerateJobs
	 * and regenerateFarm set it back to false after they rebuild entity_view.
	 */
	boolean regenerate = false; 								// Indicates that job or server panels should be regenerated rather than updated.

	/**
	 * These deadlines are static, so every monitor instance shares them. heartbeat polls them, and
	 * a null value means nothing is scheduled.
	 */
	private static Date 					_date_reload_entities = null;				// Reload entities (queues and jobs OR servers)
	private static Date 					_date_reload_minimized_summary = null;		// Simple fetching of what would be displayed on tab buttons.
	private static Date 					_date_provide_full_totals = null;			// When to get full app summary totals, including expensive count queries.

	// Job filter/list header panel and components:
	ASPanel p_jobs_header;

	/**
	 * Toggle the active flag through setActive. In minimized view updateTabArea shows both tabs
	 * unselected and greyed.
	 */
	ASTabButton b_active_jobs, b_finished_jobs;

	ASButton b_reload_jobs;

	/**
	 * Visible only in Deliveries mode. actionPerformedChild maps All, Deliveries, Requests and
	 * Streams to type filters -1, 7, 8 and 10.
	 */
	ASRadioButton rb_job_type_all, rb_job_type_deliveries, rb_job_type_requests, rb_job_type_streams;

	/**
	 * Visible only in Transfers mode. updateTransferDirection combines the two ticks into a single
	 * direction value.
	 */
	ASCheckBox cb_downloads, cb_uploads;

	/**
	 * Holds the text filter, job type, transfer direction and show-empty-queues flag, all of which
	 * loadJobs and updateJobs read.
	 */
	public ASJobFilterPanel fp_jobs;

	/**
	 * Paging for the finished view. Its position and page size become the skip and limit variables
	 * in loadJobs.
	 */
	public ASPaginationPanel jpp;

	/**
	 * loadQueues sets it ahead by future(20) in its finally block. heartbeat then reloads queues,
	 * for non-standard roles only.
	 */
	private static Date _date_reload_queues = null;

	/**
	 * Latest job list from loadJobs, including one-key id placeholders for unchanged jobs.
	 * updateViewPanelChild passes it to updateJobs and then sets it to null.
	 */
	private static ArrayList<JSONObject> _jobs_data = null;

	// Fetched totals:
	public static int  _user_total;
	/**
	 * Totals are written by loadTotals from each fetch result and read by updateTabArea for the
	 * trailing counts on the buttons, and by loadJobs for paging.
	 */
	public static int  _transfers_total, _transfers_total_finished;
	public static int  _deliveries_total, _deliveries_total_finished;
	public static int  _compute_total, _compute_total_finished;


	/**
	 * updateViewPanelChild uses it only when its id matches the open job view panel; otherwise it
	 * waits until a matching view is open.
	 */
	private static JSONObject _job_data = null;		// Result for reloading job.

	/**
	 * Id of the job panel clicked last, set through setFocusJob. The job popup and
	 * editSelectedJobs fall back to this job when nothing is selected.
	 */
	public static String				_focus_job_id = null;

	public static ArrayList<String>		_asked_pending_deliveries = new ArrayList<String>();		// IDs of deliveries already requested download of.
	/**
	 * Recreated empty at the start of every updateViewPanelChild. The first entry of each list, if
	 * there is one, opens a download or upload prompt.
	 */
	public static ArrayList<ASJobPanel>	_pending_deliveries, _pending_requests;

	/**
	 * Anchor for shift-selection in selectJobsInbetween.
	 */
	public static ASJobPanel _last_jp_selected = null;			// Shift select

	/**
	 * view and reloadJob push it ahead by future(2). Errors and token expiry push it ahead by
	 * future(30) instead.
	 */
	private static Date _date_reload_job = null;				// Reload currently viewed job data (if any).

	// Server filter/list header panel and components:
	ASPanel p_servers_header;

	/**
	 * Toggle the active flag for the farm list, meaning online servers when active and offline
	 * servers when not.
	 */
	ASTabButton b_online_servers, b_offline_servers;

	/**
	 * Holds the server text filter and the client type: 1 for servers, 4 for lanes.
	 */
	public ASClientFilterPanel fp_servers;

	/**
	 * Set by loadEngines in its finally block. heartbeat reloads engines when it is due, for
	 * non-standard roles only.
	 */
	private static Date _date_reload_engines = null;

	/**
	 * _servers_data follows the same store-then-consume pattern as _jobs_data. _engines is the
	 * engine list from loadEngines; getEngine searches it and the lane popup lists it.
	 */
	private static ArrayList<JSONObject> _servers_data = null, _engines;

	/**
	 * Set by loadTotals. The farm button shows online and total, for example " 3/5" for 3 online
	 * and 2 offline.
	 */
	public static int _clients_online, _clients_offline;

	/**
	 * Last clicked client panel. It is the selection fallback in getSelectedClientPanels and the
	 * source of the client log.
	 */
	private static ASClientPanel _focus_client_panel = null;

	/**
	 * Anchor for shift-selection in selectClientsInbetween.
	 */
	public static ASClientPanel		_last_cp_selected = null;				// Shift select


	/**
	 * getReloadButton returns this button in farm mode and b_reload_jobs in every other mode.
	 */
	ASButton b_reload_servers;

	/**
	 * Selecting one sets fp_servers to type 1 or 4, clears the view and reloads the servers.
	 */
	ASRadioButton rb_client_type_servers, rb_client_type_lanes;


	/**
	 * Monitor constructor
	 * 
	 * @param visibility
	 */
	public ASMonitorView(int visibility, ASPanel p_statusbar) {

		super(visibility, null, p_statusbar);

		// These fields are static and survive from any earlier monitor instance, so they are reset
		// here; otherwise a new monitor could show stale jobs, attentions or servers.
		_jobs_data = null; 
		_attention_jobs_data = null; 
		_attention_acls_data = null; 
		_date_fetch_attentions = null;
		_job_data = null;
		_servers_data = null;

		// Anchors both headers to the bottom of their cell so they line up with the scroll pane
		// below them.
		c_view.anchor = GridBagConstraints.SOUTH;

		// Build the sub panels of same height:
		add(createJobHeader(), c_view);
		// Both headers start hidden; updateViewPanelChild shows the one that fits the current
		// mode.
		add(createServersHeader(), c_view);

		// The very large vertical weight gives nearly all spare height to the scroll pane and none
		// to the headers.
		c_view.weighty = 1000;  //request any extra vertical space
		c_view.gridheight = GridBagConstraints.REMAINDER;
		// Starts with an empty label as content; updateViewPanelChild later sets entity_view as
		// the viewport view. Horizontal scrolling is disabled, and a resize listener added later
		// keeps it at zero.
		sp_view = new ASScrollPane(new ASLabel(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, false);
		sp_view.getHorizontalScrollBar().setVisible(false);
		sp_view.setOpaque(false);
		sp_view.getViewport().setOpaque(false);

		add(sp_view, c_view);

		// Visibility 1 is treated as minimized throughout this view, so the list area starts
		// hidden.
		if(visibility == 1)
			sp_view.setVisible(false);

		// A press that is the platform's popup trigger opens the filter popup at the pointer.
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) { 
				if(me.isPopupTrigger())
					showPopupMenu(me);
			}
		});

		// File drop support, drop files to send them:
		new FileDrop( this, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener()
		{   public void filesDropped( File[] files ) {

			// Deny if not logged in or not connected.
			if(ASCommon.getUserCode() == null || !ASWindow.getWindow().getClient().isConnected()) {
				// Dropped files are refused with a message until a user code exists and the
				// window's client is connected.
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Cannot send files until you have logged in and connected to ixtaro!");
				return;
			}

			// Deny if missing workspace.
			if(ASCommon.getWorkspace() == null || ASCommon.getWorkspace().getCode() == null) {
				// A missing workspace, or a workspace without a code, drops the files silently
				// with no dialog.
				return;
			}

			// Deny if no files dropped:
			if(files.length == 0) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files to send!");
				return;
			}

			// Maximizes the view before opening the upload dialog.
			if(isMinimized())
				b_maximize.doClick();					// Need to view file entries!

			// Copies the array into a final list because ASQuickUploadDialog takes an ArrayList
			// and the runnable below must capture it.
			final ArrayList<File> farr = new ArrayList<File>();
			for (File file : files)
				farr.add(file);

			// The dialog opens later on the event thread, after the drop handler has returned.
			SwingUtilities.invokeLater(new Runnable() { public void run() { new ASQuickUploadDialog(farr, null );  }  });



		}   // end filesDropped
		}); // end FileDrop.Listener

		// Alias so the deferred runnable can call setMode on this instance.
		final ASMonitorView this_ = this;

		// Set view mode 
		SwingUtilities.invokeLater(new Runnable() { public void run() { 

			// Deferred with invokeLater so the mode is set after the constructor has returned.
			int start_mode = !ASCommon.standardRole() ? MODE_TRANSFERS : MODE_MYJOBS;										// Standard users view MyJobs, others transfers.

			// on_init is true, so the minimized view is not maximized during startup.
			this_.setMode(start_mode, true, true);

			b_executing_mode = !ASCommon.standardRole() ? b_transfers : b_myjobs;										// Mark executing tab immediately

			b_executing_mode.setExecuting(true);

		}  });

	}	// end ASMonitorView

	/**
	 * Set mode and active state.
	 */
	public void setMode(int mode, boolean active, boolean on_init) {

		// Set only when just the active flag changes. A mode change goes through the two-argument
		// setMode, which clears the cache and refreshes itself, so update is reset to avoid doing
		// that twice.
		boolean update = false;

		// Mode switch
		if(active != this.active) { 

			prev_active = active;
			this.active = active;

			update = true;

		}

		if(mode != getMode()) { 

			this.setMode(mode, on_init);
			update = false;

		}

		if(update) { 

			ASEntityListRowBase.clearCache();						// Clear cached entities upon mode switch - protect collection changes and refreshing missing job panels. 

			// updateViewPanel rebuilds the display from the current state, then trigClientPoll
			// asks the client for data that fits the new state.
			updateViewPanel();
			ASWindow.getWindow().trigClientPoll();


		}

	}	// end setMode with three arguments

	/**
	 * Override set mode to handle mode changes upon view container
	 */
	public void setMode(int mode, boolean on_init) {

		ASCommon.debug("ASMonitorView::setMode(" + mode + "," + on_init + ") was: " + this.mode);

		// An unchanged mode does nothing here. actionPerformedChild handles clicks on the current
		// tab as maximize or reload instead.
		if(mode != this.mode) {

			// prev_mode is saved so updateViewPanelChild sees mode != prev_mode and rebuilds
			// entity_view.
			prev_mode = getMode();

			this.mode = mode;

			// Entering any mode always shows the active list, meaning active jobs or online
			// servers.
			active = true;

			ASEntityListRowBase.clearCache();						// Clear cached entities upon mode switch - protect collection changes and refreshing missing job panels. 

			updateViewPanel();
			ASWindow.getWindow().trigClientPoll();

			if(!on_init && isMinimized())							// View minimized, expand upon mode button click if not initializing!
				b_maximize.doClick();

		}

	}	// end setMode

	/**
	 * Show active jobs or servers?
	 * @return
	 */
	public boolean showActive() {

		return active;

	}	// end showActive

	/**
	 * Set mode to show only active entities
	 */
	public void setActive(boolean active) {

		// prev_active gets the old value so updateViewPanelChild notices the toggle and rebuilds.
		if(active != this.active) { 

			prev_active = showActive();
			this.active = active;

		}

		// Unlike setMode, the cache clear and refresh also run when the flag did not change, so
		// clicking the Active tab that is already selected still reloads.
		ASEntityListRowBase.clearCache();						// Clear cached entities upon mode switch - protect collection changes and refreshing missing job panels. 
		updateViewPanel();
		ASWindow.getWindow().trigClientPoll();


	}	// end setActive


	/*************************** ATTENTIONS ********************************/

	protected ASPanel createPreContent() {

		// Building the attentions panel here also sets p_attentions, which getMinHeight and
		// updateViewPanelChild use.
		return createAttentionsPanel();

	}	// end createPreContent

	/**
	 * Get minimum height for view, if including pre-content/attentions
	 * 
	 */
	public int getMinHeight(boolean consider_pre_content) {

		// The base height covers the tab row. Each visible attention list adds 44 when
		// consider_pre_content is true. Example: both lists visible gives 36 + 44 + 44 = 124; with
		// false the result is 36.
		int result = 36;

		// A hidden attentions holder adds nothing, even if a child list is flagged visible.
		if(p_attentions.isVisible()) { 		// Visible?

			if(consider_pre_content) {

				if(p_attention_deliveries != null && p_attention_deliveries.isVisible())
					result += 44;
				if(p_attention_acls != null && p_attention_acls.isVisible())
					result += 44;
			}

		}

		return result;

	}	// end getMinHeight


	/**
	 * Override create tab area.
	 */
	protected ASPanel createTabArea() {

		ASPanel result = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		// The top inset grows with ASWindow._space_addon, the same addon used for the attention
		// rows.
		c.insets = new Insets(3 + ASWindow._space_addon, -2, 0, 0);
		c.weighty = 100;

		// MY JOBS ******************************************
		mode_header_buttons = new ArrayList<ASViewButton>();
		c.weightx = 1;
		// My Jobs is always the first button, so it is index 0 and matches MODE_MYJOBS.
		b_myjobs = new ASViewButton("My Jobs", "home", 1);
		b_myjobs.setSelected(false);
		b_myjobs.setToolTipText("Show my active jobs - waiting, running, paused, failed or finished/aborted");
		mode_header_buttons.add(b_myjobs);
		result.add(b_myjobs, c);

		// Staff view RENDERS, TRANSFERS, DELIVERIES, FARM ******************************************
		if(!ASCommon.standardRole()) {

			// Staff buttons follow in mode order: Transfers 1, Deliveries 2, Renders 3, Farm 4.
			b_transfers = new ASViewButton("Transfers", "swap_vert", 1);
			b_transfers.setToolTipText("Show all active workspace file transfers - waiting, running, paused, failed or finished/aborted.");
			mode_header_buttons.add(b_transfers);
			result.add(b_transfers, c);

			b_deliveries = new ASViewButton("Deliveries", "cloud_download", 1);
			b_deliveries.setToolTipText("Show all active workspace deliveries, upload requests and streams.");
			mode_header_buttons.add(b_deliveries);
			result.add(b_deliveries, c);


			b_renders = new ASViewButton("Renders", "play_arrow_cog", 1);
			b_renders.setToolTipText("Show all active workspace deliveries, upload requests and streams.");
			mode_header_buttons.add(b_renders);
			result.add(b_renders, c);

			// Farm starts hidden; updateTabArea shows it when isViewButtonVisible allows.
			b_farm = new ASViewButton("Farm", "storage", 1);
			b_farm.setVisible(false);
			mode_header_buttons.add(b_farm);
			result.add(b_farm, c);

		}
		else {
			// Standard roles get only My Jobs. Code elsewhere tests b_transfers and b_farm for
			// null to tell whether the staff buttons exist, and b_deliveries and b_renders are
			// left unset as well.
			b_transfers = b_farm = null;
		}

		// Every mode button sends clicks to this view, which ends up in actionPerformedChild, and
		// starts unselected with no executing icon.
		for(ASButton b : mode_header_buttons) {	
			b.addActionListener(ASMonitorView.this);
			b.setSelected(false);
			b.setExecutingIcon(null); 
		}

		// A filler label with large horizontal weight takes spare width, so the mode buttons stay
		// packed to the left.
		c.weightx = 100;
		result.add(new ASLabel(""), c);

		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 1;

		// finishTabArea adds the rest of the tab row, using the reset constraints.
		finishTabArea(result, c);

		return result;

	}	// end createTabArea




	/**
	 * Show popup menu
	 * 
	 * @param me Mouse event or null if show on filter button.
	 */
	public void showPopupMenu(MouseEvent me) {

		JPopupMenu popup = new ASPopupMenu();

		ASGUI.createPopupHeader(popup, "Filters:");


		// Only Transfers, Deliveries and Farm get mode-specific filter items; My Jobs and Renders
		// go straight to the shared items below.
		if(getMode() == MODE_TRANSFERS) {

			// Show download or uploads?
			final ASCheckBoxMenuItem mi_show_downloads = new ASCheckBoxMenuItem("Show downloads");
			// Direction 1 means uploads only, so downloads is ticked for both -1 and 0.
			mi_show_downloads.setSelected(fp_jobs.getDirection() != 1);
			mi_show_downloads.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				// Copies the tick to the header checkbox and then recomputes the direction from
				// both checkboxes, keeping the menu and the header in step.
				cb_downloads.setSelected(mi_show_downloads.isSelected());
				updateTransferDirection();
			} });
			popup.add(mi_show_downloads);

			final ASCheckBoxMenuItem mi_show_uploads = new ASCheckBoxMenuItem("Show uploads");
			// Direction 0 means downloads only, so uploads is ticked for both -1 and 1.
			mi_show_uploads.setSelected(fp_jobs.getDirection() != 0);
			mi_show_uploads.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				cb_uploads.setSelected(mi_show_uploads.isSelected());
				updateTransferDirection();
			} });
			popup.add(mi_show_uploads);

		}
		else if(getMode() == MODE_DELIVERIES) {

			// Filter on type:
			ButtonGroup bg_type = new ButtonGroup();

			// Each radio item clicks the matching header radio, so actionPerformedChild applies
			// the filter exactly as a header click would.
			final ASRadioButtonMenuItem mi_show_all_types = new ASRadioButtonMenuItem("Show all types of jobs");
			bg_type.add(mi_show_all_types);
			// getJobTypeFilter returns fp_jobs' type here because this branch runs only in
			// Deliveries mode.
			mi_show_all_types.setSelected(getJobTypeFilter() == -1);
			mi_show_all_types.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				rb_job_type_all.doClick();
			} });
			popup.add(mi_show_all_types);

			final ASRadioButtonMenuItem mi_show_deliveries = new ASRadioButtonMenuItem("Show outbound deliveries only");
			bg_type.add(mi_show_deliveries);
			mi_show_deliveries.setSelected(getJobTypeFilter() == 7);
			mi_show_deliveries.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				rb_job_type_deliveries.doClick();
			} });
			popup.add(mi_show_deliveries);

			final ASRadioButtonMenuItem mi_show_request = new ASRadioButtonMenuItem("Show upload requests only");
			bg_type.add(mi_show_request);
			mi_show_request.setSelected(getJobTypeFilter() == 8);
			mi_show_request.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				rb_job_type_requests.doClick();
			} });
			popup.add(mi_show_request);

			// Streams are not offered in BYOS workspaces, matching the header radio, which is also
			// hidden there.
			if(!ASCommon.isBYOS()) {
				final ASRadioButtonMenuItem mi_show_streams = new ASRadioButtonMenuItem("Show outgoing stream deliveries only");
				bg_type.add(mi_show_streams);
				mi_show_streams.setSelected(getJobTypeFilter() == 10);
				mi_show_streams.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
					rb_job_type_streams.doClick();
				} });
				popup.add(mi_show_streams);
			}

		}
		else if(getMode() == MODE_FARM) {

			ButtonGroup bg = new ButtonGroup();

			// Toggle between ONLINE or OFFLINE servers
			final ASRadioButtonMenuItem mi_servers_online = new ASRadioButtonMenuItem("Show online");
			bg.add(mi_servers_online);
			mi_servers_online.setSelected(getMode() == MODE_FARM);
			mi_servers_online.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				// Clicking the tab runs setActive through actionPerformedChild, and reloadEntities
				// then asks the monitor to reload.
				b_online_servers.doClick();
				ASWindow.getMonitor().reloadEntities();
			} });
			popup.add(mi_servers_online);

			final ASRadioButtonMenuItem mi_servers_offline = new ASRadioButtonMenuItem("Show offline");
			bg.add(mi_servers_offline);
			mi_servers_offline.setSelected(!active);
			mi_servers_offline.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				b_offline_servers.doClick();
				ASWindow.getMonitor().reloadEntities();
			} });
			popup.add(mi_servers_offline);

			popup.add(new ASSeparator());

			final ASCheckBoxMenuItem mi_servers_lanes = new ASCheckBoxMenuItem("Lanes");
			// Type 4 is the type the Lanes radio sets on fp_servers.
			mi_servers_lanes.setSelected(fp_servers.getType() == 4);
			mi_servers_lanes.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				// Ticked selects lanes and unticked selects servers, both through the header
				// radios, so fp_servers' type and the view reset follow.
				if(mi_servers_lanes.isSelected())
					rb_client_type_lanes.doClick();
				else
					rb_client_type_servers.doClick();
				ASWindow.getMonitor().reloadEntities();
			} });
			popup.add(mi_servers_lanes);

		}

		popup.add(new ASSeparator());

		// Show empty queues?
		if(!ASCommon.standardRole()) {
			// Offered to staff only. Toggling flips the filter flag and clicks reload; updateJobs
			// then adds or leaves out panels for queues with no jobs.
			final ASCheckBoxMenuItem mi_show_empty_queues = new ASCheckBoxMenuItem("Show empty queues");
			mi_show_empty_queues.setSelected(fp_jobs.showEmptyQueues());
			mi_show_empty_queues.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
				fp_jobs.setShowEmptyQueues(!fp_jobs.showEmptyQueues());
				b_reload_jobs.doClick();
			} });
			popup.add(mi_show_empty_queues);
		}

		popup.add(new ASSeparator());

		// Follows the enabled state of the reload button for the current mode: the servers button
		// in farm mode, the jobs button otherwise.
		JMenuItem mi_refresh = new ASMenuItem("Refresh", ASGUI.getMatIcon("sync"));
		mi_refresh.setEnabled(getReloadButton().isEnabled());
		mi_refresh.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { 
			getReloadButton().doClick();
		} });
		popup.add(mi_refresh);


		// Show popup *************************

		if(me != null)
			popup.show(me.getComponent(), me.getX(), me.getY());
		else {
			// Without a mouse event the popup opens under the b_filters button: the job filter's
			// when not in farm mode and active, otherwise the server filter's.
			if(getMode() != MODE_FARM && active)
				popup.show(this, fp_jobs.getX() + fp_jobs.b_filters.getX(), fp_jobs.getY() + fp_jobs.b_filters.getY() + fp_jobs.b_filters.getHeight());
			else
				popup.show(this, fp_servers.getX() + fp_servers.b_filters.getX(), fp_servers.getY() + fp_servers.b_filters.getY() + fp_servers.b_filters.getHeight());
		}

	}	// end showPopupMenu


	/**
	 * Get job type filter
	 * 
	 * @return Job type or -1.
	 */
	public int getJobTypeFilter() { 

		// The type filter applies only in Deliveries mode. Every other mode reports -1, even if
		// fp_jobs still holds a type from earlier.
		if(mode == MODE_DELIVERIES)
			return this.fp_jobs.getType();
		return -1;

	}	// end getJobTypeFilter


	/**
	 * Set job type filter
	 * 
	 * @param filter_type Job type or -1
	 */
	private void setJobTypeFilter(int filter_type) {

		// Forces regeneration so the "Displaying ..." label and the panels are rebuilt. The active
		// view reloads through the monitor; the finished view clicks the reload button, which also
		// clears the cache and reloads queues.
		this.fp_jobs.setType(filter_type);
		this.regenerate = true;
		if(active)
			ASWindow.getMonitor().reloadEntities();
		else
			this.b_reload_jobs.doClick();

	}	// end setJobTypeFilter

	private void updateTransferDirection() {

		// Downloads unticked gives 1 whatever uploads is set to, so both unticked also gives 1.
		// Downloads ticked with uploads unticked gives 0. Both ticked gives -1.
		int transfer_direction = -1;			// Both directions
		if(!this.cb_downloads.isSelected())
			transfer_direction = 1;				// Uploads only
		else if(!this.cb_uploads.isSelected())
			transfer_direction = 0;				// Downloads only

		this.fp_jobs.setDirection(transfer_direction);
		// Forces a full rebuild because the direction changes which jobs, and therefore which
		// queue panels, are shown.
		this.regenerate = true;

		if(active)
			ASWindow.getMonitor().reloadEntities();
		else
			this.b_reload_jobs.doClick();

	}

	/**
	 * Create attentions panel, holding pending deliveries and ACLs.
	 * @return
	 */
	private ASPanel createAttentionsPanel() {

		p_attentions = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// Vertical insets grow with ASWindow._space_addon; each list spans the full width.
		c.insets = new Insets(2 + ASWindow._space_addon, 0, 2 + ASWindow._space_addon, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 100;
		// When the environment flag is true the delivery list is never built and
		// p_attention_deliveries stays null.
		if(!ASUtil.getBoolSystemEnv("IXTARO_DISABLE_ATTENTION_DELIVERIES")) {
			// "label:PENDING" is the group name, the same "label:" form My Jobs uses for its
			// ACTIVE and FINISHED groups.
			p_attentions.add(p_attention_deliveries = new ASJobQueuePanel("label:PENDING", null, null), c);
			p_attention_deliveries.setOpaque(true);
			p_attention_deliveries.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
			// Hidden until updateViewPanelChild finds it has jobs.
			p_attention_deliveries.setVisible(false);
		}
		// Set before the ACL list so that list takes the last row.
		c.gridheight = GridBagConstraints.REMAINDER;
		if(!ASUtil.getBoolSystemEnv("IXTARO_DISABLE_ATTENTION_ACLS")) {
			p_attentions.add(p_attention_acls = new ASACLListPanel("label:PENDING", null, null), c);
			p_attention_acls.setOpaque(true);
			p_attention_acls.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
			p_attention_acls.setVisible(false);
		}
		// Hidden until updateViewPanelChild finds content in either list.
		p_attentions.setVisible(false);

		return p_attentions;


	}	// end createAttentionsPanel


	/**
	 * Check if view button should be visible, depending on user role and workspace settings.
	 * 	 
	 * @param b
	 * @return true = show, false = hide
	 */
	private boolean isViewButtonVisible(ASViewButton b) {

		// Without a workspace every button is hidden, My Jobs included, so this check must come
		// first.
		if(ASCommon.getWorkspace() == null)
			return false;					// Hide.

		if(b == b_myjobs)
			return true;

		// Standard roles see only My Jobs; the check for it above has already returned.
		if(ASCommon.standardRole())
			return false;		// Hide if standard role.

		// Farm shows for the support role, or in hosting or BYOS workspaces. Example: an admin in
		// a workspace that is neither hosting nor BYOS sees Transfers but not Farm.
		if(b == b_farm) {

			// Show farm for support, hosting and BYOS:
			if(!ASCommon.supportRole() && !ASCommon.getWorkspace().isHosting() && !ASCommon.getWorkspace().isBYOS())
				return false;		// Hide farm

		}

		return true;

	}	// end isViewButtonVisible

	/**
	 * Update component values on mode change (tab click)
	 */
	protected void updateTabArea(boolean mode_change) {

		// Tab selections are only reset on a mode change. Minimized views show both tabs of each
		// pair unselected and greyed, so no state looks chosen while the list is hidden.
		if(mode_change) { 

			// Mode buttons
			b_myjobs.setEnabled(true);

			// Show active/finished
			if(b_active_jobs != null) {

				b_active_jobs.setEnabled(true);
				if(!isMinimized())
					b_active_jobs.setSelected(showActive());
				else {
					b_active_jobs.setSelected(false);
					b_active_jobs.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
				}
				b_finished_jobs.setEnabled(true);
				if(!isMinimized())
					b_finished_jobs.setSelected(!showActive());
				else {
					b_finished_jobs.setSelected(false);
					b_finished_jobs.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
				}

			}

			if(b_online_servers != null) {

				b_online_servers.setEnabled(true);
				if(!isMinimized())
					b_online_servers.setSelected(showActive());
				else {
					b_online_servers.setSelected(false);
					b_online_servers.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
				}
				b_offline_servers.setEnabled(true);
				if(!isMinimized())
					b_offline_servers.setSelected(!showActive());
				else {
					b_offline_servers.setSelected(false);
					b_offline_servers.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
				}

			}

		}

		// Update mode header buttons to reflect current mode.
		int additional_width = 0;
		// Adds 40 to the button width when the staff buttons are absent or there is no workspace,
		// giving 180 instead of 140.
		additional_width += !ASCommon.standardRole() && ASCommon.hasWorkspace() ? 0 : 40;

		// The button at index mode is the selected one; a mode of -1 selects no button.
		ASViewButton b_mode_selected = (mode_header_buttons.size() > 0 && -1 < this.mode) ? mode_header_buttons.get(this.mode) : null;
		for(ASViewButton b : mode_header_buttons) {	

			b.setEnabled(true);
			b.setSelected(b == b_mode_selected && !isMinimized(), isMinimized());
			b.setVisible(isViewButtonVisible(b));
			ASGUI.setComponentDimensions(b, 140 + additional_width, 28);

		}

		// Update mode header button texts with totals.
		this.b_myjobs.setTrailingText(ASMonitorView._user_total > 0 ? (" " + ASMonitorView._user_total) : "", ASGUI.COLOR_TEXT_INACTIVE);
		// b_transfers being non-null stands for all staff buttons existing. Zero totals give empty
		// trailing text rather than " 0".
		if(b_transfers != null) {
			this.b_transfers.setTrailingText(ASMonitorView._transfers_total > 0 ? (" " + ASMonitorView._transfers_total) : "", ASGUI.COLOR_TEXT_INACTIVE);
			this.b_deliveries.setTrailingText(ASMonitorView._deliveries_total > 0 ? (" " + ASMonitorView._deliveries_total) : "", ASGUI.COLOR_TEXT_INACTIVE);
			this.b_renders.setTrailingText(ASMonitorView._compute_total > 0 ? (" " + ASMonitorView._compute_total) : "", ASGUI.COLOR_TEXT_INACTIVE);
		}

		// Example: 3 online and 2 offline gives " 3/5"; no servers online gives no text.
		if(this.b_farm != null)
			this.b_farm.setTrailingText(ASMonitorView._clients_online > 0 ? " " + _clients_online + "/" + (_clients_online + ASMonitorView._clients_offline) : "", ASGUI.COLOR_TEXT_INACTIVE);

		// Update active jobs total
		int active_count = -1, finished_count = -1;
		// Counts depend on mode. My Jobs and Farm keep -1, so the Active and Finished tabs show no
		// count there.
		if(getMode() == ASMonitorView.MODE_TRANSFERS) {															// Update buttons within modes
			active_count = ASMonitorView._transfers_total;
			finished_count = ASMonitorView._transfers_total_finished;
		}
		else if(getMode() == ASMonitorView.MODE_DELIVERIES) {
			active_count = ASMonitorView._deliveries_total;
			finished_count = ASMonitorView._deliveries_total_finished;
		}
		else if(getMode() == ASMonitorView.MODE_RENDERS) {
			active_count = _compute_total;		
			finished_count = ASMonitorView._compute_total_finished;
		}
		if(b_active_jobs != null)
			this.b_active_jobs.setTrailingText(active_count > 0 ? (" " + active_count) : "", ASGUI.COLOR_TEXT_INACTIVE);
		if(b_finished_jobs != null)
			this.b_finished_jobs.setTrailingText(finished_count > 0 ? (" " + finished_count) : "", ASGUI.COLOR_TEXT_INACTIVE);

		// Update active servers total
		if(b_online_servers != null)
			this.b_online_servers.setTrailingText(ASMonitorView._clients_online > 0 ? (" " + ASMonitorView._clients_online) : "", ASGUI.COLOR_TEXT_INACTIVE);
		if(b_offline_servers != null)
			this.b_offline_servers.setTrailingText(ASMonitorView._clients_offline > 0 ? (" " + ASMonitorView._clients_offline) : "", ASGUI.COLOR_TEXT_INACTIVE);		

		// Dimension tab area again? Then set height according to addon factor.
		if(mode_change) 
			ASGUI.setComponentDimensions(this.p_tabarea, this.p_tabarea.getPreferredSize().width, getMinHeight(false));

	}	// end updateTabArea



	/**
	 * Override. Fetch app summary/totals and details on mode.
	 */
	public void whatToFetch(JSONObject result) {

		// Mode:
		result.put("mode", getMode());

		// Fetch attentions every so often:
		if(_date_fetch_attentions == null || _date_fetch_attentions.before(ASUtil.now())) {

			// Attentions are requested at most once per future(30) interval. forceCheckAttentions
			// clears the deadline to bring the next request forward.
			result.put("fetch_attentions", true);
			_date_fetch_attentions = ASUtil.future(30);

		}
		// Always asks for any attentions the client already has, even in calls where no new fetch
		// is requested.
		result.put("supply_attentions", true);

		if(isMinimized()) 
			return;									// Don't fetch data for reloading if minimized (just totals).


	}	// end whatToFetch

	/**
	 * Force checking for fetching attentions.
	 */
	public static void forceCheckAttentions() {

		ASCommon.debug("ASMonitorView::forceCheckAttentions()");

		// With the deadline cleared, the next whatToFetch sets fetch_attentions.
		_date_fetch_attentions = null;

	}	// end forceCheckAttentions

	/**
	 * Store view data.
	 */
	@SuppressWarnings("unchecked")
	public void onClientData(JSONObject gui_data) {

		int data_mode = ASUtil.jsonGetInt(gui_data, "mode");

		if(ASCommon.isDEBUG()) { 

			ASCommon.debug("ASMonitorView::onClientData(..) data mode: " + data_mode + ", my mode: " + getMode());

		}

		// Data tagged with another mode is dropped. Data without a mode key, or with mode -1, is
		// accepted.
		if(gui_data.containsKey("mode")) {					// Ignore data not matching this mode!
			if(data_mode != -1 && data_mode != getMode()) {
				return;
			}
		}

		if(ASCommon.isThreadDEBUG())
			ASCommon.debug("{" + Thread.currentThread().getName() + "} ASMonitorview::onClientData::update_lock; Aquire.");

		try {

			// update_lock is held while the shared attention fields and the share cache are
			// replaced.
			synchronized (update_lock) { // Make sure two dataset processing do not interleave result in duplications of rows.

				if(ASCommon.isThreadDEBUG())
					ASCommon.debug("{" + Thread.currentThread().getName() + "} ASMonitorview::onClientData::update_lock; Got.");

				// When the key is missing the field is set to null, so updateViewPanelChild
				// refreshes the existing attention panels instead of loading new data.
				if(gui_data.containsKey("attention_jobs"))
					_attention_jobs_data = (ArrayList<JSONObject>)gui_data.get("attention_jobs");
				else
					_attention_jobs_data = null;

				if(gui_data.containsKey("attention_acls"))
					_attention_acls_data = (ArrayList<JSONObject>)gui_data.get("attention_acls");
				else
					_attention_acls_data = null;

				// Apply shares if present:
				if(gui_data.containsKey("shares")) {

					// The shares are stored in the workspace cache, keeping the workspace's
					// current setting for whether disabled shares are cached.
					ASCommon.getWorkspace().storeShareCache((ArrayList<JSONObject>)gui_data.get("shares"), ASCommon.getWorkspace().sharesCachedWithDisabled());

				}	// end if: share data

			}	// update lock

		}	finally {
			if(ASCommon.isThreadDEBUG())
				ASCommon.debug("{" + Thread.currentThread().getName() + "} ASMonitorview::onClientData::update_lock; Release.");
		}	// end try: update lock

		return;

	}	// end onClientData

	/**
	 * Reload data if needed.
	 */
	public void heartbeat() {

		// Reload queues?
		if(!ASCommon.standardRole() && _date_reload_queues != null && _date_reload_queues.before(ASUtil.now()))
			loadQueues(true);
		// Each check compares a static deadline with now. Every loader sets its deadline to null
		// on entry and sets it again when done, so a due reload starts only once while it runs.
		// Engines, like queues, are skipped for standard roles.
		if(!ASCommon.standardRole() && _date_reload_engines != null && _date_reload_engines.before(ASUtil.now()))
			loadEngines(true);
		// reloadEntities reloads jobs or servers, depending on the mode.
		if(_date_reload_entities != null && _date_reload_entities.before(ASUtil.now()))
			reloadEntities();

		// Reload view job?
		if(_date_reload_job != null && _date_reload_job.before(ASUtil.now()) && getJobViewPanel() != null)
			reloadJob(false);

		// Load summary? (minimized views)
		if(_date_reload_minimized_summary != null && _date_reload_minimized_summary.before(ASUtil.now()))
			loadSummary();

	}	// end heartbeat

	/**
	 * Is close button shown?
	 * @return
	 */
	public boolean isCloseable() {

		// The monitor never offers a close button.
		return false;

	}	// end isCloseable

	public ASButton getReloadButton() {

		// Used by the popup refresh item, the filter callback, a click on the current mode tab and
		// updateViewPanelChild's initial load.
		return getMode() != MODE_FARM ? b_reload_jobs : b_reload_servers;

	}	// end getReloadButton

	/**
	 * No work is done here; updateViewPanelChild compares getVisibility with getPrevVisibility to
	 * react to visibility changes.
	 */
	@Override
	public void onVisibilityChanged() {

	}	// end onVisibilityChanged


	/***************************** MINIMIZED EXECUTION AND LOADING *****************************************************/




	/**
	 * Fast track loading app summary.
	 */
	public void fasttrackAppSummary() {

		// Only minimized views poll the summary. This moves the next summary load to future(1),
		// picked up by the next heartbeat.
		if(!isMinimized())
			return;

		_date_reload_minimized_summary = ASUtil.future(1);

	}	// end fasttrackAppSummary


	/**
	 * Load/reload app summary and update tab areas. This is for minimized/tabview only.
	 * 	 
	 */
	public void loadSummary() {

		// Cleared first so heartbeat cannot start a second summary thread while this one runs.
		_date_reload_minimized_summary = null;

		if(!isMinimized())
			return;

		// The mode at start is captured so the result can be dropped if the user switches mode
		// during the fetch.
		final int mode_ = getMode();

		Runnable r = new Runnable() {
			public void run() {

				// The normal interval is 10; errors and token expiry raise it to 30.
				int next_fetch = 10;

				try {

					// The expensive full totals are requested at most once per future(10). The
					// deadline is shared with loadJobs, so whichever loader asks first resets it
					// for both.
					boolean _provideTotals = ASMonitorView._date_provide_full_totals == null || ASMonitorView._date_provide_full_totals.before(ASUtil.now());
					if(_provideTotals)
						ASMonitorView._date_provide_full_totals = ASUtil.future(10);

					// The network call runs on this new thread, off the event thread.
					final JSONObject result = ASWorkspace.fetchAppSummary(_provideTotals);

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							if(getMode() != mode_)
								return;						// Mode changed meanwhile - ignore result.

							// Updates the totals and refreshes only the trailing counts; false
							// skips the work done on a mode change.
							loadTotals(result);
							updateTabArea(false);	

						}
					});

				}	catch(com.ixtaro.common.IxtaroTokenExpiredException e) {

					// Token expiry is handed to the window, and the summary waits 30 before it
					// retries.
					ASCommon.warning(e);
					ASWindow.getWindow().tokenExpired();
					next_fetch = 30;
					return;

				}	catch(final Exception e) {

					// Logging of the failure is posted to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							ASCommon.warning(e);
							ASCommon.warning("Failed to load app summary: " + e.getMessage());

						}
					});
					next_fetch = 30;
					return;

				}
				finally {

					// finally also runs after the returns in the catch blocks, so failures
					// reschedule with 30 instead of 10. Leaving the minimized state ends the cycle
					// because no new deadline is set.
					if(isMinimized())
						_date_reload_minimized_summary = ASUtil.future(next_fetch);

				}

			}	// end run
		}; // end runnable

		// Each summary load runs on its own new thread.
		new Thread(r).start();

	}	// end loadSummary


	/*************************** JOBS AND QUEUES ********************************/



	/**
	 * Update and create job list header buttons
	 * 
	 * @return
	 */
	protected ASPanel createJobHeader() {

		p_jobs_header = new ASPanel(new GridBagLayout());

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// The active/finished tabs sit in one row with small insets.
		c.insets = new Insets(4, 1, 2, 2);
		c.gridheight = GridBagConstraints.REMAINDER;

		p_jobs_header = new ASPanel(new GridBagLayout());
		p_jobs_header.setOpaque(true);
		p_jobs_header.setBackground(ASGUI.COLOR_BACKGROUND);

		// Tab buttons are fixed at 100 by 32 so the row stays steady when the counts change.
		b_active_jobs = new ASTabButton("Active", ASGUI.COLOR_SELECTED_BORDER_HIGHLIGHTED);
		b_active_jobs.setToolTipText("Show active jobs.");
		b_active_jobs.addActionListener(ASMonitorView.this);
		ASGUI.setComponentDimensions(b_active_jobs, 100, 32);
		p_jobs_header.add(b_active_jobs, c);

		b_finished_jobs = new ASTabButton("Finished", ASGUI.COLOR_SELECTED_BORDER_HIGHLIGHTED);
		b_finished_jobs.setToolTipText("Show finished and aborted jobs.");
		b_finished_jobs.addActionListener(ASMonitorView.this);
		ASGUI.setComponentDimensions(b_finished_jobs, 100, 32);
		p_jobs_header.add(b_finished_jobs, c);


		// A filler label with large horizontal weight pushes the filters and paging to the right
		// edge.
		c.weightx = 100;
		p_jobs_header.add(new ASLabel(), c);
		c.weightx = 1;	


		// Transfer jobs - TYPE: Radios for job type shown.
		ButtonGroup bg_job_type = new ButtonGroup();

		// The first radio gets a wider left inset to separate the group.
		c.insets = new Insets(8, 4, 8, 1);
		// "All" stands for type filter -1.
		p_jobs_header.add(rb_job_type_all = new ASRadioButton("All"), c);
		bg_job_type.add(rb_job_type_all);
		rb_job_type_all.setVisible(false);
		rb_job_type_all.addActionListener(ASMonitorView.this);

		c.insets = new Insets(8, 1, 8, 1);

		// The Deliveries, Requests and Streams radios map to types 7, 8 and 10 in
		// actionPerformedChild.
		p_jobs_header.add(rb_job_type_deliveries = new ASRadioButton("Deliveries"), c);
		bg_job_type.add(rb_job_type_deliveries);
		rb_job_type_deliveries.setVisible(false);
		rb_job_type_deliveries.addActionListener(ASMonitorView.this);

		p_jobs_header.add(rb_job_type_requests = new ASRadioButton("Requests"), c);
		bg_job_type.add(rb_job_type_requests);
		rb_job_type_requests.setVisible(false);
		rb_job_type_requests.addActionListener(ASMonitorView.this);

		p_jobs_header.add(rb_job_type_streams = new ASRadioButton("Streams"), c);
		bg_job_type.add(rb_job_type_streams);
		rb_job_type_streams.setVisible(false);
		rb_job_type_streams.addActionListener(ASMonitorView.this);

		c.insets = new Insets(8, 4, 8, 1);

		// Transfers (deliveries + requests) - DIRECTION: Up/down loads
		p_jobs_header.add(cb_downloads = new ASCheckBox("Downloads"), c);
		// Hidden until updateViewPanelChild shows it in Transfers mode.
		cb_downloads.setVisible(false);
		cb_downloads.addActionListener(ASMonitorView.this);
		c.insets = new Insets(8, 1, 8, 1);
		p_jobs_header.add(cb_uploads = new ASCheckBox("Uploads"), c);
		cb_uploads.addActionListener(ASMonitorView.this);
		cb_uploads.setVisible(false);

		// Job Filter panel
		c.insets = new Insets(4, 4, 2, 2);
		// The first callback marks the current mode's button as executing, forces regeneration and
		// clicks the reload button; the bounds check skips modes that have no button. The second
		// callback opens the filter popup under the filter button.
		p_jobs_header.add(fp_jobs = new ASJobFilterPanel(false, true, new Runnable() {
			public void run() {
				if(mode >= 0 && mode < mode_header_buttons.size()) {
					b_executing_mode = mode_header_buttons.get(mode);
					b_executing_mode.setExecuting(true);
					regenerate = true;
					getReloadButton().doClick();
				}
			}
		}, new Runnable() { public void run() { showPopupMenu(null); } }), c);
		fp_jobs.setVisible(true);
		fp_jobs.updateFilterPanel();

		// Transfer jobs - TYPE: Update selected position
		int type_filter = getJobTypeFilter();
		// The initial radio state comes from the stored type filter.
		rb_job_type_all.setSelected(type_filter == -1);
		rb_job_type_deliveries.setSelected(type_filter == 7);
		rb_job_type_requests.setSelected(type_filter == 8);
		rb_job_type_streams.setSelected(type_filter == 10);

		// Transfers (deliveries + requests) - DIRECTION: Update selected position (-1 = both, 0 = downloads, 1 = uploads)
		cb_downloads.setSelected(fp_jobs.getDirection() == -1 || fp_jobs.getDirection() == 0);
		// The ticks must match the direction, because updateTransferDirection rebuilds the
		// direction from these checkboxes on the next click.
		cb_uploads.setSelected(fp_jobs.getDirection() == -1 || fp_jobs.getDirection() == 1);

		// Its callback calls loadJobs(false), which reads jpp's position and page size again as
		// skip and limit.
		p_jobs_header.add(jpp = new ASPaginationPanel(0, 100, -1, new Runnable() { public void run() { loadJobs(false); } }), c);
		jpp.updatePaginationPanel();

		// The reload button ends the row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_jobs_header.add(b_reload_jobs = new ASButton(ASGUI.getMatIcon("refresh")), c);
		b_reload_jobs.setRolloverIcon(ASGUI.getMatIconHover("refresh"));
		b_reload_jobs.setTransparentBackground(true);
		b_reload_jobs.addActionListener(ASMonitorView.this);

		// Hidden until updateViewPanelChild shows it for the Transfers, Deliveries and Renders
		// modes.
		p_jobs_header.setVisible(false);

		return p_jobs_header;


	}	// end createJobHeader


	/**
	 * Load job queues.
	 */
	public void loadQueues(final boolean reload) {

		ASCommon.debug("loadQueues(" + reload + ") mode: " + getMode());

		// Cleared on entry so heartbeat does not call again while the queues load.
		_date_reload_queues = null;

		// A minimized view loads nothing and sets no new deadline. Restoring the view resets the
		// deadlines and loadEntities loads the queues again.
		if(isMinimized())
			return;

		int next_fetch = 20;

		try {

			// Refreshes the workspace's cached queue list on the calling thread. updateJobs reads
			// this cache to group jobs by queue.
			ASCommon.getWorkspace().getQueues(true);	// Update cached queues

		}	catch(com.ixtaro.common.IxtaroTokenExpiredException e) {

			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			next_fetch = 60;
			return;

		}	catch(final Exception e) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					ASCommon.warning(e);
					ASCommon.warning("Failed to load queues: " + e.getMessage());
					// Only user-triggered loads show an error dialog; background reloads just log
					// the failure.
					if(!reload)
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Failed to load queues: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

				}
			});
			next_fetch = 60;
			return;

		}
		finally {

			// Always sets the next load future(20) ahead, including after errors and token expiry.
			_date_reload_queues = ASUtil.future(20);

		}

	}	// end loadQueues


	/**
	 * Reload current jobs.
	 */
	public void reloadJobs() {

		// reload true means no error dialogs and no executing-button handling.
		loadJobs(true);

	}	// end reloadJobs


	/**
	 * Load data totals from sub query.
	 * 
	 * @param result
	 */
	private static void loadTotals(JSONObject result) {

		// The user total is always taken as sent. The other totals are only taken when they are 0
		// or more, so a -1 keeps the previous value. Example: transfers -1 with a stored 12 still
		// shows 12.
		if(result.containsKey("user"))
			ASMonitorView._user_total = (int) ASUtil.jsonGetLong(result, "user");
		if(result.containsKey("transfers") && -1 < (int) ASUtil.jsonGetLong(result, "transfers"))
			ASMonitorView._transfers_total = (int) ASUtil.jsonGetLong(result, "transfers");
		if(result.containsKey("transfersFinished") && -1 < (int) ASUtil.jsonGetLong(result, "transfersFinished")) 
			ASMonitorView._transfers_total_finished = (int) ASUtil.jsonGetLong(result, "transfersFinished");
		if(result.containsKey("deliveries") && -1 < (int) ASUtil.jsonGetLong(result, "deliveries"))
			ASMonitorView._deliveries_total = (int) ASUtil.jsonGetLong(result, "deliveries");
		if(result.containsKey("deliveriesFinished") && -1 < (int) ASUtil.jsonGetLong(result, "deliveriesFinished"))
			ASMonitorView._deliveries_total_finished = (int) ASUtil.jsonGetLong(result, "deliveriesFinished");
		if(result.containsKey("compute") && -1 < (int) ASUtil.jsonGetLong(result, "compute"))
			ASMonitorView._compute_total = (int) ASUtil.jsonGetLong(result, "compute");
		if(result.containsKey("computeFinished") && -1 < (int) ASUtil.jsonGetLong(result, "computeFinished"))
			ASMonitorView._compute_total_finished = (int) ASUtil.jsonGetLong(result, "computeFinished");
		if(result.containsKey("serversOnline") && -1 < (int) ASUtil.jsonGetLong(result, "serversOnline"))
			_clients_online = (int) ASUtil.jsonGetLong(result, "serversOnline");
		if(result.containsKey("serversOffline") && -1 < (int) ASUtil.jsonGetLong(result, "serversOffline"))
			ASMonitorView._clients_offline = (int) ASUtil.jsonGetLong(result, "serversOffline");

	}	// end loadTotals


	/**
	 * Load/reload jobs.
	 */
	public void loadJobs(final boolean reload) {

		ASCommon.debug("loadJobs(" + reload + ") mode: " + getMode());

		// Cleared on entry; the finally block inside the runnable sets the next reload.
		_date_reload_entities = null;

		if(isMinimized())
			return;

		// The mode at start is captured so a result that arrives after a mode switch is dropped.
		final int mode_ = getMode();

		Runnable r = new Runnable() {

			@SuppressWarnings("unchecked")
			public void run() {

				ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();

				// My jobs: only jobs owned by user
				if(ASMonitorView.this.getMode() == MODE_MYJOBS)
					vars.add(new ASGraphQLVariable("owner", true));

				// The finished view requests finished jobs one page at a time, using the
				// pagination position and page size as skip and limit.
				if(!ASMonitorView.this.active) {
					vars.add(new ASGraphQLVariable("finished", true));
					vars.add(new ASGraphQLVariable("skip", jpp.getPosition()));
					vars.add(new ASGraphQLVariable("limit", jpp.getPageSize()));
				}

				// My Jobs in active view also asks for finished jobs, so the ACTIVE and FINISHED
				// groups both fill.
				if(ASMonitorView.this.getMode() == MODE_MYJOBS) {

					// Include history (finished/failed) jobs when viewing active view for MY JOBS
					if(ASMonitorView.this.active)
						vars.add(new ASGraphQLVariable("includeFinished", 1));

				}
				else if(ASMonitorView.this.getMode() != MODE_FARM) {

					// Transfers asks for type 1 and Renders for type 3. Deliveries adds the
					// deliveries flag plus the radio's type, if one is set. Example: Deliveries
					// with Requests selected sends deliveries true and type 8.
					int requested_type = -1;
					if(ASMonitorView.this.getMode() == MODE_TRANSFERS)
						requested_type = 1;
					else if(ASMonitorView.this.getMode() == MODE_RENDERS)
						requested_type = 3;
					else {

						vars.add(new ASGraphQLVariable("deliveries", true));

						if(ASMonitorView.this.getJobTypeFilter() != -1)
							requested_type = ASMonitorView.this.fp_jobs.getType();

					}

					if(requested_type != -1)
						vars.add(new ASGraphQLVariable("type", requested_type));

					// The direction filter applies in any mode other than My Jobs and Farm:
					// direction 0 sends downloads true, 1 sends false, -1 sends nothing.
					if(ASMonitorView.this.fp_jobs.getDirection() != -1)
						vars.add(new ASGraphQLVariable("downloads", ASMonitorView.this.fp_jobs.getDirection() == 0));
				}

				// Sent only when non-blank, and sent untrimmed.
				if(ASMonitorView.this.fp_jobs.getText().trim().length() > 0)
					vars.add(new ASGraphQLVariable("filterText", ASMonitorView.this.fp_jobs.getText()));

				// Sending the cached revisions lets the server return only ids for jobs that did
				// not change.
				vars.add(new ASGraphQLVariable("revisions", ASEntityListRowBase.getRevisions()));

				boolean _provideTotals = ASMonitorView._date_provide_full_totals == null || ASMonitorView._date_provide_full_totals.before(ASUtil.now());
				if(_provideTotals) {
					vars.add(new ASGraphQLVariable("provideTotals", true));
					ASMonitorView._date_provide_full_totals = ASUtil.future(10);
				}

				// The active view polls every 2 and the finished view every 20; failures use 30.
				int next_fetch = ASMonitorView.this.active ? 2 : 20;

				try {

					// Runs on whichever thread runs this runnable, either the header button's
					// execute or the caller of loadJobs.
					final JSONObject result = ASJob.fetchAppJobs(vars, com.ixtaro.common.entity.ASJob.GUI_LIST_ATTRIBUTES);

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							// Only user-triggered loads reset the reload button, and they do it
							// before the mode check so the button stops executing even when the
							// result is dropped.
							if(!reload) {
								ASMonitorView.this.b_reload_jobs.setExecuting(false);
								ASMonitorView.this.b_reload_jobs.setIcon(ASGUI.getMatIcon("refresh"));
							}

							// A result for another mode, or one that arrives while minimized, is
							// dropped after the totals button is reset.
							if(getMode() != mode_ || isMinimized())
								return;		// Mode changed meanwhile - ignore result.

							loadTotals(result);
							updateTabArea(false);	

							// Combine, store totals and those jobs not marked as unchanged and update job list:
							ArrayList<JSONObject> data = (ArrayList<JSONObject>)result.get("data");
							// Unchanged jobs arrive as bare ids. Each becomes a one-key
							// placeholder that updateJobs recognises by its key count and fills
							// from ASEntityListRowBase's cache.
							ArrayList<String> unchanged_ids = (ArrayList<String>)result.get("unchanged");
							for(String jid : unchanged_ids) {
								JSONObject placeholder = new JSONObject();
								placeholder.put("id", jid);
								data.add(placeholder);
							}
							// Stored statically; updateViewPanelChild gives it to updateJobs and
							// then clears it.
							ASMonitorView._jobs_data = data;
							ASMonitorView.this.updateViewPanel();								// Update views

							if(!ASMonitorView.this.active) {		// Store job totals for paging

								// The finished total for the mode sets the page count. My Jobs has
								// no finished total and passes -1.
								int finished = -1;
								if(getMode() == ASMonitorView.MODE_TRANSFERS) {
									finished = ASMonitorView._transfers_total_finished;
								}
								else if(getMode() == ASMonitorView.MODE_DELIVERIES) {
									finished = ASMonitorView._deliveries_total_finished;
								}
								else if(getMode() == ASMonitorView.MODE_RENDERS) {
									finished = ASMonitorView._compute_total_finished;
								}

								// Arguments are the current position, the number of rows on this
								// page and the overall finished total.
								jpp.update(jpp.getPosition(), data.size(), finished);

							}

						}
					});

				}	catch(com.ixtaro.common.IxtaroTokenExpiredException e) {

					ASCommon.warning(e);
					ASWindow.getWindow().tokenExpired();
					next_fetch = 30;
					return;

				}	catch(final Exception e) {

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							ASCommon.warning(e);
							ASCommon.warning("Failed to load jobs: " + e.getMessage());
							if(!reload)
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Failed to load jobs: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

						}
					});
					next_fetch = 30;
					return;

				}
				finally {

					// The next reload is set unless the view was minimized meanwhile.
					if(!isMinimized())
						_date_reload_entities = ASUtil.future(next_fetch);

				}

			}	// end run
		}; // end runnable

		// The first user-triggered load, with nothing executing, is handed to the current mode
		// button's execute. Every other call runs the loader directly on the calling thread.
		if(b_executing_mode == null && !reload) {
			b_executing_mode = mode_header_buttons.get(mode);
			b_executing_mode.execute(r);
		}
		else
			r.run();

	}	// end loadJobs


	/**
	 * Reload entity viewable from job.
	 */
	public void reloadJob(final boolean force) {

		ASCommon.debug("reloadJob()");
		// Cleared on entry; the finally block sets the next reload.
		_date_reload_job = null;

		if(isMinimized())
			return;

		// The normal interval is 2; failures raise it to 30.
		int next_fetch = 2;

		try {

			ASJobViewPanel jvp = getJobViewPanel();
			if(jvp == null)
				return;					// Job view closed, void reload

			String id = jvp.id;

			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
			vars.add(new ASGraphQLVariable("id", id));

			// Unless forced, the view's revision is sent so the server can answer "unchanged". The
			// refresh button forces a full fetch.
			if(!force)
				vars.add(new ASGraphQLVariable("revision", jvp.getRevision()));

			// skip is only sent once the task list is past its first page; the task limit is
			// always sent.
			if(jvp.tpp.getPosition() > 0)
				vars.add(new ASGraphQLVariable("skip", jvp.tpp.getPosition()));			// Task skip
			vars.add(new ASGraphQLVariable("limit", jvp.tpp.getPageSize()));			// Task limit

			// This fetch runs synchronously on the calling thread.
			final JSONObject result = ASJob.fetchAppJob(vars, com.ixtaro.common.entity.ASJob.GUI_ATTRIBUTES);

			// An "unchanged" answer leaves the view alone, which avoids a needless repaint.
			if(!ASUtil.jsonGetBool(result, "unchanged")) { 

				_job_data = (JSONObject)result.get("data");		// Store job data for the view update
				updateViewPanel();								// Update views

			}

		}	catch(com.ixtaro.common.IxtaroTokenExpiredException e) {

			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			next_fetch = 30;
			return;

		}	catch(final Exception e) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					ASCommon.warning(e);
					ASCommon.warning("Failed to reload job: " + e.getMessage());

				}
			});
			next_fetch = 30;
			return;

		}
		finally {

			// The next reload is set unless minimized, including after the early return for a
			// closed view.
			if(!isMinimized())
				_date_reload_job = ASUtil.future(next_fetch);

		}

	}	// end reloadJob


	/*************************** SERVERS *************************************/

	/**
	 * Create the server list header - servers and lanes.
	 * 
	 * @return
	 */
	protected ASPanel createServersHeader() {

		p_servers_header = new ASPanel(new GridBagLayout());
		p_servers_header.setOpaque(true);
		p_servers_header.setBackground(ASGUI.COLOR_BACKGROUND);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// Same row layout as the job header, with slightly wider left insets.
		c.insets = new Insets(4, 2, 2, 2);
		c.gridheight = GridBagConstraints.REMAINDER;

		// ONLINE and OFFLINE map to active true and false in actionPerformedChild.
		b_online_servers = new ASTabButton("ONLINE", ASGUI.COLOR_SELECTED_BORDER_HIGHLIGHTED);
		b_online_servers.setToolTipText("Show online servers.");
		b_online_servers.addActionListener(ASMonitorView.this);
		ASGUI.setComponentDimensions(b_online_servers, 100, 32);
		p_servers_header.add(b_online_servers, c);
		b_offline_servers = new ASTabButton("OFFLINE", ASGUI.COLOR_SELECTED_BORDER_HIGHLIGHTED);
		b_offline_servers.setToolTipText("Show offline (turned off) servers.");
		b_offline_servers.addActionListener(ASMonitorView.this);
		ASGUI.setComponentDimensions(b_offline_servers, 100, 32);
		p_servers_header.add(b_offline_servers, c);

		c.weightx = 100;
		p_servers_header.add(new ASLabel(), c);
		c.weightx = 1;	

		// Servers is selected by default, matching the default type 1 that loadServers sends when
		// fp_servers has no type.
		ButtonGroup bg_client_type = new ButtonGroup();
		rb_client_type_servers = new ASRadioButton("Servers");
		rb_client_type_servers.setSelected(true);
		bg_client_type.add(rb_client_type_servers);
		rb_client_type_servers.addActionListener(ASMonitorView.this);
		p_servers_header.add(rb_client_type_servers, c);
		rb_client_type_lanes = new ASRadioButton("Lanes");
		bg_client_type.add(rb_client_type_lanes);
		rb_client_type_lanes.setSelected(false);
		rb_client_type_lanes.addActionListener(ASMonitorView.this);
		p_servers_header.add(rb_client_type_lanes, c);

		// The filter callback only acts in farm mode: it marks the farm button as executing and
		// loads servers as a user-triggered load.
		p_servers_header.add(fp_servers = new ASClientFilterPanel(false, true, new Runnable() {
			public void run() {
				if(getMode() == MODE_FARM) {
					b_executing_mode = b_farm;
					b_executing_mode.setExecuting(true);
					loadServers(false);
				}
			}
		}, new Runnable() { public void run() { showPopupMenu(null); } }), c);

		// The reload button ends the row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_servers_header.add(b_reload_servers = new ASButton(ASGUI.getMatIcon("refresh")), c);
		b_reload_servers.setRolloverIcon(ASGUI.getMatIconHover("refresh"));
		b_reload_servers.setTransparentBackground(true);
		b_reload_servers.addActionListener(ASMonitorView.this);

		fp_servers.setVisible(true);
		fp_servers.updateFilterPanel();

		// Hidden until updateViewPanelChild shows it in farm mode.
		p_servers_header.setVisible(false);

		return p_servers_header;

	}	// end createServersHeader


	/**
	 * Reload current servers.
	 */
	public void reloadServers() {

		// reload true means no error dialogs and no executing-button handling.
		loadServers(true);

	}	// end reloadServers


	/**
	 * Load/reload servers.
	 */
	public void loadServers(final boolean reload) {

		ASCommon.debug("loadServers(" + reload + ") mode: " + getMode());

		// This shares _date_reload_entities with loadJobs, since only one entity list is polled at
		// a time.
		_date_reload_entities = null;

		if(isMinimized())
			return;

		// The mode at start is captured so the result is dropped if the mode changes.
		final int mode_ = getMode();

		Runnable r = new Runnable() {

			@SuppressWarnings("unchecked")
			public void run() {

				ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();

				// Servers are always requested for the current workspace.
				vars.add(new ASGraphQLVariable("workspace", ASCommon.getWorkspaceID()));

				int type = fp_servers.getType();

				// A type of -1 falls back to 1, meaning servers.
				vars.add(new ASGraphQLVariable("type", (type != -1 ? type : 1)));

				// The inactive state asks for offline servers only.
				if(!active)
					vars.add(new ASGraphQLVariable("offline", true));

				if(fp_servers.getText().trim().length() > 0)
					vars.add(new ASGraphQLVariable("filterText", fp_servers.getText()));

				// Find any server expansion for lanes:
				if(entity_view != null) {		// NULL when changing modes and asking for new servers.
					// Ids of expanded server panels, taken from entity_view's direct children, are
					// sent so the server also returns their lanes.
					ArrayList<String> expanded_server_ids = new ArrayList<String>();
					for(int component_index = 0; component_index < entity_view.getComponentCount(); component_index++) {
						Component comp = entity_view.getComponent(component_index);
						if(comp instanceof ASClientPanel) {
							ASClientPanel c = ((ASClientPanel)comp);
							if(c.expanded())
								expanded_server_ids.add(c.id);
						}
					}

					// The expanded variable is only sent when at least one server is expanded.
					if(expanded_server_ids.size() > 0)
						vars.add(new ASGraphQLVariable("expanded", ASUtil.strList(expanded_server_ids)));

				}

				vars.add(new ASGraphQLVariable("revisions", ASEntityListRowBase.getRevisions()));

				// Servers poll every 4; failures use 30.
				int next_fetch = 4;

				try {

					// Runs on whichever thread runs this runnable, either the farm button's
					// execute or the caller of loadServers.
					final JSONObject result = ASClient.fetchAppClients(vars, ASClient.GUI_LIST_ATTRIBUTES);

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							// Only user-triggered loads reset the server reload button.
							if(!reload) {
								ASMonitorView.this.b_reload_servers.setExecuting(false);
								ASMonitorView.this.b_reload_servers.setIcon(ASGUI.getMatIcon("refresh"));
							}

							// A result for another mode, or one that arrives while minimized, is
							// dropped.
							if(getMode() != mode_ || isMinimized())
								return;		// Mode changed meanwhile - ignore result.

							loadTotals(result);
							updateTabArea(false);	

							// Combine, store totals and those servers not marked as unchanged and update server list:
							ArrayList<JSONObject> data = (ArrayList<JSONObject>)result.get("data");
							// Unchanged servers become one-key id placeholders, which
							// updateServers fills from the row cache.
							ArrayList<String> unchanged_ids = (ArrayList<String>)result.get("unchanged");
							for(String cid : unchanged_ids) {
								JSONObject placeholder = new JSONObject();
								placeholder.put("id", cid);
								data.add(placeholder);
							}
							// Stored statically; updateViewPanelChild passes it to updateServers
							// and then clears it.
							ASMonitorView._servers_data = data;

							ASMonitorView.this.updateViewPanel();

						}
					});

				}	catch(com.ixtaro.common.IxtaroTokenExpiredException e) {

					ASCommon.warning(e);
					ASWindow.getWindow().tokenExpired();
					next_fetch = 30;
					return;

				}	catch(final Exception e) {

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {

							ASCommon.warning(e);
							ASCommon.warning("Failed to load servers: " + e.getMessage());
							if(!reload)
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Failed to load servers: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

						}
					});
					next_fetch = 30;
					return;

				}
				finally {

					// The next reload is set unless minimized.
					if(!isMinimized())
						_date_reload_entities = ASUtil.future(next_fetch);

				}

			}	// end run
		}; // end runnable

		// With nothing executing, a user-triggered load runs through the farm button's execute;
		// otherwise it runs directly on the calling thread.
		if(b_executing_mode == null && !reload)
			b_farm.execute(r);
		else
			r.run();

	}	// end loadServers


	/**
	 * Load either jobs or servers, depending on current mode.
	 */
	public void loadEntities() {

		ASCommon.debug("loadEntities() mode: " + getMode());

		// Job modes load queues before jobs, for staff, so updateJobs groups by a fresh queue
		// cache. Farm mode loads engines before servers. All calls pass false, so failures show
		// dialogs.
		if(getMode() != MODE_FARM) { // Job related modes
			if(!ASCommon.standardRole())
				loadQueues(false);
			loadJobs(false);
		}
		else {
			if(!ASCommon.standardRole())
				loadEngines(false);
			loadServers(false);
		}

	}	// end loadEntities


	/**
	 * Reload entities depending on current mode. Expects that you have called loadEntities first.
	 */
	public void reloadEntities() {

		// Only the entity list is reloaded; queues and engines keep their own deadlines.
		if(getMode() != MODE_FARM)	// Job related modes
			reloadJobs();
		else
			reloadServers();

	}	// end reloadEntities





	/*************************** JOBS AND QUEUES ********************************/

	/**
	 * Set focus job id.
	 */
	public static void setFocusJob(String id) {

		// The popup menu and editSelectedJobs read this id later, through getJobPanel.
		_focus_job_id = id;
		ASCommon.debug("Focus is now on JOB: " + id);

	}	// end setFocus

	/**
	 * Get all queue panels from view. 
	 * @return
	 */
	public ArrayList<ASJobQueuePanel> getQueuePanels() {

		ArrayList<ASJobQueuePanel> result = new ArrayList<ASJobQueuePanel>();
		// Only direct children of entity_view and one level inside ASQueueContainerPanel are
		// searched. With no entity_view the list is empty, and the attention list is never
		// included because it lives in p_attentions.
		JPanel p_view = entity_view;
		if(p_view != null) {
			Component[] current_components = p_view.getComponents();
			for(int idx = 0; idx < current_components.length; idx++) {
				Component c = p_view.getComponent(idx);
				if(c instanceof ASJobQueuePanel)
					result.add((ASJobQueuePanel)c);
				else if(c instanceof ASQueueContainerPanel)
					result.addAll(((ASQueueContainerPanel)c).getQueuePanels());
			}
			return result;
		}
		return result;

	}	// end getQueuePanels


	/**
	 * Get all SELECTED panels from all queue panels in view
	 * 
	 * @return List of selected ASJobPanel objects.
	 */
	public ArrayList<ASJobPanel> getSelectedJobPanels() {

		ArrayList<ASJobPanel> result = new ArrayList<ASJobPanel>();
		// Farm mode has no job panels, so the list stays empty.
		if(getMode() == MODE_FARM)
			return result;					// not supported!

		for(ASJobQueuePanel qp : getQueuePanels())
			result.addAll(qp.getSelectedJobPanels());

		return result;

	}	// end getSelectedJobPanels


	/**
	 * Select jobs.
	 * 
	 * @param what all|none|comma separated job IDs that should be selected.
	 */
	public void selectJobs(String what) {

		// what is passed unchanged to every queue panel's select.
		if(getMode() == MODE_FARM)
			return;					// not supported!

		for(ASJobQueuePanel qp : getQueuePanels())
			qp.select(what);

	}	// end selectJobs


	/**
	 * Get job panel from objects. 
	 * 
	 * @param id
	 */
	public ASJobPanel getJobPanel(String id) {

		if(getMode() == MODE_FARM)
			return null;					// not supported!

		// Returns the first match in queue order.
		for(ASJobQueuePanel qp : getQueuePanels()) {
			ASJobPanel _result = qp.getJobPanel(id);
			if(_result != null)
				return _result;
		}
		return null;

	}	// end getJobPanel



	/**
	 * Update job group(s) with new data. This will add needed panels if needed.
	 * Group is either "label:ACTIVE|FINISHED" if mode is MY JOBS or queue ID.
	 * 
	 * @param jobs New job data, or null to only propagate an update to existing panels.
	 * @param total Total number of jobs.
	 * @param force_regenerate Regenerate the job panels.
	 */
	@SuppressWarnings("unchecked")
	private void updateJobs(ArrayList<JSONObject> jobs, int total, boolean force_regenerate) {

		if(ASCommon.isDEBUG()) {

			ASCommon.debug("updateJobs(" + ((jobs == null ? "null" : ("[" + jobs.size() + "]")) + "," + total + ",force regenerate:" + force_regenerate) + "); regenerate: " + regenerate);

		}

		// A forced call sets the shared flag; regenerateJobs is what sets it back to false.
		if(force_regenerate)
			regenerate = true;

		// Snapshot of the queue panels before any change, used both for matching and for removing
		// panels.
		ArrayList<ASJobQueuePanel> current_panels = getQueuePanels();
		boolean is_my_jobs = getMode() == MODE_MYJOBS;

		if(jobs != null) {

			// Mark existing panels for update or scrapping:
			for(com.ixtaro.gui.job.ASJobQueuePanel qp : current_panels) {
				// All panels start unmarked except the queue-less label panels in My Jobs. Panels
				// still unmarked after the grouping pass are emptied and left out of the rebuild.
				qp.setUpdated(qp.q == null && is_my_jobs);
			}

			// Queue grouping applies only for staff in the active view of Transfers, Deliveries or
			// Renders; other cases group by label.
			boolean view_queues = !ASCommon.standardRole() && showActive() && (getMode() == MODE_TRANSFERS || getMode() == MODE_DELIVERIES || getMode() == MODE_RENDERS);		// Are we viewing queued job (= transfers, deliveries and compute jobs)

			// Determine if there are any active jobs:
			ASWindow._has_active_jobs = false;

			// Panels collected here make up the rebuilt list: first the new ones, then the
			// existing ones that were kept.
			ArrayList<ASJobQueuePanel> lists_updated = new ArrayList<ASJobQueuePanel>();		// List of job lists created.
			// Maps each group key (a "label:" name or a queue id) to a group object whose "jobs"
			// list is filled below.
			JSONObject grouping = new JSONObject();
			// My Jobs seeds the ACTIVE and FINISHED groups so both panels exist even when empty.
			if(is_my_jobs) { // Group on active/finished
				ArrayList<String> standard_groups = new ArrayList<String>();
				if(getMode() == MODE_MYJOBS)
					standard_groups.add("label:ACTIVE");
				standard_groups.add("label:FINISHED");
				for(String element : standard_groups)
					grouping.put(element, com.ixtaro.gui.job.ASJobQueuePanel.getJobGroupingJSON(null));
			}
			else if (view_queues) {

				// Active queue views seed one group per cached workspace queue, keyed by queue id,
				// so queues without jobs are still known.
				try {

					ArrayList<ASJob> queues = ASCommon.getWorkspace().getQueues();
					if(queues != null) {
						for(ASJob q : queues) {
							grouping.put(q.id, com.ixtaro.gui.job.ASJobQueuePanel.getJobGroupingJSON(q));
						}
					}

				}	catch(com.ixtaro.common.IxtaroException e) {

					ASCommon.warning(e);

				}	catch(com.ixtaro.common.IxtaroTokenExpiredException tee) {

					ASCommon.warning(tee);
					ASWindow.getWindow().tokenExpired();
					// Token expiry returns before any panel is touched; the finally block below is
					// not reached on this path.
					return;

				}	// end try
			}

			// Update check existing panels and create new if necessary
			try {

				for(JSONObject job_data : jobs) {

					String job_id = ASUtil.jsonGetString(job_data, "id");
					// A one-key object is a placeholder and is filled from the cache. A cache miss
					// skips that job, with a warning, for this round.
					if(job_data.keySet().size() == 1) {		// ID, use cached data!
						job_data = ASEntityListRowBase.getCachedData(job_id);
						if(job_data == null || job_data.isEmpty()) {
							ASCommon.warning("Job " + job_id + " not in cache anymore.");
							continue;
						}
					}	// end if: get cached data

					// determineLabel picks the group key for the job; a new key makes its group on
					// the spot.
					String label = com.ixtaro.gui.job.ASJobQueuePanel.determineLabel(job_data);
					if(!grouping.containsKey(label)) {

						// The queue is only looked up in queue views, so label groups keep a null
						// queue.
						ASJob q = null;
						if(view_queues && job_data.containsKey("queue")) {
							try {
								q = ASCommon.getWorkspace().getQueue(ASUtil.jsonGetString(job_data, "queue"));
							}	catch(com.ixtaro.common.IxtaroException e) {

								ASCommon.warning(e);

							}	catch(com.ixtaro.common.IxtaroTokenExpiredException tee) {

								ASCommon.warning(tee);
								ASWindow.getWindow().tokenExpired();
								return;

							}	// end try
						}
						grouping.put(label, com.ixtaro.gui.job.ASJobQueuePanel.getJobGroupingJSON(q));

					}	// end if: ensure group

					// Each job is added to the jobs list of its group.
					JSONObject group = (JSONObject)grouping.get(label);
					((ArrayList<JSONObject>)group.get("jobs")).add(job_data);

					// Detect activity: waiting or running non-compute jobs involving this user.
					if(!ASWindow._has_active_jobs && ASUtil.jsonGetInt(job_data, "type") != 3) {

						// _has_active_jobs becomes true for a waiting or running job of a type
						// other than 3 whose source or destination is "user:" plus this user's id.
						// Once it is true the check is skipped.
						String status = ASUtil.jsonGetString(job_data, "status");
						if(status != null && (status.equals("waiting") || status.equals("running"))) {
							String source = ASUtil.jsonGetString(job_data, "source");
							String dest = ASUtil.jsonGetString(job_data, "destination");
							if( (source != null && source.equals("user:" + ASCommon.getUserID())) ||
								(dest != null && dest.equals("user:" + ASCommon.getUserID())) ) {
								ASWindow._has_active_jobs = true;
							}
						}
					}

				}	// end foreach: job data


				// Update and regenerate job groups if needed:
				Iterator<String> iterator = grouping.keySet().iterator();
				// Each group is matched to an existing panel or gets a new one.
				while(iterator.hasNext()) {

					String label = iterator.next();
					JSONObject group_data = (JSONObject)grouping.get(label);
					ArrayList<JSONObject> group_jobs = (ArrayList<JSONObject>)group_data.get("jobs");

					// Skips groups with no jobs and no queue outside My Jobs, such as an empty
					// label group in a queue view.
					if(group_jobs.size() <= 0 && !group_data.containsKey("queue") && !is_my_jobs)
						continue;				// Empty Queue, ignore

					// My Jobs matches panels by label, ignoring case. Active queue views match by
					// queue id. The finished view reuses the first panel because it shows a single
					// list.
					ASJobQueuePanel qp = null;
					for(ASJobQueuePanel _qp : current_panels) {

						if(is_my_jobs)
							qp = (_qp.label.equalsIgnoreCase(label)) ? _qp : qp;
						else if(showActive())
							qp = (_qp.q != null && _qp.q != null && label.equalsIgnoreCase(_qp.q.id)) ? _qp : qp;
						else
							qp = _qp; 		// Finished view shows one list.

						if(qp != null)
							break;

					}
					ASJob q = null; 
					if(group_data.containsKey("queue"))
						q = (ASJob)group_data.get("queue");
					// setData returning true forces a rebuild, even though the panel already
					// exists.
					if(qp != null) {						// Update

						if(qp.setData(group_data, q, false)) {

							if(ASCommon.isDEV())
								System.out.print("(updateJobs; regenerating - queue position update from: " + qp + ")");

							regenerate = true;

						}

					} 
					else {																				// Create
						// A new panel is named after its queue, or after the label when there is
						// no queue, and forces a rebuild.
						ASJobQueuePanel qpnew = new ASJobQueuePanel(q != null ? q.name : label, q, group_data);
						lists_updated.add(qpnew);
						if(ASCommon.isDEV())
							System.out.print("(updateJobs; regenerating - new queue: " + qpnew + ")");
						regenerate = true;
					}

				}	// end foreach: grouping

				// Rebuild view with updated components if needed:
				for(com.ixtaro.gui.job.ASJobQueuePanel qp : current_panels) {
					// Kept panels are added after the new ones; regenerateJobs sorts the final
					// order.
					if(qp.isUpdated())
						lists_updated.add(qp);
					else
					{ qp.removeAll(); if(ASCommon.isDEV()) System.out.print("(updateJobs; regenerating - queue panel not valid: " + qp + ")"); regenerate = true; }
				}

				if(ASCommon.isDEV())
					System.out.print("(updateJobs; regenerate: " + regenerate + ", prev_mode:" + prev_mode + ",prev_active: " + prev_active + ")");

				// Without a structural change the panels were updated in place and the view is not
				// rebuilt.
				if(regenerate) {
					// With show-empty-queues on, a panel is added for every queue group that has
					// no panel yet.
					if(view_queues && fp_jobs.showEmptyQueues()) {		// Show all queues, also those not containing any jobs.
						Iterator<String> iterator1 = grouping.keySet().iterator();
						while(iterator1.hasNext()) {
							String label = iterator1.next();
							JSONObject group_data = (JSONObject)grouping.get(label);
							if(group_data.containsKey("queue")) {
								ASJob q = (ASJob)group_data.get("queue");
								boolean found = false;
								for(ASJobQueuePanel qp : lists_updated) {
									if(qp.q.id.equalsIgnoreCase(q.id)) {
										found = true;
										break;
									}
								}
								if(!found)
									lists_updated.add(new ASJobQueuePanel(q.name, q, group_data));		// Create new queue that is not part of group/update
							}
						}
					}

					// Kept, new and empty-queue panels together replace the whole view.
					regenerateJobs(lists_updated);
				}

			}	finally {

				// This clears the caller's list; for updateViewPanelChild that is _jobs_data
				// itself, which is set to null right after.
				jobs.clear();
				lists_updated.clear();
				lists_updated = null;
				grouping.clear();
				grouping = null;

			}	// end try

		}	// end if: modify structure
		else {

			// Propagate view call to job panels - panels update itself:
			for(com.ixtaro.gui.job.ASJobQueuePanel qp : current_panels) {
				// With no new data, each queue panel just refreshes its own display.
				qp.updateJobQueuePanel(true);
			}

		}

	}	// end updateJobs


	/**
	 * Regenerate full queue panel from given list.
	 * @param lists_updated
	 */
	private void regenerateJobs(ArrayList<ASJobQueuePanel> lists_updated) {

		ASCommon.debug("regenerateJobs(" + (lists_updated != null ? lists_updated.size() : "null") +")");

		// Order follows ASJobQueuePanel's natural ordering, not the order of arrival.
		Collections.sort(lists_updated);

		// Everything is removed, including the loading spinner and old messages.
		entity_view.removeAll();

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// The noun used in the header and empty messages. My Jobs keeps "jobs"; the other forms
		// start with a space.
		String s_type = "jobs";
		if(getMode() == MODE_TRANSFERS)
			s_type = " transfer jobs";
		else if(getMode() == MODE_RENDERS)
			s_type = " render jobs";
		else { // Deliveries
			s_type = " deliveries";
			if(getJobTypeFilter() == 8)
				s_type = " upload requests";
			else if(getJobTypeFilter() == 10)
				s_type = " stream";
		}

		// The header only appears in staff modes when a type filter or a text filter is active.
		// Example: Deliveries with Requests and text "abc" gives "Displaying upload requests
		// matching 'abc':".
		if((getMode() == MODE_TRANSFERS || getMode() == MODE_DELIVERIES || getMode() == MODE_RENDERS) && (this.getJobTypeFilter() != -1 || fp_jobs.isActive())) { 	// Display what's shown.
			c.insets = new Insets(10, 10, 10, 10);
			JLabel l = new ASLabel("Displaying" + s_type + (fp_jobs.isActive() ? (" matching '" + fp_jobs.getText() + "'") : "") + ":", ASGUI.COLOR_TEXT_DISABLED);
			l.setHorizontalAlignment(SwingConstants.LEFT);
			entity_view.add(l, c);
		}

		// Becomes true if any added panel holds at least one job.
		boolean have_jobs = false;

		if(lists_updated.size() > 0) {
			c.insets = new Insets(3, 3, 3, 5);
			for(com.ixtaro.gui.job.ASJobQueuePanel qp : lists_updated)
			{ 
				entity_view.add(qp, c);
				if(qp.getJobCount() > 0) 
					have_jobs = true;																		// Keep track of jobs so that we know if viewing ANY - otherwise give "no jobs found" message.
			}
		}

		// The empty message is skipped in My Jobs, whose ACTIVE and FINISHED panels appear even
		// when empty. With a text filter the message asks the user to refine the search.
		if(!have_jobs && getMode() != MODE_MYJOBS) {
			c.insets = new Insets(10, 20, 10, 10);
			JLabel l = new ASLabel("", ASGUI.COLOR_TEXT_SUBTLE);
			if(fp_jobs.isActive())
				l.setText("<html><i>No " + s_type + " were found, please refine your search.</i></html>");
			else
				l.setText("<html><i>No " + s_type + " found.</i></html>");
			l.setHorizontalAlignment(SwingConstants.LEFT);
			entity_view.add(l, c);
		}

		// Load more button?
		c.insets = new Insets(1, 5, 1, 5);
		// A new hidden Load More button is made on every rebuild; updateViewPanelChild shows it
		// when paging has more rows.
		entity_view.add(b_load_more = new ASButton("LOAD MORE..."), c);
		ASGUI.setComponentFont(b_load_more, null, -1, -1);
		b_load_more.setTransparentBackground(true);
		b_load_more.addActionListener(this);
		b_load_more.setVisible(false);

		// The last filler takes all remaining height so the panels stay at the top.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		entity_view.add(new ASLabel(), c);


		// Invalidate current view panel (child of scroll panel) and scroll panel:
		entity_view.invalidate();
		// The view is repainted after the rebuild, and the window then repaints too.
		entity_view.repaint();

		ASWindow.getWindow().repaintGUI();

		// Cleared so later updates patch panels in place until something forces a rebuild again.
		regenerate = false;

	}




	/**
	 * Select jobs between given selected panel and last clicked panel.
	 * 
	 * @param jp_to
	 */
	public void selectJobsInbetween(ASJobPanel jp_to) {

		// Nothing happens until an anchor panel has been recorded.
		if(_last_jp_selected != null) { 

			ASJobPanel jp_from = _last_jp_selected;
			boolean is_within_selection = false;

			// Queue must be same!
			if(jp_to.jqp != jp_from.jqp)
				return;

			// Walks the shared queue's children in order, starts at whichever end comes first and
			// selects the panels strictly between, stopping at the other end. Example: rows A B C
			// D with anchor B and click on D selects C.
			for(int idx = 0; idx < jp_from.jqp.getComponentCount(); idx++) {

				if(jp_from.jqp.getComponent(idx) instanceof ASJobPanel) {

					ASJobPanel jp = (ASJobPanel)jp_from.jqp.getComponent(idx);

					// Select all panels within from and to panels
					if(!is_within_selection) { 

						if(jp == jp_from || jp == jp_to)
							is_within_selection = true;

					}
					else { 	

						if(jp == jp_to || jp == jp_from)
							return;							// Found both - done!
						jp.selected = true;
						jp.updateJobPanel();

					}	// end if: within selection

				}

			}	// end foreach: queue panels

		}	// end if: start point

	}	// end selectJobsInbetween


	/**
	 * Show/create job list popup menu
	 */
	public void showJobPopupMenu(MouseEvent me) {

		// Without a focused job panel in view there is no menu.
		ASJobPanel jp_clicked = getJobPanel(_focus_job_id); // Get last job clicked
		if(jp_clicked == null)
			return;

		ASCommon.debug("Right clicked job: " + _focus_job_id);

		// Gather actions to display:
		ArrayList<ASJobPanel> sel_jobs = getSelectedJobPanels();
		// With nothing selected, the right-clicked job is the selection.
		if(sel_jobs.size() == 0)
			sel_jobs.add(jp_clicked);
		// Counts of jobs each action applies to; they set the bracketed numbers and enable the
		// menu items.
		int n_pausable = 0, n_retryable = 0, n_resumeable = 0, n_rewindable = 0, n_abortable = 0, n_purgeable = 0; 
		for(ASJobPanel sel_job : sel_jobs) {

			ASJobPanel j = sel_job;
			// Jobs without a status count toward nothing.
			if(j.job.status == null)
				continue;

			boolean pausable = false, retryable = false;

			// Jobs in init can only be aborted, so the loop moves to the next job.
			if(j.job.status.equals("init")) {
				n_abortable++;
				continue;
			}

			// Only compute jobs with progress above 0 can be rewound.
			if(j.job.isComputeJob() && 0 < j.progress) {
				n_rewindable++;
			}

			if(j.job.status.equals("init") || j.job.status.equals("pending")) {

				pausable = true;
				n_abortable++;

			}
			else if(j.job.status.equals("waiting")) {

				pausable = true;
				n_abortable++;

			}
			else if(j.job.status.equals("running")) {

				pausable = true;
				n_abortable++;

			}
			else if(j.job.status.equals("paused")) {

				// Paused jobs count as resumable, which changes the label of the retry item to
				// "Resume".
				n_resumeable++;
				retryable = true;
				n_abortable++;

			}
			else if(j.job.status.equals("failed")) {

				pausable = true;
				retryable = true;
				n_abortable++;

			}
			else if(j.job.status.equals("aborted")) {

				// Aborted and done jobs count toward purge. Example: one running and one done
				// transfer give Pause[2], Retry[1], Abort[1], Purge[1].
				pausable = true;
				retryable = true;
				n_purgeable++;

			}
			else if(j.job.status.equals("done")) { 

				pausable = true;
				retryable = true;
				n_purgeable++;

			}
			// Deliveries, upload requests and streams are never counted as pausable or retryable.
			if(j.type == 7 || j.type == 8 || j.type == 10) {

				// This skip comes after the abort, purge and resume counts, so delivery, request
				// and stream jobs still count toward those, just not toward pause or retry.
				continue;

			}

			if(pausable)
				n_pausable++;
			if(retryable)
				n_retryable++;

		}	// end foreach: selected jobs

		JPopupMenu pop = new ASPopupMenu();

		// Example: three selected jobs give " 3 jobs selected:".
		ASGUI.createPopupHeader(pop, " " + sel_jobs.size() + " job" + ((1 < sel_jobs.size()) ? "s" : "") + " selected:");

		// View job?
		JMenuItem mi_view = new ASMenuItem(jp_clicked.jvp == null ? "View" : "Close view", ASGUI.getMatIcon("search"));
		// Toggles the view: if the clicked job's view is open, view closes it.
		mi_view.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				view(jp_clicked, false);
			}
		});
		pop.add(mi_view);

		pop.add(new ASSeparator());

		// Pause job?
		JMenuItem mi_pause = new ASMenuItem("Pause" + (n_pausable > 0 ? ("[" + n_pausable + "]") : ""), ASGUI.getMatIcon("pause"));
		// Applies to all selected jobs; editSelectedJobs decides which of them can really be
		// paused.
		mi_pause.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				editSelectedJobs("paused");
			}
		});
		mi_pause.setEnabled(n_pausable > 0);
		pop.add(mi_pause);

		// Resume/retry job:
		JMenuItem mi_retry = new ASMenuItem(((n_resumeable > 0 ? "Resume" : "Retry") + (n_retryable > 0 ? ("[" + n_retryable + "]") : "")), ASGUI.getMatIcon("play_arrow"));
		// Resume and Retry both send "waiting"; only the label differs, depending on whether any
		// selected job is paused.
		mi_retry.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				editSelectedJobs("waiting");
			}
		});
		mi_retry.setEnabled(n_retryable > 0);
		pop.add(mi_retry);

		// Rewind job:
		JMenuItem mi_rewind = new ASMenuItem("Rewind" + (n_rewindable > 0 ? ("[" + n_rewindable + "]") : ""), ASGUI.getMatIcon("fast_rewind"));
		// Only selected jobs with progress, or that are aborted or done, are rewound.
		mi_rewind.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				editSelectedJobs("rewind");
			}
		});
		mi_rewind.setEnabled(n_rewindable > 0);
		pop.add(mi_rewind);

		// Queue position and queue change, not for standard users:
		if(!ASCommon.standardRole()) {

			// Alias that the listeners below capture.
			ArrayList<ASJobPanel> _sel_jobs = sel_jobs;

			// Move job(s) up or down:
			boolean can_move_up = false, can_move_down = false;
			// Moving up is possible when any selected job is not at position 0; moving down when
			// any is not last in its own queue.
			for(ASJobPanel jp : _sel_jobs) {
				if(jp.job.position > 0)
					can_move_up = true;
				if(jp.job.position < jp.jqp.getJobCount()-1)
					can_move_down = true;
			}

			pop.add(new ASSeparator());

			JMenuItem mi_movetop = new ASMenuItem("Move to top", ASGUI.getMatIcon("vertical_align_top"));
			mi_movetop.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					moveJob(_sel_jobs, 0, null, null);
				}
			});
			mi_movetop.setEnabled(can_move_up);
			pop.add(mi_movetop);

			JMenuItem mi_moveup = new ASMenuItem("Move up", ASGUI.getMatIcon("arrow_upward"));
			mi_moveup.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					moveJob(_sel_jobs, -1, null, null);
				}
			});
			mi_moveup.setEnabled(can_move_up);
			pop.add(mi_moveup);

			JMenuItem mi_movedown = new ASMenuItem("Move down", ASGUI.getMatIcon("arrow_downward"));
			mi_movedown.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					moveJob(_sel_jobs, +1, null, null);
				}
			});
			mi_movedown.setEnabled(can_move_down);
			pop.add(mi_movedown);

			JMenuItem mi_movebottom = new ASMenuItem("Move to bottom", ASGUI.getMatIcon("vertical_align_bottom"));
			mi_movebottom.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					moveJob(_sel_jobs, Integer.MAX_VALUE, null, null);
				}
			});
			mi_movebottom.setEnabled(can_move_down);
			pop.add(mi_movebottom);

			// Move queue:
			if(ASCommon.isThreadDEBUG())
				ASCommon.debug("{" + Thread.currentThread().getName() + "} showJobPopupMenu::_data_lock; Aquire.");
			try {
				// The queue submenu is built while holding the window's shared data lock.
				synchronized(ASWindow._data_lock) {
					if(ASCommon.isThreadDEBUG())
						ASCommon.debug("{" + Thread.currentThread().getName() + "} showJobPopupMenu::_data_lock; Got.");
					JMenu m_change_queue = new ASMenu("Move to queue [" + sel_jobs.size() + "]");
					m_change_queue.setIcon(ASGUI.getIxtaroIcon("queue_active"));
					ASWorkspace workspace = ASCommon.getWorkspace();
					try {
						for(ASJob q : workspace.getQueues()) {
							JMenuItem mi_q = new ASMenuItem(q.name + " [prio: " + q.priority + "]", ASGUI.getIxtaroIcon("queue_active"));
							mi_q.addActionListener(new ActionListener() { 
								public void actionPerformed(ActionEvent e) {
									moveJob(_sel_jobs, Integer.MIN_VALUE, q.id, q.name);
								}
							});
							// The current queue is disabled based on the clicked job only, not the
							// whole selection.
							mi_q.setEnabled(!q.id.equals(jp_clicked.job.queue));
							m_change_queue.add(mi_q);
						}
					}	catch(com.ixtaro.common.IxtaroException e) {
						ASCommon.warning(e);
					}	catch(com.ixtaro.common.IxtaroTokenExpiredException tee) {
						ASCommon.warning(tee);
						ASWindow.getWindow().tokenExpired();
						// Token expiry drops the menu without showing it.
						return;
					}
					pop.add(m_change_queue);
				}
			}	finally {
				if(ASCommon.isThreadDEBUG())
					ASCommon.debug("{" + Thread.currentThread().getName() + "} showJobPopupMenu::_data_lock; Release.");
			}	// end try

		} // end if: not standard user ...


		// Show job log
		if(!ASCommon.standardRole()) {
			pop.add(new ASSeparator());
			JMenuItem mi_log = new ASMenuItem("Show log", ASGUI.getMatIcon("subject"));
			mi_log.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// The log is for the clicked job only, not for the selection.
					ASShowEntityLogDialog.showJobLog(jp_clicked.job.code, jp_clicked.job.id, "Hint: show detailed job logs by opening job and double-clicking job tasks.");
				}
			});
			pop.add(mi_log);
		}

		// View / edit job:
		pop.add(new ASSeparator());
		JMenuItem mi_edit = new ASMenuItem("Edit", ASGUI.getMatIcon("edit"));
		mi_edit.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// Edit passes true, so an open view is reloaded rather than toggled closed.
				view(jp_clicked, true);
			}
		});
		pop.add(mi_edit);

		// Purge? Only supported for aborted, done or failed
		if(ASCommon.adminRole() && !active) {

			// Purge is offered to admins in the finished view only.
			pop.add(new ASSeparator()); 
			JMenuItem mi_purge = new ASMenuItem(("Purge" + (n_purgeable > 0 ? ("[" + n_purgeable + "]") : "")), ASGUI.getMatIcon("delete"));
			mi_purge.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					editSelectedJobs("delete");
				}
			});
			mi_purge.setEnabled(n_purgeable > 0);
			pop.add(mi_purge);

		}

		// Abort job:
		if(active) {

			// Abort is offered in the active view only.
			JMenuItem mi_abort = new ASMenuItem("Abort" + (n_abortable > 0 ? ("[" + n_abortable + "]") : ""), ASGUI.getMatIcon("clear"));
			final int n_abortable_final = n_abortable;
			mi_abort.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					editSelectedJobs("aborted");
				}
			});
			mi_abort.setEnabled(n_abortable > 0);
			pop.add(mi_abort);

		}

		// The popup is placed at the right-click position.
		pop.show(me.getComponent(), me.getX(), me.getY());

	}	// end showJobPopupMenu

	/**
	 * Edit job
	 * 
	 * @param action Action to take
	 */
	public void editSelectedJobs(String action) {

		// No override panel, so the selection or the focused job is used.
		editSelectedJobs(action, null);

	}	// end editSelectedJobs

	/**
	 * Edited selected jobs. 
	 * 
	 * @param action Action to take, delete, paused, waiting, aborted or rewind
	 * @param jp_override Job panel to edit instead of the selected ones, or null
	 */
	public void editSelectedJobs(String action, ASJobPanel jp_override) {

		ASCommon.debug("editSelectedJobs(" + action + "," + jp_override + ")" );

		ArrayList<ASJobPanel> sel_jobs = new ArrayList<ASJobPanel>();
		// An override panel is edited alone, whatever else is selected.
		if(jp_override != null) {
			sel_jobs.add(jp_override);
		}
		else { 
			// Gather actions to display:
			sel_jobs = getSelectedJobPanels();
			com.ixtaro.gui.job.ASJobPanel jp_clicked = getJobPanel(_focus_job_id);

			// With nothing selected, the focused job is used, if it is still in view.
			if(sel_jobs.size() == 0 && jp_clicked != null) 
				sel_jobs.add(jp_clicked);
		}

		final java.util.ArrayList<ASJobPanel> modifyable_jobs = new ArrayList<ASJobPanel>();

		// By default the texts are built from the action name itself; each known action replaces
		// them and sets its event URI.
		String str_action_pre = action + " job(s)?", str_action_im = action, str_action_post = action, uri = null;
		if(action.equals("paused")) {
			uri = "job/pause";
			str_action_pre = "pause job(s)";
			str_action_im = "pausing";
			str_action_post = "paused";
		} 
		else if(action.equals("waiting")) {
			uri = "job/retry";
			str_action_pre = "resume job(s)";
			str_action_im = "resuming";
			str_action_post = "resumed";
		} 
		else if(action.equals("aborted")) {
			uri = "job/abort";
			str_action_pre = "abort job(s)";
			str_action_im = "aborting";
			str_action_post = "aborted";
		} 
		else if(action.equals("rewind")) {
			uri = "job/rewind";
			str_action_pre = "rewind job(s)";
			str_action_im = "rewinding";
			str_action_post = "rewinded";
		} 
		else if(action.equals("delete")) {
			uri = "job/delete";
			str_action_pre = "purge job(s) - will be deleted from ixtaro, cannot be undone";
			str_action_im = "purging";
			str_action_post = "purged";
		}
		// A single job drops the plural marker, so "pause job(s)" becomes "pause job".
		if(sel_jobs.size() == 1)
			str_action_pre = str_action_pre.replace("(s)", "");


		// Confirm pause running jobs - might cause failed jobs.
		boolean do_confirm = false;
		// Confirmation is needed when pausing, aborting or rewinding a running job, and for any
		// purge. Resuming never asks.
		for(ASJobPanel sel_job : sel_jobs) {

			ASJobPanel jp = sel_job;

			if(action.equals("paused")) {

				if(jp.job.status.equals("running"))
					do_confirm = true;


			}
			else if(action.equals("waiting")) {

			}
			else if(action.equals("aborted")) {

				if(jp.job.status.equals("running"))
					do_confirm = true;

			} 
			else if(action.equals("delete")) {

				do_confirm = true;

			}
			else if(action.equals("rewind")) { 

				if(jp.job.status.equalsIgnoreCase("running"))
					do_confirm = true;

			}

		}

		if(do_confirm && ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Confirm " + str_action_pre, "Job modify") != JOptionPane.YES_OPTION) {
			return;
		}

		// Mark modifyable states:
		for(int idx = 0; idx < sel_jobs.size(); idx++) {

			// Eligibility per action: pausing failed jobs is allowed, pausing paused jobs is not.
			// Resuming accepts paused, failed, aborted or done jobs. Purging needs aborted, done
			// or failed jobs.
			boolean can_modify = false;
			ASJobPanel jp = sel_jobs.get(idx);

			if(action.equals("paused")) {

				if(jp.job.status.equals("init") || jp.job.status.equals("pending") || jp.job.status.equals("waiting") || jp.job.status.equals("running") || jp.job.status.equals("failed"))
					can_modify = true;


			}
			else if(action.equals("waiting")) {

				if(jp.job.status.equals("paused") || jp.job.status.equals("failed") || jp.job.status.equals("aborted") || jp.job.status.equals("done"))
					can_modify = true;


			}
			else if(action.equals("aborted")) {

				if(jp.job.status.equals("init") || jp.job.status.equals("pending") || jp.job.status.equals("waiting") || jp.job.status.equals("running") || jp.job.status.equals("paused") || jp.job.status.equals("failed"))
					can_modify = true;

			} 
			else if(action.equals("delete")) {

				if(jp.job.status.equals("aborted") || jp.job.status.equals("done") || jp.job.status.equals("failed"))
					can_modify = true;

			}
			else if(action.equals("rewind")) { 

				// Rewinding needs progress above 0, or an aborted or done status.
				if(0 < jp.progress || jp.job.status.equalsIgnoreCase("aborted") || jp.job.status.equalsIgnoreCase("done"))
					can_modify = true;

			}
			ASCommon.debug("action:" + action + ",status:" + jp.job.status + ",uri:" + uri);

			if(can_modify)
				modifyable_jobs.add(jp);

		} 	// end foreach: selected jobs

		// Correct and humanise action name
		if(action.equals("delete"))
			action = "deleted";

		// Final copies for the progress runnable.
		final String uri_ = uri;
		final String str_action_pre_ = str_action_pre, str_action_im_ = str_action_im, str_action_post_ = str_action_post;

		// All eligible jobs are edited in one progress dialog; when none are eligible only a
		// warning is logged.
		if(modifyable_jobs.size() > 0) {
			new ASProgressDialog(ASWindow.getWindow(), new Runnable() {  public void run() {

				try {

					for(int idx = 0; idx < modifyable_jobs.size(); idx++) { 

						// Cancellation is checked before each job, so jobs already sent stay
						// changed.
						if(ASProgressDialog.getProgressDialog().isCancelled())
							throw new IxtaroCancelledException("Job modify were CANCELLED by user!");

						ASProgressDialog.getProgressDialog().setText(ASUtil.UCFC(str_action_im_ + " '" + modifyable_jobs.get(idx).job.code + "'..."));
						// Example: job index 1 of 4 shows 25 percent.
						ASProgressDialog.getProgressDialog().setProgress((100 * idx) / modifyable_jobs.size());

						JSONObject response;
						// Purge sends DELETE; the other actions send PUT with an empty body and
						// the job id.
						if(!uri_.equals("job/delete"))
							response = ASCommon.eventPUT(uri_, new JSONObject(), modifyable_jobs.get(idx).job.id);
						else
							response = ASCommon.eventDELETE(uri_, new JSONObject(), modifyable_jobs.get(idx).job.id);
						if(ASCommon.isDEBUG())
							ASCommon.debug("Job edit response: " + response.toString());

						final JSONObject response_ = response;
						final int idx_ = idx;
						// Each response is checked on the event thread and success is announced
						// per job. A response containing "message" stops the remaining jobs
						// through the cancel exception.
						SwingUtilities.invokeLater(new Runnable() { public void run() {

							if(ASGUI.checkResponse(response_, "Could not modify job(s)!", "Job " + str_action_pre_)) {

								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Job " + modifyable_jobs.get(idx_).job.code + " were " + str_action_post_ + "!");

							}

						} 		});

						// Abort iteration if modify fails:
						if(response.containsKey("message"))
							throw new IxtaroCancelledException("Job modify were CANCELLED by failure!");


					}	// end foreach: selected jobs


				}	catch(IxtaroCancelledException e) {

					ASCommon.warning("Job modify aborted... Details: " + e);

				}	finally {

					// finally clicks reload whether the loop completed, was cancelled or failed.
					b_reload_jobs.doClick();

				}

			}}, ASUtil.UCFC(str_action_im) + " job(s)...", true, -1);

		}
		else {

			// Nothing is sent when no selected job fits the action.
			ASCommon.warning("No modifyable jobs!");

		}

	}	// end editSelectedJobs

	/**
	 * Move job(s) jobs. 
	 * 
	 * @param jobs
	 * @param delta Distance to move job(s): 0 = top, Integer.MAX_VALUE = bottom, -1 = up, 1 = down, Integer.MIN_VALUE = no move
	 * @param new_queue_id
	 */
	public void moveJob(ArrayList<ASJobPanel> jobs, int delta, final String new_queue_id, String new_queue_name) {

		// No single panel, so the list is moved.
		moveJob(null, jobs, delta, new_queue_id, new_queue_name);

	}	// end moveJob


	/**
	 * Move job(s) jobs. 
	 * 
	 * @param jp Job to move, or null if using multiple jobs passed
	 * @param jobs Multiple jobs to move
	 * @param delta Distance to move job(s): 0 = top, Integer.MAX_VALUE = bottom, -1 = up, 1 = down, Integer.MIN_VALUE = no move
	 * @param new_queue_id
	 */
	public void moveJob(final ASJobPanel jp, final ArrayList<ASJobPanel> jobs, int delta, final String new_queue_id, String new_queue_name) {

		// Example: two jobs to queue "Fast" with delta 0 gives "move 2 jobs to queue Fast & move
		// jobs to top of queue".
		String str_action = ""; 
		if(new_queue_id != null)
			str_action = "move " + (jp != null ? ("'" + jp.job.code + "'") : jobs.size() + " job" + (1 < jobs.size() ? "s" : "")) + " to queue " + new_queue_name;

		if(delta != Integer.MIN_VALUE) {

			if(0 < str_action.length())
				str_action += " & ";

			if(delta == 0)
				str_action += "move " + (jp != null ? ("'" + jp.job.code + "'") : "jobs") + " to top of queue";
			else if(delta == 1)
				str_action += "move " + (jp != null ? ("'" + jp.job.code + "'") : "jobs") + " one step down";
			else if(delta == -1)
				str_action += "move " + (jp != null ? ("'" + jp.job.code + "'") : "jobs") + " one step up";
			else if(delta == Integer.MAX_VALUE)
				str_action += "move " + (jp != null ? ("'" + jp.job.code + "'") : "jobs") + " to bottom of queue";

		}

		// Confirm?
		if(!ASCommon.adminRole() && ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Please confirm " + str_action + "\n\nThis might cause jobs to be interrupted and re-queued.", "Job modify") != JOptionPane.YES_OPTION)
			return;

		// Admins skip the confirmation above; everyone else must answer Yes. The body carries only
		// the fields that are set: queue, delta or both.
		JSONObject d = new JSONObject();

		if(new_queue_id != null) 
			d.put("queue", new_queue_id);

		if(delta != Integer.MIN_VALUE)
			d.put("delta", delta);

		if(jp != null) {

			// A single job is moved synchronously on the calling thread, with no progress dialog.
			JSONObject response = ASCommon.eventPUT("/job/edit/queue", d, jp.job.id);

			if(ASGUI.checkResponse(response, "Could not modify queueing of job '" + jp.job.code + "'", "Move job")) {
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Job queue were updated..");
			}

		}
		else { 

			// Several jobs are moved one by one in a progress dialog, all with the same body.
			new ASProgressDialog(ASWindow.getWindow(), new Runnable() {  public void run() {

				try {

					for(int idx = 0; idx < jobs.size(); idx++) { 

						if(ASProgressDialog.getProgressDialog().isCancelled())
							throw new IxtaroCancelledException("Job modify were CANCELLED by user!");

						final ASJobPanel jp_ = jobs.get(idx);
						ASProgressDialog.getProgressDialog().setText("Re-queueing '" + jp_.job.code + "'...");
						// Example: index 2 of 5 shows 40 percent.
						ASProgressDialog.getProgressDialog().setProgress((100 * idx) / jobs.size());

						// A response containing "message" stops the remaining moves.
						final JSONObject response = ASCommon.eventPUT("/job/edit/queue", d, jp_.job.id);

						SwingUtilities.invokeLater(new Runnable() { public void run() {

							ASGUI.checkResponse(response, "Could not modify queueing of job '" + jp_.job.code + "'", "Move job");

						} 		});

						// Abort iterator if modify fails:
						if(response.containsKey("message"))
							throw new IxtaroCancelledException("Job modify were CANCELLED by failure!");


					}	// end foreach: selected jobs

				}	catch(IxtaroCancelledException e) {

					ASCommon.warning("Job modify aborted.. Details: " + e);

					// A cancel or failure returns early, so the success notification is skipped.
					return;

				}	// end try

				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Job(s) queue were updated..");

			}}, ASUtil.UCFC("Re-queueing job(s)..."), true, -1);

		}

	}	// end moveJob(two)

	/**
	 * Get job view panel if any.
	 * 
	 * @return
	 */
	public ASJobViewPanel getJobViewPanel() {

		// Farm mode has no job views. Otherwise the first open view found across the queues is
		// returned.
		if(getMode() == MODE_FARM)
			return null;					// not supported!

		for(ASJobQueuePanel qp : getQueuePanels()) {
			ASJobViewPanel result = qp.getJobViewPanel();
			if(result != null)
				return result;
		}
		return null;

	}	// end getJobViewPanel

	/**
	 * Load/reload job and display it.
	 */
	public void view(final ASJobPanel jp, final boolean edit) {

		ASCommon.debug("ASMonitorViewPanel::view(..," + edit + ")");

		// Jobs in attention queue are not viewable
		if(jp.jqp.isAttentionQueue())
			return;


		// The open view, if any, decides between toggling and reloading.
		ASJobViewPanel jvp = getJobViewPanel();

		// Close open view?
		if(jvp != null && !edit) {
			// Any open view is closed first. Clicking View on the job that is already open just
			// closes it, while Edit keeps it open and reloads it.
			jvp.closeView();
			if(jvp.parent == jp)
				return;				// Toggle back - close the job view.

		}

		final String id = jp.job.id;
		final String code = jp.job.code;
		// Finished jobs open as archived.
		final boolean archived = !jp.job.isActive();

		// A placeholder view is prepared while the data loads.
		if(jvp == null)														// Create view while data is loaded.
			jp.prepareView();

		// Show executing state on the current mode button while loading
		ASButton target_button = mode_header_buttons.get(getMode());

		// The load runs through the current mode button's execute, which shows its executing
		// state.
		target_button.execute(new Runnable() { public void run() {

			String message = null;													// Exception message
			JSONObject entity_data = null;

			try {

				ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();

				// Farm mode loads nothing here.
				if(getMode() != MODE_FARM) {

					vars.add(new ASGraphQLVariable("id", id));
					// Revision -1 asks for full data, never "unchanged".
					vars.add(new ASGraphQLVariable("revision", -1));

					// The task page size comes from the user setting "tasks-per-page", defaulting
					// to 200.
					vars.add(new ASGraphQLVariable("limit", ASCommon.getUser().getIntSetting("tasks-per-page", 200)));			// Task limit

					final JSONObject result = ASJob.fetchAppJob(vars, com.ixtaro.common.entity.ASJob.GUI_ATTRIBUTES);
					entity_data = (JSONObject)result.get("data");

					// Reload job on heartbeat intervals:
					_date_reload_job = ASUtil.future(2);

				}

			}	catch(Exception e) {

				// Any failure is kept as a message and shown on the event thread.
				ASCommon.warning(e);
				message = e.toString();

			}

			final String _message = message;																													// Final to use in runnable
			final JSONObject _jobdata = entity_data;

			// Update the GUI on the event thread
			SwingUtilities.invokeLater(new Runnable() { public void run() {

				// On failure a dialog appears and the placeholder view is closed.
				if(_message != null) { 																									// Exception?

					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not load job  '" + code + "', please refresh you views. " + _message);

					jp.closeView();

				} 
				else {

					// Display data previously loaded:
					jp.view(id, code, archived, _jobdata, edit);

				}

				ASWindow.getWindow().repaintGUI();

			}	});

		}	}, true);

	}	// end view

	/**
	 * Browse job folder or open job path.
	 * 	 
	 * @param jp
	 * @param what Path kind to request
	 * @param open Open the path rather than browsing its folder
	 */
	public void browse(final ASJobPanel jp, final String what, final boolean open) { 

		new ASProgressDialog(ASWindow.getWindow(), new Runnable() {  public void run() {

			JSONObject d = new JSONObject();
			// Tells the server the local OS and which path kind to return.
			d.put("os", ASUtil.getOS());
			d.put(what, true);
			// The path request runs inside the progress dialog's runnable.
			final JSONObject response = ASCommon.eventGET("job/get/path", d, jp.job.id);

			SwingUtilities.invokeLater(new Runnable() { public void run() {

				if(ASGUI.checkResponse(response, "Could not open job!", "Browse")) { 

					String executable;
					// Stays empty when Windows opens the path directly.
					String[] args = new String[0];							// No arguments

					boolean is_dir = ASUtil.jsonGetBool(response, "directory");
					// The path is normalized before use.
					File f = new File(ASUtil.normalizePath(ASUtil.jsonGetString(response, "path")));

					// A missing path climbs to the nearest existing parent, for example from a
					// missing /a/b/c.mov to an existing /a. An existing file is replaced by its
					// folder when browsing.
					if(!f.exists()) {
						File f_parent;
						while(!f.exists() && (f_parent = f.getParentFile()) != null && (f_parent.getAbsolutePath() != f.getAbsolutePath()))
							f = f_parent; 			// Go upwards
					}
					else if(!is_dir && !open)
						f = f.getParentFile();		// Select folder containing the file

					// Even after climbing, a path that does not exist gives a message and stops.
					if(!f.exists()) {

						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Job path '" + f.getAbsolutePath() + "' does not exist or is not accessible!");

						return;
					}

					ASCommon.info((open ? "Opening" : "Browsing") + ": '" + f.getAbsolutePath() + "'");

					// Windows opens the path itself or runs explorer on it; macOS uses open; other
					// systems use xdg-open.
					if(ASUtil.getOS().equals("windows")) {
						if(open) {
							executable = f.getAbsolutePath();
						}
						else { 
							executable = "explorer";
							args = new String[] { f.getAbsolutePath() };
						}
					}
					else if(ASUtil.isMac()) {
						executable = "open";
						args = new String[] { f.getAbsolutePath() };
					}
					else {
						executable = "xdg-open";
						args = new String[] { f.getAbsolutePath() };
					}

					// The command is started without waiting for it.
					ASUtil.executeNoWait(executable, args, true);

				}	// end if: response ok

			} });
		} }, "Browsing job " + jp.job.code + "..");

	}	// end browse



	/*************************** COMPUTE & FARM ********************************/

	/**
	 * Update the compute instance list GUI.
	 * @param servers_data
	 */
	private void updateServers(ArrayList<JSONObject> servers_data) {

		ASCommon.debug("updateServers([" + (servers_data != null ? (servers_data.size() + "") : "-") +"])");

		// Ignored outside farm mode.
		if(getMode() != ASMonitorView.MODE_FARM)
			return;

		// Clear server load total
		if(b_executing_mode != null && b_executing_mode == b_farm) {
			b_farm.setExecuting(false);
			b_executing_mode = null;
		}

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.insets = new Insets(3, 5, 3, 5);

		// Existing client panels, collected when not rebuilding. Sort-row panels start marked
		// updated and the rest unmarked.
		ArrayList<ASClientPanel> current_clients = new ArrayList<ASClientPanel>();			// Used when not in regeneration mode

		if(!regenerate) {

			Component[] current_components = entity_view.getComponents();
			for(int idx = 0; idx < current_components.length; idx++) {

				Component comp = entity_view.getComponent(idx);
				if(comp instanceof ASClientPanel) {

					ASClientPanel cp = (ASClientPanel)comp;
					cp.setUpdated(cp.panel_type == ASClientPanel.PANEL_TYPE_SORTROW);
					current_clients.add((ASClientPanel)comp);

				}

			}	// end foreach: viewable panels

		}
		else { 

			// When rebuilding, the view is cleared and every server gets a new panel.
			entity_view.removeAll();

		}	// end if: regenerate

		if(servers_data != null) {

			// Lanes grouped by parent server id.
			HashMap<String, ArrayList<JSONObject>> lanes = new HashMap<String, ArrayList<JSONObject>>();

			for(JSONObject client_data : servers_data) {

				// One-key placeholders are filled from the row cache.
				if(client_data.keySet().size() == 1)
					client_data = ASEntityListRowBase.getCachedData(ASUtil.jsonGetString(client_data, "id"));

				// Determine if server or lane
				if(fp_servers.getType() == 1 && ASUtil.jsonGetInt(client_data, "type") == 4) {

					// In servers view, lanes are grouped under their parent instead of getting
					// their own rows. In lanes view (type 4) they are listed like servers.
					String parent_id = ASUtil.jsonGetString(client_data, "parent");
					if(!lanes.containsKey(parent_id))
						lanes.put(parent_id, new ArrayList<JSONObject>());
					lanes.get(parent_id).add(client_data);

				}
				else {

					// An existing panel with the same id gets the new data; an unknown id adds a
					// panel and forces a rebuild.
					boolean exists = false;
					for(ASClientPanel cp : current_clients) {
						if(cp.id.equals(ASUtil.jsonGetString(client_data, "id"))) {
							exists = true;
							cp.setData(client_data, null, false);
							break;
						}
					}
					if(!exists) { 
						entity_view.add(new ASClientPanel(client_data), c);
						regenerate = true;
					}

				}	// end if: categorize clients

			}	// end foreach: servers

			// Purge non updated servers
			for(ASClientPanel cp : current_clients) {

				// Panels whose valid flag is false are removed, which forces a rebuild.
				if(!cp.valid) {
					entity_view.remove(cp);
					regenerate = true;
				}

			}	// end foreach: panels

			// Update/create LANES for parents
			if(lanes.size() > 0) { 

				// Each lane group is given to its parent's panel; lanes whose parent is not in
				// view are dropped.
				Component[] current_components = entity_view.getComponents();
				for(String cid : lanes.keySet()) {

					for(int idx = 0; idx < current_components.length; idx++) {

						Component comp = entity_view.getComponent(idx);
						if(comp instanceof ASClientPanel) {

							ASClientPanel cp = (ASClientPanel)comp;
							if(cp.id.equals(cid)) { 
								cp.setLanes(lanes.get(cid));
								break;
							}

						}

					}	// end foreach: components

				}	// end foreach: client lanes

			}	// end if: lanes


			// Regenerate?
			if(regenerate) { 
				// Rebuilds with sorting and fillers, then repaints the window.
				regenerateFarm();
				ASWindow.getWindow().repaintGUI();
			}

		}
		else {

			// Propagate call to server panels to ui update:
			for(ASClientPanel cp : current_clients) {

				// With no new data, each panel just refreshes itself.
				cp.updateClientPanel();
			}

		}

	}	// end updateServers


	/**
	 * Regenerate the compute engine list.
	 */
	public void regenerateFarm()  {

		if(ASCommon.isDEBUG())
			ASCommon.debug("regenerateFarm()");

		// Only client-type panels are kept, so sort rows, the spinner and old labels are dropped.
		ArrayList<ASClientPanel> client_panels = new ArrayList<ASClientPanel>();

		for(int idx = 0; idx < entity_view.getComponentCount(); idx++ ) { 

			if(entity_view.getComponent(idx) instanceof ASClientPanel && ((ASClientPanel)entity_view.getComponent(idx)).panel_type == ASClientPanel.PANEL_TYPE_CLIENT) 					// 0 = client panels
				client_panels.add((ASClientPanel)entity_view.getComponent(idx));

		}	// end foreach: components

		// Order follows ASClientPanel's natural ordering.
		Collections.sort(client_panels);

		// Clear all compute engine views:
		entity_view.removeAll();

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(3, 3, 3, 3);

		// Insets grow with ASWindow._space_addon; the left edge adds 10.
		c.insets = new Insets(ASWindow._space_addon, 10 + ASWindow._space_addon, ASWindow._space_addon, ASWindow._space_addon);

		if(client_panels.size() > 0) {								

			// Add top spacer before other displays.
			entity_view.add(new ASClientPanel(), c);

			for(ASClientPanel client : client_panels)
				entity_view.add(client, c);

		}
		else {

			// With a text filter the message asks the user to refine the search; otherwise it says
			// no online or offline servers.
			JLabel l = null;
			entity_view.add(l = new ASLabel("", ASGUI.COLOR_TEXT_SUBTLE), c);

			if(fp_servers.isActive()) 
				l.setText("<html><i>No servers matching '" + fp_servers.getText() + "' were found, please refine your search!</i></html>");
			else
				l.setText("<html><i>No " + (showActive() ? "online" : "offline") + " servers..</i></html>");

		}

		// The last filler takes the remaining height.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		entity_view.add(new ASLabel(""), c);

		// Invalidate current view panel (child of scroll panel) and scroll panel:
		entity_view.invalidate();
		entity_view.repaint();
		// Cleared so later updates patch panels in place.
		regenerate = false;

	}	// end regenerateFarm



	/*************************** SERVERS ********************************/


	/**
	 * Set focus server.
	 */
	public static void setFocusClientPanel(ASClientPanel cp) {

		// Read later by the client popup, the log and getSelectedClientPanels.
		_focus_client_panel = cp;
		ASCommon.debug("Focus is now on CLIENT: " + cp.id);

	}	// end setFocus


	/**
	 * Get selected server panels.
	 * 
	 * @return ArrayList of selected client panels, or the focus client panel if none selected. null if no focus client panel.
	 */
	private ArrayList<ASClientPanel> getSelectedClientPanels() {

		// Returns null when no client has been clicked.
		ASClientPanel client_panel_clicked = _focus_client_panel;
		if(client_panel_clicked == null)
			return null;

		ArrayList<ASClientPanel> result = new ArrayList<ASClientPanel>();		

		if(client_panel_clicked.type == 4 && !this.viewingLanes()) {								// Lane clicked while viewing servers - only that lane

			result.add(client_panel_clicked);
			return result;

		}

		// Gather selected selections (e.g when on server level):
		JPanel p_view = entity_view;
		// Selected panels are only gathered in farm mode.
		if(getMode() == MODE_FARM) {
			Component[] current_components = p_view.getComponents();
			for(int idx = 0; idx < current_components.length; idx++) {

				Component c = p_view.getComponent(idx);
				if(c instanceof ASClientPanel) {
					if(((ASClientPanel)c).selected)
						result.add((ASClientPanel)c);
				}

			}	// end foreach: clients

		}	// end if: farm mode

		if(result.size() == 0)
			result.add(client_panel_clicked);		// If nothing selected, then use the clicked panel!

		return result;

	}	// end getSelectedClientPanels


	/**
	 * Display popup menu for focus server panel.
	 * 
	 * @param me
	 */
	public void showClientPopupMenu(MouseEvent me) {

		// Standard roles get no client menu.
		if(ASCommon.standardRole()) {
			ASCommon.warning("Standard users shouldn't be here...");
			return;
		} 		

		ArrayList<ASClientPanel> sel_clients = getSelectedClientPanels();

		// Gather actions to display:
		int n_servers = 0, n_disableable = 0, n_enableable = 0, n_interruptable = 0, n_deleteable = 0; 
		for(ASClientPanel sel_client : sel_clients) {

			ASClientPanel c = sel_client;
			// Only types 1 and 4 count toward the header number.
			if(c.type == 1 || c.type == 4)
				++n_servers;

			// Online: disable, and interrupt if active. Offline: disable, delete, and interrupt if
			// active. Disabled: enable, and interrupt if active. Disabled-offline: enable and
			// delete.
			final boolean disabled = c.status.equals("disabled");
			if(c.status.equals("online")) { 

				n_disableable++;
				if(c.is_active)
					n_interruptable++;

			}
			else if(c.status.equals("offline")) {

				n_disableable++;
				n_deleteable++;
				if(c.is_active)
					n_interruptable++;

			}
			else if(disabled) {

				n_enableable++;
				if(c.is_active)
					n_interruptable++;

			}
			else if(c.status.equals("disabled-offline")) {

				n_enableable++;
				n_deleteable++;

			}

		}	// end foreach: selected clients

		JPopupMenu pop = new ASPopupMenu();

		String s = " ";
		// The header noun comes from the first selected panel: "server" for type 1, "lane"
		// otherwise.
		ASGUI.createPopupHeader(pop, s + n_servers + " " + (sel_clients.get(0).type == 1 ? "server" : "lane") + (1 < n_servers ? "s" : "") + " selected:");

		// Disable servers?
		JMenuItem mi_disable = new ASMenuItem(("Disable" + (n_disableable > 0 ? ("[" + n_disableable + "]") : "")), ASGUI.getMatIcon("pause"));
		// Disable maps to "disabled" or "disabled-offline" per server in editSelectedClients.
		mi_disable.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				editSelectedClients("disabled");
			}
		});
		mi_disable.setEnabled(n_disableable > 0);
		pop.add(mi_disable);

		// Enable servers:
		JMenuItem mi_enable = new ASMenuItem(("Enable" + (n_enableable > 0 ? ("[" + n_enableable + "]") : "")), ASGUI.getMatIcon("play_arrow"));
		// Enable maps back to "online" or "offline" per server.
		mi_enable.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				editSelectedClients("online");
			}
		});
		mi_enable.setEnabled(n_enableable > 0);
		pop.add(mi_enable);

		// Interrupt servers:
		JMenuItem mi_interrupt = new ASMenuItem(("Interrupt" + (n_interruptable > 0 ? ("[" + n_interruptable + "]") : "")), ASGUI.getMatIcon("stop"));
		// Interrupt sends client/interrupt for each selected client.
		mi_interrupt.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				editSelectedClients("interrupt");
			}
		});
		mi_interrupt.setEnabled(n_interruptable > 0);
		pop.add(mi_interrupt);

		// Delete servers? Only supported for support role when offline
		if(ASCommon.supportRole()) {

			// Delete is offered to the support role only.
			pop.add(new ASSeparator());
			JMenuItem mi_delete = new ASMenuItem(("Delete" + (n_deleteable > 0 ? ("[" + n_deleteable + "]") : "")), ASGUI.getMatIcon("delete"));
			mi_delete.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					editSelectedClients("delete");
				}
			});
			mi_delete.setEnabled(n_deleteable > 0);
			pop.add(mi_delete);

		}

		pop.add(new ASSeparator());

		// Compute engine hosting?								
		if(sel_clients.get(0).isLane()) {

			// The engines submenu appears when the first selected panel is a lane.
			ASGUI.createPopupHeader(pop, " Engines: ");
			// Sorts the shared _engines list in place by code, which also changes the order
			// getEngine searches.
			Collections.sort(_engines, new Comparator<JSONObject>() {
				public int compare(JSONObject o1, JSONObject o2) { 
					return ASUtil.jsonGetString(o1,"code").compareTo(ASUtil.jsonGetString(o2,"code"));
				}});
			for(JSONObject engine_json : _engines) {

				String code = ASUtil.jsonGetString(engine_json, "code");
				// The common engine and the built-in transfer engine are left out.
				if(code.equalsIgnoreCase("common")) // Ignore common engine
					continue;
				String id = ASUtil.jsonGetString(engine_json, "id");
				String status = ASUtil.jsonGetString(engine_json, "status");
				if(code.equals(ASCommon.ENGINE_BUILTIN_TRANSFER))
					continue;							// Ignore built-in transfer engine
				// Disabled engines are shown in parentheses.
				JMenu m_engine = new ASMenu((status.equals("disabled") ? "(" : "") + code + (status.equals("disabled") ? ")" : ""));
				m_engine.setToolTipText("<html>ID:<strong>" + id + "</strong>" +
						"<br>Created:<strong>" + ASUtil.jsonGetDate(engine_json, "created") + "</strong>" +
						"<br>Status:<strong>" + status + "</strong>" +
						"<br>Checksum:<strong>" + ASUtil.jsonGetString(engine_json, "checksum")+ "</strong>" +
						"<br>" +
				"</html>");

				// Toggle global enable/disable: 
				JMenuItem mi_engine_enable_disable = new ASMenuItem("Global " +(status.equals("enabled") ? "disable" : "enable"));
				// The global toggle sends PUT /engine/edit with the opposite status, for example
				// "enabled" becomes "disabled".
				mi_engine_enable_disable.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {

						JSONObject d = new JSONObject();
						d.put("status", status.equals("enabled") ? "disabled" : "enabled");
						JSONObject response = ASCommon.eventPUT("/engine/edit", d, id);
						ASCommon.debug("Engine edit response: " + response.toString());

						if(ASGUI.checkResponse(response, "Could not modify engine!", "Engine edit"))
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Successfully " + (status.equals("enabled") ? "disabled" : "enabled") + " engine '" + code + "'");	

					}
				});
				m_engine.add(mi_engine_enable_disable);

				// Server install option:
				JMenuItem mi_engine_available = new ASMenuItem("Installed(" + n_servers + ")");
				// The per-lane options call editSelectedClients with the engine id, and it sends
				// one PUT for all selected clients.
				mi_engine_available.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {
						editSelectedClients("engine-available", id, code, -1);
					}
				});
				m_engine.add(mi_engine_available);

				// Server uninstall option:
				JMenuItem mi_engine_unavailable = new ASMenuItem("Unavailable(" + n_servers + ")");
				mi_engine_unavailable.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {
						editSelectedClients("engine-unavailable", id, code, -1);
					}
				});
				m_engine.add(mi_engine_unavailable);

				// Enable/disable
				JMenuItem mi_engine_enable = new ASMenuItem("Enable(" + n_servers + ")");
				mi_engine_enable.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {
						editSelectedClients("engine-enable", id, code, -1);
					}
				});
				m_engine.add(mi_engine_enable);

				JMenuItem mi_engine_disable = new ASMenuItem("Disable(" + n_servers + ")");
				mi_engine_disable.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {
						editSelectedClients("engine-disable", id, code, -1);
					}
				});
				m_engine.add(mi_engine_disable);

				// Show summary:
				m_engine.addSeparator();
				JMenuItem mi_report = new ASMenuItem("Summary");
				mi_report.addActionListener(new ActionListener() { 
					public void actionPerformed(ActionEvent e) {

						// The summary is fetched synchronously and shown in a text dialog.
						final JSONObject response = ASCommon.eventGET("/engine/summary", new JSONObject(), id);
						if(!ASGUI.checkResponse(response, "Could not load engine summary!", "Engine summary")) 
							return;

						// Show report to user.
						new ASShowTextDialog(code + " summary", new ASTextGenerator() { public String getText() {
							return ASUtil.jsonGetString(response, "summary");
						}});

					}
				});
				m_engine.add(mi_report);

				pop.add(m_engine);

			}	// end foreach: engines

		}	// end if: viewing lanes ...

		// Benchmark editing is offered only when compute is enabled for the workspace.
		if(ASCommon.getWorkspace().computeEnabled()) {

			pop.add(new ASSeparator());

			JMenuItem mi_benchmark = new ASMenuItem("Edit benchmark");
			mi_benchmark.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {

					String s_benchmark = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Benchmark:", "");
					// Cancelled or empty input does nothing. "abc" fails to parse and shows a
					// message; "0" is rejected as not above zero.
					if(s_benchmark != null && 0 < s_benchmark.length()) {
						try {

							int benchmark = Integer.parseInt(s_benchmark);
							if(benchmark > 0)
								editSelectedClients("set-benchmark", null, null, benchmark);
							else
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Benchmark must be greater than zero!", "Edit benchmark", JOptionPane.ERROR_MESSAGE);

						}	catch(Throwable t) { 

							ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please enter a number!", "Edit benchmark", JOptionPane.ERROR_MESSAGE);
							ASCommon.warning(t);

						}	// end try
					}	// end if: new benchmark input

				}	// end actionPerformed
			});
			pop.add(mi_benchmark);

		}	// end if: view benchmark edit

		// Show event log:
		pop.add(new ASSeparator());
		JMenuItem mi_log = new ASMenuItem("Show log");
		mi_log.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// The log is for the focused panel, not the selection.
				ASShowEntityLogDialog.showJobLog(_focus_client_panel.code, _focus_client_panel.id, "");
			}
		});
		pop.add(mi_log);

		// The popup is placed at the right-click position.
		pop.show(me.getComponent(), me.getX(), me.getY());

	}	// end showClientPopupMenu


	/**
	 * Edit server - click on popup menu item
	 */
	public void editSelectedClients(String action) {

		// Sends no engine and benchmark -1, which only the benchmark action reads.
		editSelectedClients(action, null, null, -1);

	}	// end editSelectedClients


	/**
	 * Edit client instance. 
	 * 
	 * @param action Action to take with selected clients
	 * @param engine_id Engine ID to use instead of client ids (this means multiple clients).
	 * @param engine_code Engine code for user feedback and printout.
	 * @param benchmark New bechmark.
	 */
	public void editSelectedClients(String action, String engine_id, String engine_code, int benchmark) {

		// Gather selected clients:
		ArrayList<ASClientPanel> sel_clients = getSelectedClientPanels();
		// Codes of the clients changed successfully, used in the notification.
		ArrayList<String> modifed_servers = new ArrayList<String>();

		// Engine actions end with " @" so the confirmation reads like "Please confirm enable
		// engine X @ lane(s)".
		String str_action = action, str_action_post = "";

		if(action.equals("disabled")) {
			str_action = "disable";
			str_action_post = "are now disabled";
		}
		else if(action.equals("online")) {
			str_action = "online";
			str_action_post = "are now enabled";
		}
		else if(action.equals("engine-available")) {
			str_action = "make engine " + engine_code + " available @";
			str_action_post = "engine are now " + engine_code + " available/installed @";
		}
		else if(action.equals("engine-unavailable")) {
			str_action = "make engine " + engine_code + " unavailable @";
			str_action_post = "engine are now " + engine_code + " unavailable/uninstalled @";
		}
		else if(action.equals("engine-enable")) {
			str_action = "enable engine " + engine_code + " @";
			str_action_post = "engine are now " + engine_code + " enabled @";
		}
		else if(action.equals("engine-disable")) {
			str_action = "disable engine " + engine_code + " @";
			str_action_post = "engine are now " + engine_code + " disabled @";
		}
		else if(action.equals("set-benchmark")) {
			str_action = "set benchmark to " + benchmark + " " + " @";
			str_action_post = "benchmark are now " + benchmark + " @";
		}

		// Confirm?
		if(!action.equals("set-benchmark") && ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Please confirm " + str_action + " " + (sel_clients.get(0).type == 1 ? "server" : "lane") + "(s)", "Server modify") != JOptionPane.YES_OPTION)
			return;

		// Apply to standard machines
		if(!action.startsWith("engine-")) {

			// Everything except engine actions sends one event per client, and only the benchmark
			// action skips the confirmation.
			for(int idx = 0; idx < sel_clients.size(); idx++) {

				JSONObject evt_data = new JSONObject();
				ASClientPanel c = sel_clients.get(idx);
				String uri = null;

				if(action.equals("disabled")) {					// disabled from frontend, convert

					uri = "client/edit";

					// Online becomes "disabled" and offline becomes "disabled-offline"; other
					// statuses send an empty body.
					if(c.status.equals("online")) {
						evt_data.put("status", "disabled");
					}
					else if(c.status.equals("offline")) {
						evt_data.put("status", "disabled-offline");
					}

				}
				else if(action.equals("online")) {			// Enable from frontend
					uri = "client/edit";

					// Disabled becomes "online" and disabled-offline becomes "offline".
					evt_data = new JSONObject();
					if(c.status.equals("disabled")) {
						evt_data.put("status", "online");
					}
					if(c.status.equals("disabled-offline")) {
						evt_data.put("status", "offline");
					}

				} 
				else if(action.equals("interrupt")) {			// Interrupt

					uri = "client/interrupt";

				}
				else if(action.equals("delete")) {			// Delete offline servers

					uri = "client/delete";

				}
				else if(action.equals("set-benchmark")) {		// New benchmark - servers only!

					// Only servers (type 1) take a benchmark; lanes are skipped.
					if(c.type != 1)
						continue;

					uri = "client/edit";
					evt_data.put("benchmark", benchmark);

				}

				if(uri != null) {

					// Sent synchronously, one client at a time.
					JSONObject response = com.ixtaro.common.ASCommon.eventPUT(uri, evt_data, c.id);
					ASCommon.debug("Client edit response: " + response.toString());

					// The first failure stops the loop; earlier changes stay applied and nothing
					// is reloaded.
					if(ASGUI.checkResponse(response, "Could not modify server(s)!", "Client " + action)) {
						modifed_servers.add(c.code);
					}
					else
						return;			// Modify terminated!	

				}	// end if: action is update

			}	// end foreach: servers

			if(action.equals("delete"))
				action = "deleted";

			// Any success reloads the list and names the changed clients.
			if(0 < modifed_servers.size()) {
				ASWindow.getMonitor().reloadEntities();
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Client(s) " + action + ": " + ASUtil.strList(modifed_servers) + "!");
			}
			else
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Selected server(s) could not be " + action + "d!", "Server " + action, JOptionPane.WARNING_MESSAGE);

			return;

		}	// end standard servers

		// Engine actions send every selected client id, joined by commas, in one PUT.
		String s_clients = "";
		for(ASClientPanel sel_client : sel_clients) {

			ASClientPanel c = sel_client;
			s_clients += ((s_clients.length() > 0) ? "," : "") + c.id;

		}	// end foreach: clients

		if(0 < s_clients.length()) {

			JSONObject d = new JSONObject();
			d.put("client", s_clients);

			// Available and unavailable set "available"; enable and disable set "enabled".
			if(action.equals("engine-available") || action.equals("engine-unavailable")) 
				d.put("available", action.equals("engine-available"));
			else if(action.equals("engine-enable") || action.equals("engine-disable")) 
				d.put("enabled", action.equals("engine-enable"));

			JSONObject response = ASCommon.eventPUT("/engine/client", d, engine_id);
			ASCommon.debug("Server edit response: " + response.toString());

			// Success shows a notification and the server's summary report.
			if(ASGUI.checkResponse(response, "Could not modify engine server(s)!", "Engine " + action)) { 

				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, str_action + " was a success!");	

				final JSONObject s_response = response;

				new ASShowTextDialog(engine_code + " report", new ASTextGenerator() { public String getText() {

					return ASUtil.jsonGetString(s_response, "summary");

				}});

			}

		}
		else
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No selected for " + str_action + "!", "Server " + action, JOptionPane.WARNING_MESSAGE);

	}	// end editSelectedClients


	/**
	 * Select provided clients.
	 * 
	 * @param what
	 */
	public void selectClients(String what) {

		// Ignored outside farm mode.
		if(getMode() != MODE_FARM)
			return;					// not supported!

		JPanel p_view = entity_view;
		Component[] current_components = p_view.getComponents();
		for(int idx = 0; idx < current_components.length; idx++) {

			Component c = p_view.getComponent(idx);
			if(c instanceof ASClientPanel) 
				((ASClientPanel)c).select(what);

		}

		// Repaint view:
		p_view.invalidate();
		// The view is repainted so the new selection shows.
		p_view.repaint();

	}	// end selectClients


	/**
	 * Select clients between given selected panel and last clicked panel.
	 * @param tp_to
	 */
	public void selectClientsInbetween( ASClientPanel tp_to) {

		// Same walk as selectJobsInbetween, but across all client panels in entity_view.
		if(_last_cp_selected != null) { 

			ASClientPanel cp_from = _last_cp_selected;
			boolean is_within_selection = false;

			for(int idx = 0; idx < entity_view.getComponentCount(); idx++) {

				if(entity_view.getComponent(idx) instanceof ASClientPanel) {

					ASClientPanel cp = (ASClientPanel)entity_view.getComponent(idx);

					// Select all panels within from and to panels
					if(!is_within_selection) { 

						if(cp == cp_from || cp == tp_to)
							is_within_selection = true;

					}
					else { 	

						if(cp == tp_to || cp == cp_from)
							return;							// Found both - done!
						cp.selected = true;
						cp.updateClientPanel();

					}	// end if: within selection

				}

			}	// end foreach: client panels

		}	// end if: start point

	}	// end selectClientsInbetween


	/**
	 * Should computer lanes by viewed?
	 * @return
	 */
	public boolean viewingLanes() { 

		// True only when the Lanes radio exists and is selected.
		if(rb_client_type_lanes != null && rb_client_type_lanes.isSelected())
			return true;

		return false;

	}	// end viewingLanes

	/**
	 *  Load engines
	 */
	public void loadEngines(final boolean reload) {

		ASCommon.debug("loadEngines(" + reload + ") mode: " + getMode());

		// Cleared on entry so heartbeat does not call again.
		_date_reload_engines = null;

		if(isMinimized())
			return;

		// No variables, so all engines are requested.
		ArrayList<ASGraphQLVariable> vars =  new ArrayList<ASGraphQLVariable>();

		int next_fetch = 30;

		try {

			// Replaces the shared engine list synchronously on the calling thread.
			_engines = ASEngine.fetchEngines(vars, ASEngine.GUI_LIST_ATTRIBUTES);

		}	catch(com.ixtaro.common.IxtaroTokenExpiredException e) {

			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			next_fetch = 60;
			return;

		}	catch(final Exception e) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					ASCommon.warning(e);
					ASCommon.warning("Failed to load engines: " + e.getMessage());
					if(!reload)
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Failed to load compute engines: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);

				}
			});
			next_fetch = 60;
			return;

		}
		finally {

			// The next load is set unless minimized, including after failures.
			if(!isMinimized())
				_date_reload_engines = ASUtil.future(next_fetch);

		}

	}	// end loadEngines

	/**
	 * Get engine JSON data
	 */
	public static JSONObject getEngine(String code_or_id) {

		// Returns null before any engines are loaded.
		if(_engines == null)
			return null;					// No engines here

		for(JSONObject result : _engines) { 

			// Matches by id or by code; the first match in list order wins.
			if(result.containsKey("id") && ASUtil.jsonGetString(result, "id").equals(code_or_id))
				return result;
			else if(result.containsKey("code") && ASUtil.jsonGetString(result, "code").equals(code_or_id))
				return result;

		}

		return null;

	}	// end getEngine


	/**
	 * Handle view on decrease.
	 */
	public void decreaseVisibility() {

		// Show servers, rather than Lanes
		if(getMode() == MODE_FARM && this.rb_client_type_lanes.isSelected())
			this.rb_client_type_servers.doClick();

		// Shrinking the view switches lanes back to servers before the base class handles the
		// visibility.
		super.decreaseVisibility();				// Apply to main panel

	}	// end decreaseVisibility


	/**
	 * Handle trigged action event.
	 */
	public void actionPerformedChild(ActionEvent e) {

		if(mode_header_buttons.contains(e.getSource())) {									// Change mode?

			// The button's index is the new mode.
			final int new_mode = mode_header_buttons.indexOf(e.getSource()); 

			// Change tab mode?
			if(new_mode != getMode()) { 

				// The executing state is shown at once, while setMode waits for invokeLater so the
				// state can paint before the switch.
				b_executing_mode = (ASViewButton)e.getSource();
				b_executing_mode.setExecuting(true);

				SwingUtilities.invokeLater(new Runnable() { public void run() {
					setMode(new_mode); 
				}});

			}
			// Already in mode - maximize or reload!
			else {

				// Clicking the current mode's tab maximizes a minimized view, or reloads
				// otherwise.
				if(isMinimized())
					increaseVisibility();
				else
					getReloadButton().doClick();

			}

		} 
		else if(e.getSource() == b_active_jobs || e.getSource() == b_finished_jobs || e.getSource() == b_online_servers || e.getSource() == b_offline_servers) {		// Change activity mode

			// The toggle runs through the tab's execute; Active and ONLINE mean true.
			final ASButton target = (ASButton)e.getSource();
			target.execute(new Runnable() { public void run() {

				setActive(e.getSource() == b_active_jobs || e.getSource() == b_online_servers);

			}	});
		} 
		else if(e.getSource() == b_reload_jobs) { 

			// The cache is cleared so every job comes back with full data instead of a
			// placeholder.
			ASEntityListRowBase.clearCache();				// Clear cached jobs upon refresh - protect collection changes and refreshing missing job panels. 

			b_reload_jobs.execute(new Runnable() { public void run() {
				// Queues are reloaded before jobs for staff, and an open job view is
				// force-reloaded after them.
				if(!ASCommon.standardRole())			 // Reload queues if not standard user
					loadQueues(false);
				reloadJobs(); 
				if(getJobViewPanel() != null)
					reloadJob(true);
			}	}); 

		}
		else if(e.getSource() == b_reload_servers) {

			ASEntityListRowBase.clearCache();				// Clear cached entities upon refresh - protect collection changes and refreshing missing panels. 

			// Engines are reloaded before servers for staff.
			b_reload_servers.execute(new Runnable() { public void run() {
				if(!ASCommon.standardRole())			 // Reload engines if not standard user
					loadEngines(false);
				reloadEntities(); 
			}	}); 

		}
		else if(e.getSource() == rb_job_type_all || e.getSource() == rb_job_type_deliveries || e.getSource() == rb_job_type_requests || e.getSource() == rb_job_type_streams) {

			// Example: Streams selected gives type 10.
			int type = -1; 
			if(rb_job_type_deliveries.isSelected())
				type = 7;
			else if(rb_job_type_requests.isSelected())
				type = 8;
			else if(rb_job_type_streams.isSelected())
				type = 10;
			setJobTypeFilter(type);

		}
		else if(e.getSource() == cb_downloads || e.getSource() == cb_uploads)
			updateTransferDirection();
		else if(e.getSource() == rb_client_type_servers || e.getSource() == rb_client_type_lanes) {
			// Lanes set type 4 and servers type 1. The view is cleared so old rows don't mix with
			// the new type.
			boolean viewing_lanes = rb_client_type_lanes.isSelected();
			fp_servers.setType(viewing_lanes ? 4 : 1);
			if(entity_view instanceof ASPanel)
				entity_view.removeAll();
			ASWindow.getMonitor().reloadServers();
		}

	}	// end actionPerformedChild

	/**
	 * Handle key events; not handled by this view.
	 */
	public boolean handleKeyEvent(KeyEvent ke) {

		// Key events are not used here; false lets them pass on.
		return false;

	}	// end handleKeyEvent


	/**
	 * Generate view from child.
	 */
	protected void updateViewPanelChild() {

		ASCommon.debug("ASMonitorView::updateViewPanelChild()" + (_jobs_data != null ? (" [" + _jobs_data.size() + " incoming jobs]") : "") + " [" + (showActive() ? "active" : "finished/offline") + "] [" + strVisibility() + "]");

		// Recreated on every update, so any prompt only comes from this update's lists.
		_pending_deliveries = new ArrayList<ASJobPanel>();
		_pending_requests = new ArrayList<ASJobPanel>();

		boolean attention_jobs_updated = false, attention_acls_updated = false;

		// Any new download?
		if(_attention_jobs_data != null && _attention_jobs_data.size() > 0) {

			// Delivery panel found?
			if(p_attention_deliveries != null && _attention_jobs_data != null && _attention_jobs_data.size() > 0) {

				// Attention jobs are wrapped as a group and given to the attention list, then
				// cleared so each batch is applied once.
				JSONObject pending_jobs_group_data = new JSONObject();

				pending_jobs_group_data.put("jobs", _attention_jobs_data != null ? _attention_jobs_data : new ArrayList<JSONObject>());
				p_attention_deliveries.setData(pending_jobs_group_data, null, false);
				attention_jobs_updated = true;		// Mark downloads are updated!

				_attention_jobs_data = null;

			}	// end if: delivery panel found

			// Any pending deliveries?
			if(_pending_deliveries.size() > 0) {	// Deliveries waiting - pick first!

				// Only the first pending delivery is offered per update.
				final ASJobPanel pending_delivery = _pending_deliveries.get(0);

				SwingUtilities.invokeLater(new Runnable() { public void run() {

					// The job id is recorded as already asked about.
					_asked_pending_deliveries.add(pending_delivery.job.id);

					// Ask to download:
					ArrayList<ASButton> additional_buttons = null;

					// A configured save path is only used if it exists; then a Browse button is
					// added to choose somewhere else.
					String path_save_configured = ASCommon.getWorkspace().getSetting("path-save-configured");
					if(path_save_configured != null) {

						// Only use configured path if it exists
						if(!(new File(path_save_configured)).exists())
							path_save_configured = null;
						else { 

							ASButton b_browse = new ASButton("Browse..", ASGUI.COLOR_ACTION);
							b_browse.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
								com.ixtaro.gui.ASGUI.promptDownload(pending_delivery.job.id, pending_delivery.job.code, pending_delivery.job.size, com.ixtaro.common.ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null, null);
							}});

							additional_buttons = new ArrayList<ASButton>();
							additional_buttons.add(b_browse);

						}	// end if: path exists

					}	// end if: path save configured

					// Yes downloads to the configured path, or prompts for a location when there
					// is none.
					if(JOptionPane.YES_OPTION == ASOptionPane.showConfirmDialog(ASWindow.getWindow(), 
							"You have a new delivery '" + pending_delivery.job.code + "'(" + ASUtil.strFileSize(pending_delivery.job.size) + ") ready, download now?" + 
									(path_save_configured != null ? ("\n\nConfigured to be saved here: " + path_save_configured) : 
										("")) +

							(pending_delivery.job.description != null && 0 < pending_delivery.job.description.trim().length() ? ("\n\nMessage: " + pending_delivery.job.description) : "") ,
							"Delivery download", JOptionPane.YES_NO_CANCEL_OPTION, true, true, additional_buttons)) {

						if(path_save_configured != null) { 

							// Save to the configured path:
							ASGUI.download(new File(path_save_configured), pending_delivery.job.id, pending_delivery.job.code, ASCommon.getWorkspaceID(), ASCommon.getWorkspaceCode(), null, null);

						}
						else // No configured download. Ask user.
							ASGUI.promptDownload(pending_delivery.job.id, pending_delivery.job.code, pending_delivery.job.size, com.ixtaro.common.ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null, null);


					}	// end if: download this delivery

				}	});

			}	// end if: pending download found

			if(_pending_requests.size() > 0) {	// Requests pending - pick first!

				// Only the first pending upload request is offered per update.
				final ASJobPanel pending_request = _pending_requests.get(0);

				SwingUtilities.invokeLater(new Runnable() { public void run() {

					_asked_pending_deliveries.add(pending_request.job.id);

					// Ask to upload:
					if(JOptionPane.YES_OPTION == ASOptionPane.showConfirmDialog(ASWindow.getWindow(), 
							"You have a new upload request '" + pending_request.job.code + "'(" + ASUtil.strFileSize(pending_request.job.size) + ") ready, upload files now?" + 

							(pending_request.job.description != null && 0 < pending_request.job.description.trim().length() ? ("\n\nMessage: " + pending_request.job.description) : "") ,
							"Package download", JOptionPane.YES_NO_CANCEL_OPTION, true, true, null)) {


						// Yes opens the upload prompt for the request.
						ASGUI.promptUpload(pending_request.job.id, pending_request.job.code, com.ixtaro.common.ASCommon.getUserCode(), ASCommon.getWorkspaceID(), null);


					}	// end if: upload for this request

				}	});

			}	// end if: pending upload request found

		}
		else {		// No new downloads!

			// With no new attention jobs, the existing list refreshes itself.
			if(p_attention_deliveries != null && !attention_jobs_updated)
				p_attention_deliveries.updateJobQueuePanel(true);

		}	// end if: new download

		// Update ACL panel
		if(p_attention_acls != null) {

			// Any new ACLs?
			if(_attention_acls_data != null && _attention_acls_data.size() > 0) {

				// New ACLs replace the list content once, and the field is then cleared.
				if(_attention_acls_data != null && _attention_acls_data.size() > 0) {

					JSONObject pending_acls_group_data = new JSONObject();
					pending_acls_group_data.put("acls", _attention_acls_data != null ? _attention_acls_data : new ArrayList<JSONObject>());

					p_attention_acls.setData(pending_acls_group_data, null, false);
					_attention_acls_data = null;

					attention_acls_updated = true;

				}
				else
					p_attention_acls.setVisible(false);

			}
			else { 	// Refresh existing

				// With no new ACLs, the existing list refreshes itself.
				if(!attention_acls_updated)
					p_attention_acls.updateACLListPanel(true);

			}	// end if: new ACLs

		}

		// Update attention header frame panel.
		boolean attentions_visible = false;
		if(p_attention_deliveries != null) {

			// Each list shows only when it has entries; the holder shows if either does.
			p_attention_deliveries.setVisible(p_attention_deliveries.getJobCount() > 0);
			attentions_visible |= p_attention_deliveries.isVisible();

		}
		if(p_attention_acls != null) {

			p_attention_acls.setVisible(p_attention_acls.getACLCount() > 0);
			attentions_visible |= p_attention_acls.isVisible();

		}
		p_attentions.setVisible(attentions_visible);
		// Padding is added only when attentions show in the maximized view.
		p_attentions.setBorder(attentions_visible && isMaximized() ? BorderFactory.createEmptyBorder(6, 6, 6, 6) : null);

		// The view is rebuilt after a mode switch or an active toggle since the last update.
		boolean rebuildView = (getMode() != prev_mode || showActive() != prev_active);						// Mode or active toggle changed.


		// VIEW MODE CHANGE ******************
		if(rebuildView) {

			// Create container panel
			JLabel l = null;
			if(getMode() != MODE_FARM) {					// JOB views

				if(active) {			// Active jobs view on position
					// The active view sorts by position when no sort is set or when coming from
					// the finished view; the finished view always sorts newest date first.
					if(ASJobPanel.sort_by == null || !prev_active) { 		// No sorting or toggle view active!! Always start with position state.
						ASJobPanel.sort_by = "position";
						ASJobPanel.sort_ascending = true;
					}
				} 
				else {							// Finished jobs view on date
					ASJobPanel.sort_by = "date";
					ASJobPanel.sort_ascending = false;
				}

				// Always regenerate!
				entity_view = new ASPanel(new GridBagLayout());
				// A centered spinner holds the new view until updateJobs replaces it.
				l = ASWindow.addCenteredLabel(entity_view, "", ASGUI.getSpinnerIcon(), true, false);

				ASWindow.getWindow().repaintGUI();	

				// Entering a job view clears the text filter.
				fp_jobs.clear();
				regenerate = true;

			} 
			else {             		

				// On ENTER farm view
				if(ASClientPanel.sort_by == null) {
					// Farm defaults to sorting by ident, ascending.
					ASClientPanel.sort_by = "ident";
					ASClientPanel.sort_ascending = true;
				}

				entity_view = new ASPanel(new GridBagLayout());
				// A centered spinner shows until the servers arrive.
				entity_view.add(l = new ASLabel("", ASGUI.getSpinnerIcon(), SwingConstants.CENTER));
				l.setForeground(ASGUI.COLOR_TEXT);

				// Entering the farm view clears the server filter text.
				if(fp_servers != null)
					fp_servers.setText("");

				// Always regenerate!
				regenerate = true; 

			}	// end if: on enter mode ...

			if(entity_view != null) {
				entity_view.setBorder(null);																						// Remove to avoid bad graphics shown (attentions)
				entity_view.setOpaque(true);
				entity_view.setBackground(ASGUI.COLOR_BACKGROUND);

			}	// end if: mode change ...

			if(regenerate) { 

				// The new panel becomes the viewport. A height of 50 lets the layout weights, not
				// the content, size the scroll pane.
				sp_view.setViewportView(entity_view);
				sp_view.setMinimumSize(new Dimension(entity_view.getMinimumSize().width, 50));
				sp_view.setPreferredSize(new Dimension(entity_view.getPreferredSize().width, 50));

				if(entity_view instanceof JPanel) {

					JPanel p = (JPanel)entity_view;
					p.setAutoscrolls(false);
					// The horizontal scroll is snapped back to 0 on every resize.
					p.addComponentListener(new ComponentAdapter() {
						public void componentResized(ComponentEvent e) {
							if(sp_view.getHorizontalScrollBar().getValue() != 0)
								sp_view.getHorizontalScrollBar().setValue(0); // Disable
						}
					});

				}

			}	// end if: regenerate

		}	// end if: rebuild view

		// Update tab view
		updateTabArea(rebuildView || getVisibility() != getPrevVisibility());		// Get totals anyway


		// MODE HEADER ENTITY AREA
		if(p_jobs_header != null) { 

			// The job header shows for Transfers, Deliveries and Renders, and only when not
			// minimized.
			if(getMode() == MODE_TRANSFERS || getMode() == MODE_DELIVERIES || getMode() == MODE_RENDERS) { 		// Show job filter 

				if(fp_jobs != null)
					fp_jobs.updateFilterPanel();
				p_jobs_header.setVisible(!isMinimized());

			}
			else							
				p_jobs_header.setVisible(false);

		}
		if(p_servers_header != null) { 

			// The server header shows in farm mode, and only when not minimized.
			if(getMode() == MODE_FARM) {  

				if(fp_servers != null)
					fp_servers.updateFilterPanel();
				p_servers_header.setVisible(!isMinimized());

			}
			else							
				p_servers_header.setVisible(false);

		}

		// New job list data? Job view data is updated separately to avoid job view dimmer if NO UPDATE!
		boolean jobs_updated = false, jvp_updated = false;
		// Looked up once so the branches below and the final refresh use the same view.
		ASJobViewPanel jvp = getJobViewPanel();
		// The normal path: no rebuild, and not coming back from the minimized state, where the
		// previous visibility was 1.
		if(!rebuildView && (getVisibility() == getPrevVisibility() || getPrevVisibility() != 1)) {

			// Entering the minimized view stops entity polling, schedules the summary in
			// future(10), clears the cache and empties the list.
			if(getVisibility() != getPrevVisibility() && getVisibility() == 1) {

				// Entering minimized view: stop entity fetching, only fetch summary
				_date_reload_entities = null;
				_date_reload_queues = null;
				_date_reload_engines = null;
				_date_reload_minimized_summary = ASUtil.future(10);
				_date_provide_full_totals = null;
				ASEntityListRowBase.clearCache();
				entity_view.removeAll();

			}
			else {

				// Clear executing mode if existing
				if(b_executing_mode != null) {
					// Data arriving ends any mode button's executing state.
					b_executing_mode.setExecuting(false);
					b_executing_mode = null;
				}

				if(_jobs_data != null) {

					if(getMode() != MODE_FARM)   {

						// Update / generate new job list, will also remove stating message 
						int active_count = -1;
						if(getMode() == ASMonitorView.MODE_TRANSFERS) 
							active_count = _transfers_total;
						else if(getMode() == ASMonitorView.MODE_DELIVERIES)
							active_count = _deliveries_total;
						if(getMode() == ASMonitorView.MODE_RENDERS) 
							active_count = ASMonitorView._compute_total;	
						// The panels are rebuilt on a view rebuild or on the window's first data;
						// otherwise they are patched.
						updateJobs(_jobs_data, getMode() == ASMonitorView.MODE_MYJOBS ? _user_total : active_count, rebuildView || ASWindow._first_data);

					}

					jobs_updated = true;
					// Cleared so the same data is not applied twice.
					_jobs_data = null;											// Clear body

				}

				// Propagate to jobs - only if no new jobs delivered!
				if(!jobs_updated && (getMode() == ASMonitorView.MODE_MYJOBS || getMode() == ASMonitorView.MODE_TRANSFERS || getMode() == ASMonitorView.MODE_DELIVERIES || getMode() == ASMonitorView.MODE_RENDERS))				
					updateJobs(null, -1, false);

				// New job data?
				if(_job_data != null && jvp != null && jvp.id.equals(ASUtil.jsonGetString(_job_data, "id"))) {

					// Marked so the view is not reset with null data below.
					jvp_updated = true;																// Mark updated - so that view don't reset for this pushed job
					// The data is applied later on the event thread and only then cleared.
					SwingUtilities.invokeLater(new Runnable() { public void run() { 
						jvp.setData(_job_data, null, false); 
						_job_data = null;
					}	});

				}	// end if: new job data

				// Server data is applied only when the farm button exists and the view is not
				// minimized.
				if(b_farm != null && _servers_data != null && !isMinimized()) {

					updateServers(_servers_data);
					_servers_data = null;

				}

			}

		}	// end if: regular view
		else {					// View rebuilt or restored from minimized

			// Reset data fetching timers
			_date_reload_entities = null;
			// All polling deadlines are reset; the loads below set them again.
			_date_reload_queues = null;
			_date_reload_engines = null;
			_date_reload_minimized_summary = null;

			// A rebuild resets paging to position 0 with unknown totals.
			if(rebuildView)
				jpp.update(0, -1, -1);
			jpp.updatePaginationPanel();

			// Load entities unless minimized, then load summary only
			if(getVisibility() != 1) {		

				// Not minimized: entities load through the reload button's execute. Minimized:
				// only the summary loads.
				jobs_updated = true;
				getReloadButton().execute(new Runnable() { public void run() {
					loadEntities();
				}	});

			} 
			else 
				loadSummary();		// Minimized

		}	// end if: mode minimized and changed


		// An open view without new data gets a null refresh.
		if(jvp != null && !jvp_updated)
			jvp.setData(null, null, false);

		// Pagination panel
		jpp.setVisible(20 < jpp.getTotal() && fp_jobs.getText().length() == 0 && !active);
		// Paging shows only in the finished view, with no filter text and more than 20 jobs in
		// total. Example: 150 finished shows it; 15 hides it. Load More also needs more rows to
		// exist.
		if(b_load_more != null)
			b_load_more.setVisible(jpp.isVisible() && jpp.hasMore());

		// Show view panel again and queue panels if any:
		sp_view.setVisible(!isMinimized());

		// Reflect current mode/orientation with checkbox visibility. Enable based on dependent checked.
		cb_downloads.setVisible(getMode() == MODE_TRANSFERS);
		// Direction checkboxes belong to Transfers only.
		cb_uploads.setVisible(getMode() == MODE_TRANSFERS);
		rb_job_type_all.setVisible(getMode() == MODE_DELIVERIES);
		rb_job_type_deliveries.setVisible(getMode() == MODE_DELIVERIES);
		rb_job_type_requests.setVisible(getMode() == MODE_DELIVERIES);
		// Type radios belong to Deliveries only; Streams is also hidden for BYOS.
		rb_job_type_streams.setVisible(getMode() == MODE_DELIVERIES && !ASCommon.isBYOS());
		// The only ticked direction is disabled so it cannot be unticked. Example: direction 0
		// (downloads only) disables the downloads box.
		cb_downloads.setEnabled(getMode() == MODE_TRANSFERS && fp_jobs.getDirection() != 0);
		cb_uploads.setEnabled(getMode() == MODE_TRANSFERS && fp_jobs.getDirection() != 1);

		// Saved last so the next update compares against this state.
		prev_active = active;

	}	// end updateViewPanelChild






	/**
	 * Wrapper for holding queues, regardless of sorting.
	 *
	 */
	private class ASQueueContainerPanel extends ASPanel {

		private static final long serialVersionUID = 1L;

		public ASQueueContainerPanel(GridBagLayout gl) {
			super(gl);
		}

		/**
		 * Get all queue panels from view. 
		 * @return
		 */
		public ArrayList<ASJobQueuePanel> getQueuePanels() {

			// Only direct children are searched.
			ArrayList<ASJobQueuePanel> result = new ArrayList<ASJobQueuePanel>();
			Component[] current_components = this.getComponents();
			for(int idx = 0; idx < current_components.length; idx++) {
				Component c = this.getComponent(idx);
				if(c instanceof ASJobQueuePanel)
					result.add((ASJobQueuePanel)c);
			}
			return result;

		}	// end getQueuePanels

	}	// end ASQueueContainerPanel


}	// end ASMonitorView
