/*
 * Swing panel for building a list of user email addresses: existing accounts are picked from a
 * combo box or a search-suggestion list, and new addresses are typed in to be invited. A
 * background fetch fills allUsers, sorted by "code". The combo and the suggestions are rebuilt
 * from allUsers, leaving out anything in selectedEmails, toInviteEmails or excludedEmails. Each
 * added address gets a row in contentPanel, tracked in user_rows and mirrored by one of the two
 * email lists. getResult asks the user to confirm pending invitations, posts each one through
 * inviteUser under a progress dialog, and then returns a copy of selectedEmails, or null if the
 * user cancels or any invitation fails.
 */
package com.ixtaro.gui.user;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASFilterPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * One instance handles every event. As ActionListener it serves the reload button, the checkbox,
 * the invite button and the delete button of every row; as ItemListener it serves the header
 * combo. The handlers tell these apart by comparing the event source.
 */
public class ASSelectUsersPanel extends ASPanel implements ActionListener,
		ItemListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Row kinds. Selected and to-invite rows are stored in user_rows; the combo kind is used only
	 * for comboInputRow, which sits in the header and is never added to user_rows.
	 */
	private static final int ROW_TYPE_SELECTED = 0;
	private static final int ROW_TYPE_COMBO = 1;

	private static final int ROW_TYPE_TO_INVITE = 2;

	/**
	 * Widgets of one row. combo is set only for the combo row; email, emailLabel and deleteButton
	 * only for selected and to-invite rows. actionPerformed finds a row by comparing deleteButton
	 * identity.
	 */
	private class UserRow {
		int type;
		String email;
		ASComboBox<String> combo;
		ASButton deleteButton;
		ASPanel panel;
		ASTextPane emailLabel;

		UserRow(int type) {
			this.type = type;
		}
	}

	private Window parent;

	private ASPanel p_header;

	private UserRow comboInputRow;

	private ASCheckBox cb_disabled;

	private ASButton b_invite;

	private ASButton b_reload_users;
	ASLabel l_users_label;

	private ASScrollPane scrollPane;
	private ASPanel contentPanel;

	private ASLabel l_no_entries;

	/**
	 * Positions in this list are the indexes taken by removeSelectedRow and removeToInviteRow;
	 * they are not positions in contentPanel.
	 */
	private ArrayList<UserRow> user_rows;

	/**
	 * Replaced by each loadUsers run on a worker thread. Until the first fetch finishes it is
	 * empty, so the combo holds only its placeholder.
	 */
	private ArrayList<JSONObject> allUsers;

	/**
	 * Addresses of existing accounts; getResult returns a copy of this list.
	 */
	private ArrayList<String> selectedEmails;

	/**
	 * Typed addresses that are waiting for an invitation; count() includes them.
	 */
	private ArrayList<String> toInviteEmails;

	/**
	 * Addresses kept out of the combo and the suggestions; setting them does not remove rows that
	 * are already selected.
	 */
	private ArrayList<String> excludedEmails;

	private String role;
	/**
	 * Called with the email after each added row and with null after a selected row is removed;
	 * removing a to-invite row does not call it.
	 */
	private ASRunnable on_update;

	private ASFilterPanel filterPanel;
	private ASPanel suggestionsPanel;
	private ASScrollPane suggestionsScrollPane;
	private ASTextField filterTextField;

	/**
	 * initial_users must not be null, because the ArrayList copy constructor throws on null. The
	 * header is built but not added to this panel; callers place it through getHeader. The copy
	 * made into selectedEmails is cleared again by setInitialEmails at the end. Without that
	 * clear, addSelectedRow would skip every initial email as a duplicate.
	 */
	public ASSelectUsersPanel(Window parent, ArrayList<String> initial_users,
			String role, ASRunnable on_update) {
		super(new GridBagLayout());

		this.parent = parent;
		this.user_rows = new ArrayList<UserRow>();
		this.selectedEmails = new ArrayList<String>(initial_users);
		this.toInviteEmails = new ArrayList<String>();
		this.excludedEmails = new ArrayList<String>();
		this.allUsers = new ArrayList<JSONObject>();
		this.role = role;
		this.on_update = on_update;

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		// Top panel that works as a header
		p_header = new ASPanel(new GridBagLayout());
		{
			GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
			c2.gridheight = GridBagConstraints.REMAINDER;

			// weightx 100 gives the combo row the spare width; the buttons and checkbox get 1.
			c2.weightx = 100;
			comboInputRow = addComboInputRow();
			p_header.add(comboInputRow.panel, c2);

			{
				c2.weightx = 1;
				p_header.add(
						b_reload_users = new ASButton(ASGUI.getMatIcon(
								"refresh")), c2);
				b_reload_users.setTransparentBackground(true);
				b_reload_users.addActionListener(this);
			}

			{
				c2.weightx = 1;
				p_header.add(cb_disabled = new ASCheckBox("Show disabled"), c2);
				cb_disabled.addActionListener(this);
			}

			// Add filter panel with real-time search
			c2.insets.left = 50;
			// The runnable passed here rebuilds the suggestion list from the current filter text.
			filterPanel = new ASFilterPanel(true, true, false, new Runnable() {
				@Override
				public void run() {
					updateSuggestions();
				}
			}, null, 300);
			filterPanel.setRealTimeSearch(true);
			filterPanel.setPlaceHolder("Search users...");
			p_header.add(filterPanel, c2);
			// GridBagLayout copies constraints when a component is added, so this reset affects
			// only later components and the 50-pixel gap stays on the filter panel.
			c2.insets.left = 1;

			// REMAINDER closes the header row after the invite button.
			c2.gridwidth = GridBagConstraints.REMAINDER;
			b_invite = new ASButton("INVITE USER", ASGUI.getMatIcon(
					"person_add"), ASGUI.COLOR_ACTION);
			b_invite.addActionListener(this);
			c2.fill = GridBagConstraints.NONE;
			p_header.add(b_invite, c2);
		}

		// Add components to the panel
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(l_users_label = new ASLabel("Users to grant access:"), c);

		c.fill = GridBagConstraints.BOTH;
		c.weighty = 100;
		c.weightx = 100;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;

		// Suggestions panel
		suggestionsPanel = new ASPanel(new GridBagLayout());
		suggestionsScrollPane = new ASScrollPane(suggestionsPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		suggestionsScrollPane.setBorder(BorderFactory.createLineBorder(
				ASGUI.COLOR_BORDER, 1));
		suggestionsScrollPane.getViewport().setOpaque(true);
		suggestionsScrollPane.getViewport().setBackground(
				ASGUI.COLOR_BACKGROUND_SHADED);
		suggestionsScrollPane.setVisible(false); // Initially hidden
		// Because both scroll panes share one set of constraints, updateSuggestions shows one and
		// hides the other so the search results take the list's place.
		add(suggestionsScrollPane, c); // Same constraints as scrollPane

		contentPanel = new ASPanel(new GridBagLayout());
		scrollPane = new ASScrollPane(contentPanel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setOpaque(false);
		contentPanel.setOpaque(true);
		contentPanel.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);

		add(scrollPane, c);

		c.weighty = 1;

		// The fetch is asynchronous; when it finishes it only rebuilds the combo on the event
		// thread, so building the content panel below does not wait for it.
		loadUsers();

		// Label displayed when no entries.
		GridBagConstraints c_content = ASGUI.createDefaultGridbagconstraints();
		c_content.weightx = 100;
		c_content.gridwidth = GridBagConstraints.REMAINDER;
		c_content.insets = new Insets(2, 2, 2, 2);
		// The no-entries label and the filler below must stay the last two components, because
		// rows are inserted at getComponentCount() - 2.
		contentPanel.add(
				l_no_entries = new ASLabel("No users added yet",
						ASGUI.COLOR_TEXT_DISABLED), c_content);
		ASGUI.setComponentFont(l_no_entries, null, java.awt.Font.ITALIC, -1);
		c_content.weighty = 100;
		c_content.gridheight = GridBagConstraints.REMAINDER;
		// The filler takes all spare vertical space, which keeps the rows packed at the top.
		contentPanel.add(new ASLabel(), c_content);

		setInitialEmails(initial_users);
	}

	public ASSelectUsersPanel(Window parent, ArrayList<String> initial_users,
			String role, ASRunnable on_update, String header_label) {
		this(parent, initial_users, role, on_update);
		l_users_label.setText(header_label);
	}

	public ASPanel getHeader() {
		return p_header;
	}

	/**
	 * Removes only selected rows and leaves to-invite rows in place. The loop runs from the end so
	 * removals do not shift the indexes it has yet to visit. The contains check drops duplicates
	 * within emails, and each added row fires on_update.
	 */
	public void setInitialEmails(ArrayList<String> emails) {
		// Remove all selected rows first
		for (int i = user_rows.size() - 1; i >= 0; i--) {
			if (user_rows.get(i).type == ROW_TYPE_SELECTED) {
				contentPanel.remove(user_rows.get(i).panel);
				user_rows.remove(i);
			}
		}

		// Clear and re-add all emails
		selectedEmails.clear();

		if (emails != null && !emails.isEmpty()) {
			for (String email : emails) {
				if (!selectedEmails.contains(email)) {
					addSelectedRow(email);
				}
			}
		}

		updateComboBox();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * A null list is treated as empty. The argument is copied and the combo is rebuilt; visible
	 * suggestions are not refreshed here.
	 */
	public void setExcludedEmails(ArrayList<String> excludedEmails) {
		this.excludedEmails = new ArrayList<String>(excludedEmails != null ? excludedEmails
				: new ArrayList<String>());
		updateComboBox();
	}

	/**
	 * Fetches users on a new thread. It filters by role when one is set, and by enabled status
	 * unless the checkbox is ticked. It then sorts by "code" ignoring case and rebuilds the combo
	 * through invokeLater, since Swing components are changed on the event thread. An expired
	 * token is passed to the main window on the event thread; other errors are only logged.
	 */
	private void loadUsers() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();

					if (ASSelectUsersPanel.this.role != null
							&& !ASSelectUsersPanel.this.role.isEmpty()) {
						vars.add(new ASGraphQLVariable("role",
								ASSelectUsersPanel.this.role));
					}

					if (!cb_disabled.isSelected()) {
						vars.add(new ASGraphQLVariable("status",
								"enabled"));
					}

					ArrayList<JSONObject> users_data = ASUser.fetchUsers(vars,
							ASUser.DEFAULT_ATTRIBUTES);

					allUsers = new ArrayList<JSONObject>();
					for (JSONObject user_data : users_data) {
						allUsers.add(user_data);
					}

					// Sort alphabetically
					Collections.sort(allUsers, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject u1, JSONObject u2) {
							String email1 = ASUtil.jsonGetString(u1, "code");
							String email2 = ASUtil.jsonGetString(u2, "code");
							return email1.compareToIgnoreCase(email2);
						}
					});

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateComboBox();
						}
					});
				} catch (IxtaroTokenExpiredException e) {
					ASCommon.warning(e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ASWindow.getWindow().tokenExpired();
						}
					});
				} catch (Exception e) {
					ASCommon.warning(e);
				}
			}
		}).start();
	}

	/**
	 * Does nothing if the email is already selected. The same hover listener goes on the panel and
	 * on every child: Swing delivers mouse events to the child under the pointer, so with the
	 * panel alone the highlight would drop when the pointer moved onto the label or button.
	 */
	private void addSelectedRow(final String email) {
		if (selectedEmails.contains(email)) {
			return;
		}
		final UserRow row = new UserRow(ROW_TYPE_SELECTED);
		row.email = email;
		row.panel = new ASPanel(new GridBagLayout());
		row.panel.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		row.panel.setOpaque(true);

		// Add mouse listener to highlight row
		java.awt.event.MouseAdapter ma = new java.awt.event.MouseAdapter() {
			@Override
			public void mouseEntered(java.awt.event.MouseEvent e) {
				row.panel.setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
				row.panel.invalidate();
				row.panel.repaint();
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				row.panel.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				row.panel.invalidate();
				row.panel.repaint();
			}
		};
		row.panel.addMouseListener(ma);

		GridBagConstraints c_row = ASGUI.createDefaultGridbagconstraints();
		c_row.insets = new Insets(1, 2, 1, 2);
		c_row.weightx = 100;
		c_row.fill = GridBagConstraints.HORIZONTAL;

		// Add icon label for consistent alignment
		c_row.weightx = 0;
		c_row.gridwidth = 1;
		ASLabel iconLabel = new ASLabel(ASGUI.getMatIcon("person",
				ASGUI.COLOR_TEXT, 16));
		iconLabel.addMouseListener(ma);
		row.panel.add(iconLabel, c_row);

		c_row.weightx = 100;
		row.emailLabel = new ASTextPane(email, ASGUI.COLOR_TEXT_ACTIVE);
		row.emailLabel.setBorder(BorderFactory.createEmptyBorder());
		ASGUI.setComponentFont(row.emailLabel, ASGUI.getFontName(2), java.awt.Font.BOLD,
				1);
		row.emailLabel.addMouseListener(ma);
		row.panel.add(row.emailLabel, c_row);

		c_row.weightx = 0;
		c_row.gridwidth = GridBagConstraints.REMAINDER;
		row.deleteButton = new ASButton("", ASGUI.getMatIcon("delete"));
		row.deleteButton.setTransparentBackground(true);
		row.deleteButton.addActionListener(this);
		row.deleteButton.addMouseListener(ma);
		row.panel.add(row.deleteButton, c_row);

		GridBagConstraints c_content = ASGUI.createDefaultGridbagconstraints();
		c_content.weightx = 100;
		c_content.fill = GridBagConstraints.HORIZONTAL;
		c_content.gridwidth = GridBagConstraints.REMAINDER;
		c_content.insets = new Insets(2, 2, 2, 2);

		// Inserts above the two trailing components. With an empty list the panel holds 2
		// components, so the first row goes to index 0; after that it holds 3, so the next row
		// goes to index 1, below the first.
		contentPanel.add(row.panel, c_content,
				contentPanel.getComponentCount() - 2);
		user_rows.add(row);
		selectedEmails.add(email);
		// Rebuilding the combo removes the newly selected email from its choices.
		updateComboBox();

		// Force update of suggestions if they're visible
		if (suggestionsScrollPane != null && suggestionsScrollPane.isVisible()) {
			updateSuggestions();
		}
		if (on_update != null) {
			on_update.run(email);
		}

		l_no_entries.setVisible(false);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * The placeholder stays at index 0 through every rebuild. comboInputRow is still null while
	 * this runs, so itemStateChanged ignores any selection event raised while items are added
	 * here.
	 */
	private UserRow addComboInputRow() {
		UserRow row = new UserRow(ROW_TYPE_COMBO);

		row.combo = new ASComboBox<String>();
		row.combo.addItemListener(this);
		row.combo.addItem(" ~ select user ~");
		row.combo.enlarge();

		updateComboBoxItems(row.combo);

		row.panel = ASGUI.createFormPanel(row.combo);

		return row;
	}

	/**
	 * Removes from the end down to index 1 so the indexes stay valid; with 4 items it removes 3, 2
	 * and then 1, keeping the placeholder.
	 */
	private void updateComboBoxItems(ASComboBox<String> combo) {
		// Remove all but the first (prompt/placeholder) item
		int itemCount = combo.getItemCount();
		if (itemCount > 1) {
			for (int i = itemCount - 1; i > 0; i--) {
				combo.removeItemAt(i);
			}
		}

		// Add users that are not already selected/to be invited/excluded
		for (JSONObject user_data : allUsers) {
			String email = ASUtil.jsonGetString(user_data, "code");
			if (!selectedEmails.contains(email)
					&& !excludedEmails.contains(email)
					&& !toInviteEmails.contains(email)) {
				combo.addItem(email);
			}
		}
	}

	/**
	 * The item listener is detached while items are removed and index 0 is selected, so these
	 * changes cannot reach itemStateChanged and add a user. finally re-attaches it even if the
	 * rebuild throws.
	 */
	private void updateComboBox() {
		if (comboInputRow != null && comboInputRow.combo != null) {
			comboInputRow.combo.removeItemListener(this);
			try {
				updateComboBoxItems(comboInputRow.combo);
				comboInputRow.combo.setSelectedIndex(0);
			} finally {
				comboInputRow.combo.addItemListener(this);
			}
		}
	}

	/**
	 * Warns and stops if the address is already waiting for an invitation; addEmail checks the
	 * selected list before calling this.
	 */
	private void addToInviteRow(final String email) {
		Window parentWindow = parent != null ? parent : ASWindow.getWindow();
		if (toInviteEmails.contains(email)) {
			ASOptionPane.showMessageDialog(parentWindow,
					"Alread added for invite: " + email, "Add user by mail",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		final UserRow row = new UserRow(ROW_TYPE_TO_INVITE);
		row.email = email;
		row.panel = new ASPanel(new GridBagLayout());
		row.panel.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		row.panel.setOpaque(true);

		// Add mouse listener to highlight row
		java.awt.event.MouseAdapter ma = new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent e) {
				row.panel.setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
				row.panel.invalidate();
				row.panel.repaint();
			}

			public void mouseExited(java.awt.event.MouseEvent e) {
				row.panel.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				row.panel.invalidate();
				row.panel.repaint();
			}
		};
		row.panel.addMouseListener(ma);

		GridBagConstraints c_row = ASGUI.createDefaultGridbagconstraints();
		c_row.insets = new Insets(2, 4, 2, 4);
		c_row.weightx = 100;
		c_row.fill = GridBagConstraints.HORIZONTAL;

		// Add icon label for consistent alignment
		c_row.weightx = 0;
		c_row.gridwidth = 1;
		ASLabel iconLabel = new ASLabel(ASGUI.getMatIcon("person_add",
				ASGUI.COLOR_TEXT, 16));
		row.panel.add(iconLabel, c_row);

		c_row.weightx = 100;
		row.emailLabel = new ASTextPane(email, ASGUI.COLOR_TEXT_ACTIVE);
		row.emailLabel.setBorder(BorderFactory.createEmptyBorder());
		ASGUI.setComponentFont(row.emailLabel, ASGUI.getFontName(2), java.awt.Font.BOLD,
				1);
		row.panel.add(row.emailLabel, c_row);

		c_row.weightx = 0;
		c_row.gridwidth = GridBagConstraints.REMAINDER;
		row.deleteButton = new ASButton("", ASGUI.getMatIcon("delete"));
		row.deleteButton.setTransparentBackground(true);
		row.deleteButton.addActionListener(this);
		row.panel.add(row.deleteButton, c_row);

		GridBagConstraints c_content = ASGUI.createDefaultGridbagconstraints();
		c_content.weightx = 100;
		c_content.fill = GridBagConstraints.HORIZONTAL;
		c_content.gridwidth = GridBagConstraints.REMAINDER;
		c_content.insets = new Insets(2, 2, 2, 2);

		contentPanel.add(row.panel, c_content,
				contentPanel.getComponentCount() - 2);
		user_rows.add(row);
		toInviteEmails.add(email);
		if (on_update != null) {
			on_update.run(email);
		}
		l_no_entries.setVisible(false);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * index is a position in user_rows; an index out of range or a row of another kind is ignored.
	 * The no-entries label comes back only when no rows of either kind are left.
	 */
	private void removeSelectedRow(int index) {
		if (index < 0 || index >= user_rows.size()) {
			return;
		}
		UserRow row = user_rows.get(index);
		if (row.type != ROW_TYPE_SELECTED) {
			return;
		}
		selectedEmails.remove(row.email);
		contentPanel.remove(row.panel);
		user_rows.remove(index);
		updateComboBox();
		if (on_update != null) {
			on_update.run(null);
		}

		l_no_entries.setVisible(user_rows.size() == 0);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Same as removeSelectedRow, for pending invitations. on_update is not called here.
	 */
	private void removeToInviteRow(int index) {
		if (index < 0 || index >= user_rows.size()) {
			return;
		}
		UserRow row = user_rows.get(index);
		if (row.type != ROW_TYPE_TO_INVITE) {
			return;
		}
		toInviteEmails.remove(row.email);
		contentPanel.remove(row.panel);
		user_rows.remove(index);
		updateComboBox();
		l_no_entries.setVisible(user_rows.size() == 0);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	private boolean isValidEmail(String email) {
		// Basic email validation
		if (email == null || email.isEmpty()) {
			return false;
		}
		// Check for @ and at least one character before and after it
		int atIndex = email.indexOf("@");
		if (atIndex <= 0 || atIndex >= email.length() - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the suggestion rows from scratch on every call. Blank text hides the suggestions,
	 * shows the list again and re-enables the header controls. Otherwise it disables those
	 * controls and shows up to 10 users whose email contains the text, ignoring case, in allUsers'
	 * sorted order. Users already selected, invited or excluded are skipped.
	 */
	private void updateSuggestions() {
		String searchText = filterTextField != null ? filterTextField.getText()
				: filterPanel.getText();

		suggestionsPanel.removeAll();
		if (searchText == null || searchText.trim().isEmpty()) {
			// Clear suggestions panel and hide it
			suggestionsPanel.removeAll();
			if (suggestionsScrollPane != null) {
				suggestionsScrollPane.setVisible(false);
			}

			if (scrollPane != null) {
				scrollPane.setVisible(true);
			}
			comboInputRow.combo.setEnabled(true);
			b_reload_users.setEnabled(true);
			cb_disabled.setEnabled(true);
			l_users_label.setEnabled(true);
			revalidate();
			repaint();
			return;
		}

		// Hide the scrollPane and show suggestionsScrollPane when filtering
		if (scrollPane != null) {
			scrollPane.setVisible(false);
			comboInputRow.combo.setEnabled(false);
			b_reload_users.setEnabled(false);
			cb_disabled.setEnabled(false);
			l_users_label.setEnabled(false);
		}
		if (suggestionsScrollPane != null) {
			suggestionsScrollPane.setVisible(true);
		}

		revalidate();
		repaint();

		// Convert search text to lowercase for case-insensitive comparison
		searchText = searchText.trim().toLowerCase();

		// Create filtered list of matching users
		ArrayList<JSONObject> matchingUsers = new ArrayList<JSONObject>();
		for (JSONObject user_data : allUsers) {
			String email = ASUtil.jsonGetString(user_data, "code");
			if (email == null) {
				continue;
			}

			// Check if search text matches email
			if (email.toLowerCase().contains(searchText)) {
				// Check if user is not already selected, invited, or excluded
				if (!selectedEmails.contains(email)
						&& !toInviteEmails.contains(email)
						&& !excludedEmails.contains(email)) {
					matchingUsers.add(user_data);
				}
			}
		}

		// If no matches found, just clear and return
		if (matchingUsers.isEmpty()) {
			suggestionsPanel.revalidate();
			suggestionsPanel.repaint();
			return;
		}

		// Limit number of suggestions (max 10)
		int maxSuggestions = Math.min(10, matchingUsers.size());

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 2, 1, 2);

		// Each row gets its own listener holding its own final email, so a click always adds the
		// user that row shows.
		for (int i = 0; i < maxSuggestions; i++) {
			final JSONObject user_data = matchingUsers.get(i);
			final String email = ASUtil.jsonGetString(user_data, "code");

			// Create a panel for each suggestion
			final ASPanel suggestionRow = new ASPanel(new GridBagLayout());
			suggestionRow.setOpaque(true);
			suggestionRow.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);

			// Add user icon and email
			GridBagConstraints c_row = ASGUI.createDefaultGridbagconstraints();
			c_row.insets = new Insets(4, 8, 4, 8); // Vertical padding
			c_row.weightx = 0;
			c_row.gridwidth = 1;

			// Get the icon for users
			ASLabel iconLabel = new ASLabel(ASGUI.getMatIcon("person",
					ASGUI.COLOR_TEXT, 16));
			suggestionRow.add(iconLabel, c_row);

			// Add the email label
			c_row.weightx = 100;
			ASLabel emailLabel = new ASLabel(email, ASGUI.COLOR_TEXT);
			ASGUI.setComponentFont(emailLabel, null, java.awt.Font.BOLD, 0);
			suggestionRow.add(emailLabel, c_row);

			// Add click listener and hover effect
			suggestionRow.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {

					// Selects the user, clears the filter text and swaps the list back in place of
					// the suggestions.
					addSelectedRow(email);

					// Clear the filter text field and hide suggestions
					filterPanel.clear(); // Use the filter panel's clear method
					suggestionsScrollPane.setVisible(false);
					if (scrollPane != null) {
						scrollPane.setVisible(true);
					}
					// Reset search state
					revalidate();
					repaint();
				}

				@Override
				public void mouseEntered(java.awt.event.MouseEvent e) {
					suggestionRow.setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
				}

				@Override
				public void mouseExited(java.awt.event.MouseEvent e) {
					suggestionRow
							.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				}
			});

			suggestionsPanel.add(suggestionRow, c);
		}

		// Add a bit of padding at the bottom
		GridBagConstraints c_spacer = ASGUI
				.createDefaultGridbagconstraints();
		c_spacer.weightx = 100;
		c_spacer.weighty = 100;
		c_spacer.gridwidth = GridBagConstraints.REMAINDER;
		// The filler takes the spare height so the suggestion rows stay at the top.
		suggestionsPanel.add(new ASLabel(), c_spacer);

		suggestionsPanel.revalidate();
		suggestionsPanel.repaint();
	}

	/**
	 * Acts only on SELECTED events from the header combo; deselect events and other sources are
	 * ignored. An empty or null selection adds nothing.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (!(e.getSource() instanceof ASComboBox)) {
			return;
		}
		@SuppressWarnings("unchecked")
		ASComboBox<String> combo = (ASComboBox<String>) e.getSource();
		if (comboInputRow != null && combo == comboInputRow.combo
				&& e.getStateChange() == ItemEvent.SELECTED) {
			String selected = (String) combo.getSelectedItem();
			if (selected == null || selected.isEmpty()) {
				return;
			}
			// Add the selected user to the list
			addSelectedRow(selected);
			// Reset combo to placeholder
			combo.setSelectedIndex(0);
		}
	}

	/**
	 * The address is used exactly as typed. An invalid address produces a warning; one already
	 * selected or pending is ignored without a message.
	 */
	private void addEmail(String email) {
		Window parentWindow = parent != null ? parent : ASWindow.getWindow();
		if (!isValidEmail(email)) {
			ASOptionPane.showMessageDialog(parentWindow,
					"Invalid email: " + email, "Add user by mail",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (selectedEmails.contains(email) || toInviteEmails.contains(email)) {
			return;
		}
		addToInviteRow(email);
		l_no_entries.setVisible(false);
	}

	/**
	 * Buttons other than reload are handled here. The invite button opens an input dialog, which
	 * returns null on cancel; any other button is matched against each row's delete button, and
	 * the row kind decides which remove method runs. The checkbox and the reload button both
	 * trigger a new fetch.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof ASButton
				&& e.getSource() != b_reload_users) {
			ASButton button = (ASButton) e.getSource();
			if (button == b_invite) {
				String email = ASOptionPane.showInputDialog(parent,
						"Enter user email:", "");
				if (email != null) {
					addEmail(email);
				}
				return;
			}
			// Find which row contains this button
			for (int i = 0; i < user_rows.size(); i++) {
				UserRow row = user_rows.get(i);
				if (row.deleteButton == button) {
					if (row.type == ROW_TYPE_SELECTED) {
						removeSelectedRow(i);
					} else if (row.type == ROW_TYPE_TO_INVITE) {
						removeToInviteRow(i);
					}
					break;
				}
			}
		} else if (e.getSource() == cb_disabled
				|| e.getSource() == b_reload_users) {
			// Reload users when the checkbox or reload button is used
			loadUsers();
		}
	}

	/**
	 * Counts both existing users and pending invitations.
	 */
	public int count() {
		return selectedEmails.size() + toInviteEmails.size();

	}

	/**
	 * Each pass runs from the end so removing a row does not shift the indexes still to be
	 * visited. Excluded emails are kept; the filter is emptied and the suggestions hidden.
	 */
	public void clear() {
		// Remove all selected users from UI
		for (int i = user_rows.size() - 1; i >= 0; i--) {
			UserRow row = user_rows.get(i);
			if (row.type == ROW_TYPE_SELECTED) {
				contentPanel.remove(row.panel);
				user_rows.remove(i);
			}
		}
		selectedEmails.clear();

		// Remove all to-invite users from UI
		for (int i = user_rows.size() - 1; i >= 0; i--) {
			UserRow row = user_rows.get(i);
			if (row.type == ROW_TYPE_TO_INVITE) {
				contentPanel.remove(row.panel);
				user_rows.remove(i);
			}
		}
		toInviteEmails.clear();

		// Clear filter and suggestions
		if (filterPanel != null) {
			filterPanel.setText("");
			filterPanel.setActive(false);
		}

		// Clear suggestions panel
		if (suggestionsScrollPane != null) {
			suggestionsScrollPane.setVisible(false);
		}
		if (suggestionsPanel != null) {
			suggestionsPanel.removeAll();
			suggestionsPanel.revalidate();
			suggestionsPanel.repaint();
		}

		updateComboBox();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Works on a snapshot, because each successful invitation later removes its address from
	 * toInviteEmails. Returns null if the user declines the confirmation or if any invitation
	 * fails; with nothing pending it returns the selected emails at once.
	 */
	public ArrayList<String> getResult() {
		// If there are users to invite, show confirmation
		ArrayList<String> emailsToInvite = new ArrayList<String>(toInviteEmails);
		if (!emailsToInvite.isEmpty()) {
			StringBuilder message = new StringBuilder();
			message.append("The following users will be invited to ")
					.append(ASCommon.getWorkspaceName()).append(":\n\n");

			for (String email : emailsToInvite) {
				message.append("• ").append(email).append("\n");
			}

			message.append("\nDo you want to proceed with sending invitations?");

			int response = ASOptionPane.showConfirmDialog(
					parent != null ? parent : ASWindow.getWindow(),
					message.toString(), "Invite users to ixtaro",
					3);

			if (response == JOptionPane.YES_OPTION) {
				// User confirmed - invite them
				if (!inviteUsers(emailsToInvite)) {
					// Invitation failed - return null to prevent returning users
					return null;
				}
			} else {
				// User cancelled - return null
				return null;
			}
		}

		// Return copy of selected emails
		return new ArrayList<String>(selectedEmails);
	}

	/**
	 * success and invitedCount are one-element arrays so the anonymous Runnable can write to them,
	 * since captured locals cannot be reassigned. After starting the dialog, this method checks
	 * every 100 ms until the static progress dialog is gone or hidden; an interrupt ends the wait.
	 * It returns true only if nothing failed or was cancelled and every address was invited.
	 */
	private boolean inviteUsers(ArrayList<String> emails) {
		// Get the parent component for dialog display
		final Window parentWindow = parent != null ? parent
				: ASWindow.getWindow();

		// Use a boolean array to track success state from callbacks
		final boolean[] success = { true };
		final int[] invitedCount = { 0 };

		new ASProgressDialog(parentWindow, new Runnable() {
			@Override
			public void run() {
				int total = emails.size();
				for (int i = 0; i < emails.size(); i++) {
					// A cancel marks the run as failed and stops before the next address.
					if (ASProgressDialog.getProgressDialog() != null
							&& ASProgressDialog.getProgressDialog()
									.isCancelled()) {
						success[0] = false;
						break;
					}

					final String email = emails.get(i);
					if (ASProgressDialog.getProgressDialog() != null) {
						// Progress is set before each call; with 4 addresses it shows 0, 25, 50
						// and 75, then 100 after the loop.
						ASProgressDialog.getProgressDialog().setProgress(
								(100 * i) / total);
						ASProgressDialog.getProgressDialog().setText(
								"Inviting " + email + "...");
					}

					// Invite the user in current thread (blocking)
					JSONObject inviteResult = inviteUser(email);

					if (inviteResult != null) {
						// Success - move user from toInvite to selected
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Find and remove the row from toInvite
								for (int j = user_rows.size() - 1; j >= 0; j--) {
									UserRow row = user_rows.get(j);
									if (row.type == ROW_TYPE_TO_INVITE
											&& email.equals(row.email)) {
										contentPanel.remove(row.panel);
										user_rows.remove(j);
										break;
									}
								}

								// Move from toInvite to selected
								toInviteEmails.remove(email);
								addSelectedRow(email);

								// Reload user list to include newly invited user
								loadUsers();
							}
						});
						invitedCount[0]++;
					} else {
						// Failed
						success[0] = false;

						final String errorEmail = email;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								ASOptionPane.showMessageDialog(
										parentWindow,
										"Failed to invite user: " + errorEmail,
										"Invite user failed",
										JOptionPane.WARNING_MESSAGE);
							}
						});
					}
				}

				// Set progress to 100% when done
				if (ASProgressDialog.getProgressDialog() != null) {
					ASProgressDialog.getProgressDialog().setProgress(100);
					if (success[0] && invitedCount[0] == emails.size()) {
						ASProgressDialog.getProgressDialog().setText(
								"All users invited successfully!");
					} else {
						ASProgressDialog.getProgressDialog().setText(
								"Invitation process completed with errors.");
					}
				}
			}
		}, "Inviting users...", false);

		// Wait for progress dialog to complete
		try {
			Thread.sleep(100); // Give it a moment to start
		} catch (InterruptedException e) {
			// Ignore
		}
		while (ASProgressDialog.getProgressDialog() != null
				&& ASProgressDialog.getProgressDialog().isVisible()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}

		// Return true only if all users were successfully invited
		return success[0] && invitedCount[0] == emails.size();
	}

	/**
	 * Posts the email as "code" with the lowercased role, falling back to the standard role when
	 * none is set. It returns null when checkResponse rejects the response, and also on any
	 * exception. A null response throws inside the debug call, lands in the catch and so yields
	 * null as well.
	 */
	private JSONObject inviteUser(String email) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("code", email);
			String inviteRole = (role != null && !role.isEmpty()) ? role
					: ASRole.ROLE_STANDARD;
			payload.put("role", inviteRole.toLowerCase());

			JSONObject response = ASCommon.eventPOST("/user/create", payload);
			ASCommon.debug("Invite response: " + response.toString());

			if (!ASGUI.checkResponse(response, "Could not invite user " + email
					+ "!", "Invite user to ixtaro")) {
				return null;
			}
			return response;
		} catch (Exception e) {
			ASCommon.warning(e);
			return null;
		}
	}

}
