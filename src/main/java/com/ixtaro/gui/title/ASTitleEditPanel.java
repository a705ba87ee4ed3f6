/*
 * Builds a scrollable Swing form for one media title, prefilled from the given ASTitle, and turns
 * the user's input into title updates. When the title already has an id, the constructor wires the
 * fields to this panel's focus and item listeners. Leaving a text field or picking a combo entry
 * then sends that one attribute through edit, which saves only when the value differs from the
 * title's stored one. When the title has no id, no listeners are added, and a caller uses getData
 * to collect the full set of GraphQL variables. A static flag records whether any edit succeeded
 * since the last panel was built or setUpdated was called.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDatePanel;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASTextField;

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
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Panel allowing updating/creating media title.
 * 
 */
public class ASTitleEditPanel extends ASPanel implements ActionListener, ItemListener, FocusListener {

	private static final long serialVersionUID = 2728571851716603585L;
	private ASTitle title;
	private ASNotificationPanel l_notifications;
	private ASTextField tf_name;
	private ASTextField tf_summary_short;
	private ASComboBox<Integer> cb_year;
	private ASComboBox<String> cb_rating;
	private ASComboBox<String> cb_audience;
	private ASTextField tf_runtime;
	private ASTextField tf_end_credits;
	private ASComboBox<ASTagValue> cb_country;
	private ASTextArea ta_directors;
	private ASTextArea ta_actors;
	private ASTextArea ta_summary_long;
	private ASComboBox<String> cb_genre;
	private ASTextArea ta_keywords;
	private ASDatePanel dp_release_date;
	private Window parent;
	/**
	 * Static, so every instance shares it; each constructor resets it to false, which clears any
	 * result left by a previously opened panel.
	 */
	private static boolean _was_updated;
	
	/**
	 * All widgets are created inside createContentPanel, so the listener wiring below must come
	 * after it or the field references would still be null.
	 */
	public ASTitleEditPanel(final Window parent, final ASTitle title, final ASNotificationPanel l_notifications) {
		super(new GridBagLayout());
		this.title = title;
		this.l_notifications = l_notifications;
		this.parent = parent;
		_was_updated=false;

		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;

		ASScrollPane sp = null;
		add(sp = new ASScrollPane(createContentPanel(), ASScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, ASScrollPane.HORIZONTAL_SCROLLBAR_NEVER), c);
		// The viewport and the scroll pane are both made non-opaque so the background behind the
		// form shows through instead of the scroll pane's own fill.
		sp.getViewport().setOpaque(false);
		sp.setOpaque(false);

		// Listeners are attached only after the combo boxes were filled and given their initial
		// selections, so building the form never triggers a save.
		if (isEdit()) {
			tf_name.addFocusListener(this);
			cb_year.addItemListener(this);
			tf_runtime.addFocusListener(this);
			tf_end_credits.addFocusListener(this);
			cb_country.addItemListener(this);
			cb_audience.addItemListener(this);
			cb_rating.addItemListener(this);
			ta_directors.addFocusListener(this);
			ta_actors.addFocusListener(this);
			tf_summary_short.addFocusListener(this);
			ta_summary_long.addFocusListener(this);
			cb_genre.addItemListener(this);
			ta_keywords.addFocusListener(this);
			dp_release_date.addFocusListener(this);
		}
		updateTitleEditPanel();
	}
	
	/**
	 * A non-null id marks an existing title, whose changes are saved field by field; a null id
	 * marks a new title, whose values are gathered all at once by getData.
	 */
	public boolean isEdit() {
		if (title.id != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the field's current text, which may differ from the saved name if the field has not
	 * lost focus yet.
	 */
	public String getTitleName() {
		return tf_name.getText();
	}


	
	private ASPanel createNamePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.insets = new Insets(5, 5, 5, 5);
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		p.add(new ASLabel("Name:"), c);
		p.add(tf_name = new ASTextField(title.name), c);
		ASGUI.setComponentDimensions(tf_name, 300, tf_name.getPreferredSize().height);
		p.add(new ASLabel("Release date:"), c);
		// dp_release_date is assigned only after the ASDatePanel constructor returns, so the null
		// check skips any callback fired before then; isEdit keeps a new title from being saved
		// field by field.
		p.add(dp_release_date = new ASDatePanel(parent, title.releaseDate, new Runnable() {
			@Override
			public void run() {
				if (dp_release_date!=null && isEdit()) {
					edit("releaseDate", dp_release_date.getDate(), title.releaseDate);
				}
			}
		}), c);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel(), c);
		return p;
	}

	private ASPanel createHeaderPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();

		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;

		p.add(new ASLabel("Year:"), c);
		p.add(cb_year = new ASComboBox<Integer>(), c);
		ASGUI.setComponentDimensions(cb_year, 60, cb_year.getPreferredSize().height);
		// Years run from the current calendar year down to 1801, newest first; the matching year
		// is always the item just added, so its index is getItemCount() - 1. For example, in 2024
		// with title.year 2020, the match is the fifth item, at index 4. A year outside this range
		// gets no explicit selection.
		for (int i = Calendar.getInstance().get(Calendar.YEAR); i > 1800; i--) {
			cb_year.addItem(i);
			if (i == title.year) {
				cb_year.setSelectedIndex(cb_year.getItemCount() - 1);
			}
		}

		p.add(new ASLabel("Run time:"), c);
		p.add(tf_runtime = new ASTextField(title.run_time), c);
		tf_runtime.setToolTipText("The duration of the title on the form hh:mm:ss or mm:ss.");
		ASGUI.setComponentDimensions(tf_runtime, 60, tf_runtime.getPreferredSize().height);

		p.add(new ASLabel("End credits:"), c);
		p.add(tf_end_credits = new ASTextField(title.end_credits), c);
		ASGUI.setComponentDimensions(tf_end_credits, 60, tf_end_credits.getPreferredSize().height);
		tf_end_credits.setToolTipText("The position in title where end credits crawl beings, on the form: hh:mm:ss or mm:ss.");
		
		p.add(new ASLabel("Country:"), c);
		p.add(cb_country = new ASComboBox<ASTagValue>(), c);
		// Items are added in the tag's own order, so the list index i is also the combo index;
		// country is matched on tv.value ignoring case.
		ASTag region_tag = ASTag.get("country");
		for (int i = 0; i < region_tag.getValues().size(); i++) {
			ASTagValue tv = region_tag.getValues().get(i);
			cb_country.addItem(tv);
			if (tv.value.equalsIgnoreCase(title.country)) {
				cb_country.setSelectedIndex(i);
			}
		}

		p.add(new ASLabel("Audience:"), c);
		p.add(cb_audience = new ASComboBox<String>(), c);		
		// Audience matching ignores case, so a stored "children" still selects "Children"; any
		// other stored value gets no explicit selection.
		for (String audience : new String[] { "General", "Children"}) {
			cb_audience.addItem(audience);
			if (audience.equalsIgnoreCase(title.audience)) {
				cb_audience.setSelectedItem(audience);
			}
		}

		p.add(new ASLabel("Rating:"), c);
		p.add(cb_rating = new ASComboBox<String>(), c);
		ASGUI.setComponentDimensions(cb_rating, 60, cb_rating.getPreferredSize().height);
		// Unlike the other combos, rating matching is case-sensitive, and the null check skips the
		// lookup for a title with no rating.
		for (String rating : ASTitle.getRatings()) {
			cb_rating.addItem(rating);
			if (title.rating != null && title.rating.equals(rating)) {
				cb_rating.setSelectedIndex(cb_rating.getItemCount() - 1);
			}
		}

		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASPanel(), c);
		return p;
	}

	private ASPanel createStaffPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 50;
		p.add(new ASLabel("Director(s)"), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel("Actor(s)"), c);
		c.weighty = 100;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = 1;
		p.add(ta_directors = new ASTextArea(title.directors), c);
		ta_directors.setRows(3);
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(ta_actors = new ASTextArea(title.actors), c);
		ta_actors.setRows(3);
		return p;
	}

	private ASPanel createSummaryPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p.add(ASGUI.createFormPanel("Short summary:", tf_summary_short = new ASTextField(title.short_summary), Integer.MAX_VALUE), c);
		p.add(new ASLabel("Long summary:"), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(ta_summary_long = new ASTextArea(title.long_summary), c);
		ta_summary_long.setRows(3);
		ta_summary_long.setLineWrap(true);
		ta_summary_long.setWrapStyleWord(true);
		ASGUI.setComponentDimensions(ta_summary_long, 500, 70);
		return p;
	}

	private ASPanel createGenrePanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		p.add(ASGUI.createFormPanel("Genre:", cb_genre = new ASComboBox<String>(), Integer.MAX_VALUE), c);
		// Genre matching ignores case; a stored genre missing from this fixed list gets no
		// explicit selection.
		for (String genre : new String[] { "Action", "Adventure", "Animation", "Biography", "Children", "Classic", "Comedy", "Crime", "Cult", "Documentary", "Drama", "Entertainment", "Family", "Fantasy", "Film-Noir", "History", "Horror", "Music", "Musical", "Mystery", "Romance", "Sci-Fi", "Sport", "Thriller", "War", "Western", "Other" }) {
			cb_genre.addItem(genre);
			if (genre.equalsIgnoreCase(title.genre)) {
				cb_genre.setSelectedItem(genre);
			}
		}
		p.add(new ASLabel("Keywords:"), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		p.add(ta_keywords = new ASTextArea(title.keywords), c);
		ta_keywords.setRows(2);
		ta_keywords.setLineWrap(true);
		ta_keywords.setWrapStyleWord(true);
		ASGUI.setComponentDimensions(ta_keywords, 500, 40);

		return p;
	}

	private ASPanel createContentPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		c.insets = new Insets(5, 10, 5, 10);
		p.add(createNamePanel(), c);
		p.add(createHeaderPanel(), c);
		p.add(createStaffPanel(), c);
		p.add(createSummaryPanel(), c);
		p.add(createGenrePanel(), c);
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 100;
		p.add(new ASLabel(), c);
		return p;
	}
	
	public void updateTitleEditPanel() {
	}
	
	/**
	 * Builds the variables for a full create or update from the current widget state. id and mrev
	 * are sent only for an existing title, and mrev is left out when it is -1. imdb and metadata
	 * come from the title object and are sent only when non-null. All other fields are read from
	 * the widgets.
	 */
	public ArrayList<ASGraphQLVariable> getData() {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();

		if (title.id != null) {
			vars.add(new ASGraphQLVariable("id", new ObjectId(title.id)));
			//Provide mutation revision if available
			if (title.mrev != -1) {
				vars.add(new ASGraphQLVariable("mrev", title.mrev));
			}
		}

		if (title.imdb != null) {
			vars.add(new ASGraphQLVariable("imdb", title.imdb));
		}
		vars.add(new ASGraphQLVariable("name", tf_name.getText()));
		vars.add(new ASGraphQLVariable("year", cb_year.getSelectedItem()));
		vars.add(new ASGraphQLVariable("runTime", tf_runtime.getText()));
		vars.add(new ASGraphQLVariable("endCredits", tf_end_credits.getText()));
		// The country combo holds ASTagValue items, so the stored string value is sent rather than
		// the item itself.
		vars.add(new ASGraphQLVariable("country", ((ASTagValue) cb_country.getSelectedItem()).value));
		vars.add(new ASGraphQLVariable("rating", cb_rating.getSelectedItem()));
		vars.add(new ASGraphQLVariable("directors", ta_directors.getText()));
		vars.add(new ASGraphQLVariable("actors", ta_actors.getText()));
		vars.add(new ASGraphQLVariable("shortSummary", tf_summary_short.getText()));
		vars.add(new ASGraphQLVariable("longSummary", ta_summary_long.getText()));
		vars.add(new ASGraphQLVariable("genre", cb_genre.getSelectedItem()));
		vars.add(new ASGraphQLVariable("keywords", ta_keywords.getText()));
		vars.add(new ASGraphQLVariable("audience", cb_audience.getSelectedItem()));
		// The release date is given the explicit datetime type, while every other variable uses
		// the untyped constructor.
		vars.add(new ASGraphQLVariable(ASGraphQLVariable.TYPE_DATETIME, "releaseDate", dp_release_date.getDate()));
		if (title.metadata!=null)
			vars.add(new ASGraphQLVariable("metadata", title.metadata));
		return vars;
	}
	

	/**
	 * Sends a single-attribute update when the new value differs from the previous one. Both
	 * values are compared through String.valueOf, ignoring case. For example, year 1999 against
	 * title.year 1999 gives "1999" and "1999", so nothing is sent; changing "matrix" to "Matrix"
	 * also sends nothing. On success the method shows an info notice, calls
	 * ASTitle.invalidateFetchedTitles and sets the static flag. On IxtaroException it shows the
	 * error. On token expiry it logs a warning and hands over to the main window's tokenExpired.
	 */
	private void edit(String attribute, Object value, Object prev_value) {
		if (!String.valueOf(value).equalsIgnoreCase(String.valueOf(prev_value))) {
			// The previous notice is hidden before each attempt so an old success or error message
			// does not stay next to the new result.
			l_notifications.hideNotification();
			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
			vars.add(new ASGraphQLVariable(attribute, value));
			try {
				title.edit(vars);
				l_notifications.showNotification(ASLogRecord.INFO, "Updated title '" + attribute + "' > " + value);
				ASTitle.invalidateFetchedTitles();
				_was_updated=true;
			} catch (IxtaroException e) {
				l_notifications.showNotification(ASLogRecord.ERROR, "Failed to update title '" + attribute + "' attribute: "+e);
			} catch (IxtaroTokenExpiredException e) {
				ASCommon.warning(e);
				ASWindow.getWindow().tokenExpired();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A selection change fires an event for the item being deselected and another for the new
		// one; only SELECTED is handled, so each change triggers one edit with the new item.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		if (e.getSource() == cb_year) {
			edit("year", cb_year.getSelectedItem(), title.year);
		} else if (e.getSource() == cb_country) {
			edit("country", ((ASTagValue) cb_country.getSelectedItem()).value, title.country);
		} else if (e.getSource() == cb_audience) {
			edit("audience", cb_audience.getSelectedItem(), title.audience);
		} else if (e.getSource() == cb_rating) {
			edit("rating", cb_rating.getSelectedItem(), title.rating);
		} else if (e.getSource() == cb_genre) {
			edit("genre", cb_genre.getSelectedItem(), title.genre);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Runs on every focus loss; edit drops the call when the text matches the title's stored
		// value, so simply tabbing through the form sends nothing.
		if (e.getSource() == tf_name) {
			edit("name", tf_name.getText(), title.name);
		} else if (e.getSource() == tf_runtime) {
			edit("runTime", tf_runtime.getText(), title.run_time);
		} else if (e.getSource() == tf_end_credits) {
			edit("endCredits", tf_end_credits.getText(), title.end_credits);
		} else if (e.getSource() == ta_directors) {
			edit("directors", ta_directors.getText(), title.directors);
		} else if (e.getSource() == ta_actors) {
			edit("actors", ta_actors.getText(), title.actors);
		} else if (e.getSource() == tf_summary_short) {
			edit("shortSummary", tf_summary_short.getText(), title.short_summary);
		} else if (e.getSource() == ta_summary_long) {
			edit("longSummary", ta_summary_long.getText(), title.long_summary);
		} else if (e.getSource() == ta_keywords) {
			edit("keywords", ta_keywords.getText(), title.keywords);
		}
	}

	/**
	 * Static, so the result can be set or read without a panel instance, including after the panel
	 * is gone.
	 */
	public static void setUpdated(boolean updates) {
		_was_updated = updates;
	}
	
	public static boolean wasUpdated() {
		return _was_updated;
	}
}
