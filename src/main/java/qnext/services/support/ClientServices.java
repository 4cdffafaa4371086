/*
 * Static pass-throughs that forward each call the program makes on a PeerClient plug-in to one
 * client method, often under a different name, and return that method's result unchanged. The
 * class holds no state and checks no arguments, so a null client throws a NullPointerException
 * from any of its methods. The notify helpers pass peers, nodes and info objects to the client
 * exactly as received.
 */
package qnext.services.support;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * Calls made by the program on a peer client plug-in.
 */
public final class ClientServices {

	/**
	 * Private, so the class is only ever used through its static methods.
	 */
	private ClientServices() {
	}

	public static String getId(PeerClient client) {
		return client.getIdentification();
	}

	public static DefaultMutableTreeNode nodeFor(PeerClient client) {
		return client.getNode();
	}

	public static Dimension getMinimumSize(PeerClient client) {
		return client.getMinimumSize();
	}

	public static void releaseService(PeerClient client) {
		client.closeClient();
	}

	public static void initializeService(PeerClient client, ClientAPI api) {
		client.setAPI(api);
	}

	public static boolean isSupported(PeerClient client) {
		return client.requiresComponent();
	}

	/**
	 * The boolean comes straight from initializeClient; nothing here acts on it, so the caller
	 * decides what a false answer means.
	 */
	public static boolean attachPanel(PeerClient client, BroadcastNode node, JPanel panel,
			PeerServiceDescriptor descriptor) {
		return client.initializeClient(node, panel, descriptor);
	}

	/**
	 * Starts the client's search; the criteria are read by the client through its API.
	 */
	public static void startService(PeerClient client, Object criteria, boolean notify, int searchId) {
		client.initializeSearchCriteria();
	}

	/**
	 * isReady answers with requiresConnection, and isSupported above answers with
	 * requiresComponent; neither adds any logic of its own.
	 */
	public static boolean isReady(PeerClient client) {
		return client.requiresConnection();
	}

	public static void notifyPeerJoined(PeerClient client, PeerClient peer) {
		client.attachingPeerClient(peer);
	}

	public static void notifyPeerLeft(PeerClient client, PeerClient peer) {
		client.detachingPeerClient(peer);
	}

	/**
	 * The connected, disconnected and failed notices map onto the thread callbacks
	 * threadInitialized, threadClosing and threadFailed; only the connected notice also carries
	 * the node.
	 */
	public static void notifyConnected(PeerClient client, BroadcastNode node, Object info) {
		client.threadInitialized(node, info);
	}

	public static void notifyDisconnected(PeerClient client, Object info) {
		client.threadClosing(info);
	}

	public static void notifyConnectFailed(PeerClient client, Object info) {
		client.threadFailed(info);
	}

	/**
	 * Returns parseData's own answer, so what true means is decided by the client.
	 */
	public static boolean dispatch(PeerClient client, BroadcastNode node, Object data) {
		return client.parseData(node, data);
	}

	/**
	 * isClientValid reports isStreamable, with no other check.
	 */
	public static boolean isClientValid(PeerClient client) {
		return client.isStreamable();
	}
}
