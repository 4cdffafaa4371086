/*
 * Checks that every non-META-INF, non-empty entry of a jar carries a certificate that verifies
 * against one of the supplied public keys, optionally loading all of its classes afterwards.
 * Server trust on the given class loader is set true only after every entry passes, and reset to
 * false on all exits, so it is true only while classes preload. The other methods turn the code
 * source of a class into an install directory path and append jar names to it.
 */
package qnext.client;

import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.url.QNURL;

public final class JarLoader
{
	private static final String	JAR_URL_PREFIX	= "jar:file:/";


	//	Reads every entry of the jar, checks the signatures against the known keys
	//	and, for a full jar, preloads all of its classes
	public static void verifyAndPreloadJar( String path, PublicKey[] publicKeys, ExternalClassLoader classLoader,
			boolean isFullJar, boolean doJarSignatureVerification, boolean skipVerification) throws Exception
	{
		//	When set, the verification is bypassed and only the trust of the class loader is reset
		if (skipVerification)
		{
			// With skipVerification set, nothing is read: the loader's trust is reset and the
			// method returns without checking or preloading.
			if (classLoader != null)
			{
				classLoader.setServerTrust(false);
			}
			return;
		}

		// Becomes true only after the loop passes every entry; the finally block uses it to decide
		// whether to preload.
		boolean verify = false;

		try
		{
			int publicKeyIndex = -1;
			ArrayList classList = new ArrayList();

			if (path == null)
				throw new Exception("Application requires a digitally signed jar to execute");

			// When the second argument is true, JarFile checks each entry against the signature
			// files as it is read, and the signers of an entry are only available once it has been
			// read in full.
			JarFile jarFile = new JarFile(new File(path), doJarSignatureVerification);

			InputStream is = null;

			try
			{
				for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();)
				{
					JarEntry jarEntry = (JarEntry) entries.nextElement();

					// Entries under META-INF are skipped in any letter case, since they hold the
					// manifest and signature files themselves.
					if (jarEntry.getName().toUpperCase().startsWith("META-INF"))
					{
						continue;
					}

					if (jarEntry.getSize() == 0)
					{
						continue;
					}

					int entrySize = (int) jarEntry.getSize();

					// A full jar gets a buffer of exactly the entry's size so all bytes stay in
					// place; otherwise one 8 KB buffer is overwritten on each read, because the
					// bytes only need to be consumed for JarEntry.getCertificates to return the
					// signers.
					byte[] data = isFullJar ? new byte[entrySize] : new byte[8192];

					is = jarFile.getInputStream(jarEntry);

					int totalBytesRead = 0;

					// Keeps reading until the summed read counts reach the entry size from the jar
					// directory.
					while (totalBytesRead != entrySize)
					{
						if (isFullJar)
						{
							totalBytesRead += is.read(data, totalBytesRead, data.length - totalBytesRead);
						}
						else
						{
							totalBytesRead += is.read(data, 0, data.length);
						}
					}

					if (doJarSignatureVerification)
					{
						Certificate[] certificates = jarEntry.getCertificates();

						if (certificates == null)
							throw new Exception("Jar entry does not contain a valid signature: " + jarEntry.getName());

						boolean verified = false;

						// The first signed entry picks the key by trying each one in order; later
						// entries are checked only against that key. For example, if entry one
						// verifies with key 1, an entry signed only by key 0 then fails.
						if (publicKeyIndex < 0)
						{
							for (int index = 0; index < publicKeys.length; index++)
							{
								try
								{
									certificates[0].verify(publicKeys[index]);

									verified = true;

									publicKeyIndex = index;

									break;
								}
								catch (Exception e)
								{
									// continue and try next key
								}
							}
						}
						else   // we found the key, just verify with it and don't try the others
						{
							try
							{
								certificates[0].verify(publicKeys[publicKeyIndex]);

								verified = true;
							}
							catch (Exception e)
							{
								// there was a problem - fall through to the exception case and throw
							}
						}

						if (!verified)
							throw new Exception("Jar entry does not contain a known signature: " + jarEntry.getName());
					}

					// The stream is closed and cleared before the next entry, so the finally block
					// only closes a stream left open by an exception.
					is.close();

					is = null;

					String className = jarEntry.getName();
					if (className.endsWith(".class"))
					{
						// Turns the entry path into a binary class name; for example,
						// "a/b/C.class" becomes "a.b.C".
						className = className.replace('/', '.');
						className = className.substring(0, className.length() - 6);
						classList.add(className);
					}
				}

				if (classLoader != null)
				{
					classLoader.setServerTrust(true);
				}

				verify = true;
			}
			finally
			{
				try
				{
					if (jarFile != null)
					{
						jarFile.close();
					}
			
					if (is != null)
					{
						is.close();
					}
				}
				catch (IOException e)
				{
					//	Purposeful
				}

				// Preloading runs in the finally block after the jar is closed, only when
				// verification completed, using the system loader if none was given; a class that
				// fails to load is skipped without stopping the rest.
				if (isFullJar && verify)
				{
					ClassLoader loader = classLoader;
	
					if (loader == null)
					{
						loader = ClassLoader.getSystemClassLoader();
					}
	
					for (int index = 0; index < classList.size(); index++)
					{
						try
						{
							loader.loadClass((String) classList.get(index));
						}
						catch (Throwable e)
						{
							//	Purposeful
						}
					}
				}
			}
		}
		finally
		{
			// Resets trust on every exit, including after preloading, an exception or a failed
			// signature.
			if (classLoader != null)
			{
				classLoader.setServerTrust(false);
			}
		}
	}


	/**
	 * Throws IllegalStateException when the class has no code source or its location is not a
	 * valid URI.
	 */
	private static File getClassLocation(Class classObject)
	{
		CodeSource codeSource = classObject.getProtectionDomain().getCodeSource();

		if (null == codeSource)
		{
			throw new IllegalStateException("Cannot find code source for " + classObject);
		}

		URL location = codeSource.getLocation();

		try
		{
			return new File(location.toURI());
		}
		catch (URISyntaxException ex)
		{
			throw new IllegalStateException("Cannot convert URL to File " + location, ex);
		}
	}


	/**
	 * Return the directory of the jar file holding the given class, or the working directory
	 * when the class is not loaded from a jar.
	 */
	public static String getInstallDirectory( Class classObject ) throws Exception
	{
		File classLocation = getClassLocation(classObject);
		String baseFolder;

		// A class loaded from a jar resolves to the jar's folder; one loaded from a class
		// directory resolves to the working directory instead.
		if (classLocation.getAbsolutePath().endsWith(".jar"))
		{
			baseFolder = classLocation.getParentFile().getAbsolutePath(); 
		}
		else
		{
			baseFolder = System.getProperty("user.dir");
		}

		// Normalises to forward slashes with a trailing slash, decodes escapes with
		// QNURL.paramDecode and, on Windows, drops a leading slash; for example, C:\app becomes
		// "C:/app/".
		baseFolder = baseFolder.replace('\\', '/');

		if (!baseFolder.endsWith("/"))
		{
			baseFolder += "/";
		}

		baseFolder = QNURL.paramDecode(baseFolder);

		if (Toolbox.getOS() == Toolbox.WINDOWS)
		{
			if (baseFolder.startsWith("/"))
			{
				baseFolder = baseFolder.substring(1);
			}
		}

		return baseFolder;
	}


	public static String getBaseJarPath( Class classObject, String jarFileName ) throws Exception
	{
		// The install directory already ends with "/", so the file name is appended directly.
		String path = getInstallDirectory(classObject);

		path += jarFileName;

		DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Base jar: " + path);

		return path;
	}
}
