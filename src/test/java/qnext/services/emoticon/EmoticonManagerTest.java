/*
 * Loads the installed emoticon archive into an EmoticonManager and checks, on the Swing thread,
 * how typed text in a JTextPane is restyled. Tags for the native protocol get a style named with
 * that protocol's prefix, and that style carries an icon. Other text keeps the dynamic style it
 * was typed with. Further tests check three cases: converting for another protocol name changes
 * nothing, and loading the archive twice, or removing and re-adding it, still leaves four entries.
 */
package qnext.services.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import qnext.peernode.message.MessageNode;
import qnext.peernode.message.base.NativeSubscriber;

/**
 * The installed emoticon archive is read, and a typed tag in a message pane takes the style that
 * carries its image.
 */
public class EmoticonManagerTest {

	/**
	 * A relative path, resolved against the working directory, so the first test asserts the file
	 * exists before relying on it.
	 */
	private static final String JAR = "resources/emoticons/emoticon.jar";
	/** The protocol a native contact's IM window asks the emoticons for. */
	private static final String PROTOCOL = NativeSubscriber.getInstance(new MessageNode()).getProtocolName();

	@Test
	public void typedTagBecomesItsImage() throws Exception {
		assertTrue("install directory holds " + JAR, new File(JAR).isFile());
		final EmoticonManager manager = new EmoticonManager(java.awt.Color.BLUE);
		final JTextPane pane = new JTextPane();
		// Style names read at offsets 3, 6 and 0 inside the runnable, asserted after it returns.
		final String[] styleAt = new String[3];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				manager.add(JAR);
				manager.initializePaneStyles(PROTOCOL, pane);
				StyledDocument doc = pane.getStyledDocument();
				try {
					// In "hi :) ;)x" the offsets are h=0, i=1, space=2, ':'=3, ')'=4, space=5,
					// ';'=6, ')'=7, 'x'=8.
					doc.insertString(0, "hi :) ;)x", doc.addStyle(EmoticonManager.STYLE_DYNAMIC, null));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				manager.convertTextToEmoticons(PROTOCOL, pane, 0);
				styleAt[0] = name(doc.getCharacterElement(3).getAttributes());
				styleAt[1] = name(doc.getCharacterElement(6).getAttributes());
				styleAt[2] = name(doc.getCharacterElement(0).getAttributes());
				// Offset 4 is the ')' of ":)", so the icon style covers the whole tag; offset 8,
				// the trailing 'x', gets none.
				assertNotNull(StyleConstants.getIcon(doc.getCharacterElement(4).getAttributes()));
				assertNull(StyleConstants.getIcon(doc.getCharacterElement(8).getAttributes()));
			}
		});
		assertEquals(4, manager.toUniqueArray(PROTOCOL).length);
		assertEquals(EmoticonManager.getPrefix(PROTOCOL) + ":)", styleAt[0]);
		assertEquals(EmoticonManager.getPrefix(PROTOCOL) + ";)", styleAt[1]);
		assertEquals(EmoticonManager.STYLE_DYNAMIC, styleAt[2]);
	}

	@Test
	public void otherProtocolAndSecondLoadAreIgnored() throws Exception {
		final EmoticonManager manager = new EmoticonManager(java.awt.Color.BLUE);
		final JTextPane pane = new JTextPane();
		final String[] styleAt = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				manager.add(JAR);
				// Loading the same path twice still gives a size of 4 below, so the repeat adds no
				// duplicates.
				manager.add(JAR);
				StyledDocument doc = pane.getStyledDocument();
				try {
					doc.insertString(0, ":)", doc.addStyle(EmoticonManager.STYLE_DYNAMIC, null));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// "MSN" is not PROTOCOL and no pane styles were set up, so ":)" keeps the dynamic
				// style.
				manager.convertTextToEmoticons("MSN", pane, 0);
				styleAt[0] = name(doc.getCharacterElement(0).getAttributes());
			}
		});
		assertEquals(4, manager.size());
		assertEquals(EmoticonManager.STYLE_DYNAMIC, styleAt[0]);
	}

	@Test
	public void removedArchiveLoadsAgain() throws Exception {
		final EmoticonManager manager = new EmoticonManager(java.awt.Color.BLUE);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				manager.add(JAR);
				// After remove, the same path loads again and the count returns to 4.
				manager.remove(JAR);
				manager.add(JAR);
			}
		});
		assertEquals(4, manager.size());
	}

	private static String name(AttributeSet attr) {
		return (String) attr.getAttribute(AttributeSet.NameAttribute);
	}
}
