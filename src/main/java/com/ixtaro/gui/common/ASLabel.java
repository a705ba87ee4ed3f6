/*
 * Provides a JLabel styled with the theme text color, no background and a platform-dependent font
 * style. It can also paint a pill-shaped background, draw a small text badge in the bottom-right
 * corner, and run a Runnable on a background thread with a spinner icon. For such a run, execute
 * saves the current icon and visibility, switches to the spinner on the Swing event thread, and
 * restores both there when the Runnable finishes or throws. The executing flag makes execute
 * refuse a second run while one is in progress.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The Ixtaro label. Styled much like ASButton with foreground text color, but
 * without background, border etc.
 *
 */
public class ASLabel extends JLabel {

	private static final long serialVersionUID = 7276579467571357264L;
	/** Free boolean data, e.g. for table rendering */
	public boolean bool_data;
	private boolean rounded;
	/**
	 * Becomes true when the spinner is set on the event thread and false when the run's icon is
	 * restored; execute returns false while it is true.
	 */
	private boolean executing;
	/**
	 * Shared by the start and finish steps of one execute call so a label hidden beforehand is
	 * visible only while the Runnable runs.
	 */
	private boolean was_hidden_prior_execution;
	private String overlay_text;

	public ASLabel() {
		initASLabel();
	}

	public ASLabel(String text) {
		super(text);
		initASLabel();
	}

	public ASLabel(String text, Color c) {
		super(text);
		initASLabel();
		setForeground(c);
	}

	public ASLabel(Color c) {
		super("");
		initASLabel();
		setForeground(c);
	}

	public ASLabel(String text, Icon image, Color c) {
		super(text, image, LEFT);
		initASLabel();
		setForeground(c);
	}

	public ASLabel(String text, Color c, int horizontalAlignment) {
		super(text, horizontalAlignment);
		initASLabel();
		setForeground(c);
	}

	public ASLabel(String text, Icon image, Color c, int horizontalAlignment) {
		super(text, image, horizontalAlignment);
		initASLabel();
		setForeground(c);
	}

	public ASLabel(Icon image) {
		super(image);
		initASLabel();
	}

	/**
	 * The enabled state is set before the shared styling runs, and that styling does not reset it.
	 */
	public ASLabel(Icon image, boolean enabled) {
		super(image);
		setEnabled(enabled);
		initASLabel();
	}

	public ASLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		initASLabel();
	}

	public ASLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
		initASLabel();
	}

	public ASLabel(String text, Icon icon) {
		super(text, icon, LEFT);
		initASLabel();
	}

	public ASLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
		initASLabel();
	}

	// Style common between all ASLabel-constructors
	private void initASLabel() {
		this.setForeground(ASGUI.COLOR_TEXT);
		this.setOpaque(false);
		ASGUI.setComponentFont(this, null, -1, ASUtil.isLinux() ? -1 : Font.PLAIN);
		overlay_text = null;
	}

	/**
	 * Make label look more rounded. Transparent content. Good for tags.
	 * 
	 * @param rounded
	 */
	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		// The margin adds 5 px on the left and right inside the existing border; passing false
		// keeps any margin already added.
		if (rounded) {
			setOpaque(false);
			Border border = this.getBorder();
			Border margin = new EmptyBorder(0, 5, 0, 5);
			this.setBorder(new CompoundBorder(border, margin));
		}
	}

	/**
	 * Set optional text to be showed ontop Icon. Drawn in the foreground color
	 * on an action colored box, positioned in bottom right corner.
	 * 
	 * @param s
	 */
	public void setOverlayText(String s) {
		overlay_text = s;
		// invalidate and repaint make the next paint pass draw the new overlay, or drop it when s
		// is null.
		this.invalidate();
		this.repaint();
	}

	public void setExecuting(boolean executing) {
		this.setExecuting(executing, null);
	}

	public void setExecuting(boolean executing, Icon restore_icon) {
		// A null restore icon falls back to the theme's empty icon rather than removing the icon.
		if (restore_icon == null) {
			restore_icon = ASGUI.getEmptyIcon();
		}
		setIcon(executing ? ASGUI.getSpinnerIcon(true) : restore_icon);
		this.executing = executing;
	}
	
	/**
	 * Run runnable in a background thread, showing a spinner icon meanwhile.
	 * 
	 * @param r
	 * @return If runnable was executed
	 */
	public boolean execute(final Runnable r) {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug("ASLabel:execute(" + r + ")");
		}
		// While a run is in progress r is not run and false is returned.
		if (executing) {
			return false;
		}
		was_hidden_prior_execution = !isVisible();
		// Captured before the spinner replaces it so the finish step can put it back.
		final Icon saved_icon = getIcon();
		final Runnable r_init = new Runnable() {

			@Override
			public void run() {
				setExecuting(true);
				if (was_hidden_prior_execution) {
					setVisible(true);
				}
			}
		};
		// Off the event thread the spinner setup is queued; the worker thread is started without
		// waiting for it.
		if (SwingUtilities.isEventDispatchThread()) {
			r_init.run();
		} else {
			SwingUtilities.invokeLater(r_init);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// finally restores the icon and visibility even when r throws; the exception still
				// ends the worker thread.
				try {
					r.run();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							setExecuting(false, saved_icon);
							if (was_hidden_prior_execution) {
								setVisible(false);
							}
							executing = false;
						}
					});
				}
			}
		}).start();
		return true;
	}

	@Override
	protected void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The background is painted by hand because the label is not opaque. Example with width
		// 100 and height 20: a left half-circle of diameter 20, a rectangle from x 10 that is 80
		// wide, and a right half-circle starting at x 79.
		if (rounded) {
			Color color = getBackground();
			g.setColor(color);
			g.fillArc(0, 0, getHeight(), getHeight(), 90, 180);
			g.fillRect(getHeight() / 2, 0, getWidth() - getHeight(),
					getHeight());
			g.fillArc(getWidth() - getHeight() - 1, 0, getHeight(), getHeight(),
					270, 180);
		}
		super.paintComponent(g);

		if (overlay_text != null) {
			Font f = new Font(getFont().getFamily(), Font.PLAIN, ASGUI.scale(9));
			g.setFont(f);
			FontMetrics metrics = g.getFontMetrics(f);
			Rectangle2D bounds = metrics.getStringBounds(
					overlay_text, g);

			// The text ends 1 px from the right edge with its baseline 1 px above the bottom; e.g.
			// width 32 and text width 10 give x = 21, and the action-colored box is 2 px wider
			// than the text, starting at x - 1.
			int x = (getWidth() - (int) bounds.getWidth()) - 1;
			int y = getHeight() - 1;
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(ASGUI.COLOR_ACTION);
			g.fillRect(x - 1, y - (int) bounds.getHeight() + 2,
					(int) bounds.getWidth() + 2,
					(int) bounds.getHeight() + 2);

			g.setColor(getForeground());
			g.drawString(overlay_text, x, y);
		}

	}

}
