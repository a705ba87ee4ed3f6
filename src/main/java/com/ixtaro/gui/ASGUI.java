package com.ixtaro.gui;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASBrowserCommand;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASInstall;
import com.ixtaro.common.ASInstallCallback;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASFont;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMaterialIcon;
import com.ixtaro.gui.common.ASMaterialIconFactory;
import com.ixtaro.gui.common.ASMenu;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.web.ASBrowserSession;
import com.ixtaro.worker.ASGUICallBack;
import com.ixtaro.worker.ASWorker;
import com.install4j.api.ApplicationRegistry;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicListUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ASGUI implements ASGUICallBack {

	// Special dimension tags
	public static final int FULL_WIDTH = Integer.MAX_VALUE;

	/**
	 * These launch options are read once by the constructor. _launch_minimized keeps the window
	 * hidden, unless _no_tray is set; _no_tray suppresses tray creation and forces the window
	 * visible. The constructor resets both to false at its very end, so a pending-installation
	 * launch, which returns earlier, leaves them as they were.
	 */
	public static boolean _launch_minimized = false;
	public static boolean _no_tray = false;

	/**
	 * The constructor calls ASTrayIcon.create() only while this is null. handleInstallOrOpen
	 * treats a non-null value, together with a login, as a reason to stay in the tray when no
	 * command is given.
	 */
	protected static ASTrayIcon _tray = null;


	/**
	 * heartbeat may resync app data once this time has passed. It stays null until
	 * scheduleAppDataSync is first called, and while it is null heartbeat never syncs.
	 */
	private static Date _date_sync_app_data = null;
	/**
	 * isSystemDarkTheme may query the OS again once this time has passed. It starts null, so the
	 * first call always probes.
	 */
	private static Date _date_check_theme = null;
	/**
	 * The single in-memory app data object returned by getAppData. It is shared across user codes
	 * rather than kept per user.
	 */
	private static JSONObject _cached_app_data;

	/**
	 * Last observed master reachability. heartbeat compares against it, so each change between
	 * connected and disconnected is logged once, not on every sync.
	 */
	private static boolean _connected = false;

	/**
	 * The answer isSystemDarkTheme returns between probes. The first call always overwrites it,
	 * because _date_check_theme starts null.
	 */
	private static boolean _is_dark_theme_cached = true;


	/**
	 * -1 marks the factor as unresolved; only then does the constructor derive it. Being public,
	 * it can be set before construction, and any other value is kept as is.
	 */
	public static double _scale_factor = -1;


	// Formatting colors
	public static final Color COLOR_IXTARO = new Color(23, 105, 87);
	/**
	 * Brand greens: COLOR_IXTARO with a darker background, the brighter COLOR_IXTARO_NEW with its
	 * background, and highlighted and shaded steps that several aliases below reuse.
	 */
	public static final Color COLOR_IXTARO_BG = new Color(15, 70, 58);
	public static final Color COLOR_IXTARO_NEW = new Color(17, 241, 133);
	public static final Color COLOR_IXTARO_NEW_BG = new Color(8, 120, 67);
	public static final Color COLOR_IXTARO_HIGHLIGHTED = new Color(32, 146, 120);
	public static final Color COLOR_IXTARO_SHADED = new Color(11, 51, 42);
	/**
	 * From COLOR_BACKGROUND_SHADED_DARK through COLOR_BACKGROUND_HOVERED the greys rise in
	 * brightness (9 up to 29 on red). applyStyle maps many of them onto Swing's panel, field and
	 * menu defaults.
	 */
	public static final Color COLOR_BACKGROUND_SHADED_DARK = new Color(9, 10, 10);
	public static final Color COLOR_BACKGROUND_SHADED = new Color(12, 13, 13);
	public static final Color COLOR_BACKGROUND_SHADED_LIGHTER = new Color(13, 16, 16);
	public static final Color COLOR_BACKGROUND_SHADED_SUBTLE = new Color(18, 21, 21);
	public static final Color COLOR_BACKGROUND = new Color(23, 25, 25);
	public static final Color COLOR_BACKGROUND_STANDOUT = new Color(24, 27, 27);
	public static final Color COLOR_BACKGROUND_HIGHLIGHTED = new Color(27, 30, 30);
	public static final Color COLOR_BACKGROUND_HOVERED = new Color(29, 34, 34);
	public static final Color COLOR_BACKGROUND_SELECTED_HOVERED = new Color(52, 58, 58);
	public static final Color COLOR_BACKGROUND_SELECTED = new Color(35, 39, 39);
	public static final Color COLOR_BACKGROUND_CONFIGURED = new Color(22, 30, 24);
	/**
	 * Aliases reuse the same Color instance, so COLOR_BACKGROUND_WINDOW ==
	 * COLOR_BACKGROUND_SHADED_LIGHTER holds by reference.
	 */
	public static final Color COLOR_BACKGROUND_WINDOW = COLOR_BACKGROUND_SHADED_LIGHTER;
	/**
	 * Text greys run from COLOR_TEXT_HOVERED (220) down to COLOR_TEXT_SUBTLE (66).
	 * COLOR_TEXT_INVERSE (22) is near-black.
	 */
	public static final Color COLOR_TEXT_HOVERED = new Color(220, 220, 220);
	public static final Color COLOR_TEXT_ACTIVE = new Color(190, 190, 190);
	public static final Color COLOR_TEXT = new Color(160, 160, 160);
	public static final Color COLOR_TEXT_INACTIVE = new Color(120, 120, 120);
	public static final Color COLOR_TEXT_DISABLED = new Color(90, 90, 90);
	public static final Color COLOR_TEXT_SUBTLE = new Color(66, 66, 66);
	public static final Color COLOR_TEXT_INVERSE = new Color(22, 22, 22);
	public static final Color COLOR_LINK = new Color(166, 167, 190);
	public static final Color COLOR_ACTIVE = new Color(88, 93, 92);
	public static final Color COLOR_ACTIVE_HOVER = new Color(132, 140, 139);
	public static final Color COLOR_INACTIVE = new Color(68, 72, 71);
	public static final Color COLOR_SELECTED = new Color(39, 40, 40);
	public static final Color COLOR_BORDER = new Color(32, 36, 36);
	public static final Color COLOR_BORDER_HIGHLIGHTED = new Color(64, 72, 72);
	public static final Color COLOR_SCROLLBAR_TRACK = COLOR_BACKGROUND_SHADED_LIGHTER;
	public static final Color COLOR_SCROLLBAR_THUMB = new Color(43, 49, 49);
	public static final Color COLOR_SCROLLBAR_BUTTON = COLOR_SCROLLBAR_THUMB;
	/**
	 * getMatIcon uses COLOR_BUTTON as the tint when no colour is passed and the variant is
	 * standard. Other variants replace it with fixed greys.
	 */
	public static final Color COLOR_BUTTON = new Color(180, 180, 180);
	public static final Color COLOR_FOLDER_IXTARO = COLOR_IXTARO;
	public static final Color COLOR_FOLDER = new Color(228, 205, 102);
	public static final Color COLOR_FOLDER_DISABLED = new Color(114, 103, 51);
	public static final Color COLOR_TRAY_BG = new Color(230, 230, 230);
	public static final Color COLOR_PROCESS = new Color(172, 86, 0);
	public static final Color COLOR_PROCESS_HOVER = new Color(219, 108, 0);
	public static final Color COLOR_OK = ASGUI.COLOR_IXTARO;
	public static final Color COLOR_CANCEL = ASGUI.COLOR_ACTIVE;
	public static final Color COLOR_FOCUS = new Color(64, 162, 86);
	public static final Color COLOR_DANGER = new Color(183, 39, 52);
	public static final Color COLOR_EMOJI = new Color(245, 187, 7);
	public static final Color COLOR_ALERT_BG = ASGUI.COLOR_BACKGROUND_HIGHLIGHTED;
	public static final Color COLOR_SUCCESS = ASGUI.COLOR_IXTARO_NEW_BG;
	public static final Color COLOR_SUCCESS_BG = new Color(4, 60, 33);
	public static final Color COLOR_SUCCESS_HOVER = new Color(10, 160, 84);
	public static final Color COLOR_SELECTED_BORDER_HIGHLIGHTED = ASGUI.COLOR_IXTARO_NEW;
	public static final Color COLOR_SELECTED_BORDER = new Color(18, 135, 60);
	/**
	 * Besides its own uses, COLOR_ACTION colours Slider.thumb in applyStyle.
	 */
	public static final Color COLOR_ACTION = new Color(13, 52, 204);
	public static final Color COLOR_ACTION_HOVER = new Color(45, 90, 126);
	public static final Color COLOR_ACTION_DISABLED = new Color(20, 39, 57);
	public static final Color COLOR_WARNING_FG = new Color(200, 200, 67);
	public static final Color COLOR_WARNING = new Color(100, 100, 33);
	public static final Color COLOR_WARNING_BG = new Color(33, 33, 11);
	public static final Color COLOR_WARNING_BG2 = new Color(49, 46, 73);
	public static final Color COLOR_ERROR_LIGHT = new Color(192, 117, 116);
	public static final Color COLOR_ERROR = new Color(192, 58, 58);
	public static final Color COLOR_ERROR_BG = new Color(43, 32, 30);
	public static final Color COLOR_INFO = new Color(116, 117, 192);
	public static final Color COLOR_DOWNLOAD = new Color(0, 156, 52);
	public static final Color COLOR_DOWNLOAD_BG = new Color(0, 78, 26);
	public static final Color COLOR_UPLOAD = new Color(0, 123, 255);
	public static final Color COLOR_UPLOAD_BG = new Color(0, 61, 127);
	public static final Color COLOR_TRANSFER = new Color(192, 144, 192);
	public static final Color COLOR_COMPUTE = new Color(156, 52, 156);
	public static final Color COLOR_LAB = new Color(137, 50, 169);
	public static final Color COLOR_LAB_HOVER = new Color(182, 67, 224);
	public static final Color COLOR_ACTIVE_TAB = ASGUI.COLOR_INACTIVE;
	public static final Color COLOR_INACTIVE_TAB = new Color(33, 63, 92);
	public static final Color COLOR_INIT = ASGUI.COLOR_BACKGROUND_SHADED_DARK;
	public static final Color COLOR_PENDING = ASGUI.COLOR_BACKGROUND_SHADED;
	public static final Color COLOR_WAITING = ASGUI.COLOR_BACKGROUND_HIGHLIGHTED;
	public static final Color COLOR_QUEUED = ASGUI.COLOR_TEXT;
	/**
	 * Job state colours come as a foreground plus a _BG background. Executing adds a _BAR shade,
	 * and INIT, PENDING, WAITING and QUEUED alias existing greys.
	 */
	public static final Color COLOR_BOOTING = new Color(99, 143, 174);
	public static final Color COLOR_BOOTING_BG = new Color(21, 31, 37);
	public static final Color COLOR_EXECUTING = new Color(79, 176, 204);
	public static final Color COLOR_EXECUTING_BAR = new Color(38, 84, 127);
	public static final Color COLOR_EXECUTING_BG = new Color(25, 56, 85);
	public static final Color COLOR_DONE = new Color(64, 162, 86);
	public static final Color COLOR_DONE_BG = new Color(16, 40, 21);
	public static final Color COLOR_PAUSED = new Color(164, 164, 88);
	public static final Color COLOR_PAUSED_BG = new Color(29, 30, 24);
	public static final Color COLOR_FAILED = new Color(227, 97, 66);
	public static final Color COLOR_FAILED_BG = new Color(30, 24, 24);
	public static final Color COLOR_ABORTED = new Color(227, 127, 66);
	public static final Color COLOR_ABORTED_BG = new Color(30, 17, 9);
	public static final Color COLOR_EXCLUDED = new Color(80, 80, 80);
	public static final Color COLOR_EXCLUDED_BG = new Color(16, 18, 17);
	/**
	 * Connectivity colours each pair with a background and a subtler background. COLOR_ONLINE
	 * aliases COLOR_SUCCESS, which is itself COLOR_IXTARO_NEW_BG.
	 */
	public static final Color COLOR_ONLINE = COLOR_SUCCESS;
	public static final Color COLOR_ONLINE_BG = new Color(22, 52, 22);
	public static final Color COLOR_ONLINE_BG_SUBTLE = new Color(36, 52, 36);
	public static final Color COLOR_DISABLED = new Color(164, 164, 88);
	public static final Color COLOR_DISABLED_OFFLINE = new Color(82, 82, 44);
	public static final Color COLOR_DISABLED_BG = new Color(51, 51, 23);
	public static final Color COLOR_DISABLED_BG_SUBTLE = new Color(34, 34, 24);
	public static final Color COLOR_OFFLINE = new Color(104, 44, 44);
	public static final Color COLOR_OFFLINE_BG = new Color(52, 22, 22);
	public static final Color COLOR_OFFLINE_BG_SUBTLE = new Color(52, 36, 36);
	public static final Color COLOR_DISABLEDOFFLINE = new Color(80, 80, 40);
	public static final Color COLOR_DISABLEDOFFLINE_BG = new Color(52, 36, 22);
	public static final Color COLOR_DISABLEDOFFLINE_BG_SUBTLE = new Color(52, 44, 36);
	public static final Color COLOR_PUBLISHED_TASK_BG = new Color(32, 80, 42);
	public static final Color COLOR_PRIO_HIGH = new Color(48, 31, 30);
	public static final Color COLOR_PRIO_MEDIUM = new Color(40, 44, 43);
	public static final Color COLOR_PRIO_LOW = new Color(27, 24, 51);
	
	public static final Color COLOR_GRAPH_SPEED = new Color(255, 210, 0);

	// Font types
	public static final int FONT_STANDARD = 0;
	/**
	 * Font kinds accepted by getFontName and setComponentFont. Any unlisted value resolves like
	 * FONT_STANDARD.
	 */
	public static final int FONT_FIXED = 1;
	public static final int FONT_BROWSER = 2;
	public static final int FONT_TAB = 3;
	public static final int FONT_TAB_ACTIVE = 4;
	public static final int FONT_SAFE = 5;

	// Icon variants
	public static final int ICON_VARIANT_STANDARD = 0;
	/**
	 * Variants for getMatIcon. Without an explicit colour each one picks a fixed grey; with a
	 * colour each one shifts its brightness. Unknown values behave like ICON_VARIANT_STANDARD.
	 */
	public static final int ICON_VARIANT_HOVER = 1;
	public static final int ICON_VARIANT_DISABLE_HOVER = 2;
	public static final int ICON_VARIANT_INACTIVE = 3;
	public static final int ICON_VARIANT_DISABLE = 4;
	public static final int ICON_VARIANT_SHADED = 5;

	// Common double click length
	public static int DOUBLE_CLICK_DELAY_MS = 400;

	/**
	 * Same value as the 16 that the getMatIcon and getEmptyIcon overloads use when no size is
	 * given.
	 */
	public static final int ICON_SIZE = 16;

	// Resources
	public static String RESOURCE_PATH = "/com/ixtaro/gui/res/";

	/**
	 * Must not run on the event dispatch thread, because applyStyle calls
	 * SwingUtilities.invokeAndWait, and it blocks until the worker reports users. The callback is
	 * registered before ASWorker.getWorker() is first called here.
	 */
	public ASGUI() {



		ASWorker.setGUICallback(this);

		// Check if running from IDE (Eclips/IntelliJ) or not
		if (!ASUtil.runningFromSource()) {
			// Fetch install ID
			try {
				// install4j's registry looks up the installed application by its directory. A null
				// result means the directory is not a registered installation, and the installer
				// fields are then left unset.
				ApplicationRegistry.ApplicationInfo ai = ApplicationRegistry
						.getApplicationInfoByDir(new File(ASCommon.getAppPath()));
				if (ai == null) {
					// Perhaps running from IDE?
					ASCommon.warning("Could not get installer ID, running from source?");
				} else {
					ASCommon.info("ixtaro installer ID: " + ai.getId());
					ASWindow._installer_id = ai.getId();
					// The daemon flag is true only when the installer ID equals this fixed ID,
					// compared case-insensitively.
					ASWindow._is_daemon = ai.getId().equalsIgnoreCase("8676-3927-8865-0640");
				}
			} catch (Throwable t) {
				// Any Throwable from the registry lookup is logged and startup continues without
				// installer data.
				ASCommon.warning(t);
				ASCommon.warning("An error occurred when getting installer ID! Details: " + t);
			}
		}

		// Resolution order: a positive "scaling" setting wins; a missing or non-positive one falls
		// to Windows DPI detection; other systems get 1. For example, scaling "1.5" gives 1.5,
		// while scaling "0" on Windows at 120 DPI gives 1.25.
		if (_scale_factor == -1) {
			// Scale factor has not been set...
			if (hasSetting("scaling"))
				_scale_factor = getDoubleSetting("scaling", -1);
			if (0 < _scale_factor) {
				ASCommon.info("Using configured scale factor: " + _scale_factor);
			} else if (ASUtil.isWindows()) {
				_scale_factor = ASGUI.getWindowsScaleFactor();
				ASCommon.info("Detected windows scale factor: " + _scale_factor);
			} else {
				_scale_factor = 1;
			}
		}

		// Makes JFrames created from now on take their decorations from the look and feel rather
		// than the native window manager.
		JFrame.setDefaultLookAndFeelDecorated(true);

		// Installed before applyStyle, which edits the current look and feel's defaults;
		// installing another look and feel later would replace those edited defaults. Each failure
		// is only logged, and the current look and feel stays in place.
		try {
			// Use the current OS look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			ASCommon.warning(e);
		} catch (InstantiationException e) {
			ASCommon.warning(e);
		} catch (IllegalAccessException e) {
			ASCommon.warning(e);
		} catch (UnsupportedLookAndFeelException e) {
			ASCommon.warning(e);
		}


		// Style UI to fit ixtaro theme
		applyStyle();

		// Make sure we have users - wait for the worker to bootstrap and fetch user data
		int LOG_INTERVAL = 5;
		// Next time to log a waiting warning
		Date date_log = ASUtil.future(LOG_INTERVAL);
		// The worker is obtained first and its return value is not kept. The loop then polls
		// getUsers() every 100 ms with no upper bound, printing a marker on each pass and a
		// warning every LOG_INTERVAL seconds.
		ASWorker.getWorker();
		while (ASWorker.getUsers() == null) {
			System.out.print("(!wr)");
			System.out.flush();
			if (date_log.before(ASUtil.now())) {
				ASCommon.warning("Waited " + LOG_INTERVAL + "s more for worker to bootstrap users...");
				date_log = ASUtil.future(LOG_INTERVAL);
			}
			try {
				// An interrupt is logged and the loop keeps waiting, so interruption does not end
				// the wait.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				ASCommon.warning(e);
			}
		}
		// A tray icon is created only if none exists yet and the _no_tray option is off.
		if (_tray == null && !_no_tray)
			ASTrayIcon.create();

		// Check if launched from installed protocol
		String launch_url = ASCLICommon.getLaunchUrl();
		// With no launch URL, a pending installation takes over the rest of startup.
		// handleInitialProtocolCommand runs it, and the constructor returns without showing the
		// window, registering the protocol handler or resetting the launch options.
		if (launch_url == null) {
			// Check if in need of installation - prompt user to continue if so...
			String installation_id;
			try {
				// ASInstall.get(null) yields the pending installation ID or null. An exception is
				// logged and normal startup continues.
				installation_id = ASInstall.get(null);
				if (installation_id != null) {
					ASCommon.info("Detected an pending installation (ID: " + installation_id + ")");
					handleInitialProtocolCommand(installation_id, null);
					return;
				}
			} catch (Throwable t) {
				ASCommon.warning(t);
			}
		} else {
			// Did get command URL when launch protocol app. Handle accordingly also if no saved credentials.
			ASCommon.info("Handling initial ixtaro:// protocol launch URL: " + launch_url);
			if (launch_url.contains("?id=")) {
				int idx = launch_url.lastIndexOf("=") + 1;
				String link_id = launch_url.substring(idx);
				handleProtocolCommand(link_id);
			} else {
				ASCommon.debug("GUI does not now how to handle initial ixtaro:// protocol command: " + launch_url);
			}
		}

		// The window is shown unless the launch was minimized with a tray available. _no_tray
		// forces it visible even when a minimized launch was requested.
		if (!_launch_minimized || _no_tray) {
			ASWindow.showWindow();
		} else {
			// Launching, invisible. Wait for protocol url calls.
			ASCommon.info("Launching minimized (tray presense only)");
		}

		// Set up handler for ixtaro command URL's
		ASRunnable protocol_callback = new ASRunnable() {
			// Receives the raw URL as its argument. It returns false for URLs without "command"
			// and true once it has dispatched the link ID.
			@Override
			public Object run(Object arg) {
				// The ASCLI will call this when it receives an ixtaro://
				// protocol call with command.
				String url = (String) arg;
				// Command specified, fetch data for it.
				// Example: ixtaro://?command=5cb2433e-8beb-4acc-ab91-8ea63c6e992a
				if (!url.contains("command"))
					return false;
				int idx = url.indexOf("=");
				String link_id = url.substring(idx + 1);
				handleProtocolCommand(link_id);
				return true;
			}

		};
		// Registered only after the launch URL has been processed, so only protocol calls arriving
		// afterwards reach this handler.
		ASCLICommon.addProtocolHandler(protocol_callback);



		// Reset initial launch arguments, we process them once at boot.
		_launch_minimized = false;
		_no_tray = false;

	}

	/**
	 * Consumes an open link on the master with an app-authenticated PUT and turns its result into
	 * a browser command. That command goes to handleInitialProtocolCommand, which processes it on
	 * a new thread. A null response ends silently, response error keys show a "Launch" dialog
	 * instead, and any exception is only logged.
	 */
	private void handleProtocolCommand(String link_id) {

		ASCommon.info("Fetching data for ixtaro protocol command, link ID: " + link_id);

		try {
			// Fetch data from link
			JSONObject data = new JSONObject();
			data.put("id", link_id);
			JSONObject response = ASCommon.restPUTMaster("/app/openlink/consume", data, ASRESTOptions.appAuthenticated());
			ASCommon.debug("Link consume get response: " + ASUtil.obscure_dict_keys(response));
			if (response == null)
				return;
			// Checked before "message", so a response carrying both keys reports the generic
			// internal error.
			if (response.containsKey("exception")) {
				String error_message = "An internal error occurred when checking app open link!";
				ASOptionPane.showMessageDialog(null, error_message, "Launch");
				ASCommon.error(error_message);
				return;
			}
			if (response.containsKey("message")) {
				String error_message = "Could not check app open link " + link_id + ": " + ASUtil.jsonGetString(response, "message") + "!"; 
				ASOptionPane.showMessageDialog(null, error_message, "Launch");
				return;
			}
			JSONObject result = ASUtil.jsonGetJSON(response, "result");
			ASCommon.info("Got link consume result: " + ASUtil.obscure_dict_keys(result));
			// Passing a null installation ID selects the browser-command branch of
			// handleInitialProtocolCommand.
			handleInitialProtocolCommand(null, new ASBrowserCommand(result));
		} catch (Exception e) {
			ASCommon.warning(e);
		}

	}

	/**
	 * Returns the Windows scaling factor as a double (e.g., 1.0, 1.25, 1.5).
	 * Returns 1.0 if the scaling could not be read.
	 */
	public static double getWindowsScaleFactor() {

		// Reads only the first line of PowerShell output. stderr is merged into stdout, so an
		// error text there fails parseInt, is caught below, and gives 1.0.
		try {
			// Query the registry via PowerShell
			Process process = new ProcessBuilder(
					"powershell", "-Command",
					"(Get-ItemProperty 'HKCU:\\Control Panel\\Desktop').LogPixels"
					)
					.redirectErrorStream(true)
					.start();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			process.waitFor();

			if (line == null)
				return 1.0;

			int logPixels = Integer.parseInt(line.trim());

			// 96 DPI = 100% (Standard resolution)
			// 120 DPI = 125% (Common small laptop scale)
			// 144 DPI = 150% (Common standard laptop scale)
			// 192 DPI = 200% (Common High-DPI/Mac-equivalent scale)
			return logPixels / 96.0;

		} catch (Exception e) {
			ASCommon.warning(e);
		}
		return 1.0;
	}

	/**
	 * Scales by the square root of the factor, truncating toward zero. Factor 1.5 turns 16 into
	 * (int)(1.2247 × 16) = 19, factor 2 turns 16 into 22, and factor 1 returns size unchanged.
	 * Call it only after the factor is resolved: with the initial -1, Math.sqrt returns NaN and
	 * the cast yields 0.
	 */
	public static int scale(int size) {
		if (_scale_factor != 1)
			return (int) (Math.sqrt(_scale_factor) * size);
		return size;
	}

	/**
	 * Float counterpart of scale(int), using the same square-root rule and the same unchanged
	 * return at factor 1.
	 */
	public static float scale(float size) {
		if (_scale_factor != 1)
			return (int) (Math.sqrt(_scale_factor) * size);
		return size;
	}

	/**
	 * Probes the OS at most once every 10 seconds, or every 120 seconds after a probe threw, and
	 * returns the cached answer in between. Each probe first resets the answer to light and sets
	 * dark only on a positive match. So a command that exits non-zero counts as light, while a
	 * thrown exception counts as dark.
	 */
	public static boolean isSystemDarkTheme() {
		if (_date_check_theme == null || _date_check_theme.before(ASUtil.now())) {
			_is_dark_theme_cached = false;
			try {
				if (ASUtil.isMac()) {
					// executeCatchOutput's result is read as exit status then output, and only a
					// zero status is inspected. Output containing "dark" in any case means dark.
					Object[] result = ASUtil.executeCatchOutput("defaults read -g AppleInterfaceStyle");
					if ((int) result[0] == 0) {
						String output = (String) result[1];
						if (output.toLowerCase().indexOf("dark") > -1) {
							_is_dark_theme_cached = true;
						}
					}
				} else if (ASUtil.isWindows()) {
					// AppsUseLightTheme set to 0 means apps do not use the light theme, so finding
					// "0x0" in the reg output is taken as dark.
					Object[] result = ASUtil.executeCatchOutput("reg query \"HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize\" /v AppsUseLightTheme");
					if ((int) result[0] == 0) {
						String output = (String) result[1];
						// AppsUseLightTheme is 0x1 or 0x0
						if (output.contains("0x0")) {
							_is_dark_theme_cached = true;
						}
					}
				} else {
					// Linux
					// First try to check if dark theme string present in theme
					Object[] result = ASUtil.executeCatchOutput("gsettings get org.gnome.desktop.interface gtk-theme");
					// The KDE query runs only when the gsettings command exits non-zero. A GNOME
					// theme name without "dark" is taken as light without trying KDE.
					if ((int) result[0] == 0) {
						String theme = ((String) result[1]).toLowerCase();
						if (theme.contains("dark")) {
							_is_dark_theme_cached = true;
						}
					} else {
						// Try another approach
						result = ASUtil.executeCatchOutput("kreadconfig5 --group General --key ColorScheme");
						if ((int) result[0] == 0) {
							String colorScheme = ((String) result[1]).toLowerCase();
							if (colorScheme.contains("dark")) {
								_is_dark_theme_cached = true;
							}
						}
					}
				}
				_date_check_theme = ASUtil.future(10);
			} catch (Throwable t) {
				ASCommon.warning(t);
				// fallback to dark if check fails
				_is_dark_theme_cached = true;
				_date_check_theme = ASUtil.future(120);
			}
		}
		return _is_dark_theme_cached;
	}

	/**
	 * Registers the bundled Roboto font, then rewrites the current look and feel's defaults on the
	 * event dispatch thread and waits for that to finish. invokeAndWait throws when called from
	 * the event dispatch thread itself, so callers must be on another thread. Errors inside the
	 * task are printed to stderr and stop the remaining styling.
	 */
	public static void applyStyle() {
		// UI style methods
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						String preferred_font = null;
						GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
						String font_name = ASGUI.RESOURCE_PATH + "Roboto-Regular.ttf";
						// Loaded from the classpath. If the font resource is missing, getResource
						// returns null, openStream throws, and every step below is skipped.
						URL resource = ASWindow.class.getResource(font_name);
						ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, resource.openStream()));
						// On macOS the standard font name is "Roboto", the family just registered.
						// Other systems get system font family names.
						preferred_font = ASGUI.getFontName(ASGUI.FONT_STANDARD);
						// Fonts more generally nicer
						UIDefaults uidef = UIManager.getLookAndFeelDefaults();
						if (preferred_font != null) {
							ASCommon.debug("Setting preffered font: " + preferred_font);
							// Every non-null default whose key contains "font" in any case is
							// replaced by a plain 12-point font of the preferred family. Keys such
							// as "Label.font" and "TextField.font" therefore all share one face
							// and size.
							for (Map.Entry<Object, Object> e : uidef.entrySet()) {
								Object val = e.getValue();
								if (val != null) {
									if (-1 < new StringBuilder().append(e.getKey()).toString().toLowerCase()
											.indexOf("font"))
										uidef.put(e.getKey(), new FontUIResource(preferred_font, Font.PLAIN, 12));
								}
							}
						}
						// Dev builds dump each ProgressBar-related default to stdout.
						if (ASCommon.isDEV()) {
							// Debug available UIManager keys
							Enumeration e = uidef.keys();
							while (e.hasMoreElements()) {
								Object key = e.nextElement();
								Object val = uidef.get(key);
								if (-1 < key.toString().indexOf("ProgressBar"))
									System.out.println("[" + key.toString() + "]:[" + ((val != null) ? val.toString() : "(null)") + "]");
							}
						}
						// Colors for dark mode
						HashMap<String, Color> colormap = new HashMap<String, Color>();
						colormap.put("activeCaption", COLOR_BACKGROUND);
						colormap.put("activeCaptionBorder", ASGUI.COLOR_TEXT);
						colormap.put("activeCaptionText", COLOR_TEXT);
						colormap.put("Button.disabledText", COLOR_INACTIVE);
						colormap.put("Button.foreground", COLOR_TEXT);
						colormap.put("Button.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("Button.select", COLOR_SELECTED);
						colormap.put("CheckBox.disabledText", COLOR_INACTIVE);
						colormap.put("CheckBox.foreground", COLOR_TEXT);
						colormap.put("CheckBox.select", COLOR_SELECTED);
						colormap.put("CheckBoxMenuItem.acceleratorForeground", COLOR_TEXT);
						colormap.put("CheckBoxMenuItem.acceleratorSelectionForeground", COLOR_TEXT);
						colormap.put("CheckBoxMenuItem.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("CheckBoxMenuItem.disabledBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("CheckBoxMenuItem.foreground", COLOR_TEXT);
						colormap.put("CheckBoxMenuItem.selectionForeground", ASGUI.COLOR_BACKGROUND);
						colormap.put("ColorChooser.foreground", ASGUI.COLOR_TEXT);
						colormap.put("ComboBox.background", ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);
						colormap.put("ComboBox.buttonBackground", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("ComboBox.buttonDarkShadow", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("ComboBox.buttonHighlight", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("ComboBox.buttonShadow", ASGUI.COLOR_BACKGROUND_SHADED_DARK);
						colormap.put("ComboBox.disabledBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("ComboBox.disabledForeground", ASGUI.COLOR_TEXT_DISABLED);
						colormap.put("ComboBox.foreground", ASGUI.COLOR_TEXT_ACTIVE);
						colormap.put("ComboBox.selectionForeground", ASGUI.COLOR_TEXT_HOVERED);
						colormap.put("ComboBox.borderColor", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("controlLtHighlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("controlText", COLOR_TEXT);
						colormap.put("DesktopIcon.borderColor", ASGUI.COLOR_TEXT);
						colormap.put("DesktopIcon.labelBackground", ASGUI.COLOR_TEXT);
						colormap.put("EditorPane.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("EditorPane.caretForeground", ASGUI.COLOR_TEXT);
						colormap.put("EditorPane.foreground", ASGUI.COLOR_TEXT);
						colormap.put("EditorPane.inactiveBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("EditorPane.inactiveForeground", COLOR_INACTIVE);
						colormap.put("FileChooser.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("FormattedTextField.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("FormattedTextField.caretForeground", COLOR_TEXT);
						colormap.put("FormattedTextField.foreground", COLOR_TEXT);
						colormap.put("FormattedTextField.inactiveBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("inactiveCaptionText", COLOR_INACTIVE);
						colormap.put("info", ASGUI.COLOR_BACKGROUND);
						colormap.put("infoText", COLOR_TEXT);
						colormap.put("InternalFrame.activeTitleForeground", COLOR_TEXT);
						colormap.put("InternalFrame.inactiveTitleForeground", COLOR_INACTIVE);
						colormap.put("Label.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("Label.foreground", COLOR_TEXT);
						colormap.put("List.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("List.foreground", COLOR_TEXT);
						colormap.put("menu", ASGUI.COLOR_BACKGROUND);
						colormap.put("Menu.acceleratorForeground", COLOR_TEXT);
						colormap.put("Menu.acceleratorSelectionForeground", COLOR_TEXT);
						colormap.put("Menu.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("Menu.disabledBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("Menu.disabledForeground", COLOR_INACTIVE);
						colormap.put("Menu.foreground", COLOR_TEXT);
						colormap.put("Menu.selectionForeground", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuBar.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuBar.disabledBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuBar.disabledForeground", COLOR_TEXT_INVERSE);
						colormap.put("MenuBar.foreground", COLOR_TEXT);
						colormap.put("MenuBar.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuBar.selectionForeground", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuItem.acceleratorForeground", COLOR_TEXT);
						colormap.put("MenuItem.acceleratorSelectionForeground", COLOR_TEXT);
						colormap.put("MenuItem.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuItem.disabledBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("MenuItem.disabledForeground", COLOR_INACTIVE);
						colormap.put("MenuItem.foreground", COLOR_TEXT_ACTIVE);
						colormap.put("MenuItem.selectionForeground", ASGUI.COLOR_BACKGROUND);
						colormap.put("menuText", COLOR_TEXT);
						colormap.put("olorChooser.swatchesDefaultRecentColor", ASGUI.COLOR_BACKGROUND);
						colormap.put("OptionPane.foreground", COLOR_TEXT);
						colormap.put("OptionPane.messageForeground", ASGUI.COLOR_TEXT);
						colormap.put("Panel.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("Panel.foreground", COLOR_TEXT);
						colormap.put("PasswordField.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("PasswordField.capsLockIconColor", ASGUI.COLOR_TEXT);
						colormap.put("PasswordField.caretForeground", ASGUI.COLOR_TEXT);
						colormap.put("PasswordField.foreground", ASGUI.COLOR_TEXT);
						colormap.put("PasswordField.inactiveBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("PopupMenu.background", ASGUI.COLOR_BACKGROUND_STANDOUT);
						colormap.put("PopupMenu.borderColor", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("PopupMenu.foreground", COLOR_TEXT);
						colormap.put("PopupMenu.selectionForeground", COLOR_TEXT_INVERSE);
						colormap.put("PopupMenu.translucentBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("ProgressBar.background", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("ProgressBar.foreground", COLOR_TEXT);
						colormap.put("ProgressBar.selectionBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("ProgressBar.selectionForeground", ASGUI.COLOR_TEXT);
						colormap.put("RadioButton.disabledText", COLOR_INACTIVE);
						colormap.put("RadioButton.foreground", COLOR_TEXT);
						colormap.put("RadioButton.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("RadioButton.select", COLOR_SELECTED);
						colormap.put("RadioButtonMenuItem.acceleratorForeground", COLOR_TEXT);
						colormap.put("RadioButtonMenuItem.acceleratorSelectionForeground", COLOR_TEXT);
						colormap.put("RadioButtonMenuItem.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("RadioButtonMenuItem.disabledBackground", COLOR_INACTIVE);
						colormap.put("RadioButtonMenuItem.disabledForeground", COLOR_INACTIVE);
						colormap.put("RadioButtonMenuItem.foreground", COLOR_TEXT);
						colormap.put("RadioButtonMenuItem.selectionForeground", ASGUI.COLOR_BACKGROUND);
						colormap.put("ScrollBar.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("ScrollBar.foreground", COLOR_TEXT);
						colormap.put("ScrollBar.thumb", ASGUI.COLOR_BACKGROUND);
						colormap.put("ScrollBar.thumbHighlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("ScrollBar.track", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("ScrollBar.trackHighlight", ASGUI.COLOR_TEXT);
						colormap.put("ScrollPane.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("ScrollPane.foreground", COLOR_TEXT);
						colormap.put("Separator.foreground", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("Separator.highlight", ASGUI.COLOR_BACKGROUND_HOVERED);
						colormap.put("Separator.shadow", Color.BLACK);
						colormap.put("PopupMenuSeparator.foreground", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("PopupMenuSeparator.highlight", ASGUI.COLOR_BACKGROUND_HOVERED);
						colormap.put("PopupMenuSeparator.shadow", Color.BLACK);
						colormap.put("Slider.focus", ASGUI.COLOR_TEXT);
						colormap.put("Slider.foreground", ASGUI.COLOR_TEXT);
						colormap.put("Slider.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("Slider.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("Slider.tickColor", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("Slider.shadow", ASGUI.COLOR_BACKGROUND_SHADED_DARK);
						colormap.put("Slider.thumb", ASGUI.COLOR_ACTION);
						colormap.put("Slider.track", ASGUI.COLOR_BACKGROUND_SHADED_DARK);
						colormap.put("Spinner.background", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("Spinner.borderColor", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("Spinner.foreground", ASGUI.COLOR_TEXT);
						colormap.put("SplitPane.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("SplitPane.darkShadow", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("SplitPane.foreground", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("SplitPane.highlight", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("SplitPane.shadow", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("SplitPaneDivider.draggingColor", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("TabbedPane.focus", ASGUI.COLOR_TEXT);
						colormap.put("TabbedPane.foreground", ASGUI.COLOR_TEXT);
						colormap.put("TabbedPane.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("TabbedPane.nonSelectedTabTitleNormalColor", ASGUI.COLOR_TEXT);
						colormap.put("TabbedPane.selectedTabTitleDisabledColor", ASGUI.COLOR_INACTIVE);
						colormap.put("TabbedPane.selectedTabTitleNormalColor", ASGUI.COLOR_BACKGROUND);
						colormap.put("TabbedPane.selectedTabTitleShadowDisabledColor", ASGUI.COLOR_INACTIVE);
						colormap.put("Table.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("Table.dropLineShortColor", ASGUI.COLOR_TEXT);
						colormap.put("Table.foreground", Color.WHITE);
						colormap.put("Table.gridColor", ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
						colormap.put("TableHeader.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("TableHeader.focusCellBackground", ASGUI.COLOR_BACKGROUND_HOVERED);
						colormap.put("TableHeader.foreground", ASGUI.COLOR_TEXT);
						colormap.put("text", ASGUI.COLOR_TEXT);
						colormap.put("TextArea.background", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("TextArea.borderColor", ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
						colormap.put("TextArea.caretForeground", ASGUI.COLOR_TEXT);
						colormap.put("TextArea.foreground", ASGUI.COLOR_TEXT);
						colormap.put("TextArea.inactiveBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("TextComponent.selectionBackgroundInactive", COLOR_INACTIVE);
						colormap.put("TextField.background", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("TextField.caretForeground", COLOR_TEXT);
						colormap.put("TextField.darkShadow", Color.BLACK);
						colormap.put("TextField.foreground", COLOR_TEXT);
						colormap.put("TextField.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("TextField.inactiveBackground", ASGUI.COLOR_BACKGROUND_SHADED);
						colormap.put("TextField.inactiveForeground", COLOR_TEXT_DISABLED);
						colormap.put("textHighlightText", COLOR_TEXT);
						colormap.put("textInactiveText", COLOR_INACTIVE);
						colormap.put("TextPane.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("TextPane.caretForeground", ASGUI.COLOR_TEXT);
						colormap.put("TextPane.foreground", ASGUI.COLOR_TEXT);
						colormap.put("TextPane.inactiveBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("TextPane.inactiveForeground", COLOR_INACTIVE);
						colormap.put("textText", COLOR_TEXT);
						colormap.put("TitledBorder.titleColor", ASGUI.COLOR_TEXT);
						colormap.put("ToggleButton.foreground", ASGUI.COLOR_TEXT);
						colormap.put("ToggleButton.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("ToolBar.highlight", ASGUI.COLOR_BACKGROUND);
						colormap.put("Tree.background", ASGUI.COLOR_TEXT);
						colormap.put("Tree.foreground", ASGUI.COLOR_TEXT);
						colormap.put("Tree.hash", ASGUI.COLOR_BACKGROUND);
						colormap.put("Tree.line", ASGUI.COLOR_BACKGROUND);
						colormap.put("Tree.textBackground", ASGUI.COLOR_BACKGROUND);
						colormap.put("Tree.textForeground", ASGUI.COLOR_TEXT);
						colormap.put("Viewport.background", ASGUI.COLOR_BACKGROUND);
						colormap.put("Viewport.foreground", ASGUI.COLOR_TEXT);
						colormap.put("window", ASGUI.COLOR_BACKGROUND);
						colormap.put("windowText", COLOR_TEXT);
						// Swaps in the mapped colour for each existing key that has one. Wrapping
						// it as ColorUIResource marks it as a look-and-feel default, not a colour
						// set by the application on a component.
						Enumeration e = uidef.keys();
						while (e.hasMoreElements()) {
							Object key = e.nextElement();
							Object val = uidef.get(key);
							if (key != null) {
								val = colormap.get(key);
								if (val != null)
									uidef.put(key, new ColorUIResource((Color) val));
							}
						}
						// Delegates are registered by class name, so components created afterwards
						// use the custom scroll bar UI and Basic delegates for popups, combo
						// boxes, lists, spinners, split panes, progress bars and text fields.
						// These replace the system look and feel's own delegates.
						uidef.put("ScrollBarUI", ASWindow.ASScrollBarUI.class.getName());
						uidef.put("PopupMenuUI", BasicPopupMenuUI.class.getName());
						// Use basic combo UI
						uidef.put("ComboBoxUI", BasicComboBoxUI.class.getName());
						uidef.put("ListUI", BasicListUI.class.getName());
						uidef.put("SpinnerUI", BasicSpinnerUI.class.getName());
						uidef.put("SplitPaneUI", BasicSplitPaneUI.class.getName());
						// Raised bevel for split pane dividers, lit with the standout grey and
						// shaded with the subtle grey.
						uidef.put("SplitPaneDivider.border", BorderFactory.createBevelBorder(BevelBorder.RAISED,
								COLOR_BACKGROUND_STANDOUT, COLOR_BACKGROUND_SHADED_SUBTLE));
						uidef.put("ProgressBarUI", BasicProgressBarUI.class.getName());
						uidef.put("ProgressBar.border", BorderFactory.createBevelBorder(BevelBorder.LOWERED,
								ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, ASGUI.COLOR_BACKGROUND_SHADED));
						uidef.put("Spinner.editorBorderPainted", false);
						uidef.put("TextFieldUI", BasicTextFieldUI.class.getName());
						uidef.put("PasswordFieldUI", BasicPasswordFieldUI.class.getName());
						uidef.put("PopupMenu.border", new LineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
					} catch (Exception e) {
						System.err.println("[ASGUI:main] Details: " + e.toString());
					}
				}
			});
		} catch (Exception e) {
			ASCommon.warning(e);
		}
	}







	/**
	 * Opens a chooser for any mix of files and directories and passes the selection to upload.
	 * Cancelling does nothing, and an approved but empty selection shows a warning instead.
	 */
	public static void promptUpload(String parent, String code, String user, String workspace_id,
			ASRESTOptions options) {
		final ASFileChooserDialog fc = new ASFileChooserDialog(ASWindow.getWindow());
		fc.setDialogTitle("Choose files and directories to upload to delivery:");
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setMultiSelectionEnabled(true);
		fc.setApproveButtonText("Upload selected");
		fc.setApproveButtonIcon(ASGUI.getMatIcon("file_upload"));
		fc.setAlwaysOnTop(true);
		int returnVal = fc.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File[] files = fc.getSelectedFiles();
			// Guards upload, which reads files[0] to name the job.
			if (files.length == 0) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files or directories chosen!",
						"Delivery upload", JOptionPane.WARNING_MESSAGE, true);
				return;
			}
			upload(files, parent, code, user, workspace_id, options);
		}
	}

	/**
	 * Creates the upload file transfer job.
	 *
	 * @param files Local files and directories to upload.
	 */
	public static void upload(File[] files, String parent, String delivery_code, String user_code,
			String workspace_id, ASRESTOptions options) {
		ASCommon.debug("ASGUI::upload(" + files + "," + parent + "," + delivery_code + "," + user_code + "," + workspace_id
				+ "," + options + ")");
		try {
			JSONObject job_event_data = new JSONObject();
			job_event_data.put("parent", parent);
			// Type 1 is sent for both upload and download jobs in this class.
			job_event_data.put("type", 1);
			// Only the first selection's base name appears in the job name. For example, files[0]
			// "/home/u/report.pdf" with delivery code "Q3" gives "Upload to 'Q3' from <host>:
			// report.pdf", and without a delivery code the " to '…'" part is dropped.
			String code = new File(files[0].getAbsolutePath()).getName();
			job_event_data.put("code", "Upload"
					+ ((delivery_code != null && 0 < delivery_code.length()) ? " to '" + delivery_code + "'" : "")
					+ " from " + ASUtil.getHostname(false) + ": " + code);
			// A null client makes the next line throw. The catch below then reports it as an
			// internal error dialog.
			ASClient client = ASWorker.getWorker().getClient(null, user_code, workspace_id, true);
			job_event_data.put("client", client.getID());
			job_event_data.put("source", user_code);
			job_event_data.put("destination", client.getWorkspace().getCode());
			JSONObject tasks_json = new JSONObject();
			long size = 0;
			// One task per selection, keyed by its index as a string ("0", "1", …). Each source is
			// "<user code>:<absolute path>", directories are flagged, and sizes add up: a 10-byte
			// file plus a directory whose recursive size is 20 gives a job size of 30.
			for (int idx = 0; idx < files.length; idx++) {
				JSONObject task_json = new JSONObject();
				File f = files[idx].getAbsoluteFile();
				task_json.put("source", client.getUser().getCode() + ":" + f.getAbsolutePath());
				task_json.put("destination", client.getWorkspace().getCode());
				long task_size = ASUtil.recursiveGetFileSize(f);
				task_json.put("size", task_size);
				if (f.isDirectory()) {
					task_json.put("directory", true);
				}
				size += task_size;
				tasks_json.put(idx + "", task_json);
			}
			job_event_data.put("tasks", tasks_json);
			job_event_data.put("size", size);
			ASCommon.debug("Final delivery upload transfer data: " + job_event_data);
			JSONObject response = ASCommon.eventPOST("job/create", job_event_data, options);
			if (!ASCommon.standardRole()) {
				ASCommon.debug("Job submit response: " + response.toString());
			}
			// A "message" key means the job was refused. The failure notice is queued on the event
			// dispatch thread and no success notice follows.
			if (response.containsKey("message")) {
				final String message = "Upload transfer could not be submitted to ixtaro, please try again later or get help from workspace admins resolving the issue!"
						+ ASCommon.getEventResponseMessage(response, false);
				SwingUtilities.invokeLater(new ASDeliveryUploadFailedMessage(response, message));
				return;
			}

			// Success - notify user
			final long size_ = size;
			// Runs later on the event dispatch thread. A desktop notification always appears; the
			// monitor, if present, is told to fasttrackAppSummary, and the in-window notice
			// appears only while a window exists.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String message = "Uploading '" + code + "'(" + ASUtil.strFileSize(size_) + ")...";
					ASUtil.desktopNotify(message, "ixtaro Deliver");
					if (ASWindow.getWindow() != null) {
						if (ASWindow.getMonitor() != null)
							ASWindow.getMonitor().fasttrackAppSummary();
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, message);
					}
				}
			});

		} catch (Exception e) {
			ASCommon.warning(e);
			ASOptionPane.showMessageDialog(ASWindow.getWindow(),
					"An internal error occurred when compiling job! Details: " + e.getMessage(),
					"Delivery upload", JOptionPane.WARNING_MESSAGE);
			return;
		}
	}

	/**
	 * Lets the user pick one destination folder, starting in the process's working directory. The
	 * delivery size is handed to the chooser through setCheckFreeSpace before it opens.
	 */
	public static void promptDownload(String delivery_id, String code, long size, String user_code, String workspace_id,
			String filename, ASRESTOptions options) {
		final ASFileChooserDialog fc = new ASFileChooserDialog(ASWindow.getWindow(),
				new File(System.getProperty("user.dir")));
		fc.setDialogTitle("Choose folder to download into:");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setApproveButtonText("Download");
		fc.setApproveButtonIcon(ASGUI.getMatIcon("file_download"));
		fc.setAlwaysOnTop(true);
		fc.setCheckFreeSpace(size);
		int returnVal = fc.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File directory = fc.getSelectedFile();
			// An approved dialog without a folder shows a warning, and no job is created.
			if (directory == null) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No folder chosen!", "Delivery download",
						JOptionPane.WARNING_MESSAGE, true);
				return;
			}
			download(directory, delivery_id, code, user_code, workspace_id, filename, options);
		}
	}

	/**
	 * Creates the download file transfer job.
	 *
	 * @param file Local destination directory where to download job contents to.
	 */
	public static void download(File file, String delivery_id, String delivery_code, String user_code,
			String workspace_id, String filename, ASRESTOptions options) {

		ASCommon.debug("ASGUI::download(" + file + "," + delivery_id + "," + delivery_code + "," + user_code + ","
				+ workspace_id + "," + options + ")");

		try {
			JSONObject job_event_data = new JSONObject();
			job_event_data.put("parent", delivery_id);
			// For delivery code "Q3" and filename "a.zip" the name is "Download from delivery 'Q3'
			// to <host>: a.zip". Without a filename, the quoted delivery code plus a trailing
			// space ends the name instead.
			job_event_data.put("code", "Download"
					+ ((delivery_code != null && 0 < delivery_code.length())
							? " from delivery '" + delivery_code + "'"
							: "")
					+ " to " + ASUtil.getHostname(false) + ": "
					+ ((filename != null) ? filename : ((delivery_code != null && 0 < delivery_code.length())
							? "'" + delivery_code + "' "
							: "")));
			job_event_data.put("type", 1);

			// Make sure client is ready
			int retries_left = 10;
			ASClient client;
			while (true) {
				client = ASWorker.getWorker().getClient(null, user_code, workspace_id, true);
				if (client != null)
					break;
				retries_left -= 1;
				if (retries_left <= 0) {
					ASOptionPane.showMessageDialog(ASWindow.getWindow(),
							"(Internal error) Could not find client for user '" + user_code + "' on workspace '" + workspace_id + "'!", 
							"Delivery download", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// No client ready, wait a little
				ASCommon.warning("(Download) Client not ready yet, waiting another second (" + retries_left + " left)...");
				Thread.sleep(1000);
			}
			job_event_data.put("client", client.getID());
			// The workspace code becomes the transfer source, so a client without a workspace is
			// rejected before the job is built.
			if (client.getWorkspace() == null) {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(),
						"(Internal error) No workspace set on user '" + user_code + "' client!", "Delivery download",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			job_event_data.put("source", client.getWorkspace().getCode());
			// Destination is "<user code>:<absolute folder path>", the mirror image of an upload's
			// source.
			job_event_data.put("destination",
					user_code + ":" + file.getAbsolutePath());
			if (filename != null)
				job_event_data.put("filename", filename);

			if (ASCommon.isDEV()) {
				// Limit transfer speed in DEV mode
				JSONObject config = new JSONObject();
				JSONObject settings = new JSONObject();
				settings.put("transfer_speedlimit", "1");
				config.put("settings", settings);
				// The limit travels nested as config.settings.transfer_speedlimit with the string
				// value "1".
				job_event_data.put("config", config);
			}

			ASCommon.debug("Final delivery download transfer data: " + job_event_data);
			JSONObject response = ASCommon.eventPOST("job/create", job_event_data, options);
			if (!ASCommon.standardRole()) {
				ASCommon.debug("Job submit response: " + response.toString());
			}
			if (response.containsKey("message")) {
				final String message = "Download transfer could not be submitted to ixtaro, please try again later or get help from workspace admins resolving the issue!"
						+ ASCommon.getEventResponseMessage(response, false);
				SwingUtilities.invokeLater(new ASDeliveryDownloadFailedMessage(response, message));
				return;
			}

			// On success, "result" is read as a list whose first element describes the created
			// job. That element's size and code, not the local values, feed the notification.
			final ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
			JSONObject job_data = result.get(0);
			final long size_ = ASUtil.jsonGetLong(job_data, "size");
			final String code_ = ASUtil.jsonGetString(job_data, "code");

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String message = "Downloading '" + code_ + "'(" + ASUtil.strFileSize(size_) + ")...";
					ASUtil.desktopNotify(message, "ixtaro Delivery");
					if (ASWindow.getWindow() != null) {
						if (ASWindow.getMonitor() != null)
							ASWindow.getMonitor().fasttrackAppSummary();
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, message);
					}
				}
			});

		} catch (Exception e) {
			ASCommon.warning(e);
			ASOptionPane.showMessageDialog(ASWindow.getWindow(),
					"An internal error occurred when compiling job! Details: " + e.getMessage(), "Delivery download",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
	}


	/**
	 * Dispatches a session's command to the upload or download prompt. The "upload" flag is
	 * checked first, so a command with both flags only uploads, and one with neither does nothing.
	 * The session itself is passed on as the REST options for the job request.
	 */
	protected void setBrowserSession(final ASBrowserSession browser_session) {

		ASCommon.info("setBrowserSession(" + browser_session + ")");

		Runnable r = new Runnable() {
			public void run() {
				try {
					if (ASUtil.jsonGetBool(browser_session.command, "upload")) {
						ASGUI.promptUpload(ASUtil.jsonGetString(browser_session.command, "parent"),
								ASUtil.jsonGetString(browser_session.command, "code"), browser_session.user,
								browser_session.workspace, browser_session);
					} else if (ASUtil.jsonGetBool(browser_session.command, "download")) {
						ASGUI.promptDownload(ASUtil.jsonGetString(browser_session.command, "parent"),
								ASUtil.jsonGetString(browser_session.command, "code"),
								ASUtil.jsonGetLong(browser_session.command, "size"),
								browser_session.user, browser_session.workspace,
								ASUtil.jsonGetString(browser_session.command, "filename"),
								browser_session);
					}
				} catch (Exception e) {
					ASCommon.warning(e);
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "An internal error occurred! " + e,
							"Delivery", JOptionPane.WARNING_MESSAGE, true);
				}
			}
		};
		// Runs inline when already on the event dispatch thread, as when called from
		// handleProtocolCommand's queued task. Otherwise it is queued, because the prompts open
		// dialogs.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Makes sure a file transfer client exists for the session, then runs its command if any.
	 *
	 * @param browser_session Browser session to handle.
	 */
	protected void handleInstallOrOpen(ASBrowserSession browser_session) {

		ASCommon.info("handleInstallOrOpen(" + browser_session + ")");

		// Make sure we have a client
		ASClient client = ASWorker.getWorker().getClient(null, browser_session.user, browser_session.workspace, true);
		// Client creation uses the session's user and workspace. A failure is reported on the
		// event dispatch thread through a notification, a dialog and the error log.
		if (client == null) {
			ASCommon.warning("Have no file transfer client for '"+browser_session.user+"'|'"+browser_session.workspace+"', creating...");
			try {
				ASWorker.getWorker().createClient(browser_session, null);
			} catch (final IxtaroException e) {
				ASCommon.warning(e);
				final String error_message = "Could not set up desktop client: " + e;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Notify standout
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.ERROR, error_message);
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), error_message, "Setup", JOptionPane.ERROR_MESSAGE);
						ASCommon.error(error_message);
					}
				});
			}
		}

		// With a command, setBrowserSession handles it. Without one, the outcome is only logged:
		// staying in the tray when logged in with a tray, or an error when the worker has no
		// users.
		if (browser_session.command != null) {
			setBrowserSession(browser_session);
		} else if (ASCommon.isLoggedIn() && _tray != null) {
			ASCommon.warning("No command, minimising to tray!");
		} else if (ASWorker.getUsers().size() == 0){
			ASCommon.error("No command and no user or client data, need to exit!");
		}
	}

	/**
	 * Handles a pending installation or a browser command received at launch.
	 */
	protected void handleInitialProtocolCommand(String installation_id, final ASBrowserCommand bc) {

		ASCommon.info("handleInitialProtocolCommand(" + installation_id + "," + bc + ")");
		// An installation ID takes precedence over bc. ASInstall reports back through the
		// callback, and a successful result becomes a session for handleInstallOrOpen.
		if (installation_id != null) {

			new ASInstall(installation_id, new ASInstallCallback() {
				public void onSuccess(ASBrowserCommand result) {
					try {
						handleInstallOrOpen(
								new ASBrowserSession(result.workspace, result.user, result.api_key, result.command));
					} catch (IxtaroException e) {
						ASCommon.warning(e);
					}
				}

				// Cancelling only logs. An extra error is logged when the worker still has no
				// users.
				public void onCancel(String message) {
					// We will stay in tray
					ASCommon.warning("Staying in tray");
					ASWorker.getWorker();
					if (ASWorker.getUsers().size() == 0) {
						ASCommon.error("Have no user or client data, need to exit.");
					}
				}
			});

		} else if (bc != null) {
			// handleInstallOrOpen runs on a new thread, so the caller returns at once. Any
			// Throwable raised there is only logged.
			ASCommon.info("Processing browser command in separate thread...");
			Thread t = new Thread() {
				public void run() {
					try {
						handleInstallOrOpen(
								new ASBrowserSession(bc.workspace, bc.user, bc.api_key, bc.command));
					} catch (Throwable t) {
						ASCommon.warning(t);
					}
				}
			};
			t.start();
		} else {
			ASCommon.error("No given browser command!");
		}
	}

	/**
	 * All work is queued on the event dispatch thread, and the method returns true immediately
	 * regardless of the outcome. When a client is given, the session is dispatched directly.
	 * Otherwise an existing client is looked up or a new one is created, and a failed creation
	 * stops before dispatch.
	 */
	public boolean handleProtocolCommand(final ASBrowserSession bs, final ASClient client) {

		ASCommon.info("ASGUI::handleProtocolCommand(" + bs + "," + client + ")");

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (client != null) {
					setBrowserSession(bs);
				} else {
					// see if we have an existing client for this user and workspace
					ASClient client = ASWorker.getWorker().getClient(null, bs.user, bs.workspace, true);
					if (client != null) {
						ASCommon.info("Using existing client for user " + bs.user + " and workspace " + bs.workspace + ": " + client);
					} else {
						// No file transfer client for user and workspace - create one
						ASCommon.warning("No client found for user " + bs.user + " and workspace " + bs.workspace);
						try {
							client = ASWorker.getWorker().createClient(bs, null);
						} catch (IxtaroException e) {
							ASCommon.warning(e);
							ASCommon.warning("Could not create client for user " + bs.user + " and workspace "
									+ bs.workspace + "! Details: " + e);
							return;
						}
					}
					// The found or created client is not passed along. The prompts look the client
					// up again through getClient when they build the job.
					setBrowserSession(bs);
				}

			}
		});
		return true;
	}

	/**
	 * Returns the in-memory app data, first syncing with the master when update is true or nothing
	 * is cached. A master error falls back to this user's entry in app_data.json. A successful
	 * sync replaces the memory cache and rewrites that file, keeping other users' entries. After a
	 * failed sync with no disk entry, the previous value, possibly null, is returned.
	 */
	public static JSONObject getAppData(boolean update, String temp_user_code, ASRESTOptions options) {
		ASCommon.debug("getAppData(" + update + "," + temp_user_code + ")");
		File f_app_data = new File(ASCommon.getDataDir() + File.separator + "app_data.json");
		// A null user code means the signed-in user's code.
		if (temp_user_code == null) {
			// using official user
			temp_user_code = ASCommon.getUserCode();
		}
		if (update || _cached_app_data == null) {
			try {
				// Fetch app (user) data from master
				ASCommon.info("Syncing with master, fetching app data for user: " + temp_user_code);
				JSONObject payload = new JSONObject();
				// Set login flag - we want to catch start of session for user
				if (update)
					payload.put("login", true);
				JSONObject response = ASCommon.restGETMaster("app/data", payload, options);
				if (ASCommon.isDEBUG())
					ASCommon.debug("Master app data response: " + response);
				// Either key marks a failed sync and triggers the disk fallback.
				if (response.containsKey("message") || response.containsKey("exception")) {
					// Sync failed, read from disk cache if there is one...
					if (response.containsKey("message"))
						ASCommon.warning("Failed to fetch data from ixtaro master: "
								+ ASUtil.jsonGetString(response, "message"));
					else
						ASCommon.warning("An internal server occurred while fetching data from master: "
								+ ASUtil.jsonGetString(response, "message"));
					if (f_app_data.exists()) {
						// Try to read from disk cache
						try {
							JSONObject d = (JSONObject) new JSONParser()
									.parse(ASUtil.readWriteFile(f_app_data.getAbsolutePath()));
							if (d.containsKey(temp_user_code)) {
								JSONObject result = (JSONObject) d.get(temp_user_code);
								_cached_app_data = result;
								ASCommon.info("Using previous disk cached app data for user '" + temp_user_code + "'");
							}
						} catch (Throwable t) {
							ASCommon.warning(t);
							ASCommon.warning("Failed to read disk cached app data cache! Details: " + t);
						}
					}
				} else {
					// Got response, replace memory cache and overwrite disk cache
					JSONObject result = (JSONObject) response.get("result");
					_cached_app_data = result;
					JSONObject d = new JSONObject();
					// The existing file is merged rather than replaced, so the disk map holds one
					// entry per user code, for example {"u1": {...}, "u2": {...}} after both have
					// synced.
					if (f_app_data.exists()) {
						d = (JSONObject) new JSONParser()
								.parse(ASUtil.readWriteFile(f_app_data.getAbsolutePath()));
					}
					d.put(temp_user_code, result);
					ASUtil.readWriteFile(f_app_data, ASUtil.serializeJSON(d).toJSONString());
				}
			} catch (Throwable t) {
				ASCommon.warning(t);
				ASCommon.warning("An interal error occurred while performing master app data fetch! Details: " + t);
			}
		}
		return _cached_app_data;

	}

	/**
	 * After this, the next getAppData call syncs with the master even when update is false.
	 */
	public static void clearCachedAppData() {
		_cached_app_data = null;
	}

	public String getClientID() {
		if (ASWindow.getWindow() != null)
			return ASWindow.getWindow().getClientID();
		return null;
	}

	// ASGUICallBack methods

	public static void scheduleAppDataSync() {
		ASCommon.debug("scheduleAppDataSync()");
		// Pushes the next heartbeat sync 120 seconds out. heartbeat calls this after every sync
		// attempt.
		_date_sync_app_data = ASUtil.future(120);
	}

	/**
	 * The incoming argument is discarded: the window receives freshly synced app data when a
	 * scheduled sync ran, and null otherwise. A sync happens only when logged in and the scheduled
	 * time has passed. Connection state is simply whether getAppData returned non-null, so cached
	 * data returned after a failed fetch still counts as connected.
	 */
	public void heartbeat(JSONObject updated_app_data) {
		// Forward heartbeat to GUI, refreshing app data when scheduled
		updated_app_data = null;
		if (ASCommon.isLoggedIn() && _date_sync_app_data != null && _date_sync_app_data.before(ASUtil.now())) {
			// Refresh app data
			try {
				updated_app_data = getAppData(true, null, null);
				boolean connected = updated_app_data != null;
				if (connected != _connected) {
					if (connected) {
						ASCommon.info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						ASCommon.info("Retained " + ((ASCommon.isDEV()) ? "DEV " : "") + "contact with ixtaro master backend ("+ASCommon.getMasterBackendHostname()+":"+ASCommon.getMasterBackendPort()+")");
						ASCommon.info("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					} else {
						ASCommon.warning("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
						ASCommon.warning("LOST contact with ixtaro master backend...");
						ASCommon.warning("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
					}
					_connected = connected;
				}
			} finally {
				// Rescheduling in finally keeps the 120-second cadence even when the sync throws.
				scheduleAppDataSync();
			}
		}
		if (ASWindow.getWindow() != null)
			ASWindow.getWindow().heartbeat(updated_app_data);
	}

	/**
	 * Without the client flag, it returns an empty object only when logged in with a window open,
	 * and null otherwise. With the flag, the window decides, and without a window the result is
	 * null.
	 */
	public JSONObject whatToFetch(boolean client) {
		if (!client) {
			// Return empty dict
			if (ASCommon.isLoggedIn() && ASWindow.getWindow() != null) {
				return new JSONObject();
			}
			return null;
		} else if (ASWindow.getWindow() != null)
			return ASWindow.getWindow().whatToFetch(true);
		return null;
	}

	/**
	 * Falls back to 30 when no window exists.
	 */
	public int fetchIntervalS() {
		// Merely forward request to GUI
		if (ASWindow.getWindow() != null)
			return ASWindow.getWindow().fetchIntervalS();
		return 30;
	}

	/**
	 * The window check happens now, but getWindow() is called again when the queued task runs.
	 */
	public void onClientData(final JSONObject data, final int data_mode) {
		// Merely forward request to GUI
		if (ASWindow.getWindow() != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ASWindow.getWindow().onClientData(data, data_mode);
				}
			});
		}
	}

	/**
	 * A required update opens ASUpdateDialog right away. Otherwise, unless update checks are
	 * skipped, the user is prompted once per newer revision, compared as numbers from
	 * ASCommon.enumRevision. The prompted version is stored only when notifyNewVersion returns
	 * true, so the prompt repeats on later calls until it does.
	 */
	public void onNeedsUpdate(boolean required) {
		if (required) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Update required, start update process
					new ASUpdateDialog(true);
				}
			});
		} else if (ASUpdateDialog.skipUpdateCheck()) {
			ASCommon.warning("Update checks\tdisabled by user, not notifying user!");
		} else {
			// This is a new version; we notify user only once per new version
			String prev_prompted_revision = getSetting("update-prompted-version");
			// Compare numerical
			long n_prev_prompted_revision = ASCommon.enumRevision(prev_prompted_revision);
			long n_cur_revision = ASCommon.enumRevision(ASWorker.getPublicVersion());
			if (ASCommon.isDEBUG()) {
				ASCommon.debug("onNeedsUpdate(" + required + "); prev_skipped_revision: '" + prev_prompted_revision
						+ "', n_prev_skipped_revision: '" + n_prev_prompted_revision + "', n_cur_revision: '"
						+ n_cur_revision + "'");
			}
			// Only a strictly newer revision prompts; an equal stored revision suppresses it.
			if (n_prev_prompted_revision < n_cur_revision) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Propose update
						if (ASUpdateDialog.notifyNewVersion()) {
							setSetting("update-prompted-version", ASWorker.getPublicVersion());
						}
					}
				});
			}
		}
	}

	/**
	 * Optionally hides the main window immediately on the calling thread. It then opens a progress
	 * dialog with the text on the event dispatch thread.
	 */
	public void onProgress(final String text, boolean hide_gui) {
		if (hide_gui) {
			if (ASWindow.getWindow() != null)
				ASWindow.getWindow().setVisible(false);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ASProgressDialog(ASWindow.getWindow(), null, text);
			}
		});
	}

	public boolean userActive() {
		if (ASWindow.getWindow() != null && ASWindow.getWindow().isUserActive())
			return true;
		return false;
	}

	/**
	 * Renders the full stack trace and shows a generic error dialog, with the trace appended only
	 * in dev mode. The trace text is returned.
	 */
	public static String handleException(Window parent, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String s = sw.toString();
		ASOptionPane.showMessageDialog(parent,
				"An error occurred, please take a screenshot of the login window and send to ixtaro support!"
						+ (ASCommon.isDEV() ? ("\n" + s) : ""));
		return s;
	}

	/**
	 * Without a window no dialog is shown, and only e's toString() is returned, not the stack
	 * trace.
	 */
	public static String handleException(Exception e) {
		if (ASWindow.getWindow() != null)
			return handleException(ASWindow.getWindow(), e);
		return "" + e;
	}

	/**
	 * Returns true only for a non-null response for which ASCommon.getEventResponseMessage finds
	 * no remote message. A null response returns false without any message. A remote message is
	 * logged, then shown either in the notification panel (notify) or as a warning dialog on
	 * parent, falling back to the main window. Details are appended in both cases, because
	 * do_show_remote_message is fixed at true.
	 */
	public static boolean checkResponse(JSONObject response, String message, String title, boolean notify,
			Window parent) {
		if (response == null)
			// Caller got nothing from master
			return false;
		String remote_message = ASCommon.getEventResponseMessage(response, true);
		if (remote_message != null) {
			ASCommon.warning(message + " Details: " + remote_message);
			boolean do_show_remote_message = true;
			if (notify)
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "" + message
						+ ((do_show_remote_message) ? ("\n\nDetails: " + remote_message) : ""));
			else
				ASOptionPane.showMessageDialog(parent != null ? parent : ASWindow.getWindow(), "" + message
						+ ((do_show_remote_message) ? ("\n\nDetails: " + remote_message) : ""), title,
						JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Dialog-only variant of the check above.
	 */
	public static boolean checkResponse(JSONObject response, String message, String title, Window parent) {
		return checkResponse(response, message, title, false, parent);
	}

	public static boolean checkResponse(JSONObject response, String message, String title) {
		return checkResponse(response, message, title, false, null);
	}

	/**
	 * Decodes through ImageIO, so any format with a registered reader can be used.
	 */
	public static ImageIcon iconFromBytes(byte[] bytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		return new ImageIcon(ImageIO.read(bais));
	}

	/**
	 * Multiplies each channel and truncates, clamping at 0: (200, 100, 50) × 0.5 gives (100, 50,
	 * 25). The result is always opaque.
	 */
	public static Color darker(Color c, double multiply) {
		return new Color(Math.max(0, (int) (c.getRed() * multiply)), Math.max(0, (int) (c.getGreen() * multiply)),
				Math.max(0, (int) (c.getBlue() * multiply)));
	}

	/**
	 * Subtracts from each channel, clamping at 0: COLOR_BUTTON (180, 180, 180) minus 70 gives
	 * (110, 110, 110).
	 */
	public static Color darker(Color c, int subtract) {
		return new Color(Math.max(0, c.getRed() - subtract), Math.max(0, c.getGreen() - subtract),
				Math.max(0, c.getBlue() - subtract));
	}

	/**
	 * Adds to each channel, clamping at 255: 180 + 40 gives 220, while 230 + 40 stays at 255.
	 */
	public static Color brighter(Color c, int add) {
		return new Color(Math.min(255, c.getRed() + add), Math.min(255, c.getGreen() + add),
				Math.min(255, c.getBlue() + add));
	}

	/**
	 * Two lowercase hex digits per channel, with no '#': COLOR_IXTARO (23, 105, 87) gives
	 * "176957".
	 */
	public static String AWTColorToHex(Color c) {
		return ASUtil.pad(Integer.toHexString(c.getRed()), '0', 2) + ASUtil.pad(Integer.toHexString(c.getGreen()), '0', 2)
				+ ASUtil.pad(Integer.toHexString(c.getBlue()), '0', 2);
	}

	/**
	 * Accepts exactly six hex digits without '#', so "176957" gives (23, 105, 87). Null or any
	 * other length, "#176957" included, returns black, and non-hex characters throw
	 * NumberFormatException.
	 */
	public static Color hexColorToAWT(String color) {
		if (color == null || color.length() != 6)
			return Color.BLACK;
		return new Color(Integer.parseInt(color.substring(0, 2), 16), Integer.parseInt(color.substring(2, 4), 16),
				Integer.parseInt(color.substring(4, 6), 16));
	}

	/**
	 * Every createMenuItem overload funnels into this one. Each null argument leaves that property
	 * unset on the new ASMenuItem.
	 */
	public static JMenuItem createMenuItem(String title, Icon icon, KeyStroke keystroke, ActionListener al) {
		JMenuItem result = new ASMenuItem(title);
		if (icon != null)
			result.setIcon(icon);
		if (keystroke != null)
			result.setAccelerator(keystroke);
		if (al != null)
			result.addActionListener(al);
		return result;
	}

	public static JMenuItem createMenuItem(String title, Icon icon, KeyStroke keystroke) {
		return createMenuItem(title, icon, keystroke, null);
	}

	public static JMenuItem createMenuItem(String title, KeyStroke keystroke) {
		return createMenuItem(title, ((Icon) null), keystroke, null);
	}

	public static JMenuItem createMenuItem(String title, Icon icon, ActionListener al) {
		return createMenuItem(title, icon, null, al);
	}

	public static JMenuItem createMenuItem(String title, ActionListener al) {
		return createMenuItem(title, (Icon) null, null, al);
	}

	public static JMenuItem createMenuItem(String title, Icon icon) {
		return createMenuItem(title, icon, null, null);
	}

	public static JMenuItem createMenuItem(String title) {
		return createMenuItem(title, (Icon) null, null, null);
	}

	public static JMenu createMainMenu(String title) {
		JMenu result = new ASMenu(title);
		return result;
	}

	/**
	 * Shared starting constraints: RELATIVE placement puts each added component after the previous
	 * one in the same row, with zero weights, fill BOTH, 1-pixel insets and 1-pixel internal
	 * padding. Callers change the returned object freely, so each call builds a fresh one.
	 */
	public static GridBagConstraints createDefaultGridbagconstraints() {
		return new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1);
	}

	/**
	 * Copies the icon into an ARGB image, then fills it with tintColor using SrcAtop, which paints
	 * only where the copy already has coverage. Transparent areas therefore stay transparent and
	 * the shape keeps its alpha. A new icon is returned and the input is left as it was. On
	 * failure the stack trace is printed and null is returned, for example when the image size is
	 * still unknown and getWidth returns -1.
	 */
	public static ImageIcon tintIcon(ImageIcon icon, Color tintColor) {
		try {
			// Load the original icon image
			Image image = icon.getImage();

			// Create a BufferedImage to apply tint
			BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = buffered.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();

			// Now apply the tint color
			BufferedImage tinted = new BufferedImage(buffered.getWidth(), buffered.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = tinted.createGraphics();

			// Draw the original image
			g2d.drawImage(buffered, 0, 0, null);

			// Apply the tint by filling the bounds with the specified color
			g2d.setComposite(AlphaComposite.SrcAtop);
			g2d.setColor(tintColor);
			g2d.fillRect(0, 0, buffered.getWidth(), buffered.getHeight());

			g2d.dispose();

			return new ImageIcon(tinted);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Draws into a new w × h ARGB image with bilinear interpolation. Aspect ratio is not
	 * preserved, so a 32 × 16 icon scaled to 16 × 16 is squeezed horizontally.
	 */
	public static ImageIcon scaleImage(ImageIcon srcImg, int w, int h) {
		BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = resizedImg.createGraphics();

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(srcImg.getImage(), 0, 0, w, h, null);
		g2.dispose();

		return new ImageIcon(resizedImg);
	}

	/**
	 * Fetches the named image from jar resources.
	 *
	 * @param resource_dir Resource sub directory to look in.
	 * @param rel_path Name of the image without file extension.
	 * @param ext File extension of the image.
	 * @return ImageIcon loaded by requested name, or the broken image if not found.
	 */
	public static ImageIcon getResource(String resource_dir, String rel_path, String ext) {
		// Builds an absolute classpath path under RESOURCE_PATH; getIxtaroIcon("loader", ".gif")
		// looks up "/com/ixtaro/gui/res/icons/loader.gif". When the image is missing, a warning is
		// logged and broken.png from the same directory is returned.
		String RESOURCE_PATH_ICONS = RESOURCE_PATH + resource_dir + "/";
		URL resource;
		if ((resource = ASWindow.class.getResource(RESOURCE_PATH_ICONS + rel_path + ext)) != null) {
			try {
				return new ImageIcon(resource, "");
			} catch (NullPointerException e) {
				System.err.println("[getIxtaroIcon] Could not load image, not found @ '" + RESOURCE_PATH_ICONS + rel_path
						+ ext + "'. Details: " + e.toString());
			}
		} else {
			ASCommon.warning("[getIxtaroIcon] Could not find the requested image '" + rel_path + ext + "', ignoring...");
			String key = rel_path + "";
			// The set is shared with ASWindow and keyed by rel_path alone, so each name dumps a
			// stack trace at most once, whatever its extension or directory.
			if (!ASWindow._printed_stacktraces_missing_icons.contains(key)) {
				Thread.dumpStack();
				ASWindow._printed_stacktraces_missing_icons.add(key);
			}
		}
		return new ImageIcon(ASWindow.class.getResource(RESOURCE_PATH_ICONS + "broken.png"), "");
	}

	public static ImageIcon getIxtaroImage(String rel_path) {
		return getResource("images", rel_path, ".png");
	}

	public static ImageIcon getIxtaroIcon(String rel_path, String ext) {
		return getResource("icons", rel_path, ext);
	}

	public static ImageIcon getIxtaroIcon(String rel_path) {
		return getIxtaroIcon(rel_path, ".png");
	}

	public static ImageIcon getLargeWhiteLoaderIcon() {
		return getIxtaroIcon("loader_white_lg", ".gif");
	}

	public static ImageIcon getLoaderIcon(Color tintColor) {
		ImageIcon result = getIxtaroIcon("loader", ".gif");
		ASGUI.tintIcon(result, tintColor);
		return result;
	}

	public static ImageIcon getLoaderIcon() {
		return getIxtaroIcon("loader", ".gif");
	}

	public static ImageIcon getSpinnerIcon(boolean executing) {
		if (executing)
			return getIxtaroIcon("ajax-loader-executing", ".gif");
		else
			return getIxtaroIcon("ajax-loader", ".gif");
	}

	public static ImageIcon getSpinnerIcon() {
		return getSpinnerIcon(false);
	}

	/**
	 * Picks a colour, then builds the icon through ASMaterialIconFactory at the given size.
	 * Without a colour, each variant maps to a fixed grey, from 220 for hover down to 40 for
	 * shaded, with COLOR_BUTTON for standard. With a colour, each variant shifts every channel:
	 * hover +40, disable-hover -70, inactive -40, disable -110, shaded -140. So COLOR_DANGER (183,
	 * 39, 52) with the disable variant becomes (73, 0, 0).
	 */
	public static ASMaterialIcon getMatIcon(String name, int variant, Color color, int width, int height) {
		if (color == null) {
			color = COLOR_BUTTON;
			switch (variant) {
			// default shares the ICON_VARIANT_STANDARD branch, so unknown variants keep the base
			// colour.
			default:
			case ICON_VARIANT_STANDARD:
				break;
			case ICON_VARIANT_HOVER:
				color = new Color(220, 220, 220);
				break;
			case ICON_VARIANT_DISABLE_HOVER:
				color = Color.LIGHT_GRAY;
				break;
			case ICON_VARIANT_INACTIVE:
				color = new Color(140, 140, 140);
				break;
			case ICON_VARIANT_DISABLE:
				color = new Color(70, 70, 70);
				break;
			case ICON_VARIANT_SHADED:
				color = new Color(40, 40, 40);
				break;
			}
		} else {
			switch (variant) {
			default:
			case ICON_VARIANT_STANDARD:
				break;
			case ICON_VARIANT_HOVER:
				color = brighter(color, 40);
				break;
			case ICON_VARIANT_DISABLE_HOVER:
				color = darker(color, 70);
				break;
			case ICON_VARIANT_INACTIVE:
				color = darker(color, 40);
				break;
			case ICON_VARIANT_DISABLE:
				color = darker(color, 110);
				break;
			case ICON_VARIANT_SHADED:
				color = darker(color, 140);
				break;
			}
		}
		return new ASMaterialIconFactory(name).color(color).size(width, height).imageIcon();
	}
	public static ASMaterialIcon getMatIcon(String name, int variant, Color color, int size) {
		return getMatIcon(name, variant, color, size, size);
	}



	public static ASMaterialIcon getMatIcon(String name, Color color, int width, int height) {
		return getMatIcon(name, ICON_VARIANT_STANDARD, color, width, height);
	}

	public static ASMaterialIcon getMatIcon(String name, Color color, int size) {
		return getMatIcon(name, ICON_VARIANT_STANDARD, color, size, size);
	}

	public static ASMaterialIcon getEmptyIcon(int size) {
		return getMatIcon("empty", ICON_VARIANT_STANDARD, null, size, size);
	}

	public static ASMaterialIcon getEmptyIcon() {
		return getEmptyIcon(16);
	}

	public static ASMaterialIcon getMatIconShaded(String name) {
		return getMatIcon(name, ICON_VARIANT_SHADED, null, 16);
	}

	public static ASMaterialIcon getMatIconDisableHover(String name) {
		return getMatIcon(name, ICON_VARIANT_DISABLE_HOVER, null, 16);
	}

	public static ASMaterialIcon getMatIconDisable(String name, Color color, int size) {
		return getMatIcon(name, ICON_VARIANT_DISABLE, color, size);
	}

	public static ASMaterialIcon getMatIconDisable(String name, int size) {
		return getMatIcon(name, ICON_VARIANT_DISABLE, null, size);
	}

	public static ASMaterialIcon getMatIconDisable(String name) {
		return getMatIcon(name, ICON_VARIANT_DISABLE, null, 16);
	}

	public static ASMaterialIcon getMatIconInactive(String name) {
		return getMatIcon(name, ICON_VARIANT_INACTIVE, null, 16);
	}

	public static ASMaterialIcon getMatIconInactive(String name, int size) {
		return getMatIcon(name, ICON_VARIANT_INACTIVE, null, size);
	}

	public static ASMaterialIcon getMatIconHover(String name, Color color, int size) {
		return getMatIcon(name, ICON_VARIANT_HOVER, color, size);
	}

	public static ASMaterialIcon getMatIconHover(String name, Color color) {
		return getMatIcon(name, ICON_VARIANT_HOVER, color, 16);
	}

	public static ASMaterialIcon getMatIconHover(String name, int size) {
		return getMatIcon(name, ICON_VARIANT_HOVER, null, size);
	}

	public static ASMaterialIcon getMatIconHover(String name) {
		return getMatIcon(name, ICON_VARIANT_HOVER, null, 16);
	}

	public static ASMaterialIcon getMatIcon(String name, Color color) {
		return getMatIcon(name, ICON_VARIANT_STANDARD, color, 16);
	}

	public static ASMaterialIcon getMatIcon(String name, int size) {
		return getMatIcon(name, ICON_VARIANT_STANDARD, null, size);
	}

	public static ASMaterialIcon getMatIcon(String name) {
		return getMatIcon(name, ICON_VARIANT_STANDARD, null, 16);
	}

	/**
	 * Maps font kinds to family names. FONT_STANDARD depends on the OS: "Segoe UI" on Windows,
	 * "Roboto" on mac (registered by applyStyle) and "Helvetica" elsewhere. FONT_BROWSER gives
	 * "Helvetica Neue" on Windows and mac and the standard font elsewhere. Unknown kinds also get
	 * the standard font.
	 */
	public static String getFontName(int what) {
		switch (what) {
		case FONT_STANDARD:
			if (ASUtil.getOS().equalsIgnoreCase("windows"))
				return "Segoe UI"; // Windows
			if (ASUtil.getOS().equalsIgnoreCase("mac")) {
				return "Roboto";
			}
			return "Helvetica";
		case FONT_TAB:
			return "Arial";
		case FONT_TAB_ACTIVE:
			return "Arial Black";
		case FONT_FIXED:
			return "Monospaced";
		case FONT_BROWSER:
			if (ASUtil.getOS().equals("windows"))
				return "Helvetica Neue";
			if (ASUtil.isMac())
				return "Helvetica Neue";
			return getFontName(FONT_STANDARD);
		case FONT_SAFE:
			return "Helvetica";
		default:
			return getFontName(FONT_STANDARD);
		}
	}

	public static void setComponentFont(Component c, int font_name_enum, int style, int size_increment) {
		setComponentFont(c, getFontName(font_name_enum), style, size_increment);
	}

	/**
	 * Replaces the component's font with a new ASFont. A null name or a style of -1 keeps the
	 * current value. The size is the base size plus size_increment, so an increment of -1 on a
	 * 12-point base gives 11.
	 */
	public static void setComponentFont(Component c, String name, int style, int size_increment) {
		int font_size;
		if (c.getFont() instanceof ASFont)
			// Get original font size, because scaling
			font_size = ((ASFont) c.getFont()).getOriginalSize();
		else
			font_size = c.getFont().getSize();
		c.setFont(new ASFont(((name != null) ? name : c.getFont().getName()),
				((style != -1) ? style : c.getFont().getStyle()), font_size + size_increment));
	}

	/**
	 * Pins minimum, maximum and preferred size to one value, so layouts can neither grow nor
	 * shrink the component. If either dimension is negative, all three are cleared to null and the
	 * component's UI computes its sizes again.
	 */
	public static void setComponentDimensions(JComponent b, int width, int height) {
		if (-1 < width && -1 < height) {
			b.setMinimumSize(new Dimension(width, height));
			b.setMaximumSize(new Dimension(width, height));
			b.setPreferredSize(new Dimension(width, height));
		} else {
			b.setMinimumSize(null);
			b.setMaximumSize(null);
			b.setPreferredSize(null);
		}
	}

	/**
	 * Lays out left component, stretching spacer and right component in one row. The spacer's
	 * weightx of 100, against 1 for the right side and 0 for the left, takes nearly all extra
	 * width and pushes c_right to the right edge. A null side becomes an empty label.
	 */
	public static ASPanel createToolbarFormPanel(JComponent c_left, JComponent c_right) {
		// Pop in a bottom toolbar using gridbag whith a label
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = createDefaultGridbagconstraints();
		if (c_left == null)
			c_left = new ASLabel();
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(c_left, c);
		c.weightx = 100;
		p.add(new ASLabel(), c);
		c.weightx = 1;
		if (c_right == null)
			c_right = new ASLabel();
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(c_right, c);
		return p;
	}

	public static ASPanel createToolbarFormPanel(JComponent c_right) {
		// Pop in a bottom toolbar using grid bag whith a label
		return createToolbarFormPanel(null, c_right);
	}

	/**
	 * A row holding a label fixed at label_width (height from its preferred size), the component,
	 * and a spacer with weightx 100 that keeps both at the left. The 10-pixel left inset applies
	 * to every cell.
	 */
	public static ASPanel createListComponent(String label, int label_width, JComponent comp) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 10, 1, 1);
		ASLabel l;
		p.add(l = new ASLabel(label), c);
		setComponentDimensions(l, label_width, l.getPreferredSize().height);
		p.add(comp, c);
		c.weightx = 100;
		p.add(new ASLabel(), c);
		return p;
	}

	/**
	 * Adds an empty label with the given height as vertical space inside a popup.
	 */
	public static void createPopupSpacing(JPopupMenu pop, int height) {
		ASLabel l;
		pop.add(l = new ASLabel(""));
		setComponentDimensions(l, l.getPreferredSize().width, height);
	}

	/**
	 * Header row in the popup: inactive-grey text one point smaller than the label's own font,
	 * with padding of 3, 20, 6 and 3 pixels (top, left, bottom, right).
	 */
	public static void createPopupHeader(JPopupMenu pop, String text) {
		ASLabel l;
		pop.add(l = new ASLabel(text, ASGUI.COLOR_TEXT_INACTIVE));
		l.setBorder(BorderFactory.createEmptyBorder(3, 20, 6, 3));
		setComponentFont(l, null, -1, -1);
		l.setBackground(COLOR_BACKGROUND_HOVERED);
	}

	/**
	 * General form row behind every createFormPanel overload: an optional label, the input, then a
	 * tail or spacer. A width of -1 or FULL_WIDTH lets the input stretch and, when there is no
	 * tail, take the rest of the row. A positive width fixes the input and adds a spacer that
	 * absorbs extra space. A label_width of FULL_WIDTH stretches the label, a positive value fixes
	 * it, and -1 leaves its natural size.
	 */
	public static ASPanel createFormPanel(String label, JComponent l, int label_anchor, int label_width,
			JComponent input, int width, int height, JComponent tail, String tooltip, Color background_color,
			boolean underlined) {
		final ASPanel p = new ASPanel(new GridBagLayout());
		if (underlined) {
			p.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BACKGROUND_HIGHLIGHTED));
		}
		GridBagConstraints c = createDefaultGridbagconstraints();
		c.insets = new Insets(1, 1, 1, 1);
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		// label only supplies text for a new ASLabel when l is null. A given l is used as it is,
		// and label is then ignored.
		if (label != null || l != null) {
			if (label_width == Integer.MAX_VALUE) {
				c.weightx = 100;
				c.fill = GridBagConstraints.HORIZONTAL;
			} else {
				c.weightx = 1;
				c.fill = GridBagConstraints.NONE;
			}
			if (label_anchor == -1)
				label_anchor = GridBagConstraints.WEST;
			c.anchor = label_anchor;
			if (l == null)
				l = new ASLabel(label);
			p.add(l, c);
			if (0 < label_width && label_width < Integer.MAX_VALUE)
				setComponentDimensions(l, label_width, l.getPreferredSize().height);
		}
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		// Right aligned by inserting spacer dummy fields
		if (width == -1)
			width = Integer.MAX_VALUE;
		if (width == Integer.MAX_VALUE) {
			c.weightx = 100;
		} else {
			c.weightx = 1;
		}
		// Only a full-width input without a tail ends the row itself. In every other case the tail
		// or spacer ends it.
		if (tail == null && width == Integer.MAX_VALUE) {
			// We use whole width
			c.gridwidth = GridBagConstraints.REMAINDER;
		}
		p.add(input, c);
		// Zero or negative sizes fall back to the input's preferred size. For example, width 200
		// and height -1 fix the input at 200 pixels wide and its preferred height.
		setComponentDimensions(input, (0 < width && width < Integer.MAX_VALUE) ? width : input.getPreferredSize().width,
				(0 < height) ? height : input.getPreferredSize().height);
		// Whatever follows the input ends the row, and its weight is the inverse of the input's. A
		// fixed-width input leaves weightx 100 to the tail or spacer, while a stretching input
		// gives it 1.
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Restore width policy
		if (width < Integer.MAX_VALUE)
			c.weightx = 100;
		else
			c.weightx = 1;
		// A width of 0 gets neither a tail spacer nor full-row treatment, leaving the row without
		// a trailing cell.
		if (tail != null) {
			p.add(tail, c);
		} else if (0 < width && width < Integer.MAX_VALUE) {
			p.add(new ASLabel(), c);
		}
		if (tooltip != null)
			p.setToolTipText(tooltip);
		// An explicit background disables the hover effect. Underlined rows without one become
		// opaque COLOR_BACKGROUND_HIGHLIGHTED while hovered and turn transparent again on exit.
		if (background_color != null) {
			p.setOpaque(true);
			p.setBackground(background_color);
		} else if (underlined) {
			// Add hover listener...
			p.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent me) {
					p.setOpaque(true);
					p.setBackground(COLOR_BACKGROUND_HIGHLIGHTED);
				}

				public void mouseExited(MouseEvent me) {
					p.setOpaque(false);
					p.setBackground(COLOR_BACKGROUND);
				}
			});
		}
		return p;
	}

	public static ASPanel createFormPanel(String label, int label_anchor, int label_width, JComponent input, int width) {
		return createFormPanel(label, null, label_anchor, label_width, input, width, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(String label, int label_width, JComponent input, int width,
			JComponent tail) {
		return createFormPanel(label, null, -1, label_width, input, width, -1, tail, null, null, false);
	}

	public static ASPanel createFormPanel(String label, int label_width, JComponent input, int width) {
		return createFormPanel(label, null, -1, label_width, input, width, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(String label, int label_width, JComponent input) {
		return createFormPanel(label, null, -1, label_width, input, -1, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(JComponent l, JComponent input, int width, int height) {
		return createFormPanel(null, l, GridBagConstraints.WEST, -1, input, width, height, null, null, null, false);
	}

	public static ASPanel createFormPanel(String label, JComponent input, int width, int height, boolean underlined) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, input, width, height, null, null, null,
				underlined);
	}

	public static ASPanel createFormPanel(String label, JComponent input, int width, int height) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, input, width, height, null, null, null, false);
	}

	public static ASPanel createFormPanel(JComponent l, JComponent input, int width, boolean underlined) {
		return createFormPanel(null, l, GridBagConstraints.WEST, -1, input, width, -1, null, null, null, underlined);
	}

	/**
	 * Passes width 0, so the input keeps its preferred width and no trailing spacer is added.
	 */
	public static ASPanel createFormPanel(JComponent l, int label_width, JComponent input) {
		return createFormPanel(null, l, GridBagConstraints.WEST, label_width, input, 0, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(JComponent l, JComponent input, int width) {
		return createFormPanel(null, l, GridBagConstraints.WEST, -1, input, width, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(String label, JComponent input, int width, boolean underlined) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, input, width, -1, null, null, null, underlined);
	}

	public static ASPanel createFormPanel(ASLabel l, JComponent input, int width, JComponent tail) {
		return createFormPanel(null, l, GridBagConstraints.WEST, -1, input, width, -1, tail, null, null, false);
	}

	public static ASPanel createFormPanel(String label, JComponent input, int width) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, input, width, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(JComponent l, JComponent input) {
		return createFormPanel(null, l, GridBagConstraints.WEST, -1, input, -1, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(String label, JComponent input, JComponent tail) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, input, -1, -1, tail, null, null, false);
	}

	public static ASPanel createFormPanel(String label, JComponent input) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, input, -1, -1, null, null, null, false);
	}

	/**
	 * Label-only row; an empty ASLabel fills the input slot.
	 */
	public static ASPanel createFormPanel(String label) {
		return createFormPanel(label, null, GridBagConstraints.WEST, -1, new ASLabel(), -1, -1, null, null, null, false);
	}

	public static ASPanel createFormPanel(JComponent l, JComponent input, boolean underlined) {
		return createFormPanel(null, l, GridBagConstraints.WEST, -1, input, -1, -1, null, null, null, underlined);
	}

	public static ASPanel createFormPanel(JComponent input, int width, int height) {
		return createFormPanel(null, null, GridBagConstraints.WEST, -1, input, width, height, null, null, null, false);
	}

	public static ASPanel createSplitPanel(JComponent left, JComponent right) {
		return createSplitPanel(left, right, 100);
	}

	/**
	 * The two weights always sum to 101. The default 100 gives left 100 and right 1, while weight
	 * 70 gives 70 against 31. GridBagLayout applies these weights to extra space beyond the
	 * preferred sizes.
	 */
	public static ASPanel createSplitPanel(JComponent left, JComponent right, int weight) {
		ASPanel result = new ASPanel(new GridBagLayout());
		GridBagConstraints c = createDefaultGridbagconstraints();
		c.weightx = weight;
		result.add(left, c);
		c.weightx = 101 - weight;
		c.gridwidth = GridBagConstraints.REMAINDER;
		result.add(right, c);
		return result;
	}

	/**
	 * settings.json in the data directory. Every getter and setter below reads and parses the
	 * whole file again; nothing is cached.
	 */
	public static String getSettingsPath() {
		return ASCommon.getDataDir() + File.separator + "settings.json";
	}

	/**
	 * Reads setting value from disk JSON file.
	 *
	 * @param name Name of requested setting.
	 * @param default_value Default value if setting not set yet.
	 * @return Value of requested setting.
	 */
	public static String getSetting(String name, String default_value) {
		// Returns default_value when the file is missing or does not parse, and values are cast to
		// String. setSetting stores keys with '_' turned into '-', so a name containing
		// underscores is found on the second lookup under its dashed form. That value is then
		// removed and written again through removeSetting and setSetting before it is returned.
		JSONParser p = new JSONParser();
		try {
			String path = getSettingsPath();
			if (!new File(path).exists()) {
				return default_value;
			}
			JSONObject d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
			if (d.containsKey(name))
				return (String) d.get(name);
			// try to migrate setting stored under the dashed name...
			String old_name = name.replace("_", "-");
			if (!d.containsKey(old_name))
				return default_value;
			String old_value = (String) d.get(old_name);
			removeSetting(old_name);
			setSetting(name, old_value);
			return old_value;
		} catch (ParseException e) {
			return default_value;
		}
	}

	/**
	 * Writes setting value to file.
	 *
	 * @param name  Name of requested setting.
	 * @param value Value of requested setting.
	 */
	public static String setSetting(String name, String value) {
		// Writes under the dashed form of name, so "update_prompted_version" and
		// "update-prompted-version" share one key. If the existing file does not parse, the
		// exception is swallowed and nothing is written, and value is returned either way.
		if (ASCommon.isDEBUG())
			ASCommon.debug("setSetting(" + name + "," + value + ")");
		JSONParser p = new JSONParser();
		try {
			String path = getSettingsPath();
			JSONObject d;
			if (new File(path).exists()) {
				d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
			} else {
				d = new JSONObject();
			}
			d.put(name.replace("_", "-"), value);
			ASUtil.readWriteFile(getSettingsPath(), d.toJSONString());
		} catch (ParseException e) {
		}
		return value;
	}

	/**
	 * Removes name exactly as given, without underscore conversion. The file is rewritten only
	 * when the key existed.
	 */
	public static void removeSetting(String name) {
		JSONParser p = new JSONParser();
		try {
			String path = getSettingsPath();
			JSONObject d;
			if (new File(path).exists()) {
				d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
			} else {
				d = new JSONObject();
			}
			if (d.containsKey(name)) {
				d.remove(name);
				ASUtil.readWriteFile(getSettingsPath(), d.toJSONString());
			}
		} catch (ParseException e) {
		}
	}

	/**
	 * True whenever getSetting finds a non-null value for name, including a zero-length value that
	 * the typed getters below would treat as unset.
	 */
	public static boolean hasSetting(String name) {
		if (getSetting(name, null) != null)
			return true;
		return false;
	}

	/**
	 * Checks whether a config value is set or not, if not return the given default value else the actual set value of the setting.
	 *
	 * @param name Name of setting to get value of.
	 * @param default_value Fallback default value if setting not yet set.
	 * @return Boolean value of setting.
	 */
	public static boolean getBoolSetting(String name, boolean default_value) {
		// Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" read as false
		// rather than as the default.
		String retval = getSetting(name, null);
		if (retval != null && 0 < retval.length())
			return Boolean.parseBoolean(retval);
		return default_value;
	}

	public static int getIntSetting(String name, int default_value) {
		// A non-numeric stored value throws NumberFormatException to the caller.
		String retval = getSetting(name, null);
		if (retval != null && 0 < retval.length())
			return Integer.parseInt(retval);
		return default_value;
	}

	/**
	 * The constructor reads the "scaling" setting through this method, so a non-numeric value
	 * throws from there.
	 */
	public static double getDoubleSetting(String name, double default_value) {
		String retval = getSetting(name, null);
		if (retval != null && 0 < retval.length())
			return Double.parseDouble(retval);
		return default_value;
	}

	public static String getSetting(String name) {
		return getSetting(name, null);
	}

	public static ASPanel createFormPanel(JComponent input, boolean underlined) {
		return createFormPanel(null, null, GridBagConstraints.WEST, -1, input, -1, -1, null, null, null, underlined);
	}

	public static ASPanel createFormPanel(JComponent input) {
		return createFormPanel(null, null, GridBagConstraints.WEST, -1, input, -1, -1, null, null, null, false);
	}

}
