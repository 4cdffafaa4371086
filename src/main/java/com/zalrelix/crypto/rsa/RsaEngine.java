package com.zalrelix.crypto.rsa;

import com.zalrelix.crypto2.CipherImpl;

/**
 * RSA through the JDK's cipher; it takes the com.zalrelix.rsa keys, which implement the
 * java.security.interfaces RSA key types.
 */
public class RsaEngine extends CipherImpl
{
	public RsaEngine()
	{
		super( "RSA" );
	}
}
