/*
 * Base thread for worker duties. The constructor pulls the "data" object and its session_id,
 * username and ip from the duty JSON, and records the duty id in a shared list with an expiry
 * time. run delegates to the subclass's run_duty and ends the process on OutOfMemoryError.
 * isRecentDutyID lets callers check whether an id has been seen within the expiry window, and it
 * prunes expired records while doing so.
 */
package com.ixtaro.worker.duties.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.worker.ASWorker;

import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONObject;

public abstract class ASDutyThread extends Thread {
    /**
     * Pairs a duty id with the time after which it no longer counts as recent.
     */
    protected class ASDutyIDRecord{
        public String id;
        public Date date_expire;
        public ASDutyIDRecord(String id){
            this.id = id;
            this.date_expire = ASUtil.future(600); // Point in time after which
                                                    // the id is forgotten
        }
    }

    /**
     * Static and shared by all duty threads. Only the constructor adds to it and only
     * isRecentDutyID removes from it.
     */
    private static ArrayList<ASDutyIDRecord> recent_duty_ids = new ArrayList<ASDutyIDRecord>();
    protected ASClient client;
    protected JSONObject duty_json;
    protected JSONObject data;
    public String id;
    public String session_id;
    public String username;
    public String ip;
    /**
     * Set to false at construction and not changed anywhere else in this class.
     */
    public boolean expired;

    public ASDutyThread(ASClient client, String id, JSONObject duty_json) {
        ASCommon.info("Spawning duty from JSON: " + duty_json+"  (id: "+id + ", thread: "+Thread.currentThread().getId()+")");
        this.client = client;
        this.duty_json = duty_json;
        this.id = id;
        this.data = ASUtil.jsonGetJSON(duty_json, "data");
        this.session_id = ASUtil.jsonGetString(data, "session_id");
        this.username = ASUtil.jsonGetString(data, "username");
        this.ip = ASUtil.jsonGetString(data, "ip");
        this.expired = false;
        // The id is registered as soon as the duty object is built, before the thread starts.
        recent_duty_ids.add(new ASDutyIDRecord(id));
    }

    public static boolean isRecentDutyID(String id){
        /**
         * Check if this duty ID has been handled recently and forget any
         * expired.
         */
        ArrayList<ASDutyIDRecord> l_expired = new ArrayList<ASDutyIDRecord>();
        try{
            // Expired records are collected here rather than removed inside the loop, so removal
            // does not shift the indexes being walked.
            for(int idx=0; idx < recent_duty_ids.size(); idx++){
                ASDutyIDRecord r = recent_duty_ids.get(idx);
                if(r.date_expire.before(ASUtil.now())){
                    l_expired.add(r);
                }else{
                    // Ids are compared case-insensitively, and only unexpired records count. The
                    // first match returns true.
                    if(r.id.equalsIgnoreCase(id)){
                        return true;
                    }
                }
            }            
        }finally{
            // Running in finally means pruning also happens on an early return. In that case only
            // the expired records seen before the match are removed.
            for(int idx=0;idx<l_expired.size();idx++){
                recent_duty_ids.remove(l_expired.get(idx));
                ASCommon.info("Forgot about recent run duty id: "+l_expired.get(idx).id);
            }
        }
        return false;
    }

    public void run() {
        // Run detached
        try {
            run_duty();
        } catch (OutOfMemoryError oome) {
            // On OutOfMemoryError the daemon status file is kept and the process exits with -101.
            // Other throwables are not caught here.
            ASWorker._remove_daemon_status_file_on_shutdown = false; // Do not remove
                                                               // status file
            System.exit(-101);
        }
    }

    public abstract void run_duty();

}
