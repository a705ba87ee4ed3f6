// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.launcher;

/**
 * With an installer, a second start of the app (e.g. an ixtaro:// link opened by the OS) hands its arguments to the
 * running app's listeners. Without one, no launcher forwards any start, so a listener is never called.
 */
public class StartupNotification {

	public interface Listener {
		void startupPerformed(String parameters);
	}

	public static void registerStartupListener(Listener listener) {
	}
}
