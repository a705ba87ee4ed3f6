/*
 * An abstract row panel for entity lists, together with a class-wide cache of entity JSON keyed by
 * entity id plus a subclass suffix. setData(JSONObject) decides whether a row must be rebuilt: a
 * message holding only an id is treated as unchanged and replaced by the cached copy, and any
 * fuller message is stored. Each stored entry gets a timestamp, an in-sync marker and an expiry.
 * getRevisions lists the cached id:rev pairs and drops expired entries. All access that changes
 * the cache locks on the cache object itself.
 */
package com.ixtaro.gui.common.entity;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.base.ASEntity;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASPanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JComponent;

import org.json.simple.JSONObject;

public abstract class ASEntityListRowBase extends ASPanel implements Comparable<ASEntityListRowBase>, MouseListener,
		ActionListener {
	private static final long serialVersionUID = 4730966088345862829L;
	public static boolean DEBUG_ENTITY_CACHE = false;
	protected HashMap<String, JComponent> hashed_components;

	public String id, code;
	public int type;
	protected boolean updated;

	public boolean hovered = false, selected = false, within_first_click = false;

	protected int rev;

	private static JSONObject __entity_cache = new JSONObject();

	protected ASPanel p_main;
	protected ASPanel p_children;
	public ASButton b_expand;
	protected ASPanel p_view;

	public ASEntityListRowBase() {
		super(new GridBagLayout());
		// New rows start marked as updated.
		this.updated = true;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * Update entity in view.
	 */
	public abstract boolean setData(JSONObject data, ASEntity entity, boolean expand);

	public abstract String getCacheSuffix();

	/**
	 * Update entity row.
	 * 
	 * @param data
	 * @return True if it needs update
	 */
	public boolean setData(JSONObject data) {
		// A null message always reports that an update is needed and leaves the cache untouched.
		if (data == null) {
			return true;
		}
		int prev_rev = this.rev;
		// A message whose only key is "id", e.g. {"id":"42"}, means the entity is unchanged. If a
		// cached copy exists it is used instead. If nothing is cached, the stub itself is stored
		// with rev -1, and false is still returned.
		boolean in_sync = data.containsKey("id") && data.keySet().size() == 1;
		id = ASUtil.jsonGetString(data, "id");
		String cache_id = id + getCacheSuffix();
		synchronized (__entity_cache) {
			JSONObject cached = ASUtil.jsonGetJSON(__entity_cache, cache_id);
			if (in_sync && cached != null) {
				data = cached;
			}
			this.rev = ASUtil.jsonGetInt(data, "rev", -1);
			// Cache bookkeeping is written into the data object itself: the expiry that
			// getRevisions checks, the time it was cached, and the in-sync flag.
			data.put("__cexp", ASUtil.future(60));
			data.put("__cc", ASUtil.now());
			data.put("__insync", true);
			__entity_cache.put(cache_id, data);
		}
		// Returns false for an id-only message and true for any other message, whatever the old
		// and new revisions are; they only appear in the debug text.
		if (in_sync) {
			debug_ec(cache_id, "hit");
			return false;
		} else {
			debug_ec(cache_id, "needs update (" + rev + "<>" + prev_rev + ")");
			return true;
		}
	}

	public String getEntityCacheId() {
		return id + getCacheSuffix();
	}

	/**
	 * Returns the cached revisions as comma separated "id:rev" pairs, removing expired entries.
	 */
	public static String getRevisions() {
		synchronized (__entity_cache) {
			ArrayList<String> expired_ids = new ArrayList<String>();
			String result = "";
			Date now = ASUtil.now();
			// Keys with a colon after the first character are left out of the list and are never
			// expired here. An example of the output is "42:5,43:7".
			for (String cache_id : (Iterable<String>) __entity_cache.keySet()) {
				if (cache_id.indexOf(":") > 0)
					continue;
				JSONObject data = ASUtil.jsonGetJSON(__entity_cache, cache_id);
				if (data.containsKey("__cexp")) {
					Date date_expiry = ASUtil.jsonGetDate(data, "__cexp");
					if (date_expiry.before(now)) {
						expired_ids.add(cache_id);
						continue;
					}
				}
				int revision = ASUtil.jsonGetInt(data, "rev");
				result += (result.length() > 0 ? "," : "") + cache_id + ":" + revision;
			}
			// Expired keys are removed after the loop, because removing entries from a JSONObject
			// (a HashMap) while iterating its key set would throw ConcurrentModificationException.
			for (String cache_id : expired_ids) {
				JSONObject data = ASUtil.jsonGetJSON(__entity_cache, cache_id);
				debug_ec(cache_id, "EXPIRED! (" + ASUtil.jsonGetDate(data, "__cexp") + ")");
				__entity_cache.remove(cache_id);
			}
			return result;
		}
	}

	/**
	 * Returns -1 when this row's entity is not cached.
	 */
	public int getRevision() {
		synchronized (__entity_cache) {
			String cache_id = getEntityCacheId();
			JSONObject data = ASUtil.jsonGetJSON(__entity_cache, cache_id);
			if (data != null) {
				return ASUtil.jsonGetInt(data, "rev");
			}
			return -1;
		}
	}

	/** Removes a single entry from the cache. */
	public static void invalidate(String cache_id) {
		synchronized (__entity_cache) {
			// The loop stops right after the removal so that the key-set iterator is not advanced
			// after the map has changed.
			for (String id : (Iterable<String>) __entity_cache.keySet()) {
				if (id.equals(cache_id)) {
					__entity_cache.remove(id);
					debug_ec(id, "INVALIDATED! (" + id + ")");
					break;
				}
			}
		}
	}

	public static JSONObject getCachedData(String cache_id) {
		debug_ec(cache_id, "get");
		return ASUtil.jsonGetJSON(__entity_cache, cache_id);
	}

	public static void clearCache() {
		synchronized (__entity_cache) {
			__entity_cache.clear();
		}
	}

	/**
	 * Prints only when DEBUG_ENTITY_CACHE is set. It returns the message so callers can use it
	 * inline, and the entity's "code" value is looked up in the cache for the printed label.
	 */
	public static String debug_ec(String id, String message) {
		if (DEBUG_ENTITY_CACHE) {
			JSONObject data = ASUtil.jsonGetJSON(__entity_cache, id);
			System.err.println("// [ EC '" + ASUtil.jsonGetString(data, "code") + "(" + id + ")' ] " + message);
		}
		return message;
	}
}
