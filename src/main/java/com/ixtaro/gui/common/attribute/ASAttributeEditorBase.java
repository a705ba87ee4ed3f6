/*
 * Modal dialog base for editing one attribute value, driven by ASAttributeWidget. initiateEdit
 * builds the dialog on first use, loads the value through setValue and shows it. Apply passes
 * getValue to the ASOnEditAttribute callback and closes only when that returns null; otherwise it
 * shows the returned text as an error. Subclasses supply the edit panel, the widget to focus and
 * the conversion between value and controls. updateEditor runs after building and after every
 * action that leaves the dialog open.
 */
package com.ixtaro.gui.common.attribute;

import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class ASAttributeEditorBase extends ASDialog implements ActionListener {

	private static final long serialVersionUID = 6719059676753745757L;

	/**
	 * Base height passed to placeAndShow through getHeight, which subclasses extend. For example,
	 * a three-row string editor asks for 120 + 60 = 180. The field is static and not final, so
	 * changing it affects every editor.
	 */
	protected static int DEFAULT_HEIGHT = 120;

	/**
	 * Source of getName. setAttributeWidget must run before build, because createEditPanel
	 * implementations call getName.
	 */
	private ASAttributeWidget aw;
	ASOnEditAttribute on_edit;
	
	ASNotificationPanel l_notification;

	ASButton b_apply;
	ASButton b_cancel;

	/**
	 * Guards the one-time build, so reopening the dialog reuses the same components and listeners.
	 */
	boolean built;
	/**
	 * Reset on each initiateEdit and set only by an Apply that the callback accepted; initiateEdit
	 * returns it.
	 */
	boolean was_updated;
	public ASAttributeEditorBase(Window owner, String title,
			ASOnEditAttribute on_edit) {
		super(owner, title);
		this.on_edit = on_edit;
		built = false;
	}

	public void setAttributeWidget(ASAttributeWidget aw) {
		this.aw = aw;
	}
	
	/**
	 * Rows are added top to bottom: window decoration, notification area, the subclass edit panel,
	 * an empty label weighted to absorb extra height, then the button row. updateEditor at the end
	 * makes subclass panel visibility match the starting state.
	 */
	private void build() {
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.wd = ASWindowDecoration.apply(this,
				p_content, c);
		l_notification = new ASNotificationPanel(p_content);
		c.weightx = 100.0;
		c.insets = new Insets(1, 1, 1, 1);
		p_content.add(l_notification, c);
		c.insets = new Insets(10,5,1,5);
		createEditPanel(p_content, c);
		// Grow point
		c.weighty = 100.0;
		p_content.add(new ASLabel(), c);
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		JPanel p_buttons = new ASPanel(new FlowLayout());
		b_apply = new ASButton("Apply",
				ASGUI.getMatIcon("save"),
				ASGUI.COLOR_SUCCESS);
		b_apply.addActionListener(this);
		ASGUI.setComponentDimensions(b_apply, 160, 24); 
		b_cancel = new ASButton("Cancel",
				ASGUI.getMatIcon("clear"),
				ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 160, 24); 
		// On macOS, Cancel is placed before Apply; elsewhere Apply comes first.
		if(ASUtil.isMac()) {
			p_buttons.add(b_cancel, c);
			p_buttons.add(b_apply, c);
		} else {
			p_buttons.add(b_apply, c);
			p_buttons.add(b_cancel, c);
		}
		p_content.add(p_buttons, c);
		updateEditor();
		// The focus request is queued on the event thread, so it runs after the current build and
		// show work rather than during it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getEditorWidget().requestFocus();
			};
		});
		setModal(true);
	}
	
	@Override
	public String getName() {
		return aw.getName();
	}
	
	public boolean initiateEdit(Object value) {
		was_updated = false;
		if (!built) {
			build();
			built = true;
		}
		// setValue runs after build, because the subclass controls exist only once createEditPanel
		// has run.
		setValue(value);
		placeAndShow(600, getHeight(), true);
		return was_updated;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == b_cancel) {
			closeDialog();
			return;
		} else if(e.getSource() == b_apply) {
			l_notification.hideNotification();
			String error_message = on_edit.onEdit(getValue());
			if(error_message == null) {
				was_updated = true;
				closeDialog();
				return;
			} else {
				l_notification.showNotification(ASLogRecord.ERROR, error_message);
			}
		}
		actionPerformedChild(e);
		updateEditor();
	}
	
	protected void actionPerformedChild(ActionEvent e) {
		
	}
	
	@Override
	protected boolean isProgressDialog() {
		return false;
	}
	
	public void updateEditor() {
		updateEditorChild();
	}
	
	protected void updateEditorChild() {}
	
	protected abstract void createEditPanel(ASPanel p_content, GridBagConstraints c);
	
	protected abstract JComponent getEditorWidget();
	
	protected abstract void setValue(Object value);
	
	public abstract Object getValue();
	
	/**
	 * Default widget text; string concatenation turns null into "null".
	 */
	public String repr(Object value) {
		return value+"";
	}

	@Override
	public int getHeight() {
		return DEFAULT_HEIGHT;
	}
	
}
