package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 *  Panel displaying notifications to the user, dynamically shown/hidden. 
 *  Will define maximum height to prevent the panel from extending visually 
 *  beyond bottom page border when shown.
 * 
 *
 */
public class ASNotificationPanel extends ASScrollPane {

	private static final long serialVersionUID = -7188712885737728509L;
	
	ASPanel p_parent;
	ASNotificationContent content = new ASNotificationContent();
	Date date_hide_enabled;
	/**
	 * This caps the visible height. Taller content scrolls vertically because horizontal scrolling
	 * is disabled.
	 */
	private static final int MAX_HEIGHT = 50;
	private String url = null;
	
	/**
	 * Constructor creating a display panel emitting it's messages to a given 
	 * parent component.
	 * 
	 * @param p_parent
	 */
	public ASNotificationPanel(ASPanel p_parent) {
		super(ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setViewportView(this.content);
		this.setViewportBorder(null);
		this.setBorder((Border) null);
		this.p_parent = p_parent;
		content.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				if (url != null) {
					ASUtil.openURL(url);
				}
			}
		});
		content.initASNotificationLabel();
		this.setVisible(false);
	}

	/**
	 * Set parent.
	 * 
	 * @param p_parent
	 */
	public void setParent(ASPanel p_parent) {
		this.p_parent = p_parent;
	}
	
	
	/**
	 * Show notification
	 * 
	 * @param type
	 * @param s
	 * @return Same string
	 */
	public String showNotification(int type, String s) {
		return this.showNotification(type, s, null);
	}

	/**
	 * Show notification with optional clickable URL.
	 * 
	 * @param type
	 * @param s
	 * @param url
	 * @return Same string
	 */
	public String showNotification(int type, final String s, final String url) {
		this.url = url;
		this.content.setCursor(new Cursor(url != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		// Off the event thread, the call is re-run later on it and returns at once. Logging and
		// display happen only in that later call.
		if (!SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					showNotification(type, s, url);
				}
			});
			return s;
		}
		
		// Every message is logged: INFO as info, all other types as warning.
		if (type == ASLogRecord.INFO) {
			ASCommon.info(s);
		} else {
			ASCommon.warning(s);
		}
		
		// INFO messages go to the parent's message list when there is a parent, and this panel is
		// not shown.
		if (type == ASLogRecord.INFO) {
			if (this.p_parent != null) {
				this.p_parent.addMessage(new ASLogRecord(type, s), 3);
				return s;
			}
		}
		this.content.showNotification(type, s, this);
		this.setVisible(true);
		if (this.p_parent != null) {
			this.p_parent.doLayout();
			this.p_parent.invalidate();
		}
		return s;
	}

	/**
	 * Hide notification, unless it was shown too recently.
	 */
	public void hideNotification() {
		// A null date allows hiding at once. Otherwise hiding is ignored until the time set when
		// the last notification was shown.
		if (this.date_hide_enabled == null || this.date_hide_enabled.before(ASUtil.now())) {
			this.setVisible(false);
			this.date_hide_enabled = null;
		}
	}

	/**
	 * Internal notification panel content holding one label row per message line.
	 */
	private class ASNotificationContent extends ASPanel {

		private static final long serialVersionUID = -7188712885737728509L;
		ASPanel p_parent;

		/**
		 * Constructor creating the notification content panel.
		 */
		public ASNotificationContent() {
			super(new GridBagLayout());
			initASNotificationLabel();
		}

		// Style for the notification content
		private void initASNotificationLabel() {
			this.setOpaque(false);
			this.setBorder(new EmptyBorder(1, 5, 1, 5));
			ASNotificationPanel.this.date_hide_enabled = null;
		}

		/**
		 * Show notification
		 * 
		 * @param type
		 * @param s
		 * @return Same string
		 */
		public String showNotification(int type, String s, ASNotificationPanel np) {

			if (type == ASLogRecord.INFO) {
				if (this.p_parent != null) {
					this.p_parent.addMessage(new ASLogRecord(type, s), 3);
					return s;
				}
			}
			
			String[] parts = s.split("\n");
			// Each line adds 13 px plus 2 px overall. Three lines give 41 px. Four lines give 54
			// px, the outer panel is capped at 50, and the content scrolls.
			int calculated_height = 2 + 13 * parts.length;
			ASGUI.setComponentDimensions(np, np.getPreferredSize().width, Math.min(MAX_HEIGHT, calculated_height));
			this.setMinimumSize(new Dimension(getMinimumSize().width, calculated_height));
			this.setPreferredSize(getMinimumSize());
			this.setOpaque(true);
			// Types not listed here keep whatever background was set before.
			if (type == ASLogRecord.INFO) {
				this.setBackground(ASGUI.COLOR_SUCCESS_BG);
			} else if (type == ASLogRecord.ALERT) {
				this.setBackground(ASGUI.COLOR_ALERT_BG);
			} else if (type == ASLogRecord.WARNING) {
				this.setBackground(ASGUI.COLOR_WARNING_BG2);
			} else if (type == ASLogRecord.ERROR) {
				this.setBackground(ASGUI.COLOR_ERROR_BG);
			}

			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.weightx = 100;
			c.weighty = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;

			int idx = 0;

			// Rows from the previous notification are replaced, not appended.
			this.removeAll();
			for (String part : parts) {

				ASLabel l = new ASLabel(part);
				l.setForeground(ASGUI.COLOR_TEXT);
				// The font is one point below the panel font except on Linux, then scaled.
				l.setFont(new Font(l.getFont().getFamily(), Font.PLAIN, ASGUI.scale(
						this.getFont().getSize() - (ASUtil.isLinux() ? 0 : 1))));

				// The last row takes the remaining height.
				if (idx == parts.length - 1) {
					c.gridheight = GridBagConstraints.REMAINDER;
				}
				this.add(l, c);
				idx++;
			}

			// The tooltip shows the full text, since rows may be scrolled out of view.
			this.setToolTipText(s);

			// Prevent hiding the notification during the next moments
			ASNotificationPanel.this.date_hide_enabled = ASUtil.future(5);

			return s;
		}

	}

}
