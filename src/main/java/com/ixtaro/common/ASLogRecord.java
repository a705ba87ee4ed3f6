/*
 * A log entry with a numeric severity, optional title, text and dates that converts to and from
 * JSON. strType and getTypeIcon map severity codes to a label and an icon name.
 */
package com.ixtaro.common;

import java.util.Date;

import org.json.simple.JSONObject;

public class ASLogRecord {

	public static final int INFO=10;
	public static final int ALERT=15;
	public static final int WARNING=20;
	public static final int ERROR=30;
	
	public int type;
	public String title;
	public String text;
	public Date date;
	public Date date_expires;
	
	public ASLogRecord(int type, String text) {
		this(type, null, text);
	}

	public ASLogRecord(int type, String title, String text) {
		this.type = type;
		this.title = title;
		this.text = text;
	}

	public ASLogRecord(JSONObject d) {
		// A missing "type" key defaults to INFO.
		this.type = (d.containsKey("type")) ? ASUtil.jsonGetInt(d, "type") : INFO;
		this.title = ASUtil.jsonGetString(d, "title");
		this.text = ASUtil.jsonGetString(d, "text");
		this.date = ASUtil.jsonGetDate(d, "date");
	}
	
	public JSONObject json() {
		JSONObject d = new JSONObject();
		d.put("type", this.type);
		d.put("text", this.text);
		// Text is always written, even when null, while title and date are written only when set.
		if ( this.title != null )
			d.put("title", this.title);
		if ( this.date != null )
			d.put("date", this.date);
		return d;
	}
	
	public static final String strType(int type){
		switch( type ){
		  case INFO:
		    return "info";
		  case ALERT:
		    return "alert";
		  case WARNING:
		    return "warning";
		  case ERROR:
		    return "error";
		}
		// Unknown codes get a marked label, e.g. 25 gives "?log 25?".
		return "?log " + type +"?";
	}
	
	public static final String getTypeIcon(int type){
		switch( type ){
		  case ALERT:
		    return "priority_high";
		  case WARNING:
		    return "warning";
		  case ERROR:
		    return "error";
		}
		// INFO and any unknown code share the "info" icon.
		return "info";
	}
	
	public String toString(){
		return super.toString() + " | date: " + this.date + ", type: "+ this.type +", title: " +this.title +", text: " +this.text;
	}
}
