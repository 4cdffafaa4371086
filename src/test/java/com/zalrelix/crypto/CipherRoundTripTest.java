/*
 * Round-trip checks for the two ciphers. Each test encrypts the same text with one instance and
 * decrypts it with a second instance that holds only the shared material, so a pass shows the key
 * state carries across objects. Blowfish gives both sides the same generated key. RSA gives the
 * sender only the receiver's public key, either in its encoded form or as hex modulus and
 * exponent.
 */
package com.zalrelix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherRoundTripTest
{
	private static final byte[] TEXT = "A peer message of more than one block, 0123456789".getBytes( StandardCharsets.UTF_8 );

	@Test
	public void blowfishDecryptsWhatItEncrypts() throws Exception
	{
		BlowfishCipher sender = new BlowfishCipher();
		byte[] key = BlowfishCipher.generateKey( 128 );
		sender.setKey( key );
		byte[] encrypted = sender.encrypt( TEXT );
		// copyOf trims or zero-pads the ciphertext to TEXT.length, so this compares the leading
		// bytes whatever the ciphertext length; equal bytes would mean the text went out
		// unchanged.
		assertFalse( Arrays.equals( TEXT, Arrays.copyOf( encrypted, TEXT.length ) ) );

		BlowfishCipher receiver = new BlowfishCipher();
		receiver.setKey( key );
		assertArrayEquals( TEXT, receiver.decrypt( encrypted ) );
	}

	@Test
	public void rsaDecryptsWhatThePublicKeyEncrypts() throws Exception
	{
		RsaCipher receiver = new RsaCipher();
		RsaCipher sender = new RsaCipher();
		sender.loadPublicKey( receiver.getPublicKeyEncoded() );
		byte[] encrypted = sender.encrypt( TEXT );
		assertArrayEquals( TEXT, receiver.decrypt( encrypted ) );
	}

	@Test
	public void rsaPublicKeyFromHexModulusAndExponent() throws Exception
	{
		RsaCipher receiver = new RsaCipher();
		RsaCipher sender = new RsaCipher();
		// BigInteger with signum 1 reads each byte array as unsigned, so a leading high bit cannot
		// make the value negative; toString(16) then gives plain hex digits with no prefix.
		sender.setPublicKeyHex( new java.math.BigInteger( 1, receiver.getModulus() ).toString( 16 ), new java.math.BigInteger( 1, receiver.getPublicExponent() ).toString( 16 ) );
		assertArrayEquals( TEXT, receiver.decrypt( sender.encrypt( TEXT ) ) );
	}
}
