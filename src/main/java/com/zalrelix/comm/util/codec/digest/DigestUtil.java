package com.zalrelix.comm.util.codec.digest;

import com.zalrelix.utility.DigestTool;

public final class DigestUtil
{
	private DigestUtil()
	{
	}

	/**
	 * The MD5 digest of the bytes in hexadecimal.
	 */
	public static String md5Hex( byte[] data )
	{
		return DigestTool.getHashValue( "MD5", data );
	}
}
