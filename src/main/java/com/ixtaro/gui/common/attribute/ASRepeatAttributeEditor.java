/*
 * Editor for a repeat schedule held as a JSON object with a "type" key and a sub-object named
 * after that type. The type combo (none, hourly, daily, monthly) selects which of three sub-panels
 * is visible, and each panel's combos and checkboxes hold that type's settings. setValue copies
 * the JSON into the controls, getValue builds a new JSON object from them, and strRepeat renders
 * the same structure as a sentence for the widget label. Changing the type reaches
 * itemStateChanged, which reruns updateEditor to swap panels.
 */
package com.ixtaro.gui.common.attribute;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JComponent;

import org.json.simple.JSONObject;

public class ASRepeatAttributeEditor extends ASAttributeEditorBase implements ItemListener {

	private static final long serialVersionUID = -2030316030847958268L;

	public static final String REPEAT_NONE = "none";
	public static final String REPEAT_HOURLY = "hourly";
	public static final String REPEAT_DAILY = "daily";
	public static final String REPEAT_MONTHLY = "monthly";

	ASComboBox<String> cb_type;

	ASPanel p_hourly;
	ASComboBox<String> cb_hourly_minute;

	ASPanel p_daily;
	/**
	 * Keys are the lowercase day names that are also the JSON keys. Each entry is read and written
	 * by key, so the unordered HashMap iteration does not matter.
	 */
	HashMap<String, ASCheckBox> cb_daily_weekdays = new HashMap<String, ASCheckBox>();
	ASComboBox<String> cb_daily_hour;

	ASPanel p_monthly;
	ASComboBox<String> cb_monthly_day;
	ASComboBox<String> cb_monthly_hour;

	public ASRepeatAttributeEditor(Window owner, String title, ASOnEditAttribute on_edit) {
		super(owner, title, on_edit);
	}

	@Override
	protected void createEditPanel(ASPanel p_content, GridBagConstraints c) {
		p_content.add(ASGUI.createFormPanel(getName(), cb_type = new ASComboBox<String>(new String[] { REPEAT_NONE,
				REPEAT_HOURLY, REPEAT_DAILY, REPEAT_MONTHLY })), c);
		cb_type.addItemListener(this);

		// All three panels are added at once; updateEditorChild hides those that do not match the
		// selected type.
		p_content.add(p_hourly = createHourlyPanel(), c);
		p_content.add(p_daily = createDailyPanel(), c);
		p_content.add(p_monthly = createMonthlyPanel(), c);
	}

	private ASPanel createHourlyPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets.left = 10;
		c.insets.top = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.left = 1;
		p.add(cb_hourly_minute = new ASComboBox<String>());
		// Items are zero-padded "00" to "59", so setValue formats the stored minute the same way
		// to match an item, for example 5 becomes "05".
		for (int i = 0; i < 60; i++)
			cb_hourly_minute.addItem(String.format("%02d", i));
		p.add(ASGUI.createFormPanel("At minute:", cb_hourly_minute), c);
		return p;
	}

	private ASPanel createDailyPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets.left = 10;
		c.insets.top = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(new ASLabel("At week day:"), c);
		ASPanel p_weekdays = new ASPanel(new GridBagLayout());
		GridBagConstraints c_weekdays = ASGUI.createDefaultGridbagconstraints();
		c_weekdays.anchor = GridBagConstraints.CENTER;
		c_weekdays.gridheight = GridBagConstraints.REMAINDER;
		// Every checkbox starts selected, so a new daily schedule covers all days. Their action
		// events reach the base actionPerformed, which reruns updateEditor.
		for (String wd : new String[] { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" }) {
			ASCheckBox cb;
			cb_daily_weekdays.put(wd, cb = new ASCheckBox(ASUtil.UCFC(wd.substring(0, 2))));
			p_weekdays.add(cb, c_weekdays);
			cb.setSelected(true);
			cb.addActionListener(this);
		}
		c_weekdays.weightx = 100;
		c_weekdays.gridwidth = GridBagConstraints.REMAINDER;
		p_weekdays.add(new ASLabel(), c_weekdays);
		p.add(p_weekdays, c);
		cb_daily_hour = new ASComboBox<String>();
		for (int i = 0; i < 24; i++)
			cb_daily_hour.addItem(String.format("%02d", i));
		c.insets.left = 1;
		p.add(ASGUI.createFormPanel("At hour:", cb_daily_hour), c);
		return p;
	}

	private ASPanel createMonthlyPanel() {
		ASPanel p = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets.left = 10;
		c.insets.top = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.left = 1;
		cb_monthly_day = new ASComboBox<String>();
		// Days run from "1" to "31" without padding, so setValue uses plain concatenation and
		// getValue uses parseInt.
		for (int i = 1; i < 32; i++)
			cb_monthly_day.addItem("" + i);
		p.add(ASGUI.createFormPanel("At day:", cb_monthly_day), c);

		cb_monthly_hour = new ASComboBox<String>();
		for (int i = 0; i < 24; i++)
			cb_monthly_hour.addItem(String.format("%02d", i));
		p.add(ASGUI.createFormPanel("At hour:", cb_monthly_hour), c);
		return p;
	}

	/**
	 * For none, or any type outside the three, all panels are hidden.
	 */
	@Override
	protected void updateEditorChild() {
		String type = (String) cb_type.getSelectedItem();
		p_hourly.setVisible(REPEAT_HOURLY.equals(type));
		p_daily.setVisible(REPEAT_DAILY.equals(type));
		p_monthly.setVisible(REPEAT_MONTHLY.equals(type));
	}

	@Override
	protected JComponent getEditorWidget() {
		return cb_type;
	}

	@Override
	protected void setValue(Object value) {
		// Null, a non-JSON value and an empty object all select none.
		if (value == null || !(value instanceof JSONObject) || ((JSONObject) value).isEmpty()) {
			cb_type.setSelectedItem(REPEAT_NONE);
		} else {
			JSONObject repeat = (JSONObject) value;
			String type = ASUtil.jsonGetString(repeat, "type");
			// Missing fields fall back to defaults: minute and hour 0, and each weekday true.
			cb_type.setSelectedItem(type);
			if (REPEAT_HOURLY.equals(type)) {
				JSONObject hourly = ASUtil.jsonGetJSON(repeat, REPEAT_HOURLY);
				cb_hourly_minute.setSelectedItem(String.format("%02d",
						ASUtil.jsonGetInt(hourly, "minute", 0)));
			} else if (REPEAT_DAILY.equals(type)) {
				JSONObject daily = ASUtil.jsonGetJSON(repeat, REPEAT_DAILY);
				for (String wd : cb_daily_weekdays.keySet()) {
					cb_daily_weekdays.get(wd).setSelected(ASUtil.jsonGetBool(daily, wd, true));
				}
				cb_daily_hour.setSelectedItem(String.format("%02d", ASUtil.jsonGetInt(daily, "hour", 0)));
			} else if (REPEAT_MONTHLY.equals(type)) {
				JSONObject monthly = ASUtil.jsonGetJSON(repeat, REPEAT_MONTHLY);
				cb_monthly_day.setSelectedItem("" + ASUtil.jsonGetInt(monthly, "day", 0));
				cb_monthly_hour.setSelectedItem(String.format("%02d", ASUtil
						.jsonGetInt(monthly, "hour", 0)));
			}
		}
	}

	/**
	 * Returns null for none rather than an empty object; setValue and strRepeat treat null as
	 * none, so the value round-trips. For example, daily at "09" with only Monday unchecked gives
	 * {"type":"daily","daily":{"monday":false,...,"hour":9}}. parseInt works because every item is
	 * a digit string, so "09" becomes 9.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getValue() {
		if (cb_type.getSelectedItem() == null || cb_type.getSelectedItem().equals(REPEAT_NONE)) return null;
		String type = (String) cb_type.getSelectedItem();
		JSONObject result = new JSONObject();
		result.put("type", type);
		if (REPEAT_HOURLY.equals(type)) {
			JSONObject hourly = new JSONObject();
			hourly.put("minute", Integer.parseInt((String) cb_hourly_minute.getSelectedItem()));
			result.put(REPEAT_HOURLY, hourly);
		} else if (REPEAT_DAILY.equals(type)) {
			JSONObject daily = new JSONObject();
			for (String wd : cb_daily_weekdays.keySet()) {
				daily.put(wd, cb_daily_weekdays.get(wd).isSelected());
			}
			daily.put("hour", Integer.parseInt((String) cb_daily_hour.getSelectedItem()));
			result.put(REPEAT_DAILY, daily);
		} else if (REPEAT_MONTHLY.equals(type)) {
			JSONObject monthly = new JSONObject();
			monthly.put("day", Integer.parseInt((String) cb_monthly_day.getSelectedItem()));
			monthly.put("hour", Integer.parseInt((String) cb_monthly_hour.getSelectedItem()));
			result.put(REPEAT_MONTHLY, monthly);
		}
		return result;
	}

	@Override
	public int getHeight() {
		// Adds 200 to the base height, giving 320 while DEFAULT_HEIGHT keeps 120.
		return DEFAULT_HEIGHT + 200;
	}

	@Override
	public String repr(Object value) {
		// Casts the value to JSONObject, so a non-null value must be one.
		return ASUtil.UCFC(strRepeat(value != null ? (JSONObject) value : null));
	}

	/**
	 * Builds the label text per type. A null or empty object, or type none, gives "none". An
	 * unknown type is appended as it stands.
	 */
	public static String strRepeat(JSONObject repeat) {
		if (repeat == null || repeat.isEmpty()) return REPEAT_NONE;
		String type = ASUtil.jsonGetString(repeat, "type");
		if (REPEAT_NONE.equals(type)) return REPEAT_NONE;
		StringBuilder sb = new StringBuilder();
		if (REPEAT_HOURLY.equals(type)) {
			JSONObject hourly = ASUtil.jsonGetJSON(repeat, REPEAT_HOURLY);
			sb.append(REPEAT_HOURLY).append(" at ").append(ASUtil.jsonGetString(hourly, "minute", "00")).append(" minute");
		} else if (REPEAT_DAILY.equals(type)) {
			JSONObject daily = ASUtil.jsonGetJSON(repeat, REPEAT_DAILY);
			// getValue never writes a daily "minute", so that part of the text comes from the "00"
			// fallback.
			sb.append(REPEAT_DAILY).append(" at ").append(ASUtil.jsonGetString(daily, "hour", "00")).append(":")
					.append(ASUtil.jsonGetString(daily, "minute", "00"));
			boolean all_weekdays = true;
			for (String wd : new String[] { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday",
					"sunday" }) {
				// A missing weekday counts as selected, matching setValue. The day list is added
				// only when some day is off, so a schedule without Tuesday lists the other six.
				if (!ASUtil.jsonGetBool(daily, wd, true)) {
					all_weekdays = false;
					break;
				}
			}
			if (!all_weekdays) {
				sb.append(" on ");
				boolean first = true;
				for (String wd : new String[] { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday",
						"sunday" }) {
					if (ASUtil.jsonGetBool(daily, wd, true)) {
						if (!first) sb.append(", ");
						sb.append(ASUtil.UCFC(wd + "s"));
						first = false;
					}
				}
			}
		} else if (REPEAT_MONTHLY.equals(type)) {
			JSONObject monthly = ASUtil.jsonGetJSON(repeat, REPEAT_MONTHLY);
			sb.append(REPEAT_MONTHLY).append(" on day ").append(ASUtil.jsonGetString(monthly, "day", "1")).append(" at ")
					.append(ASUtil.jsonGetString(monthly, "hour", "00")).append(":00");
		} else {
			sb.append(type);
		}
		return sb.toString();
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// The combo fires a DESELECTED event for the old item and a SELECTED event for the new
		// one; reacting only to SELECTED runs updateEditor once per change.
		if (e.getStateChange() != ItemEvent.SELECTED) return;
		updateEditor();
	}
	
}
