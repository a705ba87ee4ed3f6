/*
 * Lets the user pick where a media processor's output goes (a temporary location, a chosen folder,
 * or a location set by media type and tags) and optionally deliver it to a list of recipient
 * emails. User actions update the fields mode, path and the recipient rows, then call on_updated.
 * updateProcessorOutputPanel reapplies enablement, visibility and texts from that state. Callers
 * read the result through getMode, deliver, getRecipients and getPath.
 */
package com.ixtaro.gui.media.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.user.ASSelectUserDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;

public class ASProcessorOutputPanel extends ASPanel implements ItemListener, ActionListener {

	private static final long serialVersionUID = 6328616876690910333L;

	/**
	 * Values held in mode and returned by getMode.
	 */
	public static final int TEMP = 0, CUSTOM = 1, DEFAULT = 2;

	Window parent;

	ASMedia media;

	ASRunnable on_updated;

	/**
	 * The allow flags decide which radio buttons updateProcessorOutputPanel enables and where the
	 * delivery checkbox falls back. restrict_title passes the media title to the folder chooser.
	 */
	boolean allow_temp, allow_custom, allow_default, restrict_title;

	/**
	 * One of TEMP, CUSTOM or DEFAULT. It is changed by radio clicks, setPath and addRecipient.
	 */
	int mode;

	ASRadioButton rb_temp;

	ASRadioButton rb_custom;

	ASRadioButton rb_default;

	ASLabel l_output_info;

	/**
	 * The chosen folder, or null until one is picked or set through setPath. It is kept when the
	 * user switches away from CUSTOM.
	 */
	ASFile path;

	ASTextField tf_custom_location;

	ASButton b_add_recipient;

	ASButton b_browse_output;

	ASCheckBox cb_deliver;

	ASPanel p_delivery_recipients_header;

	ASPanel p_delivery_recipients;

	ASPanel p_custom_location;

	ASLabel l_no_recipients;

	/**
	 * Builds the selector row, the info label, the hidden custom-location row, the delivery header
	 * and the recipient list in top-to-bottom order. The panel shows no mode-dependent state until
	 * updateProcessorOutputPanel is called.
	 */
	public ASProcessorOutputPanel(Window parent, ASMedia media, String label, boolean allow_temp, boolean allow_custom,
			boolean allow_default, boolean restrict_title, ASRunnable on_updated) {
		super(new GridBagLayout());
		this.parent = parent;
		this.media = media;
		this.allow_temp = allow_temp;
		this.allow_custom = allow_custom;
		this.allow_default = allow_default;
		this.restrict_title = restrict_title;
		this.on_updated = on_updated;

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;

		/*
		 * Output selector
		 */
		ASPanel p_select = new ASPanel(new GridBagLayout());
		GridBagConstraints c_output = ASGUI.createDefaultGridbagconstraints();
		c_output.gridheight = GridBagConstraints.REMAINDER;

		p_select.add(new ASLabel(label + ": "), c_output);
		ButtonGroup bg = new ButtonGroup();
		p_select.add(rb_temp = new ASRadioButton("Temp"), c_output);
		bg.add(rb_temp);
		p_select.add(rb_custom = new ASRadioButton("Custom"), c_output);
		bg.add(rb_custom);
		p_select.add(rb_default = new ASRadioButton("Default"), c_output);
		bg.add(rb_default);
		c_output.weightx = 100;
		c_output.gridwidth = GridBagConstraints.REMAINDER;
		p_select.add(new ASLabel(), c_output);
		add(p_select, c);
		add(l_output_info = new ASLabel("", ASGUI.COLOR_TEXT_INACTIVE), c);

		/*
		 * Custom location field
		 */
		p_custom_location = new ASPanel(new GridBagLayout());
		GridBagConstraints c_custom_location = new GridBagConstraints();
		c_custom_location.fill = GridBagConstraints.BOTH;
		c_custom_location.gridheight = GridBagConstraints.REMAINDER;

		c_custom_location.weightx = 100;
		p_custom_location.add(tf_custom_location = new ASTextField(), c_custom_location);
		tf_custom_location.setEditable(false);
		// Pressing anywhere on the read-only field opens the same folder chooser as the browse
		// button.
		tf_custom_location.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				b_browse_output.doClick();
			}
		});

		c_custom_location.weightx = 1;
		c_custom_location.gridwidth = GridBagConstraints.REMAINDER;
		p_custom_location.add(b_browse_output = new ASButton(ASGUI.getMatIcon("more_horiz"), ASGUI.COLOR_ACTION),
				c_custom_location);
		b_browse_output.addActionListener(this);
		p_custom_location.setVisible(false);
		add(p_custom_location, c);

		/*
		 * Deliver section
		 */
		p_delivery_recipients_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c_delivery_recipients_header = ASGUI.createDefaultGridbagconstraints();
		c_delivery_recipients_header.gridheight = GridBagConstraints.REMAINDER;

		c_delivery_recipients_header.weightx = 100;
		p_delivery_recipients_header.add(cb_deliver = new ASCheckBox(), c_delivery_recipients_header);
		cb_deliver.addActionListener(this);

		c_delivery_recipients_header.weightx = 1;
		c_delivery_recipients_header.gridwidth = GridBagConstraints.REMAINDER;
		p_delivery_recipients_header.add(b_add_recipient = new ASButton("Recipient", ASGUI.getMatIcon("add"),
				ASGUI.COLOR_ACTION), c_delivery_recipients_header);
		b_add_recipient.addActionListener(this);
		ASGUI.setComponentDimensions(b_add_recipient, b_add_recipient.getPreferredSize().width, 24);
		add(p_delivery_recipients_header, c);

		p_delivery_recipients = new ASPanel(new GridBagLayout());
		add(p_delivery_recipients, c);
		add(l_no_recipients = new ASLabel("No recipients yet", ASGUI.COLOR_ABORTED), c);

		/*
		 * Default selection
		 */
		if (allow_custom) {
			mode = CUSTOM;
			rb_custom.setSelected(true);
		} else if (allow_temp) {
			mode = TEMP;
			rb_temp.setSelected(true);
		} else {
			mode = DEFAULT;
			rb_default.setSelected(true);
		}
		rb_temp.addActionListener(this);
		rb_custom.addActionListener(this);
		rb_default.addActionListener(this);
	}

	/**
	 * Forces CUSTOM mode without running on_updated, so the caller must refresh the panel itself.
	 */
	public void setPath(ASFile custom_path) {
		this.path = custom_path;
		this.rb_custom.setSelected(true);
		this.mode = CUSTOM;
	}

	/**
	 * Rebuilds the list so that only the newest row carries gridheight REMAINDER, with earlier
	 * rows kept in their order. For example, two existing rows plus a new one gives three rows,
	 * newest last. Duplicate emails are not checked and get their own row.
	 */
	public void addRecipient(String email) {
		ArrayList<ASProcessorOutputRecipient> recipients = new ArrayList<ASProcessorOutputRecipient>();
		for (Component comp : p_delivery_recipients.getComponents()) {
			if (comp instanceof ASProcessorOutputRecipient) {
				recipients.add((ASProcessorOutputRecipient) comp);
			}
		}
		p_delivery_recipients.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		for (ASProcessorOutputRecipient recipient : recipients) {
			p_delivery_recipients.add(recipient, c);
		}
		c.gridheight = GridBagConstraints.REMAINDER;
		p_delivery_recipients.add(new ASProcessorOutputRecipient(email), c);
		// Adding a recipient turns delivery on and switches to TEMP. Because setSelected is used,
		// no callback fires here, and the caller is responsible for notifying.
		if (!cb_deliver.isSelected()) {
			cb_deliver.setSelected(true);
			rb_temp.setSelected(true);
			mode = TEMP;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == rb_temp) {
			mode = TEMP;
			on_updated.run(null);
		} else if (e.getSource() == rb_custom) {
			mode = CUSTOM;
			on_updated.run(null);
		} else if (e.getSource() == rb_default) {
			mode = DEFAULT;
			on_updated.run(null);
		} else if (e.getSource() == cb_deliver) {
			// Each doClick below fires this listener again for the radio button, which sets mode
			// and runs on_updated. The return that follows prevents a second callback.
			if (cb_deliver.isSelected()) {
				rb_temp.setEnabled(true);
				// For example, turning delivery on while in CUSTOM with no path switches to TEMP.
				if (mode == CUSTOM && path == null) {
					rb_temp.doClick();
					return;
				}
			} else {
				// Turning delivery off leaves TEMP for CUSTOM if that is allowed, otherwise for
				// DEFAULT. If neither is allowed, the mode stays TEMP and only one callback runs.
				if (mode == TEMP && allow_custom) {
					rb_custom.doClick();
					return;
				} else if (mode == TEMP && allow_default) {
					rb_default.doClick();
					return;
				}
			}
			on_updated.run(null);
		} else if (e.getSource() == b_add_recipient) {
			new ASSelectUserDialog(parent, "Add recipient", ASRole.ROLE_STANDARD, true);
			String email;
			// The picked email is read from the dialog's static getResult. A null result leaves
			// the list unchanged and fires no callback.
			if ((email = ASSelectUserDialog.getResult()) != null) {
				addRecipient(email);
				p_delivery_recipients.revalidate();
				p_delivery_recipients.repaint();
				on_updated.run(null);
			}
		} else if (e.getSource() == b_browse_output) {
			// The chooser starts at the current path, or at a file named after the media title
			// when no path is set yet.
			ASFileChooserDialog fc = new ASFileChooserDialog(parent, path != null ? path : new ASFile(media.getTitle()),
					false);
			// Directories only
			fc.setFileSelectionMode(1);
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Choose");
			int returnVal = fc.showOpenDialog(this.restrict_title ? media.getTitle() : null);
			// Only a return value of 0 stores the chosen path and notifies. Any other value keeps
			// the old path.
			if (returnVal == 0) {
				path = fc.getSelectedPath();
				on_updated.run(null);
			}
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Deselection events are ignored, so a switch between two options yields one callback
		// rather than two.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		on_updated.run(null);
	}

	/**
	 * Derives all visible state from mode, path, the allow flags and the delivery checkbox. It is
	 * meant to be run after each change.
	 */
	public void updateProcessorOutputPanel() {
		// TEMP is selectable only while delivering. For example, allow_temp true with delivery off
		// leaves it disabled.
		rb_temp.setEnabled(allow_temp && cb_deliver.isSelected());
		rb_custom.setEnabled(allow_custom);
		rb_default.setEnabled(allow_default);

		p_custom_location.setVisible(mode == CUSTOM);
		// A missing path shows warning text in a warning colour, so an unset CUSTOM target is
		// visible to the user.
		tf_custom_location.setText(path != null ? path.toStringHR() : "No output path defined!");
		tf_custom_location.setToolTipText(path != null ? path.toStringHR(false) : "No output path defined!");
		tf_custom_location.setForeground(path != null ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_WARNING_FG);

		if (mode == TEMP) {
			l_output_info.setText("Will be deleted after delivery.");
			l_output_info.setIcon(ASGUI.getMatIcon("timer"));
			l_output_info.setVisible(true);
		} else if (mode == CUSTOM) {
			l_output_info.setVisible(false);
		} else {
			l_output_info.setText("Defined by media type & tags");
			l_output_info.setIcon(ASGUI.getMatIcon("local_offer"));
			l_output_info.setVisible(true);
		}
		cb_deliver.setText("Deliver" + (cb_deliver.isSelected() ? ":" : ""));
		b_add_recipient.setVisible(cb_deliver.isSelected());
		p_delivery_recipients.setVisible(cb_deliver.isSelected());
		// The placeholder appears only while delivering with zero recipient rows.
		l_no_recipients.setVisible(cb_deliver.isSelected() && p_delivery_recipients.getComponentCount() == 0);
	}

	public int getMode() {
		return mode;
	}

	public boolean deliver() {
		return cb_deliver.isSelected();
	}

	/**
	 * Emails are returned in row order, read from the recipient rows currently in the list.
	 * Removed rows are already gone from the container.
	 */
	public ArrayList<String> getRecipients() {
		ArrayList<String> result = new ArrayList<String>();
		for (Component comp : p_delivery_recipients.getComponents()) {
			if (comp instanceof ASProcessorOutputRecipient) {
				ASProcessorOutputRecipient recipient_widget = (ASProcessorOutputRecipient) comp;
				result.add(recipient_widget.getEmail());
			}
		}
		return result;
	}

	public ASFile getPath() {
		return path;
	}

	/**
	 * One removable row in the recipient list, holding a single email.
	 */
	private class ASProcessorOutputRecipient extends ASPanel {

		private static final long serialVersionUID = 8217505562989539201L;

		String email;

		ASLabel l_email;
		ASButton b_remove;

		public ASProcessorOutputRecipient(String email) {
			super(new GridBagLayout());
			this.email = email;
			setRounded(true);
			setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.insets.left = 5;
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weightx = 100;
			// The row is labelled as "ME (...)" when the email equals the current user code.
			boolean is_me = email.equals(ASCommon.getUserCode());
			add(l_email = new ASLabel((is_me ? "ME (" : "") + email + (is_me ? ")" : "")), c);
			ASGUI.setComponentFont(l_email, ASGUI.getFontName(1), 1, -1);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(b_remove = new ASButton(ASGUI.getMatIcon("clear", ASGUI.COLOR_ABORTED)), c);
			b_remove.setRolloverIcon(ASGUI.getMatIconHover("clear", ASGUI.COLOR_ABORTED));
			b_remove.setTransparentBackground(true);
			b_remove.setTransparentBackgroundHovered(true);
			// Removes this row from the shared recipient panel and runs on_updated. The delivery
			// checkbox is left as it is even when the list becomes empty.
			b_remove.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					p_delivery_recipients.remove(ASProcessorOutputRecipient.this);
					p_delivery_recipients.revalidate();
					p_delivery_recipients.repaint();
					on_updated.run(null);
				}
			});
		}

		public String getEmail() {
			return email;
		}
	}

}
