/*
 * Builds a modal media processor dialog for a selection of vault media: a read-only selection list
 * sits above five tabs (Extract, VOD Export, Transcode, Proxy, Misc), and each tab holds clickable
 * ASProcessorItem cards that run one operation each. Most operations have two steps, each run
 * inside an ASProgressDialog runnable. A prepare method checks the tags of every selected media
 * and fills the shared fields cleared_medias, profiles and, for Lowres and VOD, new_media_tags. It
 * then asks for confirmation and calls the matching transcode method, which reads those fields to
 * log new media and post one job, or to PUT one proxy request per media. Swing work from the
 * runnables is posted with SwingUtilities.invokeLater, and finished operations close the dialog
 * and refresh the vault panel.
 */
package com.ixtaro.gui.media.process;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASHintPanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTabbedPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.list.media.ASMediaListWidget;
import com.ixtaro.gui.media.export.ASMediaExportDialog;
import com.ixtaro.gui.media.proxy.ASProxyViewDialog;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.simple.JSONObject;

/**
 * Dialog container for the media processor.
 */
public class ASMediaProcessDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = -2981471019558254277L;

	// Notification panel
	ASNotificationPanel l_notification;

	/**
	 * Tabs in the order they are added, so index 0 is Extract and 4 is Misc; the selected index is
	 * persisted as the user setting prev-processor-section and restored when the dialog opens.
	 */
	ASTabbedPane tp;

	/**
	 * Media that passed the most recent prepare step. Each prepare method replaces it at its
	 * start, and the transcode method it calls iterates it, so a transcode must only run after its
	 * own prepare has refilled it.
	 */
	ArrayList<ASMedia> cleared_medias;
	/**
	 * Tag dictionaries for the media to be created, keyed by the source media id; only the Lowres
	 * and VOD prepare methods fill it, and only their transcode methods read it.
	 */
	HashMap<String, JSONObject> new_media_tags;
	/**
	 * Transcode profile name keyed by source media id, for example VOD_20 or
	 * STREAM_HD_DEFAULT_20_51; filled by the Lowres, VOD, stream and video proxy prepare methods,
	 * while image proxy prepare leaves it untouched.
	 */
	HashMap<String, String> profiles;

	/**
	 * Optional tail tag typed on the Transcode tab; the matching prepare method reads and trims
	 * it, and a non-empty value is added as tail:<text>, so the new media's tags can differ from
	 * an existing one with otherwise equal tags.
	 */
	ASTextField tf_lowres_tail;
	ASTextField tf_vod_tail;

	/**
	 * When ticked at the time transcodeImageProxy runs, each image proxy request carries
	 * queue=true.
	 */
	ASCheckBox cb_proxy_image_queue;

	ASButton b_cancel;

	/**
	 * Vault panel refreshed after every prepare summary and after each operation finishes, so the
	 * list outside this dialog shows new or changed media.
	 */
	ASVaultPanel vault;

	/**
	 * Selection the dialog works on, shown in the list widget and iterated by every prepare, probe
	 * and update method; its size is read in the constructor's title, so it must not be null.
	 */
	ArrayList<ASMedia> medias;

	/**
	 * Builds the window, its list and its tabs, then shows it. The title counts the selection, for
	 * example 3 media give 'Process 3 media files:' and 1 gives 'Process 1 media file:'. All tab
	 * panels are built here once, so the single-selection and video checks on the Extract and VOD
	 * Export tabs reflect the selection as it was at construction.
	 */
	public ASMediaProcessDialog(ASVaultPanel vault, final ArrayList<ASMedia> medias) {
		super(ASWindow.getWindow(),
				"Process " + medias.size() + " media file" + (1 < medias.size() ? "s" : "") + ":");

		this.vault = vault;
		this.medias = medias;

		// Mimic dialog behaviour, modal and not running its own event processing
		// loop:
		setModal(true);

		// Close operation just close window, no exit:
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Create content pane:
		ASPanel p_content = ASDialog.createContentPanel(getContentPane());

		// One constraint object is reused for every row: REMAINDER width puts each component on
		// its own row, and weights and insets are changed in place before later adds, so the order
		// of these assignments matters.
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		// Wraps the content panel in the window decoration and points its help link at the
		// processor help page.
		wd = ASWindowDecoration.apply(this, p_content, c);
		wd.setHelpURI("vault/process");

		p_content.addKeyListener(this);

		// Push initial notification, in case message:
		l_notification = new ASNotificationPanel(p_content);
		// The notification strip gets a fixed 450 by 20 size so an empty strip still reserves its
		// row.
		ASGUI.setComponentDimensions(l_notification, 450, 20);
		p_content.add(l_notification, c);

		// DIALOG CONTENTS

		// Hint:
		p_content.add(new ASHintPanel("vault-process", "You have opened the Media Processor",
				"Here is were you work with your media, for example you can transcode it into different shapes and forms, or (re-)generate proxies.",
				null, "vault/process"), c);

		// List selection:

		c.insets = new Insets(1, 10, 1, 10);
		p_content.add(new ASLabel("SELECTION:", ASGUI.COLOR_TEXT_DISABLED), c);

		c.insets = new Insets(1, 10, 5, 10);
		// The list is read-only here: checkboxes and the context menu are switched off before
		// build(), then sync() fills it with the selection.
		ASMediaListWidget mlw = new ASMediaListWidget(this);
		mlw.setProperty(ASListWidget.PROP_CHECKABLE, false);
		mlw.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		mlw.build();
		mlw.sync(medias);

		// Keeps the list's preferred width but fixes its height at 150 pixels, leaving the rest of
		// the height to the tabs.
		ASGUI.setComponentDimensions(mlw, mlw.getPreferredSize().width, 150);
		p_content.add(mlw, c);

		tp = new ASTabbedPane();
		tp.addTab("Extract", createExtractPanel());
		tp.addTab("VOD Export", createVODExportPanel());
		tp.addTab("Transcode", createTranscodePanel());
		tp.addTab("Proxy", createProxyPanel());
		tp.addTab("Misc", createMiscPanel());

		// Saves the chosen tab on every change; the range check skips the -1 index a tabbed pane
		// reports when nothing is selected.
		tp.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				int idx = tp.getSelectedIndex();
				if (idx >= 0 && idx < tp.getTabCount())
					ASCommon.getUser().setSetting("prev-processor-section", idx);
			}
		});
		// Only the tab pane gets vertical weight 100, so it takes all spare height; weighty
		// returns to 1 for the rows added after it.
		c.weighty = 100;
		p_content.add(tp, c);
		c.weighty = 1;

		// Buttons:
		JPanel p_buttons = new ASPanel();
		// Cancel is the only button; it is handled in actionPerformed and closes the dialog.
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_cancel, 200, 26);
		b_cancel.addActionListener(this);

		if (ASUtil.isMac()) {
			p_buttons.add(b_cancel);
		} else {
			p_buttons.add(b_cancel);
		}
		// REMAINDER height makes the button panel the last row of the grid.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 1;
		c.insets = new Insets(2, 5, 2, 5);
		p_content.add(p_buttons, c);

		updateProcessor();

		// Dialog icon:
		setIconImage(ASGUI.getMatIcon("movie_filter").getImage());

		// Restore previously selected tab:
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Restores the tab saved by the change listener, defaulting to 0 (Extract). It is
				// queued with invokeLater, so it runs from the event queue after construction;
				// when the index differs from the current one the change listener fires and writes
				// the same value back.
				int prev_tab = ASCommon.getUser().getIntSetting("prev-processor-section", 0);
				tp.setSelectedIndex(prev_tab);
			}
		});

		// Set size & placement:
		placeAndShow(1100, 850, true);
	}

	/**
	 * Answers ASDialog's hook with false for this dialog; the long-running work is done in
	 * separate ASProgressDialog instances.
	 */
	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
	}

	/**
	 * Escape closes the dialog; the listener is registered on the content panel, so only key
	 * events delivered to that panel reach it.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			closeDialog();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Title line of a processor card, styled through ASGUI.setComponentFont with the font named by
	 * ASGUI.getFontName(2).
	 */
	private JComponent createChoiceTitle(String s) {
		ASLabel l = new ASLabel(s);
		ASGUI.setComponentFont(l, ASGUI.getFontName(2), -1, 1);
		return l;
	}

	/**
	 * One requirement line shown under a card title; ASProcessorItem adds one per entry of its
	 * info array.
	 */
	private JComponent createChoiceInfoRow(String s) {
		ASLabel l = new ASLabel(s);
		ASGUI.setComponentFont(l, null, 2, -1);
		return l;
	}

	/**
	 * Extract tab: shows a warning instead of the card unless the selection is exactly one media
	 * whose type tag equals VID, compared case-insensitively. The type tag value is cast to String
	 * before the comparison, so that single media needs a type tag.
	 */
	protected ASScrollPane createExtractPanel() {

		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		if (medias.size() != 1) {
			p.add(new ASLabel("Please select exactly one(1) clip.", ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING),
					ASGUI.COLOR_WARNING_FG, JLabel.CENTER), c);
		} else if (!((String) medias.get(0).getTagValue("type")).equalsIgnoreCase("VID")) {
			p.add(new ASLabel("This operation is only supported on video media.",
					ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING), ASGUI.COLOR_WARNING_FG, JLabel.CENTER), c);
		} else {
			final ASMedia media = medias.get(0);

			// Pressing the card opens the proxy viewer for the single media in extract mode; clip
			// and still selection then happens in that viewer, not in this dialog.
			p.add(new ASProcessorItem("content_cut",
					"<html><b>Extract clips</b> - Select one or more clips, and still image, to extract using ffmpeg on the ixtaro farm.</html>",
					new String[] { " - Media must be a HD video (TYPE='VID').",
							" - Media must have a standard playable video proxy @ 1280x720." },
					new JComponent[] { ASGUI.createFormPanel("Transcode(ffmpeg) profile(s): ",
							new ASLabel("CLIP_*, STILL_*", ASGUI.COLOR_TEXT_ACTIVE)), },
					new Runnable() {
						@Override
						public void run() {
							new ASProxyViewDialog(ASMediaProcessDialog.this, media, 1, ASProxyViewDialog.MODE_EXTRACT);
						}
					}), c);

			// A trailing empty label takes all vertical weight and ends the grid, pushing the
			// cards to the top; every panel builder here ends the same way.
			c.weighty = 100;
			c.gridheight = GridBagConstraints.REMAINDER;

			p.add(new ASLabel(), c);
		}

		// Wraps the tab panel with vertical scrolling as needed and no horizontal scrollbar,
		// removes both borders and makes pane and viewport opaque; the four panel builders share
		// this block.
		ASScrollPane sp = new ASScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(true);
		sp.getViewport().setOpaque(true);
		return sp;
	}

	/**
	 * VOD Export tab: the same one-media, VID-only rule as Extract, with a cost warning above the
	 * single export card.
	 */
	protected ASScrollPane createVODExportPanel() {

		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		if (medias.size() != 1) {
			p.add(new ASLabel("Please select exactly one(1) clip.!", ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING),
					ASGUI.COLOR_WARNING_FG), c);
		} else if (!((String) medias.get(0).getTagValue("type")).equalsIgnoreCase("VID")) {
			p.add(new ASLabel("Please select video media!", ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING),
					ASGUI.COLOR_WARNING_FG), c);
		} else {
			final ASMedia media = medias.get(0);

			// IMPORTANT Note: exports are NOT included in standard plans.
			ASNotificationPanel p_cost;
			// The cost notice is a notification panel given a null parent and shown once at build
			// time, with a tooltip pointing to pricing.
			p.add(p_cost = new ASNotificationPanel(null), c);
			p_cost.showNotification(ASLogRecord.WARNING,
					"Important note: exports are charged for separately are not free / included in standard plans.");
			p_cost.setToolTipText("For more information please refer to our pricing online.");

			// Pressing the card calls ASMediaExportDialog.export for the single media with engine
			// key allente; a null return closes this dialog, while any other string is shown as a
			// warning and the dialog stays open.
			p.add(new ASProcessorItem(ASGUI.getIxtaroImage("allente"),
					"<html><b>Allente</b> - export media targeting the Allente streaming platform [https://allente.se].</html>",
					new String[] {
							" - Media must have at least HD resolution (1920x1280) and 15Mbit bitrate",
							" - Supplemental subtitles and poster images must be logged in the vault for each region.",
							" - Hint: Use transcode processor to produce VOD media from master." },
					new JComponent[] { ASGUI.createFormPanel("Engine: ", new ASLabel("Allente", ASGUI.COLOR_TEXT_ACTIVE)) },
					new Runnable() {
						@Override
						public void run() {
							String message = ASMediaExportDialog.export("allente", media, ASWindow.getWindow());
							if (message == null) {
								closeDialog();
							} else {
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Export",
										JOptionPane.WARNING_MESSAGE);
							}
						}
					}), c);

			c.weighty = 100;
			c.gridheight = GridBagConstraints.REMAINDER;

			p.add(new ASLabel(), c);
		}

		ASScrollPane sp = new ASScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(true);
		sp.getViewport().setOpaque(true);
		return sp;
	}

	/**
	 * Transcode tab with the Lowres and VOD cards. The two tail fields are created here, so they
	 * exist before either prepare method reads them.
	 */
	protected ASScrollPane createTranscodePanel() {

		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		tf_lowres_tail = new ASTextField();
		ASGUI.setComponentDimensions(tf_lowres_tail, 150, tf_lowres_tail.getPreferredSize().height);
		// Lowres card: pressing it starts prepareLowresTranscode, which reads tf_lowres_tail when
		// it runs.
		p.add(new ASProcessorItem("theaters_cog",
				"<html><b>Lowres</b> - Make a low resolution variant of media with burn-ins, logging it as a new media asset.</html>",
				new String[] { " - Media must be a HD video (TYPE='VID'), existing Lowres media must be removed.",
						" - Also, the video must have sound (stereo and/or surround) and have a video bitrate of least 2Mbps." },
				new JComponent[] {
						ASGUI.createFormPanel("Transcode(ffmpeg) profile(s): ", new ASLabel("LOWRES", ASGUI.COLOR_TEXT_ACTIVE)),
						ASGUI.createFormPanel("(Optional) Tail tag: ", tf_lowres_tail) },
				new Runnable() {
					@Override
					public void run() {
						prepareLowresTranscode();
					}
				}), c);

		tf_vod_tail = new ASTextField();
		ASGUI.setComponentDimensions(tf_vod_tail, 150, tf_vod_tail.getPreferredSize().height);
		// VOD card: pressing it starts prepareVODtranscode, which reads tf_vod_tail and derives
		// the profile from each master's audio tag.
		p.add(new ASProcessorItem("theaters_cog",
				"<html><b>VOD</b> - Transcode master to H264 25Mbit VOD media, logging it as a new media asset.</html>",
				new String[] {
						" - Media must be a HD video master (CAT='MAS' & TYPE='VID'), existing VOD media must be removed.",
						" - Also, the master must have sound (stereo and/or surround) and have a video bitrate of least 25Mbps." },
				new JComponent[] {
						ASGUI.createFormPanel("Transcode profile(s): ",
								new ASLabel("VOD_20/VOD_20_51/VOD_51", ASGUI.COLOR_TEXT_ACTIVE)),
						ASGUI.createFormPanel("(Optional) Tail tag: ", tf_vod_tail) },
				new Runnable() {
					@Override
					public void run() {
						prepareVODtranscode();
					}
				}), c);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;

		p.add(new ASLabel(), c);

		ASScrollPane sp = new ASScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(true);
		sp.getViewport().setOpaque(true);
		return sp;
	}

	/**
	 * First step of the Lowres flow. For each selected media it copies the tags into a new
	 * dictionary with cat set to LOWRES, codec and tail dropped, an optional tail added and codec
	 * set to MP4, then asks whether a media with the same tag string already exists in the title.
	 * Media that pass go into cleared_medias, new_media_tags and profiles; the others get a
	 * warning line. All three fields are recreated first, so results of an earlier prepare are
	 * dropped.
	 */
	private void prepareLowresTranscode() {
		ASCommon.debug("prepareLowresTranscode()");
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				cleared_medias = new ArrayList<ASMedia>();
				new_media_tags = new HashMap<String, JSONObject>();
				profiles = new HashMap<String, String>();

				ArrayList<String> warning_messages = new ArrayList<String>();

				// Progress is set before each media as 100 * idx / size, so with 4 media it shows
				// 0, 25, 50 and 75; integer division never reaches 100 inside the loop.
				int idx = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Checking '" + media.getFilename() + "(" + media.name + ")'...");

					// Tags live as a JSON object under metadata.tags; json-simple's JSONObject is
					// a HashMap, so this loop sees the tags in hash order, not in tag order.
					JSONObject tags_dict = ASUtil.jsonGetJSON(media.metadata, "tags");

					JSONObject new_tags_dict = new JSONObject();
					String new_tags = "";

					String warning_message = null;

					boolean stereo = false, surround = false, stereo_surround = false;

					// Lowres always uses the LOWRES profile; nothing in the tag loop changes it.
					String profile = "LOWRES";
					for (Object key : tags_dict.keySet()) {
						String tag_name = (String) key;
						String value = (String) tags_dict.get(tag_name);

						String new_value = value;

						// A type other than VID stops the scan with a warning; tags copied before
						// the break are dropped with the dictionary because the media is not
						// cleared.
						if (tag_name.equalsIgnoreCase("type")) {
							if (!value.equalsIgnoreCase("VID")) {
								warning_message = "is not a video file";
								break;
							}
						} else if (tag_name.equalsIgnoreCase("cat")) {
							// The copied category becomes LOWRES whatever the source category was.
							new_value = "LOWRES";
						} else if (tag_name.equalsIgnoreCase("codec")) {
							// Codec and tail are not copied: codec is set to MP4 below, and tail
							// comes only from the text field.
							new_value = null;
						} else if (tag_name.equalsIgnoreCase("tail")) {
							new_value = null;
						}
						if (new_value != null) {
							// Appends name:value pairs joined by commas, for example
							// type:VID,cat:LOWRES,audio:20, in hash order; this string feeds the
							// duplicate lookup and the warning text only.
							new_tags += (new_tags.length() > 0 ? "," : "") + tag_name + ":" + new_value;
							new_tags_dict.put(tag_name, new_value);
						}

					}
					// The tail is appended after the copied tags, for example ,tail:v2, and also
					// stored in the dictionary used to create the media.
					String tail = tf_lowres_tail.getText().trim();
					if (tail.length() > 0) {
						new_tags += (new_tags.length() > 0 ? "," : "") + "tail:" + tail;
						new_tags_dict.put("tail", tail);
					}
					// codec:MP4 is added to the dictionary only, after the tag string was built,
					// so the lookup string has no codec while the media created later does carry
					// codec:MP4.
					new_tags_dict.put("codec", "MP4");
					if (warning_message == null) {
						// Check that a transcode profile was determined:
						if (profile == null) {
							warning_message = "no audio tag set on video, required to determine transcode profile variant.";
						} else {
							// Check if lowres with these tags already exist!
							try {
								// Looks up a media in the same title with exactly this tag string;
								// a hit blocks this media. Any error returns from the runnable, so
								// no summary or confirmation appears for this run; token expiry is
								// handed to the main window.
								ASMedia media_collide = ASMedia.fetchMedia(null, media.getTitle(), new_tags, null);
								if (media_collide != null) {
									warning_message = "Lowres media with same tags (" + new_tags + ") already exists: "
											+ media_collide.getFilename() + ", please remove it first or add a tail tag.";
								}
							} catch (IxtaroTokenExpiredException e) {
								ASCommon.warning(e);
								ASWindow.getWindow().tokenExpired();
								return;
							} catch (Exception e) {
								ASCommon.warning(e);
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
										"Error checking for existing Lowres media: " + e);
								return;
							}

						}
					}
					// Each warning line ends with a newline and names the file; ASUtil.strList
					// joins them for the summary dialogs.
					if (warning_message != null) {
						warning_messages.add("Media '" + media.getFilename() + ": " + warning_message + "\n");
					} else {
						cleared_medias.add(media);
						new_media_tags.put(media.id, new_tags_dict);
						profiles.put(media.id, profile);
					}
					++idx;
				}

				// On the event thread: with at least one cleared media the user confirms and
				// transcodeLowres runs, even if some media were rejected; Cancel returns before
				// the vault refresh. With none cleared, only the reasons are shown.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						if (cleared_medias.size() > 0) {

							String message;
							if (warning_messages.size() == 0) {
								message = "The media selection was successfully verified\n\nProceed logging intermediate Lowres media and submit transcode to farm?";
							} else {
								message = "All off the selected media can NOT be transcoded to Lowres, reason(s):\n\n"
										+ ASUtil.strList(warning_messages) + "\n\n"
										+ "Proceed anyway ingesting intermediate Lowres media and submit transcode to farm?";
							}

							if (JOptionPane.OK_OPTION != ASOptionPane.showConfirmDialog(ASMediaProcessDialog.this, message,
									"Lowres transcode", JOptionPane.OK_CANCEL_OPTION))
								return;

							transcodeLowres();
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"The media selection can not be transcoded to Lowres, reason(s):\n\n"
											+ ASUtil.strList(warning_messages),
									"Lowres transcode", JOptionPane.WARNING_MESSAGE);
						}
						vault.refresh();
					}
				});

			}
		}, "Preparing Lowres transcode...");

	}

	/**
	 * Second step of the Lowres flow, reading what prepareLowresTranscode left in the shared
	 * fields. For each cleared media it creates a new media entry in the same title, linked to the
	 * source id with status transcoding, then adds one task to a single ffmpeg job. Each task
	 * transcodes the source into the new media's path, then measures size, probes and sets the
	 * media online. All tasks are posted together to job/create; a response with a message counts
	 * as failure and deletes every media created in this run.
	 */
	private void transcodeLowres() {
		ASCommon.debug("transcodeLowres() count: " + cleared_medias.size());
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				int idx = 0, total = cleared_medias.size();

				// Tag definitions sorted by ascending order field, so the new media's tag string
				// follows the defined tag order instead of the hash order of the dictionary; for
				// example orders 1 for type and 2 for cat give type:VID,cat:LOWRES,...
				ArrayList<ASTag> tags = ASTag.getTags();
				Collections.sort(tags, new Comparator<ASTag>() {
					@Override
					public int compare(ASTag t1, ASTag t2) {
						return t1.order - t2.order;
					}
				});

				JSONObject job_event_data = new JSONObject();
				// Job type 3 on the ffmpeg engine; size sums the source sizes of all tasks, and
				// code is the job label built from the count and the first new media's name.
				job_event_data.put("type", 3);
				job_event_data.put("engine", "ffmpeg");
				JSONObject tasks_json = new JSONObject();
				long size = 0;
				ArrayList<ASMedia> rollback_medias = new ArrayList<ASMedia>();
				// Holds the name of the first media created, used in the job label.
				String a_name = null;
				for (final ASMedia media : cleared_medias) {

					// A cancel stops creating further media, but the loop exit still falls through
					// to posting a job with the tasks gathered so far.
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / total);
					ASProgressDialog.getProgressDialog()
							.setText("Ingesting '" + media.getFilename() + "(" + media.name + ")'...");

					ASTitle title = media.getTitle();

					//
					// 1. Create new media entry and add it to list of medias to subsequently launch
					// job for.
					//
					final ASMedia new_media;
					try {

						JSONObject tags_dict = new_media_tags.get(media.id);
						String new_tags = "";
						String ext = "";
						for (ASTag tag : tags) {
							// Only tags that have a definition end up in the string; a dictionary
							// key with no matching ASTag is left out of the created media's tags.
							if (tags_dict.containsKey(tag.name)) {
								new_tags += (new_tags.length() > 0 ? "," : "") + tag.name + ":" + tags_dict.get(tag.name);
								if (tag.name.equalsIgnoreCase("ext")) {
									ext = ASUtil.jsonGetString(tags_dict, tag.name);
								}
							}
						}
						// An ext tag of [DIR] marks a folder media and changes the fifth argument
						// passed to ASMedia.create from 1 to 0.
						final boolean is_dir = ext.equalsIgnoreCase("[DIR]");

						// Create the new media:
						new_media = ASMedia.create(title, new ObjectId(media.id), new_tags, null, false, null,
								is_dir ? 0 : 1, -1L, new JSONObject(), "transcoding", 0);

						ASCommon.debug("transcodeLowres::new media: " + new_media);

						if (a_name == null)
							a_name = new_media.name;

						// Recorded so that a failed job submission can delete each media created
						// in this run.
						rollback_medias.add(new_media);

						// Reports each created media on the main window's notification panel with
						// its file name, name and media path.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASWindow.getNotificationPanel()
										.showNotification(ASLogRecord.INFO,
												"Successfully logged new lowres media: " + new_media.getFilename() + "("
														+ new_media.name + ") @ " + new_media.media_path + "...");
							}
						});
					} catch (IxtaroTokenExpiredException e) {
						// On token expiry or any other creation error the runnable returns here,
						// before the job is built and posted.
						ASCommon.warning(e);
						ASWindow.getWindow().tokenExpired();
						return;
					} catch (Exception e) {
						ASCommon.warning(e);
						ASOptionPane.showMessageDialog(ASWindow.getWindow(),
								"An internal error occurred when createing new Lowres media! Details: " + e, "Lowres transcode",
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					//
					// 2. Compose ingest task json entry to be used for lowres transcode
					//
					ASProgressDialog.getProgressDialog().setText("Building transcode: '" + new_media.getFilename() + "...");

					JSONObject task_json = new JSONObject();
					new JSONObject();

					// Task payload: the new media id, source and destination written as
					// volume=<volume>/<title path>/<media path>, so volume 2, path films/x and
					// media a.mov give volume=2/films/x/a.mov, plus the source size.
					task_json.put("media", new_media.id);
					task_json.put("source", "volume=" + title.volume + "/" + title.path + "/" + media.media_path);
					task_json.put("destination",
							"volume=" + title.volume + "/" + title.path + "/" + new_media.media_path);
					task_json.put("size", media.size);
					size += media.size;

					// compute carries the profile chosen in prepare, LOWRES here, and marks the
					// output as a single file rather than a folder.
					JSONObject compute = new JSONObject();
					JSONObject parameters = new JSONObject();
					parameters.put("profile", profiles.get(media.id));
					compute.put("parameters", parameters);
					compute.put("output_is_folder", false);
					task_json.put("compute", compute);

					// Prepare post actions (for lowres the source does not have to be removed)
					// a) Measure media filesize.
					// b) Probe media metadata and thumbnail.
					// c) Update media status.
					JSONObject post = new JSONObject();
					// Post actions are keyed 0, 1 and 2 in the order listed above: measure size,
					// probe, then set status online.
					task_json.put("post", post);
					JSONObject post_task = new JSONObject();
					post_task.put("action", "measure-media-size");
					post.put("0", post_task);
					post_task = new JSONObject();
					post_task.put("action", "probe-media");
					post.put("1", post_task);
					post_task = new JSONObject();
					post_task.put("action", "update-media-status");
					post_task.put("status", "online");
					post.put("2", post_task);

					// Tasks are keyed by their index as a string, 0, 1 and so on, in the order the
					// cleared media were processed.
					tasks_json.put(idx + "", task_json);

					++idx;
				}

				//
				// 3. Submit ingest job to ixtaro...
				//
				ASProgressDialog.getProgressDialog().setText("Submitting transcode job to ixtaro...");
				// Completes the job with all tasks and the summed size, then posts it in one
				// request.
				job_event_data.put("tasks", tasks_json);
				job_event_data.put("size", size);
				job_event_data.put("code",
						"Transcode " + cleared_medias.size() + " Lowres media file(s): " + a_name);
				ASCommon.debug("Final transcode job data: " + job_event_data);

				JSONObject response = ASCommon.eventPOST("job/create", job_event_data);

				// The raw response is logged only for users outside the standard role.
				if (!ASCommon.standardRole())
					ASCommon.debug("Job submit response: " + response.toString());

				// A message key in the response marks failure. Each created media is then deleted
				// with mode leave; a failed delete is logged for manual removal and the loop goes
				// on with the rest.
				if (response.containsKey("message")) {
					// Remove the newly created medias to rollback:
					for (ASMedia new_media : rollback_medias) {
						ASCommon.warning("Rolling back creation of Lowres media: " + new_media.getFilename());
						try {
							new_media.delete("leave");
						} catch (IxtaroException e) {
							ASCommon.warning(e);
							ASCommon.warning("Failed to roll back creation of Lowres media " + new_media.getFilename()
									+ ", it will have to be removed manually!");
						} catch (IxtaroTokenExpiredException tee) {
							ASCommon.warning(tee);
							ASWindow.getWindow().tokenExpired();
						}
					}

					// The failure text appends the server's response message; a modal warning is
					// shown, and non-standard roles also get it on the notification panel with
					// newlines flattened to spaces.
					final String message = "Failed to submit Lowres media transcode job!"
							+ ASCommon.getEventResponseMessage(response, false);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Media transcode",
									JOptionPane.WARNING_MESSAGE, true);
							if (!ASCommon.standardRole() && ASWindow.getWindow() != null) {
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
										message.replace("\n", " "));
							}
						}
					});
					return;
				}
				// Success: fast-tracks the monitor's app summary, reports the count of cleared
				// media, closes the dialog and refreshes the vault.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						ASWindow.getMonitor().fasttrackAppSummary();

						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"Successfully ingested and submitted transcode job for " + cleared_medias.size()
										+ " media file(s)!\n\nCheck jobs for progress.",
								"Media transcode", JOptionPane.WARNING_MESSAGE);

						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Ingest media and create Lowres transcode job...");

	}

	/**
	 * First step of the VOD flow, parallel to prepareLowresTranscode with stricter rules: the
	 * source must be a VID whose cat is MAS, cat is rewritten to VOD, and the profile comes from
	 * the audio tag. Results go into the same three shared fields, which are recreated first.
	 */
	private void prepareVODtranscode() {
		ASCommon.debug("prepareVODtranscode()");
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				cleared_medias = new ArrayList<ASMedia>();
				new_media_tags = new HashMap<String, JSONObject>();
				profiles = new HashMap<String, String>();

				ArrayList<String> warning_messages = new ArrayList<String>();

				int idx = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Checking '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject tags_dict = ASUtil.jsonGetJSON(media.metadata, "tags");

					JSONObject new_tags_dict = new JSONObject();
					String new_tags = "";

					String warning_message = null;

					boolean stereo = false, surround = false, stereo_surround = false;

					// Stays null unless an accepted audio tag is seen, which leads to the no-audio
					// warning below.
					String profile = null;
					for (Object key : tags_dict.keySet()) {
						String tag_name = (String) key;
						String value = (String) tags_dict.get(tag_name);

						String new_value = value;

						if (tag_name.equalsIgnoreCase("type")) {
							if (!value.equalsIgnoreCase("VID")) {
								warning_message = "is not a video file";
								break;
							}
						} else if (tag_name.equalsIgnoreCase("cat")) {
							// The copied category becomes VOD, but only a source with cat MAS is
							// accepted; any other category stops the scan with a warning.
							new_value = "VOD"; // Must be master
							if (!value.equalsIgnoreCase("MAS")) {
								warning_message = "is not a master";
								break;
							}
						} else if (tag_name.equalsIgnoreCase("audio")) {
							// Accepted audio layouts
							if (value.equalsIgnoreCase("20")) {
								stereo = true;
							} else if (value.equalsIgnoreCase("51")) {
								surround = true;
							} else if (value.equalsIgnoreCase("20-51")) {
								stereo_surround = true;
							}
							// Maps the audio value: 20 gives VOD_20, 51 gives VOD_51, and 20-51
							// gives VOD_20_51; any other value, such as 71, sets none of the flags
							// and stops the scan with a warning.
							if (!stereo && !surround && !stereo_surround) {
								warning_message = "the master audio channel layput is not supported, must be stereo(20), surround(51) or a combination (20-51).";
								break;
							}
							if (stereo) {
								profile = "VOD_20";
							} else if (surround) {
								profile = "VOD_51";
							} else if (stereo_surround) {
								profile = "VOD_20_51";
							}
						} else if (tag_name.equalsIgnoreCase("codec")) {
							// Codec and tail are not copied; codec is set to MP4 below and tail
							// comes only from the VOD tail field.
							new_value = null;
						} else if (tag_name.equalsIgnoreCase("tail")) {
							new_value = null;
						}

						if (new_value != null) {
							new_tags += (new_tags.length() > 0 ? "," : "") + tag_name + ":" + new_value;
							new_tags_dict.put(tag_name, new_value);
						}

					}
					// The trimmed VOD tail, when non-empty, is appended as tail:<text> to both the
					// lookup string and the dictionary.
					String tail = tf_vod_tail.getText().trim();
					if (tail.length() > 0) {
						new_tags += (new_tags.length() > 0 ? "," : "") + "tail:" + tail;
						new_tags_dict.put("tail", tail);
					}
					// As in the Lowres flow, codec:MP4 goes into the dictionary only, after the
					// lookup string was built.
					new_tags_dict.put("codec", "MP4");
					if (warning_message == null) {
						// Check if we have audio tag on media..
						if (profile == null) {
							// Reached when no audio tag was present; a media whose audio tag was
							// rejected already carries a warning and skips this check.
							warning_message = "no audio tag set on master, required to determine transcode profile variant.";
						} else {
							// Check if VOD with these tags already exist!
							try {
								// Same-title lookup for a media with exactly these tags; any error
								// returns from the runnable without a summary.
								ASMedia media_collide = ASMedia.fetchMedia(null, media.getTitle(), new_tags, null);
								if (media_collide != null) {
									warning_message = "VOD media with same tags (" + new_tags + ") already exists: "
											+ media_collide.getFilename() + ", please remove it first or add a tail tag.";
								}
							} catch (IxtaroTokenExpiredException e) {
								ASCommon.warning(e);
								ASWindow.getWindow().tokenExpired();
								return;
							} catch (Exception e) {
								ASCommon.warning(e);
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
										"Error checking for existing VOD media: " + e);
								return;
							}
						}
					}
					if (warning_message != null) {
						warning_messages.add("Media '" + media.getFilename() + ": " + warning_message + "\n");
					} else {
						cleared_medias.add(media);
						new_media_tags.put(media.id, new_tags_dict);
						profiles.put(media.id, profile);
					}
					++idx;
				}

				// On the event thread: confirm and run transcodeVOD when at least one media was
				// cleared, even with some rejected; otherwise list the reasons. Cancel returns
				// before the vault refresh.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						if (cleared_medias.size() > 0) {

							String message;
							if (warning_messages.size() == 0) {
								message = "The media selection was successfully verified\n\nProceed ingesting intermediate VOD media and submit transcode to farm?";
							} else {
								message = "All off the selected media can NOT be transcoded to VOD, reason(s):\n\n"
										+ ASUtil.strList(warning_messages) + "\n\n"
										+ "Proceed anyway ingesting intermediate VOD media and submit transcode to farm?";
							}

							if (JOptionPane.OK_OPTION != ASOptionPane.showConfirmDialog(ASMediaProcessDialog.this, message,
									"VOD transcode", JOptionPane.OK_CANCEL_OPTION))
								return;

							transcodeVOD();
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"The media selection can not be transcoded to VOD, reason(s):\n\n"
											+ ASUtil.strList(warning_messages),
									"VOD transcode", JOptionPane.WARNING_MESSAGE);
						}
						vault.refresh();
					}
				});

			}
		}, "Preparing VOD transcode...");

	}

	/**
	 * Second step of the VOD flow, with the same create-then-submit sequence and rollback as
	 * transcodeLowres, reading the VOD prepare results. The difference is that a folder media,
	 * marked by ext [DIR], also gets directory set to true on its task.
	 */
	private void transcodeVOD() {
		ASCommon.debug("transcodeVOD() count: " + cleared_medias.size());
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				int idx = 0, total = cleared_medias.size();

				ArrayList<ASTag> tags = ASTag.getTags();
				Collections.sort(tags, new Comparator<ASTag>() {
					@Override
					public int compare(ASTag t1, ASTag t2) {
						return t1.order - t2.order;
					}
				});

				JSONObject job_event_data = new JSONObject();
				job_event_data.put("type", 3);
				job_event_data.put("engine", "ffmpeg");
				JSONObject tasks_json = new JSONObject();
				long size = 0;
				ArrayList<ASMedia> rollback_medias = new ArrayList<ASMedia>();
				String a_name = null;
				for (final ASMedia media : cleared_medias) {

					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / total);
					ASProgressDialog.getProgressDialog()
							.setText("Ingesting '" + media.getFilename() + "(" + media.name + ")'...");

					ASTitle title = media.getTitle();

					//
					// 1. Create new media entry and add it to list of medias to subsequently launch
					// job for.
					//
					final boolean is_dir;
					final ASMedia new_media;
					try {

						JSONObject tags_dict = new_media_tags.get(media.id);
						String new_tags = "";
						String ext = "";
						for (ASTag tag : tags) {
							if (tags_dict.containsKey(tag.name)) {
								new_tags += (new_tags.length() > 0 ? "," : "") + tag.name + ":" + tags_dict.get(tag.name);
								if (tag.name.equalsIgnoreCase("ext")) {
									ext = ASUtil.jsonGetString(tags_dict, tag.name);
								}
							}
						}
						// is_dir is assigned inside the try so it can be used when building the
						// task below; the catch blocks return, so it is always set past this
						// point.
						is_dir = ext.equalsIgnoreCase("[DIR]");

						// Create the new media:
						new_media = ASMedia.create(title, new ObjectId(media.id), new_tags, null, false, null,
								is_dir ? 0 : 1, -1L, new JSONObject(), "transcoding", 0);

						ASCommon.debug("transcodeVOD::new media: " + new_media);

						if (a_name == null)
							a_name = new_media.name;

						rollback_medias.add(new_media);

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO,
										"Successfully logged new VOD media: " + new_media.getFilename() + "("
												+ new_media.name + ") @ " + new_media.media_path + "...");
							}
						});
					} catch (IxtaroTokenExpiredException e) {
						ASCommon.warning(e);
						ASWindow.getWindow().tokenExpired();
						return;
					} catch (Exception e) {
						ASCommon.warning(e);
						// Creation errors are shown and the runnable returns, so no job is posted
						// for this run.
						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"An internal error occurred when createing new VOD media! Details: " + e, "VOD transcode",
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					//
					// 2. Compose ingest task json entry to be used for VOD transcode
					//
					ASProgressDialog.getProgressDialog().setText("Building transcode: '" + new_media.getFilename() + "...");

					JSONObject task_json = new JSONObject();
					new JSONObject();

					task_json.put("media", new_media.id);
					// Source and destination use the same volume and title path, so the VOD media
					// is written next to its master in the title.
					task_json.put("source", "volume=" + title.volume + "/" + title.path + "/" + media.media_path);
					task_json.put("destination",
							"volume=" + title.volume + "/" + title.path + "/" + new_media.media_path);
					task_json.put("size", media.size);
					size += media.size;

					JSONObject compute = new JSONObject();
					JSONObject parameters = new JSONObject();
					// The profile here is VOD_20, VOD_51 or VOD_20_51, as chosen from the master's
					// audio tag in prepare.
					parameters.put("profile", profiles.get(media.id));
					compute.put("parameters", parameters);
					compute.put("output_is_folder", false);
					task_json.put("compute", compute);

					// Folder media get an extra directory flag on their task; compute still says
					// output_is_folder is false.
					if (is_dir) {
						task_json.put("directory", true);
					}

					// Prepare post actions (the source does not have to be removed)
					// a) Measure media filesize.
					// b) Probe media metadata and thumbnail.
					// c) Update media status.
					JSONObject post = new JSONObject();
					// Post actions run in the keyed order 0, 1, 2: measure size, probe, then set
					// status online.
					task_json.put("post", post);
					JSONObject post_task = new JSONObject();
					post_task.put("action", "measure-media-size");
					post.put("0", post_task);
					post_task = new JSONObject();
					post_task.put("action", "probe-media");
					post.put("1", post_task);
					post_task = new JSONObject();
					post_task.put("action", "update-media-status");
					post_task.put("status", "online");
					post.put("2", post_task);

					// Task keys are the string form of the running index, 0, 1 and so on.
					tasks_json.put(idx + "", task_json);

					++idx;
				}

				//
				// 3. Submit ingest job to ixtaro...
				//
				ASProgressDialog.getProgressDialog().setText("Submitting transcode job to ixtaro...");
				job_event_data.put("tasks", tasks_json);
				job_event_data.put("size", size);
				job_event_data.put("code",
						"Transcode " + cleared_medias.size() + " VOD(s): " + a_name);
				ASCommon.debug("Final transcode job data: " + job_event_data);

				// All VOD tasks are posted as one job; a message key in the response is treated as
				// failure below.
				JSONObject response = ASCommon.eventPOST("job/create", job_event_data);

				if (!ASCommon.standardRole())
					ASCommon.debug("Job submit response: " + response.toString());

				// On failure every VOD media created in this run is deleted with mode leave; a
				// failed delete is logged and the loop continues.
				if (response.containsKey("message")) {
					// Remove the newly created medias to rollback:
					for (ASMedia new_media : rollback_medias) {
						ASCommon.warning("Rolling back creation of VOD media: " + new_media.getFilename());
						try {
							new_media.delete("leave");
						} catch (IxtaroException e) {
							ASCommon.warning(e);
							ASCommon.warning("Failed to roll back creation of VOD media " + new_media.getFilename()
									+ ", it will have to be removed manually!");
						} catch (IxtaroTokenExpiredException tee) {
							ASCommon.warning(tee);
							ASWindow.getWindow().tokenExpired();
						}
					}

					final String message = "Failed to submit VOD media transcode job!"
							+ ASCommon.getEventResponseMessage(response, false);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Media transcode",
									JOptionPane.WARNING_MESSAGE, true);
							if (!ASCommon.standardRole() && ASWindow.getWindow() != null) {
								ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
										message.replace("\n", " "));
							}
						}
					});
					return;
				}
				// Success: fast-tracks the monitor summary, reports the count, closes the dialog
				// and refreshes the vault.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						ASWindow.getMonitor().fasttrackAppSummary();

						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"Successfully ingested and submitted VOD transcode job for " + cleared_medias.size()
										+ " media file(s)!\n\nCheck jobs for progress.",
								"Media transcode", JOptionPane.WARNING_MESSAGE);

						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Ingesting media and create transcode job...");

	}

	/**
	 * Proxy tab with three cards: stream proxy, video proxy and image proxy. The queue checkbox is
	 * created here, before prepareProxyImageTranscode can run.
	 */
	protected ASScrollPane createProxyPanel() {

		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		// Stream proxy card: pressing it starts prepareProxyStreamTranscode.
		p.add(new ASProcessorItem("live_tv_cog",
				"<html><b>Stream Proxy</b> - Transcode a HLS proxy, enabling web streaming deliveries.</html>",
				new String[] {
						" - Input media must be a HD video (TYPE='VID'), existing streamable proxy will be replaced.",
						" - Also, the media must have stereo and/or surround sound and have a video bitrate of least 12Mbps." },
				new JComponent[] { ASGUI.createFormPanel("Transcode profile(s): ",
						new ASLabel("STREAM_HD_DEFAULT_20, STREAM_HD_DEFAULT_20_51", ASGUI.COLOR_TEXT_ACTIVE)) },
				new Runnable() {
					@Override
					public void run() {
						prepareProxyStreamTranscode();
					}
				}), c);

		// Video proxy card: pressing it starts prepareProxyVideoTranscode.
		p.add(new ASProcessorItem("play_arrow_cog",
				"<html><b>Video proxy</b> - Transcode a 2Mbps 720 video proxy & thumbnail, for previews.</html>",
				new String[] {
						" - Media must be of video type (TYPE='VID') for a video proxy to be created, existing video proxy will be replaced.",
						" - Also, the media must have a video bitrate of least 2Mbps and resolution of 1280x720." },
				new JComponent[] { ASGUI.createFormPanel("Transcode profile(s): ", new ASLabel("PROXY", ASGUI.COLOR_TEXT_ACTIVE)) },
				new Runnable() {
					@Override
					public void run() {
						prepareProxyVideoTranscode();
					}
				}), c);

		cb_proxy_image_queue = new ASCheckBox("Queue for background processing later");
		// Image proxy card with the queue checkbox as its extra widget; pressing the card starts
		// prepareProxyImageTranscode.
		p.add(new ASProcessorItem("panorama",
				"<html><b>Image proxy</b> - A low res 640px JPEG image proxy with thumbnail, for previews.</html>",
				new String[] { " - Media must be of picture type (TYPE='PIC'), existing image proxy will be replaced.",
						" - Also, the media must be of a format that ffmpeg understands." },
				new JComponent[] {
						ASGUI.createFormPanel("Transcode profile(s): ", new ASLabel("JPEG", ASGUI.COLOR_TEXT_ACTIVE)),
						cb_proxy_image_queue },
				new Runnable() {
					@Override
					public void run() {
						prepareProxyImageTranscode();
					}
				}), c);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;

		p.add(new ASLabel(), c);

		ASScrollPane sp = new ASScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(true);
		sp.getViewport().setOpaque(true);
		return sp;
	}

	/**
	 * Checks each selected media for a stream proxy: offline media are rejected, the type must be
	 * VID, and the audio tag must include stereo. It fills cleared_medias and profiles only, since
	 * no new media is created; new_media_tags keeps whatever an earlier run left there.
	 */
	private void prepareProxyStreamTranscode() {
		ASCommon.debug("prepareStreamtranscode()");
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				cleared_medias = new ArrayList<ASMedia>();
				profiles = new HashMap<String, String>();

				ArrayList<String> warning_messages = new ArrayList<String>();

				int idx = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Checking '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject tags_dict = ASUtil.jsonGetJSON(media.metadata, "tags");

					JSONObject new_tags_dict = new JSONObject();

					String warning_message = null;

					boolean stereo = false, surround = false, stereo_surround = false;

					String profile = null;
					// Offline media are rejected before any tag is read.
					if (!media.offline) {
						for (Object key : tags_dict.keySet()) {
							String tag_name = (String) key;
							String value = (String) tags_dict.get(tag_name);

							if (tag_name.equalsIgnoreCase("type")) {
								if (!value.equalsIgnoreCase("VID")) {
									warning_message = "is not a video file";
									break;
								}
							} else if (tag_name.equalsIgnoreCase("audio")) {
								// Accepted audio layouts, a stereo track is required
								if (value.equalsIgnoreCase("20")) {
									stereo = true;
								} else if (value.equalsIgnoreCase("51")) {
									surround = true;
								} else if (value.equalsIgnoreCase("20-51")) {
									stereo_surround = true;
								}
								// Stereo is required: 20 gives STREAM_HD_DEFAULT_20 and 20-51
								// gives STREAM_HD_DEFAULT_20_51, while 51 alone or an unknown
								// value stops the scan with a warning.
								if (!stereo && !stereo_surround) {
									warning_message = "the VOD audio channel layout is not supported, media must have a stereo(20) track.";
									break;
								}
								if (stereo_surround) {
									profile = "STREAM_HD_DEFAULT_20_51";
								} else if (stereo) {
									profile = "STREAM_HD_DEFAULT_20";
								}
							}
						}
						// Without an audio tag the profile stays null and this warning is set; an
						// earlier warning from the tag loop is kept instead.
						if (warning_message == null && profile == null) {
							warning_message = "no AUDIO tag set on video, required to determine transcode profile variant.";
						}
					} else {
						warning_message = "Media is OFFLINE!";
					}
					if (warning_message != null) {
						warning_messages.add("Media '" + media.getFilename() + ": " + warning_message + "\n");
					} else {
						cleared_medias.add(media);
						profiles.put(media.id, profile);
					}
					++idx;
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						if (cleared_medias.size() > 0) {

							String message;
							if (warning_messages.size() == 0) {
								message = "The media selection was successfully verified\n\nProceed submitting stream proxy transcode to farm?";
							} else {
								message = "All off the selected media can NOT be transcoded to a stream, reason(s):\n\n"
										+ ASUtil.strList(warning_messages)
										+ "\n\nProceed anyway submitting stream proxy transcode to farm?";
							}

							// Confirming runs transcodeProxyStream on the cleared media; the vault
							// is refreshed whichever button is chosen.
							if (JOptionPane.OK_OPTION == ASOptionPane.showConfirmDialog(ASMediaProcessDialog.this, message,
									"Stream transcode", JOptionPane.OK_CANCEL_OPTION))
								transcodeProxyStream();
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"The media selection can not be transcoded to streams, reason(s):\n\n"
											+ ASUtil.strList(warning_messages),
									"Stream transcode", JOptionPane.WARNING_MESSAGE);
						}
						vault.refresh();
					}
				});

			}
		}, "Preparing Stream transcode...");

	}

	/**
	 * Sends one PUT to workspace/media/proxy/create per cleared media, with type 3, variant hddef,
	 * the media id and the profile chosen in prepare. The first response containing a message
	 * shows a warning and returns, so requests already sent for earlier media remain and the
	 * dialog stays open.
	 */
	private void transcodeProxyStream() {
		ASCommon.debug("transcodeProxyStream(); count: " + cleared_medias.size());
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				int idx = 0, total = cleared_medias.size();

				for (final ASMedia media : cleared_medias) {

					// A cancel skips the remaining media and continues to the success message.
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / total);
					ASProgressDialog.getProgressDialog()
							.setText("Processing '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject payload = new JSONObject();

					payload.put("type", 3);
					payload.put("variant", "hddef");

					JSONObject media_json = new JSONObject();
					media_json.put("id", media.id);
					payload.put("media", media_json);
					payload.put("profile", profiles.get(media.id));

					ASCommon.debug("Final transcode job data: " + payload);

					JSONObject response = ASCommon.eventPUT("workspace/media/proxy/create", payload);

					if (!ASCommon.standardRole())
						ASCommon.debug("Proxy transcode submit response: " + response.toString());

					// A message key marks the failed submit; the loop stops at that media and
					// shows the server's message.
					if (response.containsKey("message")) {

						final String message = "Failed to submit stream proxy transcode job!"
								+ ASCommon.getEventResponseMessage(response, false);

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Media transcode",
										JOptionPane.WARNING_MESSAGE, true);
								if (!ASCommon.standardRole() && ASWindow.getWindow() != null) {
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
											message.replace("\n", " "));
								}
							}
						});
						return;

					}
					++idx;
				}

				// Success: fast-tracks the monitor summary, reports the submitted count with the
				// plural added above one, closes the dialog and refreshes the vault.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						ASWindow.getMonitor().fasttrackAppSummary();

						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"Successfully submitted Streaming proxy transcode job for " + cleared_medias.size()
										+ " VOD media file" + (1 < cleared_medias.size() ? "s" : "")
										+ "\n\nCheck jobs for progress.",
								"Media transcode", JOptionPane.WARNING_MESSAGE);

						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Creating streaming proxy and transcode job...");

	}

	/**
	 * Checks each selected media for a video proxy: offline media and media whose type tag is not
	 * VID are rejected; no audio or bitrate check is made here. Cleared media get the PROXY
	 * profile in profiles.
	 */
	private void prepareProxyVideoTranscode() {
		ASCommon.debug("prepareProxyVideoTranscode()");
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				cleared_medias = new ArrayList<ASMedia>();
				profiles = new HashMap<String, String>();

				ArrayList<String> warning_messages = new ArrayList<String>();

				int idx = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Checking '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject tags_dict = ASUtil.jsonGetJSON(media.metadata, "tags");

					String warning_message = null;

					// PROXY is stored per media, but transcodeVideoProxy sends only type 1,
					// variant hd720 and the media id.
					String profile = "PROXY";
					if (!media.offline) {
						for (Object key : tags_dict.keySet()) {
							String tag_name = (String) key;
							String value = (String) tags_dict.get(tag_name);

							// Only a present type tag that is not VID rejects a media; a media
							// with no type tag passes.
							if (tag_name.equalsIgnoreCase("type")) {
								if (!value.equalsIgnoreCase("VID")) {
									warning_message = "is not a video file";
									break;
								}
							}
						}
					} else {
						warning_message = "Media is OFFLINE!";
					}
					if (warning_message != null) {
						warning_messages.add("Media '" + media.getFilename() + ": " + warning_message + "\n");
					} else {
						cleared_medias.add(media);
						profiles.put(media.id, profile);
					}
					++idx;
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						if (cleared_medias.size() > 0) {

							String message;
							if (warning_messages.size() == 0) {
								message = "The media selection was successfully verified\n\nProceed submitting video proxy transcode to farm?";
							} else {
								message = "All off the selected media can NOT be transcoded to a video, reason(s):\n\n"
										+ ASUtil.strList(warning_messages)
										+ "\n\nProceed anyway submitting video proxy transcode to farm?";
							}

							// Confirming runs transcodeVideoProxy on the cleared media; the vault
							// is refreshed in either case.
							if (JOptionPane.OK_OPTION == ASOptionPane.showConfirmDialog(ASMediaProcessDialog.this, message,
									"Video proxy transcode", JOptionPane.OK_CANCEL_OPTION))
								transcodeVideoProxy();
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"The media selection can not be transcoded to video proxies, reason(s):\n\n"
											+ ASUtil.strList(warning_messages),
									"Video proxy transcode", JOptionPane.WARNING_MESSAGE);
						}
						vault.refresh();
					}
				});

			}
		}, "Preparing Video transcode...");

	}

	/**
	 * Sends one PUT per cleared media to workspace/media/proxy/create with type 1 and variant
	 * hd720. The first failing response shows a warning and returns, leaving earlier requests
	 * submitted; after the loop the success message reports the cleared count and closes the
	 * dialog.
	 */
	private void transcodeVideoProxy() {
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				int idx = 0, total = cleared_medias.size();

				for (final ASMedia media : cleared_medias) {

					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / total);
					ASProgressDialog.getProgressDialog()
							.setText("Processing '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject payload = new JSONObject();

					payload.put("type", 1);
					payload.put("variant", "hd720");

					JSONObject media_json = new JSONObject();
					media_json.put("id", media.id);
					payload.put("media", media_json);

					ASCommon.debug("Final transcode job data: " + payload);

					JSONObject response = ASCommon.eventPUT("workspace/media/proxy/create", payload);

					if (!ASCommon.standardRole())
						ASCommon.debug("Proxy transcode submit response: " + response.toString());

					// Failure on one media stops the whole run at that point.
					if (response.containsKey("message")) {
						final String message = "Failed to submit video proxy transcode job!"
								+ ASCommon.getEventResponseMessage(response, false);

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Media transcode",
										JOptionPane.WARNING_MESSAGE, true);
								if (!ASCommon.standardRole() && ASWindow.getWindow() != null) {
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
											message.replace("\n", " "));
								}
							}
						});
						return;

					}
					++idx;
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"Successfully submitted all video proxy transcode job(s) for " + cleared_medias.size()
										+ " media file" + (1 < cleared_medias.size() ? "s" : "")
										+ "\n\nCheck jobs for progress.",
								"Media transcode", JOptionPane.WARNING_MESSAGE);

						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Creating video proxy and transcode job...");

	}

	/**
	 * Checks each selected media for an image proxy: offline media and media whose type tag is not
	 * PIC are rejected. Only cleared_medias is refilled; profiles is not used by the image proxy
	 * request.
	 */
	private void prepareProxyImageTranscode() {
		ASCommon.debug("prepareProxyImageTranscode()");
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				cleared_medias = new ArrayList<ASMedia>();

				ArrayList<String> warning_messages = new ArrayList<String>();

				int idx = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Checking '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject tags_dict = ASUtil.jsonGetJSON(media.metadata, "tags");

					String warning_message = null;

					if (!media.offline) {
						for (Object key : tags_dict.keySet()) {
							String tag_name = (String) key;
							String value = (String) tags_dict.get(tag_name);

							// Only a present type tag that is not PIC rejects a media; a media
							// with no type tag passes.
							if (tag_name.equalsIgnoreCase("type")) {
								if (!value.equalsIgnoreCase("PIC")) {
									warning_message = "is not an picture file";
									break;
								}
							}
						}
					} else {
						warning_message = "Media is OFFLINE!";
					}
					if (warning_message != null) {
						warning_messages.add("Media '" + media.getFilename() + ": " + warning_message + "\n");
					} else {
						cleared_medias.add(media);
					}
					++idx;
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						if (cleared_medias.size() > 0) {

							String message;
							if (warning_messages.size() == 0) {
								message = "The media selection was successfully verified\n\nProceed image proxy transcode?";
							} else {
								message = "All off the selected media can NOT be transcoded to an image, reason(s):\n\n"
										+ ASUtil.strList(warning_messages) + "\n\nProceed anyway transcoding image proxy transcode?";
							}

							// Confirming runs transcodeImageProxy on the cleared media; the vault
							// is refreshed in either case.
							if (JOptionPane.OK_OPTION == ASOptionPane.showConfirmDialog(ASMediaProcessDialog.this, message,
									"Image proxy transcode", JOptionPane.OK_CANCEL_OPTION))
								transcodeImageProxy();
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"The media selection can not be transcoded to image proxies, reason(s):\n\n"
											+ ASUtil.strList(warning_messages),
									"Image proxy transcode", JOptionPane.WARNING_MESSAGE);
						}
						vault.refresh();
					}
				});

			}
		}, "Preparing Image transcode...");

	}

	/**
	 * Sends one PUT per cleared media to workspace/media/proxy/create with type 0 and variant mr,
	 * plus queue=true when the checkbox is ticked. The first failing response shows a warning and
	 * returns; otherwise a summary reports the count, closes the dialog and refreshes the vault.
	 */
	private void transcodeImageProxy() {
		ASCommon.debug("transcodeImageProxy(); count: " + cleared_medias.size());
		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				int idx = 0, total = cleared_medias.size();

				for (final ASMedia media : cleared_medias) {

					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / total);
					ASProgressDialog.getProgressDialog()
							.setText("Processing '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject payload = new JSONObject();

					payload.put("type", 0);
					payload.put("variant", "mr");
					// The checkbox is read for every media, so all requests in one run normally
					// share the same queue setting.
					if (cb_proxy_image_queue.isSelected())
						payload.put("queue", true);

					JSONObject media_json = new JSONObject();
					media_json.put("id", media.id);
					payload.put("media", media_json);

					ASCommon.debug("Final transcode job data: " + payload);

					JSONObject response = ASCommon.eventPUT("workspace/media/proxy/create", payload);

					if (!ASCommon.standardRole())
						ASCommon.debug("Proxy transcode submit response: " + response.toString());

					// A message key marks failure; requests already sent for earlier media are not
					// undone.
					if (response.containsKey("message")) {
						final String message = "Failed to run image proxy transcode!"
								+ ASCommon.getEventResponseMessage(response, false);

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Media transcode",
										JOptionPane.WARNING_MESSAGE, true);
								if (!ASCommon.standardRole() && ASWindow.getWindow() != null) {
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
											message.replace("\n", " "));
								}
							}
						});
						return;

					}
					++idx;
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"Successfully finished image proxy generation for " + cleared_medias.size()
										+ " media file" + (1 < cleared_medias.size() ? "s" : "")
										+ "\n\nCheck jobs for progress.",
								"Media transcode", JOptionPane.WARNING_MESSAGE);

						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Creating image proxy and transcode job...");

	}

	/**
	 * Misc tab with the probe and update cards, which act on the whole selection directly instead
	 * of going through a prepare step.
	 */
	protected ASScrollPane createMiscPanel() { // Misc functions

		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		// Misc entries:

		p.add(new ASProcessorItem("search",
				"<html><b>Probe</b> - update media metadata by running 'ffprobe' on files at storage.</html>",
				new String[] { " - Input media must be able to be recognised by ffprobe or have a DCP cpl xml file, existing metadata will be replaced." },
				new JComponent[] {}, new Runnable() {
					@Override
					public void run() {
						probe();
					}
				}), c);

		// Update card: pressing it posts a media update for every selected media.
		p.add(new ASProcessorItem("refresh",
				"<html><b>Update</b> - update media tags and check status and file existance.</html>",
				new String[] { " - Media tags will be validated & updated", " - Media name will be updated based on tags",
						" - Media proxies will be updated" },
				new JComponent[] {}, new Runnable() {

					@Override
					public void run() {
						update();
					}
				}), c);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;

		p.add(new ASLabel(), c);

		ASScrollPane sp = new ASScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(true);
		sp.getViewport().setOpaque(true);
		return sp;
	}

	/**
	 * Runs media.probe(true) on each selected media in turn, counting successes. An
	 * IxtaroException shows an error for that media and moves on; token expiry closes the dialog
	 * and stops. The summary reports successes over the selection size, for example 2/3, or a
	 * failure message when none succeeded, then closes the dialog and refreshes the vault.
	 */
	private void probe() {

		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				// idx drives the progress bar and success counts probes that returned without an
				// exception.
				int idx = 0, success = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled())
						break;

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Probing '" + media.getFilename() + "(" + media.name + ")'...");

					try {
						media.probe(true);
						++success;
					} catch (IxtaroException e) {
						ASCommon.warning(e);
						ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
								"Error probing media " + media.getFilename() + "(" + media.name + "): " + e);
					} catch (IxtaroTokenExpiredException e) {
						// Token expired, abort
						ASCommon.warning(e);
						ASWindow.getWindow().tokenExpired();
						closeDialog();
						return;
					}

					++idx;
				}

				// Copied to a final local so the event-thread runnable can read it.
				final int finalSuccess = success;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The summary divides by the full selection size, so a cancel after the
						// first media still reports against all media, for example 1/5.
						if (finalSuccess > 0) {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"Probing completed successfully for " + finalSuccess + "/" + medias.size()
											+ " media files.");
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"Probing failed for all " + medias.size() + " media files!");
						}
						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Probing...");

	}

	/**
	 * Posts workspace/media/update with the media id for each selected media, counting responses
	 * without a message key as successes. A failure shows a warning for that media and the loop
	 * continues; the final summary reports successes over the selection size, closes the dialog
	 * and refreshes the vault.
	 */
	private void update() {

		new ASProgressDialog(this, new Runnable() {

			@Override
			public void run() {

				int idx = 0, success = 0;
				for (final ASMedia media : medias) {
					if (ASProgressDialog.getProgressDialog().isCancelled()) {
						break;
					}

					ASProgressDialog.getProgressDialog().setProgress(100 * idx / medias.size());
					ASProgressDialog.getProgressDialog()
							.setText("Probing '" + media.getFilename() + "(" + media.name + ")'...");

					JSONObject payload = new JSONObject();
					payload.put("media", media.id);
					JSONObject response = ASCommon.eventPOST("workspace/media/update", payload);

					if (!ASCommon.standardRole()) {
						ASCommon.debug("Media update response: " + response.toString());
					}
					// A message key marks failure for this media only; unlike the proxy loops the
					// remaining media are still updated.
					if (response.containsKey("message")) {
						final String message = "Failed to run media update!"
								+ ASCommon.getEventResponseMessage(response, false);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ASOptionPane.showMessageDialog(ASMediaProcessDialog.this, message, "Media update",
										JOptionPane.WARNING_MESSAGE, true);
								if (!ASCommon.standardRole() && ASWindow.getWindow() != null) {
									ASWindow.getNotificationPanel().showNotification(ASLogRecord.WARNING,
											message.replace("\n", " "));
								}
							}
						});
					} else {
						++success;
					}

					++idx;
				}

				// Final copy of the success count for the summary runnable.
				final int finalSuccess = success;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (finalSuccess > 0) {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"Probing completed successfully for " + finalSuccess + "/" + medias.size()
											+ " media files.");
						} else {
							ASOptionPane.showMessageDialog(ASMediaProcessDialog.this,
									"Probing failed for all " + medias.size() + " media files!");
						}
						closeDialog();

						vault.refresh();
					}
				});

			}
		}, "Updating...");

	}

	/**
	 * Only the Cancel button is wired here; any exception while closing is logged and swallowed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == b_cancel) {
				closeDialog();
			}
		} catch (Exception ex) {
			ASCommon.warning(ex);
		}
	}

	private void updateProcessor() {

	}

	/**
	 * Clickable card made of an icon on the left and, on the right, a title, requirement lines and
	 * extra widgets stacked top to bottom. Pressing the mouse on the card, its icon, its info
	 * panel or its text labels runs the action. The extra widgets are not given this listener, so
	 * pressing inside a text field or on the checkbox, which handle their own mouse events, does
	 * not start the operation.
	 */
	private class ASProcessorItem extends ASPanel implements MouseListener {
		private static final long serialVersionUID = -3354145815623885539L;

		/**
		 * Operation run on mouse press; supplied by the panel builder that creates the card.
		 */
		Runnable action;

		public ASProcessorItem(Object icon, String title, String[] info, JComponent[] widgets, Runnable action) {
			super(new GridBagLayout());
			this.action = action;
			addMouseListener(this);
			GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
			c.gridheight = GridBagConstraints.REMAINDER;
			c.insets = new Insets(5, 10, 5, 10);

			ImageIcon iconImage;
			// A String icon is looked up as a named material icon at size 50; any other value must
			// be an ImageIcon, as the export card passes.
			if (icon instanceof String) {
				iconImage = ASGUI.getMatIcon((String) icon, 50);
			} else {
				iconImage = (ImageIcon) icon;
			}
			JComponent w;
			add(w = new ASLabel(iconImage), c);
			w.addMouseListener(this);

			c.weightx = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			ASPanel p_info = new ASPanel(new GridBagLayout());
			p_info.addMouseListener(this);
			GridBagConstraints c_info = ASGUI.createDefaultGridbagconstraints();
			c_info.gridwidth = GridBagConstraints.REMAINDER;
			c_info.weightx = 100;
			c_info.insets = new Insets(1, 10, 1, 10);
			p_info.add(w = createChoiceTitle(title), c_info);
			w.addMouseListener(this);
			c_info.insets = new Insets(5, 10, 1, 10);
			for (String s : info) {
				p_info.add(w = createChoiceInfoRow(s), c_info);
				w.addMouseListener(this);
				c_info.insets = new Insets(1, 10, 1, 10);
			}
			c_info.insets = new Insets(5, 10, 1, 10);
			for (JComponent widget : widgets) {
				p_info.add(widget, c_info);
				c_info.insets = new Insets(1, 10, 1, 10);
			}
			add(p_info, c);

			// The resting look is a one-pixel border in the border colour on the highlighted
			// background.
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_BORDER));

			setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);

		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		/**
		 * Hover makes the card opaque and switches the border to the success colour; invalidate
		 * and repaint show the change at once.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			setOpaque(true);
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_SUCCESS));
			invalidate();
			repaint();
		}

		/**
		 * Leaving restores the transparent card and the plain border.
		 */
		@Override
		public void mouseExited(MouseEvent e) {
			setOpaque(false);
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ASGUI.COLOR_BORDER));
			invalidate();
			repaint();
		}

		/**
		 * Runs on press rather than click, so the operation starts as soon as the button goes
		 * down, on the event thread that delivered the mouse event.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			action.run();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}
	}
}
