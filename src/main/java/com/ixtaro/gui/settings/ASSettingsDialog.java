/*
 * Builds a modal, tabbed settings dialog whose controls read and write app, workspace and user
 * settings, and which calls the backend for profile data, API keys, the client site and share path
 * mappings. The constructor builds each tab with a create...Pane method, and those methods store
 * their controls in fields. One shared actionPerformed handles most of those controls by comparing
 * the event source. Unless its branch returns early, it ends by calling updateSettingsDialog,
 * which refreshes the site, autosave, scaling and proxy displays. Share mappings are drawn by
 * genPrefsSharepathsPanel as one inner ASShareConfigPanel per share, and storeSharePathsConfig
 * rebuilds the whole mapping list from those panels and sends it in one PUT.
 */
package com.ixtaro.gui.settings;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASChangePasswordDialog;
import com.ixtaro.gui.ASComputeDialog;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASProxyDialog;
import com.ixtaro.gui.ASSelectSiteDialog;
import com.ixtaro.gui.ASUpdateDialog;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.client.ASClientListWidget;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASHelpButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASShowWebpageDialog;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetContextListener;
import com.ixtaro.gui.view.ASWorkView;
import com.ixtaro.worker.host.ASHost;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Settings dialog that is its own ActionListener for most field-backed controls and its own
 * ItemListener for the scale combo box. Fields stay null for tabs or rows that the current role
 * does not build, and later code checks for this before touching them.
 */
public class ASSettingsDialog extends ASDialog implements ActionListener, ItemListener {

	private static final long serialVersionUID = 2167481105473604480L;
	/**
	 * Hidden at first; handlers call showNotification on it to confirm, inside the dialog, that a
	 * setting was saved.
	 */
	ASNotificationPanel l_notification;

	ASButton b_checkforupdates;
	ASButton b_goto_downloads;
	ASCheckBox cb_check_for_updates;

	ASCheckBox cb_goto_recent_browsed;
	ASCheckBox cb_append_files;

	ASCheckBox cb_show_full_paths;
	ASCheckBox cb_show_source_path;
	ASCheckBox cb_show_destination_path;
	ASCheckBox cb_append_fetch_browser_share_metrics;

	ASCheckBox cb_enable_local_share_cache;

	JRadioButton rb_submitter_standard;
	JRadioButton rb_submitter_advanced;

	JRadioButton rb_ixtaro_info_by_path;
	JRadioButton rb_ixtaro_info_by_user;

	ASCheckBox cb_auto_scaling;
	ASComboBox<String> cb_scale;
	ASButton b_clear_prefs;

	ASButton b_prefs_select_site;
	ASLabel l_prefs_site_info;
	ASTextField tf_prefs_site;
	JPanel p_site;

	JPanel p_prefs_autosave_header;
	JPanel p_prefs_rb_no_autosave;
	JPanel p_prefs_rb_autosave;
	JRadioButton rb_no_autosave;
	JRadioButton rb_autosave;
	ASPanel p_autosave;
	JTextField tf_folder_autosave;
	ASButton b_autosave_browse;

	ASPanel p_conf_sharepaths;

	/**
	 * Cached "result" object of the user profile request. While it is null, updateSettingsDialog
	 * fetches the profile again, and creating an API key resets it to null to force that.
	 */
	JSONObject prefs_data;

	ASClientListWidget p_clients;
	ASLabel l_proxy;

	ASAPIKeyListWidget p_apikeys;
	ASButton b_changepassword;
	ASButton b_visit_portal;
	ASButton b_generate_api_key;

	ASButton b_support;
	ASButton b_changelog;
	ASButton b_migration_notes;

	ASButton b_launch_ixtaro_com;

	ASButton b_conf_compute;
	ASButton b_open_api_docs;

	ASButton b_logout;
	ASButton b_close;

	@SuppressWarnings("unchecked")
	public ASSettingsDialog() {
		// The title joins the user code, workspace name and version; the trailing true makes the
		// dialog modal.
		super(ASWindow.getWindow(), "Settings for " + ASCommon.getUserCode() + " on " + ASCommon.getWorkspaceName() + " | v" + ASCommon.VERSION, true);
		ASCommon.debug("ASPrefsDialog()");

		this.setModal(true);
		// Starting from null makes the first updateSettingsDialog call fetch the profile from the
		// server.
		this.prefs_data = null;

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		p_content.setOpaque(true);
		p_content.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// The window decoration is applied with the same GridBagConstraints object that is used
		// for the rows added after it.
		this.wd = ASWindowDecoration.apply(this, p_content, c);

		l_notification = new ASNotificationPanel(p_content);
		l_notification.setVisible(false);
		p_content.add(l_notification, c);

		// The tab pane gets weight 100 in both directions, so it takes all extra space while the
		// separator and the button bar keep their preferred sizes.
		c.insets = new Insets(3, 1, 1, 1);

		c.weightx = 100;
		c.weighty = 100;

		ASTabbedPane tp_main;
		p_content.add(tp_main = new ASTabbedPane(), c);

		tp_main.addTab("App", ASGUI.getMatIcon("ixtaro"),
				createScrolledPane(createAppPane()));
		tp_main.addTab("Preferences", ASGUI.getMatIcon("check"),
				createScrolledPane(createPrefsPane()));

		// Support-role users get no share mappings tab. For them p_conf_sharepaths and p_clients
		// are never created, and storeSharePathsConfig and reloadClients are never reached.
		if (!ASCommon.supportRole()) {
			tp_main.addTab("Share mappings", ASGUI.getMatIcon("shared_folder"),
					createScrolledPane(createShareMappingsPane()));
		}
		tp_main.addTab("API", ASGUI.getMatIcon("code"), createScrolledPane(createAPIKeysPane()));

		tp_main.addTab("Auth", ASGUI.getMatIcon("vpn_key"),
				createScrolledPane(createAuthPane()));

		tp_main.addTab("Profile", ASGUI.getMatIcon("person"),
				createScrolledPane(createProfilePane()));

		tp_main.addTab("Config", ASGUI.getMatIcon("settings"),
				createScrolledPane(createConfigPane()));

		tp_main.addTab("Proxy", ASGUI.getMatIcon("merge_type"),
				createScrolledPane(createProxyPane()));

		// Weight goes back to 1 so the rows after the tab pane do not compete with it for height.
		c.weighty = 1;
		p_content.add(new ASSeparator());

		JPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c_buttons = ASGUI.createDefaultGridbagconstraints();

		// The button bar centres Done between two empty labels: the weights 50, 1 and 50 give
		// almost all spare width to the fillers.
		c_buttons.gridheight = GridBagConstraints.REMAINDER;

		c_buttons.weightx = 50;
		p_buttons.add(new ASLabel(), c_buttons);

		c_buttons.weightx = 1;
		p_buttons.add(b_close = new ASButton("Done", ASGUI.COLOR_CANCEL), c_buttons);
		b_close.addActionListener(this);

		c_buttons.weightx = 50;
		c_buttons.gridwidth = GridBagConstraints.REMAINDER;
		p_buttons.add(new ASLabel(), c_buttons);

		c.gridheight = GridBagConstraints.REMAINDER;

		p_content.add(p_buttons, c);

		// Queued on the event thread instead of called inline. It fills the site, autosave and
		// proxy displays and may block on the profile request.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateSettingsDialog();
			}
		});

		// Runs last because every tab and the button bar must already be in the content panel.
		this.placeAndShow(950, 650, true);
	}

	/**
	 * Wraps one tab in a borderless scroll pane with both scrollbars shown only when needed. The
	 * opaque viewport keeps the tab background in COLOR_BACKGROUND when the content is shorter
	 * than the view.
	 */
	private ASScrollPane createScrolledPane(JComponent comp) {
		ASScrollPane result = new ASScrollPane(comp,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		result.getViewport().setOpaque(true);
		result.getViewport().setBackground(ASGUI.COLOR_BACKGROUND);
		result.setBorder(BorderFactory.createEmptyBorder());
		return result;
	}

	/**
	 * Returns an empty form row that only draws a 1-pixel bottom line, used as a visual divider
	 * between groups of settings in a tab.
	 */
	private ASPanel createBorder() {
		ASPanel result = ASGUI.createFormPanel(new ASLabel(""));
		result.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
				ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		return result;
	}

	/**
	 * Builds the App tab: version label, a check-for-updates button, a download page button and
	 * the startup update-check checkbox.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createAppPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		// Height in pixels for both buttons in this tab.
		int ref_height = 32;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI.createFormPanel(
				new ASLabel("<html><h3>DESKTOP APP</h3></html>",
						ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		c.insets = new Insets(12, 5, 2, 5);
		// Appends " (Daemon)" to the version when the window's static daemon flag is set.
		p.add(new ASLabel("<html>Current version: <b>" + ASCommon.VERSION
				+ (ASWindow._is_daemon ? " (Daemon)" : "") + "</b></html>"), c);

		b_checkforupdates = new ASButton(1, " Check for updates",
				ASGUI.getMatIcon("system_update_alt"));
		ASGUI.setComponentDimensions(b_checkforupdates, 250, ref_height);

		// createPrefsButtonPanel registers this dialog as the button's listener, so the click
		// lands in actionPerformed, where it disposes this dialog and opens the update dialog.
		p.add(createPrefsButtonPanel(b_checkforupdates,
				"Make sure you run the latest version with bug fixes and features."),
				c);

		// Mutates the Insets object set just above. GridBagLayout copies the constraints on each
		// add, so the rows already added keep the old top inset.
		c.insets.top = 20;
		b_goto_downloads = new ASButton(1, " App download page",
				ASGUI.getMatIcon("open_in_new"));
		ASGUI.setComponentDimensions(b_goto_downloads, 250, ref_height);

		p.add(createPrefsButtonPanel(b_goto_downloads,
				"Go to app download page."), c);

		p.add(createBorder(), c);

		// Shows the inverse of the stored "skip-update-check" flag. With no stored value the
		// default false leaves the box checked, and actionPerformed writes the inverse back.
		p.add(cb_check_for_updates = new ASCheckBox(
				"Check for updates on startup",
				!ASGUI.getBoolSetting("skip-update-check", false)), c);
		cb_check_for_updates.addActionListener(this);

		// Trailing filler with weighty 100 absorbs the leftover height so the rows above stay
		// packed at the top. Every pane in this dialog ends this way.
		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Builds the Preferences tab: browsing, submitter mode, transfer appending, share cache and
	 * metrics, access grouping, task list paths, UI scaling, clearing prefs, a read-only view of
	 * UI environment variables and the prefs file location.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createPrefsPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		ASCheckBox cb;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI.createFormPanel(
				new ASLabel("<html><h3>PREFERENCES</h3></html>",
						ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		c.insets = new Insets(7, 5, 2, 5);
		// The workspace setting key is "goto-recent-path-" plus the workspace-and-username key, so
		// the value is kept per workspace and user. The default is true, and actionPerformed
		// writes under the same key.
		p.add(ASGUI
				.createFormPanel(cb_goto_recent_browsed = new ASCheckBox(
						"Go to most recent path browsed", ASCommon
								.getWorkspace().getBoolSetting(
										"goto-recent-path-"
												+ ASCommon
														.getSettingKeyWorkspaceAndUsername(),
										true))), c);
		cb_goto_recent_browsed.addActionListener(this);

		p.add(createBorder(), c);

		p.add(ASGUI.createFormPanel(new ASLabel("Submitter mode:")), c);
		// The ButtonGroup keeps the two submitter radios exclusive; the choice is saved in
		// actionPerformed as 0 or 1.
		ButtonGroup bg_submitter_mode = new ButtonGroup();

		rb_submitter_standard = new ASRadioButton(
				"Standard - popup dialog submitter.");
		rb_submitter_standard.addActionListener(this);
		rb_submitter_standard.setForeground(ASGUI.COLOR_TEXT);
		p.add(ASGUI.createFormPanel(rb_submitter_standard, 500, 24), c);
		bg_submitter_mode.add(rb_submitter_standard);

		rb_submitter_advanced = new ASRadioButton(
				"Advanced - commander mode, vertical split with source on the left and destination on the right.");
		rb_submitter_advanced.addActionListener(this);
		rb_submitter_advanced.setForeground(ASGUI.COLOR_TEXT);
		p.add(ASGUI.createFormPanel(rb_submitter_advanced, 500, 24), c);
		bg_submitter_mode.add(rb_submitter_advanced);

		// The advanced radio is shown only when ASCommon.isBYOS() returns true, but its selection
		// state below is still set from the stored mode.
		rb_submitter_advanced.setVisible(ASCommon.isBYOS());

		// Submitter mode 0 is standard, 1 is the vertical split (commander) mode
		rb_submitter_standard
				.setSelected(ASWorkView.getSubmitterMode() == 0);
		rb_submitter_advanced
				.setSelected(ASWorkView.getSubmitterMode() == 1);

		p.add(createBorder(), c);
		// Stored as the user setting "job-append", false by default.
		p.add(ASGUI.createFormPanel(cb = new ASCheckBox(
				"Append files to previous daily transfer",
				ASCommon.getUser().getBoolSetting("job-append", false))), c);
		cb_append_files = cb;
		cb_append_files.addActionListener(this);

		p.add(createBorder(), c);

		// The cache and metrics checkboxes both default to true when the user setting is absent.
		p.add(ASGUI.createFormPanel(cb_enable_local_share_cache = new ASCheckBox(
				"Enable local share cache", ASCommon.getUser().getBoolSetting(
						"local-share-cache-enable", true))), c);
		cb_enable_local_share_cache.addActionListener(this);
		p.add(ASGUI.createFormPanel(cb_append_fetch_browser_share_metrics = new ASCheckBox(
				"Fetch share metrics while browsing shares", ASCommon
						.getUser().getBoolSetting("fetch-browser-share-metrics",
								true))), c);
		cb_append_fetch_browser_share_metrics.addActionListener(this);

		p.add(ASGUI.createFormPanel(new ASLabel("Storage access (ACLs) - group by:")),
				c);
		// Exclusive pair of radios for grouping access info by path or by user; actionPerformed
		// stores "path" or "user".
		ButtonGroup bg_accsess_info_group_by = new ButtonGroup();

		rb_ixtaro_info_by_path = new ASRadioButton(
				"Path - with users having access to path listed beneath.");
		rb_ixtaro_info_by_path.addActionListener(this);
		rb_ixtaro_info_by_path.setForeground(ASGUI.COLOR_TEXT);
		p.add(ASGUI.createFormPanel(rb_ixtaro_info_by_path, 500, 24), c);
		bg_accsess_info_group_by.add(rb_ixtaro_info_by_path);

		rb_ixtaro_info_by_user = new ASRadioButton(
				"User - with accessible paths listed beneath.");
		rb_ixtaro_info_by_user.addActionListener(this);
		rb_ixtaro_info_by_user.setForeground(ASGUI.COLOR_TEXT);
		p.add(ASGUI.createFormPanel(rb_ixtaro_info_by_user, 500, 24), c);
		bg_accsess_info_group_by.add(rb_ixtaro_info_by_user);

		// The default is "path". A stored value other than "path" or "user" leaves both radios
		// unselected until the user picks one.
		String access_info_group_by = ASCommon.getUser().getSetting(
				"access_info_group_by", "path");
		rb_ixtaro_info_by_path.setSelected(access_info_group_by
				.equals("path"));
		rb_ixtaro_info_by_user.setSelected(access_info_group_by
				.equals("user"));


		// Three task-list display flags kept as user settings; full paths and destination default
		// to shown, source path to hidden.
		p.add(ASGUI.createFormPanel(cb_show_full_paths = new ASCheckBox(
				"Show full paths in task list",
				ASCommon.getUser().getBoolSetting("show-full-paths", true))), c);
		cb_show_full_paths.setToolTipText("Show full absolute paths instead of ixtaro share paths in task list.");
		cb_show_full_paths.addActionListener(this);
		
		p.add(ASGUI.createFormPanel(cb_show_source_path = new ASCheckBox(
				"Show source path in task list",
				ASCommon.getUser().getBoolSetting("show-source-path", false))), c);
		cb_show_source_path.setToolTipText("Show source path in task list.");
		cb_show_source_path.addActionListener(this);

		p.add(ASGUI.createFormPanel(cb_show_destination_path = new ASCheckBox(
				"Show destination path in task list",
				ASCommon.getUser().getBoolSetting("show-destination-path", true))), c);
		cb_show_destination_path.setToolTipText("Show destination path in task list.");
		cb_show_destination_path.addActionListener(this);
		
		p.add(createBorder(), c);

		ASPanel p_scaling = new ASPanel(new GridBagLayout());

		GridBagConstraints c_scaling = ASGUI.createDefaultGridbagconstraints();

		c_scaling.gridheight = GridBagConstraints.REMAINDER;

		// -1.0 marks "no stored scaling", which means automatic scaling, so Auto scaling is
		// checked exactly when the setting is absent.
		double configured_scaling = ASGUI.getDoubleSetting("scaling", -1.0d);
		p_scaling.add(cb_auto_scaling = new ASCheckBox("Auto scaling",
				configured_scaling == -1.0d), c_scaling);
		cb_auto_scaling.addActionListener(this);

		p_scaling.add(cb_scale = new ASComboBox(), c_scaling);
		// Adds 13 entries, from 100% to 400% in steps of 25. The stored factor is compared
		// exactly: a stored 1.25 equals 125 / 100 = 1.25, so "125%" is selected. Quarter steps are
		// exact in binary, so the equality holds for every entry on this grid.
		for (int scale_percent = 100; scale_percent <= 400; scale_percent += 25) {
			cb_scale.addItem(String.valueOf(scale_percent) + "%");
			double scale = (double) scale_percent / 100D;
			if (scale == configured_scaling)
				cb_scale.setSelectedIndex(cb_scale.getItemCount() - 1);
		}
		// Fixes the combo width at 80 pixels and keeps its preferred height.
		ASGUI.setComponentDimensions(cb_scale, 80, cb_scale.getPreferredSize().height);
		// The item listener is added only after the list is filled and the initial index set, so
		// filling it does not trigger updateScaling or write a setting.
		cb_scale.addItemListener(this);

		c_scaling.weightx = 100;
		c_scaling.gridwidth = GridBagConstraints.REMAINDER;
		p_scaling.add(new ASLabel(), c_scaling);

		p.add(p_scaling, c);

		p.add(createBorder(), c);

		// Deletes the workspace, user and app settings files through clearPrefs.
		b_clear_prefs = new ASButton("Clear preferences", ASGUI.COLOR_DANGER);
		p.add(ASGUI.createFormPanel(
				b_clear_prefs,
				new ASLabel(
						"Clear history, remove remembered paths and previous entered data")), c);
		ASGUI.setComponentDimensions(b_clear_prefs, 250, 32);
		b_clear_prefs.addActionListener(this);

		c.insets = new Insets(7, 5, 7, 5);

		p.add(createBorder(), c);

		p.add(ASGUI.createFormPanel(new ASLabel("UI environment variables:")), c);

		c.insets = new Insets(0, 5, 0, 5);
		// Each entry is "NAME:description" split on ':'. Only the text between the first and
		// second colon is shown, so a description must not contain a colon.
		String[] ui_env_keys = new String[] {
				"IXTARO_DISABLE_HEADER:Disable the top header including logo, enable button, profile button and logout.",
				"IXTARO_DISABLE_SUBMIT:Disable submit pane",
				"IXTARO_DISABLE_ATTENTION_JOBS:Hide jobs that needs attentions",
				"IXTARO_DISABLE_ATTENTION_ACLS:Hide folders that has been granted access",
				"IXTARO_DISABLE_TRAY:Disable the tray icon" };
		ASLabel l;
		for (String key : ui_env_keys) {
			String name = key.split(":")[0];
			String desc = key.split(":")[1];
			// Reads the variable from this process's environment. A set variable shows as
			// "NAME=value" in bold active colour, an unset one as "NAME<not set>" in plain
			// inactive colour.
			String value = System.getenv(name);
			p.add(ASGUI.createFormPanel(
					l = new ASLabel(name
							+ (value != null ? "=" + value : "<not set>"),
							value != null ? ASGUI.COLOR_TEXT_ACTIVE
									: ASGUI.COLOR_TEXT_INACTIVE),
									new ASLabel(desc)), c);
			ASGUI.setComponentFont(l, ASGUI.getFontName(Font.BOLD),
					value != null ? Font.BOLD : Font.PLAIN, 1);
		}

		p.add(createBorder(), c);

		// Shows the path of the user settings file, the same file clearPrefs deletes second.
		p.add(ASGUI.createFormPanel(
				"Prefs location:",
				l = new ASLabel(ASCommon.getUser()
						.getUserSettingsPath())), c);
		ASGUI.setComponentFont(l, ASGUI.getFontName(Font.BOLD), Font.PLAIN, 0);

		// Filler that pushes the Preferences rows to the top.
		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);
		return p;
	}

	/**
	 * Builds the Profile tab: the user code in bold and a button whose click, handled in
	 * actionPerformed, opens ASCommon.getFrontendURL() in the browser.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createProfilePane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		int ref_height = 32;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI
				.createFormPanel(new ASLabel("<html><h3>PROFILE</h3></html>",
						ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		c.insets = new Insets(12, 5, 2, 5);

		ASLabel l;
		p.add(ASGUI.createFormPanel("Your ixtaro personal account:",
				l = new ASLabel(ASCommon.getUserCode())), c);

		ASGUI.setComponentFont(l, ASGUI.getFontName(Font.BOLD), Font.BOLD, 0);

		b_visit_portal = new ASButton("https://ixtaro.io/profile",
				ASGUI.getMatIcon("open_in_browser"));
		ASGUI.setComponentDimensions(b_visit_portal, 250, ref_height);

		// The hint text depends on ASCommon.standardRole(): standard users get a deliveries hint,
		// other roles a workspace management hint.
		p.add(createPrefsButtonPanel(b_visit_portal, ASCommon.standardRole() ?
				"Update your profile, see all deliveries and shared items." : 
					"Manage your profile and your ixtaro workspace."), c);

		p.add(ASGUI.createFormPanel(new ASLabel("")), c);

		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Builds the Config tab. Support roles see only the header. Other roles get the autosave
	 * section, and non-standard roles also get the site row.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createConfigPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_conf;
		p.add(p_conf = ASGUI.createFormPanel(new ASLabel(
				"<html><h3>CONFIGURE IXTARO @ " + ASUtil.getHostname()
						+ "</h3></html>", ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_conf.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		c.insets = new Insets(12, 5, 2, 5);

		if (!ASCommon.supportRole()) {

			//////////////////// SITE ////////////////////

			if (!ASCommon.standardRole()) {
				// The site row exists only for non-standard roles. For standard roles p_site stays
				// null, which updateSettingsDialog checks before filling the site text.
				p_site = new ASPanel(new GridBagLayout());
				GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
				c2.gridheight = GridBagConstraints.REMAINDER;

				p_site.add(ASGUI.createFormPanel(new ASLabel("Site:",
						ASGUI.COLOR_TEXT_ACTIVE)), c2);

				tf_prefs_site = new ASTextField();
				// Read-only; updateSettingsDialog writes the site name into it, and changes go
				// through the Change... button and the site selection dialog.
				tf_prefs_site.setEditable(false);
				ASGUI.setComponentDimensions(tf_prefs_site, 200, tf_prefs_site
						.getPreferredSize().height);
				c2.weightx = 1;
				p_site.add(tf_prefs_site, c2);

				c2.weightx = 100;
				p_site.add(new ASLabel(), c2);

				c2.weightx = 1;
				p_site.add(l_prefs_site_info = new ASLabel("",
						ASGUI.COLOR_TEXT), c2);

				b_prefs_select_site = new ASButton("Change...",
						ASGUI.COLOR_ACTION);
				b_prefs_select_site.addActionListener(this);
				ASGUI.setComponentDimensions(b_prefs_select_site, 100, 24);
				c2.gridwidth = GridBagConstraints.REMAINDER;
				c2.weightx = 1;
				c2.insets = new Insets(0, 0, 0, 0);
				p_site.add(b_prefs_select_site, c2);
				p.add(p_site, c);
			}

			//////////////////// AUTOSAVE ////////////////////

			p.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
					ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
			// Header and both radio rows are kept in fields so updateSettingsDialog can toggle
			// their visibility.
			p.add(p_prefs_autosave_header = ASGUI.createFormPanel(new ASLabel(
					"Pending packages:", ASGUI.COLOR_TEXT)), c);

			// Exclusive choice between asking for a download location and saving automatically to
			// a fixed folder.
			ButtonGroup bg_autosave = new ButtonGroup();
			rb_no_autosave = new ASRadioButton("Ask where to save");
			rb_no_autosave.addActionListener(this);
			rb_no_autosave.setForeground(ASGUI.COLOR_TEXT);
			p.add(p_prefs_rb_no_autosave = ASGUI.createFormPanel(rb_no_autosave,
					500, 24), c);
			bg_autosave.add(rb_no_autosave);

			rb_autosave = new ASRadioButton(
					"Automatically save incoming packages here:");
			rb_autosave.addActionListener(this);
			rb_autosave.setForeground(ASGUI.COLOR_TEXT);
			p.add(p_prefs_rb_autosave = ASGUI.createFormPanel(rb_autosave, 500,
					24), c);
			bg_autosave.add(rb_autosave);

			p_autosave = new ASPanel(new GridBagLayout());
			GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
			c2.gridwidth = 1;
			c2.gridheight = GridBagConstraints.REMAINDER;
			c2.weighty = 100;
			c2.weightx = 100;

			// The proposed folder is the stored "path-save-configured" only if it is an existing
			// directory. Otherwise it falls back to Downloads under USERPROFILE on Windows or HOME
			// elsewhere. With HOME=/home/a that gives /home/a/Downloads.
			String proposal = ASCommon.getWorkspace().getSetting(
					"path-save-configured");
			if (proposal != null && (!new File(proposal).exists() || !new File(proposal).isDirectory()))
				proposal = null;
			if (proposal == null) {
				if (ASUtil.getOS().equals("windows")) {
					proposal = System.getenv("USERPROFILE") + File.separator
							+ "Downloads";
				} else {
					proposal = System.getenv("HOME") + File.separator
							+ "Downloads";
				}
			}
			// A fallback that is not an existing directory is dropped too. If HOME is unset, the
			// concatenation gives "null/Downloads", which does not exist, so the field ends up
			// empty.
			if (proposal != null && (!new File(proposal).exists() || !new File(proposal).isDirectory()))
				proposal = null;

			tf_folder_autosave = new ASTextField(proposal != null ? proposal
					: "");
			ASGUI.setComponentFont(tf_folder_autosave, Font.BOLD, 0, 1);
			// The folder field is read-only; it changes only through the Browse... chooser handled
			// in actionPerformed.
			tf_folder_autosave.setEditable(false);
			c2.insets = new Insets(0, 40, 0, 0);
			p_autosave.add(tf_folder_autosave, c2);

			b_autosave_browse = new ASButton("Browse...", ASGUI.COLOR_ACTION);
			b_autosave_browse.addActionListener(this);
			ASGUI.setComponentDimensions(b_autosave_browse, 100, 24);
			c2.weightx = 1;
			c2.gridwidth = GridBagConstraints.REMAINDER;
			c2.insets = new Insets(0, 0, 0, 0);
			p_autosave.add(b_autosave_browse, c2);

			p.add(p_autosave, c);

			// Autosave is shown as selected only when the stored path is still an existing
			// directory. A stale stored path shows "Ask where to save", although the setting
			// itself is not removed here.
			if (ASCommon.getWorkspace().getSetting("path-save-configured") != null
					&& new File(ASCommon.getWorkspace().getSetting(
							"path-save-configured")).exists()
							&& new File(ASCommon.getWorkspace().getSetting(
									"path-save-configured")).isDirectory()) {
				rb_autosave.setSelected(true);
			} else {
				rb_no_autosave.setSelected(true);
			}
			// The folder field and Browse are usable only while autosave is selected;
			// actionPerformed keeps this in sync on each radio change.
			tf_folder_autosave.setEnabled(rb_autosave.isSelected());
			b_autosave_browse.setEnabled(rb_autosave.isSelected());

			p.add(ASGUI.createFormPanel(new ASLabel("")), c);

		}

		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Fetches clients registered for this host by passing the host ident as a GraphQL variable,
	 * then syncs the filtered list into p_clients. On any failure the list keeps its previous
	 * rows, and an expired token also tells the main window.
	 */
	private void reloadClients() {
		try {
			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
			vars.add(new ASGraphQLVariable("hostident", ASHost.getIdent()));
			ArrayList<ASClient> clients = ASClient.fetchClients(vars,
					ASClient.ATTRIBUTES);
			ArrayList<ASClient> filtered = new ArrayList<ASClient>();
			for (ASClient client : clients) {
				// Leave out client types 4 and 3
				if (client.type != 4 && client.type != 3)
					filtered.add(client);
			}
			// Replaces the widget's rows with the filtered clients.
			p_clients.sync(filtered);
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		} catch (IxtaroTokenExpiredException e) {
			ASCommon.warning(e);
			// Hands the expired token to the main window after logging, so it can handle
			// re-authentication.
			ASWindow.getWindow().tokenExpired();
		}
	}

	/**
	 * Builds the Share mappings tab: a header with a help button, the p_conf_sharepaths container
	 * that genPrefsSharepathsPanel fills, and a read-only list of the clients these mappings
	 * affect.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createShareMappingsPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI.createFormPanel(new ASLabel("<html><h3>LOCAL SHARE MAPPINGS @ " + ASUtil.getHostname()
				+ "</h3></html>", ASGUI.COLOR_TEXT_ACTIVE), Integer.MAX_VALUE, new ASHelpButton("admin/hosts")), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_BORDER));

		ASLabel l;
		ASPanel p_title;
		p.add(p_title = ASGUI.createSplitPanel(new ASLabel("Shares:", ASGUI.COLOR_TEXT_ACTIVE),
				l = new ASLabel("<html><i>Local share mappings, with environment variable definition.</i></html>",
						ASGUI.COLOR_TEXT)),
				c);
		p_title.setToolTipText("Enable mirrored file structure transfers and local sharing.");
		l.setForeground(ASGUI.COLOR_TEXT_INACTIVE);

		// The container must be created before genPrefsSharepathsPanel runs, because that method
		// clears and refills this field.
		p_conf_sharepaths = new ASPanel(new GridBagLayout());
		p_conf_sharepaths.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		p.add(p_conf_sharepaths, c);

		p.add(ASGUI.createFormPanel(new ASLabel("")), c);

		// Passing true loads the stored sharepaths from the client's config, so each panel opens
		// with its saved enable, path and read/write state.
		genPrefsSharepathsPanel(true);

		c.insets = new Insets(20, 1, 5, 1);
		p.add(new ASLabel("Clients affected by these mappings:"), c);

		c.weighty = 50;
		c.insets = new Insets(1, 1, 1, 1);
		// The client list is not checkable, shows its header, has no context menu, uses 20-pixel
		// rows and is fixed at 150 pixels high while keeping its preferred width.
		p.add(p_clients = new ASClientListWidget(this), c);
		p_clients.setProperty(ASListWidget.PROP_CHECKABLE, false);
		p_clients.setProperty(ASListWidget.PROP_HEADER_DISPLAY,
				ASListWidget.PROP_HEADER_DISPLAY_SHOW);
		p_clients.setProperty(ASListWidget.PROP_CONTEXT_MENU,
				ASListWidget.PROP_CONTEXT_MENU_NONE);
		p_clients.setProperty(ASListWidget.PROP_WIDGET_HEIGHT, 20);
		p_clients.build();
		ASGUI.setComponentDimensions(p_clients, p_clients
				.getPreferredSize().width, 150);
		// The server fetch is queued so construction finishes first; p_clients has already been
		// built when reloadClients runs.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				reloadClients();
			}
		});

		c.weighty = 1;
		c.insets = new Insets(5, 0, 0, 0);
		p.add(ASGUI
				.createFormPanel(
						new ASLabel("", ASGUI.COLOR_TEXT_ACTIVE),
						l = new ASLabel(
								"<html><i>Hint: install the ixtaro Daemon @ https://ixtaro.io/hosts, to get a transfer client running 24/7 on this computer accepting deliveries and sync share data in the background.</i></html>")),
				c);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Builds the Proxy tab. The l_proxy label is filled by updateSettingsDialog from the saved
	 * proxy file, and Configure opens ASProxyDialog through its own listener instead of
	 * actionPerformed.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createProxyPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI.createFormPanel(new ASLabel(
				"<html><h3>PROXY SETTINGS  @ " + ASUtil.getHostname()
						+ "</h3></html>", ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		ASButton b_proxy_settings = new ASButton("Configure", ASGUI.COLOR_ACTION);
		ASGUI.setComponentDimensions(b_proxy_settings, 100, 24);
		// This listener does not call updateSettingsDialog, so the proxy label changes only when
		// another action next refreshes the dialog.
		b_proxy_settings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ASProxyDialog();
			}
		});

		p.add(ASGUI.createFormPanel(l_proxy = new ASLabel(), b_proxy_settings), c);

		// The proxy environment variable is listed only when it is set, with a note that it takes
		// precedence over the configured values.
		String proxy_env = System.getenv("IXTARO_PROXY");
		if (proxy_env != null) {
			p.add(
					new ASLabel(
							"Environments detected, will OVERRIDE configured proxy settings above:"),
					c);
			p.add(new ASLabel("   IXTARO_PROXY=" + proxy_env), c);
		}

		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Fetches all API keys with an empty variable list and syncs them into p_apikeys. Errors are
	 * logged and leave the list as it was; an expired token is also passed to the main window.
	 */
	private void reloadAPIKeys() {
		try {
			ArrayList<ASAPIKey> keys = ASAPIKey.fetchKeys(new ArrayList<ASGraphQLVariable>());
			p_apikeys.sync(keys);
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		} catch (IxtaroTokenExpiredException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
		}
	}

	/**
	 * Builds the API tab: environment variable lines for API authentication, a key list with a
	 * Refresh/Delete context menu, a Create API key button and a button that opens the API
	 * documentation.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createAPIKeysPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		ASTextPane tp;
		ASLabel l;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI
				.createFormPanel(new ASLabel("<html><h3>DEVELOPER</h3></html>",
						ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		p.add(ASGUI.createFormPanel(new ASLabel("", ASGUI.COLOR_TEXT_ACTIVE),
				l = new ASLabel(
						"<html><i>Set these to authenticate the Python/JS API.</i></html>")), c);
		l.setForeground(ASGUI.COLOR_TEXT_INACTIVE);

		// Three read-only lines show the domain variable set to the workspace code, the user
		// variable set to the user code, and a key placeholder that points at the list below.
		p.add(ASGUI.createFormPanel(
				tp = new ASTextPane("IXTARO_DOMAIN="
						+ ASCommon.getWorkspace().getCode()), new ASLabel()), c);
		ASGUI.setComponentFont(tp, ASGUI.getFontName(Font.BOLD), -1, 0);
		tp.setBorder(BorderFactory.createEmptyBorder());

		p.add(ASGUI.createFormPanel(
				tp = new ASTextPane("IXTARO_API_USER="
						+ ASCommon.getUserCode()), new ASLabel()), c);
		ASGUI.setComponentFont(tp, ASGUI.getFontName(Font.BOLD), -1, 0);
		tp.setBorder(BorderFactory.createEmptyBorder());

		p.add(ASGUI.createFormPanel(
				tp = new ASTextPane("IXTARO_API_KEY=<key from list below>"),
				new ASLabel()), c);
		ASGUI.setComponentFont(tp, ASGUI.getFontName(Font.BOLD), -1, 0);
		tp.setBorder(BorderFactory.createEmptyBorder());

		c.insets = new Insets(10, 5, 2, 5);

		ASPanel p_keys_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();

		c2.gridheight = GridBagConstraints.REMAINDER;

		p_keys_header.add(new ASLabel("Your API keys:"), c2);

		c2.weightx = 100;
		p_keys_header.add(new ASLabel(""), c2);

		c2.weightx = 1;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_keys_header.add(b_generate_api_key = new ASButton("Create API key",
				ASGUI.getMatIcon("add"), ASGUI.COLOR_ACTION), c2);
		ASGUI.setComponentDimensions(b_generate_api_key, 160, 24);
		b_generate_api_key.addActionListener(this);

		p.add(p_keys_header, c);

		// Weight 50 here and 50 on the final filler split the spare height evenly between the key
		// list and the empty space under it.
		c.weighty = 50;
		p.add(p_apikeys = new ASAPIKeyListWidget(this), c);
		p_apikeys.setProperty(ASListWidget.PROP_CHECKABLE, false);
		p_apikeys.setProperty(ASListWidget.PROP_HEADER_DISPLAY,
				ASListWidget.PROP_HEADER_DISPLAY_SHOW);
		p_apikeys.setProperty(ASListWidget.PROP_CONTEXT_MENU,
				ASListWidget.PROP_CONTEXT_MENU_SHOW);
		p_apikeys.setProperty(ASListWidget.PROP_WIDGET_HEIGHT, 28);

		// Context menu for the key list. Refresh is always added; Delete appears only when the
		// menu was opened on a key row, that is when object is not null.
		p_apikeys.setWidgetContextListener(new ASWidgetContextListener() {

			@Override
			public boolean consumeDelayedContextMenuRenderer(Runnable r) {
				return false;
			}

			@Override
			public void populateContextMenu(ASListWidget source, final Object object,
					JPopupMenu pop) {
				ASMenuItem mi_refresh = new ASMenuItem("Refresh",
						ASGUI.getMatIcon("sync"));
				mi_refresh.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						reloadAPIKeys();
					}
				});
				pop.add(mi_refresh);

				if (object != null) {

					ASMenuItem mi_delete = new ASMenuItem("Delete",
							ASGUI.getMatIcon("delete"));
					mi_delete.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							// The confirmation names the key as "****" followed by its ident, so
							// only that identifier part is shown.
							if (ASOptionPane.showConfirmDialog(
									ASSettingsDialog.this,
									"Really delete API key ****" + ((ASAPIKey) object).ident
									+ "?") == JOptionPane.YES_OPTION) {
								ASAPIKey apikey = (ASAPIKey) object;
								@SuppressWarnings("unchecked")
								JSONObject payload = new JSONObject();
								// The delete request sends just the key's id in a DELETE event for
								// the current user.
								payload.put("id", apikey.id);
								JSONObject response = ASCommon.eventDELETE(
										"user/apikey/delete", payload,
										ASCommon.getUserID());
								ASCommon.debug("API key delete response: "
										+ response);
								// A "message" key in the response is treated as failure and its
								// text is shown in an error dialog; without it the delete counts
								// as successful.
								if (response.containsKey("message"))
									ASOptionPane.showMessageDialog(
											ASSettingsDialog.this,
											"Failed to delete API key! Details: "
													+ ASUtil.jsonGetString(
															response,
															"message"),
															"API key mgmt",
															JOptionPane.ERROR_MESSAGE);
								else {
									ASOptionPane
									.showMessageDialog(
											ASSettingsDialog.this,
											"API key was successfully deleted.",
											"API key mgmt");
									// After a successful delete the reload is queued. It waits one
									// second on the event thread before fetching the list again.
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
											}
											reloadAPIKeys();
										}
									});
								}
							}
						}
					});
					pop.add(mi_delete);
				}
			}
		});

		// The properties are set before build(); the key data arrives afterwards through the
		// queued reloadAPIKeys.
		p_apikeys.build();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				reloadAPIKeys();
			}
		});

		c.weighty = 1;
		// Handled in actionPerformed, which opens the documentation page in the browser and
		// returns without a refresh.
		b_open_api_docs = new ASButton("Open API documentation", ASGUI.getMatIcon("open_in_browser"), ASGUI.COLOR_CANCEL);
		b_open_api_docs.addActionListener(this);
		p.add(b_open_api_docs, c);

		c.weighty = 50;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Builds the Auth tab with only the change-password button, whose click actionPerformed turns
	 * into an ASChangePasswordDialog.
	 */
	@SuppressWarnings("unchecked")
	private JPanel createAuthPane() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.weighty = 1;

		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(2, 5, 2, 5);
		ASPanel p_header;
		p.add(p_header = ASGUI
				.createFormPanel(new ASLabel(
						"<html><h3>AUTHENTICATION</h3></html>",
						ASGUI.COLOR_TEXT_ACTIVE)), c);
		p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				ASGUI.COLOR_BORDER));

		b_changepassword = new ASButton(
				" Change your ixtaro password", ASGUI.getMatIcon("vpn_key"));
		// This 24-pixel height is overridden to 32 by createPrefsButtonPanel, which keeps only the
		// preferred width.
		ASGUI.setComponentDimensions(b_changepassword, 250, 24);

		p.add(createPrefsButtonPanel(b_changepassword), c);

		p.add(ASGUI.createFormPanel(new ASLabel("")), c);

		c.weighty = 100;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Tells ASDialog that this dialog is not a progress dialog.
	 */
	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	/**
	 * Same as the two-argument form with no description, which then shows an empty italic label.
	 */
	protected JPanel createPrefsButtonPanel(ASButton b) {
		return createPrefsButtonPanel(b, null);
	}

	/**
	 * Puts a button, a stretching gap and an italic description in one row. It also registers this
	 * dialog as the button's listener, so every button passed here is handled in actionPerformed.
	 * The button gets 50 percent corner rounding and a fixed 32-pixel height.
	 */
	protected JPanel createPrefsButtonPanel(ASButton b, String s) {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridheight = GridBagConstraints.REMAINDER;

		b.addActionListener(this);
		b.setRadiusPercentage(50);
		ASGUI.setComponentDimensions(b, b.getPreferredSize().width, 32);
		c.weighty = 100;
		p.add(b, c);

		c.weightx = 100;
		p.add(new JLabel(""), c);
		// A null description becomes empty so the label's HTML does not contain the text "null".
		if (s == null)
			s = "";

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		ASLabel l;
		p.add(l = new ASLabel("<html><i>" + s + "</i></html>", ASGUI.COLOR_TEXT), c);
		l.setForeground(ASGUI.COLOR_TEXT_INACTIVE);

		return p;
	}

	/**
	 * Generate volume side config panel to let user specify alternative paths at local site
	 */
	private void genPrefsSharepathsPanel(boolean load) {
		// With load true, reads the "sharepaths" array from the client's config JSON. With load
		// false, or when the config or key is missing, it stays null and the panels open
		// unconfigured.
		@SuppressWarnings("unchecked")
		ArrayList<JSONObject> sharepaths_json = null;
		if (load) {
			JSONObject config_json = ASUtil.jsonGetJSON(ASWindow.getWindow()
					.getClient().getClientData(), "config");
			if (config_json != null && config_json.containsKey("sharepaths")) {
				sharepaths_json = (ArrayList<JSONObject>) config_json
						.get("sharepaths");
			}
		}

		// Clearing first lets this method be called again without duplicating panels.
		p_conf_sharepaths.removeAll();
		p_conf_sharepaths.setLayout(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		ArrayList<ASShare> volumes = new ArrayList<ASShare>();
		ArrayList<ASShare> shares = new ArrayList<ASShare>();
		ASShare mock_volume;
		String share_id;
		// Looks at each workspace share. A missing type counts as a volume, and only folder and
		// home shares are collected here; volumes come from the branch below.
		for (String code : ASCommon.getWorkspace().getShares(false)
				.keySet()) {
			JSONObject share_data = ASCommon.getWorkspace()
					.getShares(false).get(code);
			String type = ASUtil.jsonGetString(share_data, "type");
			if (type == null)
				type = ASShare.TYPE_VOLUME;

			if (type.equalsIgnoreCase(ASShare.TYPE_FOLDER)
					|| type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
				shares.add(new ASShare(share_data));
			}
		}
		// Non-standard roles get the workspace's volumes. Standard roles get volumes built from
		// config entries marked from_env whose share id matches none of the collected shares.
		if (!ASCommon.standardRole())
			volumes = ASCommon.getWorkspace().getVolumes();
		else {
			// Standard client
			if (sharepaths_json != null) {
				if (sharepaths_json != null) {
					for (JSONObject d : sharepaths_json) {
						if (d.containsKey("from_env")
								&& ASUtil.jsonGetBool(d, "from_env")) {
							// Was defined by local env. Treat as a volume
							boolean known = false;

							share_id = ASUtil.jsonGetString(d, "share");
							for (ASShare share : shares) {
								if (share.id
										.equalsIgnoreCase(share_id)) {
									known = true;
									break;
								}
							}
							if (!known) {
								mock_volume = new ASShare(
										new JSONObject());
								mock_volume.type = ASShare.TYPE_VOLUME;
								mock_volume.id = share_id;
								mock_volume.name = ASUtil.jsonGetString(
										d, "share_hr");
								mock_volume.code = ASUtil.jsonGetString(
										d, "share_code");
								mock_volume.status = ASShare.STATUS_ENABLED;
								volumes.add(mock_volume);
							}
						}
					}
				}
			}
		}

		// When volumes exist, each volume panel is followed by its child shares (parent equal to
		// the volume id, ignoring case), indented 30 pixels. Shares whose parent is none of the
		// listed volumes get no panel in this case.
		if (volumes.size() > 0) {
			for (ASShare volume : volumes) {
				ASShareConfigPanel p_volume = new ASShareConfigPanel(
						volume, sharepaths_json);
				p_conf_sharepaths.add(p_volume, c);
				// Changes the shared Insets before the child adds. The layout copies the
				// constraints per add, and the reset to 1 keeps the next volume flush left.
				c.insets.left = 30;
				for (ASShare share : shares) {
					if (!share.parent.equalsIgnoreCase(volume.id))
						continue;
					p_conf_sharepaths.add(
							new ASShareConfigPanel(share, sharepaths_json),
							c);
				}
				c.insets.left = 1;
			}
		} else {
			// Without any volumes, all collected folder and home shares are listed flat with no
			// indentation.
			for (ASShare share : shares) {
				ASShareConfigPanel p_share = new ASShareConfigPanel(
						share, sharepaths_json);
				p_conf_sharepaths.add(p_share, c);
			}
		}

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		// Final filler that takes the leftover height. It shows "-" only when no share panel was
		// added, so an empty mapping list is still visible.
		p_conf_sharepaths.add(new ASLabel(p_conf_sharepaths
				.getComponentCount() == 0 ? "-" : "",
				ASGUI.COLOR_TEXT_DISABLED), c);

		p_conf_sharepaths.setVisible(true);
	}

	/**
	 * One block per share with an enable checkbox, the share name and its environment variable
	 * name, radio rows for default, environment or override path, and read/write checkboxes with
	 * warnings. Its changes call the outer storeSharePathsConfig, which reads all panels.
	 */
	private class ASShareConfigPanel extends ASPanel implements
	MouseListener, ActionListener {
		private static final long serialVersionUID = 4860124545457318558L;

		/**
		 * True while the mouse is over the panel; updateShareConfigPanel then gives enabled shares
		 * the hover background.
		 */
		boolean hovered;

		ASShare share;

		ASCheckBox cb_enable;

		/**
		 * Which rows exist depends on role and share type, so the default row and the override
		 * row, with their radio, field and Browse button, may be null. Code touching them checks
		 * for this.
		 */
		ASPanel p_default;
		ASPanel p_env;
		ASPanel p_override;

		ASRadioButton rb_default;
		ASRadioButton rb_env;
		ASRadioButton rb_override;

		ASTextField tf_default;
		ASTextField tf_env;
		ASTextField tf_override;

		ASButton b_browse;

		ASCheckBox cb_read;
		ASCheckBox cb_write;

		ASLabel l_read_warning;
		ASLabel l_write_warning;

		@SuppressWarnings("unchecked")
		public ASShareConfigPanel(final ASShare share,
				ArrayList<JSONObject> sharepaths) {
			this.share = share;
			this.hovered = false;
			this.addMouseListener(this);
			this.setLayout(new GridBagLayout());

			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			this.add(cb_enable = new ASCheckBox(), c);
			cb_enable.addActionListener(this);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100;

			ASLabel l, l_env;

			// The variable name is a fixed prefix, the upper-cased share code and "_PATH"; code
			// "proj" gives a name ending in "_PROJ_PATH". A null code shows a placeholder in place
			// of the code.
			String s_env = "IXTARO_"
					+ (share.code != null ? share.code.toUpperCase() : "<share API code>")
					+ "_PATH";

			this.add(ASGUI.createSplitPanel(
					l = new ASLabel(share.name,
							ASGUI.getMatIcon(share.type
									.equalsIgnoreCase(ASShare.TYPE_VOLUME) ? "database"
											: "share")),
											l_env = new ASLabel(s_env, ASGUI.COLOR_TEXT_DISABLED)), c);
			ASGUI.setComponentFont(l_env, ASGUI.getFontName(Font.BOLD), -1, -1);

			// The tooltip lists code, creation time and id, and also the server path for
			// non-standard roles.
			l.setToolTipText("<html>"
					+ "<b>Code(API)</b>: "
					+ share.code
					+ "<br>"
					+ (!ASCommon.standardRole() ? "<b>Path</b>: " + share.path
							: "")
							+ "<br>"
							+ "<b>Created</b>: "
							+ share.created
							+ "<br>"
							+ "<b>ID</b>: " + share.id + "<br>" + "</html>");

			c.insets = new Insets(1, 20, 1, 1);

			ButtonGroup bg = new ButtonGroup();
			// Default row, only for volumes in non-standard roles: a read-only field showing the
			// share's platform path.
			if (share.type.equalsIgnoreCase(ASShare.TYPE_VOLUME) && !ASCommon.standardRole()) {
				// Default record gathered from ixtaro server
				this.add(p_default = genRow(rb_default = new ASRadioButton(
						"Default path:"),
						tf_default = new ASTextField(), null), c);
				bg.add(rb_default);
				rb_default.addActionListener(this);
				tf_default.setEditable(false);
				ASGUI.setComponentFont(tf_default, ASGUI.getFontName(Font.BOLD), -1, 0);
				tf_default.setText(share.getPlatformPath());
			}
			this.add(p_env = genRow(rb_env = new ASRadioButton("From environment:"),
					tf_env = new ASTextField(), null), c);
			bg.add(rb_env);
			rb_env.addActionListener(this);
			// The environment radio starts disabled. Only a stored entry marked from_env enables
			// and selects it; the user cannot pick it.
			rb_env.setEnabled(false);
			tf_env.setEditable(false);
			ASGUI.setComponentFont(tf_env, ASGUI.getFontName(Font.BOLD), -1, 0);


			// The override row exists for non-standard roles or for non-volume shares. A volume's
			// override field starts with its platform path.
			if (!ASCommon.standardRole()
					|| !share.type.equalsIgnoreCase(ASShare.TYPE_VOLUME)) {
				this.add(p_override = genRow(
						rb_override = new ASRadioButton("Override path:"),
						tf_override = new ASTextField(), b_browse = new ASButton(
								"Browse", ASGUI.COLOR_ACTION)), c);
				bg.add(rb_override);
				rb_override.addActionListener(this);
				ASGUI.setComponentFont(tf_override, ASGUI.getFontName(Font.BOLD), -1, 0);
				tf_override.setEditable(false);
				if (share.type.equalsIgnoreCase(ASShare.TYPE_VOLUME))
					tf_override.setText(share.getPlatformPath());
				// Pressing the mouse in the read-only override field clicks Browse, so the field
				// itself opens the chooser.
				tf_override.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						b_browse.doClick();
					}
				});
				b_browse.addActionListener(this);
			}

			// The read and write checkboxes each have a warning label, hidden here and shown by
			// updateShareConfigPanel while the share is enabled and the box is checked.
			this.add(cb_read = new ASCheckBox("Read"), c);
			cb_read.addActionListener(this);

			this.add(l_read_warning = new ASLabel(
					"Workspace "
							+ ASCommon.getWorkspace()
									.getName()
									+ " operators will be able to browse and pull files from this directory as long as app" +
									" or user server (daemon) is running.",
									ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING_FG),
									ASGUI.COLOR_DISABLED), c);
			l_read_warning.setVisible(false);

			this.add(cb_write = new ASCheckBox("Write"), c);
			cb_write.addActionListener(this);

			c.gridheight = GridBagConstraints.REMAINDER;
			this.add(l_write_warning = new ASLabel(
					"Other "
							+ ASCommon.getWorkspace()
									.getName()
									+ " operators will be able to browse, create directories, rename, " +
									"move, delete and upload files here as long as app or user server(daemon) is running.",
									ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING_FG),
									ASGUI.COLOR_DISABLED), c);
			l_write_warning.setVisible(false);

			// Only when stored sharepaths were passed: the first entry whose "share" equals this
			// share's id, ignoring case, supplies the saved state.
			if (sharepaths != null) {
				// Check for client config override
				JSONObject override_data = null;
				for (JSONObject d : sharepaths) {
					if (ASUtil.jsonGetString(d, "share").equalsIgnoreCase(share.id)) {
						override_data = d;
						break;
					}
				}
				rb_env.setSelected(false);
				rb_env.setEnabled(false);
				if (override_data != null) {
					// Enabled when the entry says enable, or when it came from the environment.
					// Environment entries also lock the checkbox so it cannot be unchecked here.
					this.cb_enable.setSelected((override_data.containsKey("enable") 
							&& ASUtil.jsonGetBool(override_data, "enable")) || ASUtil.jsonGetBool(override_data, "from_env"));
					this.cb_enable.setEnabled(!ASUtil.jsonGetBool(override_data, "from_env"));
					String p = ASUtil.jsonGetString(override_data, "path");

					// Environment entries select the environment radio and disable the default and
					// override choices. The path goes into the environment field, and the variable
					// label is redrawn in yellow bold.
					if (ASUtil.jsonGetBool(override_data, "from_env")) {
						// From environment variable
						if (rb_default != null) {
							rb_default.setSelected(false);
							rb_default.setEnabled(false);
						}
						rb_env.setSelected(true);
						rb_env.setEnabled(true);
						if (rb_override != null) {
							rb_override.setSelected(false);
							rb_override.setEnabled(false);
							b_browse.setEnabled(false);
						}
						tf_env.setText(p);
						l_env.setText("<html><b style='color:yellow;'>&nbsp;&nbsp;&nbsp;" + l_env.getText() + "</b></html>");
					} else {
						// Manually configured
						if ((!override_data.containsKey("override") 
								|| ASUtil.jsonGetBool(override_data, "override"))
								&& p != null && p.length() > 0) {
							tf_override.setText(p);
							if (rb_default != null) {
								rb_default.setSelected(false);
								rb_default.setEnabled(true);
							}
							if (rb_override != null) {
								rb_override.setSelected(true);
								rb_override.setEnabled(true);
								b_browse.setEnabled(true);
							}
						}
					}

					// Missing read or write keys count as false. With no matching entry, enable,
					// read and write all start unchecked.
					this.cb_read.setSelected(override_data.containsKey("read") ? ASUtil.jsonGetBool(
							override_data, "read") : false);
					this.cb_write.setSelected(override_data.containsKey("write") ? ASUtil.jsonGetBool(
							override_data, "write") : false);
				} else {
					this.cb_enable.setSelected(false);
					this.cb_read.setSelected(false);
					this.cb_write.setSelected(false);
				}
				// If neither environment nor override ended up selected, the default radio is
				// chosen, and the override choice stays available but unselected.
				if (!rb_env.isSelected() && !rb_override.isSelected()) {
					// Still not selected, then default must be selected by default
					if (rb_default != null) {
						rb_default.setSelected(true);
						rb_default.setEnabled(true);
					}
					if (rb_override != null) {
						rb_override.setSelected(false);
						rb_override.setEnabled(true);
						b_browse.setEnabled(true);
					}
				}
			}
			// Applies visibility, enablement and background for the state set above, before the
			// panel is first shown.
			updateShareConfigPanel();
		}

		/**
		 * One aligned row: the radio fixed at 200 pixels wide, the text field taking the spare
		 * width, then the button or an empty placeholder fixed at 100 pixels. This lines up the
		 * columns across rows.
		 */
		private ASPanel genRow(ASRadioButton rb, ASTextField tf, ASButton b) {
			ASPanel result = new ASPanel(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridheight = GridBagConstraints.REMAINDER;
			result.add(rb, c);
			ASGUI.setComponentDimensions(rb, 200, rb.getPreferredSize().height);
			c.weightx = 100;
			result.add(tf, c);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			JComponent comp;
			result.add(comp = (b != null ? b : new ASLabel()), c);
			ASGUI.setComponentDimensions(comp, 100, rb.getPreferredSize().height);
			return result;
		}

		/**
		 * Opens a directory-only chooser that starts at the current override path when there is
		 * one. On approval it writes the absolute path into the override field and queues
		 * storeSharePathsConfig. It returns true only when a directory was chosen.
		 */
		private boolean browse() {
			ASFileChooserDialog fc = new ASFileChooserDialog(
					ASSettingsDialog.this,
					tf_override.getText().length() > 0 ? new File(
							tf_override.getText()) : null);
			fc.setDialogTitle("Choose local path for share '" + share.code + "':");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Choose");
			int returnVal = fc.showOpenDialog();

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// Share to be mapped to local path, save
				tf_override.setText(fc.getSelectedFile().getAbsolutePath());
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						storeSharePathsConfig();
					}
				});
				return true;
			}
			return false;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Entering and leaving only switch the hover flag and redraw the background.
			hovered = true;
			updateShareConfigPanel();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			hovered = false;
			updateShareConfigPanel();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			updateShareConfigPanel();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Dispatches this panel's controls. A Browse click while override is not selected only
		 * selects that radio; setSelected fires no action event, so the chooser opens on the next
		 * click. Enable, default, read and write changes save at once, and the environment radio
		 * does nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean do_store_config = false;
			if (e.getSource() == b_browse) {
				if (!rb_override.isSelected()) {
					rb_override.setSelected(true);
				} else if (browse()) {
					do_store_config = false;
				}
			} else if (e.getSource() == cb_enable) {
				do_store_config = true;
			} else if (e.getSource() == rb_default) {
				do_store_config = true;
			} else if (e.getSource() == rb_env) {

			} else if (e.getSource() == rb_override) {
				// Choosing override queues the chooser. If it is cancelled, the config is saved
				// anyway so the override choice is stored with the path already in the field.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (!browse())
							storeSharePathsConfig();
					}
				});
			} else if (e.getSource() == cb_read) {
				do_store_config = true;
			} else if (e.getSource() == cb_write) {
				do_store_config = true;
			}
			if (do_store_config)
				storeSharePathsConfig();

			// Runs after every event so visibility and colours follow the new state.
			updateShareConfigPanel();
		}

		/**
		 * Shows the path rows and read/write boxes only while the share is enabled, and hides the
		 * override row while the environment radio is selected. Write is usable only with read,
		 * and unchecking read clears write. The background follows share status: hover or
		 * configured colour when enabled, fixed colours for disabled and offline-disabled, and the
		 * error colour for any other status.
		 */
		public void updateShareConfigPanel() {

			if (p_default != null)
				p_default.setVisible(cb_enable.isSelected());
			p_env.setVisible(cb_enable.isSelected());
			if (p_override != null)
				p_override.setVisible(cb_enable.isSelected() && !rb_env.isSelected());

			if (cb_read != null)
				cb_read.setVisible(cb_enable.isSelected());
			if (cb_write != null) {
				cb_write.setVisible(cb_enable.isSelected());
				cb_write.setEnabled(cb_read.isSelected());
				if (cb_read != null && !cb_read.isSelected())
					cb_write.setSelected(false);
			}

			l_read_warning.setVisible(cb_enable.isSelected()
					&& cb_read.isSelected());
			l_write_warning.setVisible(cb_enable.isSelected()
					&& cb_write.isSelected());

			ASGUI.setComponentFont(cb_enable, null, cb_enable.isSelected() ? Font.BOLD : Font.PLAIN, 0);
			if (rb_override != null)
				tf_override.setEnabled(rb_override.isSelected());
			Color bg_color = null;
			if (share.status.equalsIgnoreCase(ASShare.STATUS_ENABLED)) {
				if (hovered)
					bg_color = ASGUI.COLOR_BACKGROUND_HOVERED;
				else if (rb_override != null && rb_override.isSelected())
					bg_color = ASGUI.COLOR_BACKGROUND_CONFIGURED;
			} else if (share.status
					.equalsIgnoreCase(ASShare.STATUS_DISABLED))
				bg_color = ASGUI.COLOR_DISABLED_BG;
			else if (share.status
					.equalsIgnoreCase(ASShare.STATUS_OFFLINE_DISABLED))
				bg_color = ASGUI.COLOR_DISABLEDOFFLINE_BG;
			else
				bg_color = ASGUI.COLOR_ERROR_BG;
			if (bg_color != null) {
				this.setOpaque(true);
				this.setBackground(bg_color);
			} else {
				this.setOpaque(false);
			}
			this.invalidate();
			this.repaint();
		}
	}

	/**
	 * Rebuilds the full sharepaths list from the panels, in container order, and sends it in one
	 * PUT to the client's sharepaths endpoint; the work runs in a Runnable handed to
	 * b_close.execute. Only shares that have a panel are included.
	 */
	@SuppressWarnings("unchecked")
	private void storeSharePathsConfig() {
		b_close.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject share_data;
				JSONObject evt_data;
				ArrayList<JSONObject> sharepaths_json = new ArrayList<JSONObject>();
				ArrayList<JSONObject> sharepaths_json_current = null;

				// The current config is read again here, so each entry starts from its stored JSON
				// and keeps keys this dialog does not edit.
				JSONObject config_json = ASUtil
						.jsonGetJSON(ASWindow.getWindow().getClient()
								.getClientData(), "config");
				if (config_json != null)
					sharepaths_json_current = (ArrayList<JSONObject>) config_json
						.get("sharepaths");

				Component c;
				ASShareConfigPanel scp;
				for (int idx = 0; idx < p_conf_sharepaths
						.getComponentCount(); idx++) {
					c = p_conf_sharepaths.getComponent(idx);
					if (c instanceof ASShareConfigPanel) {
						scp = (ASShareConfigPanel) c;
						share_data = null;
						if (sharepaths_json_current != null) {
							for (JSONObject d : sharepaths_json_current) {
								if (ASUtil.jsonGetString(d, "share")
										.equalsIgnoreCase(scp.share.id)) {
									share_data = d;
									break;
								}
							}
						}

						// A share with no stored entry gets share, share_hr, share_code and
						// workspace, plus from_env and the path when the environment radio is
						// selected.
						if (share_data == null) {
							// New
							share_data = new JSONObject();
							share_data.put("share", scp.share.id);
							share_data.put("share_hr", scp.share.name);
							share_data.put("share_code", scp.share.code);
							share_data.put("workspace", ASCommon.getWorkspace().getID());
							if (scp.rb_env.isSelected()) {
								share_data.put("from_env", true);
								share_data.put("path", scp.tf_env.getText());
							}
						}

						share_data.put("enable", scp.cb_enable.isSelected());

						if (!share_data.containsKey("share")) {
							share_data.put("share", scp.share.id);
							share_data.put("share_hr", scp.share.name);
							share_data.put("share_code", scp.share.code);
						}

						// Environment entries are always sent with override false. Otherwise, when
						// the panel has an override row, its path and radio state are sent as path
						// and override.
						if (share_data.containsKey("from_env") && ASUtil.jsonGetBool(share_data, "from_env"))
							share_data.put("override", false);
						else if (scp.rb_override != null) {

							share_data.put("path", scp.tf_override.getText());
							share_data.put("override",
									scp.rb_override.isSelected());

						}
						// Outcome: read on and write on sends both as true; read on and write off
						// sends read true with no write key; read off sends neither key.
						share_data.put("read", false);
						share_data.put("write", false);
						if (scp.cb_read.isSelected()) {
							share_data.put("read", true);
							if (scp.cb_write.isSelected())
								share_data.put("write", true);
							else if (share_data.containsKey("write"))
								share_data.remove("write");
						} else {
							if (share_data.containsKey("read"))
								share_data.remove("read");
							if (share_data.containsKey("write"))
								share_data.remove("write");
						}
						// Each entry is stamped with this client's id before it goes into the
						// list.
						share_data.put("client", ASWindow.getWindow().getClient().getID());
						sharepaths_json.add(share_data);
					}
				}

				evt_data = new JSONObject();
				evt_data.put("sharepaths", sharepaths_json);
				JSONObject response = ASCommon.eventPUT(
						"/client/edit/sharepaths", evt_data, ASWindow
								.getWindow().getClient().getID());
				// The success notification appears only when checkResponse accepts the response;
				// the failure text and title are passed to checkResponse.
				if (ASGUI.checkResponse(response,
						"Could not update share path overrides!",
						"Configure client")) {
					l_notification.showNotification(ASLogRecord.INFO,
							"Share path override config were saved...");
				}
			}
		});
	}

	/**
	 * Deletes three settings files, workspace user settings, user settings and app settings, and
	 * collects one line per file. A missing file gives a warning line, and the summary is shown in
	 * one message dialog.
	 */
	@SuppressWarnings("unchecked")
	void clearPrefs() {
		String message = "";
		File f_settings = new File(ASCommon.getWorkspace().getUserSettingsPath());
		if (f_settings.exists()) {
			f_settings.delete();
			message += "Cleared workspace prefs...\n";
			ASCommon.debug("Deleted '" + f_settings.getAbsolutePath() + "'");
		} else {
			message += "[WARNING] No local workspace prefs found!\n";
			ASCommon.debug("'" + f_settings.getAbsolutePath() + "' does not exist!");
		}
		
		f_settings = new File(ASCommon.getUser().getUserSettingsPath());
		if (f_settings.exists()) {
			f_settings.delete();
			message += "Cleared user prefs...\n";
			ASCommon.debug("Deleted '" + f_settings.getAbsolutePath() + "'");
		} else {
			message += "[WARNING] No local user prefs found!\n";
			ASCommon.debug("'" + f_settings.getAbsolutePath() + "' does not exist!");
		}

		f_settings = new File(ASGUI.getSettingsPath());
		if (f_settings.exists()) {
			f_settings.delete();
			message += "Cleared app prefs...\n";
			ASCommon.debug("Deleted '" + f_settings.getAbsolutePath() + "'");
		} else {
			message += "[WARNING] No local app prefs found!\n";
			ASCommon.debug("'" + f_settings.getAbsolutePath() + "' does not exist!");
		}

		ASOptionPane.showMessageDialog(ASWindow.getWindow(), message);
	}

	/**
	 * Handles every field-backed control. Branches that open another dialog, open a URL, close the
	 * dialog or change the site return early. All other branches save a setting and then fall
	 * through to updateSettingsDialog.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_checkforupdates) {
			// The settings dialog is disposed before the update dialog is created, so the two are
			// never open together.
			setVisible(false);
			dispose();
			new ASUpdateDialog(false);
			return;
		} else if (e.getSource() == b_goto_downloads) {
			ASUtil.openURL("https://ixtaro.io/getapp");
			return;
		} else if (e.getSource() == cb_check_for_updates) {
			// Stores the inverse of the checkbox: checked writes "false" for skip-update-check,
			// unchecked writes "true".
			ASGUI.setSetting("skip-update-check",
					cb_check_for_updates.isSelected() ? "false" : "true");
			l_notification.showNotification(ASLogRecord.INFO,
					"Check for updates on startup are now: "
							+ (cb_check_for_updates.isSelected() ? "enabled" : "DISABLED") + "...");
		} else if (e.getSource() == b_changepassword) {
			new ASChangePasswordDialog("Change current ixtaro password");
			return;
		} else if (e.getSource() == cb_goto_recent_browsed) {
			// Writes under the same per-workspace-and-user key that createPrefsPane read.
			ASCommon.getWorkspace()
					.setSetting(
							"goto-recent-path-"
									+ ASCommon
											.getSettingKeyWorkspaceAndUsername(),
									cb_goto_recent_browsed.isSelected());
			l_notification.showNotification(ASLogRecord.INFO,
					"ixtaro file browser will "
							+ (cb_goto_recent_browsed.isSelected() ? "from now on" : "NOT") 
							+ " attempt to go to recent path location...");
		} else if (e.getSource() == rb_submitter_standard
				|| e.getSource() == rb_submitter_advanced) {
			// Stores 0 when standard is selected and 1 otherwise, matching the modes that
			// createPrefsPane compares against.
			ASCommon.getUser().setSetting("submitter-mode",
					rb_submitter_standard.isSelected() ? 0 : 1);
			l_notification.showNotification(ASLogRecord.INFO,
					"Submitter mode saved...");
		} else if (e.getSource() == rb_ixtaro_info_by_path
				|| e.getSource() == rb_ixtaro_info_by_user) {
			// Stores "path" when by-path is selected and "user" otherwise.
			ASCommon.getUser().setSetting("access_info_group_by",
					rb_ixtaro_info_by_path.isSelected() ? "path" : "user");
			l_notification.showNotification(ASLogRecord.INFO,
					"Submitter mode saved...");
		} else if (e.getSource() == cb_append_files) {
			ASCommon.getUser().setSetting("job-append",
					cb_append_files.isSelected());
			l_notification.showNotification(ASLogRecord.INFO,
					"Files will "
							+ (cb_append_files.isSelected() ? "" : "NOT")
							+ " be appended to previous transfer by default...");
		} else if (e.getSource() == cb_show_full_paths) {
			ASCommon.getUser().setSetting("show-full-paths",
					cb_show_full_paths.isSelected());
			l_notification.showNotification(ASLogRecord.INFO,
					"File paths in task list will from now on be "
							+ (cb_show_full_paths.isSelected() ? "shown in full (absolute)" : "on standard ixtaro share relative notation")
							+ "...");
		} else if (e.getSource() == cb_show_source_path) {
			ASCommon.getUser().setSetting("show-source-path",
					cb_show_source_path.isSelected());
			l_notification.showNotification(ASLogRecord.INFO,
					"Source path will now be "
							+ (cb_show_source_path.isSelected() ? "shown" : "hidden")
							+ " in task list...");
		} else if (e.getSource() == cb_show_destination_path) {
			ASCommon.getUser().setSetting("show-destination-path",
					cb_show_destination_path.isSelected());
			l_notification.showNotification(ASLogRecord.INFO,
					"Destination path will now be "
							+ (cb_show_destination_path.isSelected() ? "shown" : "hidden")
							+ " in task list...");
		} else if (e.getSource() == cb_enable_local_share_cache) {
			ASCommon.getUser().setSetting("local-share-cache-enable",
					cb_enable_local_share_cache.isSelected());
			l_notification.showNotification(ASLogRecord.INFO,
					"Local share cache is now: " + (cb_enable_local_share_cache.isSelected() ? "enabled" : "DISABLED") + "...");
		} else if (e.getSource() == cb_append_fetch_browser_share_metrics) {
			ASCommon.getUser().setSetting(
					"fetch-browser-share-metrics",
					cb_append_fetch_browser_share_metrics
					.isSelected());
			l_notification
			.showNotification(ASLogRecord.INFO,
					"Share metrics will "
							+ (cb_append_fetch_browser_share_metrics
									.isSelected() ? "" : "NOT")
									+ " be fetched when browsing shares...");
		} else if (e.getSource() == b_prefs_select_site) {
			// The previous site code, or "none", tells the site dialog what is current. Its static
			// _was_selected flag and getResultName are read after it closes.
			String prev_site_code = ASCommon.getWorkspace().getSiteCode(false);
			String prev_site_name = ASCommon.getWorkspace().getSiteName(false);
			new ASSelectSiteDialog(ASWindow.getWindow(), "Select new site:",
					false, prev_site_code != null ? prev_site_code : "none",
					null);
			if (ASSelectSiteDialog._was_selected) {
				String new_site = ASSelectSiteDialog.getResultName();
				// Nothing happens when no site was returned or the selected name equals the
				// previous code. A confirm result other than 0 cancels, and the warning is
				// appended when the site environment variable is set.
				if (new_site != null && !new_site.equals(prev_site_code)) {
					if (ASOptionPane
							.showConfirmDialog(
									ASWindow.getWindow(),
									"Change site from '"
											+ ASCommon.getWorkspace()
													.strSite(prev_site_name)
											+ "' to '"
											+ ASCommon.getWorkspace()
													.strSite(new_site)
											+ "' on this client/machine (will also be configured for eventual running background server on '"
											+ ASUtil.getHostname()
											+ "')?"
											+ (ASUtil.getSystemEnv("IXTARO_SITE") != null ? "\n\nIMPORTANT NOTE: IXTARO_SITE environment variable is set, this preference will be overidden by environment and have no effect."
													: "")) != 0)
						return;
					JSONObject evt_data = new JSONObject();
					// An empty selection is sent as a JSON null for "site"; any other value is
					// sent as the chosen name.
					evt_data.put("site", new_site.length() > 0 ? new_site
							: null);
					JSONObject response = ASCommon.eventPUT(
							"/client/edit", evt_data,
							ASWindow.getWindow().getClient().getID());
					if (ASGUI.checkResponse(response,
							"Could not set client site!", "Manage client"))
						l_notification.showNotification(
								ASLogRecord.INFO, " Client(s) at "
										+ ASUtil.getHostname()
										+ " is now at site '"
										+ ASCommon.getWorkspace().strSite(
												new_site) + "'...");
					return;
				}
			}
		} else if (e.getSource() == rb_autosave
				|| e.getSource() == rb_no_autosave) {
			// Autosave stores the folder field's text as "path-save-configured". "Ask where to
			// save" removes that setting, so download locations are asked for again.
			if (rb_autosave.isSelected()) {
				ASCommon.getWorkspace().setSetting("path-save-configured",
						tf_folder_autosave.getText());
				l_notification
				.showNotification(ASLogRecord.INFO, " Deliveries will now be downloaded to '"
						+ tf_folder_autosave.getText()
						+ "'...");
			} else {
				ASCommon.getWorkspace().removeSetting("path-save-configured");
				l_notification
				.showNotification(ASLogRecord.INFO,
						" Deliveries will now be prompted were to download..");
			}
			tf_folder_autosave.setEnabled(rb_autosave.isSelected());
			b_autosave_browse.setEnabled(rb_autosave.isSelected());
		} else if (e.getSource() == b_autosave_browse) {
			// The chooser starts in the current folder only if it is an existing directory. An
			// empty field gives new File(""), which does not exist, so the chooser gets null.
			String path = tf_folder_autosave.getText();
			if (path != null && (!new File(path).exists() || !new File(path).isDirectory()))
				path = null;
			ASFileChooserDialog fc = new ASFileChooserDialog(
					ASWindow.getWindow(), path != null ? new File(path) : null);
			fc.setDialogTitle("Select directory were to save incoming packages:");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Choose");
			int returnVal = fc.showOpenDialog();

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				// An approved directory is saved immediately as the autosave path and shown in the
				// field.
				ASCommon.getWorkspace().setSetting("path-save-configured",
						f.getAbsolutePath());
				tf_folder_autosave.setText(f.getAbsolutePath());
			}
		} else if (e.getSource() == cb_auto_scaling)
			updateScaling();
		else if (e.getSource() == b_conf_compute) {
			ASComputeDialog.create();
			return;
		} else if (e.getSource() == b_clear_prefs) {
			clearPrefs();
		} else if (e.getSource() == b_generate_api_key) {
			// A confirm result of 0 proceeds. The request asks for a key with scope
			// "user:developer", and a "message" in the response means failure, which is only
			// logged as a warning.
			if (ASOptionPane
					.showConfirmDialog(
							this,
							"Please confirm creating a new API KEY"
									+ "\n\n"
									+ "This key will only be valid on workspace "
									+ ASCommon.getWorkspaceName() + "("
									+ ASCommon.getWorkspaceCode() + "). Current API keys will still be valid.") == 0) {
				JSONObject data = new JSONObject();
				data.put("scope", "user:developer");
				@SuppressWarnings("deprecation")
				JSONObject response = ASCommon.eventPOST("user/apikey/create",
						data, ASCommon.getUserID());
				if (response.containsKey("message"))
					ASCommon.warning("Could not generate new API key! Details: "
							+ ASUtil.jsonGetString(response, "message"));
				else {
					String api_key = ASUtil.jsonGetString(response, "key");
					// The key is copied to the clipboard and shown once in the dialog. prefs_data
					// is cleared so the profile is fetched again in the refresh below, and the key
					// list is reloaded.
					ASUtil.copyToClipboard(api_key);
					prefs_data = null;
					ASOptionPane
					.showMessageDialog(
							ASWindow.getWindow(),
							"Here is your new API key, store it in a safe place - treat it as a password:"
									+ "\n\n" + api_key + "\n\n"
									+ "You will not be able to recall the " +
									"key again, if you loose it you will" +
									" " +
									"have to generate a new one. The key has also" +
									" been copied to " +
									"your clipboard.", "API key mgmt");
					reloadAPIKeys();
				}
			}
		} else if (e.getSource() == b_support) {
			ASUtil.openURL(ASCommon.SUPPORT_URL);
			return;
		} else if (e.getSource() == b_changelog) {
			ASUtil.openURL(ASCommon.SUPPORT_URL + "/changelog");
			return;
		} else if (e.getSource() == b_migration_notes) {
			new ASShowWebpageDialog("Migration notes", ASCommon.V3_MIGRATION_NOTES_URL);
			return;
		} else if (e.getSource() == b_launch_ixtaro_com) {
			ASUtil.openURL("https://ixtaro.com");
			return;
		} else if (e.getSource() == b_visit_portal) {
			ASUtil.openURL(ASCommon.getFrontendURL());
			return;
		} else if (e.getSource() == b_open_api_docs) {
			ASUtil.openURL("https://ixtaro-python-api.readthedocs.io/en/latest/");
			return;
		} else if (e.getSource() == b_logout) {
			setVisible(false);
			dispose();
			ASWindow.getWindow().logout(true);
			return;
		} else if (e.getSource() == b_close) {
			// Closing only hides and disposes the dialog. Settings were already saved as each
			// control changed, so there is nothing left to commit.
			setVisible(false);
			dispose();
			return;
		}

		updateSettingsDialog();
	}

	/**
	 * With auto selected, the stored "scaling" is removed, and the relaunch notice appears only if
	 * something was removed. Otherwise the selected "125%" is split at "%" to "125", divided by
	 * 100 to 1.25 and stored as "1.25". Either way the new scale applies after a relaunch.
	 */
	private void updateScaling() {
		if (cb_auto_scaling.isSelected()) {
			if (ASGUI.hasSetting("scaling")) {
				ASGUI.removeSetting("scaling");
				ASOptionPane
				.showMessageDialog(
						this,
						"App scaling restored to auto (detect from system), please relaunch app to have it take effect...",
						"Scaling");
			}
		} else {
			String scale_percent = ((String) cb_scale.getSelectedItem())
					.split("%")[0];
			double scale = Double.parseDouble(scale_percent) / 100d;
			ASGUI.setSetting("scaling", String.valueOf(scale));
			ASOptionPane
			.showMessageDialog(
					this,
					"App scaling set to "
							+ scale_percent
							+ "%, please relaunch app to have it take effect...",
							"Scaling");
		}
	}

	/**
	 * A selection change fires a DESELECTED event for the old item and a SELECTED event for the
	 * new one; reacting only to SELECTED saves the scale once per change.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == cb_scale && e.getStateChange() == ItemEvent.SELECTED) {
			updateScaling();
			updateSettingsDialog();
		}
	}

	/**
	 * Refreshes the parts of the dialog that depend on external state: the profile cache, site
	 * text, autosave visibility, scale combo visibility and proxy label. A failed profile fetch
	 * shows the error and returns before any of these are updated.
	 */
	protected void updateSettingsDialog() {
		ASCommon.debug("updatePrefsPanel()");

		JSONObject site = ASCommon.getWorkspace().getSite(true);
		String site_name = ASCommon.getWorkspace().getSiteName(true);
		JSONObject response;

		// The profile is fetched only while prefs_data is null, which is at the first call and
		// after an API key is created.
		if (prefs_data == null) {
			response = ASCommon.eventGET("user/profile", new JSONObject(),
					ASCommon.getUserID());

			if (response.containsKey("message")) {
				ASOptionPane
				.showMessageDialog(this,
						"Could not fetch prefs data from cloud! Details: "
								+ response.get("message"));
				return;
			}
			prefs_data = (JSONObject) response.get("result");
		}

		if (!ASCommon.supportRole()) {

			// p_site exists only for non-standard roles, so standard users skip the site text.
			if (p_site != null) {
				tf_prefs_site.setText((site_name != null ? site_name : "none")
						+ (site != null && ASUtil.jsonGetBool(site, "auto_detected") ? " (auto detected)" : ""));
				String s_site_info = "<html><i>";
				// A null, empty or "roaming" site name is described as outside any site. The main
				// site is described as head office, and any other name as a remote office with a
				// local proxy file server.
				if (site_name == null || site_name.equals("") || site_name.equals("roaming")) {
					s_site_info += " This client is assumed being outside any site, "
							+ "with no access to volumes on local LAN.";
				} else {
					if (ASCommon.getWorkspace().isAtMainSite(true))
						s_site_info += " This client is running within main office"
								+ " premises (hq), with direct LAN access to volumes.";
					else
						s_site_info += " This client is running at site/remote "
								+ "office '" + site_name + "', with direct LAN access to files on a local " +
										"site proxy file server.";
				}
				l_prefs_site_info.setText(s_site_info + "</i></html>");
				l_prefs_site_info.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			}

			// The autosave panels are non-null here, because createConfigPane builds them under
			// the same non-support-role condition.
			boolean show_autosave = true;
			p_prefs_autosave_header.setVisible(show_autosave);
			p_prefs_rb_autosave.setVisible(show_autosave);
			p_prefs_rb_no_autosave.setVisible(show_autosave);
			p_autosave.setVisible(show_autosave);
		}

		// The percent combo is shown only while Auto scaling is unchecked.
		cb_scale.setVisible(!cb_auto_scaling.isSelected());

		// Populate current proxy settings
		String conf_addr = "";
		String conf_port = "";

		// Look in ixtaro conf dir
		File f_proxy_settings = new File(ASCommon.getConfDir()
				+ File.separator + "proxy_settings.json");
		// Reads "address" and "port" from proxy_settings.json in the conf directory. A parse
		// failure is logged and leaves both values empty, which shows "(Not configured)".
		if (f_proxy_settings.exists()) {
			try {
				JSONObject d = (JSONObject) new JSONParser()
				.parse(ASUtil.readWriteFile(f_proxy_settings
						.getAbsolutePath()));
				conf_addr = ASUtil.jsonGetString(d, "address");
				if (d.containsKey("port"))
					conf_port = String.valueOf(ASUtil.jsonGetInt(d, "port"));
			} catch (ParseException e) {
				ASCommon.warning("Could not parse proxy envs stored @ '"
						+ f_proxy_settings.getAbsolutePath() + "'! Details: "
						+ e.toString());
			}
		}

		// The label shows the SOCKS proxy as address:port, using "-" for a missing address and
		// 1080 for a missing port; an address "gw" with no port shows "gw:1080".
		if (conf_addr.length() <= 0 && conf_port.length() <= 0) {
			l_proxy.setText("(Not configured)");
		} else {
			l_proxy.setText("Configured SOCKS proxy: "
					+ (conf_addr.length() > 0 ? conf_addr : "-")
					+ ":"
					+ (conf_port.length() > 0 ? conf_port
							: 1080));
		}
	}
}
