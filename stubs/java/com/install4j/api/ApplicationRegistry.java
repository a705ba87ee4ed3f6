// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api;

import java.io.File;

public class ApplicationRegistry {

	/** An installation known to the installer's registry. */
	public interface ApplicationInfo {
		String getId();
	}

	/** The installation in the given directory; null, since no installer registered one. */
	public static ApplicationInfo getApplicationInfoByDir(File dir) {
		return null;
	}
}
