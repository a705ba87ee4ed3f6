package com.ixtaro.gui.common;

import com.ixtaro.common.entity.ASJob;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Font;

/**
 * Rounded, non interactive pill showing a job status in its status colors.
 */
public class ASStatusButton extends ASButton {

	private static final long serialVersionUID = 1526830452281939075L;

	public ASStatusButton() {
		super("");
		setRounded(true);
		setHoverable(false);
		setFocusPainted(false);
		ASGUI.setComponentFont(this, null, Font.BOLD, -1);
	}

	public void setStatus(String status) {
		Color fg = ASGUI.COLOR_TEXT_ACTIVE;
		Color bg = ASGUI.COLOR_BACKGROUND_HIGHLIGHTED;
		if (status.equalsIgnoreCase(ASJob.STAT_INIT)) {
			bg = ASGUI.COLOR_INIT;
		} else if (status.equalsIgnoreCase(ASJob.STAT_PENDING)) {
			bg = ASGUI.COLOR_PENDING;
		} else if (status.equalsIgnoreCase(ASJob.STAT_WAITING)) {
			bg = ASGUI.COLOR_WAITING;
		} else if (status.equalsIgnoreCase(ASJob.STAT_RUNNING)) {
			fg = ASGUI.COLOR_EXECUTING;
			bg = ASGUI.COLOR_EXECUTING_BG;
		} else if (status.equalsIgnoreCase(ASJob.STAT_PAUSED)) {
			fg = ASGUI.COLOR_PAUSED;
			bg = ASGUI.COLOR_PAUSED_BG;
		} else if (status.equalsIgnoreCase(ASJob.STAT_FAILED)) {
			fg = ASGUI.COLOR_FAILED;
			bg = ASGUI.COLOR_FAILED_BG;
		} else if (status.equalsIgnoreCase(ASJob.STAT_DONE)) {
			fg = ASGUI.COLOR_DONE;
			bg = ASGUI.COLOR_DONE_BG;
		} else if (status.equalsIgnoreCase(ASJob.STAT_ABORTED)) {
			fg = ASGUI.COLOR_ABORTED;
			bg = ASGUI.COLOR_ABORTED_BG;
		}
		setText(status.toUpperCase());
		setToolTipText("Status: " + status);
		setForeground(fg);
		setBackground(bg);
	}

}
