/*
 * Checks that GameOfferListener.parseData queues a GamePackage offer from a known peer as a
 * NodeEvent on that peer's node, and queues nothing for an unknown sender or for data that is no
 * GamePackage. Each test builds a core, gives it a main window with an empty contact tree, adds
 * one PeerNodeClient under the peers node and connects the listener to a PeerMenuAPI over that
 * core. The sender is matched by uid, and the Swing queue is drained before the node's event list
 * is read.
 */
package qnext.client.izones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeEvent;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.EngineFixture;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;

public class GameOfferListenerTest {

	/**
	 * Gives the listener a sender whose PeerThread has only its uid field set, so the offer
	 * appears to come from that uid.
	 */
	private static BroadcastNode nodeFor(int uid) throws Exception {
		PeerThread thread = (PeerThread) EngineFixture.allocate(PeerThread.class);
		EngineFixture.set(thread, "uid", uid);
		return new BroadcastNode(thread);
	}

	/** The main window with an empty contact list, which a new event selects its contact in. */
	private static void addMainWindow(QnextServerCore core) throws Exception {
		qnext.client.Qnext window = (qnext.client.Qnext) EngineFixture.allocate(qnext.client.Qnext.class);
		EngineFixture.set(window, "userTree", EngineFixture.allocate(qnext.gui.contacts.ContactTree.class));
		core.qnextApp = window;
	}

	/**
	 * An empty task run with invokeAndWait returns only after every event posted to the Swing
	 * queue before it has run, because the queue runs events in order.
	 */
	private static void drainEventQueue() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void receivedOfferFromKnownHostBecomesPendingGameOffer() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		addMainWindow(core);
		PeerMenuAPI api = new PeerMenuAPI(core);
		NodeTreeManager peers = core.getAccountManager().getCurrentEntry().getPeers();
		// Uid 42 is the same uid nodeFor(42) gives the sender below, which lets the listener find
		// this node.
		PeerNodeClient hostNode = new PeerNodeClient(peers, "host", 42, 0);
		hostNode.setKnownPeer(true);
		peers.addChild(peers.getPeersNode(), hostNode);
		GameOfferListener listener = new GameOfferListener();
		listener.setAPI(api);

		GamePackage offer = new GamePackage(null, "Chess", "PLCHESSSRV", 42, 7);
		offer.hash = "h1";
		assertTrue(listener.parseData(nodeFor(42), offer));
		drainEventQueue();

		// The offer waits in the host's event queue until the user opens it.
		assertEquals(1, hostNode.event.size());
		NodeEvent event = hostNode.event.get(0);
		assertSame(offer, event.getData());
		assertSame(listener, event.getHandler());
		assertEquals(42, event.getUID());
	}

	@Test
	public void offersFromUnknownSendersAndOtherDataAreNotQueued() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		addMainWindow(core);
		PeerMenuAPI api = new PeerMenuAPI(core);
		NodeTreeManager peers = core.getAccountManager().getCurrentEntry().getPeers();
		PeerNodeClient stranger = new PeerNodeClient(peers, "stranger", 99, 0);
		stranger.setKnownPeer(false);
		peers.addChild(peers.getPeersNode(), stranger);
		GameOfferListener listener = new GameOfferListener();
		listener.setAPI(api);

		// Data that is no GamePackage is not taken, so parseData returns false.
		assertTrue(!listener.parseData(nodeFor(42), "not a game"));
		// Uid 99 matches the stranger, who is marked as not a known peer.
		GamePackage offer = new GamePackage(null, "Go", "PLGOSRV", 99, 7);
		offer.hash = "h2";
		// An unknown sender's offer is refused and answered with a decline from a background task; no event is queued.
		assertTrue(listener.parseData(nodeFor(99), offer));
		drainEventQueue();
		assertEquals(0, stranger.event.size());
	}
}
