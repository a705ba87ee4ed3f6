/*
 * Defines a command that passes all arguments to ASCLICommon with "main", an empty string and
 * index 0; it prints no help and returns a null scope.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.beust.jcommander.Parameters;

@Parameters(separators = "=", commandDescription = "Run ixtaro GUI")
public class ASCLIMain extends ASCLICommon {

	public ASCLIMain(String[] _argv) throws Exception {
		super(_argv, "main", "", 0);
	}

	@Override
	public void printCommandHelp(boolean full) {
		
	}

	@Override
	public String getScope() {
		return null;
	}

}
