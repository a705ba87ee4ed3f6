/*
 * Shows a modal dialog that lists all titles for single selection and stores the picked title in a
 * static field that callers read through getResult. The constructor builds the list and a button
 * row, then defers filling the list to a later event-queue task before showing the window.
 * Selection events from the list enable or disable Choose. Choose copies the current selection
 * into the result and closes the window; Cancel closes it and leaves the result null.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.list.title.ASTitleListWidget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ASTitleChooserDialog extends ASDialog implements ActionListener, ASWidgetSelectionListener {

  private static final long serialVersionUID = 2595573227816192165L;
  Window           parent;
  ASTitleListWidget     p_titles     ;
  ASButton b_cancel    ;
  ASButton b_choose   ;
  /**
   * Static, so it is shared by every instance and holds the choice of whichever dialog last set
   * it; null means nothing was chosen.
   */
  static ASTitle _result    ;

    public ASTitleChooserDialog(Window parent, String title) {
    super(parent, title);
    this.parent = parent;
    // Cleared at construction so a cancelled dialog does not report the title picked in an earlier
    // dialog.
    _result = null;
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
    ASPanel p_content = ASDialog.createContentPanel(getContentPane());
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 100;
    wd = ASWindowDecoration.apply(this, p_content, c);

    c.insets = new Insets(1, 1, 1, 1);

    // The list gets weighty 100 against 1 for the button row, so it takes nearly all extra
    // vertical space.
    c.weighty = 100;
    p_content.add(p_titles = new ASTitleListWidget(this), c);
    p_titles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    p_titles.setListSelectionListener(this);
    p_titles.build();
    
    c.weighty = 1;
    c.gridheight = GridBagConstraints.REMAINDER;
    p_content.add(createButtonsPanel(), c);

    // Schedule list update when GUI is ready
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        p_titles.sync(ASTitle.getTitles());
        // Runs after sync so Choose starts disabled unless the synced list already has a
        // selection.
        updateTitleChooserDialog();
      }
    });
    // Set before the window is shown so it opens as a modal dialog.
    setModal(true);
    placeAndShow(700, 500, true);
  }

  public ASPanel createButtonsPanel() {
    ASPanel p_buttons = new ASPanel(new GridBagLayout());
    GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

    c.weighty = 100;
    c.gridheight = GridBagConstraints.REMAINDER;
    b_choose = new ASButton("Choose", ASGUI.COLOR_SUCCESS);
    b_choose.setHorizontalTextPosition(SwingConstants.LEFT);
    b_choose.addActionListener(this);
    ASGUI.setComponentDimensions(b_choose, 150, 30);
    
    b_cancel = new ASButton("Cancel", ASGUI.getMatIcon("clear"), ASGUI.COLOR_CANCEL);
    b_cancel.addActionListener(this);
    ASGUI.setComponentDimensions(b_cancel, 125, 30);
    
    if(ASUtil.isMac()) {
      // Special OSX button order
      p_buttons.add(b_cancel, c);
      c.weightx = 100;
      // The empty label with weightx 100 acts as a spacer that pushes the two buttons to opposite
      // edges.
      p_buttons.add(new ASLabel(""), c);
      c.weightx = 1;
      c.gridwidth = GridBagConstraints.REMAINDER;
      p_buttons.add(b_choose, c);
    }else {
      p_buttons.add(b_choose, c);
      c.weightx = 100;
      p_buttons.add(new ASLabel(""), c);
      c.weightx = 1;
      c.gridwidth = GridBagConstraints.REMAINDER;
      p_buttons.add(b_cancel, c);
    }
    return p_buttons;
  }

  @Override
  protected boolean isProgressDialog() {
    return false;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Any other source, in practice Cancel, closes without touching the result, so it stays null.
    if(e.getSource() == b_choose) {
      _result = p_titles.getSelectedTitle();
    }
    wd.close();
  }

  @Override
  public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift,
      boolean double_clicked) {
  }

  @Override
  public void widgetsSelected(JComponent source, ArrayList<Object> items) {
    updateTitleChooserDialog();
  }

  private void updateTitleChooserDialog() {
    // Choose is enabled exactly when the list has a selected title.
    b_choose.setEnabled(p_titles.getSelectedTitle() != null);
  }

  public static ASTitle getResult() {
    return _result;
  }

}
