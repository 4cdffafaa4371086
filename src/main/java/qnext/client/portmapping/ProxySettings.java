/*
 * Holds the proxy and connection settings in one process-wide instance, built when the class
 * loads, which also acts as the JVM's default Authenticator so proxy logins use the stored
 * username and password. Values live in a ConnectionInfo; getProxy builds a java.net.Proxy from
 * them and caches it until the type, active flag, host or port changes. loadSettings fills the
 * instance by running ProxyConfigParser over proxy.xml, and saveSettings writes the same element
 * layout back. Stored passwords are encrypted with a key from getClientKey, built from the masked
 * local address, locale and user name, so that key must come out the same when the file is read
 * again. Several methods, getInstance among them, first check a QnextPermission with the installed
 * SecurityManager.
 */
package qnext.client.portmapping;

import com.zalrelix.comm.ProxyEx;
import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import qnext.client.server.QnextServerCore;

public final class ProxySettings extends Authenticator
{
	public static final int TYPE_HTTP = 0;
	public static final int TYPE_SOCKS = 1;
	
	public static final int MODE_OFF = 0;
	public static final int MODE_ON = 1;
	public static final int MODE_AUTO = 2;
	public static final int MODE_MANUAL = 3;
	
	/**
	 * A password in proxy.xml that starts with this prefix is hex text of encrypted bytes; any
	 * other value is taken as plain text.
	 */
	protected static final String ENCODED_PREFIX = "Encode:";

	private ConnectionInfo settings = new ConnectionInfo();
	
	/**
	 * Cache for getProxy; null means it must be rebuilt.
	 */
	private Proxy proxy = null;
	/**
	 * Stays true unless proxy.xml holds false in its configure element or setConfigured changes
	 * it.
	 */
	private boolean configured = true;
	/**
	 * Set only by loadSettings, to whether proxy.xml was parsed without error.
	 */
	private boolean proxyRequired = false;
	
	/**
	 * Created when the class loads, so its constructor replaces the JVM's default Authenticator at
	 * that moment.
	 */
	private static ProxySettings instance = new ProxySettings();
	
	
	/* Static *****************************************************************/
	
	private ProxySettings()
	{
		Authenticator.setDefault(this);
	}
	
	public static ProxySettings getInstance()
	{
		// A SecurityManager must be installed: with none, sec is null and checkPermission throws
		// NullPointerException; the same holds for every permission check in this class.
		SecurityManager sec = System.getSecurityManager();
		sec.checkPermission(new QnextPermission("getInstance"));
		return instance;
	}
	
	public ConnectionInfo getSettings()
	{
		return settings.copy();
	}
	
	@Override
	public PasswordAuthentication getPasswordAuthentication()
	{
		SecurityManager sec = System.getSecurityManager();
		sec.checkPermission(new QnextPermission("getPasswordAuthentication"));
		// Gives the stored credentials to every request that reaches it;
		// requestPasswordAuthenticationInstance below lets only proxy requests through.
		return new PasswordAuthentication(getUsername(), getPassword().toCharArray());
	}
	
	@Override
	public PasswordAuthentication requestPasswordAuthenticationInstance(String host, InetAddress addr, int port, String protocol, String prompt, String scheme, URL url, RequestorType reqType)
	{
		// As the default Authenticator: the proxy's password goes to a proxy, not to a server
		return reqType == RequestorType.PROXY ? super.requestPasswordAuthenticationInstance(host, addr, port, protocol, prompt, scheme, url, reqType) : null;
	}
	
	
	/* Methods ****************************************************************/
	
	public boolean isProxyRequired()
	{
		return proxyRequired;
	}
	
	public boolean isConfigured()
	{
		return configured;
	}
	
	public void setConfigured(boolean value)
	{
		configured = value;
	}
	
	public void setLocalMask(String value)
	{
		settings.setLocalMask(value);
	}
	
	public String getLocalMask()
	{
		return settings.getLocalMask();
	}
	
	public void setExternalMask(String value)
	{
		settings.setExternalMask(value);
	}
	
	public String getExternalMask()
	{
		return settings.getExternalMask();
	}
	
	public void setType(int value)
	{
		settings.setType(value);
		// Clearing the cache makes the next getProxy build a new Proxy; setActive, setHost and
		// setPort do the same.
		proxy = null;
	}
	
	public int getType()
	{
		return settings.getType();
	}

	public void setActive(boolean value)
	{
		settings.setActive(value);
		proxy = null;
	}
	
	public boolean isActive()
	{
		return settings.isActive();
	}
	
	public void setAuthenticate(boolean value)
	{
		settings.setAuthenticate(value);
	}
	
	public boolean isAuthenticate()
	{
		return settings.isAuthenticate();
	}

	public void setHost(String value)
	{
		settings.setHost(value);
		proxy = null;
	}
	
	public String getHost()
	{
		return settings.getHost();
	}
	
	public void setUsername(String value)
	{
		settings.setUsername(value);
	}
	
	public String getUsername()
	{
		return settings.getUsername();
	}

	public void setPort(int value)
	{
		settings.setPort(value);
		proxy = null;
	}
	
	public int getPort()
	{
		return settings.getPort();
	}

	public void setPassword(String value)
	{
		SecurityManager sec = System.getSecurityManager();
		sec.checkPermission(new QnextPermission("setPassword"));
		settings.setPassword(value);
	}
	
	public String getPassword()
	{
		SecurityManager sec = System.getSecurityManager();
		sec.checkPermission(new QnextPermission("getPassword"));
		return settings.getPassword();
	}
	
	public void setEncodedPassword(String value)
	{
		SecurityManager sec = System.getSecurityManager();
		sec.checkPermission(new QnextPermission("setEncodedPassword"));
		try
		{
			if (value.startsWith(ENCODED_PREFIX))
			{
				// Everything after the prefix is decoded from hex and decrypted with getClientKey,
				// so the result depends on the same address, mask, locale and user name that held
				// when it was saved.
				byte[] data 			= BitStream.decodeHexString(value.substring(ENCODED_PREFIX.length()));
				byte[] decrypted 		= Toolbox.decryptData(data, getClientKey());
				// new String without a charset uses the platform default.
				String decryptedString 	= new String(decrypted);
				
				setPassword(decryptedString);
			}
			else setPassword(value);
		}
		catch (Exception e) { }
	}
	
	public void setNtlmHost(String value)
	{
		settings.setNtlmHost(value);
	}
	
	public String getNtlmHost()
	{
		return settings.getNtlmHost();
	}
	
	public void setNtlmDomain(String value)
	{
		settings.setNtlmDomain(value);
	}
	
	public String getNtlmDomain()
	{
		return settings.getNtlmDomain();
	}
	
	public static Proxy.Type toProxyType(int type)
	{
		// Any value other than TYPE_SOCKS maps to HTTP, e.g. both 0 and 7 give Proxy.Type.HTTP.
		switch (type)
		{
		case TYPE_SOCKS: return Proxy.Type.SOCKS;
		default: return Proxy.Type.HTTP;
		}
	}
	
	public static ProxyEx.Type toProxyExType(int type)
	{
		switch (type)
		{
		case TYPE_SOCKS: return ProxyEx.Type.SOCKS;
		default: return ProxyEx.Type.HTTP;
		}
	}
	
	public Proxy getProxy()
	{
		try
		{
			// A Proxy is built only when none is cached and the proxy is active; setActive clears
			// the cache, so an inactive proxy gives null.
			if (proxy == null && isActive())
			{
				InetSocketAddress sa = new InetSocketAddress(getHost(), getPort());
				proxy = new Proxy(toProxyType(settings.getType()), sa);
			}
			return proxy;
		}
		catch (Throwable t) { return null; }
	}
	
	public int getOutgoing()
	{
		return settings.getOutgoing();
	}
	
	public void setOutgoing(int value)
	{
		settings.setOutgoing(value);
	}
	
	public int getUpnp()
	{
		return settings.getUpnp();
	}
	
	public void setUpnp(int value)
	{
		settings.setUpnp(value);
	}
	
	public int getTcp()
	{
		return settings.getTcp();
	}
	
	public void setTcp(int value)
	{
		settings.setTcp(value);
	}
	
	public int getUdp()
	{
		return settings.getUdp();
	}
	
	public void setUdp(int value)
	{
		settings.setUdp(value);
	}
	
	public boolean isMonitor()
	{
		return settings.isMonitor();
	}
	
	public void setMonitor(boolean value)
	{
		settings.setMonitor(value);
	}
	
	
	/* Persistence ************************************************************/
	
	protected void loadSettings(QnextServerCore server)
	{
		try
		{
			ProxyConfigParser pcp = new ProxyConfigParser();
			// proxyRequired becomes parse's result: true when proxy.xml was read without error,
			// false when parse fails.
			proxyRequired = pcp.parse(QnextServerCore.getAppDataDirectory() + "proxy.xml");
		}
		catch (Throwable t) { }
	}
	
	public void saveSettings(QnextServerCore server, ConnectionInfo copy)
	{
		OutputStreamWriter writer = null;
		// With no copy given, the live settings are written.
		if (copy == null) { copy = settings; }
		// the client key is built from the live mask: give it the mask the next start reads
		settings.setLocalMask(copy.getLocalMask());
		
		try
		{
			// FileOutputStream replaces any existing proxy.xml.
			File f2 = new File(QnextServerCore.getAppDataDirectory() + "proxy.xml");
			writer = new OutputStreamWriter(new FileOutputStream(f2), "utf-8"); //$NON-NLS-1$
			
			server.writeIndented(writer, 0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
			server.writeIndented(writer, 0, ""); //$NON-NLS-1$
			server.writeIndented(writer, 0, "<qnext>"); //$NON-NLS-1$
			server.writeIndented(writer, 1, "<connection>"); //$NON-NLS-1$
			// configure comes from this instance, not from copy, unlike every other value written.
			server.writeIndented(writer, 2, "<configure>" + isConfigured() + "</configure>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<upnp>" + copy.getUpnp() + "</upnp>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<static>"); //$NON-NLS-1$
			server.writeIndented(writer, 3, "<port>"); //$NON-NLS-1$
			server.writeIndented(writer, 4, "<tcp>" + copy.getTcp() + "</tcp>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 4, "<udp>" + copy.getUdp() + "</udp>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 3, "</port>"); //$NON-NLS-1$
			server.writeIndented(writer, 2, "</static>"); //$NON-NLS-1$
			server.writeIndented(writer, 2, "<http>"); //$NON-NLS-1$
			server.writeIndented(writer, 3, "<monitor>" + copy.isMonitor() + "</monitor>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "</http>"); //$NON-NLS-1$
			server.writeIndented(writer, 2, "<outgoing>" + copy.getOutgoing() + "</outgoing>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 1, "</connection>"); //$NON-NLS-1$
			server.writeIndented(writer, 0, ""); //$NON-NLS-1$
			server.writeIndented(writer, 1, "<mask>"); //$NON-NLS-1$
			server.writeIndented(writer, 2, "<local>" + copy.getLocalMask() + "</local>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<external>" + copy.getExternalMask() + "</external>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 1, "</mask>"); //$NON-NLS-1$
			server.writeIndented(writer, 0, ""); //$NON-NLS-1$
			server.writeIndented(writer, 1, "<proxy>"); //$NON-NLS-1$
			server.writeIndented(writer, 2, "<type>" + copy.getType() + "</type>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<active>" + copy.isActive() + "</active>"); //$NON-NLS-1$ //$NON-NLS-2$
			// Free text is XML-encoded; numbers and booleans are written as they print.
			server.writeIndented(writer, 2, "<host>" + Utility.xmlEncode(copy.getHost()) + "</host>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<port>" + copy.getPort() + "</port>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<authenticate>" + copy.isAuthenticate() + "</authenticate>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<username>" + Utility.xmlEncode(copy.getUsername()) + "</username>"); //$NON-NLS-1$ //$NON-NLS-2$
			// getEncodedPassword supplies the stored form; setEncodedPassword reads it back when
			// loading.
			server.writeIndented(writer, 2, "<password>" + copy.getEncodedPassword() + "</password>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "<ntlm>"); //$NON-NLS-1$
			server.writeIndented(writer, 3, "<host>" + Utility.xmlEncode(copy.getNtlmHost()) + "</host>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 3, "<domain>" + Utility.xmlEncode(copy.getNtlmDomain()) + "</domain>"); //$NON-NLS-1$ //$NON-NLS-2$
			server.writeIndented(writer, 2, "</ntlm>"); //$NON-NLS-1$
			server.writeIndented(writer, 1, "</proxy>"); //$NON-NLS-1$
			server.writeIndented(writer, 0, "</qnext>"); //$NON-NLS-1$
			server.writeIndented(writer, 0, ""); //$NON-NLS-1$
		}
		catch (Exception e) { }
		finally
		{
			if (writer != null)
			{
				try { writer.close(); }
				catch (Exception e) { }
			}
		}
	}
	
	public byte[] getClientKey() throws Exception
	{
		SecurityManager sec = System.getSecurityManager();
		sec.checkPermission(new QnextPermission("getClientKey"));
			
		// build key from host address and locale
		String hostAddress = QnextServerCore.networkHosts.localHost().getHostAddress();
		String localMask   = ProxySettings.getInstance().getLocalMask();
		int[] addr = NetworkHosts.ipStringToInts(hostAddress);
		int[] mask = NetworkHosts.ipStringToInts(localMask);
		String baseAddr = ""; //$NON-NLS-1$
		for (int i = 0; i < addr.length; i++)
		{
			baseAddr += Integer.toString(addr[i] & mask[i]);
			if (i < (addr.length - 1)) { baseAddr += "."; } //$NON-NLS-1$
		}
		String ipKey = baseAddr + ":" + Locale.getDefault().toString() + ":";  //$NON-NLS-1$ //$NON-NLS-2$

		// build key from username
		String name = "anon"; //$NON-NLS-1$
		// If user.name is unset, getProperty returns null and the text "null" is appended.
		try { name = System.getProperty("user.name"); } catch (Exception e) { } //$NON-NLS-1$
		ipKey += name;

		// standardize size of key to be 24 bytes by duplicating as many times as is necessary
		String finalKey = ipKey;
		// Doubles until there are at least 24 characters, e.g. 20 characters become 40; the key
		// text is never empty, since it holds two colons.
		while (finalKey.length() < 24) { finalKey += finalKey; }
		
		// truncate extra bytes
		byte[] finalKeyBytes = finalKey.getBytes("utf-8"); //$NON-NLS-1$
		byte[] desCompatibleBytes = new byte[24];
		// UTF-8 gives at least one byte per character, so finalKeyBytes holds at least 24 bytes,
		// and only the first 24 are kept.
		System.arraycopy(finalKeyBytes, 0, desCompatibleBytes, 0, 24);
		
		// return key bytes
		return desCompatibleBytes;
	}
}
