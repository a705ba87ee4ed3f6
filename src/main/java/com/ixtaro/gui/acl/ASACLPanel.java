/*
 * Shows one access grant in a list of grants (share, subfolder, description, download, upload and
 * optional dismiss controls), or, when built with the one-argument constructor, a sort-header row
 * whose column cells pick the sort key. Both constructors create p_main and then call setData.
 * setData builds the column widgets only while p_main is still empty; on later calls it changes
 * only the widgets whose value differs from the new JSON, then refreshes the row if anything
 * changed. Sorting state is static and shared by every row: a click on a header cell changes it
 * and asks the parent list to regenerate, and compareTo reads it through safeCompare. Button
 * actions open quick download or upload dialogs rooted at the grant's path, or send an acknowledge
 * request for the grant.
 */
package com.ixtaro.gui.acl;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.job.ASQuickDownloadDialog;
import com.ixtaro.gui.job.ASQuickUploadDialog;
import com.ixtaro.gui.view.ASMonitorView;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.json.simple.JSONObject;

public class ASACLPanel extends ASEntityListRowBase {

	private static final long	serialVersionUID			= -1309516060554980088L;

	/**
	 * Row kinds stored in type; they decide which widgets setData creates and which branch the
	 * mouse handler takes.
	 */
	public static final int		TYPE_ACL					= 0;
	public static final int		TYPE_SORTROW				= 1;

	/**
	 * Pixel heights passed to setComponentDimensions by addACLComponent for ACL rows and sort rows
	 * respectively.
	 */
	public static final int		ACL_HEIGHT					= 24;
	public static final int		SORTROW_HEIGHT				= 14;

	/**
	 * Column indexes into COLUMN_NAMES and COLUMN_WIDTHS; setData registers index 0 under the key
	 * "type" although its display name is empty.
	 */
	public static final int		COLUMN_TYPE					= 0;
	public static final int		COLUMN_SHARE				= 1;
	public static final int		COLUMN_PATH					= 2;
	public static final int		COLUMN_DESCRIPTION			= 3;
	public static final int		COLUMN_DOWNLOAD				= 4;
	public static final int		COLUMN_UPLOAD				= 5;
	public static final int		COLUMN_DISMISS				= 6;

	public static final String[] COLUMN_NAMES				= new String[] { "", "share", "path", "description",
			"download", "upload", "dismiss" };
	/**
	 * A width of -1 (the path column) makes addACLComponent use the component's preferred width in
	 * ACL rows; sort rows pass the value on unchanged.
	 */
	public static final int[]	COLUMN_WIDTHS				= new int[] { 20, 250, -1, 24, 120, 120, 80 };

	// Parent panel
	public final ASACLListPanel	alp;
	/**
	 * Set to true by every setData call and otherwise only through setUpdated.
	 */
	public boolean				valid;

	/**
	 * Replaced by each setData call on an ACL row; compareTo, the mouse handlers and the button
	 * actions read it.
	 */
	public ASACL				acl;

	ASLabel						l_direction;
	ASLabel						l_share;
	ASLabel						l_path_label;
	ASLabel						l_path;
	/**
	 * Last applied description, kept to detect changes and shown by the description button.
	 */
	String						description;
	ASButton					b_description;
	ASButton					b_download;
	ASButton					b_upload;
	/**
	 * Created only for ACL rows whose parent is the attention section, so it stays null elsewhere
	 * and every use checks it.
	 */
	ASButton					b_dismiss;

	// Class memory defaults
	public static String		sort_by						= null;
	public static boolean		sort_ascending				= true;

	/**
	 * Constructor of panel being sort-headers when viewing multiple panels.
	 */
	public ASACLPanel(ASACLListPanel parent) {
		super();
		alp = parent;
		this.type = TYPE_SORTROW;
		this.valid = true;
		try {
			acl = new ASACL();
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		// The two-pixel bottom line separates the header row from the grant rows below it.
		this.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
		// GridBagConstraints
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		this.add(p_main = new ASPanel(new GridBagLayout()), c);
		p_main.addMouseListener(this);

		// Builds the header labels; since type is TYPE_SORTROW, only the sort-row branch of
		// setData runs.
		setData(null, null, false);
	}

	/**
	 * Standard constructor of panel being driven by data.
	 */
	public ASACLPanel(ASACLListPanel parent, JSONObject acl_data) {
		super();
		alp = parent;
		this.type = TYPE_ACL;
		this.selected = false;
		this.hovered = false;
		try {
			acl = new ASACL();
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		// GridBagConstraints
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(p_main = new ASPanel(new GridBagLayout()), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		// The sort-row constructor adds no p_view; here it is added hidden below p_main.
		this.add(p_view = new ASPanel(), c);
		p_view.setVisible(false);

		setData(acl_data, null, false);
	}

	/**
	 * ACL rows register the component itself at a fixed 24-pixel height. Sort rows wrap it in a
	 * panel (small grey font, left divider, icon and filler) and register the wrapper. The
	 * returned component is what the caller adds to p_main.
	 */
	private JComponent addACLComponent(String attribute, JComponent component, int width) {
		if (this.type == TYPE_ACL) {
			if (component.getForeground() == null) {
				component.setForeground(ASGUI.COLOR_TEXT);
			}
			// These keys are what compareTo checks against sort_by and what the sort-click handler
			// walks.
			hashed_components.put(attribute, component);
			ASGUI.setComponentDimensions(component, width > -1 ? width : component.getPreferredSize().width,
					ACL_HEIGHT);
		} else {
			JPanel p = new ASPanel(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.insets = new Insets(0, 0, 0, 0);
			c.gridheight = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.SOUTH;
			c.weightx = 1;
			ASGUI.setComponentFont(component, Font.PLAIN, Font.PLAIN, 9);
			component.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			component.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));
			p.add(component, c);
			c.weightx = 1;
			p.add(new ASLabel(ASGUI.getEmptyIcon()), c);
			c.weightx = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p.add(new ASLabel(""), c);
			ASGUI.setComponentDimensions(p, width, SORTROW_HEIGHT);
			// mousePressed casts every stored value to JPanel and compares it with the event
			// source, so sort rows must store the wrapper, not the label.
			hashed_components.put(attribute, p);
			component = p;
		}
		return component;
	}

	@Override
	public void setUpdated(boolean valid) {
		this.valid = valid;
	}

	@Override
	public boolean setData(JSONObject data, ASEntity preloaded_acl, boolean unused_bool_data) {
		valid = true;
		boolean force_update = false;
		boolean did_init = false;
		// A change in monitor visibility since its previous state also forces a refresh, even when
		// no field changed.
		boolean do_update = ASWindow.getMonitor().getVisibility() != ASWindow.getMonitor().getPrevVisibility();
		// Init generic GUI components?
		if (this.p_main.getComponentCount() == 0) {
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridheight = GridBagConstraints.REMAINDER;
			hashed_components = new HashMap<String, JComponent>();
			this.p_main.setToolTipText("");
			force_update = true;
			this.p_main.removeAll();
			// Icon
			l_direction = new ASLabel(ASGUI.getEmptyIcon());
			p_main.add(addACLComponent("type", l_direction, COLUMN_WIDTHS[COLUMN_TYPE]), c);

			JComponent comp;
			if (type == TYPE_ACL) {
				comp = l_share = new ASLabel();
				l_share.setRounded(true);
				l_share.setHorizontalAlignment(SwingConstants.LEFT);
				l_share.setBackground(ASGUI.COLOR_BACKGROUND_STANDOUT);
				Border border = l_share.getBorder();
				Border margin = new EmptyBorder(0, 3, 0, 0);
				l_share.setBorder(new CompoundBorder(border, margin));
				ASGUI.setComponentFont(l_share, null, Font.BOLD, 2);
			} else {
				comp = new ASLabel(" SHARE");
			}
			p_main.add(addACLComponent("share", comp, COLUMN_WIDTHS[COLUMN_SHARE]), c);

			// The SUBFOLDER caption is added directly to p_main, not through addACLComponent, so
			// it has no hashed_components key; setData hides it when the path is empty.
			if (type == TYPE_ACL) {
				c.insets = new Insets(1, 5, 1, 1);
				p_main.add(l_path_label = new ASLabel("SUBFOLDER", ASGUI.COLOR_TEXT_SUBTLE), c);
				ASGUI.setComponentFont(l_path_label, null, Font.PLAIN, -1);
				c.insets = new Insets(1, 1, 1, 1);
				comp = l_path = new ASLabel("", SwingConstants.LEFT);
				l_path.setToolTipText("The path beneath share you have access to");
				ASGUI.setComponentFont(l_path, ASGUI.getFontName(Font.BOLD), Font.PLAIN, 2);
			} else {
				comp = new ASLabel(" SUBFOLDER");
			}
			// The path column takes the spare horizontal space; weightx is reset so later columns
			// keep their fixed widths.
			c.weightx = 100;
			p_main.add(addACLComponent("path", comp, COLUMN_WIDTHS[COLUMN_PATH]), c);
			c.weightx = 1;

			if (type == TYPE_ACL) {
				comp = b_description = new ASButton(1, "",
						ASGUI.getMatIcon("chat"));
				b_description.setRolloverIcon(ASGUI.getMatIconHover("chat"));
				b_description.setTransparentBackground(true);
				// Stays hidden until setData sees a non-empty description.
				b_description.setVisible(false);
				b_description.addActionListener(this);
			} else {
				comp = new ASLabel("");
			}

			p_main.add(addACLComponent("description", comp, COLUMN_WIDTHS[COLUMN_DESCRIPTION]), c);

			if (type == TYPE_ACL) {
				comp = b_download = new ASButton(1, "DOWNLOAD",
						ASGUI.getMatIcon("file_download", ASGUI.COLOR_DOWNLOAD_BG),
						ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				b_download
						.setRolloverIcon(ASGUI.getMatIconHover("file_download", ASGUI.COLOR_DOWNLOAD));
				b_download.addActionListener(this);
				b_download.setToolTipText("Download from share.");
			} else {
				comp = new ASLabel("");
			}

			p_main.add(addACLComponent("download", comp, COLUMN_WIDTHS[COLUMN_DOWNLOAD]), c);

			if (type == TYPE_ACL) {
				comp = b_upload = new ASButton(1, "UPLOAD HERE",
						ASGUI.getMatIcon("file_upload", ASGUI.COLOR_UPLOAD_BG),
						ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				b_upload.setRolloverIcon(ASGUI.getMatIconHover("file_upload", ASGUI.COLOR_UPLOAD));
				b_upload.addActionListener(this);
				b_upload.setToolTipText("Upload to share.");
			} else {
				comp = new ASLabel("");
			}
			// Outside the attention section, upload is the last column and ends the grid row;
			// inside it, dismiss takes that place.
			if (!alp.isAttentionSection()) {
				c.gridwidth = GridBagConstraints.REMAINDER;
			}
			p_main.add(addACLComponent("upload", comp, COLUMN_WIDTHS[COLUMN_UPLOAD]), c);

			if (alp.isAttentionSection()) {
				if (type == TYPE_ACL) {
					comp = b_dismiss = new ASButton(1, "Dismiss",
							ASGUI.getMatIcon("clear", ASGUI.COLOR_TEXT_DISABLED));
					b_dismiss.setForeground(ASGUI.COLOR_TEXT_DISABLED);
					b_dismiss.setRolloverIcon(
							ASGUI.getMatIconHover("clear", ASGUI.COLOR_TEXT_DISABLED));
					b_dismiss.setTransparentBackground(true);
					b_dismiss.addActionListener(this);
					b_dismiss.setToolTipText("Dismiss/hide notification.");
				} else {
					comp = new ASLabel("");
				}
				c.gridwidth = GridBagConstraints.REMAINDER;
				p_main.add(addACLComponent("dismiss", comp, COLUMN_WIDTHS[COLUMN_DISMISS]), c);
			}
			did_init = true;
			do_update = true;
		}
		// This local ASACL hides the field of the same name; it replaces the field only at the end
		// of the ACL branch.
		ASACL acl = new ASACL(data);

		if (type == TYPE_ACL) {
			// The direction icon and its tooltip are set only on the first build.
			if (force_update) {
				String icon_type_name = null;
				Color icon_color = null;
				String type_tooltip = null;
				// A grant with write access gets the upload icon; any other grant, e.g. a
				// read-only one, gets the download icon.
				if (acl.write) {
					icon_type_name = "file_upload";
					icon_color = ASGUI.COLOR_UPLOAD;
					type_tooltip = "Upload to share " + acl.share_hr + " is possible.";
				} else {
					icon_type_name = "file_download";
					icon_color = ASGUI.COLOR_DOWNLOAD;
					type_tooltip = "Download from share " + acl.share_hr + " is possible.";
				}
				l_direction.setIcon(ASGUI.getMatIcon(icon_type_name, icon_color));
				l_direction.setToolTipText(type_tooltip);
				do_update = true;
			}
			// Share names are compared without regard to case, so a change in case alone does not
			// refresh the label.
			if (force_update ||
					!l_share.getText().equalsIgnoreCase(acl.share_hr)) {
				l_share.setText(acl.share_hr);
				Icon icon = null;
				// With no share_type, the label's icon is left as it was.
				if (acl.share_type != null) {
					if (acl.share_type.equalsIgnoreCase(ASShare.TYPE_FOLDER)) {
						icon = ASGUI.getMatIcon("shared_folder", ASGUI.COLOR_IXTARO);
					} else if (acl.share_type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
						icon = ASGUI.getMatIcon("home", ASGUI.COLOR_IXTARO);
					} else {
						icon = ASGUI.getMatIcon("share", ASGUI.COLOR_IXTARO);
					}
					l_share.setIcon(icon);
				}
				l_share.setToolTipText("The share you are granted access to: " + acl.share_hr);
				do_update = true;
			}
			// A root path is shown as empty, which hides the caption: "/" becomes "" and the
			// caption is hidden, while "docs" keeps it visible.
			String path = acl.path;
			if (path == null ||
					path.equals("/") ||
					path.equals("\\")) {
				path = "";
			}

			if (force_update ||
					!path.equalsIgnoreCase(l_path.getText())) {
				l_path.setText(path);
				l_path_label.setVisible(path.length() > 0);
				do_update = true;
			}
			if (force_update ||
					!ASUtil.strEquals(description, acl.description)) {
				description = acl.description;
				b_description.setVisible(description != null && description.length() > 0);
				if (b_description != null) {
					b_description.setToolTipText(description);
				}
				do_update = true;
			}
			if (force_update ||
					b_download.isEnabled() != acl.read) {
				b_download.setEnabled(acl.read);
				do_update = true;
			}
			if (force_update ||
					b_upload.isEnabled() != acl.write) {
				b_upload.setEnabled(acl.write);
				do_update = true;
			}
			// The dismiss button only exists in the attention section
			if (b_dismiss != null && (force_update ||
					b_dismiss.isVisible() == acl.acknowledged)) {
				b_dismiss.setVisible(!acl.acknowledged);
				do_update = true;
			}
			if (do_update) {
				// Built from the displayed path, so a root path shows as '' here; a null
				// description is printed as null.
				String tooltip = "<html>";
				tooltip += "Share: '" + acl.share_hr + "'<br>";
				tooltip += "Path: '" + l_path.getText() + "'<br>";
				tooltip += "Download: " + (acl.read ? "true" : "false") + "<br>";
				tooltip += "Upload & modify: " + (acl.write ? "true" : "false") + "<br>";
				tooltip += "Description/message: '" + description + "'<br>";
				tooltip += "Granted: " + acl.created + "<br>";
				tooltip += "</html>";
				setToolTipText(tooltip);
			}
			this.acl = acl;
		} else {
			// Sort rows have no data to compare, so they always refresh.
			do_update = true;
			l_direction.setText("");
		}
		if (do_update) {
			updateACLPanel();
		}
		return false;
	}

	public void updateACLPanel() {
		// Every row, header included, is shown only while the monitor is maximized.
		this.setVisible(ASWindow.getMonitor().isMaximized());
		p_main.invalidate();
		p_main.repaint();
	}

	/**
	 * For descending order the operands are swapped before comparing, so nulls sort first in
	 * ascending order and last in descending order. The type is chosen from o1 and o2 is cast to
	 * the same class. Example: ("a","b") gives a negative result ascending and a positive one
	 * descending.
	 */
	public static int safeCompare(Object o1, Object o2) {
		if (!sort_ascending) {
			Object tmp = o1;
			o1 = o2;
			o2 = tmp;
		}
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 != null && o2 == null) {
			return 1;
		} else if (o1 == null && o2 != null) {
			return -1;
		} else if (o1 instanceof String) {
			return ((String) o1).compareTo((String) o2);
		} else if (o1 instanceof Integer) {
			return ((Integer) o1).compareTo((Integer) o2);
		} else if (o1 instanceof Long) {
			return ((Long) o1).compareTo((Long) o2);
		} else if (o1 instanceof Float) {
			return ((Float) o1).compareTo((Float) o2);
		} else if (o1 instanceof Double) {
			return ((Double) o1).compareTo((Double) o2);
		} else if (o1 instanceof Date) {
			return ((Date) o1).compareTo((Date) o2);
		}
		// Any other class is compared by its string form.
		return o1.toString().compareTo(o2.toString());
	}

	@Override
	public int compareTo(ASEntityListRowBase o) {
		// Every row in the same list must be an ASACLPanel, or this cast throws.
		ASACLPanel ap = (ASACLPanel) o;
		// Only "share" and "path" have their own keys. Any other registered column, such as
		// "description", and a null or unknown sort_by all sort by creation date.
		if (hashed_components.containsKey(sort_by)) {
			String name = sort_by;
			if (name.equals("share")) {
				return safeCompare(acl.share_hr, ap.acl.share_hr);
			} else if (name.equals("path")) {
				return safeCompare(acl.path, ap.acl.path);
			} else {
				return safeCompare(acl.created, ap.acl.created);
			}
		} else {
			return safeCompare(acl.created, ap.acl.created);
		}
	}

	@Override
	public void mouseClicked(final MouseEvent me) {
		// Any click stores this grant's id as the focus id in ASMonitorView.
		ASMonitorView._focus_job_id = this.acl.id;
		if (me.isPopupTrigger()) {
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		if (!this.hovered) {
			this.hovered = true;
			updateACLPanel();
		}
	}

	@Override
	public void mouseExited(MouseEvent me) {
		if (this.hovered) {
			this.hovered = false;
			updateACLPanel();
		}
	}

	/**
	 * The first left press arms within_first_click and schedules a one-shot task after
	 * DOUBLE_CLICK_DELAY_MS. A press while armed only disarms the flag, so no second task is
	 * scheduled. Popup triggers and other buttons are ignored.
	 */
	@Override
	public void mousePressed(final MouseEvent me) {
		// If not popup, generate event when actual click
		if (!me.isPopupTrigger() && me.getButton() == MouseEvent.BUTTON1) {
			if (within_first_click) {
				within_first_click = false;
			} else {
				within_first_click = true;
				Timer t = new Timer("doubleclickTimer-" + acl.id, false);
				t.schedule(
						new TimerTask() {
							public void run() {
								within_first_click = false;
								// The timer task runs on its own thread, so the Swing work is
								// handed to the event dispatch thread.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										if (type == TYPE_ACL) {
											boolean prev_selected = selected;
											updateACLPanel();
										}
										// Column sort-click if sort row
										else {
											// Finds which header cell was pressed. The same column
											// flips the direction and a new column starts
											// ascending: with share ascending, a click on share
											// gives share descending, and a click on path gives
											// path ascending.
											if (me.getSource() instanceof JPanel) {
												JPanel p = (JPanel) me.getSource();
												for (String name : hashed_components.keySet()) {
													JPanel p2 = (JPanel) hashed_components.get(name);
													if (p2.equals(p)) {
														if (name.equals(sort_by)) {
															sort_ascending = !sort_ascending;
														} else {
															sort_by = name;
															sort_ascending = true;
														}
														// Regenerating the parent list re-sorts its rows
														// through compareTo with the new static sort state.
														alp.regenerate(null);
														ASWindow.getWindow().repaintGUI();
													}
												}
											}
										}
									}
								});
							}
						},
						ASGUI.DOUBLE_CLICK_DELAY_MS);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) {
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_description) {
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), description, "Message");
		} else if (e.getSource() == b_download ||
				e.getSource() == b_upload) {
			// The start location joins the share and path; e.g. share "team" with path "docs"
			// gives "share=team/docs", and a null or empty path gives "share=team".
			ASFile tp_start = ASFile.parse("share=" + acl.share_hr +
					(acl.path != null && acl.path.length() > 0 ? "/" + acl.path : ""));
			if (e.getSource() == b_download) {
				new ASQuickDownloadDialog(tp_start);
			} else if (e.getSource() == b_upload) {
				new ASQuickUploadDialog(null, tp_start);
			}
		} else if (e.getSource() == b_dismiss) {
			// Marks the grant acknowledged on the server. On success, the client poll and
			// attention check are triggered so the list refreshes, and the next setData hides the
			// dismiss button.
			JSONObject data = new JSONObject();
			data.put("acknowledged", true);
			JSONObject response = ASCommon.eventPUT("/acl/edit", data, acl.id);
			if (ASGUI.checkResponse(response, "Could not dismiss share notification!'",
					"Shared folders")) {
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
						"Share notification dismissed.");
				ASWindow.getWindow().trigClientPoll();
				ASMonitorView.forceCheckAttentions();
			}
		}
	}

	@Override
	public String getCacheSuffix() {
		return null;
	}

}
