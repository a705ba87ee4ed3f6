package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.common.ASView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import net.iharder.dnd.FileDrop;

public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface, ListSelectionListener {

	public ASViewButton b_storage;
    public ASViewButton b_titles;
    public ASViewButton b_media;
    public ASViewButton b_download;
    public ASViewButton b_upload;
    public ASViewButton b_transfer;
    public ASViewButton b_publish;
    public ASViewButton b_render;
	
	ASVaultPanel p_vault;

	
	ASPanel p_from;
    ASLabel l_from;
    ASPartyComboBoxModel cbm_source;
    ASComboBox cb_source;
    ASButton b_reload_parties;
    ASButton b_initiate_import;
	ASPanel p_source_browser_container; // Contains browser
	ASPanel p_source_import_container; // Import button bar and drop/list area
	ASLabel l_drop_label; // Drop hint label
	ASLabel l_import_title;
	ASPanel p_drop_label;
	ASPanel p_source_import_buttonbar;
	ASButton b_remove_imported;
	ASButton b_leave_import_mode;
	ASCheckBox cb_one_job_per_file;
	ASCheckBox cb_clear_imported_on_submit;
	ASList<ASFile> l_source_imported;
	private ASSubmitButton b_submit;
	private ASCheckBox cb_append;
	ASButton b_settings;
	

	ASButton b_flip_parties;

	
	ASButton b_show_submit_json;

	
	ASScrollPane sp_destination_search;
	ASLabel l_destination_title;
	ASPanel p_destination_browser_container;
	ASPanel p_destination_filelist;
	ASTextPane tp_destination_paths;
	ASScrollPane sp_destination_paths;

	public static String _publish_guidelines_html = null;

	
	ASTabbedPane tp_publish;
	
	ASPanel p_publish_entries;
	
	ASTextPane tp_publish_guidlines;

    
    private class ASSubmitButton extends ASButton {
	    private static final long serialVersionUID = -332912755261686902L;

	    public ASSubmitButton() {
	        super(ASGUI.getMatIcon("keyboard_arrow_right", 32));
	        ASGUI.setComponentDimensions(this, 32, 32);
	        this.setBackground(ASGUI.COLOR_BACKGROUND);
	        this.setMargin(new Insets(0, 0, 0, 0));
	        this.setBorderPainted(true);
	        this.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_SHADED));
	        this.setTransparentBackground(false);
	    }

	    @Override
	    public void setEnabled(boolean b) {
	        super.setEnabled(b);
	        this.setBackground(this.isEnabled() ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_SUCCESS_BG);
	        this.setBackgroundHovered(this.isEnabled() ? ASGUI.COLOR_SUCCESS_HOVER : ASGUI.COLOR_SUCCESS_BG);
	    }
	}

    private boolean isViewButtonVisible(ASViewButton b) {
        if (ASCommon.getWorkspace() == null) {
            return false;
        }
        if (b == b_storage) {
            if (ASCommon.standardRole() && ASCommon.getWorkspace().getShareCount() <= 0) {
                return false;
            } else {
                return true;
            }
        } else if (b == b_titles || b == b_media) {
            if (!ASCommon.standardRole() && ASCommon.getWorkspace().vaultEnabled()) {
                return true;
            } else {
                return false;
            }
        } else if (b == b_download || b == b_upload) {
        	return true;
        } else if (b == b_transfer) {
            return ASCommon.getWorkspace().transferEnabled();
        } else if (b == b_render) {
            return ASCommon.getWorkspace().computeEnabled();
        } else if (b == b_publish) {
            return ASCommon.getWorkspace().publishEnabled();
        } else {
            return true;
        }
    }

    private void updateDownloadUploadButtonVisibility() {
        if (ASCommon.standardRole() || p_viewbuttons == null ) {
            return;
        }
        int width = p_viewbuttons.getWidth();
        boolean changed = false;
        // Download and upload buttons are only shown when the button bar is wide enough
        if (b_download != null) {
            boolean show_download = isViewButtonVisible(b_download)
                    && 560 <= width;
            if (b_download.isVisible() != show_download) {
                b_download.setVisible(show_download);
                changed = true;
            }
        }
        if (b_upload != null) {
            boolean show_upload = isViewButtonVisible(b_upload) && 700 <= width;
            if (b_upload.isVisible() != show_upload) {
                b_upload.setVisible(show_upload);
                changed = true;
            }
        }
        if (changed) {
            p_viewbuttons.revalidate();
            p_viewbuttons.repaint();
        }
    }

	
	private ASPanel createSourcePanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon);
        c.weightx = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add(this.createFromPanel(), c);

        c.weighty = 100;
        p.add(this.p_source_browser_container = new ASPanel(new GridBagLayout()), c);

        c.weighty = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(this.createSourceImportPanel(), c);
        this.p_source_import_container.setVisible(false);
        return p;
    }
	

	public ASVaultPanel getVaultPanel() {
		return this.p_vault;
	}

	
	private ASPanel createFromPanel() {
        this.p_from = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(5, 10, 5, 10);
        this.p_from.add(this.l_from = new ASLabel("From:", ASGUI.COLOR_TEXT_INACTIVE), c);
        c.weightx = 100;

        c.insets = new Insets(5, 1, 5, 1);

        this.p_from.add(this.cb_source = new ASComboBox(cbm_source = new ASPartyComboBoxModel()), c);
        this.cb_source.setRenderer(new ASPartyCombBoxRenderer());
        this.cb_source.addItemListener(this);
        this.cb_source.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!cb_source.isEnabled()) {
                    ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                            "Local file(s) are imported, please clear list and then first!");
                }
            }
        });
        ASGUI.setComponentDimensions(cb_source, cb_source.getPreferredSize().width, 30);
        c.weightx = 1;
        c.insets = new Insets(10, 1, 10, 1);
        this.p_from.add(this.b_reload_parties = new ASButton(ASGUI.getSpinnerIcon()), c);
        this.b_reload_parties.setRolloverIcon(ASGUI.getMatIconHover("refresh"));
        this.b_reload_parties.addActionListener(this);
        this.b_reload_parties.setTransparentBackground(true);
        ASGUI.setComponentDimensions(this.b_reload_parties, 25, 25);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 1, 10, 10);
        this.p_from.add(this.b_initiate_import = new ASButton(ASGUI.getMatIcon("input")), c);
        this.b_initiate_import.setRolloverIcon(ASGUI.getMatIconHover("input"));
        this.b_initiate_import.addActionListener(this);
        this.b_initiate_import.setTransparentBackground(true);
        this.b_initiate_import
                .setToolTipText("Import file list, can also be initiated by drag-n-dropping files on ixtaro.");
        ASGUI.setComponentDimensions(this.b_initiate_import, 25, 25);
        this.p_from.setVisible(false);
        return this.p_from;
    }

    private ASPanel createSourceImportPanel() {
        this.p_source_import_container = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(0, 1, 0, 1);
        c.weightx = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.p_drop_label = new ASPanel(new GridBagLayout());
        this.p_drop_label.setOpaque(false);
        GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.weightx = 50;
        this.p_drop_label.add(new ASLabel(), c2);
        c2.weightx = 1;
        this.p_drop_label.add(this.l_drop_label = new ASLabel("", ASGUI.getIxtaroIcon("dragndrop_s")), c2);
        this.l_drop_label.setOpaque(true);
        this.l_drop_label.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
        this.l_drop_label.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
        c2.weightx = 50;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        this.p_drop_label.add(new ASLabel(), c2);

        this.p_source_import_buttonbar = new ASPanel(new GridBagLayout());
        GridBagConstraints c_buttonbar = ASGUI.createDefaultGridbagconstraints();
        c_buttonbar.gridheight = GridBagConstraints.REMAINDER;
        c_buttonbar.weightx = 100;
        this.p_source_import_buttonbar.add(this.l_import_title = new ASLabel(), c_buttonbar);
        c_buttonbar.weightx = 1;
        this.p_source_import_buttonbar
                .add(this.b_remove_imported = new ASButton(1, "Clear",
                        ASGUI.getMatIcon("clear", 14), ASGUI.COLOR_ERROR_BG), c_buttonbar);
        this.b_remove_imported.addActionListener(this);
        ASGUI.setComponentDimensions(this.b_remove_imported, 90, 24);
        this.p_source_import_buttonbar.add(this.cb_one_job_per_file = new ASCheckBox("One job per file",
                ASCommon.getUser().getBoolSetting("one-job-per-file", false)), c_buttonbar);
        this.cb_one_job_per_file.setToolTipText("Instead of creating on job with each file as a task, create a job for each file.");
        this.cb_one_job_per_file.addActionListener(this);
        this.p_source_import_buttonbar.add(this.cb_clear_imported_on_submit = new ASCheckBox("Clear on submit", true), c_buttonbar);
        this.cb_clear_imported_on_submit.addActionListener(this);
        c_buttonbar.gridwidth = GridBagConstraints.REMAINDER;
        this.p_source_import_buttonbar
                .add(this.b_leave_import_mode = new ASButton(ASGUI.getMatIcon("close", 14)), c_buttonbar);
        this.b_leave_import_mode.addActionListener(this);
        this.b_leave_import_mode.setTransparentBackground(true);
        ASGUI.setComponentDimensions(this.b_leave_import_mode, 24, 24);

        c.weighty = 1;
        this.p_source_import_container.add(this.p_source_import_buttonbar, c);

        ASPanel p_source_import_container_inner = new ASPanel(new GridBagLayout());
        p_source_import_container_inner.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
        p_source_import_container_inner.setOpaque(true);
        p_source_import_container_inner.setBorder(
                BorderFactory.createDashedBorder(ASGUI.COLOR_TEXT_DISABLED, 10, 10));
        c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.weighty = 100;
        c2.weightx = 100;
        p_source_import_container_inner.add(this.p_drop_label, c2);
        p_source_import_container_inner
                .add(new ASScrollPane(this.l_source_imported = new ASList<ASFile>(new DefaultListModel<ASFile>()), 20, 30), c2);
        this.l_source_imported.addListSelectionListener(this);
        this.l_source_imported.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.l_source_imported.setCellRenderer(new ListCellRenderer<ASFile>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends ASFile> list, ASFile value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                ASLabel result;
                if (value.path_abs != null) {
                    result = new ASLabel(value.path_abs);
                } else {
                    result = new ASLabel(value.toStringHR(false));
                }
                if (isSelected) {
                    result.setOpaque(true);
                    result.setBackground(ASGUI.COLOR_SELECTED);
                }
                ASGUI.setComponentFont(result, ASGUI.getFontName(1), Font.PLAIN, 0);
                return result;
            }
        });
        this.l_source_imported.setVisible(false);
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weighty = 100;
        this.p_source_import_container.add(p_source_import_container_inner, c);
        this.p_source_import_container.setForeground(ASGUI.COLOR_TEXT_DISABLED);

        new FileDrop(this.p_source_import_container, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
            public void filesDropped(final File[] files) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (files.length == 0) {
                            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files to import!");
                            return;
						}
                        ArrayList<ASFile> result = new ArrayList<ASFile>();
                        for (File file : files) {
                            result.add(new ASFile(file));
                        }
                        ASWorkView.this.importFiles(result, true);
                    }
                });
            }
        });
        return this.p_source_import_container;
    }

    private ASPanel createMiddlePanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        c.weighty = 49;
        p.add(new ASLabel(), c);
        c.insets.top = 40;
        c.weighty = 1;
        p.add(this.b_flip_parties = new ASButton(ASGUI.getMatIcon("swap_horiz")), c);
        this.b_flip_parties.setDisabledIcon(ASGUI.getMatIconDisable("swap_horiz"));
        this.b_flip_parties.setToolTipText("Flip to and from - source and destination.");
        this.b_flip_parties.setEnabled(false);
        this.b_flip_parties.addActionListener(this);
        this.b_flip_parties.setTransparentBackground(true);
        ASGUI.setComponentDimensions(this.b_flip_parties, 25, 25);

        c.weighty = 1;
        c.insets.top = 1;
        p.add(new ASLabel(), c);
        c.weighty = 2;
        p.add(this.b_submit = new ASSubmitButton(), c);
        this.b_submit.setMargin(new Insets(1, 1, 1, 1));
        ASGUI.setComponentDimensions(this.b_submit, 42, 42);
        // Explain why submit is not possible when the disabled button is clicked
        this.b_submit.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!ASWorkView.this.b_submit.isEnabled()) {
                    String message = null;
                    if (getMode() == 6) {
                        message = "Please drag-n-drop files to publish on ixtaro and enter all required input on right hand side to conclude publish and start upload!";
                    } else if (ASWorkView.this.getSelectedFiles().size() == 0) {
                        message = "Please select source file(s)!";
                    } else {
                        String s = 1 < ASWorkView.this.getSelectedFiles().size() ? "s" : "";
                        if (ASWorkView.this.getMode() == 3) {
                            message = "Please select were to download file" + s + "!";
                        } else if (ASWorkView.this.getMode() == 4) {
                            message = "Please select were to upload file" + s + "!";
                        } else if (ASWorkView.this.getMode() == 5) {
                            message = "Please select destination and the folder for file" + s + "!";
                        }
                    }
                    if (message != null) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), message,
                                "Submit not ready yet", 2, true);
                    }
                }
            }
        });
        b_submit.addActionListener(this);
        c.insets = new Insets(1, 2, 1, 2);
        p.add(cb_append = new ASCheckBox(ASGUI.getMatIcon("playlist_add", ASCommon.getUser().getBoolSetting("job-append", false) ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_TEXT_DISABLED, 20)), c);
        cb_append.setToolTipText("Append to existing daily sync job if possible. If checked, and an existing sync job exists for the same day, append to that job instead of creating a new one.");
        cb_append.addActionListener(this);
        cb_append.setMargin(new Insets(1, 12, 1, 1));
        c.weighty = 1;
        if (ASCommon.adminRole() ||ASCommon.employeeRole()) {
            p.add(b_show_submit_json = new ASButton("JSON", ASGUI.COLOR_TEXT_INACTIVE), c);
            b_show_submit_json.setTransparentBackground(true);
            b_show_submit_json.setMargin(new Insets(1, 1, 1, 1));
            b_show_submit_json.setBorder(null);
            b_show_submit_json.addActionListener(this);
            ASGUI.setComponentDimensions(this.b_show_submit_json, 30, 16);
            ASGUI.setComponentFont(this.b_show_submit_json, null, -1, -2);
        } else {
            p.add(new ASLabel(), c);
        }
        c.weighty = 2;
        p.add(b_settings = new ASButton(ASGUI.getMatIcon("settings", 16), ASGUI.COLOR_ACTIVE), c);
        b_settings.setTransparentBackground(true);
        b_settings.addActionListener(this);
        c.weighty = 49;
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(new ASLabel(), c);
        return p;
    }

    private ASPanel createRightSubPanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        p.add(this.createToPanel(), c);
        p.add(this.createDestinationSelectModePanel(), c);
        c.insets = new Insets(5, 5, 1, 1);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add(this.l_destination_title = new ASLabel(), c);
        this.l_destination_title.setVisible(false);
        this.l_destination_title.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
        c.insets = new Insets(10, 10, 10, 1);

        c.insets = new Insets(13, 3, 3, 3);
        c.weighty = 1000;
        p.add(this.p_destination_browser_container = new ASPanel(new GridBagLayout()), c);
        GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.weighty = 100;
        c2.weightx = 100;
        this.p_destination_browser_container.add(new ASLabel(), c2);

        p.add(this.sp_destination_paths = new ASScrollPane(this.p_destination_filelist = this.createDestinationPathsPanel(), 20, 30), c);
        ASGUI.setComponentFont(this.tp_destination_paths, ASGUI.getFontName(1), Font.PLAIN, -1);
        this.tp_destination_paths.setMargin(new Insets(3, 3, 3, 3));
        this.sp_destination_paths.setOpaque(false);
        this.sp_destination_paths.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        p.add(this.tp_publish = createPublishPane(), c);
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(this.sp_destination_search = this.createDestinationSearchList(), c);
        return p;
    }

    protected ASPanel createDestinationPathsPanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.weightx = 100;
        c.weighty = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add(this.tp_destination_paths = new ASTextPane(), c);
        return p;
    }
	
    
    protected ASTabbedPane createPublishPane() {
        this.tp_publish = new ASTabbedPane();
        this.p_publish_entries = new ASPanel(new GridBagLayout());
		ASScrollPane sp_publish_entries = new ASScrollPane(this.p_publish_entries, 20, 31);

        sp_publish_entries.setOpaque(false);
        this.tp_publish.addTab("Versions", ASGUI.getMatIcon("present_to_all", 14), sp_publish_entries);
        ASScrollPane sp_publish_guidelines = new ASScrollPane(this.tp_publish_guidlines = new ASTextPane());
        this.tp_publish_guidlines.setMargin(new Insets(5, 5, 5, 5));
        this.tp_publish_guidlines.setContentType("text/html");
        this.tp_publish_guidlines.setEditable(false);
        this.tp_publish_guidlines.setOpaque(true);
        this.tp_publish_guidlines.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
        if (_publish_guidelines_html != null) {
            this.tp_publish_guidlines.setForeground(ASGUI.COLOR_TEXT);
            this.tp_publish_guidlines.setText(_publish_guidelines_html);
        } else {
            this.tp_publish_guidlines.setForeground(ASGUI.COLOR_TEXT_INACTIVE);
            this.tp_publish_guidlines.setText("<html><i>No files added to publish yet...</i></html>");
        }
        sp_publish_guidelines.setVisible(false);
        this.tp_publish.addTab("Guidelines", ASGUI.getMatIcon("help_outline", 14), sp_publish_guidelines);
        this.tp_publish.setSelectedIndex(1);
        return this.tp_publish;
    }

}
