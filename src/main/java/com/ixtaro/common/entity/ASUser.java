package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ASUser {

	public final static String STATUS_ENABLED = "enabled";
	public final static String STATUS_DISABLED = "disabled";

	public final static int PICTURE_SIZE = 34;

	public static String[] DEFAULT_ATTRIBUTES = new String[] { "id", "code", "name", "role", "status", "loggedIn", "profilePicture" };

	private String id;
	private String code;
	private String name;
	private String status;
	private boolean support;
	private String token;
	private String id_token;
	private String refresh_token;
	private String prev_refresh_token;
	private Date token_expires;
	private boolean mfa_authenticated;
	private String picture;
	private int employee_count;
	private int share_count;
	private Date logged_in;
	private String path_data;

	/**
	 * Path to downloaded picture avatar.
	 */
	private String picture_path;
	private String role;

	public ASUser(String id, String code) {
		this.id = id;
		this.code = code;
		this.path_data = null;
	}

	public ASUser(File f_data) throws Exception {
		this.path_data = f_data.getAbsolutePath();
		JSONParser p = new JSONParser();

		this.load((JSONObject) ASUtil.deserializeJSON(p.parse(ASUtil.readWriteFile(this.path_data)))[0]);

	}

	public ASUser(JSONObject user_data) {
		this.load(user_data);
	}

	public void load(JSONObject user_data) {
		this.id = ASUtil.jsonGetString(user_data, "id");
		this.code = ASUtil.jsonGetString(user_data, "code");
		this.name = ASUtil.jsonGetString(user_data, "name");
		this.role = ASUtil.jsonGetString(user_data, "role");
		this.status = ASUtil.jsonGetString(user_data, "status");
		this.token = ASUtil.jsonGetString(user_data, "token");
		this.id_token = ASUtil.jsonGetString(user_data, "id_token");
		this.refresh_token = ASUtil.jsonGetString(user_data, "refresh_token");
		this.mfa_authenticated = ASUtil.jsonGetBool(user_data, "mfa_authenticated");
		this.token_expires = ASUtil.jsonGetDate(user_data, "token_expires");
		this.picture = ASUtil.jsonGetString(user_data, "picture", ASUtil.jsonGetString(user_data, "profilePicture"));
		this.support = ASUtil.jsonGetBool(user_data, "support");
		this.share_count = ASUtil.jsonGetInt(user_data, "share_count");
		this.employee_count = ASUtil.jsonGetInt(user_data, "employee_count");
		this.logged_in = ASUtil.jsonGetDate(user_data, "logged_in");
	}

	public boolean stored() throws IxtaroException {
		if (this.path_data == null) {
			this.path_data = this.getDataDir() + File.separator + "user.json";
		}
		return new File(this.path_data).exists();
	}

	public void store() throws IxtaroException {
		ASCommon.debug("ASUser(" + this.code + ")::store()");
		if (this.path_data == null) {
			this.path_data = this.getDataDir() + File.separator + "user.json";
		}
		JSONObject d = new JSONObject();
		d.put("id", this.id);
		d.put("code", this.code);
		if (this.token != null) {
			d.put("token", this.token);
			d.put("refresh_token", this.refresh_token);
			d.put("token_expires", this.token_expires);
		}
		if (this.logged_in != null) {
			d.put("logged_in", this.logged_in);
		}
		if (this.id_token != null) {
			d.put("id_token", this.id_token);
		}
		if (this.mfa_authenticated) {
			d.put("mfa_authenticated", true);
		}
		if (this.picture != null) {
			d.put("picture", this.picture);
		}
		d.put("employee_count", this.employee_count);
		d.put("share_count", this.share_count);
		ASUtil.readWriteFile(this.path_data, ASUtil.serializeJSON(d).toJSONString());
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getID() {
		return this.id;
	}

	public void setID(String user_id) {
		this.id = user_id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
		this.loggedIn();
	}

	public String getIDToken() {
		return id_token;
	}

	public void setIDToken(String id_token) {
		this.id_token = id_token;
	}

	public void setRefreshToken(String refreshtoken) {
		this.refresh_token = refreshtoken;
	}

	public String getRefreshToken() {
		return this.refresh_token;
	}

	public void setPrevRefreshToken(String refreshtoken) {
		this.prev_refresh_token = refreshtoken;
	}

	public String getPrevRefreshToken() {
		return this.prev_refresh_token;
	}

	public void setTokenExpires(Date date_expires) {
		this.token_expires = date_expires;
	}

	public Date getTokenExpiryDate() {
		return this.token_expires;
	}

	public boolean isMFAAuthenticated() {
		return this.mfa_authenticated;
	}

	public void setMFAAuthenticated(boolean mfa_authenticated) {
		this.mfa_authenticated = mfa_authenticated;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getPicture() {
		return this.picture;
	}

	public boolean isSupport() {
		return this.support;
	}

	public boolean isAnonymous() {
		return this.code.equals(ASCommon.ANONYMOUS_USER_MAIL);
	}

	public void setSupport(boolean support) {
		this.support = support;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getLoggedIn() {
		return logged_in;
	}

	public void loggedIn() {
		this.logged_in = ASUtil.now();
	}

	public String getDataDir() {
		return getDataDir(this.id);
	}

	public static String getDataDir(String user_id) {
		String users_path = ASCommon.getDataDir() + File.separator + "users";
		File f_user_data_dir = ASUtil.ensureDirExists(new File(users_path, user_id));
		return f_user_data_dir.getAbsolutePath();
	}

	public String getUserSettingsPath() {
		return this.getDataDir() + File.separator + "settings.json";
	}

	/**
	 * Retrieve a setting, avoiding possible namespace changes.
	 */
	public String getSetting(String name, String default_value) {
		JSONParser p = new JSONParser();
		JSONObject d;
		try {
			String path = this.getUserSettingsPath();
			if (!new File(path).exists()) {
				return default_value;
			}
			d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
			if (d.containsKey(name)) {
				return (String) d.get(name);
			}
			String old_name = name.replace("_", "-");
			if (!d.containsKey(old_name)) {
				// Neither new nor old setting exists, use default
				return default_value;
			}
			String old_value = (String) d.get(old_name); // New setting doesn't exist, retrieve old value...
			this.removeSetting(old_name); // ...and store it again under the given name
			this.setSetting(name, old_value);
			return old_value;
		} catch (org.json.simple.parser.ParseException e) {
		}
		return default_value;

	}

	public int getIntSetting(String name) {
		return this.getIntSetting(name, -1);
	}

	public String setSetting(String name, int value) {
		return this.setSetting(name, "" + value);
	}

	public String setSetting(String name, boolean value) {
		return this.setSetting(name, (value ? "true" : "false"));
	}

	public String setSetting(String name, String value) {
		if (ASCommon.isDEBUG()) {
			ASCommon.debug("setSetting(" + name + "," + value + ")");
		}
		JSONParser p = new JSONParser();
		JSONObject d;
		try {
			String path = this.getUserSettingsPath();
			if (new File(path).exists()) {
				d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
			} else {
				d = new JSONObject();
			}
			d.put(name.replace("_", "-"), value);
			ASUtil.readWriteFile(this.getUserSettingsPath(), d.toJSONString());
		} catch (org.json.simple.parser.ParseException e) {
		}
		return value;
	}

	/**
	 * Serialize JSON dictionary as a string, with double quotes swapped for single.
	 */
	public void setJSONSetting(String name, JSONObject value) {
		String s = ASUtil.serializeJSON(value).toJSONString().replace("'", "\\u0027").replace("\"", "'");
		this.setSetting(name, s);
	}

	public void removeSetting(String name) {
		JSONParser p = new JSONParser();
		JSONObject d;
		try {
			String path = this.getUserSettingsPath();
			if (new File(path).exists()) {
				d = (JSONObject) p.parse(ASUtil.readWriteFile(path));
			} else {
				d = new JSONObject();
			}
			if (d.containsKey(name)) {
				d.remove(name);
				ASUtil.readWriteFile(this.getUserSettingsPath(), d.toJSONString());
			}
		} catch (org.json.simple.parser.ParseException e) {
		}
	}

	public boolean hasSetting(String name) {
		if (this.getSetting(name, null) != null) {
			return true;
		}
		return false;
	}

	public String getSetting(String name) {
		return this.getSetting(name, null);
	}

	public int getIntSetting(String name, int default_value) {
		String retval = this.getSetting(name, null);
		if (retval != null && retval.length() > 0) {
			return Integer.parseInt(retval);
		}
		return default_value;
	}

	public boolean getBoolSetting(String name, boolean default_value) {
		String retval = this.getSetting(name, null);
		if (retval != null && retval.length() > 0) {
			return Boolean.parseBoolean(retval);
		}
		return default_value;
	}

	public JSONObject getJSONSetting(String name, JSONObject default_value) throws org.json.simple.parser.ParseException {
		String retval = this.getSetting(name, null);
		if (retval != null && retval.length() > 0) {
			JSONParser p = new JSONParser();
			Object[] data = ASUtil.deserializeJSON(p.parse(this.getSetting(name).replace("'", "\"")));
			return (JSONObject) data[0];
		}
		return default_value;
	}

	public int getEmployeeCount() {
		return employee_count;
	}

	public void setEmployeeCount(int employee_count) {
		this.employee_count = employee_count;
	}

	public int getShareCount() {
		return share_count;
	}

	public void setShareCount(int share_count) {
		this.share_count = share_count;
	}

	/**
	 * Download avatar picture to local path and return it packaged as an ImageIcon.
	 */
	public ImageIcon loadPicture() {
		File f_dest;
		ImageIcon result = null;
		FileOutputStream fos = null;
		if (this.picture != null && this.picture.length() > 0) {
			try {
				if (this.picture_path == null) {
					f_dest = new File(ASCommon.getTempDir("users") + File.separator + this.code + File.separator + "picture.png");
					if (!f_dest.getParentFile().exists()) {
						f_dest.getParentFile().mkdirs();
					}
					ASCommon.info("Downloading user " + this.code + " avatar picture from '" + this.picture + "' > '" + f_dest.getAbsolutePath() + "'");
					URL website = new URL(this.picture);
					URLConnection con = website.openConnection();
					con.setConnectTimeout(5 * 1024);
					con.setReadTimeout(5 * 1024);
					ReadableByteChannel rbc = Channels.newChannel(con.getInputStream());
					fos = new FileOutputStream(f_dest.getAbsolutePath());
					long size = fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					ASCommon.info("Downloaded user avatar picture to '" + f_dest.getAbsolutePath() + "'(" + ASUtil.strFileSize(size) + "), applying...");
					this.picture_path = f_dest.getAbsolutePath();
				} else {
					f_dest = new File(this.picture_path);
				}
				result = new ImageIcon(f_dest.getAbsolutePath());
			} catch (Exception e) {
				ASCommon.warning(e.toString());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						ASCommon.warning(e);
					}
				}
			}
		} else {
			ASCommon.info("User " + this.code + " has no avatar picture!");
		}
		return result;
	}

	/**
	 * Fetch a single user matching the given variables.
	 */
	public static JSONObject fetchUser(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("user", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		return ASUtil.jsonGetJSON(result, "user");

	}

	/**
	 * Fetch a single user through the master query.
	 */
	public static JSONObject fetchMasterUser(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException,
			IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("user", vars, attributes);
		JSONObject result = ASCommon.gqlQueryMaster(q);
		return ASUtil.jsonGetJSON(result, "user");
	}

	public static ArrayList<JSONObject> fetchUsers(String role) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("role", role));
		return fetchUsers(vars, DEFAULT_ATTRIBUTES);
	}

	public static ArrayList<JSONObject> fetchUsers(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException,
			IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("users", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		return (ArrayList<JSONObject>) result.get("users");
	}

	@Override
	public String toString() {
		return super.toString() + "; " + code + "(" + id + ")";
	}

}
