package com.ixtaro.cli;

import com.ixtaro.core.IxtaroCore;
import com.ixtaro.cli.common.ASCLICommon;

import org.json.simple.JSONObject;

public class ASCLIDomain extends ASCLICommon {

    public ASCLIDomain(String[] args, int argOffset) {
        super(args, "domain", "organization", argOffset);
        subCommand = getParameter(0, new String[] {"--help", "-h"}, new String[0]);

        if (hasOption("help", "h")) {
            printCommandHelp(true);
            System.exit(0);
            return;
        }

        if (subCommand == null) {
            error("Need " + getScope() + " sub command given!");
        }

        subCommand = subCommand.toLowerCase();

        // Subcommand arguments start after the subcommand itself
        argStart = argIndex = argCount + 1;
        argCount = args.length;

        if (subCommand.equals("information") || subCommand.equals("info")) {
            JSONObject filters = new JSONObject();

            System.out.println("\n" + prettyPrintJSONArray(find(null, null, filters, null)));
            return;
        } else if (subCommand.equals("edit")) {

            JSONObject item = new JSONObject();
            if (hasOption("name")) {
                item.put("name", getOptionStringValue("name"));
            }
            if (hasOption("url")) {
                item.put("url", getOptionStringValue("url"));
            }
            if (item.size() == 0) commandError("Please supply attributes to edit!");
            System.out.println("\n" + prettyPrintJSONArray(putEvent(basePath + "/edit", item, null, null)));

        } else if (subCommand.equals("setting")) {
            processSettingsCommand();
        } else if (subCommand.equals("metadata")) {
            processMetadataCommand();
        } else if (subCommand.equals("report")) {
            report(hasOption("full"));
        } else {
            error("The '" + getScope() + "' subcommand '" + subCommand + "' is not known to Ixtaro!");
        }
    }

    @Override
    public void printCommandHelp(boolean showDetailed) {
        if (showDetailed) {
            printHelp(false);
        } else {
            System.out.println("Usage:");
            System.out.println("");
            System.out.println("  ixtaro {<global options>} " + getScope() + " {<subcommand options>} {<subcommand arguments>}");
        }
        System.out.println(" ");
        System.out.println("    " + getScope() + ":");
        System.out.println(" ");
        System.out.println("      Common " + getScope() + " options:");
        System.out.println(" ");
        System.out.println("        --help                             Show help about " + getScope() + " commands");
        System.out.println("");
        System.out.println("        info                               Show information about the ixtaro domiin/workspace.");
        System.out.println("");
        System.out.println("        edit {<data>} <ID or query>        Edit global attributes of your registered organization.");
        System.out.println("          --name <name>                      (Optional) Set the name of your domain, as presented to users.");
        System.out.println("          --url <url>                        (Optional) Set the URL to your company homepage, logos presented in mails and web portal will link to this address.");
        if (IxtaroCore.isSupportEnabled()) {
            System.out.println("");
            System.out.println("        report                             (Support) Print a report - debug information about the domain.");
            System.out.println("          --full                             Generate a full/detailed report.");
        }
        System.out.println("");
        printCommonCommandHelp("domain");
        System.out.println("                                          (For a complete listing of available domain settings, please visit: " + IxtaroCore.documentationUrl + ")");

        printHelpFooter();
    }

    @Override
    public String getScope() {
        return "domain";
    }
    
    protected String report( boolean full) {
        System.out.println(super.report("${organization_code}", null, full));
        return null;
    }

}
