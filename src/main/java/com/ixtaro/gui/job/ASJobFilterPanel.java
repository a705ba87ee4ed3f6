package com.ixtaro.gui.job;

import com.ixtaro.gui.common.ASFilterPanel;

/**
 * Free text search and filters (job type, transfer direction, empty queues)
 * of the job monitor.
 *
 */
public class ASJobFilterPanel extends ASFilterPanel {

	private static final long serialVersionUID = -5419072316658829304L;

	// Job type, -1 = all
	private int type = -1;

	// -1 = both, 0 = downloads, 1 = uploads
	private int direction = -1;

	private boolean show_empty_queues = false;

	public ASJobFilterPanel(boolean expanded, boolean show_filter_button,
			Runnable search_action, Runnable show_filter_action) {
		super(true, expanded, show_filter_button, search_action, show_filter_action);

	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean showEmptyQueues() {
		return show_empty_queues;
	}

	public void setShowEmptyQueues(boolean show_empty_queues) {
		this.show_empty_queues = show_empty_queues;
	}

}
