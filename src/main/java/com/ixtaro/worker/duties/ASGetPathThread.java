/*
 * Resolves a user share path for the backend by running an external command with the duty's ident
 * as its only argument, then stores either the resulting path or an error message through the
 * client's store_duty_result REST call. The duty is marked finished in the finally block, so it
 * completes even when the command or the report throws.
 */
package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.worker.duties.common.ASDutyThread;

import org.json.simple.JSONObject;

public class ASGetPathThread extends ASDutyThread
{

  /**
   * These initializers run after the superclass constructor returns, so they read data as it
   * stands once super(client, id, duty_json) has finished.
   */
  String what = ASUtil.jsonGetString(data,"what");
  String ident = ASUtil.jsonGetString(data,"ident");
  public static final String GET_USER_SHARE_EXECUTABLE = "ixtaro_get_user_share_path";

  public ASGetPathThread(ASClient client, String id, JSONObject duty_json)
  {
    super(client, id, duty_json);
  }

  @Override
  public void run_duty()
  {
    ASCommon.debug("GETPATH(" + toString() + "); Running");
    try
    {
      String error_message = null;
      JSONObject result = new JSONObject();
      String executable = null;
      if (what.equals("user_share"))
      {
        executable = GET_USER_SHARE_EXECUTABLE;
        ASCommon.info(
            "Retrieving user share path by running '" + executable + "' on behalf of session: " + session_id + "(" + username + "@" + ip + ")");
      }
      // The returned array carries the process exit code at index 0 and the captured output text
      // at index 1; the casts below depend on that layout.
      Object[] retval = ASUtil.executeCatchOutput(executable, new String[] { ident });
      if ((Integer) (retval[0]) == 0)
      {
        // Carriage returns are stripped so Windows output splits the same way, and only the last
        // line is kept as the path. For example, output "loading\r\n/srv/share/alice\n" gives
        // parts ["loading", "/srv/share/alice"] and path "/srv/share/alice".
        String[] parts = ((String) retval[1]).trim().replace("\r", "").split("\n");
        if (parts.length > 0)
        {
          String path = parts[parts.length - 1];
          ASCommon.info("Got dropoff path prefix: '" + path + "' from system callback.");
          result.put("path", path);
        } else
        {
          error_message = "Empty path returned!";
        }
      } else
      {
        error_message = "Path command failed with exit code " + retval[0] + "!";
      }

      // The stored reply holds the duty id and session id plus exactly one of result or
      // error_message.
      JSONObject d = new JSONObject();
      d.put("id", id);
      d.put("session_id", session_id);
      if (error_message == null)
      {
        d.put("result", result);
      } else
      {
        d.put("error_message", error_message);
      }
      JSONObject response = client.restPUT("/client/store_duty_result", d);
      // A message key in the response marks a failed store, which is only logged and does not
      // change the outcome.
      if (response.containsKey("message"))
      {
        ASCommon.warning(
            "(" + toString() + ") Error on returning get " + what + " path result! Details: " + response.get("message"));
      }
    } finally
    {
      client.dutyFinished(id);
      ASCommon.debug("GETPATH(" + toString() + "); Finished");
      ASCommon.info("Done getting " + what + " path for " + ident + "; session: " + session_id + "(" + username + "@" + ip + ")");
    }
  }

  @Override
  public String toString()
  {
    return "id: " + id + ", " + "session: " + session_id + ", username: " + username + ", ip: " + ip + ", what: " + what + ", ident: " + ident;
  }

}
