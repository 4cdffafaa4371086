package com.zalrelix.commonutil.security;

import com.zalrelix.utility.DigestTool;

import java.nio.charset.StandardCharsets;

public final class CryptUtil
{
	private CryptUtil()
	{
	}

	/**
	 * The MD5 digest of the UTF-8 bytes of the text, in hexadecimal (base 16).
	 */
	public static String encryptMD5Base16( String text )
	{
		return DigestTool.getHashValue( "MD5", text.getBytes( StandardCharsets.UTF_8 ) );
	}
}
