/*
 * Represents a job read from JSON and answers status, type, task and speed questions from its
 * fields, plus static GraphQL fetches for app queues and jobs. setData fills every field from one
 * JSON object and, when asked, wraps each entry of its "tasks" object in an ASTask; the query
 * methods then read only those fields and the metrics, config and data objects. Status checks
 * compare the status string with the STAT_ constants, type checks compare the integer type with
 * the TYPE_ constants. The static fetches return raw JSON, which a caller passes to the
 * constructor to get an ASJob.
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
import java.util.Iterator;

import org.json.simple.JSONObject;

public class ASJob extends ASEntity implements Serializable  {
	
    private static final long serialVersionUID = -3020541437863299565L;
    
    // Job type definitions
    public static final int TYPE_UNKNOWN                = -1;
    /**
     * Integer codes held in type; strType maps them back to names.
     */
    public static final int TYPE_TRANSFER               = 1;
    public static final int TYPE_QUEUE                  = 2;
    public static final int TYPE_COMPUTE                = 3;
    public static final int TYPE_DELIVERY               = 7;
    public static final int TYPE_REQUEST                = 8;
    public static final int TYPE_DOCKER                 = 9;
    public static final int TYPE_STREAM                 = 10;
    
    // States
    public static final String STAT_INIT                = "init";
    /**
     * Values the status methods compare status against.
     */
    public static final String STAT_PENDING             = "pending";
    public static final String STAT_WAITING             = "waiting";
    public static final String STAT_RUNNING             = "running";
    public static final String STAT_PAUSED              = "paused";
    public static final String STAT_FAILED              = "failed";
    public static final String STAT_DONE                = "done";
    public static final String STAT_ABORTED             = "aborted";

    // Priority levels
    public static final int PRIORITY_PANIC              = 1000;
    /**
     * Priority scale from idle 0 up to panic 1000.
     */
    public static final int PRIORITY_HIGH               = 999;
    public static final int PRIORITY_MEDIUM             = 500;
    public static final int PRIORITY_LOW                = 1;
    public static final int PRIORITY_IDLE               = 0;

    // IDs/constants
    public static final String COMPRESS_TASK_URI        = "ixtaro-internal-compress-task";

    /**
     * Attributes for app queue listings; GUI_LIST_QUEUE_ATTRIBUTES refers to this same array, so
     * changing an element changes both.
     */
    public static String[] DEFAULT_QUEUE_ATTRIBUTES = new String[] { 
    									"id", 
    									"name", 
    									"code", 
    									"status", 
    									"priority", 
    									"default", 
                                        "uri", 
    									"description" };
    public static String[] GUI_LIST_QUEUE_ATTRIBUTES = ASJob.DEFAULT_QUEUE_ATTRIBUTES;
    /**
     * Attributes for job lists; GUI_ATTRIBUTES below also requests uri, speedLimit, data, config,
     * tasks, tasksSkipped and metadata but not parentHr.
     */
    public static String[] GUI_LIST_ATTRIBUTES = new String[] { 
								    	        "id", 
									            "user", 
									            "userHr", 
									            "parent", 
                                                "queue",
									            "parentHr", 
									            "status", 
									            "statusHr", 
								                "code", 
									            "type",  
									            "source", 
									            "sourceHr", 
									            "destination", 
									            "destinationHr", 
									            "position", 
									            "progress", 
									            "size", 
									            "taskCount", 
									            "created", 
									            "metrics", 
									            "speed", 
									            "power", 
									            "etr", 
	                                            "description", 
									            "finished", 
	                                            "rev" };
    public static String[] GUI_ATTRIBUTES = new String[] { 
	                                            "id", 
									            "user", 
									            "userHr", 
									            "parent", 
                                                "queue",
										        "uri", 
									            "status", 
									            "statusHr", 
                                                "code",
									            "type",  
									            "source", 
									            "sourceHr", 
									            "destination", 
									            "destinationHr", 
									            "position", 
									            "progress", 
									            "size", 
									            "taskCount", 
									            "created", 
									            "metrics", 
									            "speed", 
									            "power", 
									            "etr", 
	                                            "description", 
									            "finished", 
									            "speedLimit",
	                                            "rev", 
									            "data", 
									            "config", 
									            "tasks", 
									            "tasksSkipped", 
									            "metrics", 
									            "metadata" };

    public String         id;
    public String         name;
    public String         code;
    public String 		  user;
    public String 		  user_hr;
    public int         	  type;
    public String         uri;
    public String         queue;
    public String         status;
    public String         status_hr;
    public int            priority;
    public int            position;
    public double         progress;
    /**
     * Estimated time remaining as text, empty when unknown; setData shows how numbers become
     * strings.
     */
    public String         etr;
    public double         speed;
    public double         speedlimit;
    public double         power;
    public long           size;
    public String         description;
    public String         source;
    public String         destination;
    public int            task_count;
    /**
     * Filled only when setData runs with load_tasks true; otherwise it stays null.
     */
    public ArrayList<ASTask> tasks;
    public int            task_skipped;
    public int            tasks_skipped;

    public Date           created;
    public Date           modified;
    public Date           finished;
    
    public JSONObject     metadata;
    public JSONObject     data;
    public JSONObject     config;
    public JSONObject     metrics;
    
    public boolean        is_default;

    public ASJob(JSONObject job_json, boolean load_tasks) {
        this.setData(job_json, load_tasks);
    }
    
    /**
     * Default job: empty id and transfer type, other fields at their Java defaults.
     */
    public ASJob() {
        this.id = "";
        this.type = ASJob.TYPE_TRANSFER;
    }

    public void setData(JSONObject job_data, boolean load_tasks) {
        try {
	        this.id = ASUtil.jsonGetString(job_data, "id");
	        this.name = ASUtil.jsonGetString(job_data, "name");
	        this.code = ASUtil.jsonGetString(job_data, "code");
	        this.type = ASUtil.jsonGetInt(job_data, "type");
	        this.user = ASUtil.jsonGetString(job_data, "user");
	        this.user_hr = ASUtil.jsonGetString(job_data, "userHr");
            this.queue = ASUtil.jsonGetString(job_data, "queue");
	        this.uri = ASUtil.jsonGetString(job_data, "uri");
	        this.status = ASUtil.jsonGetString(job_data, "status");
	        this.status_hr = ASUtil.jsonGetString(job_data, "statusHr");
	        this.source = ASUtil.jsonGetString(job_data, "source");
	        this.destination = ASUtil.jsonGetString(job_data, "destination");
	        // Numbers are read as long and narrowed to int for position and priority.
	        this.position = (int)ASUtil.jsonGetLong(job_data, "position");
	        this.progress = ASUtil.jsonGetDouble(job_data, "progress");
	        this.etr = "";
	        // etr may arrive as text or as seconds: text is kept, a positive number gets an "s"
	        // suffix (12.5 becomes "12.5s"), and zero, a negative value or a missing key leave the
	        // empty string.
	        if (job_data != null && job_data.containsKey("etr")) {
	        	if (job_data.get("etr") instanceof String) {
	        		this.etr = ASUtil.jsonGetString(job_data, "etr");
	        	} else {
	        		double etr_s = ASUtil.jsonGetDouble(job_data, "etr");
	        		if (0 < etr_s) {
	        			this.etr = etr_s + "s";
	        		}
	        	}
	        }
	        this.speed = ASUtil.jsonGetDouble(job_data, "speed");
	        this.power = ASUtil.jsonGetDouble(job_data, "power");
            this.speedlimit = ASUtil.jsonGetDouble(job_data, "speedLimit");
	        this.size = ASUtil.jsonGetLong(job_data, "size");
	        this.progress = ASUtil.jsonGetDouble(job_data, "progress");
	        this.priority = (int)ASUtil.jsonGetLong(job_data, "priority");
	        this.description = ASUtil.jsonGetString(job_data, "description");
	        // Missing taskCount or tasksSkipped become -1 rather than 0, so absent can be told
	        // from zero.
	        this.task_count = ASUtil.jsonGetInt(job_data, "taskCount", -1);
	        this.task_skipped = ASUtil.jsonGetInt(job_data, "tasksSkipped", -1);
	        if (load_tasks) {
		        this.tasks = new ArrayList<ASTask>();
		        // tasks is a JSON object keyed by task number, and each value becomes an ASTask
		        // built with its key; keys come in the map's iteration order, so the list is not
		        // guaranteed to be in numeric order. A missing tasks object throws here and ends
		        // in the Error below.
		        JSONObject tasks = (JSONObject)job_data.get("tasks");
		        for (Iterator iterator = tasks.keySet().iterator(); iterator.hasNext();) {
		            String task_nr = (String)iterator.next();
		            this.tasks.add(new ASTask(task_nr, (JSONObject)tasks.get(task_nr)));
		        }
	        }
	        this.created = ASUtil.jsonGetDate(job_data, "created");
	        this.modified = ASUtil.jsonGetDate(job_data, "modified");
	        this.finished = ASUtil.jsonGetDate(job_data, "finished");
	        this.metadata = ASUtil.jsonGetJSON(job_data, "metadata");
	        this.config = ASUtil.jsonGetJSON(job_data, "config");
	        this.data = ASUtil.jsonGetJSON(job_data, "data");
	        this.metrics = ASUtil.jsonGetJSON(job_data, "metrics");
        } catch (Throwable t) {
        	// Any failure is logged and rethrown as an Error holding the input JSON, so a bad job
        	// never yields a partly filled object.
        	ASCommon.warning(t);
        	throw new Error("The supplied job JSON has wrong format: " + job_data);
        }
    }

    public JSONObject getTaskStateSummary() {
    	// Per-state task counts live under metrics.tasks; null is returned when that key is
    	// absent.
    	JSONObject result = ASUtil.jsonGetJSON(this.metrics, "tasks");
        if (result != null)
            return result;
        return null;
    }
    
    // ================================================================================ Status methods
    
    public boolean isActive() {
        // Any non-null status except aborted and done counts as active, so failed and paused jobs
        // are still active; a null status is never active.
        if (this.status != null && !this.status.equals(ASJob.STAT_ABORTED) && !this.status.equals(ASJob.STAT_DONE))
            return true;
        return false;
    }
    
    public boolean isRunning() {
        if (this.status != null && this.status.equals(ASJob.STAT_RUNNING))
            return true;
        return false;
    }
    
    public boolean isBlocked() {
        // Blocked means active yet paused or failed; isActive's null check guards the equals
        // calls.
        if (this.isActive() && (this.status.equals(ASJob.STAT_PAUSED) || this.status.equals(ASJob.STAT_FAILED)))
            return true;
        return false;
    }

    public boolean isQueued() {
        // Like isActive but paused is also excluded, so a failed job counts as queued while a
        // paused one does not.
        if (this.status != null && !this.status.equals(ASJob.STAT_ABORTED) && !this.status.equals(ASJob.STAT_DONE) && !this.status.equals(ASJob.STAT_PAUSED))
            return true;
        return false;
    }
        
    // ================================================================================ Type methods
    
    public boolean isTransferJob() {
        if (this.type == TYPE_TRANSFER)
            return true;
        return false;
    }
    
    public boolean isDeliveryJob() {
        if (this.type == TYPE_DELIVERY)
            return true;
        return false;
    }

    public boolean isRequestJob() {
        if (this.type == TYPE_REQUEST)
            return true;
        return false;
    }

    public boolean isStreamJob() {
        if (this.type == TYPE_STREAM)
            return true;
        return false;
    }

    public boolean isComputeJob() {
        if (this.type == TYPE_COMPUTE)
            return true;
        return false;
    }

    public String getEngineCode() {
        String ret = null;
        if (this.isComputeJob()) {
            // Only compute jobs have an engine, read from config.compute.engine_code; any other
            // type returns null.
            JSONObject compute = ASUtil.jsonGetJSON(this.config, "compute");
            ret = ASUtil.jsonGetString(compute, "engine_code");
        }
        return ret;
    }
    
    // ================================================================================ Task/file methods
    
    public int getTaskCount() {
        // Counts loaded tasks, so it needs setData with load_tasks true, otherwise tasks is null
        // and this throws; task_count instead holds the count from the JSON.
        return this.tasks.size();
    }

    public ASTask getTaskAt(int idx) {
        return this.tasks.get(idx);
    }
    
    public String getHumanReadable(String scope, String id) {
        // Look for code and label in cache
    	if (this.data != null && this.data.containsKey("hr_cache")) {
    		// Looks up data.hr_cache[scope][id]; when any level is missing a marker comes back,
    		// e.g. scope "user" and id "42" give "?user:42?".
    		JSONObject hr_cache = ASUtil.jsonGetJSON(this.data, "hr_cache");
			if (hr_cache.containsKey(scope)) {
				JSONObject d = ASUtil.jsonGetJSON(hr_cache, scope);
	    		if (d.containsKey(id))
	    			return ASUtil.jsonGetString(d, id);    				
    		}
        }
    	return "?" + scope + ":" + id + "?";
    }
    
    public double getAverageSpeed() {
    	// Average taken from metrics.speed_average.
    	return ASUtil.jsonGetDouble(this.metrics, "speed_average");
    }
    
    /**
     * A running job reports its live speed; any other status falls back to the stored average.
     */
    public double getCurrentOrAverageSpeed() {
    	if (this.isRunning())
    		return this.speed;
    	else 
    		return this.getAverageSpeed();
    }
    
 // ================================================================================ Statics methods
    
 	public static ArrayList<JSONObject> fetchAppQueues(ArrayList<ASGraphQLVariable> vars, String[] attributes) throws IxtaroException, IxtaroTokenExpiredException {
 		ASGraphQLQuery q = ASGraphQLQuery.build("appqueues", vars, attributes);
 		JSONObject result = ASCommon.gqlQuery(q);
 		// The "appqueues" list is cast unchecked and returned as is.
 		ArrayList<JSONObject> queues = (ArrayList<JSONObject>)result.get("appqueues");
 		return queues;
 	}
 	
 	public static JSONObject fetchAppJobs(ArrayList<ASGraphQLVariable> vars, String[] jobs_attributes) throws IxtaroException, IxtaroTokenExpiredException {
 		// The job attribute array is nested as one element between "data" and "unchanged", next to
 		// summary fields such as transfer, compute and server counts; the "appjobs" object of the
 		// result is returned.
 		Object[] attributes = new Object[] { "user", "transfers", "transfersFinished", "deliveries", "deliveriesFinished", "compute", "computeFinished", "serversOnline", "serversOffline", "data",  jobs_attributes, "unchanged" };
 		ASGraphQLQuery q = ASGraphQLQuery.build("appjobs", vars, attributes);
 		JSONObject result = ASCommon.gqlQuery(q);
 		return ASUtil.jsonGetJSON(result, "appjobs");
 	}

 	public static JSONObject fetchAppJob(ArrayList<ASGraphQLVariable> vars, String[] job_attributes) throws IxtaroException, IxtaroTokenExpiredException {
 		// Same layout as fetchAppJobs, but for the single "appjob" query.
 		Object[] attributes = new Object[] { "data",  job_attributes, "unchanged" };
 		ASGraphQLQuery q = ASGraphQLQuery.build("appjob", vars, attributes);
 		JSONObject result = ASCommon.gqlQuery(q);
 		return ASUtil.jsonGetJSON(result, "appjob");
 	}
 	
 	public static String strType(int type) {
 		switch (type) {
			case ASJob.TYPE_TRANSFER: return "transfer";
			case ASJob.TYPE_QUEUE: return "queue";
			case ASJob.TYPE_DELIVERY: return "delivery";
			case ASJob.TYPE_REQUEST: return "request";
			case ASJob.TYPE_STREAM: return "stream";
			case ASJob.TYPE_COMPUTE: return "compute";
			case ASJob.TYPE_DOCKER: return "docker";
		}
 		// Codes without a case, TYPE_UNKNOWN among them, yield a marker such as "?type=-1".
 		return "?type=" + type;
 	}
	
 // ================================================================================ Misc
	
    public String toString() {
    
        return super.toString() + "| id:" + this.id;
        
    }

}
