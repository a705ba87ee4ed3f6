/*
 * Shows a two-step dialog for inviting someone to the workspace by email, and only an admin can
 * build it. In the choose step, Next checks the email and looks up the user; if no user comes
 * back, the email is copied to the invite step. In the invite step, Invite checks the role rules,
 * asks for confirmation, posts the invitation and closes the dialog on success. The mode field
 * decides which panel and which button updateInviteDialog shows. The listeners, the runnables and
 * create() all share the static _result, which holds the first created-user record.
 */
package com.ixtaro.gui.user;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * Invite new user dialog GUI.
 *
 */
public class ASInviteDialog extends ASDialog implements KeyListener, ActionListener, ItemListener, MouseListener {

	private static final long serialVersionUID = 494122932880086964L;

	/**
	 * MODE_INIT is used only as the starting mode, so the first setMode call to MODE_CHOOSE or
	 * MODE_INVITE always differs from it and always triggers updateInviteDialog.
	 */
	private static int MODE_INIT = 0;
	private static int MODE_CHOOSE = 1;
	private static int MODE_INVITE = 2;

	/**
	 * These descriptions appear as grey labels under the role combo box, one per role, in the same
	 * order as the combo items.
	 */
	private static String ROLE_DESC_USER = "Standard ixtaro user, recipient of deliveries/upload requests or having access to shared content.";
	private static String ROLE_DESC_EMPLOYEE = "Elevated ixtaro user, can access all (root)shares, create deliveries and share material.";
	private static String ROLE_DESC_ADMIN = "Elevated ixtaro user that has full permission to configure and manage the entire ixtaro workspace.";

	/**
	 * Mode, indicating panel visible (all panels toggled when switching).
	 */
	private int mode;

	/**
	 * These components are built by createChoosePanel and createInvitePanel and then read by the
	 * listeners and by updateInviteDialog.
	 */
	ASNotificationPanel l_notifications;
	ASTextField tf_choose_username;
	JPanel p_choose;
	ASTextField tf_invite_username;
	ASComboBox<String> cb_invite_clearance_new;
	ASCheckBox cb_create_home_share;
	ASCheckBox cb_give_all_volumes_access;
	ASLabel l_note;
	ASLabel l_warn_no_access;
	ASTextArea ta_invite_message;
	JPanel p_invite;

	ASButton b_next;
	ASButton b_invite;
	ASButton b_cancel;

	/**
	 * This field is static, so every instance shares it; each constructor resets it to null and
	 * only a successful invite sets it.
	 */
	public static JSONObject _result;

	public ASInviteDialog(Window parent) {
		this(null, parent);
	}

	/**
	 * A non-null email skips the choose step: it fills both email fields and opens the dialog
	 * straight in invite mode.
	 */
	public ASInviteDialog(String email, Window parent) {
		// Falls back to the main application window when no parent is given.
		super(parent != null ? parent : ASWindow.getWindow(), "Invite user to " + ASCommon.getWorkspaceName());
		// Resetting first means create() returns null when the dialog is cancelled, the invite
		// fails or the caller is not an admin.
		_result = null;
		mode = MODE_INIT;
		this.setModal(true);
		// A non-admin returns here before any component exists or placeAndShow is called, so the
		// dialog is never laid out.
		if (!ASCommon.adminRole()) {
			ASOptionPane.showMessageDialog(getDialog(), "You need to be an administrator to invite members to the workspace!", "Invite user to ixtaro",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
		p_content.addKeyListener(this);
		// The decoration is kept in wd because the help URI is set on it after the layout is
		// finished.
		wd = ASWindowDecoration.apply(this, p_content, c);
		p_content.add((l_notifications = new ASNotificationPanel(p_content)), c);
		// Both step panels share one column with a large vertical weight, and updateInviteDialog
		// makes only one of them visible at a time.
		c.weighty = 100;
		c.insets = new Insets(20, 1, 20, 1);
		p_content.add((p_choose = createChoosePanel()), c);
		p_content.add((p_invite = createInvitePanel()), c);
		c.insets = new Insets(1, 1, 1, 1);

		ASLabel l_admin = null;
		p_content.add(
				ASGUI.createSplitPanel(new ASLabel(),
						l_admin = new ASLabel("<html><a style='color: rgb(166, 167, 190);' href='#'>Manage users</a></html>",
								ASGUI.getMatIcon("open_in_new", ASGUI.COLOR_LINK))),
				c);
		// Pressing the "Manage users" link opens the admin users page without closing this dialog.
		l_admin.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				ASCommon.openAdminURL("users");
			};

		});

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		// The button row is centred by two empty spacer labels of weight 50, one on each side,
		// around buttons of weight 1.
		JPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c_buttons = ASGUI.createDefaultGridbagconstraints();
		c_buttons.gridheight = GridBagConstraints.REMAINDER;
		c_buttons.weightx = 50.0;
		p_buttons.add(new JLabel(), c_buttons);

		b_next = new ASButton(1, 2, "Next ", ASGUI.getMatIcon("chevron_right"), ASGUI.COLOR_ACTION);
		b_next.setRolloverIcon(ASGUI.getMatIconHover("send"));
		b_next.addActionListener(this);
		ASGUI.setComponentDimensions(b_next, 125, 30);
		// Next and Invite start hidden, and updateInviteDialog shows whichever one matches the
		// current mode.
		b_next.setVisible(false);
		b_invite = new ASButton(1, 2, "Invite ", ASGUI.getMatIcon("send2"), ASGUI.COLOR_OK);
		b_invite.setRolloverIcon(ASGUI.getMatIconHover("send2"));
		b_invite.addActionListener(this);
		ASGUI.setComponentDimensions(b_invite, 125, 30);
		b_invite.setVisible(false);
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		c_buttons.weightx = 1;
		// On Mac, Cancel is placed before the action buttons; on other platforms it is placed
		// after them.
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel, c_buttons);
			p_buttons.add(b_next, c_buttons);
			p_buttons.add(b_invite, c_buttons);
		} else {
			p_buttons.add(b_next, c_buttons);
			p_buttons.add(b_invite, c_buttons);
			p_buttons.add(b_cancel, c_buttons);
		}
		c_buttons.weightx = 50.0;
		c_buttons.gridwidth = GridBagConstraints.REMAINDER;
		p_buttons.add(new JLabel(), c_buttons);
		p_content.add(p_buttons, c);
		// The mode switch is queued on the event thread, so it runs after the constructor has
		// built the layout. The p_choose.setVisible(true) call is undone by updateInviteDialog,
		// because in MODE_INVITE that method hides the choose panel.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (email != null) {
					p_choose.setVisible(true);
					tf_choose_username.setText(email);
					tf_invite_username.setText(email);
					setMode(MODE_INVITE);
				} else {
					setMode(MODE_CHOOSE);
					tf_choose_username.requestFocus();
				}
			}
		});
		// This call runs while mode is still MODE_INIT, so both panels and both Next and Invite
		// stay hidden and only Cancel shows until the queued runnable runs.
		updateInviteDialog();
		wd.setHelpURI("admin/user");
		placeAndShow(700, 380, true);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	/**
	 * Builds the email entry step, with spacer labels above and below the form row; the panel
	 * starts hidden.
	 */
	private JPanel createChoosePanel() {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 1;
		c.insets = new Insets(30, 10, 1, 10);
		p.add(new JLabel(), c);
		c.weighty = 1;
		c.insets.top = 50;
		tf_choose_username = new ASTextField();
		tf_choose_username.addKeyListener(this);
		ASGUI.setComponentFont(tf_choose_username, null, Font.BOLD, 1);
		// Clicking the email field while in invite mode returns the dialog to the choose step.
		tf_choose_username.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (mode == MODE_INVITE)
					setMode(MODE_CHOOSE);
			}
		});
		p.add(ASGUI.createFormPanel("Email:", 60, tf_choose_username), c);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new JLabel(), c);
		p.setVisible(false);
		return p;
	}

	/**
	 * Builds the invite step: the read-only email, the role combo box, the access checkboxes and
	 * an optional message. The panel starts hidden.
	 */
	private JPanel createInvitePanel() {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		tf_invite_username = new ASTextField();
		ASGUI.setComponentFont(tf_invite_username, null, -1, 2);
		// The field is disabled, so the email can only be changed in the choose step. Both of its
		// mouse listeners call setMode(MODE_CHOOSE), and the second call does nothing because the
		// mode is already changed.
		tf_invite_username.setEnabled(false);
		tf_invite_username.addMouseListener(this);
		p.add(ASGUI.createFormPanel("Email:", 100, tf_invite_username), c);
		tf_invite_username.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				setMode(MODE_CHOOSE);
			}
		});

		c.weighty = 1;
		p.add(ASGUI.createFormPanel("Role(clearance):", 100,
				cb_invite_clearance_new = new ASComboBox<String>(new String[] { " "+ASUtil.UCFC(ASRole.ROLE_STANDARD) }), 150), c);
		cb_invite_clearance_new.addItem(" "+ASUtil.UCFC(ASRole.ROLE_EMPLOYEE));
		cb_invite_clearance_new.addItem(" "+ASUtil.UCFC(ASRole.ROLE_ADMIN));
		cb_invite_clearance_new.setToolTipText("Set the role / clearance level for new workspace member");
		cb_invite_clearance_new.setSelectedIndex(0);
		// The listener is added after the initial selection so that updateInviteDialog cannot run
		// before the checkboxes below exist.
		cb_invite_clearance_new.addItemListener(this);
		ASGUI.setComponentFont(cb_invite_clearance_new, null, Font.BOLD, 1);
		c.insets = new Insets(0, 10, 0, 1);
		p.add(new ASLabel("- Standard user; " + ROLE_DESC_USER + ".", ASGUI.COLOR_TEXT_SUBTLE), c);
		p.add(new ASLabel("- Employee; " + ROLE_DESC_EMPLOYEE + ".", ASGUI.COLOR_TEXT_SUBTLE), c);
		p.add(new ASLabel("- Admin; " + ROLE_DESC_ADMIN + ".", ASGUI.COLOR_TEXT_SUBTLE), c);

		c.insets = new Insets(10, 4, 2, 4);
		p.add(cb_give_all_volumes_access = new ASCheckBox("Give access to ALL volumes"), c);
		// This checkbox's action does not match any button in actionPerformed, so it only reaches
		// the final updateInviteDialog call.
		cb_give_all_volumes_access.addActionListener(this);
		cb_give_all_volumes_access.setToolTipText("Give employee full access to all volumes, and shares beneath those, within workspace.");
		// All-volumes access is ticked by default unless the workspace is BYOS.
		if (!ASCommon.isBYOS()) {
			cb_give_all_volumes_access.setSelected(true);
		}

		c.insets = new Insets(2, 4, 0, 4);
		p.add(ASGUI.createFormPanel(cb_create_home_share = new ASCheckBox("Create home share"),
				l_warn_no_access = new ASLabel("User will not have initial access to any deliveries or shared folders!",
						ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING), ASGUI.COLOR_WARNING)),
				c);
		cb_create_home_share.setToolTipText(
				"Create a home share for the new user, allowing them to upload files to their personal ixtaro space in a new empty shared folder.");
		cb_create_home_share.addActionListener(this);
		// The home-share default follows the workspace's automatic home-share setting.
		cb_create_home_share.setSelected(ASCommon.getWorkspace().autoCreateHomeShares());
		l_warn_no_access.setVisible(false);

		c.insets = new Insets(10, 4, 2, 4);
		c.weighty = 10;
		c.gridheight = GridBagConstraints.REMAINDER;
		ta_invite_message = new ASTextArea();
		ta_invite_message.setRows(3);
		ta_invite_message.setLineWrap(true);
		// The message area spans the rest of the panel height, and its text is sent as the
		// invitation message.
		p.add(ASGUI.createFormPanel("Message to user:", 18, 100, ta_invite_message, Integer.MAX_VALUE), c);
		p.setVisible(false);
		return p;
	}

	/**
	 * Ignoring a change to the current mode avoids needless panel rebuilds and repeated
	 * notifications.
	 */
	private void setMode(int new_mode) {
		if (new_mode == mode)
			return;
		mode = new_mode;
		updateInviteDialog();
	}

	/**
	 * Only delegates; window closing is handled by DISPOSE_ON_CLOSE.
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	/**
	 * Enter clicks Next in choose mode and Invite otherwise, going through actionPerformed as a
	 * real click would. Escape closes the dialog without setting _result.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (mode == MODE_CHOOSE)
				b_next.doClick();
			else
				b_invite.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.setVisible(false);
			this.dispose();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		updateInviteDialog();
	}

	/**
	 * Works out all visibility from mode, the selected role and the checkboxes. Hiding the
	 * notification first ensures that only a warning matching the current choice is shown again.
	 * For example, choosing the employee item with all-volumes unticked shows the audit warning
	 * and the checkbox; choosing the standard item with home share unticked shows the no-access
	 * label.
	 */
	public void updateInviteDialog() {
		ASCommon.debug("updateInviteDialog()");
		l_notifications.hideNotification();
		p_choose.setVisible(mode == MODE_CHOOSE);
		p_invite.setVisible(mode == MODE_INVITE);
		String role = ((String) cb_invite_clearance_new.getSelectedItem()).trim();
		if (role != null) {
			if (role.equalsIgnoreCase(ASRole.ROLE_EMPLOYEE)) {
				if (!cb_give_all_volumes_access.isSelected()) {
					l_notifications.showNotification(ASLogRecord.WARNING,
							"Please note: User will be able to audit workspace, and you will need to grant access to volumes.");
				}
			} else if (role.equalsIgnoreCase(ASRole.ROLE_ADMIN)) {
				l_notifications.showNotification(ASLogRecord.WARNING,
						"Please note: User will have full access and permission to administrate ixtaro workspace.");
			}
		}
		// The all-volumes option is only visible for the employee role; for other roles it stays
		// hidden but keeps its ticked state.
		cb_give_all_volumes_access.setVisible(role.equalsIgnoreCase(ASRole.ROLE_EMPLOYEE));
		cb_create_home_share.setText("Create home share");
		l_warn_no_access.setVisible(role.equalsIgnoreCase(ASRole.ROLE_STANDARD) && !cb_create_home_share.isSelected());
		b_next.setVisible(mode == MODE_CHOOSE);
		b_invite.setVisible(mode == MODE_INVITE);
	}

	/**
	 * Dispatches on the button that fired. Checkbox actions and the calls to execute reach the
	 * updateInviteDialog call at the end, and any exception is only logged.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == b_next) {
				/**
				 * Check if provided user is already in user base
				 */
				if (tf_choose_username.getText().indexOf("@") == -1) {
					ASOptionPane.showMessageDialog(getDialog(), "Please enter a valid user email address!", "Invite new user to ixtaro",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The email is captured for the messages, while the lookup reads the field again.
				final String ident = tf_choose_username.getText();
				b_next.execute(new Runnable() {

					@Override
					public void run() {
						try {
							ArrayList<ASGraphQLVariable> vars = new ArrayList<>();
							vars.add(new ASGraphQLVariable("code", tf_choose_username.getText()));
							// A non-null user means the email already belongs to a workspace
							// member, so the dialog warns and stays in the choose step; a null
							// result moves on to the invite step.
							JSONObject user = ASUser.fetchUser(vars, ASUser.DEFAULT_ATTRIBUTES);
							if (user != null) {
								l_notifications.showNotification(ASLogRecord.WARNING, "User " + ident + " already invited!");
								ASOptionPane.showMessageDialog(getDialog(),
										"User " + ident + " already a member of the " + ASCommon.getWorkspaceName() + " ixtaro workspace!",
										"Invite new user to ixtaro", JOptionPane.WARNING_MESSAGE);
								return;
							} else {
								// Allow inviting existing ixtaro user
								tf_invite_username.setText(ident);
								setMode(MODE_INVITE);
							}
						} catch (IxtaroTokenExpiredException e1) {
							ASCommon.warning(e1);
							ASWindow.getWindow().tokenExpired();
						} catch (Exception e1) {
							ASCommon.warning(e1);
							l_notifications.showNotification(ASLogRecord.ERROR,
									"Could not validate entered email! Details: " + e1);
						}
					}
				});
			} else if (e.getSource() == b_invite) {
				b_invite.execute(new Runnable() {

					@Override
					public void run() {
						JSONObject d = new JSONObject();
						String ident = tf_invite_username.getText();
						if (ident == null || ident.length() == 0 || ident.indexOf("@") <= 1) {
							ASOptionPane.showMessageDialog(getDialog(), "Please enter a valid user E-mail address!", "Invite new user to ixtaro",
									JOptionPane.WARNING_MESSAGE);
							return;
						}
						d.put("code", ident);
						// The role is trimmed and lowercased, and this form is what the request
						// sends.
						String role = ((String) cb_invite_clearance_new.getSelectedItem()).trim().toLowerCase();
						if (role.equalsIgnoreCase(ASRole.ROLE_ADMIN)) {
							// Admin and employee invites need explicit confirmation; any answer
							// other than YES aborts without sending.
							if (ASOptionPane.showConfirmDialog(getDialog(),
									"Please acknowledge that you are about to invite '" + ident + "' as an " + ASCommon.getWorkspace().getName()
											+ " administrator. \n\nBesides having access to all shares, user will also be able to administrate "
											+ ASCommon.getWorkspace().getName() + ".",
									"Invite admin", 2) != JOptionPane.YES_OPTION) {
								return;
							}
						} else if (role.equalsIgnoreCase(ASRole.ROLE_EMPLOYEE)) {
							if (ASOptionPane.showConfirmDialog(getDialog(),
									"Please acknowledge that you are about to invite '" + ident + "' as " + ASCommon.getWorkspace().getName()
											+ " employee. \n\nUser will get access to workspace and its deliveries, and volumes granted access to.",
									"Invite employee", 2) != JOptionPane.YES_OPTION) {
								return;
							}
						} else {
							// Non-admin user, force create home share
							if (!cb_create_home_share.isSelected()) {
								ASOptionPane.showMessageDialog(getDialog(), "Home share must be created when inviting a standard user to workspace!",
										"User invited", JOptionPane.WARNING_MESSAGE);
								return;
							}
						}
						d.put("create_home_share", cb_create_home_share.isSelected());

						// The flag is sent only for employees with the box ticked; otherwise the
						// key is left out.
						if (role.equalsIgnoreCase(ASRole.ROLE_EMPLOYEE) && cb_give_all_volumes_access.isSelected()) {
							d.put("give_all_volumes_access", true);
						}
						d.put("role", role);
						d.put("message", ta_invite_message.getText());
						JSONObject response;
						response = ASCommon.eventPOST("/user/create", d);
						ASCommon.debug("Invite response: " + response.toString());
						// On success, the first element of the response's "result" list becomes
						// _result. The "known" flag decides whether the message speaks of an
						// existing account or a new one, and the dialog then closes.
						if (ASGUI.checkResponse(response, "Could not invite user " + ident + "!", "Invite user to ixtaro")) {
							_result = (JSONObject) ((ArrayList) response.get("result")).get(0);
							String message = "";
							if (ASUtil.jsonGetBool(response, "known")) {
								message = "An invitation email has been sent to existing ixtaro user " + ident + ", providing access to "
										+ ASCommon.getWorkspace().getName() + ".";
							} else {
								message = "An invitation email has been sent to new ixtaro user " + ident + ", providing access to "
										+ ASCommon.getWorkspace().getName() + " as soon as they have signed up their personal account.";
							}
							ASOptionPane.showMessageDialog(getDialog(), message, "User invited", JOptionPane.INFORMATION_MESSAGE);
							ASInviteDialog.this.setVisible(false);
							ASInviteDialog.this.dispose();
						}
					}
				});
			} else if (e.getSource() == b_cancel) {
				// Returns early so that updateInviteDialog does not run on a disposed dialog.
				this.setVisible(false);
				this.dispose();
				return;
			}
			updateInviteDialog();
		} catch (Exception ex) {
			ASCommon.warning(ex);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Same return-to-choose behaviour as the adapter on tf_invite_username; this class is also
		// registered as its mouse listener.
		if (e.getSource() == tf_invite_username) {
			setMode(MODE_CHOOSE);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Lets the anonymous runnables pass this dialog as the parent, where their own this would mean
	 * the Runnable.
	 */
	private JDialog getDialog() {
		return this;
	}

	/**
	 * Builds the dialog with the main window as parent and returns _result as it stands after the
	 * constructor returns.
	 */
	public static JSONObject create() {
		new ASInviteDialog(ASWindow.getWindow());
		return _result;
	}

}
