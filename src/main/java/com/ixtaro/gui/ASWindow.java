/*
 * Main application frame that switches between four modes (init, login, standard, workspace) and
 * rebuilds its central content whenever the mode or the focused workspace changes. A click on a
 * login account button or on the login button starts authentication: a stored session is resumed
 * or a browser login runs through ASAuth, then loggedIn fetches app data and workspacesUpdated
 * picks a workspace. setWorkspace authenticates against that workspace's backend, and
 * setWorkspaceAuthenticated loads its client and enters workspace mode. As the worker's
 * ASGUICallBack, the frame receives heartbeat and onClientData calls, stores shared results in
 * static fields under _data_lock, and updateWindow redraws them on the event dispatch thread.
 * Static fields hold the single frame, the current and previous mode, the active client and the
 * data that worker threads and Swing share.
 */
package com.ixtaro.gui;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASAuth;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASMetrics;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.gui.client.ASClientMetricsProgressBarUI;
import com.ixtaro.gui.client.ASClientStatusChangeDialog;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASHelpButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressBar;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASShowWebpageDialog;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.ASJobPanel;
import com.ixtaro.gui.job.common.ASQuickSubmitDialog;
import com.ixtaro.gui.settings.ASSettingsDialog;
import com.ixtaro.gui.user.ASAccountButton;
import com.ixtaro.gui.view.ASMonitorView;
import com.ixtaro.gui.view.ASWorkView;
import com.ixtaro.gui.view.common.ASView;
import com.ixtaro.gui.web.ASBrowserSession;
import com.ixtaro.worker.ASGUICallBack;
import com.ixtaro.worker.ASWorker;
import com.auth0.json.auth.UserInfo;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSeparatorUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.json.simple.JSONObject;

/**
 * Only one frame is live at a time: the constructor stores itself in _instance, and destroy or
 * windowClosed clears it. The frame handles actions from its own buttons, key strokes delegated by
 * its panels, and worker callbacks.
 */
public class ASWindow extends JFrame implements KeyListener, ActionListener, ASGUICallBack {

	private static final long serialVersionUID = -5670867507006104350L;

	/*
	 * Modes defining what logic and GUI to use
	 */
	public final static int MODE_NONE = -1;
	/**
	 * Starting mode; destroy also returns to it, and updateWindow rebuilds the content on every
	 * call while in this mode.
	 */
	public final static int MODE_INIT = 1;
	/**
	 * Shows the same centred login panel as MODE_INIT; in this mode Enter clicks the login button
	 * and Escape disposes the frame.
	 */
	public final static int MODE_LOGIN = 2;
	/**
	 * Monitor view only, with the worker polling every 10 seconds.
	 */
	public final static int MODE_STANDARD = 3;
	/**
	 * Work and monitor views in a split pane (or monitor only for support roles); the poll
	 * interval is 2 or 20 seconds.
	 */
	public final static int MODE_WORKSPACE = 4;

	/**
	 * Set by the constructor and cleared by destroy and windowClosed; getWindow returns it, so
	 * null means no frame exists.
	 */
	private static ASWindow _instance;

	public static String _installer_id;

	public static boolean _is_daemon;

	HashMap<String, String> pre_auth_headers = null;

	/**
	 * Non-null only while login() runs; a click on b_login while it is set cancels the login
	 * instead of starting one, and login's finally block resets it.
	 */
	private static ASAuth _auth;
	ASLabel l_login_logo, l_login_title;

	/**
	 * Holds one account button per stored user plus headings and a filler; hideShowLoginOptions
	 * walks its components to hide or focus them.
	 */
	ASPanel p_login_accounts;
	ASScrollPane sp_login_accounts;
	ASLabel l_login_proxy;
	ASCheckBox cb_legacy_login;
	ASButton b_login, b_copy_login_url, b_login_shutdown;
	ArrayList<org.json.simple.JSONObject> l_login_organizations;

	/**
	 * Exists only once workspace mode has built the split work/monitor layout; hasSplit tests it
	 * before any divider change.
	 */
	ASSplitPane sp_view;
	/**
	 * Both views are null in login mode; p_work also stays null when workspace mode shows the
	 * monitor only.
	 */
	public ASWorkView p_work;
	public ASMonitorView p_monitor;

	/**
	 * Static, so worker callbacks and static helpers see the same client as the frame; assigned
	 * only through setClient.
	 */
	private static ASClient _client;
	/**
	 * Connection state last seen; heartbeat compares it with the client's current state and
	 * redraws once on each change.
	 */
	private static boolean _client_connected; // Saved status on connection

	/**
	 * Guards the static data fields below between onClientData, which writes them, and
	 * updateWindow, which reads them.
	 */
	public static Object _data_lock = new Object();
	/**
	 * Process info from the latest client data, kept only for non-standard roles; updateWindow
	 * shows its engine code in the status bar.
	 */
	public static org.json.simple.JSONObject _process_data;
	/**
	 * Status reported by the server; when non-null it takes precedence over the client's own
	 * status for the enable toggle.
	 */
	public static String _server_status;
	/**
	 * True until a workspace has data; zeroData resets it under the lock and updateWindow clears
	 * it after a workspace redraw.
	 */
	public static boolean _first_data = true;
	/**
	 * Set when workspace views are rebuilt; the next workspace redraw then re-applies the split
	 * layout and updates the work view, and clears it.
	 */
	public static boolean _views_visibility_changed = false;
	/**
	 * Forces updateWindow to rebuild the content even when the mode has not changed, so a
	 * workspace switch within workspace mode still gets fresh views.
	 */
	public static boolean _workspace_changed = false;
	/**
	 * True while updateWindow runs; onClientData skips its own redraw while it is set.
	 */
	public static boolean _window_is_updating = false;
	/**
	 * When true, exit asks for an extra confirmation before closing.
	 */
	public static boolean _has_active_jobs;

	public static boolean _tip_send_put_default_share = false;
	public static boolean _notified_migrated_v3 = false;

	/**
	 * While true, heartbeat and onClientData return at once without touching data or views.
	 */
	public static boolean _pause_updates = false;

	/**
	 * updateWindow rebuilds the content when this differs from _prev_mode, then copies the mode it
	 * built into _prev_mode.
	 */
	private static int _mode = MODE_INIT;
	private static int _prev_mode = MODE_NONE;
	/**
	 * Custom window decoration; setTitle forwards to it and shade starts its overlay below its
	 * height.
	 */
	ASWindowDecoration wd;

	/**
	 * Shows issues gathered from client data; onClientData fills it, or hides it when no issues
	 * remain.
	 */
	public ASNotificationPanel l_issues;
	/**
	 * Shared notification panel reached through getNotificationPanel; updateWindow hides it at the
	 * start of each redraw.
	 */
	public ASNotificationPanel l_notification;
	/**
	 * Banner shown by updateWindow when the workspace client has lost its connection.
	 */
	ASLabel l_connection_lost;
	ASPanel p_content;

	JMenuBar menubar;
	JMenu m_file;
	JMenuItem mi_file_close;

	ASLabel l_init;

	ASPanel p_toolbar;
	ASPanel p_worktabs;
	ASLabel l_speed_download, l_speed_upload;
	ASLabel l_executing;
	ASWorkspaceButton b_workspace;
	ASButton b_enable_client;
	ASAccountButton b_account;

	public ASButton b_back;

	ASPanel p_gpu_and_vram;
	ASPanel p_cpu_and_mem;
	ASProgressBar pb_load, pb_mem, pb_gpu_load, pb_gpu_mem;
	public ASPanel p_main;
	JComponent component_view;
	JComponent _glass_pane;

	/**
	 * Time of the last mouse movement inside this frame; isUserActive compares it with the current
	 * time.
	 */
	Date date_user_activity;
	/**
	 * Global AWT listener kept in a field so windowClosed can unregister it from the toolkit.
	 */
	private AWTEventListener user_activity_mouse_listener;

	ASPanel p_monitor_statusbar;
	ASPanel p_statusbar;

	// Names of missing icons already reported
	static Set<String> _printed_stacktraces_missing_icons = new HashSet<String>();

	/** Horizontal space add on, derived from window width */
	public static int _space_addon = 0;

	/**
	 * Create the main window
	 * 
	 * @param initial_mode
	 *            mode to enter once shown, -1 for none
	 */
	public ASWindow(final int initial_mode) {
		// Fields with initialisers are set after this call, and the layout below depends on them.
		super();
		// Published first, so static accessors such as getWindow return this frame from here on.
		_instance = this;
		date_user_activity = null;

		// Resets _first_data under the data lock so the first client data after a new frame counts
		// as initial data.
		zeroData();

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.insets = new Insets(0, 0, 0, 0);

		p_content = ASDialog.createContentPanel(getContentPane());
		getContentPane().addKeyListener(this);

		// The decoration gets the content panel with full-width constraints and a small vertical
		// weight; the banners below reuse this constraint object.
		c.weightx = 100;
		c.weighty = (double) 1;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.wd = ASWindowDecoration.apply(this, p_content, c);
		// Has to come after wd is assigned, because the overridden setTitle forwards to the
		// decoration.
		setTitle(getTitle());
		// Negative horizontal insets make the banners extend two pixels past each side of the
		// content panel.
		c.insets = new Insets(0, -2, 0, -2);

		// Hidden until updateWindow finds a disconnected workspace client.
		l_connection_lost = new ASLabel(
				"Connection to ixtaro were lost, please check your network connection or get an status update at https://support.vendor.example",
				ASGUI.getLoaderIcon());
		ASGUI.setComponentFont(l_connection_lost, null, Font.BOLD, -1);
		l_connection_lost.setOpaque(true);
		l_connection_lost.setBackground(ASGUI.COLOR_ACTION_DISABLED);
		l_connection_lost.setVisible(false);
		p_content.add(l_connection_lost, c);

		// The panel is given p_content as its parent container; onClientData shows or hides it.
		l_issues = new ASNotificationPanel(p_content);
		l_issues.setToolTipText("Issues dected by ixtaro that needs to be attended!");
		l_issues.setVisible(false);
		p_content.add(l_issues, c);

		l_notification = new ASNotificationPanel(p_content);
		l_notification.setVisible(false);
		p_content.add(l_notification, c);

		c.insets = new Insets(0, 0, 0, 0);
		// The toolbar starts hidden; updateWindow shows it only in standard or workspace mode,
		// unless the IXTARO_DISABLE_HEADER environment flag is set.
		p_content.add(createToolbar(), c); // Top toolbar
		p_toolbar.setVisible(false);

		// Main content holder
		p_main = new ASPanel();
		p_main.setOpaque(false);
		p_main.addKeyListener(this);
		p_main.add(new ASLabel(""));
		// A vertical weight of 100 against 1 for the banners and bars gives almost all spare
		// height to the main area; updateWindow replaces its placeholder label with the mode's
		// view.
		c.weighty = (double) 100;
		c.insets = new Insets(0, 0, 0, 0);
		p_content.add(p_main, c);

		c.weighty = (double) 1;
		// A grid height of 0 equals GridBagConstraints.REMAINDER, so the status bar is the last
		// row.
		c.gridheight = 0; // Last
		c.insets = new Insets(2, 0, 0, 0);
		p_content.add(createStatusbar(), c);

		// The monitor status bar is built here but not added to the frame; updateWindow hands it
		// to each new ASMonitorView.
		this.createMonitorStatusbar();

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int min_width = 800, min_height = 300;
		int max_width = (int) d.getWidth();
		int max_height = (int) d.getHeight();
		// Both ratios are at most 1, so each side becomes 70% of the screen, capped at the screen
		// size. For a 1920x1080 screen this gives 1344x756, centred at (288, 162).
		double rw = .7;
		double rh = .7;
		int w_abs = Math.min(max_width,
				(int) (rw <= 1 ? d.getWidth() * rw : rw));
		int h_abs = Math.min(max_height,
				(int) (rh <= 1 ? d.getHeight() * rh : rh));

		super.setSize(w_abs, h_abs);
		int pos_x = (int) Math.min(max_width - 20, (d.getWidth() - w_abs) / 2);
		int pos_y = Math.min(max_height - 20, (int) ((d.getHeight() - h_abs) / 2));
		super.setLocation(pos_x, pos_y);
		// The frame cannot shrink below 800x300 whatever the screen size.
		this.setMinimumSize(new Dimension(min_width, min_height));
		if (ASCommon.isDEBUG())
			ASCommon.debug(
					"ASWindow(); min_width: " + min_width + ", min_height: "
							+ min_height + ", max_width: " + max_width
							+ ", max_height: " + max_height + ", "
							+ "w_abs: " + w_abs + ", h_abs: " + h_abs + ", "
							+ "pos_x: " + pos_x + ", pos_y: " + pos_y);

		// Closing is left to windowClosing, which either keeps the app running in the tray or asks
		// before exiting.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// On macOS a quit request then closes all windows, so it goes through windowClosing as
		// well.
		if (ASUtil.getOS().equalsIgnoreCase("mac"))
			System.setProperty("apple.eawt.quitStrategy",
					"CLOSE_ALL_WINDOWS");

		this.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent arg0) {
			}

			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {
			}

			@Override
			public void windowIconified(WindowEvent arg0) {
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				// With a tray icon the app stays running: the user is told once per account where
				// it went, stored under the informed-trayminimise setting, and the frame is closed
				// with the token kept. Without a tray, closing means exit(), which asks for
				// confirmation.
				if (ASGUI._tray != null) {
					// The notice is skipped in login mode.
					if (getMode() != MODE_LOGIN) {
						String str_tray = "system tray";
						if (ASUtil.isMac())
							str_tray = "the menubar";
						if (ASCommon.isLoggedIn()
								&& !ASCommon.getUser().getBoolSetting(
										"informed-trayminimise", false)) {
							ASOptionPane.showMessageDialog(getWindow(),
									"ixtaro desktop app will continue to run in "
											+ str_tray
											+ " and be able to transfer files."
											+ "\n\nTo exit application, click the logout button in top right corner.",
									"Close");
							ASCommon.getUser().setSetting(
									"informed-trayminimise", true);
						}
					}
					// false keeps the stored token, so the account button can resume the session
					// later.
					close(false);
				} else {
					exit();
				}
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
				ASCommon.info("ixtaro main window were closed...");
				// Removing the global listener stops the toolkit from calling into a disposed
				// frame; clearing _instance lets showWindow create a new one.
				if (user_activity_mouse_listener != null) {
					Toolkit.getDefaultToolkit().removeAWTEventListener(
							user_activity_mouse_listener);
					user_activity_mouse_listener = null;
				}
				ASWindow._instance = null;
			}
		});
		this.addComponentListener(new ComponentListener() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				// Integer division gives one extra unit per full 1000 pixels of width: 999 gives
				// 0, 1344 gives 1, 2560 gives 2.
				ASWindow._space_addon = getWidth() / 1000;
			}

		});

		// Track user mouse activity within this window
		this.user_activity_mouse_listener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				// The toolkit listener sees motion events from every window of the application, so
				// only events whose source lies in this frame count as activity.
				if (!(event instanceof MouseEvent))
					return;
				MouseEvent me = (MouseEvent) event;
				int id = me.getID();
				if (id == MouseEvent.MOUSE_MOVED
						|| id == MouseEvent.MOUSE_DRAGGED) {
					Object src = me.getSource();
					if (!(src instanceof Component))
						return;
					Window w = (src instanceof Window) ? (Window) src
							: SwingUtilities
									.getWindowAncestor((Component) src);
					// Motion over dialogs or other frames is ignored.
					if (w != ASWindow.this)
						return;
					if (ASCommon.isDEV())
						System.out.print("^");
					date_user_activity = ASUtil.now();

					// Each motion event also tells the client that the UI is alive.
					if (getClient() != null)
						getClient().uiAlive(); // Signal UI activity to client

				}
			}
		};
		// The mask limits delivery to mouse motion events, so moved and dragged are the only IDs
		// that reach the handler.
		Toolkit.getDefaultToolkit().addAWTEventListener(
				user_activity_mouse_listener, AWTEvent.MOUSE_MOTION_EVENT_MASK);

		p_content.setOpaque(true);
		p_content.setBackground(ASGUI.COLOR_BACKGROUND_WINDOW);

		// Deferred to the event queue, so the first redraw runs after the constructor has
		// finished. The frame is shown with its init content before the initial mode is applied.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				updateWindow(true);
				for (int i = 0; i < ASCLICommon._argv.length; i++)
					;
				ASCommon.info("ixtaro(r) Desktop App v " + ASCommon.VERSION
						+ " by Alex Example, Example Software AB (https://www.vendor.example) launched (args: "
						+ ASUtil.strList(ASCLICommon._argv) + ")!");
				setVisible(true);
				// -1 (MODE_NONE) keeps the init view. MODE_STANDARD goes through loggedIn, which
				// fetches app data and selects a workspace; any other mode is set directly.
				if (initial_mode > -1) {
					if (initial_mode == ASWindow.MODE_STANDARD)
						ASWindow.getWindow()
								.loggedIn(null);
					else
						setMode(initial_mode);
				}
			}
		});

		// Install key dispatcher to catch and handle key events, to ensure
		// actions to gets priority before text components
		KeyboardFocusManager manager = KeyboardFocusManager
				.getCurrentKeyboardFocusManager();
		// A key event dispatcher sees each key event before the focused component does, so
		// ctrl/meta shortcuts reach the views first.
		manager.addKeyEventDispatcher(new KeyDispatcher());
		ASCommon.info("Created ixtaro main window");
	}

	/**
	 * @return Current client,
	 */
	public ASClient getClient() {
		return ASWindow._client;
	}

	/**
	 * Set client to use, might be null if shutting down/logging out
	 * 
	 * @param client
	 *            client to set or null to reset
	 */
	public void setClient(ASClient client) {
		ASCommon.debug("ASWindow::setClient(" + client + ")");
		// The connection state is captured at assignment, so heartbeat reacts only to later
		// changes.
		ASWindow._client = client;
		if (client != null)
			_client_connected = client.isConnected();
		else
			_client_connected = false;
	}

	/**
	 * Trig data poll in client
	 */
	public void trigClientPoll() {
		ASCommon.debug("ASWindow::trigDataPoll()");
		// A delay of 0 asks the client to poll right away, so a new mode's whatToFetch takes
		// effect without waiting a full interval.
		if (this.getClient() != null)
			this.getClient().schedulePoll(0);
	}

	@Override
	public void setTitle(String title) {
		// The custom decoration draws its own title, so every title change has to reach it as well
		// as the frame.
		super.setTitle(title);
		wd.setTitle(title);
	}

	/**
	 * Builds a 30x30 hover-aware icon button with a bottom border in the OK colour. It is returned
	 * hidden, so callers must make it visible, and the tooltip is wrapped in html so it may
	 * contain markup.
	 */
	public static ASButton createAdminButton(String label, String icon_basename,
			String tooltip, ActionListener al) {
		ASButton result = new ASButton(label, ASGUI.getMatIcon(icon_basename));
		result.setRolloverIcon(ASGUI.getMatIconHover(icon_basename));
		result.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_OK));
		result.setBackground(ASGUI.COLOR_BACKGROUND);
		result.setBackgroundHovered(ASGUI.COLOR_BACKGROUND_HOVERED);
		ASGUI.setComponentDimensions(result, 30, 30);
		result.addActionListener(al);
		result.setVisible(false);
		result.setBorderPainted(false);
		result.setCursor(new Cursor(Cursor.HAND_CURSOR));
		result.setToolTipText("<html>" + tooltip + "</html>");
		return result;
	}

	/**
	 * Builds a single toolbar row: the workspace button fixed at 225 px, a work-tabs panel taking
	 * all spare width (later passed to ASWorkView), the hidden client enable toggle, and the
	 * account button ending the row.
	 */
	private ASPanel createToolbar() {
		this.p_toolbar = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 0, 0, 1);
		c.anchor = GridBagConstraints.BASELINE;
		c.weighty = (double) 100;
		this.b_workspace = new ASWorkspaceButton(false);
		this.b_workspace.addActionListener(this);
		ASGUI.setComponentDimensions(b_workspace, 225,
				b_workspace.getPreferredSize().height);
		this.p_toolbar.add(this.b_workspace, c);

		c.insets = new Insets(1, 0, 0, 1);
		c.weightx = 100;
		this.p_toolbar.add(this.p_worktabs = new ASPanel(new GridBagLayout()),
				c);

		c.fill = GridBagConstraints.NONE;

		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = (double) 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		// The toggle stays hidden until updateWindow finds a BYOS setup with at least one client.
		this.b_enable_client = new ASButton(ASGUI.getIxtaroIcon("switch_off"));
		b_enable_client.addActionListener(this);
		b_enable_client.setTransparentBackground(true, false);
		b_enable_client.setFocusPainted(false);
		b_enable_client.setVisible(false);
		c.weightx = (double) 1;
		this.p_toolbar.add(this.b_enable_client, c);

		c.gridwidth = GridBagConstraints.REMAINDER;
		this.b_account = new ASAccountButton();
		ASGUI.setComponentDimensions(b_account, 300,
				b_account.getPreferredSize().height);
		this.p_toolbar.add(this.b_account, c);

		return this.p_toolbar;
	}

	/**
	 * The status bar holds only the executing label and a filler; it starts hidden, and
	 * updateWindow shows it in workspace mode while process data is present.
	 */
	private ASPanel createStatusbar() {
		p_statusbar = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 5, 1, 5);
		this.l_executing = new ASLabel(ASGUI.getSpinnerIcon());
		ASGUI.setComponentFont(this.l_executing, ASGUI.getFontName(Font.BOLD),
				Font.PLAIN, -2);
		p_statusbar.add(this.l_executing, c);

		// Filler occupying the remaining width
		c.insets.left = 1;
		// The filler's weight of 1000 takes all spare width, pushing the executing label to the
		// left edge.
		c.weightx = (double) 1000;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_statusbar.add(new ASLabel(""), c);
		p_statusbar.setVisible(false);
		return p_statusbar;
	}

	/**
	 * The download and upload labels are followed by two hidden two-row panels, CPU/MEM and
	 * GPU/VRAM. updateWindow shows these panels only when client metrics are found and fills in
	 * their values.
	 */
	private ASPanel createMonitorStatusbar() {
		p_monitor_statusbar = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 5, 1, 5);

		// The text stays empty while the speed is zero or unknown, so only the arrow icon shows.
		this.l_speed_download = new ASLabel("",
				ASGUI.getMatIcon("arrow_downward"), ASGUI.COLOR_TEXT_SUBTLE);
		ASGUI.setComponentFont(l_speed_download, null, Font.PLAIN, -1);
		l_speed_download.setToolTipText("The current download speed");
		l_speed_download.setForeground(ASGUI.COLOR_INACTIVE);

		p_monitor_statusbar.add(l_speed_download, c);

		this.l_speed_upload = new ASLabel("",
				ASGUI.getMatIcon("arrow_upward"), ASGUI.COLOR_TEXT_SUBTLE);
		l_speed_upload
				.setToolTipText("The current upload speed");
		ASGUI.setComponentFont(l_speed_upload, null, Font.PLAIN, -1);

		p_monitor_statusbar.add(l_speed_upload, c);

		this.p_cpu_and_mem = new ASPanel(new GridBagLayout());
		GridBagConstraints c_cpu_and_mem = ASGUI
				.createDefaultGridbagconstraints();
		c_cpu_and_mem.insets = new Insets(0, 0, 0, 0);
		c_cpu_and_mem.gridwidth = GridBagConstraints.REMAINDER;
		c_cpu_and_mem.weightx = 100;
		c_cpu_and_mem.weighty = 50;
		// The bars use a 0..100 range, so percentage metrics are set directly with a cast to int.
		this.pb_load = new ASProgressBar(0, 100);
		pb_load.setString("");
		pb_load.setStringPainted(true);
		pb_load.setOpaque(false);
		pb_load.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		pb_load.setBorderPainted(false);
		pb_load.setUI(new ASClientMetricsProgressBarUI(pb_load,
				new Color(17, 97, 47), new Color(17, 97, 47), "CPU"));
		ASGUI.setComponentFont(pb_load, 2, -1, -2);
		pb_load.setToolTipText("Current CPU load @ " + ASUtil.getHostname());
		ASGUI.setComponentDimensions(pb_load, 100, 16);
		p_cpu_and_mem.add(this.pb_load, c_cpu_and_mem);

		// After the first bar ends its row, REMAINDER height puts the memory bar in the last row,
		// stacking the two bars.
		c_cpu_and_mem.gridheight = GridBagConstraints.REMAINDER;
		this.pb_mem = new ASProgressBar(0, 100);
		pb_mem.setString("");
		pb_mem.setStringPainted(true);
		pb_mem.setOpaque(false);
		pb_mem.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		pb_mem.setBorderPainted(false);
		pb_mem.setUI(new ASClientMetricsProgressBarUI(pb_mem, new Color(30,
				65, 123), new Color(120, 65, 123), "MEM"));
		ASGUI.setComponentFont(pb_mem, 2, -1, -2);
		pb_mem.setToolTipText("Current Memory usage @ " + ASUtil.getHostname());
		ASGUI.setComponentDimensions(pb_mem, 100, 16);
		p_cpu_and_mem.add(this.pb_mem, c_cpu_and_mem);

		p_cpu_and_mem.setVisible(false);
		p_monitor_statusbar.add(p_cpu_and_mem, c);

		this.p_gpu_and_vram = new ASPanel(new GridBagLayout());
		GridBagConstraints c_gpu_and_vram = ASGUI
				.createDefaultGridbagconstraints();
		c_gpu_and_vram.insets = new Insets(0, 0, 0, 0);
		c_gpu_and_vram.gridwidth = GridBagConstraints.REMAINDER;
		c_gpu_and_vram.weightx = 100;
		c_gpu_and_vram.weighty = 50;
		this.pb_gpu_load = new ASProgressBar(0, 100);
		pb_gpu_load.setString("");
		pb_gpu_load.setStringPainted(true);
		pb_gpu_load.setOpaque(false);
		pb_gpu_load.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		pb_gpu_load.setBorderPainted(false);
		pb_gpu_load.setUI(new ASClientMetricsProgressBarUI(pb_gpu_load,
				new Color(65, 108, 108), new Color(65, 108, 108), "GPU"));
		ASGUI.setComponentFont(pb_gpu_load, 2, -1, -2);
		pb_gpu_load.setToolTipText("Current GPU load @ " + ASUtil.getHostname());
		ASGUI.setComponentDimensions(pb_gpu_load, 100, 16);
		p_gpu_and_vram.add(this.pb_gpu_load, c_gpu_and_vram);

		c_gpu_and_vram.gridheight = GridBagConstraints.REMAINDER;
		this.pb_gpu_mem = new ASProgressBar(0, 100);
		pb_gpu_mem.setString("");
		pb_gpu_mem.setStringPainted(true);
		pb_gpu_mem.setOpaque(false);
		pb_gpu_mem.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
		pb_gpu_mem.setBorderPainted(false);
		pb_gpu_mem.setUI(new ASClientMetricsProgressBarUI(pb_gpu_mem,
				new Color(123, 65, 123), new Color(246, 65, 123), "VRAM"));
		ASGUI.setComponentFont(pb_gpu_mem, 2, -1, -2);
		pb_gpu_mem.setToolTipText("Current Video Memory usage @ "
				+ ASUtil.getHostname());
		ASGUI.setComponentDimensions(pb_gpu_mem, 100, 16);
		// Setting REMAINDER width on the outer constraints makes the GPU panel the last cell of
		// the status bar row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_gpu_and_vram.add(this.pb_gpu_mem, c_gpu_and_vram);

		this.p_gpu_and_vram.setVisible(false);
		p_monitor_statusbar.add(p_gpu_and_vram, c);

		return p_monitor_statusbar;
	}

	/**
	 * Looks for logo_dark.png under the configuration directory in a folder named after the
	 * current workspace ID. Returns null when there is no such file, so callers must handle a
	 * missing logo.
	 */
	public static ImageIcon getASLogo() {
		// Use custom logo if exists:
		File f_dest = new File(ASCommon.getConfDir() + File.separator
				+ ASCommon.getWorkspaceID() + File.separator + "logo_dark.png");
		if (f_dest.exists())
			return new ImageIcon(f_dest.getAbsolutePath());
		return null;
	}

	/**
	 * Builds a button for a stored account whose action tries to resume that session. A token with
	 * no user info is refreshed once with the refresh token and the new tokens are stored. If
	 * there is still no user info, the token belongs to another email, or storing the logged-in
	 * user fails, a browser login starts with the email pre-filled. Otherwise app data is fetched,
	 * changed share or employee counts are stored, and loggedIn runs.
	 */
	private ASAccountButton createLoginAccountButton(ASUser user,
			boolean enabled) {
		return new ASAccountButton(user, new ASRunnable() {

			@Override
			public Object run(Object o) {
				// The runnable's argument is the clicked button, which stays visible while the
				// other login options hide.
				hideShowLoginOptions(true, ((ASAccountButton) o));
				String token = user.getToken();
				if (token != null) {
					com.auth0.json.auth.UserInfo user_info = ASAuth
							.getUserInfo(token);
					if (user_info == null) {
						ASCommon.warning("Authentication token has expired");
					}

					if (user_info == null && user.getRefreshToken() != null) {
						ASCommon.warning(
								"Attempting to fetch a new token using refresh token...");
						JSONObject token_data = ASAuth.obtainTokenData(user.getRefreshToken());
						if (token_data != null) {
							String new_token = ASUtil.jsonGetString(token_data, "access_token");
							ASCommon.debug("Successfully obtained new token using refresh token, storing.");
							user.setToken(new_token);
							// The previous refresh token is kept, because setWorkspace sends it as
							// prev_refresh_token to workspace backends.
							user.setPrevRefreshToken(user.getRefreshToken());
							user.setRefreshToken(ASUtil.jsonGetString(token_data, "refresh_token"));
							try {
								user.store();
							} catch (IxtaroException e) {
								ASCommon.warning(e);
							}
							user_info = ASAuth.getUserInfo(new_token);
						}
					}

					if (user_info == null) {
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
								"Session expired, please login again.");
						// The email hint lets hideShowLoginOptions focus this account again, and
						// the browser login can start with it.
						ASAuth.setEmailHint(user.getCode());
						hideShowLoginOptions(false, null);
						ASWindow.initiateLogin();
					} else {
						String email = (String) user_info.getValues().get("email");
						// A null email from the user info also fails this comparison, so such a
						// token is cleared as well.
						if (!user.getCode().equalsIgnoreCase(email)) {
							ASWindow.getNotificationPanel()
									.showNotification(ASLogRecord.WARNING,
											"Previous token user '" + email
													+ "' does not correspond to user - '"
													+ user.getCode()
													+ "', have to login again...");
							user.setToken(null);
							try {
								user.store();
							} catch (IxtaroException e) {
								ASCommon.warning(e);
							}
							ASAuth.setEmailHint(user.getCode());
							hideShowLoginOptions(false, null);
							ASWindow.initiateLogin();
						} else {

							// Try load app-data
							JSONObject app_data = ASGUI.getAppData(true,
									user.getCode(),
									ASRESTOptions
											.tokenAuthenticated(user.getToken()));
							if (app_data == null) {
								ASOptionPane.showMessageDialog(null,
										"Failed to fetch user data from ixtaro, lease try again later. Check the current backend status at https://support.vendor.example and reach if the problem persists, reach out to "
												+ ASCommon.SUPPORT_EMAIL
												+ " to get a status update.",
										"Auth", ASOptionPane.ERROR_MESSAGE);
								return null;
							}
							// Each count is stored only when it changed; a failed store is logged
							// and the resume continues.
							int share_count = ASUtil.jsonGetInt(app_data, "share_count");
							if (share_count != user.getShareCount()) {
								user.setShareCount(share_count);
								try {
									user.store();
								} catch (IxtaroException e) {
									ASCommon.warning(e);
								}
							}
							int employee_count = ASUtil.jsonGetInt(app_data, "employee");
							if (employee_count != user.getEmployeeCount()) {
								user.setEmployeeCount(employee_count);
								try {
									user.store();
								} catch (IxtaroException e) {
									ASCommon.warning(e);
								}
							}
							try {
								// setUser can throw; the catch falls back to a browser login
								// instead of entering the session.
								ASCommon.setUser(user);
								ASCommon.debug("Logged in as '"
										+ ASCommon.getUserCode()
										+ "'(token: "
										+ ((ASCommon.getUser().getToken() != null) ? ASAuth
												.obfuscateToken(token)
												: "-") + ")");
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
										"Successfully resumed previous session as user '" + ASCommon.getUserCode() + "'");
								ASWindow.getWindow()
										.loggedIn(null);
							} catch (IxtaroException e) {
								ASCommon.warning(e);
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "Could not store logged in user '" + user.getCode() + "', retrying login! Details: " + e);
								ASAuth.setEmailHint(user.getCode());
								hideShowLoginOptions(false, null);
								ASWindow.initiateLogin();
							}
						}
					}
				} else {
					ASWindow.getNotificationPanel()
							.showNotification(ASLogRecord.WARNING,
									"No credentials available for '"
											+ user.getCode()
											+ "', please login again");
					ASAuth.setEmailHint(user.getCode());
					hideShowLoginOptions(false, null);
					ASWindow.initiateLogin();
				}
				return null;
			}
		}, enabled);
	}

	/**
	 * Shows or hides the login options on the event thread. Without an explicit focus button, the
	 * account button whose email matches the stored email hint is picked. The focus button stays
	 * visible; every other one is re-enabled and visible only when hide is false. The resolved
	 * button, possibly null, is returned so actionPerformed can run the login through it.
	 */
	private ASAccountButton hideShowLoginOptions(boolean hide,
			ASAccountButton b_focus) {
		ASCommon.debug("hideShowLoginOptions(" + hide + "," + b_focus + ")");
		if (b_focus == null && ASAuth.getEmailHint() != null) {
			for (Component comp : p_login_accounts.getComponents())
				if (comp instanceof ASAccountButton) {
					ASAccountButton ab = (ASAccountButton) comp;
					if (ab.getEmail()
							.equalsIgnoreCase(ASAuth.getEmailHint())) {
						b_focus = ab;
						break;
					}
				}
		}
		final ASAccountButton b_focus_ = b_focus;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The login button is highlighted while options are hidden or an account has
				// focus; otherwise it takes the brand colour.
				b_login.setBackground(hide || b_focus_ != null ? ASGUI.COLOR_BACKGROUND_HIGHLIGHTED
						: ASGUI.COLOR_IXTARO);
				for (Component comp : p_login_accounts.getComponents()) {
					if (comp == b_focus_) {
						comp.setVisible(true);
					} else {
						comp.setEnabled(true);
						comp.setVisible(!hide);
					}
				}
				l_login_proxy.setVisible(!hide);
				cb_legacy_login.setVisible(!hide);
			}
		});
		return b_focus;
	}

	/**
	 * Builds the fixed 560x385 login card painted over a background image. Stored users with no
	 * employee count, no share count and no support role go into a delivery list of disabled
	 * buttons, with anonymous users left out; all others get enabled buttons. Below them come the
	 * login button, a hidden copy-URL button and a row of proxy, legacy-login, version and quit
	 * controls.
	 */
	private JPanel createLoginPanel() {
		ASPanel p = new ASPanel(new GridBagLayout()) {

			@Override
			protected void paintComponent(Graphics g) {
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				ImageIcon login_box_image = ASGUI.getIxtaroImage("login_box");
				g.drawImage(login_box_image.getImage(), 0, 0, null);
				super.paintComponent(g);
			}

			@Override
			public Dimension getSize(Dimension rv) {
				return new Dimension(560, 385);
			}

			public Dimension getMinDimension() {
				return new Dimension(560, 385);
			}
		};
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		p.setOpaque(false);
		ASGUI.setComponentDimensions(p, 560, 385);
		final int PADDING = 30;
		c.insets = new Insets(PADDING, PADDING, 1, PADDING);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		ArrayList<ASUser> share_accounts = new ArrayList<ASUser>();
		ArrayList<ASUser> delivery_accounts = new ArrayList<ASUser>();
		for (ASUser user : ASWorker.getWorker().getUsers()) {
			if (user.getEmployeeCount() == 0 && user.getShareCount() == 0 && !user.isSupport()) {
				if (!user.isAnonymous())
					delivery_accounts.add(user);
			} else
				share_accounts.add(user);
		}
		p.add(ASGUI.createFormPanel(
				l_login_title = new ASLabel(share_accounts.size() > 0 ? "Continue as:"
						: "Never logged in"),
				Integer.MAX_VALUE,
				new ASHelpButton("desktop-app")), c);
		ASGUI.setComponentFont(l_login_title, null, -1, 3);

		this.p_login_accounts = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.weightx = 100;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		// Most recent login first; a missing login date counts as time 0 and sorts last, and two
		// never-logged-in users sort by code. Example: B today, A yesterday, C never gives B, A,
		// C.
		Comparator<ASUser> cmp = new Comparator<ASUser>() {
			@Override
			public int compare(ASUser o1, ASUser o2) {
				Date l1 = (o1.getLoggedIn() != null) ? o1.getLoggedIn()
						: new Date(0);
				Date l2 = (o2.getLoggedIn() != null) ? o2.getLoggedIn()
						: new Date(0);
				if (l1.getTime() == 0 && l2.getTime() == 0)
					return o1.getCode().compareTo(o2.getCode());
				return l2.compareTo(l1);
			}
		};
		Collections.sort(share_accounts, cmp);
		for (ASUser user : share_accounts)
			p_login_accounts.add(createLoginAccountButton(user, true), c2);
		if (delivery_accounts.size() > 0) {
			Collections.sort(delivery_accounts, cmp);
			c2.insets = new Insets(10, 0, 0, 0);
			p_login_accounts.add(
					new ASLabel(
							"Delivery client accounts (no share access):",
							ASGUI.COLOR_TEXT_DISABLED),
					c2);
			for (ASUser user : delivery_accounts) {
				p_login_accounts.add(createLoginAccountButton(user, false), c2);
			}
		}
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		// A filler with vertical weight keeps the account buttons packed at the top of the scroll
		// area.
		p_login_accounts.add(new ASLabel(), c2);

		c.insets = new Insets(15, PADDING, 1, PADDING);
		p.add(this.sp_login_accounts = new ASScrollPane(p_login_accounts,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);
		// The account list is fixed at 210 px high and scrolls vertically when it is longer.
		ASGUI.setComponentDimensions(sp_login_accounts,
				sp_login_accounts.getPreferredSize().width, 210);
		sp_login_accounts.setOpaque(false);
		sp_login_accounts.getViewport().setOpaque(false);
		sp_login_accounts.setAlignmentY(Component.TOP_ALIGNMENT);
		sp_login_accounts.setBorder(BorderFactory.createEmptyBorder());

		c.weighty = 1;
		// The label depends on whether any users are stored at all; after a login the runnable in
		// actionPerformed recomputes it from share accounts only.
		this.b_login = new ASButton(1, 2,
				(ASWorker.getUsers().size() > 0) ? "Login with a different account" : "Login to continue",
				ASGUI.getMatIcon("keyboard_arrow_right"), ASGUI.COLOR_OK);
		b_login.setRolloverIcon(ASGUI.getMatIconHover("keyboard_arrow_right"));
		b_login.setRounded(true);
		b_login.setRadiusPercentage(50);
		ASGUI.setComponentDimensions(b_login,
				b_login.getPreferredSize().width, 32);
		ASGUI.setComponentFont(b_login, null, Font.PLAIN, 2);
		b_login.addActionListener(this);
		b_login.setExecutingIcon(ASGUI.getLoaderIcon());
		c.insets = new Insets(15, PADDING + 5, 1, PADDING + 5);
		p.add(b_login, c);

		c.insets = new Insets(1, PADDING, 1, PADDING);
		// Hidden until login()'s authenticate callback stores the login URL as user data and shows
		// the button; login hides it again when authentication returns.
		b_copy_login_url = new ASButton(
				"Copy login URL to clipboard",
				ASGUI.getMatIcon("content_copy"));
		b_copy_login_url.setTransparentBackground(true);
		b_copy_login_url.setTransparentBackgroundHovered(true);
		b_copy_login_url.addActionListener(this);
		b_copy_login_url.setForeground(ASGUI.COLOR_TEXT_DISABLED);
		b_copy_login_url.setVisible(false);
		ASGUI.setComponentFont(b_copy_login_url, null, Font.PLAIN, -1);
		p.add(b_copy_login_url, c);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, PADDING, 1, PADDING);
		p.add(new ASLabel(), c);

		c.weighty = 100;
		p.add(new ASLabel(), c);

		JPanel p_links = new ASPanel(new GridBagLayout());
		c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weightx = 1;
		l_login_proxy = new ASLabel(
				"<html><span style='color:rgb(28, 125, 106);'>Proxy settings</span></html>");
		l_login_proxy.setCursor(new Cursor(Cursor.HAND_CURSOR));
		l_login_proxy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				new ASProxyDialog();
			}
		});
		c2.insets = new Insets(1, 10, 1, 1);
		p_links.add(l_login_proxy, c2);
		c2.insets = new Insets(1, 10, 1, 1);
		// The initial state comes from the use-legacy-login-35 setting, defaulting to on in DEV
		// builds; actionPerformed stores each toggle back under that key.
		cb_legacy_login = new ASCheckBox(
				"Legacy login", ASGUI.getBoolSetting("use-legacy-login-35",
						ASCommon.isDEV()));
		cb_legacy_login.setToolTipText("Login using local temp web server instead of ixtaro:// app protocol callback.");
		cb_legacy_login.setForeground(ASGUI.COLOR_TEXT_DISABLED);
		cb_legacy_login.addActionListener(this);
		ASGUI.setComponentFont(cb_legacy_login, null, -1, -1);
		p_links.add(cb_legacy_login, c2);

		c2.weightx = 100;
		p_links.add(new ASLabel(), c2);
		c2.weightx = 1;
		ASLabel l_version = new ASLabel(ASCommon.VERSION,
				ASGUI.COLOR_TEXT_DISABLED);
		p_links.add(l_version, c2);
		ASGUI.setComponentFont(l_version, null, -1, -1);

		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_links.add(b_login_shutdown = new ASButton(ASGUI.getMatIcon("power_settings_new",
				ASGUI.COLOR_TEXT_DISABLED)), c2);
		b_login_shutdown.setTransparentBackground(true);
		b_login_shutdown.setBorder(
				BorderFactory.createEmptyBorder());
		b_login_shutdown.setToolTipText("Quit ixtaro app");
		b_login_shutdown.addActionListener(this);

		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, PADDING, PADDING / 2, PADDING);
		p.add(p_links, c);
		return p;
	}

	/**
	 * Marks the current user as logged in and stores it, then fetches app data. If that fails, the
	 * user is cleared and the frame closed. Otherwise the workspace list is replaced,
	 * workspacesUpdated selects a workspace (treating it as first data when no list existed
	 * before), the frame is brought forward, periodic app-data sync is scheduled and the intro
	 * dialog is shown once.
	 */
	private void loggedIn(org.json.simple.JSONObject api_auth_response) {
		ASCommon.debug("ASWindow::loggedIn("
				+ ((api_auth_response != null) ? "<api auth resp>" : "null")
				+ ")");
		ASCommon.getUser().loggedIn();
		try {
			ASCommon.getUser().store();
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		}

		// Must be read before setWorkspaces fills the list, or every login would look like a
		// repeat.
		boolean first_data = ASWorkspace.getWorkspaces() == null;
		// Try load app-data
		JSONObject app_data = ASGUI.getAppData(false, null, null);
		if (app_data == null) {
			ASOptionPane.showMessageDialog(null,
					"Failed to fetch user data from ixtaro, please try again later!",
					"Auth", ASOptionPane.ERROR_MESSAGE);
			try {
				ASCommon.setUser(null);
			} catch (IxtaroException e) {
				ASCommon.warning(e);
			}
			if (ASWindow.getWindow() != null)
				ASWindow.getWindow().close(false);
			return;
		}

		boolean focus_ws_updated = ASWorkspace.setWorkspaces(
				(ArrayList<JSONObject>) app_data.get("workspaces"));
		ASWindow.getWindow().workspacesUpdated(first_data,
				focus_ws_updated);
		this.conditionalMinimizeWindow();

		ASGUI.scheduleAppDataSync();

		// Show intro dialog unless already seen
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> button_names = new HashMap<String, String>();
				button_names.put("ok", "GOT IT");

				if (!ASIntroDialog.seen())
					new ASIntroDialog();
			}
		});
	}

	/**
	 * Starts a login as if the user clicked the button, on the event thread. If a login is already
	 * running, that click cancels it instead.
	 */
	public static void initiateLogin() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ASWindow.getWindow().b_login.doClick();
			}
		});
	}

	/**
	 * Runs a full browser login and blocks until it ends. The user is registered with the master
	 * backend through /user/ensure, app data is fetched, and users without shares or support role
	 * are turned away. Otherwise a user is created or updated with the new tokens, counts, picture
	 * and MFA flag and made current. On the event thread a standard-mode frame is then created,
	 * whose constructor calls loggedIn, or the existing frame's loggedIn runs.
	 */
	protected static void login(boolean use_legacy_login) {
		ASCommon.info("login(" + use_legacy_login + ")");
		try {
			_auth = new ASAuth(use_legacy_login);
			// The callback receives the login URL and attaches it to the copy button, so a user
			// whose browser did not open can paste it.
			UserInfo user_info = _auth.authenticate(new ASRunnable() {
				@Override
				public Object run(Object arg) {
					if (ASWindow.getWindow() != null) {
						ASWindow.getWindow().b_copy_login_url
								.setUserData(arg);
						ASWindow.getWindow().b_copy_login_url
								.setVisible(true);
					}
					return null;
				}
			});
			if (ASWindow.getWindow() != null)
				ASWindow.getWindow().b_copy_login_url
						.setVisible(false);
			if (user_info != null) {
				// Found user details
				String email = (String) user_info.getValues().get("email");
				String token = _auth.getTokenHolder().getAccessToken();
				Date date_expires = _auth.getTokenHolder().getExpiresAt();
				String refreshtoken = _auth.getTokenHolder().getRefreshToken();
				String picture = (String) user_info.getValues().get("picture");
				JSONObject data;
				for (String key : user_info.getValues().keySet()) {
					user_info.getValues().get(key);
				}
				// Notify master that user has logged in
				data = new JSONObject();
				data.put("code", email);
				data.put("logged_in", true);
				JSONObject response = ASCommon.restPUTMaster("/user/ensure", data,
						ASRESTOptions.tokenAuthenticated(token));
				// A message or exception key in the response marks failure; only a response with
				// neither goes on to fetch app data.
				if (response.containsKey("message"))
					ASCommon.error("Could not ensure user and fetch ID from ixtaro master backend! Details: "
							+ response.get("message"));
				else if (response.containsKey("exception"))
					ASCommon.error("A server error occured when fetching user ID from master backend! Details: "
							+ response.get("exception"));
				else {
					JSONObject app_data = ASGUI.getAppData(true, email,
							ASRESTOptions.tokenAuthenticated(token));
					if (app_data == null) {
						ASOptionPane.showMessageDialog(null,
								"Failed to fetch user data from ixtaro, please try again later!",
								"Auth", ASOptionPane.ERROR_MESSAGE);
						return;
					}
					int shares = ASUtil.jsonGetInt(app_data, "shares");
					// With no shares and no support flag, the user is informed, and the whole app
					// exits when the worker has no clients to keep serving.
					if (shares == 0 && !ASUtil.jsonGetBool(app_data, "support")) {
						ASCommon.warning(
								"User has no access to shares, login was in vain.");
						ASOptionPane.showMessageDialog(null,
								"You do not have access to any shares, you have have been redirected to the web UI were you will be able to receive and manaage deliveries!",
								"Auth", ASOptionPane.INFORMATION_MESSAGE);
						if (ASWorker.getWorker().getClients().size() == 0)
							ASCommon.exit(0);
						return;
					}
					JSONObject result = ASUtil.jsonGetJSON(response, "result");
					// An already known user is updated in place; otherwise a new user is built
					// from the ID the master returned.
					ASUser user = ASWorker.getUser(email);
					if (user == null)
						user = new ASUser(ASUtil.jsonGetString(result, "id"), email);
					user.setToken(token);
					user.setRefreshToken(refreshtoken);
					user.setPicture(picture);
					user.setTokenExpires(date_expires);
					user.setIDToken(_auth.getIDToken());
					user.setShareCount(ASUtil.jsonGetInt(app_data, "share_count"));
					user.setEmployeeCount(ASUtil.jsonGetInt(app_data, "employee"));

					boolean mfa_authenticated = _auth.getMFAAuthenticated(user.getIDToken());
					if (mfa_authenticated) {
						ASCommon.info("Authenticated with MFA.");
						user.setMFAAuthenticated(true);
					} else
						ASCommon.info(
								"MFA was NOT used. Consider triggering additional verification.");

					ASCommon.setUser(user);
					ASWorker.ensureUser(user);
					ASCommon.info(
							"Logged in as '"
									+ ASCommon.getUserCode()
									+ "'(token: "
									+ ((ASCommon.getUser().getToken() != null) ? ASAuth.obfuscateToken(token) : "-")
									+ ")");
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (getWindow() == null)
								createWindow(MODE_STANDARD);
							else
								getWindow().loggedIn(null);
						}
					});
				}
			}
		} catch (Exception e) {
			// Any exception ends the login with a dialog instead of propagating to the caller.
			ASOptionPane.showMessageDialog(
					null, "An internal error occurred when trying to authenticate! Details: "
							+ e.toString(),
					"Auth", ASOptionPane.INFORMATION_MESSAGE);
		} finally {
			// Clearing _auth in every case ends the cancel wait loop in actionPerformed and lets
			// the next click start a new login.
			_auth = null;
		}
	}

	/**
	 * Close window, logging out if logged in
	 * 
	 * @param remove_token
	 *            should the stored token be removed on logout
	 * 
	 */
	public void close(boolean remove_token) {
		// Without a frame there is nothing to do. A logged-in user is logged out without reopening
		// the login window; otherwise the frame is just destroyed.
		if (ASWindow._instance == null) {
			ASCommon.warning("No window to close!");
			return;
		}
		if (ASCommon.isLoggedIn())
			logout(remove_token, false, false);
		else
			destroy();
	}

	/**
	 * Immideate destroy
	 */
	public void destroy() {
		// Resetting the mode to MODE_INIT makes the next frame's first updateWindow build the
		// login view.
		this.setVisible(false);
		this.dispose();
		ASWindow._instance = null;
		ASWindow._mode = MODE_INIT;
	}

	/**
	 * Called when an API call finds the token expired. With a refresh token, new tokens are
	 * fetched and stored, and the current workspace backend is told through
	 * /workspace/user/auth/refreshed with the old refresh token. When no refresh token exists or
	 * the refresh fails, the user is logged out with tokens removed and the login window reopened.
	 * Does nothing when no user is set.
	 */
	public void tokenExpired() {
		ASCommon.debug("ASWindow::tokenExpired()");
		if (ASCommon.getUser() != null) {
			ASUser user = ASCommon.getUser();
			String current_refresh_token = user.getRefreshToken();
			if (current_refresh_token != null) {
				ASCommon.warning(
						"Authentication token has expired during GQL operation, attempting to fetch a new token using refresh token...");
				JSONObject token_data = ASAuth.obtainTokenData(current_refresh_token);
				if (token_data != null) {
					String new_token = ASUtil.jsonGetString(token_data, "access_token");
					String refresh_token = ASUtil.jsonGetString(token_data, "refresh_token");
					ASCommon.debug("Successfully obtained new token for API operations using refresh token, storing.");
					user.setToken(new_token);
					user.setRefreshToken(refresh_token);
					try {
						user.store();
					} catch (IxtaroException e) {
						ASCommon.warning(e);
					}
					if (ASCommon.getWorkspace() != null) {
						JSONObject payload = new JSONObject();
						payload.put("prev_refresh_token", current_refresh_token);
						ASRESTOptions options = ASRESTOptions.tokenAuthenticated(new_token);
						options.setRefreshToken(current_refresh_token);
						JSONObject response = ASCommon.restPUT("/workspace/user/auth/refreshed", payload, options);
						ASCommon.debug("WS auth refreshed response: " + response);
					}
					return;
				}
			}
			this.logout(true, true, true);
		}
	}

	public void logout(boolean remove_token) {
		// The token_expired flag is false and reopen is true, so the login window returns with a
		// Logged out notice.
		logout(remove_token, false, true);
	}

	/**
	 * The frame is destroyed first, then cached app data and tag caches are cleared, tokens are
	 * optionally erased, the current user and workspace are cleared, and the client is dropped.
	 * Without a logged-in user, a dialog is shown and nothing changes.
	 */
	public void logout(boolean remove_token, boolean token_expired, boolean reopen) {
		ASCommon.debug(
				"ASWindow::logout(" + remove_token + ", " + token_expired + ", " + reopen + ")");
		if (!ASCommon.isLoggedIn()) {
			ASOptionPane.showMessageDialog(getWindow(), "Not logged in!");
			return;
		}

		this.destroy();

		ASGUI.clearCachedAppData();
		ASTag.clearCache();
		ASTagValue.clearCache();
		if (token_expired)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ASOptionPane.showMessageDialog(getWindow(),
							"Your ixtaro session expired, please login again!",
							"Authorization");
				}
			});

		try {
			// Erasing both tokens means the account button later takes its no-credentials path and
			// starts a browser login.
			if (remove_token) {
				// Remove the Auth access token (this will log out from GUI)
				ASCommon.getUser().setToken(null);
				ASCommon.getUser().setRefreshToken(null);
				ASCommon.getUser().store();
			}

			if (ASCommon.getWorkspace() != null) {
				// Reset cache to ensure see fresh data t next login
				ASCommon.getWorkspace().resetShareCache();
			}

			ASCommon.setUser(null);
			ASCommon.setWorkspace(null);
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		}
		this.setClient(null);

		// Reopening runs on a helper thread that waits 100 ms and then posts the new login frame
		// and its notice to the event thread.
		if (reopen) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							createWindow(MODE_LOGIN);
							if (token_expired)
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "Session expired, please login again...");
							else
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Logged out!");
						}
					});
				};
			}).start();
		}
	}

	/**
	 * Only the flag assignment is inside the lock; the debug lines around it trace acquire, hold
	 * and release per thread.
	 */
	private static void zeroData() {
		if (ASCommon.isThreadDEBUG())
			ASCommon.debug("{" + Thread.currentThread().getName() + "} zeroData::_data_lock; Aquire.");
		try {
			synchronized (ASWindow._data_lock) {
				if (ASCommon.isThreadDEBUG())
					ASCommon.debug("{" + Thread.currentThread().getName() + "} zeroData::_data_lock; Got.");
				ASWindow._first_data = true;
			}
		} finally {
			if (ASCommon.isThreadDEBUG())
				ASCommon.debug("{" + Thread.currentThread().getName() + "} zeroData::_data_lock; Release.");
		}
	}

	/**
	 * Static helper - return reference to the main window notification panel
	 * 
	 * @return
	 */
	public static ASNotificationPanel getNotificationPanel() {
		// Goes through getWindow() without a null check, so it needs a live frame.
		return ASWindow.getWindow().l_notification;
	}

	/**
	 * Return reference to main window instance, or null if not yet created
	 * 
	 * @return
	 */
	public static ASWindow getWindow() {
		return getWindow(false);
	}

	/**
	 * Return reference to main window instance, or null if not yet created
	 * 
	 * @param wait_show
	 *            Should we wait until window is showing, if true will block until window shows
	 * @return
	 */
	public static ASWindow getWindow(boolean wait_show) {
		// With wait_show the caller polls every 100 ms until the frame is showing. The frame
		// becomes visible from a task on the event queue, so waiting on the event thread before
		// that task has run never ends.
		ASWindow result = ASWindow._instance;
		if (result != null && wait_show) {
			// We have window and want to wait until it's showing...
			while (!result.isShowing()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					ASCommon.warning(e);
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * True only while a frame exists and its split pane has been built in workspace mode.
	 */
	public static boolean hasSplit() {
		if (getWindow() == null || getWindow().sp_view == null)
			return false;
		return true;
	}

	public static ASWorkView getWorkView() {
		return (ASWindow.getWindow() != null) ? ASWindow.getWindow().p_work : null;
	}

	public static ASMonitorView getMonitor() {
		return (ASWindow.getWindow() != null) ? ASWindow.getWindow().p_monitor : null;
	}

	/**
	 * Login when in login mode, otherwise the current workspace name, otherwise an empty string.
	 */
	@Override
	public String getTitle() {
		String result = "";

		if (_mode == MODE_LOGIN) {
			result = "Login";
		} else if (ASCommon.hasWorkspace()) {
			result = result + ASCommon.getWorkspace().getName();
		}

		return result;
	}

	/**
	 * Logs the text and, when a frame exists, shows it in a message dialog; off the event thread
	 * invokeAndWait blocks the caller until the dialog is dismissed. The text is returned so
	 * callers can use the call inline.
	 */
	public static String error(String s) {
		ASCommon.info("[ERROR]" + s);
		if (ASWindow.getWindow() != null) {
			if (!SwingUtilities.isEventDispatchThread()) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							ASOptionPane.showMessageDialog(ASWindow.getWindow(), s);
						}
					});
				} catch (InterruptedException e) {
					ASCommon.warning(e);
				} catch (InvocationTargetException e) {
					ASCommon.warning(e);
				}
			} else
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), s);
		}
		return s;
	}

	/**
	 * 
	 * @return current ASWindow mode, one of MODE_*
	 */
	public static int getMode() {
		return ASWindow._mode;
	}

	/**
	 * 
	 * @return previous ASWindow mode, one of MODE_*
	 */
	public static int getPrevMode() {
		return ASWindow._prev_mode;
	}

	/**
	 * Setting the current mode again does nothing; a change redraws the frame and requests an
	 * immediate poll.
	 */
	public void setMode(int mode) {
		ASCommon.info("ASWindow::setMode(" + mode + ") was: " + ASWindow._mode);
		if (mode != ASWindow._mode) {
			ASWindow._mode = mode;
			this.updateWindow(true);
			this.trigClientPoll();
		}
	}

	/**
	 * Authenticate with and switch to another workspace
	 * 
	 * @param workspace
	 * @param passcode
	 *            (additional MFA code)
	 */
	public void setWorkspace(final ASWorkspace workspace, String passcode) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASWindow::setWorkspace(" + workspace + ")");

		JSONObject payload = new JSONObject();
		if (passcode != null) {
			payload.put("passcode", passcode);
		}
		if (ASCommon.getUser().getPrevRefreshToken() != null) {
			payload.put("prev_refresh_token", ASCommon.getUser().getPrevRefreshToken());
		}
		ASRESTOptions options = ASRESTOptions.tokenAuthenticated(ASCommon.getUser().getToken());
		try {
			// Resolving the host can fail for an unknown workspace; the user sees an error and the
			// switch stops.
			options.hostname = ASCommon.getBackendHostname(workspace.getID());
		} catch (IxtaroException e) {
			ASCommon.warning(e);
			ASOptionPane.showMessageDialog(getWindow(), "An internal error occurred when preparing workspace logon: " + e.toString(), "Workspace auth",
					ASOptionPane.ERROR_MESSAGE);
			return;
		}
		options.port = ASCommon.resolveWorkspacePort(workspace.getID());
		options.setIDToken(ASCommon.getUser().getIDToken());
		options.setRefreshToken(ASCommon.getUser().getRefreshToken());
		options.setWorkspaceID(workspace.getID());
		JSONObject response = ASCommon.restPUT("/workspace/user/auth", payload, options);
		ASCommon.debug("WS auth response: " + response);
		if (response.containsKey("exception")) {
			ASOptionPane.showMessageDialog(getWindow(),
					"An internal error occurred when logging on to workspace '" + workspace.getName() + "': " + ASUtil.jsonGetString(response, "exception"),
					"Workspace switch",
					ASOptionPane.ERROR_MESSAGE);
			return;
		} else if (response.containsKey("message")) {
			String message = ASUtil.jsonGetString(response, "message");
			ASOptionPane.showMessageDialog(getWindow(),
					"Unable to authorize with Workspace '" + workspace.getName() + "', please try again later. Details:  " + message,
					"Workspace auth",
					ASOptionPane.ERROR_MESSAGE);
			// A NOT FOUND message still switches to the workspace after the error dialog.
			if (message.indexOf("NOT FOUND") > -1) {
				setWorkspaceAuthenticated(workspace, true);
			}
			return;
		} else if (response.containsKey("user_disabled")) {
			ASOptionPane.showMessageDialog(getWindow(), "You user account has been disabled for ixtaro workspace '" + workspace.getName()
					+ ", please contact workspace administrators to resolve the issue.",
					"Workspace auth",
					ASOptionPane.ERROR_MESSAGE);
			return;
		} else if (response.containsKey("mfa_required")) {
			new ASMultiFactorAuthenticationDialog("Enter code from email");
			// A null result means the code dialog was dismissed without a code, which ends the
			// switch.
			if (ASMultiFactorAuthenticationDialog.getResult() == null)
				return;
			// The retry with the entered code is posted to the event queue instead of recursing
			// directly.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setWorkspace(workspace, ASMultiFactorAuthenticationDialog.getResult());
				}
			});
		} else if (response.containsKey("wrong_passcode")) {
			ASOptionPane.showMessageDialog(getWindow(),
					"Sorry, the code you entered is wrong! Please try again",
					"Workspace auth",
					ASOptionPane.ERROR_MESSAGE);
			new ASMultiFactorAuthenticationDialog("Try again entering code from email");
			// A wrong code prompts again and retries at once, repeating until the backend accepts
			// or the user dismisses the dialog.
			if (ASMultiFactorAuthenticationDialog.getResult() != null)
				setWorkspace(workspace, ASMultiFactorAuthenticationDialog.getResult());
			return;
		} else if (ASUtil.jsonGetBool(response, "authenticated")) {
			setWorkspaceAuthenticated(workspace, true);
		}
	}

	/**
	 * Switches to a workspace the backend has accepted. The old client and workspace button are
	 * cleared, the previous workspace drops its client data, and the new workspace becomes current
	 * before its client loads. The mode then changes to workspace or the frame is redrawn, and a
	 * background thread posts the login event. The prev-workspace setting is written whether or
	 * not the client loaded.
	 */
	public void setWorkspaceAuthenticated(final ASWorkspace workspace, boolean fallback_current_on_exception) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASWindow::setWorkspace(" + workspace + ")");

		this.setClient(null);
		this.b_workspace.setWorkspace(null);
		this.b_workspace.setEnabled(false);

		ASWorkspace previous_workspace = ASCommon.getWorkspace();
		if (previous_workspace != null)
			previous_workspace.setClientData(null);

		ASCommon.setWorkspace(workspace);

		if (workspace != null) {
			try {
				this.setClient(workspace.loadClient(ASCommon.getUser()));
				// Forces updateWindow to rebuild the views even if the mode stays MODE_WORKSPACE.
				ASWindow._workspace_changed = true;
				this.b_workspace.setWorkspace(workspace);
				this.b_workspace.setEnabled(true);

				if (this.getMode() != MODE_WORKSPACE) {
					// Initiate client
					this.setMode(MODE_WORKSPACE);
				} else {
					// Mode stays same, only redraw
					this.updateWindow(true);
				}

				new Thread() {
					@Override
					public void run() {

						ASCommon.debug("Sending workspace login event...");
						org.json.simple.JSONObject payload = new org.json.simple.JSONObject();
						// Runs off the event thread; it reads the client that was current when the
						// thread started.
						payload.put("client", ASWindow.this.getClient().getID());
						if (ASGUI.checkResponse(ASCommon.eventPUT("/user/login",
								payload,
								ASCommon.getUser().getID()),
								"Could not login user to workspace!",
								"Workspace login"))
							ASWindow.this.l_notification.showNotification(
									ASLogRecord.INFO,
									"Logged in to workspace '" + workspace.getName() + "'");
					}
				}.start();
			} catch (IxtaroException e) {
				ASCommon.warning(e);
				// The recursive fallback passes false, so if the previous workspace also fails
				// there is no further retry; a null previous workspace just leaves none selected.
				if (fallback_current_on_exception)
					setWorkspaceAuthenticated(previous_workspace, false);
				ASOptionPane.showMessageDialog(getWindow(),
						"Could now switch to workspace '" + workspace.getName() + "' - " + e.toString(),
						"Workspace switch",
						ASOptionPane.ERROR_MESSAGE);
			}
			ASGUI.setSetting("prev-workspace", workspace.getID());
		}

		// The logo download runs on its own thread; without a logo URL the button goes back to its
		// default logo.
		if (workspace != null && workspace.getLogoURL() != null) {
			new Thread() {
				@Override
				public void run() {
					ASWindow.this.b_workspace.downloadAndSetWorkspaceLogo(getClient());
				}
			}.start();
		} else {
			this.b_workspace.resetWorkspaceLogo();
		}
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	/**
	 * Handle key stroke events - delegated to us by e.g the main panel if no components have focus (or deeper down)
	 * 
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// Enter in login mode acts like a click on the login button, which also cancels a running
		// login. Escape in login mode disposes the frame, which fires windowClosed and clears
		// _instance.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (getMode() == ASWindow.MODE_LOGIN) {
				this.b_login.doClick();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			if (getMode() == ASWindow.MODE_LOGIN) {
				// Escape closes the login window
				this.setVisible(false);
				this.dispose();
				return;
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
		if (this.getMode() == ASWindow.MODE_WORKSPACE) {
			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			}
		}
	}

	/**
	 * Dispatches on the event source; every exception, including interruption during the cancel
	 * wait, is logged and swallowed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		try {
			// Stored as a string; only the next login reads it.
			if (e.getSource() == this.cb_legacy_login) {
				ASGUI.setSetting("use-legacy-login-35",
						"" + this.cb_legacy_login.isSelected());
				return;
			} else if (e.getSource() == b_login_shutdown) {
				exit();
				return;
			} else if (e.getSource() == b_login) {
				// A second click while a login runs cancels it, then sleeps in 100 ms steps until
				// login()'s finally block clears _auth. This runs on the event thread, so the UI
				// stays blocked until then.
				if (ASWindow._auth != null) {
					ASWindow._auth.cancel();
					ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
							"Browser login canceled!");
					while (ASWindow._auth != null) {
						System.out.print("(auth cancel?)");
						System.out.flush();
						Thread.sleep(100L);
					}
					return;
				} else {
					ASCommon.info("Logging in...");
					// The button turns into a cancel control while authenticating: loader icon,
					// close icon on hover, greyed text.
					this.b_login.setText(
							"Authenticating in browser, click to cancel ");
					this.b_login.setIcon(ASGUI.getLoaderIcon());
					this.b_login.setRolloverIcon(ASGUI.getMatIcon("close"));
					this.b_login.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
					this.l_login_title.setText("");
					ASAccountButton focus_button = hideShowLoginOptions(true, null);
					// login() blocks until authentication ends, so it runs through the button's
					// execute; afterwards the button text, title and login options are restored
					// from the current share accounts.
					ASRunnable r = new ASRunnable() {
						public Object run(Object unused) {
							ASWindow.login(ASWindow.this.cb_legacy_login.isSelected()); // Blocks while logging in
							ASCommon.info("Login finished.");
							ArrayList<ASUser> share_accounts = new ArrayList<ASUser>();
							for (ASUser user : ASWorker.getWorker().getUsers()) {
								if (user.getEmployeeCount() == 0 && user.getShareCount() == 0 && !user.isSupport())
									continue;
								share_accounts.add(user);
							}
							ASWindow.this.b_login
									.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
							ASWindow.this.b_login.setText(
									share_accounts.size() > 0 ? "Login with a different account" : "Login to continue");
							ASWindow.this.l_login_title.setText(share_accounts.size() > 0 ? "Continue as:"
									: "Not logged in before");
							hideShowLoginOptions(false, null);
							ASWindow.this.b_login.setRolloverIcon(ASGUI.getMatIcon("keyboard_arrow_right"));
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									ASWindow.this.b_login.setIcon(ASGUI.getMatIcon("keyboard_arrow_right"));
								}
							});
							return null;
						}
					};
					// A focused account button runs the login itself; otherwise the login button
					// does.
					if (focus_button != null)
						focus_button.execute(r);
					else
						this.b_login.execute(r, false);
					return;
				}
			} else if (e.getSource() == this.b_copy_login_url) {
				ASUtil.copyToClipboard((String) this.b_copy_login_url.getUserData());
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
						"Copied authentication URL to clipboard...");
				return;
			} else if (e.getSource() == this.b_enable_client) {
				// Toggle enabled setting for client
				String status_effective = (ASWindow._server_status != null) ? ASWindow._server_status
						: getClient().status;
				boolean is_enabled = status_effective.toLowerCase()
						.indexOf("disable") == -1;
				new ASClientStatusChangeDialog(getWindow(), !is_enabled);
				return;
			} else if (e.getSource() == this.l_speed_download
					|| e.getSource() == this.l_speed_upload) {
				this.l_notification.showNotification(ASLogRecord.INFO,
						"In a not too future version you will be able to see the recent 24h bandwidth utiliziation graphs here...");
				return;
			} else if (e.getSource() == this.b_workspace) {
				new ASSwitchWorkspaceDialog("Switch workspace:");
			} else if (e.getSource() == this.b_account
					&& (getMode() == MODE_STANDARD || getMode() == MODE_WORKSPACE)) {
				new ASSettingsDialog();
			}
		} catch (Exception ex) {
			ASCommon.warning(ex);
		}
	}

	@Override
	public boolean handleProtocolCommand(ASBrowserSession bs, ASClient client) {
		ASCommon.info("ASWindow::handleProtocolCommand(" + bs + "," + client + ")");
		// Only logs the command and always reports it as handled.
		return true;
	}

	@Override
	public String getClientID() {
		if (this.getClient() != null)
			return this.getClient().getID();
		return null;
	}

	@Override
	public void heartbeat(JSONObject updated_app_data) {
		// Updated app data first replaces the workspace list, then each view gets its heartbeat. A
		// change in the client's connection state triggers one redraw, which shows or hides the
		// connection-lost banner.
		if (updates_paused())
			return;

		if (updated_app_data != null)
			ASWorkspace.setWorkspaces((ArrayList<JSONObject>) updated_app_data.get("workspaces"));

		if (this.p_work != null)
			this.p_work.heartbeat();
		if (this.p_monitor != null)
			this.p_monitor.heartbeat();

		// Check client connection
		if (_client != null && _client_connected != _client.isConnected()) {
			_client_connected = _client.isConnected();
			this.updateWindow(true);
		}
	}

	public static void pause_updates() {
		ASWindow._pause_updates = true;
	}

	public static void resume_updates() {
		ASWindow._pause_updates = false;
	}

	public static boolean updates_paused() {
		return ASWindow._pause_updates;
	}

	@Override
	public int fetchIntervalS() {
		// Poll interval in seconds: 10 in standard mode; in workspace mode 2 while the monitor
		// shows active items, otherwise 20; 20 in any other mode.
		if (ASWindow._mode == ASWindow.MODE_STANDARD)
			return 10;
		else if (ASWindow._mode == ASWindow.MODE_WORKSPACE) {
			if (this.p_monitor != null && this.p_monitor.showActive())
				return 2;
			return 20;
		}
		return 20;
	}

	/**
	 * Process workspace new app data
	 * 
	 * @param first_data
	 *            Will be true if we do not have previously any data at all
	 */
	public void workspacesUpdated(boolean first_data, boolean focus_ws_updated) {
		// Picks a workspace when this is the first data or none is selected. Workspaces still
		// initialising are skipped. The choice is the workspace named in the prev-workspace
		// setting if it is active, else the first active one, else the first non-initialising one.
		// Example: [A initialising, B inactive, C active, D active] with D stored gives D; with
		// nothing stored, C; with neither C nor D active, B.
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASWindow::workspacesUpdated(" + first_data + ", " + focus_ws_updated + ")");
		// Check if we shall do something new
		if (first_data || ASCommon.getWorkspace() == null) {
			// Support users count as having a workspace to show even before the loop finds one.
			boolean show_workspace = ASCommon.getUser().isSupport();
			ASWorkspace focus_workspace = null;
			ASWorkspace prev_workspace = null;
			ASWorkspace shared_workspace = null; // Workspace with active shares
			ASWorkspace any_workspace = null; // Grab something...
			String prev_workspace_id = ASGUI.hasSetting("prev-workspace") ? ASGUI.getSetting("prev-workspace") : null;
			for (final ASWorkspace workspace : ASWorkspace.getWorkspaces()) {
				if (workspace.getStatus().equalsIgnoreCase(ASWorkspace.STATUS_INIT)) // Skip initialising workspaces
					continue;
				show_workspace = true;
				if (any_workspace == null)
					any_workspace = workspace;
				if (workspace.isActive()) {
					any_workspace = workspace;
					if (focus_workspace == null)
						focus_workspace = workspace;
					if (prev_workspace_id != null && workspace.getID().equalsIgnoreCase(prev_workspace_id))
						prev_workspace = workspace;
					if (workspace.getShareCount() > 0 && shared_workspace == null)
						shared_workspace = workspace;
				}
			}
			if (show_workspace) {
				if (prev_workspace != null)
					focus_workspace = prev_workspace;
				if (focus_workspace == null) {
					if (shared_workspace != null)
						focus_workspace = shared_workspace;
					else
						focus_workspace = any_workspace;
				}
				ASCommon.info("Pre-selecting accessible workspace: " + focus_workspace);
				this.setWorkspace(focus_workspace, null);
			}
			// Reached only when no non-initialising workspace exists and the user is not support.
			if (!show_workspace)
				// No accessible workspace
				ASOptionPane.showMessageDialog(getWindow(),
						"You have no access to shared material or possess employee/admin role on any workspace, facilitating access to the app GUI.\n\nOpen https://app.vendor.example in your browser to download deliveries using app running in the background, or contact workspace owner to have them share material with you."
								+ "If you believe this is due to a technical problem, go to https://support.vendor.example to get a backend status update and reach out to " + ASCommon.SUPPORT_EMAIL + " " + "if you need urgent access.",
						"Access", ASOptionPane.WARNING_MESSAGE);
		}
		// Even when no new selection was needed, the button must reflect a focused workspace that
		// the app data changed.
		if (focus_ws_updated) {
			ASCommon.info("Updated focus workspace: " + ASCommon.getWorkspace());
			this.b_workspace.setWorkspace(ASCommon.getWorkspace());
		}
	}

	@Override
	public JSONObject whatToFetch(boolean client) {
		JSONObject result = new JSONObject();
		if (ASCommon.isLoggedIn()) {
			if (getMode() == ASWindow.MODE_WORKSPACE) {
				// Ask all to provide more data
				if (this.p_work != null)
					this.p_work.whatToFetch(result);
				if (this.p_monitor != null)
					this.p_monitor.whatToFetch(result);
			}
		}
		if (result != null && ASCommon.isDEBUG())
			ASCommon.debug("ASWindow::whatToFetch(): " + result);
		return result;
	}

	@Override
	public void onClientData(JSONObject data, int data_mode) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASWindow::onClientData(..," + data_mode + ")");
		if (updates_paused())
			return;
		if (data != null) {
			if (ASCommon.isThreadDEBUG())
				ASCommon.debug("{" + Thread.currentThread().getName() + "} ASWindow::onClientData::_data_lock; Aquire.");
			try {
				synchronized (ASWindow._data_lock) {
					if (ASCommon.isThreadDEBUG())
						ASCommon.debug("{" + Thread.currentThread().getName() + "} ASWindow::onClientData::_data_lock; Got.");
					if (getMode() == ASWindow.MODE_WORKSPACE) {
						if (ASCommon.getWorkspace() == null) {
							ASCommon.warning("No workspace set, cannot receive data!");
							return;
						}

						// Recomputed from the workspace before its new data is set, so the first
						// batch for a workspace rebuilds the work view's panel.
						ASWindow._first_data = !ASCommon.getWorkspace().hasData();
						final String role = ASUtil.jsonGetString(data, "role");
						if (!ASCommon.getRole().equalsIgnoreCase(role)) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									ASOptionPane.showMessageDialog(getWindow(),
											"Your role/clearance has changed during session ("
													+ ASCommon.getRole() + ">" + role
													+ "), you will be logged out!",
											"Operation", ASOptionPane.ERROR_MESSAGE);
									ASWindow.this.logout(false);
								}
							});
							return;
						}

						ASCommon.getWorkspace().setClientData(
								ASUtil.jsonGetJSON(data, "workspace"));

						if (ASWindow._first_data && ASWindow.getWorkView() != null)
							ASWindow.getWorkView().updateViewPanel();

						// Severity starts as ALERT; any ERROR wins, and a WARNING replaces only
						// ALERT. INFO issues are shown only to support or admin roles and never
						// change severity. Example: WARNING, ERROR and INFO for an admin gives
						// ERROR with three lines of text.
						int issue_type = ASLogRecord.ALERT;
						String issues_text = "";
						if (data.containsKey("issues")) {
							@SuppressWarnings("unchecked")
							ArrayList<JSONObject> issues = (ArrayList<JSONObject>) data.get("issues");
							for (JSONObject issue : issues) {
								ASLogRecord lr = new ASLogRecord(issue);
								if (lr.type == ASLogRecord.INFO) {
									if (!ASCommon.supportRole() && !ASCommon.adminRole())
										continue;
								} else if (lr.type == ASLogRecord.ERROR)
									issue_type = ASLogRecord.ERROR;
								else if (lr.type == ASLogRecord.WARNING && issue_type == ASLogRecord.ALERT)
									issue_type = ASLogRecord.WARNING;

								issues_text += ((issues_text.length() > 0) ? "\n" : "") + lr.text;
							}
						}
						if (issues_text.length() > 0)
							this.l_issues.showNotification(issue_type, issues_text);
						else if (this.l_issues.isVisible())
							this.l_issues.setVisible(false);

						// Standard roles never get process data, so their status bar stays hidden.
						if (data.containsKey("process") && !ASCommon.standardRole()) {
							ASWindow._process_data = ASUtil.jsonGetJSON(data, "process");
						} else
							ASWindow._process_data = null;

						ASWindow._server_status = ASUtil.jsonGetString(data, "server_status");
					}

				}
			} finally {
				if (ASCommon.isThreadDEBUG())
					ASCommon.debug("{" + Thread.currentThread().getName() + "} ASWindow::onClientData::_data_lock; Release.");
			}
			if (this.p_work != null)
				this.p_work.onClientData(data);
			if (this.p_monitor != null)
				this.p_monitor.onClientData(data);
		}
		// Skips a redraw while one is already in progress.
		if (!ASWindow._window_is_updating)
			this.updateWindow(false);
	}

	@Override
	public void onProgress(String text, boolean hide_gui) {
	}

	@Override
	public void onNeedsUpdate(boolean required) {
	}

	@Override
	public boolean userActive() {
		return false;
	}

	/**
	 * Replaces the panel's layout with a 3x3 grid of empty labels around the new label. Column
	 * weights 50/1/50 centre it horizontally, and row weights 40/1/60 place it slightly above the
	 * middle.
	 */
	public static ASLabel addCenteredLabel(ASPanel p, String text, ImageIcon icon, boolean opaque, boolean rounded) {
		ASLabel result = new ASLabel(text, icon);
		result.setOpaque(opaque);
		if (rounded) {
			result.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
			result.setRounded(true);
		}
		p.setLayout(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = (double) 50;
		c.weighty = (double) 40;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = (double) 1;
		c.weighty = (double) 40;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = (double) 50;
		c.weighty = (double) 40;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);
		c.weightx = (double) 50;
		c.weighty = (double) 1;
		c.gridwidth = 1;
		p.add(new JLabel(), c);

		c.weightx = (double) 1;
		c.weighty = (double) 1;
		c.gridwidth = 1;
		p.add(result, c);
		c.weightx = (double) 50;
		c.weighty = (double) 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = (double) 50;
		c.weighty = (double) 60;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = (double) 1;
		c.weighty = (double) 60;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = (double) 50;
		c.weighty = (double) 60;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);
		return result;
	}

	/**
	 * Applies the work view's minimised state to the split pane. A minimised work view pins the
	 * divider at its minimum height, with weight 0. A minimised monitor pins it at the view height
	 * minus the monitor's minimum, but no less than that minimum (700 and 40 give 660), with
	 * weight 1. Both cases lock the divider; otherwise the 70/30 ratio returns. With remember, the
	 * work visibility is stored as a user setting and the monitor reloads its entities.
	 */
	private void updateViewsVisibility(boolean remember) {
		ASCommon.debug("updateViewsVisibility("
				+ remember
				+ ") work minimized: "
				+ ((this.p_work != null) ? this.p_work.isMinimized() : "-")
				+ ", monitor minimized: "
				+ ((this.p_monitor != null) ? this.p_monitor.isMinimized() : "-"));
		if (!hasSplit())
			return;
		((BasicSplitPaneUI) this.sp_view.getUI()).getDivider();
		if (this.p_work.isMinimized()) {
			this.sp_view.setResizeWeight(0);
			// A negative minimum height puts the divider at 0; in the monitor branch it puts the
			// divider at the full view height.
			int divider_location = -1 < p_work.getMinHeight(true) ? Math.max(
					p_work.getMinHeight(true), 0) : 0;
			this.sp_view.setDividerLocation(divider_location);
			this.sp_view.setEnabled(false);
		} else if (this.p_monitor.isMinimized()) {
			this.sp_view.setResizeWeight(1);
			int divider_location = -1 < p_monitor.getMinHeight(true) ? Math
					.max(this.component_view.getHeight()
							- p_monitor.getMinHeight(true),
							p_monitor.getMinHeight(true)) : this.component_view
					.getHeight();
			this.sp_view.setDividerLocation(divider_location);
			this.sp_view.setEnabled(false);
		} else {
			restoreSplitRatio();
		}
		if (remember && ASCommon.isLoggedIn()) {
			ASCommon.getUser().setSetting(
					"submit-visibility",
					this.p_work.getVisibility() + "");
			if (ASCommon.hasWorkspace())
				getMonitor().reloadEntities();
		}
	}

	public void restoreSplitRatio() {
		ASCommon.debug("restoreSplitRatio()");
		if (!hasSplit())
			return;
		// 70% to the work view, both for the divider position and for extra space on resize, and
		// the user may drag it again.
		this.sp_view.setResizeWeight(.7);
		this.sp_view.setDividerLocation(.7);
		this.sp_view.setEnabled(true);
	}

	/**
	 * Update main window according to new mode
	 * 
	 * @param update_browser_view
	 *            Should we also update the view, used to force the browser view to render a new root path
	 */
	synchronized public void updateWindow(final boolean update_browser_view) {
		if (ASCommon.isDEBUG())
			ASCommon.debug("updateWindow("
					+ update_browser_view + "); mode: "
					+ getMode() + ", prev: "
					+ ASWindow.getPrevMode());
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateWindow(update_browser_view);
				}
			});
			return;
		}
		try {
			// The mode is captured before building, so _prev_mode records the mode that was
			// actually built.
			int build_mode = getMode();
			ASWindow._window_is_updating = true;
			this.l_notification.hideNotification();

			if (getMode() == ASWindow.MODE_INIT
					|| getMode() != ASWindow.getPrevMode()
					|| _workspace_changed) {
				this.component_view = null;
				switch (getMode()) {
					case MODE_INIT:
					case MODE_LOGIN: {
						// Gives the job list a default sort by position, ascending, when none has
						// been chosen yet.
						if (ASJobPanel.sort_by == null) {
							ASJobPanel.sort_by = "position";
							ASJobPanel.sort_ascending = true;
						}
						// A 3x3 grid of empty labels with heavy outer weights centres the
						// fixed-size login card.
						component_view = new ASPanel(new GridBagLayout());
						component_view.setBorder(BorderFactory.createEmptyBorder());
						GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
						c.weighty = (double) 50;
						c.weightx = (double) 50;
						component_view.add(new JLabel(""), c);
						c.weightx = (double) 1;
						component_view.add(new JLabel(""), c);
						c.weightx = (double) 50;
						c.gridwidth = GridBagConstraints.REMAINDER;
						component_view.add(new JLabel(""), c);
						c.weighty = (double) 1;
						c.gridwidth = 1;
						c.weightx = (double) 50;
						component_view.add(new JLabel(""), c);
						c.weightx = (double) 1;
						c.insets = new Insets(10, 10, 10, 10);
						component_view.add(createLoginPanel(), c);
						c.weightx = (double) 50;
						c.gridwidth = GridBagConstraints.REMAINDER;
						component_view.add(new JLabel(""), c);
						c.weighty = (double) 50;
						c.gridwidth = 1;
						c.gridheight = GridBagConstraints.REMAINDER;
						c.weightx = (double) 50;
						component_view.add(new JLabel(""), c);
						c.weightx = (double) 1;
						component_view.add(new JLabel(""), c);
						c.weightx = (double) 50;
						c.gridwidth = GridBagConstraints.REMAINDER;
						component_view.add(new JLabel(""), c);
						component_view.addKeyListener(this);
						this.p_work = null; // No views in login mode
						this.p_monitor = null;
						break;
					}

					case MODE_STANDARD: { // Monitor view only
						// Standard mode builds only a monitor view with visibility 3, so there is
						// no split pane.
						this.component_view = this.p_monitor = new ASMonitorView(
								3, this.p_monitor_statusbar);
						break;
					}

					case MODE_WORKSPACE: {
						// The defaults depend on the role, and a stored submit-visibility setting
						// replaces the work value. The monitor then takes the complement: work 3
						// gives monitor 1, 2 gives 2, anything else 3. Example: a standard role
						// with no stored value gets work 1 and monitor 3.
						int work_visibility = ASCommon.standardRole() ? 1 : 3;
						int monitor_visibility = ASCommon.standardRole() ? 3 : 1;
						int prev_work_visibility = -1;
						try {
							prev_work_visibility = ASCommon.getUser()
									.getIntSetting("submit-visibility");
							if (prev_work_visibility != -1)
								work_visibility = prev_work_visibility;
							if (work_visibility == 3)
								monitor_visibility = 1;
							else if (work_visibility == 2)
								monitor_visibility = 2;
							else
								monitor_visibility = 3;
						} catch (Throwable t) {
							ASCommon.warning(t);
						}

						// Add work view?
						if (ASUtil.getBoolSystemEnv("IXTARO_DISABLE_SUBMIT") || ASCommon.supportRole()) {
							monitor_visibility = 3;
							this.component_view = this.p_monitor = new ASMonitorView(
									monitor_visibility, this.p_monitor_statusbar);
						} else {
							this.sp_view = new ASSplitPane(
									ASSplitPane.VERTICAL_SPLIT, this.p_work = new ASWorkView(work_visibility, this.p_worktabs),
									this.p_monitor = new ASMonitorView(monitor_visibility, this.p_monitor_statusbar));
							this.sp_view.setResizeWeight((double) 1);
							this.sp_view.setDividerSize(4);
							this.sp_view.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
									new PropertyChangeListener() {
										@Override
										public void propertyChange(PropertyChangeEvent pce) {
										}
									});
							this.component_view = this.sp_view;
						}

						// Makes the redraw below apply the split layout once the new components
						// are in place.
						ASWindow._views_visibility_changed = true;

						// A stored visibility is applied at once; updateViewsVisibility returns
						// early when no split pane exists.
						if (prev_work_visibility != -1)
							this.updateViewsVisibility(false);

						break;
					}

					default: {
						this.component_view = new ASLabel("Unknown mode!");
					}
				}

				p_toolbar
						.setVisible(!ASUtil.getBoolSystemEnv("IXTARO_DISABLE_HEADER") && (getMode() == MODE_STANDARD
								|| getMode() == MODE_WORKSPACE));

				// The previous view is removed before the new one is added, so the main panel only
				// ever holds the current mode's content.
				this.p_main.removeAll();
				this.p_main.setLayout(new GridBagLayout());
				GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
				c.insets = new Insets(0, 0, 0, 0);
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = (double) 100;
				c.weighty = (double) 100;
				c.gridheight = GridBagConstraints.REMAINDER;
				this.component_view.setOpaque(false);
				this.component_view.setBorder(BorderFactory.createEmptyBorder());
				this.p_main.add(this.component_view, c);

				if (ASCommon.getUser() != null) {
					this.b_account.setUser(ASCommon.getUser());
					// The account button width grows with the user code: 34 + 8 per character +
					// 50, so a 7-character code gives 140 px.
					ASGUI.setComponentDimensions(
							this.b_account,
							34 + 8 * ASCommon.getUser().getCode().length()
									+ 50,
							this.b_account.getPreferredSize().height);
				}

				// Clearing _workspace_changed here means a later redraw rebuilds only when the
				// mode or workspace changes again.
				ASWindow._prev_mode = build_mode;
				ASWindow._workspace_changed = false;
			}

			// Hidden on each redraw. It is shown only in workspace mode for a non-support user
			// whose client has an ID and is disconnected: right away if the client was connected
			// before, otherwise after up to 10 seconds, ended early if the worker stops, and only
			// if the client has still never connected.
			l_connection_lost.setVisible(false);
			if (getMode() == MODE_WORKSPACE
					&& getClient() != null
					&& !getClient().isConnected()
					&& ASCommon.getUserCode() != null
					&& getClient().getID() != null
					&& !ASCommon.getUser().isSupport()) {
				if (getClient().last_connected != null) {
					l_connection_lost.setVisible(true);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < 10; i++) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
								}
								if (!ASWorker.getWorker().isRunning())
									break;
							}
							if (getClient().last_connected == null)
								l_connection_lost.setVisible(true);
						}
					}).start();
				}
			}

			// The toggle appears only in BYOS setups with at least one worker client.
			this.b_enable_client.setVisible(ASCommon.isBYOS() && ASWorker.getClients().size() > 0);
			this.b_account.setVisible(getMode() != MODE_LOGIN);

			// Check status change
			if (ASCommon.isThreadDEBUG())
				ASCommon.debug("{" + Thread.currentThread().getName() + "} updateWindow::_data_lock; Aquire.");
			try {
				synchronized (ASWindow._data_lock) {
					if (ASCommon.isThreadDEBUG())
						ASCommon.debug("{" + Thread.currentThread().getName() + "} updateWindow::_data_lock; Got.");

					// Disabled until a running client has reported a status in its client data.
					this.b_enable_client.setEnabled(false);
					if (getClient() != null && getClient().isRunning() && getClient().getClientData() != null
							&& getClient().getClientData().containsKey("status")) {
						this.b_enable_client.setEnabled(true);
						String effective_status = ((ASWindow._server_status != null)
								? ASWindow._server_status
								: getClient().status);
						effective_status = effective_status.toLowerCase();
						// Only online counts as enabled here. Status values disabled, offline and
						// disabled-offline set their own tooltips and labels, and any other value
						// keeps the disabled icon.
						boolean is_enabled = effective_status.equals("online");
						boolean is_offline = false;
						String label = "";

						String s_daemon = ASUtil.getOS().equals("windows") ? "service" : "daemon";

						if (is_enabled) {
							this.b_enable_client
									.setToolTipText("ixtaro is enabled on this computer - transfers/renders will run at full speed, click to disable.");
							label = "Enabled";
						} else if (effective_status.equals("disabled")) {
							this.b_enable_client
									.setToolTipText("ixtaro is DISABLED at this computer - no transfers/renders will run, click to enable again.");
							label = "Disabled";
						} else if (effective_status.equals("offline")) {
							this.b_enable_client.setToolTipText("ixtaro background " + s_daemon + " is not running, no render jobs will run. Try to restart the ixtaro background " + s_daemon + ", contact sysadmin if it does not work!");
							label = "Offline";
							is_offline = true;
						} else if (effective_status.equals("disabled-offline")) {
							this.b_enable_client.setToolTipText(
									"ixtaro background " + s_daemon + " is not running and is DISABLED, no render jobs will run and if it goes online it will still be disabled. Click to enable and then try to restart the ixtaro background " + s_daemon + ", contact sysadmin if it does not work!");
							label = "Disabled & Offline";
							is_offline = true;
						}

						// The limit is multiplied by 1024*1024 before formatting as a size, so 2.5
						// is shown as the size of 2,621,440 bytes per second; 0 or less adds
						// nothing.
						if (is_enabled && getClient().getClientData().containsKey("speedlimit") && getClient().getClientData().get("speedlimit") != null) {
							double speedlimit = ((Number) getClient().getClientData().get("speedlimit")).doubleValue();
							if (0 < speedlimit)
								label += " @ " + ASUtil.strFileSize((long) (speedlimit * 1024 * 1024)) + "/s";
						}
						ASGUI.setComponentFont(b_enable_client, null, (is_enabled ? Font.BOLD : Font.PLAIN), 0);
						// Icon suffix: error when offline, on when enabled, disabled otherwise.
						b_enable_client
								.setIcon(ASGUI.getIxtaroIcon("switch_" + (is_offline ? "error" : ((is_enabled) ? "on" : "disabled"))));
						b_enable_client.setRolloverIcon(ASGUI.getIxtaroIcon("switch_" + (is_offline ? "error" : ((is_enabled) ? "on" : "disabled"))));
					}

					if (ASWindow._mode == ASWindow.MODE_WORKSPACE) {
						// Update the worker execution status
						if (ASWindow._process_data != null) {
							final org.json.simple.JSONObject process_engine_json = ASUtil
									.jsonGetJSON(ASWindow._process_data, "engine");
							String engine_code = ASUtil
									.jsonGetString(process_engine_json, "code");
							String s = ASUtil.jsonGetString(ASWindow._process_data, "code");
							this.l_executing.setText(engine_code);
							this.l_executing.setToolTipText("<html><u>Rendering process info:</u><br>User: "
									+ ASUtil.jsonGetString(
											ASWindow._process_data, "user_hr")
									+ "<br>"
									+ "Details: " + s + "<br>" + "<br>" + "</html>");
							this.p_statusbar.setVisible(true);
						} else
							this.p_statusbar.setVisible(false);

						this.b_account.setEnabled(true);

						if (ASWindow._views_visibility_changed) {
							// Deferred to a later event-thread task so the divider math reads
							// component heights after this redraw's layout has been validated.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									updateViewsVisibility(true);
								}
							});
						}

						// The work view refreshes only when the caller asked or its visibility
						// changed; the monitor refreshes on every workspace redraw.
						if (this.p_work != null && (update_browser_view || ASWindow._views_visibility_changed))
							this.p_work.updateViewPanel();
						if (this.p_monitor != null)
							this.p_monitor.updateViewPanel();

						ASWindow._views_visibility_changed = false;
						ASWindow._first_data = false;

					}

				}
			} finally {
				if (ASCommon.isThreadDEBUG())
					ASCommon.debug("{" + Thread.currentThread().getName() + "} updateWindow::_data_lock; Release.");
			}

			// Update statusbar with aggregated metrics
			JSONObject aggregated_metrics = ASWorker.getWorker().getMetrics();
			if (aggregated_metrics != null) {
				// Download speed
				double speed_in = ASUtil.jsonGetDouble(aggregated_metrics, "speed_in", -1);
				boolean was_zero = l_speed_download.getText().length() > 0;
				String s_download = (0 < speed_in) ? "<html>" +
						new DecimalFormat("#####.#").format(speed_in) + " <small>MB/s</small></html>"
						: "";
				if (!l_speed_download.getText().equals(s_download))
					this.l_speed_download.setText(s_download);
				if (0 < speed_in && was_zero) {
					this.l_speed_download.setIcon(
							ASGUI.getMatIcon("arrow_downward", ASGUI.COLOR_DOWNLOAD));
				} else if (0 == speed_in && !was_zero) {
					this.l_speed_download
							.setIcon(ASGUI.getMatIcon("arrow_downward", ASGUI.COLOR_TEXT_DISABLED));
				}
				l_speed_download
						.setForeground(0 < speed_in ? ASGUI.COLOR_TEXT : ASGUI.COLOR_TEXT_INACTIVE);
				// The label reserves 80 px while it shows a speed and shrinks to 25 px for the
				// icon alone.
				l_speed_download.setMinimumSize(
						new Dimension(0 < speed_in ? 80 : 25, l_speed_download.getMinimumSize().height));

				// Upload speed
				double speed_out = ASUtil.jsonGetDouble(aggregated_metrics, "speed_out", -1);
				was_zero = l_speed_upload.getText().length() > 0;
				String s_upload = (0 < speed_out) ? "<html>" +
						new DecimalFormat("#####.#").format(speed_out) + " <small>MB/s</small></html>"
						: "";
				if (!l_speed_upload.getText().equals(s_upload))
					this.l_speed_upload.setText(s_upload);
				if (0 < speed_out && was_zero) {
					this.l_speed_upload.setIcon(
							ASGUI.getMatIcon("arrow_upward", ASGUI.COLOR_UPLOAD));
				} else if (0 == speed_out && !was_zero) {
					this.l_speed_upload
							.setIcon(ASGUI.getMatIcon("arrow_upward", ASGUI.COLOR_TEXT_DISABLED));
				}
				l_speed_upload
						.setForeground(0 < speed_out ? ASGUI.COLOR_TEXT : ASGUI.COLOR_TEXT_INACTIVE);
				l_speed_upload.setMinimumSize(
						new Dimension(0 < speed_out ? 80 : 25, l_speed_upload.getMinimumSize().height));

				// System metrics show only for a workspace with compute enabled in a BYOS setup,
				// and only for the first client that has metrics.
				if (ASCommon.hasWorkspace() && ASCommon.getWorkspace().computeEnabled() && ASCommon.isBYOS()) {
					ASMetrics system_metrics = null;
					for (ASClient client : ASWorker.getClients()) {

						// Only the first client with metrics is shown
						system_metrics = client.getMetrics();
						if (system_metrics == null)
							continue;
						this.pb_load.setValue((int) (system_metrics.load));
						// Negative load is shown as 0%, while the bar value is the load cast to
						// int.
						this.pb_load.setString(new DecimalFormat("###.#")
								.format(Math.max(0, system_metrics.load)) + "%");
						this.pb_mem.setValue((int) (system_metrics.mem_usage));
						String s_mem = ASUtil.strFileSize(system_metrics.mem_phys_tot);
						this.pb_mem.setString(ASUtil.strFileSize(system_metrics.mem_phys_tot
								- system_metrics.mem_phys_free, s_mem) + "/" + s_mem);
						// The memory bar hides when usage is 0, and the GPU panel hides when no
						// video memory total was reported.
						this.pb_mem.setVisible(0 < system_metrics.mem_usage);
						if (0 < system_metrics.vram_tot) {
							this.pb_gpu_load.setValue((int) (system_metrics.gpu_load));
							this.pb_gpu_load.setString(new DecimalFormat("###.#")
									.format(Math.max(0, system_metrics.gpu_load)) + "%");
							this.pb_gpu_mem.setValue((int) (system_metrics.vram_usage));
							String s_video_mem = ASUtil.strFileSize(system_metrics.vram_tot);
							this.pb_gpu_mem.setString(ASUtil
									.strFileSize(system_metrics.vram_tot - system_metrics.vram_free, s_video_mem) + "/"
									+ s_video_mem);
							this.p_gpu_and_vram.setVisible(true);
						} else
							this.p_gpu_and_vram.setVisible(false);
						break;
					}
					// The CPU panel hides when no client had metrics.
					this.p_cpu_and_mem.setVisible(system_metrics != null);
				}
			}

			this.setTitle(getTitle());

		} finally {
			repaintGUI();
			ASWindow._window_is_updating = false;
		}
	}

	public void repaintGUI() {
		// component_view is null between the start of a rebuild and its new view, so only the main
		// panel and content pane are validated then.
		if (this.component_view != null) {
			this.component_view.invalidate();
			this.component_view.repaint();
		}
		this.p_main.validate();
		this.p_main.repaint();
		this.getContentPane().validate();
		this.getContentPane().repaint();
		if (ASCommon.isDEV())
			System.out.print("(I-main)");
	}

	public boolean isShaded() {
		if (_glass_pane != null)
			return true;
		return false;
	}

	/**
	 * Shading swaps the glass pane for an overlay that darkens everything below the decoration
	 * with black at alpha 140; the original pane is kept in _glass_pane and put back on unshade.
	 * Repeated calls with the same argument do nothing.
	 */
	public void shade(boolean shade) {
		if (shade) {
			if (!isShaded()) {

				_glass_pane = (JComponent) getGlassPane();
				// Shade everything below the window decoration
				ASPanel p_overlay = new ASPanel() {
					@Override
					protected void paintComponent(Graphics g) {
						g.setColor(new Color(0, 0, 0, 140));
						g.fillRect(0, wd.getHeight(), this.getWidth(), this.getHeight());
					}
				};
				setGlassPane(p_overlay);
				// Glass panes are hidden by default
				p_overlay.setVisible(true);
			}
		} else if (isShaded()) {
			setGlassPane(_glass_pane);
			_glass_pane = null;
		}
	}

	/**
	 * Given the monitor it returns the work view; given anything else, null included, it returns
	 * the monitor.
	 */
	public ASView getOtherView(ASView v) {
		if (v == this.p_monitor)
			return this.p_work;
		return this.p_monitor;
	}

	/**
	 * 
	 * @return True if user has been active in the past minute
	 */
	public boolean isUserActive() {
		ASCommon.debug("isUserActive() date_user_activity: " + date_user_activity);
		if (date_user_activity != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date_user_activity);
			cal.add(Calendar.MINUTE, 1);
			return ASUtil.now().before(cal.getTime());
		}
		return false;
	}

	public static String getServerStatus() {
		return ASWindow._server_status;
	}

	/**
	 * Launch/create window with a specified mode
	 * 
	 * @param initial_mode
	 */
	public static void createWindow(final int initial_mode) {
		ASCommon.debug("ASWindow::createWindow(" + initial_mode + ")");
		Runnable r = new Runnable() {
			public void run() {
				JDialog.setDefaultLookAndFeelDecorated(true);
				JFrame.setDefaultLookAndFeelDecorated(true);
				new ASWindow(initial_mode);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Creates a login frame when none exists; otherwise restores the frame from minimised, raises
	 * it, and toggles always-on-top to push it in front of other windows. The migration notes are
	 * shown at most once per process.
	 */
	public static void showWindow() {
		ASCommon.debug("ASWindow::showWindow()");
		if (ASWindow.getWindow() == null) {
			createWindow(MODE_LOGIN);
		} else {
			ASWindow.getWindow().setExtendedState(0);
			ASWindow.getWindow().toFront();
			ASWindow.getWindow().setAlwaysOnTop(true);
			ASWindow.getWindow().setAlwaysOnTop(false);
			ASWindow.getWindow().requestFocus();
		}
		if (ASWorker.migrated_v3 && !_notified_migrated_v3) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					new ASShowWebpageDialog("ixtaro v3 migration notes", ASCommon.V3_MIGRATION_NOTES_URL);
				}
			});
			_notified_migrated_v3 = true;
		}
	}

	/**
	 * Shows the frame, restores it to normal state and raises it, always on the event thread.
	 */
	public void conditionalMinimizeWindow() {
		// Show and bring main window to front
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ASWindow.this.setVisible(true);
				ASWindow.this.setExtendedState(0);
				ASWindow.this.toFront();
			}
		});
	}

	/**
	 * Confirm ongoing work with the user, close the window and exit the application.
	 */
	public static void exit() {
		ASCommon.warning("Main window about to close, checking ongoing processes...");
		if (ASWorker.getNumProcesses() > 0) {
			int result = ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"ixtaro is working, really interrupt  and close app?",
					"Close",
					JOptionPane.OK_CANCEL_OPTION);
			if (result != ASOptionPane.YES_OPTION) {
				return;
			}
		}
		if (ASWindow._has_active_jobs) {
			int result = ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"There are active jobs that require ixtaro to be running until they have finished, really close app?",
					"Exit",
					JOptionPane.OK_CANCEL_OPTION);
			if (result != ASOptionPane.YES_OPTION) {
				return;
			}
		}
		boolean is_server = ASWorker.hasClientWithConfigKey("server");
		if (is_server) {
			int result = ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"We are serving a share, really close ixtaro app?",
					"Exit",
					JOptionPane.OK_CANCEL_OPTION);
			if (result != ASOptionPane.YES_OPTION) {
				return;
			}
		}
		boolean is_client = ASWorker.hasClientWithConfigKey("client");
		if (is_client) {
			int result = ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"We are the default client for receiving files, really close ixtaro app?",
					"Exit",
					JOptionPane.OK_CANCEL_OPTION);
			if (result != ASOptionPane.YES_OPTION) {
				return;
			}
		}
		if (ASWindow.getWindow() != null)
			ASWindow.getWindow().close(false);
		ASCommon.exit(0);
	}

	/**
	 * List cell renderer: the focused cell gets the highlight background, a selected but unfocused
	 * cell the inactive colour, and other cells are transparent.
	 */
	class ASLoginDomainsComboBoxCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = -4338448417584393197L;

		@Override
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
			ASGUI.setComponentFont(label, null, Font.PLAIN, 1);
			if (cellHasFocus) {
				label.setOpaque(true);
				label.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
			} else {
				if (isSelected) {
					label.setOpaque(true);
					label.setBackground(ASGUI.COLOR_INACTIVE);
				} else
					label.setOpaque(false);
			}
			return label;
		}

	}

	/**
	 * Draws a separator as a single line across the middle of a 2 px tall component.
	 */
	public static class ASPopupMenuSeparatorUI extends BasicSeparatorUI {

		public ASPopupMenuSeparatorUI() {
		}

		/**
		 * Paints the separator.
		 * 
		 * @param g
		 *            the Graphics object used for painting
		 * @param c
		 *            the component being painted
		 * @see #getPreferredSize
		 */
		@Override
		public void paint(Graphics g, JComponent c) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
			int y = c.getHeight() / 2;
			g2.drawLine(0, y, c.getWidth(), y);
		}

		/**
		 * Returns the specified size of the separator.
		 * 
		 * @param c
		 *            a JComponent object
		 * @return a Dimension object containing the height and width of the separator
		 */
		@Override
		public Dimension getPreferredSize(JComponent c) {
			return new Dimension(0, 2);
		}

	}

	/**
	 * Modified scroll bar UI with custom colours and buttons
	 *
	 *
	 */
	public static class ASScrollBarUI extends BasicScrollBarUI {

		JScrollBar parent;

		/*
		 * New instance
		 */
		public static ComponentUI createUI(JComponent c) {
			// Swing calls this static factory when the class is installed as the look-and-feel UI
			// for scroll bars.
			return new ASScrollBarUI(c);
		}

		public ASScrollBarUI(final JComponent parent) {
			// The parent is kept only when it is a JScrollBar; otherwise the buttons get null.
			if (parent instanceof JScrollBar) {
				this.parent = (JScrollBar) parent;
			}
		}

		@Override
		protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
			g.setColor(ASGUI.COLOR_SCROLLBAR_TRACK);

			g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
		}

		@Override
		protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
			g.setColor(ASGUI.COLOR_SCROLLBAR_THUMB);

			g.fillRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height);
		}

		@Override
		protected JButton createDecreaseButton(int orientation) {
			return new ASScrollBarUIButton(orientation, parent);
		}

		@Override
		protected JButton createIncreaseButton(int orientation) {
			return new ASScrollBarUIButton(orientation, parent);
		}
	}

	public static class ASScrollBarUIButton extends JButton {

		private static final long serialVersionUID = 2072657674004203164L;

		int orientation;

		/**
		 * New instance of scroll button for our modified scrollbars
		 * 
		 * @param orientation
		 *            one of the SwingConstants compass directions
		 * @param parent
		 */
		public ASScrollBarUIButton(int orientation, JScrollBar parent) {
			// Each button is 10x10 plus 6 px along the scroll axis: north and south give 16 wide
			// by 10 high, east and west 10 by 16. Other orientations get no icon.
			this.orientation = orientation;
			ASGUI.setComponentDimensions(this,
					10 + ((orientation == SwingConstants.NORTH || orientation == SwingConstants.SOUTH) ? 6 : 0),
					10 + ((orientation == SwingConstants.EAST || orientation == SwingConstants.WEST) ? 6 : 0));
			setBorderPainted(false);
			setBackground(ASGUI.COLOR_SCROLLBAR_TRACK);
			setOpaque(true);

			ImageIcon icon = null;
			if (orientation == SwingConstants.NORTH)
				icon = ASGUI.getMatIcon("keyboard_arrow_up", ASGUI.COLOR_SCROLLBAR_BUTTON);
			else if (orientation == SwingConstants.EAST)
				icon = ASGUI.getMatIcon("keyboard_arrow_right", ASGUI.COLOR_SCROLLBAR_BUTTON);
			else if (orientation == SwingConstants.SOUTH)
				icon = ASGUI.getMatIcon("keyboard_arrow_down", ASGUI.COLOR_SCROLLBAR_BUTTON);
			else if (orientation == SwingConstants.WEST)
				icon = ASGUI.getMatIcon("keyboard_arrow_left", ASGUI.COLOR_SCROLLBAR_BUTTON);

			setIcon(icon);
		}

	}

	/**
	 * Registered with the keyboard focus manager, so it sees each key event before the focused
	 * component does.
	 */
	class KeyDispatcher implements KeyEventDispatcher {

		/**
		 * Global handling of ctrl/meta key events, delegated to the file browser, work and monitor views.
		 * 
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent ke) {
			// Only key presses with ctrl or meta held are handled. The ancestors of the event's
			// source are walked to find the file browser, work view and monitor view around it; a
			// higher match of the same type replaces a lower one. The file browser gets the event
			// first, then the work view's source browser (unless that is the same browser), then
			// the monitor. Returning true consumes the event; false lets normal dispatch continue.
			if (ke.getID() == KeyEvent.KEY_PRESSED
					&& ((ke.getModifiers() & Event.CTRL_MASK) > 0 || ke.isMetaDown())) {
				JComponent comp;
				ASFileBrowserPanel bp = null, bp_handled = null;
				ASWorkView sv = null;
				ASMonitorView mv = null;
				ASQuickSubmitDialog qsd = null;
				Object o = ke.getSource();
				// Walk up the component hierarchy
				while (o != null && o instanceof JComponent) {
					comp = (JComponent) o;
					if (comp instanceof ASFileBrowserPanel)
						bp = (ASFileBrowserPanel) comp;
					else if (comp instanceof ASWorkView)
						sv = (ASWorkView) comp;
					else if (comp instanceof ASMonitorView)
						mv = (ASMonitorView) comp;
					o = comp.getParent();
				}
				if (bp != null) {
					if (bp.handleKeyEvent(ke))
						return true;
					bp_handled = bp;
				}

				// Outside the work view, the main work view is used as a fallback, except at
				// visibility 1.
				if (sv == null && ASWindow.getWorkView() != null) {
					if (ASWindow.getWorkView() != null && ASWindow.getWorkView().getVisibility() != 1)
						sv = ASWindow.getWorkView(); // Fall back to work view
				}
				if (sv != null && sv.bp_source != null
						&& sv.bp_source != bp_handled) {
					if (sv.bp_source.handleKeyEvent(ke))
						return true;
					if (bp_handled == null)
						bp_handled = sv.bp_source;
				}
				if (mv != null) {
					if (mv.handleKeyEvent(ke))
						return true;
				}
			}
			return false;
		}
	}
}
