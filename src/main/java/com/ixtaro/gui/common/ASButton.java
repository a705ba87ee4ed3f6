/*
 * A Swing button that paints its own background (flat, rounded or tab-shaped), changes its
 * foreground, text and rollover icon on hover, and can show a spinner while work runs on a
 * background thread. Every constructor calls initASButton, which in the LAYOUT_IMAGE_TEXT layout
 * moves the icon and text into child labels inside a GridBagLayout. setText, setIcon, setFont and
 * setForeground then write to those labels when they exist and to the JButton itself when they
 * don't. execute marks the button executing on the event dispatch thread, runs the task on a new
 * thread and posts setExecuting(false, ...) back from a finally block. setExecuting is where text
 * and icons are saved and restored, using orig_icon and orig_disabled_icon as the icons to return
 * to.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ASButton extends JButton implements MouseListener {
	private static final long serialVersionUID = 8251298851763744632L;
	
	/**
	 * Used in paintComponent as radius_percentage * height / 50, so the default of 30 gives corner
	 * arcs 60% of the height across; at height 40 they are 24 pixels.
	 */
	public static final int DEFAULT_RADIUS_PERCENTAGE = 30;
	
	/**
	 * Also passed as the "not given" value for height and align in initASButton.
	 */
	public static final int LAYOUT_DEFAULT = -1;
	public static final int LAYOUT_IMAGE_TEXT = 1;

	protected int layout = LAYOUT_DEFAULT;
	protected int radius_percentage;
	protected boolean transparent_bg;
	protected boolean transparent_bg_hovered;
	protected boolean rounded;
	protected boolean toolbar;
	protected boolean hoverable;
	protected boolean hovered;
	protected boolean tab;
	protected boolean executing;
	protected boolean selected;
	/**
	 * A null hover color makes paintComponent brighten the normal background instead.
	 */
	Color color_bg_hovered;
	Color color_bg_disabled;
	/**
	 * Foreground in effect before the pointer entered, restored by mouseExited.
	 */
	Color color_hovered_prev;
	Icon icon_hovered_prev;
	public boolean bool_data;
	public boolean clear_during_execute;
	private String save_text;
	private boolean use_executing_icon = true;
	private ImageIcon executing_icon;

	// Toggleable list of icons
	private int toggle_state;
	/**
	 * Only set by the toggle constructor, so updateASButton and setToggleState need that
	 * constructor.
	 */
	private Icon[] toggle_icons;

	private ASLabel l_icon;
	private ASLabel l_text;
	private ASLabel l_trailing_text;
	private Icon orig_icon;
	private Icon orig_disabled_icon;
	private String overlay_text;
	private String hovered_text;
	/**
	 * Text shown before hovered_text replaced it, put back on exit.
	 */
	private String _saved_text;
	private Color overlay_bg;
	private Object user_data;

	public ASButton() {
		super();
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}
	
	public ASButton(int height) {
		super();
		initASButton(LAYOUT_DEFAULT, height, LAYOUT_DEFAULT);
	}
	public ASButton(String text, Color c_background) {
		super(text);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
		// The color is applied after initASButton, which would otherwise leave the default
		// COLOR_OK background.
		setBackground(c_background);
	}
 
	public ASButton(Icon icon) {
		super(icon);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}

	public ASButton(Icon icon, Color c_background) {
		super(icon);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
		setBackground(c_background);
	}
	public ASButton(String text) {
		super(text);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}
	public ASButton(Action a) {
		super(a);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}
	public ASButton(String text, Icon icon) {
		super(text, icon);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}
	public ASButton(int layout, String text) {
		super(text);
		initASButton(layout, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}
	public ASButton(int layout, String text, Icon icon) {
		super(text, icon);
		initASButton(layout, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}

	public ASButton(int layout, int align, String text, Color c_background) {
		super(text);
		initASButton(layout, LAYOUT_DEFAULT, align);
		setBackground(c_background);
	}

	public ASButton(int layout, int align, String text, Icon icon) {
		super(text, icon);
		initASButton(layout, LAYOUT_DEFAULT, align);
	}
	public ASButton(int layout, int align, String text, Icon icon, Color c_background) {
		super(text, icon);
		initASButton(layout, LAYOUT_DEFAULT, align);
		setBackground(c_background);
	}

	public ASButton(int layout, String text, Icon icon, int align) {
		super(text, icon);
		initASButton(layout, LAYOUT_DEFAULT, align);
	}
	public ASButton(String text, Icon icon, Color c_background) {
		super(text, icon);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
		setBackground(c_background);
	}
	public ASButton(int layout, String text, Icon icon, Color c_background) {
		super(text, icon);
		initASButton(layout, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
		setBackground(c_background);
	}
	public ASButton(Color c_background) {
		super();
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
		setBackground(c_background);
	}
	/**
	 * The icon is set before initASButton so that init records it as orig_icon; initial_state must
	 * be a valid index into toggle_icons.
	 */
	public ASButton(ImageIcon[] toggle_icons, int initial_state) {
		super();
		this.toggle_icons = toggle_icons;
		this.toggle_state = initial_state;
		setIcon(toggle_icons[initial_state]);
		initASButton(LAYOUT_DEFAULT, LAYOUT_DEFAULT, LAYOUT_DEFAULT);
	}


	/* Do some common component init tasks */
	private void initASButton(int layout, int height, int align) {
		color_bg_hovered = null;
		this.hoverable = true;
		this.tab = false;
		this.clear_during_execute = false;
		this.executing = false;
		this.executing_icon = null;
		this.radius_percentage = DEFAULT_RADIUS_PERCENTAGE;
		this.hovered = false;
		transparent_bg = false;
		color_bg_disabled = ASGUI.COLOR_BACKGROUND_HIGHLIGHTED;
		// TOP, BOTTOM and CENTER stack icon and text vertically; any other align only sets the
		// horizontal text position.
		boolean is_horizontal_layout = true;
		if(align != LAYOUT_DEFAULT) {
			if( align == SwingConstants.TOP || align == SwingConstants.BOTTOM || align == SwingConstants.CENTER) {
				setVerticalTextPosition(align);
				is_horizontal_layout = false;
			} else {
				setHorizontalTextPosition(align);
			}
		}
		this.layout = layout;
		Icon icon = getIcon();
		this.orig_icon = icon;
		// Empty ASLabels with weight 100 at both ends act as fillers around the content labels,
		// which get weight 1. The icon goes before the text unless align is LEFT (horizontal) or
		// TOP (vertical); with LEFT the order is filler, text, trailing text, icon, filler.
		if(layout == LAYOUT_IMAGE_TEXT) {
			// Render icon/text with flexible sizing and side-by-side layout
			setIcon(null, false);
			String label = getText();
			// Clears the JButton's own text so only the child label shows it.
			super.setText("");
			setLayout(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.insets = new Insets(0, 0, 0, 0);
			c.weightx = 100;
			c.weighty = 100;
			if(is_horizontal_layout) {
				c.gridheight = GridBagConstraints.REMAINDER;
			} else {
				c.gridwidth = GridBagConstraints.REMAINDER;
			}
			add(new ASLabel(), c);
			if(is_horizontal_layout) {
				c.weightx = 1;
			} else {
				c.weighty = 1;
			}
			if(icon != null && ((is_horizontal_layout && align != SwingConstants.LEFT) || (!is_horizontal_layout && align != SwingConstants.TOP))) {
				add((l_icon = new ASLabel(icon)), c);
			} 
			if(is_horizontal_layout) {
				add((l_text = new ASLabel(label, ASGUI.COLOR_TEXT)), c);
			} else {
				add((l_text = new ASLabel(label, ASGUI.COLOR_TEXT, SwingConstants.CENTER)), c);
			}
			l_text.setFont(getFont());
			c.insets.left = 3;
			// Stays hidden until setTrailingText is given a non-null string.
			add((l_trailing_text = new ASLabel("", ASGUI.COLOR_TEXT)), c);
			l_trailing_text.setVisible(false);
			c.insets.left = 1;
			if(icon != null && (align == SwingConstants.LEFT || align == SwingConstants.TOP)) {
				add((l_icon = new ASLabel(icon)), c);
			} 
			if(is_horizontal_layout) {
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 100;
			} else {
				c.gridheight = GridBagConstraints.REMAINDER;
				c.weighty = 100;
			}
			add(new ASLabel(), c);
		} else {
			// With both labels null, the overridden setters fall back to plain JButton behavior.
			l_text = null;
			l_icon = null;
		}
		addMouseListener(this);
		// The background is drawn in paintComponent, so Swing's own fill and border are turned
		// off.
		setOpaque(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		setBackground(ASGUI.COLOR_OK);
		ASGUI.setComponentFont(this, null, Font.PLAIN, ASUtil.isLinux() == false ? 0 : -1);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		// A height of 1 or less, including LAYOUT_DEFAULT, keeps the preferred size; otherwise the
		// current preferred width is kept and only the height is fixed.
		if(1 < height) {
			ASGUI.setComponentDimensions(this, getPreferredSize().width, height);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Goes through the overridden setForeground, so the text label follows and, while hovered,
		// the new color becomes the one restored on exit.
		setForeground(enabled == true ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT_DISABLED);
		
	}
	
	/**
	 * Moves to the next toggle icon and wraps around; with 3 icons, state 2 becomes 3, which is
	 * out of range and so resets to 0.
	 */
	public void updateASButton() {
		toggle_state += 1;
		if(toggle_icons.length <= toggle_state) {
			toggle_state = 0;
		}
		setIcon(toggle_icons[toggle_state]);
	}
	
	public int getToggleState() {
		return toggle_state;
	}
	/**
	 * The state is used as an array index without a range check.
	 */
	public void setToggleState(int state) {
		toggle_state = state;
		setIcon(toggle_icons[toggle_state]);
	}


	public void setHoveredText(String s) {
		hovered_text = s;
	} 
	
	public void setTransparentBackground(boolean b) {
		setTransparentBackground(b, true);
	}
	/**
	 * The default hover color is only installed when none is set yet, so an earlier
	 * setBackgroundHovered is kept.
	 */
	public void setTransparentBackground(boolean b, boolean rollover_background_painted) {
		transparent_bg = b;
		if(transparent_bg && color_bg_hovered == null && rollover_background_painted) {
			setBackgroundHovered(ASGUI.COLOR_BACKGROUND_HOVERED);
		}
	}

	public void setBackgroundHovered(Color c) {
		color_bg_hovered = c;
	}
	public void setTransparentBackgroundHovered(boolean b) {
		transparent_bg_hovered = b;
	}
	public void setBackgroundDisabled(Color c) {
		color_bg_disabled = c;
	}
	public void setRounded(boolean rounded) {
		this.rounded = rounded;
	}
	/**
	 * The tab shape is only painted when the button is not rounded.
	 */
	public void setTab(boolean tab) {
		this.tab = tab;
		this.setFocusPainted(!(this.tab));
	}
	public void setRadiusPercentage(int x) {
		radius_percentage = x;
	}

	public void setClearDuringExecute(boolean b) {
		this.clear_during_execute = b;
	}

	public boolean isExecuting() {
		return executing;
	}
	public void setExecuting(boolean executing) {
		this.setExecuting(executing, null, true);
	}
	public void setExecuting(boolean executing, Icon restore_icon) {
		this.setExecuting(executing, restore_icon, true);
	}
	public void setExecuting(boolean executing, boolean disable) {
		this.setExecuting(executing, null, disable);
	}
	/**
	 * Set the button as executing or not. While executing, the spinner icon is shown and
	 * the text is optionally cleared (saved), to be restored when execution ends.
	 * @param executing
	 * @param restore_icon
	 * @param disable
	 */
	public void setExecuting(boolean executing, Icon restore_icon, boolean disable) {
		ASCommon.debug("ASButton::setExecuting("+executing+","+restore_icon+","+disable+")");
		if(executing == this.executing) {
			return;
		}
		if(clear_during_execute) {
			if(executing) {
				save_text = this.getTextEffective();
				this.setText("");
			} else {
				this.setText(save_text);
			}
		}
		if(use_executing_icon == true) {
			if(restore_icon == null) {
				restore_icon = orig_icon;
			}
			if(executing) {
				setIcon(executing_icon != null ? executing_icon : ASGUI.getSpinnerIcon(true), false);
				setDisabledIcon(executing_icon != null ? executing_icon : ASGUI.getSpinnerIcon(true), false);
			} else {
				// Restore original icons
				setIcon(restore_icon, false);
				// Fallback order for the disabled icon: orig_disabled_icon, then orig_icon, then
				// an empty icon.
				setDisabledIcon(orig_disabled_icon != null ? orig_disabled_icon : orig_icon != null ? orig_icon : ASGUI.getEmptyIcon(), false);
			}
		}
		this.executing = executing;
		setEnabled(disable == true ? !this.executing : true);
		
	}
	/**
	 * Passing null turns icon swapping off for good, because nothing sets use_executing_icon back
	 * to true.
	 */
	public void setExecutingIcon(ImageIcon icon) {
		executing_icon = icon;
		if(icon == null) {
			use_executing_icon = false;
		}
	}
	/**
	 * Set overlay text which will be rendered in the upper right corner.
	 * @param s
	 * @param bg
	 */
	public void setOverlayText(String s, Color bg) {
		overlay_text = s;
		overlay_bg = bg;
		invalidate();
		repaint();
	}
	/**
	 * Get trailing text, or null if the button has no trailing text label.
	 * @return
	 */
	public String getTrailingText() {
		return l_trailing_text != null ? l_trailing_text.getText() : null;
	}

	/**
	 * Set/unset trailing text, hidden when null.
	 * @param s
	 * @param fg
	 */
	public void setTrailingText(String s, Color fg) {
		// Does nothing unless the image-text layout created the trailing label.
		if(l_trailing_text != null) {
			l_trailing_text.setText(s);
			l_trailing_text.setVisible(s != null);
			l_trailing_text.setForeground(fg);
			invalidate();
			repaint();
		}
	}

	/**
	 * Some storage for things not fit for the utility field.
	 * @return
	 */
	public Object getUserData() {
		return user_data;
	}
	public void setUserData(Object data) {
		this.user_data = data;

	}

	/**
	 * Execute some operation on a thread, run...
	 * @param r		Runnable or ASRunnable instance
	 */
	public boolean execute(Object r) {
		return this.execute(r, false, true, null);
	}

	public boolean execute(Object r, boolean disable) {
		return this.execute(r, false, disable, null);
	}
	
	public boolean execute(Object r, Object arg) {
		return this.execute(r, false, true, arg);
	}
	
	/**
	 * Returns false when a run is in progress and force is false. With force, the nested
	 * setExecuting(true) call returns early because the state is already set, and whichever task
	 * finishes first clears the executing state. An r that is neither Runnable nor ASRunnable runs
	 * nothing, but the button still goes into the executing state and back out of it.
	 */
	public boolean execute(Object r, boolean force, boolean disable, Object arg) {
		if(ASCommon.isDEBUG()) {
			ASCommon.debug("ASButton:execute("+r+","+force+","+disable+","+arg+")");
		}
		if(executing == true && force == false) {
			if(ASCommon.isDEBUG()) {
				ASCommon.debug("ASButton:execute; Already executing!");
			}
			return false;
		}
		// Captured before the spinner replaces it. In the image-text layout the JButton's own icon
		// is null, so the restore then falls back to orig_icon.
		final Icon saved_icon = this.getIcon();
		Runnable r_init = new Runnable() {
			@Override
			public void run() {
				setExecuting(true, disable);
			}
		};
		// setExecuting changes Swing components, so it runs on the event dispatch thread: directly
		// if already there, otherwise queued.
		if(SwingUtilities.isEventDispatchThread()) {
			r_init.run();
		} else {
			SwingUtilities.invokeLater(r_init);
		}
		// The task runs on a plain new thread. The finally block posts the reset to the event
		// dispatch thread even if the task throws.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(r instanceof Runnable) {
						((Runnable) r).run();
					} else if(r instanceof ASRunnable) {
						((ASRunnable) r).run(arg);
					}
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							setExecuting(false, saved_icon);
						}
					});
				}
			}
		}).start();
		return true;
	}


	public void setHoverable(boolean hoverable) {
		this.hoverable = hoverable;
	}
	/**
	 * While hovered, the new color is recorded so that mouseExited restores the latest color
	 * rather than the one from before the hover.
	 */
	@Override
	public void setForeground(Color c) {
		super.setForeground(c);
		if(l_text != null) {
			l_text.setForeground(c);
		}
		if(hoverable && hovered) {
			color_hovered_prev = c;
		}
	}
	public String getTextEffective() {
		if(l_text != null) {
			return l_text.getText();
		} else {
			return super.getText();
		}
	}
	public Icon getIconEffective() {
		if(l_icon != null) {
			return l_icon.getIcon();
		} else {
			return super.getIcon();
		}
	}
	
	@Override
	public void setText(String text) {
		if(l_text != null) {
			l_text.setText(text);
		} else {
			super.setText(text);
		}
	}

	@Override
	public void setIcon(Icon icon) {
		this.setIcon(icon, true);
	}

	public void setIcon(Icon icon, boolean orig) {
		if(l_icon != null) {
			l_icon.setIcon(icon);
		} else {
			super.setIcon(icon);
		}
		if(orig == true ) {
			orig_icon = icon;
		}
	}

	@Override
	public void setDisabledIcon(Icon icon) {
		this.setDisabledIcon(icon, true);
	}

	/**
	 * Always applied to the JButton itself, even when a child icon label shows the normal icon.
	 */
	public void setDisabledIcon(Icon icon, boolean orig) {
		super.setDisabledIcon(icon);
		if(orig == true ) {
			orig_disabled_icon = icon;
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if(l_text != null) {
			l_text.setFont(font);
		} 
	}
	private void updateButton() {
	}
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * setForeground runs before hovered becomes true, so the hover color itself is not recorded in
	 * color_hovered_prev. The rollover icon is swapped by hand only when a child icon label
	 * exists.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if(hoverable && !hovered) {
			color_hovered_prev = getForeground();
			if(l_icon != null && getRolloverIcon() != null) {
				icon_hovered_prev = l_icon.getIcon();
				l_icon.setIcon(getRolloverIcon());
			}
			setForeground(ASGUI.COLOR_TEXT_HOVERED);
			hovered = true;
			if(hovered_text != null) {
				_saved_text = getTextEffective();
				setText(hovered_text);
			}
			invalidate();
			repaint();
		}
	}

	/**
	 * When selected is set, the hover foreground is kept after the pointer leaves.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		if(hovered && hoverable) {
			hovered = false;
			if(!selected) {
				setForeground(color_hovered_prev != null ? color_hovered_prev : ASGUI.COLOR_TEXT_ACTIVE);
			}
			if(l_icon != null && icon_hovered_prev != null) {
				l_icon.setIcon(icon_hovered_prev);
			}
			if(hovered_text != null) {
				setText(_saved_text);
			}
			invalidate();
			repaint();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}


	@Override
	protected void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// A transparent button gets no base color; a disabled one uses color_bg_disabled, or
		// COLOR_BACKGROUND_HIGHLIGHTED if that is null.
		Color color_bg = null;
		if(!transparent_bg) {
			if(isEnabled()) {
				color_bg = getBackground();
			} else if(!isEnabled()) {
				color_bg = color_bg_disabled != null ? color_bg_disabled : ASGUI.COLOR_BACKGROUND_HIGHLIGHTED;
			}
		} 
		// A custom hover color replaces the base color, and on a transparent button it is the only
		// fill. Without one, or with transparent_bg_hovered set, an opaque background is
		// brightened by 20 instead.
		if(this.hovered && isEnabled()) {
			if(transparent_bg_hovered || color_bg_hovered == null) {
				if(color_bg != null && !transparent_bg) {
					color_bg = ASGUI.brighter(color_bg, 20);
				}
			} else {
				color_bg = color_bg_hovered;
			}
		}
		if(color_bg != null) {
			g.setColor(color_bg);
			if(rounded == false) {
				if(tab == true) {
					// The arc from 180 degrees sweeping 90 clockwise rounds only the top-left
					// corner; the two rectangles fill the right part and the square below the arc.
					int h2 = getHeight()/2;
					g.fillArc(0, 0, getHeight(), getHeight(), -180, -90);
					g.fillRect(h2, 0, getWidth()-h2, getHeight());
					g.fillRect(0, h2, h2, h2+1);
				} else {
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			} else {
				// Four corner arcs plus two overlapping rectangles, one spanning the width and one
				// the height, fill the rounded shape; the +1 closes one-pixel gaps. Each rectangle
				// is skipped when the arc size exceeds that dimension.
				int radius_height = radius_percentage * getHeight()/50;
				g.fillArc(0, 0, radius_height, radius_height, 180, -90);
				g.fillArc(getWidth()-radius_height, 0, radius_height, radius_height, 90, -90);
				g.fillArc(getWidth()-radius_height, getHeight()-radius_height, radius_height, radius_height, 0, -90);
				g.fillArc(0, getHeight()-radius_height, radius_height, radius_height, -90, -90);

				if(radius_height <= getWidth()) {
					g.fillRect(radius_height/2, 0, getWidth()-radius_height+1, getHeight());
				}
				if(radius_height <= getHeight()) {
					g.fillRect(0, radius_height/2, getWidth(), getHeight()-radius_height+1);
				}
			}
		}

		// Draws text, icon and child labels on top of the custom background, since content-area
		// filling is off.
		super.paintComponent(g);
		if(overlay_text != null) {
			Font f = new Font(getFont().getFamily(), Font.PLAIN, ASGUI.scale(11));
			// Add overlay_text
			g.setFont(f);
		    FontMetrics metrics = g.getFontMetrics(f);
		    Rectangle2D bounds = metrics.getStringBounds(overlay_text, g);
		    // Right-aligns the overlay one pixel from the right edge at the top, on a box padded 2
		    // pixels each side, with the baseline placed inside that box.
		    int x = getWidth() - (int)bounds.getWidth()-1;
		    int y = 0;
		    g.setClip(0, 0,  getWidth(), getHeight());
		    if(overlay_bg != null) {
		    	g.setColor(overlay_bg);
		    }
		    g.fillRect(x-2, y-1, (int)bounds.getWidth()+4, (int)bounds.getHeight()+4);
		    g.setColor(getForeground());
		    g.drawString(overlay_text, x, y+(int)bounds.getHeight()-1);
		}
	}
}
