// Stand-in for the install4j installer runtime (com.install4j.api), which only the installer provides: written from
// its callers, it answers as for a program that no installer installed.
package com.install4j.api.update;

public class UpdateCheckRequest {

	private String url;

	public UpdateCheckRequest(String url) {
		this.url = url;
	}

	public String toString() {
		return "UpdateCheckRequest(" + url + ")";
	}
}
