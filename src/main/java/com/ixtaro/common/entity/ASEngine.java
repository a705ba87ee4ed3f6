/*
 * Fetches engine records through a GraphQL "engines" query and returns them as raw JSON objects;
 * GUI_LIST_ATTRIBUTES is a ready attribute set a caller can pass in.
 */
package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ASEngine  {

	// ================================================================================ Const
	public static String[] GUI_LIST_ATTRIBUTES = new String[] { "id", "workspace", "code", "status", "type",  "version", "revision", "vendor", "color", "datePublished", "description", "metrics", "data",  "config", "metadata", "rev" };
	

	/**
	 * Builds the query from the caller's filter variables and attribute names.
	 */
	public static ArrayList<JSONObject> fetchEngines(ArrayList<ASGraphQLVariable> vars, String[] engines_attributes) throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("engines",   vars, engines_attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		ASCommon.debug("fetchEngines::engines: " + result);
		// The whole result is logged at debug level before the "engines" list is taken out with an
		// unchecked cast.
		ArrayList<JSONObject> engines = (ArrayList<JSONObject>)result.get("engines");
		return engines;
	}

	
}
