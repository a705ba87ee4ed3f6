/*
 * Shows a modal form for sending a list of files as a delivery, then posts a "job/create" event
 * built from the form and the caller's prebuilt tasks object and total size. The constructor lays
 * out the form, populateProjects fills the project choice, and updateDialog keeps the public-only
 * rows and the Send button in step with the Public checkbox and the recipient count. sendDelivery
 * validates the input, then runs the request inside the runnable it hands to ASProgressDialog. For
 * public deliveries it polls "/job/find" through waitForPublicDeliveryToken until a token appears
 * or 60 attempts pass. It then posts the result UI with invokeLater, disposes this dialog, and
 * either shows a plain message or the nested link dialog with a copy button.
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
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.user.ASSelectUsersPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * Handles its own button and checkbox events as the single ActionListener for Cancel, Send, Public
 * and Anonymous.
 */
public class ASSendDeliveryDialog extends ASDialog implements ActionListener {

	private static final long serialVersionUID = -3847291056283740191L;
	/**
	 * Passed unchanged as the "tasks" value of the create payload; this dialog never reads or
	 * alters it.
	 */
	private JSONObject tasks;
	/**
	 * Used twice: formatted for the "Total size" label and sent as the "size" payload value.
	 */
	private long total_size;
	/**
	 * Optional callback, run on the event thread only after a create request returned a result
	 * without "message" or "exception"; null is allowed and skipped.
	 */
	private Runnable on_complete;
	/**
	 * Inline area where sendDelivery shows validation warnings; each send attempt first hides the
	 * previous warning.
	 */
	ASNotificationPanel l_notification;
	ASTextField tf_name;
	ASFileListWidget file_list;
	ASLabel l_total_size;
	ASSelectUsersPanel p_users;
	ASComboBox<Object> cb_project;
	ASDatePanel dp_expires;
	ASTextArea ta_message;
	ASCheckBox cb_public;
	ASCheckBox cb_anonymous;
	ASLabel l_public_info;
	ASLabel l_anonymous_info;
	ASLabel l_password;
	ASPasswordField tf_password;
	ASPanel p_public;
	ASPanel p_password;
	ASPanel p_anonymous;
	ASButton b_cancel;
	ASButton b_send;

	/**
	 * Builds the form top to bottom in one column, reusing a single constraints object c. Insets
	 * and weighty are therefore reset before each row, or the previous row's values would carry
	 * over. A null parent falls back to the main window, and a null files list gives an empty list
	 * and an empty suggested name.
	 */
	public ASSendDeliveryDialog(java.awt.Window parent, ArrayList<ASFile> files, JSONObject tasks, long total_size,
			Runnable on_complete) {
		super((parent != null ? parent : ASWindow.getWindow()), "Send delivery");
		this.tasks = tasks;
		this.total_size = total_size;
		this.on_complete = on_complete;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.wd = ASWindowDecoration.apply(this, p_content, c);

		this.l_notification = new ASNotificationPanel(p_content);
		c.weightx = 100;
		c.insets = new Insets(1, 1, 1, 1);
		
		p_content.add(this.l_notification, c);
		String suggested_name = "";
		// Suggests the first file's name as the delivery name; a null or empty list, a null first
		// entry or a null filename all leave the field empty.
		if( files != null && files.size() > 0 && files.get(0) != null ) {
			suggested_name = files.get(0).getFilename();
			if( suggested_name == null ) {
				suggested_name = "";
			}
		}
		c.insets = new Insets(8,12,4,12);
		ASPanel p_name = new ASPanel(new GridBagLayout());
		GridBagConstraints c_name = ASGUI.createDefaultGridbagconstraints();
		c_name.gridheight = GridBagConstraints.REMAINDER;
		p_name.add(new ASLabel("Name:"), c_name);
		c_name.insets.left = 8;
		c_name.weightx = 100;
		c_name.gridwidth = GridBagConstraints.REMAINDER;
		p_name.add(this.tf_name = new ASTextField(suggested_name), c_name);
		p_content.add(p_name, c);
		
		
		// Files to deliver
		c.insets = new Insets(8,12,4,12);
		p_content.add(new ASLabel("Files to deliver:"), c);
		this.file_list = new ASFileListWidget(this, false, false);
		// All list properties are set before build(), and files are added only after it, giving a
		// read-only list with no checkboxes, context menu, removal or header.
		this.file_list.setProperty(ASListWidget.PROP_CHECKABLE, false);
		this.file_list.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		this.file_list.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, false);
		this.file_list.setProperty(ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_NONE);
		this.file_list.setProperty(ASListWidget.PROP_HIDDEN_COLUMNS, new int [] { 3, 4});
		this.file_list.build(); 
		if( files != null ) {
			file_list.addFiles(files);
		}
		// Extra vertical space is shared by weighty: the file list gets 18 parts, the recipients
		// panel 40 and the message 12, while every other row gets 1.
		c.weighty = 18;
		c.fill = GridBagConstraints.BOTH;
		p_content.add(file_list, c);
		c.weighty = 1;
		c.insets = new Insets(4,12,8,12);
		this.l_total_size = new ASLabel("Total size: " + ASUtil.strFileSize(total_size));
		ASGUI.setComponentFont(this.l_total_size, null, Font.BOLD, 0);
		p_content.add(this.l_total_size, c);
		
		// Recipients
		c.insets = new Insets(8,12,2,12);
		// Starts with no preselected users. The callback re-runs updateDialog whenever the panel
		// invokes it, so the Send button follows the recipient count.
		this.p_users = new ASSelectUsersPanel(this, new ArrayList<String>(), ASRole.ROLE_STANDARD, new ASRunnable() {	
			@Override
			public Object run(Object arg) {
				ASSendDeliveryDialog.this.updateDialog();
				return null;
			}
		}, "Recipients:");
		// The panel's header is added as its own row above the panel, so it keeps weighty 1 while
		// the list below takes the weight of 40.
		p_content.add(p_users.getHeader(), c);
		c.weighty = 40;
		c.insets = new Insets(2,12,8,12);
		p_content.add(p_users, c);
		c.weighty = 1;
		c.insets = new Insets(4,12,4,12);
		ASPanel p_project_expires = new ASPanel(new GridBagLayout());
		GridBagConstraints c_pe = ASGUI.createDefaultGridbagconstraints();
		c_pe.fill = GridBagConstraints.BOTH;
		c_pe.weightx = 50;
		c_pe.insets = new Insets(0,0,0,8);
		ASPanel p_project = new ASPanel(new GridBagLayout());
		GridBagConstraints c_proj = ASGUI.createDefaultGridbagconstraints();
		c_proj.gridwidth = GridBagConstraints.REMAINDER;
		c_proj.fill = GridBagConstraints.BOTH;
		c_proj.weightx = 100;
		p_project.add(ASGUI.createSplitPanel(new ASLabel("Project:"), new ASLabel("(optional, theme)", ASGUI.COLOR_TEXT_DISABLED )), c_proj);
		c_proj.insets.top = 4;
		// The project and expiry pickers share one row, split by weightx 50 against 100.
		p_project.add(this.cb_project = new ASComboBox(), c_proj);
		ASGUI.setComponentDimensions(this.cb_project, -1, 28);
		this.populateProjects();
		p_project_expires.add(p_project, c_pe);
		c_pe.insets = new Insets(0,8,0,0);
		c_pe.gridwidth = GridBagConstraints.REMAINDER;
		c_pe.fill = GridBagConstraints.BOTH;
		c_pe.weightx = 100;
		ASPanel p_expires = new ASPanel(new GridBagLayout());
		GridBagConstraints c_exp = ASGUI.createDefaultGridbagconstraints();
		c_exp.gridwidth = GridBagConstraints.REMAINDER;
		p_expires.add(new ASLabel("Expires:"), c_exp);
		c_exp.insets.top = 4;
		// Default expiry is ASUtil.future(86400*30); 86400*30 is 2,592,000, the number of seconds
		// in thirty days.
		p_expires.add(this.dp_expires = new ASDatePanel(this, ASUtil.future( 86400*30 )), c_exp);
		p_project_expires.add(p_expires, c_pe);
		p_content.add(p_project_expires, c);
		
		// Message
		c.insets = new Insets(8,12,2,12);
		p_content.add(ASGUI.createSplitPanel(new ASLabel("Message:"), new ASLabel("(optional, will be passed on to notification email)", ASGUI.COLOR_TEXT_DISABLED )), c);
		c.weighty = 12;
		c.insets = new Insets(2,12,8,12);
		this.ta_message = new ASTextArea("");
		this.ta_message.setRows(3);
		this.ta_message.setLineWrap(true);
		this.ta_message.setWrapStyleWord(true);
		p_content.add(new ASScrollPane(this.ta_message, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);
		c.weighty = 1;

		// Public delivery
		c.insets = new Insets(4,12,2,12);
		this.p_public = new ASPanel(new GridBagLayout());
		GridBagConstraints c_pub = ASGUI.createDefaultGridbagconstraints();
		c_pub.gridheight = GridBagConstraints.REMAINDER;
		this.p_public.add(this.cb_public = new ASCheckBox("Public"), c_pub);
		this.cb_public.addActionListener(this);
		c_pub.weightx = 100;
		c_pub.insets.left = 12;
		c_pub.gridwidth = GridBagConstraints.REMAINDER;
		this.p_public.add(this.l_public_info = new ASLabel("Anyone with link can download the delivery", ASGUI.COLOR_TEXT_DISABLED), c_pub);
		p_content.add(this.p_public, c);
		
		// Password for public delivery
		c.insets = new Insets(2,12,2,12);
		this.p_password = new ASPanel(new GridBagLayout());
		GridBagConstraints c_pwd = ASGUI.createDefaultGridbagconstraints();
		c_pwd.gridheight = GridBagConstraints.REMAINDER;
		this.p_password.add(this.l_password = new ASLabel("Password:"), c_pwd);
		c_pwd.insets.left = 8;
		c_pwd.weightx = 100;
		c_pwd.gridwidth = GridBagConstraints.REMAINDER;
		this.p_password.add(this.tf_password = new ASPasswordField(), c_pwd);
		
		// Fixes the password field at 280 pixels wide while keeping its own preferred height.
		ASGUI.setComponentDimensions(this.tf_password, 280, this.tf_password.getPreferredSize().height);
		
		// Hidden until Public is checked; updateDialog toggles this row together with the
		// anonymous row.
		this.p_password.setVisible(false);
		p_content.add(this.p_password, c);
		
		
		// Anonymous
		c.insets = new Insets(2,12,8,12);
		this.p_anonymous = new ASPanel(new GridBagLayout());
		GridBagConstraints c_anon = ASGUI.createDefaultGridbagconstraints();
		c_anon.gridheight = GridBagConstraints.REMAINDER;
		this.p_anonymous.add(this.cb_anonymous = new ASCheckBox("Anonymous"), c_anon);
		this.cb_anonymous.addActionListener(this);
		c_anon.weightx = 100;
		c_anon.insets.left = 12;
		c_anon.gridwidth = GridBagConstraints.REMAINDER;
		this.p_anonymous.add(this.l_anonymous_info = new ASLabel("Anyone can download the delivery without logging in/authenticating as an ixtaro user", ASGUI.COLOR_TEXT_DISABLED), c_anon);
		// Both the anonymous info label and its row start hidden; updateDialog shows them only
		// when Public is selected.
		this.l_anonymous_info.setVisible(false);
		this.p_anonymous.setVisible(false);
		p_content.add(this.p_anonymous, c);
		
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10,20,12,20);
		ASPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c_btn = ASGUI.createDefaultGridbagconstraints();
		c_btn.gridheight = GridBagConstraints.REMAINDER;
		this.b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		this.b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(this.b_cancel, 140, 28);
		p_buttons.add(this.b_cancel, c_btn);
		c_btn.weightx = 100;
		// This empty label takes weightx 100, so it absorbs the spare width and pushes Cancel to
		// the left edge and Send to the right.
		p_buttons.add(new ASLabel(), c_btn);
		c_btn.weightx = 1;
		c_btn.gridwidth = GridBagConstraints.REMAINDER;
		// Send starts with an empty icon; updateDialog swaps in the "send" icon once sending is
		// possible.
		this.b_send = new ASButton(1, 2, "Send", ASGUI.getEmptyIcon(), ASGUI.COLOR_SUCCESS);
		this.b_send.addActionListener(this);
		ASGUI.setComponentDimensions(this.b_send, 160, 28);
		p_buttons.add(this.b_send, c_btn);
		p_content.add(p_buttons, c);
		
		// Sets the initial state: Public is unchecked and no users are selected yet, so Send
		// starts disabled.
		this.updateDialog();		
		this.wd.setHelpURI("delivery/create");  
		this.setModal(true);
		this.placeAndShow(900, 820, true);
	}
	
	/**
	 * The first entry is a "-" option with a null value, meaning no project. Any failure while
	 * listing projects is logged as a warning, keeping whatever entries were already added, and an
	 * expired token also notifies the main window. Index 0 is selected in every case, so the
	 * default is no project.
	 */
	private void populateProjects() {
		this.cb_project.removeAllItems();
		this.cb_project.addItem(new ASOption("-", null));
		try {
			ArrayList<ASProject> projects = ASProject.listEnabled();
			for (int idx = 0; idx < projects.size(); idx++) {
				ASProject project = projects.get(idx);
				this.cb_project.addItem(new ASOption(project.getDisplayName(), project.id));
			}
		} catch (IxtaroTokenExpiredException tee) {
			ASCommon.warning(tee);
			ASWindow.getWindow().tokenExpired();
		} catch (IxtaroException e) {
			ASCommon.warning(e);
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		this.cb_project.setSelectedIndex(0);
	}

	/**
	 * Returns null for the "-" entry, for a non-ASOption selection or for a blank value; otherwise
	 * it returns the trimmed text of the value. For example, a value of " 42 " yields "42".
	 */
	private String getSelectedProjectId() {
		Object selected = this.cb_project.getSelectedItem();
		if (!(selected instanceof ASOption)) {
			return null;
		}
		Object value = ((ASOption) selected).getValue();
		if (value == null) {
			return null;
		}
		String id = value.toString().trim();
		return id.length() > 0 ? id : null;
	}
	
	/**
	 * Unchecking Public also clears Anonymous and the password, so checking Public again starts
	 * from empty values. Send is enabled when the delivery is public or at least one recipient is
	 * chosen. For example, not public with 0 recipients gives a disabled button and the empty
	 * icon, while public with 0 recipients gives an enabled button and the "send" icon.
	 */
	private void updateDialog() {
		boolean is_public = this.cb_public.isSelected();
		this.p_password.setVisible( is_public );
		this.p_anonymous.setVisible( is_public );
		this.l_anonymous_info.setVisible( is_public );
		if( !is_public ) {
			this.cb_anonymous.setSelected(false);
			this.tf_password.setText("");
		}
		this.b_send.setEnabled(is_public || this.p_users.count() > 0);
		this.b_send.setIcon(( !is_public && this.p_users.count() <= 0 ? ASGUI.getEmptyIcon() : ASGUI.getMatIcon("send") ));
		this.p_content_revalidate();
	}

	/**
	 * Revalidating and repainting the content pane makes rows shown or hidden by updateDialog
	 * reflow at once.
	 */
	private void p_content_revalidate() {
		this.getContentPane().revalidate(); 
		this.getContentPane().repaint();
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	/**
	 * Checks run in order (name, recipients, expiry), and the first failure shows a warning and
	 * returns without sending. A null recipients result stops without any message here. Non-public
	 * deliveries need at least one recipient.
	 */
	private void sendDelivery() {
		this.l_notification.hideNotification();
		//
		// Validate and fetch  params
		//
		String name = this.tf_name.getText()!= null ? this.tf_name.getText().trim() : "";
		if( name.length() == 0 ) {
			this.l_notification.showNotification(ASLogRecord.WARNING, "Please enter a name for the delivery.");
			return;
		}
		boolean is_public = this.cb_public.isSelected();
		ArrayList<String> recipients = this.p_users.getResult();
		if( recipients == null ) {
			return;
		}
		if( !is_public && recipients.size() == 0 ) {
			this.l_notification.showNotification(ASLogRecord.WARNING, "Please add at least one recipient.");
			return;
		}
		Date date_expires = this.dp_expires.getDate();
		// The expiry must be set and not earlier than now; a date equal to now passes, since
		// before() is strict.
		if( date_expires == null || date_expires.before(ASUtil.now()) ) {
			this.l_notification.showNotification(ASLogRecord.WARNING, "Please choose an expiry date in the future.");
			return;
		}
		final String message = this.ta_message.getText() != null ? this.ta_message.getText().trim() : "";

		// Copied into final locals because the anonymous runnable below can only capture final or
		// effectively final variables; the delivery name is sent as "code".
		final String code = name;
		final java.util.ArrayList<String> recipients_final = recipients;
		final Date expires_final = date_expires;

		// Anonymous counts only when Public is also checked, even if the checkbox was left
		// selected.
		final boolean is_anonymous = is_public && this.cb_anonymous.isSelected();
		char[] password_chars = this.tf_password.getPassword();
		// The password is trimmed, and an empty result means no "password" key is sent.
		final String password = password_chars != null ? new String(password_chars).trim() : "";
		final String project_id = this.getSelectedProjectId();

		// Marks Send as busy; the finally block inside the runnable clears it on every exit path.
		this.b_send.setExecuting(true);
		new ASProgressDialog(ASSendDeliveryDialog.this, new Runnable() {
			@Override
			public void run() {
				try {

					//
					// Call event job/create
					//
					JSONObject payload = new JSONObject();
					// Fixed "type" value 7, the same value the token poll sends to "/job/find".
					payload.put("type", 7);
					payload.put("status", "waiting");
					payload.put("code", code);
					payload.put("expires", expires_final);
					payload.put("tasks", tasks);
					payload.put("size", total_size);
					// Optional keys are left out when empty: recipients for a public delivery with
					// none, a blank message, and the "-" project.
					if( recipients_final.size() > 0 ) {
						payload.put("recipients", recipients_final);
					}
					if( message.length() > 0 ) {
						payload.put("description", message);
					}
					if (project_id != null) {
						payload.put("project", project_id);
					}
					// "public", "password" and "anonymous" are only ever added for public
					// deliveries.
					if( is_public ) {
						payload.put("public", true);
						if( password.length() > 0 ) {
							payload.put("password", password);
						}
						if( is_anonymous ) {
							payload.put("anonymous", true);
						}
					}
					// A "message" key is treated as a refusal and an "exception" key as an
					// internal error. Either one shows a dialog and returns, leaving this dialog
					// open and on_complete not run.
					JSONObject response = ASCommon.eventPOST("job/create", payload);
					if( ASCommon.isDEBUG() ) {
						ASCommon.debug("Send delivery response: " + response);
					}
					//
					// Handle response and show message to user
					//
					if( response.containsKey("message") ) {
						ASOptionPane.showMessageDialog(ASSendDeliveryDialog.this, "Could not send delivery, details:\n\n" + ASUtil.jsonGetString(response, "message"), "Send delivery", JOptionPane.WARNING_MESSAGE);
						return;
					} else if( response.containsKey("exception") ) {
						ASOptionPane.showMessageDialog(ASSendDeliveryDialog.this, "An internal error occurred when sending delivery, details:\n\n" + ASUtil.jsonGetString(response, "exception"), "Send delivery", JOptionPane.ERROR_MESSAGE);
						return;
					}
					ASWindow.getMonitor().fasttrackAppSummary(); 
					// Treats the first element of the "result" list as the created job.
					JSONObject job_data = ((java.util.ArrayList<JSONObject>) response.get("result")).get(0);
					String job_id = ASUtil.jsonGetString(job_data,"id");
					String job_code = ASUtil.jsonGetString(job_data,"code");
					// Falls back to the job id when the server returns no code, so the
					// confirmation always names something.
					if( job_code == null || job_code.length() == 0 ) {
						job_code = job_id;
					}
					final String confirmation;
					// The wording depends on recipients, not on Public. For example, 1 recipient
					// gives "sent to 1 recipient.", 3 give "3 recipients.", and a public delivery
					// with none gives the "Public delivery ... created" text.
					if( recipients_final.size() > 0 ) {
						confirmation = "Delivery '" + job_code + "' was sent to " + recipients_final.size() + " recipient" + (recipients_final.size() == 1 ? "" : "s") + ".";
					} else {
						confirmation = "Public delivery '" + job_code + "' was created successfully.";
					}
					//
					// For public deliveries: wait for token generation
					//
                    String token = null;
                    boolean token_timed_out = false;
                    // Polls only for public jobs with a non-empty id. A null or empty token,
                    // including one caused by cancel or interrupt, counts as a timeout.
                    if (is_public && job_id != null && job_id.length() > 0) {
                        token = waitForPublicDeliveryToken(job_id);
                        token_timed_out = (token == null || token.length() == 0);
                    }
                    final String token_final = token;
                    final boolean show_token_timeout = token_timed_out;
                    
					// The result UI is posted to the Swing event thread with invokeLater. This
					// dialog is hidden and disposed first, so the follow-up dialogs use the main
					// window as their parent.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							ASSendDeliveryDialog.this.setVisible(false);
							ASSendDeliveryDialog.this.dispose();
							// Three outcomes: a public delivery with a token shows the link
							// dialog, a public delivery without one shows a warning, and anything
							// else shows an information message.
							if( is_public && token_final != null && token_final.length() > 0 ) {
								// Public delivery - show download URL
								showPublicDeliveryConfirmation(confirmation, token_final);
							} else if( show_token_timeout ) {
								// Public delivery but token not available yet
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
										confirmation + "\n\nThe public download link is not available yet. " +
										"Open the delivery in the web app to get the link.", 
										"Delivery sent", JOptionPane.WARNING_MESSAGE);
							} else {
								// Non-public delivery - standard notification
								ASOptionPane.showMessageDialog(ASWindow.getWindow(), confirmation, "Delivery sent", JOptionPane.INFORMATION_MESSAGE);
							}
							// The confirmation also goes to the main window's notification panel
							// in all three cases, before on_complete runs.
							ASWindow.getNotificationPanel().showNotification( ASLogRecord.INFO, confirmation);
							if( ASSendDeliveryDialog.this.on_complete != null ) {
								ASSendDeliveryDialog.this.on_complete.run();
							}
						}
					});

				} finally {
					// Runs on normal completion, on the early returns for error responses and on
					// exceptions, so Send never stays in the busy state.
					ASSendDeliveryDialog.this.b_send.setExecuting(false);
				}
			}
		}, "Sending delivery...", true, -1);
		
	}
	
	/**
     * Poll the ixtaro backend for the public delivery token of a delivery job.
     * 
     * @param job_id The ID of the delivery job
     * @return The public token, or null if not available within timeout
     */
    private String waitForPublicDeliveryToken(String job_id) {
        // 60 attempts at 500 ms each add up to about 30 seconds of sleeping, plus the time each
        // request takes.
        int max_attempts = 60;  // Maximum attempts (30 seconds at 500ms intervals)
        int poll_interval_ms = 500;  // Poll every 500ms
        
        // Reuses the progress dialog that is currently shown, if any, to update its text and check
        // for cancel; every use is guarded against null.
        ASProgressDialog pd = ASProgressDialog.getProgressDialog();
        if (pd != null) {
            pd.setText("Waiting for public download link...");
        }
        
        // Cancel is checked both before and after each sleep, so a cancel during the wait stops
        // the loop before another request is sent.
        for (int attempt = 0; attempt < max_attempts; attempt++) {
            // Check if cancelled
            if (pd != null && pd.isCancelled()) {
                return null;
            }
            
            try {
                // Sleeping comes first, so the first query goes out about 500 ms after the job was
                // created.
                Thread.sleep(poll_interval_ms);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before giving up, so the caller can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                return null;
            }
            
            // Check if cancelled after sleep
            if (pd != null && pd.isCancelled()) {
                return null;
            }
            
            // Query the job for its token
            JSONObject data = new JSONObject();
            data.put("type", 7);
            // Looks up the job by its id, with the same type value 7 used when creating it.
            JSONObject find_response = ASCommon.eventGET("/job/find", data, job_id);
            
			ASCommon.debug("Public delivery token poll response: " + find_response);
			
            // A missing "result", an empty list or an empty token just moves on to the next
            // attempt.
            if (find_response != null && find_response.containsKey("result")) {
                java.util.ArrayList<JSONObject> result = (java.util.ArrayList<JSONObject>) find_response.get("result");
                if (result != null && result.size() > 0) {
                    JSONObject job = result.get(0);
                    String token = ASUtil.jsonGetString(job, "token");
                    if (token != null && token.length() > 0) {
                        return token;
                    }
                }
            }
            
            // Update progress text
            if (pd != null) {
                // Shows progress after each failed poll; for example, after the third failure the
                // text reads "(3/60)".
                pd.setText("Waiting for public download link... (" + (attempt + 1) + "/" + max_attempts + ")");
            }
        }
        
        // Timed out
        return null;
    }
    
    /**
     * Show confirmation dialog with the public download URL
     */
    private void showPublicDeliveryConfirmation(String confirmation, String token) {
        // The link is the frontend base URL followed by "/downloads/" and the token.
        String download_url = ASCommon.getFrontendURL() + "/downloads/" + token;
        
        // Create custom dialog with copy button
        new ASPublicDeliverySentDialog(
            ASWindow.getWindow(), 
            confirmation,
            download_url
        );
    }
    
    /**
     * Custom dialog to show public delivery URL with copy button
     */
    private static class ASPublicDeliverySentDialog extends ASDialog implements ActionListener {
        private static final long serialVersionUID = 1L;
        
        /**
         * Kept so the copy button can put the exact displayed link on the clipboard.
         */
        private final String download_url;
        private ASButton b_copy;
        private ASButton b_ok;
        
        /**
         * Builds three rows: the confirmation text, a label row, and the link row with its copy
         * button. A null parent falls back to the main window.
         */
        ASPublicDeliverySentDialog(java.awt.Window parent, String confirmation, String download_url) {
            super((parent != null ? parent : ASWindow.getWindow()), "Delivery sent");
            this.download_url = download_url;
            
            GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
            ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
            c.gridwidth = GridBagConstraints.REMAINDER;
            this.wd = ASWindowDecoration.apply(this, p_content, c);
            
            // Confirmation message
            c.insets = new Insets(12, 16, 8, 16);
            c.weightx = 100;
            p_content.add(new ASLabel(confirmation), c);
            
            // Download URL section
            c.insets = new Insets(4, 16, 4, 16);
            p_content.add(new ASLabel("Public download link:"), c);
            
            ASPanel p_link = new ASPanel(new GridBagLayout());
            GridBagConstraints c_link = ASGUI.createDefaultGridbagconstraints();
            c_link.gridheight = GridBagConstraints.REMAINDER;
            
            // URL label
            c_link.weightx = 100;
            // The URL label takes weightx 100 against the button's 1, so the copy button sits at
            // the right edge of the row.
            p_link.add(new ASLabel(download_url, ASGUI.COLOR_TEXT_ACTIVE), c_link);
            
            // Copy button
            c_link.weightx = 1;
            c_link.gridwidth = GridBagConstraints.REMAINDER;
            c_link.insets.left = 8;
            this.b_copy = new ASButton(ASGUI.getMatIcon("content_copy"));
            this.b_copy.setTransparentBackground(true);
            this.b_copy.setToolTipText("Copy link to clipboard");
            this.b_copy.addActionListener(this);
            ASGUI.setComponentDimensions(this.b_copy, 28, 28);
            p_link.add(this.b_copy, c_link);
            
            c.insets = new Insets(2, 16, 12, 16);
            p_content.add(p_link, c);
            
            // OK button
            c.gridheight = GridBagConstraints.REMAINDER;
            c.insets = new Insets(8, 16, 12, 16);
            ASPanel p_buttons = new ASPanel(new GridBagLayout());
            GridBagConstraints c_btn = ASGUI.createDefaultGridbagconstraints();
            // Empty labels with weightx 50 on each side centre the OK button.
            c_btn.weightx = 50;
            c_btn.gridheight = GridBagConstraints.REMAINDER;
            p_buttons.add(new ASLabel(), c_btn);
            c_btn.weightx = 1;
            this.b_ok = new ASButton("OK", ASGUI.COLOR_OK);
            ASGUI.setComponentDimensions(this.b_ok, 120, 28);
            this.b_ok.addActionListener(this);
            p_buttons.add(this.b_ok, c_btn);
            c_btn.weightx = 50;
            c_btn.gridwidth = GridBagConstraints.REMAINDER;
            p_buttons.add(new ASLabel(), c_btn);
            p_content.add(p_buttons, c);
            
            this.setModal(true);
            this.placeAndShow(560, 220, true);
        }
        
        @Override
        protected boolean isProgressDialog() {
            return false;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Copying leaves the dialog open and reports success in the main window's notification
            // panel; only OK closes it.
            if (e.getSource() == this.b_copy) {
                // Copy URL to clipboard
                ASUtil.copyToClipboard(this.download_url);
                ASWindow.getNotificationPanel().showNotification(
                    ASLogRecord.INFO, 
                    "Copied download link to clipboard."
                );
            } else if (e.getSource() == this.b_ok) {
                this.setVisible(false);
                this.dispose();
            }
        }
    }

	/**
	 * Routes events by source. Cancel closes without sending, and Send starts validation. Both
	 * checkboxes re-run updateDialog; for Anonymous this only re-checks the state without changing
	 * any rows.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.b_cancel) {
			this.setVisible(false);
			this.dispose();
		} else if (e.getSource() == this.b_send) {
			this.sendDelivery();
		} else if (e.getSource() == this.cb_public || e.getSource() == this.cb_anonymous ) {
			this.updateDialog();
		}
	}
	
}
