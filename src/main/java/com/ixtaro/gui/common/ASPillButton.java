package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

/**
 * Rounded button laid out by subclasses with GridBag children (picture, name,
 * context icon...). Subclasses restyle their children in
 * {@link #updatePillButton()}, called whenever the hover state changes.
 */
public abstract class ASPillButton extends ASButton {

	private static final long serialVersionUID = -4215803364416298310L;

	/**
	 * @param round
	 *            True for fully round ends, false for the standard rounded
	 *            corners
	 * @param clickable
	 *            True if the whole button acts on click (hand cursor), false
	 *            if it only hosts a context menu
	 */
	public ASPillButton(boolean round, boolean clickable) {
		super();
		setLayout(new GridBagLayout());
		setRounded(true);
		setRadiusPercentage(round ? 50 : DEFAULT_RADIUS_PERCENTAGE);
		setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		setBackgroundHovered(ASGUI.COLOR_BACKGROUND_HOVERED);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(clickable ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** Sized by its children, not by the (empty) button text */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		return getLayout().preferredLayoutSize(this);
	}

	/** Restyle children after a state change */
	protected abstract void updatePillButton();

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		updatePillButton();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		updatePillButton();
	}

}
