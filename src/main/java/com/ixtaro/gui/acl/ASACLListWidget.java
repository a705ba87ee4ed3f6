/*
 * Sets up the generic list widget for ACL rows. It defines the column indices with their names and
 * widths, sorts by creation date newest first, and creates an ASACLListRowWidget for each ASACL
 * item. Rows are matched across updates by ACL id, and getUsers lists the readable names of
 * user-scoped entities.
 */
package com.ixtaro.gui.acl;

import com.ixtaro.common.entity.ASACL;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

public class ASACLListWidget extends ASListWidget {

	private static final long serialVersionUID = -4715726421525628439L;

	/**
	 * These indices must match the order of getColumnNames and getColumnWidths and the checks in
	 * ASACLListRowWidget.
	 */
	public static int COL_ENTITY = 0;
	public static int COL_TARGET = 1;
	public static int COL_PATH = 2;
	public static int COL_READ = 3;
	public static int COL_WRITE = 4;
	public static int COL_ACKNOWLEDGED = 5;
	public static int COL_CREATOR = 6;
	public static int COL_CREATED = 7;

	public static String PROP_ACL_ON_MODIFY = "acl-on-modify";

	public ASACLListWidget(Window window) {
		super(window);
	}

	@Override
	protected String getIdent(Object data) {
		return ((ASACL) data).id;
	}

	@Override
	protected ArrayList<JComponent> getToolbarComponents() {
		return null;
	}

	@Override
	protected boolean hasIcon() {
		return true;
	}

	@Override
	protected ArrayList<String> getColumnNames() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("entity");
		result.add("target");
		result.add("subfolder");
		result.add("read");
		result.add("write");
		result.add("ack");
		result.add("granted by");
		result.add("date");
		return result;
	}

	@Override
	protected ArrayList<Integer> getColumnWidths() {
		// Widths are given in column order. The subfolder column gets Integer.MAX_VALUE instead of
		// a fixed width.
		ArrayList<Integer> result = new ArrayList<Integer>();
		result.add(200);
		result.add(100);
		result.add(Integer.MAX_VALUE);
		result.add(50);
		result.add(60);
		result.add(50);
		result.add(150);
		result.add(100);
		return result;
	}

	@Override
	protected boolean sortable() {
		return true;
	}

	@Override
	protected int getDefaultSortColumn() {
		return ASACLListWidget.COL_CREATED;
	}

	@Override
	protected boolean getDefaultSortDescending() {
		return true;
	}

	@Override
	public boolean columnVisibleChild(int col) {
		return true;
	}

	@Override
	protected ASListRowWidget instantiateWidget(Object data) {
		ASACL acl = (ASACL) data;
		return new ASACLListRowWidget(acl, this);
	}

	/**
	 * Duplicates are kept when several ACLs name the same user.
	 */
	public ArrayList<String> getUsers() {
		ArrayList<String> result = new ArrayList<String>();
		for (Object item : this.getItems()) {
			ASACL acl = (ASACL) item;
			// User entities have the form "user:<id>"
			if (acl.entity.startsWith("user:")) {
				result.add(acl.entity_hr);
			}
		}
		return result;
	}

}
