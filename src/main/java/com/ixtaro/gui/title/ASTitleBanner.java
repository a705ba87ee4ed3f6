/*
 * Draws a fixed-height header strip for one title: a banner image scaled to cover the whole panel
 * under a dark gradient, a cover label, the title's details with action buttons, and a media area
 * for one file's name, size, status and tags. setTitle rebuilds every child and loads the banner
 * from the title's proxy slot 0 "ban". setMedia fills the media labels and does nothing until
 * setTitle has built them. When the panel is editable, paintComponent draws edit and clear squares
 * in the top-right corner, and a mouse listener turns presses on them into choosing or removing
 * the banner. After the banner is stored or deleted, the listener runs the on_edit callback.
 * Button clicks go through actionPerformed to the vault panel or open an IMDB page.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.list.media.ASMediaListRowWidget;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ASTitleBanner extends ASPanel implements ActionListener {
	private static final long serialVersionUID = -7710330621265413646L;

	/**
	 * Side in pixels of each modify square; the mouse hit test and paintComponent both use it, so
	 * the clickable spots roughly match the drawn squares.
	 */
	private static final int MODIFY_BUTTON_SIZE = 25;

	/**
	 * Receives the edit and side-panel requests from the title buttons.
	 */
	ASVaultPanel vault;

	Window parent;
	boolean editable;

	/**
	 * Optional callback run after the banner proxy is stored or deleted; may be null.
	 */
	Runnable on_edit;

	ASTitleCoverLabel cover;

	ASButton b_open_imdb;
	ASButton b_info;
	ASButton b_edit;

	ASPanel p_media;

	/**
	 * Banner painted behind everything; null makes paintComponent fall back to the default banner
	 * and leaves only the edit square drawn and clickable.
	 */
	ImageIcon i_banner;

	ASTitle title;
	/**
	 * Last file chosen as banner, already converted to JPEG if it was a PNG; cleared on removal
	 * but not reset by setTitle.
	 */
	File f_banner;

	/**
	 * Created by createMediaPanel, so they stay null until the first setTitle call.
	 */
	ASLabel l_media_name, l_media_icon, l_media_size, l_media_status;
	ASPanel p_meta;

	public ASTitleBanner(Window parent, ASVaultPanel mbp, boolean editable, Runnable on_edit) {
		super(new GridBagLayout());

		this.vault = mbp;
		this.editable = editable;
		this.parent = parent;

		this.on_edit = on_edit;

		// Height is fixed at 150 pixels; the width is the preferred width at construction, before
		// any children exist.
		ASGUI.setComponentDimensions(this, getPreferredSize().width, 150);

		// The listener is only added if the panel is editable at construction; a later setEditable
		// call neither adds nor removes it.
		if (editable) {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					int x = evt.getX();
					int y = evt.getY();

					// Only presses inside the top 25-pixel strip count; for example y=30 returns
					// at once.
					if (ASTitleBanner.MODIFY_BUTTON_SIZE < y) {
						return;
					}
					boolean edit_banner = false;
					boolean remove_banner = false;

					// Without a banner only the rightmost 25 pixels edit; with one, those pixels
					// remove and the 25 to their left edit. For width 800: x=790 (>775) removes,
					// x=760 (>750) edits, x=700 does nothing.
					if (i_banner == null) {
						edit_banner = (ASTitleBanner.this.getWidth() - ASTitleBanner.MODIFY_BUTTON_SIZE < x);
					} else {
						if (ASTitleBanner.this.getWidth() - ASTitleBanner.MODIFY_BUTTON_SIZE < x) {
							remove_banner = true;
						} else if (ASTitleBanner.this.getWidth() - ASTitleBanner.MODIFY_BUTTON_SIZE * 2 < x) {
							edit_banner = true;
						}
					}

					if (edit_banner) {
						ASFileChooserDialog fc = new ASFileChooserDialog(parent);
						fc.setDialogTitle("Choose banner cover image - JPEG/PNG - ideal aspect ratio 9:1 ");
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setMultiSelectionEnabled(false);

						fc.setApproveButtonText("Choose");

						int returnVal = fc.showOpenDialog();
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							// What's chosen?
							ASTitleBanner.this.f_banner = fc.getSelectedFile();
							// .jpg and .jpeg are used as they are (case-insensitive), PNG files
							// are converted, and any other type is rejected with a message.
							if (!ASTitleBanner.this.f_banner.getName().toLowerCase().endsWith(".jpg")
									&& !ASTitleBanner.this.f_banner.getName().toLowerCase().endsWith(".jpeg")) {
								// PNG? Convert for JPEG proxy and use as banner
								// image
								if (ASTitleBanner.this.f_banner.getName().toLowerCase().endsWith(".png")) {
									ASTitleBanner.this.f_banner = ASUtil.pngToJpeg(ASTitleBanner.this.f_banner);
									// A failed conversion ends the handler silently and leaves
									// f_banner null.
									if (ASTitleBanner.this.f_banner == null) {
										return;
									}
								} else {
									// Wrong format
									ASOptionPane.showMessageDialog(parent, "Please select a JPEG or PNG image file.",
											"Invalid file type", JOptionPane.ERROR_MESSAGE);
									return;
								}
							}
							// The new image is shown at once, even when no title is set; the proxy
							// is stored only when a title exists.
							ImageIcon icon = new ImageIcon(ASTitleBanner.this.f_banner.getAbsolutePath());
							ASTitleBanner.this.i_banner = icon;
							ASTitleBanner.this.invalidate();
							ASTitleBanner.this.repaint();
							if (ASTitleBanner.this.title != null) {
								try {
									// Slot 0 with key "ban" is the one setTitle reads back.
									// Failures are only logged, so the banner stays on screen even
									// if storing it failed.
									ASTitleBanner.this.title.createProxy(0, "ban", null, ASTitleBanner.this.f_banner);
									if (on_edit != null) {
										on_edit.run();
									}
								} catch (Exception e1) {
									ASCommon.warning(e1);
								}
							}
						}
					} else if (remove_banner) {
						// Both fields are cleared before the proxy is deleted, so the repaint
						// shows the default banner even if deleteProxy throws.
						ASTitleBanner.this.f_banner = null;
						ASTitleBanner.this.i_banner = null;
						if (ASTitleBanner.this.title != null) {
							try {
								ASTitleBanner.this.title.deleteProxy(0, "ban");
								if (on_edit != null) {
									on_edit.run();
								}
							} catch (Exception e1) {
								ASCommon.warning(e1);
							}
						}
						ASTitleBanner.this.invalidate();
						ASTitleBanner.this.repaint();
					}
				}
			});
		}

		setBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 1, ASGUI.COLOR_BACKGROUND_SHADED_DARK));
	}

	/**
	 * Only changes the flag read by later paints and later setTitle rebuilds.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public ASTitleCoverLabel getCover() {
		return cover;
	}

	public File getBannerFile() {
		return f_banner;
	}

	private ASLabel createLabel(String text) {
		ASLabel l = new ASLabel(text, Color.WHITE);
		ASGUI.setComponentFont(l, null, Font.PLAIN, -2);
		return l;
	}

	/**
	 * Hands the current title to the vault panel for editing.
	 */
	private void edit() {
		vault.editTitle(title);
	}

	/**
	 * Builds two rows of three labels (year, country, type and genre; then run time, rating,
	 * release date) whose 20/30/50 weights keep the columns aligned, with a read-only wrapped
	 * summary below. Needs a non-null title.
	 */
	private ASPanel createTitleInfoLeftPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.insets = new Insets(1, 1, 1, 1);

		ASPanel p_info = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.weightx = 20;
		p_info.add(this.createLabel("" + title.year), c2);

		c2.weightx = 30;
		p_info.add(this.createLabel(title.country), c2);

		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 50;
		p_info.add(this.createLabel("" + title.strType() + " | " + title.genre), c2);

		// Resetting gridwidth starts the second row, and gridheight REMAINDER makes it the last
		// row of p_info.
		c2.gridwidth = 1;
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weightx = 20;
		p_info.add(this.createLabel(title.run_time), c2);

		c2.weightx = 30;
		// Local titles show an empty rating cell.
		p_info.add(this.createLabel(title.local ? ""
				: "Rating: " + title.rating), c2);

		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 50;
		p_info.add(this
				.createLabel(title.releaseDate != null
						? "Release: " + new SimpleDateFormat("yy-MM-dd").format(title.releaseDate)
						: ""),
				c2);

		p.add(p_info, c);

		c.insets = new Insets(1, 1, 1, 1);
		// The summary takes the remaining height; it is not focusable, so keyboard focus skips it.
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		ASTextArea ta;
		p.add(ta = new ASTextArea(title.long_summary), c);
		ta.setEditable(false);
		ta.setFocusable(false);
		ta.setRows(5);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ASGUI.setComponentFont(ta, null, Font.ITALIC, -1);
		ta.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
		ta.setOpaque(false);
		ASGUI.setComponentDimensions(ta, 400, 25);

		return p;
	}

	private ASPanel createTitleInfoRightPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = new Insets(1, 10, 10, 10);
		p.add(this.createLabel(title.directors), c);
		c.insets = new Insets(1, 10, 1, 10);
		for (String actor : title.actors.split("\n")) {
			p.add(this.createLabel(actor), c);
		}
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Puts the title name, in a bold enlarged font, beside the buttons panel, and the left info
	 * panel below it filling the rest of the space.
	 */
	private ASPanel createTitleInfoPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 1, 1, 1);

		ASPanel p_name = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridheight = GridBagConstraints.REMAINDER;
		c2.weightx = 100;
		ASLabel l;
		p_name.add(l = createLabel(title.name),
				c2);
		ASGUI.setComponentFont(l, ASGUI.getFontName(2), Font.BOLD, 5);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		// Weight 100 for the name against 1 for the buttons gives the name almost all spare width
		// and pushes the buttons to the right.
		c2.weightx = 1;
		p_name.add(this.createButtonsPanel(), c2);

		p.add(p_name, c);

		c.weightx = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p.add(this.createTitleInfoLeftPanel(), c);

		return p;
	}

	/**
	 * Places an 87x120 cover label on the left across all rows. The info panel fills the right
	 * side only for a non-null title when not editable; otherwise an empty label stands there. In
	 * that case createButtonsPanel never runs and the button fields stay null.
	 */
	private ASPanel createTitlePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.insets = new Insets(10, 10, 10, 10);
		c.gridheight = GridBagConstraints.REMAINDER;
		// The cover is recreated on every setTitle, so getCover and setCoverImage act on the
		// latest one; before the first setTitle it is null.
		cover = new ASTitleCoverLabel(parent, title, editable, true, on_edit, false, 87, 120);
		p.add(cover, c);

		c.insets = new Insets(1, 10, 1, 10);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		if (title == null || editable) {
			p.add(new ASLabel(""), c);
		} else {
			p.add(this.createTitleInfoPanel(), c);
		}

		return p;
	}

	/**
	 * The IMDB button is hidden for null or local titles, and the info and edit buttons are hidden
	 * when editable. All three report to actionPerformed.
	 */
	private ASPanel createButtonsPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;

		c.insets = new Insets(10, 10, 10, 10);
		c.weightx = 40;
		p.add(b_open_imdb = new ASButton("IMDB", ASGUI.getMatIcon("open_in_new")), c);
		b_open_imdb.setTransparentBackground(true);
		b_open_imdb.setMargin(new Insets(0, 0, 0, 0));
		ASGUI.setComponentFont(b_open_imdb, null, Font.PLAIN, -2);
		b_open_imdb.addActionListener(this);
		b_open_imdb.setToolTipText(title != null ? title.imdb : "");
		b_open_imdb.setVisible(title != null && !title.local);

		c.insets = new Insets(10, 10, 10, 1);
		p.add(b_info = new ASButton("", ASGUI.getMatIcon("info")), c);
		b_info.setTransparentBackground(true);
		ASGUI.setComponentFont(b_info, null, Font.PLAIN, -2);
		b_info.addActionListener(this);
		b_info.setVisible(!editable);
		b_info.setMargin(new Insets(0, 0, 0, 0));

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10, 1, 10, 1);
		p.add(b_edit = new ASButton("", ASGUI.getMatIcon("edit")), c);
		b_edit.setTransparentBackground(true);
		ASGUI.setComponentFont(b_edit, null, Font.PLAIN, -2);
		b_edit.addActionListener(this);
		b_edit.setVisible(!editable);
		b_edit.setMargin(new Insets(0, 0, 0, 0));

		return p;
	}

	/**
	 * The shown text is the tag value's label, falling back to the raw value. Depending on the tag
	 * name, an icon is chosen and some codes are rewritten: under "cat", "src" becomes "Source"
	 * and "mas" becomes "Master"; under "content", "ftr" becomes "Feature" and "trl" becomes
	 * "Trailer"; other values there go through ASUtil.UCFC. For "fps" a suffix is added, so "24"
	 * shows as "24fps". Unmatched names keep the empty icon.
	 */
	private ASLabel createTagLabel(String tagname, ASTagValue tagvalue) {

		Icon icon = ASGUI.getEmptyIcon();
		String suffix = "";

		String value = tagvalue.label;
		if (value == null || value.isEmpty()) {
			value = tagvalue.value;
		}

		if (tagname.equalsIgnoreCase("cat")) {
			icon = ASGUI.getMatIcon("folder_open", ASGUI.COLOR_TEXT_ACTIVE);
			if (value.equalsIgnoreCase("src"))
				value = "Source";
			else if (value.equalsIgnoreCase("mas"))
				value = "Master";
			else
				value = ASUtil.UCFC(value);
		} else if (tagname.equalsIgnoreCase("content")) {
			if (value.equalsIgnoreCase("ftr"))
				value = "Feature";
			else if (value.equalsIgnoreCase("trl"))
				value = "Trailer";
			else
				value = ASUtil.UCFC(value);
		} else if (tagname.equalsIgnoreCase("fps")) {
			suffix = "fps";
		} else if (tagname.equalsIgnoreCase("audio")) {
			icon = ASGUI.getMatIcon("headset", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("language")) {
			icon = ASGUI.getMatIcon("mic_none", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("aspect") || tagname.equalsIgnoreCase("colorspace")) {
		} else if (tagname.equalsIgnoreCase("resolution")) {
			icon = ASGUI.getMatIcon("settings_overscan", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("pkg")) {
			icon = ASGUI.getMatIcon("package_variant", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("standard")) {

		} else if (tagname.equalsIgnoreCase("crypt")) {
			icon = ASGUI.getMatIcon("vpn_key", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("codec")) {
			icon = ASGUI.getMatIcon("play_arrow_cog", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("subtitle")) {
			icon = ASGUI.getMatIcon("subtitles", ASGUI.COLOR_TEXT_ACTIVE);
		} else if (tagname.equalsIgnoreCase("orient") || tagname.equalsIgnoreCase("season")
				|| tagname.equalsIgnoreCase("episode") || tagname.equalsIgnoreCase("version")) {

		} else if (tagname.equalsIgnoreCase("country")) {
			icon = ASGUI.getMatIcon("language", ASGUI.COLOR_TEXT_ACTIVE);
		}

		ASLabel l_tagvalue = new ASLabel("" + value + suffix, icon, ASGUI.COLOR_TEXT_ACTIVE);
		ASGUI.setComponentFont(l_tagvalue, null, -1, -1);
		// The tooltip shows the rewritten value, not the raw one.
		l_tagvalue.setToolTipText("Tag: " + tagname + ", value: " + value);

		return l_tagvalue;
	}

	/**
	 * Clears p_meta first, so a null media leaves it empty. Otherwise it fetches the tags, sorts
	 * them, drops those without a tag or named type, tail or ext, and adds one label per tag in a
	 * single row.
	 */
	private void rebuildMediaMetadataPanel(ASMedia media) {
		p_meta.removeAll();

		if (media == null) {
			return;
		}

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 1, 5, 20);
		c.gridheight = GridBagConstraints.REMAINDER;

		ArrayList<ASTagValue> tags;
		try {
			tags = media.fetchTags();
		} catch (IxtaroTokenExpiredException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			return;
		}

		// Sorts ascending by the tags' order field; values whose tag is missing compare as equal.
		Collections.sort(tags, new Comparator<ASTagValue>() {
			@Override
			public int compare(ASTagValue tv1, ASTagValue tv2) {
				ASTag t1 = tv1.getTag();
				ASTag t2 = tv2.getTag();
				if (t1 != null && t2 != null) {
					return t1.order - t2.order;
				}
				return 0;
			}
		});

		for (final ASTagValue tagvalue : tags) {
			final ASTag tag = tagvalue.getTag();
			// Exclude common tags
			if (tag == null || tag.name.equalsIgnoreCase("type") || tag.name.equalsIgnoreCase("tail") || tag.name.equalsIgnoreCase("ext"))
				continue;

			p_meta.add(this.createTagLabel(tag.name, tagvalue), c);
		}

		// A trailing filler with weightx 100 takes the spare width and keeps the tag labels packed
		// to the left.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p_meta.add(new ASLabel(""), c);
	}

	/**
	 * The first row holds the name, a weighted spacer, then icon, size and status on the right. A
	 * vertical spacer follows, and p_meta is the last row. The labels are kept in fields for
	 * setMedia.
	 */
	private ASPanel createMediaPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.insets = new Insets(20, 20, 10, 20);
		p.add(l_media_name = new ASLabel("", Color.WHITE), c);
		ASGUI.setComponentFont(l_media_name, null, Font.BOLD, 4);
		c.weightx = 100;
		p.add(new ASLabel(""), c);
		c.weightx = 1;
		p.add(l_media_icon = new ASLabel(""), c);

		p.add(l_media_size = new ASLabel("", Color.WHITE), c);
		ASGUI.setComponentFont(l_media_size, null, -1, 4);

		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(l_media_status = new ASLabel("", Color.WHITE), c);
		ASGUI.setComponentFont(l_media_status, null, -1, 2);

		c.weighty = 100;
		p.add(new ASLabel(""), c);

		c.weighty = 10;
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(p_meta = new ASPanel(new GridBagLayout()), c);

		return p;
	}

	/**
	 * Accepts null. It rebuilds all children with fresh, empty media labels, so setMedia has to be
	 * called again afterwards. The banner is reset, then decoded from proxy slot 0 "ban". A decode
	 * failure is only logged and leaves the default banner.
	 */
	public void setTitle(ASTitle title) {
		this.title = title;
		this.i_banner = null;

		this.removeAll();

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		this.add(this.createTitlePanel(), c);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		this.add(p_media = this.createMediaPanel(), c);

		if (title != null) {
			byte[] banner_image_data = title.getProxyRawImageData(0, "ban");
			if (banner_image_data != null) {
				try {
					i_banner = ASGUI.iconFromBytes(banner_image_data);
				} catch (IOException e) {
					ASCommon.warning(e);
				}
			}
		}

		// Mark the layout invalid and repaint with the new banner
		this.invalidate();
		this.repaint();

	}

	public void setCoverImage(ImageIcon image) {
		cover.setCoverImage(image);
	}

	public byte[] setDefaultCoverURL(String url) {
		return cover.setDefaultCoverURL(url);
	}

	/**
	 * Returns early while setTitle has not built the labels yet. Null media clears the texts, the
	 * icons and the metadata panel.
	 */
	public void setMedia(ASMedia media) {
		if (l_media_name == null) {
			return;
		}

		l_media_name.setText(media != null ? media.getFilename() : "");
		l_media_icon
				.setIcon(media != null ? ASMediaListRowWidget.getMediaIcon(media, Color.WHITE, 24, 24) : ASGUI.getEmptyIcon());
		l_media_size.setText(media != null ? ASUtil.strFileSize(media.size) : "");
		l_media_status.setText(media != null ? media.status : "");

		if (media != null) {
			// Status names are checked case-insensitively before the offline flag, so archived
			// media that is also offline gets the archived style.
			if (media.status.equalsIgnoreCase("uploading")) {
				l_media_status.setForeground(ASGUI.COLOR_UPLOAD);
				l_media_status.setIcon(ASGUI.getMatIcon("cloud_upload", ASGUI.COLOR_UPLOAD, 12));
			} else if (media.status.equalsIgnoreCase("transcoding")) {
				l_media_status.setForeground(ASGUI.COLOR_PROCESS);
				l_media_status.setIcon(ASGUI.getSpinnerIcon());
			} else if (media.status.equalsIgnoreCase("archived")) {
				l_media_status.setForeground(ASGUI.COLOR_TEXT_DISABLED);
				l_media_status.setIcon(ASGUI.getMatIcon("move_to_inbox", ASGUI.COLOR_TEXT_DISABLED, 12));
			} else if (media.offline) {
				l_media_status.setForeground(ASGUI.COLOR_ABORTED);
				l_media_status.setIcon(ASGUI.getMatIcon("do_not_disturb_alt", ASGUI.COLOR_ABORTED, 12));
			} else {
				l_media_status.setForeground(Color.WHITE);
				l_media_status.setIcon(ASGUI.getMatIcon("brightness_1", ASGUI.COLOR_SUCCESS, 12));
			}
		} else {
			l_media_status.setIcon(ASGUI.getEmptyIcon());
		}

		this.rebuildMediaMetadataPanel(media);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_open_imdb) {
			ASUtil.openURL("https://www.imdb.com/title/" + title.imdb + "/");
		} else if (e.getSource() == b_info) {
			vault.openInSidepanel(title, null, null);
		} else if (e.getSource() == b_edit) {
			edit();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int width = this.getWidth();
		int height = this.getHeight();

		ImageIcon banner = i_banner;
		if (banner == null) {
			banner = new ImageIcon(ASGUI.getIxtaroImage("default_banner").getImage());
		}

		// Calculate the aspect ratio of the image
		int image_width = banner.getIconWidth();
		int image_height = banner.getIconHeight();

		float aspect_ratio = (float) image_width / (float) image_height;
		float panel_aspect_ratio = (float) this.getWidth() / (float) this.getHeight();

		// Draw the image covering the entire panel
		int x = 0, y = 0;
		if (aspect_ratio > panel_aspect_ratio) {
			// Image is too wide. Scale to panel height and then center
			// xOffset.
			image_height = height;
			image_width = (int) ((float) image_height * aspect_ratio);
			x = -(image_width - this.getWidth()) / 2;
		} else {
			// Panel is too wide. Scale banner image to panel width and then
			// center yOffset.
			image_width = width;
			image_height = (int) ((float) image_width / aspect_ratio);
			y = -(image_height - this.getHeight()) / 2;
		}

		g2d.drawImage(banner.getImage(), x, y, image_width, image_height, null);

		// Draw the translucent gradient overlay
		Color startColor = new Color(0, 0, 0, 128); // Semi-transparent black at
													// top
		Color endColor = new Color(0, 0, 0, 255); // Fully opaque black at
													// bottom
		GradientPaint gradientPaint = new GradientPaint(0, 0, startColor, 0, height, endColor);
		g2d.setPaint(gradientPaint);
		g2d.fillRect(0, 0, width, height);

		// Draw modify buttons
		if (editable) {
			Image image = ASGUI.getMatIcon("edit", Color.BLACK, 120).getImage();

			// With a banner, the edit square shifts one square left to leave room for the clear
			// square at the edge. Each icon is drawn twice: in black 2 pixels down-right as a
			// shadow, then in the button colour.
			x = this.getWidth() - MODIFY_BUTTON_SIZE - 2 - (i_banner != null ? MODIFY_BUTTON_SIZE : 0);
			y = 0;
			g2d.setColor(new Color(0, 0, 0, 128));
			g2d.fillRect(x, y, MODIFY_BUTTON_SIZE + 2, MODIFY_BUTTON_SIZE + 2);
			g2d.drawImage(image, x + 2, y + 2, MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
			image = ASGUI.getMatIcon("edit", ASGUI.COLOR_BUTTON, 120).getImage();
			g2d.drawImage(image, x, y, MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);

			if (i_banner != null) {
				image = ASGUI.getMatIcon("clear", Color.BLACK, 120).getImage();
				x += MODIFY_BUTTON_SIZE + 1;
				g2d.setColor(new Color(0, 0, 0, 128));
				g2d.fillRect(x, y, MODIFY_BUTTON_SIZE + 2, MODIFY_BUTTON_SIZE + 2);
				g2d.drawImage(image, x + 2, y + 2, MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
				image = ASGUI.getMatIcon("clear", ASGUI.COLOR_BUTTON, 120).getImage();
				g2d.drawImage(image, x, y, MODIFY_BUTTON_SIZE, MODIFY_BUTTON_SIZE, null);
			}
		}

		super.paintComponent(g);
	}
}
