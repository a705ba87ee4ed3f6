/*
 * Builds one row of a publish form for a single task. The user picks a destination and fills in
 * the comment, status, time report and metadata fields that the work view's global flags switch
 * on. Each input's listener writes the edited value straight into the task's publish info and then
 * calls updatePanel. updatePanel counts the enabled fields, shows or hides them, colours the
 * borders and recomputes the public ready flag. When ready flips because of user input, the owning
 * work view is asked to refresh, so the constructor must build every sub-panel before its closing
 * updatePanel(false) call.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.job.task.ASTaskPanel;
import com.ixtaro.gui.view.ASWorkView;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ASPublishEntryPanel extends ASPanel implements Comparable<ASTaskPanel>, MouseListener, ActionListener {

	private static final long serialVersionUID = 6718211805993859474L;
	/**
	 * Task whose publish info (pi) is read to build the row and is changed by every field
	 * listener.
	 */
	public ASTask task;
	ASWorkView submit_view;
	ASComboBox<String> cb_ident;
	ASPanel p_comment;
	ASTextArea ta_publish_comment;
	ASPanel p_status;
	ASPanel p_time;
	ASComboBox cb_publish_time_h;
	ASComboBox cb_publish_time_m;
	ASComboBox cb_publish_status;
	JPanel p_metadata;
	ASTextArea ta_publish_metadata;
	/**
	 * True when upload is selected, or when a publish destination is chosen and every counted
	 * field is ready; it is recomputed only in updatePanel.
	 */
	public boolean ready;

	public ASPublishEntryPanel(ASTask task, ASWorkView submit_view) {
		super(new GridBagLayout());
		this.task = task;
		this.submit_view = submit_view;
		this.ready = false;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(7, 10, 7, 2);

		// Title
		File file = new File(task.source.path_abs);

		ASLabel l_local_path;
		this.add(l_local_path = new ASLabel(file.getName()), c);
		l_local_path.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(l_local_path, ASGUI.getFontName(1), Font.BOLD, -1);

		c.insets = new Insets(2, 10, 2, 2);
		this.add(ASGUI.createFormPanel("Destination:", cb_ident = new ASComboBox(), Integer.MAX_VALUE, 20, false), c);
		ASGUI.setComponentFont(cb_ident, ASGUI.getFontName(2), Font.BOLD, 3);
		cb_ident.setForeground(ASGUI.COLOR_TEXT);
		// The destination list gets at most one entry: the publish ident when publishing is
		// allowed, otherwise an "Upload to" label naming the workspace. With neither, the box
		// stays empty, so no input field is shown and the row is never ready.
		if (task.pi.can_publish) {
			cb_ident.addItem(task.pi.ident);
		} else if (task.pi.can_upload) {
			cb_ident.addItem("Upload to " + ASCommon.getWorkspace().getName());
		}
		// Changing the destination only needs a refresh, because updatePanel reads the selection
		// directly.
		cb_ident.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				updatePanel();
			}
		});
		// Comment
		this.add(p_comment = new ASPanel(new GridBagLayout()), c);
		p_comment.setOpaque(true);
		p_comment.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		ta_publish_comment = new ASTextArea();
		ta_publish_comment.setRows(2);
		ta_publish_comment.setToolTipText("Give an description of work being done for this version.");
		ASGUI.setComponentFont(ta_publish_comment, null, Font.BOLD, 1);
		c.insets = new Insets(10, 10, 4, 0);
		this.add(
				p_comment = ASGUI.createSplitPanel(new ASLabel(ASWorkView._publish_comment_label), ta_publish_comment, 1),
				c);
		c.insets = new Insets(3, 10, 3, 0);
		ASGUI.setComponentDimensions(ta_publish_comment, -1, 36);
		ta_publish_comment.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// A null stored comment counts as empty, so leaving an empty text area untouched
				// changes nothing.
				String old_description = (task.pi.comment != null) ? task.pi.comment : "";
				if (!ta_publish_comment.getText().equals(old_description)) {
					task.pi.comment = ta_publish_comment.getText();
					updatePanel();
				}
			}

			public void focusGained(FocusEvent e) {
			}
		});
		ta_publish_comment.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		ta_publish_comment.setOpaque(true);
		ta_publish_comment.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
		// This enabled state is what updatePanel reads to decide whether the comment is counted
		// and shown.
		p_comment.setEnabled(ASWorkView._publish_comment);

		// Status and time
		ASPanel p_status_and_time = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridheight = GridBagConstraints.REMAINDER;
		p_status_and_time.add(p_status = ASGUI.createFormPanel("Status:", cb_publish_status = new ASComboBox(), 150, 20),
				c2);
		cb_publish_status.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				String status = null;
				String selected_label = (String) cb_publish_status.getSelectedItem();
				if (selected_label != null) {
					// Maps the shown label back to its status value; with no match or no
					// selection, the status becomes null.
					for (JSONObject entry : ASWorkView._publish_statuses) {
						if (((String) entry.get("label")).equals(selected_label)) {
							status = (String) entry.get("value");
						}
					}
				}
				if (task.pi.status == null || !task.pi.status.equals(status)) {
					task.pi.status = status;
					// Adding the first status item in the constructor already fires this listener,
					// before p_metadata exists. The guard skips updatePanel then, because
					// updatePanel dereferences p_metadata, but the status itself is still stored.
					if (p_metadata != null) {
						updatePanel();
					}
				}
			}
		});
		cb_publish_status.setToolTipText("Choose the status this publish should have in remote project management software.");
		cb_publish_status.removeAllItems();
		if (ASWorkView._publish_statuses != null) {
			for (JSONObject entry : ASWorkView._publish_statuses) {
				cb_publish_status.addItem(entry.get("label"));
			}
		} else {
			// Without configured statuses the status field is disabled, so updatePanel neither
			// counts nor shows it.
			p_status.setEnabled(false);
		}
		JPanel p_time_container;
		p_status_and_time.add(
				p_time = ASGUI.createFormPanel("Time report:", p_time_container = new ASPanel(), 150, 20), c2);
		ASGUI.setComponentDimensions(p_time_container, p_time_container.getPreferredSize().width, 28);
		cb_publish_time_h = new ASComboBox<>();
		cb_publish_time_h.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Same construction guard as for status, but here the time is not stored either
				// until the panel is fully built.
				if (p_metadata == null) {
					return;
				}
				int time = getPublishTimeReport();
				if (task.pi.time_report != time) {
					task.pi.time_report = time;
					updatePanel();
				}
			}
		});
		cb_publish_time_h.setToolTipText("Select the amount of hours and minutes spent on work for this particular task.");
		// Hours run from 0 to 999, zero-padded to at least two digits, so "00" up to "999".
		for (int h = 0; h < 1000; h++) {
			cb_publish_time_h.addItem(String.format("%02d", h));
		}
		p_time_container.add(cb_publish_time_h);
		p_time_container.add(new ASLabel("h:"));
		cb_publish_time_m = new ASComboBox<>();
		cb_publish_time_m.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (p_metadata == null) {
					return;
				}
				int time = getPublishTimeReport();
				if (task.pi.time_report != time) {
					task.pi.time_report = time;
					updatePanel();
				}
			}
		});
		cb_publish_time_m.setToolTipText("Select the amount of hours and minutes spent on work for this particular task.");
		// Minutes come only in quarter-hour steps: 00, 15, 30 and 45.
		for (int m = 0; m < 60; m += 15) {
			cb_publish_time_m.addItem(String.format("%02d", m));
		}
		p_time_container.add(cb_publish_time_m);
		p_time_container.add(new ASLabel("m"));
		p_time_container.setToolTipText("Enter time spent on work @ format 'hh:mm'.");
		ASGUI.setComponentFont(cb_publish_time_h, null, Font.BOLD, 2);
		ASGUI.setComponentFont(cb_publish_time_m, null, Font.BOLD, 2);
		p_time.setEnabled(ASWorkView._publish_time_report);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		p_status_and_time.add(new ASLabel(), c2);
		this.add(p_status_and_time, c);

		// Metadata
		ASScrollPane sp_publish_metadata;
		this.add(p_metadata = ASGUI.createFormPanel(new JLabel("Metadata:"),
				sp_publish_metadata = new ASScrollPane(ta_publish_metadata = new ASTextArea()), Integer.MAX_VALUE, 75), c);
		ta_publish_metadata.setToolTipText("Enter additional metadata on the form KEY=VALUE (one entry per row) or as raw JSON.");
		ASGUI.setComponentDimensions(sp_publish_metadata, sp_publish_metadata.getPreferredSize().width, 75);
		ta_publish_metadata.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				boolean metadata_as_key_value = false;
				JSONObject metadata = null;
				if (ta_publish_metadata.getText().length() > 0) {
					// Any "{" anywhere in the text switches to JSON parsing; otherwise each line
					// is read as KEY=VALUE.
					if (-1 >= ta_publish_metadata.getText().indexOf("{")) {
						metadata_as_key_value = true;
						// Parse key=value, one on each line
						metadata = new JSONObject();
						for (String s : ta_publish_metadata.getText().split("\n")) {
							if (s != null && s.length() > 0) {
								// Splitting on "=" means a value containing "=" gives more than
								// two parts and is rejected, as is a line with an empty side or
								// only blanks. Each rejected line shows a dialog, but valid lines
								// are still kept; "a=1" becomes {"a":"1"}.
								String[] parts = s.trim().split("=");
								if (parts.length == 2 && parts[0] != null && parts[0].length() > 0 && parts[1] != null
										&& parts[1].length() > 0) {
									metadata.put(parts[0], parts[1]);
								} else {
									ASOptionPane.showMessageDialog(ASWindow.getWindow(),
											"Metadata line not on the form KEY=VALUE: '" + s + "'");
								}
							}
						}
					} else {
						metadata_as_key_value = false;
						// Parse raw JSON
						try {
							// On a parse error metadata stays null, so any stored metadata is
							// cleared by the comparison below.
							metadata = (JSONObject) new JSONParser().parse(ta_publish_metadata.getText());
						} catch (ParseException e1) {
							ASCommon.warning(e1);
							ASOptionPane.showMessageDialog(ASWindow.getWindow(),
									"Metadata has wrong JSON format! Details: " + e1.toString());
						}
					}
				}
				// Compares the serialized JSON plus the format flag, so switching between
				// KEY=VALUE and JSON with equal content still updates the stored flag.
				String new_metadata = (metadata != null) ? metadata.toJSONString() : "";
				String old_metadata = (task.pi.metadata != null) ? task.pi.metadata.toJSONString() : "";

				if (!new_metadata.equals(old_metadata)
						|| metadata_as_key_value != task.pi.metadata_as_key_value) {
					task.pi.metadata_as_key_value = metadata_as_key_value;
					task.pi.metadata = metadata;
					updatePanel();
				}
			}

			public void focusGained(FocusEvent e) {
			}
		});
		p_metadata.setEnabled(ASWorkView._publish_metadata);

		if (!ASWorkView._publish_comment && ASWorkView._publish_statuses == null
				&& !ASWorkView._publish_time_report && !ASWorkView._publish_metadata) {
			// This placeholder is shown only when none of the four fields is configured.
			this.add(new ASLabel("<html>No entry required...</html>"), c);
		}
		c.gridheight = GridBagConstraints.REMAINDER;
		this.add(new ASLabel(), c);
		// Passing false keeps this first pass from notifying the work view.
		updatePanel(false);
	}

	/**
	 * Get publish time report in seconds.
	 */
	private int getPublishTimeReport() {
		if (cb_publish_time_h != null && cb_publish_time_m != null) {
			// Example: "02" hours and "30" minutes give 60 * (2 * 60 + 30) = 9000 seconds. The
			// method returns 0 if either combo box has not been created yet.
			return 60 * ((Integer.parseInt((String) cb_publish_time_h.getSelectedItem()) * 60) + Integer.parseInt((String) cb_publish_time_m.getSelectedItem()));
		}
		return 0;
	}

	/**
	 * Update panel.
	 */
	private void updatePanel() {
		// Entry point for the listeners: recomputes the panel with notification of the work view
		// turned on.
		updatePanel(true);
	}

	/**
	 * Update panel.
	 */
	private void updatePanel(boolean on_user_input) {
		
		// Each enabled field adds one to required_fields, and one to ready_fields when it counts
		// as filled; only whether the two counts are equal matters.
		int required_fields = 0;
		int ready_fields = 0;
		
		// Ident selection
		String ident = (String) cb_ident.getSelectedItem();
		// Upload is recognised purely by the "Upload to" prefix built in the constructor; any
		// other non-empty destination is a publish that needs input.
		boolean upload_selected = (ident != null && ident.length() > 0 && ident.startsWith("Upload to"));
		
		boolean field_require_publish_input = (ident != null && ident.length() > 0 && !ident.startsWith("Upload to"));
		
		// Comment
		if (p_comment.isEnabled()) {
			required_fields++;
			boolean field_ready;
			// The comment counts as filled once its document holds at least one character,
			// whitespace included.
			if ((field_ready = this.ta_publish_comment.getDocument().getLength() > 0)) {
				ready_fields++;
			}

			// A missing value gets a one-pixel warning-coloured frame; a filled one gets no frame.
			p_comment.setBorder(field_ready ?
					BorderFactory.createEmptyBorder() :
						BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_WARNING_BG));
		}
		// A field is shown only when it is enabled and a publish destination is chosen, so
		// selecting upload hides every field.
		p_comment.setVisible(p_comment.isEnabled() && field_require_publish_input);
		// Status
		if (p_status.isEnabled()) {
			required_fields++;
			boolean field_ready = true;
			ready_fields++;

			p_status.setBorder(field_ready ?
					BorderFactory.createEmptyBorder() :
						BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_WARNING_BG));
		}
		p_status.setVisible(p_status.isEnabled() && field_require_publish_input);
		// Time
		if (p_time.isEnabled()) {
			required_fields++;
			// The border shows whether a non-zero time has been reported.
			boolean field_ready = task.pi.time_report > 0;
			ready_fields++;

			p_time.setBorder(field_ready ?
					BorderFactory.createEmptyBorder() :
						BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_WARNING_BG));
		}
		p_time.setVisible(p_time.isEnabled() && field_require_publish_input);

		if (p_metadata.isEnabled()) {
			required_fields++;
			// The border shows whether the metadata holds at least one entry.
			boolean field_ready = (task.pi.metadata != null && task.pi.metadata.size() > 0);
			ready_fields++;
			p_metadata.setBorder(field_ready ? BorderFactory.createEmptyBorder() :
					BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_WARNING_BG));
		}
		p_metadata.setVisible(p_metadata.isEnabled() && field_require_publish_input);
		
		boolean prev_ready = ready;
		
		// Example: publish selected, with comment and time enabled and the comment filled, gives
		// required 2 and ready 2, so ready is true.
		ready = upload_selected || (field_require_publish_input && ready_fields == required_fields);
		
		// The 4-pixel left stripe uses the success colour only for a publish destination with all
		// fields ready; upload gets the disabled colour even though it counts as ready.
		setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, field_require_publish_input && ready_fields == required_fields? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_TEXT_DISABLED));
		// The view is asked to refresh only when ready actually changes, and never during
		// construction.
		if (prev_ready != ready && on_user_input) {
			submit_view.updateViewPanel();
		}
		setOpaque(true);
		setBackground(ready ? ASGUI.COLOR_BACKGROUND_CONFIGURED : ASGUI.COLOR_BACKGROUND);
	}

	@Override
	public int compareTo(ASTaskPanel o) {
		return 0;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

}
