/*
 * Checks that destroyObject closes the HTTP client of a connector made by the factory. The client
 * is replaced with a dynamic IHttpClient proxy that records a closeConnection call and returns
 * null for every method.
 */
package qnext.client.redirect.connection;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.zalrelix.comm.http.IHttpClient;

public class HttpConnectorFactoryTest {

	/** Destroying a connector that keeps its connection between requests closes that connection. */
	@Test
	public void destroyClosesTheKeptConnection() throws Exception {
		HttpConnectorFactory factory = new HttpConnectorFactory("test", 1000, 1000, null, null, null, null, null, false);
		HttpConnector connector = (HttpConnector) factory.createObject();
		// A one-element array lets the lambda set a flag, because captured locals must be
		// effectively final.
		final boolean[] closed = new boolean[1];
		connector.httpClient = (IHttpClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHttpClient.class }, (proxy, method, args) -> {
					closed[0] |= method.getName().equals("closeConnection");
					return null;
				});
		factory.destroyObject(connector);
		assertTrue(closed[0]);
	}
}
