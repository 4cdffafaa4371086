package qnext.client.redirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.internal.LoginResponse;
import qnext.client.proxy.ProxyManager;
import qnext.client.server.PeerInitiatorManager;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.StandinFixture;

/**
 * A contact's proxies reach his friends through the server: bob's client sets the proxy that took
 * him on, as ProxyUpdater sends it, and alice's next pulse gives bob's address list with that
 * proxy's addresses after his own two, where the connection job dials them through the proxy.
 */
public class ProxyPulseTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void contactsProxiesFollowHisOwnAddressesInThePulse() throws Exception {
		StandinFixture f = new StandinFixture(scratch.getRoot());
		try {
			int aliceUid = f.register("alice", "pw-a");
			int bobUid = f.register("bob", "pw-b");
			f.logOn(aliceUid, "alice", "pw-a");
			PeerNodeClient bob = f.window.friend("bob", bobUid);

			Redirect bobClient = f.client();
			LoginResponse login = (LoginResponse) bobClient.accountLogin(bobUid, "pw-b", 0, new ArrayList<String>(), 5245, false).getServerData();
			// the proxy's external and internal address, as ProxyEntryList.getLocalIpChain lists them
			ArrayList<String> proxy = new ArrayList<String>(Arrays.asList("192.0.2.7-443", "127.0.0.1-443"));
			assertEquals(1, bobClient.proxySet(bobUid, login.sessionID, login.privateID, proxy).getErrorCode());

			new PeerInitiatorManager(f.core).sendPulse(false);
			String[] addresses = bob.getIPList(false);
			assertEquals("his own two addresses, then his proxy's: " + bob.getIP(), 4, addresses.length);
			assertArrayEquals(proxy.toArray(), Arrays.copyOfRange(addresses, 2, 4));
		} finally {
			f.close();
		}
	}

	/**
	 * A client of this network on port 443, taken on at log-on as a local proxy (LogonDialog's
	 * connectPeers) though nobody's contact: the pulse asks for his address, which he is dialled at.
	 */
	@Test
	public void localNetworkProxyIsAskedForInThePulse() throws Exception {
		final StandinFixture f = new StandinFixture(scratch.getRoot());
		try {
			int aliceUid = f.register("alice", "pw-a");
			final int carolUid = f.register("carol", "pw-c");
			f.logOn(aliceUid, "alice", "pw-a");
			assertEquals(1, f.client().accountLogin(carolUid, "pw-c", 0, new ArrayList<String>(), 443, false).getErrorCode());
			MainWindowFixture.onSwing(new MainWindowFixture.Step() {
				public Object run() throws Exception {
					EngineFixture.set(f.core, "proxyManager", new ProxyManager(f.core));
					return f.core.getProxyManager().addProxy(carolUid, null, false);
				}
			});

			new PeerInitiatorManager(f.core).sendPulse(false);
			String[] addresses = f.core.getProxyManager().findClient(carolUid).getIPList(false);
			assertEquals("127.0.0.1-443", addresses[1]);
		} finally {
			f.close();
		}
	}
}
