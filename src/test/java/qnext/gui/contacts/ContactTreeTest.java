package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import com.zalrelix.skin.InstanceTextField;

import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.MainWindowFixture.Step;

/**
 * The main window's contact list shows the account's contacts under their groups, and the text
 * typed in the search box narrows it to the contacts whose names start with it.
 */
public class ContactTreeTest {

	/** The rows the list shows, under the account's container, indented two spaces a level. */
	private static String rows(ContactTree tree) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < tree.getRowCount(); i++) {
			TreePath path = tree.getPathForRow(i);
			Object user = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
			for (int d = 2; d < path.getPathCount(); d++)
				out.append("  ");
			out.append(user instanceof PeerNode ? ((PeerNode) user).getName() : String.valueOf(user)).append('\n');
		}
		return out.toString();
	}

	private static PeerNodeClient contact(NodeTreeManager peers, PeerNode group, String name, int uid) {
		PeerNodeClient node = new PeerNodeClient(peers, name, uid, 22);
		node.setKnownPeer(true);
		peers.addChild(group, node);
		return node;
	}

	@Test
	public void contactsListedUnderGroupsAndFilteredBySearchText() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
				PeerNode friends = peers.getFriendsNode();
				f.tree.addGroupWithName(friends, "Work", false, false, false, false);
				f.tree.addGroupWithName(friends, "Family", false, false, false, false);
				contact(peers, friends.findGroup("Work"), "bob", 2002);
				contact(peers, friends.findGroup("Work"), "Anna", 2003);
				contact(peers, friends.findGroup("Family"), "Bonnie", 2004);
				contact(peers, friends.findGroup("Family"), "carl", 2005);
				return f;
			}
		});
		// the container row of the account's own network
		String container = f.core.getAccountManager().getCurrentEntry().getPeers().getQnextNode().getName();
		try {
			assertEquals(container + "\n  Work\n    Anna\n    bob\n  Family\n    Bonnie\n    carl\n", MainWindowFixture.onSwing(new Step() {
				public Object run() {
					return rows(f.tree);
				}
			}));

			// the user clicks into the search box and types
			final InstanceTextField field = (InstanceTextField) f.main.getSkinContentPane().findComponent("MAIN.contact.find", InstanceTextField.class);
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.setSize(260, 520);
					f.main.getSkinContentPane().resizeComponents();
					f.main.setVisible(true);
					field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
					return null;
				}
			});
			Step focused = new Step() {
				public Object run() {
					return field.hasFocus();
				}
			};
			for (long end = System.currentTimeMillis() + 5000; !(Boolean) MainWindowFixture.onSwing(focused) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals("the search box takes the typing", Boolean.TRUE, MainWindowFixture.onSwing(focused));
			// a case-blind prefix of the name; a group with no match is hidden
			assertEquals(container + "\n  Work\n    Anna\n", MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					field.getDocument().insertString(0, "aN", null);
					return rows(f.tree);
				}
			}));
			// the search icon clears the search and brings every contact back
			assertEquals(container + "\n  Work\n    Anna\n    bob\n  Family\n    Bonnie\n    carl\n", MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					java.awt.Component icon = f.main.getSkinContentPane().findComponent("MAIN.contact.find.icon", com.zalrelix.skin.InstanceImage.class);
					icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
					return rows(f.tree);
				}
			}));
		} finally {
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.dispose();
					return null;
				}
			});
		}
	}

	/**
	 * A visitor the user adds as a friend becomes a known contact, which the server sync keeps,
	 * and the list shows him in the group he was added to, no longer under Visitors.
	 */
	@Test
	public void visitorAddedAsFriendBecomesKnown() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
				PeerNodeClient visitor = new PeerNodeClient(peers, "dave", 2006, 22);
				visitor.setKnownPeer(false);
				peers.addChild(peers.getAnonymousNode(), visitor);
				// online, from the web
				visitor.setLocation(PeerNode.LOCATION_WEB);
				f.tree.addGroupWithName(peers.getFriendsNode(), "Work", false, false, false, false);
				// the list takes the add as it is made, as the Swing thread may take it before the
				// Add Contact dialog's worker has marked him known
				peers.getTreeModel().setImmediateMode(true);
				f.tree.addFriend(peers.getFriendsNode().findGroup("Work"), "dave", 2006, false);
				return f;
			}
		});
		try {
			assertEquals(Boolean.TRUE, MainWindowFixture.onSwing(new Step() {
				public Object run() {
					NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
					return peers.getFriendsNode().findGroup("Work").findChild(2006).isKnownPeer();
				}
			}));
			String container = f.core.getAccountManager().getCurrentEntry().getPeers().getQnextNode().getName();
			assertEquals(container + "\n  Work\n    dave\n", MainWindowFixture.onSwing(new Step() {
				public Object run() {
					return rows(f.tree);
				}
			}));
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
