package qnext.client.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The comparison UpdateChecker makes for each jar: remote.isPreferredOver(local).
 */
public class ComponentInfoTest {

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
		assertFalse(jar("2.0.0.0", 100).isPreferredOver(jar("2.0.0.0", 100)));
		assertTrue(jar("2.0.0.0", 120).isPreferredOver(jar("2.0.0.0", 100)));
	}
}
