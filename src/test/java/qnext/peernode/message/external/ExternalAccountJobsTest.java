package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.SkinDialog;

import qnext.gui.contacts.MainWindowFixture;
import qnext.peernode.message.MessageNode;
import qnext.services.peernode.PeerNodeWrapper;
import standin.eim.ImNetwork;

/**
 * An IM account on the stand-in network, run by the program's ExternalClientManager,
 * answers authorization requests one after another from the request dialog, keeps a friend's
 * presence up to date after the friend's group was renamed, and shows a friend's typing in his
 * message window, and logs an old bare MSN name on with its mail domain.
 */
public class ExternalAccountJobsTest {
	private File data;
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
		data = Files.createTempDirectory("standin-eim").toFile();
		new File(data, "eim/roster").mkdirs();
		Files.write(new File(data, "eim/accounts.properties").toPath(), "alice@localhost=pa\nbob@localhost=pb\ncarol@localhost=pc\n".getBytes("UTF-8"));
		network = new ImNetwork(0, data);
		network.start();
		System.setProperty("qnext.eim.network", "localhost:" + network.getPort());
	}

	@After
	public void stop() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (im != null) {
					im.close();
				}
				for (Window w : Window.getWindows()) {
					if (w instanceof SkinDialog) {
						w.dispose();
					}
				}
			}
		});
		network.stop();
		System.clearProperty("qnext.eim.network");
	}

	private void roster(String account, String lines) throws Exception {
		Files.write(new File(data, "eim/roster/" + account + ".txt").toPath(), lines.getBytes("UTF-8"));
	}

	/** The main window with the IM module, and Jabber accounts on it connected as at start (see ExternalClientManagerTest). */
	private ExternalClient[] online(final String... users) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					window = new MainWindowFixture();
					im = window.startMessaging();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		ExternalClientManager manager = im.getExternalClientManager();
		ExternalClient[] clients = new ExternalClient[users.length];
		for (int i = 0; i < users.length; i++) {
			ProtocolDescription d = new ProtocolDescription();
			d.protocol = 50;
			d.username = users[i];
			d.password = "p" + users[i].charAt(0);
			d.autoConnect = true;
			clients[i] = manager.add(d, false);
		}
		manager.activate();
		manager.autoConnect();
		for (ExternalClient c : clients) {
			for (long end = System.currentTimeMillis() + 20000; !c.isOnline() && System.currentTimeMillis() < end;) {
				Thread.sleep(100);
			}
			assertTrue(c.isOnline());
		}
		return clients;
	}

	private static Object onSwing(MainWindowFixture.Step step) throws Exception {
		return MainWindowFixture.onSwing(step);
	}

	/** The showing request dialog's Accept button. */
	private static InstanceButton acceptButton() {
		for (Window w : Window.getWindows()) {
			if (w instanceof SkinDialog && w.isShowing()) {
				InstanceButton b = ((SkinDialog) w).getSkinContentPane().findComponent("PROTOCOL_AUTH_VIEW.accept", InstanceButton.class);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void twoAuthorizationRequestsAreAcceptedInARow() throws Exception {
		// bob and carol asked to see alice while she was away
		roster("alice@localhost", "G\tGeneral\nP\tbob@localhost\thi\nP\tcarol@localhost\thello\n");
		final ExternalClient alice = online("alice@localhost")[0];
		for (long end = System.currentTimeMillis() + 20000; alice.serverMessageList.size() < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(2, alice.serverMessageList.size());
		for (int i = 0; i < 2; i++) {
			// a click on the account's icon opens the oldest request; the user accepts it
			assertEquals("request " + (i + 1) + " answered", Boolean.TRUE, onSwing(new MainWindowFixture.Step() {
				public Object run() {
					alice.serverMessageList.processNext();
					InstanceButton accept = acceptButton();
					if (accept == null || !accept.isEnabled()) {
						return false;
					}
					accept.doClick();
					return true;
				}
			}));
		}
		// the network lets both see alice and keeps no request
		File file = new File(data, "eim/roster/alice@localhost.txt");
		String saved = "";
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			if (saved.contains("A\tbob@localhost\n") && saved.contains("A\tcarol@localhost\n") && !saved.contains("P\t")) {
				break;
			}
		}
		assertTrue(saved, saved.contains("A\tbob@localhost\n") && saved.contains("A\tcarol@localhost\n") && !saved.contains("P\t"));
	}

	@Test
	public void friendInARenamedGroupChangesState() throws Exception {
		roster("alice@localhost", "G\tGeneral\nG\tWork\nF\tbob@localhost\tWork\t\n");
		roster("bob@localhost", "G\tGeneral\nA\talice@localhost\n");
		final ExternalClient alice = online("alice@localhost")[0];
		assertNotNull(waitForFriend(alice, "Work", false));

		// the user renames Work in the contact list
		onSwing(new MainWindowFixture.Step() {
			public Object run() {
				alice.renameGroup(alice.node.findGroup("Work"), "Office");
				return null;
			}
		});
		// bob logs on: his row under Office turns online
		ExternalClientManager manager = im.getExternalClientManager();
		ProtocolDescription d = new ProtocolDescription();
		d.protocol = 50;
		d.username = "bob@localhost";
		d.password = "pb";
		manager.add(d, false).getConnectHandler().connect(null);
		PeerNodeWrapper bob = waitForFriend(alice, "Office", true);
		assertNotNull(bob);
		assertTrue(bob.isOnline());
	}

	@Test
	public void friendsTypingShowsInHisMessageWindow() throws Exception {
		roster("alice@localhost", "G\tGeneral\nF\tbob@localhost\tGeneral\t\nA\tbob@localhost\n");
		roster("bob@localhost", "G\tGeneral\nF\talice@localhost\tGeneral\t\nA\talice@localhost\n");
		ExternalClient[] clients = online("alice@localhost", "bob@localhost");
		final ExternalFriend bobAtAlice = friend(clients[0], "bob@localhost");
		ExternalFriend aliceAtBob = friend(clients[1], "alice@localhost");
		// alice has bob's message window open
		onSwing(new MainWindowFixture.Step() {
			public Object run() {
				im.processInstantMessage(bobAtAlice.getNode(), false);
				return null;
			}
		});
		// bob writes to alice, then types on (his program sends typing once he has written)
		clients[1].sendMessage("alice@localhost", "hi", false);
		clients[1].sendTyping(aliceAtBob.getNode(), true);
		// the window's status line says so
		String status = null;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			status = (String) onSwing(new MainWindowFixture.Step() {
				public Object run() {
					return im.getPeerMenuAPI().getContactWindowManager().getExistingContactWindow(bobAtAlice.getNode().getUID())
							.getSkinFrame().getSkinContentPane().findComponent("Status", InstanceLabel.class).getText();
				}
			});
			if (status.equals("bob@localhost is typing...")) {
				break;
			}
		}
		assertEquals("bob@localhost is typing...", status);
	}

	@Test
	public void oldMsnNameLogsOnWithItsMailDomain() throws Exception {
		online();
		ProtocolDescription d = new ProtocolDescription();
		d.protocol = ExternalClientStatics.MSN;
		d.username = "alice";
		d.password = "pa";
		assertEquals("alice@hotmail.com", im.getExternalClientManager().add(d, false).getClient().getName());
	}

	/** The client's entry for a friend, once the network has listed him (waiting up to 20 s). */
	private static ExternalFriend friend(ExternalClient client, String name) throws Exception {
		ExternalFriend friend = null;
		for (long end = System.currentTimeMillis() + 20000; friend == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			friend = client.getFriendsList().find(name);
		}
		assertNotNull(name, friend);
		return friend;
	}

	/** Bob's row under the group in the state asked for, waiting up to 20 s; the last row seen otherwise. */
	private static PeerNodeWrapper waitForFriend(final ExternalClient client, final String group, boolean online) throws Exception {
		PeerNodeWrapper node = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			node = (PeerNodeWrapper) onSwing(new MainWindowFixture.Step() {
				public Object run() {
					PeerNodeWrapper g = client.node.findGroup(group);
					PeerNodeWrapper[] list = g == null ? new PeerNodeWrapper[0] : g.getChildren();
					for (int i = 0; i < list.length; i++) {
						if (list[i].isExternalNode() && list[i].getPeerNodeSubscriber().getIdentifier().equals("bob@localhost")) {
							return list[i];
						}
					}
					return null;
				}
			});
			if (node != null && node.isOnline() == online) {
				break;
			}
		}
		return node;
	}
}
