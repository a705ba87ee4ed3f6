package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.job.task.ASTaskPanel;

/**
 * Task priority (1-1000, default 500) on a background telling high, medium or
 * low priority. Mouse events go to the task panel, as for its other cells.
 */
public class ASPriorityLabel extends ASLabel {

	private static final long serialVersionUID = -6059389740012733458L;

	private static final int DEFAULT_PRIORITY = 500;

	public ASPriorityLabel(ASTaskPanel tp, int priority) {
		super("", CENTER);
		setOpaque(true);
		ASGUI.setComponentFont(this, ASGUI.getFontName(ASGUI.FONT_FIXED), -1, -1);
		addMouseListener(tp);
		setPriority(priority);
	}

	/**
	 * @param priority
	 *            -1 for the default priority
	 */
	public void setPriority(int priority) {
		int effective = priority >= 0 ? priority : DEFAULT_PRIORITY;
		setText(String.valueOf(effective));
		setForeground(priority >= 0 ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT_INACTIVE);
		if (effective > DEFAULT_PRIORITY) {
			setBackground(ASGUI.COLOR_PRIO_HIGH);
		} else if (effective < DEFAULT_PRIORITY) {
			setBackground(ASGUI.COLOR_PRIO_LOW);
		} else {
			setBackground(ASGUI.COLOR_PRIO_MEDIUM);
		}
		setToolTipText("Priority: " + (priority >= 0 ? priority : "default(" + DEFAULT_PRIORITY + ")"));
	}

}
