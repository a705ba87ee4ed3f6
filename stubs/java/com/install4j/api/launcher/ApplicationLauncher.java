// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.launcher;

import java.io.IOException;

public class ApplicationLauncher {

	public interface Callback {
		void exited(int exit_value);

		void prepareShutdown();
	}

	/** Launches one of the installer's launchers (e.g. the updater) by id: there are none without an installer. */
	public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
		throw new IOException("No installer launcher '" + id + "': the app was not installed by an installer");
	}
}
