package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import qnext.client.zone.EngineFixture;

/**
 * A restart (ServerBridge.applicationRestart) stops every peer listener through removeAll while
 * each listener thread, once its socket is closed, takes itself off the list.
 */
public class PeerListenerManagerTest {

	@Test(timeout = 20000)
	public void removeAllStopsAcceptingListenersEveryTime() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		EngineFixture.set(core, "utilityThreads", new ThreadGroup("listener test"));
		PeerListenerManager listeners = new PeerListenerManager(core);
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		for (int i = 0; i < 50; i++) {
			assertTrue(listeners.addListener(port, false));
			listeners.notifyListeners(false);
			listeners.removeAll();
			long end = System.currentTimeMillis() + 5000;
			while (listeners.getListenerCount() > 0 && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertEquals(0, listeners.getListenerCount());
		}
	}
}
