/*
 * Holds the parameters of one file operation, parsed from a request JSON into public fields. Paths
 * are joined to the hosting workspace directory and rejected if they resolve outside it. The
 * include and exclude entries are turned into plain strings or compiled regex Patterns. The
 * constructor throws IxtaroException when a path escapes the workspace or cannot be resolved, or
 * when a regular expression fails to compile.
 */
package com.ixtaro.worker.duties;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONObject;

class FileOperation {
    public String id;
    public String path_raw;
    public String share;
    public String path;
    public String path_dest;
    /**
     * Null when the request has no "filtered_directories" key; otherwise it holds normalized
     * copies of the given paths.
     */
    public ArrayList<String> filtered_directories;
    public boolean recursive;
    public boolean getsize;
    /**
     * Integer.MAX_VALUE when "maxdepth" is absent, which leaves the depth effectively unbounded.
     */
    public int maxdepth;
    public boolean files_only;

    public boolean directories_only;

    public boolean show_hidden;
    /**
     * Each entry is either a String or a compiled Pattern; the field is null when no usable
     * expression was given.
     */
    public ArrayList<Object> include;
    public ArrayList<Object> exclude;
    public long decreased_size_limit;

    @SuppressWarnings("unchecked")
    public FileOperation(String id, JSONObject data, long size_limit) throws IxtaroException{
        this.id = id;
        this.share = ASUtil.jsonGetString(data, "share");
        // Falls back to the "path_orig" key when "path_raw" is missing.
        this.path_raw = ASUtil.normalizePath(ASUtil.jsonGetString(data, "path_raw",ASUtil.jsonGetString(data, "path_orig")));
        // "path" is normalized before being resolved, while "path_dest" below is resolved as
        // given.
        this.path = resolveInWorkspace(ASCommon.getHostingWorkspaceDir(), ASUtil.normalizePath(ASUtil.jsonGetString(data, "path")));
        this.path_dest = resolveInWorkspace(ASCommon.getHostingWorkspaceDir(), ASUtil.jsonGetString(data, "path_dest"));
        if(data.containsKey("filtered_directories")){
            this.filtered_directories = new ArrayList<String>();
            // Unchecked cast: the JSON array is assumed to hold strings.
            ArrayList<String> filtered_directories = (ArrayList<String>)data.get("filtered_directories");
            for(int idx=0; idx < filtered_directories.size(); idx++){
                this.filtered_directories.add(ASUtil.normalizePath(filtered_directories.get(idx)));
            }
        }
        this.recursive = ASUtil.jsonGetBool(data, "recursive");
        this.getsize = ASUtil.jsonGetBool(data, "getsize");
        if(data.containsKey("maxdepth")){
            this.maxdepth = ASUtil.jsonGetInt(data, "maxdepth");
        }else{
            this.maxdepth = Integer.MAX_VALUE;
        }
        this.files_only = ASUtil.jsonGetBool(data, "files_only");
        this.directories_only = ASUtil.jsonGetBool(data, "directories_only");
        this.include = compile_expressions(data.get("include"));
        this.exclude = compile_expressions(data.get("exclude"));
        this.directories_only = ASUtil.jsonGetBool(data, "directories_only");
        this.show_hidden = ASUtil.jsonGetBool(data, "show_hidden");
        this.decreased_size_limit = size_limit;
    }
    
    /**
     * Joins base and rel with no separator added, then compares canonical forms, which resolve
     * ".." and symbolic links. For example, base "/ws" with rel "/a/../../etc" resolves to "/etc",
     * which is not under "/ws/", so this throws. Adding the trailing separator to the prefix keeps
     * "/ws2/x" from passing as inside "/ws". The joined, non-canonical string is what gets
     * returned.
     */
    private static String resolveInWorkspace(String base, String rel) throws IxtaroException{
        String resolved = base + rel;
        // With an empty or null base, or a null rel, the joined string is returned without any
        // check.
        if(base == null || base.length() == 0 || rel == null){
            return resolved;
        }
        try{
            String base_canonical = new File(base).getCanonicalPath();
            String resolved_canonical = new File(resolved).getCanonicalPath();
            String prefix = base_canonical.endsWith(File.separator) ? base_canonical : base_canonical + File.separator;
            if(!resolved_canonical.equals(base_canonical) && !resolved_canonical.startsWith(prefix)){
                throw new IxtaroException("The path "+rel+" is outside the workspace!");
            }
        }catch(IOException e){
            throw new IxtaroException("The path "+rel+" could not be resolved! Details: "+e.toString());
        }
        return resolved;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object> compile_expressions(Object list_or_item) throws IxtaroException{
        if(list_or_item==null){
            return null;
        }
        ArrayList<Object> result = null;
        ArrayList<String> expressions = null;
        if(list_or_item instanceof String){
            if(((String)list_or_item).trim().length()==0){
                return null;
            }
            expressions = new ArrayList<String>();
            expressions.add((String)list_or_item);
        }else{
            expressions = (ArrayList<String>)list_or_item;
        }        
        for(int idx = 0; idx < expressions.size(); idx++){  
            String expression_raw = expressions.get(idx);
            if(expression_raw==null || expression_raw.trim().length()==0){
                continue;
            }
            Object expression  = (Object)expression_raw;
            if(expression_raw.startsWith("re(")){
                try{
                    // Splitting on single quotes: "re('a.*','I')" yields five parts with the
                    // pattern at index 1 and the flags at index 3. "re('a.*')" yields three parts.
                    String re_parts[] = expression_raw.split("'");
                    // Any other part count leaves the entry as the plain original string.
                    if(re_parts.length==5){
                        int flags = 0;
                        // Any "I" in the flags part makes the match case-insensitive.
                        if(-1<re_parts[3].indexOf("I")){
                            flags |= Pattern.CASE_INSENSITIVE;;
                        }
                        expression = (Object)Pattern.compile(re_parts[1],flags);
                    }else if(re_parts.length==3){
                        expression = (Object)Pattern.compile(re_parts[1]);
                    }
                }catch (PatternSyntaxException | Error er){
                    throw new IxtaroException("The regular expression "+expression_raw+" has errors! Details: "+er.toString());
                }
            }
            if(result==null){
                result = new ArrayList<Object>();
            }
            result.add(expression);
        }    
        return result;
    }
}
