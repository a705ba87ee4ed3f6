/*
 * Builds a side panel that shows the details of one media item or, when the media argument is
 * null, of one title. The constructor lays out a header with a close button, rows for name,
 * folder, size, date and status, and then a tabbed pane whose Metadata, Tags, Quality and Proxies
 * tabs come from the create* methods. Tags and Quality are added only for media. The starting tab
 * comes from a user setting or the caller, and each later tab change is written back to that
 * setting. Tag combo boxes and the custom tail edit button report to itemStateChanged and
 * actionPerformed, which call media.edit and then refresh the vault later on the event thread. The
 * inner quality panels list quality checks, keep at most one expanded, and send status changes
 * with a PUT request.
 */
package com.ixtaro.gui.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASProxy;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.list.media.ASMediaListRowWidget;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.simple.JSONObject;

public class ASVaultSidePanel extends ASPanel implements ItemListener, ActionListener {

	private static final long serialVersionUID = 6201680350552745216L;
	/**
	 * Accepted as the constructor's tab argument and stored under the "media-metadata-tab" user
	 * setting. They are compared case-insensitively when the starting tab is chosen.
	 */
	public static String TAB_METADATA = "metadata";
	public static String TAB_TAGS = "tags";
	public static String TAB_QUALITY = "quality";
	public static String TAB_PROXIES = "proxies";
	
	/**
	 * Owning vault panel. It is refreshed after every successful edit and asked to close this
	 * panel when the hide button is pressed.
	 */
	ASVaultPanel vault;
	ASTitle title;
	/**
	 * Null when a title is shown. Every media-only path, namely the Tags and Quality tabs and the
	 * tag and quality listeners, exists only when this is set.
	 */
	ASMedia media;
	ASButton b_hide;
	ASTabbedPane tp;
	/**
	 * Assigned only while createTagsPanel meets a tag whose isTail() is true, so both stay null
	 * when no such tag exists.
	 */
	ASTextField tf_tail;
	ASButton b_edit_tail;
	
	/**
	 * String form of the media data, or of the title JSON, taken once at the end of the
	 * constructor and returned by getHash.
	 */
	String hash;
	
	/**
	 * Callers must pass a non-null title whenever media is null, because the title's fields are
	 * read directly. A null tab means the saved setting decides which tab opens.
	 */
	public ASVaultSidePanel(ASVaultPanel tbp, ASTitle title, ASMedia media, String tab) {
		super(new GridBagLayout());
		this.vault = tbp;
		this.title = title;
		this.media = media;
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0,0,0,0);
		// With gridwidth REMAINDER, every component added to this panel with c takes a full row of
		// its own.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		
		// Create header, frame self
		ASPanel p_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c_header = new GridBagConstraints();
		c_header.insets.left = 5;
		c_header.fill = GridBagConstraints.HORIZONTAL;
		c_header.weightx = 100;
		c_header.gridheight = GridBagConstraints.REMAINDER;
		ASLabel l;
		p_header.add(l = new ASLabel((media!=null ? "MEDIA" : "TITLE")+" INFO:", ASGUI.COLOR_TEXT_INACTIVE), c_header);
		
		// The label has weight 100 and the button weight 1, so nearly all spare width goes to the
		// label and the close button sits at the right edge.
		c_header.weightx = 1;
		c_header.gridwidth = GridBagConstraints.REMAINDER;
		p_header.add(b_hide = new ASButton(ASGUI.getMatIcon("clear")), c_header);
		b_hide.setTransparentBackground(true);{
			// Clicks on the close button reach actionPerformed, which asks the vault to close the
			// side panel.
			b_hide.addActionListener(this);
		}
		
		p_header.setOpaque(true);
		p_header.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
		add(p_header, c);
				
		// Create main content
		c.insets = new Insets(5, 10, 1, 10);
		ASPanel p_ident = new ASPanel(new GridBagLayout());
		GridBagConstraints c_ident = new GridBagConstraints();
		
		c_ident.gridheight = GridBagConstraints.REMAINDER;
		ASTextPane pane;
		// Shows the media filename, or the title name when no media is given.
		p_ident.add(pane = new ASTextPane((media!=null ? media.getFilename() : title.name), ASGUI.COLOR_TEXT), c_ident);
		ASGUI.setComponentFont(pane, ASGUI.getFontName(1), -1, 0);
		
		c_ident.weightx = 100;

		// An empty spacer with weight 100 takes the free width, so the icon added next ends up at
		// the right edge.
		p_ident.add(new ASLabel(), c_ident);
		c_ident.weightx = 1;
		c_ident.gridwidth = GridBagConstraints.REMAINDER;
		p_ident.add(new ASLabel((media!=null ? ASMediaListRowWidget.getMediaIcon(media, ASGUI.COLOR_TEXT,18,18) : ASGUI.getMatIcon("local_movies"))), c_ident);
		
		add(p_ident, c);		
		
		if(media!=null) {
			// A filetype of 0 gets a folder icon; any other value gets a file icon.
			add(l = new ASLabel("/"+media.getFolder(), ASGUI.getMatIcon(media.filetype==0 ? "folder" : "insert_drive_file", ASGUI.COLOR_TEXT_DISABLED), ASGUI.COLOR_TEXT_DISABLED), c);
		} else {
			add(l = new ASLabel("/"+title.path, ASGUI.getMatIcon("folder", ASGUI.COLOR_FOLDER_IXTARO), ASGUI.COLOR_TEXT_DISABLED), c);
		}
		ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, -1);
		
		c.insets = new Insets(1, 10, 10, 10);
		ASPanel p_info = new ASPanel(new GridBagLayout());
		GridBagConstraints c_info = new GridBagConstraints();
		c_info.gridheight = GridBagConstraints.REMAINDER;
		c_info.weightx = 50;
		c_info.fill = GridBagConstraints.HORIZONTAL;
		// Size comes from media.size, or from the "size" entry of the title's metrics, and is
		// formatted by ASUtil.strFileSize.
		p_info.add(l = new ASLabel(ASUtil.strFileSize(media!=null ? media.size : ASUtil.jsonGetLong(title.metrics, "size")), ASGUI.COLOR_TEXT_DISABLED), c_info);
		ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, -1);		
		
		// The pattern yields a two-digit year, month and day separated by dots, followed by a
		// 24-hour hour and minute.
		p_info.add(l = new ASLabel(new SimpleDateFormat("yy.MM.dd HH:mm").format((media!=null ? media.created : title.created)), ASGUI.COLOR_TEXT_DISABLED), c_info);
		ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, -2);
		
		c_info.weightx = 1;
		c_info.gridwidth = GridBagConstraints.REMAINDER;
		if(media!=null) {
			// The status checks run in order, so the offline flag only changes the colour when the
			// status is none of the four named values. Uploading and transcoding also swap the
			// empty icon for a spinner.
			Color col = ASGUI.COLOR_SUCCESS;
			ImageIcon icon = ASGUI.getEmptyIcon();
			if(media.status.equalsIgnoreCase("uploading")) {
				col = ASGUI.COLOR_UPLOAD;
				icon = ASGUI.getSpinnerIcon();
			} else if (media.status.equalsIgnoreCase("transcoding")) {
				col = ASGUI.COLOR_PROCESS;
				icon = ASGUI.getSpinnerIcon();
			} else if (media.status.equalsIgnoreCase("archived")) {
				col = ASGUI.COLOR_ERROR_LIGHT;
			} else if (media.status.equalsIgnoreCase("deleted")) {
				col = ASGUI.COLOR_TEXT;
			} else if (media.offline) {
				col = ASGUI.COLOR_ABORTED;
			}
			p_info.add(new ASLabel(media.status, icon, col), c_info);
		} else {
			// An empty label takes the status slot for titles so the info row keeps the same
			// columns.
			p_info.add(new ASLabel(""), c_info);
		}
		
		add(p_info, c);		
		
		// Tabbed pane (metadata, tags, quality, proxies)
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		
		add(tp = new ASTabbedPane(), c);

		// The tab order is Metadata 0, Tags 1, Quality 2, Proxies 3 for media, and Metadata 0,
		// Proxies 1 for titles. The index choices below and in the change listener depend on this
		// order.
		tp.addTab("Metadata", ASGUI.getMatIcon("info_outline"), createMetadataPanel());
		if(media!=null) {
			tp.addTab("Tags", ASGUI.getMatIcon("local_offer"), createTagsPanel());
			tp.addTab("Quality", ASGUI.getMatIcon("check_circle"), createQualityPanel());
		}
		tp.addTab("Proxies", ASGUI.getMatIcon("burst_mode"), createProxiesPanel());
		
		// An explicit tab argument overrides the saved setting. Tags or Quality fall back to
		// Metadata for a title, because those tabs are not added.
		String start_tab = ASCommon.getUser().getSetting("media-metadata-tab", TAB_METADATA);
		if(tab!=null)
			start_tab = tab;
		if(start_tab.equalsIgnoreCase(TAB_TAGS) || start_tab.equalsIgnoreCase(TAB_QUALITY)) {
			if(media==null)
				start_tab = TAB_METADATA;
		}
		// A name that matches none of the four constants leaves the selection as the tabbed pane
		// set it.
		if(start_tab.equalsIgnoreCase(TAB_METADATA)) {
			tp.setSelectedIndex(0);
		} else if(start_tab.equalsIgnoreCase(TAB_TAGS)) {
			tp.setSelectedIndex(1);
		} else if(start_tab.equalsIgnoreCase(TAB_QUALITY)) {
			tp.setSelectedIndex(2);
		} else if(start_tab.equalsIgnoreCase(TAB_PROXIES))
			tp.setSelectedIndex(media!=null ? 3 : 1);
		
		// The listener is added only after the initial setSelectedIndex, so choosing the starting
		// tab does not overwrite the saved setting.
		tp.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Remember active tab
				String key;
				// Only media panels have four tabs, so the check 3<getTabCount() tells whether
				// index 1 or 2 is Tags or Quality, or whether the index belongs to a title's
				// Proxies tab.
				if(tp.getSelectedIndex()==0)
					key = TAB_METADATA;
				else if(tp.getSelectedIndex()==1 && 3<tp.getTabCount())
					key = TAB_TAGS;
				else if(tp.getSelectedIndex()==2 && 3<tp.getTabCount())
					key = TAB_QUALITY;
				else
					key = TAB_PROXIES;
				ASCommon.getUser().setSetting("media-metadata-tab", (tp.getSelectedIndex()==1 ? TAB_TAGS : key));
			}
		});		

		// Computed last, after all tabs are built. String concatenation turns the data into text.
		this.hash = (media!=null ? ""+media.getData(true, true) : ""+title.toJSON());

	}
	
	public String getHash() {
		return this.hash;
	}
	
	public ASMedia getMedia() {
		return this.media;
	}
	
	/**
	 * Recursively renders one metadata value as a panel. JSON objects and lists become a header
	 * row followed by nested chunks at depth+1, and each level beyond 0 is indented by 10 pixels.
	 * Any other value becomes a row of label, selectable text and spacer.
	 */
	private ASPanel createMetadataChunkPanel(String key, Object o, int depth) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		if(depth>0)
			c.insets.left = 10;

		// The check tests the concrete ArrayList class. json-simple's JSONArray extends ArrayList
		// and so counts here, while any other value falls through to the simple row and is shown
		// by toString.
		if(o instanceof JSONObject || o instanceof ArrayList) {
			// Recursive
			if(key!=null) {
				p.add(new ASLabel(key.toUpperCase()+":"), c);
				c.weightx = 100;
				c.gridwidth = GridBagConstraints.REMAINDER;
				p.add(new ASLabel(""), c);
			}
			
			if(o instanceof JSONObject) {
				// JSONObject
				JSONObject metadata = (JSONObject) o;
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 100;
				// Keys are copied and sorted alphabetically, so rows keep a stable order whatever
				// order the underlying map iterates in.
				List<String> subkeys = new ArrayList<String>(metadata.keySet());
				Collections.sort(subkeys);
				for (String subkey : subkeys) {
					p.add( createMetadataChunkPanel(subkey, metadata.get(subkey), depth+1), c);
				}
				return p;

			} else {
				// ArrayList (of JSONObjects probably)
				ArrayList<JSONObject> list = (ArrayList<JSONObject>) o;
				int idx=0;
				for (JSONObject item : list) {
					p.add( createMetadataChunkPanel(idx+"", item, depth+1), c);
					idx++;
				}
				return p;
			}
			
		}
		
		// Simple value
		c.gridwidth = 1;
		ASLabel l;
		// This branch needs a non-null key, because replace is called on it. Underscores become
		// spaces before the text goes through ASUtil.UCFC; for example "frame_rate" is passed as
		// "frame rate".
		p.add(l = new ASLabel( ASUtil.UCFC(key.replace("_", " "))+":", ASGUI.COLOR_TEXT_DISABLED), c);
		ASTextPane tp;
		// A null value is shown as the literal text "NULL".
		p.add( tp = new ASTextPane( (o!=null ? o.toString() : "NULL"), ASGUI.COLOR_TEXT_INACTIVE, true), c );
		ASGUI.setComponentFont(tp, null, -1, -1);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);

		return p;
	}

	
	/**
	 * Returns at once with a spinner as the view. The real content is built in a Runnable queued
	 * on the event dispatch thread, which then replaces the viewport view.
	 */
	private ASScrollPane createMetadataPanel() {
		final ASScrollPane sp = new ASScrollPane(new ASLabel(ASGUI.getSpinnerIcon()), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				ASPanel p = new ASPanel(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.weightx = 100;
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.anchor = GridBagConstraints.NORTHWEST;
				
				// Metadata
				JSONObject metadata = (media!=null ? media.metadata : title.metadata);
				// Take out tags bit (handled in separate tab)
				JSONObject tags = null;
				// Only the omdb, ffprobe and cpl sections are shown, each under a "media" header.
				// The tags section is lifted out and shown inside the ixtaro section instead; any
				// other section is not displayed.
				if(metadata!=null && !metadata.isEmpty()) {
					for (Object key : metadata.keySet()) {
						String section = (String)key;
						if(section.equalsIgnoreCase("omdb") || section.equalsIgnoreCase("ffprobe") || section.equalsIgnoreCase("cpl")) {
							p.add( createMetadataChunkPanel("media", metadata.get(key), 0), c);
						} else if(section.equalsIgnoreCase("tags")){
							tags = (JSONObject)metadata.get(key);
						}
					}
				}
				// System fields
				JSONObject ixtaro_metadata = new JSONObject();
				if(media!=null) {
					if(media.description!=null)
						ixtaro_metadata.put("description", media.description);
					ixtaro_metadata.put("creator", media.creator);
					ixtaro_metadata.put("created", media.created);
					if(media.modified!=null)
						ixtaro_metadata.put("modified", media.modified);
					if(tags!=null)
						ixtaro_metadata.put("tags", tags);
					ixtaro_metadata.put("ID", media.id);
				} else if(title!=null) {
					ixtaro_metadata.put("creator", title.creator);
					ixtaro_metadata.put("created", title.created);
					if(title.modified!=null)
						ixtaro_metadata.put("modified", title.modified);
					if(tags!=null)
						ixtaro_metadata.put("tags", tags);
					ixtaro_metadata.put("ID", title.id);
				}
				// The order of the put calls does not matter, because createMetadataChunkPanel
				// sorts the keys before rendering.
				p.add( createMetadataChunkPanel("ixtaro", ixtaro_metadata, 0), c);
				
				
				
				
				// A trailing spacer with full vertical weight absorbs extra height so the rows
				// stay pinned to the top.
				c.weighty = 100;
				c.gridheight = GridBagConstraints.REMAINDER;
				p.add(new ASLabel(""), c);
				sp.setViewportView(p);
			}
		});

		return sp;
	}

	/**
	 * Builds a combo box for one tag. Index 0 is a " - " placeholder that carries only the tag id.
	 * The media's current value is matched case-insensitively against each value's text, and idx
	 * starts at 1 to skip the placeholder. For example, with values A and B and a current value
	 * "b", index 2 is selected.
	 */
	private ASComboBox<ASTagValue> createTagEditor(ASTag tag) {
		ASComboBox<ASTagValue> cb = new ASComboBox<ASTagValue>();
		ASTagValue tv_none = new ASTagValue(" - ");
		tv_none.tag = tag.id;
		cb.addItem(tv_none);
		int idx = 1;
		for (ASTagValue tv : tag.getValues()) {
			cb.addItem(tv);
			if(media.getTagValue(tag.name)!=null && ((String)media.getTagValue(tag.name)).equalsIgnoreCase(tv.value)) {
				cb.setSelectedIndex(idx);
			}
			idx++;
		}
		// Type tags can be edited only by lab staff, and ext tags are never editable.
		cb.setEnabled((!tag.isType() || ASCommon.isLabStaff()) && !tag.isExt());
		// The listener is attached after the initial selection, so preselecting the current value
		// does not trigger an edit.
		cb.addItemListener(this);
		return cb;
	}
	
	private ASScrollPane createTagsPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		final ASScrollPane sp = new ASScrollPane(p, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
	
		// Sort tags
		ArrayList<ASTag> tags = ASTag.getTags();
		// Ascending by the order field, compared by subtraction; for example orders 3 and 7 give
		// -4, so the tag with order 3 comes first.
		Collections.sort(tags, new Comparator<ASTag>() {
			@Override
			public int compare(ASTag t1, ASTag t2) {
				return t1.order-t2.order;
			}
		});
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		for (ASTag tag : tags) {
			// Ordinary tags get a labelled combo box. The tail tag gets a text field with an edit
			// button instead.
			if(!tag.isTail()) {
				p.add(ASGUI.createFormPanel(ASUtil.UCFC(tag.name)+":", 100, createTagEditor(tag)), c);
			} else {
				// Custom tail tag
				ASPanel p_tail = new ASPanel(new GridBagLayout());
				GridBagConstraints c_tail = new GridBagConstraints();
				c_tail.fill = GridBagConstraints.HORIZONTAL;
				ASLabel l;
				p_tail.add(l = new ASLabel("Custom(tail):"), c_tail);
				ASGUI.setComponentDimensions(l, 120, l.getPreferredSize().height);
				c_tail.weightx = 100;
				// Current tail value, or an empty field when the media has none.
				String tv_tail = (String) media.getTagValue("tail");
				p_tail.add(tf_tail = new ASTextField(tv_tail!=null ? tv_tail : ""), c_tail);
				// A press on the field is forwarded to the edit button. b_edit_tail is assigned a
				// few lines below, before any press can happen.
				tf_tail.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						b_edit_tail.doClick();
					}
				});
				// The field is not edited in place. Changes go through the edit button's input
				// dialog in actionPerformed, which sets the text after a successful edit.
				tf_tail.setEnabled(false);
				c_tail.weightx = 1;
				c_tail.gridwidth = GridBagConstraints.REMAINDER;
				p_tail.add(b_edit_tail = new ASButton(ASGUI.getMatIcon("edit")), c_tail);
				b_edit_tail.addActionListener(this);
				b_edit_tail.setTransparentBackground(true);
				c.insets.left = 1;
				p.add(p_tail, c);
				c.insets.left = 1;
			
			}
		}
		
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);
		
		return sp;
	}
	
	/*
	 Quality tab content
	 */
	private ASScrollPane createQualityPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		final ASScrollPane sp = new ASScrollPane(p, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.top = 20;
		
		
		// Checksum
		if(!ASUtil.nullToEmpty(media.checksum).isEmpty()) {
			String icon_name = "checksum_";
			String[] parts = media.checksum.split("\\|");
			String verified_status = parts[1];
			// Text after the first dash is kept only when that dash is not the first character, so
			// a status beginning with "-" is shown unchanged.
			if(verified_status.indexOf("-")>0) {
				verified_status = verified_status.substring(verified_status.indexOf("-")+1).trim();
			}
			parts = parts[0].split(":");
			// Dashes are removed from the lowercased algorithm, so "SHA-256" becomes the icon name
			// "checksum_sha256".
			icon_name += parts[0].toLowerCase().replace("-", "");
			final String checksum = parts[1];
			ASLabel l;
			p.add(ASGUI.createFormPanel(
				new ASLabel("Checksum:", 
					ASGUI.getMatIcon(icon_name, ( verified_status.indexOf("unverified")==-1 ? ASGUI.COLOR_SUCCESS : ASGUI.COLOR_TEXT_ACTIVE ), 24)),
				l = new ASLabel(checksum, ASGUI.COLOR_TEXT_ACTIVE), 
				Integer.MAX_VALUE, 
				new ASLabel(verified_status, ASGUI.COLOR_TEXT_DISABLED)), c
			);
			// Pressing the checksum copies it to the clipboard. A notification is shown only when
			// a window exists.
			l.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					e.consume();
					ASUtil.copyToClipboard(checksum);
					if(ASWindow.getWindow()!=null) {
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Copied '"+checksum+"' to clipboard...");
					}
				}
			});
		}
		
		// Available media quality tests
		ArrayList<JSONObject> mediaqualities;
		try {
			mediaqualities = ASMedia.fetchMediaQualities();
		} catch (IxtaroTokenExpiredException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			return sp;
		}
		// Sort on level
		Collections.sort(mediaqualities, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				return ASUtil.jsonGetInt(o1, "level", 0)-ASUtil.jsonGetInt(o2, "level", 0);
			}
		});
		JSONObject validation;
		// Requires non-null media metadata. A missing "qualities" entry just leaves every quality
		// without validation data.
		ArrayList<JSONObject> validations = (ArrayList<JSONObject>) media.metadata.get("qualities");
		for (JSONObject media_quality : mediaqualities) {
			// Level-0 qualities are never listed.
			if(ASUtil.jsonGetInt(media_quality, "level")==0)
				continue; // Skip these
			JSONObject quality_data = null;
			if(validations!=null) {
				// The media's validation record is matched to the quality by equal "id" strings,
				// and the first match wins.
				for (Iterator iterator = validations.iterator(); iterator.hasNext();) {
					validation = (JSONObject) iterator.next();
					if(ASUtil.jsonGetString(validation, "id").equals(ASUtil.jsonGetString(media_quality, "id"))) {
						quality_data = validation;
						break;
					}
				}
			}
			// The shared parent is passed in so an expanding panel can find and collapse its
			// siblings.
			p.add(new ASQualityPanel(media_quality, quality_data, p), c);
		}
		
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);
	
		return sp;
	}
	
	/**
	 * Builds one proxy card. Status must be non-null. A size below 0 hides the size row, and null
	 * dates or a null id hide their rows.
	 */
	private ASPanel createProxyVariantPanel(String name, String icon_name, String variant, String type, String status, long size, Date created, Date modified, String id) {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.top = 5;

		Color icon_color = ASGUI.COLOR_TEXT;
		Color status_color = ASGUI.COLOR_SUCCESS;
		// Transcoding and offline get their own colours and tooltip. Any other status, including
		// the default "online", gets the success colour.
		if(status.equalsIgnoreCase("transcoding")) {
			icon_color = ASGUI.COLOR_TEXT_DISABLED;
			status_color = ASGUI.COLOR_PROCESS;
			p.setToolTipText("A "+type+" proxy is being transcoded for this media, please check jobs for progress.");
		} else if(status.equalsIgnoreCase("offline")) {
			icon_color = ASGUI.COLOR_TEXT_INACTIVE;
			status_color = ASGUI.COLOR_ERROR_LIGHT;
			p.setToolTipText("The "+type+" proxy files is missing!");
		} else {
			p.setToolTipText("This media has a "+type+" proxy.");
		}
		
		p.add(new ASLabel(name+":", ASGUI.getMatIcon(icon_name, icon_color), icon_color), c);
		c.insets.top = 1;
		p.add(ASGUI.createFormPanel("Status: ", 60, new ASLabel(status, status_color)), c);
		if(created!=null)
			p.add(ASGUI.createFormPanel("Created: ", 60, new ASLabel(new SimpleDateFormat("yy.MM.dd HH:mm").format(created))), c);
		if(modified!=null)
			p.add(ASGUI.createFormPanel("Modified: ", 60, new ASLabel(new SimpleDateFormat("yy.MM.dd HH:mm").format(modified))), c);
		p.add(ASGUI.createFormPanel("Variant: ", 60, new ASLabel(variant)), c);
		if(-1<size) {
			ASPanel p_size;
			// The size is shown human-readable, with the exact byte count in the tooltip.
			p.add(p_size = ASGUI.createFormPanel("Size: ", 60, new ASLabel(ASUtil.strFileSize(size))), c);
			p_size.setToolTipText(size+" bytes");
		}
		if(id!=null)
			p.add(ASGUI.createFormPanel("ID: ", 60, new ASTextPane(id, true)), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);
		return p;
	}
	
	/*
	 Proxies tab content
	 */
	private ASScrollPane createProxiesPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		final ASScrollPane sp = new ASScrollPane(p, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.top = 20;
		
		String proxy_status = null;
		String proxy_id;
		Date proxy_created;
		Date proxy_modified;
		long proxy_size = -1;
		JSONObject media_proxy;
		JSONObject proxy_variant;
		int proxy_type;
		String key;
		JSONObject proxies = (media!=null ? media.proxies : title.proxies);
		if(proxies!=null) {
			// Types are visited in the order of ASProxy.TYPES, so cards are grouped by type.
			for (int proxy_type_index: ASProxy.TYPES) {
				proxy_type = proxy_type_index;
				key = ASProxy.typeToKey(proxy_type);
				if(proxies.containsKey(key)) {
					proxy_id = null;
					proxy_created = null;
					proxy_modified = null;
					proxy_status = null;
					
					proxy_variant = ASUtil.jsonGetJSON(proxies, key);
					for (Object variant : proxy_variant.keySet()) {
						media_proxy = ASUtil.jsonGetJSON(proxy_variant, (String)variant);
						proxy_id = ASUtil.jsonGetString(media_proxy, "id");
						// Missing fields default to status "online" and size -1, the latter hiding
						// the size row.
						proxy_status = ASUtil.jsonGetString(media_proxy, "status", "online");
						proxy_size = ASUtil.jsonGetLong(media_proxy, "size", -1);
						proxy_created = ASUtil.jsonGetDate(media_proxy, "created");
						proxy_modified = ASUtil.jsonGetDate(media_proxy, "modified");
	
						// Get type descriptions
						String name = "?";
						String icon_name = null;
						String type = null;
						// Types 0 to 4 get a display name, icon and description. Any other type
						// keeps the name "?" and a null icon name and type.
						if(proxy_type==0) {
							name = "Image";
							icon_name = "image";
							type = "JPEG image";
						} else if(proxy_type==1) {
							name = "Video";
							icon_name = "play_arrow";
							type = "MP4 video";
						} else if(proxy_type==2) {
							name = "Audio";
							icon_name = "audiotrack" ;
							type = "MP3 audio";
						} else if(proxy_type==3) {
							name = "Stream";
							icon_name = "live_tv";
							type = "HLS streaming";							
						} else if(proxy_type==4) {
							name = "Subtitles";
							icon_name = "subtitles";
							type = "VTT subtitle";							
						}
						p.add(createProxyVariantPanel(name, icon_name, (String) variant, type, proxy_status, proxy_size, proxy_created, proxy_modified, proxy_id), c);
					}
				}
			}
			// The "t" entry is one thumbnail object rather than a map of variants. It is shown as
			// variant "default", online, with no size and no id.
			if(proxies.containsKey("t")) {
				JSONObject thumb_proxy = ASUtil.jsonGetJSON(proxies, "t");
				proxy_id = null;
				proxy_created = ASUtil.jsonGetDate(thumb_proxy, "created");
				String name = "?";
				String icon_name = "crop_7_5";
				String type = null;
				name = "Thumbnail";
				icon_name = "image";
				type = "JPEG thumbnail";							
				p.add(createProxyVariantPanel(name, icon_name, "default", type, "online", -1, proxy_created, null, proxy_id), c);								
			}			
		} else {
			p.add(new ASLabel("No proxies available!", ASGUI.COLOR_INACTIVE), c);
		}
		
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);
	
		return sp;
	}

	
	/**
	 * The combo box also fires a DESELECTED event for the old item, so returning early on anything
	 * else makes each change issue exactly one edit.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange()!=ItemEvent.SELECTED)
			return;
		// User changed tag in tag panel
		final ASComboBox cb = (ASComboBox) e.getSource();
		final ASTagValue tv_new = (ASTagValue) cb.getSelectedItem();
		// The previous value is read before the edit so the notification can show old and new
		// values.
		Object tv_old = media.getTagValue(tv_new.getTag().name);
		final String prev_value = tv_old!=null ? (String)tv_old : null;
		
		try {
			// Choosing the " - " placeholder, which has no id, sends an empty string as the value.
			// On any failure a warning is logged and the vault is not refreshed.
			media.edit(tv_new.tag, (tv_new.id!=null ? tv_new.id : ""));
		} catch (IxtaroTokenExpiredException ex) {
			ASCommon.warning(ex);
			ASWindow.getWindow().tokenExpired();
			return;
		} catch (IxtaroException ex) {
			ASCommon.warning(ex);
			return;
		}
		
		// Refresh later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				vault.refresh();
				// For example, changing a tag from 'A' to 'B' reads "...tag <name>: 'A'>'B'!"; a
				// missing value on either side is shown as "-".
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
					"Successfully updated media "+media.getFilename()+" tag "+tv_new.getTag().name+": "+
					(prev_value!=null ? "'"+prev_value+"'" : "-") +
					">" +
					(tv_new.id!=null ? "'"+tv_new.value+"'" : "-") +
					"!"
				);
			}
		});
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==b_edit_tail) {
			// The dialog is prefilled with the current text and returns null on cancel. An empty
			// string is still sent as the new value.
			String new_value = ASOptionPane.showInputDialog(ASWindow.getWindow(), "Edit custom tail tag:", tf_tail.getText());
			if(new_value!=null) {
				ASTag tag_tail = ASTag.get("tail");
				try {
					media.edit(tag_tail.id, new_value);
					// The field text changes only after media.edit succeeds.
					tf_tail.setText(new_value);
				} catch (IxtaroTokenExpiredException ex) {
					ASCommon.warning(ex);
					ASWindow.getWindow().tokenExpired();
					return;
				} catch (IxtaroException ex) {
					ASCommon.warning(ex);
					return;
				}					
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						vault.refresh();
						ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Successfully updated custom media tail tag!");
					}
				});
				
			} // Cancelled dialog
			
		} else if(e.getSource()==b_hide) {
			vault.closeSidepanel();
		}
	}

	/**
	 * One collapsible row per quality check. quality_data holds the check's definition and
	 * validation_data this media's record for it, which is null when the check has never run. The
	 * header is built once, while the content is rebuilt on each expand.
	 */
	private class ASQualityPanel extends ASPanel implements ActionListener {
		
		private static final long serialVersionUID = 8012216810432962941L;

		JSONObject quality_data;
		JSONObject validation_data;
		
		boolean expanded = false;
		
		ASPanel parent;
		ASPanel p_content;
		ASLabel l_expand;
		ASLabel l_header;
		ASButton b_run;
		ASButton b_stop;
		ASButton b_set_validated;
		ASButton b_validation_failed;
		ASButton b_remove_validation;
		
		public ASQualityPanel(JSONObject quality_data, JSONObject validation_data, ASPanel parent) {
			super(new GridBagLayout());
			
			this.quality_data = quality_data;
			this.validation_data = validation_data;
			this.expanded = false;
			this.parent = parent;
			
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			
			add(createHeader(), c);
			
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weighty = 100;
			c.insets.top = 5;
			c.insets.left = 5;
			add(p_content = new ASPanel(new GridBagLayout()), c);
			p_content.setVisible(false);
			
		}
		
		/**
		 * Only a quality named "checksum", in any letter case, counts as runnable. All others are
		 * checked off by hand. The name must be present.
		 */
		public boolean isRunnable() {
			String name = ASUtil.jsonGetString(quality_data, "name");
			return name.equalsIgnoreCase("checksum");
		}
		
		private ASPanel createHeader() {
			
			ASPanel p = new ASPanel(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			
			
			c.gridheight = GridBagConstraints.REMAINDER;
			String status = null;
			Color text_color = ASGUI.COLOR_TEXT;
			int text_style = Font.PLAIN;

			// Get most relevant status text, validation or quality name
			String status_hr;
			// The header shows the validation's status_hr when a record exists, otherwise the
			// quality name, and the text is highlighted when a record exists.
			if(validation_data==null) {
				status_hr = ASUtil.jsonGetString(quality_data, "name");
			} else {
				status_hr = ASUtil.jsonGetString(validation_data, "status_hr");
				status = ASUtil.jsonGetString(validation_data, "status");
				text_color = ASGUI.COLOR_TEXT_ACTIVE;
			}
			
			// Status
			ImageIcon icon = ASGUI.getEmptyIcon();
			String icon_name = null;
			Color icon_color = ASGUI.COLOR_TEXT;
			// Running shows a spinner. Validated adds a green icon and bold text, and failed a red
			// error icon. An unknown or missing status leaves the empty icon.
			if(status!=null) {
				if(status.equalsIgnoreCase("queued")) {
					icon_name = "access_time";
				} else if(status.equalsIgnoreCase("running")) {
					icon = ASGUI.getSpinnerIcon();
				} else if(status.equalsIgnoreCase("done")) {
					icon_name = "check_circle";
				} else if(status.equalsIgnoreCase("validated")) {
					icon_name = "check_circle";
					icon_color = ASGUI.COLOR_SUCCESS;
					text_style = Font.BOLD;
				} else if(status.equalsIgnoreCase("failed")) {
					icon_name = "error";
					icon_color = ASGUI.COLOR_ABORTED;
				}
			}
				
			p.add(this.l_expand = new ASLabel(ASGUI.getMatIcon("keyboard_arrow_right")), c);
			c.weightx = 100;
			c.insets.left = 5;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p.add( this.l_header = new ASLabel(status_hr, (icon_name!=null ? ASGUI.getMatIcon(icon_name, icon_color, 20) : icon), text_color), c );
			ASGUI.setComponentFont(l_header, null, text_style, 1);
			
			// Clicking anywhere on the header toggles the expanded state.
			p.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					e.consume();
					setExpanded(!expanded);
				}
			});
			
			return p;
		}
		
		/**
		 * Runnable checks get Run, Retry or Re-run plus Stop. Manual checks get Validated,
		 * Validation failed and Remove. Every button starts hidden and is then shown according to
		 * the status.
		 */
		private ASPanel createButtonsPanel() {
			
			ASPanel p = new ASPanel(new GridBagLayout());
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			
			String button_name;
			String run_icon_name;
			
			c.gridheight = GridBagConstraints.REMAINDER;
			p.add(new ASLabel("ACTIONS: ", ASGUI.COLOR_TEXT_INACTIVE), c);

			String name = ASUtil.jsonGetString(quality_data, "name");
			String status = ASUtil.jsonGetString(validation_data, "status");
			if(isRunnable()) {
				button_name = "Run";
				run_icon_name = "play_arrow";
				if(status!=null) {
					if(status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("failed")) {
						run_icon_name = "replay";
						button_name = "Retry";
					} else if(status.equalsIgnoreCase("validated")) {
						run_icon_name = "replay";
						button_name = "Re-run";
					}
				}
				p.add(b_run = new ASButton(button_name, ASGUI.getMatIcon(run_icon_name, 16), ASGUI.COLOR_ACTION), c);
				b_run.setRolloverIcon(ASGUI.getMatIconHover(run_icon_name, 16));
				ASGUI.setComponentDimensions(b_run, b_run.getPreferredSize().width, 24);
				b_run.addActionListener(this);
				b_run.setVisible(false);
				button_name = "Stop";
				p.add(b_stop = new ASButton(button_name, ASGUI.getMatIcon("stop", 16), ASGUI.COLOR_ACTION), c);
				b_stop.setRolloverIcon(ASGUI.getMatIconHover("stop", 16));
				ASGUI.setComponentDimensions(b_stop, b_stop.getPreferredSize().width, 24);
				b_stop.addActionListener(this);
				b_stop.setVisible(false);
				// Show relevant buttons
				if(status==null) {
					// Not run
					b_run.setVisible(true);
				} else {
					// While pending, queued or running only Stop is shown; in every other status
					// only the run button is shown.
					b_run.setVisible(!status.equalsIgnoreCase("pending") && !status.equalsIgnoreCase("queued") && !status.equalsIgnoreCase("running"));
					b_stop.setVisible(status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("queued") || status.equalsIgnoreCase("running"));
				}
				
			} else {
				// Manually checked off qualities, e.g. QC
				p.add(b_set_validated = new ASButton("Validated", ASGUI.getMatIcon("check", ASGUI.COLOR_SUCCESS, 16)), c);
				b_set_validated.setRolloverIcon(ASGUI.getMatIconHover("check", ASGUI.COLOR_SUCCESS, 16));
				ASGUI.setComponentDimensions(b_set_validated, b_set_validated.getPreferredSize().width, 24);
				b_set_validated.setTransparentBackground(true);
				b_set_validated.addActionListener(this);
				b_set_validated.setVisible(false);
				p.add(b_validation_failed = new ASButton("Validation failed", ASGUI.getMatIcon("cancel", ASGUI.COLOR_ABORTED, 16)), c);
				b_validation_failed.setRolloverIcon(ASGUI.getMatIconHover("cancel", ASGUI.COLOR_ABORTED, 16));
				ASGUI.setComponentDimensions(b_validation_failed, b_validation_failed.getPreferredSize().width, 24);
				b_validation_failed.setTransparentBackground(true);
				b_validation_failed.addActionListener(this);
				b_validation_failed.setVisible(false);
				
				p.add(b_remove_validation = new ASButton("Remove ", ASGUI.getMatIcon("delete_forever", 16)), c);
				b_remove_validation.setRolloverIcon(ASGUI.getMatIconHover("delete_forever", 16));
				ASGUI.setComponentDimensions(b_remove_validation, b_remove_validation.getPreferredSize().width, 24);
				b_remove_validation.setTransparentBackground(true);
				b_remove_validation.addActionListener(this);
				b_remove_validation.setVisible(false);
								
				// Qualities whose name mentions "ixtaro lab" show a note instead of buttons for
				// users who are not lab staff, and all three buttons stay hidden.
				if(name.toLowerCase().contains("ixtaro lab") && !ASCommon.isLabStaff()) {
					p.add(new ASLabel("- operated by ixtaro Lab staff -", ASGUI.COLOR_TEXT_INACTIVE), c);
				} else {
					// With no record, the Validated and Validation failed buttons are offered.
					// With a record, the button matching the current status is hidden and Remove
					// is added.
					if(status==null) {
						b_set_validated.setVisible(true);
						b_validation_failed.setVisible(true);
					} else {
						// Already done
						b_set_validated.setVisible(!status.equalsIgnoreCase("validated"));
						b_validation_failed.setVisible(!status.equalsIgnoreCase("failed"));
						b_remove_validation.setVisible(true);
					}
				}
			}
			
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100;
			p.add(new ASLabel(""), c);
			
			return p;
			
			
		}
	    
		/**
		 * Rebuilds the content from scratch on each expand, so it reflects the current data.
		 * Expanding collapses every sibling quality panel in the parent; collapsing only hides the
		 * content and resets the arrow and colour.
		 */
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
			
			p_content.removeAll();
			
			if(this.expanded) {
				
				// Hide rest
				for (int i = 0; i < parent.getComponentCount(); i++) {
					if(parent.getComponent(i) instanceof ASQualityPanel) {
						ASQualityPanel vp = (ASQualityPanel)parent.getComponent(i);
						if(vp!=this)
							vp.setExpanded(false);
					}
				}

				
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 100;
				c.insets.left = 10;
				c.gridwidth = GridBagConstraints.REMAINDER;
				
				ASPanel p_buttons = createButtonsPanel();
				
				if(this.validation_data!=null) {
					// Has been run
					String status = ASUtil.jsonGetString(validation_data, "status");
					
					c.insets.bottom = 5;
					c.insets.top = 5;
					// The quality's description is shown only once the check is validated.
					if(status.equalsIgnoreCase("validated")) {
						p_content.add(new ASLabel(ASUtil.jsonGetString(quality_data, "description"), ASGUI.COLOR_TEXT_DISABLED), c);
					}
					p_content.add(p_buttons, c);
					c.insets.bottom = 1;
					c.insets.top = 1;
					p_content.add(ASGUI.createFormPanel("Created: ", 60, new ASLabel(ASUtil.jsonGetDate(validation_data, "created")+"", ASGUI.COLOR_TEXT_ACTIVE)), c);
					p_content.add(ASGUI.createFormPanel("Status: ", 60, new ASLabel(status, ASGUI.COLOR_TEXT_ACTIVE)), c);
					Date date;
					// Optional timestamps appear in this fixed order, each only when present.
					for(String key : new String[]{"started", "finished", "failed"}) {
						date = ASUtil.jsonGetDate(validation_data, key);
						if(date!=null)
							p_content.add(ASGUI.createFormPanel(ASUtil.UCFC(key)+": ", 60, new ASLabel(date.toString(), ASGUI.COLOR_TEXT_ACTIVE)), c);
					}
					
					// A report or error message gets a read-only, wrapping white text area in a
					// scroll pane that takes the remaining height.
					if(validation_data.containsKey("message")) {
						// Text area with report/error
						String message = ASUtil.jsonGetString(validation_data, "message");
						
						// Add text area with report
						p_content.add(ASGUI.createFormPanel("Details/report: "), c);
						ASTextArea ta_message = new ASTextArea(message);
						ta_message.setForeground(Color.BLACK);
		        		ta_message.setEditable(false);
		        		ta_message.setLineWrap(true);
						ta_message.setWrapStyleWord(true);
						ta_message.setRows(60);
						ta_message.setColumns(50);
						ta_message.setOpaque(true);
		        		ta_message.setBackground(Color.WHITE);
		        		ASGUI.setComponentFont(ta_message, ASGUI.getFontName(1), -1, -1);
		        		c.weighty = 100;
		        		c.gridheight = GridBagConstraints.REMAINDER;
		        		p_content.add(new ASScrollPane(ta_message, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);
					} else {
						c.gridheight = GridBagConstraints.REMAINDER;
						ASLabel l;
						p_content.add(l=new ASLabel("No details available for this validation yet.", ASGUI.COLOR_TEXT_INACTIVE), c);
						ASGUI.setComponentFont(l, null, Font.ITALIC, -1);
					}
				} else {
					// Lacking validation
					c.insets.bottom = 5;
					c.insets.top = 5;
					// Reads "Not run yet" for runnable checks and "Not evaluated yet" for manual
					// ones.
					p_content.add(new ASLabel("Not "+(isRunnable() ? "run" : "evaluated")+" yet", ASGUI.COLOR_TEXT_DISABLED), c);	
					p_content.add(p_buttons, c);
				}					
				
				p_content.setVisible(true);
				l_expand.setIcon(ASGUI.getMatIcon("keyboard_arrow_down"));
				l_header.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
			} else {
				p_content.setVisible(false);
				l_expand.setIcon(ASGUI.getMatIcon("keyboard_arrow_right"));
				l_header.setForeground(ASGUI.COLOR_TEXT);
			}
			
		}

		/**
		 * Every action sends the media id and quality id. Run queues the check, and Stop and
		 * Validation failed set "failed". Validated sets "validated", and Remove sends
		 * remove=true.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String name = ASUtil.jsonGetString(quality_data, "name");
			JSONObject payload = new JSONObject();
			payload.put("media", media.id);
			payload.put("quality", ASUtil.jsonGetString(quality_data, "id"));
			String message = null;
			String str_action = null;
			String str_input_message_action = null;
			if(e.getSource()==b_run) {
				payload.put("status", "queued");
				str_action = (validation_data!=null ? "Re-run" : "Run")+
					(media.checksum!=null ? " "+media.getChecksumAlgorithm().toUpperCase() : "")+
					" checksum calculation "+
					(media.isUserChecksum() ? "and validation" : "")+
					" for media '"+media.getFilename()+"'?";
				message = "Re-run by " + ASCommon.getUserCode() + " @ " + ASUtil.now();
			} else if(e.getSource()==b_stop) {
				payload.put("status", "failed");
				str_action = "Abort "+
					media.getChecksumAlgorithm()+
					" checksum calculation "+
					(media.isUserChecksum() ? "and validation" : "")+
					" for media '"+media.getFilename()+"'?";
				message = "Aborted by " + ASCommon.getUserCode() + " @ " + ASUtil.now();
			} else if(e.getSource()==b_set_validated) {
				payload.put("status", "validated");
				str_input_message_action = "Set media '"+media.getFilename()+"' as "+name+" validated.\n\nPlease enter optional feedback/report:";
			} else if(e.getSource()==b_validation_failed) {
				payload.put("status", "failed");
				str_input_message_action = "Set media '"+media.getFilename()+"' "+name+" validation as FAILED\n\nPlease enter optional feedback (optional):";
			} else if(e.getSource()==b_remove_validation) {
				payload.put("remove", true);
				str_action = "Please confirm removing "+name+" validation for media "+media.getChecksumAlgorithm()+", this will clear all validation data performed so far!";
			}
			
			// Run, Stop and Remove use a confirmation dialog, and anything but OK cancels.
			// Validated and Validation failed instead ask for a message, where null means
			// cancelled and an empty string is accepted.
			if(str_action!=null) {
				if(ASOptionPane.showConfirmDialog(ASWindow.getWindow(), (str_action!=null ? str_action : "Are you sure you want to run this validation?"), "Run validation")!=JOptionPane.OK_OPTION) {
					// Cancelled
					return;
				}
			} else {
				// Input message dialog
				message = ASOptionPane.showInputDialog(ASWindow.getWindow(), str_input_message_action, "", true);
				// Cancelled
				if(message==null)
					return;
			}
			
			if(message!=null)
				payload.put("message", message);
		
			// The result is not applied to this panel directly. On a successful response the new
			// state appears through vault.refresh().
			JSONObject response = ASCommon.eventPUT("workspace/media/quality/edit", payload);
			// Check response
			if(ASGUI.checkResponse(response, "Could not update media quality!'", "Validation")) {
				ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Media validation were successfully updated." );
				vault.refresh();
			}
		}
	}
	
}
