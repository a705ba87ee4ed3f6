/*
 * Runs a process's compute engine as a Python subprocess. init works out the item range and the
 * task environment variables, and makes sure a common engine and a process-specific engine script
 * exist locally with a matching checksum, downloading them if not. It then writes the process data
 * to data.json and generates a batch or bash launcher script that runChild executes. parseOutput
 * reads each output line to register the script's PIDs and to forward task and metrics reports to
 * the process, and getProcessPayload builds a __SET__ patch from the live state. The item and
 * ident values set by init feed the log prefixes, genProcessInfo and toString, so init must run
 * before these give full labels.
 */
package com.ixtaro.worker.execution;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASProcess;
import com.ixtaro.common.entity.ASTask;
import com.ixtaro.worker.ASWorker;
import com.ixtaro.worker.execution.common.ASExecution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ASComputeEngine extends ASExecution {

    /**
     * Items to compute, as one number, a "start-end" range of numeric task URIs, or a single
     * non-numeric task URI; set in init and exported to the script as IXTARO_ITEM.
     */
    String item;
    /**
     * Label put in front of every log message and appended to toString; it stays null until init
     * has run.
     */
    String ident;

    public ASComputeEngine(ASClient client, ASProcess process) throws Exception {
        super(client, process);
    }

    @Override
    public String info(String message) {
        return super.info("[" + this.ident + "] " + message);
    }

    @Override
    public String warning(String message) {
        return super.info("[" + this.ident + "]" + message);
    }

    public String warning(Exception e) {
        return super.info("[" + this.ident + "]" + ASUtil.strStackTrace(e));
    }

    public String warning(Throwable t) {
        return super.info("[" + this.ident + "]" + ASUtil.strStackTrace(t));
    }

    @Override
    public boolean usesSubprocess() {
        return true;
    }

    @Override
    public void init() throws Exception {

        JSONObject common_engine = this.process.getCommonEngine();
        JSONObject engine = this.process.getEngine();
        String pythonpath = null;
        String path_engine_script = null;

        this.item = null;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        HashMap<String, String> envs = new HashMap<String, String>();
        // Scans every task URI to find the smallest and largest numeric URI, and merges all task
        // environment variables into one map; a later task overwrites an earlier task's value for
        // the same key.
        for (String uri : this.process.tasks.keySet()) {
            try {
                int n = Integer.parseInt(uri);
                if (n < start) {
                    start = n;
                }
                if (end < n) {
                    end = n;
                }
            } catch (Exception e) {
                // Guess no numerical range, simply using frame
                this.item = uri;
            }
            ASTask task = this.process.tasks.get(uri);
            if (!task.envs.isEmpty()) {
                for (String key : task.envs.keySet()) {
                    envs.put(key, task.envs.get(key));
                }
            }
        }
        // Example: tasks "10", "11" and "12" give start 10 and end 12, so item is "10-12"; a
        // single task "5" gives start == end, so item is "5".
        if (this.item == null) {
            if (start < end)
                this.item = start + "-" + end;
            else
                this.item = start + "";
        }
        // Keeps only the file name of the compute input for the label, e.g. "C:\data\scene.blend"
        // becomes "C:/data/scene.blend" and then "scene.blend"; with no slash, lastIndexOf returns
        // -1 and the whole string is kept.
        String input_name = ASUtil.jsonGetString(this.process.getCompute(), "input");
        if (input_name != null) {
            input_name = input_name.replace("\\", "/");
            input_name = input_name.substring(input_name.lastIndexOf("/") + 1, input_name.length());
        }
        this.ident = this.process.getEngineCode() + ": '" + (input_name != null ? ", input:" + input_name : "")
                + (this.item != null ? ", item:" + this.item : "");
            
        // Pass 0 handles the common engine, whose folder becomes the Python path; pass 1 handles
        // the process engine, whose .py file becomes the script to run.
        for (int engine_nr=0; engine_nr<2; engine_nr++) {
            boolean is_common = engine_nr==0;
            JSONObject the_engine = is_common?common_engine:engine;
            
            boolean do_download_engine = true;
            // Local compute engine validation/downloading
            String path_engine_base = ASCommon.getDataDir();
            // Engine files live under <data dir>/workspace/<workspace>/engine/<engine
            // id>/<version>, so every version gets its own folder.
            path_engine_base += File.separator + "workspace" + File.separator + this.process.workspace
                    + File.separator + "engine" + File.separator + ASUtil.jsonGetString(the_engine, "id");
            String version = ASUtil.jsonGetString(the_engine, "version");
            if (version == null) {
                throw new IxtaroException("(INTERNAL) No '"+ASUtil.jsonGetString(the_engine, "code")+"' engine version provided in backend process data!");
            }
            String checksum = ASUtil.jsonGetString(the_engine, "checksum");
            if (checksum == null) {
                throw new IxtaroException("(INTERNAL) No '"+ASUtil.jsonGetString(the_engine, "code")+"' engine checksum provided in backend process data!");
            }
            // The checksum is compared with the first line of the local hash file, so newlines and
            // surrounding spaces are stripped first.
            checksum = checksum.replace("\n", "").trim();
            String path_version = path_engine_base + File.separator + version;
            File f_version = new File(path_version);
            File f_py = null;
            File f_hash = null;
            // A cached version is reused only when its folder holds exactly one .py file plus a
            // hash file whose first line equals the expected checksum; any other state falls
            // through to a download.
            if (f_version.exists()) {
                File[] files = f_version.listFiles();
                boolean cleanup = false;
                for (File f : files) {
                    if (f.getName().toLowerCase().endsWith(".py")) {
                        if (f_py == null) {
                            f_py = f;
                            continue;
                        } else {
                            this.warning("Multiple python scripts exists @ " + path_version + ", cleaning up and downloading....");
                            cleanup = true;
                            break;
                        }
                    } else if (f.getName().equals("hash")) {
                        f_hash = f;
                    }
                }
                // With more than one script, every file in the version folder is deleted so the
                // fresh download cannot leave two scripts side by side.
                if (cleanup) {
                    for (File file : files) {
                        file.delete();
                    }
                } else if (f_py == null) {
                    this.warning("No python script found in " + path_version + ", downloading....");
                } else if (f_hash == null) {
                    this.warning("No hash found in " + path_version + ", downloading....");
                } else {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(f_hash.getAbsolutePath()));
                        try {
                            // An empty hash file makes readLine return null; the exception this
                            // causes is caught below and triggers a new download.
                            String line = br.readLine().replace("\n", "").trim();
                            if (checksum.equals(line)) {
                                do_download_engine = false;
                                if(is_common)
                                    pythonpath = path_version;
                                this.info("Verified '"+ASUtil.jsonGetString(the_engine, "code")+"' engine (hash: "+checksum+")...");
                            }
                        } finally {
                            br.close();
                        }
                    } catch (Throwable t) {
                        this.warning(t);
                        this.warning("Reading hash " + f_hash.getAbsolutePath() + " was a big fail, downloading....");
                    }
                }
            }
    
            if (do_download_engine) {
                // Asks the backend for the script by engine id; a response holding "message" is an
                // error and stops init, otherwise "filename" and "script" give the file to write.
                JSONObject download_response = client.eventGET("engine/download", new JSONObject(), ASUtil.jsonGetString(the_engine, "id"), null);
                if (download_response.containsKey("message")) {
                    throw new IxtaroException(
                            "Could not download '"+ASUtil.jsonGetString(the_engine, "code")+"' python script! Details: " + (String) download_response.get("message"));
                }
                String filename = ASUtil.jsonGetString(download_response, "filename");
                String _path_engine_script = path_version + File.separator + filename;
                f_py = new File(_path_engine_script);
                File f_parent = new File(f_py.getParent());
                if (!f_parent.exists()) {
                    f_parent.mkdirs();
                }
                PrintWriter writer = new PrintWriter(_path_engine_script, "UTF-8");
                writer.print(ASUtil.jsonGetString(download_response, "script"));
                writer.close();
                // The hash file gets the expected checksum, so the next init finds this version
                // verified and skips the download.
                f_hash = new File(path_version + File.separator + "hash");
                writer = new PrintWriter(f_hash.getAbsolutePath(), "UTF-8");
                writer.print(checksum);
                writer.close();
                this.info("Downloaded and saved engine '"+ASUtil.jsonGetString(the_engine, "code")+"'(" + ASUtil.jsonGetString(the_engine, "id") + ") script "
                        + "to '" + _path_engine_script + "' (hash: " + checksum + ")");
            }
            // For the process engine f_py is either the verified cached script or the one just
            // written; the common engine's script file is not used here, only its folder.
            if(is_common) {
                pythonpath = path_version;
            } else {
                path_engine_script = f_py.getAbsolutePath();
            }
        }
        
        // Gathers the compute input and output paths plus each dependency path, and passes every
        // one to conditionalAddPathPrefix; "dependencies" must hold a list of strings.
        if (this.process.getCompute() != null) {
            ArrayList<String> paths = new ArrayList<String>();
            String[] keys = { "input", "output", "dependencies" };
            for (String key : keys) {
                if (this.process.getCompute().containsKey(key)) {
                    if (key.equals("dependencies"))
                        paths.addAll((ArrayList<String>) this.process.getCompute().get(key));
                    else
                        paths.add(ASUtil.jsonGetString(this.process.getCompute(), key));
                }
            }
            for (String path : paths) {
                this.conditionalAddPathPrefix(path);
            }
        }

        // path_data and path_script are used only after this call, so the data file and launcher
        // script are written after it.
        this.setupExecutionFolder();

        // Write process data file
        JSONObject enginedata = new JSONObject();
        enginedata.put("process", this.process.getProcess());
        enginedata.put("job", this.process.getJob());
        enginedata.put("engine", this.process.getEngine());
        enginedata.put("client", this.process.getClientData());
        // The workspace site reported by the client takes precedence; the process's own site is
        // used only when the client has none.
        enginedata.put("site", client.getWorkspace().getSite(true) != null ? client.getWorkspace().getSite(true) : this.process.getSite());
        enginedata.put("compute", this.process.getCompute());
        enginedata.put("shares", this.process.getShares());
        enginedata.put("metadata", this.process.getMetadata());
        // The launcher passes this file's path to the engine script as its last argument.
        String path_engine_data = path_data + File.separator + "data.json";
        PrintWriter writer = new PrintWriter(path_engine_data, "UTF-8");
        writer.println(ASUtil.serializeJSON(enginedata).toJSONString());
        writer.close();

        // Builds the launcher: OS-specific header, optional PATH prefix, Python path, item, lane,
        // task environment variables, then the engine command and an exit that hands back its exit
        // code.
        this.script_contents = "";
        // Any PATH prefixes?
        String ixtaro_python_location = System.getenv("IXTARO_PYTHON_LOCATION");
        if (ASUtil.getOS().equals("windows")) {
            this.script_contents += "@ECHO OFF\n";
            if (ixtaro_python_location != null) {
                if (System.getenv("PATH") != null) {
                    this.script_contents += "set PATH=" + ixtaro_python_location + ";%PATH%\n";
                } else {
                    this.script_contents += "set PATH=" + ixtaro_python_location + "\n";
                }
            }
            // On Windows the common engine folder is passed in IXTARO_COMPUTE_COMMON_PATH rather
            // than through PYTHONPATH.
            this.script_contents += "set IXTARO_COMPUTE_COMMON_PATH=" + pythonpath + "\n";
            if (this.item != null) {
                this.script_contents += "set IXTARO_ITEM=" + this.item + "\n";
            }
            this.script_contents += "set IXTARO_LANE=" + ASUtil.jsonGetString(this.process.getClientData(), "lane") + "\n";
        } else {
            this.script_contents += "#!/bin/bash\n";
            if (ixtaro_python_location != null) {
                if (System.getenv("PATH") != null) {
                    this.script_contents += "export PATH=" + ixtaro_python_location + ":$PATH\n";
                } else {
                    this.script_contents += "export PATH=" + ixtaro_python_location + "\n";
                }
            }
            // On Unix the common engine folder is prepended to any existing PYTHONPATH, so the
            // engine script can import modules from it.
            if (System.getenv("PYTHONPATH") != null) {
                this.script_contents += "export PYTHONPATH=\"" + pythonpath + "\":$PYTHONPATH\n";
            } else {
                this.script_contents += "export PYTHONPATH=\"" + pythonpath + "\"\n";
            }
            if (this.item != null) {
                this.script_contents += "export IXTARO_ITEM=" + this.item + "\n";
            }
            this.script_contents += "export IXTARO_LANE=" + ASUtil.jsonGetString(this.process.getClientData(), "lane") + "\n";
        }
        // Task variables are written after the built-in ones, so a task variable with the same
        // name, such as IXTARO_LANE, replaces it in the script.
        if (!envs.isEmpty()) {
            for (String key : envs.keySet()) {
                this.script_contents += (ASUtil.getOS().equals("windows") ? "set " : "export ") + key + "=" + envs.get(key) + "\n";
            }
        }
        // Pass dev mode on to the engine script
        String cmdline = "\"" + ASUtil.getPythonExecutable() + "\" \"" + path_engine_script + "\"" + (ASCommon.isDEV() ? " --dev" : "") + " \""
                + path_engine_data + "\"";
        // Example Unix command: "python" "/…/engine.py" --dev "/…/data.json"; the --dev flag is
        // present only in dev mode.
        this.script_contents += cmdline + "\n";
        // Ending with the Python exit code makes the launcher's own exit status the engine's exit
        // status.
        if (ASUtil.getOS().equals("windows")) {
            this.script_contents += "exit /b %errorlevel%\n";
        } else {
            this.script_contents += "exit $?\n";
        }
        try {
            PrintWriter writer2 = new PrintWriter(path_script, "UTF-8");
            writer2.println(this.script_contents);
            writer2.close();
        } catch (IOException e) {
            this.warning(e);
            throw new IxtaroException("Could not write file process script! Details: " + e.toString());
        }
        // A bash script needs the executable bit before it can run; a failure here is only logged,
        // not fatal.
        if (!ASUtil.getOS().equals("windows")) {
            // Set process bash script to executable @ *NIX systems...
            File file_script = new File(path_script);
            if (!file_script.setExecutable(true)) {
                this.warning("Could not set '" + path_script + "' as executable @ *NIX!");
            } else {
                this.info("Successfully set '" + path_script + "' as executable @ *NIX.");
            }
        }
        this.info("++++ Initiatied new " + ASUtil.jsonGetString(this.process.getEngine(), "code") + " process " + this.toString() + "(iteration: "
                + this.path_data_prefix + ")");
    }

    @Override
    public int getTries() {
        // The compute script gets a single attempt, and prepareRetry below does nothing.
        return 1;
    }

    @Override
    public void runChild() {
        runScript();
    }

    @Override
    public void prepareRetry() {
        // NA
    }

    @Override
    public String genProcessInfo(String what) {
        // Only the "startup" section has content; any other section name yields an empty string.
        if (what.equals("startup")) {
            return "Engine: " + this.process.getEngineCode() + ", items/frames: " + (this.item != null ? this.item : "-no range-") + "\n";
        }
        return "";
    }

    @Override
    public void parseOutput(boolean is_error, String line) {
        // Lines beginning with "!" update the recent console output without the marker; they still
        // go through the checks below.
        if (line.startsWith("!")) {
            // Recent message output, used in GUI/front...
            updateRecentConsoleOutput(line.substring(1));
        }

        // Main PID line: longer than 10 characters, containing "ixtaro pid" in any case but not
        // "additional ixtaro pid"; the PID is read between the last "(" and the last ")", e.g.
        // "Ixtaro PID (4321)" gives 4321.
        if (10 < line.length() && -1 < line.toLowerCase().indexOf("ixtaro pid") && -1 == line.toLowerCase().indexOf("additional ixtaro pid")) {
            // PID
            try {
                // Compute engine script in early initialisation stage...
                int _pid = Integer.parseInt(line.substring(line.lastIndexOf("(") + 1, line.lastIndexOf(")")));
                this.pid = _pid;
                this.info("Registed process PID: " + this.pid);
                // Receiving the PID is what marks the process as running and starts the runtime
                // clock; the status changes only if the process accepts the running report.
                if (this.process.running(new JSONObject(), line)) {
                    this.process.status = "running";
                }
                this.is_running = true;
                this.millis_start = System.currentTimeMillis();
                this.gracefully_finished = true;
            } catch (final Throwable t) {
                this.warning(t);
                final String error_message = "Could not parse PID output(" + line + ") from script! Details: " + t.toString();
                this.warning(error_message);
                // A PID that cannot be parsed aborts the process through ASWorker.runLater, so the
                // abort happens after this output callback returns.
                ASWorker.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ASComputeEngine.this.abort(true, error_message);
                    }
                });
            }
        }
        // Lines naming an additional PID add it to additional_pids (if that list exists) and skip
        // the debug and JSON handling below; every other line, the main PID line included, goes on
        // to the else branch.
        if (10 < line.length() && -1 < line.toLowerCase().indexOf("additional ixtaro pid")) {
            // PID
            try {
                // Compute engine script in early initialisation stage...
                int _pid = Integer.parseInt(line.substring(line.lastIndexOf("(") + 1, line.lastIndexOf(")")));
                this.info("Registed additional PID to terminate on exit: " + _pid);
                if (this.additional_pids != null) {
                    this.additional_pids.add(_pid);
                }
            } catch (final Throwable t) {
                final String error_message = "Could not parse PID output(" + line + ") from script! Details: " + t.toString();
                this.warning(error_message);
                ASWorker.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ASComputeEngine.this.abort(true, error_message);
                    }
                });
            }
        }else {
            if (is_error) {
                ASCommon.debug("STDERR: " + line);
            } else {
                ASCommon.debug(line);
                // Parse compute commands
                JSONObject data = null;
                // Only stdout lines that start with "{" and end with "}" after trimming are parsed
                // as engine reports; a parse failure is logged to the process log and the line is
                // ignored.
                if(line.startsWith("{") && line.trim().endsWith("}")) {
                    try {
                        JSONParser parser = new JSONParser();
                        data = (JSONObject)parser.parse(line);
                    }catch (Exception e) {
                        this.warning(this.process.appendLog("Could not parse compute data stream: '"+line+"' Details: "+e.toString(), true));
                    }
                }
                // The first matching key decides the report type, checked in the order shown, e.g.
                // {"taskprogress":1,"uri":"12","progress":0.5} reports 50 percent for task 12; a
                // status report reads its value from "status", not from "taskstatus".
                if(data!=null) {
                    if(data.containsKey("taskstatus")) {
                        this.process.taskStatusReported(ASUtil.jsonGetString(data, "uri"), ASUtil.jsonGetString(data, "status"));
                    } else if(data.containsKey("taskdescription")) {
                        this.process.taskDescriptionReported(ASUtil.jsonGetString(data, "uri"), ASUtil.jsonGetString(data, "taskdescription"));
                    } else if(data.containsKey("taskchecksum")) {
                        this.process.taskChecksumReported(ASUtil.jsonGetString(data, "uri"), ASUtil.jsonGetString(data, "algorithm"), ASUtil.jsonGetString(data, "result"));
                    } else if(data.containsKey("taskprogress")) {
                        this.process.taskProgressReported(ASUtil.jsonGetString(data, "uri"), ASUtil.jsonGetDouble(data, "progress"));
                    } else if(data.containsKey("taskpreview")) {
                        this.process.taskPreviewReported(ASUtil.jsonGetString(data, "uri"), ASUtil.jsonGetString(data, "path"), ASUtil.jsonGetString(data, "subitem"), ASUtil.jsonGetLong(data, "size"), ASUtil.jsonGetString(data, "description"));
                    } else if(data.containsKey("computemetrics")) {
                        this.process.jobMetricsUpdate(ASUtil.jsonGetString(data, "key"), data.get("value"));
                    }
                }
            }
        }
    }

    @Override
    protected JSONObject getProcessPayload() {
        JSONObject engine = this.process.getEngine();
        // Hosting engines send no payload at all, whatever their state.
        if (engine != null && ASUtil.jsonGetString(engine, "type") != null && ASUtil.jsonGetString(engine, "type").equals("hosting")) {
            // No payload for hosting engines
            return null;
        }

        // Wrap patch event data in a __SET__ dict.
        JSONObject evt_data = null;
        // Data is sent only while the engine is running and there is something to report;
        // otherwise null is returned.
        if (this.is_running) {
            HashMap<String, Object> entries = new HashMap<String, Object>();
            if (this.client.getMetrics() != null) {
                // Include load and mem usage
                entries.put("load", this.client.getMetrics().load);
                entries.put("mem_usage", this.client.getMetrics().mem_usage);
            }
            if (this.process.data.containsKey("console_output")) {
                entries.put("console_output", ASUtil.jsonGetString(this.process.data, "console_output"));
            }
            // Task current and progress are sent only as a pair, never one without the other.
            if (this.process.data.containsKey("task_current") && this.process.data.containsKey("task_progress")) {
                entries.put("task_current", ASUtil.jsonGetString(this.process.data, "task_current"));
                entries.put("task_progress", ASUtil.jsonGetDouble(this.process.data, "task_progress"));
            }
            // Example result: {"data":{"__SET__":{"load":…,"mem_usage":…,"console_output":"…"}}},
            // with one __SET__ entry per collected value.
            if (!entries.isEmpty()) {
                evt_data = new JSONObject();
                evt_data.put("data", new JSONObject());
                ((JSONObject) evt_data.get("data")).put("__SET__", new JSONObject());
                for (String what : entries.keySet()) {
                    ((JSONObject) ((JSONObject) evt_data.get("data")).get("__SET__")).put(what, entries.get(what));
                }
            }
        }
        return evt_data;
    }

    @Override
    public void onLogResponse(JSONObject result) {
        // NA
    }

    @Override
    public JSONObject getAdditionalFailureData() {
        // Nothing additional
        return null;
    }

    @Override
    public void cleanup(int exitcode) {
        // NA
    }

    @Override
    public boolean abortOnShutdown() {
        // A worker shutdown aborts a running compute process rather than letting it finish.
        return true;
    }

    @Override
    public String toString() {
        // Includes ident, so before init the label ends in "null".
        return super.toString() + "| Compute process " + process.code + "(" + this.process.id + "): " + ident;
    }

    @Override
    public String toStringHR() {
        return this.toString();
    }
}
