/*
 * Keeps external-to-zone mappings in a synchronized list and answers lookups by client, by client
 * and subscriber, by zone, or by the full key. Multi-step operations lock the list itself, which
 * is the same lock the synchronized wrapper uses, so they do not interleave with single list
 * calls. compact prunes records whose client matches no ClientSubscriber identifier among the
 * children of the protocols node.
 */
package qnext.client.explorer.shares;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServerCore;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.services.peernode.ClientSubscriber;

/**
 * Mapping between external protocol (subscriber) to internal zone (group)
 * 
 */

public class ExternalMapManager {

	private final List<ExternalMap> mappings = Collections.synchronizedList( new ArrayList<ExternalMap>());

	/**
	 * Removes mappings whose client matches no subscriber of an external node
	 * 
	 */
	public void compact(QnextServerCore context) {

		PeerNode[] external = context.getAccountManager()
				.getCurrentEntry().getPeers().getProtocolsNode().getChildren();
		synchronized (mappings) {
			// Walks backwards so that removing index i does not shift the records still to be
			// visited.
			for (int i = mappings.size() - 1; i >= 0; --i) {
				boolean found = false;
				ExternalMap map = mappings.get(i);
				// Stops at the first child whose ClientSubscriber identifier equals the record's
				// client; children that are not ExternalNodes, or that lack a ClientSubscriber,
				// are skipped.
				for (int j = 0; j < external.length && !found; ++j) {
					if (external[j] instanceof ExternalNode) {
						ExternalNode node = (ExternalNode) external[j];

						if (node.getSubscriber() instanceof ClientSubscriber) {
							ClientSubscriber subscriber = (ClientSubscriber) node
									.getSubscriber();

							found = map.getClient().equals(
									subscriber.getIdentifier());
						}
					}
				}
				if (!found) {
					this.removeMapping(map);
				}
			}
		}
	}

	public int size() {
		return this.mappings.size();
	}

	public ExternalMap get(int index) {
		return mappings.get(index);
	}

	public Object[] toArray() {
		return mappings.toArray();
	}

	/**
	 * Returns zones subscribed by unique subscriber
	 * 
	 * 
	 * @param client
	 *            client id
	 * @param subscriber
	 *            subscriber id
	 * @return int[] zones id
	 */
	public int[] find(String client, String subscriber) {		
		// Matches client and subscriber only, ignoring the group flag, so a pair mapped to zone 7
		// both as group and as non-group yields 7 twice.
		ArrayList list = new ArrayList();
		synchronized (mappings) {
			for (int i = 0; i < mappings.size(); ++i) {
				ExternalMap record = mappings.get(i);
				if (record.getClient().equals(client)
						&& record.getSubscriber().equals(subscriber)) {
					list.add(new Integer(record.getZoneID()));
				}
			}
		}
		int[] ret = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ret[i] = ((Integer) list.get(i)).intValue();
		}
		return ret;
	}

	public Object[] find(String client) {
		ArrayList list = new ArrayList();
		synchronized (mappings) {
			for (int i = 0; i < mappings.size(); ++i) {
				ExternalMap record = mappings.get(i);
				if (record.getClient().equals(client)) {
					list.add(record);
				}
			}
		}
		return list.toArray();
	}

	public Object[] find( int zoneID) {
		
		ArrayList list = new ArrayList();
		synchronized (mappings) {
			for (int i = 0; i < mappings.size(); ++i) {
				ExternalMap record = mappings.get(i);
				if ( record.getZoneID() == zoneID) {
					list.add(record);
				}
			}
		}
		return list.toArray();
	}
	
	public ExternalMap findMapping(String client, String subscriber,
			boolean group, int zoneID) {
		// Builds a probe record and returns the first stored record equal to it, or null.
		ExternalMap test = new ExternalMap(client, subscriber, group, zoneID);
		synchronized (mappings) {
			for (int i = 0; i < mappings.size(); ++i) {
				ExternalMap record = mappings.get(i);
				if (record.equals(test))
					return record;
			}
		}
		return null;
	}

	public boolean addMapping(String client, String subscriber,
			boolean group, int zoneID) {
		if ((client == null) || (subscriber == null)) {
			return false;
		}
		synchronized (mappings) {
			// The lookup and the add run under one lock, so concurrent adds of the same key store
			// it once; a null client or subscriber is refused with false.
			if (this.findMapping(client, subscriber, group, zoneID) == null) {
				ExternalMap record = new ExternalMap(client, subscriber, group,
						zoneID);
				mappings.add(record);
				return true;
			}
		}
		return false;
	}

	public boolean removeMapping(ExternalMap record) {
		return mappings.remove(record);
	}
	
	public boolean removeMapping(String client, String subscriber,
			boolean group, int zoneID) {
		// Returns false when no equal record exists.
		ExternalMap record = this.findMapping(client, subscriber, group, zoneID);
		if (record != null) {
			mappings.remove(record);
			return true;
		}
		return false;
	}
}
