/*
 * Builds and drives the vault work area: one panel that switches among a title grid, a file
 * browser (for a selected title or for global storage) and a media list, according to an integer
 * mode and the title chosen in a combo box. Selection, path and mode changes are funnelled into
 * updateVaultPanel, which recomputes visibility, button labels, the side panel and the breadcrumb
 * from the current mode, title and selections, guarded by a flag against re-entry. Media, rename
 * and size requests run on background threads or inside progress dialogs and hand their results
 * back through SwingUtilities.invokeLater. One set of action buttons is shared between the media
 * toolbar and the two file browsers' action panels, and it is re-added to whichever view becomes
 * visible. Mode and side-panel choices are persisted as user settings.
 */
package com.ixtaro.gui.vault;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroCancelledException;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASHelpButton;
import com.ixtaro.gui.common.ASHintPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetContextListener;
import com.ixtaro.gui.common.widget.ASWidgetListListener;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.job.ASQuickDownloadDialog;
import com.ixtaro.gui.job.ASQuickUploadDialog;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.list.media.ASMediaListWidget;
import com.ixtaro.gui.media.ASMediaCart;
import com.ixtaro.gui.media.ASMediaFilterPanel;
import com.ixtaro.gui.media.ASVaultSidePanel;
import com.ixtaro.gui.media.log.ASMediaLogDialog;
import com.ixtaro.gui.media.order.ASMediaOrderDialog;
import com.ixtaro.gui.media.process.ASMediaProcessDialog;
import com.ixtaro.gui.share.ASModifyShareDialog;
import com.ixtaro.gui.title.ASModifyTitleDialog;
import com.ixtaro.gui.title.ASTitleBanner;
import com.ixtaro.gui.title.ASTitleEditPanel;
import com.ixtaro.gui.title.ASTitleFilterPanel;
import com.ixtaro.gui.title.ASTitlesBrowserPanel;
import com.ixtaro.gui.view.ASWorkView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.iharder.dnd.FileDrop;

import org.json.simple.JSONObject;

/**
 * Panel embedding the Title and Media Vault work area, including browse-able
 * vault.
 */
public class ASVaultPanel extends ASPanel implements ActionListener, ItemListener, ASWidgetSelectionListener, ASWidgetListListener, ASWidgetContextListener, ASFileBrowserInterface {

  private static final long serialVersionUID = 9033195535121957008L;

  /**
   * Modes select which main view is visible. MODE_NONE is the constructor's starting value, so the
   * first setMode with any real mode passes its same-mode check, and every view starts hidden
   * until then.
   */
  public static final int MODE_NONE = -1;
  public static final int MODE_TITLES = 0;
  public static final int MODE_FILES = 1;
  public static final int MODE_MEDIA = 2;

  /**
   * Lower bound passed to ASUtil.future when scheduling the next automatic media refresh.
   * refreshMediaAsync raises it for slow queries.
   */
  public static final int AUTO_REFRESH_MEDIA_MIN_INTERVAL_S = 5;
  /**
   * Base interval for the file browsers' auto refresh. getAutoRefreshInterval multiplies it by 60
   * when no title is selected, giving 600 instead of 10.
   */
  public static final int AUTO_REFRESH_FILES_INTERVAL_S = 10;

  /**
   * Current view, one of the MODE_ constants. Nearly every method reads it to decide which
   * browser, selection and buttons apply.
   */
  private int mode;

  /**
   * Set while a delayed title rebuild is pending after a resize, so that further resize events
   * during the wait don't start more rebuild threads.
   */
  private boolean has_scheduled_titles_rebuild = false;
  /**
   * Re-entry guard for updateVaultPanel: calls made while it runs, for example from listeners
   * fired by its own visibility or selection changes, return at once.
   */
  private boolean updating_vault;
  /**
   * Viewport width at the last title rebuild. It stays -1 until the first resize event records it.
   */
  private int prev_titles_build_width = -1;

  /**
   * Earliest time heartbeat may trigger the next media refresh. Null means no refresh is
   * scheduled; refreshMedia sets it to null so that heartbeat does not start an overlapping fetch.
   */
  private Date date_next_auto_refresh_media;

  /**
   * Whether the user wants the side panel. The constructor loads it from the media-show-sidepanel
   * setting, and openInSidepanel and closeSidepanel save it back.
   */
  private boolean show_sidepanel;
  /**
   * Media shown in the side panel. When it is null, the side panel falls back to the selected
   * title.
   */
  private ASMedia sidepanel_media;
  /**
   * Tab requested by openInSidepanel. It is consumed once when the side panel is rebuilt and then
   * cleared.
   */
  private String sidepanel_tab;
  /**
   * Set while selectTitle changes the combo programmatically, so that itemStateChanged ignores the
   * resulting events.
   */
  private boolean _mute_events = false;

  ASPanel p_search;
  JPanel p_breadcrumb;
  ASPanel p_toolbar;
  ASButton b_create_title_lg;
  ASButton b_title_media;
  ASButton b_title_files;
  ASComboBox<ASTitle> cb_titles;
  ASButton b_edit_title;
  ASButton b_reload_titles;
  ASButton b_create_title;
  ASButton b_order_titles;
  ASHelpButton b_help;

  ASTitleFilterPanel fp_search_titles;
  ASScrollPane sp_titles;
  ASTitlesBrowserPanel p_titles;

  ASTitleBanner p_banner;

  ASHintPanel h_titles;
  ASSplitPane sp_content;

  ASButton b_log_files;

  ASButton b_share;
  ASButton b_deliver;
  ASButton b_request;
  ASButton b_stream;
  ASButton b_process;
  ASButton b_order;
  ASButton b_ingest;
  ASButton b_download;
  ASButton b_upload;
  ASButton b_deselect;

  ASHintPanel h_storage;
  ASHintPanel h_title_files;

  ASFileBrowserPanel bp_storage;
  ASPanel p_storage_file_actions;

  ASFileBrowserPanel bp_title;
  ASPanel p_title_file_actions;

  ASHintPanel h_media;
  ASHintPanel h_title_media;
  ASMediaFilterPanel fp_search_media;
  ASPanel p_media_shortcuts;
  /**
   * Shortcut buttons whose list index maps to a tag code in their action listeners. tagsSelected
   * maps codes back to buttons by their text.
   */
  ArrayList<ASButton> b_cats;
  ArrayList<ASButton> b_types;
  ArrayList<ASButton> b_content;
  ASMediaTagsPanel p_tags;

  ASButton b_reload_media;
  ASPanel p_media_toolbar;

  ASPanel p_media_selection;
  ASPanel p_media;
  ASPanel p_log_media;
  ASLabel l_selection_summary;

  ASMediaListWidget media_list;
  ASPanel p_no_media;

  ASPanel p_metadata_and_cart;

  ASButton b_show_sidepanel;
  ASPanel p_sidepanel;
  ASPanel p_status;
  ASLabel l_status;

  /**
   * Lays out three rows: toolbar, title banner and the content split pane. It then creates the
   * shared action buttons, which are not added here; deployMediaSelection and deployFileActions
   * place them later, when a view becomes visible.
   */
  public ASVaultPanel() {
    super(new GridBagLayout());

    mode = MODE_NONE;
    _mute_events = false;

    // Restores the side-panel preference before any view is built, so the first updateVaultPanel
    // already honours it.
    show_sidepanel = ASCommon.getUser().getBoolSetting("media-show-sidepanel", false);

    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 100.0;
    c.gridwidth = GridBagConstraints.REMAINDER;

    c.insets = new Insets(1, 22, 1, 0);
    c.insets = new Insets(10, 22, 5, 0);

    add(p_toolbar = createToolbarPanel(), c);

    c.insets = new Insets(0, 0, 0, 0);

    // The banner stays hidden until a title is selected. updateVaultPanel toggles it based on
    // getTitle.
    add(p_banner = new ASTitleBanner(ASWindow.getWindow(), this, false, null), c);
    p_banner.setVisible(false);

    // The content row takes all remaining vertical space.
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weighty = 100;


    add(sp_content = createContentPanel(), c);

    // Action buttons start hidden. updateVaultPanel shows them and sets their counts according to
    // mode and selection.
    b_share = new ASButton("Share", ASGUI.getMatIcon("share"), ASGUI.COLOR_ACTION);
    b_share.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
    b_share.addActionListener(this);
    b_share.setVisible(false);

    b_deliver = new ASButton("Deliver", ASGUI.getMatIcon("cloud_download"), ASGUI.COLOR_ACTION);
    b_deliver.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
    b_deliver.addActionListener(this);
    b_deliver.setToolTipText("Deliver the selected files/media to one or more users.");
    b_deliver.setVisible(false);

    b_request = new ASButton("Request upload here", ASGUI.getMatIcon("cloud_upload"), ASGUI.COLOR_ACTION);
    b_request.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
    b_request.addActionListener(this);
    b_request.setToolTipText("Request files/media from one or more users to be uploaded here.");
    b_request.setVisible(false);

    b_stream = new ASButton("Stream", ASGUI.getMatIcon("live_tv"), ASGUI.COLOR_ACTION);
    b_stream.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
    b_stream.addActionListener(this);
    b_stream.setToolTipText("Stream the selected media to one or more users.");
    b_stream.setVisible(false);

    b_process = new ASButton("Process", ASGUI.getMatIcon("movie_filter"), ASGUI.COLOR_PROCESS);
    b_process.setBackgroundHovered(ASGUI.COLOR_PROCESS_HOVER);
    b_process.addActionListener(this);
    b_process.setVisible(false);

    b_ingest = new ASButton("Ingest", ASGUI.getMatIcon("add"), ASGUI.COLOR_PROCESS);
    b_ingest.setRolloverIcon(ASGUI.getMatIconHover("add"));
    b_ingest.setBackgroundHovered(ASGUI.COLOR_PROCESS_HOVER);
    b_ingest.addActionListener(this);
    b_ingest.setToolTipText("Ingest selected media into the Vault.");
    b_ingest.setVisible(false);

    // Unlike the other action buttons it is not hidden here. updateVaultPanel hides it whenever no
    // files are selected.
    b_order = new ASButton("Order", ASGUI.getMatIcon("shopping_cart"), ASGUI.COLOR_LAB);
    b_order.setRolloverIcon(ASGUI.getMatIconHover("shopping_cart"));
    b_order.setBackgroundHovered(ASGUI.COLOR_LAB_HOVER);
    b_order.addActionListener(this);
    b_order.setToolTipText("Place media lab order for the selected title and selected media.");

    b_download = new ASButton("DOWNLOAD", ASGUI.getMatIcon("file_download"));
    b_download.setTransparentBackground(true);
    b_download.addActionListener(this);
    b_download.setToolTipText("Download selected media/files from the your local storage.");
    b_download.setVisible(false);

    b_upload = new ASButton("UPLOAD", ASGUI.getMatIcon("file_upload"));
    b_upload.setTransparentBackground(true);
    b_upload.addActionListener(this);
    b_upload.setToolTipText("Upload files to the current folder");
    b_upload.setVisible(false);

    b_deselect = new ASButton(ASGUI.getMatIcon("clear"));
    b_deselect.setToolTipText("Clear selection");
    b_deselect.setTransparentBackground(true);
    b_deselect.addActionListener(this);

    // With mode still MODE_NONE, this pass hides every mode-specific view and builds a breadcrumb
    // with only the home element.
    updateVaultPanel();

  }

  public ASMediaListWidget getMediaList() {
    return media_list;
  }

  /*
   * Build the toolbar panel.
   */
  private ASPanel createToolbarPanel() {
    // Builds the top row. The breadcrumb comes first with the largest weight so it absorbs spare
    // width; it is followed by the Files/Media toggles, title creation, the title combo and title
    // tools, and ends with the help button.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(2, 4, 2, 2);
    c.weighty = 100.0;
    c.weightx = 100;
    c.gridheight = GridBagConstraints.REMAINDER;

    p.add(this.p_breadcrumb = new ASPanel(new GridBagLayout()), c);

    c.weightx = 1;
    // The Files and Media toggles are shown only when a title is selected. updateVaultPanel
    // underlines the one that matches the current mode.
    p.add(this.b_title_files = new ASButton("Files", ASGUI.getMatIcon("folder_open", 20)), c);
    this.b_title_files.setRolloverIcon(ASGUI.getMatIconHover("folder_open", 20));
    ASGUI.setComponentDimensions(this.b_title_files, 80, this.b_title_files.getPreferredSize().height);
    ASGUI.setComponentFont(this.b_title_files, null, Font.PLAIN, 2);
    this.b_title_files.setTransparentBackground(true);
    this.b_title_files.addActionListener(this);
    this.b_title_files.setToolTipText("Browse title files on ixtaro storage.");
    this.b_title_files.setBorderPainted(true);
    this.b_title_files.setVisible(false);

    // The extra right inset separates the toggles from the title controls. It is reset to 1 below.
    c.insets.right = 10;
    p.add(this.b_title_media = new ASButton("Media", ASGUI.getMatIcon("movie", 20)), c);
    this.b_title_media.setRolloverIcon(ASGUI.getMatIconHover("movie", 20));
    ASGUI.setComponentDimensions(this.b_title_media, 80, this.b_title_media.getPreferredSize().height);
    ASGUI.setComponentFont(this.b_title_media, null, Font.PLAIN, 2);
    this.b_title_media.setTransparentBackground(true);
    this.b_title_media.addActionListener(this);
    this.b_title_media.setToolTipText("Browse title media.");
    this.b_title_media.setBorderPainted(true);
    this.b_title_media.setVisible(false);

    c.insets.right = 1;

    p.add(this.b_create_title_lg = new ASButton("New title project", ASGUI.getMatIcon("add"), ASGUI.COLOR_IXTARO), c);
    this.b_create_title_lg.addActionListener(this);
    this.b_create_title_lg.setToolTipText("Create a new title");

    c.fill = GridBagConstraints.BOTH;
    // The combo lists titles with an empty placeholder at index 0 and is filled by reloadTitles.
    // Selecting an entry fires itemStateChanged.
    p.add(this.cb_titles = new ASComboBox<ASTitle>(), c);
    this.cb_titles.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
    this.cb_titles.addItemListener(this);
    ASGUI.setComponentDimensions(this.cb_titles, 200, this.cb_titles.getPreferredSize().height);

    c.fill = GridBagConstraints.HORIZONTAL;

    p.add(this.b_edit_title = new ASButton(ASGUI.getMatIcon("edit")), c);
    this.b_edit_title.setTransparentBackground(true);
    this.b_edit_title.addActionListener(this);
    this.b_edit_title.setVisible(false);
    this.b_edit_title.setToolTipText("Edit the selected title");
    ASGUI.setComponentDimensions(this.b_edit_title, 20, this.b_edit_title.getPreferredSize().height);

    p.add(this.b_create_title = new ASButton(ASGUI.getMatIcon("add")), c);
    this.b_create_title.setTransparentBackground(true);
    this.b_create_title.addActionListener(this);
    this.b_create_title.setVisible(false);
    this.b_create_title.setToolTipText("Create title title");
    ASGUI.setComponentDimensions(this.b_create_title, 20, this.b_create_title.getPreferredSize().height);

    p.add(this.b_reload_titles = new ASButton(ASGUI.getMatIcon("refresh")), c);
    this.b_reload_titles.setTransparentBackground(true);
    this.b_reload_titles.addActionListener(this);
    this.b_reload_titles.setToolTipText("Reload titles from database");
    ASGUI.setComponentDimensions(this.b_reload_titles, 20, this.b_reload_titles.getPreferredSize().height);

    // Shares its handler with b_order, so both open the order dialog with the current title and
    // selections.
    p.add(this.b_order_titles = new ASButton("Order", ASGUI.getMatIcon("shopping_cart"), ASGUI.COLOR_LAB_HOVER), c);
    this.b_order_titles.setTransparentBackground(true);
    this.b_order_titles.setRolloverIcon(ASGUI.getMatIconHover("shopping_cart"));
    this.b_order_titles.setBackgroundHovered(ASGUI.COLOR_LAB_HOVER);
    this.b_order_titles.addActionListener(this);
    this.b_order_titles.setToolTipText("Place general media lab order not related to a specific title.");

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets.left = 1;
    p.add(this.b_help = new ASHelpButton("vault/work"), c);

    return p;
  }

  /*
   * Create the top search bar.
   */
  private ASPanel createSearchBar() {
    // Centres whichever filter panel is active between two weight-50 spacers. updateVaultPanel
    // makes only one of the two filters visible per mode.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.insets = new Insets(3, 1, 1, 1);

    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 50;
    p.add(new ASLabel(), c);

    c.weightx = 1.0;


    // Title search filters the already loaded title grid locally and revalidates the scroll pane.
    // It does not query the backend.
    p.add(this.fp_search_titles = new ASTitleFilterPanel(this, true, new Runnable() {
      @Override
      public void run() {
        ASCommon.info("Searching for titles containing: '" + fp_search_titles.getText() + "'");
        p_titles.filter(fp_search_titles.getText());
        sp_titles.revalidate();
      }
    }, ASCommon.getUser().getIntSetting("titles-group-by", 1), ASCommon.getUser().getIntSetting("titles-cover-size", 1)), c);

    this.fp_search_titles.setPlaceHolder("Search titles...");
    this.fp_search_titles.setVisible(false);
    this.fp_search_titles.setExpanded(true);
    this.fp_search_titles.setRealTimeSearch(false);


    // Media search clears the auto-refresh deadline and calls refreshMediaAsync directly. The
    // fetch therefore runs on whatever thread the filter panel uses to invoke this Runnable, not
    // on the separate thread that refreshMedia starts.
    p.add(this.fp_search_media = new ASMediaFilterPanel(this, true, new Runnable() {
      @Override
      public void run() {
        ASCommon.info("Searching for media containing: '" + fp_search_media.getText() + "'");
        try {
          date_next_auto_refresh_media = null;
          refreshMediaAsync();
        } catch (IxtaroTokenExpiredException e) {
          ASCommon.warning(e);
          ASWindow.getWindow().tokenExpired();
        }
      }
    }, ASCommon.getUser().getIntSetting("media-group-by", 1)), c);

    this.fp_search_media.setPlaceHolder("Search media...");
    this.fp_search_media.setExpanded(true);
    this.fp_search_media.setVisible(true);


    c.weightx = 50;

    p.add(new ASLabel(), c);

    c.gridwidth = GridBagConstraints.REMAINDER;

    return p;
  }

  /*
   * Create shortcut panel to popular media tagging values.
   */
  private ASPanel createMediaShortCutsPanel() {
    // Builds one row of toggle buttons in three groups: type, content and category. Each button's
    // list index selects a tag code. Clicking sets that tag in p_tags, or clears it when it
    // already holds that value.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.insets = new Insets(3, 1, 3, 1);

    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 100;
    p.add(new ASLabel(), c);

    c.weightx = 1;

    p.add(new ASLabel("TYPE:", ASGUI.COLOR_TEXT_SUBTLE), c);
    c.insets.left = 1;

    this.b_types = new ArrayList<ASButton>();
    this.b_types.add(new ASButton("DCP"));
    this.b_types.add(new ASButton("Subtitles"));
    this.b_types.add(new ASButton("Video"));
    this.b_types.add(new ASButton("Sound"));
    this.b_types.add(new ASButton("Documents"));
    this.b_types.add(new ASButton("Pictures"));
    c.insets.left = 5;
    // For every type button, the handler compares the current type tag with the button's code. A
    // different value selects the tag and highlights the button; the same value clears the tag and
    // all highlights.
    for (final ASButton b : this.b_types) {
      b.setUserData(false);
      b.setTransparentBackground(true);
      b.setBorderPainted(true);
      b.setBorder(BorderFactory.createEmptyBorder());

      b.setForeground(ASGUI.COLOR_TEXT);
      b.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // The index in b_types picks the code, so the switch must follow the order of the adds
            // above. An index outside 0..5 leaves newvalue null.
            int idx = b_types.indexOf(b);

            String curvalue = p_tags.getValue("type");
            String newvalue = null;
            switch (idx) {
              case 0:
                newvalue = "DCP";
            break;
              case 1:
                newvalue = "SUB";
            break;
              case 2:
                newvalue = "VID";
            break;
              case 3:
                newvalue = "SND";
            break;
              case 4:
                newvalue = "DOC";
            break;
              case 5:
                newvalue = "PIC";
            break;
              default:
                break;
            }
            // Example: with type already VID, clicking Video takes the else branch and removes the
            // filter; with type SND, clicking Video sets VID.
            if (!curvalue.equalsIgnoreCase(newvalue)) {
              p_tags.setSelectedTag("type", newvalue, true);

              newvalue = "";
              updateMediaShortcuts((ASButton) e.getSource());
            } else {
              p_tags.setSelectedTag("type", null);
              updateMediaShortcuts(null);
            }
            // The refresh is posted to the event queue, so it runs after the tag and highlight
            // changes above have been applied.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                refresh();
              }
            });
          } catch (IxtaroTokenExpiredException e1) {
            ASCommon.warning(e1);
            ASWindow.getWindow().tokenExpired();
          }
        }
      });
      // Width grows with the label at 9 plus 6 per character, so DCP gets 27 and Subtitles 63
      // pixels, at a fixed height of 25.
      ASGUI.setComponentDimensions(b, 9 + 6 * b.getText().length(), 25);
      p.add(b, c);

      c.insets.left = 1;
    }

    c.insets.left = 20;
    p.add(new ASLabel("CONTENT:", ASGUI.COLOR_TEXT_SUBTLE), c);
    c.insets.left = 1;

    this.b_content = new ArrayList<ASButton>();
    this.b_content.add(new ASButton("Feature"));
    this.b_content.add(new ASButton("Trailer"));
    this.b_content.add(new ASButton("Clip"));
    c.insets.left = 5;
    for (final ASButton b : this.b_content) {
      b.setUserData(false);
      b.setTransparentBackground(true);
      b.setBorderPainted(true);
      b.setBorder(BorderFactory.createEmptyBorder());

      b.setForeground(ASGUI.COLOR_TEXT);
      b.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // Applies the same toggle rule as the type buttons, using the content tag with codes
            // in b_content order.
            int idx = b_content.indexOf(b);

            String curvalue = p_tags.getValue("content");
            String newvalue = null;
            switch (idx) {
              case 0:
                newvalue = "FTR";
            break;
              case 1:
                newvalue = "TRL";
            break;
              case 2:
                newvalue = "CLIP";
            break;
              default:
                break;
            }
            if (!curvalue.equalsIgnoreCase(newvalue)) {
              p_tags.setSelectedTag("content", newvalue, true);

              newvalue = "";
              updateMediaShortcuts((ASButton) e.getSource());
            } else {
              p_tags.setSelectedTag("content", null);
              updateMediaShortcuts(null);
            }
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                refresh();
              }
            });
          } catch (IxtaroTokenExpiredException e1) {
            ASCommon.warning(e1);
            ASWindow.getWindow().tokenExpired();
          }
        }
      });
      ASGUI.setComponentDimensions(b, 9 + 6 * b.getText().length(), 25);
      p.add(b, c);

      c.insets.left = 1;
    }

    c.insets.left = 20;
    p.add(new ASLabel("CATEGORY:", ASGUI.COLOR_TEXT_SUBTLE), c);
    this.b_cats = new ArrayList<ASButton>();
    this.b_cats.add(new ASButton("Source"));
    this.b_cats.add(new ASButton("Master"));
    this.b_cats.add(new ASButton("VOD"));
    this.b_cats.add(new ASButton("IMAX"));
    this.b_cats.add(new ASButton("Screen"));
    this.b_cats.add(new ASButton("Lowres"));
    this.b_cats.add(new ASButton("Sales"));
    c.insets.left = 5;
    for (final ASButton b : this.b_cats) {
      b.setUserData(false);
      b.setTransparentBackground(true);
      b.setBorderPainted(true);
      b.setBorder(BorderFactory.createEmptyBorder());

      b.setForeground(ASGUI.COLOR_TEXT);
      b.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // Applies the same toggle rule using the cat tag. Here refresh runs directly rather
            // than through invokeLater.
            int idx = b_cats.indexOf(b);

            String curvalue = p_tags.getValue("cat");
            String newvalue = null;
            switch (idx) {
              case 0:
                newvalue = "SRC";
            break;
              case 1:
                newvalue = "MAS";
            break;
              case 2:
                newvalue = "VOD";
            break;
              case 3:
                newvalue = "IMAX";
            break;
              case 4:
                newvalue = "SCREEN";
            break;
              case 5:
                newvalue = "LOWRES";
            break;
              case 6:
                newvalue = "SALES";
            break;
              default:
                break;
            }
            if (!curvalue.equalsIgnoreCase(newvalue)) {
              p_tags.setSelectedTag("cat", newvalue, true);
              updateMediaShortcuts((ASButton) e.getSource());
            } else {
              p_tags.setSelectedTag("cat", null);
              updateMediaShortcuts(null);
            }
            refresh();
          } catch (IxtaroTokenExpiredException e1) {
            ASCommon.warning(e1);
            ASWindow.getWindow().tokenExpired();
          }
        }

      });
      ASGUI.setComponentDimensions(b, 9 + 6 * b.getText().length(), 25);
      p.add(b, c);
      c.insets.left = 1;

    }

    // A trailing weight-100 spacer keeps the buttons packed. Together with the leading spacer, it
    // centres the groups.
    c.weightx = 100;
    c.gridwidth = GridBagConstraints.REMAINDER;
    p.add(new ASLabel(), c);

    // Starts with no button highlighted.
    updateMediaShortcuts(null);

    return p;
  }

  /*
   * Media logging drag-n-drop panel..
   */
  private ASPanel createLoggingPanel() {
    // Builds the import prompt shown at the end of a list. Clicking calls initiateIngest with no
    // files, which opens a file chooser for the browsed title. A separate instance is created for
    // each list it is attached to, because a Swing component can only sit in one container.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.weightx = 100;
    c.gridwidth = GridBagConstraints.REMAINDER;

    c.insets = new Insets(30, 20, 20, 20);
    p.add(ASGUI.createFormPanel(this.b_log_files = new ASButton("Click here or drag-n-drop files to import...", ASGUI.getMatIcon("cloud_upload"))), c);
    this.b_log_files.setTransparentBackground(true);
    this.b_log_files.setTransparentBackgroundHovered(false);
    this.b_log_files.setForeground(ASGUI.COLOR_TEXT_DISABLED);
    this.b_log_files.setBorder(BorderFactory.createDashedBorder(null, 1.0f, 2.0f, 2.0f, true));
    this.b_log_files.setBorderPainted(true);
    ASGUI.setComponentDimensions(this.b_log_files, this.b_log_files.getPreferredSize().width, 32);
    this.b_log_files.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        initiateIngest(getBrowsedTitle(), null);
      }
    });
    return p;
  }

  /*
   * Media panel.
   */
  private ASPanel createMediaPanel() {
    // Builds the media view: a toolbar above a vertically scrolling media list, which reports
    // selection, list and context-menu events back to this panel.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.weightx = 100.0;
    c.gridwidth = GridBagConstraints.REMAINDER;

    p.add(p_media_toolbar = createMediaToolbar(), c);

    c.weighty = 100.0;
    c.gridheight = GridBagConstraints.REMAINDER;

    // Horizontal scrolling is disabled, so the list lays out to the viewport width.
    p.add(new ASScrollPane(media_list = new ASMediaListWidget(ASWindow.getWindow()), ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER), c);
    media_list.setProperty(ASListWidget.PROP_CHECKABLE, true);
    media_list.setProperty(ASListWidget.PROP_DROPPABLE, true);
    media_list.setProperty(ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_SHOW);
    media_list.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_SHOW);
    media_list.setProperty(ASListWidget.PROP_SCROLL, false);
    media_list.setSelectionMode(2);
    // Grouping follows the media filter panel, so fp_search_media must already exist.
    // createContentPanel builds the search bar before this panel for that reason.
    media_list.setProperty(ASListWidget.PROP_GROUP_BY, this.fp_search_media.getGroupBy());
    media_list.setListSelectionListener(this);
    media_list.setWidgetListListener(this);
    media_list.setWidgetContextListener(this);
    // build must run before addAdditionalWidget, which appends widgets below the built list.
    media_list.build();
    // Add logging panel
    media_list.addAdditionalWidget(this.p_log_media = createLoggingPanel());
    // Add no media returned panel
    this.p_no_media = new ASPanel(new GridBagLayout());
    GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
    c2.gridheight = GridBagConstraints.REMAINDER;
    c2.insets = new Insets(20, 30, 20, 30);
    c2.weightx = 50.0;
    this.p_no_media.add(new ASLabel(), c2);
    c2.weightx = 1.0;
    ASButton b;
    // updateVaultPanel shows this only for a title in media mode, with no search or tags, when no
    // listed media has a size above zero.
    this.p_no_media.add(b = new ASButton("Get started logging media", ASGUI.getMatIcon("open_in_new"), ASGUI.COLOR_ACTION_DISABLED), c2);
    c2.weightx = 50.0;
    c2.gridwidth = GridBagConstraints.REMAINDER;
    this.p_no_media.add(new ASLabel(), c2);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ASHelpButton.open("vault/log-media");
      }
    });
    this.p_no_media.setVisible(false);
    media_list.addAdditionalWidget(this.p_no_media);
    return p;
  }

  /*
   * Media top toolbar with controls, status.
   */
  private ASPanel createMediaToolbar() {
    // Builds the toolbar row: status label, the selection panel that deployMediaSelection fills, a
    // spacer, the media reload button and the side-panel opener, at a fixed height of 36.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.gridheight = GridBagConstraints.REMAINDER;
    p.add(l_status = new ASLabel("", ASGUI.COLOR_TEXT_INACTIVE), c);

    p_media_selection = new ASPanel(new GridBagLayout());
    p.add(p_media_selection, c);

    c.weightx = 100;
    p.add(new ASLabel(), c);
    c.weightx = 1;
    // b_reload_media also acts as a busy marker. reload runs its work through execute, and
    // itemStateChanged ignores combo events while the button is executing.
    p.add(b_reload_media = new ASButton(ASGUI.getMatIcon("refresh")), c);
    b_reload_media.setTransparentBackground(true);
    b_reload_media.addActionListener(this);

    c.gridwidth = GridBagConstraints.REMAINDER;
    // Hidden by default. updateVaultPanel shows it only while the side panel is closed and there
    // is a title or media to display.
    p.add(b_show_sidepanel = new ASButton(ASGUI.getMatIcon("view_sidebar")), c);
    b_show_sidepanel.setToolTipText("Open side panel and display title information, or show/edit media metadata.");
    b_show_sidepanel.setTransparentBackground(true);
    b_show_sidepanel.addActionListener(this);
    b_show_sidepanel.setVisible(false);

    ASGUI.setComponentDimensions(p, p.getPreferredSize().width, 36);

    return p;
  }

  /*
   * Populate media selection panel with the action buttons.
   */
  private void deployMediaSelection() {
    // Adds the shared action buttons to the media selection row. Swing moves a component when it
    // is added to a new container, so this removes them from any file action panel; it therefore
    // runs each time the media view becomes visible.
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.gridheight = GridBagConstraints.REMAINDER;
    c.insets = new Insets(2, 7, 2, 2);
    c.weightx = 100;

    // The clear button carries weight 100, while the action buttons have weight 1.
    p_media_selection.add(b_deselect, c);
    c.insets = new Insets(2, 1, 2, 1);
    p_media_selection.add(l_selection_summary = new ASLabel(), c);
    c.weightx = 1;
    p_media_selection.add(b_deliver, c);
    p_media_selection.add(b_request, c);
    p_media_selection.add(b_stream, c);
    p_media_selection.add(b_process, c);
    p_media_selection.add(b_ingest, c);
    p_media_selection.add(b_order, c);
    p_media_selection.add(b_download, c);
    p_media_selection.add(b_upload, c);
    c.insets.left = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;

    p_media_selection.add(new ASLabel(), c);

  }

  /*
   * Prepare panel with file action buttons.
   */
  private ASPanel deployFileActions(ASPanel result, boolean storage) {
    // Places the shared action buttons into a file browser's action panel, creating the panel when
    // null. Storage browsers get Share; title browsers get Deliver, Request and Stream instead.
    // Each button has a single parent, so filling one panel removes the buttons from the others;
    // this is why updateVaultPanel clears and redeploys them on every view switch.
    if (result == null) {
      result = new ASPanel(new GridBagLayout());
    }
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.gridheight = GridBagConstraints.REMAINDER;

    result.add(b_ingest, c);
    if (storage) {
      result.add(b_share, c);
    } else {
      result.add(b_deliver, c);
      result.add(b_request, c);
      result.add(b_stream, c);
    }
    result.add(b_process, c);
    result.add(b_order, c);
    result.add(b_upload, c);
    result.add(b_download, c);
    c.insets.left = 7;
    c.gridwidth = GridBagConstraints.REMAINDER;
    result.add(new ASLabel(), c);
    return result;
  }

  /*
   * Create browse panel itself.
   */
  private ASSplitPane createContentPanel() {
    // Stacks in one column the search bar, tag shortcuts, tag panel, one hint per view, the title
    // grid, the media panel and both file browsers; updateVaultPanel hides or shows each of them.
    // This column and the side panel form a horizontal split.
    ASPanel p = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 100.0;

    c.insets = new Insets(1, 10, 1, 10);
    // The search bar is built first because the media panel reads its group-by setting.
    p.add(p_search = createSearchBar(), c);
    p.add(this.p_media_shortcuts = createMediaShortCutsPanel(), c);
    this.p_media_shortcuts.setVisible(false);
    updateMediaShortcuts(null);
    p.add(this.p_tags = new ASMediaTagsPanel(this), c);
    this.p_tags.setVisible(false);
    p.add(this.h_titles = new ASHintPanel("vault", "You are in the Titles view, here you can create and manage title projects within your Media Vault",
        "A title project are bound to a folder in the root of your ixtaro cloud storage, and can be linked to an IMDb movie title for metadata enhancement.", "https://youtu.be/U24JNuAL2mo", "vault"), c);
    this.h_titles.setVisible(false);
    p.add(this.h_storage = new ASHintPanel("storage",
        "You are in the global Storage view, here you can browse and manage File Sharing with your ixtaro cloud Storage",
        "Share folders and file collections on your storage with external users - facilitate File Sharing. Deliver files and requests uploads - powered by the ASC file transfer protocol.",
        "https://youtu.be/PqQLXAfZF5M", "file-sharing"), c);
    this.h_storage.setVisible(false);
    p.add(this.h_title_files = new ASHintPanel("title-files", "You are working with the file and folder contents of your title",
        "Here you can create folders, rename, upload, download and delete files within your title folder. Upload files here and ingest them as media at a later stage.", null, "vault/work"), c);
    this.h_title_files.setVisible(false);
    p.add(this.h_media = new ASHintPanel("vault-media", "Your are in the global media view - browsing media outside the title context",
        "Search your entire media database for a partical item, or find media based on tags.", null, "vault/work"), c);
    this.h_media.setVisible(false);
    p.add(this.h_title_media = new ASHintPanel("title-media", "You are in the title media view",
        "Media are regular files on your cloud storage that has been tagged, validated and have had a thumbnail and proxy generated. Once media has been created, several advanced functions such as VOD transcode, Q/C, clip extraction can be performed.",
        "https://youtu.be/PqQLXAfZF5M", "vault/log-media"), c);
    this.h_title_media.setVisible(false);

    // A large vertical weight lets whichever view is visible take the height left over by the bars
    // above it.
    c.weighty = 1000.0;
    this.p_titles = new ASTitlesBrowserPanel(this);


    p.add(this.sp_titles = new ASScrollPane(this.p_titles, ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER), c);
    this.p_titles.setScrollPane(this.sp_titles);
    this.sp_titles.getViewport().setOpaque(false);

    // Rebuilds the title grid when the viewport width changes by more than 17 pixels, since the
    // grid's layout depends on the width.
    this.sp_titles.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Need to rebuild titles?
        if (prev_titles_build_width == -1) {
          // First time..
          prev_titles_build_width = sp_titles.getWidth();
          return;
        }
        // Example: with the grid built at 800 px, a resize to 810 is ignored, while one to 820 (a
        // difference of 20) schedules a rebuild. Only one rebuild is scheduled at a time, and only
        // while the grid is visible.
        if (!has_scheduled_titles_rebuild && p_titles.isVisible() && Math.abs(prev_titles_build_width - sp_titles.getWidth()) > 17) {
          ASCommon.debug("ASVaultPanel::componentResized() - Rebuilding titles in 1s, prev width: " + prev_titles_build_width);
          has_scheduled_titles_rebuild = true;
          // The wait runs on a new thread so the event thread keeps handling the ongoing resize.
          // The width is read again after one second, so a drag that is still under way uses its
          // final size.
          new Thread(new Runnable() {

            @Override
            public void run() {
              // Don't rebuild instantly
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
                ASCommon.warning(e);
              }
              // Clearing the flag before reloading lets a later resize schedule another rebuild.
              has_scheduled_titles_rebuild = false;
              prev_titles_build_width = sp_titles.getWidth();
              // Mark as loading - remove old items
              p_titles.loading();
              // After another 500 ms, a deep reload refetches the titles and rebuilds the grid.
              new Thread() {
                @Override
                public void run() {
                  try {
                    Thread.sleep(500);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  reload(true);
                }
              }.start();
            }
          }).start();
        }
      }
    });
    this.sp_titles.setVisible(false);

    // Create media panel
    p.add(this.p_media = createMediaPanel(), c);

    // Create file drop listener on media panel and bind to-file-drop logic
    new FileDrop(this.p_media, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
      // Files dropped onto the media panel are wrapped as ASFile objects and passed to
      // initiateIngest for the browsed title, on the event thread. An empty drop only shows a
      // message.
      public void filesDropped(final File[] dropped_files) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (dropped_files.length == 0) {
              ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files to import!");
              return;
            }
            ArrayList<ASFile> files = new ArrayList<ASFile>();
            for (File file : dropped_files) {
              files.add(new ASFile(file));
            }
            initiateIngest(getBrowsedTitle(), files);
          }
        });
      }
    });

    // The title browser hides the address bar and shared locations; the storage browser below
    // keeps shared locations.
    p.add(this.bp_title = new ASFileBrowserPanel(this), c);
    this.bp_title.setProperty(ASFileBrowserPanel.PROP_SHOW_ADDRESS, false);
    this.bp_title.setProperty(ASFileBrowserPanel.PROP_SHOW_SHARED, false);
    this.bp_title.setVisible(false);

    c.gridheight = GridBagConstraints.REMAINDER;

    p.add(this.bp_storage = new ASFileBrowserPanel(this), c);
    this.bp_storage.setProperty(ASFileBrowserPanel.PROP_SHOW_ADDRESS, false);
    this.bp_storage.setVisible(false);

    // Side column holding p_sidepanel. updateVaultPanel swaps ASVaultSidePanel instances into it.
    p_metadata_and_cart = new ASPanel(new GridBagLayout());
    GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
    c2.gridheight = GridBagConstraints.REMAINDER;
    c2.weighty = 100;
    c2.weightx = 100;
    c2.gridwidth = GridBagConstraints.REMAINDER;

    p_metadata_and_cart.add(p_sidepanel = new ASPanel(new GridBagLayout()), c2);
    p_sidepanel.setVisible(false);

    p_metadata_and_cart.setVisible(false);

    // Resize weight 1 and a divider at 1.0 give all the width to the content at first.
    // updateVaultPanel moves both to 0.75 while the side column is visible.
    ASSplitPane result = new ASSplitPane(ASSplitPane.HORIZONTAL_SPLIT, p, p_metadata_and_cart);
    result.setResizeWeight(1);
    result.setDividerLocation(1.0);
    result.setDividerSize(5);
    return result;
  }

  public int getMode() {
    return mode;
  }

  /**
   * Go back home, to titles or to files, depending on persisted setting.
   */
  public void home() {
    // The home mode comes from the title-browser-mode setting, which setMode writes when no title
    // is selected. The default is titles.
    this.home(ASCommon.getUser().getIntSetting("title-browser-mode", MODE_TITLES));
  }

  /**
   * Go back and set mode.
   */
  public void home(int mode) {
    // Clears the title and the shortcut highlights, switches mode, then reloads the view. In
    // storage mode the browser is reset to the root of its current location by setting its path to
    // null; otherwise refresh reloads the view as it is.
    ASCommon.debug("ASVaultPanel::home(" + mode + ")");
    // Update shortcut buttons
    updateMediaShortcuts(null);
    // Selecting null leaves no title, so getTitle returns null and the global views apply.
    cb_titles.setSelectedItem(null);
    setMode(mode);
    if (mode == MODE_FILES && getTitle() == null) {
      // If shared folder is selected, home to the respected place, otherwise,
      // force refresh..
      ASFile root = getBrowserPanel().getPath();
      if (root != null) {
        // Dropping the sub-path keeps the volume or share but returns to its top. setPath is then
        // relied on to refresh the browser.
        root.path = null;
        getBrowserPanel().setPath(null, root, false, true);
      } else {
        // Force refresh
        refresh();
      }
      updateVaultPanel();
    } else {
      refresh();
    }
  }

  /**
   * Does nothing when the mode is unchanged. Otherwise it clears both search filters and the
   * side-panel media, updates the view, and persists the mode. The setting key depends on whether
   * a title is selected, so title browsing and global browsing each remember their own last mode.
   */
  public void setMode(int mode) {
    ASCommon.debug("ASVaultPanel::setMode(" + mode + ")");
    if (this.mode == mode) {
      return;
    }
    this.fp_search_titles.clear();
    this.fp_search_media.clear();
    this.mode = mode;

    clearSidepanel();

    updateVaultPanel();
    if (getTitle() == null) {
      ASCommon.getUser().setSetting("title-browser-mode", mode);
    } else {
      ASCommon.getUser().setSetting("title-browser-title-mode", mode);
    }
  }

  /**
   * Maps the work view's storage, titles and media modes onto home with the matching vault mode.
   * Other values are ignored.
   */
  public void workModeSet(int work_mode) {
    if (work_mode == ASWorkView.MODE_STORAGE) {
      this.home(MODE_FILES);
    } else if (work_mode == ASWorkView.MODE_TITLES) {
      this.home(MODE_TITLES);
    } else if (work_mode == ASWorkView.MODE_MEDIA) {
      this.home(MODE_MEDIA);
    }
  }

  /**
   * Get selected title at current view.
   */
  public ASTitle getTitle() {
    // Synchronised on the combo because reloadTitles rebuilds its items under the same lock. The
    // placeholder at index 0 has no id, so both it and an empty selection give null.
    synchronized (cb_titles) {
      ASTitle title = (ASTitle) cb_titles.getSelectedItem();
      if (title == null || title.id == null) {
        return null;
      }
      return title;
    }
  }

  /**
   * Get selected OR current browsed title - when browsing files or media at
   * a title directory.
   */
  public ASTitle getBrowsedTitle() {
    // In storage browsing, a folder can correspond to a title. ASTitle.get resolves it from the
    // browser path, so ingest and upload can target that title without it being selected.
    ASTitle result = getTitle();
    if (result == null && mode == MODE_FILES) {
      // When browsing in files, child directory might yeild title..
      result = ASTitle.get(getBrowserPanel().getPath());
    }
    return result;
  }

  /**
   * In file vault - initiate title creation.
   */
  public void createTitle(final ASFile dir) {
    // Stores the folder for the creation dialog, then reuses the large create button's action
    // path, including its role check.
    ASModifyTitleDialog.setIntermediateDir(dir);
    b_create_title_lg.doClick();
  }

  /**
   * Set selected title.
   */
  public void setTitle(final ASTitle title) {
    ASCommon.debug("ASVaultPanel::setTitle(" + title + ") current: " + this.cb_titles.getSelectedItem() + ", count: " + this.cb_titles.getItemCount());
    // An empty combo means the titles were never loaded, so selection waits until reloadTitles has
    // filled the combo.
    if (this.cb_titles.getItemCount() == 0) {
      // We need to rebuild..
      this.reloadTitles(true, new Runnable() {
        @Override
        public void run() {
          selectTitle(title);
        }
      });
    } else {
      selectTitle(title);
    }
  }

  /**
   * Selects the combo entry whose id matches case-insensitively, with events muted so
   * itemStateChanged does not react. If no entry matches, the selection is left unchanged.
   */
  private void selectTitle(ASTitle title) {
    clearSidepanel();
    this._mute_events = true;
    try {
      for (int idx = 0; idx < this.cb_titles.getItemCount(); idx++) {
        ASTitle t = this.cb_titles.getItemAt(idx);
        if (t.id != null && t.id.equalsIgnoreCase(title.id)) {
          this.cb_titles.setSelectedIndex(idx);
          break;
        }
      }
    } finally {
      this._mute_events = false;
    }
    // When a title is opened from the title grid, the view switches to the mode last used inside a
    // title (files by default) and refreshes.
    this.p_banner.setTitle(title);
    if (this.mode == MODE_TITLES) {
      // Default to files..
      setMode(ASCommon.getUser().getIntSetting("title-browser-title-mode", MODE_FILES));
      refresh();
    } else {
      updateVaultPanel();
    }

    // Records the title's path in the user's browse history on the backend. A response containing
    // a message is only logged as a warning.
    JSONObject payload = new JSONObject();
    payload.put("path", title.getPathHR(true));
    payload.put("remote", true);
    JSONObject response = ASCommon.eventPUT("user/browsehistory", payload, ASCommon.getUserID());
    if (response.containsKey("message")) {
      ASCommon.warning("Could not update browse history on title selection! Details: " + ASUtil.jsonGetString(response, "message"));
    }

  }

  /**
   * Ids compare case-insensitively. Only deleting the currently selected title returns the view to
   * the title grid.
   */
  public void titleDeleted(ASTitle title) {
    if (this.getTitle() != null && this.getTitle().id.equalsIgnoreCase(title.id)) {
      ASCommon.warning("Title " + title.name + " deleted, abandoning...");
      home(MODE_TITLES);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    ASCommon.debug("ASVaultPanel::itemStateChanged(" + e + ")");
    // Reacts only to selections the user makes outside media reloads. Deselection events, events
    // caused by selectTitle, and events during b_reload_media execution are dropped.
    if (this._mute_events || e.getStateChange() != ItemEvent.SELECTED || this.b_reload_media.isExecuting()) {
      return;
    }
    if (e.getSource() == this.cb_titles) {
      clearSidepanel();
      ASTitle title = getTitle();
      // Empties the media list before the new title's data arrives, so results from the previous
      // title are not shown under the new banner.
      this.media_list.sync(new ArrayList<>());
      if (title != null) {
        this.p_banner.setTitle(title);
        if (this.mode == MODE_MEDIA) {
          // Update media browse
          refreshMedia();
        } else if (this.mode == MODE_FILES && (this.bp_title.getTitle() == null || !this.bp_title.getTitle().id.equalsIgnoreCase(title.id))) {
          // Rebinds the title browser only when it shows a different title or none, which avoids
          // reloading for the same id.
          this.bp_title.setTitle(title, true);
        }
      }
    }
  }

  /**
   * Callable from any thread: it logs the text and updates the status label on the event thread.
   */
  public void setStatus(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ASCommon.info(text);
        l_status.setText(text);

      }
    });
  }

  /**
   * Highlights the shortcut button that matches a tag chosen elsewhere, then refreshes. Type
   * values match by button text or the aliases snd, pic, sub and doc; category values match by
   * text or MAS and SRC; content values match by text only. A null tag value clears all
   * highlights.
   */
  public void tagsSelected(ASTagValue tv, boolean refresh) {
    ASCommon.debug("ASVaultPanel::tagsSelected(" + tv + "," + refresh + ")");
    ASTag tag = (tv != null ? tv.getTag() : null);
    if (tag != null) {
      if (tag.name.equalsIgnoreCase("type")) {
        for (ASButton b : this.b_types) {
          if (b.getText().equalsIgnoreCase(tv.value) || (b.getText().equalsIgnoreCase("sound") && tv.value.equalsIgnoreCase("snd")) || (b.getText().equalsIgnoreCase("pictures") && tv.value.equalsIgnoreCase("pic"))
              || (b.getText().equalsIgnoreCase("subtitles") && tv.value.equalsIgnoreCase("sub")) || (b.getText().equalsIgnoreCase("documents") && tv.value.equalsIgnoreCase("doc"))) {
            updateMediaShortcuts(b);
            break;
          }
        }
      } else if (tag.name.equalsIgnoreCase("content")) {
        for (ASButton b : this.b_content) {
          if (b.getText().equalsIgnoreCase(tv.value)) {
            updateMediaShortcuts(b);
            break;
          }
        }
      } else if (tag.name.equalsIgnoreCase("cat")) {
        for (ASButton b : this.b_cats) {
          if (b.getText().equalsIgnoreCase(tv.value) || (b.getText().equalsIgnoreCase("master") && tv.value.equalsIgnoreCase("MAS")) || (b.getText().equalsIgnoreCase("source") && tv.value.equalsIgnoreCase("SRC"))) {
            updateMediaShortcuts(b);
            break;
          }
        }
      }
    } else {
      updateMediaShortcuts(null);
    }
    refresh();
  }

  public ASMediaFilterPanel getMediaFilterPanel() {
    return fp_search_media;
  }

  /**
   * When the filter panel switches away from full tag filtering, the tag panel is reset. In either
   * case the view is updated, which swaps between the shortcut row and the tag panel.
   */
  public void tagSelectionUpdated(boolean filter_all_tags) {
    if (!filter_all_tags) {
      this.p_tags.reset(true);
    }
    updateVaultPanel();
  }

  /**
   * Highlights at most one button across all three groups with an underline in the focus colour,
   * resetting every other button. Category buttons are also made bold when selected. Passing null
   * resets them all.
   */
  private void updateMediaShortcuts(ASButton selected) {
    ASCommon.debug("ASVaultPanel::updateMediaShortcuts(" + selected + ")");
    for (ASButton b : this.b_types) {
      if (b == selected) {
        b.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_FOCUS));
        b.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
      } else {
        b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        b.setForeground(ASGUI.COLOR_TEXT);
      }
    }
    for (ASButton b : this.b_content) {
      if (b == selected) {
        b.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_FOCUS));
        b.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
      } else {
        b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        b.setForeground(ASGUI.COLOR_TEXT);
      }
    }
    for (ASButton b : this.b_cats) {
      if (b == selected) {
        b.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_FOCUS));
        b.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
        ASGUI.setComponentFont(b, null, Font.BOLD, 0);
      } else {
        b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        b.setForeground(ASGUI.COLOR_TEXT);
        ASGUI.setComponentFont(b, null, Font.PLAIN, 0);
      }
    }
  }

  /**
   * Create an upload request for the current folder.
   */
  public void createRequest() {
    // Creates an upload request job for the current folder, then opens the request's edit page in
    // the browser. When getFileCount reports more than one entry, the user is asked to confirm
    // first.
    final ASFile selected_directory = getBrowserPanel().getPath();

    if (1 < getBrowserPanel().getFileCount()) {
      if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "The folder selected for upload is not empty, proceed anyway?", "Create upload request",
          0) != 0) {
        return;
      }
    }
    // The spinner on b_share is cleared in the finally block, whatever the outcome.
    this.b_share.setExecuting(true);
    new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
      @Override
      public void run() {
        try {
          // Expiry uses ASUtil.future, which the media refresh also feeds with its _S constants.
          // 60*60*24*30 = 2,592,000 is the number of seconds in thirty days.
          Date date_expires = ASUtil.future(60 * 60 * 24 * 30);

          JSONObject payload = new JSONObject();
          payload.put("type", 8);
          payload.put("status", "init");
          payload.put("expires", date_expires);
          payload.put("destination", selected_directory.toStringID());
          JSONObject response = ASCommon.eventPOST("job/create", payload);
          if (ASCommon.isDEBUG()) {
            ASCommon.debug("Create request response: " + response);
          }

          // An error message ends the request with a dialog. The exception branch is checked only
          // when no message key is present.
          if (response.containsKey("message")) {
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not create request, details:\n\n" + ASUtil.jsonGetString(response, "message"), "Create delivery",
                2);
            return;
          } else if (response.containsKey("exception")) {
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "An internal error occurred when creating request, details:\n\n" + ASUtil.jsonGetString(response, "message"), "Create delivery",
                0);
            return;
          }
          ASWindow.getMonitor().fasttrackAppSummary();
          // The created job is the first element of result, and its id forms the edit URL.
          JSONObject job_data = ((ArrayList<JSONObject>) response.get("result")).get(0);
          String job_id = ASUtil.jsonGetString(job_data, "id");
          ASUtil.openURL(ASCommon.getFrontendURL() + "/requested/" + job_id + "/edit");
          ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Upload request created, you have been redirected to ixtaro.io to finish it up - add recipients.");
        } finally {
          // Remove execution spinner in any case..
          b_share.setExecuting(false);
        }
      }
    }, "Submitting upload request to ixtaro..", true, -1);
  }

  /**
   * Trigger title edit in dialog.
   * 
   * @param title_poor Shallow title to edit..
   */
  public void editTitle(ASTitle title_poor) {
    // Loads the full title, including metadata, by id before editing, since the argument may be a
    // shallow copy. If the edit panel reports an update after the dialog, the title is fetched
    // again, the title list is reloaded through the reload button, and the banner is refreshed
    // with the new data.
    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
    vars.add(new ASGraphQLVariable("id", new ObjectId(title_poor.id)));
    ASTitle title = ASTitle.fetchTitle(vars, ASUtil.concatList(ASTitle.DEFAULT_ATTRIBUTES, "metadata"));
    new ASModifyTitleDialog(ASWindow.getWindow(), title);
    if (ASTitleEditPanel.wasUpdated()) {
      // 1. Fetch again from backend:
      title = ASTitle.fetchTitle(vars, ASTitle.DEFAULT_ATTRIBUTES);
      // 2. Update titles and banner..
      b_reload_titles.doClick();
      this.p_banner.setTitle(title);
    }
  }

  /**
   * Get current file browser panel.
   */
  public ASFileBrowserPanel getBrowserPanel() {
    // Returns the title browser whenever a title is selected and the storage browser otherwise.
    // Callers rely on this to reach the visible browser in files mode.
    return (getTitle() != null ? this.bp_title : this.bp_storage);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Dispatches every toolbar and action button by its source. A title reload marks the grid as
    // loading on the event thread before the fetch runs inside the button's execute.
    if (e.getSource() == b_reload_titles) {
      p_titles.loading(); // Mark as loading - remove items
      b_reload_titles.execute(new Runnable() {
        @Override
        public void run() {
          ASVaultPanel.this.setStatus("Reloading titles...");
          reloadTitles(true, null);
        }
      });
    } else if (e.getSource() == b_edit_title) {
      editTitle(this.getTitle());
    } else if (e.getSource() == b_create_title_lg || e.getSource() == b_create_title) {
      // Only admins and lab staff may create titles. After a successful dialog the titles are
      // reloaded, and the new title is selected through setTitle on a later event-queue pass,
      // queued after the reload.
      if (ASCommon.adminRole() || ASCommon.isLabStaff()) {
        new ASModifyTitleDialog(ASWindow.getWindow());
        if (ASModifyTitleDialog.getResult() != null) {
          final ASTitle title = ASModifyTitleDialog.getResult(); // Copy for runnable
          reload(true);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              setTitle(title);
            }
          });
        }
      } else {
        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Only ixtaro staff can add new media titles!", "Media title creation", 2);
      }
    } else if (e.getSource() == this.b_title_files) {
      setMode(MODE_FILES);
      refresh();
    } else if (e.getSource() == this.b_title_media) {
      setMode(MODE_MEDIA);
      refresh();
    } else if (e.getSource() == this.b_share) {
      // Share opens a popup of share actions under the button. If the token expires while the
      // popup is being built, whatever was already added is still shown.
      JPopupMenu pop = new JPopupMenu();
      try {
        populateShareMenu(pop, false);
      } catch (IxtaroTokenExpiredException e1) {
        ASCommon.warning(e1);
        ASWindow.getWindow().tokenExpired();
      }
      pop.show(this.b_share, 0, this.b_share.getHeight());
    } else if (e.getSource() == this.b_deliver) {
      initiateDelivery();
    } else if (e.getSource() == this.b_request) {
      initiateRequest();
    } else if (e.getSource() == this.b_stream) {
      initiateStream();
    } else if (e.getSource() == this.b_ingest) {
      initiateIngest(getBrowsedTitle(), getIngestableFiles());
    } else if (e.getSource() == this.b_process) {
      initiateProcess();
    } else if (e.getSource() == this.b_download) {
      initiateDownload();
    } else if (e.getSource() == this.b_upload) {
      initiateUpload(null);
    } else if (e.getSource() == this.b_order_titles || e.getSource() == this.b_order) {
      ASMediaOrderDialog.initiateOrder(this.getTitle(), this.getSelectedMedias(true), this.getSelectedFiles(false, false), -1);
    } else if (e.getSource() == this.b_deselect) {
      // Clear selection acts on the visible browser in files mode and on the media list otherwise.
      if (mode == MODE_FILES) {
        ASFileBrowserPanel bp = getBrowserPanel();
        bp.clearSelection();
      } else {
        media_list.clearSelection();
      }
    } else if (e.getSource() == this.b_reload_media) {
      // Holding Shift makes the media reload deep, which also rebuilds the tags.
      boolean shift = ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0);
      reload(shift);
    } else if (e.getSource() == this.b_show_sidepanel) {
      // The side panel opens for the title, or for the first online selected media when no
      // side-panel media is set. With neither, nothing happens.
      if (this.getTitle() != null || sidepanel_media != null) {
        if (sidepanel_media == null) {
          ArrayList<ASMedia> medias = getSelectedMedias(false);
          if (medias.size() > 0) {
            sidepanel_media = medias.get(0);
          }
        }
        openInSidepanel(this.getTitle(), sidepanel_media, null);
      }
    }
  }

  @Override
  public void widgetsSelected(JComponent source, ArrayList<Object> objects) {
    ASCommon.debug("ASVaultPanel::widgetsSelected(" + source + "," + objects + ")");
    // Any selection change in the media list recomputes the buttons and counts.
    updateVaultPanel();
  }

  @Override
  public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift, boolean double_clicked) {
    // A click passes the clicked media, so the banner and side panel follow it.
    updateVaultPanel((ASMedia) item);
  }

  /**
   * With with_submenu, the items go into a Share submenu labelled with the number of selected
   * files; otherwise they go straight into the popup.
   */
  public void populateShareMenu(JPopupMenu pop, boolean with_submenu) throws IxtaroTokenExpiredException {
    JMenu m_share = null;
    if (with_submenu) {
      m_share = new JMenu("Share (" + this.getSelectedFiles(true, false).size() + ")");
    }
    populateShareMenuItems(pop, m_share);
    if (with_submenu) {
      pop.add(m_share);
    }
  }

  /**
   * Adds the sharing actions that apply to the current selection, into menu when given and into
   * pop otherwise. Selected online files give Deliver, collection creation and an Add to
   * collection submenu fetched from the backend. With no selection outside media mode, a Request
   * upload item is offered for the current folder. Streamable media add Stream, and in files mode
   * access and folder-share items follow.
   */
  public void populateShareMenuItems(JPopupMenu pop, JMenu menu) {
    final ArrayList<ASFile> selected_files = getSelectedFiles(true, false);
    if (selected_files.size() > 0) {
      JMenuItem mi_deliver = new ASMenuItem("Deliver (" + selected_files.size() + ")", ASGUI.getMatIcon("cloud_download"));
      mi_deliver.setToolTipText("Create a delivery out of the selected media and send to one or more users.");
      mi_deliver.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateDelivery();
        }
      });
      if (menu != null) {
        menu.add(mi_deliver);
      } else {
        pop.add(mi_deliver);
      }
    } else if (mode != MODE_MEDIA && getBrowserPanel().getPath() != null) {
      JMenuItem mi_request = new ASMenuItem("Request upload", ASGUI.getMatIcon("cloud_upload"));
      mi_request.setToolTipText("Send a request to one or more users to upload files here.");
      mi_request.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateRequest();
        }
      });
      if (menu != null) {
        menu.add(mi_request);
      } else {
        pop.add(mi_request);
      }
    }
    final ArrayList<ASMedia> streamable_medias = getStreamableMedias();
    if (streamable_medias.size() > 0) {
      JMenuItem mi_stream = new ASMenuItem("Stream (" + streamable_medias.size() + ")", ASGUI.getMatIcon("ondemand_video"));
      mi_stream.setToolTipText("Create a stream.");
      mi_stream.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateStream();
        }
      });
      if (menu != null) {
        menu.add(mi_stream);
      } else {
        pop.add(mi_stream);
      }
    }
    if (selected_files.size() > 0) {
      JMenuItem mi_create_collection_item = new ASMenuItem("Create collection", ASGUI.getMatIcon("add"));
      mi_create_collection_item.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ASWorkView.createAddCollection(null, selected_files);
        }
      });
      if (menu != null) {
        menu.add(mi_create_collection_item);
      } else {
        pop.add(mi_create_collection_item);
      }
      final JMenu m_add_to_collection = new JMenu("Add to collection");
      m_add_to_collection.setIcon(ASGUI.getMatIcon("playlist_add"));
      try {
        // Collections are fetched each time the menu opens. On failure, the submenu keeps whatever
        // items were already added and a warning is shown.
        ArrayList<JSONObject> collections = ASShare.fetchShares(ASShare.TYPE_COLLECTION);
        for (JSONObject collection_data : collections) {
          final ASShare collection = new ASShare(collection_data);
          JMenuItem mi_add_to_collection_item = new ASMenuItem(collection.name, ASGUI.getMatIcon("share"));
          mi_add_to_collection_item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              ASWorkView.createAddCollection(collection, selected_files);
            }
          });
          m_add_to_collection.add(mi_add_to_collection_item);
        }
        m_add_to_collection.setText("Add to collection (" + collections.size() + ")");
      } catch (IxtaroTokenExpiredException e) {
        ASCommon.warning(e);
        ASWindow.getWindow().tokenExpired();
      } catch (Exception e) {
        ASCommon.warning(e);
        ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "Could not fetch collections, details: " + e);
      }
      if (menu != null) {
        menu.add(m_add_to_collection);
      } else {
        pop.add(m_add_to_collection);
      }
    }
    // Access and share items depend on what the browser points at. A volume gets employee access
    // and is shared from its root. An ordinary folder gets user access and, outside collections
    // and only with a non-empty sub-path, is shared as its share path joined with that sub-path.
    if (mode == MODE_FILES) {
      // Volume-managment
      ASFile shareable_volume = null;
      final ASFile path = getBrowserPanel().getPath();
      if (getBrowserPanel().volumeSelected()) {
        shareable_volume = new ASFile(path);
        // A null sub-path on a volume means its root, written as /.
        shareable_volume.path = (path.path != null ? path.path : "/");
        JMenuItem mi_grant_access = new ASMenuItem("Grant employee access", ASGUI.getMatIcon("folder_shared"));
        mi_grant_access.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            new ASModifyACLDialog(ASWindow.getWindow(), "Grant employees access to volume: " + path.toStringPath(), path, true);
            if (ASModifyACLDialog.modified()) {
              getBrowserPanel().reload();
            }
          }
        });
        if (menu != null) {
          menu.add(mi_grant_access);
        } else {
          pop.add(mi_grant_access);
        }
      } else if (path != null) {
        JMenuItem mi_grant_access = new ASMenuItem("Grant user access", ASGUI.getMatIcon("folder_shared"));
        mi_grant_access.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            new ASModifyACLDialog(ASWindow.getWindow(), "Grant user access: " + path.toStringHR(), path, true);
            if (ASModifyACLDialog.modified()) {
              getBrowserPanel().reload();
            }
          }
        });
        if (menu != null) {
          menu.add(mi_grant_access);
        } else {
          pop.add(mi_grant_access);
        }
        if (!(getBrowserPanel().collectionSelected())) {
          // Should this remain becuase of acl or if ok to share sub folders..
          if (path != null && (path.path != null && path.path.length() > 0)) {
            shareable_volume = new ASFile(path);
            shareable_volume.share = null;
            shareable_volume.path = ASUtil.prettyJoinPaths(path.share_path, path.path);
          }
        }
      }
      // Looks for an existing folder or home share on the same volume with the same path, skipping
      // the share currently being browsed. Share folder is offered when none matches, and always
      // for a volume root.
      if (shareable_volume != null) {
        HashMap<String, JSONObject> shares_data = ASCommon.getWorkspace().getShares(false);
        boolean found = false;
        for (String code : shares_data.keySet()) {
          JSONObject share_data = shares_data.get(code);
          String id = ASUtil.jsonGetString(share_data, "id");
          if (id.equalsIgnoreCase(path.share)) {
            continue;
          }
          String type = ASUtil.jsonGetString(share_data, "type");
          if (!type.equalsIgnoreCase(ASShare.TYPE_FOLDER) && !type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
            continue;
          }
          String parent = ASUtil.jsonGetString(share_data, "parent");
          if (!parent.equalsIgnoreCase(shareable_volume.volume)) {
            continue;
          }
          String other_share_path = ASUtil.jsonGetString(share_data, "path");
          if (other_share_path.equalsIgnoreCase(shareable_volume.path)) {
            found = true;
            break;
          }
        }
        if (!found || shareable_volume.path.equals("/")) {
          JMenuItem mi_share_folder = new ASMenuItem("Share folder", ASGUI.getMatIcon("shared_folder"));
          mi_share_folder.setToolTipText("Share this folder with one or more users.");
          final ASFile shareable_volume_ = shareable_volume;
          mi_share_folder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              new ASModifyShareDialog(ASWindow.getWindow(), shareable_volume_, ASShare.TYPE_FOLDER);
              if (ASModifyShareDialog.getResult() != null) {
                getBrowserPanel().reloadLocations(true, true);
              }
            }
          });
          if (menu != null) {
            menu.add(mi_share_folder);
          } else {
            pop.add(mi_share_folder);
          }
        }
      }
    }
  }

  /**
   * Populate provided context menu.
   */
  public void populateMenu(JPopupMenu pop, JMenu menu, final ASFile clicked_file) {

    // Builds the context menu for right-clicks in the list and the browsers. Media-specific Info,
    // Edit tags and Rename items come first, only in media mode with a media under the cursor.
    // Sharing, ingest, process, download, size, order, upload and remove items follow, most of
    // them added only when their selection is non-empty.
    final ASMedia media = (clicked_file instanceof ASMedia ? ((ASMedia) clicked_file) : null);
    final ArrayList<ASFile> selected_files = getSelectedFiles(true, false);

    if (media != null && getMode() == MODE_MEDIA) {
      JMenuItem mi_info = new ASMenuItem("Info", ASGUI.getMatIcon("info"));
      mi_info.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          openInSidepanel(null, media, null);
        }
      });
      pop.add(mi_info);

      JMenuItem mi_edit_tags = new ASMenuItem("Edit tags", ASGUI.getMatIcon("local_offer"));
      mi_edit_tags.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          openInSidepanel(null, media, ASVaultSidePanel.TAB_TAGS);
        }
      });
      pop.add(mi_edit_tags);

      JMenuItem mi_rename = new ASMenuItem("Rename media", ASGUI.getMatIcon("edit"));
      mi_rename.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          String new_name = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Rename media:", media.getFilename());
          if (new_name != null) {
            JSONObject payload = new JSONObject();
            final String path_spec = media.toStringID();
            // Keeps everything up to and including the last slash and swaps in the new name:
            // vol/T/a.mov renamed to b.mov becomes vol/T/b.mov.
            final String path_spec_dest = path_spec.substring(0, path_spec.lastIndexOf("/") + 1) + new_name;
            payload.put("path", path_spec);
            payload.put("path_dest", path_spec_dest);
            payload.put("op", "rename");
            final JSONObject d_ = payload;
            new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
              @Override
              public void run() {
                // The rename request runs inside the progress dialog's runnable. Its result is
                // shown on the event thread, with a specific message when the response flags the
                // server as offline.
                final JSONObject remote_response = ASCommon.eventPUT("workspace/file", d_, ASCommon.getWorkspace().getID());
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    if (remote_response.containsKey("message")) {
                      if (remote_response.containsKey("offline") && (Boolean) remote_response.get("offline")) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                            "Cannot move '" + path_spec + "', the server is offline. Try another path or contact " + ASCommon.getWorkspace().getName() + " admin!");
                        return;
                      }
                      ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not rename '" + path_spec + "'! Details: " + ((String) remote_response.get("message")));
                      return;
                    }
                    ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Successfully renamed media '" + media.getFilename() + "' > '" + new_name + "'!");
                    SwingUtilities.invokeLater(new Runnable() {
                      @Override
                      public void run() {
                        refresh();
                      }
                    });
                  }
                });
              }
            }, "Renaming " + media.getFilename() + " > \n " + new_name + "...", 550);
          }
        }
      });
      pop.add(mi_rename);

    }

    populateShareMenuItems(pop, null);

    final ArrayList<ASFile> ingestable_files = getIngestableFiles();
    if (ingestable_files.size() > 0) {
      JMenuItem mi_ingest = new ASMenuItem("Ingest (" + ingestable_files.size() + ")", ASGUI.getMatIcon("settings"));
      mi_ingest.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateIngest(getBrowsedTitle(), ingestable_files);
        }
      });
      pop.add(mi_ingest);
    }
    final ArrayList<ASMedia> processable_medias = getProcessableMedias();
    if (processable_medias.size() > 0) {
      JMenuItem mi_process = new ASMenuItem("Process (" + processable_medias.size() + ")", ASGUI.getMatIcon("movie_filter"));
      mi_process.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateProcess();
        }
      });
      pop.add(mi_process);
    }

    if (selected_files.size() > 0) {
      ASMenuItem mi_download = new ASMenuItem("Download (" + selected_files.size() + ")", ASGUI.getMatIcon("file_download"));
      mi_download.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateDownload();
        }
      });
      pop.add(mi_download);

      // Transcode is offered only to lab staff.
      if (ASCommon.isLabStaff()) {
        ASMenuItem m_transcode = new ASMenuItem("Transcode (" + selected_files.size() + ")", ASGUI.getMatIcon("cog"));
        m_transcode.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            ASWindow.getWorkView().render(selected_files);
          }
        });
        pop.add(m_transcode);
      }

      JMenuItem mi_get_size = new ASMenuItem("Calculate size (" + selected_files.size() + ")", ASGUI.getMatIcon("find_in_page"));

      mi_get_size.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          calculateSize(selected_files);

        }
      });
      pop.add(mi_get_size);
    }
    ASMenuItem mi_order = new ASMenuItem("Order", ASGUI.getMatIcon("shopping_cart"));
    mi_order.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ASMediaOrderDialog.initiateOrder(getTitle(), getSelectedMedias(true), getSelectedFiles(false, true), -1);
      }
    });
    pop.add(mi_order);

    // Upload is hidden only in global media mode, where initiateUpload would only show a message.
    if (mode != MODE_MEDIA || getTitle() != null) {
      ASMenuItem mi_upload = new ASMenuItem("Upload", ASGUI.getMatIcon("file_upload"));
      mi_upload.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          initiateUpload(null);
        }
      });
      pop.add(mi_upload);
    }

    // Includes offline media. When nothing is selected, the media under the cursor becomes the
    // only removal target.
    ArrayList<ASMedia> selected_medias = getSelectedMedias(true);

    if (selected_medias.size() == 0 && media != null) {
      selected_medias.add(media);
    }
    if (selected_medias.size() > 0) {
      final ArrayList<ASMedia> selected_medias_ = selected_medias;
      JMenuItem mi_remove = new ASMenuItem("Remove media (" + selected_medias.size() + ")", ASGUI.getMatIcon("delete"));
      mi_remove.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // The dialog choices map labels to the action string passed to ASMedia.delete, with
            // restore preselected.
            HashMap<String, Object> choices = new HashMap<String, Object>();
            String choice_restore = "Relocate media files back to Untagged title folder";
            choices.put(choice_restore, "restore");
            String choice_leave = "Leave media files in place";
            choices.put(choice_leave, "leave");
            String choice_delete = "Danger zone - Delete media file(s)/folder(s)";
            choices.put(choice_delete, "delete");
            HashMap<String, String> button_names = new HashMap<String, String>();
            button_names.put("ok", "Remove|error");
            button_names.put("no", "Cancel");

            Object choice = ASOptionPane.showInputDialog(ASWindow.getWindow(),
                "Please confirm REMOVING " + selected_medias_.size() + " media and choose what to do with the media file(s) on your storage:", "Delete media", choices, "restore", button_names);
            if (choice != null) {
              try {
                for (ASMedia media : selected_medias_) {
                  media.delete((String) choice);
                  ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Media '" + media.name + "' were successfully removed!");
                }
              } finally {
                refreshMedia();
              }
            }
          } catch (IxtaroTokenExpiredException e1) {
            ASCommon.warning(e1);
            ASWindow.getWindow().tokenExpired();

          } catch (IxtaroException e2) {
            ASCommon.warning(e2);
            ASWindow.getNotificationPanel().showNotification(ASLogRecord.ERROR, "" + e2);
          }
        }
      });
      pop.add(mi_remove);
    }
  }

  @Override
  public boolean delayContextMenuRenderOnReselect(ASFileBrowserPanel bp) {
    return false;
  }

  @Override
  public void populateContextMenu(ASListWidget source, Object object, JPopupMenu pop) {

    // A right-click without a selection still counts one item: 0 selected gives "1 media
    // selected", and 3 give "3 medias selected".
    int count = Math.max(media_list.getSelection().size(), 1);
    ASGUI.createPopupHeader(pop, count + " media" + (1 < count ? "s" : "") + " selected:");
    populateMenu(pop, null, (ASFile) object);

  }

  @Override
  public void widgetRemoved(ASListWidget list, Object item) {
    // Removing a widget triggers a refetch from the backend rather than a local removal.
    refreshMedia();
  }

  /**
   * Retrieve titles from backend and (re-)build title browser.
   */
  public void reloadTitles(boolean deep, final Runnable on_complete) {
    ASCommon.debug("ASVaultPanel::reloadTitles(" + deep + "," + on_complete + ")");
    // Fetches the title list on the calling thread; a null result marks the grid as failed and
    // skips on_complete. The combo is rebuilt only for a deep reload or a grid that was never
    // loaded, keeping a previously selected title by id. The grid itself is always reloaded,
    // incrementally when the reload is shallow and the grid is already loaded, and on_complete
    // runs last, on the event thread.
    final ArrayList<ASTitle> titles = ASTitle.fetchTitles();
    if (titles == null) {
      this.p_titles.loadFailed("Could not load titles from backend/database.");
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        // Update combo box
        if (deep || !p_titles.isLoaded()) {
          ASTitle selected_title = null;
          // An index above 0 skips the placeholder, so only a real title is carried over.
          if (cb_titles.getSelectedIndex() > 0) {
            selected_title = (ASTitle) cb_titles.getSelectedItem();
          }
          synchronized (cb_titles) {
            cb_titles.removeAllItems();
            // A placeholder with no id lets the combo show no title; getTitle maps it to null.
            cb_titles.addItem(new ASTitle());
            // First sort by name:
            Collections.sort(titles, new Comparator<ASTitle>() {
              @Override
              public int compare(ASTitle o1, ASTitle o2) {
                return o1.name.compareTo(o2.name);
              }
            });
            for (ASTitle title : titles) {
              cb_titles.addItem(title);
              if (selected_title != null && title.id.equalsIgnoreCase(selected_title.id)) {
                // Reselecting the title goes through the combo's item listener, itemStateChanged,
                // which reapplies the title in media or files mode.
                cb_titles.setSelectedIndex(cb_titles.getItemCount() - 1);
              }
            }

          }
        }
        // Update title browser
        p_titles.reload(titles, fp_search_titles.getGroupBy(), fp_search_titles.getCoverSize(), !deep && p_titles.isLoaded());
        fp_search_titles.setActive(true);
        if (on_complete != null) {
          on_complete.run();
        }

      }
    });
  }

  /**
   * Performs a deep reload for the current mode: the title list in titles mode, and a browser
   * refresh in files mode. In media mode, tags are reloaded when the reload is deep or the tags
   * were never built, then media are refreshed, all inside b_reload_media's execute.
   */
  public void reload(boolean deep) {
    ASCommon.debug("ASVaultPanel::reload(" + deep + ")");
    if (this.mode == MODE_TITLES) {
      reloadTitles(deep, null);
    } else if (this.mode == MODE_FILES) {
      // Just refresh titles or volume shares
      refresh();
    } else if (this.mode == MODE_MEDIA) {
      if (this.p_banner != null) {
        // Clears the banner's media, since the list is about to be replaced.
        this.p_banner.setMedia(null);
      }
      this.b_reload_media.execute(new Runnable() {
        @Override
        public void run() {
          boolean titles_loaded = false;
          Runnable r = new Runnable() {
            @Override
            public void run() {
              refreshMedia();
            }
          };
          if (deep || !p_tags.built()) {
            if (titles_loaded) {
              // Already populated, reload when idle
              setStatus("Loading tags in 1s...");
              new Thread(new Runnable() {
                @Override
                public void run() {
                  try {
                    Thread.sleep(1000);
                  } catch (InterruptedException e) {
                    // Not crucial
                  }
                  setStatus("Loading tags...");
                  try {
                    p_tags.reload(null);
                  } catch (IxtaroTokenExpiredException e1) {
                    ASCommon.warning(e1);
                    ASWindow.getWindow().tokenExpired();

                  }
                }
              }).start();
              // Do reload directly
              r.run();
            } else {
              // Need title list populated, load tags...
              setStatus("Loading tags directly...");
              // Tags are loaded before media, with refreshMedia passed as the completion callback,
              // because the media query reads the selected tags.
              try {
                p_tags.reload(r);
              } catch (IxtaroTokenExpiredException e1) {
                ASCommon.warning(e1);
                ASWindow.getWindow().tokenExpired();

              }
            }
          } else {
            r.run();
          }
        }
      });

    }
  }

  /**
   * Lighter counterpart of reload. Titles mode reloads shallowly and files mode refreshes the
   * visible browser. Media mode refetches media, unless the tags were never built, in which case
   * it escalates to a deep reload.
   */
  public void refresh() {
    ASCommon.debug("ASVaultPanel::refresh()");
    if (this.mode == MODE_TITLES) {
      reload(false);
    } else if (this.mode == MODE_FILES) {
      this.getBrowserPanel().refresh();
    } else if (this.mode == MODE_MEDIA) {
      if (!this.p_tags.built()) {
        // Do reload properly first
        reload(true);
      } else {
        refreshMedia();
      }
    }
  }

  /**
   * Clears the refresh deadline so heartbeat won't start a second fetch, then fetches on a new
   * thread. The mode is checked on that thread, so switching away from media mode in the meantime
   * cancels the fetch.
   */
  private void refreshMedia() {
    ASCommon.debug("ASVaultPanel::refreshMedia()");
    this.date_next_auto_refresh_media = null;
    new Thread() {
      @Override
      public void run() {
        if (mode != MODE_MEDIA) {
          return;
        }
        try {
          refreshMediaAsync();
        } catch (IxtaroTokenExpiredException e) {
          ASCommon.warning(e);
          ASWindow.getWindow().tokenExpired();

        }
      }
    }.start();
  }

  /**
   * Blocking fetch of media for the selected title, tags and search text, applied to the list on
   * the event thread. Without any of the three criteria nothing is fetched: the list is emptied
   * and the next auto refresh is scheduled at the minimum interval.
   */
  private void refreshMediaAsync() throws IxtaroTokenExpiredException {
    ASCommon.debug("ASVaultPanel::refreshMediaAsync()");
    final ASTitle title = getTitle();
    final ArrayList<ASTagValue> tags = this.p_tags.getSelectedTags();
    final String search_text = this.fp_search_media.getText();

    if (ASCommon.isDEBUG()) {
      ASCommon.debug("ASVaultPanel::refreshMediaAsync(); title: " + title + ", tags: " + tags + ", search: '" + search_text + "'");
    }
    if (title == null && (tags == null || tags.size() == 0) && (search_text == null || search_text.length() == 0)) {
      setStatus("Please choose a title, tag or enter search text");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          media_list.sync(new ArrayList<>());
          updateVaultPanel();
          date_next_auto_refresh_media = ASUtil.future(AUTO_REFRESH_MEDIA_MIN_INTERVAL_S);
        }
      });
    } else {
      setStatus("Loading media...");
      final long start = System.currentTimeMillis();
      final ArrayList<ASMedia> medias = ASMedia.fetchMedias(title, tags, search_text);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          try {
            if (medias == null) {
              // A failed fetch leaves the list as it was and shows the last error.
              setStatus(ASMedia.getLastError());
            } else {
              media_list.setProperty("show-title", title == null);
              media_list.sync(medias);
              if (medias.size() == 0) {
                setStatus("No media found, please refine your search");
              } else {
                setStatus(medias.size() + " assets:");
              }
              // Find an sidepanel-open media and update..
              if (p_sidepanel.getComponentCount() > 0) {
                Component c = p_sidepanel.getComponent(0);
                if (c instanceof ASVaultSidePanel) {
                  ASVaultSidePanel mdp = (ASVaultSidePanel) c;
                  if (mdp.getMedia() != null) {
                    // Try and find a matching, updated media
                    boolean found = false;
                    for (ASMedia media : medias) {
                      if (media.id.equals(mdp.getMedia().id)) {
                        sidepanel_media = media;
                        found = true;
                        break;
                      }
                    }
                    if (!found) {
                      sidepanel_media = null; // Could not find..
                    }
                  }
                }
              }
            }
            updateVaultPanel();
          } finally {
            int elapsed = (int) (System.currentTimeMillis() - start);
            ASCommon.debug("ASVaultPanel::refreshMediaAsync(); refresh took: " + elapsed + "ms");
            // The next auto refresh waits twenty times the fetch duration, but at least the
            // minimum: a fetch of 800 ms gives max(5, 16) = 16, and one of 100 ms gives max(5, 2)
            // = 5. It is set in finally, so it is rescheduled even after an error.
            date_next_auto_refresh_media = ASUtil.future(Math.max(AUTO_REFRESH_MEDIA_MIN_INTERVAL_S, 20 * elapsed / 1000));
          }
        }
      });

    }
  }

  /**
   * Persists the side panel as open, records the media and tab to show, and lets updateVaultPanel
   * build the panel. A null media shows the title instead.
   */
  public void openInSidepanel(ASTitle title, ASMedia media, String desired_tab) {
    ASCommon.debug("ASVaultPanel::openInSidepanel(" + title + "," + media + ",'" + desired_tab + "')");
    ASCommon.getUser().setSetting("media-show-sidepanel", true);
    this.show_sidepanel = true;
    this.sidepanel_media = media;
    this.sidepanel_tab = desired_tab;
    this.updateVaultPanel();
  }

  /**
   * Only forgets the media; the panel itself is rebuilt on the next updateVaultPanel.
   */
  public void clearSidepanel() {
    this.sidepanel_media = null;
  }

  public void closeSidepanel() {
    ASCommon.getUser().setSetting("media-show-sidepanel", false);
    this.show_sidepanel = false;
    clearSidepanel();
    this.updateVaultPanel();
  }

  public ASPanel getSidepanel() {
    return this.p_sidepanel;
  }

  /**
   * Get selected media.
   * 
   * @param include_unavilable Inclide unavilable media/items or not..
   */
  public ArrayList<ASMedia> getSelectedMedias(boolean include_unavilable) {
    // Files mode takes media entries from the browser's selection, media mode takes the list's
    // selection, and other modes give none. With include_unavilable false, media flagged as
    // offline are removed.
    ArrayList<ASMedia> result = new ArrayList<ASMedia>();
    if (mode == MODE_FILES) {
      for (ASFile file : getBrowserPanel().getResult()) {
        if (file instanceof ASMedia) {
          result.add((ASMedia) file);
        }
      }
    } else if (mode == MODE_MEDIA) {
      result.addAll(media_list.getMediaSelection());
    }
    if (!include_unavilable) {
      // Prune in place
      ArrayList<ASMedia> exclude = new ArrayList<ASMedia>();
      for (ASMedia media : result) {
        if (media.offline) {
          exclude.add(media);
        }
      }
      result.removeAll(exclude);
    }
    return result;
  }

  /**
   * Get selected files.
   * 
   * @param include_unavilable Inclide unavilable media/items or not..
   */
  public ArrayList<ASFile> getSelectedFiles(boolean include_media, boolean include_unavilable) {
    // Files mode returns the browser selection, excluding media (ASMedia entries or files carrying
    // a media id) unless include_media is set. Media mode returns the list's media only when
    // include_media is set, so plain files never come from it. Offline media are dropped unless
    // include_unavilable is set.
    ArrayList<ASFile> result = new ArrayList<ASFile>();
    if (mode == MODE_FILES) {
      if (!include_media) {
        // Exclude medias
        for (ASFile file : getBrowserPanel().getResult()) {
          if (!(file instanceof ASMedia) && file.getMediaId() == null) {
            result.add(file);
          }
        }
      } else {
        result.addAll(getBrowserPanel().getResult());
      }
    } else if (mode == MODE_MEDIA) {
      if (include_media) {
        result.addAll(media_list.getMediaSelection());
      }
    }
    if (!include_unavilable) {
      // Prune in place
      ArrayList<ASFile> exclude = new ArrayList<ASFile>();
      for (ASFile file : result) {
        if (file instanceof ASMedia && ((ASMedia) file).offline) {
          exclude.add(file);
        }
      }
      result.removeAll(exclude);
    }
    return result;
  }

  /**
   * Returns null when the window has no work view yet, so callers test for null.
   */
  private ASMediaCart getMediaCart() {
    if (ASWindow.getWorkView() != null) {
      return ASWindow.getWorkView().getMediaCart();
    }
    return null;
  }

  /**
   * Window's work view forwards on media cart visibility event, check if
   * browsers (and it's child components) need to change their appearance.
   */
  public void onMediaCartVisibilityChanged() {
    // The cart counts as open when it has content. Storage sharing controls are hidden meanwhile,
    // and updateVaultPanel also hides the side column.
    boolean cart_open = getMediaCart() != null && getMediaCart().hasContent();
    if (this.bp_storage != null && this.bp_storage.isCreated()) {
      if (cart_open) {
        this.bp_storage.hideSharing();
      } else {
        this.bp_storage.showSharing();
      }
    }
    updateVaultPanel();
  }

  /**
   * Add selected files/media to the media cart as a delivery.
   */
  public void initiateDelivery() {
    // Adds the online selected media and plain files to the cart. Nothing happens without a work
    // view.
    ASMediaCart cart = getMediaCart();
    if (cart != null) {
      cart.add(7, getSelectedMedias(false), getSelectedFiles(false, false));
    }
  }

  /**
   * Subset of the online selected media that report themselves as streamable. It drives the Stream
   * button and the menu count.
   */
  public ArrayList<ASMedia> getStreamableMedias() {
    ArrayList<ASMedia> result = new ArrayList<ASMedia>();
    for (ASMedia media : getSelectedMedias(false)) {
      if (media.isStreamable()) {
        result.add(media);
      }
    }
    return result;
  }

  /**
   * Add selected files/media to the media cart as a stream.
   */
  public void initiateStream() {
    ASMediaCart cart = getMediaCart();
    if (cart != null) {
      cart.add(10, getSelectedMedias(false), getSelectedFiles(false, false));
    }
  }

  public void initiateRequest() {
    createRequest();
  }

  /**
   * Routes files dropped on a browser or list. With a browsed title they are ingested into it.
   * Without one, media mode refuses with a message and returns false, while the other modes upload
   * the files to the current folder.
   */
  public boolean handleFileDrop(File[] files) {
    ASTitle title = this.getBrowsedTitle();
    if (getMode() == MODE_MEDIA) {
      // Ingest needs to be done per title, not global
      if (title != null) {
        ArrayList<ASFile> result = new ArrayList<ASFile>();
        for (File file : files) {
          result.add(new ASFile(file));
        }
        initiateIngest(title, result);
        return true;
      } else {
        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Media can only be ingested in title view!", "Upload", 2);
        return false;
      }
    } else {
      if (title != null) {
        ArrayList<ASFile> result = new ArrayList<ASFile>();
        for (File file : files) {
          result.add(new ASFile(file));
        }
        initiateIngest(title, result);
        return true;
      } else {
        ArrayList<File> result = new ArrayList<File>();
        for (File f : files) {
          result.add(f);
        }
        initiateUpload(result);
        return true;

      }
    }
  }

  /**
   * Initiate ingest/media logging of the selected files.
   */
  public void initiateIngest(ASTitle title, ArrayList<ASFile> files) {
    // Opens the media logging dialog for the given files, first asking for files with a chooser
    // when none are given. Cancelling the chooser ends without a dialog.
    ASCommon.debug("initiateIngest(" + title + "," + files + ")");
    if (files == null || files.size() == 0) {
      // None selected - browse for files..
      ASFileChooserDialog fc = new ASFileChooserDialog(ASWindow.getWindow());
      fc.setDialogTitle("Choose media to import:");
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      fc.setMultiSelectionEnabled(true);
      fc.setApproveButtonText("Choose");
      int returnVal = fc.showOpenDialog();
      // A return value of 0 equals JFileChooser.APPROVE_OPTION.
      if (returnVal == 0) {
        files = new ArrayList<ASFile>();
        for (File file : fc.getSelectedFiles()) {
          files.add(new ASFile(file));
        }
      }
    }
    if (files != null && files.size() > 0) {
      int foldermode = -1;
      String destination_folder = null;
      // Inside a title's file view, ingest targets the current sub-folder relative to the title: a
      // browser path of T/x with title path T gives /x, and a result of just / becomes empty,
      // meaning the title root.
      if (mode == MODE_FILES && title != null) {
        // In files mode, ingest relative to the current sub-directory of the title
        foldermode = 1;
        destination_folder = getBrowserPanel().getPath().path.substring(title.path.length());
        if (destination_folder.equals("/")) {
          destination_folder = "";
        }
      }
      new ASMediaLogDialog(ASVaultPanel.this, title, files, foldermode, destination_folder);
    }
  }

  /**
   * Get selected files that can be ingested as media.
   */
  public ArrayList<ASFile> getIngestableFiles() {
    // Ingestable files are the online, non-media selected files.
    return getSelectedFiles(false, false);
  }

  /**
   * Get selected available medias.
   */
  public ArrayList<ASMedia> getProcessableMedias() {
    return getSelectedMedias(false);
  }

  /**
   * Launch media processing dialog.
   */
  public void initiateProcess() {
    // Processing is offered for the online selected media.
    new ASMediaProcessDialog(ASVaultPanel.this, getProcessableMedias());
  }

  /**
   * Download selected files/media if present.
   */
  public void initiateDownload() {
    // Download includes media entries but not offline ones.
    new ASQuickDownloadDialog(getSelectedFiles(true, false));
  }

  /**
   * Perform upload of files to current title/directory.
   * 
   * @param files Files to upload. If null, present browse dialog.
   */
  public void initiateUpload(ArrayList<File> files) {
    // Media mode turns uploads into ingests for the browsed title. When files is null it passes an
    // empty list, so initiateIngest opens its chooser. Other modes open the quick upload dialog
    // for the current browser folder.
    ASTitle title = this.getBrowsedTitle();

    if (mode == MODE_MEDIA) {
      // Ingest needs to be done per title, not global
      if (title != null) {
        ArrayList<ASFile> result = new ArrayList<ASFile>();
        if (files != null) {
          for (File f : files) {
            result.add(new ASFile(f));
          }
        }
        initiateIngest(title, result);
      } else {
        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Media can only be ingested in title view!", "Upload", 2);
      }
    } else {
      new ASQuickUploadDialog(files, getBrowserPanel().getPath());
    }

  }

  private void calculateSize(final ArrayList<ASFile> selected_files) {
    final String str_files;
    // The label names the file for a single selection and gives a count otherwise, for example
    // 'a.mov' or 3 files.
    if (selected_files.size() == 1) {
      str_files = "'" + selected_files.get(0).getFilename() + "'";
    } else {
      str_files = "" + selected_files.size() + " file" + (1 < selected_files.size() ? "s" : "");
    }
    new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
      @Override
      public void run() {
        // Asks the backend for the size of every selected path in one request and sums the result
        // entries.
        long size = 0;
        try {
          JSONObject data = new JSONObject();
          data.put("op", "getsize");
          ArrayList<String> paths = new ArrayList<String>();
          for (int idx = 0; idx < selected_files.size(); idx++) {
            ASFile task = selected_files.get(idx);
            paths.add(task.toStringID());
          }
          data.put("path", paths);
          JSONObject response = ASCommon.eventGET("workspace/file", data);

          ASCommon.debug("calculateSize(); response: " + response);
          // On an error, the progress dialog is hidden, the message is shown, and the cancelled
          // exception is thrown to leave the runnable without showing the final size dialog.
          if (response.containsKey("message")) {
            String error_message = ASUtil.jsonGetString(response, "message");
            ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Could not calculate size of files on server, details:\n\n" + error_message, "Storage", 2);
            throw new IxtaroCancelledException(error_message);
          } else {
            ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
            for (JSONObject d : result) {
              ASUtil.jsonGetString(d, "path");
              size += ASUtil.jsonGetLong(d, "result");
            }
          }
        } catch (IxtaroCancelledException e) {
          return;
        }
        ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
        final long size_ = size;
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Shows the human-readable size followed by the raw byte count.
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "" + str_files + ": " + ASUtil.strFileSize(size_) + " (" + size_ + "b)");
          }
        });
      }
    }, "Calculating size of " + str_files + " at storage...", true, -1);

  }

  @Override
  public int getBrowseLocation(ASFileBrowserPanel bp) {
    return 1;
  }

  @Override
  public boolean enableShareManagment(ASFileBrowserPanel bp) {
    return true;
  }

  @Override
  public boolean getAllowMultiSelection(ASFileBrowserPanel bp) {
    return true;
  }

  @Override
  public String getClient(ASFileBrowserPanel bp) {
    return null;
  }

  @Override
  public String getClientHR(ASFileBrowserPanel bp) {
    return null;
  }

  @Override
  public ASPanel getCustomToolbarPanel(ASFileBrowserPanel bp) {
    // Each browser gets its own action panel, built by deployFileActions the first time that
    // browser becomes visible; it is null until then.
    if (bp == this.bp_title) {
      return this.p_title_file_actions;
    } else if (bp == this.bp_storage) {
      return this.p_storage_file_actions;
    }
    return null;
  }

  @Override
  public void setupFileListWidget(ASFileBrowserPanel bp, ASFileListWidget list) {}

  @Override
  public ASBrowseFilters getFilters(ASFileBrowserPanel bp) {
    ASBrowseFilters filters = new ASBrowseFilters();
    // Both browsers show collection, folder and volume shares.
    filters.share_type_collection = true;
    filters.share_type_folder = true;
    filters.share_type_volume = true;
    return filters;
  }

  @Override
  public int getSelectionMode(ASFileBrowserPanel bp) {
    return 2;
  }

  @Override
  public String getSite(ASFileBrowserPanel bp) {
    return null;
  }

  @Override
  public ASFile getStartPath(ASFileBrowserPanel bp) {
    ASFile retval = null;
    // The start path comes from the workspace setting recent-path-browse-ws and is null when the
    // setting is unset.
    String s = ASCommon.getWorkspace().getSetting("recent-path-browse-ws");
    if (s != null) {
      retval = ASFile.parse(s);
    }
    ASCommon.info("getStartPath(" + bp.toStringHR() + "): " + retval);
    return retval;
  }

  @Override
  public java.awt.Window getWindow(ASFileBrowserPanel bp) {
    return ASWindow.getWindow();
  }

  @Override
  public boolean handleFileDrop(ASFileBrowserPanel bp, File[] files) {
    return handleFileDrop(files);
  }

  @Override
  public boolean handleListFileDrop(ASListWidget list, File[] files) {
    return handleFileDrop(files);
  }

  @Override
  public boolean isSource(ASFileBrowserPanel bp) {
    return true;
  }

  @Override
  public void shareTypeFilterUpdated(ASFileBrowserPanel bp, boolean volume_shares, boolean folder_shares, boolean collection_shares, boolean home_shares) {}

  @Override
  public int getAutoRefreshInterval(ASFileBrowserPanel bp) {
    // Without a title the storage browser refreshes every 60 * 10 = 600; with a title it refreshes
    // every 10, in the browser's interval unit.
    return (this.getTitle() == null ? 60 : 1) * AUTO_REFRESH_FILES_INTERVAL_S;
  }

  @Override
  public boolean consumeDelayedContextMenuRenderer(Runnable r) {
    return false;
  }

  @Override
  public void populateContextMenu(ASFileBrowserPanel bp, JPopupMenu pop, ArrayList<ASFile> selected_files, ASFile file_under_cursor) {
    populateMenu(pop, null, file_under_cursor);
  }

  @Override
  public void pathSet(ASFileBrowserPanel bp, ASFile prev_path, ASFile path) {
    ASCommon.debug("pathSet(" + bp + "," + prev_path + "," + path + ")");
    updateVaultPanel();
  }

  @Override
  public void fileSelected(ASFileBrowserPanel bp, ASFile file, boolean ctrl, boolean shift, boolean double_clicked) {
    updateVaultPanel(file instanceof ASMedia ? (ASMedia) file : null);
  }

  @Override
  public void selectionUpdated(ASFileBrowserPanel bp) {
    ASCommon.debug("ASVaultPanel::widgetsSelected(" + bp + ")");
    updateVaultPanel();
  }

  public void heartbeat() {
    // Periodic tick: refreshes media once the scheduled deadline has passed, which requires media
    // mode and a selected title, then forwards the tick to both file browsers.
    if ((this.getTitle() != null || (this.mode == MODE_FILES && !this.getBrowserPanel().collectionSelected())) && this.date_next_auto_refresh_media != null
        && this.date_next_auto_refresh_media.before(ASUtil.now()) && this.mode == MODE_MEDIA) {
      refreshMedia();
    }
    if (this.bp_title != null) {
      this.bp_title.heartbeat();
    }
    if (this.bp_storage != null) {
      this.bp_storage.heartbeat();
    }
  }

  public void updateVaultPanel() {
    updateVaultPanel(null);
  }

  /**
   * Central refresh of the whole panel from the current mode, title, tags, search text and
   * selections. It sets the visibility of every view and control, the side column and side panel,
   * moves the shared action buttons to the visible view, updates labels and counts, and rebuilds
   * the breadcrumb. clicked_media, when given, updates the banner and becomes the side-panel
   * media.
   */
  public void updateVaultPanel(ASMedia clicked_media) {
    ASCommon.debug("ASVaultPanel::updateVaultPanel(" + clicked_media + ") mode: " + mode);
    if (this.updating_vault) {
      return;
    }
    try {
      this.updating_vault = true;
      // State is read once up front, so every decision below uses a consistent snapshot.
      ASTitle title = getTitle();
      ArrayList<ASTagValue> tags = p_tags.getSelectedTags();
      String search_text = fp_search_media.getText();
      ArrayList<ASMedia> selected_medias = getSelectedMedias(true);
      ArrayList<ASFile> selected_files = getSelectedFiles(true, true);
      ArrayList<ASFile> online_selected_files = getSelectedFiles(true, false);
      ArrayList<ASFile> ingestable_files = getIngestableFiles();
      ArrayList<ASMedia> processable_medias = getProcessableMedias();
      ArrayList<ASMedia> streamable_medias = getStreamableMedias();

      this.p_banner.setVisible(title != null);
      // The banner media follows a click only within a title, and is cleared when nothing is
      // selected.
      if (clicked_media != null) {
        // Update banner..
        if (title != null) {
          this.p_banner.setMedia(clicked_media);
        }
      } else if (selected_medias.size() == 0) {
        this.p_banner.setMedia(null);
      }
      this.p_search.setVisible(mode != MODE_FILES);


      this.fp_search_titles.setVisible(mode == MODE_TITLES);
      this.fp_search_media.setVisible(mode == MODE_MEDIA);

      // Media mode shows either the shortcut row or the full tag panel, depending on the filter's
      // all-tags switch, and neither while search text is entered.
      this.p_media_shortcuts.setVisible(mode == MODE_MEDIA && ASUtil.isNullOrEmpty(search_text) && !this.fp_search_media.filterAllTags());
      this.p_tags.setVisible(mode == MODE_MEDIA && this.fp_search_media.filterAllTags() && ASUtil.isNullOrEmpty(search_text));

      /*
       * Visibility changes for main panels.
       */
      boolean prev_sidebar_visibility = this.p_metadata_and_cart.isVisible();
      // Previous visibilities are compared after the updates below to detect view switches.
      boolean prev_title_browser_visibility = this.bp_title.isVisible();
      boolean prev_media_visibility = this.p_media.isVisible();
      boolean prev_storage_browser_visibility = this.bp_storage.isVisible();
      this.h_titles.setVisible(mode == MODE_TITLES);
      this.sp_titles.setVisible(mode == MODE_TITLES);
      this.bp_title.setVisible(title != null && mode == MODE_FILES);
      this.h_storage.setVisible(title == null && mode == MODE_FILES);
      this.h_title_files.setVisible(title != null && mode == MODE_FILES);
      this.bp_storage.setVisible(title == null && mode == MODE_FILES);
      this.h_media.setVisible(title == null && mode == MODE_MEDIA);
      this.h_title_media.setVisible(title != null && mode == MODE_MEDIA);
      this.p_media.setVisible(mode == MODE_MEDIA);
      if (this.p_log_media != null) {
        this.p_log_media.setVisible(title != null);
      }
      boolean cart_open = getMediaCart() != null && getMediaCart().hasContent();

      // The side column is shown only when the cart is empty, the user wants it, the mode is not
      // titles, and there is something to show. In files mode that means a title that is not
      // browsing a collection; in media mode, a title or a side-panel media.
      this.p_metadata_and_cart.setVisible(!cart_open && mode != MODE_TITLES && show_sidepanel && (mode != MODE_FILES || title == null || !this.bp_title.collectionSelected())
          && (mode != MODE_FILES || (title != null))
          && (
          // Media edit mode
          mode != MODE_MEDIA || (((title != null) || this.sidepanel_media != null))));


      // Divider changes are posted so they apply after layout: 0.75 gives the side column a
      // quarter of the width, and 1 collapses it.
      if (prev_sidebar_visibility != this.p_metadata_and_cart.isVisible()) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            ASCommon.info("Sidebar visibility: " + p_metadata_and_cart.isVisible());
            sp_content.setResizeWeight(p_metadata_and_cart.isVisible() ? 0.75 : 1);
            sp_content.setDividerLocation(p_metadata_and_cart.isVisible() ? 0.75 : 1);

          }
        });
      }
      // While the side panel is wanted, a clicked media becomes its subject. When the panel is
      // closed, existing side-panel state is dropped.
      if (show_sidepanel) {
        if (clicked_media != null) {
          this.sidepanel_media = clicked_media;
        }
      } else {
        if (this.p_sidepanel.getComponentCount() > 0) {
          this.sidepanel_media = null;
          this.sidepanel_tab = null;
        }
      }
      // The side panel is rebuilt only when its stored hash differs from the media's data or the
      // title's JSON, which avoids a rebuild on every update.
      boolean rebuild_sidepanel = false;
      if (this.p_sidepanel.getComponentCount() == 0) {
        rebuild_sidepanel = true;
      } else {
        // Need to renew?
        Component c = this.p_sidepanel.getComponent(0);
        if (c instanceof ASVaultSidePanel) {
          ASVaultSidePanel mdp = (ASVaultSidePanel) c;
          String current_hash = mdp.getHash();
          String new_hash;
          if (this.sidepanel_media != null) {
            new_hash = "" + this.sidepanel_media.getData(true, true);
          } else if (this.getTitle() != null) {
            new_hash = "" + this.getTitle().toJSON();
          } else {
            new_hash = "";
          }
          rebuild_sidepanel = !current_hash.equals(new_hash);
        } else {
          rebuild_sidepanel = true;
        }
      }
      if (rebuild_sidepanel) {
        this.p_sidepanel.removeAll();
        // Only one ASVaultSidePanel is kept, at index 0; the hash check above and
        // refreshMediaAsync rely on that.
        if (show_sidepanel && (this.sidepanel_media != null || this.getTitle() != null)) {
          GridBagConstraints c = new GridBagConstraints();
          c.fill = GridBagConstraints.BOTH;
          c.gridheight = GridBagConstraints.REMAINDER;
          c.gridwidth = GridBagConstraints.REMAINDER;
          c.weightx = 100;
          c.weighty = 100;
          this.p_sidepanel.add(new ASVaultSidePanel(this, this.getTitle(), this.sidepanel_media, this.sidepanel_tab), c);
          // Do not open in sidepanel again if really only change tab..
          this.sidepanel_tab = null;
        }
      }
      // Hidden while the media cart is visible or when it has no content.
      this.p_sidepanel.setVisible((getMediaCart() == null || !getMediaCart().isVisible()) && this.p_sidepanel.getComponentCount() > 0);


      this.b_show_sidepanel.setVisible(!show_sidepanel && (this.getTitle() != null || sidepanel_media != null));

      // On any switch between title browser, media panel and storage browser, all selections are
      // cleared and the action panels emptied, so buttons and counts never refer to a hidden view.
      if (this.bp_title.isVisible() != prev_title_browser_visibility || this.p_media.isVisible() != prev_media_visibility || this.bp_storage.isVisible() != prev_storage_browser_visibility) {
        if (this.bp_title.isCreated()) {
          this.bp_title.clearSelection();
          this.p_title_file_actions.removeAll();
        }
        p_media_selection.removeAll();
        media_list.clearSelection();
        if (this.bp_storage.isCreated()) {
          this.bp_storage.clearSelection();
          this.p_storage_file_actions.removeAll();
        }
      }

      // When a browser becomes visible for the first time, it is created along with its action
      // panel. Later it only gets the shared buttons back.
      if (this.bp_title.isVisible() && !prev_title_browser_visibility) {
        if (!this.bp_title.isCreated()) {
          this.p_title_file_actions = deployFileActions(null, false);
          this.bp_title.createBrowserPanel(this.getTitle());
          this.bp_title.getFileListWidget().addAdditionalWidget(createLoggingPanel());
        } else {
          deployFileActions(this.p_title_file_actions, false);
        }
        // title is non-null here, because the title browser is only visible when a title is
        // selected. The browser is rebound when it shows no title or a different id.
        if (this.bp_title.getTitle() == null || !this.bp_title.getTitle().id.equals(title.id)) {
          this.bp_title.setTitle(title, true);
        }
      }
      if (this.p_media.isVisible() && !prev_media_visibility) {
        deployMediaSelection();
      }
      // The storage browser starts at its default start path. Other views' selections are cleared,
      // since the buttons now belong here.
      if (this.bp_storage.isVisible() && !prev_storage_browser_visibility) {
        if (!this.bp_storage.isCreated()) {
          this.p_storage_file_actions = deployFileActions(null, true);
          this.bp_storage.createBrowserPanel();
          this.bp_storage.setStartPath(false, null);
        } else {
          deployFileActions(this.p_storage_file_actions, true);
        }
        this.p_media_selection.removeAll();
        this.media_list.clearSelection();
        if (this.bp_title.isCreated()) {
          this.bp_title.clearSelection();
          this.p_title_file_actions.removeAll();
        }
      }
      this.l_status.setVisible(selected_medias.size() == 0);


      this.fp_search_titles.setVisible(mode == MODE_TITLES);
      // Title tools are shown to lab staff, admins and employees.
      boolean is_title_admin = ASCommon.isLabStaff() || ASCommon.adminRole() || ASCommon.employeeRole();


      this.b_title_files.setVisible(title != null);
      this.b_title_files.setBorder(mode == MODE_FILES ? BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_FOCUS) : BorderFactory.createEmptyBorder(0, 0, 2, 0));
      this.b_title_media.setVisible(title != null);
      this.b_title_media.setBorder(mode == MODE_MEDIA ? BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_FOCUS) : BorderFactory.createEmptyBorder(0, 0, 2, 0));

      this.cb_titles.setVisible(mode != MODE_TITLES && title != null);
      this.cb_titles.setToolTipText(title != null ? title.id : "Select the title to filter on");
      this.b_create_title_lg.setVisible(mode == MODE_TITLES && is_title_admin);
      this.b_edit_title.setVisible(mode != MODE_TITLES && is_title_admin && title != null);
      this.b_create_title.setVisible(mode != MODE_TITLES && is_title_admin && title != null);
      this.b_reload_titles.setVisible(mode == MODE_TITLES);

      // Button sets per view: none in titles mode; Share, Download and Upload in storage; and
      // Deliver, Request, Stream, Ingest, Process, Download and Upload in title files or media.
      // Counts use the online selections.
      if (mode == MODE_TITLES) {
        this.b_deliver.setVisible(false);
        this.b_request.setVisible(false);
        this.b_stream.setVisible(false);
        this.b_process.setVisible(false);
        this.b_ingest.setVisible(false);
        this.b_download.setVisible(false);
        this.b_upload.setVisible(false);
      } else if (mode == MODE_FILES && title == null) {
        this.b_share.setVisible(true);
        this.b_share.setText("Share" + (online_selected_files.size() > 0 ? " (" + online_selected_files.size() + ")" : ""));
        this.b_deliver.setVisible(false);
        this.b_request.setVisible(false);
        this.b_stream.setVisible(false);
        this.b_ingest.setVisible(false);
        this.b_process.setVisible(false);
        this.b_download.setVisible(online_selected_files.size() > 0);
        this.b_download.setText("DOWNLOAD" + (online_selected_files.size() > 0 ? " (" + online_selected_files.size() + ")" : ""));
        this.b_upload.setVisible(selected_files.size() == 0 && this.bp_storage.getPath() != null);
      } else {
        this.b_share.setVisible(false);
        this.b_deliver.setVisible(online_selected_files.size() > 0);
        this.b_deliver.setText("Deliver" + (online_selected_files.size() > 0 ? " (" + online_selected_files.size() + ")" : ""));
        // Request and Upload appear only in files mode with nothing selected, acting on the
        // current folder.
        this.b_request.setVisible(mode == MODE_FILES && selected_files.size() == 0);
        this.b_stream.setText("Stream" + (streamable_medias.size() > 0 ? " (" + streamable_medias.size() + ")" : ""));
        this.b_stream.setVisible(streamable_medias.size() > 0);
        this.b_ingest.setVisible(ingestable_files.size() > 0);
        this.b_ingest.setText("Ingest" + (ingestable_files.size() > 0 ? " (" + ingestable_files.size() + ")" : ""));
        this.b_process.setVisible(processable_medias.size() > 0);
        this.b_process.setText("Process" + (processable_medias.size() > 0 ? " (" + processable_medias.size() + ")" : ""));
        this.b_download.setVisible(online_selected_files.size() > 0);
        this.b_download.setText(online_selected_files.size() > 0 ? "(" + online_selected_files.size() + ")" : "");
        this.b_upload.setVisible(mode == MODE_FILES && selected_files.size() == 0);

      }
      this.b_order.setText("Order" + (selected_files.size() > 0 ? " (" + selected_files.size() + ")" : ""));
      // Order counts all selected files, including offline media.
      this.b_order.setVisible(selected_files.size() > 0);

      this.p_media_selection.setBorder(selected_medias.size() > 0 ? BorderFactory.createLineBorder(ASGUI.COLOR_BORDER) : null);
      if (this.l_selection_summary != null) {
        this.l_selection_summary.setText(selected_medias.size() > 0 ? "" + selected_medias.size() + " selected: " : "");
      }
      if (this.b_deselect != null) {
        this.b_deselect.setVisible(selected_files.size() > 0);
      }

      // Empty-title hint: in the title media view without search or tags, it is shown when no
      // listed media has a size above zero, including when the list is empty.
      if (this.mode == MODE_MEDIA && ASUtil.isNullOrEmpty(search_text) && tags.size() == 0 && this.getTitle() != null) {

        boolean empty = true;
        for (ASMedia media : this.media_list.getMedias()) {
          if (media.size > 0) {
            empty = false;
            break;
          }
        }
        this.p_no_media.setVisible(empty);
      } else {
        this.p_no_media.setVisible(false);
      }

      /*
       * Adjust current path and breadcrumb.
       */
      {
        // The breadcrumb is rebuilt from scratch: home, then the title, then one element per path
        // part, with the last part marked as current.
        this.p_breadcrumb.removeAll();
        GridBagConstraints c_address = ASGUI.createDefaultGridbagconstraints();
        c_address.fill = GridBagConstraints.BOTH;
        c_address.insets = new Insets(0, 3, 0, 3);
        c_address.gridheight = GridBagConstraints.REMAINDER;
        String[] parts = null;
        ASFile current_path = null;
        if (this.mode != MODE_TITLES) {
          ASFileBrowserPanel bp = this.getBrowserPanel();
          String path = null;
          if (this.mode == MODE_FILES) {
            if (bp.getPath() != null) {
              path = bp.getPath().path;
              // Within a title, the first path segment is the title folder and is dropped: T/a/b
              // gives the parts a and b, while T alone gives no parts.
              if (title != null) {
                current_path = new ASFile(title);
                if (path != null) {
                  if (path.indexOf("/") > 0) {
                    path = path.substring(path.indexOf("/") + 1);
                  } else {
                    path = "";
                  }
                  if (path.length() == 0) {
                    path = null;
                  }
                }
              } else {
                // Without a title, the breadcrumb starts at the location root, so the path is
                // rebuilt part by part below.
                current_path = new ASFile(bp.getPath());
                current_path.path = null;
              }
            }
          } else {
            if (title != null) {
              current_path = new ASFile(title);
            }
          }
          if (path != null) {
            parts = path.split("/");
          }
        }
        // The home element counts as current only when there is neither a title nor a path.
        this.p_breadcrumb.add(new ASBreadcrumbElement(ASVaultPanel.this, "", "home", null, title == null && parts == null, 1), c_address);
        if (this.mode != MODE_TITLES) {
          if (title != null) {
            this.p_breadcrumb.add(new ASLabel(ASGUI.getMatIcon("keyboard_arrow_right", ASGUI.COLOR_TEXT_DISABLED)), c_address);
            this.p_breadcrumb.add(new ASBreadcrumbElement(ASVaultPanel.this, title.strTitle(), null, title, parts == null, 6), c_address);
          }
          if (parts != null) {
            int idx = 0;
            for (String part : parts) {
              ASTitle title_hint = null;
              // The first part starts the path, and later parts are appended with a slash. Each
              // element gets its own ASFile copy, so a/b yields elements for a and for a/b.
              if (current_path.path == null) {
                current_path.path = new String(part);
                // Only the first segment in the storage view is checked for a matching title; a
                // match adds an open-title button next to it.
                if (this.mode == MODE_FILES && title == null) {
                  // We're in a non-title, in base directory - if there's a title
                  // that this path resembles - mark it!
                  ASTitle t = ASTitle.get(current_path);
                  if (t != null) {
                    title_hint = t;
                  }
                }
              } else {
                current_path.path = new String(current_path.path + "/" + part);
              }
              this.p_breadcrumb.add(new ASLabel(ASGUI.getMatIcon("keyboard_arrow_right", ASGUI.COLOR_TEXT_DISABLED)), c_address);

              this.p_breadcrumb.add(new ASBreadcrumbElement(ASVaultPanel.this, part, null, new ASFile(current_path), idx == parts.length - 1, 6), c_address);
              if (title_hint != null) {
                ASButton open_title = new ASButton(ASGUI.getMatIcon("open_in_new", ASGUI.COLOR_TEXT_INACTIVE));
                open_title.setToolTipText("Open title");
                open_title.setTransparentBackground(true);
                final ASTitle title_ = title_hint;
                open_title.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                    setTitle(title_);
                  }
                });
                this.p_breadcrumb.add(open_title, c_address);
              }
              idx++;
            }
          }
        }
        c_address.gridwidth = GridBagConstraints.REMAINDER;
        c_address.weightx = 100;
        this.p_breadcrumb.add(new ASLabel(), c_address);
        this.p_breadcrumb.revalidate();
        this.p_breadcrumb.repaint();
      }

    } finally {
      // Reset in finally, so an exception cannot leave every later update blocked.
      this.updating_vault = false;
    }
  }
}
