/*
 * Runs isPreferredOver on version order, on a missing local copy and on size at equal versions. It
 * then serves a versions list over HTTP from a local RedirectServer and checks that the loaded
 * component with updateOnly set reports itself mandatory.
 */
package qnext.client.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.VersionListLoader;
import qnext.client.redirect.Redirect;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;
import standin.redirect.RedirectServer;

/**
 * The comparison UpdateChecker makes for each jar: remote.isPreferredOver(local).
 */
public class ComponentInfoTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/**
	 * The jar name stays the same each time, so only version and size differ between the
	 * components compared.
	 */
	private static ComponentInfo jar(String version, long size) {
		return new ComponentInfo("qnext.jar", size, version, null, "false");
	}

	@Test
	public void newerRemoteComponentIsChosen() {
		assertTrue(jar("2.1.0.5", 100).isPreferredOver(jar("2.0.9.9", 100)));
		assertFalse(jar("2.0.9.9", 100).isPreferredOver(jar("2.1.0.5", 100)));
	}

	@Test
	public void missingLocalComponentIsInstalled() {
		assertTrue(jar("1.0.0.0", 100).isPreferredOver(null));
	}

	@Test
	public void equalVersionDiffersOnlyBySize() {
		// With equal versions and sizes neither side is preferred; with sizes 120 against 100, the
		// remote is.
		assertFalse(jar("2.0.0.0", 100).isPreferredOver(jar("2.0.0.0", 100)));
		assertTrue(jar("2.0.0.0", 120).isPreferredOver(jar("2.0.0.0", 100)));
	}

	/** A jar the server lists as update only is one UpdateChecker leaves alone when it is missing. */
	@Test
	public void serverUpdateOnlyFlagReachesTheComponent() throws Exception {
		File data = scratch.newFolder("standin");
		new File(data, "redirect").mkdirs();
		// The server reads this list from redirect/versions.json under its data folder: one jar
		// whose updateOnly is true.
		Files.write(new File(data, "redirect/versions.json").toPath(), ("{\"jars\":[{\"jarPath\":\"services/addon.jar\","
				+ "\"fileSize\":10,\"jarVersion\":\"1.0.0.0\",\"updateOnly\":true}]}").getBytes("UTF-8"));
		// Port 0 lets the system pick a free port, which getPort reads back for the redirect
		// address.
		RedirectServer server = new RedirectServer(0, data);
		server.start();
		try {
			QnextServerCore core = EngineFixture.newCore(null);
			Redirect redirect = new Redirect();
			redirect.setServer("http://localhost:" + server.getPort() + "/app/redirect");
			core.serverLayer = redirect;
			VersionListLoader manifest = new VersionListLoader(core);
			// load fetches the list through the core's server layer, which the lines above point
			// at the local server.
			assertTrue(manifest.load());
			assertTrue(manifest.getVersionCollection().findByName("services/addon.jar").isMandatory());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running.
			server.stop();
		}
	}
}
