/*
 * Shows a list of ingestable media, one row widget per item, with a toolbar that picks a
 * destination folder mode (0, 1 or 2) and toggles checksum validation. Clicks on the toolbar
 * controls reach actionPerformed, which stores the choice in a user setting. A folder mode change
 * makes each row recalculate its destination and passes the affected media to the callback set
 * with setOnDestinationChanged. Row widgets receive this widget at construction, and
 * getFolderMode, doValidate and getDestinationPathForced expose its state.
 */
package com.ixtaro.gui.list.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.media.log.ASIngestableMedia;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

public class ASIngestableMediaListWidget extends ASListWidget implements ActionListener{

	private static final long serialVersionUID = 
			-7376781333578798493L;

	/**
	 * Column indexes match the order of the lists built in getColumnNames and getColumnWidths, so
	 * the three must change together.
	 */
	public static final int COL_NAME = 0;
	public static final int COL_SIZE = 1;
	public static final int COL_CONTENT = 2;
	public static final int COL_CATEGORY = 3;
	public static final int COL_SUBTITLES = 4;
	public static final int COL_CUSTOM = 5;
	public static final int COL_CHECKSUM = 6;
	public static final int COL_TAGS = 7;
	
	/**
	 * Holds 0, 1 or 2, matching the three radio buttons in getToolbarComponents and the branches
	 * of actionPerformed.
	 */
	private int foldermode;
	private boolean validate;
	private String destination_path_forced; // Forced destination path prefix
	
	/**
	 * These are assigned only in getToolbarComponents; until then they are null and
	 * actionPerformed matches none of them.
	 */
	ASRadioButton rb_foldermode_default, rb_foldermode_preserve, rb_foldermode_title_root;
	ASCheckBox cb_validate;

	private ASRunnable on_destination_changed;
	
	public ASIngestableMediaListWidget(Window parent, int foldermode, String destination_path_forced) {
		super(parent);
		// -1 means no folder mode given, fall back to default (0)
		this.foldermode = foldermode != -1 ? foldermode : 0;
		// Starts from the saved user setting, or true when nothing is saved; the checkbox toggle
		// writes back under the same key.
		this.validate = ASCommon.getUser().getBoolSetting("media-import-validate", true);
		this.on_destination_changed = null;
		this.destination_path_forced = destination_path_forced;
		setProperty(PROP_BORDER_STYLE, PROP_BORDER_STYLE_RAISED);
		setProperty(PROP_WIDGET_HEIGHT, 40);
	}
	
	public int getFolderMode() {
		return foldermode;
	}
	
	public void setFolderMode(int mode) {
		// The mode is stored before the rows recalculate, since each row is built with a reference
		// to this widget.
		this.foldermode = mode;
		// Update destinations
		ArrayList<ASIngestableMedia> updated_medias = getMedias();
		ASIngestableMediaListRowWidget rw;
		for (ASListRowWidget w : getWidgets()) {
			// Recalculate destinations
			rw = (ASIngestableMediaListRowWidget)w;
			// A null result is left out of the list passed to the callback.
			ASIngestableMedia updated_media = rw.calculateDestination();
			if (updated_media != null) {
				updated_medias.add(updated_media);
			}
		}
		if (updated_medias.size() > 0) {
			destinationUpdated(updated_medias);
		}
		// The new mode is saved under a key this class does not read back; the constructor takes
		// its mode as a parameter.
		ASCommon.getUser().setSetting("prev-ingest-foldermode", mode);
		update();
	}

	public boolean doValidate() {
		return validate;
	}
	
	public String getDestinationPathForced() {
		return destination_path_forced;
	}
	
	/**
	 * Set a callback function, taking one argument (ArrayList<ASIngestableMedia>) for 
	 * notifying host of destination update.
	 * 
	 * @param r {@link ASRunnable}
	 */
	public void setOnDestinationChanged(ASRunnable r) {
		this.on_destination_changed = r;
	}
	
	public void destinationUpdated(ArrayList<ASIngestableMedia> medias) {
		ASCommon.debug("ASIngestableMediaListWidget::destinationUpdated("+medias+")");
		// Without a callback the update is only logged.
		if (on_destination_changed != null) {
			on_destination_changed.run(medias);
		}
	}
	
	/**
	 * Get medias currently managed by this widget.
	 * 
	 * @return ArrayList<{@link ASIngestableMedia}>
	 */
	public ArrayList<ASIngestableMedia> getMedias() {
		ArrayList<ASIngestableMedia> result = new ArrayList<ASIngestableMedia>();
		for (ASListRowWidget w : getWidgets()) {
			// Each row's item is cast, so every item added to this list must be an
			// ASIngestableMedia.
			result.add((ASIngestableMedia)w.getItem());
		}
		return result;
	}
	
	public int getIngestableCount() {
		int result = 0;
		for (ASListRowWidget w : getWidgets()) {
			ASIngestableMedia media = ((ASIngestableMediaListRowWidget)w).getMedia();
			// A media counts when it is local or its status is not 0; a remote media with status 0
			// is skipped.
			if (media.isLocal() || media.getStatus() != 0) {
				result++;
			}
		}
		return result;
	}

	@Override
	protected ArrayList<JComponent> getToolbarComponents() {
		ArrayList<JComponent> result = new ArrayList<JComponent>();
		
		// The shared ButtonGroup keeps only one of the three folder mode buttons selected.
		ButtonGroup bg = new ButtonGroup();
		ASLabel l;
		result.add(l=new ASLabel("DESTINATION FOLDER: ", ASGUI.COLOR_INACTIVE));
		ASGUI.setComponentFont(l, null, 0, -1);
		result.add(rb_foldermode_default=new ASRadioButton("Based on content, category & type (default)"));
		// Only the button matching the current mode is preselected; a mode outside 0 to 2 leaves
		// all three unselected.
		if (this.foldermode == 0) {
			rb_foldermode_default.setSelected(true);
		}
		rb_foldermode_default.addActionListener(this);
		bg.add(rb_foldermode_default);
		result.add(rb_foldermode_preserve=new ASRadioButton("Preserve folder structure"));
		if (this.foldermode == 1) {
			rb_foldermode_preserve.setSelected(true);
		}
		rb_foldermode_preserve.addActionListener(this);
		bg.add(rb_foldermode_preserve);
		result.add(rb_foldermode_title_root=new ASRadioButton("Put in title root folder"));
		if (this.foldermode == 2) {
			rb_foldermode_title_root.setSelected(true);
		}
		rb_foldermode_title_root.addActionListener(this);
		bg.add(rb_foldermode_title_root);
		
		result.add(l=new ASLabel("CHECKSUM: ", ASGUI.COLOR_INACTIVE));
		ASGUI.setComponentFont(l, null, 0, -1);
		result.add(cb_validate=new ASCheckBox("Validate", this.validate));
		cb_validate.setToolTipText("Validate media files on ingest - calculate checksum and compare with the checksum you provided. DCP will be processed by our PKL verifier.");
		cb_validate.addActionListener(this);
		
		return result;
	}

	@Override
	protected String getIdent(Object data) {
		// toStringID gives the identity the base list uses for each item.
		return ((ASIngestableMedia)data).toStringID();
	}

	@Override
	protected boolean hasIcon() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtaro.gui.common.widget.ASListWidget#getColumnNames()
	 */
	@Override
	protected ArrayList<String> getColumnNames() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("name");
		result.add("size");
		result.add("content");
		result.add("category");
		result.add("subtitles");
		result.add("custom tag");
		result.add("checksum");
		result.add("tags");
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtaro.gui.common.widget.ASListWidget#getColumnWidths()
	 */
	@Override
	protected ArrayList<Integer> getColumnWidths() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		// The name column gets the largest possible width; the other seven columns get fixed pixel
		// widths.
		result.add(Integer.MAX_VALUE);
		result.add(70);
		result.add(90);
		result.add(100);
		result.add(100);
		result.add(100);
		result.add(200);
		result.add(200);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ixtaro.gui.common.widget.ASListWidget#columnVisibleChild(int)
	 */
	@Override
	public boolean columnVisibleChild(int col) {
		return true;
	}

	@Override
	protected boolean sortable() {
		return false;
	}
	
	@Override
	protected ASListRowWidget instantiateWidget(Object data) {
		ASIngestableMedia media = (ASIngestableMedia)data;
		ASIngestableMediaListRowWidget result = new ASIngestableMediaListRowWidget(media, this);
		return result;
	}

	/**
	 * Get selected media items. Default is NOT to include media under current cursor/mouse (use <code>getMediaSelection(ASIngestableMedia)</code> for this). 
	 * 
	 * @return ArrayList<ASIngestableMedia>
	 */
	public ArrayList<ASIngestableMedia> getMediaSelection() {
		return getMediaSelection(null);
	}

	/**
	 * Returns the selected media in selection order and appends default_media when it is not
	 * already among them. Items are compared by reference, not with equals. Example: selection [A,
	 * B] with default C gives [A, B, C]; with default A it gives [A, B]; with null it gives [A,
	 * B].
	 */
	public ArrayList<ASIngestableMedia> getMediaSelection(ASIngestableMedia default_media) {
		ArrayList<Object> selected_objects = getSelection();
		ArrayList<ASIngestableMedia> result = new ArrayList<ASIngestableMedia>();
		for (Object o : selected_objects) {
			result.add((ASIngestableMedia)o);
		}
		if (default_media != null) {
			boolean found = false;
			for (ASIngestableMedia media : result) {
				if (media == default_media) {
					found = true;
					break;
				}
			}
			if (!found) {
				result.add(default_media);
			}
		} else {
			return result;
		}
		return result;
	}

	@Override
	protected int getDefaultSortColumn() {
		return 0;
	}

	@Override
	protected boolean getDefaultSortDescending() {
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The base class handles the event first; the branches below only react to this widget's
		// own toolbar controls.
		super.actionPerformed(e);
		if (e.getSource() == this.rb_foldermode_default) {
			setFolderMode(0);
		} else if (e.getSource() == this.rb_foldermode_preserve) {
			setFolderMode(1);
		} else if (e.getSource() == this.rb_foldermode_title_root) {
			setFolderMode(2);
		} else if (e.getSource() == this.cb_validate) {
			// The value is read from the checkbox rather than flipped, so the field always matches
			// what the box shows.
			this.validate = cb_validate.isSelected();
			ASCommon.getUser().setSetting("media-import-validate", this.validate);
			// Unlike a folder mode change, toggling validation recalculates no destinations and
			// does not call the callback.
			update();
		}
	}
}
