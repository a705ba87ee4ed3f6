/*
 * Shows a media proxy in a modal dialog. For an image proxy (type 0) it loads cached image bytes
 * on a background thread and shows them as an icon. For a video proxy (type 1) it embeds a JavaFX
 * MediaPlayer in a JFXPanel and surrounds it with Swing seek, step, playback and volume controls.
 * In extract mode a side panel lists clips and still frames: their in and out frames are taken
 * from the player, each carries quality presets and a comment, and the list is posted as a JSON
 * extraction request. Positions are kept as frame numbers and mapped to player time as a fraction
 * of the total frame count; updateProxyViewDialog re-syncs the UI after most events.
 */
package com.ixtaro.gui.media.proxy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASProxy;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASHelpButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.media.common.ASProcessorOutputPanel;
import com.ixtaro.gui.media.order.ASMediaOrderDialog;
import com.ixtaro.gui.media.order.subclip.ASMediaClip;
import com.ixtaro.gui.media.order.subclip.ASMediaClipListWidget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.json.simple.JSONObject;

public class ASProxyViewDialog extends ASDialog implements ActionListener, KeyListener, ItemListener, ASWidgetSelectionListener, FocusListener {

	private static final long serialVersionUID = 4791273123272088011L;

	/**
	 * MODE_VIEW autoplays the preview and offers the extract and lab-order entry points.
	 * MODE_EXTRACT shows the step buttons, the selection row, the clip data area and the extract
	 * side panel, and also enlarges the window through getPlayerWindowWidth and
	 * getPlayerWindowHeight.
	 */
	public static int MODE_VIEW = 1;
	public static int MODE_EXTRACT = 2;

	/**
	 * Pixel width given to the extract side panel; it is added to the window width in extract mode
	 * and fixes the panel's own width.
	 */
	public static int CLIP_LIST_WIDTH = 305;

	private ASMedia media;
	private String url;
	private int mode;
	/**
	 * Total frame count, computed as the media duration times fps; e.g. a duration of 10 at 25 fps
	 * gives 250. It is the seek slider's maximum and the divisor in every frame-to-fraction
	 * conversion.
	 */
	private int length;
	private float fps;
	/**
	 * True shows positions as timecode (combo entry "TC"), false as frame numbers ("FR"). The
	 * value is persisted as the "timecode-display" user setting.
	 */
	private boolean timecode_display;
	/**
	 * Set only by the player's time listener while it moves the slider, so the slider's change
	 * listener does not send the same position back as a seek.
	 */
	private boolean mute_seek_changes; // Used to update seek slider from player without triggering player seek
	/**
	 * Toggled by b_muted and mirrored into the player's mute flag; while true the volume slider is
	 * hidden.
	 */
	private boolean muted;
	/**
	 * The clip whose data panel is currently built. updateProxyViewDialog compares the list
	 * selection with it to detect a selection change, then rebuilds p_clip_data and seeks to the
	 * clip's start.
	 */
	ASMediaClip current_clip;

	ASNotificationPanel np;
	/**
	 * Null until the loader thread in createVideoPanel creates it, and null again after
	 * closePlayer; the listeners that check for null depend on this.
	 */
	MediaPlayer mediaPlayer;
	JFXPanel fxPanel;
	MediaView mediaView;
	// Proxy player
	ASButton b_step_back;
	ASButton b_step_back_1s;
	ASButton b_step_back_3s;
	ASButton b_step_back_5s;
	/**
	 * Ranges over frames 0..length and also paints the selected clip's in/out region behind the
	 * thumb.
	 */
	ASSubClipSlider s_seek;
	ASButton b_step_forward_5s;
	ASButton b_step_forward_3s;
	ASButton b_step_forward_1s;
	ASButton b_step_forward;
	ASLabel l_time;
	ASLabel l_extract;
	ASButton b_play;
	ASButton b_pause;
	ASButton b_stop;
	ASButton b_muted;
	JSlider s_volume;
	ASButton b_extract_clip;
	ASButton b_extract_still;
	/**
	 * Created only when labs are enabled, so it may stay null. Index 0 holds a plain String
	 * placeholder; the other entries are ASArticleNumberSelect.
	 */
	ASComboBox<ASArticleNumberSelect> cb_lab_order;
	// Extract panel and sub panels
	ASPanel p_extract;
	ASPanel p_select;
	ASPanel p_clip_data;
	ASLabel l_extract_title;
	ASHelpButton b_help_extract;
	/**
	 * Holds the pending clips and stills; its selection drives the selection row and the clip data
	 * panel.
	 */
	ASMediaClipListWidget clip_list;
	ASButton b_add_clip;
	ASButton b_add_still;
	// Position controls
	ASTextField tf_pos;
	ASButton b_copy_pos;
	ASButton b_enter_pos;
	ASComboBox<String> cb_timecode_display;
	// IN/OUT controls
	ASButton b_set_in;
	ASButton b_goto_in;
	ASButton b_set_out;
	ASButton b_goto_out;
	ASButton b_cancel_edit;
	// Quality presets
	ASCheckBox cb_high_quality;
	ASCheckBox cb_medium_quality;
	ASComboBox<String> cb_high_preset;
	ASComboBox<String> cb_medium_preset;
	ASTextField tf_comment; // For currently selected clip/still
	// Output
	ASProcessorOutputPanel p_output;
	// Submit
	ASButton b_submit_clips;

	/**
	 * Opens in MODE_VIEW on the given variant.
	 */
	public ASProxyViewDialog(Window w, ASMedia media, int type, String variant) {
		this(w, media, type, variant, MODE_VIEW);
	}

	/**
	 * Passes a null variant, so the constructor picks the first variant found for the type.
	 */
	public ASProxyViewDialog(Window w, ASMedia media, int type, int mode) {
		this(w, media, type, null, mode);
	}

	/**
	 * Builds the dialog for one proxy type. Type 0 shows an image, type 1 builds the player and
	 * extract panels. It then sets the initial state and shows the dialog modally.
	 */
	public ASProxyViewDialog(Window w, ASMedia media, int type, String variant, int mode) {
		super(w);
		this.media = media;
		this.mode = mode;
		this.muted = false;
		// Read before createSelectionPanel runs, because that panel preselects the TC/FR combo
		// from this value.
		this.timecode_display = ASCommon.getUser().getBoolSetting("timecode-display", true);
		this.fps = media.getFPS();
		// Must be set before createVideoPanel, since createSeek builds the slider with this value
		// as its maximum.
		this.length = (int) (media.getDuration() * this.fps);
		this.current_clip = null;
		// content
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		final ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		c.insets = new Insets(1, 1, 1, 1);
		c.gridwidth = GridBagConstraints.REMAINDER;

		// Close callback: answers false, keeping the work, unless the user confirms with Yes. It
		// only asks when in extract mode with at least one clip listed; No and Cancel both count
		// as not confirmed.
		wd = ASWindowDecoration.apply(this, p_content, c, new ASRunnable() {
			@Override
			public Object run(Object arg) {
				if (ASProxyViewDialog.this.mode == MODE_EXTRACT && clip_list.count() > 0) {
					// Confirm close while clips are pending
					if (ASOptionPane.showConfirmDialog(ASProxyViewDialog.this,
							"You have clips pending for extraction. Are you sure you want to close and loose unsaved work?",
							"Clip extract", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
						return false;
					}
				}
				return true;
			}
		});

		// Add notification panel
		c.weightx = 100;
		c.fill = GridBagConstraints.BOTH;
		p_content.add(np = new ASNotificationPanel(p_content), c);

		// Set after the notification panel is added, so only the media area below it takes the
		// extra vertical space.
		c.weighty = 100;

		// The entry for this proxy type, defaulting to an empty object, so a missing type ends up
		// with no variant.
		final JSONObject proxy_data = ASUtil.jsonGetJSON(media.proxies, ASProxy.typeToKey(type), new JSONObject());
		if (variant == null) {
			// Pick the first available variant
			for (Object key : proxy_data.keySet()) {
				variant = (String) key;
				break;
			}
			if (variant == null) {
				ASCommon.warning("No proxy variant found for media " + media.getFilename());
				// Returns before any media panel is added and before placeAndShow, so the dialog
				// is never shown.
				return;
			}
		}
		final JSONObject variant_data = ASUtil.jsonGetJSON(proxy_data, variant);
		url = ASUtil.jsonGetString(variant_data, "url");

		// Image proxy: fetching happens off the event thread so cache or network access does not
		// freeze the UI. The label is added and the window sized on the event thread. The size is
		// the icon plus 10 by 20 pixels, at least 720 by 480; e.g. a 1920x1080 image gives
		// 1930x1100.
		if (type == 0) {
			final ASPanel p_content_ = p_content;
			final String variant_ = variant;
			// The image label takes all remaining rows below the notification panel.
			c.gridheight = GridBagConstraints.REMAINDER;
			// Load from cache
			new Thread() {
				public void run() {
					ImageIcon icon = null;
					try {
						byte[] data = ASProxy.getCachedRawImageData(
								ASUtil.jsonGetString(variant_data, "id"), variant_,
								urlWithAccessToken(url));
						if (data != null) {
							icon = ASGUI.iconFromBytes(data);
						} else {
							// No cached data yields a warning-coloured icon; an exception leaves
							// icon null and yields the error-coloured one below.
							icon = ASGUI.getMatIcon("warning", ASGUI.COLOR_WARNING_BG);
						}
					} catch (Exception e) {
						ASCommon.warning(e);
					}
					if (icon == null) {
						icon = ASGUI.getMatIcon("warning", ASGUI.COLOR_ERROR_BG);
					}
					final ImageIcon icon_ = icon;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							p_content_.add(new ASLabel(icon_), c);
							setSize(Math.max(icon_.getIconWidth() + 10, 720), Math.max(icon_.getIconHeight() + 20, 480));
							setVisible(true);
						}
					});
				}
			}.start();
		} else if (type == 1) {

			// Video proxy: the player column gets weightx 100, and the extract panel to its right
			// gets weight 1 with a fixed width, so only the player grows.
			final ASPanel p_video_and_extract = new ASPanel(new GridBagLayout());
			GridBagConstraints c_video_and_extract = new GridBagConstraints();
			c_video_and_extract.fill = GridBagConstraints.BOTH;
			c_video_and_extract.weightx = 100;
			c_video_and_extract.weighty = 100;
			c_video_and_extract.gridheight = GridBagConstraints.REMAINDER;
			p_video_and_extract.add(createVideoPanel(), c_video_and_extract);
			c_video_and_extract.weightx = 1;
			c_video_and_extract.insets.left = 5;
			c_video_and_extract.gridwidth = GridBagConstraints.REMAINDER;
			p_video_and_extract.add(p_extract = createExtractPanel(), c_video_and_extract);
			p_content.add(p_video_and_extract, c);

		}

		// Listen for important special keys
		addKeyListener(this);

		// Set initial state and title
		updateProxyViewDialog(false);
		setModal(true);
		try {
			// Window updates are paused around showing the video dialog, and the finally block
			// resumes them even if placeAndShow throws.
			if (type == 1) {
				ASWindow.pause_updates();
			}
			placeAndShow(getPlayerWindowWidth(), getPlayerWindowHeight(), false, false);
		} finally {
			if (type == 1) {
				ASWindow.resume_updates();
			}
		}
	}

	/**
	 * Builds the title, e.g. "Media a.mov - Preview" in view mode. In extract mode the suffix is
	 * "choose clip" or "pick still frame" for the selected item, or "extract clip/still frame"
	 * when nothing is selected.
	 */
	private String genTitle() {
		String s = "extract clip/still frame";
		if (mode == MODE_EXTRACT) {
			final ASMediaClip clip = getSelectedClip();
			if (clip != null) {
				s = clip.isClip() ? "choose clip" : "pick still frame";
			}
		}
		return "Media "
				+ media.getFilename()
				+ " - "
				+ (mode == MODE_VIEW ? "Preview" : s);
	}

	/**
	 * Stacks the JFXPanel, seek row, playback controls, selection row and clip data area in one
	 * column. It then starts a thread that, after 500 ms, creates the Media, MediaPlayer and scene
	 * on the event thread and wires the player callbacks.
	 */
	@SuppressWarnings("serial")
	private ASPanel createVideoPanel() {

		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 1, 1, 1);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		// fxPanel hosts the media view
		fxPanel = new JFXPanel();
		p.add(fxPanel, c);
		// Rows after the JFXPanel get weight 1, so extra height goes to the video.
		c.weighty = 1;

		// Seek slider with time
		c.insets.bottom = 3;
		p.add(createSeek(), c);

		// Playback controls and extract controls
		c.insets.bottom = 1;
		p.add(createControls(), c);

		// Selection control panel and clip
		p.add(p_select = createSelectionPanel(), c);
		c.gridheight = GridBagConstraints.REMAINDER;

		// Clip data panel
		p.add(p_clip_data = new ASPanel(), c);

		// Close media playback on close
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						closePlayer();
					}
				});
			}
		});

		// Load the video
		new Thread() {
			public void run() {
				try {
					// An interruption only shortens the wait; loading proceeds either way.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						// The stream URL carries the user's access token, as built by
						// urlWithAccessToken.
						Media media = new Media(urlWithAccessToken(url));
						mediaPlayer = new MediaPlayer(media);

						mediaView = new MediaView(mediaPlayer);

						// Follow player position
						mediaPlayer.currentTimeProperty().addListener(new ChangeListener<Duration>() {
							@Override
							public void changed(ObservableValue<? extends Duration> observable, Duration oldValue,
									Duration newValue) {
								Platform.runLater(() -> {
									// The queued runnable may run after closePlayer has cleared
									// the player.
									if (mediaPlayer == null)
										return;
									// Update seek slider
									int prev_pos = s_seek.getValue();
									int seek_pos = (int) (newValue.toMillis() * length / mediaPlayer.getTotalDuration()
											.toMillis());
									if (seek_pos != prev_pos) {
										mute_seek_changes = true;
										try {
											s_seek.setValue(seek_pos);
											int seconds;
											seconds = (int) newValue.toSeconds();
											l_time.setText((seconds > 0 ? ASUtil
													.strSeconds(seconds, 2) : "-")
													+ " / "
													+ ASUtil.strSeconds(
															(int) mediaPlayer
																	.getTotalDuration().toSeconds(),
															2));
											updateProxyViewDialog(true);
										} finally {
											mute_seek_changes = false;
										}
									}
								});
							}
						});

						// Button visibility per state: playing shows pause and stop, paused shows
						// play and stop, stopped shows only play.
						mediaPlayer.setOnPlaying(new Runnable() {
							public void run() {
								b_play.setVisible(false);
								b_pause.setVisible(true);
								b_stop.setVisible(true);
							}
						});
						mediaPlayer.setOnPaused(new Runnable() {
							public void run() {
								b_play.setVisible(true);
								b_pause.setVisible(false);
								b_stop.setVisible(true);
							}
						});
						mediaPlayer.setOnStopped(new Runnable() {
							public void run() {
								b_play.setVisible(true);
								b_pause.setVisible(false);
								b_stop.setVisible(false);
							}
						});

						StackPane root = new StackPane(mediaView);
						// The 1280x720 scene matches the JFXPanel size set below; the 1286 window
						// width leaves 6 pixels around it.
						Scene scene = new Scene(root, 1280, 720);
						scene.setFill(Color.TRANSPARENT);

						fxPanel.setScene(scene);

						// Only the preview starts playing by itself; extract mode opens paused so
						// positions can be picked.
						if (mode == MODE_VIEW) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									mediaPlayer.play();
								}
							});
						}

						fxPanel.addKeyListener(ASProxyViewDialog.this);
						ASGUI.setComponentDimensions(fxPanel, 1280, 720);
						// The window is resized and shown again once the player exists, then fully
						// refreshed so extract state and focus apply to the live player.
						ASProxyViewDialog.this.setSize(getPlayerWindowWidth(), getPlayerWindowHeight());
						ASProxyViewDialog.this.setVisible(true);
						ASProxyViewDialog.this.updateProxyViewDialog(false);
					}
				});
			}
		}.start();

		c.gridwidth = GridBagConstraints.REMAINDER;
		return p;
	}

	/**
	 * 1286 pixels, plus CLIP_LIST_WIDTH in extract mode, e.g. 1591.
	 */
	private int getPlayerWindowWidth() {
		return 1286 + (mode == MODE_EXTRACT ? CLIP_LIST_WIDTH : 0);
	}

	/**
	 * 815 pixels, or 890 in extract mode to make room for the selection row and clip data.
	 */
	private int getPlayerWindowHeight() {
		return 815 + (mode == MODE_EXTRACT ? 75 : 0);
	}

	/**
	 * Switches mode, resizes the window for it, then lets updateProxyViewDialog toggle the panels.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		setSize(getPlayerWindowWidth(), getPlayerWindowHeight());
		updateProxyViewDialog(false);
	}

	/**
	 * Appends "?t=" and the current user's token; e.g. ".../a.mp4" becomes ".../a.mp4?t=" followed
	 * by the token.
	 */
	private static String urlWithAccessToken(String url) {
		return url + "?t=" + ASCommon.getUser().getToken();
	}

	/**
	 * Lays out four back-step buttons, the frame slider, the time label and four forward-step
	 * buttons. updateProxyViewDialog shows the step buttons only in extract mode and the time
	 * label only in view mode.
	 */
	private ASPanel createSeek() {
		final ASPanel p_seek = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridheight = GridBagConstraints.REMAINDER;

		// Previous frame - step frame backwards
		p_seek.add(b_step_back = new ASButton(ASGUI.getMatIcon("exposure_neg_1")), c);
		b_step_back.setTransparentBackground(true);
		b_step_back.addActionListener(this);

		// Previous frame - step backwards 1 second
		p_seek.add(b_step_back_1s = new ASButton(ASGUI.getMatIcon("back_1s")), c);
		b_step_back_1s.setTransparentBackground(true);
		b_step_back_1s.addActionListener(this);

		// Previous frame - step backwards 3 seconds
		p_seek.add(b_step_back_3s = new ASButton(ASGUI.getMatIcon("back_3s")), c);
		b_step_back_3s.setTransparentBackground(true);
		b_step_back_3s.addActionListener(this);
		// Previous frame - step backwards 5 seconds
		b_step_back_5s = new ASButton(ASGUI.getMatIcon("back_5s"));
		p_seek.add(b_step_back_5s, c);
		b_step_back_5s.setTransparentBackground(true);
		b_step_back_5s.addActionListener(this);

		c.weightx = 100;
		c.fill = GridBagConstraints.HORIZONTAL;
		p_seek.add(s_seek = new ASSubClipSlider(0, this.length, 0), c);
		// On Windows a mouse release moves the thumb straight to the clicked spot: value = min + x
		// / width * (max - min). E.g. a click at 300 of 600 pixels with max 250 gives 125. Setting
		// the value fires the change listener below, which seeks.
		if (ASUtil.getOS().equals("windows")) {
			s_seek.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					Platform.runLater(() -> {
						int value = s_seek.getMinimum() + (int) ((double) e.getX() / s_seek.getWidth()
								* (s_seek.getMaximum() - s_seek.getMinimum()));
						s_seek.setValue(value);
					});
				}
			});
		}
		// Slider to player: seeks only when a player exists, the drag has ended and the change did
		// not come from the player. The target is value / length of the total duration; e.g. 125
		// of 250 seeks to the middle.
		s_seek.addChangeListener(new javax.swing.event.ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (mediaPlayer != null) {
					if (!s_seek.getValueIsAdjusting()) {
						if (!mute_seek_changes) {
							double percent = (double) s_seek.getValue() / length;
							Platform.runLater(() -> {
								// Seek in player
								mediaPlayer.seek(mediaPlayer.getTotalDuration().multiply(percent));
							});
						}
					}
				}
			}
		});
		c.weightx = 1;
		p_seek.add(l_time = new ASLabel(ASGUI.COLOR_TEXT_ACTIVE), c);

		// Next frame - step forwards 5 seconds
		p_seek.add(b_step_forward_5s = new ASButton(ASGUI.getMatIcon("forward_5s")), c);
		b_step_forward_5s.setTransparentBackground(true);
		b_step_forward_5s.addActionListener(this);

		// Next frame - step forwards 3 seconds
		p_seek.add(b_step_forward_3s = new ASButton(ASGUI.getMatIcon("forward_3s")), c);
		b_step_forward_3s.setTransparentBackground(true);
		b_step_forward_3s.addActionListener(this);

		// Next frame - step forwards 1 second
		p_seek.add(b_step_forward_1s = new ASButton(ASGUI.getMatIcon("forward_1s")), c);
		b_step_forward_1s.setTransparentBackground(true);
		b_step_forward_1s.addActionListener(this);

		// Next frame - step forwards 1 frame
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_seek.add(b_step_forward = new ASButton(ASGUI.getMatIcon("exposure_plus_1")), c);
		b_step_forward.setTransparentBackground(true);
		b_step_forward.addActionListener(this);

		return p_seek;

	}

	/**
	 * Playback buttons, mute and volume, the extract entry buttons and the optional lab order
	 * combo, centred by two spacer labels of weight 50 on either side.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ASPanel createControls() {
		final ASPanel p_controls = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;

		c.gridwidth = 1;
		c.weightx = 50;
		p_controls.add(new ASLabel(), c);
		c.weightx = 1;
		p_controls.add(b_play = new ASButton(ASGUI.getMatIcon("play_arrow")), c);
		b_play.setTransparentBackground(true);
		b_play.setRounded(true);
		b_play.addActionListener(this);
		p_controls.add(b_pause = new ASButton(ASGUI.getMatIcon("pause")), c);
		b_pause.setTransparentBackground(true);
		b_pause.setRounded(true);
		b_pause.addActionListener(this);
		p_controls.add(b_stop = new ASButton(ASGUI.getMatIcon("stop")), c);
		b_stop.setTransparentBackground(true);
		b_stop.setRounded(true);
		b_stop.addActionListener(this);
		// Mute
		p_controls.add(b_muted = new ASButton(ASGUI.getMatIcon("volume_mute")), c);
		b_muted.setTransparentBackground(true);
		b_muted.setRounded(true);
		b_muted.addActionListener(this);
		// Level
		p_controls.add(s_volume = new JSlider(0, 100), c);
		s_volume.setValue(100);
		s_volume.setFocusable(false);
		s_volume.setOpaque(false);
		// Maps the slider's 0..100 to the player's 0.0..1.0 volume, e.g. 60 becomes 0.6.
		s_volume.addChangeListener(new javax.swing.event.ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (mediaPlayer != null)
					mediaPlayer.setVolume(s_volume.getValue() / 100.0);
			}
		});
		ASGUI.setComponentDimensions(s_volume, 60, s_volume.getPreferredSize().height);

		c.insets.left = 30;
		p_controls.add(l_extract = new ASLabel("EXTRACT:", ASGUI.COLOR_TEXT_INACTIVE), c);
		c.insets.left = 0;
		p_controls.add(b_extract_clip = new ASButton("Clip", ASGUI.getMatIcon("movie")), c);
		b_extract_clip.setTransparentBackground(true);
		b_extract_clip.addActionListener(this);
		p_controls.add(b_extract_still = new ASButton("Still", ASGUI.getMatIcon("panorama")), c);
		b_extract_still.setTransparentBackground(true);
		b_extract_still.addActionListener(this);

		// Create lab work order (if allowed)
		if (ASCommon.labEnabled()) {
			c.insets.left = 30;
			p_controls.add(cb_lab_order = new ASComboBox<ASProxyViewDialog.ASArticleNumberSelect>(), c);
			// Placeholder entry shown first
			((ASComboBox) cb_lab_order).addItem("Order");
			cb_lab_order.addItem(new ASArticleNumberSelect(-1));
			cb_lab_order.addItem(new ASArticleNumberSelect(300));
			cb_lab_order.addItem(new ASArticleNumberSelect(301));
			cb_lab_order.addItem(new ASArticleNumberSelect(303));
			cb_lab_order.addItem(new ASArticleNumberSelect(307));
			cb_lab_order.addItem(new ASArticleNumberSelect(305));
			cb_lab_order.addItem(new ASArticleNumberSelect(308));
			cb_lab_order.addItem(new ASArticleNumberSelect(350));
			cb_lab_order.addItem(new ASArticleNumberSelect(309));
			cb_lab_order.addItemListener(this);
		}

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 50;
		p_controls.add(new ASLabel(), c);

		return p_controls;
	}

	/**
	 * One row: SET IN and go-to-in, a read-only position field with copy and manual-entry buttons,
	 * the TC/FR display combo, go-to-out and SET OUT, and a cancel button. Spacer labels centre
	 * the row.
	 */
	private ASPanel createSelectionPanel() {
		final ASPanel p_selection = new ASPanel(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 1, 1, 1);
		c.gridwidth = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;

		// Repositioning buttons
		c.weightx = 50;
		p_selection.add(new ASLabel(), c);
		c.weightx = 1;
		p_selection.add(
				b_set_in = new ASButton("SET IN", ASGUI.getMatIcon("skip_previous"), ASGUI.COLOR_LAB),
				c);
		b_set_in.setToolTipText("Set clip in point / selected still frame");
		b_set_in.addActionListener(this);

		p_selection.add(b_goto_in = new ASButton(ASGUI.getMatIcon("first_page"), ASGUI.COLOR_ACTION),
				c);
		b_goto_in.setToolTipText("Go to clip in point / selected still frame");
		b_goto_in.addActionListener(this);

		// Position field
		c.insets.left = 10;
		p_selection.add(tf_pos = new ASTextField("00:00:00:00"), c);
		// The tooltip exposes the frame rate used for all frame and timecode conversions.
		tf_pos.setToolTipText("Frame rate: " + fps);
		tf_pos.setEditable(false);
		c.insets.left = 1;
		p_selection.add(b_copy_pos = new ASButton(ASGUI.getMatIcon("content_copy", 16)), c);
		ASGUI.setComponentDimensions(b_copy_pos, 16, b_copy_pos.getPreferredSize().height);
		b_copy_pos.setTransparentBackground(true);
		b_copy_pos.setToolTipText("Copy current position to clipboard");
		b_copy_pos.addActionListener(this);
		p_selection.add(b_enter_pos = new ASButton(ASGUI.getMatIcon("more_horiz", 16),
				ASGUI.COLOR_ACTION), c);
		ASGUI.setComponentDimensions(b_enter_pos, 16, b_enter_pos.getPreferredSize().height);
		b_enter_pos.setTransparentBackground(true);
		b_enter_pos.setToolTipText("Manually enter timecode");
		b_enter_pos.addActionListener(this);
		p_selection.add(cb_timecode_display = new ASComboBox<String>(new String[] { "TC", "FR" }), c);
		// Index 0 ("TC") means timecode display, matching the check in itemStateChanged.
		cb_timecode_display.setSelectedIndex(timecode_display ? 0 : 1);
		cb_timecode_display.addItemListener(this);
		ASGUI.setComponentDimensions(cb_timecode_display, 50, cb_timecode_display.getPreferredSize().height);

		c.insets.left = 10;
		p_selection.add(b_goto_out = new ASButton(ASGUI.getMatIcon("last_page"), ASGUI.COLOR_ACTION),
				c);
		b_goto_out.setToolTipText("Go to clip out point");
		b_goto_out.addActionListener(this);
		c.insets.left = 1;
		p_selection.add(
				b_set_out = new ASButton(1, 2, "SET OUT",
						ASGUI.getMatIcon("skip_next"), ASGUI.COLOR_LAB), c);
		b_set_out.setToolTipText("Go to clip out point");
		b_set_out.addActionListener(this);

		c.weightx = 50;
		p_selection.add(new ASLabel(), c);

		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_selection.add(b_cancel_edit = new ASButton(ASGUI.getMatIcon("clear")), c);
		b_cancel_edit.setRolloverIcon(ASGUI.getMatIconHover("clear"));
		b_cancel_edit.setToolTipText("Cancel editing");
		b_cancel_edit.setTransparentBackground(true);
		b_cancel_edit.addActionListener(this);

		return p_selection;
	}

	/**
	 * Builds quality and comment controls for one clip and reassigns the shared fields
	 * cb_high_quality, cb_high_preset, cb_medium_quality, cb_medium_preset and tf_comment, so the
	 * listeners act on the latest panel. Clips offer ProRes and H264 presets, stills offer TIF,
	 * PNG and JPEG. A combo shows the clip's own preset, or else the user's saved default.
	 */
	private ASPanel createClipDataPanel(final ASMediaClip clip) {
		// Quality presets and comment
		final ASPanel p_clipdata = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;

		c.weightx = 50;
		p_clipdata.add(new ASLabel(), c);

		c.weightx = 1;
		p_clipdata.add(
				cb_high_quality = new ASCheckBox("High quality", ASCommon.getUser().getBoolSetting(
						"extract-high-quality-" + (clip.isClip() ? "video" : "image"), true)),
				c);
		// Overrides the user-setting value passed to the constructor: the box is checked exactly
		// when the clip already has a high preset.
		cb_high_quality.setSelected(clip.high_preset != null);
		cb_high_quality.addActionListener(this);

		if (clip.isClip()) {
			p_clipdata.add(cb_high_preset = new ASComboBox<String>(new String[] { "Prores 422HQ",
					"Prores 4444" }), c);
			// Set user (or local) preset
			if (clip.high_preset != null) {
				cb_high_preset.setSelectedItem(clip.high_preset);
			} else {
				cb_high_preset.setSelectedItem(ASCommon.getUser().getSetting(
						"extract-high-quality-video-preset",
						"Prores 422HQ"));
			}
		} else {
			p_clipdata.add(cb_high_preset = new ASComboBox<String>(new String[] { "TIF 8bit",
					"TIF 16bit", "TIF 32bit",
					"PNG 8bit", "PNG 16bit" }), c);
			if (clip.high_preset != null) {
				cb_high_preset.setSelectedItem(clip.high_preset);
			} else {
				cb_high_preset.setSelectedItem(ASCommon.getUser().getSetting(
						"extract-high-quality-image-preset",
						"TIF 16bit"));
			}
		}
		cb_high_preset.addItemListener(this);
		ASGUI.setComponentDimensions(cb_high_preset, 150, cb_high_preset.getPreferredSize().height);

		p_clipdata.add(
				cb_medium_quality = new ASCheckBox("Medium quality", ASCommon.getUser().getBoolSetting(
						"extract-medium-quality-" + (clip.isClip() ? "video" : "image"), true)),
				c);
		// Same rule as for high quality: checked only when the clip has a medium preset.
		cb_medium_quality.setSelected(clip.medium_preset != null);
		cb_medium_quality.addActionListener(this);

		if (clip.isClip()) {
			p_clipdata.add(cb_medium_preset = new ASComboBox<String>(new String[] {
					"H264 25Mbit", "H264 10Mbit",
					"H264 5Mbit" }), c);
			if (clip.medium_preset != null) {
				cb_medium_preset.setSelectedItem(clip.medium_preset);
			} else {
				cb_medium_preset.setSelectedItem(ASCommon.getUser().getSetting(
						"extract-medium-quality-video-preset",
						"H264 10Mbit"));
			}
		} else {
			p_clipdata.add(
					cb_medium_preset = new ASComboBox<String>(new String[] { "JPEG 1.00",
							"JPEG 0.95", "JPEG 0.8" }),
					c);
			if (clip.medium_preset != null) {
				cb_medium_preset.setSelectedItem(clip.medium_preset);
			} else {
				cb_medium_preset.setSelectedItem(ASCommon.getUser().getSetting(
						"extract-medium-quality-image-preset",
						"JPEG 0.95"));
			}
		}
		cb_medium_preset.addItemListener(this);
		ASGUI.setComponentDimensions(cb_medium_preset, 150, cb_medium_preset.getPreferredSize().height);

		p_clipdata.add(new ASLabel("Comment:", ASGUI.COLOR_TEXT_DISABLED), c);
		p_clipdata.add(tf_comment = new ASTextField(ASUtil.nullToEmpty(clip.comment)), c);
		tf_comment.addFocusListener(this);
		// Enter stores the comment and moves focus on; the comment is also stored in focusLost, so
		// leaving the field without Enter keeps it too.
		tf_comment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clip.comment = tf_comment.getText();
				clip_list.update();
				tf_comment.transferFocus();
			}
		});
		ASGUI.setComponentDimensions(tf_comment, 200, tf_comment.getPreferredSize().height);

		c.weightx = 50;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p_clipdata.add(new ASLabel(), c);
		return p_clipdata;
	}

	/**
	 * Builds the side panel: a title with help button, the clip list with NEW CLIP/STILL buttons
	 * as an extra widget, the output panel and SUBMIT. It starts hidden; updateProxyViewDialog
	 * shows it only in extract mode.
	 */
	private ASPanel createExtractPanel() {
		final ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(1, 1, 1, 1);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.left = 5;
		c.insets.bottom = 5;
		final ASPanel p_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c_title = new GridBagConstraints();
		c_title.fill = GridBagConstraints.HORIZONTAL;
		c_title.weightx = 100;
		c_title.gridheight = GridBagConstraints.REMAINDER;
		p_header.add(l_extract_title = new ASLabel(""), c_title);
		c_title.weightx = 1;
		c_title.gridwidth = GridBagConstraints.REMAINDER;
		p_header.add(b_help_extract = new ASHelpButton("vault/clip-extract"), c_title);
		p.add(p_header, c);
		final ASPanel p_add_clip = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.insets.top = 10;
		c2.insets.left = 5;
		p_add_clip.add(new ASLabel("NEW:"), c2);
		c2.insets.left = 2;
		p_add_clip.add(b_add_clip = new ASButton("CLIP", ASGUI.getMatIcon("movie", 16)), c2);
		b_add_clip.setTransparentBackground(true);
		b_add_clip.addActionListener(this);
		ASGUI.setComponentDimensions(b_add_clip, 80, b_add_clip.getPreferredSize().height);
		p_add_clip.add(b_add_still = new ASButton("STILL", ASGUI.getMatIcon("panorama", 16)), c2);
		b_add_still.setTransparentBackground(true);
		b_add_still.addActionListener(this);
		ASGUI.setComponentDimensions(b_add_still, 80, b_add_still.getPreferredSize().height);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 10;
		p_add_clip.add(new ASLabel(), c2);

		// Re-set some insets since now items will be snug to parent
		c.insets.left = 1;
		c.insets.bottom = 1;

		c.weighty = 100;
		// A checkable list without visible checkboxes, with 56-pixel rows, no context menu and
		// removable items. Selection changes reach widgetsSelected.
		p.add(clip_list = new ASMediaClipListWidget(this, media), c);
		clip_list.setProperty(ASListWidget.PROP_CHECKABLE, true);
		clip_list.setProperty(ASListWidget.PROP_SHOW_CHECKBOX, false);
		clip_list.setProperty(ASListWidget.PROP_WIDGET_HEIGHT, 56);
		clip_list.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
		clip_list.setSelectionMode(0);
		clip_list.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
		clip_list.build();
		clip_list.addAdditionalWidget(p_add_clip);
		clip_list.setListSelectionListener(this);
		ASGUI.setComponentDimensions(clip_list, clip_list.getPreferredSize().width, 200);

		// Clips output controls
		c.weighty = 1;

		// When the output options change, the panel is laid out again and the dialog state
		// refreshed.
		p.add(
				(p_output = new ASProcessorOutputPanel(
						this, media,
						"Destination",
						true,
						true,
						false,
						true,
						new ASRunnable() {
							@Override
							public Object run(Object arg) {
								p_extract.revalidate();
								p_extract.repaint();
								updateProxyViewDialog(false);
								return null;
							}
						})),
				c);
		// The current user starts as a delivery recipient.
		p_output.addRecipient(ASCommon.getUserCode());

		// Clips submit controls
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets.top = 5;
		p.add(
				b_submit_clips = new ASButton(
						1, 2,
						"SUBMIT",
						ASGUI.getMatIcon("send"),
						ASGUI.COLOR_SUCCESS),
				c);
		b_submit_clips.addActionListener(this);
		ASGUI.setComponentDimensions(p, CLIP_LIST_WIDTH, p.getPreferredSize().height);

		p.setVisible(false);

		return p;
	}

	/**
	 * The first selected list item, or null when nothing is selected.
	 */
	public ASMediaClip getSelectedClip() {
		ArrayList<Object> clips = clip_list.getSelection();
		if (clips.size() > 0) {
			return (ASMediaClip) clips.get(0);
		}
		return null;
	}

	/**
	 * Milliseconds per frame, e.g. 40 at 25 fps.
	 */
	public double getTick() {
		return 1000.0 / this.fps;
	}

	/**
	 * Current frame, truncated; e.g. 1234 ms at 25 fps gives 30 (1234 / 40 = 30.85). Returns -1
	 * while there is no player.
	 */
	public int getFrame() {
		Duration pos = mediaPlayer != null ? mediaPlayer.getCurrentTime() : null;
		if (pos == null) {
			return -1;
		}
		return (int) (pos.toMillis() / getTick());
	}

	// ******************
	// INTERNAL
	// ******************
	protected void closePlayer() {
		ASCommon.info("Closing media player (" + mediaPlayer + ")...");
		if (mediaPlayer == null) return;
		if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
			try {
				mediaPlayer.pause();
				mediaPlayer.stop();
			} catch (Exception e) {
				ASCommon.warning(e);
			}
		}
		try {
			mediaPlayer.dispose();
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		try {
			mediaView.setMediaPlayer(null);
			mediaView = null;
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		try {
			fxPanel.setScene(null);
			fxPanel = null;
		} catch (Exception e) {
			ASCommon.warning(e);
		}
		mediaPlayer = null;
	}

	// ******************
	// OVERRIDDEN
	// ******************
	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	// ******************
	// LISTENERS
	// ******************
	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		final ASMediaClip clip = getSelectedClip();
		if (e.getSource() == b_step_back) {
			// One frame back, i.e. getTick milliseconds; e.g. 40 ms at 25 fps.
			mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.millis(ASProxyViewDialog.this.getTick())));
		} else if (e.getSource() == b_step_back_1s) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(1)));
		} else if (e.getSource() == b_step_back_3s) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(3)));
		} else if (e.getSource() == b_step_back_5s) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(5)));
		} else if (e.getSource() == b_step_forward_5s) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(5)));
		} else if (e.getSource() == b_step_forward_3s) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(3)));
		} else if (e.getSource() == b_step_forward_1s) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(1)));
		} else if (e.getSource() == b_step_forward) {
			mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.millis(getTick())));
		} else if (e.getSource() == b_play) {
			mediaPlayer.play();
		} else if (e.getSource() == b_pause) {
			mediaPlayer.pause();
		} else if (e.getSource() == b_stop) {
			mediaPlayer.stop();
		} else if (e.getSource() == b_muted) {
			muted = !muted;
			mediaPlayer.setMute(muted);
		} else if (e.getSource() == b_extract_clip) {
			// The add click is deferred to a later event-thread turn, so it runs after the switch
			// to extract mode has resized the window and shown the panel.
			setMode(MODE_EXTRACT);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					b_add_clip.doClick();
				}
			});
		} else if (e.getSource() == b_extract_still) {
			setMode(MODE_EXTRACT);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					b_add_still.doClick();
				}
			});
		} else if (e.getSource() == b_add_clip) {
			// A new clip runs from the current frame to one second later (fps frames), capped at
			// the last frame length - 1; e.g. frame 100 at 25 fps gives 100..125. It is listed and
			// selected at once, and the thumbnail arrives later from the JavaFX thread, where Node
			// snapshots must be taken.
			final ASMediaClip new_clip = new ASMediaClip(media, getFrame(),
					Math.min(getFrame() + (int) fps, length - 1));
			Platform.runLater(() -> {
				new_clip.setThumbnailData(takeSnapshot());
				clip_list.update();
			});
			clip_list.add(new_clip, true);
			clip_list.setSelectedItem(new_clip);
		} else if (e.getSource() == b_add_still) {
			// A still holds a single frame, with its thumbnail taken the same way.
			final ASMediaClip new_still = new ASMediaClip(media, getFrame());
			Platform.runLater(() -> {
				new_still.setThumbnailData(takeSnapshot());
				clip_list.update();
			});

			clip_list.add(new_still, true);
			clip_list.setSelectedItem(new_still);
		} else if (e.getSource() == b_cancel_edit) {
			// With nothing selected, the refresh shows the hint text and hides the in/out
			// controls.
			clip_list.setSelectedItem(null);
		} else if (e.getSource() == b_set_in) {
			// Moves the in point to the current frame and takes a new thumbnail. For a clip whose
			// out is not after the new in, out becomes in + fps - 1, capped at length; e.g. in 200
			// at 25 fps gives out 224.
			clip.start = getFrame();
			Platform.runLater(() -> {
				clip.setThumbnailData(takeSnapshot());
				clip_list.update();
			});
			if (clip.isClip() && clip.end <= clip.start) {
				clip.end = Math.min(clip.start + (int) fps - 1, this.length);
			}
			clip_list.update();
		} else if (e.getSource() == b_goto_in) {

			seek(clip.start);
		} else if (e.getSource() == b_copy_pos) {
			// Copies the field text as displayed, so it is a timecode or a frame number depending
			// on the TC/FR setting.
			np.showNotification(ASLogRecord.INFO, "Copied '" + ASUtil.copyToClipboard(tf_pos.getText())
					+ "' to clipboard...");
		} else if (e.getSource() == b_enter_pos) {
			// All digits is taken as a frame number. Two-digit hours, minutes and seconds followed
			// by a one-character separator and two frame digits is taken as timecode; e.g.
			// 00:01:02:05 at 25 fps gives 62 * 25 + 5 = 1555. Any other input keeps frame at -1.
			String input = ASOptionPane.showInputDialog(this, "Enter timecode or frame number:", tf_pos.getText());
			if (input != null) {
				int frame = -1;
				if (input.matches("\\d+")) {
					// All digits = frame number
					frame = Integer.parseInt(input);
				} else if (input.matches("\\d{2}:\\d{2}:\\d{2}.\\d{2}")) {
					// Timecode
					String[] parts = input.split(":", 3);
					int hours = Integer.parseInt(parts[0]);
					int minutes = Integer.parseInt(parts[1]);
					// Splitting on a non-digit separates seconds from frames whatever the
					// separator character is.
					String[] secondsAndFrames = parts[2].split("\\D");
					int seconds = Integer.parseInt(secondsAndFrames[0]);
					int frames = Integer.parseInt(secondsAndFrames[1]);
					frame = (int) ((hours * 3600 + minutes * 60 + seconds) * fps + frames);
				}
				seek(frame);
				np.showNotification(ASLogRecord.INFO, "Positioned player @ frame " + frame + "...");
			}
		} else if (e.getSource() == b_goto_out) {
			seek(clip.end);
		} else if (e.getSource() == b_set_out) {
			// Moves the out point. For a clip whose out falls before in, in becomes out - (fps -
			// 1), not below 0; e.g. out 10 at 25 fps gives in 0.
			clip.end = getFrame();
			if (clip.isClip() && clip.end < clip.start) {
				clip.start = Math.max(0, clip.end - ((int) fps - 1));
			}
			clip_list.update();
		} else if (e.getSource() == cb_high_quality) {
			// Checking stores the preset currently chosen in the combo; unchecking clears it to
			// null. The checkbox state is saved as the user's default for videos or images.
			clip.high_preset =
					cb_high_quality.isSelected() ? cb_high_preset.getSelectedItem().toString() : null;
			clip_list.update();
			// Save per user
			ASCommon.getUser().setSetting(
					"extract-high-quality-" + (clip.isClip() ? "video" : "image"),
					cb_high_quality.isSelected());

		} else if (e.getSource() == cb_medium_quality) {
			clip.medium_preset =
					cb_medium_quality.isSelected() ? cb_medium_preset.getSelectedItem()
							.toString() : null;
			clip_list.update();
			// Save per user
			ASCommon.getUser().setSetting(
					"extract-medium-quality-" + (clip.isClip() ? "video" : "image"),
					cb_medium_quality.isSelected());
		} else if (e.getSource() == b_submit_clips) {
			// A submit requires at least one item, a path when output mode is 1, and at least one
			// recipient when delivery is on.
			if (clip_list.count() == 0) {
				ASOptionPane.showMessageDialog(this, "No clips or still added!");
				return;
			}
			int output_mode = p_output.getMode();
			if (output_mode == 1 && p_output.getPath() == null) {
				ASOptionPane.showMessageDialog(this, "Please choose a destination path for the extracted clips!");
				return;
			}
			ArrayList<String> recipients = new ArrayList<>();
			if (p_output.deliver()) {
				recipients = p_output.getRecipients();
				if (recipients.size() == 0) {
					ASOptionPane.showMessageDialog(this, "No recipients to deliver to!");
					return;
				}
			}
			// Confirm
			if (ASOptionPane.showConfirmDialog(
					this,
					clip_list.count() + " clip" + (1 < clip_list.count() ? "s are" : " is")
							+ " ready to be submitted to ixtaro for extraction."

							+ "\n\nPlease confirm submission",
					"Clip extract", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			// Build request now
			JSONObject payload = new JSONObject();
			payload.put("media", media.id);
			if (output_mode == 1) {
				payload.put("output", p_output.getPath().toStringID());
			} else if (output_mode == 0) {
				payload.put("output", "{ixtaro_temp}");
			}
			if (recipients.size() > 0) {
				payload.put("recipients", recipients);
			}

			// Build clips
			ArrayList<JSONObject> clips_data = new ArrayList<>();
			// Type 1 items are sub clips and send end plus an inclusive duration end - start + 1;
			// e.g. 100..125 gives 26 frames. Other types are flagged "still". Presets and comment
			// are sent only when non-empty.
			for (final ASMediaClip final_clip : clip_list.getClips()) {
				JSONObject clip_data = new JSONObject();
				clip_data
						.put("name", final_clip.type == 1 ? "Sub Clip Extraction"
								: "Still Image Extraction");
				if (final_clip.type == 2) {
					clip_data.put("still", true);
				}
				clip_data.put("start", final_clip.start);
				clip_data.put("fps", fps);
				if (final_clip.type == 1) {
					clip_data.put("end", final_clip.end);
					clip_data.put("duration", final_clip.end - final_clip.start + 1);
				} else {
					clip_data.put("still", true);
				}
				if (final_clip.high_preset != null && !final_clip.high_preset.isEmpty()) {
					clip_data
							.put("high_quality_preset", final_clip.high_preset);
				}
				if (final_clip.medium_preset != null && !final_clip.medium_preset.isEmpty()) {
					clip_data
							.put("medium_quality_preset", final_clip.medium_preset);
				}
				if (final_clip.comment != null && !final_clip.comment.isEmpty()) {
					clip_data.put("comment", final_clip.comment);
				}
				clips_data.add(clip_data);
			}
			payload.put("clips", clips_data);
			JSONObject response = ASCommon.eventPOST("workspace/media/extract", payload);
			if (ASCommon.isDEBUG()) {
				ASCommon.debug("Submit clip extract response: " + response);
			}
			// A "message" key is shown as a warning and an "exception" key as an error; both keep
			// the clips. Otherwise the list is cleared and the dialog returns to view mode.
			if (response.containsKey("message")) {
				ASOptionPane.showMessageDialog(
						ASWindow.getWindow(),
						"Could not extract clips, details:\n\n"
								+ ASUtil.jsonGetString(response, "message"),
						"Clip extract",
						JOptionPane.WARNING_MESSAGE);
				return;
			} else if (response.containsKey("exception")) {
				ASOptionPane.showMessageDialog(
						ASWindow.getWindow(),
						"An internal error occurred when extracting clips, details:\n\n"
								+ ASUtil.jsonGetString(response, "message"),
						"Clip extract",
						JOptionPane.ERROR_MESSAGE);
				return;
			} else {
				String s =
						"Clip extraction job submitted successfully, check jobs for progress.";
				ASOptionPane.showMessageDialog(this, s, "Clip extract", JOptionPane.INFORMATION_MESSAGE);
				np.showNotification(ASLogRecord.INFO, s);
				clip_list.clear();
				setMode(MODE_VIEW);
			}
		}
		updateProxyViewDialog(false);
	}

	@Override
	public void keyPressed(KeyEvent e) {

		if (e.getKeyCode() == KeyEvent.VK_P) {
			// Toggle pause/play
			if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
				b_pause.doClick();
			} else if (mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
				b_play.doClick();
			} else if (mediaPlayer.getStatus() == MediaPlayer.Status.STOPPED) {
				b_play.doClick();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			b_step_back.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			b_step_forward.doClick();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;
		final ASMediaClip clip = getSelectedClip();
		if (e.getSource() == cb_lab_order) {
			if (cb_lab_order.getSelectedIndex() == 0) {
				return;
			}
			closeDialog();
			ArrayList<ASMedia> medias = new ArrayList<ASMedia>();
			medias.add(media);
			ASMediaOrderDialog.initiateOrder(media.getTitle(), medias, null,
					((ASArticleNumberSelect) cb_lab_order.getSelectedItem()).article_number);
			return;
		} else if (e.getSource() == cb_timecode_display) {
			// Index 0 ("TC") selects timecode display; the choice is saved for later dialogs.
			timecode_display = cb_timecode_display.getSelectedIndex() == 0;
			ASCommon.getUser().setSetting("timecode-display", timecode_display);
		} else if (e.getSource() == cb_high_preset) {
			// Stores the chosen preset on the clip and saves it as the default for videos or
			// images, depending on the clip.
			clip.high_preset = (String) cb_high_preset.getSelectedItem();
			clip_list.update();
			if (clip.isClip()) {
				ASCommon.getUser().setSetting("extract-high-quality-video-preset",
						cb_high_preset.getSelectedItem().toString());
			} else {
				ASCommon.getUser().setSetting("extract-high-quality-image-preset",
						cb_high_preset.getSelectedItem().toString());
			}
		} else if (e.getSource() == cb_medium_preset) {
			clip.medium_preset = (String) cb_medium_preset.getSelectedItem();
			clip_list.update();
			if (clip.isClip()) {
				ASCommon.getUser().setSetting("extract-medium-quality-video-preset",
						cb_medium_preset.getSelectedItem().toString());
			} else {
				ASCommon.getUser().setSetting("extract-medium-quality-image-preset",
						cb_medium_preset.getSelectedItem().toString());
			}
		}
		updateProxyViewDialog(false);
	}

	@Override
	public void widgetsSelected(JComponent source, ArrayList<Object> items) {
		getSelectedClip();
		updateProxyViewDialog(false);
	}

	@Override
	public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift, boolean double_clicked) {
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (e.getSource() == tf_comment) {
			ASMediaClip clip = getSelectedClip();
			if (clip != null) {
				clip.comment = tf_comment.getText();
				clip_list.update();
			}
		}
	}

	// ******************
	// SUBCOMPONENTS
	// ******************

	private class ASSubClipSlider extends JSlider {
		private static final long serialVersionUID = -1874829399924480097L;
		private double in;
		private double out;

		public ASSubClipSlider(int min, int max, int init) {
			super(min, max, init);
			in = -1;
			out = -1;
			// A major tick every 10 seconds of frames, e.g. 250 at 25 fps; ticks are not painted.
			setMajorTickSpacing((int) (10 * ASProxyViewDialog.this.fps));
			setMinorTickSpacing(1);
			setPaintTicks(false);
			setPaintLabels(false);
			setFocusable(false);
			ASCommon.info("Initialized player seek slider with min=" + min + ", max=" + max + ", major spacing: "
					+ getMajorTickSpacing() + ", minor spacing: " + getMinorTickSpacing());
		}

		public void setIn(double in) {
			this.in = in;
			invalidate();
			repaint();
		}

		public void setOut(double out) {
			this.out = out;
			invalidate();
			repaint();
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			// The drawing assumes the track starts 15 pixels in from each edge. E.g. width 630
			// gives a 600-pixel track, so in 0.25 and out 0.5 fill x 165 to 315. The in line is
			// drawn whenever in is set, the out line only for a valid in < out range; the slider
			// is painted on top last.
			int x = 15;
			int width = getWidth() - 2 * x;
			int height = getHeight();
			double highlight_start = in * width;
			double highlight_end = out * width;
			if (0 <= in && 0 <= out && in < out) {
				g2d.setColor(ASGUI.COLOR_SUCCESS_BG);
				g2d.fillRect(x + (int) highlight_start, 0, (int) (highlight_end - highlight_start), height);
			}
			g2d.setColor(ASGUI.COLOR_SELECTED_BORDER);
			if (0 <= in) {
				g2d.drawLine(x + (int) highlight_start, 0, (int) (x + highlight_start), height);
			}
			if (0 <= in && 0 <= out && in < out) {
				g2d.drawLine(x + (int) highlight_end, 0, x + (int) highlight_end, height);
			}
			super.paintComponent(g);
		}
	}

	/**
	 * Wraps a lab article number; toString gives the label shown in cb_lab_order, and numbers
	 * without a case, such as -1, read "New lab order".
	 */
	private class ASArticleNumberSelect {
		public int article_number;

		public ASArticleNumberSelect(int article_number) {
			this.article_number = article_number;
		}

		public String toString() {
			switch (article_number) {
				case 300:
					return "General Media Work";
				case 301:
					return "DCP Mastering";
				case 303:
					return "Advanced AI upres";
				case 305:
					return "Editiorial";
				case 307:
					return "Media Q/C";
				case 308:
					return "VOD export";
				case 309:
					return "Colour Grading";
				case 350:
					return "Manual clip/still extraction";
				default:
					return "New lab order";
			}
		}
	}

	/**
	 * Renders mediaView to an FX image, converts it to a BufferedImage and encodes it as PNG
	 * bytes, returning null on an IOException. Callers invoke it through Platform.runLater, since
	 * JavaFX snapshots must run on the JavaFX thread.
	 */
	private byte[] takeSnapshot() {
		try {
			WritableImage fxImage = mediaView.snapshot(null, null);
			BufferedImage bufferedImage = SwingFXUtils.fromFXImage(fxImage, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, "png", baos);
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps a frame to the same fraction of the total duration; e.g. frame 125 of 250 with 10 s
	 * total seeks to 5 s. After the seek is queued, the dialog refreshes on the event thread so
	 * the position field shows the new frame.
	 */
	private void seek(int pos) {
		// Seek by fraction of total duration
		double percent = (double) pos / length;
		Platform.runLater(() -> {
			mediaPlayer.seek(mediaPlayer.getTotalDuration().multiply(percent));
			SwingUtilities.invokeLater(() -> updateProxyViewDialog(false));
		});
	}

	/**
	 * With time_update true, only the position field is refreshed; the player's time listener uses
	 * this on every frame change. Otherwise it also updates the title, mute icon, focus, per-mode
	 * visibility and, in extract mode, the selected clip's controls and output panel.
	 */
	protected void updateProxyViewDialog(boolean time_update) {
		// Update position (used for repositioning as well)
		if (tf_pos != null) {
			tf_pos.setText(ASMediaClip.strPos(getFrame(), timecode_display, fps));
		}
		if (time_update) {
			return;
		}

		setTitle(genTitle());
		if (b_muted != null && !time_update) {
			b_muted.setIcon(ASGUI.getMatIcon(muted ? "volume_off" : "volume_up"));
			s_volume.setVisible(!muted);
		}
		if (fxPanel != null) {
			// Keep keyboard focus on the player
			fxPanel.requestFocus();
		}
		if (b_step_back != null) {
			b_step_back.setVisible(mode == MODE_EXTRACT);
			b_step_back_1s.setVisible(mode == MODE_EXTRACT);
			b_step_back_3s.setVisible(mode == MODE_EXTRACT);
			b_step_back_5s.setVisible(mode == MODE_EXTRACT);
			b_step_forward_5s.setVisible(mode == MODE_EXTRACT);
			b_step_forward_3s.setVisible(mode == MODE_EXTRACT);
			b_step_forward_1s.setVisible(mode == MODE_EXTRACT);
			b_step_forward.setVisible(mode == MODE_EXTRACT);
			l_time.setVisible(mode == MODE_VIEW);
			l_extract.setVisible(mode == MODE_VIEW);
			b_extract_clip.setVisible(mode == MODE_VIEW);
			b_extract_still.setVisible(mode == MODE_VIEW);
		}
		if (cb_lab_order != null) {
			cb_lab_order.setVisible(mode == MODE_VIEW);
		}
		// On a selection change the player is paused, the clip data panel rebuilt and the player
		// sent to the clip's start. The method then returns early, because seek schedules another
		// refresh that finds clip equal to current_clip and updates the rest.
		if (mode == MODE_EXTRACT) {
			ASMediaClip clip = getSelectedClip();
			if (clip != current_clip) {
				// Clip selected has changed, seek to it ...
				if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
					mediaPlayer.pause();
				}
				boolean was_positioned = false;
				p_clip_data.removeAll();
				if (clip != null) {
					p_clip_data.add(createClipDataPanel(clip));
					if (-1 < clip.start) {
						seek(clip.start);
						was_positioned = true;
					}
				} else {
					// Add info when no clip selected
					p_clip_data.add(new ASLabel("Add new clip or select an existing clip to edit...", ASGUI.COLOR_TEXT_SUBTLE));
				}
				current_clip = clip;
				if (was_positioned)
					return;
			}
			if (clip != null) {

				// Update seek slider
				if (-1 < clip.start) {
					// Slider marks as fractions of the frame count, e.g. start 100 of 250 gives
					// 0.4.
					s_seek.setIn((double) clip.start / length);
				}
				if (-1 < clip.end) {
					s_seek.setOut((double) clip.end / length);
				}

				// In/out buttons
				b_set_in.setVisible(true);
				// Clips read "SET IN" and stills "SET FRAME", followed by the position in brackets
				// once it is set.
				b_set_in
						.setText((clip.isClip() ? "SET IN " : "SET FRAME ")
								+ (-1 < clip.start ? ("(" + ASMediaClip.strPos(clip.start,
										timecode_display, fps) + ")") : ""));

				b_goto_in.setVisible(-1 < clip.start);
				b_goto_out.setVisible(clip.isClip() && -1 < clip.end);
				b_set_out.setVisible(clip.isClip());
				b_set_out
						.setText(
								"SET OUT "
										+ (-1 < clip.end ? (
										"(" + ASMediaClip.strPos(clip.end, timecode_display, fps)
												+ ")") : ""));

				// Quality controls
				cb_high_quality.setEnabled(!cb_high_quality.isSelected() || cb_medium_quality.isSelected());
				cb_high_preset.setVisible(cb_high_quality.isSelected());
				cb_medium_quality.setEnabled(!cb_medium_quality.isSelected() || cb_high_quality.isSelected());
				cb_medium_preset.setVisible(cb_medium_quality.isSelected());

			} else {
				s_seek.setIn(-1);
				s_seek.setOut(-1);
				b_set_in.setVisible(false);
				b_goto_in.setVisible(false);
				b_goto_out.setVisible(false);
				b_set_out.setVisible(false);
			}
			b_cancel_edit.setVisible(clip != null);
			// Update output panel
			p_output.updateProcessorOutputPanel();
		} else if (p_clip_data != null) {
			p_clip_data.removeAll();
		}
		if (p_select != null) {
			p_select.setVisible(mode == MODE_EXTRACT);
			p_clip_data.setVisible(mode == MODE_EXTRACT);
			p_extract.setVisible(mode == MODE_EXTRACT);
			// The title is plural only for more than one item, e.g. "Clips for extraction:" with
			// two.
			l_extract_title.setText("Clip" + (1 < clip_list.count() ? "s" : "") + " for extraction:");
		}
	}

}
