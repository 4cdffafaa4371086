/*
 * Reads the proxy and connection settings file with a SAX parser and writes each recognised value
 * straight into the ProxySettings singleton. Parser is given TAG_NAMES and this handler.
 * characters matches the current element path against the known paths and calls the matching
 * setter, while element start and end need no work. parse returns true on success and false on any
 * I/O, XML or number error, keeping whatever values were already set.
 */
package qnext.client.portmapping;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

public final class ProxyConfigParser extends SAXHandler
{
	/**
	 * Each constant equals the index of its element name in TAG_NAMES; a new tag needs a constant
	 * and an entry at that same position.
	 */
	private static final int TAG_QNEXT = 0;
	private static final int TAG_PROXY = 1;
	private static final int TAG_HOST = 2;
	private static final int TAG_PORT = 3;
	private static final int TAG_AUTHENTICATE = 4;
	private static final int TAG_USERNAME = 5;
	private static final int TAG_PASSWORD = 6;
	private static final int TAG_TYPE = 7;
	private static final int TAG_ACTIVE = 8;
	private static final int TAG_NTLM = 9;
	private static final int TAG_DOMAIN = 10;
	private static final int TAG_CONNECTION = 11;
	private static final int TAG_UPNP = 12;
	private static final int TAG_STATIC = 13;
	private static final int TAG_TCP = 14;
	private static final int TAG_UDP = 15;
	private static final int TAG_HTTP = 16;
	private static final int TAG_MONITOR = 17;
	private static final int TAG_OUTGOING = 18;
	private static final int TAG_MASK = 19;
	private static final int TAG_LOCAL = 20;
	private static final int TAG_EXTERNAL = 21;
	private static final int TAG_CONFIGURE = 22;
	
	
	private String[] TAG_NAMES = new String[] 
	                                        { 
		"qnext", // 0  //$NON-NLS-1$
		"proxy", // 1  //$NON-NLS-1$
		"host", // 2  //$NON-NLS-1$
		"port", // 3  //$NON-NLS-1$
		"authenticate", // 4  //$NON-NLS-1$
		"username", // 5  //$NON-NLS-1$
		"password", // 6  //$NON-NLS-1$
		"type", // 7  //$NON-NLS-1$
		"active", // 8  //$NON-NLS-1$
		"ntlm", // 9   //$NON-NLS-1$
	    "domain", // 10 //$NON-NLS-1$
		"connection", // 11 //$NON-NLS-1$
		"upnp", // 12  //$NON-NLS-1$
		"static", // 13 //$NON-NLS-1$
		"tcp", // 14  //$NON-NLS-1$
		"udp", // 15  //$NON-NLS-1$
		"http", // 16 //$NON-NLS-1$
		"monitor", // 17 //$NON-NLS-1$
		"outgoing", // 18 //$NON-NLS-1$
		"mask", // 19 //$NON-NLS-1$
		"local", // 20 //$NON-NLS-1$
		"external", // 21 //$NON-NLS-1$
		"configure", // 22 //$NON-NLS-1$
                                        };
	
	
	/* Initialization *********************************************************/
	
	public boolean parse(String filePath)
	{
		try
		{
			Parser localParser = new Parser(this, TAG_NAMES);
			localParser.parse(filePath);
		}
		catch (IOException e) { return false; }
		catch (SAXException e) { return false; }
		catch (NumberFormatException e) { return false; }
		return true;
	}

	
	/* Parse Components *******************************************************/
	
	@Override
	public void startElement(int elementID) throws SAXException { }
	
	@Override
	public void endElement(int elementID) throws SAXException { }
	
	@Override
	public void characters(String characters) throws SAXException
	{
		// Host and port occur at several depths (proxy/host, proxy/ntlm/host, proxy/port,
		// connection/static/port/tcp), so each branch names the whole path from qnext down, and
		// the first branch that matches is the only one applied.
		if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_ACTIVE })) 
		{
			ProxySettings.getInstance().setActive(parseBoolean(characters));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_HOST })) 
		{
			// Text values are stored as read; numbers and masks below are trimmed first, since
			// Integer.parseInt rejects surrounding whitespace.
			ProxySettings.getInstance().setHost(characters);
		}
		else if (tokenPath( new int[] { TAG_QNEXT, TAG_PROXY, TAG_TYPE })) 
		{
			// 0 is TYPE_HTTP and 1 is TYPE_SOCKS in ProxySettings; other numbers are stored
			// unchanged.
			ProxySettings.getInstance().setType(Integer.parseInt(characters.trim()));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_PORT }))
		{
			ProxySettings.getInstance().setPort(Integer.parseInt(characters.trim()));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_AUTHENTICATE }))
		{
			ProxySettings.getInstance().setAuthenticate(parseBoolean(characters));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_USERNAME }))
		{
			ProxySettings.getInstance().setUsername(characters);
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_PASSWORD }))
		{
			// setEncodedPassword decrypts text that starts with the Encode: prefix and takes
			// anything else as plain text.
			ProxySettings.getInstance().setEncodedPassword(characters);
		}
		else if (tokenPath( new int[] { TAG_QNEXT, TAG_PROXY, TAG_NTLM, TAG_HOST }))
		{
			ProxySettings.getInstance().setNtlmHost(characters);
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_PROXY, TAG_NTLM, TAG_DOMAIN }))
		{
			ProxySettings.getInstance().setNtlmDomain(characters);
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_CONNECTION, TAG_CONFIGURE }))
		{
			// The configure element holds the flag that isConfigured returns.
			ProxySettings.getInstance().setConfigured(parseBoolean(characters));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_CONNECTION, TAG_UPNP }))
		{
			ProxySettings.getInstance().setUpnp(Integer.parseInt(characters.trim()));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_CONNECTION, TAG_STATIC, TAG_PORT, TAG_TCP }))
		{
			ProxySettings.getInstance().setTcp(Integer.parseInt(characters.trim()));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_CONNECTION, TAG_STATIC, TAG_PORT, TAG_UDP }))
		{
			ProxySettings.getInstance().setUdp(Integer.parseInt(characters.trim()));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_CONNECTION, TAG_HTTP, TAG_MONITOR }))
		{
			ProxySettings.getInstance().setMonitor(parseBoolean(characters));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_CONNECTION, TAG_OUTGOING }))
		{
			ProxySettings.getInstance().setOutgoing(Integer.parseInt(characters.trim()));
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_MASK, TAG_LOCAL }))
		{
			ProxySettings.getInstance().setLocalMask(characters.trim());
		}
		else if (tokenPath(new int[] { TAG_QNEXT, TAG_MASK, TAG_EXTERNAL }))
		{
			ProxySettings.getInstance().setExternalMask(characters.trim());
		}
	}
}
