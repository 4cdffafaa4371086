/*
 * Opens ConnectionWaitDialog with showBlocking inside invokeLater, so the blocking call runs on
 * the Swing thread while the test thread goes on. It then hands the dialog the configure action on
 * that thread as its action parser receives it. After the wizard is hidden without Finish, the
 * private timeoutTimer field, read by reflection, must hold a running Timer.
 */
package qnext.client.dialog;

import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.Wizard;

import java.lang.reflect.Field;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.gui.contacts.StandinFixture;

/**
 * The "no connection" dialog the update check shows (modal): Configure opens the connection
 * wizard; closed without Finish, the dialog goes on waiting and schedules its next connection test.
 */
public class ConnectionWaitDialogTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void wizardClosedWithoutFinishSchedulesTheNextTest() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		// Holder for the dialog built on the Swing thread; the finally block reads it and skips
		// hiding when it is still null.
		final ConnectionWaitDialog[] waiting = new ConnectionWaitDialog[1];
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					waiting[0] = new ConnectionWaitDialog(s.core);
					waiting[0].showBlocking();
				}
			});
			StandinFixture.awaitDialogWith("Status");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The action arrives as three tokens with their count of 3.
					waiting[0].parseAction(null, new String[] { "application", "NO_CONNECT", "configure" }, 3);
				}
			});
			final SkinDialog wizard = StandinFixture.awaitDialogWith(Wizard.convertComponentForChild("manual"));
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					wizard.setVisible(false);
					return null;
				}
			});
			// timeoutTimer is private, so it is reached by reflection, and a rename breaks the
			// test here.
			final Field timer = ConnectionWaitDialog.class.getDeclaredField("timeoutTimer");
			timer.setAccessible(true);
			assertTrue("the next connection test is scheduled", StandinFixture.await(new Step() {
				public Object run() throws Exception {
					Timer t = (Timer) timer.get(waiting[0]);
					return !wizard.isVisible() && t != null && t.isRunning();
				}
			}));
		} finally {
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Null if the queued constructor never ran, for example when an earlier wait
					// failed first.
					if (waiting[0] != null)
						waiting[0].hideDialog();
					return null;
				}
			});
			s.close();
		}
	}
}
