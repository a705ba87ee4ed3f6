/*
 * Shows a modal dialog for picking one user from a list, or for typing a new address instead, and
 * stores the choice in a static result read through getResult. The constructor builds the layout,
 * fills prev_user from the saved workspace setting and calls reloadUsers. reloadUsers builds the
 * list from the preloaded users or from a GraphQL fetch, sorts it and refills the list model.
 * actionPerformed reacts to the checkboxes and buttons, checks the choice, saves it as the next
 * default and closes the dialog.
 */
package com.ixtaro.gui.user;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASSelectUserDialog extends ASDialog implements ActionListener, KeyListener{
	private static final long serialVersionUID = -3450291864079899544L;
	String role;
	boolean include_me, allow_all;
	String prev_user;
	ArrayList<JSONObject> preloaded_users;
	ASNotificationPanel l_notification;
	ASLabel l_working;
	ASPanel p_toolbar;
	ASCheckBox cb_show_all, cb_show_disabled;
	ASCheckBox cb_invitenew;
	ASTextField tf_username_invite;
	ASList<String> l_users;
	ASScrollPane sp_users;
	ASLabel l_filler;
	ASButton b_ok, b_cancel;
	boolean allow_empty;
	/**
	 * Static, so it is shared by all instances: the constructor resets it to null, and only a
	 * valid Choose sets it, so Cancel leaves null for getResult.
	 */
	private static String _result = null;
	ArrayList<JSONObject> users;
	
	/**
	 * Convenience form with the default label, users loaded, the current user included, empty
	 * choice refused, and no previous user or preloaded list.
	 */
	public ASSelectUserDialog(Window parent, String title, String starter_role, boolean allow_all){
		this(parent, title, null, starter_role, true, true, allow_all, false, null, null);
	}	

	public ASSelectUserDialog(Window parent, String title, String external_label, String role, boolean load_users, boolean include_me, boolean allow_all, boolean allow_empty, String prev_user, ArrayList<JSONObject> preloaded_users){
		super(parent, title != null ? title : "Choose user");
		setModal(true);
		this.role = role;
		this.include_me = include_me;
		this.allow_all = allow_all;
		// The prev_user parameter is stored only in the loading branch below, after the saved
		// setting and suffix stripping have been applied to it.
		this.prev_user = null;
		this.preloaded_users = preloaded_users;
		this.allow_empty = allow_empty;
		_result = null;

		/* 
		 * Layout components 
		 */
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		c.gridwidth = 0;
		wd = ASWindowDecoration.apply(this, p_content, c);
		
		l_notification = new ASNotificationPanel(p_content);
		ASGUI.setComponentDimensions(l_notification, 450, 20);
		c.weightx = 100;
		c.weighty = 1;
		c.gridheight = 1;
		c.insets = new Insets( 1, 1, 1, 1);
		p_content.add(l_notification, c);
		c.insets = new Insets( 1, 20, 1, 20);
		p_content.add(l_working = new ASLabel(""), c);
		
		// Tool panel
		p_content.add(p_toolbar = createToolbarPanel(), c);
		
		// Users
		l_users = new ASList<String>(new DefaultListModel<String>());
		l_users.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		l_users.setFixedCellHeight(25);
		l_users.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked( MouseEvent evt )
            {
                // A double click confirms through b_ok.doClick, so it takes the same validation
                // path in actionPerformed as pressing Choose.
                if ( evt.getClickCount() == 2 ) b_ok.doClick();
            }
        } );
		c.weighty = 100;
		c.insets = new Insets( 1, 20, 5, 1);
		p_content.add(sp_users = new ASScrollPane(l_users), c);
				
		// Invite user
		c.weighty = 1;
		if(external_label == null || external_label.length() == 0){
			external_label = "New user:";
		}
		p_content.add(ASGUI.createFormPanel(cb_invitenew = new ASCheckBox(external_label), tf_username_invite = new ASTextField(), 450), c);
		cb_invitenew.addActionListener(this);		
		
		// Filler (used to expand when invite checkbox is being clicked)
		c.weighty = 100;
		p_content.add(l_filler = new ASLabel(""), c);
		
		// Buttons
		c.insets = new Insets( 5, 20, 5, 20);
		c.weighty = 1;
		c.gridheight = 0;
		JPanel p_buttons = new ASPanel(new FlowLayout());

		b_ok = new ASButton("Choose", ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_ok, 160, 24);
		b_ok.addActionListener(this);
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);		
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 160, 24);
		// On Mac the Cancel button is placed before Choose; elsewhere Choose comes first.
		if(ASUtil.isMac()){
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		}else{
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}
		p_content.add(p_buttons, c);
		addKeyListener(this);
		
		
		// Users are loaded only here and when a toolbar checkbox is toggled, so without
		// load_users, or for a standard role, the list starts empty.
		if(load_users && !ASCommon.standardRole()){
			if(prev_user == null){
				// The key matches the one written in actionPerformed, so the last confirmed choice
				// becomes the default selection.
				prev_user = ASCommon.getWorkspace().getSetting("last-chosen-user-"+ASCommon.getSettingKeyWorkspaceAndUsername());
			}
			if(prev_user != null && -1 < prev_user.indexOf('(')){
				prev_user = prev_user.split("\\(")[0].trim();
			}
			this.prev_user = prev_user;
			reloadUsers();
		}
		
		// Deferred to the event queue so the initial visibility of the toolbar, list and invite
		// field is set and the list gets focus after construction.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateSelectUserDialog();
				l_users.requestFocus();
			}
		});
		
		placeAndShow(620, 250, false);
	}
	
	private ASPanel createToolbarPanel(){
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = 0;
		c.weightx = 100;
		
		p.add(new ASLabel(), c);
		
		/*
		 * Show all checkbox 
		 */
		c.weightx = 1;
		p.add(cb_show_all = new ASCheckBox("Show all"), c);
		// With no role to filter by, Show all starts checked, so list entries carry their role
		// suffix.
		if(role == null){
			cb_show_all.setSelected(true);
		}
		cb_show_all.addActionListener(this);
		c.gridwidth = 0;
		p.add(cb_show_disabled = new ASCheckBox("Disabled"), c);
		cb_show_disabled.addActionListener(this);
		return p;
	}
	
	private void reloadUsers(){
		// Copied into a final local so the anonymous runnables below can read the value captured
		// at call time.
		final String prev_user_ = this.prev_user;
		l_working.execute(new Runnable() {
			public void run() {
				
				if(preloaded_users != null){
					// User list has been preloaded, only filter out disabled users unless they should be shown
					if(!cb_show_disabled.isSelected()){
						users = new ArrayList<JSONObject>();
						for(int idx=0; idx < preloaded_users.size(); idx++){
							JSONObject u = preloaded_users.get(idx);
							// Users without a status key are kept; otherwise the status must equal
							// "enabled", ignoring case.
							if(!u.containsKey("status") || ASUtil.jsonGetString(u, "status").equalsIgnoreCase("enabled")){
								users.add(u);
							}
						}						
					}else{
						// The caller's list is used directly here, so the sort below reorders it
						// in place.
						users = preloaded_users;
					}
				}else{
					/*
					 * Fetch users from ixtaro
					 */
					try{
						ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();						
						// The role filter applies only when a role was given and Show all is
						// unchecked; otherwise all roles are fetched.
						if(role != null && !cb_show_all.isSelected()){
							vars.add(new ASGraphQLVariable("role", role));
						}
						if(!cb_show_disabled.isSelected()){
							vars.add(new ASGraphQLVariable("status", ASShare.STATUS_ENABLED));
						}
						ArrayList<JSONObject> users_data = ASUser.fetchUsers(vars, ASUser.DEFAULT_ATTRIBUTES);
						users = new ArrayList<JSONObject>();
						for (JSONObject user_data : users_data) {
							users.add(user_data);
						}
							
					}catch (IxtaroTokenExpiredException ate){
						ASCommon.warning(ate);
						ASWindow.getWindow().tokenExpired();
						// On an expired token the dialog closes and the return skips the list
						// refresh, so _result stays null.
						ASSelectUserDialog.this.dispose();
						ASSelectUserDialog.this.setVisible(false);
						return;
						
					}catch (Exception e) {
						ASCommon.warning(e);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASOptionPane.showMessageDialog(ASSelectUserDialog.this, "Could not load existing users fom ixtaro, details: "+e);
								ASSelectUserDialog.this.setVisible(false);
								ASSelectUserDialog.this.dispose();
							}
						});
					} 
				}
								
				// After a failed fetch, users still holds the previous result (or null), so an
				// earlier list may be re-sorted and shown while the error message is queued.
				if(users != null){
					// Sort users by code
					Collections.sort(users, new Comparator<JSONObject>() {
						public int compare(JSONObject o1, JSONObject o2) {
							String code1 = ASUtil.jsonGetString(o1, "code");
							String code2 = ASUtil.jsonGetString(o2, "code");
							// Case-sensitive ordering by code.
							return code1.compareTo(code2);
						}
					});
					// List model changes are posted to the event dispatch thread whatever thread
					// runs the loading task.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							DefaultListModel<String> lm = (DefaultListModel<String>)l_users.getModel();
							lm.removeAllElements();
							for (JSONObject user : users) {
								String code = ASUtil.jsonGetString(user, "code");
								// When include_me is false, the signed-in user's own code is
								// skipped, ignoring case.
								if(!include_me && code.toLowerCase().equals(ASCommon.getUserCode().toLowerCase())){
									continue;
								}
								// Entries read "code (role)" whenever roles are mixed; the OK
								// handler splits on the first space to recover the code.
								lm.addElement(code + (role == null || cb_show_all.isSelected() ? " (" + ASUtil.jsonGetString(user, "role") + ")" : ""));
								// If several codes match, the last matching entry ends up
								// selected.
								if(prev_user_ != null && code.equalsIgnoreCase(prev_user_)){
									l_users.setSelectedIndex(lm.getSize()-1);
								}
							}
						}
					});
				}
			}
		});
	}
	
	protected boolean isProgressDialog() {
		return false;
	}

    /**
     * Registered on the dialog itself; Enter and Escape go through doClick so they behave exactly
     * like the buttons.
     */
    public void keyPressed( KeyEvent e ){
        if ( e.getKeyCode() == KeyEvent.VK_ENTER ){
            b_ok.doClick();
        }else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ){
            b_cancel.doClick();            
        }
    }
    
    public void keyReleased( KeyEvent e ){
    }
    
    public void keyTyped( KeyEvent e ){
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
	    if(e.getSource() == cb_invitenew){
	    	updateSelectUserDialog();
	    }else if(e.getSource() == cb_show_disabled || e.getSource() == cb_show_all){
	    	reloadUsers();
	    }else if(e.getSource() == b_ok){
	    	// Get selected user
	    	String selected = cb_invitenew.isSelected() ? tf_username_invite.getText().trim() : l_users.getSelectedValue();
	    	String result = selected != null ? selected.split(" ")[0] : null;
	    	if(result == null || result.length() == 0){
	    		if(allow_empty){
	    			result = null;
	    		}else{
	    			l_notification.showNotification(ASLogRecord.WARNING, !cb_invitenew.isSelected() ? "Please select a user!" : "Please enter an email address to invite!");
	    			return;
	    		}
	    	}else if(result.split("@").length != 2){
	    		l_notification.showNotification(ASLogRecord.WARNING, "Please enter a valid email address on the form user@mailserver.x!");
	    		return;    			
	    	}
	    	ASSelectUserDialog._result = result;
	    	// Saved even when allow_empty turned the result into null.
	    	ASCommon.getWorkspace().setSetting("last-chosen-user-"+ASCommon.getSettingKeyWorkspaceAndUsername(), ASSelectUserDialog._result);
			setVisible(false);
			dispose();
	    }else if(e.getSource() == b_cancel){
			setVisible(false);
			dispose();
	    }
	}

	public static String getResult(){
		return ASSelectUserDialog._result;
	}
	
	private void updateSelectUserDialog(){
		// Show all is hidden unless allow_all, and in invite mode the toolbar and list give way to
		// the filler label that takes up their space.
		cb_show_all.setVisible(this.allow_all);
		tf_username_invite.setEnabled(cb_invitenew.isSelected());
		p_toolbar.setVisible(!cb_invitenew.isSelected());
		sp_users.setVisible(!cb_invitenew.isSelected());
		l_filler.setVisible(cb_invitenew.isSelected());
	}
}
