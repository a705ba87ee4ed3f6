/*
 * Measures the disk size of the data a job will transfer and reports it to the backend, setting
 * the job pending on success or failed on abort. run_duty first turns the job's transfer_include
 * and transfer_exclude settings into arrays of plain path strings or compiled patterns. It then
 * either resolves each task's path through the job's shares and workspace overrides and sizes it,
 * or, for jobs without tasks, sizes the listed files directly. A failure in one task is recorded
 * as a failed task state and a log record. The whole job aborts only when no task could be sized,
 * a report fails, or an exception occurs. Every measured path is prefixed with the hosting
 * workspace directory and must stay inside it.
 */
package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASSequenceMatcher;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.worker.duties.common.ASDutyThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ASInitJobThread extends ASDutyThread
{

  public ASInitJobThread(ASClient client, String id, JSONObject duty_json)
  {
    super(client, id, duty_json);
  }

  /**
   * With no hosting workspace directory configured, every path is accepted. Otherwise both paths
   * are canonicalized, which resolves ".." segments and links, and the path must equal the base or
   * start with the base plus a separator. The added separator stops "/ws2/x" from matching base
   * "/ws". An IOException during canonicalization rejects the path.
   */
  private static boolean isInsideHostingWorkspace(String path)
  {
    String base = ASCommon.getHostingWorkspaceDir();
    if (base == null || base.length() == 0)
    {
      return true;
    }
    try
    {
      String canonical_base = new File(base).getCanonicalPath();
      String canonical_path = new File(path).getCanonicalPath();
      String prefix = canonical_base.endsWith(File.separator) ? canonical_base : canonical_base + File.separator;
      return canonical_path.equals(canonical_base) || canonical_path.startsWith(prefix);
    } catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Builds a listing of shares for warning messages. Each share appears as code(id), followed by a
   * comma. For volume shares, its non-empty paths follow after a colon as ident=path|. For
   * example, volume "proj" with id 7 and one path linux=/mnt/p gives "proj(7): linux=/mnt/p|,". A
   * null list gives "null" and an empty list gives "".
   */
  private String strShares(ArrayList<ASShare> shares)
  {
    if (shares == null)
    {
      return "null";
    }
    if (shares.size() == 0)
    {
      return "";
    }
    String result = "";
    for (ASShare share : shares)
    {
      result += share.code + "(" + share.id + ")";
      if (share.type.equalsIgnoreCase(ASShare.TYPE_VOLUME))
      {
        boolean first = true;
        Iterator<String> iterator_paths = share.paths.keySet().iterator();
        while (iterator_paths.hasNext())
        {
          String path_ident = iterator_paths.next();
          String path = share.paths.get(path_ident);
          if (path.length() > 0)
          {
            if (first)
            {
              result += ": ";
              first = false;
            }
            result += path_ident + "=" + path + "|";
          }
        }
      }
      result += ",";
    }
    return result;
  }

  @Override
  public void run_duty()
  {
    ASCommon.debug("IJ(" + toString() + "); Running");

    // job_json and job_id live outside the try so the finally block can log them; job_id stays "?"
    // if reading the id fails.
    JSONObject job_json = new JSONObject();
    String job_id = "?";
    // Provide this message if any errors show up, operation will abort and
    // report to front-end
    String abort_message = null;
    try
    {
      // Running byte total across all sized tasks or files; it is sent as the job size.
      long size = 0L;
      job_id = ASUtil.jsonGetString(data, "id");
      // Either flag makes missing files count as zero bytes instead of failing the task.
      boolean zero_missing_files = ASUtil.jsonGetBool(data, "zero_missing_files") || ASUtil.jsonGetBool(data, "allow_missing_files");
      // The labelled block lets the task branch jump past the file-list branch while still
      // reaching the abort handling below. The inner catch turns any exception into an abort
      // message.
      check_size_abort: {
        try
        {
          // The duty payload itself is the job description.
          JSONObject duty_json = data;
          job_json = duty_json;
          ASCommon.info("Calculating size for job " + job_id + "...");
          ASCommon.info("   Calculating job '" + (String) job_json.get("code") + "'(" + job_id + ") size...");
          ArrayList<ASShare> shares = new ArrayList<ASShare>();
          if (job_json.containsKey("shares"))
          {
            ArrayList<JSONObject> duty_shares = (ArrayList<JSONObject>) job_json.get("shares");
            for (int idx = 0; idx < duty_shares.size(); idx++)
            {
              shares.add(new ASShare(duty_shares.get(idx)));
            }
          }
          Object[] include = null;
          Object[] exclude = null;
          JSONObject settings = ASUtil.jsonGetJSON(job_json, "settings");
          if (settings != null)
          {
            String transfer_include = ASUtil.jsonGetString(settings, "transfer_include");
            if (transfer_include != null && transfer_include.length() > 0)
            {
              // Entries are comma separated. A backslash-escaped comma is swapped for a
              // placeholder before splitting and restored afterwards, so it can appear inside an
              // entry: "a\,b,c" gives the entries "a,b" and "c".
              String[] parts = transfer_include.replace("\\,", "${AS_COMMA_ESCAPED}").split(",");
              include = new Object[parts.length];
              for (int idx = 0; idx < parts.length; idx++)
              {
                String part = parts[idx].replace("${AS_COMMA_ESCAPED}", ",");
                if (part.startsWith("re('"))
                {
                  String[] reparts = part.split("'");
                  if (reparts.length == 5)
                  {
                    int flags = 0;
                    if (-1 < (reparts[3]).indexOf("I"))
                    {
                      flags |= Pattern.CASE_INSENSITIVE;
                    }
                    include[idx] = Pattern.compile(reparts[1], flags);
                  } else if (reparts.length == 3)
                  {
                    include[idx] = Pattern.compile(reparts[1]);
                  }
                } else
                {
                  // Plain entries have both slash forms rewritten to the platform separator so
                  // they compare against local paths.
                  if (-1 < part.indexOf("/") && File.separator != "/")
                  {
                    part = part.replace("/", File.separator);
                  }
                  if (-1 < part.indexOf("\\") && File.separator != "\\")
                  {
                    part = part.replace("\\", File.separator);
                  }
                  include[idx] = part;
                }
              }
            }
            String transfer_exclude = ASUtil.jsonGetString(settings, "transfer_exclude");
            // Exclude entries are parsed exactly like include entries.
            if (transfer_exclude.length() > 0)
            {
              String[] parts = transfer_exclude.replace("\\,", "${AS_COMMA_ESCAPED}").split(",");
              exclude = new Object[parts.length];
              for (int idx = 0; idx < parts.length; idx++)
              {
                String part = parts[idx].replace("${AS_COMMA_ESCAPED}", ",");
                if (part.startsWith("re('"))
                {
                  String[] reparts = part.split("'");
                  if (reparts.length == 5)
                  {
                    int flags = 0;
                    if (-1 < (reparts[3]).indexOf("I"))
                    {
                      flags |= Pattern.CASE_INSENSITIVE;
                    }
                    exclude[idx] = Pattern.compile(reparts[1], flags);
                  } else if (reparts.length == 3)
                  {
                    exclude[idx] = Pattern.compile(reparts[1]);
                  }
                } else
                {
                  if (-1 < part.indexOf("/") && File.separator != "/")
                  {
                    part = part.replace("/", File.separator);
                  }
                  if (-1 < part.indexOf("\\") && File.separator != "\\")
                  {
                    part = part.replace("\\", File.separator);
                  }
                  exclude[idx] = part;
                }
              }
            }
          }
          if (job_json.containsKey("tasks"))
          {
            // Run each task
            boolean found_task = false;
            // The initial text is the abort reason when the tasks object is empty. Each iteration
            // resets it to an empty string, and the string staying empty means the current task is
            // still fine.
            String warning_message = "No task(s) provided";
            // One payload maps task URIs to sizes for measured tasks. The other holds failed task
            // states and their log records.
            JSONObject set_tasks_size_evt_data = new JSONObject();
            JSONObject set_tasks_states_evt_data = new JSONObject();
            set_tasks_states_evt_data.put("tasks", new JSONObject());
            set_tasks_states_evt_data.put("logrecords", new ArrayList<JSONObject>());
            Iterator<String> iterator_tasks = ((JSONObject) job_json.get("tasks")).keySet().iterator();
            while (iterator_tasks.hasNext())
            {
              warning_message = "";
              long size_task = 0L;
              // f stays null when a task fails before any file is opened; the directory flag below
              // checks for this.
              File f = null;
              String task_uri = iterator_tasks.next();
              JSONObject task_data = (JSONObject) ((JSONObject) job_json.get("tasks")).get(task_uri);
              String result = null;
              String raw_path = (String) task_data.get("path");
              String source_volume_ident = (String) task_data.get("v");
              String source_share_ident = (String) task_data.get("s");
              String source_share_rel_path = (String) task_data.get("s_path");
              // An empty path with a volume means the whole volume root, or its relative share
              // path, is measured. With no volume, the task cannot be resolved.
              if (raw_path == null || raw_path.length() == 0)
              {
                if (source_volume_ident != null && source_volume_ident.length() != 0)
                {
                  ASCommon.warning("(Size calculation for " + job_id + ") Zero length path, entire share will be measured!");
                  raw_path = "";
                } else
                {
                  warning_message = "Zero length path, and no share given!";
                }
              }
              boolean is_sequence = false;
              if (warning_message.length() == 0)
              {
                // Empty or relative paths are joined onto the named volume's path for this OS.
                // Absolute paths are instead matched against any volume's known path prefixes and
                // rebased onto that volume's path for this OS.
                boolean is_empty_or_relative_path = raw_path.length() == 0 || (raw_path.charAt(0) != '/' && raw_path.charAt(0) != '\\');
                String path_to = null;
                String path_from = null;
                if (source_volume_ident != null && source_volume_ident.length() > 0)
                {
                  ASShare source_volume = null;
                  for (ASShare share : shares)
                  {
                    if (share.id.equalsIgnoreCase(source_volume_ident) || (share.code != null && share.code.equalsIgnoreCase(source_volume_ident)))
                    {
                      source_volume = share;
                      break;
                    }
                  }
                  if (source_volume != null)
                  {
                    // A workspace override for the matched volume takes precedence over the
                    // share's own paths, and source_share_rel_path is appended to it.
                    path_to = client.getWorkspace().getSharePathOverride(source_volume, client);
                    if (path_to != null && source_share_rel_path != null)
                    {
                      path_to = ASUtil.prettyJoinPaths(path_to, source_share_rel_path);
                    }
                  }
                  if (path_to == null)
                  {
                    // Only reached without an override. The scan stops at the first volume share
                    // that yields a target for the current kind of path.
                    path_search: for (int idx = 0; idx < shares.size(); idx++)
                    {
                      ASShare share = shares.get(idx);

                      if (!share.type.equalsIgnoreCase(ASShare.TYPE_VOLUME))
                      {
                        // Only volumes
                        continue;
                      }
                      String path_to_candidate = null;
                      Iterator<String> iterator_paths = share.paths.keySet().iterator();
                      while (iterator_paths.hasNext())
                      {
                        String path_ident = iterator_paths.next();
                        String path = share.paths.get(path_ident);
                        if (is_empty_or_relative_path)
                        {
                          // The share must be the named volume by id or code, and the path ident
                          // must equal the current OS.
                          if ((share.id.equalsIgnoreCase(source_volume_ident) || (share.code != null && share.code.equalsIgnoreCase(source_volume_ident)))
                              && path_ident.equalsIgnoreCase(ASUtil.getOS()))
                          {
                            // Matching both name and OS!
                            path_to = path;
                            if (source_share_rel_path != null)
                            {
                              path_to = ASUtil.prettyJoinPaths(path_to, source_share_rel_path);
                            }
                          }
                        } else
                        {
                          // The comparison ignores case and uses normalized forms of both paths.
                          if (ASUtil.normalizePath(raw_path).toLowerCase().startsWith(ASUtil.normalizePath(path).toLowerCase()))
                          {
                            path_from = path;
                          }
                        }
                        // Save this as fallback (primary server OS match)
                        if (path_ident.toLowerCase().equals(ASUtil.getOS().toLowerCase()))
                        {
                          // This is the share's path for the current OS, kept as the rebase target
                          // when an absolute path matches one of the share's other prefixes.
                          path_to_candidate = path;
                        }
                      }
                      if (is_empty_or_relative_path && path_to != null)
                      {
                        break path_search;
                      } else if (!is_empty_or_relative_path && path_from != null)
                      {
                        path_to = path_to_candidate;
                        break path_search;
                      }
                    }
                  }

                  if (path_to != null)
                  {
                    if (path_from != null)
                    {
                      // The matched prefix is cut off and the remainder is joined onto the target.
                      // For example, raw_path "/Volumes/proj/shot/a.exr" with path_from
                      // "/Volumes/proj" (13 characters) and path_to "/mnt/proj" joins
                      // "/shot/a.exr" onto "/mnt/proj".
                      result = raw_path.length() > 0 ? ASUtil.prettyJoinPaths(path_to, raw_path.substring(path_from.length())) : path_to;
                    } else
                    {
                      result = raw_path.length() > 0 ? ASUtil.prettyJoinPaths(path_to, raw_path) : path_to;
                    }
                  } else if (source_share_ident == null)
                  {
                    // A missing volume translation only becomes a warning when no share ident
                    // offers a second route below.
                    warning_message = "Calculate size of '" + raw_path + "'; Cannot find path conversion for volume '" + source_volume_ident
                        + "'(known shares: " + strShares(shares) + ", platform/os: " + ASUtil.getOS() + ") ";
                  }
                }
                if (result == null && source_share_ident != null)
                {
                  // Fallback by share ident: the override for that share is used as the base, and
                  // raw_path is joined onto it.
                  result = client.getWorkspace().getSharePathOverride(null, null, source_share_ident, null, client);
                  if (result != null)
                  {
                    result = ASUtil.prettyJoinPaths(result, raw_path);
                  } else
                  {
                    warning_message = "Calculate size of '" + raw_path + "'; Cannot find path conversion for share '" + source_share_ident
                        + "'(known shares: " + strShares(shares) + ", platform/os: " + ASUtil.getOS() + ") ";
                  }
                }
                if (result == null)
                {
                  // Without any translation, the raw path is used as given.
                  result = raw_path;
                }
                if (result == null || result.length() == 0)
                {
                  warning_message = "Cannot calculate size of zero length path!";
                }

                if (warning_message.length() == 0)
                {

                  // The resolved path is always placed under the hosting workspace directory. The
                  // containment check then rejects any path whose canonical form escapes it.
                  result = ASCommon.getHostingWorkspaceDir() + ASUtil.normalizePath(result);
                  // A non-null matcher means the path names a file sequence. Each entry in its
                  // parent directory that the matcher accepts, shown by a result above
                  // Integer.MIN_VALUE, is sized with the include and exclude filters, and the
                  // sizes are summed.
                  ASSequenceMatcher sm = ASSequenceMatcher.get(result);
                  if (!isInsideHostingWorkspace(result))
                  {
                    warning_message = "Calculate size; Path is outside workspace @\u00a0" + ASUtil.getHostname() + ": '" + result + "'";
                  } else if (sm != null)
                  {
                    is_sequence = true;
                    f = new File(result);
                    File[] siblings = f.getParentFile() != null ? f.getParentFile().listFiles() : null;
                    for (File file : siblings != null ? siblings : new File[0])
                    {
                      int n = sm.matches(file.getName());
                      if (Integer.MIN_VALUE < n)
                      {
                        long size_file = ASUtil.recursiveGetFileSize(file, "", include, exclude);
                        ASCommon.debug("File size measure result of '" + file.getAbsolutePath() + "': " + size_file);
                        size_task += size_file;
                      }
                    }
                    // A zero total, whether no sibling matched or the matches hold no bytes, is
                    // handled like a missing file.
                    if (size_task == 0)
                    {
                      String log_message = " File sequence missing @\u00a0" + ASUtil.getHostname() + ": '" + result + "'";
                      if (!zero_missing_files)
                      {
                        warning_message = log_message;
                      } else
                      {
                        size_task = 0;
                        ASCommon.warning(log_message + "(ignoring, zero size rule set)");
                      }
                    }
                  } else
                  {
                    f = new File(result);
                    if (!f.exists())
                    {
                      String log_message = "Calculate size; Missing file or directory @\u00a0" + ASUtil.getHostname() + ": '" + result + "'";
                      if (!zero_missing_files)
                      {
                        warning_message = log_message;
                      } else
                      {
                        size_task = 0;
                        ASCommon.warning(log_message + "(ignoring, zero size rule set)");
                      }
                    } else
                    {
                      size_task = ASUtil.recursiveGetFileSize(f, "", include, exclude);
                    }
                  }
                }
              }
              if (warning_message.length() == 0)
              {
                // A sized task adds to the job total and gets its size, plus directory or sequence
                // flags where they apply.
                set_tasks_size_evt_data.put(task_uri, new JSONObject());
                ASCommon.debug("File size measure result of '" + result + "': " + size_task);
                size += size_task;
                ((JSONObject) set_tasks_size_evt_data.get(task_uri)).put("size", size_task);
                if (f != null && f.isDirectory())
                {
                  ((JSONObject) set_tasks_size_evt_data.get(task_uri)).put("directory", true);
                }
                if (is_sequence)
                {
                  ((JSONObject) set_tasks_size_evt_data.get(task_uri)).put("sequence", true);
                }
                found_task = true;
              } else
              {
                // Log warning message to job!
                JSONObject d = new JSONObject();
                // A failed task is recorded with status failed and a WARNING log record. It does
                // not stop the remaining tasks.
                ASUtil.jsonGetJSON(set_tasks_states_evt_data, "tasks").put(task_uri, d);
                ASCommon.warning("(Task " + task_uri + " size calculation) " + warning_message);
                d.put("status", "failed");
                ((ArrayList<JSONObject>) set_tasks_states_evt_data.get("logrecords")).add(
                    new ASLogRecord(ASLogRecord.WARNING, "Size check", "(task " + task_uri + ") " + warning_message).json());
              }
            }
            // The job aborts only when no task was sized. The reason is then the last task's
            // warning, or the initial text when there were no tasks.
            if (!found_task)
            {
              abort_message = warning_message;
            }
            if (abort_message == null)
            {
              JSONObject response = client.eventPUT("job/edit/tasksizes", set_tasks_size_evt_data, job_id);
              if (response.containsKey("message"))
              {
                ASCommon.warning("(Size calculation for " + job_id + ") Could not report job task sizes! Details: " + response.get("message"));
                // A failed size report aborts the job, but the failed-task report below is still
                // attempted.
                abort_message = "(Size calculation) Could not report task size(s) to ixtaro backend!";
              }
              // When some tasks failed and their states were stored, the job is set pending with
              // the partial size. When every task was sized, this branch sends no pending event.
              if (ASUtil.jsonGetJSON(set_tasks_states_evt_data, "tasks").size() > 0)
              {
                response = client.eventPUT("job/edit/tasks", set_tasks_states_evt_data, job_id);
                if (response.containsKey("message"))
                {
                  ASCommon.warning("(Size calculation for " + job_id + ") Could not report job failed tasks! Details: " + response.get("message"));
                  abort_message = "(Size calculation) Could not report failed tasks to ixtaro backend!";
                } else
                {
                  JSONObject init_evt_data = new JSONObject();
                  ASCommon.info("(Size calculation for " + job_id + ") Got partial size: " + ASUtil.strFileSize(size) + ".");
                  init_evt_data.put("status", "pending");
                  init_evt_data.put("size", size);
                  client.eventPUT("job/edit", init_evt_data, job_id);
                }
              }
            }
            // Task based jobs skip the file list below
            break check_size_abort;
          }
          // For jobs without tasks, the first listed path that is outside the workspace or missing
          // aborts the whole job. zero_missing_files does not apply here.
          ArrayList<String> files = (ArrayList<String>) job_json.get("files");
          for (String file : files)
          {
            String result = ASCommon.getHostingWorkspaceDir() + ASUtil.normalizePath(file);
            if (!isInsideHostingWorkspace(result))
            {
              abort_message = "(Size calculation) Path is outside workspace @\u00a0" + ASUtil.getHostname() + ": '" + result + "'";
              break;
            }

            File f = new File(result);
            if (!f.exists())
            {
              abort_message = "(Size calculation) Missing file or directory @\u00a0" + ASUtil.getHostname() + ": '" + result + "'";
              break;
            }
            long size_task = ASUtil.recursiveGetFileSize(f, "", include, exclude);

            ASCommon.debug("File size measure result of '" + f.getAbsolutePath() + "': " + size_task);
            size += size_task;
          }
          if (abort_message == null)
          {
            // Only files served by this worker are counted here; the message leaves it to the
            // backend to combine sizes before the job actually turns pending.
            ASCommon.info("(Size calculation for " + job_id + ") Got size: " + ASUtil.strFileSize(size)
                + " for file(s) served by me, notifying job to enter pending state (if all sizes calculated).");
            JSONObject init_evt_data = new JSONObject();
            init_evt_data.put("status", "pending");
            init_evt_data.put("size", size);
            client.eventPUT("job/edit", init_evt_data, job_id);
          }
        } catch (Exception e)
        {
          // Details stay in the local log; the job only receives a generic message.
          ASCommon.warning(e);
          ASCommon.warning("(Size calculation for " + job_id + ") Crashed! Details: " + ASUtil.strStackTrace(e));
          abort_message = "(Size calculation) Crashed due to an internal error!";
        }
      }
      if (abort_message != null)
      {
        ASCommon.warning(abort_message);
        // Log failure message
        JSONObject log_evt_data = new JSONObject();
        log_evt_data.put("scope", "job");
        log_evt_data.put("error", true);
        // Double quotes are replaced with single quotes and a fixed error code is appended. The
        // entry is posted with clearance 10 before the job is set failed, and both responses are
        // only debug-logged.
        log_evt_data.put("text", abort_message.replace("\"", "'") + " (E#J061)");
        log_evt_data.put("clearance", 10);
        Object response = client.eventPOST("log", log_evt_data, job_id);
        ASCommon.debug("Failure message log response: " + response);

        // Set failed myself
        JSONObject fail_evt_data = new JSONObject();
        fail_evt_data.put("status", "failed");
        response = client.eventPUT("job/edit", fail_evt_data, job_id);
        ASCommon.debug("Job set failed response: " + response);
      }
    } finally
    {
      // An empty duty result is always stored and the duty marked finished, even after an abort or
      // exception. The job's real outcome travels through the job events above.
      ASCommon.info("Reporting back that ixtaro size measure duty done for job " + job_json.get("code") + "'(" + job_id + ")");
      JSONObject d = new JSONObject();
      d.put("id", id);
      d.put("session_id", session_id);
      d.put("result", new JSONObject());
      client.restPUT("/client/store_duty_result", d);
      client.dutyFinished(id);

      ASCommon.debug("IJ(" + toString() + "); Finished");
      ASCommon.info("Done listing: session: " + session_id + "(" + username + "@" + ip + ")");
    }
  }

  @Override
  public String toString()
  {
    return "id: " + id + ", " + "session: " + session_id + ", username: " + username + ", ip: " + ip;
  }

}
