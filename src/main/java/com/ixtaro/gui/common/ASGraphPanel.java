package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.gui.ASGUI;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.LayoutManager;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;

/**
 * Custom painted graph of a job's transfer speed (MB/s) over time.
 */
public class ASGraphPanel extends ASPanel {

	private static final long serialVersionUID = -4216358127605431957L;

	private static final int MARGIN_LEFT = 60;
	private static final int MARGIN_RIGHT = 20;
	private static final int MARGIN_TOP = 25;
	private static final int MARGIN_BOTTOM = 30;

	private ArrayList<Long> times = new ArrayList<Long>();
	private ArrayList<Double> speeds = new ArrayList<Double>();
	private boolean running;
	private double speed;
	private double avg_speed;

	public ASGraphPanel(LayoutManager layout) {
		super(layout);
		setOpaque(true);
		setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
		setPreferredSize(new Dimension(400, ASGUI.scale(250)));
	}

	/**
	 * Load the speed history of a job from ixtaro and show it.
	 */
	@SuppressWarnings("unchecked")
	public void update(String job_id, boolean running, double speed, double avg_speed) throws IxtaroException {
		JSONObject data = new JSONObject();
		data.put("key", "speed");
		JSONObject response = ASCommon.eventGET("job/metrics", data, job_id);
		if (response.containsKey("message")) {
			throw new IxtaroException(ASUtil.jsonGetString(response, "message"));
		}
		ArrayList<Long> new_times = new ArrayList<Long>();
		ArrayList<Double> new_speeds = new ArrayList<Double>();
		ArrayList<JSONObject> result = (ArrayList<JSONObject>) response.get("result");
		if (result != null) {
			for (JSONObject d : result) {
				Date date = ASUtil.jsonGetDate(d, "date");
				if (date != null) {
					new_times.add(date.getTime());
					new_speeds.add(ASUtil.jsonGetDouble(d, "value"));
				}
			}
		}
		synchronized (this) {
			times = new_times;
			speeds = new_speeds;
		}
		realtime_update(running, speed, avg_speed, false);
	}

	/**
	 * Add the current speed of a running job to the graph.
	 *
	 * @param clear Forget the points shown so far
	 */
	public void realtime_update(boolean running, double speed, double avg_speed, boolean clear) {
		synchronized (this) {
			if (clear) {
				times.clear();
				speeds.clear();
			}
			this.running = running;
			this.speed = speed;
			this.avg_speed = avg_speed;
			if (running) {
				times.add(System.currentTimeMillis());
				speeds.add(speed);
			}
		}
		repaint();
	}

	@Override
	protected synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		DecimalFormat df = new DecimalFormat("##.##");

		int x0 = MARGIN_LEFT;
		int y0 = getHeight() - MARGIN_BOTTOM;
		int w = getWidth() - MARGIN_LEFT - MARGIN_RIGHT;
		int h = getHeight() - MARGIN_TOP - MARGIN_BOTTOM;
		if (w <= 0 || h <= 0) {
			g2.dispose();
			return;
		}

		// Header: current and average speed
		g2.setColor(running ? ASGUI.COLOR_GRAPH_SPEED : ASGUI.COLOR_TEXT_INACTIVE);
		g2.drawString("Speed: " + (running ? df.format(speed) : "--") + " MB/s", x0, MARGIN_TOP - 8);
		g2.setColor(ASGUI.COLOR_TEXT);
		g2.drawString("Average: " + df.format(avg_speed) + " MB/s", x0 + w / 2, MARGIN_TOP - 8);

		double max = Math.max(avg_speed, 1);
		for (double s : speeds) {
			max = Math.max(max, s);
		}
		max *= 1.1;

		// Grid and speed scale
		for (int idx = 0; idx <= 4; idx++) {
			int y = y0 - h * idx / 4;
			g2.setColor(ASGUI.COLOR_BORDER);
			g2.drawLine(x0, y, x0 + w, y);
			g2.setColor(ASGUI.COLOR_TEXT_INACTIVE);
			String s = df.format(max * idx / 4);
			g2.drawString(s, x0 - fm.stringWidth(s) - 6, y + fm.getAscent() / 2);
		}
		g2.setColor(ASGUI.COLOR_TEXT_INACTIVE);
		g2.drawLine(x0, y0, x0, y0 - h);

		if (times.size() == 0) {
			String s = "No speed recorded for this job.";
			g2.drawString(s, x0 + (w - fm.stringWidth(s)) / 2, y0 - h / 2);
			g2.dispose();
			return;
		}

		long t_start = times.get(0);
		long t_end = times.get(times.size() - 1);
		long t_span = Math.max(1, t_end - t_start);

		// Time scale
		SimpleDateFormat sdf = new SimpleDateFormat(t_span < 24 * 3600 * 1000L ? "HH:mm:ss" : "yyyy-MM-dd HH:mm");
		String s_start = sdf.format(new Date(t_start));
		String s_end = sdf.format(new Date(t_end));
		g2.drawString(s_start, x0, y0 + fm.getAscent() + 6);
		g2.drawString(s_end, x0 + w - fm.stringWidth(s_end), y0 + fm.getAscent() + 6);

		// Average speed
		int y_avg = y0 - (int) (h * avg_speed / max);
		g2.setColor(ASGUI.COLOR_TEXT);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
		g2.drawLine(x0, y_avg, x0 + w, y_avg);

		// Speed curve
		g2.setColor(ASGUI.COLOR_GRAPH_SPEED);
		g2.setStroke(new BasicStroke(2));
		int x_prev = -1;
		int y_prev = -1;
		for (int idx = 0; idx < times.size(); idx++) {
			int x = x0 + (int) (w * (times.get(idx) - t_start) / t_span);
			int y = y0 - (int) (h * speeds.get(idx) / max);
			if (x_prev == -1) {
				g2.fillOval(x - 2, y - 2, 4, 4);
			} else {
				g2.drawLine(x_prev, y_prev, x, y);
			}
			x_prev = x;
			y_prev = y;
		}
		g2.dispose();
	}

}
