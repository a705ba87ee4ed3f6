// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.launcher;

import java.io.IOException;

public class Variables {

	/** An installer variable, e.g. sys.installationDir: none exist, since no installer installed the app. */
	public static Object getInstallerVariable(String name) throws IOException {
		throw new IOException("Installer variable '" + name + "' not available: the app was not installed by an installer");
	}
}
