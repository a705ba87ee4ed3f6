/*
 * Shows a modal Swing dialog that creates or edits a share of one of several types (folder, home,
 * volume, host or collection) through the backend share endpoints. The constructor builds two
 * stacked panels: a user-selection step, where a new home share starts, and the share form. The
 * `step` field picks which panel is visible. `updateShareModifyDialog` recomputes visibility, the
 * generated code and the OK button's look after every field, checkbox or combo change. Pressing OK
 * either checks the chosen user and moves to the form, or sends a create POST or an edit PUT that
 * carries only the changed fields. The created or edited share goes into the static `_result`,
 * which callers read through `getResult` once the modal dialog returns. The static `deactivate`
 * and `delete` methods run their own confirm-then-DELETE flows.
 */
package com.ixtaro.gui.share;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.acl.ASCreateACLPanel;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOption;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.user.ASSelectUsersPanel;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.json.simple.JSONObject;

/**
 * The dialog is its own key, action, item and mouse listener: `actionPerformed` dispatches on the
 * event source, `itemStateChanged` only refreshes the layout, and the mouse callbacks are empty.
 */
public class ASModifyShareDialog extends ASDialog implements KeyListener, ActionListener, ItemListener, MouseListener {
  private static final long serialVersionUID = 6788352411284843027L;
  // CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 1 LINE
  private static int STEP_SELECT_USER = 0;
  // CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 1 LINE
  private static int STEP_EDIT_SHARE = 1;

  // CHECKSTYLE IGNORE VisibilityModifier FOR NEXT 1 LINE
  private int step;

  /**
   * A new ASFile built from the constructor's volume argument, with share and s_hr cleared; null
   * when editing. Folder creation reads its volume and path, and the success messages use its
   * readable name.
   */
  ASFile volume;
  /**
   * Resolved in the constructor to the caller's type, the edited share's type or TYPE_FOLDER; the
   * is* checks compare it case-insensitively.
   */
  String type;
  /**
   * Non-null exactly when an existing share is being edited; isEdit and every create-versus-edit
   * branch depend on it.
   */
  ASShare share;

  ASNotificationPanel l_notifications;

  ASPanel p_user;
  ASPanel p_share;
  ASLabel l_users_label;
  ASCheckBox cb_show_disabled;
  ASList<String> l_users;
  ASScrollPane sp_users;
  ASCheckBox cb_invitenew;
  ASTextField tf_username_invite;

  ASPanel p_server_select, p_volume_paths;
  ASPanel p_path_windows, p_path_mac, p_path_linux;
  ASComboBox<String> cb_servers;
  ASTextField tf_path_windows;
  ASTextField tf_path_windows_vpn;
  ASTextField tf_path_mac;
  ASTextField tf_path_mac_vpn;
  ASTextField tf_path_linux;
  ASTextField tf_path_linux_vpn;
  ASLabel l_volume, l_path;
  /**
   * Snapshot of getVolumePaths() taken right after the fields are filled for an edited volume, so
   * saving can tell whether the paths changed; it stays null in every other case.
   */
  String loaded_paths;
  ASTextField tf_name;
  ASCheckBox cb_advanced;
  ASTextField tf_code;
  ASPanel p_code, p_code_info;
  ASPanel p_enable, p_queue, p_description;
  ASCheckBox cb_generate_code;
  ASCheckBox cb_enable;
  ASComboBox<String> cb_queue;
  ASTextArea ta_description;
  ASCreateACLPanel p_acls;
  ASSelectUsersPanel p_users;
  ASButton b_more_settings, b_ok, b_cancel;
  ArrayList<ASUser> users;

  /**
   * True only while reloadClients rebuilds the server combo, so the item events fired by removing
   * and adding entries do not each trigger a full layout refresh.
   */
  boolean mute_events;

  /**
   * Static, so it is shared by all instances and the last dialog to finish wins; cleared by each
   * constructor once the role check passes, and set only when a create or edit response passes
   * checkResponse.
   */
  private static ASShare _result;

  /**
   * Create mode: no share is given, so the dialog builds a new share of the given type on the
   * given volume.
   */
  public ASModifyShareDialog(Window parent, ASFile volume, String type) {
    this(parent, null, volume, type);
  };

  /**
   * Edit mode: no volume is given, and a null type makes the main constructor take the share's own
   * type.
   */
  public ASModifyShareDialog(Window parent, ASShare share) {
    this(parent, share, null, null);
  };

  /**
   *
   * @param share
   *          Omit to create new share based on volume & type
   * @param volume
   *          Omit when editing share
   */
  public ASModifyShareDialog(Window parent, ASShare share, ASFile volume, String type) {
    // The parent must be resolved inside the super call because it has to be the first statement;
    // a null parent falls back to the main window.
    super(parent != null ? parent : ASWindow.getWindow());
    // Standard-role users get a message and an early return, so nothing is built and the dialog is
    // never placed or shown.
    if (ASCommon.standardRole()) {
      ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Only employees and admins can manage shares!");
      return;
    }
    ASCommon.debug(new StringBuilder("ASModifyShareDialog(..,").append(share).append(",").append(volume).append(",")
        .append(type).append(")").toString());
    ASModifyShareDialog._result = null;
    this.share = share;
    // Resolves the type before the title is chosen; for example, editing passes null, so
    // share.type is used, while creating with a null type falls back to a folder share.
    if (type == null) {
      if (share != null) {
        type = share.type;
      } else {
        type = ASShare.TYPE_FOLDER;
      }
    }
    // The title is the action phrase, prefixed with "Edit" and followed by the quoted name when
    // editing; for example, editing folder share "Docs" gives "Edit Share folder 'Docs'".
    String str_action = "Share folder";
    if (type.equals(ASShare.TYPE_COLLECTION)) {
      str_action = "Create collection";
    } else if (type.equals(ASShare.TYPE_HOME)) {
      str_action = "Create home share";
    } else if (type.equals(ASShare.TYPE_VOLUME)) {
      str_action = "Create volume";
    } else if (type.equals(ASShare.TYPE_HOST)) {
      str_action = "Create host volume";
    }
    this.setTitle(!this.isEdit() ? str_action
        : new StringBuilder("Edit ").append(str_action).append(" '").append(share.name).append("'").toString());
    this.type = type;
    // Clears share and s_hr on the new ASFile so the dialog's copy of the volume carries no share
    // link.
    if (volume != null) {
      this.volume = new ASFile(volume);
      if (this.volume.share != null) {
        this.volume.share = null;
      }
      if (this.volume.s_hr != null) {
        this.volume.s_hr = null;
      }
    }

    this.setModal(true);
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // Every panel added with this constraint uses gridwidth REMAINDER, so each one takes a full
    // row of the content panel.
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.gridwidth = GridBagConstraints.REMAINDER;
    ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
    this.getContentPane().addKeyListener(this);
    this.wd = ASWindowDecoration.apply(this, p_content, c);

    p_content.add(this.l_notifications = new ASNotificationPanel(p_content), c);
    // Select user panel
    c.weighty = 100;
    // weighty 100 lets the user panel, or the share panel beneath it, take the vertical space;
    // only one of the two is visible at a time.
    p_content.add(this.p_user = this.createUserSelectPanel(), c);
    // Rest; show & modify share panel:
    try {
      // Loading the form may need the backend. An expired token tells the main window, and any
      // other failure is logged. Both abort construction before the buttons are added or the
      // dialog is shown.
      p_content.add(this.p_share = this.createSharePanel(parent), c);
    } catch (IxtaroTokenExpiredException tee) {
      ASCommon.warning(tee);
      ASWindow.getWindow().tokenExpired();
      return;
    } catch (IxtaroException e) {
      ASCommon.warning(e);
      return;
    }

    // The button row is the last row (gridheight REMAINDER), with a small weight so it keeps its
    // height.
    c.weighty = 1;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.insets = new Insets(1, 1, 1, 1);
    JPanel p_buttons = new ASPanel(new FlowLayout());
    // The OK button starts with empty text; updateShareModifyDialog sets its text, colour and icon
    // from the step and the mode.
    this.b_ok = new ASButton("", ASGUI.COLOR_OK);
    this.b_ok.addActionListener(this);
    ASGUI.setComponentDimensions(this.b_ok, 200, 30);
    this.b_cancel = new ASButton("Cancel", ASGUI.getMatIcon("clear"), ASGUI.COLOR_CANCEL);
    this.b_cancel.addActionListener(this);
    ASGUI.setComponentDimensions(this.b_cancel, 200, 30);
    // Platform button order: Cancel comes before OK on macOS and after it elsewhere.
    if (ASUtil.isMac()) {
      // Cancel first on Mac
      p_buttons.add(this.b_cancel);
      p_buttons.add(this.b_ok);
    } else {
      p_buttons.add(this.b_ok);
      p_buttons.add(this.b_cancel);
    }
    p_content.add(p_buttons, c);
    // Runs later on the event queue, after the components exist, to choose the starting step, load
    // the online servers for a volume and focus the name field.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Only a new home share starts at user selection. The step field defaults to 0, which
        // equals STEP_SELECT_USER, so in that case setStep returns at once and the earlier
        // updateShareModifyDialog call has already shown the user panel.
        int initial_step = ASModifyShareDialog.STEP_EDIT_SHARE;
        if (!ASModifyShareDialog.this.isEdit() && ASModifyShareDialog.this.isHome()) {
          initial_step = ASModifyShareDialog.STEP_SELECT_USER;
        }
        if (ASModifyShareDialog.this.isVolume()) {
          ASModifyShareDialog.this.reloadClients();
        }
        ASModifyShareDialog.this.setStep(initial_step);
        ASModifyShareDialog.this.tf_name.requestFocus();
      }
    });
    // Only home shares need the user list; other types never display p_user.
    if (this.isHome()) {
      this.reloadUsers();
    }
    // The first layout pass, which hides the panels and rows that do not apply to the current
    // step, type and mode.
    this.updateShareModifyDialog();

    this.wd.setHelpURI("file-sharing");

    // Create mode gets a larger window (1000 by 520) than edit mode (800 by 420), leaving room for
    // the access-grant section.
    this.placeAndShow(800 + (!this.isEdit() ? 200 : 0), 420 + (!this.isEdit() ? 100 : 0), true);
  }

  // Getters
  /**
   * Return if we modify (or create) share
   */
  public boolean isEdit() {
    // Editing is defined only by the presence of an existing share; the type plays no part.
    if (this.share != null) {
      return true;
    }
    return false;
  }

  /**
   * Return is modifying or creating new volume
   */
  public boolean isVolume() {
    // Compared case-insensitively, so a type of "VOLUME" also counts as a volume here.
    return this.type.equalsIgnoreCase(ASShare.TYPE_VOLUME);
  }

  public boolean isFolder() {
    return this.type.equalsIgnoreCase(ASShare.TYPE_FOLDER);
  }

  public boolean isHome() {
    return this.type.equalsIgnoreCase(ASShare.TYPE_HOME);
  }

  public boolean isCollection() {
    return this.type.equalsIgnoreCase(ASShare.TYPE_COLLECTION);
  }

  // Servers
  private class ClientRecord {

    /**
     * The combo holds these records instead of bare clients, so the list shows toString while
     * getSelectedClient unwraps the client.
     */
    public ASClient client;

    public ClientRecord(ASClient client) {
      this.client = client;
    }

    @Override
    public String toString() {
      return new StringBuilder(String.valueOf(this.client.getCode())).append("@ site '").append(this.client.site_hr)
          .append("', IP: ").append(this.client.wan_ip).toString();
    }
  }

  /**
   * Returns null when nothing is selected, for example when no online server was found, so callers
   * must check before use.
   */
  private ASClient getSelectedClient() {
    if (this.cb_servers.getSelectedItem() == null) {
      return null;
    }
    return ((ClientRecord) this.cb_servers.getSelectedItem()).client;
  }

  /** The entered volume paths in the CLI form: "mac=/Volumes/x,windows=X:\\,...", empty ones left out. */
  private String getVolumePaths() {
    // The key order is fixed, so two calls over the same field contents always give identical
    // strings; the edit path relies on this when it compares with loaded_paths.
    String[] keys = { "mac", "mac_vpn", "linux", "linux_vpn", "windows", "windows_vpn" };
    ASTextField[] fields = { this.tf_path_mac, this.tf_path_mac_vpn, this.tf_path_linux, this.tf_path_linux_vpn,
        this.tf_path_windows, this.tf_path_windows_vpn };
    String paths = "";
    for (int i = 0; i < keys.length; i++) {
      // Values are trimmed and blank fields are skipped; for example, only a Linux path of
      // "/mnt/a" gives "linux=/mnt/a", and all fields empty gives "".
      if (fields[i].getText().trim().length() > 0) {
        paths += (paths.length() > 0 ? "," : "") + keys[i] + "=" + fields[i].getText().trim();
      }
    }
    return paths;
  }

  /**
   * Builds the home-share step: a user list with a "Show disabled" filter, and an invite option
   * for an email address that is not yet a user.
   */
  private ASPanel createUserSelectPanel() {
    ASPanel panel = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 100;
    panel.add(ASGUI.createFormPanel(this.l_users_label = new ASLabel("Select user:"),
        this.cb_show_disabled = new ASCheckBox("Show disabled")), c);
    // Toggling the filter reloads the list from the backend through actionPerformed.
    this.cb_show_disabled.addActionListener(this);
    this.l_users = new ASList<String>(new DefaultListModel<String>());
    // Single selection, because OK reads exactly one row and takes its first space-separated token
    // as the user's email.
    this.l_users.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.l_users.setFixedCellHeight(25);
    this.l_users.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        evt.getClickCount();
      }
    });
    c.weighty = 100;
    c.insets = new Insets(1, 30, 5, 1);
    panel.add(this.sp_users = new ASScrollPane(this.l_users), c);
    c.insets = new Insets(1, 10, 1, 10);
    c.weighty = 1;
    c.gridheight = GridBagConstraints.REMAINDER;
    // The invite checkbox also routes through actionPerformed, which refreshes the layout
    // afterwards.
    panel.add(ASGUI.createFormPanel(this.cb_invitenew = new ASCheckBox("Invite new user:"),
        this.tf_username_invite = new ASTextField(), 300), c);
    this.tf_username_invite.setToolTipText("Enter email address.");
    this.cb_invitenew.addActionListener(this);
    return panel;
  }

  /** Fetch online clients from backend, register at server select combo box */
  private void reloadClients() {
    // Queries clients with type 1, asks for the extra config attribute, and keeps only those whose
    // status is "online" in any letter case.
    try {
      ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
      vars.add(new ASGraphQLVariable("type", 1));
      ArrayList<ASClient> clients = ASClient.fetchClients(vars,
          ASUtil.concatLists(ASClient.ATTRIBUTES, new String[] {
          "config"
      }));
      ArrayList<ASClient> filtered = new ArrayList<ASClient>();
      for (ASClient client : clients) {
        if (!client.status.equalsIgnoreCase("online")) {
          continue;
        }
        filtered.add(client);
      }
      // Suppresses item events while the combo is rebuilt; the finally block clears the flag even
      // if adding an entry throws.
      this.mute_events = true;
      try {
        this.cb_servers.removeAllItems();
        for (ASClient client : filtered) {
          this.cb_servers.addItem(this.new ClientRecord(client));
        }
      } finally {
        this.mute_events = false;
      }
    } catch (IxtaroException e) {
      ASCommon.warning(e);
    } catch (IxtaroTokenExpiredException e) {
      ASCommon.warning(e);
      ASWindow.getWindow().tokenExpired();
    }
  }

  /**
   * Builds every form row up front, including rows that may never apply. Visibility is decided
   * later in updateShareModifyDialog, which means each field read on save always exists.
   */
  private ASPanel createSharePanel(Window parent) throws IxtaroException, IxtaroTokenExpiredException {
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.insets = new Insets(20, 10, 0, 10);
    c.weightx = 100;
    c.gridwidth = GridBagConstraints.REMAINDER;
    if (this.volume != null) {
      p.add(ASGUI.createFormPanel("Volume:", 100,
          this.l_volume = new ASLabel(this.volume.strVolume(), ASGUI.COLOR_TEXT_ACTIVE)), c);
      ASGUI.setComponentFont(this.l_volume, null, Font.BOLD, 0);
      c.insets = new Insets(0, 10, 2, 10);
      // A null volume path is shown as "/", matching the "/" default sent when a folder share is
      // created.
      p.add(ASGUI.createFormPanel("Path:", 100,
          ASGUI.createSplitPanel(
              this.l_path = new ASLabel(this.volume.path != null ? this.volume.path : "/", ASGUI.COLOR_TEXT_ACTIVE),
              new ASLabel("Relative volume", ASGUI.COLOR_TEXT_DISABLED))),
          c);
      ASGUI.setComponentFont(this.l_path, ASGUI.getFontName(Font.BOLD), Font.PLAIN, 0);
    }
    // For a new non-collection share with a volume path, the proposed name is the last path
    // element; for example, if the normalised path is /projects/alpha, the proposal is "alpha".
    String proposal = null;
    if (!this.isCollection()) {
      if (this.volume != null) {
        proposal = !this.isEdit() && this.volume.path != null
            ? new File(ASUtil.normalizePath(this.volume.path)).getName() : null;
      }
    }
    // The server selector is built for every type, but updateShareModifyDialog shows it only for
    // volumes.
    p.add(this.p_server_select = ASGUI.createFormPanel(new ASLabel("Select server:"),
        this.cb_servers = new ASComboBox<String>()), c);
    this.cb_servers.addItemListener(this);
    this.cb_servers.addItemListener(this);
    // Volume path selector(s) (OS specific, highlighted based on selected client)
    this.p_volume_paths = new ASPanel(new GridBagLayout());
    GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.weightx = 100;
    // The Windows, Mac and Linux rows are kept in fields so the row matching the selected server's
    // OS can be highlighted; the VPN rows are never highlighted.
    this.p_volume_paths.add(this.p_path_windows = ASGUI.createFormPanel(new ASLabel("Windows path:"), 150,
        this.tf_path_windows = new ASTextField()), c2);
    this.p_volume_paths.add(ASGUI.createFormPanel(new ASLabel("Windows VPN path:"), 150,
        this.tf_path_windows_vpn = new ASTextField()), c2);
    this.p_volume_paths.add(this.p_path_mac = ASGUI.createFormPanel(new ASLabel("Mac path:"), 150,
        this.tf_path_mac = new ASTextField()), c2);
    this.p_volume_paths.add(ASGUI.createFormPanel(new ASLabel("Mac VPN path:"), 150,
        this.tf_path_mac_vpn = new ASTextField()), c2);
    this.p_volume_paths.add(this.p_path_linux = ASGUI.createFormPanel(new ASLabel("Linux path:"), 150,
        this.tf_path_linux = new ASTextField()), c2);
    this.p_volume_paths.add(ASGUI.createFormPanel(new ASLabel("Linux VPN path:"), 150,
        this.tf_path_linux_vpn = new ASTextField()), c2);
    p.add(this.p_volume_paths, c);
    // When editing a volume, fills the path fields from share.paths. Keys match
    // case-insensitively, and the VPN entries are accepted as either "os:vpn" or "os_vpn". Unknown
    // keys are ignored.
    if (this.isVolume() && isEdit()) {
      // Populate volume paths:
      ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
      vars.add(new ASGraphQLVariable("id", new ObjectId(share.id)));
      HashMap<String, String> paths = share.paths;
      for (String key : paths.keySet()) {
        if (key.equalsIgnoreCase("windows")) {
          this.tf_path_windows.setText(paths.get(key));
        } else if (key.equalsIgnoreCase("windows:vpn") || key.equalsIgnoreCase("windows_vpn")) {
          this.tf_path_windows_vpn.setText(paths.get(key));
        } else if (key.equalsIgnoreCase("mac")) {
          this.tf_path_mac.setText(paths.get(key));
        } else if (key.equalsIgnoreCase("mac:vpn") || key.equalsIgnoreCase("mac_vpn")) {
          this.tf_path_mac_vpn.setText(paths.get(key));
        } else if (key.equalsIgnoreCase("linux")) {
          this.tf_path_linux.setText(paths.get(key));
        } else if (key.equalsIgnoreCase("linux:vpn") || key.equalsIgnoreCase("linux_vpn")) {
          this.tf_path_linux_vpn.setText(paths.get(key));
        }
      }
      // Taken after the fields are filled, so an unchanged form later reproduces this exact string
      // and no paths update is sent.
      this.loaded_paths = this.getVolumePaths();
    }
    c.insets = new Insets(15, 10, 1, 10);
    // The name starts as the stored name when editing; when creating it starts as the proposal, or
    // empty if there is none.
    p.add(ASGUI.createFormPanel("Name:", 100,
        this.tf_name = new ASTextField(!this.isEdit() ? proposal != null ? proposal : "" : this.share.name), 300,
        ASGUI.createSplitPanel(new ASLabel(""), this.cb_advanced = new ASCheckBox("Show advanced settings"))), c);
    this.tf_name.enlarge();
    // Every insert or removal refreshes the dialog, which keeps the generated code in step with
    // the name while Generate is ticked.
    this.tf_name.getDocument().addDocumentListener(new DocumentListener() {
      private void handleChange() {
        ASModifyShareDialog.this.updateShareModifyDialog();
      }

      @Override
      public void insertUpdate(final DocumentEvent e) {
        this.handleChange();
      }

      @Override
      public void removeUpdate(final DocumentEvent e) {
        this.handleChange();
      }

      @Override
      public void changedUpdate(final DocumentEvent e) {
        this.handleChange();
      }
    });
    this.cb_advanced.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
    this.cb_advanced.addActionListener(this);
    c.insets = new Insets(2, 10, 2, 10);
    this.p_code = new ASPanel(new GridBagLayout());
    GridBagConstraints c_code = ASGUI.createDefaultGridbagconstraints();
    c_code.gridheight = GridBagConstraints.REMAINDER;
    ASLabel l;
    this.p_code.add(l = new ASLabel("Code:"), c_code);
    ASGUI.setComponentDimensions(l, 100, l.getPreferredSize().height);
    // The code row shows only with advanced settings; the text field itself starts hidden and
    // appears when Generate is unticked.
    this.p_code.add(this.tf_code = new ASTextField(this.share != null ? this.share.code : ""), c_code);
    ASGUI.setComponentDimensions(this.tf_code, 200, this.tf_code.getPreferredSize().height);
    this.p_code.add(this.cb_generate_code = new ASCheckBox("Generate"), c_code);
    this.cb_generate_code.setToolTipText("Generate API code from name");
    // Generate is preset and visible only when creating; in edit mode it is unticked and hidden,
    // so the stored code stays editable.
    this.cb_generate_code.setSelected(!this.isEdit());
    this.cb_generate_code.setVisible(!this.isEdit());
    this.cb_generate_code.addActionListener(this);
    c_code.weightx = 100;
    c_code.gridwidth = GridBagConstraints.REMAINDER;
    this.p_code.add(new ASLabel(""), c_code);
    this.tf_code.setVisible(false);
    p.add(this.p_code, c);
    p.add(this.p_code_info = ASGUI.createFormPanel("", 100,
        l = new ASLabel("Workspace unique API share identifier.", ASGUI.COLOR_TEXT_DISABLED), 300), c);
    ASGUI.setComponentFont(l, null, -1, -1);
    this.p_code_info.setVisible(false);

    // Advanced options
    p.add(this.p_enable = ASGUI.createFormPanel("Enable:", 95, this.cb_enable = new ASCheckBox("Enable")), c);
    // New shares default to enabled; edited shares reflect their current state.
    if (this.share != null) {
      this.cb_enable.setSelected(this.share.isEnabled());
    } else {
      this.cb_enable.setSelected(true);
    }

    p.add(this.p_queue = ASGUI.createFormPanel("Queue:", 100, this.cb_queue = new ASComboBox<String>(), 400), c);
    this.p_queue.setToolTipText("Lock down all jobs involving this share to the specific queue, unless an override "
        + "is provided during job submit.");
    // Combo index 0 is the "-" entry with a null value, so workspace queue i sits at combo index i
    // + 1; for example, a share locked to the third queue (i = 2) preselects index 3. With no
    // match, "-" stays selected.
    int selected_index = 0;
    this.cb_queue.addItem(new ASOption("-", null));
    try {
      for (int idx = 0; idx < ASCommon.getWorkspace().getQueues().size(); idx++) {
        ASJob q = ASCommon.getWorkspace().getQueues().get(idx);
        this.cb_queue.addItem(new ASOption(new StringBuilder(String.valueOf(q.name)).append(" (").append(q.priority)
            .append(")").toString(), q.id));
        if (this.share != null && q.id.equals(this.share.queue)) {
          selected_index = idx + 1;
        }
      }
    } catch (IxtaroException e) {
      ASCommon.warning(e);
    } catch (IxtaroTokenExpiredException tee) {
      ASCommon.warning(tee);
      ASWindow.getWindow().tokenExpired();
    }
    this.cb_queue.setSelectedIndex(selected_index);
    p.add(this.p_description = ASGUI.createFormPanel("Description:", 100,
        this.ta_description = new ASTextArea(this.share != null ? this.share.description : ""), 400), c);
    this.ta_description.setRows(2);
    this.ta_description.setLineWrap(true);
    ASGUI.setComponentDimensions(this.ta_description, 400, 50);
    // When creating, a header is added and the ACL panel below it takes the remaining height.
    if (!this.isEdit()) {
      p.add(new ASSeparator(), c);
      p.add(ASGUI.createSplitPanel(new ASLabel("GRANT ACCESS:", ASGUI.COLOR_TEXT_DISABLED),
          new ASLabel("Hint: sub folders can be shared individually",
              ASGUI.getMatIcon("new_releases", ASGUI.COLOR_WARNING), ASGUI.COLOR_WARNING)),
          c);
      c.weighty = 100;
      c.gridheight = GridBagConstraints.REMAINDER;
    }
    // The panel calls back on every change so the OK button can show how many users will be
    // granted access.
    p.add(this.p_acls = new ASCreateACLPanel(parent, ASRole.ROLE_STANDARD, true, true, new ASRunnable() {
      @Override
      public Object run(Object arg) {
        ASModifyShareDialog.this.updateShareModifyDialog();
        return null;
      }
    }), c);
    // Access can be granted only while creating a folder share; the panel is built in every case
    // but shown only then.
    this.p_acls.setVisible(!this.isEdit() && this.type.equalsIgnoreCase(ASShare.TYPE_FOLDER));
    // In edit mode, "More settings" opens the web admin page through actionPerformed, and an empty
    // filler label absorbs the leftover height.
    if (this.isEdit()) {
      p.add(ASGUI.createToolbarFormPanel(this.b_more_settings = ASWindow.createAdminButton("More settings", "settings",
          "Change more share settings @ " + ASCommon.getBackendHostname(), this)), c);
      ASGUI.setComponentDimensions(this.b_more_settings, 150, 30);
      this.b_more_settings.setVisible(true);
      c.gridheight = GridBagConstraints.REMAINDER;
      c.weighty = 100;
      p.add(new ASLabel(), c);
    }
    return p;
  }

  @Override
  protected boolean isProgressDialog() {
    return false;
  }

  /**
   * Does nothing when the step is unchanged, so repeated calls with the current step trigger no
   * layout refresh.
   */
  public void setStep(int step) {
    if (step == this.step) {
      return;
    }
    this.step = step;
    this.updateShareModifyDialog();
  }

  private void reloadUsers() {
    // Runs through the label's execute helper; the dialog is refreshed from the fetched data.
    this.l_users_label.execute(new Runnable() {
      @Override
      public void run() {
        try {
          ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
          // Non-admins are offered only standard-role users; disabled users are left out unless
          // "Show disabled" is ticked.
          if (!ASCommon.adminRole()) {
            vars.add(new ASGraphQLVariable("role", ASRole.ROLE_STANDARD));
          }
          if (!ASModifyShareDialog.this.cb_show_disabled.isSelected()) {
            vars.add(new ASGraphQLVariable("status", "enabled"));
          }
          ArrayList<JSONObject> users_data = ASUser.fetchUsers(vars, ASUser.DEFAULT_ATTRIBUTES);
          ASModifyShareDialog.this.users = new ArrayList<ASUser>();
          for (JSONObject user_data : users_data) {
            ASModifyShareDialog.this.users.add(new ASUser(user_data));
          }
          // Sorts by user code so the list order is stable between reloads.
          Collections.sort(ASModifyShareDialog.this.users, new Comparator<ASUser>() {
            @Override
            public int compare(ASUser u1, ASUser u2) {
              return u1.getCode().compareTo(u2.getCode());
            }
          });
          DefaultListModel<String> lm = (DefaultListModel<String>) ASModifyShareDialog.this.l_users.getModel();
          lm.removeAllElements();
          for (ASUser user : ASModifyShareDialog.this.users) {
            String suffix = "";
            if (user.getRole().equals(ASRole.ROLE_EMPLOYEE)) {
              suffix = new StringBuilder(String.valueOf(suffix)).append(" [EMPLOYEE]").toString();
            } else if (user.getRole().equals(ASRole.ROLE_ADMIN)) {
              suffix = new StringBuilder(String.valueOf(suffix)).append(" [ADMIN]").toString();
            }
            if (user.getStatus().equalsIgnoreCase("disabled")) {
              suffix = new StringBuilder(String.valueOf(suffix)).append(" (DISABLED)").toString();
            }
            lm.addElement(new StringBuilder(String.valueOf(user.getCode())).append(suffix).toString());
          }
        } catch (IxtaroTokenExpiredException tee) {
          ASCommon.warning(tee);
          ASWindow.getWindow().tokenExpired();
        } catch (IxtaroException e) {
          ASCommon.warning(e);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              ASOptionPane.showMessageDialog(ASModifyShareDialog.this,
                  new StringBuilder("Could not load users fom ixtaro, details: ").append(e).toString());
              ASModifyShareDialog.this.setVisible(false);
              ASModifyShareDialog.this.dispose();
            }
          });
        }
      }
    });
  }

  /**
   * Grants one user access to the new share's root: builds the entity "user:<email>" and target
   * "share:<id>" with path "/", copies the read and write flags from the ACL panel, and adds the
   * notify flag and message only when notification is chosen. Returns true when the POST response
   * passes checkResponse.
   */
  private boolean createACL(String email, String share_id) {
    String str_access = this.p_acls.isRead() ? "download & list files" : "";
    if (this.p_acls.isWrite()) {
      str_access = new StringBuilder(String.valueOf(str_access))
          .append(str_access.length() > 0 ? " as well as " : "").append("upload & modify files").toString();
    }
    JSONObject d = new JSONObject();
    d.put("entity", new StringBuilder("user:").append(email).toString());
    d.put("target", new StringBuilder("share:").append(share_id).toString());
    d.put("path", "/");
    d.put("read", this.p_acls.isRead());
    d.put("write", this.p_acls.isWrite());
    if (this.p_acls.doNotify()) {
      d.put("notify", true);
      d.put("message", this.p_acls.getMessage());
    }
    JSONObject response = ASCommon.eventPOST("/acl/create", d);
    ASCommon.debug(new StringBuilder("Create ACL entry response: ").append(response.toString()).toString());
    if (ASGUI.checkResponse(response,
        new StringBuilder("Could not create ACL entry for user '").append(email).append("'!").toString(),
        "Grant user access to ")) {
      // The success notice names the folder through this.volume, the volume of the share just
      // created.
      ASWindow.getNotificationPanel()
          .showNotification(ASLogRecord.INFO,
          new StringBuilder("Successfully shared folder ").append(this.volume.toStringHR()).append(" with user '")
              .append(email).append("'!").toString());
      return true;
    }
    return false;
  }

  @Override
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
  }

  @Override
  public void keyPressed(KeyEvent e) {
    // Enter goes through the OK button so validation runs exactly as for a click; Escape closes
    // without setting a result.
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      this.b_ok.doClick();
    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      this.setVisible(false);
      this.dispose();
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
  }

  @Override
  public void keyTyped(KeyEvent e) {
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // Item events come from the server combo; while it is being repopulated they are ignored.
    if (this.mute_events) {
      return;
    }
    this.updateShareModifyDialog();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Every branch runs inside one try block, so any exception is logged instead of reaching the
    // event thread; unless a branch returns first, the layout is refreshed at the end.
    try {
      if (e.getSource() == this.cb_show_disabled) {
        this.reloadUsers();
      } else if (e.getSource() == this.cb_generate_code) {
        // When Generate is unticked on a new share with an empty code, the code is seeded with the
        // raw name, not the sanitised form used while Generate is ticked.
        if (!this.isEdit() && this.tf_code.getText().length() == 0 && !this.cb_generate_code.isSelected()) {
          // Fill in name
          this.tf_code.setText(this.tf_name.getText());
        }
      } else if (e.getSource() == this.b_more_settings) {
        // Opens the web admin volumes page under the frontend URL.
        ASUtil.openURL(new StringBuilder(String.valueOf(ASCommon.getFrontendURL())).append("/admin/volumes").toString());
      }

      else if (e.getSource() == this.b_ok) {
        // User-selection step: work out the email for the home share, make sure the share does not
        // exist yet, then move to the form.
        if (this.step == STEP_SELECT_USER) {
          // Check user, or prepare the adding of a new one
          String email;
          if (this.cb_invitenew.isSelected()) {
            // New user
            email = this.tf_username_invite.getText().trim();
            // Only a minimal check: the address must be non-blank and contain "@"; for example,
            // "bob" is rejected and "bob@x" is accepted.
            if (email.length() == 0 || !email.contains("@")) {
              ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid email address!", this.getTitle(),
                  JOptionPane.WARNING_MESSAGE);
              return;
            }
            // Verify not exists
            try {
              // Looks the address up by code and stops if a user already has it; if the lookup
              // itself fails, the error is shown and the flow continues.
              ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
              vars.add(new ASGraphQLVariable("code", email));
              if (ASUser.fetchUser(vars, ASUser.DEFAULT_ATTRIBUTES) != null) {
                ASOptionPane.showMessageDialog(this.getASDialog(),
                    new StringBuilder("User '").append(email).append("' already exists!").toString(), this.getTitle(),
                    JOptionPane.WARNING_MESSAGE);
                return;
              }
            } catch (IxtaroTokenExpiredException tee) {
              ASCommon.warning(tee);
              ASWindow.getWindow().tokenExpired();
              return;
            } catch (IxtaroException e2) {
              ASCommon.warning(e2);
              ASOptionPane.showMessageDialog(this,
                  new StringBuilder("Could not check if user exists, details: ").append(e2).toString());
            }
          } else {
            // Existing user, verify selected
            if (this.l_users.getSelectedValue() == null) {
              ASOptionPane.showMessageDialog(this.getASDialog(), "Please select a user!", "Create home share",
                  JOptionPane.WARNING_MESSAGE);
              return;
            }
            email = this.l_users.getSelectedValue().split(" ")[0];
          }
          // Verify that user has no home share already
          try {
            // A share whose code is the email means the user already has a home share. An expired
            // token or other lookup failure is reported, but the flow still moves on.
            ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
            vars.add(new ASGraphQLVariable("code", email));
            JSONObject result = ASShare.fetchShare(vars, ASShare.ATTRIBUTES);
            if (result != null) {
              ASOptionPane.showMessageDialog(this.getASDialog(),
                  new StringBuilder("User '").append(email).append("' home share already exists!").toString(),
                  this.getTitle(), JOptionPane.WARNING_MESSAGE);
              return;
            }
          } catch (IxtaroTokenExpiredException e1) {
            ASCommon.warning(e1);
            ASWindow.getWindow().tokenExpired();
          } catch (Exception e2) {
            ASCommon.warning(e2);
            this.l_notifications.showNotification(ASLogRecord.WARNING,
                new StringBuilder("Could not fetch collections, details: ").append(e2).toString());
          }
          // Both the home share name and its code become the email, and the code is locked. The
          // name field is also disabled for home shares on the next refresh.
          this.tf_name.setText(email);
          this.tf_code.setText(email);
          this.tf_code.setEditable(false);
          // Proceed ...
          this.setStep(ASModifyShareDialog.STEP_EDIT_SHARE);
        } else {
          // Form step: a blank or all-space name stops here, before anything is sent.
          if (this.tf_name.getText().trim().length() == 0) {
            ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid share name!", this.getTitle(),
                JOptionPane.WARNING_MESSAGE);
            return;
          }
          // Builds and sends the create or edit request through the OK button's execute helper.
          this.b_ok.execute(new Runnable() {
            @Override
            public void run() {
              JSONObject d;
              d = new JSONObject();
              String name = ASModifyShareDialog.this.tf_name.getText();
              String code = ASModifyShareDialog.this.tf_code.getText();
              // The selected option's value is matched against the current workspace queues; "-",
              // a null value or no match leaves queue as "".
              ASOption selected_queue = (ASOption) ASModifyShareDialog.this.cb_queue.getSelectedItem();
              String queue = "";
              if (selected_queue != null && selected_queue.getValue() != null) {
                try {
                  for (ASJob q : ASCommon.getWorkspace().getQueues()) {
                    if (q.id.equals(selected_queue.getStringValue())) {
                      queue = q.id;
                      break;
                    }
                  }
                } catch (IxtaroException e) {
                  ASCommon.warning(e);
                } catch (IxtaroTokenExpiredException tee) {
                  ASCommon.warning(tee);
                  ASWindow.getWindow().tokenExpired();
                }
              }
              String description = ASModifyShareDialog.this.ta_description.getText();
              if (!ASModifyShareDialog.this.isEdit()) {
                // Create from ground up
                d.put("name", name);
                d.put("type", ASModifyShareDialog.this.type);
                d.put("status", ASModifyShareDialog.this.cb_enable.isSelected() ? ASShare.STATUS_ENABLED : ASShare.STATUS_DISABLED);
                // A home share sends the invite flag only for a new user. A folder share sends the
                // parent volume and a path that defaults to "/" when empty.
                if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
                  if (ASModifyShareDialog.this.cb_invitenew.isSelected()) {
                    d.put("invite", true);
                  }
                } else if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_FOLDER)) {
                  d.put("parent", ASModifyShareDialog.this.volume.volume);
                  d.put("path", (ASModifyShareDialog.this.volume.path != null && ASModifyShareDialog.this.volume.path.length() > 0)
                      ? ASModifyShareDialog.this.volume.path : "/");
                }
                // A volume sends a server id only when a server is selected, and always sends the
                // paths string, even when it is "".
                if (ASModifyShareDialog.this.isVolume()) {
                  ASClient client = ASModifyShareDialog.this.getSelectedClient();
                  if (client != null) {
                    d.put("server", client.getID());
                  }
                  d.put("paths", ASModifyShareDialog.this.getVolumePaths());
                }
                // With Generate ticked no code key is sent; otherwise a blank code shows a message
                // and returns, which leaves the dialog open.
                if (!ASModifyShareDialog.this.cb_generate_code.isSelected()) {
                  if (code.trim().length() == 0) {
                    ASOptionPane.showMessageDialog(ASModifyShareDialog.this, "Please provide share code!");
                    return;
                  }
                  d.put("code", code);
                }
                if (queue != null && queue.length() > 0) {
                  d.put("queue", queue);
                }
                d.put("description", description);
                JSONObject response = ASCommon.eventPOST("/share/create", d);
                ASCommon.debug(new StringBuilder("Create share response: ").append(response.toString()).toString());
                if (ASGUI.checkResponse(response, "Could not create share!", ASModifyShareDialog.this.getTitle())) {
                  // The new share is taken from the first element of the response's "result" list;
                  // the dialog closes before the messages and access grants that follow.
                  ASModifyShareDialog._result = new ASShare(((ArrayList<JSONObject>) response.get("result")).get(0));
                  ASModifyShareDialog.this.setVisible(false);
                  ASModifyShareDialog.this.dispose();
                  // Create success, notify
                  String message = "?";
                  if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_HOST)) {
                    message = new StringBuilder("Host '").append(ASModifyShareDialog.this.volume.toStringHR())
                        .append("' were successfully created.").toString();
                  } else if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_VOLUME)) {
                    message = new StringBuilder("Volume '").append(ASModifyShareDialog.this.tf_name.getText())
                        .append("' were successfully created.").toString();
                  } else if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_FOLDER)) {
                    message = new StringBuilder("Folder '").append(ASModifyShareDialog.this.volume.toStringHR())
                        .append("' were shared as '").append(ASModifyShareDialog.this.tf_name.getText()).append("'.")
                        .toString();
                  } else if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
                    message = new StringBuilder("Home share were successfully created for user '")
                        .append(ASModifyShareDialog.this.tf_name.getText()).append("'.").toString();
                  } else if (ASModifyShareDialog.this.type.equalsIgnoreCase(ASShare.TYPE_COLLECTION)) {
                    message = new StringBuilder("Collection '").append(ASModifyShareDialog.this.tf_name.getText())
                        .append("' were successfully created.").toString();
                  }
                  ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, message);
                  // Folder share with users?
                  if (ASModifyShareDialog.this.p_acls.count() > 0) {
                    final String share_id = ASModifyShareDialog._result.id;
                    final ArrayList<String> users = ASModifyShareDialog.this.p_acls.getEmails();
                    int resp = ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
                        new StringBuilder("Please confirm granting the following user(s) access to shared folder '")
                            .append(ASModifyShareDialog._result.name).append("':\n").append("\n")
                            .append(ASUtil.strArray(users, "\n")).toString());
                    if (resp == JOptionPane.OK_OPTION) {
                      // =========================== Grant
                      // Access
                      new ASProgressDialog(ASModifyShareDialog.this, new Runnable() {
                        @Override
                        public void run() {
                          // Grants users one by one and checks for cancel before each. The finally
                          // block reports how many calls were made even after a cancel or an
                          // exception; for example, a cancel after two users still reports "2
                          // user(s)".
                          int count = 0;
                          try {
                            for (String email : users) {
                              if (ASProgressDialog.getProgressDialog().isCancelled()) {
                                return;
                              }
                              ASModifyShareDialog.this.createACL(email, share_id);
                              count++;
                              ASProgressDialog.getProgressDialog()
                                  .setTitle(new StringBuilder("Granted user '").append(email).append("' access...")
                                      .toString());
                            }
                          } finally {
                            if (count > 0) {
                              ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
                                  new StringBuilder("Successfully granted folder access to ").append(count)
                                      .append(" user(s)").toString());
                            }
                          }
                        }
                      }, "Granting access", true, -1);
                    }
                  }
                }
              } else {
                // Edit existing share
                if (!ASModifyShareDialog.this.share.name.equals(name)) {
                  d.put("name", name);
                  if (ASModifyShareDialog.this.cb_generate_code.isSelected()) {
                    d.put("generate_code", true);
                  }
                }
                if (!ASModifyShareDialog.this.share.code.equals(code)) {
                  d.put("code", code);
                }
                // Sent only when Enable was toggled. Enabling maps disabled to enabled and any
                // other status to offline; disabling maps enabled to disabled and any other status
                // to offline-disabled. For example, an offline share that is unticked becomes
                // offline-disabled.
                if (ASModifyShareDialog.this.share.isEnabled() != ASModifyShareDialog.this.cb_enable.isSelected()) {
                  if (ASModifyShareDialog.this.cb_enable.isSelected()) {
                    // Enable
                    d.put("status", ASModifyShareDialog.this.share.status.equals(ASShare.STATUS_DISABLED) ? ASShare.STATUS_ENABLED
                        : ASShare.STATUS_OFFLINE);
                  } else {
                    // Disable
                    d.put("status", ASModifyShareDialog.this.share.status.equals(ASShare.STATUS_ENABLED)
                        ? ASShare.STATUS_DISABLED : ASShare.STATUS_OFFLINE_DISABLED);
                  }
                }
                // queue is "" when "-" is selected, so a share that had queue q1 receives "",
                // which clears the queue lock.
                if (queue != null) {
                  if (ASModifyShareDialog.this.share.queue == null || !ASModifyShareDialog.this.share.queue.equals(queue)) {
                    d.put("queue", queue);
                  }
                } else if (ASModifyShareDialog.this.share.queue != null) {
                  // Remove queue:
                  d.put("queue", "");
                }
                // The description is sent when it differs from the stored one, or when the share
                // had none and text was entered.
                if ((ASModifyShareDialog.this.share.description != null && !ASModifyShareDialog.this.share.description.equals(description))
                    || (ASModifyShareDialog.this.share.description == null && description.length() > 0)) {
                  d.put("description", description);
                }
                // For volumes, paths are sent only when the rebuilt string differs from the
                // snapshot taken on load.
                if (ASModifyShareDialog.this.isVolume() && !ASModifyShareDialog.this.getVolumePaths().equals(ASModifyShareDialog.this.loaded_paths)) {
                  d.put("paths", ASModifyShareDialog.this.getVolumePaths());
                }
                // The PUT targets the share's id and is sent even when no field changed.
                JSONObject response = ASCommon.eventPUT("/share/edit", d, ASModifyShareDialog.this.share.id);
                ASCommon.debug(new StringBuilder("Edit share response: ").append(response.toString()).toString());
                if (ASGUI.checkResponse(response, "Could not modify share!", ASModifyShareDialog.this.getTitle())) {
                  // On success the updated share becomes the result and the dialog closes; on
                  // failure it stays open so the input can be corrected.
                  ASModifyShareDialog._result = new ASShare(((ArrayList<JSONObject>) response.get("result")).get(0));
                  ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
                      new StringBuilder("Share '").append(name).append("' were successfully updated!").toString());
                  ASModifyShareDialog.this.setVisible(false);
                  ASModifyShareDialog.this.dispose();
                }
              }
            }
          });
        }
      } else if (e.getSource() == this.b_cancel) {
        // Cancel closes without touching _result, so getResult stays null for this dialog.
        this.setVisible(false);
        this.dispose();
        return;
      }
      // Refreshes the dialog after the checkbox, generate and OK branches, for example so a ticked
      // "Show advanced settings" reveals its rows.
      this.updateShareModifyDialog();
    } catch (Exception ex) {
      ASCommon.warning(ex);
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  /**
   * Present deactivate dialog (server side deactivation).
   *
   * @param parent
   *          Window to hang dialog on
   * @param share
   *          Share to deactivate
   */
  public static boolean deactivate(Window parent, ASShare share) {
    // Shows a confirm dialog, then sends a DELETE to the deactivate endpoint with an empty body
    // and the share id. Returns true only when the user confirmed and the response passed
    // checkResponse; _result is not touched.
    if (ASOptionPane.showConfirmDialog(parent,
        new StringBuilder("Really deactivate ").append(share.strType()).append(" '").append(share.name).append("'?\n\n")
            .append(
                "Share will be put offline together with associated ACLs, no ongoing file operation(s) may occur. File(s) on disk will be left untouched.")
            .toString(),
        "Delete share") == JOptionPane.OK_OPTION) {
      JSONObject response = null;
      response = ASCommon.eventDELETE("/share/deactivate", new JSONObject(), share.id);
      ASCommon.debug(new StringBuilder("Delete share response: ").append(response.toString()).toString());
      if (ASGUI.checkResponse(response, "Could not deactivate share!", "Delete share")) {
        ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
            new StringBuilder("Share '").append(share.name).append("' were successfully deactivated!").toString());
        return true;
      }
    }
    return false;
  }

  /**
   * Present delete dialog (actual server side deletion).
   *
   * @param parent
   *          Window to hang dialog on
   * @param share
   *          Share to delete
   */
  public static boolean delete(Window parent, ASShare share) {
    // Same flow as deactivate, aimed at the delete endpoint, with a stronger warning that the
    // action cannot be undone.
    if (ASOptionPane.showConfirmDialog(parent,
        new StringBuilder("Really DELETE ").append(share.strType()).append(" '").append(share.name).append("'?\n\n")
            .append(
                "This cannot be undone, associated ACLs will also be deleted. File(s) on disk will be left untouched.")
            .toString(),
        "Delete share") == JOptionPane.OK_OPTION) {
      JSONObject response = null;
      response = ASCommon.eventDELETE("/share/delete", new JSONObject(), share.id);
      ASCommon.debug(new StringBuilder("Delete share response: ").append(response.toString()).toString());
      if (ASGUI.checkResponse(response, "Could not delete share!", "Delete share")) {
        ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
            new StringBuilder("Share '").append(share.name).append("' were successfully deleted!").toString());
        return true;
      }
    }
    return false;
  }

  /**
   * Get the created or modified share.
   */
  public static ASShare getResult() {
    // Read after the modal dialog returns; null if the user cancelled, the request failed or the
    // role check rejected the user.
    return ASModifyShareDialog._result;
  }

  /**
   * Update share modification screen.
   */
  public void updateShareModifyDialog() {
    ASCommon.debug("updateShareCreateDialog()");
    // Each refresh clears the notification panel first, so a notice shown just before a step
    // change is gone by the time the new step is displayed.
    this.l_notifications.hideNotification();
    // Exactly one of the two main panels is visible, chosen by the current step.
    this.p_user.setVisible(this.step == ASModifyShareDialog.STEP_SELECT_USER);
    this.p_share.setVisible(this.step == ASModifyShareDialog.STEP_EDIT_SHARE);
    this.tf_name.setEnabled(!this.type.equals(ASShare.TYPE_HOME)); // Can't change home share name
    this.p_server_select.setVisible(this.isVolume());
    // Highlights the path row that matches the selected server's OS and makes the other rows
    // transparent; with no server selected the rows keep their previous look.
    if (this.isVolume() && this.getSelectedClient() != null) {
      ASClient client = this.getSelectedClient();
      if (client.isWindows()) {
        this.p_path_windows.setOpaque(true);
        this.p_path_windows.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
      } else {
        this.p_path_windows.setOpaque(false);
      }

      if (client.isMac()) {
        this.p_path_mac.setOpaque(true);
        this.p_path_mac.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
      } else {
        this.p_path_mac.setOpaque(false);
      }
      if (client.isLinux()) {
        this.p_path_linux.setOpaque(true);
        this.p_path_linux.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
      } else {
        this.p_path_linux.setOpaque(false);
      }
    }
    this.p_volume_paths.setVisible(this.isVolume());
    // "Show advanced settings" controls the code, enable, queue and description rows together; the
    // info line appears only while a code is typed by hand.
    this.p_code.setVisible(this.cb_advanced.isSelected());
    this.tf_code.setVisible(!this.cb_generate_code.isSelected());
    this.p_code_info.setVisible(this.cb_advanced.isSelected() && !this.cb_generate_code.isSelected());
    this.tf_code.setEnabled(!this.cb_generate_code.isSelected());
    // While Generate is ticked on a new share, the code is rebuilt from the name. The underscores
    // from the first replace are themselves removed by the second, so "My Share #1" becomes
    // "MyShare1".
    if (this.cb_generate_code.isSelected() && !this.isEdit()) {
      String proposal = this.tf_name.getText().trim();
      // Spaces become underscores, anything but ASCII letters, digits, '@', '.' and '-' is dropped
      proposal = proposal.replace(" ", "_").replaceAll("[^a-zA-Z0-9@.-]", "");
      this.tf_code.setText(proposal);
    }
    this.p_enable.setVisible(this.cb_advanced.isSelected());
    this.p_queue.setVisible(this.cb_advanced.isSelected());
    this.p_description.setVisible(this.cb_advanced.isSelected());
    // The label is "Next" during user selection and "Save" when editing; on create it counts the
    // ACL users, for example "Share folder with 1 user", "Share folder with 3 users", or just
    // "Share folder" with none.
    int n_acls = this.p_acls.count();
    this.b_ok.setBackground(this.step == ASModifyShareDialog.STEP_SELECT_USER ? ASGUI.COLOR_ACTION : ASGUI.COLOR_IXTARO_NEW_BG);
    this.b_ok.setText(this.step == ASModifyShareDialog.STEP_SELECT_USER ? "Next"
        : (!this.isEdit() ? new StringBuilder("Share folder")
            .append(n_acls > 0 ? new StringBuilder(" with ").append(n_acls).append(" user").append(1 < n_acls ? "s" : "")
                .toString() : "")
            .toString() : "Save"));
    this.b_ok.setIcon(this.step == ASModifyShareDialog.STEP_SELECT_USER ? ASGUI.getEmptyIcon()
        : (!this.isEdit() ? ASGUI.getMatIcon("share") : ASGUI.getMatIcon("save")));
  }

}
