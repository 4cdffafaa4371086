package qnext.services.support;

import qnext.client.implement.PeerConfiguration;

/**
 * Calls made by the program on a peer configuration plug-in.
 */
public final class ConfigFormatter {

	private ConfigFormatter() {
	}

	public static String getId(PeerConfiguration config) {
		return config.getIdentification();
	}
}
