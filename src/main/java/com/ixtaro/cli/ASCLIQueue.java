/*
 * Implements the queue command, and the constructor alone parses and runs it, so building the
 * object is the whole action. The constructor takes the first argument at or after the given index
 * that is not a help flag as the subcommand. If help was asked for, it prints help and exits;
 * otherwise it moves the inherited index fields past the subcommand and dispatches on the
 * lowercased name. Each branch fills a JSONObject from options, sends it through an inherited
 * find, post, put or delete call, and prints the pretty-printed reply.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;

import org.json.simple.JSONObject;

/**
 * Sub command class supporting queue feature.
 */
public class ASCLIQueue extends ASCLICommon {

	/**
	 * Scope key handed to the superclass and to printCommonCommandHelp, and used in help and error
	 * text.
	 */
	final static String SCOPE = "job";

	/**
	 * The subcommand must be the first token from beginFromIndex that is not --help or -h (matched
	 * case-insensitively). Any other leading token, including an option, becomes the subcommand.
	 */
	public ASCLIQueue(final String[] argv, int beginFromIndex) throws Exception {
		super(argv, SCOPE, "job", beginFromIndex);
		this.subcommand = null;
		for (int i = beginFromIndex; i < argv.length; i++) {
			if (argv[i].equalsIgnoreCase("--help") || argv[i].equalsIgnoreCase("-h")) {
				continue;
			} else {
				this.subcommand = argv[i];
				// Records where the subcommand sits, and the index fields are rebased from this
				// position further down.
				this.stopIndex = i;
				break;

			}
		}
		// Print help
		if (this.hasOption("help", "h")) {
			this.printCommandHelp(true);
			// System.exit does not return normally, so the return only makes sure, as far as the
			// compiler can tell, that no dispatch code follows.
			System.exit(0);
			return;
		}
		// The subcommand is still null only when no non-help token was found after beginFromIndex.
		if (this.subcommand == null)
			error("Need " + this.getScope() + " sub command given!");

		// Lowercasing lets "FIND" or "Create" match the lowercase names in the chain below.
		this.subcommand = this.subcommand.toLowerCase();
		// Example: argv {"queue","create","--code","x"} with beginFromIndex 1 gives subcommand
		// "create" at index 1. Begin and next-option index then become 2, and the stop index
		// becomes 4.
		this.nextOptionIndex = this.stopIndex + 1;
		this.beginIndex = this.nextOptionIndex;
		this.stopIndex = argv.length;
		if (this.subcommand.equals("find")) {
			JSONObject filters = new JSONObject();
			// The list is narrowed with the fixed type value 2, the same value create puts into
			// new entries.
			filters.put("type", 2);

			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.find(null, this.getLastParameter(), filters,
							this.getOptionStringValue("attributes")))
					+ "\n\n(tip: Run a report on a queue to get more detailed information.)");
		} else if (this.subcommand.equals("create")) {
			JSONObject data = new JSONObject();
			// Sends the same type value 2 that find filters on.
			data.put("type", 2);

			String n = this.getOptionStringValue("code");
			if (n == null)
				this.commandError("Need unique queue name(code)!");
			data.put("code", n);
			n = this.getOptionStringValue("parent");
			// A parent of "root" in any case is left out of the data, just like an absent parent.
			if (n != null && !n.equalsIgnoreCase("root"))
				data.put("parent", n);
			// -2 is the "not given" sentinel. For example, --priority -1 gives i = -1, which
			// passes the -2 < i test and is sent. A non-numeric value makes Integer.valueOf throw
			// NumberFormatException out of the constructor.
			int i = this.hasOption("priority") ? Integer.valueOf(this.getOptionStringValue("priority")) : -2;
			if (-2 < i)
				data.put("priority", i);
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.postEvent(this.uri + "/create", data, "${workspace_code}")));
		} else if (this.subcommand.equals("edit")) {
			String n = this.getOptionStringValue("code");
			int i = this.hasOption("priority") ? Integer.valueOf(this.getOptionStringValue("priority")) : -2;
			String pa = this.getOptionStringValue("parent");
			String q = this.getLastParameter();
			if (q == null)
				this.commandError("Please supply name or ID of job to " + this.subcommand + "!");
			// The test -1 > i holds only for the sentinel (or lower), so supplying --priority -1
			// on its own counts as something to edit.
			if (n == null && -1 > i && pa == null)
				this.commandError("Nothing to edit!");
			JSONObject data = new JSONObject();
			if (n != null)
				data.put("code", n);
			if (pa != null)
				data.put("parent", pa);
			if (-2 < i)
				data.put("priority", i);
			// The data carries only the fields that were supplied, and q names the target queue.
			System.out.println("\n" + this.prettyPrintJSONArray(this.putEvent(this.uri + "/edit", data, null, q)));
		} else if (this.subcommand.equals("disable")) {
			String q = this.getLastParameter();
			if (q == null)
				this.commandError("Please supply name or ID of job to " + this.subcommand + "!");
			JSONObject data = new JSONObject();
			// Disable and enable differ only in the status value sent through the edit endpoint:
			// "paused" here, "waiting" below.
			data.put("status", "paused");
			System.out.println("\n" + this.prettyPrintJSONArray(this.putEvent(this.uri + "/edit", data, null, q)));
		} else if (this.subcommand.equals("enable")) {
			String q = this.getLastParameter();
			if (q == null)
				this.commandError("Please supply name or ID of job to " + this.subcommand + "!");
			JSONObject data = new JSONObject();
			data.put("status", "waiting");
			System.out.println("\n" + this.prettyPrintJSONArray(this.putEvent(this.uri + "/edit", data, null, q)));
		} else if (this.subcommand.equals("setting")) {
			this.processSettingsCommand();
		} else if (this.subcommand.equals("metadata")) {
			this.processMetadataCommand();
		} else if (this.subcommand.equals("delete")) {
			String id = this.getLastParameter();
			if (id == null)
				this.commandError("Please supply ID of job  to purge/delete!");
			JSONObject data = new JSONObject();
			// The body is empty, and the target is passed only as the id argument.
			System.out.println("\n" + this.prettyPrintJSONArray(this.deleteEvent(this.uri + "/delete", data, id)));
		} else
			this.error("The '" + this.getScope() + "' subcommand '" + this.subcommand
					+ "' is not known to ixtaro!");
	}

	@Override
	public void printCommandHelp(boolean noHeader) {

		// When noHeader is true, the inherited printHelp(false) replaces the usage lines. The
		// constructor's help path uses this form.
		if (noHeader) {
			this.printHelp(false);
		} else {
			System.out.println("Usage:");
			System.out.println("");
			System.out.println(
					"  ixtaro {<global options>} " + this.getScope() + " {<subcommand options>} {<subcommand arguments>}");
		}
		System.out.println(" ");
		System.out.println("        Common " + this.getScope() + " options:");
		System.out.println(" ");
		System.out.println("           --help                            Show help about " + this.getScope() + " commands");
		System.out.println("");
		System.out.println(
				"        find <query>                      List active queues by query, for example 'WHERE code=high_prio'");
		System.out
				.println("          --attributes <attr>                 Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
		System.out.println("");
		System.out
				.println("        create ..                         Create a new queue");
		System.out.println("");
		System.out.println("          --code <queue_name>             New queue unique name.");
		System.out.println("          --parent <queue_uri>            URI of parent queue, leave out or supply 'root' to have queue created at root level.");
		System.out
				.println("          --priority <priority>           Queue priority, in the range 1(lowest)..1000(highest). Leave out or supply '-1' to inherit parent queue priority. Root queues with no priority defined will default to priority medium 500.");
		System.out.println("");
		System.out.println("        edit <ID or query>                Edit a queue.");
		System.out.println("          --code <new_name>               Give queue a new unique name.");
		System.out
				.println("          --priority <priority>           New wueue priority, in the range 1(lowest)..1000(highest). Leave out or supply '-1' to inherit parent queue priority. Root queues with no priority defined will default to priority 500.");
		System.out.println("");
		System.out.println("        disable <ID or query>             Disable a queue.");
		System.out.println("        enable <ID or query>              Enable a disabled queue.");
		System.out.println("");
		// The shared setting and metadata help for this scope is printed between enable and
		// delete, followed by the settings link.
		this.printCommonCommandHelp(SCOPE);

		System.out.println(
				"                                      (For a complete listing of available queue settings, please visit: "
				+ ASCommon.SUPPORT_URL + "/settings)");
		System.out.println("");

		System.out.println(
				"        delete <ID>                       Remove an (unused) queue from Ixtaro.");
		System.out.println("");
		this.printHelpFooter();
	}

	@Override
	public String getScope() {
		return SCOPE;
	}

	@Override
	public String strScope() {
		return "queue";
	}


}
