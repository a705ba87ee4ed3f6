/*
 * Holds one API key's id, ident and timestamps read from a JSON object, and fetches every key
 * matching the given variables with a GraphQL "apikeys" query. The attribute list names the fields
 * the query requests, and the constructor reads the same names back from each returned object.
 */
package com.ixtaro.gui.settings;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;

import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;

public class ASAPIKey {
  
  /**
   * Field names requested from the server; each must match a key read by the constructor.
   */
  public static String[] ATTRIBUTES = {"id", "ident", "created", "expires", "accessed"}; 
  public String id;
  public String ident;
  public Date created;
  public Date expires;
  public Date accessed;

  public ASAPIKey(JSONObject data) {
    id = ASUtil.jsonGetString(data, "id");
    ident = ASUtil.jsonGetString(data, "ident");
    created = ASUtil.jsonGetDate(data, "created");
    expires = ASUtil.jsonGetDate(data, "expires");
    accessed = ASUtil.jsonGetDate(data, "accessed");
  }
  
  public static ArrayList<ASAPIKey> fetchKeys(ArrayList<ASGraphQLVariable> vars) throws IxtaroException, IxtaroTokenExpiredException {
    ASGraphQLQuery q = ASGraphQLQuery.build("apikeys", vars, ATTRIBUTES);
    JSONObject result = ASCommon.gqlQuery(q);
    ASCommon.debug("fetchKeys::result: "+result);
    // Assumes the result holds the "apikeys" entry as a list of JSON objects, one per key.
    ArrayList<JSONObject> apikeys_data = (ArrayList<JSONObject>) result.get("apikeys");
    ArrayList<ASAPIKey> apikeys = new ArrayList<>();
    for (JSONObject data : apikeys_data) {
      apikeys.add(new ASAPIKey(data));
    }
    return apikeys;
  }
  
  @Override
  public String toString() {
    // Starts with Object's default class name and hash, followed by the ident and creation date.
    return super.toString()+" "+ident+" @"+created;
  }
  
}
