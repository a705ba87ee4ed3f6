/*
 * Renders one ASIngestableMedia as a list row with filename, destination path, status, size, three
 * tag dropdowns (content, cat, subtitle), tail and checksum inputs, and a panel with the other
 * tags. The list calls createComponent once per column, which builds the widgets and fills each
 * dropdown from ASTag.get values behind a "-" entry. updateWidgetPanelChild then refreshes text,
 * colors and enabled state from the media's status. A user's dropdown choice reaches
 * itemStateChanged, which applies the tag through setTag to the selected rows and this one,
 * recomputes each destination folder and reports changed media to the owning
 * ASIngestableMediaListWidget. mute_events stops combo changes made by code from re-entering that
 * path.
 */
package com.ixtaro.gui.list.media;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.media.log.ASIngestableMedia;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ASIngestableMediaListRowWidget extends ASListRowWidget implements ItemListener {

	private static final long serialVersionUID = 7455919751891666073L;
	private ASIngestableMedia media;

	private ASLabel l_filename;
	private ASLabel l_dest_path;
	private ASLabel l_status;
	private ASLabel l_size;

	/**
	 * Each dropdown holds a "-" placeholder at index 0 followed by the tag's values, so value i of
	 * getValues() sits at index i + 1.
	 */
	private ASComboBox<ASTagValue> cb_cat;
	private ASComboBox<ASTagValue> cb_content;
	private ASComboBox<ASTagValue> cb_subtitles;

	private ASTextField tf_tail;
	/**
	 * Null when column 6 built l_validated instead (unknown media or DCP type); getChecksum and
	 * reset check for this.
	 */
	private ASTextField tf_checksum;
	private ASLabel l_validated;

	private ASPanel p_tags;

	public ASIngestableMediaListRowWidget(ASIngestableMedia media, ASListWidget list) {
		super(list);
		this.media = media;
	}

	public ASIngestableMedia getMedia() {
		return media;
	}

	@Override
	public Object getItem() {
		return getMedia();
	}

	@Override
	public Icon getIcon() {
		return getMediaIcon(media);
	}

	/**
	 * Return regular media icon, depends on determined media type.
	 * 
	 */
	public static Icon getMediaIcon(ASIngestableMedia media) {
		// No tint, 16 pixels.
		return getMediaIcon(media, null, 16);
	}

	/**
	 * Return regular media icon, depends on determined media type.
	 * 
	 */
	public static Icon getMediaIcon(ASIngestableMedia media, Color color, int size) {
		// The type is compared case-insensitively, so "vid" and "VID" give the same icon; any
		// other type gives the empty icon.
		ASTagValue tv_type = media.getTagValue("type");
		String type = tv_type.value;
		if (type.equalsIgnoreCase("VID")) {
			return ASGUI.getMatIcon("local_movies", color, size);
		} else if (type.equalsIgnoreCase("SND")) {
			return ASGUI.getMatIcon("music_note", color, size);
		} else if (type.equalsIgnoreCase("SUB")) {
			return ASGUI.getMatIcon("subtitles", color, size);
		} else if (type.equalsIgnoreCase("PIC")) {
			return ASGUI.getMatIcon("panorama", color, size);
		} else if (type.equalsIgnoreCase("DOC")) {
			return ASGUI.getMatIcon("note", color, size);
		} else if (type.equalsIgnoreCase("DCP")) {
			return ASGUI.getMatIcon("dcp", color, size);
		} else {
			return ASGUI.getEmptyIcon();
		}
	}

	/**
	 * Build regular tag/value detail label
	 * 
	 * @param tagvalue
	 *            Value to set
	 * @return Label created
	 */
	private ASLabel createTagLabel(String tagname, String tagvalue) {
		ASLabel l_tagvalue = new ASLabel(tagvalue);
		ASGUI.setComponentFont(l_tagvalue, null, -1, -1);
		// The background is chosen from the selection state when the label is built, and it only
		// changes when buildTagsPanel rebuilds the labels.
		l_tagvalue.setBackground(isSelected() ? ASGUI.COLOR_BACKGROUND_SELECTED_HOVERED : ASGUI.COLOR_BACKGROUND_SELECTED);
		l_tagvalue.setForeground(ASGUI.COLOR_TEXT);
		l_tagvalue.setOpaque(true);
		l_tagvalue.setRounded(true);
		l_tagvalue.setToolTipText("tag: " + tagname);

		return l_tagvalue;
	}

	/**
	 * Create contents dropdown popup.
	 */
	private void buildContents() {
		ASTag tag_content = ASTag.get("content");
		ASTagValue tv;
		cb_content.removeAllItems();
		ASTagValue selected_content = media.getTagValue("content");
		// getTagValue supplies the starting choice, but the first entry in media.getTags() for
		// this tag overrides it.
		for (ASTagValue tv2 : media.getTags()) {
			if (tv2.getTag().equals(tag_content)) {
				selected_content = tv2;
				break;
			}
		}
		cb_content.addItem(new ASTagValue("-"));
		int idx = 1;
		for (ASTagValue tv2 : tag_content.getValues()) {
			tv = tv2;
			cb_content.addItem(tv);
			// Example: with values [A, B, C] and B selected, idx is 2 when B is added, so index 2
			// is selected because "-" sits at 0.
			if (selected_content != null && tv.equals(selected_content)) {
				cb_content.setSelectedIndex(idx);
			}
			idx++;
		}
	}

	/**
	 * Create category dropdown popup.
	 */
	private void buildCategories() {
		ASTag tag_cat = ASTag.get("cat");
		ASTagValue tv;
		cb_cat.removeAllItems();
		ASTagValue selected_cat = media.getTagValue("cat");
		// Same lookup as buildContents: the first "cat" entry in the media's tags overrides
		// getTagValue.
		for (ASTagValue tv2 : media.getTags()) {
			if (tv2.getTag().equals(tag_cat)) {
				selected_cat = tv2;
				break;
			}
		}
		cb_cat.addItem(new ASTagValue("-"));
		int idx = 1;
		for (ASTagValue tv2 : tag_cat.getValues()) {
			tv = tv2;
			cb_cat.addItem(tv);
			if (selected_cat != null && tv.equals(selected_cat)) {
				cb_cat.setSelectedIndex(idx);
			}
			idx++;
		}
	}

	/**
	 * Create subtitle dropdown popup.
	 */
	private void buildSubtitles() {
		ASTag tag_language = ASTag.get("subtitle");
		ASTagValue tv;
		cb_subtitles.removeAllItems();
		ASTagValue selected_language = media.getTagValue("subtitle");
		// Same lookup for the "subtitle" tag.
		for (ASTagValue tv2 : media.getTags()) {
			if (tv2.getTag().equals(tag_language)) {
				selected_language = tv2;
				break;
			}
		}
		cb_subtitles.addItem(new ASTagValue("-"));
		int idx = 1;
		for (ASTagValue tv2 : tag_language.getValues()) {
			tv = tv2;
			cb_subtitles.addItem(tv);
			if (selected_language != null && tv.equals(selected_language)) {
				cb_subtitles.setSelectedIndex(idx);
			}
			idx++;
		}
	}

	/**
	 * Create tags panel.
	 */
	private void buildTagsPanel() {
		p_tags.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.anchor = GridBagConstraints.EAST;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		// The filler with weight 100 takes the spare width, pushing the tag labels (weight 1) to
		// the right.
		p_tags.add(new ASLabel(), c); // Filler
		// Order tags
		Collections.sort(media.getTags(), new Comparator<ASTagValue>() {

			@Override
			public int compare(ASTagValue tv1, ASTagValue tv2) {
				// Ascending by tag order, so labels appear in tag order.
				return tv1.getTag().order - tv2.getTag().order;
			}
		});
		c.weightx = 1;
		for (ASTagValue tv : media.getTags()) {
			String tagname = tv.getTag().name;
			String tagvalue = tv.value;
			// These three tags already have their own dropdown columns.
			if (tagname.equals("content") || tagname.equals("cat") || tagname.equals("subtitle")) {
				continue;
			}
			p_tags.add(createTagLabel(tagname, tagvalue), c);
		}
		// The closing filler ends the grid row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_tags.add(new ASLabel(), c); // Filler
		p_tags.invalidate();
		p_tags.repaint();
	}

	public ASIngestableMediaListWidget getIngestableMediaListWidget() {
		return (ASIngestableMediaListWidget) getList();
	}

	/**
	 * Re-calculate destination path of media.
	 * 
	 */
	public ASIngestableMedia calculateDestination() {
		String destination_path_forced = getIngestableMediaListWidget().getDestinationPathForced();
		String result = media.calculateDestinationFolder(getIngestableMediaListWidget().getFolderMode(), destination_path_forced);
		// The row is only updated when the computed folder differs, ignoring case; e.g. result
		// "docs/a" shows as "/docs/a" and the media is returned, while an unchanged folder returns
		// null.
		if (!media.getDestinationFolder().equalsIgnoreCase(result)) {
			// Changed!
			l_dest_path.setText((result.startsWith("/") ? "" : "/") + result);
			l_dest_path.setToolTipText("Destination path within title folder at ixtaro storage: /" + result);
			media.setDestinationFolder(result);
			media.calculateDestinationPath();
			return media;
		}
		return null;
	}

	public String getTail() {
		// Empty text gives null; whitespace-only text is trimmed to an empty string, because the
		// length is checked before trimming.
		return tf_tail.getText().length() > 0 ? tf_tail.getText().trim() : null;
	}

	public String getChecksum() {
		return tf_checksum != null && tf_checksum.getText().length() > 0 ? tf_checksum.getText().trim() : null;
	}

	/**
	 * Update tag.
	 * 
	 * @param name
	 *            Tag name
	 * @param tv
	 *            Value to set
	 * @return Media if destination has changed, otherwise null.
	 */
	public ASIngestableMedia setTag(String name, ASTagValue tv) {
		// The media is updated first; the combo is then synced under mute_events so
		// setSelectedItem does not run itemStateChanged again.
		media.setTag(name, tv);
		mute_events = true;
		try {
			if (name.equals("content")) {
				// A null value or one without an id selects the "-" placeholder at index 0.
				if (tv != null && tv.id != null) {
					cb_content.setSelectedItem(tv);
				} else {
					cb_content.setSelectedIndex(0);
				}
			} else if (name.equals("cat")) {
				if (tv != null && tv.id != null) {
					cb_cat.setSelectedItem(tv);
				} else {
					cb_cat.setSelectedIndex(0);
				}
			} else if (name.equals("subtitle")) {
				if (tv != null && tv.id != null) {
					cb_subtitles.setSelectedItem(tv);
				} else {
					cb_subtitles.setSelectedIndex(0);
				}
			}
		} finally {
			// Cleared in finally so a failing combo update cannot leave the row ignoring user
			// events.
			mute_events = false;
		}
		// The return value tells itemStateChanged whether this media's destination moved.
		ASIngestableMedia result = calculateDestination();
		if (!media.unknown()) {
			buildTagsPanel();
		}
		updateWidgetPanelChild();
		return result;
	}

	/**
	 * Add tag values to the drop downs again and clear the text fields.
	 */
	public void reset() {
		// Rebuilds all three dropdowns like the build methods, but picks the selection from
		// getTagValue only, without the media.getTags() lookup.
		mute_events = true;
		try {
		int idx = 1;
		ASTag tag_content = ASTag.get("content");
		ASTagValue selected_content = media.getTagValue("content");
		cb_content.removeAllItems();
		cb_content.addItem(new ASTagValue("-"));
		for (ASTagValue tv : tag_content.getValues()) {
			cb_content.addItem((ASTagValue) tv);
			if (selected_content != null && tv.equals(selected_content)) {
				cb_content.setSelectedIndex(idx);
			}
			idx++;
		}

		idx = 1;
		ASTag tag_cat = ASTag.get("cat");
		ASTagValue selected_cat = media.getTagValue("cat");
		cb_cat.removeAllItems();
		cb_cat.addItem(new ASTagValue("-"));
		for (ASTagValue tv : tag_cat.getValues()) {
			cb_cat.addItem((ASTagValue) tv);
			if (selected_cat != null && tv.equals(selected_cat)) {
				cb_cat.setSelectedIndex(idx);
			}
			idx++;
		}

		ASTag tag_language = ASTag.get("subtitle");
		ASTagValue selected_language = media.getTagValue("subtitle");
		idx = 1;
		cb_subtitles.removeAllItems();
		cb_subtitles.addItem(new ASTagValue("-"));
		for (ASTagValue tv : tag_language.getValues()) {
			cb_subtitles.addItem((ASTagValue) tv);
			if (selected_language != null && tv.equals(selected_language)) {
				cb_subtitles.setSelectedIndex(idx);
			}
			idx++;
		}

		} finally {
			mute_events = false;
		}
		// The text fields are cleared after the dropdowns; tf_checksum is null when column 6 holds
		// the validation label.
		tf_tail.setText("");
		if(tf_checksum!=null) {
			tf_checksum.setText("");
		}
	}

	@Override
	public JComponent createComponent(int col) {

		JComponent result = null;
		// Column 0 stacks the filename on the first grid row, with the destination path and a
		// hidden status label beside it on the second.
		if (col == 0) { // Name
			ASPanel p = new ASPanel(new GridBagLayout());
			GridBagConstraints c_name = ASGUI.createDefaultGridbagconstraints();
			c_name.insets.left = 5;
			c_name.gridwidth = GridBagConstraints.REMAINDER;
			c_name.weightx = 100;
			c_name.anchor = GridBagConstraints.WEST;
			c_name.fill = GridBagConstraints.HORIZONTAL;
			l_filename = new ASLabel("");
			ASGUI.setComponentFont(l_filename, ASGUI.getFontName(2), Font.BOLD, getList().getIntProperty(ASListWidget.PROP_NAME_FONT_SIZE, 1));
			l_filename.setToolTipText("Filename");
			p.add(l_filename, c_name);
			c_name.gridheight = GridBagConstraints.REMAINDER;
			c_name.gridwidth = 1;
			c_name.weightx = 100;
			p.add(l_dest_path = new ASLabel("", ASGUI.getMatIcon("arrow_forward"), ASGUI.COLOR_TEXT_INACTIVE), c_name);
			ASGUI.setComponentFont(l_dest_path, ASGUI.getFontName(1), -1, -2);
			c_name.gridwidth = GridBagConstraints.REMAINDER;
			c_name.weightx = 1;
			p.add(l_status = new ASLabel(""), c_name);
			ASGUI.setComponentFont(l_status, null, -1, -1);
			l_status.setVisible(false);
			// Runs once the path label exists; the label only gets text when the computed folder
			// differs from the media's current one.
			calculateDestination();
			result = p;
		} else if (col == 1) { // Size
			result = l_size = new ASLabel();
			l_size.setForeground(ASGUI.COLOR_TEXT_DISABLED);
		} else if( col == 2) { // Content
			result = cb_content = new ASComboBox<ASTagValue>();
			buildContents();
			// The listener is attached after the dropdown is filled, so filling it does not call
			// itemStateChanged.
			cb_content.addItemListener(this);
		} else if( col == 3) { // Category
			result = cb_cat = new ASComboBox<ASTagValue>();
			buildCategories();
			cb_cat.addItemListener(this);
		} else if( col == 4) { // Subtitles
			result = cb_subtitles = new ASComboBox<ASTagValue>();
			buildSubtitles();
			cb_subtitles.addItemListener(this);
		} else if( col == 5) { // Tail
			result = tf_tail = new ASTextField();
			// The tail field is hidden for media of unknown type.
			tf_tail.setVisible(!this.media.unknown());
		} else if( col == 6) { // Checksum
			ASTagValue tv_type = this.media.getTagValue("type");
			// Unknown or DCP media show a read-only validation label instead of a checksum field.
			if( this.media.unknown() || tv_type.value.equalsIgnoreCase("DCP") ) {
				result = l_validated = new ASLabel("", ASGUI.COLOR_TEXT_INACTIVE);
			} else {
				result = tf_checksum = new ASTextField();
				tf_checksum.setToolTipText("The MD5 checksum of the file, if available. Will be used during validation.");
			}
		} else { // TAGS
			result = p_tags = new ASPanel(new GridBagLayout());
			if (!this.media.unknown()) {
				buildTagsPanel();
			}
		}
		return result;
	}
	@Override
	public Insets getInsets(int col) {
		// Only the name column gets a 5-pixel left inset.
		return new Insets(0, col == 0 ? 5 : 0, 0, 0);
	}

	@Override
	public int compareTo(ASListRowWidget o) {
		// Every row compares equal, so this row adds no ordering of its own.
		return 0;
	}

	@Override
	public boolean sync(Object o) {
		return false;
	}

	@Override
	public boolean search(String search_text) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Set by setTag and reset while they change combos from code.
		if (mute_events)
			return;
		// A combo change also fires DESELECTED for the old item; only the SELECTED event is
		// handled, so each choice is applied once.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			String tag = null;
			ASTagValue tv = null;
			if (e.getSource() == cb_content) {
				tv = (ASTagValue) cb_content.getSelectedItem();
				tag = "content";
			} else if (e.getSource() == cb_cat) {
				tv = (ASTagValue) cb_cat.getSelectedItem();
				tag = "cat";
			} else if (e.getSource() == cb_subtitles) {
				tv = (ASTagValue) cb_subtitles.getSelectedItem();
				tag = "subtitle";
			}
			if (tv != null) {
				ArrayList<ASIngestableMedia> updated_medias;
				ArrayList<ASListRowWidget> selected = getList().getRowSelection();
				// Adds this row so the edited row always gets the value. If it is already
				// selected, setTag runs on it twice, and the second call returns null because the
				// folder now matches.
				selected.add(this);
				updated_medias = new ArrayList<ASIngestableMedia>();
				for (ASListRowWidget row : selected) {
					ASIngestableMediaListRowWidget widget = (ASIngestableMediaListRowWidget) row;
					// Assumes every selected row is of this row type.
					ASIngestableMedia updated_media = widget.setTag(tag, tv);
					if (updated_media != null) {
						updated_medias.add(updated_media);
					}
				}
				// Changed media are reported together in a single call, and only when at least one
				// moved.
				if (updated_medias.size() > 0) {
					getIngestableMediaListWidget().destinationUpdated(updated_medias);
				}
			}
		}

	}

	@Override
	public void populateContextMenu(JPopupMenu pop) {
	}

	@Override
	public void updateWidgetPanelChild() {
		String filename = media.getFilename();
		int foldermode = getIngestableMediaListWidget().getFolderMode();
		Color color = selected() ? ASGUI.COLOR_TEXT_HOVERED : ASGUI.COLOR_TEXT_ACTIVE;
		// Status 2 (shadowed) gets the warning color and status 0 plain text colors; other
		// statuses keep the active or hovered color.
		if (media.getStatus() == 2) {
			// Shadowed media, warn
			color = ASGUI.COLOR_WARNING_FG;
		} else if (media.getStatus() == 0) {
			color = selected() ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT;
		}
		l_filename.setText(filename);
		l_filename.setForeground(color);
		l_filename.setToolTipText("Path: '" + (media.isLocal() ? media.path_abs : media.toStringHR()) + "'");

		// The status line is hidden for status 1 and shows a message for 0 and 2.
		l_status.setVisible(media.getStatus() != 1);
		switch (media.getStatus()) {
		case 0: // Unknown media type
			Color status_color = media.isLocal() ? ASGUI.COLOR_TEXT_SUBTLE : ASGUI.COLOR_ERROR_LIGHT;
			l_status.setForeground(status_color);
			l_status.setIcon(ASGUI.getMatIcon("info_outline", status_color, 14));
			l_status.setText("Unknown media type, " + (media.isLocal() ? "will be uploaded as is" : "cannot be ingested."));
			break;
		case 2: // Warning
			l_status.setForeground(ASGUI.COLOR_WARNING);
			l_status.setIcon(ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING, 14));
			l_status.setText("Existing media in folder will be replaced");
			break;
		}
		l_size.setText(ASUtil.strFileSize(media.size));
		// The dropdowns are only disabled for unknown media (status 0) when the folder mode is not
		// 0.
		cb_content.setEnabled(media.getStatus() != 0 || foldermode == 0);
		cb_cat.setEnabled(media.getStatus() != 0 || foldermode == 0);
		cb_subtitles.setEnabled(media.getStatus() != 0 || foldermode == 0);

		// Manifest & checksum section
		if ( l_validated != null ) {
			// The validated text shows only when the list validates and the media is of a known
			// type.
			l_validated.setText(((ASIngestableMediaListWidget)getList()).doValidate() && media!=null && !media.unknown()? "- PKL checksum validated -" : "");
		}
	}

}
