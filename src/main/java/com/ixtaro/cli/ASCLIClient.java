/*
 * Runs the 'client' command and, like ASCLIAcl, parses and performs the subcommand entirely inside
 * the constructor using helpers inherited from ASCLICommon. Find, edit and delete send requests
 * under the uri field and print the reply as a JSON array. The setting and metadata subcommands
 * are handed to inherited processors. Report adds a flag asking for client logs. The help text
 * shows the report subcommand only when ASCommon reports the support role.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;

import org.json.simple.JSONObject;

public class ASCLIClient extends ASCLICommon {

	final static String SCOPE = "client";

	public ASCLIClient(String[] argv, int scopeIndex) throws Exception {
		super(argv, SCOPE, SCOPE, scopeIndex);
		subcommand = this.getParameter(0, new String[] { "--help", "-h" },
				new String[] {});
		// Help is handled before the missing-subcommand error, so 'client -h' prints full help and
		// exits with status 0.
		if (this.hasOption("help", "h")) {
			this.printCommandHelp(true);
			System.exit(0);
			return;
		}
		// Make sure a subcommand was given
		if (subcommand == null) {
			error("Need " + getScope() + " sub command given!");
		}
		subcommand = subcommand.toLowerCase();
		// Moves the inherited parsing range past the subcommand word to the end of argv, so later
		// lookups read only the subcommand's arguments.
		beginIndex = nextOptionIndex = stopIndex + 1;
		stopIndex = argv.length;
		if (subcommand.equals("find")) {
			// Find clients
			System.out
					.println("\n"
							+ this.prettyPrintJSONArray(this.find(null,
									this.getLastParameter(),
									this.getOptionStringValue("attributes"))));
			// Printed after every find result, since the listed wan_ip is the detected address and
			// does not reflect an override_ip setting.
			System.out.println("\nNote: wan_ip is the detected IP, not the possible re-configured value.");
		} else if (subcommand.equals("report")) {
			// Report
			this.report(this.hasOption("full"),
					this.hasOption("include_client_log"),
					this.getLastParameter());
		} else if (subcommand.equals("edit")) {
			JSONObject d = new JSONObject();
			// Need ID
			// JSON data
			String status = this.getOptionStringValue("status");
			String site = this.getOptionStringValue("site");
			String override_ip = this.getOptionStringValue("override_ip");
			String query = this.getLastParameter();
			if (query == null) {
				this.commandError("Please supply name or ID of client to modify!");
			}
			// At least one of status, site or override_ip must be given; each given value is
			// copied into the body unchanged.
			if (status == null && site == null && override_ip == null) {
				this.commandError("Nothing to edit!");
			}
			if (status != null) {
				d.put("status", status);
			}
			if (site != null) {
				d.put("site", site);
			}
			if (site != null) {
				d.put("site", site);
			}
			if (override_ip != null) {
				d.put("override_ip", override_ip);
			}
			// Like acl edit, this goes through putEvent with null as the third argument and the ID
			// or query as the fourth.
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.putEvent(this.uri
							+ "/edit", d, null, query)));
		} else if (subcommand.equals("setting")) {
			// Process settings subcommand
			this.processSettingsCommand();
		} else if (subcommand.equals("metadata")) {
			// Metadata, like settings, is handled entirely by the inherited processor using the
			// current parsing range.
			this.processMetadataCommand();
		} else if (subcommand.equals("delete")) {
			// Need one parameter, ID or name
			String name_or_id = this.getLastParameter();
			if (name_or_id == null) {
				this.commandError("Please supply name or ID of client  to delete!");
			}
			JSONObject d = new JSONObject();
			d.put("id", name_or_id);
			// Deletion here goes through putEvent to uri + "/delete" with the name or ID as the
			// third argument and null as the fourth, the reverse of edit.
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.putEvent(this.uri
							+ "/delete", d, name_or_id, null)));
		} else {
			this.error("The '" + getScope() + "' subcommand '" + subcommand
					+ "' is not known to ixtaro CLI!");
		}

	}

	/**
	 * Follows the same layout as the acl help, plus a block on the override IP format and the
	 * shared common-command help for 'client'.
	 */
	@Override
	public void printCommandHelp(boolean full) {
		if (full) {
			printHelp(false);
		} else {
			System.out.println("Usage:");
			System.out.println("");
			System.out
					.println("  ixtaro {<global options>} " + this.getScope()
							+ " {<subcommand options>} {<subcommand arguments>}");
		}
		System.out.println(" ");
		System.out.println("    " + this.getScope() + ":");
		System.out.println(" ");
		System.out.println("      Common " + this.getScope() + " options:");
		System.out.println(" ");
		System.out.println("       --help                              Show help about "
				+ this.getScope() + " commands");
		System.out.println("");
		System.out.println("       " + this.getScope() + " sub commands:");
		System.out.println("");
		System.out
				.println("       find {<query>}                       List active clients by query, for example 'WHERE status=disabled'. Leave empty and all clients will be returned.");
		System.out
				.println("          --attributes <attr>                   Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
		System.out.println("");
		System.out.println("       edit <ID or query>                   Modify a client.");
		System.out.println("");
		System.out.println("         --status <status>                 New status of client.");
		System.out.println("         --site <site>                     The site client is at. Use 'hq' to clear site - assign it to main site.");
		System.out.println("         --override_ip <oipdefinitions>    Define what IP address a server should accept connections from when client attempts to connect, optionally defining local IP aswell.");
		System.out.println("");
		System.out.println("           Override IP definition format: <hostname/id>=<IP_remote>{:<IP_local>},.. (multiple entries may be specified, separated by a comma/,)");
		System.out.println("");
		System.out.println("             hostname/ID                   The hostname or ID of the remote client.");
		System.out.println("             IP_remote                     The IP address remote client is expected to connect from, instead of recorded remote WAN IP. Used when server is initializing the builtin firewall.");
		System.out.println("             IP_local                      The IP address server should be used when contacted by client, instead of recorded main premises WAN IP. Used when client is attempting to connect to the server.");
		System.out.println("");
		System.out.println("             Use 0.0.0.0 to remove an override IP configuration for a given client.");
		// The report subcommand is listed only for the support role, though the constructor
		// accepts 'report' either way.
		if (ASCommon.supportRole()) {
			System.out.println("");
			System.out
					.println("       report <ID|query>                   (Support) Print a report - debug information about the client. Omit query or use keyword 'all' and all clients will be reported.");
			System.out.println("          --include_client_log                  Client engine logs will be fetched (last 512KB) and included.");
		}
		System.out.println("");
		this.printCommonCommandHelp("client");
		System.out.println("                                           (For a complete listing of available client settings, please visit: "+ASCommon.SUPPORT_URL+"/settings)");
		System.out.println("");
		System.out.println("      delete <ID>                           Delete client, will fail if client is in use by Ixtaro.");
		System.out.println("");
		System.out.println("      ");
		this.printHelpFooter();
	}

	@Override
	public String getScope() {
		return SCOPE;
	}

	/**
	 * The include_client_log flag is always put into the extra body, either true or false, and
	 * passed with the query to ASCLICommon.report, whose string is printed; null is always
	 * returned.
	 */
	protected String report(boolean full, boolean include_client_log,
			String query) {

		JSONObject d = new JSONObject();
		d.put("include_client_log", include_client_log);
		System.out.println(super.report(null, query, full, d));

		return null;
	}

}
