/*
 * Builds and shows a modal dialog that reports whether a newer version exists and lets the user
 * act on it, then drives the install4j update flow. The constructor fetches an ASUpdateInfo once
 * and uses it for the message text and the button labels. Pressing OK either runs the in-place
 * update (update, then downloadAndUpdate or executeUpdate) or opens the installer link in the
 * browser. The static _ud reference points at the open dialog so that the static update methods
 * can use it as the parent of their error messages.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUpdateInfo;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateCheckRequest;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ASUpdateDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = -875048188284698204L;
	/**
	 * When true, the cancel button is hidden and, if it is triggered anyway, closing ends the
	 * whole process.
	 */
	private boolean required;
	/**
	 * Fetched once in the constructor and may be null; every reader checks for null or has_error
	 * before trusting it.
	 */
	private ASUpdateInfo updateInfo;
	ASButton b_ok, b_cancel;
	/**
	 * Set to this dialog in the constructor and cleared once placeAndShow returns. Static methods
	 * fall back to the main window when it is null.
	 */
	private static ASUpdateDialog _ud;


	public static boolean was_run;
	
	
	public ASUpdateDialog(boolean required) {
		
		// Super is called before the field is set, so the title is chosen from the parameter
		// directly.
		super(ASWindow.getWindow(), required ? "ixtaro requires update" : "Check for updates");
		this.required = required;
		was_run = false;
		_ud = this;
		this.setModal(true);
		// Fetched before any component is built, because generateUpdateMessage and the button
		// labels below both read it.
		this.updateInfo = ASCommon.fetchUpdateInfo(true);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
		p_content.addKeyListener(this);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(30,20,20, 20);
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.wd = ASWindowDecoration.apply(this, p_content, c);
		
		ASPanel p_main = new ASPanel(new GridBagLayout());
		GridBagConstraints c_main = ASGUI.createDefaultGridbagconstraints();
		c_main.gridheight = GridBagConstraints.REMAINDER;
		p_main.add(new ASLabel(ASGUI.getMatIcon("system_update_alt")), c_main);
		
		// The message is plain text with optional strong tags and gets wrapped in html below, so
		// the label renders it and wraps long lines.
		String message = generateUpdateMessage(); 
		
		c_main.weightx = 100.0;
		c_main.gridwidth = GridBagConstraints.REMAINDER;
		c_main.insets.left = 10;
		p_main.add(new ASLabel("<html>"+message+"</html>"), c_main);
		p_content.add(p_main, c);
		
		// The installer link is read-only text so it can be copied, and it is shown only in the
		// optional check. A required update offers no manual path here.
		if (!required) {
			c.insets = new Insets(20,20,5, 20);
			p_content.add(ASGUI.createFormPanel(new ASLabel("Link to installer, remember that you can also download it from app-vendor.example/getapp:", ASGUI.COLOR_TEXT_INACTIVE)), c);
			JTextField tf_link = new ASTextField(getDownloadLink());
			tf_link.setEditable(false);

			c.insets = new Insets(1,20,5, 20);
			p_content.add(ASGUI.createFormPanel(tf_link), c);
			c.insets = new Insets(10,20,5, 20);
		}

		if (ASCommon.isBETA()) {
	      p_content.add(ASGUI.createFormPanel(new ASLabel("<html><i>As ixtaro is in Beta testing phase, we humbly ask for your patience and keeps ixtaro up to date. Please report any problems to: "+ASCommon.SUPPORT_EMAIL+".</i></html>")), c);
		}
		// An empty label with a large weighty absorbs the spare vertical space, which pushes the
		// button row to the bottom.
		c.weighty = 100.0;
		p_content.add(new JLabel(), c);
		
		c.weighty = 1.0;
		JPanel p_buttons = new ASPanel(new FlowLayout());
		// Picks the label from two checks. An upgrade gives "Upgrade now", a plain update gives
		// "Update now", and no update gives "Download". actionPerformed branches on this exact
		// text, so renaming a label changes behaviour.
		b_ok = new ASButton(this.hasUpdate() ? this.hasUpgrade() ? "Upgrade now" : "Update now" : "Download", ASGUI.getMatIcon(this.hasUpdate() ? "system_update_alt" : "file_download"), ASGUI.COLOR_OK);
		b_ok.addActionListener(this);
		ASGUI.setComponentDimensions(b_ok, 125, 30);
		b_cancel = new ASButton(hasUpdate() ? "Skip this update" : "Close", ASGUI.getMatIcon("clear"), ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		b_cancel.setVisible(!required); // Permanently closes app
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		// On macOS the order is reversed so the confirming button sits rightmost.
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		} else {
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}
		
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_content.add(p_buttons, c);
		this.placeAndShow(600,270, false);
		_ud = null;
	}


	@Override
	protected boolean isProgressDialog() {
		return false;
	}
	

	/**
	 * Builds the installer link from the daemon flag and the OS. For example, a daemon build on
	 * macOS gets the "-daemon" suffix and the .dmg extension, and any OS that is neither Windows
	 * nor macOS gets the .sh script.
	 */
	public static String getDownloadLink() {
		String
		  daemon_prefix = ASWindow._is_daemon ? "-daemon" : "",
		  filename;

		if (ASUtil.isWindows())
			filename = "ixtaro"+daemon_prefix+"-windows.exe";
		else if (ASUtil.isMac())
			filename = "ixtaro"+daemon_prefix+"-mac.dmg";
		else 
			filename = "ixtaro"+daemon_prefix+"-unix.sh";
				
		return "https://download.app-vendor.example/app/v3/"+filename;
	}

	@Override
    protected void processWindowEvent(WindowEvent e)
    {
        super.processWindowEvent(e);
    }
	
	/**
	 * Enter reuses the OK button's action through doClick. Escape only disposes, so unlike the
	 * cancel button it never exits when the update is required.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			b_ok.doClick();			
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.setVisible(false);
			this.dispose();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	public static void launchBrowserDownload() {
		ASUtil.openURL(getDownloadLink());
	}
	

	/**
	 * Daemon builds read a separate updates descriptor, distinguished by an "_daemon" suffix
	 * before ".xml".
	 */
	private static String getUpdatesURL() {
	  return "https://download.app-vendor.example/app/v3/updates"+(ASWindow._is_daemon ? "_daemon" : "")+".xml";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Only the exact label "Update now" runs the in-app updater. "Upgrade now" and "Download"
		// both open the browser download and then post an instruction message later on the event
		// thread.
		if (e.getSource() == b_ok) {
			if (b_ok.getText().equals("Update now")) 
			  update();
			else {
				launchBrowserDownload();
		        javax.swing.SwingUtilities.invokeLater(new Runnable() {
		        	@Override
					public void run() {
		        		ASOptionPane.showMessageDialog(ASWindow.getWindow(), "The download should have been initiated in your default browser, please close ixtaro and run the installer when download has finished.");
		        	}
		        });			
			}
		}
		else if (e.getSource() == b_cancel) {
			this.setVisible(false);
			this.dispose();
			if (this.required) {
				System.exit(0);
			}
		}
	}


	/**
	 * Reads the update descriptor, logs every entry with its version range and compatibility, and
	 * then asks install4j for the entry that fits the running version. It returns false with an
	 * error message when there is no entry, when the entry is a non-bundle archive, or when any
	 * step throws. It returns true once the download has been handed off, before its outcome is
	 * known.
	 */
	private static boolean update() {
		try {
			String url = getUpdatesURL();
			ASCommon.info("Reading update information from: "+url);
			final UpdateDescriptor updateDescriptor = UpdateChecker.getUpdateDescriptor(url, ApplicationDisplayMode.GUI);
			ASCommon.info("Update entries:");
		    for (UpdateDescriptorEntry ede : updateDescriptor.getEntries()) {
				ASCommon.info("   " + ede.getFileName() + ", size: " + ede.getFileSize() + 
						", min version: " + ede.getUpdatableVersionMin() + 
						", max version: " + ede.getUpdatableVersionMax() + 
						", is compatible: " + ede.checkVersionCompatible(ASCommon.VERSION));
		    }
			final UpdateDescriptorEntry ude = updateDescriptor.getPossibleUpdateEntry();
		    if (ude == null) {
		    	ASCommon.warning("Update check request: "+new UpdateCheckRequest(url));
		    	ASOptionPane.showMessageDialog(_ud != null ? _ud : ASWindow.getWindow(), "We are sorry, online update not found or not eglible! Please try again later or contact ixtaro support if problem persists and attempt a manual update.", "Update", JOptionPane.ERROR_MESSAGE);
		    	return false;
		    }
		    // Archive entries are refused unless they are a single bundle, since those cannot be
		    // installed in place.
		    if (ude.isArchive() && !ude.isSingleBundle()) {
		    	ASOptionPane.showMessageDialog(_ud != null ? _ud : ASWindow.getWindow(), "We are sorry, archive installations or Application non-bundles have to be updated manually!", "Update", JOptionPane.ERROR_MESSAGE);
		    	return false;
		    }
			ASCommon.info("(Update) Filename: "+ude.getFileName()+", version: "+ude.getNewVersion()+", url: "+ude.getURL());
			// If install4j already holds the file, the scheduled update runs at once. Otherwise
			// the download runs under a progress dialog.
			if (!ude.isDownloaded()) {
        		new ASProgressDialog(_ud != null ? _ud : ASWindow.getWindow(), new Runnable() {

					@Override
					public void run() {
						downloadAndUpdate();
					}}, "Downloading update...");
        	} else {
        		executeUpdate();
        	}
			return true;
		}
		catch (Exception ex) {
			ASCommon.warning(ex);
			ASOptionPane.showMessageDialog(_ud != null ? _ud : ASWindow.getWindow(), "We are sorry, update information could not be read! Please try again later or contact ixtaro support if problem persists and attempt a manual update.", "Update", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}


	/**
	 * Launches the bundled updater application in blocking mode, passing the updates URL as a
	 * custom variable, and chooses the launcher id by daemon mode. After it returns, the progress
	 * dialog is hidden and isUpdateScheduled decides between installing now and reporting failure.
	 * Error dialogs are posted with invokeLater because this runs inside the progress dialog's
	 * task.
	 */
	private static void downloadAndUpdate() {
		try {
        	ApplicationLauncher.launchApplication(!ASWindow._is_daemon ? "572" : "1365", new String[] { "-VcustomUpdatesUrl="+getUpdatesURL()}, true, new ApplicationLauncher.Callback(){
				public void prepareShutdown() {
					ASCommon.warning("(Update) Preparing to shut down...");
				}
				public void exited(int exitCode) {
					ASCommon.warning("(Update) Exited...");
				}
        	});
        	ASProgressDialog.conditionalHide(null);
        	if(UpdateChecker.isUpdateScheduled()){
        		ASCommon.info("(Update) Download is complete, the new version will now be installed.");
        		// On Windows, an install under the ProgramFiles directory needs admin rights.
        		// Without them, a helper is started with "/update" and this method returns without
        		// executing the update itself.
        		if (ASUtil.isWindows()) {
        			String installDir = (String)Variables.getInstallerVariable("sys.installationDir");
        			if (isPrivilegedInstallation(installDir) && !isAdmin()) {
        				requestAdminPrivileges();
        				return;
        			}
        		}				
        		executeUpdate();
			}
			else {
		        javax.swing.SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
			    		ASOptionPane.showMessageDialog(getDialog() != null ? getDialog() :ASWindow.getWindow(), "We are sorry, the update could not be downloaded! You will have to update manually using the link provided.", "Update", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		} catch (Exception e ) {
			ASCommon.warning(e);
	        javax.swing.SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
		    		ASOptionPane.showMessageDialog(getDialog() != null ? getDialog() :ASWindow.getWindow(), "We are sorry, an error occured during update! You will have to update manually using the link provided.", "Update", JOptionPane.ERROR_MESSAGE);
				}
			});

		}
	}
	
	/**
	 * A prefix match against the ProgramFiles environment value. A null installDir counts as
	 * unprivileged.
	 */
	private static boolean isPrivilegedInstallation(String installDir) {
		if (installDir != null && installDir.startsWith(System.getenv("ProgramFiles")))
			return true;
		return false;
	}

	/**
	 * Probes for admin rights by creating a file in ProgramFiles. A file that already exists, or
	 * any exception, is treated as not admin.
	 */
	private static boolean isAdmin() {
        try {
            File tempFile = new File(System.getenv("ProgramFiles") +"\\test.tmp");
            if(!tempFile.createNewFile()) return false;
            tempFile.delete();
            return true;
        }catch (Exception e){
            return false;
        }
    }

	private static void requestAdminPrivileges() {
        try {
            // Resolves the helper executable inside the installation directory and starts it
            // without waiting. Failures are only printed.
            String launcherPath = new File((String)Variables.getInstallerVariable("sys.installationDir"), "uninstall-daemon.exe").getAbsolutePath();
            ProcessBuilder processBuilder = new ProcessBuilder(launcherPath, "/update");
            processBuilder.start();
  
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	private static void executeUpdate() {
		// Passes quiet-mode and splash arguments to install4j's scheduled-update execution, so it
		// only has an effect after a download has been scheduled.
		UpdateChecker.executeScheduledUpdate(Arrays.asList("-q", "-splash", "Updating ixtaro..."), true, null);
	}


	public static JDialog getDialog() {
		return _ud;
	}
	
    
	/**
	 * The environment variable skips the check whenever it is set, whatever its value. Otherwise
	 * the stored setting decides, and it defaults to false.
	 */
	public static boolean skipUpdateCheck() {
		if (System.getenv("IXTARO_SKIP_UPDATE_CHECK")!=null)
			return true;
		return ASGUI.getBoolSetting("skip-update-check", false);
	}


	/**
	 * Construction itself shows the dialog, so the returned instance has already been displayed.
	 */
	public static ASUpdateDialog showUpdateDialog(boolean required) {
		return new ASUpdateDialog(required);
	}    
	
	
	//
	// Asks whether to update; true if updated or the version should be skipped
	//
    public static boolean notifyNewVersion() {
    	// The ask dialog's flags are read right after construction, so it is expected to have
    	// finished its interaction by then. An update request takes precedence over skip_version.
    	ASAskUpdateDialog aud = new ASAskUpdateDialog();
    	if (aud.update_do) {
    		return update();
    	}
    	return aud.skip_version;
    }

	/**
	 * Branch order sets the wording. A fetch error comes first, then a required upgrade (bold),
	 * then should-upgrade or should-update, then the optional major upgrade, then the optional
	 * update. hasUpdate with none of these flags set falls through to the up-to-date text.
	 */
	private String generateUpdateMessage() {
		
		if (updateInfo == null || updateInfo.has_error)
			return "Could not check for updates. "+(updateInfo != null && updateInfo.error_message != null ? updateInfo.error_message : "Please try again later.");
		else if (updateInfo.hasUpdate()) {
			String
				current_version = ASCommon.VERSION, 
				new_version = updateInfo.client_version,
				update_word = updateInfo.getUpdateType();

			if (updateInfo.isUpgradeRequired()) {
				return "<strong>Your version of ixtaro(v"+current_version+") is outdated and you must "+update_word+" ixtaro to v"+new_version+"!</strong>";
			} else if (updateInfo.should_upgrade_to || updateInfo.should_update_to) {
				return "Your version of ixtaro(v"+current_version+") is outdated, please stay on top of bug fixes and features - "+update_word+" ixtaro to v"+new_version+".";
			} else if (updateInfo.can_upgrade_to) {
				return "There is a new major version of ixtaro out, to stay on top of bug fixes and features - consider "+update_word+" ixtaro from v"+current_version+" to v"+new_version+".";				
			} else if (updateInfo.can_update_to) {				
				return "There is a newer version of ixtaro out, to stay on top of bug fixes and features - please "+update_word+" ixtaro from v"+current_version+" to v"+new_version+".";
			} else {
				return "We are up to date - v"+ASCommon.VERSION+"!";
			}
		} else {
			return "We are up to date - v"+ASCommon.VERSION+"!";
		}
			
	}
	
	/**
	 * False both for missing or failed info and for info that reports no upgrade, so a failed
	 * fetch shows as "nothing available".
	 */
	private boolean hasUpgrade() {
		if (updateInfo != null && !updateInfo.has_error) {
			if (updateInfo.hasUpgrade()) {
				return true;
			}
		} 		
	return false;
}
	
	/**
	 * Same guard as hasUpgrade. It drives the button labels, so a failed fetch leaves the
	 * "Download" and "Close" buttons.
	 */
	private boolean hasUpdate() {
		if (updateInfo != null && !updateInfo.has_error) {
			if (updateInfo.hasUpdate()) {
				return true;
			}
		} 		
	return false;
}
	
	
}
