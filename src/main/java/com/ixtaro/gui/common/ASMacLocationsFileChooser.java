/*
 * Shows a modal, Mac-style "open" dialog that lets the user pick one or more files and reports
 * whether they approved or cancelled. showOpenDialog switches to the system look and feel, then
 * buildAndShow builds the sidebar, the path combo with the file table, and the footer buttons
 * before it lists the first directory. Every navigation funnels through navigateTo, which lists
 * the directory into the table model, rebuilds the ancestor combo and syncs the sidebar highlight.
 * approveSelection or cancel then writes result and selectedFiles and disposes the dialog, which
 * ends the blocking setVisible call. The dialog's components and currentDirectory are instance
 * fields shared by the listeners, so one chooser object serves one dialog at a time.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Mac-style file chooser: sidebar with FAVORITES (common folders) and LOCATIONS
 * (home folder + volumes from {@link ASUtil}) rows, detail table (name, date,
 * size, kind).
 */
public class ASMacLocationsFileChooser {

    /**
     * Returned by showOpenDialog when the dialog is cancelled, closed, or could not be shown;
     * result starts at this value.
     */
    public static final int CANCEL_OPTION = -1;
    public static final int APPROVE_OPTION = 0;

    /**
     * Sidebar favorites, shown in this order; "Applications" resolves to the absolute
     * /Applications folder and the rest to same-named folders under the home directory, and each
     * appears only if it exists as a directory.
     */
    private static final String[] FAVORITE_NAMES = {"Applications", "Desktop", "Downloads", "Documents", "Pictures", "Movies"};

    /**
     * Falls back to ASWindow.getWindow() when the caller passes null, so it may still be null if
     * that also returns null.
     */
    private final Window owner;
    private final File startDirectory;
    private final boolean multiSelection;
    private final String dialogTitle;
    private final String approveButtonText;

    /**
     * Directory shown in the table, set only by navigateTo once the target passes its isDirectory
     * check.
     */
    private File currentDirectory;
    /**
     * Stays empty until approveSelection stores the table selection; cancel resets it to empty.
     */
    private File[] selectedFiles = new File[0];
    private int result = CANCEL_OPTION;

    private JDialog dialog;
    private JComboBox<File> pathCombo;
    /**
     * Set while rebuildPathCombo replaces the combo model, so the action events fired by setModel
     * and setSelectedIndex do not trigger another navigation.
     */
    private boolean mutePathCombo;
    private JTable fileTable;
    private FileTableModel tableModel;
    private JButton openButton;
    private JList<SidebarItem> sidebarList;
    private DefaultListModel<SidebarItem> sidebarModel;

    private final FileSystemView fsv = FileSystemView.getFileSystemView();
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);

    public ASMacLocationsFileChooser(Window owner, File startDirectory,
            boolean multiSelection, String dialogTitle, String approveButtonText) {
        // Null or empty title and button text both default to "Open".
        this.owner = owner != null ? owner : ASWindow.getWindow();
        this.startDirectory = startDirectory;
        this.multiSelection = multiSelection;
        this.dialogTitle = dialogTitle != null && dialogTitle.length() > 0 ? dialogTitle : "Open";
        this.approveButtonText = approveButtonText != null && approveButtonText.length() > 0 ? approveButtonText : "Open";
    }

    /**
     * Shows the modal dialog and returns {@link #APPROVE_OPTION} or
     * {@link #CANCEL_OPTION}.
     */
    public int showOpenDialog() {
        // The current look and feel is captured so the finally block can put it back after the
        // dialog closes.
        LookAndFeel previous = UIManager.getLookAndFeel();
        // Captured before buildAndShow forces the owner always-on-top, so the original setting can
        // be restored afterwards.
        boolean ownerWasOnTop = owner != null && owner.isAlwaysOnTop();
        try {
            // If the system look and feel cannot be applied, buildAndShow is skipped and the
            // method returns whatever result holds, initially CANCEL_OPTION.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Blocks here until the modal dialog is disposed by approveSelection, cancel or the
            // window close button.
            buildAndShow();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                UnsupportedLookAndFeelException e) {
            ASCommon.warning(e);
        } finally {
            // Only an owner that was not on top beforehand is reset; an owner that already was
            // stays on top.
            if (owner != null && !ownerWasOnTop) {
                owner.setAlwaysOnTop(false);
            }
            restoreLookAndFeel(previous);
            // Runs after the old look and feel is back, reapplying the application's own styling
            // on top of it.
            ASGUI.applyStyle();
        }
        return result;
    }

    public File[] getSelectedFiles() {
        // Returns an empty array rather than null before any approval.
        return selectedFiles != null ? selectedFiles : new File[0];
    }

    private void buildAndShow() {
        // APPLICATION_MODAL makes the later setVisible(true) block the caller until the dialog is
        // disposed.
        dialog = new JDialog(owner, dialogTitle, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Together with the window listener below, this keeps the dialog in front of the owner,
        // which buildAndShow also makes always-on-top.
        dialog.setAlwaysOnTop(true);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                dialog.toFront();
                dialog.requestFocus();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                dialog.toFront();
            }
        });

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // buildSidebar and buildMainPane must run before navigateTo, because navigateTo uses the
        // table model, the combo and the sidebar list that they create.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                buildSidebar(), buildMainPane());
        // 220 matches the sidebar scroll pane's preferred width, and a resize weight of 0 gives
        // all extra width to the file table.
        split.setDividerLocation(220);
        split.setResizeWeight(0);
        split.setContinuousLayout(true);
        split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        root.add(split, BorderLayout.CENTER);

        // buildFooter needs dialog to exist already, since it registers the approve button as the
        // root pane's default button; it also creates openButton, which navigateTo uses through
        // updateOpenButton.
        root.add(buildFooter(), BorderLayout.SOUTH);

        dialog.setContentPane(root);
        dialog.setSize(900, 560);
        dialog.setLocationRelativeTo(owner);

        File initial = resolveInitialDirectory();
        // true makes the sidebar highlight whichever favorite or location matches the starting
        // directory, if any.
        navigateTo(initial, true);
        ASUtil.activateApplication();
        if (owner != null) {
            owner.setVisible(true);
            owner.setAlwaysOnTop(true);
            owner.toFront();
        }
        // Blocks until approveSelection, cancel or closing the window disposes the dialog.
        dialog.setVisible(true);
    }

    private JPanel buildSidebar() {
        sidebarModel = new DefaultListModel<>();
        populateSidebar();

        sidebarList = new JList<>(sidebarModel);
        sidebarList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A custom selection model makes the "Favorites" and "Locations" header rows unselectable
        // by ignoring any selection request that starts on a header index.
        sidebarList.setSelectionModel(new DefaultListSelectionModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void setSelectionInterval(int index0, int index1) {
                if (isHeaderIndex(index0)) {
                    return;
                }
                super.setSelectionInterval(index0, index1);
            }

            @Override
            public void addSelectionInterval(int index0, int index1) {
                if (isHeaderIndex(index0)) {
                    return;
                }
                super.addSelectionInterval(index0, index1);
            }

            private boolean isHeaderIndex(int index) {
                // Out-of-range indices, including -1, count as non-headers so the default model
                // handles them.
                if (index < 0 || index >= sidebarModel.size()) {
                    return false;
                }
                return sidebarModel.get(index).header;
            }
        });
        sidebarList.setCellRenderer(new SidebarCellRenderer());
        sidebarList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Reacts only to the final event of a selection gesture, so one click navigates
                // once.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                SidebarItem item = sidebarList.getSelectedValue();
                if (item != null && item.file != null) {
                    // false stops navigateTo from calling selectSidebarMatching again, because
                    // selecting the sidebar row is what fired this event.
                    navigateTo(item.file, false);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(sidebarList);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(220, 400));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(4, 0, 4, 0)));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    private void populateSidebar() {
        // Header rows mark section boundaries; the selection model and renderer treat them
        // differently from location rows by their header flag.
        sidebarModel.clear();
        sidebarModel.addElement(SidebarItem.header("Favorites"));

        // The home directory comes from the HOME environment variable first, then the file system
        // view, then the user.home system property.
        String homePath = System.getenv("HOME");
        File home = homePath != null ? new File(homePath) : fsv.getHomeDirectory();
        if (home == null) {
            home = new File(System.getProperty("user.home"));
        }
        for (String name : FAVORITE_NAMES) {
            File favorite;
            if ("Applications".equals(name)) {
                favorite = new File("/Applications");
            } else {
                favorite = new File(home, name);
            }
            if (favorite.exists() && favorite.isDirectory()) {
                sidebarModel.addElement(SidebarItem.location(favorite, name,
                        fsv.getSystemIcon(favorite)));
            }
        }

        sidebarModel.addElement(SidebarItem.header("Locations"));

        if (home != null && home.exists()) {
            // Uses the system display name for the home folder when one is available, and falls
            // back to its plain folder name.
            String homeLabel = fsv.getSystemDisplayName(home);
            if (homeLabel == null || homeLabel.length() == 0) {
                homeLabel = home.getName();
            }
            sidebarModel.addElement(SidebarItem.location(home, homeLabel,
                    fsv.getSystemIcon(home)));
        }

        for (File volume : collectMacVolumes()) {
            String label = fsv.getSystemDisplayName(volume);
            if (label == null || label.length() == 0) {
                // The root directory's getName is empty, so "/" is labelled with its absolute path
                // "/"; other volumes use their last path element.
                label = "/".equals(volume.getAbsolutePath()) ? volume.getAbsolutePath() : volume.getName();
            }
            // Last-resort fallback so no sidebar row is left with an empty label.
            if (label == null || label.length() == 0) {
                label = volume.getAbsolutePath();
            }
            sidebarModel.addElement(SidebarItem.location(volume, label,
                    fsv.getSystemIcon(volume)));
        }
    }

    /**
     * Returns mounted volumes in a stable order: non-/Volumes paths first
     * (including {@code /} when not listed elsewhere), then paths under
     * {@code /Volumes}. Time Machine paths are skipped and duplicates removed.
     */
    static ArrayList<File> collectMacVolumes() {
        // The null check, Time Machine filter and path dedup below guard against whatever
        // ASUtil.getVolumes returns.
        ArrayList<File> all = ASUtil.getVolumes();
        ArrayList<File> preferred = new ArrayList<>();
        ArrayList<File> secondary = new ArrayList<>();
        for (File f : all) {
            if (f == null) {
                continue;
            }
            String path = f.getAbsolutePath();
            // The match is case-insensitive, so any path containing ".TimeMachine" in any case is
            // skipped.
            if (path != null && path.toLowerCase().indexOf(".timemachine") != -1) {
                continue;
            }
            // Paths under /Volumes go into one list and every other path into a second list, and
            // the non-/Volumes list is output first.
            if (path != null && path.startsWith("/Volumes")) {
                preferred.add(f);
            } else {
                secondary.add(f);
            }
        }
        // Both lists are sorted by absolute path ignoring case, which keeps the order stable
        // between calls.
        Collections.sort(preferred, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getAbsolutePath().compareToIgnoreCase(b.getAbsolutePath());
            }
        });
        Collections.sort(secondary, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getAbsolutePath().compareToIgnoreCase(b.getAbsolutePath());
            }
        });
        ArrayList<File> result = new ArrayList<>();
        File root = new File("/");
        boolean haveRoot = false;
        // Root is added explicitly only when the volume list did not already contain "/", and only
        // if it exists.
        for (File f : secondary) {
            if ("/".equals(f.getAbsolutePath())) {
                haveRoot = true;
                break;
            }
        }
        if (!haveRoot && root.exists()) {
            result.add(root);
        }
        result.addAll(secondary);
        result.addAll(preferred);
        // Dedup keeps the first occurrence of each absolute path. For example, input
        // "/Volumes/Data", "/", "/Volumes/Backup", "/x.timemachine" gives "/", "/Volumes/Backup",
        // "/Volumes/Data".
        ArrayList<File> unique = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        for (File f : result) {
            String path = f.getAbsolutePath();
            if (!seen.contains(path)) {
                seen.add(path);
                unique.add(f);
            }
        }
        return unique;
    }

    private JPanel buildMainPane() {
        JPanel main = new JPanel(new BorderLayout(0, 6));
        main.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        pathCombo = new JComboBox<>();
        pathCombo.setMaximumRowCount(12);
        pathCombo.setRenderer(new PathComboRenderer());
        // Picking an ancestor in the combo navigates there unless it is already the current
        // directory, compared by absolute path.
        pathCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mutePathCombo) {
                    return;
                }
                File selected = (File) pathCombo.getSelectedItem();
                if (selected != null && (currentDirectory == null
                        || !selected.getAbsolutePath().equals(currentDirectory.getAbsolutePath()))) {
                    // true also updates the sidebar highlight, or clears it when the chosen
                    // ancestor is not a sidebar entry.
                    navigateTo(selected, true);
                }
            }
        });

        JPanel pathBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pathBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 6, 4));
        pathCombo.setPreferredSize(new Dimension(320, 26));
        pathBar.add(pathCombo);
        main.add(pathBar, BorderLayout.NORTH);

        tableModel = new FileTableModel();
        fileTable = new JTable(tableModel);
        fileTable.setRowHeight(20);
        fileTable.setShowGrid(false);
        fileTable.setFillsViewportHeight(true);
        // With a row sorter, view row numbers can differ from model rows, so every lookup below
        // converts with convertRowIndexToModel before asking the model for a File.
        fileTable.setAutoCreateRowSorter(true);
        fileTable.setSelectionMode(multiSelection
                ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        fileTable.getColumnModel().getColumn(0).setPreferredWidth(320);
        fileTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        fileTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        fileTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        // The same renderer is registered for Object, Date and Long because JTable picks a
        // renderer by column class and getColumnClass reports Date and Long for columns 1 and 2.
        fileTable.setDefaultRenderer(Object.class, new FileTableCellRenderer());
        fileTable.setDefaultRenderer(Date.class, new FileTableCellRenderer());
        fileTable.setDefaultRenderer(Long.class, new FileTableCellRenderer());

        // Keeps the approve button enabled only while at least one row is selected.
        fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    updateOpenButton();
                }
            }
        });
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) {
                    return;
                }
                int row = fileTable.getSelectedRow();
                if (row < 0) {
                    return;
                }
                int modelRow = fileTable.convertRowIndexToModel(row);
                File f = tableModel.getFileAt(modelRow);
                // Double-clicking a directory opens it in place, and double-clicking any other
                // entry approves the current selection.
                if (f != null && f.isDirectory()) {
                    navigateTo(f, true);
                } else if (f != null) {
                    approveSelection();
                }
            }
        });
        fileTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    File[] sel = getTableSelection();
                    // Enter on a single selected directory opens it; with Meta held, or with a
                    // multi-row or file selection, Enter approves the selection instead.
                    if (sel.length == 1 && sel[0].isDirectory() && !e.isMetaDown()) {
                        navigateTo(sel[0], true);
                    } else if (sel.length > 0) {
                        approveSelection();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancel();
                }
            }
        });

        JScrollPane scroll = new JScrollPane(fileTable);
        main.add(scroll, BorderLayout.CENTER);
        return main;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        openButton = new JButton(approveButtonText);
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                approveSelection();
            }
        });
        // Starts disabled; updateOpenButton enables it once navigateTo runs and a row is selected.
        openButton.setEnabled(false);
        // As the default button, it responds to Enter wherever the focused component does not
        // consume the key first.
        dialog.getRootPane().setDefaultButton(openButton);

        right.add(cancel);
        right.add(openButton);
        footer.add(right, BorderLayout.EAST);
        return footer;
    }

    private File resolveInitialDirectory() {
        if (startDirectory != null) {
            // A start path that is a file opens its parent folder; with no start path, or a file
            // without a parent, the Documents directory from ASUtil is used.
            if (startDirectory.isDirectory()) {
                return startDirectory;
            }
            if (startDirectory.getParentFile() != null) {
                return startDirectory.getParentFile();
            }
        }
        return ASUtil.getDocumentsDirectory();
    }

    private void navigateTo(File directory, boolean syncSidebar) {
        // Null and non-directory targets are ignored, leaving the current listing and
        // currentDirectory unchanged.
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        currentDirectory = directory;
        rebuildPathCombo(directory);
        // listFiles returns null when the directory cannot be read, which leaves the list empty
        // instead of failing.
        File[] children = directory.listFiles();
        List<File> list = new ArrayList<>();
        if (children != null) {
            for (File child : children) {
                if (child == null) {
                    continue;
                }
                // Hidden entries are never listed.
                if (child.isHidden()) {
                    continue;
                }
                list.add(child);
            }
        }
        // Directories sort before files, then names compare ignoring case; for example, folder "B"
        // and files "a.txt" and "C.txt" sort as B, a.txt, C.txt.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        tableModel.setFiles(list);
        // The old selection is cleared so the approve button, refreshed next, reflects the new
        // listing.
        fileTable.clearSelection();
        updateOpenButton();
        if (syncSidebar) {
            // When the sidebar highlight changes, the sidebar listener navigates to the same
            // directory again with syncSidebar false, which stops further syncing.
            selectSidebarMatching(directory);
        }
    }

    private void rebuildPathCombo(File directory) {
        // Guards calls made before buildMainPane has created the combo.
        if (pathCombo == null) {
            return;
        }
        DefaultComboBoxModel<File> model = new DefaultComboBoxModel<>();
        File cursor = directory;
        // Builds the chain from the directory up to its root, so index 0 is the directory itself;
        // for example, /a/b gives /a/b, /a, /.
        while (cursor != null) {
            model.addElement(cursor);
            File parent = cursor.getParentFile();
            // Also stops if a parent resolves to the same absolute path as its child, so the loop
            // cannot repeat forever.
            if (parent == null || parent.getAbsolutePath().equals(cursor.getAbsolutePath())) {
                break;
            }
            cursor = parent;
        }
        mutePathCombo = true;
        try {
            pathCombo.setModel(model);
            pathCombo.setSelectedIndex(0);
            pathCombo.setToolTipText(directory.getAbsolutePath());
        } finally {
            mutePathCombo = false;
        }
    }

    /**
     * Prefers the system display name, then the file name, then the absolute path, so a root such
     * as "/" still gets a non-empty label.
     */
    private String displayNameFor(File file) {
        String label = fsv.getSystemDisplayName(file);
        if (label == null || label.length() == 0) {
            label = file.getName();
        }
        if (label == null || label.length() == 0) {
            label = file.getAbsolutePath();
        }
        return label;
    }

    private void selectSidebarMatching(File directory) {
        if (directory == null || sidebarList == null) {
            return;
        }
        String path = directory.getAbsolutePath();
        // Picks the first sidebar row whose file has exactly the same absolute path, so a
        // subfolder of a favorite does not match it.
        for (int i = 0; i < sidebarModel.size(); i++) {
            SidebarItem item = sidebarModel.get(i);
            if (item.file != null && path.equals(item.file.getAbsolutePath())) {
                sidebarList.setSelectedIndex(i);
                sidebarList.ensureIndexIsVisible(i);
                return;
            }
        }
        // With no matching row, the highlight is removed so the sidebar does not show a stale
        // location.
        sidebarList.clearSelection();
    }

    private File[] getTableSelection() {
        int[] rows = fileTable.getSelectedRows();
        if (rows == null || rows.length == 0) {
            return new File[0];
        }
        ArrayList<File> files = new ArrayList<>();
        for (int row : rows) {
            // Converts sorted view rows to model rows; rows with no file in the model are skipped.
            int modelRow = fileTable.convertRowIndexToModel(row);
            File f = tableModel.getFileAt(modelRow);
            if (f != null) {
                files.add(f);
            }
        }
        return files.toArray(new File[files.size()]);
    }

    private void updateOpenButton() {
        openButton.setEnabled(getTableSelection().length > 0);
    }

    private void approveSelection() {
        File[] sel = getTableSelection();
        // An empty selection leaves the dialog open and result unchanged.
        if (sel.length == 0) {
            return;
        }
        selectedFiles = sel;
        result = APPROVE_OPTION;
        dialog.setVisible(false);
        // Disposing ends the modal setVisible call in buildAndShow, so showOpenDialog returns the
        // result stored just above.
        dialog.dispose();
    }

    private void cancel() {
        selectedFiles = new File[0];
        result = CANCEL_OPTION;
        dialog.setVisible(false);
        dialog.dispose();
    }

    private static void restoreLookAndFeel(LookAndFeel previous) {
        // A null previous look and feel is left alone, so the system look and feel stays in
        // effect.
        if (previous == null) {
            return;
        }
        try {
            UIManager.setLookAndFeel(previous);
        } catch (UnsupportedLookAndFeelException e) {
            ASCommon.warning(e);
        }
    }

    /**
     * One sidebar row; header rows carry only a label, while location rows carry the directory,
     * label and icon used for navigation and rendering.
     */
    private static final class SidebarItem {
        final boolean header;
        final String label;
        final File file;
        final Icon icon;

        private SidebarItem(boolean header, String label, File file, Icon icon) {
            this.header = header;
            this.label = label;
            this.file = file;
            this.icon = icon;
        }

        static SidebarItem header(String label) {
            return new SidebarItem(true, label, null, null);
        }

        static SidebarItem location(File file, String label, Icon icon) {
            return new SidebarItem(false, label, file, icon);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final class PathComboRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
            // Indents each deeper ancestor by 10 more pixels; index 2 gets a left inset of 4 + 2 *
            // 10 = 24, while the collapsed combo display passes index -1 and gets the base inset
            // of 4.
            if (value instanceof File) {
                File file = (File) value;
                label.setText(displayNameFor(file));
                label.setIcon(fsv.getSystemIcon(file));
                if (index > 0) {
                    label.setBorder(BorderFactory.createEmptyBorder(1, 4 + index * 10, 1, 4));
                } else {
                    label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
                }
            }
            return label;
        }
    }

    private static final class SidebarCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
            SidebarItem item = (SidebarItem) value;
            // Headers appear in bold gray upper case with no icon, and location rows use a plain
            // 12-point font with a deeper left inset.
            if (item.header) {
                label.setText(item.label.toUpperCase());
                label.setFont(label.getFont().deriveFont(Font.BOLD, 11.0f));
                label.setForeground(new Color(120, 120, 120));
                label.setIcon(null);
                label.setBorder(BorderFactory.createEmptyBorder(8, 10, 2, 4));
                // Paints the list background over any selection color, so a header never shows as
                // highlighted.
                if (isSelected) {
                    label.setBackground(list.getBackground());
                    label.setOpaque(true);
                }
            } else {
                label.setText(item.label);
                label.setIcon(item.icon);
                label.setFont(label.getFont().deriveFont(Font.PLAIN, 12.0f));
                label.setBorder(BorderFactory.createEmptyBorder(1, 14, 1, 4));
            }
            return label;
        }
    }

    private final class FileTableCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            // Clears the icon and alignment because the renderer component is reused for every
            // cell and would otherwise keep the previous cell's settings.
            label.setIcon(null);
            label.setHorizontalAlignment(SwingConstants.LEFT);
            int modelRow = table.convertRowIndexToModel(row);
            File file = tableModel.getFileAt(modelRow);
            // Column 0's value is the File itself, so its text is replaced with the system display
            // name (or the file name) and its icon is added.
            if (column == 0 && file != null) {
                String name = fsv.getSystemDisplayName(file);
                if (name == null || name.length() == 0) {
                    name = file.getName();
                }
                label.setText(name);
                label.setIcon(fsv.getSystemIcon(file));
            } else if (column == 1 && value instanceof Date) {
                label.setText(dateFormat.format((Date) value));
            } else if (column == 2) {
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                if (value instanceof Long) {
                    label.setText(ASUtil.strFileSize((Long) value));
                } else {
                    label.setText("--");
                }
            } else if (column == 3) {
                label.setText(value != null ? value.toString() : "");
            } else {
                label.setText(value != null ? value.toString() : "");
            }
            return label;
        }
    }

    /**
     * Holds the sorted listing produced by navigateTo; model rows index directly into files, and
     * view rows must be converted first.
     */
    private final class FileTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] columns = {"Name", "Date Modified", "Size", "Kind"};
        private List<File> files = new ArrayList<>();

        void setFiles(List<File> files) {
            // A null list is replaced with an empty one, and fireTableDataChanged makes the table
            // and its sorter reload every row.
            this.files = files != null ? files : new ArrayList<File>();
            fireTableDataChanged();
        }

        File getFileAt(int row) {
            // Out-of-range rows return null instead of throwing, which lets callers pass converted
            // indices without checking bounds.
            if (row < 0 || row >= files.size()) {
                return null;
            }
            return files.get(row);
        }

        @Override
        public int getRowCount() {
            return files.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 1) {
                return Date.class;
            }
            if (columnIndex == 2) {
                return Long.class;
            }
            return Object.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            File f = files.get(rowIndex);
            switch (columnIndex) {
            case 0:
                return f;
            case 1:
                // The date is read from lastModified each time the cell is rendered, not stored
                // with the row.
                return new Date(f.lastModified());
            case 2:
                // Returns a Long only for regular files, so the renderer shows "--" for everything
                // else.
                return f.isFile() ? Long.valueOf(f.length()) : null;
            case 3:
                return fsv.getSystemTypeDescription(f);
            default:
                return null;
            }
        }
    }
}
