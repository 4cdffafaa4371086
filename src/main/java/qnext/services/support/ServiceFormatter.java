/*
 * Static pass-throughs from the program to a PeerService plug-in, each forwarding one call and
 * returning its result unchanged, with no state held. Many names collapse onto few getters: the
 * service, client and instance name helpers return identification strings, and every version
 * helper after getVersion returns the client version. Lifecycle calls bind an API, apply data,
 * unbind and delete.
 */
package qnext.services.support;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerService;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 * Calls made by the program on a peer service plug-in.
 */
public final class ServiceFormatter {

	/**
	 * Private, so only the static helpers are used.
	 */
	private ServiceFormatter() {
	}

	public static String getId(PeerService service) {
		return service.getIdentification();
	}

	public static String getName(PeerService service) {
		return service.getName();
	}

	public static String getVersion(PeerService service) {
		return service.getVersion();
	}

	public static String getClientId(PeerService service) {
		return service.getClientIdentification();
	}

	public static String getClientVersion(PeerService service) {
		return service.getClientVersion();
	}

	public static String getConfigurationId(PeerService service) {
		return service.getConfigurationIdentification();
	}

	/**
	 * getServiceName, getClientName and formatClientName all return the client identification, not
	 * getName's result.
	 */
	public static String getServiceName(PeerService service) {
		return service.getClientIdentification();
	}

	public static String getClientName(PeerService service) {
		return service.getClientIdentification();
	}

	public static String formatClientName(PeerService service) {
		return service.getClientIdentification();
	}

	/**
	 * Both this and formatVersion return the client's version; only getVersion above gives the
	 * service's own version.
	 */
	public static String getServiceVersion(PeerService service) {
		return service.getClientVersion();
	}

	public static String formatVersion(PeerService service) {
		return service.getClientVersion();
	}

	/**
	 * formatName and getInstanceName both give the service identification, as getId does.
	 */
	public static String formatName(PeerService service) {
		return service.getIdentification();
	}

	public static String getInstanceName(PeerService service) {
		return service.getIdentification();
	}

	public static DefaultMutableTreeNode nodeFor(PeerService service) {
		return service.getNode();
	}

	public static void bindService(PeerService service, ServiceAPI api) {
		service.setAPI(api);
	}

	/**
	 * The boolean is initializeService's own result for the data and server data strings.
	 */
	public static boolean applyServiceData(PeerService service, String data, String serverData) {
		return service.initializeService(data, serverData);
	}

	/**
	 * unbindService calls closeService and removeService calls deleteService, two distinct plug-in
	 * calls.
	 */
	public static void unbindService(PeerService service) {
		service.closeService();
	}

	public static void removeService(PeerService service) {
		service.deleteService();
	}

	/**
	 * The count is passed through as given; the add and remove helpers differ only in which thread
	 * callback they reach.
	 */
	public static void addThreadService(PeerService service, BroadcastNode node, int count) {
		service.threadAdded(node, count);
	}

	public static void removeThreadService(PeerService service, BroadcastNode node, int count) {
		service.threadRemoved(node, count);
	}

	public static boolean dispatch(PeerService service, BroadcastNode node, Object data) {
		return service.parseData(node, data);
	}

	/**
	 * describe returns the service's content search data string.
	 */
	public static String describe(PeerService service) {
		return service.getContentSearchData();
	}
}
