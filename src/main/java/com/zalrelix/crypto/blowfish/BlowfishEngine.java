package com.zalrelix.crypto.blowfish;

import com.zalrelix.crypto2.CipherImpl;

/**
 * Blowfish through the JDK's cipher.
 */
public class BlowfishEngine extends CipherImpl
{
	public BlowfishEngine()
	{
		super( "Blowfish" );
	}
}
