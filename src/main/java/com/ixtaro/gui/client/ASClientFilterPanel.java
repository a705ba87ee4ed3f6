/*
 * Client filter panel that passes its arguments to ASFilterPanel with a leading true flag and
 * keeps an integer type value that callers read and set.
 */
package com.ixtaro.gui.client;

import com.ixtaro.gui.common.ASFilterPanel;

/**
 * Widget to free text and filter from
 * search related GUI components.
 * 
 *
 */
public class ASClientFilterPanel extends ASFilterPanel {

	private static final long serialVersionUID = 7704732766505693503L;

	/**
	 * Starts at 1, and setType stores any int without a range check.
	 */
	private int type = 1;

	private boolean online = true;


	public ASClientFilterPanel(boolean expanded, boolean show_filter_button,
			Runnable search_action, Runnable show_filter_action) {
		super(true, expanded, show_filter_button, search_action, show_filter_action);
		
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}


	
}
