package qnext.peernode.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.utility.LockObject;

import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.pending.PendingManager;
import qnext.client.server.EventPump;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.services.colorpicker.ColorPanel;
import qnext.services.colorpicker.ColorPicker;

/**
 * The IM window: a message typed bold in a colour from the colour picker, with an emoticon, sent
 * to the contact and a second ticked one, reaches both alike and shows formatted in the history;
 * at the default size no button covers another; the line telling the contact is offline goes when
 * he is back.
 */
public class InstantMessageCenterTest {

	/** The IM module with contacts bob (42) and carol (43), messages going out through the web event pump. */
	private static MessageNode start(MainWindowFixture f) throws Exception {
		f.friend("bob", 42);
		f.friend("carol", 43);
		// not started, so what is sent waits in its queue
		Constructor<EventPump> pump = EventPump.class.getDeclaredConstructor(QnextServerCore.class);
		pump.setAccessible(true);
		EngineFixture.set(f.core, "eventPump", pump.newInstance(f.core));
		// the user's emoticon list as the account loads it
		f.core.getEmoticonManager().add("resources/emoticons/emoticon.jar");
		MessageNode im = f.startMessaging();
		im.actionPerformed(42, "perform");
		return im;
	}

	@Test
	public void formattedMessageToTwoContactsArrivesAlikeAndShowsFormatted() throws Exception {
		// a format change is saved with the configuration, in this home
		String savedHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("imhome").toString());
		new File(QnextServerCore.getAppDataDirectory()).mkdirs();
		try {
			sendFormattedToTwo();
		} finally {
			System.setProperty("user.home", savedHome);
		}
	}

	private void sendFormattedToTwo() throws Exception {
		final Object[] state = new Object[3];
		MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				EngineFixture.set(f.core, "configLock", new LockObject());
				MessageNode im = start(f);
				InstantMessageCenter center = im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
				Container pane = center.getSkinFrame().getSkinContentPane();

				// the colour button opens the picker; the user points at a colour and presses
				AbstractButton colour = (AbstractButton) find(pane, "A");
				colour.dispatchEvent(new MouseEvent(colour, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				ColorPicker picker = null;
				for (Window w : Window.getWindows())
					if (w.isShowing() && picker == null)
						picker = (ColorPicker) find(w, ColorPicker.class);
				assertNotNull("the picker is showing", picker);
				List<ColorPanel> panels = new ArrayList<ColorPanel>();
				collect(picker, ColorPanel.class, panels);
				assertEquals("automatic, two rows and ten shade columns", 13, panels.size());
				for (ColorPanel p : panels)
					assertTrue("each colour strip has room", p.getWidth() > 10 && p.getHeight() > 10);
				// the second row's eighth cell: (0, 112, 192)
				ColorPanel row2 = panels.get(2);
				row2.dispatchEvent(new MouseEvent(row2, MouseEvent.MOUSE_MOVED, 0, 0, 130, 5, 0, false));
				row2.dispatchEvent(new MouseEvent(row2, MouseEvent.MOUSE_PRESSED, 0, 0, 130, 5, 1, false, MouseEvent.BUTTON1));

				AbstractButton bold = (AbstractButton) find(pane, "B");
				bold.doClick();
				StyledDocument doc = center.getSendTextPane().getStyledDocument();
				doc.insertString(0, "a < b :)", null);
				// ticks every contact, then Send
				center.parseAction(null, new String[] { "application", "PN_INSTANT_MESSAGING", "multi", "all" }, 4);
				center.parseAction(null, new String[] { "application", "PN_INSTANT_MESSAGING", "send" }, 3);

				// back to the shared defaults the other tests start from
				bold.doClick();
				center.colorSelected(picker, InstantMessageCenter.automaticColor);
				state[0] = im;
				state[1] = center;
				state[2] = f;
				return null;
			}
		});
		// the copy to carol is queued on the Swing thread; this step runs after it
		Object[] out = (Object[]) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = (MainWindowFixture) state[2];
				InstantMessageCenter center = (InstantMessageCenter) state[1];
				Field events = EventPump.class.getDeclaredField("events");
				events.setAccessible(true);
				List<?> sent = (List<?>) events.get(f.core.getEventPump());
				String[] messages = new String[3];
				for (Object o : sent) {
					ClientEvent e = (ClientEvent) o;
					messages[e.getToUID() - 42] = ((ClientEventInstantMessage) e.getData()).getMsg();
				}
				StyledDocument history = center.getHistoryTextPane().getStyledDocument();
				String text = history.getText(0, history.getLength());
				AttributeSet a = history.getCharacterElement(text.indexOf("a <")).getAttributes();
				AttributeSet emoticon = history.getCharacterElement(text.indexOf(":)")).getAttributes();
				messages[2] = text;
				Object[] result = { messages, StyleConstants.isBold(a), StyleConstants.getForeground(a), StyleConstants.getIcon(emoticon) };
				center.getSkinFrame().dispose();
				f.main.dispose();
				return result;
			}
		});
		String[] messages = (String[]) out[0];
		assertEquals("<font face=\"SansSerif\" size=\"12\" color=\"#0070c0\"><b>a &lt; b :)</b></font>", messages[0]);
		assertEquals("carol gets what bob gets", messages[0], messages[1]);
		assertEquals("Me: a < b :)\n", messages[2]);
		assertTrue("bold in the history", (Boolean) out[1]);
		assertEquals(new Color(0, 112, 192), out[2]);
		assertNotNull("the emoticon shows as its image", out[3]);
	}

	/** A sent message, logged, is listed once when Show History adds the log to the window. */
	@Test
	public void showHistoryListsEachMessageOnce() throws Exception {
		String savedHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("imhome").toString());
		try {
			final Object[] state = new Object[2];
			MainWindowFixture.onSwing(new MainWindowFixture.Step() {
				public Object run() throws Exception {
					MainWindowFixture f = new MainWindowFixture();
					MessageNode im = start(f);
					InstantMessageCenter center = im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
					center.setLog(true);
					center.getSendTextPane().getStyledDocument().insertString(0, "see you at 5", null);
					center.parseAction(null, new String[] { "application", "PN_INSTANT_MESSAGING", "send" }, 3);
					state[0] = f;
					state[1] = center;
					return null;
				}
			});
			final InstantMessageCenter center = (InstantMessageCenter) state[1];
			// the log is written in the background; once it has begun, reading it waits for the record
			File log = new File(((MainWindowFixture) state[0]).core.getUserDirectory(), "Instant Message/logs/42.log");
			for (long end = System.currentTimeMillis() + 10000; log.length() == 0 && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertEquals("the message once, though both the log and the window hold it", "Me: see you at 5\n", MainWindowFixture.onSwing(new MainWindowFixture.Step() {
				public Object run() throws Exception {
					center.commandShowHistory();
					StyledDocument history = center.getHistoryTextPane().getStyledDocument();
					String text = history.getText(0, history.getLength());
					center.getSkinFrame().dispose();
					((MainWindowFixture) state[0]).main.dispose();
					return text;
				}
			}));
		} finally {
			System.setProperty("user.home", savedHome);
		}
	}

	@Test
	public void noButtonCoversAnotherAtTheDefaultSize() throws Exception {
		List<?> overlaps = (List<?>) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MainWindowFixture f = new MainWindowFixture();
				MessageNode im = start(f);
				InstantMessageCenter center = im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
				Container pane = (Container) find(center.getSkinFrame().getSkinContentPane(), "Send").getParent();
				List<String> out = new ArrayList<String>();
				Component[] parts = pane.getComponents();
				for (int i = 0; i < parts.length; i++)
					for (int j = i + 1; j < parts.length; j++)
						if (parts[i] instanceof AbstractButton && parts[j] instanceof AbstractButton
								&& parts[i].getBounds().intersects(parts[j].getBounds()))
							out.add(((AbstractButton) parts[i]).getText() + "/" + ((AbstractButton) parts[j]).getText());
				Rectangle inside = new Rectangle(pane.getSize());
				if (!inside.contains(find(pane, "Send").getBounds()))
					out.add("Send outside");
				center.getSkinFrame().dispose();
				f.main.dispose();
				return out;
			}
		});
		assertFalse("IM window laid out", overlaps == null);
		assertEquals("[]", overlaps.toString());
	}

	/** The "offline" line shown while the contact is away goes when he is back. */
	@Test
	public void offlineLineGoesWhenTheContactIsBack() throws Exception {
		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		// as initializeServer sets it up, for a contact coming online
		f.core.pendingManager = new PendingManager();
		final InstantMessageCenter center = (InstantMessageCenter) MainWindowFixture.onSwing(new MainWindowFixture.Step() {
			public Object run() throws Exception {
				MessageNode im = start(f);
				// bob has no link to us: offline
				return im.processInstantMessage(im.getPeerMenuAPI().getNode(42), false);
			}
		});
		final InstanceLabel line = center.getSkinFrame().getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.state.message", InstanceLabel.class);
		MainWindowFixture.Step shown = new MainWindowFixture.Step() {
			public Object run() {
				return line.isVisible() ? line.getText() : "";
			}
		};
		try {
			assertEquals("bob is offline", MainWindowFixture.onSwing(shown));
			// bob signs in from the web: the list marks him online and posts his state change
			f.core.getAccountManager().getCurrentEntry().getPeers().addOrUpdateClient(42, "bob", PeerNode.LOCATION_WEB);
			assertEquals("the line is gone", "", MainWindowFixture.onSwing(shown));
		} finally {
			MainWindowFixture.onSwing(new MainWindowFixture.Step() {
				public Object run() {
					center.getSkinFrame().dispose();
					f.main.dispose();
					return null;
				}
			});
		}
	}

	/** The first component under c that is of the class, or a button with the text. */
	private static Component find(Component c, Object what) {
		if ((what instanceof Class) ? ((Class<?>) what).isInstance(c)
				: (c instanceof AbstractButton && what.equals(((AbstractButton) c).getText())))
			return c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Component hit = find(k, what);
				if (hit != null)
					return hit;
			}
		return null;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> out) {
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, type, out);
	}
}
