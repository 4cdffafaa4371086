package qnext.client.redirect.request;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

/**
 * Shutting down one's own other session sends the MD5 of the whole UTF-8 password, also for a
 * password with letters outside ASCII.
 */
public class ShutdownSelfRequestTest {

	@Test
	public void passwordWithUmlautIsHashedWhole() throws Exception {
		ShutdownSelfRequest request = new ShutdownSelfRequest(null, null, new URL("http://localhost/"), 1, 2, "");
		assertEquals("82c81e1208ef287416f23e0f15e7e2ed", request.md5("p\u00e4sswort"));
	}

	/** A digest starting with a zero nibble keeps it, as at account creation: 32 hex digits. */
	@Test
	public void leadingZeroOfTheDigestIsKept() throws Exception {
		ShutdownSelfRequest request = new ShutdownSelfRequest(null, null, new URL("http://localhost/"), 1, 2, "");
		assertEquals("098f6bcd4621d373cade4e832627b4f6", request.md5("test"));
	}
}
