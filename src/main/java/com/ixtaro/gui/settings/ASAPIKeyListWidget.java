/*
 * Sets up the list of API keys for the settings UI: two columns, key and date, sortable and sorted
 * by creation date by default. Each row object is an ASAPIKey, identified by its id and shown
 * through an ASAPIKeyRowWidget.
 */
package com.ixtaro.gui.settings;

import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

public class ASAPIKeyListWidget extends ASListWidget {


  private static final long serialVersionUID = -4715726421525628439L;

  /**
   * Column indexes; they must follow the order of getColumnNames and getColumnWidths, and
   * ASAPIKeyRowWidget uses them in createComponent and compareTo.
   */
  public static int COL_IDENT = 0;
  public static int COL_CREATED = 1;
  

  public ASAPIKeyListWidget(Window window) {
    super(window);
  }

  @Override
  protected String getIdent(Object data) {
    // Rows are told apart by the server id, not by the ident that is displayed.
    return ((ASAPIKey) data).id;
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
    ArrayList<String> result = new ArrayList<>();
    result.add("key");
    result.add("date");
    return result;
  }

  @Override
  protected ArrayList<Integer> getColumnWidths() {
    ArrayList<Integer> result = new ArrayList<>();
    // Widths are given in column order: first the key column, then 100 for the date.
    result.add(Integer.MAX_VALUE);
    result.add(100);
    return result;
  }

  @Override
  protected boolean sortable() {
    return true;
  }

  @Override
  protected int getDefaultSortColumn() {
    return COL_CREATED;
  }

  @Override
  protected boolean getDefaultSortDescending() {
    // With compareTo in ASAPIKeyRowWidget, ascending order by creation date puts the oldest key
    // first.
    return false;
  }

  @Override
  public boolean columnVisibleChild(int col) {
    return true;
  }

  @Override
  protected ASListRowWidget instantiateWidget(Object data) {
    ASAPIKey apikey = (ASAPIKey) data;
    return new ASAPIKeyRowWidget(apikey, this);
  }

}
