/*
 * Shows a single-media chooser for use inside a form. It has a combo box plus clear, refresh and
 * browse buttons, and the combo holds one of three things: the media found by a fixed tag query,
 * one media picked in the browse dialog, or a text message. The constructor parses the two tag
 * strings into tag values, lays out the controls and queues a first rebuild that runs the query.
 * rebuild refills the combo while events are muted, then reports the final selection once, through
 * itemStateChanged, to the registered ASWidgetSelectionListener. getSelectedMedia returns null
 * whenever a parse error is stored or the selected entry is a message string.
 */
package com.ixtaro.gui.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.list.media.ASMediaListWidget;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * 
 * Widget to select a single media. This widget will either show one media or
 * the search result based on indicated tags.
 * 
 * A button to invoke a browser media dialog is added to the right.
 *
 */
public class ASMediaSelector extends ASPanel implements ActionListener, ItemListener {

	private static final long serialVersionUID = 3613786286708675173L;

	ASTitle _title;

	ASWidgetSelectionListener _wsl;

	ArrayList<ASTagValue> tags;
	ArrayList<ASTagValue> browse_tags;

	/* 
	 * Inline widgets
	 */
	ASComboBox<ASMedia> cb_media;
	ASButton b_clear;
	ASButton b_refresh;
	ASButton b_browse;

	/**
	 * Set while rebuild refills the combo, so that the item events from removeAllItems and addItem
	 * are not forwarded to the listener.
	 */
	private boolean _mute_events;
	
	/**
	 * Holds the last tag-parsing error. Once it is set, rebuild shows it instead of any media and
	 * getSelectedMedia returns null.
	 */
	private String _last_error;

	/**
	 * Draws each media entry as a small list widget, built new for each call, with no scrolling,
	 * header, checkbox or context menu. Other values fall back to the default label text, and null
	 * is shown as an empty string.
	 */
	private class ASMediaListCellRenderer extends BasicComboBoxRenderer {

		private static final long serialVersionUID = 7979557348728259562L;

		public JComponent getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			if (value != null) {
				if (value instanceof ASMedia) {
					ASMedia media = (ASMedia) value;
					final ASMediaListWidget mlp = new ASMediaListWidget(
							null);
					mlp.setProperty(ASListWidget.PROP_DISPLAY_MODE,
							ASListWidget.PROP_DISPLAY_MODE_MINIMAL);
					mlp.setProperty(ASListWidget.PROP_CHECKABLE, false);
					mlp.setProperty(ASListWidget.PROP_HEADER_DISPLAY,
							ASListWidget.PROP_HEADER_DISPLAY_NONE);
					mlp.setProperty(ASListWidget.PROP_CONTEXT_MENU,
							ASListWidget.PROP_CONTEXT_MENU_NONE);
					mlp.setProperty(ASListWidget.PROP_SCROLL, false);
					mlp.setProperty(ASListWidget.PROP_WIDGET_HEIGHT, 24);
					mlp.setProperty(ASListWidget.PROP_HIDDEN_COLUMNS,
							new int[1]);
					mlp.build();
					mlp.sync(media);
					return mlp;
				} else if (value instanceof String) {
					this.setText((String) value);
				} else {
					this.setText(value + "");
				}
			} else {
				this.setText("");
			}
			return this;
		}
	}

	/**
	 * Both tag strings use the form "name=value,name=value" and are split first on commas, then on
	 * "=". Parsing stops at the first unknown tag or value: the values parsed before it are kept
	 * and a message is recorded in _last_error, with a browse-tag error overwriting one from tags.
	 * A null browse_tag_constraints leaves browse_tags null, which hides the browse button.
	 */
	public ASMediaSelector(ASTitle title, String tags, String browse_tag_constraints) {

		super(new GridBagLayout());
		this._title = title;
		_mute_events = false;
		this._last_error = null;

		// Tags
		this.browse_tags = null;
		String[] expressions = tags.split(",");
		this.tags = new ArrayList<ASTagValue>();
		for (String part : expressions) {
			String[] kv = part.split("=");
			ASTag tag = ASTag.get(kv[0]);
			if (tag == null) {
				_last_error = "ERROR: Unknown tag: "+kv[0];
				break;
			}
			ASTagValue tv = tag.getValue(kv[1]);
			if (tv == null) {
				_last_error = "ERROR: Unknown tag '"+kv[0]+"' value: "+kv[1];
				break;
			}
			this.tags.add(tv);
		}
		if (browse_tag_constraints != null) {
			this.browse_tags = new ArrayList<ASTagValue>();
			expressions = browse_tag_constraints.split(",");
			for (String part : expressions) {
				String[] kv = part.split("=");
				ASTag tag = ASTag.get(kv[0]);
				if (tag == null) {
					_last_error = "ERROR: Unknown browse tag: "+kv[0];
					break;
				}
				ASTagValue tv = tag.getValue(kv[1]);
				if (tv == null) {
					_last_error = "ERROR: Unknown browse tag '"+kv[0]+"' value: "+kv[1];
					break;
				}
				this.browse_tags.add(tv);
			}
		}

		GridBagConstraints c = ASGUI
				.createDefaultGridbagconstraints();
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);

		// 1 Combo or label
		c.weightx = 100;
		this.add(this.cb_media = new ASComboBox(), c);
		cb_media.setRenderer(new ASMediaListCellRenderer());
		cb_media.addItemListener(this);
		// When no media is selected, for example while an error or the no-media placeholder is
		// shown, pressing the combo opens the browse dialog and consumes the press.
		cb_media.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				ASMedia media = getSelectedMedia();
				/*
				 * Hijack the opening of combox and invoke browse dialog on
				 * certain conditions
				 */
				if (media == null) {
					b_browse.doClick();
					e.consume();
				}
			}
		});
		// 2 Clear button
		c.weightx = 1;
		this.add(
				b_clear = new ASButton(ASGUI.getMatIcon(
						"clear", ASGUI.COLOR_ABORTED)), c);
		b_clear.setTransparentBackground(true);
		b_clear.addActionListener(this);
		this.add(b_refresh = new ASButton(ASGUI
				.getMatIcon("refresh")), c);
		b_refresh.setTransparentBackground(true);
		b_refresh.addActionListener(this);
		// 3 Browse button
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(
				b_browse = new ASButton(
						ASGUI.getMatIcon("more_horiz"),
						ASGUI.COLOR_ACTION), c);
		b_browse.addActionListener(this);
		// Hide browse button if no browse tag constraints supplied
		b_browse.setVisible(this.browse_tags != null);
		this.setToolTipText("Criteria(s): " + tags);

		// The first query is deferred to the event queue. An expired token is logged and passed to
		// the main window.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					rebuild(null, true);
				} catch (IxtaroTokenExpiredException e) {
					ASCommon.warning(e);
					ASWindow.getWindow().tokenExpired();
				}
			}
		});
	}

	/**
	 * Picks what the combo shows, in this order: a stored parse error; else the given media alone;
	 * else, with find set, the query result; else nothing. The finally block always unmutes
	 * events, adds a "No media found" placeholder when the combo is empty, and calls
	 * itemStateChanged(null) so the listener hears the outcome once. For example, the clear button
	 * calls rebuild(null, false), which leaves only the placeholder, so the listener receives an
	 * empty list.
	 */
	public void rebuild(ASMedia media, boolean find) throws IxtaroTokenExpiredException {
		this.cb_media.setBorder(BorderFactory.createEmptyBorder());
		this.cb_media.setForeground(ASGUI.COLOR_TEXT);
		this._mute_events = true;
		this.cb_media.removeAllItems();
		try {
			if (this._last_error != null) {
				this.cb_media.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_WARNING));
				this.cb_media.addItem(_last_error);
				return;
			}
			if (media != null) {
				this.cb_media.addItem(media);
				this.cb_media.setSelectedItem(media);
				this.cb_media.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
				return;
			} 
			if (find) {
				ArrayList<ASMedia> result = ASMedia.fetchMedias(this._title, this.tags, null);
				// A null result is treated as a failed fetch, and the combo shows
				// ASMedia.getLastError() instead of a list. An empty list falls through to the
				// placeholder in the finally block.
				if (result == null) {
					this.cb_media.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_ERROR_LIGHT));
					this.cb_media.addItem(ASMedia.getLastError());
					return;
				}
				for (ASMedia m : result) 
					this.cb_media.addItem(m);
			}
			this.cb_media.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		} finally {
			this._mute_events = false;
			if (this.cb_media.getItemCount() == 0) {
				this.cb_media.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_WARNING));
				this.cb_media.addItem("No media found: " + this.tags);
			}
			// The clear button is shown only when a real media is selected.
			this.b_clear.setVisible(this.getSelectedMedia() != null);
			this.itemStateChanged(null);
		}
		this._mute_events = false;
	}

	public void setListSelectionListener(ASWidgetSelectionListener wsl) {
		this._wsl = wsl;
	}

	public ASMedia getSelectedMedia() {
		if (this._last_error != null)
			return null;
		Object o = this.cb_media.getSelectedItem();
		return o instanceof ASMedia ? (ASMedia) o : null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.b_clear)
				this.rebuild(null, false);
			else if (e.getSource() == this.b_refresh)
				this.rebuild(null, true);
			else if (e.getSource() == this.b_browse) {
				// The dialog is limited to browse_tags, and its static result is read right after
				// the dialog is constructed. A chosen media replaces the combo's contents, while a
				// null result leaves them as they were.
				new ASMediaSelectDialog(ASWindow
						.getWindow(), "Select media:",
						this._title, this.browse_tags);
				if (ASMediaSelectDialog.getResult() != null)
					this.rebuild(
							ASMediaSelectDialog
									.getResult(), false);
			}
		} catch (IxtaroTokenExpiredException e1) {
			ASCommon.warning(e1);
			ASWindow.getWindow().tokenExpired();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Forwards zero or one media: the list is empty when no media is selected, and the clear
		// button's visibility is kept in step. Nothing is sent while events are muted or before a
		// listener is set.
		if (this._wsl != null && !this._mute_events) {
			ArrayList<Object> result = new ArrayList<Object>();
			ASMedia media = this.getSelectedMedia();
			if (media != null) {
				result.add(media);
				this.b_clear.setVisible(true);
			} else
				this.b_clear.setVisible(false);
			this._wsl.widgetsSelected(this, result);
		}
	}
}
