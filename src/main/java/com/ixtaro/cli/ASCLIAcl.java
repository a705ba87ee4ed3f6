/*
 * Runs the 'acl' command: the constructor reads the subcommand, checks its options and sends the
 * request right away, so building the object is the whole command. Argument parsing, the request
 * helpers (find, postEvent, putEvent, deleteEvent), error reporting and printing all come from
 * ASCLICommon. This class drives them through the inherited index fields and the uri field. Create
 * and edit build a JSONObject body from options and turn the read and write flags into booleans.
 * Find, report, edit and delete take their target from the last positional parameter, and each
 * reply is pretty-printed as a JSON array.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;

import org.json.simple.JSONObject;

public class ASCLIAcl extends ASCLICommon {

	final static String SCOPE = "acl";

	/**
	 * The scope name is passed to ASCLICommon twice, together with the position of the scope word
	 * in argv.
	 */
	public ASCLIAcl(String[] argv, int scopeIndex) throws Exception {
		super(argv, SCOPE, SCOPE, scopeIndex);
		subcommand = this.getParameter(0, new String[] { "--help", "-h" },
				new String[] {});
		// Help is checked before the missing-subcommand error, so 'acl --help' prints full help
		// and exits with status 0 instead of failing.
		if (this.hasOption("help", "h")) {
			this.printCommandHelp(true);
			System.exit(0);
			return;
		}
		// Make sure a subcommand was given
		if (subcommand == null) {
			error("Need " + getScope() + " sub command given!");
		}
		// Lowercasing lets 'FIND' or 'Create' match the lowercase names tested below.
		subcommand = subcommand.toLowerCase();
		// Moves the inherited parsing range to start just after the old stopIndex and end at
		// argv.length, so option and last-parameter lookups below read the arguments that follow
		// the subcommand.
		beginIndex = nextOptionIndex = stopIndex + 1;
		stopIndex = argv.length;
		if (subcommand.equals("find")) {
			// Find acls
			System.out
					.println("\n"
							+ this.prettyPrintJSONArray(this.find(null,
									this.getLastParameter(),
									this.getOptionStringValue("attributes"))));
		} else if (subcommand.equals("report")) {
			// Report
			this.report(this.hasOption("full"), this.getLastParameter());
		} else if (subcommand.equals("create")) {
			// Request body for create; ident and target are always set, and read and write are
			// always set as booleans.
			JSONObject d = new JSONObject();
			String ident = this.getOptionStringValue("ident");
			if (ident == null) {
				this.commandError("Need new ACL ident!");
			}
			if (ident.indexOf(":") == 0) {
				this.commandError("ACL ident has to be on the form <scope>:<id>!");
			}
			d.put("ident", ident);
			String user = this.getOptionStringValue("target");
			if (user == null) {
				this.commandError("Need new ACL target!");
			}
			if (user.indexOf(":") == 0) {
				this.commandError("ACL target has to be on the form <scope>:<id>!");
			}
			d.put("target", user);
			// A missing read option becomes the empty string, which matches none of the four
			// accepted spellings and so reaches commandError.
			String read = this.getOptionStringValue("read");
			if (read != null) {
				read = read.toLowerCase().trim();
			} else {
				read = "";
			}
			if (!(read.equals("true") || read.equals("false")
					|| read.equals("0") || read.equals("1"))) {
				this.commandError("ACL read has to be on the form 'false','0','true','1'!");
			}
			// Only 'true' or '1' store true; for example ' TRUE ' is trimmed and lowercased to
			// 'true' and stores true, while '0' stores false.
			d.put("read", (read.equals("true") || read.equals("1")));
			String write = this.getOptionStringValue("write");
			if (write != null) {
				write = write.toLowerCase().trim();
			} else {
				write = "";
			}
			if (!(write.equals("true") || write.equals("false")
					|| write.equals("0") || write.equals("1"))) {
				this.commandError("ACL write has to be on the form 'false','0','true','1'!");
			}
			d.put("write", (write.equals("true") || write.equals("1")));
			// Path and clearance are sent as given and only when the option is present, so the
			// body omits them otherwise.
			if (this.hasOption("path")) {
				d.put("path", this.getOptionStringValue("path"));
			}
			if (this.hasOption("clearance")) {
				d.put("clearance", this.getOptionStringValue("clearance"));
			}
			// The create request is posted to uri + "/create", and its reply is printed as a JSON
			// array after a blank line.
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.postEvent(this.uri
							+ "/create", d, null)));
		} else if (subcommand.equals("edit")) {
			// Unlike create, every field here is optional, so the body carries only the options
			// the user named.
			JSONObject d = new JSONObject();
			// Need ID
			// JSON data
			if (this.hasOption("read")) {
				// Same rule as create: read must be one of true, false, 1 or 0 in any case and
				// with spaces trimmed.
				String read = this.getOptionStringValue("read");
				if (read != null) {
					read = read.toLowerCase().trim();
				} else {
					read = "";
				}
				if (!(read.equals("true") || read.equals("false")
						|| read.equals("0") || read.equals("1"))) {
					this.commandError("ACL read has to be on the form 'false','0','true','1'!");
				}
				d.put("read", (read.equals("true") || read.equals("1")));
			}
			if (this.hasOption("write")) {
				String write = this.getOptionStringValue("write");
				if (write != null) {
					write = write.toLowerCase().trim();
				} else {
					write = "";
				}
				if (!(write.equals("true") || write.equals("false")
						|| write.equals("0") || write.equals("1"))) {
					this.commandError("ACL write has to be on the form 'false','0','true','1'!");
				}
				d.put("write", (write.equals("true") || write.equals("1")));
			}
			if (this.hasOption("path")) {
				d.put("path", this.getOptionStringValue("path"));
			}
			if (this.hasOption("clearance")) {
				d.put("clearance", this.getOptionStringValue("clearance"));
			}
			// With no read, write, path or clearance option, the body stays empty and there is
			// nothing to send.
			if (d.isEmpty()) {
				this.commandError("Nothing to edit!");
			}
			// The last positional parameter picks which acl or acls to change, either by ID or by
			// query.
			String query = this.getLastParameter();
			if (query == null) {
				this.commandError("Please supply ID of acl or query!");
			}
			// The edit is sent with putEvent, with null as the third argument and the ID or query
			// as the fourth.
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.putEvent(this.uri
							+ "/edit", d, null, query)));
		} else if (subcommand.equals("setting")) {
			// No action for settings
		} else if (subcommand.equals("delete")) {
			// Need one parameter, ID or name
			String name_or_id = this.getLastParameter();
			if (name_or_id == null) {
				this.commandError("Please supply name or ID of acl  to delete!");
			}
			// The name or ID goes both into the body as 'id' and as the third argument of
			// deleteEvent.
			JSONObject d = new JSONObject();
			d.put("id", name_or_id);
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.deleteEvent(this.uri
							+ "/delete", d, name_or_id)));
		} else {
			// Any other subcommand word, after lowercasing, ends in error with the word echoed
			// back.
			this.error("The '" + getScope() + "' subcommand '" + subcommand
					+ "' is not known to ixtaro CLI!");
		}

	}

	/**
	 * With full set, the global help from printHelp(false) comes first; otherwise only a short
	 * usage line is printed before the acl section and the shared footer.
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
		System.out.println("      " + this.getScope() + " sub commands:");
		System.out.println("");
		System.out
				.println("      find {<query>}                       List active acls by query, for example 'WHERE status=disabled'. Leave empty and all acls will be returned.");
		System.out
				.println("          --attributes <attr>                   Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
		System.out.println("");
		System.out.println("      create {<data>}                      Create a new acl.");
		System.out.println("");
		System.out
				.println("         --ident <scope>:<id>              The entity ACL is applied to, for example 'user:alex@filmstudio.example'. Only 'user' scope is supported.");
		System.out.println("         --target <scope>:<id>             The target entity ACL is applied to, for example 'share:filmstudio-vfx'. Only 'share' scope is supported");
		System.out.println("         --read <true/1|false/0>           Read access granted, default is false/0.");
		System.out.println("         --write <true/1|false/0>          Write access granted, default is false/0");
		System.out.println("         {--path <path>}                   (Optional, defaults to '/' when scope is share).");
		System.out.println("");
		System.out.println("      edit <ID or query>                   Modify a acl.");
		System.out.println("");
		System.out.println("         --read <true/1|false/0>           Read access granted, default is false/0.");
		System.out.println("         --write <true/1|false/0>          Write access granted, default is false/0");
		System.out.println("         {--path <path>}                   (Optional, required when scope is share).");
		System.out.println("");
		System.out
				.println("                                           (For a complete listing of available acl settings, please visit: "
						+ ASCommon.SUPPORT_URL + "/settings)");
		System.out.println("");
		System.out.println("      delete <ID>                           Delete acl, will fail if acl is in use by Ixtaro.");
		System.out.println("");
		System.out.println("      ");
		this.printHelpFooter();
	}

	@Override
	public String getScope() {
		return SCOPE;
	}

	/**
	 * Prints the string built by ASCLICommon.report for this scope and query; the return value is
	 * always null.
	 */
	protected String report(boolean full, String query) {
		System.out.println(super.report(null, query, full));
		return null;
	}

}
