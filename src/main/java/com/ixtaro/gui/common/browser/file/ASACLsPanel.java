/*
 * Shows one share's access entries as a collapsible card inside an access-info view: a header row
 * with an expand arrow, title, grant, open and edit buttons, and a content area listing the
 * entries grouped by path or by user, as a user setting chooses. The constructor builds the
 * header, then the content, then calls updateACLsPanel so that visibility matches the expanded
 * flag. Header clicks and button actions go through actionPerformed, which ends by calling
 * updateACLsPanel again. The grouping builders set have_acls and root_not_shared, and
 * createContent reads them afterwards, so a builder must run first. Grant and delete actions call
 * the server and then reload ap.fbp, which rebuilds the cards.
 */
package com.ixtaro.gui.common.browser.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCopyToClipboardPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.share.ASModifyShareDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ScrollPaneConstants;

import org.json.simple.JSONObject;

/**
 * One card per share. It acts as the ActionListener for its own expand, grant, edit and open
 * buttons and tells them apart by event source. Per-entry delete buttons have their own anonymous
 * listeners.
 */
public class ASACLsPanel extends ASPanel implements ActionListener {

  private static final long serialVersionUID = -5044958353041336694L;

  /**
   * Owning access-info panel. Through its fbp field, the card reads the browser path and selection
   * and triggers reloads after changes.
   */
  ASAccessInfoPanel ap;
  public ASShare share;
  /**
   * True while the content area is shown. For the focus share, setExpanded also saves it to the
   * workspace setting.
   */
  public boolean expanded;
  /**
   * is_focus_share picks the header colour, shows the grant buttons and persists the expanded
   * state. have_acls and root_not_shared are written by whichever grouping builder runs and read
   * at the end of createContent.
   */
  private boolean is_focus_share, have_acls, root_not_shared;

  ASButton b_expand, b_open_header, b_open_content, b_edit, b_delete;
  ASLabel l_title, l_share_path;
  ASButton b_create_acl_header, b_create_acl_content;
  ASPanel p_content;
  ASLabel l_no_acl;

  public ASACLsPanel(ASAccessInfoPanel ap, ASShare share, boolean is_focus_share, boolean expanded) {
    super(new GridBagLayout());
    this.ap = ap;
    this.share = share;
    this.is_focus_share = is_focus_share;

    // A saved workspace value can only collapse an expanded focus share or keep it open. If the
    // caller passes false, the setting is not consulted, and non-focus shares ignore it entirely.
    if (this.is_focus_share && expanded && ASCommon.getWorkspace().hasSetting("browser-acls-expand-focus-share")) {
      expanded = ASCommon.getWorkspace().getBoolSetting("browser-acls-expand-focus-share", true);
    }
    this.expanded = expanded;

    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.weightx = 100.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // The badge count passed in is the number of access entries on the share, not a count of
    // distinct folders.
    add(createHeader(share.acls.size()), c);

    // Content
    c.insets.left = 0;
    // The content spans the remaining rows below the header. It is kept in p_content so
    // updateACLsPanel can show or hide it.
    c.gridheight = GridBagConstraints.REMAINDER;
    add(p_content = createContent(), c);

    setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BORDER));

    // Must come last, because it touches b_expand, l_title, l_share_path, b_create_acl_header and
    // p_content, which are created by the two builders above.
    updateACLsPanel();

  }

  /**
   * Builds a grant button in two forms. The wide form reads "Grant access to <last path segment>",
   * so for ap path "docs/reports" it shows "Grant access to reports". The narrow form is "+" at a
   * fixed 28 px width. Both are 25 px high and report to this card's actionPerformed.
   */
  private ASButton genCreateACLButton(boolean wide) {
    String folder = "";
    if (ap.getPath().path != null) {
      String[] parts = ap.getPath().path.split("/");
      folder = " to " + parts[parts.length - 1];
    }
    ASButton result = new ASButton(1, wide ? "Grant access" + folder : "+",
        ASGUI.getMatIcon("person_add"));
    result.setRolloverIcon(ASGUI.getMatIconHover("person"));
    result.addActionListener(this);
    // The tooltip reads the browser's own path (ap.fbp), not ap's path, and shows "/" when that
    // path is null.
    result
        .setToolTipText("Grant user access to '" + (ap.fbp.getPath().path != null ? ap.fbp.getPath().path.split("/")[ap.fbp.getPath().path.split("/").length - 1] : "/")
            + "' beneath shared folder.");
    if (wide) {
      result.setBackground(ASGUI.COLOR_IXTARO);
      result.setBackgroundHovered(ASGUI.COLOR_IXTARO);
    }
    ASGUI.setComponentFont(result, null, Font.PLAIN, -1);

    ASGUI.setComponentDimensions(result, wide ? result.getPreferredSize().width : 28, 25);
    return result;
  }

  /**
   * Takes the entry count for the badge. A mouse press anywhere on the header background toggles
   * expansion, just like the arrow button.
   */
  private ASPanel createHeader(int shared_directories_count) {
    ASPanel result = new ASPanel(new GridBagLayout());
    result.setOpaque(true);
    result.setBackground(is_focus_share ? ASGUI.COLOR_BACKGROUND_CONFIGURED : ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
    result.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        setExpanded(!expanded);
        updateACLsPanel();
      }
    });
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.weighty = 100.0;
    c.insets = new Insets(1, 1, 1, 1);
    // The arrow starts with an empty icon. updateACLsPanel sets the right/down arrow once the
    // card's state is known.
    b_expand = new ASButton(ASGUI.getEmptyIcon());
    b_expand.setTransparentBackground(true);
    ASGUI.setComponentDimensions(b_expand, 20, 20);
    b_expand.addActionListener(this);
    result.add(b_expand, c);

    // Weight 100 makes the title absorb spare width, while the trailing buttons at weight 1 stay
    // packed to the right.
    c.weightx = 100.0;
    Icon icon = null;
    // A collection is checked before home, so a share that reports both gets the collection icon.
    if (share.isCollection()) {
      icon = ASGUI.getMatIcon("share");
    } else if (share.isHomeShare()) {
      icon = ASGUI.getMatIcon("home");
    } else {
      icon = ASGUI.getMatIcon("shared_folder");
    }
    result.add(l_title = new ASLabel(share.name, icon, 2), c);
    ASGUI.setComponentFont(l_title, null, Font.PLAIN, 1);

    c.weightx = 1.0;
    result.add(b_create_acl_header = genCreateACLButton(false), c);
    b_create_acl_header.setTransparentBackground(true);
    // This visibility is overridden by updateACLsPanel, which also hides the narrow button while
    // expanded.
    b_create_acl_header.setVisible(is_focus_share);

    ASLabel l_shared_directories_count = new ASLabel(ASGUI.getMatIcon("folder_shared", ASGUI.COLOR_TEXT_DISABLED));
    // With zero entries the badge is hidden. Its width is still pinned to 18 px in that case.
    l_shared_directories_count.setVisible(shared_directories_count > 0);
    if (shared_directories_count > 0) {
      l_shared_directories_count.setOverlayText("" + shared_directories_count);
    } else {
      ASGUI.setComponentDimensions(l_shared_directories_count, 18, l_shared_directories_count.getPreferredSize().height);
    }
    l_shared_directories_count.setToolTipText("" + shared_directories_count + " shared directories");
    result.add(l_shared_directories_count, c);

    result.add(b_open_header = ASFileBrowserPanel.createToolbarButton("empty", "Go to the share", ASGUI.COLOR_TEXT_DISABLED, 16, ap.fbp), c);
    b_open_header.setIcon(ASGUI.getMatIcon("open_in_new", ASGUI.COLOR_TEXT_DISABLED, 16));
    b_open_header.setRolloverIcon(ASGUI.getMatIconHover("open_in_new", ASGUI.COLOR_TEXT_DISABLED, 16));
    b_open_header.setTransparentBackground(true);
    b_open_header.addActionListener(this);

    // REMAINDER closes the first header row with the edit button. The path label below starts a
    // second row.
    c.gridwidth = GridBagConstraints.REMAINDER;
    result.add(b_edit = ASFileBrowserPanel.createToolbarButton("edit", "Edit the share", ASGUI.COLOR_TEXT_DISABLED, 16, ap.fbp), c);
    b_edit.setTransparentBackground(true);
    b_edit.addActionListener(this);

    result.setToolTipText(
        "<html><u>Share:</u><br>Code: <strong>" + share.code + "</strong><br>" + "Volume path: <strong>" + share.path + "</strong><br>" + "Status: <strong>" + share.status + "</strong><br>"
            + "Description: <strong>" + share.description + "</strong><br>" + "Queue: <strong>" + share.queue + "</strong><br>" + "id: <strong>" + share.id + "</strong><br>" + "</html>");

    // The second row is indented 26 px to sit under the title past the arrow. It starts hidden and
    // is shown only when expanded for a non-collection share.
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 100.0;
    c.insets.left = 26;
    c.insets.top = 0;
    result.add(l_share_path = new ASLabel(), c);
    if (share.path != null) {
      String path = share.path;
      // Normalises to a leading slash, so "data/team" is displayed as "/data/team". A null share
      // path leaves the label empty.
      if (!path.startsWith("/")) {
        path = "/" + path;
      }
      l_share_path.setText(path);
    }
    ASGUI.setComponentFont(l_share_path, ASGUI.getFontName(Font.BOLD), -1, -2);
    l_share_path.setToolTipText("Share path relative to volume root.");
    l_share_path.setVisible(false);
    return result;
  }

  /**
   * Stacks the empty-state label, the grouped entry list, the wide grant button and a "Goto share"
   * row. The grouping builder at the list step sets the flags this method reads at its end.
   */
  private ASPanel createContent() {
    ASPanel result = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.weightx = 100.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(5, 5, 3, 3);
    result.add(l_no_acl = new ASLabel("No user has access here yet.", ASGUI.COLOR_TEXT_DISABLED), c);
    l_no_acl.setToolTipText("Click Grant access to share folder");
    ASGUI.setComponentFont(l_no_acl, null, Font.ITALIC, -1);
    c.weighty = 100.0;

    // Any stored value other than "path" falls through to grouping by user.
    String access_info_group_by = ASCommon.getUser().getSetting("access_info_group_by", "path");
    ASPanel p_acls = access_info_group_by.equals("path") ? createACLsPanelByPath() : createACLsPanelByUser();
    // With more than five entries, the list goes into a borderless, transparent scroll pane. Its
    // height is clamped between 100 and 200 px, so long lists do not stretch the card.
    if (share != null && share.acls.size() > 5) {
      ASScrollPane sp_acls;
      result.add(sp_acls = new ASScrollPane(p_acls, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);
      sp_acls.setOpaque(false);
      sp_acls.getViewport().setOpaque(false);
      sp_acls.setBorder(BorderFactory.createEmptyBorder());
      sp_acls.setMinimumSize(new Dimension(sp_acls.getMinimumSize().width, 100));
      sp_acls.setMaximumSize(new Dimension(sp_acls.getMaximumSize().width, 200));
    } else {
      result.add(p_acls, c);
    }

    c.weighty = 1.0;
    c.insets = new Insets(5, 5, 3, 3);
    // The wide grant button is shown only for the focus share. In collapsed mode, the narrow "+"
    // in the header stands in for it.
    result.add(b_create_acl_content = genCreateACLButton(true), c);
    b_create_acl_content.setVisible(is_focus_share);

    c.gridheight = GridBagConstraints.REMAINDER;
    ASPanel p_open_share;
    result.add(p_open_share = ASGUI.createFormPanel(b_open_content = new ASButton(1, 2, "Goto share", ASGUI.getMatIcon("open_in_new", 12), ASGUI.COLOR_ACTIVE),
        new ASLabel("")), c);
    b_open_content.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
    b_open_content.addActionListener(this);

    ASGUI.setComponentDimensions(b_open_content, 80, 20);
    ASGUI.setComponentFont(b_open_content, null, -1, -1);

    // The open-share row appears only for other shares, and only when the browser has no title.
    p_open_share.setVisible(!is_focus_share && ap.fbp.getTitle() == null);

    // have_acls was set by the builder above, so the placeholder appears only when that builder
    // found no entries.
    l_no_acl.setVisible(!have_acls);
    if (have_acls && root_not_shared) {
      // The tooltip goes on the whole card, not the content panel. It is set when there are
      // entries but none at an empty or "/" path.
      setToolTipText("Only subfolder(s) are shared with user(s), not the root.");
    }
    return result;
  }

  /**
   * Groups entries by acl.path and emits groups in sorted path order, with each group's entries
   * sorted by user name. Root groups (path "" or "/") get no heading and clear root_not_shared;
   * every other path gets a bold heading row.
   */
  private ASPanel createACLsPanelByPath() {
    ap.fbp.getSelectedLocationPanel();
    ASPanel result = new ASPanel(new GridBagLayout());
    // Reset before scanning, because createContent reads both flags after this returns.
    have_acls = false;
    root_not_shared = true;

    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.weightx = 100.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(1, 1, 1, 1);

    // Group by path
    if (share.acls != null && share.acls.size() > 0) {
      HashMap<String, ArrayList<ASACL>> acl_map = new HashMap<String, ArrayList<ASACL>>();
      for (ASACL acl : share.acls) {
        String path = acl.path;
        if (!acl_map.containsKey(path)) {
          acl_map.put(path, new ArrayList<ASACL>());
        }
        acl_map.get(path).add(acl);
        have_acls = true;
      }
      ArrayList<String> sorted_paths = new ArrayList<String>(acl_map.keySet());
      // Plain string order puts "" ahead of any non-empty path, so an empty-path root group comes
      // first. For example, paths ["/a", ""] are drawn as the root entries, then "/a".
      Collections.sort(sorted_paths);
      for (final String path : sorted_paths) {
        c.insets = new Insets(5, 1, 1, 1);
        boolean is_root = false;
        if (path.length() == 0 || path.equals("/")) {
          is_root = true;
        }
        if (!is_root) {
          // The heading gap is 5 px until a root group has been drawn, and 15 px afterwards, so a
          // subfolder block stands apart from root entries above it.
          c.insets.top = root_not_shared ? 5 : 15;
          ASPanel p_path = new ASPanel(new GridBagLayout());

          GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();

          c2.gridheight = GridBagConstraints.REMAINDER;
          c2.weightx = 1.0;
          ASLabel l;
          p_path.add(l = new ASLabel(ASGUI.getMatIcon("folder_shared", ASGUI.COLOR_TEXT_INACTIVE, 16)), c2);
          // The shared-folder icon next to a subfolder heading is hidden while a collection is
          // selected in the browser.
          l.setVisible(!ap.fbp.collectionSelected());

          c2.weightx = 100.0;
          c2.gridwidth = GridBagConstraints.REMAINDER;
          p_path.add(l = new ASLabel(path), c2);
          ASGUI.setComponentFont(l, ASGUI.getFontName(Font.BOLD), -1, -1);
          p_path.setToolTipText("Subfolder shared with users.");
          p_path.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_BORDER));
          result.add(p_path, c);
        } else {
          root_not_shared = false;
        }
        ArrayList<ASACL> path_acls = acl_map.get(path);
        path_acls.sort((a, b) -> a.entity_hr.compareTo(b.entity_hr));
        // Entry rows are indented 5 px under their heading and pinned to 24 px height below.
        c.insets = new Insets(1, 5, 1, 1);
        for (final ASACL acl : path_acls) {
          ASPanel acl_panel = new ACLPanel();
          acl_panel.setOpaque(true);
          acl_panel.setRounded(true);
          acl_panel.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
          GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
          c2.gridheight = GridBagConstraints.REMAINDER;
          c2.weightx = 100.0;

          ASPanel p_user = new ASPanel(new GridBagLayout());
          ASGUI.setComponentDimensions(p_user, p_user.getPreferredSize().width, 24);
          GridBagConstraints c3 = ASGUI.createDefaultGridbagconstraints();
          c3.gridheight = GridBagConstraints.REMAINDER;
          c3.weightx = 100.0;
          ASLabel l;
          // The user label is wrapped so its text can be copied to the clipboard.
          p_user.add(new ASCopyToClipboardPanel(l = new ASLabel(acl.entity_hr, ASGUI.getMatIcon("person", ASGUI.COLOR_TEXT_ACTIVE, 16), ASGUI.COLOR_TEXT_ACTIVE)), c3);

          ASGUI.setComponentFont(l, null, -1, -1);
          acl_panel.add(p_user, c2);

          c2.weightx = 1.0;
          // When a right is missing, the "empty" icon keeps the read and write columns aligned
          // across rows.
          acl_panel.add(l = new ASLabel(ASGUI.getMatIcon(acl.read ? "arrow_downward" : "empty", ASGUI.COLOR_DOWNLOAD)), c2);
          l.setToolTipText("User can read and download.");
          acl_panel.add(l = new ASLabel(ASGUI.getMatIcon(acl.write ? "arrow_upward" : "empty", ASGUI.COLOR_UPLOAD)), c2);
          l.setToolTipText("User can upload to folder and modify files within.");
          c2.gridwidth = GridBagConstraints.REMAINDER;

          final ASButton b_delete = new ASButton(ASGUI.getMatIcon("delete"));
          b_delete.setToolTipText("Delete ACL - revoke access.");
          acl_panel.add(b_delete, c2);
          b_delete.setTransparentBackground(true);
          // Standard-role users do not see the delete button at all.
          b_delete.setVisible(!ASCommon.standardRole());
          b_delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // The confirm, delete and reload steps run inside the Runnable handed to the
              // button's execute.
              b_delete.execute(new Runnable() {
                @Override
                public void run() {
                  // Proceeds only when the dialog returns 0. The delete request sends an empty
                  // JSON body plus the entry id. On a successful response check, the whole browser
                  // reloads, which rebuilds this card without the entry.
                  if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "REALLY remove user '" + acl.entity_hr + "' access to folder " + "'" + (acl.path != null && acl.path.length() > 0 ? acl.path : "/") + "' @\u00a0share '" + share.code + "'?") == 0) {
                    JSONObject d = new JSONObject();
                    JSONObject response = ASCommon.eventDELETE("/acl/delete", d, acl.id);
                    ASCommon.debug("Delete ACL entry response: " + response.toString());
                    if (ASGUI.checkResponse(response, "Could not delete ACL!", "Delete ACL entry")) {
                      ASOptionPane.showMessageDialog(ASWindow.getWindow(), "ACL entry were successfully deleted!", "Delete ACL entry", 1);
                      ap.fbp.reload();
                    }
                  }
                }
              });
            }
          });
          // "Path(full)" joins ap's path with the entry's share-relative path through
          // ASUtil.prettyJoinPaths.
          acl_panel.setToolTipText("<html>" + "<strong><u>ACL summary:</u></strong><br>" + "<strong>User:</strong>&nbsp;" + acl.entity_hr + "<br>" + "<strong>Share:</strong>&nbsp;" + share.code
              + "<br>" + "<strong>Path:</strong>&nbsp;" + acl.path + "<br>" + "<strong>Path(full):</strong>&nbsp;" + ASUtil.prettyJoinPaths(ap.path.toStringPath(), acl.path) + "<br>"
              + "<strong>Read(download):</strong>&nbsp;" + acl.read + "<br>" + "<strong>Write(upload):</strong>&nbsp;" + acl.write + "<br>" + "</html>");
          ASGUI.setComponentDimensions(acl_panel, acl_panel.getPreferredSize().width, 24);

          result.add(acl_panel, c);
        }

      }
    }
    return result;
  }

  /**
   * Groups entries by user name, sorts the users, and sorts each user's entries by path. Every
   * user gets a header row. Non-collection shares add one row per entry beneath it, while
   * collections show only the user row with a revoke-all button.
   */
  private ASPanel createACLsPanelByUser() {
    // lp is captured so the revoke-all confirmation can name the selected location.
    ASLocationPanel lp = ap.fbp.getSelectedLocationPanel();
    ASPanel result = new ASPanel(new GridBagLayout());
    have_acls = false;
    root_not_shared = true;

    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.weightx = 100.0;
    c.gridwidth = GridBagConstraints.REMAINDER;

    // Group by user
    if (share.acls != null && share.acls.size() > 0) {
      HashMap<String, ArrayList<ASACL>> acl_map = new HashMap<String, ArrayList<ASACL>>();
      for (ASACL acl : share.acls) {
        String u_code = acl.entity_hr;
        if (!acl_map.containsKey(u_code)) {
          acl_map.put(u_code, new ArrayList<ASACL>());
        }
        acl_map.get(u_code).add(acl);
        have_acls = true;
      }
      ArrayList<String> sorted_users = new ArrayList<String>(acl_map.keySet());
      Collections.sort(sorted_users);
      for (final String user_code : sorted_users) {
        ArrayList<ASACL> user_acls = acl_map.get(user_code);
        user_acls.sort((a, b) -> a.path.compareTo(b.path));
        c.insets = new Insets(5, 1, 1, 1);
        ASPanel p_user = new ASPanel(new GridBagLayout());
        p_user.setOpaque(true);
        p_user.setRounded(true);
        p_user.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
        ASGUI.setComponentDimensions(p_user, p_user.getPreferredSize().width, 24);
        GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.weightx = 100.0;
        ASLabel l;
        p_user.add(new ASCopyToClipboardPanel(l = new ASLabel(user_code, ASGUI.getMatIcon("person", ASGUI.COLOR_TEXT_ACTIVE, 16), ASGUI.COLOR_TEXT_ACTIVE)), c2);
        ASGUI.setComponentFont(l, null, -1, -1);
        c2.gridwidth = GridBagConstraints.REMAINDER;
        ASButton b_remove = new ASButton(ASGUI.getMatIcon("clear", ASGUI.COLOR_TEXT_INACTIVE, 12));
        b_remove.setTransparentBackground(true);
        b_remove.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Revoke-all deletes that user's entries one request at a time. Each response is
            // checked and notified separately, so one failure does not stop the rest. The browser
            // reloads once after the loop, and this runs directly in the listener rather than
            // through execute.
            if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Really REVOKE user '" + user_code + "' access to " + share.type + " '" + lp.getLocationPanelName() + "'?") == 0) {
              for (ASACL acl : user_acls) {
                JSONObject d = new JSONObject();
                JSONObject response = ASCommon.eventDELETE("/acl/delete", d, acl.id);
                ASCommon.debug("Delete ACL entry response: " + response.toString());
                if (ASGUI.checkResponse(response, "Could not delete ACL!", "Delete ACL entry")) {
                  ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "ACL entry '" + acl.path + "' were successfully deleted!");
                }
              }
              ap.fbp.reload();
            }
          }
        });
        // The revoke-all button only shows for collections, where no per-entry rows are built.
        b_remove.setVisible(share.isCollection());

        p_user.add(b_remove, c2);

        result.add(p_user, c);

        if (!share.isCollection()) {
          c.insets = new Insets(1, 1, 1, 1);

          for (final ASACL acl : user_acls) {
            ASPanel acl_panel = new ACLPanel();
            // These rows start transparent. ACLPanel makes them opaque only while the pointer is
            // over them.
            acl_panel.setOpaque(false);

            c2 = ASGUI.createDefaultGridbagconstraints();
            c2.gridheight = GridBagConstraints.REMAINDER;

            acl_panel.add(l = new ASLabel(ASGUI.getMatIcon("folder_open", ASGUI.COLOR_TEXT_INACTIVE, 16)), c2);
            l.setVisible(!ap.fbp.collectionSelected());
            c2.weightx = 100.0;
            String s;
            // A null or empty path is shown as "/" and counts as a root entry, which clears
            // root_not_shared.
            if (acl.path != null && acl.path.length() > 0) {
              s = acl.path;
            } else {
              s = "/";
              root_not_shared = false;
            }
            acl_panel.add(l = new ASLabel(s), c2);
            ASGUI.setComponentFont(l, ASGUI.getFontName(Font.BOLD), -1, -1);
            c2.weightx = 1.0;
            acl_panel.add(l = new ASLabel(ASGUI.getMatIcon(acl.read ? "arrow_downward" : "empty", ASGUI.COLOR_DOWNLOAD)), c2);
            l.setToolTipText("User can read and download.");
            acl_panel.add(l = new ASLabel(ASGUI.getMatIcon(acl.write ? "arrow_upward" : "empty", ASGUI.COLOR_UPLOAD)), c2);
            l.setToolTipText("User can upload to folder and modify files within.");
            c2.gridwidth = GridBagConstraints.REMAINDER;
            final ASButton b_delete = new ASButton(ASGUI.getMatIcon("delete"));
            b_delete.setToolTipText("Delete ACL - revoke access.");
            b_delete.setTransparentBackground(true);
            b_delete.setVisible(!ASCommon.standardRole());
            b_delete.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                b_delete.execute(new Runnable() {
                  @Override
                  public void run() {
                    if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "REALLY remove user '" + user_code + "' access to folder " + "'" + (acl.path != null && acl.path.length() > 0 ? acl.path : "/") + "' @\u00a0share '" + share.code + "'?") == 0) {
                      JSONObject d = new JSONObject();
                      JSONObject response = ASCommon.eventDELETE("/acl/delete", d, acl.id);
                      ASCommon.debug("Delete ACL entry response: " + response.toString());
                      if (ASGUI.checkResponse(response, "Could not delete ACL!", "Delete ACL entry")) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "ACL entry were successfully deleted!", "Delete ACL entry", 1);
                        ap.fbp.reload();
                      }
                    }
                  }
                });
              }
            });
            acl_panel.add(b_delete, c2);
            acl_panel.setToolTipText("<html>" + "<strong><u>ACL summary:</u></strong><br>" + "<strong>User:</strong>&nbsp;" + user_code + "<br>" + "<strong>Share:</strong>&nbsp;" + share.code
                + "<br>" + "<strong>Path:</strong>&nbsp;" + acl.path + "<br>" + "<strong>Path(full):</strong>&nbsp;" + ASUtil.prettyJoinPaths(ap.path.toStringPath(), acl.path) + "<br>"
                + "<strong>Read(download):</strong>&nbsp;" + acl.read + "<br>" + "<strong>Write(upload):</strong>&nbsp;" + acl.write + "<br>" + "</html>");
            ASGUI.setComponentDimensions(acl_panel, acl_panel.getPreferredSize().width, 24);

            result.add(acl_panel, c);
          }
        }
      }
    }

    return result;
  }

  /**
   * Only the focus share persists its state. That matches the constructor, which reads the same
   * setting key only for the focus share.
   */
  private void setExpanded(boolean expanded) {
    this.expanded = expanded;
    if (is_focus_share) {
      ASCommon.getWorkspace().setSetting("browser-acls-expand-focus-share", this.expanded);
    }

  }

  /**
   * Dispatches on the event source and ends with updateACLsPanel. The permission-denied branch
   * returns early and skips that refresh.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == b_expand) {
      setExpanded(!expanded);
    } else if (e.getSource() == b_create_acl_header || e.getSource() == b_create_acl_content) {
      if (!share.getPermissions().acl_create) {
        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "You do not have permission to share directories here!");
        return;
      } else {
        // Copies the browser's current path, points it at this share, and strips the share's
        // volume path prefix. With share.path "/vol/team" and browser path "/vol/team/docs", the
        // dialog gets "/docs".
        ASFile path_share = new ASFile(ap.fbp.getPath());

        path_share.share = share.id;
        path_share.s_hr = share.name;
        if (path_share.path != null && path_share.path.startsWith(share.path)) {
          path_share.path = path_share.path.substring(share.path.length());
        }
        String title = "Grant user access to ";
        // An unrecognised share type leaves the title as "Grant user access to " followed only by
        // the quoted name.
        if (share.type.equalsIgnoreCase(ASShare.TYPE_FOLDER)) {
          title += "shared folder";
        } else if (share.type.equalsIgnoreCase(ASShare.TYPE_COLLECTION)) {
          title += "collection";
        } else if (share.type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
          title += "home folder";
        }
        title += " '" + share.name + "'";
        if (path_share.path != null && path_share.path.length() > 0 && !path_share.path.equals("/")) {
          title += ", subfolder: '" + path_share.path + "'";
        }
        // The last argument is true for every type except collection. Once the constructor
        // returns, the static modified() flag decides whether both the browser and ap are
        // reloaded.
        new ASModifyACLDialog(ASWindow.getWindow(), title, path_share, !share.type.equalsIgnoreCase(ASShare.TYPE_COLLECTION));
        if (ASModifyACLDialog.modified()) {
          ap.fbp.reload();
          ap.reload();
        }
      }
    } else if (e.getSource() == b_edit) {
      new ASModifyShareDialog(ASWindow.getWindow(), share);
      // A non-null result from the share dialog reloads the browser's location list, with both
      // flags set to true.
      if (ASModifyShareDialog.getResult() != null) {
        ap.fbp.reloadLocations(true, true);
      }
    } else if (e.getSource() == b_open_header || e.getSource() == b_open_content) {
      // Navigates the browser to the share root by parsing a "share=<id>" location.
      ap.fbp.setPath(null, ASFile.parse("share=" + share.id), false, true);
    }
    updateACLsPanel();
  }

  /**
   * Syncs every expansion-dependent part of the card to the expanded field. Call it after any
   * change to that field.
   */
  private void updateACLsPanel() {
    b_expand.setIcon(ASGUI.getMatIcon(!expanded ? "keyboard_arrow_right" : "expand_more"));
    ASGUI.setComponentFont(l_title, null, expanded ? Font.BOLD : Font.PLAIN, 0);
    l_title.setForeground(expanded ? ASGUI.COLOR_TEXT_HOVERED : ASGUI.COLOR_TEXT);
    l_share_path.setVisible(expanded && !share.isCollection());
    p_content.setVisible(expanded);
    // The narrow "+" shows only for a collapsed focus share. When expanded, the wide grant button
    // in the content replaces it.
    b_create_acl_header.setVisible(is_focus_share && !expanded);
    // The header open button stays visible for other shares, and for the focus share only while a
    // volume is selected.
    b_open_header.setVisible(!is_focus_share || ap.fbp.volumeSelected());
  }

  /**
   * Entry row that shows its background only while hovered. Rows created opaque turn transparent
   * after the first time the pointer leaves them.
   */
  private class ACLPanel extends ASPanel implements MouseListener {

    private static final long serialVersionUID = 1L;

    boolean hovered;

    public ACLPanel() {
      super(new GridBagLayout());
      addMouseListener(this);
      setOpaque(true);
      setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
    }

    @Override
    public void mouseClicked(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {
      hovered = true;
      updateACLPanel();
    }

    @Override
    public void mouseExited(MouseEvent e) {
      hovered = false;
      updateACLPanel();
    }

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    /**
     * Opacity follows the hover flag. Invalidate and repaint are needed so the background change
     * shows at once.
     */
    private void updateACLPanel() {
      setOpaque(hovered);
      invalidate();
      repaint();
    }

  }

}
