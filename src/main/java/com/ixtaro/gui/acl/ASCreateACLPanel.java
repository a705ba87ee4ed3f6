/*
 * Builds the panel where the user picks people to share with and chooses the Read, Write and
 * notify options for them, with a message box that shows only while notify is ticked. The user
 * picker is given this panel as its callback. Picker changes and checkbox clicks both go through
 * updateCreateACLPanel, which resets visibility and enabled states, and are then forwarded to the
 * optional on_update callback. The permissions column stays hidden until at least one user is
 * picked. Callers read the result through getEmails, isRead, isWrite, doNotify and getMessage.
 */
package com.ixtaro.gui.acl;

import com.ixtaro.common.ASRunnable;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.user.ASSelectUsersPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ScrollPaneConstants;

public class ASCreateACLPanel extends ASPanel implements ActionListener, ASRunnable {
	private static final long serialVersionUID = 2740476691766709876L;

	/**
	 * Optional callback fired after every internal update; null is allowed and is simply skipped
	 * in run and actionPerformed.
	 */
	ASRunnable on_update;
	ASSelectUsersPanel p_users;

	ASPanel p_permissions;
	ASCheckBox cb_read;
	ASCheckBox cb_write;
	ASCheckBox cb_notify;
	ASTextArea ta_message;
	ASScrollPane sp_message;
	ASLabel l_message_header;

	public ASCreateACLPanel(Window parent, String role, boolean allow_write, boolean select_write, ASRunnable on_update) {
		super(new GridBagLayout());
		this.on_update = on_update;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		// Starts with an empty selection and passes this panel as the picker's ASRunnable, so
		// picker changes arrive in run().
		p_users = new ASSelectUsersPanel(parent, new ArrayList<>(), role, this);

		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(p_users.getHeader(), c);
		c.weighty = 100;
		// The 66 here against the 33 given to the permissions column later splits extra width
		// about two to one in favour of the user list.
		c.weightx = 66;
		c.gridwidth = 1;
		this.add(p_users, c);

		p_permissions = new ASPanel(new GridBagLayout());
		ASPanel p_rights;
		GridBagConstraints c_rights = ASGUI.createDefaultGridbagconstraints();
		c_rights.insets = new Insets(2, 1, 2, 7);
		c_rights.gridwidth = GridBagConstraints.REMAINDER;
		c_rights.weightx = 100;

		p_permissions.add(new ASLabel("Permissions:"), c_rights);

		p_permissions.add(p_rights = createRightsPanel(cb_read = new ASCheckBox("Read"), "List files & download"), c_rights);
		cb_read.setSelected(true);
		// Without write permission, read is locked on so that any grant made from this panel
		// always carries read.
		if(!allow_write) {
			cb_read.setEnabled(false);
		}
		cb_read.addActionListener(this);

		p_permissions.add(p_rights = createRightsPanel(cb_write = new ASCheckBox("Write"), "Upload files, rename, move & delete"), c_rights);
		// This enabled state is only provisional, because updateCreateACLPanel at the end of the
		// constructor resets it from the read checkbox.
		cb_write.setEnabled(true);
		if(select_write && allow_write) {
			cb_write.setSelected(true);
		}
		// The whole Write row is hidden rather than disabled; cb_write is never selected in this
		// case, so isWrite returns false.
		if(!allow_write) {
			p_rights.setVisible(false);
		}
		cb_write.addActionListener(this);

		p_permissions.add(cb_notify = new ASCheckBox("Notify user"), c_rights);
		cb_notify.addActionListener(this);
		cb_notify.setSelected(true);

		// Indents the message header under the notify checkbox; GridBagLayout copies the
		// constraints on each add, so rows already added keep their smaller inset.
		c_rights.insets.left = 20;
		p_permissions.add(ASGUI.createSplitPanel(l_message_header = new ASLabel("Message:"), new ASLabel("Will be included in email", ASGUI.COLOR_TEXT_DISABLED)), c_rights);

		// The message area is the last row and takes the leftover height of the permissions
		// column.
		c_rights.gridheight = GridBagConstraints.REMAINDER;
		c_rights.weighty = 100;

		p_permissions.add(sp_message = new ASScrollPane(ta_message = new ASTextArea(""),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				c_rights);
		ta_message.setRows(4);
		ta_message.setLineWrap(true);
		// A fixed width of 200 keeps the wrapping text area from widening the column, and the
		// height comes from the four rows set above.
		ASGUI.setComponentDimensions(ta_message, 200, ta_message.getPreferredSize().height);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 33;

		this.add(p_permissions, c);

		// Must run after every checkbox and the text area exist, because the update reads all of
		// them.
		updateCreateACLPanel();
	}

	/**
	 * Called by the user picker; the argument is passed on unchanged and the outer callback's
	 * result is returned.
	 */
	@Override
	public Object run(Object arg) {
		updateCreateACLPanel();
		if(on_update != null) {
			return on_update.run(arg);
		} else {
			return null;
		}
	}

	public ASPanel createRightsPanel(ASCheckBox cb, String desc) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p.add(cb, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		p.add(new ASLabel(desc, ASGUI.COLOR_TEXT_DISABLED), c);

		return p;
	}

	public void setExcludedEmails(ArrayList<String> excludedEmails) {
		p_users.setExcludedEmails(excludedEmails);
	}

	public int count() {
		return p_users.count();
	}

	public void clear() {
		p_users.clear();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getEmails() {
		return p_users.getResult();
	}

	public boolean isRead() {
		return cb_read.isSelected();
	}

	public boolean isWrite() {
		return cb_write.isSelected();
	}

	public boolean doNotify() {
		return cb_notify.isSelected();
	}

	public String getMessage() {
		return ta_message.getText();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		updateCreateACLPanel();
		if (on_update != null) {
			on_update.run(null);
		}
	}

	private void updateCreateACLPanel() {

		p_permissions.setVisible(count() > 0);

		// Read and write lock each other so both cannot be cleared: with read on and write off,
		// read is disabled and write stays enabled, and with both on, both are enabled.
		cb_read.setEnabled(cb_write.isSelected());
		cb_write.setEnabled(cb_read.isSelected());

		l_message_header.setForeground(cb_notify.isSelected() ? ASGUI.COLOR_TEXT : ASGUI.COLOR_TEXT_DISABLED);
		// Only the text area is hidden; the header stays in place but is dimmed.
		ta_message.setVisible(cb_notify.isSelected());
	}
}
