/*
 * Keeps certificate texts as hex ciphertext under a fixed 24-byte key; the constructor decrypts
 * each one and turns those that decrypt into public keys, which getPublicKeys returns for jar
 * signature checks. readEncodeControl decrypts the "Encode-Control" manifest attribute with a
 * second key, built by deriveKeyFromJar from CRC32 values of three other main-manifest attributes.
 * The remaining private methods encrypt sample text with one of these keys, print the result to
 * standard error and end the process with System.exit(0).
 */
package qnext.client;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.EmbeddedKey;
import com.zalrelix.utility.Toolbox;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

/**
 * This class holds the trusted certificates, encrypted with the built-in key.
 * The decoded certificates provide the public keys used to verify jar files.
 */
public final class CertificateKeys
{
	private static final boolean		debugEnabled	= false;
	private static final boolean		dumpEnabled		= false;
	private static final boolean		traceEnabled	= false;

	/**
	 * Plain text that printEncodedJar encrypts; it starts empty and no shown code assigns it.
	 */
	private String						payload				= "";
	/**
	 * Each element starts as hex ciphertext, and the constructor overwrites it with the decrypted
	 * UTF-8 text, or null when decryption gives null; the array is static, so this rewrite is seen
	 * by every instance.
	 */
	private static final String[]		ENCODED_CERTS =
	{
			"8894bacf1ac46123b28c6ba453307b929d2f58ffb61eb46da603e8f08ed52ab7d4a5ac55571f2ff01b8dc61fd73e88633da2e23913e5a84c0ea56b8de9d05f0b5e9615fce186b7988e5d4a6849a6f03af13152e92f7329e949561dcbfd32a4f1a2a6a99de541712d7a1fd1db5a2605ef3d5a39f619029e1c7a015003b968e19cdb5c4c6deb17f1aea1244319a79fbedab0774413b72aaa6cac13b38734c24e71ffdacd545489ab328841f53ac0c7315d7aa8805f6659552b558201c3b6e140f7e3ef8fdbcd7345bc34d2a20d88576f1cf00a90e6c5ef2885a843a1329db6fb015509300862a84518c3f577236241ddafe8e108fe4e291e80973cc9aa0ddcdd802b8d9c6979a4e045e67d7858f7c6f039646bd5197860e63051c449f41a6e8ea02f7d562ab3727ff371a6e454800ee5b80c2efd844d127408a4f0abd61f46b96b1a23f3a9494fbd5c97fdc5890e9bc1699d21a32a082ccffa4b58589b6241e5a2307b9876859a556a244ddcc6a5a7477bb4518e1930025d214594800ac51e0e7dca6de6eda7b7b8d84cef18b460c9ea354f6345ce1958aa387a58c0f87f0eee92de36777c2e0db46df615b6f7f5bf91228aa23c1b32868888d328650244628ddb5f05eb9d9a9444f0ef6fc4f07208daca69edabbe46a4a8a1a9c138c70472dec13740b1b4d0f2c1bb597140b957c6b04081fc66883f18ffe815906b229a7b81ac8167932981b7478c9bdcb3ef79a3780e177c284384a08e965052ceb842e0cc46c664fc2afa3fb319c250aa82b94b8ccd311cc7a4a91e41a5b81e4ada7f3dedf9eee8a3d207865ef0df68797a9f3c78a875b9fa449f538c4ded5faaa4b555e3a71c1752e00e334ac1ee4bc05cf3ac47fd66b45755fd7ad733c15d8878e6c0bc789d954f0e4f3a094f9794fdc4dc10e209c16f75d784bf3242cef1562e4b3022bc0a8700e64886b10c5148934e76942408a99145a992a2bac78e3c56bfb9338ef238f3a940674ec44dd7f3f5ac34b2ab1f65f6793c7155307491d6450d89f09c41f6bc4f6c80bf484fd6a1594785668aae7b1d893d5617f9eb2016ff0e46f22ffbff4a9068dea5c72a87d73c51a785edbb6a686689f545a670619ef085443344a196872565e64891fbeb7609bf9af158fd02e655922313a3048636fc99b2d2c79739f175c40cbb101a6c01903f2fef642b55a0fac0057af8621d34bc331e6fdeaeb93b90ef6592ff27b7e7ee08ad214e99f57e04a3a44adb77e9d603beab974438a49440509681406684f6cd38448c79a7e5594b81fdc30fadcb23e6dad4d8392c"
	};

	/**
	 * Holds only the keys of certificates that decrypted, so it can be shorter than ENCODED_CERTS,
	 * or empty when none did.
	 */
	private PublicKey[]					publicKeys = null;


	/**
	 * Works in two passes: first every entry is replaced by its plain text, then keys are built
	 * from the non-null entries; an exception from decryption or key parsing escapes and aborts
	 * construction.
	 */
	protected CertificateKeys() throws Exception
	{
		for (int index = 0; index < ENCODED_CERTS.length; index++)
		{
			ENCODED_CERTS[index] = decodeCertificate(ENCODED_CERTS[index]);
		}

		ArrayList<PublicKey> trusted = new ArrayList<PublicKey>();

		for (int index = 0; index < ENCODED_CERTS.length; index++)
		{
			// A certificate the built-in key does not open is not trusted: jars it signed fail
			// verification as an unknown signer's do.
			if (ENCODED_CERTS[index] != null)
			{
				trusted.add(new EmbeddedKey(ENCODED_CERTS[index]).getKey());
			}
		}

		publicKeys = trusted.toArray(new PublicKey[trusted.size()]);
	}


	protected void logHook( String text )
	{
	}


	/**
	 * Returns the internal array itself rather than a copy, so a caller that writes into it
	 * changes what later callers receive.
	 */
	protected PublicKey[] getPublicKeys()
	{
		return publicKeys;
	}


	/**
	 * Hex-decodes the text, decrypts it with the master key and reads the bytes as UTF-8; a null
	 * result from decryptData gives null, which the constructor treats as an untrusted
	 * certificate.
	 */
	private String decodeCertificate( String raw ) throws Exception
	{
		byte[] key = getMasterKey();

		byte[] data = BitStream.decodeHexString(raw);

		byte[] plain = Toolbox.decryptData(data, key);

		return plain == null ? null : new String(plain, "utf-8");
	}


	/**
	 * Round-trip check of the master key: prints a fixed sample, its hex ciphertext and that
	 * ciphertext decrypted again through decodeCertificate; the JVM exits afterwards even when an
	 * exception was printed.
	 */
	private void runEncryptTest()
	{
		try
		{
			byte[] key = getMasterKey();

			String plainText = "xxx";

			System.err.println("Active encode string: " + plainText);

			String cryptData = BitStream.encodeHexString(Toolbox.encryptData(plainText.getBytes("utf-8"), key));

			System.err.println("Encrypted encode string: " + cryptData);
			System.err.println("Verified encode string: " + decodeCertificate(cryptData));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}


	/**
	 * Encrypts payload with the key derived from the jar's manifest, then prints what
	 * readEncodeControl decodes from the jar's stored Encode-Control attribute, not from the value
	 * just printed; the process then exits.
	 */
	private void printEncodedJar( String fileName )
	{
		try
		{
			byte[] key = deriveKeyFromJar(fileName);

			String plainText = payload;

			System.err.println("Active encode string: " + plainText);

			String cryptData = BitStream.encodeHexString(Toolbox.encryptData(plainText.getBytes("utf-8"), key));

			System.err.println("Encrypted encode string: " + cryptData);
			System.err.println("Verified encode string: " + readEncodeControl(fileName));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}



	/**
	 * Re-encrypts each entry and prints the hex as Java string literals that can be pasted back
	 * into ENCODED_CERTS; it needs plain-text entries, and a null entry throws at getBytes, which
	 * is caught, printed, and followed by exit.
	 */
	private void printCertificateTable()
	{
		try
		{
			byte[] key = getMasterKey();

			for (int index = 0; index < ENCODED_CERTS.length; index++)
			{
				System.err.println("\n\nEncoding certificate\n" + index);
				System.err.println(ENCODED_CERTS[index]);
				System.err.println("\n\n");

				String encodedResult = BitStream.encodeHexString(Toolbox.encryptData(ENCODED_CERTS[index].getBytes("utf-8"), key));

				System.err.println("Encoded results\n");

				int position;
				// Splits the hex into 60-character chunks, ending every chunk but the last with "
				// +" and the last with ","; for example, 130 characters print as 0–60 and 60–120
				// with " +", then 120–130 with ",".
				for (position = 0; position < encodedResult.length(); position += 60)
				{
					int end = Math.min(encodedResult.length(), position + 60);

					System.err.print("\t\t\t\"" + encodedResult.substring(position, end) + "\"");

					if (end < encodedResult.length())
					{
						System.err.println(" +");
					}
					else
					{
						System.err.println(",");
					}
				}

				System.err.println("\n\n");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}


	//	The first 24 bytes of the text form the key
	private byte[] getMasterKey()
	{
		try
		{
			// If the text encodes to fewer than 24 bytes, arraycopy throws, and the catch returns
			// null instead of a key.
			byte[] tmp = "ENCODING_KEY_PLACEHOLDER".getBytes("utf-8");
			byte[] key = new byte[24];
			System.arraycopy(tmp, 0, key, 0, key.length);
			return key;
		}
		catch (Exception e)
		{
			return null;
		}
	}


	/**
	 * Returns null when there is no manifest, no main attributes or no Encode-Control attribute,
	 * and also on any exception; a null from decryptData makes the String constructor throw, and
	 * that case ends in null too.
	 */
	public String readEncodeControl( String fileName )
	{
		// Opening with verify set to false reads the manifest without checking signatures;
		// try-with-resources closes the jar on every path.
		try (JarFile jarFile = new JarFile(fileName, false))
		{

			Manifest manifest = jarFile.getManifest();

			if (manifest == null)
				return null;

			Attributes attributes = manifest.getMainAttributes();

			if (attributes == null)
				return null;

			String attributeEncode = attributes.getValue("Encode-Control");

			if (attributeEncode == null)
				return null;

			// deriveKeyFromJar opens the same file a second time; when it returns null, the
			// failure ends up in the catch below.
			byte[] key = deriveKeyFromJar(fileName);
			byte[] data = BitStream.decodeHexString(attributeEncode);

			return new String(Toolbox.decryptData(data, key), "utf-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}


	/**
	 * Returns the CRC32 of the attribute value as produced by BitStream.longToBytes, or null when
	 * the attribute is absent; getBytes() uses the platform default charset, so non-ASCII values
	 * can give different CRCs on different systems.
	 */
	private byte[] crcAttribute( Attributes attributes, String key )
	{
		String value = attributes.getValue(key);

		if (value == null)
			return null;

		CRC32 crc = new CRC32();
		crc.update(value.getBytes());

		return BitStream.longToBytes(crc.getValue());
	}


	//	The key is built from the CRCs of three manifest attributes
	private byte[] deriveKeyFromJar( String fileName )
	{
		try (JarFile jarFile = new JarFile(fileName, false))
		{

			Manifest manifest = jarFile.getManifest();

			if (manifest == null)
				return null;

			Attributes attributes = manifest.getMainAttributes();

			if (attributes == null)
				return null;

			byte[] attributeJarVersion = crcAttribute(attributes, "Jar-Version");
			byte[] attributeUpdateMod = crcAttribute(attributes, "Update-Modified");
			byte[] attributeMainClass = crcAttribute(attributes, "Main-Class");

			if (attributeJarVersion == null || attributeUpdateMod == null || attributeMainClass == null)
				return null;

			// Layout: bytes 0–7 come from Jar-Version, 8–15 from Update-Modified and 16–23 from
			// Main-Class; each copy takes 8 bytes, so a shorter CRC array makes arraycopy throw
			// and the method return null.
			byte[] key = new byte[24];
			System.arraycopy(attributeJarVersion, 0, key, 0, 8);
			System.arraycopy(attributeUpdateMod, 0, key, 8, 8);
			System.arraycopy(attributeMainClass, 0, key, 16, 8);

			return key;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
