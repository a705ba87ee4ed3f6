/*
 * Shows one file of a file list as a row of up to five columns: an icon or media proxy, the name,
 * the size, the modification date and share metrics. The wrapped ASFile can later be swapped for
 * an ASTitle or ASMedia through setTitle, setMedia or sync. The proxy widget is then reloaded on
 * the Swing event thread. createComponent builds each column's component and keeps references to
 * the labels, and updateWidgetPanelChild later recolours those labels, so the columns must exist
 * first. compareTo orders rows by the list's sort column and direction, and search filters them by
 * filename.
 */
package com.ixtaro.gui.list.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCopyToClipboardPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.media.proxy.ASProxyWidget;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ASFileListRowWidget extends ASListRowWidget {

    private static final long serialVersionUID = 3248414007931560189L;

    /**
     * This may be replaced by a title or media object that wraps the original file, so type checks
     * on it change after setTitle, setMedia or sync.
     */
    private ASFile file;
    /**
     * This is only set when column 0 shows a media proxy, and it stays null otherwise, which is
     * why reloads check it.
     */
    private ASProxyWidget l_proxy;
    /**
     * These are assigned in createComponent for columns 1 to 3. l_path exists only when the path
     * line is shown.
     */
    private ASLabel l_name, l_path, l_size, l_modified;
    private ASPanel p_metrics;

    public ASFileListRowWidget(ASFile file, ASListWidget list) {
        super(list);
        this.file = file;
    }

    public ASFile getFile() {
        return file;
    }

    public void setFile(ASFile file) {
        this.file = file;
    }

    /**
     * Get the title shown by this row.
     * 
     * @return the title, or null if the file is not a title
     */
    public ASTitle getTitle() {
        if (file != null && (file instanceof ASTitle)) {
            return (ASTitle) file;
        }
        return null;
    }

    /**
     * The title takes over the current file before it replaces it, and it must not be null. The
     * proxy reload is deferred to the event thread and skipped if the row is detached, not showing
     * or has no proxy.
     */
    public void setTitle(ASTitle title) {
        title.setFile(this.file);
        this.setFile(title);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null && isShowing()) {
                    if (l_proxy != null) {
                        l_proxy.reload(title);
                    }
                }
            }
        });
    }

    /**
     * Get the media shown by this row.
     * 
     * @return the media, or null if the file is not a media
     */
    public ASMedia getMedia() {
        if (file != null && (file instanceof ASMedia)) {
            return (ASMedia) file;
        }
        return null;
    }

    /**
     * Works the same way as setTitle, but for media objects.
     */
    public void setMedia(final ASMedia media) {
        media.setFile(this.file);
        this.setFile(media);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null && isShowing()) {
                    if (l_proxy != null) {
                        l_proxy.reload(media);
                    }
                }
            }
        });
    }

    public ASFileListWidget getFileList() {
        // Assumes the owning list is an ASFileListWidget, otherwise the cast throws.
        return (ASFileListWidget) getList();
    }

    @Override
    public Object getItem() {
        return getFile();
    }

    /**
     * Plain files get the empty icon, directories and links get material icons, and remote ones
     * get the Ixtaro folder colour. For example, a local directory with metrics "s_c" = 2 that is
     * not the parent entry shows "shared_folder".
     */
    public static Icon getIcon(ASFile file, int width, int height) {
        Icon result = ASGUI.getEmptyIcon();
        if (file.is_dir()) {
            // A directory counts as shared when its share count is positive or its metrics hold
            // the "s" key. A missing count defaults to -1.
            boolean shared = ASUtil.jsonGetInt(file.metrics, "s_c", -1) > 0
                    || (file.metrics != null && file.metrics.containsKey("s"));
            String icon_name;
            if (!file.parent_representation) {
                icon_name = shared ? "shared_folder" : "folder";
            } else {
                icon_name = shared ? "shared_folder_open" : "folder_open";
            }
            result = ASGUI.getMatIcon(icon_name,
                    file.isRemote() ? ASGUI.COLOR_FOLDER_IXTARO : ASGUI.COLOR_FOLDER, width, height);
        } else if (file.is_link()) {
            result = ASGUI.getMatIcon("link", file.isRemote() ? ASGUI.COLOR_FOLDER_IXTARO : ASGUI.COLOR_FOLDER, width,
                    height);
        }
        return result;
    }

    @Override
    public Icon getIcon() {
        return getIcon(this.file, 16, 16);
    }

    @Override
    public Color getBackgroundColor(boolean hover, boolean selected) {
        // Hover wins over selection. Unselected media rows get the plain background and every
        // other row gets the subtle shaded one.
        if (hovered)
            return ASGUI.COLOR_BACKGROUND_HOVERED;
        if (selected)
            return ASGUI.COLOR_BACKGROUND_SELECTED;
        return file != null && file instanceof ASMedia ? ASGUI.COLOR_BACKGROUND
                : ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE;
    }

    @Override
    public JComponent createComponent(int col) {
        JComponent result = null;
        if (col == 0) {
            // Files that are not yet media or title objects but carry an id get an empty proxy,
            // and the file list is asked to load the object for them. Media is checked before
            // title.
            if (getFileList().showMediaProxies() && (file instanceof ASMedia || file.getMediaId() != null)) {
                this.l_proxy = new ASProxyWidget(getList().getWindow());
                if (file instanceof ASMedia) {
                    this.l_proxy.reload((ASMedia) file);
                } else {
                    getFileList().loadTitleOrMedia(this);
                }
                result = this.l_proxy;
            } else if (getFileList().showMediaProxies() && (file instanceof ASTitle || file.getTitleId() != null)) {
                this.l_proxy = new ASProxyWidget(getList().getWindow());
                if (file instanceof ASTitle) {
                    this.l_proxy.reload((ASTitle) file);
                } else {
                    getFileList().loadTitleOrMedia(this);
                }
                result = this.l_proxy;
            } else {
                // Without proxies the icon is 16 by 16, and with proxies turned on but no media or
                // title the icon is 50 by 28 to match the proxy size.
                result = new ASLabel(
                        getIcon(this.file, getFileList().showMediaProxies() ? 50 : 16,
                                getFileList().showMediaProxies() ? 28 : 16));
            }
            // The border marks any file with a media id, whichever component was chosen above.
            if (file.getMediaId() != null) {
                // Add media marker
                result.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BORDER));
            }
        } else if (col == 1) {
            // name-display defaults to 1. Mode 2 adds a second line with the directory path and
            // mode 3 prefixes the relative path, both only for roles other than standard.
            int prop_name_display = getList().getIntProperty("name-display", 1);
            boolean append_path = prop_name_display == 2 && !ASCommon.standardRole();
            StringBuilder name = new StringBuilder();
            boolean append_filename = true;

            if (prop_name_display == 1) {
                if (!ASCommon.standardRole()) {
                    String path = file.path_abs != null ? file.path_abs : file.path;
                    int skip = getList().getIntProperty("path-start-index", -1);
                    // A start index trims the leading part of the path, so "/data/projects/a.txt"
                    // with index 6 shows "projects/a.txt".
                    if (skip > 0) {
                        name.append(path.substring(skip));
                    } else {
                        name.append(path);
                    }
                    append_filename = false;
                } else {
                    name.append(file.getFilename());
                }
            } else if (prop_name_display == 3 && !ASCommon.standardRole() && file.path_rel != null) {
                // Remote paths always use "/", and local ones use the platform separator.
                name.append(file.path_rel + (file.isRemote() ? "/" : File.separator));
            }
            if (append_filename) {
                name.append(file.getFilename());
            }

            boolean media_enabled = ASCommon.hasWorkspace() && ASCommon.getWorkspace().vaultEnabled();
            String s_name = name.toString();
            this.l_name = new ASLabel(s_name);
            ASGUI.setComponentFont(this.l_name, ASGUI.getFontName(2), -1,
                    getList().getIntProperty(ASListWidget.PROP_NAME_FONT_SIZE, 2));
            // The ".." entry is not wrapped in the copy-to-clipboard panel.
            JComponent name_component = !s_name.equals("..") ? new ASCopyToClipboardPanel(this.l_name) : this.l_name;

            // A grid panel is used when the vault is enabled or a path line is needed. Without a
            // path line the name takes the full height.
            if (media_enabled || append_path) {
                ASPanel p = new ASPanel(new GridBagLayout());
                p.setOpaque(false);

                GridBagConstraints c_name = ASGUI.createDefaultGridbagconstraints();
                c_name.fill = GridBagConstraints.BOTH;
                c_name.weighty = 100;
                if (!append_path) {
                    c_name.gridheight = GridBagConstraints.REMAINDER;
                }
                c_name.weightx = 100;
                c_name.gridwidth = GridBagConstraints.REMAINDER;
                p.add(name_component, c_name);

                if (append_path) {
                    // The same constraints now end the column, so the path label sits under the
                    // name.
                    c_name.gridheight = GridBagConstraints.REMAINDER;
                    p.add(this.l_path = new ASLabel("", ASGUI.COLOR_TEXT_DISABLED), c_name);
                    this.l_path.setText(this.file.getDirectoryPath(true));
                    ASGUI.setComponentFont(this.l_path, ASGUI.getFontName(1), -1, -1);
                }

                result = p;
            } else {
                result = name_component;
            }
        } else if (col == 2) {
            result = this.l_size = new ASLabel("", ASGUI.COLOR_TEXT_DISABLED);
            if (getList().columnVisible(2)) {
                // Directories and negative sizes show blank. Spaces are removed from the formatted
                // size so it stays compact.
                this.l_size.setText(
                        -1 < file.size && !file.is_dir() ? ASUtil.strFileSize(file.size).replace(" ", "") : "");
            }
        } else if (col == 3) {
            result = this.l_modified = new ASLabel("", ASGUI.COLOR_TEXT_DISABLED);
            ASGUI.setComponentFont(this.l_modified, null, -1, -1);
            if (getList().columnVisible(3)) {
                // Falls back to the creation date. The tooltip shows the full Date text, or "null"
                // when neither date is set.
                Date date = this.file.modified != null ? this.file.modified : this.file.created;
                String s = "";
                if (date != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm");
                    s = sdf.format(date);
                }
                this.l_modified.setText(s);
                this.l_modified.setToolTipText(date + "");
            }
        } else if (col == 4) {
            result = this.p_metrics = new ASPanel(new GridBagLayout());
            // Three icon labels are laid out in one row. Each is hidden unless its count is above
            // zero, and a missing metrics key leaves its count at -1.
            if (getList().columnVisible(4) && this.file.metrics != null) {
                GridBagConstraints c_shared = ASGUI.createDefaultGridbagconstraints();
                c_shared.gridheight = GridBagConstraints.REMAINDER;
                this.p_metrics.setOpaque(false);
                ASLabel l_share_count;
                this.p_metrics.add(l_share_count = new ASLabel(), c_shared);
                l_share_count.setOpaque(false);
                ASLabel l_user_count;
                this.p_metrics.add(l_user_count = new ASLabel(), c_shared);
                l_user_count.setOpaque(false);
                c_shared.gridwidth = GridBagConstraints.REMAINDER;
                ASLabel l_shared_directories_count;
                this.p_metrics.add(l_shared_directories_count = new ASLabel(), c_shared);
                l_shared_directories_count.setOpaque(false);

                int share_count = -1;
                int user_count = -1;
                int shared_directories_count = -1;

                if (this.file.metrics != null && this.file.metrics.containsKey("s_c")) {
                    share_count = ASUtil.jsonGetInt(this.file.metrics, "s_c");
                }
                if (this.file.metrics != null && this.file.metrics.containsKey("u_c")) {
                    user_count = ASUtil.jsonGetInt(this.file.metrics, "u_c");
                }
                if (this.file.metrics != null && this.file.metrics.containsKey("s_d_c")) {
                    shared_directories_count = ASUtil.jsonGetInt(this.file.metrics, "s_d_c");
                }

                if (share_count > 0) {
                    l_share_count.setIcon(ASGUI.getMatIcon("share"));
                    l_share_count.setOverlayText(share_count + "");
                    l_share_count.setToolTipText(
                            "There are " + share_count + (" share(s) beneath volume."));
                    l_share_count.setVisible(true);
                } else {
                    l_share_count.setVisible(false);
                }
                if (user_count > 0) {
                    l_user_count.setIcon(ASGUI.getMatIcon("person"));
                    l_user_count.setOverlayText(user_count + "");
                    l_user_count.setVisible(true);
                    l_user_count.setToolTipText(user_count
                            + " user(s) in total have access to share and its sub shares.");
                } else {
                    l_user_count.setVisible(false);
                }
                if (shared_directories_count > 0) {
                    l_shared_directories_count.setIcon(ASGUI.getMatIcon("folder"));
                    l_shared_directories_count.setOverlayText(shared_directories_count + "");
                    l_shared_directories_count.setVisible(true);
                    l_shared_directories_count.setToolTipText(shared_directories_count
                            + " directories are shared with users beneath share and its sub shares");
                } else {
                    l_shared_directories_count.setVisible(false);
                }
            }
        }
        return result;
    }

    @Override
    public Insets getInsets(int col) {
        // Only the name column gets a 5-pixel left gap.
        return new Insets(0, col == 1 ? 5 : 0, 0, 0);
    }

    @Override
    public int compareTo(ASListRowWidget row) {
        ASFileListRowWidget other = (ASFileListRowWidget) row;

        // The parent directory entry always sorts first
        if (this.file.parent_representation) {
            return -1;
        }
        if (other.getFile().parent_representation) {
            return 1;
        }

        int sort_column = getList().getSortColumn();
        boolean descending = getList().isDescendingSort();
        if (sort_column == 2) {
            // Descending order is made by negating the ascending result.
            return (descending ? -1 : 1) * Long.compare(this.file.size, other.getFile().size);
        } else if (sort_column == 3) {
            Date date = this.file.modified != null ? this.file.modified : this.file.created;
            Date their_date = other.getFile().modified != null ? other.getFile().modified : other.getFile().created;
            // A missing modified and created date counts as 0, so such rows sort as oldest.
            return (descending ? -1 : 1) * Long.compare(date != null ? date.getTime() : 0L,
                    their_date != null ? their_date.getTime() : 0L);
        } else {
            // Remote files of different types are grouped by their numeric filetype before names
            // are compared.
            if (this.file.isRemote() && this.file.filetype != other.getFile().filetype) {
                return (descending ? -1 : 1) * (this.file.filetype - other.getFile().filetype);
            } else {
                // The default here is 0, so when the property is unset, filenames are compared
                // instead of paths. The String compare is case-sensitive.
                int prop_name_display = getList().getIntProperty("name-display", 0);
                String name = !ASCommon.standardRole()
                        && prop_name_display == 1 ? this.file.path
                                : this.file.getFilename();
                String their_name = !ASCommon.standardRole()
                        && prop_name_display == 1 ? other.getFile().path
                                : other.getFile().getFilename();
                return (descending ? -1 : 1) * name.compareTo(their_name);
            }
        }
    }

    @Override
    public boolean sync(Object obj) {
        ASFile file = (ASFile) obj;

        boolean updated = false;
        // Ids are compared case-insensitively, with null treated as empty. The title id is only
        // compared for files that are not media.
        if (!this.file.isMedia()
                && !ASUtil.nullToEmpty(this.file.getTitleId()).equalsIgnoreCase(ASUtil.nullToEmpty(file.getTitleId()))) {
            updated = true;
        } else if (!ASUtil.nullToEmpty(this.file.getMediaId()).equalsIgnoreCase(ASUtil.nullToEmpty(file.getMediaId()))) {
            updated = true;
        }
        // A row that already holds media is always refreshed.
        if (this.file.isMedia()) {
            updated = true;
        }
        if (updated) {
            if (this.l_icon != null) {
                // Update icon
                this.l_icon.setIcon(getIcon());
            }
            this.setFile(file);
            // After the swap, the title or media is reloaded whenever the new file carries either
            // id.
            if (this.file.getTitleId() != null || this.file.getMediaId() != null) {
                getFileList().loadTitleOrMedia(this);
            }
        }

        return false;
    }

    @Override
    public boolean search(String search_text) {
        String filename = this.file.getFilename();
        // This is a case-insensitive substring match on the filename only, so empty search text
        // matches every row.
        if (filename.toLowerCase().indexOf(search_text.toLowerCase()) > -1) {
            return true;
        }
        return false;
    }

    @Override
    public void updateWidgetPanelChild() {
        l_name.setForeground(
                !this.hovered() && !this.isSelected() ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT_HOVERED);
        l_name.setToolTipText("Path: " + this.file.toStringHR());
        l_size.setForeground(!this.hovered && !this.isSelected()
                ? this.file.getMediaId() != null ? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED
                : ASGUI.COLOR_TEXT_HOVERED);
        l_modified.setForeground(!this.hovered && !this.isSelected()
                ? this.file.getMediaId() != null ? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED
                : ASGUI.COLOR_TEXT_HOVERED);
    }

    @Override
    public void populateContextMenu(JPopupMenu pop) {
    }

    @Override
    public boolean checkable() {
        // The ".." parent entry cannot be checked.
        return !getFile().getFilename().equals("..");
    }

}
