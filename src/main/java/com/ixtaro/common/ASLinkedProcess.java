/*
 * Builds a tree of running processes from rows of name, pid and parent pid. getProcesses makes a
 * root with pid -1 and, on Windows only, runs wmic and feeds each parsed row to addProcess on that
 * root. On other systems, or when wmic exits non-zero, the root has no children. addProcess puts
 * each node under its parent when it finds one, else under the root, and the root then moves any
 * of its own children that name the new node as parent. toStringRecursive and toJSON walk the
 * finished tree.
 */
package com.ixtaro.common;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ASLinkedProcess{
    public String name;
    public int pid;
    public int parent_pid;
    public ASLinkedProcess parent;
    ArrayList<ASLinkedProcess> children;
    public ASLinkedProcess(
		int parent_pid, ASLinkedProcess parent, int pid, String name
	) {
		this.parent = parent;
		this.name = name;
		this.pid = pid;
		this.parent_pid = parent_pid;
		this.children = new ArrayList<ASLinkedProcess>();
	}
    public boolean isRoot() {
    	if(this.parent == null)
    		return true;
    	return false;
    }
    /**
     * Searches depth first and stops at the first match; a non-root node returns true when it or a
     * descendant is the parent, while the root returns false when it had to keep the node itself.
     * Example: with root child A (pid 4), adding B (parent 4) goes under A; adding C (pid 9,
     * parent 77) with no 77 in the tree makes C a root child, and a later D (pid 77) takes C from
     * the root.
     */
    public boolean addProcess(final ASLinkedProcess p) {
    	/** Try to figure out where in tree this process belongs @return boolean True if we have a parent node in the tree. **/
    	boolean has_parent = false;
    	if( this.pid == p.parent_pid){
    		p.parent = this;
    		this.children.add(p);
    		return true;
    	}else{
    		
    		// Try if any of my children has process as parent
    		for(ASLinkedProcess child : this.children ){
    			boolean _has_parent = child.addProcess(p);
    			if( _has_parent ){
    				has_parent = true;
    				break;
    			}
    		}
    		if (this.isRoot()){
    			if(!has_parent){
	    			// Could not figure this process into tree, just add as a root child bud
	    			p.parent = this;
	    			this.children.add(p);
    			}
    			
    			// Matches are collected first and removed after the scan so removal does not shift
    			// the indexes being walked.
    			ArrayList<ASLinkedProcess> children_remove=new ArrayList<ASLinkedProcess>();
	 			for(int idx=0; idx < this.children.size(); idx++){
	 				ASLinkedProcess child = this.children.get(idx);
	 				if ( child.parent_pid == p.pid){
	 					child.parent = p;
	 					p.children.add(child);
	 					children_remove.add(child);
	 				}
	 			} 
    			for(int idx=0; idx < children_remove.size(); idx++){
    				this.children.remove(children_remove.get(idx));
    			}
    		}
    	}
    	
    	return has_parent;
    }
    	 
    /**
     * Each level is indented three more spaces than its parent.
     */
    public String toStringRecursive(int indent){
    	String s="";
    	for(int idx=0; idx < indent; idx++){
    		s += " ";
    	}
    	s += this.name + "(" + this.pid + ", parent: " + this.parent_pid + ")" + "\n";
    	for(ASLinkedProcess child : this.children ){
    		s += child.toStringRecursive(indent + 3);
    	}
    	return s;
    }
    public JSONObject toJSON(){
    	JSONObject result = new JSONObject();
    	result.put("parent_pid", this.parent_pid);
    	result.put("pid", this.pid);
    	result.put("name", this.name);
    	ArrayList<JSONObject> children=new ArrayList<JSONObject>();
    	for (int idx = 0; idx < this.children.size(); idx++) {
			children.add(this.children.get(idx).toJSON());
    	}
    	result.put("children", children);
    	return result;
    }
    public static ASLinkedProcess getProcesses()
    {
    	// The placeholder root has pid and parent pid -1 and an empty name.
    	ASLinkedProcess result = new ASLinkedProcess( -1, null, -1, "" );
    	if( ASUtil.isWindows() ) {
    		/**
    		 * Use WMIC on Windows
    		 */
    		Object[] retval = ASUtil.executeCatchOutput("wmic", new String[] { "process", "get", 
    				"Caption,ParentProcessId,ProcessId" });
    		if ( ((Integer) retval[0]).intValue() == 0 ) {
    			String output = (String) retval[1];
    			// Rows hold caption, parent pid and pid separated by padding, and the caption may
    			// contain spaces, so each row is parsed from the right. Example: "my app.exe  4
    			// 1234" gives pid 1234, then skipping the padding gives parent 4, then the name
    			// "my app.exe". The header row is skipped by its "ParentProcessId" text.
    			String[] parts = output.split("\n");
    			for (String part: parts)
    			{
    				String s = part.trim();
    				if ( s.length() > 0) {
    					if ( s.indexOf("ParentProcessId") == -1) {
        					int idx_last_space = s.lastIndexOf(" ");
        					int pid = Integer.parseInt( s.substring ( idx_last_space + 1 ) );
        					while(s.charAt( idx_last_space - 1 ) == ' ')
        						idx_last_space -= 1;
        					int idx_space = s.lastIndexOf(" ",  idx_last_space - 1);
        					int parent_pid = Integer.parseInt( s.substring ( idx_space + 1, idx_last_space - 1 + 1 ) );
        					idx_last_space = idx_space;
        					while(s.charAt( idx_last_space - 1 ) == ' ')
        						idx_last_space -= 1;
        					String name = s.substring ( 0, idx_last_space );
        					result.addProcess(new ASLinkedProcess(parent_pid, null, pid, name));
    					}
    				}
    			}
    			
    		}
    	}
    	return result;
    }
}
