/*
 * Receives an installation's outcome: browser command on success, message on cancel.
 */
package com.ixtaro.common;

public interface ASInstallCallback {

	void onSuccess(ASBrowserCommand command) ;
	void onCancel(String message);
}
