/*
 * Runs a hand-written HTTP proxy on a loopback socket that answers any request head without the
 * expected Basic credentials with a 407 and closes the connection. With credentials it either
 * opens a tunnel for CONNECT or forwards the head to the target, then pipes bytes both ways on
 * daemon threads. The tests drive the blocking engine (CONNECT), the default engine (plain GET to
 * the proxy, including a slow answer) and FactorySocket's proxy test, and check the heads the
 * proxy saw.
 */
package com.zalrelix.comm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.FactorySocket;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.content.HttpContentInSimple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Through an HTTP proxy that answers a request without credentials with a Basic challenge: a GET
 * through a CONNECT tunnel and one sent to the proxy as it is (the redirect server's requests),
 * and the connection wizard's proxy test (FactorySocket).
 */
public class ProxyBasicAuthTest
{
	/**
	 * Target server behind the proxy, with a fast root path and a slow path.
	 */
	private HttpServer server;
	/**
	 * Listening socket of the test proxy; closing it ends the accept loop.
	 */
	private ServerSocket proxy;
	/**
	 * Each request head the proxy received, in arrival order; synchronized because the proxy
	 * thread appends while the test reads.
	 */
	private final List<String> connects = Collections.synchronizedList( new ArrayList<String>() );

	@Before
	public void start() throws Exception
	{
		// Port 0 gives a free port, which the tests read from getAddress.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			byte[] body = "behind the proxy".getBytes( StandardCharsets.US_ASCII );
			exchange.sendResponseHeaders( 200, body.length );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body );
			}
		} );
		// answers after two seconds, as the redirect server holds a poll until it has events
		server.createContext( "/slow", exchange -> {
			try
			{
				// An interrupt skips the wait and the answer goes out at once.
				Thread.sleep( 2000 );
			}
			catch( InterruptedException e )
			{
				// answer at once
			}
			byte[] body = "behind the proxy".getBytes( StandardCharsets.US_ASCII );
			exchange.sendResponseHeaders( 200, body.length );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body );
			}
		} );
		server.start();
		// Bound to loopback on a free port with a backlog of five.
		proxy = new ServerSocket( 0, 5, java.net.InetAddress.getByName( "127.0.0.1" ) );
		// A daemon thread, so a proxy still blocked in accept does not keep the JVM alive.
		Thread t = new Thread( this::serveProxy, "test-proxy" );
		t.setDaemon( true );
		t.start();
	}

	@After
	public void stop() throws IOException
	{
		// Closing the server socket makes accept throw, which ends the proxy loop.
		proxy.close();
		server.stop( 0 );
	}

	/**
	 * Reads one byte at a time until the last four bytes are CR LF CR LF, so no byte past the head
	 * is taken from the stream and any body is left for the pipes; at end of stream it returns
	 * what was read.
	 */
	private static String readHead( InputStream in ) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while( ( c = in.read() ) >= 0 )
		{
			head.write( c );
			byte[] b = head.toByteArray();
			int n = b.length;
			if( n >= 4 && b[ n - 4 ] == '\r' && b[ n - 3 ] == '\n' && b[ n - 2 ] == '\r' && b[ n - 1 ] == '\n' )
				break;
		}
		return head.toString( "US-ASCII" );
	}

	private void serveProxy()
	{
		// The exact header line a request must contain to pass, built from the test credentials in
		// Base64.
		String expected = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString( "user:secret".getBytes( StandardCharsets.US_ASCII ) );
		while( !proxy.isClosed() )
		{
			try
			{
				Socket client = proxy.accept();
				String head = readHead( client.getInputStream() );
				connects.add( head );
				OutputStream out = client.getOutputStream();
				// A head without the header gets a 407 with a Basic challenge and the connection
				// is closed, so the client has to send its retry on a new connection.
				if( !head.contains( expected ) )
				{
					out.write( ( "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
					out.flush();
					client.close();
					continue;
				}
				// The second token of the request line: host:port for CONNECT, or the absolute URL
				// of a plain request, reduced below to its authority.
				String target = head.split( " " )[ 1 ];
				if( !head.startsWith( "CONNECT" ) )
					target = new java.net.URL( target ).getAuthority();
				// Host and port are split at the first colon.
				Socket upstream = new Socket( target.substring( 0, target.indexOf( ':' ) ), Integer.parseInt( target.substring( target.indexOf( ':' ) + 1 ) ) );
				// For CONNECT the proxy confirms the tunnel and sends nothing upstream; for a
				// plain request it forwards the head, absolute URL and credentials included, to
				// the target.
				if( head.startsWith( "CONNECT" ) )
				{
					out.write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
					out.flush();
				}
				else
					upstream.getOutputStream().write( head.getBytes( StandardCharsets.US_ASCII ) );
				// One pipe thread per direction; neither closes a socket, so each stays open until
				// its peer closes.
				pipe( client.getInputStream(), upstream.getOutputStream() );
				pipe( upstream.getInputStream(), out );
			}
			catch( IOException e )
			{
				// proxy closed
			}
		}
	}

	/**
	 * Copies from in to out until end of stream, flushing after each write; an IOException ends
	 * the copy without a report.
	 */
	private static void pipe( InputStream in, OutputStream out )
	{
		Thread t = new Thread( () -> {
			byte[] buf = new byte[ 4096 ];
			int n;
			try
			{
				while( ( n = in.read( buf ) ) >= 0 )
				{
					out.write( buf, 0, n );
					out.flush();
				}
			}
			catch( IOException e )
			{
				// connection closed
			}
		} );
		t.setDaemon( true );
		t.start();
	}

	@Test( timeout = 30000 )
	public void getThroughConnectProxyWithBasicAuthentication() throws Exception
	{
		// An HTTP proxy with user name and password; the last two arguments are null.
		ProxyEx proxyEx = new ProxyEx( ProxyEx.Type.HTTP, "127.0.0.1", proxy.getLocalPort(), "user", "secret", null, null );
		// The blocking socket engine reaches the server through a CONNECT tunnel, as the head
		// assertion below checks.
		IHttpClient client = FactoryHttp.createClient( new PropertiesConnection( "127.0.0.1", server.getAddress().getPort(), 10000, proxyEx ), FactoryHttp.TYPE_BLOCK_SOCKET );
		try
		{
			HttpContentInSimple content = new HttpContentInSimple();
			IHttpResponseClient response = client.executeGet( "/page", content );
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "behind the proxy", new String( content.getAsBytes(), StandardCharsets.US_ASCII ) );
		}
		finally
		{
			client.closeConnection();
		}
		// First a CONNECT without credentials that got the 407, then the retry that passed.
		assertEquals( "a challenged CONNECT, then one with credentials", 2, connects.size() );
		assertEquals( true, connects.get( 0 ).startsWith( "CONNECT 127.0.0.1:" + server.getAddress().getPort() ) );
	}

	@Test( timeout = 30000 )
	public void getThroughPlainProxyWithBasicAuthentication() throws Exception
	{
		ProxyEx proxyEx = new ProxyEx( ProxyEx.Type.HTTP, "127.0.0.1", proxy.getLocalPort(), "user", "secret", null, null );
		// The default engine sends the GET to the proxy itself, so the proxy forwards the head
		// instead of tunnelling.
		IHttpClient client = FactoryHttp.createClient( new PropertiesConnection( "127.0.0.1", server.getAddress().getPort(), 10000, proxyEx ) );
		try
		{
			HttpContentInSimple content = new HttpContentInSimple();
			// the retried request's answer is awaited past a second
			IHttpResponseClient response = client.executeGet( "/slow", content );
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "behind the proxy", new String( content.getAsBytes(), StandardCharsets.US_ASCII ) );
			assertEquals( "a challenged GET, then the same GET with credentials on a new connection", 2, connects.size() );
			// The retried head carries the absolute URL of the slow path, which the proxy needs to
			// pick the target.
			assertEquals( true, connects.get( 1 ).startsWith( "GET http://127.0.0.1:" + server.getAddress().getPort() + "/slow" ) );

			// the client's next request goes out and is answered too
			content = new HttpContentInSimple();
			// A second request after the retried one must also go out and get the body.
			response = client.executeGet( "/page", content );
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "behind the proxy", new String( content.getAsBytes(), StandardCharsets.US_ASCII ) );
		}
		finally
		{
			client.closeConnection();
		}
	}

	@Test( timeout = 30000 )
	public void wizardProxyTestPassesWithThePasswordAndFailsWithAWrongOne() throws Exception
	{
		// A plain java.net Proxy to the test proxy, as FactorySocket takes it.
		java.net.Proxy http = new java.net.Proxy( java.net.Proxy.Type.HTTP, new InetSocketAddress( "127.0.0.1", proxy.getLocalPort() ) );
		// as ProxyTestPane's test thread: a secure socket to the test host through the proxy
		FactorySocket.connect( "127.0.0.1", server.getAddress().getPort(), 10000, http, new java.net.PasswordAuthentication( "user", "secret".toCharArray() ), null, null, true, false ).close();
		try
		{
			// With a wrong password the head never contains the expected header, so the proxy
			// answers 407 and the connect has to throw IOException.
			FactorySocket.connect( "127.0.0.1", server.getAddress().getPort(), 10000, http, new java.net.PasswordAuthentication( "user", "wrong".toCharArray() ), null, null, true, false ).close();
			fail( "a wrong proxy password passes the test" );
		}
		catch( IOException e )
		{
			// the proxy refused the credentials
		}
	}
}
