package qnext.client.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.events.PeerDescriptionEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventAvatarChange;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventAvatarChange;
import qnext.client.redirect.Redirect;
import qnext.client.user.Account;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.gui.contacts.StandinFixture;

/**
 * A contact sets a new picture: the server's avatar-change event, as the poll hands it to the
 * engine's dispatcher, fetches the picture from the stand-in server, keeps it for that contact and
 * tells the contact list, as a picture from the peer link does.
 */
public class AvatarChangeEventTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void contactsNewPictureFromTheServerEventIsKeptAndShown() throws Exception {
		StandinFixture f = new StandinFixture(scratch.getRoot());
		try {
			int aliceUid = f.register("alice", "pw-a");
			int bobUid = f.register("bob", "pw-b");
			Account bob = f.logOn(bobUid, "bob", "pw-b");
			NodeTreeManager peers = bob.getPeers();
			PeerNodeClient alice = new PeerNodeClient(peers, "alice", aliceUid, 22);
			alice.setKnownPeer(true);
			peers.addChild(peers.getFriendsNode(), alice);

			// alice's client uploads her new picture, as the contact list does when she sets one
			Redirect aliceClient = f.client();
			assertEquals(1, aliceClient.accountLogin(aliceUid, "pw-a", 0, new ArrayList<String>(), 0, false).getErrorCode());
			aliceClient.postClientEvent(new ClientEvent(aliceUid, 0, 4,
					new ClientEventAvatarChange(new ImageIcon(new BufferedImage(60, 48, BufferedImage.TYPE_INT_RGB)))));

			// what an earlier picture of that uid left in the lookup
			PeerDescription earlier = PeerDescriptionLookup.get(Integer.toString(aliceUid));
			Object before = earlier == null ? null : earlier.avatar;
			final List<PeerEvent> told = new ArrayList<PeerEvent>();
			f.core.peerEventHandler.addListener(new PeerEventListener() {
				public void updateEvent(PeerEvent event) {
					told.add(event);
				}
			});
			Constructor<ServerEventDispatcher> c = ServerEventDispatcher.class.getDeclaredConstructor(QnextServerCore.class);
			c.setAccessible(true);
			ServerEventDispatcher dispatcher = c.newInstance(f.core);
			dispatcher.processEvent(new ServerEvent(aliceUid, "alice", ServerEvent.SERVER_EVENT_AVATAR_CHANGE,
					new ServerEventAvatarChange(Integer.valueOf(aliceUid), "")));
			dispatcher.dispatchPending();
			// the dispatch runs on the event thread; this waits for it
			MainWindowFixture.onSwing(new MainWindowFixture.Step() {
				public Object run() {
					return null;
				}
			});

			PeerDescription kept = PeerDescriptionLookup.get(Integer.toString(aliceUid));
			assertNotNull("alice's picture is kept", kept);
			assertNotSame("the picture from the event is kept", before, kept.avatar);
			assertNotNull(kept.avatar);
			assertEquals(60, kept.avatar.getIconWidth());
			assertEquals(1, told.size());
			assertEquals(aliceUid, ((PeerDescriptionEvent) told.get(0)).getUID());
		} finally {
			f.close();
		}
	}
}
