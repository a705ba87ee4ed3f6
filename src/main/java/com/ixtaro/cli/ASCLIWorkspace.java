/*
 * Runs workspace subcommands from the command line. A help option prints help and exits with 0;
 * otherwise the first parameter is lowercased and dispatched. "info" prints the result of find,
 * "edit" gathers --name and --url into a JSON object and puts it to uri + "/edit", "setting" and
 * "metadata" go to the inherited processors, and "report" prints the inherited report. A missing
 * or unknown subcommand is passed to error.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;

import org.json.simple.JSONObject;

public class ASCLIWorkspace extends ASCLICommon {
	
	static final String SCOPE = "workspace";
	
	@SuppressWarnings("unchecked")
	public ASCLIWorkspace(String[] argv, int beginIndex) throws Exception {
		super(argv, SCOPE, SCOPE, beginIndex);
		this.subcommand = this.getParameter(0, new String[]{"--help","-h"}, new String[0]);
		if (this.hasOption("help","h")) {
			this.printCommandHelp(true);
			System.exit(0);
			return;
		}
		if (subcommand==null) {
			this.error("Need "+this.getScope()+" sub command given!");
		}
		subcommand = subcommand.toLowerCase();
		// Options are parsed from just after the subcommand through to the end of argv.
		this.beginIndex = nextOptionIndex = stopIndex+1;
		stopIndex = argv.length;
		// Deliver action on server
		if (subcommand.equals("information") || subcommand.equals("info")) {
			JSONObject d = new JSONObject();
			System.out.println("\n"+prettyPrintJSONArray(this.find(null, null, d,null)));
		} else if (subcommand.equals("edit")) {
			JSONObject d = new JSONObject();
			if (this.hasOption("name")) d.put("name", this.getOptionStringValue("name"));
			if (this.hasOption("url")) d.put("url", this.getOptionStringValue("url"));
			// Edit needs at least one of --name or --url; an empty object is passed to
			// commandError.
			if (d.size()==0) this.commandError("Please supply attributes to edit!");
			System.out.println("\n"+prettyPrintJSONArray(this.putEvent(uri+"/edit", d, null, null)));
		} else if (subcommand.equals("setting")) {
			this.processSettingsCommand();
		} else if (subcommand.equals("metadata")) {
			this.processMetadataCommand();
		} else if (subcommand.equals("report")) {
			report(this.hasOption("full"));
		} else {
			this.error("The '"+this.getScope()+"' subcommand '"+subcommand+"' is not known to ixtaro!");
		}
		
	}
	
	/**
	 * The full form prints the general help; otherwise a one-line usage is printed, and the report
	 * entries appear only when supportRole() is true.
	 */
	public void printCommandHelp(boolean full) {
		if (full) {
			this.printHelp(false);
		} else {
			System.out.println("Usage:");
			System.out.println("");
			System.out.println("  ixtaro {<global options>} "+this.getScope()+" {<subcommand options>} {<subcommand arguments>}");
		}
		System.out.println(" ");
		System.out.println("    "+this.getScope()+":");
		System.out.println(" ");
		System.out.println("      Common "+this.getScope()+" options:");
		System.out.println(" ");
		System.out.println("        --help                             Show help about "+this.getScope()+" commands");
		System.out.println("");
		System.out.println("        info                               Show information about the ixtaro domiin/workspace.");
		System.out.println("");
		System.out.println("        edit {<data>} <ID or query>        Edit global attributes of your registered workspace.");
		System.out.println("          --name <name>                      (Optional) Set the name of your domain, as presented to users.");
		System.out.println("          --url <url>                        (Optional) Set the URL to your company homepage, logos presented in mails and web portal will link to this address.");
		if (ASCommon.supportRole()) {
			System.out.println("");
			System.out.println("        report                             (Support) Print a report - debug information about the workspace.");
			System.out.println("          --full                             Generate a full/detailed report.");
		}
		System.out.println("");
		this.printCommonCommandHelp( SCOPE);
		System.out.println("                                          (For a complete listing of available workspace settings, please visit: "+ASCommon.SUPPORT_URL+"/settings)");
		this.printHelpFooter();
	}

	public String getScope() {
		return SCOPE;
	}

	/**
	 * Prints the inherited report for the "${workspace_code}" placeholder and always returns null.
	 */
	protected String report(boolean full) {
		System.out.println(super.report("${workspace_code}", null, full));
		return null;
	}

	
}
