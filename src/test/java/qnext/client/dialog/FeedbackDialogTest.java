/*
 * Opens FeedbackDialog for a logged-on, activated user and presses submit twice, first with no
 * text and then with typed text. What was sent is judged only by the files in the data folder's
 * redirect/outbox directory. An empty outbox after the first press proves nothing went out.
 * Exactly one file after the second press, holding the text and the user's uid as a quoted JSON
 * string, proves that one request was sent.
 */
package qnext.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.SkinDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.gui.contacts.StandinFixture;

/**
 * Help > Feedback, as the main menu opens it (new FeedbackDialog(core).close(), modal): an empty
 * text is refused with its message and nothing is sent; a typed text reaches the stand-in
 * server's feedback request and the dialog closes.
 */
public class FeedbackDialogTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/**
	 * listFiles returns null when redirect/outbox does not exist yet, which counts here as nothing
	 * sent.
	 */
	private static File[] outbox(StandinFixture s) {
		File[] files = new File(s.data, "redirect/outbox").listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void emptyTextRefusedTypedTextSent() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			int uid = s.register("fiona", "pw-fiona-1");
			s.logOn(uid, "fiona", "pw-fiona-1");
			s.activate();
			// The modal dialog is opened as the menu opens it, queued on the Swing thread so the
			// test thread can go on to find it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					new FeedbackDialog(s.core).close();
				}
			});
			final SkinDialog dialog = StandinFixture.awaitDialogWith("FEEDBACK.text");
			final InstanceButton submit = dialog.getSkinContentPane().findComponent("FEEDBACK.submit", InstanceButton.class);
			InstanceLabel status = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
			Step click = new Step() {
				public Object run() {
					submit.doClick();
					return null;
				}
			};

			MainWindowFixture.onSwing(click);
			String refused = s.core.skin.findStringTableEntry("feedback.No_feedback_has_been");
			assertTrue(StandinFixture.awaitLabel(status, refused).contains(refused));
			// Checked right after the refusal label appears; an empty outbox at this point shows
			// the empty text never produced a request.
			assertEquals("nothing sent", 0, outbox(s).length);

			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// Leading spaces and a trailing newline surround the sentence; the check below
					// looks only for the inner sentence.
					dialog.getSkinContentPane().findComponent("FEEDBACK.text", InstanceTextPane.class).setText("  The list sorts by surname.\n");
					return null;
				}
			});
			// A disabled button ignores doClick, so the second press waits for the button to be
			// enabled again.
			assertTrue("the submit button is back", StandinFixture.await(new Step() {
				public Object run() {
					return submit.isEnabled();
				}
			}));
			MainWindowFixture.onSwing(click);
			assertTrue("the dialog closes once sent", StandinFixture.await(new Step() {
				public Object run() {
					return !dialog.isVisible();
				}
			}));
			File[] sent = outbox(s);
			// Exactly one file: the refused first press must not have left a request behind.
			assertEquals(1, sent.length);
			String request = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(request, request.contains("The list sorts by surname."));
			// The uid is quoted as a string, so uid 1001 must appear as "uid":"1001".
			assertTrue(request, request.contains("\"uid\":\"" + uid + "\""));
		} finally {
			s.close();
		}
	}
}
