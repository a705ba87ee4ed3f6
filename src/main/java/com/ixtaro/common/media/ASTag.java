/*
 * Holds the tag definitions used to classify media (category, type, aspect, resolution, extension
 * and so on) and matches raw strings against their allowed values. Tags are fetched once from the
 * master GraphQL endpoint and kept in a shared static list, which getTags fills on demand when it
 * is empty. Each tag gathers its own values from the global ASTagValue list when constructed, so
 * tag values must be loaded before tags are built. Lookups by name or id, value matching and type
 * conversion all compare case-insensitively against that cached data.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.gui.ASWindow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.simple.JSONObject;

public class ASTag {

    /**
     * Well-known tag names; isCat, isType and the other predicates compare these against the tag's
     * name, not its id.
     */
    public final static String CAT = "cat";
    public final static String TYPE = "type";
    public final static String CONTENT = "content";
    public final static String FPS = "fps";
    public final static String AUDIO = "audio";
    public final static String LANGUAGE = "language";
    public final static String ASPECT = "aspect";
    public final static String COLORSPACE = "colorspace";
    public final static String RESOLUTION = "resolution";
    public final static String PKG = "pkg";
    public final static String STANDARD = "standard";
    public final static String CRYPT = "crypt";
    public final static String CODEC = "codec";
    public final static String SUBTITLE = "subtitle";
    public final static String ORIENT = "orient";
    public final static String SEASON = "season";
    public final static String EPISODE = "episode";
    public final static String VERSION = "version";
    public final static String COUNTRY = "country";
    public final static String TAIL = "tail";
    public final static String EXT = "ext";
    
    public static String[] ATTRIBUTES = { "id", "name", "type", "tier", "order", "compatible", "description" };
    
    /**
     * Tier codes; the constructor stores whatever integer the server sends and does not check it
     * against these two.
     */
    public static int TIER_DEFAULT = 0;
    public static int TIER_HIDDEN = 1;

    public String id;
    public String name;
    public String type;
    public int tier;
    public int order;
    public String compatible;
    public String description;
    
    /**
     * Shared tag cache; setCachedTags replaces the list object, and readers lock on the list
     * currently held.
     */
    private static ArrayList<ASTag> _tags = new ArrayList<ASTag>();
    
    /**
     * Text of the last IxtaroException from fetchTags; it stays set after later successful
     * fetches.
     */
    private static String _last_error;
    private ArrayList<ASTagValue> values;
    
    /**
     * Fills fields from JSON, then keeps only the global tag values whose tag field equals this id
     * ignoring case, links each back to this tag, and sorts them by order ascending; for orders 3,
     * 1, 2 the list ends up 1, 2, 3.
     */
    public ASTag(JSONObject data) {
        this.id = ASUtil.jsonGetString(data, "id");
        this.name = ASUtil.jsonGetString(data, "name");
        this.type = ASUtil.jsonGetString(data, "type");
        this.tier = ASUtil.jsonGetInt(data, "tier");
        this.order = ASUtil.jsonGetInt(data, "order");
        this.compatible = ASUtil.jsonGetString(data, "compatible");
        this.description = ASUtil.jsonGetString(data, "description");
        
        ArrayList<ASTagValue> all_values = ASTagValue.getTagValues();
        this.values = new ArrayList<ASTagValue>();
        for (int idx=0; idx<all_values.size(); idx++) {
            ASTagValue value = all_values.get(idx);
            if (value.tag.equalsIgnoreCase(this.id)) {
                values.add(value);
                value.setTag(this);
            }
        }
        Collections.sort(values, new Comparator<ASTagValue>() {
            @Override
            public int compare(ASTagValue tv1, ASTagValue tv2) {
                return tv1.order - tv2.order;
            }
        });
        ASCommon.debug("Got " + this.values.size() + " associated value(s) for tag '" + this.name + "'(id:" + this.id + "): " + this.values);
    }
    
    
    public static String getLastError() {
        return _last_error;
    }
    /**
     * Same as the two-argument form, giving null when nothing matches.
     */
    public ASTagValue getValue(String value_or_id) {
        return getValue(value_or_id, null);
    }
    /**
     * Returns the first value, in order sequence, whose value text or id equals the argument
     * ignoring case; otherwise default_value.
     */
    public ASTagValue getValue(String value_or_id, ASTagValue default_value) {
        for (ASTagValue value : this.values) {
            if (value.value.equalsIgnoreCase(value_or_id) || value.id.equalsIgnoreCase(value_or_id)) {
                return value;
            }
        }
        return default_value;
    }
    public boolean hasValue(String value) {
        ASTagValue tv = this.getValue(value);
        if (tv != null) return true;
        return false;
    }
    public ArrayList<ASTagValue> getValues() {
        return this.values;
    }

    /**
     * A tag with no predefined values is treated as custom, accepting free input.
     */
    public boolean isCustom() {
        if (this.values == null || this.values.size()==0) {
            return true;
        }
        return false;
    }
    public boolean isCat() {
        return this.name.equalsIgnoreCase(CAT);
    }
    public boolean isType() {
        return this.name.equalsIgnoreCase(TYPE);
    }
    public boolean isContent() {
        return this.name.equalsIgnoreCase(CONTENT);
    }
    public boolean isTail() {
        return this.name.equalsIgnoreCase(TAIL);
    }
    public boolean isExt() {
        return this.name.equalsIgnoreCase(EXT);
    }
    
    public static ArrayList<ASTag> getTags() {
        return getTags(true);
    }
    
    /**
     * With cached false, always queries the server, which also replaces the cache. With cached
     * true, fetches only when the cache is empty. A token expiry is logged, reported to the main
     * window, and gives an empty list.
     */
    public static ArrayList<ASTag> getTags(boolean cached) {
        try {
            ArrayList<ASTag> result = null;
            if (!cached) {
                result = ASTag.fetchTags();
            } else {
                synchronized (_tags) {
                    if (_tags.isEmpty()) {
                        // fetchTags stores its result through setCachedTags, which swaps the
                        // static field, so the next line reads the newly fetched list.
                        ASTag.fetchTags();
                    }
                    result = _tags;
                }
            }
            return result;            
        } catch (IxtaroTokenExpiredException e) {
            ASCommon.warning(e);
            ASWindow.getWindow().tokenExpired();
        }
        return new ArrayList<ASTag>();
    }
    
    /**
     * Returns the first cached tag whose name or id equals the argument ignoring case, or null;
     * this may trigger a fetch when the cache is empty.
     */
    public static ASTag get(String name_or_id) {
        for (ASTag tag : ASTag.getTags()) {
            if (tag.name.equalsIgnoreCase(name_or_id) || tag.id.equalsIgnoreCase(name_or_id)) {
                return tag;
            }
        }
        return null;
    }
    
    public static void setCachedTags(ArrayList<ASTag> tags) {
        synchronized (ASTag._tags) {
            ASTag._tags = tags;
            ASCommon.info("Stored " + tags.size() + " tag(s) in the cache.");
        }
    }
    public static void clearCache() {
        synchronized (ASTag._tags) {
            ASTag._tags.clear();
        }
    }
    
    /**
     * Returns null if the query throws IxtaroException, recording the message in _last_error; on
     * success every returned tag is built and the list becomes the cache.
     */
    private static ArrayList<ASTag> fetchTags() throws  IxtaroTokenExpiredException {
        ASCommon.debug("fetchTags()");
        ArrayList<ASTag> result = null;
        try {
            JSONObject data = ASCommon.gqlQueryMaster(ASGraphQLQuery.build("tags", ASTag.ATTRIBUTES));
            result = new ArrayList<ASTag>();
            @SuppressWarnings("unchecked")
            ArrayList<JSONObject> tags = (ArrayList<JSONObject>) data.get("tags");
            for (int idx=0; idx<tags.size(); idx++) {
                result.add(new ASTag(tags.get(idx)));
            }
            ASTag.setCachedTags(result);
        } catch (IxtaroException e) {
            ASCommon.warning(e);
            _last_error = "" + e;
        }
        return result;
    }
    
    /**
     * Looks for the "ext" tag and accepts the extension if any global tag value linked to that
     * tag's id equals it ignoring case, for example "MOV" matching a value "mov".
     */
    public static boolean hasFileExtension(String ext) {
        ASTag.getTags();
        for (ASTag tag : ASTag.getTags()) {
            if (tag.name.toLowerCase().equalsIgnoreCase(ASTag.EXT)) {
                // Match against all known tag values belonging to this tag
                ArrayList<ASTagValue> tagvalues = ASTagValue.getTagValues();
                for (ASTagValue tv : tagvalues) {
                    if (tv.tag.equalsIgnoreCase(tag.id)) {
                        if (tv.value.equalsIgnoreCase(ext)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public Object convertRawValue(String value) {
        return ASTag.convertRawValue(value, this.type);
    }


    /**
     * Converts by declared type: "int" and "float" use Integer.valueOf and Double.valueOf, which
     * throw NumberFormatException on bad text; "bool" gives false for anything but "true"; unknown
     * types return the text unchanged.
     */
    public static Object convertRawValue(String value, String type) {
        if (type.equals("string")) {
            return value;
        }
        else if (type.equals("int")) {
            return Integer.valueOf(value);
        }
        else if (type.equals("float")) {
            return Double.valueOf(value);
        }
        else if (type.equals("bool")) {
            return Boolean.valueOf(value);
        }
        else if (type.equals("date")) {
            // Two-digit year pattern read in UTC; a parse failure is logged and yields null
            // instead of throwing.
            DateFormat sdf = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Always utc
            try {
                return sdf.parse(value);
            } catch (Exception e) {
                ASCommon.warning(e);
            }
            return null;
        } 
        return value;
    }
    /**
     * Returns -1 and logs a warning when no tag matches by name or id.
     */
    public static int getOrder(String tagname) {
        ASTag tag = ASTag.get(tagname);
        if (tag == null) {
            ASCommon.warning("(getOrder) Tag '" + tagname + "' not found.");
            return -1;
        }
        return tag.order;
    }
    public boolean suggestValue(String value, ArrayList<ASTagValue> tags) {
        return suggestValue(value, false, tags);
    }
    /**
     * Adds at most one value of this tag to tags and returns true when one is found; an empty
     * value is rejected unless force is set, and null always is.
     */
    public boolean suggestValue(String value, boolean force, ArrayList<ASTagValue> tags) {
        if (value == null || (!force && value.isEmpty())) return false;
        // If tags already holds a value of this tag, nothing is added and the tag counts as
        // already satisfied.
        for (ASTagValue tv : tags) {
            if (tv.tag.equalsIgnoreCase(this.id)) {
                return true;
            }
        }
        // Longest values first
        ArrayList<ASTagValue> values_sorted = new ArrayList<ASTagValue>(this.getValues());
        Collections.sort(values_sorted, new Comparator<ASTagValue>() {
            @Override
            public int compare(ASTagValue tv1, ASTagValue tv2) {
                return tv2.value.length() - tv1.value.length();
            }
        });
        for (int idx=0; idx<values_sorted.size(); idx++) {
            ASTagValue tv = values_sorted.get(idx);
            // A match on the stored value, the label or the short value, each ignoring case, is
            // accepted; the first match in longest-first order wins.
            if (tv.value.equalsIgnoreCase(value) || 
                    (tv.label != null && tv.label.equalsIgnoreCase(value)) || 
                    (tv.short_value != null && tv.short_value.equalsIgnoreCase(value))) {
                tags.add(tv);
                return true;
            }
        }
        // Aliases tried after no direct match: "master" for the category tag maps to value "mas";
        // "s" or "scope" for aspect map to "239"; "f" or "flat" map to "185".
        if (this.isCat() && value.equalsIgnoreCase("master")) {
            tags.add(this.getValue("mas"));
            return true;
        } else if (this.name.equalsIgnoreCase(ASTag.ASPECT) && (value.equalsIgnoreCase("s") || value.equalsIgnoreCase("scope"))) {
            tags.add(this.getValue("239"));
            return true;
        } else if (this.name.equalsIgnoreCase(ASTag.ASPECT) && (value.equalsIgnoreCase("f") || value.equalsIgnoreCase("flat"))) {
            tags.add(this.getValue("185"));
            return true;
        }
        return false;
    }
}
