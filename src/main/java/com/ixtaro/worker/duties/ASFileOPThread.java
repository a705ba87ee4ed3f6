/*
 * Carries out one file-system request received as a duty. The constructor parses a single op name,
 * an optional size limit and a keyed set of FileOperation entries, and run_duty applies that op to
 * each entry in turn. Listing, size and existence requests go through recursive_process, which
 * walks a directory with a DirectoryStream or treats a plain file as a one-element list, and
 * returns a JSON list, a Long byte count or a Boolean depending on the op. Read, mkdir, rename,
 * move and delete are handled inline in run_duty. Per-entry results or error messages are gathered
 * into one JSON object keyed by operation id and sent back with a REST PUT to the
 * store_duty_result endpoint.
 */
package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroCancelledException;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.entity.ASClient;
import com.ixtaro.worker.duties.common.ASDutyThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONObject;

/**
 * Resolves duty from web server asking for volume information, drives and content
 * listings.
 */
public class ASFileOPThread extends ASDutyThread {

 /**
  * Local verbose switch; when true, timing and per-directory trace lines are written through
  * debug(), indented by recursion depth.
  */
 private boolean DEBUG = false;

 String op;
 /**
  * A field initializer runs after the superclass constructor returns, so data is read at that
  * point; only the delete branch consults this flag, to remove non-empty directories recursively.
  */
 boolean force = ASUtil.jsonGetBool(data, "force");
 /**
  * Byte budget for getsize; the countdown against each entry's decreased_size_limit only runs when
  * this is positive, so zero or a negative value disables it.
  */
 long size_limit;
 
 /**
  * One entry per key of the operations object; every entry is processed with the same op.
  */
 ArrayList<FileOperation> operations;

 public final static String DELETE = "delete";
 public final static String READ = "read";
 public final static String MOVE = "move";
 public final static String RENAME = "rename";
 public final static String MKDIR = "mkdir";
 public final static String EXISTS = "exists";
 public final static String LS = "ls";
 public final static String GETSIZE = "getsize";

 /**
  * Reads op, size_limit and the operations object from data, and makes each key of that object the
  * id of its FileOperation, which run_duty later uses as the key of that entry's result.
  */
 public ASFileOPThread(ASClient client, String ts_id, JSONObject duty_json) throws IxtaroException {
  super(client, ts_id, duty_json);
  this.op = ASUtil.jsonGetString(this.data, "op");
  this.size_limit = ASUtil.jsonGetLong(this.data, "size_limit");
  JSONObject operations_json = ASUtil.jsonGetJSON(this.data, "operations");
  this.operations = new ArrayList<FileOperation>();
  // Iteration follows the key set of the JSONObject, a HashMap, so entries need not keep request
  // order; results are matched by id, not by position.
  Iterator<String> iterator = operations_json.keySet().iterator();
  while (iterator.hasNext()) {
   String op_id = iterator.next();
   this.operations.add(new FileOperation(op_id, ASUtil.jsonGetJSON(operations_json, op_id), size_limit));
  }
  if (this.DEBUG) {
   this.debug("File operations debugging ON", 0);
  }
  this.client.recalculateTargetPollInterval(false, true);
 }

 /**
  * Prefixes three spaces per indent level, e.g. indent 2 gives six spaces, so trace lines of
  * nested directories line up with their depth.
  */
 private void debug(String message, int indent) {
  String filler = "";
  for (int idx = 0; idx < indent; idx++) {
   filler = filler + "   ";
  }
  ASCommon.info("[FOPS] " + filler + message);
 }

 /**
  * Returns an ArrayList<JSONObject> for ls, a Long for getsize and a Boolean for exists. Once
  * depth reaches file_op.maxdepth nothing is visited and the op's default is returned. A non-null
  * filtered_directories restricts descent to the listed relative paths.
  */
 private Object recursive_process(FileOperation file_op, File f_parent, ArrayList<String> filtered_directories,
   int depth) throws IxtaroException, IxtaroCancelledException {
  if (ASCommon.isDEBUG()) {
   ASCommon.debug("ASFileOPThread#recursive_process(" + f_parent + "," + filtered_directories + "," + depth
     + ",dsl: " + file_op.decreased_size_limit + ")");
  }
  if (this.DEBUG) {
   debug("Entering '" + f_parent.getAbsolutePath() + "'", depth);
  }
  Object result = null;
  if (depth < file_op.maxdepth) {
   File[] files = null;
   Iterator<Path> path_iterator = null;
   DirectoryStream<Path> dir_stream = null;
   // exists never lists a directory; it tests f_parent itself through the one-element branch
   // below.
   if (f_parent.isDirectory() && !this.op.equals(ASFileOPThread.EXISTS)) {
    long t = -1;
    if (this.DEBUG) {
     t = System.currentTimeMillis();
    }
    Path dir = FileSystems.getDefault().getPath(f_parent.getAbsolutePath());
    try {
     // A listing failure becomes an IxtaroException; run_duty's Throwable catch turns it into the
     // generic crash message for this entry.
     dir_stream = Files.newDirectoryStream(dir);
    } catch (Exception e) {
     ASCommon.warning(e);
     throw new IxtaroException("Could not list files beneath \"" + f_parent.getAbsolutePath()
       + "\" due to an unknown limitation, make sure ixtaro is compatible with your system! Details: " + e);
    }
    path_iterator = dir_stream.iterator();
    if (this.DEBUG) {
     debug("Finished listing, took: " + (System.currentTimeMillis() - t + 1) + "ms", depth);
    }
   } else {
    // Simply work with the one file
    files = new File[1];
    files[0] = f_parent;
   }
   if (files == null && path_iterator == null) {
    throw new IxtaroException("Could not list files beneath \"" + f_parent.getAbsolutePath()
      + "\" due to an unknown limitation, make sure ixtaro is compatible with your system!");
   }

   int idx = -1;
   // The finally block closes the directory stream even when a nested call throws, such as the
   // getsize limit cancellation.
   try {
   while (true) {
    File f;
    if (path_iterator != null) {
     if (path_iterator.hasNext()) {
      Path p = path_iterator.next();
      f = p.toFile();
     } else {
      break;
     }
    } else {
     idx++;
     if (files.length > idx) {
      f = files[idx];
     } else {
      break;
     }
    }
    // Entries with an empty name are skipped; File("/").getName() is "", for example.
    if (f.getName() == null || f.getName().equals("")) {
     continue;
    }
    // Only ls hides entries, and only when show_hidden is false: names starting with "." or
    // "__IXTARO_".
    if (this.op.equals(ASFileOPThread.LS) && !file_op.show_hidden
      && (f.getName().startsWith(".") || f.getName().startsWith("__IXTARO_"))) {
     // Hidden
     continue;
    }
    ArrayList<String> local_filtered_directories = null;
    // Case-insensitive match on the first path segment. With ["a/b", "c"], entry "a" is kept and
    // its recursion gets ["b"], "c" is kept and its recursion gets null so everything beneath it
    // is visited, and "d" is skipped. Segments are split on File.separator.
    if (filtered_directories != null) {
     // Is this directory found in sub directory restrictions, then only iterate down that path
     boolean excluded = true;
     for (int idx2 = 0; idx2 < filtered_directories.size(); idx2++) {
      String p = filtered_directories.get(idx2);
      int idx_slash = p.indexOf(File.separator);
      String filename;
      if (-1 < idx_slash) {
       // Nested path (e.g subdir1/subdir2/...)
       filename = p.substring(0, idx_slash);
      } else {
       filename = p;
      }
      if (f.getName().equalsIgnoreCase(filename)) {
       // Found match
       excluded = false;
       if (-1 < idx_slash) {
        if (local_filtered_directories == null) {
         local_filtered_directories = new ArrayList<String>();
        }
        local_filtered_directories.add(p.substring(idx_slash + 1));
       }
      }
     }
     if (excluded) {
      continue;
     }
    }
    // Directory filtering
    boolean directory = f.isDirectory();
    String name = f.getName();
    // These flags apply to every op, so a directory skipped here is not descended into for getsize
    // either.
    if ((file_op.directories_only && !directory) || (file_op.files_only && directory)) {
     // Skip files or directories depending on request
     continue;
    }
    boolean filtered_out = false;
    // When include is set it decides alone and exclude is ignored; exclude is only checked when
    // include is null. Patterns are matched against the bare name, not the path.
    if (this.op.equals(ASFileOPThread.LS) || this.op.equals(ASFileOPThread.GETSIZE)) {
     if (file_op.include != null) {
      boolean include = false;
      for (Object m : file_op.include) {
       if (ASUtil.filenameMatches(name, m)) {
        include = true;
        break;
       }
      }
      if (!include) {
       filtered_out = true;
      }
     }
     if (file_op.include == null && !filtered_out && file_op.exclude != null) {
      boolean exclude = false;
      for (Object m : file_op.exclude) {
       if (ASUtil.filenameMatches(name, m)) {
        filtered_out = true;
        break;
       }
      }
     }
     if (filtered_out) {
      if (directory) {
       // A filtered-out directory is still descended into when recursive or for getsize, so
       // matching descendants are listed or counted; ls drops the directory further down if
       // nothing under it survived.
       if (file_op.recursive || this.op.equals(ASFileOPThread.GETSIZE)) {
        // Not matching the pattern(s) but still all sub directories need recursive processing
       } else {
        // NOT interested in the other files in this directory
        continue;
       }
      } else {
       // Not interested in the file
       continue;
      }
     }
    }
    if (this.op.equals(ASFileOPThread.LS)) {
     JSONObject d = new JSONObject();
     // Type 0 marks a directory, 1 a regular file.
     d.put("type", directory ? 0 : 1);
     d.put("filename", name);
     try {
      BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
      d.put("created", new Date(attr.creationTime().toMillis()));
      d.put("modified", new Date(attr.lastModifiedTime().toMillis()));
      d.put("accessed", new Date(attr.lastAccessTime().toMillis()));
     } catch (IOException e) {
      ASCommon.warning(e);
      // Fallback, could not get attributes
      d.put("modified", new Date(f.lastModified()));
     }
     // A directory's size starts at 0 and is built up from its children or from a recursive size
     // call.
     long size = (!directory) ? f.length() : 0;
     if (directory) {
      boolean do_getsize = false;
      if (file_op.recursive) {
       @SuppressWarnings("unchecked")
       ArrayList<JSONObject> directory_contents = (ArrayList<JSONObject>) recursive_process(file_op, f,
         local_filtered_directories, (depth + 1));
       // Only a directory that failed the include/exclude test is dropped when empty; a matching
       // empty directory is still listed.
       if (filtered_out && directory_contents.size() == 0) {
        // Skip empty folders in include/exclude setup
        continue;
       }
       d.put("files", directory_contents);
       // Child sizes are summed only when the children were fully sized one level down. With
       // maxdepth 2, a directory at depth 0 sums its children listed at depth 1; a child directory
       // at depth 1 gets an empty list from depth 2, so it falls back to recursiveGetFileSize when
       // getsize is set.
       if (file_op.maxdepth > (depth + 1)) {
        // Calculate size on nested directories
        for (JSONObject directory_content : directory_contents) {
         size += ASUtil.jsonGetLong(directory_content, "size");
        }
       } else {
        // Too deep nested structure, make extra effort below to calculate the size
        do_getsize = file_op.getsize;
       }
      } else {
       // Not recursive, make extra effort below to calculate the size
       do_getsize = file_op.getsize;
      }
      if (do_getsize) {
       long t = -1;
       if (this.DEBUG) {
        t = System.currentTimeMillis();
       }
       size = ASUtil.recursiveGetFileSize(f);
       if (this.DEBUG) {
        debug("Recursively calculated size of '" + f.getName() + "': " + size + "b, took: "
          + (System.currentTimeMillis() - t + 1) + "ms", depth);
       }
      }
     } else if (filtered_out) {
      // Skip normal file when filtering out
      continue;
     }
     d.put("size", size);
     // The list is created lazily; when nothing was added, the default at the end still yields an
     // empty list.
     if (result == null) {
      result = new ArrayList<JSONObject>();
     }
     @SuppressWarnings("unchecked")
     ArrayList<JSONObject> l = (ArrayList<JSONObject>) result;
     l.add(d);
    } else if (this.op.equals(ASFileOPThread.GETSIZE)) {
     // Each regular file's length is subtracted from decreased_size_limit, which persists across
     // the whole walk of this entry. With size_limit 100 and files of 60 and 50 bytes, the
     // remainder reaches -10 on the second file and the walk is cancelled.
     long size = 0;
     if (!f.isDirectory()) {
      size = f.length();
      if (0 < this.size_limit) {
       file_op.decreased_size_limit -= size;
       if (file_op.decreased_size_limit <= 0) {
        throw new IxtaroCancelledException("Size limit of " + ASUtil.strFileSize(this.size_limit) + "("
          + this.size_limit + ") encountered!");
       }
      }
     } else {
      // Get nested size
      size = (Long) recursive_process(file_op, f, local_filtered_directories, depth + 1);
     }
     if (result == null) {
      result = new Long(0);
     }
     result = ((Long) result) + size;
    } else if (this.op.equals(ASFileOPThread.EXISTS)) {
     // Only one file is ever visited for exists, so this is f_parent.exists().
     result = new Boolean(f.exists());
    }
   }
   } finally {
   if (dir_stream != null) {
    try {
     dir_stream.close();
    } catch (IOException e) {
     ASCommon.warning(e);
    }
   }
   }
  }
  // Defaults cover an empty directory, a depth at or beyond maxdepth, and entries that were all
  // skipped.
  if (result == null) {
   // Set default value
   if (this.op.equals(ASFileOPThread.LS)) {
    result = new ArrayList<JSONObject>();
   } else if (this.op.equals(ASFileOPThread.GETSIZE)) {
    result = new Long(0);
   } else if (this.op.equals(ASFileOPThread.EXISTS)) {
    result = new Boolean(false);
   } else if (this.op.equals(ASFileOPThread.READ)) {
    result = new String("");
   }
  }
  if (this.DEBUG) {
   debug("Done with '" + f_parent.getName() + "'...", depth);
  }
  return result;
 }

 @Override
 public void run_duty() {
  ASCommon.debug("FILEOP(" + this.toString() + "); Running");
  JSONObject response = new JSONObject();
  response.put("id", this.id);
  response.put("session_id", this.session_id);
  JSONObject result = new JSONObject();

  for (int op_index = 0; op_index < this.operations.size(); op_index++) {
   FileOperation file_op = this.operations.get(op_index);
   try {
    String error_message = null;
    Object retval = null;
    try {
     if (this.op.equals(ASFileOPThread.LS) || this.op.equals(ASFileOPThread.GETSIZE)
       || this.op.equals(ASFileOPThread.EXISTS)) {
      // An empty path ignores the op and returns the list of volumes. Roots have empty names, so
      // filename falls back to the absolute path.
      if (file_op.path == null || file_op.path.length() <= 0) {
       ArrayList<File> roots = ASUtil.getVolumes();
       retval = new ArrayList<JSONObject>();
       for (int idx = 0; idx < roots.size(); idx++) {
        File f = roots.get(idx);
        JSONObject d = new JSONObject();
        d.put("type", 0);
        d.put("filename", !f.getName().equals("") ? f.getName() : f.getAbsolutePath());
        d.put("path", f.getAbsolutePath());
        d.put("size", f.isFile() ? f.length() : 0);
        d.put("modified", new Date(f.lastModified()));
        @SuppressWarnings("unchecked")
        ArrayList<JSONObject> l = (ArrayList<JSONObject>) retval;
        l.add(d);
       }
      } else {
       // Fallback for a Windows volume given as "C:"
       File f_parent = new File(file_op.path
         + ((ASUtil.getOS().equals("windows") && file_op.path.length() == 2 && file_op.path.charAt(1) == ':') ? File.separator
           : ""));
       try {
        // exists skips the existence and readability checks so that a missing path yields false,
        // not an error.
        if (!this.op.equals(ASFileOPThread.EXISTS) && !f_parent.exists()) {
         ASCommon.warning("File/directory '" + file_op.path + "' does not exist!");
         error_message = "File/directory '" + file_op.path + "' does not exist!";
        } else if (!this.op.equals(ASFileOPThread.EXISTS) && !f_parent.canRead()) {
         ASCommon.warning("Read permission denied on '" + file_op.path + "'!");
         error_message = "Read permission denied on '" + f_parent.getName() + "'!";
        } else {
         // File does exist and we can at least list
         retval = recursive_process(file_op, f_parent, file_op.filtered_directories, 0);
        }
       } catch (IxtaroCancelledException cex) {
        // The cancellation is rethrown so the outer catch reports its size-limit message instead
        // of the generic crash text below.
        throw cex;
       } catch (Throwable t) {
        ASCommon
          .warning(t);
        error_message = "Operation " + this.op + " @ '" + f_parent.getName() + "' crashed! Make sure server process can access the directory/file properly and is not blocked by antivirus software/defender/selinux/gatekeeper (Mac OSX Catalina).";
       }
      }
     } else if (this.op.equals(ASFileOPThread.MKDIR)) {
      ASCommon.info("Creating directory '" + file_op.path + "'(share: " + file_op.share + ") on behalf of session: "
        + this.session_id + "(" + this.username + "@" + this.ip + ")");
      File f = new File(file_op.path);
      try {
       // An already existing directory counts as success; mkdirs also creates missing parents.
       if ((f.exists() && f.isDirectory()) || f.mkdirs()) {
        retval = true;
       } else {
        ASCommon.warning("Directory '" + f.getAbsolutePath() + "' could not be created!");
        error_message = "Directory '" + f.getName() + "' could not be created!";
       }
      } catch (java.lang.Throwable t) {
       ASCommon.warning(t);
       ASCommon.warning("Directory '" + f.getAbsolutePath() + "' creation crashed! Details: " + t.toString());
       error_message = "Directory '" + f.getName() + "' creation crashed! Details: " + t.toString();
      }
     } else if (this.op.equals(ASFileOPThread.RENAME)) {
      ASCommon.info("Renaming '" + file_op.path + "' > '" + file_op.path_dest + "' (share: " + file_op.share
        + ") on behalf of session: " + this.session_id + "(" + this.username + "@" + this.ip + ")");
      File f = new File(file_op.path);
      File f_dest = new File(file_op.path_dest);
      // An existing destination is refused rather than overwritten. Move below uses the same
      // renameTo logic and differs only in its messages.
      if (f_dest.exists()) {
       ASCommon.warning("Destination directory/file '" + f_dest.getAbsolutePath() + "' exists!");
       error_message = "Destination directory/file '" + f_dest.getName() + "' exists!";
      } else {
       try {
        if (f.renameTo(f_dest)) {
         retval = true;
        } else {
         ASCommon.warning(
           "Directory/file '" + f.getAbsolutePath() + "' could not be renamed to '" + f_dest.getAbsolutePath() + "'!");
         error_message = "Directory/file '" + f.getName() + "' could not be renamed to '" + f_dest.getName() + "'!";
        }
       } catch (java.lang.Throwable t) {
        ASCommon.warning(t);
        ASCommon.warning("Directory/file '" + f.getAbsolutePath() + "' rename to '" + f_dest.getAbsolutePath()
          + "' crashed! Details: " + t.toString());
        error_message = "Directory/file '" + f.getName() + "'>'" + f_dest.getName() + "' rename crashed! Details: "
          + t.toString();
       }
      }
     } else if (this.op.equals(ASFileOPThread.MOVE)) {
      ASCommon.info("Moving '" + file_op.path + "' > '" + file_op.path_dest + "' (share: " + file_op.share
        + ") on behalf of session: " + this.session_id + "(" + this.username + "@" + this.ip + ")");
      File f = new File(file_op.path);
      File f_dest = new File(file_op.path_dest);
      if (f_dest.exists()) {
       ASCommon.warning("Destination directory/file '" + f_dest.getAbsolutePath() + "' exists!");
       error_message = "Destination directory/file '" + f_dest.getName() + "' exists!";
      } else {
       try {
        if (f.renameTo(f_dest)) {
         retval = true;
        } else {
         ASCommon.warning(
           "Directory/file '" + f.getAbsolutePath() + "' could not be moved to '" + f_dest.getAbsolutePath() + "'!");
         error_message = "Directory/file '" + f.getName() + "' could not be moved to '" + f_dest.getName() + "'!";
        }
       } catch (java.lang.Throwable t) {
        ASCommon.warning(t);
        ASCommon.warning("Directory/file '" + f.getAbsolutePath() + "' moved to '" + f_dest.getAbsolutePath()
          + "' crashed! Details: " + t.toString());
        error_message = "Directory/file '" + f.getName() + "'>'" + f_dest.getName() + "' moved crashed! Details: "
          + t.toString();
       }
      }
     } else if (this.op.equals(ASFileOPThread.READ)) {
      if (file_op.path == null || file_op.path.length() <= 0) {
       error_message = "No path provided to read!";
       ASCommon.warning("No path provided to read!");
      } else {
       File f = new File(file_op.path);
       if (f.exists() && f.isFile()) {
        if (f.canRead()) {
         // Files of 50 MiB (52,428,800 bytes) or more are rejected; smaller ones are returned
         // Base64-encoded.
         if (f.length() < 50 * 1024 * 1024) {
          ASCommon.info("Reading and returning file '" + f.getAbsolutePath() + "'");
          retval = ASUtil.encodeFileToBase64(f);
         } else {
          error_message = "File '" + file_op.path + "' is too big (" + ASUtil.strFileSize(f.length())
            + " bytes) to be read!";
          ASCommon.warning(error_message);
         }
        } else {
         error_message = "File '" + file_op.path + "' not readable!";
         ASCommon.warning(error_message);
        }
       } else {
        error_message = "File '" + file_op.path + "' does not exist or is a directory!";
        ASCommon.warning(error_message);
       }
      }
     } else if (this.op.equals(ASFileOPThread.DELETE)) {
      ASCommon.info("Removing (empty) '" + file_op.path + "'(share: " + file_op.share + ") on behalf of session: "
        + this.session_id + "(" + this.username + "@" + this.ip + ")");
      File f = new File(file_op.path);
      if (!f.exists()) {
       ASCommon.warning("Directory/file '" + f.getName() + "' does not exist!");
       error_message = "Directory/file '" + f.getName() + "' does not exist!";
      } else if (f.isDirectory() && f.listFiles().length > 0) {
       ASCommon.warning("Directory '" + f.getAbsolutePath() + "' has contents!");
       if (force) {
        if (ASUtil.recursiveDeleteFile(f, false)) {
         retval = true;
        } else {
         ASCommon.warning("Directory '" + f.getAbsolutePath() + "' could not be recursively removed!");
         error_message = "Directory '" + f.getName() + "' could not be recursively removed!";
        }
       } else {
        retval = new JSONObject();
        ((JSONObject) retval).put("has_content", true);
       }
      } else {
       try {
        if (f.delete()) {
         retval = true;
        } else {
         ASCommon.warning("Directory/file '" + f.getAbsolutePath() + "' could not be removed!");
         error_message = "Directory/file '" + f.getName() + "' could not be removed!";
        }
       } catch (java.lang.Throwable t) {
        ASCommon.warning(t);
        ASCommon.warning("Directory/file '" + f.getAbsolutePath() + "' removal crashed! Details: " + t.toString());
        error_message = "Directory/file '" + f.getName() + "' removal crashed! Details: " + t.toString();
       }
      }
     }
    } catch (IxtaroCancelledException cex) {
     ASCommon.warning(cex);
     error_message = cex.getMessage();
    } catch (java.lang.Throwable t) {
     ASCommon.warning(t);
     error_message = this.op + " crashed!";
    }
    // A successful entry reports the untouched path_raw with its result under the entry's id.
    if (error_message == null) {
     // All good!
     JSONObject d = new JSONObject();
     d.put("path", file_op.path_raw);
     d.put("result", retval);
     result.put(file_op.id, d);
    } else {
     // With several entries a failure is recorded per entry and the loop continues. With exactly
     // one entry the message becomes the top-level error_message and the loop stops.
     if (1 != this.operations.size()) {
      // Multi op, add per op error message
      JSONObject d = new JSONObject();
      d.put("path", file_op.path_raw);
      d.put("result", null);
      d.put("message", error_message);
      result.put(file_op.id, d);
     } else {
      // Single operation, send error message as response
      response.put("error_message", error_message);
      break;
     }
    }
   } finally {
    // Runs once per processed entry, including the entry that ends the loop through break.
    this.client.dutyFinished(this.id);
    ASCommon.debug("FILEOP(" + this.toString() + "); Finished");
    ASCommon.info("Done with file op: " + this.op + " @ '" + file_op.path + "'"
      + (file_op.path_dest != null ? "(>'" + file_op.path_dest + "')" : "") + " @ share: " + file_op.share
      + ", session: " + this.session_id + "(" + this.username + "@" + this.ip + ")");
   }
  }
  // result is left out whenever a top-level error was set, so the response carries one or the
  // other.
  if (!response.containsKey("error_message")) {
   response.put("result", result);
  }
  JSONObject store_duty_response = this.client.restPUT("/client/store_duty_result", response);
  // A "message" key in the server's reply marks a failed store; it is only logged and nothing is
  // retried.
  if (store_duty_response.containsKey("message")) {
   ASCommon.warning(
     "(" + this.toString() + ") Error on returning file op result! Details: " + store_duty_response.get("message"));
  }
 }

 @Override
 public String toString() {
  // One bracketed segment is appended per operation after the session details.
  String s = "id: " + this.id + ", session: " + this.session_id + ", username: " + this.username + ", ip: " + this.ip
    + ";";
  for (FileOperation file_op : this.operations) {
   s = s + "[" + file_op.id + "]" + ": op: '" + this.op + "'," + "share: " + file_op.share + ", path: " + file_op.path;
  }
  return s;
 }

}
