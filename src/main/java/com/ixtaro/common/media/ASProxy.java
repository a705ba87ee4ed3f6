/*
 * Models a server-side media proxy (an image, video, audio, stream, subtitle or thumbnail
 * rendition of a title or media item) and caches raw image bytes for it. getCachedRawImageData
 * looks a proxy up in three tiers, in order: a static in-memory map keyed by proxy id and variant,
 * then a per-user disk cache, then a download from the given URL. Downloaded bytes are written to
 * disk and memory. The first disk write starts one background cleanup of old cache directories.
 * fetchProxy and fetchProxyData build a GraphQL "proxy" query and wrap its result in an ASProxy.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ASProxy {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_STREAM = 3;
    public static final int TYPE_SUBTITLE = 4;
    /**
     * Thumbnail has no single-letter key: typeToKey turns it into "?" and keyToType cannot map
     * back to it.
     */
    public static final int TYPE_THUMBNAIL = 99;
    public static final int[] TYPES = { TYPE_IMAGE, TYPE_VIDEO, TYPE_AUDIO, TYPE_STREAM, TYPE_SUBTITLE, TYPE_THUMBNAIL };
    
    /**
     * Variant codes are used both as the "variant" query argument and as the file name inside a
     * proxy's disk cache directory; image and audio low-res share "lr", so a variant only
     * identifies a proxy together with its id or type.
     */
    public final static String VARIANT_IMAGE_LOWRES = "lr";
    public final static String VARIANT_IMAGE_BANNER = "ban";
    public final static String VARIANT_IMAGE_MEDIUMRES = "mr";
    public final static String VARIANT_IMAGE_HIGHRES = "hr";
    public final static String VARIANT_VIDEO_SD = "sd";
    public final static String VARIANT_VIDEO_HD720 = "hd720";
    public final static String VARIANT_AUDIO_LOWRES = "lr";
    public final static String VARIANT_STREAM_HD_DEFAULT = "hddef";
    public final static String VARIANT_THUMBNAIL_DEFAULT = "tdef";
    
    public final static String STATUS_TRANSCODING = "transcoding";
    public final static String STATUS_ONLINE = "online";
    public final static String STATUS_OFFLINE = "offline";
    public final static String STATUS_ERROR = "error";
    
    public String id;
    public String media;
    public String title;
    public int type;
    public String variant;
    public String status;
    public String filename;
    public String path;
    /**
     * Two-level memory cache, proxy id to variant to bytes, created lazily by the methods that
     * write it; entries stay until clearCache, and a variant may map to null after a disk miss.
     */
    private static HashMap<String, HashMap<String, byte[]>> _image_cache;
    /**
     * Ensures cleanImageCache is started at most once per class load, and only after a downloaded
     * image has been written to disk.
     */
    private static boolean _cache_cleaned = false;
    
    /**
     * Attributes requested by the three-argument-plus-variant fetchProxyData; "path" is read by
     * the constructor but is not in this list.
     */
    public static String[] DEFAULT_ATTRIBUTES = { "id", "title", "media", "type", "variant", "status", "filename", "size", "created", "creator", "metadata"};
    
    public ASProxy(JSONObject data) {
        this.id = ASUtil.jsonGetString(data, "id");
        this.media = ASUtil.jsonGetString(data, "media");
        this.title = ASUtil.jsonGetString(data, "title");
        this.type = ASUtil.jsonGetInt(data, "type");
        this.variant = ASUtil.jsonGetString(data, "variant");
        this.path = ASUtil.jsonGetString(data, "path");
        this.filename = ASUtil.jsonGetString(data, "filename");
        this.status = ASUtil.jsonGetString(data, "status");
    }
    
    /**
     * Maps a type constant to its one-letter key; every value outside the five listed types,
     * TYPE_THUMBNAIL included, becomes "?".
     */
    public static String typeToKey(int type) {
        switch (type) {
        case TYPE_IMAGE:
            return "i";
        case TYPE_VIDEO:
            return "v";
        case TYPE_AUDIO:
            return "a";
        case TYPE_STREAM:
            return "s";
        case TYPE_SUBTITLE:
            return "u";
        default:
            return "?";
        }
    }
    /**
     * Inverse of typeToKey, case-insensitive, so "I" and "i" both give TYPE_IMAGE; "?" and any
     * other key give -1.
     */
    public static int keyToType(String key) {
        if (key.equalsIgnoreCase("i")) return TYPE_IMAGE;
        else if (key.equalsIgnoreCase("v")) return TYPE_VIDEO;
        else if (key.equalsIgnoreCase("a")) return TYPE_AUDIO;
        else if (key.equalsIgnoreCase("s")) return TYPE_STREAM;
        else if (key.equalsIgnoreCase("u")) return TYPE_SUBTITLE;
        else return -1;
    }
    /**
     * Empties only the memory tier; files in the disk cache are left in place and will be found
     * again on the next lookup.
     */
    public static void clearCache() {
        if (_image_cache != null) {
            _image_cache.clear();
        }
    }
    /**
     * Returns null when no user is signed in; otherwise resolves <user data dir>/cache/proxy and
     * creates it on every call if it is missing.
     */
    public static File getCacheDir() {
        if (ASCommon.getUser() == null) {
            return null;
        }
        File result = new File(ASCommon.getUser().getDataDir() + File.separator + "cache", "proxy");
        ASUtil.ensureDirExists(result);
        return result; 
    }
    /**
     * Lookup order is memory, then the file <cache dir>/<id>/<variant>, then ASUtil.download(url);
     * returns null only when all three yield nothing, and in that case nothing non-null is cached,
     * so the next call tries the download again.
     */
    public static byte[] getCachedRawImageData(String id, String variant, String url) {
        byte[] data;
        if (_image_cache == null) {
            _image_cache = new HashMap<String, HashMap<String, byte[]>>();
            
        }
        HashMap<String, byte[]> variant_cache = _image_cache.get(id);
        if (variant_cache == null) {
            variant_cache = new HashMap<String, byte[]>();
            _image_cache.put(id, variant_cache);
        }
        data = variant_cache.get(variant);
        // Memory miss: try the disk copy, skipped entirely when there is no signed-in user.
        if (data == null) {
            try {
                File f_cache = ASProxy.getCacheDir();
                if (f_cache != null) {
                    File f_proxy_dir = new File(f_cache, id);
                    if (f_proxy_dir.exists()) {
                        File f_proxy = f_proxy = new File(f_proxy_dir, variant);
                        if (f_proxy != null && f_proxy.exists()) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(f_proxy);
                                data = new byte[(int) f_proxy.length()];
                                fis.read(data);
                            } finally {
                                if (fis != null) {
                                    fis.close(); 
                                }
                            }
                        }
                        // When the id directory exists but the variant file does not, this stores
                        // null; the download step below then overwrites that entry on success.
                        variant_cache.put(variant, data);
                    }
                }
            } catch (Exception e) {
                // Any disk read error is only logged, leaving data as it was so the download step
                // can still run.
                ASCommon.warning(e);
            }
            // Disk miss or read failure: fall back to the network.
            if (data == null) {
                data = ASUtil.download(url);
                if (data != null) {
                    try {
                        File f_cache = ASProxy.getCacheDir();
                        File f_proxy_dir = new File(f_cache, id);
                        ASUtil.ensureDirExists(f_proxy_dir);
                        File f_proxy = new File(f_proxy_dir, variant);
                        if (f_proxy != null) {
                            ASCommon.info("Storing image proxy " + id + ", variant: " + variant + " in disk cache.");
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(f_proxy);
                                fos.write(data);
                                // First successful disk write of this class load triggers the
                                // cleanup on a separate thread, so this lookup does not wait for
                                // the directory scan.
                                if (!_cache_cleaned) {
                                    _cache_cleaned = true;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ASProxy.cleanImageCache();
                                        }
                                    }).start();
                                }
                            } finally {
                                if (fos != null) {
                                    fos.close(); 
                                }
                            }
                        }
                    } catch (Exception e) {
                        ASCommon.warning(e);
                    }
                    // Kept in memory even if writing the disk copy failed, so later calls in this
                    // session avoid another download.
                    variant_cache.put(variant, data);
                }
            }
        }
        return data;
    }
    
    /**
     * Replaces only the memory entry for id and variant; the disk file is not rewritten, so after
     * clearCache a lookup serves the older disk copy again.
     */
    public static void updateCachedImage(String id, String variant, byte[] image_data) {
        ASCommon.debug("updateCachedImage(" + id + "," + variant + "," + image_data + ")");
        if (_image_cache == null) {
            _image_cache = new HashMap<String, HashMap<String, byte[]>>();
        }
        HashMap<String, byte[]> variant_cache = _image_cache.get(id);
        if (variant_cache == null) {
            variant_cache = new HashMap<String, byte[]>();
            _image_cache.put(id, variant_cache);
        }
        variant_cache.put(variant, image_data);
    }
    
    /**
     * Returns null when the server gives no proxy object; otherwise every field is copied from the
     * JSON by the constructor.
     */
    public static ASProxy fetchProxy(String title_id, String media_id, int type, String variant) throws IxtaroException, IxtaroTokenExpiredException {
        JSONObject proxy_data = fetchProxyData(title_id, media_id, type, variant);
        if (proxy_data == null) return null;
        return new ASProxy(proxy_data);
    }
    /**
     * title_id wins: media_id is sent only when title_id is null, and the pair is always combined
     * with type and variant.
     */
    public static JSONObject fetchProxyData(String title_id, String media_id, int type, String variant) throws IxtaroException, IxtaroTokenExpiredException {
        ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
        if (title_id != null) {
            vars.add(new ASGraphQLVariable("title", new ObjectId(title_id)));
        } else {
            vars.add(new ASGraphQLVariable("media", new ObjectId(media_id)));
        }
        vars.add(new ASGraphQLVariable("type", Integer.valueOf(type)));
        vars.add(new ASGraphQLVariable("variant", variant));
        return ASProxy.fetchProxyData(vars, DEFAULT_ATTRIBUTES);
    }
    /**
     * Builds a query named "proxy" and returns the "proxy" member of the result.
     */
    public static JSONObject fetchProxyData(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
        ASGraphQLQuery q = ASGraphQLQuery.build("proxy", vars, attributes);
        JSONObject result = ASCommon.gqlQuery(q);
        return ASUtil.jsonGetJSON(result, "proxy");
    }
    
    /**
     * Removes top-level entries of the disk cache, which getCachedRawImageData creates one per
     * proxy id, whose last-modified time is before the grace date; a failed delete is logged and
     * the loop continues with the next entry.
     */
    public static void cleanImageCache() {
        Date grace;
        // .. subtract about 6 months (183 days) from now
        grace = ASUtil.history(15811200);
        ASCommon.info("Cleaning up image disk cache, grace: " + grace + "...");
        File f_cache = ASProxy.getCacheDir();
        for (File f : f_cache.listFiles()) {
            Date last_modified = new Date(f.lastModified());
            if (last_modified.before(grace)) {
                ASCommon.info("Cleaning up image disk cache - removing: " + f.getName() + ", modified: " + last_modified + ")");
                try {
                    ASUtil.recursiveDeleteFile(f, false);
                } catch (FileNotFoundException e) {
                    ASCommon.warning(e);
                }
            }
        }
    }    
    @Override
    public String toString() {
        return super.toString() + " id: " + this.id + ", title: " + this.title + ", media: " + this.media + ", type: " + 
                this.type + ", variant: " + this.variant + ", filename: " + this.filename + ", path: " + this.path + 
                ", status: " + this.status;
    }
}
