/*
 * Shows one group of job rows under a header: a named queue, or a pending, active or finished
 * group. setData(JSONObject, ...) matches incoming job JSON to the existing ASJobPanel children by
 * id. Matching rows are updated in place, unseen ids get new rows, and rows left unflagged are
 * dropped. Any change in rows or position leads to regenerate, which rebuilds the header and every
 * row; otherwise only setData(ASJob) runs. Both routes end in updateJobQueuePanel, which
 * recomputes the header text, tooltip, colours and visibility from the current monitor mode. The
 * inner header panel keeps a hover flag that shows the admin buttons, and compareTo orders queue
 * panels by queue priority.
 */
package com.ixtaro.gui.job;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.entity.ASEntityListRowBase;
import com.ixtaro.gui.view.ASMonitorView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.json.simple.JSONObject;

/**
 * Unchecked warnings are suppressed because json-simple's JSONObject is a raw map, so calls such
 * as put in getJobGroupingJSON are unchecked.
 */
@SuppressWarnings("unchecked")
public class ASJobQueuePanel extends ASEntityListRowBase{

	private static final long serialVersionUID = -5948624678769690323L;

	/**
	 * Header row holding the icon, the text label, three admin buttons and a right-hand action
	 * button, all created by regenerate. Its hovered flag decides whether the admin buttons are
	 * shown.
	 */
	private class ASJobQueueHeaderPanel extends ASPanel implements MouseListener{

		private static final long serialVersionUID = -8611319151328296122L;

		public JLabel l_icon;
		public JLabel l_label;
		public ASButton b_edit;
		public ASButton b_delete;
		public ASButton b_create;
		public ASButton b_right;
		public boolean hovered;
		
		/**
		 * regenerate passes true only for plain queue panels outside the attention, my-jobs and
		 * farm modes, so only those headers track hovering.
		 */
		public ASJobQueueHeaderPanel(boolean hoverable) {
			if(hoverable) {
				addMouseListener(this);
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {}
		
		@Override
		public void mousePressed(MouseEvent e) {}
		
		@Override
		public void mouseReleased(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent me) {
			// The header's labels and buttons also report to this listener. Moving onto a child
			// fires an exit followed by an enter, and the guards keep the flag a simple boolean
			// with no extra refreshes.
			if(!hovered) {
				hovered = true;
				update();
			}
		}
		@Override
		public void mouseExited(MouseEvent me) {
			if (hovered) {
				hovered = false;
				update();
			}
		}

		
		public void update() {
			if (hovered) {
				setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
				setOpaque(true);
			} else {
				setBackground(null);
				setOpaque(false);
			}
			// Hover changes rerun the outer panel's setData(ASJob), which calls
			// updateJobQueuePanel and so shows or hides the admin buttons to match the new flag.
			ASJobQueuePanel.this.setData(ASJobQueuePanel.this.q);
		}
		
	}

	public static final int TYPE_QUEUE = 0;
	public static final int TYPE_GROUP = 1;
	/**
	 * The LABEL_ values are the group labels returned by determineLabel and compared
	 * case-insensitively by the display logic. A named queue uses the job's queue string instead.
	 */
	public static final String LABEL_PENDING = "label:PENDING";
	public static final String LABEL_ACTIVE = "label:ACTIVE";
	public static final String LABEL_FINISHED = "label:FINISHED";
	public static final String LABEL_UNKNOWN = "label:UNKNOWN";
	public static final int MAX_JOB_POSITION = Integer.MAX_VALUE;
	public static final int NO_JOB_POSITION = Integer.MIN_VALUE;
	
	/**
	 * When true, regenerate adds a sort row above the job rows, but not in my-jobs mode or in the
	 * attention queue.
	 */
	public static final boolean ENABLE_SORTING = true;
	public String label;
	public ASJobQueueHeaderPanel p_header;
	/**
	 * The sort row from the last regenerate. getJobCount leaves it out so that it is not counted
	 * as a job.
	 */
	ASJobPanel p_sorting;
	
	/**
	 * Placeholder shown only in my-jobs mode when there are no jobs. Each regenerate resets it to
	 * null before deciding whether to add it.
	 */
	public ASLabel l_empty_jobs;
	
	/**
	 * Queue entity behind this panel; it may be null for group panels. getQueueIndex and the
	 * header tooltip check for null.
	 */
	public ASJob q;
	/**
	 * Number of job rows added by the last regenerate. It drives panel and header visibility,
	 * while getJobCount counts the live children.
	 */
	private int job_count;
	
	
	/**
	 * With null data, no rows or header exist until setData is called. updateJobQueuePanel returns
	 * early until regenerate has built p_header.
	 */
	public ASJobQueuePanel(String label, ASJob q, JSONObject data) {
		super();
		this.label = label;
		if (label == null) {
			ASCommon.warning("NULL label with job queue " + q + ", data: " + data);
		}
		addMouseListener(this);
		isAttentionQueue();
		addKeyListener(ASWindow.getWindow());
		if (data != null) {
			setData(data, q, false);
		}
	}
		
	/**
	 * The pending group is the attention queue, which gets its own icon, bold text, a "View"
	 * button and click-to-maximize behaviour.
	 */
	public boolean isAttentionQueue() {
		return LABEL_PENDING.equalsIgnoreCase(this.label);
	}
	
	/**
	 * Determine which queue panel that represents given job JSON data.
	 */
	public static String determineLabel(JSONObject job_data) {
		// In my-jobs mode only the finished or active group is chosen. Otherwise unfinished jobs
		// go to their queue string when one is present. For example, status "running" with queue
		// "render" gives "render", and status "done" gives LABEL_FINISHED in either mode.
		String status = (String)job_data.get("status");
		String result = "";
		
		boolean is_home = ASWindow.getMonitor().getMode() == ASMonitorView.MODE_MYJOBS;
		
		if (is_home) {
			// For home mode, we label and sort by finished or active, i.e two main job queue panels.
			if (status.equals("aborted") || status.equals("done")) {
				result = LABEL_FINISHED;
			} else {
				result = LABEL_ACTIVE;
			}
		} else {
			if (!status.equals("aborted") && !status.equals("done")) {
				if (job_data.get("queue") != null) {
					result = ASUtil.jsonGetString(job_data, "queue");
				} else {
					result = LABEL_ACTIVE;
				}
			} else {
				result = LABEL_FINISHED;
			}
		}
		return result;
	}

	/**
	 * Builds the shape setData reads: an empty "jobs" list, plus "queue" only when a queue is
	 * given.
	 */
	public static JSONObject getJobGroupingJSON(ASJob q) {
		JSONObject result = new JSONObject();
		result.put("jobs", new ArrayList<JSONObject>());
		if(q != null) {
			result.put("queue", q);
		}		
		return result;
	}
	
	@Override
	public void setUpdated(boolean updated) {
		super.setUpdated(updated);
		// Passes the flag on to every row, including the sort row.
		for (int idx = 0; idx < this.getComponents().length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				((ASJobPanel) c).setUpdated(updated);
			}
		}
	}
	
	public ASJobViewPanel getJobViewPanel() {
		// Returns the view panel of the first row that has one open, or null.
		for (int idx = 0; idx < this.getComponents().length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				ASJobPanel jp = (ASJobPanel) c;
				if (jp.jvp != null) {
					return jp.jvp;
				}
			}
		}
		return null;
	}

	
	@Override
	public boolean setData(JSONObject data, ASEntity q, boolean unused_bool_data) {
		// Each job row is reset below to not-updated, while the sort row is kept flagged. A job
		// row survives the later sweep only if its updated flag is set again in between.
		this.updated = true;

		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				ASJobPanel jp = (ASJobPanel) c;
				jp.setUpdated(jp.panel_type == ASJobPanel.PANEL_TYPE_SORTROW);
			}					
		}
		
		
		// An empty panel always regenerates, which is how the first fill builds the header.
		boolean regenerate = getComponentCount() == 0;
		@SuppressWarnings("unchecked")
		ArrayList<JSONObject> jobs = (ArrayList<JSONObject>) data.get("jobs");
		ArrayList<ASJobPanel> jobs_updated = new ArrayList<ASJobPanel>();
		// Example: the rows are A and B, and the incoming jobs are B and C. B is updated in place,
		// C gets a new row and forces a rebuild, and A stays unflagged, so the sweep drops it.
		for (int idx = 0; idx < jobs.size(); idx++) {
			JSONObject job_data = jobs.get(idx);
			// Update our UI queue content by examining our job components
			boolean found = false;
			for (int idx2 = 0; idx2 < current_components.length; idx2++) {
				Component c = this.getComponent(idx2);
				if (c instanceof ASJobPanel) {
					ASJobPanel jp2 = (ASJobPanel) c;
					if(jp2.job.id.equals(job_data.get("id"))) {
						// Found me - just update
						boolean position_changed = jp2.setData(job_data, null, false);
						if (position_changed) {
							regenerate = true;
						}
						found = true;
						break;
					}
				}
			}
			if (!found) {
				jobs_updated.add(new ASJobPanel(this, job_data));
				regenerate = true;
				if (ASCommon.isDEBUG()) {
					ASCommon.debug("ASJobQueuePanel(" + label + "); Regenerating due to new job: " + job_data);
				}
			}
		}
			

		
		// Rows still unflagged are emptied and left out of jobs_updated. Because regenerate
		// removes all children, they disappear from the panel.
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				ASJobPanel jp = (ASJobPanel) c;
				if (jp.panel_type == ASJobPanel.PANEL_TYPE_JOB) {
					if (jp.isUpdated()) {
						jobs_updated.add(jp);
					} else {
						jp.removeAll();
						regenerate = true;
					}
				}
			}
		}

		
		// A null queue argument keeps the current queue rather than clearing it.
		ASJob q_effective = this.q;
		if (q != null) {
			q_effective = (ASJob) q; // Update mine
		}
		if (regenerate) {
			return regenerate(jobs_updated, q_effective);
		} else {
			// No row change, so only the header is refreshed. The result reports whether the queue
			// priority changed.
			return setData(q_effective);
		}
	}
	
	
	
	
	
	/**
	 * Rebuilds the header and rows from scratch. With a null list, it reuses the current job rows
	 * and skips the sort row and other children. The returned value comes from setData(ASJob).
	 */
	public boolean regenerate(ArrayList<ASJobPanel> jobs, ASJob q) {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug("ASJobQueuePanel(" + label + ")::regenerate(" + (jobs!= null? jobs.size() : 0) + ", " + q + ")");
		}
		
		// The attention flag overrides the mode flags. is_jobs is true only for a plain queue
		// panel outside my-jobs and farm modes.
		boolean is_attention_jobs = isAttentionQueue();
		boolean is_home = !is_attention_jobs && ASWindow.getMonitor().getMode() == ASMonitorView.MODE_MYJOBS;
		boolean is_jobs = !is_attention_jobs && !is_home && ASWindow.getMonitor().getMode() != ASMonitorView.MODE_FARM;

		if (jobs == null) {
			jobs = new ArrayList<ASJobPanel>();
			for (int idx = 0; idx < getComponentCount(); idx++) {
				if (
						this.getComponent(idx) instanceof ASJobPanel 
						&& 
						((ASJobPanel)this.getComponent(idx)).panel_type == ASJobPanel.PANEL_TYPE_JOB
				) {
					jobs.add((ASJobPanel)this.getComponent(idx));
				}
			}
		}

		// Rows are put in their natural ordering, since jobs_updated lists new rows ahead of kept
		// ones.
		Collections.sort(jobs);
		
	
		// A new header object is created on every rebuild, so any hover state is lost and starts
		// as not hovered.
		removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		// Header
		this.p_header = new ASJobQueueHeaderPanel(!is_attention_jobs && is_jobs);
		if (!is_attention_jobs && !is_home) {
			this.p_header.setBorder(
					BorderFactory.createMatteBorder(
							0, 0, 2, 0, 
							ASGUI.COLOR_BACKGROUND_HIGHLIGHTED
					)
			);
		}
		
		this.p_header.setLayout(new GridBagLayout());
		GridBagConstraints c_header = ASGUI.createDefaultGridbagconstraints();
		c_header.gridheight=GridBagConstraints.REMAINDER;
		c_header.insets = new Insets(1, 15, 1, 1);
		if (is_attention_jobs) {
			this.p_header.l_icon =  new ASLabel(ASGUI.getMatIcon("announcement", ASGUI.COLOR_EMOJI));
		} else {
			this.p_header.l_icon =  new ASLabel(ASGUI.getMatIcon("layers"));
		}
		this.p_header.l_icon.setVisible(is_attention_jobs || is_jobs);
		this.p_header.add(this.p_header.l_icon, c_header);
		// The text starts empty and is filled in by updateJobQueuePanel.
		this.p_header.l_label = new ASLabel("", is_attention_jobs? ASGUI.COLOR_TEXT_INACTIVE : ASGUI.COLOR_TEXT_DISABLED);
		// Child labels and buttons report to the header listener so that the hover state holds
		// while the pointer is over them.
		this.p_header.l_label.addMouseListener(this.p_header);
		ASGUI.setComponentFont(this.p_header.l_label, null, -1, is_attention_jobs? Font.BOLD : Font.PLAIN);
		this.p_header.add(this.p_header.l_label, c_header);
		
		this.p_header.b_edit = new ASButton(
				"", 
				ASGUI.getMatIcon("edit"),
				ASGUI.COLOR_ACTION
		);
		this.p_header.b_edit.setRolloverIcon(ASGUI.getMatIconHover("edit"));
		this.p_header.b_edit.addMouseListener(this.p_header);
		// The admin buttons start hidden. updateJobQueuePanel shows them only for hovered queue
		// headers when the user has the admin role.
		this.p_header.b_edit.setVisible(false);
		// actionPerformed tells the three buttons apart by comparing the event source.
		this.p_header.b_edit.addActionListener(this);
		this.p_header.b_edit.setTransparentBackground(true);
		ASGUI.setComponentDimensions(this.p_header.b_edit, 16, 16);
		this.p_header.add(this.p_header.b_edit, c_header);
		this.p_header.b_delete = new ASButton(
				"", 
				ASGUI.getMatIcon("delete"),
				ASGUI.COLOR_ACTION
		);
		this.p_header.b_delete.setRolloverIcon(ASGUI.getMatIconHover("delete"));
		this.p_header.b_delete.addMouseListener(this.p_header);
		this.p_header.b_delete.setVisible(false);
		this.p_header.b_delete.addActionListener(this);
		this.p_header.b_delete.setTransparentBackground(true);
		ASGUI.setComponentDimensions(this.p_header.b_delete, 16, 16);
		this.p_header.add(this.p_header.b_delete, c_header);
		this.p_header.b_create = new ASButton(
				"", 
				ASGUI.getMatIcon("add"),
				ASGUI.COLOR_ACTION
		);
		this.p_header.b_create.setRolloverIcon(ASGUI.getMatIconHover("add"));
		this.p_header.b_create.addMouseListener(this.p_header);
		this.p_header.b_create.setVisible(false);
		this.p_header.b_create.addActionListener(this);
		this.p_header.b_create.setTransparentBackground(true);
		ASGUI.setComponentDimensions(this.p_header.b_create, 16, 16);
		this.p_header.add(this.p_header.b_create, c_header);
		
		
		// An empty label with a large weight takes up the spare width and pushes b_right to the
		// far right. REMAINDER then ends the header row.
		c_header.weightx = 100d;
		this.p_header.add(new JLabel(), c_header);
		c_header.weightx = 1d;
		c_header.gridwidth = GridBagConstraints.REMAINDER;
		
		
		
		
		// The attention queue offers "View". Other groups offer a toggle whose text depends on
		// whether the monitor currently shows active jobs.
		this.p_header.b_right = new ASButton(
				is_attention_jobs?
						"View"
					:
						ASWindow.getMonitor().showActive()? 
							"See all"
						: 
							"Back to recent", 
				ASGUI.COLOR_ACTION
			);
		this.p_header.b_right.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
		this.p_header.b_right.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Non-attention panels flip the monitor's active flag. The attention queue instead
				// switches the work view and the monitor to other visibility states.
				if (!is_attention_jobs) {
					ASWindow.getMonitor().setActive(
							!ASWindow.getMonitor().showActive())
					;
				} else {
					if (ASWindow.getWorkView() != null) {
						ASWindow.getWorkView().setVisibility(1);
						ASWindow.getWorkView().updateViewPanel();
					}
					ASWindow.getMonitor().setVisibility(3);
					ASWindow.getMonitor().updateViewPanel();					
				}
			}
		});
		this.p_header.add(this.p_header.b_right, c_header);
		
		c.weightx = 100d;
		c.weighty = 1d;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(this.p_header, c);
		// The header height is fixed at 32 pixels, while its width comes from its own preferred
		// size.
		ASGUI.setComponentDimensions(this.p_header, this.p_header.getPreferredSize().width, 32);
		
		// Rows below the header are indented, with the window's extra spacing added on both sides.
		c.insets = new Insets(1, 10 + ASWindow._space_addon, 0, 0 + ASWindow._space_addon);
		
		this.l_empty_jobs = null;
		this.job_count = jobs.size();
		if (jobs.size() > 0) {
			if(ENABLE_SORTING && ASWindow.getMonitor().getMode() != ASMonitorView.MODE_MYJOBS && !is_attention_jobs) {
				this.add(this.p_sorting = new ASJobPanel(this), c);
			}
			int idx = 0;
			for(ASJobPanel job:jobs) {
				// The last row takes the remaining grid height so the rows stay packed at the top.
				if (idx == jobs.size() - 1) {
					c.gridheight = GridBagConstraints.REMAINDER;
				}
				this.add(job, c);
				idx ++;
			}
		} else if (is_home){
			c.gridheight = GridBagConstraints.REMAINDER;
			this.add(this.l_empty_jobs = new ASLabel("", ASGUI.COLOR_TEXT_SUBTLE), c);
		}

		
		
		// The queue is applied after the rows exist, so the header text counts the new rows.
		boolean retval = setData(q);
		this.invalidate();
		this.repaint();
		
		if (ASCommon.isDEV()) {
			System.out.print("(Q-REGEN:" + this.label + "|" + jobs.size() + ")");
		}
		return retval;
	}
	
	
	
	/**
	 * Returns true on the first assignment or when the priority differs. For example, priority 5
	 * followed by 7 returns true, and 5 followed by 5 returns false.
	 */
	protected boolean setData(ASJob q) {
		boolean retval = false;
		if (this.q == null || this.q.priority != q.priority) {
			retval = true;
		}
		this.q = q;
		updateJobQueuePanel(false);
		return retval;
	}
	
	public void updateJobQueuePanel(boolean update_jobs) {
		if (this.p_header == null) {
			return;
		}
		String s = "";
		
		boolean is_attention_jobs = isAttentionQueue();
		boolean my_jobs = ASWindow.getMonitor().getMode() == ASMonitorView.MODE_MYJOBS;
		boolean is_jobs = !my_jobs && ASWindow.getMonitor().getMode() != ASMonitorView.MODE_FARM;

		if (isAttentionQueue()) {
			// Example: 1 job gives " You have 1 incoming file delivery", and 3 give "deliveries".
			// A trailing colon is added only while the monitor is maximized.
			if (this.getJobCount() > 0) {
				s += " You have " + this.getJobCount() + " incoming file deliver" +
						(1 < this.getJobCount()? "ies" : "y") +
						(ASWindow.getMonitor().isMaximized()? ":" : "");
			} else {
				s += " You have no incoming file deliveries";
			}
		} else if (this.label.equalsIgnoreCase(LABEL_ACTIVE)) {
			if (this.getJobCount() > 0) {
				s += " You have " + this.getJobCount() + " active job" +
						(1 < this.getJobCount()? "s" : "") +
						":";
			} else {
				s += " You have no active jobs";
			}
		} else if (this.label.equalsIgnoreCase(LABEL_FINISHED)) {
			if (my_jobs) {
				String recently = ASWindow.getMonitor().showActive() ? "recently " : "";
				if (this.getJobCount() > 0) {
					s += " You have " + this.getJobCount() + " " + recently + "finished job" +
							(1 < this.getJobCount() ? "s" : "") + ":";
				} else {
					s += " You have no " + recently + "finished jobs";
				}
			} else {
				if (!ASWindow.getMonitor().showActive()) {
					if (this.getJobCount() > 0) {
						s += " You have " + this.getJobCount() + " finished job" + (1 < this.getJobCount() ? "s" : "") + ":";
					} else {
						s += " You have no finished jobs";
					}
				} else {
					// A filter value of -1 means no job type is named in the text.
					String s_type = "";
					if (ASWindow.getMonitor().getJobTypeFilter() != -1) {
						s_type = " " + ASJob.strType(ASWindow.getMonitor().getJobTypeFilter());
					}
					if (this.getJobCount() > 0) {
						s += " " + this.getJobCount() + " finished" + s_type + " job" + (1 < this.getJobCount() ? "s" : "") + ":";
					} else {
						s += "No finished" + s_type + " jobs";
					}
				}
			}
		} else {
			// Named queues show their name and, when not empty, the job count, such as "Render
			// (4)".
			s += (q != null ? q.name : "?queue?");
			if (this.getJobCount() > 0) {
				s += " (" + this.getJobCount() + ")";
			}
		}
		this.p_header.l_label.setText(s);
		String tooltip = "<html>";
		// Queue details appear in the tooltip only for users outside the standard role.
		if (q != null && !ASCommon.standardRole()) {
			tooltip += "<strong>Queue:</strong> " + q.code + " (" + q.id + ")<br>";
			tooltip += "<strong>Priority:</strong> " + q.priority + "<br>";
			tooltip += "<strong>Default:</strong> " + q.is_default + "<br>";
			// Only status "waiting" is shown as enabled; any other status is shown as disabled.
			tooltip += "<strong>Status:</strong> " + (q.status.equalsIgnoreCase("waiting")? "enabled" : "disabled") + "<br>";
			if (q.description != null && q.description.length() > 0) {
				tooltip += "<strong>Description:</strong> " + q.description + "<br>";
			}
		}
		tooltip += "</html>";
		this.p_header.l_label.setToolTipText(tooltip);
		
		// The panel stays visible in my-jobs mode, when it has jobs, or when empty queues are
		// requested while active jobs are shown.
		this.setVisible(
				my_jobs 
				|| 
				this.job_count > 0 
				||
				(ASWindow.getMonitor().fp_jobs.showEmptyQueues() && ASWindow.getMonitor().showActive())
		);
		if (!is_attention_jobs) {
			if (!my_jobs && !is_attention_jobs) {
				// Non-attention headers outside my-jobs mode appear only while showing active jobs
				// and not minimized, and only if the queue has jobs or empty queues are shown.
				if (ASWindow.getMonitor().showActive()) {
					this.p_header.setVisible(
							!ASWindow.getMonitor().isMinimized() && 
							(ASWindow.getMonitor().fp_jobs.showEmptyQueues() || this.job_count > 0)
					);
				} else {
					this.p_header.setVisible(false);
				}
			} else {
				this.p_header.setVisible(true);
			}
			
			boolean status_hinted = false;
			Color empty_color = ASGUI.COLOR_TEXT_INACTIVE;
			Color paused_color = ASGUI.COLOR_TEXT_DISABLED;
			Color nonempty_color = ASGUI.COLOR_TEXT_ACTIVE;
			// A paused queue gets a dimmed label and a pause icon. Any other status clears the
			// icon and leaves the colour to the job count.
			if (q != null && q.status != null) {
				if (q.status.equalsIgnoreCase("paused")) {
					this.p_header.l_label.setForeground(paused_color);
					status_hinted = true;
				}
				this.p_header.l_label.setIcon(q.status.equalsIgnoreCase("paused")? ASGUI.getMatIcon("pause", ASGUI.COLOR_PAUSED) : null);
			}
			if (!status_hinted) {
				this.p_header.l_label.setForeground(
						this.getJobCount() > 0 && is_jobs ? 
								nonempty_color
						:
								empty_color
					);
			}
			this.p_header.b_edit.setVisible(is_jobs && this.p_header.hovered && ASCommon.adminRole());
			this.p_header.b_delete.setVisible(is_jobs && this.p_header.hovered && ASCommon.adminRole());
			this.p_header.b_create.setVisible(is_jobs && this.p_header.hovered && ASCommon.adminRole());
		} else {
			this.p_header.l_label.setForeground(ASGUI.COLOR_TEXT);
		}
		
		// b_right appears only on the finished group in my-jobs mode, or on the attention queue
		// while the monitor is not maximized.
		this.p_header.b_right.setVisible(
				my_jobs && this.label.equals(LABEL_FINISHED) 
				|| 
				isAttentionQueue() && !ASWindow.getMonitor().isMaximized()
		);
		
		this.p_header.invalidate();
		this.p_header.repaint();

		// Rows are refreshed only on request. setData(ASJob) passes false because the rows were
		// just built or updated.
		if (update_jobs) {
			// Update components
			for (int idx = 0; idx < this.getComponents().length; idx++) {
				Component c = this.getComponent(idx);
				if (c instanceof ASJobPanel) {
					((ASJobPanel) c).updateJobPanel();
				}
			}
		}
		

		// The empty placeholder is shown only while the monitor is maximized.
		if(this.l_empty_jobs != null && !isAttentionQueue()) {
			this.l_empty_jobs.setVisible(ASWindow.getMonitor().isMaximized());
		}
		
		
		
		
		if (ASCommon.isDEV()) {
			System.out.print("(UPD-" + this.label + ")");
		}
	}
	
	/**
	 * Counts the live job rows, leaving out the sort row.
	 */
	public int getJobCount() {
		int result = 0;
		for (Component c : this.getComponents()) {
			if (c instanceof ASJobPanel && c != this.p_sorting) {
				result ++;
			}
		}
		return result;
	}
	
	/**
	 * Queues with a non-negative priority map to 1003 minus the priority, so priority 10 gives 993
	 * and sorts ahead of priority 3, which gives 1000. Finished sorts last, and other
	 * priority-less groups sort just before it.
	 */
	public static int getQueueIndex(ASJobQueuePanel qp) {
		if (qp.q != null && -1 < qp.q.priority) {
			return 1003 - qp.q.priority;
		} else if (qp.label.equals(LABEL_FINISHED)) {
			return Integer.MAX_VALUE;
		}
		return Integer.MAX_VALUE-1;
	}
	
	/**
	 * Sorting method, sorting by queue priority and last by NULL queue.
	 */
	@Override
	public int compareTo(ASEntityListRowBase o) {
		ASJobQueuePanel other_queue = ((ASJobQueuePanel) (o));
		return getQueueIndex(this) - getQueueIndex(other_queue);
	}
	
	
	
	
	
	
	public ArrayList<ASJobPanel> getSelectedJobPanels() {
		ArrayList<ASJobPanel> result = new ArrayList<ASJobPanel>();
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				ASJobPanel j = (ASJobPanel) c;
				if (j.selected) {
					result.add(j);
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * Accepts "all" or "none" and ignores any other action. Only rows whose selection changes are
	 * repainted.
	 */
	public void select(String action) {
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				ASJobPanel j = (ASJobPanel) c;
				if (action.equals("all")) {
					if(!j.selected) {
						j.selected = true;
						j.updateJobPanel();
					}
				} else if (action.equals("none")) {
					if(j.selected) {
						j.selected = false;
						j.updateJobPanel();
					}
				}
			}
		}		
	}
	
	

	/**
	 * Returns the first row whose job id equals the given id, or null.
	 */
	public ASJobPanel getJobPanel(String id) {
		Component[] current_components = this.getComponents();
		for (int idx = 0; idx < current_components.length; idx++) {
			Component c = this.getComponent(idx);
			if (c instanceof ASJobPanel) {
				ASJobPanel j = (ASJobPanel) c;
				if (j.job.id.equals(id)) {
					return j;
				}
			}
		}
		return null;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// Edit opens the queue dialog for this panel. Delete asks for confirmation, sends a DELETE
		// to "/job/delete" with the queue id, and on success notifies the user and reloads the
		// monitor entities. Create opens an empty queue dialog.
		if (e.getSource() == this.p_header.b_edit) {
			ASModifyQueueDialog.showJobQueueEditDialog(this);

		} else if (e.getSource() == this.p_header.b_delete) {
			if (
					ASOptionPane.showConfirmDialog(ASWindow.getWindow(), 
							"Really delete queue '" + q.code + "'?\n\nThis cannot be undone, eventual jobs residing in queue will be moved to default queue.",
							"Queue management") 
						== JOptionPane.OK_OPTION
					) {
				if (
						ASGUI.checkResponse(
								ASCommon.eventDELETE(
										"/job/delete", 
										new JSONObject(), 
										q.id
								),
								"Could not delete queue!",
								"Queue management"
						)
				) {
					ASWindow.getNotificationPanel().showNotification(
							ASLogRecord.INFO, 
							"Queue '" + q.code + "' were deleted.."
					);
					ASWindow.getMonitor().reloadEntities();
				}
			}
		} else if (e.getSource() == this.p_header.b_create) {
			new ASModifyQueueDialog();
		}
	}
	

	@Override
	public void removeNotify() {
		super.removeNotify();
	}
	
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Clicking the attention queue while the monitor is not maximized maximizes it by clicking
		// its maximize button.
		if (isAttentionQueue() && !ASWindow.getMonitor().isMaximized()) { 
			ASWindow.getMonitor().b_maximize.doClick();
		}
	}
	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	/**
	 * Returns an empty suffix for this row type.
	 */
	@Override
	public String getCacheSuffix() {
		return "";
	}


}
