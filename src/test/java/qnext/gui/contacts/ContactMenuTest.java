/*
 * Logs alice on through StandinFixture and puts bob as a known contact in a Work group under her
 * Friends. For each action it builds his popup with the mouse handler's menu builder and clicks
 * the item found by its skin menu id. Results are read from the account's NodeTreeManager and ban
 * list through StandinFixture.await. The steps depend on each other: the move has to carry the new
 * name, and the block acts on the node under Family.
 */
package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.MainWindowFixture.Step;

/**
 * A contact's right-click menu in the main window's list: Rename (the name typed in the row),
 * Move To a group, and Privacy > Block (confirmed); after each, the contact's record in the
 * account's contact tree, as the program stores it.
 */
public class ContactMenuTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** The popup's item with the action id (and target group), searched through its submenus. */
	private static InstanceMenuItem item(StandinFixture s, MenuElement menu, int id, String group) {
		// Depth first through every element, so items inside the Move To and Privacy submenus are
		// found; the first match in menu order wins.
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof InstanceMenuItem && s.core.skin.skinMenu.getMenuItemID((InstanceMenuItem) e) == id) {
				// Move To items share one id and differ by the group node in their "group"
				// property; a null group takes the first item with the id.
				PeerNode g = (PeerNode) ((InstanceMenuItem) e).getClientProperty("group");
				if (group == null || (g != null && group.equals(g.getName())))
					return (InstanceMenuItem) e;
			}
			InstanceMenuItem found = item(s, e, id, group);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Right-click on the contact: his row selected and his menu built, as the mouse handler does. */
	private static void choose(final StandinFixture s, final PeerNodeClient contact, final int id, final String group) throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				ContactTree tree = s.window.tree;
				for (int i = 0; i < tree.getRowCount(); i++) {
					TreePath path = tree.getPathForRow(i);
					// The row is matched by identity with the contact object, so the handler acts
					// on his row; if no row matches, the selection is left as it was.
					if (((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() == contact)
						tree.setSelectionPath(path);
				}
				ContactTreeMouseHandler handler = tree.getMouseHandler();
				// The popup is built but not shown, and doClick fires the item's action as a mouse
				// click would.
				SkinPopupMenu popup = handler.getMenuBuilder().createFriendPopup(handler, contact, true);
				InstanceMenuItem chosen = item(s, popup, id, group);
				assertNotNull("menu item " + id, chosen);
				chosen.doClick();
				return null;
			}
		});
	}

	/**
	 * Returns the first JTextField found depth first in the component tree, or null; it finds the
	 * tree's cell editor while a row is being edited.
	 */
	private static JTextField editor(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField)
				return (JTextField) child;
			if (child instanceof Container) {
				JTextField found = editor((Container) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void renameMoveAndBlockAContact() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			int aliceUid = s.register("alice", "pw-alice-1");
			final int bobUid = s.register("bob", "pw-bob-1");
			s.logOn(aliceUid, "alice", "pw-alice-1");
			final NodeTreeManager peers = s.core.getAccountManager().getCurrentEntry().getPeers();
			final PeerNodeClient bob = (PeerNodeClient) MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Two groups, so Move To has a target other than bob's current group.
					s.window.tree.addGroupWithName(peers.getFriendsNode(), "Work", false, false, false, false);
					s.window.tree.addGroupWithName(peers.getFriendsNode(), "Family", false, false, false, false);
					PeerNodeClient node = new PeerNodeClient(peers, "bob", bobUid, 22);
					node.setKnownPeer(true);
					peers.addChild(peers.getFriendsNode().findGroup("Work"), node);
					// the list is built from the account's nodes, as at the end of the logon
					s.window.tree.establishTreeLock();
					// getRowCount is read again on each pass, so the rows that appear under a
					// group as it expands are expanded too.
					for (int i = 0; i < s.window.tree.getRowCount(); i++)
						s.window.tree.expandRow(i);
					return node;
				}
			});
			s.activate();

			// Rename: the row turns into a text field; the typed name is taken when editing stops
			choose(s, bob, ContactPopupMenus.renameItem, null);
			assertTrue("the row is being edited", StandinFixture.await(new Step() {
				public Object run() {
					return s.window.tree.isEditing() && editor(s.window.tree) != null;
				}
			}));
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					editor(s.window.tree).setText("Robert");
					// Stopping the edit commits the typed text as the name.
					s.window.tree.stopEditing();
					return null;
				}
			});
			assertTrue("renamed", StandinFixture.await(new Step() {
				public Object run() {
					PeerNode node = peers.findNodeByUid(bobUid);
					return node != null && "Robert".equals(node.getName());
				}
			}));

			// Move To > Family
			choose(s, bob, ContactPopupMenus.moveTo, "Family");
			// Requires bob to be in Family and gone from Work, so a copy instead of a move fails.
			assertTrue("moved to Family", StandinFixture.await(new Step() {
				public Object run() {
					return peers.getFriendsNode().findGroup("Family").findChild(bobUid) != null
							&& peers.getFriendsNode().findGroup("Work").findChild(bobUid) == null;
				}
			}));
			// The node now under Family is the one the block is run on, and it must keep the new
			// name and the known flag.
			final PeerNodeClient moved = (PeerNodeClient) peers.getFriendsNode().findGroup("Family").findChild(bobUid);
			assertEquals("Robert", moved.getName());
			assertTrue(moved.isKnownPeer());

			// Privacy > Block, confirmed in the alert
			choose(s, moved, ContactPopupMenus.blockUser, null);
			final SkinDialog alert = StandinFixture.awaitDialogWith("alert.b1");
			// The button text comes from the skin's string table, so the match follows whatever
			// text the skin gives it.
			final String proceed = s.core.skin.findStringTableEntry("alert.continue");
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Looks through buttons alert.b1 to alert.b5 and clicks the visible one with
					// the continue text; if none has it, the test fails.
					for (int i = 1; i <= 5; i++) {
						InstanceButton b = alert.getSkinContentPane().findComponent("alert.b" + i, InstanceButton.class);
						if (b != null && b.isVisible() && proceed.equals(b.getText())) {
							b.doClick();
							return null;
						}
					}
					throw new AssertionError("no " + proceed + " button");
				}
			});
			assertTrue("blocked", StandinFixture.await(new Step() {
				public Object run() {
					return s.core.getAccountManager().getCurrentEntry().getBanned().findBan(bobUid) != null;
				}
			}));
			assertTrue("no longer a contact", StandinFixture.await(new Step() {
				public Object run() {
					return peers.getFriendsNode().findGroup("Family").findChild(bobUid) == null;
				}
			}));
			assertNull(peers.getFriendsNode().findGroup("Work").findChild(bobUid));
		} finally {
			s.close();
		}
	}
}
