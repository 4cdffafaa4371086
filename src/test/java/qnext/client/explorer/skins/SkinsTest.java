/*
 * Lays out a temporary install folder holding the shipped brockton.jar and a rewritten copy named
 * second.jar, and points the core's installPath at it. Restarts are counted by a RestartCounter
 * set as both the core's bridge and the skin's bridge. Skins is built into an Explorer whose desk
 * is a plain JPanel, and the test reads and double-clicks the DeskItemView components in that
 * panel: first the skin items, then the Second skin's styles, then Day twice. The second Day click
 * happens while the core already runs that skin and style, so the restart count must stay at one.
 */
package qnext.client.explorer.skins;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.chain.ChainString;

import qnext.client.explorer.Explorer;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.services.api.LiveExtensionAPI;
import qnext.services.api.SkinAPI;

/**
 * Home > Skins: a second skin jar in the install's skins folder is listed beside the running one,
 * opening it lists its styles, and choosing one of them keeps that skin and style and restarts
 * into it. The restart is counted instead.
 */
public class SkinsTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** The shipped skin jar, renamed "Second" in its header and given two styles in place of its one. */
	private static void styledCopy(File from, File to) throws Exception {
		// Every entry is copied byte for byte except skin.xml. There the subskin element that ends
		// the header is replaced by a name and two subskins; because . does not match line breaks,
		// the regex needs that subskin on one line directly before </header>.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(from));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] data = in.readAllBytes();
				if (entry.getName().equals("skin.xml"))
					data = new String(data, "UTF-8").replaceFirst("<subskin>.*</subskin></header>", "<name>Second</name>"
							+ "<subskin><id>night</id><path>night</path><name>Night</name></subskin>"
							+ "<subskin><id>day</id><path>day</path><name>Day</name></subskin></header>").getBytes("UTF-8");
				// A fresh ZipEntry, so the size and CRC are computed for the rewritten data rather
				// than taken from the original entry.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
	}

	/** The items shown on the desk. */
	private static List<DeskItemView> views(Component c, List<DeskItemView> found) {
		// A DeskItemView's own children are not searched; other containers are descended depth
		// first in component order.
		if (c instanceof DeskItemView)
			found.add((DeskItemView) c);
		else if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				views(child, found);
		return found;
	}

	/** The desk's items, by their shown names. */
	private static String names(List<DeskItemView> views) {
		List<String> names = new ArrayList<String>();
		for (DeskItemView v : views)
			names.add(v.getItem().getText());
		// List.toString yields the bracketed form, for example [Night, Day], that the test
		// compares against.
		return names.toString();
	}

	/** A double click on the item, as the user opens it. */
	private static void open(List<DeskItemView> views, String name) {
		for (DeskItemView v : views)
			if (v.getItem().getText().equals(name))
				v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 2, false, MouseEvent.BUTTON1));
	}

	@Test
	public void secondSkinListedWithItsStylesAndChosen() throws Exception {
		File install = scratch.newFolder("install");
		File skins = new File(install, "skins");
		skins.mkdirs();
		// Relative path, so the test must run with the project root as working directory, where
		// skins/brockton.jar exists.
		Files.copy(new File("skins/brockton.jar").toPath(), new File(skins, "brockton.jar").toPath());
		styledCopy(new File("skins/brockton.jar"), new File(skins, "second.jar"));

		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		final MainWindowFixture.RestartCounter bridge = new MainWindowFixture.RestartCounter(f.core, f.main);
		f.core.serverBridge = bridge;
		EngineFixture.set(f.core.skin, "bridge", bridge);
		EngineFixture.set(f.core, "installPath", install.getPath() + "/");
		final JPanel desk = new JPanel(new BorderLayout());
		try {
			// Home > Skins, as Home opens it in its explorer
			MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					Explorer explorer = new Explorer(f.core);
					// The desk panel receives the explorer's items, which views() reads back
					// below.
					explorer.initialize(desk, new ChainString(null, f.core.skin.findStringTableEntry("live.zone.chain.home"), null, -2), "Home");
					new Skins(f.core, new LiveExtensionAPI(new SkinAPI(f.core)), explorer);
					return null;
				}
			});
			// Read right after Skins is built: one item for each jar in the skins folder.
			final List<DeskItemView> skinItems = views(desk, new ArrayList<DeskItemView>());
			assertEquals("both skin jars are listed", 2, skinItems.size());

			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					open(skinItems, "Second");
					return null;
				}
			});
			// Read again after the open, because the desk now shows the opened skin's styles
			// instead of the skin list.
			final List<DeskItemView> styles = views(desk, new ArrayList<DeskItemView>());
			assertEquals("the second skin's styles", "[Night, Day]", names(styles));

			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					open(styles, "Day");
					return null;
				}
			});
			assertEquals("choosing another skin's style restarts", 1, bridge.restarts);
			// The running skin takes the jar's file name, second, while the desk item shows the
			// header name Second.
			assertEquals("into that skin", "second", f.core.getSkinName());
			assertEquals("with that style", "day", f.core.getAccountManager().getCurrentEntry().getSubskin());

			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					open(styles, "Day");
					return null;
				}
			});
			// Same skin and style as the one now running, so the counter must stay at 1.
			assertEquals("choosing the running skin's style does not restart", 1, bridge.restarts);
		} finally {
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.dispose();
					return null;
				}
			});
		}
	}
}
