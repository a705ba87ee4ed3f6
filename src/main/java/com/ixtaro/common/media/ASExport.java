/*
 * Represents a stored export that links a customer, a title and an exporter with exporter-specific
 * JSON data, and exchanges it with the backend over GraphQL. getExports reads records filtered by
 * whichever ids are given and wraps each one in an ASExport. create sends a createExport mutation
 * with the data serialized to a string. Both methods use the same ATTRIBUTES list to choose which
 * fields come back.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.gui.ASWindow;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ASExport {
	
	/** Wrapper for an IXTARO export entity. */ 
	
	public static String ATTRIBUTES[] = {"id","name","customer", "title","exporter","data"};
	
	public String id;
	public String name;
	public String customer;
	public String title;
	public String exporter;
	public JSONObject data;
	
	/**
	 * Leaves every field null except the name, which is set to " - select - " for display.
	 */
	public ASExport(){
		this.name = " - select - ";
	}
	
	public ASExport(JSONObject data){
		set(data);
	}
	
	private void set(JSONObject data){
		this.id =  ASUtil.jsonGetString(data,"id");
		this.name = ASUtil.jsonGetString(data,"name");
		this.name = ASUtil.jsonGetString(data,"name");
		this.customer = ASUtil.jsonGetString(data,"customer");
		this.title = ASUtil.jsonGetString(data,"title");
		this.exporter = ASUtil.jsonGetString(data,"exporter");
		this.data = ASUtil.jsonGetJSON(data,"data");
	}
	
	/**
	 * A null id adds no variable, so passing all three ids as null queries without filters. As in
	 * ASCustomer.getCustomers, an IxtaroException is logged and shown as a notification, and null
	 * is returned.
	 */
	public static ArrayList<ASExport> getExports(ObjectId customer_id, ObjectId title_id, ObjectId exporter_id) throws IxtaroTokenExpiredException{
		/** Fetch ixtaro exports, optionally filtered by customer, title and exporter. */ 
		ASCommon.debug("getExports(" + customer_id + "," + title_id + "," + exporter_id + ")" );
		ArrayList<ASExport> result = null;
		JSONObject data = null;
		try {
			ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();

			if(customer_id!=null){
				vars.add(new ASGraphQLVariable("customer",customer_id));
			}
			if(title_id!=null){
				vars.add(new ASGraphQLVariable("title",title_id));
			}
			if(exporter_id!=null){
				vars.add(new ASGraphQLVariable("exporter",exporter_id));
			}
			ASGraphQLQuery q = ASGraphQLQuery.build("exports",vars, ATTRIBUTES);
			data = ASCommon.gqlQuery(q);
			result = new ArrayList<ASExport>();
			ArrayList<JSONObject> exports =  (ArrayList<JSONObject>)data.get("exports");
			for(int idx=0;idx<exports.size();idx++){
				ASExport customer = new ASExport(exports.get(idx));
				result.add(customer);
				
			}
		}
		catch (IxtaroException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().getNotificationPanel().showNotification(ASLogRecord.ERROR, "Could not fetch exports from ixtaro! Details: " + e);

		}
		return result;

	}
	
	
	/**
	 * Unlike getExports, this adds all five variables even when a value is null. Exceptions from
	 * the query are passed to the caller rather than shown as a notification.
	 */
	public static JSONObject create(String name,ObjectId customer_id, ObjectId title_id, ObjectId exporter_id, JSONObject data) throws IxtaroException, IxtaroTokenExpiredException{
		/** Request store of export entity in ixtaro with specified name and data.
		 * @param name Optional name for this export
		 * @param customer_id Customer ID
		 * @param title_id Title ID
		 * @param exporter_id Exporter ID
		 * @param data JSONObject containing data to store (exporter specific)
		 * @return JSONObject containing returned exports newly created entity data
		 * @throws IxtaroException
		 */
		ASCommon.info("Creating export; title: " + title_id + ",customer: " + customer_id + ", exporter: " + exporter_id);
			
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("name",name));
		vars.add(new ASGraphQLVariable("customer",customer_id));
		vars.add(new ASGraphQLVariable("title",title_id));
		vars.add(new ASGraphQLVariable("exporter",exporter_id));
		// The exporter data is sent as a serialized string rather than as a nested object.
		vars.add(new ASGraphQLVariable("data",ASUtil.serializeJSON(data)));
		ASGraphQLQuery q = ASGraphQLQuery.buildMutation("createExport", vars, "export", ATTRIBUTES);
		JSONObject resp = ASCommon.gqlQuery(q);
		// The raw query response is returned; it is not wrapped in an ASExport.
		return resp;
                 
		
	}
	
	@Override
	public String toString(){
		return " " + this.name + " ";
	}


}
