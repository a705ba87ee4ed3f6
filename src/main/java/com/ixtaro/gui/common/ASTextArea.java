/*
 * Multi-line text area with the application's colors and font, a bottom border line whose color
 * follows focus, antialiased painting, and undo/redo on the platform's shortcut keys. Every
 * constructor calls initASTextArea after the superclass has set up the document, so styling and
 * undo setup always see the initial document.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

/**
 * AS styled - Lets you edit multiline text.
 */
public class ASTextArea extends JTextArea implements FocusListener {
	private static final long serialVersionUID = -5879446316777113263L;
	/**
	 * Collects edits only from the document present when the area is built; a document set later
	 * through setDocument is not listened to.
	 */
	private final UndoManager undoManager = new UndoManager();
	
	public ASTextArea() {
		super();
		initASTextArea();
	}

	public ASTextArea(String text) {
		super(text);
		initASTextArea();		
	}

	public ASTextArea(Document doc) {
		super(doc);
		initASTextArea();
	}

	public ASTextArea(int rows, int columns) {
		super(rows, columns);
		initASTextArea();		
	}

	public ASTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
		initASTextArea();		
	}

	public ASTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
		initASTextArea();
	}

	private void setupUndoFunctionality() {
        // Every undoable edit the document reports goes into the manager, so undo reverses changes
        // one step at a time.
        getDocument().addUndoableEditListener(e -> undoManager.addEdit(e.getEdit()));

        // Key bindings for undo and redo
        InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = getActionMap();

        // The platform's menu modifier (Ctrl on most systems, Cmd on macOS) lets one set of
        // bindings serve both.
        int shortcutKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // Key stroke for undo (Ctrl+Z or Cmd+Z)
        KeyStroke undoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKey);
        // Key stroke for redo (Ctrl+Y or Cmd+Shift+Z)
        KeyStroke redoKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutKey);
        // Modifier plus Shift plus Z is a second redo key alongside modifier plus Y.
        KeyStroke redoMacKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKey | InputEvent.SHIFT_MASK);

        im.put(undoKeyStroke, "Undo");
        am.put("Undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checking canUndo or canRedo first stops an empty or exhausted history from
                // throwing CannotUndoException or CannotRedoException.
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            }
        });

        im.put(redoKeyStroke, "Redo");
        am.put("Redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        });

        im.put(redoMacKeyStroke, "RedoMac");
        am.put("RedoMac", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        });
    }
	
	private void initASTextArea() {
		this.addFocusListener(this);
		this.setForeground( ASGUI.COLOR_TEXT_ACTIVE );
		setOpaque(true);
		this.setBackground(ASGUI.COLOR_BACKGROUND_SHADED_LIGHTER);
		ASGUI.setComponentFont(this,null, -1, ASUtil.isLinux() ? -1 : Font.PLAIN);
        setupUndoFunctionality();
	}
	/**** FOCUS ****/
	@Override
	public void focusGained(FocusEvent e) {
		// Both focus states draw only a 1 px bottom line; until the first focus event, the area
		// keeps the border it was created with.
		setBorder( BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_FOCUS));		
	}
	@Override
	public void focusLost(FocusEvent e) {
		setBorder( BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_BACKGROUND_HIGHLIGHTED));		
	}
    /**
     * Antialiasing is set before the superclass paints, so the text is drawn smoothed.
     */
    protected void paintComponent(Graphics g) {
    	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
    	super.paintComponent(g);
    }		
	
    

    
}
