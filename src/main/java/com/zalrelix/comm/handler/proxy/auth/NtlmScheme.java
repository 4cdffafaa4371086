/*
 * Builds the Proxy-Authorization values for NTLM. Before any challenge is read, authorize gives a
 * type 1 negotiate message. Once readChallenge has stored the server challenge and target
 * information, each later call gives a type 3 authenticate message carrying an NTLMv2 response:
 * HMAC-MD5 under a key derived from the Md4 hash of the password. All fields are little-endian and
 * built byte by byte with the small writer and reader helpers.
 */
package com.zalrelix.comm.handler.proxy.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM authentication in two rounds: authorize first gives the negotiate message; once the proxy's
 * challenge is read with readChallenge, authorize gives the authenticate message with the NTLMv2
 * response.
 */
public class NtlmScheme implements AuthScheme
{
	/**
	 * Flags sent in both messages; the negotiate message adds two more bits to them.
	 */
	private static final int FLAGS = 0x00000001 | 0x00000002 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00080000 | 0x20000000 | 0x02000000 | 0x80000000;

	private final PasswordAuthentication auth;
	/**
	 * Stays null until readChallenge runs, and this choice decides which message authorize builds.
	 */
	private byte[] serverChallenge;
	private byte[] targetInfo;

	public NtlmScheme( String challenge, PasswordAuthentication auth )
	{
		this.auth = auth;
	}

	/**
	 * Reads the server challenge and target information of "NTLM base64-of-challenge-message".
	 */
	public void readChallenge( String challenge ) throws IOException
	{
		int space = challenge.indexOf( ' ' );
		if( space < 0 )
			throw new IOException( "NTLM challenge without message" );
		byte[] msg = Base64.getDecoder().decode( challenge.substring( space + 1 ).trim() );
		// The message must hold the 8-byte server challenge at offset 24 and carry type 2 at
		// offset 8.
		if( msg.length < 32 || readInt( msg, 8 ) != 2 )
			throw new IOException( "Invalid NTLM challenge message" );
		serverChallenge = new byte[ 8 ];
		System.arraycopy( msg, 24, serverChallenge, 0, 8 );
		targetInfo = new byte[ 0 ];
		// The target information's length sits at 40 and its offset at 44; it is copied only when
		// it lies inside the message, else the blob gets an empty array.
		if( msg.length >= 48 )
		{
			int length = readShort( msg, 40 );
			int offset = readInt( msg, 44 );
			if( length > 0 && offset + length <= msg.length )
			{
				targetInfo = new byte[ length ];
				System.arraycopy( msg, offset, targetInfo, 0, length );
			}
		}
	}

	public String authorize( String host, String domain ) throws IOException
	{
		byte[] message = null == serverChallenge ? negotiate( host, domain ) : authenticate( host, domain );
		return "NTLM " + Base64.getEncoder().encodeToString( message );
	}

	private static byte[] negotiate( String host, String domain )
	{
		// Header, flags and two 8-byte security buffers fill 32 bytes, so the payload starts
		// there: domain CORP and host PC1 put the domain at 32 and the host at 36, for 39 bytes in
		// all.
		byte[] d = domain.toUpperCase().getBytes( StandardCharsets.US_ASCII );
		byte[] h = host.toUpperCase().getBytes( StandardCharsets.US_ASCII );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header( out, 1 );
		writeInt( out, FLAGS | 0x00001000 | 0x00002000 );
		int offset = 32;
		offset = buffer( out, d.length, offset );
		buffer( out, h.length, offset );
		out.write( d, 0, d.length );
		out.write( h, 0, h.length );
		return out.toByteArray();
	}

	private byte[] authenticate( String host, String domain ) throws IOException
	{
		try
		{
			String user = auth.getUserName();
			// A user given as CORP\alice keeps only alice.
			int slash = user.indexOf( '\\' );
			if( slash >= 0 )
				user = user.substring( slash + 1 );
			byte[] ntHash = Md4.digest( new String( auth.getPassword() ).getBytes( StandardCharsets.UTF_16LE ) );
			// The key is HMAC-MD5 under the password hash, over the upper-cased user followed by
			// the domain as given.
			byte[] v2Hash = hmac( ntHash, ( user.toUpperCase() + domain ).getBytes( StandardCharsets.UTF_16LE ) );
			byte[] clientChallenge = new byte[ 8 ];
			new SecureRandom().nextBytes( clientChallenge );

			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// Two fixed words, time, 8-byte client challenge, zero word, target information and a
			// closing zero word make 32 bytes plus the target information.
			writeInt( blob, 0x00000101 );
			writeInt( blob, 0 );
			// Adding the fixed offset and multiplying by 10000 turns milliseconds into
			// 100-nanosecond units, written low half first.
			long time = ( System.currentTimeMillis() + 11644473600000L ) * 10000L;
			writeInt( blob, ( int ) time );
			writeInt( blob, ( int ) ( time >>> 32 ) );
			blob.write( clientChallenge );
			writeInt( blob, 0 );
			blob.write( targetInfo );
			writeInt( blob, 0 );
			byte[] blobBytes = blob.toByteArray();

			// The NT response is a 16-byte HMAC followed by the blob; the LM response below is 16
			// bytes of HMAC over both challenges plus the client challenge, 24 in all.
			byte[] ntResponse = concat( hmac( v2Hash, concat( serverChallenge, blobBytes ) ), blobBytes );
			byte[] lmResponse = concat( hmac( v2Hash, concat( serverChallenge, clientChallenge ) ), clientChallenge );
			byte[] d = domain.getBytes( StandardCharsets.UTF_16LE );
			byte[] u = user.getBytes( StandardCharsets.UTF_16LE );
			byte[] h = host.getBytes( StandardCharsets.UTF_16LE );

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			header( out, 3 );
			// Header, six 8-byte buffers and flags fill 64 bytes, so the payload begins at 64.
			int offset = 64;
			offset = buffer( out, lmResponse.length, offset );
			offset = buffer( out, ntResponse.length, offset );
			offset = buffer( out, d.length, offset );
			offset = buffer( out, u.length, offset );
			offset = buffer( out, h.length, offset );
			buffer( out, 0, offset );
			writeInt( out, FLAGS );
			out.write( d );
			out.write( u );
			out.write( h );
			out.write( lmResponse );
			out.write( ntResponse );
			byte[] message = out.toByteArray();
			// The payload order differs from the buffer order: fix the offsets of the responses.
			int lmOffset = 64 + d.length + u.length + h.length;
			// Offset fields lie at 16 + 8 per entry: LM 16, NT 24, domain 32, user 40, host 48,
			// the empty session key 56 pointing at the end. With domain CORP, user alice and host
			// PC1 in UTF-16LE (8, 10, 6 bytes), LM lies at 88 and NT at 112.
			putInt( message, 16, lmOffset );
			putInt( message, 24, lmOffset + lmResponse.length );
			putInt( message, 32, 64 );
			putInt( message, 40, 64 + d.length );
			putInt( message, 48, 64 + d.length + u.length );
			putInt( message, 56, message.length );
			return message;
		}
		catch( GeneralSecurityException e )
		{
			throw new IOException( "NTLM: " + e.getMessage(), e );
		}
	}

	private static void header( ByteArrayOutputStream out, int type )
	{
		out.write( "NTLMSSP\0".getBytes( StandardCharsets.US_ASCII ), 0, 8 );
		writeInt( out, type );
	}

	/** Writes a security buffer (length, allocated length, offset); returns the next offset */
	private static int buffer( ByteArrayOutputStream out, int length, int offset )
	{
		writeShort( out, length );
		writeShort( out, length );
		writeInt( out, offset );
		return offset + length;
	}

	private static byte[] hmac( byte[] key, byte[] data ) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance( "HmacMD5" );
		mac.init( new SecretKeySpec( key, "HmacMD5" ) );
		return mac.doFinal( data );
	}

	private static byte[] concat( byte[] a, byte[] b )
	{
		byte[] r = new byte[ a.length + b.length ];
		System.arraycopy( a, 0, r, 0, a.length );
		System.arraycopy( b, 0, r, a.length, b.length );
		return r;
	}

	private static void writeShort( ByteArrayOutputStream out, int v )
	{
		out.write( v & 0xff );
		out.write( ( v >> 8 ) & 0xff );
	}

	/**
	 * Little-endian: low 16 bits first, each written low byte then high byte.
	 */
	private static void writeInt( ByteArrayOutputStream out, int v )
	{
		writeShort( out, v );
		writeShort( out, v >>> 16 );
	}

	private static void putInt( byte[] b, int at, int v )
	{
		for( int i = 0; i < 4; i++ )
			b[ at + i ] = ( byte ) ( v >>> ( 8 * i ) );
	}

	private static int readShort( byte[] b, int at )
	{
		return ( b[ at ] & 0xff ) | ( ( b[ at + 1 ] & 0xff ) << 8 );
	}

	private static int readInt( byte[] b, int at )
	{
		return readShort( b, at ) | ( readShort( b, at + 2 ) << 16 );
	}

	/**
	 * MD4 (RFC 1320), which the JDK does not offer; NTLM hashes the password with it.
	 */
	private static final class Md4
	{
		static byte[] digest( byte[] input )
		{
			int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
			// Rounds up to whole 64-byte blocks with room for the 0x80 marker and 8 length bytes:
			// 55 bytes give 64, 56 give 128.
			int padded = ( ( input.length + 8 ) / 64 + 1 ) * 64;
			byte[] m = new byte[ padded ];
			System.arraycopy( input, 0, m, 0, input.length );
			m[ input.length ] = ( byte ) 0x80;
			long bits = ( long ) input.length * 8;
			for( int i = 0; i < 8; i++ )
				m[ padded - 8 + i ] = ( byte ) ( bits >>> ( 8 * i ) );
			int[] x = new int[ 16 ];
			for( int block = 0; block < padded; block += 64 )
			{
				for( int i = 0; i < 16; i++ )
					x[ i ] = readInt( m, block + 4 * i );
				int a = h[ 0 ], b = h[ 1 ], c = h[ 2 ], d = h[ 3 ];
				int[] s1 = { 3, 7, 11, 19 }, s2 = { 3, 5, 9, 13 }, s3 = { 3, 9, 11, 15 };
				int[] o3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
				// Each step puts its result in b and shifts the others along; round 1 takes the
				// words in order.
				for( int i = 0; i < 16; i++ )
				{
					int t = Integer.rotateLeft( a + ( ( b & c ) | ( ~b & d ) ) + x[ i ], s1[ i % 4 ] );
					a = d; d = c; c = b; b = t;
				}
				for( int i = 0; i < 16; i++ )
				{
					// Round 2 takes the words column-wise, 0, 4, 8, 12, 1, 5 and on; round 3
					// follows o3.
					int k = ( i % 4 ) * 4 + i / 4;
					int t = Integer.rotateLeft( a + ( ( b & c ) | ( b & d ) | ( c & d ) ) + x[ k ] + 0x5a827999, s2[ i % 4 ] );
					a = d; d = c; c = b; b = t;
				}
				for( int i = 0; i < 16; i++ )
				{
					int t = Integer.rotateLeft( a + ( b ^ c ^ d ) + x[ o3[ i ] ] + 0x6ed9eba1, s3[ i % 4 ] );
					a = d; d = c; c = b; b = t;
				}
				h[ 0 ] += a; h[ 1 ] += b; h[ 2 ] += c; h[ 3 ] += d;
			}
			byte[] out = new byte[ 16 ];
			for( int i = 0; i < 4; i++ )
				putInt( out, 4 * i, h[ i ] );
			return out;
		}
	}
}
