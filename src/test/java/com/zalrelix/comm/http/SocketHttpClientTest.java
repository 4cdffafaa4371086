package com.zalrelix.comm.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.http.content.HttpContentInSimple;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The blocking socket engine reads a chunked response up to its last chunk.
 */
public class SocketHttpClientTest
{
	// the server keeps the connection open, so a read past the last chunk waits for the
	// request's 30 s read timeout
	@Test( timeout = 10000 )
	public void chunkedResponseEndsAtItsLastChunk() throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			exchange.sendResponseHeaders( 200, 0 );
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write( "chunked answer".getBytes( StandardCharsets.US_ASCII ) );
			}
		} );
		server.start();
		IHttpClient client = FactoryHttp.createClient( new PropertiesConnection( "127.0.0.1", server.getAddress().getPort(), 10000 ), FactoryHttp.TYPE_BLOCK_SOCKET );
		try
		{
			HttpContentInSimple content = new HttpContentInSimple();
			IHttpResponseClient response = client.executeGet( "/", content );
			assertEquals( 200, response.getStatusCode() );
			assertEquals( "chunked answer", new String( content.getAsBytes(), StandardCharsets.US_ASCII ) );
		}
		finally
		{
			client.closeConnection();
			server.stop( 0 );
		}
	}
}
