/*
 * A modal dialog for adding or editing one file-browser bookmark, plus static helpers that create,
 * edit and delete bookmarks in a workspace setting. The constructor builds the form, shows the
 * dialog and clears the shared static _result. Pressing OK fills _result with a bookmark object,
 * while Cancel or Escape leaves it null. The create and edit helpers read _result right after the
 * constructor returns, and only on a non-null result do they load the bookmark list through
 * getBookmarkData, change it and write the whole object back.
 */
package com.ixtaro.gui.common.browser.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Used to edit file browser bookmarks.
 * 
 */
public class ASModifyBookmarkDialog extends ASDialog implements KeyListener, ActionListener, ItemListener,
		MouseListener {
	private static final long serialVersionUID = 6788352411284843027L;
	JSONObject data;
	ASNotificationPanel l_notifications;
	ASTextField tf_name, tf_path;
	ASButton b_ok, b_cancel;
	public static JSONObject _result;

	public ASModifyBookmarkDialog(ASFileBrowserPanel bp, JSONObject data) {
		// The title comes from whether data is given and from the panel kind, e.g. data null on a
		// local panel gives "Add local bookmark".
		super(bp.bi.getWindow(bp),
				data == null ? "Add " + (bp.isLocal() ? "local" : "share") + " bookmark" : "Edit "
						+ (bp.isLocal() ? "local" : "share") + " bookmark");
		// _result is static and shared by every instance, so it is cleared here; a result left
		// over from an earlier dialog would otherwise be read as this dialog's outcome.
		_result = null;
		this.data = data;
		this.setModal(true);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
		// Enter and Escape handling in keyPressed only works through this listener on the content
		// pane.
		this.getContentPane().addKeyListener(this);

		this.wd = ASWindowDecoration.apply(this, p_content, c);
		// Notification panel goes first:
		p_content.add(l_notifications = new ASNotificationPanel(p_content), c);

		c.insets = new Insets(20, 10, 5, 10);
		p_content.add(ASGUI.createFormPanel("Name:", tf_name = new ASTextField((data != null ? ASUtil.jsonGetString(
				data, "name") : "")), 600, 24), c);

		c.insets = new Insets(5, 10, 5, 10);
		p_content.add(ASGUI.createFormPanel("Path:", tf_path = new ASTextField((data != null ? ASUtil.jsonGetString(
				data, "path") : (bp.getPath() != null ? bp.getPath().toStringID() : ""))), 600, 24), c);

		// A filler label with a large vertical weight takes up the spare height so the buttons sit
		// at the bottom; the weight is then set back for the rows that follow.
		c.weighty = 100;
		p_content.add(new ASLabel(), c);
		c.weighty = 1;

		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 1, 1, 1);
		JPanel p_buttons = new ASPanel(new FlowLayout());
		b_ok = new ASButton(data == null ? "Add" : "Save", ASGUI.COLOR_IXTARO_NEW_BG);
		b_ok.setHorizontalTextPosition(SwingConstants.LEFT);
		b_ok.addActionListener(this);
		ASGUI.setComponentDimensions(b_ok, 125, 30);

		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		// On Mac the Cancel button goes first and the confirming button last; other platforms use
		// the reverse order.
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel);
			p_buttons.add(b_ok);
		} else {
			p_buttons.add(b_ok);
			p_buttons.add(b_cancel);
		}
		p_content.add(p_buttons, c);
		// The request is queued on the event thread instead of run at once, so the name field
		// takes focus once the dialog has been laid out.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tf_name.requestFocus();
			}
		});
		updateShareCreateDialog();
		placeAndShow(750, 200, true);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	public void updateShareCreateDialog() {
		ASCommon.debug("updateShareCreateDialog()");
		l_notifications.hideNotification();
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter goes through b_ok.doClick(), so it runs the same path check as a mouse click.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			b_ok.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.setVisible(false);
			this.dispose();
		}

	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			updateShareCreateDialog();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {
			if (e.getSource() == b_ok) {
				l_notifications.hideNotification();
				// A path made only of whitespace counts as empty; the name field may be left
				// blank.
				if (tf_path.getText().trim().length() == 0) {
					l_notifications.showNotification(ASLogRecord.WARNING, "Please enter a path!");
					ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a path!", this.getTitle(),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The bookmark is built and the dialog is closed inside the runnable given to the
				// OK button.
				b_ok.execute(new Runnable() {

					@Override
					public void run() {
						// Create bookmark
						_result = new JSONObject();
						// An edit keeps the existing id so that edit() can find the entry to
						// replace. A new bookmark gets a random UUID and a created timestamp.
						if (data != null) {
							_result.put("id", ASUtil.jsonGetString(data, "id"));
						} else {
							_result.put("id", UUID.randomUUID().toString());
							_result.put("created", ASUtil.now());
						}
						_result.put("name", tf_name.getText());
						_result.put("path", tf_path.getText());

						_result.put("modified", ASUtil.now());

						// Dismiss dialog
						setVisible(false);
						dispose();

					}

				});
			} else if (e.getSource() == b_cancel) {
				setVisible(false);
				dispose();
				return;
			}
			// After OK is handled, the notification panel is hidden again.
			updateShareCreateDialog();
		} catch (Exception ex) {
			// Any exception is logged as a warning, and the dialog stays open.
			ASCommon.warning(ex);
		}

	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Local panels use the key "bookmarks-local" and all other panels use "bookmarks-remote"; the
	 * dialog title calls the latter "share".
	 */
	public static String getSettingsKey(ASFileBrowserPanel bp) {
		return "bookmarks-" + (bp.isLocal() ? "local" : "remote");
	}

	/**
	 * Returns true only when the user confirmed. The new bookmark is added to the end of the
	 * stored list, and the list is saved only if a workspace exists.
	 */
	public static boolean create(ASFileBrowserPanel bp) {
		new ASModifyBookmarkDialog(bp, null);
		if (_result != null) {
			JSONObject bookmark_data = getBookmarkData(bp);
			ArrayList<JSONObject> bookmarks = (ArrayList<JSONObject>) bookmark_data.get("bookmarks");
			bookmarks.add(_result);
			if (ASCommon.getWorkspace() != null) {
				ASCommon.getWorkspace().setJSONSetting(getSettingsKey(bp), bookmark_data);
			}
			return true;
		}
		return false;
	}

	/**
	 * The list is searched by the id of the bookmark passed in. Every entry with that id is
	 * replaced by _result, because the loop does not stop at the first match.
	 */
	public static boolean edit(ASFileBrowserPanel bp, JSONObject bookmark) {
		new ASModifyBookmarkDialog(bp, bookmark);
		if (_result != null) {
			JSONObject bookmark_data = getBookmarkData(bp);
			ArrayList<JSONObject> bookmarks = (ArrayList<JSONObject>) bookmark_data.get("bookmarks");
			// Replace
			for (int idx = 0; idx < bookmarks.size(); idx++) {
				JSONObject b = bookmarks.get(idx);
				if (ASUtil.jsonGetString(b, "id").equals(ASUtil.jsonGetString(bookmark, "id"))) {
					bookmarks.set(idx, _result);
				}
			}

			if (ASCommon.hasWorkspace()) {
				ASCommon.getWorkspace().setJSONSetting(getSettingsKey(bp), bookmark_data);
			}
			return true;
		}
		return false;
	}

	public static boolean delete(ASFileBrowserPanel bp, JSONObject bookmark) {
		String name = ASUtil.jsonGetString(bookmark, "name");
		String path = ASUtil.jsonGetString(bookmark, "path");
		String s;
		// The confirmation text shows the name and then the path in parentheses, e.g. name "Docs"
		// and path "/home" give "Docs(/home)"; without a name only the path is shown.
		if (name != null && name.length() > 0) {
			s = name + "(" + path + ")";
		} else {
			s = path;
		}
		// A return of 0 is the first, confirming option, as with JOptionPane's YES/OK values.
		if (ASOptionPane.showConfirmDialog(bp.bi.getWindow(bp),
				"Really DELETE bookmark '" + s + "'?\n\nThis cannot be undone.", "Delete bookmark") == 0) {
			JSONObject bookmark_data = getBookmarkData(bp);
			ArrayList<JSONObject> bookmarks = (ArrayList<JSONObject>) bookmark_data.get("bookmarks");
			for (int idx = 0; idx < bookmarks.size(); idx++) {
				JSONObject b = bookmarks.get(idx);
				if (ASUtil.jsonGetString(b, "id").equals(ASUtil.jsonGetString(bookmark, "id"))) {
					// Only the first matching entry is removed. The loop stops there because
					// removing an entry shifts the later indices.
					bookmarks.remove(idx);
					break;
				}
			}
			if (ASCommon.getWorkspace() != null) {
				ASCommon.getWorkspace().setJSONSetting(getSettingsKey(bp), bookmark_data);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the stored bookmark object for the panel's key. If there is no workspace, no
	 * setting, or the setting fails to parse (which is logged), it returns a new object with an
	 * empty "bookmarks" list and a created timestamp. Callers change the returned list directly
	 * and then save the whole object.
	 */
	public static JSONObject getBookmarkData(ASFileBrowserPanel bp) {
		JSONObject bookmark_data = null;
		String key = getSettingsKey(bp);
		if (ASCommon.getWorkspace() != null && ASCommon.getWorkspace().hasSetting(key)) {
			try {
				bookmark_data = ASCommon.getWorkspace().getJSONSetting(key, null);
			} catch (ParseException e) {
				ASCommon.warning(e);
			}
		}
		if (bookmark_data == null) {
			bookmark_data = new JSONObject();
			bookmark_data.put("bookmarks", new ArrayList<JSONObject>());
			bookmark_data.put("created", ASUtil.now());
		}
		return bookmark_data;
	}

}
