/*
 * Reads Jar-Version from qnext.jar in the working directory, so the test must run with the install
 * directory as its working directory. It then builds the main window, shows it and waits until it
 * is the active window. On the Swing thread it gives the core a VersionScanner over the working
 * directory, builds an AboutDialog and reads its version label. The expected text joins the skin's
 * "about.qnext.version" string, the manifest version as VersionNumber prints it, and the
 * "about.beta" string.
 */
package qnext.client.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.lang.reflect.Field;
import java.util.jar.JarFile;


import org.junit.Test;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.SkinDialog;

import qnext.client.update.VersionNumber;
import qnext.client.update.VersionScanner;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;

/**
 * Help > About: the version line shows the version the install directory's qnext.jar carries in
 * its manifest, found by the version scanner the program starts with (Qnext's constructor).
 */
public class AboutDialogTest {

	@Test
	public void versionLineShowsTheJarManifestVersion() throws Exception {
		JarFile jar = new JarFile("qnext.jar");
		final String manifestVersion;
		try {
			// The attribute can be absent; the null is then reported by the next assertion, before
			// VersionNumber is reached.
			manifestVersion = jar.getManifest().getMainAttributes().getValue("Jar-Version");
		} finally {
			jar.close();
		}
		assertNotNull("qnext.jar carries Jar-Version", manifestVersion);

		final MainWindowFixture f = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		try {
			// the About box belongs to the active window: the main window, shown
			Step active = new Step() {
				public Object run() {
					return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == f.main;
				}
			};
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					f.main.setSize(260, 520);
					f.main.setVisible(true);
					f.main.toFront();
					return null;
				}
			});
			// Activation arrives asynchronously from the window system, so the check is polled for
			// up to 5 seconds, then asserted once more.
			for (long end = System.currentTimeMillis() + 5000; !(Boolean) MainWindowFixture.onSwing(active) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals("the main window is active", Boolean.TRUE, MainWindowFixture.onSwing(active));
			String[] shown = (String[]) MainWindowFixture.onSwing(new Step() {
				public Object run() throws Exception {
					// as Qnext's constructor: the scanner over the install directory
					f.core.versionScanner = new VersionScanner(new File("").getAbsolutePath() + File.separator);
					AboutDialog about = new AboutDialog(f.core);
					// The SkinDialog is reached through AboutDialog's private field dialog, so the
					// label can be read and the dialog disposed without user input.
					Field d = AboutDialog.class.getDeclaredField("dialog");
					d.setAccessible(true);
					SkinDialog dialog = (SkinDialog) d.get(about);
					InstanceLabel version = (InstanceLabel) dialog.getSkinContentPane().findComponent("ABOUT.qnext.version", InstanceLabel.class);
					String text = version.getText();
					dialog.dispose();
					return new String[] { text, f.core.skin.findStringTableEntry("about.qnext.version"), f.core.skin.findStringTableEntry("about.beta") };
				}
			});
			// The label is compared whole, so a change in either string table entry or in
			// VersionNumber's text form fails here.
			assertEquals(shown[1] + new VersionNumber(manifestVersion) + shown[2], shown[0]);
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
