/*
 * Builds a modal dialog that collects an upload request for a folder and sends it to the server as
 * a job through "job/create". The form holds a name, recipients, an optional project, an expiry
 * date, a message, and public, password and anonymous options. The constructor lays out the form,
 * and updateDialog keeps the public-only rows and the Send button in step with the Public checkbox
 * and the recipient count. sendRequest validates the input on the event thread and posts the job
 * inside a progress dialog. For a public request it then polls "/job/find" through
 * waitForPublicRequestToken until a token appears, and finally hands the closing dialogs and
 * confirmation back to the Swing thread before running the completion callback.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASProject;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDatePanel;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOption;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPasswordField;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.user.ASSelectUsersPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * The dialog is its own listener for Cancel, Send and both checkboxes, and actionPerformed tells
 * them apart by event source.
 */
public class ASSendRequestDialog extends ASDialog implements ActionListener {
	private static final long serialVersionUID = -5728491038472619304L;

	/**
	 * Target folder: its filename becomes the suggested request name and its toStringID value
	 * becomes the job's destination.
	 */
	private ASFile folder;
	/**
	 * Runs on the Swing thread only after a successful send, and only when it is not null; Cancel
	 * and server errors never call it.
	 */
	private Runnable on_complete;

	ASNotificationPanel l_notification;
	ASTextField tf_name;
	ASSelectUsersPanel p_users;
	ASComboBox<Object> cb_project;
	ASDatePanel dp_expires;
	ASTextArea ta_message;
	ASCheckBox cb_public, cb_anonymous;
	ASLabel l_public_info,l_anonymous_info;
	ASLabel l_password;
	ASPasswordField tf_password;
	ASPanel p_password, p_anonymous;
	ASButton b_cancel, b_send;

	/**
	 * A null parent falls back to the main window. Every widget must exist before the final
	 * updateDialog call, because updateDialog reads cb_public and p_users and writes b_send,
	 * p_password and p_anonymous.
	 */
	public ASSendRequestDialog(Window parent, ASFile folder, Runnable on_complete) {
		super(parent != null ? parent : ASWindow.getWindow(), "Send upload request");
		this.folder = folder;
		this.on_complete = on_complete;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		c.gridwidth = GridBagConstraints.REMAINDER;
		wd = ASWindowDecoration.apply(this, p_content, c);
		l_notification = new ASNotificationPanel(p_content);
		c.weightx = 100;
		c.insets = new Insets(1, 1, 1, 1);
		p_content.add(l_notification, c);
		// The suggested name is "" when there is no folder or the folder has no filename, so the
		// text field never receives null.
		String suggested_name = "";
		if (folder != null) {
			suggested_name = folder.getFilename();
			if (suggested_name == null)
				suggested_name = "";
		}

		c.insets = new Insets(8, 12, 4, 12);
		ASPanel p_name = new ASPanel(new GridBagLayout());
		GridBagConstraints c_name = ASGUI.createDefaultGridbagconstraints();
		c_name.gridheight = GridBagConstraints.REMAINDER;
		p_name.add(new ASLabel("Name:"), c_name);
		c_name.insets.left = 8;
		c_name.weightx = 100.0f;
		c_name.gridwidth = GridBagConstraints.REMAINDER;
		p_name.add(tf_name = new ASTextField(suggested_name), c_name);
		p_content.add(p_name, c);

		c.insets = new Insets(12, 12, 8, 12);
		ASPanel p_folder = new ASPanel(new GridBagLayout());
		GridBagConstraints c_folder = ASGUI.createDefaultGridbagconstraints();
		c_folder.gridheight = GridBagConstraints.REMAINDER;
		p_folder.add(new ASLabel("Folder:"), c_folder);
		c_folder.insets.left = 8;
		c_folder.weightx = 100.0f;
		c_folder.gridwidth = GridBagConstraints.REMAINDER;
		// Shows the folder in its human-readable form, in a monospaced font, or an empty label
		// when no folder was given.
		ASLabel l_folder = new ASLabel(folder != null ? folder.toStringHR() : "");
		ASGUI.setComponentFont(l_folder, "Monospaced", 0, 0);
		p_folder.add(l_folder, c_folder);
		p_content.add(p_folder, c);

		c.insets = new Insets(8, 12, 2, 12);
		// The recipient list starts empty with ROLE_STANDARD. Its callback reruns updateDialog, so
		// Send becomes enabled as soon as the first recipient is added.
		p_users = new ASSelectUsersPanel(this, new ArrayList<String>(), ASRole.ROLE_STANDARD, new ASRunnable() {
			@Override
			public Object run(Object arg) {
				updateDialog();
				return null;
			}
		}, "Recipients:");
		p_content.add(p_users.getHeader(), c);
		// The weighty of 100 gives the recipient list most of the spare height. It is reset to 1
		// afterwards so the rows below do not stretch.
		c.weighty = 100.0f;
		c.insets = new Insets(2, 12, 8, 12);
		p_content.add(p_users, c);
		c.weighty = 1.0f;
		c.insets = new Insets(4, 12, 4, 12);

		ASPanel p_project_expires = new ASPanel(new GridBagLayout());
		GridBagConstraints c_pe = ASGUI.createDefaultGridbagconstraints();
		c_pe.fill = GridBagConstraints.HORIZONTAL;
		c_pe.weightx = 50.0f;
		c_pe.insets = new Insets(0, 0, 0, 8);
		ASPanel p_project = new ASPanel(new GridBagLayout());
		GridBagConstraints c_proj = ASGUI.createDefaultGridbagconstraints();
		c_proj.gridwidth = GridBagConstraints.REMAINDER;
		c_proj.weightx = 100.0;
		p_project.add(ASGUI.createSplitPanel(new ASLabel("Project:"), new ASLabel("(optional, theme)", ASGUI.COLOR_TEXT_DISABLED)), c_proj);
		c_proj.insets.top = 4;
		p_project.add(cb_project = new ASComboBox<Object>(), c_proj);
		ASGUI.setComponentDimensions(cb_project, -1, 28);
		// Must run after cb_project is assigned, since populateProjects fills and selects that
		// combo box.
		populateProjects();
		p_project_expires.add(p_project, c_pe);
		c_pe.insets = new Insets(0,8,0,0);
		c_pe.gridwidth = GridBagConstraints.REMAINDER;
		c_pe.weightx = 100.0f;
		ASPanel p_expires = new ASPanel(new GridBagLayout());
		GridBagConstraints c_exp = ASGUI.createDefaultGridbagconstraints();
		c_exp.gridwidth = GridBagConstraints.REMAINDER;
		p_expires.add(new ASLabel("Expires:"), c_exp);
		c_exp.insets.top = 4;
		// The default expiry is ASUtil.future of 60*60*24*30, which is 2,592,000, the number of
		// seconds in 30 days.
		p_expires.add(dp_expires = new ASDatePanel(this, ASUtil.future(60 * 60 * 24 * 30)), c_exp);
		p_project_expires.add(p_expires, c_pe);
		p_content.add(p_project_expires, c);

		c.insets = new Insets(8, 12, 2, 12);
		p_content.add(ASGUI.createSplitPanel(new ASLabel("Message:"), new ASLabel("(optional, included in email)", ASGUI.COLOR_TEXT_DISABLED)), c);
		// The message area gets a weight of 20, so it grows with the dialog but much less than the
		// recipient list.
		c.weighty = 20.0f;
		c.insets = new Insets(2, 12, 8, 12);
		ta_message = new ASTextArea("");
		ta_message.setRows(3);
		ta_message.setLineWrap(true);
		ta_message.setWrapStyleWord(true);
		p_content.add(new ASScrollPane(ta_message, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);
		c.weighty = 1.0f;

		c.insets = new Insets(4, 12, 2, 12);
		
		ASPanel p_public = new ASPanel(new GridBagLayout());
		GridBagConstraints c_pub = ASGUI.createDefaultGridbagconstraints();
		c_pub.gridheight = GridBagConstraints.REMAINDER;
		p_public.add(cb_public = new ASCheckBox("Public"), c_pub);
		// Toggling Public must reach actionPerformed, which calls updateDialog to show or hide the
		// password and anonymous rows.
		cb_public.addActionListener(this);
		c_pub.weightx = 100.0f;
		c_pub.insets.left = 12;
		c_pub.gridwidth = GridBagConstraints.REMAINDER;
		p_public.add(l_public_info = new ASLabel("Anyone with link can upload files to this request", ASGUI.COLOR_TEXT_DISABLED), c_pub);
		p_content.add(p_public, c);

		c.insets = new Insets(2, 12, 2, 12);
		p_password = new ASPanel(new GridBagLayout());
		GridBagConstraints c_pwd = ASGUI.createDefaultGridbagconstraints();
		c_pwd.gridheight = GridBagConstraints.REMAINDER;
		p_password.add(l_password = new ASLabel("Password:"), c_pwd);
		c_pwd.insets.left = 8;
		c_pwd.weightx = 100.0f;
		c_pwd.gridwidth = GridBagConstraints.REMAINDER;
		p_password.add(tf_password = new ASPasswordField(),c_pwd);		
		ASGUI.setComponentDimensions(tf_password, 280, tf_password.getPreferredSize().height);
		// Stays hidden until Public is checked; from then on updateDialog alone controls its
		// visibility.
		p_password.setVisible(false);
		p_content.add(p_password, c);

		c.insets = new Insets(2, 12, 8, 12);
		p_anonymous = new ASPanel(new GridBagLayout());
		GridBagConstraints c_anon = ASGUI.createDefaultGridbagconstraints();
		c_anon.gridheight = GridBagConstraints.REMAINDER;
		p_anonymous.add(cb_anonymous = new ASCheckBox("Anonymous"), c_anon);
		cb_anonymous.addActionListener(this);
		c_anon.weightx = 100.0f;
		c_anon.insets.left = 12;
		c_anon.gridwidth = GridBagConstraints.REMAINDER;
		p_anonymous.add(l_anonymous_info = new ASLabel("Anyone can upload without logging in/authenticating as an ixtaro user", ASGUI.COLOR_TEXT_DISABLED), c_anon);
		l_anonymous_info.setVisible(false);
		p_anonymous.setVisible(false);
		p_content.add(p_anonymous, c);
		
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10, 20, 12, 20);
		ASPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c_btn = ASGUI.createDefaultGridbagconstraints();
		c_btn.gridheight = GridBagConstraints.REMAINDER;
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 140, 28);
		p_buttons.add(b_cancel, c_btn);
		c_btn.weightx = 100.0f;
		// This empty label takes weight 100, pushing Cancel to the left edge and Send to the
		// right.
		p_buttons.add(new ASLabel(), c_btn);
		c_btn.weightx = 1.0f;
		c_btn.gridwidth = GridBagConstraints.REMAINDER;
		// Send starts with an empty icon; updateDialog swaps in the "send" icon once the request
		// can be sent.
		b_send = new ASButton(1, 2, "Send", ASGUI.getEmptyIcon(), ASGUI.COLOR_SUCCESS);
		b_send.addActionListener(this);
		ASGUI.setComponentDimensions(b_send, 160, 28);
		p_buttons.add(b_send, c_btn);
		p_content.add(p_buttons, c);
		updateDialog();
		wd.setHelpURI("collaboration/request");
		setModal(true);
		placeAndShow(720, 700, true);
	}

	/**
	 * Rebuilds the project list with a leading "-" entry whose value is null, meaning no project.
	 * A load failure is only logged as a warning, and an expired token also tells the main window.
	 * Either way index 0 is selected, so the list is usable even when loading fails.
	 */
	private void populateProjects() {
		cb_project.removeAllItems();
		cb_project.addItem(new ASOption("-", null));
		try {
			ArrayList<ASProject> projects = ASProject.listEnabled();
			for (int idx = 0; idx < projects.size(); idx++) {
				ASProject project = projects.get(idx);
				cb_project.addItem(new ASOption(project.getDisplayName(), project.id));
			}
		} catch (IxtaroTokenExpiredException tee) {
			ASCommon.warning(tee);
			ASWindow.getWindow().tokenExpired();
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		cb_project.setSelectedIndex(0);
	}

	/**
	 * Returns null when the selection is not an ASOption, when its value is null, or when the
	 * value trims to empty. For example, a value of "  " gives null, while " p1 " gives "p1".
	 */
	private String getSelectedProjectId() {
		Object selected = cb_project.getSelectedItem();
		if (!(selected instanceof ASOption))
			return null;
		Object value = ((ASOption) selected).getValue();
		if (value == null)
			return null;
		String id = value.toString().trim();
		return id.length() > 0 ? id : null;
	}

	/**
	 * Unchecking Public also clears the anonymous box and the password, so hidden values are never
	 * sent later. Send is enabled when the request is public or has at least one recipient. For
	 * example, a private request with 0 recipients leaves Send disabled with an empty icon.
	 */
	private void updateDialog() {
		boolean is_public = cb_public.isSelected();
		p_password.setVisible(is_public);
		p_anonymous.setVisible(is_public);
		l_anonymous_info.setVisible(is_public);
		if (!is_public) {
			cb_anonymous.setSelected(false);
			tf_password.setText("");
		}
		b_send.setEnabled(is_public || p_users.count() > 0);
		b_send.setIcon(is_public || p_users.count() > 0 ? ASGUI.getMatIcon("send") : ASGUI.getEmptyIcon());
		// Showing or hiding rows changes the layout, so the content pane is revalidated before it
		// is repainted.
		getContentPane().revalidate();
		getContentPane().repaint();
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	/**
	 * Validation runs in a fixed order: name, recipients, then expiry. Only the first failure is
	 * shown in the notification panel. A null from getResult aborts without any message. Every
	 * input is copied into a final local first, so the background runnable works from a snapshot
	 * instead of reading the widgets.
	 */
	private void sendRequest() {
		l_notification.hideNotification();
		final String code = tf_name.getText() != null ? tf_name.getText().trim() : "";
		if (code.length() == 0) {
			l_notification.showNotification(ASLogRecord.WARNING, "Please enter a name for the upload request.");
			return;
		}
		final boolean is_public = cb_public.isSelected();
		final ArrayList<String> recipients = p_users.getResult();
		if (recipients == null)
			return;
		// Recipients are required only for private requests; a public request may have none.
		if (!is_public && recipients.size() == 0) {
			l_notification.showNotification(ASLogRecord.WARNING, "Please add at least one recipient.");
			return;
		}
		final Date date_expires = dp_expires.getDate();
		// A missing date counts as invalid, as does any date before the current time.
		if (date_expires == null || date_expires.before(ASUtil.now())) {
			l_notification.showNotification(ASLogRecord.WARNING, "Please choose an expiry date in the future.");
			return;
		}
		final String message = ta_message.getText() != null ? ta_message.getText().trim() : "";
		// The anonymous flag counts only when the request is public, even if the checkbox state is
		// stale.
		final boolean is_anonymous = is_public && cb_anonymous.isSelected();
		char[] password_chars = tf_password.getPassword();
		// The password is trimmed, and a blank one is left out of the payload.
		final String password = password_chars != null ? new String(password_chars).trim() : "";
		final String destination = folder.toStringID();
		final String project_id = getSelectedProjectId();
		// The executing state is paired with the finally block below, so Send is reset on every
		// exit path.
		b_send.setExecuting(true);
		final ASSendRequestDialog that = this;
		new ASProgressDialog(this, new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject payload = new JSONObject();
					// The same type value is sent again by waitForPublicRequestToken when it polls
					// for the job.
					payload.put("type", 8);
					payload.put("status", "waiting");
					payload.put("code", code);
					payload.put("expires", date_expires);
					payload.put("destination", destination);
					// Optional fields are added only when they hold a value, so the server sees
					// the key missing rather than empty.
					if (recipients.size() > 0)
						payload.put("recipients", recipients);
					if (message.length() > 0)
						payload.put("description", message);
					if (project_id != null)
						payload.put("project", project_id);
					// The public, password and anonymous keys are sent only for public requests.
					if (is_public) {
						payload.put("public", true);
						if (password.length() > 0)
							payload.put("password", password);
						if (is_anonymous)
							payload.put("anonymous", true);
					}
					JSONObject response = ASCommon.eventPOST("job/create", payload);
					if (ASCommon.isDEBUG())
						ASCommon.debug("Send request response: " + response);
					// A "message" key is shown as a user-facing error (type 2) and an "exception"
					// key as an internal error (type 0). Both return without closing the dialog,
					// so the user can correct the input and send again.
					if (response.containsKey("message")) {
						ASOptionPane.showMessageDialog(that, "Could not send upload request, details:\n\n" + ASUtil.jsonGetString(response, "message"),
								"Send upload request", 2);
						return;
					}
					if (response.containsKey("exception")) {
						ASOptionPane.showMessageDialog(that, "An internal error occurred when sending upload request, details:\n\n" + ASUtil.jsonGetString(response, "exception"),
								"Send upload request", 0);
						return;
					}
					ASWindow.getMonitor().fasttrackAppSummary();
					// The response's "result" is expected to be a list whose first element is the
					// created job object.
					final JSONObject job_data = (JSONObject) ((ArrayList<?>) response.get("result")).get(0);
					final String job_id = ASUtil.jsonGetString(job_data, "id");
					final String job_code = ASUtil.jsonGetString(job_data, "code");
					String confirmation = null;
					// The confirmation uses the job's code, or falls back to its id when the code
					// is null or empty.
					String job_name = (job_code == null || job_code.length() == 0) ? job_id : job_code;
					// Grammatical number follows the count: 1 recipient gives "sent to 1
					// recipient.", while 3 give "sent to 3 recipients.". A public request with
					// recipients still uses this wording.
					if (recipients.size() > 0)
						confirmation = "Upload request '" + job_name + "' was sent to " + recipients.size() + " recipient" + (recipients.size() == 1 ? "" : "s") + ".";
					else
						confirmation = "Public upload request '" + job_name + "' was created successfully.";
					final String confirmation_final = confirmation;
					String token = null;
					boolean token_timed_out = false;
					// Polling happens only for public requests with a non-empty job id. An empty
					// result counts as a timeout, whether it came from exhausted attempts,
					// cancellation or interruption.
					if (is_public && job_id != null && job_id.length() > 0) {
						token = waitForPublicRequestToken(job_id);
						token_timed_out = (token == null || token.length() == 0);
					}
					final String token_final = token;
					final boolean show_token_timeout = token_timed_out;
					// All window work is posted to the Swing thread. The finally block resets Send
					// before this runnable is likely to run.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setVisible(false);
							dispose();
							// There are three outcomes: the link dialog when a token exists, a
							// warning that the link is not ready when polling gave nothing, or a
							// plain confirmation for private requests.
							if (is_public && token_final != null && token_final.length() > 0) {
								showPublicRequestConfirmation(confirmation_final, token_final);
							} else if (show_token_timeout) {
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), confirmation_final + 
										"\n\nThe public request link is not available yet. Open the request in the web app to get the link.",
										"Upload request sent", 2);
							} else {
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), confirmation_final,
										"Upload request sent", 1);
							}
							// The main window's notification repeats the confirmation after the
							// modal message is dismissed.
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, confirmation_final);
							if (on_complete != null)
								on_complete.run();
						}
					});
				} finally {
					// Runs on normal completion, on the early returns after server errors, and on
					// exceptions.
					b_send.setExecuting(false);
				}
			}
		}, "Sending upload request...", true, -1);
	}

	/**
	 * Polls up to 60 times, 500 ms apart, so it waits about 30 seconds plus request time before
	 * giving up with null. Cancellation is checked before and after each sleep so a cancel takes
	 * effect quickly. The progress text shows the count, for example "(3/60)" after the third
	 * attempt.
	 */
	private String waitForPublicRequestToken(String job_id) {
		final int max_attempts = 60;
		ASProgressDialog pd = ASProgressDialog.getProgressDialog();
		if (pd != null)
			pd.setText("Waiting for public request link...");
		for (int attempt = 0; attempt < max_attempts; attempt++) {
			if (pd != null && pd.isCancelled())
				return null;
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				// The interrupt flag is restored before returning null, so the caller treats
				// interruption like a timeout.
				Thread.currentThread().interrupt();
				return null;
			}
			if (pd != null && pd.isCancelled())
				return null;
			JSONObject data = new JSONObject();
			data.put("type", 8);
			// Looks up the job by id with the same type value used when it was created.
			JSONObject find_response = ASCommon.eventGET("/job/find", data, job_id);
			ASCommon.debug("Public request token poll response: " + find_response);
			// A null response, missing result, empty list or empty token simply moves on to the
			// next attempt.
			if (find_response != null && find_response.containsKey("result")) {
				ArrayList<JSONObject> result = (ArrayList<JSONObject>) find_response.get("result");
				if (result != null && result.size() > 0) {
					String token = ASUtil.jsonGetString(result.get(0), "token");
					if (token != null && token.length() > 0)
						return token;
				}
			}
			if (pd != null)
				pd.setText("Waiting for public request link... (" + (attempt + 1) + "/" + max_attempts + ")");
		}
		return null;
	}

	/**
	 * Builds the link as the frontend URL, then "/uploads/", then the token, and shows it in the
	 * nested modal dialog.
	 */
	private void showPublicRequestConfirmation(String confirmation, String token) {
		String upload_url = ASCommon.getFrontendURL() + "/uploads/" + token;
		new ASPublicRequestSentDialog(ASWindow.getWindow(), confirmation, upload_url);
	}

	/**
	 * Modal dialog that shows the confirmation and the public link, with a button that copies the
	 * link to the clipboard.
	 */
	private static class ASPublicRequestSentDialog extends ASDialog implements ActionListener {
		private static final long serialVersionUID = 1L;
		private final String upload_url;
		private ASButton b_copy;
		private ASButton b_ok;

		ASPublicRequestSentDialog(Window parent, String confirmation, String upload_url) {
			super(parent != null ? parent : ASWindow.getWindow(), "Upload request sent");
			this.upload_url = upload_url;
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			ASPanel p_content = ASDialog.createContentPanel(getContentPane());
			c.gridwidth = GridBagConstraints.REMAINDER;
			wd = ASWindowDecoration.apply(this, p_content, c);
			c.insets = new Insets(12, 16, 8, 16);
			c.weightx = 100.0f;
			p_content.add(new ASLabel(confirmation), c);

			c.insets = new Insets(4, 16, 4, 16);
			p_content.add(new ASLabel("Public request link:"), c);

			ASPanel p_link = new ASPanel(new GridBagLayout());
			GridBagConstraints c_link = ASGUI.createDefaultGridbagconstraints();
			c_link.gridheight = GridBagConstraints.REMAINDER;
			// The link label takes weight 100 so the copy button stays at its fixed 28-pixel size
			// on the right.
			c_link.weightx = 100.0f;
			p_link.add(new ASLabel(upload_url, ASGUI.COLOR_TEXT_ACTIVE), c_link);
			c_link.weightx = 1.0f;
			c_link.gridwidth = GridBagConstraints.REMAINDER;
			c_link.insets.left = 8;
			b_copy = new ASButton(ASGUI.getMatIcon("content_copy"));
			b_copy.setTransparentBackground(true);
			b_copy.setToolTipText("Copy link to clipboard");
			b_copy.addActionListener(this);
			ASGUI.setComponentDimensions(b_copy, 28, 28);
			p_link.add(b_copy, c_link);
			c.insets = new Insets(2, 16, 12, 16);
			p_content.add(p_link, c);

			c.gridheight = GridBagConstraints.REMAINDER;
			c.insets = new Insets(8, 16, 12, 16);
			ASPanel p_buttons = new ASPanel(new GridBagLayout());
			GridBagConstraints c_btn = ASGUI.createDefaultGridbagconstraints();
			// Blank labels of weight 50 on each side center the OK button.
			c_btn.weightx = 50.0f;
			c_btn.gridheight = GridBagConstraints.REMAINDER;
			p_buttons.add(new ASLabel(), c_btn);
			c_btn.weightx = 1.0f;
			b_ok = new ASButton("OK", ASGUI.COLOR_OK);
			ASGUI.setComponentDimensions(b_ok, 120, 28);
			b_ok.addActionListener(this);
			p_buttons.add(b_ok, c_btn);
			c_btn.gridwidth = GridBagConstraints.REMAINDER;
			c_btn.weightx = 50.0f;
			p_buttons.add(new ASLabel(), c_btn);
			p_content.add(p_buttons, c);
			setModal(true);
			placeAndShow(560, 220, true);
		}

		@Override
		protected boolean isProgressDialog() {
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Copying leaves the dialog open; only OK closes it.
			if (e.getSource() == b_copy) {
				ASUtil.copyToClipboard(upload_url);
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Copied request link to clipboard.");
			} else if (e.getSource() == b_ok) {
				setVisible(false);
				dispose();
			}
		}
	}

	/**
	 * Cancel closes the dialog without calling on_complete. Either checkbox reruns updateDialog so
	 * visibility and the Send state stay consistent.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_cancel) {
			setVisible(false);
			dispose();
		} else if (e.getSource() == b_send) {
			sendRequest();
		} else if (e.getSource() == cb_public || e.getSource() == cb_anonymous) {
			updateDialog();
		}
	}

}
