package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import com.zalrelix.audio.AudioFile;
import com.zalrelix.audio.AudioFileManager;
import com.zalrelix.audio.SoundEffects;
import com.zalrelix.comm.FactorySocket;
import com.zalrelix.skin.GenericTreeModel;

import qnext.client.events.PeerEventHandler;
import qnext.client.pending.PendingManager;
import qnext.client.server.parser.PeerData;
import qnext.client.user.NodeEventMonitor;
import qnext.client.user.NodeEventQueue;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.EngineFixture;

/**
 * Two engines on localhost: one listens with PortListener, the other reaches it with a
 * ConnectionJob. The TLS link (user.keys of the install directory) must come up and carry the
 * hello lines and the PeerWrapper key exchange both ways.
 */
public class PeerLinkTest {

	@Test(timeout = 60000)
	public void connectionJobAndPortListenerExchangeKeysOverTls() throws Exception {
		QnextServerCore listening = newEngine();
		QnextServerCore connecting = newEngine();

		PortListener listener = listen(listening, true);
		int port = listener.getPort();
		try {
			PeerNodeClient peer = new PeerNodeClient(connecting.getAccountManager().getCurrentEntry().getPeers(), "peer", 7, 0);
			peer.setIP("127.0.0.1-" + port);
			ConnectionJob job = new ConnectionJob(new PeerInitiatorManager(connecting), peer);
			job.setRetries(0);
			job.start();
			job.join(30000);

			PeerThread initiator = waitForThread(connecting);
			PeerThread responder = waitForThread(listening);
			assertTrue(initiator.isInitiator());
			assertTrue(!responder.isInitiator());
			ForeignKeyCrypto initiatorBox = initiator.outbox;
			ForeignKeyCrypto responderBox = responder.outbox;
			PeerData initiatorParser = waitForParser(initiator);
			PeerData responderParser = waitForParser(responder);

			// Initiator: hello answered (51), keys swapped (52), session key received (53).
			// Responder: hello (1), keys swapped (2), session key received (3).
			long end = System.currentTimeMillis() + 30000;
			while ((initiatorParser.getState() != 53 || responderParser.getState() != 3) && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals(53, initiatorParser.getState());
			assertEquals(3, responderParser.getState());

			// Both ends now hold the other's session key: a message one wraps, the other reads.
			assertEquals("hello", readThrough(initiatorBox, responderBox, "hello"));
			assertEquals("back", readThrough(responderBox, initiatorBox, "back"));
		}
		finally {
			listener.stopListening();
		}
	}

	/** A secure socket of FactorySocket's (the connection wizard's test opens one) completes its handshake with the listener. */
	@Test(timeout = 60000)
	public void factorySocketSecureSocketHandshakesWithTheListener() throws Exception {
		PortListener listener = listen(newEngine(), true);
		try {
			SSLSocket socket = (SSLSocket) FactorySocket.connect("127.0.0.1", listener.getPort(), 10000, null, null, null, null, true, false);
			socket.startHandshake();
			socket.close();
		}
		finally {
			listener.stopListening();
		}
	}

	/**
	 * A zone's own link to a contact who is online: the connection job its connect request starts
	 * dials him all the same, and the link reaches his listener.
	 */
	@Test(timeout = 60000)
	public void zoneLinkToAnOnlineContactDials() throws Exception {
		// the program's core installs its own security manager; a permissive one stands in
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(java.security.Permission perm) {
				}
			});
		}
		QnextServerCore listening = newEngine();
		QnextServerCore connecting = newEngine();
		EngineFixture.set(connecting, "pendingStore", new PeerInitiatorManager(connecting));
		EngineFixture.set(connecting, "networkPolicy", EngineFixture.allocate(qnext.client.portmapping.UpnpManager.class));

		PortListener listener = listen(listening, true);
		int port = listener.getPort();
		try {
			PeerNodeClient peer = new PeerNodeClient(connecting.getAccountManager().getCurrentEntry().getPeers(), "peer", 7, 0);
			peer.setIP("127.0.0.1-" + port);
			peer.setLocation(PeerNodeClient.LOCATION_WEB);
			assertTrue("the contact is online", peer.isOnline());

			// the request a zone makes for its own link
			PeerRequest request = connecting.getRequestQueue().createConnector(PeerRequest.TYPE_URL_CONNECTION);
			connecting.requestConnectionNoThread(peer, 3, request.getId());
			waitForThread(listening);
		}
		finally {
			listener.stopListening();
		}
	}

	/** A peer known only by its proxy's address is reached through the proxy, as a relay request. */
	@Test(timeout = 60000)
	public void proxyAddressIsDialledThroughTheRelay() throws Exception {
		QnextServerCore proxy = newEngine();
		QnextServerCore connecting = newEngine();

		PortListener listener = listen(proxy, true);
		int port = listener.getPort();
		try {
			PeerNodeClient peer = new PeerNodeClient(connecting.getAccountManager().getCurrentEntry().getPeers(), "peer", 7, 0);
			// none of its own addresses answers; then its proxy's, as the pulse lists them
			peer.setIP("0.0.0.0-0:0.0.0.0-0:127.0.0.1-" + port + ":127.0.0.1-" + port);
			ConnectionJob job = new ConnectionJob(new PeerInitiatorManager(connecting), peer);
			job.setRetries(0);
			job.start();

			PeerThread initiator = waitForThread(connecting);
			assertTrue(initiator.isInitiator());
			assertTrue("the link asks the proxy to relay", initiator.isProxy());
			assertEquals(7, initiator.getExpectedUid());
		}
		finally {
			listener.stopListening();
		}
	}

	/**
	 * A contact last seen two minutes ago comes back: when his link is joined to his node, as
	 * registerConnection joins it, the highlight's Online Hilite sound reaches playback.
	 */
	@Test(timeout = 60000)
	public void contactBackAfterTwoMinutesPlaysOnlineHilite() throws Exception {
		QnextServerCore engine = newEngine();
		EngineFixture.set(engine, "peerEventHandler", new PeerEventHandler());
		EngineFixture.set(engine, "nodeMenus", new ServiceManager());
		EngineFixture.set(engine, "pendingManager", new PendingManager());
		EngineFixture.set(engine, "nodeEventMonitor", new NodeEventMonitor(engine));
		NodeTreeManager peers = engine.getAccountManager().getCurrentEntry().getPeers();
		PeerNodeClient bob = new PeerNodeClient(peers, "bob", 42, 22);
		bob.setKnownPeer(true);
		peers.addChild(peers.getFriendsNode(), bob);
		EngineFixture.set(bob, "lastOnline", System.currentTimeMillis() - 120000);

		PortListener listener = listen(engine, false);
		int port = listener.getPort();
		final List<Object> played = new ArrayList<Object>();
		SoundEffects.setParent(new AudioFileManager(engine.skin.audio) {
			public AudioFile getAudioFile(byte[] audioData) {
				played.add(audioData);
				return null;
			}
		});
		Socket contact = new Socket("127.0.0.1", port);
		try {
			peers.addThreadToNode(42, waitForThread(engine));
			assertTrue("bob shows online", bob.isOnline());
			assertEquals(Arrays.asList(SoundEffects.get("Online Hilite")), played);
		}
		finally {
			SoundEffects.setParent(engine.skin.audio.audioFiles);
			NodeEventQueue.setListener(null);
			contact.close();
			listener.stopListening();
		}
	}

	/** A line as long as the channel's read buffer comes back whole, its last character kept. */
	@Test(timeout = 30000)
	public void lineFillingTheReadBufferKeepsItsLastCharacter() throws Exception {
		QnextServerCore engine = newEngine();
		ServerSocket server = new ServerSocket(0);
		Socket far = new Socket("127.0.0.1", server.getLocalPort());
		Socket near = server.accept();
		try {
			PeerThread thread = new PeerThread(new ThreadManager(engine.connectionManager.getPeerNodes().findById(0)), near, false, 0, false, 0, null);
			PeerChannel channel = new PeerChannel(new PeerSocket(near), thread);
			char[] line = new char[2048];
			Arrays.fill(line, 'a');
			far.getOutputStream().write((new String(line) + "\n").getBytes("US-ASCII"));
			assertEquals(new String(line), channel.readMessage());
		}
		finally {
			far.close();
			near.close();
			server.close();
		}
	}

	private static String readThrough(ForeignKeyCrypto from, ForeignKeyCrypto to, String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				return new PeerWrapper(6, text, from).getStringData(to);
			}
			catch (IllegalStateException notYet) {
				if (System.currentTimeMillis() > end)
					throw notYet;
				Thread.sleep(50);
			}
		}
	}

	/** A listener of the engine's on a free port, taking links as after log-on. */
	private static PortListener listen(QnextServerCore core, boolean tls) throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		PortListener listener = new PortListener(core.connectionManager, port, tls);
		assertTrue("listener bound", listener.startListening());
		listener.setPaused(false);
		return listener;
	}

	private static PeerThread waitForThread(QnextServerCore core) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Object[] items = core.connectionManager.getPeerNodes().findById(0).getItems();
			if (items.length > 0)
				return (PeerThread) items[0];
			Thread.sleep(20);
		}
		throw new AssertionError("no peer thread on " + core);
	}

	private static PeerData waitForParser(PeerThread thread) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (thread.getDataParser() instanceof PeerData)
				return (PeerData) thread.getDataParser();
			Thread.sleep(5);
		}
		throw new AssertionError("no peer data parser on " + thread);
	}

	/** An engine with the parts the listener, the connection job and the peer threads read. */
	private static QnextServerCore newEngine() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		ThreadGroup group = new ThreadGroup("peer link test");
		EngineFixture.set(core, "socketThreads", group);
		EngineFixture.set(core, "utilityThreads", group);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		EngineFixture.set(core, "treeNode", root);
		EngineFixture.set(core, "treeModel", new GenericTreeModel(root));
		EngineFixture.set(core, "requestQueue", new ConnectorPool(core));
		EngineFixture.set(core, "connectionOverseer", new ConnectionOverseer(core));
		ServiceManager parsers = new ServiceManager();
		parsers.add(new PeerData());
		EngineFixture.set(core, "dataParsers", parsers);
		EngineFixture.set(core, "parserExtensions", new ServiceManager());
		PeerListenerManager listeners = new PeerListenerManager(core);
		EngineFixture.set(core, "connectionManager", listeners);
		listeners.getPeerNodes().addZone("Limbo", 0);
		return core;
	}
}
