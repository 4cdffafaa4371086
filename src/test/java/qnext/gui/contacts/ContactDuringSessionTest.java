package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventInstantMessage;
import qnext.client.internal.ServerEventListener;
import qnext.client.proxy.ProxyManager;
import qnext.client.redirect.Redirect;
import qnext.client.server.PeerInitiatorManager;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import standin.redirect.RedirectServer;

/**
 * Two users on the stand-in server. alice writes to bob while he is away; the message comes to
 * bob's poll as an instant message when he logs on. alice then adds bob, whose uid already has a
 * local proxy record (a peer on her subnet): her next pulse asks about him, and he keeps the name
 * she added him with. A peer whose link came before the add is reached as the friend after it.
 */
public class ContactDuringSessionTest {

	@Test(timeout = 120000)
	public void offlineMessageArrivesAtLogonAndAddedContactIsPulsed() throws Exception {
		File data = Files.createTempDirectory("standin").toFile();
		RedirectServer server = new RedirectServer(0, data);
		server.start();
		final LinkedBlockingQueue<ServerEvent> messages = new LinkedBlockingQueue<ServerEvent>();
		ServerEventListener listener = new ServerEventListener() {
			public void processEvent(ServerEvent event) {
				if (event.getType() == ServerEvent.SERVER_EVENT_INSTANT_MESSAGE)
					messages.add(event);
			}
		};
		Redirect alice = new Redirect();
		Redirect bob = new Redirect();
		alice.setServer("http://localhost:" + server.getPort() + "/app/redirect");
		bob.setServer("http://localhost:" + server.getPort() + "/app/redirect");
		alice.addServerEventListener(listener);
		try {
			final int aliceUid = (Integer) alice.accountRegister("alice", "pw-a").getServerData();
			final int bobUid = (Integer) bob.accountRegister("bobby", "pw-b").getServerData();
			assertEquals(1, alice.accountLogin(aliceUid, "pw-a", 0, new ArrayList<String>(), 0, true).getErrorCode());

			// the IM window's send with bob offline, as the program posts it
			alice.postClientEvent(new ClientEvent(aliceUid, bobUid, 1, new ClientEventInstantMessage("see you", 1, false, 0)));
			assertEquals(1, bob.accountLogin(bobUid, "pw-b", 0, new ArrayList<String>(), 0, true).getErrorCode());
			ServerEvent got = messages.poll(30, TimeUnit.SECONDS);
			assertNotNull("the kept message came with bob's poll", got);
			assertEquals(aliceUid, got.getUID());
			ServerEventInstantMessage im = (ServerEventInstantMessage) got.getData();
			assertEquals("an instant message, which the dispatcher posts to the IM window", 1, im.getType());
			assertEquals("see you", im.getMsg());

			final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					MainWindowFixture f = new MainWindowFixture();
					f.core.serverLayer = alice;
					EngineFixture.set(f.core, "proxyManager", new ProxyManager(f.core));
					f.core.getProxyManager().addProxy(bobUid, null, false);
					f.tree.addFriend(null, "bobby", bobUid, false);
					return f;
				}
			});
			try {
				new PeerInitiatorManager(f.core).sendPulse(false);
				NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
				PeerNodeClient friend = (PeerNodeClient) peers.findNodeByUid(bobUid);
				assertEquals("the pulse answered about bob", bob.getSessionId(), friend.getSessionID());
				assertEquals("bobby", friend.getName());
			} finally {
				MainWindowFixture.onSwing(new Step() {
					public Object run() {
						f.main.dispose();
						return null;
					}
				});
			}
		} finally {
			alice.removeServerEventListener(listener);
			server.stop();
		}
	}

	@Test
	public void peerLinkedBeforeTheAddIsReachedAsFriend() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
				// his link's interim node under Limbo, and the visitor's copy his contact list
				// request files under Anonymous, as addThreadToNode and addVisitorNode make them
				PeerNodeClient interim = new PeerNodeClient(peers, "lenaw", 1000, 0);
				interim.setKnownPeer(false);
				peers.addChild(peers.getLimboNode(), interim);
				PeerNode visitor = interim.copy();
				visitor.setAttributes(0);
				peers.addChild(peers.getAnonymousNode(), visitor);
				f.tree.addFriend(null, "lenaw", 1000, false);
				return f;
			}
		});
		try {
			NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
			PeerNode found = peers.findNodeByUid(1000);
			assertTrue("his zone list reaches the friend", found.isAncestor(peers.getFriendsNode()) && found.allowsExternalPeerZones());
			assertTrue("Browse takes the friend", peers.getFilteredNodes(true, true, false, false, false, false, false).contains(found));
		} finally {
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.dispose();
					return null;
				}
			});
		}
	}
}
