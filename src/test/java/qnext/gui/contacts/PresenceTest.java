/*
 * Drives one logged-on account through the main window and checks the results by reading the
 * redirect server's stored account files. A StandinFixture runs the server and the client core.
 * The test registers alice and bob, logs alice on with event polling and adds bob to her friends,
 * then starts the account panel and event pump. UI actions run on the Swing thread through
 * MainWindowFixture.onSwing, and each expectation is polled with StandinFixture.await, since
 * changes travel asynchronously through the pump to the server. Last, a second Redirect client
 * logs on as bob and posts a state change, which must reach bob's node in alice's tree.
 */
package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.MenuElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventStateChange;
import qnext.client.redirect.Redirect;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.Order;
import qnext.client.server.storage.QnextContainer;
import qnext.client.user.ConnectionNode;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.MainWindowFixture.Step;
import standin.redirect.Json;

/**
 * Presence: the own state chosen in the account menu and the status message typed in the main
 * window's status line reach the stand-in server (through the event pump); a contact's state
 * change, polled from the server, is applied to his node in the contact list.
 */
public class PresenceTest {

	/**
	 * Gives each run a fresh directory that holds both the server's data and the redirected user
	 * home.
	 */
	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** The account as the stand-in server keeps it, or null while it is being written. */
	private static Map<?, ?> stored(StandinFixture s, int uid) {
		// Any failure, such as a missing file or a partly written one that fails to parse, yields
		// null, so callers simply poll again.
		try {
			// For example, uid 7 is read from redirect/users/7.json under the fixture's data
			// directory.
			File f = new File(s.data, "redirect/users/" + uid + ".json");
			return (Map<?, ?>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only when the stored JSON has a numeric "state" equal to state and a "statusMessage"
	 * equal to message; a null map or missing keys give false, and message must not be null.
	 */
	private static boolean storedState(StandinFixture s, int uid, int state, String message) {
		Map<?, ?> a = stored(s, uid);
		return a != null && a.get("state") instanceof Number && ((Number) a.get("state")).intValue() == state
				&& message.equals(a.get("statusMessage"));
	}

	/**
	 * Depth-first search of the menu tree for the first InstanceMenuItem whose skin menu ID equals
	 * id; answers null when none matches.
	 */
	private static InstanceMenuItem item(StandinFixture s, MenuElement menu, int id) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof InstanceMenuItem && s.core.skin.skinMenu.getMenuItemID((InstanceMenuItem) e) == id)
				return (InstanceMenuItem) e;
			// The recursion reaches submenus, such as the one that holds the Away item.
			InstanceMenuItem found = item(s, e, id);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void ownStateAndMessageSentAndContactsChangeShown() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		Redirect bobClient = null;
		try {
			final int aliceUid = s.register("alice", "pw-alice-1");
			final int bobUid = s.register("bob", "pw-bob-1");
			// The true flag installs the server event dispatcher and polls, which the last step
			// needs to see bob's change.
			s.logOn(aliceUid, "alice", "pw-alice-1", true);
			final NodeTreeManager peers = s.core.getAccountManager().getCurrentEntry().getPeers();
			// Bob's node is built on the Swing thread because adding it changes the tree model
			// shown in the window.
			final PeerNodeClient bob = (PeerNodeClient) MainWindowFixture.onSwing(new Step() {
				public Object run() {
					PeerNodeClient node = new PeerNodeClient(peers, "bob", bobUid, 22);
					node.setKnownPeer(true);
					peers.addChild(peers.getFriendsNode(), node);
					return node;
				}
			});
			// startUp must follow logOn, since it marks the current entry active and starts the
			// event pump that sends client events.
			final AccountController panel = s.startUp();
			// The main window must be active, or the status field's focus request below cannot
			// succeed.
			s.activate();

			// the account menu's Status > Away
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					SkinPopupMenu popup = panel.createPopupMenu(false);
					// ID 1 is the item whose click the server check below expects to store state 1
					// with an empty message.
					InstanceMenuItem away = item(s, popup, 1);
					assertNotNull("Away in the account menu", away);
					away.doClick();
					return null;
				}
			});
			assertTrue("the server has alice away", StandinFixture.await(new Step() {
				public Object run() {
					return storedState(s, aliceUid, 1, "");
				}
			}));

			// a status message typed in the status line, Enter
			final InstanceComboBox combo = s.window.main.getSkinContentPane().findComponent("MAIN.account.status.text",
					InstanceComboBox.class);
			final JTextField field = (JTextField) combo.getEditor().getEditorComponent();
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// A left press on the combo box should give its editor field the focus; the
					// next await checks this before any typing.
					combo.dispatchEvent(new MouseEvent(combo, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, 1,
							false, MouseEvent.BUTTON1));
					return null;
				}
			});
			assertTrue("the status line takes the typing", StandinFixture.await(new Step() {
				public Object run() {
					return field.isFocusOwner();
				}
			}));
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					field.setText("Back at three");
					// The newline arrives as a KEY_TYPED event, standing for Enter in the field.
					field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
					return null;
				}
			});
			assertTrue("the server has alice's message", StandinFixture.await(new Step() {
				public Object run() {
					return storedState(s, aliceUid, 1, "Back at three");
				}
			}));

			// a second message typed, then the first chosen again from the status line's list
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					combo.dispatchEvent(new MouseEvent(combo, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, 1,
							false, MouseEvent.BUTTON1));
					field.setText("Out to lunch");
					field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
					panel.refreshAccountLater();
					return null;
				}
			});
			assertTrue("the server has alice's second message", StandinFixture.await(new Step() {
				public Object run() {
					return storedState(s, aliceUid, 1, "Out to lunch");
				}
			}));
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Selecting an item does not send it by itself; firing
					// popupMenuWillBecomeInvisible imitates the list closing, after which the
					// server check below expects the chosen message.
					combo.setSelectedItem("Back at three");
					assertEquals("Back at three", combo.getSelectedItem());
					combo.firePopupMenuWillBecomeInvisible();
					return null;
				}
			});
			assertTrue("the chosen message reaches the server", StandinFixture.await(new Step() {
				public Object run() {
					return storedState(s, aliceUid, 1, "Back at three");
				}
			}));

			// bob, who lists alice, goes Do Not Disturb from his own client
			bobClient = s.client();
			// Error code 1 is the success value these tests check throughout; the false flag means
			// bob's client does not poll.
			assertEquals(1, bobClient.accountLogin(bobUid, "pw-bob-1", 0, new ArrayList<String>(), 0, false).getErrorCode());
			QnextContainer contacts = new QnextContainer();
			Node group = new Node("Friends", -103);
			// Bob's stored contact list has to name alice for his state change to be forwarded to
			// her.
			contacts.getContacts().addChild(group);
			group.addChild(new Node("alice", aliceUid));
			assertEquals(1, bobClient.setServerStorageData(bobUid, bobClient.getSessionId(), bobClient.getPrivateId(),
					new Configuration(new Header(), new Order(new String[0]), new Order(new String[0]), contacts,
							new ArrayList<String>(), new ArrayList<EmailAccount>())).getErrorCode());
			// State 3 with "In a meeting" should reach alice through the server and her polling
			// dispatcher.
			bobClient.postClientEvent(new ClientEvent(bobUid, 0, 0, new ClientEventStateChange(3, "In a meeting")));

			// getRecord is not public, so it is called by reflection to read the status message in
			// bob's connection record.
			final Method record = PeerNode.class.getDeclaredMethod("getRecord");
			record.setAccessible(true);
			assertTrue("bob's node shows his change", StandinFixture.await(new Step() {
				public Object run() throws Exception {
					return bob.getState() == 3 && "In a meeting".equals(((ConnectionNode) record.invoke(bob)).getStatusMessage());
				}
			}));
		} finally {
			// Bob is logged out only if his client was made; close then logs alice out, stops the
			// server and restores user.home.
			if (bobClient != null)
				bobClient.accountLogout(bobClient.getUserId(), bobClient.getSessionId(), bobClient.getPrivateId());
			s.close();
		}
	}
}
