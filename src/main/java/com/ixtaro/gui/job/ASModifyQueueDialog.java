/*
 * Shows a modal form for creating a job queue or editing one given as a JSON object, and sends the
 * result to the backend. A null queue means create mode: fields start empty or at defaults, and OK
 * posts every field to /job/create. A non-null queue fills the fields and adds a More settings
 * button and an ID row; OK then sends only the changed fields with PUT to /job/edit. After a
 * response that checkResponse accepts, the workspace queue list is reloaded and the dialog closes.
 * showJobQueueEditDialog loads a queue by id behind a progress dialog and then opens this form for
 * it.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASSpinner;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASModifyQueueDialog extends ASDialog implements KeyListener, ActionListener, ItemListener, MouseListener {
	private static final long serialVersionUID = 8913337969203100343L;

	/**
	 * Queue being edited, or null in create mode; every q != null check in the class switches
	 * between the two modes.
	 */
	JSONObject q;
	ASNotificationPanel l_notifications;
	JTextField tf_name;
	JTextField tf_code;
	JCheckBox cb_enable;
	JSpinner s_priority;
	JCheckBox cb_default;
	JTextArea ta_description;

	ASButton b_more_settings;
	ASButton b_ok;
	ASButton b_cancel;

	/**
	 * Reset to false by each constructor call.
	 */
	public static boolean was_run = false;

	public ASModifyQueueDialog() {
		this(null, null);
	}

	public ASModifyQueueDialog(JSONObject q) {
		this(null, q);
	}

	/**
	 * Uses the main window as owner when no parent is given. Builds the form top to bottom with
	 * one shared GridBagConstraints, so each insets or weighty change applies to every component
	 * added after it until changed again.
	 */
	public ASModifyQueueDialog(Window parent, JSONObject q) {
		super(parent != null ? parent : ASWindow.getWindow());
		this.q = q;

		setTitle((q != null ? "Edit queue '" + ASUtil.jsonGetString(q, "code") + "'" : "Create queue"));

		was_run = false;
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		final ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.getContentPane().addKeyListener(this);

		wd = ASWindowDecoration.apply(this, p_content, c);

		p_content.add(l_notifications = new ASNotificationPanel(p_content), c);

		c.insets = new Insets(20, 10, 2, 10);
		c.weighty = 1.0;

		p_content.add(
				ASGUI.createFormPanel(
						"Name:",
						100,
						tf_name = new ASTextField(
								q != null ? ASUtil.jsonGetString(q, "name") : "")
						, 350), c);
		ASGUI.setComponentFont(tf_name, null, -1, Font.ITALIC);

		c.insets = new Insets(2, 10, 2, 10);

		p_content.add(
				ASGUI.createFormPanel(
						"Code (API ident):",
						100,
						tf_code = new ASTextField(
								q != null ? ASUtil.jsonGetString(q, "code") : ""
								)
						, 250), c);
		ASGUI.setComponentFont(tf_code, null, -1, Font.ITALIC);

		c.insets = new Insets(12, 10, 2, 10);

		p_content.add(
				ASGUI.createFormPanel(
						"Enable:",
						95,
						cb_enable = new ASCheckBox()
						)
				, c);
		// The box is ticked for any stored status other than "paused" and always for a new queue;
		// actionPerformed maps it back to "waiting" or "paused".
		if (q != null)
			cb_enable.setSelected(!ASUtil.jsonGetString(q, "status").equals("paused"));
		else
			cb_enable.setSelected(true);

		c.insets = new Insets(2, 10, 2, 10);

		// New queues start at priority 500, and the model limits values to 1..1000 in steps of 1;
		// a stored priority outside that range makes the SpinnerNumberModel constructor throw.
		p_content.add(
				ASGUI.createFormPanel(
						"Priority:",
						s_priority = new ASSpinner(new SpinnerNumberModel(q != null ? ASUtil.jsonGetInt(q,
								"priority") : 500, 1, 1000, 1))), c);

		p_content.add(
				ASGUI.createFormPanel(
						"Default:",
						95,
						cb_default = new ASCheckBox()
						)
				, c);
		if (q != null)
			cb_default.setSelected(ASUtil.jsonGetBool(q, "default"));

		p_content.add(
				ASGUI.createFormPanel(
						"Description:",
						100,
						ta_description = new ASTextArea((q != null ? ASUtil.jsonGetString(q, "description") : ""))
						, 350), c);

		ta_description.setRows(4);
		ASGUI.setComponentDimensions(ta_description, 350, 50);

		// The large weighty gives this empty label most of the spare vertical space, so the rows
		// above stay packed at the top.
		c.weighty = 100;
		p_content.add(new JLabel(), c); // For some filling/extra border below

		c.weighty = 1.0;

		// The button is only created here, so b_more_settings stays null in create mode.
		if (q != null) {
			// Only possible to edit if queue already exists...
			p_content.add(
					ASGUI.createToolbarFormPanel(
							b_more_settings = ASWindow.createAdminButton("More settings", "settings", "Change more queue settings @ " + ASCommon.getBackendHostname(),
									this)), c);
			ASGUI.setComponentDimensions(b_more_settings, 150, 30);
			b_more_settings.setVisible(true);

		}

		if (q != null) {
			// ID

			ASTextPane tp_id = new ASTextPane(ASUtil.jsonGetString(q, "id"));
			ASGUI.setComponentFont(tp_id, ASGUI.getFontName(Font.BOLD), -1, Font.PLAIN);
			tp_id.setEditable(false);

			p_content.add(ASGUI.createFormPanel("ID:", 100, tp_id), c);
		}

		JPanel p_buttons = new ASPanel();
		b_ok = new ASButton(q != null ? "Save" : "Create");
		b_ok.setBackground(ASGUI.COLOR_IXTARO_NEW_BG);
		b_ok.addActionListener(this);
		ASGUI.setComponentDimensions(b_ok, 120, 24);

		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 120, 24);

		// Add in OS-specific order:
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		} else {
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}

		c.gridheight = 1;
		c.weightx = 100;
		c.weighty = 1.0;

		// REMAINDER makes the button panel the last row of the grid.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(15, 10, 5, 10);
		p_content.add(p_buttons, c);

		updateQueueEditDialog();
		placeAndShow(500, 380, true);

	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	/**
	 * Refresh the dialog state by hiding any shown notification.
	 */
	public void updateQueueEditDialog() {

		ASCommon.debug("updateQueueEditDialog()");

		l_notifications.hideNotification();

	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	/**
	 * Registered only on the content pane, so these keys act only while that pane holds keyboard
	 * focus. Enter goes through doClick and so takes the same path as clicking OK, validation
	 * included.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// Enter submits, ESC closes the dialog
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			b_ok.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			setVisible(false);
			dispose();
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
		updateQueueEditDialog();
	}

	/**
	 * Dispatches on the source button. Any exception is logged as a warning rather than thrown on.
	 * Cancel returns early; the other branches end by hiding the notification.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		try {
			if (e.getSource() == b_more_settings) {
				// Standard-role users get a message and no browser page is opened.
				if (ASCommon.standardRole()) {
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Only employees and admins can do this!");
					return;
				}
				ASUtil.openURL(ASCommon.getFrontendURL() + "/admin/queues/" + ASUtil.jsonGetString(q, "id") + "/edit");
			} else if (e.getSource() == b_ok) {
				// The submit work runs through b_ok.execute. Responses are handed to the Swing
				// event thread with invokeLater before any component is touched.
				b_ok.execute(new Runnable() {
					public void run() {

						l_notifications.hideNotification();
						JSONObject d = new JSONObject();

						String name = tf_name.getText().trim();
						// A blank or whitespace-only name stops submission in both modes before
						// any request is made.
						if (name.length() == 0) {
							ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please provide queue name!");
							return;
						}
						String code = tf_code.getText().trim();
						String status = cb_enable.isSelected() ? "waiting" : "paused";
						int priority = (Integer) s_priority.getValue();
						String description = ta_description.getText();

						// Edit mode builds a diff: each field is compared with the stored queue
						// and put into d only when it differs. Text comparisons ignore case, so
						// renaming "Main" to "main" counts as no change; priority and default are
						// compared exactly.
						if (q != null) {
							// Edit mode
							if (!name.equalsIgnoreCase(ASUtil.jsonGetString(q, "name")))
								d.put("name", name);
							if (!code.equalsIgnoreCase(ASUtil.jsonGetString(q, "code")))
								d.put("code", code);
							if (!status.equalsIgnoreCase(ASUtil.jsonGetString(q, "status")))
								d.put("status", status);
							if (priority != ASUtil.jsonGetInt(q, "priority"))
								d.put("priority", priority);
							if (cb_default.isSelected() != ASUtil.jsonGetBool(q, "default"))
								d.put("default", cb_default.isSelected());
							if (!description.equalsIgnoreCase(ASUtil.jsonGetString(q, "description")))
								d.put("description", description);

							// With nothing changed, no request is sent and the dialog stays open
							// showing an error.
							if (d.size() == 0) {
								l_notifications.showNotification(ASLogRecord.ERROR, "No changes has been made!");
								return;
							}

							// The queue id goes as a separate argument, not inside the diff.
							final JSONObject response = ASCommon.eventPUT("/job/edit", d, ASUtil.jsonGetString(q, "id"));
							ASCommon.debug("Check response: " + response.toString());
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (ASGUI.checkResponse(response, "Could modify queue '" + ASUtil.jsonGetString(q, "name") + "'!",
											"Edit queue")) {
										ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Successfully modified queue '" + ASUtil.jsonGetString(q, "code") + "'...");
										// The queue list is reloaded with getQueues(true); an
										// expired token also notifies the main window. The dialog
										// closes either way once the response has passed
										// checkResponse.
										try {
											ASCommon.getWorkspace().getQueues(true);
										} catch (IxtaroException e) {
											ASCommon.warning(e);
										} catch (IxtaroTokenExpiredException e) {
											ASCommon.warning(e);
											ASWindow.getWindow().tokenExpired();
										}
										setVisible(false);
										dispose();
									}
								}
							});
						} else {
							// Create mode
							if (code.length() == 0) {
								// The code is checked only in create mode.
								ASOptionPane.showMessageDialog(getDialog(), "Please enter queue unique name(code)!", "Create queue",
										2);
								return;
							}
							// Create mode sends every field, plus a fixed type of 2, the same
							// value the find request in showJobQueueEditDialog uses.
							d.put("type", 2);
							d.put("name", name);
							d.put("code", code);
							d.put("status", status);
							d.put("priority", priority);
							d.put("default", cb_default.isSelected());
							d.put("description", description);

							final JSONObject response = ASCommon.eventPOST("/job/create", d);
							ASCommon.debug("Check response: " + response.toString());
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// If checkResponse rejects the response, the dialog stays open
									// so the form can be corrected and submitted again.
									if (ASGUI.checkResponse(response, "Could create queue!", "Create queue")) {
										ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
												"Successfully created queue '" + code + "'!");
										try {
											ASCommon.getWorkspace().getQueues(true);
										} catch (IxtaroException e) {
											ASCommon.warning(e);
										} catch (IxtaroTokenExpiredException e) {
											ASCommon.warning(e);
											ASWindow.getWindow().tokenExpired();
										}
										setVisible(false);
										dispose();
									}

								}
							});
						}

					}
				});

			} else if (e.getSource() == b_cancel) {
				setVisible(false);
				dispose();
				return;
			}

			updateQueueEditDialog();
		} catch (Exception ex) {
			ASCommon.warning(ex);
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Gives the inner Runnable a reference to the dialog, since "this" inside it refers to the
	 * Runnable.
	 */
	private JDialog getDialog() {
		return this;
	}

	/**
	 * Fetches the queue for the panel's q.id under a progress dialog, then opens the edit form on
	 * the event thread only if checkResponse accepts the response. Only the first object of the
	 * response's "result" list is used.
	 */
	public static void showJobQueueEditDialog(final ASJobQueuePanel qp) {
		new ASProgressDialog(ASWindow.getWindow(), new Runnable() {
			public void run() {
				JSONObject data = new JSONObject();
				data.put("type", 2);
				final JSONObject response = ASCommon.eventGET("/job/find", data, qp.q.id);
				ASCommon.debug("Get response: " + response.toString());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (ASGUI.checkResponse(response, ("Could load queue '" + qp.q.code + "'!"),
								"Edit ixtaro queue")) {
							@SuppressWarnings("unchecked")
							ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
							new ASModifyQueueDialog(result.get(0));
						}
					}
				});
			}
		}, ("Loading queue..."));
	}

}
