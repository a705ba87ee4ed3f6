/*
 * Shows read-only HTML text as a styled pane, either framed by a thin line or borderless when used
 * as a label. A caret listener copies the current selection into the public selection fields, and
 * keyPressed reads those fields to put the selected text on the clipboard. setText reapplies the
 * component's font family and foreground colour to the whole document after each text change.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ASTextPane extends JTextPane implements KeyListener {

	private static final long serialVersionUID = -3760687644556356386L;

	/**
	 * Holds the string given to a text constructor, or "" otherwise; setText does not update it.
	 */
	public String string_data;
	/**
	 * -1 until the first caret event, after which the caret listener keeps both fields equal to
	 * the current selection bounds.
	 */
	public int selection_start;
	public int selection_end;

	public ASTextPane() {
		initASTextPane(ASGUI.COLOR_TEXT, false);
	}

	public ASTextPane(boolean label) {
		initASTextPane(ASGUI.COLOR_TEXT, label);
	}

	public ASTextPane(String s) {
		initASTextPane(ASGUI.COLOR_TEXT, false);
		setText(s);
		string_data = s;
	}

	public ASTextPane(String s, boolean label) {
		initASTextPane(ASGUI.COLOR_TEXT, label);
		setText(s);
		string_data = s;
	}

	public ASTextPane(String s, Color foreground) {
		initASTextPane(foreground, false);
		setText(s);
		string_data = s;
	}

	public ASTextPane(String s, Color foreground, boolean label) {
		initASTextPane(foreground, label);
		setText(s);
		string_data = s;
	}

	private void initASTextPane(Color foreground, boolean label) {
		string_data = "";
		this.selection_end = -1;
		this.selection_start = -1;
		this.setContentType("text/html");
		this.setEditable(false);
		this.setOpaque(false);
		this.setBackground(null);
		this.setBorder(null);
		this.setForeground(foreground);
		this.setBackground(ASGUI.COLOR_BACKGROUND_SHADED);
		this.setDisabledTextColor(ASGUI.COLOR_TEXT);
		if (!label) {
			this.setBorder(BorderFactory.createLineBorder(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED, 1));
		}
		ASGUI.setComponentFont(this, null, -1, ASUtil.isLinux() ? -1 : 0);
		DefaultCaret caret = (DefaultCaret) this.getCaret();
		// NEVER_UPDATE keeps the caret, and so the scroll position, from moving when the document
		// content changes.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		this.addKeyListener(this);
		this.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				selection_start = getSelectionStart();
				selection_end = getSelectionEnd();
			}
		});

	}

	@Override
	public void setText(String s) {
		super.setText(s);
		MutableAttributeSet attrs = getInputAttributes();
		StyleConstants.setFontFamily(attrs, getFont().getFamily());
		StyleConstants.setForeground(attrs, getForeground());
		StyledDocument doc = getStyledDocument();
		// Uses length + 1 so the attributes also reach the trailing newline position, and false
		// merges them with the HTML styles instead of replacing them.
		doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
	}

	@Override
	public void keyPressed(KeyEvent ke) {
		// As grouped, the condition accepts either Ctrl+C or any key pressed while Meta is held.
		// In both cases the selection must be non-empty, so start 3 and end 8 copies five
		// characters.
		if (((ke.getKeyCode() == KeyEvent.VK_C
				&& (ke.getModifiers() & InputEvent.CTRL_MASK) != 0) || (ke.getModifiers() & InputEvent.META_MASK) != 0)
				&& selection_start >= 0 && selection_end > selection_start) {
			String text = null;
			try {
				text = this.getDocument().getText(selection_start, selection_end - selection_start);
			} catch (BadLocationException e) {
				ASCommon.warning(e);
			}
			ASUtil.copyToClipboard(text);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Turns on antialiasing before the superclass paints the text.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(g);
	}

}
