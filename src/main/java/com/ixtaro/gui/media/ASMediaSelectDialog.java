/*
 * Shows a modal dialog that lists the media of one title matching a tag filter and lets the user
 * pick one. Construction lays out a header, a checkable media list and Choose/Cancel buttons, then
 * queues a click on the reload button, whose action fetches the media and syncs the list.
 * Selection events from the list store the first selected media in the static _result, which
 * enables Choose. Cancel, Escape or closing the window clears it, and callers read it through
 * getResult().
 */
package com.ixtaro.gui.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.list.media.ASMediaListWidget;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * 
 * Dialog to pick media from.
 *
 */
public class ASMediaSelectDialog extends ASDialog implements ActionListener, KeyListener,
		ASWidgetSelectionListener {

	private static final long serialVersionUID = -4400396835168348312L;

	ArrayList<ASTagValue> _filter_tags;
	ASTitle _title;

	ASMediaListWidget mlp;
	ASButton b_reload;
	ASButton b_ok;
	ASButton b_cancel;

	/**
	 * Static, so getResult() reports the choice from the most recently built dialog; the
	 * constructor resets it to null.
	 */
	private static ASMedia _result;

	public ASMediaSelectDialog(Window parent, String windowTitle, ASTitle title,
			ArrayList<ASTagValue> filter_tags) {
		super(parent, windowTitle);
		
		this._filter_tags = filter_tags;
		this._title = title;
		_result = null;
		this.setModal(true);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5, 10, 5, 10);
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);

		p_content.add(this.createHeaderPanel(), c);

		c.weighty = 100;
		p_content.add((new ASScrollPane((mlp = new ASMediaListWidget(this)))), c);
		mlp.setProperty(ASListWidget.PROP_CHECKABLE, true);
		mlp.setProperty(ASListWidget.PROP_HEADER_DISPLAY,
				ASListWidget.PROP_HEADER_DISPLAY_SHOW);
		mlp.setProperty(ASListWidget.PROP_CONTEXT_MENU,
				ASListWidget.PROP_CONTEXT_MENU_NONE);
		mlp.setListSelectionListener(this);
		mlp.build();

		c.insets = new Insets(5, 20, 5, 20);
		c.weighty = 1.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		JPanel p_buttons = new ASPanel(new FlowLayout());
		this.b_ok = new ASButton("Choose", ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_ok, 160, 24);
		b_ok.addActionListener(this);
		this.b_cancel = new ASButton("Cancel",
				ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 160, 24);
		// Button order follows the platform: Cancel comes before Choose on macOS, and Choose comes
		// first elsewhere.
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		} else {
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}
		p_content.add(p_buttons, c);
		this.addKeyListener(this);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				_result = null;
			}
		});

		// The first load is queued on the event thread rather than run here. b_reload already
		// exists because createHeaderPanel built it above.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b_reload.doClick();
			}
		});

		this.placeAndShow(1000, 350, false);
	}

	/**
	 * The header text joins the filter tags as name=value pairs separated by ", ", so two tags
	 * give "a=1, b=2". With null or empty filters the label is left out, and the reload button
	 * always ends the row.
	 */
	private ASPanel createHeaderPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI
				.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		String s_filters = "";
		if (_filter_tags != null) {
			boolean first = true;
			for (ASTagValue tv : _filter_tags) {
				s_filters += (first ? "" : ", ") + tv.getTag().name
						+ "=" + tv.value;
				first = false;
			}
		}
		c.weightx = 100;
		p.add(new ASLabel("Select media:"),
				c);
		c.weightx = 1;
		if (s_filters.length() > 0)
			p.add(new ASLabel(
					s_filters, ASGUI.COLOR_TEXT_DISABLED),
					c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(b_reload = new ASButton(ASGUI
				.getMatIcon("refresh")), c);
		b_reload.setTransparentBackground(true);
		b_reload.addActionListener(this);
		return p;
	}
	
	/**
	 * Fetches media using the dialog's title and filter tags. It then hands the list sync and the
	 * button update to the event thread through invokeLater.
	 */
	private void reload() throws IxtaroTokenExpiredException {
		final ArrayList<ASMedia> medias = ASMedia.fetchMedias(_title,
				_filter_tags, null);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ASCommon.debug("Reloaded " + medias.size()
						+ " medias");
				mlp.sync(medias);
				updateMediaSelectDialog();
			}
		});

	}

	/**
	 * Choose is enabled only while a media is selected. After each reload this reflects _result as
	 * set by the list's selection events.
	 */
	private void updateMediaSelectDialog() {
		ASCommon.debug("updateMediaSelectDialog()");
		this.b_ok.setEnabled(_result != null);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	/**
	 * Enter and Escape act through the buttons' doClick, so they follow the same paths as clicking
	 * Choose or Cancel.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			this.b_ok.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			this.b_cancel.doClick();
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reload runs through the button's execute helper. An expired token is logged and reported
		// to the main window rather than thrown.
		if (e.getSource() == this.b_reload) {
			this.b_reload.execute(new Runnable() {
				@Override
				public void run() {
					try {
						reload();
					} catch (IxtaroTokenExpiredException e) {
						ASCommon.warning(e);
						ASWindow.getWindow().tokenExpired();
					}
				}
			});
			return;
		}
		
		// Choose with nothing selected shows a message and keeps the dialog open. Cancel clears
		// the result. In every other case the dialog is hidden and disposed.
		if (e.getSource() == this.b_ok) {
			if (_result == null) {
				ASOptionPane.showMessageDialog(this,
						"Please select media!");
				return;
			}
		} else if (e.getSource() == this.b_cancel) {
			_result = null;
		}
		this.setVisible(false);
		this.dispose();
	}

	public static ASMedia getResult() {
		return _result;
	}

	/**
	 * Only the first selected item counts: a selection of [m1, m2] stores m1, and an empty or null
	 * list clears the result.
	 */
	@Override
	public void widgetsSelected(JComponent source, ArrayList<Object> items) {
		if (items != null && items.size() > 0) {
			_result = (ASMedia) items.get(0);
		} else {
			_result = null;
		}
		this.updateMediaSelectDialog();
	}

	@Override
	public void widgetClicked(JComponent source, Object item, boolean ctrl,
			boolean shift, boolean double_clicked) {
	}
}
