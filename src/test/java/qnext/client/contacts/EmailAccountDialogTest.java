/*
 * Writes a two-line address book for LOGIN under redirect/webmail in the server's data folder,
 * starts a RedirectServer on a free port and points the fixture's core at it through a Redirect. A
 * ReconnectTimer is built by reflection, because the import schedules a config save on it. The
 * dialog's close is queued before the fields are filled, and a latch counts down when close
 * returns; that shows when OK has ended the dialog. After Synchronize the test polls until two
 * entries are listed and retrieval has ended, presses OK, then compares the account's visible
 * records with its General group's contacts, each written as "name <address>".
 */
package qnext.client.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;

import qnext.client.redirect.Redirect;
import qnext.client.server.QnextServerCore;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.protocol.DataRecord;
import standin.redirect.RedirectServer;

/**
 * File > Add > E-mail (Gmail): the user types the webmail login, presses Synchronize, and the
 * address book the stand-in redirect server serves (webmail/<login>.txt) is listed; OK makes the
 * e-mail account with those contacts, each an e-mail contact in its General group.
 */
public class EmailAccountDialogTest {

	private static final String LOGIN = "alice@gmail.com";

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/**
	 * getDeclaredField searches only the object's own runtime class, so a field declared in a
	 * superclass is not found.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	@Test
	public void webmailAddressBookImportedIntoTheEmailAccount() throws Exception {
		File data = scratch.newFolder("standin");
		new File(data, "redirect/webmail").mkdirs();
		// One contact per line as name, comma, address; two lines give the two entries the test
		// expects.
		Files.write(new File(data, "redirect/webmail/" + LOGIN + ".txt").toPath(),
				"Bob Smith,bob@example.com\nCarol,carol@example.com\n".getBytes("UTF-8"));
		RedirectServer server = new RedirectServer(0, data);
		server.start();

		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		final QnextServerCore core = f.core;
		final SkinDialog[] shown = new SkinDialog[1];
		try {
			Redirect redirect = new Redirect();
			redirect.setServer("http://localhost:" + server.getPort() + "/app/redirect");
			core.serverLayer = redirect;
			// the core's config-save timer, as QnextServerCore makes it
			Constructor<?> timer = Class.forName("qnext.client.server.ReconnectTimer").getDeclaredConstructor(QnextServerCore.class);
			timer.setAccessible(true);
			EngineFixture.set(core, "reconnectTimer", timer.newInstance(core));

			// as MainMenuBar opens it: modal, over the main window
			final EmailAccountDialog account = (EmailAccountDialog) MainWindowFixture.onSwing(new Step() {
				public Object run() {
					return new EmailAccountDialog(core, f.main, AccountSource.GMAIL);
				}
			});
			shown[0] = (SkinDialog) field(account, "dialog");
			final SkinWindow pane = shown[0].getSkinContentPane();
			final CountDownLatch closed = new CountDownLatch(1);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					account.close();
					closed.countDown();
				}
			});
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					((InstanceTextField) pane.findComponent("EMAIL_ACCT.username", InstanceTextField.class)).setText(LOGIN);
					((InstancePassword) pane.findComponent("EMAIL_ACCT.password", InstancePassword.class)).setText("pw");
					((InstanceToolIcon) pane.findComponent("EMAIL_ACCT.synchronize", InstanceToolIcon.class)).doClick();
					return null;
				}
			});
			// the address book arrives on the list
			Step listed = new Step() {
				public Object run() throws Exception {
					InstanceList visible = (InstanceList) pane.findComponent("EMAIL_ACCT.visible", InstanceList.class);
					// Two rows alone may show before the fetch ends; retrieving being false as
					// well means the import is complete.
					return visible.getModel().getSize() == 2 && !(Boolean) field(account, "retrieving");
				}
			};
			// Polled for up to 20 seconds, then asserted once more so a timeout fails with a
			// message.
			for (long end = System.currentTimeMillis() + 20000; !(Boolean) MainWindowFixture.onSwing(listed) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals("the stand-in's address book is listed", Boolean.TRUE, MainWindowFixture.onSwing(listed));
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					((InstanceButton) pane.findComponent("ok", InstanceButton.class)).doClick();
					return null;
				}
			});
			assertTrue("OK closes the dialog", closed.await(10, TimeUnit.SECONDS));

			String[] result = (String[]) MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// The account is looked up on the current entry by login and source; null
					// means OK made none, which the assertNotNull reports.
					AccountSource source = core.getAccountManager().getCurrentEntry().getEmailAccounts().findAccount(LOGIN, AccountSource.GMAIL);
					if (source == null)
						return null;
					TreeSet<String> entries = new TreeSet<String>();
					DataRecord[] visible = source.getVisibleEntries();
					for (int i = 0; i < visible.length; i++)
						entries.add(visible[i].getValue2() + " <" + visible[i].getValue6() + ">");
					TreeSet<String> nodes = new TreeSet<String>();
					PeerNode[] contacts = source.findGroup("General").getChildren();
					for (int i = 0; i < contacts.length; i++)
						nodes.add(contacts[i].getName() + " <" + ((EmailPeerNode) contacts[i]).getUniqueTag() + ">");
					return new String[] { entries.toString(), nodes.toString() };
				}
			});
			assertNotNull("the e-mail account was made", result);
			assertEquals("[Bob Smith <bob@example.com>, Carol <carol@example.com>]", result[0]);
			// Both sides are TreeSets, so the import's order does not affect the comparison.
			assertEquals("the contacts in the account's General group", result[0], result[1]);
		} finally {
			MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					// If the test failed with the dialog still up, hiding it lets the queued close
					// return.
					if (shown[0] != null && shown[0].isVisible())
						shown[0].setVisible(false);
					// the config save the import scheduled is not run by this test
					Object reconnect = field(core, "reconnectTimer");
					// Stopping the Swing Timer keeps the scheduled config save from running after
					// the test, against a disposed window.
					if (reconnect != null && field(reconnect, "timer") != null)
						((Timer) field(reconnect, "timer")).stop();
					f.main.dispose();
					return null;
				}
			});
			server.stop();
		}
	}
}
