/*
 * Gives the running core its own ThrottledWriter for each route, opens Options through the app's
 * editOptions on the Swing thread, and sets the three limits in kilobytes before pressing OK. It
 * then waits until config.xml in the app data directory holds the local limit in bytes. Next it
 * builds a second core, sets by reflection the fields it needs before ConfigurationLoader reads
 * the file, and loads that file. Each route's throttle is read back by index: 1 for local, 2 for
 * external and 3 for proxy.
 */
package qnext.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.LockObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.ConfigurationLoader;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.server.ThrottledWriter;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.gui.contacts.StandinFixture;

/**
 * Options, as the main menu opens them (Qnext.editOptions): the transfer limits set in the
 * dialog and confirmed with OK are written to config.xml by the delayed save and read back by
 * ConfigurationLoader into a freshly started core.
 */
public class SettingsDialogTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/** Each route its own writer, as a started core has them (the test cores share one). */
	private static void ownThrottles(QnextServerCore core) throws Exception {
		// One writer per route name, so the three routes hold separate limits instead of one
		// shared value.
		for (String route : new String[] { "lanThrottle", "internetThrottle", "proxyThrottle" })
			EngineFixture.set(core, route, new ThrottledWriter(new ThreadGroup("test"), route, false, 8 * 1024));
	}

	@Test
	public void transferLimitsWrittenAndReadBack() throws Exception {
		final StandinFixture s = new StandinFixture(scratch.getRoot());
		try {
			ownThrottles(s.core);
			// Sets the app's appContext field to this core before editOptions is called on it.
			EngineFixture.set(s.core.qnextApp, "appContext", s.core);
			s.activate();
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					s.core.qnextApp.editOptions();
					return null;
				}
			});
			SkinDialog dialog = StandinFixture.awaitDialogWith("SETTINGS.local");
			final SkinWindow pane = dialog.getSkinContentPane();
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					// A click toggles the box, so the result depends on its starting state; the
					// checks below expect local and proxy throttled and external not.
					pane.findComponent("SETTINGS.local.enabled", InstanceCheckBox.class).doClick();
					// Limits are typed in kilobytes: 64 becomes 64 * 1024 = 65536 bytes per
					// second, the <bps> value awaited below.
					pane.findComponent("SETTINGS.local", InstanceTextField.class).setText("64");
					pane.findComponent("SETTINGS.external", InstanceTextField.class).setText("200");
					pane.findComponent("SETTINGS.proxy.enabled", InstanceCheckBox.class).doClick();
					pane.findComponent("SETTINGS.proxy", InstanceTextField.class).setText("16");
					pane.findComponent("ok", InstanceButton.class).doClick();
					return null;
				}
			});

			// The directory string is concatenated with the file name directly, so it must end
			// with its own separator.
			final File config = new File(QnextServerCore.getAppDataDirectory() + "config.xml");
			assertTrue("config.xml written", StandinFixture.await(new Step() {
				public Object run() throws Exception {
					// written to config.xml.new and renamed, so a config.xml found is whole
					return config.exists() && new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("<bps>65536</bps>");
				}
			}));

			// the next start reads it
			QnextServerCore reader = EngineFixture.newCore(null);
			// A core from newCore has none of these fields, so they are set by hand as a started
			// core would have them before load reads the file.
			EngineFixture.set(reader, "configLock", new LockObject());
			EngineFixture.set(reader, "skinName", "brockton");
			EngineFixture.set(reader, "httpApplications", new ServiceManager());
			EngineFixture.set(reader, "liveZonePanels", new ServiceManager());
			EngineFixture.set(reader, "nodeMenus", new ServiceManager());
			reader.getServices().add(new qnext.services.DefaultServer());
			// Separate writers here too, so getThrottle(1), (2) and (3) can report different
			// limits.
			ownThrottles(reader);
			assertTrue(new ConfigurationLoader().load(config.getPath(), reader));
			assertTrue(reader.getThrottle(1).isThrottled());
			assertEquals(64 * 1024, reader.getThrottle(1).getBytesPerSecond());
			// External was left unticked, so its limit is stored as 200 KB but not applied.
			assertTrue(!reader.getThrottle(2).isThrottled());
			assertEquals(200 * 1024, reader.getThrottle(2).getBytesPerSecond());
			assertTrue(reader.getThrottle(3).isThrottled());
			assertEquals(16 * 1024, reader.getThrottle(3).getBytesPerSecond());
		} finally {
			s.close();
		}
	}
}
