/*
 * Runs a publish or pre-publish duty through an external executable and reports the outcome back
 * to the client. The duty's data JSON is written to a temporary data file, and the executable is
 * run with the data file path and a result file path. If it exits with code 0, the JSON object it
 * wrote to the result file is read back. The exit code, the captured output and any error message
 * are then wrapped with the duty and session ids and sent by PUT to /client/store_duty_result. The
 * outer finally block calls client.dutyFinished(id) whether or not the earlier steps threw.
 */
package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.worker.duties.common.ASDutyThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ASPublishThread extends ASDutyThread {

    public static final String PRE_PUBLISH_PATH_EXECUTABLE ="/library/_PIPELINE3/examplepipe/bin/ixtaro_pre_publish";
    public static final String PUBLISH_PATH_EXECUTABLE = "/library/_PIPELINE3/examplepipe/bin/ixtaro_publish";
    /**
     * Read from the duty data's "pre" key. It picks the executable, adds the "pre" prefix to the
     * temp file names and changes the log and error wording.
     */
    boolean pre = false;

    public ASPublishThread(ASClient client, String id, JSONObject duty_json) {
        super(client, id, duty_json);
        pre = ASUtil.jsonGetBool(data, "pre");
    }

    public void run_duty() {
        ASCommon.debug((pre ? "PRE-" : "") + "PUBLISH(" + this.toString()
                + "); Running");
        // These defaults are what gets reported when the executable never ran, for example when an
        // exception is thrown before executeCatchOutput returns.
        int exitcode = -1;
        String output = "?";
        String error_message = null;
        JSONObject result = new JSONObject();
        String path_data = null;
        try {
            try {
                // The duty id is part of the file name, so duties with different ids use different
                // files. For example, id "42" with pre set gives "prepublish-data-42.json" in the
                // temp dir.
                path_data = ASCommon.getTempDir()+ File.separator+ (pre?"pre":"")+ "publish-data-" + id + ".json";
                String path_result = ASCommon.getTempDir()+ File.separator+ (pre?"pre":"")+ "publish-result-" + id + ".json";
                // Create the data JSON config file
                ASCommon.info((pre?"Pre-p":"P")+"ublishing " + path_data + " on behalf of session: " + session_id + "("
                        + username + "@" + ip + "), writing results back to: "
                        + path_result);

                PrintWriter pw = null;
                try {
                    File f = new File(path_data);
                    // A leftover file from an earlier run with the same id is removed first. The
                    // return value of delete is not checked.
                    if (f.exists()) {
                        ASCommon.info("Attempting delete of existing publish "
                                + "data file: " + path_data);
                        f.delete();
                    }
                    pw = new PrintWriter(new FileOutputStream(f));
                    pw.println(data.toString());
                } catch (IOException e) {
                    ASCommon.warning(e);
                } finally {
                    if (pw != null) {
                        pw.close();
                    }
                }
                File f = new File(path_result);
                // The result file must not exist beforehand, because its presence after the run is
                // what counts as the executable having answered. A stale file would be read as
                // this run's result.
                if (f.exists()) {
                    ASCommon.info("Attempting delete of existing publish "
                            + "result file: " + path_result);
                    f.delete();
                }

                Object[] retval = ASUtil
                        .executeCatchOutput(pre?PRE_PUBLISH_PATH_EXECUTABLE:PUBLISH_PATH_EXECUTABLE, new String[] { path_data,
                                path_result });
                // Slot 0 of executeCatchOutput's array is cast to the Integer exit code, and slot
                // 1 to the captured output String.
                exitcode = (Integer) retval[0];
                output = (String) retval[1];
                if (exitcode == 0) {
                    if (output != null && output.length() > 0) {
                        ASCommon.info("Publish stdout+stderr (last 4096"
                                + " chars): '"
                                + (4096 < output.length() ? ".."
                                        + output.substring(output.length()
                                                - 4096) : output) + "'");
                    }
                    File f_result = new File(path_result);
                    if (!f_result.exists()) {
                        // Exit code 0 without a result file is still reported as a failure.
                        // error_message takes the value returned by ASCommon.info.
                        error_message = ASCommon.info((pre?"Pre-p":"P")+"ublish failed to "
                                + "return result!");
                    } else {
                        try {
                            BufferedReader br = new BufferedReader(
                                    new FileReader(path_result));
                            try {
                                StringBuilder sb = new StringBuilder();
                                String line = br.readLine();
                                while (line != null) {
                                    // Lines are joined with "\n" before parsing. A parse error or
                                    // a non-object top level ends in the catch below, and result
                                    // stays the empty object.
                                    sb.append(line);
                                    sb.append("\n");
                                    line = br.readLine();
                                }
                                JSONParser p = new JSONParser();
                                result = (JSONObject) p.parse(sb.toString());
                            } finally {
                                br.close();
                            }
                        } catch (Exception e) {
                            ASCommon.warning(e);
                            error_message = (pre?"Pre-p":"P")+"ublish returned corrupt result!";
                        }
                    }
                } else {
                    error_message = "Publish returned an unsuccessful "
                            + "exitcode (" + exitcode + "), please check output"
                            + " for details. " + "(last 4096 chars: '"
                            + (4096 < output.length() ? ".."
                                    + output.substring(output.length() - 4096)
                                    : output) + "')";
                    ASCommon.warning(error_message);
                }
            } catch (Exception e) {
                ASCommon.warning(e);
                // Any other failure becomes the error message, but the report below is still built
                // and sent.
                error_message = e.toString();
            }
            // These keys are written into either the parsed result or the empty object, replacing
            // any same-named keys the executable returned.
            result.put("exitcode", exitcode);
            result.put("output", output);
            JSONObject d = new JSONObject();
            d.put("id", id);
            d.put("session_id", session_id);
            d.put("pre", pre);
            d.put("result", result);
            // The error_message key is only present when something failed.
            if (error_message!=null) {
                d.put("error_message", error_message);
            }
            JSONObject response = client.restPUT(
                    "/client/store_duty_result", d);
            // A "message" key in the response is treated as an error from the server, and it is
            // only logged.
            if (response.containsKey("message")) {
                ASCommon.warning("(" + this.toString() + ") Error on returning"
                        + " publish result! Details: " + response.get("message"));
            }
        } finally {
            // Placed in finally so the client is told the duty ended even if restPUT throws.
            client.dutyFinished(id);

            ASCommon.debug((pre ? "Pre-" : "p") + "ublish(" + this.toString()
                    + "); Finished");
            ASCommon.info("Done " + (pre ? "Pre-" : "p") + "ublish: '" + path_data + "', session: "
                    + session_id + "(" + username + "@" + ip + ")");
        }
    }

    @Override
    public String toString() {
        // Includes the whole data object, so log lines using this can be long.
        return "id: " + id + ", session: " + session_id + ", username: "
                + username + ", ip: " + ip + ", data: " + data;
    }
}
