package qnext.client.explorer.shares;

import qnext.client.user.PeerNode;
import qnext.client.user.Zone;

/**
 * Pairs the peer being invited with the zone the invitation is for. Both are set only in the
 * constructor.
 */
public final class Invite {
	private PeerNode node;
	private Zone zone;
	
	public Invite(PeerNode node, Zone zone) {
		this.node= node;
		this.zone= zone;
	}
	
	/**
	 * Retrieve the invited node.
	 * 
	 * @return peer node.
	 */
	public PeerNode getNode() {
		return (this.node);
	}

	/**
	 * Retrieve zone.
	 * 
	 * @return zone.
	 */
	public Zone getZone() {
		return (this.zone);
	}
}
