package com.ixtaro.gui.view;

import com.ixtaro.common.ASCancellor;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroCancelledException;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.gui.ASTextGenerator;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressDialog;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASShowTextDialog;
import com.ixtaro.gui.common.ASSplitPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.common.browser.file.ASFileBrowserPanel;
import com.ixtaro.gui.job.ASPublishEntryPanel;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.job.party.ASPartyClient;
import com.ixtaro.gui.job.party.ASPartyUser;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.gui.view.common.ASView;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("serial")
public class ASWorkView extends ASView implements ItemListener,
    ASFileBrowserInterface, ListSelectionListener {

    // Top
    ASSplitPane sp_browser;

    // File imports
    ASButton b_remove_imported;
    ASButton b_leave_import_mode;
    ASCheckBox cb_one_job_per_file;
    ASCheckBox cb_clear_imported_on_submit;
 
    // Status
    int source_mode;
    int source_origin;
    
    private ASSubmitButton b_submit;
    private ASCheckBox cb_append;
    
    //// TRANSFER SECTION
    // Settings 
    ASButton b_settings;
    ASRadioButton rb_mirror_paths;
    ASRadioButton rb_browse;
    // Destination
    public ASFileBrowserPanel bp_destination;
    
    //// COMPUTE SECTION
    // Compute files
    ASScrollPane sp_compute;
    ASList<ASFile> l_compute_files;
    ASButton b_remove_compute_files;
    // Publish
    ASPanel p_publish_entries;
    // Compute settings
    ASTextField tf_level;
    ASTextField tf_sequence;
    ASTextField tf_preset;
    // Compute parameters
    ASComboBox<String> cb_compute_input_conversion;
    JRadioButton rb_compute_single;
    JTextField tf_compute_range;
    JTextField tf_compute_range_high_prio;
    ASComboBox<JSONObject> cb_compute_profiles;
    ASJobEditPanel jep;
    public ASButton b_submit_lower;
    String submit_title;
    
    /**
     * 
     * @param size_calculated_tasks Optimization to skip initial calculation
     *                              and start right away.
     * @param show_json             Present the structured task event data 
     *                              instead of submitting.
     */
    public void submit(final ArrayList<ASTask> size_calculated_tasks, 
            final boolean show_json) {
        com.ixtaro.common.ASCommon.info("submit(size_calculated_tasks: " 
                + ((null!=size_calculated_tasks) 
                        ? size_calculated_tasks.size() : "") + ")");
        boolean restore_buttons = true;
       
        try {
            if (getMode()!=7 && !destinationIsSelected()) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                    "Source and destination not fully selected!", 
                    submit_title,
                    2);
                return;
            }
            final ArrayList<ASTask> tasks = ((null!=size_calculated_tasks) 
                    ? size_calculated_tasks : new ArrayList<ASTask>());
            ASParty source_party = getSourceParty();
            final ArrayList<ASFile> selected_files = getSelectedFiles();
            final ASParty destination_party = getDestinationParty();
            if (getMode()!=7) {
            if (null==size_calculated_tasks) {
                // Add tasks, and possibly calculate size
                if (getMode()==6) {
                    for (int i = 0; i < p_publish_entries.getComponentCount() - 1; i++) {
                        if (((ASPublishEntryPanel)p_publish_entries.getComponent(i)).ready) {
                            tasks.add(((ASPublishEntryPanel)p_publish_entries
                                    .getComponent(i)).task);
                        }
                    }
                } else {
                    for (int i = 0; i < selected_files.size(); i++) {
                        ASTask task = new ASTask();
                        task.source = new ASFile(selected_files.get(i));
                        task.destination = null;
                        if (rb_mirror_paths.isSelected()) {
                            task.mirror_paths = true;
                            // Attempt raw path
                            if (source_party instanceof ASPartyClient) {
                                task.destination = ASFile.identifyPath(
                                        task.source.path_abs, 
                                        ASWindow.getWindow().getClient());
                                // And strip client extras
                                task.destination.locality = 2;
                                task.destination.path_abs = null;
                            } else if (destination_party instanceof ASPartyClient) {
                                task.destination = new ASFile(task.source);
                                task.destination.locality = 1;                                
                            }                            
                        } else if (rb_browse.isSelected()){
                            task.destination = new ASFile(bp_destination.getFirstResult());
                            String p = (source_party.local) 
                                    ? task.source.path_abs : task.source.path;
                            if (null!=p && 0<p.length()) {
                                String pd = (-1<p.indexOf("\\")) ? "\\" : 
                                    (-1<p.indexOf("/")) ? "/" : File.separator; 
                                String filename = 
                                        new File(ASUtil.normalizePath(p)).getName(); 
                                if (destination_party.local) {
                                    if (null!=task.destination.path_abs
                                            && 0<task.destination.path_abs.length()
                                            && !task.destination.path_abs.equals("/")
                                            ) {
                                        task.destination.path_abs = 
                                                ASUtil.prettyJoinPaths(task.destination.path_abs, filename);
                                    } else {
                                        task.destination.path_abs = filename;
                                    }
                                } else {
                                    if (null!=task.destination.path
                                            && 0<task.destination.path.length()) {
                                        task.destination.path = 
                                                ASUtil.prettyJoinPaths(task.destination.path, filename);
                                    } else {
                                        task.destination.path = filename;
                                    }
                                }
                            }
                        }
                        tasks.add(task);
                    }
                }
                // Will the paths be local or remote?
                final boolean is_local_files = (source_party.local) 
                        ? true : (tasks.size()>0 && tasks.get(0).source.path_abs!=null);
                if (is_local_files) {
                    // Calculate size, delegated to progress dialog
                    new ASProgressDialog(ASWindow.getWindow(), 
                        new Runnable() {
        
                            @Override
                            public void run() {
                                try {
                                    if (is_local_files) {
                                        for (int i = 0; i < tasks.size(); i++) {
                                            ASTask task = tasks.get(i);
                                            File f = new File(task.source.path_abs);
                                            String name = f.getName();
                                            if (null==name || 0==name.length()) {
                                                name = f.getAbsolutePath();
                                            }
                                            ASProgressDialog.getProgressDialog().setText(
                                                    "Calculating size of '"+name+"'...");
                                            ASProgressDialog.getProgressDialog().setProgress(
                                                    i*100/tasks.size());
                                            task.size = ASUtil.recursiveGetFileSize(
                                                    f, new ASCancellor() {
                                                        
                                                        @Override
                                                        public boolean doCancel() {
                                                            if (null!=ASProgressDialog.getProgressDialog()) {
                                                                return ASProgressDialog.getProgressDialog().isCancelled();
                                                            }
                                                            return false;
                                                        }
                                                    });
                                            com.ixtaro.common.ASCommon.info("submit; Calculated task "+
                                                    task.uri+" size: "+task.size);
                                            if (ASProgressDialog.getProgressDialog().isCancelled()) {
                                                break;
                                            }
                                        }
                                    } else {
                                    
                                        JSONObject data = new JSONObject();
                                        data.put("op", "getsize");
                                        // Request sizes as web transfer
                                        data.put("web_transfer", true);
                                        ArrayList<String>paths = new ArrayList<String>();
                                        for (int i = 0; i < tasks.size(); i++) {
                                            ASTask task = tasks.get(i);
                                            paths.add(task.source.toStringID());
                                        }
                                        data.put("path", paths);
                                        JSONObject response  = 
                                                com.ixtaro.common.ASCommon.eventGET("workspace/file",
                                                        data);
                                        if (response.containsKey("message")) {
                                            String error_message = ASUtil.jsonGetString(response, "message");
                                            ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
                                            ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
                                                "Could not calculate size of web transfer source files on server"
                                                + ", details:\n\n"+error_message,
                                                submit_title, 
                                                2);
                                            throw new IxtaroCancelledException(error_message);
                                        }
                                        ArrayList<JSONObject> result = (ArrayList<JSONObject>)response.get("result");
                                        for (JSONObject d : result) {
                                            String path = ASUtil.jsonGetString(d, "path");
                                            long size = ASUtil.jsonGetLong(d, "result");
                                            // Add to existing task
                                            for (ASTask task : tasks) {
                                                if (task.source.toStringHR().equalsIgnoreCase(path)) {
                                                    task.size = size;
                                                    com.ixtaro.common.ASCommon.info("submit; Calculated task "+
		                                            task.uri+" size: "+task.size);
                                                    break;
                                                }
                                            }
                                            if (ASProgressDialog.getProgressDialog().isCancelled()) {
                                                throw new IxtaroCancelledException("Interrupted by user");
                                            } 
                                        }
                                    }
                                } catch (IxtaroCancelledException e) {
                                    com.ixtaro.common.ASCommon.warning("Not adding tasks to package," +
                                            " aborted by user.. Details: "+e);
                                    tasks.clear();
                                    b_submit.setExecuting(false);
                                    b_submit_lower.setExecuting(false);
                                    return;
                                }
        
                                ASProgressDialog.conditionalHide(ASProgressDialog.getProgressDialog());
                                // Continue submitting after calculation
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        submit(tasks, show_json);
                                    }
                                });
                            }
                        }, "Calculating size"
                        + (is_local_files ? "" : " at server") 
                        + "...", true, -1);
                    restore_buttons = false;
                    return;
                }
            }
            updateViewPanel();
            if (0==tasks.size()) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                    "No files to submit!",  
                    submit_title,
                    2);
                return;
            }
            } else {
                tasks.add(new ASTask());
            }
            b_submit_lower.setExecuting(true);
            b_submit.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<ArrayList<ASTask>> split_tasks = 
                                new ArrayList<ArrayList<ASTask>>();
                        if (source_mode == 1 &&
                                cb_one_job_per_file.isSelected()) {
                            // Split tasks
                            for (ASTask task : tasks) {
                                ArrayList<ASTask> sub_tasks = new ArrayList<ASTask>();
                                sub_tasks.add(task);
                                split_tasks.add(sub_tasks);
                            }
                        } else {
                            split_tasks.add(tasks);
                        }
                        boolean success = false;
                        for (ArrayList<ASTask> final_tasks : split_tasks) {
                            JSONObject payload = new JSONObject();
                            if (!show_json) {
                                payload.put("workspace", ASCommon
                                        .getWorkspace().getID());
                            }
            
                            int job_type = 1;
                            if (getMode()==7) {
                                job_type = 3;
                            }
                            payload.put("type", job_type);
        
                            long size = 0;
                            String code = (null!=jep.aw_code) ? 
                                    jep.aw_code.getValueAsString() : null;
            
                            // Whether to supply a bucket size
                            boolean supply_bucketsize =  true;
                            
                            boolean store_receiver = (null!=destination_party)
                                    ? destination_party.type==ASParty.SCOPE_ENUM_USER : false ;
                            if (getMode()!=7) {
                                if (null==code || 0==code.length()) {
                                    code = ASUtil.normalizePath((null!=final_tasks.get(0).source.path_abs)
                                            ? final_tasks.get(0).source.path_abs 
                                                    : final_tasks.get(0).source.path);
                                    if (null!=code) {
                                        if (-1<code.indexOf(File.separator)) {
                                            code = code.substring(code.lastIndexOf(File.separator)+1);
                                        }
                                        if (-1<code.indexOf(".")) {
                                            code = code.substring(0, code.lastIndexOf("."));
                                        }
                                    }
                                }
                                // Add client (if it exists)
                                if (ASWindow.getWindow().getClient()!=null) {
                                    payload.put("client", ASWindow.getWindow().getClient().getID());
                                }
                                JSONObject tasks_json = new JSONObject();
                                // Publish entries require special parameters to
                                // be passed along to server hook method
                                ArrayList<JSONObject> publish_hook_files = 
                                        new ArrayList<JSONObject>();
                                for (int i = 0; i < final_tasks.size(); i++) {
                                    JSONObject task_json = new JSONObject();
                                    ASTask task = final_tasks.get(i);
                                    
                                    task_json.put("id", task.id);
                                    if (ASCommon.isDEBUG()) {
                                        ASCommon.debug("Submit; task: "+task.toString());
                                    }
                                    // Mirrored paths without volume or share are identified from the raw path
                                    ASFile source_effective = ((!task.mirror_paths)
                                            || task.source.volume!=null
                                            || task.source.share!=null)
                                                ? task.source 
                                                : ASFile.identifyPath(
                                                    task.source.path_abs, 
                                                    ASWindow.getWindow().getClient()
                                                    );
                                    task_json.put("source", source_party.compileTaskParty(
                                        source_effective, true, true, 
                                        (source_origin!=7 
                                            && (!(source_origin==6 
                                            || source_origin==5)
                                            || !rb_browse.isSelected())))
                                    );
                                    if (task.source.is_dir()) {
                                        task_json.put("directory", true);
                                    } 
                                    boolean mirror_paths = task.mirror_paths;
                                    task_json.put("destination", destination_party
                                        .compileTaskParty(task.destination, true,!mirror_paths, task.mirror_paths));
                                    
                                    if (mirror_paths) {
                                        task_json.put("mirror_paths", task.mirror_paths);                                    
                                    }
                                    if (-1<task.size) {
                                        task_json.put("size", task.size);
                                        size+=task.size;
                                    }
                                    if (-1<task.priority) {
                                        task_json.put("priority", task.priority);
                                    }
                                    tasks_json.put(i+"", task_json);
                                    if (getMode() == 6) {
                                        if (null!=task.pi && 
                                                (task.pi.can_publish || 
                                                        task.pi.can_upload)) {
                                            JSONObject entry = 
                                                    task.pi.getJSON();
                                            // Publish entry helps identifying
                                            // which task had what publish
                                            // settings
                                            entry.put("id", task.id);
                                            entry.put("is_dir", new File(
                                                    task.source.path_abs
                                                    ).isDirectory());
                                            publish_hook_files.add(entry);
                                        }
                                    }
                                }
                                payload.put("tasks", tasks_json);
                                // Publish entries are passed on to the
                                // server publish hook
                                if (getMode()==6) {
                                    ArrayList<JSONObject> hooks = 
                                            new ArrayList<JSONObject>();
                                    JSONObject hook = new JSONObject();
                                    hook.put("when", "hook-job-publish-server");
                                    hook.put("type", "command");
                                    JSONObject data = new JSONObject();
                                    data.put("files", publish_hook_files);                                     
                                    hook.put("data", data);
                                    hooks.add(hook);
                                    payload.put("hooks", hooks);
                                }
                                
                            } else {
                                // Job has compute data
                                payload.put("engine", getEngineName());
    
                                ASFile input_file = getComputeInputFile();
                                // More than one file - tasks
                                if (supportsMultipleInputs()) {
                                    JSONObject tasks_json = new JSONObject();
                                    for (int i = 0; i < l_compute_files.getModel().getSize(); i++) {
                                        JSONObject task_json = new JSONObject();
                                        new JSONObject();
                                        ASFile tp_input = l_compute_files.getModel().getElementAt(i);
                                        task_json.put("source", tp_input.toStringID());
                                        task_json.put("size", tp_input.size);
                                        if (tp_input.is_dir()) {
                                            task_json.put("directory", true);
                                        } 
                                        tasks_json.put(i+"", task_json);
                                    }
                                    payload.put("tasks", tasks_json);
                                // Only one file - "input"
                                } else {
                                    // Local input file - grab size
                                    if (input_file.locality==1) {
                                        payload.put("input", getComputeInputFile().path_abs);
                                        size += ASUtil.recursiveGetFileSize(new File(getComputeInputFile().path_abs));
                                    } else {
                                        payload.put("input", getComputeInputFile().toStringID());
                                    }
                                    
                                    if (rb_compute_single.isSelected()) {
                                        supply_bucketsize = false;
                                    } else {
                                        // Boilerplate sanity checks
                                        if (tf_compute_range.getText().trim().length()==0) {
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
                                                        "Please input a frame range!",
                                                        "Submit render job",
                                                        2);   
                                                }
                                            });
                                            return;
                                        }
                                        payload.put("range", tf_compute_range.getText());
                                        if (0<tf_compute_range_high_prio.getText()
                                                .trim().length()) {
                                            payload.put("range_high_prio", tf_compute_range_high_prio.getText());
                                        }
                                    }
                                }
                                // Engine profile?
                                String profile_name = null;
                                if (0<getComputeProfiles().size()) {
                                    JSONObject profile_data = (JSONObject) cb_compute_profiles.getSelectedItem();
                                    profile_name = ASUtil.jsonGetString(profile_data, "name");
                                    payload.put("profile", profile_name); 
                                }
                                
                                // Filters
                                if (0<jep.ta_compute_filters.getText().length()) {
                                    payload.put("filters", jep.ta_compute_filters.getText());
                                }
                                
                                // Deps
                                ArrayList<String> deps = new ArrayList<String>();           
                                String[] deplines = jep.ta_compute_deps.getText().trim().split("\n");
                                String s_warnings = "";
                                for (String depline : deplines)  {
                                    String s = depline.trim();
                                    // Skip main input or output
                                    if (!s.equalsIgnoreCase(getComputeInputFile().path_abs)
                                        && !s.equalsIgnoreCase(jep.tf_compute_output.getText())) {
                                        s = ASUtil.normalizePath(s);
                                        File f_dep = new File(s);
                                        if (!f_dep.exists()) {
                                            s_warnings += "Dep '"+s+"' does not exist!\n";
                                        } else {
                                            deps.add(s);
                                            size += ASUtil.recursiveGetFileSize(f_dep);
                                        }
                                    }
                                }
                                if (0<deps.size()) {
                                    payload.put("dependencies", deps);
                                }
                                if (null!=jep.f_output) {
                                    // Handle local output as absolute paths
                                    if (input_file.locality==1) {
                                        File f_output = new File(ASUtil.normalizePath(jep.f_output.path_abs));
                                        payload.put("output", f_output.getAbsolutePath());
                                    } else {
                                        payload.put("output", jep.f_output.toStringID());
                                    }
                                }
                                // Parameters                                       
                                if (null!=jep.ta_compute_parameters 
                                        && 0<jep.ta_compute_parameters.getText().length()) {
                                    try {
                                        
                                        jep.compute_parameters = (JSONObject)
                                                new JSONParser().parse(jep.ta_compute_parameters.getText());

                                        // Input conversion, never for binary formats
                                        String input_conversion = (String) cb_compute_input_conversion.getSelectedItem();
                                        jep.compute_parameters.put("input_conversion", (isBinaryFormat()) ? "never" : input_conversion);
                                        // Pass this OS as the remote OS
                                        jep.compute_parameters.put("remote_os", ASUtil.getOS());
                                        // DISABLE UPLOAD AND/OR DOWNLOAD?
                                        if (!jep.cb_upload_deps.isSelected() || !jep.cb_download_output.isSelected()) {
                                            JSONObject site_config = new JSONObject();
                                            jep.compute_parameters.put("site", site_config);
                                            JSONObject site_local = new JSONObject();
                                            site_config.put("local", site_local);
                                            JSONObject site_local_settings = new JSONObject();
                                            site_local.put("settings", site_local_settings);
                                            if (!jep.cb_upload_deps.isSelected()) {
                                                JSONObject site_local_upload_settings = new JSONObject();
                                                site_local_settings.put("upload", site_local_upload_settings);
                                                site_local_upload_settings.put("enable", "false");
                                            }
                                            if (!jep.cb_download_output.isSelected()) {
                                                JSONObject site_local_download_settings = new JSONObject();
                                                site_local_settings.put("download", site_local_download_settings);
                                                site_local_download_settings.put("enable", "false");
                                            }
                                        }
                                        // The GUI clear output setting overrides
                                        // what was parsed from the JSON data above
                                        if (!jep.rb_clear_output_off.isSelected()) {
                                            jep.compute_parameters.put("clear_output_directory", 
                                                (jep.rb_clear_output_on.isSelected()) ? "true" : "!site:hq");
                                        }
                                        
                                        if (null!=profile_name) {
                                            jep.compute_parameters.put("profile", profile_name);
                                        }
                                        
                                        // Add settings
                                        if (-1<getEngineName().toLowerCase().indexOf("unreal-mrq-render")) {
                                            
                                            String level = tf_level.getText();                                        
                                            if (0<level.length()) {
                                                jep.compute_parameters.put("level", level);
                                            }
                                            
                                            String sequence = tf_sequence.getText();
                                            if (0<sequence.length()) {
                                                jep.compute_parameters.put("sequence", sequence);
                                            }
                                            
                                            String preset = tf_preset.getText();                                        
                                            if (0<preset.length()) {
                                                jep.compute_parameters.put("preset", preset);
                                            }
                                        }
                                        
                                        if (null!=jep.compute_parameters
                                                && 0<jep.compute_parameters.size()) {
                                            payload.put("parameters", jep.compute_parameters);
                                        }
                                    } catch (Throwable t) {
                                        ASCommon.warning(t);
                                    }
                                }
                                
                                // ENVs
                                JSONObject envs = jep.getEnvs();
                                if (0<envs.size()) {
                                    payload.put("envs", envs);
                                }
                                
                            }
                            if (!show_json) {
                                payload.put("user", ASCommon.getUserCode());
                            }
                            if (null!=cb_append 
                                && cb_append.isSelected()
                                && !(source_mode==1 &&
                                    cb_one_job_per_file.isSelected())
                                    ) {
                                payload.put("append", true);
                            }
                            // Configure event based on view settings
                            jep.buildEventData(payload, submit_title, code, supply_bucketsize);
                            if (0<size) {
                                payload.put("size", size);
                            }                
                            ASCommon.isDEV();
                            if (ASCommon.isDEBUG()) {
                                com.ixtaro.common.ASCommon.debug("Submit; "
                                    + "EVENT: "+payload);
                            }
                            // Show the JSON payload instead of submitting
                            if (show_json) {
                                final String json_text_ = ASUtil
                                        .prettyPrintJSON(payload.toJSONString());
                                new ASShowTextDialog("Job as API JSON payload (DEV)", 
                                    new ASTextGenerator() {
                                    @Override
                                    public String getText() {
                                        return json_text_;
                                    }
                                }, false);
                                return;                            
                            }
                            
                            
                            ASRESTOptions options = new ASRESTOptions();
                            options.timeout=java.lang.Integer.valueOf(60);
                            final JSONObject response = com.ixtaro.common.ASCommon.eventPOST("job/create", payload, options);
                            if (!com.ixtaro.common.ASCommon.standardRole()) {    	    			
                                com.ixtaro.common.ASCommon.debug("Job submit response: "+response.toString());
                            }
                            if (response.containsKey("message")) {
                                final String message = "Job could not be submitted to ixtaro, please try again" +
                                        " later or get help from "+
                                        com.ixtaro.common.ASCommon.getWorkspace().getName() +
                                        " admins resolving the issue!" +
                                        ASCommon.getEventResponseMessage(response, false);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Test response - show job JSON data
                                        if (ASUtil.jsonGetBool(response, "test")) {
                                            new ASShowTextDialog(
                                                    "Job JSON test data", 
                                                new ASTextGenerator() {
                                                @Override
                                                public String getText() {
                                                    JSONObject job_data = ASUtil.jsonGetJSON(response, "data"); 
                                                    return ASUtil
                                                        .prettyPrintJSON(job_data.toJSONString());
                                                }
                                            }, false);
                                            return;                            
                                        }
                                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), 
                                            message,  
                                            submit_title,
                                            2,
                                            true);
                                        if (!com.ixtaro.common.ASCommon.standardRole()) {
                                            l_notification.showNotification(20, 
                                                message.replace("\n", " "));
                                        }
                                    }
                                });
                                break;
                            }
                            success = true;
                            // Fast track monitor
                            ASWindow.getMonitor().fasttrackAppSummary();
                            if (getMode()!=7) {
                                ASWindow.getNotificationPanel()
                                        .showNotification(10, ASUtil
                                                .UCFC(submit_title) + "ed "+ 
                                                ((tasks.size()>1) ? " package" : "")
                                                + " '"+code+"'("+ASUtil.strFileSize(size)+")..."
                                                );
                                // Save recipient?
                                if (store_receiver && destination_party instanceof ASPartyUser) {
                                    com.ixtaro.common.ASCommon.getWorkspace().setSetting("recent-recipient", 
                                            ((ASPartyUser)destination_party).code);
                                }
                                
                            } else { 
                                ASWindow.getNotificationPanel()
                                    .showNotification(10, 
                                        "Successfully submitted " + getEngineName() + " render job...");
                            }
                        }
                        // Manage app state
                        if (success) {
                            if (getMode()!=7) {
                                // Leave import mode
                                if (null!=b_remove_imported) {                              
                                    if (null!=cb_clear_imported_on_submit 
                                            && cb_clear_imported_on_submit.isSelected()) {
                                        b_leave_import_mode.doClick();
                                    }
                                }
                                
                                if (ASWindow.getWindow().p_monitor.isMinimized()) {
                                    ASWindow.getWindow().p_monitor.b_myjobs.doClick();
                                }
                                // Save settings
                                com.ixtaro.common.ASCommon.getWorkspace().setSetting("recent-destination-mode", 
                                    (rb_mirror_paths.isSelected() ? "mirror" : "browse"));
                                if (!sp_browser.isEnabled()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            b_settings.doClick();
                                        }
                                    });
                                }
                            } else {
                                // Clear compute files when submit is OK
                                b_remove_compute_files.doClick();
                                // Open settings if the compute pane is disabled
                                if (!sp_compute.isEnabled()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            b_settings.doClick();
                                        }
                                    });
                                }
                            }

                            jep.aw_code.setValue("");
                            if (ASWindow.getMonitor().isMinimized()) {
                                int mode = 0;
                                if (!com.ixtaro.common.ASCommon.standardRole()) {
                                    if (getMode()!=7) {
                                        mode = 1;
                                    } else {
                                        mode = 3;
                                    }
                                }
                                ASWindow.getMonitor().setMode(mode, false);
                            }
                        }
                    } catch (Exception e) {
                        com.ixtaro.common.ASCommon.warning(e);
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(),
                                "An internal error occurred when" +
                                " submitting job! Details: " + e.getMessage(),  
                            submit_title,
                            2);
                    } finally {
                        b_submit_lower.setExecuting(false);
                        updateViewPanel();
                    }
                }
            }, true);
            restore_buttons = false;
        } catch (Exception ex) {
            com.ixtaro.common.ASCommon.warning(ex);
        } finally {if (restore_buttons) {
                b_submit.setExecuting(false);
                b_submit_lower.setExecuting(false);
            }
        }     
    }
}
