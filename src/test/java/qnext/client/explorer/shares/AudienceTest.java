/*
 * Marks zone uid 100 as shared on the account's anonymous node, builds an Audience for that zone
 * with null as its last argument, and expects the anonymous node to be the only member listed.
 */
package qnext.client.explorer.shares;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.Zone;
import qnext.client.zone.EngineFixture;

/**
 * The audience a share's edit window lists for it.
 */
public class AudienceTest {

	@Test
	public void shareWithEveryoneListsEveryone() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		Zone zone = new Zone(core);
		zone.setUid(100);
		NodeTreeManager peers = core.getAccountManager().getCurrentEntry().getPeers();
		peers.getAnonymousNode().zones.shareZone(100, false);

		Audience audience = new Audience(core, zone, null);
		assertArrayEquals(new Object[] { peers.getAnonymousNode() }, audience.getCurrentAudience());
	}
}
