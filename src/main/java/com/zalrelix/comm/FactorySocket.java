package com.zalrelix.comm;

import com.zalrelix.comm.handler.proxy.ProxyNegotiationException;
import com.zalrelix.comm.handler.proxy.auth.BasicScheme;
import com.zalrelix.comm.handler.proxy.auth.DigestScheme;
import com.zalrelix.comm.handler.proxy.auth.NtlmScheme;
import com.zalrelix.comm.handler.proxy.auth.AuthScheme;
import com.zalrelix.comm.handler.proxy.negotiate.ChallengeParser;
import com.zalrelix.comm.http.HttpMessageReader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;

/**
 * Factory class for connecting to servers through sockets or proxies<br>
 * 
 * <pre>
 * 1.create socket (http/socks/none)
 * 2.create secure socket		
 * </pre>
 */

public class FactorySocket
{

	private static final boolean debugEnabled = false;
	private static final String CRLF = "\r\n";

	static private void logMessage( String msg )
	{
	}

	public FactorySocket()
	{
	}

	/**
	 * Using details in 'connection' create and connect a socket.
	 * 
	 * @param connection
	 *            describes the socket
	 * @return connected socket
	 * @throws java.io.IOException
	 */
	public static Socket connect( IPropertiesConnection connection ) throws IOException
	{
		Socket socket = null;
		ProxyEx proxy = connection.getProxy();
		try
		{
			// Attempt to connect
			if( proxy != null && proxy.isHttp() ) // HTTP
			{
				socket = connectViaHttpProxy( connection.getHostName(), connection.getPort(), new InetSocketAddress( proxy.getHostProxy(), proxy.getPortProxy() ), connection.getTimeOutMs(), proxy.getAuth(), proxy.getHostNtlm(), proxy.getDomainNtlm(), null );
			}
			else if( proxy != null && proxy.isSocks() ) // SOCKS
			{
				socket = new ProxySocket( proxy );
				socket.connect( new InetSocketAddress( connection.getHostName(), connection.getPort() ), connection.getTimeOutMs() );
			}
			else
				// Direct
			{
				socket = new Socket();
				socket.connect( new InetSocketAddress( connection.getHostName(), connection.getPort() ), connection.getTimeOutMs() );
			}
			//Check if Secure
			if( connection instanceof IPropertiesConnectionSecure )
			{
				IPropertiesConnectionSecure secureConn = ( IPropertiesConnectionSecure ) connection;
				socket = secureConn.getSslContext().getSocketFactory().createSocket( socket, connection.getHostName(), connection.getPort(), true );
			}
		}
		catch( IOException e )
		{
			logMessage( e.getMessage() + "\nFailed to establish connection to " + connection.getHostName() + ":" + connection.getHostName() + "\nProxy: " + proxy );
			if( null != socket )
				socket.close();
			throw e;
		}

		return socket;
	}

	/**
	 * Using the given details create and connect a socket.
	 * 
	 * @param host
	 *            host to connect to
	 * @param port
	 *            port to connect to
	 * @param timeOutConnectMs
	 *            how long to wait for connection
	 * @param proxy
	 *            which proxy to loop thru or null for no proxy
	 * @param auth
	 *            proxy authentication
	 * @param ntlmHost
	 *            host name for NTLM negotiation of authentication
	 * @param domain
	 *            domain name for NTLM negotiation of authentication
	 * @param secure
	 *            true- establish a secure connection to the remote host
	 * @param byPassViaSslv3
	 *            true- create the secure context without the user key store
	 * @return connected socket
	 * @throws java.io.IOException
	 */
	public static Socket connect( String host, int port, int timeOutConnectMs, Proxy proxy, PasswordAuthentication auth, String ntlmHost, String domain, boolean secure,
			boolean byPassViaSslv3 ) throws IOException, GeneralSecurityException
	{
		IPropertiesConnection propertiesConnection = createPropertiesConnection( host, port, timeOutConnectMs, proxy, auth, ntlmHost, domain, secure, byPassViaSslv3 );
		return connect( propertiesConnection );
	}

	public static IPropertiesConnection createPropertiesConnection( String host, int port, int timeOutConnectMs, Proxy proxy, PasswordAuthentication auth, String ntlmHost, String domain,
			boolean secure, boolean byPassViaSslv3 ) throws IOException, GeneralSecurityException
	{
		ProxyEx proxyEx = null;
		if( proxy != null && !Proxy.NO_PROXY.equals( proxy ) && proxy.type() != Proxy.Type.DIRECT )
		{
			ProxyEx.Type protocolType = proxy.type() == Proxy.Type.HTTP ? ProxyEx.Type.HTTP : ProxyEx.Type.SOCKS;

			final InetSocketAddress socketAddress = ( InetSocketAddress ) proxy.address();
			proxyEx = new ProxyEx( protocolType, socketAddress.getHostName(), socketAddress.getPort(), auth, ntlmHost, domain );
		}
		final IPropertiesConnection propertiesConnection;
		if( secure )
		{
			if( byPassViaSslv3 )
				propertiesConnection = new PropertiesConnectionSecure( host, port, timeOutConnectMs, proxyEx, "TLS" );
			else
				propertiesConnection = new PropertiesConnectionSecure( host, port, timeOutConnectMs, proxyEx, "user.keys", "JKS", "SunX509", null, "<keystore-password>".toCharArray(), "TLS" );
		}
		else
		{
			propertiesConnection = new PropertiesConnection( host, port, timeOutConnectMs, proxyEx );
		}
		return propertiesConnection;
	}

	/**
	 * Sends an HTTP CONNECT request for host:port over the proxy socket.
	 * 
	 * @param host
	 *            host to connect to
	 * @param port
	 *            port to connect to
	 * @param credentials
	 *            proxy authorization value, or null for none
	 * @throws java.io.IOException
	 */
	private static void sendConnectRequest( final Socket sock, final String host, final int port, final String credentials ) throws IOException
	{
		final PrintWriter out = new PrintWriter( new OutputStreamWriter( sock.getOutputStream() ) );
		out.print( "CONNECT " + host + ":" + port + " HTTP/1.1" + CRLF + "User-Agent: Commlink" + CRLF + "Host: " + host + CRLF + "Content-Length: 0" + CRLF + "Proxy-Connection: Keep-Alive" + CRLF
				+ ( ( null != credentials && credentials.length() > 0 ) ? "Proxy-Authorization: " + credentials + CRLF : "" ) + CRLF );
		out.flush();
	}

	private static Socket connectViaHttpProxy( final String host, final int port, final SocketAddress proxyAddress, final int timeOutConnectMs, final PasswordAuthentication auth,
			final String ntlmHost, final String domain, final String credentials ) throws IOException
	{
		Socket sock = null;
		AuthScheme authScheme = null;

		try
		{
			// Connect to the web proxy server
			sock = new Socket();
			sock.connect( proxyAddress, timeOutConnectMs );
			// Send the connection message
			sendConnectRequest( sock, host, port, credentials );

			// Parse and validate the reply
			int status = HttpMessageReader.parseStatusCode( HttpMessageReader.readLine( sock.getInputStream(), "US-ASCII" ) );

			if( 407 == status ) // 407: Proxy Authentication Required
			{
				if( null != credentials )
					throw new ProxyNegotiationException( "Unable to authenticate" );

				// Search for authentication headers to negotiate with
				String[] authenticate = HttpMessageReader.getProxyAuthenticate( sock.getInputStream() );

				// Determine the challenge's authentication scheme
				String scheme = ChallengeParser.parseScheme( authenticate[ 0 ] );

				if( scheme.equalsIgnoreCase( "basic" ) )
					authScheme = new BasicScheme( authenticate[ 0 ], auth );
				else if( scheme.equalsIgnoreCase( "digest" ) )
					authScheme = new DigestScheme( authenticate[ 0 ], auth );
				else if( scheme.equalsIgnoreCase( "ntlm" ) )
				{
					// Re-issue the request with NTLM authentication
					sock.close();

					return connectViaNtlmProxy( host, port, proxyAddress, timeOutConnectMs, authenticate[ 0 ], auth, ntlmHost, domain );
				}
				else
					throw new com.zalrelix.comm.handler.HttpProxyException( "Unsuported http authentication method" );

				// re-connect with credentials
				sock.close();
				return connectViaHttpProxy( host, port, proxyAddress, timeOutConnectMs, auth, ntlmHost, domain, authScheme.authorize( "CONNECT", "/" ) );
			}
			else if( 200 != status )
			{
				throw new com.zalrelix.comm.handler.HttpProxyException( "Invalid status code" );
			}
			// consume headers
			HttpMessageReader.readHeaders( sock.getInputStream() );

			return sock;
		}
		catch( IOException e )
		{
			if( null != sock )
				sock.close();

			throw e;
		}
	}

	private static Socket connectViaNtlmProxy( String host, int port, SocketAddress proxyAddress, int timeOutConnectMs, String credentials, PasswordAuthentication auth, String ntlmHost, String domain )
			throws IOException
	{
		// Initialize authenticator
		NtlmScheme ntlm = new NtlmScheme( credentials, auth );

		// Connect to the web proxy server
		Socket sock = new Socket();

		try
		{
			sock.connect( proxyAddress, timeOutConnectMs );
			// Send initial connection message
			sendConnectRequest( sock, host, port, ntlm.authorize( ntlmHost, domain ) );

			// Read the response
			int status = HttpMessageReader.parseStatusCode( HttpMessageReader.readLine( sock.getInputStream(), "US-ASCII" ) );
			// Status must be 407: Proxy Authentication Required
			if( 407 != status )
				throw new ProxyNegotiationException( "Invalid response from server" );

			// Get the challenge
			String challenge = HttpMessageReader.getProxyAuthenticate( sock.getInputStream() )[ 0 ];

			// Drain excess data
			HttpMessageReader.drain( sock.getInputStream() );

			// Parse challenge
			ntlm.readChallenge( challenge );

			// Send second message
			sendConnectRequest( sock, host, port, ntlm.authorize( ntlmHost, domain ) );

			status = HttpMessageReader.parseStatusCode( HttpMessageReader.readLine( sock.getInputStream(), "US-ASCII" ) );
			if( 200 != status )
			{
				throw new ProxyNegotiationException( "Unable to authenticate" );
			}

			// Consume the rest of the headers
			HttpMessageReader.readHeaders( sock.getInputStream() );
		}
		catch( ProxyNegotiationException e )
		{
			sock.close();
			throw e;
		}
		catch( IOException e )
		{
			sock.close();
			throw e;
		}

		return sock;
	}
}
