package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalClientManager;
import qnext.peernode.message.external.ProtocolDescription;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeWrapper;
import standin.eim.ImNetwork;

/**
 * The program's ExternalClientManager logs a Jabber and an MSN account on to the stand-in
 * IM network, gets their friend lists into the contact list, and a message from one account
 * reaches the other through its client listener and becomes an IM event on the sender's node.
 */
public class ExternalClientManagerTest {
	private ImNetwork network;
	private MainWindowFixture window;
	private MessageNode im;

	@Before
	public void start() throws Exception {
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission perm) {
				}
			});
		}
		File data = Files.createTempDirectory("standin-eim").toFile();
		new File(data, "eim/roster").mkdirs();
		Files.write(new File(data, "eim/accounts.properties").toPath(), "alice@localhost=pa\nbob@hotmail.com=pb\n".getBytes("UTF-8"));
		// each lists the other and lets the other see its presence
		Files.write(new File(data, "eim/roster/alice@localhost.txt").toPath(), "G\tGeneral\nF\tbob@hotmail.com\tGeneral\t\nA\tbob@hotmail.com\n".getBytes("UTF-8"));
		Files.write(new File(data, "eim/roster/bob@hotmail.com.txt").toPath(), "G\tGeneral\nF\talice@localhost\tGeneral\t\nA\talice@localhost\n".getBytes("UTF-8"));
		network = new ImNetwork(0, data);
		network.start();
		System.setProperty("qnext.eim.network", "localhost:" + network.getPort());
	}

	/** Closes the accounts as the program does on exit, then the windows and the network. */
	@After
	public void stop() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (im != null) {
					im.close();
					ContactWindow[] windows = window.core.getContactWindowManager().getContactWindowList();
					for (int i = 0; i < windows.length; i++) {
						windows[i].dispose();
					}
				}
				if (window != null) {
					window.main.dispose();
				}
			}
		});
		network.stop();
		System.clearProperty("qnext.eim.network");
	}

	/**
	 * The main window's core with the IM module as the program loads and initializes it
	 * (QnextServerCore.loadServices, then the node menus' initialize loop); its account manager.
	 */
	private ExternalClientManager newManager() throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					window = new MainWindowFixture();
					// as QnextServerCore.initializeServer makes it, before the node menus start
					EngineFixture.set(window.core, "emoticonManager", new EmoticonManager(window.core.skin.getFocusColor()));
					im = new MessageNode();
					im.setAPI(new PeerMenuAPI(window.core));
					window.core.getNodeMenus().add(im);
					im.initialize();
				}
				catch (Exception ex) {
					failure[0] = ex;
				}
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return im.getExternalClientManager();
	}

	private static ProtocolDescription account(int protocol, String user, String password) {
		ProtocolDescription d = new ProtocolDescription();
		d.protocol = protocol;
		d.username = user;
		d.password = password;
		d.autoConnect = true;
		return d;
	}

	private static void drainEventQueue() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** The contact node of the friend under the account's group, or null. */
	private static PeerNodeWrapper friendNode(ExternalClient client, String group, String friend) throws Exception {
		drainEventQueue();
		PeerNodeWrapper g = client.node.findGroup(group);
		if (g == null) {
			return null;
		}
		PeerNodeWrapper[] list = g.getChildren();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isExternalNode() && list[i].getPeerNodeSubscriber().getIdentifier().equals(friend)) {
				return list[i];
			}
		}
		return null;
	}

	private static PeerNodeWrapper waitForFriend(ExternalClient client, String friend, boolean online) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		PeerNodeWrapper node = friendNode(client, "General", friend);
		while ((node == null || node.isOnline() != online) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			node = friendNode(client, "General", friend);
		}
		return node;
	}

	@Test
	public void jabberAndMsnAccountsGetFriendListsAndExchangeAMessage() throws Exception {
		ExternalClientManager manager = newManager();
		ExternalClient jabber = manager.add(account(50, "alice@localhost", "pa"), false);
		ExternalClient msn = manager.add(account(30, "bob@hotmail.com", "pb"), false);
		assertNotNull(jabber);
		assertNotNull(msn);
		ClientSubscriber[] listed = manager.toArray();
		assertEquals(2, listed.length);

		// as after the saved accounts are read in MessageNode.initialize
		manager.activate();
		manager.autoConnect();
		long end = System.currentTimeMillis() + 20000;
		while ((!jabber.isOnline() || !msn.isOnline()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(jabber.isOnline() && msn.isOnline());

		// the friend lists: each account lists the other, online, under its group
		PeerNodeWrapper bobAtAlice = waitForFriend(jabber, "bob@hotmail.com", true);
		assertNotNull(bobAtAlice);
		assertTrue(bobAtAlice.isOnline());
		PeerNodeWrapper aliceAtBob = waitForFriend(msn, "alice@localhost", true);
		assertNotNull(aliceAtBob);

		// a message from alice reaches bob's account and waits on alice's node there
		jabber.sendMessage("bob@hotmail.com", "hello bob", false);
		end = System.currentTimeMillis() + 20000;
		while (aliceAtBob.getEventCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			drainEventQueue();
		}
		assertEquals(1, aliceAtBob.getEventCount());
	}
}
