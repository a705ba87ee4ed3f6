/*
 * Builds a scrollable grid of title cover tiles for the vault view and rebuilds all of its content
 * in reload. Reload takes the title list passed to it, or falls back to the cached or fetched list
 * when none is passed. Without a text filter it shows up to seven recently accessed titles. After
 * "Show all" it adds the full list with per-type filter buttons and optional grouping by date,
 * letter, year, country, genre or creation date. With a text filter it shows only the matching
 * titles. Every list or group is packed by createTitlesWidget into rows of ASTitleWidget tiles,
 * sized from the work view width and the cover dimensions set by calcCoverSize. Filter, type and
 * show-all changes are stored in fields and then trigger reload again. A reloading flag makes
 * reload ignore nested calls and stops loading and loadFailed from wiping a build in progress.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ASTitlesBrowserPanel extends ASPanel implements ActionListener {
	private static final long serialVersionUID = 723685543287197824L;

	/**
	 * Pixels added below the cover for the name, date and metrics rows. Title tiles and the create
	 * tile are both sized cover_height plus this value.
	 */
	public static final int TITLE_WIDGET_NAME_HEIGHT = 65;
	ASVaultPanel vault;
	ASScrollPane sp;
	ASPanel p_create;
	ASPanel p_recent_titles;
	ASPanel p_show_all_titles;
	ASButton b_show_all;
	ASLabel l_create;
	private String filter_text;
	private int type_filter; // Negative == all types
	/**
	 * Grouping mode read by reload. 0 gives one flat list sorted by name. 1 groups by release
	 * month, 2 by first letter, 3 by production year, 4 by country, 5 by genre and 6 by creation
	 * day.
	 */
	private int group_by;
	/**
	 * Size step that calcCoverSize maps to cover pixels. Values derived from it are also passed as
	 * the size argument when fonts are set on headers and tile labels.
	 */
	private int cover_size;
	protected int cover_width;
	protected int cover_height;
	/**
	 * Set by the Show all button or by any filtered reload, and never cleared in this class. Once
	 * it is true, the full list keeps appearing below the recent titles.
	 */
	private boolean show_all;
	/**
	 * Set to true at the start of every reload, including one that later fails.
	 */
	private boolean loaded;
	/**
	 * True while reload is building content. It guards reload against re-entry and makes loading
	 * and loadFailed return without touching the panel.
	 */
	private boolean reloading;

	/**
	 * Starts with a spinner placeholder, an empty filter, no grouping, medium covers and all
	 * types. Real content only appears once reload runs.
	 */
	public ASTitlesBrowserPanel(ASVaultPanel vault_panel) {
		super(new GridBagLayout());
		vault = vault_panel;
		this.filter_text = "";
		group_by = 0;
		cover_size = 1;
		type_filter = -1;
		loaded = false;
		show_all = false;
		add(new ASLabel(ASGUI.getSpinnerIcon()), new GridBagConstraints());
		calcCoverSize();
	}

	/**
	 * reload validates and repaints this scroll pane, so it must be set before the first reload.
	 */
	public void setScrollPane(ASScrollPane sp) {
		this.sp = sp;
	}

	/**
	 * Maps cover_size to pixel dimensions, for example 1 gives a 116x160 cover. Any value other
	 * than 0, 1 or 2 leaves the previous dimensions in place.
	 */
	private void calcCoverSize() {
		switch (cover_size) {
		case 0:
			cover_width = 87;
			cover_height = 120;
			break;
		case 1:
			cover_width = 116;
			cover_height = 160;
			break;
		case 2:
			cover_width = 175;
			cover_height = 240;
		default:
			break;
		}
	}

	/**
	 * Builds the widget into a fresh GridBag panel.
	 */
	private ASPanel createTitlesWidget(final String header, final ArrayList<ASTitle> titles,
			final boolean add_create_button) {
		return createTitlesWidget(header, titles, add_create_button, new ASPanel(new GridBagLayout()));
	}

	/**
	 * Clears result, then adds an optional header row (label plus title count), then rows of
	 * tiles. Clearing first lets an existing panel such as p_recent_titles be refilled in place.
	 */
	private ASPanel createTitlesWidget(final String header, final ArrayList<ASTitle> titles,
			final boolean add_create_button, ASPanel result) {
		// Width is read from the work view at call time, so rows only follow window size changes
		// when the widget is rebuilt.
		final int width = ASWindow.getWorkView().getWidth() - 10;
		result.removeAll();
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100.0;
		c.insets = new Insets(1, 1, 1, 1);
		if (header != null) {
			c.insets = new Insets(10, 5, 5, 5);
			// Header with title count
			ASPanel p_header = new ASPanel(new GridBagLayout());
			GridBagConstraints c_header = ASGUI.createDefaultGridbagconstraints();
			c_header.weightx = 100.0;
			ASLabel l_header = new ASLabel(header, ASGUI.COLOR_TEXT_ACTIVE);
			ASGUI.setComponentFont(l_header, ASGUI.getFontName(2), -1, cover_size);
			l_header.setAlignmentX(Component.LEFT_ALIGNMENT);
			p_header.add(l_header, c_header);
			c_header.weightx = 1.0;
			c_header.gridwidth = GridBagConstraints.REMAINDER;
			p_header.add(new ASLabel(titles.size() + "", ASGUI.COLOR_TEXT_DISABLED), c_header);
			p_header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_BORDER));
			result.add(p_header, c);
			c.insets = new Insets(1, 1, 1, 1);
		}
		c.anchor = GridBagConstraints.NORTHWEST;
		ASPanel p_content = new ASPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		p_content.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Iterate titles in grid
		int x = 0;
		for (ASTitle title : titles) {
			ASTitleWidget p_title;
			p_content.add(p_title = new ASTitleWidget(title));
			x += cover_width + 8;
			if (width < x + cover_width) {
				// No room for another title widget, line break
				p_content.setMaximumSize(new Dimension(Integer.MAX_VALUE, p_content.getMaximumSize().height));
				result.add(p_content, c);
				p_content = new ASPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
				p_content.setAlignmentX(Component.LEFT_ALIGNMENT);
				x = 0;
			}
		}
		// The create tile goes into the last open row, after all title tiles. It is only added
		// when the caller asks for it and the role is not standard. Its hover handlers act on the
		// p_create and l_create fields assigned here.
		if (!ASCommon.standardRole() && add_create_button) {
			// "Create title" tile for non-standard roles
			p_create = new ASPanel(new GridBagLayout());
			GridBagConstraints c_create = ASGUI.createDefaultGridbagconstraints();
			c_create.fill = GridBagConstraints.BOTH;
			c_create.gridwidth = GridBagConstraints.REMAINDER;
			c_create.weightx = 100.0;
			c_create.weighty = 50.0;
			// Padding
			p_create.add(new ASLabel(""), c_create);
			c_create.weighty = 1.0;
			p_create.add(new ASLabel(ASGUI.getMatIcon("add", 24)), c_create);
			p_create.add(l_create = new ASLabel("New title project", SwingConstants.CENTER), c_create);
			ASGUI.setComponentFont(l_create, ASGUI.getFontName(2), -1, -1);
			c_create.weighty = 50.0;
			c_create.gridheight = GridBagConstraints.REMAINDER;
			p_create.add(new ASLabel(""), c_create);
			p_create.setOpaque(true);
			p_create.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
			// Sized like a title tile so it lines up with the grid.
			ASGUI.setComponentDimensions(p_create, cover_width, cover_height + TITLE_WIDGET_NAME_HEIGHT);
			p_create.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {
					vault.createTitle(null);
				}

				public void mouseEntered(MouseEvent e) {
					p_create.setBackground(ASGUI.COLOR_BACKGROUND_HOVERED);
					l_create.setForeground(ASGUI.COLOR_TEXT_HOVERED);
				};

				public void mouseExited(MouseEvent e) {
					p_create.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
					l_create.setForeground(ASGUI.COLOR_TEXT);
				};
			});
			p_content.add(p_create);
		}
		// Adds the last row, which may be partly filled or hold only the create tile.
		p_content.setMaximumSize(new Dimension(Integer.MAX_VALUE, p_content.getPreferredSize().height));
		result.add(p_content, c);
		return result;
	}

	private void addHeader(String header, GridBagConstraints c) {
		addHeader(header, c, 0);
	}

	/**
	 * Adds a subtle label using the caller's constraints c. It then resets c's insets to zero and
	 * its anchor to NORTHWEST, so any inset the caller set before calling is replaced. spacing
	 * widens the gaps above and below the label.
	 */
	private void addHeader(String header, GridBagConstraints c, int spacing) {
		c.insets = new Insets(7 + spacing, 5, 2 + spacing, 5);
		c.anchor = GridBagConstraints.NORTH;
		add(new ASLabel(header, ASGUI.COLOR_TEXT_SUBTLE), c);
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
	}

	/**
	 * The reload is queued on the event thread, so a type button's action handler returns before
	 * reload removes that button.
	 */
	public void setTypeFilter(final int type_filter) {
		this.type_filter = type_filter;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				reload(null, group_by, cover_size, false);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Does nothing during a reload, since replacing the content would discard the build in
	 * progress.
	 */
	public void loading() {
		ASCommon.debug("ASTitlesBrowserPanel::loading()");
		if (reloading) {
			return;
		}
		removeAll();
		add(new ASLabel(ASGUI.getSpinnerIcon()), new GridBagConstraints());
	}

	/**
	 * Skipped during a reload for the same reason as loading; the catch in reload clears the flag
	 * first so its own error still shows.
	 */
	public void loadFailed(String text) {
		ASCommon.debug("ASTitlesBrowserPanel::loadFailed(" + text + ")");
		if (reloading) {
			return;
		}
		removeAll();
		add(new ASLabel(text, ASGUI.COLOR_ERROR_LIGHT), new GridBagConstraints());
	}

	/**
	 * Rebuilds the panel. A null list means the cached titles, or fetched ones when the cache is
	 * null or empty. update_recent_only refreshes just the recent-titles widget in place.
	 * Synchronized plus the reloading flag make a second call during a build log a warning and
	 * return without changes.
	 */
	public synchronized void reload(ArrayList<ASTitle> titles_unfiltered, final int group_by, int cover_size,
			boolean update_recent_only) {
		ASCommon.debug("ASTitlesBrowserPanel::reload(" + (titles_unfiltered != null ? titles_unfiltered.size() : "null")
				+ "," + group_by + "," + cover_size + "," + update_recent_only + ") type_filter: " + type_filter
				+ ", show_all=" + show_all + ", reloading: " + reloading);
		if (reloading) {
			ASCommon.warning("ASTitlesGridPanel; already reloading!");
			return;
		}
		try {
			loaded = true;
			reloading = true;
			this.group_by = group_by;
			this.cover_size = cover_size;
			calcCoverSize();
			// A filtered view has no recent-titles section, so a partial update becomes a full
			// rebuild.
			if (update_recent_only && filtered()) {
				update_recent_only = false;
			}
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			if (titles_unfiltered == null) {
				titles_unfiltered = ASTitle.getTitles();
				if (titles_unfiltered == null || titles_unfiltered.size() == 0) {
					titles_unfiltered = ASTitle.fetchTitles();
				}
			}
			// A partial update keeps the existing components and only refills p_recent_titles
			// further down.
			if (!update_recent_only) {
				removeAll();
			}
			if (titles_unfiltered.size() == 0) {
				// With no titles, a partial update leaves the panel untouched; finally still
				// clears reloading.
				if (update_recent_only) {
					return;
				}
				addHeader("You have no titles projects in your vault yet.", c, 15);
			} else {
				ArrayList<ASTitle> titles = null;
				if (filtered()) {
					titles = new ArrayList<ASTitle>();
					// A title matches when the lower-cased filter text is a substring of its
					// lower-cased name, directors or actors, or of its year. For example "199"
					// matches year 1994 and any name containing 199.
					for (ASTitle title : titles_unfiltered) {
						if (title.name.toLowerCase().indexOf(filter_text.toLowerCase()) > -1
								|| (ASUtil.nullToEmpty(title.directors).length() > 0 && title.directors.toLowerCase()
										.indexOf(filter_text.toLowerCase()) > -1)
								|| (ASUtil.nullToEmpty(title.actors).length() > 0 && title.actors.toLowerCase()
										.indexOf(filter_text.toLowerCase()) > -1)
								|| (title.year > 0 && (title.year + "").indexOf(filter_text.toLowerCase()) > -1)) {
							titles.add(title);
						}
					}
					if (titles.size() == 0) {
						c.insets.bottom = 40;
						addHeader("- no titles found, please refine your search - ", c);
					} else {
						addHeader(titles.size() + " title(s) found matching '" + filter_text + "'", c);
					}
				} else {
					titles = titles_unfiltered;
				}
				// Sorts newest access first, with a missing access date treated as the epoch. This
				// sorted list is the same one later re-sorted for the full view.
				if (!filtered()) {
					// Sort recently active titles
					ArrayList<ASTitle> recent_titles = new ArrayList<ASTitle>();
					Collections.sort(titles, new Comparator<ASTitle>() {

						@Override
						public int compare(ASTitle o1, ASTitle o2) {
							Date d1 = o1.user_accessed;
							if (d1 == null) {
								d1 = new Date(0);
							}
							Date d2 = o2.user_accessed;
							if (d2 == null) {
								d2 = new Date(0);
							}
							return d2.compareTo(d1);
						}
					});
					int recent_count = 0;
					// Titles without a positive access time are skipped, and collection stops at
					// seven.
					for (ASTitle title : titles) {
						if (title.user_accessed == null || title.user_accessed.getTime() <= 0) {
							continue;
						}
						recent_titles.add(title);
						if (++recent_count >= 7) {
							break;
						}
					}
					// Partial path: refills the existing widget and returns before the show-all
					// section, the filler row and the scroll pane refresh.
					if (update_recent_only && p_recent_titles != null) {
						createTitlesWidget("Recent titles:", recent_titles, true, p_recent_titles);
						p_recent_titles.invalidate();
						p_recent_titles.repaint();
						return;
					}
					add(p_recent_titles = createTitlesWidget("Recent titles:", recent_titles, true), c);
					// The Show all button only appears until show_all is set. Its press is handled
					// in actionPerformed.
					if (!show_all) {
						c.insets.left = 10;
						c.insets.top = 10;
						add(p_show_all_titles = ASGUI.createFormPanel(
								b_show_all = new ASButton("Show all", ASGUI.COLOR_ACTION)), c);
						b_show_all.addActionListener(this);
					}
				} else if (!show_all) {
					show_all = true;
				}
				if (show_all) {
					// Counts titles per type over the whole current list, before any type filter
					// is applied. The buttons therefore show counts for every type present.
					HashMap<Integer, Integer> type_counts = new HashMap<Integer, Integer>();
					for (ASTitle title : titles) {
						// Calculate how many titles of each type
						if (!type_counts.containsKey(title.type)) {
							type_counts.put(title.type, 0);
						}
						type_counts.put(title.type, type_counts.get(title.type) + 1);
					}
					// Use this to sort (and display titles by)
					Collections.sort(titles, new Comparator<ASTitle>() {

						@Override
						public int compare(ASTitle o1, ASTitle o2) {
							if (group_by == 1) {
								Date d1 = o1.releaseDate;
								if (d1 == null) {
									d1 = new Date(3999, 12, 31);
								}
								Date d2 = o2.releaseDate;
								if (d2 == null) {
									d2 = new Date(3999, 12, 31);
								}
								return d2.compareTo(d1);
							} else if (group_by == 3) {
								return Integer.compare(o1.year, o2.year);
							} else if (group_by == 4) {
								return ASUtil.nullToEmpty(o1.country).compareTo(ASUtil.nullToEmpty(o2.country));
							} else if (group_by == 5) {
								return ASUtil.nullToEmpty(o1.genre).compareTo(ASUtil.nullToEmpty(o2.genre));
							} else if (group_by == 6) {
								Date d1 = o1.created;
								if (d1 == null) {
									d1 = new Date(3999, 12, 31);
								}
								Date d2 = o2.created;
								if (d2 == null) {
									d2 = new Date(3999, 12, 31);
								}
								return d2.compareTo(d1);
							} else {
								return o1.name.compareTo(o2.name);
							}
						}
					});
					if (type_counts.size() > 0) {
						// Filter component (on title type)
						ArrayList<Integer> types = new ArrayList<Integer>(type_counts.keySet());
						// Types sorted by descending count; counts {3:5, 1:2} give the order 3, 1.
						Collections.sort(types, new Comparator<Integer>() {

							@Override
							public int compare(Integer o1, Integer o2) {
								return type_counts.get(o2) - type_counts.get(o1);
							}
						});
						// Buttons sit between two spacer labels of weight 50, which centres the
						// row.
						ASPanel p_types = new ASPanel(new GridBagLayout());
						GridBagConstraints c_types = new GridBagConstraints();
						c_types.gridheight = GridBagConstraints.REMAINDER;
						c_types.insets.left = 12;
						c_types.insets.bottom = 5;
						c_types.weightx = 50.0;
						p_types.add(new ASLabel(""), c_types);
						c_types.weightx = 1.0;
						for (final Integer type : types) {
							ASButton b;
							p_types.add(
									b = new ASButton(ASTitle.strType(type) + (type_counts.containsKey(type)
											? " (" + type_counts.get(type) + ")" : "")),
									c_types);
							b.setForeground(
									type == type_filter ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT_INACTIVE);
							b.setTransparentBackground(true);
							b.setTransparentBackgroundHovered(true);
							b.setBorderPainted(true);
							if (type == type_filter) {
								b.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ASGUI.COLOR_FOCUS));
							} else {
								b.setBorder(BorderFactory.createEmptyBorder());
							}
							// Clicking the selected type clears the filter to -1; any other type
							// selects it.
							b.addActionListener(new ActionListener() {

								@Override
								public void actionPerformed(ActionEvent e) {
									if (type != type_filter) {
										setTypeFilter(type);
									} else {
										setTypeFilter(-1);
									}
								}
							});
						}
						c_types.weightx = 50.0;
						c_types.gridwidth = GridBagConstraints.REMAINDER;
						p_types.add(new ASLabel(""), c_types);
						// The type row gets a 15-pixel top inset. The previous top inset is then
						// restored and the anchor set to WEST for later rows.
						c.anchor = GridBagConstraints.NORTH;
						int top = c.insets.top;
						c.insets.top = 15;
						add(p_types, c);
						c.anchor = GridBagConstraints.WEST;
						c.insets.top = top;
					}
					// Group by, when not filtering
					if (!filtered() && group_by != 0) {
						ArrayList<ASTitleHeaderData> groups = new ArrayList<ASTitleHeaderData>();
						// Info header
						String header_prefix = titles.size() + " active "
								+ (-1 < type_filter ? ASTitle.strType(type_filter) + " " : "") + "title (s) grouped ";
						switch (group_by) {
						case 1:
							header_prefix += "by release date:";
							break;
						case 2:
							header_prefix += "alphabetically:";
							break;
						case 3:
							header_prefix += "by production year:";
							break;
						case 4:
							header_prefix += "by country:";
							break;
						case 5:
							header_prefix += "by genre:";
							break;
						case 6:
							header_prefix += "by creation date:";
							break;
						default:
							break;
						}
						addHeader(header_prefix, c);
						// Assign titles to groups
						for (ASTitle title : titles) {
							if (type_filter >= 0 && title.type != type_filter) {
								continue;
							}
							String group = null;
							switch (group_by) {
							case 1:
								if (title.releaseDate != null) {
									group = new SimpleDateFormat("MMM yyyy").format(title.releaseDate);
								} else {
									group = "No release date";
								}
								break;
							case 2:
								group = title.name.substring(0, 1).toUpperCase();
								break;
							case 3:
								group = title.year > 0 ? title.year + "" : "Unknown";
								break;
							case 4:
								group = ASUtil.nullToEmpty(title.country);
								break;
							case 5:
								group = ASUtil.nullToEmpty(title.genre);
								break;
							case 6:
								if (title.created != null) {
									group = new SimpleDateFormat("dd MMM yyyy").format(title.created);
								} else {
									group = "No creation date date";
								}
								break;
							default:
								break;
							}
							// Unknown modes get the empty-string group, as do titles with a
							// missing country or genre.
							if (group == null) {
								group = "";
							}
							boolean found = false;
							for (ASTitleHeaderData header : groups) {
								if (header.header.equals(group)) {
									header.titles.add(title);
									found = true;
									break;
								}
							}
							if (!found) {
								ASTitleHeaderData header = new ASTitleHeaderData();
								header.header = group;
								header.titles = new ArrayList<ASTitle>();
								header.titles.add(title);
								groups.add(header);
							}
						}
						// Each group becomes its own headed widget without a create tile.
						for (ASTitleHeaderData header : groups) {
							add(createTitlesWidget(header.header, header.titles, false), c);
						}
					} else {
						// Info header
						if (!filtered()) {
							addHeader(titles.size() + " active titles:", c);
						}
						// The type filter copies matching titles into a new list. Without one, the
						// shared list itself is re-sorted by name.
						ArrayList<ASTitle> filtered_titles = titles;
						if (type_filter >= 0) {
							filtered_titles = new ArrayList<ASTitle>();
							for (ASTitle title : titles) {
								if (title.type == type_filter) {
									filtered_titles.add(title);
								}
							}
						}
						Collections.sort(filtered_titles, new Comparator<ASTitle>() {

							@Override
							public int compare(ASTitle o1, ASTitle o2) {
								return o1.name.compareTo(o2.name);
							}
						});
						add(createTitlesWidget(null, filtered_titles, filter_text == null && group_by == 0), c);
					}
				}
			}
			// A filler row takes all remaining vertical weight, which keeps the content at the
			// top.
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weighty = 100.0;
			add(new ASLabel(), c);
			// Refreshes the enclosing scroll pane so the new content size is laid out and drawn.
			sp.validate();
			sp.invalidate();
			sp.repaint();
			ASCommon.debug("ASTitlesPanel::reload; DONE");
		} catch (Exception e) {
			ASCommon.warning(e);
			reloading = false;
			loadFailed("An error occurred when loading your titles: " + e.getMessage());
		} finally {
			reloading = false;
		}
	}

	/**
	 * Null becomes empty, which filtered() treats as no filter. The full reload runs at once on
	 * the caller's thread.
	 */
	public void filter(String text) {
		ASCommon.debug("ASTitlesPanel::filter('" + text + "')");
		if (text == null) {
			text = "";
		}
		filter_text = text;
		reload(null, group_by, cover_size, false);
	}

	/**
	 * A filter is active only for a non-empty string. filter_text is set to non-null values in the
	 * constructor and in filter.
	 */
	public boolean filtered() {
		if (filter_text.length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_show_all) {
			show_all = true;
			reload(null, group_by, cover_size, false);
		}
	}

	/**
	 * Fixed-size tile for one title: the cover with an HTML tooltip above an info panel. Pressing
	 * the cover opens the title through vault.setTitle. Hovering the cover highlights the tile
	 * background and the name.
	 */
	private class ASTitleWidget extends ASPanel {
		private static final long serialVersionUID = 1L;
		private ASLabel l_name;
		private ASTitle title;

		public ASTitleWidget(ASTitle title) {
			super(new GridBagLayout());
			this.title = title;
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(0, 0, 0, 0);
			// Title cover
			ASTitleCoverLabel tcl = new ASTitleCoverLabel(null, title, false, false, null, true, cover_width,
					cover_height);
			// The tooltip shows either a local-project marker or the IMDB id. It then lists type,
			// name, year, country, director, the summary passed through limitDeleteMiddle with
			// limit 200, and the path.
			tcl.setToolTipText("<html><ul>" + (title.local ? "<li>(Local project)</li>"
					: "<li>IMDB: " + title.imdb + "</li>") + "<li>Type: "
					+ title.strType() + "</li>" + "<li>Name: " + title.name + "</li>" + "<li>Year: " + title.year
					+ "</li>" + "<li>Country: " + title.country + "</li>" + "<li>Director: " + title.directors
					+ "</li>" + "<li>Summary: " + ASUtil.limitDeleteMiddle(title.long_summary, 200) + "</li>"
					+ "<li>Path: " + title.path + "</li>" + "</ul></html>");
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100.0;
			c.weighty = 100.0;
			add(tcl, c);
			// Title info under cover
			c.weighty = 1.0;
			c.gridheight = GridBagConstraints.REMAINDER;
			add(createInfoPanel(title), c);
			addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent me) {
				}
			});
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			setBackground(ASGUI.COLOR_BACKGROUND);
			setOpaque(true);
			ASGUI.setComponentDimensions(this, cover_width, cover_height + TITLE_WIDGET_NAME_HEIGHT);
			setBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 1, ASGUI.COLOR_BACKGROUND_SHADED_DARK));
			// l_name is assigned by createInfoPanel, which runs before this point, so the hover
			// handlers can use it.
			tcl.addMouseListener(new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent e) {
				}

				@Override
				public void mousePressed(MouseEvent e) {
					vault.setTitle(title);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
					l_name.setForeground(ASGUI.COLOR_TEXT_HOVERED);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					setBackground(ASGUI.COLOR_BACKGROUND);
					l_name.setForeground(ASGUI.COLOR_TEXT_ACTIVE);
				}
			});
		}

		/**
		 * Builds the name, the release date and a metrics row under the cover. Every metric is
		 * read from title.metrics by key.
		 */
		private ASPanel createInfoPanel(ASTitle title) {
			ASPanel p = new ASPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 0, 0);
			// Name
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 100.0;
			c.anchor = GridBagConstraints.CENTER;
			p.add(l_name = new ASLabel(title.name, ASGUI.COLOR_TEXT_ACTIVE, SwingConstants.RIGHT), c);
			l_name.setToolTipText(title.name);
			ASGUI.setComponentFont(l_name, ASGUI.getFontName(2), -1, cover_size - 1);
			// Pressing the name consumes the event and opens vault.editTitle; hovering shows an
			// edit icon.
			l_name.addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent e) {
					e.consume();
					vault.editTitle(title);
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					l_name.setIcon(ASGUI.getMatIcon("edit", 12));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					l_name.setIcon(null);
				}
			});
			// Release date
			ASLabel l;
			// Shows "-" unless a release date exists, in which case it shows the date as yy.MM.dd.
			p.add(l = new ASLabel("-", ASGUI.COLOR_TEXT_DISABLED), c);
			ASGUI.setComponentFont(l, null, -1, cover_size - 3);
			if (title.releaseDate != null) {
				l.setText(new SimpleDateFormat("yy.MM.dd").format(title.releaseDate));
			}
			c.gridheight = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;
			c.insets.top = 5;
			// Metrics
			String metrics_tooltip = "<html><u>" + title.name + " metrics:</u><br><ul>";
			ASPanel p_metrics = new ASPanel(new GridBagLayout());
			p_metrics.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ASGUI.COLOR_BORDER));
			GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
			c2.insets = new Insets(0, 0, 0, 0);
			c2.gridheight = GridBagConstraints.REMAINDER;
			c2.fill = GridBagConstraints.BOTH;
			// Deliveries count
			int outbound_total = ASUtil.jsonGetInt(title.metrics, "outbound_total");
			if (outbound_total > 0) {
				int outbound_actioned = ASUtil.jsonGetInt(title.metrics, "outbound_actioned");
				metrics_tooltip += "<li>Outbound deliveries: " + outbound_total
						+ (outbound_actioned > 0 ? " (actioned: " + outbound_actioned + ")" : "") + "</li>";
			}
			int inbound_total = ASUtil.jsonGetInt(title.metrics, "inbound_total");
			if (inbound_total > 0) {
				int inbound_actioned = ASUtil.jsonGetInt(title.metrics, "inbound_actioned");
				metrics_tooltip += "<li>Inbound upload requests: " + inbound_total
						+ (inbound_actioned > 0 ? " (actioned: " + inbound_actioned + ")" : "") + "</li>";
			}
			int streams_total = ASUtil.jsonGetInt(title.metrics, "streams_total");
			if (streams_total > 0) {
				int streams_actioned = ASUtil.jsonGetInt(title.metrics, "streams_actioned");
				metrics_tooltip += "<li>Web streaming deliveries: " + streams_total
						+ (streams_actioned > 0 ? " (actioned: " + streams_actioned + ")" : "") + "</li>";
			}
			// The visible row has three groups separated by weight-50 spacers: deliveries, masters
			// and media. Each shows its total, or "-" for zero, plus an optional coloured extra
			// count. For example deliveries_total 4 with deliveries_actioned 2 shows "4" then " 2"
			// in the success colour.
			int deliveries_total = ASUtil.jsonGetInt(title.metrics, "deliveries_total");
			p_metrics.add(
					l = new ASLabel(deliveries_total > 0 ? "" + deliveries_total : "-",
							deliveries_total > 0 ? ASGUI.COLOR_TEXT_DISABLED : ASGUI.COLOR_TEXT_SUBTLE),
					c2);
			metrics_tooltip += "<li>Deliveries in total: " + deliveries_total + "</li>";
			ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, cover_size - 4);
			int deliveries_actioned = ASUtil.jsonGetInt(title.metrics, "deliveries_actioned");
			if (deliveries_actioned > 0) {
				p_metrics.add(l = new ASLabel(" " + deliveries_actioned, ASGUI.COLOR_SUCCESS), c2);
				ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, cover_size - 4);
				metrics_tooltip += "<li>Actional deliveries in total: " + deliveries_actioned + "</li>";
			}
			c2.weightx = 50.0;
			p_metrics.add(new ASLabel(""), c2);
			c2.weightx = 1.0;
			int masters_total = ASUtil.jsonGetInt(title.metrics, "masters_total");
			p_metrics.add(
					l = new ASLabel(masters_total > 0 ? "" + masters_total : "-",
							masters_total > 0 ? ASGUI.COLOR_TEXT_DISABLED : ASGUI.COLOR_TEXT_SUBTLE),
					c2);
			metrics_tooltip += "<li>Masters count: " + masters_total + "</li>";
			ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, cover_size - 4);
			int masters_validated = ASUtil.jsonGetInt(title.metrics, "masters_validated");
			if (masters_validated > 0) {
				p_metrics.add(l = new ASLabel(" " + masters_validated, ASGUI.COLOR_SUCCESS), c2);
				ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, cover_size - 4);
				metrics_tooltip += "<li>Validated masters: " + masters_validated + "</li>";
			}
			c2.weightx = 50.0;
			p_metrics.add(new ASLabel(""), c2);
			c2.weightx = 1.0;
			int total = ASUtil.jsonGetInt(title.metrics, "media_total");
			p_metrics.add(l = new ASLabel(total > 0 ? "" + total : "-",
					total > 0 ? ASGUI.COLOR_TEXT_DISABLED : ASGUI.COLOR_TEXT_SUBTLE), c2);
			metrics_tooltip += "<li>Media count: " + total + "</li>";
			ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, cover_size - 4);
			// Offline media uses the failure colour, while validated masters and actioned
			// deliveries use the success colour.
			int offline = ASUtil.jsonGetInt(title.metrics, "media_offline");
			if (offline > 0) {
				p_metrics.add(l = new ASLabel(" " + offline, ASGUI.COLOR_FAILED), c2);
				ASGUI.setComponentFont(l, ASGUI.getFontName(1), -1, cover_size - 4);
				metrics_tooltip += "<li>Offline media: " + offline + "</li>";
			}
			c2.gridwidth = GridBagConstraints.REMAINDER;
			p_metrics.add(new ASLabel(""), c2);
			metrics_tooltip += "</ul></html>";
			p_metrics.setToolTipText(metrics_tooltip);
			p.add(p_metrics, c);
			p.setOpaque(false);
			// The maximum size is capped at cover_width and the panel's preferred height.
			p.setMaximumSize(new Dimension(cover_width, p.getPreferredSize().height));
			return p;
		}
	}

	/**
	 * One group for the grouped view: its label and its titles in sorted order.
	 */
	private class ASTitleHeaderData {
		public String header;
		public ArrayList<ASTitle> titles;
	}
}
