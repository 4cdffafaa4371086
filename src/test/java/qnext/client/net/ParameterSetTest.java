/*
 * Encrypts a ParameterSet with a key from makeKeyBytes and parses it into a new set, checking that
 * a value containing '=' and '&' comes back unchanged.
 */
package qnext.client.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterSetTest {

	@Test
	public void encryptedSetParsesBackToTheSameValues() throws Exception {
		ParameterSet sent = new ParameterSet();
		sent.setParam("auth", "user", "bob");
		sent.setParam("auth", "pass", "a=b&c");
		byte[] key = sent.makeKeyBytes(1234567, 128);

		ParameterSet received = new ParameterSet();
		received.decryptAndParse(sent.encrypt(key), key);

		assertEquals("bob", received.getParam("auth", "user"));
		assertEquals("a=b&c", received.getParam("auth", "pass"));
	}
}
