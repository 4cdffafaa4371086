package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.JTextPane;
import javax.swing.MenuElement;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import qnext.gui.contacts.MainWindowFixture;

/**
 * In the IM window's send pane, a typed link takes the link colour at once, and a misspelt word
 * takes the error colour when the word is ended with a space; known words stay plain. A marked
 * word's menu names the words it could be.
 */
public class InstantMessageDocumentTest {

	@Test
	public void typedLinkAndMisspeltWordAreMarked() throws Exception {
		String[] marks = (String[]) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				InstantMessageCenter center = windowToBob(f);
				StyledDocument doc = center.getSendTextPane().getStyledDocument();
				String typed = "see www.example.org/x tomorow";
				for (int i = 0; i < typed.length(); i++)
					doc.insertString(i, typed.substring(i, i + 1), null);
				String[] out = new String[2];
				out[0] = marks(center, doc);
				doc.insertString(typed.length(), " ", null);
				out[1] = marks(center, doc);
				center.getSkinFrame().dispose();
				f.main.dispose();
				return out;
			}
		});
		assertEquals("____LLLLLLLLLLLLLLLLL________", marks[0]);
		assertEquals("____LLLLLLLLLLLLLLLLL_EEEEEEE_", marks[1]);
	}

	@Test
	public void knownWordEndingInApostropheStaysPlain() throws Exception {
		String marks = (String) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				InstantMessageCenter center = windowToBob(f);
				StyledDocument doc = center.getSendTextPane().getStyledDocument();
				String typed = "boy' ";
				for (int i = 0; i < typed.length(); i++)
					doc.insertString(i, typed.substring(i, i + 1), null);
				String out = marks(center, doc);
				center.getSkinFrame().dispose();
				f.main.dispose();
				return out;
			}
		});
		assertEquals("_____", marks);
	}

	@Test
	public void misspeltWordsMenuNamesTheSuggestions() throws Exception {
		String shown = (String) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				InstantMessageCenter center = windowToBob(f);
				JTextPane pane = center.getSendTextPane();
				String typed = "helo ";
				for (int i = 0; i < typed.length(); i++)
					pane.getStyledDocument().insertString(i, typed.substring(i, i + 1), null);
				// the user right-clicks the marked word; its menu shows selected
				Rectangle at = pane.modelToView(1);
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, at.x + 1, at.y + at.height / 2, 1, true, MouseEvent.BUTTON3));
				StringBuilder items = new StringBuilder();
				for (MenuElement m : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements())
					if (m instanceof JMenuItem)
						items.append('[').append(((JMenuItem) m).getText()).append(']');
				center.getSkinFrame().dispose();
				f.main.dispose();
				return items.toString();
			}
		});
		assertTrue(shown, shown.contains("[hello]"));
	}

	/** The user picks "Instant message" on his contact bob's menu: bob's IM window. */
	private static InstantMessageCenter windowToBob(MainWindowFixture f) throws Exception {
		f.friend("bob", 42);
		MessageNode im = f.startMessaging();
		im.actionPerformed(42, "perform");
		return im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
	}

	/** One letter a character of the send pane: L in the link colour, E in the error colour. */
	private static String marks(InstantMessageCenter center, StyledDocument doc) {
		Object link = StyleConstants.getForeground(center.getSendTextPane().getStyle("url"));
		Object error = StyleConstants.getForeground(center.getSendTextPane().getStyle("error"));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < doc.getLength(); i++) {
			AttributeSet a = doc.getCharacterElement(i).getAttributes();
			Object color = StyleConstants.getForeground(a);
			out.append(color.equals(link) ? 'L' : color.equals(error) ? 'E' : '_');
		}
		return out.toString();
	}
}
