/*
 * Starts a local JDK HttpServer that answers each path with a fixed-length body and records the
 * remote port of every request. The first test sends two GETs through FactoryHttp's default client
 * and checks that both used one client port, and therefore one connection. The second adds a route
 * returning a 302 to a second server on another port of the same host and checks that the client
 * reaches that server.
 */
package com.zalrelix.comm.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.http.content.HttpContentInSimple;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FactoryHttp's default engine sends a second request on the connection kept alive by the first,
 * and follows a redirect to another port of the same host to that port.
 */
public class HttpClientNioKeepAliveTest
{
	/**
	 * Recreated before each test and stopped after it.
	 */
	private HttpServer server;
	/**
	 * Synchronized, since the handler runs on the server's threads while the test reads it.
	 */
	private final List<Integer> clientPorts = Collections.synchronizedList( new ArrayList<Integer>() );

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, read back through getAddress.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			clientPorts.add( exchange.getRemoteAddress().getPort() );
			byte[] body = ( "answer " + exchange.getRequestURI().getPath() ).getBytes( StandardCharsets.US_ASCII );
			// A known body length lets the response end without closing the connection, so the
			// connection can stay alive.
			exchange.sendResponseHeaders( 200, body.length );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body );
			}
		} );
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop( 0 );
	}

	@Test( timeout = 30000 )
	public void secondRequestOnKeptAliveConnectionIsSentAndAnswered() throws Exception
	{
		IHttpClient client = FactoryHttp.createClient( new PropertiesConnection( "127.0.0.1", server.getAddress().getPort(), 10000 ) );
		// The default factory call must give the NIO engine, the one this test is about.
		assertEquals( HttpClientNio.class, client.getClass() );
		try
		{
			HttpContentInSimple first = new HttpContentInSimple();
			IHttpResponseClient response = client.executeGet( "/one", first );
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "answer /one", new String( first.getAsBytes(), StandardCharsets.US_ASCII ) );

			HttpContentInSimple second = new HttpContentInSimple();
			response = client.executeGet( "/two", second );
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "answer /two", new String( second.getAsBytes(), StandardCharsets.US_ASCII ) );
		}
		finally
		{
			client.closeConnection();
		}
		assertEquals( 2, clientPorts.size() );
		// Equal client ports for two requests mean one TCP connection carried both.
		assertEquals( "both requests came over one connection", clientPorts.get( 0 ), clientPorts.get( 1 ) );
	}

	@Test( timeout = 30000 )
	public void redirectToAnotherPortOfTheSameHostGoesToThatPort() throws Exception
	{
		// A second server on its own free port, the redirect's target.
		HttpServer other = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		other.createContext( "/", exchange -> {
			byte[] body = "other server".getBytes( StandardCharsets.US_ASCII );
			exchange.sendResponseHeaders( 200, body.length );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body );
			}
		} );
		other.start();
		server.createContext( "/moved", exchange -> {
			// The Location is an absolute URL with the other server's port, so following it needs
			// a new host and port, not just a new path.
			exchange.getResponseHeaders().add( "Location", "http://127.0.0.1:" + other.getAddress().getPort() + "/there" );
			// Length -1 sends the 302 with no body.
			exchange.sendResponseHeaders( 302, -1 );
			exchange.close();
		} );
		IHttpClient client = FactoryHttp.createClient( new PropertiesConnection( "127.0.0.1", server.getAddress().getPort(), 10000 ) );
		try
		{
			HttpContentInSimple content = new HttpContentInSimple();
			IHttpResponseClient response = client.executeGet( "/moved", content );
			// A 200 with the other server's body shows the redirect was followed to its port, not
			// back to the first server.
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "other server", new String( content.getAsBytes(), StandardCharsets.US_ASCII ) );
		}
		finally
		{
			client.closeConnection();
			// Stopped here because the After method only stops the first server.
			other.stop( 0 );
		}
	}
}
