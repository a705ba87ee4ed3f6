/*
 * Holds a customer's id and name and loads the customers list through a GraphQL query that asks
 * only for the attributes in ATTRIBUTES.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASGraphQLQuery;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.gui.ASWindow;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ASCustomer {
	
	/** Wrapper for an IXTARO customer entity. */ 
	
	public static String ATTRIBUTES[] = {"id","name"};
	
	public String id;
	public String name;
	
	/**
	 * Leaves id null and sets the name to " - select - " for display.
	 */
	public ASCustomer(){
		this.name = " - select - ";
	}
	
	public ASCustomer(JSONObject data){
		this.id = ASUtil.jsonGetString(data,"id");
		set(data);
	}
	
	private void set(JSONObject data){
		this.name = ASUtil.jsonGetString(data,"name");
	}
	
	/**
	 * Each element under the "customers" key becomes one ASCustomer. On an IxtaroException the
	 * error is logged, shown in the window's notification panel, and null is returned instead of a
	 * list, so callers must handle null.
	 */
	public static ArrayList<ASCustomer> getCustomers() throws IxtaroTokenExpiredException{
		/** Fetch ixtaro customers available for the manager. */ 
		ASCommon.debug("getCustomers()");
		ArrayList<ASCustomer> result = null;
		JSONObject data = null;
		try {
			ASGraphQLQuery q = ASGraphQLQuery.build("customers",ATTRIBUTES);
			data = ASCommon.gqlQuery(q);
			result = new ArrayList<ASCustomer>();
			ArrayList<JSONObject> titles = (ArrayList<JSONObject>)data.get("customers");
			for(int idx=0;idx<titles.size();idx++){
				ASCustomer customer = new ASCustomer(titles.get(idx));
				result.add(customer);
				
			}
		}
		catch (IxtaroException e) {
			ASCommon.warning(e);
			ASWindow.getWindow().getNotificationPanel().showNotification(ASLogRecord.ERROR, "Could not fetch customers from ixtaro! Details: " + e);

		}
		return result;

	}
	
	@Override
	public String toString(){
		// Pads the name with one space on each side.
		return " " + this.name + " ";
	}


}
