/*
 * Shows a job process's log text in a modal dialog: the client log on the left and the server log
 * on the right of a split pane, with a footer for picking the attempt ("try"), reloading and
 * auto-scrolling. An inner background thread polls the "job/process_log" event about every two
 * seconds. It sends the last read positions so that only new text comes back, and appends that
 * text on the Swing event thread, creating each pane the first time it has data. The dialog's
 * listeners change the shared fields (viewed try, positions, expiry flags, pane references) and
 * then call trigRefresh to make the thread fetch again. The static _spld marks the one current
 * dialog, and the thread exits once it no longer matches, or once the dialog is hidden.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.json.simple.JSONObject;

public class ASShowProcessLogDialog extends ASDialog implements KeyListener,
		ActionListener, ItemListener {

	private static final long serialVersionUID = 1201876360340303870L;
	/**
	 * Exposed so the refresher's copy handler can report how much text went to the clipboard.
	 */
	public ASNotificationPanel l_notification;

	String base_title;
	boolean enable_server_logs;
	String jid;
	String uri;
	JCheckBox cb_service; 

	// Left, client log
	ASSplitPane sp;

	JCheckBox cb_master_log;
	ASLabel l_master_client;
	ASLabel l_master_ip;
	ASButton b_master_location;
	ASTextPane ta_master;
	Style st_master_info;
	ASScrollPane sp_ta_master;
	/**
	 * Character offset already read from the client log; -1 means none is sent, so the server
	 * returns the whole log. Reset to -1 on reload and when the pane is removed.
	 */
	int pos_master;
	/**
	 * Set from the response's master_expired; while true, refresh stops asking for the client log
	 * until a new try is picked in the combo box.
	 */
	boolean master_expired;

	// Right, server log
	JCheckBox cb_slave_log;
	ASLabel l_slave_client;
	ASLabel l_slave_ip;
	ASButton b_slave_location;
	ASTextPane ta_slave;
	Style st_slave_info;
	ASScrollPane sp_ta_slave; 
	/**
	 * Same scheme as pos_master, for the server log.
	 */
	int pos_slave;
	boolean slave_expired;
	
	// Bottom panel; reload, tries, and such
	JCheckBox cb_auto_refresh;
	/**
	 * Cleared whenever the user presses a log's scrollbar or text, so appended text no longer
	 * forces the view to the bottom.
	 */
	JCheckBox cb_scroll;
	ASButton b_reload;
	ASButton b_close;
	ASButton b_copy_clipboard_master;
	ASButton b_copy_clipboard_slave;
	ASButton b_prev;
	ASButton b_next;
	ASComboBox cb_tries;
	/**
	 * Zero-based attempt index shown; -1 asks the server for its default, and the server's "try"
	 * reply then overwrites it.
	 */
	int viewed_try;
	private JSONObject process;
	/**
	 * True while refresh rebuilds cb_tries, so the item events that rebuild fires are ignored by
	 * itemStateChanged.
	 */
	boolean is_building_history;

	ASShowProcessLogDialogRefresher t; 

	class ASShowProcessLogDialogRefresher extends Thread implements ActionListener{
		/**
		 * Countdown to the next fetch: 0 or below fires one, and the value Integer.MIN_VALUE parks
		 * the thread. Only trigRefresh brings it out of that state, so ticking Refresh again alone
		 * does not resume polling.
		 */
		public int time_to_refresh_ms;
		private boolean reload;
		private ASShowProcessLogDialog spld;
		/**
		 * Lets the anonymous Runnables in refresh register this thread object as the copy buttons'
		 * listener.
		 */
		ASShowProcessLogDialogRefresher me = this;
		
		/**
		 * The countdown starts at 0 with reload set, so the first loop pass clears the panes and
		 * does a full load.
		 */
		public ASShowProcessLogDialogRefresher(ASShowProcessLogDialog spld){
			this.spld = spld;
			time_to_refresh_ms = 0;
			reload = true;
		}
		
		/**
		 * Setting the countdown to 0 makes the next 100 ms loop pass fetch, even when the thread
		 * was parked because auto refresh is off.
		 */
		public void trigRefresh(boolean reload){
			ASCommon.debug("ASShowProcessLogDialogRefresher::trigRefresh("+reload+")");
			this.reload = reload;
			time_to_refresh_ms = 0;
		}
		
		public void run() {
			super.run();
			ASCommon.debug("ASShowProcessLogDialogRefresher::run()");
			// Polls in 100 ms steps. For example, with Refresh ticked, a fetch sets the countdown
			// to 2000, and 20 sleeps of 100 ms bring it back to 0, so fetches come about every 2 s
			// plus the fetch time.
			while(ASWindow.getWindow().getClient().isActive()){
				if(ASCommon.isDEBUG()){
					System.out.print("spldr("+time_to_refresh_ms+")");
					System.out.flush();
				}
				// Stops once the dialog is closed (windowClosed nulls _spld), replaced by a newer
				// dialog, or hidden.
				if(_spld==null || (_spld!=spld || !_spld.isVisible())){
					break;
				}
				if(Integer.MIN_VALUE < time_to_refresh_ms && time_to_refresh_ms <= 0){
					if(cb_auto_refresh.isSelected()){
						time_to_refresh_ms = 2000;
					}else{
						// Do NOT refresh again.
						time_to_refresh_ms = Integer.MIN_VALUE; 
					}
					// The next countdown is chosen before fetching, so a fetch that fails and
					// closes the dialog still leaves the loop in a defined state.
					refresh();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					ASCommon.warning(e);
				}
				if(time_to_refresh_ms>0){
					time_to_refresh_ms -= 100;
				}
			}
			ASCommon.debug("ASShowProcessLogDialogRefresher::run; EXIT");
		}

		/**
		 * Walks the process's "clients" map and returns the first entry whose "master" (or
		 * "slave") flag is true, or null if there is none. Order among several matches follows the
		 * JSON map's key iteration.
		 */
		private JSONObject get_process_client(boolean master) {
			JSONObject clients = ASUtil.jsonGetJSON(process, "clients"); 
			if(clients!=null){
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = clients.keySet().iterator();
				while (iterator.hasNext()) {
					String cid = iterator.next();
					JSONObject process_client_json = ASUtil.jsonGetJSON(clients, cid);
				 	if(master){
						if(process_client_json.containsKey("master") && ASUtil.jsonGetBool(process_client_json, "master")){
							return process_client_json;
						}
					}else{
						if(process_client_json.containsKey("slave") && ASUtil.jsonGetBool(process_client_json, "slave")){
							return process_client_json;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Always inserts at the document end, so each refresh's text lands after what is already
		 * shown.
		 */
		private void appendText(ASTextPane tp, String text, Style st){
			Document doc = tp.getDocument();
	         try
	         {
	            doc.insertString(doc.getLength(), text, st);
	         } catch (BadLocationException e){
	        	 ASCommon.warning(e);
	         }
		}
		
		@SuppressWarnings("unchecked")
		private void refresh() {
			ASCommon.info("ASShowProcessLogDialog::refresh() try_num: "+viewed_try+", reload: "+reload);
			// reload is consumed here, so the local copy decides later whether the try history is
			// rebuilt.
			boolean reload_effective=false;
			if(reload){
				reload_effective=true;
				pos_slave=pos_master=-1;
				reload=false;
				// The panes are cleared on the event thread. That clearing is queued ahead of the
				// append that this same call queues later, so fresh text is not wiped.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Clear content
						if(cb_master_log.isSelected() && ta_master!=null){
							ta_master.setText("");
						}
						if(cb_slave_log.isSelected() && ta_slave!=null){
							ta_slave.setText("");
						}
					}
				});
			}
			String message = null;
			try {
				JSONObject evt_data = new JSONObject(); 
				evt_data.put("uri", uri);
				evt_data.put("try", viewed_try);
				if(cb_service.isSelected()){
					evt_data.put("service", true); 
				}
				if(cb_master_log.isSelected() && !master_expired){
					evt_data.put("master", true);
					// A position is sent only once one is known (0 or more); otherwise the server
					// sends the full text.
					if(-1 < pos_master){ 
						evt_data.put("pos_master", pos_master);
					}
				}
				if(cb_slave_log.isSelected() && !slave_expired){
					evt_data.put("slave", true);
					if(-1 < pos_slave){ 
						evt_data.put("pos_slave", pos_slave);
					}
				} 
				JSONObject get_log_response = ASCommon.eventGET("job/process_log", evt_data, jid); 
				ASCommon.debug("get_log_response: "+get_log_response);
				// A reply that carries a "message" key is treated as an error, and that message is
				// shown.
				if (get_log_response != null && !get_log_response.containsKey("message")) {
					if(get_log_response.containsKey("try")){
						viewed_try = ASUtil.jsonGetInt(get_log_response, "try");;
					}
					// The title shows the try one-based: try 0 appears as "try 1".
					setTitle(base_title+", try "+(viewed_try+1));
					process=null;
					master_expired = ASUtil.jsonGetBool(get_log_response, "master_expired");
					slave_expired = ASUtil.jsonGetBool(get_log_response, "slave_expired");
					if(get_log_response.containsKey("process")){
						process = ASUtil.jsonGetJSON(get_log_response, "process"); 
					}
					// The history combo is rebuilt only on a reload, not on every incremental
					// append.
					if(get_log_response.containsKey("process_history") && reload_effective){
						is_building_history=true;
						cb_tries.removeAllItems();
						int sel_idx = -1;
						JSONObject process_history = (JSONObject)get_log_response.get("process_history");
						// Keys are parsed to integers before sorting so that the order is numeric:
						// "10" follows "9" rather than "1".
						ArrayList<Integer> try_keys = new ArrayList<Integer>();
						{
							Iterator<String> iterator = process_history.keySet().iterator();
							while (iterator.hasNext()) {
								try_keys.add(Integer.parseInt(iterator.next()));
							}
							Collections.sort(try_keys); 
						}
						int idx;
						for(idx=0; idx<try_keys.size(); idx++){
							String key = ""+try_keys.get(idx);
							JSONObject d = (JSONObject)process_history.get(key);
							int n = Integer.parseInt(key);
							ASUtil.jsonGetString(d, "pid");
							String hostname = ASUtil.jsonGetString(d, "hostname");
							// The label must keep "Attempt #<n+1>" as its second space-separated
							// word, because getSelectedTry parses the try back from it.
							cb_tries.addItem("Attempt #"+(n+1)+" @ "+ASUtil.jsonGetDate(d, "date")+(hostname==null ? "" : "@ "+hostname));
							if(n==viewed_try){
								sel_idx=idx;
							}
						}
						// When the try is still unknown, the newest attempt (the last item) is
						// selected. If no item matches viewed_try, sel_idx stays -1 and nothing is
						// selected.
						if(viewed_try==-1){
							sel_idx=idx-1;
						} 
						cb_tries.setSelectedIndex(sel_idx);
						b_prev.setEnabled(sel_idx>0);
						b_next.setEnabled(sel_idx<cb_tries.getItemCount()-1);
						is_building_history=false;
					}
					// Update logs
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							boolean did_create_pane = false;
							if(cb_master_log.isSelected()){
								// The pane is built on first use and again after unchecking
								// "Client log" nulls ta_master.
								if(ta_master==null){
									JSONObject process_client_json=null; 
									if(process!=null){
										process_client_json = get_process_client(true);
									}
									ASPanel p = new ASPanel(new GridBagLayout());
									GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
									c.gridwidth=GridBagConstraints.REMAINDER; 
									c.weightx = 100;
						
				    				ASPanel p_master_location = new ASPanel(new GridBagLayout());
									GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
									c2.gridheight=GridBagConstraints.REMAINDER; 
				    				p_master_location.add(new ASLabel("Hostname:"), c2);
									p_master_location.add(l_master_client=new ASLabel(process_client_json!=null ? ASUtil.jsonGetString(process_client_json, "code") : ""), c2);
			    					ASGUI.setComponentFont(l_master_client,null,Font.BOLD,1);
				    				p_master_location.add(new ASLabel("@ IP "), c2);
									p_master_location.add(l_master_ip=new ASLabel(process_client_json!=null ? ASUtil.jsonGetString(process_client_json, "ip") : ""), c2);
									ASGUI.setComponentFont(l_master_ip,null,Font.BOLD,1);
		    						p_master_location.add(b_master_location = new ASButton("(LAN/VPN)"), c2); 
			    					// Clicks go to the dialog's actionPerformed, which reads the
			    					// coordinates back out of this button's text.
			    					b_master_location.addActionListener(getShowProcessDialog());
				    				b_master_location.setTransparentBackground(true);
				    				b_master_location.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_TEXT));
				    				b_master_location.setEnabled(false);
				    				if(process_client_json!=null){ 
										JSONObject location = ASUtil.jsonGetJSON(process_client_json, "location");
										// The "Near city, country (lat,lon)" text is written only
										// when the location has a non-empty city. The map handler
										// depends on the parentheses and the comma.
										if(location!=null && ASUtil.jsonGetString(location,"city","").length()>0){
						    				try{
						    					b_master_location.setText("Near "+
					    							ASUtil.jsonGetString(location, "city")+", "+
				    								ASUtil.jsonGetString(location, "country")+" ("+
			    									ASUtil.jsonGetString(location, "latitude")+","+
		    										ASUtil.jsonGetString(location, "longitude")+")"
					    						); 
						    				}catch(Exception e){
											ASCommon.warning(e);
						    				}
				    						// The tooltip lists every location key and value as
				    						// HTML lines.
				    						String s = "<html>";
				    						Iterator<String> iterator = location.keySet().iterator();
				    						while (iterator.hasNext()) {
				    							String key = iterator.next();
				    							s+=key+": "+location.get(key)+"<br>";
				    						}
				    						b_master_location.setToolTipText(s+"</html>");
						    				b_master_location.setEnabled(true);
										}
									}
				    				c2.weightx=100;
				    				// The empty label takes the spare width, pushing the copy
				    				// button to the right edge.
				    				p_master_location.add(new ASLabel(""), c2);
				    				c2.gridwidth=GridBagConstraints.REMAINDER; 
				    				c2.weightx=1;
		    						p_master_location.add(b_copy_clipboard_master = new ASButton("Copy to clipboard", ASGUI.getMatIcon("content_copy")), c2); 
		    						b_copy_clipboard_master.setTransparentBackground(true);
		    						// Handled by the refresher's actionPerformed, not the
		    						// dialog's.
		    						b_copy_clipboard_master.addActionListener(me);
				    				p.add(p_master_location, c);
				    					
									ta_master = new ASTextPane();
									ta_master.setOpaque(true);
									ta_master.setBackground(Color.GRAY);
									ta_master.setMargin(new Insets(2, 5, 2, 5));
									ta_master.setEditable(false);
									st_master_info = ta_master.addStyle("info", null);
									StyleConstants.setForeground(st_master_info, Color.BLACK);
									StyleConstants.setFontFamily(st_master_info, ASGUI.getFontName(1));
									StyleConstants.setFontSize(st_master_info, ASGUI.scale(10));
									appendText(ta_master, ASUtil.jsonGetString(get_log_response, "text_master"), st_master_info);
									sp_ta_master = new ASScrollPane(ta_master, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true); 
									// Starts scrolled to the bottom, where the newest output is.
									sp_ta_master.getVerticalScrollBar().setValue(sp_ta_master.getVerticalScrollBar().getMaximum());
									// Grabbing the scrollbar turns auto-scroll off so the user's
									// position is kept.
									sp_ta_master.getVerticalScrollBar().addMouseListener(new MouseAdapter() { 
										@Override
										public void mousePressed(MouseEvent e) {
											cb_scroll.setSelected(false);
										}
									}); 
									c.weighty = 100;
									c.gridheight=GridBagConstraints.REMAINDER; 
									p.add(sp_ta_master, c);
									sp.setLeftComponent(p);
									sp_ta_master.getViewport().getView().addMouseListener(new MouseAdapter() { 
										@Override
										public void mousePressed(MouseEvent e) {
											cb_scroll.setSelected(false);
										}
									});
									did_create_pane=true;
								}else{
									String text_master = ASUtil.jsonGetString(get_log_response, "text_master");
									appendText(ta_master, text_master, st_master_info);
									// Jumps to the bottom only when text was actually appended and
									// Scroll is still ticked.
									if(text_master!=null && text_master.length()>0 && cb_scroll.isSelected()){
										sp_ta_master.getVerticalScrollBar().setValue(sp_ta_master.getVerticalScrollBar().getMaximum());
									}
								}
								// If the reply has no position, 0 is stored, and the next request
								// sends pos_master 0 instead of omitting it.
								pos_master = get_log_response.containsKey("pos_master") ? ASUtil.jsonGetInt(get_log_response, "pos_master") : 0;
							}
							if(cb_slave_log.isSelected()){
								// Mirrors the client pane build above, for the server log placed
								// in the right side of the split.
								if(ta_slave==null){
									JSONObject process_client_json = null;
									if(process!=null){
										process_client_json = get_process_client(false);
									}
									ASPanel p = new ASPanel(new GridBagLayout());
									GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
									c.gridwidth=GridBagConstraints.REMAINDER; 
									c.weightx = 100;
				    				ASPanel p_slave_location = new ASPanel(new GridBagLayout());
									GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
									c2.gridheight=GridBagConstraints.REMAINDER; 
				    				p_slave_location.add(new ASLabel("Hostname:"), c2);
									p_slave_location.add(l_slave_client=new ASLabel(process_client_json!=null ? ASUtil.jsonGetString(process_client_json, "code") : ""), c2);
			    					ASGUI.setComponentFont(l_slave_client,null,Font.BOLD,1);
				    				p_slave_location.add(new ASLabel("@ IP"), c2);
									p_slave_location.add(l_slave_ip=new ASLabel(process_client_json!=null ? ASUtil.jsonGetString(process_client_json, "ip") : ""), c2);
									ASGUI.setComponentFont(l_slave_ip,null,Font.BOLD,1);
				    				p_slave_location.add(b_slave_location = new ASButton("(LAN/VPN)"), c2); 
				    				b_slave_location.addActionListener(getShowProcessDialog());
				    				b_slave_location.setTransparentBackground(true);
				    				b_slave_location.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_TEXT));
				    				b_slave_location.setEnabled(false);
				    				if(process_client_json!=null){ 
				    					JSONObject location = ASUtil.jsonGetJSON(process_client_json, "location");
				    					if(location!=null && ASUtil.jsonGetString(location,"city","").length()>0){
											b_slave_location.setText("Near "+
												ASUtil.jsonGetString(location, "city")+", "+
												ASUtil.jsonGetString(location, "country")+" ("+
												ASUtil.jsonGetString(location, "latitude")+","+
												ASUtil.jsonGetString(location, "longitude")+")"
											);
					    					String s = "<html>";
					    					Iterator<String> iterator= location.keySet().iterator();
					    					while (iterator.hasNext()) {
					    						String key = iterator.next();
					    						s+=key+": "+location.get(key)+"<br>";
					    					}
					    					b_slave_location.setToolTipText(s+"</html>");
					    					b_slave_location.setEnabled(false);
				    					}
				    				}
				    				c2.weightx = 100;
				    				p_slave_location.add(new ASLabel(""), c2);
				    				c2.gridwidth=GridBagConstraints.REMAINDER; 
				    				c2.weightx = 1;
		    						p_slave_location.add(b_copy_clipboard_slave = new ASButton("Copy to clipboard", ASGUI.getMatIcon("content_copy")), c2); 
		    						b_copy_clipboard_slave.setTransparentBackground(true);
		    						b_copy_clipboard_slave.addActionListener(me);
				    				p.add(p_slave_location, c);
				    					
									ta_slave = new ASTextPane();
									ta_slave.setOpaque(true);
									ta_slave.setBackground(Color.GRAY);
									ta_slave.setForeground(Color.BLACK);
									ASGUI.setComponentFont(ta_slave, 1, 0, 11);
									ta_slave.setMargin(new Insets(2, 5, 2, 5));
									ta_slave.setEditable(false);
									st_slave_info = ta_slave.addStyle("info", null);
									StyleConstants.setForeground(st_slave_info, Color.BLACK);
									StyleConstants.setFontFamily(st_slave_info, ASGUI.getFontName(1));
									StyleConstants.setFontSize(st_slave_info, ASGUI.scale(10));
									appendText(ta_slave, ASUtil.jsonGetString(get_log_response, "text_slave"), st_slave_info);
									sp_ta_slave = new ASScrollPane(ta_slave, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, true); 
									sp_ta_slave.getVerticalScrollBar().addMouseListener(new MouseAdapter() { 
										@Override
										public void mousePressed(MouseEvent e) {
											cb_scroll.setSelected(false);
										}
									}); 
									sp_ta_slave.getViewport().getView().addMouseListener(new MouseAdapter() { 
										@Override
										public void mousePressed(MouseEvent e) {
											ASCommon.debug("ASShowProcessLogDialog::sp_ta_slave::mousePressed()");
											cb_scroll.setSelected(false);
										}
									});
									sp_ta_slave.getVerticalScrollBar().setValue(sp_ta_slave.getVerticalScrollBar().getMaximum());
									c.weighty = 100;
									c.gridheight=GridBagConstraints.REMAINDER; 
									p.add(sp_ta_slave, c);
									sp.setRightComponent(p);
									did_create_pane=true;
								}else{
									String text_slave = ASUtil.jsonGetString(get_log_response, "text_slave");
									appendText(ta_slave, text_slave, st_slave_info);
									if(text_slave!=null && text_slave.length()>0 && cb_scroll.isSelected()){
										sp_ta_slave.getVerticalScrollBar().setValue(sp_ta_slave.getVerticalScrollBar().getMaximum());
									}
								}
								// Same fallback to 0 as pos_master.
								pos_slave = get_log_response.containsKey("pos_slave") ? ASUtil.jsonGetInt(get_log_response, "pos_slave") : 0;
							}
							// Layout is redone only when a pane was added, and the divider is
							// centred once both panes exist.
							if(did_create_pane){
						        sp.invalidate();
						        sp.repaint();
						        if(ta_master!=null && ta_slave!=null){
							        sp.setDividerLocation(0.5);
						        }
							}
						}
					});
				} else {
					message = "Could not load logs from ixtaro!" +
							(get_log_response != null ? " Details: " + get_log_response.get("message") : "");
				}
			} catch (Exception e) {
				ASCommon.warning(e);
				message = ""+e;
			}
			// Any failure closes the dialog, and the hidden dialog makes run() leave its loop on
			// the next pass.
			if (message != null) {
				final String message_ = message;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), message_, "Load process logs", JOptionPane.WARNING_MESSAGE);
					}
				});
				setVisible(false);
				dispose();
				return;
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				String text=null;
				if(e.getSource()==b_copy_clipboard_master){
					if(cb_master_log.isSelected()){
						text = ta_master.getDocument().getText(0, ta_master.getDocument().getLength());
					}
				}else if(e.getSource()==b_copy_clipboard_slave){
					if(cb_slave_log.isSelected()){
						text = ta_slave.getDocument().getText(0, ta_slave.getDocument().getLength());
					}
				}
				if(text!=null){
					ASUtil.copyToClipboard(text);
					l_notification.showNotification(ASLogRecord.INFO,"Copied "+ASUtil.strFileSize(text.length())+" text to clipboard.");
				}
			} catch (Exception e1) {
				ASCommon.warning(e1);
			}
		}
	}
	
	/**
	 * enable_server_logs decides whether the "Server log" checkbox is shown. A null service hides
	 * the service-log checkbox, and "true" pre-ticks it.
	 */
	public ASShowProcessLogDialog(String title, String jid, String uri, String service, boolean enable_server_logs) {
		super(ASWindow.getWindow(), title);
		// Registers this dialog as the current one; a refresher whose dialog is no longer _spld
		// exits.
		this._spld=this;
		this.base_title = title;
		this.enable_server_logs = enable_server_logs; 
		this.jid = jid;
		this.uri = uri;
		// -1 lets the first fetch show the server's default try.
		this.viewed_try=-1;
		this.is_building_history=false;
		this.pos_slave=this.pos_master=-1;

		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Clearing _spld on close is what ends the refresher loop.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				_spld = null;
			}
		});

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		
		c.gridwidth=GridBagConstraints.REMAINDER; 
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c); 
		// Escape on the content pane disposes the dialog through keyPressed.
		getContentPane().addKeyListener(this);
		{
			l_notification = new ASNotificationPanel(p_content);
			l_notification.setVisible(false);
			p_content.add(l_notification, c);
		}
		
		{
			JPanel p;
			p_content.add(p=createToolbar(service), c);
		}

		{
			// The split pane alone gets vertical weight, so it takes the height that the toolbar
			// and footer leave.
			c.weighty = 100;
			sp = new ASSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			p_content.add(sp, c);
		}
		
		{
			// Footer
			JPanel p_footer = new ASPanel(new GridBagLayout());
			GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
			c2.insets = new Insets(1, 2, 1, 2);
			c2.gridheight=GridBagConstraints.REMAINDER; 
			
			b_close = new ASButton("Close", ASGUI.COLOR_CANCEL); 
			ASGUI.setComponentDimensions(b_close, 100, 26);
			b_close.addActionListener(this);
			p_footer.add(b_close, c2);
			
			p_footer.add(b_prev = new ASButton(ASGUI.getMatIcon("chevron_left")), c2);
			b_prev.setToolTipText("Load process logs from previous try.");
			b_prev.addActionListener(this);
			b_prev.setTransparentBackground(true);
			b_prev.setEnabled(false);
			c2.weightx=100;
			p_footer.add(cb_tries = new ASComboBox(), c2);
			// Selecting an attempt goes through itemStateChanged, which reloads that try.
			cb_tries.addItemListener(this);
			ASGUI.setComponentDimensions(cb_tries, 300, 18);
			c2.weightx=1;
			p_footer.add(b_next = new ASButton(ASGUI.getMatIcon("chevron_right")), c2);
			b_next.setToolTipText("Load process logs from next try.");
			b_next.addActionListener(this);
			b_next.setTransparentBackground(true);
			b_next.setEnabled(false);
			
			c2.weightx=1;
			cb_auto_refresh = new ASCheckBox("Refresh", true);
			cb_auto_refresh.setToolTipText("Auto refresh logs - download and append new text as it outputs.");
			p_footer.add(cb_auto_refresh, c2);
			cb_scroll = new ASCheckBox("Scroll", true);
			cb_scroll.setToolTipText("Automatically scroll to bottom as new log text is appended.");
			p_footer.add(cb_scroll, c2);
			b_reload = new ASButton("Reload", ASGUI.getMatIcon("refresh")); 
			b_reload.setBackground(ASGUI.COLOR_OK); 
			ASGUI.setComponentDimensions(b_reload, 100, 26);
			b_reload.addActionListener(this);
			p_footer.add(b_reload, c2);
			
			// The footer is the last row; its small weighty keeps it from competing with the split
			// pane.
			c.gridheight=GridBagConstraints.REMAINDER; 
			c.gridwidth=GridBagConstraints.REMAINDER; 
			c.weightx = 100;
			c.weighty = 1;
			c.insets = new Insets(2, 5, 2, 5);
			p_content.add(p_footer, c);

		}

		final Image image = ASGUI.getMatIcon("subject").getImage(); 
		setIconImage(image);
		
		// Each resize re-centres the divider, but only once both log panes have been built.
		addComponentListener(new ComponentAdapter() {  
			public void componentResized(ComponentEvent e) { 
				// If both log panes have been created; split evenly
				if(sp_ta_master!=null && sp_ta_slave!=null && sp!=null){
					sp.setDividerLocation(0.5);
				}
		    }  
		});
		
		// run() stops as soon as it finds the dialog not visible, so the start is queued on the
		// event queue behind the current work and not run directly here.
		t = new ASShowProcessLogDialogRefresher(this);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(ASCommon.isDEBUG()){
					ASCommon.debug("ASShowProcessLogDialog::Spawning log worker background thread...");
				}
				t.start();
			}
		});

		placeAndShow(1000, 800, true);
	}

	/**
	 * The "Client log" checkbox is ticked by default. "Server log" starts unticked and is visible
	 * only when server logs are enabled.
	 */
	private JPanel createToolbar(String service) {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight=GridBagConstraints.REMAINDER;
		
		p.add(cb_master_log = new ASCheckBox("Client log", true), c);
		cb_master_log.addActionListener(this);
		p.add(cb_slave_log = new ASCheckBox("Server log", false), c);
		cb_slave_log.addActionListener(this);
		cb_slave_log.setVisible(enable_server_logs);
		if(service!=null){
			p.add(new ASLabel(ASGUI.getMatIcon("build")), c);
		}
		p.add(cb_service = new ASCheckBox("View service logs", service!=null && service.equals("true")), c);
		cb_service.setVisible(service!=null);
		cb_service.setEnabled(service!=null);
		cb_service.addActionListener(this);
		 
		c.weightx=100;
		ASLabel l;
		p.add(new JLabel(""), c);
		c.weightx=1;
		// Each link label opens a page under the support URL when pressed.
		p.add(l = new ASLabel("<html><a style='color: e0e0ff;' href='#'>ixtaro warning codes explained</a></html>"), c);
		l.addMouseListener(new MouseAdapter() { 
			@Override
			public void mousePressed(MouseEvent e) {
				ASUtil.openURL(ASCommon.SUPPORT_URL+"/warnings");
			}
		});
		c.gridwidth=GridBagConstraints.REMAINDER;
		p.add(l = new ASLabel("<html><a style='color: e0e0ff;' href='#'>ixtaro error codes explained</a></html>"), c);
		l.addMouseListener(new MouseAdapter() { 
			@Override
			public void mousePressed(MouseEvent e) {
				ASUtil.openURL(ASCommon.SUPPORT_URL+"/errors");
			}
		});
		return p;
	}
 
	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	/**
	 * Parses the selected label's second word: "Attempt #3 @ ..." splits to "#3", giving try 2. It
	 * returns -1 when nothing is selected or the word lacks "#".
	 */
	private int getSelectedTry() {
		int result = -1;
		String s = (String)cb_tries.getSelectedItem();
		if(s!=null && s.length()>0){
			String[] parts = s.split(" ");
			if ( 1 < parts.length && parts[1].startsWith("#") ) {
				result = Integer.parseInt(parts[1].substring(1))-1;
			}
		}
		ASCommon.debug("getSelectedTryNum() result: "+result);
		return result; 
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		ASCommon.debug("ASShowProcessLogDialog::itemStateChanged("+e+") is_building_history:"+is_building_history);
		if(e.getSource()==cb_tries && !is_building_history){
			int n = getSelectedTry();
			if(n!=viewed_try){
				viewed_try=n;
				slave_expired=master_expired=false;
				t.trigRefresh(true);
			}
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dispose();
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
		ASCommon.debug("ASShowProcessLogDialog::actionPerformed(..) this.try_num:"+viewed_try);
		try{
			if(e.getSource()==cb_master_log){
				if(cb_master_log.isSelected()){
					// Refreshes without a reload. pos_master is -1 here, so the rebuilt pane gets
					// the whole client log.
					t.trigRefresh(false);
					cb_slave_log.setEnabled(true); 
				}else{
					sp.setLeftComponent(null);
					pos_master = -1;
					// Nulling the pane makes the next refresh build a fresh one. Disabling the
					// other checkbox keeps at least one log ticked.
					ta_master = null;
					sp_ta_master= null;
					cb_slave_log.setEnabled(false);
				}
			}else if(e.getSource()==cb_slave_log){
				if(cb_slave_log.isSelected()){
					t.trigRefresh(false);
					cb_master_log.setEnabled(true);
				}else{
					sp.setRightComponent(null);
					pos_slave = -1;
					ta_slave = null;
					sp_ta_slave= null;
					cb_master_log.setEnabled(false);
				}
			}else if(e.getSource()==b_prev){
				// Previous item in combobox
				if(0<cb_tries.getSelectedIndex()){
					cb_tries.setSelectedIndex(cb_tries.getSelectedIndex()-1);
				}
			}else if(e.getSource()==b_next){
				// Next item in combobox
				if(getSelectedTry()<cb_tries.getItemCount()){
					cb_tries.setSelectedIndex(cb_tries.getSelectedIndex()+1);
				}
			}else if(e.getSource()==b_reload || e.getSource()==cb_service){
				// Reload thread
				b_reload.execute(new Runnable() { 
					public void run() { 
						viewed_try=-1;
						t.trigRefresh(true);
					}
				});
			}else if(e.getSource()==b_master_location){

				// Reads "lat,lon" from between the parentheses of the button text. For example,
				// "Near A, B (12.5,-3.25)" gives latitude "12.5" and longitude "-3.25", which are
				// opened in a map lookup.
				int idx_par_start = b_master_location.getText().indexOf("(");
				if(-1<idx_par_start){
					int idx_comma = b_master_location.getText().indexOf(",", idx_par_start);
					int idx_par_end = b_master_location.getText().indexOf(")", idx_comma);
					String latitude = b_master_location.getText().substring(idx_par_start+1, idx_comma);
					String longitude = b_master_location.getText().substring(idx_comma+1, idx_par_end);
					ASUtil.openURL("https://maps.google.com/?q="+latitude+","+longitude+"&ll="+latitude+","+longitude+"&z=5");
				}
			}else{
				setVisible(false);
				dispose();
			}
		}catch(Exception ex){
			ASCommon.warning(ex);
		}
	}

	/**
	 * Gives the anonymous Runnables in refresh a reference to the dialog, since "this" there is
	 * the Runnable.
	 */
	public ASShowProcessLogDialog getShowProcessDialog() {
		return this;
	}

	/**
	 * The one dialog that is currently open; refreshers compare themselves against it to know when
	 * to exit.
	 */
	private static ASShowProcessLogDialog _spld;
}
