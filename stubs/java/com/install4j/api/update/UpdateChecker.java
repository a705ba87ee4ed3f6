// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.update;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.IOException;
import java.util.List;

public class UpdateChecker {

	/** The updates offered at the URL: none that this installation could take, since no installer installed it. */
	public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode) throws IOException {
		return new UpdateDescriptor(new UpdateDescriptorEntry[0]);
	}

	/** Whether a downloaded update waits to be installed: never without an installer. */
	public static boolean isUpdateScheduled() {
		return false;
	}

	/** Installs a scheduled update: there is none, so nothing happens. */
	public static void executeScheduledUpdate(List<String> arguments, boolean launch_application, ApplicationLauncher.Callback callback) {
	}
}
