// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.update;

import java.net.URL;

/** One installer offered in an update descriptor (this stand-in's descriptors offer none). */
public interface UpdateDescriptorEntry {

	String getFileName();

	long getFileSize();

	String getUpdatableVersionMin();

	String getUpdatableVersionMax();

	boolean checkVersionCompatible(String version);

	boolean isArchive();

	boolean isSingleBundle();

	String getNewVersion();

	URL getURL();

	boolean isDownloaded();
}
