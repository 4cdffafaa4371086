/*
 * Keeps the algorithm that a subclass names and the mode and padding set later, and builds a new
 * javax.crypto.Cipher on each init. Mode and padding are read only while the cipher is built, so
 * they must be set before init. Before the first init, the block size, IV and parameter queries
 * answer 0 or null, while update, doFinal and getOutputSize throw IllegalStateException.
 */
package com.zalrelix.crypto2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * The engine behind a BaseCipher, in the shape of javax.crypto.CipherSpi. The work is done by the
 * JDK's cipher of the algorithm a subclass names, in the mode and padding that BaseCipher sets.
 */
public abstract class CipherImpl
{
	private final String algorithm;
	private String mode;
	private String padding;
	/**
	 * Null until the first init succeeds; each later successful init replaces it.
	 */
	private Cipher cipher;

	protected CipherImpl( String algorithm )
	{
		this.algorithm = algorithm;
	}

	public void setMode( String mode )
	{
		this.mode = mode;
	}

	public void setPadding( String padding )
	{
		this.padding = padding;
	}

	private Cipher cipher()
	{
		if( null == cipher )
			throw new IllegalStateException( "Cipher has not been initialised" );
		return cipher;
	}

	private Cipher create( int opmode ) throws InvalidKeyException
	{
		try
		{
			// With no mode, the transformation is the bare algorithm, such as "Blowfish", and the
			// provider picks its default mode and padding; mode "CBC" with padding "PKCS5Padding"
			// gives "Blowfish/CBC/PKCS5Padding".
			return Cipher.getInstance( null == mode ? algorithm : algorithm + '/' + mode + '/' + padding );
		}
		catch( GeneralSecurityException e )
		{
			// A missing algorithm or transformation comes out as the InvalidKeyException that
			// every init already declares.
			throw new InvalidKeyException( "No cipher " + algorithm + '/' + mode + '/' + padding, e );
		}
	}

	private static SecureRandom secure( Random random )
	{
		// Any Random that is not a SecureRandom, null included, is replaced by a new SecureRandom,
		// because Cipher.init takes only a SecureRandom.
		return random instanceof SecureRandom ? ( SecureRandom ) random : new SecureRandom();
	}

	public int getBlockSize()
	{
		return null == cipher ? 0 : cipher.getBlockSize();
	}

	public int getOutputSize( int inputLen )
	{
		return cipher().getOutputSize( inputLen );
	}

	public byte[] getIV()
	{
		return null == cipher ? null : cipher.getIV();
	}

	public AlgorithmParameters getParameters()
	{
		return null == cipher ? null : cipher.getParameters();
	}

	public void init( int opmode, Key key, Random random ) throws InvalidKeyException
	{
		Cipher c = create( opmode );
		c.init( opmode, key, secure( random ) );
		// Stored only after c.init returns, so an init that throws leaves the earlier cipher in
		// use.
		cipher = c;
	}

	public void init( int opmode, Key key, AlgorithmParameterSpec params, Random random ) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		Cipher c = create( opmode );
		c.init( opmode, key, params, secure( random ) );
		cipher = c;
	}

	public void init( int opmode, Key key, AlgorithmParameters params, Random random ) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		Cipher c = create( opmode );
		c.init( opmode, key, params, secure( random ) );
		cipher = c;
	}

	public byte[] update( byte[] input, int inputOffset, int inputLen )
	{
		return cipher().update( input, inputOffset, inputLen );
	}

	public int update( byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws ShortBufferException
	{
		return cipher().update( input, inputOffset, inputLen, output, outputOffset );
	}

	public byte[] doFinal( byte[] input, int inputOffset, int inputLen ) throws IllegalBlockSizeException, BadPaddingException
	{
		// A null input ends the operation on only the data that earlier update calls passed in;
		// offset and length are then ignored.
		return null == input ? cipher().doFinal() : cipher().doFinal( input, inputOffset, inputLen );
	}

	public int doFinal( byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return null == input ? cipher().doFinal( output, outputOffset ) : cipher().doFinal( input, inputOffset, inputLen, output, outputOffset );
	}
}
