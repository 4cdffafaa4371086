package qnext.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowAdapter;
import java.lang.reflect.Field;
import java.security.Permission;


import org.junit.Test;

import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;

import qnext.client.Qnext;
import qnext.client.user.Account;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;

/**
 * File > Shut down: each choice of the dialog, confirmed with OK, takes its action: Restart
 * restarts, "Sign out and restart" also turns the account's automatic logon off, and Shut down
 * closes the main window, which stops the program. The restart and the JVM's exit are held back.
 */
public class ShutdownDialogTest {

	private static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Opens the dialog as the File menu does, picks the choice of the given value and presses OK. */
	private static void choose(final MainWindowFixture f, final int value) throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				ShutdownDialog shutdown = new ShutdownDialog(f.core, f.main);
				SkinDialog dialog = (SkinDialog) field(shutdown, "dialog");
				SkinWindow pane = dialog.getSkinContentPane();
				InstanceComboBox action = (InstanceComboBox) pane.findComponent("SHUTDOWN.action", InstanceComboBox.class);
				for (int i = 0; i < action.getItemCount(); i++)
					if (((FrameItem) action.getItemAt(i)).getValue() == value)
						action.setSelectedIndex(i);
				((InstanceButton) pane.findComponent("ok", InstanceButton.class)).doClick();
				dialog.dispose();
				return null;
			}
		});
	}

	@Test
	public void eachChoiceTakesItsAction() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		MainWindowFixture.RestartCounter bridge = new MainWindowFixture.RestartCounter(f.core, f.main);
		f.core.serverBridge = bridge;
		EngineFixture.set(f.core.skin, "bridge", bridge);
		Account account = f.core.getAccountManager().getCurrentEntry();
		account.setActive(true);
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("the program would exit with " + status);
			}
		});
		try {
			choose(f, 2);
			assertEquals("Restart restarts", 1, bridge.restarts);
			assertTrue(account.isActive());

			choose(f, 1);
			assertEquals("Sign out and restart restarts", 2, bridge.restarts);
			assertFalse("and turns the automatic logon off", account.isActive());

			// Shut down: the main frame (here unconstructed: its window events are turned on as the
			// constructed frame's are, and it knows its core) gets the close, with no transfers to
			// ask about
			Qnext app = f.core.qnextApp;
			EngineFixture.set(app, "appContext", f.core);
			app.addWindowListener(new WindowAdapter() {
			});
			account.settings.setMode(0);
			choose(f, 0);
			assertEquals("Shut down does not restart", 2, bridge.restarts);
			assertEquals("the main window's close stops the program", Boolean.TRUE, field(app, "shuttingDown"));
		} finally {
			System.setSecurityManager(previous);
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.dispose();
					return null;
				}
			});
		}
	}
}
