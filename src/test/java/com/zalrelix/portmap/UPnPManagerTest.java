/*
 * Drives the port-mapping code without a network. One test loads a router description from a
 * temporary file, adds its WAN services to a private UPnPManager through reflection, and checks
 * that the router's removal reaches status listeners. The other feeds an SSDP alive notice
 * straight into SSDPSearcher's packet handler and checks that the listener gets the LOCATION URL.
 * Private members are reached by name through reflection and EngineFixture, so renaming them
 * breaks these tests at run time, not at compile time.
 */
package com.zalrelix.portmap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import qnext.client.zone.EngineFixture;

/**
 * The manager's status codes for a router whose description offers a WAN IP connection, and the
 * SSDP notices that announce a router.
 */
public class UPnPManagerTest
{
	private static final String ROUTER = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
		+ "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>Router</friendlyName>"
		+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><friendlyName>WAN</friendlyName>"
		+ "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
		+ "<SCPDURL>scpd.xml</SCPDURL><controlURL>control</controlURL></service></serviceList>"
		+ "</device></deviceList></device></root>\n";

	/**
	 * The timeout bounds the whole test, including any blocking in notifyListeners; the poll below
	 * gives up on its own after 10 seconds.
	 */
	@Test( timeout = 30000 )
	public void removedRouterReportsItsServiceRemoved() throws Exception
	{
		File description = File.createTempFile( "router", ".xml" );
		description.deleteOnExit();
		// The description is written to disk and handed over as a file: URL, so it is read locally
		// rather than over HTTP.
		Files.write( description.toPath(), ROUTER.getBytes( StandardCharsets.UTF_8 ) );
		RootDeviceInfo router = new RootDeviceInfo( null, InetAddress.getLoopbackAddress(), description.toURI().toURL() );

		// a manager of its own, so the search's broadcasts to the shared one do not reach it
		Constructor<UPnPManager> create = UPnPManager.class.getDeclaredConstructor();
		create.setAccessible( true );
		UPnPManager manager = create.newInstance();
		// The manager gets a PortMapper built with null before any services are added;
		// EngineFixture sets the field by its name.
		EngineFixture.set( manager, "portMapper", new PortMapper( null ) );
		Method addWanServices = UPnPManager.class.getDeclaredMethod( "addWanServices", DeviceDescriptor.class );
		addWanServices.setAccessible( true );
		addWanServices.invoke( manager, router.getRootDevice() );

		final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
		manager.addStatusListener( code -> codes.add( code ) );
		// The manager may report from another thread, so the codes go through a blocking queue
		// that the assertion polls with a wait.
		router.notifyListeners( true );

		assertEquals( Integer.valueOf( StatusListener.STATUS_SERVICE_REMOVED ), codes.poll( 10, TimeUnit.SECONDS ) );
	}

	@Test
	public void aliveNoticeAddsTheRootDevice() throws Exception
	{
		final BlockingQueue<URL> added = new LinkedBlockingQueue<URL>();
		SSDPSearcher ssdp = new SSDPSearcher();
		ssdp.addListener( new DeviceDiscoveryListener() {
			public void addRootDevice( InetAddress local, URL location ) { added.add( location ); }
			public void onLocationLost( URL location ) {}
			public void onRootDeviceLost( InetAddress local, URL location ) {}
		} );
		// A minimal NOTIFY: NT names a root device, NTS marks it alive, and the empty line ends
		// the headers.
		byte[] notice = "NOTIFY * HTTP/1.1\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\nLOCATION: http://192.168.1.1/root.xml\r\n\r\n".getBytes( StandardCharsets.UTF_8 );
		Method handlePacket = SSDPSearcher.class.getDeclaredMethod( "handlePacket", InetAddress.class, DatagramPacket.class );
		handlePacket.setAccessible( true );
		// handlePacket is called directly with the loopback as the local address, so no socket is
		// opened; poll() below does not wait, so the listener must have run before this call
		// returns.
		handlePacket.invoke( ssdp, InetAddress.getLoopbackAddress(), new DatagramPacket( notice, notice.length ) );

		// String.valueOf turns a null from an empty queue into "null", so a missing notice fails
		// the comparison instead of throwing.
		assertEquals( "http://192.168.1.1/root.xml", String.valueOf( added.poll() ) );
	}
}
