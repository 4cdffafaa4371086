package qnext.client.user;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

import qnext.client.events.PeerEventHandler;
import qnext.client.server.PeerListenerManager;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ReconnectTimer;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.ContactOperations;

/**
 * The account's zone list at shut down.
 */
public class ZoneManagerTest {

	@Test
	public void shutDownRemovesEveryOpenGameZone() throws Exception {
		final QnextServerCore core = EngineFixture.newCore(null);
		EngineFixture.set(core, "contactOperations", new ContactOperations(core));
		EngineFixture.set(core, "connectionManager", new PeerListenerManager(core));
		EngineFixture.set(core, "peerEventHandler", new PeerEventHandler());
		// the delayed config save, held back
		EngineFixture.set(core, "reconnectTimer", new ReconnectTimer(core) {
			protected void scheduleTimer() {
			}
		});
		final Account account = core.getAccountManager().getCurrentEntry();
		// two game zones, flagged as ZoneFactory makes them
		for (int uid = 100; uid <= 101; uid++) {
			Zone game = new Zone(core);
			game.setUid(uid);
			game.setName("Chess " + uid);
			game.setDeleted(true);
			game.setLocked(true);
			account.getZones().addZone(game);
		}

		// as QnextServerCore.shutdown refreshes them, on the Swing thread
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				account.refreshZones();
			}
		});
		assertEquals(0, account.getZones().size());
	}
}
