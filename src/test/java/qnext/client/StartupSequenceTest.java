/*
 * Checks that, with video_test set to true, StartupSequence's private showStartupDialogs puts up
 * the "Video test" dialog and returns false once that dialog is gone. The call is queued on the
 * Swing thread because the dialog is modal and holds that thread. Meanwhile the test thread polls
 * the open windows for the dialog by its title, disposes it, then waits for the call's result. The
 * flag is removed from the shared properties table and the main window disposed in finally.
 */
package qnext.client;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.skin.SkinDialog;

import qnext.client.server.QnextServerCore;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;

/**
 * The start flag video_test (qnext.properties) shows the video test dialog instead of the logon,
 * as jukebox_test shows its table; closing it ends the start.
 */
public class StartupSequenceTest {

	@Test(timeout = 30000)
	public void videoTestFlagShowsTheVideoTestDialog() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		// properties is a static field, so the flag goes into the one table the running code
		// reads, with no qnext.properties edit.
		Field p = AppProperties.class.getDeclaredField("properties");
		p.setAccessible(true);
		final Properties properties = (Properties) p.get(null);
		properties.setProperty("video_test", "true");
		// Holds the call's return value or the exception it threw; null means the call is still
		// running, so the later wait ends on either outcome.
		final Object[] started = new Object[1];
		try {
			// the start-up dialogs step, as StartupSequence.initialize reaches it; the dialog is modal
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						Method m = StartupSequence.class.getDeclaredMethod("showStartupDialogs", QnextServerCore.class);
						m.setAccessible(true);
						started[0] = m.invoke(new StartupSequence(), f.core);
					} catch (Exception e) {
						started[0] = e;
					}
				}
			});
			SkinDialog shown = null;
			// This loop has no timeout of its own; the test's 30-second timeout bounds it.
			while (shown == null) {
				Thread.sleep(100);
				shown = (SkinDialog) MainWindowFixture.onSwing(new Step() {
					public Object run() {
						for (Window w : Window.getWindows())
							if (w instanceof SkinDialog && w.isShowing() && "Video test".equals(((SkinDialog) w).getTitle()))
								return w;
						return null;
					}
				});
			}
			final SkinDialog dialog = shown;
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					dialog.dispose();
					return null;
				}
			});
			while (started[0] == null)
				Thread.sleep(50);
			// A stored exception fails this assertion too, with the exception shown as the actual
			// value.
			assertEquals("the start ends with the dialog", Boolean.FALSE, started[0]);
		} finally {
			properties.remove("video_test");
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.dispose();
					return null;
				}
			});
		}
	}
}
