/*
 * Represents a file or folder in one of two ways: as a plain OS path, or as a volume/share ID pair
 * with a path inside it. It also carries metadata such as size, dates, permissions and media
 * links. Instances are filled from wire JSON via setData, from explicit fields, from a
 * java.io.File, or by copying another instance. identifyPath and parse turn user-typed strings
 * into instances by matching them against the shares and volumes of the workspace held by
 * ASCommon, while getLocalPath maps a stored location onto the running OS through each volume's
 * per-OS path table and any client override. strFile and strFilePath build display strings, and
 * for standard-role users they hide volume names and path roots unless the job party is the user's
 * own.
 */
package com.ixtaro.common;

import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASJob;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.ASWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONObject;

/**
 * Generic file representation. Contains pure file data such as paths, size
 * filetype etc.
 *
 */
public class ASFile  {

	/**
	 * Values for what, the role of the file in a transfer. SOURCE has the same value 1 as LOCAL,
	 * so each set only has meaning in its own field.
	 */
	public final static int UNKNOWN = 0;
	public final static int SOURCE = 1;
	public final static int DESTINATION = 2;
	
	/**
	 * Values for locality. isLocal and isRemote compare against these, so LOCALITY_UNKNOWN answers
	 * false to both.
	 */
	public final static int LOCAL = 1;
	public final static int REMOTE = 2;
	// Locality not known:
	public final static int LOCALITY_UNKNOWN = 3; 

	/**
	 * Client ID. strFile compares it with the running window's client and prints This computer
	 * when they match.
	 */
	public String client;

	/**
	 * Compared with SOURCE and DESTINATION. strFilePath treats a remote DESTINATION with no volume
	 * or share as a download location the user picks.
	 */
	public int what;

	public String workspace; // Code

	public String site; // Code

	public String user; // ID

	/**
	 * Volume ID. For a share it holds the share's parent volume, and getLocalPath looks up the OS
	 * root through this field even when share is set.
	 */
	public String volume;

	/**
	 * Display name of the volume. strVolume treats a value of exactly 24 hex digits as an ID
	 * rather than a name and looks the name up instead.
	 */
	public String v_hr;

	public boolean host;

	/**
	 * Share ID. When both this and volume are null, the file is addressed by an OS path alone.
	 */
	public String share;

	public String s_hr;

	/**
	 * Path of the share inside its volume. getLocalPath joins it after the volume's OS root, and
	 * getDirectoryPath puts it in front of the parent folder.
	 */
	public String share_path;

	public String share_type;

	/**
	 * Path relative to the share or volume when one is set. Otherwise it may hold an OS path,
	 * which getLocalPath uses after path_abs_final and path_abs.
	 */
	public String path;

	/**
	 * Read from the wire key id.
	 */
	public String collection_id;

	/**
	 * Folder part used by getRelativePath, and the last path fallback in strFilePath.
	 */
	public String path_rel;

	public String path_abs;

	/**
	 * Takes precedence over path_abs in getLocalPath and in absolute display.
	 */
	public String path_abs_final;

	/**
	 * Only read by getFilename, and only when neither path_abs nor path is set.
	 */
	public String filename;

	public boolean is_vpn;

	public boolean is_default;

	public boolean proxy;

	/**
	 * 0 means directory, 1 file and 2 link. Constructors default to 1, and setData also uses 1
	 * when the wire has neither directory nor filetype.
	 */
	public int filetype;

	/**
	 * -1 from the field-only constructors means unknown. The File constructor leaves it at -1 for
	 * directories.
	 */
	public long size;

	public int locality;

	/**
	 * When non-empty, strFilePath prints this text in place of any share or path. Every
	 * constructor and setFile reset it to null.
	 */
	public String placeholder;

	public Date created;

	public Date modified;

	public Date accessed;

	public String target;

	public JSONObject metrics;

	public ASPermissions permissions;

	public String media;

	public String title;

	public String title_hr;

	/**
	 * Tag name to value, filled by loadMedia from the comma-separated media_hr string.
	 */
	public HashMap<String, String> media_tags;

	/**
	 * Every constructor ends with this at false. Only setFile copies it from another file.
	 */
	public boolean parent_representation;

	// Set when file path matches a mapped path and was resolved with it's
	// lacking volume/share
	public boolean resolved_from_mapped_shares;

	/**
	 * Constructor for dict data containers.
	 * 
	 * @param what
	 * @param locality
	 * @param d
	 */
	public ASFile(int what, int locality, JSONObject d) {
		// setData runs before placeholder and parent_representation are cleared, so values set by
		// setData cannot leak into them.
		super();
		this.what = what;
		this.locality = locality;
		this.setData(d);
		this.placeholder = null;
		this.parent_representation = false;
	}

	/**
	 * Full constructor.
	 *
	 * @param workspace
	 * @param volume
	 * @param share
	 * @param share_path
	 * @param path
	 * @param path_abs
	 * @param is_default
	 * @param is_vpn
	 * @param filetype
	 * @param size
	 */
	public ASFile(int what, int locality, String workspace, String site,
			String volume, String share, String share_path, String path,
			String path_abs, boolean is_default, boolean is_vpn, int filetype,
			long size) {
		// Delegating first picks up the defaults, such as share_type TYPE_FOLDER, that this
		// constructor does not take as arguments.
		this(what, locality);
		this.workspace = workspace;
		this.site = site;
		this.volume = volume;
		this.share = share;
		this.share_path = share_path;
		this.path = path;
		this.path_abs = path_abs;
		this.is_vpn = is_vpn;
		this.is_default = is_default;
		this.filetype = filetype;
		this.size = size;
		this.collection_id = null;
		this.placeholder = null;
		this.parent_representation = false;
		this.resolved_from_mapped_shares = false;
	}

	/**
	 * Constructor for constructing a new ASFile.
	 */
	public ASFile(int what, int locality) {
		super();
		this.what = what;
		this.locality = locality;
		this.path = null;
		this.path_abs = null;
		this.path = null;
		this.client = null;
		this.user = null;
		this.share = null;
		this.site = null;
		this.workspace = null;
		this.client = null;
		this.is_vpn = false;
		this.is_default = false;
		this.share_type = ASShare.TYPE_FOLDER;
		// A new instance counts as a plain file of unknown size until told otherwise.
		this.filetype = 1;
		this.size = -1;
		this.placeholder = null;
		this.collection_id = null;
		this.parent_representation = false;
		this.resolved_from_mapped_shares = false;
	}

	/**
	 * setFile does not touch size, volume, path_abs, path_rel, title or created, so the copy sets
	 * those itself. permissions are rebuilt through new ASPermissions, but media_tags stays the
	 * same map object as the source's.
	 */
	public ASFile(ASFile file) {
		this.setFile(file);
		this.size = file.size;
		this.volume = file.volume;
		this.path_abs = file.path_abs;
		this.path_rel = file.path_rel;
		this.title = file.title;
		this.created = file.created;
		this.parent_representation = false;
		this.resolved_from_mapped_shares = false;
	}

	/**
	 * Overwrites the location and descriptive fields from file. permissions are replaced only when
	 * the source has some, so a null source leaves this object's own permissions in place.
	 */
	public void setFile(ASFile file) {
		this.what = file.what;
		this.locality = file.locality;
		this.client = file.client;
		this.workspace = file.workspace;
		this.user = file.user;
		this.site = file.site;
		this.share = file.share;
		this.share_path = file.share_path;
		this.share_type = file.share_type;
		this.path = file.path;
		this.is_default = file.is_default;
		this.is_vpn = file.is_vpn;
		this.filetype = file.filetype;
		if (file.permissions != null)
			this.permissions = new ASPermissions(file.permissions);
		this.placeholder = null;
		this.v_hr = file.v_hr;
		this.s_hr = file.s_hr;
		this.modified = file.modified;
		this.accessed = file.accessed;
		this.collection_id = file.collection_id;
		this.media = file.media;
		this.title_hr = file.title_hr;
		this.media_tags = file.media_tags;
		this.parent_representation = file.parent_representation;
	}

	/**
	 * Directories get filetype 0 and keep size -1. Anything else keeps filetype 1 and takes
	 * File.length().
	 */
	public ASFile(File f) {
		this(SOURCE, LOCAL);
		this.path_abs = f.getAbsolutePath();
		if (f.isDirectory())
			this.filetype = 0;
		else
			this.size = f.length();
		this.parent_representation = false;
	}

	public ASFile() {
		// what 0 is UNKNOWN.
		this(0, LOCALITY_UNKNOWN);
	}

	/**
	 * Initializes this file object from wire data.
	 *
	 * @param d
	 */
	public void setData(JSONObject d) {
		// d may be null: every containsKey test below is guarded by d != null, while the ASUtil
		// getters receive d as is.
		this.client = ASUtil.jsonGetString(d, "client");
		// Reads workspace and passes the value of o as its default, which in turn gets workspace
		// as its own default.
		this.workspace = ASUtil.jsonGetString(d, "workspace",
				ASUtil.jsonGetString(d, "o", ASUtil.jsonGetString(d, "workspace")));
		// A human-readable site_hr wins over the plain site key when present.
		this.site = (d != null && d.containsKey("site_hr")) ? ASUtil.jsonGetString(d, "site_hr")
				: ASUtil.jsonGetString(d, "site");
		this.user = ASUtil.jsonGetString(d, "user");
		// Short wire keys v and s are read with the long keys volume and share passed as their
		// defaults.
		this.volume = ASUtil.jsonGetString(d, "v", ASUtil.jsonGetString(d, "volume"));
		this.host = ASUtil.jsonGetBool(d, "host");
		this.share = ASUtil.jsonGetString(d, "s", ASUtil.jsonGetString(d, "share"));
		this.share_path = ASUtil.jsonGetString(d, "s_path");
		this.path = ASUtil.jsonGetString(d, "path");
		this.path_abs = ASUtil.jsonGetString(d, "path_abs");
		this.path_rel = ASUtil.jsonGetString(d, "path_rel");
		this.path_abs_final = ASUtil.jsonGetString(d, "path_abs_final");
		this.filename = ASUtil.jsonGetString(d, "filename");
		this.proxy = ASUtil.jsonGetBool(d, "proxy");
		this.size = ASUtil.jsonGetLong(d, "size");
		this.created = ASUtil.jsonGetDate(d, "created");
		this.modified = ASUtil.jsonGetDate(d, "modified");
		this.accessed = ASUtil.jsonGetDate(d, "accessed");
		// Title and media fields are taken only when their keys are present; see loadMedia.
		this.loadMedia(d);
		this.collection_id = ASUtil.jsonGetString(d, "id");
		this.v_hr = ASUtil.jsonGetString(d, "v_hr", ASUtil.jsonGetString(d, "volume_hr"));
		// A boolean directory key outranks a numeric filetype. For example, directory=true gives 0
		// whatever filetype says.
		if (d != null && d.containsKey("directory"))
			this.filetype = ASUtil.jsonGetBool(d, "directory") ? 0 : 1;
		else
			this.filetype = ASUtil.jsonGetInt(d, "filetype", 1);
		// share_hr is used as the volume display name only when neither v_hr/volume_hr nor a share
		// ID was found.
		if (this.v_hr == null && this.share == null)
			this.v_hr = ASUtil.jsonGetString(d, "share_hr");
		this.target = ASUtil.jsonGetString(d, "target");
		this.metrics = ASUtil.jsonGetJSON(d, "metrics");
		// permissions are always replaced, even when the wire carries none.
		this.permissions = new ASPermissions(ASUtil.jsonGetJSON(d, "permissions"));
	}

	/**
	 * Returns true if a remote file.
	 *
	 * @return
	 */
	public boolean isRemote() {
		if (this.locality == REMOTE)
			return true;
		return false;
	}

	/**
	 * Returns true if a local file.
	 *
	 * @return
	 */

	public boolean isLocal() {
		if (this.locality == LOCAL)
			return true;
		return false;
	}

	/**
	 * Returns file name if it's a file, if a dir, share name.
	 *
	 * @return
	 */
	public String getFilename() {

		// Example: path_abs "/data/a/b.txt" gives "b.txt". A separator found only at index 0 does
		// not split, so the normalized string is returned whole.
		String result = null;

		// With no path at all, the fallback order is filename, then the share's display name or
		// ID, then the volume's.
		if (this.path_abs == null && this.path == null) {
			if (this.filename != null && this.filename.length() > 0)
				result = this.filename;
			else if (this.share != null)
				result = this.s_hr != null ? this.s_hr : this.share;
			else
				result = this.v_hr != null ? this.v_hr : this.volume;
		} else {
			String s = ASUtil.normalizePath((this.path_abs != null ? this.path_abs
					: this.path));
			int idx = s.lastIndexOf(File.separator);
			// On Windows, when no backslash is found the last forward slash is tried instead.
			if (idx == -1 && ASUtil.isWindows())
				idx = s.lastIndexOf("/");
			if (idx > 0)
				result = s.substring(idx + 1);
			else
				result = s;
		}

		// Never returns null; "" stands for nothing known.
		return (result != null ? result : "");
	}

	/**
	 * Returns path to the file, relative to any volume or share.
	 *
	 * @return
	 */
	public String getRelativePath() {
		// Example: path_rel "a/b" and filename "c.txt" give "a/b" + File.separator + "c.txt".
		// Without path_rel only the filename is returned.
		return ((this.path_rel != null ? this.path_rel + File.separator : ""))
				+ this.getFilename();
	}

	/**
	 * Returns path to the parent folder, if known.
	 *
	 * @param with_share_prefix
	 * @return
	 */
	public String getDirectoryPath(boolean with_share_prefix) {
		String result = null;
		// Unlike getFilename, this prefers path over path_abs.
		String path_effective = this.path != null ? this.path : this.path_abs;
		if (path_effective != null) {
			String s = ASUtil.normalizePath(path_effective);
			int idx = s.lastIndexOf(File.separator);
			if (idx > 0)
				result = s.substring(0, idx);
			else
				result = "";
			// share_path goes in front, so a share file reads as its folder inside the volume.
			if (this.share_path != null && this.share_path.length() > 0)
				result = ASUtil.prettyJoinPaths(this.share_path, result);
		} else
			result = "";
		// v_hr is checked first, so a share file whose parent volume name is set gets a volume=
		// prefix. Example: v_hr "Media" and folder "x" give "volume=Media/x".
		if (with_share_prefix) {
			if (this.v_hr != null)
				result = "volume=" + this.v_hr + "/" + result;
			else if (this.s_hr != null)
				result = "share=" + this.s_hr + "/" + result;
		}
		return (result != null ? result : "");
	}

	/**
	 * Returns the absolute path to the file (if known).
	 *
	 * @return
	 */
	public String getAbsolutePath() {
		return this.path_abs;
	}

	/**
	 * Convenience method for identifying wether this file refers to a directory.
	 *
	 * @return
	 */
	public boolean is_dir() {
		if (this.filetype == 0)
			return true;
		return false;
	}

	/**
	 * Convenience method for identifying wether this file refers to a link.
	 *
	 * @return
	 */
	public boolean is_link() {
		if (this.filetype == 2)
			return true;
		return false;
	}

	/**
	 * Returns linked title ID, if this collection entry is linked with one.
	 * 
	 * @return
	 */
	public String getTitleId() {
		return this.title;
	}

	/**
	 * True only for instances of the ASMedia subclass.
	 */
	public boolean isMedia() {
		return (this instanceof ASMedia);
	}

	/**
	 * Returns linked media ID, if this collection entry is linked.
	 * 
	 * @return
	 */
	public String getMediaId() {
		return this.media;
	}
	
	/***
	 * Static method taking a path-string as input, and returns a file object identified from it.
	 * 
	 * @param path
	 * @param client
	 * @return
	 */
	
	public static ASFile identifyPath(String path, ASClient client) {
		// Same as the three-argument form with no write-permission filter.
		return identifyPath(path, false, client);
	}
	
	/**
	 * Identify a path as a file struct. Two forms of path are recognized:
	 * 1. Ixtaro-enhanced path on this style: volume|share=<share-name-or-id>/<relative-sub-path> with the share's name or id
	 * 2. OS path on the form /Users/... or C:\\....
	 *
	 * @param path The path to identify
	 * @param writable_shares_only Only identify shares client is granted write permissions for
	 * @param client
	 * @return File
	 */
	public static ASFile identifyPath(String path,boolean writable_shares_only,  ASClient client) {
		// Two stages: prefixed forms such as share=Name/sub are matched against workspace shares
		// by code, ID or name. Any other string is matched as an OS path, first against volume
		// paths and overrides (skipped for standard role), then against each share's native path.
		// The first hit wins.
		ASFile result = null;
		// Trimming lets pasted paths with surrounding blanks still match.
		if (path != null)
			path = path.trim();
		if (path != null && path.length() > 0) {
			// Identify share first
			if (path.toLowerCase().startsWith("share=") || path.toLowerCase().startsWith("volume=")  || path.toLowerCase().startsWith("host=")  || path.toLowerCase().startsWith("folder=")   || path.toLowerCase().startsWith("collection=") || path.toLowerCase().startsWith("home=")) {
				String p_relative = null;

				// The share token runs from the first '=' to the first '/', or to the first
				// backslash when there is no slash. Example: "share=Docs/a/b" gives "Docs" and
				// p_relative "a/b", while "share=Docs/" leaves p_relative null.
				int idx_eq=path.indexOf("=");
				int idx_slash=path.indexOf("/");
				if (idx_slash==-1) idx_slash=path.indexOf("\\");

				String share_code_or_id = null;

				if (idx_slash > 0) {
					share_code_or_id = path.substring(idx_eq+1, idx_slash );

					if (idx_slash < path.length() - 1) // Got relative path
						p_relative = path.substring(idx_slash + 1);
				} else {
					share_code_or_id = path.substring(idx_eq+1);
				}
			
				for (String code : ASCommon.getWorkspace().getShares(true).keySet()) {
					JSONObject share_data = ASCommon.getWorkspace().getShares(true).get(code);
					String type = ASUtil.jsonGetString(share_data, "type");
					// A share matches on its map key, its id or its name, all compared without
					// case.
					if ( code.equalsIgnoreCase( share_code_or_id ) || ASUtil.jsonGetString(share_data, "id").equalsIgnoreCase( share_code_or_id ) || ASUtil.jsonGetString(share_data, "name").equalsIgnoreCase( share_code_or_id )) {
						// Skipping with continue lets a later entry with the same name but write
						// access still match.
						if (writable_shares_only && !ASUtil.jsonGetBool(share_data, "write"))
							continue; // Does not grant write access when write access is demanded
						// folder=, collection= and home= never resolve to a volume or host. A
						// standard role breaks out with result still null, so the caller gets the
						// empty fallback file.
						if ( type.equalsIgnoreCase(ASShare.TYPE_VOLUME) || type.equalsIgnoreCase(ASShare.TYPE_HOST)) {
							if ( path.toLowerCase().startsWith("folder=") || path.toLowerCase().startsWith("collection=")  || path.toLowerCase().startsWith("home=") ) {
								continue;
							}
							if (ASCommon.standardRole())
								break; // Standard users may not pick volumes
							// Found volume!
							result = new ASFile(ASFile.SOURCE, ( ASCommon.getWorkspace().isAtMainSite(true) ? ASFile.REMOTE : ASFile.LOCAL ), ASCommon.getWorkspace().getCode(), null,
									ASUtil.jsonGetString(share_data, "id"), null,
									null, p_relative, null, false, false, 1, -1);
							result.v_hr = ASUtil.jsonGetString(share_data, "name");
							
							
						} else {
							// volume= may only name a volume, so a non-volume share with that name
							// is passed over.
							if( path.toLowerCase().startsWith("volume=") ) continue; // Volumes may not have subpaths
							// Found share!
							result = new ASFile(ASFile.SOURCE, ( ASCommon.getWorkspace().isAtMainSite(true) ? ASFile.REMOTE : ASFile.LOCAL ), ASCommon.getWorkspace().getCode(), null,
									ASUtil.jsonGetString(share_data, "parent"),
									ASUtil.jsonGetString(share_data, "id"), null,
									p_relative, null,false,  false, 1, -1);
							// For a share, volume holds the parent ID, v_hr the parent's name and
							// s_hr the share's name.
							result.v_hr = ASUtil.jsonGetString(share_data, "parent_hr");
							result.s_hr = ASUtil.jsonGetString(share_data, "name");
						}
						break;
					} else if ( path.toLowerCase().startsWith("volume=") && type.equalsIgnoreCase(ASShare.TYPE_VOLUME) && share_code_or_id.equalsIgnoreCase("(default)") && ASUtil.jsonGetBool(share_data, "default")) {
						// Default volume requested
						result = new ASFile(ASFile.SOURCE, ASFile.REMOTE, ASCommon.getWorkspace().getCode(), null,
								ASUtil.jsonGetString(share_data, "id"), null,
								null, p_relative, null, false, false, 1, -1);
						result.v_hr = ASUtil.jsonGetString(share_data, "name");
					}
				}
			}
			else {
			
				// Plain OS path: result is still null here because the prefixed branch was not
				// taken.
				if (result == null) {

					// Compare with volume paths and any path override
					if( !ASCommon.standardRole()) {
						// Lowercasing the path and the prefixes makes the volume match ignore
						// case.
						String path_normalized = ASUtil.normalizePath(path).toLowerCase().trim();
						String matching_workspace=null;
						boolean is_default_volume = false;
						for (int idx_volume=0; idx_volume<ASCommon.getWorkspace().getVolumeCount(); idx_volume++) {
							ASShare volume = ASCommon.getWorkspace().getVolumeAt(idx_volume);
							
							if (volume.paths != null) {

								// One map holds every per-OS path of the volume, normalized so it
								// compares like path_normalized.
								HashMap<String, String> path_conversions_global =  new HashMap<String, String> ();
								Iterator<String> iterator_paths = volume.paths.keySet().iterator();
								while (iterator_paths.hasNext()) {
									String path_ident = iterator_paths.next();
									String path_prefix = ASUtil.normalizePath(volume.paths.get(path_ident));
									path_conversions_global.put(path_ident, path_prefix);
								}

								ArrayList<HashMap<String, String>> path_conversion_maps = new  ArrayList<HashMap<String, String>> ();
								path_conversion_maps.add( path_conversions_global );
								// The per-client override, if any, is tried after the global paths
								// in its own map, keyed with an _override suffix that is later
								// used to set resolved_from_mapped_shares.
								String path_prefix_override = ASCommon.getWorkspace().getSharePathOverride(volume,  client);
								if( path_prefix_override != null ) {
									HashMap<String, String> path_conversions_override = new  HashMap<String, String> ();
									path_conversions_override.put(ASUtil.getOS()+"_override", path_prefix_override );
									path_conversion_maps.add( path_conversions_override );	
								}
								
								for( HashMap<String, String> path_conversions: path_conversion_maps) {
									Iterator<String> iterator_conversions = path_conversions.keySet().iterator();
									while (iterator_conversions.hasNext()) {
										String path_ident = iterator_conversions.next();
										String path_prefix = path_conversions.get(path_ident);
										ASCommon.debug("identifyPath("+path+"); path_prefix share: '"+path_prefix+"', path_normalized: '"+path_normalized+"'");
										// The test is a plain string prefix (indexOf == 0) on the
										// normalized, lowercased forms.
										if (path_prefix != null && path_prefix.length() > 0 && path_normalized.indexOf( path_prefix.toLowerCase().trim() )==0) {
											// Got match:
											matching_workspace = ASCommon.getWorkspace().getCode();
											is_default_volume = volume.is_default;
											// Any path key containing vpn marks the match as going
											// through VPN.
											boolean is_vpn = 	-1 < path_ident.toLowerCase().indexOf("vpn");
											ASCommon.debug("identifyPath; matching_workspace: '"+matching_workspace+"', volume: '"+volume.code+"', is_default_volume: '"+is_default_volume+"', is_vpn: '"+is_vpn+"' (path_normalized: '"+path_normalized+"', path_prefix: '"+path_prefix.toLowerCase().trim()+"')");
											// The relative part is cut from the original path by
											// the prefix length, then leading slashes or
											// backslashes are stripped. Example: prefix
											// "/mnt/media" and path "/mnt/media/a/b" give "a/b".
											String p_relative = path.substring(path_prefix.length());
											while( p_relative.length() > 0 && ( p_relative.startsWith("\\") || p_relative.startsWith("/") ))p_relative = p_relative.substring(1);
											result = new ASFile(ASFile.SOURCE, ( ASCommon.getWorkspace().isAtMainSite(true) ? ASFile.REMOTE : ASFile.LOCAL ), matching_workspace,null,
																	volume.id, null,
											null, p_relative, null,
											is_default_volume, is_vpn, new File(path).isDirectory() ? 0 : 1, -1);
											// For a volume match, v_hr holds the volume code
											// rather than its name.
											result.v_hr = volume.code;
											boolean is_override = 	-1 < path_ident.toLowerCase().indexOf("override");
											result.resolved_from_mapped_shares = is_override;
											break;
										}
									}
									// These two breaks stop the map loop and then the volume loop
									// as soon as a match is set.
									if( result != null )break;
								}
								if( result != null )break;
							}
	
						}
					}


					if (result == null) {

						// Try to match path with any configured share in workspace:
						for (String code : ASCommon.getWorkspace().getShares(true).keySet()) {
							JSONObject share_json = ASCommon.getWorkspace().getShares(true).get(code);
							
							// A share passes the write filter if either write or write_child is
							// granted.
							if( writable_shares_only && !ASUtil.jsonGetBool(share_json,  "write") && !ASUtil.jsonGetBool(share_json,  "write_child"))
								continue; // Skip if not writable
								
							// pathNative is read with path_native passed as its default.
							String native_path = ASUtil.normalizePath(ASUtil.jsonGetString(share_json,  "pathNative", ASUtil.jsonGetString(share_json,  "path_native")));
							if( native_path != null && native_path.length() > 0 ) {
								ASCommon.debug("identifyPath::'"+path.toLowerCase()+"'.startswith('"+native_path.toLowerCase()+"')="+path.toLowerCase().startsWith(native_path.toLowerCase()));
								// Here the original path, not its normalized form, is compared
								// without case against the normalized native path.
								if (path.toLowerCase().startsWith(native_path.toLowerCase())) {
									String path_rel = null;
									// Match:
									if( native_path.length() < path.length()) {
										// Got relative path
										path_rel= path.substring(native_path.length());
										while(  path_rel.startsWith("/") || path_rel.startsWith("\\"))path_rel=path_rel.substring(1);
										if( path_rel.length()==0)
											path_rel = null;
									}
									result = new ASFile(ASFile.SOURCE, ( ASCommon.getWorkspace().isAtMainSite(true) ? ASFile.REMOTE : ASFile.LOCAL ), ASCommon.getWorkspace().getCode(),null, 
											ASUtil.jsonGetString(share_json, "parent"),
											ASUtil.jsonGetString(share_json, "id"),
											null, path_rel, null,
											false, false,
											new File(path).isDirectory() ? 0 : 1, -1);
									result.v_hr = ASUtil.jsonGetString(share_json, "parent_hr");
									result.s_hr = ASUtil.jsonGetString(share_json, "name");
									break;
								}
							}
						}
					}

				}
			}
		}
		// No match returns an empty LOCAL source file rather than null, and the input path is not
		// kept in it.
		if (result == null)
			result = new ASFile(ASFile.SOURCE, ASFile.LOCAL);

		ASCommon.debug("ASFile::identifyPath(" + path + "); result: "
				+ result);
		return result;

	}

	/**
	 * String representation of volume referenced by this file.
	 *
	 * @return
	 */
	public String strVolume() {
		return this.strVolume(false);
	}

	/**
	 * String representation of volume referenced by this file.
	 *
	 * @param with_id
	 * @return
	 */
	public String strVolume(boolean with_id) {
		// Example: v_hr null, volume "V1" and no cached entity give "?volume:V1?". With with_id
		// the ID follows in parentheses.
		String v_hr = this.v_hr;
		if (v_hr == null || v_hr.matches("^[0-9a-fA-F]{24}$")) {
			// No volume name, OR we got volume hexstring ID
			if (ASCommon.getWorkspace() != null) {
				JSONObject d = ASCommon.getWorkspace().getCachedEntity("share", this.volume);
				if (d != null)
					v_hr = ASUtil.jsonGetString(d, "name");
				else
					v_hr = "?volume:" + this.volume + "?";
			}
		}
		return v_hr
				+ (with_id ? "(" + this.volume + ")" : "");
	}
	
	public String getShareCode() {
		// Looks up the share entity, or the volume's when share is null, and returns its code.
		JSONObject d = ASCommon.getWorkspace().getCachedEntity("share", ( this.share != null ? this.share : this.volume) );
		return ASUtil.jsonGetString(d, "code");
	}

	/**
	 * String representation of share referenced by this file.
	 *
	 * @return
	 */
	public String strShare() {
		return this.strShare(false);
	}

	/**
	 * String representation of share referenced by this file.
	 *
	 * @return
	 */
	public String strShare(boolean with_id) {
		// Only a null s_hr triggers a lookup; the fallback text is "?share:" plus the ID plus "?".
		String s_hr = this.s_hr;
		if ( s_hr == null && ASCommon.getWorkspace() != null) {
			JSONObject d = ASCommon.getWorkspace().getCachedEntity("share", this.share);
			if (d != null)
				s_hr = ASUtil.jsonGetString(d, "name");
			else
				s_hr = "?share:" + this.share + "?";
		}
		return s_hr + (with_id ? "(" + this.share + ")" : "");
	}

	/**
	 * Returns the local path (path resolution to the client's current
	 * operating-system and paths.
	 *
	 * @param exception_on_missing_conversion Raise an exception if a local path cannot be calculated
	 * @return the path
	 * @throws IxtaroException if no conversion made
	 */
	public String getLocalPath(boolean exception_on_missing_conversion, ASClient client) throws IxtaroException {
		// A workspace is required because both branches read its shares or overrides.
		if (!ASCommon.hasWorkspace())
			throw new IxtaroException("No workspace selected");
		String result = null;
		// No volume and no share: the stored OS path is converted from another OS's volume root to
		// this OS's root when a volume lists both.
		if (this.volume == null && this.share == null) {
			// No volume or share: start from the absolute path
			
			// We prioritize a final path
			if (this.path_abs_final != null) {
				ASCommon.debug(this.toString() + "::getLocalPath() Got final abs path: "+ this.path_abs_final);
				result = this.path_abs_final;
				
			}else if (this.path_abs != null) {
				ASCommon.debug(this.toString() + "::getLocalPath() Got abs path: "+ this.path_abs);
				result = this.path_abs;
			}
			else if (	this.path != null)  {
				ASCommon.debug(this.toString() + "::getLocalPath() Got path: "+ this.path);
				result = this.path;
			}
			else  {
				ASCommon.debug(this.toString() + "::getLocalPath() Got no path at all!");
				result = "";
			}
			// Example: a volume with paths {A:"/mnt/media", <this OS>:"/Volumes/Media"} turns
			// "/mnt/media/x" into "/Volumes/Media/x". The prefix test here is case-sensitive,
			// unlike identifyPath.
			if( result.length()>0){
				// Convert a matching volume path prefix to this OS:
				HashMap<String, JSONObject> volumes = ASCommon.getWorkspace().getShares(true, ASShare.TYPE_VOLUME);
				Iterator<String> iterator_volumes = volumes.keySet().iterator();
				VOLUME:
				while (iterator_volumes.hasNext()) {
					String code = iterator_volumes.next();
					JSONObject share_json = volumes.get(code);
					String path_from = null;
					String path_to = null;
					if( share_json.containsKey("paths")) {
						JSONObject paths = ASUtil.jsonGetJSON(share_json, "paths");
						Iterator<String> iterator_paths = paths.keySet().iterator();
						while (iterator_paths.hasNext()) {
							String path_ident = iterator_paths.next();
							String path_native = ASUtil.jsonGetString(paths, path_ident);
							if( path_native != null && path_native.length() > 0 ){
								if( result.startsWith(path_native)){
									path_from = path_native;
									ASCommon.debug(this.toString() + "::getLocalPath() Matching volume path: "+ path_from+"("+code+")");
									// continue means an entry that matches as the source prefix is
									// not also taken as the target.
									continue;
								}
								if (path_ident.toLowerCase().equals( ASUtil.getOS().toLowerCase())) {
									path_to = path_native;
									ASCommon.debug(this.toString() + "::getLocalPath() Identified local path conversion: "+ path_to+"("+code+")");
								}
							}
						}
					}
					// A volume changes the path only when it supplies both a matching source
					// prefix and an entry for this OS. The first such volume ends the search.
					if( path_from != null && path_to != null ){
						 // Substitute correct part of path:
						result = path_to+result.substring(path_from.length());
						break VOLUME;
					}
				}
			}
		} else {

				// Honor any path override:
				String share_ident = this.share != null ? this.share : this.volume;
				ASCommon.debug(this.toString() + "::getLocalPath() share_ident: "+ share_ident);
				// An override replaces the root entirely, so share_path is not added to it; path
				// is still appended below.
				String p = ASCommon.getWorkspace().getSharePathOverride( share_ident, client);
				if( p != null ) {
					ASCommon.debug(this.toString() + "::getLocalPath() Returning overriden path: "+ p);
					result = p;
				}
				else {
					// The lookup always uses the volume, even for a share, and the share's own
					// position is then added through share_path.
					share_ident=this.volume;
					if( share_ident != null ){
						for (String code : ASCommon.getWorkspace().getShares(true).keySet()) {
							JSONObject share_json = ASCommon.getWorkspace().getShares(true).get(code);
							// The volume is matched by id or code, without case.
							if ( ASUtil.jsonGetString(share_json, "id").equalsIgnoreCase(share_ident) || ASUtil.jsonGetString(share_json, "code").equalsIgnoreCase(share_ident) ){
								// Found it!
								String pc=null;
								if( share_json.containsKey("paths")) {
									JSONObject paths = ASUtil.jsonGetJSON(share_json, "paths");
									Iterator<String> iterator_paths = paths.keySet().iterator();
									while (iterator_paths.hasNext()) {
										String path_ident = iterator_paths.next();
										String path_native = ASUtil.jsonGetString(paths, path_ident);
										if (path_ident.toLowerCase().equals( ASUtil.getOS().toLowerCase())) {
											pc = path_native;
											ASCommon.debug(this.toString() + "::getLocalPath() Got pc: "+ pc);
											break;
										}
									}
								}
								// Example: root "/Volumes/Media", share_path "projects" and path
								// "a/b" are joined by prettyJoinPaths into the projects/a/b path
								// under that root.
								if( pc != null ) {
									result = pc;
									if( this.share_path !=null)
										result = ASUtil.prettyJoinPaths(result, this.share_path);
									break;
								}
							}
						}
					}
					else ASCommon.debug(this.toString() + "::getLocalPath() Have no volume!");
					// With no conversion, either throw or use a marker string. path is still
					// appended to the marker.
					if( result==null){
						if( exception_on_missing_conversion )
							throw new IxtaroException("Cannot calculate a local path for " + this.toStringHR() + "!" );
						else result = "?no path conversion configured @ " + ASUtil.getOS() +"?";	
					}
					
				}
				
				if (this.path != null) {
					 // Append path relative to share:
					result = ASUtil.prettyJoinPaths(result, this.path);
				}
		}
		// Both branches end here, so every result passes through normalizePath.
		result = ASUtil.normalizePath(result);
		ASCommon.debug(this.toString() + "::getLocalPath() Returning: "+ result);
		return result;
	}
	/**
	 * The strFile flags after the file are with_party, short_path_format, with_id, with_share and
	 * absolute.
	 */
	public String toStringHR() {
		return strFile( this, false, true, false, true, false, null, null);
	}
	public String toStringHR(boolean short_path_format) {
		return strFile( this, false, short_path_format, false, true, false, null, null);
	}
	public String toStringHR(boolean short_path_format, boolean with_share) {
		return strFile( this, false, short_path_format, false, with_share, false, null, null);
	}
	public String toStringID() {
		return strFile( this, false, false, true, true, false, null, null);
	}
	public String toStringHR(String job_party, boolean absolute, ASJob job) {
		return strFile( this, true, false, false, true, absolute, job_party, job);
	}

	/**
	 * Builds an optional party part (host, client or role category) and joins it to strFilePath's
	 * text with ':'.
	 */
	private static String strFile(ASFile file, boolean with_party, boolean short_path_format,boolean with_id, boolean with_share, boolean absolute, String job_party, ASJob job) {
		String s = "";
		if( with_party) {
			// Standard-role users see only a party category unless job_party contains their own
			// user ID.
			boolean obscure = ASCommon.standardRole();
			if( obscure && job_party != null && -1 < job_party.indexOf(ASCommon.getUserID())){
				obscure=false; // Jobs own parties can always be visible
			}
			boolean party_is_other_user = (job_party != null && job_party.startsWith("user:") && job_party.indexOf(ASCommon.getUserID()) == -1);
			
			if( !obscure ){
				// A local file shows the first label of the host name, for example "host1" from
				// "host1.domain".
				if (file.locality == ASFile.LOCAL)
					s += ASUtil.getHostname().split("\\.")[0] ;
				else {
					String s_client = null;
					if( file.client != null ) {
						// Translate the client to HR
						if( file.client.equals( ASWindow.getWindow().getClient().getID() )){
							// Same client as running app/shell - tell user it's this computer instead
							s_client = "This computer("+ASUtil.getHostname()+")";
						} else {
							if( !ASCommon.standardRole()) {
								// Try to translate client to HR name:
								s_client = file.client;
								// Non-standard roles see the raw client ID, or the job's
								// human-readable name when a job is given.
								if( job != null ) {
									// Job known, try to look up client's human readable name
									s_client = job.getHumanReadable("client", file.client);
								}
							} else
								s_client=ASCommon.getWorkspaceName();
						}
					}
					if(s_client != null){
						boolean add_paranthesis = s.length() > 0;
						s += (add_paranthesis ? "(" : "") + s_client + (add_paranthesis ? ")" : "");
					}
				}
			}
			else {
				// Obscured parties show only the workspace name, "site" or "user", chosen by the
				// job_party prefix.
				if( job_party != null ) {
					if( job_party.startsWith("workspace:")) {
						s+=ASCommon.getWorkspaceName();	
					} else if (job_party != null && job_party.startsWith("site:")) {
						s += "site";
					}
					else {
						s += "user";
					}
				}
			}
		}

		String s_path = strFilePath(file, short_path_format, with_id, with_share, absolute, job_party, job);
		if( s_path!=null && s_path.length() > 0)
			s += ( s.length() > 0 && !s_path.startsWith(":") ? ":" : "")  + s_path;
		return s;
	}

	public String toStringPath() {
		return strFilePath(this, false, false, true, false, null, null);
	}

	public String toStringPathID() {
		return strFilePath(this, false, true, true, false, null, null);
	}

	/**
	 * Produces the location text: a placeholder if set; otherwise either the full form with
	 * share/volume label and path, or an obscured form for standard roles viewing other parties.
	 */
	private static String strFilePath(ASFile file,boolean short_path_format,  boolean with_id, boolean with_share, boolean absolute, String job_party, ASJob job) {
		boolean obscure = ASCommon.standardRole();
		if( obscure && job_party != null && -1 < job_party.indexOf(ASCommon.getUserID())){
			obscure=false; // Jobs own parties can always be visible
		}
		boolean party_is_other_user = (job_party != null && job_party.startsWith("user:") && job_party.indexOf(ASCommon.getUserID()) == -1);
		
		String result = "";
		String path_delim = ":";
		// A placeholder replaces everything else.
		if( file.placeholder != null && file.placeholder.length() > 0)
			result += file.placeholder;
		else{
		if( !obscure && !party_is_other_user ){
			boolean dropoff = false;
			// With no share or volume, the path is shown as absolute. A remote DESTINATION becomes
			// a drop-off that the user picks, and a note is added when a job is known.
			if( file.share == null && file.volume == null) {
				// Absolute path (no volume or share UUIDs)
				absolute = true;
				if (file.what == ASFile.DESTINATION && file.locality == ASFile.REMOTE){
					if( job != null ){
						result += (result.length() > 0 ? ":" : "") + "(" + job.getHumanReadable("user", file.user)+ " selects download location" + ")";
					}
					dropoff = true;
				}
				path_delim = File.separator;
			} else {
				// The label is added unless absolute display is asked for and an absolute path
				// exists to show instead.
				if (with_share && (!absolute || (file.path_abs_final == null && file.path_abs == null))) {
					if (file.share != null) {
						// with_id shows the raw ID. Otherwise the order is s_hr, then the job's
						// lookup, then the cached name or code, then "?share:id?".
						String s_hr = with_id ? file.share : file.s_hr;
						if (s_hr == null){
							if( job != null )
								s_hr=job.getHumanReadable("share", file.share);
							else {
								JSONObject d = ASCommon.getWorkspace().getCachedEntity("share", file.share);
								if (d != null)
									s_hr = ASUtil.jsonGetString(d, "name", ASUtil.jsonGetString(d, "code"));
								else
									s_hr = "?share:" + file.share + "?";
							}
						}
						result += (result.length() > 0 ? path_delim : "") + ( !short_path_format ? "share=" : "") + (s_hr != null ? s_hr : file.share);
					} else {
						// The volume label is dropped only when the short format is used, a
						// workspace exists, it is not BYOS, and IDs were not asked for.
						if( with_id || !(short_path_format && ASCommon.getWorkspace() != null && !ASCommon.getWorkspace().isBYOS())) {
							String v_hr = with_id? file.volume : file.v_hr;
							if (v_hr == null) {
								if( job != null )
									v_hr=job.getHumanReadable("share", file.volume);
								else {
									JSONObject d = ASCommon.getWorkspace().getCachedEntity("share", file.volume);
									if (d != null)
										v_hr = ASUtil.jsonGetString(d, "name", ASUtil.jsonGetString(d, "code"));
									else
										v_hr = "?share:" + file.volume + "?";
								}
							}
							result += (result.length() > 0 ? path_delim : "") + (!short_path_format ? "volume=" : "") + (v_hr != null ? v_hr : file.volume);
						}
					}
					// After a label, the path is joined with prettyJoinPaths instead of being
					// appended after ':'.
					path_delim = File.separator;
				}
			}
			
			

			// Now path in share
			String p = null;
			// Path order: path_abs_final and path_abs only in absolute mode, then path, then
			// path_rel. Example: share "Docs" and path "a/b" give "share=Docs" joined with "a/b".
			if (absolute && file.path_abs_final != null && file.path_abs_final.length() > 0)
				p = ASUtil.normalizePath(file.path_abs_final);
			else if (absolute && file.path_abs != null && file.path_abs.length() > 0)
				p = ASUtil.normalizePath(file.path_abs);
			else if (file.path != null && file.path.length() > 0)
				p = ASUtil.normalizePath(file.path);
			else if (file.path_rel != null && file.path_rel.length() > 0)
				p = ASUtil.normalizePath(file.path_rel);

			else if (file.volume == null && file.what == ASFile.DESTINATION && file.locality == ASFile.REMOTE && !dropoff) {
				result += path_delim;
			}
			if (p != null) {
				if (result.length() > 0) {
					if( path_delim.equals(File.separator))
						result = ASUtil.prettyJoinPaths(result, p);
					else
						result+=path_delim + p;
				}
				else
					result = p;
			}
		} else {
			// Obscured what-shares for standard role users: Don't use volume
			// names, don't use path roots etc
			if (file.share != null) {
				// The obscured form names the share but never its volume or an OS root.
				String s_hr = file.s_hr;
				if ( s_hr == null ) {
					JSONObject d = ASCommon.getWorkspace().getCachedEntity("share", file.share);
					if (d != null)
						s_hr = ASUtil.jsonGetString(d, "name");
					else
						s_hr = "?share:" + file.share + "?";
				}
				result += (result.length() > 0 ? path_delim : "") + ( !short_path_format  ? "share=" : "") + s_hr;
				path_delim = File.separator;
				if (file.path != null && file.path.length() > 0)
					result = ASUtil.prettyJoinPaths(result, ASUtil.normalizePath(file.path));
				else if (file.path_rel != null && file.path_rel.length() > 0)
					result = ASUtil.prettyJoinPaths(result, ASUtil.normalizePath(file.path_rel));
			} else
				// No share? Use file name from path instead:
				if (file.path != null && file.path.length() > 0) {
					// Without a share, only the last segment of path is shown.
					String p = ASUtil.normalizePath(file.path);
					int idx_slash = p.lastIndexOf(File.separator);
					String p_ = ( -1 < idx_slash ? p.substring(idx_slash + 1) : p);
					if( path_delim.equals(File.separator))
						result = ASUtil.prettyJoinPaths(result, p_);
					else
						result += path_delim + p_;
				} else if (file.path_abs != null && file.locality == ASFile.LOCAL)
					// Last resort - give user my local path
					result += ":" + ASUtil.normalizePath(file.path_abs);
				else if (file.path_rel != null)
					// Last resort - give user path relative share/volume
					if( path_delim.equals(File.separator))
						result = ASUtil.prettyJoinPaths(result, file.path_rel);
					else
						result += path_delim + file.path_rel;
		}
		}
		return result;
	}
	
	/**
	 * Returns an string (represented by collection parameters) as a ASFile structure.
	 * @param s
	 * @return
	 */
	public static ASFile parse(String s) {
		// A simpler parse than identifyPath: accepts volume=, share=, collection= and home=, looks
		// the token up as a volume first and then as a share, and treats anything else as a local
		// absolute path.
		if (ASCommon.isDEBUG())
			ASCommon.debug("ASFile::parse('" + s + "')");
		ASFile retval = null;
		if (s != null && s.length() > 0) {
			// Backslashes become '/' for both the prefix test and the later split.
			String s_lower = s.toLowerCase().replace("\\", "/");
			if (s_lower.startsWith("volume=") || s_lower.startsWith("share=") || s_lower.startsWith("collection=") || s_lower.startsWith("home=")) {
				// Share/volume form, can be suffixed with a path
				s = s.substring(s.indexOf("=") + 1).replace("\\", "/");
				String path = null;
				int idx = s.indexOf("/");
				String share_id_or_code = null;
				if (idx > 0) {
					share_id_or_code = s.substring(0, idx);
					path = s.substring(idx + 1);
				} else
					share_id_or_code = s;

				// Always REMOTE here, whatever the site, unlike identifyPath.
				retval = new ASFile(ASFile.SOURCE, ASFile.REMOTE);
				retval.workspace = ASCommon.getWorkspace().getCode();
				ASShare volume = ASCommon.getWorkspace().getVolume(share_id_or_code);
				if (volume != null) {
					// Found volume
					retval.volume = volume.id;
					retval.v_hr = volume.name;
					retval.share_path = null;
					retval.s_hr = null;
					retval.share = null;
				} else {
					// No volume found, try share
					ASShare share = ASCommon.getWorkspace().getShare(share_id_or_code);
					if (share == null) {
						// An unknown token gives null, as does null or empty input; callers must
						// check for it.
						return null;
					}
					retval.s_hr = share.name;
					retval.share = share.id;
					retval.volume = share.parent;
					retval.v_hr = share.parent_hr;
					// A share fills both its own fields and its parent volume's fields, as
					// identifyPath does.
					retval.share_path = share.path;
				}
				retval.path = path;
			} else {
				// Local path/filename
				retval = new ASFile(ASFile.SOURCE, ASFile.LOCAL);
				retval.path_abs = s;
			}
			// Every parsed result is marked as a directory.
			retval.filetype = 0;
		}
		return retval;
	}
	
    /**
     * Loads media data (if exists) into this file structure.
     * @param d
     */
	public void loadMedia(JSONObject d) {
		// Load title, if exists
		if(d != null && d.containsKey("title")) {
			// Title fields change only when a title key is present; otherwise earlier values stay.
			this.title = ASUtil.jsonGetString(d, "title");
			this.title_hr = ASUtil.jsonGetString(d, "title_hr");
		}
		
		if( d != null && d.containsKey("media")) {
			this.media = ASUtil.jsonGetString(d, "media");
			// The tag map is replaced whenever a media key is present, even if media_hr is
			// missing.
			this.media_tags = new HashMap<String,String>();
			String tags = ASUtil.jsonGetString(d, "media_hr");
			if( tags != null) {
				// Example: "genre:jazz,year" gives {genre=jazz}, because parts without exactly one
				// ':' are skipped. Spaces are kept, so "a:b, c:d" stores the key " c".
				String[] tp = tags.split(",");
				for( String part: tp) {
					String[] kv = part.split(":");
					if( kv.length == 2)
						this.media_tags.put(kv[0], kv[1]);
				}
			}
		}
	}
	
	/**
	 * Returns a human readable-string listing assigned titles or media tags. If none linked, empty string is returned.
	 * @return
	 */
	public String strTags() {
		StringBuilder sb = new StringBuilder();
		// Media objects take their tags from metadata.tags; other files use media_tags. The output
		// is "key:value" pairs joined with ", " in map iteration order, or "" when there are none.
		if( this.isMedia()) {
			ASMedia media = (ASMedia) this;
			// Media metadata
			if( media.metadata != null && media.metadata.containsKey("tags")) {
				JSONObject tags = ASUtil.jsonGetJSON(media.metadata, "tags");
				if(tags != null && !tags.isEmpty()) {
					for(Object key : tags.keySet()) {
						if( sb.length() > 0) sb.append(", ");
						sb.append(key).append(":").append(tags.get(key));
					}
				}
			}
		}
		else if( this.media_tags != null && !this.media_tags.isEmpty()) {
			for(String key : this.media_tags.keySet()) {
				if( sb.length() > 0) sb.append(", ");
				sb.append(key).append(":").append(this.media_tags.get(key));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Wraps one file, which may be null, in a new single-element list.
	 */
	public static ArrayList<ASFile> toArrayList(ASFile file) {
		ArrayList<ASFile> result=new ArrayList<ASFile>();
		result.add(file);
		return result;
	}

	@Override
	public String toString() {
		// Debug dump of the main fields. Title and media parts appear only when their IDs are set.
		return super.toString() + "|what:" + this.what
				+ ", this.locality: " + this.locality
				+ ", client:" + this.client
				+ ", volume: " + this.volume + "('" + this.v_hr
				+ "'), share: " + this.share + "('" + this.s_hr
				+ "'), path: " + this.path + ", share_path: " + this.share_path
				+ ", path_abs: " + this.path_abs
				+ ", path_rel: " + this.path_rel
				+ ", workspace: " + this.workspace
				+ ", user: " + this.user
				+ ", placeholder: " + this.placeholder
				+ ", is_default: " + this.is_default
				+ ", is_vpn: " + this.is_vpn
				+ ", filetype: " + this.filetype
				+ ", size: " + this.size
				+ ( this.getTitleId() != null ? ", title: '" + this.title_hr + "'"+"("+ this.getTitleId() + ")" : "")
				+ ( this.getMediaId() != null ? ", media: " + this.strTags()+"("+ this.getMediaId() + ")" : "");
	}

}
