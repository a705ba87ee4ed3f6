/*
 * Turns a set of files or folders into vault media for one title. The constructor resolves the
 * target title, builds the layout and queues a background scan. recursiveScan walks each source,
 * classifying plain files by extension and whole folders by their content, and the results fill an
 * ASIngestableMediaListWidget where the user tags rows, removes them or drops more files in.
 * Whether the first source file is local selects the submit path: logAndUploadLocalFiles creates
 * media and submits one upload job, while ingestRemoteFiles creates and ingests each media through
 * the REST API one at a time. Both run inside a progress dialog and delete the media they created
 * when a later step fails. source_files and abort_scan are touched by both the event thread and
 * the scan thread.
 */
package com.ixtaro.gui.media.log;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASHintPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetContextListener;
import com.ixtaro.gui.common.widget.ASWidgetListListener;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.list.media.ASIngestableMediaListRowWidget;
import com.ixtaro.gui.list.media.ASIngestableMediaListWidget;
import com.ixtaro.gui.title.ASTitleChooserDialog;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * Dialog for logging media: scans files and folders, lets the user tag them
 * and uploads or ingests them into the media vault.
 */
public class ASMediaLogDialog extends ASDialog implements ActionListener,
		ASWidgetSelectionListener, ASWidgetContextListener,
		ASWidgetListListener {

	private static final long serialVersionUID = -5963537068549563908L;

	/**
	 * Refreshed after a submit succeeds, just before the dialog closes.
	 */
	ASVaultPanel vault;
	/**
	 * Target title of every created media; its volume and path prefix each full destination path.
	 */
	ASTitle title;
	/**
	 * Passed to the media list widget when it is built; media creation reads the mode back through
	 * p_media.getFolderMode(), not from this field.
	 */
	int foldermode;
	String destination_path;
	/**
	 * Top-level sources already scanned. reload() rescans them, a drop skips paths listed here,
	 * and a removed row takes its matching entry out. When this list is empty, the next scan is a
	 * first scan that rebuilds the list view.
	 */
	ArrayList<ASFile> source_files;

	/**
	 * Taken from the first source file. It selects upload versus server-side ingest, the hint
	 * text, the window title and whether the upload-only button exists.
	 */
	boolean local;

	ASNotificationPanel l_notification;
	ASButton b_scan_status;
	ASScrollPane sp;
	ASButton b_reload;
	ASButton b_reset;
	ASButton b_upload;
	ASButton b_ingest;
	ASButton b_cancel;

	/**
	 * Tag lookups are done once in the constructor and reused by every recursiveScan call;
	 * tv_ext_dir is the extension value given to folders detected as a single media.
	 */
	ASTag tag_type;
	ASTag tag_cat;
	ASTag tag_ext;
	ASTagValue tv_type_unknown;
	ASTagValue tv_ext_dir;

	/**
	 * Set on the event thread by the scan status button and polled by recursiveScan each time it
	 * is entered. An abort therefore takes effect at the next file or folder, not in the middle of
	 * a running remote listing.
	 */
	boolean abort_scan;

	/**
	 * Null until a first scan finds media; updateMediaIngestDialog checks for that case.
	 */
	ASIngestableMediaListWidget p_media;

	/**
	 * Requires a non-empty files list, since files.get(0) decides local mode. The title is
	 * resolved in order: the given title, then the title of the first file that carries a title
	 * id, then the title chooser.
	 */
	public ASMediaLogDialog(final ASVaultPanel vault_panel, ASTitle title,
			final ArrayList<ASFile> files, final int foldermode,
			final String destination_path) {
		super(ASWindow.getWindow());
		this.vault = vault_panel;
		this.foldermode = foldermode;
		this.destination_path = destination_path;
		this.source_files = new ArrayList<ASFile>();
		local = files.get(0).isLocal();
		tag_type = ASTag.get("type");
		tv_type_unknown = tag_type.getValue("UNK");
		tag_cat = ASTag.get("cat");
		tag_ext = ASTag.get("ext");
		tv_ext_dir = tag_ext.getValue("[DIR]");
		// Find title to import on?
		if (title == null) {
			for (final ASFile file : files) {
				if (file.getTitleId() != null) {
					title = ASTitle.get(file.getTitleId());
					break;
				}
			}
		}
		// If the chooser returns no title, the constructor returns here. No content is built and
		// placeAndShow is never reached, so the dialog does not appear.
		if (title == null) {
			new ASTitleChooserDialog(ASWindow.getWindow(),
					"Choose title for media import");
			title = ASTitleChooserDialog.getResult();
			if (title == null) {
				return;
			}
		}
		this.title = title;

		final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		final ASPanel p_content = ASDialog
				.createContentPanel(getContentPane());

		c.gridwidth = GridBagConstraints.REMAINDER;
		// The window decoration returned here is kept in wd, which every close path below uses.
		wd = ASWindowDecoration.apply(this, p_content, c);
		l_notification = new ASNotificationPanel(p_content);
		c.weightx = 100;
		c.insets = new Insets(1, 1, 1, 1);
		p_content.add(l_notification, c);

		// The hint text differs only in wording: local sources are uploaded, while remote sources
		// are ingested where they already are.
		if (local) {
			p_content
					.add(new ASHintPanel(
							"vault-log",
							"You are in the media logger, facilitating file upload and media ingest within the ixtaro Media Vault",
							"Define most relevant tags for your media - Content, Category and Language. By default, each media are uploaded to the appropriate folder based on these tag values.",
							"https://youtu.be/mKGNWUi8y00", "vault/log-media"),
							c);
		} else {
			p_content
					.add(new ASHintPanel(
							"vault-log",
							"You are in the media logger, facilitating media ingest of existing file(s) within the ixtaro Media Vault",
							"Define most relevant tags for your media - Content, Category and Language. By default, each media will be moved to the appropriate folder based on these tag values.",
							"https://youtu.be/mKGNWUi8y00", "vault/log-media"),
							c);
		}

		c.insets = new Insets(10, 5, 1, 5);
		p_content.add(createToolbarPanel(), c);
		// Deferred to the event queue because scan() writes into sp, which is only assigned a few
		// lines further down.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addFiles(files);
			}
		});

		// The scroll pane takes the vertical weight, so it absorbs the extra height. It first
		// shows the scan status and later the list panel from build().
		c.weighty = 100;
		p_content.add(
				sp = new ASScrollPane(
						ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER), c);
		sp.setOpaque(false);
		sp.setBorder(BorderFactory.createEmptyBorder());
		c.weighty = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		p_content.add(createButtonsPanel(), c);

		// Runs before any list exists, so both action buttons start disabled and without a count.
		updateMediaIngestDialog();

		setTitle(local ? "Import media" : "Ingest media");
		wd.setHelpURI("vault/ingest");
		setModal(true);
		placeAndShow(1400, 750, true);

	}

	/**
	 * Create toolbar panel.
	 */
	private ASPanel createToolbarPanel() {
		final ASPanel p = new ASPanel(new GridBagLayout());

		final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(new ASLabel("TITLE: ", ASGUI.COLOR_INACTIVE), c);
		ASLabel l;
		// Any year above -1 is appended. For example, year 1995 gives "Name (1995)", and year -1
		// shows the name alone.
		p.add(l = new ASLabel(
				title.name
						+ (-1 < title.year ? " (" + title.year + ")" : ""),
				ASGUI.COLOR_TEXT_ACTIVE), c);
		ASGUI.setComponentFont(l, null, Font.BOLD, 2);

		// An empty label with weight 100 takes up the free width, pushing reset and reload to the
		// right edge.
		c.weightx = 100;
		p.add(new ASLabel(""), c);
		c.weightx = 1;
		p.add(b_reset = new ASButton(ASGUI.getMatIcon("undo")), c);
		b_reset.setToolTipText("Clear tagging and start over");
		b_reset.setTransparentBackground(true);
		b_reset.addActionListener(this);

		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(b_reload = new ASButton(ASGUI.getMatIcon("refresh")), c);
		b_reload.setTransparentBackground(true);
		b_reload.addActionListener(this);
		return p;
	}

	/**
	 * Create panel for buttons.
	 */
	public ASPanel createButtonsPanel() {
		final ASPanel p_buttons = new ASPanel(new GridBagLayout());
		final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;

		if (local) {
			b_upload = new ASButton("", ASGUI.getMatIcon("cloud_upload"),
					ASGUI.COLOR_ACTION);
			b_upload.addActionListener(this);
			b_upload.setToolTipText(
					"Just upload the selected file(s) and folder(s), do not attempt to ingest media.");
			ASGUI.setComponentDimensions(b_upload, 200, 30);
		}
		// The ingest button exists in both modes and only its icon differs; its text and enabled
		// state are set later by updateMediaIngestDialog.
		b_ingest = new ASButton("",
				local ? ASGUI.getMatIcon("file_upload")
						: ASGUI.getMatIcon("add"),
				ASGUI.COLOR_IXTARO_NEW_BG);
		b_ingest.addActionListener(this);
		ASGUI.setComponentDimensions(b_ingest, 250, 30);

		b_cancel = new ASButton("Cancel", ASGUI.getMatIcon("clear"),
				ASGUI.COLOR_CANCEL);
		b_cancel.addActionListener(this);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);

		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel, c);
			c.weightx = 100;
			p_buttons.add(new ASLabel(""), c);
			c.weightx = 1;
			if (b_upload != null) {
				p_buttons.add(b_upload, c);
			}
			c.gridwidth = GridBagConstraints.REMAINDER;
			p_buttons.add(b_ingest, c);
		} else {
			p_buttons.add(b_ingest, c);
			if (b_upload != null) {
				p_buttons.add(b_upload, c);
			}
			c.weightx = 100;
			p_buttons.add(new ASLabel(""), c);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p_buttons.add(b_cancel, c);
		}
		return p_buttons;
	}

	/**
	 * Recursively scan a file or folder for ingestable media.
	 * 
	 * @return total size scanned, or -1 if the scan was aborted
	 */
	private long recursiveScan(String path_rel, final ASFile file,
			final ArrayList<ASIngestableMedia> media_files) {
		ASCommon.debug("ASMediaIngestDialog::recursiveScan(" + path_rel + ", "
				+ (file.isLocal() ? file.path_abs : file.path) + ")");

		if (abort_scan) {
			return -1;
		}
		long result = 0;

		// Checked before any hidden-file filtering. A rejected name is reported through the
		// notification panel and adds nothing to the result.
		if (!ASUtil.isValidFilename(file.getFilename())) {
			l_notification.showNotification(ASLogRecord.WARNING,
					"The file '" + file.getFilename()
							+ "' is too long or contains unsupported characters (<, and so on) and is ignored.");
			return 0;
		}

		if (file.is_dir()) {
			// Folder
			final ArrayList<ASFile> files = new ArrayList<ASFile>();
			if (file.isLocal()) {
				// listFiles returns null when the folder cannot be read; that case is treated as
				// an empty folder.
				final File[] children = new File(file.path_abs).listFiles();
				for (final File child : children != null ? children
						: new File[0]) {
					files.add(new ASFile(child));
				}
			} else {
				// Ask REST API for remote directory listing.
				final JSONObject payload = new JSONObject();
				payload.put("path", file.toStringID());
				payload.put("op", "ls");
				payload.put("enable_cache", false);
				final JSONObject response = ASCommon.eventGET(
						"workspace/file", payload,
						ASCommon.getWorkspace().getID());

				if (response.containsKey("message")) {
					final String message = ASUtil.jsonGetString(response,
							"message");
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							l_notification.showNotification(
									ASLogRecord.ERROR,
									"Could not list folder '"
											+ file.toStringHR()
											+ "' on storage! Details: "
											+ message);
						}
					});
				} else if (response.containsKey("exception")) {
					final String message = ASUtil.jsonGetString(response,
							"exception");
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							l_notification.showNotification(
									ASLogRecord.ERROR,
									"An internal error occurred when listing folder '"
											+ file.toStringHR()
											+ "' on storage! Details: "
											+ message);
						}
					});
				} else {
					// Entries that come back from loadMedia with a title id or media id are left
					// out of the listing. The others get their path extended by the entry's
					// filename and take dates, type and size from the listing entry.
					final ArrayList<JSONObject> files_data = (ArrayList<JSONObject>) response
							.get("result");
					for (final JSONObject d : files_data) {
						final ASFile child = new ASFile(file);
						child.loadMedia(d);
						if (child.getTitleId() == null
								&& child.getMediaId() == null) {
							// File/folder was not a media child, extend path.
							child.path += "/"
									+ ASUtil.jsonGetString(d, "filename");
							child.created = ASUtil.jsonGetDate(d, "created");
							child.modified = ASUtil.jsonGetDate(d, "modified");
							child.filetype = ASUtil.jsonGetInt(d, "type");
							child.size = ASUtil.jsonGetLong(d, "size");
							files.add(child);
						}
					}
				}

			}

			// The folder's own name is appended before the children are processed, so children see
			// the folder in their relative path.
			path_rel = (path_rel == null ? "" : path_rel + "/")
					+ file.getFilename();

			// First pass over the listing. It counts visible entries, sums sizes and collects
			// clues for folder detection; hidden entries and thumbs.db are excluded from the
			// counts.
			int wav_count = 0;
			int file_count = 0;
			boolean has_cpl = false;
			boolean has_assetmap = false;
			for (final ASFile child : files) {

				if (child.getFilename().toLowerCase().startsWith(".")) {
					continue;
				} else if (child.getFilename().equalsIgnoreCase("thumbs.db")) {
					continue;
				}
				file_count++;

				// Subfolders count toward file_count, so a folder that holds any subfolder is
				// never classed as sound. Only local subfolders add a size in this pass; remote
				// subfolders add nothing here.
				if (child.is_dir()) {
					if (file.isLocal()) {
						result += ASUtil
								.recursiveGetFileSize(new File(child.path_abs));
					}
				} else {
					// Collect meta data used to identify type.
					final String filename = child.getFilename();
					// The checks form an else-if chain, so a file named ASSETMAP.xml matches the
					// prefix test first and never sets has_cpl. A CPL needs a separate .xml file
					// with "cpl" in its name.
					if (filename.toLowerCase().startsWith("assetmap")) {
						has_assetmap = true;
					} else if (filename.toLowerCase().endsWith(".xml")) {
						if (filename.toLowerCase().contains("cpl")) {
							has_cpl = true;
						}
					} else if (filename.toLowerCase().endsWith(".wav")) {
						wav_count++;
					}
					result += child.size;
				}
			}

			// Identify certain folder types from content.
			ASTagValue tv_type = null;
			// DCP needs both an asset map and a CPL. SND needs every counted entry to be a .wav:
			// three .wav files plus one hidden dotfile count as 3 of 3 and qualify, while an empty
			// folder does not.
			if (has_cpl && has_assetmap) {
				tv_type = tag_type.getValue("DCP");
			} else if (wav_count > 0 && wav_count == file_count) {
				tv_type = tag_type.getValue("SND");
			}
			// If any detection, add folder directly as media
			if (tv_type != null) {
				final ASIngestableMedia im = new ASIngestableMedia(file,
						path_rel, tv_type, tv_ext_dir);
				im.size = result;
				media_files.add(im);
				return result;
			}

			// No detection, recurse listed files
			for (final ASFile child : files) {
				final long child_size = recursiveScan(path_rel, child,
						media_files);
				if (child_size == -1) {
					// Aborted
					return -1;
				}
				result += child_size;
			}
			return result;
		} else {
			// Ignore hidden and system files
			if (file.getFilename().toLowerCase().startsWith(".")) {
				return 0;
			} else if (file.getFilename().equalsIgnoreCase("thumbs.db")) {
				return 0;
			}
			// Just file
			int idx = file.getFilename().lastIndexOf(".");
			ASTagValue tv_type = tv_type_unknown;
			ASTagValue tv_ext = null;
			if (idx > 0) {

				// Recognized extension?
				final String ext = file.getFilename().substring(idx)
						.toLowerCase();
				// Only files with an extension store path_rel on the ASFile itself; the media
				// entry below receives path_rel either way.
				file.path_rel = path_rel;
				tv_ext = tag_ext.getValue(ext);
				if (tv_ext != null) {
					// If the extension is not known, the type stays unknown. A known extension
					// whose type has no matching value also falls back to the unknown value.
					tv_type = tag_type.getValue(tv_ext.type, tv_type_unknown);
				}
			}
			final ASIngestableMedia im = new ASIngestableMedia(file, path_rel,
					tv_type, tv_ext);
			media_files.add(im);
			result = file.size;
			return result;
		}
	}

	/**
	 * Shared entry point for the initial files and for drops; scan() decides whether the result
	 * replaces the list or extends it.
	 */
	private void addFiles(final ArrayList<ASFile> files) {
		ASCommon.debug("ASMediaLogDialog::addFiles(" + files.size() + ")");
		scan(files);
	}

	/**
	 * scan() is handed the old list while source_files starts out empty. That makes the rescan a
	 * first scan, so the view is rebuilt from scratch and each container is re-added as it
	 * completes.
	 */
	private void reload() {
		final ArrayList<ASFile> files = source_files;
		source_files = new ArrayList<ASFile>();
		scan(files);
	}

	/**
	 * Scan container files recursively and build media list. Turn buttons into
	 * 'scanning' mode.
	 * 
	 * @param files
	 */
	private void scan(final ArrayList<ASFile> files) {
		// Cleared on every scan, so an abort left over from an earlier run does not stop this one.
		abort_scan = false;
		// A first scan means no container has been scanned yet. In that case the view shows a
		// clickable scan status button and the result replaces the view; otherwise the results are
		// appended to the existing p_media.
		final boolean first_scan = source_files.size() == 0;

		if (first_scan) {
			// First scan, prepare GUI
			sp.setViewportView(
					b_scan_status = new ASButton(
							"Scanning files and folders, click me to abort...",
							ASGUI.getSpinnerIcon()));
			b_scan_status.setTransparentBackground(true);
			b_scan_status.addActionListener(this);
		}
		// The scan runs on its own thread; every UI change is posted back through invokeLater.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<ASIngestableMedia> media_files = new ArrayList<ASIngestableMedia>();
				try {
					for (final ASFile file : files) {
						if (recursiveScan(null, file, media_files) == -1) {
							// Aborted
							return;
						}
						// Track scanned containers
						source_files.add(file);
					}
				} finally {
					// Posted from finally, so the view and buttons are refreshed even when the
					// scan aborts or throws.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Non-first scans append whatever was collected, aborted or not. A
							// first scan discards its results when aborted or empty, and only
							// builds the list when media were found.
							if (!first_scan) {
								// There is already available media,
								// simple add and sync
								for (final ASIngestableMedia media : media_files) {
									p_media.add(media);
								}
							} else {
								sp.setViewportView(new ASLabel(""));
								if (abort_scan) {
									l_notification.showNotification(
											ASLogRecord.ERROR,
											"Scan aborted by user");
								} else if (media_files.isEmpty()) {
									l_notification
											.showNotification(
													ASLogRecord.ERROR,
													"No ingestable files found in selected folders!");
								} else {
									l_notification
											.showNotification(
													ASLogRecord.INFO,
													"Scan completed");
									build(media_files);
								}
							}
							updateMediaIngestDialog();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Check for media duplicates in vault by paths.
	 * 
	 * @param medias
	 */
	public void checkDuplicates(final ArrayList<ASIngestableMedia> medias) {
		ASCommon.debug(
				"ASMediaIngestDialog::checkDuplicates(" + medias.size() + ")");
		final ArrayList<String> paths = new ArrayList<String>();
		final ArrayList<ASIngestableMedia> ingestable_medias = new ArrayList<ASIngestableMedia>();
		for (final ASIngestableMedia im : medias) {
			if (im.unknown()) {
				// Media is not recognized properly, there is no
				// destination path for it, ignore
				continue;
			}
			ingestable_medias.add(im);
			paths.add(im.getDestinationPath());
		}
		if (paths.size() == 0) {
			return;
		}
		try {
			for (final ASIngestableMedia im : ingestable_medias) {
				im.setStatus(1);
			}
			final ArrayList<ASMedia> colliding_media = ASMedia.fetchMedias(
					title, paths);
			if (colliding_media == null) {
				return;
			}
			for (final ASMedia media : colliding_media) {
				// Because of the break, each colliding vault media marks only the first ingestable
				// media with an equal path.
				for (final ASIngestableMedia im : ingestable_medias) {
					if (im.getDestinationPath().equals(media.media_path)) {
						im.setStatus(2);
						break;
					}
				}
			}
			p_media.update();
		} catch (final IxtaroTokenExpiredException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
		}
	}

	/**
	 * Replaces the scroll view with a new list widget set up for checkboxes, file drops, a visible
	 * header and removable rows, with this dialog as its list and selection listener. Selection
	 * mode 2 is passed straight to the widget.
	 */
	private void build(final ArrayList<ASIngestableMedia> ingestable_media_files) {
		ASCommon.debug("ASMediaIngestDialog::build("
				+ ingestable_media_files.size() + ")");
		final ASPanel p = new ASPanel(new GridBagLayout());
		final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.weighty = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;

		p.add(p_media = new ASIngestableMediaListWidget(ASWindow.getWindow(),
				foldermode, destination_path), c);

		p_media.setProperty(ASListWidget.PROP_CHECKABLE, true);
		p_media.setProperty(ASListWidget.PROP_DROPPABLE, true);
		p_media.setProperty(ASListWidget.PROP_HEADER_DISPLAY,
				ASListWidget.PROP_HEADER_DISPLAY_SHOW);
		p_media.setProperty(ASListWidget.PROP_CONTEXT_MENU,
				ASListWidget.PROP_CONTEXT_MENU_NONE);
		p_media.setWidgetListListener(this);
		p_media.setListSelectionListener(this);
		p_media.setSelectionMode(2);
		p_media.setProperty(ASListWidget.PROP_SCROLL, false);
		p_media.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
		p_media.build();

		sp.setViewportView(p);
		// Sync data
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				p_media.sync(ingestable_media_files);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						checkDuplicates(p_media.getMedias());
					};
				});
				p_media.setOnDestinationChanged(new ASRunnable() {
					@Override
					public Object run(final Object o) {
						checkDuplicates((ArrayList<ASIngestableMedia>) o);
						return null;
					}
				});
				updateMediaIngestDialog();
			}
		});

	}

	/**
	 * For local files: creates media records (if requested) and submits an
	 * upload job whose post actions probe, activate and proxy each media.
	 * Created media are rolled back if the job could not be submitted.
	 * 
	 * @param create_media
	 *            Create media records, otherwise just upload the files
	 */
	public void logAndUploadLocalFiles(final boolean create_media) {
		new ASProgressDialog(this, new Runnable() {
			@Override
			public void run() {
				// Progress runs over max = rows + 1 steps, the extra step being the job
				// submission. For example, 3 rows give max 4, and the final step++ reaches 4/4 =
				// 100%.
				int step = 0;
				final int max = p_media.count() + 1;
				long total_size = 0;
				// Tasks are keyed "0", "1" and so on by step, which continues from media rows into
				// plain rows, so the keys stay consecutive.
				JSONObject tasks = new JSONObject();
				final ArrayList<ASMedia> created_medias = new ArrayList<ASMedia>();
				// Stays true on every early return or exception, so finally deletes each media
				// created so far. It is cleared only after the job is accepted.
				boolean rollback = true;
				try {
					ASIngestableMedia ingestable_media = null;
					final ArrayList<ASIngestableMedia> non_media_files = new ArrayList<ASIngestableMedia>();
					for (final ASListRowWidget widget : p_media.getWidgets()) {
						// Cancelling stops taking new rows, but the tasks already built are still
						// submitted as a job below.
						if (ASProgressDialog.getProgressDialog()
								.isCancelled()) {
							break;
						}

						final ASIngestableMediaListRowWidget row = (ASIngestableMediaListRowWidget) widget;
						ingestable_media = row.getMedia();

						// Unrecognized media are uploaded as plain files
						if (!ingestable_media.unknown() && create_media) {

							ASProgressDialog.getProgressDialog()
									.setProgress(100.0 * step / max);
							ASProgressDialog.getProgressDialog()
									.setText("Creating media: '"
											+ ingestable_media.getFilename()
											+ "'...");

							ObjectId parent = null;
							final ArrayList<String> l_tags = new ArrayList<String>();
							for (final ASTagValue tv : ingestable_media
									.getTags()) {
								// A tag value without an id is sent as "tag:value".
								l_tags.add(tv.id != null ? tv.id : tv.tag + ":"
										+ tv.value);
							}
							if (row.getTail() != null) {
								final ASTag tag_tail = ASTag.get("tail");
								String value = row.getTail();
								// For example, tail "Final Cut #2" becomes "Final-Cut-2". A tail
								// that cleans down to an empty string adds no tag.
								value = value.replace(" ", "-")
										.replaceAll("[^a-zA-Z0-9-]", "");
								if (value.length() > 0) {
									l_tags.add(tag_tail.id + ":" + value);
								}
							}

							// Parse 'md5:', 'sha1:' or 'sha256:' from checksum
							String checksum = null;
							if (row.getChecksum() != null) {
								checksum = row.getChecksum();
								// Strings of 32, 40 or 64 hex digits select md5, sha1 or sha256.
								// Any other string is reported and then passed on without a
								// prefix.
								if (checksum.matches("^[a-fA-F0-9]{32}$")) {
									checksum = "md5:" + checksum;
								} else if (checksum
										.matches("^[a-fA-F0-9]{40}$")) {
									checksum = "sha1:" + checksum;
								} else if (checksum
										.matches("^[a-fA-F0-9]{64}$")) {
									checksum = "sha256:" + checksum;
								} else {
									ASOptionPane.showMessageDialog(
											ASMediaLogDialog.this,
											"Unrecognizeable checksum '"
													+ checksum
													+ "' for media '"
													+ ingestable_media.filename
													+ "'!",
											"Media import",
											0);
								}
							}

							try {
								// Construct destination path for media including
								// title location
								final String path_full = ASUtil
										.prettyJoinPaths(
												"volume="
														+ title.volume
														+ "/"
														+ title.path,
												ingestable_media
														.getDestinationPath(),
												"/");

								// If already media at location, delete
								ingestable_media.conditionalDeleteDuplicate(
										title,
										ingestable_media.getDestinationPath());

								// Folders are created with file type 0 and files with 1, both in
								// status "uploading"; the post actions below include setting the
								// status to "online".
								final ASMedia media = ASMedia.create(title,
										parent, ASUtil.strList(l_tags),
										checksum, p_media.doValidate(),
										path_full,
										ingestable_media.is_dir()
												? 0
												: 1,
										ingestable_media.size, new JSONObject(),
										"uploading", p_media.getFolderMode());
								ASCommon.debug(
										"ingestLocalFiles::media: " + media);

								ingestable_media.setMedia(media);

								final JSONObject task = new JSONObject();
								// Source is the local absolute path under the user code;
								// destination is the full vault path under the workspace code.
								task.put("source", ASCommon.getUserCode() + ":"
										+ ingestable_media.path_abs);
								task.put("destination",
										ASCommon.getWorkspaceCode() + ":"
												+ path_full);
								task.put("size", ingestable_media.size);
								if (ingestable_media.is_dir()) {
									task.put("directory", true);
								}
								task.put("media", media.id);

								// Post actions are keyed "0", "1" and so on, in this order: probe
								// with tag update, status online, a proxy for VID (type 1) or PIC
								// (type 0), and validation when the widget requests it.
								final JSONObject ur_post = new JSONObject();
								int post_uri = 0;
								JSONObject post = new JSONObject();
								post = new JSONObject();
								post.put("action", "probe-media");
								post.put("update_tags", true);
								ur_post.put(post_uri + "", post);
								post_uri++;

								post = new JSONObject();
								post.put("action", "update-media-status");
								post.put("status", "online");
								ur_post.put(post_uri + "", post);
								post_uri++;

								final String type = ingestable_media
										.getTagValue("type").value;
								if (type.equalsIgnoreCase("VID")
										|| type.equalsIgnoreCase("PIC")) {
									post = new JSONObject();
									post.put("action", "generate-media-proxy");
									post.put("type",
											type.equalsIgnoreCase("VID")
													? 1
													: 0);
									ur_post.put(post_uri + "", post);
									post_uri++;
								}

								if (p_media.doValidate()) {
									post = new JSONObject();
									post.put("action",
											"initiate-media-validation");
									ur_post.put(post_uri + "", post);
									post_uri++;
								}
								task.put("post", ur_post);

								tasks.put(step + "", task);
								created_medias.add(media);

							} catch (final IxtaroTokenExpiredException e) {
								ASWindow.getWindow().tokenExpired();
								wd.close();
							} catch (final IxtaroException e) {
								// Any other failure shows the error and returns, which lets
								// finally roll back every media created so far.
								ASCommon.warning(e);
								ASOptionPane.showMessageDialog(
										ASMediaLogDialog.this, e + "",
										"Media import",
										0);
								return;
							}

							total_size = total_size + ingestable_media.size;
							step++;
						} else {
							non_media_files.add(ingestable_media);
						}

					}

					final JSONObject payload = new JSONObject();
					// Plain uploads first remove any existing media at the same destination. A
					// failure there skips the file. Each task carries priority 1 and no media id
					// or post actions.
					if (non_media_files.size() > 0) {
						for (final ASIngestableMedia media : non_media_files) {
							ASProgressDialog.getProgressDialog()
									.setProgress(100.0 * step / max);
							ASProgressDialog.getProgressDialog()
									.setText("Processing non-media file: '"
											+ media.getFilename() + "'...");
							final String path_full = ASUtil.prettyJoinPaths(
									"volume=" + title.volume + "/"
											+ title.path,
									media.getDestinationPath(), "/");

							try {
								// If already media at location, delete
								media.conditionalDeleteDuplicate(title,
										media.getDestinationPath());
							} catch (final IxtaroException e) {
								ASCommon.warning(e);
								continue;
							} catch (final IxtaroTokenExpiredException e) {
								ASCommon.warning(e);
								ASWindow.getWindow().tokenExpired();
								wd.close();
							}

							final JSONObject task = new JSONObject();
							task.put("source",
									ASCommon.getUserCode() + ":" + media.path_abs);
							task.put("destination",
									ASCommon.getWorkspaceCode() + ":"
											+ path_full);
							task.put("size", media.size);
							if (media.is_dir()) {
								task.put("directory", true);
							}
							task.put("priority", 1);
							tasks.put(step + "", task);
							total_size = total_size + media.size;
							step++;
						}
					}

					// Final step for the job submission; with max = rows + 1, this reaches 100%
					// when every row was processed.
					step++;
					ASProgressDialog.getProgressDialog()
							.setProgress(100.0 * step / max);
					ASProgressDialog.getProgressDialog()
							.setText("Starting upload...");
					// For example, 3 rows for a title named "Heat" give "Media upload - Heat - 3
					// files". The count covers all rows, including any left unprocessed after a
					// cancel.
					payload.put("code", (create_media ? "Media upload" : "Upload")
							+ " - " + title.name + " - " + p_media.count()
							+ " file" + (p_media.count() > 1 ? "s" : ""));

					payload.put("tasks", tasks);
					payload.put("size", total_size);
					final JSONObject config = new JSONObject();
					final JSONObject settings = new JSONObject();
					settings.put("task_bucketsize", 10);
					config.put("settings", settings);
					payload.put("config", config);

					// The current client id, when there is one, goes into the payload.
					if (ASWindow.getWindow().getClient() != null) {
						payload.put("client",
								ASWindow.getWindow().getClient().getID());
					}
					final JSONObject response = ASCommon.eventPOST("job/create",
							payload);
					if (ASCommon.isDEBUG()) {
						ASCommon.debug("Create upload response: " + response);
					}

					// A reply with "message" or "exception" means the job was not created;
					// returning leaves rollback true, so the created media are deleted.
					if (response.containsKey("message")) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"Could not submit media upload, details:\n\n"
										+ ASUtil.jsonGetString(response,
												"message"),
								"Media ingest", 2);
						return;
					} else if (response.containsKey("exception")) {
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"An internal error occurred when uploading media, details:\n\n"
										+ ASUtil.jsonGetString(response,
												"exception"),
								"Media ingest", 0);
						return;
					}
					ASWindow.getNotificationPanel().showNotification(
							ASLogRecord.INFO,
							"Media upload successfully initiated, check job for detailed progress.");
					ASWindow.getMonitor().fasttrackAppSummary();
					// The vault refresh and the close are posted to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							vault.refresh();
							wd.close();
						};
					});
					rollback = false;
				} finally {
					// Rollback deletes with the argument "delete", while ingestRemoteFiles passes
					// "leave". A failure to delete is only logged.
					if (rollback) {
						ASCommon.warning("Rolling back media creation");
						for (final ASMedia m : created_medias) {
							try {
								m.delete("delete");
							} catch (final IxtaroTokenExpiredException e) {
								ASWindow.getWindow().tokenExpired();
								wd.close();
							} catch (final IxtaroException e) {
								ASCommon.warning(e);
							}
						}
					}
				}
			}
		}, "Preparing logger...", true, -1);
	}

	/**
	 * For files already present at storage: creates each media and asks the
	 * server to ingest it, deleting the media again if the ingest fails.
	 */
	public void ingestRemoteFiles() {
		new ASProgressDialog(this, new Runnable() {
			@Override
			public void run() {
				// Each recognized row takes two progress steps, create and ingest, so max = rows *
				// 2. For example, 4 rows give max 8, and the second media starts at 2/8 = 25%.
				// Unknown rows are skipped without advancing step.
				int step = 0;
				final int max = p_media.count() * 2;
				long total_size = 0;
				final ArrayList<ASMedia> created_medias = new ArrayList<ASMedia>();
				ASIngestableMedia ingestable_media = null;
				for (final ASListRowWidget widget : p_media.getWidgets()) {
					// Cancelling stops the loop; the summary and close below still run.
					if (ASProgressDialog.getProgressDialog().isCancelled()) {
						break;
					}
					final ASIngestableMediaListRowWidget row = (ASIngestableMediaListRowWidget) widget;
					ingestable_media = row.getMedia();
					if (row.getMedia().unknown()) {
						// Media is not recognized properly, there is no
						// destination path for it, ignore
						continue;
					}

					ASProgressDialog.getProgressDialog()
							.setProgress(100.0 * step / max);
					ASProgressDialog.getProgressDialog()
							.setText("Creating media: '"
									+ ingestable_media.getFilename() + "'...");

					ObjectId parent = null;
					final ArrayList<String> l_tags = new ArrayList<String>();
					for (final ASTagValue tv : ingestable_media.getTags()) {
						l_tags.add(tv.id != null ? tv.id : tv.tag + ":"
								+ tv.value);
					}
					if (row.getTail() != null) {
						final ASTag tag_tail = ASTag.get("tail");
						String value = row.getTail();
						value = value.replace(" ", "-").replaceAll("[^a-zA-Z0-9-]",
								"");
						if (value.length() > 0) {
							l_tags.add(tag_tail.id + ":" + value);
						}
					}

					// Parse 'md5:', 'sha1:' or 'sha256:' from checksum
					String checksum = null;
					if (row.getChecksum() != null) {
						checksum = row.getChecksum();
						if (checksum.matches("^[a-fA-F0-9]{32}$")) {
							checksum = "md5:" + checksum;
						} else if (checksum.matches("^[a-fA-F0-9]{40}$")) {
							checksum = "sha1:" + checksum;
						} else if (checksum.matches("^[a-fA-F0-9]{64}$")) {
							checksum = "sha256:" + checksum;
						} else {
							ASOptionPane.showMessageDialog(
									ASMediaLogDialog.this, "Unrecognizeable checksum '"
											+ checksum + "' for media '"
											+ ingestable_media.filename + "'!",
									"Media import", 0);
						}
					}

					// Reset for each row: on failure only this row's media is deleted, and media
					// ingested in earlier rows remain.
					boolean rollback = true;
					ASMedia media = null;
					// Construct destination path for media including title
					// location
					final String path_full = ASUtil.prettyJoinPaths(
							"volume=" + title.volume + "/" + title.path,
							ingestable_media.getDestinationPath(), "/");
					// A failed create returns at once. There is nothing to roll back for this row,
					// earlier rows stay ingested and the dialog stays open.
					try {
						// If already media at location, delete first
						ingestable_media.conditionalDeleteDuplicate(title,
								ingestable_media.getDestinationPath());
						// The file type comes from the listed ASFile here, whereas the local path
						// derives it from is_dir().
						media = ASMedia.create(title, parent,
								ASUtil.strList(l_tags), checksum,
								p_media.doValidate(), path_full,
								ingestable_media.filetype,
								ingestable_media.size, new JSONObject(),
								"uploading", p_media.getFolderMode());

						ASCommon.debug("ingestRemoteFiles::media: " + media);
					} catch (final IxtaroTokenExpiredException e) {
						ASWindow.getWindow().tokenExpired();
						wd.close();
						return;
					} catch (final IxtaroException e) {
						ASCommon.warning(e);
						ASOptionPane.showMessageDialog(ASMediaLogDialog.this,
								e + "", "Media import",
								0);
						return;
					}

					try {

						ingestable_media.setMedia(media);

						final JSONObject payload = new JSONObject();
						step++;
						ASProgressDialog.getProgressDialog()
								.setProgress(100.0 * step / max);
						ASProgressDialog.getProgressDialog().setText(
								"Ingesting media content: '"
										+ ingestable_media.getFilename()
										+ "'...");
						// The ingest request names the new media, the title, the source as a
						// storage id and the full destination path; validate mirrors the widget's
						// option.
						payload.put("media", media.id);
						payload.put("title", title.id);
						payload.put("source", ingestable_media.toStringID());
						payload.put("destination", path_full);
						if (ingestable_media.is_dir()) {
							payload.put("directory", true);
						}
						payload.put("size", ingestable_media.size);
						payload.put("validate", p_media.doValidate());
						final JSONObject response = ASCommon
								.eventPUT("workspace/media/ingest", payload);
						if (ASCommon.isDEBUG()) {
							ASCommon.debug("Media ingest: " + response);
						}

						// On "message" or "exception" the error is shown and the method returns
						// with rollback still true, so finally deletes this media.
						if (response.containsKey("message")) {
							ASOptionPane.showMessageDialog(
									ASWindow.getWindow(),
									"Could not ingest media '"
											+ media.getFilename()
											+ "', details:\n\n"
											+ ASUtil.jsonGetString(response,
													"message"),
									"Media ingest",
									2);
							return;
						} else if (response.containsKey("exception")) {
							ASOptionPane.showMessageDialog(
									ASWindow.getWindow(),
									"An internal error occurred when ingesting media '"
											+ media.getFilename()
											+ "', details:\n\n"
											+ ASUtil.jsonGetString(response,
													"exception"),
									"Media ingest", 0);
							return;
						}
						// Count successfully ingested media
						created_medias.add(media);
						rollback = false;
					} finally {
						// Ingest failed, rollback by deleting created media
						if (rollback) {
							ASCommon.warning("Rolling back media creation");
							try {
								media.delete("leave");
							} catch (final IxtaroTokenExpiredException e) {
								ASWindow.getWindow().tokenExpired();
								wd.close();
							} catch (final IxtaroException e) {
								ASCommon.warning(e);
							}
						}
					}

					total_size = total_size + ingestable_media.size;
					step++;
				}

				// The count covers media whose ingest request succeeded. This also runs after a
				// cancel, but not after an early return.
				ASWindow.getNotificationPanel().showNotification(
						ASLogRecord.INFO,
						"Successfully ingested " + created_medias.size()
								+ " media file(s) already present at storage");

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						vault.refresh();
						wd.close();
					};
				});
			}
		}, "Preparing import...", true, -1);
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == b_reload) {
			reload();
		} else if (e.getSource() == b_reset) {
			// Clears the tagging on every row.
			for (final ASListRowWidget row : p_media.getWidgets()) {
				((ASIngestableMediaListRowWidget) row).reset();
			}
		} else if (e.getSource() == b_scan_status) {
			// Only sets the flag; the scan thread notices it the next time it enters
			// recursiveScan.
			abort_scan = true;
		} else if (e.getSource() == b_upload) {
			// Upload without creating media, so every row goes out as a plain file.
			logAndUploadLocalFiles(false);
		} else if (e.getSource() == b_ingest) {
			// Warn of missing 'content' or 'subtitle' tag on subtitles
			int subs_without_content = 0;
			int subs_without_subtitles = 0;
			int total = 0;
			for (final ASIngestableMedia ingestable_media : p_media
					.getMedias()) {
				total++;
				if (ingestable_media.unknown()) {
					continue;
				}
				if (ingestable_media.getTagValue("type").value
						.equalsIgnoreCase("SUB")) {
					if (ingestable_media.getTagValue("content") == null) {
						subs_without_content++;
					}
					if (ingestable_media.getTagValue("subtitle") == null) {
						subs_without_subtitles++;
					}
				}
			}
			// total counts every row, so it is zero only for an empty list.
			if (total == 0) {
				ASOptionPane.showMessageDialog(this, "No media/files!", "Log");
				return;
			}
			if (subs_without_content > 0
					&& ASOptionPane.showConfirmDialog(this,
							"You have " + subs_without_content
									+ " subtitle file(s) without content tag set, this will cause issues with streaming engine. Proceed anyway?",
							"Log subtitles") != 0) {
				return;
			}
			if (subs_without_subtitles > 0
					&& ASOptionPane.showConfirmDialog(this,
							"You have " + subs_without_subtitles
									+ " subtitle file(s) without subtitles tag set, this will cause issues with streaming engine. Proceed anyway?",
							"Log subtitles") != 0) {
				return;
			}
			if (local) {
				logAndUploadLocalFiles(true);
			} else {
				ingestRemoteFiles();
			}
		} else if (e.getSource() == b_cancel) {
			wd.close();
		}
	}

	@Override
	public void widgetClicked(final JComponent source, final Object item,
			final boolean ctrl, final boolean shift,
			final boolean double_clicked) {
		// Ignore single click
	}

	@Override
	public void widgetsSelected(final JComponent source,
			final ArrayList<Object> items) {
		// Ignore change of selection
	}

	@Override
	public boolean consumeDelayedContextMenuRenderer(final Runnable r) {
		return false;
	}

	@Override
	public void populateContextMenu(final ASListWidget source,
			final Object object, final JPopupMenu pop) {
		// The selection is captured when the menu is built, so the Remove item removes exactly the
		// rows counted in its label, for example "Remove (3)".
		final ArrayList<ASIngestableMedia> selection = p_media
				.getMediaSelection();
		if (selection.size() == 0) {
			return;
		}
		JMenuItem mi_delete = new ASMenuItem("Remove (" + selection.size() + ")",
				ASGUI.getMatIcon("delete"));
		mi_delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				for (final ASIngestableMedia im : selection) {
					p_media.remove(im);
				}
			}
		});
		pop.add(mi_delete);
	}

	@Override
	public void widgetRemoved(final ASListWidget list, final Object item) {
		// Removes the first source container whose toStringHR matches the removed media, ignoring
		// case, so reload() no longer scans it. Then it refreshes the button state and counts.
		final ASIngestableMedia media = (ASIngestableMedia) item;
		for (final ASFile file : source_files) {
			if (file.toStringHR().equalsIgnoreCase(media.toStringHR())) {
				source_files.remove(file);
				break;
			}
		}
		updateMediaIngestDialog();
	}

	@Override
	public boolean handleListFileDrop(final ASListWidget list,
			final File[] files) {
		// Dropped paths equal to an already scanned container are skipped. The rest are wrapped as
		// local ASFile objects and scanned; the results are appended to the list, unless
		// source_files is empty, in which case the scan rebuilds the view. Returns false in all
		// cases.
		ASCommon.debug(
				"handleListFileDrop(" + list + "," + files + ")");
		final ArrayList<ASFile> result = new ArrayList<ASFile>();
		for (final File f : files) {
			boolean exists = false;
			for (final ASFile file : source_files) {
				if (file.path_abs.equals(f.getAbsolutePath())) {
					exists = true;
				}
			}
			if (exists) {
				continue;
			}
			result.add(new ASFile(f));
		}
		addFiles(result);
		return false;
	}

	/**
	 * Update Ingest dialog dynamically.
	 */
	private void updateMediaIngestDialog() {
		// Both action buttons are enabled only when a list exists with at least one ingestable
		// media, and both show that count. For example, 5 gives "Upload and ingest media (5)"
		// locally or "Ingest media (5)" remotely.
		if (b_ingest != null) {
			b_ingest.setEnabled(
					p_media != null ? p_media.getIngestableCount() > 0 : false);
			b_ingest.setText(
					(local ? "Upload and ingest media" : "Ingest media")
							+ (p_media != null
									? " (" + p_media.getIngestableCount() + ")"
									: ""));
			if (b_upload != null) {
				b_upload.setEnabled(
						p_media != null ? p_media.getIngestableCount() > 0
								: false);
				b_upload.setText("Upload only"
						+ (p_media != null
								? " (" + p_media.getIngestableCount() + ")"
								: ""));
			}
		} else {
			b_ingest.setEnabled(false);
		}
	}
}
