package com.ixtaro.gui.common.browser.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASPermissions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASBrowseFilters;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBoxMenuItem;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASMenu;
import com.ixtaro.gui.common.ASMenuItem;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASSeparator;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.common.widget.ASWidgetContextListener;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.list.file.ASFileListWidget;
import com.ixtaro.gui.share.ASModifyShareDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.iharder.dnd.FileDrop;

import org.json.simple.JSONObject;

/**
 * Browser of local disks or workspace shares (volumes, shared folders, collections, homes), or of one title's
 * folder. Locations are listed to the left, the current folder in the middle and sharing info to the right.
 */
public class ASFileBrowserPanel extends ASPanel implements ActionListener, ASWidgetSelectionListener,
		ASWidgetContextListener {

	private static final long serialVersionUID = -3620958116473093175L;

	public static String PROP_SHOW_ADDRESS = "show-address";
	public static String PROP_SHOW_SHARED = "show-shared";

	private static final int LOCATIONS_WIDTH = 250;
	private static final int SHARING_WIDTH = 300;

	public ASFileBrowserInterface bi;
	public boolean show_disabled_shares;

	private HashMap<String, Boolean> properties;
	private boolean created;
	private ASTitle title;
	private ASFile title_root;
	private ASFile path;
	private ASLocationPanel lp_selected;
	private ArrayList<ASLocationPanel> locations;
	// Share types shown: volume, folder, collection, home
	private boolean[] share_types;
	private boolean sharing_hidden;
	private Runnable delayed_context_menu_renderer;
	private int load_sequence;
	private int locations_sequence;
	private Date date_next_refresh;

	private ASPanel p_address;
	private ASLabel l_address;
	private ASButton b_up, b_bookmarks, b_reload;
	private ASPanel p_locations;
	private ASFileListWidget fl;
	private ASAccessInfoPanel p_access;
	private ASScrollPane sp_access;
	private ASSplitPane sp_main, sp_sharing;

	public ASFileBrowserPanel(ASFileBrowserInterface bi) {
		super(new GridBagLayout());
		this.bi = bi;
		this.properties = new HashMap<String, Boolean>();
		this.locations = new ArrayList<ASLocationPanel>();
		ASBrowseFilters filters = bi.getFilters(this);
		if (filters == null)
			filters = new ASBrowseFilters();
		this.show_disabled_shares = filters.show_disabled_shares;
		this.share_types = new boolean[] { filters.share_type_volume, filters.share_type_folder,
				filters.share_type_collection, filters.share_type_home };
	}

	public void setProperty(String key, boolean value) {
		properties.put(key, value);
	}

	private boolean getProperty(String key) {
		return !properties.containsKey(key) || properties.get(key);
	}

	public boolean isCreated() {
		return created;
	}

	public boolean isLocal() {
		return bi.getBrowseLocation(this) == 0;
	}

	public ASTitle getTitle() {
		return title;
	}

	public ASFile getPath() {
		return path;
	}

	public ASLocationPanel getSelectedLocationPanel() {
		return lp_selected;
	}

	public ASFileListWidget getFileListWidget() {
		return fl;
	}

	public boolean collectionSelected() {
		if (lp_selected != null)
			return lp_selected.type == ASLocationPanel.TYPE_COLLECTION;
		return path != null && ASShare.TYPE_COLLECTION.equalsIgnoreCase(path.share_type);
	}

	public boolean volumeSelected() {
		return lp_selected != null && lp_selected.type == ASLocationPanel.TYPE_VOLUME;
	}

	public void createBrowserPanel(ASTitle title) {
		this.title = title;
		this.title_root = title != null ? title.getFile() : null;
		createBrowserPanel();
		if (title != null)
			setPath(null, title_root, false, true);
	}

	/**
	 * Build the browser, locations are loaded in the background.
	 */
	public void createBrowserPanel() {
		if (created)
			return;
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(createToolbar(), c);

		p_locations = new ASPanel(new GridBagLayout());
		ASScrollPane sp_locations = new ASScrollPane(p_locations, ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		fl = new ASFileListWidget(bi.getWindow(this), !isLocal() && title != null,
				!isLocal() && getProperty(PROP_SHOW_SHARED) && !ASCommon.standardRole());
		fl.setProperty(ASFileListWidget.PROP_NAME_DISPLAY, ASFileListWidget.ND_FILENAME);
		fl.setSelectionMode(bi.getAllowMultiSelection(this) ? 1 : 0);
		fl.setListSelectionListener(this);
		fl.setWidgetContextListener(this);
		bi.setupFileListWidget(this, fl);
		fl.build();

		p_access = new ASAccessInfoPanel(this);
		sp_access = new ASScrollPane(p_access, ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp_sharing = new ASSplitPane(ASSplitPane.HORIZONTAL_SPLIT, fl, sp_access);
		sp_sharing.setResizeWeight(1);
		sp_main = new ASSplitPane(ASSplitPane.HORIZONTAL_SPLIT, sp_locations, sp_sharing);

		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		add(sp_main, c);

		new FileDrop(this, BorderFactory.createLineBorder(Color.BLUE), new FileDrop.Listener() {
			public void filesDropped(final File[] files) {
				bi.handleFileDrop(ASFileBrowserPanel.this, files);
			}
		});
		created = true;
		updateFileBrowsePanel();
		// Place the dividers when the panel gets its size and when it is resized
		sp_main.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resetDividerPosition();
			}
		});
		reloadLocations(true, false);
	}

	private ASPanel createToolbar() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 2, 2, 2);

		p_address = new ASPanel(new GridBagLayout());
		GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
		c2.gridheight = GridBagConstraints.REMAINDER;
		p_address.add(b_up = createToolbarButton("arrow_upward", "Up one folder [ CTRL/Cmd + Up ]",
				ASGUI.COLOR_TEXT_ACTIVE, 20, this), c2);
		c2.weightx = 100;
		c2.insets.left = 5;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		p_address.add(l_address = new ASLabel("", ASGUI.COLOR_TEXT_INACTIVE), c2);
		ASGUI.setComponentFont(l_address, ASGUI.getFontName(2), -1, 0);
		c.weightx = 100;
		p.add(p_address, c);
		c.weightx = 1;

		ASPanel p_custom = bi.getCustomToolbarPanel(this);
		if (p_custom != null)
			p.add(p_custom, c);
		p.add(b_bookmarks = createToolbarButton("label", "Bookmarks", ASGUI.COLOR_TEXT_ACTIVE, 20, this), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(b_reload = createToolbarButton("sync", "Refresh current folder [ CTRL/Cmd + R ]",
				ASGUI.COLOR_TEXT_ACTIVE, 20, this), c);
		return p;
	}

	/**
	 * Small transparent icon button; clicks go to the browser given (may be null).
	 */
	public static ASButton createToolbarButton(String icon, String tooltip, Color color, int size,
			ASFileBrowserPanel bp) {
		ASButton b = new ASButton(ASGUI.getMatIcon(icon, color, size));
		b.setRolloverIcon(ASGUI.getMatIconHover(icon, color, size));
		b.setToolTipText(tooltip);
		b.setTransparentBackground(true);
		if (bp != null)
			b.addActionListener(bp);
		return b;
	}

	public void resetDividerPosition() {
		if (!created || sp_main.getWidth() == 0)
			return;
		sp_main.setDividerLocation(LOCATIONS_WIDTH);
		int sharing_width = sp_main.getWidth() - LOCATIONS_WIDTH - sp_main.getDividerSize();
		if (sharing_width > SHARING_WIDTH)
			sp_sharing.setDividerLocation(sharing_width - SHARING_WIDTH);
	}

	public void showSharing() {
		sharing_hidden = false;
		updateFileBrowsePanel();
		reloadSharing();
	}

	public void hideSharing() {
		sharing_hidden = true;
		updateFileBrowsePanel();
	}

	private boolean sharingVisible() {
		return !sharing_hidden && !isLocal() && path != null && lp_selected != null
				&& getProperty(PROP_SHOW_SHARED) && bi.enableShareManagment(this) && !ASCommon.standardRole();
	}

	private void reloadSharing() {
		if (created && sharingVisible())
			p_access.reload(lp_selected, path, show_disabled_shares);
	}

	public void setTitle(ASTitle title, boolean reload) {
		this.title = title;
		this.title_root = title != null ? title.getFile() : null;
		if (!created)
			return;
		reloadLocations(true, false);
		if (reload && title != null)
			setPath(null, title_root, false, true);
	}

	/**
	 * Rebuild the location list (disks or shares).
	 * 
	 * @param rebuild
	 *            false skips it when locations are already listed
	 * @param reset_cache
	 *            drop the workspace share cache first
	 */
	public void reloadLocations(boolean rebuild, final boolean reset_cache) {
		if (!created || (!rebuild && locations.size() > 0))
			return;
		final int sequence = ++locations_sequence;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<JSONObject> shares = new ArrayList<JSONObject>();
				if (!isLocal() && title == null && ASCommon.hasWorkspace()) {
					if (reset_cache || ASCommon.getWorkspace().sharesCachedWithDisabled() != show_disabled_shares)
						ASCommon.getWorkspace().resetShareCache();
					shares.addAll(filterShares(ASCommon.getWorkspace().getShares(show_disabled_shares)));
				}
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (sequence == locations_sequence)
							buildLocations(shares);
					}
				});
			}
		}).start();
	}

	public void syncLocations() {
		reloadLocations(true, false);
	}

	private ArrayList<JSONObject> filterShares(HashMap<String, JSONObject> all_shares) {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		if (all_shares == null)
			return result;
		ASBrowseFilters filters = bi.getFilters(this);
		final String[] types = { ASShare.TYPE_VOLUME, ASShare.TYPE_FOLDER, ASShare.TYPE_COLLECTION, ASShare.TYPE_HOME };
		for (JSONObject share_data : all_shares.values()) {
			String type = ASUtil.jsonGetString(share_data, "type", "");
			String id = ASUtil.jsonGetString(share_data, "id");
			String code = ASUtil.jsonGetString(share_data, "code");
			boolean shown = false;
			for (int idx = 0; idx < types.length; idx++) {
				if (type.equalsIgnoreCase(types[idx]))
					shown = share_types[idx];
			}
			if (filters != null && filters.share_code != null && !filters.share_code.equalsIgnoreCase(code))
				shown = false;
			if (filters != null && filters.shares != null && !filters.shares.contains(id)
					&& !filters.shares.contains(code))
				shown = false;
			if (shown)
				result.add(share_data);
		}
		Collections.sort(result, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int r = locationType(o1) - locationType(o2);
				return r != 0 ? r
						: ASUtil.jsonGetString(o1, "name", "").compareToIgnoreCase(ASUtil.jsonGetString(o2, "name", ""));
			}
		});
		return result;
	}

	private static int locationType(JSONObject share_data) {
		String type = ASUtil.jsonGetString(share_data, "type", "");
		if (type.equalsIgnoreCase(ASShare.TYPE_VOLUME))
			return ASLocationPanel.TYPE_VOLUME;
		if (type.equalsIgnoreCase(ASShare.TYPE_COLLECTION))
			return ASLocationPanel.TYPE_COLLECTION;
		if (type.equalsIgnoreCase(ASShare.TYPE_HOME))
			return ASLocationPanel.TYPE_HOME;
		return ASLocationPanel.TYPE_SHARED_FOLDER;
	}

	private int what() {
		return bi.isSource(this) ? ASFile.SOURCE : ASFile.DESTINATION;
	}

	private void buildLocations(ArrayList<JSONObject> shares) {
		locations.clear();
		if (title != null) {
			locations.add(new ASLocationPanel(this, ASLocationPanel.TYPE_VOLUME, title_root, title.name,
					title.path));
		} else if (isLocal()) {
			File home = new File(System.getProperty("user.home"));
			locations.add(new ASLocationPanel(this, ASLocationPanel.TYPE_HOME, localFile(home), home.getName(),
					home.getAbsolutePath()));
			ArrayList<File> disks = new ArrayList<File>();
			Collections.addAll(disks, File.listRoots());
			File[] volumes = ASUtil.isMac() ? new File("/Volumes").listFiles() : null;
			if (volumes != null)
				Collections.addAll(disks, volumes);
			for (File disk : disks) {
				String name = disk.getName().length() > 0 ? disk.getName() : disk.getAbsolutePath();
				locations.add(new ASLocationPanel(this, ASLocationPanel.TYPE_DISK, localFile(disk), name,
						disk.getAbsolutePath()));
			}
		} else {
			for (JSONObject share_data : shares) {
				String type = ASUtil.jsonGetString(share_data, "type");
				ASFile f = new ASFile(what(), ASFile.REMOTE);
				f.workspace = ASCommon.getWorkspace().getCode();
				f.site = bi.getSite(this);
				f.client = bi.getClient(this);
				f.filetype = 0;
				f.share_type = type;
				String id = ASUtil.jsonGetString(share_data, "id");
				String name = ASUtil.jsonGetString(share_data, "name", ASUtil.jsonGetString(share_data, "code"));
				if (type.equalsIgnoreCase(ASShare.TYPE_VOLUME)) {
					f.volume = id;
					f.v_hr = name;
				} else {
					f.share = id;
					f.s_hr = name;
					f.volume = ASUtil.jsonGetString(share_data, "parent");
					f.v_hr = ASUtil.jsonGetString(share_data, "parent_hr");
					f.share_path = ASUtil.jsonGetString(share_data, "path");
				}
				JSONObject permissions = ASUtil.jsonGetJSON(share_data, "permissions");
				if (permissions == null)
					permissions = ASUtil.jsonGetJSON(ASUtil.jsonGetJSON(share_data, "metrics"), "permissions");
				f.permissions = new ASPermissions(permissions);
				locations.add(new ASLocationPanel(this, locationType(share_data), f, name,
						ASUtil.jsonGetString(share_data, "description", ASUtil.jsonGetString(share_data, "code")),
						share_data, false));
			}
		}
		p_locations.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(1, 1, 1, 1);
		for (ASLocationPanel lp : locations)
			p_locations.add(lp, c);
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		p_locations.add(new ASLabel(locations.size() == 0 ? "No locations available" : "",
				ASGUI.COLOR_TEXT_DISABLED, ASLabel.CENTER), c);
		lp_selected = path != null ? findLocationPanel(path) : null;
		updateFileBrowsePanel();
		reloadSharing();
	}

	private ASFile localFile(File f) {
		ASFile result = new ASFile(f);
		result.what = what();
		result.filetype = f.isDirectory() ? 0 : 1;
		result.modified = new Date(f.lastModified());
		return result;
	}

	private ASLocationPanel findLocationPanel(ASFile f) {
		ASLocationPanel result = null;
		for (ASLocationPanel lp : locations) {
			if (title != null)
				return lp;
			if (f.isLocal()) {
				if (f.path_abs != null && lp.path.path_abs != null && f.path_abs.startsWith(lp.path.path_abs)
						&& (result == null || lp.path.path_abs.length() > result.path.path_abs.length()))
					result = lp;
			} else if (f.share != null ? f.share.equalsIgnoreCase(lp.path.share)
					: (lp.path.share == null && f.volume != null && f.volume.equalsIgnoreCase(lp.path.volume))) {
				return lp;
			}
		}
		return result;
	}

	/**
	 * Navigate to a folder, null means the location overview.
	 * 
	 * @param lp
	 *            location of the path, looked up when null
	 * @param keep_selection
	 *            do not clear the file selection
	 * @param reload
	 *            list the folder
	 */
	public void setPath(ASLocationPanel lp, ASFile new_path, boolean keep_selection, boolean reload) {
		ASFile prev_path = path;
		path = new_path;
		lp_selected = new_path == null ? null : (lp != null ? lp : findLocationPanel(new_path));
		if (created && !keep_selection)
			fl.clearSelection();
		if (path != null && title == null && ASCommon.hasWorkspace()) {
			String location = isLocal() ? "local"
					: (bi.getBrowseLocation(this) == 1 ? "ws" : "site-" + bi.getSite(this));
			ASCommon.getWorkspace().setSetting("recent-path-browse-" + location, pathSpec(path));
		}
		updateFileBrowsePanel();
		if (reload)
			reload();
		bi.pathSet(this, prev_path, path);
	}

	/**
	 * Go to the start path given, or the one the callback suggests.
	 * 
	 * @param reset
	 *            also when a path is already browsed
	 */
	public void setStartPath(boolean reset, ASFile start_path) {
		if (path != null && !reset)
			return;
		if (start_path == null || (start_path.volume == null && start_path.share == null
				&& start_path.path_abs == null))
			start_path = bi.getStartPath(this);
		if (start_path != null)
			setPath(null, start_path, false, true);
	}

	private boolean atRoot() {
		if (path == null)
			return true;
		if (title != null)
			return ASUtil.nullToEmpty(path.path).equals(ASUtil.nullToEmpty(title_root.path));
		return false;
	}

	private void goUp() {
		if (atRoot())
			return;
		ASFile parent = null;
		if (path.isLocal()) {
			File f = path.path_abs != null ? new File(path.path_abs).getParentFile() : null;
			if (f != null)
				parent = localFile(f);
		} else if (path.path != null && path.path.length() > 0) {
			parent = new ASFile(path);
			int idx = path.path.replace('\\', '/').lastIndexOf('/');
			parent.path = idx > 0 ? path.path.substring(0, idx) : null;
			parent.filetype = 0;
		}
		setPath(parent != null ? lp_selected : null, parent, false, true);
	}

	public void refresh() {
		reloadFiles();
	}

	public void reload() {
		reloadFiles();
		reloadSharing();
	}

	private void reloadFiles() {
		if (!created)
			return;
		final ASFile dir = path;
		final int sequence = ++load_sequence;
		int interval = bi.getAutoRefreshInterval(this);
		date_next_refresh = interval > 0 ? ASUtil.future(interval) : null;
		if (dir == null) {
			fl.clear();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ArrayList<ASFile> files = list(dir);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (sequence != load_sequence)
								return;
							if (!atRoot()) {
								// Parent folder entry, double click goes up
								ASFile parent = new ASFile(dir);
								parent.path = null;
								parent.path_abs = null;
								parent.filename = "..";
								parent.filetype = 0;
								parent.parent_representation = true;
								files.add(0, parent);
							}
							fl.sync(files);
							updateFileBrowsePanel();
						}
					});
				} catch (final Exception e) {
					ASCommon.warning(e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (sequence != load_sequence)
								return;
							fl.clear();
							l_address.setText("Could not list '" + dir.toStringHR() + "': " + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The path as "share=&lt;share or volume id&gt;/path", or the absolute local path.
	 */
	private static String pathSpec(ASFile f) {
		if (f.isLocal())
			return f.path_abs;
		return "share=" + (f.share != null ? f.share : f.volume)
				+ (f.path != null && f.path.length() > 0 ? "/" + f.path : "");
	}

	private ArrayList<ASFile> list(ASFile dir) throws Exception {
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		if (dir.isLocal()) {
			File[] children = new File(dir.path_abs).listFiles();
			if (children == null)
				throw new Exception("not a readable folder");
			for (File child : children) {
				if (!child.isHidden() && !child.getName().startsWith("."))
					result.add(localFile(child));
			}
			return result;
		}
		JSONObject data = new JSONObject();
		data.put("op", "ls");
		data.put("path", pathSpec(dir));
		if (bi.getSite(this) != null)
			data.put("site", bi.getSite(this));
		if (bi.getClient(this) != null)
			data.put("client", bi.getClient(this));
		JSONObject response = ASCommon.eventGET("workspace/file", data, ASCommon.getWorkspace().getID());
		if (response.containsKey("message"))
			throw new Exception(ASUtil.jsonGetString(response, "message"));
		ArrayList<JSONObject> entries = (ArrayList<JSONObject>) response.get("result");
		if (entries == null)
			return result;
		for (JSONObject d : entries) {
			ASFile child;
			if (d.containsKey("v") || d.containsKey("volume")) {
				// Collection entry, a complete file reference
				child = new ASFile(what(), ASFile.REMOTE, d);
			} else {
				child = new ASFile(dir);
				child.title = null;
				child.title_hr = null;
				child.media = null;
				child.media_tags = null;
				child.loadMedia(d);
				String filename = ASUtil.jsonGetString(d, "filename");
				child.path = dir.path != null && dir.path.length() > 0 ? dir.path + "/" + filename : filename;
				child.filetype = ASUtil.jsonGetInt(d, "type", 1);
				child.size = ASUtil.jsonGetLong(d, "size");
				child.created = ASUtil.jsonGetDate(d, "created");
				child.modified = ASUtil.jsonGetDate(d, "modified");
				child.metrics = ASUtil.jsonGetJSON(d, "metrics");
				if (d.containsKey("permissions"))
					child.permissions = new ASPermissions(ASUtil.jsonGetJSON(d, "permissions"));
			}
			result.add(child);
		}
		return result;
	}

	public void heartbeat() {
		if (created && path != null && date_next_refresh != null && date_next_refresh.before(ASUtil.now())
				&& isShowing())
			refresh();
	}

	public void updateFileBrowsePanel() {
		if (!created)
			return;
		for (ASLocationPanel lp : locations) {
			lp.selected = lp == lp_selected;
			lp.updateLocationPanel(null);
		}
		String client = bi.getClientHR(this);
		String s = path != null ? path.toStringHR() : (isLocal() ? "Local disks" : "Shares");
		l_address.setText(client != null ? client + ": " + s : s);
		p_address.setVisible(getProperty(PROP_SHOW_ADDRESS));
		b_up.setEnabled(!atRoot());
		b_bookmarks.setVisible(title == null);
		boolean shown = !sp_sharing.isVisible() && path != null || !sp_access.isVisible() && sharingVisible();
		sp_sharing.setVisible(path != null);
		sp_access.setVisible(sharingVisible());
		if (shown)
			resetDividerPosition();
		revalidate();
		repaint();
	}

	/**
	 * The chosen files, depending on the selection mode (0 files, 1 folders, 2 both, 3 folders). In folder modes
	 * the current folder counts as chosen when nothing is selected.
	 */
	public ArrayList<ASFile> getResult() {
		ArrayList<ASFile> result = new ArrayList<ASFile>();
		if (!created)
			return result;
		int mode = bi.getSelectionMode(this);
		boolean folders = mode == JFileChooser.DIRECTORIES_ONLY || mode == 3;
		for (ASFile file : fl.getFileSelection(folders ? path : null)) {
			if (mode == JFileChooser.FILES_AND_DIRECTORIES || (folders == file.is_dir()))
				result.add(file);
		}
		return result;
	}

	public ASFile getFirstResult() {
		ArrayList<ASFile> result = getResult();
		return result.size() > 0 ? result.get(0) : null;
	}

	/**
	 * Number of entries in the current folder, the parent folder entry included.
	 */
	public int getFileCount() {
		return created ? fl.count() : 0;
	}

	public void clearSelection() {
		if (created)
			fl.clearSelection();
	}

	public void createShare(String type) {
		ASFile volume = null;
		if (type.equals(ASShare.TYPE_FOLDER) && path != null) {
			volume = new ASFile(path);
			if (path.share != null && path.share_path != null)
				volume.path = path.path != null ? ASUtil.prettyJoinPaths(path.share_path, path.path, "/")
						: path.share_path;
		}
		new ASModifyShareDialog(bi.getWindow(this), volume, type);
		if (ASModifyShareDialog.getResult() != null) {
			reloadLocations(true, true);
			reload();
		}
	}

	/**
	 * Let the user pick workspace files and add them to the collection browsed.
	 */
	public static void addCollectionFiles(ASFileBrowserPanel bp) {
		ASShare collection = bp.getSelectedLocationPanel() != null ? bp.getSelectedLocationPanel().getShare() : null;
		if (collection == null)
			return;
		ASFileChooserDialog fc = new ASFileChooserDialog(bp.bi.getWindow(bp), null, true);
		fc.setDialogTitle("Choose files to add to collection '" + collection.name + "':");
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setMultiSelectionEnabled(true);
		fc.setApproveButtonText("Add");
		if (fc.showOpenDialog() == JFileChooser.APPROVE_OPTION) {
			String message = collection.addFiles(fc.getSelectedPaths());
			if (message != null)
				ASOptionPane.showMessageDialog(bp.bi.getWindow(bp),
						"Could not add files to collection! Details: " + message, "Collection",
						JOptionPane.WARNING_MESSAGE);
			bp.reload();
		}
	}

	public void deployShareTypeFilterPopupMenuItems(ASPopupMenu pop) {
		final String[] names = { "volumes", "shared folders", "collections", "home shares" };
		pop.add(new ASSeparator());
		for (int idx = ASCommon.standardRole() ? 1 : 0; idx < names.length; idx++) {
			final int type = idx;
			ASCheckBoxMenuItem mi = new ASCheckBoxMenuItem("Show " + names[idx]);
			mi.setSelected(share_types[idx]);
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					share_types[type] = !share_types[type];
					bi.shareTypeFilterUpdated(ASFileBrowserPanel.this, share_types[0], share_types[1],
							share_types[2], share_types[3]);
					reloadLocations(true, false);
				}
			});
			pop.add(mi);
		}
	}

	private void showBookmarks() {
		ASPopupMenu pop = new ASPopupMenu();
		ASGUI.createPopupHeader(pop, "Bookmarks");
		ASMenuItem mi_add = new ASMenuItem("Bookmark this folder", ASGUI.getMatIcon("add"));
		mi_add.setEnabled(path != null);
		mi_add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ASModifyBookmarkDialog.create(ASFileBrowserPanel.this);
			}
		});
		pop.add(mi_add);
		ArrayList<JSONObject> bookmarks = (ArrayList<JSONObject>) ASModifyBookmarkDialog.getBookmarkData(this)
				.get("bookmarks");
		if (bookmarks.size() > 0)
			pop.add(new ASSeparator());
		for (final JSONObject bookmark : bookmarks) {
			final String bookmark_path = ASUtil.jsonGetString(bookmark, "path");
			String name = ASUtil.jsonGetString(bookmark, "name", "");
			ASMenu m = new ASMenu(name.length() > 0 ? name : bookmark_path);
			ASMenuItem mi = new ASMenuItem("Open", ASGUI.getMatIcon("folder_open"));
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ASFile f = ASFile.parse(bookmark_path);
					if (f == null || f.isLocal() != isLocal()) {
						ASOptionPane.showMessageDialog(bi.getWindow(ASFileBrowserPanel.this),
								"Bookmarked folder '" + bookmark_path + "' cannot be found!", "Bookmarks",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
					setPath(null, f, false, true);
				}
			});
			m.add(mi);
			mi = new ASMenuItem("Edit", ASGUI.getMatIcon("edit"));
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ASModifyBookmarkDialog.edit(ASFileBrowserPanel.this, bookmark);
				}
			});
			m.add(mi);
			mi = new ASMenuItem("Delete", ASGUI.getMatIcon("delete"));
			mi.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ASModifyBookmarkDialog.delete(ASFileBrowserPanel.this, bookmark);
				}
			});
			m.add(mi);
			pop.add(m);
		}
		pop.show(b_bookmarks, 0, b_bookmarks.getHeight());
	}

	/**
	 * Ctrl/Cmd shortcuts: R reloads, Up goes to the parent folder.
	 */
	public boolean handleKeyEvent(KeyEvent ke) {
		if (!created || !isShowing())
			return false;
		if (ke.getKeyCode() == KeyEvent.VK_R) {
			reload();
			return true;
		} else if (ke.getKeyCode() == KeyEvent.VK_UP && !atRoot()) {
			goUp();
			return true;
		}
		return false;
	}

	public Runnable getAndConsumeDelayedContextMenuRenderer() {
		Runnable r = delayed_context_menu_renderer;
		delayed_context_menu_renderer = null;
		return r;
	}

	@Override
	public boolean consumeDelayedContextMenuRenderer(Runnable r) {
		if (!bi.delayContextMenuRenderOnReselect(this))
			return false;
		delayed_context_menu_renderer = r;
		return true;
	}

	@Override
	public void populateContextMenu(ASListWidget source, Object object, JPopupMenu pop) {
		bi.populateContextMenu(this, pop, getResult(), (ASFile) object);
	}

	@Override
	public void widgetsSelected(JComponent source, ArrayList<Object> items) {
		bi.selectionUpdated(this);
	}

	@Override
	public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift, boolean double_clicked) {
		ASFile file = (ASFile) item;
		bi.fileSelected(this, file, ctrl, shift, double_clicked);
		if (double_clicked && file.parent_representation)
			goUp();
		else if (double_clicked && file.is_dir())
			setPath(lp_selected, file, false, true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_up) {
			goUp();
		} else if (e.getSource() == b_reload) {
			reload();
		} else if (e.getSource() == b_bookmarks) {
			showBookmarks();
		}
	}

	public String toStringHR() {
		return "ASFileBrowserPanel(location: " + bi.getBrowseLocation(this) + ", title: "
				+ (title != null ? title.name : null) + ", path: " + (path != null ? path.toStringHR() : null) + ")";
	}
}
