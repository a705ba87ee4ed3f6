/*
 * Runs the modal dialog in which a user picks one lab service and submits it as an order.
 * initiateOrder() checks that the workspace allows lab orders and then builds the dialog, which
 * lists the chosen media and files and stacks every service panel under category labels.
 * setSelectedPanel() collapses the previous panel and opens the new one, and updateOrderDialog()
 * then shows only that panel, hides the labels and enables the order button. Pressing the button
 * builds a JSON payload from the media ids and file paths, lets the selected panel add its fields,
 * asks for confirmation and posts it to the lab order endpoint.
 */
package com.ixtaro.gui.media.order;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.list.media.ASMediaListWidget;
import com.ixtaro.gui.media.order.common.ASMediaOrderPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class ASMediaOrderDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = -2818346461037172202L;
	
	/**
	 * Kept exactly as passed in, possibly null, while the dialog's owner falls back to the main
	 * window.
	 */
	Window _parent;
	/**
	 * Either list may be null; the getters and updateOrderDialog() treat null as empty.
	 */
	ArrayList<ASMedia> _medias;
	ArrayList<ASFile> _files;
	ASTitle _title;
	
	ASLabel l_price_list;
	/**
	 * The one service panel currently opened, or null while every panel is shown; it drives the
	 * title, panel visibility and the order button state.
	 */
	ASMediaOrderPanel _selected_panel;
	
	ASPanel p_content;
	ASNotificationPanel l_notifications;
	ASLabel l_selected_media;
	ASMediaListWidget media_list;
	ASLabel l_selected_files;
	ASFileListWidget file_list;
	ASLabel l_work;
	ASLabel l_mastering;
	ASLabel l_process;
	ASLabel l_export;
	ASLabel l_post;
	ASLabel l_filler;
	ASButton b_place_order, b_cancel;

	
	/**
	 * A media lab order is initiated.
	 * 
	 * @param selected_article_number - Initiate selected order panel immediately?
	 */
	public ASMediaOrderDialog(final Window parent, final ASTitle title, final ArrayList<ASMedia> medias, final ArrayList<ASFile> files, final int selected_article_number) {
		// A null parent is replaced by the main application window so the modal dialog still has
		// an owner.
		super((parent!= null?parent:ASWindow.getWindow()));
		_parent=parent;
		
		_medias = medias;
		_files = files;
		
		// Title, if any
		_title = title;
	
		_selected_panel = null;
		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		// Each row spans the full width through REMAINDER, so components stack vertically in the
		// order they are added.
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		// Create content panel and window decoration
		p_content = ASDialog.createContentPanel(getContentPane());

		this.wd = ASWindowDecoration.apply(this, p_content, c);
		p_content.add(l_notifications = new ASNotificationPanel(p_content), c);
		
		c.insets = new Insets(2, 10, 2, 10);
		p_content.add(createSelectionPanel(), c);

		c.weighty = 50;
		p_content.add(l_work = new ASLabel("Work:", ASGUI.COLOR_TEXT_DISABLED), c);
		// Every service panel receives the same article number; per its constructor documentation
		// a panel may use it to open itself at once.
		p_content.add(new ASMOMediaWorkPanel(ASMediaOrderDialog.this, selected_article_number), c);
		
		p_content.add(l_mastering = new ASLabel("DCP mastering:", ASGUI.COLOR_TEXT_DISABLED), c);
		p_content.add(new ASMODCPMasterPanel(ASMediaOrderDialog.this, selected_article_number), c);

		p_content.add(l_process = new ASLabel("Video processing:", ASGUI.COLOR_TEXT_DISABLED), c);
		p_content.add(new ASMOAIUpresPanel(ASMediaOrderDialog.this, selected_article_number), c);
		p_content.add(new ASMOEditorialPanel(ASMediaOrderDialog.this, selected_article_number), c);
		p_content.add(new ASMOQCPanel(ASMediaOrderDialog.this, selected_article_number), c);
		
		p_content.add(l_export = new ASLabel("Deliverable export:", ASGUI.COLOR_TEXT_DISABLED), c);
		p_content.add(new ASMOVODExportPanel(ASMediaOrderDialog.this, selected_article_number), c);

		p_content.add(l_post = new ASLabel("Post production:", ASGUI.COLOR_TEXT_DISABLED), c);
		p_content.add(new ASMOGradingPanel(ASMediaOrderDialog.this, selected_article_number), c);

		c.weighty = 1000;
		// With weighty 1000 against 50 for the service rows, this empty row takes most spare
		// height so the panels above stay compact; it is hidden once a panel is selected.
		p_content.add(l_filler = new ASLabel(""), c);

		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 10, 7, 10);
		// The buttons panel must exist before the title refresh further down, since
		// updateOrderDialog() touches b_place_order as well as the selection lists.
		p_content.add(createButtonsPanel(), c);
		

		// Set title
		updateOrderDialog();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
		
		this.wd.setHelpURI("vault/order");
		// Key events reach the dialog only through this content pane listener.
		getContentPane().addKeyListener(this);
		placeAndShow(1200, 900, true);
	}
	
	private String genTitle() {
		return "New Media Lab order"+
			(getSelectedPanel()!=null?" - "+getSelectedPanel().getPanelName():"");
	}
	
	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Process window events (close etc) in base class
		super.processWindowEvent(e);   
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode()==KeyEvent.VK_ENTER) {
			// Going through doClick() follows the same path as a mouse press, and a disabled
			// button fires no action, so Enter does nothing while no panel is selected.
			b_place_order.doClick();
		} else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
			setVisible(false);
			dispose();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}
	@Override
	public void keyTyped(KeyEvent e) {}
	

	public ASTitle getMediaTitle() { return _title; }
	/**
	 * A null list yields a fresh empty list on each call, so changes made to the returned list are
	 * not kept by the dialog.
	 */
	public ArrayList<ASMedia> getMedias() { return _medias!=null?_medias:new ArrayList<>(); }
	public ArrayList<ASFile> getFiles() { return _files!=null?_files:new ArrayList<>(); }
	
	public ASPanel createSelectionPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p.add(l_selected_media = new ASLabel("Selected media:", ASGUI.COLOR_TEXT_SUBTLE), c);
		c.weighty = 50;
		p.add(media_list = new ASMediaListWidget(this), c);
		media_list.setProperty(ASListWidget.PROP_SCROLL, true);
		media_list.setProperty(ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {2, 3});
		media_list.setProperty(ASListWidget.PROP_CHECKABLE, false);
		media_list.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		media_list.setProperty(ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_NONE);
		media_list.setProperty(ASListWidget.PROP_NAME_FONT_SIZE, 0);
		media_list.build();
		// The lists are filled once here; updateOrderDialog() only toggles their visibility and
		// never re-syncs them.
		media_list.sync(_medias);
		// Keeps at least 200 pixels of height for the list whatever its contents.
		media_list.setMinimumSize(new Dimension(media_list.getMinimumSize().width, 200));
		
		c.weighty = 1;
		p.add(l_selected_files = new ASLabel("Selected files:", ASGUI.COLOR_TEXT_SUBTLE), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 50;
		p.add(file_list = new ASFileListWidget(this, false, true), c);
		file_list.setProperty(ASListWidget.PROP_SCROLL, true);
		file_list.setProperty(ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {2, 3});
		file_list.setProperty(ASListWidget.PROP_CHECKABLE, false);
		file_list.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		file_list.setProperty(ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_NONE);
		file_list.setProperty(ASListWidget.PROP_DISPLAY_MODE, ASListWidget.PROP_DISPLAY_MODE_MINIMAL);
		file_list.setProperty(ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {2, 3, 4});
		file_list.build();
		file_list.sync(_files);
		
		file_list.setMinimumSize(new Dimension(file_list.getMinimumSize().width, 200));

		return p;
	}
	
	@SuppressWarnings("rawtypes")
	public ASPanel createButtonsPanel() {
		ASPanel p_buttons = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		
		b_place_order = new ASButton("Place order", ASGUI.COLOR_SUCCESS);
		b_place_order.setHorizontalTextPosition(SwingConstants.LEFT);
		b_place_order.addActionListener(this);
		ASGUI.setComponentDimensions(b_place_order, 125, 30);
		
		b_cancel = new ASButton("Cancel", ASGUI.getMatIcon("clear"), ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		
		l_price_list = new ASLabel("<html><a style='color: rgb(166, 167, 190);' href='#'>Price list</a></html>", ASGUI.getMatIcon("open_in_new", ASGUI.COLOR_LINK));
		// Pressing the link hands a fixed web address to ASUtil.openURL.
		l_price_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				ASUtil.openURL("https://vendor.example/lab");
			}
		});
		
		// On Mac, Cancel sits at the left and Place order at the far right; elsewhere the two
		// swap. The spacer with weightx 100 takes the spare width, pushing the price link and the
		// last button to the right edge, and REMAINDER closes the row.
		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel, c);
			c.weightx = 100;
			p_buttons.add(new ASLabel(""), c);
			c.weightx = 1;
			p_buttons.add(l_price_list, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			p_buttons.add(b_place_order, c);
		} else {
			p_buttons.add(b_place_order, c);
			c.weightx = 100;
			p_buttons.add(new ASLabel(""), c);
			c.weightx = 1;
			p_buttons.add(l_price_list, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			p_buttons.add(b_cancel, c);
		}
		return p_buttons;
	}
	
	public ASMediaOrderPanel getSelectedPanel() { return _selected_panel; }
	
	/**
	 * Collapses any earlier selection before storing the new one; passing null returns to the view
	 * with all panels.
	 */
	public void setSelectedPanel(final ASMediaOrderPanel panel) {
		if (_selected_panel!=null) {
			_selected_panel.collapse();
			_selected_panel=null;
		}
		_selected_panel = panel;
		if (panel != null) {
			try {
				// compatible() may prompt the user; on false the method returns before expand()
				// and before the refresh at the end, while the panel stays stored as the
				// selection.
				if (! panel.compatible()) {
					return;
				}
			} catch (IxtaroTokenExpiredException e) {
				// On token expiry the main window is told and this dialog is closed.
				ASWindow.getWindow().tokenExpired();
				setVisible(false);
				dispose();
			}
			panel.expand();
		}
		updateOrderDialog();
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == b_place_order) {
				// Payload shape: the title id under "title" when a title exists, and under "data"
				// the lists "media" (media ids) and "files" (path strings), both possibly empty.
				JSONObject payload = new JSONObject();
				if (_title != null) {
					payload.put("title", _title.id);
				}
				ArrayList<String> media_ids = new ArrayList<String>();
				if (_medias != null && _medias.size() > 0) {
					for(Iterator<ASMedia> it=_medias.iterator(); it.hasNext(); ) {
						ASMedia m = it.next();
						media_ids.add(m.id);
					}
				}
				JSONObject data = new JSONObject();
				data.put("media", media_ids);
				// Files
				ArrayList<String> file_paths = new ArrayList<String>();
				if (_files != null && _files.size() > 0) {
					for(Iterator<ASFile> it=_files.iterator(); it.hasNext(); ) {
						ASFile f = it.next();
						file_paths.add(f.toStringPath());
					}
				}
				data.put("files", file_paths);
				
				payload.put("data", data);
				
				// A selected panel exists here because the button is enabled only while one is
				// chosen. The panel gets the whole payload plus the data object to add its order
				// fields, and a false result stops before any confirmation.
				if (getSelectedPanel().compileOrder(payload, data)) {
					int answer = ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "Please confirm submitting work order to the ixtaro Media lab staff.\n\nA mail thread will be initiated were can further manage your order.", "Lab order");
					if (answer == ASOptionPane.YES_OPTION) {
						// Place order
						JSONObject response = ASCommon.eventPOST("/workspace/lab/order", payload);
						if (ASGUI.checkResponse(response, "Could not place lab order, please contact support!'", "Lab order")) {
							JSONObject result = ASUtil.jsonGetJSON(response, "result");
							// The id read from the response's "result" object is shown in the
							// thank-you message.
							String order_id = ASUtil.jsonGetString(result, "id");
							setVisible(false);
							dispose();
							ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Lab order placed - email has been dispatched with order details.");
							ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"Thank you! Lab order #"+order_id+" placed - email has been dispatched with order confirmation."+
								"\n\nCheck 'Lab orders' online for progress and feedback.",
								"Lab order",
								ASOptionPane.INFORMATION_MESSAGE);
						}
					}
				}
			} else if (e.getSource() == b_cancel) {
				setVisible(false);
				dispose();
			}
			// Runs after every button action, including after the dialog has been disposed.
			updateOrderDialog();
		} catch (Exception ex) {
			// Any exception from building or posting the order goes to ASCommon.warning instead of
			// leaving the event handler.
			ASCommon.warning(ex);
		}
	}
	
	private JSONObject getData() throws IxtaroException {
		JSONObject data = new JSONObject();
		return data;
	}
	
	/**
	 * Called after construction, on each selection change and after each button action. Every
	 * child of p_content is cast to JComponent, so only Swing components may be added there. With
	 * nothing selected all service panels show; otherwise only the selected one does.
	 */
	public void updateOrderDialog() {
		ASCommon.debug("updateExportDialog()");
		setTitle(genTitle());
		for(int idx=0; idx < p_content.getComponentCount(); idx++) {
			final JComponent c = (JComponent) p_content.getComponent(idx);
			if (c instanceof ASMediaOrderPanel) {
				ASMediaOrderPanel mop = (ASMediaOrderPanel)c;
				mop.updateOrderPanel();
				if (getSelectedPanel()!=null) {
					mop.setVisible(mop == getSelectedPanel());
				} else {
					mop.setVisible(true);
				}
			}
		}
		// Selection lists only show when non-empty, category labels only when no panel is selected
		l_selected_media.setVisible(_medias != null && _medias.size() > 0);
		media_list.setVisible(_medias != null && _medias.size() > 0);
		l_selected_files.setVisible(_files != null && _files.size() > 0);
		file_list.setVisible(_files != null && _files.size() > 0);
		l_work.setVisible(getSelectedPanel() == null);
		l_mastering.setVisible(getSelectedPanel() == null);
		l_process.setVisible(getSelectedPanel() == null);
		l_export.setVisible(getSelectedPanel() == null);
		l_post.setVisible(getSelectedPanel() == null);
		l_filler.setVisible(getSelectedPanel() == null);

		// Enabling only while a panel is selected keeps actionPerformed() from reaching a null
		// panel.
		b_place_order.setEnabled(getSelectedPanel() != null);
	}
	
	

	/**
	 * Entry point for initiating order.
	 * 
	 * @param files - Files to include in the order
	 * 
	 * @return - false if lab services are not enabled for the workspace
	 */
	static public boolean initiateOrder(final ASTitle title, ArrayList<ASMedia> medias, final ArrayList<ASFile> files, int preselect_category) {
		// When lab services are off, admins may open the signup page in a browser and other users
		// get a warning; either way false is returned and no dialog is created.
		if (! ASCommon.getWorkspace().labEnabled()) {
			if (ASCommon.adminRole()) {
				int answer = ASOptionPane.showConfirmDialog(ASWindow.getWindow(), "ixtaro Media Lab services are not turned on for your workspace.\n\nOpen a web browser were you can enable lab orders, giving ixtaro staff access to your storage?", "Lab order");
				if (answer == ASOptionPane.YES_OPTION) {
					ASUtil.openURL(ASCommon.getFrontendURL()+"/signup?lab=true");
				}
			} else {
				ASOptionPane.showMessageDialog(ASWindow.getWindow(), "ixtaro Media Lab services are not turned on for your workspace!\n\nPlease contact workspace administrators to have them enable lab orders for you.", "Lab order", ASOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		// The constructor lays out and shows the dialog itself, so the instance is not kept.
		new ASMediaOrderDialog(ASWindow.getWindow(), title, medias, files, preselect_category);
		return true;
	}
}
