// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.update;

/** The updates offered at an updates URL. */
public class UpdateDescriptor {

	private UpdateDescriptorEntry[] entries;

	UpdateDescriptor(UpdateDescriptorEntry[] entries) {
		this.entries = entries;
	}

	public UpdateDescriptorEntry[] getEntries() {
		return entries;
	}

	/** The entry this installation can update with: none, since no installer installed it. */
	public UpdateDescriptorEntry getPossibleUpdateEntry() {
		return null;
	}
}
