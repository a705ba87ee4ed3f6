/*
 * Abstract base panel for one view in a split window, stacking optional pre-content, a tab area
 * and a notification panel as full-width rows. Subclasses supply those parts, the mode handling,
 * the minimum height and the data callbacks. finishTabArea appends the minimize, maximize and
 * close buttons, which must exist before updateViewPanel runs. updateViewPanel always does its
 * work on the event dispatch thread under update_lock, then records the mode and visibility it
 * rendered. Maximize and minimize clicks move this view and the window's other view one step in
 * opposite directions, then ask the window to update.
 */
package com.ixtaro.gui.view.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public abstract class ASView extends ASPanel implements ActionListener {

	private static final long serialVersionUID = 4177860830416243601L;
	
	
	/**
	 * Consecutive levels 1 to 3, so increaseVisibility and decreaseVisibility can step by one and
	 * clamp at the ends.
	 */
	public static final int VISIBILITY_MAXIMIZED				= 3;
	public static final int VISIBILITY_NORMAL					= 2;
	public static final int VISIBILITY_MINIMIZED			= 1;
	
	
	public static final int TABAREA_HEIGHT					= 36; 
	
	/**
	 * Both mode and prev_mode start here, so the first update reports no mode change unless
	 * setMode has already moved mode away from -1.
	 */
	public static final int MODE_INIT = -1;
	protected int mode;
	protected int prev_mode;
	private int visibility;
	/**
	 * Starts at -1 so it differs from any real level, which makes the first updateViewPanel size
	 * the tab area.
	 */
	private int prev_visibility;
	protected GridBagConstraints 					c_view;
	
	public ASButton									b_minimize;
	public ASButton									b_maximize;
	public ASButton									b_close;
	protected ASNotificationPanel 							l_notification;
	protected ASPanel 											p_tabarea;
	protected ASPanel 											p_viewbuttons;
	protected ASPanel 											p_statusbar;
	protected ASScrollPane 									sp_view;
	protected ASPanel 									entity_view;
	protected ASButton b_load_more;
	/**
	 * Serializes the body of updateViewPanel; it is held while the subclass hooks updateTabArea
	 * and updateViewPanelChild run.
	 */
	protected Object update_lock = new Object();
	
	public ASView(int visibility, ASPanel p_viewbuttons, ASPanel p_statusbar) {
		super(new GridBagLayout());
		this.p_viewbuttons = p_viewbuttons;
		this.p_statusbar = p_statusbar;
		mode = MODE_INIT;
		prev_mode = MODE_INIT;
		prev_visibility = -1;
		// A visibility of -1 means "use the default", which is normal.
		this.visibility = visibility == -1 ? VISIBILITY_NORMAL : visibility;
		
		c_view = ASGUI.createDefaultGridbagconstraints();
		c_view.insets = new Insets(0, 0, 0, 0);
		// REMAINDER makes each component added with c_view take its own full-width row, in the
		// order they are added below.
		c_view.gridwidth = GridBagConstraints.REMAINDER;
		c_view.weightx = 100;
		// These abstract factories run inside the superclass constructor, before any subclass
		// field initializers have executed; returning null skips that row.
		ASPanel p_sticky_content = createPreContent();
		if(p_sticky_content != null) {
			this.add(p_sticky_content,  c_view);
		}
		p_tabarea = createTabArea();
		if(p_tabarea != null) {
			this.add(p_tabarea,  c_view);
		}
		this.add((l_notification = new ASNotificationPanel(this)), c_view);

	}
	
	
	public ASView getView() {
		return this;
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		setMode(mode, false);
	}
	public abstract void setMode(int mode, boolean immediate);
	
	protected abstract ASPanel createPreContent();
	
	
	
	protected abstract ASPanel createTabArea();
	
	public abstract int getMinHeight(boolean include_header);

	public abstract boolean isCloseable();
	
	/**
	 * Adds to the caller's header and changes the caller's constraints: weightx is set to 1.0 and
	 * gridwidth to REMAINDER, which persist after return. The status bar is added with the
	 * caller's original weight; REMAINDER is set just before the close button so that button ends
	 * the row.
	 */
	protected void finishTabArea(JPanel p_header, GridBagConstraints c_header) {
		if(p_statusbar != null) {
			p_header.add(p_statusbar, c_header);
		}
		c_header.weightx = 1.0;
		p_header.add(b_minimize = new ASButton(ASGUI.getMatIcon("remove")), c_header);
		b_minimize.setRolloverIcon(ASGUI.getMatIconHover("remove"));
		b_minimize.setDisabledIcon(ASGUI.getMatIconShaded("remove"));
		b_minimize.setToolTipText("Minimize panel - make smaller");
		ASGUI.setComponentDimensions(b_minimize, 18 , 18);
		b_minimize.setTransparentBackground(true);
		b_minimize.addActionListener(this);
		b_minimize.setCursor(new Cursor(Cursor.HAND_CURSOR));
		b_minimize.setFocusPainted(false);
		p_header.add(b_maximize = new ASButton(ASGUI.getMatIcon("web_asset")), c_header);
		ASGUI.setComponentDimensions(b_maximize, 18 , 18);
		b_maximize.setTransparentBackground(true);
		b_maximize.setRolloverIcon(ASGUI.getMatIconHover("web_asset"));
		b_maximize.setDisabledIcon(ASGUI.getMatIconShaded("web_asset"));
		b_maximize.setToolTipText("Maximize panel - make larger");
		b_maximize.addActionListener(this);
		b_maximize.setCursor(new Cursor(Cursor.HAND_CURSOR));
		b_maximize.setFocusPainted(false);
		
		
		c_header.gridwidth = GridBagConstraints.REMAINDER;
		p_header.add(b_close = new ASButton(ASGUI.getMatIcon("clear")), c_header);
		ASGUI.setComponentDimensions(b_close, 18 , 18);
		b_close.setTransparentBackground(true);
		b_close.setRolloverIcon(ASGUI.getMatIconHover("clear"));
		b_close.setDisabledIcon(ASGUI.getMatIconShaded("clear"));
		b_close.setToolTipText("Maximize panel - make larger");
		b_close.addActionListener(this);
		b_close.setCursor(new Cursor(Cursor.HAND_CURSOR));
		b_close.setFocusPainted(false);
	}
	
	public void updateViewPanel() {
		updateViewPanel(false);
	}

	/**
	 * Work only happens when called with immediate set and on the event dispatch thread. Any other
	 * call, including the public no-argument form, queues a call with immediate set via
	 * invokeLater, so an update is never applied synchronously from outside.
	 */
	private void updateViewPanel(final boolean immediate) {
		ASCommon.debug(this.getClass().getName()+"::updateViewPanel(immediate: "+immediate+") prev mode: "+prev_mode+" > mode:"+mode);
		if(immediate && SwingUtilities.isEventDispatchThread()) {
			if(ASCommon.isThreadDEBUG()) {
				ASCommon.debug("{"+Thread.currentThread().getName()+"} ASView::updateViewPanel::update_lock; Aquire.");;
			}
			try{
				synchronized(update_lock) {
					// Compares against prev_mode, which is only overwritten at the end of this
					// block, so the subclass sees whether the mode changed since the last
					// completed update.
					updateTabArea(getMode() != prev_mode);
					if(ASCommon.isThreadDEBUG()) {
						ASCommon.debug("{"+Thread.currentThread().getName()+"} ASView::updateViewPanel::update_lock; Got.");;
					}
					
					// A view at a boundary keeps its button visible but disabled, e.g. minimize is
					// greyed out at level 1.
					b_minimize.setEnabled(visibility != VISIBILITY_MINIMIZED);
					/**
					 * Only when views are split; closeable views only when maximized.
					 */
					b_minimize.setVisible(ASWindow.hasSplit() && (!isCloseable() || (visibility == VISIBILITY_MAXIMIZED)));
					b_maximize.setEnabled(visibility != VISIBILITY_MAXIMIZED);
					/**
					 * Only when views are split; closeable views only when normal.
					 */
					b_maximize.setVisible(ASWindow.hasSplit() && (!isCloseable() || (visibility == VISIBILITY_NORMAL)));
					// A closeable view shows close at normal or maximized but never when
					// minimized. Together with the rules above, a closeable view at normal shows
					// maximize and close, while at maximized it shows minimize and close.
					b_close.setVisible(isCloseable() && visibility != VISIBILITY_MINIMIZED);
					// The tab area is resized only when visibility changed since the last update;
					// a minimum height of 0 or less hides it entirely.
					if(getVisibility() != getPrevVisibility()) {
						int tab_area_height = getMinHeight(true);
						if(tab_area_height > 0) {
							ASGUI.setComponentDimensions(p_tabarea, p_tabarea.getPreferredSize().width, tab_area_height);
							p_tabarea.setVisible(true);
						} else {
							p_tabarea.setVisible(false);
						}

					}
					
					this.setOpaque(false);
					updateViewPanelChild();
					
					// Recording what was just rendered makes the next update's comparisons
					// relative to this one.
					prev_mode = mode;
					if(prev_visibility != visibility) {
						prev_visibility = visibility;
					}
				}
			} finally {
				if(ASCommon.isThreadDEBUG()) {
					ASCommon.debug("{"+Thread.currentThread().getName()+"} ASView::updateViewPanel::update_lock; Released.");;
				}
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					updateViewPanel(true);
				}
			});
		}
	}

	protected abstract void updateTabArea(boolean mode_changed);


	protected abstract void updateViewPanelChild();

	public int getVisibility() {
		return visibility;
	}


	public int getPrevVisibility() {
		return prev_visibility;
	}
	/**
	 * Stops at maximized; prev_visibility is updated only when a step is taken, so
	 * onVisibilityChanged fires only on a real change.
	 */
	public void increaseVisibility() {
		ASCommon.debug(this.getClass().getName()+"::increaseVisibility()");
		if(visibility < VISIBILITY_MAXIMIZED) {
			prev_visibility = visibility;
			visibility++;
			onVisibilityChanged();
		}
	}


	public void decreaseVisibility() {
		ASCommon.debug(this.getClass().getName()+"::decreaseVisibility()");
		if(VISIBILITY_MINIMIZED < visibility) {
			prev_visibility = visibility;
			visibility--;
			onVisibilityChanged();
		}
	}

	/**
	 * Applies any value without a range check, and calls onVisibilityChanged only when the value
	 * differs.
	 */
	public void setVisibility(int visibility) {
		ASCommon.debug(this.getClass().getName()+"::setVisibility("+visibility+")");
		if(visibility != this.visibility) {
			prev_visibility = this.visibility;
			this.visibility = visibility;
			onVisibilityChanged();
		}
	}
	public boolean isMinimized(){
		if(this.visibility == VISIBILITY_MINIMIZED) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public boolean isMaximized(){
		if(this.visibility == VISIBILITY_MAXIMIZED) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Any level other than maximized or minimized, including out-of-range values, reports
	 * "normal".
	 */
	public String strVisibility() {
		if(isMaximized()) {
			return "maximized";
		} else if(isMinimized()) {
			return "minimized";
		} else {
			return "normal";
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Maximizing this view also decreases the other view by one level, so the two split views
		// shift in opposite directions; the window flag and updateWindow then apply the new sizes.
		if(e.getSource() == b_maximize) {
			if(visibility < VISIBILITY_MAXIMIZED) {				
				increaseVisibility();
				ASWindow.getWindow().getOtherView(this).decreaseVisibility();
				ASWindow._views_visibility_changed = true;
				ASWindow.getWindow().updateWindow(true);
			}
		} else if(e.getSource() == b_minimize) {
			if(VISIBILITY_MINIMIZED < visibility) {
				decreaseVisibility();
				ASWindow.getWindow().getOtherView(this).increaseVisibility();
				ASWindow._views_visibility_changed = true;
				ASWindow.getWindow().updateWindow(true);
			}
			
		} else if(e.getSource() == b_close) {
			// doClick runs the minimize branch above synchronously, and each run drops one level.
			// From maximized (3), two clicks reach minimized (1) and the loop ends.
			while(!isMinimized()) {
				b_minimize.doClick();
			}
		}else {
			// Any action from a source other than the three header buttons is passed to the
			// subclass.
			actionPerformedChild(e);
		}
	}

	protected abstract void actionPerformedChild(ActionEvent e);
	
	public abstract void whatToFetch(JSONObject whatToFetch);

	public abstract void onClientData(JSONObject data);

	public ASScrollPane getScrollPane() {
		return sp_view;
	}

	public abstract void heartbeat();	
	public abstract void onVisibilityChanged();
}
