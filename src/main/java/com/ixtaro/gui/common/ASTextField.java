/*
 * Extends a Swing text field with focus-dependent borders, a paste hook and keyboard undo/redo.
 * Every constructor passes its arguments to JTextField and then runs initASTextField, which sets
 * the colours and font, registers the field as its own focus listener, wraps the stock paste
 * action and installs undo support. The border flags are read by updateTextArea, which runs on
 * each focus change and from the underline setters. Calling enlarge sets the enlarged flag, which
 * getInsets reads to widen the padding on every side.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

public class ASTextField extends JTextField implements FocusListener {

	private static final long serialVersionUID = -8621717468917738800L;

	/**
	 * Optional paste filter; when it is null, pasting runs the stock paste action directly.
	 */
	ASRunnable on_paste;
	boolean show_underline_unfocused;
	boolean show_underline_focused;
	/**
	 * When false, updateTextArea leaves whatever border is currently set untouched.
	 */
	boolean update_border_on_focus_change;
	/**
	 * Read by getInsets; it starts false and only enlarge sets it, so once set it stays set.
	 */
	boolean enlarged;
	/**
	 * Collects edits from the field's document so the Undo, Redo and RedoMac actions below can
	 * step back and forth through them.
	 */
	private final UndoManager undoManager = new UndoManager();

	/** Creates a new instance of ASTextField. */
	public ASTextField() {
		initASTextField();
	}

	public ASTextField(String text) {
		super(text);
		initASTextField();
	}

	public ASTextField(int columns) {
		super(columns);
		initASTextField();
	}

	public ASTextField(String text, int columns) {
		super(text, columns);
		initASTextField();
	}

	public ASTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		initASTextField();
	}

	private void setupUndoFunctionality() {

		// Registers on the document present when this runs, so each insert or remove made there
		// becomes one undoable step.
		getDocument().addUndoableEditListener(e -> undoManager.addEdit(e.getEdit()));

		// Key Bindings for Undo (Ctrl+Z), Redo (Ctrl+Y)
		InputMap im = getInputMap(JTextField.WHEN_FOCUSED);
		ActionMap am = getActionMap();

		// The menu shortcut mask is Ctrl on Windows and Linux and Cmd on macOS, so the same
		// bindings follow each platform's convention.
		int shortcutKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		// Ctrl+Z (OS X'te Cmd+Z) -> Java'da VK_Z genellikle 90
		KeyStroke undoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKey);
		// Ctrl+Y (OS X'te genellikle Cmd+Shift+Z veya Cmd+Y olarak kullanılır) -> VK_Y genellikle 89
		KeyStroke redoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutKey);
		// OS X için Cmd+Shift+Z de Redo olarak kullanılabilir.
		KeyStroke redoMacKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKey | InputEvent.SHIFT_MASK);


		// Undo Action
		im.put(undoKeyStroke, "Undo");
		// The canUndo check makes the shortcut do nothing when there is no history, instead of
		// letting UndoManager throw CannotUndoException.
		am.put("Undo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canUndo()) {
					undoManager.undo();
				}
			}
		});

		// Redo Action (Ctrl+Y)
		im.put(redoKeyStroke, "Redo");    // Windows ve Linux için genellikle Ctrl+Y
		// Redo is guarded by canRedo for the same reason as Undo; any new edit clears the redo
		// history.
		am.put("Redo", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()) {
					undoManager.redo();
				}
			}
		});

		// Redo Action for Mac (Cmd+Shift+Z)
		im.put(redoMacKeyStroke, "RedoMac");
		// A second redo binding under its own action key, so both shortcut+Y and shortcut+Shift+Z
		// trigger redo.
		am.put("RedoMac", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()) {
					undoManager.redo();
				}
			}
		});
	}

	/**
	 * Shared setup for all constructors; the stock paste action must be read from the action map
	 * before it is replaced below.
	 */
	private void initASTextField() {
		enlarged = false;
		setOpaque(true);
		setBackground(ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);
		setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		// The last font argument is -1 on Linux and 0 elsewhere.
		ASGUI.setComponentFont(this, null, -1, ASUtil.isLinux() ? -1 : 0);
		addFocusListener(this);
		show_underline_focused = true;
		show_underline_unfocused = true;
		update_border_on_focus_change = true;
		// Applies the initial border; the flags above must already be true, otherwise no border
		// would be set.
		updateTextArea();
		// Kept so the replacement action can still delegate to the normal paste.
		final Action originalPasteAction = getActionMap().get("paste");
		getActionMap().put("paste", new AbstractAction() {

			private static final long serialVersionUID = -2727313323617553010L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stays true when there is no hook or the clipboard cannot be read as a string,
				// and then the normal paste runs.
				boolean proceed_paste = true;
				if (on_paste != null) { // Validate/strip paste data
					try {
						Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
						final String pastedText = (String) clipboard.getData(DataFlavor.stringFlavor);
						// From here on the hook decides; the normal paste is skipped in this call
						// and may run later inside the deferred callback.
						proceed_paste = false;
						SwingUtilities.invokeLater(new Runnable() { // callback
																	// might
																	// present
																	// dialog,
																	// do not
																	// block EDT
							@Override
							public void run() {
								// The hook gets the clipboard text; a false result means it did
								// not handle the paste itself, so the stored paste runs with the
								// original event. For example, a hook that shows an error and
								// returns true means nothing is inserted.
								if (!((Boolean) on_paste.run(pastedText))) {
									originalPasteAction.actionPerformed(e);
								}
							}

						});

					} catch (UnsupportedFlavorException | IOException ex) {
						// The exception is logged and proceed_paste is still true, so the
						// clipboard content is pasted without the hook.
						ASCommon.warning(ex);
					}
				}
				if (proceed_paste) {
					originalPasteAction.actionPerformed(e);
				}
			}
		});
		// Runs last, after the colours, font and paste action are set.
		setupUndoFunctionality();
	}

	public void setShowUnderlineFocused(boolean show_underline_focused) {
		this.show_underline_focused = show_underline_focused;
		updateTextArea();
	}

	public void setShowUnderlineUnfocused(boolean show_underline_unfocused) {
		this.show_underline_unfocused = show_underline_unfocused;
		updateTextArea();
	}

	/**
	 * Does not call updateTextArea, so the new setting first takes effect at the next focus change
	 * or underline setter call.
	 */
	public void setUpdateBorderOnFocusChange(boolean update_border_on_focus_change) {
		this.update_border_on_focus_change = update_border_on_focus_change;
	}

	/**
	 * With focus, the field gets a one-pixel bottom underline or no border. Without focus, it gets
	 * a one-pixel line border on all sides or no border.
	 */
	private void updateTextArea() {
		if (update_border_on_focus_change) {
			if (hasFocus()) {
				if (show_underline_focused) {
					setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_FOCUS));
				} else {
					setBorder(null);
				}
			} else {
				if (show_underline_unfocused) {
					setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, 1));
				} else {
					setBorder(null);
				}
			}
		}
	}

	public void setOnPaste(ASRunnable on_paste) {
		this.on_paste = on_paste;
	}

	/**
	 * Sets a 2/4 pixel margin, fixes the height at 23 while keeping the preferred width, and
	 * passes 2 as the last font argument.
	 */
	public void enlarge() {
		this.setMargin(new Insets(2, 4, 2, 4));
		ASGUI.setComponentDimensions(this, getPreferredSize().width, 23);
		ASGUI.setComponentFont(this, null, -1, 2);
		this.enlarged = true;
	}

	/**
	 * Adds 2 pixels of padding on every side, or 4 after enlarge, to whatever the superclass
	 * reports. For example, 1 pixel per side from a line border becomes 3, or 5 when enlarged.
	 */
	@Override
	public Insets getInsets() {
		Insets insets = super.getInsets();
		int padding = 2;
		if (enlarged) {
			padding += 2;
		}
		return new Insets(insets.top + padding, insets.left + padding, insets.bottom + padding, insets.right + padding);
	}

	@Override
	public void focusGained(FocusEvent e) {
		updateTextArea();
	}

	@Override
	public void focusLost(FocusEvent e) {
		updateTextArea();
	}

}
