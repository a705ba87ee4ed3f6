/*
 * Builds a Swing form that holds the export settings for one region of a title, where the region
 * is given by a language tag value. The constructor stacks sub-panels vertically: title and
 * rating, summaries, licensing dates, price, subtitle and poster media selectors, and a remove
 * button. Each create method assigns the widget fields that the getters and getData read later, so
 * those readers depend on construction having finished. getData snapshots the current widget
 * values into a JSONObject under fixed keys. The panel registers itself as list-selection listener
 * on every media selector and exposes the remove button for the caller to wire up.
 */
package com.ixtaro.gui.media.export;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASMediaExporter;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDatePanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.media.ASMediaSelector;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.json.simple.JSONObject;

/**
 * An instance for configuring region export settings.
 * 
 */
public class ASMediaExportRegionPanel extends ASPanel implements ASWidgetSelectionListener {

	private static final long serialVersionUID = 3559026462462620911L;

	/**
	 * Owner window handed to each ASDatePanel; _title and _language are read by the create methods
	 * for initial values, labels and selector filters.
	 */
	Window _parent;
	ASTitle _title;
	ASTagValue _language;
	ASMediaExporter _exporter;

	/**
	 * Widget fields are assigned inside the create methods, so they are null until the constructor
	 * has run that method.
	 */
	ASTextField tf_title;
	ASComboBox<String> cb_rating;
	ASTextField tf_summary_short;
	ASTextArea ta_summary_long;

	ASDatePanel lic_start, lic_end, est_lic_start, est_lic_end;
	ASComboBox<Integer> cb_price;

	/**
	 * Media selectors, each filtered by this region's language value; getData and the media
	 * getters read their current selection.
	 */
	ASMediaSelector ms_subtitles, ms_trailer_subtitles, ms_poster_portrait, ms_poster_landscape, ms_poster_shot;
	ASButton b_remove;

	public ASMediaExportRegionPanel(Window parent, ASTitle title, ASTagValue language, ASMediaExporter exporter) {
		super(new GridBagLayout());

		_parent = parent;
		_title = title;
		_language = language;
		_exporter = exporter;

		// One constraints object is shared by every add below; gridwidth REMAINDER ends the row
		// after each component, so the sub-panels stack top to bottom in call order.
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		add(createTitlePanel(), c);
		add(createSummaryPanel(), c);
		add(
				new ASLabel("<html><u>Licensing:</u></html>",
						ASGUI.COLOR_TEXT_INACTIVE), c);
		add(createLicensingPanel(), c);
		add(createPricePanel(), c);
		add(
				new ASLabel("<html><u>Subtitles:</u></html>",
						ASGUI.COLOR_TEXT_INACTIVE), c);
		add(createSubtitlesPanel(), c);
		add(createTrailerSubtitlesPanel(), c);
		add(
				new ASLabel("<html><u>Posters:</u></html>",
						ASGUI.COLOR_TEXT_INACTIVE), c);
		add(createPosterPortraitPanel(), c);
		add(createPosterLandscapePanel(), c);
		add(createPosterShotPanel(), c);

		// The assignment happens inside the argument list, so b_remove is set before setBackground
		// uses it on the next statement.
		add(ASGUI.createFormPanel(
				b_remove = new ASButton("Remove region", ASGUI.getMatIcon("delete")),
				new ASLabel()), c);
		b_remove.setBackground(ASGUI.COLOR_ERROR_BG);

		// A final empty label with weighty 100 and gridheight REMAINDER takes all leftover
		// vertical space, keeping the rows packed at the top; it must be added last to sit below
		// them.
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		add(new ASLabel(), c);

	}

	/**
	 * Returns the same tag object that was passed in as language, so region and language are one
	 * value here.
	 */
	public ASTagValue getRegion() {
		return _language;
	}

	public String getRegionLabel() {
		return _language.label;
	}

	/**
	 * Media getters may yield null when nothing is selected, which is why getData checks each
	 * selection before reading it.
	 */
	public ASMedia getSubtitles() {
		return ms_subtitles.getSelectedMedia();
	}

	public ASMedia getTrailerSubtitles() {
		return ms_trailer_subtitles.getSelectedMedia();
	}

	public ASMedia getPosterPortrait() {
		return ms_poster_portrait.getSelectedMedia();
	}

	public ASMedia getPosterLandscape() {
		return ms_poster_landscape.getSelectedMedia();
	}

	public ASMedia getPosterShot() {
		return ms_poster_shot.getSelectedMedia();
	}

	/**
	 * With gridheight REMAINDER, each add goes to the next column of a single row, and weightx set
	 * just before an add decides how much spare width that component gets.
	 */
	private ASPanel createTitlePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		p.add(new ASLabel(ASUtil.UCFC(getRegionLabel()) + " title:"), c);
		// Only the title field gets weightx 100, so it stretches, while the rating label and combo
		// revert to weight 1.
		c.weightx = 100;
		p.add(tf_title = new ASTextField(_title.name), c);
		c.weightx = 1;
		p.add(new ASLabel("Rating:"), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(cb_rating = new ASComboBox<String>(), c);
		// The matching rating is selected right after it is added, at index count minus one; with
		// ratings A, B, C and a title rating of B, the count is 2 after adding B, so index 1 is
		// selected. A null rating skips the match entirely.
		for (String r : ASTitle.getRatings()) {
			cb_rating.addItem(r);
			if (_title.rating != null && _title.rating.equals(r))
				cb_rating.setSelectedIndex(cb_rating.getItemCount() - 1);
		}
		return p;
	}

	/**
	 * The short summary field takes one full row; gridheight REMAINDER then makes the long-summary
	 * scroll pane the last row of this panel.
	 */
	private ASPanel createSummaryPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;

		p.add(ASGUI.createFormPanel(
				ASUtil.UCFC(getRegionLabel()) + " short summary:",
				tf_summary_short = new ASTextField()), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(ASGUI.createFormPanel(
				ASUtil.UCFC(getRegionLabel()) + " long summary:",
				new ASScrollPane(
						ta_summary_long = new ASTextArea(),
						JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)), c);


		// Columns and rows fix the text area's preferred size; word wrapping keeps text inside it,
		// since its scroll pane never shows a horizontal bar.
		ta_summary_long.setColumns(100);
		ta_summary_long.setRows(3);
		ta_summary_long.setLineWrap(true);
		ta_summary_long.setWrapStyleWord(true);
		return p;
	}

	private ASPanel createLicensingPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		p.add(new ASLabel(ASUtil.UCFC(getRegionLabel()) + " licensing:"), c);
		// Both date ranges default to a start of ASUtil.now() and an end of
		// ASUtil.future(31557600).
		p.add(lic_start = new ASDatePanel(_parent, ASUtil.now()), c);
		p.add(new ASLabel(" > "), c);
		p.add(lic_end = new ASDatePanel(_parent, ASUtil.future(31557600)), c);

		p.add(new ASLabel("EST licensing:"), c);
		p.add(est_lic_start = new ASDatePanel(_parent, ASUtil.now()), c);
		p.add(new ASLabel(" > "), c);
		p.add(est_lic_end = new ASDatePanel(_parent, ASUtil.future(31557600)), c);

		// A trailing empty label with weightx 100 and REMAINDER absorbs spare width, so the date
		// widgets stay left-aligned.
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);

		return p;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ASPanel createPricePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		p.add(
				new ASLabel(ASUtil.UCFC(getRegionLabel()) + " price:"),
				c);
		p.add(cb_price = new ASComboBox<Integer>(), c);
		// The fixed 80 by 24 size keeps the combo narrow despite its 1000 entries.
		ASGUI.setComponentDimensions(cb_price, 80, 24);
		// Empty first entry means no price selected
		((ASComboBox) cb_price).addItem("");
		// Adds prices 0 through 998 after the empty entry, so combo index n + 1 holds price n;
		// index 1 is price 0.
		for (int i=0;i<999;i++) cb_price.addItem(i);
		// Shows the currency taken from the language tag next to the price.
		p.add(new ASLabel("[" + _language.currency + "]"), c);


		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(""), c);

		return p;
	}

	/**
	 * Media rows use one layout: a label pinned to 200 pixels wide so every selector starts at the
	 * same x position, then a selector taking the rest of the row.
	 */
	private ASPanel createSubtitlesPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		ASLabel l;
		p.add(
				l = new ASLabel(ASUtil.UCFC(getRegionLabel()) + " subtitles:"),
				c);
		ASGUI.setComponentDimensions(
				l,
				200,
				l.getPreferredSize().height);

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The first filter string joins the language value with type=sub; for a value of en it
		// becomes "language=en,type=sub".
		p.add(
				ms_subtitles = new ASMediaSelector(
						_title, "language=" + _language.value + ",type=sub",
						"type=sub"),
				c);
		ms_subtitles.setListSelectionListener(this);

		return p;
	}

	private ASPanel createTrailerSubtitlesPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		ASLabel l;
		p.add(
				l = new ASLabel(ASUtil.UCFC(getRegionLabel())
						+ " trailer subtitles:"),
				c);
		ASGUI.setComponentDimensions(
				l,
				200,
				l.getPreferredSize().height);

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Differs from the subtitles row only by the extra content=trl term in the first filter
		// string.
		p.add(
				ms_trailer_subtitles = new ASMediaSelector(
						_title,
						"language=" + _language.value + ",type=sub,content=trl",
						"type=sub"),
				c);
		ms_trailer_subtitles.setListSelectionListener(this);

		return p;
	}

	private ASPanel createPosterPortraitPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		ASLabel l;
		p.add(
				l = new ASLabel(ASUtil.UCFC(getRegionLabel())
						+ " poster - portrait:"), c);
		ASGUI.setComponentDimensions(
				l,
				200,
				l.getPreferredSize().height);

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The poster rows pass type=pic as the second string and vary only the orient term in the
		// first.
		p.add(
				ms_poster_portrait = new ASMediaSelector(_title, "language="
						+ _language.value + ",orient=portrait", "type=pic"),
				c);
		ms_poster_portrait.setListSelectionListener(this);

		return p;
	}

	private ASPanel createPosterLandscapePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		ASLabel l;
		p.add(
				l = new ASLabel(ASUtil.UCFC(getRegionLabel())
						+ " poster - landscape:"), c);
		ASGUI.setComponentDimensions(
				l,
				200,
				l.getPreferredSize().height);

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(
				ms_poster_landscape = new ASMediaSelector(_title, "language="
						+ _language.value + ",orient=landscape", "type=pic"),
				c);
		ms_poster_landscape.setListSelectionListener(this);

		return p;
	}

	private ASPanel createPosterShotPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		ASLabel l;
		p.add(l = new ASLabel(ASUtil.UCFC(getRegionLabel()) + " poster - shot:"),
				c);
		ASGUI.setComponentDimensions(
				l,
				200,
				l.getPreferredSize().height);

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(
				ms_poster_shot = new ASMediaSelector(_title, "language="
						+ _language.value + ",orient=shot", "type=pic"),
				c);
		ms_poster_shot.setListSelectionListener(this);

		return p;
	}

	@Override
	public void widgetsSelected(JComponent source, ArrayList<Object> items) {

	}

	@Override
	public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift, boolean double_clicked) {

	}

	/**
	 * No listener is attached to this button here; the caller adds the remove behaviour.
	 */
	public ASButton getRemoveButton() {
		return b_remove;
	}

	/**
	 * Reads every widget at call time, so repeated calls reflect later edits; each put replaces
	 * any earlier value under its key.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getData() {
		JSONObject data = new JSONObject();
		data.put("region", _language.getData());
		data.put("title", tf_title.getText());
		// Stores whatever the combo has selected, which may be null if no item is selected.
		data.put("rating", cb_rating.getSelectedItem());
		data.put("short_summary", tf_summary_short.getText());
		data.put("long_summary", ta_summary_long.getText());

		data.put("lic_start", lic_start.getDate());
		data.put("lic_end", lic_end.getDate());
		data.put("est_lic_start", est_lic_start.getDate());
		data.put("est_lic_end", est_lic_end.getDate());

		// Stores "" when the empty first entry is selected, otherwise an Integer price.
		data.put("price", cb_price.getSelectedItem());

		// Each media key holds the selected media's getData(false) result, or null when that
		// selector has no selection.
		data.put("subtitles", ms_subtitles.getSelectedMedia()!=null?ms_subtitles.getSelectedMedia().getData(false):null);
		data.put("trailer_subtitles", ms_trailer_subtitles.getSelectedMedia()!=null?ms_trailer_subtitles.getSelectedMedia().getData(false):null);
		data.put("poster_portrait", ms_poster_portrait.getSelectedMedia()!=null?ms_poster_portrait.getSelectedMedia().getData(false):null);
		data.put("poster_landscape", ms_poster_landscape.getSelectedMedia()!=null?ms_poster_landscape.getSelectedMedia().getData(false):null);
		data.put("poster_shot", ms_poster_shot.getSelectedMedia()!=null?ms_poster_shot.getSelectedMedia().getData(false):null);

		return data;
	}
}
