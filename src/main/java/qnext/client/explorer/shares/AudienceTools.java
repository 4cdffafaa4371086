/*
 * Decides whether a peer node belongs to the audience of one zone, and toggles that membership.
 * External-protocol nodes are tracked as ExternalMap records in the current account entry's
 * ExternalMapManager. Qnext nodes carry the zone in their own zone list. The public add and remove
 * methods check membership first and then call the same toggle, so the toggle runs only in the
 * wanted direction. After each toggle, the adapter, if one is set, refreshes its list.
 */
package qnext.client.explorer.shares;

import java.util.ArrayList;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;
import qnext.client.user.ExternalNode;
import qnext.client.user.ZoneManager;
import qnext.services.peernode.ClientSubscriber;

public class AudienceTools {
	
	private QnextServerCore server;
	private Zone zone;
	private AudienceAdapter adapter;
	
	public AudienceTools(QnextServerCore server, AudienceAdapter adapter, Zone zone) {
		this.server = server;		
		this.zone = zone;
		this.adapter = adapter;
	}
	
	
	/** check if peernode is a member of the zone */
	private boolean isAudienceMember(Object object) {

		// Anything that is not a PeerNode, and any node while no zone is set, counts as outside
		// the audience.
		if (!(object instanceof PeerNode)) {
			return false;
		}
		if (zone == null) {
			return false;
		}

		PeerNode obj = (PeerNode) object;
		// An external client is a member when a non-group mapping exists for its client
		// identifier, its subscriber identifier and this zone's UID.
		if (obj.isExternalClient()) {
			SubscriberNode sub = (SubscriberNode) object;

			return (server.getAccountManager().getCurrentEntry()
					.getExternalMaps().findMapping(
							sub.getSubscriber().getClient()
									.getIdentifier(), sub.getSubscriber()
									.getIdentifier(), false,
							zone.getUid()) != null);
		}
		else if (obj.isGroup() && obj.getContainer().isExternalProtocol()) {
			// A group inside an external protocol is matched by the protocol's subscriber
			// identifier and the group's name, with the group flag set.
			ExternalNode peer = (ExternalNode) obj.getContainer();
			return (server.getAccountManager().getCurrentEntry()
					.getExternalMaps().findMapping(
							((ClientSubscriber) peer.getSubscriber())
									.getIdentifier(), obj.getName(), true,
							zone.getUid()) != null);
		}

		ZoneManager zoneMgr = server.getAccountManager().getCurrentEntry()
				.getZones();
		// Each zone ID of the node is resolved through the zone manager and compared by identity
		// with this zone, so an ID that resolves to another Zone object does not match.
		for (int i = 0; i < obj.zones.getZoneCount(); ++i)
			if (zone == zoneMgr.findById( obj.zones.getZoneAt(i)))
				return true;
		return false;
	}
	
	/**
	 * Returns true only when the node was a member and the toggle ran; a non-member is left
	 * unchanged and false is returned.
	 */
	public boolean removeNodeFromAudience(PeerNode node) {
		if (isAudienceMember(node)) {
			updateAudience(node);
			return true;
		}
		return false;
	}
	
	/**
	 * With a null zone, isAudienceMember is false, so this returns true even though updateAudience
	 * returns at once without a change.
	 */
	public boolean addNodeToAudience(PeerNode node) {
		if (!isAudienceMember(node)) {
			updateAudience(node);
			return true;
		}
		return false;
	}
	
	/**
	 * Flips membership: an existing mapping or zone share is removed, and otherwise one is added.
	 */
	private void updateAudience(PeerNode peernode) {
		
		// A null node or zone returns before the try block, so the adapter is not refreshed in
		// that case.
		if (peernode == null || zone == null)
			return;
		try {
			if (peernode instanceof SubscriberNode) {
				SubscriberNode node = (SubscriberNode) peernode;
				ExternalMapManager mgr = server.getAccountManager()
						.getCurrentEntry().getExternalMaps();
				ExternalMap map = mgr.findMapping(node.getSubscriber()
						.getClient().getIdentifier(), node.getSubscriber()
						.getIdentifier(), false, zone.getUid());

				if (map != null) {
					mgr.removeMapping(map.getClient(), map
							.getSubscriber(), false, map.getZoneID());
				} else {
					mgr.addMapping(node.getSubscriber().getClient()
							.getIdentifier(), node.getSubscriber()
							.getIdentifier(), false, zone.getUid());
				}
				
			} 
			else if ( peernode.isGroup() && peernode.getContainer().isExternalProtocol()) {
				ExternalNode peer = (ExternalNode) peernode.getContainer();

				ExternalMapManager mgr = server.getAccountManager()
						.getCurrentEntry().getExternalMaps();

				ClientSubscriber sub = (ClientSubscriber) peer.getSubscriber();
				ExternalMap map = mgr.findMapping(sub.getIdentifier(),
						peernode.getName(), true, zone.getUid());

				if (map != null) {
					mgr.removeMapping(map.getClient(), map
							.getSubscriber(), true, map.getZoneID());
				} else {
					mgr.addMapping(sub.getIdentifier(), peernode
							.getName(), true, zone.getUid());
				}
			} else {

				int activeUid = server.getAccountManager().getCurrentId();

				// Membership is computed here because this branch has no mapping to look up; true
				// means the zone is about to be shared.
				boolean add = !isAudienceMember(peernode);

				if (add == false) {
					// The node whose UID equals the active account UID never loses this zone.
					if (peernode.getUID() != activeUid)
						peernode.zones.unshareZone( zone.getUid(), false);
				} else {
					ArrayList list = server.getAccountManager().getCurrentEntry()
							.getPeers().getFilteredNodes(
									false,
									true,
									true,
									false,
									true,
									true,
									true
							);
					// nodes -105 and -106 and regular Qnext members exclude each other in an audience
					if (peernode.getUID() == PeerConstants.UID_PEER_ANONYMOUS
							|| peernode.getUID() == PeerConstants.UID_PEER_KNOWN) {
						
						// Adding -105 or -106 strips this zone from every Qnext-protocol peer
						// client and group, and from the other of -105/-106. The active account node
						// and nodes without a container are kept in the scan.
						for (int i = 0, m = list.size(); i < m; ++i) {
							Object obj = list.get(i);
							if (!(obj instanceof PeerNode))
								continue;
							PeerNode node = (PeerNode) obj;
							if (node.getUID() == activeUid)
								continue;
							if (node.getContainer() != null
									&& !node.getContainer()
											.isQnextProtocol())
								continue;
							if (!(node.isPeerClient() || node.isGroup()
									|| node.getUID() == PeerConstants.UID_PEER_ANONYMOUS || node
									.getUID() == PeerConstants.UID_PEER_KNOWN))
								continue;
							// The node being added is not yet a member, because add is true, so
							// this sweep leaves it alone.
							if (isAudienceMember(node)) {
								node.zones.unshareZone( zone
										.getUid(), false);
							}
						}

					} else if (peernode instanceof PeerNodeClient
							|| peernode.isGroup()) {
						// Only Qnext-protocol clients and groups clear the anonymous and known
						// nodes; other nodes are shared without a sweep.
						if (peernode.getContainer().isQnextProtocol()) {
							for (int i = 0, m = list.size(); i < m; ++i) {
								Object obj = list.get(i);
								if (!(obj instanceof PeerNode))
									continue;
								PeerNode node = (PeerNode) obj;
								if (node.getUID() == PeerConstants.UID_PEER_ANONYMOUS
										|| node.getUID() == PeerConstants.UID_PEER_KNOWN) {
									if (isAudienceMember(node))
										node.zones.unshareZone(
												zone.getUid(), false);
								}
							}
						}
					}

					// The share comes after any sweep, so the new node is the only side of the
					// exclusive pair that holds the zone.
					peernode.zones.shareZone( zone.getUid(), false);
				}
			}
		} finally {
			// Runs in finally so the list is refreshed even when a mapping or zone call throws.
			if (adapter != null)
				adapter.refreshList();
		}
	}	

}
