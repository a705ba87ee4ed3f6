package com.ixtaro.common.entity;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * A site (office) of the workspace; callers read the site data as JSON.
 */
public class ASSite {

	public static String[] DEFAULT_ATTRIBUTES = new String[] {
			"id",
			"code",
			"name",
			"status",
			"main",
			"user",
			"hostname" };

	@SuppressWarnings("unchecked")
	public static ArrayList<JSONObject> fetchSites(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
		ASGraphQLQuery q = ASGraphQLQuery.build("sites", vars, attributes);
		JSONObject result = ASCommon.gqlQuery(q);
		return (ArrayList<JSONObject>) result.get("sites");
	}

}
