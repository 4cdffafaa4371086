package qnext.client.portmapping;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The listener on the tested port, which the server connects to and sends the expected id.
 */
public class ProxyPortListenerTest {

	@Test(timeout = 30000)
	public void peerSendingNothingLetsTheListenerShutDown() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		ProxyPortListener listener = new ProxyPortListener(null, port, 42);
		listener.start();
		Socket silent = new Socket("127.0.0.1", port);
		Thread.sleep(1000); // accepted by now

		listener.shutdown();
		silent.close();
	}
}
