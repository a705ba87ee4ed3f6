/*
 * Runs the "site" command of the command-line tool: the constructor reads a subcommand from argv,
 * narrows the argument window to the tokens after it, and dispatches to find, report, create,
 * edit, metadata or delete. Most branches build a JSONObject from options, call the inherited
 * find, post, put or delete helper against uri plus an action suffix with the "${workspace_code}"
 * placeholder, and print the pretty-printed result. All the work happens inside the constructor,
 * so creating the object runs the command, while printCommandHelp and getScope supply the help
 * text and scope name.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;

import org.json.simple.JSONObject;

public class ASCLISite extends ASCLICommon {

	/**
	 * Scope name returned by getScope, and so used in the help headings and error messages.
	 */
	final static String SCOPE = "site";
	
    public ASCLISite(String[] argv, int beginIndex) throws Exception {
        super(argv, "site","workspace/site",beginIndex);
        
        subcommand = this.getParameter(0, new String[] { "--help", "-h" }, new String[] {});
        // The help check comes before the missing-subcommand check, so "site --help" prints full
        // help even when no subcommand was given.
        if (hasOption("help", "h")) {
        	this.printCommandHelp(true);
        	System.exit(0);
        	return;
        }
        if (subcommand == null) this.error("Need "+getScope()+" sub command given!");
        subcommand = subcommand.toLowerCase();
        // Moves the parse window to start just past stopIndex and run to the end of argv, so later
        // option and last-parameter lookups see only the subcommand's own arguments.
        this.beginIndex = nextOptionIndex = stopIndex+1;
        stopIndex = argv.length;
        
        if (subcommand.equals("find")) {
        	
            // The query is the last parameter, and --attributes is passed through as read, so it
            // may be null when the option is absent.
            System.out.println("\n"+prettyPrintJSONArray(find("${workspace_code}",getLastParameter(),getOptionStringValue("attributes")))+"\n\n"+
            		"(tip: Run a report on a site to find out which clients are at site)");        	

        } else if (subcommand.equals("report")) {
        	String query = getLastParameter();
           	report(hasOption("full"),query);
       
        } else if (subcommand.equals("create")) {
        	// code is mandatory and status optional; status is added only when given, so the body
        	// is e.g. {"code":"office2"} or {"code":"office2","status":"enabled"}.
        	JSONObject d = new JSONObject();
            String code = getOptionStringValue("code");
            if (code == null) this.commandError("Need new site code!");
            d.put("code", code);
            String status = getOptionStringValue("status");
            if (status != null)
            	d.put("status", status);

            System.out.println("\n"+prettyPrintJSONArray(
            		postEvent(
            				uri+"/create", d, "${workspace_code}")));
            
        } else if (subcommand.equals("edit")) {
        	
            
            String code = getOptionStringValue("code");
            String status = getOptionStringValue("status");
            String query = getLastParameter();
            if (query == null) this.commandError("Please supply code or ID of site  to modify!");
            // A target and at least one change are required; only supplied fields are sent, so
            // "--status disabled office2" sends {"status":"disabled"} with no code key.
            if (code == null && status == null) this.commandError("Nothing to edit!");
            JSONObject d = new JSONObject();
            if (code != null) d.put("code", code);
            if (status != null) d.put("status", status);
            System.out.println("\n"+prettyPrintJSONArray(
            		putEvent(
            				uri+"/edit", 
            				d, "${workspace_code}",query)));

        } else if (subcommand.equals("metadata")) {

        	this.processMetadataCommand();
        	
        } else if (subcommand.equals("delete")) {
            // Delete sends an empty body and picks the site only by the last parameter.
            String query = getLastParameter();
            if (query == null) this.commandError("Please supply code or ID of site  to delete!");
            System.out.println("\n"+prettyPrintJSONArray(
            		deleteEvent(uri+"/delete", new JSONObject(),
            				"${workspace_code}",query)));
            
        } else {
            this.error("The '"+getScope()+"' subcommand '"+subcommand+"' is not known to ixtaro!");
        }

    }
    
    @Override
	public void printCommandHelp(boolean full) {
	   	// With full, the general help replaces the short usage line; the site section is printed
	   	// in both cases.
	   	if (full) 
    		this.printHelp(false);
        else {
       		System.out.println("Usage:");
        	System.out.println("");
        	System.out.println("  ixtaro {<global options>} "+this.getScope()+" {<subcommand options>} {<subcommand arguments>}");
        }
    	System.out.println(" ");
    	System.out.println("    "+this.getScope()+":");
    	System.out.println(" ");
    	System.out.println("      Common "+this.getScope()+" options:");
    	System.out.println(" ");
    	System.out.println("       --help                              Show help about "+this.getScope()+" commands");
    	System.out.println("");
    	System.out.println("      "+this.getScope()+" sub commands:");
    	System.out.println("");
    	System.out.println("      find {<query>}                       List active sites by query, for example 'WHERE code=office2'. Leave empty and all sites will be returned.");
    	System.out.println("          --attributes <attr>                  Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
    	System.out.println("");
    	System.out.println("      create {<data>}                      Create a new site.");
    	System.out.println("");
    	System.out.println("         --code <code>                     Name of the site, must be unique among existing shares/sites and contain characaters A-Za-z0-9_- only.");
    	System.out.println("         --status <status>                 Status of the site, 'enabled' or 'disabled.");
    	System.out.println("");
    	System.out.println("      edit {<data>} <id or query>          Modify a site.");
    	System.out.println("");
    	System.out.println("         --code <code>                     New code of the site, must be unique and only contain characaters A-Za-z0-9_- only.");
    	System.out.println("         --status <status>                 New status of the site, 'enabled' or 'disabled'.");
    	// The report entry is listed only when ASCommon.supportRole() returns true.
    	if (ASCommon.supportRole()) {
    		System.out.println("");
        	System.out.println("      report <ID|query>                    Print a report - debug information about the site. Omit query or use keyword 'all' and all sites will be reported.");
    	}
        System.out.println("");
        this.printCommonCommandHelp("site");
    	System.out.println("      delete <site code or id>             Delete site,  will fail if active jobs are using the site.");
    	System.out.println("");
    	System.out.println("      ");
    	this.printHelpFooter();
	}
    
    @Override
    public String getScope() {
    	return SCOPE;
    }

	/**
	 * Prints the inherited report for the query under the workspace placeholder and always returns
	 * null, so callers get nothing back from it.
	 */
	protected String report(boolean full,String query) {

		System.out.println("\n" + super.report("${workspace_code}",query,full));
		return null;
	}
	
	
}
