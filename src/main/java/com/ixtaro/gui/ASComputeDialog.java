/*
 * Modal Swing dialog for switching workspace computing on and off, listing engines in a sortable
 * table, and checking an engine python script before it is published. The constructor calls reload
 * to fill the engine and client lists, builds the engines and clients panels, then calls
 * updateComputeDialog, which repaints every button and the table from workspace state and the
 * engines list. Choosing a path with a Browse button saves it as a workspace setting and calls
 * verifyEnginePublish. That method runs the script with python as a child process, and a waiter
 * thread hands the exit code back to the event thread, which sets engine_publish_is_verified and
 * refreshes. engine_publish_verify_proc holds the latest run, so results from older runs are
 * dropped.
 */
package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASStreamGobbler;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASOutputParser;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASTable;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.json.simple.JSONObject;

/**
 * Listens to its own buttons through actionPerformed and to the content pane's keys through
 * keyPressed.
 */
public class ASComputeDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = 4482891073799933229L;

	/**
	 * Reference to the dialog, for the anonymous Runnable in actionPerformed that uses it as the
	 * parent of its message box.
	 */
	ASComputeDialog _cd = this;
	ASButton b_close;

	/**
	 * The constructor throws an IxtaroException with this text if it is not null after reload.
	 */
	String message = null;

	/**
	 * Shared with the table model: setData sorts this very list in place, by code.
	 */
	ArrayList<JSONObject> engines;
	ArrayList<JSONObject> clients;

	ASButton b_engine_enabledisable;
	ASEngineListTableModel tm_engines;
	JTable t_engines;
	JScrollPane sp_engines;
	ASButton b_engine_sel_disable;
	ASButton b_engine_sel_enable;
	ASButton b_engine_sel_delete;

	ASLabel l_engine_publish;
	JTextField tf_engine_publish_path;
	JTextField tf_engine_common_publish_path;
	ASButton b_engine_common_publish_path_browse;
	ASButton b_engine_publish_path_browse;
	ASButton b_engine_publish_verify;
	JTextArea ta_engine_publish_verify_output;
	/**
	 * Set to true only by the waiter thread of the current verify run, and only on exit code 0. It
	 * is reset to false at the start of each run.
	 */
	boolean engine_publish_is_verified;
	/**
	 * The newest verify process. The waiter of an older run compares its own process with this
	 * field and returns without touching the dialog if they differ.
	 */
	Process engine_publish_verify_proc;
	

	/**
	 * Read-only model over a list of engine JSON objects, with one row per engine. The status
	 * column is returned as a coloured ASButton.
	 */
	class ASEngineListTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 8781994607827049042L;
		
		final String[] COLUMNS = { "name", "status", "master","description" };

		public ASEngineListTableModel() {
			super();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		/**
		 * Column 1 (status) is typed as JButton, and every other column as JLabel.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			return columnIndex == 1 ? JButton.class : JLabel.class;
		}

		public String getColumnName(int columnIndex) {
			return COLUMNS[columnIndex];
		}
		
		private ArrayList<JSONObject> data;

		public int getRowCount() {
			// Before setData has been called, data is null and the table shows zero rows.
			return data != null ? data.size() : 0;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			JSONObject d;
			// Any failed lookup, such as row 5 in a 3-row list or a null list, gives an empty cell
			// instead of an exception.
			try {
				d = data.get(rowIndex);
			} catch (Exception e) {
				return "";
			}

			if (columnIndex == 0) {
				// Code
				return ASUtil.jsonGetString(d, "code");
			} else if (columnIndex == 1) {
				// Status
				String status = ASUtil.jsonGetString(d,"status");
				// A status other than "enabled" or "disabled" gives a button with a null
				// background.
				Color status_color = null;
				if (status.equals("enabled")) {
					status_color = ASGUI.COLOR_DONE;
				} else if (status.equals("disabled")) {
					status_color = ASGUI.COLOR_PAUSED;
				}
				ASButton result = new ASButton(status.toUpperCase());
				result.setBackground(status_color);
				return result;
			} else if (columnIndex == 2) {
				// Master name
				return ASUtil.jsonGetString(d,"master");
			}  else if (columnIndex == 3) {
				// Description
				return ASUtil.jsonGetString(d,"description");
			}
			// Reached for any column index above 3.
			return "?";
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		public void addTableModelListener(TableModelListener l) {
		}

		public void removeTableModelListener(TableModelListener l) {
		}

		public void setData(final ArrayList<JSONObject> data) {
			// Clears the user's sort keys so the table shows the new rows in code order rather
			// than the last clicked column's order.
			t_engines.getRowSorter().setSortKeys(null);
			ArrayList<JSONObject> data_sorted = new ArrayList<JSONObject>();
			// Sort by code:
			Collections.sort(data, new Comparator<JSONObject>() {
				public int compare(JSONObject o1, JSONObject o2) {
					String code1 = ASUtil.jsonGetString(o1,"code");
					String code2 = ASUtil.jsonGetString(o2,"code");
					// String.compareTo is case-sensitive, so the code "Zeta" sorts before "alpha".
					return code1.compareTo(code2);
				}
			});
			// Copies the sorted list so the model keeps its own list object, even though the
			// caller's list has already been reordered.
			for (int idx = 0; idx < data.size(); idx++) {
				data_sorted.add(data.get(idx));
			}
			this.data = data_sorted;
			this.fireTableDataChanged();
			this.fireTableStructureChanged();
			this.fireTableRowsUpdated(0, this.data.size() - 1);
			t_engines.invalidate();
			t_engines.repaint();
			t_engines.repaint();
			sp_engines.invalidate();
			sp_engines.repaint();
		}

		public JSONObject getData(int row) {
			return this.data.get(row);
		}

	}

	/**
	 * Throws IxtaroException if reload leaves a message. In that case no component has been built
	 * yet.
	 */
	public ASComputeDialog() throws IxtaroException {
		super(ASWindow.getWindow(), "Configure engines and nodes @ "
				+ ASCommon.getWorkspace().getName());
		reload();
		if (message != null) {
			throw new IxtaroException(message);
		}
		this.setModal(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// A gridx and gridy of -1 equal GridBagConstraints.RELATIVE, so each component added is
		// placed after the one before it.
		GridBagConstraints c = new GridBagConstraints(-1, -1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 1, 1);
		c.insets = new Insets(0, 0, 0, 0);

		getContentPane().setLayout(new GridBagLayout());
		// Keys reach keyPressed only while the content pane has focus.
		getContentPane().addKeyListener(this); // To get ESC.

		// The engines and clients panels share one row. The clients panel, added with REMAINDER,
		// closes that row.
		c.weightx = 50;
		c.weighty = 100;
		add(new ASScrollPane(createEnginesPanel()), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(new ASScrollPane(createClientsPanel()), c);
				
		JPanel p_buttons = new ASPanel();
		b_close = new ASButton("Close");
		b_close.setBackground(ASGUI.COLOR_ACTION);
		ASGUI.setComponentDimensions(b_close, 200, 26);
		b_close.addActionListener(this);
		p_buttons.add(b_close);
		// The close button row takes all remaining rows, and with a weighty of 1 against 100 it
		// stays short.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 1;
		c.insets = new Insets(2, 5, 2, 5);
		getContentPane().add(p_buttons, c);

		setIconImage(ASGUI.getMatIcon("subject").getImage());
		// Must come after both panels are built, because it sets the text and colours of buttons
		// that those panels create.
		updateComputeDialog();
		this.placeAndShow(800, 700, true);
	}

	protected boolean isProgressDialog() {
		return false;
	}

	protected JPanel createEnginesPanel() {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p.add(new ASLabel("Computing:"), c);
		JPanel p_engine_buttons = new ASPanel(new FlowLayout(FlowLayout.LEFT));
		// Starts with empty text. updateComputeDialog sets its text, colour and icon from the
		// workspace's compute state.
		p_engine_buttons.add(b_engine_enabledisable = new ASButton(""));
		b_engine_enabledisable.addActionListener(this);
		p.add(p_engine_buttons, c);
		p.add(new ASSeparator(), c);
		p.add(new ASLabel("Engines:"), c);
		tm_engines = new ASEngineListTableModel();
		t_engines = new ASTable(tm_engines);
		// Set some column widths
		for (int idx = 0; idx < 4; idx++) {
			TableColumn tc = t_engines.getColumnModel().getColumn(idx);
			switch (idx) {
			case 0: // Name
				tc.setPreferredWidth(150);
				break;
			case 1: // Status
				tc.setPreferredWidth(100);
				break;
			case 2: // Master
				tc.setPreferredWidth(50);
				break;
			case 3: // Description
				tc.setPreferredWidth(200);
				break;
			}
		}
		t_engines.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				table.rowAtPoint(p);
				me.getClickCount();
			}
		});
		// Each change to the selection rebuilds the table data and the button states.
		t_engines.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				updateComputeDialog();
			}
		});
		t_engines.setSelectionForeground(ASGUI.COLOR_SELECTED);
		// Make sorting possible:
		TableRowSorter sorter = new TableRowSorter(tm_engines);
		t_engines.setRowSorter(sorter);
		sorter.setSortsOnUpdates(true);
		c.weightx = 100;
		c.weighty = 100;
		sp_engines = new ASScrollPane(t_engines, 20, 30);
		p.add(sp_engines, c);
		p.add(new ASSeparator(), c);
		p.add(new ASLabel("Modify selected:"), c);
		p_engine_buttons = new ASPanel(new FlowLayout(FlowLayout.LEFT));
		p_engine_buttons.add(b_engine_sel_disable = new ASButton("Disable", ASGUI.COLOR_PAUSED));
		b_engine_sel_disable.addActionListener(this);
		p_engine_buttons.add(b_engine_sel_enable = new ASButton("Enable", ASGUI.COLOR_DONE));
		b_engine_sel_enable.addActionListener(this);
		p_engine_buttons.add(b_engine_sel_delete = new ASButton("Delete", ASGUI.COLOR_FAILED));
		b_engine_sel_delete.addActionListener(this);
		c.weighty = 1;
		p.add(p_engine_buttons, c);
		p.add(new ASSeparator(), c);
		p.add(createEnginePublishPanel(), c);
		// The empty label with REMAINDER height takes up the spare vertical space so the rows
		// above stay at the top.
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(), c);
		return p;
	}

	protected JPanel createEnginePublishPanel() {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(l_engine_publish = new ASLabel("Publish engine:"), c);
		JPanel p2 = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.gridwidth = 1;
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		p2.add(new ASLabel("Common python:"));
		c2.weightx = 100;
		// Read-only field: its text changes only through the Browse handler. It holds a preset
		// path only when ASCommon.isDEV() is true.
		tf_engine_common_publish_path = new ASTextField(
				ASCommon.isDEV() ? "Z:\\devuser\\Documents\\ACCSYN\\dev\\engine\\common\\1.0\\common.py" : "");
		tf_engine_common_publish_path.setEditable(false);
		c2.insets = new Insets(0,40,0,0);
		p2.add(tf_engine_common_publish_path, c2);
		b_engine_common_publish_path_browse = new ASButton("Browse....", ASGUI.COLOR_ACTION);
		b_engine_common_publish_path_browse.addActionListener(this);
		c2.weightx = 1;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.insets = new Insets(0,0,0,0);
		p2.add(b_engine_common_publish_path_browse, c2);
		p.add(p2, c);

		p2 = new ASPanel(new GridBagLayout());
		c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.gridwidth = 1;
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		p2.add(new ASLabel("Engine python:"));
		c2.weightx = 100;
		tf_engine_publish_path = new ASTextField(
				ASCommon.isDEV() ? "Z:\\devuser\\Documents\\ACCSYN\\dev\\engine\\dummy\\1.0\\dummyengine.py" : "");
		tf_engine_publish_path.setEditable(false);
		c2.insets = new Insets(0,40,0,0);
		p2.add(tf_engine_publish_path, c2);
		b_engine_publish_path_browse = new ASButton("Browse....", ASGUI.COLOR_ACTION);
		b_engine_publish_path_browse.addActionListener(this);
		c2.weightx = 1;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.insets = new Insets(0,0,0,0);
		p2.add(b_engine_publish_path_browse, c2);
		p.add(p2, c);
		p2 = new ASPanel(new GridBagLayout());
		c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.gridwidth = 1;
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100;
		// Created without text. updateComputeDialog labels it "Verified!" or "Unverified".
		p2.add(b_engine_publish_verify = new ASButton());
		c2.weightx = 100;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p2.add(new ASScrollPane(ta_engine_publish_verify_output = new ASTextArea(
				4, 100)), c2);
		ASGUI.setComponentFont(ta_engine_publish_verify_output, Font.BOLD, 0,
				ASGUI.scale(12));
		ta_engine_publish_verify_output.setEditable(false);
		p.add(p2, c);
		// Reassigns l_engine_publish, so from here it points at the "Sandbox:" label and no longer
		// at "Publish engine:".
		p.add(l_engine_publish = new ASLabel("Sandbox:"), c);
		engine_publish_is_verified = false;
		return p;
	}

	protected JPanel createClientsPanel() {
		JPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p.add(new ASLabel("Clients:"), c);
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(), c);
		return p;
	}

	/**
	 * Starts both lists empty, so the table shows no rows and message stays null.
	 */
	protected void reload() {
		engines = new ArrayList<JSONObject>();
		clients = new ArrayList<JSONObject>();
	}

	
	/**
	 * Runs the engine script with python. Any text the script writes goes to the output area. A
	 * zero exit code marks the publish as verified, but only after the process has ended on a
	 * waiter thread.
	 */
	protected void verifyEnginePublish() {
		// Clearing the process field first means that a waiter still running from an earlier call
		// finds a mismatch and leaves the flag alone.
		engine_publish_is_verified = false;
		engine_publish_verify_proc = null;
		try {
			// The checks run in order: common path set and existing, then named common.py, then
			// engine path set and existing. The first one that fails writes its message and
			// returns.
			if (tf_engine_common_publish_path.getText().length() == 0
					|| !(new File(tf_engine_common_publish_path.getText()).exists())) {
				ta_engine_publish_verify_output.setText("Need valid common python script path!");
				return;
			}
			// Only the suffix is checked, so "/x/mycommon.py" also passes.
			if (!(tf_engine_common_publish_path.getText().endsWith("common.py"))) {
				ta_engine_publish_verify_output.setText("Common python script must be named 'common.py'!");
				return;
			}
			if (tf_engine_publish_path.getText().length() == 0
					|| !(new File(tf_engine_publish_path.getText()).exists())) {
				ta_engine_publish_verify_output.setText("Need valid engine python script path!");
				return;
			}
			String path_python = ASUtil.getPythonExecutable();
			if (path_python==null) {
				ta_engine_publish_verify_output.setText("ERROR! Python could not be found on your system, please install to default location or point it out using the IXTARO_PYTHON_EXECUTABLE env!");
				return;				
			}
			// Verify (python compile) engine code
			ArrayList<String> env_list = new ArrayList<String>();
			// Copies the whole environment except PYTHONPATH, which is replaced below rather than
			// added to.
			for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
				if (!entry.getKey().equals("PYTHONPATH")) {
					env_list.add(entry.getKey() + "=" + entry.getValue());
				}
			}
			// PYTHONPATH becomes the folder of common.py. For example, "/x/common/1.0/common.py"
			// gives "/x/common/1.0", so the engine script can import common.
			env_list.add("PYTHONPATH="+(new File(new File(tf_engine_common_publish_path.getText()).getParent()).getAbsolutePath()));
			String[] envs = env_list.toArray(new String[0]);
			ta_engine_publish_verify_output.setText("");
			Runtime rt = Runtime.getRuntime();
			// Passing an array to exec keeps paths that contain spaces as one argument, with no
			// shell parsing.
			String[] cmd = new String[2];
			cmd[0] = path_python;
			cmd[1] = ASUtil.normalizePath(tf_engine_publish_path.getText());
			ASCommon.debug("Executing "+cmd[0]+" "+cmd[1]);
			final Process proc = rt
					.exec(cmd, envs);
			engine_publish_verify_proc = proc;
			// Lines from stderr are added to the output area with the prefix "ERROR: ". Lines from
			// stdout below are added unchanged.
			ASStreamGobbler errorGobbler = new ASStreamGobbler(
					proc.getErrorStream(), "ERROR", true, new ASOutputParser() {
						@Override
						public void parse(boolean is_stderr, String line) {
							ta_engine_publish_verify_output.append("ERROR: "+line);
						}
					}, false);
			ASStreamGobbler outputGobbler = new ASStreamGobbler(
					proc.getInputStream(), "OUTPUT", true,
					new ASOutputParser() {
						@Override
						public void parse(boolean is_stderr, String line) {
							ta_engine_publish_verify_output.append(line);
						}
					}, true);
			errorGobbler.start();
			outputGobbler.start();
			// Waits for the process off the event thread, so the dialog stays responsive while
			// python runs.
			new Thread(new Runnable() {
				public void run() {
					// Stays -1 if waitFor is interrupted, which the check below reports as a
					// failed verify.
					int exitcode = -1;
					try {
						exitcode = proc.waitFor();
					} catch (InterruptedException ex) {
						ASCommon.warning(ex);
					}
					final int exitcode_final = exitcode;
					ASCommon.info("Exitcode from testing engine: " + exitcode_final);
					// The text area and the flag are changed only on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (proc != engine_publish_verify_proc) {
								return; // A later verify has started
							}
							if (exitcode_final != 0) {
								ta_engine_publish_verify_output.append("\nVerify (python compile) failed! Exitcode: " + exitcode_final);
							} else {
								engine_publish_is_verified = true;
							}
							updateComputeDialog();
						}
					});
				}
			}).start();
		} catch (Exception e) {
			ASCommon.warning(e);
			ta_engine_publish_verify_output.append(e.toString());
		} finally {
			updateComputeDialog();
		}
	}

	
	protected void updateComputeDialog() {
		// Reads computeEnabled three times: once each for the colour, the text and the icon.
		this.b_engine_enabledisable.setBackground(ASCommon.getWorkspace().computeEnabled() ? ASGUI.COLOR_DONE
				: ASGUI.COLOR_PAUSED);
		this.b_engine_enabledisable.setText(ASCommon.getWorkspace().computeEnabled() ? "Enabled" : "Disabled");
		this.b_engine_enabledisable.setIcon(ASCommon.getWorkspace().computeEnabled() ? ASGUI.getMatIcon("play_arrow")
				: ASGUI.getMatIcon("pause"));
		// Passes the engines list again on each call, which also clears any sort order the user
		// chose.
		this.tm_engines.setData(this.engines);
		// The three counts start at zero, and the buttons below are enabled and coloured only when
		// their count is above zero.
		int n_enablable = 0;
		int n_disablable = 0;
		int n_deletable = 0;

		
		this.b_engine_sel_enable.setEnabled(n_enablable > 0);
		this.b_engine_sel_enable.setBackground(n_enablable > 0 ? ASGUI.COLOR_DONE : ASGUI.COLOR_INACTIVE);
		this.b_engine_sel_disable.setEnabled(n_disablable > 0);
		this.b_engine_sel_disable.setBackground(n_disablable > 0 ? ASGUI.COLOR_PAUSED : ASGUI.COLOR_INACTIVE);
		this.b_engine_sel_delete.setEnabled(n_deletable > 0);
		this.b_engine_sel_delete.setBackground(n_deletable > 0 ? ASGUI.COLOR_ABORTED : ASGUI.COLOR_INACTIVE);
		// The verify button is enabled only when the output area holds text. Before any run the
		// area is empty, so the button stays disabled until a browse or a failed check writes to
		// it.
		this.b_engine_publish_verify.setEnabled(this.ta_engine_publish_verify_output.getText().length() > 0);
		this.ta_engine_publish_verify_output.setEnabled(this.ta_engine_publish_verify_output.getText().length() > 0);
		this.b_engine_publish_verify.setBackground(this.engine_publish_is_verified ? ASGUI.COLOR_DONE
				: ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		this.b_engine_publish_verify.setText(this.engine_publish_is_verified ? "Verified!" : "Unverified");
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	public void keyPressed(KeyEvent e) {
		// ENTER does nothing, and ESC closes the dialog.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.dispose();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Sends each click to its handler by the source button. Any exception is logged and the dialog
	 * stays open.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == b_engine_enabledisable) {
				// Enable/disable computing:
				b_engine_enabledisable.execute(new Runnable() {
					public void run() {
						JSONObject evt_data = new JSONObject();
						evt_data.put("scope", "workspace");
						evt_data.put("ident", ASCommon.getWorkspace().getID());
						evt_data.put("name", "compute_enable");
						// Sends the opposite of the current state: "false" while computing is on,
						// "true" while it is off.
						evt_data.put("value", ASCommon.getWorkspace().computeEnabled() ? "false" : "true");
						JSONObject response = ASCommon.eventPOST("setting", evt_data);
						ASCommon.debug("enable/disable org compute response: " + response);
						// A response that holds a "message" key is treated as a failure, and that
						// message is shown to the user.
						if (response.containsKey("message")) {
							ASOptionPane.showMessageDialog(_cd,
									"Could not "
											+ (ASCommon.getWorkspace().computeEnabled() ? "disable" : "enable")
											+ " computing @ " + ASCommon.getWorkspace().getName() + "! Details: "
											+ response.get("message"));
						} else {
							ASCommon.info((ASCommon.getWorkspace().computeEnabled() ? "Disable" : "Enable") + "d computing @ org "
									+ ASCommon.getWorkspace().getName());
							// Queued on the event thread, where it sleeps 3500 ms before calling
							// updateComputeDialog to read the workspace state again.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// Wait a while before refreshing the dialog
									try {
										Thread.sleep(3500);
									} catch (InterruptedException ex) {
									}
									updateComputeDialog();
								}
							});
						}
					}
				});
			} else if (e.getSource() == b_engine_common_publish_path_browse || e.getSource() == b_engine_publish_path_browse) {
				// Select common lib/engine script for publish
				String path = tf_engine_publish_path.getText();
				if (path != null && (!(new File(path).exists()) || new File(path).isDirectory())) {
					path = ASCommon.getWorkspace().getSetting("path-engine"+(e.getSource() == b_engine_common_publish_path_browse?"-common":"")+"-publish");
				}
				ASFileChooserDialog fc = new ASFileChooserDialog(this);
				if (e.getSource() == b_engine_common_publish_path_browse) {
					fc.setDialogTitle("Select common python file, must be named 'common.py' and reside in subfolder having version number(/1.0/):");
				} else {
					fc.setDialogTitle("Select engine python file, must in subfolder having version number(/1.0/):");
				}
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setMultiSelectionEnabled(false);
				fc.setApproveButtonText("Choose");
				// Cancelling the chooser leaves both fields and settings as they were and skips
				// verify.
				int returnVal = fc.showOpenDialog();
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File f = fc.getSelectedFile();
					if (e.getSource() == b_engine_common_publish_path_browse) {
						// Saves the choice as a workspace setting, so a later browse can start
						// from it.
						ASCommon.getWorkspace().setSetting("path-engine-common-publish", f.getAbsolutePath());
						tf_engine_common_publish_path.setText(f.getAbsolutePath());
					} else {
						ASCommon.getWorkspace().setSetting("path-engine-publish", f.getAbsolutePath());						
						tf_engine_publish_path.setText(f.getAbsolutePath());
					}
					// Every approved choice runs verify again, with both paths as they now stand.
					verifyEnginePublish();
				}
			} else if (e.getSource() == b_engine_publish_verify) {
				verifyEnginePublish();
			} else if (e.getSource() == b_close) {
				setVisible(false);
				dispose();
			}
		} catch (Exception ex) {
			ASCommon.warning(ex);
		}
	}

	/**
	 * Opens the dialog, showing an IxtaroException from the constructor in a message box over the
	 * main window instead of passing it on.
	 */
	public static void create() {
		try {
			new ASComputeDialog();
		} catch (IxtaroException ex) {
			ASCommon.warning(ex);
			ASOptionPane.showMessageDialog(ASWindow.getWindow(), ex.toString());
		}
	}

}
