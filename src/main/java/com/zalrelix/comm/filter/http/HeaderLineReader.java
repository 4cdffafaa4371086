package com.zalrelix.comm.filter.http;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.HttpMessageReader;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.util.NameValuePair;
import org.apache.mina.common.ByteBuffer;

import java.io.ByteArrayOutputStream;
import java.net.ProtocolException;

/**
 * Reads the lines of an HTTP head from buffers that may end in the middle of a line, and parses
 * status lines, header lines and chunk sizes.
 */
public class HeaderLineReader
{
	/** Bytes of a line whose end has not arrived yet */
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream( 128 );

	/**
	 * Takes bytes from the buffer up to and including the next LF. Returns the line without its CR
	 * LF, or null when the buffer ends first; the bytes taken are kept and begin the line returned
	 * by a later call.
	 */
	public String readLine( ByteBuffer buffer )
	{
		while( buffer.hasRemaining() )
		{
			byte b = buffer.get();
			if( b == '\n' )
			{
				byte[] line = partial.toByteArray();
				partial.reset();
				int length = line.length;
				if( length > 0 && line[ length - 1 ] == '\r' )
					length--;
				return new String( line, 0, length, java.nio.charset.StandardCharsets.ISO_8859_1 );
			}
			partial.write( b );
		}
		return null;
	}

	/**
	 * "Name: value" gives the pair (Name, value), split at the first colon with both parts trimmed.
	 */
	public NameValuePair parseHeader( String line ) throws ProtocolException
	{
		int colon = line.indexOf( ':' );
		if( colon <= 0 )
			throw new ProtocolException( "Invalid header line: " + line );
		return new NameValuePair( line.substring( 0, colon ).trim(), line.substring( colon + 1 ).trim() );
	}

	/**
	 * Adds the header to the response and applies the ones the decoder relies on: Content-Length
	 * sets the body length, "Transfer-Encoding: chunked" the chunked flag, Connection the
	 * encoding and Set-Cookie a cookie. A folded continuation line (starting with a blank) is
	 * ignored.
	 */
	public void parseHeaderLine( String line, HttpResponse response ) throws ProtocolException
	{
		if( line.length() == 0 || line.charAt( 0 ) == ' ' || line.charAt( 0 ) == '\t' )
			return;
		NameValuePair header = parseHeader( line );
		response.addHeader( header );
		String name = header.getName();
		String value = header.getValue();
		if( name.equalsIgnoreCase( "Content-Length" ) )
		{
			try
			{
				int length = Integer.parseInt( value );
				if( length < 0 )
					throw new ProtocolException( "Negative content length: " + value );
				response.setContentLength( length );
			}
			catch( NumberFormatException e )
			{
				throw new ProtocolException( "Invalid content length: " + value );
			}
		}
		else if( name.equalsIgnoreCase( "Transfer-Encoding" ) && value.equalsIgnoreCase( "chunked" ) )
			response.setChunked( true );
		else if( name.equalsIgnoreCase( "Connection" ) )
			response.setEncoding( value );
		else if( name.equalsIgnoreCase( "Set-Cookie" ) )
		{
			try
			{
				Cookie cookie = Cookie.decode( value, response.getRequest().getUrl() );
				if( null != cookie )
					response.addCookie( cookie );
			}
			catch( Exception e )
			{
				com.zalrelix.comm.util.CommLogger.getLogger().traceWarn( "HttpDec", "Cannot parse cookie: " + value + ": " + e );
			}
		}
	}

	/**
	 * The hexadecimal size before any chunk extension: "1a;name=x" gives 26.
	 */
	public static int parseChunkSize( String line )
	{
		int end = line.indexOf( ';' );
		String size = ( end < 0 ? line : line.substring( 0, end ) ).trim();
		return Integer.parseInt( size, 16 );
	}

	/**
	 * Sets the status code and the reason phrase of "HTTP/1.1 404 Not Found" on the response.
	 */
	public static void parseStatusLine( String line, HttpResponse response ) throws ProtocolException
	{
		if( null == line )
			throw new ProtocolException( "Missing status line" );
		response.setStatusCode( new HttpMessageReader.StatusLine( line ).getStatusCode() );
		String rest = line.trim();
		int version = rest.indexOf( ' ' );
		int code = version < 0 ? -1 : rest.indexOf( ' ', version + 1 );
		response.setStatusMessage( code < 0 ? "" : rest.substring( code + 1 ).trim() );
	}
}
