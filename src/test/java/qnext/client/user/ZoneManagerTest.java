/*
 * The first test gives a fixture core contact operations, a listener manager, an event handler and
 * a reconnect timer that schedules nothing. It adds two zones marked deleted and locked, refreshes
 * the account's zones on the Swing thread and expects none left. The second test wraps a share's
 * service in a proxy that logs each method name, closes all zones and expects closeService as the
 * only call.
 */
package qnext.client.user;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import qnext.client.events.PeerEventHandler;
import qnext.client.http.WebAppRegistry;
import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerListenerManager;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ReconnectTimer;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.ContactOperations;

/**
 * The account's zone list at shut down and when it is closed.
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
			// The empty override means no timer is scheduled while the test runs.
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

	@Test
	public void closeAllClosesEachServiceAndKeepsIt() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		EngineFixture.set(core, "httpState", new WebAppRegistry());
		// a share's service, as its plug-in sees the program's calls
		final List<String> calls = new ArrayList<String>();
		Zone share = new Zone(core);
		ServiceInstance service = new ServiceInstance(core, share);
		// The proxy answers true to boolean methods and null to the rest, recording each name in
		// order, so the list shows exactly which methods closeAll reached.
		service.setPeerService((PeerService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PeerService.class, HTTPService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method.getName());
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				}));
		share.addService(service);
		// A fresh ZoneManager holding only the share, so any recorded call comes from that one
		// service.
		ZoneManager zones = new ZoneManager();
		zones.addZone(share);

		zones.closeAll(core);
		// A single closeService entry means the service was closed once and no other method, such
		// as a removal call, reached it.
		assertEquals("[closeService]", calls.toString());
	}
}
