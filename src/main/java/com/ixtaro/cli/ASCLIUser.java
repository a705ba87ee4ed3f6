/*
 * Runs the "user" command: the constructor reads a subcommand, narrows the argument window to the
 * tokens after it, and runs one of report, find, invite, enable, disable, clearance, get_api_key
 * or delete. Invite and clearance check the clearance against client, employee and admin before
 * sending; invite also checks the shape of the e-mail and asks for confirmation when granting more
 * than client clearance unless --yes or -y is set. Write branches build a JSONObject and send it
 * through the inherited post, put or delete helpers to uri plus an action suffix, passing null
 * where the site command passes a workspace placeholder, then print the pretty-printed response.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;

import org.json.simple.JSONObject;

public class ASCLIUser extends ASCLICommon {
	/**
	 * Scope name returned by getScope and used in help headings and error messages.
	 */
	final static String SCOPE = "user";
	public ASCLIUser(String[] argv, int beginIndex) throws Exception {
        super(argv, "user","user", beginIndex);

        subcommand = this.getParameter(0, new String[] { "--help", "-h" }, new String[] {});
        // Help is checked before the missing-subcommand check, so "user --help" works with no
        // subcommand.
        if (hasOption("help", "h")) {
        	this.printCommandHelp(true);
        	System.exit(0);
        	return;
        }
        if (subcommand == null) this.error("Need "+getScope()+" sub command given!");
        subcommand = subcommand.toLowerCase();
        // Moves the parse window past stopIndex up to the end of argv, so later lookups see only
        // this subcommand's arguments.
        this.beginIndex = nextOptionIndex = stopIndex+1;
        stopIndex = argv.length;
        
        
        if (subcommand.equals("report")) {
        	report(hasOption("full"),getLastParameter());
        } else if (subcommand.equals("find")) {
        	
            // Unlike the site find, no workspace placeholder is passed and no tip is printed after
            // the result.
            System.out.println("\n"+prettyPrintJSONArray(find(null,getLastParameter(),getOptionStringValue("attributes"))));
        } else if (subcommand.equals("invite")) {
        	// Defaults before options are read: clearance "client", no queue, and no confirmation
        	// yet.
        	String clearance = "client"; 
        	String queue = null;
        	boolean verified = false;
        	if (hasOption("clearance")) {
        		clearance = getOptionStringValue("clearance");
        	}
        	// Trimmed and lowercased before the check, so " Admin " is accepted as "admin"; any
        	// other value, such as "user", stops the command here.
        	clearance = clearance.trim().toLowerCase();
        	if (!clearance.equals("client") && !clearance.equals("employee") && !clearance.equals("admin")) {
        		this.error("What kind of clearance is '"+clearance+"'?");
        		return;
        	}
        	if (hasOption("queue")) queue = getOptionStringValue("queue");
        	if (hasOption("yes") || hasOption("y")) verified = true;
        	String ident = getLastParameter();
        	if (ident == null || ident.length()==0 || ident.startsWith("-") || ident.indexOf("@")==-1) {
        		this.error("Invalid E-mail '"+ident+"'!");
        		return;
        	}
        	// Only employee or admin invites without --yes or -y prompt; an answer whose first
        	// letter is n or N cancels, any other answer goes on to send the invite.
        	if (!verified && !clearance.equalsIgnoreCase("client")) {
	        	String answer = super.getUserInput("Really invite "+ident+" as "+clearance+"?", new String[] {"Yes","Y","No","N"});
	        	if (answer.toLowerCase().charAt(0)=='n') return;
        	}
        	JSONObject d = new JSONObject();
        	d.put("code", ident);
        	d.put("clearance", clearance);
        	if (queue != null) d.put("queue", queue);
        	d.put("join_approved", true);
            System.out.println("\n"+prettyPrintJSONArray(
            		postEvent(uri+"/create", 
            				d, null)));
        	
        } else if (subcommand.equals("enable")) {
            // Enable and disable differ only in the fixed status value they put to the edit
            // endpoint for the given ID or query.
            String query = getLastParameter();
            if (query == null) this.commandError("Please supply ID/query of user to enable!");
            JSONObject d = new JSONObject();
            d.put("status", "enabled");
            System.out.println("\n"+prettyPrintJSONArray(
            		putEvent(uri+"/edit", 
            				d, null,query)));
        } else if (subcommand.equals("disable")) {
            String query = getLastParameter();
            if (query == null) this.commandError("Please supply ID/query of user to disable!");
            JSONObject d = new JSONObject();
            d.put("status", "disabled");
            System.out.println("\n"+prettyPrintJSONArray(
            		putEvent(uri+"/edit", 
            				d, null,query)));
        } else if (subcommand.equals("clearance")) {
            String query = getLastParameter();
            String clearance = getOptionStringValue("clearance");
            // A missing or unlisted clearance is rejected; the comparison ignores case, but the
            // value is sent as typed, so "Admin" goes out as "Admin".
            if (clearance == null || !clearance.toLowerCase().equalsIgnoreCase("client") && !clearance.toLowerCase().equalsIgnoreCase("employee") && !clearance.toLowerCase().equalsIgnoreCase("admin")) {
            	this.commandError("Unrecognized clearance '"+clearance+"'!");
            	return;
            }
            // Rejects a last parameter that is just the option name or the clearance value, so a
            // command with no user given is not sent with one of those tokens as the target.
            if (query == null || query.equalsIgnoreCase("--clearance") || query.equalsIgnoreCase(clearance)) {
            	this.commandError("Please supply ID/query of user!");
            	return;
            }
            JSONObject d = new JSONObject();
            d.put("clearance", clearance);
            System.out.println("\n"+prettyPrintJSONArray(
            		putEvent(uri+"/edit", 
            				d, null,query)));
        } else if (subcommand.equals("get_api_key")) {
        	
        	// Asks for the current user's key with an empty body and no target; a JSONObject
        	// response prints its api_key field, and anything else is printed whole as error
        	// details.
        	Object response = this.getEvent(uri+"/api_key", new JSONObject(), null,null); 
        	if (response instanceof JSONObject) {
        		
        		System.out.println("");
            	System.out.println("Your personal API key: "+ASUtil.jsonGetString((JSONObject)response, "api_key"));
            	System.out.println("");
            	System.out.println("Important note: Treat the API KEY as a password - store safely and keep it to yourself!");
        		System.out.println("");
        	} else {
           		System.out.println("\nCould not featch API key! Details: "+response);
          	}
        } else if (subcommand.equals("delete")) {
            // --force adds force=true to the body; without it the body is sent empty.
            JSONObject d = new JSONObject();
            if (hasOption("force"))
            	d.put("force", true);
            String id = getLastParameter();
            if (id == null) this.commandError("Please supply name or ID of user  to delete!");
            System.out.println("\n"+prettyPrintJSONArray(
            		deleteEvent(uri+"/delete", d,id)));

        } else {
            this.error("The '"+getScope()+"' subcommand '"+subcommand+"' is not known to ixtaro!");
        }
    }
    
    @Override
	public void printCommandHelp(boolean full) {
	   	// With full, the general help replaces the short usage line; the user section follows in
	   	// both cases.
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
    	System.out.println("        Common "+this.getScope()+" options:");
    	System.out.println(" ");
    	System.out.println("           --help                              Show help about "+this.getScope()+" commands");
    	System.out.println("");
    	System.out.println("      "+this.getScope()+" sub commands:");
       	System.out.println("");
    	System.out.println("        find {<query>}                       List active users by query, for example 'WHERE code=jane@studio.example'. Leave empty and all users will be returned.");
    	System.out.println("          --attributes <attr>                  Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
    	System.out.println("");    	
    	System.out.println("        invite {<options>} <E-mail>          Invite a user to ixtaro (create), to join at a certain clearance. If this is the first time user is invited to ixtaro, they will have to activate their account before they join.");
    	System.out.println("          --clearance <clearance>          (Optional) The clearance user should have, default is 'user' - only allowed to receive packages and upload to/download from their home share. "
    			+ "'employee' - given full access to all shares, invite users and create shares. 'admin' - employee clearance with added ability to administrate/configure Ixtaro. Employee/Admin clearance can only be granted by administrators.");
    	System.out.println("          --queue <queue>                  (Optional) The queue user job's should be bound to, can be overridden by queue constraints for an involved share.");
    	System.out.println("          --yes|-y                         (Optional) Answer yes to all questions (non interactive mode).");
    	System.out.println("");  
    	System.out.println("        report <ID|query>                    Print a report - debug information about the user. Omit query or use keyword 'all' and all users will be reported.");
    	System.out.println("");
    	System.out.println("        disable <user name or id>            Disable a user.");
    	System.out.println("        enable <user name or id>             Enable a user.");
    	System.out.println("");
    	System.out.println("        clearance <clearance>                Change user clearance.");
    	System.out.println("");
    	System.out.println("        get_api_key                          Retrive your API KEY, used for setting up an authenticated API environment/Python API.");
    	// The second report entry, with its --full option, is listed only when
    	// ASCommon.supportRole() returns true.
    	if (ASCommon.supportRole()) {
    		System.out.println("");
        	System.out.println("        report <ID or E-mail>                Print a report - debug information about the user.");
        	System.out.println("          --full                            Generate a full/detailed report (admin only).");
    	}
    	System.out.println("");
    	System.out.println("        delete {--force} <ID>                Delete user, will fail if user is in use by ixtaro and --force not given. DELETE CANNOT BE UNDONE!");
    	System.out.println("");
   	System.out.println("      ");
    	this.printHelpFooter();
	}
      
    @Override
    public String getScope() {
    	return SCOPE;
    }
	
	/**
	 * Prints the inherited report for the query with no workspace placeholder and always returns
	 * null.
	 */
	protected String report(boolean full,String query) {
		System.out.println(super.report(null,query,full));
		return null;
    }

}
