package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Base for export engines loaded from the backend. The concrete subclass is chosen by factory from
 * the engine "code".
 */
public abstract class ASMediaExporter{
	
	public String id;
	public String name;
	public String version;
	
	public JSONObject settings;
	public JSONObject parameters;
	
	public ASMediaExporter(JSONObject engine_data){
		this.setData(engine_data);
	}
	
	/**
	 * settings and parameters are both read from the nested "config" object.
	 */
	public void setData(JSONObject engine_data){
		/** Set data data of entity (from JSON) */
		ASCommon.debug("ASAllenteMediaExporter::setData(" + engine_data + ")" );
		this.id = ASUtil.jsonGetString(engine_data, "id");
		this.name = ASUtil.jsonGetString(engine_data, "code");
		this.version = ASUtil.jsonGetString(engine_data, "code");
		JSONObject config = ASUtil.jsonGetJSON(engine_data, "config");
		this.settings = ASUtil.jsonGetJSON(config,"settings");
		this.parameters = ASUtil.jsonGetJSON(config,"parameters");
	}
	
	/**
	 * Keeps engines that have no "status" or whose status is exactly "enabled" (case-sensitive).
	 * Throws when the backend returns a "message" or when no enabled engine remains, so callers
	 * never get an empty list.
	 */
	public static ArrayList<ASMediaExporter> getExporters() throws IxtaroException{
		/** Fetch all available media export engines.
		 * @return ArrayList<ASMediaExporter> */
		
		ASCommon.debug("getExporters()");
		
		ArrayList<ASMediaExporter> result = new ArrayList<ASMediaExporter>();
		
		// Query backend for exporter engine list
		JSONObject evt_data = new JSONObject();
		evt_data.put("workspace", ASCommon.getWorkspace().getID());
		// "type=exporter" limits the lookup to exporter engines in the current workspace.
		JSONObject response = ASCommon.eventGET("engine/find", evt_data, null, "type=exporter");
		ASCommon.debug("get engines response: " + response);
		// Any "message" key in the response is treated as an error.
		if (response.containsKey("message")) {
			throw new IxtaroException("Could not load exporter engines from ixtaro! Details: "
					+ response.get("message"));
		} else {
			for (int idx = 0; idx < ((ArrayList) response.get("result")).size(); idx++) {
				JSONObject engine_data = (JSONObject) (((ArrayList) response.get("result")).get(idx));
				if((!engine_data.containsKey("status")) || (ASUtil.jsonGetString(engine_data, "status").equals("enabled"))){
					// Enabled
					result.add(ASMediaExporter.factory(engine_data));
				}
			}

		}
		if(result.size()==0){
			throw new IxtaroException("No exporter engines found in ixtaro backend!");
		}
		return result;
		
	}
	
	/**
	 * Matches the engine code case-insensitively. An unknown code throws rather than being
	 * skipped, so a single unknown enabled engine makes getExporters fail as a whole.
	 */
	public static ASMediaExporter factory(JSONObject engine_data) throws IxtaroException{
		
		String code = ASUtil.jsonGetString(engine_data, "code");
		if(code.equalsIgnoreCase("allente")){
			return new ASAllenteMediaExporter(engine_data);
		}
		throw new IxtaroException("Unknown exporter located in backend: " + code + ", please update your engine!");		
	}
	
	/**
	 * There are three outcomes. It returns null when the setting is unset. A value prefixed with
	 * "share=" (any case) is parsed as-is. Any other value is treated as relative: with the title
	 * path "/media/t1" and the setting "out", the result is "/media/t1/out".
	 */
	public ASFile getDefaultOutputPath(ASTitle title){
		/** Return configured default target output path, where exports should be placed.
		 * @param ASTitle title object where path should be copied to
		 * @return ASFile object containing source path for title, or path if specified by exporter engine config
		 */
		
		ASCommon.debug("getDefaultOutputPath(" + title + ")");
		
		String path = ASUtil.jsonGetString(this.settings, "default_output_path");
		
		if( path==null || path.length()==0){
			ASCommon.warning("No default output path specified in exporter settings!");
			return null;
		} else if(path.toLowerCase().startsWith("share=") ){
			return ASFile.parse(path);
		} else {
			ASFile f = new ASFile(title);
			f.path += "/" + path;
			return f;
		}
	}

	abstract public String getName(); // Implementations must specify it's name as given from ixtaro (backend)

	public abstract String validate(JSONObject data) throws IxtaroException;
	/** Validate provided exporter specific data. 
	 * @param data JSONObject containing all exporter specific data to validate
	 * @return Warning message, or NULL if validation went ok. 
	 */

	public abstract ArrayList<String> getTypes(); // Get all media types engine is able to handle
	
	public abstract String toString();

}
