/*
 * Abstract Swing panel for one order option in a media order dialog. It shows a header row (icon,
 * bold label, grey description, powered-by icon and close button), with a scrollable content area
 * below it. expand() fills that area and collapse() empties it. Subclasses supply the content,
 * message prompt, output options and order data through abstract hooks, and compileOrder turns the
 * widgets into a JSON payload. updateOrderPanel keeps widget visibility in step with the expanded
 * flag and the chosen destination. compileOrder reads the deadline widgets, which only expand
 * creates, so expand must have run at least once before an order is compiled.
 */
package com.ixtaro.gui.media.order.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDatePanel;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.media.order.ASMediaOrderDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.json.simple.JSONObject;

public abstract class ASMediaOrderPanel extends ASPanel implements
        ActionListener, MouseListener {

    private static final long serialVersionUID = -2947519795291700325L;

    /**
     * Destination choices; updateOrderPanel and the combo listener compare selections to these by
     * reference, so subclasses must return these same instances from getOutputOptions.
     */
    public static final ASOrderOutputOption OUTPUT_DEFAULT = ASOrderOutputOption
            .factory("default", "Default (Deliver)");

    public static final ASOrderOutputOption OUTPUT_DELIVER = ASOrderOutputOption
            .factory("deliver", "Deliver the result to you");

    public static final ASOrderOutputOption OUTPUT_INGEST = ASOrderOutputOption
            .factory("ingest", "Ingest result back into the Vault");

    public static final ASOrderOutputOption OUTPUT_CUSTOM_LOCATION = ASOrderOutputOption
            .factory("custom", "Choose location:");

    /**
     * Owning dialog; it tracks which panel is selected and is the parent of the file chooser and
     * the date panel.
     */
    protected ASMediaOrderDialog mod;

    protected String name;

    protected String description;

    protected ImageIcon icon;

    protected ImageIcon powered_by;

    /**
     * Drives updateOrderPanel: while false, the close button and the content scroll pane are
     * hidden.
     */
    protected boolean expanded;

    ASButton b_close;

    ASScrollPane sp_content;

    ASLabel l_message_header;

    ASTextArea ta_message;

    /**
     * Only created by expand when getMessageHeaderText returns non-null.
     */
    protected ASScrollPane sp_message;

    /**
     * Stays null until expand runs, and also when getOutputOptions returns an empty array;
     * compileOrder and updateOrderPanel skip the destination logic while it is null.
     */
    ASComboBox<ASOrderOutputOption> cb_output;

    /**
     * Read-only and disabled, so its text can only come from the Browse dialog.
     */
    ASTextField tf_custom_location;

    ASButton b_browse;

    /**
     * Empty label that takes the stretched slot while the custom-location field and Browse button
     * are hidden.
     */
    ASLabel l_output_path_filler;

    ASDatePanel d_deadline;

    ASTextField tf_deadline_note;

    /**
     * Builds only the header row and an empty content scroll pane; selected_article_number decides
     * whether this panel starts out selected.
     */
    public ASMediaOrderPanel(final ASMediaOrderDialog mod, String label,
            String description, ImageIcon icon, ImageIcon powered_by,
            final int selected_article_number) {
        super();
        this.mod = mod;
        this.name = label;
        this.description = description;
        this.icon = icon;
        this.powered_by = powered_by;
        this.expanded = false;
        this.setLayout(new GridBagLayout());
        final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(5, 10, 5, 10);
        ASLabel l;
        // Each label gets this as mouse listener so that pressing on it also reaches mousePressed
        // and selects the panel.
        this.add(l = new ASLabel(icon), c);
        l.addMouseListener(this);
        // The info column takes the horizontal stretch; the icon, powered-by and close columns are
        // reset to weight 1 at 131.
        c.weightx = 100;
        ASPanel p_info = new ASPanel(new GridBagLayout());
        final GridBagConstraints c_info = ASGUI
                .createDefaultGridbagconstraints();
        c_info.gridwidth = GridBagConstraints.REMAINDER;
        c_info.weightx = 100;
        c_info.insets = new Insets(1, 10, 1, 10);
        l = new ASLabel(label);
        ASGUI.setComponentFont(l, ASGUI.getFontName(2), Font.BOLD, 2);
        l.addMouseListener(this);
        p_info.add(l, c_info);
        l = new ASLabel(description, ASGUI.COLOR_TEXT_DISABLED);
        ASGUI.setComponentFont(l, null, -1, 1);
        p_info.add(l, c_info);
        l.addMouseListener(this);
        this.add(p_info, c);
        c.weightx = 1;
        this.add(l = new ASLabel(powered_by), c);
        l.addMouseListener(this);
        // REMAINDER ends the header row at the close button, so the scroll pane goes on its own
        // row below.
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.add(b_close = new ASButton(ASGUI.getMatIcon("close")), c);
        b_close.addActionListener(this);
        b_close.setTransparentBackground(true);
        c.weighty = 100;
        c.gridheight = GridBagConstraints.REMAINDER;
        this.add(sp_content = new ASScrollPane(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);
        this.sp_content.setOpaque(false);
        this.sp_content.setBorder(BorderFactory.createEmptyBorder());
        this.sp_content.getViewport().setOpaque(false);

        this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
                ASGUI.COLOR_BORDER));
        this.addMouseListener(this);
        // The hover colour is painted only while mouseEntered has set the panel opaque.
        this.setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
        // With expanded false this hides the close button and content area. It runs inside the
        // superclass constructor, so the subclass's updateOrderPanelChild executes before the
        // subclass constructor body.
        this.updateOrderPanel();

        // Deferred to the event queue so that getArticleNumber, a subclass method, is called after
        // construction has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (selected_article_number == getArticleNumber())
                    mod.setSelectedPanel(ASMediaOrderPanel.this);
            }
        });
    }

    /**
     * Rebuilds the whole content view on each call. Expanding again therefore resets the
     * destination to the preferred output, the deadline to one week ahead and the note to empty,
     * and reloads the message from the user setting.
     */
    public void expand() {
        ASPanel p_content = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        c.insets = new Insets(5, 10, 5, 10);
        this.buildContentPanel(p_content, c);
        c.weighty = 1;
        String message_header_text = this.getMessageHeaderText();
        // The message section appears only when the subclass supplies a header text.
        if (message_header_text != null) {
            c.insets = new Insets(10, 10, 10, 20);
            p_content.add(this.l_message_header = new ASLabel(
                    message_header_text), c);
            c.insets = new Insets(5, 10, 10, 20);
            c.weighty = 50;
            // Prefills the last message saved in the user setting. The listener below writes every
            // edit back, so the text carries over between panels and orders.
            this.ta_message = new ASTextArea(ASCommon.getUser().getSetting(
                    "recent-lab-order-message"));
            this.ta_message.setRows(20);
            this.ta_message.setColumns(60);
            this.ta_message.setLineWrap(true);
            this.ta_message.getDocument().addDocumentListener(
                    new DocumentListener() {
                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            this.handleChange();
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            this.handleChange();
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            this.handleChange();
                        }

                        // Stores the full text on every insert, removal or attribute change.
                        private void handleChange() {
                            ASCommon.getUser().setSetting(
                                    "recent-lab-order-message",
                                    ASMediaOrderPanel.this.ta_message.getText());
                        }
                    });

            ASGUI.setComponentFont(this.ta_message, null, -1, 2);
            p_content.add(this.sp_message = new ASScrollPane(this.ta_message,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);
        }
        ASOrderOutputOption[] output_options = this.getOutputOptions();
        // getOutputOptions must not return null. An empty array omits the destination row.
        if (output_options.length > 0) {
            c.weighty = 1;
            ASPanel p_output = new ASPanel(new GridBagLayout());
            GridBagConstraints c_output = ASGUI
                    .createDefaultGridbagconstraints();
            c_output.gridheight = GridBagConstraints.REMAINDER;

            p_output.add(new ASLabel("Destination: "), c_output);
            this.cb_output = new ASComboBox<ASOrderOutputOption>(
                    output_options);
            // The preferred output is selected before the item listener is attached, so this
            // initial selection neither triggers Browse nor calls updateOrderPanel.
            this.cb_output.setSelectedItem(this.getPreferredOutput());
            this.cb_output.enlarge();
            this.cb_output.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // A change also fires a DESELECTED event for the old item; only the SELECTED
                    // one is handled.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        ASMediaOrderPanel.this.updateOrderPanel();
                        // If custom output location is selected, initiate
                        // browse:
                        if (ASMediaOrderPanel.this.cb_output.getSelectedItem() == ASMediaOrderPanel.OUTPUT_CUSTOM_LOCATION)
                            ASMediaOrderPanel.this.b_browse.doClick();
                    }
                }
            });
            p_output.add(this.cb_output, c_output);

            // The location field and the filler share weight 100; whichever is visible absorbs the
            // spare width.
            c_output.weightx = 100;
            p_output.add(this.tf_custom_location = new ASTextField(), c_output);
            this.tf_custom_location.setEditable(false);
            this.tf_custom_location.setEnabled(false);
            p_output.add(this.l_output_path_filler = new ASLabel(), c_output);
            c_output.weightx = 1;
            c_output.gridwidth = GridBagConstraints.REMAINDER;
            p_output.add(
                    this.b_browse = new ASButton("Browse", ASGUI.COLOR_ACTION),
                    c_output);
            this.b_browse.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser opens at the path parsed from the field, or at a new ASFile when
                    // the field is empty.
                    ASFileChooserDialog fc = new ASFileChooserDialog(
                            ASMediaOrderPanel.this.mod,
                            ASMediaOrderPanel.this.tf_custom_location
                                    .getText().length() > 0 ? ASFile
                                    .parse(ASMediaOrderPanel.this.tf_custom_location
                                            .getText()) : new ASFile(), false);
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setMultiSelectionEnabled(false);
                    fc.setApproveButtonText("Choose");
                    int returnVal = fc.showOpenDialog();
                    // Only an approved choice updates the field. Cancelling keeps the previous
                    // text, which compileOrder rejects if it is empty.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        ASMediaOrderPanel.this.tf_custom_location.setText(fc
                                .getSelectedPath().toStringHR());
                        ASMediaOrderPanel.this.updateOrderPanel();
                    }

                }
            });
            p_content.add(p_output, c);
        }

        ASPanel p_deadline = new ASPanel(new GridBagLayout());
        GridBagConstraints c_deadline = ASGUI
                .createDefaultGridbagconstraints();
        c_deadline.gridheight = GridBagConstraints.REMAINDER;

        p_deadline.add(new ASLabel("Deadline: "), c_deadline);
        // 60*60*24*7 is 604,800, the number of seconds in seven days; it is passed to
        // ASUtil.future as the starting deadline.
        p_deadline.add(
                this.d_deadline = new ASDatePanel(this.mod, ASUtil.future(60
                        * 60 * 24 * 7)), c_deadline);

        // GridBagLayout copies constraints on add, so changing the inset here gives a 20-pixel gap
        // before "Note:" only, and the field then gets 1.
        c_deadline.insets.left = 20;
        p_deadline.add(new ASLabel("Note: "), c_deadline);
        c_deadline.weightx = 100;
        c_deadline.insets.left = 1;
        c_deadline.gridwidth = GridBagConstraints.REMAINDER;
        p_deadline.add(this.tf_deadline_note = new ASTextField(), c_deadline);
        // With a message section, the deadline row is the last row. Without one, the empty label
        // added at 293 takes weight 100 and pushes the rows to the top.
        if (message_header_text != null)
            c.gridheight = GridBagConstraints.REMAINDER;

        p_content.add(p_deadline, c);
        if (message_header_text == null) {
            c.weighty = 100;
            c.gridheight = GridBagConstraints.REMAINDER;
            p_content.add(new ASLabel(""), c);
        }
        this.sp_content.setViewportView(p_content);
        this.expanded = true;
        this.updateOrderPanel();
    }

    public String getPanelName() {
        return this.name;
    }

    /**
     * Collapse (hide) this panel details.
     * 
     */
    public void collapse() {
        // Only the view is dropped; cb_output, d_deadline and the other widget fields keep their
        // last instances, so compileOrder still reads their values after a collapse.
        this.expanded = false;
        this.sp_content.setViewportView(null);
        this.updateOrderPanel();

    }

    /**
     * Fills payload with name, article or suborders, message, output and deadline, and lets the
     * subclass fill data. Returns false to abort the order, sometimes after a dialog has told the
     * user why.
     */
    public boolean compileOrder(JSONObject payload, JSONObject data) {
        payload.put("name", this.getOrderName());
        // Single orders need compileOrderData to succeed. Multiple orders need a non-empty
        // suborder list, and the compileOrderData result is ignored there.
        if (!this.multiple()) {
            payload.put("article", this.getArticleNumber());
            if (!this.compileOrderData(data))
                return false;
        } else {
            ArrayList<JSONObject> suborders = this.compileSubordersData();
            if (suborders == null || suborders.size() == 0)
                return false;
            payload.put("suborders", suborders);
            // Populate with common data too:
            this.compileOrderData(data);
        }

        String message_header_text = this.getMessageHeaderText();
        if (message_header_text != null) {
            String message = this.ta_message.getText().trim();
            // The trimmed text is measured: "ok" (2 chars) asks for confirmation, while "Thanks!"
            // (7) does not. Declining aborts, and confirming still sends the short or empty
            // message.
            if (message.length() <= 5) {
                if (ASOptionPane
                        .showConfirmDialog(
                                ASWindow.getWindow(),
                                "You have not provided a message with your Lab order!\n\nProceed anyway?",
                                "Lab order") != JOptionPane.YES_OPTION)
                    return false;
            }
            payload.put("message", message);
        }
        if (this.cb_output != null) {
            String output = ((ASOrderOutputOption) this.cb_output.getSelectedItem()).code;
            // Matches the code string of OUTPUT_CUSTOM_LOCATION. The sent value becomes "custom:"
            // followed by the chosen path text, and other options send their code alone.
            if (output.equals("custom")) {
                if (this.tf_custom_location.getText().length() == 0) {
                    ASOptionPane
                            .showMessageDialog(ASWindow.getWindow(),
                                    "Please choose a location for the output files!",
                                    this.getOrderName(),
                                    JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                output += ":" + this.tf_custom_location.getText();
            }
            payload.put("output", output);
        }

        // The deadline is optional. A note is sent only together with a date and only when it is
        // non-empty.
        if (this.d_deadline.getDate() != null) {
            payload.put("deadline_date", this.d_deadline.getDate());
            if (this.tf_deadline_note.getText().length() > 0)
                payload.put("deadline_note", this.tf_deadline_note.getText());
        }
        return true;
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Hover feedback: the panel turns opaque to show its background colour and gets a
        // success-coloured border; mouseExited reverses both.
        this.setOpaque(true);
        this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
                ASGUI.COLOR_SUCCESS));
        this.invalidate();
        this.repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        this.setOpaque(false);
        this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
                ASGUI.COLOR_BORDER));
        this.invalidate();
        this.repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Selection happens on press, for the panel and for each header label that registered this
        // listener.
        this.mod.setSelectedPanel(this);

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The close button clears the dialog's selection. updateOrderPanel then runs whatever the
        // source of the action was.
        if (e.getSource() == this.b_close)
            this.mod.setSelectedPanel(null);
        this.updateOrderPanel();

    }

    /**
     * True makes compileOrder send suborders from compileSubordersData instead of a single article
     * number.
     */
    public abstract boolean multiple();

    public abstract int getArticleNumber();

    /**
     * Not called by this class.
     */
    public abstract boolean compatible() throws IxtaroTokenExpiredException;

    protected abstract void buildContentPanel(ASPanel content,
            GridBagConstraints c);

    protected abstract String getMessageHeaderText();

    protected abstract ASOrderOutputOption[] getOutputOptions();

    protected abstract ASOrderOutputOption getPreferredOutput();

    /**
     * Called at the end of every updateOrderPanel; the returned component is not used here.
     */
    protected abstract JComponent updateOrderPanelChild();

    protected abstract String getOrderName();

    /**
     * Returning false makes compileOrder abort, but only for single orders.
     */
    protected abstract boolean compileOrderData(JSONObject data);

    protected abstract ArrayList<JSONObject> compileSubordersData();

    /**
     * Syncs visibility with the expanded flag. When a destination combo exists, it shows the
     * location field and Browse button only for the custom option, and the filler label otherwise.
     */
    public void updateOrderPanel() {
        this.b_close.setVisible(this.expanded);
        this.sp_content.setVisible(this.expanded);
        if (this.cb_output != null) {
            ASOrderOutputOption selected_output = (ASOrderOutputOption) this.cb_output
                    .getSelectedItem();
            this.tf_custom_location.setVisible(selected_output == OUTPUT_CUSTOM_LOCATION);
            this.b_browse.setVisible(selected_output == OUTPUT_CUSTOM_LOCATION);
            this.l_output_path_filler
                    .setVisible(selected_output != OUTPUT_CUSTOM_LOCATION);
        }
        this.updateOrderPanelChild();
    }

}
