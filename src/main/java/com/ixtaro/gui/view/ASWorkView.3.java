package com.ixtaro.gui.view;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.view.common.ASView;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.iharder.dnd.FileDrop;

/**
 * View showing all information being typed in when creating/editing a job
 */
public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface, ListSelectionListener {
	
	ASPanel p_middle;

	ASLabel l_to;

	ASPartyComboBoxModel cbm_destination;

	ASComboBox cb_destination;

	ASButton b_search_destination;

	ASButton b_search_destination_clear;

	boolean dest_search_mode; 

	ASTextField tf_destination_search; 

	ASList<ASParty> l_destination_search;
	
	ASPanel p_destination_select_mode_panel; 
	
	ASRadioButton rb_mirror_paths; 

	ASRadioButton rb_browse; 
	
	
	/**
	 * Create panel with destination selection.
	 * @return Newly created ASPanel.
	 */
	private ASPanel createDestinationSelectPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints(); 
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 1000;
		c.gridheight = GridBagConstraints.REMAINDER; 
		cbm_destination = new ASPartyComboBoxModel(); 
		p.add(cb_destination = new ASComboBox(cbm_destination), c);
		cb_destination.setRenderer(new ASPartyCombBoxRenderer());
		cb_destination.addItemListener(this);
		cb_destination.addMouseListener(new MouseAdapter() {
			public void mousePressed(final MouseEvent e) {

			};
		});
		ASGUI.setComponentDimensions(cb_destination, cb_destination.getPreferredSize().width, 30);
		c.weightx = 1; 
		c.insets = new Insets(0, 2, 0, 0);
		p.add(b_search_destination = new ASButton("", ASGUI.getMatIcon("search")), c);
		b_search_destination.setTransparentBackground(true);
		b_search_destination.addActionListener(this);
		b_search_destination.setRolloverIcon(ASGUI.getMatIconHover("search"));
		ASGUI.setComponentDimensions(b_search_destination, 25, 25);
		ASGUI.setComponentFont(b_search_destination, null, 0, 0);
		b_search_destination.setToolTipText("Search destinations");
		c.weightx = 1000;
		p.add(tf_destination_search = new ASTextField(""), c);
		tf_destination_search.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				updateDestinationSearchList(); 
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				updateDestinationSearchList(); 
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				updateDestinationSearchList(); 
			}
		});
		tf_destination_search.setVisible(false);
		c.weightx = 1; 
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(b_search_destination_clear = new ASButton("", ASGUI.getMatIcon("clear")), c);
		b_search_destination_clear.setTransparentBackground(true);
		b_search_destination_clear.addActionListener(this);
		b_search_destination_clear.setRolloverIcon(ASGUI.getMatIconHover("clear"));
		ASGUI.setComponentDimensions(b_search_destination_clear, 25, 25);
		ASGUI.setComponentFont(b_search_destination_clear, null, 0, 0);
		b_search_destination_clear.setToolTipText("Exit destination search mode");
		b_search_destination_clear.setVisible(false);
		return p;   
	}
	
	/**
	 * Create scroll pane with destination search list.
	 * @return Created scroll pane, initially hidden.
	 */
	private ASScrollPane createDestinationSearchList() {
		l_destination_search = new ASList<ASParty>(); 
		l_destination_search.setCellRenderer(new ASPartyCombBoxRenderer()); 
		l_destination_search.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				if (dest_search_mode == false)
					return; 
				b_search_destination_clear.doClick(); 
				// Run later on the event dispatch thread
	    		SwingUtilities.invokeLater(new Runnable() {
	                public void run() {
	                	if (l_destination_search.getSelectedValue() == null)
	            			return; 
	            		String id = l_destination_search.getSelectedValue().id; 
	            		for (int idx = 0, count = cbm_destination.getSize(); idx < count; idx++) {
	            			ASParty party = cbm_destination.getElementAt(idx); 
	            			if (party != null && party.id != null && party.id.equalsIgnoreCase(id)) {
	            				if (ASCommon.isDEBUG())
	    	            			ASCommon.debug("Setting selected destination based on search selection: " + idx);
	            				cb_destination.setSelectedIndex(idx); 
	            				return; 
	            			}
	            		}
	                }
	            });
			}
		}); 
		ASScrollPane result = new ASScrollPane(l_destination_search, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		result.setVisible(false); 
		return result; 
	}

	/**
	 * Create the panel that contains the "To" text and destination selection
	 * combo box.
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createToPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(7, 1, 7, 10);
		// Add To label first
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.insets = new Insets(5, 10, 5, 10);
		c2.weightx = 100;
		ASPanel p_to_label = new ASPanel(new GridBagLayout());
		p_to_label.add(l_to = new ASLabel("To:", ASGUI.COLOR_TEXT_INACTIVE), c2);
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		c2.insets = new Insets(0, 0, 0, 0);
		p_to_label.add(new ASLabel(), c2);
		p.add(p_to_label, c);
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1000;
		c.insets = new Insets(7, 1, 7, 1);
		p.add(createDestinationSelectPanel(), c);
		return p;

	}

	/**
	 * Create the destination select mode panel with the initially hidden and disabled
	 * "Mirror paths" and "Browse" radio buttons.
	 * @return Created ASPanel instance.
	 */
	private ASPanel createDestinationSelectModePanel() {
		p_destination_select_mode_panel = new ASPanel(new GridBagLayout()); 
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ButtonGroup bg = new ButtonGroup(); 
		p_destination_select_mode_panel.add(rb_mirror_paths = new ASRadioButton("Mirror paths"), c); 
		rb_mirror_paths.addActionListener(this);
		rb_mirror_paths.setVisible(false);
		rb_mirror_paths.setEnabled(false);
		bg.add(rb_mirror_paths); 
		p_destination_select_mode_panel.add(rb_browse = new ASRadioButton("Browse:"), c); 
		rb_browse.addActionListener(this);
		rb_browse.setVisible(false);
		rb_browse.setEnabled(false);
		bg.add(rb_browse); 
		c.weightx = 100; 
		c.gridwidth = GridBagConstraints.REMAINDER; 
		p_destination_select_mode_panel.add(new ASLabel(), c); 
		
		return p_destination_select_mode_panel; 
	}

	
	
	
	/**
	 * Create the right panel, holding the (initially hidden) middle panel and the right sub panel.
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createRightPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2
				+ ASWindow._space_addon);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p.add(p_middle = createMiddlePanel(), c);
		p_middle.setVisible(false);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(createRightSubPanel(), c);
		return p;
	}


	// Compute file selection UI
    
    
    ASPanel p_drop_label_compute, p_compute_files_buttons, p_compute_input; 
    ASList<ASFile> l_compute_files; 
    
    ASButton b_compute_browse_input_local, b_compute_browse_input_remote, b_remove_compute_files; 
    
	/**
	 * Create the panel to contain direct computer resource "render".
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createComputePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2 + ASWindow._space_addon, 2 + ASWindow._space_addon, 2 + ASWindow._space_addon,
				2 + ASWindow._space_addon);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1; 
		p.add(createComputeFileListPanel(), c); 
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(p_compute_input = createComputeInputPanel(), c);
		p_compute_input.setVisible(false); 
		return p;
	}

	/**
	 * Create the panel with the file drop area, browse buttons and the list of files to render.
	 * 
	 * @return Created ASPanel instance.
	 */
	private ASPanel createComputeFileListPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		p.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
		// Dashed border around the drop area
		p.setBorder(BorderFactory.createDashedBorder(ASGUI.COLOR_TEXT_DISABLED, 10, 10));
		p.setOpaque(true);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints(); 
		c.gridheight = GridBagConstraints.REMAINDER; 
		c.weighty = 100; 
		c.weightx = 100; 
		// Add drop target for files to render
		p_drop_label_compute = new ASPanel(new GridBagLayout());
		new FileDrop(p_drop_label_compute, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
			public void filesDropped(final java.io.File[] files) {
				// Run later on the event dispatch thread
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (files.length == 0) {
							ASOptionPane.showMessageDialog(ASWindow.getWindow(), "No files to import!");
							return;
						}; 
						ArrayList<ASFile> result = new ArrayList<ASFile>(); 
						for (File file : files) {
							result.add(new ASFile(file));
						}
						importFiles(result, true); 
					}
				});
			}
		});
		// Subpanel to render label contents
		p_drop_label_compute.setOpaque(false); 
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints(); 
		c2.gridheight = GridBagConstraints.REMAINDER; 
		c2.weightx = 50;
		p_drop_label_compute.add(new ASLabel(), c2); 
		c2.weightx = 1;
		ASPanel p_center = new ASPanel(new GridBagLayout());
		GridBagConstraints c3 = ASGUI.createDefaultGridbagconstraints();
		c3.gridwidth = GridBagConstraints.REMAINDER;
		c3.fill = GridBagConstraints.NONE;
		c3.anchor = GridBagConstraints.CENTER;
		c3.weightx = 100;
		c3.insets.bottom = 5; 
		ASLabel l_drop = new ASLabel("Drop files to render here... ", ASGUI.getIxtaroIcon("dragndrop_s"), ASGUI.COLOR_TEXT_INACTIVE); 
		p_center.add(l_drop, c3); 
		ASLabel l_or = new ASLabel("or", ASGUI.COLOR_TEXT_INACTIVE); 
		p_center.add(l_or, c3); 
		// Button bar panel
		ASPanel p_buttons = new ASPanel();
		b_compute_browse_input_local = new ASButton("Browse " + ASUtil.getHostname(), ASGUI.getMatIcon("laptop"),
				ASGUI.COLOR_ACTION);
		b_compute_browse_input_local
				.setToolTipText("Choose file(s) to render on your local computer, will be uploaded together with dependencies before render is started.");
		b_compute_browse_input_local.addActionListener(this);
		p_buttons.add(b_compute_browse_input_local, c3);
		b_compute_browse_input_remote = new ASButton("Browse Storage", ASGUI.getMatIcon("database"), ASGUI.COLOR_IXTARO);
		b_compute_browse_input_remote.addActionListener(this);
		b_compute_browse_input_remote.setToolTipText("Choose file(s) to render on "+ASCommon.getWorkspaceName()+" storage.");
		p_buttons.add(b_compute_browse_input_remote, c3);
		c3.gridheight = GridBagConstraints.REMAINDER;
		p_center.add(p_buttons, c3);
		p_drop_label_compute.add(p_center, c2);
		// Add some weightx
		c2.weightx = 50;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_drop_label_compute.add(new ASLabel(), c2); 
		
		
		p.add(p_drop_label_compute, c); 
		l_compute_files = new ASList(new DefaultListModel()); 
		p.add(l_compute_files, c);

		l_compute_files.addListSelectionListener(this); 
		l_compute_files.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		l_compute_files.setCellRenderer(new ListCellRenderer<ASFile>() {
			@Override
			public Component getListCellRendererComponent(JList<? extends ASFile> list, ASFile value, int index,
					boolean isSelected, boolean cellHasFocus) {
				ASLabel result;
				if (value.path_abs != null) {
					result = new ASLabel(value.path_abs);
				} else {
					result = new ASLabel(value.toStringHR());
				}
				if (isSelected) {
					result.setOpaque(true);
					result.setBackground(ASGUI.COLOR_SELECTED);
				}
				ASGUI.setComponentFont(result, ASGUI.getFontName(1), 0, 0); 
				return result;
			}
		});
		l_compute_files.setVisible(false);
		// Add button panel to clear list contents
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		p_compute_files_buttons = new ASPanel(new GridBagLayout());
		p_compute_files_buttons.setOpaque(false);
		GridBagConstraints c_buttonbar = ASGUI.createDefaultGridbagconstraints();
		c_buttonbar.gridwidth = GridBagConstraints.REMAINDER;
		c_buttonbar.weighty = 100; 
		p_compute_files_buttons.add(new ASLabel(), c_buttonbar);
		c_buttonbar.weighty = 1; 
		c_buttonbar.gridheight = GridBagConstraints.REMAINDER;
		p_compute_files_buttons.add(b_remove_compute_files = new ASButton(1, "Clear", ASGUI.getMatIcon("clear", 14),
				ASGUI.COLOR_ERROR_BG), c_buttonbar);
		b_remove_compute_files.addActionListener(this);
		ASGUI.setComponentDimensions(b_remove_compute_files, 90, 24);
		p.add(p_compute_files_buttons, c);
		p_compute_files_buttons.setVisible(false);
		return p;
	}

    
    
}
