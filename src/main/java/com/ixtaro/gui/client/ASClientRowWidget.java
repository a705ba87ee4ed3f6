/*
 * One row of ASClientListWidget, showing a single ASClient. createComponent builds one label per
 * column index and stores it in a field. updateWidgetPanelChild then fills the status, hostname,
 * username and date labels from the client's fields, so those columns must be created first or
 * their fields stay null. Icon, tooltip and type text all map the same type codes 0 to 4.
 * compareTo reads the sort column and direction from the owning list each time it runs, and search
 * matches the client code.
 */
package com.ixtaro.gui.client;

import com.ixtaro.common.entity.ASClient;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.widget.ASListRowWidget;

import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Widget drawing client information.
 * 
 *
 */
public class ASClientRowWidget extends ASListRowWidget {
	
	private static final long serialVersionUID = -6188421678697673495L;
	
	/**
	 * Set once in the constructor, and every label's content is read from this client's fields.
	 */
	private ASClient client;

	/**
	 * Each field stays null until createComponent runs for its column. updateWidgetPanelChild
	 * dereferences every one of them except l_type.
	 */
	private ASLabel l_type;
	private ASLabel l_status;
	private ASLabel l_hostname;
	private ASLabel l_username;
	private ASLabel l_lastcheckin;
	private ASLabel l_created;

	public ASClientRowWidget(ASClient client, ASClientListWidget list) {
		super(list);
		this.client = client;
	}
	
	public ASClient getClient() {
		return this.client;
	}

	@Override
	public void populateContextMenu(JPopupMenu pop) {
		
	}
	@Override
	public Object getItem() {
		return getClient();
	}
	@Override
	public Icon getIcon() {
		// Type 1 maps to storage, 2 to desktop_windows, 4 to memory and 3 to web_asset. Type 0 and
		// any unlisted code keep "computer".
		String icon_name = "computer";
		if(client.type == 1) icon_name = "storage";
		else if(client.type == 2) icon_name = "desktop_windows";
		else if(client.type == 4) icon_name = "memory";
		else if(client.type == 3) icon_name = "web_asset";
		return ASGUI.getMatIcon(icon_name);
	}
	@Override
	public String getIconToolTip() {
		// An unlisted type code gets an empty tooltip.
		if(client.type == 0) return "App client";
		else if(client.type == 1) return "Workspace server (daemon)";
		else if(client.type == 2) return "User server (daemon)";
		else if(client.type == 4) return "Compute/render lane";
		else if(client.type == 3) return "Web browser client";
		return "";
	}
	@Override
	public JComponent createComponent(int col) {
		JComponent result = null;
		if(col == ASClientListWidget.COL_TYPE) {
			// An unlisted type code leaves the label text empty.
			String type = "";
			if(client.type == 0) type = "App";
			else if(client.type == 1) type = "Server";
			else if(client.type == 2) type = "User server";
			else if(client.type == 4) type = "Lane";
			else if(client.type == 3) type = "Browser";
			result = l_type = new ASLabel(type);
		} else if(col == ASClientListWidget.COL_STATUS) {
			result = l_status = new ASLabel();
		} else if(col == ASClientListWidget.COL_HOSTNAME) {
			// The label starts empty; updateWidgetPanelChild fills it with client.getCode().
			result = l_hostname = new ASLabel("", ASGUI.COLOR_TEXT_ACTIVE);
		} else if(col == ASClientListWidget.COL_USERNAME) {
			result = l_username = new ASLabel();
			l_username.setToolTipText("System account");
		} else if(col == ASClientListWidget.COL_LASTCHECKIN) {
			result = l_lastcheckin = new ASLabel();
		} else if(col == ASClientListWidget.COL_CREATED) {
			result = l_created = new ASLabel();
		}
		return result;
	}
	@Override
	public Insets getInsets(int col) {
		return new Insets(0,0,0,0);
	}

	@Override
	public int compareTo(ASListRowWidget o) {
		// o must also be an ASClientRowWidget. The comparison is multiplied by -1 when descending,
		// so "offline" before "online" flips to after. Status uses nullsFirst, so a null status
		// sorts first when ascending. Username, created and last check-in call compareTo directly,
		// which throws NullPointerException on a null field. Any other column, including type and
		// hostname, sorts by getCode.
		ASClientRowWidget kw = (ASClientRowWidget) o;
		int sort_column = getList().getSortColumn();
		boolean descending = getList().isDescendingSort(); 
		if(sort_column == ASClientListWidget.COL_STATUS) {
			return (descending ? -1 : 1) * Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(client.status, kw.getClient().status);
		} else if(sort_column == ASClientListWidget.COL_USERNAME) {
			return (descending ? -1 : 1) * client.username.compareTo(kw.getClient().username);
		} else if(sort_column == ASClientListWidget.COL_CREATED) {
			return (descending ? -1 : 1) * client.created.compareTo(kw.getClient().created);
		} else if(sort_column == ASClientListWidget.COL_LASTCHECKIN) {
			return (descending ? -1 : 1) * client.last_checkin.compareTo(kw.getClient().last_checkin);
		} else {
			return (descending ? -1 : 1) * client.getCode().compareTo(kw.getClient().getCode());
		}
	}
	@Override
	public boolean sync(Object o) {
		// Always reports false, whatever object is passed.
		return false;
	}
	@Override
	public boolean search(String search_text) {
		// Search code
		if(client.getCode().toLowerCase().indexOf(search_text.toLowerCase()) >= 0) return true;
		return false;
	}
	
	@Override
	public void updateWidgetPanelChild() {
		l_status.setText(client.status);
		// StringBuilder.append writes "null" for a missing ID, username or WAN IP.
		l_status.setToolTipText(new StringBuilder("<html><ul><li>ID:&nbsp;<strong>").append(client.getID()).append("</strong>")
				.append("<li>System user:&nbsp;<strong>").append(client.username).append("</strong>")
				.append("<li>WAN IP:&nbsp;<strong>").append(client.wan_ip).append("</strong>")
				.append("</ul></html>").toString());
		// A null status keeps the previous foreground color. Any status other than the three
		// listed is colored as online.
		if(client.status != null) {
			if(client.status.equals("offline")) {
				l_status.setForeground(ASGUI.COLOR_OFFLINE);
			} else if(client.status.equals("disabled-offline")) {
				l_status.setForeground(ASGUI.COLOR_DISABLEDOFFLINE_BG);
			} else if(client.status.equals("disabled")) {
				l_status.setForeground(ASGUI.COLOR_DISABLED);
			} else {
				l_status.setForeground(ASGUI.COLOR_ONLINE);
			}
		}
		l_hostname.setText(client.getCode());
		l_username.setText(client.username);
		// Formats as two-digit year, month, day, then 24-hour time with seconds. A new formatter
		// is created for each call.
		String s = new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(client.last_checkin);
		l_lastcheckin.setText(s);
		s = new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(client.created);
		l_created.setText(s);
	}
}
