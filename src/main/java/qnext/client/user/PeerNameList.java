/*
 * Keeps an ordered list of distinct display names for peer nodes, so nodes are inserted, moved and
 * removed by the name nameOf derives rather than by identity. Container events add or drop names
 * directly, by the name they carry. indexOfNode appends a missing node before returning its
 * position, so insertNode and moveToFront always have an index to work from. Two nodes with the
 * same derived name share one entry.
 */
package qnext.client.user;

import java.util.ArrayList;

import qnext.client.events.ContainerEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.services.peernode.ClientSubscriber;

/**
 * PeerNameList uses an ArrayList to store a list
 * of names and provides facilities for inserting and removing
 * them from PeerNodes, which are resolved to human-friendly
 * names using nameOf.
 *   
 * @see PeerPathList
 */
public final class PeerNameList implements PeerEventListener {
	private ArrayList<String> names;

	
	public static String getSubscriberName(ClientSubscriber subscriber) {
		return subscriber.getIdentifier();
	}
	
	public PeerNameList() {
		names = new ArrayList<String>();
	}
	
	public void clear() {
		names.clear();
	}

		
	/**
	 * External nodes whose subscriber is a ClientSubscriber use its identifier, and other external
	 * nodes fall through to getName. Every qnext-protocol node maps to the same default label, and
	 * email containers get the email label followed by the node name.
	 */
	private String nameOf(PeerNode node) {
		if (node.isExternalProtocol()) {
			ExternalNode ext = (ExternalNode) node;
			if (ext.getSubscriber() instanceof ClientSubscriber) {
				ClientSubscriber subscriber = (ClientSubscriber) ext.getSubscriber();
				return getSubscriberName(subscriber);
			}
		} else if (node.isQnextProtocol()) {
			return PeerPathList.getDefaultLabel();
		} else if (node.isEmailContainer()) {
			return PeerPathList.getEmailLabel() + node.getName();
		}
		return node.getName();
	}
	
	/**
	 * The node is removed first so it is never listed twice, and only then is the anchor's index
	 * looked up. For example, with [A, B, C], inserting D after B with insertAfter set gives index
	 * 1 + 1 = 2 and the list [A, B, D, C].
	 */
	public void insertNode(PeerNode node, PeerNode after, boolean insertAfter) {
		removeNode(node);
		int index = indexOfNode(after);
		names.add(index + (insertAfter ? 1 : 0), nameOf(node));
	}
	
	/**
	 * An absent node is appended by indexOfNode and then moved to the front, except in an empty
	 * list, where it lands at index 0 and is left there.
	 */
	public void moveToFront(PeerNode node) {
		if (indexOfNode(node) > 0) {
			removeNode(node);
			names.add(0, nameOf(node));
		}
	}

	public void addName(String name) {
		if (!names.contains(name)) {
			names.add(name);
		}
	}
	
	public void addNode(PeerNode node) {
		addName(nameOf(node));
	}
	
	public String[] getNames() {
		String[] result = new String[names.size()];
		names.toArray(result);
		return result;
	}
	
	public void removeName(String name) {
		if (names.contains(name)) {
			names.remove(name);
		}
	}
	
	public void removeNode(PeerNode node) {
		removeName(nameOf(node));
	}

	/**
	 * The recursion ends after one level, because addName guarantees that the name is present on
	 * the second lookup.
	 */
	public int indexOfNode(PeerNode node) {
		int index = names.indexOf(nameOf(node));
		if (index < 0) {
			addNode(node);
			index = indexOfNode(node);
		}
		return index;
	}

	public void updateEvent(PeerEvent event) {
		if (event instanceof ContainerEvent) {
			ContainerEvent cevent = (ContainerEvent)event;
			if (cevent.getReason() == ContainerEvent.CONTAINER_ADDED) {
				addName(cevent.getName());
			} else if (cevent.getReason() == ContainerEvent.CONTAINER_REMOVED) {
				removeName(cevent.getName());
			}
		}
	}
	
}
