/*
 * Holds a file waiting to be ingested, with its status, the tag values suggested for it and where
 * it should be placed. The constructor sets the status from the type tag and runs suggestTags,
 * which rebuilds the shared tag list from the filename, optional stream metadata and the relative
 * path. calculateDestinationFolder turns those tags into a folder, setDestinationFolder stores it,
 * and calculateDestinationPath then joins it with the filename, so the path is only current after
 * those calls in that order. conditionalDeleteDuplicate acts only once the status has been set to
 * duplicate.
 */
package com.ixtaro.gui.media.log;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ASIngestableMedia extends ASFile {

	public static final int STATUS_UNKNOWN_MEDIA=0;
	public static final int STATUS_INGESTABLE=1;
	public static final int STATUS_DUPLICATE=2;
	
	int status;
	ArrayList<ASTagValue> tags;
	String checksum;
	String destination_folder;
	String destination_path;
	/**
	 * Set through setMedia and only returned by getMedia here; conditionalDeleteDuplicate looks up
	 * the existing media itself.
	 */
	ASMedia media; // Existing, if duplicate
	
	
	public ASIngestableMedia(ASFile file, String path_rel, ASTagValue tv_type, ASTagValue tv_ext) {
		super(file);
		
		// A type value of "UNK" in any case gives unknown and everything else gives ingestable;
		// STATUS_DUPLICATE is only ever set through setStatus.
		this.status = tv_type.value.equalsIgnoreCase("UNK") ? ASIngestableMedia.STATUS_UNKNOWN_MEDIA : ASIngestableMedia.STATUS_INGESTABLE; // Evaluate status
		
		
		// Metadata is passed as null, so the ffprobe/cpl branch is skipped at construction and
		// only filename and path guesses apply.
		this.suggestTags(file, tv_type, tv_ext, null, path_rel);
		// Starts empty so calculateDestinationPath works before any folder is chosen, joining ""
		// with the filename.
		this.destination_folder="";
	}
	
	
	public int getStatus() {
		return this.status;
	}
	
	public boolean unknown() {
		if(this.status == ASIngestableMedia.STATUS_UNKNOWN_MEDIA) return true;
		return false;
	}
	
	
	public void setStatus(int status) {
		this.status=status;
	}
	
	public String getDestinationFolder() {
		return this.destination_folder;
	}


	public void setDestinationFolder(String folder) {
		this.destination_folder = folder;
	}
	
	
	/**
	 * Uses the folder as it is at call time; destination_path stays null until this has run, and
	 * it is not refreshed when the folder changes later.
	 */
	public void calculateDestinationPath() {
		this.destination_path = ASUtil.prettyJoinPaths(this.getDestinationFolder(), this.getFilename(), "/");
	}



	public String getDestinationPath() {
		return this.destination_path;
	}
	
	
	/**
	 * Suggest tag values based on filename, folder path and metadata.
	 *  
	 * @param file - The actual file.
	 * @param tv_type - Suggested media type.
	 * @param tv_ext - Suggested file format.
	 * @param metadata - Parsed FFMPEG stream metadata JSON for video.
	 * @param path_rel - Path to file relative knownpaths.
	 */
	public void suggestTags(ASFile file, ASTagValue tv_type, ASTagValue tv_ext, JSONObject metadata, String path_rel) {
		ASCommon.debug("ASMediaTagsPanel::suggestTags("+file+","+tv_type+","+tv_ext+","+metadata+","+path_rel+")");
		// The list is replaced on every call, so tags changed through setTag are lost if
		// suggestions are run again.
		this.tags = new ArrayList<ASTagValue>();

		String filename = file.getFilename();
		String[] parts;
		int idx;
		int idx_dash;
		String part1;
		String part2;
		String ext=null;

		ASTag.get("ext");
		
		// The type value is always the first entry, and the extension value the second when one is
		// given.
		this.tags.add(tv_type);
		if(tv_ext != null) {
			this.tags.add(tv_ext);
		}
		
		// Guessing collection
		boolean is_subtitle = tv_type.value.equalsIgnoreCase("SUB");
		// Stays -1 until a language match is recorded, and every later step reads it.
		int language_tag_pos = -1; // Keep track what position (absolute in filename) the language is set at; lower than the position of subtitle
		
		// Step 1: Guess based on filename underscore
		parts = filename.split("_");
		idx=0;
		for(String part: parts) {
			for (ASTag tag : ASTag.getTags()) {
				// While no language position is recorded, the subtitle tag is offered every part;
				// once one is recorded, it is skipped for all later parts in this loop.
				if(tag.name.equalsIgnoreCase("subtitle") && (-1<language_tag_pos || idx <= language_tag_pos)) {
					continue;
				} else if(tag.suggestValue(part.toLowerCase(), this.tags)) {
					// If this is the language tag; save it's position so we don't suggest a 
					// subtitle value of the original name (language part)
					if(tag.name.equalsIgnoreCase("language")) language_tag_pos = idx;
				}
			}
			idx++;
		}

		
		// Step 1.1: Guess based on filename language part if it looks like lang-subs
		idx=0;
		for(String part: parts) {
			// Each underscore part is cut at its first dash, so "en-fr" gives "en" for language
			// and "fr" for subtitle, without lowercasing.
			idx_dash = part.indexOf("-");
			if(-1 < idx_dash) {
				part1 = part.substring(0,idx_dash);
				part2 = part.substring(idx_dash+1);
				for (ASTag tag : ASTag.getTags()) {
					if(tag.name.equalsIgnoreCase("language")) {
						if(tag.suggestValue(part1,this.tags)) {
							language_tag_pos = idx;
						}
					} else if(tag.name.equalsIgnoreCase("subtitle")) {
						// Subtitle is offered only when a language position exists, from step 1 or
						// from an earlier part here, so the order of ASTag.getTags() decides
						// whether a language found in this same part counts.
						if(!part2.equalsIgnoreCase("xx") && -1<language_tag_pos) {
							tag.suggestValue(part2, this.tags);
						}
					}
				}
			}
			idx++;
		}
		
		
		
		// Step 2: Guess based on filename dash - underscore already parsed
		parts = filename.replace("-", "_").split("_");
		idx=0;
		for(String part: parts) {
			for (ASTag tag : ASTag.getTags()) {
				// For media that is not itself a subtitle, the subtitle tag is skipped for "xx",
				// when no language was found, and at or before the recorded position; subtitle
				// media offers it every part.
				if(!is_subtitle && tag.name.equalsIgnoreCase("subtitle") && (part.equalsIgnoreCase("xx") || language_tag_pos == -1 || idx <= language_tag_pos)) {
					continue;
				} else if(tag.suggestValue(part.toLowerCase(), this.tags)) {
					// If this is the subtitle tag (and the media is not a subtitle); save it's position
					if(!is_subtitle && tag.name.equalsIgnoreCase("subtitle")) language_tag_pos = idx;
				}
			}
			idx++;
		}
		
		
		
		// Keyed by tag name, and applied to the tag list only after all metadata has been read.
		HashMap<String,String> suggestions = new HashMap<String,String>();

		
		if(metadata != null) {  // If metadata has been calculated.; we can add further extracted values to suggest
			try {
				// An "ffprobe" object wins over "cpl"; any exception in this block is logged, and
				// the values already collected are still applied.
				JSONObject ffprobe = ASUtil.jsonGetJSON(metadata, "ffprobe");
				JSONObject cpl = ASUtil.jsonGetJSON(metadata, "cpl");
				if(ffprobe != null) {
					// +++ ffprobe exist!
					ArrayList<JSONObject> streams = (ArrayList<JSONObject>)metadata.get("streams");
					if(streams != null) {
						
						// The first entry of "streams" is treated as the video stream.
						JSONObject video_stream = streams.size()>0 ?streams.get(0) : null;
						if(video_stream != null) {
							
							
							// Resolution
							int width = ASUtil.jsonGetInt(video_stream, "width");
							int height = ASUtil.jsonGetInt(video_stream, "height");
							// Exact width and height pairs are tested first and width-only
							// fallbacks last, so 1920x1200 gives WUXGA while 1920x800 falls
							// through to HD.
							if(width == 1920 && height == 1080) {
								suggestions.put("resolution", "HD");
							} else if(width == 720 && height == 576) {
								suggestions.put("resolution", "PAL");
							} else if(width == 1280 && height == 720) {
								suggestions.put("resolution", "HD-READY");
							} else if(width == 640 && height == 480) {
								suggestions.put("resolution", "SD");
							} else if(width == 720 && height == 480) {
								suggestions.put("resolution", "SD");
							} else if(width == 1024 && height == 576) {  // 576P PAL 16:9
								suggestions.put("resolution", "SD");
							} else if(width == 2048 && height == 1080) {
								suggestions.put("resolution", "2K");
							} else if(width == 2560 && height == 1440) {
								suggestions.put("resolution", "3K");
							} else if(width == 3840 && height == 2160) {
								suggestions.put("resolution", "4K");
							} else if(width == 4096 && height == 2160) {
								suggestions.put("resolution", "4K");
							} else if(width == 5120 && height == 2880) {
								suggestions.put("resolution", "5K");
							} else if(width == 7680 && height == 4320) {
								suggestions.put("resolution", "8K");
							} else if(width == 8192 && height == 4320) {
								suggestions.put("resolution", "8K");
							} else if(width == 1920 && height == 1200) { // 1200P
								suggestions.put("resolution", "WUXGA");
							}  else if(width == 2560 && height == 1600) {
								suggestions.put("resolution", "WQXGA");
							} else if(width == 3440 && height == 1440) { // 21:9 ultra wide
								suggestions.put("resolution", "UWQHD");
							} else if(width == 3840 && height == 1600) { // 21:9 ultra wide
								suggestions.put("resolution", "UW4K");
							} else if(width == 1920) {
								suggestions.put("resolution", "HD");
							} else if(width == 2048) {
								suggestions.put("resolution", "2K");
							} else if(width == 4096) {
								suggestions.put("resolution", "4K");
							}
							
							
							// FPS
							String r_frame_rate = ASUtil.jsonGetString(video_stream, "r_frame_rate"); // 24/1
							// Only the numerator is kept: "24/1" gives "24" and "30000/1001" gives
							// "30000".
							if(r_frame_rate != null && r_frame_rate.length()>0) {
								parts = r_frame_rate.split("/");
								suggestions.put("fps", parts[0] );
							}
							
							
							// Codec
							String codec_name = ASUtil.jsonGetString(video_stream, "codec_name"); // ProRes
							String codec = null;
							if(codec_name != null && codec_name.length()>0) {
								
								// ProRes maps only profile "4444" (case-sensitive) or
								// "standard"/"hq"; other profiles suggest no codec, and h265 is
								// filed under "h264".
								if(codec_name.equalsIgnoreCase("prores")) {
									String profile = ASUtil.jsonGetString(video_stream, "profile"); // 4444
									if(profile != null && profile.length()>0) {
										if(profile.equals("4444")) {
											codec = "4444";
										} else if(profile.equalsIgnoreCase("standard") || profile.equalsIgnoreCase("hq")) {
											codec = "422hq";
										}
									}
								} else if(codec_name.equalsIgnoreCase("h264") || codec_name.equalsIgnoreCase("h265")) {
									codec = "h264";
								}
							}
							if(codec != null) suggestions.put("codec", codec);
							
						}
					}
				} else if(cpl != null) {
					// A DCP composition playlist fixes type, content and colorspace without
					// reading any stream.
					suggestions.put("type", "DCP");
					suggestions.put("content", "FTR");
					suggestions.put("colorspace", "XYZ");
				}
				
			} catch(Exception e) {
				ASCommon.warning(e);
			}
        }
        
		
        // Built only for the debug line below.
        String s_suggestions = "";
        for(String key: suggestions.keySet()) {
        	s_suggestions+=(s_suggestions.length()>0 ? "," : "") + key;
        }
		ASCommon.debug("suggestTags; Further suggestions: "+s_suggestions);
		
        for(String suggested_tag: suggestions.keySet()) {
        	for (ASTag tag : ASTag.getTags()) {
        		// Each suggestion goes to the tag with the same name; the extra true flag is
        		// passed only for resolution.
        		if(tag.name.equalsIgnoreCase(suggested_tag)) tag.suggestValue(suggestions.get(suggested_tag), tag.name.equalsIgnoreCase("resolution"), this.tags);
        	}
        }
        
        
		
		
		
		if(path_rel != null && path_rel.length()>0) {
			// The regex "\\\\" matches a single backslash on Windows; elsewhere folders are split
			// on "/".
			parts = path_rel.split(!ASUtil.isWindows() ? "/" : "\\\\");
			idx=0;
			for(String part: parts) {
				for (ASTag tag : ASTag.getTags()) {
					// Tags are tried in order and the first tag that accepts the folder name ends
					// the search, so each folder yields at most one match.
					if(tag.suggestValue(part.toLowerCase(), this.tags)) {
						break;
					}
				}
				idx++;
			}
		}
		
		
		
		
		// Reads back the final list; when a tag appears more than once, its last value wins.
		String cat = null;
		String content = null;
		String codec = null;
		for(ASTagValue tv: this.tags) {
			if(tv.getTag().name.equalsIgnoreCase("cat")) {
				cat = tv.value;
			} else if(tv.getTag().name.equalsIgnoreCase("content")) {
				content = tv.value;
			} else if(tv.getTag().name.equalsIgnoreCase("codec")) {
				codec = tv.value;
			}
		}
		// Masterfile
		if(cat != null && cat.equalsIgnoreCase("master") && content==null) {
			// If master and no content set; take a gamble on tag value
			for (ASTag tag : ASTag.getTags()) {
				// Only reached for category "master" without any content value, offering "FTR".
				if(tag.name.equalsIgnoreCase("content")) tag.suggestValue("FTR", this.tags);
			}
		}
		
		if(ext != null && ext.equals("mp4") && codec==null) { // Assume reference h264 since mp4
			for (ASTag tag : ASTag.getTags()) {
				if(tag.name.equalsIgnoreCase("codec")) tag.suggestValue("MP4", this.tags);
			}
		}
		
		
		if(ASCommon.isDEBUG()) {
			String s="";
			for(ASTagValue tv: this.tags) {
				s+=(s.length()>0 ? "," : "")+tv.getTag().name+"="+tv.value;
			}
			ASCommon.debug("Suggested tags: "+s);
		}
	}
	
	
	public ArrayList<ASTagValue> getTags() {
		return this.tags;
	}
	
	
	/**
	 * Removes only the first tag with that name, breaking at once so the list is not changed while
	 * being iterated; a null tv or one without an id simply clears the tag.
	 */
	public void setTag(String name, ASTagValue tv) {
		for(ASTagValue current_tv: this.tags) {
			if(current_tv.getTag().name.equalsIgnoreCase(name)) {
				this.tags.remove(current_tv);
				break;
			}
		}
		if(tv != null && tv.id != null) this.tags.add(tv);
	}


	/**
	 * Mode 0 chooses a folder from tags in the order DCP type, content, category, type, or
	 * "Untagged" when no type exists; mode 1 prefixes the forced path; mode 2 empties the relative
	 * part; any other mode returns path_rel unchanged.
	 */
	public String calculateDestinationFolder(int foldermode, String destination_path_forced) {
		String target = null;
		String result = this.path_rel != null ? this.path_rel : "";
		
		
		if(foldermode == 0) {

			ASTagValue tv_content = this.getTagValue("content");
			ASTagValue tv_type = this.getTagValue("type");
			if(tv_type != null) {
				if(tv_type.value.toUpperCase().equals("DCP")) {
					target = tv_type.folder;
				} else if(tv_content != null) {
					// Content defined; use that
					target = tv_content.folder;
				} else {
					// Content undefined; use category instead
					ASTagValue tv_cat = this.getTagValue("cat");
					if(tv_cat != null) {
						target = tv_cat.folder;
					} else {
						// No category; use type
						target = tv_type.folder;
					}
				}
			} else {
				// No matching folder suggested! Use "Untagged" folder if no other structure
				target = "Untagged";
			}
			

			
			// Would added folder duplicate knownpath?
			if(target != null && result.length()>0) {
				
				// The trailing "/" makes the check match whole folder names: path_rel "Features/x"
				// drops target "features", but "FeaturesOld" would not.
				if((result+"/").toLowerCase().startsWith((target.toLowerCase())+"/")) {
					target=null;
				}
			}
			
			
		} else if(foldermode == 2) {
			
			result = "";
			
		} else if(foldermode == 1) {
			// Prefix destination path with forced path
			if(destination_path_forced != null) {
				result = destination_path_forced+"/"+result;
			}
			
		}
		
		
		// The target always gets a trailing slash, so target "Trailers" with an empty relative
		// path gives "Trailers/".
		return (target != null ? target+"/" : "")+result;
	}


	/**
	 * Case-insensitive lookup returning the first match, or null when the tag is absent.
	 */
	public ASTagValue getTagValue(String name) {
		for(ASTagValue tv: this.tags) {
			if(tv.getTag().name.equalsIgnoreCase(name)) {
				return tv;
			}
		}
		return null;
	}


	public ASMedia getMedia() {
		return this.media;
	}


	public void setMedia(ASMedia media) {
		this.media=media;
	}


	public void conditionalDeleteDuplicate(ASTitle title, String path) throws IxtaroException, IxtaroTokenExpiredException {
		ASCommon.debug("ASIngestableMedia::conditionalDeleteDuplicate("+title+","+path+")");
		// Non-duplicates do nothing; a lookup miss is only logged, while fetch or delete failures
		// propagate to the caller.
		if(this.getStatus() == ASIngestableMedia.STATUS_DUPLICATE) {
			ASMedia existing = ASMedia.fetchMedia(title, path);
			if(existing != null)  {
				existing.delete("delete");
				ASCommon.warning("Deleted existing media "+existing.name+"("+existing.id+") @ '"+existing.media_path+"'");
			} else {
				ASCommon.warning("Could not find existing media @ '"+path+"'!");
			}
		}
	}
}
