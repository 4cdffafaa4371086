package qnext.client.portmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.security.Permission;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy settings answer the JDK's password requests as the default Authenticator, and give
 * the proxy they hold.
 */
public class ProxySettingsTest {

	@BeforeClass
	public static void securityManager() {
		// the program runs under its own security manager
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission perm) {
				}
			});
		}
	}

	@Test
	public void serverAskingForAPasswordGetsNoProxyPassword() throws Exception {
		ProxySettings settings = ProxySettings.getInstance();
		settings.setUsername("user");
		settings.setPassword("secret");

		assertNull(Authenticator.requestPasswordAuthentication(settings, "www.example.org", null, 80, "http", "realm", "basic", null, Authenticator.RequestorType.SERVER));
		// the redirect server's connection still reads the proxy password from the settings
		assertEquals("user", settings.getPasswordAuthentication().getUserName());
	}

	@Test
	public void proxyTurnedOffIsNoLongerGiven() {
		ProxySettings settings = ProxySettings.getInstance();
		settings.setHost("localhost");
		settings.setActive(true);
		assertNotNull(settings.getProxy());
		settings.setActive(false);
		settings.setHost("");

		assertNull(settings.getProxy());
	}
}
