package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASObjectGetter;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.ASPartyEmpty;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.common.ASView;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

/**
 * 
 * Pane to upload and download files.
 * 
 * 
 */
public class ASWorkView extends ASView implements ItemListener, ASFileBrowserInterface,
		ListSelectionListener {

	public ASViewButton b_download;
	public ASViewButton b_upload;

	ASVaultPanel p_vault;

	ASSplitPane sp_browser;

	ASPartyComboBoxModel cbm_source;
	ASButton b_reload_parties;
	ASList<ASFile> l_source_imported;
	public ASFileBrowserPanel bp_source;

	// 0 = browse source files, otherwise use the imported file list
	int source_mode = 0;
	ASButton b_flip_parties;

	ASPartyComboBoxModel cbm_destination;
	ASComboBox cb_destination;
	boolean dest_search_mode = false;
	public ASFileBrowserPanel bp_destination;

	ASScrollPane sp_compute;

	ASList<ASFile> l_compute_files;
	ASButton b_remove_compute_files;
	ASComboBox<String> cb_compute_engines;
	ASLabel l_select_engine;
	ASLabel l_parsing_compute_input;
	JCheckBox cb_parse_input;
	ASPanel p_compute_custom_parameters;
	ASPanel p_compute_range;
	ASComboBox<String> cb_compute_input_conversion;
	JRadioButton rb_compute_single;
	JRadioButton rb_compute_split;
	JTextField tf_compute_range;
	JTextField tf_compute_range_high_prio;
	ASPanel p_compute_range_input;
	ASPanel p_compute_range_high_input;
	ASPanel p_compute_profiles;
	ASComboBox<JSONObject> cb_compute_profiles;
	ASTextArea ta_compute_profile_arguments;
	ASJobEditPanel jep;
	ASScrollPane sp_settings;
	ASPanel p_footer;
	ASPanel p_switch_to_dialog;
	ASButton b_cancel_submit;
	ASButton b_settings_footer;
	public ASButton b_show_submit_json_lower;
	public ASButton b_submit_lower;
	Date date_failsafe_reload_parties;
	ArrayList<JSONObject> new_sources;
	ArrayList<JSONObject> new_destinations;

	private ASPanel createComputeInputPanel() {
		ASPanel p_content_inputs = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 10, 5, 10);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.weighty = 1.0;
		c.gridheight = 1;

		cb_parse_input = new ASCheckBox("Parse input for dependencies", false);
		p_content_inputs.add(cb_parse_input, c);
		cb_parse_input.setVisible(false); // Note temp hide

		cb_compute_engines = new ASComboBox(new DefaultComboBoxModel());
		cb_compute_engines.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -2101217340379200537L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				ASPanel result = new ASPanel(new GridBagLayout());
				if (value != null) {
					JSONObject engine = (JSONObject) value;
					GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
					c.insets = new Insets(5, 10, 5, 5);

					result.setOpaque(true);
					result.setBackground(ASGUI.COLOR_BACKGROUND);

					c.gridheight = GridBagConstraints.REMAINDER;
					c.weighty = 100;
					ASLabel l;
					result.add(l = new ASLabel(ASUtil.jsonGetString(engine, "code")), c);
					ASGUI.setComponentFont(l, null, 1, 2);
					c.weightx = 100;
					result.add(new ASLabel(), c);
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.weightx = 1;
					result.add(
							l = new ASLabel(ASUtil.jsonGetString(engine, "description"), ASGUI.COLOR_TEXT_DISABLED), c);
					ASGUI.setComponentFont(l, null, 2, -1);
				}
				return result;
			}
		});
		cb_compute_engines.addItemListener(this);
		ASGUI.setComponentFont(cb_compute_engines, ASGUI.getFontName(1), 1, 3);
		cb_compute_engines.setOpaque(false);
		p_content_inputs.add(ASGUI.createFormPanel(l_select_engine = new ASLabel("Select engine:"), cb_compute_engines,
				Integer.MAX_VALUE), c);

		// Temp hide:
		l_parsing_compute_input = new ASLabel();
		l_parsing_compute_input.setVisible(false);
		p_content_inputs.add(l_parsing_compute_input, c);

		p_compute_custom_parameters = new ASPanel(new GridBagLayout());
		p_compute_custom_parameters.setVisible(false);
		p_content_inputs.add(p_compute_custom_parameters, c);

		p_compute_range = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		cb_compute_input_conversion = new ASComboBox(new String[] { "auto", "always", "platform", "never" });
		cb_compute_input_conversion.setToolTipText("<html>" + "<ul>" + "\t<li><code>auto</code> (default); "
				+ "If local mapped share paths is configured: <code>always</code>, "
				+ "or if different operating system: <code>platform</code>.</li>" + "   "
				+ "<li><code>always</code>; Convert input files if not a binary format.</li>"
				+ "   <li><code>platform</code>; Convert input file when switching operating system platform only."
				+ "</li>" + "   <li><code>never</code>; Do not touch input file(s).</li>" + "</ul></html>");
		cb_compute_input_conversion.addItemListener(this);
		cb_compute_input_conversion.setOpaque(false);
		p_compute_range.add(ASGUI.createFormPanel("Input file path conversion:", cb_compute_input_conversion), c2);

		p_compute_range.add(ASGUI.createFormPanel("Split mode:"), c2);
		ButtonGroup bg_enable_range = new ButtonGroup();
		rb_compute_single = new ASRadioButton("Single task");
		rb_compute_single.setToolTipText("Compute file on one node without specifying a frame range -"
				+ " no split into ranges.");
		bg_enable_range.add(rb_compute_single);
		rb_compute_single.addActionListener(this);
		p_compute_range.add(rb_compute_single, c2);
		rb_compute_split = new ASRadioButton("Split into buckets and distribute across render nodes");
		rb_compute_split.setToolTipText("Compute only the items/frames specified. "
				+ "Examples: '1001' - one frame, '1001-1010' - a range, '1001 1010-1020' - a single frame and a range.");
		rb_compute_split.setSelected(true);
		bg_enable_range.add(rb_compute_split);
		rb_compute_split.addActionListener(this);
		p_compute_range.add(rb_compute_split, c2);
		tf_compute_range = new ASTextField(getEngineSetting("default_range", "1001-1100"));
		tf_compute_range.setToolTipText("On the forms '<start>-<end>', '<frame1> <frame2> ..', "
				+ "'<start>-<end>x<by>', or combination hereof.");
		p_compute_range.add(p_compute_range_input = ASGUI.createFormPanel("Frame range:", tf_compute_range,
				Integer.MAX_VALUE), c2);
		tf_compute_range_high_prio = new ASTextField("");
		tf_compute_range_high_prio
				.setToolTipText("Choose which frames to process before frames above - will be given task priority 500.");
		c2.gridheight = GridBagConstraints.REMAINDER;
		p_compute_range.add(p_compute_range_high_input = ASGUI.createFormPanel("High prio frame range:",
				tf_compute_range_high_prio, Integer.MAX_VALUE), c2);
		p_content_inputs.add(p_compute_range, c);
		p_compute_range.setVisible(false);

		p_compute_profiles = new ASPanel(new GridBagLayout());
		c2 = ASGUI.createDefaultGridbagconstraints();
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		cb_compute_profiles = new ASComboBox(new DefaultComboBoxModel());
		cb_compute_profiles.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -2101217340379200537L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JSONObject profile = (JSONObject) value;
				ASPanel result = new ASPanel(new GridBagLayout());

				GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
				c.insets = new Insets(5, 5, 5, 5);

				result.setOpaque(true);
				result.setBackground(ASGUI.COLOR_BACKGROUND);

				c.gridheight = GridBagConstraints.REMAINDER;
				c.weighty = 100;
				ASLabel l;
				result.add(l = new ASLabel(ASUtil.jsonGetString(profile, "name")), c);
				ASGUI.setComponentFont(l, null, 1, 1);
				c.weightx = 100;
				result.add(new ASLabel(), c);
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 1;
				result.add(l = new ASLabel(ASUtil.jsonGetString(profile, "description"), ASGUI.COLOR_TEXT_DISABLED), c);
				ASGUI.setComponentFont(l, null, 2, -1);
				return result;
			}
		});
		cb_compute_profiles.setToolTipText("Choose the transcode profile");
		cb_compute_profiles.addItemListener(this);
		cb_compute_profiles.setOpaque(false);
		p_compute_profiles.add(ASGUI.createFormPanel("Profile:", cb_compute_profiles, Integer.MAX_VALUE), c2);
		p_compute_profiles.add(ASGUI.createFormPanel("Arguments:", ta_compute_profile_arguments = new ASTextArea(),
				Integer.MAX_VALUE), c2);
		ta_compute_profile_arguments.setRows(3);
		ta_compute_profile_arguments.setWrapStyleWord(true);
		ta_compute_profile_arguments.setLineWrap(true);
		ASGUI.setComponentFont(ta_compute_profile_arguments, ASGUI.getFontName(1), -1, -1);
		ta_compute_profile_arguments.setEditable(false);
		ta_compute_profile_arguments.setVisible(false);
		ta_compute_profile_arguments.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE);
		ASGUI.setComponentDimensions(ta_compute_profile_arguments, 500,
				(int) ta_compute_profile_arguments.getPreferredSize().height);
		p_content_inputs.add(p_compute_profiles, c);
		p_compute_profiles.setVisible(false);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p_content_inputs.add(new ASLabel(), c);

		return p_content_inputs;
	}

	private ASJobEditPanel createSettingsPanel() {
		ASCommon.debug(new StringBuilder("createSettingsPanel() getMode(): ").append(getMode()).toString());
		if (getMode() != 7) {
			jep = new ASJobEditPanel(ASWindow.getWindow(), null, false, false, new ASObjectGetter() {
				public Object get() {
					return ASCommon.ENGINE_BUILTIN_TRANSFER;
				}
			}, true);
		} else {
			jep = new ASJobEditPanel(ASWindow.getWindow(), null, true, false, new ASObjectGetter() {
				public Object get() {
					return getEngineName();
				}
			}, true);
		}
		return jep;
	}

	private ASPanel createFooterPanel() {
		p_footer = new ASPanel(new GridBagLayout());
		p_footer.setOpaque(true);
		p_footer.setBackground(ASGUI.COLOR_BACKGROUND);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 5, 3, 5);
		c.weightx = 1;

		p_footer.add(b_cancel_submit = new ASButton("Cancel", ASGUI.getMatIcon("close"), ASGUI.COLOR_CANCEL), c);
		b_cancel_submit.addActionListener(this);
		b_cancel_submit.setVisible(false);

		c.weightx = 50;
		p_footer.add(new ASLabel(), c);

		c.weightx = 1;
		ASLabel l;
		p_footer.add(p_switch_to_dialog = ASGUI.createFormPanel(
				l = new ASLabel(
						"<html><a style='color: rgb(88, 88, 88);' href='#'>Switch to dialog submitter</a></html>",
						ASGUI.getMatIcon("web_asset", ASGUI.COLOR_TEXT_SUBTLE)),
				new ASLabel()), c);
		l.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				b_settings_footer.doClick();
				ASCommon.getUser().setSetting("submitter-mode", 0);
				// Re-enter download or upload mode so the dialog submitter takes over
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (getMode() == 3) {
							b_download.setEnabled(true);
							ASWindow.getWorkView().b_download.doClick();
						} else if (getMode() == 4) {
							b_upload.setEnabled(true);
							ASWindow.getWorkView().b_upload.doClick();
						}
					}
				});
			}
		});
		p_switch_to_dialog.setVisible(false);

		c.weightx = 50;
		p_footer.add(new ASLabel(), c);

		c.weightx = 1;
		p_footer.add(b_settings_footer = new ASButton("Settings", ASGUI.getMatIcon("settings", 16), ASGUI.COLOR_ACTION),
				c);
		b_settings_footer.addActionListener(this);
		b_settings_footer.setTransparentBackground(false);
		ASGUI.setComponentDimensions(b_settings_footer, 150, 25);

		c.insets.right = 10;
		p_footer.add(b_show_submit_json_lower = new ASButton("JSON"), c);
		b_show_submit_json_lower.setTransparentBackground(true);
		b_show_submit_json_lower.setForeground(ASGUI.COLOR_ACTION);
		b_show_submit_json_lower.setBorder(null);
		b_show_submit_json_lower.addActionListener(this);
		b_show_submit_json_lower.setVisible(false);

		c.insets.right = 2;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_footer.add(b_submit_lower = new ASButton("Submit"), c);
		b_submit_lower.setVisible(false);
		b_submit_lower.setBackground(ASGUI.COLOR_SUCCESS);
		b_submit_lower.setBackgroundHovered(ASGUI.COLOR_SUCCESS_HOVER);
		b_submit_lower.addActionListener(this);
		b_submit_lower.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!b_submit_lower.isEnabled()) {
					if (l_compute_files.getModel().getSize() == 0) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"Please drag and drop the file to render on ixtaro!");
					} else {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"Please select which engine to use and frame range!");
					}
				}
			}
		});
		ASGUI.setComponentDimensions(b_submit_lower, 180, (int) b_submit_lower.getPreferredSize().height);

		return p_footer;
	}

	@Override
	public void whatToFetch(JSONObject result) {
		if (doReloadSources()) {
			result.put("sources", true);
			result.put("destinations", true);
		}
	}

	@Override
	public void onClientData(JSONObject gui_data) {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug(new StringBuilder("ASWorkView::onClientData(..) date_failsafe_reload_data: ")
					.append(date_failsafe_reload_parties).toString());
		}
		if (gui_data.containsKey("sources") && date_failsafe_reload_parties == null) {
			if (ASCommon.isThreadDEBUG()) {
				ASCommon.debug(new StringBuilder("{").append(Thread.currentThread().getName())
						.append("} ASWorkView::onClientData::update_lock; Aquire.").toString());
			}
			try {
				synchronized (update_lock) {
					if (ASCommon.isThreadDEBUG()) {
						ASCommon.debug(new StringBuilder("{").append(Thread.currentThread().getName())
								.append("} ASWorkView::onClientData::update_lock; Got.").toString());
					}
					new_sources = (ArrayList) gui_data.get("sources");
					new_destinations = (ArrayList) gui_data.get("destinations");
					date_failsafe_reload_parties = ASUtil.future(120);
				}
			} finally {
				if (ASCommon.isThreadDEBUG()) {
					ASCommon.debug(new StringBuilder("{").append(Thread.currentThread().getName())
							.append("} ASWorkView::onClientData::update_lock; Released.").toString());
				}
			}
			if (!isMinimized()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b_reload_parties.setIcon(ASGUI.getMatIcon("refresh"));
						b_flip_parties.setEnabled(true);
						updateViewPanel();
					}
				});
			}
		}
		if ((this.mode == 1 || this.mode == 2) && p_vault != null) {
			p_vault.heartbeat();
		}
	}

	@Override
	public void heartbeat() {
		if (bp_source != null)
			bp_source.heartbeat();
		if (bp_destination != null)
			bp_destination.heartbeat();
	}

	@Override
	public void setMode(int mode, boolean on_init) {
		ASCommon.debug(new StringBuilder("ASWorkView::setMode(").append(mode).append(",").append(on_init)
				.append("); current: ").append(getMode()).toString(), true);

		if (mode == 6 && !ASCommon.getWorkspace().publishEnabled()) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(),
					new StringBuilder("Publish is disabled @ workspace ")
							.append(ASCommon.getWorkspace().getName()).append("!").toString(),
					"Publish");
			return;
		}

		prev_mode = getMode();
		this.mode = mode;

		// Pick the source mode that fits the new mode
		int new_source_mode = source_mode;
		if (getMode() != 6 && getMode() != 7) {
			if (source_mode == 1 || getMode() == 3 || getMode() == 5) {
				new_source_mode = 0;
			}
		} else {
			new_source_mode = 1;
		}
		if (new_source_mode != source_mode) {
			setSourceMode(new_source_mode);
		}

		if (getMode() != 7) {
			cbm_source.removeAllElements();
			cbm_destination.removeAllElements();
			if (sp_compute.isEnabled()) {
				sp_browser.setEnabled(true);
				sp_compute.setEnabled(false);
			}
		} else {
			b_remove_compute_files.doClick();
			sp_browser.setEnabled(false);
			sp_compute.setEnabled(true);
			sp_settings.setEnabled(false);
		}
		dest_search_mode = false;

		updateViewPanel();

		ASCommon.getWorkspace().setSetting("browse-mode", String.valueOf(getMode()));

		if (ASCommon.getWorkspace().hasSetting("submit-mode")) {
			ASCommon.getWorkspace().removeSetting("submit-mode");
		}

		if (getMode() != 7) {
			b_reload_parties.doClick();
		}

		// Maximize
		if (isMinimized() && !on_init) {
			b_maximize.doClick();
			ASWindow.getWindow().restoreSplitRatio();
		}

		if (p_vault != null) {
			p_vault.workModeSet(mode);
		}
		if (isMinimized()) {
			b_maximize.doClick();
		}
	}

	void setSourceMode(int source_mode) {
		ASCommon.debug(
				new StringBuilder("ASWorkView::setSourceMode(").append(source_mode).append("); current: ").append(this.source_mode).toString());
		this.source_mode = source_mode;
		ASCommon.getWorkspace().setSetting("source_mode", String.valueOf(this.source_mode));
	}

	public ASParty getSourceParty() {
		return (ASParty) cbm_source.getSelectedItem();
	}

	public ArrayList<ASFile> getSelectedFiles() {
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		if (source_mode != 0) {
			DefaultListModel<ASFile> lm = (DefaultListModel) l_source_imported.getModel();
			for (int idx = 0; idx < lm.getSize(); idx++) {
				result.add(lm.getElementAt(idx));
			}
			return result;
		} else {
			if (bp_source != null)
				result = bp_source.getResult();
		}
		return result;
	}

	public ASParty getDestinationParty() {
		ASParty retval = null;
		if (cb_destination.getSelectedItem() != null)
			retval = (ASParty) ((ASPartyComboBoxModel) cb_destination.getModel()).getSelectedItem();
		if (retval != null && retval instanceof ASPartyEmpty)
			retval = null;
		return retval;
	}

	public ArrayList<ASParty> getDestinationParties(boolean validate) {
		ArrayList<ASParty> result = new ArrayList<ASParty>();

		ASParty party_destination = getDestinationParty();
		if (party_destination != null) {
			result.add(party_destination);
		}

		return result;
	}
}
