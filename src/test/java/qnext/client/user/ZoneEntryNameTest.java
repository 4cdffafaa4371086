package qnext.client.user;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import qnext.client.events.PeerEventHandler;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;

/**
 * A contact's share as his zone list brings it: the entry it gets under his node, which Browse
 * lists, and the link zone properties shows for it name the share, not its service.
 */
public class ZoneEntryNameTest {

	@Test
	public void entryAndLinkNameTheShare() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		EngineFixture.set(core, "peerEventHandler", new PeerEventHandler());
		NodeTreeManager peers = core.getAccountManager().getCurrentEntry().getPeers();
		PeerNodeClient alice = new PeerNodeClient(peers, "alice", 1000, PeerNode.ALLOWEXTERNALPEERZONES);
		peers.addChild(peers.getFriendsNode(), alice);

		// as PeerData.handleZoneList reads it: name, description, service title, number, icon
		peers.updateZone(1000, new NodeItem(null, "Probe Files 1", "Probe test files", "Probe Files", 101, null));

		PeerNodeEntry entry = alice.getExternalNode(101);
		assertEquals("Probe Files 1", entry.getLabel());
		assertEquals("qn://1000/Probe Files 1", alice.getQnextURL(entry));
	}
}
