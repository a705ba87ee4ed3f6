/*
 * Lists titles in five columns with a search field that filters as the user types and rows 25
 * pixels high. Each title becomes an ASTitleListRowWidget, identified by its id. By default rows
 * are sorted by name in ascending order. Callers read back all titles, the whole selection, or
 * just its first entry.
 */
package com.ixtaro.gui.list.title;

import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

public class ASTitleListWidget extends ASListWidget {
	
	private static final long serialVersionUID = 117374842522016035L;
	
	/**
	 * These indices follow the order of getColumnNames and getColumnWidths. ASTitleListRowWidget
	 * uses them to choose its label and sort key.
	 */
	public static final int COL_NAME=0;
	public static final int COL_IMDB=1;
	public static final int COL_CODE=2;
	public static final int COL_CREATED=3;
	public static final int COL_CREATOR=4;
	
	public ASTitleListWidget(Window window) {
		super(window);
		setProperty(PROP_SHOW_SEARCH, true);
		setProperty(PROP_REALTIME_SEARCH, true);
		setProperty(PROP_WIDGET_HEIGHT, 25);
	}
	
	public ArrayList<ASTitle> getTitles(){
		ArrayList<ASTitle>result = new ArrayList<ASTitle>();
		for(ASListRowWidget w : this.getWidgets()){
			result.add((ASTitle)w.getItem());
		}
		return result;
	}
	
	protected String getIdent(Object data) {
		return ((ASTitle)data).id;
	}
	
	@Override
	protected ArrayList<JComponent> getToolbarComponents() {
		return null;
	}
	
	
	protected boolean hasIcon(){
		return false;
	}


	protected ArrayList<String> getColumnNames() {
		ArrayList<String>result = new ArrayList<String>();
		result.add("name");
		result.add("imdb");
		result.add("code");
		result.add("created");
		result.add("creator");
		return result;
	}

	
	protected ArrayList<Integer> getColumnWidths(){
		ArrayList<Integer>result = new ArrayList<Integer>();
		// The name column gets Integer.MAX_VALUE rather than a pixel width, and creator gets 300.
		result.add(Integer.MAX_VALUE);
		result.add(70);
		result.add(70);
		result.add(70);
		result.add(300);
		return result;
	}
	
	@Override
	public boolean columnVisibleChild(int col) {
		return true;
	}

	@Override
	protected boolean sortable() {
		return true;
	}

	@Override
	protected ASListRowWidget instantiateWidget(Object data) {
		ASTitle title = (ASTitle)data;
		return new ASTitleListRowWidget(title, this);
	}

	/**
	 * Returns the first title in selection order, or null when nothing is selected.
	 */
	public ASTitle getSelectedTitle(){
		ArrayList<ASTitle>selected_titles = getTitleSelection();
		if(selected_titles.size()==0) return null;
		return selected_titles.get(0);
	}
	

	
	/**
	 * Casts each selected object to ASTitle, keeping the selection's order.
	 */
	public ArrayList<ASTitle> getTitleSelection(){
		ArrayList<Object> selected_objects = getSelection();
		ArrayList<ASTitle>result = new ArrayList<ASTitle>();
		for(Object o : selected_objects){
			result.add((ASTitle)o);
		}
		return result;
	}
	
	
	@Override
	protected int getDefaultSortColumn() {
		return COL_NAME;
	}


	@Override
	protected boolean getDefaultSortDescending() {
		return false;
	}
	
	
}
