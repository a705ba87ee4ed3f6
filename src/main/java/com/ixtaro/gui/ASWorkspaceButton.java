/*
 * A pill-shaped Swing button that shows one workspace: its logo icon, its name, its status, and
 * optional role and share badges. The constructor's for_selection flag picks between two modes. In
 * selection mode the button shows status text and badges. Otherwise it shows a context menu
 * reached through the more_vert label or a popup trigger. setWorkspace fills the labels and
 * colours from the workspace's status, and downloadAndSetWorkspaceLogo fetches, scales and caches
 * a logo, then swaps it in for the name text on the event thread. The context menu reads the
 * global role and the ASCommon.getWorkspace() feature flags, not this button's own workspace.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASPillButton;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.user.ASInviteDialog;
import com.ixtaro.gui.view.ASWorkView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASWorkspaceButton extends ASPillButton {

    private static final long serialVersionUID = 7481663821101517015L;
    /**
     * Used both as the width and height of the square icon cell and as the fixed height of the
     * whole button.
     */
    public static final int DEFAULT_HEIGHT = 34;
    private ASWorkspace workspace;
    /**
     * True when the button sits in a selection list: it then shows status text and role and share
     * badges, and never gets the context menu or its mouse listeners.
     */
    private boolean for_selection;
    ASLabel l_icon;
    ASLabel l_workspace_ident;
    ASLabel l_status;
    ASLabel l_role;
    ASLabel l_shared;
    ASLabel l_context;

    /**
     * In-memory cache of downloaded and scaled workspace logos, keyed by
     * workspace ID. Kept for the lifetime of the JVM.
     */
    private static HashMap<String, ImageIcon> _workspace_logos_downloaded = new HashMap<String, ImageIcon>();

    /**
     * Lays out one GridBag row: the icon spans all rows, the name label takes the spare width
     * (weightx 100 against 1 for the rest), then status, role, share and the context label, which
     * ends the row through REMAINDER.
     */
    public ASWorkspaceButton(boolean for_selection) {
        super(false, for_selection);
        this.for_selection = for_selection;
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.gridheight = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.NONE;
        // Starts with the default icon colour; setWorkspace recolours it by status.
        add(this.l_icon = new ASLabel(ASGUI.getMatIcon("ixtaro", 20)), c);
        ASGUI.setComponentDimensions(this.l_icon, ASWorkspaceButton.DEFAULT_HEIGHT, ASWorkspaceButton.DEFAULT_HEIGHT);

        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 100;
        add(this.l_workspace_ident = new ASLabel("", ASGUI.COLOR_TEXT_ACTIVE), c);
        // Plain style on Linux and italic elsewhere; the size argument -1 is passed through
        // unchanged.
        ASGUI.setComponentFont(this.l_workspace_ident, ASGUI.getFontName(2), -1, (ASUtil.isLinux() ? Font.PLAIN : Font.ITALIC));
        c.weightx = 1;

        c.insets = new Insets(1, 5, 1, 1);
        add(this.l_status = new ASLabel(""), c);
        add(this.l_role = new ASLabel(""), c);
        // Role and share badges stay hidden until setWorkspace decides to show them in selection
        // mode.
        this.l_role.setVisible(false);
        add(this.l_shared = new ASLabel(ASGUI.getMatIcon("share")), c);
        this.l_shared.setVisible(false);

        c.insets = new Insets(1, 1, 1, 1);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(this.l_context = new ASLabel("", ASGUI.getMatIcon("more_vert", 20)), c);
        this.l_context.setVisible(!(for_selection));
        // Listeners are attached only outside selection mode, so a selection button never opens
        // the menu even if the context label were made visible later.
        if (!for_selection) {
            this.l_context.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent me) {
                    showContextMenu(ASWorkspaceButton.this.l_context, me.getX(), me.getY());
                }
            });
            this.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showContextMenu(ASWorkspaceButton.this, e.getX(), e.getY());
                    }
                }
            });
        }

        // Must run after every child is added, because the width comes from the preferred size of
        // the full row; the height is pinned to DEFAULT_HEIGHT.
        ASGUI.setComponentDimensions(this, this.getPreferredSize().width, ASWorkspaceButton.DEFAULT_HEIGHT);
    }

    public ASWorkspace getWorkspace() {
        return workspace;
    }

    /**
     * A null workspace clears the name and hides the context label, but leaves the icon, status
     * and badges as they were. A non-null workspace must have a non-null status, since it is
     * compared case-insensitively against the four known values. Any other status is treated as in
     * progress, with a loader icon. For example, "paused" gets the pause icon and keeps the
     * default COLOR_TEXT for the workspace icon.
     */
    public void setWorkspace(ASWorkspace workspace) {
        this.workspace = workspace;
        this.l_workspace_ident.setText((workspace != null ? workspace.getName() : ""));
        if (workspace != null) {
            Color icon_color = ASGUI.COLOR_TEXT;
            Color status_color = ASGUI.COLOR_TEXT;
            Icon status_icon = null;
            if (workspace.getStatus().equalsIgnoreCase(ASWorkspace.STATUS_ACTIVE)) {
                status_color = ASGUI.COLOR_SUCCESS;
                icon_color = ASGUI.COLOR_IXTARO_NEW;
            } else if (workspace.getStatus().equalsIgnoreCase(ASWorkspace.STATUS_DISABLED)) {
                status_color = ASGUI.COLOR_PAUSED;
                icon_color = ASGUI.COLOR_TEXT_DISABLED;
            } else if (workspace.getStatus().equalsIgnoreCase(ASWorkspace.STATUS_OFFLINE)) {
                status_color = ASGUI.COLOR_FAILED;
                icon_color = ASGUI.COLOR_TEXT_INACTIVE;
            } else if (workspace.getStatus().equalsIgnoreCase(ASWorkspace.STATUS_PAUSED)) {
                status_color = ASGUI.COLOR_PAUSED;
                status_icon = ASGUI.getMatIcon("pause", ASGUI.COLOR_PAUSED);
            } else {
                status_color = ASGUI.COLOR_EXECUTING;
                status_icon = ASGUI.getLoaderIcon();
            }
            this.l_icon.setIcon(ASGUI.getMatIcon("ixtaro", icon_color, 20));
            this.l_status.setForeground(status_color);
            // Status text appears only in selection mode; otherwise the status is shown only by
            // colour and icon.
            if (this.for_selection) {
                this.l_status.setText(workspace.getStatus());
            }
            // The status icon is replaced only when one was chosen, so active, disabled and
            // offline leave any earlier icon on the label.
            if (status_icon != null) {
                this.l_status.setIcon(status_icon);
            }

            // Show role and share information when used for selection
            if (this.for_selection && ASCommon.supportRole()) {
                this.l_role.setIcon(ASGUI.getMatIcon("flash_on"));
                this.l_role.setVisible(true);
                this.l_role.setToolTipText("You are an ixtaro God");
            } else if (this.for_selection && workspace.adminRole()) {
                this.l_role.setIcon(ASGUI.getMatIcon("build"));
                this.l_role.setVisible(true);
                this.l_role.setToolTipText("You are administrator here");
            } else if (this.for_selection && workspace.employeeRole()) {
                this.l_role.setIcon(ASGUI.getMatIcon("people_outline"));
                this.l_role.setVisible(true);
                this.l_role.setToolTipText("You are an employee here");
            } else {
                this.l_role.setVisible(false);
            }

            int share_count = workspace.getShareCount();
            // The count is drawn as overlay text on the share icon; zero or a negative count hides
            // the badge.
            if (this.for_selection && share_count > 0) {
                this.l_shared.setOverlayText(String.valueOf(share_count));
                this.l_shared.setVisible(true);
                this.l_shared.setToolTipText("Number of shared items here");
            } else {
                this.l_shared.setVisible(false);
            }
        }
        this.l_context.setVisible(!(this.for_selection) && workspace != null);
    }

    /**
     * Network and file I/O run on the calling thread, and only the label update is posted to the
     * event thread. The workspace must already be set, because its ID is read at once. The first
     * call per workspace ID downloads, and later calls reuse the cached icon.
     */
    public void downloadAndSetWorkspaceLogo(ASClient client) {
        final ASWorkspace workspace = getWorkspace();
        ImageIcon ii = null;
        if (ASWorkspaceButton._workspace_logos_downloaded.containsKey(workspace.getID())) {
            ii = ASWorkspaceButton._workspace_logos_downloaded.get(workspace.getID());
        } else {
            // Every workspace writes the same logo_dark.png in the client's data directory, so
            // each download overwrites the previous file before it is read back.
            File f_dest = new File(client.getDataDir() + File.separator + "logo_dark.png");
            FileOutputStream fos = null;
            try {
                if (!f_dest.getParentFile().exists()) {
                    f_dest.getParentFile().mkdirs();
                }
                // The dark variant is fetched by appending "_dark.png" to the workspace's logo
                // URL.
                String url = workspace.getLogoURL() + "_dark.png";

                ASCommon.info("Downloading logo from from '" + url + "' > '" + f_dest.getAbsolutePath() + "'");
                URL website = new URL(url);
                URLConnection con = website.openConnection();
                // Five-second connect and read timeouts bound how long the calling thread can
                // block on a slow server.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                ReadableByteChannel rbc = Channels.newChannel(con.getInputStream());

                fos = new FileOutputStream(f_dest.getAbsolutePath());
                // Passing Long.MAX_VALUE copies until the stream ends; the returned byte count is
                // used only in the log line.
                long size = fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);

                ii = new ImageIcon(f_dest.getAbsolutePath());

                final float MAX_WIDTH = 140f;
                final float MAX_HEIGHT = 40f;
                // Width divided by height; a value above 1 marks a landscape logo.
                float aspect = (float) ii.getIconWidth() / (float) ii.getIconHeight();
                ASCommon.info("Downloaded logo to '" + f_dest.getAbsolutePath() + "'" + "(" + ASUtil.strFileSize(size) + "), scaling (width: " + ii.getIconWidth() + ", height: " + ii.getIconHeight() + ", aspect: " + aspect + ")");
                Image image = ii.getImage();
                int new_width, new_height;
                // Landscape logos are capped at 140 pixels wide and the rest at 40 pixels high,
                // keeping the aspect. For example, 400x100 (aspect 4) becomes 140x35, and 50x100
                // (aspect 0.5) becomes 20x40. Logos already within the cap keep their size. Only
                // width is capped for landscape, so 300x200 becomes 140x93.
                if (1.0f < aspect) {
                    if (MAX_WIDTH < ii.getIconWidth()) {
                        new_width = (int) MAX_WIDTH;
                        new_height = (int) (MAX_WIDTH / aspect);
                        image = image.getScaledInstance(new_width, new_height, Image.SCALE_SMOOTH);
                    }
                } else {
                    if (MAX_HEIGHT < ii.getIconHeight()) {
                        new_height = (int) MAX_HEIGHT;
                        new_width = (int) (MAX_HEIGHT * aspect);
                        image = image.getScaledInstance(new_width, new_height, Image.SCALE_SMOOTH);
                    }
                }
                // Rewraps the image whether or not it was scaled, so the cached icon always comes
                // from the possibly scaled image.
                ii = new ImageIcon(image);
            } catch (IOException e) {
                ASCommon.warning(e.toString());
            } finally {
                // Stores the result even when it is null. A failed download is then cached for
                // that ID and not retried for the life of the JVM, and every later call restores
                // the plain name.
                ASWorkspaceButton._workspace_logos_downloaded.put(workspace.getID(), ii);
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        ASCommon.warning(e);
                    }
                }
            }
        }

        // Copied to a final local so the anonymous Runnable can capture it.
        final ImageIcon _ii = ii;
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // A logo replaces the name text; without one the name is restored.
                if (_ii != null) {
                    ASWorkspaceButton.this.l_workspace_ident.setIcon(_ii);
                    ASWorkspaceButton.this.l_workspace_ident.setText("");
                } else {
                    resetWorkspaceLogo();
                }
            }
        });
    }

    /**
     * Needs a workspace to be set, since its name is read to restore the label text.
     */
    public void resetWorkspaceLogo() {
        l_workspace_ident.setIcon(null);
        l_workspace_ident.setText(workspace.getName());
    }

    /**
     * Left empty, so the base class's update hook changes nothing on this button.
     */
    @Override
    protected void updatePillButton() {
    }

    /**
     * Builds a fresh menu on every call. Entries depend on the global role and on the feature
     * flags of ASCommon.getWorkspace(), so they can differ from this button's workspace.
     */
    private void showContextMenu(Component c, int x, int y) {
        JPopupMenu pop = new ASPopupMenu();
        pop.add(new ASSeparator());

        ASGUI.createPopupHeader(pop, " " + ASCommon.getWorkspaceName());
        // Users outside the standard role get Storage, and with the vault enabled also Titles and
        // Media.
        if (!ASCommon.standardRole()) {
            JMenuItem mi_storage = new ASMenuItem("Storage", ASGUI.getMatIcon("database"));
            mi_storage.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ASWindow.getWorkView().setMode(ASWorkView.MODE_STORAGE);
                }
            });
            pop.add(mi_storage);
            if (ASCommon.getWorkspace().vaultEnabled()) {
                JMenuItem mi_titles = new ASMenuItem("Titles", ASGUI.getMatIcon("local_movies"));
                mi_titles.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ASWindow.getWorkView().setMode(ASWorkView.MODE_TITLES);
                    }
                });
                pop.add(mi_titles);
                JMenuItem mi_media = new ASMenuItem("Media", ASGUI.getMatIcon("movie"));
                mi_media.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ASWindow.getWorkView().setMode(ASWorkView.MODE_MEDIA);
                    }
                });
                pop.add(mi_media);
            }
        }
        // Download and Upload are offered to every role.
        JMenuItem mi_download = new ASMenuItem("Download", ASGUI.getMatIcon("file_download"));
        mi_download.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ASWindow.getWorkView().setMode(ASWorkView.MODE_DOWNLOAD);
            }
        });
        pop.add(mi_download);
        JMenuItem mi_upload = new ASMenuItem("Upload", ASGUI.getMatIcon("file_upload"));
        mi_upload.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ASWindow.getWorkView().setMode(ASWorkView.MODE_UPLOAD);
            }
        });
        pop.add(mi_upload);
        // Transfer, Publish and Render each appear only when the matching feature flag of the
        // current workspace is on.
        if (ASCommon.getWorkspace().transferEnabled()) {
            JMenuItem mi_transfer = new ASMenuItem("Transfer", ASGUI.getMatIcon("swap_horiz"));
            mi_transfer.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ASWindow.getWorkView().setMode(ASWorkView.MODE_TRANSFER);
                }
            });
            pop.add(mi_transfer);
        }
        if (ASCommon.getWorkspace().publishEnabled()) {
            JMenuItem mi_publish = new ASMenuItem("Publish", ASGUI.getMatIcon("publish"));
            mi_publish.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ASWindow.getWorkView().setMode(ASWorkView.MODE_PUBLISH);
                }
            });
            pop.add(mi_publish);
        }
        if (ASCommon.getWorkspace().computeEnabled()) {
            JMenuItem mi_render = new ASMenuItem("Render", ASGUI.getMatIcon("burst_mode"));
            mi_render.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ASWindow.getWorkView().setMode(ASWorkView.MODE_COMPUTE);
                }
            });
            pop.add(mi_render);
        }
        // Invite user and, when the lab is enabled, Lab orders are offered only outside the
        // standard role.
        if (!ASCommon.standardRole()) {
            JMenuItem mi_invite = new ASMenuItem("Invite user", ASGUI.getMatIcon("person_add"));
            mi_invite.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // A null result means nothing is sent to the work view. Otherwise the listener
                    // sleeps two seconds on the thread that delivered the menu action, then passes
                    // the invite's "code" field on.
                    JSONObject user_data = ASInviteDialog.create();
                    if (user_data != null) {
                        // Wait briefly before notifying the work view of the invited user
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            ASCommon.warning(e1);
                        }

                        ASWindow.getWorkView().userInvited(ASUtil.jsonGetString(user_data, "code"));
                    }
                }
            });
            pop.add(mi_invite);

            if (ASCommon.getWorkspace().labEnabled()) {
                // Order lab services
                JMenuItem mi_orders = new ASMenuItem("Lab orders", ASGUI.getMatIcon("flask"));
                mi_orders.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ASUtil.openURL(ASCommon.getFrontendURL() + "/orders");
                    }
                });
                pop.add(mi_orders);
            }
        }
        ASGUI.createPopupSpacing(pop, 10);

        // Administrate is shown to employees and admins and opens the frontend settings page in
        // the browser.
        if (ASCommon.employeeRole() || ASCommon.adminRole()) {
            final JMenuItem mi_admin = new ASMenuItem("Administrate", ASGUI.getMatIcon("build"));
            mi_admin.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ASUtil.openURL(ASCommon.getFrontendURL() + "/settings");
                }
            });
            pop.add(mi_admin);
        }
        ASGUI.createPopupSpacing(pop, 10);

        JMenuItem mi_switch_workspace = new ASMenuItem("Switch workspace", ASGUI.getMatIcon("ixtaro"));
        mi_switch_workspace.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Constructing the dialog is the whole action; no reference to it is kept here.
                new ASSwitchWorkspaceDialog("Switch workspace:");
            }
        });
        pop.add(mi_switch_workspace);
        // Coordinates are relative to the given component; when that is null, the context label is
        // used as the anchor with the same x and y.
        pop.show(c != null ? c : this.l_context, x, y);
    }
}
