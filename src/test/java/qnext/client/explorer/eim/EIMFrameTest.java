/*
 * Builds a main window ready for messaging and shows EIMFrame as the post-logon check does. It
 * finds the Jabber option by searching the frame's component tree for an OptionLabel with that ID,
 * then presses the child that its OptionAdapter listens on. The press opens a modal dialog, so it
 * is dispatched inside invokeLater, and a latch records when it returns. Meanwhile the test polls
 * every 50 ms, for up to 10 seconds, for a showing dialog with a PROTOCOL_ACCT.title label and
 * compares that label with the string table's add-account text for Jabber. The finally block
 * closes that dialog, waits on the latch, then disposes the page and the main window.
 */
package qnext.client.explorer.eim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.explorer.sidebar.OptionAdapter;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.peernode.message.external.ExternalClientManager;
import qnext.peernode.message.external.ExternalClientStatics;

/**
 * The IM set-up page the program shows after logon (EIMCheck): pressing a protocol's button opens
 * the account dialog for that protocol.
 */
public class EIMFrameTest {

	/**
	 * Depth-first search that returns the first OptionLabel with the ID, or null; a non-matching
	 * OptionLabel's own children are searched as well.
	 */
	private static OptionLabel option(Container parent, int id) {
		for (Component c : parent.getComponents()) {
			if (c instanceof OptionLabel && ((OptionLabel) c).getID() == id)
				return (OptionLabel) c;
			if (c instanceof Container) {
				OptionLabel found = option((Container) c, id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The part of the option the user presses: the one its OptionAdapter listens on. */
	private static Component pressable(OptionLabel label) {
		// Only the label's direct children are checked; null when none carries an OptionAdapter.
		for (Component c : label.getComponents())
			for (MouseListener l : c.getMouseListeners())
				if (l instanceof OptionAdapter)
					return c;
		return null;
	}

	/** The title of the showing IM account dialog, or null. */
	private static String accountDialogTitle() {
		for (Window w : Window.getWindows()) {
			if (w instanceof SkinDialog && w.isShowing()) {
				// Any showing SkinDialog with this label is taken as the account dialog; the first
				// one found wins.
				InstanceLabel title = (InstanceLabel) ((SkinDialog) w).getSkinContentPane().findComponent("PROTOCOL_ACCT.title", InstanceLabel.class);
				if (title != null)
					return title.getText();
			}
		}
		return null;
	}

	private static void closeAccountDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof SkinDialog && w.isShowing()
					&& ((SkinDialog) w).getSkinContentPane().findComponent("PROTOCOL_ACCT.title", InstanceLabel.class) != null)
				w.setVisible(false);
	}

	@Test
	public void protocolButtonOpensThatProtocolsAccountDialog() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				final MainWindowFixture f = new MainWindowFixture();
				f.startMessaging();
				return f;
			}
		});
		final EIMFrame[] page = new EIMFrame[1];
		final CountDownLatch pressed = new CountDownLatch(1);
		// Set only once the press is queued, so the finally block waits on the latch only when a
		// countDown can come.
		boolean dispatched = false;
		try {
			final Component jabber = (Component) MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// as EIMCheck shows it
					page[0] = new EIMFrame(f.core);
					page[0].show();
					OptionLabel label = option(page[0].getSkinFrame().getSkinContentPane(), EIMManager.OPTION_JABBER);
					return label == null ? null : pressable(label);
				}
			});
			assertNotNull("the page has a Jabber button", jabber);
			// the dialog is modal: the press returns once it closes
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// A single MOUSE_PRESSED at (2, 2) with click count 1 and button 1 reaches the
					// option's adapter; no release follows.
					jabber.dispatchEvent(new MouseEvent(jabber, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
					pressed.countDown();
				}
			});
			dispatched = true;
			Step title = new Step() {
				public Object run() {
					return accountDialogTitle();
				}
			};
			// Stops once a title shows or after 10000 ms; if none appeared, the assertEquals below
			// fails with null.
			for (long end = System.currentTimeMillis() + 10000; MainWindowFixture.onSwing(title) == null && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			int protocol = ExternalClientManager.nameToProtocol("jabber");
			// The expected title is the protocol.account.Add entry with %1 replaced by the display
			// name for jabber's protocol and subtype.
			String expected = Toolbox.replaceAll(f.core.skin.findStringTableEntry("protocol.account.Add"), "%1",
					ExternalClientStatics.getProtocolName(protocol, ExternalClientManager.nameToSubtype("jabber")));
			assertEquals(expected, MainWindowFixture.onSwing(title));
		} finally {
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Closing the modal dialog first lets the queued press return and count the
					// latch down.
					closeAccountDialog();
					return null;
				}
			});
			if (dispatched)
				assertTrue("the press returns once the dialog closes", pressed.await(10, TimeUnit.SECONDS));
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// disposed without hiding: hiding the page is what ends the program's start-up
					if (page[0] != null)
						page[0].getSkinFrame().getFrame().dispose();
					f.main.dispose();
					return null;
				}
			});
		}
	}
}
