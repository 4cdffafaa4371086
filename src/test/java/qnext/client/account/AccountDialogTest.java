/*
 * Two wizard tests run against a StandinFixture whose data folder keeps one JSON record per user
 * under redirect/users. The first test opens the create wizard through LogonDialog.parseAction. It
 * checks that differing passwords leave a status message, keep the first page and write no record.
 * It then finishes registration and looks for the e-mail, an account entry whose uid matches the
 * stored userId, and the password's lower-case MD5 hex. The second test registers and logs on a
 * user, opens account properties from the main window, changes the password and first name, and
 * checks both the stored record and the Account object.
 */
package qnext.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePassword;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.Wizard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.user.Account;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.gui.contacts.StandinFixture;

/**
 * The account wizard against the stand-in server: "New account" from the logon dialog (passwords
 * that differ are refused with their message and nothing is sent; then the account is registered
 * with its e-mail and added to the program's accounts), and the own account edited from the main
 * window (profile field and new password sent, and the new password kept on the account for the
 * next logon).
 */
public class AccountDialogTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** The stand-in's stored record of the named user, or "". */
	private static String stored(StandinFixture s, String name) throws Exception {
		// listFiles gives null while the users folder does not exist yet, and that is treated as
		// no records.
		File[] users = new File(s.data, "redirect/users").listFiles();
		for (File f : users == null ? new File[0] : users) {
			String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// The match needs the JSON written with no spaces around the colon; the first matching
			// file is returned.
			if (f.getName().endsWith(".json") && json.contains("\"userName\":\"" + name + "\""))
				return json;
		}
		// The empty result keeps later contains checks simply false and lets the "nothing sent"
		// check compare with "".
		return "";
	}

	private static void type(final SkinWindow pane, final String id, final String text) throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				((JTextComponent) pane.findComponent(Wizard.convertComponentForChild(id))).setText(text);
				return null;
			}
		});
	}

	private static void click(final SkinWindow pane, final String id) throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				InstanceButton b = pane.findComponent(id, InstanceButton.class);
				// A disabled button's doClick does nothing, so the assertion makes a blocked step
				// fail at once instead of the test waiting on a page that never comes.
				assertTrue(id + " enabled", b.isEnabled());
				b.doClick();
				return null;
			}
		});
	}

	@Test
	public void newAccountRefusesDifferingPasswordsThenRegisters() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			final LogonDialog logon = (LogonDialog) MainWindowFixture.onSwing(new Step() {
				public Object run() {
					return new LogonDialog(s.core);
				}
			});
			// This is queued rather than run through onSwing, so the test thread is not held while
			// the wizard it opens is up.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logon.parseAction(null, new String[] { "application", "ACCOUNT_LOGON", "create" }, 3);
				}
			});
			SkinDialog dialog = StandinFixture.awaitDialogWith(Wizard.convertComponentForChild("CREATE.username"));
			final SkinWindow pane = dialog.getSkinContentPane();
			type(pane, "CREATE.username", "carol");
			type(pane, "CREATE.password", "pw-carol-1");
			type(pane, "CREATE.password2", "pw-carol-2");
			type(pane, "CREATE.email", "carol@example.org");
			click(pane, "wizard.next");
			String refused = s.core.skin.findStringTableEntry("create.Password_and_Confirmation");
			InstanceLabel status = pane.findComponent("wizard.status", InstanceLabel.class);
			// The refusal text comes from the skin's string table, so the check follows the skin's
			// wording; awaitLabel waits until the status label shows it.
			assertTrue(StandinFixture.awaitLabel(status, refused).contains(refused));
			assertNotNull("still on the first page", pane.findComponent(Wizard.convertComponentForChild("CREATE.password2"), InstancePassword.class));
			// A mismatch must be caught before anything reaches the server, so no record for carol
			// may exist yet.
			assertEquals("nothing sent", "", stored(s, "carol"));

			type(pane, "CREATE.password2", "pw-carol-1");
			click(pane, "wizard.next");
			click(pane, "wizard.finish");
			assertTrue("registered and updated with its e-mail", StandinFixture.await(new Step() {
				public Object run() throws Exception {
					return stored(s, "carol").contains("carol@example.org");
				}
			}));
			assertTrue("added to the program's accounts", StandinFixture.await(new Step() {
				public Object run() throws Exception {
					for (int i = 0; i < s.core.getAccountManager().getCount(); i++) {
						Account a = s.core.getAccountManager().getEntry(i);
						// Matching on the name and also on the stored userId keeps an entry with
						// the right name but another uid from counting.
						if ("carol".equals(a.getName()) && stored(s, "carol").contains("\"userId\":" + a.getUid()))
							return true;
					}
					return false;
				}
			}));
			// The server keeps the password as MD5 hex in lower case, so the hash is lowered
			// before the search.
			assertTrue(stored(s, "carol").contains(CryptUtil.encryptMD5Base16("pw-carol-1").toLowerCase()));
		} finally {
			s.close();
		}
	}

	@Test
	public void ownAccountEditSendsProfileAndPassword() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			int uid = s.register("dora", "pw-dora-1");
			final Account dora = s.logOn(uid, "dora", "pw-dora-1");
			s.startUp();
			// The main window's appContext is pointed at the fixture's core, which
			// editAccountProperties works through.
			EngineFixture.set(s.core.qnextApp, "appContext", s.core);
			s.activate();
			// The menu action runs on its own daemon thread because it may wait on the dialog; a
			// hung dialog then does not keep the JVM alive.
			Thread menu = new Thread() {
				public void run() {
					// the main window's account menu, Properties
					s.core.qnextApp.editAccountProperties();
				}
			};
			menu.setDaemon(true);
			menu.start();
			SkinDialog dialog = StandinFixture.awaitDialogWith(Wizard.convertComponentForChild("CREATE.username"));
			final SkinWindow pane = dialog.getSkinContentPane();
			// The fields are filled from the server after the dialog opens, so the test waits for
			// an enabled username field holding "dora" before typing.
			assertTrue("the account's details are loaded", StandinFixture.await(new Step() {
				public Object run() {
					InstanceTextField name = pane.findComponent(Wizard.convertComponentForChild("CREATE.username"), InstanceTextField.class);
					return name != null && name.isEnabled() && "dora".equals(name.getText());
				}
			}));
			type(pane, "CREATE.password", "pw-dora-2");
			type(pane, "CREATE.password2", "pw-dora-2");
			click(pane, "wizard.next");
			// Two Next clicks pass the password page and one more page, reaching the page with the
			// first-name field.
			click(pane, "wizard.next");
			type(pane, "CREATE.firstname", "Dorothea");
			click(pane, "wizard.finish");
			assertTrue("profile field sent", StandinFixture.await(new Step() {
				public Object run() throws Exception {
					return stored(s, "dora").contains("\"firstName\":\"Dorothea\"");
				}
			}));
			assertTrue("new password sent", stored(s, "dora").contains(CryptUtil.encryptMD5Base16("pw-dora-2").toLowerCase()));
			// Awaited because the Account takes the new password only after the update's reply,
			// which can come after Finish returns.
			assertTrue("new password kept for the next logon", StandinFixture.await(new Step() {
				public Object run() {
					return "pw-dora-2".equals(dora.getPassword());
				}
			}));
		} finally {
			s.close();
		}
	}
}
