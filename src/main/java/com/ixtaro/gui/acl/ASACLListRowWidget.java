/*
 * One row in the ACL table. It builds a cell component for each column of ASACLListWidget, orders
 * rows by the list's current sort column and direction, and filters on search text. When a read or
 * write checkbox is toggled, the change goes to a runnable stored on the list under
 * PROP_ACL_ON_MODIFY. sync swaps in a new ACL when its read, write or acknowledged flags differ
 * and then refreshes the cells through updateWidgetPanelChild.
 */
package com.ixtaro.gui.acl;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.widget.ASListRowWidget;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.json.simple.JSONObject;

public class ASACLListRowWidget extends ASListRowWidget {

	private static final long serialVersionUID = -6188421678697673495L;

	/**
	 * Replaced by sync when the flags change, so later cell updates and sorting use the newest
	 * data.
	 */
	private ASACL acl;

	private ASLabel l_entity;
	private ASLabel l_target;
	private ASLabel l_path;
	private ASCheckBox cb_read;
	private ASLabel l_read;
	private ASCheckBox cb_write;
	private ASLabel l_write;
	private ASLabel l_acknowledged;
	private ASLabel l_creator;
	private ASLabel l_created;

	public ASACLListRowWidget(ASACL acl, ASACLListWidget list) {
		super(list);
		this.acl = acl;
	}

	public ASACL getACL() {
		return this.acl;
	}

	@Override
	public Object getItem() {
		return this.getACL();
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	/**
	 * Cells are created once per column. updateWidgetPanelChild fills in the checkbox states and
	 * icons afterwards.
	 */
	@Override
	public JComponent createComponent(int col) {
		JComponent result = null;
		if (col == ASACLListWidget.COL_ENTITY) {
			// The part before the first ':' picks the icon. For example, "user:42" gives the
			// person icon, and an unknown prefix gives no icon.
			String[] parts = this.acl.entity.split(":");
			String scope = parts[0];
			Icon icon = null;
			if (scope.equals("user")) {
				icon = ASGUI.getMatIcon("person");
			} else if (scope.equals("workspace")) {
				icon = ASGUI.getMatIcon("domain");
			} else if (scope.equals("host")) {
				icon = ASGUI.getMatIcon("computer");
			} else if (scope.equals("share")) {
				icon = ASGUI.getMatIcon("share");
			}
			result = this.l_entity = new ASLabel(this.acl.entity_hr, icon, ASGUI.COLOR_TEXT_ACTIVE);
			this.l_entity.setToolTipText(this.acl.entity_hr);
		} else if (col == ASACLListWidget.COL_TARGET) {
			String[] parts = this.acl.target.split(":");
			String scope = parts[0];
			Icon icon = null;
			if (scope.equals("user")) {
				icon = ASGUI.getMatIcon("person");
			} else if (scope.equals("workspace")) {
				icon = ASGUI.getMatIcon("domain");
			} else if (scope.equals("host")) {
				icon = ASGUI.getMatIcon("computer");
			} else if (scope.equals("share")) {
				icon = ASGUI.getMatIcon("share");
			}
			result = this.l_target = new ASLabel(this.acl.target_hr, icon);
			this.l_target.setToolTipText(this.acl.target_hr);
		} else if (col == ASACLListWidget.COL_PATH) {
			// Null, empty and "/" paths all show as blank, so only real subfolders appear.
			String path;
			if (this.acl.path != null) {
				if (this.acl.path.length() != 0 && !this.acl.path.equals("/")) {
					path = this.acl.path;
				} else {
					path = "";
				}
			} else {
				path = "";
			}
			result = this.l_path = new ASLabel(path);
			ASGUI.setComponentFont(this.l_path, ASGUI.getFontName(Font.BOLD), -1, -1);
			this.l_path.setToolTipText(path);
		} else if (col == ASACLListWidget.COL_READ) {
			// Non-standard roles get editable checkboxes that report back through actionPerformed.
			// Standard roles get labels that only show an icon.
			if (!ASCommon.standardRole()) {
				result = this.cb_read = new ASCheckBox();
				this.cb_read.setToolTipText("User have read access to this ACL.");
				this.cb_read.addActionListener(this);
			} else {
				result = this.l_read = new ASLabel("");
			}
		} else if (col == ASACLListWidget.COL_WRITE) {
			if (!ASCommon.standardRole()) {
				result = this.cb_write = new ASCheckBox();
				this.cb_write.setToolTipText("User have write access to this ACL.");
				this.cb_write.addActionListener(this);
			} else {
				result = this.l_write = new ASLabel("");
			}
		} else if (col == ASACLListWidget.COL_ACKNOWLEDGED) {
			result = this.l_acknowledged = new ASLabel("");
			this.l_acknowledged.setToolTipText("User have seen and acknowledged this ACL in app.");
		} else if (col == ASACLListWidget.COL_CREATOR) {
			result = this.l_creator = new ASLabel(this.acl.creator);
		} else if (col == ASACLListWidget.COL_CREATED) {
			SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm:ss");
			String s = sdf.format(this.acl.created);
			// The first 8 characters of the "yy.MM.dd HH:mm:ss" pattern keep only the date part.
			result = this.l_created = new ASLabel(s.length() > 0 ? s.substring(0, 8) : "");
		}
		return result;
	}

	@Override
	public Insets getInsets(int col) {
		return new Insets(0, 0, 0, 0);
	}

	@Override
	public int compareTo(ASListRowWidget o) {
		ASACLListRowWidget aw = (ASACLListRowWidget) o;
		int sort_column = this.getList().getSortColumn();
		boolean descending = this.getList().isDescendingSort();
		if (sort_column == ASACLListWidget.COL_ENTITY) {
			return (descending ? -1 : 1) * this.acl.entity_hr.compareTo(aw.getACL().entity_hr);

		} else if (sort_column == ASACLListWidget.COL_TARGET) {
			return (descending ? -1 : 1) * this.acl.target_hr.compareTo(aw.getACL().target_hr);

		} else if (sort_column == ASACLListWidget.COL_PATH) {
			return (descending ? -1 : 1) * (this.acl.path != null ? this.acl.path : "").compareTo(aw.getACL().path != null ? aw.getACL().path : "");

		} else if (sort_column == ASACLListWidget.COL_READ) {
			return (descending ? -1 : 1) * ((this.acl.read ? 1 : 0) - (aw.getACL().read ? 1 : 0));

		} else if (sort_column == ASACLListWidget.COL_WRITE) {
			return (descending ? -1 : 1) * ((this.acl.write ? 1 : 0) - (aw.getACL().write ? 1 : 0));

		} else if (sort_column == ASACLListWidget.COL_ACKNOWLEDGED) {
			return (descending ? -1 : 1) * ((this.acl.acknowledged ? 1 : 0) - (aw.getACL().acknowledged ? 1 : 0));
		}
		return (descending ? -1 : 1) * this.acl.created.compareTo(aw.getACL().created);
	}

	@Override
	public boolean sync(Object o) {
		ASACL acl = (ASACL) o;
		boolean updated = false;
		if (acl.read != this.acl.read) {
			updated = true;
		} else if (acl.write != this.acl.write) {
			updated = true;
		} else if (acl.acknowledged != this.acl.acknowledged) {
			updated = true;
		}
		if (updated) {
			this.acl = acl;
			this.updateWidgetPanelChild();
		}
		return false;
	}

	@Override
	public boolean search(String search_text) {
		if ((this.acl.entity_hr.toLowerCase().indexOf(search_text.toLowerCase()) >= 0) || (this.acl.target_hr.toLowerCase().indexOf(search_text.toLowerCase()) >= 0)) {
			return true;
		}
		return false;
	}

	@Override
	public void populateContextMenu(JPopupMenu pop) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		// The callback receives the ACL plus only the toggled flag, under "read" or "write".
		// Without a runnable set on the list, toggles are not reported.
		if (e.getSource() == this.cb_read || e.getSource() == this.cb_write) {
			Object r = this.getList().getProperty(ASACLListWidget.PROP_ACL_ON_MODIFY, null);
			if (r != null && r instanceof ASRunnable) {
				JSONObject data = new JSONObject();
				data.put("acl", this.acl);
				if (e.getSource() == this.cb_read) {
					data.put("read", this.cb_read.isSelected());
				} else if (e.getSource() == this.cb_write) {
					data.put("write", this.cb_write.isSelected());
				}
				((ASRunnable) r).run(data);
			}
		}
		super.actionPerformed(e);
	}

	/**
	 * Requires the cells from createComponent to exist. A checkbox is disabled when its flag is
	 * the only one granted: read=true, write=false disables read, so at least one right stays set.
	 */
	@Override
	public void updateWidgetPanelChild() {
		if (!ASCommon.standardRole()) {
			this.cb_read.setSelected(this.acl.read);
			this.cb_read.setEnabled(this.acl.write || !this.acl.read);
			this.cb_write.setSelected(this.acl.write);
			this.cb_write.setEnabled(this.acl.read || !this.acl.write);
		} else {
			this.l_read.setIcon(this.acl.read ? ASGUI.getMatIcon("file_download", ASGUI.COLOR_DOWNLOAD) : ASGUI.getEmptyIcon());
			this.l_write.setIcon(this.acl.write ? ASGUI.getMatIcon("file_upload", ASGUI.COLOR_UPLOAD) : ASGUI.getEmptyIcon());
		}
		this.l_acknowledged.setIcon(this.acl.acknowledged ? ASGUI.getMatIcon("check") : ASGUI.getEmptyIcon());
	}

}
