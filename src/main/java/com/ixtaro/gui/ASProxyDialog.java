/*
 * A modal dialog for editing the SOCKS proxy address and port kept in proxy_settings.json under
 * the configuration directory. The constructor reads that file, if it exists, to prefill the two
 * text fields. It also shows a warning when a user code is set, and a note when the environment
 * already supplies a SOCKS proxy. On Save, an empty address deletes the file; otherwise the
 * address and an optional integer port are written back as JSON.
 * ASCommon.getSOCKSProxyInetAddr(true) is then called and the dialog closes.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ASProxyDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = -2981471019558254277L;
	ASNotificationPanel l_notification;
	JTextField tf_addr, tf_port;
	ASButton b_ok, b_cancel;

	public ASProxyDialog() {
		super(ASWindow.getWindow(), "Setup SOCKS proxy");
		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;


		wd = ASWindowDecoration.apply(this, p_content, c);

		p_content.addKeyListener(this);

		l_notification = new ASNotificationPanel(p_content);
		ASGUI.setComponentDimensions(l_notification, 450, 20);
		p_content.add(l_notification, c);

		// The connectivity warning appears only when a user code is present.
		if (ASCommon.getUserCode() != null) {
			l_notification.showNotification(ASLogRecord.WARNING, "Ixtaro might loose network connectivity upon these changes!");
		}


		// Empty defaults leave both fields blank when the file is missing or fails to parse,
		// because parsing happens before either value is assigned.
		String conf_addr = ""; 
		String conf_port = ""; 
		File f_proxy_settings = new File(ASCommon.getConfDir() + File.separator + "proxy_settings.json");
		if(f_proxy_settings.exists()) {
			try {
				JSONObject d = (JSONObject)new JSONParser().parse( ASUtil.readWriteFile(f_proxy_settings.getAbsolutePath()));
				conf_addr = ASUtil.jsonGetString(d, "address");
				// Port is read only when the key exists, so a file holding just an address leaves
				// the port field blank; an int such as 1080 becomes the text "1080".
				if(d.containsKey("port")){
					conf_port = ""+ASUtil.jsonGetInt(d, "port");
				}
			} catch (ParseException e) {
				ASCommon.warning("Could not parse proxy envs stored @ '"+f_proxy_settings.getAbsolutePath()+"'! Details: "+e.toString());
			}
		}

		c.insets = new Insets(14, 10, 4, 10);
		p_content.add(
				ASGUI.createFormPanel(
						"Address:", tf_addr = new ASTextField(conf_addr), 450
						), c
				);
		c.insets = new Insets(4, 10, 4, 10);
		p_content.add(
				ASGUI.createFormPanel(
						"Port:", tf_port = new ASTextField(conf_port), 450
						), c
				);

		// These labels only inform the user; the entered values are still saved as usual.
		String proxy_type = ASCommon.getProxyEnvironmentType();
		if(proxy_type != null && proxy_type.equalsIgnoreCase("socks")) {
			add(new ASLabel("Configuration supplied with environment variables, will OVERRIDE your entry above:"), c);
			add(new ASLabel("   IXTARO_PROXY="+System.getenv("IXTARO_PROXY")), c);
		}
		
		// A filler label with weight 100 takes up the spare vertical space and pushes the buttons
		// to the bottom; weighty is reset so later rows stay compact.
		c.weighty = 100;
		p_content.add(new ASLabel(), c);
		c.weighty = 1;


		JPanel p_buttons = new ASPanel();

		b_ok = new ASButton("Save");
		b_ok.setBackground(ASGUI.COLOR_IXTARO_NEW_BG);
		ASGUI.setComponentDimensions(b_ok, 200, 26);
		b_ok.addActionListener(this);

		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_cancel, 200, 26);
		b_cancel.addActionListener(this);

		// On macOS Cancel is placed before Save; elsewhere Save comes first.
		if(ASUtil.isMac()){
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		} else {
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}

		// Setting REMAINDER in both directions makes the button panel the last row and column of
		// the grid.
		c.gridheight = c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 1;
		c.insets = new Insets(2, 5, 2, 5);
		p_content.add(p_buttons, c);

		setIconImage(ASGUI.getMatIcon("subject").getImage());

		placeAndShow(600, 230, true);

	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	protected void processWindowEvent(final WindowEvent e) {
		super.processWindowEvent(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The listener is registered on the content panel, so Escape closes the dialog only while
		// that panel has keyboard focus.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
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
		try {
			if(e.getSource()== b_ok){
				b_ok.execute(new Runnable() {
					@Override
					public void run() {
						File f_proxy_settings = new File(ASCommon.getConfDir() + File.separator + "proxy_settings.json");
						// An empty address clears the settings whatever the port field holds; the
						// notification appears only if a file was actually deleted.
						if(tf_addr.getText().length() == 0)	{
							if(f_proxy_settings.exists()){
								f_proxy_settings.delete();
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING, "Cleared SOCKS proxy settings!");
							}
						} else {
							JSONObject d = new JSONObject();  
							d.put("address", tf_addr.getText());
							String port = tf_port.getText();
							// An empty port is left out of the JSON. A value such as "abc" shows
							// an error and returns before anything is written, so the dialog stays
							// open for correction.
							if( port.length() > 0){
								try {
									d.put("port", Integer.parseInt(port));
								} catch (Exception e){
									ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Port is not a integer!", "Login", JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
							ASUtil.readWriteFile(f_proxy_settings.getAbsolutePath(), d.toJSONString());
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Stored SOCKS proxy settings!");
						}
						// This runs only after the file has been written or deleted, so it sees
						// the new on-disk state before the dialog closes.
						ASCommon.getSOCKSProxyInetAddr(true);
						ASProxyDialog.this.setVisible(false);
						ASProxyDialog.this.dispose();
					}
				});
			} else 	if(e.getSource()== b_cancel){
				this.setVisible(false);
				this.dispose();
			}
		} catch(Exception ex){
			ASCommon.warning(ex);
		}
	}

}
