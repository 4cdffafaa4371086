package qnext.services.api;

import qnext.client.server.QnextServerCore;

/**
 * Configuration API.
 *
 */
public final 
class ConfigurationAPI extends BaseAPI {
    /** Resource instance. */
    public ResourceAPI resource = new ResourceAPI();
    /** Skin instance. */
    public SkinAPI skin = null;

	/**
	 * Constructs a new instance.
	 * @param serverCore    The server core.
	 */
	public ConfigurationAPI(QnextServerCore serverCore) {
		// Stores the server core in the base API so inherited members can reach it; the skin uses
		// the same core.
		super.setServer(serverCore);
		skin = new SkinAPI(serverCore);
	}
}
