/*
 * Holds one access-control entry read from JSON and fetches such entries through a GraphQL "acls"
 * query. Both constructors lead to a plain field state: the empty one sets only id, and the JSON
 * one funnels into setData. The static fetch methods return raw JSON objects, not ASACL instances,
 * so a caller wraps each result with the JSON constructor when it needs fields.
 */
package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.entity.base.ASEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;

public class ASACL extends ASEntity implements Serializable {
    
	private static final long serialVersionUID = 3165063267383717881L;
	
	// Entity shared
	public static final int     TYPE_SHARE         = 1;
	
	public String               id;
	public String       		entity;
	public String               entity_hr;
	public String               target;
	public String               target_hr;
	public String               share;
	public String     		   	share_type;
	public String     		   	share_hr;
	public String               path;
	public boolean              read;
	public boolean              write;
	public boolean              acknowledged;
	public String               description;
	public String               creator;
	public String               status;
	public Date                 created;
	public Date                 modified;
	public JSONObject           metadata;
	public JSONObject           data;
	public JSONObject           config;
	
	/**
	 * Attributes requested by fetchShareACLs; they use camelCase, like setData's fallback keys
	 * entityHr and targetHr, unlike the snake_case Java fields.
	 */
	public static String[] DEFAULT_ATTRIBUTES = new String[] { 
		    "id",
		    "entity",
		    "entityHr",
		    "target",
		    "targetHr",
		    "code",
		    "path",
		    "read",
		    "write",
		    "acknowledged",
		    "description",
		    "status",
		    "metrics",
		    "creator",
		    "created"  };
	
	/**
	 * Empty entry: only id is set, to an empty string, while other references stay null and the
	 * flags false.
	 */
	public ASACL () {
		this.id = "";
	}
	
	public ASACL (JSONObject acl_data) {
		this.setData(acl_data);
	}
	
	public void setData(JSONObject d) {
        // (This method will also be called when constructor is called).
		try {
		    this.id = ASUtil.jsonGetString(d, "id");
		    this.entity = ASUtil.jsonGetString(d, "entity");
		    // The snake_case key is read first, with the camelCase key's value passed as the
		    // default, so JSON in either naming fills the field.
		    this.entity_hr = ASUtil.jsonGetString(d, "entity_hr", ASUtil.jsonGetString(d, "entityHr"));
		    this.target = ASUtil.jsonGetString(d, "target");
		    this.target_hr = ASUtil.jsonGetString(d, "target_hr", ASUtil.jsonGetString(d, "targetHr"));
		    this.share = ASUtil.jsonGetString(d, "share");
		    this.share_hr = ASUtil.jsonGetString(d, "share_hr");
		    this.share_type = ASUtil.jsonGetString(d, "share_type");
		    this.path = ASUtil.jsonGetString(d, "path");
		    // A missing path, surrounding whitespace and a bare root separator all end as an empty
		    // string; for example " / " trims to "/" and is stored as "".
		    if (this.path == null) this.path = "";
			this.path = this.path.trim();
			if (this.path.equals("/") || this.path.equals("\\")) this.path = "";
		    this.read = ASUtil.jsonGetBool(d, "read");
		    this.write = ASUtil.jsonGetBool(d, "write");
		    this.acknowledged = ASUtil.jsonGetBool(d, "acknowledged");
		    this.description = ASUtil.jsonGetString(d, "description");
		    this.creator = ASUtil.jsonGetString(d, "creator");
		    this.created = ASUtil.jsonGetDate(d, "created");
		    this.modified = ASUtil.jsonGetDate(d, "modified");
		    this.metadata = ASUtil.jsonGetJSON(d, "metadata");
		    this.data = ASUtil.jsonGetJSON(d, "data");
		    this.config = ASUtil.jsonGetJSON(d, "config");
		    this.status = ASUtil.jsonGetString(d, "status");
		} catch (Throwable t) {
			// Any failure while reading is logged and turned into an Error carrying the whole
			// input JSON, so construction stops instead of leaving a half-filled entry.
			ASCommon.warning(t);
        	throw new Error("The supplied ACL JSON data has wrong format: " + d);
		}
	}
	
	public static ArrayList<JSONObject> fetchShareACLs(String id) throws IxtaroException, IxtaroTokenExpiredException {
		ArrayList<ASGraphQLVariable> vars  = new ArrayList<ASGraphQLVariable>();
		// The target filter joins a fixed prefix and the id; id "abc" becomes "share:abc".
		vars.add(new ASGraphQLVariable("target", "share:" + id));
		
		return ASACL.fetchACLs(vars,  ASACL.DEFAULT_ATTRIBUTES);
	}
	
	public static ArrayList<JSONObject> fetchACLs(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("acls", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		// The "acls" member of the query result is cast unchecked to a list of JSON objects and
		// returned as is.
		ArrayList<JSONObject> acls = (ArrayList<JSONObject>)result.get("acls");
		return acls;
	}
	
    // ================================================================================ Misc
	
    public String toString() {
        return super.toString() + "| id:" + this.id;
    }
	
}
