/*
 * Modal dialog for granting and revoking user access to either a share, optionally limited to a
 * subfolder, or a whole volume, depending on whether path.share is set. The upper half holds an
 * ASCreateACLPanel; the Grant button runs createACL for each picked user inside a progress dialog,
 * then clears the picks and reloads. The lower half lists existing ACL entries, fetched on a
 * background thread. Toggling a right there sends a PUT, and removing an entry asks for
 * confirmation and sends a DELETE. The static _modified flag is reset when the dialog opens and
 * set after each successful change, so callers can check modified() afterwards.
 */
package com.ixtaro.gui.acl;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetRemovalListener;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASModifyACLDialog extends ASDialog implements ActionListener, KeyListener, ASWidgetRemovalListener {
	private static final long serialVersionUID = 5184093201335058050L;

	boolean allow_write;
	String prev_user;

	/**
	 * The constructor sets only one of share and volume, and isShareACL tells the two modes apart
	 * by which one is non-null.
	 */
	ASFile path;
	ASShare share;
	ASShare volume;

	ASNotificationPanel l_notification;

	ASCreateACLPanel p_acls;

	ASButton b_grant;

	ASACLListWidget l_acls;
	ASButton b_done;

	/**
	 * Static, so the value is shared by every instance of the dialog rather than kept per window.
	 */
	private static ASUser _selected_user = null;

	private static boolean _modified = false;

	public ASModifyACLDialog(Window parent, String title, ASFile path, boolean allow_write) {
		super(parent, title);
		// The flag is cleared here so that modified() reports only the changes made in this
		// session of the dialog.
		_modified = false;
		this.path = path;

		if (path.share != null) {
			this.share = ASCommon.getWorkspace().getShare(path.share);
		} else {
			this.volume = ASCommon.getWorkspace().getShare(path.volume);
		}
		this.allow_write = allow_write;

		this.prev_user = ASCommon.getWorkspace().getSetting("last-chosen-user-" + ASCommon.getSettingKeyWorkspaceAndUsername());
		// A stored value such as "name (detail)" is cut to the text before the first parenthesis
		// and trimmed, giving "name".
		if (this.prev_user != null && -1 < this.prev_user.indexOf('(')) {
			this.prev_user = this.prev_user.split("\\(")[0].trim();
		}
		JSplitPane sp;

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_content = createContentPanel(this.getContentPane());

		c.gridwidth = GridBagConstraints.REMAINDER;

		this.wd = ASWindowDecoration.apply(this, p_content, c);

		this.l_notification = new ASNotificationPanel(p_content);
		c.weightx = 100;
		c.insets = new Insets(1, 1, 1, 1);
		p_content.add(this.l_notification, c);

		c.insets = new Insets(5, 5, 1, 5);
		this.l_acls = new ASACLListWidget(this);

		this.l_acls.setTitle("Currently shared with:");
		this.l_acls.setProperty(ASListWidget.PROP_CHECKABLE, false);
		this.l_acls.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		this.l_acls.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
		if (!isShareACL()) {
			// If in volume mode root folder is used, no point at showing
			// path column
			this.l_acls.setProperty(ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {
					ASACLListWidget.COL_PATH
			});
		}
		this.l_acls.setWidgetRemovalListener(this);
		// The list passes a JSONObject holding the "acl" entry and one right; only that right is
		// sent, and the write value is used whenever "read" is absent.
		this.l_acls.setProperty(ASACLListWidget.PROP_ACL_ON_MODIFY,
				new ASRunnable() {

					@Override
					public Object run(Object o) {
						JSONObject data = (JSONObject) o;

						ASACL acl = (ASACL) data.get("acl");
						JSONObject payload = new JSONObject();
						if (data.containsKey("read")) {
							payload.put("read", ASUtil.jsonGetBool(data, "read"));
						} else {
							payload.put("write", ASUtil.jsonGetBool(data, "write"));
						}
						JSONObject response = ASCommon.eventPUT("/acl/edit", payload, acl.id);
						ASCommon.debug("ACL edit response: " + response.toString());
						if (ASGUI.checkResponse(response, "Could not modify ACL!", "Modify user ACL")) {
							String str_action = "";
							if (data.containsKey("read")) {
								str_action += (ASUtil.jsonGetBool(payload, "read") ? "Granted" : "Revoked") + " read access";
							} else if (data.containsKey("write")) {
								str_action += (ASUtil.jsonGetBool(payload, "write") ? "Granted" : "Revoked") + " write access";
							}
							l_notification.showNotification(ASLogRecord.INFO, str_action + " for user " + acl.entity_hr);
							_modified = true;
							// The reload is queued on the event thread so that it runs after this
							// callback has returned.
							SwingUtilities.invokeLater(new Runnable() {

								@Override
								public void run() {
									reloadACLs();
								}

							});

						}
						return null;
					}
				});
		this.l_acls.build();

		c.weighty = 100;
		p_content.add(
				sp = new ASSplitPane(
						JSplitPane.VERTICAL_SPLIT,
								createInputPanel(parent),
								l_acls),
						c);
		c.insets = new Insets(10, 20, 5, 20);

		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		JPanel p_buttons = new ASPanel(new FlowLayout());
		this.b_done = new ASButton("Done", ASGUI.COLOR_CANCEL);
		this.b_done.addActionListener(this);
		ASGUI.setComponentDimensions(this.b_done, 160, 24);
		p_buttons.add(this.b_done);
		p_content.add(p_buttons, c);

		this.addKeyListener(this);

		// Starts the background fetch, so the list fills in after the dialog has been built.
		this.reloadACLs();

		updateDialog();

		// The half-and-half resize weight is applied only after the pending layout work has run.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				sp.setResizeWeight(0.5);
			}
		});

		wd.setHelpURI("file-sharing");

		// Show
		this.setModal(true);
		this.placeAndShow(1100, 650, true);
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

	public ASPanel createInputPanel(Window parent) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 100;
		// Shares pick from standard users and volumes from employees; Write is preselected only in
		// volume mode, and only when writing is allowed.
		p.add(
				p_acls = new ASCreateACLPanel(parent,
						this.share != null ? ASRole.ROLE_STANDARD : ASRole.ROLE_EMPLOYEE,
								this.allow_write,
								!isShareACL(),
								new ASRunnable() {

							@Override
							public Object run(Object arg) {
								updateDialog();
								return null;
							}
						}),
						c);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		JPanel p_buttons = new ASPanel(new FlowLayout());
		b_grant = new ASButton("Grant user access", ASGUI.getMatIcon("add"), ASGUI.COLOR_SUCCESS);
		ASGUI.setComponentDimensions(b_grant, 160, b_grant.getPreferredSize().height);
		b_grant.addActionListener(this);
		p_buttons.add(b_grant);
		p.add(p_buttons, c);

		return p;
	}

	private boolean isShareACL() {
		if (this.share != null) {
			return true;
		}
		return false;
	}

	public String strType() {
		if (this.share != null) {
			return this.share.strType();
		}
		return this.volume.strType();
	}

	public String strShare() {
		if (this.share != null) {
			return this.share.name;
		}
		return this.volume.name;
	}

	/**
	 * Fetches the ACL entries for target "share:<share or volume id>" off the event thread and
	 * syncs them into the list. An expired token closes the dialog directly from this thread,
	 * while any other error is shown through invokeLater before the dialog closes.
	 */
	private void reloadACLs() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
					vars.add(new ASGraphQLVariable("target", "share:" + (isShareACL() ? path.share : path.volume)));
			
					ArrayList<JSONObject> acls_data = ASACL.fetchACLs(vars, ASACL.DEFAULT_ATTRIBUTES);
					ArrayList<ASACL> acls = new ArrayList<ASACL>();
					for (JSONObject acl_data : acls_data) {
						acls.add(new ASACL(acl_data));
					}
					l_acls.sync(acls);
				} catch (IxtaroTokenExpiredException ate) {
					ASCommon.warning(ate);
					ASWindow.getWindow().tokenExpired();
					dispose();
					setVisible(false);

				} catch (final Exception e) {
					ASCommon.warning(e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ASOptionPane.showMessageDialog(getDialog(), "Could not load ACLs fom ixtaro, details: " + e);
							setVisible(false);
							dispose();
						}
					});

				}

			}
		});

		t.start();
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter grants and Escape closes; doClick on a disabled button fires no action, so Enter
		// with no picks does nothing.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			b_grant.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			b_done.doClick();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	private void createACL(String email, boolean reload) {
		// Builds the wording for the confirmation: read and write give "download & list files as
		// well as upload & modify files", while write alone gives just "upload & modify files".
		String str_access = this.p_acls.isRead() ? "download & list files" : "";
		if (this.p_acls.isWrite())  {
			str_access += ((str_access.length() > 0) ? " as well as " : "");
			str_access += "upload & modify files";
		}

		if (isShareACL()) {
			// Any answer other than 0 (yes) skips this user only, and the batch loop goes on to
			// the next one.
			if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"Please confirm giving user '" + email + "' access to " + strType()
					+ " '" + strShare() + "'"
							+ ((this.path.path != null && this.path.path.length() > 0) ? (", subfolder: '" + path.path + "'")
									: "")
							+ ".\n\n"
							+ "They will be able to " + str_access) != 0) {
				return;
			}
		} else {
			if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"Please confirm giving employee '" + email + "' full access to " + strType()
					+ " " + strShare() + ".\n\n"
							+ "They will be able to "
							+ str_access + ", share folders/collections with users, send deliveries and audit the volume.") != 0) {
				return;
			}
		}

		JSONObject d = new JSONObject();
		d.put("entity", "user:" + email);
		// Share grants name the share and a path, "/" when no subfolder is set; volume grants
		// carry no path.
		d.put("target", "share:" + (isShareACL() ? this.path.share : this.path.volume));
		if (isShareACL()) {
			d.put("path",
					this.path.path != null && this.path.path.length() > 0 ? this.path.path : "/");
		}
		d.put("read", this.p_acls.isRead());
		d.put("write", this.p_acls.isWrite());
		// The message is sent only when notify is ticked.
		if (this.p_acls.doNotify()) {
			d.put("notify", true);
			d.put("message", this.p_acls.getMessage());
		}
		JSONObject response = ASCommon.eventPOST("/acl/create", d);
		ASCommon.debug("Create ACL entry response: " + response.toString());
		if (ASGUI.checkResponse(response, "Could not create ACL entry!", "Grant user access to ")) {
			if (isShareACL()) {
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
						"Successfully shared " + path.toStringHR() + " with user '" + email
						+ "'!");
			} else {
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
						"Successfully shared volume with user '" + email + "'!");
			}
			_modified = true;
			// Remembers the last user who was granted access, in the setting that the constructor
			// reads.
			ASCommon.getWorkspace().setSetting(
					"last-chosen-user-" + ASCommon.getSettingKeyWorkspaceAndUsername(), email);
			// The batch grant passes false because its finally block reloads once after the whole
			// loop.
			if (reload) {
				this.reloadACLs();
				updateDialog();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == this.b_done) {
			// Closing with picks still pending needs an extra confirmation, and any answer other
			// than yes keeps the dialog open.
			if (this.p_acls.count() > 0 && ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
					"You have pending user(s) that not have been granted access yet, proceed?") != 0) {
				return;
			}

			setVisible(false);
			dispose();

		} else if (e.getSource() == this.b_grant) {

			this.l_notification.hideNotification();

			final ArrayList<String> users = this.p_acls.getEmails();
			@SuppressWarnings("unused")
			ASProgressDialog p = new ASProgressDialog(this, new Runnable() {
				public void run() {
					try {
						for (String email : users) {
							if (ASProgressDialog.getProgressDialog().isCancelled()) {
								return;
							}
							createACL(email, false);
							ASProgressDialog.getProgressDialog().setTitle("Granting user '" + email + "' access...");
						}
					} finally {
						// Runs even after a cancel or an exception, so picks that were not granted
						// are dropped.
						p_acls.clear();
						reloadACLs();
						updateDialog();
					}
				}
			}, "Granting access", true, -1);
		}
		// Runs for every action, including right after the grant job has been started.
		updateDialog();
	}

	private JDialog getDialog() {
		return this;
	}

	public void setSelectedUser(ASUser user) {
		_selected_user = user;
	}

	public ASUser getSelectedUser() {
		return _selected_user;

	}

	@Override
	public boolean onWidgetRemoval(ASListWidget list, Object item) {
		ASACL acl = (ASACL) item;

		String s_folder = "";

		if (acl.path != null && acl.path.length() > 0) {
			s_folder = "folder '" + acl.path + "' @ ";
		}

		if (ASOptionPane.showConfirmDialog(ASWindow.getWindow(),
				"Please confirm revoking user " + acl.entity_hr + " access to "
						+ s_folder + this.strType() + " " + (isShareACL() ? share.name : volume.name) + "?") == 0) {
			JSONObject d = new JSONObject();
			JSONObject response = ASCommon.eventDELETE("/acl/delete", d, acl.id);
			ASCommon.debug("Delete ACL entry response: " + response.toString());
			if (ASGUI.checkResponse(response, "Could not delete ACL!", "Delete ACL entry")) {
				l_notification.showNotification(ASLogRecord.INFO,
						"ACL entry '" + acl.path + "' were successfully deleted!");
				_modified = true;
			}

			reloadACLs();
			return true;

		} else {
			return false;
		}

	}

	private void updateDialog() {
		ASCommon.debug("updateACLCreateDialog()");
		// Grant is enabled only while users are picked, and the close button reads "Close" instead
		// of "Done" while picks are pending.
		this.b_grant.setEnabled(this.p_acls.count() > 0);
		this.b_done.setText(this.p_acls.count() > 0 ? "Close" : "Done");
	}

	public static boolean modified() {
		return _modified;
	}

}
