/*
 * Loads classes and resources from a single jar for names under a list of package prefixes, and
 * sends every other name to the parent loader or to the host's shared jar lookup. The constructor
 * reads the manifest once to get the jar version and a comma-separated Package-Include list, which
 * extends the two built-in prefixes. Every later read opens the jar again and closes it. loadClass
 * and findClass both end in loadExternalClass, which defines each prefixed class from the jar
 * bytes once and caches it in loadedClasses. Trust is kept in int flags: serverTrust and
 * serverVersionFlag each keep only their first setting, and hasFullPermission gates manifest
 * attribute reads.
 */
package qnext.client;

import com.zalrelix.utility.QnextPermission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import qnext.client.server.QnextServerCore;

public final class ExternalClassLoader extends ClassLoader
{
	// Class Options
	private static final boolean DEBUG = false;
	
	private static final String SERVICES_PACKAGE = "qnext.external.services.";
	private static final String PEERNODE_PACKAGE = "qnext.peernode.";

	private static final int STATE_UNSET = 0;
	private static final int STATE_SERVER = 1;
	private static final int STATE_CLIENT = 2;

	private String jarPath = null;
	/**
	 * Checked before the jar is read, so a repeated request reuses the first definition instead of
	 * calling defineClass again, which throws LinkageError for a duplicate name.
	 */
	private Hashtable<String, Class> loadedClasses = new Hashtable<String, Class>();
	private String jarVersion;
	/**
	 * Each flag holds STATE_UNSET, STATE_SERVER or STATE_CLIENT; securityLevel starts at
	 * STATE_CLIENT, so hasFullPermission stays false until one of them is set to STATE_SERVER.
	 */
	private int serverTrust = STATE_UNSET;
	private int securityLevel = STATE_CLIENT;
	private int serverVersionFlag = STATE_UNSET;
	private boolean unrestricted = false;
	private QnextServerCore host;
	private ArrayList<String> externalPackages = new ArrayList<String>();
	private Object[] externalPackageArray;

	public ExternalClassLoader(QnextServerCore host, String path) throws Exception
	{
		this.host = host;
		// Backslashes become forward slashes, so "C:\svc\a.jar" is stored as "C:/svc/a.jar"; the
		// constructor opens the original path, later reads open this form.
		this.jarPath = path.replace('\\', '/');
		
		// The built-in prefixes are registered before the jar is opened, so they apply even when
		// the manifest cannot be read.
		addExternalPackage(SERVICES_PACKAGE);
		addExternalPackage(PEERNODE_PACKAGE);
		JarFile jar = null;

		try
		{
			jar = new JarFile(new File(path), false);
	
			if (jar.getManifest() != null)
			{
				Attributes attrs = jar.getManifest().getMainAttributes();
	
				jarVersion = attrs.getValue(PeerConstants.JAR_VERSION);
				
				String packageInclude = attrs.getValue(PeerConstants.JAR_PACKAGE_INCLUDE);
				if (packageInclude != null)
				{
					// Tokens are used verbatim without trimming; "a.b.,c.d." adds "a.b." and
					// "c.d.", while "a.b., c.d." adds " c.d." with its leading space.
					StringTokenizer peerNodePackages = new StringTokenizer(packageInclude, ",");
					while(peerNodePackages.hasMoreTokens()) addExternalPackage(peerNodePackages.nextToken());
				}
			}
		} catch (Exception e)
		{
			// An unreadable jar is only printed: the loader is still built with the built-in
			// prefixes and a null version, which getJarVersion reports as an empty string.
			e.printStackTrace();
		} finally
		{
			try
			{
				if (jar != null) jar.close();
			} catch (IOException e)
			{
			}
		}
	}

	public void addExternalPackage(String packageName)
	{
		externalPackages.add(packageName);
		// Matching is a plain startsWith against each entry, so a prefix without a trailing dot
		// such as "com.foo" also matches "com.foobar.X".
		externalPackageArray = externalPackages.toArray();
	}

	private boolean matchesExternalPackage(String qname)
	{
		for (int i = 0; i < externalPackageArray.length; i++)
		{
			if (qname.startsWith((String)externalPackageArray[i]))
			{
				return true;
			}
		}
		return false;
	}

	public String getJarPath()
	{
		return jarPath;
	}
	
	public String getJarVersion()
	{
		return jarVersion == null ? "" : jarVersion;
	}
	
	public String getManifestAttribute(String qname, boolean isClass, String attributeKey)
	{
		// Without full permission the literal "Unsigned" is returned in place of any attribute
		// value.
		if (!hasFullPermission()) return "Unsigned";
		
		String value = null;
		JarFile jar = null;
		
		try
		{
			jar = new JarFile(new File(jarPath), false);

			// A class name is turned into its entry path, e.g. "a.b.C" becomes "a/b/C.class";
			// other names must already be entry paths.
			String manifestEntryName = isClass ? (qname.replace('.', '/') + ".class") : qname;			
			Manifest manifest = jar.getManifest();
			// getAttributes returns null when the manifest has no section for this entry, and
			// getManifest returns null for a jar without one; the resulting exception is swallowed
			// and null is returned.
			Attributes attrs = manifest.getAttributes(manifestEntryName);	
			value = attrs.getValue(attributeKey);
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				if (jar != null) jar.close();
			} catch (IOException e)
			{
			}
		}
		
		return value;
	}
	
	public long getEntryTime(String qname, boolean isClass)
	{
		// -1 means the entry is missing or the jar could not be read; ZipEntry.getTime also gives
		// -1 when no time is recorded.
		long timestamp = -1;
		JarFile jar = null;
		
		try
		{
			jar = new JarFile(new File(jarPath), false);

			String entryName = isClass ? (qname.replace('.', '/') + ".class") : qname;			
			ZipEntry entry = jar.getEntry(entryName);
			
			if (entry != null) timestamp = entry.getTime();
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				if (jar != null) jar.close();
			} catch (IOException e)
			{
			}				
		}
		
		return timestamp;
	}

	public byte[] readClassBytes(String qname, boolean isClass) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
	{
		// Only class reads are limited to the prefix list; resource reads with isClass false may
		// take any entry path.
		if (isClass && ! matchesExternalPackage(qname)) throw new ClassNotFoundException("External Loader: " + qname);

		JarFile jar = null;

		InputStream jarInstream = null;

		try
		{
			jar = new JarFile(new File(jarPath), false);

			String entryName = isClass ? (qname.replace('.', '/') + ".class") : qname;			
			JarEntry jarEntry = jar.getJarEntry(entryName);

			if (jarEntry == null) throw new ClassNotFoundException("External Loader: " + qname);

			byte[] bytes = new byte[(int) jarEntry.getSize()];
			jarInstream = jar.getInputStream(jarEntry);

			// A single read may return fewer bytes than asked, so reading repeats at the advancing
			// offset until the buffer sized from the entry is full.
			for (int bytesRead = 0; bytesRead != bytes.length; bytesRead += jarInstream.read(bytes, bytesRead, bytes.length - bytesRead));
			jarInstream.close();
			
			return bytes;
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				if (jarInstream != null) jarInstream.close();
				if (jar != null) jar.close();
			} catch (IOException e)
			{
			}
		}

		// Reached only after a failure in the try block, including the missing-entry exception
		// that the empty catch swallowed, so callers see one uniform ClassNotFoundException.
		throw new ClassNotFoundException("External Loader: " + qname);
	}

	@Override
	public Class loadClass( String qname ) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
	{
		// Prefixed names skip parent delegation and come from this jar, so a copy of the same
		// class on the parent's path is not used for them.
		if (! matchesExternalPackage(qname)) return super.loadClass(qname); // reference direct loaded class
		else return findClass(qname);
	}
	
	private void checkLoaderPermission()
	{
	    QnextPermission qp = new QnextPermission("loaderSettings");
		SecurityManager securityManager = System.getSecurityManager();
		// Throws SecurityException unless the installed security manager grants the loaderSettings
		// permission, which guards all three setters below.
		securityManager.checkPermission(qp);
	}

	public void setSecurityLevel(int securityLevel, boolean unrestricted)
	{
		checkLoaderPermission();
		
		this.securityLevel = securityLevel;
		this.unrestricted = unrestricted;
	}
	
	public void markServerVersion(boolean markServer)
	{
		checkLoaderPermission();

		// A server_version property of "false" forces markServer to true; the once-only check
		// comes after it, so only the first call's result is kept.
		if (AppProperties.getProperty("server_version", "true").equals("false")) markServer = true;
		
		if (serverVersionFlag != STATE_UNSET) return;
		
		this.serverVersionFlag = markServer ? STATE_SERVER : STATE_CLIENT;
		
		if (host.hasDebugToken(PeerConstants.SECURITY_DEBUG_TOKEN))
		{
			System.out.println("Service Jar [" + jarPath + "] " + //
				"\n\tServer version: " + (serverVersionFlag == STATE_SERVER) + //
				"\n\tFull Permission: " + hasFullPermission());
		}		
	}

	public void setServerTrust(boolean trust)
	{
		checkLoaderPermission();

		if (serverTrust != STATE_UNSET) return;
		
		serverTrust = trust ? STATE_SERVER : STATE_CLIENT;
	}

	public boolean hasFullPermission()
	{
		// Either flag at STATE_SERVER grants full permission; e.g. setSecurityLevel(1, false)
		// grants it even after setServerTrust(false).
		return (serverTrust == STATE_SERVER) || (securityLevel == STATE_SERVER);
	}

	@Override
	public InputStream getResourceAsStream(String qname)
	{
		try
		{
			// Resources come only from this jar, and any failure is returned as null, which is
			// what ClassLoader callers expect for a missing resource.
			byte[] bytes = this.readClassBytes(qname, false);
			return new ByteArrayInputStream(bytes);
		} catch (Throwable e)
		{
			return null;
		}
	}

	@Override
	public Class findClass(String qname) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
	{
		return loadExternalClass(qname, true);
	}

	private Class loadGlobalClass( String qname, boolean isClass ) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
	{
		// Resource lookups never reach the host; class lookups need the shared class loading
		// permission, and a denial is reported as ClassNotFoundException rather than
		// SecurityException.
		if (! isClass) throw new ClassNotFoundException("External Loader (Local): " + qname);
		
		try
		{
			System.getSecurityManager().checkPermission(new QnextPermission("shared class loading" ));
		} catch (SecurityException e)
		{
			throw new ClassNotFoundException("External Loader (Security): " + qname);
		}

		Class loadedClass = host.loadClassFromJars(qname);
		
		if (loadedClass == null) throw new ClassNotFoundException("External Loader (Global): " + qname);
				
		return loadedClass;
	}

	@Override
	public Package getPackage(String name)
	{
		System.err.println(name);
		return super.getPackage(name);
	}

	public Class loadExternalClass(String qname, boolean isClass) throws ClassNotFoundException, ClassFormatError, NoClassDefFoundError
	{
		if (! matchesExternalPackage(qname)) 
		{
			try
			{
				// Any error from the superclass lookup is discarded, so the host's shared jars are
				// tried next.
				return super.findClass(qname); // reference direct loaded class
			} catch(Throwable t) 
			{
			}
			
			return loadGlobalClass(qname, isClass);
		}
		
		Class loadedClass = loadedClasses.get(qname);
		
		if (loadedClass != null) return loadedClass;
		
		byte[] bytes = null;

		try
		{
			bytes = readClassBytes(qname, true);
		} catch (Exception e)
		{
			// A prefixed class that is absent from this jar is then looked for in the host's
			// shared jars.
			return loadGlobalClass(qname, isClass);
		}

		loadedClass = this.defineClass(qname, bytes, 0, bytes.length);
		
		loadedClasses.put(qname, loadedClass);
		
		return loadedClass;
	}
}
