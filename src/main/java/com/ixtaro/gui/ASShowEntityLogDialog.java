/*
 * Shows one entity's log in a modal dialog, fetching the records page by page from the backend's
 * "log/find" event and presenting them either as a coloured table or as a fixed-width text dump.
 * Every load goes through the Reload button: the search field's Enter key, the four page buttons,
 * the page-size box and the first display all end in a b_reload click. actionPerformed then builds
 * the request from pagination_start, the selected page size and the search text, and fills entries
 * and the three pagination fields from the response. On the event thread, entries go to the table
 * model's setData, which sorts them and also rebuilds the text view, and updateEntityLogPanel then
 * refreshes the viewport and the paging controls. When a load yields no records and no search is
 * active, the dialog closes itself and shows the message instead.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTable;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.json.simple.JSONObject;

/**
 * Serves as KeyListener for the Escape key on the content panel and as ActionListener for every
 * button and both view radio buttons.
 */
public class ASShowEntityLogDialog extends ASDialog implements KeyListener,
                ActionListener {

        private static final long serialVersionUID = 4794586181150570405L;

        /**
         * Header labels of the four table columns; the first is blank because that column holds
         * only the type icon. Its length sets getColumnCount and the width loop in the
         * constructor.
         */
        public static final String[] COLUMNS = {
                "", "date", "title", "text"
        };

        /**
         * Custom table model used to display the logs in a table.
         */
        class ASLogListTableModel extends DefaultTableModel {

                /**
                 * Records in display order, replaced as a whole by setData; null until the first
                 * setData, which getRowCount reports as zero rows.
                 */
                private ArrayList<ASLogRecord> data;
                private static final long serialVersionUID = 6970317014621186607L;

                public ASLogListTableModel() {
                }

                @Override
                public int getColumnCount() {
                        return COLUMNS.length;
                }

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                        // ImageIcon makes JTable use its built-in icon renderer for the first
                        // column; JLabel for the other columns resolves, through JTable's
                        // superclass lookup, to the Object renderer installed in the constructor,
                        // which colours text by record type.
                        return columnIndex == 0 ? ImageIcon.class
                                        : JLabel.class;
                }

                @Override
                public String getColumnName(int columnIndex) {
                        return COLUMNS[columnIndex];
                }

                @Override
                public int getRowCount() {
                        return this.data != null ? this.data.size() : 0;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                        final ASLogRecord lr;
                        // A row outside the list, or a model with no data yet, throws here; the
                        // catch turns that into an empty cell instead of failing the paint.
                        try {
                                lr = this.data.get(rowIndex);
                        } catch (Exception e) {
                                return "";
                        }
                        if (columnIndex == 0) {
                                // Icon
                                if (-1 < lr.type
                                                && (lr.type == ASLogRecord.WARNING || lr.type == ASLogRecord.ERROR)) {
                                        Color color = ASGUI.COLOR_TEXT;
                                        if (lr.type == ASLogRecord.ERROR) {
                                                color = ASGUI.COLOR_ERROR;
                                        } else if (lr.type == ASLogRecord.WARNING) {
                                                color = ASGUI.COLOR_WARNING;
                                        }
                                        return ASGUI.getMatIcon(
                                                        ASLogRecord.getTypeIcon(lr.type),
                                                        color);
                                }
                                return null;
                        } else if (columnIndex == 1) {
                                // Two-digit year, month and day, then the time; a record without a
                                // date shows "?".
                                return lr.date != null ? new SimpleDateFormat(
                                                "yyMMdd HH:mm:ss").format(lr.date)
                                                : "?";
                        } else if (columnIndex == 2) {
                                return lr.title;
                        } else if (columnIndex == 3) {
                                return lr.text;
                        }
                        // Reached only for a column index past the four in COLUMNS.
                        return "?";
                }

                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                        // Every cell is read-only, and setValueAt below ignores writes for the
                        // same reason.
                        return false;
                }

                @Override
                public void setValueAt(Object aValue, int rowIndex,
                                int columnIndex) {
                        // Do nothing
                }

                /**
                 * Listeners handed to the model are dropped, not stored, so the fire calls in
                 * setData notify nothing registered through here; setData invalidates and repaints
                 * the table and scroll pane directly afterwards.
                 */
                @Override
                public void addTableModelListener(TableModelListener l) {
                        // Do nothing
                }

                @Override
                public void removeTableModelListener(TableModelListener l) {
                        // Do nothing
                }

                /**
                 * Replaces the shown records and rebuilds the text view in one pass. It runs on
                 * the event thread from the reload handler, with an empty list when a search found
                 * nothing. The list passed in is itself reordered, since Collections.sort sorts in
                 * place.
                 */
                public void setData(ArrayList<ASLogRecord> data) {
                        // Clearing the sort keys makes the table show model order, which is the
                        // date order built below, instead of a column sort the user picked on an
                        // earlier page.
                        t_loglist.getRowSorter().setSortKeys(null);
                        // Sort the records from oldest to newest
                        ArrayList<ASLogRecord> data_sorted = new ArrayList<ASLogRecord>();
                        // Compares dates so the oldest record comes first; when either date is
                        // null the pair counts as equal, so undated records get no fixed position
                        // relative to the others.
                        Collections.sort(data, new Comparator<ASLogRecord>() {
                                @Override
                                public int compare(ASLogRecord o1,
                                                ASLogRecord o2) {
                                        return o1.date != null
                                                        && o2.date != null ? o1.date
                                                        .compareTo(o2.date) : 0;
                                }
                        });
                        // Text view header: the four column names passed through ASUtil.pad with
                        // widths 20, 10, 20 and 50, then a rule of dashes in the same widths.
                        ta_text.setText(ASUtil.pad("date", 20)
                                        + ASUtil.pad("type", 10)
                                        + ASUtil.pad("title", 20)
                                        + ASUtil.pad("text", 50) + "\n");
                        ta_text.append(ASUtil.pad("-", '-', 20)
                                        + ASUtil.pad("-", '-', 10)
                                        + ASUtil.pad("-", '-', 20)
                                        + ASUtil.pad("-", '-', 50) + "\n");

                        // One pass fills both views: each record goes into data_sorted for the
                        // table and becomes one line of the text view.
                        for (int idx = 0; idx < data.size(); idx++) {
                                ASLogRecord lr = data.get(idx);
                                data_sorted.add(lr);
                                String s_type = "";
                                // INFO records leave the type column blank, so only the other
                                // types stand out in the text view.
                                if (lr.type != ASLogRecord.INFO) {
                                        s_type = ASLogRecord.strType(lr.type);
                                }
                                // Date, type and title are padded to line up under the header; the
                                // text is appended without padding, so long texts run to the end
                                // of the line.
                                ta_text.append(ASUtil
                                                .pad(lr.date != null ? ASUtil
                                                                .strDate(
                                                                                lr.date,
                                                                                false)
                                                                : "?", 20)
                                                + ASUtil.pad(s_type, 10)
                                                + ASUtil.pad(lr.title, 20)
                                                + lr.text + "\n");
                        }
                        // data_sorted holds the same records in the same order as the sorted
                        // input, so the table and the text view list them identically.
                        this.data = data_sorted;
                        fireTableDataChanged();
                        fireTableStructureChanged();
                        fireTableRowsUpdated(0, this.data.size() - 1);
                        t_loglist.invalidate();
                        t_loglist.repaint();
                        sp.repaint();
                        sp.invalidate();
                }

                /**
                 * Looks up by model index, so callers convert view rows with
                 * convertRowIndexToModel first. An index outside the list throws here, unlike
                 * getValueAt, which catches it.
                 */
                public ASLogRecord getData(int row) {
                        return this.data.get(row);
                }
        }

        /**
         * Entity id sent with every log/find request and quoted in the load error message.
         */
        String id;
        /**
         * Records parsed from the latest response; reset to null at the start of each load, and
         * null or empty when the backend reported an error or found nothing.
         */
        ArrayList<ASLogRecord> entries = null;
        ASLabel l_loading;
        JRadioButton rb_display_table;
        JRadioButton rb_display_text;
        /**
         * Paging state as reported by the backend: first and last shown entry, counted from 1, and
         * the total count, with -1 meaning unknown. pagination_start is also the start that the
         * next request asks for.
         */
        int pagination_start;
        int pagination_end;
        int pagination_total;
        ASTextField tf_search;
        ASButton b_page_first;
        ASButton b_page_prev;
        ASButton b_page_next;
        ASButton b_page_last;
        ASLabel l_page_first;
        ASLabel l_page_dash;
        ASLabel l_page_end;
        ASLabel l_page_total;
        ASComboBox<String> cb_page_size;
        ASLogListTableModel tm_loglist;
        JTable t_loglist;
        JTextArea ta_text;
        JScrollPane sp;
        ASButton b_reload;
        ASButton b_close;
        /**
         * Text shown to the user when a load produced no records: the backend's error, an
         * exception's text, or the no-entries notice.
         */
        String message;
        /**
         * Free text shown in italics, centred in the bottom button row.
         */
        String info;

        /**
         * Stacks the toolbar, loading label, scroll pane and button row in one grid-bag column,
         * then queues the first load and shows the dialog at 1100 by 700. All three pagination
         * fields start at -1, so the first request sends a start of -1.
         */
        public ASShowEntityLogDialog(String title, String id, String info)
                        throws IxtaroException {
                super(ASWindow.getWindow(), title);
                this.id = id;
                this.info = info;
                this.pagination_start = this.pagination_end = this.pagination_total = -1;
                this.setModal(true);
                this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                ASPanel p_content = ASDialog
                                .createContentPanel(this.getContentPane());
                // Escape handling is tied to the content panel through keyPressed below.
                p_content.addKeyListener(this);

                GridBagConstraints c = ASGUI
                                .createDefaultGridbagconstraints();
                // c is reused for each row of p_content: full width, no insets, stretching
                // horizontally.
                c.insets = new Insets(0, 0, 0, 0);
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.weightx = 100;
                this.wd = ASWindowDecoration.apply(this, p_content, c);

                // Toolbar
                JPanel p_toolbar = new ASPanel(new GridBagLayout());
                GridBagConstraints c2 = ASGUI
                                .createDefaultGridbagconstraints();
                c2.gridheight = GridBagConstraints.REMAINDER;
                // The group keeps the two view choices exclusive; both radio buttons report to
                // actionPerformed, whose final updateEntityLogPanel call swaps the viewport.
                ButtonGroup bg = new ButtonGroup();
                p_toolbar.add(this.rb_display_table = new ASRadioButton(
                                "Tabular view"), c2);
                this.rb_display_table.addActionListener(this);
                bg.add(this.rb_display_table);
                p_toolbar.add(
                                this.rb_display_text = new ASRadioButton(
                                                "Text view"), c2);
                this.rb_display_text.addActionListener(this);
                bg.add(this.rb_display_text);
                this.rb_display_table.setSelected(true);

                // An empty label weighted 100 against the weight 1 of the following controls takes
                // up the slack and pushes search and paging to the right edge.
                c2.weightx = 100;
                p_toolbar.add(new JLabel(), c2);

                c2.weightx = 1;
                p_toolbar.add(new ASLabel(ASGUI
                                .getMatIcon("search")), c2);
                p_toolbar.add(this.tf_search = new ASTextField(""), c2);
                ASGUI.setComponentDimensions(this.tf_search, 200,
                                this.tf_search.getPreferredSize().height);
                this.tf_search
                                .setToolTipText("Search log, press ENTER to apply.");
                // Enter in the search field triggers a reload; the reload handler adds the field's
                // text as "search" whenever it isn't empty.
                this.tf_search.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyPressed(KeyEvent e) {
                                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                                        b_reload.doClick();
                                }
                        }
                });
                // The four page buttons all go to actionPerformed, which maps them to
                // page(Integer.MIN_VALUE), page(-1), page(1) and page(Integer.MAX_VALUE).
                p_toolbar.add(this.b_page_first = new ASButton("<<"), c2);
                this.b_page_first.setTransparentBackground(true);
                ASGUI.setComponentDimensions(this.b_page_first, 55,
                                this.b_page_first.getPreferredSize().height);
                this.b_page_first.addActionListener(this);
                p_toolbar.add(this.b_page_prev = new ASButton("<"), c2);
                this.b_page_prev.setTransparentBackground(true);
                ASGUI.setComponentDimensions(this.b_page_prev, 55,
                                this.b_page_prev.getPreferredSize().height);
                this.b_page_prev.addActionListener(this);
                // Labels that read "start - end of total"; updateEntityLogPanel blanks them and
                // hides the dash while the values are unknown.
                p_toolbar.add(this.l_page_first = new ASLabel(), c2);
                p_toolbar.add(this.l_page_dash = new ASLabel("-"), c2);
                p_toolbar.add(this.l_page_end = new ASLabel(), c2);
                p_toolbar.add(this.l_page_total = new ASLabel(), c2);
                p_toolbar.add(this.b_page_next = new ASButton(">"), c2);
                this.b_page_next.setTransparentBackground(true);
                ASGUI.setComponentDimensions(this.b_page_next, 55,
                                this.b_page_next.getPreferredSize().height);
                this.b_page_next.addActionListener(this);
                p_toolbar.add(this.b_page_last = new ASButton(">>"), c2);
                this.b_page_last.setTransparentBackground(true);
                ASGUI.setComponentDimensions(this.b_page_last, 55,
                                this.b_page_last.getPreferredSize().height);
                this.b_page_last.addActionListener(this);

                c2.gridwidth = GridBagConstraints.REMAINDER;
                // Page sizes offered; a development build adds a size of 4 at the front, so index
                // 2 below selects 200 in a normal build and 100 in a development build. "all" maps
                // to Integer.MAX_VALUE in getPageSize.
                p_toolbar.add(this.cb_page_size = new ASComboBox<String>(
                                !ASCommon.isDEV() ? new String[] {
                                                "50", "100", "200", "500",
                                                "1000", "2000", "5000", "all"
                                } : new String[] {
                                                "4", "50", "100", "200", "500",
                                                "1000", "2000", "5000", "all"
                                }), c2);
                this.cb_page_size.setSelectedIndex(2);
                // A new page size keeps the current start unless the page beginning there would no
                // longer be full. With 250 entries, start 201 and a new size of 100, 250 - 100 + 1
                // = 151 is below 201, so the start moves to 151 and the page covers 151 to 250.
                // The reload runs in every case.
                this.cb_page_size.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                                if (pagination_start > 0
                                                && pagination_total
                                                                - getPageSize()
                                                                + 1 < pagination_start) {
                                        // Adjust page
                                        pagination_start = Math
                                                        .max(1,
                                                                        pagination_total
                                                                                        - getPageSize()
                                                                                        + 1);
                                }
                                b_reload.doClick();
                        }
                });

                this.cb_page_size.setToolTipText("Log entries per page.");
                ASGUI.setComponentDimensions(this.cb_page_size, 60,
                                this.cb_page_size.getPreferredSize().height);
                p_content.add(p_toolbar, c);
                // Add loading icon
                p_content.add(this.l_loading = new ASLabel("Loading log...",
                                ASGUI.getSpinnerIcon()), c);

                // Add table
                this.tm_loglist = new ASLogListTableModel();
                this.t_loglist = new ASTable(this.tm_loglist);
                // Default renderer for Object cells, which covers the date, title and text
                // columns. It keeps the standard look and only sets the foreground from the row's
                // record type, found through the model index so that sorting doesn't move colours
                // to the wrong rows.
                this.t_loglist
                                .setDefaultRenderer(
                                                Object.class,
                                                new DefaultTableCellRenderer() {

                                                        private static final long serialVersionUID = 1822829971830934824L;

                                                        @Override
                                                        public Component getTableCellRendererComponent(
                                                                        JTable table,
                                                                        Object value,
                                                                        boolean isSelected,
                                                                        boolean hasFocus,
                                                                        int row,
                                                                        int column) {
                                                                Component c = super.getTableCellRendererComponent(
                                                                                table,
                                                                                value,
                                                                                isSelected,
                                                                                hasFocus,
                                                                                row,
                                                                                column);
                                                                if (c instanceof JComponent) {
                                                                        JComponent jc = (JComponent) c;
                                                                        ASLogRecord lr = tm_loglist
                                                                                        .getData(table
                                                                                                        .convertRowIndexToModel(row));
                                                                        if (lr.type == ASLogRecord.WARNING) {
                                                                                jc.setForeground(ASGUI.COLOR_WARNING);
                                                                        } else if (lr.type == ASLogRecord.ERROR) {
                                                                                jc.setForeground(ASGUI.COLOR_ERROR);
                                                                        } else {
                                                                                jc.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
                                                                        }
                                                                }
                                                                return c;
                                                        }
                                                });

                // Preferred widths: a narrow icon column, then date and title, and a text column
                // so wide that it takes most of the table's width.
                for (int idx = 0; idx < COLUMNS.length; idx++) {
                        final TableColumn tc = this.t_loglist.getColumnModel()
                                        .getColumn(idx);
                        switch (idx) {
                        case 0:
                                tc.setPreferredWidth(16);
                                break;
                        case 1:
                                tc.setPreferredWidth(110);
                                break;
                        case 2:
                                tc.setPreferredWidth(100);
                                break;
                        case 3:
                                tc.setPreferredWidth(4000);
                                break;
                        }
                }

                // A double-click opens the clicked record's full text in a message box titled with
                // its date and title, using the information, warning or error style that matches
                // the record type. The view row is converted to the model row before the lookup.
                this.t_loglist.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent me) {
                                JTable table = (JTable) me.getSource();
                                Point p = me.getPoint();
                                int row = table.rowAtPoint(p);
                                if (me.getClickCount() == 2) {
                                        // Show log text
                                        final ASLogRecord lr = tm_loglist
                                                        .getData(t_loglist
                                                                        .convertRowIndexToModel(row));
                                        int type = JOptionPane.INFORMATION_MESSAGE;
                                        if (lr.type == ASLogRecord.WARNING) {
                                                type = JOptionPane.WARNING_MESSAGE;
                                        } else if (lr.type == ASLogRecord.ERROR) {
                                                type = JOptionPane.ERROR_MESSAGE;
                                        }
                                        ASOptionPane.showMessageDialog(
                                                        getShowEntityLogDialog(),
                                                        lr.text, lr.date
                                                                        + " |\u00a0"
                                                                        + lr.title,
                                                        type, true);
                                }
                        }
                });

                this.t_loglist.getSelectionModel().addListSelectionListener(
                                new ListSelectionListener() {
                                        @Override
                                        public void valueChanged(
                                                        ListSelectionEvent event) {
                                                int row = t_loglist
                                                                .getSelectionModel()
                                                                .getMinSelectionIndex();
                                                row = t_loglist
                                                                .getSelectionModel()
                                                                .getMaxSelectionIndex();
                                        }
                                });
                // The sorter lets the user sort by clicking headers; setData clears its sort keys
                // on each load, so every page starts in date order.
                TableRowSorter<ASLogListTableModel> sorter = new TableRowSorter<ASLogListTableModel>(
                                this.tm_loglist);
                this.t_loglist.setRowSorter(sorter);
                sorter.setSortsOnUpdates(true);

                // Add text view
                this.ta_text = new ASTextArea();
                this.ta_text.setBackground(Color.GRAY);
                this.ta_text.setForeground(Color.BLACK);
                ASGUI.setComponentFont(this.ta_text, 1,
                                Font.PLAIN, 0);
                this.ta_text.setMargin(new Insets(2, 5, 2, 5));
                this.ta_text.setEditable(false);
                // Only the scroll-pane row gets weight 100 vertically against 1 for the button
                // row, so it takes nearly all extra height when the dialog grows.
                c.weighty = 100;
                // Starts with an empty placeholder label; updateEntityLogPanel later sets the
                // table or the text area as its view.
                this.sp = new ASScrollPane(new JLabel(),
                                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                p_content.add(this.sp, c);

                // Add buttons
                JPanel p_buttons = new ASPanel(new GridBagLayout());
                c2 = ASGUI.createDefaultGridbagconstraints();
                c2.gridheight = GridBagConstraints.REMAINDER;
                this.b_close = new ASButton("Close", ASGUI.COLOR_ACTION);
                ASGUI.setComponentDimensions(this.b_close, 200, 26);
                this.b_close.addActionListener(this);
                p_buttons.add(this.b_close, c2);

                // Weight-50 spacers on both sides centre the info label between Close and Reload.
                c2.weightx = 50;
                p_buttons.add(new JLabel(), c2);
                c2.weightx = 1;
                c2.anchor = GridBagConstraints.CENTER;
                ASLabel l_info;
                p_buttons.add(l_info = new ASLabel(this.info), c2);
                ASGUI.setComponentFont(l_info, null, Font.ITALIC, 0);
                c2.weightx = 50;
                p_buttons.add(new JLabel(), c2);
                c2.weightx = 1;

                // Reload is the single path for loading; every other trigger ends in
                // b_reload.doClick().
                this.b_reload = new ASButton("Reload",
                                ASGUI.getMatIcon("refresh"));
                this.b_reload.setBackground(ASGUI.COLOR_OK);
                ASGUI.setComponentDimensions(this.b_reload, 200, 26);
                this.b_reload.addActionListener(this);
                p_buttons.add(this.b_reload, c2);
                // c is switched to end the column and gain insets for the bottom button row.
                c.gridheight = GridBagConstraints.REMAINDER;
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.weightx = 100;
                c.weighty = 1;
                c.insets = new Insets(2, 5, 2, 5);
                p_content.add(p_buttons, c);

                this.setIconImage(ASGUI.getMatIcon("subject").getImage());

                // Load the log entries once the dialog is up
                SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                                b_reload.doClick();
                        }
                });
                this.placeAndShow(1100, 700, true);
        }

        /**
         * Returns the selected page size as a number: "all" becomes Integer.MAX_VALUE, and no
         * selection gives -1, which makes the reload request leave out its size.
         */
        private int getPageSize() {
                String pagination_size = (String) this.cb_page_size
                                .getSelectedItem();
                if (pagination_size != null) {
                        return !pagination_size.equalsIgnoreCase("all") ? Integer
                                        .parseInt(pagination_size)
                                        : Integer.MAX_VALUE;
                }
                return -1;
        }

        /**
         * Moves pagination_start by one page and reloads. Integer.MIN_VALUE means first page and
         * Integer.MAX_VALUE last page; any other value steps back when zero or less and forward
         * when positive. With 250 entries, size 100 and start 1: next gives min(101, 151) = 101,
         * next again gives min(201, 151) = 151 so the last page stays full, previous from 151
         * gives max(1, 51) = 51, and last gives 151.
         */
        private void page(int delta) {
                if (delta == Integer.MIN_VALUE) {
                        // First page
                        this.pagination_start = 1;
                } else if (delta <= 0) {
                        this.pagination_start = Math.max(1, this.pagination_start
                                        - this.getPageSize());
                } else if (delta < Integer.MAX_VALUE) {
                        this.pagination_start = Math.max(
                                        1,
                                        Math.min(this.pagination_start
                                                        + this.getPageSize(),
                                                        this.pagination_total
                                                                        - this.getPageSize()
                                                                        + 1));
                } else {
                        // Last page
                        this.pagination_start = Math.max(1,
                                        this.pagination_total
                                                        - this.getPageSize() + 1);
                }
                // The new start only takes effect through the reload, which sends it and then
                // replaces all three pagination fields with the backend's answer.
                this.b_reload.doClick();
        }

        /**
         * Puts the table or the text area into the scroll pane according to the selected radio
         * button. It then scrolls to the bottom, where the newest records sit after setData's
         * oldest-first sort, and syncs the paging controls. First and previous are enabled once
         * the start is past 1; next and last only while the shown end is below the total.
         */
        private void updateEntityLogPanel() {
                this.sp.setViewportView(this.rb_display_table.isSelected() ? t_loglist
                                : ta_text);
                this.sp.invalidate();
                this.sp.repaint();
                this.sp.getVerticalScrollBar().setValue(
                                this.sp.getVerticalScrollBar().getMaximum());
                this.b_page_first.setEnabled(1 < this.pagination_start);
                this.b_page_prev.setEnabled(1 < this.pagination_start);
                this.l_page_first
                                .setText(pagination_start > 0 ? pagination_start
                                                + ""
                                                : "");
                this.l_page_dash.setVisible(pagination_end > 0);
                this.l_page_end.setText(pagination_end > 0 ? pagination_end + ""
                                : "");
                this.l_page_total.setText(pagination_total > 0 ? "of "
                                + pagination_total : "");
                this.b_page_next.setEnabled(pagination_end > 0
                                && pagination_end < pagination_total);
                this.b_page_last.setEnabled(pagination_end > 0
                                && pagination_end < pagination_total);

        }

        @Override
        protected boolean isProgressDialog() {
                return false;
        }

        @Override
        protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
        }

        @Override
        public void keyPressed(KeyEvent e) {
                // Only Escape acts, closing the dialog; Enter does nothing here, and the search
                // field has its own Enter handler.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        // No op...
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        /**
         * Dispatches every button and both view radio buttons. Whatever the source,
         * updateEntityLogPanel runs at the end, so a radio click swaps the view and a page click
         * refreshes the controls; after a reload it runs again once the new records are in.
         * Exceptions are logged as warnings instead of propagating to Swing.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
                try {
                        if (e.getSource() == this.b_reload) {
                                // The loading label shows from here until the backend answers.
                                this.l_loading.setVisible(true);
                                // The runnable given to execute does the request and the parsing;
                                // the table and message updates that follow are posted back to the
                                // event thread with invokeLater.
                                this.b_reload.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                                // Cleared first so that a failed or empty load
                                                // cannot show the previous page's records again.
                                                entries = null;
                                                try {
                                                        JSONObject data = new JSONObject();
                                                        JSONObject pagination = new JSONObject();
                                                        // A start of -1 is sent while no start is known, as
                                                        // before the first response.
                                                        if (pagination_start > 0) {
                                                                pagination.put(
                                                                                "start",
                                                                                pagination_start);
                                                        } else {
                                                                pagination.put(
                                                                                "start",
                                                                                -1);
                                                        }
                                                        // Size is sent only when positive; "all" sends
                                                        // Integer.MAX_VALUE.
                                                        final int page_size = getPageSize();
                                                        if (page_size > 0) {
                                                                pagination.put(
                                                                                "size",
                                                                                page_size);
                                                        }

                                                        data.put("pagination",
                                                                        pagination);
                                                        if (tf_search.getText().length() > 0) {
                                                                data.put("search",
                                                                                tf_search.getText());
                                                        }
                                                        // Request body is {"pagination": {"start", "size"},
                                                        // "search"}, sent for this entity's id.
                                                        JSONObject get_log_response = ASCommon
                                                                        .eventGET("log/find",
                                                                                        data,
                                                                                        id);
                                                        l_loading.setVisible(false);
                                                        ASCommon.debug("get_log_response: "
                                                                        + get_log_response);
                                                        // A "message" key marks a backend failure; the
                                                        // records are not read and the pagination fields
                                                        // keep their previous values.
                                                        if (get_log_response
                                                                        .containsKey("message")) {
                                                                // Backend returned an error message
                                                                message = "Could not load log entries for entity "
                                                                                + id
                                                                                + " from backend! "
                                                                                + "Details: "
                                                                                + get_log_response
                                                                                                .get("message");

                                                        } else {
                                                                // Each element of "result" becomes one ASLogRecord;
                                                                // an empty list becomes the no-entries notice
                                                                // instead.
                                                                ArrayList<JSONObject> l = (ArrayList<JSONObject>) get_log_response
                                                                                .get("result");
                                                                if (l.size() > 0) {
                                                                        entries = new ArrayList<ASLogRecord>();
                                                                        for (int idx = 0; idx < l.size(); idx++) {
                                                                                entries.add(new ASLogRecord(l
                                                                                                .get(idx)));
                                                                        }
                                                                } else {
                                                                        message = "No log entries to display";
                                                                }
                                                                // The backend's pagination replaces local state, so
                                                                // the start it settled on overrides what page()
                                                                // computed; without it all three fields return to -1
                                                                // and the paging labels go blank.
                                                                if (get_log_response
                                                                                .containsKey("pagination")) {
                                                                        pagination = ASUtil
                                                                                        .jsonGetJSON(get_log_response,
                                                                                                        "pagination");
                                                                        pagination_start = ASUtil
                                                                                        .jsonGetInt(pagination,
                                                                                                        "start");
                                                                        pagination_end = ASUtil
                                                                                        .jsonGetInt(pagination,
                                                                                                        "end");
                                                                        pagination_total = ASUtil
                                                                                        .jsonGetInt(pagination,
                                                                                                        "total");
                                                                } else {
                                                                        pagination_end = pagination_total = pagination_start = -1;
                                                                }
                                                        }

                                                } catch (Exception e) {
                                                        // Any failure in the request or the parsing becomes
                                                        // the message shown to the user.
                                                        message = e.toString();
                                                }
                                                // and update GUI based on outcome!
                                                SwingUtilities
                                                                .invokeLater(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                                // No records: without a search the dialog closes and
                                                                                // the message appears on its own; with a search the
                                                                                // table and text view are emptied so the dialog
                                                                                // stays open for another query. In both cases
                                                                                // message is shown over getASDialog().
                                                                                if (entries == null
                                                                                                || entries.size() == 0) {
                                                                                        // Nothing to show
                                                                                        if (tf_search.getText().length() == 0) {
                                                                                                setVisible(false);
                                                                                                dispose();
                                                                                        } else {
                                                                                                tm_loglist.setData(new ArrayList<ASLogRecord>());
                                                                                        }
                                                                                        ASOptionPane
                                                                                                        .showMessageDialog(
                                                                                                                        getASDialog(),
                                                                                                                        message);

                                                                                } else {
                                                                                        // setData runs first and the panel update is queued
                                                                                        // after it, so updateEntityLogPanel scrolls to the
                                                                                        // bottom of the new rows.
                                                                                        tm_loglist.setData(entries);
                                                                                        SwingUtilities
                                                                                                        .invokeLater(new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                        updateEntityLogPanel();
                                                                                                                }
                                                                                                        });
                                                                                }
                                                                        }
                                                                });
                                        }
                                });
                        } else if (e.getSource() == this.b_close) {
                                this.setVisible(false);
                                this.dispose();
                        } else if (e.getSource() == this.b_page_first) {
                                this.page(Integer.MIN_VALUE);
                        } else if (e.getSource() == this.b_page_prev) {
                                this.page(-1);
                        } else if (e.getSource() == this.b_page_next) {
                                this.page(1);
                        } else if (e.getSource() == this.b_page_last) {
                                this.page(Integer.MAX_VALUE);
                        }
                        updateEntityLogPanel();
                } catch (Exception ex) {
                        ASCommon.warning(ex);
                }
        }

        /**
         * Gives anonymous listener classes the dialog itself, since inside them this means the
         * listener.
         */
        private ASShowEntityLogDialog getShowEntityLogDialog() {
                return this;
        }

        /**
         * Opens the log dialog for a job, creating it on the event thread. The title is built from
         * code and id; if construction throws IxtaroException, the error is logged and reported in
         * a message box over the main window.
         */
        public static void showJobLog(final String code, final String id,
                        final String info) {
                SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                                try {
                                        new ASShowEntityLogDialog("Job '"
                                                        + code + "("
                                                        + id + ") log", id,
                                                        info);
                                } catch (IxtaroException ex) {
                                        ASCommon.warning(ex);
                                        ASOptionPane.showMessageDialog(
                                                        ASWindow.getWindow(),
                                                        ex.toString());
                                }
                        }
                });
        }
}
