/*
 * Wraps one media entry of a title and talks to a GraphQL backend through ASCommon.gqlQuery to
 * fetch, create, edit, probe and delete media, read and write tags, and create proxies. Static
 * fetch and create methods build a list of ASGraphQLVariable filters, run a query or mutation, and
 * turn each returned JSON object into an ASMedia through the JSON constructor. That constructor
 * joins the owning title's path with the media's relative path. Tag, video and checksum helpers
 * read only what the object already holds in metadata, proxies and checksum, while the methods
 * that swallow IxtaroException record its text in the shared static _last_error.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * A media record built from backend JSON, holding its id, relative media_path, status, checksum,
 * metadata, collections and proxies beside the file fields inherited from ASFile.
 */
public class ASMedia extends ASFile {

	public String id;
	public String name;
	/**
	 * Path relative to the owning title; the inherited path field holds the full path built from
	 * it.
	 */
	public String media_path;

	public String status;
	public String description;
	public String checksum;
	public String quality;
	/**
	 * Raw metadata object; the tag helpers read its "tags" entry and the video helpers read its
	 * "ffprobe" entry.
	 */
	public JSONObject metadata;
	public ArrayList<JSONObject> collections;
	/**
	 * Proxy map keyed by ASProxy.typeToKey; createProxy replaces it with the map the server
	 * returns.
	 */
	public JSONObject proxies;
	public int foldermode;
	public String creator;
	public boolean offline;

	/**
	 * Fields selected for every media query and mutation here, which is also the set of keys the
	 * JSON constructor reads.
	 */
	public static String[] ATTRIBUTES = { "id", "title", "name", "path", "status", "filetype", "size", "creator",
			"created", "size", "checksum", "quality", "description", "metadata", "proxies", "foldermode",
			"offline" };

	public static String[] TAGVALUE_ATTRIBUTES = { "id", "media", "tag", "tagvalue", "value", "type" };

	public static String[] MEDIAQUALITIES_ATTRIBUTES = { "id", "name", "level", "description", "builtin" };

	public static final int GENERAL_TYPE_VIDEO = 1;
	public static final int GENERAL_TYPE_MOVIE = 2;
	public static final int GENERAL_TYPE_SOUND = 3;
	public static final int GENERAL_TYPE_PICTURE = 4;
	public static final int GENERAL_TYPE_DOC = 5;

	public static final int GENERAL_TYPE_SUBTITLE = 6;

	public static final int GENERAL_TYPE_FILE = 98;
	public static final int GENERAL_TYPE_FOLDER = 98;

	public static final String STATUS_UPLOADING = "uploading";
	public static final String STATUS_TRANSCODING = "transcoding";
	public static final String STATUS_ACTIVE = "online";
	public static final String STATUS_ARCHIVED = "archived";
	public static final String STATUS_DELETED = "deleted";

	/**
	 * FOLDERMODE_DEFAULT is what the JSON constructor uses when the data has no foldermode key.
	 */
	public static final int FOLDERMODE_DEFAULT = 0;
	public static final int FOLDERMODE_PRESERVE = 1;
	public static final int FOLDERMODE_TITLE_ROOT = 2;

	public static final String MEDIA_QUALITY_STATUS_PENDING = "pending";
	public static final String MEDIA_QUALITY_STATUS_QUEUED = "queued";
	public static final String MEDIA_QUALITY_STATUS_RUNNING = "running";
	public static final String MEDIA_QUALITY_STATUS_DONE = "done";
	public static final String MEDIA_QUALITY_STATUS_VALIDATED = "validated";
	public static final String MEDIA_QUALITY_STATUS_FAILED = "failed";

	public static final String DELETE_MODE_RESTORE = "restore";
	public static final String DELETE_MODE_LEAVE = "leave";
	public static final String DELETE_MODE_DELETE = "delete";

	/**
	 * The title must be non-null because its volume and path are copied, and "size" must be a
	 * string holding a long, since it goes through Long.valueOf and a bad value throws
	 * NumberFormatException. For example, a title path "/vol/t1" and a media path "clips/a.mov"
	 * give the path "/vol/t1/clips/a.mov".
	 */
	public ASMedia(JSONObject data, ASTitle title) {
		super(1, 2);
		this.title = ASUtil.jsonGetString(data, "title");
		this.media_path = ASUtil.jsonGetString(data, "path");
		this.filetype = ASUtil.jsonGetInt(data, "filetype");
		this.size = Long.valueOf(ASUtil.jsonGetString(data, "size"));
		this.id = ASUtil.jsonGetString(data, "id");
		// The inherited media field mirrors this object's own id.
		this.media = this.id;
		this.name = ASUtil.jsonGetString(data, "name");
		this.status = ASUtil.jsonGetString(data, "status");
		this.checksum = ASUtil.jsonGetString(data, "checksum");
		this.quality = ASUtil.jsonGetString(data, "quality");
		this.created = ASUtil.jsonGetDate(data, "created");
		this.creator = ASUtil.jsonGetString(data, "creator");
		this.description = ASUtil.jsonGetString(data, "description");
		this.metadata = ASUtil.jsonGetJSON(data, "metadata");
		// collections and proxies are only set when the key is present, so they stay null
		// otherwise.
		if (data.containsKey("collections")) {
			this.collections = (ArrayList<JSONObject>) data.get("collections");
		}
		if (data.containsKey("proxies")) {
			this.proxies = ASUtil.jsonGetJSON(data, "proxies");
		}
		this.foldermode = ASUtil.jsonGetInt(data, "foldermode", FOLDERMODE_DEFAULT);
		this.offline = ASUtil.jsonGetBool(data, "offline");

		this.volume = title.volume;
		this.path = title.path + "/" + this.media_path;

	}

	/**
	 * Wraps an existing file under a known id; none of the JSON-derived fields such as media_path
	 * or metadata are set here.
	 */
	public ASMedia(ASFile file, String id) {
		super(file);
		this.id = id;
	}

	public boolean available() {
		return (!offline);
	}

	@Override
	public String getFilename() {
		// A forward slash is searched first and a backslash only when no slash exists, so
		// "a/b/c.mov" gives "c.mov" and "dir\clip.mov" gives "clip.mov". media_path must be
		// non-null.
		String filename = this.media_path;
		int idx = filename.lastIndexOf("/");
		if (idx == -1) {
			idx = filename.lastIndexOf("\\");
		}
		if (idx != -1) {
			filename = filename.substring((idx + 1));
		} else {
			filename = this.media_path;
		}
		return filename;
	}

	public String getFolder() {
		// Mirrors getFilename but keeps the part before the last separator, so "a/b/c.mov" gives
		// "a/b" and a bare "c.mov" gives the empty string.
		String folder = this.media_path;
		int idx = folder.lastIndexOf("/");
		if (idx == -1) {
			idx = folder.lastIndexOf("\\");
		}
		if (idx != -1) {
			folder = folder.substring(0, idx);
		} else {
			folder = "";
		}
		return folder;
	}

	/**
	 * Returns the text of the last IxtaroException swallowed by fetchMedias, fetchTags or
	 * fetchMediaQualities; a later success does not clear it.
	 */
	public static String getLastError() {
		return _last_error;
	}

	/**
	 * Reads the "type" tag from the local metadata without any backend call, giving the empty
	 * string when the tag is absent.
	 */
	public String getMediaType() throws IxtaroTokenExpiredException {
		String type = null;
		if (type == null) {
			type = (String) this.getTagValue("type");
		}
		return type != null ? type : "";
	}

	static String _last_error;

	/**
	 * Set only after a successful fetchMedias, in milliseconds.
	 */
	static int _last_fetch_time_ms;

	public static ASMedia fetchMedia(ObjectId id) throws IxtaroTokenExpiredException, IxtaroException {
		return fetchMedia(id, null, null, null);
	}

	public static ASMedia fetchMedia(ASTitle title, String path) throws IxtaroTokenExpiredException, IxtaroException {
		return fetchMedia(null, title, null, path);
	}

	/**
	 * Each non-null, non-empty argument becomes a query filter. When no title is passed, the
	 * owning title is resolved through ASTitle.get from the "title" id in the response. Returns
	 * null when the response has no "media" object.
	 */
	public static ASMedia fetchMedia(ObjectId id, ASTitle title, String tags, String path)
			throws IxtaroTokenExpiredException, IxtaroException {
		ASCommon.debug("fetchMedia(" + id + ")");
		ASMedia result = null;
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		if (id != null) {
			vars.add(new ASGraphQLVariable("id", id));
		}
		if (title != null) {
			vars.add(new ASGraphQLVariable("title", new ObjectId(title.id)));
		}
		if (tags != null && tags.length() > 0) {
			vars.add(new ASGraphQLVariable("tags", tags));
		}
		if (path != null && path.length() > 0) {
			vars.add(new ASGraphQLVariable("path", path));
		}
		ASGraphQLQuery q = ASGraphQLQuery.build("media", vars, ATTRIBUTES);
		JSONObject data = ASCommon.gqlQuery(q);
		JSONObject media_data = ASUtil.jsonGetJSON(data, "media");
		if (media_data != null) {
			result = new ASMedia(media_data, title != null ? title : ASTitle.get(ASUtil.jsonGetString(media_data, "title")));
		}
		return result;
	}

	/**
	 * Joins the ids of the given tag values with commas, so ids a and b become "a,b"; a null or
	 * empty list sends no tag filter at all.
	 */
	public static ArrayList<ASMedia> fetchMedias(ASTitle title, ArrayList<ASTagValue> tags, String search_text)
			throws IxtaroTokenExpiredException {
		String s_tags = null;
		if (tags != null && tags.size() > 0) {
			s_tags = "";
			for (ASTagValue tag : tags) {
				s_tags += ((s_tags.length() > 0 ? "," : "") + tag.id);
			}
		}
		return fetchMedias(title, s_tags, search_text, null);
	}

	public static ArrayList<ASMedia> fetchMedias(ASTitle title, ArrayList<String> paths) throws IxtaroTokenExpiredException {
		return fetchMedias(title, null, null, paths);
	}

	/**
	 * Returns null rather than an empty list when the query throws IxtaroException, after logging
	 * it and storing it in _last_error. The collections flag is always sent, so returned records
	 * can carry their collections.
	 */
	public static ArrayList<ASMedia> fetchMedias(ASTitle title, String tags, String search_text, ArrayList<String> paths)
			throws IxtaroTokenExpiredException {
		ASCommon.debug("fetchMedias(" + title + "," + tags + "," + search_text + "," + paths + ")");
		long start = System.currentTimeMillis();
		ArrayList<ASMedia> result = null;

		try {
			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
			if (title != null) {
				vars.add(new ASGraphQLVariable("title", title.id));
			}
			if (tags != null && tags.length() > 0) {
				vars.add(new ASGraphQLVariable("tags", tags));
			}
			if (search_text != null && search_text.length() > 0) {
				vars.add(new ASGraphQLVariable("searchText", search_text));
			}
			if (paths != null && paths.size() > 0) {
				vars.add(new ASGraphQLVariable("paths", ASUtil.strArray(paths, ",")));
			}
			vars.add(new ASGraphQLVariable("collections", true));

			ASGraphQLQuery q = ASGraphQLQuery.build("medias", vars, ATTRIBUTES);
			JSONObject data = ASCommon.gqlQuery(q);

			result = new ArrayList<ASMedia>();
			// Each returned media gets the given title, or when none was given, the title looked
			// up by the id found in that entry.
			ArrayList<JSONObject> medias = (ArrayList<JSONObject>) data.get("medias");
			for (int idx = 0; idx < medias.size(); idx++) {
				result.add(new ASMedia(medias.get(idx), (title != null ? title : ASTitle.get(ASUtil.jsonGetString(medias.get(idx), "title")))));
			}
			_last_fetch_time_ms = (int) (System.currentTimeMillis() - start);
			ASCommon.debug("fetchMedias took: " + _last_fetch_time_ms + "ms");
		} catch (IxtaroException e) {
			ASCommon.warning(e);
			_last_error = "" + e;
		}
		return result;
	}

	/**
	 * Builds one ASTagValue per entry returned for this media. An inline non-empty value is
	 * wrapped directly with its type; otherwise the referenced tag value is looked up by id.
	 * Entries whose tag or referenced value cannot be found are skipped with a warning. On
	 * IxtaroException an empty list is returned and _last_error is set.
	 */
	public ArrayList<ASTagValue> fetchTags() throws IxtaroTokenExpiredException {
		ASCommon.debug("getTags()");
		ArrayList<ASTagValue> result = new ArrayList<ASTagValue>();
		try {
			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
			vars.add(new ASGraphQLVariable("media", new ObjectId(id)));
			ASGraphQLQuery q = ASGraphQLQuery.build("mediatagvalues", vars, TAGVALUE_ATTRIBUTES);
			JSONObject data = ASCommon.gqlQuery(q);

			ArrayList<JSONObject> mediatagvalues = (ArrayList<JSONObject>) data.get("mediatagvalues");
			for (int idx = 0; idx < mediatagvalues.size(); idx++) {
				final JSONObject mtv = mediatagvalues.get(idx);
				String tag_id = ASUtil.jsonGetString(mtv, "tag");
				ASTag tag = ASTag.get(tag_id);
				if (tag != null) {
					ASTagValue tv;
					String value = ASUtil.jsonGetString(mtv, "value");
					if (value != null && value.length() != 0) {
						tv = new ASTagValue(tag_id, value, ASUtil.jsonGetString(mtv, "type"));
					} else {
						String tv_id = ASUtil.jsonGetString(mtv, "tagvalue");
						tv = ASTagValue.get(tv_id);
						if (tv == null) {
							ASCommon.warning("Database inconsistency: tag value " + tv_id + " not found @ tag: " + tag + ".");
							continue;
						}
					}
					result.add(tv);
				} else {
					ASCommon.warning("Database inconsistency: tag " + tag_id + " not found.");
				}
			}
		} catch (IxtaroException e) {
			ASCommon.warning(e);
			_last_error = "" + e;
		}
		return result;
	}

	/**
	 * Throws when the tag name or id is unknown. Only the first returned entry is used. An inline
	 * value is converted by the static ASTag.convertRawValue with the entry's type, and otherwise
	 * the referenced tag value is converted by the tag itself. Returns null when the referenced
	 * value is missing and the empty string when the media has no entry for the tag.
	 */
	public Object fetchTagValue(String tag_name_or_id) throws IxtaroException, IxtaroTokenExpiredException {
		ASCommon.debug("fetchTagValue(" + tag_name_or_id + ")");
		Object result = null;
		final ASTag tag = ASTag.get(tag_name_or_id);
		if (tag == null) {
			throw new IxtaroException("Tag '" + tag_name_or_id + "' not found.");
		}

		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("media", new ObjectId(id)));
		vars.add(new ASGraphQLVariable("tag", new ObjectId(tag.id)));
		ASGraphQLQuery q = ASGraphQLQuery.build("mediatagvalues", vars, TAGVALUE_ATTRIBUTES);
		JSONObject data = ASCommon.gqlQuery(q);

		result = new ArrayList<ASMedia>();
		ArrayList<JSONObject> mediatagvalues = (ArrayList<JSONObject>) data.get("mediatagvalues");
		for (final JSONObject mtv : mediatagvalues) {
			String value = ASUtil.jsonGetString(mtv, "value");
			if (value != null && value.length() != 0) {
				result = ASTag.convertRawValue(value, ASUtil.jsonGetString(mtv, "type"));
			} else {
				String tv_id = ASUtil.jsonGetString(mtv, "tagvalue");
				ASTagValue tv = ASTagValue.get(tv_id);
				if (tv != null) {
					result = tag.convertRawValue(tv.value);
				} else {
					ASCommon.warning("Database inconsistency: tag value " + tv_id + " not found.");
					return null;
				}
			}
			return result;
		}
		return "";
	}

	/*
	 * Property convenience methods.
	 */
	public String getType() {
		String type = null;
		if (type == null) {
			type = (String) this.getTagValue("type");
		}
		return type != null ? type : "";
	}

	/**
	 * Reads the "cat" tag from local metadata and gives the empty string when it is absent.
	 */
	public String getCategory() {
		String category = null;
		if (category == null) {
			category = (String) this.getTagValue("cat");
		}
		return category != null ? category : "";
	}

	/**
	 * Compares the "type" tag with "VID" ignoring case, so "vid" also counts as streamable.
	 */
	public boolean isStreamable() {
		return this.getType().equalsIgnoreCase("VID");
	}

	public Object getTagValue(String tag_name_or_id) {
		return this.getTagValue(tag_name_or_id, "");
	}

	/**
	 * Looks the key up in metadata's "tags" object and throws an unchecked Error when that object
	 * is missing, so getType, getCategory, getTail and isStreamable all fail the same way. A
	 * present key yields its string value; an absent one yields default_value.
	 */
	public Object getTagValue(String tag_name_or_id, String default_value) {
		final JSONObject tags = ASUtil.jsonGetJSON(this.metadata, "tags");
		if (tags == null) {
			throw new Error("Media " + this + " has no 'tags' metadata!");
		}
		Object result = ASUtil.jsonGetString(tags, tag_name_or_id);
		if (result != null) {
			return result;
		}
		return default_value;

	}

	/**
	 * Goes through the one-argument getTagValue, so an absent tail tag yields the empty string
	 * rather than null.
	 */
	public String getTail() {
		String tail = null;
		if (tail == null) {
			tail = (String) this.getTagValue("tail");
		}
		return tail;
	}

	/**
	 * Resolves the title from the inherited title id string on each call.
	 */
	public ASTitle getTitle() {
		return ASTitle.get(this.title);
	}

	public boolean isDirectory() {
		// A filetype of 0 is treated as a directory.
		if (this.filetype == 0) {
			return true;
		}
		return false;
	}

	public int estimateTypeFromFilename() {
		if (this.filetype == 0) {
			return ASMedia.GENERAL_TYPE_FILE;
		}
		return ASMedia.GENERAL_TYPE_FOLDER;
	}

	/**
	 * title must be non-null and tags is always sent, even when null. Path, checksum and parent
	 * are sent only when non-null, and status only when non-empty. Size is sent as a string and
	 * metadata defaults to an empty object. A foldermode of -1 or less is omitted, so -1 leaves
	 * the choice to the server. Returns null when the response carries no media object.
	 */
	public static ASMedia create(ASTitle title, ObjectId parent, String tags, String checksum, boolean validateChecksum, String path, int file_type, long size,
			JSONObject metadata, String status, int foldermode) throws IxtaroException, IxtaroTokenExpiredException {
		ASCommon.info("Creating media; title: " + title.id + ",parent: " + parent + ", tags: " + tags + ", checksum=" + checksum + ", validateChecksum="
				+ validateChecksum + ", path: " + path + ", file_type: " + file_type + ", size: " + size + ",metadata: " + metadata + ", status: " + status
				+ ", foldermode: " + foldermode);

		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("title", new ObjectId(title.id)));
		vars.add(new ASGraphQLVariable("tags", tags));

		if (path != null) {
			vars.add(new ASGraphQLVariable("path", path));
		}
		if (checksum != null) {
			vars.add(new ASGraphQLVariable("checksum", checksum));
		}
		if (validateChecksum) {
			vars.add(new ASGraphQLVariable("validateChecksum", true));
		}

		vars.add(new ASGraphQLVariable("filetype", file_type));

		vars.add(new ASGraphQLVariable("size", "" + size));

		vars.add(new ASGraphQLVariable("metadata", metadata != null ? metadata : new JSONObject()));

		if (parent != null) {
			vars.add(new ASGraphQLVariable("parent", parent));
		}
		if (status != null && status.length() > 0) {
			vars.add(new ASGraphQLVariable("status", status));
		}
		if (-1 < foldermode) {
			vars.add(new ASGraphQLVariable("foldermode", foldermode));
		}

		final JSONObject data = ASCommon.gqlQuery(ASGraphQLQuery.buildMutation("createMedia", vars, " success media", ATTRIBUTES));
		final JSONObject createMedia = ASUtil.jsonGetJSON(data, "createMedia");
		final JSONObject media_data = ASUtil.jsonGetJSON(createMedia, "media");
		if (media_data != null) {
			return new ASMedia(media_data, title);
		}

		return null;
	}

	/**
	 * Replaces the tags of this media on the server and returns the mutation's success flag.
	 */
	public boolean edit(String tags) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("id", new ObjectId(id)));
		vars.add(new ASGraphQLVariable("tags", tags));
		ASGraphQLQuery q = ASGraphQLQuery.buildMutation("editMedia", vars, new String[] { "success" });
		JSONObject data = ASCommon.gqlQuery(q);
		ASCommon.info("Successfully updated media tags: " + this.name + "(" + this.id + ")");
		return ASUtil.jsonGetBool(ASUtil.jsonGetJSON(data, "editMedia"), "success");
	}

	/**
	 * Sets one tag, given by id, to a value and returns the mutation's success flag.
	 */
	public boolean edit(String tag_id, String value) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("id", new ObjectId(id)));
		vars.add(new ASGraphQLVariable("tag", tag_id));
		vars.add(new ASGraphQLVariable("value", value));
		ASGraphQLQuery q = ASGraphQLQuery.buildMutation("editMedia", vars, new String[] { "success" });
		JSONObject data = ASCommon.gqlQuery(q);
		ASCommon.info("Successfully updated media tag: " + this.name + "(" + this.id + ")");
		return ASUtil.jsonGetBool(ASUtil.jsonGetJSON(data, "editMedia"), "success");
	}

	public JSONObject getData(boolean relative_path) {
		return this.getData(false, relative_path);
	}

	/**
	 * With relative_path the stored path is media_path, otherwise the full title-based path. all
	 * adds metadata, proxies and collections, which may be null.
	 */
	public JSONObject getData(boolean all, boolean relative_path) {
		JSONObject data = new JSONObject();
		data.put("id", this.id);
		data.put("title", this.title);
		data.put("name", this.name);
		if (relative_path) {
			data.put("path", this.media_path);
		} else {
			data.put("path", this.path);
		}
		data.put("filetype", this.filetype);
		data.put("size", this.size);
		data.put("created", this.created);
		data.put("description", this.description);
		if (all) {
			data.put("metadata", this.metadata);
			data.put("proxies", this.proxies);
			data.put("collections", this.collections);
		}
		return data;
	}

	/**
	 * Returns the first ffprobe stream whose codec_type is "video", ignoring case. Returns null
	 * when there is no metadata, no ffprobe or streams entry, or no video stream. Unexpected JSON
	 * shapes raise a ClassCastException that is logged and also gives null.
	 */
	public JSONObject getVideoMetadata() {
		JSONObject result = null;
		if (this.metadata != null && this.metadata.containsKey("ffprobe")) {
			try {
				final JSONObject ffprobe = (JSONObject) this.metadata.get("ffprobe");
				if (ffprobe.containsKey("streams")) {
					for (JSONObject stream : (ArrayList<JSONObject>) ffprobe.get("streams")) {
						String codec_type = (String) stream.get("codec_type");
						if (codec_type != null && codec_type.equalsIgnoreCase("video")) {
							return stream;
						}
					}
				}
			} catch (Exception e) {
				ASCommon.warning(e);
			}
		}
		return result;
	}

	/**
	 * Concatenating with an empty string lets the duration be stored as either a string or a
	 * number, so "12.5" and 12.5 both give 12.5. The result is -1 when the value is absent or
	 * unreadable.
	 */
	public double getDuration() {
		double result = -1;
		if (this.metadata != null && this.metadata.containsKey("ffprobe")) {
			try {
				final JSONObject ffprobe = (JSONObject) this.metadata.get("ffprobe");
				if (ffprobe.containsKey("format")) {
					final JSONObject format = (JSONObject) ffprobe.get("format");
					if (format.containsKey("duration")) {
						result = Double.parseDouble("" + format.get("duration"));
					}
				}
			} catch (Exception e) {
				ASCommon.warning(e);
			}
		}
		return result;
	}

	public float getFPS() {
		String r_frame_rate = (String) ASUtil.jsonGetString(this.getVideoMetadata(), "r_frame_rate");
		// 30/1 2997/100
		if (r_frame_rate != null) {
			// A ratio like "2997/100" gives 29.97 and "30/1" gives 30. A missing or zero
			// denominator leaves the numerator as is.
			String[] parts = r_frame_rate.split("/");
			float result = Float.parseFloat(parts[0]);
			if (parts.length > 1 && Float.parseFloat(parts[1]) != 0) {
				result = result / Float.parseFloat(parts[1]);
			}
			// A result of exactly 24000, which only happens when no usable denominator was
			// present, is replaced by 23.976.
			if (result == 24000) {
				result = 23.976f;
			}
			return result;
		}
		return -1;
	}

	/**
	 * Returns -1 when the video stream has no bit_rate. A non-integer string throws
	 * NumberFormatException, as it also does in getVideoWidth and getVideoHeight.
	 */
	public int getVideoBitrate() {
		String bit_rate = ASUtil.jsonGetString(this.getVideoMetadata(), "bit_rate");
		if (bit_rate != null) {
			int result = Integer.parseInt(bit_rate);
			return result;
		}
		return -1;
	}

	public int getVideoWidth() {
		String width = ASUtil.jsonGetString(this.getVideoMetadata(), "width");
		if (width != null) {
			int result = Integer.parseInt(width);
			return result;
		}
		return -1;
	}

	public int getVideoHeight() {
		String width = ASUtil.jsonGetString(this.getVideoMetadata(), "height");
		if (width != null) {
			int result = Integer.parseInt(width);
			return result;
		}
		return -1;
	}

	public static JSONObject probe(String path) throws IxtaroException, IxtaroTokenExpiredException {
		return probe(null, false, path);
	}

	/**
	 * An id takes precedence: with an id, path is ignored and store is sent only when true;
	 * without one, only the path is sent. Returns the "metadata" object of the probeMedia result.
	 */
	public static JSONObject probe(String id, boolean store, String path) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		if (id != null) {
			vars.add(new ASGraphQLVariable("id", new ObjectId(id)));
			if (store) {
				vars.add(new ASGraphQLVariable("store", true));
			}
		} else {
			vars.add(new ASGraphQLVariable("path", path));
		}

		ASGraphQLQuery q = ASGraphQLQuery.buildMutation("probeMedia", vars, new String[] { "success", "metadata" });
		JSONObject data = ASCommon.gqlQuery(q);
		JSONObject probeMedia = ASUtil.jsonGetJSON(data, "probeMedia");
		return ASUtil.jsonGetJSON(probeMedia, "metadata");
	}

	/**
	 * Probes this media by id, and with store set the server is asked to keep the result.
	 */
	public JSONObject probe(boolean store) throws IxtaroException, IxtaroTokenExpiredException {
		JSONObject result = ASMedia.probe(this.id, store, null);
		ASCommon.info("Successfully probed media: " + this.name + "(" + this.id + ")");
		return result;
	}

	public ASProxy fetchProxy(int type, String variant) throws IxtaroException, IxtaroTokenExpiredException {
		return ASProxy.fetchProxy(null, this.id, type, variant);
	}

	/**
	 * Method for creating a media proxy.
	 * 
	 * Optionally provide any of <code>status, proxy_data, f_proxy</code>
	 * parameters to create a proxy with data immediately.
	 * 
	 * To create a proxy without data, pass a status other than
	 * <code>online</code>.
	 * 
	 * 
	 * @param type       Proxy type
	 * @param variant    Variant string.
	 * @param status     Proxy status, optional.
	 * @param proxy_data Data in byte form, optional.
	 * @param f_proxy    Data file, optional.
	 * @return The created proxy, or null if the creation did not succeed.
	 * @throws IxtaroException
	 * @throws IxtaroTokenExpiredException
	 */
	public ASProxy createProxy(int type, String variant, String status, byte[] proxy_data, File f_proxy)
			throws IxtaroException, IxtaroTokenExpiredException {

		// Data comes from proxy_data first, then from the file. Without either, the call is only
		// allowed when a status other than "online" is given, and otherwise throws.
		final ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("type", type));
		vars.add(new ASGraphQLVariable("variant", variant));
		vars.add(new ASGraphQLVariable("media", new ObjectId(this.id)));
		if (status != null) {
			vars.add(new ASGraphQLVariable("status", status));
		}

		if (proxy_data != null) {
			String base64Image = Base64.getEncoder().encodeToString(proxy_data);
			vars.add(new ASGraphQLVariable("data", base64Image));
			// Raw bytes of type 0 are named "proxy.jpg", while file data keeps the file's own
			// name.
			if (type == 0) {
				vars.add(new ASGraphQLVariable("filename", "proxy.jpg"));
			}

		} else if (f_proxy != null) {
			String filePath = f_proxy.getAbsolutePath();
			try {
				File file = new File(filePath);
				FileInputStream fileInputStream = new FileInputStream(file);
				// The whole file is read into one array sized by its length and sent
				// base64-encoded; any read error is rethrown as IxtaroException.
				proxy_data = new byte[(int) file.length()];
				fileInputStream.read(proxy_data);
				fileInputStream.close();
				String base64Image = Base64.getEncoder().encodeToString(proxy_data);
				vars.add(new ASGraphQLVariable("data", base64Image));
				vars.add(new ASGraphQLVariable("filename", f_proxy.getName()));
			} catch (IOException e) {
				ASCommon.warning(e);
				throw new IxtaroException("An error occurred when reading image! Details: " + e);
			}
		} else if (status == null || status.equalsIgnoreCase(ASMedia.STATUS_ACTIVE)) {
			throw new IxtaroException("No data provided for proxy creation!");
		}

		final ASGraphQLQuery q = ASGraphQLQuery.buildMutation("createProxy", vars,
				new String[] { "success", "proxies", "proxy {id type media title variant filename path status}" });
		final JSONObject data = ASCommon.gqlQuery(q);

		ASCommon.info("Successfully created " + variant + " title proxy for " + this.name + "(" + this.id + "): " + "" + ASUtil.jsonGetJSON(data, "proxies"));
		final JSONObject create_proxy = ASUtil.jsonGetJSON(data, "createProxy");
		// On success the local proxies map is replaced by the server's "proxies" string, parsed as
		// JSON. A parse failure is logged, the old map is kept, and the proxy is still returned.
		if (ASUtil.jsonGetBool(create_proxy, "success")) {
			try {
				this.proxies = ASUtil.parseJSON(ASUtil.jsonGetString(create_proxy, "proxies"));
			} catch (ParseException e) {
				ASCommon.warning(e);
			}
			return new ASProxy(ASUtil.jsonGetJSON(create_proxy, "proxy"));
		}
		return null;
	}

	/**
	 * True only when the entry for this type's key is a non-empty JSON object.
	 */
	public boolean hasProxy(int type) {
		if (this.proxies != null && !this.proxies.isEmpty()) {
			JSONObject proxies = (JSONObject) this.proxies.get(ASProxy.typeToKey(type));
			if (proxies != null && !proxies.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null delete_mode sends no deleteMode, leaving the choice to the server. Returns the
	 * mutation's success flag.
	 */
	public boolean delete(String delete_mode) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("id", new ObjectId(this.id)));
		if (delete_mode != null) {
			vars.add(new ASGraphQLVariable("deleteMode", delete_mode));
		}
		ASGraphQLQuery q = ASGraphQLQuery.buildMutation("deleteMedia", vars, new String[] { "success" });
		JSONObject data = ASCommon.gqlQuery(q);
		ASCommon.info("Successfully deleted media: " + this.name + "(" + this.id + ")");
		return ASUtil.jsonGetBool(ASUtil.jsonGetJSON(data, "deleteMedia"), "success");
	}

	/**
	 * Returns the text before the first colon when the checksum has one, so "sha256:abcd" gives
	 * "sha256". A checksum without a colon, or a null or empty one, gives null.
	 */
	public String getChecksumAlgorithm() {
		String result = "md5";
		if (this.checksum != null && this.checksum.length() > 0) {
			String[] parts = this.checksum.split(":");
			if (parts.length > 1) {
				return parts[0];
			}
		}
		return null;
	}

	public boolean isUserChecksum() {
		// Requires ":user" after at least one character, so "md5:user" counts but a checksum
		// starting with ":user" does not.
		if (this.checksum != null && this.checksum.indexOf(":user") > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the raw list of media quality objects with MEDIAQUALITIES_ATTRIBUTES fields, or null
	 * after logging and setting _last_error when the query fails.
	 */
	public static ArrayList<JSONObject> fetchMediaQualities() throws IxtaroTokenExpiredException {
		ASCommon.debug("fetchMediaQualities()");
		ArrayList<JSONObject> result = null;
		try {
			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
			ASGraphQLQuery q = ASGraphQLQuery.build("mediaqualities", vars, MEDIAQUALITIES_ATTRIBUTES);
			JSONObject data = ASCommon.gqlQuery(q);
			result = (ArrayList<JSONObject>) data.get("mediaqualities");
		} catch (IxtaroException e) {
			ASCommon.warning(e);
			_last_error = "" + e;
		}
		return result;
	}

}
