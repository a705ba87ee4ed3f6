/*
 * Extends the shared filter panel for the title view with a popup of two radio-button groups: how
 * titles are grouped and how large covers are drawn. The inherited filter action is set after
 * construction so that it opens this popup. Each time the popup is rebuilt it preselects the
 * current values. Choosing a different option stores it as a user setting under a fixed key and
 * reloads the vault panel. Re-choosing the active option does nothing.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASFilterPanel;
import com.ixtaro.gui.common.ASPopupMenu;
import com.ixtaro.gui.common.ASRadioButtonMenuItem;
import com.ixtaro.gui.vault.ASVaultPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

/**
 * The filter panel of the title panel
 * 
 */
public class ASTitleFilterPanel extends ASFilterPanel {

	private static final long serialVersionUID = -7238258617011683017L;
	/**
	 * These codes are saved as decimal strings under "titles-group-by", so renumbering them would
	 * change the meaning of settings already stored.
	 */
	public static final int GROUP_BY_NONE=0;
	public static final int GROUP_BY_RELEASE_DATE=1;
	public static final int GROUP_BY_LETTER=2;
	public static final int GROUP_BY_YEAR=3;
	public static final int GROUP_BY_COUNTRY=4;
	public static final int GROUP_BY_GENRE=5;
	public static final int GROUP_BY_CREATION=6;
	/**
	 * Saved as decimal strings under "titles-cover-size"; renumbering would reinterpret settings
	 * already stored.
	 */
	public static final int COVER_SIZE_SMALL=0;
	public static final int COVER_SIZE_MEDIUM=1;
	public static final int COVER_SIZE_LARGE=2;
	

	ASVaultPanel tbp;
	/**
	 * Start from the constructor arguments, which are not range-checked, and are then changed only
	 * through setGroupBy and setCoverSize.
	 */
	protected int group_by, cover_size;
	
	public ASTitleFilterPanel(final ASVaultPanel tbp, final boolean expanded, final Runnable search_action, final int group_by, final int cover_size) {
		super(true, expanded, true, search_action, null);
		// The anonymous Runnable needs this instance to call showPopupMenu, and this cannot be
		// used inside the super(...) arguments, so the action is assigned after the super call.
		this.show_filter_action = new Runnable() {
			@Override
			public void run() {
				showPopupMenu();
			}
		};
		this.tbp = tbp;
		this.group_by = group_by;
		this.cover_size = cover_size;
	}

	public int getGroupBy() {
		return group_by;
	}
	
	public int getCoverSize() {
		return cover_size;
	}
	
	/**
	 * A new popup is built on every open, so the radio states always match the current group_by
	 * and cover_size. Each ButtonGroup keeps exactly one item selected within its own section.
	 */
	private void showPopupMenu() {
		final ASPopupMenu popup = new ASPopupMenu();
		ASGUI.createPopupHeader(popup, "Group by");
		ButtonGroup bg_group_by = new ButtonGroup();

		ASRadioButtonMenuItem mi_gb_none = new ASRadioButtonMenuItem("Do not group titles");
		bg_group_by.add(mi_gb_none);
		mi_gb_none.setSelected(group_by==GROUP_BY_NONE);
		mi_gb_none.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_NONE);
			}
		});
		popup.add(mi_gb_none);

		ASRadioButtonMenuItem mi_gb_release = new ASRadioButtonMenuItem("Group by release date");
		bg_group_by.add(mi_gb_release);
		mi_gb_release.setSelected(group_by==GROUP_BY_RELEASE_DATE);
		mi_gb_release.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_RELEASE_DATE);
			}
		});
		popup.add(mi_gb_release);
		
		ASRadioButtonMenuItem  mi_gb_letter = new ASRadioButtonMenuItem("Group by first letter in title name");
		bg_group_by.add(mi_gb_letter);
		mi_gb_letter.setSelected(group_by==GROUP_BY_LETTER);
		mi_gb_letter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_LETTER);
			}
		});
		popup.add(mi_gb_letter);

		ASRadioButtonMenuItem mi_gb_year = new ASRadioButtonMenuItem("Group by year");
		bg_group_by.add(mi_gb_year);
		mi_gb_year.setSelected(group_by==GROUP_BY_YEAR);
		mi_gb_year.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_YEAR);
			}
		});
		popup.add(mi_gb_year);

		ASRadioButtonMenuItem mi_gb_country = new ASRadioButtonMenuItem("Group by country");
		bg_group_by.add(mi_gb_country);
		mi_gb_country.setSelected(group_by==GROUP_BY_COUNTRY);
		mi_gb_country.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_COUNTRY);
			}
		});
		popup.add(mi_gb_country);

		ASRadioButtonMenuItem mi_gb_genre = new ASRadioButtonMenuItem("Group by genre");
		bg_group_by.add(mi_gb_genre);
		mi_gb_genre.setSelected(group_by==GROUP_BY_GENRE);
		mi_gb_genre.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_GENRE);
			}
		});
		popup.add(mi_gb_genre);

		ASRadioButtonMenuItem mi_gb_creation = new ASRadioButtonMenuItem("Group by creation date");
		bg_group_by.add(mi_gb_creation);
		mi_gb_creation.setSelected(group_by==GROUP_BY_CREATION);
		mi_gb_creation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setGroupBy(GROUP_BY_CREATION);
			}
		});
		popup.add(mi_gb_creation);

		ASGUI.createPopupHeader(popup, "Cover size");
		ButtonGroup bg_cover_size = new ButtonGroup();

		ASRadioButtonMenuItem mi_cs_small = new ASRadioButtonMenuItem("Small");
		bg_cover_size.add(mi_cs_small);
		mi_cs_small.setSelected(cover_size==COVER_SIZE_SMALL);
		mi_cs_small.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setCoverSize(COVER_SIZE_SMALL);
			}
		});
		popup.add(mi_cs_small);

		ASRadioButtonMenuItem mi_cs_medium = new ASRadioButtonMenuItem("Medium");
		bg_cover_size.add(mi_cs_medium);
		mi_cs_medium.setSelected(cover_size==COVER_SIZE_MEDIUM);
		mi_cs_medium.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setCoverSize(COVER_SIZE_MEDIUM);
			}
		});
		popup.add(mi_cs_medium);

		ASRadioButtonMenuItem mi_cs_large = new ASRadioButtonMenuItem("Large");
		bg_cover_size.add(mi_cs_large);
		mi_cs_large.setSelected(cover_size==COVER_SIZE_LARGE);
		mi_cs_large.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setCoverSize(COVER_SIZE_LARGE);
			}
		});
		popup.add(mi_cs_large);

		// Opens the popup directly below b_filters, at its left edge and bottom, in this panel's
		// coordinates.
		popup.show(this, b_filters.getX(), b_filters.getY() + b_filters.getHeight());
	}

	
	/**
	 * Groups titles by specific attribute.
	 * 
	 * @param group_by The interger describing attribute, oner of ASTitleFilterPanel.GROUP_BY_*
	 */
	public void setGroupBy(final int group_by) {
		// Re-picking the active mode returns early, which skips a redundant settings write and
		// reload; for example, with group_by 3, choosing "Group by year" calls setGroupBy(3) and
		// stops here.
		if (this.group_by==group_by)
			return;
		this.group_by = group_by;
		// The code is stored as text, so GROUP_BY_GENRE is saved as "5".
		ASCommon.getUser().setSetting("titles-group-by", ""+group_by);
		tbp.reload(true);
	}

	/**
	 * Toggles the cover size, one of ASTitleFilterPanel.COVER_SIZE_*
	 * 
	 * @param cover_size The cover size.
	 */
	public void setCoverSize(final int cover_size) {
		// Same early return as setGroupBy: choosing the size already in use neither rewrites the
		// setting nor reloads tbp.
		if (this.cover_size==cover_size)
			return;
		this.cover_size = cover_size;
		ASCommon.getUser().setSetting("titles-cover-size", ""+cover_size);
		tbp.reload(true);
	}
}
