/*
 * Builds modal, undecorated message, confirm, text-input, JSON-input and choice dialogs, and
 * offers static show methods that open one and return the user's answer. Each show method resets
 * the static fields _result, _text or _choice, constructs a dialog and reads those fields once the
 * constructor returns. Construction always runs the title constructor first, then one body
 * constructor, then wrap, which adds the button row, starts any auto-hide countdown and shows the
 * dialog. Button clicks reach actionPerformed, which records the outcome in the static fields and
 * closes the dialog. Enter and Escape become button clicks, and combo selections update _choice.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The dialog is its own listener: ActionListener for its buttons, KeyListener for Enter and
 * Escape, and ItemListener for the choice combo box.
 */
public class ASOptionPane extends ASDialog implements ActionListener, KeyListener, ItemListener {

    private static final long serialVersionUID = -187169900560383385L;
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
    public static final int YES_OPTION = JOptionPane.YES_OPTION;
    public static final int OK_OPTION = JOptionPane.OK_OPTION;
    public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;
    /**
     * A message type of this class's own, outside the JOptionPane constants, that selects a
     * lightbulb icon instead of the info icon.
     */
    public static final int HINT_MESSAGE = 100;
    /**
     * Used by placeAndShow whenever the requested height is 50 or less, which includes the -1 that
     * means "compute" or "default".
     */
    public static final int DEFAULT_DIALOG_HEIGHT = 200;

    /**
     * Shared by all instances: the show methods preset it to CANCEL_OPTION, and only a button
     * click in actionPerformed overwrites it, so a dialog closed without a button reports
     * CANCEL_OPTION.
     */
    private static int _result;
    /**
     * Written only when OK is accepted in a dialog that has a text field or text area; the input
     * show methods null it beforehand.
     */
    private static String _text;
    /**
     * Seeded from the combo box's selection when the choice dialog is built and replaced on every
     * later selection, so pressing OK without touching the box returns the preselected value.
     */
    private static Object _choice;

    /**
     * Static, so each building constructor overwrites it; actionPerformed consults it only on OK,
     * and a false result keeps the dialog open.
     */
    private static ASCInputValidator _validator;

    /**
     * Pairs the text shown in the combo box (toString returns the label) with the value handed
     * back to the caller.
     */
    private class ASChoice implements Comparable<ASChoice> {

        public String label;
        public Object value;

        public ASChoice(String label, Object value) {

            this.label = label;
            this.value = value;
        }

        public String toString() {

            return label;
        }

        /**
         * Orders by integer difference when the other value is an Integer, e.g. values 3 and 1
         * give 3 - 1 = 2, so value 1 sorts first; for any other value type every pair compares
         * equal, and the stable Collections.sort keeps the HashMap's iteration order.
         */
        @Override
        public int compareTo(ASChoice o) {

            if (o.value instanceof Integer)
                return (int) value - (int) o.value;
            else
                return 0;
        }
    }

    /**
     * Seconds left before the OK or Yes button is clicked automatically; the countdown thread in
     * wrap decrements it, and 0 or less means no countdown.
     */
    private int auto_hide_s;

    /**
     * Button label with any "|style" suffix removed, kept so the countdown can rebuild the label
     * as "OK (3s)" each second.
     */
    private String ok_button_name;
    /**
     * One GridBagConstraints object shared by the title constructor, the body constructors and
     * wrap; each step changes it before adding the next row, so the order of these calls decides
     * the layout.
     */
    GridBagConstraints c;
    ASNotificationPanel l_notification;
    ASLabel l_title;
    ASTextField tf_input;
    JTextArea ta_message;
    JTextArea ta_input;
    ASComboBox<ASChoice> cb_choices;

    ASButton b_ok;
    ASButton b_yes;
    ASButton b_no;
    ASButton b_cancel;

    /**
     * Sets up the frameless modal window, its raised border and an optional title bar; it shows
     * nothing and ends with the insets that the body rows use.
     */
    public ASOptionPane(Window parent, String title, boolean always_on_top) {

        // A parent that is not a Dialog is cast to JFrame, so the parent must be a Dialog, a
        // JFrame or null, otherwise the cast throws ClassCastException.
        super(
                parent instanceof Dialog ? (Dialog) parent : (JFrame) parent,
                title
        );
        // The substitution happens after super has already received the original parent, so the
        // progress dialog only takes part in the always-on-top check below.
        if (ASProgressDialog._showing_progress) {
            parent = ASProgressDialog.getProgressDialog();
        }
        this.setModal(true);
        this.setUndecorated(true);
        this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        ((JComponent) this.getContentPane()).setBorder(new ASThinRaisedBorder());
        // The dialog is kept on top when asked to, or when its effective parent is on top, so that
        // it cannot end up behind that parent.
        this.setAlwaysOnTop(always_on_top || (parent != null && parent.isAlwaysOnTop()));

        c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(1, 1, 1, 1);
        this.getContentPane().setLayout(new GridBagLayout());
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The show methods pass "" when they have no title, so those dialogs get no header row.
        if (title != null && title.length() > 0) {
            this.getContentPane().add(l_title = new ASLabel(title, SwingConstants.CENTER), c);
            ASGUI.setComponentFont(l_title, null, Font.BOLD, 1);
            l_title.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
            l_title.setOpaque(true);
            l_title.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
            ASGUI.setComponentDimensions(l_title, l_title.getPreferredSize().width, 25);
        }
        // Wider insets for every row added after the title.
        c.insets = new Insets(15, 10, 2, 10);
    }

    public ASOptionPane(Window parent, String message, String title, int messageType, boolean confirm) {

        this(parent, message, title, messageType, confirm, null, false, null, -1, true, null, null, -1);
    }

    public ASOptionPane(Window parent, String message, String title, int messageType,
            boolean confirm, int auto_hide_s) {

        this(parent, message, title, messageType, confirm, null, false, null, -1, true, null, null, auto_hide_s);
    }

    public ASOptionPane(Window parent, String message, String title, int messageType, boolean confirm,
            String input_text, boolean multi_row) {

        this(parent, message, title, messageType, confirm, input_text, multi_row, null, -1, true, null, null, -1);
    }

    /**
     * The full builder used by the message, confirm and text-input paths; the icon column, the
     * text panel and wrap are added in that order, and wrap must run last because it shows the
     * modal dialog.
     */
    public ASOptionPane(Window parent, String message, String title, int messageType, boolean confirm,
            String input_text, boolean multi_row, ASCInputValidator validator, int dialog_height,
            boolean always_on_top, ArrayList<ASButton> additional_buttons,
            HashMap<String, String> button_names, int auto_hide_s) {

        this(parent, title, always_on_top);
        ASCommon.debug("ASOptionPane(" + parent + ",*," + title + "," + messageType + "," + confirm
                + "," + input_text + "," + multi_row + "," + validator + "," + dialog_height + ","
                + always_on_top + "," + additional_buttons + "," + auto_hide_s + ")");
        _validator = validator;
        this.auto_hide_s = auto_hide_s;
        Icon i = null;
        // Only dialogs without input text, that is message and confirm dialogs, get a 40-pixel
        // icon in a one-cell column to the left of the text panel.
        if (input_text == null) {
            c.gridwidth = 1;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 1;
            c.weighty = 100;
            // The icon follows messageType; any type not listed, INFORMATION_MESSAGE included,
            // falls through to the info icon.
            if (messageType == JOptionPane.WARNING_MESSAGE)
                i = ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING_FG, 40);
            else if (messageType == JOptionPane.ERROR_MESSAGE)
                i = ASGUI.getMatIcon("error", ASGUI.COLOR_ERROR_LIGHT, 40);
            else if (messageType == JOptionPane.QUESTION_MESSAGE)
                i = ASGUI.getMatIcon("help_outline", ASGUI.COLOR_INFO, 40);
            else if (messageType == HINT_MESSAGE)
                i = ASGUI.getMatIcon("lightbulb", ASGUI.COLOR_INFO, 40);
            else
                // Include also info messages
                i = ASGUI.getMatIcon("info_outline", ASGUI.COLOR_INFO, 40);
            this.getContentPane().add(new ASLabel(i), c);
        }
        ASPanel p_text = new ASPanel(new GridBagLayout());
        GridBagConstraints c_text = ASGUI.createDefaultGridbagconstraints();
        c_text.gridwidth = GridBagConstraints.REMAINDER;
        c_text.weightx = 100;
        // The notification panel sits at the top of the text panel and shows the confirmation
        // after the message is copied by a click.
        p_text.add(l_notification = new ASNotificationPanel(p_text), c);
        JScrollPane sp_message = null;
        if (message != null) {
            String[] parts = message.split("\\n");
            boolean of = false;
            // With -1 the height is estimated: start at 120 and add 20 for every 80 characters or
            // part thereof on each line, e.g. "abc" plus a 170-character line gives 120 + 20 + 60
            // = 200. Once the total passes 500 (twenty short lines give 520) the loop stops and of
            // forces a scroll pane. An explicit height never sets of.
            if (dialog_height == -1) {
                dialog_height = 120;
                for (String line : parts) {
                    int line_count = 1 + (line.length() / 80);
                    dialog_height += 20 * line_count;
                    if (500 < dialog_height) {
                        of = true;
                        break;
                    }
                }
            }
            // An empty label weighted 20 above the text, with the text at 80, pushes the message
            // below the top edge.
            c_text.weighty = 20;
            p_text.add(new ASLabel(), c_text);
            c_text.weighty = 80;
            // Long or multi-row messages go into a scroll pane that scrolls only vertically, so
            // word wrap handles width.
            if (multi_row || of) {
                c_text.gridheight = GridBagConstraints.REMAINDER;
                c_text.weighty = 100;
                p_text.add(sp_message = new ASScrollPane(ta_message = new ASTextArea(message),
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
                        c_text);
                sp_message.setOpaque(false);
                sp_message.setBorder(null);
            }
            else {
                p_text.add(ta_message = new ASTextArea(message), c_text);
                c_text.weighty = 80;
                c_text.gridheight = GridBagConstraints.REMAINDER;
                p_text.add(new ASLabel(), c_text);
            }
            // Styled as read-only, borderless, transparent and word-wrapped text, so the text area
            // looks like a label but keeps wrapping.
            ASGUI.setComponentFont(ta_message, null, Font.PLAIN, 1);
            ta_message.setBorder(null);
            ta_message.setOpaque(false);
            ta_message.setLineWrap(true);
            ta_message.setWrapStyleWord(true);
            ta_message.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
            ta_message.setEditable(false);
            ta_message.setFocusable(false);
            ta_message.addKeyListener(this);
            // A mouse press anywhere on the message copies all of its text, not a selection, to
            // the clipboard and reports this in the notification panel.
            ta_message.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    ASUtil.copyToClipboard(ta_message.getText());
                    l_notification.showNotification(ASLogRecord.INFO, "Copied text to clipboard..");
                };
            });
            ta_message.setToolTipText("Click to copy.");
        }
        else {
            // With no message, the dialog is an input dialog: a single-row text field that passes
            // Enter and Escape to keyPressed, or a multi-row text area in a scroll pane that can
            // scroll both ways and is not registered with this class's key listener.
            if (!multi_row) {
                p_text.add(tf_input = new ASTextField(input_text), c_text);
                ASGUI.setComponentFont(tf_input, null, Font.PLAIN, 1);
                tf_input.enlarge();
                tf_input.addKeyListener(this);
                c_text.gridheight = GridBagConstraints.REMAINDER;
                c_text.weighty = 100;
                p_text.add(new ASLabel(), c_text);
            }
            else {
                c_text.gridheight = GridBagConstraints.REMAINDER;
                c_text.weighty = 100;
                p_text.add(sp_message = new ASScrollPane(ta_input = new ASTextArea(input_text),
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
                        c_text);
                sp_message.setOpaque(false);
                sp_message.setBorder(null);
            }
        }
        // The text panel takes the rest of the row and all extra space in both directions.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        c.weighty = 100;
        this.getContentPane().add(p_text, c);

        // The Cancel button is shown only when there is input text; wrap then shows the dialog.
        this.wrap(confirm, input_text != null, dialog_height, additional_buttons, button_names);
    }

    /**
     * @param choices         Key is name to display
     */
    public ASOptionPane(Window parent, String message, String title, HashMap<String, Object> choices,
            Object initial_choice, HashMap<String, String> button_names) {

        // Chains the title constructor with always-on-top off, then clears the static validator so
        // that one left over from an earlier dialog does not run when OK is pressed here.
        this(parent, title, false);
        ASCommon.debug("ASOptionPane(" + parent + "," + message + "," + title + "," + choices + "," + initial_choice + "," + button_names + ")");
        _validator = null;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        // Spacers weighted 33 above and 66 below, with the message and combo box at weight 1,
        // place the content in the upper third.
        c.weighty = 33;
        this.getContentPane().add(new ASLabel(), c);
        c.weighty = 1;
        ASLabel l;
        this.getContentPane().add(l = new ASLabel(message), c);
        ASGUI.setComponentFont(l, null, Font.PLAIN, 1);
        this.cb_choices = new ASComboBox<ASChoice>();
        ArrayList<ASChoice> options = new ArrayList<ASChoice>();
        // Each map entry becomes one combo item: the key is the label shown and the mapped object
        // is the value returned.
        for (String label : choices.keySet()) {
            Object value = choices.get(label);
            options.add(new ASChoice(label, value));
        }
        Collections.sort(options);
        int selected_index = -1;
        // An Integer initial choice matches by numeric value and a String matches
        // case-insensitively, e.g. "red" selects the item whose value is "RED"; if several items
        // match, the last one wins.
        for (int idx = 0; idx < options.size(); idx++) {
            // This local c hides the GridBagConstraints field inside the loop; the field is used
            // again after it.
            ASChoice c = options.get(idx);
            cb_choices.addItem(c);
            if (initial_choice != null) {
                if (initial_choice instanceof Integer) {

                    if (((int) initial_choice) == ((int) c.value))
                        selected_index = idx;
                }
                else if (initial_choice instanceof String) {
                    if (((String) initial_choice).equalsIgnoreCase((String) c.value))
                        selected_index = idx;
                }
            }
        }
        // When nothing matches, the combo box keeps whatever selection it already has.
        if (selected_index > -1)
            this.cb_choices.setSelectedIndex(selected_index);
        cb_choices.addItemListener(this);
        // The listener is attached first and _choice is then seeded directly, because setting the
        // selection before the listener existed fired no event.
        _choice = ((ASChoice) cb_choices.getSelectedItem()).value;
        c.weighty = 1;
        this.getContentPane().add(this.cb_choices, c);
        c.weighty = 66;
        this.getContentPane().add(new ASLabel(), c);
        // Choice dialogs use OK/Cancel buttons with Cancel shown, and -1 as height so placeAndShow
        // falls back to the default 200.
        this.wrap(false, true, -1, null, button_names);
    }

    /**
     * Adds the button row, starts the optional countdown, registers the key listener and finally
     * shows the dialog, so it has to be the last call of every body constructor.
     */
    private void wrap(boolean confirm, boolean show_cancel_button, int dialog_height,
            ArrayList<ASButton> additional_buttons, HashMap<String, String> button_names) {

        JPanel p_buttons = new ASPanel(new FlowLayout());
        // A name from button_names under "yes" or "ok" may end in "|error" or "|warning" to pick
        // the background, e.g. "Delete|error" yields label "Delete" in the error color; any other
        // suffix is removed and the default color is kept.
        String button_name_key = confirm ? "yes" : "ok";
        Color ok_background = confirm ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_OK;
        ok_button_name = button_names != null && button_names.containsKey(button_name_key)
                ? button_names.get(button_name_key) : (confirm ? "Yes" : "OK");
        int idx = ok_button_name.indexOf("|");
        if (-1 < idx) {
            String style = ok_button_name.substring(idx + 1);
            if (style.equalsIgnoreCase("error"))
                ok_background = ASGUI.COLOR_ERROR;
            else if (style.equalsIgnoreCase("warning"))
                ok_background = ASGUI.COLOR_WARNING_BG;
            ok_button_name = ok_button_name.substring(0, idx);
        }
        // Confirm dialogs show Yes, the extra buttons, then No; they have no Cancel button, so
        // Escape does nothing in them.
        if (confirm) {
            b_yes = new ASButton(ok_button_name, ok_background);
            b_yes.addActionListener(this);
            ASGUI.setComponentDimensions(b_yes, 100, 24);
            b_no = new ASButton(button_names != null && button_names.containsKey("no") ? button_names.get("no")
                    : "No", ASGUI.COLOR_CANCEL);
            b_no.addActionListener(this);
            ASGUI.setComponentDimensions(b_no, 100, 24);
            p_buttons.add(b_yes);
            // Extra buttons are added as given; this class registers no listener on them, so their
            // clicks neither set _result nor close the dialog.
            if (additional_buttons != null) {
                for (ASButton b : additional_buttons)
                    p_buttons.add(b);
            }
            p_buttons.add(b_no);
        }
        else {
            b_ok = new ASButton(ok_button_name, ok_background);
            b_ok.addActionListener(this);
            ASGUI.setComponentDimensions(b_ok, 100, 24);
            b_cancel = new ASButton(button_names != null && button_names.containsKey("cancel")
                    ? button_names.get("cancel") : "Cancel", ASGUI.COLOR_CANCEL);
            b_cancel.addActionListener(this);
            ASGUI.setComponentDimensions(b_cancel, 100, 24);
            // On macOS Cancel comes first and OK after it; elsewhere OK comes first and Cancel
            // last. b_cancel is created even when it is not shown, so Escape still reaches it.
            if (ASUtil.isMac()) {
                if (show_cancel_button)
                    p_buttons.add(b_cancel);
                p_buttons.add(b_ok);
                if (additional_buttons != null) {
                    for (ASButton b : additional_buttons)
                        p_buttons.add(b);
                }
            }
            else {
                p_buttons.add(b_ok);
                if (additional_buttons != null) {
                    for (ASButton b : additional_buttons)
                        p_buttons.add(b);
                }
                if (show_cancel_button)
                    p_buttons.add(b_cancel);
            }
        }
        c.weighty = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        getContentPane().add(p_buttons, c);
        // The countdown thread waits one second and then, while the dialog is visible, posts a
        // label update to the event thread, sleeps one second and decrements. With 3 the label
        // shows 3s, 2s and 1s, and the button is clicked after about four seconds. If the dialog
        // is not visible when the first second ends, no countdown runs.
        if (0 < auto_hide_s) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ASCommon.warning(e);
                    }
                    // Confirm dialogs count down on Yes and the others on OK, which means the
                    // automatic answer is always the positive one.
                    ASButton b = b_yes != null ? b_yes : b_ok;
                    while (ASOptionPane.this.isVisible()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                b.setText(ok_button_name + " (" + auto_hide_s + "s)");
                                ASOptionPane.this.invalidate();
                                ASOptionPane.this.repaint();
                            };
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            ASCommon.warning(e);
                        }
                        auto_hide_s--;
                        if (auto_hide_s == 0)
                            b.doClick();
                    }

                }
            }).start();
        }
        this.addKeyListener(this);
        // Width is fixed at 600; any height of 50 or less, such as -1, becomes
        // DEFAULT_DIALOG_HEIGHT.
        this.placeAndShow(600, 50 < dialog_height ? dialog_height : DEFAULT_DIALOG_HEIGHT, false);
    }

    @Override
    protected boolean isProgressDialog() {

        return false;
    }

    /**
     * Enter clicks OK, or Yes when there is no OK button; Escape clicks Cancel when one exists,
     * which covers every non-confirm dialog, even those that do not show Cancel, so that they
     * report CANCEL_OPTION.
     */
    @Override
    public void keyPressed(KeyEvent e) {

        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (b_ok != null)
                b_ok.doClick();
            else
                b_yes.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (b_cancel != null)
                b_cancel.doClick();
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

        // A combo box fires a deselect event and a select event for each change, and only the
        // select event is used.
        if (e.getStateChange() != 1) // 1 = selected
            return;
        if (e.getSource() == cb_choices) {
            _choice = ((ASChoice) this.cb_choices.getSelectedItem()).value;

        }
    }

    /**
     * OK first runs the validator on the current input text and returns early on failure, leaving
     * the dialog open and _result unchanged; any accepted click records its option, and OK also
     * stores the input text, before the dialog is hidden and disposed.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == b_ok) {
            if (_validator != null && !_validator.validate(this.getDialog(),
                    tf_input != null ? tf_input.getText() : ta_input.getText()))
                return; // Validation failed
            _result = JOptionPane.OK_OPTION;
            // Choice dialogs have neither input component, so _text is left as the show method set
            // it.
            if (tf_input != null)
                _text = tf_input.getText();
            else if (ta_input != null)
                _text = ta_input.getText();
        }
        else if (e.getSource() == b_cancel)
            _result = JOptionPane.CANCEL_OPTION;
        else if (e.getSource() == b_yes)
            _result = JOptionPane.YES_OPTION;
        else if (e.getSource() == b_no)
            _result = JOptionPane.NO_OPTION;
        // Hiding the modal dialog ends its modal wait, and disposing it releases its window
        // resources.
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Lets code inside actionPerformed pass this dialog to the validator as a JDialog.
     */
    private JDialog getDialog() {

        return this;
    }

    /**
     * These overloads return no result; the dialog only needs to be closed.
     */
    public static void showMessageDialog(Window parent, String message) {

        new ASOptionPane(parent, message, "", JOptionPane.INFORMATION_MESSAGE, false);
    }

    public static void showMessageDialog(Window parent, String message, int auto_hide_s) {

        new ASOptionPane(parent, message, "", JOptionPane.INFORMATION_MESSAGE, false, auto_hide_s);
    }

    public static void showMessageDialog(Window parent, String message, String title) {

        new ASOptionPane(parent, message, title, JOptionPane.INFORMATION_MESSAGE, false);
    }

    /**
     * Runs the construction on the event dispatch thread: directly when already on it, otherwise
     * through invokeAndWait, which blocks the caller until the runnable returns. Any exception is
     * only logged.
     */
    public static void showMessageDialog(Window parent, String message, String title, int messageType) {

        _result = JOptionPane.CANCEL_OPTION;
        Runnable r = new Runnable() {
            public void run() {
                new ASOptionPane(parent, message, title, messageType, false, null, false);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Throwable t) {
                ASCommon.warning(t);
            }
        }
    }

    public static void showMessageDialog(Window parent, String message, String title, int messageType,
            boolean multi_row) {

        _result = JOptionPane.CANCEL_OPTION;
        new ASOptionPane(parent, message, title, messageType, false, null, true);
    }

    /**
     * Every confirm overload delegates to the full version, with -1 for an estimated height, no
     * extra buttons, no custom names and no auto-hide.
     */
    public static int showConfirmDialog(Window parent, String message) {

        return showConfirmDialog(parent, message, "", JOptionPane.QUESTION_MESSAGE, false, -1, false, null, null,
                -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title) {

        return showConfirmDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, false, -1, false, null,
                null, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title,
            HashMap<String, String> button_names) {

        return showConfirmDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, false, -1, false, null,
                button_names, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title, int messageType) {

        return showConfirmDialog(parent, message, title, messageType, false, -1, false, null, null, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            boolean multi_row) {

        return showConfirmDialog(parent, message, title, messageType, multi_row, -1, false, null, null, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            ArrayList<ASButton> additional_buttons, HashMap<String, String> button_names) {
        return showConfirmDialog(parent, message, title, messageType, false, -1, false, additional_buttons,
                button_names, -1);
    }

    /**
     * size is passed on as the dialog height.
     */
    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            boolean multi_row, int size) {

        return showConfirmDialog(parent, message, title, messageType, multi_row, size, false, null, null, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            boolean multi_row, int dialog_height, boolean always_on_top) {

        return showConfirmDialog(parent, message, title, messageType, multi_row, dialog_height, always_on_top,
                null, null, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            boolean multi_row, boolean always_on_top, ArrayList<ASButton> additional_buttons) {
        return showConfirmDialog(parent, message, title, messageType, multi_row, -1, always_on_top,
                additional_buttons, null, -1);
    }

    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            boolean multi_row, int dialog_height, boolean always_on_top, ArrayList<ASButton> additional_buttons) {
        return showConfirmDialog(parent, message, title, messageType, multi_row, dialog_height, always_on_top,
                additional_buttons, null, -1);
    }

    /**
     * Returns YES_OPTION or NO_OPTION for the matching button, and CANCEL_OPTION when the dialog
     * closed without either being clicked.
     */
    public static int showConfirmDialog(Window parent, String message, String title, int messageType,
            boolean multi_row, int dialog_height, boolean always_on_top, ArrayList<ASButton> additional_buttons,
            HashMap<String, String> button_names, int auto_hide_s) {
        _result = JOptionPane.CANCEL_OPTION;
        new ASOptionPane(parent, message, title, messageType, true, null, multi_row, null, dialog_height,
                always_on_top, additional_buttons, button_names, auto_hide_s);
        return ASOptionPane._result;
    }

    public static String showInputDialog(Window parent, String title, String initial_input) {

        return showInputDialog(parent, title, initial_input, false, null);
    }

    public static String showInputDialog(Window parent, String title, String initial_input, boolean multi_row) {

        return showInputDialog(parent, title, initial_input, multi_row, null);
    }

    /**
     * Multi-row input gets twice the default height (400 instead of 200). The return value is the
     * text on OK, possibly empty, and null on any other close.
     */
    public static String showInputDialog(Window parent, String title, String initial_input, boolean multi_row,
            ASCInputValidator validator) {

        _result = JOptionPane.CANCEL_OPTION;
        _text = null;
        new ASOptionPane(parent, null, title, JOptionPane.INFORMATION_MESSAGE, false, initial_input, multi_row,
                validator, DEFAULT_DIALOG_HEIGHT * (multi_row ? 2 : 1), false, null, null, -1);
        if (_result == JOptionPane.OK_OPTION)
            return _text;
        return null;
    }

    /**
     * A multi-row input dialog whose validator parses the text as JSON; on a parse error it shows
     * an error message over the input dialog and returns false, so the input stays open. After OK
     * the accepted text is parsed again and cast to JSONObject; a parse exception at that point is
     * logged and gives null.
     */
    public static JSONObject showJSONInputDialog(Window parent, String title, String initial_input) {

        _result = JOptionPane.CANCEL_OPTION;
        _text = null;
        new ASOptionPane(parent, null, title, JOptionPane.INFORMATION_MESSAGE, false, initial_input, true, new ASCInputValidator() {
            @Override
            public boolean validate(JDialog parent, String input) {
                JSONParser p = new JSONParser();
                try {
                    p.parse(input);
                }
                catch (ParseException ex) {
                    ASOptionPane.showMessageDialog(parent, "JSON has wrong format!", "Metadata",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                return true;
            }
        }, DEFAULT_DIALOG_HEIGHT, false, null, null, -1);
        if (_result == JOptionPane.OK_OPTION) {
            try {
                return (JSONObject) new JSONParser().parse(_text);
            } catch (ParseException e) {
                ASCommon.warning(e);
            }
        }
        return null;
    }

    /**
     * @param choices         Key is name to display
     */
    public static Object showInputDialog(Window parent, String message, String title, HashMap<String, Object> choices,
            Object initial_choice) {
        // Passes no button names, so the buttons read OK and Cancel.
        return showInputDialog(parent, message, title, choices, initial_choice, null);

    }

    /**
     * @param choices         Key is name to display
     */
    public static Object showInputDialog(Window parent, String message, String title, HashMap<String, Object> choices,
            Object initial_choice, HashMap<String, String> button_names) {

        // Returns the chosen value on OK and null otherwise; a choice whose mapped value is null
        // is therefore indistinguishable from a cancel.
        _result = JOptionPane.CANCEL_OPTION;
        _choice = null;
        new ASOptionPane(parent, message, title, choices, initial_choice, button_names);
        if (_result == JOptionPane.OK_OPTION)
            return _choice;
        return null;

    }

}
