/*
 * Checks whether media and its region-based delivery data meet the requirements of the "allente"
 * export engine, collecting readable warnings. The static validate(ASMedia) screens a single media
 * item on type, bitrate and resolution. validate(JSONObject) walks the export form: the sequence,
 * the title fields through validateTitle, the trailer, and each entry of the regions list through
 * validateRegion. Each form check appends a newline-terminated line to a warnings string instead
 * of stopping, so all problems are reported together, and an empty result is turned into null to
 * signal success. getName and getTypes describe the engine to the shared ASMediaExporter code.
 */
package com.ixtaro.common.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;

import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;

public class ASAllenteMediaExporter extends ASMediaExporter{
	
	/**
	 * Engine code returned by getName; ASMediaExporter.factory matches the same code
	 * case-insensitively when it builds this class.
	 */
	public static final String NAME = "allente";
	
	public ASAllenteMediaExporter(JSONObject engine_data){
		super(engine_data);
	}
	
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String toString() {
		return ASUtil.UCFC(NAME);
	}
	
	/**
	 * The checks run in order and the first failure is returned, so a non-video item reports only
	 * the type problem. Bitrate is compared against 15000000, which the message presents as
	 * 15Mbit, so for example 12000000 fails. Width and height are checked separately, so 2560x1000
	 * is rejected because its height is below 1080.
	 */
	public static String validate(ASMedia media){
		/** Validate provided media entity for export.
		 * @return Warning message, or NULL if validation went ok. */
		
		if (!(((String)media.getTagValue("type")).equalsIgnoreCase("VID"))){
			
			return "This is not video media";
			
		}
		if (media.getVideoBitrate()<15000000){
			
			return "Video bitrate must be at least 15Mbit";
			
		}
		if (media.getVideoWidth()<1920 || media.getVideoHeight()<1080){
			
			return "Video resolution must be at least HD (1920x1080)";
			
		}
		return null;
	}
	
	/**
	 * Returns a string, empty when nothing is missing, with one line per missing field. Every key
	 * is checked independently, so a title with only a name still gets a line for each other
	 * field.
	 */
	private String validateTitle(JSONObject title){
		
		String warnings = "";
		
		String name = ASUtil.jsonGetString(title, "name");
		if(name==null || name.length()==0){
			warnings += "No title name!\n";
		}
		
		int year = ASUtil.jsonGetInt(title, "year");
		// Zero or a negative value counts as missing, so the year must be positive.
		if(year<=0){
			warnings += "No year of producation entered!\n";
		}
		
		String run_time = ASUtil.jsonGetString(title, "run_time");
		if(run_time==null || run_time.length()==0){
			warnings += "No run time entered!\n";
		}

		JSONObject country = ASUtil.jsonGetJSON(title, "country");
		// Country is read as a JSON object rather than a string, so an empty object also counts as
		// not entered.
		if(country==null || country.size()==0){
			warnings += "No country of production entered!\n";
		}
		
		String audience = ASUtil.jsonGetString(title, "audience");
		if(audience==null || audience.length()==0){
			warnings += "No audience entered!\n";
		}
		
		String rating = ASUtil.jsonGetString(title, "rating");
		if(rating==null || rating.length()==0){
			warnings += "No rating entered!\n";
		}
		
		String directors = ASUtil.jsonGetString(title, "directors");
		if(directors==null || directors.length()==0){
			warnings += "No directors entered!\n";
		}
		
		String actors = ASUtil.jsonGetString(title, "actors");
		if(actors==null || actors.length()==0){
			warnings += "No actors entered!\n";
		}
		
		String short_summary = ASUtil.jsonGetString(title, "short_summary");
		if(short_summary==null || short_summary.length()==0){
			warnings += "No short summary entered!\n";
		}
		
		String long_summary = ASUtil.jsonGetString(title, "long_summary");
		if(long_summary==null || long_summary.length()==0){
			warnings += "No long summary entered!\n";
		}
		
		String genre = ASUtil.jsonGetString(title, "genre");
		if(genre==null || genre.length()==0){
			warnings += "No genre entered!\n";
		}
		
		String keywords = ASUtil.jsonGetString(title, "keywords");
		if(keywords==null || keywords.length()==0){
			warnings += "No keywords entered!\n";
		}
		
		return warnings;
	}
	
	/**
	 * Warnings after the first check are prefixed with the region's label and value joined by "|".
	 * For example, label L and value V give "(L|V) No price entered!", so lines from several
	 * regions can be told apart in the combined message.
	 */
	private String validateRegion(JSONObject region){
		
		String warnings = "";
		
		JSONObject region_data = ASUtil.jsonGetJSON(region,"region");
		String ident = ASUtil.jsonGetString(region_data, "label") + "|" + ASUtil.jsonGetString(region_data, "value");
		if(ident==null || ident.length()==0){
			warnings += "Region ident not specified!\n";
		}
		
		
		String title = ASUtil.jsonGetString(region, "title");
		if(title==null || title.length()==0){
			warnings += "(" + ident + ")" + " No title data!\n";
		}
		
		String rating = ASUtil.jsonGetString(region, "rating");
		if(rating==null || rating.length()==0){
			warnings += "(" + ident + ")" + " No rating entered!\n";
		}
		
		String short_summary = ASUtil.jsonGetString(region, "short_summary");
		if(short_summary==null || short_summary.length()==0){
			warnings += "(" + ident + ")" + " No short summary entered!\n";
		}
		
		String long_summary = ASUtil.jsonGetString(region, "long_summary");
		if(long_summary==null || long_summary.length()==0){
			warnings += "(" + ident + ")" + " No long summary entered!\n";
		}
		
		Date licensing_start = ASUtil.jsonGetDate(region, "lic_start"); 
		if(licensing_start==null ){
			warnings += "(" + ident + ")" + " No licensing start date entered!\n";
		}
		// The end date is only read when a start date exists, so a region missing both gets one
		// warning rather than two. before() is strict, so an end date equal to the start date
		// passes.
		if(licensing_start!=null){
			Date licensing_end = ASUtil.jsonGetDate(region, "lic_end"); 
			if(licensing_end==null ){
				warnings += "(" + ident + ")" + " No licensing end date entered!\n";
			}
			if(licensing_end!=null && licensing_end.before(licensing_start)){
				warnings += "(" + ident + ")" + " Licensing end date is before start date!\n";
			}
		}
		
		// The est licensing window follows the same rules as the licensing window above.
		Date est_licensing_start = ASUtil.jsonGetDate(region, "est_lic_start"); 
		if(est_licensing_start==null ){
			warnings += "(" + ident + ")" + " No est licensing start date entered!\n";
		}
		if(est_licensing_start!=null){
			Date est_licensing_end = ASUtil.jsonGetDate(region, "est_lic_end"); 
			if(est_licensing_end==null ){
				warnings += "(" + ident + ")" + " No est licensing end date entered!\n";
			}
			if(est_licensing_end!=null && est_licensing_end.before(est_licensing_start)){
				warnings += "(" + ident + ")" + " Est licensing end date is before start date!\n";
			}
		}
		
		String price = ASUtil.jsonGetString(region, "price");
		if(price==null || price.length()==0){
			warnings += "(" + ident + ")" + " No price entered!\n";
		}
		
		// The trailer subtitles and the three poster entries only have to be present; their
		// contents are not inspected.
		JSONObject trailer_subtitles = ASUtil.jsonGetJSON(region, "trailer_subtitles");
		if(trailer_subtitles==null ){
			warnings += "(" + ident + ")" + " No trailer subtitles data!\n";
		}
		
		JSONObject poster_portrait = ASUtil.jsonGetJSON(region, "poster_portrait");
		if(poster_portrait==null ){
			warnings += "(" + ident + ")" + " No poster portrait data!\n";
		}
		
		JSONObject poster_landscape = ASUtil.jsonGetJSON(region, "poster_landscape");
		if(poster_landscape==null ){
			warnings += "(" + ident + ")" + " No poster landscape data!\n";
		}
		
		JSONObject poster_shot = ASUtil.jsonGetJSON(region, "poster_shot");
		if(poster_shot==null ){
			warnings += "(" + ident + ")" + " No poster shot data!\n";
		}

		
		
		
		return warnings;
	}
	
	@Override
	public String validate(JSONObject data) throws IxtaroException{
		
		/** Validate provided allente specific data. 
		 * @param data JSONObject containing all allente (region-based) data to validate
		 * @return Warning message, or NULL if validation went ok. 
		 */
		
		ASCommon.debug("ASAllenteMediaExporter::validate(" + data + ")" );
		
		String warnings = "";
		
		// Sequence?
		int sequence = ASUtil.jsonGetInt(data, "sequence");
		// A sequence of zero or less is treated as not provided.
		if(sequence<=0){
			warnings += "No sequence number provided!\n";
		}
		
		JSONObject title = ASUtil.jsonGetJSON(data, "title");
		if(title==null || title.size()==0 ){
			warnings += "No title data!\n";
		}
		// validateTitle runs even after the missing-title warning, so its per-field lines are
		// appended as well.
		warnings += validateTitle(title);
		
		
		JSONObject trailer = ASUtil.jsonGetJSON(data, "trailer");
		if(trailer==null ){
			warnings += "No trailer data!\n";
		}
		
		
		// The cast depends on json-simple, whose JSONArray type extends ArrayList.
		ArrayList<JSONObject> regions = (ArrayList<JSONObject>)data.get("regions");
		if(regions==null || regions.size()==0 ){
			warnings += "No region data, please add at least one region!\n";
		}
		if(regions!=null){
			for(JSONObject region: regions){
				// An empty region is still passed to validateRegion, so its per-field warnings
				// follow the "Empty region" line.
				if(region.size()==0){
					warnings += "Empty region !\n";
				}
				warnings += validateRegion(region);
			}
		}
		// Only a form with no warning lines at all returns null; a single line keeps the string.
		if(warnings.length()==0){
			warnings = null;
		}
		return warnings;
		
	}


	@Override
	public ArrayList<String> getTypes() {
		// A new list is built on every call, so a caller can change it without affecting other
		// callers.
		ArrayList<String> result = new ArrayList<String>();
		result.add("SVOD");
		result.add("TVOD");
		result.add("EST");
		return result;
	}
	
}
