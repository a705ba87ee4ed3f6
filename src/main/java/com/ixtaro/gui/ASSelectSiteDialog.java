/*
 * A modal dialog that lets the user pick one site from a list and records the choice for the
 * caller. Sites come either from a preloaded list or from ASSite.fetchSites, launched through the
 * working label's execute. They are sorted by name, falling back to code, and then added to the
 * list model on the Swing event thread. Outside job submission, two pseudo-entries, "none (auto
 * detect)" and "roaming", come first. The previous choice, taken from the argument or from a
 * per-workspace-and-user setting, is preselected. Choose parses the selected label back into a
 * name and matches it against the loaded sites. The outcome goes into static fields that
 * getResultName and getResult expose after the dialog closes.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASSite;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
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
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * Modal dialog letting user choose a site, or none for auto detection
 * (the latter only when not submitting a job).
 *
 */

public class ASSelectSiteDialog extends ASDialog implements ActionListener, KeyListener {

	private static final long serialVersionUID = -3960202423986332956L;
	/**
	 * Null until the loader assigns it; it stays null when the fetch fails.
	 */
	ArrayList<JSONObject> sites;
	ASNotificationPanel l_notification;
	ASLabel l_working;
	JList<String> l_sites;
	ASButton b_ok, b_cancel;
	boolean is_submit_job;

	/**
	 * The results are static, so they are shared across all instances, and each Choose overwrites
	 * what the previous dialog left.
	 */
	private static String _ident = null;
	private static JSONObject _site = null;
	/**
	 * Choose sets this to true and Cancel sets it to false. Closing the window any other way
	 * leaves the value from the previous use.
	 */
	public static boolean _was_selected = false;


	/**
	 * When prev_site_code is null it is read from the workspace setting that Choose writes. A
	 * non-null preloaded_sites skips the fetch, but that same list object is then sorted in place.
	 */
	public ASSelectSiteDialog(Window parent, String title, boolean is_job_submit, String prev_site_code, final ArrayList<JSONObject> preloaded_sites) {
		super(parent, title);
		ASCommon.debug("ASSelectSiteDialog(..,"+title+","+is_job_submit+","+prev_site_code+","+preloaded_sites+")");
		setModal(true);

		is_submit_job = is_job_submit;

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(10, 10, 10, 10);
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		c.gridwidth = GridBagConstraints.REMAINDER;

		wd = ASWindowDecoration.apply(this, p_content, c);

		l_notification = new ASNotificationPanel(p_content);
		ASGUI.setComponentDimensions(l_notification, 450, 20);
		c.weightx = 100;
		c.weighty = 1;
		c.gridheight = 1;
		c.insets = new Insets(1, 1, 1, 1);

		p_content.add(l_notification, c);

		p_content.add(ASGUI.createFormPanel(l_working = new ASLabel("")), c);

		l_sites = new ASList<String>(new DefaultListModel<String>());
		l_sites.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		l_sites.setSelectionMode(	ListSelectionModel.SINGLE_SELECTION);
		l_sites.addMouseListener(new MouseAdapter() {				
			@Override
			public void mouseClicked(MouseEvent evt) {
				// A double-click goes through the same path as pressing Choose.
				if (evt.getClickCount() == 2) {
					b_ok.doClick();
				}
			}
		});

		c.weightx = 100;
		c.weighty = 100;
		c.insets = new Insets(5, 20, 5, 1);
		p_content.add(new ASScrollPane(l_sites), c);
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;

		c.insets = new Insets(3, 1, 2, 1);
		JPanel p_buttons = new ASPanel(new FlowLayout());

		b_ok = new ASButton("Choose", ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_ok, 160, 24);
		b_ok.addActionListener(this);

		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 160, 24);


		if(ASUtil.isMac()){
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		} else {
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}
		p_content.add(p_buttons, c);

		addKeyListener(this);

		// For standard-role users nothing is loaded, so the list stays empty and Choose can only
		// show the "Please select a site!" warning.
		if(!ASCommon.standardRole()){

			if(prev_site_code == null){
				prev_site_code = ASCommon.getWorkspace().getSetting("last-chosen-site-"+ASCommon.getSettingKeyWorkspaceAndUsername());
			}
			// Anything from the first parenthesis on is dropped, so a stored "abc (main)" is
			// compared as "abc".
			if(prev_site_code != null && -1 < prev_site_code.indexOf('(')){
				prev_site_code = prev_site_code.split("\\(")[0].trim();
			}
			final String prev_site_code_ = prev_site_code;

			l_working.execute(new Runnable() {
				@Override
				public void run() {
					if(preloaded_sites!=null){
						sites = preloaded_sites;
					} else {
						try {
							ArrayList<ASGraphQLVariable> vars =	new ArrayList<ASGraphQLVariable>();
							sites = ASSite.fetchSites(vars, ASSite.DEFAULT_ATTRIBUTES);
						} catch (IxtaroTokenExpiredException tee) {
							ASCommon.warning(tee);
							ASWindow.getWindow().tokenExpired();
							return;
						} catch (IxtaroException e) {				
							ASCommon.warning(e);
							// On other fetch errors the message and close run on the event thread;
							// sites stays null, so the fill step below is skipped.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									ASOptionPane.showMessageDialog(
											getDialog(), "Could not load recent sites fom Ixtaro, details: "+e);
									setVisible(false);
									dispose();				
								}});
						}
					}
					if(sites != null){
						// Sorting uses the name, or the code when there is no name, so the list
						// order matches the labels built below.
						Collections.sort(sites, new Comparator<JSONObject>() {
							@Override					 
							public int compare(JSONObject o1, JSONObject o2) {
								String name1 = ASUtil.jsonGetString(o1,"name", ASUtil.jsonGetString(o1,"code"));
								String name2 = ASUtil.jsonGetString(o2,"name", ASUtil.jsonGetString(o2,"code"));
								return name1.compareTo(name2);
							}
						});
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								DefaultListModel<String> lm = (DefaultListModel<String>)l_sites.getModel();
								// Index 0 is "none" and index 1 is "roaming". A previous code that
								// is empty, "none" or "local" selects index 0, and "roaming"
								// selects the last added entry.
								if(!is_job_submit){
									lm.addElement("none (auto detect)");
									if(prev_site_code_	!= null && (
											prev_site_code_.equals( "") || 
											prev_site_code_.equalsIgnoreCase("none"))){
										l_sites.setSelectedIndex(0);
									}
									if(prev_site_code_!= null && prev_site_code_.equalsIgnoreCase("local")) {
										l_sites.setSelectedIndex(0);
									}
									lm.addElement("roaming (outside a site/office)");
									if(prev_site_code_!= null && prev_site_code_.equalsIgnoreCase("roaming")) {
										l_sites.setSelectedIndex(lm.getSize()-1);
									}
								}

								for(int idx=0; idx < sites.size(); idx++){
									JSONObject site = sites.get(idx);
									String code = ASUtil.jsonGetString(site, "code");
									String name = ASUtil.jsonGetString(site, "name", code);
									boolean main = ASUtil.jsonGetBool(site, "main");
									// Only the first server is shown. For example, name "Berlin",
									// main true and server "srv1" with status offline give "Berlin
									// (main) (srv1,OFFLINE@<last_checkin>)".
									String s = name;
									if(main) {
										s = s + " (main)";
									}
									if(site.containsKey("servers")) {
										@SuppressWarnings("unchecked")
										ArrayList<JSONObject>servers = (ArrayList<JSONObject>) site.get("servers");
										if(servers.size() > 0) {
											JSONObject server = servers.get(0);
											s = s + " (" + ASUtil.jsonGetString(server, "hostname") + (
													ASUtil.jsonGetString(server, "status").equals("offline") || ASUtil.jsonGetString(server, "status").equals("offline-disabled")
													? ",OFFLINE@"+ASUtil.jsonGetDate(server, "last_checkin") : "") + ")";
										}
									}
									lm.addElement(s);
									// Codes match case-insensitively; if several match, the last
									// one stays selected.
									if(prev_site_code_!= null && code.equalsIgnoreCase(prev_site_code_)) {
										l_sites.setSelectedIndex(lm.getSize()-1);
									}
								}
							}});
					}

				}
			});
		}

		placeAndShow(600, 250, false);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}


	@Override
	public void keyPressed(KeyEvent e) {
		// Enter and Escape reuse the button handlers through doClick, so keyboard and mouse follow
		// the same path.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			b_ok.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			b_cancel.doClick();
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
		if(e.getSource() == b_ok){
			String s_raw = l_sites.getSelectedValue();
			if(s_raw == null || s_raw.length() == 0){
				l_notification.showNotification(ASLogRecord.WARNING, "Please select a site!");
				return;
			}
			// The auto-detect entry maps to an empty name, which skips the site lookup below.
			if(-1 < s_raw.indexOf("(auto detect)")) {
				s_raw = ""; // No site = auto detect
			}
			String site_name = s_raw;
			// Cutting at the first " (" removes the suffixes, so "Berlin (main) (srv1)" becomes
			// "Berlin" and the roaming entry becomes "roaming".
			int idx_whitespace = s_raw.indexOf( " (");
			if (-1 < idx_whitespace) {
				site_name = site_name.substring(0, idx_whitespace);
			}
			String local_email = null;
			String local_hostname = null;
			// An "@" marks a local entry: the email is the part after the first "/". The hostname
			// is the text between the first '(' and the next comma, so "x/u@h (srv1,OFFLINE@…)"
			// yields "srv1". Without a comma the hostname stays null and any hostname matches.
			if (-1 < site_name.indexOf("@") ) {
				local_email = site_name.split("/")[1];
				int idx_par = s_raw.indexOf('(');
				if( 0 < idx_par ){
					int idx_comma = s_raw.indexOf(',', idx_par);
					if(idx_par < idx_comma){
						local_hostname = s_raw.substring(idx_par+1, idx_comma);
					}
				}
			}
			ASCommon.debug("ASSelectSiteDialog::actionPerformed() site_name: "+site_name+", local_email: "+local_email+", "+"local_hostname: "+local_hostname);
			// The displayed name is the default result; it becomes the site code only when a
			// non-local site matches.
			_ident = site_name;
			_site = null;
			// Empty or "local" names need no lookup, so _site stays null.
			if( site_name.equals("") || site_name.equalsIgnoreCase("local")){
			} else {
				for(JSONObject site : sites){
					String site_ident = ASUtil.jsonGetString(site, "name", ASUtil.jsonGetString(site, "code"));
					// Non-local entries match the name (or code) exactly and case-sensitively.
					// Local entries need the identifier "local" and a case-insensitive email
					// match, plus a hostname match when one was parsed.
					if(local_email == null){
						if( site_ident.equals(site_name)){
							_site = site;
							_ident = ASUtil.jsonGetString(site, "code");
							break;
						}
					} else if(site_ident.equalsIgnoreCase("local") && ASUtil.jsonGetString(site, "user").equalsIgnoreCase(local_email)){
						if(local_hostname == null || ASUtil.jsonGetString(site, "hostname").equalsIgnoreCase(local_hostname)){
							_site = site;
							break;
						}
					}
				}
			}
			// The saved code is what the constructor reads back as the previous choice when none
			// is passed in.
			ASCommon.getWorkspace().setSetting("last-chosen-site-"+ASCommon.getSettingKeyWorkspaceAndUsername(), ASUtil.jsonGetString(_site, "code"));
			_was_selected = true;
		} else if(e.getSource() == b_cancel){
			_was_selected = false;
		}
		// Both buttons close the dialog; callers read the static results afterwards.
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Inside the anonymous Runnable, this refers to the Runnable, so this accessor supplies the
	 * dialog as the message box's parent.
	 */
	private JDialog getDialog(){
		return this;
	}

	/**
	 * Meaningful only after a Choose; it returns the site code, or the displayed name when no site
	 * matched.
	 */
	public static String getResultName() {
		return _ident;
	}
	public static JSONObject getResult() {
		return _site;
	}

}
