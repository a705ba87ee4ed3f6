/*
 * Builds the Swing form used both to prepare a new job and to change an existing one, and tells
 * the two apart by whether the held job has an id. When creating, the widgets only collect values,
 * and buildEventData later copies them into the submit JSON. When editing, each widget's handler
 * sends its one change to the server at once through PUT or POST events and reports the outcome in
 * a notification. updateJobEditPanel copies job state into the widgets with is_updating_from_job
 * raised, so listeners ignore those changes. In compute mode, the filter text and the RAM buttons
 * and site checkboxes are kept in step in both directions.
 */
package com.ixtaro.gui.job.edit;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASObjectGetter;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.ASSite;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCInputValidator;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.attribute.ASAttributeOption;
import com.ixtaro.gui.common.attribute.ASAttributeWidget;
import com.ixtaro.gui.common.attribute.ASOnEditAttribute;
import com.ixtaro.gui.common.attribute.ASOptionsAttributeEditor;
import com.ixtaro.gui.common.attribute.ASRepeatAttributeEditor;
import com.ixtaro.gui.common.attribute.ASStringAttributeEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Acts as the ActionListener for its own buttons, radio buttons and site checkboxes, so
 * actionPerformed has to tell them apart by comparing the event source.
 */
public class ASJobEditPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = -9124670469915096857L;
	
	/**
	 * Label of the bucket size option whose value is 0; restoreDefaults and buildEventData treat 0
	 * as the default, non-overridden bucket size.
	 */
	public static String S_BUCKETSIZE_INF = "infinite - all tasks in one go";
	
	/**
	 * Fixed at construction; when true the constructor builds the render section, and
	 * updateJobEditPanel reads the compute block of the job config.
	 */
	boolean is_compute;
	/**
	 * Chooses between the local file chooser and the remote path chooser when browsing for output;
	 * setLocalComputeSubmit can change it after construction.
	 */
	boolean local_compute_submit;
	/**
	 * Set only at the end of a full updateJobEditPanel pass, so it stays false after a skipped
	 * update or one that threw.
	 */
	boolean has_updated;
	/**
	 * Raised for the whole of updateJobEditPanel so actionPerformed and processEditAction return
	 * at once instead of treating programmatic widget changes as user edits.
	 */
	boolean is_updating_from_job;
	/**
	 * Set on the event thread after a successful server edit; the next updateJobEditPanel call
	 * with a non-null job clears it and returns without applying that job.
	 */
	boolean ignore_next_job_update;
	
	Window parent;
	/**
	 * Never null after the constructor: when no job is given, a job with an empty config is built,
	 * and its missing id is what marks the panel as creating.
	 */
	private ASJob job;
	
	/**
	 * Overwritten only when updateJobEditPanel receives a positive revision, so a call with -1
	 * keeps the previous value.
	 */
	public int rev;
	
	/**
	 * Called during construction for the output tooltip and again in browseInput and browseOutput
	 * to build the per-engine keys of remembered paths, so it must be non-null in compute mode.
	 */
	ASObjectGetter engine_name_getter;
	/**
	 * Output location picked in browseOutput; it stays null until the user confirms a choice in
	 * that dialog.
	 */
	public ASFile f_output;
	
	/**
	 * Assigned inside createHeaderPanel, which the constructor calls once in either mode, so the
	 * listener check in actionPerformed always has a button to compare against.
	 */
	ASButton b_revert;
	
	public ASLabel l_compute_input;
	public JPanel p_compute_input;
	public JTextField tf_compute_input;
	public ASButton b_compute_browse_input;
	
	public ASLabel l_compute_deps;
	public JScrollPane sp_compute_deps;
	public JTextArea ta_compute_deps;
	public ASCheckBox cb_upload_deps;
	
	public ASLabel l_compute_output;
	public JPanel p_compute_output;
	public JTextField tf_compute_output;
	public ASButton b_compute_browse_output;
	public ASCheckBox cb_download_output;
	public ASRadioButton rb_clear_output_off;
	public ASRadioButton rb_clear_output_on;
	public ASRadioButton rb_clear_output_site_only;
	
	public ASLabel l_compute_parameters;
	public JTextArea ta_compute_parameters;
	/**
	 * Full parameter object of the compute config; computeParametersUpdated shows either all of it
	 * or only its argument keys, depending on the mode.
	 */
	public JSONObject compute_parameters;
	
	public ASRadioButton rb_filter_ram_none;
	public ASRadioButton rb_filter_ram_above_32gb;
	public ASRadioButton rb_filter_ram_above_64gb;
	public ASRadioButton rb_filter_ram_above_128gb;
	public ASRadioButton rb_filter_ram_above_256gb;
	public ASRadioButton rb_filter_ram_above_512gb;
	public ASRadioButton rb_filter_ram_above_1tb;
	/**
	 * Stays null for standard roles and when fetching sites throws before the list is made, so
	 * every use checks it for null first.
	 */
	public ArrayList<ASCheckBox> cb_sites;
	
	public ASLabel l_compute_filters;
	public JTextArea ta_compute_filters;
	/**
	 * Set when this panel rewrote the filter text itself; the next updateJobEditPanel clears it
	 * and leaves the text and the derived buttons alone for that one pass.
	 */
	boolean ignore_filter_update;
	
	public HashMap<String,String> compute_input_envs;
	public ArrayList<String> compute_input_file_array;
	
	/**
	 * Shared environment object; in edit mode processEditAction replaces one platform key in it
	 * and sends the whole object to the server.
	 */
	public JSONObject envs;
	
	public ASLabel l_envs_common;
	public ASLabel l_envs_windows;
	public ASLabel l_envs_mac;
	public ASLabel l_envs_linux;
	public JTextArea ta_envs_common;
	public JTextArea ta_envs_windows;
	public JTextArea ta_envs_mac;
	public JTextArea ta_envs_linux;
	
	public ASAttributeWidget aw_code;
	public ASAttributeWidget aw_description;
	public ASAttributeWidget aw_queue;
	public ASAttributeWidget aw_speedlimit;
	public ASAttributeWidget aw_bucketsize;
	public ASAttributeWidget aw_repeat;
	public ASAttributeWidget aw_transfer_encryption;
	public ASAttributeWidget aw_transfer_mode;
	public ASAttributeWidget aw_transfer_comparison;
	public ASAttributeWidget aw_transfer_resume;

	/**
	 * Holds the internal and external metadata panels side by side; for standard roles the left
	 * panel is null and only the external one is built.
	 */
	JSplitPane sp_metadata;
	public ASLabel l_metadata_internal;
	public JTextArea ta_metadata_internal;
	public JScrollPane sp_metadata_internal;
	public ASLabel l_metadata_external;
	public ASTextArea ta_metadata_external;
	public ASScrollPane sp_metadata_external;
	
	JPanel p_include;
	public ASLabel l_include;
	public ASTextArea ta_include;
	public ASScrollPane sp_include;
	
	JPanel p_exclude;
	public ASLabel l_exclude;
	public ASTextArea ta_exclude;
	public ASScrollPane sp_exclude;
	
	public ASLabel l_jda;
	public ASCheckBox cb_jda_delete_excluded;
	public ASCheckBox cb_no_email;
	public ASTextField tf_additional_email;
	
	public ASCheckBox cb_paused;
	public ASCheckBox cb_test;
	public ASCheckBox cb_force_client_as_party;


	/**
	 * Builds every widget in order from top to bottom with one shared GridBagConstraints, so the
	 * order of add calls is the visual order. Widgets that only make sense for new jobs are
	 * created only when the job has no id, and those fields stay null when editing. With update
	 * true, the widgets are filled from the held job at the end.
	 */
	public ASJobEditPanel(final Window parent, ASJob job, boolean is_compute, boolean local_compute_submit, ASObjectGetter engine_name_getter, boolean update) {
		ASCommon.debug("ASJobEditPanel(" + parent + ", " + job + "," + is_compute + "," + local_compute_submit + ","+engine_name_getter + "," + update + ")");
		this.parent = parent;
		this.is_compute = is_compute;
		this.local_compute_submit = local_compute_submit;
		is_updating_from_job = false;
		has_updated = false;
		// A job is created from {"config": {}} when none is given, so getID and config lookups
		// never meet a null job.
		if(job != null)this.job = job;
		else {
			JSONObject default_job_settings_json = new JSONObject();
			JSONObject config = new JSONObject();
			default_job_settings_json.put("config", config);
			this.job = new ASJob(default_job_settings_json, false);
		}
		this.f_output = null;
		this.engine_name_getter = engine_name_getter;
		
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// Every row shares these insets; the horizontal ones are 2 pixels wider than the vertical
		// ones.
		c.insets = new Insets(ASWindow._space_addon,2 + ASWindow._space_addon,ASWindow._space_addon,2 + ASWindow._space_addon);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		boolean header_created = false;
		// The render section comes first and supplies the header with the restore button;
		// otherwise the header is made just below.
		if(is_compute){

			add(createHeaderPanel("Render job settings:"), c);
			header_created = true;
			
			// One row: the label, a read-only path field that takes the spare width (weightx 100),
			// and a browse button at the end of the row.
			this.p_compute_input = new ASPanel(new GridBagLayout());
            GridBagConstraints c2 = new GridBagConstraints();
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.gridwidth = 1;
            c2.gridheight = GridBagConstraints.REMAINDER;
            c2.weighty = 100;
			
            p_compute_input.add(l_compute_input = new ASLabel("Input file(s):"),c2);
            c2.weightx = 100;
            tf_compute_input = new ASTextField();
            ASGUI.setComponentFont(tf_compute_input, 1, 0, 1);
            tf_compute_input.setToolTipText("<html>(Required) The input file(s)</html>");
            tf_compute_input.setEditable(false);
            ASGUI.setComponentDimensions(tf_compute_input, tf_compute_input.getPreferredSize().width, 30);
            c2.insets = new Insets(0, 40, 0, 0);
			p_compute_input.add(tf_compute_input, c2);
			c2.insets = new Insets(0, 0, 0, 0);
            b_compute_browse_input = new ASButton("Browse....",ASGUI.COLOR_ACTION);
			b_compute_browse_input.addActionListener(this);
			b_compute_browse_input.setRounded(false);
			b_compute_browse_input.setEnabled(true);
			c2.weightx = 1;
			c2.gridwidth = GridBagConstraints.REMAINDER;
			p_compute_input.add(b_compute_browse_input, c2);
			
			add(ASGUI.createFormPanel(p_compute_input), c);

			// Seven mutually exclusive RAM choices; picking one makes actionPerformed rewrite the
			// "ram:" part of the filter text.
			add(ASGUI.createFormPanel(new ASLabel("Estimated render RAM usage, prevent swapping:")), c);
			ButtonGroup bg_mem = new ButtonGroup();
			JPanel p_mem_buttons = new ASPanel();
			p_mem_buttons.setLayout(new BoxLayout(p_mem_buttons, BoxLayout.X_AXIS));
			p_mem_buttons.add(rb_filter_ram_none = new ASRadioButton("No RAM limit"));
			rb_filter_ram_none.addActionListener(this);
			bg_mem.add(rb_filter_ram_none);
			p_mem_buttons.add(rb_filter_ram_above_32gb = new ASRadioButton("ram:>32G"));
			bg_mem.add(rb_filter_ram_above_32gb);
			rb_filter_ram_above_32gb.addActionListener(this);
			p_mem_buttons.add(rb_filter_ram_above_64gb = new ASRadioButton("ram:>64G"));
			bg_mem.add(rb_filter_ram_above_64gb);
			rb_filter_ram_above_64gb.addActionListener(this);
			p_mem_buttons.add(rb_filter_ram_above_128gb = new ASRadioButton("ram:>128G"));
			bg_mem.add(rb_filter_ram_above_128gb);
			rb_filter_ram_above_128gb.addActionListener(this);
			p_mem_buttons.add(rb_filter_ram_above_256gb = new ASRadioButton("ram:>256G"));
			bg_mem.add(rb_filter_ram_above_256gb);
			rb_filter_ram_above_256gb.addActionListener(this);
			p_mem_buttons.add(rb_filter_ram_above_512gb = new ASRadioButton("ram:>512G"));
			bg_mem.add(rb_filter_ram_above_512gb);
			rb_filter_ram_above_512gb.addActionListener(this);
			p_mem_buttons.add(rb_filter_ram_above_1tb= new ASRadioButton("ram:>TB"));
			bg_mem.add(rb_filter_ram_above_1tb);
			rb_filter_ram_above_1tb.addActionListener(this);
			// AbstractButton.setSelected fires no ActionEvent, so this default does not run the
			// filter rewrite in actionPerformed.
			rb_filter_ram_none.setSelected(true);
			add(p_mem_buttons, c);
			
			// Site checkboxes are offered only to non-standard roles; leaving every box clear
			// means no site part is written to the filters.
			if (!ASCommon.standardRole()) {
				add(ASGUI.createFormPanel(new ASLabel("Select which site(s) to render at, all de-selected means render on all sites:")), c);
				JPanel p_site_buttons = new ASPanel(new GridBagLayout());
				c2 = ASGUI.createDefaultGridbagconstraints();
	            c2.gridheight = GridBagConstraints.REMAINDER;

	            try {
	            	ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
	            	// Asks the server for all sites with no query variables; each returned object
	            	// gives a checkbox labelled with its "code".
	            	ArrayList<JSONObject> sites_data = ASSite.fetchSites(vars, ASSite.DEFAULT_ATTRIBUTES);
	            	cb_sites = new ArrayList<ASCheckBox>();
	            	for(int idx = 0; idx < sites_data.size(); idx++) {
	            		JSONObject site_json = sites_data.get(idx);
	        			ASCheckBox cb_site;
	            		p_site_buttons.add(cb_site = new ASCheckBox(ASUtil.jsonGetString(site_json, "code")), c2);
	            		// Sites whose status is "disabled" get a coloured background but remain
	            		// selectable like the others.
	            		if(ASUtil.jsonGetString(site_json, "status") != null && ASUtil.jsonGetString(site_json, "status").equals("disabled")) {
		            		cb_site.setOpaque(true);
		            		cb_site.setBackground(ASGUI.COLOR_DISABLED_BG);
	            		}
	            		cb_sites.add(cb_site);
	            		cb_site.addActionListener(this);
	            	}
		            // An empty label with a large weight pushes the checkboxes to the left edge of
		            // the row.
		            c2.weightx = 100;
					p_site_buttons.add(new ASLabel(), c2);
		            c2.weightx = 1;
		            c2.gridwidth = GridBagConstraints.REMAINDER;
	            	if(sites_data.size() == 0) p_site_buttons.add(new ASLabel("<html><i>No sites found</i></html>", ASGUI.COLOR_TEXT_DISABLED));
	            }catch (IxtaroTokenExpiredException tee) {
	            	// An expired token is logged and handed to the main window; the site row is
	            	// then added without checkboxes.
	            	ASCommon.warning(tee);
	            	ASWindow.getWindow().tokenExpired();
	            }catch (IxtaroException e) {
	            	// Other fetch failures put the error text in place of the checkboxes, and
	            	// cb_sites may remain null.
	            	ASCommon.warning(e);
					p_site_buttons.add(new ASLabel(ASCommon.warning("<html><i>Could not fetch sites! Details: "+ e + "</i></html>")), c2);
				}
	            add(p_site_buttons, c);
			}
			
			// Free-form filter string; the RAM buttons and site checkboxes only add or replace
			// their own comma-separated parts of it.
			add(ASGUI.createFormPanel(l_compute_filters = new ASLabel("Manual filter input (hoover for help on syntax):")), c);
			ta_compute_filters = new ASTextArea();
			ta_compute_filters.setToolTipText("<html>Filter syntax, comma(,) separated list of:</p><ul>"+
					"\t<li>RAM spec; <code>ram:&gt;60GB</code>: only run at machines having at least 60GB ram. <code>ram:&lt;60GB</code>: only run at machines having less than 60GB ram.</li>"+
					"   <li>Cores spec; <code>cores:=12</code>: only run at machines having exactly 12 cores (threads). &lsquo;&lt;&rsquo; &amp; &lsquo;&gt;&rsquo; operators works aswell.</li>"+
					"   <li>Site constraints; <code>site:dupp+sthlm</code>: only run at sites &lsquo;dupp&rsquo; &amp; &lsquo;sthlm&rsquo;. <code>site:-dupp</code> - exclude site &lsquo;dupp&rsquo;.</li>"+
					"   <li>Hostname constraints; <code>hostname:ws01+ren01</code> only run at servers &lsquo;ws01&rsquo; &amp; &lsquo;ren01&rsquo;. Define site: <code>hostname:dupp/pc01</code>&nbsp;. <code>hostname:*render*</code> only render at servers having &lsquo;render&rsquo; in their hostname</li>"+
					"   <li>Pool constraints (each server can be member of one or more pools); <code>pool:+mypool</code> - only run a servers member of &lsquo;mypool&rsquo;. <code>pool:-mypool</code> - avoid servers member of pool &lsquo;mypool&rsquo;. <code>pool:~mypool</code> - use pool &lsquo;mypool&rsquo; if it is free - no other job includes the pool.<code>pool:@mypool</code> - have dedicated access to pool &lsquo;mypool&rsquo; servers, use other servers when available.</li>"+
					"</ul></html>");
			ASGUI.setComponentFont(ta_compute_filters, 1, 0, 1);
			ta_compute_filters.setRows(2);
			add(ASGUI.createFormPanel(new ASScrollPane(ta_compute_filters)), c);
			ASGUI.setComponentDimensions(ta_compute_filters, ta_compute_filters.getMinimumSize().width, 50);
			// For an existing job the field is read-only, and a click opens an input dialog that
			// sends the new filters at once.
			if(getID() != null) {
				ta_compute_filters.setEditable(false);
				ta_compute_filters.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						processEditAction(e.getSource());
					}
				});
			}

			// Must be set before computeParametersUpdated runs below, because that method reads
			// this object.
			compute_parameters = new JSONObject();
			
			add(ASGUI.createFormPanel(l_compute_deps = new ASLabel("Dependencies, one full path per row, will be synced to remote rendering site(s) as needed:"), true), c);
			ta_compute_deps = new ASTextArea();
			ASGUI.setComponentFont(ta_compute_deps, ASGUI.getFontName(1), -1, 1);
			add(ASGUI.createFormPanel(sp_compute_deps = new ASScrollPane(ta_compute_deps)), c);
			ASGUI.setComponentDimensions(sp_compute_deps, sp_compute_deps.getPreferredSize().width, 100);
			if(getID() != null) {
				ta_compute_deps.setEditable(false);
				ta_compute_deps.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						processEditAction(e.getSource());
					}
				});
			}

			// Checked by default; whether it can be changed follows the same role and main-site
			// rule as the download checkbox.
			add(ASGUI.createFormPanel(cb_upload_deps = new ASCheckBox("Upload dependencies to "+ASCommon.getWorkspaceName()), true), c);
			cb_upload_deps.setSelected(true);
            // Disabled for non-standard roles when the main site is selected.
			cb_upload_deps.setEnabled(ASCommon.standardRole() || !ASUtil.jsonGetBool(ASCommon.getWorkspace().getSite(true), "main"));

			// Built like the input row: label, read-only path field with the spare width, and a
			// browse button.
			this.p_compute_output = new ASPanel(new GridBagLayout());
            c2 = new GridBagConstraints();
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.gridwidth = 1;
            c2.gridheight = GridBagConstraints.REMAINDER;
            c2.weighty = 100;
			
            p_compute_output.add(l_compute_output = new ASLabel("Output:"),c2);
            c2.weightx = 100;
            tf_compute_output = new ASTextField();
            ASGUI.setComponentFont(tf_compute_output, 1, 0, 1);
            // The tooltip names the engine by calling engine_name_getter once now; a later change
            // in the getter's result does not update this text.
            tf_compute_output.setToolTipText("<html>(Required if render on remote sites) The folder where <strong>"+engine_name_getter.get()+"</strong> should write result:</html>");
			tf_compute_output.setEditable(false);
            ASGUI.setComponentDimensions(tf_compute_output, tf_compute_output.getPreferredSize().width, 30);
            c2.insets = new Insets(0, 40, 0, 0);
            p_compute_output.add(tf_compute_output, c2);
			c2.insets = new Insets(0, 0, 0, 0);
            b_compute_browse_output = new ASButton("Browse....",ASGUI.COLOR_ACTION);
			b_compute_browse_output.addActionListener(this);
			b_compute_browse_output.setRounded(false);
			b_compute_browse_output.setEnabled(true);
			c2.weightx = 1;
			c2.gridwidth = GridBagConstraints.REMAINDER;
			p_compute_output.add(b_compute_browse_output, c2);

			add(ASGUI.createFormPanel(p_compute_output), c);

			// Three exclusive choices with "Off" selected by default; no shown code reads these
			// buttons.
			ASLabel l;
			add(ASGUI.createFormPanel(l = new ASLabel("Clear output directory:")), c);
			l.setToolTipText("If output directory contains files that does has not been output by this job, these files will be moved away. (Hint: code that manages this resides in 'common.py')");
			ButtonGroup bg_clear_output = new ButtonGroup();
			ASPanel p_clear_output = new ASPanel(new GridBagLayout());
			c2 = new GridBagConstraints();
			c2.gridheight = GridBagConstraints.REMAINDER;
            c2.weighty = 100;
			p_clear_output.add(rb_clear_output_off = new ASRadioButton("Off"), c2);
			rb_clear_output_off.setSelected(true);
			bg_clear_output.add(rb_clear_output_off);
			p_clear_output.add(rb_clear_output_on = new ASRadioButton("On"), c2);
			bg_clear_output.add(rb_clear_output_on);
			p_clear_output.add(rb_clear_output_site_only = new ASRadioButton("At remote site(s) only"), c2);
			bg_clear_output.add(rb_clear_output_site_only);
			c2.gridwidth = GridBagConstraints.REMAINDER;
			c2.weightx = 100;
			p_clear_output.add(new ASLabel(), c2);
			add(p_clear_output, c);

			// Checked by default; enabled under the same role and main-site rule as the upload
			// checkbox.
			add(ASGUI.createFormPanel(cb_download_output = new ASCheckBox("Download output from "+ASCommon.getWorkspaceName()+" on finished item(s)/task(s)"), true), c);
			cb_download_output.setSelected(true);
            // Disabled for non-standard roles when the main site is selected.
			cb_download_output.setEnabled(ASCommon.standardRole() || !ASUtil.jsonGetBool(ASCommon.getWorkspace().getSite(true), "main"));

			add(ASGUI.createFormPanel(l_compute_parameters = new ASLabel("Additional render parameters (JSON format):")), c);

			ta_compute_parameters = new ASTextArea();
			// Fills the text area first; the setText just after then shows the complete parameter
			// object until the next updateJobEditPanel calls computeParametersUpdated again.
			computeParametersUpdated();
			ASGUI.setComponentDimensions(ta_compute_parameters, ta_compute_parameters.getMinimumSize().width, 30);
			ASGUI.setComponentFont(ta_compute_parameters, 1, 0, 1);
			ta_compute_parameters.setText(compute_parameters.toJSONString());
			// Unlike the filter and dependency areas, which use setEditable, this area is disabled
			// outright for existing jobs.
			ta_compute_parameters.setEnabled(getID() == null);
			if(getID() != null)ta_compute_parameters.addMouseListener(new MouseAdapter(){ 
				public void mousePressed(MouseEvent e)    
				{
					processEditAction(e.getSource());
				}

			});
			add(ASGUI.createFormPanel(new ASScrollPane(ta_compute_parameters)), c);	
			
			// Shared size for the four environment text areas, so all four platform fields stay
			// the same size.
			final int ENVS_ROWS = 3;
			final int ENVS_COLUMNS = 40;

			// Each of the four areas holds NAME=VALUE lines for one platform; getEnvs turns them
			// into the "common", "windows", "mac" and "linux" keys.
			ta_envs_common = new ASTextArea();
			ASGUI.setComponentDimensions(ta_envs_common, ta_envs_common.getMinimumSize().width, 40);
			ASGUI.setComponentFont(ta_envs_common, 1, 0, 1);
			ta_envs_common.setEnabled(getID() == null);
			ta_envs_common.setRows(ENVS_ROWS);
			ta_envs_common.setColumns(ENVS_COLUMNS);
			if(getID() != null)ta_envs_common.addMouseListener(new MouseAdapter(){ 
				public void mousePressed(MouseEvent e)    
				{
					processEditAction(e.getSource());
				}

			});
			add(ASGUI.createFormPanel(l_envs_common = new ASLabel("Common environment variables"), new ASScrollPane(ta_envs_common,20,30)), c);
			
			ta_envs_windows = new ASTextArea();
			ASGUI.setComponentDimensions(ta_envs_windows, ta_envs_windows.getMinimumSize().width, 40);
			ASGUI.setComponentFont(ta_envs_windows, 1, 0, 1);
			ta_envs_windows.setEnabled(getID() == null);
			ta_envs_windows.setRows(ENVS_ROWS);
			ta_envs_windows.setColumns(ENVS_COLUMNS);
			if(getID() != null)ta_envs_windows.addMouseListener(new MouseAdapter(){ 
				public void mousePressed(MouseEvent e)    
				{
					processEditAction(e.getSource());
				}

			});
			add(ASGUI.createFormPanel(l_envs_windows = new ASLabel("Windows environment variables"), new ASScrollPane(ta_envs_windows,20,30)), c);
			
			ta_envs_mac = new JTextArea();
			ASGUI.setComponentDimensions(ta_envs_mac, ta_envs_mac.getMinimumSize().width, 40);
			ASGUI.setComponentFont(ta_envs_mac, 1, 0, 1);
			ta_envs_mac.setEnabled(getID() == null);
			ta_envs_mac.setRows(ENVS_ROWS);
			ta_envs_mac.setColumns(ENVS_COLUMNS);
			if(getID() != null)ta_envs_mac.addMouseListener(new MouseAdapter(){ 
				public void mousePressed(MouseEvent e)    
				{
					processEditAction(e.getSource());
				}

			});
			add(ASGUI.createFormPanel(l_envs_mac = new ASLabel("Mac environment variables"), new ASScrollPane(ta_envs_mac,20,30)), c);

			ta_envs_linux = new ASTextArea();
			ASGUI.setComponentDimensions(ta_envs_linux, ta_envs_linux.getMinimumSize().width, 40);
			ASGUI.setComponentFont(ta_envs_linux, 1, 0, 1);
			ta_envs_linux.setEnabled(getID() == null);
			ta_envs_linux.setRows(ENVS_ROWS);
			ta_envs_linux.setColumns(ENVS_COLUMNS);
			if(getID() != null)ta_envs_linux.addMouseListener(new MouseAdapter(){ 
				public void mousePressed(MouseEvent e)    
				{
					processEditAction(e.getSource());
				}

			});
			add(ASGUI.createFormPanel(l_envs_linux = new ASLabel("Linux environment variables"), new ASScrollPane(ta_envs_linux,20,30)), c);

			// envs is still null here, so this empties all four areas.
			envsUpdated();
		}
		// In transfer mode no render header exists yet, so this header supplies the restore
		// button; in compute mode a plain underlined label is used instead.
		if(!header_created) add(createHeaderPanel(is_compute ? "Standard settings" : "Settings"), c);
		else add(ASGUI.createFormPanel(new ASLabel("<html><u>"+(is_compute ? "Standard settings" : "Settings")+":</u></html>")), c);

		// Each ASOnEditAttribute returns null for success or a message for failure; in create mode
		// it returns null at once, so the chosen value is only read later by buildEventData.
		add(aw_code = new ASAttributeWidget("Name", "", new ASStringAttributeEditor(parent, "Edit job name (code)", new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				JSONObject evt_data = new JSONObject();
				evt_data.put("code", value);
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPUT("job/edit", evt_data, getID()),true);
				// A null response message counts as success; the notification and the skip flag
				// are then set on the event thread.
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(getCode())
								.append(" name/code was set to: ").append(value).append("!").toString());
						// Skips the next incoming job update, so the job state pushed right after
						// this edit does not overwrite the widget.
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "Job name"),c);
		add(aw_description = new ASAttributeWidget("Description", "", new ASStringAttributeEditor(parent, "Edit description", 4, new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				JSONObject evt_data = new JSONObject();
				evt_data.put("description", value);
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPUT("job/edit", evt_data, getID()),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(getCode())
								.append(" description was set to: ").append(value).append("!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "Included in emails"),c);

		// The queue row appears only for non-standard roles with a workspace; otherwise aw_queue
		// stays null and getQueue returns null.
		if(!ASCommon.standardRole() && ASCommon.hasWorkspace()) {
			try {
				final ArrayList<ASAttributeOption> queue_options = new ArrayList<ASAttributeOption>();
				final ArrayList<ASJob> queues = ASCommon.getWorkspace().getQueues();
				// A null-valued default choice exists only when creating; an existing job must
				// name a queue.
				if(!isEditing()) queue_options.add(new ASAttributeOption("(use default queue)", null));
				// Label is code, priority in brackets and a default mark, e.g. code "main",
				// priority 5, default gives "main [5] (default)"; the option value is the queue
				// id.
				for(ASJob q : queues) queue_options.add(new ASAttributeOption(new StringBuilder(String.valueOf(q.code)).append(" [")
						.append(q.priority).append("]")
						.append(q.is_default ? " (default)" : "").toString(), q.id));
				
				add(aw_queue = new ASAttributeWidget("Queue", "", new ASOptionsAttributeEditor(parent, "Change queue", queue_options, new ASOnEditAttribute() {
					public String onEdit(Object value) {
						if(!isEditing()) return null; // Only existing jobs are edited directly.
						String selected_queue = (String)value;
						// Anything other than OK aborts the change and hands "Cancelled by user"
						// back as the failure message.
						if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Really change queue to \'" + ASAttributeOption.getLabel(queue_options, value) + "'?\n\nThis might pause/resume other jobs.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
						JSONObject evt_data = new JSONObject();
						evt_data.put("queue", selected_queue);
						final String message = ASCommon.getEventResponseMessage(ASCommon.eventPUT("job/edit/queue", evt_data, getID()),true);
						if(message == null) SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{ 
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(getCode())
										.append(" is now in queue '").append(ASAttributeOption.getLabel(queue_options, value)).append("'!").toString());
								ignore_next_job_update = true;
							}
						});
						return message;
					} 
				})),c);	

			}catch (IxtaroException e) {
				// On either fetch failure the queue row is not added and aw_queue stays null.
				ASCommon.warning(e);
			}catch (IxtaroTokenExpiredException e) {
				ASCommon.warning(e);
				ASWindow.getWindow().tokenExpired();
			}
		}

		// -1.0 stands for no limit; the loops add 0.1 steps from 1.0, whole numbers 2 to 19, tens
		// 20 to 90, hundreds 200 to 900 and thousands 2000 to 9000, all in MB/s.
		final ArrayList<ASAttributeOption> speedlimit_options = new ArrayList<ASAttributeOption>();
		speedlimit_options.add(new ASAttributeOption("unlimited", -1.0));
		// The doubles gather rounding error, e.g. 1.2000000000000002, and the "##.#" format prints
		// that as "1.2".
		for (double speed = 1.0;speed <= 1.9;speed += 0.1){
			speedlimit_options.add(new ASAttributeOption(new StringBuilder(String.valueOf(new DecimalFormat("##.#").format(speed)))
					.append(" MB/s").toString(), speed));
		}
		for (double speed = 2;speed <= 19;speed += 1){
			speedlimit_options.add(new ASAttributeOption(new StringBuilder(String.valueOf(new DecimalFormat("##.#").format(speed)))
					.append(" MB/s").toString(), speed));
		}
		for (double speed = 20;speed < 100;speed += 10){
			speedlimit_options.add(new ASAttributeOption(new StringBuilder(String.valueOf(new DecimalFormat("##.#").format(speed)))
					.append(" MB/s").toString(), speed));
		}
		for (double speed = 200;speed < 1000;speed += 100){
			speedlimit_options.add(new ASAttributeOption(new StringBuilder(String.valueOf(new DecimalFormat("##.#").format(speed)))
					.append(" MB/s").toString(), speed));
		}
		for (double speed = 2000;speed < 10000;speed += 1000){
			speedlimit_options.add(new ASAttributeOption(new StringBuilder(String.valueOf(new DecimalFormat("##.#").format(speed)))
					.append(" MB/s").toString(), speed));
		}
		// In edit mode the limit is written as the job-scoped "transfer_speedlimit" setting
		// through a POST, not through the job edit endpoint.
		add(aw_speedlimit = new ASAttributeWidget("Speed limit", "", new ASOptionsAttributeEditor(parent, "Set speed limit", speedlimit_options, new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				double selected_speed = (Double)value;
				// Admins skip the confirmation; for all other roles, cancelling returns "Cancelled
				// by user" before any request is sent.
				if(!ASCommon.adminRole())if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Really "+ (selected_speed == -1.0 ? "clear job speed limit" : "change speed limit to "+ASAttributeOption.getLabel(speedlimit_options, value)) +"?\n\nThis will restart eventual ongoing transfer.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
				JSONObject evt_data = new JSONObject();
				evt_data.put("scope", "job");
				evt_data.put("ident", getID());
				evt_data.put("name", "transfer_speedlimit");
				// The double is sent as text, e.g. 5.0 becomes "5.0" and no limit becomes "-1.0".
				evt_data.put("value", new StringBuilder().append(selected_speed).toString());
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPOST("setting", evt_data),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(getCode())
								.append(" speed limit it now ").append(ASAttributeOption.getLabel(speedlimit_options, value)).append("!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "Throttle file transfers, maintaining this average speed."),c);


		// Pausing and forcing this client only apply at launch, so these checkboxes exist only
		// when creating and are null otherwise.
		if(!isEditing()){
			add(ASGUI.createFormPanel("Launch paused:", cb_paused = new ASCheckBox(), 50, 20), c);
			if(!ASCommon.standardRole()) {
				add(ASGUI.createFormPanel("Force this client to be party of transfer - do not use site servers:", cb_force_client_as_party = new ASCheckBox(), 50, 20), c);
			}
		}

		// Value 0 means every task in one go, followed by 1 to 24, then 25 to 45 in fives, 50 to
		// 140 in tens, 150 to 950 in fifties and 1000 to 9500 in five hundreds.
		final ArrayList<ASAttributeOption> bucketsize_options = new ArrayList<ASAttributeOption>();
		bucketsize_options.add(new ASAttributeOption(S_BUCKETSIZE_INF, 0));
		for(int idx = 1;idx<25;idx += 1){
			bucketsize_options.add(new ASAttributeOption(new StringBuilder().append(idx).toString(), idx));
		}
		for(int idx = 25;idx<50;idx += 5){
			bucketsize_options.add(new ASAttributeOption(new StringBuilder().append(idx).toString(), idx));
		}
		for(int idx = 50;idx<150;idx += 10){
			bucketsize_options.add(new ASAttributeOption(new StringBuilder().append(idx).toString(), idx));
		}
		for(int idx = 150;idx<1000;idx += 50){
			bucketsize_options.add(new ASAttributeOption(new StringBuilder().append(idx).toString(), idx));
		}
		for(int idx = 1000;idx<10000;idx += 500){
			bucketsize_options.add(new ASAttributeOption(new StringBuilder().append(idx).toString(), idx));
		}
		add(aw_bucketsize = new ASAttributeWidget("Bucket size", "", new ASOptionsAttributeEditor(parent, "Set bucket size", bucketsize_options,new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				// The option values are boxed Integers, so this unboxing cast matches the options
				// built above.
				int selected_bucketsize = (Integer)value;
				if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Change bucket size to " + ASAttributeOption.getLabel(bucketsize_options, value) + "?\n\nYou will need to restart eventual ongoing transfer in order to have setting take effect.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
				JSONObject evt_data = new JSONObject();
				evt_data.put("scope", "job");
				evt_data.put("ident", getID());
				evt_data.put("name", "task_bucketsize");
				evt_data.put("value", new StringBuilder().append(selected_bucketsize).toString());
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPOST("setting", evt_data),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(getCode()).append(" bucket size is now ").append(ASAttributeOption.getLabel(bucketsize_options, value)).append("!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), is_compute ? "The amount of frames to dispatch to each node at a time." : "The amount of files(tasks) to transfer at a time."),c);

		// A null value clears repeat: the edit sends "remove": true instead of a repeat object.
		add(aw_repeat = new ASAttributeWidget("Repeat", null, new ASRepeatAttributeEditor(parent, "Configure repeat", new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				JSONObject repeat = value != null ? (JSONObject)value : null;
				JSONObject evt_data = new JSONObject();
				if(repeat != null) evt_data.put("repeat", repeat);
				else evt_data.put("remove", true);
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPUT("job/edit/repeat", evt_data, getID()),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(getCode())
								.append(" repeat is now: ").append(ASRepeatAttributeEditor.strRepeat(repeat)).append("!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "Rewind and retry job at specific intervals"),c);

		// Encryption is offered only to non-standard roles; for others aw_transfer_encryption
		// stays null and every use checks for that.
		if (!ASCommon.standardRole()) {
			final ArrayList<ASAttributeOption> encryption_options = new ArrayList<ASAttributeOption>();
			encryption_options.add(new ASAttributeOption("(default - defined by parent queue, volume or globally)", null));
			encryption_options.add(new ASAttributeOption("AES 128", "aes128"));
			encryption_options.add(new ASAttributeOption("AES 256", "aes256"));
			encryption_options.add(new ASAttributeOption("disabled", "none"));
			add(aw_transfer_encryption = new ASAttributeWidget("Encryption", "", new ASOptionsAttributeEditor(parent, "Set encryption", encryption_options, new ASOnEditAttribute() {
				public String onEdit(Object value) {
					if(!isEditing()) return null; // Only existing jobs are edited directly.
					// The null default option means inherit, which is sent as a removal of the
					// job-level setting instead of a value.
					final String selected_encryption = value != null ? (String)value : null;
					if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Change encryption size to " + ASAttributeOption.getLabel(encryption_options, value) + "?\n\nYou will need to restart eventual ongoing transfer in order to have setting take effect.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
					JSONObject evt_data = new JSONObject();
					evt_data.put("scope", "job");
					evt_data.put("ident", getID());
					evt_data.put("name", "transfer_encryption");
					if(selected_encryption != null)evt_data.put("value", new StringBuilder().append(selected_encryption).toString());
					else evt_data.put("remove", true);
					final String message = ASCommon.getEventResponseMessage(ASCommon.eventPOST("setting", evt_data),true);
					if(message == null) SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{ 
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, selected_encryption != null ? 
									new StringBuilder("Job ").append(getCode()).append(" encryption is now ").append(ASAttributeOption.getLabel(encryption_options, value)).append("!").toString() :
									new StringBuilder("Job ").append(getCode()).append(" encryption setting cleared, will inherit default setting!").toString());
							ignore_next_job_update = true;
						}
					});
					return message;
				} 
			}), "The encryption algorithm to use during file transfer."),c);
		}
		// Like the other inherited settings, a null choice removes the job-level value so it falls
		// back to the queue, volume or global default.
		final ArrayList<ASAttributeOption> transfer_mode_options = new ArrayList<ASAttributeOption>();
		transfer_mode_options.add(new ASAttributeOption("(default - defined by parent queue, volume or globally)", null));
		transfer_mode_options.add(new ASAttributeOption("copy - update new or modified files on recieving end", "copy"));
		transfer_mode_options.add(new ASAttributeOption("onewaysync - delete files that does not exist on recieving end before copying/updating", "onewaysync"));
		add(aw_transfer_mode = new ASAttributeWidget("Transfer mode", "", new ASOptionsAttributeEditor(parent, "Set transfer mode", transfer_mode_options, new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				// The same edit pattern as encryption: confirm, then POST the "transfer_mode"
				// setting or remove it when null.
				final String selected_transfer_mode = value != null ? (String)value : null;
				if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Change transfer mode to " + ASAttributeOption.getLabel(transfer_mode_options, selected_transfer_mode) + "?\n\nYou will need to restart eventual ongoing transfer in order to have setting take effect.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
				JSONObject evt_data = new JSONObject();
				evt_data.put("scope", "job");
				evt_data.put("ident", getID());
				evt_data.put("name", "transfer_mode");
				if(selected_transfer_mode != null)evt_data.put("value", new StringBuilder().append(selected_transfer_mode).toString());
				else evt_data.put("remove", true);
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPOST("setting", evt_data),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, selected_transfer_mode != null ? 
								new StringBuilder("Job ").append(getCode()).append(" transfer mode is now ").append(ASAttributeOption.getLabel(transfer_mode_options, selected_transfer_mode)).append("!").toString():
									new StringBuilder("Job ").append(getCode()).append(" transfer mode setting cleared, will inherit default setting!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "The encryption algorithm to use during file transfer."),c);
		
		// Six choices: the null default and five comparison rules sent as strings.
		final ArrayList<ASAttributeOption> transfer_comparison_options = new ArrayList<ASAttributeOption>();
		transfer_comparison_options.add(new ASAttributeOption("(default - defined by parent queue, volume or globally)", null));
		transfer_comparison_options.add(new ASAttributeOption("Compare size & modification date", "size+modified"));
		transfer_comparison_options.add(new ASAttributeOption("Compare size only", "size"));
		transfer_comparison_options.add(new ASAttributeOption("Compare modification date only", "modified"));
		transfer_comparison_options.add(new ASAttributeOption("Compare newer files only", "newer"));
		transfer_comparison_options.add(new ASAttributeOption("Do not compare files - always copy", "none"));
		add(aw_transfer_comparison = new ASAttributeWidget("File comparison rule", "", new ASOptionsAttributeEditor(parent, "Set comparison mode", transfer_comparison_options, new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				final String selected_comparison_mode = value != null ? (String)value : null;
				if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Change comparison mode to " + ASAttributeOption.getLabel(transfer_comparison_options, selected_comparison_mode) + "?\n\nYou will need to restart eventual ongoing transfer in order to have setting take effect.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
				JSONObject evt_data = new JSONObject();
				evt_data.put("scope", "job");
				evt_data.put("ident", getID());
				evt_data.put("name", "transfer_comparison");
				if(selected_comparison_mode != null)evt_data.put("value", new StringBuilder().append(selected_comparison_mode).toString());
				else evt_data.put("remove", true);
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPOST("setting", evt_data),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, selected_comparison_mode != null ? 
								new StringBuilder("Job ").append(getCode()).append(" file comparison mode is now ").append(ASAttributeOption.getLabel(transfer_comparison_options, selected_comparison_mode)).append("!").toString():
									new StringBuilder("Job ").append(getCode()).append(" comparison mode setting cleared, will inherit default setting!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "How ixtaro compares files during file transfer init."),c);

		// The enabled and disabled values are the strings "true" and "false", not booleans.
		final ArrayList<ASAttributeOption> transfer_resume_options = new ArrayList<ASAttributeOption>();
		transfer_resume_options.add(new ASAttributeOption("(default - defined by parent queue, volume or globally)", null));
		transfer_resume_options.add(new ASAttributeOption("enabled", "true"));
		transfer_resume_options.add(new ASAttributeOption("disabled", "false"));
		// A null choice removes the job-level "transfer_resume" setting; other choices set it to
		// the option's string.
		add(aw_transfer_resume = new ASAttributeWidget("Single file resume", "", new ASOptionsAttributeEditor(parent, "Set single file resume", transfer_resume_options, new ASOnEditAttribute() {
			public String onEdit(Object value) {
				if(!isEditing()) return null; // Only existing jobs are edited directly.
				final String selected_transfer_resume = value != null ? (String)value : null;
				if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Change single file resume to " + ASAttributeOption.getLabel(transfer_resume_options, selected_transfer_resume) + "?\n\nYou will need to restart eventual ongoing transfer in order to have setting take effect.", "Edit job " + getCode()) != JOptionPane.OK_OPTION) return "Cancelled by user";
				JSONObject evt_data = new JSONObject();
				evt_data.put("scope", "job");
				evt_data.put("ident", getID());
				evt_data.put("name", "transfer_resume");
				if(selected_transfer_resume != null)evt_data.put("value", new StringBuilder().append(selected_transfer_resume).toString());
				else evt_data.put("remove", true);
				final String message = ASCommon.getEventResponseMessage(ASCommon.eventPOST("setting", evt_data),true);
				if(message == null) SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{ 
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, selected_transfer_resume != null ? 
								new StringBuilder("Job ").append(getCode()).append(" single file resume is now ").append(ASAttributeOption.getLabel(transfer_resume_options, selected_transfer_resume)).append("!").toString():
									new StringBuilder("Job ").append(getCode()).append(" single file resume setting cleared, will inherit default setting!").toString());
						ignore_next_job_update = true;
					}
				});
				return message;
			} 
		}), "Allow ixtaro to resume transfer of individual files."),c);

		// Text holds one pattern per row; at submit or edit time the rows are joined with commas
		// and commas inside a row are escaped.
		add(p_include = ASGUI.createFormPanel(l_include = new ASLabel("File(s) to include in transfer (hover for description):"), true), c);
		ta_include = new ASTextArea();
        ASGUI.setComponentFont(ta_include, 1, 0, 1);
		sp_include = new ASScrollPane(ta_include);
		// Minimum and preferred heights are both 50 so the area keeps its size whatever the layout
		// does.
		sp_include.setMinimumSize(new Dimension(sp_include.getMinimumSize().width, 50));
		sp_include.setPreferredSize(new Dimension(sp_include.getPreferredSize().width, 50));
		sp_include.setToolTipText("To copy for example only Quicktime movies, ignoring other files: '*.mov'");
		add(ASGUI.createFormPanel(sp_include), c);
		// Existing jobs edit includes through a dialog opened by a click, not by typing in place.
		if(getID() != null) {
			ta_include.setEditable(false);
			ta_include.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					processEditAction(e.getSource());
				}
			});
        }
		// The tooltip sits on the label panel, while the scroll pane carries a shorter example
		// tooltip of its own.
		p_include.setToolTipText("<html>Files must match these names in order to be included in transfer, one entry per row, case insensitive. Examples:<br>"+
				"<br>filename; Include all files and directories named 'filename'."+
				"<br>*suffix; Include all files and directories ending with text 'suffix'."+
				"<br>prefix*; Include all files and directories beginning with text 'prefix'."+
				"<br>re('[a-d]'); Regular expression - include only files and directories that concists of the letters a to d (case sensitive)."+
				"<br>re('tmp','I'); Regular expression - include only files and directories that are named 'tmp' (case insensitive)."+
				"<br><br>Note: Escaped commas (\\,) are not allowed, reserved for separating rows.</html>");

		add(p_exclude = ASGUI.createFormPanel(l_exclude = new ASLabel("Files to exclude from transfers (hover for description):"), true), c);
		ta_exclude = new ASTextArea();
        ASGUI.setComponentFont(ta_exclude, 1, 0, 1);
		sp_exclude = new ASScrollPane(ta_exclude);
		sp_exclude.setMinimumSize(new Dimension(sp_exclude.getMinimumSize().width, 50));
		sp_exclude.setPreferredSize(new Dimension(sp_exclude.getPreferredSize().width, 50));
		sp_exclude.setToolTipText("To ignore all temp files: '*.tmp'");
		add(ASGUI.createFormPanel(sp_exclude), c);
		if(getID() != null) {
			ta_exclude.setEditable(false);
			ta_exclude.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					processEditAction(e.getSource());
				}
			});
        }
		p_exclude.setToolTipText("<html>Name of files that match any of these filters are excluded from transfer, one entry per row, case insensitive. Examples:<br>"+
				"<br>filename; Exclude all files and directories named 'filename'."+
				"<br>*suffix; Exclude all files and directories ending with text 'suffix'."+
				"<br>prefix*; Exclude all files and directories beginning with text 'prefix'."+
				"<br>re('[a-d]'); Regular expression - exclude all files and directories that concists of the letters a to d (case sensitive)."+
				"<br>re('tmp','I'); Regular expression - exclude all files and directories that are named 'tmp' (case insensitive)."+
				"<br>path/to/file; Exclude file or directory 'file' in sub directory 'path/to'. Path elements may contain wildcards."+
				"<br><br>Note: Escaped commas (\\,) are not allowed, reserved for separating rows.</html>");
		// Only non-standard roles creating a job get the silent option; in every other case
		// cb_no_email stays null.
		if(!ASCommon.standardRole() && getID() == null) add(ASGUI.createFormPanel("Silent(no emails):", cb_no_email = new ASCheckBox(), 50, true), c);

		// The notify field exists only when creating; buildEventData prefixes its text with "+"
		// unless silent is chosen.
		if(getID() == null) add(ASGUI.createFormPanel("Notify email:", tf_additional_email = new ASTextField(), Integer.MAX_VALUE, 20, true), c);
		
		if(!ASCommon.standardRole()) {
			// Job done actions are for non-standard roles only; the one action shown here is
			// "delete_excluded".
			add(ASGUI.createFormPanel(l_jda = new ASLabel("Job done actions:"), cb_jda_delete_excluded = new ASCheckBox("delete excluded"), true), c);
			cb_jda_delete_excluded.setToolTipText("Delete file/directory in receving end for excluded tasks. Useful for backup jobs were each task is a project folder.");
			// Only existing jobs send the checkbox change to the server at once; new jobs read it
			// in buildEventData.
			if(getID() != null) cb_jda_delete_excluded.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					processEditAction(e.getSource());
				}
			});
		}
		
		// Stays null for standard roles, and the split pane then gets a null left component.
		JPanel p_metadata_internal = null;
		if(!ASCommon.standardRole()) {
			p_metadata_internal = new ASPanel(new GridBagLayout());
			p_metadata_internal.setToolTipText("Supplied to hooks running on server, or if client party is an internal user (Admin or Employee). Never provided to user side hooks/visible in job views.");
			GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
			c2.gridwidth = GridBagConstraints.REMAINDER;
			c2.weightx = 100;
			p_metadata_internal.add(ASGUI.createFormPanel(l_metadata_internal = new ASLabel("Internal metadata, JSON format:"), true), c2);
			ta_metadata_internal = new ASTextArea();
			ta_metadata_internal.setLineWrap(true);
 			ASGUI.setComponentFont(ta_metadata_internal, 1, 0, 1);
			// Never editable by typing: the text comes from updateJobEditPanel, and for existing
			// jobs a click opens a JSON dialog.
			ta_metadata_internal.setEditable(false);
			sp_metadata_internal= new ASScrollPane(ta_metadata_internal);
			sp_metadata_internal.setMinimumSize(new Dimension(sp_metadata_internal.getMinimumSize().width, 75));
			sp_metadata_internal.setPreferredSize(new Dimension(sp_metadata_internal.getPreferredSize().width, 75));
			c2.weighty = 100;
			c2.gridheight = GridBagConstraints.REMAINDER;
			p_metadata_internal.add(sp_metadata_internal, c2);
			if(getID() != null) ta_metadata_internal.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					processEditAction(e.getSource());
				}
			});
		}

		// Shown to all roles; its label reads "External metadata" for non-standard roles and just
		// "Metadata" otherwise.
		JPanel p_metadata_external = new ASPanel(new GridBagLayout());
		p_metadata_external.setToolTipText("Supplied to all hooks, has precedance over internal metadata.");
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.weightx = 100;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_metadata_external.add(ASGUI.createFormPanel(l_metadata_external = new ASLabel((!ASCommon.standardRole() ? "External metadata" : "Metadata") + ", JSON format:"), true), c2);
		ta_metadata_external = new ASTextArea();
		ta_metadata_external.setLineWrap(true);
		ASGUI.setComponentFont(ta_metadata_external, 1, 0, 1);
		ta_metadata_external.setEditable(false);
		sp_metadata_external= new ASScrollPane(ta_metadata_external);
		sp_metadata_external.setMinimumSize(new Dimension(sp_metadata_external.getMinimumSize().width, 75));
		sp_metadata_external.setPreferredSize(new Dimension(sp_metadata_external.getPreferredSize().width, 75));
		c2.weighty = 100;
		c2.gridheight = GridBagConstraints.REMAINDER;
		p_metadata_external.add(sp_metadata_external, c2);
		if(getID() != null) ta_metadata_external.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				processEditAction(e.getSource());
			}
		});
		
		// The thin divider and absent border make the two metadata panels look like one row.
		add(ASGUI.createFormPanel(sp_metadata = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, p_metadata_internal, p_metadata_external)), c);
		sp_metadata.setBorder(null);
		sp_metadata.setDividerSize(2);
		// A proportional divider location depends on the pane's current size, so it is set after
		// the current event, once layout has had a chance to size the pane.
		SwingUtilities.invokeLater(new Runnable() {

			public void run()
			{
				sp_metadata.setDividerLocation(0.5d);
				sp_metadata.setResizeWeight(0.5d);
			}
		});

		// Existing jobs show their id read-only; new jobs in a development build get a test
		// checkbox instead.
		if(getID() != null) {
			ASTextField tf_id = new ASTextField(getID());
			tf_id.setEditable(false);
			add(ASGUI.createFormPanel("ID", tf_id), c);
		}else if(ASCommon.isDEV()) {
			add(ASGUI.createFormPanel("Test submit, return JSON instead:", cb_test = new ASCheckBox(), 50, 20, true), c);
		}

		// The empty last row takes all spare vertical space, keeping the form packed at the top.
		c.weighty = 1000;
		add(new ASLabel(), c);
		
		// Fills the widgets from the held job; passing a null job and -1 keeps both the held job
		// and rev as they are.
		if(update) updateJobEditPanel(null, -1);
	}
	

	/**
	 * Returns the underlined title with the restore button on the right and assigns b_revert as a
	 * side effect.
	 */
	private ASPanel createHeaderPanel(String title) {
		GridBagConstraints c2 = new GridBagConstraints();
		ASPanel p = new ASPanel(new GridBagLayout());
        c2.gridheight = GridBagConstraints.REMAINDER;
        p.add(new ASLabel("<html><u>"+title+"</u></html>"), c2);
		c2.weightx = 100;
		p.add(new ASLabel(""), c2);
		// The button is added to this panel's listeners, and actionPerformed maps it to
		// restoreDefaults with an empty code.
		b_revert = new ASButton("Restore defaults", ASGUI.getMatIcon("replay",ASGUI.COLOR_LINK));
        b_revert.setTransparentBackground(true);
        b_revert.setForeground(ASGUI.COLOR_LINK);
        b_revert.addActionListener(this);
        b_revert.setToolTipText("Restore default settings");
        c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 1;
		p.add(b_revert, c2);
		
		return p;
	}

	/**
	 * Only affects later output browsing; the output already chosen and its text are left as they
	 * are.
	 */
	public void setLocalComputeSubmit(boolean local_compute_submit) {
		this.local_compute_submit = local_compute_submit;
	}

	/**
	 * Shows the parameters in the text area. When creating, only "arguments" and, if present,
	 * "script_arguments" are shown, e.g. {"arguments":"-x","threads":4} is shown as
	 * {"arguments":"-x"}.
	 */
	public void computeParametersUpdated() {
		JSONObject compute_parameters = this.compute_parameters;
	       // When creating a job, only show the arguments.
        if(getID() == null){
        	compute_parameters = new JSONObject();
        	compute_parameters.put("arguments", this.compute_parameters.get("arguments"));
        	if(this.compute_parameters.containsKey("script_arguments"))
        	compute_parameters.put("script_arguments", this.compute_parameters.get("script_arguments"));
        }
		// Appending a JSONObject uses its JSON text, so the area shows valid JSON.
		String s_parameters = new StringBuilder().append(compute_parameters).toString();
		// The text is replaced only when it differs, so a refresh with unchanged parameters leaves
		// the area untouched.
		if(!ta_compute_parameters.getText().equals(s_parameters)) ta_compute_parameters.setText(s_parameters);			
	}

	/**
	 * Parses the filter text back into the RAM buttons and site checkboxes, e.g.
	 * "ram:>64G,site:dupp" selects the 64 GB button and the box labelled dupp. It only ever
	 * selects site boxes and never clears any.
	 */
	private void updateComputeFilterInputs(){
		ASCommon.debug("ASJobEditPanel::updateComputeFilterInputs()");
		try{
			// Each comma-separated part is lowercased before matching, so "RAM:>64G" and
			// "ram:>64g" give the same result.
			String[] parts = ta_compute_filters.getText().split(",");
			boolean has_ram_constraint = false;
			for(String raw_part : parts){
				String part = raw_part.toLowerCase();
				// Mem: ram:64G
				if(-1 < part.indexOf("ram:")){
					has_ram_constraint = true;
					// The value is the text after the first colon, e.g. ">128g"; the size checks
					// run from 32g up, and none of the larger sizes contains an earlier one.
					final String value = part.split(":")[1];
					if(-1 < value.toLowerCase().indexOf("32g")) rb_filter_ram_above_32gb.setSelected(true);
					else if(-1 < value.toLowerCase().indexOf("64g")) rb_filter_ram_above_64gb.setSelected(true);
					else if(-1 < value.toLowerCase().indexOf("128g")) rb_filter_ram_above_128gb.setSelected(true);
					else if(-1 < value.toLowerCase().indexOf("256g")) rb_filter_ram_above_256gb.setSelected(true);
					else if(-1 < value.toLowerCase().indexOf("512g")) rb_filter_ram_above_512gb.setSelected(true);
					else if(-1 < value.toLowerCase().indexOf("1tb")) rb_filter_ram_above_1tb.setSelected(true);
				}else if(-1 < part.indexOf("site:") && cb_sites != null){
					// This part is handled only when site checkboxes exist; with cb_sites null,
					// site parts are ignored.
					has_ram_constraint = true;
					final String value = part.split(":")[1];
					// Site names are separated by '+', matching the "site:a+b" form that
					// actionPerformed writes.
					String[] site_parts = value.split("\\+");
					for(String site : site_parts){
						for(ASCheckBox element : cb_sites){
							// Compares without regard to case and stops at the first box that
							// matches each name.
							if(site.equalsIgnoreCase(element.getText().toLowerCase())){
								element.setSelected(true);
								break;
							}
						}
					}
				}
			}
			// Falls back to "No RAM limit" when no matching part was found, keeping exactly one
			// RAM button selected.
			if(!has_ram_constraint) rb_filter_ram_none.setSelected(true);
		}catch (Exception e){
			// Malformed parts, e.g. "ram:" with nothing after the colon, make split return one
			// element and throw an index error that is only logged, leaving the buttons
			// part-updated.
			ASCommon.warning(e);
		}
	}
	
	/**
	 * Turns a flat map into NAME=VALUE lines, e.g. {"A":"1"} gives "A=1"; since a json-simple
	 * JSONObject is a HashMap, the line order is not the insertion order.
	 */
	private String strEnvs(JSONObject envs) {
		String result = "";
        Iterator<String> iterator = envs.keySet().iterator();  
        while (iterator.hasNext()) {  
           String key = iterator.next();
           result += (result.length()>0 ? "\n" : "") + key + "=" + envs.get(key);
        } 
        return result;
	}
	/**
	 * Parses NAME=VALUE lines back into a map, trimming both sides at the first '='. Lines with no
	 * '=', a leading '=' or nothing after it are skipped, e.g. " PATH = /bin " gives PATH→"/bin"
	 * while "X=" is dropped.
	 */
	private JSONObject toEnvs(String envs_raw) throws Exception{
		JSONObject result = new JSONObject();
        for(String s : envs_raw.split("\n")) {
        	// Only the first '=' splits the line, so a value such as "a=b=c" keeps "b=c".
        	int idx = s.indexOf("=");
        	if(idx < 1 || idx >= s.length()-1) continue;
        	String name= s.substring(0, idx);
        	String value= s.substring(idx+1);
        	// A duplicate name on a later line replaces the earlier value.
        	result.put(name.trim(), value.trim());
        }
        return result;
	}
	/**
	 * Builds the per-platform map from the four areas, leaving out any platform whose area is
	 * empty; it needs compute mode, since the areas exist only then.
	 */
	public JSONObject getEnvs() throws Exception {
		JSONObject result = new JSONObject();
        if(ta_envs_common.getText().length()>0)result.put("common",toEnvs(ta_envs_common.getText()));
        if(ta_envs_windows.getText().length()>0)result.put("windows", toEnvs(ta_envs_windows.getText()));
        if(ta_envs_mac.getText().length()>0)result.put("mac",toEnvs(ta_envs_mac.getText()));
        if(ta_envs_linux.getText().length()>0)result.put("linux",toEnvs(ta_envs_linux.getText()));
		return result;
	}
	
	/**
	 * Accepts three shapes: null clears all four areas; a map with any platform key fills each
	 * area from its key; any other map is treated as a flat common map.
	 */
	private void envsUpdated() {
		if(envs == null) {
			ta_envs_common.setText("");
	        ta_envs_windows.setText("");
	        ta_envs_mac.setText("");
	        ta_envs_linux.setText("");
		}else if(envs.containsKey("common") || envs.containsKey("windows") || envs.containsKey("mac") || envs.containsKey("linux")) {
			// A missing platform key falls back to an empty map, so its area is cleared rather
			// than keeping old text.
			ta_envs_common.setText(strEnvs(ASUtil.jsonGetJSON(envs,"common", new JSONObject())));
			ta_envs_windows.setText(strEnvs(ASUtil.jsonGetJSON(envs,"windows", new JSONObject())));
			ta_envs_mac.setText(strEnvs(ASUtil.jsonGetJSON(envs,"mac", new JSONObject())));
			ta_envs_linux.setText(strEnvs(ASUtil.jsonGetJSON(envs,"linux", new JSONObject())));
		}else {
			// Flat maps go into the common area only, and the three platform areas keep whatever
			// they held.
			ta_envs_common.setText(strEnvs(envs));
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Events raised while updateJobEditPanel is copying job state into the widgets are not
		// user actions, so they are dropped here.
		if(is_updating_from_job)return;
		if(e.getSource() == b_revert){
			restoreDefaults("");
		}else if(e.getSource() == b_compute_browse_input){
			browseInput(true);
		}else if(e.getSource() == b_compute_browse_output){
			if(local_compute_submit) browseOutput(true);
			else browseOutput(false);
		}else if(e.getSource() == rb_filter_ram_none || e.getSource() == rb_filter_ram_above_32gb || e.getSource() == rb_filter_ram_above_64gb || e.getSource() == rb_filter_ram_above_128gb
				 || e.getSource() == rb_filter_ram_above_256gb || e.getSource() == rb_filter_ram_above_512gb || e.getSource() == rb_filter_ram_above_1tb) {
			// Rebuilds the filters: every part containing "ram:" is dropped, the rest are kept
			// lowercased, and the chosen limit is appended.
			String[] parts = ta_compute_filters.getText().split(",");
			ArrayList<String> result = new ArrayList<String>();
			for(String raw_part : parts){
				String part = raw_part.toLowerCase();
				if(part.indexOf("ram:") == -1)result.add(part);
			}
			// -1 stands for no limit and adds no part; 1 TB is written as 1024 GB.
			int mem = -1;
			if(rb_filter_ram_above_32gb.isSelected()) mem = 32;
			else if(rb_filter_ram_above_64gb.isSelected()) mem = 64;
			else if(rb_filter_ram_above_128gb.isSelected()) mem = 128;
			else if(rb_filter_ram_above_256gb.isSelected()) mem = 256;
			else if(rb_filter_ram_above_512gb.isSelected()) mem = 512;
			else if(rb_filter_ram_above_1tb.isSelected()) mem = 1024;
			// With a 128 GB choice, "site:dupp,ram:>32G" becomes "site:dupp,ram:>128G"; from empty
			// text the split gives one empty part, and the join below still yields just
			// "ram:>128G".
			if(-1 < mem)result.add(new StringBuilder("ram:>").append(mem).append("G").toString());
			String s = "";
			for(String element : result) {
				s += (s.length() > 0 ? "," : "") + element;
			}
			// Rewriting the text does not fire the listeners of the RAM buttons, so this does not
			// loop back into actionPerformed.
			ta_compute_filters.setText(s);
			// Keeps the next job refresh from replacing this text and re-deriving the buttons from
			// it.
			ignore_filter_update = true;
			// Existing jobs send the new filter string at once, passing it in so no input dialog
			// is shown.
			if(getID() != null) processEditAction(ta_compute_filters, s);
		}else if(cb_sites != null) {
			// Any other source is looked up among the site checkboxes; the matching box triggers a
			// rebuild of the "site:" part from every selected box.
			for(int idx = 0;idx < cb_sites.size();idx++) {
				if(e.getSource() == cb_sites.get(idx)) {
					String[] parts = ta_compute_filters.getText().split(",");
					ArrayList<String> result = new ArrayList<String>();
					for(String raw_part : parts){
						String part = raw_part.toLowerCase();
						if(part.indexOf("site:") == -1)result.add(part);
					}
					// Selected labels are joined with '+', e.g. dupp and sthlm give
					// "site:dupp+sthlm"; with none selected, no site part is written.
					String sites = "";
					for(ASCheckBox element : cb_sites) {
						if(element.isSelected()) sites += (sites.length()>0?"+":"") + element.getText();
					}
					if(sites.length() > 0)result.add(new StringBuilder("site:").append(sites).toString());
					String s = "";
					for(String element : result) {
						s += (s.length() > 0 ? "," : "") + element;
					}
					ta_compute_filters.setText(s);
					ignore_filter_update = true;
					if(getID() != null) processEditAction(ta_compute_filters, s);
				}
			}
		}
	}

	/**
	 * Null when the queue row was not built or the null default option is selected, in which case
	 * buildEventData sends no queue.
	 */
	public String getQueue() {
		return aw_queue != null ? (String)aw_queue.getValue() : null;
	}
	/**
	 * The usual entry from clicks on read-only fields: no pre-entered value, so the branches that
	 * accept one ask through a dialog.
	 */
	private void processEditAction(Object source) {
		processEditAction(source, null);
	}
	/**
	 * Each branch edits one existing job field. It asks for a value, where null means cancel,
	 * hands the request to the field label's execute, and checks the response on the event thread.
	 * On success it shows a notification and sets ignore_next_job_update.
	 */
	private void processEditAction(final Object source, String pre_entered_value) {
		ASCommon.debug("ASJobEditPanel::processEditAction("+source+","+pre_entered_value+")");
		// Also guards the separate ActionListener of the done-actions checkbox, whose state
		// changes during updates.
		if(is_updating_from_job)return;
		if(source == ta_compute_parameters){

			// Update with JSON contents
			final String s_parameters = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter job parameters JSON:", ta_compute_parameters.getText(), true);
			// The JSON is parsed inside the runnable, so a parse error is reported from there and
			// no request is sent.
			if(s_parameters != null) l_compute_parameters.execute(new Runnable() {
				public void run(){
					JSONObject evt_data = new JSONObject();
					JSONParser p = new JSONParser();
					try {
						evt_data.put("parameters", p.parse(s_parameters));
						// Sends the parsed object under "parameters" to the compute edit endpoint,
						// keyed by the held job's id.
						final JSONObject response = ASCommon.eventPUT("job/edit/compute", evt_data, job.id);
						SwingUtilities.invokeLater(new Runnable() {
							public void run(){
								ASCommon.debug("Job set parameters response: " + response.toString());
								if(ASGUI.checkResponse(response, "Could not set job parameters!", "Edit job")){
									ignore_next_job_update = true;
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" parameters are now: ").append(s_parameters).append("!").toString());
								}
							}
						});
					} catch (ParseException e1) {
						ASCommon.warning(e1);
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), new StringBuilder("JSON has wrong format! Details: ").append(e1).toString(), "Edit job parameters", JOptionPane.WARNING_MESSAGE);
					}
				}
			});

		}else if(source == ta_compute_deps){

			// The dialog's raw text is sent unchanged as "dependencies", while updateJobEditPanel
			// reads that key back as a list of strings joined with newlines.
			final String filters = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter job dependencies:", ta_compute_deps.getText(), true);
			if(filters != null) l_compute_deps.execute(new Runnable() {
				public void run(){
					JSONObject evt_data = new JSONObject();
					evt_data.put("dependencies", filters);
					final JSONObject response = ASCommon.eventPUT("job/edit/compute", evt_data, getID());
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							ASCommon.debug("Job set dependencies response: " + response.toString());
							if(ASGUI.checkResponse(response, "Could not set job dependencies!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" dependencies are now: ").append(filters).append("!").toString());
								ignore_next_job_update = true;
							}
						}
					});
				}
			});

		}else if(source == ta_compute_filters){

			// A pre-entered value comes from the RAM buttons or site checkboxes and skips the
			// dialog.
			final String filters = pre_entered_value == null ? 
			ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter job filters:", ta_compute_filters.getText(), true) : pre_entered_value;
			if(filters != null) l_compute_filters.execute(new Runnable() {
				public void run(){
					JSONObject evt_data = new JSONObject();
					evt_data.put("filters", filters);
					final JSONObject response = ASCommon.eventPUT("job/edit/compute", evt_data, getID());
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							ASCommon.debug("Job set filters response: " + response.toString());
							if(ASGUI.checkResponse(response, "Could not set job filters!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" filters are now: ").append(filters).append("!").toString());
								ignore_next_job_update = true;
							}
						}
					});
				}
			});

		}
		else if(source == ta_envs_common || source == ta_envs_windows || source == ta_envs_mac || source == ta_envs_linux){
			// Manual input
			String envs_value = "";
			// The branch picks the matching area's text as the dialog default and the matching
			// label to run the request.
			ASLabel target_label = null;
			if (source == ta_envs_common) {
				envs_value = ta_envs_common.getText();
				target_label = l_envs_common;
			} else if (source == ta_envs_windows) {
				envs_value = ta_envs_windows.getText();
				target_label = l_envs_windows;
			} else if (source == ta_envs_mac) {
				envs_value = ta_envs_mac.getText();
				target_label = l_envs_mac;
			} else if (source == ta_envs_linux) {
				envs_value = ta_envs_linux.getText();
				target_label = l_envs_linux;
			}
			// As with filters, a pre-entered value skips the dialog.
			final String envs_input = pre_entered_value == null ? 
					ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter environment variables (NAME=VALUE, one item per row):", envs_value, true) : pre_entered_value;
					// The text is parsed on the calling thread, so toEnvs failures land in the
					// catch below before anything is sent.
					if (envs_input != null)
					try {
						final	JSONObject sub_envs = toEnvs(envs_input);
						target_label.execute(new Runnable() {
							public void run() {
								JSONObject evt_data = new JSONObject();
								// Only the edited platform's key is replaced in the shared envs
								// object, which is changed before the server answers.
								if (source == ta_envs_common) {
									envs.put("common",sub_envs);
								} else if (source == ta_envs_windows) {
									envs.put("windows",sub_envs);
								} else if (source == ta_envs_mac) {
									envs.put("mac",sub_envs);
								} else if (source == ta_envs_linux) {
									envs.put("linux",sub_envs);
								}
			
								// The complete envs object goes out, so the other platforms are
								// resent with their current values.
								evt_data.put("envs", envs);
								final JSONObject response = ASCommon.eventPUT("job/edit/compute", evt_data, getID());
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										ASCommon.debug("Job set envs response: " + response.toString());
										if (ASGUI.checkResponse(response, "Could not set job envs!", "Edit job")) {
											envsUpdated();
											ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Successfully updated ").append(job.code)
													.append(" environment variables!").toString());
											ignore_next_job_update = true;
										}
									}
								});
							}
						});
					} catch (Exception e) {
						ASCommon.warning(e);
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), new StringBuilder("Could not parse and set environment variables! Details: ").append(e).toString());
					}
		}
		else if(source == ta_metadata_internal) {
			// Update with JSON contents
			JSONObject internal_metadata = ASOptionPane.showJSONInputDialog(ASWindow.getWindow(), "Enter internal metadata (JSON format, \" encapsulates strings):",  ta_metadata_internal.getText());
			// The dialog returns a parsed JSONObject or null on cancel; the request body is
			// {"metadata": {"internal": ...}}.
			if(internal_metadata != null) l_metadata_internal.execute(new Runnable() {
				public void run(){
					JSONObject payload = new JSONObject();
					JSONObject metadata = new JSONObject();
					metadata.put("internal", internal_metadata);
					payload.put("metadata", metadata);
					final JSONObject response = ASCommon.eventPUT("job/edit", payload , getID());
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							ASCommon.debug("Job set internal metadata response: " + response.toString());
							if(ASGUI.checkResponse(response, "Could not set job internal metadata!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" metadata are internal now: ").append(metadata).append("!").toString());
								ignore_next_job_update = true;
							}
						}
					});
				}
			});
		}
		else if(source == ta_metadata_external) {
			// Update with JSON contents
			JSONObject external_metadata = ASOptionPane.showJSONInputDialog(ASWindow.getWindow(), "Enter external metadata (JSON format, \" encapsulates strings):",  ta_metadata_external.getText());
			// Sent the same way as internal metadata, under the "external" key.
			if(external_metadata != null) l_metadata_external.execute(new Runnable() {
				public void run(){
					JSONObject payload = new JSONObject();
					JSONObject metadata = new JSONObject();
					metadata.put("external", external_metadata);
					payload.put("metadata", metadata);
					final JSONObject response = ASCommon.eventPUT("job/edit", payload , getID());
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							ASCommon.debug("Job set external metadata response: " + response.toString());
							if(ASGUI.checkResponse(response, "Could not set job external metadata!", "Edit job")){
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" external metadata are now: ").append(metadata).append("!").toString());
								ignore_next_job_update = true;
							}
						}
					});
				}
			});
		}else if(source == ta_include){
			// The validator rejects any input containing a double quote and keeps the dialog open.
			final String s = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter files to include, one entry per row. Wildcards (*) supported and regular expressions (\"re('regexp')\"):", ta_include.getText(), true,
					new ASCInputValidator(){
				public boolean validate(JDialog parent, String input){
					if(-1 < input.indexOf('"')){
						ASOptionPane.showMessageDialog(parent, "Edit job", "Include cannot contain double quotes (\")!", JOptionPane.WARNING_MESSAGE);
						return false;
					}
					return true;	
		        }
			});
			if(s != null){
				String[] parts = s.split("\n");
				String value = "";
				// Rows become a comma-joined value with inner commas escaped, e.g. "a,b" and
				// "*.tmp" give "a\,b,*.tmp", the same format buildEventData writes.
				for(String part : parts) value += (value.length() > 0 ? "," : "") + part.replace(",", "\\,");
				final String value_ = value;
				l_include.execute(new Runnable() {
					public void run(){
						JSONObject evt_data = new JSONObject();
						evt_data.put("ident",getID());
						evt_data.put("scope","job");
						evt_data.put("name","transfer_include");
						evt_data.put("value",value_);
						// Stored as the job-scoped "transfer_include" setting through a POST, not
						// through the job edit endpoint.
						final JSONObject response = ASCommon.eventPOST("setting", evt_data, getID());
						SwingUtilities.invokeLater(new Runnable() {
							public void run(){
								if(ASGUI.checkResponse(response, "Could not set job includes!", "Edit job")){
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" includes were set to: ").append(value_).append("!").toString());
									ignore_next_job_update = true;
								}
							}
						});
					}
				});
			}
		}else if(source == ta_exclude){

			final String s = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Enter files to exclude,  one entry per row. Wildcards (*) supported and regular expressions (\"re('regexp')\"):", ta_exclude.getText(), true,
					new ASCInputValidator(){
				public boolean validate(JDialog parent, String input){
					if(-1 < input.indexOf('"')){
						ASOptionPane.showMessageDialog(parent, "Edit job", "Exclude cannot contain double quotes (\")!", JOptionPane.WARNING_MESSAGE);
						return false;
					}
					return true;	
		        }
			});
			if(s != null){
				String[] parts = s.split("\n");
				String value = "";
				// Encoded the same way as includes, and stored as "transfer_exclude".
				for(String part : parts) value += (value.length() > 0 ? "," : "") + part.replace(",", "\\,");
				final String value_ = value;
				l_exclude.execute(new Runnable() {
					public void run(){
						JSONObject evt_data = new JSONObject();
						evt_data.put("ident",getID());
						evt_data.put("scope","job");
						evt_data.put("name","transfer_exclude");
						evt_data.put("value",value_);
						final JSONObject response = ASCommon.eventPOST("setting", evt_data, getID());
						SwingUtilities.invokeLater(new Runnable() {
							public void run(){
								if(ASGUI.checkResponse(response, "Could not set job excludes!", "Edit job")){
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" excludes were set to: ").append(value_).append("!").toString());
									ignore_next_job_update = true;
								}
							}
						});
					}
				});
			}
		}else if(source == cb_jda_delete_excluded){
			// The checkbox state is read now, on the calling thread, so later clicks do not change
			// the value sent.
			final boolean jda_delete_excluded = cb_jda_delete_excluded.isSelected(); 
			l_jda.execute(new Runnable() {
				public void run(){
					JSONObject d = new JSONObject();
					d.put("scope", "job");
					d.put("ident", job.id);
					d.put("name", "job_done_actions");
					// Checked sends "delete_excluded" as the setting value; unchecked removes the
					// job-level setting instead.
					if(jda_delete_excluded){
						d.put("value", jda_delete_excluded ? "delete_excluded" : "");
						final JSONObject response = ASCommon.eventPOST("setting", d);
						ASCommon.debug("Job set job done actions response: " + response.toString());
						SwingUtilities.invokeLater(new Runnable() {
							public void run(){
								if(ASGUI.checkResponse(response, "Could not change job done actions!", "Edit job")){
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job done actions changed to: ").append(jda_delete_excluded ? "delete_excluded" : "(none)").toString());
									ignore_next_job_update = true;
								}
							}
						});
					}else{
						d.put("remove", true);
						final JSONObject response = ASCommon.eventPOST("setting", d, getID());
						ASCommon.debug("Job clear job done actions setting response: " + response.toString());
						SwingUtilities.invokeLater(new Runnable() {
							public void run(){
								if(ASGUI.checkResponse(response, "Could not clear mode setting!", "Edit job")){
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job done actions changed to: ").append(jda_delete_excluded ? "delete_excluded" : "(none)").toString());
									ignore_next_job_update = true;
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Null for a job that has not been submitted yet; many branches use this to choose between
	 * create and edit behaviour.
	 */
	private String getID(){
		return job.id;
	}
	private String getCode(){
		return job.code;
	}

	/**
	 * True exactly when the held job has an id.
	 */
	private boolean isEditing(){
		if(getID()!=null) return true;
		else return false;
	}
	/**
	 * Lets the user pick one input file; only confirmed choices change anything. The local chooser
	 * starts from the path remembered for this workspace, user and engine, then the field text,
	 * then the user's home directory.
	 */
	private void browseInput(boolean local)
	{
		String prev_browsed_input_location = tf_compute_input.getText();
		ASFileChooserDialog fc;
		// actionPerformed always calls this with true, so the local file chooser is what the
		// browse button opens.
		if(local){
			String s = ASCommon.getWorkspace().getSetting("path-compute-input-"+ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + engine_name_getter.get());
			if(s != null && s.length() > 0) prev_browsed_input_location = s;
			if(prev_browsed_input_location == null || prev_browsed_input_location.length() == 0)prev_browsed_input_location = System.getProperty("user.home");
			fc = new ASFileChooserDialog(this.parent, new File(prev_browsed_input_location));
		}else{
			// Empty text is turned into null so the remote chooser starts from a blank ASFile.
			if(prev_browsed_input_location == null || prev_browsed_input_location.length() == 0)prev_browsed_input_location = null;
			fc = new ASFileChooserDialog(this.parent, prev_browsed_input_location !=null ? ASFile.parse(prev_browsed_input_location) : new ASFile(), true);
		}
		fc.setDialogTitle("Choose input file:");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setApproveButtonText("Choose");
		int returnVal = fc.showOpenDialog();
		// Any result other than approve, such as cancel or close, leaves the field and the
		// settings unchanged.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			if(local){
				tf_compute_input.setText(fc.getSelectedFile().getAbsolutePath());
				ASCommon.getWorkspace().setSetting("path-compute-input-"+ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + engine_name_getter.get(), fc.getSelectedFile().getAbsolutePath());
			}else tf_compute_input.setText(fc.getSelectedPath().toStringHR());
			
			// Only existing jobs send the new input path at once; new jobs keep it in the field.
			if(getID()!=null) l_compute_input.execute(new Runnable() {
				public void run(){
					JSONObject evt_data = new JSONObject();
					JSONParser p = new JSONParser();
					try {
						evt_data.put("input", tf_compute_input.getText());
						final JSONObject response = ASCommon.eventPUT("job/edit/compute", evt_data, job.id);
						SwingUtilities.invokeLater(new Runnable() {
							public void run(){
								ASCommon.debug("Job set input path response: " + response.toString());
								if(ASGUI.checkResponse(response, "Could not set job input path!", "Edit job")){
									ignore_next_job_update = true;
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" input path are now: ").append(tf_compute_input.getText()).append("!").toString());
								}
							}
						});
					} catch (Exception e1) {
						ASCommon.warning(e1);
						ASOptionPane.showMessageDialog(ASWindow.getWindow(), new StringBuilder("JSON has wrong format! Details: ").append(e1).toString(), "Edit job input", JOptionPane.WARNING_MESSAGE);
					}
				}
			});
		}
	}
	/**
	 * Picks an output directory. The local path is remembered per workspace, user and engine, as
	 * in browseInput, and f_output is set on every confirmed choice.
	 */
	private void browseOutput(boolean local)
	{
		String prev_browsed_output_location = tf_compute_output.getText();
		ASFileChooserDialog fc;
		// The local branch is chosen when local_compute_submit is true, as passed by
		// actionPerformed.
		if(local){
			String s = ASCommon.getWorkspace().getSetting("path-compute-output-"+ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + engine_name_getter.get());
			if(s != null && s.length() > 0) prev_browsed_output_location = s;
			if(prev_browsed_output_location == null || prev_browsed_output_location.length() == 0)prev_browsed_output_location = System.getProperty("user.home");
			fc = new ASFileChooserDialog(this.parent, new File(prev_browsed_output_location));
			fc.setDialogTitle("Choose directory where files should be rendered:");
		}else{
			if(prev_browsed_output_location == null || prev_browsed_output_location.length() == 0)prev_browsed_output_location = null;
			new ASFile();
			fc = new ASFileChooserDialog(this.parent, prev_browsed_output_location !=null ? ASFile.parse(prev_browsed_output_location) : new ASFile(), false);
		}
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setApproveButtonText("Choose");
		int returnVal = fc.showOpenDialog();
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			if(local){
				// A local choice wraps the absolute path in a new ASFile, while a remote choice
				// uses the chooser's ASFile as is.
				this.f_output = new ASFile(2, 1);
				this.f_output.path_abs = fc.getSelectedFile().getAbsolutePath();
				tf_compute_output.setText(fc.getSelectedFile().getAbsolutePath());
				ASCommon.getWorkspace().setSetting("path-compute-output-"+ASCommon.getSettingKeyWorkspaceAndUsername() + "-" + engine_name_getter.get(), fc.getSelectedFile().getAbsolutePath());
			}else{
				this.f_output = fc.getSelectedPath();
				tf_compute_output.setText(this.f_output.toStringHR(false));
			}
			
			
			// Existing jobs send the field text, the shown form of the path, as "output".
			if(getID()!=null) l_compute_output.execute(new Runnable() {
				public void run(){
					JSONObject evt_data = new JSONObject();
					evt_data.put("output", tf_compute_output.getText());
					final JSONObject response = ASCommon.eventPUT("job/edit/compute", evt_data, job.id);
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							ASCommon.debug("Job set output path response: " + response.toString());
							if(ASGUI.checkResponse(response, "Could not set job output path!", "Edit job")){
								ignore_next_job_update = true;
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, new StringBuilder("Job ").append(job.code).append(" output path are now: ").append(tf_compute_output.getText()).append("!").toString());
							}
						}
					});
				}
			});
		}
	}
	/**
	 * Counts widgets that differ from the defaults set by restoreDefaults; absent widgets are
	 * skipped, e.g. a description plus a 5 MB/s limit gives 2.
	 */
	public int getOverriddenSettingsCount(boolean ignore_code_queue)
	{
		int result = 0;
		// The name counts only for transfer jobs, and together with the queue it can be left out
		// through ignore_code_queue.
		if(!ignore_code_queue && !is_compute && aw_code != null && aw_code.getValueAsString().length() > 0) result++;
		if(aw_description != null && aw_description.getValueAsString().length() > 0) result++;
		if(!ignore_code_queue && aw_queue != null && aw_queue.getValue() != null) result++;
		if(aw_speedlimit != null && aw_speedlimit.getValueAsDouble() != -1.0) result++;
		if(cb_paused != null && cb_paused.isSelected()) result++;
		if(cb_force_client_as_party != null && cb_force_client_as_party.isSelected()) result++;
		// Bucket size is counted only for transfer jobs, whose default is 0; compute jobs default
		// to 1, so they are skipped here.
		if(aw_bucketsize != null && !is_compute && aw_bucketsize.getValueAsInt() != 0) result++;
		if(aw_repeat != null && aw_repeat.getValue() != null) result++;		
		if(aw_transfer_encryption != null && aw_transfer_encryption.getValue() != null) result++;
		if(aw_transfer_mode != null && aw_transfer_mode.getValue() != null) result++;
		if(aw_transfer_comparison != null && aw_transfer_comparison.getValue() != null) result++;
		if(aw_transfer_resume != null && aw_transfer_resume.getValue() != null) result++;
		if(ta_include != null && ta_include.getText().length() > 0) result++;
		if(ta_exclude != null && ta_exclude.getText().length() > 0) result++;
		if(cb_jda_delete_excluded != null && cb_jda_delete_excluded.isSelected()) result++;
		if(cb_no_email != null && cb_no_email.isSelected()) result++;
		if(tf_additional_email != null && tf_additional_email.getText().length() > 0) result++;
		if(ta_metadata_internal != null && ta_metadata_internal.getText().length() > 0) result++;
		if(ta_metadata_external != null && ta_metadata_external.getText().length() > 0) result++;
		if(cb_test != null && cb_test.isSelected()) result++;
		ASCommon.debug("getOverriddenSettingsCount("+ignore_code_queue+"): "+result);
		return result;
	}

	/**
	 * Resets every existing widget to its default, sets the name to code, and then calls
	 * updateJobEditPanel(null, -1), which copies the held job's values on top.
	 */
	public void restoreDefaults(String code)
	{
		ASCommon.debug("ASJobEditPanel::restoreDefaults()");
		
		// Clearing the filters also resets the derived RAM and site choices, which are not
		// reparsed here.
		if(ta_compute_filters != null) {
			ta_compute_filters.setText("");
			rb_filter_ram_none.setSelected(true);
			if(cb_sites != null) for(ASCheckBox element : cb_sites) element.setSelected(false);
		}
		if(ta_envs_common != null) {
			ta_envs_common.setText("");
		}
		if(ta_envs_windows != null) {
			ta_envs_windows.setText("");
		}
		if(ta_envs_mac != null) {
			ta_envs_mac.setText("");
		}
		if(ta_envs_linux != null) {
			ta_envs_linux.setText("");
		}
		if(aw_code != null) aw_code.setValue(code);
		if(aw_description != null) aw_description.setValue("");
		if(aw_queue != null) aw_queue.setValue(null);
		if(aw_speedlimit != null) aw_speedlimit.setValue(-1.0);
		if(cb_paused != null) cb_paused.setSelected(false);
		if(cb_test != null) cb_test.setSelected(false);
		if(aw_bucketsize != null) aw_bucketsize.setValue(0);
		if(aw_repeat != null) aw_repeat.setValue(null);		
		if(aw_transfer_encryption != null) aw_transfer_encryption.setValue(null);
		if(aw_transfer_mode != null) aw_transfer_mode.setValue(null);
		// New compute jobs default the comparison rule to "newer"; every other case uses null,
		// meaning inherit.
		if(aw_transfer_comparison != null) if(is_compute && !isEditing()) aw_transfer_comparison.setValue("newer");
		else aw_transfer_comparison.setValue(null);
		if(aw_transfer_resume != null) aw_transfer_resume.setValue(null);
		if(ta_include != null) ta_include.setText("");
		if(ta_exclude != null) ta_exclude.setText("");
		if(cb_jda_delete_excluded != null)cb_jda_delete_excluded.setSelected(false);
		if(cb_no_email != null) cb_no_email.setSelected(false);
		if(tf_additional_email != null) tf_additional_email.setText("");			
		if(ta_metadata_internal != null) ta_metadata_internal.setText("");
		if(ta_metadata_external != null) ta_metadata_external.setText("");
		// Called under the update guard, so the cleared widgets do not send any edits back to the
		// server.
		updateJobEditPanel(null, -1);
	}

	/**
	 * Writes the form into job_event_data for submitting a new job: top-level code, status, queue,
	 * email and test, plus config with repeat and settings and an optional metadata object.
	 */
	public void buildEventData(JSONObject job_event_data, final String submit_title, String code, boolean supply_bucketsize)
	{
		// A null code argument means take it from the name widget; an empty result sends no code
		// key.
		if(code == null) code = aw_code != null ? aw_code.getValueAsString() : "";
		if(code != null && code.length() > 0) job_event_data.put("code", code);
		// Paused launch is sent as the initial status "paused"; unchecked sends no status.
		if(cb_paused != null && cb_paused.isSelected()) job_event_data.put("status", "paused"); 
		if(cb_force_client_as_party != null && cb_force_client_as_party.isSelected()) job_event_data.put("force_client_as_party", true);
		// Standard roles never send a queue, even if one is somehow set.
		if(!ASCommon.standardRole() && getQueue() != null) job_event_data.put("queue", getQueue());
		// config.settings is always present, even when empty, because the settings object is put
		// in before it is filled.
		JSONObject config = new JSONObject();
		if(aw_repeat != null && aw_repeat.getValue() != null) config.put("repeat", aw_repeat.getValue());
		JSONObject settings = new JSONObject();
		config.put("settings", settings);
		job_event_data.put("config", config);
		// The Double value is written as text, e.g. 5.0 becomes "5.0"; the default -1.0 writes
		// nothing.
		if(aw_speedlimit != null && aw_speedlimit.getValueAsDouble() != -1.0) settings.put("transfer_speedlimit", new StringBuilder().append(aw_speedlimit.getValue()).toString());
		// When requested, bucket size is always sent, including 0, e.g. 0 becomes "0".
		if(supply_bucketsize && aw_bucketsize != null) settings.put("task_bucketsize", new StringBuilder(String.valueOf(aw_bucketsize.getValueAsInt())).toString());
		if(aw_transfer_encryption != null && aw_transfer_encryption.getValue() != null) settings.put("transfer_encryption", aw_transfer_encryption.getValue());
		if(aw_transfer_mode != null && aw_transfer_mode.getValue() != null) settings.put("transfer_mode", aw_transfer_mode.getValue());
		if(aw_transfer_comparison != null && aw_transfer_comparison.getValue() != null) settings.put("transfer_comparison", aw_transfer_comparison.getValue());
		if(aw_transfer_resume != null && aw_transfer_resume.getValue() != null) settings.put("transfer_resume", aw_transfer_resume.getValue());
		
		// Rows are joined with ',', commas within a row are escaped.
		if(ta_include != null && ta_include.getText().length() > 0){
			String[] parts = ta_include.getText().split("\n");
			String value = "";
			for(String part : parts) value += (value.length() > 0 ? "," : "") + part.replace(",", "\\,");
			settings.put("transfer_include", value);
		}
		if(ta_exclude != null && ta_exclude.getText().length() > 0){
			String[] parts = ta_exclude.getText().split("\n");
			String value = "";
			for(String part : parts) value += (value.length() > 0 ? "," : "") + part.replace(",", "\\,");
			settings.put("transfer_exclude", value);
		}
		if(cb_jda_delete_excluded != null && cb_jda_delete_excluded.isSelected()) settings.put("job_done_actions", "delete_excluded");
		JSONObject metadata = new JSONObject();
		// Empty text and a bare "{}" are both skipped, so no empty metadata object is sent.
		if(ta_metadata_internal != null && ta_metadata_internal.getText().length() > 0 && !ta_metadata_internal.getText().trim().equalsIgnoreCase("{}")){
			// Check JSON contents
        	try {
				metadata.put("internal", new JSONParser().parse(ta_metadata_internal.getText()));
			} catch (ParseException e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run(){
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Internal metadata is not in JSON format!", submit_title, JOptionPane.WARNING_MESSAGE);
					}
				});
				// On invalid JSON the warning is queued on the event thread and the method stops,
				// so metadata, email and test are not added to job_event_data.
				return;
			}
		}
		if(ta_metadata_external != null && ta_metadata_external.getText().length() > 0 && !ta_metadata_external.getText().trim().equalsIgnoreCase("{}")){
			// Check JSON contents
        	try {
				metadata.put("external", new JSONParser().parse(ta_metadata_external.getText()));
			} catch (ParseException e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run(){
					ASOptionPane.showMessageDialog(ASWindow.getWindow(), "External metadata is not in JSON format!", submit_title, JOptionPane.WARNING_MESSAGE);
					}
				});
				return;
			}
		}
		// The metadata key appears only when at least one part parsed.
		if(metadata.size() > 0) job_event_data.put("metadata", metadata);
		// Reads as (non-standard role and checkbox present) ? its state : false, so silent is
		// always false for standard roles.
		final boolean no_email = !ASCommon.standardRole() && cb_no_email != null ? cb_no_email.isSelected() : false;
		// An address gets a "+" prefix unless silent, e.g. "team" gives "+team"; silent with no
		// address sends "-", and silent with an address sends it with no prefix.
		if(tf_additional_email.getText() != null && tf_additional_email.getText().length() > 0)
			job_event_data.put("email", new StringBuilder(!no_email ? "+" : "").append(tf_additional_email.getText()).toString());
		else if(no_email) job_event_data.put("email", "-");
		// Test submits are marked with "test": true; the box exists only in development builds for
		// new jobs.
		if(cb_test != null && cb_test.isSelected()) job_event_data.put("test", true);
	}

	/**
	 * Lets callers see whether the panel has been filled from a job at least once.
	 */
	public boolean hasUpdated() {
		return has_updated;
	}

	/**
	 * Copies job state into the widgets with the update guard raised. A non-null job replaces the
	 * held job, unless a skip is pending; null re-applies the held job. Settings, repeat and
	 * metadata are read from the argument only, so a null call resets those widgets.
	 */
	public void updateJobEditPanel(ASJob job, int rev) {
		ASCommon.debug("ASJobEditPanel::updateJobEditPanel("+job+","+rev+")");
		is_updating_from_job = true;
		// -1 or 0 keeps the previous revision.
		if(rev > 0) this.rev = rev;
		try{
			if(job != null){
				// Consumes the one-shot skip set after a successful edit; the return runs the
				// finally block, and has_updated is left as it was.
				if(ignore_next_job_update){
					ignore_next_job_update = false;
					return;
				}
				this.job = job;
			}
			JSONObject compute = null;
			if(this.is_compute){
				// The filter text area is enabled only while creating; existing jobs edit filters
				// through the dialog.
				ta_compute_filters.setEnabled(getID()==null);
				compute = ASUtil.jsonGetJSON(this.job.config,"compute");
				
				// The input row is shown only for an existing job whose compute config has an
				// input; it stays hidden while creating.
				if(compute != null && compute.containsKey("input") && getID()!=null){
					p_compute_input.setVisible(true);
					tf_compute_input.setText(ASUtil.jsonGetString(compute,"input"));
				}else p_compute_input.setVisible(false);
	
				// A missing output key leaves the field's current text in place.
				if(compute != null && compute.containsKey("output")) tf_compute_output.setText(ASUtil.jsonGetString(compute,"output"));
				
				// Dependencies are stored as a list and shown one per line; the area is set only
				// when its text differs.
				if(compute != null && compute.containsKey("dependencies")){
					String s_deps = ASUtil.strArray((ArrayList<String>)compute.get("dependencies"),"\n");
					if(!ta_compute_deps.getText().equals(s_deps)){
						ta_compute_deps.setText(s_deps);
					}
				}
				// When the panel itself just wrote the filters, this pass skips them once and
				// clears the flag.
				if(!ignore_filter_update) {
					String s_filters = compute != null ? ASUtil.jsonGetString(compute,"filters") : null;
					if(s_filters == null) s_filters = "";
					if(!ta_compute_filters.getText().equals(s_filters))ta_compute_filters.setText(s_filters);
					updateComputeFilterInputs();
				}else ignore_filter_update = false;
	
				// Without a compute block, parameters become an empty object;
				// computeParametersUpdated then shows them.
				compute_parameters = new JSONObject();
				if(compute!=null) compute_parameters = ASUtil.jsonGetJSON(compute,"parameters");

				computeParametersUpdated();

				// A missing envs key becomes an empty map, which envsUpdated treats as flat and so
				// clears the common area.
				this.envs = compute != null ? ASUtil.jsonGetJSON(compute, "envs", new JSONObject()) : new JSONObject();
				envsUpdated();
				
			}
			// Null name and description are shown as empty strings.
			if(aw_code!=null)aw_code.setValue(ASUtil.nullToEmpty(this.job.code));
			aw_description.setValue(ASUtil.nullToEmpty(this.job.description));
			if(aw_queue!=null)aw_queue.setValue(this.job.queue);
			
			// Read from the argument, not the held job, so a null job gives null settings and the
			// defaults below.
			JSONObject settings = job != null && job.config != null ? ASUtil.jsonGetJSON(job.config, "settings") : null;
			if(settings != null) {
				boolean jda_delete_excluded = false;
				// A missing key leaves the flag false, so the checkbox is cleared; the match
				// ignores case and finds "delete_excluded" anywhere in the string.
				if(settings.containsKey("job_done_actions")) {
					String s = ASUtil.jsonGetString(settings, "job_done_actions");
					if(-1 < s.toLowerCase().indexOf("delete_excluded")) jda_delete_excluded = true;
				}
				if(cb_jda_delete_excluded != null && cb_jda_delete_excluded.isSelected() != jda_delete_excluded) cb_jda_delete_excluded.setSelected(jda_delete_excluded);
			}
			// The speed limit comes from the held job, so a null-job refresh keeps the held value.
			aw_speedlimit.setValue(this.job.speedlimit);
			// Defaults are 0, meaning infinite, for transfer jobs and 1 for compute jobs; any
			// value given is parsed as a double and cut down, e.g. "10.0" gives 10 and "2.5" gives
			// 2.
			int bucketsize = !is_compute ? 0 : 1;
			String s_bucketsize = settings != null ? ASUtil.jsonGetString(settings, "task_bucketsize") : null;
			if(s_bucketsize != null && s_bucketsize.length() > 0) bucketsize = (int)Double.parseDouble(s_bucketsize);
			aw_bucketsize.setValue(bucketsize);
			if(aw_repeat != null){
				// Repeat is shown when creating a transfer job or editing a job that is a transfer
				// job; in every other case it is hidden.
				if((!isEditing() && !is_compute) || (isEditing() && this.job.isTransferJob())){
					aw_repeat.setValue(job != null ? ASUtil.jsonGetJSON(job.config, "repeat") : null);
					aw_repeat.setVisible(true);
				}else aw_repeat.setVisible(false);
			}
			// Null when not configured means the default option, and the four inherited settings
			// follow the same rule.
			if(aw_transfer_encryption != null) {
				String transfer_encryption = settings != null ? ASUtil.jsonGetString(settings, "transfer_encryption") : null;
				aw_transfer_encryption.setValue(transfer_encryption);
			}
			final String transfer_comparison = settings != null ? ASUtil.jsonGetString(settings, "transfer_comparison") : null;
			aw_transfer_comparison.setValue(transfer_comparison);

			final String transfer_mode = settings != null ? ASUtil.jsonGetString(settings, "transfer_mode") : null;
			aw_transfer_mode.setValue(transfer_mode);

			final String transfer_resume = settings != null ? ASUtil.jsonGetString(settings, "transfer_resume") : null;
			aw_transfer_resume.setValue(transfer_resume);

			// Decodes the stored list into rows: escaped commas are swapped for a placeholder
			// before splitting and restored after, e.g. "a\,b,*.tmp" gives "a,b" and "*.tmp".
			if(settings != null && settings.containsKey("transfer_include")) ta_include.setText(
					ASUtil.jsonGetString(settings, "transfer_include").replace("\\,", "${AS_COMMA_ESCAPED}").replace(",","\n").replace("${AS_COMMA_ESCAPED}",","));
			if(settings != null && settings.containsKey("transfer_exclude")) ta_exclude.setText(
					ASUtil.jsonGetString(settings, "transfer_exclude").replace("\\,", "${AS_COMMA_ESCAPED}").replace(",","\n").replace("${AS_COMMA_ESCAPED}",","));
			String s_metadata_internal = "";
			String s_metadata_external = "";
			// Metadata parts are shown as their JSON text; a missing part or a null job gives an
			// empty string, which clears the area.
			if(job != null && job.metadata != null) {
				s_metadata_internal = job.metadata != null && job.metadata.containsKey("internal") ?  ""+ASUtil.jsonGetJSON(job.metadata, "internal") : "";
				s_metadata_external = job.metadata != null && job.metadata.containsKey("external") ?  ""+ASUtil.jsonGetJSON(job.metadata, "external") : "";
			}
			// Text is set only when it changed, so an unchanged refresh leaves the area alone.
			if(ta_metadata_internal != null && !ta_metadata_internal.getText().equals(s_metadata_internal)) ta_metadata_internal.setText(s_metadata_internal);
			if(ta_metadata_external != null && !ta_metadata_external.getText().equals(s_metadata_external)) ta_metadata_external.setText(s_metadata_external);			
		}finally{
			// Lowered in every case, including the early return and exceptions, so listeners are
			// never left muted.
			is_updating_from_job = false;
		}
		// Reached only after a full pass; a skipped update or an exception leaves has_updated as
		// it was.
		has_updated = true;

	}

}
