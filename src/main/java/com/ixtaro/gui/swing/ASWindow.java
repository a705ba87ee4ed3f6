/*
 * Builds and drives the single main Swing frame, whose main area is rebuilt when the static
 * loginMode changes: -1 initializing, 1 password login, 2 PIN login, 3 the logged-in
 * SubmitPanel/ClientPanel view. Login runs through applyLoginStep and actionPerformed, and
 * tryAutoLogin restores a session from a stored key file or from stored API credentials. As a
 * ClientCallback the window tells ClientManager what to fetch in whatToFetch and takes results in
 * onClientData. onClientData caches organisations, issues, render process and server status under
 * syncLock, and refreshView then redraws on the event dispatch thread. Static helpers supply
 * palette, fonts, icons, layout and dialogs.
 */
package com.ixtaro.gui.swing;

import com.ixtaro.client.ClientCallback;
import com.ixtaro.client.ClientManager;
import com.ixtaro.core.IxtaroCore;
import com.ixtaro.core.Workspace;
import com.ixtaro.gui.swing.client.ASClientMetricsProgressBarUI;
import com.ixtaro.gui.swing.common.ASButton;
import com.ixtaro.gui.swing.common.ASComboBox;
import com.ixtaro.gui.swing.common.ASContentPane;
import com.ixtaro.gui.swing.common.ASDialogs;
import com.ixtaro.gui.swing.common.ASIconLabel;
import com.ixtaro.gui.swing.common.ASLabel;
import com.ixtaro.gui.swing.common.ASLabelBuilder;
import com.ixtaro.gui.swing.common.ASMessageBar;
import com.ixtaro.gui.swing.common.ASPanel;
import com.ixtaro.gui.swing.common.ASPasswordField;
import com.ixtaro.gui.swing.common.ASSplitPane;
import com.ixtaro.gui.swing.common.ASTextField;
import com.ixtaro.gui.swing.common.ASTitleBar;
import com.ixtaro.gui.swing.common.IssueInfo;
import com.ixtaro.gui.swing.job.JobListSettings;
import com.ixtaro.gui.swing.views.ClientPanel;
import com.ixtaro.gui.swing.views.SubmitPanel;
import com.ixtaro.gui.swing.views.base.ViewPanel;
import com.install4j.api.ApplicationRegistry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.JTextComponent;

import org.json.simple.JSONObject;

/**
 * Main Swing window. Login stages : see loginStep
 */
@SuppressWarnings("unused")
public class ASWindow extends JFrame implements ClientCallback, ActionListener, KeyListener, ListSelectionListener {
	private static final long serialVersionUID = -5670867507006104350L;
	public static String resourcePath = "/com/ixtaro/gui/res/";
	/**
	 * Fixed dark palette shared by the GUI through static access. Several names alias the same
	 * Color object: colorBackground, colorBackgroundAlias and colorBackgroundDark are one
	 * instance. Compare colours by value, not by name.
	 */
	public static final Color colorPrimary = new Color(23, 105, 87);
	public static final Color colorPrimaryDark = new Color(15, 70, 58);
	public static final Color colorAccentGreen = new Color(32, 146, 120);
	public static final Color colorDeepGreen = new Color(11, 51, 42);
	public static final Color colorBlack = new Color(11, 12, 12);
	public static final Color colorBackgroundDark = new Color(15, 16, 16);
	public static final Color colorBackground = colorBackgroundDark;
	public static final Color colorSurfaceDarkest = new Color(17, 19, 19);
	public static final Color colorSurfaceDark = new Color(20, 21, 21);
	public static final Color colorSurfaceMid = new Color(23, 25, 25);
	public static final Color colorSurfaceLight = new Color(24, 27, 27);
	public static final Color colorBorderLight = new Color(27, 30, 30);
	public static final Color colorBorder = colorBorderLight;
	public static final Color colorSurfaceAlt = new Color(40, 45, 45);
	public static final Color colorDarkTint = new Color(22, 30, 24);
	public static final Color colorTextBright = new Color(220, 220, 220);
	public static final Color colorTextLight = new Color(180, 180, 180);
	public static final Color colorTextMuted = new Color(140, 140, 140);
	public static final Color colorTextDim = new Color(120, 120, 120);
	public static final Color colorTextDarker = new Color(90, 90, 90);
	public static final Color colorTextFaint = new Color(66, 66, 66);
	public static final Color colorNearBlack = new Color(22, 22, 22);
	public static final Color colorLavender = new Color(166, 167, 190);
	public static final Color colorGreyGreen = new Color(88, 93, 92);
	public static final Color colorPanelGrey = new Color(68, 72, 71);
	public static final Color colorDeepGrey = new Color(39, 40, 40);
	public static final Color colorSlateGrey = new Color(43, 48, 48);
	public static final Color colorBrightGreen = new Color(26, 204, 90);
	public static final Color colorMidGreen = new Color(18, 135, 60);
	public static final Color colorDisabledSurface = colorSurfaceDark;
	public static final Color colorFaintGrey = new Color(36, 38, 38);
	public static final Color colorAltSurface = colorSurfaceAlt;
	public static final Color colorLightGrey = new Color(180, 180, 180);
	public static final Color colorAmber = new Color(228, 205, 102);
	public static final Color colorOffWhite = new Color(230, 230, 230);
	public static final Color colorAccent = colorPrimary;
	public static final Color colorMutedAccent = colorGreyGreen;
	public static final Color colorSuccess = new Color(64, 162, 86);
	public static final Color colorError = new Color(183, 39, 52);
	public static final Color colorWarning = new Color(245, 187, 7);
	public static final Color colorBorderAlt = colorBorderLight;
	public static final Color colorOkGreen = new Color(56, 135, 56);
	public static final Color colorBlueSlate = new Color(44, 104, 44);
	public static final Color colorDarkGreenBg = new Color(22, 46, 22);
	public static final Color colorNavy = new Color(30, 57, 84);
	public static final Color colorSteelBlue = new Color(45, 90, 126);
	public static final Color colorYellowGreen = new Color(200, 200, 67);
	public static final Color colorOliveDark = new Color(33, 33, 11);
	public static final Color colorIndigoDark = new Color(49, 46, 73);
	public static final Color colorRoseDark = new Color(192, 117, 116);
	public static final Color colorBrownDark = new Color(43, 32, 30);
	public static final Color colorPeriwinkle = new Color(116, 117, 192);
	public static final Color colorTealGreen = new Color(0, 156, 52);
	public static final Color colorTealDark = new Color(0, 78, 26);
	public static final Color colorAzureBright = new Color(0, 123, 255);
	public static final Color colorAzureDark = new Color(0, 61, 127);
	public static final Color colorOrchidSoft = new Color(192, 144, 192);
	public static final Color colorBlackAlias = colorBlack;
	public static final Color colorBackgroundAlias = colorBackgroundDark;
	public static final Color colorBorderAlias = colorBorderLight;
	public static final Color colorGreyMid = new Color(128, 128, 128);
	public static final Color colorDustyBlue = new Color(99, 143, 174);
	public static final Color colorInkDark = new Color(21, 31, 37);
	public static final Color colorSkyBlue = new Color(79, 176, 204);
	public static final Color colorDeepBlue = new Color(25, 56, 85);
	public static final Color colorGreenSuccess = new Color(64, 162, 86);
	public static final Color colorForestDark = new Color(16, 40, 21);
	public static final Color colorKhaki = new Color(164, 164, 88);
	public static final Color colorOliveInk = new Color(29, 30, 24);
	public static final Color colorSalmon = new Color(227, 97, 66);
	public static final Color colorMaroonDark = new Color(30, 24, 24);
	public static final Color colorApricot = new Color(227, 127, 66);
	public static final Color colorBrownInk = new Color(30, 17, 9);
	public static final Color colorGreyDeep = new Color(80, 80, 80);
	public static final Color colorNearBlackGreen = new Color(16, 18, 17);
	public static final Color colorDeepTeal = new Color(36, 52, 36);
	public static final Color colorKhakiAlt = new Color(164, 164, 88);
	public static final Color colorOliveMuted = new Color(82, 82, 44);
	public static final Color colorOliveNight = new Color(34, 34, 15);
	public static final Color colorOliveShadow = new Color(34, 34, 24);
	public static final Color colorWineDark = new Color(52, 36, 36);
	public static final Color colorBronze = new Color(52, 36, 22);
	public static final Color colorTanDark = new Color(52, 44, 36);
	public static final Color colorBrickDark = new Color(48, 31, 30);
	public static final Color colorIndigoNight = new Color(27, 24, 51);
	public static final Color colorGold = new Color(255, 210, 0);

	static {
		// Colour values that are created but not kept.
		new Color(100, 100, 33);
		new Color(33, 63, 92);
		new Color(22, 52, 22);
		new Color(52, 22, 22);
		new Color(80, 80, 40);
		new Color(32, 80, 42);
		new Color(40, 44, 43);
	}

	/**
	 * Set by the constructor and cleared again by access$100. Static helpers such as
	 * getMessageBar, getSubmitPanel and checkResponse dereference it directly, so they must only
	 * run once a window exists.
	 */
	static ASWindow instance;
	/**
	 * Set only in initialize, when the install4j registry entry for the install directory carries
	 * the expected ID. Any failure during that lookup leaves it false.
	 */
	public static boolean installerMatched;
	public static boolean debugFlag = false;
	public static boolean auxiliaryFlag = false;
	protected static UserInfo currentUser = null;
	HashMap fieldMap = null;
	/**
	 * Lock used to synchronize access to variables which are updated by data fetching.
	 */
	public static Object syncLock = new Object();
	/** The session tag sent from client to ensure not messing with other sessions. */
	public static int sessionTag;
	/** Cached organisations list. */
	public static ArrayList organizations;
	/** Cached rendering process. */
	private static JSONObject renderProcess;
	/** Cached server status. */
	public static String serverStatus;
	/**
	 * True until organisations have been received and shown.
	 */
	public static boolean initialFlag = true;
	/**
	 * Self set in refreshView, when mode just have changed
	 */
	public static boolean modeChanged = false;
	/**
	 * True while refreshView runs on the event thread. onClientData skips its own refreshView call
	 * while it is set, and the finally block of refreshView clears it.
	 */
	private static boolean updatingFlag = false;
	/**
	 * Set when there are active jobs that need the app running.
	 */
	public static boolean hasActiveJobs;
	private static String cachedSessionFile = null;
	/**
	 * Cached name returned by getUsername().
	 */
	private static String cachedUsername = null;
	/**
	 * Maps a domain reference to the logo icon loaded for it. loadLogo also stores the placeholder
	 * after a failed download, so a failing domain is not downloaded again while its entry
	 * remains.
	 */
	private static HashMap logoCache = new HashMap();
	/** Whether the last logo could be loaded. */
	private static boolean logoLoadedFlag = false;
	/** Mode currently applied. */
	private static int loginMode = -1;
	/**
	 * Mode before currently applied.
	 */
	private static int previousMode = -1;
	public static int stateCounter = 0;
	static String statusText;
	/**
	 * Current step of the password login form, 0 to 3 as described at applyLoginStep. keyPressed
	 * and actionPerformed read it to decide which button Enter triggers and whether a password is
	 * required.
	 */
	int loginStep;
	ASTitleBar titleBar;
	/** Shows issues reported by the server. */
	private ASMessageBar topMessageBar;
	/**
	 * Message bar displaying and relaying global messages.
	 */
	public ASMessageBar mainMessageBar;
	private ASPanel contentPanel;
	ASLabel initLabel;
	ASLabel headerLogo;
	ASButton powerButton;
	private ASButton adminButton;
	private ASButton userButton;
	private ASButton logoutButton;
	private ASLabel downloadSpeedLabel;
	private ASLabel uploadSpeedLabel;
	private JProgressBar cpuBar;
	private JProgressBar memoryBar;
	private ASLabel renderInfoLabel;
	private ASPanel headerPanel;
	private ASPanel mainArea;
	private JComponent currentView;
	/** Original glass pane while an overlay is shown. */
	private JComponent glassPane;
	private ASSplitPane splitPane;
	public SubmitPanel submitPanel;
	public ClientPanel clientPanel;
	ASLabel logoLabel;
	private ASPanel usernamePanel;
	private ASLabel greetingLabel;
	ASTextField pinField;
	ASMessageBar pinMessageBar;
	private ASLabel passwordLoginLink;
	private ASLabel pinLink;
	ASTextField usernameField;
	private ArrayList accountLabels;
	ASButton changeButton;
	private ASMessageBar loginMessageBar;
	ASPanel domainPanel;
	ASComboBox domainCombo;
	ASPanel passwordPanel;
	ASPasswordField passwordField;
	ASLabel passwordStatusLabel;
	private ASLabel passwordHintLabel;
	ASMessageBar passwordMessageBar;
	private ASLabel forgotPasswordLink;
	private ASLabel proxyLink;
	ASButton continueButton;
	/**
	 * Workspace JSON objects from the registry, kept in the same order as the domainCombo items
	 * added by applyLoginStep. This lets selectedDomain index it with the combo's selected index.
	 */
	ArrayList workspaces;
	/** Last time network connection was established. */
	Date lastConnected = null;
	/**
	 * Names of icons already reported missing; loadIcon dumps a stack trace only the first time a
	 * name is missed.
	 */
	private static Set missingIcons = new HashSet();

	/**
	 * Registers itself as the instance and resets shared fetch state under syncLock. It then
	 * builds the title bar, two message bars, the hidden header and the main area, each a
	 * full-width row of the content pane's grid. The main area holds only an empty label until
	 * refreshView replaces its content.
	 */
	public ASWindow() {
		super();
		ASWindow.instance = this;
		this.lastConnected = null;
		IxtaroCore.appType = "gui";
		IxtaroCore.syncCheckpoint();
		try {
			// A sessionTag of -1 makes the next whatToFetch draw a fresh tag, and lets
			// onClientData accept any tag until then. A null organizations field marks that no
			// workspace list has arrived yet.
			synchronized (ASWindow.syncLock) {
				IxtaroCore.syncCheckpoint();
				ASWindow.sessionTag = -1;
				ASWindow.organizations = null;
				ASWindow.initialFlag = true;
			}
		} finally {
			IxtaroCore.syncCheckpoint();
		}
		// One constraints object is reused for every content-pane row. gridwidth REMAINDER below
		// puts each added component on its own row, and only the weights and insets change between
		// rows.
		GridBagConstraints c = newConstraints();
		c.insets = new Insets(0, 0, 0, 0);
		this.contentPanel = ASContentPane.install(this
				.getContentPane());
		this.getContentPane().addKeyListener(this);
		// Title bar
		c.weightx = 100.0;
		c.weighty = 1.0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The title bar must exist before the title is applied just below, because the overridden
		// setTitle writes into titleBar.
		this.titleBar = ASTitleBar.create(this, this.contentPanel, c);
		// Title depends on the login mode
		this.setTitle(this.getTitle());
		// Top message bar
		c.insets = new Insets(0, -2, 0, -2);
		// Hidden until onClientData finds issues to report; mainMessageBar below carries general
		// status messages instead.
		this.topMessageBar = new ASMessageBar(this.contentPanel);
		this.topMessageBar
				.setToolTipText("Issues dected by syncbay that needs to be attended!");
		this.topMessageBar.setVisible(false);
		this.contentPanel.add(this.topMessageBar, c);
		// Main message bar
		this.mainMessageBar = new ASMessageBar(this.contentPanel);
		this.mainMessageBar.setVisible(false);
		this.contentPanel.add(this.mainMessageBar, c);
		c.insets = new Insets(0, 0, 0, 0);
		// Header panel
		this.headerPanel = new ASPanel(new GridBagLayout());
		// Header items share one row, since gridheight REMAINDER keeps them in that row. The empty
		// label added with weightx 100 absorbs spare width, so the logo stays left and the
		// controls stay right.
		GridBagConstraints c2 = newConstraints();
		c2.insets = new Insets(1, 1, 1, 1);
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weightx = 1.0;
		// Logo label
		ASPanel p = new ASPanel();
		p.add(this.headerLogo = new ASLabel(iconNamed("logo_wot_placeholder", ".png")));
		this.headerPanel.add(p, c2);
		// Click behaviour of the logo lives in HeaderLogoMouseListener; the hand cursor marks it
		// as clickable.
		this.headerLogo.addMouseListener(new HeaderLogoMouseListener(this));
		this.headerLogo.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.headerLogo.setOpaque(false);
		// Header filler
		c2.weightx = 100.0;
		this.headerPanel.add(new ASLabel(""), c2);
		c2.weightx = 1.0;
		// Up/down speeds - hidden until there is a speed to show.
		this.downloadSpeedLabel = new ASLabel("", ASWindow.plainLabel("arrow_downward"));
		ASWindow.applyFont((Component) this.downloadSpeedLabel, (String) null, 0, -1);
		this.downloadSpeedLabel
		.setToolTipText("The current download speed");
		this.downloadSpeedLabel.setForeground(ASWindow.colorPanelGrey);
		this.downloadSpeedLabel.setMinimumSize(new Dimension(80, this.downloadSpeedLabel.getMinimumSize().height));
		this.downloadSpeedLabel.setVisible(false);
		this.headerPanel.add(this.downloadSpeedLabel, c2);
		this.uploadSpeedLabel = new ASLabel("", ASWindow.plainLabel("arrow_upward"));
		this.uploadSpeedLabel.setToolTipText("The current upload speed");
		ASWindow.applyFont((Component) this.uploadSpeedLabel, (String) null, 0, -1);
		this.uploadSpeedLabel.setMinimumSize(new Dimension(80, this.uploadSpeedLabel.getMinimumSize().height));
		this.uploadSpeedLabel.setVisible(false);
		this.headerPanel.add(this.uploadSpeedLabel, c2);
		// CPU/Memory bar
		this.cpuBar = new JProgressBar(0, 100);
		this.cpuBar.setString("");
		this.cpuBar.setStringPainted(true);
		this.cpuBar.setOpaque(false);
		this.cpuBar.setForeground(ASWindow.colorTextMuted);
		this.cpuBar.setBorderPainted(false);
		this.cpuBar.setUI(new ASClientMetricsProgressBarUI(this.cpuBar, Color.BLUE,
				Color.CYAN));
		// Uses the bar's own font family, italic, two points smaller than its current size.
		this.cpuBar.setFont(new Font(this.cpuBar.getFont().getFamily(), Font.ITALIC,
				this.cpuBar.getFont().getSize() - 2));
		this.cpuBar.setVisible(false);
		this.cpuBar.setToolTipText("CPU usage @ "
				+ IxtaroCore.hostname());
		// Fixed at 70 x 24 so that changing text does not shift the header layout.
		ASWindow.setFixedSize(this.cpuBar, 70, 24);
		this.headerPanel.add(this.cpuBar, c2);
		this.memoryBar = new JProgressBar(0, 100);
		this.memoryBar.setString("");
		this.memoryBar.setStringPainted(true);
		this.memoryBar.setOpaque(false);
		this.memoryBar.setForeground(ASWindow.colorTextMuted);
		this.memoryBar.setBorderPainted(false);
		this.memoryBar.setUI(new ASClientMetricsProgressBarUI(this.memoryBar, Color.GREEN,
				Color.RED));
		this.memoryBar.setFont(new Font(this.memoryBar.getFont().getFamily(),
				Font.ITALIC, this.memoryBar.getFont().getSize() - 2));
		this.memoryBar.setVisible(false);
		this.memoryBar.setToolTipText("Memory usage @ "
				+ IxtaroCore.hostname());
		ASWindow.setFixedSize(this.memoryBar, 70, 24);
		this.headerPanel.add(this.memoryBar, c2);
		// Render process info, shown while a render process is known.
		this.renderInfoLabel = new ASLabel(spinnerIcon(false));
		ASWindow.applyFont(this.renderInfoLabel, ASWindow.fontFamilyFor(1), 0, -2);
		this.renderInfoLabel.setVisible(false);
		this.headerPanel.add(this.renderInfoLabel, c2);
		// Power switch
		this.powerButton = new ASButton(iconNamed("switch_off", ".png"));
		this.powerButton.addActionListener(this);
		this.powerButton.setTransparent(true, false);
		this.powerButton.setFocusPainted(false);
		this.powerButton.setVisible(false);
		c2.weightx = 1.0;
		this.headerPanel.add(this.powerButton, c2);
		// Admin button, opens the admin web pages
		this.adminButton = ASWindow.createActionButton("", "build",
				"Open syncbay admin pages.", this);
		// createActionButton returns the button hidden; refreshView shows it only to admins.
		this.headerPanel.add(this.adminButton, c2);
		this.adminButton.setTransparent(true, false);
		this.adminButton.setVisible(false);
		// User button
		this.userButton = new ASButton(1, 4, IxtaroCore.getUsername(),
				ASWindow.plainLabel("person"));
		// Opens SettingsDialog only in mode 3. refreshView replaces its text on each call with the
		// core username, or with the background-session username.
		this.userButton.addActionListener(this);
		this.userButton.setRolloverIcon(ASWindow.monoLabel("person"));
		this.userButton.setIconTextGap(10);
		ASWindow.applyFont(this.userButton, ASWindow.fontFamilyFor(3), 0, 1);
		this.userButton
		.setToolTipText("Configure syncbay @ "
				+ IxtaroCore.hostname() + " (v"
				+ IxtaroCore.version + ")");
		this.userButton.setBorderless(true);
		this.userButton.setFocusPainted(false);
		this.headerPanel.add(this.userButton, c2);
		// Logout button
		c2.gridwidth = GridBagConstraints.REMAINDER;
		this.logoutButton = new ASButton(
				ASWindow.plainLabel("logout"));
		this.logoutButton.setRolloverIcon(ASWindow.monoLabel("logout"));
		this.logoutButton.setToolTipText("Logout and exit syncbay");
		this.logoutButton.setBorderless(true);
		this.logoutButton.setFocusPainted(false);
		// A click leads to confirmAndClose in actionPerformed, not to logout.
		this.logoutButton.addActionListener(this);
		this.headerPanel.add(this.logoutButton, c2);
		// Add header panel to content pane
		this.contentPanel.add(this.headerPanel, c);
		// The header stays hidden until refreshView shows it in mode 3 or while a background
		// client session exists.
		this.headerPanel.setVisible(false);
		// Main panel for switching content panes/stages
		this.mainArea = new ASPanel();
		this.mainArea.setOpaque(false);
		this.mainArea.setBorder(BorderFactory.createEmptyBorder());
		this.mainArea.addKeyListener(this);
		this.mainArea.add(new ASLabel(""));
		c.weighty = 100.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, -1, 0);
		this.contentPanel.add(this.mainArea, c);
		// Set main window size and location
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final int SCREEN_WIDTH = (int) screenSize.getWidth();
		final int SCREEN_HEIGHT = (int) screenSize.getHeight();
		final int width = Math.min(SCREEN_WIDTH,
				(int) (screenSize.getWidth() * .66));
		final int height = Math.min(SCREEN_HEIGHT,
				(int) (screenSize.getHeight() * .66));
		super.setSize(width, height);
		int x = (int) Math.min(SCREEN_WIDTH - 20,
				(screenSize.getWidth() - width) / 2.0);
		int y = Math.min(SCREEN_HEIGHT - 20,
				(int) ((screenSize.getHeight() - height) / 2.0));
		super.setLocation(x, y);
		final int min_width = 800;
		final int min_height = 300;
		this.setMinimumSize(new Dimension(min_width, min_height));
		if (IxtaroCore.isDebug()) {
			IxtaroCore.debug(
					"ASWindow(); min_width: "
							+ min_width + ", min_height: " + min_height
							+ ", max_width: " + SCREEN_WIDTH + ", max_height: "
							+ SCREEN_HEIGHT + ", w_abs: " + width
							+ ", h_abs: " + height + ", pos_x: " + x
							+ ", pos_y: " + y);
		}
		// Closing does not hide or dispose the frame by itself; the window listener added below
		// receives the close event.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		if (IxtaroCore.getOS().equalsIgnoreCase("mac")) {
			// On macOS the system quit command is set to close all windows, which routes quit
			// through the window close handling.
			System.setProperty("apple.eawt.quitStrategy", "CLOSE_ALL_WINDOWS");
		}
		this.addWindowListener(new MainWindowListener(this));
		this.addComponentListener(new MainComponentListener(this));
		this.addMouseMotionListener(new MainMouseMotionListener(this));
		this.contentPanel.setOpaque(true);
		this.contentPanel.setBackground(ASWindow.colorBackground);
		// Further setup runs after the constructor returns, on the event thread.
		SwingUtilities.invokeLater(new WindowSetupTask(this));
		KeyboardFocusManager kfm = KeyboardFocusManager
				.getCurrentKeyboardFocusManager();
		// A global key dispatcher sees key events before the focused component does, in addition
		// to the KeyListener registered on panels and fields.
		kfm.addKeyEventDispatcher(new MainKeyDispatcher(this));
		// Use the cached logo if the client is already running
		if (ASWindow.loginMode != 3
				&& ClientManager.isRunning()) {
			// When a client session already runs outside mode 3, this window is attached to
			// ClientManager and reuses any logo already cached for that client's domain. No
			// download happens here.
			ClientManager
			.attach(this);
			if (ASWindow.logoCache
					.containsKey(ClientManager.getDomain())) {
				this.headerLogo
				.setIcon((Icon) ASWindow.logoCache
						.get(ClientManager
								.getDomain()));
			}
		}
		IxtaroCore.info("Created syncbay main window");
	}

	/**
	 * Also updates the custom title bar.
	 */
	@Override
	public void setTitle(String title) {
		// The native frame title and the custom title bar always show the same text.
		super.setTitle(title);
		this.titleBar.setTitleText(title);
	}

	/**
	 * Factory method to create one of the header buttons.
	 */
	public static ASButton createActionButton(String text, String imageName,
			String toolTipText, ActionListener listener) {
		// Buttons come out hidden, with a bottom accent border that is not painted, a fixed 30 x
		// 35 size and an HTML-wrapped tooltip. Callers show them when needed.
		ASButton b = new ASButton(text, ASWindow.plainLabel(imageName));
		b.setRolloverIcon(ASWindow.monoLabel(imageName));
		b.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, colorAccent));
		b.setBackground(ASWindow.colorSurfaceMid);
		b.setHoverColor(ASWindow.colorBorder);
		ASWindow.setFixedSize(b, 30, 35);
		b.addActionListener(listener);
		b.setVisible(false);
		b.setBorderPainted(false);
		b.setCursor(new Cursor(Cursor.HAND_CURSOR));
		b.setToolTipText("<html>" + toolTipText + "</html>");
		return b;
	}

	/**
	 * Loads logo either from cache or by downloading it from the domain.
	 *
	 * @param ref
	 *            Domain to load the logo for, also the cache key.
	 * @param org
	 *            Folder below the settings folder to store the logo in.
	 * @param logoLabel
	 *            Label to use and assign logo icon to.
	 */
	private static boolean loadLogo(String ref, String org,
			ASLabel logoLabel) {
		// A cache hit sets the stored icon and does not touch logoLoadedFlag, so the return value
		// then reflects the last download attempt.
		if (ASWindow.logoCache.containsKey(ref)) {
			logoLabel.setIcon((Icon) ASWindow.logoCache.get(ref));
		} else {
			// Downloads go to <settings>/<org>/logo_wot.png, overwriting any earlier file. The
			// parent folders are created first.
			File localFile = new File(IxtaroCore.getSettingsDir()
					+ File.separator + org + File.separator + "logo_wot"
					+ ".png");
			FileOutputStream fos = null;
			ImageIcon icon = null;
			// try downloading
			try {
				if (!localFile.getParentFile().exists()) {
					// Create path if needed.
					localFile.getParentFile().mkdirs();
				}
				// The logo URL is the domain's URL followed by a fixed asset path.
				String url = IxtaroCore.getDomainUrl(ref, true)
						+ "/assets/img/logo_wot.png";
				IxtaroCore.info("Downloading logo from from '" + url
						+ "' > '" + localFile.getAbsolutePath() + "'");
				URL website = new URL(url);
				URLConnection yc = website.openConnection();
				yc.setConnectTimeout(5 * 1024);
				yc.setReadTimeout(5 * 1024);
				// Streams the whole response straight into the file. x is the byte count and is
				// used only for the log line.
				ReadableByteChannel rbc = Channels.newChannel(website
						.openStream());
				fos = new FileOutputStream(localFile.getAbsolutePath());
				long x = fos.getChannel().transferFrom(rbc, 0,
						Long.MAX_VALUE);
				IxtaroCore.info("Downloaded logo to '"
						+ localFile.getAbsolutePath() + "'("
						+ IxtaroCore.formatBytes(x) + "), using..");
				icon = new ImageIcon(localFile.getAbsolutePath());
				// Maximum 100x40 px
				final int MAX_HEIGHT = 40;
				final int MAX_WIDTH = 100;
				// Logos larger than 100 x 40 are scaled, using 2.5 as the reference aspect ratio.
				// A 500 x 100 logo (ratio 5) becomes 100 x 20, a 200 x 200 logo (ratio 1) becomes
				// 40 x 40, and ratio exactly 2.5 gives 100 x 40. Smaller logos keep their size.
				if (icon.getIconWidth() > MAX_WIDTH
						|| icon.getIconHeight() > MAX_HEIGHT) {
					int target_height = MAX_HEIGHT;
					int target_width = MAX_WIDTH;
					final float aspectRatio = (float) icon.getIconWidth()
							/ icon.getIconHeight();
					// Limit wide logos to 100px width and don't go above
					// maximum height (40).
					if (aspectRatio > 2.5) {
						target_height = (int) ((double) MAX_WIDTH / aspectRatio);
					} else if (aspectRatio < 2.5) {
						target_width = (int) (MAX_WIDTH * aspectRatio / 2.5);
					}
					final Image originalImage = icon.getImage();
					final Image scaledImage = originalImage
							.getScaledInstance(target_width, target_height,
									Image.SCALE_SMOOTH);
					icon = new ImageIcon(scaledImage);
				}
			} catch (IOException ce) {
				// Only IOException is caught here; anything else still runs the finally block and
				// then propagates.
				IxtaroCore.warn(ce.toString());
			} finally {
				// Whatever happened, the label gets an icon and the cache gets an entry. With no
				// icon read, that is the placeholder and a false flag; otherwise it is the
				// downloaded icon and a true flag.
				if (icon == null) {
					icon = iconNamed("logo_wot_placeholder", ".png");
					ASWindow.logoLoadedFlag = false;
				} else {
					ASWindow.logoLoadedFlag = true;
				}
				// Set icon and cache
				logoLabel.setIcon(icon);
				ASWindow.logoCache.put(ref, icon);
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ce) {
						IxtaroCore.logException(ce);
					}
				}
			}
		}
		return ASWindow.logoLoadedFlag;
	}

	/**
	 * Build login panel based on loginMode.
	 * 
	 * @return
	 */
	private JPanel buildLoginPanel() {
		// Builds the fixed 560 x 385 login card for the current loginMode, with a link row at the
		// bottom. Mode 1 gets username, domain and password panels, and mode 2 gets a PIN field.
		// The password-mode fields are created only in their branch, so applyLoginStep needs a
		// card built outside mode 2.
		ASPanel lp = new LoginPanel(this, new GridBagLayout());
		GridBagConstraints d = ASWindow.newConstraints();
		lp.setOpaque(false);
		ASWindow.setFixedSize(lp, 560, 385);
		d.insets = new Insets(30, 30, 1, 30);
		d.weightx = 100.0;
		d.gridwidth = GridBagConstraints.REMAINDER;
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints pc = ASWindow.newConstraints();
		pc.anchor = GridBagConstraints.SOUTH;
		pc.insets = new Insets(0, 0, 10, 0);
		pc.gridheight = GridBagConstraints.REMAINDER;
		pc.weightx = 500.0;
		// Greeting text is set by applyLoginStep in password mode, and directly below in PIN mode.
		this.greetingLabel = new ASLabel();
		p.add(this.greetingLabel, pc);
		ASWindow.applyFont((Component) this.greetingLabel, (String) null, -1, 3);
		this.greetingLabel.setForeground(ASWindow.colorTextDarker);
		pc.weightx = 100.0;
		p.add(new ASLabel(), pc);
		pc.weightx = 1.0;
		pc.gridwidth = GridBagConstraints.REMAINDER;
		pc.anchor = GridBagConstraints.CENTER;
		this.logoLabel = new ASLabel(iconNamed("logo_wot_placeholder",
				".png"));
		p.add(this.logoLabel, pc);
		ASWindow.setFixedSize(this.logoLabel, 100, 50);
		lp.add(p, d);
		// One Continue button serves both branches; it shows the loader icon while runBusy work
		// runs.
		this.continueButton = new ASButton(1, 2, "Continue",
				ASWindow.plainLabel("keyboard_arrow_right"), ASWindow.colorAccent);
		this.continueButton
		.setRolloverIcon(ASWindow.monoLabel("keyboard_arrow_right"));
		this.continueButton.setPressedColor(ASWindow.colorSurfaceAlt);
		ASWindow.setFixedSize(this.continueButton,
				this.continueButton.getPreferredSize().width, 45);
		ASWindow.applyFont((Component) this.continueButton, (String) null, 0, 4);
		this.continueButton.addActionListener(this);
		this.continueButton.setBusyIcon(ASWindow.loaderIcon());
		if (ASWindow.loginMode != 2) {
			// Username, domain and password login
			this.usernamePanel = new ASPanel(new GridBagLayout());
			this.usernamePanel.setOpaque(true);
			this.usernamePanel.setBackground(ASWindow.colorPanelGrey);
			ASPanel up = new ASPanel(new GridBagLayout());
			GridBagConstraints upc = ASWindow.newConstraints();
			upc.insets = new Insets(12, 12, 12, 12);
			ASLabel loginIcon = new ASLabel(
					iconNamed("login_username", ".png"), false);
			up.add(loginIcon, upc);
			this.usernameField = new ASTextField();
			this.usernameField.setSelectOnFocus(false);
			this.usernameField.addKeyListener(this);
			// Not editable at first; applyLoginStep makes the field editable only at step 0.
			this.usernameField.setEditable(false);
			this.usernameField
			.addMouseListener(new UsernameFieldMouseListener(this));
			this.usernameField.addFocusListener(new UsernameFocusListener(this, loginIcon));
			ASWindow.applyFont((Component) this.usernameField, (String) null,
					1, 3);
			this.usernameField.setOpaque(true);
			this.usernameField.setBackground(ASWindow.colorPanelGrey);
			this.usernameField.setDisabledTextColor(ASWindow.colorTextMuted);
			this.usernameField.setToolTipText("Enter your Email address.");
			upc.weightx = 100.0;
			up.add(this.usernameField, upc);
			this.changeButton = new ASButton("Change", ASWindow.plainLabel("swap_horiz"));
			this.changeButton.setRolloverIcon(ASWindow
					.monoLabel("swap_horiz"));
			this.changeButton.setDisabledIcon(ASWindow
					.dimLabel("swap_horiz"));
			this.changeButton.setMargin(new Insets(0, 0, 0, 0));
			this.changeButton.addActionListener(this);
			this.changeButton.setBorderless(true);
			this.changeButton.setBorder(BorderFactory
					.createLineBorder(ASWindow.colorTextMuted));
			this.changeButton.setBorderPainted(true);
			this.changeButton.setBusyIcon(
					ASWindow.loaderIcon());
			ASWindow.setFixedSize(this.changeButton, 80, 15);
			upc.weightx = 1.0;
			up.add(this.changeButton, upc);
			upc = ASWindow.newConstraints();
			upc.weightx = 100.0;
			upc.gridwidth = GridBagConstraints.REMAINDER;
			this.usernamePanel.add(up, upc);
			this.loginMessageBar = new ASMessageBar(
					this.usernamePanel);
			this.usernamePanel.add(this.loginMessageBar, upc);
			// Add labels based on found username-list
			ArrayList names = IxtaroCore.getKnownUsers();
			Collections.sort(names);
			upc.weightx = 100.0;
			upc.insets = new Insets(0, 62, 0, 4);
			this.accountLabels = new ArrayList();
			for (int i = 0; i < names.size(); i++) {
				ASLabel al = new ASLabel((String) names.get(i),
						ASWindow.colorTextMuted);
				al.setVisible(false);
				al.addMouseListener(new AccountLabelMouseListener(this,
						al));
				if (i == names.size() - 1) {
					// Last entry, last in grid.
					upc.gridheight = GridBagConstraints.REMAINDER;
				}
				this.usernamePanel.add(al, upc);
				this.accountLabels.add(al);
				al.setVisible(false);
			}
			d.insets = new Insets(1, 30, 1, 30);
			lp.add(this.usernamePanel, d);
			// Domain select/display panel
			this.domainPanel = new ASPanel(new GridBagLayout());
			this.domainPanel.setOpaque(true);
			this.domainPanel.setVisible(false);
			this.domainPanel.setBackground(ASWindow.colorPanelGrey);
			GridBagConstraints gbc9 = ASWindow.newConstraints();
			gbc9.gridheight = GridBagConstraints.REMAINDER;
			gbc9.insets = new Insets(12, 12, 12, 12);
			ASLabel domainIcon = new ASLabel(
					iconNamed("login_domain", ".png"), false);
			this.domainPanel.add(domainIcon, gbc9);
			gbc9.weightx = 100.0;
			this.domainCombo = new ASComboBox();
			this.domainCombo.setEditable(false);
			this.domainCombo.setBorder(BorderFactory.createEmptyBorder());
			this.domainCombo.addItemListener(new DomainComboItemListener(this));
			this.domainCombo.addFocusListener(new DomainFocusListener(this, domainIcon));
			// The combo gets a custom UI and renderer. Its editor, the combo itself and the panel
			// share colorPanelGrey, so they read as one grey field.
			this.domainCombo
			.setUI(new ASWindowClosure12(this));
			this.domainCombo.setRenderer(new DomainComboRenderer(this));
			// Style domainCombo so it becomes visually 1 component
			((JComponent) this.domainCombo.getEditor().getEditorComponent())
			.setOpaque(false);
			this.domainCombo.getEditor().getEditorComponent()
			.setBackground(ASWindow.colorPanelGrey);
			this.domainCombo.setOpaque(true);
			this.domainCombo.setBackground(ASWindow.colorPanelGrey);
			this.domainCombo.setVisible(false);
			this.domainCombo.setForeground(ASWindow.colorTextLight);
			ASWindow.applyFont((Component) this.domainCombo, (String) null, 1,
					2);
			this.domainPanel.add(this.domainCombo, gbc9);
			d.insets = new Insets(15, 30, 1, 30);
			lp.add(this.domainPanel, d);
			d.insets = new Insets(1, 30, 1, 30);
			// Password panel
			this.passwordPanel = new ASPanel(new GridBagLayout());
			this.passwordPanel.setOpaque(true);
			this.passwordPanel.setBackground(ASWindow.colorPanelGrey);
			GridBagConstraints ppc = ASWindow.newConstraints();
			ppc.insets = new Insets(12, 12, 12, 12);
			ASLabel passwordIcon = new ASLabel(
					iconNamed("login_password", ".png"), false);
			this.passwordPanel.add(passwordIcon, ppc);
			ppc.weightx = 100.0;
			this.passwordField = new ASPasswordField();
			this.passwordField.setForeground(ASWindow.colorTextLight);
			this.passwordField.setSelectOnFocus(false);
			ASWindow.applyFont((Component) this.passwordField, (String) null, -1, -2);
			this.passwordField.setEchoChar('*');
			ASWindow.applyFont((Component) this.passwordField, (String) null, -1, 5);
			this.passwordField.addKeyListener(this);
			this.passwordField.addFocusListener(new PasswordFocusListener(this, passwordIcon));
			this.passwordPanel.add(this.passwordField, ppc);
			ppc.gridwidth = GridBagConstraints.REMAINDER;
			ppc.weightx = 1.0;
			// Clicking the eye label is handled by PasswordVisibilityMouseListener.
			this.passwordHintLabel = new ASLabel("", ASWindow.plainLabel("visibility"));
			this.passwordHintLabel.addMouseListener(new PasswordVisibilityMouseListener(this));
			this.passwordPanel.add(this.passwordHintLabel, ppc);
			this.passwordPanel.setVisible(false);
			this.passwordField.setBorder(BorderFactory.createEmptyBorder());
			this.passwordStatusLabel = new ASLabel();
			this.passwordStatusLabel.setForeground(ASWindow.colorTextLight);
			this.passwordStatusLabel.setVisible(false);
			this.passwordPanel.add(this.passwordStatusLabel, ppc);
			ppc.gridheight = GridBagConstraints.REMAINDER;
			ppc.insets = new Insets(1, 12, 1, 12);
			this.passwordMessageBar = new ASMessageBar(this.passwordPanel);
			this.passwordPanel.add(this.passwordMessageBar, ppc);
			d.insets = new Insets(15, 30, 1, 30);
			lp.add(this.passwordPanel, d);
			// Continue sits directly under the password panel; applyLoginStep shows it only at
			// step 2 or 3.
			lp.add(this.continueButton, d);
			d.insets = new Insets(1, 30, 1, 30);
			d.gridwidth = GridBagConstraints.REMAINDER;
			d.insets = new Insets(1, 30, 1, 30);
			lp.add(new ASLabel(""), d);
		} else {
			// PIN code login
			this.greetingLabel
			.setText("Please enter PIN code shown in web browser:");
			// The PIN row uses three columns weighted 25/50/25, which centres the field and, on
			// the next row, its message bar.
			GridBagConstraints pinc = ASWindow.newConstraints();
			ASPanel pinp = new ASPanel(new GridBagLayout());
			pinc.weightx = 25.0;
			pinp.add(new ASLabel(), pinc);
			this.pinField = new ASTextField();
			this.pinField.setSelectOnFocus(false);
			this.pinField.setOpaque(true);
			this.pinField.setBackground(ASWindow.colorPanelGrey);
			this.pinField.setDisabledTextColor(ASWindow.colorTextMuted);
			this.pinField.setToolTipText("Enter PIN number  - 6 digits");
			this.pinField.setHorizontalAlignment(SwingConstants.CENTER);
			this.pinField.setBorder(BorderFactory.createEmptyBorder(15, 15, 15,
					15));
			// Large monospaced digits, 40 points above the current font size.
			ASWindow.applyFont(this.pinField, ASWindow.fontFamilyFor(1), 0, 40);
			pinc.weightx = 50.0;
			pinp.add(this.pinField, pinc);
			pinc.gridwidth = GridBagConstraints.REMAINDER;
			pinc.weightx = 25.0;
			pinp.add(new ASLabel(), pinc);
			pinc.gridwidth = 1;
			pinc.weightx = 25.0;
			pinp.add(new ASLabel(), pinc);
			pinc.weightx = 50.0;
			this.pinMessageBar = new ASMessageBar(pinp);
			pinp.add(this.pinMessageBar, pinc);
			pinc.gridwidth = GridBagConstraints.REMAINDER;
			pinc.weightx = 25.0;
			pinp.add(new ASLabel(), pinc);
			// Continue button below pin-panel
			pinc.insets = new Insets(40, 1, 1, 1);
			pinc.gridheight = GridBagConstraints.REMAINDER;
			pinc.gridwidth = GridBagConstraints.REMAINDER;
			pinc.weightx = 100.0;
			// In PIN mode Continue is the last row of the PIN panel, 40 px below the message bar.
			pinp.add(this.continueButton, pinc);
			d.insets = new Insets(30, 30, 1, 30);
			lp.add(pinp, d);
		}
		// A filler with weighty 100 pushes the link row to the bottom of the card.
		d.weighty = 100.0;
		lp.add(new ASLabel(), d);
		ASPanel np = new ASPanel(new GridBagLayout());
		GridBagConstraints npc = ASWindow.newConstraints();
		npc.gridheight = GridBagConstraints.REMAINDER;
		npc.weightx = 1.0;
		// Mode 2 links back to password login, and other modes offer the forgotten-password link.
		// The PIN link is created either way but is added only in password mode.
		if (ASWindow.loginMode == 2) {
			this.passwordLoginLink = new ASLabel(
					"<html><span style='color:rgb(28, 125, 106);'>Password login</span></html>");
			this.passwordLoginLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.passwordLoginLink.addMouseListener(new PasswordLoginLinkListener(this));
			np.add(this.passwordLoginLink, npc);
		} else {
			this.forgotPasswordLink = new ASLabel(
					"<html><span style='color:rgb(28, 125, 106);'>Forgot password?</span></html>");
			this.forgotPasswordLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.forgotPasswordLink.addMouseListener(new ForgotPasswordLinkListener(this));
			np.add(this.forgotPasswordLink, npc);
		}
		this.proxyLink = new ASLabel(
				"<html><span style='color:rgb(28, 125, 106);'>Proxy settings</span></html>");
		this.proxyLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.proxyLink.addMouseListener(new ProxySettingsLinkListener(this));
		npc.insets = new Insets(1, 10, 1, 1);
		np.add(this.proxyLink, npc);
		npc.weightx = 100.0;
		np.add(new ASLabel(), npc);
		this.pinLink = new ASLabel(
				"<html><span style='color:rgb(28, 125, 106);'>I have a PIN</span></html>");
		this.pinLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.pinLink.addMouseListener(new PinLinkListener(this));
		npc.weightx = 1.0;
		np.add(ASWindow.loginMode == 2 ? this.passwordLoginLink
				: this.pinLink, npc);
		npc.gridwidth = GridBagConstraints.REMAINDER;
		// The version number in small text closes the link row.
		np.add(new ASLabel("<html><small>v" + IxtaroCore.version
				+ "</small></html>", ASWindow.colorTextDarker), npc);
		d.weighty = 1.0;
		d.gridheight = GridBagConstraints.REMAINDER;
		d.gridwidth = GridBagConstraints.REMAINDER;
		d.insets = new Insets(1, 30, 15, 30);
		// The link row ends the card. Focus is set afterwards by LoginFocusTask, once the card is
		// laid out.
		lp.add(np, d);
		// Focus next step, depending on how far in steps we have come.
		SwingUtilities.invokeLater(new LoginFocusTask(this));
		return lp;
	}

	/**
	 * Return the currently selected domain
	 * 
	 * @return
	 */
	final protected String selectedDomain() {
		// PIN mode takes the domain already set in the core. Otherwise the combo's selected index
		// picks the entry in workspaces, so combo index 2 returns the domain field of
		// workspaces.get(2). Returns null when nothing is selected.
		if (ASWindow.loginMode == 2) {
			return IxtaroCore.getDomain();
		}
		if (this.domainCombo != null
				&& this.domainCombo.getSelectedItem() != null) {
			return IxtaroCore.getString((JSONObject) this.workspaces
					.get(this.domainCombo.getSelectedIndex()), "domain");
		}
		return null;
	}

	/**
	 * Apply login flow steps depending on current situation and stored login data.
	 * 
	 * 0, nothing retrieved, waiting for user to input username. 1 username set, workspaces are fetched. 2 user
	 * validated and domain selected, waiting for password. 3 password panel without password field.
	 * 
	 * @param step
	 *            see main comment, -1 to look for a stored username.
	 */
	final protected void applyLoginStep(int step) {
		// Borders and messages are cleared up front so each call starts from a clean form.
		this.usernamePanel.setBorder(null);
		instance.mainMessageBar.clear();
		this.loginMessageBar.clear();
		this.passwordMessageBar.clear();
		// Step -1 resolves the start step. A username from IXTARO_API_USER or user_id.txt jumps to
		// step 1, and no username gives step 0.
		if (step == -1) {
			// Check for stored username (user_id.txt in settings folder)
			String tmp = IxtaroCore.getEnv("IXTARO_API_USER");
			if (tmp == null) {
				tmp = IxtaroCore
						.readFile(IxtaroCore.getSettingsDir()
								+ File.separator + "user_id.txt");
			}
			if (tmp != null) {
				this.usernameField.setText(tmp != null ? tmp.trim() : "");
				step = 1;
			} else {
				step = 0;
			}
		}
		this.loginStep = step;
		try {
			// Workspaces are fetched only when the combo is empty; once it is filled, a repeated
			// step-1 call only reapplies visibility. actionPerformed empties the combo when
			// returning to step 0, so the next username triggers a fresh fetch.
			if (this.domainCombo.getItemCount() == 0) {
				if (this.loginStep == 0) {
					SwingUtilities.invokeLater(new ResetUsernameTask(this));
				}
				if (this.loginStep == 1) {
					// The preferred workspace comes from IXTARO_DOMAIN, then IXTARO_ORG, then
					// domain.txt, then the older org.txt. org.txt is renamed to domain.txt after
					// being read.
					String orgId = IxtaroCore
							.getEnv("IXTARO_DOMAIN") != null ? IxtaroCore
									.getEnv("IXTARO_DOMAIN") : IxtaroCore
									.getEnv("IXTARO_ORG");
					if (orgId == null) {
						orgId = IxtaroCore.readFile(IxtaroCore.getSettingsDir()
								+ File.separator + "domain.txt");
					}
					if (orgId == null) {
						orgId = IxtaroCore.readFile(IxtaroCore.getSettingsDir()
								+ File.separator + "org.txt");
						if (orgId != null) {
							// Migrate legacy file...
							try {
								File org = new File(IxtaroCore.getSettingsDir()
										+ File.separator + "org.txt");
								File domain = new File(IxtaroCore.getSettingsDir()
										+ File.separator + "domain.txt");
								org.renameTo(domain);
							} catch (Exception ce) {
								IxtaroCore.logException(ce);
							}
						}
					}
					try {
						String tmp = this.usernameField.getText();
						// Fetch workspaces for user
						JSONObject post = new JSONObject();
						post.put("id", tmp);
						post.put("version", IxtaroCore.version);
						// The registry call sends the typed username and the app version.
						JSONObject userRegistryWorkspaces = IxtaroCore.registryCall(
								"/user/workspaces", post);
						IxtaroCore.debug("Registry response: "
								+ userRegistryWorkspaces);
						// An unknown user stays at step 0 with a red username border, an error in
						// the login bar and an activation hint in the main bar.
						if (IxtaroCore.getBoolean(userRegistryWorkspaces,
								"unknown_user")) {
							instance.mainMessageBar
							.showMessage(20,
									"Invited to syncbay? Please check your email for instructions on how to activate your account.");
							this.loginMessageBar.showMessage(30,
									"Unknown or not activated syncbay user - '"
											+ tmp + "'!");
							this.usernamePanel.setBorder(BorderFactory
									.createLineBorder(Color.RED));
							this.loginStep = 0;
						} else if (ASWindow
								.checkResponse(
										userRegistryWorkspaces,
										"Could not reach syncbay registry, check your Internet connection!",
										"Login", true, null)) {
							// checkResponse shows any registry error in the main message bar and
							// returns false, which leads to the else branch further down that
							// drops back to step 0.
							this.workspaces = (ArrayList) userRegistryWorkspaces
									.get("workspaces");
							// Sort workspaces
							Collections.sort(this.workspaces, new WorkspaceComparator(this));
							// Each workspace adds its name, or its organization when the name is
							// empty, to the combo in list order. The stored preference is matched
							// case-insensitively against the organization field; with several
							// matches the last one wins.
							if (this.workspaces != null && this.workspaces.size() > 0) {
								int storedEntryIndex = -1;
								String storedEntryOrgCode = "";
								for (int i = 0; i < this.workspaces.size(); i++) {
									JSONObject org;
									String dName = IxtaroCore
											.getString(
													org = (JSONObject) this.workspaces
													.get(i),
													"organization");
									String oName = IxtaroCore
											.getString(org, "name");
									String dCode = IxtaroCore
											.getString(org, "domain");
									this.domainCombo
									.addItem(oName != null
											&& oName.length() > 0 ? oName : dName);
									if (orgId != null && orgId.length() > 0
											&& orgId.toLowerCase().equals(
													dName.toLowerCase())) {
										storedEntryIndex = i;
										storedEntryOrgCode = dCode;
									}
								}
								// A matched preference skips domain choice: step 2 selects it and
								// shows the password field. The tooltip shows a URL built from the
								// workspace's domain code.
								if (storedEntryIndex >= 0) {
									// Stored entry found, select it and proceed with login.
									this.loginStep = 2;
									this.domainCombo.setSelectedIndex(storedEntryIndex);
									this.domainCombo.setToolTipText("https://"
											+ storedEntryOrgCode
											+ ".syncbay.example");
								}
							} else {
								// A known user without workspaces is told in three places: main
								// bar, login bar and dialog. The user is then sent back to step 0
								// with the field emptied.
								String msg = "Account '"
										+ tmp
										+ "' are not granted access to any syncbay domain(s) yet, make sure you activated your account by follow the link in activation E-mail before attempting to use app.";
								instance.mainMessageBar.showMessage(30, msg);
								this.loginMessageBar.showMessage(30,
										"Account not activated!");
								ASDialogs.showMessage(ASWindow.instance, msg, "Login",
										0);
								this.usernameField.setText("");
								this.loginStep = 0;
							}
						} else {
							this.loginStep = 0;
						}
						this.domainCombo.setBorder(BorderFactory
								.createEmptyBorder());
					} catch (Throwable ce) {
						// Any failure during the fetch is only logged; the finally block still
						// applies visibility for whatever step was reached.
						IxtaroCore.logThrowable(ce);
					}
				}
			}
		} finally {
			// Applied for every outcome. Step 0 gives an editable username, the Next button and
			// the account labels. Step 1 shows the domain row when workspaces exist. Step 2 adds
			// the password field, hint, forgotten-password link and Continue. Step 3 shows the
			// password panel with its status label and border, with Continue but no field.
			this.usernameField.setEditable(this.loginStep == 0);
			this.greetingLabel.setText(this.loginStep == 0 ? "Enter your email address:"
					: "Welcome");
			this.changeButton.setText(this.loginStep != 0 ? "Change" : "Next");
			this.changeButton
			.setBackground(this.loginStep != 0 ? ASWindow.colorNavy
					: ASWindow.colorAccent);
			ASWindow.applyFont((Component) this.changeButton, (String) null,
					this.loginStep == 0 ? Font.BOLD : Font.PLAIN, 0);
			this.domainPanel
			.setVisible(this.loginStep != 0 && this.domainCombo.getItemCount() > 0);
			this.domainCombo.setVisible(this.loginStep != 0);
			this.domainCombo.setEnabled(this.domainCombo.getItemCount() > 0);
			this.passwordPanel
			.setVisible(this.loginStep == 2 || this.loginStep == 3);
			this.passwordPanel
			.setBorder(this.loginStep == 3 ? BorderFactory
					.createLineBorder(
							ASWindow.colorBlueSlate, 2)
					: BorderFactory.createEmptyBorder());
			this.passwordField.setVisible(this.loginStep == 2);
			this.passwordHintLabel.setVisible(this.loginStep == 2);
			this.passwordStatusLabel.setVisible(this.loginStep == 3);
			this.forgotPasswordLink.setVisible(this.loginStep == 2);
			// The proxy link shows a check mark while a proxy is configured.
			this.proxyLink
			.setIcon(IxtaroCore.getProxy(false) != null ? ASWindow
					.plainLabel("check.png", ASWindow.colorBlueSlate) : null);
			this.continueButton.setVisible(this.loginStep == 2
					|| this.loginStep == 3);
			// Continue is disabled only at step 1.
			this.continueButton.setEnabled(this.loginStep != 1);
			// Tests the caller's step, not this.loginStep. A preference match promoted to step 2
			// during the fetch therefore does not move focus; only an explicit call with 2 does.
			if (step == 2) {
				// Just entered password step.
				SwingUtilities.invokeLater(new ContinueFocusTask(this));
			}
			for (ASLabel al : (ArrayList<ASLabel>) this.accountLabels) {
				al.setVisible(this.loginStep == 0);
			}
		}
	}

	/**
	 * Try auto login using stored session key and username if present. Or using stored API credentials.
	 * 
	 * @return boolean True if attempt ended in a successful login.
	 */
	public static boolean tryAutoLogin() {
		// Session key
		try {
			// The first attempt uses a one-shot .session.key file in the session dir. It is paired
			// with the domain from IXTARO_DOMAIN, IXTARO_ORG or domain.txt and the username from
			// IXTARO_API_USER or user_id.txt. The file is deleted in the finally blocks whatever
			// happens.
			File file = new File(IxtaroCore.getSessionDir()
					+ File.separator + ".session.key");
			if (file.exists()) {
				try {
					Date refuseDateSession = IxtaroCore.addMinutes(new Date(file.lastModified()), 60);
					if (refuseDateSession != null && refuseDateSession.after(new Date())) {
						IxtaroCore.warn("Refusing to use old stored update session key (expired: "
								+ refuseDateSession + ")!");
					} else {
						String sessionKey = IxtaroCore.readFile(file
								.getAbsolutePath());
						String org = IxtaroCore
								.getEnv("IXTARO_DOMAIN") != null ? IxtaroCore
										.getEnv("IXTARO_DOMAIN") : IxtaroCore
										.getEnv("IXTARO_ORG");
						if (org == null) {
							org = IxtaroCore.readFile(IxtaroCore.getSettingsDir()
									+ File.separator + "domain.txt");
						}
						if (org != null) {
							String username = IxtaroCore
									.getEnv("IXTARO_API_USER");
							if (username == null) {
								username = IxtaroCore
										.readFile(IxtaroCore
												.getSettingsDir()
												+ File.separator
												+ "user_id.txt");
							}
							if (username != null) {
								// loggedIn decides, in the finally block, whether the credentials
								// put into the core below are cleared again. They go in first
								// because the auth header is built from the core's getters.
								boolean loggedIn = false;
								// Try using stored session key
								IxtaroCore.setDomain(org);
								IxtaroCore.setUsername(username);
								IxtaroCore.setSessionKey(sessionKey);
								try {
									JSONObject post = new JSONObject();
									post.put("session",
											IxtaroCore.session);
									post.put("hostname",
											IxtaroCore.hostname());
									// The header payload is a JSON string built by concatenating
									// the domain, username and session key.
									String p_string = "{\"domain\":\""
											+ IxtaroCore.getDomain()
											+ "\",\"username\":\""
											+ IxtaroCore.getUsername()
											+ "\",\"session_key\":\""
											+ IxtaroCore.getSessionKey()
											+ "\"}";
									JSONObject json = IxtaroCore
											.apiRequest("/user/login/auth",
													post,
													IxtaroCore
													.authHeaders("ASSession",
															p_string));
									IxtaroCore.debug("Login response: "
											+ json.toString());
									// A message key means rejection. already_logged_in together
									// with other_instance_maximised ends this process; without
									// other_instance_maximised the user is told another instance
									// is running.
									if (json.containsKey("message")) {
										IxtaroCore
										.warn(IxtaroCore
												.getString(json,
														"message"));
										if (json.containsKey("already_logged_in")) {
											if (json.containsKey("other_instance_maximised")) {
												// Other instance activated, quit this one.
												IxtaroCore
												.exit(0);
											} else {
												ASDialogs
												.showMessage(ASWindow.instance,
														"You are already logged on to and running syncbay on this machine, please check if running in your tray/menu bar! If recently terminated app, please try again in 30s.",
														"Session restore",
														0);
											}
										}
									} else {
										// Session accepted, log in.
										loggedIn = true;
										// applyLogin takes over the accepted login response.
										IxtaroCore.applyLogin(json);
									}
								} finally {
									// On rejection or failure the credentials are cleared, so
									// later code does not see a half-applied login.
									if (!loggedIn) {
										// Clear credentials
										IxtaroCore
										.setDomain(null);
										IxtaroCore
										.setUsername(null);
										IxtaroCore
										.setSessionKey(null);
									}
									try {
										file.delete();
										IxtaroCore
										.info("Removed temporary store session...");
									} catch (Exception ce) {
										IxtaroCore
										.warn("Could NOT remote temporary session! Details: "
												+ ce.toString());
									}
								}
								if (loggedIn) {
									return true;
								}
							} else {
								IxtaroCore
								.warn("Cannot authenticate with tmp stored session key - do not know username!");
							}
						} else {
							IxtaroCore
							.warn("Cannot authenticate with tmp stored session key - do not know workspace/domain!");
						}
					}
				} finally {
					try {
						IxtaroCore
						.info("Removing temp stored session key...");
						file.delete();
					} catch (Exception ce) {
						IxtaroCore.logException(ce);
					}
				}
			}
		} catch (Exception ce) {
			// Errors in the session-key path are only logged, and the credentials path below still
			// runs.
			IxtaroCore.logException(ce);
		}
		// API credentials
		if (IxtaroCore.hasStoredCredentials(false, false)) {
			// The second attempt uses stored credentials: the API key when one is present,
			// otherwise the stored session key.
			JSONObject json;
			JSONObject post = new JSONObject();
			post.put("session", IxtaroCore.session);
			post.put("hostname", IxtaroCore.hostname());
			HashMap headers;
			// Login with existing API keys if present
			String ctx;
			// ctx names which credential was used, for the warning logged on failure.
			if (IxtaroCore.getApiKey() != null) {
				headers = IxtaroCore
						.authHeaders(
								"ASCredentials",
								"{\"domain\":\""
										+ IxtaroCore.getDomain()
										+ "\",\"username\":\""
										+ IxtaroCore.getUsername()
										+ "\",\"api_key\":\""
										+ IxtaroCore
										.getApiKey() + "\"}");
				ctx = "API credentials";
			} else {
				headers = IxtaroCore.authHeaders("ASSession", "{\"domain\":\""
						+ IxtaroCore.getDomain()
						+ "\",\"username\":\""
						+ IxtaroCore.getUsername()
						+ "\",\"session_key\":\""
						+ IxtaroCore.getSessionKey()
						+ "\"}");
				ctx = "session key";
			}
			json = IxtaroCore.apiRequest(
					"/user/login/auth", post, headers);
			if (IxtaroCore.isDebug()) {
				IxtaroCore.debug("Login response: "
						+ IxtaroCore.toJsonString(json));
			}
			// No message key means success. true is returned even when applyLogin throws, after
			// the error is logged.
			if (!json.containsKey("message")) {
				// Success
				try {
					IxtaroCore.applyLogin(json);
				} catch (Exception ce) {
					IxtaroCore.logException(ce);
					IxtaroCore
					.error("An error occurred during intialisation! Detais: "
							+ ce.toString());
				}
				return true;
			}
			// Failed
			if (json.containsKey("already_logged_in")) {
				// Another instance is already logged in. When it was maximised it is activated on
				// a background thread, the user is told, and this process exits after the dialog.
				if (json.containsKey("other_instance_maximised")) {
					new Thread(new ActivateOtherInstanceTask()).start();
				}
				ASDialogs
				.showMessage(ASWindow.instance,
						"You are already logged on to and running syncbay on this machine, please check if running in your tray/menu bar! If recently terminated app, please try again in 30s.",
						"Session restore", 0);
				if (json.containsKey("other_instance_maximised")) {
					IxtaroCore.exit(0);
				}
			} else {
				// Only the last five characters of the API key appear in the message.
				String apiKey = IxtaroCore.getApiKey();
				instance.mainMessageBar
				.showMessage(20,
						"Could not login using API credentials (username:"
								+ IxtaroCore
								.getUsername()
								+ ",API KEY: *"
								+ (apiKey != null ? apiKey.substring(
										apiKey.length() - 5) : "")
										+ ")! Details: "
										+ IxtaroCore.getString(json,
												"message"));
			}
			IxtaroCore.warn("Could not login using " + ctx
					+ " (username:" + IxtaroCore.getUsername()
					+ ",API KEY:*,event:" + IxtaroCore.toJsonString(post)
					+ ")! Details: " + json.get("message"));
			// The username is cleared after any failed credentials attempt.
			IxtaroCore.setUsername(null);
		}
		// Do we have both domain and user defined?
		if (IxtaroCore.getDomain() != null
				&& ClientManager.isAuthenticated()) {
			// Without a fresh login, true still results when a domain is set and ClientManager
			// reports authentication.
			return true;
		}
		return false;
	}

	/**
	 * Log out of system.
	 */
	public final void logout() {
		// Logout needs a session key; the server request then goes out with no extra headers.
		if (IxtaroCore.getSessionKey() == null) {
			ASDialogs.showMessage(ASWindow.instance, "Not logged in!");
			return;
		}
		JSONObject json = IxtaroCore.apiRequest("/user/logout/do",
				new JSONObject(), (HashMap) null);
		if (IxtaroCore.isDevMode()) {
			IxtaroCore
			.debug("Logout response: " + json.toString());
		}
		// An exception reply aborts with a dialog and keeps all credentials. The raw exception
		// text appears in the main bar only in dev mode.
		if (json.containsKey("exception")) {
			if (IxtaroCore.isDevMode()) {
				instance.mainMessageBar.showMessage(20,
						(String) json.get("exception"));
			}
			ASDialogs.showMessage(ASWindow.instance, "Could not log out!");
			return;
		}
		// A reply message is shown, then the core forgets the user, session and API key. The
		// client stops, its session is cleared, and the window returns to password login mode.
		if (json.containsKey("message")) {
			ASDialogs.showMessage(ASWindow.instance,
					IxtaroCore.getString(json, "message"));
		}
		// Stop client.
		IxtaroCore.setUsername(null);
		IxtaroCore.setSessionKey(null);
		IxtaroCore.setApiKey(null);
		ClientManager.stop();
		ClientManager.clearSession(true);
		this.setMode(1);
	}

	/**
	 * Returns the current domain.
	 */
	public static String getDomain() {
		return IxtaroCore.getDomain();
	}

	/**
	 * Returns the cached name of the current workspace, "-" if none.
	 */
	public static String getUsername() {
		// Resolves the first workspace through findWorkspace(null) once and keeps its name; later
		// calls return that name even if organizations changes. Returns '-' while nothing is known
		// yet.
		if (ASWindow.cachedUsername == null
				&& ASWindow.findWorkspace((String) null) != null) {
			ASWindow.cachedUsername = ASWindow
					.findWorkspace((String) null).name;
		}
		if (ASWindow.cachedUsername != null) {
			return ASWindow.cachedUsername;
		}
		return "-";
	}

	/**
	 * Return the workspace of currently logged in user.
	 * 
	 * @return
	 */
	public static Workspace getWorkspace() {
		return ASWindow.findWorkspace((String) null);
	}

	/**
	 * Looks up a workspace under syncLock. A null domain means the first workspace. Otherwise the
	 * value is matched case-insensitively against code, id or name, and the first match wins.
	 * Returns null when no list has arrived or nothing matches.
	 */
	static public Workspace findWorkspace(String domain) {
		IxtaroCore.syncCheckpoint();
		try {
			synchronized (ASWindow.syncLock) {
				IxtaroCore.syncCheckpoint();
				if (ASWindow.organizations != null) {
					if (domain == null) {
						domain = null;
					}
					// Default to the first workspace.
					if (domain == null && ASWindow.organizations.size() > 0) {
						domain = ((Workspace) ASWindow.organizations.get(0)).id;
					}
					for (Workspace o : (ArrayList<Workspace>) ASWindow.organizations) {
						Workspace ws = o;
						if (o.code.toLowerCase().equals(domain.toLowerCase())
								|| ws.id.toLowerCase().equals(domain.toLowerCase())
								|| ws.name.toLowerCase().equals(domain.toLowerCase())) {
							return ws;
						}
					}
				}
			}
		} finally {
			IxtaroCore.syncCheckpoint();
		}
		return null;
	}

	/**
	 * Returns the main messagebar for global messages.
	 * 
	 * @return
	 */
	public static ASMessageBar getMessageBar() {
		return ASWindow.instance.mainMessageBar;
	}

	/**
	 * Returns the instance.
	 * 
	 * @return
	 */
	public static ASWindow getInstance() {
		return ASWindow.instance;
	}

	/**
	 * True once refreshView has built a split pane.
	 */
	public static boolean isSplitActive() {
		if (instance.splitPane != null) {
			return true;
		}
		return false;
	}

	/**
	 * @return the submit panel
	 */
	public static SubmitPanel getSubmitPanel() {
		return ASWindow.instance.submitPanel;
	}

	/**
	 * @return the client panel
	 */
	public static ClientPanel getClientPanel() {
		return ASWindow.instance.clientPanel;
	}

	/**
	 * The title is 'Login' in modes 1 and 2. Otherwise it is the workspace name, or empty while
	 * getUsername still returns '-'.
	 */
	@Override
	public String getTitle() {
		String t = "";
		if (ASWindow.loginMode == 1 || ASWindow.loginMode == 2) {
			t = "Login";
		} else {
			if (!ASWindow.getUsername().equals("-")) {
				t += ASWindow.getUsername();
			}
		}
		return t;
	}

	/**
	 * The public createPanel overloads forward to the private builder below, each fixing its own
	 * choice of label, size, height, tooltip and border.
	 */
	public static ASPanel createPanel(JComponent c) {
		return createPanel(null, null, 1, c, null, -1, -1, null, null, false);
	}

	public static ASPanel createPanel(JComponent c, boolean border) {
		return createPanel(null, null, 1, c, null, -1, -1, null, null, true);
	}

	public static ASPanel createPanel(JComponent c, int width, int height) {
		return createPanel(null, null, 1, c, null, 500, 24, null, null, false);
	}

	public static ASPanel createPanel(String name, JComponent c) {
		return createPanel(name, null, 1, c, null, -1, -1, null, null, false);
	}

	public static ASPanel createPanel(JComponent label, JComponent c) {
		return createPanel(null, label, 1, c, null, -1, -1, null, null, false);
	}

	public static ASPanel createPanel(String name, JComponent c, int width) {
		return createPanel(name, null, 1, c, null, width, -1, null, null, false);
	}

	public static ASPanel createPanel(JComponent label, JComponent c, JComponent c2, int width, boolean border) {
		return createPanel(null, label, 1, c, c2, Integer.MAX_VALUE, -1, null, null, true);
	}

	public static ASPanel createPanel(String name, JComponent c2, int width, boolean border) {
		return createPanel(name, null, 1, c2, null, 50, -1, null, null, true);
	}

	public static ASPanel createPanel(String name, JComponent c2, JComponent c3, int width, boolean border) {
		return createPanel(name, null, 1, c2, c3, width, -1, null, null, true);
	}

	public static ASPanel createPanel(JComponent label, JComponent c, int width) {
		return createPanel(null, label, 1, c, null, width, -1, null, null, false);
	}

	public static ASPanel createPanel(JComponent label, JComponent c, int width, boolean border) {
		return createPanel(null, label, 1, c, null, width, -1, null, null, border);
	}

	public static ASPanel createPanel(JComponent barIcon, int barWidth, JComponent c, int width) {
		return createPanel(null, barIcon, barWidth, c, null, 430, -1, null, null, false);
	}

	public static ASPanel createPanel(String name, JComponent c, int width, int height) {
		return createPanel(name, null, 1, c, null, width, height, null, null, false);
	}

	public static ASPanel createPanel(String name, JComponent c, int width, int height, boolean border) {
		return createPanel(name, null, 1, c, null, width, 20, null, null, border);
	}

	public static ASPanel createPanel(JComponent label, JComponent c, int width, int height) {
		return createPanel(null, label, 1, c, null, 999999, 75, null, null, false);
	}

	public static ASPanel createPanel(JComponent label, JComponent c, int width, int height, boolean border) {
		return createPanel(null, label, 1, c, null, width, 20, null, null, true);
	}

	public static ASPanel createPanel(String name, JComponent c, int width, int height, String toolTip) {
		return createPanel(name, null, 1, c, null, 150, 24, toolTip, null, false);
	}

	public static ASPanel createPanel(String name, int barWidth, JComponent c, int width, int height) {
		return createPanel(name, null, 5, c, null, width, 24, null, null, false);
	}

	/**
	 * Lays out a row of an optional name or icon label, component c and optional c2. Width below
	 * 999999 gives spare width to the label column and fixes c at width x height, using c's
	 * current height when height is not positive, so 150 right-aligns a 150 px c. Width 999999 or
	 * more lets c take the spare width. A label bar width other than 1 places the label at the
	 * bottom of its column.
	 */
	private static ASPanel createPanel(String name, JComponent iconLabel, int labelBarWidth, JComponent c, JComponent c2, int width, int height, String toolTip, Color bordColor, boolean border) {
		ASPanel p = new ASPanel(new GridBagLayout());
		if (border) {
			p.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ASWindow.colorBorderLight));
		}
		GridBagConstraints pc = ASWindow.newConstraints();
		pc.insets = new Insets(1, 10, 1, 10);
		pc.weightx = width < 999999 ? 100 : 1;
		pc.weighty = 100;
		pc.gridheight = GridBagConstraints.REMAINDER;
		pc.anchor = GridBagConstraints.WEST;
		if (name != null || iconLabel != null) {
			ASPanel namep = new ASPanel(new GridBagLayout());
			GridBagConstraints nbc = new GridBagConstraints();
			nbc.gridwidth = GridBagConstraints.REMAINDER;
			nbc.anchor = GridBagConstraints.WEST;
			nbc.weightx = 100;
			if (iconLabel == null) {
				iconLabel = new ASLabel(name, 2);
			}
			if (labelBarWidth == 1) {
				namep.add(iconLabel, nbc);
				nbc.weighty = 100;
				nbc.gridheight = GridBagConstraints.REMAINDER;
				namep.add(new ASLabel(""), nbc);
			} else {
				// Label at the bottom
				nbc.weighty = 100;
				namep.add(new ASLabel(""), nbc);
				nbc.weighty = 1;
				nbc.gridheight = GridBagConstraints.REMAINDER;
				namep.add(iconLabel, nbc);
			}
			p.add(namep, pc);
		}
		pc.weightx = width < 999999 ? 1 : 100;
		// Without c2, c ends the row anchored east; with c2, c2 ends the row instead.
		if (c2 == null) {
			pc.gridwidth = GridBagConstraints.REMAINDER;
			pc.anchor = GridBagConstraints.EAST;
		}
		p.add(c, pc);
		if (width > 0 && width < 999999) {
			ASWindow.setFixedSize(c, width, height > 0 ? height : c.getHeight());
		}
		if (c2 != null) {
			pc.gridwidth = GridBagConstraints.REMAINDER;
			pc.weightx = 1;
			p.add(c2, pc);
		}
		// Text components get a thin rounded line border with 1 px padding.
		if (c instanceof JTextComponent) {
			// Add border to text field
			LineBorder lineBorder = new LineBorder(ASWindow.colorBorderLight, 1, true);
			EmptyBorder padding = new EmptyBorder(1, 1, 1, 1);
			c.setBorder(new CompoundBorder(lineBorder, padding));
		}
		if (toolTip != null) {
			p.setToolTipText(toolTip);
		}
		// Bordered panels draw a bottom line in colorBorderLight and get a PanelMouseListener.
		if (border) {
			p.addMouseListener(new PanelMouseListener(p));
		}
		return p;
	}

	/**
	 * Places input component to the right, with filler at the left side.
	 * 
	 * @param b
	 * @return
	 */
	public static JPanel spacedPanel(JComponent b) {
		// Three cells in one row: an empty label, a weight-100 filler, and b at its preferred
		// width. b is replaced by an empty label when null.
		JPanel sp = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASWindow.newConstraints();
		JLabel nospace = new ASLabel();
		c.gridheight = GridBagConstraints.REMAINDER;
		sp.add(nospace, c);
		c.weightx = 100;
		sp.add(new ASLabel(), c);
		c.weightx = 1;
		if (b == null) {
			b = new ASLabel();
		}
		c.gridwidth = GridBagConstraints.REMAINDER;
		sp.add(b, c);
		return sp;
	}

	/**
	 * Sets min, pref and max size of component to the same value.
	 *
	 * @param tc
	 *            To resize
	 * @param width
	 *            If < 0 then max/pref/min is reset to null.
	 * @param height
	 *            If < 0 then max/pref/min is reset to null.
	 */
	public static void setFixedSize(JComponent tc, int width, int height) {
		if (width < 0 || height < 0) {
			tc.setMinimumSize(null);
			tc.setMaximumSize(null);
			tc.setPreferredSize(null);
		} else {
			tc.setMinimumSize(new Dimension(width, height));
			tc.setMaximumSize(new Dimension(width, height));
			tc.setPreferredSize(new Dimension(width, height));
		}
	}

	/**
	 * Applies name and/or style and/or size to a component
	 * 
	 * @param c
	 *            Componenet to set values on
	 * @param name
	 *            Name of font, null keeps the current one.
	 * @param style
	 *            If -1 then let default remain.
	 * @param sizeDelta
	 *            Added to the current font size.
	 */
	public static void applyFont(Component c, String name, int style, int sizeDelta) {
		// Builds a new Font each time. A 12 pt plain font with style -1 and delta -2 becomes 10 pt
		// plain.
		c.setFont(new Font(name != null ? name : c.getFont().getName(), style != -1 ? style
				: c.getFont().getStyle(), c.getFont().getSize() + sizeDelta));
	}

	/**
	 * Return font familiy name based on purpose constants passed.
	 *
	 * @param font
	 *            Integer constant for font group desired.
	 */
	public static String fontFamilyFor(int font) {
		// Constants map to families: 1 monospaced, 3 Arial, 4 Arial Black, 5 Helvetica, 2 a system
		// UI font, anything else a per-OS default. Case 2 on neither Windows nor macOS recurses
		// with 0, which lands in the default branch.
		String fontFamilyName = (String) null;
		String fallback = "Helvetica";
		final int CONST_FONT_MONO = 1;
		switch (font) {
		case CONST_FONT_MONO:
			fontFamilyName = "monospaced";
			break;
		case 3:
			fontFamilyName = "Arial";
			break;
		case 4:
			fontFamilyName = "Arial Black";
			break;
		case 2:
			if (IxtaroCore.getOS().equals("windows")) {
				fontFamilyName = "Segoe UI";
			} else if (IxtaroCore.getOS().equals("mac")) {
				fontFamilyName = "Lucida Grande";
			} else {
				fontFamilyName = ASWindow.fontFamilyFor(0);
			}
			break;
		case 5:
			fontFamilyName = fallback;
			break;
		default:
			if (IxtaroCore.getOS().equalsIgnoreCase("windows")) {
				fontFamilyName = "Segoe UI";
			} else if (IxtaroCore.getOS().equalsIgnoreCase("mac")) {
				fontFamilyName = "Roboto";
			} else {
				fontFamilyName = fallback;
			}
		}
		return fontFamilyName;
	}

	/**
	 * Named icon in default colour and size.
	 */
	public static ASIconLabel plainLabel(String text) {
		return ASWindow.buildLabel(text, 0, (Color) null, 16);
	}

	/**
	 * Named icon in default colour, explicit size.
	 */
	public static ASIconLabel plainLabel(String text, int fontSize) {
		return ASWindow.buildLabel(text, 0, (Color) null, fontSize);
	}

	/**
	 * Named icon in explicit colour.
	 */
	public static ASIconLabel plainLabel(String text, Color color) {
		return ASWindow.buildLabel(text, 0, color, 16);
	}

	/**
	 * Named icon in bright colour.
	 */
	public static ASIconLabel monoLabel(String text) {
		return ASWindow.buildLabel(text, 1, (Color) null, 16);
	}

	/**
	 * Named icon in bright colour, explicit size.
	 */
	public static ASIconLabel monoLabel(String text, int fontSize) {
		return ASWindow.buildLabel(text, 1, (Color) null, fontSize);
	}

	/**
	 * Named icon, lightened from the given colour, explicit size.
	 */
	public static ASIconLabel monoLabel(String text, Color color, int fontSize) {
		return ASWindow.buildLabel(text, 1, color, fontSize);
	}

	/**
	 * Named icon in grey.
	 */
	public static ASIconLabel greyLabel(String text) {
		return ASWindow.buildLabel(text, 3, (Color) null, 16);
	}

	/**
	 * Named icon in dark grey.
	 */
	public static ASIconLabel dimLabel(String text) {
		return ASWindow.buildLabel(text, 4, (Color) null, 16);
	}

	/**
	 * Large named icon in dark grey.
	 */
	public static ASIconLabel largeDimLabel(String text, int fontSize) {
		return ASWindow.buildLabel(text, 4, (Color) null, 25);
	}

	/**
	 * Named icon, darkened from the given colour, explicit size.
	 */
	public static ASIconLabel dimLabel(String text, Color color, int fontSize) {
		return ASWindow.buildLabel(text, 4, color, fontSize);
	}

	/**
	 * Named icon in light grey.
	 */
	public static ASIconLabel lightLabel(String text) {
		return ASWindow.buildLabel(text, 2, (Color) null, 16);
	}

	/**
	 * Named icon in darkest grey.
	 */
	public static ASIconLabel darkLabel(String text) {
		return ASWindow.buildLabel(text, 5, (Color) null, 16);
	}

	/**
	 * The "empty" icon.
	 */
	public static ASIconLabel emptyLabel() {
		return ASWindow.buildLabel("empty", 0, (Color) null, 16);
	}

	/**
	 * Named icon in explicit colour and size.
	 */
	public static ASIconLabel plainLabel(String text, Color color, int fontSize) {
		return ASWindow.buildLabel(text, 0, color, fontSize);
	}

	/**
	 * With no colour given, the style picks a fixed grey: 1 (220,220,220), 2 light grey, 3
	 * (140,140,140), 4 (70,70,70), 5 (40,40,40), else colorLightGrey. With a colour, the style
	 * shifts it: style 4 darkens (100,150,200) by 110 to (0,40,90), and style 0 keeps it.
	 */
	private static ASIconLabel buildLabel(String text, int fontStyle, Color color, int fontSize) {
		if (color == null) {
			color = ASWindow.colorLightGrey;
			switch (fontStyle) {
			case 1:
				color = new Color(220, 220, 220);
				break;
			case 2:
				color = Color.LIGHT_GRAY;
				break;
			case 3:
				color = new Color(140, 140, 140);
				break;
			case 4:
				color = new Color(70, 70, 70);
				break;
			case 5:
				color = new Color(40, 40, 40);
				break;
			}
		} else {
			switch (fontStyle) {
			case 1:
				color = ASWindow.lighten(color, 40);
				break;
			case 2:
				color = ASWindow.darken(color, 70);
				break;
			case 3:
				color = ASWindow.darken(color, 40);
				break;
			case 4:
				color = ASWindow.darken(color, 110);
				break;
			case 5:
				color = ASWindow.darken(color, 140);
				break;
			}
		}
		return new ASLabelBuilder(text).color(color).size(fontSize).build();
	}

	/**
	 * Spinner icon.
	 *
	 * @return ImageIcon
	 */
	public static ImageIcon spinnerIcon() {
		return ASWindow.spinnerIcon(false);
	}

	/**
	 * Spinner icon.
	 *
	 * @param executing
	 *            If true load executing variant of spinner icon.
	 * @return ImageIcon
	 */
	public static ImageIcon spinnerIcon(boolean executing) {
		if (executing) {
			return ASWindow.iconNamed("ajax-loader-executing", ".gif");
		}
		return ASWindow.iconNamed("ajax-loader", ".gif");
	}

	/**
	 * Loader icon.
	 *
	 * @return ImageIcon
	 */
	public static ImageIcon loaderIcon() {
		return ASWindow.iconNamed("loader", ".gif");
	}

	/**
	 * Return PNG icon with given name.
	 *
	 * @param name
	 * @return
	 */
	public static ImageIcon pngIconWithName(String name) {
		return ASWindow.iconNamed(name, ".png");
	}

	/**
	 * Returns ImageIcon from the icons resource folder.
	 *
	 * @param name
	 *            Icon name without file-extension.
	 * @param ext
	 *            File extension including the dot.
	 * @return ImageIcon, the broken icon if not found.
	 */
	public static ImageIcon iconNamed(String name, String ext) {
		return ASWindow.loadIcon("icons", name, ext);
	}

	public static ImageIcon imageNamed(String name) {
		return ASWindow.loadIcon("images", name, ".png");
	}

	/**
	 * Resources resolve under resourcePath plus the folder, for example
	 * /com/ixtaro/gui/res/icons/switch_on.png. A missing one logs a warning, dumps the stack once
	 * per name, and returns broken.png instead.
	 */
	private static ImageIcon loadIcon(String prePath, String name, String ext) {
		URL icon;
		String path = ASWindow.resourcePath + prePath + "/";
		if ((icon = ASWindow.class.getResource(path + name + ext)) != null) {
			try {
				return new ImageIcon(icon, "");
			} catch (NullPointerException ce) {
				System.err.println("[getIxtaroIcon] Could not load image, not found @ '" + path + name + ext + "'. Details: "
						+ ce.toString());
			}
		} else {
			IxtaroCore.warn("[getIxtaroIcon] Could not find the requested image '" + name
					+ ext + "', ignoring...");
			// Dump the stack once per missing icon
			String key = name;
			if (!ASWindow.missingIcons.contains(key)) {
				Thread.dumpStack();
				ASWindow.missingIcons.add(key);
			}
		}
		return new ImageIcon(ASWindow.class.getResource(path + "broken" + ".png"), "");
	}

	/**
	 * Standard Grid bag constraints.
	 * 
	 * @return template GridBagConstraints
	 */
	public static GridBagConstraints newConstraints() {
		// The template uses relative grid position, one cell, zero weights, anchor 10 (CENTER),
		// fill 1 (BOTH), 1 px insets and 1 px internal padding. Callers change weights and spans
		// per cell.
		GridBagConstraints gridConstraints = new GridBagConstraints(-1, -1, 1, 1, 0.0, 0.0, 10, 1, new Insets(1, 1, 1, 1), 1,
				1);
		return gridConstraints;
	}

	/**
	 * Logs the message and, when a window exists, shows it in a dialog. From another thread
	 * invokeAndWait blocks until the dialog task has run. Returns the message so callers can chain
	 * it.
	 */
	public static String logError(String msg) {
		IxtaroCore.info("[ERROR]" + msg);
		if (ASWindow.instance != null) {
			// Present error.
			if (!SwingUtilities.isEventDispatchThread()) {
				try {
					SwingUtilities.invokeAndWait(new ErrorDialogTask(msg));
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				ASDialogs.showMessage(ASWindow.instance, msg);
			}
		}
		return msg;
	}

	/**
	 * Return currently active mode.
	 * 
	 * @return
	 */
	public static int getLoginMode() {
		return ASWindow.loginMode;
	}

	/**
	 * Set window mode.
	 * 
	 * @param mode
	 */
	public final void setMode(int mode) {
		// Setting the current mode again is a no-op. Otherwise the old mode is kept as
		// previousMode, which makes refreshView rebuild the main area, and ClientManager is asked
		// for an immediate update.
		IxtaroCore.debug("ASWindow::setMode("
				+ mode + ") was: " + ASWindow.loginMode);
		if (mode == ASWindow.loginMode) {
			return;
		}
		ASWindow.previousMode = ASWindow.loginMode;
		ASWindow.loginMode = mode;
		this.refreshView(true);
		// Make client manager update
		ClientManager.requestUpdate(0);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		final Object source = e
				.getSource();
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// In password mode Enter clicks Next at step 0 and Continue otherwise; in PIN mode it
		// clicks Continue. Escape in either login mode hides and disposes the window.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (ASWindow.loginMode == 1) {
				if (this.loginStep == 0) {
					this.changeButton.doClick();
					return;
				}
				this.continueButton.doClick();
				return;
			}
			if (ASWindow.loginMode == 2) {
				this.continueButton.doClick();
				return;
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE
				&& (ASWindow.loginMode == 1 || ASWindow.loginMode == 2)) {
			this.setVisible(false);
			this.dispose();
			return;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
		if (ASWindow.loginMode == 3) {
			int keyCode = e.getKeyCode();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The Change button validates and checks the username at step 0, and at any other step
			// returns to username entry.
			if (e.getSource() == this.changeButton) {
				this.loginMessageBar.clear();
				if (this.loginStep == 0) {
					// Verify username is somehow correct
					final String u = this.usernameField.getText();
					// Usernames shorter than 4 characters are rejected before any registry call.
					// Longer ones are checked by VerifyUsernameTask while the button shows busy.
					if (u.length() < 4) {
						this.loginMessageBar
						.showMessage(20,
								"Please enter a valid syncbay username (E-mail)!");
						return;
					}
					this.changeButton.runBusy(new VerifyUsernameTask(this));
					return;
				}
				// Back to username input.
				this.applyLoginStep(0);
				// Emptying the combo makes the next step-1 call fetch workspaces again;
				// ChangeUsernameTask then runs on the event thread.
				this.domainCombo.removeAllItems();
				SwingUtilities.invokeLater(new ChangeUsernameTask(this));
				return;
			}
			if (e.getSource() == this.continueButton) {
				String iden = null;
				int pin = -1;
				// In PIN mode the text must trim to exactly 6 characters and parse as an int. Each
				// failure marks the field red, shows a message and refocuses it: '12345' fails the
				// length test and 'abc123' fails parsing.
				if (ASWindow.loginMode == 2) {
					// Pin-code flow.
					this.pinField.setBorder(BorderFactory.createEmptyBorder(15,
							15, 15, 15));
					this.pinMessageBar.clear();
					String spin = this.pinField.getText();
					if (spin == null || spin.trim().length() != 6) {
						this.pinField.setBorder(BorderFactory
								.createLineBorder(Color.RED));
						this.pinMessageBar
						.showMessage(30,
								"Please enter a six(6) digit PIN number!");
						this.refreshView(false);
						SwingUtilities.invokeLater(new PinFocusTask(this));
						return;
					}
					try {
						pin = Integer.parseInt(spin);
					} catch (Exception ce) {
						this.pinField.setBorder(BorderFactory
								.createLineBorder(Color.RED));
						this.pinMessageBar
						.showMessage(30,
								"Please enter a valid six(6) digit PIN number!");
						this.refreshView(false);
						SwingUtilities.invokeLater(new InvalidPinFocusTask(this));
						return;
					}
				} else {
					// Regular authentication with username and password.
					iden = this.usernameField.getText();
					instance.mainMessageBar.clear();
					this.usernamePanel.setBorder(null);
					this.loginMessageBar.clear();
					this.passwordPanel.setBorder(null);
					this.passwordMessageBar.clear();
					// In password mode, usernames under 4 characters send the form back to step 0.
					// An empty password is refused only at step 2, because step 3 has no field.
					if (iden.length() < 4) {
						this.passwordMessageBar.showMessage(30,
								"Please enter a valid syncbay username (Email)!");
						this.usernamePanel
						.setBorder(BorderFactory
								.createLineBorder(Color.RED));
						this.applyLoginStep(0);
						SwingUtilities.invokeLater(new UsernameFocusTask(this));
						return;
					}
					if (this.loginStep == 2 && this.passwordField.getPassword().length <= 0) {
						// Missing password
						this.passwordMessageBar
						.showMessage(30,
								"Please enter a valid syncbay password!");
						this.passwordPanel
						.setBorder(BorderFactory
								.createLineBorder(Color.RED));
						SwingUtilities.invokeLater(new PasswordFocusTask(this));
						return;
					}
				}
				// Final copies for LoginTask. pin stays -1 and iden stays null for whichever mode
				// is not in use.
				final int PIN = pin;
				final String IDEN = iden;
				// While LoginTask runs under runBusy, the button shows 'Authenticating' in dim,
				// smaller text and Change is hidden.
				this.continueButton.setText("Authenticating");
				if (this.changeButton != null) {
					this.changeButton.setVisible(false);
				}
				this.continueButton.setForeground(ASWindow.colorTextDim);
				ASWindow.applyFont((Component) this.continueButton, (String) null,
						Font.PLAIN, -3);
				this.continueButton.runBusy(new LoginTask(this, PIN, IDEN));
				return;
			}
			// Power toggling runs in PowerToggleTask while the button shows busy.
			if (e.getSource() == this.powerButton) {
				// Turn client on/off
				this.powerButton.runBusy(new PowerToggleTask(this));
				return;
			}
			if (e.getSource() == this.adminButton) {
				// Plain users are refused; others get the admin page opened in the browser with a
				// one-time token in the query.
				if (IxtaroCore.isUser()) {
					ASDialogs
					.showMessage(ASWindow.instance,
							"Only employees and admins can do this!");
					return;
				}
				String url = IxtaroCore.getWebUrl() + "/admin?otbt="
						+ IxtaroCore.getOneTimeToken();
				IxtaroCore.openBrowser(url);
				return;
			}
			if (e.getSource() == this.downloadSpeedLabel || e.getSource() == this.uploadSpeedLabel) {
				this.mainMessageBar
				.showMessage(
						10,
						"In a not too future version you will be able to see the recent 24h bandwidth utiliziation graphs here...");
				return;
			}
			if (e.getSource() == this.userButton) {
				// Settings open only in mode 3; clicks in other modes do nothing.
				if (ASWindow.loginMode == 3) {
					new SettingsDialog();
				}
				return;
			}
			if (e.getSource() != this.logoutButton) {
				return;
			}
			// Every source other than logoutButton was handled or ignored above, so this is the
			// logout path.
			ASWindow.confirmAndClose();
		} catch (Exception ce) {
			// Any exception from a handler is logged and not rethrown.
			IxtaroCore.logException(ce);
		}
	}

	/**
	 * Lightens color passed, not above 255 for any component.
	 * 
	 * @param c
	 *            Color to lighten
	 * @param v
	 *            Value to add to red, blue and green components.
	 * @return The new, lighter color.
	 */
	public static Color lighten(Color c, int v) {
		// Each channel gains v, capped at 255: (200,100,50) with 80 gives (255,180,130).
		int maxR = Math.min(255, c.getRed() + v);
		int maxG = Math.min(255, c.getGreen() + v);
		int maxB = Math.min(255, c.getBlue() + v);
		return new Color(maxR, maxG, maxB);
	}

	private static Color darken(Color c, int v) {
		// Each channel loses v, floored at 0: (100,150,200) with 110 gives (0,40,90).
		int minR = Math.max(0, c.getRed() - v);
		int minG = Math.max(0, c.getGreen() - v);
		int minB = Math.max(0, c.getBlue() - v);
		return new Color(minR, minG, minB);
	}

	public static Color shade(Color c, double v) {
		int newR = Math.max(0, (int) (c.getRed() * .25));
		int newG = Math.max(0, (int) (c.getGreen() * .25));
		int newB = Math.max(0, (int) (c.getBlue() * .25));
		return new Color(newR, newG, newB);
	}

	/*
	 * ClientCallback methods
	 */
	@Override
	public final JSONObject whatToFetch() {
		// A request is built only when a user is set in the core or a background client session
		// exists. It names the core's domain, or else the client's; otherwise the method returns
		// null.
		JSONObject req = null;
		if (IxtaroCore.getUsername() != null
				|| ClientManager.hasBackgroundSession()) {
			req = new JSONObject();
			req.put(
					"organization",
					IxtaroCore.getDomain() != null ? IxtaroCore
							.getDomain()
							: ClientManager.getDomain());
			// A negative tag is replaced by a random one in 0..99999998. onClientData drops
			// replies carrying another tag, and refreshView resets the tag to -1 on each mode
			// change.
			if (ASWindow.sessionTag < 0) {
				Random generator = new Random();
				ASWindow.sessionTag = generator.nextInt(99999999);
			}
			req.put("tag", ASWindow.sessionTag);
		}
		// In mode 3 with a user, req is already non-null from the first block. An expanded submit
		// panel that needs endpoints asks for sources and destinations, and the client panel adds
		// its own parameters.
		if (IxtaroCore.getUsername() != null
				&& ASWindow.loginMode == 3) {
			if (this.submitPanel != null) {
				SubmitPanel panel = this.submitPanel;
				JSONObject request = req;
				if (!panel.isMinimized() && panel.needsEndpoints()) {
					request.put("sources", Boolean.TRUE);
					request.put("destinations", Boolean.TRUE);
				}
			}
			if (this.clientPanel != null) {
				this.clientPanel.addFetchParameters(req);
			}
		}
		if (req != null && IxtaroCore.isDebug()) {
			IxtaroCore
			.debug("ASWindow::whatToFetch() tag: "
					+ ASWindow.sessionTag);
		}
		return req;
	}

	@Override
	public final int fetchInterval() {
		// Client view mode 5 in mode 3 gives 20, and every other state gives 2; the caller decides
		// the unit.
		if (ASWindow.loginMode == 3 && this.clientPanel != null) {
			if (this.clientPanel.getViewMode() == 5) {
				return 20;
			}
		}
		// Default interval.
		return 2;
	}

	@Override
	public final void onClientData(JSONObject json2, int version) {
		if (IxtaroCore.isDebug()) {
			IxtaroCore
			.debug("ASWindow::onClientData(..,"
					+ version
					+ ") tag: "
					+ IxtaroCore
					.getInt(json2, "tag")
					+ "("
					+ ASWindow.sessionTag
					+ ")");
		}
		// A null payload skips all caching and only leads to the view refresh at the end.
		if (json2 != null) {
			// Remember organisations fetched, to be able to resolve names and
			// other details.
			IxtaroCore.syncCheckpoint();
			try {
				synchronized (ASWindow.syncLock) {
					IxtaroCore.syncCheckpoint();
					// Replies for another tag are dropped inside the lock and no refresh follows.
					// While the tag is -1 every reply is accepted.
					if (ASWindow.sessionTag >= 0
							&& IxtaroCore.getInt(json2,
									"tag") != ASWindow.sessionTag) {
						// Just do not use this data version.
						IxtaroCore
						.debug("ASWindow::onClientData(..) IGNORING, tag mismatch! ("
								+ IxtaroCore.getInt(
										json2, "tag") + "<>"
										+ ASWindow.sessionTag + ")");
						return;
					}
					// initialFlag becomes true only for the first accepted list; refreshView sets
					// it false after drawing mode 3.
					ASWindow.initialFlag = ASWindow.organizations == null;
					ASWindow.organizations = null;
					if (json2 != null) {
						String clearance = IxtaroCore
								.getString(json2, "clearance");
						JSONObject permissions = (JSONObject) json2
								.get("permissions");
						// Without an explicit clearance, the highest permission flag wins:
						// cloudadmin, then admin, employee, user. A changed clearance is applied
						// later on the event thread.
						if (clearance == null) {
							if (IxtaroCore.getBoolean(permissions,
									"cloudadmin")) {
								clearance = "cloudadmin";
							} else if (IxtaroCore.getBoolean(permissions,
									"admin")) {
								clearance = "admin";
							} else if (IxtaroCore.getBoolean(permissions,
									"employee")) {
								clearance = "employee";
							} else if (IxtaroCore.getBoolean(permissions,
									"user")) {
								clearance = "user";
							}
						}
						if (!IxtaroCore.getClearance().equalsIgnoreCase(clearance)) {
							SwingUtilities.invokeLater(new ClearanceUpdateTask(this, clearance));
						}
						// The workspace list is rebuilt from permissions.organizations. An entry
						// that fails to parse is logged and skipped, so the list can be shorter
						// than the JSON array.
						ASWindow.organizations = new ArrayList();
						final ArrayList orgs;
						if ((orgs = (ArrayList) permissions.get("organizations")) != null) {
							for (int i = 0; i < orgs.size(); i++) {
								try {
									ASWindow.organizations
									.add(new Workspace(
											(JSONObject) orgs
											.get(i)));
								} catch (Exception ce) {
									IxtaroCore.logException(ce);
									IxtaroCore
									.warn("Workspace JSON causing exception: "
											+ orgs.get(i));
								}
							}
						}
						// Issues combine into one newline-joined message. Type starts at 15; any
						// level 30 sets 30, and a level 20 sets 20 only while type is still 15, so
						// levels [20, 30] and [30, 20] both end at 30. Level 10 issues are skipped
						// for users who are neither employee nor admin.
						String msg = "";
						// Collect issues reported in response
						int type = 15;
						if (json2.containsKey("issues")) {
							for (JSONObject issueJson : (ArrayList<JSONObject>) json2.get("issues")) {
								IssueInfo issue = new IssueInfo(issueJson);
								if (issue.level == 10) {
									if (!IxtaroCore.isEmployee()
											&& !IxtaroCore.isAdmin()) {
										// Only employees and admins see these
										// issues
										continue;
									}
								} else if (issue.level == 30) {
									type = 30;
								} else if (issue.level == 20 && type == 15) {
									type = 20;
								}
								msg += (msg.length() > 0 ? "\n" : "") + issue.message;
							}
						}
						// With no messages left, an already visible top bar is hidden.
						if (msg.length() > 0) {
							this.topMessageBar.showMessage(type, msg);
						} else {
							if (this.topMessageBar.isVisible()) {
								this.topMessageBar.setVisible(false);
							}
						}
						// Save or reset render process info
						if (json2.containsKey("process") && !IxtaroCore.isUser()) {
							// Kept only for non-user clearances and only when the reply has a
							// process; otherwise the cached process is cleared.
							ASWindow.renderProcess = IxtaroCore.getObject(json2,
									"process");
						} else {
							ASWindow.renderProcess = null;
						}
						ASWindow.serverStatus = IxtaroCore.getString(json2, "server_status");
					}
				}
			} finally {
				IxtaroCore.syncCheckpoint();
			}
			// The panels get the data after the lock is released, and only in mode 3.
			if (json2 != null && ASWindow.loginMode == 3) {
				if (this.submitPanel != null) {
					this.submitPanel.onData(json2);
				}
				if (this.clientPanel != null) {
					this.clientPanel.onData(json2);
				}
			}
		}
		// Skipped while refreshView is already running, so a refresh in progress is not re-entered
		// from this path.
		if (!ASWindow.updatingFlag) {
			this.refreshView(false);
		}
	}

	@Override
	public final void onConnectionChanged(boolean connected) {
		// Handled on the event thread by ConnectionChangedTask.
		SwingUtilities.invokeLater(new ConnectionChangedTask(this, connected));
	}

	@Override
	public final void onLoggedOut() {
		// Cleanup is queued, while the switch to password login runs now; the refreshView inside
		// setMode moves itself to the event thread when needed.
		SwingUtilities.invokeLater(new LoggedOutTask(this));
		this.setMode(1);
	}

	@Override
	public final void onNeedsUpdate(boolean silent) {
		// Silent updates go straight to MandatoryUpdateTask. Otherwise the prompt appears only for
		// a revision newer than the one stored under update-prompted-version: stored 120 with
		// latest 118 returns, stored 118 with latest 120 prompts.
		if (silent) {
			SwingUtilities.invokeLater(new MandatoryUpdateTask(this));
			return;
		}
		// Skip if user already was asked about this or a later revision.
		String prev_skipped_revision = IxtaroCore
				.getPreference("update-prompted-version");
		long n_prev_skipped_revision = IxtaroCore
				.parseRevision(prev_skipped_revision);
		long n_update_revision = IxtaroCore
				.parseRevision(ClientManager.latestRevision);
		if (IxtaroCore.isDebug()) {
			IxtaroCore
			.debug("onNeedsUpdate("
					+ silent
					+ "); prev_skipped_revision: '"
					+ prev_skipped_revision
					+ "', n_prev_skipped_revision: '"
					+ n_prev_skipped_revision
					+ "', n_cur_revision: '"
					+ n_update_revision + "'");
		}
		if (n_prev_skipped_revision >= n_update_revision) {
			return;
		}
		SwingUtilities.invokeLater(new UpdatePromptTask(this));
	}

	@Override
	public final void onAlert(String msg, boolean log) {
		// Hide main window should we have one
		if (ASWindow.getInstance() != null) {
			ASWindow.getInstance().setVisible(false);
		}
		// The window was hidden just above; the alert itself is shown later on the event thread.
		SwingUtilities.invokeLater(new AlertTask(this, msg));
	}

	@Override
	public final boolean isRecentlyConnected() {
		// Reads lastConnected from the static instance, not this. It returns true when that time
		// lies less than one minute in the past, so a connection at 10:00:30 keeps it true until
		// 10:01:30.
		if (ASWindow.instance != null) {
			// Connected within the last minute.
			boolean res = false;
			ASWindow window = ASWindow.instance;
			if (window.lastConnected != null) {
				Calendar c1 = Calendar.getInstance();
				c1.setTime(window.lastConnected);
				c1.add(Calendar.MINUTE, 1);
				res = new Date().before(c1.getTime());
			}
			if (res) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add a label that may have explicit icon, centered in the panel, opaque.
	 * 
	 * @param p
	 *            Panel to embed the label in.
	 * @param text
	 *            Text of label
	 * @param icon
	 *            Icon, can be null
	 * @param highLight
	 *            If true sets border colour background and highlights the label.
	 * @return ASLabel instance
	 */
	public static ASLabel createLogoLabel(ASPanel p, String text, ImageIcon icon, boolean highLight) {
		// Centres the label in a 3 x 3 grid. The side columns weigh 50 against 1 for the middle,
		// and the top row weighs 40 against 60 for the bottom, so spare height puts the label a
		// little above centre.
		ASLabel label = new ASLabel(text, icon);
		label.setOpaque(true);
		if (highLight) {
			label.setBackground(ASWindow.colorBorderLight);
			label.setHighlighted(true);
		}
		p.setLayout(new GridBagLayout());
		GridBagConstraints c = ASWindow.newConstraints();
		// Top row fillers
		c.weightx = 50;
		c.weighty = 40;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = 1;
		c.weighty = 40;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = 50;
		c.weighty = 40;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);
		// Middle left
		c.weightx = 50;
		c.weighty = 1;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		// Main centered column
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 1;
		p.add(label, c);
		// Middle right
		c.weightx = 50;
		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);
		// Bottom row fillers
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 50;
		c.weighty = 60;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = 1;
		c.weighty = 60;
		c.gridwidth = 1;
		p.add(new JLabel(), c);
		c.weightx = 50;
		c.weighty = 60;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);
		return label;
	}

	/**
	 * Acts only on a split view, where currentView is the JSplitPane. A minimised submit panel
	 * pins the divider at its minimised height with weight 0, and a minimised client panel pins it
	 * that far above the bottom with weight 1. Both pinned cases disable dragging; otherwise
	 * dragging is enabled and the divider is reset.
	 */
	private void updateSplitDivider(boolean save) {
		if (!ASWindow.isSplitActive()) {
			return;
		}
		BasicSplitPaneDivider divider = ((BasicSplitPaneUI) ((JSplitPane) this.currentView)
				.getUI()).getDivider();
		if (this.submitPanel.isMinimized()) {
			((JSplitPane) this.currentView).setResizeWeight(0.0);
			((JSplitPane) this.currentView).setDividerLocation(this.submitPanel
					.minimizedHeight());
			divider.setEnabled(false);
		} else if (this.clientPanel.isMinimized()) {
			((JSplitPane) this.currentView).setResizeWeight(1.0);
			((JSplitPane) this.currentView)
			.setDividerLocation(this.currentView.getHeight()
					- this.clientPanel.minimizedHeight());
			divider.setEnabled(false);
		} else {
			// Restore
			divider.setEnabled(true);
			this.restoreSplitDivider();
		}
		// save persists the submit panel's visibility and asks ClientManager for an update.
		if (save) {
			IxtaroCore.setPreference("submit-visibility",
					"" + this.submitPanel.getVisibility());
			// Force update
			ClientManager.requestUpdate(0);
		}
	}

	/**
	 * Weight 1 gives resize changes to the top panel, and the double overload places the divider
	 * at 70% of the pane's size.
	 */
	public final void restoreSplitDivider() {
		if (!ASWindow.isSplitActive()) {
			return;
		}
		((JSplitPane) this.currentView).setResizeWeight(1.0);
		((JSplitPane) this.currentView).setDividerLocation(0.7);
	}

	/**
	 * Redraws the window for the current state. On a mode change it first builds a new view. It
	 * then updates messages, header buttons, render info, speeds and usage bars from ClientManager
	 * and the cached data, always on the event thread.
	 */
	public final void refreshView(boolean forceUpdate) {
		IxtaroCore.isDebug();
		// Redispatch view build to the event dispatch thread if necessary..
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new RefreshViewTask(this, forceUpdate));
			return;
		}
		try {
			// updatingFlag stops onClientData from starting another refresh while this one runs.
			ASWindow.updatingFlag = true;
			this.mainMessageBar.clear();
			// The main area is rebuilt only in mode -1 or when loginMode differs from
			// previousMode, which setMode arranges and the end of this method resets.
			if (ASWindow.loginMode == -1
					|| ASWindow.loginMode != ASWindow.previousMode) {
				// Mode changed or first run.
				switch (ASWindow.loginMode) {
				// Initializing
				case -1:
					// The initializing view is a spinner and label centred in a new panel, with no
					// split or panels.
					this.currentView = new ASPanel();
					this.initLabel = ASWindow.createLogoLabel(
							(ASPanel) this.currentView, "Initializing...",
							ASWindow.spinnerIcon(false), true);
					this.initLabel.setForeground(ASWindow.colorTextDim);
					this.currentView.addKeyListener(this);
					this.splitPane = null;
					this.submitPanel = null;
					this.clientPanel = null;
					break;
				// Login and domain selection
				case 1:
				case 2: {
					// Sets a default job sort, by position ascending, when none has been chosen
					// yet.
					if (JobListSettings.sortField == null) {
						JobListSettings.sortField = "position";
						JobListSettings.sortAscending = true;
					}
					// The login card is centred in a 3 x 3 grid whose outer cells weigh 50 against
					// 1.
					this.currentView = new ASPanel(new GridBagLayout());
					this.currentView.setBorder(BorderFactory.createEmptyBorder());
					GridBagConstraints c = ASWindow.newConstraints();
					c.weighty = 50;
					// Top fillers
					c.weightx = 50;
					this.currentView.add(new JLabel(""), c);
					c.weightx = 1;
					this.currentView.add(new JLabel(""), c);
					c.weightx = 50;
					c.gridwidth = GridBagConstraints.REMAINDER;
					this.currentView.add(new JLabel(""), c);
					// Next row
					c.weighty = 1.0;
					c.gridwidth = 1;
					// Left filler
					c.weightx = 50;
					this.currentView.add(new JLabel(""), c);
					// Main panel
					c.weightx = 1.0;
					c.insets = new Insets(10, 10, 10, 10);
					this.currentView.add(this.buildLoginPanel(), c);
					// Right filler
					c.weightx = 50;
					c.gridwidth = GridBagConstraints.REMAINDER;
					this.currentView.add(new JLabel(""), c);
					// Last row
					c.weighty = 50;
					c.gridwidth = 1;
					c.gridheight = GridBagConstraints.REMAINDER;
					c.weightx = 50;
					this.currentView.add(new JLabel(""), c);
					c.weightx = 1.0;
					this.currentView.add(new JLabel(""), c);
					c.weightx = 50;
					c.gridwidth = GridBagConstraints.REMAINDER;
					this.currentView.add(new JLabel(""), c);
					this.currentView.addKeyListener(this);
					// We cannot display anything requiring user data while in
					// this mode.
					this.submitPanel = null;
					this.clientPanel = null;
					break;
				}
				case 3: {
					// A stored submit-visibility picks both panels' modes: 3 gives client mode 1,
					// 2 gives client mode 2, and anything else gives client mode 3. Without a
					// stored value, submit visibility is 1.
					int submitVisibility = 1;
					int clientMode = 3;
					int storedVisibility = -1;
					try {
						if ((storedVisibility = IxtaroCore.getIntPreference("submit-visibility")) != -1) {
							submitVisibility = storedVisibility;
						}
						if (submitVisibility == 3) {
							clientMode = 1;
						} else if (submitVisibility == 2) {
							clientMode = 2;
						}
					} catch (Throwable ce) {
						IxtaroCore.logThrowable(ce);
					}
					// Unless submit is disabled by environment or the user is an employee, both
					// panels share a vertical split. Otherwise only the client panel is shown, in
					// view mode 3.
					if (!IxtaroCore.isEnvSet("IXTARO_DISABLE_SUBMIT")
							&& !IxtaroCore.isEmployee()) {
						// Submit and client panels in one split view.
						this.splitPane = new ASSplitPane(
								JSplitPane.VERTICAL_SPLIT,
								this.submitPanel = new SubmitPanel(
										submitVisibility), this.clientPanel = new ClientPanel(
												clientMode));
						this.splitPane.setResizeWeight(1.0);
						this.splitPane.addPropertyChangeListener(
								"dividerLocation",
								new DividerLocationListener(this));
						this.currentView = this.splitPane;
					} else {
						this.currentView = this.clientPanel = new ClientPanel(
								clientMode);
						this.clientPanel.setViewMode(3);
					}
					// modeChanged makes the later part of this call queue SplitDividerTask and
					// refresh the submit panel.
					ASWindow.modeChanged = true;
					// Apply stored visibility
					if (storedVisibility != -1) {
						// A stored visibility is applied to the divider at once, without saving it
						// again.
						this.updateSplitDivider(false);
					}
					break;
				}
				default:
					this.currentView = new ASLabel("Unknown mode!");
				}
				// Update visibility, controllers.
				this.headerPanel.setVisible(!IxtaroCore
						.isEnvSet("IXTARO_DISABLE_HEADER")
						&& (ASWindow.loginMode == 3 || ClientManager
								.hasBackgroundSession()));
				// Replace main panel depending on current mode
				this.mainArea.removeAll();
				// The new view fills the whole main area with no insets.
				this.mainArea.setLayout(new GridBagLayout());
				GridBagConstraints c3 = ASWindow.newConstraints();
				c3.weightx = 100.0;
				c3.weighty = 100.0;
				c3.gridheight = GridBagConstraints.REMAINDER;
				c3.gridwidth = GridBagConstraints.REMAINDER;
				c3.insets = new Insets(0, 0, 0, 0);
				this.currentView.setOpaque(false);
				this.currentView.setBorder(BorderFactory.createEmptyBorder());
				this.mainArea.add(this.currentView, c3);
				// A new view starts a new fetch session. With -1, any reply is accepted until
				// whatToFetch draws a fresh tag.
				ASWindow.sessionTag = -1;
			}
			// Connection status message. In mode -1 before server info arrives it shows
			// initializing; when an earlier connection time exists it shows a lost-connection
			// warning; otherwise a check is queued for later.
			if (!ClientManager.connected) {
				if (IxtaroCore.getUsername() != null) {
					if (IxtaroCore.serverInfo == null) {
						if (ASWindow.loginMode == -1) {
							this.mainMessageBar.showMessage(10, "Initializing...");
						}
					} else if (ClientManager.lastConnected != null) {
						this.mainMessageBar
						.showMessage(20,
								"Connection to syncbay lost, check your Internet connectivity. (Last connected: "
										+ ClientManager.lastConnected + ")");
					} else {
						SwingUtilities.invokeLater(new ConnectionCheckTask(this));
					}
				}
			} else {
				this.mainMessageBar.clear();
			}
			// Outside mode 3, a background session means the login expired while the client keeps
			// running.
			if (ASWindow.loginMode != 3
					&& ClientManager.hasBackgroundSession()) {
				this.mainMessageBar
				.showMessage(20,
						"Your "
								+ ClientManager.getDomain()
								+ " syncbay session has expired. please login again. Client will be kept active in the background and proceed ongoing transfers.");
			}
			this.powerButton.setVisible(ASWindow.loginMode == 3
					|| ClientManager.hasBackgroundSession());
			this.adminButton.setVisible(IxtaroCore.getUsername() != null
					&& IxtaroCore.isAdmin());
			this.userButton.setVisible(ASWindow.loginMode == 3
					|| ClientManager.hasBackgroundSession());
			this.userButton.setText((ASWindow.loginMode == 3 ? IxtaroCore
					.getUsername() : ClientManager.getUsername())
					+ " ");
			IxtaroCore.syncCheckpoint();
			try {
				synchronized (ASWindow.syncLock) {
					IxtaroCore.syncCheckpoint();
					// Power stays disabled until the client status carries a status; a cached
					// server status then overrides the client's own.
					this.powerButton.setEnabled(false);
					if (ASWindow.organizations != null
							&& (ASWindow.loginMode == 3 || ClientManager
									.hasBackgroundSession())) {
						if (ClientManager.clientStatus != null
								&& ClientManager.clientStatus
								.containsKey("status")) {
							this.powerButton.setEnabled(true);
							String status = IxtaroCore
									.getString(ClientManager.clientStatus, "status");
							if (ASWindow.serverStatus != null) {
								status = ASWindow.serverStatus;
							}
							// online shows Enabled, disabled shows Disabled, and offline and
							// disabled-offline raise the error icon. Any other status leaves the
							// text empty and shows the off icon.
							boolean on = status.equals("online");
							int alertLevel = 0;
							String text = "";
							String type;
							// 'service' on Windows and 'daemon' elsewhere, used only in tooltips.
							type = IxtaroCore.getOS().equals("windows") ? "service" : "daemon";
							if (on) {
								this.powerButton
								.setToolTipText("syncbay is enabled on this computer - transfers/renders will run at full speed, click to disable.");
								text = "Enabled";
							} else if (status.equals("disabled")) {
								this.powerButton
								.setToolTipText("syncbay is DISABLED at this computer - no transfers/renders will run, click to enable again.");
								text = "Disabled";
							} else if (status.equals("offline")) {
								this.powerButton
								.setToolTipText("syncbay background "
										+ type
										+ " is not running, no render jobs will run. Try to restart the syncbay background "
										+ type + ", contact sysadmin if it does not work!");
								text = "Offline";
								alertLevel = 1;
							} else if (status.equals("disabled-offline")) {
								this.powerButton
								.setToolTipText("syncbay background "
										+ type
										+ " is not running and is DISABLED, no render jobs will run and if it goes online it will still be disabled. Click to enable and then try to restart the syncbay background "
										+ type + ", contact sysadmin if it does not work!");
								text = "Disabled & Offline";
								alertLevel = 1;
							}
							// A positive speed limit in MB/s is appended as bytes per second: 2.0
							// becomes 2 * 1024 * 1024 = 2097152 bytes, formatted by formatBytes.
							if (on
									&& ClientManager.clientStatus
									.containsKey("speedlimit")
									&& ClientManager.clientStatus
									.get("speedlimit") != null) {
								double limit = (Double) ClientManager.clientStatus
										.get("speedlimit");
								if (0.0 < limit) {
									text += " @ " + IxtaroCore.formatBytes((long) (limit * 1024.0 * 1024.0)) + "/s";
								}
							}
							this.powerButton.setFont(new Font(this.powerButton.getFont().getFamily(),
									on ? Font.BOLD : Font.PLAIN, this.powerButton.getFont().getSize()));
							// The icon is switch_error for an alert, else switch_on or switch_off;
							// the rollover uses the same image.
							this.powerButton.setIcon(ASWindow.iconNamed(
									"switch_" + (alertLevel != 0 ? "error" : on ? "on" : "off"), ".png"));
							this.powerButton.setRolloverIcon(ASWindow.iconNamed(
									"switch_" + (alertLevel != 0 ? "error" : on ? "on" : "off"), ".png"));
						}
					}
					if (ASWindow.organizations != null && ASWindow.loginMode == 3) {
						JSONObject p;
						// The render info label shows the process app's code, with the user and
						// process code in the tooltip.
						if (ASWindow.renderProcess != null) {
							String d;
							JSONObject app = IxtaroCore.getObject(
									p = ASWindow.renderProcess, "app");
							d = IxtaroCore.getString(app, "code");
							String pn = IxtaroCore
									.getString(p, "code");
							this.renderInfoLabel.setText(d);
							this.renderInfoLabel
							.setToolTipText("<html><u>Rendering process info:</u><br>User: "
									+ IxtaroCore.getString(
											p, "user_hr")
											+ "<br>Details: "
											+ pn
											+ "<br><br>" + "</html>");
							this.renderInfoLabel.setVisible(true);
						} else {
							this.renderInfoLabel.setVisible(false);
						}
						this.userButton.setEnabled(true);
						// After a mode change the divider is placed later by SplitDividerTask.
						// Otherwise minimised panels are pinned again if the divider has drifted.
						if (ASWindow.modeChanged) {
							SwingUtilities.invokeLater(new SplitDividerTask(this));
						} else if (this.submitPanel != null && this.currentView != null) {
							// Keep minimized panels at their size
							if (this.submitPanel.isMinimized() && ((JSplitPane) this.currentView)
									.getDividerLocation() != this.submitPanel.minimizedHeight()) {
								((JSplitPane) this.currentView).setResizeWeight(0.0);
								((JSplitPane) this.currentView)
								.setDividerLocation(this.submitPanel.minimizedHeight());
							} else if (this.clientPanel.isMinimized()
									&& ((JSplitPane) this.currentView)
									.getDividerLocation() != this.currentView
									.getHeight() - this.clientPanel.minimizedHeight()) {
								((JSplitPane) this.currentView).setResizeWeight(1.0);
								((JSplitPane) this.currentView)
								.setDividerLocation(this.currentView.getHeight()
										 - this.clientPanel.minimizedHeight());
							}
						}
						// Update submission panel
						if (this.submitPanel != null && (forceUpdate || ASWindow.modeChanged)) {
							// Reached only when forced or after a mode change; the client panel
							// below refreshes on every call.
							this.submitPanel
							.refresh();
						}
						if (this.clientPanel != null) {
							this.clientPanel
							.refresh();
						}
						ASWindow.modeChanged = false;
						ASWindow.initialFlag = false;
					} else if (!ClientManager.hasBackgroundSession()) {
						// No organisations yet and no background session: ask ClientManager for an
						// update now.
						ClientManager.requestUpdate(0);
					}
				}
			} finally {
				IxtaroCore.syncCheckpoint();
			}
			if (ClientManager.metrics != null) {
				// The icon colour follows the text from the previous call, so it lags one refresh.
				// The first positive speed leaves the icon as it is, and a second positive call
				// turns it blue-slate. After the speed falls to zero, it turns plain on the second
				// zero call. 12.34 MB/s reads '12.3 MB/s', and zero hides the label.
				boolean gotSpeedPreviously = this.downloadSpeedLabel.getText().length() > 0;
				String sDown = 0.0 < ClientManager.metrics.downloadSpeed ? ("<html>"
						+ new DecimalFormat("#####.#")
						.format(ClientManager.metrics.downloadSpeed) + " <small>MB/s</small></html>")
						: "";
				if (!this.downloadSpeedLabel.getText().equals(sDown)) {
					this.downloadSpeedLabel.setText(sDown);
				}
				this.downloadSpeedLabel.setVisible(0.0 < ClientManager.metrics.downloadSpeed);
				if (0.0 < ClientManager.metrics.downloadSpeed
						&& gotSpeedPreviously) {
					this.downloadSpeedLabel.setIcon(ASWindow.plainLabel("arrow_downward",
							ASWindow.colorBlueSlate));
				} else if (0.0 == ClientManager.metrics.downloadSpeed
						&& !gotSpeedPreviously) {
					this.downloadSpeedLabel.setIcon(ASWindow.plainLabel("arrow_downward"));
				}
				this.downloadSpeedLabel
				.setForeground(0.0 < ClientManager.metrics.downloadSpeed ? ASWindow.colorTextMuted
						: ASWindow.colorTextDim);
				gotSpeedPreviously = this.uploadSpeedLabel.getText().length() > 0;
				String sUp = 0.0 < ClientManager.metrics.uploadSpeed ? ("<html>"
						+ new DecimalFormat("#####.#")
						.format(ClientManager.metrics.uploadSpeed) + " <small>MB/s</small></html>")
						: "";
				if (!this.uploadSpeedLabel.getText().equals(sUp)) {
					this.uploadSpeedLabel.setText(sUp);
				}
				this.uploadSpeedLabel
				.setVisible(0.0 < ClientManager.metrics.uploadSpeed);
				if (0.0 < ClientManager.metrics.uploadSpeed
						&& gotSpeedPreviously) {
					this.uploadSpeedLabel.setIcon(ASWindow.plainLabel("arrow_upward",
							ASWindow.colorBlueSlate));
				} else if (0.0 == ClientManager.metrics.uploadSpeed
						&& !gotSpeedPreviously) {
					this.uploadSpeedLabel.setIcon(ASWindow.plainLabel("arrow_upward"));
				}
				this.uploadSpeedLabel
				.setForeground(0.0 < ClientManager.metrics.uploadSpeed ? ASWindow.colorTextMuted
						: ASWindow.colorTextDim);
				// And render node usage metrics.
				if (ASWindow.getWorkspace() != null
						&& ASWindow.getWorkspace().showMetrics) {
					// Usage bars appear only when the current workspace has showMetrics. The CPU
					// bar value truncates, so 37.8 shows as 37 while the text reads '37.8%'.
					this.cpuBar.setValue((int) ClientManager.metrics.cpuUsage);
					this.cpuBar
					.setString(new DecimalFormat("###.#")
							.format(Math.max(
									0.0,
									ClientManager.metrics.cpuUsage))
									+ "%");
					this.cpuBar.setVisible(true);
					this.memoryBar
					.setValue((int) ClientManager.metrics.memoryUsage);
					// Memory text reads used over total, where used is total minus free, formatted
					// relative to total.
					String total = IxtaroCore.formatBytes(ClientManager.metrics.memoryTotal);
					this.memoryBar.setString(IxtaroCore.formatBytes(
							ClientManager.metrics.memoryTotal
							- ClientManager.metrics.memoryFree, total)
							+ "/" + total);
					this.memoryBar.setVisible(true);
				}
			}
			// The title follows the mode and the workspace name.
			this.setTitle(this.getTitle());
			// Marks the mode as drawn so the next call skips the rebuild.
			ASWindow.previousMode = ASWindow.loginMode;
		} finally {
			// Validation of currently build main panel and reset.
			this.revalidateViews();
			// Runs in finally together with the revalidation above, even when a step throws, so
			// onClientData can refresh again.
			ASWindow.updatingFlag = false;
		}
	}

	/**
	 * Invalidates and repaints the view, then validates and repaints the main area and content
	 * pane so layout changes show.
	 */
	public final void revalidateViews() {
		if (this.currentView != null) {
			this.currentView.invalidate();
			this.currentView.repaint();
		}
		this.mainArea.validate();
		this.mainArea.repaint();
		this.getContentPane().validate();
		this.getContentPane().repaint();
		if (IxtaroCore.isDevMode()) {
			System.out.print("(I-main)");
		}
	}

	public final boolean isGlassPaneActive() {
		if (this.glassPane != null) {
			return true;
		}
		return false;
	}

	/**
	 * Show or hide the overlay glass pane.
	 *
	 * @param show
	 *            To show or hide
	 */
	public final void setGlassPaneVisible(boolean show) {
		// Showing keeps the frame's original glass pane and installs a visible GlassPanel; hiding
		// puts the original back. A repeated show or hide call does nothing.
		if (show) {
			if (!this.isGlassPaneActive()) {
				this.glassPane = (JComponent) this.getGlassPane();
				ASPanel glass = new GlassPanel(this);
				this.setGlassPane(glass);
				glass.setVisible(true);
				return;
			}
		} else if (this.isGlassPaneActive()) {
			// Put original glass pane back
			this.setGlassPane(this.glassPane);
			this.glassPane = null;
		}
	}

	/**
	 * Returns the submit panel when given the client panel, otherwise the client panel.
	 * 
	 * @param panel
	 * @return
	 */
	public final ViewPanel otherPanel(ViewPanel panel) {
		// Any panel other than clientPanel, including null, yields clientPanel.
		if (panel == this.clientPanel) {
			return this.submitPanel;
		}
		return this.clientPanel;
	}

	public static void showMessage(final String title, final String msg, final String detail) {
		// Shown later on the event thread, so it can be called from any thread.
		SwingUtilities.invokeLater(new MessageDialogTask(title, msg, detail));
	}

	public static boolean checkResponse(JSONObject json, String failMessage, String title) {
		return ASWindow.checkResponse(json, failMessage, title, false, null);
	}

	public static boolean checkResponse(JSONObject json, String failMessage, String title, Window owner) {
		return ASWindow.checkResponse(json, failMessage, title, false, owner);
	}

	/**
	 * Shows the message of a failed response, in the main message bar or in a dialog.
	 *
	 * @return true if the response carries no message.
	 */
	private static boolean checkResponse(JSONObject json, String failMessage, String title, boolean inlineMessageBar, Window owner) {
		// Returns false for a null reply or for one carrying a message. Plain users see message_hr
		// when present and non-empty, and others see message. The text shows inline in the main
		// message bar, or as a dialog owned by owner or by the main window.
		if (json == null) {
			return false;
		}
		String message = null;
		if (IxtaroCore.isUser() && json.containsKey("message_hr")) {
			// Plain users get the human readable message.
			message = IxtaroCore.getString(json, "message_hr");
		}
		if ((message == null || message.length() == 0) && json.containsKey("message")) {
			message = IxtaroCore.getString(json, "message");
		}
		if (message != null) {
			IxtaroCore.warn(failMessage + " Details: " + message);
			if (inlineMessageBar) {
				ASWindow.instance.mainMessageBar
						.showMessage(20, failMessage + "'! Details: ".concat(String.valueOf(message)));
			} else {
				ASDialogs.showMessage(owner != null ? owner : ASWindow.instance,
						failMessage + "'! Details: ".concat(String.valueOf(message)), title, 2);
			}
			return false;
		}
		return true;
	}

	public static String formatError(Component parent, Exception ce) {
		// The stack trace is always returned; the dialog includes it only in dev mode.
		StringWriter sw = new StringWriter();
		ce.printStackTrace(new PrintWriter(sw));
		String text = sw.toString();
		ASDialogs.showMessage(parent,
				"An error occurred, please take a screenshot of the login window and send to syncbay support!"
						+ (IxtaroCore.isDevMode() ? "\n" + text : ""));
		return text;
	}

	/**
	 * Returns cached server status, from last update cycle.
	 *
	 * @return String Status
	 */
	public static String getServerStatus() {
		return ASWindow.serverStatus;
	}

	/**
	 * Initialize the app and show main login/user window.
	 * 
	 * @return Boolean Always true.
	 */
	public static boolean initialize() {
		// Installer check through the install4j registry for the install directory, using a fixed
		// path in dev mode. Any Exception or Error is logged, and installerMatched stays false.
		try {
			ApplicationRegistry.ApplicationInfo applicationInfo = ApplicationRegistry
					.getApplicationInfoByDir(new File(
							IxtaroCore.isDevMode() ? "/Applications/Ixtaro"
									: IxtaroCore.getInstallDir()));
			IxtaroCore.info(
					"syncbay installer ID: " + applicationInfo.getId());
			applicationInfo.getId();
			ASWindow.installerMatched = applicationInfo
					.getId().equalsIgnoreCase(
							"8676-3927-8865-0640");
		} catch (Exception ce) {
			IxtaroCore.warn("Could not get installer ID! Details: "
					+ ce);
		} catch (Error ce) {
			IxtaroCore.warn("An error occurred when getting installer ID! Details: "
					+ ce);
		}
		// Swing draws frame decorations itself, then the system look and feel is installed;
		// failures only print a stack trace.
		JFrame.setDefaultLookAndFeelDecorated(true);
		try {
			final String className = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (final UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		try {
			// Look-and-feel setup completes on the event thread before the window is scheduled.
			SwingUtilities.invokeAndWait(new LookAndFeelSetupTask());
		} catch (Exception ce) {
			IxtaroCore.logException(ce);
		}
		ASWindow.showWindowLater();
		return true;
	}

	private static void showWindowLater() {
		SwingUtilities.invokeLater(new ShowWindowTask());
	}

	public static void showWindow() {
		IxtaroCore.debug("ASTrayIcon::showWindow()");
		// Without a window, one is scheduled through ShowWindowTask. Otherwise the existing window
		// is restored from minimised and brought to front.
		if (ASWindow.instance == null) {
			ASWindow.showWindowLater();
			return;
		}
		ASWindow.instance.setExtendedState(JFrame.NORMAL);
		ASWindow.instance.toFront();
		ASWindow.instance.requestFocus();
	}

	public final void refreshAfterLogin() {
		SwingUtilities.invokeLater(new AfterLoginTask(this));
	}

	/**
	 * Hides and disposes the main window.
	 */
	public static void disposeWindow() {
		// Resetting loginMode to -1 makes the next setMode to any login mode a real change.
		if (ASWindow.instance != null) {
			ASWindow.instance.setVisible(false);
			ASWindow.instance.dispose();
			ASWindow.loginMode = -1;
		}
	}

	static void confirmAndClose() {
		// Asks in turn about active transfers, active jobs, serving a share and being the default
		// client, and declining any confirm stops the close. The window is disposed once the first
		// two questions pass. The share and client questions follow, then ClientManager shuts down
		// and the process exits.
		IxtaroCore.warn("Main window about to close, checking ongoing processes...");
		if (ClientManager.isRunning() && ClientManager.activeTransferCount() > 0
				&& ASDialogs
				.showConfirm(ASWindow.instance,
						"syncbay is transfering files, really interrupt thse and close app?",
						"Close", 2) != 0) {
			return;
		}
		if (ASWindow.hasActiveJobs
				&& ASDialogs
				.showConfirm(ASWindow.instance,
						"There are active jobs that require syncbay to be running until they have finished, really close app?",
						"Exit", 2) != 0) {
			return;
		}
		if (ASWindow.instance != null) {
			ASWindow.disposeWindow();
		}
		/*
		 * If we are serving a share or are the default client, confirm another time.
		 */
		boolean confirmedForServing = false;
		boolean confirmedForClient = false;
		if (IxtaroCore.clientConfig != null && IxtaroCore.clientConfig.containsKey("config")) {
			JSONObject config = (JSONObject) IxtaroCore.clientConfig
					.get("config");
			// Only the first type with a non-empty list counts. A non-empty server list asks about
			// serving a share, and the client list is checked only when server is absent or empty.
			for (String type : new String[] { "server", "client" }) {
				if (config.containsKey(type)
						&& ((ArrayList) config.get(type))
						.size() > 0) {
					if (type.equals("server")) {
						// Serving shares.
						confirmedForServing = true;
						break;
					}
					if (type.equals("client")) {
						confirmedForClient = true;
					}
					break;
				}
			}
		}
		if (confirmedForServing
				&& ASDialogs.showConfirm(
						instance,
						"We are serving a share, really close syncbay app?",
						"Exit", 2) != 0) {
			return;
		}
		if (confirmedForClient
				&& ASDialogs
				.showConfirm(ASWindow.instance,
						"We are the default client for receiving files, really close syncbay app?",
						"Exit", 2) != 0) {
			return;
		}
		// Unregister client listeners and stop polling.
		ClientManager.shutdown();
		IxtaroCore.exit(0);
	}

	/**
	 * Clears the static window reference.
	 */
	static void access$100(ASWindow window) {
		ASWindow.instance = null;
	}

	/**
	 * Runs only when no domain is set, asking the registry whether browser PIN login is available.
	 * On a plain success it stores the result's user_hr as username and workspace_code as domain
	 * and returns true. Unavailable, message or exception replies return false, with a bar message
	 * or a log entry.
	 */
	static boolean access$200() {
		boolean available = false;
		if (IxtaroCore.getDomain() == null) {
			JSONObject response = IxtaroCore.registryRequest("/pin/available", (JSONObject) null, (HashMap) null);
			IxtaroCore.debug("Registry pin available response: " + response);
			if (response != null) {
				if (response.containsKey("unavailable")) {
					ASWindow.instance.mainMessageBar.showMessage(20,
							"No browser aided PIN authentication available, falling back to username/password login...");
				} else if (response.containsKey("message")) {
					IxtaroCore.warn("Could not check if PIN is available? Details: "
							+ response.get("message"));
				} else if (response.containsKey("exception")) {
					IxtaroCore.error("A server error occured when checking if PIN is available ID! Details: "
							+ response.get("exception"));
				} else {
					available = true;
					JSONObject result = IxtaroCore.getObject(response, "result");
					IxtaroCore.setUsername(IxtaroCore.getString(result, "user_hr"));
					IxtaroCore.setDomain(IxtaroCore.getString(result, "workspace_code"));
				}
			}
		}
		return available;
	}

	/**
	 * Sets the domain, applies the login response when one is given, queues the post-login refresh
	 * and connects the client. Errors in applying or connecting are only logged.
	 */
	static void access$300(ASWindow window, JSONObject loginResponse, String domain) {
		IxtaroCore.debug("ASWindow::loggedIn(..," + domain + ")");
		IxtaroCore.setDomain(domain);
		if (loginResponse != null) {
			try {
				IxtaroCore.applyLogin(loginResponse);
			} catch (Exception ce) {
				IxtaroCore.logException(ce);
				IxtaroCore.error("An error occurred during intialisation! Detais: "
						+ ce.toString());
			}
		}
		window.refreshAfterLogin();
		try {
			ClientManager.connect(true);
		} catch (Exception ce) {
			IxtaroCore.logException(ce);
		}
	}

	/**
	 * Delegates to loadLogo, returning whether the logo download succeeded.
	 */
	static boolean access$400(ASWindow window, String ref, String org, ASLabel logoLabel) {
		return ASWindow.loadLogo(ref, org, logoLabel);
	}

	static void access$800(ASWindow window, boolean save) {
		window.updateSplitDivider(true);
	}
}
