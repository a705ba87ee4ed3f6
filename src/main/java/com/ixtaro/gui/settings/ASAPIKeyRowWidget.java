/*
 * Shows one API key as a row: a masked key label, a creation date and a key icon. The row reads
 * the list's current sort column and direction to order itself against other rows, and search
 * matches on the key's ident.
 */
package com.ixtaro.gui.settings;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.widget.ASListRowWidget;

import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ASAPIKeyRowWidget extends ASListRowWidget {



  private static final long serialVersionUID = -6188421678697673495L;
  private ASAPIKey _apikey;
  private ASLabel l_ident;
  private ASLabel l_modified;

  public ASAPIKeyRowWidget(ASAPIKey apikey, ASAPIKeyListWidget list) {
    super(list);
    _apikey = apikey;
  }
  
  public ASAPIKey getAPIKey() {
    return _apikey;
  }
  
  @Override
  public Object getItem() {
    return getAPIKey();
  }

  @Override
  public Icon getIcon() {
    return ASGUI.getMatIcon("vpn_key");
  }

  @Override
  public JComponent createComponent(int col) {
    JComponent result = null;
    if (col == ASAPIKeyListWidget.COL_IDENT) {
      String s = "";
      // Puts sixty asterisks before the ident, so the row looks like a long hidden key followed by
      // its visible ident.
      for (int i= 0; i < 60; i++) {
        s += '*';
      }
      s += _apikey.ident;
      result = l_ident = new ASLabel(s);
    } else if (col == ASAPIKeyListWidget.COL_CREATED) {
      String s = new SimpleDateFormat("yy.MM.dd HH:mm:ss").format(_apikey.created);
      // The first eight characters of the "yy.MM.dd HH:mm:ss" pattern are the "yy.MM.dd" date
      // part, so the time is dropped.
      result = l_modified = new ASLabel(s.length() > 0 ? s.substring(0, 8) : "");
    }
    return result;
  }

  @Override
  public Insets getInsets(int col) {
    return new Insets(0, 0, 0, 0);
  }

  @Override
  public int compareTo(ASListRowWidget o) {
    ASAPIKeyRowWidget kw = (ASAPIKeyRowWidget) o;
    int sort_column = getList().getSortColumn();
    boolean descending = getList().isDescendingSort();
    if (sort_column == ASAPIKeyListWidget.COL_CREATED) {
      // Negating the result reverses the order when the list sorts descending; any column other
      // than created sorts by ident.
      return (descending?-1:1) * _apikey.created.compareTo(kw.getAPIKey().created);
    } else {
      return (descending?-1:1) * _apikey.ident.compareTo(kw.getAPIKey().ident);
    }
  }

  @Override
  public boolean sync(Object o) {
    return false;
  }

  @Override
  public boolean search(String search_text) {
    // The search is a case-insensitive substring match on the ident only.
    if (_apikey.ident.toLowerCase().indexOf(search_text.toLowerCase()) >= 0) {
        return true;
      }
    return false;
  }

  @Override
  public void updateWidgetPanelChild() {
    
  }

  @Override
  public void populateContextMenu(JPopupMenu pop) {
    
  }


}
