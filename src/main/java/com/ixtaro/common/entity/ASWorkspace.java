package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.host.ASHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ASWorkspace {

    public static String STATUS_INIT = "init";
    public static String STATUS_AWAIT_SERVER = "await-server";
    public static String STATUS_ACTIVE = "active";
    public static String STATUS_OFFLINE = "offline";
    public static String STATUS_DISABLED = "disabled";
    public static String STATUS_PAUSED = "paused";

    private String id;
    private String code;
    private String name;
    private String status;
    private boolean byos;
    private boolean webapi;
    private boolean lab;
    private String logo_url;
    private String role;
    private int clearance_level;
    private int share_count; // Convenience attribute - may be stale!

    boolean has_data;
    private ASClient client;

    private boolean publish_enable;
    private boolean compute_enable;
    private boolean share_auto_create_homes;
    private boolean ui_job_create_show_share_path;
    private JSONObject site;
    private Date date_site_data_expires;
    private ArrayList<ASShare> volumes;

    public static final int SHARE_CACHE_EXPIRY_S = 300;
    public static final int SHARE_CACHE_REFRESH_S = 20;
    private HashMap<String, JSONObject> shares_cache;
    private Object shares_cache_lock = new Object();
    private boolean shares_cached_with_disabled;
    private Date date_shares_cache_refreshed = null;
    private Date date_shares_cache_expire = null;
    private Date date_shares_cache_accessed = null;
    private static boolean DEBUG_SHARE_CACHE = false;

    private ArrayList<ASJob> queues_cached;

    private boolean has_transfer_endpoints;
    private ArrayList<String> compute_filename_extensions;

    private Date date_cleanup_local_share_cache;
    public static final int DISK_SHARE_EXPIRY_D = 60;
    public static final int DISK_SHARE_CLEANUP_INTERVAL_S = 7200;

    // Client workspaces known to this process
    private static ArrayList<ASWorkspace> workspaces;

    // Helper flag to sort out non-existing workspaces
    private boolean inactive;

    public ASWorkspace(ASClient client, String id, String code) {
        this.client = client;
        this.id = id;
        this.code = code;
        this.role = null;
        this.clearance_level = -1;
        this.queues_cached = null;
        this.status = STATUS_INIT;
    }

    public ASWorkspace(JSONObject workspace_data) {
        this(null, ASUtil.jsonGetString(workspace_data, "id"), ASUtil.jsonGetString(workspace_data, "code"));
        this.setData(workspace_data);
    }

    public ASWorkspace(String id, String code) {
        this(null, id, code);
        this.name = code;
        this.status = STATUS_INIT;
        this.role = null;
        this.clearance_level = -1;
        this.byos = false;
        webapi = false;
    }

    public void setData(JSONObject workspace_data) {
        this.name = ASUtil.jsonGetString(workspace_data, "name");
        this.status = ASUtil.jsonGetString(workspace_data, "status", STATUS_INIT);
        this.role = ASUtil.jsonGetString(workspace_data, "role");
        this.clearance_level = ASCommon.roleToClearanceLevel(role);
        this.lab = ASUtil.jsonGetBool(workspace_data, "lab");
        this.byos = ASUtil.jsonGetBool(workspace_data, "byos");
        this.webapi = ASUtil.jsonGetBool(workspace_data, "webapi");
        this.logo_url = ASUtil.jsonGetString(workspace_data, "logo_url");
        this.publish_enable = ASUtil.jsonGetBool(workspace_data, "publish");
        this.share_count = ASUtil.jsonGetInt(workspace_data, "share_count");
    }

    /**
     * Update with fetched data.
     * 
     * @return true if any value is updated, otherwise false
     */
    public boolean update(JSONObject d) {
        ASWorkspace test = new ASWorkspace(d);
        boolean updated = false;
        if (role == null || !(role.equalsIgnoreCase(test.getRole()))) {
            this.role = test.getRole();
            this.clearance_level = ASCommon.roleToClearanceLevel(role);
            updated = true;
        }
        if (name == null || !(name.equalsIgnoreCase(test.getName()))) {
            this.name = test.getName();
            updated = true;
        }
        if (code == null || !(code.equalsIgnoreCase(test.getCode()))) {
            this.code = test.getCode();
            updated = true;
        }
        if (status == null || !(status.equalsIgnoreCase(test.getStatus()))) {
            this.status = test.getStatus();
            updated = true;
        }
        if (byos != test.isBYOS()) {
            this.byos = test.isBYOS();
            updated = true;
        }
        if (webapi != test.isWebAPI()) {
            this.webapi = test.isWebAPI();
            updated = true;
        }
        if (lab != test.labEnabled()) {
            this.lab = test.labEnabled();
            updated = true;
        }
        return updated;
    }

    public ASClient loadClient(ASUser user) throws IxtaroException {
        this.client = ASWorker.getWorker().getClient(user.getID(), user.getCode(), this.id, false);
        if (this.client != null) {
            ASCommon.info("Using existing client for user " + user + " and workspace " + this + ": " + client);
        } else {
            ASCommon.warning("No client found for user " + user + " and workspace " + this
                    + ", creating new one.");
            ASHost host = ASWorker.getHost(user);
            this.client = ASWorker.getWorker().createClient(null, host);
        }
        return this.client;
    }

    public boolean hasData() {
        return has_data;
    }

    public void setClientData(JSONObject data) {
        this.volumes = new ArrayList<ASShare>();
        if (data == null) {
            has_data = false;
            volumes = null;
            return; // Restore to defaults
        }
        this.publish_enable = data.containsKey("publish_enable") ? ASUtil.jsonGetString(data, "publish_enable", "")
                .equalsIgnoreCase("true") : false;
        this.compute_enable = data.containsKey("compute_enable") ? ASUtil.jsonGetString(data, "compute_enable", "")
                .equalsIgnoreCase("true") : false;
        this.share_auto_create_homes = data.containsKey("share_auto_create_homes") ? ASUtil.jsonGetString(data,
                "share_auto_create_homes", "").equalsIgnoreCase("true") : false;

        this.ui_job_create_show_share_path = false;
        if (data.containsKey("ui_job_create_show_share_path")) {
            this.ui_job_create_show_share_path = ASUtil.jsonGetString(data,
                    "ui_job_create_show_share_path", "").equalsIgnoreCase("true");
        }
        ArrayList<JSONObject> shares = (ArrayList<JSONObject>) data.get("volumes");
        for (int idx = 0; idx < shares.size(); idx++) {
            volumes.add(new ASShare(shares.get(idx)));
        }
        this.has_transfer_endpoints = false;
        if (data.containsKey("has_transfer_endpoints")) {
            this.has_transfer_endpoints = ASUtil.jsonGetBool(data, "has_transfer_endpoints");
        }
        if (data.containsKey("compute_filename_extensions")) {
            this.compute_filename_extensions = (ArrayList<String>) data.get("compute_filename_extensions");

        }
        has_data = true;
    }

    public String getID() {
        return this.id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return this.status;
    }

    public String getRole() {
        return this.role;
    }

    public boolean standardRole() {
        if (this.clearance_level == 10) {
            return true;
        }
        return false;
    }

    public boolean employeeRole() {
        if (this.clearance_level == 20) {
            return true;
        }
        return false;
    }

    public boolean adminRole() {
        if (this.clearance_level == 30) {
            return true;
        }
        return false;
    }

    public boolean supportRole() {
        if (this.clearance_level == 100) {
            return true;
        }
        return false;
    }

    public int getClearanceLevel() {
        return this.clearance_level;
    }

    public void setRole(String role, int clearance_level) {
        this.role = role;
        this.clearance_level = clearance_level;
    }

    public boolean isOffline() {
        return this.status.equalsIgnoreCase(STATUS_OFFLINE);
    }

    public boolean isActive() {
        return this.status.equalsIgnoreCase(STATUS_ACTIVE);
    }

    public boolean isBYOS() {
        return this.byos;
    }

    public boolean isWebAPI() {
        return this.webapi;
    }

    public boolean isHosting() {
        if (this.code.equalsIgnoreCase("hosting")
                || (ASCommon.isDEV() && System.getenv("AS_DEV_HOSTING") != null)) {
            return true;

        }
        return false;
    }

    public String getLogoURL() {
        return this.logo_url;
    }

    public int getShareCount() {
        return this.share_count;
    }

    /**
     * Register workspace for current client user.
     */
    public static void addClientWorkspace(ASWorkspace workspace) {
        if (workspaces == null) {
            ASCommon.info("Initiating workspaces.");
            workspaces = new ArrayList<ASWorkspace>();
        }
        synchronized (workspaces) {
            for (ASWorkspace existing_workspace : workspaces) {
                if (existing_workspace.getID().equalsIgnoreCase(workspace.getID())) {
                    ASCommon.info("Not adding existing learned workspace: " + existing_workspace);
                    return; // Existing
                }
            }
            workspaces.add(workspace);
            ASCommon.info("Registered client workspace: " + workspace);
        }
    }

    /**
     * Add or update workspaces from data
     * 
     * @return flag stating if current workspace was updated
     */
    public static boolean setWorkspaces(ArrayList<JSONObject> data) {
        ASCommon.debug("setWorkspaces(" + data + ")");
        boolean focused_workspace_updated = false;
        if (data == null) {
            ASCommon.warning("NULL data provided to ASWorkspace::setWorkspaces");
            return focused_workspace_updated;
        }
        if (workspaces == null) {
            ASCommon.info("Initial load of workspaces.");
            workspaces = new ArrayList<ASWorkspace>();
        }
        synchronized (workspaces) {
            for (ASWorkspace workspace : workspaces) {
                workspace.inactive = true;
            }
            for (int idx = 0; idx < data.size(); idx++) {
                ASWorkspace found_workspace = null; // Reset!
                JSONObject workspace_data = data.get(idx);
                for (ASWorkspace workspace : workspaces) {
                    if (workspace.id.equalsIgnoreCase(ASUtil.jsonGetString(workspace_data, "id"))) {
                        found_workspace = workspace;
                        break;
                    }
                }
                if (found_workspace != null) {
                    found_workspace.inactive = false;
                    if (found_workspace.update(workspace_data)) {
                        ASCommon.info("(WS SYNC) Updated workspace: " + found_workspace);
                        if (ASCommon.hasWorkspace()
                                && ASCommon.getWorkspace().getID().equalsIgnoreCase(found_workspace.getID())) {
                            focused_workspace_updated = true;
                        }
                    }
                } else {
                    ASWorkspace workspace = new ASWorkspace(workspace_data);
                    workspaces.add(workspace);
                    ASCommon.info("(WS SYNC) Learned workspace: " + workspace);
                }
            }
            ArrayList<ASWorkspace> workspaces_remove = new ArrayList<ASWorkspace>();
            for (ASWorkspace workspace : workspaces) {
                if (workspace.inactive) {
                    ASCommon.info("(WS SYNC) Workspace REMOVED: " + workspace);
                    workspaces_remove.add(workspace);
                    if (ASCommon.hasWorkspace()
                            && ASCommon.getWorkspace().getID().equalsIgnoreCase(workspace.getID())) {
                        focused_workspace_updated = true;
                    }
                }
            }
            for (ASWorkspace workspace : workspaces_remove) {
                workspaces.remove(workspace);
            }
        }
        return focused_workspace_updated;
    }

    public static ArrayList<ASWorkspace> getWorkspaces() {
        return workspaces;
    }

    /**
     * Loop synced/added workspaces and look for matching ID or code
     */
    public static ASWorkspace getWorkspace(String id_or_code) {
        if (workspaces == null) {
            return null;
        }
        synchronized (workspaces) {
            for (ASWorkspace workspace : workspaces) {
                if (workspace.getID().equalsIgnoreCase(id_or_code)
                        || workspace.getCode()
                                .equalsIgnoreCase(id_or_code)) {
                    return workspace;
                }
            }
        }
        return null;
    }

    public boolean publishEnabled() {
        return this.publish_enable;
    }

    public boolean computeEnabled() {
        if (this.compute_enable && (ASCommon.isBYOS() || ASCommon.isLabStaff())) {
            return true;
        }
        return false;
    }

    public boolean vaultEnabled() {
        if (!this.byos && !this.webapi) {
            return true;
        }
        return false;
    }

    public boolean labEnabled() {
        return this.lab;
    }

    public boolean transferEnabled() {
        return hasTransferEndpoints();
    }

    public boolean autoCreateHomeShares() {
        return this.share_auto_create_homes;
    }

    public boolean uiJobCreateShowSharePath() {
        return this.ui_job_create_show_share_path;
    }

    public ArrayList<String> getComputeFilenameExtensions() {
        return this.compute_filename_extensions;
    }

    public boolean hasTransferEndpoints() {
        return this.has_transfer_endpoints;
    }

    public String getSiteName(boolean allow_auto_detected) {
        if (this.site != null) {
            if (!ASUtil.jsonGetBool(this.site, "auto_detected") || allow_auto_detected) {
                return ASUtil.jsonGetString(this.site, "name");
            }
        }
        return null;
    }

    public String getSiteCode(boolean allow_auto_detected) {
        if (this.site != null) {
            if (!ASUtil.jsonGetBool(this.site, "auto_detected") || allow_auto_detected) {
                return ASUtil.jsonGetString(this.site, "code");
            }
        }
        return null;
    }

    public String strSite(String site_code) {
        return ((site_code != null && site_code.length() > 0) ? site_code
                : "none (auto detect)");
    }

    public void setSite(JSONObject site_data) {
        boolean site_changed = (this.site == null
                || !ASUtil.jsonGetString(this.site, "id").equalsIgnoreCase(ASUtil.jsonGetString(site_data, "id")));
        if ((site_changed || this.date_site_data_expires == null || this.date_site_data_expires.before(ASUtil.now()))) {
            boolean do_log_init = (this.site == null);
            boolean do_log_change = (site_changed && this.site != null);
            this.site = site_data;
            if (do_log_init) {
                ASCommon.info("Got site for workspace '" + getCode() + "': "
                        + ASUtil.jsonGetString(this.site, "code")
                        + "("
                        + ASUtil.jsonGetString(site, "id") + ")");
            } else if (do_log_change) {
                ASCommon.info("Site changed for workspace '" + getCode() + "': "
                        + ASUtil.jsonGetString(this.site, "code")
                        + "("
                        + ASUtil.jsonGetString(site, "id") + ")");
            }
            if (ASCommon.isDEBUG()) {
                ASCommon.debug("Updated site data for workspace " + getCode() + ": " + this.site);
            }
            this.date_site_data_expires = ASUtil.future(30);
        }
    }

    public JSONObject getSite(boolean allow_auto_detected) {
        if (ASUtil.jsonGetBool(this.site, "auto_detected") && !allow_auto_detected) {
            return null;
        }
        return this.site;
    }

    public boolean isAtMainSite(boolean allow_auto_detected) {
        JSONObject site = getSite(allow_auto_detected);
        if (site != null) {
            return ASUtil.jsonGetBool(site, "main");
        }
        return false;
    }

    public boolean isRoaming(boolean allow_auto_detected) {
        JSONObject site = getSite(allow_auto_detected);
        if (site != null) {
            return ASUtil.jsonGetString(this.site, "code").equalsIgnoreCase("roaming");
        }
        return true;
    }

    public boolean isAtSite(boolean allow_auto_detected, boolean allow_main_site) {
        if (ASCommon.standardRole()) {
            // Standard roles are never considered at site
            return false;
        }
        JSONObject site = getSite(allow_auto_detected);
        if (site != null) {
            String site_code = ASUtil.jsonGetString(this.site, "code");
            if (site_code.equalsIgnoreCase("roaming")) {
                return false;
            }
            if (ASUtil.jsonGetBool(site, "main") && !(allow_main_site)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public ASShare getDefaultVolume() {
        return getVolume(null);
    }

    public ArrayList<ASShare> getVolumes() {
        return volumes;
    }

    public ASShare getVolumeAt(int idx) {
        return volumes.get(idx);
    }

    public ASShare getVolume(String share_code_or_id) {
        if (volumes != null) {
            for (ASShare share : volumes) {
                if (share_code_or_id == null) {
                    if (share.is_default) {
                        return share;
                    }
                } else if (share_code_or_id.toLowerCase().equals(share.code.toLowerCase())
                        || share_code_or_id.toLowerCase().equals(share.id.toLowerCase())) {
                    return share;
                }
            }
            return null;
        } else
            return null;
    }

    public String getVolumePath(String share_code_or_id) {
        ASShare s = getVolume(share_code_or_id);
        String retval = null;
        if (s != null) {
            if (s.paths != null) {
                for (String path_ident : s.paths.keySet()) {
                    if (path_ident.toLowerCase().equals(ASUtil.getOS())) {
                        retval = s.paths.get(path_ident);
                        break;
                    }
                }
                String share_path_override = getSharePathOverride(s, null);
                if (share_path_override != null) {
                    retval = share_path_override;
                }
            }
        }
        return retval;
    }

    public int getVolumeCount() {
        return volumes.size();

    }

    public void resetShareCache() {
        synchronized (shares_cache_lock) {
            shares_cache = null;
            date_shares_cache_refreshed = null;
            shares_cached_with_disabled = false;
        }
    }

    public boolean sharesCachedWithDisabled() {
        return shares_cached_with_disabled;
    }

    public boolean shareCacheNeedsRefresh() {
        if (DEBUG_SHARE_CACHE) {
            ASCommon.info("@@@ -- shareCacheNeedsRefresh;" +
                    " _shares_cache: " + (shares_cache != null ? shares_cache.size() : "null")
                    + ", _date_shares_cache_refreshed: " + date_shares_cache_refreshed
                    + ", _date_shares_cache_accessed: " + date_shares_cache_accessed
                    + ", _date_shares_cache_expire: " + date_shares_cache_expire
                    + " --");
        }
        if (shares_cache == null) {
            if (DEBUG_SHARE_CACHE) {
                ASCommon.info("@@@ -- shareCacheNeedsRefresh: EMPTY --");
            }

            return true;
        } else if (date_shares_cache_refreshed != null && date_shares_cache_accessed != null) {
            Date grace = ASUtil.future(date_shares_cache_refreshed, SHARE_CACHE_REFRESH_S);
            if (DEBUG_SHARE_CACHE) {
                ASCommon.info("@@@ -- grace: " + grace + " --");
            }
            if (grace.before(date_shares_cache_accessed)) {
                if (DEBUG_SHARE_CACHE) {
                    ASCommon.info("@@@ -- shareCacheNeedsRefresh: TRUE THAT --");
                }
                return true;
            }
        }
        if (DEBUG_SHARE_CACHE) {
            ASCommon.info("@@@ -- shareCacheNeedsRefresh: NO --");
        }
        return false;
    }

    public void storeShareCache(ArrayList<JSONObject> shares, boolean include_disabled) {
        if (DEBUG_SHARE_CACHE) {
            ASCommon.info("@@@ -- storeShareCache(" + shares + "," + include_disabled + ") --");
        }
        synchronized (shares_cache_lock) {
            shares_cache = new HashMap<String, JSONObject>();
            for (JSONObject share_data : shares) {
                shares_cache.put(ASUtil.jsonGetString(
                        share_data, "code"), share_data);
            }
            shares_cached_with_disabled = include_disabled;
            date_shares_cache_expire = ASUtil.future(SHARE_CACHE_EXPIRY_S);
            date_shares_cache_refreshed = ASUtil.now();
        }
    }

    public HashMap<String, JSONObject> getShares(boolean include_disabled) {
        return getShares(include_disabled, null);
    }

    public HashMap<String, JSONObject> getShares(boolean include_disabled, String share_type) {
        if (DEBUG_SHARE_CACHE) {
            ASCommon.info("@@@ -- getShares(" + include_disabled + "," + share_type + ") --");

        }
        if (shareCacheNeedsRefresh() || (include_disabled && !shares_cached_with_disabled)) {
            shares_cache = new HashMap<String, JSONObject>();
            if (ASCommon.getUser() != null) {
                try {
                    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
                    if (include_disabled) {
                        vars.add(new ASGraphQLVariable("status",
                                ASShare.STATUS_ENABLED + "," + ASShare.STATUS_DISABLED + "," + ASShare.STATUS_OFFLINE
                                        + "," + ASShare.STATUS_OFFLINE_DISABLED));
                    } else {
                        vars.add(new ASGraphQLVariable("status",
                                ASShare.STATUS_ENABLED + "," + ASShare.STATUS_OFFLINE));

                    }
                    vars.add(new ASGraphQLVariable("client", client.getID()));
                    vars.add(new ASGraphQLVariable("permissions", true));
                    ArrayList<JSONObject> cached_data = ASShare.fetchShares(vars, ASShare.ATTRIBUTES);
                    storeShareCache(cached_data, include_disabled);
                } catch (IxtaroTokenExpiredException e) {
                    ASCommon.warning(e);
                    ASWindow.getWindow().tokenExpired();
                } catch (Exception e) {
                    ASCommon.warning(e);
                    ASCommon.warning("Could not fetch collections, details: " + e);
                    date_shares_cache_refreshed = ASUtil.now();
                }

            } else {
                ASCommon.warning("No user logged in, cannot load shares.");
            }
        }
        this.date_shares_cache_accessed = ASUtil.now();
        HashMap<String, JSONObject> result = this.shares_cache;
        if (share_type != null) {
            result = new HashMap<String, JSONObject>();
            for (String code : shares_cache.keySet()) {
                JSONObject share_json = shares_cache.get(code);
                if (!ASUtil.jsonGetString(share_json, "type").equalsIgnoreCase(share_type)) {
                    continue;
                }
                result.put(code, share_json);
            }
            return result;
        }
        return result;
    }

    public ASShare getShare(String code_or_id) {
        for (String _code : getShares(false).keySet()) {
            JSONObject share_json = getShares(false).get(_code);
            if (_code.equalsIgnoreCase(code_or_id)) {
                return new ASShare(share_json);
            } else {
                if (code_or_id.equalsIgnoreCase(ASUtil.jsonGetString(share_json, "id"))
                        || code_or_id.equalsIgnoreCase(ASUtil.jsonGetString(share_json, "name"))) {
                    return new ASShare(share_json);
                }
            }
        }
        return null;
    }

    public String getSharePathOverride(String share_id_or_code, ASClient client) {
        return getSharePathOverride(null, null, share_id_or_code, null, client);
    }

    public String getSharePathOverride(String volume_id, String share_id_or_code, String share_path, ASClient client) {
        return getSharePathOverride(null, volume_id, share_id_or_code, share_path, client);
    }

    public String getSharePathOverride(ASShare share, ASClient client) {
        return getSharePathOverride(share, null, null, null, client);
    }

    public String getSharePathOverride(ASShare share, String volume_id, String share_id_or_code, String share_path,
            ASClient client) {
        ASCommon.debug("getSharePathOverride(" +
                "share=" + (share != null ? share.toString() : "null") +
                ",volume_id=" + volume_id +
                ",share_id_or_code=" + share_id_or_code +
                ",share_path=" + share_path +
                ",client=" + client +
                ")");
        if (ASCommon.getUser() != null) {
            HashMap<String, JSONObject> shares = getShares(true);
            for (String code : shares.keySet()) {
                JSONObject share_data = shares.get(code);
                if ((share != null && share.code.equalsIgnoreCase(code))
                        || (share != null && share.id.equalsIgnoreCase(ASUtil.jsonGetString(share_data, "id")))
                        || (share_id_or_code != null
                                && (share_id_or_code.equalsIgnoreCase(ASUtil.jsonGetString(share_data, "id"))
                                        || share_id_or_code.equalsIgnoreCase(ASUtil.jsonGetString(share_data, "code"))))) {
                    String path_native = ASUtil.jsonGetString(share_data, "pathNative",
                            ASUtil.jsonGetString(share_data, "path_native"));
                    if (path_native != null && path_native.length() > 0) {
                        return ASUtil.normalizePath(path_native);
                    } else {
                        ASCommon.warning("(getSharePathOverride) No native path found provided share '" + code
                                + "'(share_json: " + share_data + ")!");
                    }
                }
            }
        }
        if (client == null) {
            ASCommon.warning("(getSharePathOverride) Cannot evaluate share path override - NULL client!");
            return null;
        }
        JSONObject config_json = ASUtil.jsonGetJSON(client.getClientData(), "config");
        if (config_json != null) {
            ArrayList<JSONObject> sharepaths = (ArrayList<JSONObject>) config_json.get("sharepaths");
            if (sharepaths != null) {
                String configured_candidate = null;
                String configured_parent_candidate = null;
                String env_candidate = null;
                String env_parent_candidate = null;
                for (JSONObject spe : sharepaths) {
                    if (spe.containsKey("enable") && !ASUtil.jsonGetBool(spe, "enable")) {
                        continue;
                    }
                    if ((share != null && share.id.equalsIgnoreCase(ASUtil.jsonGetString(spe, "share")))
                            || (share_id_or_code != null
                                    && (share_id_or_code.equalsIgnoreCase(ASUtil.jsonGetString(spe, "share"))
                                            || share_id_or_code.equalsIgnoreCase(ASUtil.jsonGetString(spe, "share_hr"))))) {
                        String value = ASUtil.normalizePath(ASUtil.jsonGetString(spe, "path"));
                        if (ASUtil.jsonGetBool(spe, "from_env")) {
                            env_candidate = value;
                        } else {
                            configured_candidate = value;
                        }
                    } else if (share != null && share.parent != null
                            && (share.parent.equalsIgnoreCase(ASUtil.jsonGetString(spe, "share")))) {
                        String value = ASUtil.normalizePath(ASUtil.jsonGetString(spe, "path"));
                        if (share.path != null && share.path.length() > 0) {
                            value = ASUtil.prettyJoinPaths(value, ASUtil.normalizePath(share.path));
                        }
                        if (ASUtil.jsonGetBool(spe, "from_env")) {
                            env_parent_candidate = value;
                        } else {
                            configured_parent_candidate = value;
                        }
                    } else if (volume_id != null && (volume_id.equalsIgnoreCase(ASUtil.jsonGetString(spe, "share")))) {
                        String value = ASUtil.normalizePath(ASUtil.jsonGetString(spe, "path"));
                        if (share_path != null && share_path.length() > 0) {
                            value = ASUtil.prettyJoinPaths(value, ASUtil.normalizePath(share_path));
                        }
                        if (ASUtil.jsonGetBool(spe, "from_env")) {
                            env_candidate = value;
                        } else {
                            configured_candidate = value;
                        }
                    } else if (share_id_or_code != null && spe.containsKey("shares")) {
                        ArrayList<JSONObject> shares = (ArrayList<JSONObject>) spe.get("shares");
                        for (JSONObject d : shares) {
                            if (share_id_or_code.equalsIgnoreCase(ASUtil.jsonGetString(d, "id"))
                                    || share_id_or_code.equalsIgnoreCase(ASUtil.jsonGetString(d, "code"))) {
                                if (ASUtil.jsonGetBool(spe, "from_env")) {
                                    env_candidate = "(volume path)";
                                } else {
                                    configured_candidate = "(volume path)";
                                }
                            }
                        }

                    }
                }
                if (env_candidate != null) {
                    return env_candidate;
                }
                if (env_parent_candidate != null) {
                    return env_parent_candidate;
                }
                if (configured_candidate != null) {
                    return configured_candidate;
                }
                if (configured_parent_candidate != null) {
                    return configured_parent_candidate;
                }
                ASCommon.info("No mapped/env share path override found for "
                        + (share != null ? "share: '" + share.code
                                : "share id or code: '" + share_id_or_code)
                        + "' in client " + client.str() + " config!");
            }
        }
        return null;
    }

    public JSONObject getCachedEntity(String scope, String code_or_id) {
        HashMap<String, JSONObject> cached_entities = null;
        if (scope.equals("share")) {
            cached_entities = getShares(false);
        }
        if (cached_entities != null) {
            for (String code : cached_entities.keySet()) {
                JSONObject d = cached_entities.get(code);
                if (ASUtil.jsonGetString(d, "id").equalsIgnoreCase(code_or_id) ||
                        ASUtil.jsonGetString(d, "code", "").equalsIgnoreCase(code_or_id)) {
                    return d;
                }
            }
        }
        return null;
    }

    public File getCacheDir() throws IxtaroException {
        File result = new File(
                ASCommon.getWorkspace().getWorkspaceDataDir() + File.separator + "cache",
                "share");
        ASUtil.ensureDirExists(result);
        return result;
    }

    private static String toLocalCacheFilename(ASFile path, boolean download) {
        return path.toStringID().replace("/", "-") + (download ? "_download" : "_upload") + ".json";
    }

    public ArrayList<JSONObject> getLocalCachedShare(ASFile path, boolean download) throws IxtaroException {
        ArrayList<JSONObject> result = null;
        File f_cache_dir = getCacheDir();
        if (f_cache_dir.exists()) {
            File f = new File(f_cache_dir, toLocalCacheFilename(path, download));
            if (f.exists()) {
                try {
                    JSONParser p = new JSONParser();
                    JSONObject d = (JSONObject) ASUtil.deserializeJSON(
                            p.parse(ASUtil.readWriteFile(f.getAbsolutePath())))[0];
                    if (d.containsKey("path") && d.containsKey("download") && d.containsKey("result")) {
                        if (ASUtil.jsonGetString(d, "path").equalsIgnoreCase(path.toStringID()) &&
                                ASUtil.jsonGetBool(d, "download") == download) {

                            result = (ArrayList<JSONObject>) d.get("result");
                        } else {
                            ASCommon.warning("Local share cache file '" + f.getAbsolutePath() + "' does not match the path " + path + ".");
                        }
                    } else {
                        ASCommon.warning("Local cache file '" + f.getAbsolutePath() + "' does not contain required data.");
                    }
                } catch (Exception e) {
                    ASCommon.warning(e);
                    ASCommon.warning("Could not read local share cache file '" + f.getAbsolutePath() + "'.");
                }
            }
        }
        return result;
    }

    public void updateLocalShareCache(ASFile path, boolean download, ArrayList<JSONObject> contents) throws IxtaroException {
        File f_cache_dir = getCacheDir();
        ASUtil.ensureDirExists(f_cache_dir);
        File f = new File(f_cache_dir, toLocalCacheFilename(path, download));
        JSONObject d = new JSONObject();
        d.put("path", path.toStringID());
        d.put("download", download);
        d.put("result", contents);
        ASUtil.readWriteFile(f.getAbsolutePath(), ASUtil.serializeJSON(d).toJSONString());
        ASCommon.debug("Updated local share cache for path " + path.toStringHR() + " (download: " + download + ")");
        if (this.date_cleanup_local_share_cache == null || this.date_cleanup_local_share_cache.before(ASUtil.now())) {
            Date date_grace = ASUtil.future(-DISK_SHARE_EXPIRY_D * 24 * 3600);
            ASCommon.info("Cleaning up local share cache files older than " + date_grace);
            File[] files = f_cache_dir.listFiles();
            if (files != null) {
                for (File f2 : files) {
                    if (f2.lastModified() < ASUtil.future(-DISK_SHARE_EXPIRY_D * 24 * 3600).getTime()) {
                        ASCommon.info("Removing expired local share cache file " + f2.getAbsolutePath());
                        f2.delete();
                    }
                }
            }
            this.date_cleanup_local_share_cache = ASUtil.future(DISK_SHARE_CLEANUP_INTERVAL_S);
        }
    }

    public ArrayList<ASJob> getQueues() throws IxtaroException, IxtaroTokenExpiredException {
        return getQueues(false);
    }

    public ArrayList<ASJob> getQueues(boolean reload) throws IxtaroException, IxtaroTokenExpiredException {
        if (queues_cached == null || reload) {
            ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
            ArrayList<JSONObject> queues_data = ASJob.fetchAppQueues(vars, ASJob.DEFAULT_QUEUE_ATTRIBUTES);
            queues_cached = new ArrayList<ASJob>();
            if (queues_data != null) {
                for (JSONObject queue_data : queues_data) {
                    queues_cached.add(new ASJob(queue_data, false));
                }
            }
            // Highest priority first
            Collections.sort(queues_cached, new Comparator<ASJob>() {
                public int compare(ASJob o1, ASJob o2) {
                    return o2.priority - o1.priority;
                }
            });
        }
        return queues_cached;
    }

    public ASJob getQueue(String id_or_code) throws IxtaroException, IxtaroTokenExpiredException {
        ArrayList<ASJob> queues = getQueues();
        if (queues == null)
            return null;
        for (ASJob q : queues) {
            if (q.code.equalsIgnoreCase(id_or_code) || q.id.equalsIgnoreCase(id_or_code))
                return q;
        }
        return null;
    }

    public String getWorkspaceDataDir() throws IxtaroException {
        return this.client.getDataDir();
    }

    public String getUserSettingsPath() {
        try {
            return getWorkspaceDataDir() + File.separator + "settings.json";
        } catch (IxtaroException e) {
            ASCommon.warning(e);
            return null;
        }
    }

    public String getSetting(String name, String default_value) {
        JSONParser p = new JSONParser();
        try {
            String path = getUserSettingsPath();
            if (!new File(path).exists()) {
                return default_value;
            }
            JSONObject d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
            if (d.containsKey(name)) {
                return (String) d.get(name);
            } else {
                // Some dev key conversions
                String old_name = name.replace("_", "-");
                if (d.containsKey(old_name)) {
                    String old_value = (String) d.get(old_name);
                    removeSetting(old_name);
                    setSetting(name, old_value);
                    return old_value;
                }
            }
            return default_value;
        } catch (ParseException e) {
            return default_value;
        }
    }

    public int getIntSetting(String name) {
        return getIntSetting(name, -1);
    }

    public String setSetting(String name, int value) {
        return setSetting(name, value + "");
    }

    public String setSetting(String name, boolean value) {
        return setSetting(name, (value ? "true" : "false"));
    }

    public String setSetting(String name, String value) {
        if (ASCommon.isDEBUG()) {
            ASCommon.debug("setSetting(" + name + "," + value + ")");
        }
        JSONParser p = new JSONParser();
        try {
            String path = getUserSettingsPath();
            JSONObject d;
            if (new File(path).exists()) {
                d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
            } else {
                d = new JSONObject();
            }
            d.put(name.replace("_", "-"), value);
            ASUtil.readWriteFile(getUserSettingsPath(), d.toJSONString());
        } catch (ParseException e) {
        }
        return value;
    }

    public void setJSONSetting(String name, JSONObject value) {
        String s = ASUtil.serializeJSON(value).toJSONString();
        s = s.replace("'", "\\u0027").replace("\"", "'");
        setSetting(name, s);
    }

    public void removeSetting(String name) {
        JSONParser p = new JSONParser();
        try {
            String path = getUserSettingsPath();
            JSONObject d;
            if (new File(path).exists()) {
                d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
            } else {
                d = new JSONObject();
            }
            if (d.containsKey(name)) {
                d.remove(name);
                ASUtil.readWriteFile(getUserSettingsPath(), d.toJSONString());
            }
        } catch (ParseException e) {
        }
    }

    public boolean hasSetting(String name) {
        if (getSetting(name, null) != null) {
            return true;
        }
        return false;
    }

    public String getSetting(String name) {
        return getSetting(name, null);
    }

    public int getIntSetting(String name, int default_value) {
        String retval = getSetting(name, null);
        if (retval != null && retval.length() > 0) {
            return Integer.parseInt(retval);
        }
        return default_value;
    }

    public boolean getBoolSetting(String name, boolean default_value) {
        String retval = getSetting(name, null);
        if (retval != null && retval.length() > 0) {
            return Boolean.parseBoolean(retval);
        }
        return default_value;
    }

    public JSONObject getJSONSetting(String name, JSONObject default_value) throws ParseException {
        String retval = getSetting(name, null);
        if (retval != null && retval.length() > 0) {
            JSONObject d = (JSONObject) ASUtil.deserializeJSON(
                    new JSONParser().parse(getSetting(name).replace("'", "\"")))[0];
            return d;
        }
        return default_value;
    }

    public static JSONObject fetchAppSummary(boolean provideTotals)
            throws IxtaroException, IxtaroTokenExpiredException {
        ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
        if (provideTotals) {
            vars.add(new ASGraphQLVariable("provideTotals", true));
        }
        Object[] attributes = new Object[] {
                "user", "transfers", "transfersFinished", "deliveries", "deliveriesFinished",
                "compute", "computeFinished", "serversOnline", "serversOffline"
        };
        ASGraphQLQuery q = ASGraphQLQuery.build("appsummary", vars, attributes);
        JSONObject result = ASCommon.gqlQuery(q);
        return ASUtil.jsonGetJSON(result, "appsummary");
    }

    @Override
    public String toString() {
        return super.toString() + "; " +
                "id: " + this.id + ", " +
                "code: " + this.code + ", " +
                "name: " + this.name + ", " +
                "role: " + this.role +
                (this.byos ? " | byos" : "") +
                (this.webapi ? " | webapi" : "")
                + ", " +
                this.status +
                "";
    }
}
