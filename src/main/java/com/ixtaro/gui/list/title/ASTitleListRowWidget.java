/*
 * One row of the title list, backed by one ASTitle. createComponent makes a label per column and
 * keeps it in a field. updateWidgetPanelChild later writes the title's values into all five
 * labels, so every column's component must be created before that call. compareTo orders rows by
 * the list's current sort column and direction, and search matches text against the title's
 * fields.
 */
package com.ixtaro.gui.list.title;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ASTitleListRowWidget extends ASListRowWidget {
	
	
	private static final long serialVersionUID = 3630634153373239380L;
	
	private ASTitle title;
	
	private ASLabel l_name;
	private ASLabel l_imdb;
	private ASLabel l_code;
	private ASLabel l_created;
	private ASLabel l_creator;
	
	public ASTitleListRowWidget(ASTitle title, ASListWidget list) {
		super(list);
		this.title = title;
	}

	public ASTitle getTitle(){
		return this.title;
	}

	@Override
	public Object getItem() {
		return getTitle();
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public JComponent createComponent(int col) {
		// An unknown column index yields null.
		JComponent result = null;
		if(col==ASTitleListWidget.COL_NAME){
			l_name = new ASLabel();
			result = l_name;
		} else if(col==ASTitleListWidget.COL_IMDB){
			l_imdb = new ASLabel();
			result = l_imdb;
		} else if(col==ASTitleListWidget.COL_CODE){
			l_code = new ASLabel();
			result = l_code;
		} else if(col==ASTitleListWidget.COL_CREATED){
			l_created = new ASLabel();
			// Created and creator are drawn in the disabled text colour.
			l_created.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			result = l_created;
		} else if(col==ASTitleListWidget.COL_CREATOR){
			l_creator = new ASLabel();
			l_creator.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			result = l_creator;
		} 
		return result;
	}

	@Override
	public Insets getInsets(int col) {
		return new Insets(0,0,0,0);
	}

	@Override
	public int compareTo(ASListRowWidget o) {
		ASTitleListRowWidget titlewidget = (ASTitleListRowWidget)o;
		int sort_column = getSortColumn();
		boolean descending = this.getList().isDescendingSort();
		if(sort_column==ASTitleListWidget.COL_IMDB){
			return (descending?-1:1)*ASUtil.nullToEmpty(this.title.imdb).compareTo(ASUtil.nullToEmpty(titlewidget.getTitle().imdb));
		}
		if(sort_column==ASTitleListWidget.COL_CODE){
			return (descending?-1:1)*this.title.code.compareTo(titlewidget.getTitle().code);
		}
		if(sort_column==ASTitleListWidget.COL_CREATED){
			return (descending?-1:1)*this.title.created.compareTo(titlewidget.getTitle().created);
		}
		if(sort_column==ASTitleListWidget.COL_CREATOR){
			return (descending?-1:1)*this.title.creator.compareTo(titlewidget.getTitle().creator);
		}
		return (descending?-1:1)*this.title.name.compareTo(titlewidget.getTitle().name);
	}

	@Override
	public boolean sync(Object o) {
		ASTitle media = (ASTitle)o;
		boolean updated = false;
		// No fields are compared, so the title is never replaced.
		if(updated){
			this.title = media;
		}
		return false;
	}


	/**
	 * Case-insensitive substring match against name, imdb, code and creator, with null fields
	 * treated as empty. The created date is not searched, and search_text must be non-null.
	 */
	public boolean search(String search_text) {
		String search = search_text.toLowerCase();
		if(		
				   ASUtil.nullToEmpty(this.title.name).toLowerCase().contains(search) ||
				   ASUtil.nullToEmpty(this.title.imdb).toLowerCase().contains(search) ||
				   ASUtil.nullToEmpty(this.title.code).toLowerCase().contains(search) ||
				   ASUtil.nullToEmpty(this.title.creator).toLowerCase().contains(search) 
				   ){
			return true;
		}
		return false;
	}


	@Override
	public void updateWidgetPanelChild() {
		l_name.setText(this.title.name);
		l_imdb.setText(this.title.imdb);
		l_code.setText(this.title.code);
		
		// The cell shows the date with a two-digit year, and the tooltip adds hours and minutes.
		l_created.setText(new SimpleDateFormat("yy.MM.dd").format(this.title.created));
		l_created.setToolTipText(new SimpleDateFormat("yy.MM.dd HH.mm").format(this.title.created));
		l_creator.setText(this.title.creator);
	}

	@Override
	public void populateContextMenu(JPopupMenu pop) {

	}

	
	
}
