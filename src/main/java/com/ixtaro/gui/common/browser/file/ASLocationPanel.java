/*
 * Renders one entry in a file browser's list of locations (folder, disk, recent, volume, shared
 * folder, collection or home) and turns mouse input on it into browser actions. The constructor
 * lays out a title cover, a title label, a metrics panel and a description panel on a
 * GridBagLayout, then calls updateLocationPanel with the optional share JSON. updateLocationPanel
 * is the single place that recomputes title, icon, fonts, colors, visibility and the background
 * color; mouse enter and exit flip the hover flag and call it again. A press selects the location
 * through the browser's setPath, and a popup trigger opens a context menu whose actions call back
 * into the browser to create, edit, deactivate or delete shares and reload the list.
 * paintComponent fills the background color computed by the last update.
 */
package com.ixtaro.gui.common.browser.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.share.ASModifyShareDialog;
import com.ixtaro.gui.title.ASTitleCoverLabel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

import org.json.simple.JSONObject;

public class ASLocationPanel extends ASPanel implements MouseListener,
		ActionListener {

	private static final long serialVersionUID = -1780300329507300634L;

	/**
	 * Regular file system folder
	 */
	public static final int TYPE_FOLDER = 0;

	/**
	 * File system disk drive.
	 */
	public static final int TYPE_DISK = 1;

	/**
	 * Recent location.
	 */
	public static final int TYPE_RECENT = 2;

	/**
	 * Volume drive.
	 */
	public static final int TYPE_VOLUME = 3;

	/**
	 * Shared directory.
	 */
	public static final int TYPE_SHARED_FOLDER = 4;

	/**
	 * Collection
	 */
	public static final int TYPE_COLLECTION = 5;

	/**
	 * Home directory, i.e user home.
	 */
	public static final int TYPE_HOME = 6;

	/**
	 * Reference to browser panel
	 */
	ASFileBrowserPanel bp;

	/**
	 * Internal id (share id)
	 */
	String id;

	/**
	 * The location type
	 */
	int type;

	/**
	 * The share status
	 */
	String status;

	/**
	 * Whether share is default share (user's default)
	 */
	boolean is_default;

	/**
	 * Location path/destination.
	 */
	public ASFile path;

	/**
	 * Location name.
	 */
	String name;

	/**
	 * Location description.
	 */
	String description;

	String readable_path;

	String writeable_path;
	/**
	 * Cover image title.
	 */
	ASTitleCoverLabel l_title_cover;

	/**
	 * Location title.
	 */
	ASLabel l_title;

	/**
	 * Location description.
	 */
	ASLabel l_description;

	/**
	 * Panel holding the small metric labels and the writeable indicator.
	 */
	ASPanel p_file_metrics;

	/**
	 * Panel which may contain share description, if available.
	 */
	ASPanel p_description;

	/**
	 * The share count, number of shares on share within hierarchy.
	 */
	ASLabel l_share_count;

	/**
	 * The user count, number of unique users with access on share within
	 * hierarchy.
	 */
	ASLabel l_user_count;

	/**
	 * The shared directory count, i.e number of shared directories on share
	 * with users (share or home).
	 */
	ASLabel l_shared_directories_count;

	/**
	 * The writeable indicator.
	 */
	ASLabel l_writeable;

	/**
	 * Background color chosen by updateLocationPanel and drawn by paintComponent; the
	 * constructor's closing update call sets it before the first paint.
	 */
	Color color_bg;

	/**
	 * Set by mouseEntered and cleared by mouseExited; together with selected it drives the font,
	 * border and background in updateLocationPanel.
	 */
	boolean hovered;
	boolean selected;

	/**
	 * Built from share JSON in updateLocationPanel and null for panels created without share data,
	 * which is why the popup header and the Deactivate entry check it for null.
	 */
	ASShare share;

	/**
	 * When true, the next mousePressed skips selection; every press resets it to false, so it
	 * mutes exactly one press.
	 */
	boolean _mute_events;

	/**
	 * When true, updateLocationPanel keeps both the metrics panel and the description panel
	 * hidden.
	 */
	public boolean recent;

	public boolean synced;

	public ASLocationPanel(ASFileBrowserPanel bp, int type, ASFile path,
			String name, String tooltip) {
		// Passes no share data and recent false, so the id becomes a random UUID and no share
		// object is built.
		this(bp, type, path, name, tooltip, null, false);
	}

	public ASLocationPanel(ASFileBrowserPanel bp, int type, ASFile path,
			String name, String tooltip, JSONObject share_data, boolean recent) {
		super(new GridBagLayout());
		if (ASCommon.isDEBUG())
			ASCommon.debug(new StringBuilder("ASLocationPanel(").append(bp)
					.append(",").append(type).append(",").append(path)
					.append(",").append(name).append(",").append(tooltip)
					.append(",").append(share_data).append(")").toString());
		this.bp = bp;
		this._mute_events = false;
		// Every panel gets an id: the share's "id" when share data is given, otherwise a fresh
		// random UUID.
		this.id = share_data != null ? ASUtil.jsonGetString(share_data, "id")
				: UUID.randomUUID().toString();
		this.type = type;
		this.path = path;
		this.name = name;
		// On a new instance status is always null here, so it starts as "enabled";
		// updateLocationPanel calls methods on status and needs it non-null, and share data later
		// replaces it.
		if (status == null)
			status = "enabled";
		this.is_default = ASUtil.jsonGetBool(share_data, "default");
		this.description = null;
		this.recent = recent;
		selected = false;
		hovered = false;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weighty = 100.0;
		setOpaque(false);
		addMouseListener(this);
		// Padding grows only for paths whose locality is not 1: 4 in general, 6 for volumes. The
		// title cover's insets were built before this with padding 0, so the cover never gets it.
		int padding = 0;

		c.insets = new Insets(padding, 9, padding, padding);
		if (path.locality != 1) {
			padding += 4;
			if (type == TYPE_VOLUME) {
				// Extra padding for volumes
				padding += 2;
			}
		}
		// path is dereferenced above, so it must be non-null.
		add(l_title_cover = new ASTitleCoverLabel(bp.bi.getWindow(bp), null,
				false, false, null, true, 28.0F, 20.0F), c);

		c.weightx = 100.0;

		// Left inset of the title, e.g. a non-local volume while the browser has a title gives 5 +
		// 0 = 5, a non-local volume without a title gives 5 + 6 = 11, a non-local folder gives 5 +
		// 4 = 9 and a local one gives 5.
		c.insets = new Insets(padding, 5
				+ (bp.getTitle() != null ? (type == TYPE_VOLUME ? 0 : padding)
						: padding), padding, 1);
		add(l_title = new ASLabel(""), c);
		ASGUI.setComponentFont(l_title, ASGUI.getFontName(2),
				-1, is_default ? 2 : 1);

		// Add container for metrics.
		c.weightx = 1.0;
		// REMAINDER ends the first row after the metrics panel, so the description panel below
		// starts a new row.
		c.gridwidth = GridBagConstraints.REMAINDER;

		add(p_file_metrics = new ASPanel(new FlowLayout(
				FlowLayout.RIGHT, 1, 0)), c);

		// Only non-admins get the writeable indicator, so l_writeable stays null for admins and
		// updateLocationPanel checks for that. The icon is empty by default, a green edit icon
		// with full write, and a disabled edit icon when only a child folder is writable.
		if (!ASCommon.adminRole()) {
			ImageIcon icon_writeable = ASGUI.getMatIcon("empty");
			String tooltip_writeable = "";
			if (path.permissions != null) {
				if (path.permissions.write) {
					icon_writeable = ASGUI.getMatIcon("edit",
							ASGUI.COLOR_SUCCESS);
					tooltip_writeable = (type == TYPE_FOLDER || type == TYPE_DISK) ? "You have write access to directory/disk volume."
							: "You have write(upload) access to entire share.";
				} else if (path.permissions.write_child) {
					icon_writeable = ASGUI.getMatIconDisable("edit");
					tooltip_writeable = "You are have write(upload) access to a subfolder on share.";
				}
			}
			p_file_metrics.add(l_writeable = new ASLabel(icon_writeable));
			l_writeable.setToolTipText(tooltip_writeable);

			JSONObject metrics = ASUtil.jsonGetJSON(share_data, "metrics");
			readable_path = ASUtil.jsonGetString(metrics, "readable_path");
			writeable_path = ASUtil.jsonGetString(metrics, "writeable_path");
		}
		// Count labels exist only for admin or employee roles; updateLocationPanel fills and shows
		// them only when the role is not standard.
		if (ASCommon.adminRole() || ASCommon.employeeRole()) {
			p_file_metrics.add(l_share_count = new ASLabel());
			p_file_metrics.add(l_user_count = new ASLabel());
			p_file_metrics.add(l_shared_directories_count = new ASLabel());
		}

		// Starts hidden; updateLocationPanel decides visibility from recent and the browser's
		// current path.
		p_file_metrics.setVisible(false);

		l_description = new ASLabel("", ASGUI.COLOR_TEXT_DISABLED);
		ASGUI.setComponentFont(l_description,
				ASGUI.getFontName(2), Font.PLAIN,
				-2);
		c.weightx = 100.0;
		// REMAINDER height with a small vertical weight places the description panel as the last
		// row, under the title.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1.0;
		add(p_description = new ASPanel(new FlowLayout(FlowLayout.RIGHT, 1,
				0)), c);
		p_description.add(l_description);
		p_description.setVisible(false);
		setToolTipText(tooltip);
		// Must run last, because it reads and changes every label and panel created above.
		updateLocationPanel(share_data);
	}

	public String getLocationPanelName() {
		return name;
	}

	public ASShare getShare() {
		return this.share;
	}

	/**
	 * Builds the context menu fresh on each call. The header is the capitalized share type plus
	 * the name, and Refresh is always present. Share management entries appear only for non-local
	 * browsers that enable share management, and each entry is enabled by its matching permission
	 * flag.
	 */
	public void showPopupMenu(MouseEvent me) {
		ASPopupMenu pop = new ASPopupMenu();
		ASGUI.createPopupHeader(pop, new StringBuilder(String.valueOf(ASUtil.UCFC(share != null ? share.type : "")))
				.append(" ").append(name).toString());

		ASMenuItem mi_reload = new ASMenuItem("Refresh",
				ASGUI.getMatIcon("sync"));
		mi_reload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				bp.reloadLocations(true, false);
			}
		});
		pop.add(mi_reload);
		pop.add(new ASSeparator());
		// Share management entries
		if (!bp.isLocal() && bp.bi.enableShareManagment(bp)) {
			if (path != null && path.permissions != null
					&& (path.permissions.share_create
							|| path.permissions.share_edit || path.permissions.share_delete)) {
				// New is offered for volumes only to admins, and always for shared folders,
				// collections and homes; the else branch in the listener therefore only handles
				// TYPE_HOME and maps it to a home share.
				if ((type == TYPE_VOLUME && ASCommon.adminRole())
						|| type == TYPE_SHARED_FOLDER || type == TYPE_COLLECTION
						|| type == TYPE_HOME) {
					ASMenuItem mi_create = new ASMenuItem("New",
							ASGUI.getMatIcon("add"));
					mi_create.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (type == TYPE_VOLUME) {
								bp.createShare(ASShare.TYPE_VOLUME);
							} else if (type == TYPE_COLLECTION) {
								bp.createShare(ASShare.TYPE_COLLECTION);
							} else if (type == TYPE_SHARED_FOLDER) {
								bp.createShare(ASShare.TYPE_FOLDER);
							} else {
								bp.createShare(ASShare.TYPE_HOME);
							}
						}
					});
					mi_create.setEnabled(path.permissions.share_create);
					pop.add(mi_create);
					pop.add(new ASSeparator());
				}
				// After the dialog is constructed, a non-null static result counts as a saved
				// change and triggers a reload of both the current listing and the location list.
				if (type != TYPE_VOLUME) {
					ASMenuItem mi_edit = new ASMenuItem("Edit",
							ASGUI.getMatIcon("edit"));
					mi_edit.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Open popup window for share inspection/editing
							new ASModifyShareDialog(ASWindow.getWindow(), share);
							if (ASModifyShareDialog.getResult() != null) {
								bp.reload();
								bp.reloadLocations(true, true);
							}
						}
					});
					mi_edit.setEnabled(path.permissions.share_edit);
					pop.add(mi_edit);
				}
				// Deactivation requires a share object that is not a volume.
				if (share != null && !share.isVolume()) {
					ASMenuItem mi_deactivate = new ASMenuItem("Deactivate",
							ASGUI.getMatIcon("clear"));
					mi_deactivate.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (ASModifyShareDialog.deactivate(
									ASWindow.getWindow(), share)) {
								bp.reloadLocations(true, true);
							}
						}
					});
					mi_deactivate
							.setEnabled(path.permissions.share_delete);
					pop.add(mi_deactivate);
				}

				// Delete is shown whenever any share permission is present, but it is only enabled
				// with share_delete.
				ASMenuItem mi_delete = new ASMenuItem("Delete",
						ASGUI.getMatIcon("delete"));
				mi_delete.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (ASModifyShareDialog.delete(ASWindow.getWindow(),
								share)) {
							bp.reloadLocations(true, true);
						}
					}
				});
				mi_delete.setEnabled(path.permissions.share_delete);
				pop.add(mi_delete);
			}
			bp.deployShareTypeFilterPopupMenuItems(pop);
			// Include disabled shares
			ASMenuItem mi_include_disabled = new ASMenuItem(new StringBuilder(bp.show_disabled_shares ? "Hide":"Show")
			.append(" disabled shares").toString(), ASGUI.getMatIcon("remove_circle"));
			mi_include_disabled.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					bp.show_disabled_shares = !bp.show_disabled_shares;
					bp.reloadLocations(true, false);
				}
			});
			pop.add(mi_include_disabled);
		}
		pop.show(me.getComponent(), me.getX(), me.getY());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		// Popup triggers are checked in clicked, pressed and released because platforms differ on
		// which mouse event reports the trigger.
		if (me.isPopupTrigger()) {
			showPopupMenu(me);
			return;
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		hovered = true;
		updateLocationPanel(null);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		hovered = false;
		updateLocationPanel(null);
	}

	@Override
	public void mousePressed(MouseEvent me) {
		if (me.isPopupTrigger()) {
			showPopupMenu(me);
		} else if (!_mute_events) {
			// Got selection of share
			ASFile path_effective = path;
			// A volume navigates to the file of the browser's current title, when one exists,
			// instead of its own path.
			if (this.type == ASLocationPanel.TYPE_VOLUME
					&& bp.getTitle() != null) {
				path_effective = bp.getTitle().getFile();
			}
			bp.setPath(this, path_effective, false, true);
		}
		_mute_events = false;
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		if (me.isPopupTrigger()) {
			showPopupMenu(me);
			return;
		}
	}

	/**
	 * Update/reconfigure tree node (folder etc) colors etc. If share data is
	 * supplied, collect and visualize information.
	 * 
	 * @param share_data
	 *            optional share json payload to use for gui updates
	 */
	public void updateLocationPanel(JSONObject share_data) {

		// By default a volume shows the current title's path when the browser has a title, and any
		// other type shows its name.
		String title = type == TYPE_VOLUME && bp.getTitle() != null ? bp
				.getTitle().path : name;
		/*
		 * When rendering share location
		 */
		if (share_data != null) {
			// Share data replaces share, status and name, and the title becomes the share name,
			// overriding the volume title above.
			share = new ASShare(share_data);
			status = share.status;
			name = share.name;
			title = name;

			/*
			 * Share metrics, only collected when rendering share locations
			 */
			if (!ASCommon.standardRole()) {
				JSONObject metrics = ASUtil.jsonGetJSON(share_data, "metrics");
				// -1 marks a missing metric; only positive counts show a label, so a count of 0
				// hides it just as a missing one does.
				int share_count = -1;
				int user_count = -1;
				int shared_directories_count = -1;

				if (metrics != null) {
					if (metrics.containsKey("s_c")) {
						share_count = ASUtil.jsonGetInt(metrics, "s_c");
					}
					if (metrics.containsKey("u_c")) {
						user_count = ASUtil.jsonGetInt(metrics, "u_c");
					}
					if (metrics.containsKey("s_d_c")) {
						shared_directories_count = ASUtil.jsonGetInt(metrics,
								"s_d_c");
					}
				}

				if (share_count > 0) {
					l_share_count.setIcon(ASGUI.getMatIcon("share"));
					l_share_count.setOverlayText(new StringBuilder(String.valueOf(share_count)).toString());
					l_share_count.setToolTipText(new StringBuilder("There are ")
							.append(share_count)
							.append(" shared folder(s)/home(s) beneath volume.").toString());
					l_share_count.setVisible(true);
				} else {
					l_share_count.setVisible(false);
				}

				if (user_count > 0) {
					l_user_count.setIcon(ASGUI.getMatIcon("person"));
					l_user_count.setOverlayText(new StringBuilder(
							String.valueOf(user_count)).toString());
					l_user_count.setVisible(true);
					l_user_count.setToolTipText(new StringBuilder(String.valueOf(user_count))
							.append(" user(s) in total have access to folder and/or subfolders.")
							.toString());
				} else {
					l_user_count.setVisible(false);
				}

				if (shared_directories_count > 0) {
					l_shared_directories_count.setIcon(ASGUI
							.getMatIcon("folder"));
					l_shared_directories_count.setOverlayText(new StringBuilder(
							String.valueOf(shared_directories_count)).toString());
					l_shared_directories_count.setVisible(true);
					l_shared_directories_count
							.setToolTipText(new StringBuilder(String.valueOf(shared_directories_count))
									.append(" directories are shared with users beneath share and its sub shares")
									.toString());
				} else {
					l_shared_directories_count.setVisible(false);
				}
			}

			// Non-home shares describe themselves with their "path" when it is present and the
			// role is not standard or the workspace enables showing share paths. A home share gets
			// its code as description and the title "Home share" only when its code matches the
			// current user's code.
			if (!share.type.equalsIgnoreCase(ASShare.TYPE_HOME)) {
				if (share_data.containsKey("path")
						&& (!ASCommon.standardRole() || ASCommon.getWorkspace()
								.uiJobCreateShowSharePath())) {
					this.description = ASUtil.jsonGetString(share_data, "path");
				}
			} else {
				// Own home share, show code as description
				if (share.code
						.equalsIgnoreCase(ASCommon.getUserCode())) {
					this.description = ASUtil.jsonGetString(share_data, "code");
					title = "Home share";
				}
			}
			// An empty description is turned into null so the description label is hidden rather
			// than shown blank.
			if (this.description != null && this.description.length() == 0)
				this.description = null;
		}
		String iconname = null;
		Color color = null;
		// Volumes get no icon while the browser has a title, so setIcon is skipped and the label's
		// icon is left unchanged.
		if (this.type == ASLocationPanel.TYPE_DISK) {
			iconname = "harddisk";
		} else if (this.type == ASLocationPanel.TYPE_VOLUME) {
			if (bp.getTitle() == null) {
				iconname = "database";
			}
		} else if (this.type == ASLocationPanel.TYPE_SHARED_FOLDER) {
			iconname = "shared_folder";
		} else if (this.type == ASLocationPanel.TYPE_COLLECTION) {
			iconname = "share";
		} else if (this.type == ASLocationPanel.TYPE_HOME) {
			iconname = "home_folder";
		} else {
			// This must be regular folder, use default behaviour
			iconname = "folder";
		}
		// color is always null at this point, so the folder color depends only on whether the
		// browser is local.
		if (color == null) {
			color = bp.isLocal() ? ASGUI.COLOR_FOLDER
					: ASGUI.COLOR_FOLDER_IXTARO;
		}

		l_title_cover.setVisible(type == TYPE_VOLUME && bp.getTitle() != null);
		if (type == TYPE_VOLUME && bp.getTitle() != null) {
			l_title_cover.setTitle(bp.getTitle());
		}
		l_title.setText(title);
		if (iconname != null) {
			l_title.setIcon(ASGUI.getMatIcon(iconname, color));
		}
		l_title
				.setForeground(!status.equalsIgnoreCase(ASShare.STATUS_DISABLED) ? ASGUI.COLOR_TEXT
						: ASGUI.COLOR_DISABLED);
		if (selected) {
			ASGUI.setComponentFont(l_title, null, Font.BOLD, 0);
			this.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
					ASGUI.COLOR_SELECTED_BORDER_HIGHLIGHTED));
		} else {
			ASGUI.setComponentFont(l_title, null, Font.PLAIN, 0);
			this.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
					ASGUI.COLOR_BACKGROUND_SHADED));
		}

		// Determine background color from hover, status and selection

		if (hovered) {
			color_bg = ASGUI.COLOR_BACKGROUND_HOVERED;
		} else if (status.indexOf(ASShare.STATUS_OFFLINE) != -1) {
			color_bg = ASGUI.COLOR_ERROR_BG;
		} else if (status.indexOf("disabled") != -1) {
			color_bg = ASGUI.COLOR_PAUSED_BG;
		} else if (selected) {
			color_bg = ASGUI.COLOR_SELECTED;
		} else {
			color_bg = ASGUI.COLOR_BACKGROUND_SHADED_SUBTLE;
		}

		// Both the indicator and the metrics show only while the browser has no current path.
		if (l_writeable != null) {
			// Hide if currently browsing leaf of share
			l_writeable.setVisible(bp.getPath() == null);
		}
		if (p_file_metrics != null) {
			// Hide if currently browsing leaf of share
			p_file_metrics.setVisible(!recent && bp.getPath() == null);
		}

		// Title color priority is hovered, then selected, then normal text.
		l_title
				.setForeground(hovered ? ASGUI.COLOR_TEXT_HOVERED : selected ? ASGUI.COLOR_TEXT_ACTIVE
						: ASGUI.COLOR_TEXT);

		if (l_description != null) {
			// Show share description label unless currently browsing
			// leaf of share
			l_description.setVisible(bp.getPath() == null);
		}
		// The label's final visibility follows whether a description exists.
		if (this.description != null) {
			l_description.setText(this.description);
			l_description.setVisible(true);
		} else {
			l_description.setVisible(false);
		}

		// The description panel shows only while the browser has no selected location panel and
		// this is not a recent entry.
		boolean full_view = bp.getSelectedLocationPanel() == null && !recent;
		p_description.setVisible(full_view);

		// Invalidate so visibility and text changes trigger a new layout, and repaint so the new
		// background is drawn.
		this.invalidate();
		this.repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		// The panel is non-opaque, so the superclass does not paint over this fill. The fill comes
		// first so child components draw on top of it.
		if (color_bg != null) {
			g.setColor(color_bg);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		super.paintComponent(g);
	}

}
