/*
 * Represents a media title record kept by a remote GraphQL backend, which is also a file container
 * addressed by a volume and a path. JSON returned by queries and mutations flows through the
 * private set method, which copies each attribute into the public fields; the JSON constructor,
 * the fetch methods, create and edit all end there. A static list caches workspace titles with an
 * expiry; getTitles refills it when needed, and the name, id and file lookups scan it. Proxy
 * images are uploaded or removed through mutations, after which the returned proxies map replaces
 * the local one. Fetch failures are shown in the window and yield null, while the mutating methods
 * pass their exceptions to the caller.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.gui.ASWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * A file container ixtaro media title. 
 *
 * <p>This represents the ixtaro model {@code Title} and its proxies.
 *
 * <p>Container is located at {@code volume=[title.volume]/[title.path]}
 */
public class ASTitle extends ASFile {

	// Types
	public static int TYPE_FEATURE = 0;
	public static int TYPE_SHORT = 1;
	public static int TYPE_EPISODIC = 2;
	public static int TYPE_MINISERIES = 3;
	public static int TYPE_WEBSERIES = 4;
	public static int TYPE_ANTHOLOGY_SERIES = 5;
	public static int TYPE_COMMERCIAL = 6;
	public static int TYPE_CORPORATE = 7;
	public static int TYPE_DEMO = 8;
	public static int TYPE_SOCIAL = 9;
	public static int TYPE_DOCUMENTARY = 10;
	public static int TYPE_REALITY_TV = 11;
	public static int TYPE_INTERVIEW_TALK_SHOW = 12;
	public static int TYPE_NEWS = 13;
	public static int TYPE_EDUCATIONAL = 14;
	public static int TYPE_LECTURE = 15;
	public static int TYPE_TUTORIAL = 16;
	public static int TYPE_TRAINING = 17;
	public static int TYPE_PUBLIC_SERVICE_ANNOUNCEMENT = 18;
	public static int TYPE_LIVE_EVENT = 19;
	public static int TYPE_MUSIC_VIDEO = 20;
	public static int TYPE_TEASER = 21;
	public static int TYPE_TRAILER = 22;
	public static int TYPE_PROMO = 23;
	public static int TYPE_BEHIND_THE_SCENES = 24;
	public static int TYPE_TEST_SHOOT = 25;
	public static int TYPE_ARCHIVE = 26;
	/**
	 * TYPE_OTHER is 99, outside the 0..26 run of the other codes, so strType maps it to the last
	 * STR_TYPES entry instead of indexing by it.
	 */
	public static int TYPE_OTHER = 99;
	
  public static final String STATUS_ACTIVE = "active";
  public static final String STATUS_ARCHIVED = "archived";
  public static final String STATUS_DELETED = "deleted";
  
  /**
   * Indexed by type code: entries 0..26 line up with TYPE_FEATURE..TYPE_ARCHIVE (e.g. TYPE_TEASER
   * 21 gives "Teaser"), and the 28th entry, index 27, is "Other".
   */
  public static String[] STR_TYPES = {"Feature film","Short film"
                ,"Episodic / TV Series","Mini-series / Limited Series","Web Series","Anthology Series"
          ,"Commercial","Corporate","Demo","Social","Documentary"
          ,"Reality TV","Interview/Talk Show","News"
          ,"Educational","Lecture","Tutorial","Training"
          ,"Public Service Announcement","Live Event","Music Video"
          ,"Teaser","Trailer","Promo","Behind the Scenes","Test Shoot"
          ,"Archive","Other"};
  /**
   * Field selection used for workspace title queries and for the create and edit mutations; set
   * maps the camelCase keys onto the snake_case fields, e.g. runTime into run_time.
   */
  public static String[] DEFAULT_ATTRIBUTES = new String[] { "id",
                                                             "mrev",
                                                             "type",
                                                             "name",
                                                             "code",
                                                             "tag",
                                                             "volume",
                                                             "path",
                                                             "local",
                                                             "imdb",
                                                             "year",
                                                             "runTime",
                                                             "endCredits",
                                                             "country",
                                                             "rating",
                                                             "directors",
                                                             "actors",
                                                             "shortSummary",
                                                             "longSummary",
                                                             "genre",
                                                             "keywords",
                                                             "audience",
                                                             "releaseDate",
                                                             "proxies",
                                                             "created",
                                                             "creator",
                                                             "userAccessed",
                                                             "metadata",
                                                             "metrics",
                                                             "offline" };

  /**
   * Narrower selection used by the master queries; it leaves out type, code, tag, volume and path,
   * so titles built from it get those fields only from whatever set reads for missing keys, with
   * TYPE_FEATURE given as the fallback for type.
   */
  public static String[] MASTER_ATTRIBUTES = new String[] { "id",
                                                            "mrev",
                                                            "name",
                                                            "imdb",
                                                            "year",
                                                            "runTime",
                                                            "endCredits",
                                                            "country",
                                                            "rating",
                                                            "directors",
                                                            "actors",
                                                            "shortSummary",
                                                            "longSummary",
                                                            "genre",
                                                            "keywords",
                                                            "audience",
                                                            "proxies",
                                                            "created",
                                                            "creator" };
                                                            
                                                            
  /**
   * A non-empty id is what isMasterTitle tests; edit, delete and the proxy mutations wrap it in an
   * ObjectId.
   */
  public String id;
  public int mrev;
  public int type;
  public String name;
  public String code;
  public String tag;
  public boolean local;
  public String imdb;
  public int year;
  /**
   * Filled from the runTime key; end_credits, short_summary and long_summary follow the same
   * camelCase-to-snake_case mapping in set and toJSON.
   */
  public String run_time;
  public String end_credits;
  public String country;
  public String rating;
  public String directors;
  public String actors;
  public String short_summary;
  public String long_summary;
  public String genre;
  public String keywords;
  public String audience;
  public Date releaseDate;
  /**
   * Nested map of proxy type key to variant to an object holding at least id and url, as read by
   * getProxyRawImageData; replaced wholesale after each proxy mutation.
   */
  public JSONObject proxies;
  public JSONObject metadata;
  public JSONObject metrics;
  public String creator;
  public boolean offline;
  public Date user_accessed;
	
	/**
	 * Passes the same what=1 and locality=2 that getFile sets on its result; the placeholder name
	 * is what toString renders for an empty selection.
	 */
	public ASTitle() {
		super(1, 2);
		this.name = " - select title - ";
	}

	/**
	 * All fields, including the inherited volume, path, size and created, come from the JSON
	 * through set.
	 */
	public ASTitle(JSONObject data) {
		super(1, 2);
		this.set(data);
	}
	
  /**
   * Return flag whether this title holds a master title in ixtaro or not.
   * @return
   */
  public boolean isMasterTitle() {
    // Any non-empty id counts; a null or empty id, as left by the no-argument constructor, means
    // false.
    if ((this.id != null) && (this.id.length() > 0)) { return true; }
    return false;
  }
  
  /**
   * Return 'virtual' path of cloud container (volume=[vol]/[path]).
   * @return
   */
  public String getPath() {
    // With volume "v1" and path "films/Alien" this gives "volume=v1/films/Alien", the form getFile
    // hands to identifyPath.
    return "volume="+this.volume+"/"+this.path;
  }

  /**
   * Get HR path (can be volume code or name).
   * 
   * @param code          Flag whether to return volume code
   * @return Cloud container human readable path volume=[vol]/[path]
   */
  public String getPathHR(boolean code) {
    // The share is looked up in the current workspace by the stored volume key; the flag picks its
    // code over its display name for the first segment.
    ASShare v = ASCommon.getWorkspace().getShare(this.volume);
    return "volume="+(code ? v.code : v.name)+"/"+this.path;
  }

  /**
   * Return ASFile representation of this container.
   *
   * @return File
   */
  public ASFile getFile() {
    return this.getFile(null);
  }

  /**
   * Return ASFile representation of this container.
   *
   * @param subpath   Optional path inside
   *
   * @return File
   */
  public ASFile getFile(String subpath) {
    // Parses the virtual path, then forces what and locality to the container values; a non-empty
    // subpath is appended with a slash to whatever path identifyPath produced, e.g. "films/Alien"
    // plus "poster.jpg" gives "films/Alien/poster.jpg".
    ASFile result = ASFile.identifyPath(this.getPath(), ASWindow.getWindow().getClient());
    result.what = 1;
    result.locality = 2;
    if (subpath != null && subpath.length() > 0) {
      result.path += "/"+subpath;
    }
    return result;
  }


	/**
	 * Set instance data
	 * 
	 * @param data
	 */
	private void set(JSONObject data) {
		this.volume = ASUtil.jsonGetString(data, "volume");
		// The size arrives as a string with "-1" as the passed fallback; Long.valueOf throws
		// NumberFormatException if the value is not a whole number.
		this.size = Long.valueOf(ASUtil.jsonGetString(data, "size", "-1"));
		this.path = ASUtil.jsonGetString(data, "path");
		this.filetype = ASUtil.jsonGetInt(data, "filetype", 0);
		this.created = ASUtil.jsonGetDate(data, "created");
		this.id = ASUtil.jsonGetString(data, "id");
		// The inherited title field mirrors the id, so the file view of this object carries the
		// title id.
		this.title = this.id;
		// TYPE_FEATURE is given as the fallback, so a response without a type is read as a feature
		// film.
		this.type = ASUtil.jsonGetInt(data, "type", ASTitle.TYPE_FEATURE);
		this.mrev = ASUtil.jsonGetInt(data, "mrev");
		this.name = ASUtil.jsonGetString(data, "name");
		this.code = ASUtil.jsonGetString(data, "code");
		this.tag = ASUtil.jsonGetString(data, "tag");
		this.local = ASUtil.jsonGetBool(data, "local");
		this.imdb = ASUtil.jsonGetString(data, "imdb");
		this.year = ASUtil.jsonGetInt(data, "year");
		this.run_time = ASUtil.jsonGetString(data, "runTime");
		this.end_credits = ASUtil.jsonGetString(data, "endCredits");
		this.country = ASUtil.jsonGetString(data, "country");
		this.rating = ASUtil.jsonGetString(data, "rating");
		this.directors = ASUtil.jsonGetString(data, "directors");
		this.actors = ASUtil.jsonGetString(data, "actors");
		this.short_summary = ASUtil.jsonGetString(data, "shortSummary");
		this.long_summary = ASUtil.jsonGetString(data, "longSummary");
		this.genre = ASUtil.jsonGetString(data, "genre");
		this.keywords = ASUtil.jsonGetString(data, "keywords");
		this.audience = ASUtil.jsonGetString(data, "audience");
		this.releaseDate = ASUtil.jsonGetDate(data, "releaseDate");
		this.proxies = ASUtil.jsonGetJSON(data, "proxies");
		this.creator = ASUtil.jsonGetString(data, "creator");
		this.metadata = ASUtil.jsonGetJSON(data, "metadata");
		this.proxies = ASUtil.jsonGetJSON(data, "proxies");
		this.metrics = ASUtil.jsonGetJSON(data, "metrics");
    this.offline = ASUtil.jsonGetBool(data, "offline");
    this.user_accessed = ASUtil.jsonGetDate(data, "user_accessed");
	}

	public String getTitleName() {
		return this.name;
	}

	/**
	 * Strips accents and punctuation for use as a folder name: "Amélie: Le  Film!" is decomposed
	 * by NFD into base letters plus combining marks, the marks are removed, giving "Amelie: Le
	 * Film!", characters other than letters, digits, whitespace and hyphens are dropped, giving
	 * "Amelie Le  Film", and runs of two or more spaces collapse after trimming, giving "Amelie Le
	 * Film".
	 */
	public static String nameToFolder(String name) {
		String nrm = Normalizer.normalize(name, Normalizer.Form.NFD);
		nrm = nrm.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		// In Java, \p{Alnum} is ASCII-only unless UNICODE_CHARACTER_CLASS is set, so letters
		// without an ASCII base form after decomposition are removed entirely.
		nrm = nrm.replaceAll("[^\\p{Alnum}\\s-]", "");
		nrm = nrm.trim().replaceAll("\\s{2,}", " ");
		return nrm;
	}

  /**
   * Shared cache of workspace titles; replaced, never mutated in place, by setCachedTitles and
   * invalidateFetchedTitles.
   */
  private static ArrayList<ASTitle> _titles = new ArrayList<ASTitle>();
  /**
   * Null until the first refill, so before then only an empty list triggers a fetch.
   */
  private static Date _date_title_cache_expire = null;

	public static ArrayList<ASTitle> getTitles() {
    synchronized (ASTitle._titles) {
      // Refills when the list is empty or its expiry has passed; an empty list, as left by
      // invalidateFetchedTitles, always forces a fetch.
      if ((ASTitle._titles==null) || (ASTitle._titles.size()==0)
            || ((ASTitle._date_title_cache_expire!=null) 
              && (ASTitle._date_title_cache_expire.before(ASUtil.now())))) {
        // A failed fetch returns null and keeps the old list; fetchTitles with these arguments
        // also stores its result in the cache itself.
        ArrayList<ASTitle> fetched = ASTitle.fetchTitles();
        if (fetched != null) { ASTitle.setCachedTitles(fetched); }
        // 60*5 = 300 is passed to ASUtil.future to set the next expiry, and this happens even when
        // the fetch failed.
        ASTitle._date_title_cache_expire = ASUtil.future(60*5);
      }
      // Returns the shared list itself rather than a copy, so get(String) and get(ASFile) iterate
      // the cached instances directly.
      return ASTitle._titles;
    }
	}
	
  /**
   * Replaces the list reference; a null argument fails on the size call in the log line.
   */
  public static void setCachedTitles(ArrayList<ASTitle> titles) {
    synchronized (ASTitle._titles) {
      ASTitle._titles = titles;
      ASCommon.info("Stored "+titles.size()+" titles in the cache (ALL)");
    }
	}
  public static void invalidateFetchedTitles() {
    synchronized (ASTitle._titles) {
      // An empty list rather than null, so getTitles and the lookups still work and the next
      // getTitles call refetches.
      ASTitle._titles = new ArrayList<ASTitle>();
    }
  }
  
  /** 
   * Fetch ixtaro master title.
   * 
   * @param vars
   * @return
   */
  public static ASTitle fetchMasterTitle(ArrayList<ASGraphQLVariable> vars) {
    // Sends the query through gqlQueryMaster with the master field selection.
    return ASTitle.fetchTitle(vars, true, MASTER_ATTRIBUTES);
  }
  /**
   * Fetch title by id.
   * @param id
   * @return
   * @throws IxtaroTokenExpiredException
   * @throws IxtaroException
   */
  public static ASTitle fetchTitle(ObjectId id) throws IxtaroTokenExpiredException, IxtaroException {
    // Wraps the id as the only query variable and uses the default workspace attributes.
    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
    vars.add(new ASGraphQLVariable("id", id));
    return ASTitle.fetchTitle(vars);
  }
	/**
	 * Fetch title given query variables.
	 * 
	 * @param vars
	 * @return
	 */
	public static ASTitle fetchTitle(ArrayList<ASGraphQLVariable> vars) {
	  return ASTitle.fetchTitle(vars, false, ASTitle.DEFAULT_ATTRIBUTES);
	}
	public static ASTitle fetchTitle(ArrayList<ASGraphQLVariable> vars, String[] attributes) {
    return ASTitle.fetchTitle(vars, false, attributes);
  }
  /**
   * Builds a "title" query and sends it to the master or workspace endpoint; returns null when the
   * response has no title object or when either exception was caught and reported.
   */
  public static ASTitle fetchTitle(ArrayList<ASGraphQLVariable> vars, boolean master, String[] attributes) {
		ASCommon.debug("fetchTitle()");
		JSONObject title_data, data;
		ASTitle result = null;
		try {

		  ASGraphQLQuery q = ASGraphQLQuery.build(
          "title", 
          vars,
			    attributes);
		  if (master) {
		    data = ASCommon.gqlQueryMaster(q);
		  } else {
		    data = ASCommon.gqlQuery(q);
		  }

			title_data = ASUtil.jsonGetJSON(data, "title");
			if (title_data==null) { return null; }
			result = new ASTitle(title_data);


		} catch (IxtaroException e) {
	    ASCommon.warning(e);
			// The backend error is shown to the user instead of being thrown, so callers see only
			// a null result.
			ASWindow.getWindow().getNotificationPanel().showNotification(ASLogRecord.ERROR, "Could not fetch media title from ixtaro! Details: "
					+e);
		} catch (IxtaroTokenExpiredException e) {
	    ASCommon.warning(e);
			// An expired token is handed to the window, which owns re-authentication; the method
			// still returns null.
			ASWindow.getWindow().tokenExpired();
		}
		return result;
	}

	/**
	 * Fetch ixtaro media titles.
	 * 
	 * @return
	 */
  public static ArrayList<ASTitle> fetchTitles() {
    return ASTitle.fetchTitles(false, ASTitle.DEFAULT_ATTRIBUTES, -1, false);
  }
  public static ArrayList<ASTitle> fetchRecentTitles() {
    return ASTitle.fetchTitles(false, ASTitle.DEFAULT_ATTRIBUTES, -1, true);
  }
  public static ArrayList<ASTitle> fetchMasterTitles(int type) {
    return ASTitle.fetchTitles(true, ASTitle.MASTER_ATTRIBUTES, type, false);
  }
  /**
   * Shared implementation of the title list fetches; the type argument appears only in the debug
   * log line.
   */
  public static ArrayList<ASTitle> fetchTitles(boolean master, String[] attributes, int type, boolean recent) {
		ASCommon.debug("fetchTitles("+master+",..,type="+type+",recent="+recent+")");
		JSONObject data;
		ArrayList<ASTitle> result = null;
		try {
		  long start = System.currentTimeMillis();
		  ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		  if (recent) {
		    // The recent variant asks for seven titles.
		    vars.add(new ASGraphQLVariable("count", (Integer) 7));
		  }
		  // The same string names the query and is the key read from the response: "recenttitles"
		  // when recent is set, otherwise "titles".
		  String query = (recent?"recent":"")+"titles";
			ASGraphQLQuery q = ASGraphQLQuery.build(
			    query, 
	        vars,
					attributes);
      if (master) {
        data = ASCommon.gqlQueryMaster(q);
      } else {
        data = ASCommon.gqlQuery(q);
      }
			if (ASCommon.isDEBUG()) {
				ASCommon.debug("fetchTitles::response: " + data);
			}
			result = new ArrayList<ASTitle>();
			ArrayList<JSONObject> titles = (ArrayList<JSONObject>) data.get(query);
			for (int idx = 0; idx < titles.size(); idx++) {
			  // Each element of the response array becomes its own ASTitle through the JSON
			  // constructor.
			  ASTitle title = new ASTitle(titles.get(idx));
				result.add(title);
			}
			// Only the full workspace list refreshes the cache, so a seven-title recent list or a
			// master list never replaces it.
			if (!master && !recent) {
	      // Only workspace titles are cached, not master titles.
	      ASTitle.setCachedTitles(result);
			}
			ASCommon.info("Fetched" + result.size() + (recent?" recent":"")+" titles in "+(System.currentTimeMillis()-start)+"ms");
		} catch (IxtaroException e) {
	    ASCommon.warning(e);
			ASWindow.getWindow().getNotificationPanel()
			.showNotification(
					ASLogRecord.ERROR,
					"Could not fetch"+(recent ? " recent" : "")+" media titles from ixtaro! Details: "
							+ e);
		} catch (IxtaroTokenExpiredException e) {
	    ASCommon.warning(e);
			ASWindow.getWindow().tokenExpired();
		}
		return result;
  }

	/**
	 * Fetch title by name or id.
	 * 
	 * @param name_or_id
	 * @return
	 */
	public static ASTitle get(String name_or_id) {
		// May trigger a fetch through getTitles; returns the first cached title whose name or id
		// equals the argument ignoring case, or null.
		Iterator<ASTitle> it = ASTitle.getTitles().iterator();
		ASTitle title;
		while (it.hasNext()) {
			title = it.next();
			if (title.name.equalsIgnoreCase(name_or_id) 
			    || (title.id.equalsIgnoreCase(name_or_id))) { 
			  return title; 
			}
		}
		return null;
	}
	
	public static ASTitle get(ASFile file) {
	  // Return first title on the same volume whose path starts with the file's path
	  if ((file==null) || (file.volume==null) || (file.path==null)) { return null; }
    Iterator<ASTitle> it = ASTitle.getTitles().iterator();
    ASTitle title;
    while (it.hasNext()) {
      title = it.next();
      // The volume is compared ignoring case but the path by case-sensitive prefix, so a file path
      // "films" matches a title at "films/Alien"; list order decides between several matches.
      if (title.volume.equalsIgnoreCase(file.volume) && (title.path.startsWith(file.path))) { 
        return title; 
      }
    }
    return null;
	}

	/**
	 * Create new title.
	 * 
	 * @return Title created.
	 * @throws IxtaroException 
	 * @throws IxtaroTokenExpiredException 
	 */
  public static ASTitle create(ArrayList<ASGraphQLVariable> vars) 
      throws IxtaroException, IxtaroTokenExpiredException {

    // Unlike the fetch methods, create lets IxtaroException and token expiry reach the caller; the
    // new title is read from createTitle.title in the response.
    ASGraphQLQuery q = ASGraphQLQuery.buildMutation(
        "createTitle",
        vars,
        "title",
        ASTitle.DEFAULT_ATTRIBUTES);
		JSONObject data = ASCommon.gqlQuery(q);
		JSONObject createTitle = ASUtil.jsonGetJSON(data, "createTitle");
		return new ASTitle( ASUtil.jsonGetJSON(createTitle, "title"));
	}

	/**
	 * Edit metadata or name of existing title.
	 * 
	 * @return
	 * @throws IxtaroException 
	 * @throws IxtaroTokenExpiredException 
	 */
  public ASTitle edit(ArrayList<ASGraphQLVariable> vars) 
      throws IxtaroException, IxtaroTokenExpiredException {

    // Rejects an empty edit before any request is made.
    if (vars==null || vars.size()==0) {
      throw new IxtaroException("No variables to edit title with!");
    }
    // The id is appended to the caller's own list, so that list grows by one entry per call.
    vars.add(new ASGraphQLVariable("id", new ObjectId(this.id)));

    ASGraphQLQuery q = ASGraphQLQuery.buildMutation(
        "editTitle",
        vars,
        "title",
        ASTitle.DEFAULT_ATTRIBUTES);
    JSONObject data = ASCommon.gqlQuery(q);
    JSONObject editTitle = ASUtil.jsonGetJSON(data, "editTitle");
    // Refreshes this instance in place from the returned title, so every field reflects the
    // backend after the edit.
    this.set(ASUtil.jsonGetJSON(editTitle, "title"));
    return this;
  }

  /**
   * Dump settable values to JSON object.
   * 
   * @return
   */
	public JSONObject toJSON() {
		// Writes the user-editable fields under their API key names; volume, tag, local, mrev and
		// proxies are not included.
		JSONObject data = new JSONObject();
		data.put("id", this.id);
		data.put("type",this.type);
		data.put("name", this.name);
		data.put("code",this.code);
	  data.put("path", this.path);
	  data.put("imdb", this.imdb);
		data.put("year", this.year);		
		data.put("runTime", this.run_time);
		data.put("endCredits", this.end_credits);
		// The country string must resolve to an ASTagValue, and its data is written instead of the
		// raw string; an unknown country stops the whole export with a RuntimeException.
		ASTagValue country_tag = ASTagValue.get(this.country);
		if (country_tag==null) {
			throw new RuntimeException("Country tag not found: "+this.country);
		}
		data.put("country", country_tag.getData());
		data.put("rating", this.rating);
		data.put("directors", this.directors);
		data.put("actors", this.actors);
		data.put("shortSummary", this.short_summary);
		data.put("longSummary", this.long_summary);
		data.put("genre", this.genre);
		data.put("keywords", this.keywords);
		data.put("audience", this.audience);
		// The release date and metadata are written only when set, while the other fields are
		// written even when null.
		if (this.releaseDate!=null) {
      data.put("releaseDate", this.releaseDate);
		}
		if (this.metadata!=null) {
			data.put("metadata", this.metadata);
		}
		return data;
	}

	/**
	 * Supported movie ratings
	 * @return
	 */
	public static ArrayList<String> getRatings() {
		// Produces 100 ratings in ascending order, "0.0", "0.1" up to "9.9"; "10.0" is not among
		// them.
		ArrayList<String> result = new ArrayList<String>();
		for(int major=0;major<10;major++) {
			for(int minor=0;minor<10;minor++) {
				result.add(major+"."+minor);	
			}
		}
		return result;
	}
	
  /**
   * Walks proxies by the type key from ASProxy.typeToKey, then by variant, for the proxy id and
   * url, and hands them to the proxy image cache; a missing map or level at any step returns null.
   */
  public byte[] getProxyRawImageData(int type, String variant) {
    if (this.proxies!=null) {
      JSONObject proxy_type_data = ASUtil.jsonGetJSON(this.proxies, ASProxy.typeToKey(type));
      if (proxy_type_data!=null) {
        JSONObject proxy_variant_data = ASUtil.jsonGetJSON(proxy_type_data, variant);
        if (proxy_variant_data!=null) {
          String proxy_id = ASUtil.jsonGetString(proxy_variant_data, "id");
          String url = ASUtil.jsonGetString(proxy_variant_data, "url");
          return ASProxy.getCachedRawImageData(proxy_id, variant, url);   
        }
      }
    }
    return null;
  }

  /**
   * Create proxy, eg. facade_small for poster usage. 
   * Either proxy_image_data or f_proxy must be supplied.
   * 
   * @param type            Proxy type
   * @param variant         Variant key
   * @param proxy_data      Raw image data
   * @param f_proxy         Raw image data file
   * @return                Whether created or not
   * @throws IxtaroException 
   * @throws IxtaroTokenExpiredException 
   */
  public boolean createProxy(int type, String variant, byte[] proxy_data, File f_proxy) 
      throws IxtaroException, IxtaroTokenExpiredException {
    
    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
    vars.add(new ASGraphQLVariable("type", (Integer) type));
    vars.add(new ASGraphQLVariable("variant", variant));
    vars.add(new ASGraphQLVariable("title", new ObjectId(this.id)));
    // Raw bytes take precedence when both raw bytes and a file are given.
    if (proxy_data!=null) {
      String base64Image = Base64.getEncoder().encodeToString(proxy_data);
      vars.add(new ASGraphQLVariable("data", base64Image));
      // Only type 0 sent as raw bytes gets a file name, built from the imdb field, e.g.
      // "tt0078748" gives "tt0078748.jpg"; other types sent as raw bytes carry none.
      if (type==0) {
        vars.add(new ASGraphQLVariable("filename", this.imdb+".jpg"));
      }
    } else if (f_proxy!=null) {
      
  
      String filePath =  f_proxy.getAbsolutePath();
      // Read the image file into a byte array
      try {
        File file = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(file);
        // The buffer is sized from the file length cast to int, and the bytes are kept in
        // proxy_data so the image cache can be updated after upload.
        proxy_data = new byte[(int) file.length()];
        fileInputStream.read(proxy_data);
        fileInputStream.close();

        // Encode the byte array to Base64
        String base64Image = Base64.getEncoder().encodeToString(proxy_data);
        vars.add(new ASGraphQLVariable("data", base64Image));
        vars.add(new ASGraphQLVariable("filename", f_proxy.getName()));
        
        
      } catch (IOException e) {
        ASCommon.warning(e);
        throw new IxtaroException("An error occurred when reading image! Details: "+e);
      }

    } else {
      // With neither bytes nor a file, nothing is sent.
      throw new IxtaroException("No data provided for proxy creation!");
    }
    
    ASGraphQLQuery q = ASGraphQLQuery.buildMutation(
        "createProxy",
        vars,
        new String[] {"success","proxies"});
    
    JSONObject data = ASCommon.gqlQuery(q);
    ASCommon.info(
        "Successfully created "+variant+" title proxy for "+this.name+"("+this.id+"): " 
            + ASUtil.jsonGetJSON(data, "proxies"));
    JSONObject create_proxy = ASUtil.jsonGetJSON(data, "createProxy");
    // On success the proxies string returned by the backend is parsed into the new map, and the
    // new proxy's id is used to store the uploaded bytes in the image cache.
    if (ASUtil.jsonGetBool(create_proxy, "success")) {
      try {
        this.proxies = ASUtil.parseJSON(ASUtil.jsonGetString(create_proxy, "proxies"));
        // Update cache
        JSONObject proxy_type_data = ASUtil.jsonGetJSON(this.proxies, ASProxy.typeToKey(type));
        JSONObject proxy_variant_data = ASUtil.jsonGetJSON(proxy_type_data, variant);
        ASProxy.updateCachedImage(
            ASUtil.jsonGetString(proxy_variant_data, "id"), 
            variant, 
            proxy_data);
      } catch (ParseException e) {
        ASCommon.warning(e);
      }
      return true;
    }
    return false;
  }
  /**
   * Delete title proxy.
   * 
   * @param type
   * @param variant
   * @return
   * @throws IxtaroException
   * @throws IxtaroTokenExpiredException
   */
  public boolean deleteProxy(int type, String variant) 
      throws IxtaroException, IxtaroTokenExpiredException {
    
    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
    vars.add(new ASGraphQLVariable("type", (Integer) type));
    vars.add(new ASGraphQLVariable("variant", variant));
    vars.add(new ASGraphQLVariable("title", new ObjectId(this.id)));
    
    ASGraphQLQuery q = ASGraphQLQuery.buildMutation(
        "deleteProxy",
        vars,
        new String[] {"success","proxies"});
    
    JSONObject data = ASCommon.gqlQuery(q);
    ASCommon.info(
        "Successfully removed "+variant+" title proxy for "+this.name+"("+this.id+"): " 
            + ASUtil.jsonGetJSON(data, "proxies"));
    JSONObject delete_proxy = ASUtil.jsonGetJSON(data, "deleteProxy");
    // The returned proxies string replaces the map; the image cache is not touched here.
    if (ASUtil.jsonGetBool(delete_proxy, "success")) { 
      try {
        this.proxies = ASUtil.parseJSON(ASUtil.jsonGetString(delete_proxy, "proxies"));
      } catch (ParseException e) {
        ASCommon.warning(e);
      }
      return true; 
    }
    return false;
  }

  /**
   * Delete title from ixtaro cloud backend.
   * 
   * @return
   * @throws IxtaroException 
   * @throws IxtaroTokenExpiredException 
   */
  public boolean delete() throws IxtaroException, IxtaroTokenExpiredException {

    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
    // Only the id is sent; the cached title list is not changed by this method.
    vars.add(new ASGraphQLVariable("id", new ObjectId(this.id)));

    ASGraphQLQuery q = ASGraphQLQuery.buildMutation(
        "deleteTitle",
        vars,
        new String[] {"success"});

    JSONObject data = ASCommon.gqlQuery(q);
    ASCommon.info(
        "Successfully deleted media title: "+this.name+"("+this.id+")");
    // The result is the success flag of deleteTitle.
    return ASUtil.jsonGetBool(ASUtil.jsonGetJSON(data, "deleteTitle"), "success");
  }

  public String strType() {
    return strType(this.type);
  }

  /** The name of a title type; Other (99) is the last name. */
  public static String strType(int type) {
    // Type 26 gives "Archive" and 27 also gives "Other"; 28..98 and negative codes throw
    // ArrayIndexOutOfBoundsException.
    return type == TYPE_OTHER ? STR_TYPES[STR_TYPES.length-1] : STR_TYPES[type];
  }
  public String strTitle() {
    // "Alien" with year 1979 gives "Alien (1979)"; a year of zero or less leaves the name alone.
    return this.name + (this.year>0 ? " ("+this.year+")" : "");
  }
	@Override
	public String toString() {
		// The name is padded with one space on each side, e.g. " Alien ".
		return (" " + this.name + " " );
	}

}
