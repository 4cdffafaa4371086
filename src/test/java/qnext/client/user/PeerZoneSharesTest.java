/*
 * Shares zone 7 with a contact built on the current account's peer tree and checks that his zone
 * id list grows to one, then that unsharing empties it again.
 */
package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;

/**
 * Sharing a zone with a contact and taking the share back.
 */
public class PeerZoneSharesTest {

	@Test
	public void unshareTakesTheZoneBackFromTheContact() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		PeerNode bob = new PeerNodeClient(core.getAccountManager().getCurrentEntry().getPeers(), "bob", 1001, 22);
		assertTrue(bob.zones.shareZone(7, false));
		assertEquals(1, bob.zones.getZoneIds().length);

		assertTrue(bob.zones.unshareZone(7, false));
		assertEquals(0, bob.zones.getZoneIds().length);
	}
}
