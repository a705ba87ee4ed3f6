/*
 * Implements the share command, and as with the other subcommand classes, all work happens in the
 * constructor. It reads the subcommand, handles help, rebases the inherited argument indices past
 * it and dispatches by name. Create checks the share type: a root share needs at least one
 * platform path, and the given paths are joined into one "paths" string, while a standard or user
 * share needs a parent and a path. Edit gathers every option first, refuses to run when none is
 * present, and sends only the ones given. A report subcommand prints output built by the
 * superclass report.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;

import org.json.simple.JSONObject;

/**
 * Sub command class supporting share feature.
 */
public class ASCLIShare extends ASCLICommon {

	final static String SCOPE = "share";

	/**
	 * The subcommand comes from the inherited getParameter, and the exception from the superclass
	 * constructor or from parsing is passed on to the caller.
	 */
	public ASCLIShare(final String[] argv, int beginIndex) throws Exception {
		super(argv, SCOPE, SCOPE, beginIndex);
		this.subcommand = this.getParameter(0, new String[] {"--help", "-h"}, new String[0]);
		// Print help
		if (this.hasOption("help", "h")) {
			this.printCommandHelp(true);
			System.exit(0);
			// System.exit does not return normally, so the return only makes sure, as far as the
			// compiler can tell, that no dispatch code follows.
			return;
		}
		if (this.subcommand == null)
			error("Need " + this.getScope() + " sub command given!");

		this.subcommand = this.subcommand.toLowerCase();
		// At this point stopIndex is treated as the subcommand's position. The next-option and
		// begin indices move one past it, and stopIndex is widened to the end of argv.
		this.nextOptionIndex = this.stopIndex + 1;
		this.beginIndex = this.nextOptionIndex;
		this.stopIndex = argv.length;

		if (this.subcommand.equals("find")) {
			// Unlike the queue find, no filter object is passed. The query from getLastParameter
			// may be null and is passed as is.
			System.out.println("\n"
					+ this.prettyPrintJSONArray(this.find(null, this.getLastParameter(), this.getOptionStringValue("attributes"))));
		} else if (this.subcommand.equals("create")) {
			JSONObject data = new JSONObject();
			String type = this.getOptionStringValue("type");
			if (type == null)
				this.commandError("Need share type!");
			// The type is normalised before checking, so " Root " becomes "root". Anything other
			// than root, standard or user is reported through commandError.
			type = type.toLowerCase().trim();
			if (!type.equals("root") && !type.equals("standard") && !type.equals("user"))
				this.commandError("What share type is '" + type + "?");

			String n = this.getOptionStringValue("code");
			if (n == null)
				this.commandError("Need share code!");
			data.put("code", n);
			n = this.getOptionStringValue("status");
			if (n != null)
				data.put("status", n);
			n = this.getOptionStringValue("description");
			if (n != null)
				data.put("description", n);
			// The type only decides which options are read: root reads platform paths and server
			// options, and the other two types read parent, path, queue and email.
			if (type.equals("root")) {
				String pm = this.getOptionStringValue("path_mac");
				String pmv = this.getOptionStringValue("path_mac_vpn");
				String pw = this.getOptionStringValue("path_windows");
				String pwv = this.getOptionStringValue("path_windows_vpn");
				String pl = this.getOptionStringValue("path_linux");
				String plv = this.getOptionStringValue("path_linux_vpn");

				// VPN paths alone do not satisfy this check. At least one of the Mac, Windows or
				// Linux paths must be given.
				if (pm == null && pw == null && pl == null)
					this.commandError("Please give at least one Mac,Windows or Linux path for new share!");
				// The paths are joined in the fixed order mac, mac_vpn, linux, linux_vpn, windows,
				// windows_vpn, and the length check adds a comma only after the first entry. For
				// example, pm "/a" and pw "W:" give "mac=/a,windows=W:".
				String t = "";
				if (pm != null)
					t += (t.length() > 0 ? "," : "") + "mac=" + pm;
				if (pmv != null)
					t += (t.length() > 0 ? "," : "") + "mac_vpn=" + pmv;
				if (pl != null)
					t += (t.length() > 0 ? "," : "") + "linux=" + pl;
				if (plv != null)
					t += (t.length() > 0 ? "," : "") + "linux_vpn=" + plv;
				if (pw != null)
					t += (t.length() > 0 ? "," : "") + "windows=" + pw;
				if (pwv != null)
					t += (t.length() > 0 ? "," : "") + "windows_vpn=" + pwv;
				data.put("paths", t);
				// The default flag is sent only as true. Leaving out --default adds no key rather
				// than sending false.
				boolean defa = this.hasOption("default");
				String se = this.getOptionStringValue("server");
				String seo = this.getOptionStringValue("siteserver");

				if (se != null)
					data.put("server", se);
				if (seo != null)
					data.put("siteserver", seo);
				if (defa)
					data.put("default", true);
			} else {
				// Standard and user shares must name a parent and a path, while queue and email
				// are optional.
				n = this.getOptionStringValue("parent");
				if (n == null)
					this.commandError("Need parent share ID or code!");
				data.put("parent", n);
				n = this.getOptionStringValue("path");
				if (n == null)
					this.commandError("Need share path, absolute or relative to share root (sub/folder)!");
				data.put("path", n);
				n = this.getOptionStringValue("queue");
				if (n != null)
					data.put("queue", n);
				n = this.getOptionStringValue("email");
				if (n != null)
					data.put("email", n);
			}
			System.out.println("\n" + this.prettyPrintJSONArray(this.postEvent(this.uri + "/create", data, null)));
		} else if (this.subcommand.equals("edit")) {
			// Every edit option is read before any checks, so the nothing-to-edit test below can
			// see all of them at once.
			String c = this.getOptionStringValue("code");
			String s = this.getOptionStringValue("status");
			String pm = this.getOptionStringValue("path_mac");
			String pmv = this.getOptionStringValue("path_mac_vpn");
			String pw = this.getOptionStringValue("path_windows");
			String pwv = this.getOptionStringValue("path_windows_vpn");
			String pl = this.getOptionStringValue("path_linux");
			String plv = this.getOptionStringValue("path_linux_vpn");
			boolean defa = this.hasOption("default");
			String se = this.getOptionStringValue("server");
			String seo = this.getOptionStringValue("siteserver");
			boolean clearserver = this.hasOption("server_clear");
			String cleardserver_siteserver = this.getOptionStringValue("siteserver_clear");
			String pa = this.getOptionStringValue("parent");
			String pt = this.getOptionStringValue("path");
			String q = this.getOptionStringValue("queue");
			String e = this.getOptionStringValue("email");
			// The target share, given by ID or by query, is the last parameter.
			String o = this.getLastParameter();
			if (o == null)
				this.commandError("Please supply ID of share or query!");
			// The command counts as empty only when all seventeen options are absent, with the two
			// flag options counting as absent when false.
			if (c == null && s == null && pm == null && pmv == null && pl == null &&
					plv == null && pw == null && pwv == null && !defa && se == null && seo == null &&
					!clearserver && cleardserver_siteserver == null && pa == null && pt == null && q == null &&
					e == null)
				this.commandError("Nothing to edit!");
			JSONObject data = new JSONObject();
			if (c != null)
				data.put("code", c);
			if (s != null)
				data.put("status", s);

			// The paths are built in the same order and format as in create, but the key is sent
			// only when at least one path was given, so edit never sends an empty "paths".
			String t = "";
			if (pm != null)
				t += (t.length() > 0 ? "," : "") + "mac=" + pm;
			if (pmv != null)
				t += (t.length() > 0 ? "," : "") + "mac_vpn=" + pmv;
			if (pl != null)
				t += (t.length() > 0 ? "," : "") + "linux=" + pl;
			if (plv != null)
				t += (t.length() > 0 ? "," : "") + "linux_vpn=" + plv;
			if (pw != null)
				t += (t.length() > 0 ? "," : "") + "windows=" + pw;
			if (pwv != null)
				t += (t.length() > 0 ? "," : "") + "windows_vpn=" + pwv;
			if (t.length() > 0)
				data.put("paths", t);
			if (defa)
				data.put("default", true);
			if (se != null)
				data.put("server", se);
			if (seo != null)
				data.put("siteserver", seo);
			// server_clear is a flag sent as true. siteserver_clear carries the site code or ID
			// given with it.
			if (clearserver)
				data.put("server_clear", true);
			if (cleardserver_siteserver != null)
				data.put("siteserver_clear", cleardserver_siteserver);
			if (pa != null)
				data.put("parent", pa);
			if (pt != null)
				data.put("path", pt);
			if (q != null)
				data.put("queue", q);
			if (e != null)
				data.put("email", e);

			// Only the supplied fields are sent, and o is passed as the share being edited.
			System.out.println("\n" + this.prettyPrintJSONArray(this.putEvent(this.uri + "/edit", data, null, o)));
		} else if (this.subcommand.equals("setting")) {
			this.processSettingsCommand();
		} else if (this.subcommand.equals("metadata")) {
			this.processMetadataCommand();
		} else if (this.subcommand.equals("delete")) {
			String s = this.getLastParameter();
			if (s == null)
				this.commandError("Please supply code/name or ID of share  to delete!");
			// The body is an empty JSONObject, and the share is identified only by the last
			// parameter.
			System.out.println("\n" + this.prettyPrintJSONArray(this.deleteEvent(this.uri + "/delete", new JSONObject(), s)));
		} else if (this.subcommand.equals("report")) {
			// --full is read as a flag and passed along with the query to the report method below.
			this.report(this.hasOption("full"), this.getLastParameter());
		} else
			this.error("The '" + this.getScope() + "' subcommand '" + this.subcommand
					+ "' is not known to ixtaro!");
	}

	@Override
	public void printCommandHelp(boolean noHeader) {

		// When noHeader is true, the inherited printHelp(false) replaces the usage lines. The
		// constructor's help path uses this form.
		if (noHeader)
			this.printHelp(false);
		else {
			System.out.println("Usage:");
			System.out.println("");
			System.out.println(
					"  ixtaro {<global options>} " + this.getScope() + " {<subcommand options>} {<subcommand arguments>}");
		}
		System.out.println(" ");
		System.out.println("    " + this.getScope() + ":");
		System.out.println(" ");
		System.out.println("      Common " + this.getScope() + " options:");
		System.out.println(" ");
		System.out
				.println("       --help                              Show help about " + this.getScope() + " commands");
		System.out.println("");
		System.out.println("      " + this.getScope() + " sub commands:");
		System.out.println("");
		System.out.println(
				"      find {<query>}                       List active shares by query, for example 'WHERE code=projects'. Leave empty and all shares will be returned.");
		System.out
				.println("        --attributes <attr>                Commma(,) separated list of attributes to query, 'all' will return all accessible attributes.");
		System.out.println("");
		System.out.println("      create {<data>}                       Create a new share.");
		System.out.println("");
		System.out.println("        Common create options:");
		System.out.println("          --type <code>                     The type of share, valid input are: 'root','standard' or 'user'.");
		System.out.println("          --code <code>                     Name of the share, must be unique among existing shares/shares/sites and contain characaters A-Za-z0-9_- only.");
		System.out.println("          --status <status>                 New status of the share, valid input are 'enabled' or 'disabled'.");
		System.out.println("          --description \"<description>\"   Root share description.");
		System.out.println("");
		System.out.println("        Root share create options:");
		System.out.println("          --path_mac <path>                 Path on Mac platform.");
		System.out.println("          --path_windows <path>             Path on Windows platform.");
		System.out.println("          --path_linux <path>               Path on Linux platform.");
		System.out.println("          --path_mac_vpn <path>             VPN path on Mac platform - for recognizing drag-n-dropped files from over VPN, mirrored path download suggested.");
		System.out.println("          --path_windows_vpn <path>         VPN path on Windows platform - for recognizing drag-n-dropped files from over VPN, mirrored path download suggested.");
		System.out.println("          --path_linux_vpn <path>           VPN path on Linux platform - for recognizing drag-n-dropped files from over VPN, mirrored path download suggested.");
		System.out.println("          --default                         Make share the default share - hooks will run on the client serving share, drop-off transfers not having share/share defined will end up in a ixtaro/ subfolder here.");
		System.out.println("          --server <hostname or client id>  Assign a server to the share - have client/computer serve files and answer to remote file operations. If default share, job hooks will be run by this host.");
		System.out.println("          --siteserver <hostname or client id>   Let client/computer serve share for the site it is member of. Client has to be first be assigned to a site, see 'site' CLI command.");
		System.out.println("");
		System.out.println("        Standard/user share options:");
		System.out.println("          --path <path>                     Location of share relative share, i.e. the subfolder share resides within.");
		System.out.println("          --parent <share_code_or_id>       Name or ID of share share should reside on.");
		System.out.println("          --queue <queue uri>               URI of the queue share jobs will be forced to (applies to clients), employees will be allowed to choose other queues.");
		System.out.println("");

		System.out.println("      edit {<data>} <share code or id>     Modify a share.");
		System.out.println("");
		System.out.println("        Common edit options:");
		System.out.println("          --code <code>                     New name of the share, must be unique among existing shares/shares/sites and contain characaters A-Za-z0-9_- only.");
		System.out.println("          --status <status>                 New status of the share, valid input are 'enabled' or 'disabled'.");
		System.out.println("");
		System.out.println("        Root share edit options:");
		System.out.println("          --path_mac <path>                 Path on Mac platform.");
		System.out.println("          --path_windows <path>             Path on Windows platform.");
		System.out.println("          --path_linux <path>               Path on Linux platform.");
		System.out.println("          --path_mac_vpn <path>             VPN path on Mac platform - for recognizing drag-n-dropped files from over VPN, mirrored path download suggested.");
		System.out.println("          --path_windows_vpn <path>         VPN path on Windows platform - for recognizing drag-n-dropped files from over VPN, mirrored path download suggested.");
		System.out.println("          --path_linux_vpn <path>           VPN path on Linux platform - for recognizing drag-n-dropped files from over VPN, mirrored path download suggested.");
		System.out.println("          --default                         Make share the default share - hooks will run on the client serving share, drop-off transfers not having share/share defined will end up in a ixtaro/ subfolder here.");
		System.out.println("          --server <hostname or client id>  Assign a server to the share - have client/computer serve files and answer to remote file operations. If default share, job hooks will be run by this host.");
		System.out.println("          --server_clear                    Clear/de-assign current server.");
		System.out.println("          --siteserver <hostname or client id>{,..}   Have client(s) serve share at the site it is located at. Client has to be first be assigned to a site, see 'site' CLI command.");
		System.out.println("          --siteserver_clear <site code or id>   Clear/de-assign current site server.");
		System.out.println("");
		System.out.println("        Standard/user share options:");
		System.out.println("          --path <new path>                 Updated subfolder, relative share, that share should reside.");
		System.out.println("          --parent <share_code_or_id>       Move share to another volume.");
		System.out.println("          --queue <queue uri>               Update the URI of the queue that share jobs will be forced to (applied to clients users), employees will be allowed to choose other queues. To remove queue constraint, supply '-'.");
		// The report section is printed only when ASCommon.supportRole() is true, while the report
		// subcommand itself is dispatched without that check.
		if (ASCommon.supportRole()) {
			System.out.println("");
			System.out.println(
					"      report <share code or id>             (Support) Print a report - debug information about the share. Use keyword 'all' and all shares will be included in report.");
			System.out.println("        --full                             Include all data, for example shares.");
		}
		System.out.println("");
		// The shared setting and metadata help for this scope sits between the share-specific
		// sections and delete.
		this.printCommonCommandHelp(SCOPE);

		System.out.println("        delete <share ID or code>           Delete share (and its sub shares if volume), will fail if active jobs are using the share.");
		System.out.println("");
		System.out.println("      ");
		this.printHelpFooter();
	}

	@Override
	public String getScope() {
		return SCOPE;
	}

	/**
	 * Prints the string from the superclass report, with null as its first argument and the flag
	 * passed last, then returns null.
	 */
	protected String report(boolean full, String query) {
		System.out.println(super.report(null, query, full));
		return null;
	}


}
