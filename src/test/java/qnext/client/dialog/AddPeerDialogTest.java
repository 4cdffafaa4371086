/*
 * Drives AddPeerDialog end to end by registering two users, logging on as the first, building two
 * friend groups and opening the dialog on the Swing thread. It then finds the account field, group
 * combo, OK button and status label by their skin names. The first round submits an unregistered
 * uid and checks both the refusal text and that no node exists for it. The second round submits
 * the other user's uid into the second group. After each round the dialog's private busy flag,
 * read by reflection, must fall back to false, so each submission has finished before the next
 * click or check.
 */
package qnext.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.gui.contacts.StandinFixture;

/**
 * Add a friend by uid (the main menu's AddPeerDialog, into a chosen group): the uid is looked up
 * on the stand-in server and the friend added to the group under his name through ContactTree; a
 * uid the server doesn't know is refused with its message and nothing is added.
 */
public class AddPeerDialogTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void friendAddedByUidUnknownUidRefused() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			int aliceUid = s.register("alice", "pw-alice-1");
			final int bobUid = s.register("bob", "pw-bob-1");
			s.logOn(aliceUid, "alice", "pw-alice-1");
			final NodeTreeManager peers = s.core.getAccountManager().getCurrentEntry().getPeers();
			// One-slot holder so the dialog built on the Swing thread can be reached by the idle
			// step below.
			final AddPeerDialog[] add = new AddPeerDialog[1];
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Two groups, so the test can show that bob lands only in the chosen one and
					// that Work stays without him.
					s.window.tree.addGroupWithName(peers.getFriendsNode(), "Work", false, false, false, false);
					s.window.tree.addGroupWithName(peers.getFriendsNode(), "Family", false, false, false, false);
					add[0] = new AddPeerDialog(s.core, null, s.window.main);
					add[0].show();
					return null;
				}
			});
			SkinDialog dialog = StandinFixture.awaitDialogWith("ADD_QNEXT_PEER.account");
			final InstanceTextField account = dialog.getSkinContentPane().findComponent("ADD_QNEXT_PEER.account", InstanceTextField.class);
			final InstanceComboBox groups = dialog.getSkinContentPane().findComponent("ADD_QNEXT_PEER.groups", InstanceComboBox.class);
			final InstanceButton ok = dialog.getSkinContentPane().findComponent("ok", InstanceButton.class);
			InstanceLabel status = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
			// busy is private, so it is read by reflection; renaming the field makes this line
			// throw NoSuchFieldException.
			final Field busy = AddPeerDialog.class.getDeclaredField("busy");
			busy.setAccessible(true);
			Step idle = new Step() {
				public Object run() throws Exception {
					return !busy.getBoolean(add[0]);
				}
			};

			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					account.setText("99999");
					ok.doClick();
					return null;
				}
			});
			// The expected refusal is the string-table entry with %1 replaced by the typed uid, so
			// for 99999 the message names 99999.
			String refused = Toolbox.replaceAll(s.core.skin.findStringTableEntry("addpeer.Unable_to_access_an"), "%1", "99999");
			assertTrue(StandinFixture.awaitLabel(status, refused).contains(refused));
			// Waiting for idle keeps the second submission from starting while the first lookup is
			// still running.
			assertTrue(StandinFixture.await(idle));
			assertNull("nothing added", peers.findNodeByUid(99999));

			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					account.setText(Integer.toString(bobUid));
					groups.setSelectedItem("Family");
					ok.doClick();
					return null;
				}
			});
			assertTrue("bob is added to Family", StandinFixture.await(new Step() {
				public Object run() {
					return peers.getFriendsNode().findGroup("Family").findChild(bobUid) != null;
				}
			}));
			assertTrue(StandinFixture.await(idle));
			// Fetched again after idle so the checks below see the node as the finished add left
			// it.
			PeerNode bob = peers.getFriendsNode().findGroup("Family").findChild(bobUid);
			assertEquals("bob", bob.getName());
			assertTrue(bob.isKnownPeer());
			assertNull(peers.getFriendsNode().findGroup("Work").findChild(bobUid));
			// The same lookup that returned null for 99999 must now find bob.
			assertNotNull(peers.findNodeByUid(bobUid));
		} finally {
			s.close();
		}
	}
}
