/*
 * A pill-shaped account button that shows a user's picture and code, and on press either runs a
 * supplied action on a worker thread, showing a spinner meanwhile, or opens an account menu.
 * setUser loads the picture on its own thread and hands the icon to the event thread, setting
 * has_picture, which the picture painter reads to choose between a round avatar and a small
 * fallback icon. The executing flag is shared by the mouse handler, the worker thread and
 * updateAccountButton, which swaps spinner and picture, greys the text and disables the context
 * label. updatePillButton routes the parent's refreshes into the same method.
 */
package com.ixtaro.gui.user;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASIntroDialog;
import com.ixtaro.gui.ASUpdateDialog;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASPillButton;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.settings.ASSettingsDialog;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class ASAccountButton extends ASPillButton implements Runnable {
	
	private static final long serialVersionUID = -7805491250305944947L;
	
	public static final int DEFAULT_HEIGHT = 36;
	
	ASUser user;
	
	/**
	 * enable_context is fixed at construction; executing is true from the start of execute until
	 * its worker finishes.
	 */
	boolean enable_context, has_picture, executing;
	ASLabel l_executing, l_picture, l_email, l_context;
	
	public ASAccountButton(ASUser user, final ASRunnable on_click, boolean enabled) {
		this(user, on_click, false, enabled);
		
	}
	
	/**
	 * No user and no click action with the menu enabled, so any press opens the context menu.
	 */
	public ASAccountButton() {
		this(null, null, true, true);
		
	}
	
	public ASAccountButton(ASUser user, final ASRunnable on_click, final boolean enable_context, boolean enabled) {
		super(true, !enable_context);
		
		this.user = user;
		this.enable_context = enable_context;
		has_picture = false;
		
		MouseAdapter ma = new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				// Presses are ignored while an action runs, so a second action cannot start before
				// the finally block clears the flag.
				if (executing) {
					return;
				}
				// A click action wins over the menu, so a button with both opens the menu only
				// through a popup trigger on release.
				if (on_click != null) {
					execute(on_click);
					
				} else if (enable_context) {
					showContextMenu(ASAccountButton.this, e.getX(), e.getY());
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				// Swing reports the popup trigger on release on some platforms, so the check is
				// repeated here.
				if (enable_context && e.isPopupTrigger()) {
					showContextMenu(ASAccountButton.this, e.getX(), e.getY());
				}
			}
		};
		
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 0, 1, 2);
		
		// A gridheight of 0 equals GridBagConstraints.REMAINDER.
		c.gridheight = 0;
		c.insets.left = 10;
		add(l_executing = new ASLabel(ASGUI.getSpinnerIcon()), c);
		// The spinner gets the same 34 by 34 size as the picture, so swapping their visibility
		// keeps the layout steady.
		ASGUI.setComponentDimensions(l_executing, DEFAULT_HEIGHT - 2, DEFAULT_HEIGHT - 2);
		
		c.insets.left = 1;
		add(l_picture = new ASLabel() {
			
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				        RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				        RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				        RenderingHints.VALUE_RENDER_QUALITY);
				
				if (getIcon() != null) {
					Image image = ((ImageIcon) getIcon()).getImage();
					if (has_picture) {
						// With DEFAULT_HEIGHT 36 the avatar is 34 pixels; the clip is the existing
						// clip intersected with a 34 pixel circle at the origin, so the image is
						// drawn round without leaving the area being painted.
						int size = DEFAULT_HEIGHT-2;
						Rectangle2D prev_clip = g2d.getClipBounds();
						Ellipse2D circleClip = new Ellipse2D.Double(0, 0, size, size);
						Area combinedClip = new Area(prev_clip);
						combinedClip.intersect(new Area(circleClip));
						int offset = 1;
						g2d.setClip(combinedClip);
						g2d.drawImage(image, offset-1, offset-1, size, size, null);
						// The clip is restored before the outline, so the oval is drawn in full;
						// its colour follows the hover state.
						g2d.setClip(prev_clip);
						g2d.setColor(hovered ? ASGUI.COLOR_BACKGROUND_HOVERED : ASGUI.COLOR_BACKGROUND);
						g2d.drawOval(offset-1, offset-1, size, size);
					} else {
						// The fallback icon is drawn at 16 by 16, inset 10 pixels from the top
						// left.
						int offset = 10;
						g2d.drawImage(image, offset, offset, 16, 16, null);
					}
					
				}
			}
			
		}, c);
		// The labels get the button's own listener as well as the shared adapter, so hover state
		// is kept while the pointer is over them.
		l_picture.addMouseListener(this);
		l_picture.addMouseListener(ma);
		ASGUI.setComponentDimensions(l_picture, DEFAULT_HEIGHT-2, DEFAULT_HEIGHT-2);
		
		c.insets = new Insets(1, 1, 1, 1);
		// The large weight gives the code label all spare width, pushing the context icon to the
		// right edge.
		c.weightx = 100;
		add(l_email = new ASLabel("", ASGUI.COLOR_TEXT_ACTIVE), c);
		l_email.addMouseListener(this);
		l_email.addMouseListener(ma);
		ASGUI.setComponentFont(l_email, ASGUI.getFontName(2), -1,
		        !ASUtil.isLinux() ? 2 : 0);
		
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(l_context = new ASLabel(""), c);
		l_context.addMouseListener(ma);
		// The icon is three dots when the menu is on, an arrow for an enabled button with an
		// action, and blank otherwise.
		if (enable_context) {
			l_context.setIcon(ASGUI.getMatIcon("more_vert", 20));
		} else if (enabled && on_click != null) {
			l_context.setIcon(ASGUI.getMatIcon("keyboard_arrow_right", 20));
		} else {
			l_context.setIcon(ASGUI.getEmptyIcon());
		}
		
		// Width is fixed at the preferred width once all labels are added; height is always 36.
		ASGUI.setComponentDimensions(this, (int) getPreferredSize().getWidth(),
		        DEFAULT_HEIGHT);
		
		// With no user the picture label keeps no icon, so the painter draws nothing and the text
		// stays empty.
		if (user != null) {
			setUser(user);
		}
		setEnabled(enabled);
		
		addMouseListener(ma);
		
		// Runs after the labels exist, so the spinner starts hidden.
		updateAccountButton();
	}
	
	/**
	 * A null user shows "?" and its thread sets the fallback person icon. Each call starts a new
	 * loader thread.
	 */
	public void setUser(ASUser user) {
		this.user = user;
		l_email.setText(user != null ? user.getCode() : "?");
		
		new Thread(this).start();
	}
	
	public String getEmail() {
		return l_email.getText();
	}
	
	/**
	 * Replaces only the shown text; getEmail returns this label text, not a value read from the
	 * user.
	 */
	public void setText(String text) {
		l_email.setText(text);
	}
	
	@Override
	protected void updatePillButton() {
		updateAccountButton();
	}
	
	// ##########################################################################
	// Runnable implementation
	
	public void run() {
		// loadPicture runs on this background thread; the label and has_picture are changed only
		// inside invokeLater on the event thread.
		final ImageIcon ii = user != null ? user.loadPicture() : null;
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if (ii != null) {
					l_picture.setIcon(ii);
					has_picture = true;
				} else {
					l_picture.setIcon(ASGUI.getMatIcon("person"));
					has_picture = false;
				}
				
			}
		});
		
	}
	
	// ##########################################################################
	// Context menu
	
	private void showContextMenu(Component c, int x, int y) {
		
		JPopupMenu pop = new ASPopupMenu();
		
		// The header shows the code from ASCommon, not this button's user.
		ASGUI.createPopupHeader(pop, " " + ASCommon.getUserCode());
		
		// When not logged in the menu holds only Exit and the trailing separator.
		if (ASCommon.isLoggedIn()) {
			
			JMenuItem mi_settings = new ASMenuItem("Settings", ASGUI.getMatIcon("settings"));
			mi_settings.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					new ASSettingsDialog();
				}
				
			});
			pop.add(mi_settings);
			
			ASGUI.createPopupSpacing(pop, 6);
			
			ASGUI.createPopupSpacing(pop, 10);
			
			JMenuItem mi_check_update = new ASMenuItem("Check for updates", ASGUI.getMatIcon("system_update_alt"));
			mi_check_update.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					new ASUpdateDialog(false);
				}
			});
			pop.add(mi_check_update);
			
			JMenuItem mi_changelog = new ASMenuItem("Changelog", ASGUI.getMatIcon("open_in_new"));
			mi_changelog.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ASUtil.openURL(ASCommon.SUPPORT_URL + "/changelog");
				}
			});
			pop.add(mi_changelog);
			
			JMenuItem mi_support = new ASMenuItem("Support", ASGUI.getMatIcon("help"));
			mi_support.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ASUtil.openURL(ASCommon.SUPPORT_URL);
				}
			});
			pop.add(mi_support);
			
			JMenuItem mi_about = new ASMenuItem("About", ASGUI.getMatIcon("info"));
			mi_about.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					new ASIntroDialog();
					
				}
			});
			pop.add(mi_about);
			
			ASGUI.createPopupSpacing(pop, 10);
			
			JMenuItem mi_switch = new ASMenuItem("Switch user", ASGUI.getMatIcon("swap_horiz"));
			mi_switch.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Switch user and Log out both call logout, differing only in the flag passed.
					ASWindow.getWindow().logout(false);
				}
			});
			pop.add(mi_switch);
			
			JMenuItem mi_logout = new ASMenuItem("Log out", ASGUI.getMatIcon("logout"));
			mi_logout.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ASWindow.getWindow().logout(true);
				}
			});
			pop.add(mi_logout);
			
			JMenuItem mi_close = new ASMenuItem("Close", ASGUI.getMatIcon("close"));
			mi_close.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					ASWindow.getWindow().close(false);
				}
			});
			pop.add(mi_close);
		}
		
		JMenuItem mi_exit = new ASMenuItem("Exit", ASGUI.getMatIcon("power_settings_new"));
		mi_exit.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ASWindow.exit();
			}
		});
		pop.add(mi_exit);
		
		pop.add(new ASSeparator());
		// x and y are taken as coordinates in the anchor component; l_context is used when no
		// component is given.
		pop.show((c != null ? c : l_context), x, y);
	}
	
	// ##########################################################################
	// Custom operations stuff
	
	public void execute(final ASRunnable r) {
		// The flag is set and the view refreshed before the worker starts, so the spinner shows at
		// once.
		executing = true;
		updateAccountButton();
		new Thread() {
			
			@Override
			public void run() {
				try {
					// The action receives this button; exceptions are passed to ASCommon.warning
					// instead of ending the thread silently.
					r.run(ASAccountButton.this);
				} catch (Exception e) {
					ASCommon.warning(e);
				} finally {
					// The flag is cleared in finally, so a failing action still unlocks the
					// button; the view update itself is queued to the event thread.
					executing = false;
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							l_executing.setIcon(ASGUI.getEmptyIcon());
							updateAccountButton();
						}
					});
					
				}
			}
		}.start();
	}
	
	/**
	 * The null check makes this a no-op until the labels have been built by the constructor.
	 */
	public void updateAccountButton() {
		if (l_email != null) {
			l_executing.setVisible(executing);
			l_picture.setVisible(!executing);
			// Colour precedence is executing, then hovered, then the active colour.
			l_email.setForeground(
			        executing ? ASGUI.COLOR_TEXT_INACTIVE : hovered ? ASGUI.COLOR_TEXT_HOVERED : ASGUI.COLOR_TEXT_ACTIVE);
			l_context.setEnabled(!executing);
		}
	}
	
}
