/*
 * Keeps a side panel cart of media and files that all share one job type (7 for delivery, 10 for
 * stream) and turns them into a job on the server. Callers fill it through add(), and every change
 * goes through notifyUpdated(), which redraws the title, count and list visibility and then runs
 * the caller's on_update callback. The submit button leads through actionPerformed into
 * createDelivery or createStream. Each of these runs inside an ASProgressDialog, asks the server
 * for item sizes, posts a "job/create" payload and opens the frontend at the new job. On success
 * the cart is emptied through clear().
 */
package com.ixtaro.gui.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASProxy;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASHelpButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.list.media.ASMediaListWidget;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;

import org.json.simple.JSONObject;

/**
 * The panel is laid out as three GridBag rows: a header holding the title, help and close
 * controls, a scrollable content area with one media list and one file list, and a submit button
 * footer.
 */
public class ASMediaCart extends ASPanel implements ActionListener {
	private static final long serialVersionUID = -840238593808407480L;
	
	/**
	 * Runs after every content change, including removals made inside either list widget; it may
	 * be null.
	 */
	private Runnable on_update;
	int type;  // Job type of the items in the cart, -1 when empty
	
	ASHelpButton b_help;
	
	ASLabel l_title;
	ASScrollPane sp_content;
	ASMediaListWidget media_list;
	ASFileListWidget file_list;
	
	ASButton b_close;
	ASButton b_submit;

	/**
	 * The window is passed on to both list widgets; on_update is stored and later called from
	 * notifyUpdated().
	 */
	public ASMediaCart(Window window, Runnable on_update) {
		super(new GridBagLayout());
		
		this.on_update = on_update;
		type = -1; // invalid
		
		// Content panel
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// These constraints are shared by the three outer rows: each row fills the full width
		// (REMAINDER), and weighty is raised per row further down.
		c.insets.left = 3;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100.0;
		c.insets.top = 10;
		// Head
		ASPanel p_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.weightx = 100.0;
		c2.gridheight = GridBagConstraints.REMAINDER;
		// The title gets weightx 100 and the buttons 1, so nearly all spare header width goes to
		// the title and the help and close buttons stay at the right edge.
		p_header.add(l_title = new ASLabel(), c2);
		ASGUI.setComponentFont(l_title, null, Font.BOLD, 2);
		c2.weightx = 1.0;
		p_header.add(b_help = new ASHelpButton(), c2);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_header.add(b_close = new ASButton(ASGUI.getMatIcon("close")), c2);
		b_close.addActionListener(this);
		b_close.setTransparentBackground(true);
		// A 1-pixel matte line at the bottom only separates the header from the content.
		p_header.setBorder(
			BorderFactory.createMatteBorder(0,0, 1, 0, ASGUI.COLOR_BORDER));
		// The help button's URI and the title text are set in updateMediaCartPanel(), so both stay
		// unset until the first update.
		add(p_header, c);
		
		// Content
		ASPanel p_content = new ASPanel(new GridBagLayout());
		c2 = ASGUI.createDefaultGridbagconstraints();
		c2.weightx = 100.0;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		// Medias
		p_content.add(media_list = new ASMediaListWidget(window), c2);
		// Both lists are set up the same way: no own scrolling (the outer scroll pane scrolls
		// them), no checkboxes, no context menu, no header, minimal rows, and items the user can
		// remove.
		media_list.setProperty(
			ASListWidget.PROP_SCROLL, false);
		media_list.setProperty(
			ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {2, 3});
		media_list.setProperty(
			ASListWidget.PROP_CHECKABLE, false);
		media_list.setProperty(
			ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		media_list.setProperty(
			ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_NONE);
		media_list.setProperty(
			ASListWidget.PROP_DISPLAY_MODE, ASListWidget.PROP_DISPLAY_MODE_MINIMAL);
		media_list.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
		media_list.setProperty(ASListWidget.PROP_NAME_FONT_SIZE, 0);
		// Properties are set before build(), but PROP_ON_UPDATE is attached after it, so removing
		// an item from the list refreshes the cart.
		media_list.build();
		media_list.setProperty(ASListWidget.PROP_ON_UPDATE, new Runnable() {
			@Override
			public void run() {
				ASMediaCart.this.notifyUpdated();
			}});

		// Files
		p_content.add(file_list = new ASFileListWidget(window, false, true), c2);
		file_list.setProperty(
			ASListWidget.PROP_SCROLL, false);
		file_list.setProperty(
			ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {2, 3});
		file_list.setProperty(
			ASListWidget.PROP_CHECKABLE, false);
		file_list.setProperty(
			ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		file_list.setProperty(
			ASListWidget.PROP_HEADER_DISPLAY, ASListWidget.PROP_HEADER_DISPLAY_NONE);
		file_list.setProperty(
			ASListWidget.PROP_DISPLAY_MODE, ASListWidget.PROP_DISPLAY_MODE_MINIMAL);
		file_list.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
		// The file list sets hidden columns a second time, this time with column 4 added, before
		// build().
		file_list.setProperty(
			ASListWidget.PROP_HIDDEN_COLUMNS, new int[] {2, 3, 4});
		
		file_list.build();
		file_list.setProperty(ASListWidget.PROP_ON_UPDATE, new Runnable() {
			@Override
			public void run() {
				ASMediaCart.this.notifyUpdated();
			}});
		
		// This empty label takes the remaining height (weighty 100) at the bottom of the content,
		// which keeps both lists packed at the top.
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weighty = 100.0;
		p_content.add(new ASLabel(), c2);
		
		// The content row gets weighty 100 against the footer's 1, so the scroll pane absorbs
		// almost all extra height.
		c.weighty = 100.0;
		add(sp_content = new ASScrollPane(p_content,
				ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);
		// The scroll pane and its viewport are made non-opaque and borderless so the panel
		// background shows through.
		sp_content.setOpaque(false);
		sp_content.getViewport().setOpaque(false);
		sp_content.setBorder(BorderFactory.createEmptyBorder());
		
		// Foot
		c.weighty = 1.0;
		c.gridheight = GridBagConstraints.REMAINDER;
		// The submit button starts with empty text; updateMediaCartPanel() gives it its label and
		// colours.
		add(b_submit = new ASButton("", ASGUI.getMatIcon("open_in_new"), ASGUI.COLOR_ACTION), c);
		b_submit.addActionListener(this);

		// Width is fixed at 360 by the minimum, preferred and maximum sizes; height starts at 400
		// and can grow without limit.
		setMinimumSize(new Dimension(360, 0));
		setPreferredSize(
			new Dimension(360, 400));
		setMaximumSize(
			new Dimension(360, Integer.MAX_VALUE));

	}
	
	/**
	 * Refreshes the panel and notifies the update listener.
	 */
	private void notifyUpdated() {
		updateMediaCartPanel();
		if (this.on_update != null)
			this.on_update.run();
	}
	
	/**
	 * Adds a batch of a given job type. If the cart already holds items of another type, the user
	 * must confirm before both lists are emptied; declining leaves the cart unchanged. Either list
	 * argument may be null.
	 */
	public void add(
			int type,
			ArrayList<ASMedia> medias,
			ArrayList<ASFile> files) {
		ASCommon.debug("ASMediaCart::add("+type+","+medias+" "+files+")");
		
		
		// When the cart is empty the type check is skipped, so a leftover type from an earlier
		// batch never triggers the prompt.
		if (hasContent() && this.type != type) {
			int exc = ASOptionPane.showConfirmDialog(
					ASWindow.getWindow(),
					"Can't mix items in cart, clear pending and continue with new selection?"); 
			if (exc != ASOptionPane.YES_OPTION)
				return;
			media_list.clear();
			file_list.clear();
		}
		
		// The type is replaced only after the mix check passes, so a cancelled add keeps the old
		// type.
		this.type = type;
		
		if (medias != null)
			media_list.addMedias(medias);
		if (files!= null)
			file_list.addFiles(files);
		notifyUpdated();
	}

	/**
	 * Single-file form: unlike the list form, no confirmation is asked; the type is simply
	 * overwritten and the file appended.
	 */
	public void add(int type, ASFile file) {
		this.type = type;
		file_list.add(file);
		notifyUpdated();
	}
	
	/**
	 * Resets the type to -1, so the next add() of any type goes in without a prompt.
	 */
	public void clear() {
		media_list.clear();
		file_list.clear();
		this.type = -1;
		notifyUpdated();
	}

	/**
	 * Both lists are counted, so a cart holding only files still counts as having content.
	 */
	public boolean hasContent() {
		if (media_list.count() > 0 || file_list.count() > 0)
			return true;
		return false;
	}
	
	/**
	 * Close empties the cart. Submit branches on the cart type; for a type other than 7 or 10,
	 * including -1, no job is started and only the panel is refreshed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_close) {
			clear();
		} else if (e.getSource() == b_submit) {
			switch (this.type) {
			
			// Delivery passes clear() as the completion callback, so the cart empties only after
			// the job is created.
			case 7:
				createDelivery(media_list.getMedias(), file_list.getFiles(), new Runnable() {

					@Override
					public void run() {
						clear();
					}});
				break;
			// A stream needs at least one media item; files alone are rejected here with a
			// warning.
			case 10:
				if (media_list.count() == 0) {
					ASOptionPane.showMessageDialog(
							ASWindow.getWindow(),
							"No media added for streaming!", "Send stream",
							ASOptionPane.WARNING_MESSAGE);
					return;
				}
				
				// Check media streamable
				for (ASMedia media : media_list.getMedias()) {
					// Each streamable media is checked for a proxy fetched with arguments 3 and
					// "hddef". Non-streamable media are skipped. One Cancel on any prompt aborts
					// the whole submit, and no job is created.
					try {
						if (!media.isStreamable())
							continue;
						ASProxy proxy = media.fetchProxy(3, "hddef");
						// A null proxy means none exists yet. On OK the loop moves on without the
						// status check, which would fail on null.
						if (proxy == null) {
							int option =
									ASOptionPane
									.showConfirmDialog(
										ASWindow.getWindow(),
										"Media '"+media.name+"' is not streamable yet - no proxy available!\n\n"
										+"The streaming proxy transcode will be initiated, meanwhile user will be able to view proxy if available.\n\n"
										+"Proceed anyway?",
										"Stream",
										ASOptionPane.OK_CANCEL_OPTION);
							if (option != ASOptionPane.OK_OPTION)
								return;
							continue;
						}
						// The proxy exists but its status is not exactly "online" (the comparison
						// is case-sensitive). On OK, the loop continues.
						if (!proxy.status.equals("online")) {
							int option =
									ASOptionPane
									.showConfirmDialog(
										ASWindow.getWindow(),
										"Media '"+media.name+"' is not streamable yet - the proxy has not finished transcoding!\n\n"
										+"Hint: check jobs for transcode progress. " +
										"Meanwhile user will be able to view proxy if available.\n\n"
										+"Proceed anyway?", "Stream",
										ASOptionPane.OK_CANCEL_OPTION);
							if (option != ASOptionPane.OK_OPTION)
								return;
						}
					} catch (IxtaroTokenExpiredException tee) {
						// An expired token is passed to the window's tokenExpired() handler, and
						// the submit stops without a job.
						ASCommon.warning(tee);
						ASWindow.getWindow().tokenExpired();
						return;
					} catch (Exception ex) {
						// Any other failure while checking proxies stops the submit and shows the
						// exception text.
						ASCommon.warning(ex);
						ASOptionPane.showMessageDialog(
								ASWindow.getWindow(),
								"Failed to check proxy status! Details: "+ex,
								"Stream",
								ASOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				
				// Reached only when every streamable media passed or the user accepted each
				// warning.
				createStream(media_list.getMedias(), file_list.getFiles(), new Runnable() {

					@Override
					public void run() {
						clear();
					}});

				break;
			}
			// Runs as soon as the switch returns, for both job types and for unknown ones.
			notifyUpdated();
		}		
	}

	/**
	 * Builds the title from the item count: with type 7 and 3 items it reads "To deliver (3):";
	 * with 0 items the count is left out, giving "To deliver:". Any type other than 7 or 10 leaves
	 * the title as it was.
	 */
	public void updateMediaCartPanel() {
		int count = (media_list.count() + file_list.count());
		String s =
				count > 0 ? ( " ("+count+")") : ""; 
		
		switch (this.type) {
		case 7: l_title.setText("To deliver"+s+":"); break;
		case 10:  l_title.setText("To stream"+s+":");break;
		}
		// A list with no items is hidden, so an empty list takes no height.
		media_list.setVisible(media_list.count() > 0);
		file_list.setVisible(file_list.count() > 0);
		// The help path uses "deliver" only for type 7; every other type, including -1, gets
		// "stream".
		this.b_help.setURI("vault/"+(type==7?"deliver":"stream"));
		
		this.b_submit.setText("NEXT - RECIPIENTS");
		this.b_submit.setBackground(ASGUI.COLOR_ACTION);
		this.b_submit.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);	
	}
	
	/**
	 * Sizes every selected item on the server, then posts a type-7 job. Each returned path becomes
	 * one task, keyed "0", "1", "2" and so on in the server's result order.
	 */
	public void createDelivery(
			final ArrayList<ASMedia> selected_medias, final ArrayList<ASFile> selected_files,
			final Runnable on_complete) {
		// The work runs in the Runnable handed to ASProgressDialog, shown with the text
		// "Calculating size of delivery at server..".
		new ASProgressDialog(
				ASWindow.getWindow(),
				new Runnable() {
					@Override
					public void run() {

						JSONObject tasks = new JSONObject();
						long total_size = 0;
						// Fetch sizes of all items and build the delivery tasks
						JSONObject data = new JSONObject();
						data.put("op", "getsize");
						// Every medium and every file is sent for sizing, by its toStringID();
						// either list may be null.
						ArrayList<String> paths = new ArrayList<String>();
						if (selected_medias != null) {
							for (int i=0; i<selected_medias.size(); i++) {
								paths.add(selected_medias.get(i).toStringID());
							}
						}
						if (selected_files != null) {
							for (int i=0; i<selected_files.size(); i++) {
								paths.add(selected_files.get(i).toStringID());
							}
						}
						data.put("path", paths); 
						JSONObject response = ASCommon.eventGET("workspace/file", data);
						ASCommon.debug("Delivery size calculation response: "+response);
						// A "message" key in the response is treated as an error: the progress
						// dialog is hidden and no job is created.
						if (response.containsKey("message")) {
							String error_message = ASUtil.jsonGetString(response, "message");
							ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
							ASOptionPane.showMessageDialog(
									ASWindow.getWindow(),
									"Could not calculate size of files on server/share, details:\n\n"+error_message,
									"Create delivery", ASOptionPane.WARNING_MESSAGE);
							return;
						}
						// The result is cast to a list of JSON objects, each with a "path" and a
						// size under "result".
						ArrayList<JSONObject> result = (ArrayList<JSONObject>)response.get("result");
						int uri = 0;
						// Each returned path is matched case-insensitively, media first, then
						// files. A matching medium adds its id; a matching file adds its media id
						// only when it has one.
						for (JSONObject d : result) {
							String path = ASUtil.jsonGetString(d, "path");
							long size = ASUtil.jsonGetLong(d, "result");
							total_size += size;
							JSONObject task_data = new JSONObject();
							task_data.put("source", path);
							task_data.put("size", size);
							ASFile file = null;
							if (selected_medias != null)
								for (ASMedia media : selected_medias) {
									if (media.toStringID().equalsIgnoreCase(path)) {
										file = media;
										task_data.put("media", media.id);
										break;
									}
								}
							if (file == null && selected_files != null)
								for (ASFile f : selected_files) {
									if (f.toStringID().equalsIgnoreCase(path)) {
										file = f;
										if (f.getMediaId() != null)
											task_data.put("media", f.getMediaId());
										break;
									}
								}
							// A returned path that matches no selected item throws an Error, which
							// aborts the Runnable.
							if (file == null)
								throw new Error("Could not find media or file for size calculated path: "+path);
							tasks.put(""+uri, task_data);
							if (file.is_dir())
								task_data.put("directory", true);
							uri++;
						}
						
						// A total of zero, including an empty result list, shows a warning and
						// stops before any job is posted.
						if (total_size == 0) {
							ASOptionPane.showMessageDialog(
									ASWindow.getWindow(),
									"Unable to delivery - selection is empty - files/folders has zero size!",
									"Create delivery", ASOptionPane.WARNING_MESSAGE);
							return;
						}
		    			ASProgressDialog.getProgressDialog().setText(
		    					"Submitting delivery to ixtaro...");
		    			// The submit button is marked as executing; the finally block below resets
		    			// it on every path, including the early returns for errors.
		    			b_submit.setExecuting(true);
		    
		    			try {
			    			// 3600*24*30 is 2,592,000, thirty days counted in seconds, passed to
			    			// ASUtil.future() for the job's expiry.
			    			Date date_expires = ASUtil.future(3600*24*30);
			                JSONObject payload = new JSONObject();
			                payload.put("type", 7);
			                payload.put("status", "init");
			                payload.put("expires", date_expires);
			                payload.put("tasks", tasks);
			                payload.put("size", total_size);
			                response = ASCommon.eventPOST("job/create", payload);
			    
			    			if (ASCommon.isDEBUG())
				                ASCommon.debug("Create delivery response: "+response);
			                // A "message" key means the job was not created; the server's text is
			                // shown.
			                if (response.containsKey("message")) {
			                    ASOptionPane.showMessageDialog(ASWindow.getWindow(),
				                        "Could not create delivery, details:\n\n"+ASUtil.jsonGetString(response, "message"),
				                        "Create delivery", ASOptionPane.WARNING_MESSAGE);
				                    return;
			                    }
			                // An "exception" key is reported as an internal error and also stops
			                // here.
			                if (response.containsKey("exception")) {
			                    ASOptionPane.showMessageDialog(ASWindow.getWindow(),
				                        "An internal error occurred when creating delivery, details:\n\n"+ASUtil.jsonGetString(response, "message"),
				                        "Create delivery", ASOptionPane.ERROR_MESSAGE);
				                    return;
				                }

							// Update monitor
			                ASWindow.getMonitor().fasttrackAppSummary();
			                
			                // The new job's id is read from the first entry of the "result" list.
			                JSONObject job_data = ((ArrayList<JSONObject>)response.get("result")).get(0);
			                String job_id = ASUtil.jsonGetString(job_data, "id");
			                
			                // Open browser at new job
			                ASUtil.openURL(ASCommon.getFrontendURL()+"/outbound/"+job_id+"/edit");
			                // The frontend is opened at "/outbound/<id>/edit" before this
			                // notification is shown.
			                ASWindow.getNotificationPanel().showNotification(
			                		ASLogRecord.INFO,
			                		"Delivery created, you have been redirected to ixtaro.io to finish up delivery - add recipients.");
			                // on_complete runs only after a successful post, so a failed submit
			                // keeps the cart filled.
			                if (on_complete != null)
			                    on_complete.run();
		    			} finally {
			                b_submit.setExecuting(false);
		    			}
					}
				},
				"Calculating size of delivery at server..",
				true,
				-1
			);
	}

	
	/**
	 * Builds a type-10 job. Unlike delivery, it asks the server only for items whose size is below
	 * zero, and the sizes it gets back are written into those item objects.
	 */
	public void createStream(
			final ArrayList<ASMedia> selected_medias, final ArrayList<ASFile> selected_files,
			final Runnable on_complete) {
		// The lists are logged at debug level before the progress dialog starts.
		ASCommon.debug("ASMediaCart::createStream("+selected_medias+","+selected_files+")");
		new ASProgressDialog(
				ASWindow.getWindow(),
				new Runnable() {
					@Override
					public void run() {
						// Fetch sizes for items that lack one
						ArrayList<String> missing_size_paths = new ArrayList<String>();
						// An item whose size is negative counts as unsized; items with size 0 or
						// more are sent without a request.
						if (selected_medias != null) {
							for (int i=0; i<selected_medias.size(); i++) {
								ASMedia media = selected_medias.get(i);
								if (media.size < 0)
									missing_size_paths.add(media.toStringID());
							}
						}
						if (selected_files != null) {
							for (int i=0; i<selected_files.size(); i++) {
								ASFile file = selected_files.get(i);
								if (file.size < 0)
									missing_size_paths.add(file.toStringID());
							}
						}
						// When every item already has a size, no request is made.
						if (missing_size_paths.size() > 0) {
							JSONObject data = new JSONObject();
							data.put("op", "getsize");
							data.put("path", missing_size_paths); 
							JSONObject response = ASCommon.eventGET("workspace/file", data);
							// On a "message" error the dialog is hidden and no job is posted.
							if (response.containsKey("message")) {
								String error_message = ASUtil.jsonGetString(response, "message");
								ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
								ASOptionPane.showMessageDialog(
										ASWindow.getWindow(),
										"Could not calculate size of files on server/share, details:\n\n"+error_message,
										"Create stream", ASOptionPane.WARNING_MESSAGE);
								return;
							}
							// Each size is written into the first medium whose ID matches
							// (case-insensitive). Files are searched only when no medium matched.
							ArrayList<JSONObject> result = (ArrayList<JSONObject>)response.get("result");
							for (JSONObject d : result) {
								String path = ASUtil.jsonGetString(d, "path");
								long size = ASUtil.jsonGetLong(d, "result");
								// A returned path that matches nothing is skipped here, whereas
								// createDelivery throws.
								boolean consumed = false;
								if (selected_medias != null)
									for (ASMedia media : selected_medias) {
										if (media.toStringID().equalsIgnoreCase(path)) {
											media.size = size;
											consumed = true;
											break;
										}
									}
								if (!consumed && selected_files != null)
									for (ASFile file : selected_files) {
										if (file.toStringID().equalsIgnoreCase(path)) {
											file.size = size;
											break;
										}
									}
							}
						}
						
						// Tasks are numbered in list order, media first and then files. For
						// example, 2 media and 1 file give the keys "0", "1" and "2".
						JSONObject tasks = new JSONObject();
						long total_size = 0;
						int uri = 0;
						// Media tasks carry the media id, and "stream": true when isStreamable()
						// holds; file tasks carry neither.
						if (selected_medias != null)
							for (ASMedia media : selected_medias) {
	
								total_size += media.size;
								JSONObject task_data = new JSONObject();
								task_data.put("source", media.toStringID());
								task_data.put("size", media.size);
								task_data.put("media", media.id);
								// A size that stayed negative, because the server returned no
								// matching path, is added to the total as it is.
								if (media.isStreamable())
									task_data.put("stream", true);
								tasks.put(""+uri, task_data);
								if (media.is_dir())
									task_data.put("directory", true);
								uri++;
							}
						if (selected_files != null)
							for (ASFile file : selected_files) {
								total_size += file.size;
								JSONObject task_data = new JSONObject();
								task_data.put("source", file.toStringID());
								task_data.put("size", file.size);
								tasks.put(""+uri, task_data);
								if (file.is_dir())
									task_data.put("directory", true);
								uri++;
							}
						
		    			// No zero-total check exists here, so the job is posted whatever the
		    			// total.
		    			ASProgressDialog.getProgressDialog().setText(
		    					"Submitting stream to ixtaro...");
		    			b_submit.setExecuting(true);
		    
		    			// The same response handling as delivery follows; the finally block resets
		    			// the submit button.
		    			try {
			    			// The expiry is again 2,592,000, thirty days counted in seconds.
			    			Date date_expires = ASUtil.future(3600*24*30);
			                JSONObject payload = new JSONObject();
			                payload.put("type", 10);
			                payload.put("status", "init");
			                payload.put("expires", date_expires);
			                payload.put("tasks", tasks);
			                payload.put("size", total_size);
			                JSONObject response = ASCommon.eventPOST("job/create", payload);
			    
			    			if (ASCommon.isDEBUG())
				                ASCommon.debug("Create stream response: "+response);
			                if (response.containsKey("message")) {
			                    ASOptionPane.showMessageDialog(ASWindow.getWindow(),
				                        "Could not create stream, details:\n\n"+ASUtil.jsonGetString(response, "message"),
				                        "Create stream", ASOptionPane.WARNING_MESSAGE);
				                    return;
			                    }
			                if (response.containsKey("exception")) {
			                    ASOptionPane.showMessageDialog(ASWindow.getWindow(),
				                        "An internal error occurred when creating stream, details:\n\n"+ASUtil.jsonGetString(response, "message"),
				                        "Create stream", ASOptionPane.ERROR_MESSAGE);
				                    return;
				                }

							// Update monitor
			                ASWindow.getMonitor().fasttrackAppSummary();
			                
			                // The job id comes from the first entry of "result", as in
			                // createDelivery.
			                JSONObject job_data = ((ArrayList<JSONObject>)response.get("result")).get(0);
			                String job_id = ASUtil.jsonGetString(job_data, "id");
			                
			                // Open browser at new job
			                ASUtil.openURL(ASCommon.getFrontendURL()+"/streams/"+job_id+"/edit");
			                // The frontend is opened at "/streams/<id>/edit". on_complete, which
			                // is clear() when called from submit, runs only after this succeeds.
			                ASWindow.getNotificationPanel().showNotification(
			                		ASLogRecord.INFO,
			                		"Stream created, you have been redirected to ixtaro.io to finish up delivery - add recipients.");
			                if (on_complete != null)
			                    on_complete.run();
		    			} finally {
			                b_submit.setExecuting(false);
		    			}
					}
				},
				"Calculating size of stream at server..",
				true,
				-1
			);
	}
	

}
