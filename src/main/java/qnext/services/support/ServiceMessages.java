package qnext.services.support;

import qnext.client.implement.PeerClient;
import qnext.client.implement.LiveZonePanel;

/**
 * Messages sent by a zone to its peer client plug-ins.
 */
public final class ServiceMessages {

	private ServiceMessages() {
	}

	public static void sendActivate(PeerClient client, boolean active) {
		client.zoneActivate(active);
	}

	/**
	 * The client reads the zone's criteria through its API.
	 */
	public static void sendSearch(PeerClient client, LiveZonePanel zone, boolean notify, int searchId) {
		client.initializeSearchCriteria();
	}
}
