package com.ixtaro.common;

/** Receives commands that a browser session hands the app. */
public interface ASBrowserCommandCallback {

	/** @return true if the command was handled */
	boolean onCommand(ASBrowserCommand command) throws IxtaroException;
}
