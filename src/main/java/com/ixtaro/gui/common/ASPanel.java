package com.ixtaro.gui.common;

import com.ixtaro.common.ASLogRecord;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The Ixtaro panel. Transparent by default, optionally painted rounded like
 * ASLabel/ASButton, and able to show short-lived messages on top of its
 * content.
 */
public class ASPanel extends JPanel {

	private static final long serialVersionUID = 3861540391712254215L;

	/** Free mapping of ids to child components, e.g. task id to task panel */
	public HashMap<String, Object> id_mapping;
	/** Height of the window decoration added to this (content) panel, if any */
	public int window_decoration_height;
	private boolean rounded;
	private ArrayList<ASLogRecord> messages;

	public ASPanel() {
		super();
		initASPanel();
	}

	public ASPanel(LayoutManager layout) {
		super(layout);
		initASPanel();
	}

	// Style common between all ASPanel-constructors
	private void initASPanel() {
		setOpaque(false);
		messages = new ArrayList<ASLogRecord>();
	}

	/**
	 * Paint the background with rounded corners. Transparent outside.
	 * 
	 * @param rounded
	 */
	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		if (rounded) {
			setOpaque(false);
		}
		repaint();
	}

	/**
	 * Show a message on top of the panel content for a while.
	 * 
	 * @param record
	 * @param seconds
	 *            How long to show it
	 */
	public void addMessage(final ASLogRecord record, int seconds) {
		messages.add(record);
		repaint();
		Timer t = new Timer(seconds * 1000, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				messages.remove(record);
				repaint();
			}
		});
		t.setRepeats(false);
		t.start();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (rounded) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int arc = Math.min(getHeight(), ASGUI.scale(24));
			g.setColor(getBackground());
			g.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
		}
		super.paintComponent(g);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (messages.isEmpty()) {
			return;
		}
		// Messages are stacked upwards from the bottom center, newest lowest
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(getFont());
		FontMetrics metrics = g2.getFontMetrics();
		int line_height = metrics.getHeight() + 8;
		int y = getHeight() - 10 - line_height;
		for (int idx = messages.size() - 1; idx >= 0 && 0 <= y; idx--) {
			ASLogRecord record = messages.get(idx);
			String text = record.title != null ? record.title + ": " + record.text : record.text;
			int width = Math.min(getWidth() - 20, metrics.stringWidth(text) + 20);
			int x = (getWidth() - width) / 2;
			Color bg = ASGUI.COLOR_SUCCESS_BG;
			if (record.type == ASLogRecord.ALERT) {
				bg = ASGUI.COLOR_ALERT_BG;
			} else if (record.type == ASLogRecord.WARNING) {
				bg = ASGUI.COLOR_WARNING_BG2;
			} else if (record.type == ASLogRecord.ERROR) {
				bg = ASGUI.COLOR_ERROR_BG;
			}
			Graphics2D g_message = (Graphics2D) g2.create(x, y, width, line_height);
			g_message.setColor(bg);
			g_message.fillRoundRect(0, 0, width, line_height, line_height, line_height);
			g_message.setColor(ASGUI.COLOR_TEXT_ACTIVE);
			g_message.drawString(text, 10, 4 + metrics.getAscent());
			g_message.dispose();
			y -= line_height + 4;
		}
		g2.dispose();
	}

}
