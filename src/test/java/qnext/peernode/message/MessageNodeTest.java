package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import com.zalrelix.audio.AudioFile;
import com.zalrelix.audio.AudioFileManager;
import com.zalrelix.audio.SoundEffects;
import com.zalrelix.utility.LockObject;

import qnext.client.server.ForeignKeyCrypto;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.server.parser.PeerData;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.services.api.BroadcastNode;

/**
 * An instant message record from a contact, as it arrives over the peer link, waits as an event
 * on the contact and plays the skin's message sound; opening it shows the text in the IM window's
 * history in the sender's font, with its emoticon as the image.
 */
public class MessageNodeTest {

	/** Two ends of a peer link after the key exchange PeerData runs. */
	private static void exchangeKeys(ForeignKeyCrypto a, ForeignKeyCrypto b) throws Exception {
		String[] pa = PeerData.splitParams(a.getPublicKey());
		String[] pb = PeerData.splitParams(b.getPublicKey());
		b.setForeignKey(pa[0], pa[1]);
		a.setForeignKey(pb[0], pb[1]);
		a.setKey(b.getEncryptedKey());
		b.setKey(a.getEncryptedKey());
	}

	@Test
	public void incomingRecordBecomesAnEventAndShowsInTheImWindow() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		final PeerNodeClient bob = f.friend("bob", 42);

		final MessageNode im = (MessageNode) MainWindowFixture.onSwing(new Step() {
			public Object run() {
				// the user's emoticon list as the account loads it
				f.core.getEmoticonManager().add("resources/emoticons/emoticon.jar");
				return f.startMessaging();
			}
		});
		// what the sound effects hand to playback
		final List<Object> played = new ArrayList<Object>();
		SoundEffects.setParent(new AudioFileManager(f.core.skin.audio) {
			public AudioFile getAudioFile(byte[] audioData) {
				AudioFile file = super.getAudioFile(audioData);
				played.add(audioData);
				played.add(file);
				return file;
			}
		});

		// bob's end of the link packs and sends a message
		ForeignKeyCrypto bobBox = new ForeignKeyCrypto();
		ForeignKeyCrypto ourBox = new ForeignKeyCrypto();
		exchangeKeys(bobBox, ourBox);
		// the text as the sender's IM window exports it: encoded, its line break as a tag, in its font
		MessageWrapper sent = new MessageWrapper("<font face=\"SansSerif\" size=\"12\" color=\"#ff0000\"><b>fish &amp; chips? :)</b><br>at 5</font>", 0, 0, 0, false, 0, null);
		TransferTransport record = new TransferTransport(bobBox.encryptToBytes(sent.getPackage()));

		PeerThread thread = (PeerThread) EngineFixture.allocate(PeerThread.class);
		EngineFixture.set(thread, "uid", 42);
		thread.outbox = ourBox;
		assertTrue(im.parseData(new BroadcastNode(thread), record));

		final NodeEvent event = (NodeEvent) MainWindowFixture.onSwing(new Step() {
			public Object run() {
				return bob.event.size() == 1 ? bob.event.get(0) : null;
			}
		});
		SoundEffects.setParent(f.core.skin.audio.audioFiles);
		assertNotNull("the message waits on the sender's node", event);
		assertEquals("the message sound of the skin's sound table went to playback", 2, played.size());
		assertSame(SoundEffects.get(MessageNode.NODE_NAME), played.get(0));
		assertNotNull("the shipped sound is a wave the sound system reads", played.get(1));
		assertEquals("\n[i]\"fish & chips? :)\nat 5\"[/i]", event.getMessage());

		// the user opens the event: the IM window shows the message
		Object[] shown = (Object[]) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				assertTrue(im.eventActivated(42, event));
				InstantMessageCenter center = im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
				StyledDocument doc = center.getHistoryTextPane().getStyledDocument();
				String text = doc.getText(0, doc.getLength());
				AttributeSet fish = doc.getCharacterElement(text.indexOf("fish")).getAttributes();
				Object[] out = { text, name(doc, 0), StyleConstants.isBold(fish), bob.event.size(), StyleConstants.getForeground(fish),
						StyleConstants.getIcon(doc.getCharacterElement(text.indexOf(":)")).getAttributes()) };
				center.getSkinFrame().dispose();
				f.main.dispose();
				return out;
			}
		});
		assertEquals("bob: fish & chips? :)\nat 5\n", shown[0]);
		assertEquals("message_in", shown[1]);
		assertEquals("bold as sent", true, shown[2]);
		assertEquals("read messages leave the node", 0, shown[3]);
		assertEquals("red as sent", Color.RED, shown[4]);
		assertNotNull("the emoticon shows as its image", shown[5]);
	}

	/** Bold made the default in an IM window is what the configuration then saves. */
	@Test
	public void newDefaultFontIsSaved() throws Exception {
		String savedHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("imhome").toString());
		new File(QnextServerCore.getAppDataDirectory()).mkdirs();
		try {
			assertTrue(((String) MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					MainWindowFixture f = new MainWindowFixture();
					f.friend("bob", 42);
					final MessageNode im = f.startMessaging();
					// what the IM module hands to the configuration as it is saved
					final String[] saved = new String[1];
					EngineFixture.set(f.core, "configLock", new LockObject() {
						public synchronized void waitForLock() {
							saved[0] = im.getConfigurationData(im.getPeerMenuAPI().getClientThreadID());
							super.waitForLock();
						}
					});
					InstantMessageCenter center = im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
					TextAttributes shared = new TextAttributes(false, false, false, null, 0, null);
					InstantMessageCenter.getDefaultAttributes(shared);
					TextAttributes bold = new TextAttributes(shared);
					bold.bold = true;
					InstantMessageCenter.setDefaultAttributes(bold);
					im.updateDefaultAttributes();
					// back to the shared defaults the other tests start from
					InstantMessageCenter.setDefaultAttributes(shared);
					center.getSkinFrame().dispose();
					f.main.dispose();
					return saved[0];
				}
			})).contains("<bold>true</bold>"));
		} finally {
			System.setProperty("user.home", savedHome);
		}
	}

	private static Object name(StyledDocument doc, int offset) {
		return doc.getCharacterElement(offset).getAttributes().getAttribute(AttributeSet.NameAttribute);
	}
}
