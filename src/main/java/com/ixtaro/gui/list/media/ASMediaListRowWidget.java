/*
 * Renders one media item as a list row with four columns: a proxy preview, a composite main panel,
 * duration and size. createComponent builds each column's component and stores the labels and
 * panels in fields, so it must run for columns 0 and 1 before updateWidgetPanelChild or sync touch
 * them. updateWidgetPanelChild fills the filename, metadata warning, stream badge, status,
 * duration and size from the stored media. sync compares an incoming media object with the stored
 * one, rebuilds the affected sub-panels, and on any difference swaps in the new media and
 * refreshes the row. compareTo and search give the list its sorting and filtering.
 */
package com.ixtaro.gui.list.media;

import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASProxy;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.media.proxy.ASProxyWidget;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.json.simple.JSONObject;

public class ASMediaListRowWidget extends ASListRowWidget {

  private static final long serialVersionUID = -6669743094784829274L;
  /**
   * Current media shown by the row; sync replaces it when an incoming copy differs.
   */
  private ASMedia media;
  private ASPanel p_main;
  /**
   * Column 0 component; sync calls reload on it when the proxies change.
   */
  private ASProxyWidget l_proxy;
  private ASLabel l_filename;
  private ASLabel l_metadata_error;
  private ASLabel l_proxy_stream;
  ASButton b_goto_title;
  private ASPanel p_tags;
  private ASPanel p_validation;
  private ASLabel l_status;

  private ASPanel p_collections;
  private ASLabel l_size;
  private ASLabel l_duration;

  public ASMediaListRowWidget(ASMedia media, ASListWidget list) {
    super(list);
    this.media = media;
  }

  public ASMedia getMedia() {
    return media;
  }

  public Object getItem() {
    return this.getMedia();
  }

  @Override
  public Icon getIcon() {
    return getMediaIcon(media);
  }

  public static Icon getMediaIcon(ASMedia media) {
    return getMediaIcon(media, null, 16, 16);
  }

  /**
   * An explicit "type" tag, matched case-insensitively, wins; only when it is absent or
   * unrecognised does the filename-based estimate pick the icon, and an unmatched estimate gives
   * the empty icon. For example, type "vid" returns the movie icon without consulting the
   * filename.
   */
  public static Icon getMediaIcon(ASMedia media, Color color, int width, int height) {
    String type = (String) media.getTagValue("type");
    if (type != null) {
      if (type.equalsIgnoreCase("VID")) {
        return ASGUI.getMatIcon("movie", color, width, height);
      } else if (type.equalsIgnoreCase("SND")) {
        return ASGUI.getMatIcon("music_note", color, width, height);
      } else if (type.equalsIgnoreCase("SUB")) {
        return ASGUI.getMatIcon("subtitles", color, width, height);
      } else if (type.equalsIgnoreCase("PIC")) {
        return ASGUI.getMatIcon("panorama", color, width, height);
      } else if (type.equalsIgnoreCase("DOC")) {
        return ASGUI.getMatIcon("insert_drive_file", color, width, height);
      } else if (type.equalsIgnoreCase("DCP")) {
        return ASGUI.getMatIcon("dcp", color, width, height);
      }
    }
    int t = media.estimateTypeFromFilename();
    if (t == 1) {
      return ASGUI.getMatIcon("movie", color, width, height);
    } else if (t == 2) {
      return ASGUI.getMatIcon("movie", color, width, height);
    } else if (t == 3) {
      return ASGUI.getMatIcon("music_note", color, width, height);
    } else if (t == 6) {
      return ASGUI.getMatIcon("subtitles", color, width, height);
    } else if (t == 4) {
      return ASGUI.getMatIcon("panorama", color, width, height);
    } else if (t == 5) {
      return ASGUI.getMatIcon("insert_drive_file", color, width, height);
    } else if (t == 98) {
      return ASGUI.getMatIcon("insert_drive_file", color, width, height);
    } else if (t == 98) {
      return ASGUI.getMatIcon("folder", color, width, height);
    }
    return ASGUI.getEmptyIcon();
  }

  /**
   * A selected row gets the hovered-selected background so the tag stays distinct from the row's
   * own selection colour; the tooltip names the tag key.
   */
  public static ASLabel createTagLabel(String tagname, String tagvalue, boolean selected) {
    ASLabel l_tagvalue = new ASLabel(tagvalue);
    ASGUI.setComponentFont(l_tagvalue, null, -1, -1);
    l_tagvalue.setBackground(selected ? ASGUI.COLOR_BACKGROUND_SELECTED_HOVERED : ASGUI.COLOR_BACKGROUND_SELECTED);
    l_tagvalue.setForeground(ASGUI.COLOR_TEXT);
    l_tagvalue.setOpaque(true);
    l_tagvalue.setRounded(true);
    l_tagvalue.setToolTipText("tag: " + tagname);
    return l_tagvalue;
  }

  /**
   * Clears the panel first so repeated calls from sync replace labels instead of adding more; with
   * no "tags" object the panel stays empty.
   */
  private void buildTagsPanel(ASMedia media) {
    p_tags.removeAll();
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.gridheight = GridBagConstraints.REMAINDER;
    JSONObject metadata = media.metadata;
    JSONObject tags = ASUtil.jsonGetJSON(metadata, "tags");
    if (tags == null) {
      return;
    }
    for (Object tag : tags.keySet()) {
      String tagname = (String) tag;
      String tagvalue = (String) tags.get(tag);
      // Only the "tail" key yields a label; other tags are skipped.
      if (tag.equals("tail")) {
        p_tags.add(createTagLabel(tagname, tagvalue, isSelected()), c);
      }
    }
  }

  /**
   * Rebuilds the checksum icon and quality label from scratch, so sync can call it again after
   * metadata changes.
   */
  private void buildValidationPanel(ASMedia media) {
    p_validation.removeAll();
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    c.gridheight = GridBagConstraints.REMAINDER;
    // The checksum must look like "ALGO:value|...-status", or the index lookups throw. For
    // "MD5:ab12|x-verified": the dash is at index 1, so the status is "verified", and the icon
    // name becomes "checksum_md5".
    if (!ASUtil.nullToEmpty(media.checksum).isEmpty()) {
      String icon_name = "checksum_";
      String[] parts = media.checksum.split("\\|");
      String verified_status = parts[1];
      if (verified_status.indexOf("-") > 0) {
        verified_status = verified_status.substring(verified_status.indexOf("-") + 1).trim();
      }
      parts = parts[0].split(":");
      // Dashes are removed from the algorithm, so "SHA-1" maps to "checksum_sha1".
      icon_name += parts[0].toLowerCase().replace("-", "");
      final String checksum = parts[1];
      ASLabel l;
      // Green unless the status text contains "unverified".
      p_validation.add(l = new ASLabel(ASGUI.getMatIcon(icon_name,
              verified_status.indexOf("unverified") == -1 ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_TEXT_ACTIVE, 24)), c);
      l.setToolTipText(parts[0].toUpperCase() + " checksum: " + checksum + " (" + verified_status + ")");
      l.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // Marks the press consumed, so listeners that check isConsumed can ignore it, then
          // copies the value.
          e.consume();
          ASUtil.copyToClipboard(checksum);
          // The notification is skipped when no window exists.
          if (ASWindow.getWindow() != null) {
            ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Copied '" + checksum + "' to clipboard...");
          }
        }
      });
    }
    // The left gap applies only to the quality components added after the checksum icon.
    c.insets.left = 10;

    // Quality is read as "label|status", and a missing "|" makes parts[1] throw.
    if (!ASUtil.nullToEmpty(media.quality).isEmpty()) {
      String[] parts = media.quality.split("\\|");
      String status_hr = parts[0];
      String status = parts[1];
      // Do not show checksum validation report...
      if (status_hr.toLowerCase().indexOf("checksum") == -1 ||
              status.equalsIgnoreCase("queued") ||
              status.equalsIgnoreCase("running") ||
              status.equalsIgnoreCase("failed")) {
        // An unrecognised status keeps the empty icon name and the default text colours.
        String icon_name = "";
        Color icon_color = ASGUI.COLOR_TEXT;
        Color text_color = ASGUI.COLOR_TEXT;
        if (status.equalsIgnoreCase("queued")) {
          icon_name = "access_time";
          text_color = ASGUI.COLOR_TEXT_DISABLED;
        } else if (status.equalsIgnoreCase("running")) {
          icon_name = "spinner";
          text_color = ASGUI.COLOR_TEXT;
        } else if (status.equalsIgnoreCase("validated")) {
          icon_name = "check_circle";
          icon_color = ASGUI.COLOR_SUCCESS;
          text_color = ASGUI.COLOR_TEXT_ACTIVE;
        } else if (status.equalsIgnoreCase("failed")) {
          icon_name = "error";
          icon_color = ASGUI.COLOR_ABORTED;
          text_color = ASGUI.COLOR_ABORTED;
        }
        ASLabel l;
        p_validation
                .add(
                l = new ASLabel(status_hr,
                        !icon_name.equals("spinner") ? ASGUI.getMatIcon(icon_name, icon_color, 20)
                                : ASGUI.getSpinnerIcon(),
                        text_color),
                c);
        ASGUI.setComponentFont(l, ASGUI.getFontName(3), -1, -2);
        // A second badge follows only when the label contains that lab phrase and the status is
        // validated.
        if (status_hr.toLowerCase().indexOf("ixtaro lab") > -1 && status.equalsIgnoreCase("validated")) {
          p_validation.add(new ASLabel("", ASGUI.getIxtaroIcon("lab_validated_s")), c);
        }
      }
    }
  }

  @Override
  public JComponent createComponent(int col) {
    JComponent result;
    if (col == 0) {
      this.l_proxy = new ASProxyWidget(this.getList().getWindow(), media);
      result = this.l_proxy;
    } else if (col == 1) {
      p_main = new ASPanel(new GridBagLayout());
      p_main.setOpaque(false);
      GridBagConstraints c_name = ASGUI.createDefaultGridbagconstraints();
      c_name.gridheight = GridBagConstraints.REMAINDER;
      // One pixel on each side keeps adjacent labels from touching.
      c_name.insets = new Insets(0, 1, 0, 1); // Add some space between
      // labels...
      // Filename & name...
      p_main.add(l_filename = new ASLabel(""), c_name);
      ASGUI.setComponentFont(l_filename, ASGUI.getFontName(2), Font.BOLD,
              this.getList().getIntProperty(ASListWidget.PROP_NAME_FONT_SIZE, 2));
      // The title button appears only when the list enables "show-title".
      if (this.getList().getBoolProperty("show-title", false)) {
        final ASTitle title = media.getTitle();
        ASButton b_goto_title = new ASButton(
                title != null ? title.name + " (" + title.year + ")" : "?title:" + media.title + "?",
                ASGUI.getMatIcon("local_movies", ASGUI.COLOR_TEXT_INACTIVE, 12));
        b_goto_title.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
        b_goto_title.setToolTipText("Click to open title");
        b_goto_title.setTransparentBackground(true);
        b_goto_title.setRounded(true);
        b_goto_title.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ASWindow.getWorkView().getVaultPanel().setTitle(title);
          }
        });
        p_main.add(b_goto_title, c_name);
      }
      // This filler's weight of 100 against 1 for the others takes almost all spare width, keeping
      // the filename left and pushing the remaining items right.
      c_name.weightx = 100; // Make space to left alignment...
      p_main.add(new ASLabel(), c_name);
      c_name.weightx = 1;

      p_main.add(p_tags = new ASPanel(new GridBagLayout()), c_name);
      buildTagsPanel(media);

      // Hidden until updateWidgetPanelChild checks the metadata.
      p_main.add(this.l_metadata_error = new ASLabel(ASGUI.getMatIcon("info", ASGUI.COLOR_ABORTED)), c_name);
      this.l_metadata_error.setVisible(false);
      this.l_metadata_error.setToolTipText("This media have no metadata!");

      p_main.add(p_validation = new ASPanel(new GridBagLayout()), c_name);
      p_validation.setToolTipText("Open media info to see more details about validation & Q/C.");
      buildValidationPanel(media);

      p_main.add(this.l_proxy_stream = new ASLabel(), c_name);
      this.l_proxy_stream.setVisible(false);

      p_main.add(p_collections = new ASPanel(new GridBagLayout()), c_name);
      this.p_collections.setVisible(false);

      p_main.add(this.l_status = new ASLabel(""), c_name);
      ASGUI.setComponentFont(this.l_status, null, -1, -2);
      // The last filler closes the grid row.
      c_name.gridwidth = GridBagConstraints.REMAINDER;
      p_main.add(new ASLabel(), c_name);

      result = p_main;
    } else if (col == 2) {
      result = l_duration = new ASLabel();
      l_duration.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
    } else {
      result = l_size = new ASLabel();
      l_size.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
    }
    return result;
  }

  @Override
  public Insets getInsets(int col) {
    // Only the main column gets a 5-pixel left gap.
    return new Insets(0, col == 1 ? 5 : 0, 0, 0);
  }

  @Override
  public int compareTo(ASListRowWidget o) {
    ASMediaListRowWidget mediawidget = (ASMediaListRowWidget) o;
    int sort_column = this.getSortColumn();
    boolean descending = getList().isDescendingSort();
    if (sort_column == 3) {
      return (descending ? -1 : 1) * Long.compare(media.size, mediawidget.getMedia().size);
    } else if (sort_column == 2) {
      return (descending ? -1 : 1) * Double.compare(media.getDuration(), mediawidget.getMedia().getDuration());
    } else {
      return (descending ? -1 : 1) * media.getFilename().compareTo(mediawidget.getMedia().getFilename());
    }
  }

  @Override
  public boolean sync(Object o) { // Returns true on remove...
    ASMedia media = (ASMedia) o;
    boolean updated = false;
    if (!media.name.equalsIgnoreCase(this.media.name)) {
      updated = true;
    }
    if (!media.path.equalsIgnoreCase(this.media.path)) {
      updated = true;
    }
    if (!media.status.equalsIgnoreCase(this.media.status)) {
      updated = true;
    }
    if (media.size != this.media.size) {
      updated = true;
    }
    if (!(media.metadata + "").equalsIgnoreCase(this.media.metadata + "")) {
      // The panels are rebuilt from the incoming media before the field is swapped below.
      buildTagsPanel(media);
      buildValidationPanel(media);
      updated = true;
    }
    if (!(media.proxies + "").equalsIgnoreCase(this.media.proxies + "")) {
      updated = true;
      this.l_proxy.reload(media);
    }
    if (!(media.metadata + "").equalsIgnoreCase(this.media.metadata + "")) {
      updated = true;
    }
    if (!(media.collections + "").equalsIgnoreCase(this.media.collections + "")) {
      updated = true;
      // The collections panel is emptied whenever the collections text differs.
      this.p_collections.removeAll();
    }
    // The refresh reads the field, so it runs after the swap.
    if (updated) {
      this.media = media;
      this.updateWidgetPanelChild();
    }
    return false;
  }

  @Override
  public boolean search(String search_text) {
    if (search_text == null || search_text.isEmpty()) {
      return true;
    } else {
      String filename = media.getFilename();
      if (filename.toLowerCase().contains(search_text.toLowerCase())) { // Filename
        return true;
      }
      String path = media.media_path; // Path
      if (path.toLowerCase().contains(search_text.toLowerCase())) {
        return true;
      }
      for (Object tag : media.metadata.keySet()) { // Tags
        String tagname = (String) tag;
        String tagvalue = String.valueOf(media.metadata.get(tag));
        if (tagname.toLowerCase().contains(search_text.toLowerCase())
                || tagvalue.toLowerCase().contains(search_text.toLowerCase())) {
          return true;
        }
      }
      return false;
    }

  }

  @Override
  public void updateWidgetPanelChild() {
    this.getList().getIntProperty(ASListWidget.PROP_DISPLAY_MODE, ASListWidget.PROP_DISPLAY_MODE_NORMAL);
    String filename = media.getFilename();
    l_filename.setText(filename);
    l_filename.setForeground(!this.selected() && !this.hovered() ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT_HOVERED);
    l_filename.setToolTipText("Path: " + media.media_path);
    // The no-metadata warning is re-evaluated only for .mp4, .avi and .mov names, and it shows
    // when the metadata is null, empty or lacks "streams". Other extensions keep the label's
    // previous visibility.
    if (filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".avi")
            || filename.toLowerCase().endsWith(".mov")) {
      l_metadata_error.setVisible(media.metadata == null || media.metadata.isEmpty()
              || media.metadata.containsKey("streams") == false);
    }
    // Hidden first, so the stream badge disappears when the matching proxy key is gone.
    this.l_proxy_stream.setVisible(false);
    for (int proxy_type : ASProxy.TYPES) { // Loop known proxy types
      String key = ASProxy.typeToKey(proxy_type);
      if (media.proxies.containsKey(key)) {
        JSONObject proxy_variant = ASUtil.jsonGetJSON(media.proxies, key);
        ASLabel l_target = null; // Which label
        String icon_name = null; // Which icon to use
        String desc = null; // And what to tell
        // Only proxy type 3 drives a label here; other known types are looped over without effect.
        if (proxy_type == 3) {
          l_target = this.l_proxy_stream;
          icon_name = "live_tv";
          desc = "HLS streaming";
          String proxy_status = null;
          // The status of the last variant that has one wins, and a missing status counts as
          // "online". For example, a single variant with status "transcoding" gives the process
          // colour and the transcoding tooltip.
          for (Object variant : proxy_variant.keySet()) {
            JSONObject media_proxy = ASUtil.jsonGetJSON(proxy_variant, (String) variant);
            if (media_proxy.containsKey("status")) {
              proxy_status = (String) media_proxy.get("status");
            }
          }
          if (proxy_status == null) {
            proxy_status = "online";
          }
          l_target.setVisible(true);
          Color icon_color = ASGUI.COLOR_TEXT_ACTIVE;
          if (proxy_status != null && proxy_status.equalsIgnoreCase("transcoding")) {
            icon_color = ASGUI.COLOR_PROCESS;
            l_target
                    .setToolTipText("A " + desc + " proxy is being transcoded for this media, please check jobs for progress.");
          } else {
            l_target.setToolTipText("This media has a " + desc + " proxy.");
          }
          l_target.setIcon(ASGUI.getMatIcon(icon_name, icon_color));

        }
      }
    }
    double duration = media.getDuration();
    // Status...
    if (!media.status.equalsIgnoreCase("online")) {
      l_status.setText(media.status.toUpperCase());
      if (media.status.equalsIgnoreCase("uploading")) {
        l_status.setForeground(ASGUI.COLOR_UPLOAD);
        l_status.setIcon(ASGUI.getMatIcon("cloud_upload", ASGUI.COLOR_UPLOAD, 12));
      } else if (media.status.equalsIgnoreCase("transcoding")) {
        l_status.setForeground(ASGUI.COLOR_PROCESS);
        l_status.setIcon(ASGUI.getSpinnerIcon());
      } else if (media.status.equalsIgnoreCase("archived")) {
        l_status.setForeground(ASGUI.COLOR_TEXT_DISABLED);
        l_status.setIcon(ASGUI.getMatIcon("move_to_inbox", ASGUI.COLOR_TEXT_DISABLED, 12));
      } else if (media.status.equalsIgnoreCase("deleted")) {
        l_status.setForeground(ASGUI.COLOR_TEXT_SUBTLE);
        l_status.setIcon(ASGUI.getMatIcon("delete", ASGUI.COLOR_TEXT_DISABLED, 12));
      }
      l_status.setVisible(true);
    } else {
      // An online media flagged offline gets the aborted colour and icon; otherwise the status
      // label is hidden.
      if (media.offline) {
        l_status.setForeground(ASGUI.COLOR_ABORTED);
        l_status.setIcon(ASGUI.getMatIcon("do_not_disturb_alt", ASGUI.COLOR_ABORTED, 12));
      } else {
        l_status.setVisible(false);
      }
    }
    // A zero or negative duration shows an empty cell, not "0".
    l_duration.setText(0 < duration ? ASUtil.strDuration(duration) : "");
    l_size.setText(ASUtil.strFileSize(media.size));
  }

  @Override
  public void populateContextMenu(JPopupMenu pop) {
  }

}
