/*
 * Configures the generic ASListWidget to list ASClient objects. The column names and widths are
 * given in the same order as the COL_ indices, which ASClientRowWidget uses to build cells and to
 * sort. Each data object becomes an ASClientRowWidget that keeps a reference to this list. The
 * list opens sorted by last check-in, ascending.
 */
package com.ixtaro.gui.client;

import com.ixtaro.common.entity.ASClient;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * List widget displaying client information.
 * 
 *
 */
public class ASClientListWidget extends ASListWidget {
	
	private static final long serialVersionUID = -2431437019970862740L;
	
	/**
	 * Column indices. Position n here must match entry n in getColumnNames and getColumnWidths,
	 * and ASClientRowWidget compares against these values in createComponent and compareTo.
	 */
	public static int COL_TYPE = 0;
	public static int COL_STATUS = 1;
	public static int COL_HOSTNAME = 2;
	public static int COL_USERNAME = 3;
	public static int COL_LASTCHECKIN = 4;
	public static int COL_CREATED = 5;

	public ASClientListWidget(Window window) {
		super(window);
		
	}
	@Override
	protected String getIdent(Object data) {
		// A row is identified by its client's ID, so data must be an ASClient or the cast throws
		// ClassCastException.
		return ((ASClient)data).getID();
	}
	@Override
	protected ArrayList<JComponent> getToolbarComponents() { return null; }
	
	@Override
	protected boolean hasIcon() { return true; }
	
	@Override
	protected ArrayList<String> getColumnNames() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("type");
		result.add("status");
		result.add("hostname");
		result.add("username");
		result.add("seen");
		result.add("created");
		return result;
	}

	@Override
	protected ArrayList<Integer> getColumnWidths() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		result.add(100);
		result.add(70);
		// The hostname column is the only one given Integer.MAX_VALUE; every other column has a
		// fixed number.
		result.add(Integer.MAX_VALUE);
		result.add(200);
		result.add(150);
		result.add(150);
		return result;
	}

	@Override
	protected boolean sortable() {
		return true;
	}

	@Override
	protected int getDefaultSortColumn() {
		// Together with getDefaultSortDescending returning false, the initial order is column 4,
		// last check-in, ascending.
		return COL_LASTCHECKIN;
	}

	@Override
	protected boolean getDefaultSortDescending() {
		return false;
	}

	@Override
	public boolean columnVisibleChild(int col) {
		return true;
	}

	@Override
	protected ASListRowWidget instantiateWidget(Object data) {
		ASClient client = (ASClient) data;
		// Passing this list lets the row read the current sort column and direction when compareTo
		// runs.
		return new ASClientRowWidget(client, this);
	}

}
