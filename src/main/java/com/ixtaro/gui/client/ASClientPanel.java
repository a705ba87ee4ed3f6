/*
 * Draws one row of a client list, either as a data row for a host or lane built from a JSON
 * record, or as a header row whose column labels pick the sort order. setData builds the row's
 * cells once, on the first call, and on later calls rewrites only the cells whose cached value
 * changed, then calls updateClientPanel to repaint. A non-lane row expands into a child panel that
 * setLanes fills with one nested row per lane. The static sort_by and sort_ascending fields are
 * shared by every row: the header row changes them on click, and compareTo and safeCompare read
 * them. Mouse handlers handle selection, popup menus and a delayed single click that is kept apart
 * from double clicks.
 */
package com.ixtaro.gui.client;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressBar;
import com.ixtaro.gui.common.ASShowTextDialog;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.view.ASMonitorView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.json.simple.JSONObject;

public class ASClientPanel extends ASEntityListRowBase {

	private static final long serialVersionUID = 5591844373568479824L;

	/**
	 * Data row fed from JSON by the one-argument constructor; the no-argument constructor makes a
	 * PANEL_TYPE_SORTROW header row.
	 */
	public static final int PANEL_TYPE_CLIENT = 0;
	public static final int PANEL_TYPE_SORTROW = 1;

	/**
	 * Chooses between two layouts: a data row registers its cells directly, while a header row
	 * wraps each cell in a label panel that also carries a sort arrow.
	 */
	public int panel_type;

	/**
	 * Set to true on every setData call, and can also be set through setUpdated.
	 */
	public boolean valid;

	/**
	 * True when a lane has a non-empty "processes" object, or otherwise when the record's "active"
	 * flag is set. A change of this value forces every cell to repaint.
	 */
	public boolean is_active;

	/**
	 * The last tooltip and status that were applied, cached so setData can skip work when they
	 * have not changed.
	 */
	public String tooltip;
	public String status;

	JLabel l_status;
	JLabel l_code;

	public String site_code;
	JLabel l_site;

	public int benchmark;
	JLabel l_benchmark;

	public double load;
	JLabel l_load;
	ASProgressBar pb_load;

	public double mem_usage;
	JLabel l_mem;
	ASProgressBar pb_mem;
	
	public String description;
	JLabel l_description;

	/**
	 * MD5 of the lane's processes JSON joined with its engine entries. The engine chips are
	 * rebuilt only when this value changes.
	 */
	public String processes_and_engines_checksum;
	JPanel p_engines;

	ASButton b_log;

	boolean working;

	/**
	 * Toggled by the expand button. While false, setLanes does nothing.
	 */
	boolean expanded;

	// General sorting used by all panels:
	public static String sort_by;
	/**
	 * Flipped by pressing the header cell of the current sort column again. In safeCompare it
	 * decides whether the two operands are swapped.
	 */
	public static boolean sort_ascending;

	/**
	 * Header row: it has no id or JSON, so setData(null, ...) only builds the labelled cells, and
	 * it is 18 pixels high with a 2-pixel bottom rule.
	 */
	public ASClientPanel() {
		super();
		panel_type = PANEL_TYPE_SORTROW;
		id = "";
		expanded = false;
		// The header row's panel_type is set before this call, so setData skips the base-class
		// data check and the client-only JSON reads.
		setData(null, null, false);
		setBorder(BorderFactory
				.createMatteBorder(0,0,2,0,
						ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		setMaximumSize(new Dimension(getMaximumSize().width, 18));
	}

	/**
	 * Data row for a host or lane. The id comes from the record, and the selection and hover flags
	 * start cleared before the first setData builds and fills the cells.
	 */
	public ASClientPanel(JSONObject data) {
		super();
		panel_type = PANEL_TYPE_CLIENT;
		working = false;
		selected = false;
		hovered = false;
		
		id = ASUtil.jsonGetString(data,"id");
		expanded = false;
		setData(data, null, false);
		setBorder(BorderFactory
				.createMatteBorder(0,0,1,0,
						ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		setMaximumSize(new Dimension(getMaximumSize().width, 20));
	}

	public boolean expanded() {
		return this.expanded;
	}

	/**
	 * Registers a cell under its column key, and in a header row wraps it first. In a client row
	 * the component itself is stored. In a header row it goes into a panel laid out as [label,
	 * icon slot, filler], and updateClientPanel later reads child 0 as the label and child 1 as
	 * the sort arrow, so that order must hold. A positive width fixes the cell to width x 18; -1
	 * keeps the natural size.
	 */
	private JComponent addClientComponent(String attribute,
			JComponent component, int width) {
		JComponent retval = component;
		if (panel_type == PANEL_TYPE_CLIENT) {
			component.setForeground(ASGUI.COLOR_TEXT);
			hashed_components.put(attribute, component);
		} else {
			JPanel p = new ASPanel(new GridBagLayout());

			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.insets = new Insets(0, 0, 0, 0);
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weightx = 1;
			ASGUI.setComponentFont(component, ASGUI.getFontName(0),
					Font.PLAIN, -2);
			component.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			component.setBorder(BorderFactory
					.createMatteBorder(0,1,0,0,
							ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
			p.add(component, c);
			c.weightx = 1;
			// Child 1 of the wrapper: an empty icon that updateClientPanel swaps for an up or down
			// arrow when this column is the sort key.
			p.add(new ASLabel(ASGUI.getEmptyIcon()), c);
			c.weightx = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p.add(new ASLabel(""), c);
			
			hashed_components.put(attribute, p);
			retval=p;
		}

		if (width > 0) {
			ASGUI.setComponentDimensions(retval, width, 18);
		}

		return retval;
	}

	public void setUpdated(boolean valid) {
		this.valid = valid;
	}

	/**
	 * A record whose "type" is 4 is drawn as a lane. Lanes use the row itself as p_main, so they
	 * have no p_children.
	 */
	public boolean isLane() {
		if (type == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the row on first use, then updates only the fields that changed. A client row returns
	 * early with false when the base class's setData reports false and the cells already exist.
	 * Otherwise the cached fields (status, code, site, benchmark, load, memory, description,
	 * engine checksum) are compared with the new record, and each differing cell is rewritten. A
	 * status change or an active flip forces every cell to redraw. Both return statements yield
	 * false.
	 */
	public boolean setData(JSONObject client_data,
			ASEntity preloaded_client, boolean unused_bool_data) {
		this.valid = true;
		if (this.panel_type == PANEL_TYPE_CLIENT && !super.setData(client_data)
				&& getComponentCount() > 0)
			return false;
		boolean force_update = false;
		boolean do_invalidate = false;

		// The type has to be read before any isLane() call below. A null record or a missing key
		// gives 0, meaning "not a lane".
		type = (client_data != null && client_data.containsKey("type") ? ASUtil
				.jsonGetInt(client_data, "type") : 0);

		// One-time construction. An empty row means no cells yet, so every component is created
		// and force_update makes all values be written below.
		if (getComponentCount() == 0) {
			hashed_components = new HashMap<String, JComponent>();
			setToolTipText("");
			force_update = true;

			removeAll();
			// A lane puts its cells straight on itself. Other rows stack p_main over a hidden
			// p_children panel that receives the lane rows once the row is expanded.
			if (isLane()) {
				this.p_main = this;
			} else {
				GridBagConstraints c_content = ASGUI
						.createDefaultGridbagconstraints();
				c_content.insets = new Insets(0, 0, 0, 0);
				c_content.gridwidth = GridBagConstraints.REMAINDER;
				c_content.weightx = 100;
				this.p_main = new ASPanel();
				add(this.p_main, c_content);

				c_content.gridheight = GridBagConstraints.REMAINDER;
				c_content.weighty = 100;
				this.p_children = new ASPanel(new GridBagLayout());
				add(this.p_children, c_content);
				this.p_children.setVisible(false);
			}

			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridheight = GridBagConstraints.REMAINDER;

			p_main.setLayout(new GridBagLayout());

			JComponent comp;
			if (panel_type == PANEL_TYPE_CLIENT) {
				comp = this.b_expand = new ASButton(
						!isLane() ? ASGUI.getMatIcon("keyboard_arrow_right")
								: ASGUI.getEmptyIcon());
				this.b_expand
						.setRolloverIcon(!isLane() ? ASGUI
								.getMatIconHover("keyboard_arrow_right") : ASGUI
								.getEmptyIcon());
				// Only non-lane rows listen to the expand button, so actionPerformed never touches
				// a lane's missing p_children.
				if (!isLane())
					this.b_expand.addActionListener(this);
				this.b_expand.setTransparentBackground(true);
			} else {
				comp = new ASLabel("");
			}
			// The expand button (or a blank label in the header row) sits under the empty key "".
			// Sorting by that key falls back to the host code.
			p_main.add(addClientComponent("", comp, 20), c);

			l_status = new ASLabel(ASGUI.getEmptyIcon());
			p_main.add(addClientComponent("stat", l_status, 20), c);

			l_code = new ASLabel("HOSTNAME", ASGUI.getEmptyIcon());
			if (panel_type == PANEL_TYPE_CLIENT)
				ASGUI.setComponentFont(l_code, ASGUI.getFontName(1), Font.PLAIN,
						0);
			p_main.add(addClientComponent("ident", l_code, 300), c);

			if (!isLane()) {

				l_site = new ASLabel(" SITE/ENGINES");
				ASGUI.setComponentFont(l_site, ASGUI.getFontName(0), -1,
						-1);
				p_main.add(addClientComponent("site", l_site, 80), c);
				
				if (panel_type == PANEL_TYPE_CLIENT) {
					pb_load = new ASProgressBar(0, 100);
					pb_load.setString("");
					pb_load.setStringPainted(true);
					pb_load.setOpaque(false);
					pb_load.setBorderPainted(false);
					pb_load.setUI(new ASClientMetricsProgressBarUI(pb_load,
							new Color(17, 97, 47), new Color(17, 97, 47), null));
					comp = pb_load;
					ASGUI.setComponentFont(pb_load, null, Font.ITALIC,
							-2);
				} else {
					comp = new ASLabel(" CPU");
				}
				p_main.add(addClientComponent("load", comp, 80), c);
		
				if (panel_type == PANEL_TYPE_CLIENT) {
					pb_mem = new ASProgressBar(0, 100);
					pb_mem.setString("");
					pb_mem.setStringPainted(true);
					pb_mem.setOpaque(false);
					pb_mem.setBorderPainted(false);
					pb_mem.setUI(new ASClientMetricsProgressBarUI(pb_mem,
							new Color(30, 65, 123), new Color(120, 65, 123),
							null));
					comp = pb_mem;
					ASGUI.setComponentFont(pb_mem, null, Font.ITALIC,
							-2);
				} else {
					comp = new ASLabel(" MEMORY");
				}
				p_main.add(addClientComponent("mem", comp, 80), c);

				l_benchmark = new ASLabel();
				if (panel_type != PANEL_TYPE_CLIENT) {
					l_benchmark.setText("BENCH");
				}
				ASGUI.setComponentFont(l_benchmark, null, Font.ITALIC,
						-2);
				p_main.add(addClientComponent("bench", l_benchmark, 60), c);
				
				if (panel_type == PANEL_TYPE_CLIENT) {
					l_description = new ASLabel();
				} else {
					l_description = new ASLabel("DESCRIPTION");
				}
				ASGUI.setComponentFont(l_description, null, Font.ITALIC,
						-1);
				p_main.add(addClientComponent("description", l_description, 400), c);


				// The LOG column exists only for the admin role, and the header row makes the same
				// check, so header and data columns stay aligned.
				if (ASCommon.adminRole()) {
					JComponent c_log;
					if (panel_type == PANEL_TYPE_CLIENT) {
						b_log = new ASButton("LOG", ASGUI.getMatIcon("subject"));
						b_log.setTransparentBackground(true);
						b_log.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// Reads the cached status field. When it contains "offline", the
								// user must confirm before the log request is sent.
								if (status.indexOf("offline") == -1 || ASOptionPane
										.showConfirmDialog(
												ASWindow.getWindow(),
												code
														+ " seems to be offline, really attempt to download log?") == JOptionPane.OK_OPTION) {
									new ASShowTextDialog(
											code + " daemon log:",
											new ASTextGenerator() {
												// Fetches the log through a "client/log" GET for
												// this row's id. A reply without a "message" key
												// returns its "result" text. A "message" key or any
												// exception shows a warning dialog and returns null
												// instead.
												public String getText() {
													String message = null;
													JSONObject get_log_response;
													try {
														// Server query log:
														JSONObject evt_data = new JSONObject();
														get_log_response = ASCommon.eventGET(
																"client/log",
																evt_data,
																id);
														ASCommon.debug("get_log_response: "
																+ get_log_response);
														if (!get_log_response
																.containsKey("message")) {
															// Ok!
															return ASUtil
																	.jsonGetString(
																			get_log_response,
																			"result");
														}
														else {
															message = "Could not load daemon "
																	+ code
																	+ " from backend! Details: "
																	+ get_log_response
																			.get("message");
														}
					
													} catch (Exception e) {
														message = e.toString();
													}
													ASOptionPane
															.showMessageDialog(
																	ASWindow
																			.getWindow(),
																	message,
																	"Error",
																	JOptionPane.WARNING_MESSAGE);
													return null;
												}
											});
								}
							}
						});
						b_log.setBackground(ASGUI.COLOR_ACTION);
						c_log = b_log;
					} else {
						c_log = new ASLabel("");
					}
					p_main.add(addClientComponent("log", c_log, 80), c);
				}
				
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 100;
				p_main.add(new ASLabel(), c);
			} else {
				p_engines = new ASPanel();
				p_engines.setOpaque(false);

				p_engines.add(new ASLabel("")); // Filler, won't be visible
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 100;

				p_main.add(addClientComponent("engines", p_engines, -1), c);
			}
			// Client rows add this panel as mouse listener on p_main and on each of its direct
			// children, so a press on any cell reaches mousePressed and the hover handlers.
			if (panel_type == PANEL_TYPE_CLIENT) {
				p_main.addMouseListener(this);
				for (int idx = 0; idx < p_main.getComponentCount(); idx++) {
					p_main.getComponent(idx).addMouseListener(this);
				}
			}
			// These delays go to the shared ToolTipManager, so they apply to every tooltip in the
			// application, not just this row: 600 ms before showing, and up to 100 s before
			// hiding.
			ToolTipManager.sharedInstance().registerComponent(this);
			ToolTipManager.sharedInstance().setInitialDelay(600);
			ToolTipManager.sharedInstance().setReshowDelay(10);
			ToolTipManager.sharedInstance().setDismissDelay(100000);

			do_invalidate = true;
		}

		// Client rows map the record to colours and text. Header rows skip straight to a forced
		// repaint.
		if (this.panel_type == PANEL_TYPE_CLIENT) {

			// Offline related booleans:
			boolean is_online = ASUtil.jsonGetString(client_data, "status")
					.toLowerCase().indexOf("offline") == -1;
			// Substring tests on the lower-cased status: "disabled-offline" counts as both offline
			// and disabled.
			boolean is_disabled = ASUtil.jsonGetString(client_data, "status")
					.toLowerCase().indexOf("disable") > -1;
			boolean parent_is_disabled = false;

			// Has the host variable metrics?
			JSONObject metrics = ASUtil.jsonGetJSON(
					client_data, "metrics");

			JSONObject config = null;
			JSONObject data_json = null;
			JSONObject processes_json = null;
			
			if (isLane()) {
				config = ASUtil.jsonGetJSON(
						client_data, "config");
				data_json = ASUtil.jsonGetJSON(
						client_data, "data");
				processes_json = ASUtil.jsonGetJSON(
						data_json, "processes");
			}

			// Determine if active:
			boolean prev_is_active = this.is_active;
			// For lanes, any entry in data.processes makes the lane active. An empty object makes
			// it inactive, even when "active" is true.
			if (processes_json != null) {
				this.is_active = !processes_json.isEmpty();
			} else {
				this.is_active = ASUtil
						.jsonGetBool(client_data, "active");
			}
			
			// Parent disabled?
			if (isLane()) {
				// A lane is greyed out when its parent's status contains "disable", even when its
				// own status does not.
				String parent_status = ASUtil
						.jsonGetString(client_data,
								"parent_status");
				if (parent_status != null
						&& parent_status.indexOf(
								"disable") > -1) {
					parent_is_disabled = true;
				}
			}
			// For example, an online, enabled, active host gets COLOR_SUCCESS_HOVER, an online
			// idle one gets COLOR_TEXT_ACTIVE, and an offline disabled one gets
			// COLOR_DISABLED_OFFLINE. Every cell below uses this colour.
			Color c_foreground;
			if (is_online) {
				c_foreground = is_disabled
						|| parent_is_disabled ? ASGUI.COLOR_DISABLED
						: (this.is_active ? ASGUI.COLOR_SUCCESS_HOVER
								: ASGUI.COLOR_TEXT_ACTIVE);
			} else {
				c_foreground = is_disabled
						|| parent_is_disabled ? ASGUI.COLOR_DISABLED_OFFLINE
						: ASGUI.COLOR_TEXT_INACTIVE;
			}

			// Status changed?
			if (!ASUtil
					.jsonGetString(client_data, "status")
					.equals(this.status)) {
				// A new status forces every cell below to redraw, because the colour chosen above
				// depends on it.
				force_update = true;
			}

			String code = ((String) client_data.get("code"));
			// The tooltip is rebuilt on every call, but it is put on the host label only when its
			// text differs from the cached one.
			String tooltip = "<html><u><strong>"
					+ code
					+ (isLane() ? " (lane)" : "")
					+ "</strong></u><br><strong>ID:</strong> "
					+ this.id
					+ "<br><strong>Status:</strong> "
					+ ASUtil.jsonGetString(
							client_data, "status") + "<br><strong>User:</strong> "
					+ ASUtil.jsonGetString(
							client_data, "code") + "<br><strong>Host ident:</strong> "
					+ ASUtil.jsonGetString(
							client_data, "host_ident")
					+ "<br><strong>Last checkin:</strong> "
					+ ASUtil.jsonGetDate(client_data,
							"last_checkin");

			tooltip += "<br>";

			tooltip += "</html>";
			if (force_update
					|| !tooltip.equals(this.tooltip)) {
				this.tooltip = tooltip;
				l_code.setToolTipText(tooltip);
			}

			// Only the exact statuses "disabled" and "disabled-offline" get the pause icon,
			// although is_disabled above matches any status containing "disable". Otherwise the
			// icon is a play arrow when active and blank when idle.
			if (force_update
					|| !((String) client_data
							.get("status")).equals(this.status)
					|| prev_is_active != this.is_active) {
				this.status = ASUtil.jsonGetString(
						client_data, "status");
				if (this.status
						.equals("disabled")
						|| this.status
								.equals("disabled-offline")) {
					l_status.setIcon(ASGUI.getMatIcon("pause_circle_outline",
							c_foreground));
				}
				else
					l_status.setIcon(this.is_active ?
							ASGUI.getMatIcon("play_arrow", c_foreground)
									: ASGUI.getEmptyIcon());
			}
			
			// Change code icon depending on lane or daemon:
			if (!isLane()) {
				// The host or lane icon is set on every call, so its colour follows c_foreground
				// even when nothing else changed.
				l_code.setIcon(ASGUI.getMatIcon("computer", c_foreground, 12));
			} else {
				l_code.setIcon(ASGUI.getMatIcon("drag_handle", c_foreground));
			}

			// Change to updated code?
			if (force_update
					|| !code.equals(this.code)
					|| prev_is_active != this.is_active) {
				// The font size adjustment runs only when no code has been shown yet, that is, on
				// the first fill.
				if (this.code == null)
					ASGUI.setComponentFont(l_code, null, -1, 
						(isLane() ? -1 : 0));
				this.code = code;
				// Shows only the part before the first dot, so "build01.lab" becomes "build01".
				// Lanes get a leading space, and the text is shortened to 20 characters by cutting
				// from the middle.
				String s = this.code;
				if (s.indexOf(".") > -1) {
					s = s.substring(0, s.indexOf("."));
				}
				l_code.setText(ASUtil
						.limitDeleteMiddle((isLane() ? " " : "")
								+ s,
								20));
				ASGUI.setComponentFont(l_code, null,
						this.is_active ? Font.BOLD
								: Font.PLAIN, 0);
				l_code.setForeground(c_foreground);
				do_invalidate = true;
			}
			if (!isLane()) {
				String site_code = ASUtil.jsonGetString(
						client_data, "site_hr");
				// A record without "site_hr" keeps the previously shown site.
				if (site_code != null
						&& (force_update
								|| !site_code.equals(this.site_code) || prev_is_active != this.is_active)) {
					this.site_code = site_code;

					l_site.setText(" " + this.site_code);

					l_site.setForeground(c_foreground);
					do_invalidate = true;
				}
				int new_benchmark = ASUtil.jsonGetInt(
						client_data, "benchmark");
				if (force_update
						|| new_benchmark != this.benchmark
						|| prev_is_active != this.is_active) {
					this.benchmark = new_benchmark;

					// For example, benchmark 1200 with metrics {"c":8} shows "1200 [8]". A
					// negative benchmark drops the number, a metrics object without "c" shows
					// "[-]", and no metrics at all shows "[?]".
					l_benchmark.setText((this.benchmark > -1 ? this.benchmark
							: "")
							+ " ["
							+ (metrics != null ? (metrics.containsKey("c") ? metrics.get("c") : "-") : "?") + "]");
					l_benchmark.setToolTipText("Benchmark & [cores]");

					l_benchmark
							.setForeground(c_foreground);
					do_invalidate = true;
				}
				// A missing metrics object or "l" key gives -1, which differs from the initial 0
				// and triggers an update.
				double new_load = (metrics != null ? (metrics.containsKey("l") ? ASUtil
						.jsonGetDouble(metrics, "l") : -1) : -1);
				if (force_update
						|| new_load != this.load
						|| prev_is_active != this.is_active) {
					this.load = new_load;

					// The bar takes the truncated integer. The text is clamped at 0 so the -1
					// placeholder reads "0%", and "###.#" turns 37.46 into "37.5%".
					pb_load.setValue((int) this.load);
					pb_load.setString(new DecimalFormat("###.#")
							.format(Math.max(0.0, this.load))
							+ "%");
					pb_load.setForeground(c_foreground);
					do_invalidate = true;
				}

				// The "m" value fills the bar as a percentage. The label shows used over total
				// physical memory, with used = "mpt" minus "mpf", or minus 0 when "mpf" is absent.
				double new_mem_usage = (metrics != null ? (metrics.containsKey("m") ? ASUtil
						.jsonGetDouble(metrics, "m") : -1) : -1);
				if (force_update
						|| new_mem_usage != this.mem_usage
						|| prev_is_active != this.is_active) {
					this.mem_usage = new_mem_usage;

					pb_mem.setValue((int) this.mem_usage);
					long mpt = (metrics != null ? (metrics.containsKey("mpt") ? ASUtil
							.jsonGetLong(metrics, "mpt") : -1) : -1);
					long mem_phys_used = mpt
							- (metrics != null ? (metrics.containsKey("mpf") ? ASUtil
									.jsonGetLong(metrics, "mpf") : 0) : 0);
					String s = ASUtil.strFileSize(mpt);
					pb_mem.setString(ASUtil.strFileSize(
							mem_phys_used, s)
							+ " / " + s);
					pb_mem.setForeground(c_foreground);
					do_invalidate = true;
				}
				String description = ASUtil.jsonGetString(client_data, "description");
	            // The description is compared case-insensitively, and a change from null to text
	            // or back also counts, so only a real text change redraws the label.
	            if(force_update || ((description != null && this.description == null)) || (description == null && this.description!= null) || (description != null && !description.equalsIgnoreCase(this.description)) || prev_is_active != this.is_active) {
	                this.description = description;
	                l_description.setText(this.description);
	                l_description.setToolTipText(this.description);
	                l_description.setForeground(c_foreground);
	                do_invalidate = true;
	            }
			}
			else {
				// Lane rows show an engine chip for each available engine in config.engines. The
				// chips are rebuilt only when the checksum of processes and engines changes.
				if (config != null) {
					boolean working = false;
					ArrayList<JSONObject> lane_engines;
					lane_engines = (ArrayList<JSONObject>) config
							.get("engines");
					
					// Build checksum to check if engines panel is still valid:
					String processes_and_engines_s = "";
					if (lane_engines == null)
						lane_engines = new ArrayList<JSONObject>();
					for (JSONObject client_engine : lane_engines) {
						processes_and_engines_s += client_engine;
					}
					// The processes JSON and the engine entries are hashed together, so a process
					// starting or stopping on any engine also triggers a rebuild.
					String processes_and_engines_checksum = ASUtil
							.md5(processes_json
									+ processes_and_engines_s);
					if (force_update
							|| !processes_and_engines_checksum
									.equals(this.processes_and_engines_checksum)) {
						this.processes_and_engines_checksum = processes_and_engines_checksum;
						// Engines are ordered by their code, looked up through
						// ASMonitorView.getEngine and compared case-insensitively. When either
						// code is missing, a warning is logged and the pair counts as equal.
						Collections.sort(lane_engines,
								new Comparator<JSONObject>() {
									public int compare(
											JSONObject o1, JSONObject o2) {
										String code1 = ASUtil.jsonGetString(
												ASMonitorView
														.getEngine(ASUtil
																.jsonGetString(
																		o1,
																		"id"))
												, "code");
										String code2 = ASUtil.jsonGetString(
												ASMonitorView
														.getEngine(ASUtil
																.jsonGetString(
																		o2,
																		"id"))
												, "code");
										if(code1 == null)
										{
											ASCommon.warning("("+l_code.getText() +") NULL code @ engine1: "  +o1 + "!");
											return 0;
										}
										else if(code2 == null)
										{
											ASCommon.warning("("+l_code.getText() +") NULL code @ engine2: "  + o2+ "!");
											return 0;
										}
										return code1
												.toLowerCase()
												.compareTo(
														code2.toLowerCase());
									}
								});
						// Rebuilds the chips from scratch: old chips are removed, one chip is
						// added per available engine, and a wide filler at the end keeps them
						// packed left.
						p_engines.removeAll();

						if (lane_engines != null) {

							p_engines.setLayout(new GridBagLayout());

							GridBagConstraints c = ASGUI
									.createDefaultGridbagconstraints();
							c.insets = new Insets(0, 1, 0, 0);
							c.weightx = 1;
							c.gridheight = GridBagConstraints.REMAINDER;

							for (JSONObject ca : lane_engines) {
								String engine_id = ASUtil
										.jsonGetString(ca, "id");
								JSONObject engine = ASMonitorView
										.getEngine(engine_id);

								String process_text = null;

								Color bc = Color.BLACK;
								// The engine colour is an "r,g,b" string such as "40, 120, 200".
								// Any string that does not split into exactly three parts leaves
								// the chip black.
								String s = ASUtil.jsonGetString(engine, "color");
								if (s != null) {
									String[] parts = s.split(",");
									if (parts.length == 3) {
										bc = new Color(Integer
												.parseInt(parts[0].trim()),
												Integer.parseInt(parts[1]
														.trim()), Integer
														.parseInt(parts[2]
																.trim()));
									}
								}
								// Any process running?
								if (processes_json != null) {
									Iterator<String> iterator = processes_json
											.keySet().iterator();
									// Takes the "code" of the first process whose "engine" equals
									// this engine's id. That code marks the chip as processing and
									// fills its tooltip.
									while (iterator.hasNext()) {
										String cpid = iterator.next();
										JSONObject cp = ASUtil.jsonGetJSON(processes_json,
												cpid);
										String process_app = ASUtil
												.jsonGetString(cp, "engine");
										if (process_app != null && process_app
												.equals(engine_id)) {
											process_text = ASUtil
													.jsonGetString(cp, "code");
											break;
										}
									}
								}
								// Engines marked "available": false get no chip. A missing flag
								// counts as available.
								if (ASUtil
										.jsonGetBool(ca, "available", true)) {
									String engine_ident = ASUtil.jsonGetString(engine, "code");
									if(engine_ident != null)
									{
										p_engines
											.add(new ASClientEnginePanel(
													bc,
													engine_ident,
													ASUtil.jsonGetBool(
															ca, "enabled",
															true),
													process_text), c);
									}
									else {
										ASCommon.warning("(Client "+l_code.getText() +") Invalid " + ca + " encountered!");
									}
								}
							}
							c.weightx = 100;
							c.gridwidth = GridBagConstraints.REMAINDER;
							p_engines.add(new ASLabel(), c);

							do_invalidate = true;
						}
					}
				}
			}
		}
		else {
			// Header rows have no data to compare, so they always repaint.
			do_invalidate = true;
		}
		
		
		if (do_invalidate) {
			updateClientPanel();
		}
		return false;
	}

	/**
	 * Fills or refreshes the lane rows of an expanded row and ignores the call while the row is
	 * collapsed. When p_children already holds lane rows, each record updates the row whose id
	 * matches it case-insensitively. Records with no matching row are skipped, and rows whose lane
	 * is gone stay. Otherwise, when the spinner from actionPerformed is showing, new rows are
	 * built, sorted through compareTo, and put in place of the spinner. An empty list leaves the
	 * spinner up.
	 */
	public void setLanes(ArrayList<JSONObject> lanes_data) {
		if (this.expanded) {
			// Update existing lanes?
			if (this.p_children.getComponentCount() != 0 && this.p_children
					.getComponent(0) instanceof ASClientPanel) {
				// Traverse and update all lane cps:
				for (JSONObject lane_data : lanes_data) {
					String lane_id = ASUtil.jsonGetString(
							lane_data, "id");
					
					for (int idx = 0; idx < this.p_children
							.getComponentCount(); idx++) {
						ASClientPanel cp = (ASClientPanel) this.p_children
								.getComponent(idx);
						if (cp.id
								.equalsIgnoreCase(lane_id)) {
							cp.setData(lane_data, null, false);
							break;
						}
					}
				}
				return;
			}

			ArrayList<ASClientPanel> cps = new ArrayList<ASClientPanel>();
			for (JSONObject lane_data : lanes_data)
				cps.add(new ASClientPanel(lane_data));
			if (cps.size() > 0) {
				Collections.sort(cps);
				this.p_children.removeAll();
				GridBagConstraints c_children = ASGUI
						.createDefaultGridbagconstraints();
				c_children.gridwidth = GridBagConstraints.REMAINDER;
				c_children.weightx = 100;
				for (ASClientPanel cp : cps) {
					this.p_children.add(cp, c_children);
				}
			}
		}

	}

	public void updateClientPanel() {

		// Lanes paint themselves. Other rows paint only p_main, so the hover or selection colour
		// does not spread over their expanded children.
		JPanel target = isLane() ? this : this.p_main;
		// Selection wins over hover. Header rows never take either background.
		if ((hovered || selected) && this.panel_type == PANEL_TYPE_CLIENT) {
			target.setBackground(selected ? ASGUI.COLOR_SELECTED
					: ASGUI.COLOR_BACKGROUND_HOVERED);
			target.setOpaque(true);
		} else {
			target.setBackground(null);
			target.setOpaque(false);
		}

		// Marks the header cell whose key equals sort_by with bold text and an up arrow
		// (ascending) or down arrow (descending), and resets every other header cell to plain
		// grey.
		if (panel_type == PANEL_TYPE_SORTROW) {
			for (String name : this.hashed_components.keySet()) {
				JPanel p = (JPanel) this.hashed_components
						.get(name);
				boolean is_sorted_by = sort_by.equals(name);
				JLabel l = (JLabel) p.getComponent(0);
				l
						.setForeground(name.equals(sort_by) ? ASGUI.COLOR_TEXT
								: ASGUI.COLOR_TEXT_DISABLED);
				ASGUI.setComponentFont(l, null,
						is_sorted_by ? Font.BOLD : Font.PLAIN, 0);
				ImageIcon i = null;
				if (is_sorted_by) {
					i = ASGUI
							.getMatIcon(sort_ascending ? "arrow_drop_up"
									: "arrow_drop_down");
				}
				((JLabel) p.getComponent(1)).setIcon(i);
			}
			// The header row shows only while the monitor reports it is maximized.
			setVisible(ASWindow.getMonitor().isMaximized());
		}
		target.invalidate();
		target.repaint();

		if (ASCommon.isDEV()) {
			System.out.print("(I-" + this.id + ")");
		}
	}

	/**
	 * Compares two sort values in the direction set by sort_ascending. The operands are swapped
	 * before the null checks, so ascending puts nulls first and descending puts them last. For
	 * example, ascending ("b", null) gives 1. Both values are expected to have the same type,
	 * because o2 is cast to o1's class. Types not listed fall back to comparing toString() text.
	 */
	public static int safeCompare(
			Object o1, Object o2) {
		if (!sort_ascending) {
			Object tmp = o1;
			o1 = o2;
			o2 = tmp;
		}

		if (o1 == null && o2 == null)
			return 0;
		if (o1 != null && o2 == null)
			return 1;
		if (o1 == null && o2 != null)
			return -1;
		if (o1 instanceof String) {
			return ((String) o1)
					.compareTo((String) o2);
		}
		if (o1 instanceof Integer) {
			return ((Integer) o1).compareTo((Integer) o2);
		}
		if (o1 instanceof Long) {
			return ((Long) o1).compareTo((Long) o2);
		}
		if (o1 instanceof Float) {
			return ((Float) o1).compareTo((Float) o2);
		}
		if (o1 instanceof Double) {
			return ((Double) o1).compareTo((Double) o2);
		}
		if (o1 instanceof Date) {
			return ((Date) o1).compareTo((Date) o2);
		}
		return (o1.toString())
				.compareTo(o2.toString());
	}

	/**
	 * Orders rows by the column named in sort_by. "stat", "site", "ident", "load" and "mem"
	 * compare their cached fields. Any other key that exists in this row, and a sort_by that
	 * matches no key, fall back to the host code.
	 */
	public int compareTo(ASEntityListRowBase o) {
		ASClientPanel cp = (ASClientPanel) o;
		for (String name : this.hashed_components
				.keySet()) {
			if (ASClientPanel.sort_by.equals(name)) {
				if (name.equals("stat")) {
					return safeCompare(this.status, cp.status);
				}
				if (name.equals("site")) {
					return safeCompare(this.site_code,
							cp.site_code);
				}
				if (name.equals("ident")) {
					return safeCompare(this.code, cp.code);
				}
				if (name.equals("load")) {
					// The double fields are autoboxed, so they take the Double branch of
					// safeCompare. Missing metrics hold -1 and sort below a real 0.
					return safeCompare(this.load, cp.load);
				}
				if (name.equals("mem")) {
					return safeCompare(this.mem_usage,
							cp.mem_usage);
				}
				return safeCompare(this.code, cp.code);
			}
		}
		return safeCompare(this.code, cp.code);
	}

	public void mouseClicked(MouseEvent me) {
		// Any click first focuses this row in the monitor, so popup actions work on it.
		ASMonitorView.setFocusClientPanel(this);
		if (me.isPopupTrigger()) {
			ASWindow.getMonitor().showClientPopupMenu(me);
		}
	}

	public void mouseEntered(MouseEvent me) {
		if (!hovered) {
			hovered = true;
			updateClientPanel();
		}
	}

	public void mouseExited(MouseEvent me) {
		if (hovered) {
			hovered = false;
			updateClientPanel();
		}
	}
	
	/**
	 * Handles selection and header sorting with a single-click delay. The first left press sets
	 * within_first_click and schedules the real action after DOUBLE_CLICK_DELAY_MS. A second press
	 * inside that window is swallowed: a data row clears the flag, while a header row keeps it
	 * set, so further presses stay ignored until the timer fires. The timer thread only resets the
	 * flag and passes the work to the Swing event thread through invokeLater.
	 */
	public void mousePressed(MouseEvent me) {
		final ASClientPanel cp = this;
		ASMonitorView.setFocusClientPanel(cp);

		if (me.isPopupTrigger()) {
			ASWindow.getMonitor().showClientPopupMenu(me);
			return;
		}
		if (me.getButton() == MouseEvent.BUTTON1) {
			
			// Left presses on a lane do nothing unless the monitor is currently showing lanes.
			if(isLane() && !ASWindow.getMonitor().viewingLanes())
				return;
			
			if (this.within_first_click) {
				if(this.panel_type == PANEL_TYPE_CLIENT){
					this.within_first_click = false;
				}
				return;
			}
			this.within_first_click = true;
			Timer t = new Timer(
					"doubleclickTimer-" + this.id, false);
			t
					.schedule(
							new TimerTask() {
								public void run() {
									ASClientPanel.this.within_first_click = false;
									SwingUtilities
											.invokeLater(new Runnable() {
												public void run() {
													if (panel_type == PANEL_TYPE_CLIENT) {
														boolean prev_selected = selected;
														// Selection rules: Ctrl+Alt (on a non-Mac) or Meta
														// (on a Mac) toggles this row. Shift selects this
														// row and the rows in between through the monitor. A
														// plain press clears every selection and selects
														// only this row.
														if (!ASUtil
																.isMac()
																&& (me
																		.getModifiers()
																		& (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) == (InputEvent.CTRL_MASK | InputEvent.ALT_MASK)) {
															selected = !selected;
														} else if (ASUtil
																.isMac()
																&& (me
																		.getModifiers() & InputEvent.META_MASK) > 0) {
															selected = !selected;
														} else if ((me
																.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
															selected = true;
															ASWindow.getMonitor()
																	.selectClientsInbetween(cp);
														} else {
															ASWindow.getMonitor().selectClients("none");
															selected = true;
														}
														// Only a row that ends up selected is stored in
														// ASMonitorView._last_cp_selected. Deselecting
														// leaves the previous row there.
														if(selected){
																ASMonitorView._last_cp_selected = cp;
														}
														
														// Show selection:
														updateClientPanel();
													} else {
														// Flip direction or resort:
														if (!(me.getSource() instanceof JPanel))
															return;
														JPanel p = (JPanel) me
																.getSource();
														for (String name : hashed_components.keySet()) {
															JPanel p2 = (JPanel) hashed_components.get(name);
															if (p2.equals(p)) {
																if (sort_by
																		.equals(name)) {
																	sort_ascending = !sort_ascending;
																} else {
																	sort_by = name;
																}
																ASWindow.getMonitor().regenerateFarm();
																ASWindow.getWindow().repaintGUI();
															}
														}
													}
												}
											});
								}
					}, ASGUI.DOUBLE_CLICK_DELAY_MS);
		}
	}

	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) {
			ASWindow.getMonitor().showClientPopupMenu(me);
		}
	}

	/**
	 * "all" selects and "none" deselects. Any other string leaves the selection as it is, but the
	 * row is still repainted.
	 */
	public void select(String action) {
		if (action.equals("all")) {
			if (!this.selected)
				this.selected = true;
		} else if (action.equals("none")) {
			if (this.selected)
				this.selected = false;
		}
		updateClientPanel();
	}

	/**
	 * A chip for one engine of a lane. The background shows enabled or paused, the border and a
	 * play icon show a running process, and the label shows the engine code with its colour dot.
	 */
	class ASClientEnginePanel extends ASPanel {

		private static final long serialVersionUID = -5278942863117749846L;

		ASLabel l_engine;

		public ASClientEnginePanel(Color color, String engine_ident,
				boolean enabled, String process_text) {
			super(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weighty = 100;
			setOpaque(true);
			setBackground(enabled ? ASGUI.COLOR_BACKGROUND_SELECTED
					: ASGUI.COLOR_PAUSED_BG);
			setBorder(BorderFactory
					.createLineBorder(process_text != null ? ASGUI.COLOR_SELECTED_BORDER
							: ASGUI.COLOR_INACTIVE));

			// Disabled icon
			if (!enabled) {
				add(new ASLabel(ASGUI.getMatIcon("do_not_disturb_alt",
						ASGUI.COLOR_PAUSED)), c);
			}

			// Add working icon:
			if (process_text != null) {
				add(new ASLabel(ASGUI.getMatIcon("play_arrow",
						ASGUI.COLOR_SUCCESS)), c);
			}

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100;
			// Spaces in the engine code become underscores in the visible label only. The tooltip
			// keeps the original code.
			l_engine = new ASLabel("<html>&nbsp;"
					+ (process_text != null ? "<b>" : "")
					+ engine_ident.replace(" ", "_")
					+ (process_text != null ? "</b>" : "") + "&nbsp;</html>",
					ASGUI.getMatIcon("fiber_manual_record", color),
					process_text != null ? ASGUI.COLOR_SUCCESS_HOVER
							: ASGUI.COLOR_TEXT);
			l_engine.setToolTipText("<html>Engine: <strong>" + engine_ident
					+ "</strong><br>Status: <strong>"
					+ (enabled ? "enabled" : "disabled") + "</strong>"
					+ (process_text != null ? ("<br>Processing: <strong>"
							+ process_text + "</strong>") : "") + "</html>");
			ASGUI.setComponentFont(l_engine, null, Font.PLAIN,
					process_text != null ? 0 : -1);
			add(l_engine, c);
		}

		/**
		 * Forwards the row colour to the label and never sets the chip's own foreground. The null
		 * check is needed because Swing can call setForeground while the superclass constructor
		 * runs, before l_engine is assigned.
		 */
		public void setForeground(Color fg) {
			if (l_engine != null)
				l_engine.setForeground(fg);
		}
	}

	/**
	 * Toggles a non-lane row open or shut. Each toggle clears p_children first. Opening puts in a
	 * spinner and a filler and asks the monitor to reload its entities, so setLanes later finds
	 * the spinner and swaps in real lane rows. The arrow icon and the child panel's visibility
	 * then follow the new state.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.b_expand) {
			this.p_children.removeAll();

			this.expanded = !this.expanded;
			if (this.expanded) {
				GridBagConstraints c_children = ASGUI
						.createDefaultGridbagconstraints();
				c_children.gridheight = GridBagConstraints.REMAINDER;
				this.p_children.add(new ASLabel(ASGUI.getSpinnerIcon()),
						c_children);

				c_children.gridwidth = GridBagConstraints.REMAINDER;
				c_children.weightx = 100;
				this.p_children.add(new ASLabel(), c_children);
				ASWindow.getMonitor().reloadEntities();
			}

			this.b_expand
					.setIcon(ASGUI
							.getMatIcon(!this.expanded ? "keyboard_arrow_right"
									: "expand_more"));
			this.b_expand
					.setRolloverIcon(ASGUI
							.getMatIconHover(!this.expanded ? "keyboard_arrow_right"
									: "expand_more"));
			this.p_children.setVisible(this.expanded);
			if (this.expanded) {
				ASWindow.getMonitor().reloadEntities();
			}
		}
	}

	@Override
	public String getCacheSuffix() {
		return "";
	}

}
