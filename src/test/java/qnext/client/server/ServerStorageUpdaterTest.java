/*
 * Checks that settings queued while the updater is blocked inside a store go out in a second store
 * once the first returns. A stub server layer records each configuration it is given and holds the
 * call open on a latch, so the test can queue new data at a known moment.
 */
package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.server.storage.Configuration;
import qnext.client.zone.EngineFixture;

/**
 * The worker that stores the account's settings on the server: settings changed while a store is
 * under way are stored next.
 */
public class ServerStorageUpdaterTest {

	@Test(timeout = 20000)
	public void dataQueuedDuringAStoreIsStoredNext() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		final CountDownLatch storing = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final List<Configuration> stored = Collections.synchronizedList(new ArrayList<Configuration>());
		// Each store blocks until release opens; storing opens on the first call, so the test
		// knows a store is under way before it queues.
		core.serverLayer = new Redirect() {
			public ServerResponse setServerStorageData(int serverId, int key, int value, Configuration configuration) {
				stored.add(configuration);
				storing.countDown();
				try {
					release.await();
				}
				catch (InterruptedException e) {
				}
				return null;
			}
		};
		Configuration first = new Configuration(null, null, null, null, null, null);
		Configuration second = new Configuration(null, null, null, null, null, null);
		// The updater is built already holding first, so its first store gets first.
		ServerStorageUpdater updater = new ServerStorageUpdater(core, new ConfigSyncManager(core), 1, 0, 0, first);
		updater.start();
		// Waiting here makes second arrive during the blocked store rather than before it.
		storing.await();
		updater.queueData(second);
		release.countDown();
		// The join is bounded, so the checks below still run after ten seconds even if the updater
		// keeps going.
		updater.join(10000);
		assertEquals(2, stored.size());
		// Index 1 is the store that followed the blocked one, so second must be what that call
		// received.
		assertSame(second, stored.get(1));
	}
}
