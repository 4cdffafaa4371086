package qnext.peernode.message;

import static org.junit.Assert.assertEquals;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNodeClient;
import qnext.gui.contacts.MainWindowFixture;

/**
 * In the IM window's send pane, a typed link takes the link colour at once, and a misspelt word
 * takes the error colour when the word is ended with a space; known words stay plain.
 */
public class InstantMessageDocumentTest {

	@Test
	public void typedLinkAndMisspeltWordAreMarked() throws Exception {
		String[] marks = (String[]) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				NodeTreeManager peers = f.core.getAccountManager().getCurrentEntry().getPeers();
				PeerNodeClient bob = new PeerNodeClient(peers, "bob", 42, 22);
				bob.setKnownPeer(true);
				peers.addChild(peers.getFriendsNode(), bob);
				MessageNode im = f.startMessaging();

				// the user picks "Instant message" on bob's contact menu and types
				im.actionPerformed(42, "perform");
				InstantMessageCenter center = im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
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
