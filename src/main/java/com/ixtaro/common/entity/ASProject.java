/*
 * Holds one project record read from a JSON object and loads lists of projects through a GraphQL
 * "projects" query. fetchProjects builds the query from filter variables and attribute names, runs
 * it through ASCommon.gqlQuery and returns the raw JSON rows. listEnabled filters on status
 * "enabled" and wraps each row with the JSON constructor, which fills the fields through setData.
 * getDisplayName picks a readable label, and toString returns that label.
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

import org.json.simple.JSONObject;

public class ASProject extends ASEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String[] DEFAULT_ATTRIBUTES = new String[] { "id", "name",
			"code", "status", "description", "created" };
	/**
	 * DEFAULT_ATTRIBUTES followed by the extra attribute names; the query key "statusHr" ends up
	 * in the field status_hr.
	 */
	public static String[] ALL_ATTRIBUTES = ASUtil.concatLists(DEFAULT_ATTRIBUTES, new String[]{ "statusHr", "config", 
			"data","metadata","metrics","creator","creatorUser","modified","rev" });
			
	public static final String STATUS_ENABLED = "enabled";
	public static final String STATUS_DISABLED = "disabled";
	
	public String id;
	public String name;
	public String code;
	public String status;
	public String status_hr;
	public String description;
	public String creator;
	public java.util.Date created;
	public java.util.Date modified;
	public JSONObject config;
	public JSONObject data;
	public JSONObject metadata;
	public JSONObject metrics;
	

	public ASProject() {
	}

	public ASProject(JSONObject project_data) {
		this.setData(project_data);
	}

	/**
	 * Take in JSON data looking for specific keys to fill in project data
	 * fields.
	 */
	public void setData(JSONObject project_data) {
		this.id = ASUtil.jsonGetString(project_data,"id");
		this.name = ASUtil.jsonGetString(project_data,"name");
		this.code = ASUtil.jsonGetString(project_data,"code");
		this.status = ASUtil.jsonGetString(project_data,"status");
		// The JSON key is "statusHr", not "status_hr", so the key differs from the field name.
		this.status_hr = ASUtil.jsonGetString(project_data,"statusHr");
		this.description = ASUtil.jsonGetString(project_data,"description");
		this.creator = ASUtil.jsonGetString(project_data,"creator");
		this.created = ASUtil.jsonGetDate(project_data,"created");
		this.modified = ASUtil.jsonGetDate(project_data,"modified");
		this.config = ASUtil.jsonGetJSON(project_data,"config");
		this.data = ASUtil.jsonGetJSON(project_data,"data");
		this.metadata = ASUtil.jsonGetJSON(project_data,"metadata");
		this.metrics = ASUtil.jsonGetJSON(project_data,"metrics");
	}

	/**
	 * Get user readable identifier
	 */
	public String getDisplayName() {
		String result = "";
		// Name wins, then code, then id. For example, name "" with code "P1" gives "P1". Id is
		// only checked for null, so an empty id yields "", and all three null also yields "".
		if (this.name != null && this.name.length() > 0) {
			result = this.name;
		} else if (this.code != null && this.code.length() > 0) {
			result = this.code;
		} else if (this.id != null) {
			result = this.id;
		}
		return result;
	}

	/**
	 * Fetch projects matching parameters.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<JSONObject> fetchProjects(
			ArrayList<ASGraphQLVariable> vars, String[] attributes)
			throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("projects", vars, attributes);
		JSONObject data = ASCommon.gqlQuery(q);
		ASCommon.debug("fetchProjects::projects: " + data);
		// A null response, or any value under "projects" that is not an ArrayList, both give an
		// empty list, so callers cannot tell "no matches" from a malformed reply.
		Object result_o = (data != null) ? data.get("projects") : null;
		if (result_o instanceof ArrayList) {
			// The cast is unchecked and the elements are not verified to be JSONObjects.
			return (ArrayList<JSONObject>) result_o;
		} else {
			return new ArrayList<JSONObject>();
		}
	}

	/**
	 * List all enabled projects.
	 */
	public static ArrayList<ASProject> listEnabled() throws IxtaroException, IxtaroTokenExpiredException{
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("status", STATUS_ENABLED));
		// Only DEFAULT_ATTRIBUTES are requested, so status_hr, config, data, metadata, metrics,
		// creator and modified stay null on the returned projects.
		ArrayList<JSONObject> data = fetchProjects(vars, ASProject.DEFAULT_ATTRIBUTES);
		ArrayList<ASProject> result = new ArrayList<ASProject>();
		for(int idx=0;idx<data.size();idx++){
			result.add(new ASProject(data.get(idx)));
		}
		return result;
	}
	
	
	@Override
	public String toString(){
		return this.getDisplayName();
	}

}
