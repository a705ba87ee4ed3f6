/*
 * A modal Swing dialog that collects VOD export settings for one media item and submits them as an
 * export job. The static export entry point checks the exporter name and media, finds the deployed
 * exporter engine, and then builds the dialog later on the event thread. The constructor builds
 * four tabs: title editing, settings (customer, type, trailer), regions and output. The region
 * combo, the region tabs and the _mute_events flag are shared state that the listeners keep in
 * step. On Export, the form data, dependencies, output target and exporter defaults are merged
 * into job JSON, posted to the job service, and recorded as an export before the dialog closes.
 */
package com.ixtaro.gui.media.export;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.media.ASAllenteMediaExporter;
import com.ixtaro.common.media.ASCustomer;
import com.ixtaro.common.media.ASExport;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASMediaExporter;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASHintPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTabbedPaneUI;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.list.media.ASMediaListWidget;
import com.ixtaro.gui.media.ASMediaSelector;
import com.ixtaro.gui.media.common.ASProcessorOutputPanel;
import com.ixtaro.gui.title.ASTitleEditPanel;

import java.awt.Color;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;

/**
 * Listens to its own keys, buttons and combos. The mouse callbacks are empty and exist only to
 * satisfy MouseListener.
 */
public class ASMediaExportDialog extends ASDialog implements KeyListener, ActionListener, ItemListener, MouseListener {
	private static final long serialVersionUID = -1241079812529220517L;
	
	/**
	 * Owner passed by the caller, which may be null. It is handed on to child panels, while the
	 * super call falls back to the main window when it is null.
	 */
	Window _parent;
	ASMedia _media;
	ASTitle _title;
	String _exporter_name;
	ASMediaExporter _exporter;
	
	ASNotificationPanel l_notifications;
	ASTabbedPane tp;
	
	ASTitleEditPanel p_title;
	ASComboBox<ASCustomer> cb_customer;
	ASComboBox<String> cb_export_type;
	ASMediaSelector ms_trailer;
	ASComboBox<String> cb_add_region;
	ASTabbedPane tp_regions;
	ASLabel l_no_regions;
	ASProcessorOutputPanel p_output;
	ASFile _default_output;
	
	/**
	 * While true, itemStateChanged ignores every event, so combo rebuilds in buildRegions are not
	 * taken as user choices.
	 */
	boolean _mute_events;
	
	ASButton b_export;
	ASButton b_cancel;

	public static JSONObject _result;
	
	// Dialog constructor:
	public ASMediaExportDialog(Window parent, ASMedia media, ASMediaExporter exporter) {
		// A null parent falls back to the application main window so the modal dialog always has
		// an owner.
		super(parent != null ? parent : ASWindow.getWindow());
		_parent = parent;
		_media = media;
		_title = media.getTitle();

		_mute_events = false;
		_exporter = exporter;
		// Cleared on each construction because the field is static and shared by every instance.
		_result = null;

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);		
		
		// Build column panels
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0,0,0,0);
		c.weightx = 100;

		// Create dialog content panel, to allow for application dialog decoration:
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		getContentPane().addKeyListener(this);
		// Key presses on the content pane reach keyPressed for ENTER/ESC handling.
		wd = ASWindowDecoration.apply(this, p_content, c);

		
		// Add notification panel
		p_content.add(l_notifications = new ASNotificationPanel(p_content), c);

		
		// Add description/hint panel
		p_content.add(new ASHintPanel("vault-export", "You have opened the Media Exporter", "Here is were you can export your title media to formats accepted for ingestion by external platforms, such as streaming VOD packages.", null, "vault/export"), c);

		
		// Add media panel
		c.insets = new Insets(2,10,2,10);
		p_content.add(createMediaInfoPanel(), c);
		
		
		// Add tabed pane to fill all remaining space
		c.weighty = 100;
		p_content.add(tp = new ASTabbedPane(), c);

		// Update title
		tp.addTab("Update title", ASGUI.getMatIcon("theaters_cog"), p_title = new ASTitleEditPanel(parent, _title, l_notifications));

		// Settings must be built before Output, because createOutputPanel reads the selected
		// customer from cb_customer, which createSettingsPanel creates.
		try {
			
			// Settings
			tp.addTab("Settings", ASGUI.getMatIcon("edit"), createSettingsPanel());
		
			tp.addTab("Regions", ASGUI.getMatIcon("language"), createRegionsPanel());
			
			tp.addTab("Output", ASGUI.getMatIcon("folder"), createOutputPanel());
		} catch (IxtaroTokenExpiredException e) {
			// On an expired token the constructor returns before adding buttons, registering
			// listeners or showing the dialog, so the dialog never appears.
			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			return;
		}
		
		// Add a buttons panel
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		p_content.add(createButtonsPanel(), c);
		
		// Item listeners are attached only after all combos are filled, so the initial addItem
		// calls trigger no region or path handling.
		cb_customer.addItemListener(this);
		cb_add_region.addItemListener(this);
		
		updateExportDialog();
		
		// Jump to selected tab, after dialog built (must be invoked later to work):
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				// Index 2 is the Regions tab, after Update title (0) and Settings (1), so the user
				// lands on region selection first.
				tp.setSelectedIndex(2);
				cb_add_region.requestFocus();
				ASMediaExportDialog.this.l_notifications.showNotification(ASLogRecord.INFO, "VOD media validated successfully.");
			}
		});

		// The dialog is modal, so this call does not return until the dialog is closed.
		placeAndShow(1300, 900, true);
		
	}
	
	private String genTitle() {
		// Example: an exporter named "allente" and media named "m1" give "Allente VOD export of
		// m1", assuming UCFC capitalises the first character.
		return ASUtil.UCFC(_exporter.getName())+" VOD export of "+_media.name;
	}

	private ASPanel createMediaInfoPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		ASMediaListWidget mlp;
		// A single-row, read-only media list that shows the exported media with no checkboxes,
		// header, context menu or scrolling.
		p.add(mlp = new ASMediaListWidget(this), c);
		mlp.setProperty(ASListWidget.PROP_CHECKABLE, false);
		mlp.setProperty(ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_NONE);
		mlp.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);						
		mlp.setProperty(ASListWidget.PROP_SCROLL, false);						
		mlp.build();
		mlp.sync(_media);
		return p;
	}
	
	private ASPanel createSettingsPanel() throws IxtaroTokenExpiredException {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.insets = new Insets(10,10,10,10);
		
		p.add(createCustomerAndTypePanel(), c);
		p.add(createTrailerPanel(), c);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		// An empty label with all the vertical weight pushes the settings rows to the top.
		p.add(new ASLabel(), c);
		
		return p;
	}

	private ASPanel createCustomerPanel() throws IxtaroTokenExpiredException {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets.left = 0;

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel("Customer:"), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(cb_customer = new ASComboBox<ASCustomer>(), c);
		ASGUI.setComponentDimensions(cb_customer, 150, 24);
		cb_customer.setForeground(ASGUI.COLOR_TEXT_HOVERED);
		
		// The combo is filled from ASCustomer.getCustomers(), which can throw the token-expired
		// exception that the constructor handles.
		for( ASCustomer customer : ASCustomer.getCustomers() ) {
			cb_customer.addItem(customer);
		}
		
		return p;
	}

	private ASPanel createExportTypePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel("Type:"), c);

		p.add(cb_export_type = new ASComboBox<String>(), c);
		cb_export_type.setForeground(ASGUI.COLOR_TEXT_HOVERED);
		ASGUI.setComponentDimensions(cb_export_type, 120, cb_export_type.getPreferredSize().height);
		// Export types come from the exporter engine. The selected string is sent as "export_type"
		// in getData.
		for( String export_type : getExporter().getTypes() ) {
			cb_export_type.addItem(export_type);
		}
		
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(), c);
		
		return p;
	}

	private ASPanel createCustomerAndTypePanel() throws IxtaroTokenExpiredException {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(10,1,1,10);
		
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p.add(createCustomerPanel(), c);
		c.insets = new Insets(1,10,1,10);
		p.add(createExportTypePanel(), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 50;
		p.add(new ASLabel(), c);
		
		return p;
	}
	
	private ASPanel createTrailerPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1,1,1,5);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p.add(new ASLabel("Trailer:"), c);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The two filter strings select video trailer media for the title. Their exact meaning is
		// defined by ASMediaSelector.
		p.add(ms_trailer = new ASMediaSelector(_title, "type=vid,content=trl", "type=vid"), c);
		
		return p;
	}
	
	private ASPanel createRegionsPanel() {
		
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.insets = new Insets(10,10,10,10);
		
		p.add(createRegionsHeaderPanel(), c);
		c.weighty = 100;
		p.add(tp_regions = new ASTabbedPane(), c);
		// A custom UI gives the region tabs their own shaded colours.
		tp_regions.setUI(new ASRegionsPaneTabbedUI(tp_regions));
		
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(15,10,15,10);
		// The warning label and tp_regions are both added here. updateExportDialog shows exactly
		// one of them, depending on whether any region tab exists.
		p.add(l_no_regions = new ASLabel("Please add a region!", ASGUI.COLOR_WARNING_FG, 0), c);
		
		return p;
		
		
	}
	
	private ASPanel createRegionsHeaderPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		
		p.add(cb_add_region = new ASComboBox<String>(), c);
		ASGUI.setComponentFont(cb_add_region, null, -1, 2);
		ASGUI.setComponentDimensions(cb_add_region, 160, 30);
		// Fills the add-region combo. tp_regions is still null at this point, so buildRegions
		// lists every language value.
		buildRegions();

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);
		
		return p;
		
	}
	
	private ASPanel createOutputPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		p.add(p_output = new ASProcessorOutputPanel(_parent, _media, "Output",
				true, true,
				false, true, new ASRunnable() {
			public Object run( Object arg ) {
				updateExportDialog();
				return null;
			}
		}), c);
		
		// Get platform-specific for export directory
		ASFile output = getExporter().getDefaultOutputPath(_title);
		String path = output.path;
		// The default path gets customer and title subfolders. For example, "/out" with customer
		// name "c1" and title code "t9" becomes "/out/c1/t9".
		output.path = path + '/' + getCustomer().name + '/' + _title.code;
		
		// _default_output keeps this exact object so that a later customer change can tell, by
		// reference comparison, whether the user has replaced the path.
		p_output.setPath(_default_output = output);
		
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(), c);

		return p;
		
	}
	
	public ASPanel createButtonsPanel() {
		ASPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		
		// Buttons	
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		
		b_export = new ASButton("Export", ASGUI.getMatIcon("airplay"), ASGUI.COLOR_SUCCESS);
		b_export.setHorizontalTextPosition(2);
		b_export.addActionListener(this);
		ASGUI.setComponentDimensions(b_export, 125, 30);
		
		// Get cancel button
		b_cancel = new ASButton("Cancel", ASGUI.getMatIcon("clear"), ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		
		// Button order follows platform convention: Cancel first on macOS, Export first elsewhere.
		// The empty label with weight 100 spreads them to the two edges.
		if(ASUtil.isMac() ) {
			// Mac: Cancel - - - Export
			p_buttons.add(b_cancel, c);
			c.weightx = 100;
			p_buttons.add(new ASLabel(""), c);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p_buttons.add(b_export, c);
        }
        else {
			// Windows/Linux: Export - - - Cancel
			p_buttons.add(b_export, c);
			c.weightx = 100;
			p_buttons.add(new ASLabel(""), c);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p_buttons.add(b_cancel, c);
        }
		return p_buttons;

	}
	
	protected boolean isProgressDialog() {
		return false;
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	/// ========================================================================
	// Listeners
	/// ========================================================================
	// Catches ENTER and ESC keypresses, exporting or closing the dialog
	@Override
	public void keyPressed(KeyEvent e) {
		// Key code 10 is ENTER and 27 is ESC. ENTER runs the same path as clicking Export.
		if( e.getKeyCode()==10) // ENTER
		{
			b_export.doClick();
		}else if( e.getKeyCode()==27 ) // ESC
		{
			setVisible( false );
			dispose();
		}	
	}
	@Override
	public void keyReleased(KeyEvent e) {
	}
	@Override
	public void keyTyped(KeyEvent e) {
	}

	/// ========================================================================
	// Action listeners
	/// ========================================================================
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Events fired while buildRegions rebuilds the combo are dropped here.
		if( _mute_events ) {
			return;
		}
		if( e.getSource() == cb_add_region ) {
			// Region adding
			if( cb_add_region.getSelectedIndex() == 0 ) {
				return;
			}
			// Assert region has not already been added
			for( int i=0; i < tp_regions.getTabCount(); i++ ) {
				ASScrollPane sp = (ASScrollPane)tp_regions.getComponentAt(i);
				ASMediaExportRegionPanel erp = (ASMediaExportRegionPanel)sp.getViewport().getView();
				// Each region tab holds a scroll pane whose view is the region panel. The new
				// choice is compared with every region already added.
				if( erp.getRegion().equals(cb_add_region.getSelectedItem()) ) {
					l_notifications.showNotification(ASLogRecord.WARNING, "Region already added!");
					tp_regions.setSelectedIndex(0);
					return;
				}
			}
			ASTagValue tv = (ASTagValue)cb_add_region.getSelectedItem();
			ASMediaExportRegionPanel erp = addRegion(tv);
			// The remove button is wired to actionPerformed, which finds the owning tab by
			// comparing the event source.
			erp.getRemoveButton().addActionListener(this);
			// Rebuilding the combo drops the newly added region from the choices and resets the
			// selection to the placeholder.
			buildRegions();
		} else if( e.getSource() == cb_customer && e.getStateChange() == ItemEvent.SELECTED
				&& p_output.getMode() == ASProcessorOutputPanel.CUSTOM && p_output.getPath() == _default_output ) {
			// Customer changed, update platform-specific export directory unless the user chose another
			ASFile output = getExporter().getDefaultOutputPath(_title);
			output.path = output.path + '/' + getCustomer().name + '/' + _title.code;
			p_output.setPath(_default_output = output);
		}
		updateExportDialog();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource()==b_export)
			{
				new ArrayList<Object>();
				b_export.execute(new Runnable() {
					public void run() {
						
						// Set only after the job and export record are created. Every early return
						// leaves it false, so the dialog stays open for correction.
						boolean dispose = false;
						
						try {

							// Assert customer set
							ASCustomer customer = getCustomer();
							if( customer == null ) {
								ASOptionPane.showMessageDialog(ASWindow.getWindow(),
										"An export customer must be chosen!", "Media export",
										0);
								return;
							}
							
							ASMediaExporter exporter = getExporter();
							
							// Fetch previous exports having these IDs, used for the sequence number
							ArrayList<ASExport> exports = ASExport.getExports(new ObjectId(customer.id),
									new ObjectId(_title.id),
									new ObjectId(exporter.id));
							
							if( exports == null ) {
								ASOptionPane.showMessageDialog(ASWindow.getWindow(),
										"Unable to fetch previous exports!", "Media export",
										0);
								return;
							}

							int output_mode = p_output.getMode();
							// Mode 1 writes to the chosen path, so a path is required.
							if( output_mode == 1 ) {
								if( p_output.getPath() == null ) {
									ASOptionPane.showMessageDialog(ASMediaExportDialog.this,
											"Please choose a destination path for the export!");
									return;
								}
							}
							ArrayList<String> recipients = new ArrayList<String>(); 
							// When delivery is on, at least one recipient is required.
							if( p_output.deliver() ) {
								// Deliver set - must have recipients set
								recipients = p_output.getRecipients();
								if( recipients.size() == 0 ) {
									ASOptionPane.showMessageDialog(ASMediaExportDialog.this,
											"No recipients to deliver to!");
									return;
								}
							}
							
							// Create export data
							JSONObject parameters;
							try {
								parameters = getData(customer, exporter);
							} catch (IxtaroException e) {
								ASCommon.warning(e);
								ASOptionPane.showMessageDialog(ASWindow.getWindow(),
										"An internal occurred when extracting export data: "+e.toString(), "Media export",
										2);
								return;
							}

							// The sequence counts on from earlier exports of the same customer,
							// title and exporter. For example, two earlier exports give sequence
							// 3.
							parameters.put("sequence", exports.size()+1);
							
							// On validation warnings, ask for confirmation to proceed
							try {
								// A non-null result lists missing data. The user may still go on
								// unless the confirm dialog returns a value other than 0.
								String warning_messages = exporter.validate(parameters);
								if( warning_messages != null ) {
									if( ASOptionPane.showConfirmDialog(ASMediaExportDialog.this,
											"You have not provided all neccessary data for export:\n\n"+warning_messages+"\n\nProceed anyway?", "Media export",
											2, true)
											!=0 ) {
										return;
									}
								}
							} catch (IxtaroException e) {
								ASCommon.warning(e);
								ASOptionPane.showMessageDialog(ASWindow.getWindow(),
										"An internal occurred when validating export data: "+e.toString(), "Media export",
										2);
								return;
							}
							
							HashMap<String,String> button_names = new HashMap<String,String>();
							button_names.put("yes", "Submit");
							button_names.put("no", "Cancel");
							// The confirm dialog uses custom button labels. Any answer other than
							// 0 ("Submit") cancels.
							if( ASOptionPane.showConfirmDialog(ASMediaExportDialog.this,
									"Please confirm creating VOD export job.\n\nNote: Additional fees may apply.", "Media export",
									1, null, button_names) != 0 ) {
								return;
							}
							
							// Create job event data
							JSONObject job_event_data = new JSONObject();
							job_event_data.put("engine", exporter.name);
							// Add size, so jobs may be sorted by this one as well
							long size = 0;
							// Add input
							job_event_data.put("input", _media.toStringID());
							size += _media.size;
							
							ArrayList<String> deps = new ArrayList<String>();							
							// Add trailer, if any
							ASMedia m_trailer = ms_trailer.getSelectedMedia();
							if( m_trailer != null ) {
								deps.add(m_trailer.toStringID());
								size += m_trailer.size;
							}
							// Add region assets
							for( ASMediaExportRegionPanel erp : getRegions() ) {
								ASMedia m_reg_subtitles = erp.getSubtitles();
								if( m_reg_subtitles != null ) {
									deps.add(m_reg_subtitles.toStringID());
									size += m_reg_subtitles.size;
								}
								ASMedia m_reg_trailer_subtitles = erp.getTrailerSubtitles();
								if( m_reg_trailer_subtitles != null ) {
									deps.add(m_reg_trailer_subtitles.toStringID());
									size += m_reg_trailer_subtitles.size;
								}
								ASMedia m_reg_poster = erp.getPosterPortrait();
								if( m_reg_poster != null ) {
									deps.add(m_reg_poster.toStringID());
									size += m_reg_poster.size;
								}
								ASMedia m_reg_poster_landscape = erp.getPosterLandscape();
								if( m_reg_poster_landscape != null ) {
									deps.add(m_reg_poster_landscape.toStringID());
									size += m_reg_poster_landscape.size;
								}
								ASMedia m_reg_poster_shot = erp.getPosterShot();
								if( m_reg_poster_shot != null ) {
									deps.add(m_reg_poster_shot.toStringID());
									size += m_reg_poster_shot.size;
								}
							}
							if( deps.size() > 0 ) {
								job_event_data.put("dependencies", deps);
							}

							// Add output data
							if( output_mode == 1 ) {
								job_event_data.put("output", p_output.getPath().toStringID());
							} else if( output_mode == 0 ) {
								job_event_data.put("output", "{ixtaro_temp}");
							}
							if( recipients.size() > 0 ) {
								job_event_data.put("recipients", recipients);
							}

							// Add default exporter parameters not already set
							JSONObject default_parameters = exporter.parameters;
							// Exporter defaults fill only the keys the dialog did not set. For
							// example, if both contain "export_type", the dialog's value is kept.
							for( Object key : default_parameters.keySet() ) {
								if( !parameters.containsKey(key) ) {
									parameters.put(key, default_parameters.get(key));
								}
							}
							
							job_event_data.put("parameters", parameters);
							
							// Add size for additional sorting of jobs
							job_event_data.put("size", size);
							
							// The name joins exporter, title code, customer and a timestamp
							// formatted as yyMMdd_HHmmss, so repeated exports get different codes.
							// The same name is reused for the export record.
							String name = ASUtil.UCFC(exporter.name)+" export of "
								+_title.code
								+" to customer "+customer.name+" "+new SimpleDateFormat("yyMMdd_HHmmss").format(ASUtil.now());
							job_event_data.put("code", name);
							
							JSONObject tasks = new JSONObject();
							// Only one task
							JSONObject export_task = new JSONObject();
							export_task.put("description", _media.toStringHR()+" + "+deps.size()+" assets > "+ASUtil.jsonGetString(job_event_data, "output"));
							tasks.put("export", export_task);
							job_event_data.put("tasks", tasks);
							
							if( ASCommon.isDEBUG() ) {
								ASCommon.debug("ASMediaExportDialog#submit: "+job_event_data);
							}
							
							// Create job
							JSONObject response = ASCommon.eventPOST("job/create", job_event_data);
							
							// A "message" key in the response means the job service refused the
							// job. The error dialog is posted to the event thread and the export
							// dialog stays open.
							if( response.containsKey("message") ) {
								final String message = 
										"Job could not be submitted to ixtaro, please try again later or get help from "+ASCommon.getWorkspace().getName()+" admins resolving the issue!"
										+ASCommon.getEventResponseMessage(response, false);
								SwingUtilities.invokeLater( new Runnable() {
									public void run() {
										ASOptionPane.showMessageDialog(ASMediaExportDialog.this,
												message, "Media export", 2, true);
									}
								});
								return;
							} else {
								// The export record is created only after the job is accepted,
								// using the merged parameters, so later sequence numbers count it.
								JSONObject export_response = ASExport.create(name, new ObjectId(customer.id), new ObjectId(_title.id), new ObjectId(exporter.id), parameters);
								ASCommon.info("Export created: "+export_response);
								// All done! Destroy dialog and inform
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Export job submitted to ixtaro, please check jobs section for progress.");
								ASWindow.getMonitor().fasttrackAppSummary();
								dispose = true;
							}
							
							
						} catch (Exception e) {
							// Any exception in the submit path is logged and shown, and the dialog
							// stays open.
							ASCommon.warning(e);
							ASOptionPane.showMessageDialog(ASWindow.getWindow(),
									"An internal occurred when creating export: "+e.toString(), "Media export",
									2);
						}
																		
						if( dispose ) {
							// Closing is posted to the event thread with invokeLater.
							SwingUtilities.invokeLater( new Runnable() {
								public void run() {
									ASMediaExportDialog.this.setVisible( false );
									ASMediaExportDialog.this.dispose();
								}
							});
						}
						
						
					}
			
				});
			}
			else if(e.getSource()==b_cancel)
			{
				setVisible( false );
				dispose();
			} else {
				// Check if any select region was to be removed
				for( int i=0; i < tp_regions.getTabCount(); i++) {
					ASScrollPane sp = (ASScrollPane)tp_regions.getComponentAt(i);
					ASMediaExportRegionPanel erp = (ASMediaExportRegionPanel)sp.getViewport().getView();
					if( e.getSource() == erp.getRemoveButton() ) {
						tp_regions.remove(i);
						buildRegions();
						break;
					}
				}
			}
			updateExportDialog();
		} catch (Exception ex) {
			ASCommon.warning(ex);
		}
	}

	public void mouseClicked(MouseEvent e) {
		
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		
	}

	public void mouseReleased(MouseEvent e) {
		
	}

	// =========================================================================
	// Methods
	// =========================================================================
	public ASCustomer getCustomer() {
		// Returns null when the combo has no selection, which the submit path checks.
		return (ASCustomer)cb_customer.getSelectedItem();
	}
	
	public ASMediaExporter getExporter() {
		return _exporter;
	}
	

	/**
	 * Build the region list
	 */
	private void buildRegions() {
		
		// The flag is reset in finally, so an exception during the rebuild cannot leave events
		// muted.
		_mute_events = true;
		
		try {
		
			cb_add_region.removeAllItems();
			cb_add_region.addItem(" ~ add region ~ ");
			ASTag region_tag = ASTag.get("language");
			for( ASTagValue tv : region_tag.getValues() ) {
				boolean found = false;
				if( tp_regions != null) {
					for( int j=0; j < tp_regions.getTabCount(); j++ ) {
						// A language value is left out when its label matches an existing tab
						// title, ignoring case.
						if( tp_regions.getTitleAt(j).equalsIgnoreCase(tv.label) ) {
							found = true;
							break;
						}
					}
				}
				if( !found ) {
					cb_add_region.addItem(tv);
				}
			}
		} finally {
			_mute_events = false;
		}
	}
	
	private ASMediaExportRegionPanel addRegion(ASTagValue region) {
		// Embed panel in scroll pane	
		ASMediaExportRegionPanel result;
		ASScrollPane sp = new ASScrollPane(result = new ASMediaExportRegionPanel(_parent, _title, region, getExporter()),
				ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getViewport().setOpaque(false);
		sp.setOpaque(false);
		
		// The tab title is the label followed by the short value in brackets.
		tp_regions.addTab(region.label+" ["+region.short_value+"]", sp);
		tp_regions.setOpaque(false);
		return result;
	}
	
	/**
	 * Returns the region panels in tab order by unwrapping each tab's scroll pane. The list is
	 * empty when no region is added.
	 */
	public ArrayList<ASMediaExportRegionPanel> getRegions() {
		ArrayList<ASMediaExportRegionPanel> result = new ArrayList<ASMediaExportRegionPanel>();
		for( int i=0; i < tp_regions.getTabCount(); i++ ) {
			ASScrollPane sp = (ASScrollPane)tp_regions.getComponentAt(i);
			ASMediaExportRegionPanel erp = (ASMediaExportRegionPanel)sp.getViewport().getView();
			result.add(erp);
		}
		return result;
	}
	
	/**
	 * Extract dialog data
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getData(ASCustomer customer, ASMediaExporter exporter) throws IxtaroException {
		JSONObject data = new JSONObject();
		data.put("workspace", ASCommon.getWorkspace().getName());
		data.put("title", _title.toJSON());
		data.put("customer", customer.id);
		data.put("exporter", exporter.name);
		data.put("export_type", cb_export_type.getSelectedItem());
		// "trailer" is null when no trailer is selected, otherwise the selected media's data.
		data.put("trailer", ms_trailer.getSelectedMedia() != null ? ms_trailer.getSelectedMedia().getData(false) : null);
		
		// Add region data
		ArrayList<JSONObject> regions = new ArrayList<JSONObject>();
		for( ASMediaExportRegionPanel erp : getRegions() ) {
			regions.add(erp.getData());
		}
		data.put("regions", regions);
		
		return data;
	}
	
	/**
	 * Entry point
	 * @return Error message, or null if the dialog is opened
	 */
	public static String export(final String exporter_name, final ASMedia media, final Window parent) {

		// Returns an error message or null. Only the name "allente" (any case) is supported.
		if( exporter_name == null ) {
			return "No exporter name provided!";
		}
		String validated_exporter = null;
		String validation_message = null;
		// Trigger correct exporter depending on name
		if( exporter_name.equalsIgnoreCase("allente") ) {
			validated_exporter = "allente";
			// Run generic allente validation
			validation_message = ASAllenteMediaExporter.validate(media);
			if( validation_message != null ) {
				return validation_message;
			}
		} else {
			return "Unknown media exporter: "+exporter_name;
		}
		
		// Find the deployed exporter engine
		ASMediaExporter exporter = null;
		try {
			ArrayList<ASMediaExporter> exporters = ASMediaExporter.getExporters();
			for( ASMediaExporter exp : exporters ) {
				// The first deployed engine whose name matches, ignoring case, is used.
				if( exp.getName().equalsIgnoreCase(validated_exporter) ) {
					exporter = exp;
					break;
				}
			}

		} catch (IxtaroException e) {
			ASCommon.warning(e);
			return "An internal error occurred when loading exporter engines! Details: "+e.getMessage();
		}
		
		if( exporter == null ) {
			return "The exorter '"+validated_exporter+"' is not deployed as an ixtaro engine!";
		}
		
		final ASMediaExporter exp = exporter;
		
		// The dialog is built later on the event thread, so this method returns null before the
		// dialog exists.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				new ASMediaExportDialog(parent, media, exp);
			}
		});
		return null;
	}
	
	
	// =========================================================================
	// Dialog updater methods
	// =========================================================================


	/**
	 * Some data changed, make sure dialog is updated
	 */
	public void updateExportDialog() {
		ASCommon.debug("updateExportDialog()");
		setTitle(genTitle());
		// Exactly one of the region pane and the "Please add a region!" label is visible at a
		// time.
		tp_regions.setVisible(tp_regions.getTabCount() > 0);
		l_no_regions.setVisible(tp_regions.getTabCount() == 0);
		// Called after every item and action event and from the output panel callback.
		p_output.updateProcessorOutputPanel();
	}

	public static JSONObject getResult() {
		return _result;
	}

	/// ========================================================================
	// Helper classes
	/// ========================================================================
	
    /*
     * Tabbed pane UI with the colours used for the region tabs.
     */
    private class ASRegionsPaneTabbedUI extends ASTabbedPaneUI {
    	
    	public ASRegionsPaneTabbedUI(ASTabbedPane tp) {
			super(tp);
		}
    	/**
    	 * Tabs use the subtle shaded background over the normal dialog background.
    	 */
    	protected Color getTabColor() {
    		return ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE;
    	}
    	protected Color getTabareaBackgroundColor() {
    		return ASGUI.COLOR_BACKGROUND;
    	}
	}

}
