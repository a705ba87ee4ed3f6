/*
 * Puts an icon in the system tray and shows a Swing popup menu for it. The menu is hosted in an
 * undecorated, always-on-top dialog. A left click opens the main window; other presses show the
 * menu. Each time it is shown, buildMenu rebuilds it: live transfer and render metrics, client
 * enable/disable actions, per-user client submenus, update check and exit. While the menu is open,
 * a background thread refreshes the metrics every two seconds. create() installs the icon and
 * registers it as the worker's tray callback and as ASGUI._tray, which showJPopupMenu uses to
 * rebuild the menu.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.client.ASClientStatusChangeDialog;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.worker.ASTrayCallBack;
import com.ixtaro.worker.ASWorker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.json.simple.JSONObject;

public class ASTrayIcon extends TrayIcon implements ASTrayCallBack {


	private ASPopupMenu menu;
	/**
	 * TrayIcon only accepts an AWT PopupMenu, so the Swing menu is shown inside this shared,
	 * static host dialog.
	 */
	static private JDialog dialog = new JDialog((Frame) null);

	/**
	 * buildMenu sets this from getJPopupMenu, so it is the same object as menu. The refresh thread
	 * polls it to know when to stop.
	 */
	private ASPopupMenu popup;

	/**
	 * These three are created by buildMenu and stay null until then, so updateTrayMetrics must not
	 * run before the first build.
	 */
	private ASMenuItem downloadSpeedItem;
	private ASMenuItem uploadSpeedItem;
	private ASMenuItem computesItem;

	/**
	 * Non-null while a refresh loop is running; buildMenu starts a new loop only when this is
	 * null.
	 */
	private Thread udpateThread = null;

	static {
		// Borderless host window for the popup menu
		dialog.setUndecorated(true);

		// Keep the host window above other windows
		dialog.setAlwaysOnTop(true);
	}

	public ASTrayIcon(Image image, String tooltip) {
		super(image, tooltip);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {

				// Handles platforms where the press itself is the popup trigger.
				if (e.isPopupTrigger()) {
					showJPopupMenu(e);
				}

				// A press with any button other than the left one also shows the menu here.
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Left click opens the main window
					ASWindow.showWindow();
				}
				else {
					// Any other button shows the menu
					showJPopupMenu(e);					
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
	
			}
		});
	}

	protected void showJPopupMenu(MouseEvent e) {
		ASCommon.debug("showJPopupMenu("+e+")");
		// Nothing is shown until a menu has been set. The menu is rebuilt first, so its preferred
		// height matches the current items. Subtracting that height puts the menu above the
		// pointer. For example, a press at y=1060 with a 300-pixel menu places it at y=760. The
		// event coordinates are used as screen coordinates.
		if (this.menu!=null) {
			ASGUI._tray.buildMenu();
			Dimension size = menu.getPreferredSize();
			showJPopupMenu( e.getX(), e.getY() - size.height);			
		}
	}
	
	public ASPopupMenu getJPopupMenu() {
		return this.menu;
	}
	
	public void setJPopupMenu(ASPopupMenu menu) {
		ASCommon.debug("setJPopupMenu("+menu+")");
		// Moves the hide listener from the old menu to the new one, so only the current menu
		// closes the host dialog; the argument must not be null.
		if (this.menu!=null) {
			this.menu.removePopupMenuListener(this.popupListener);	
		}
		this.menu = menu;
		menu.addPopupMenuListener(this.popupListener);	
	}


	protected void showJPopupMenu(int x, int y) {
		// With a scale of 1.0 the coordinates pass through unchanged.
		double scale = 1.0;
		ASCommon.info("Showing tray popup @ coords: "+x+","+y);
		dialog.setLocation((int)(x/scale), (int)(y/scale));
		// The host dialog must be visible before the menu is shown at its content pane's origin,
		// so the menu's top-left corner lands at (x, y).
		dialog.setVisible(true);
		menu.show(dialog.getContentPane(), 0, 0);
		dialog.toFront();
	}
	
	/**
	 * Hides the host dialog whenever the menu closes or is cancelled, so the invisible host window
	 * does not stay on top.
	 */
	private final PopupMenuListener popupListener = new PopupMenuListener() {
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
		
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			dialog.setVisible(false);
		}
		
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			dialog.setVisible(false);
		}
	};

  /**
   * Re-checks the system theme on every call, so items built after a theme change get matching
   * colors.
   */
  private void styleMenuItem(JMenuItem item) {
    boolean isDarkTheme = ASGUI.isSystemDarkTheme();
  	
  	if (isDarkTheme) {
  		item.setForeground(Color.WHITE);
  		item.setBackground(new Color(45, 45, 45));
  	} else {
  		item.setForeground(Color.BLACK);
  		item.setBackground(Color.WHITE);
  	}

  }

	/**
	 * Reads aggregated metrics from the worker and shows each line only for a strictly positive
	 * value; a missing key yields -1 and hides the line. For example, speed_in 1.5 gives
	 * "Download: 1.50MB/s". The result is true if any line is visible, and buildMenu uses it to
	 * decide on a separator.
	 */
	private boolean updateTrayMetrics() {
  	ASCommon.debug("updateTrayMetrics()");
  	boolean result = false;
  	JSONObject aggregated_metrics = ASWorker.getWorker().getMetrics();
  	NumberFormat formatter = new DecimalFormat("#0.00");
  	double speed_in = ASUtil.jsonGetDouble(aggregated_metrics,"speed_in",-1.0);
  	if (0.0<speed_in) {
  		downloadSpeedItem.setText("Download: "+
    		(0.0<=speed_in?formatter.format(speed_in)+"MB/s":"-"));
  		downloadSpeedItem.setVisible(true);
  		result = true;
  	} else {
  		downloadSpeedItem.setVisible(false);
  	}
  	
  	double speed_out = ASUtil.jsonGetDouble(aggregated_metrics,"speed_out",-1.0);
  	if (0.0<speed_out) {
  		uploadSpeedItem.setText("Upload: "+
    		(0.0<=speed_out?formatter.format(speed_out)+"MB/s":"-"));
  		uploadSpeedItem.setVisible(true);
  		result = true;
  	} else {
  		uploadSpeedItem.setVisible(false);
  	}  
  	
  	int computes = ASUtil.jsonGetInt(aggregated_metrics,"computes",-1);
  	if (computes>0) {
  		// Pluralises past one: 1 gives "Running 1 render job", 3 gives "Running 3 render jobs".
  		computesItem.setText("Running "+computes+" render job"+(1<computes?"s":""));
  		computesItem.setVisible(true);
  		result = true;
  	} else {
  		computesItem.setVisible(false);
  	}

  	// Needed so visibility and text changes appear while the popup is already open.
  	popup.invalidate();
  	popup.repaint();
  	
  	return result;
	}

	public void buildMenu() {
  	ASCommon.debug("ASTrayIcon::buildMenu()");

  	popup = getJPopupMenu();
  	// The menu is rebuilt from scratch on every call, and the metric fields are replaced with the
  	// new items.
  	popup.removeAll();

  	boolean isDarkTheme = ASGUI.isSystemDarkTheme();

  	if (isDarkTheme) {
  		popup.setBackground(new Color(45, 45, 45));
  		popup.setBorder(BorderFactory.createLineBorder(new Color(70, 70, 70)));
  	} else {
  		popup.setBackground(Color.WHITE);
  		popup.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
  	}

  	Color iconColor = isDarkTheme ? Color.WHITE : Color.BLACK;
  	ASMenuItem openAppItem = new ASMenuItem("Open app", ASGUI.getMatIcon("web_asset", iconColor));
  	openAppItem.addActionListener(new ActionListener() {
  			@Override
				public void actionPerformed(ActionEvent e) {
  				ASWindow.showWindow();
  			}
  	});
  	styleMenuItem(openAppItem);
  	popup.add(openAppItem);
  	popup.add(new ASSeparator());
  	
  	this.downloadSpeedItem = new ASMenuItem("Download: -", ASGUI.getMatIcon("keyboard_arrow_down", ASGUI.COLOR_DOWNLOAD));
  	styleMenuItem(this.downloadSpeedItem);
  	this.downloadSpeedItem.setVisible(false);
  	popup.add(this.downloadSpeedItem);
  	
  	this.uploadSpeedItem = new ASMenuItem("Upload: -", ASGUI.getMatIcon("keyboard_arrow_up", ASGUI.COLOR_UPLOAD));
  	styleMenuItem(this.uploadSpeedItem);
  	this.uploadSpeedItem.setVisible(false);
  	popup.add(this.uploadSpeedItem);

  	this.computesItem = new ASMenuItem("", ASGUI.getMatIcon("memory", ASGUI.COLOR_UPLOAD));
  	styleMenuItem(this.computesItem);
  	this.computesItem.setVisible(false);
  	popup.add(this.computesItem);
  	
  	// The separator is added only if some metric was visible at build time.
  	if (updateTrayMetrics()) {
    	popup.add(new ASSeparator());
  	}

  	
  	ASWorker.getWorker();
  	ArrayList<ASUser> users = ASWorker.getUsers();
  	ASWorker.getWorker();
  	ArrayList<ASClient> clients = ASWorker.getClients();
  	
  	ASMenuItem ixtaroItem = new ASMenuItem("ixtaro.io", ASGUI.getMatIcon("open_in_new", iconColor));
  	styleMenuItem(ixtaroItem);
  	ASGUI.setComponentFont(ixtaroItem, null, Font.BOLD,1);
  	
  	ixtaroItem.addActionListener(new ActionListener() {
  			@Override
				public void actionPerformed(ActionEvent e) {
  				ASUtil.openURL("https://ixtaro.io");
  			}
  	});
  	
  	popup.add(ixtaroItem);
  	popup.add(new ASSeparator());

		JMenu m_accounts= new JMenu("Clients");
		m_accounts.setToolTipText("File transfer clients running on this machine");
    
    styleMenuItem(m_accounts);
    if (isDarkTheme) {
    	m_accounts.getPopupMenu().setBackground(new Color(45, 45, 45));
    	m_accounts.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(70, 70, 70)));
  	} else {
    	m_accounts.getPopupMenu().setBackground(Color.WHITE);
    	m_accounts.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
  	}

    ArrayList<ASClient> disabled_clients = new ArrayList<ASClient>();
    ArrayList<ASClient> enabled_clients = new ArrayList<ASClient>();
    // Clients with a null status are logged and counted in neither list. "disabled" and
    // "disabled-offline", in any case, count as disabled; every other status counts as enabled.
    for (ASClient client : clients) {
    	if (client.status==null) {
    		ASCommon.warning("Client "+client.str()+" has no status!");
    	} else if (client.status.equalsIgnoreCase("disabled") || client.status.equalsIgnoreCase("disabled-offline")) {
    		disabled_clients.add(client);
    	} else {
    		enabled_clients.add(client);
    	}
    }
    // The counts drive the labels and enabled state. For example, two disabled clients give
    // "Enable (2)", and zero gives a greyed-out "Enable".
    ASMenuItem enableItem = new ASMenuItem("Enable"+(disabled_clients.size()>0?" ("+disabled_clients.size()+")":""), ASGUI.getMatIcon("play_arrow", iconColor));
    enableItem.addActionListener(new ActionListener() {
  			@Override
				public void actionPerformed(ActionEvent e) {
  				// Applies the status change at once, while the Schedule items open a dialog
  				// instead.
  				ASClientStatusChangeDialog.changeStatus(true);
  			}
  	});
    enableItem.setEnabled(disabled_clients.size()>0);
  	styleMenuItem(enableItem);
    popup.add(enableItem);

    ASMenuItem scheduleEnableItem = new ASMenuItem("Schedule enable", ASGUI.getMatIcon("timer", iconColor));
    scheduleEnableItem.addActionListener(new ActionListener() {
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		new ASClientStatusChangeDialog(ASWindow.getWindow(),true);
    	}
    });
    scheduleEnableItem.setEnabled(disabled_clients.size()>0);
  	styleMenuItem(scheduleEnableItem);
    popup.add(scheduleEnableItem);

    
    ASMenuItem disableItem = new ASMenuItem("Disable"+(enabled_clients.size()>0?" ("+enabled_clients.size()+")":""), ASGUI.getMatIcon("pause_circle_outline", iconColor));
    disableItem.addActionListener(new ActionListener() {
  			@Override
				public void actionPerformed(ActionEvent e) {
  				ASClientStatusChangeDialog.changeStatus(false);
  			}
  	});
    disableItem.setEnabled(enabled_clients.size()>0);
  	styleMenuItem(disableItem);
    popup.add(disableItem);

    ASMenuItem scheduleDisableItem = new ASMenuItem("Schedule disable", ASGUI.getMatIcon("timer", iconColor));
    scheduleDisableItem.addActionListener(new ActionListener() {
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		new ASClientStatusChangeDialog(ASWindow.getWindow(),false);
    	}
    });
    scheduleDisableItem.setEnabled(enabled_clients.size()>0);
    styleMenuItem(scheduleDisableItem);
    popup.add(scheduleDisableItem);
    
    // One submenu per user, listing the clients whose user ID matches case-insensitively. Each
    // entry shows workspace, type, status and the last five characters of the client ID.
    for (ASUser user : users) {
  		JMenu m_user = new JMenu(user.getCode());
  		styleMenuItem(m_user);
	    if (isDarkTheme) {
	    	m_user.getPopupMenu().setBackground(new Color(45, 45, 45));
	    	m_user.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(70, 70, 70)));
	  	} else {
	    	m_user.getPopupMenu().setBackground(Color.WHITE);
	    	m_user.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
	  	}
	    for (ASClient client : clients) {
	      if (!client.getUser().getID().equalsIgnoreCase(user.getID())) {
	      	continue;
	      }
	      ASMenuItem mi_client = new ASMenuItem(
	      		client.getWorkspace().getName()+" ("+client.strType()+","+client.status+", id:***"+client.getID().substring(client.getID().length()-5)+")",
	      		ASGUI.getMatIcon("ixtaro", iconColor));
	    	styleMenuItem(mi_client);
	      m_user.add(mi_client);
	    }
	    m_accounts.add(m_user);
    }
    popup.add(m_accounts);				
    
    
    popup.add(new ASSeparator());
   

  	ASMenuItem updateItem = new ASMenuItem("Check for updates", ASGUI.getMatIcon("system_update_alt", iconColor));
  	updateItem.addActionListener(new ActionListener() {
  		@Override
  		public void actionPerformed(ActionEvent e) {
  			new ASUpdateDialog(false);
  		}
  	});
  	styleMenuItem(updateItem);
  	
  	popup.add(updateItem);
  	popup.add(new ASSeparator());

  	ASMenuItem exitItem = new ASMenuItem("Exit", ASGUI.getMatIcon("power_settings_new", iconColor));
  	exitItem.addActionListener(new ActionListener() {
  		@Override
  		public void actionPerformed(ActionEvent e) {
  			ASWindow.exit();
  		}
  	});

  	styleMenuItem(exitItem);
  	popup.add(exitItem);


  	// Refresh metrics periodically while the popup is showing
  	if (this.udpateThread==null) {
  		this.udpateThread = new Thread(new Runnable() {
  			@Override
  			public void run() {
  				do {
  					try {
  						Thread.sleep(2000);
  					} catch (InterruptedException e) {
  						e.printStackTrace();
  					}
  					SwingUtilities.invokeLater(new Runnable() {
  						@Override
  						public void run() {
  							updateTrayMetrics();
  						}
  					});
  				} while (popup!=null && popup.isShowing());
  				udpateThread = null;
  			}
  		});
  		udpateThread.start();	
  	}
	}

	

	public static void create() {

		// Without tray support only a warning is logged and no icon exists.
		if (!SystemTray.isSupported()) {
			ASCommon.warning("SystemTray is not supported, not able to create ixtaro tray icon!");
			return;
		}

		Image image;
		
		// Windows uses the highlight color, macOS white or black to match the system theme, and
		// other systems the default icon.
		if (ASUtil.isWindows()) {
			image = ASGUI.getMatIcon("ixtaro",ASGUI.COLOR_IXTARO_HIGHLIGHTED).getImage();
		} else if (ASUtil.isMac()) {
      Color icon_color  = (ASGUI.isSystemDarkTheme() ? Color.WHITE : Color.BLACK);
			image = ASGUI.getMatIcon("ixtaro",icon_color).getImage();
		} else {
			image = ASGUI.getMatIcon("ixtaro").getImage();
		}

		ASTrayIcon trayIcon = new ASTrayIcon(image, "");
		trayIcon.setImageAutoSize(true);

		final SystemTray tray = SystemTray.getSystemTray();      		

		ASPopupMenu popup = new ASPopupMenu(true);    
		// The empty menu is attached before the icon is added; it is filled on the first
		// showJPopupMenu call.
		trayIcon.setJPopupMenu(popup); 

		try {
			// The worker callback and ASGUI._tray are registered only if adding to the tray
			// succeeds; on failure the error is logged and the icon is dropped.
			tray.add(trayIcon);
			ASWorker.setTrayCallback(trayIcon);
			ASGUI._tray = trayIcon;
			ASCommon.info("Created tray icon");
		} catch (Exception e) {
			ASCommon.error("TrayIcon could not be added.");
		}
	}
}
