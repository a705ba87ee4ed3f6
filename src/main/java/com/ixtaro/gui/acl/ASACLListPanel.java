/*
 * Shows one titled section of shared-access (ACL) entries as a vertical stack of ASACLPanel rows
 * under a header. ACL data arrives through setData, which matches each incoming entry to an
 * existing row by id. Matched rows are updated in place, new rows are created and rows left
 * unmatched are dropped. When the set of rows changes, regenerate rebuilds the whole layout;
 * otherwise only updateACLListPanel refreshes the header text and visibility. The PENDING section
 * is the attention section, and its header style and visibility depend on how many entries it
 * holds and on the monitor's mode.
 */
package com.ixtaro.gui.acl;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.view.ASMonitorView;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;

import org.json.simple.JSONObject;

public class ASACLListPanel extends ASEntityListRowBase {

	/**
	 * The three LABEL_ constants are matched case-insensitively against label to choose header
	 * text, styling and visibility.
	 */
	private static final long serialVersionUID = 4556103632803112073L;

	public static final String LABEL_PENDING = "label:PENDING";
	public static final String LABEL_ACTIVE = "label:ACTIVE";

	public static final String LABEL_UNKNOWN = "label:UNKNOWN";

	public String label;

	public ASACLListHeaderPanel p_header;

	public ASLabel l_empty;

	public boolean valid;

	/**
	 * Stores the flag and pushes it down to every ASACLPanel child, so the section and its rows
	 * share one update state.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setUpdated(boolean valid) {
		this.valid = valid;
		for (int idx = 0; idx < this.getComponents().length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASACLPanel) {
				((ASACLPanel) c).setUpdated(valid);
			}
		}
	}

	/**
	 * Header row of the section. It holds the icon, the title label and a right-hand "View" link,
	 * and it can highlight itself while the pointer is over it.
	 */
	private class ASACLListHeaderPanel extends ASPanel implements MouseListener {

		private static final long serialVersionUID = -4092529652924158166L;

		public JLabel l_icon;
		public JLabel l_label;
		public ASLabel l_right;

		public boolean hovered;

		/**
		 * Only a hoverable header listens to itself. regenerate builds it non-hoverable but
		 * registers it on the title label, so only hovering the title highlights the header.
		 */
		public ASACLListHeaderPanel(boolean hoverable) {
			if (hoverable) {
				this.addMouseListener(this);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void mouseEntered(MouseEvent me) {
			if (!this.hovered) {
				this.hovered = true;
				this.update();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void mouseExited(MouseEvent me) {
			if (this.hovered) {
				this.hovered = false;
				this.update();
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * Without hover the header has a null background and is non-opaque, so the parent panel's
		 * background shows through.
		 */
		@SuppressWarnings("deprecation")
		public void update() {
			if (this.hovered) {
				this.setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
				this.setOpaque(true);
			} else {
				this.setBackground(null);
				this.setOpaque(false);
			}
		}

	}

	/**
	 * The window is added as key listener so key presses on this section reach it. Rows are built
	 * only when initial data is given.
	 */
	public ASACLListPanel(String label, ASACL acl, JSONObject data) {
		this.label = label;
		this.addMouseListener(this);
		this.isAttentionSection();
		this.addKeyListener(ASWindow.getWindow());
		if (data != null) {
			setData(data, acl, false);
		}
	}

	public boolean isAttentionSection() {
		return this.label.equalsIgnoreCase(ASACLListPanel.LABEL_PENDING);
	}

	/**
	 * Example: {"acknowledged": true} gives LABEL_ACTIVE, and any other value gives LABEL_PENDING.
	 */
	@SuppressWarnings("unchecked")
	public static String determineLabel(JSONObject data) {
		boolean acknowledged = ASUtil.jsonGetBool(data, "acknowledged");
		return acknowledged ? ASACLListPanel.LABEL_ACTIVE : ASACLListPanel.LABEL_PENDING;
	}

	/**
	 * Returns a grouping object whose "acls" key holds an empty list, in the shape that setData
	 * reads.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getACLGroupingJSON(ASACL acl) {
		JSONObject result = new JSONObject();
		ArrayList<ASACL> acls = new ArrayList<>();
		result.put("acls", acls);
		return result;
	}

	/**
	 * Number of rows at the last regenerate. It decides whether the attention section is shown.
	 */
	private int acl_count;

	@SuppressWarnings("unchecked")
	@Override
	public boolean setData(JSONObject data, ASEntity unused_entity, boolean unused_bool_data) {
		this.valid = true;
		/*
		 * Preset update flag on all. Panels not updated during sync are
		 * removed below.
		 */
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASACLPanel) {
				((ASACLPanel) c).setUpdated(false);
			}
		}
		// An empty container has no header yet, so it must be built even if no rows change.
		boolean regenerate = this.getComponentCount() == 0;

		ArrayList<JSONObject> acls = (ArrayList<JSONObject>) data.get("acls");
		ArrayList<ASACLPanel> acls_updated = new ArrayList<>();
		for (int idx = 0; idx < acls.size(); idx++) {
			JSONObject acl = acls.get(idx);
			boolean found = false;
			for (int idx2 = 0; idx2 < current_components.length; idx2++) {
				Component c = this.getComponent(idx2);
				if (c instanceof ASACLPanel) {
					ASACLPanel acl_panel = (ASACLPanel) c;
					// Matches on id. The first row with a matching id takes the new data, and any
					// later duplicates are ignored.
					if (acl_panel.acl.id.equals(acl.get("id"))) {
						acl_panel.setData(acl, null, false);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				acls_updated.add(new ASACLPanel(this, acl));
				regenerate = true;
			}
		}
		// Only rows that existed before this call are checked here. Rows created above are already
		// in acls_updated.
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASACLPanel) {
				ASACLPanel ap = (ASACLPanel) c;
				// Only type 0 rows are carried over. The rebuild drops every other ASACLPanel.
				if (ap.type == 0) {
					if (ap.valid) {
						acls_updated.add(ap);
					} else {
						// Not valid => Remove listeners and references
						ap.removeAll();
						regenerate = true;
					}
				}
			}
		}
		// Rebuilding is skipped when the row set is unchanged, which avoids clearing and re-adding
		// every component.
		if (regenerate) {
			this.regenerate(acls_updated);
			return true;
		} else {
			this.updateACLListPanel(false);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public void regenerate(ArrayList<ASACLPanel> acls) {
		boolean is_attention_acls = this.isAttentionSection();
		if (acls == null) {
			acls = new ArrayList<ASACLPanel>();
			for (int idx = 0; idx < this.getComponentCount(); idx++) {
				if (this.getComponent(idx) instanceof ASACLPanel && ((ASACLPanel) this.getComponent(idx)).type == 0) {
					acls.add((ASACLPanel) this.getComponent(idx));
				}
			}
		}
		Collections.sort(acls);
		this.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		// Header panel
		this.p_header = this.new ASACLListHeaderPanel(false);
		this.p_header.setLayout(new GridBagLayout());
		GridBagConstraints c_header = ASGUI.createDefaultGridbagconstraints();
		// A gridheight of 0 equals GridBagConstraints.REMAINDER.
		c_header.gridheight = 0;
		// The attention section shows its icon and indents it by 15 px. Other sections build an
		// icon but keep it hidden.
		if (is_attention_acls) {
			c_header.insets = new Insets(1, 15, 1, 1);
			this.p_header.l_icon = new ASLabel(ASGUI.getMatIcon("announcement", ASGUI.COLOR_EMOJI));
		} else {
			this.p_header.l_icon = new ASLabel(ASGUI.getMatIcon("folder_open"));
		}
		this.p_header.l_icon.setVisible(is_attention_acls);
		this.p_header.add(this.p_header.l_icon, c_header);

		c_header.insets = new Insets(1, 15, 1, 1);
		this.p_header.l_label = new ASLabel();
		this.p_header.l_label.setForeground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		this.p_header.l_label.addMouseListener(this.p_header);
		ASGUI.setComponentFont(this.p_header.l_label, null, -1, is_attention_acls ? Font.BOLD : Font.PLAIN);
		c_header.weightx = 100;
		this.p_header.add(this.p_header.l_label, c_header);
		c_header.weightx = 1;

		c_header.insets = new Insets(1, 1, 1, 1);
		c_header.gridwidth = GridBagConstraints.REMAINDER;
		this.p_header.add((this.p_header.l_right = new ASLabel("<html><a style='color: rgb(88, 88, 180);' href='#'>View</a></html>")), c_header);
		// Pressing "View" clicks the monitor's maximize button, so the section opens in the
		// maximized monitor.
		this.p_header.l_right.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				ASWindow.getMonitor().b_maximize.doClick();
			}
		});

		c.weightx = 100;
		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);

		this.add(this.p_header, c);
		// The header is fixed at 32 px high and keeps its preferred width.
		ASGUI.setComponentDimensions(this.p_header, this.p_header.getPreferredSize().width, 32);

		c.insets = new Insets(ASWindow._space_addon, 10 + ASWindow._space_addon, ASWindow._space_addon, ASWindow._space_addon);

		this.l_empty = null;
		this.acl_count = acls.size();
		// After the rows, an empty label with weighty 100 takes up the spare height and keeps the
		// rows at the top. When there are no rows, a subtle "-" marker fills that place instead.
		if (acls.size() > 0) {
			for (ASACLPanel acl : acls) {
				this.add(acl, c);
			}
			c.gridheight = 0;
			c.weighty = 100;
			this.add(new ASLabel(""), c);
		} else {
			c.gridheight = 0;
			this.add(this.l_empty = new ASLabel("-", ASGUI.COLOR_TEXT_SUBTLE), c);
		}

		this.invalidate();
		this.repaint();
		if (ASCommon.isDEV()) {
			System.out.print("(I-" + this.label + ")");
		}
	}

	/**
	 * Nothing happens until regenerate has built the header. update_acls also refreshes every row,
	 * for example before the section is shown.
	 */
	public void updateACLListPanel(boolean update_acls) {
		if (this.p_header == null) {
			// Not even constructed => Nothing to do
			return;
		}
		String s = "<html>";
		if (this.label.equalsIgnoreCase(ASACLListPanel.LABEL_PENDING)) {
			// Example: 3 rows give " You have 3 new shared items accessible to you", and a colon
			// is added when the monitor is maximized. One row gives "item".
			if (this.getACLCount() > 0) {
				s += " You have " + this.getACLCount() + " new shared item" + (this.getACLCount() > 1 ? "s" : "") + " accessible to you" + (ASWindow.getMonitor().isMaximized() ? ":" : "");
			} else {
				s += " You have no new shared items";
			}
		} else if (this.label.equalsIgnoreCase(ASACLListPanel.LABEL_ACTIVE)) {
		}
		s += "</html>";
		this.p_header.l_label.setText(s);

		String tooltip = "<html>";

		tooltip += "</html>";
		this.p_header.l_label.setToolTipText(tooltip);

		// The attention section shows when it has rows, or when the monitor is in MODE_MYJOBS and
		// not showing active items.
		if (this.isAttentionSection()) {
			// Visibility depends on ACL count and monitor mode
			this.setVisible(this.acl_count > 0 || (ASWindow.getMonitor().getMode() == ASMonitorView.MODE_MYJOBS && !ASWindow.getMonitor().showActive()));
			this.p_header.l_label.setForeground(ASGUI.COLOR_TEXT);
		}

		// The "View" link only matters in brief mode, so it is hidden once the monitor is
		// maximized.
		this.p_header.l_right.setVisible(!ASWindow.getMonitor().isMaximized());

		this.p_header.invalidate();
		this.p_header.repaint();

		if (update_acls) {
			// Update all ACL panels, e.g. when panel is possibly going to be shown
			for (int idx = 0; idx < this.getComponents().length; idx++) {
				Component c = this.getComponent(idx);
				if (c instanceof ASACLPanel) {
					((ASACLPanel) c).updateACLPanel();
				}
			}
		}

		// In non-attention sections the "-" marker is shown only when the monitor is maximized.
		if (this.l_empty != null) {
			if (!this.isAttentionSection()) {
				// When other section, the empty label visibility depends on
				// maximized/brief mode
				this.l_empty.setVisible(ASWindow.getMonitor().isMaximized());
			}
		}
	}

	/**
	 * Subtracts the header and the trailing filler or marker. Example: header, 3 rows and filler
	 * make 5 components, so 3. Header plus "-" make 2, so 0.
	 */
	public int getACLCount() {
		return Math.max(this.getComponentCount() - 2, 0);
	}

	/**
	 * Every section compares equal to any other row.
	 */
	@Override
	public int compareTo(ASEntityListRowBase o) {
		return 0;
	}

	/**
	 * Collects the ASACLPanel children whose selected flag is set, in display order.
	 */
	public ArrayList<ASACLPanel> getSelectedJobPanels() {
		ArrayList<ASACLPanel> result = new ArrayList<ASACLPanel>();
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASACLPanel) {
				ASACLPanel j = (ASACLPanel) c;
				if (j.selected) {
					result.add(j);
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param action
	 *            "all" or "none"
	 */
	public void select(String action) {
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASACLPanel) {
				ASACLPanel panel = (ASACLPanel) c;
				if (action.equals("all")) {
					if (!panel.selected) {
						panel.selected = true;
						panel.updateACLPanel();
					}
				} else if (action.equals("none")) {
					if (panel.selected) {
						panel.selected = false;
						panel.updateACLPanel();
					}
				}
			}
		}
	}

	/**
	 * Returns the first row whose ACL id equals id, or null if none does.
	 */
	public ASACLPanel getACLPanel(String id) {
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASACLPanel) {
				ASACLPanel j = (ASACLPanel) c;
				if (j.acl.id.equals(id)) {
					return j;
				}
			}
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Override and dont call super
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
	}

	/**
	 * Clicking in brief mode changes the visibility of the work view (when one exists) and of the
	 * monitor, then refreshes both. It does nothing when the monitor is maximized.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (!ASWindow.getMonitor().isMaximized()) {
			if (ASWindow.getWorkView() != null) {
				ASWindow.getWorkView().setVisibility(1);
				ASWindow.getWorkView().updateViewPanel();
			}
			ASWindow.getMonitor().setVisibility(3);
			ASWindow.getMonitor().updateViewPanel();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public String getCacheSuffix() {
		return null;
	}

}
