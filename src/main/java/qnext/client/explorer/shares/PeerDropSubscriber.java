/*
 * Callback that receives a node dropped on a PeerDrop, with its context.
 */
package qnext.client.explorer.shares;

import qnext.client.user.PeerNode;

public interface PeerDropSubscriber {
	public void peerDropped(PeerNode node, Object context);
}
