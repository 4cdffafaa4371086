/*
 * Builds a Digest Proxy-Authorization value from the challenge parameters, parsed once in the
 * constructor, and the user's credentials. Each authorize call draws a fresh client nonce and
 * increments the nonce count. It then hashes user, realm, password, method and URI with MD5 into
 * the response field, adding the qop, opaque and algorithm fields when the challenge had them.
 */
package com.zalrelix.comm.handler.proxy.auth;

import com.zalrelix.comm.handler.proxy.negotiate.ChallengeParser;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Digest authentication (RFC 2617) with the MD5 and MD5-sess algorithms, and qop "auth" when the
 * challenge offers it.
 */
public class DigestScheme implements AuthScheme
{
	private final PasswordAuthentication auth;
	private final Map<String, String> params;
	/**
	 * Counts authorize calls and is sent as nc in 8 hex digits, so the first call gives 00000001.
	 */
	private int nonceCount = 0;

	public DigestScheme( String challenge, PasswordAuthentication auth )
	{
		this.auth = auth;
		this.params = ChallengeParser.parseParams( challenge );
	}

	/**
	 * Gives lower-case hex of the MD5 of the ISO-8859-1 bytes; the masks turn a negative byte such
	 * as 0xab into the digits a then b.
	 */
	private static String md5( String text ) throws IOException
	{
		try
		{
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.ISO_8859_1 ) );
			StringBuilder hex = new StringBuilder( 32 );
			for( byte b : digest )
				hex.append( Character.forDigit( ( b >> 4 ) & 0xf, 16 ) ).append( Character.forDigit( b & 0xf, 16 ) );
			return hex.toString();
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IOException( e );
		}
	}

	public String authorize( String method, String uri ) throws IOException
	{
		String realm = params.get( "realm" );
		String nonce = params.get( "nonce" );
		if( null == realm || null == nonce )
			throw new IOException( "Digest challenge without realm or nonce" );
		String algorithm = params.get( "algorithm" );
		String qop = params.get( "qop" );
		boolean qopAuth = false;
		// qop is a comma list, so "auth-int,auth" still selects auth, while "auth-int" alone
		// leaves the response and header without qop.
		if( null != qop )
			for( String q : qop.split( "," ) )
				qopAuth |= q.trim().equalsIgnoreCase( "auth" );
		// 8 random bytes give a 16-character hex client nonce.
		byte[] random = new byte[ 8 ];
		new SecureRandom().nextBytes( random );
		StringBuilder cnonce = new StringBuilder();
		for( byte b : random )
			cnonce.append( Character.forDigit( ( b >> 4 ) & 0xf, 16 ) ).append( Character.forDigit( b & 0xf, 16 ) );
		String nc = String.format( "%08x", ++nonceCount );

		String ha1 = md5( this.auth.getUserName() + ':' + realm + ':' + new String( this.auth.getPassword() ) );
		// For MD5-sess the first hash is hashed again with the nonce and client nonce; any other
		// or missing algorithm keeps the plain first hash.
		if( "MD5-sess".equalsIgnoreCase( algorithm ) )
			ha1 = md5( ha1 + ':' + nonce + ':' + cnonce );
		String ha2 = md5( method + ':' + uri );
		String response = qopAuth ? md5( ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ":auth:" + ha2 ) : md5( ha1 + ':' + nonce + ':' + ha2 );

		StringBuilder header = new StringBuilder( "Digest " );
		header.append( "username=\"" ).append( this.auth.getUserName() ).append( "\", realm=\"" ).append( realm );
		header.append( "\", nonce=\"" ).append( nonce ).append( "\", uri=\"" ).append( uri );
		header.append( "\", response=\"" ).append( response ).append( '"' );
		if( qopAuth )
			header.append( ", qop=auth, nc=" ).append( nc ).append( ", cnonce=\"" ).append( cnonce ).append( '"' );
		if( null != params.get( "opaque" ) )
			header.append( ", opaque=\"" ).append( params.get( "opaque" ) ).append( '"' );
		if( null != algorithm )
			header.append( ", algorithm=" ).append( algorithm );
		return header.toString();
	}
}
