package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

import qnext.client.contacts.EmailContactSync;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.client.user.PeerNode;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.protocol.DataRecord;

/**
 * An e-mail account read from config.xml at start is in the contact list with its contacts
 * once the list is built, as it is at start (and again on every filter or sort change).
 */
public class EmailAccountInContactListTest {

	private static DataRecord contact(String name, String email) {
		return new DataRecord("", name, "", "", "", email, "", "", "", "", "", "", "", "", "", "", "", "");
	}

	@Test
	public void emailAccountShowsWithItsContactsWhenTheListIsBuilt() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				Account account = f.core.getAccountManager().getCurrentEntry();
				// as ConfigurationLoader ends an <emails><account> block of config.xml
				AccountSource mail = account.getEmailAccounts().createAccount("me@example.com", "pw");
				mail.setName("me@example.com");
				mail.setProtocol(AccountSource.GMAIL);
				DataRecord[] visible = { contact("Ann", "ann@example.com"), contact("Ben", "ben@example.com"), contact("Cy", "cy@example.com"),
						contact("Dee", "dee@example.com"), contact("Eve", "eve@example.com") };
				EmailContactSync.ensureGeneralGroup(account, mail);
				EmailContactSync.syncGroupContacts(account, mail, visible);
				// under the Emails node, where the list's full build (GroupModel) looks for e-mail accounts
				assertSame(account.getPeers().getEmailsNode(), mail.getParent());
				// the contact list is built from the account's nodes
				f.tree.establishTreeLock();
				return f;
			}
		});
		try {
			assertEquals("me@example.com: Ann Ben Cy Dee Eve", MainWindowFixture.onSwing(new Step() {
				public Object run() {
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) f.tree.getModel().getRoot();
					for (Enumeration<?> e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
						DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
						if (n.getUserObject() instanceof AccountSource) {
							StringBuilder shown = new StringBuilder(((PeerNode) n.getUserObject()).getName() + ":");
							for (Enumeration<?> c = n.preorderEnumeration(); c.hasMoreElements();) {
								Object user = ((DefaultMutableTreeNode) c.nextElement()).getUserObject();
								if (user instanceof PeerNode && ((PeerNode) user).isEmailClient()) {
									shown.append(' ').append(((PeerNode) user).getName());
								}
							}
							return shown.toString();
						}
					}
					return "no e-mail account in the list";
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
