package qnext.client.portmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.Test;

import qnext.client.server.QnextServerCore;
import qnext.client.udp.UdpManager;
import qnext.client.zone.EngineFixture;

/**
 * Port mapping by UPnP when no router answers: once the root search times out, the start goes on
 * with the configured ports, and the UDP port is opened as on a start without UPnP.
 */
public class UpnpTimeoutTest {

	@Test(timeout = 30000)
	public void rootSearchTimeOutKeepsConfiguredPortsAndOpensUdpPort() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		core.udpSocketManager = new UdpManager(core);
		DatagramSocket probe = new DatagramSocket(0);
		int udp = probe.getLocalPort();
		probe.close();

		// UPnP discovery started long enough ago that the root search has timed out
		UpnpManager upnp = (UpnpManager) EngineFixture.allocate(UpnpManager.class);
		EngineFixture.set(upnp, "app", core);
		EngineFixture.set(upnp, "usingUpnp", true);
		EngineFixture.set(upnp, "startTimeMillis", System.currentTimeMillis() - 60000);
		EngineFixture.set(upnp, "tcpPort", 5245);
		EngineFixture.set(upnp, "udpPort", udp);

		upnp.awaitState(UpnpManager.STATE_PORTS_SELECTED);

		assertEquals(UpnpManager.STATE_PORTS_SELECTED, upnp.getState());
		assertEquals(5245, upnp.getTcpPort());
		assertEquals(udp, core.udpSocketManager.getPort());
		try {
			new DatagramSocket(udp).close();
			fail("the UDP port is open");
		} catch (SocketException expected) {
		}
	}
}
