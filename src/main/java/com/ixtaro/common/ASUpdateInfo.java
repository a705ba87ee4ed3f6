package com.ixtaro.common;

/** The outcome of checking for a newer version of the app (ASCommon.fetchUpdateInfo). */
public class ASUpdateInfo {

	public boolean has_error;
	public String error_message;
	public String client_version; // The newer version

	// Update = newer version within the same major version, upgrade = a new major version.
	// "should" = this version is outdated, "can" = a newer one exists.
	public boolean should_update_to;
	public boolean should_upgrade_to;
	public boolean can_update_to;
	public boolean can_upgrade_to;

	public boolean hasUpdate() {
		return should_update_to || should_upgrade_to || can_update_to || can_upgrade_to;
	}

	public boolean hasUpgrade() {
		return should_upgrade_to || can_upgrade_to;
	}

	/** An outdated major version must be upgraded. */
	public boolean isUpgradeRequired() {
		return should_upgrade_to;
	}

	public String getUpdateType() {
		return hasUpgrade() ? "upgrade" : "update";
	}
}
