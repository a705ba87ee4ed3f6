/*
 * Provides the media view's filter panel, whose filter button opens a popup with two radio groups:
 * the grouping mode and the tag-filter selector. Choosing an item calls setGroupBy or
 * setFilterAllTags. Each setter updates this panel's state and pushes the change to the owning
 * vault panel, and the grouping choice is also saved as a user setting.
 */
package com.ixtaro.gui.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASFilterPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASRadioButtonMenuItem;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

public class ASMediaFilterPanel extends ASFilterPanel {

	private static final long serialVersionUID = -2113079308518867368L;

	/**
	 * Values held in group_by; they are saved as their decimal string and passed on to the media
	 * list's groupBy.
	 */
	public static final int GROUP_BY_NONE = 0;
	public static final int GROUP_BY_CONTENT_CATEGORY = 1;

	public static final int ROW_HEIGHT_SMALL = 0;
	public static final int ROW_HEIGHT_MEDIUM = 1;
	public static final int ROW_HEIGHT_LARGE = 2;

	ASVaultPanel tbp;

	protected int group_by;
	protected boolean filter_all_tags;
	protected int row_height;

	/**
	 * The inherited show_filter_action is replaced so that the panel's filter control opens this
	 * class's popup. Grouping comes from the caller, while the tag selector always starts in its
	 * default (false) mode.
	 */
	public ASMediaFilterPanel(ASVaultPanel tbp, boolean expanded, 
			Runnable search_action, int group_by) {
		super(true, expanded, true, search_action, null);
		this.show_filter_action = new Runnable() {
			@Override
			public void run() {
				showPopupMenu();
			}
		};
		this.tbp = tbp;
		this.group_by = group_by;
		this.filter_all_tags = false;
	}

	public int getGroupBy() {
		return group_by;
	}

	/**
	 * Returns early when the value is unchanged, so reselecting the current radio item neither
	 * rewrites the "media-group-by" setting nor regroups the list. Otherwise a mode such as 1 is
	 * stored as the string "1" before the vault's media list is regrouped.
	 */
	public void setGroupBy(int group_by) {
		if (this.group_by == group_by)
			return;
		this.group_by = group_by;
		ASCommon.getUser().setSetting("media-group-by", ""+group_by);
		tbp.getMediaList().groupBy(group_by);
	}
	
	public boolean filterAllTags() {
		return this.filter_all_tags;
	}

	/**
	 * Uses the same early return as setGroupBy. The new flag is passed to the vault panel's
	 * tagSelectionUpdated, and nothing is saved as a setting here.
	 */
	public void setFilterAllTags(boolean filter_all_tags) {
		if (this.filter_all_tags == filter_all_tags)
			return;
		this.filter_all_tags = filter_all_tags;
		tbp.tagSelectionUpdated(filter_all_tags);
	}
	
	public int getRowHeight() {
		return this.row_height;
	}

	/**
	 * Builds a new popup on each call, so the radio states always reflect the current fields. Each
	 * ButtonGroup keeps its two items mutually exclusive, and each item's listener calls the
	 * matching setter.
	 */
	private void showPopupMenu() {
		ASPopupMenu popup = new ASPopupMenu();

		ASGUI.createPopupHeader(popup, "Group by");
		ButtonGroup bg_group_by = new ButtonGroup();

		ASRadioButtonMenuItem mi_gb_none = new ASRadioButtonMenuItem(
				"Do not group media");
		bg_group_by.add(mi_gb_none);
		mi_gb_none.setSelected(this.group_by == GROUP_BY_NONE);
		mi_gb_none.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_NONE);
			}
		});
		popup.add(mi_gb_none);

		ASRadioButtonMenuItem mi_gb_content_category = new ASRadioButtonMenuItem(
				"Group media by content & category (default)");
		bg_group_by.add(mi_gb_content_category);
		mi_gb_content_category.setSelected(this.group_by == GROUP_BY_CONTENT_CATEGORY);
		mi_gb_content_category.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_CONTENT_CATEGORY);
			}
		});
		popup.add(mi_gb_content_category);

		ASGUI.createPopupSpacing(popup, 10);
		ASGUI.createPopupHeader(popup, "Tag filter selector");
		ButtonGroup bg_tfs = new ButtonGroup();

		ASRadioButtonMenuItem mi_tfs_default = new ASRadioButtonMenuItem(
				"Type - content - category (default)");
		bg_tfs.add(mi_tfs_default);
		mi_tfs_default.setSelected(this.filter_all_tags == false);
		mi_tfs_default.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setFilterAllTags(false);
			}
		});
		popup.add(mi_tfs_default);

		ASRadioButtonMenuItem mi_tfs_all = new ASRadioButtonMenuItem(
				"Show all tags");
		bg_tfs.add(mi_tfs_all);
		mi_tfs_all.setSelected(this.filter_all_tags);
		mi_tfs_all.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setFilterAllTags(true);
			}
		});
		popup.add(mi_tfs_all);
		
		
		// Opens the popup at the filter button's x position, just below its bottom edge, with both
		// values taken as coordinates within this panel.
		popup.show(this, b_filters.getX(),
				b_filters.getY() + b_filters.getHeight());
	}

}
