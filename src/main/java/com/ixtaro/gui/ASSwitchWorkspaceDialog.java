/*
 * Shows a modal dialog that lists the user's workspaces as buttons and switches the main window to
 * the workspace the user clicks. The constructor builds the notification area, a scrollable list
 * of workspace buttons and a Cancel button, then shows the dialog. Each click arrives in
 * actionPerformed, which either switches workspace or just closes. If the switch fails, the dialog
 * stays open and shows the error. The Escape key and Cancel close the dialog without switching.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ASSwitchWorkspaceDialog extends ASDialog implements KeyListener,ActionListener {

	private static final long serialVersionUID = -3412124176172245264L;

	ASNotificationPanel l_notification;
	ASScrollPane sp_content;

	ASButton b_cancel;			
	/**
	 * Shared by all instances and reset to false each time a dialog is constructed.
	 */
	public static boolean _was_changed;

	public ASSwitchWorkspaceDialog(String title) {
		this(title,null);
	}
			
	public ASSwitchWorkspaceDialog(String title,String current_password) {
		super(ASWindow.getWindow(),title);
		setModal(true);
		_was_changed=false;
		// Without a logged-in user the constructor returns after the message, before any content
		// is built or the dialog is placed and shown.
		if (ASCommon.getUserCode()==null) {
			ASOptionPane.showMessageDialog(this, "Please login first!");
			return;
		}
		
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		wd = ASWindowDecoration.apply(this,p_content,c);
		// A KeyListener only gets events while the panel has keyboard focus; keyPressed closes the
		// dialog on Escape.
		p_content.addKeyListener(this);

		// Add notification
		p_content.add(l_notification = new ASNotificationPanel(p_content),c);
		// Stays hidden until actionPerformed reports an error in it.
		l_notification.setVisible(false);	
		
		c.gridwidth = GridBagConstraints.REMAINDER; // END ROW
		c.weightx = 100.0;
		// The list row ends the row and takes all spare space, so it grows with the dialog.
		c.weighty=100.0;

		p_content.add(sp_content = new ASScrollPane(
				createWorkspaceList(),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
				),
				c);

		JPanel p_buttons = new ASPanel();
		

		b_cancel = new ASButton("Cancel",ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125,30);
		p_buttons.add(b_cancel);
		
		c.gridheight = 1;
		c.gridheight = GridBagConstraints.REMAINDER; // END ROW
		c.gridwidth = GridBagConstraints.REMAINDER; 
	  c.insets = new Insets(10, 10, 5, 10);
		// The weight of 1.0 against the list's 100.0 gives almost all extra height to the list and
		// keeps the button row compact.
		c.weighty=1.0;
		p_content.add(p_buttons,c);
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});  	
		
		updateSwitchPassword();
		placeAndShow(450,500,false);
	}

	/**
	 * Builds one button per workspace in a single column. Only active workspaces get this dialog
	 * as listener, so clicking an inactive one has no effect here. The trailing empty label has a
	 * large vertical weight and pushes the buttons to the top.
	 */
	private ASPanel createWorkspaceList() {
		ASPanel result = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx=100.0;
		c.gridwidth = GridBagConstraints.REMAINDER; // END ROW
		for (ASWorkspace workspace : ASWorkspace.getWorkspaces()) {
			ASWorkspaceButton b = new ASWorkspaceButton(true);
			b.setWorkspace(workspace);
			if (workspace.isActive()) {
				b.addActionListener(this);
			}
		  result.add(b,c);
		}
		c.weighty=100.0;
  	c.gridwidth = GridBagConstraints.REMAINDER; // END ROW
		result.add(new ASLabel(""),c);
		return result;
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	private void updateSwitchPassword() {
	}
	
		
	@Override
  protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
  }
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				this.dispose();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		l_notification.hideNotification();
		try {
			// Cancel and the buttons of active workspaces are the only sources registered, so any
			// other source is cast to a workspace button.
			if (e.getSource()!=this.b_cancel) {
				ASWorkspaceButton b = ((ASWorkspaceButton)e.getSource());
				ASWindow.getWindow().setWorkspace(b.getWorkspace(),null);
			}
			// Reached only if the switch did not throw; on an exception the dialog stays open and
			// the handled message is shown in the notification panel.
			dispose();
		} catch(Exception ex) {
			l_notification.showNotification(ASLogRecord.ERROR,ASGUI.handleException(this,ex));
		}
	}

}
