/*
 * A modal dialog either switches this host's clients between enabled and disabled at once, or
 * sends each matching client a schedule for that switch, triggered by time of day and/or by a drop
 * in load. The constructor picks the clients whose status is the opposite of the target. It
 * preloads the form from the first client that has a stored schedule, builds the form, starts a
 * thread that shows live CPU/GPU load while the dialog is visible, and then shows it. Each
 * checkbox, combo or button event runs updateScheduleDialog, which sets visibility and rewrites
 * the summary. Apply builds one JSON payload and PUTs it per client, while the static changeStatus
 * path switches status without a schedule.
 */
package com.ixtaro.gui.client;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASMetrics;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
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
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.worker.ASWorker;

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
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;

/**
 * The dialog is its own listener for keys, for button and checkbox actions, and for combo item
 * changes, so every event goes through the handlers below.
 */
public class ASClientStatusChangeDialog extends ASDialog implements KeyListener, ActionListener, ItemListener {

	private static final long serialVersionUID = -6081631265314678486L;
	/**
	 * Target state: true acts on disabled clients to enable them, false on enabled clients to
	 * disable them; strAction, the client filter and which options are visible all derive from it.
	 */
	private boolean enable;

	// Components
	ASNotificationPanel l_notifications;
	ASCheckBox cb_no_schedule;

	ASCheckBox cb_tod;
	ASCheckBox cb_load_drop;
	ASPanel p_tod;
	ASComboBox<String> cb_time;
	ASLabel l_time_info;
	ASComboBox<String> cb_expression;
	ASPanel p_load_drop;
	ASComboBox<String> cb_load_threshold;
	ASComboBox<String> cb_grace;
	ASLabel l_cpu_load;
	ASLabel l_gpu_load;
	ASCheckBox cb_clear;
	ASTextArea ta_summary;

	ASButton b_change_status;
	ASButton b_apply_schedule;
	ASButton b_cancel;

	ASClient client_measure; // Periodically measure load of this client when
								// open

	/**
	 * Dialog for scheduling client actions
	 * 
	 * @param parent
	 */
	public ASClientStatusChangeDialog(final Window parent, final boolean enable) {
		// With a null parent the main application window is used as owner.
		super(parent != null ? parent : ASWindow.getWindow());

		this.enable = enable;
		ArrayList<ASClient> clients = getClients(enable);

		// With no matching clients only a message is shown, and the constructor returns before any
		// component is built or placeAndShow is called.
		if (clients.size() == 0) {
			ASOptionPane
					.showMessageDialog(this,
							"There are no "
									+ (enable ? "disabled" : "enabled")
									+ " clients running in this session!",
							"Schedule", 2);
			return;
		}

		// Load is measured on the main window's client when a window exists, otherwise on the
		// first matching client.
		if (ASWindow.getWindow() == null) {
			client_measure = clients.get(0);
		} else {
			client_measure = ASWindow.getWindow().getClient();
		}

		// The title joins the action, the client count with an "s" only when there is more than
		// one, and the hostname, e.g. 3 clients gives "... 3 clients @ 'host'".
		setTitle(ASUtil.UCFC(strAction()) + " " + clients.size() + " client"
				+ (1 < clients.size() ? "s" : "") + " @ '"
				+ ASUtil.getHostname() + "'");

		// Load current schedule from the first client that has one
		boolean schedule_enable = false;
		// These defaults stay in force when no client has a stored schedule for this action: off,
		// 00:00, OR, threshold 5, grace 15, clear on.
		boolean tod_enable = false;
		int hour = 0, min = 0;
		boolean load_drop_enable = false;
		boolean clear = true;
		int threshold = 5;
		int grace = 15;
		String expression = "OR";

		// Clients without data, without a "schedule" config or without an entry for this action
		// are skipped; the first one that has one supplies every value.
		for (ASClient client : clients) {
			JSONObject client_data = client.getClientData();

			if (client_data == null)
				continue;
			JSONObject config = ASUtil.jsonGetJSON(client_data, "config");

			if (!config.containsKey("schedule"))
				continue;
			JSONObject config_schedule = ASUtil
					.jsonGetJSON(config, "schedule");

			if (!config_schedule.containsKey(strAction()))
				continue;
			JSONObject current_schedule = ASUtil.jsonGetJSON(config_schedule,
					strAction());
			schedule_enable = ASUtil.jsonGetBool(current_schedule, "enable");

			JSONObject tod = ASUtil.jsonGetJSON(current_schedule, "tod");
			if (tod != null) {
				tod_enable = ASUtil.jsonGetBool(tod, "enable");
				int minutes = ASUtil.jsonGetInt(tod, "minutes");
				// Stored minutes since midnight are split back into hour and minute, e.g. 570
				// gives 9 and 30.
				hour = minutes / 60;
				min = minutes % 60;
			}
			// Upper-cased so it matches the "AND"/"OR" entries of cb_expression.
			expression = ASUtil.jsonGetString(current_schedule, "expression")
					.toUpperCase();

			JSONObject load_drop = ASUtil.jsonGetJSON(current_schedule,
					"load_drop");
			if (load_drop != null) {
				load_drop_enable = ASUtil.jsonGetBool(load_drop, "enable");
				threshold = ASUtil.jsonGetInt(load_drop, "threshold");
				grace = ASUtil.jsonGetInt(load_drop, "grace");
			}
			clear = ASUtil.jsonGetBool(current_schedule, "clear");
			break; // Load only first client
		}

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		p_content.addKeyListener(this);

		// wd is inherited from the base dialog and used again at the end to set the help topic.
		wd = ASWindowDecoration.apply(this, p_content, c);

		// Notifications panel
		p_content.add(l_notifications = new ASNotificationPanel(p_content), c);

		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// Change status button
		c.insets = new Insets(25, 20, 25, 20);
		// The button colour reflects the target state: success colour when enabling, disabled
		// background when disabling.
		b_change_status = new ASButton(ASUtil.UCFC(strAction()) + " client now",
				ASGUI.getMatIcon("check"), enable ? ASGUI.COLOR_SUCCESS
						: ASGUI.COLOR_DISABLED_BG);
		b_change_status.setRolloverIcon(ASGUI.getMatIconHover("check"));
		b_change_status.addActionListener(this);
		ASGUI.setComponentDimensions(b_change_status, 150, 30);
		p_content.add(b_change_status, c);

		// Schedule options
		c.insets = new Insets(2, 5, 2, 5);
		p_content.add(new ASSeparator(), c);
		p_content.add(
				ASGUI
						.createFormPanel(cb_no_schedule = new ASCheckBox(
								"No schedule", !schedule_enable)), c);
		cb_no_schedule.addActionListener(this);
		p_content.add(
				ASGUI.createFormPanel(cb_tod = new ASCheckBox(
						ASUtil.UCFC(strAction()) + " at time of day",
						tod_enable)), c);
		cb_tod.addActionListener(this);
		// The time and load panels are created hidden; updateScheduleDialog decides when they
		// show.
		p_content.add(p_tod = createTODPanel(hour, min), c);
		// AND/OR-expression
		p_content.add(
				ASGUI.createFormPanel("",
						cb_expression = new ASComboBox<String>(new String[] {
								"AND", "OR" }), 100), c);
		cb_expression.setSelectedItem(expression);
		// Listeners are added only after the initial selection is set, so no item event reaches
		// updateScheduleDialog while later fields such as cb_load_drop or ta_summary are still
		// null.
		cb_expression.addItemListener(this);
		p_content.add(
				ASGUI.createFormPanel(cb_load_drop = new ASCheckBox(
						ASUtil.UCFC(strAction()) + " on load drop",
						load_drop_enable)), c);
		cb_load_drop.addActionListener(this);
		p_content.add(p_load_drop = createLoadDropPanel(threshold, grace), c);
		p_content.add(
				ASGUI.createFormPanel(cb_clear = new ASCheckBox(
						"Clear schedule on " + strAction(), clear), true), c);
		cb_clear.addActionListener(this);

		// The summary area gets the largest vertical weight so it absorbs extra height.
		c.weighty = 100;
		p_content.add(new ASScrollPane(
				ta_summary = new ASTextArea()), c);
		ta_summary.setForeground(ASGUI.COLOR_TEXT_DISABLED);
		ta_summary.setWrapStyleWord(true);
		ta_summary.setLineWrap(true);
		ta_summary.setEditable(false);

		// Button
		JPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c_buttons = ASGUI.createDefaultGridbagconstraints();
		c_buttons.gridheight = GridBagConstraints.REMAINDER;
		c_buttons.weightx = 50;
		// Empty labels with weight 50 on both sides of the buttons centre them in the row.
		p_buttons.add(new JLabel(), c_buttons);

		b_apply_schedule = new ASButton("Apply schedule",
				ASGUI.getMatIcon("save"), ASGUI.COLOR_OK);
		b_apply_schedule.setRolloverIcon(ASGUI.getMatIconHover("save"));
		b_apply_schedule.addActionListener(this);
		ASGUI.setComponentDimensions(b_apply_schedule, 150, 30);
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);

		c_buttons.weightx = 1;
		// On macOS Cancel comes before Apply, elsewhere Apply comes first.
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel, c_buttons);
			p_buttons.add(b_apply_schedule, c_buttons);
		} else {
			p_buttons.add(b_apply_schedule, c_buttons);
			p_buttons.add(b_cancel, c_buttons);
		}

		c_buttons.weightx = 50;
		c_buttons.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		p_buttons.add(new JLabel(), c_buttons);
		c.gridheight = GridBagConstraints.REMAINDER;

		c.insets = new Insets(1, 1, 1, 1);

		p_content.add(p_buttons, c);

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
			}

		});

		// First run once every component exists, to set initial visibility and the summary text.
		updateScheduleDialog();

		// Start metrics gatherer thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The first sleep gives placeAndShow time to make the dialog visible; if the loop
				// test ran first, isVisible would be false and the thread would end at once.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					ASCommon.warning(e1);
				}
				while (ASClientStatusChangeDialog.this.isVisible()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						ASCommon.warning(e);
					}
					// Metrics are polled once per second until the dialog is hidden or disposed,
					// and a null result just skips that round.
					ASMetrics metrics = client_measure.getMetrics();

					if (metrics == null)
						continue;
					double cpu_load = metrics.load;
					double gpu_load = metrics.gpu_load;
					// Values of -1 or below show as "N/A", others are rounded, e.g. 42.6 becomes
					// "CPU: 43%".
					final String s_cpu_load = "CPU: "
							+ (-1 < cpu_load ? Math.round(cpu_load) + "%"
									: "N/A");
					final String s_gpu_load = "GPU: "
							+ (-1 < gpu_load ? Math.round(gpu_load) + "%"
									: "N/A");
					// Labels are updated on the event dispatch thread, not the polling thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							l_cpu_load.setText(s_cpu_load);
							l_gpu_load.setText(s_gpu_load);
						}
					});
				}

			}
		}).start();

		wd.setHelpURI("desktop-app");
		placeAndShow(700, 450, true);
	}

	/**
	 * Builds the time combo from the stored hour and minute and wires it to refresh the summary.
	 */
	private ASPanel createTODPanel(int hour, int min) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.fill = GridBagConstraints.BOTH;
		// Time
		p.add(
				ASGUI.createFormPanel("Time:",
						cb_time = new ASComboBox<String>(),
						l_time_info = new ASLabel("", ASGUI.COLOR_TEXT_SUBTLE)),
				c);
		// Fills 48 entries, "00:00" to "23:30" in 30 minute steps; a stored time not on a half
		// hour matches no entry, so this loop selects nothing.
		for (int h = 0; h < 24; h++) {
			for (int m = 0; m < 60; m += 30) {
				// Both parts are zero-padded to two digits, e.g. hour 9 and minute 0 give "09:00".
				cb_time.addItem(new StringBuilder()
						.append(ASUtil.padFront(new StringBuilder().append(h)
								.toString(), '0', 2, false)).append(":")
						.append(ASUtil.padFront(new StringBuilder().append(m)
								.toString(), '0', 2, false)).toString());
				if (h == hour && m == min) {
					cb_time.setSelectedIndex(cb_time.getItemCount() - 1);
				}
			}
		}
		cb_time.addItemListener(this);

		p.setVisible(false);
		return p;
	}

	/**
	 * Builds the threshold combo (0% to 99%), the live CPU and GPU labels and the grace combo (0
	 * to 60 min), preselecting the stored values.
	 */
	private ASPanel createLoadDropPanel(int threshold, int grace) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.fill = GridBagConstraints.BOTH;
		// Load threshold
		ASPanel p_threshold = new ASPanel(new GridBagLayout());
		GridBagConstraints c_threshold = ASGUI
				.createDefaultGridbagconstraints();
		c_threshold.gridheight = GridBagConstraints.REMAINDER;
		c_threshold.weighty = 100;
		c_threshold.weightx = 100;
		p_threshold.add(
				ASGUI.createFormPanel("CPU & GPU load threshold:",
						cb_load_threshold = new ASComboBox<String>()),
				c_threshold);

		for (int proc = 0; proc < 100; proc++) {
			cb_load_threshold.addItem(new StringBuilder().append(proc).append(
					"%").toString());
			// Only a threshold from 0 to 99 can be preselected; any other stored value matches no
			// entry.
			if (proc == threshold) {
				cb_load_threshold.setSelectedIndex(cb_load_threshold
						.getItemCount() - 1);
			}
		}
		cb_load_threshold.addItemListener(this);
		cb_load_threshold.setToolTipText(ASUtil.UCFC(strAction())
				+ " the machine when CPU and both GPU(Nvidia supported) load drops below this threshold.");
		c_threshold.weightx = 1;
		// These labels are filled by the metrics thread started in the constructor.
		p_threshold.add(l_cpu_load = new ASLabel("", ASGUI.COLOR_INACTIVE),
				c_threshold);
		c_threshold.gridwidth = GridBagConstraints.REMAINDER;
		p_threshold.add(l_gpu_load = new ASLabel("", ASGUI.COLOR_INACTIVE),
				c_threshold);
		p.add(p_threshold, c);
		// Load threshold grace:
		p.add(ASGUI.createFormPanel("Grace:", cb_grace = new ASComboBox<String>()), c);

		// Grace runs 0 to 60 inclusive, so there are 61 entries and index 0 means no grace.
		for (int min = 0; min <= 60; min++) {
			cb_grace.addItem(new StringBuilder().append(min).append(" min")
					.toString());
			if (min == grace) {
				cb_grace.setSelectedIndex(cb_grace.getItemCount() - 1);
			}
		}
		cb_grace.addItemListener(this);

		cb_grace
				.setToolTipText("Load must be beneath the threshold for this amount of time before enabled, 0=enable immediately.");

		p.setVisible(false);
		return p;
	}

	/**
	 * When enabled is true this returns clients whose status is "disabled" or "disabled-offline"
	 * (any case); when false, those with any other status. A null status is never included.
	 */
	private static ArrayList<ASClient> getClients(boolean enabled) {
		// Determine which clients to act apon
		ArrayList<ASClient> clients = new ArrayList<ASClient>();
		for (ASClient client : ASWorker.getClients()) {

			if (client.status == null) {
				continue;
			} else if (client.status.equalsIgnoreCase("disabled")
					|| client.status.equalsIgnoreCase("disabled-offline")) {
				if (enabled)
					clients.add(client);
			} else if (!enabled) {
				clients.add(client);
			}
		}
		return clients;
	}

	/**
	 * Change status of the running clients on this machine and show a summary
	 * of the outcome.
	 * 
	 * @param enable
	 */
	public static void changeStatus(final boolean enable) {
		if (!enable) {
			if (0 != ASOptionPane
					.showConfirmDialog(
							ASWindow.getWindow(),
							"Really disable ixtaro at this computer("
									+ ASUtil.getHostname()
									+ ")?\n\nNote: all running ixtaro processes on this machine will be disabled & transfers will stop.",
							"Manage client")) {
				return;
			}
		}
		// The client list is recomputed here, so this works on its own from outside the dialog.
		ArrayList<ASClient> clients = getClients(enable);
		String feedback = "";
		int count = 0;
		for (ASClient client : clients) {
			// Each client is asked to change all clients on its host; a null result counts as
			// success.
			String error_message = changeClientStatus(client, enable, true);
			feedback += client.getUser().getCode() + " | "
					+ client.getWorkspace().getName() + ": ";
			if (error_message == null) {
				feedback += "[OK]";
				count++;
			} else {
				feedback += error_message;
			}
			feedback += "\n";
		}
		// The suffix "d" turns the action into "enabled"/"disabled", e.g. "2 of 3 clients were
		// enabled:".
		ASOptionPane.showMessageDialog(ASWindow.getWindow(), count + " of "
				+ clients.size() + " clients were "
				+ (enable ? "enable" : "disable") + "d:\n\n" + feedback,
				20);
	}

	/**
	 * PUTs the new status to /client/edit; a "message" key in the response is returned as the
	 * error, otherwise the client gets an immediate poll and null is returned.
	 */
	private static String changeClientStatus(ASClient client, boolean enable,
			boolean all_host_clients) {
		JSONObject payload = new JSONObject();
		payload.put("status", enable ? "enable" : "disable");
		payload.put("all_host_clients", all_host_clients);
		JSONObject response = ASCommon.eventPUT("/client/edit", payload,
				client.getID());
		if (response.containsKey("message")) {
			return ASUtil.jsonGetString(response, "message");
		}
		client.schedulePoll(0);
		return null;
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Only reaches here for key events on the content panel: Enter clicks Apply, Escape closes
		// without saving.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			b_apply_schedule.doClick();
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
	public void itemStateChanged(final ItemEvent e) {
		updateScheduleDialog();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			// "No schedule" and the two triggers exclude each other: ticking "No schedule" clears
			// both triggers, and ticking a trigger clears "No schedule".
			if (e.getSource() == cb_no_schedule) {
				cb_tod.setSelected(false);
				cb_load_drop.setSelected(false);
			} else if (e.getSource() == cb_tod || e.getSource() == cb_load_drop) {
				if (cb_no_schedule.isSelected()) {
					cb_no_schedule.setSelected(false);
				}
			} else if (e.getSource() == b_change_status) {
				// The dialog is closed first, because changeStatus shows its own confirmation and
				// result dialogs.
				this.setVisible(false);
				this.dispose();
				changeStatus(enable);
			} else if (e.getSource() == b_apply_schedule) {
				// The payload is built from the form's current state when the runnable runs, and
				// the same payload is sent to every client.
				b_apply_schedule.execute(new Runnable() {

					@Override
					public void run() {
						ArrayList<ASClient> clients = getClients(enable);

						int processed = 0;

						JSONObject payload = new JSONObject();
						JSONObject tod_data = new JSONObject();
						JSONObject load_drop_data = new JSONObject();

						// The schedule is enabled only when "No schedule" is off and at least one
						// trigger is ticked.
						payload.put(
								"enable",
								!cb_no_schedule.isSelected()
										&& (cb_tod.isSelected() || cb_load_drop
												.isSelected()));

						tod_data.put("enable", cb_tod.isSelected());

						// "HH:MM" becomes minutes since midnight, e.g. "09:30" gives 570.
						String[] time_parts = ((String) cb_time
								.getSelectedItem()).split(":");
						int minutes_since_midnight = (60 * Integer
								.parseInt(time_parts[0]))
								+ Integer.parseInt(time_parts[1]);
						tod_data.put("minutes", minutes_since_midnight);

						// Calculate the date of the timestamp for minutes
						// since midnight

						LocalDateTime midnight_ldt = LocalDate.now()
								.atStartOfDay();
						Date midnight = Date.from(midnight_ldt
								.atZone(ZoneId.systemDefault()).toInstant());

						LocalTime now = LocalTime.now();
						int current_minutes_since_midnight = (now.getHour() * 60)
								+ now.getMinute();
						Date timestamp;
						long millisToAdd = minutes_since_midnight * 60L * 1000L;

						// The timestamp is the next occurrence of that time: at 10:00 (600) a
						// target of 570 falls to tomorrow at 09:30, and a target equal to the
						// current minute also goes to tomorrow.
						if (current_minutes_since_midnight < minutes_since_midnight) {
							// Today
							timestamp = new Date(midnight.getTime()
									+ millisToAdd);
						} else {
							// Tomorrow
							timestamp = new Date(midnight.getTime()
									+ (24 * 3600 * 1000) + millisToAdd);
						}

						tod_data.put("timestamp", timestamp);

						payload.put("tod", tod_data);

						payload.put("expression", cb_expression
								.getSelectedItem());

						load_drop_data.put("enable", cb_load_drop.isSelected());
						// The trailing "%" is removed before parsing, e.g. "45%" gives 45.
						String s_threshold = (String) cb_load_threshold
								.getSelectedItem();
						load_drop_data.put("threshold", Integer
								.parseInt(s_threshold.substring(0, s_threshold
										.length() - 1)));
						// Only the number before the space is kept, e.g. "15 min" gives 15.
						String s_grace = (String) cb_grace.getSelectedItem();
						load_drop_data.put("grace", Integer.parseInt(s_grace
								.split(" ")[0]));

						payload.put("load_drop", load_drop_data);

						payload.put("clear", cb_clear.isSelected());

						String feedback = "";
						for (ASClient client : clients) {
							// The action is part of the path, so enabling and disabling have
							// separate schedules.
							JSONObject response = ASCommon.eventPUT(
									"/client/schedule/" + strAction(), payload,
									client.getID());
							ASCommon.debug("Client schedule response: "
									+ response.toString());
							feedback += "    " + client.getUser().getCode()
									+ " | " + client.getWorkspace().getName();
							String error_message = null;
							// A "message" or "exception" key means failure; only on success is the
							// client polled immediately.
							if (response.containsKey("message")) {
								error_message = ASUtil.jsonGetString(response,
										"message");
							} else if (response.containsKey("exception")) {
								error_message = "An internal error occurred when modifying clien! Details: "
										+ ASUtil.jsonGetString(response,
												"exception");
							} else {
								client.schedulePoll(0);
							}
							if (error_message == null) {
								// Extra clients affected on the host are reported, e.g. 2 gives "
								// +2 : [ok]".
								int additional_client_count = ASUtil
										.jsonGetInt(response,
												"additional_client_count");
								feedback += (additional_client_count > 0 ? " +"
										+ additional_client_count + " " : "")
										+ ": [ok]";
								processed++;
							} else {
								feedback += "[FAILED] " + error_message;
							}
							feedback += "\n";
						}
						// Closed only after every PUT has returned, then the per-client summary is
						// shown.
						ASClientStatusChangeDialog.this
								.setVisible(false);
						ASClientStatusChangeDialog.this.dispose();
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								processed + " of " + clients.size()
										+ " clients were scheduled for "
										+ strAction() + ":\n\n" + feedback,
								20);
					}
				});

			} else if (e.getSource() == b_cancel) {
				// Returns here so updateScheduleDialog is not run on a disposed dialog.
				ASClientStatusChangeDialog.this.setVisible(false);
				ASClientStatusChangeDialog.this.dispose();
				return;
			}
			// Every other event, including checkbox toggles, ends with a refresh.
			updateScheduleDialog();
		} catch (Exception ex) {
			// Errors are only logged as warnings; the user sees no message.
			ASCommon.warning(ex);
		}
	}

	/**
	 * Hide/show elements and generate summary explanation.
	 */
	public void updateScheduleDialog() {
		ASCommon.debug("updateScheduleDialog()");
		l_notifications.hideNotification();

		// Nothing but the summary shows under "No schedule"; the load-drop trigger and the AND/OR
		// choice appear only when enabling.
		cb_tod.setVisible(!cb_no_schedule.isSelected());
		p_tod.setVisible(!cb_no_schedule.isSelected() && cb_tod.isSelected());
		// AND/OR matters only when both triggers are ticked, so it is greyed out otherwise.
		cb_expression.setEnabled(cb_tod.isSelected()
				&& cb_load_drop.isSelected());
		cb_expression.setVisible(!cb_no_schedule.isSelected() && enable);
		cb_load_drop.setVisible(!cb_no_schedule.isSelected() && enable);
		p_load_drop.setVisible(!cb_no_schedule.isSelected() && enable
				&& cb_load_drop.isSelected());
		cb_clear.setVisible(!cb_no_schedule.isSelected());

		String s1 = "";
		if (cb_no_schedule.isSelected()
				|| (!cb_tod.isSelected() && !cb_load_drop.isSelected())) {
			s1 = "(No schedule)";
		} else {
			s1 = ASUtil.UCFC(strAction()) + " client(s) when";
			if (cb_tod.isSelected()) {

				s1 += " time of day reaches " + cb_time.getSelectedItem();

				// Calculate time difference
				String[] parts = ((String) cb_time.getSelectedItem())
						.split(":");
				int targetHour = Integer.parseInt(parts[0]);
				int targetMinute = Integer.parseInt(parts[1]);

				LocalTime now = LocalTime.now();
				int nowMinutes = now.getHour() * 60 + now.getMinute();
				int targetMinutes = targetHour * 60 + targetMinute;

				// Wraps to the next day when the target is not later than now, matching the
				// timestamp logic on apply: at 23:00 (1380) a target of 01:00 (60) gives -1320 +
				// 1440 = 120, shown as " in 02h:00m".
				int diffMinutes = targetMinutes - nowMinutes;
				if (diffMinutes <= 0) {
					// If target is in the past, assume next day
					diffMinutes += 24 * 60;
				}
				int hours = diffMinutes / 60;
				int minutes = diffMinutes % 60;
				l_time_info.setText(" in "
						+ String.format("%02dh:%02dm", hours, minutes));
			}
			if (cb_load_drop.isSelected()) {
				if (cb_tod.isSelected()) {
					s1 += " " + cb_expression.getSelectedItem();
				}

				s1 += " load drops below " + cb_load_threshold.getSelectedItem();
				// Grace index 0 ("0 min") adds no "for" clause.
				if (cb_grace.getSelectedIndex() > 0) {
					s1 += " for " + cb_grace.getSelectedItem();
				}
			}
			if (cb_clear.isSelected()) {
				s1 += ", and clearing the schedule afterwards.";
			} else {
				// Without clearing, the text says the schedule comes back when the client next
				// reaches the opposite state.
				s1 += ", reactivating the schedule next time client is "
						+ (enable ? "disabled" : "enabled") + ".";
			}
		}
		ta_summary.setText(s1);
	}

	/**
	 * The lowercase action word is used in labels, as the key in the stored schedule config and as
	 * the last part of the schedule URL path.
	 */
	private String strAction() {
		return this.enable ? "enable" : "disable";
	}

}
