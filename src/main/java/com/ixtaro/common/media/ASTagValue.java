package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.gui.ASWindow;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Tag value, equivalent to ixtaro API tag value object.
 *
 */
public class ASTagValue {
		
	/**
	 * These field names are requested by fetchTagValues() and match the keys read by the JSON
	 * constructor.
	 */
	public static String[] ATTRIBUTES = new String[] {
		"id",
		// Tag
		"tag",
		// Tag value
		"value",
		// Shortened tag value
		"short",
		// User label
		"label",
		// Sort order
		"order",
		// User description
		"description",
		// Currency
		"currency",
		// Optional type identifier
		"type",
		// Optional folder for item
		"folder"
	};
	// Tag value types.
	/** Video. */
	public static final String TYPE_VIDEO="VID";
	/** Audio/sound. */
	public static final String TYPE_SOUND="SND";
	/** Subtitles. */
	public static final String TYPE_SUBTITLES="SUB";
	/** Picture. */
	public static final String TYPE_PICTURE="PIC";
	/** Text document. */
	public static final String TYPE_DOCUMENT="DOC";
	/** DCP. */
	public static final String TYPE_DCP="DCP";
	/** Unknown. */
	public static final String TYPE_UNKNOWN="UNK";

	
	// Tag value category: Master A/V.
	public static final String CAT_MAS="MAS";
	// Tag value category: Source format.
	public static final String CAT_SRC="SRC";
	/** Extension denoting a folder/drive.*/
	public static final String EXT_DIR="[DIR]";
	
	public String id;
	public String tag;
	public String value;
	public String short_value;
	public String label;
	public int order;
	public String description;
	public String currency;
	public String type;
	public String folder;
	
	ASTag _tag;
	static String _last_error;
		
	private static ArrayList<ASTagValue> _tagvalues = new ArrayList<ASTagValue>();
	
	
	/**
	 * Simple wrapping of label to to get a simple tag value.
	 * 
	 * @param label The label
	 */
	public ASTagValue(String label) {
		this.label = label;
	}
	
	/**
	 * Constructor taking tag value dict.
	 * 
	 * @param data A tag value dict
	 */
	public ASTagValue(JSONObject data) {
		this.id = ASUtil.jsonGetString(data, "id");
		this.tag = ASUtil.jsonGetString(data, "tag");
		this.value = ASUtil.jsonGetString(data, "value");
		this.short_value = ASUtil.jsonGetString(data, "short");
		this.label = ASUtil.jsonGetString(data,"label");
		this.order = ASUtil.jsonGetInt(data,"order");
		this.description = ASUtil.jsonGetString(data,"description");
		this.currency = ASUtil.jsonGetString(data,"currency");
		this.type = ASUtil.jsonGetString(data,"type");
		this.folder = ASUtil.jsonGetString(data,"folder");
	}
	
	/**
	 * Constructor expecting simple 3 values.
	 * @param tag_id The tag
	 * @param value The value
	 * @param type The type
	 */
	public ASTagValue(String tag_id, String value, String type) {
		this.id = null;
		this.label = " ";
		this.tag = tag_id;
		this.value = value;
		// This overrides the placeholder label above, e.g. value "x" gives label "custom: x".
		this.label = "custom: "+value;
		this.type = type;
	}
	
	/**
	 * Retrieve tag of tag value.
	 * 
	 * @return The tag
	 */
	public ASTag getTag() {
		// Without an explicit tag, this looks it up by id on every call; the result is not kept.
		if(_tag==null)
			return ASTag.get(this.tag);
		return _tag;
	}
	
	/**
	 * Set tag.
	 * 
	 * @param tag The tag
	 */
	public void setTag(ASTag tag) {
		this._tag = tag;
	}
	
	/**
	 * Retrieve last error produced by getTagValues().
	 * 
	 * @return String error
	 */
	public static String getLastError() {
		return _last_error;
	}
	

	/**
	 * Retrieve all tag values, using caching mechanism.
	 * 
	 * @return List of all tag values
	 */
	public static ArrayList<ASTagValue> getTagValues() {
		return getTagValues(true);
	}

	/**
	 * Retrieve all tag values.
	 * 
	 * @param cached Whether to use cached data or to fetch anew
	 * @return List of tag value instances, or null on error when not cached.
	 */
	public static ArrayList<ASTagValue> getTagValues(boolean cached) {
		try {
			// Uncached calls skip the lock and return the fetch result directly, which is null on
			// a query error.
			if(!cached)
				return fetchTagValues();
			// The fetch below swaps in a new list via setCachedTagValues, so the return reads the
			// field again and yields the freshly stored list. If the fetch fails, the still-empty
			// list is returned instead of null.
			synchronized(_tagvalues) {
				if(_tagvalues.isEmpty())
					fetchTagValues();
				return _tagvalues;
			}
		} catch (IxtaroTokenExpiredException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
			// An expired token asks the window to handle re-login and gives an empty list, never
			// null.
			return new ArrayList<ASTagValue>();
		}
	}
	
	/**
	 * Set tag values in cache.
	 * 
	 * @param tagvalues All values to set
	 */
	public static void setCachedTagValues(ArrayList<ASTagValue> tagvalues) {
		synchronized(_tagvalues) {
			// This keeps the caller's list itself, so a later clearCache() empties that same list.
			ASTagValue._tagvalues = tagvalues;
			ASCommon.warning("Stored "+tagvalues.size()+" tag value(s) in the cache.");
		}
	}
	
	/**
	 * Clear cached list of tag value data.
	 */
	public static void clearCache() {
		synchronized(_tagvalues) {
			_tagvalues.clear();
		}		
	}
	

	/**
	 * Fetch all tag values and store them in the cache.
	 * 
	 * @return List of tag values, or null on error
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<ASTagValue> fetchTagValues()  throws IxtaroTokenExpiredException {
		ASCommon.debug("fetchTagValues()");
		ArrayList<ASTagValue> result = null;
		try {
			JSONObject data = ASCommon.gqlQueryMaster(
				ASGraphQLQuery.build("tagvalues", ATTRIBUTES)
			);
			result = new ArrayList<ASTagValue>();
			ArrayList<JSONObject> tagvalues = (ArrayList<JSONObject>) data.get("tagvalues");
			for(int idx=0; idx<tagvalues.size();idx++) {
				result.add(new ASTagValue(tagvalues.get(idx)));
			}
			// This is reached only after every entry parsed, so a failed query leaves the previous
			// cache untouched.
			setCachedTagValues(result);
		} catch (IxtaroException e) {
			ASCommon.warning(e);
			// This is only set on failure and never reset on success, so it may describe an
			// earlier fetch.
			_last_error = ""+e;
		}
		return result;		
	}
	
	/**
	 * Retrieve tag value for a given id or value.
	 * 
	 * @param id_or_value The id or value
	 * @return Tag value instance
	 */
	public static ASTagValue get(String id_or_value) {
		return get(id_or_value, false);
	}
	
	/**
	 * Retrieve tag value for a given id or value.
	 * 
	 * @param id_or_value The id or value
	 * @param relaxed Whether to return partial matches on value or label
	 * @return Tag value instance
	 */
	public static ASTagValue get(String id_or_value, boolean relaxed) {
		for(ASTagValue tv : getTagValues()) {
			if(!relaxed) {
				// Exact match ignores case, against either id or value.
				if(tv.id.equalsIgnoreCase(id_or_value) || tv.value.equalsIgnoreCase(id_or_value))
					return tv;
			} else {
				// Lowercasing again on each pass has no further effect. Matching is by prefix, and
				// the first entry in cache order wins.
				id_or_value = id_or_value.toLowerCase();
				if(tv.value.toLowerCase().startsWith(id_or_value) ||
					(tv.label!=null && tv.label.toLowerCase().startsWith(id_or_value))) {
					return tv;
				}
			}
		}
		// This is reached when nothing matches, including when the cache could not be loaded.
		return null;
		
	}
	
	/**
	 * Retrieve data dict used by ixtaro API.
	 * 
	 * @return JSONObject describing data
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getData() {
		JSONObject result = new JSONObject();
		result.put("id", this.id);
		result.put("tag", this.tag);
		result.put("value", this.value);
		result.put("short", this.short_value);
		result.put("label", this.label);
		result.put("order", this.order);
		result.put("description", this.description);
		result.put("currency", this.currency);
		result.put("type", this.type);
		return result;
	}
	

	
	public String toString() {
		// An empty or null label falls back to the raw value.
		if(this.label!=null && this.label.length()>0) {
			return this.label;
		} else {
			return this.value;
		}
	}
	
}
