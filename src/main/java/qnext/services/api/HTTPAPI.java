package qnext.services.api;

import qnext.client.http.HTTPProcess;

/**
 * HTTP API handed to hosted web applications.
 */
public final class HTTPAPI extends BaseAPI {
	/** The request being processed, or null for an application loaded at start. */
	public HTTPProcess process = null;
	/** Skin instance. */
	public SkinAPI skin = null;

	public HTTPAPI(HTTPProcess process, SkinAPI skin) {
		this.process = process;
		this.skin = skin;
	}
}
