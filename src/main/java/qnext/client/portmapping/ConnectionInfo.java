/*
 * Holds the proxy and port mapping settings as a mutable object that starts with usable defaults.
 * copy() gives an independent instance, so edits to the copy leave the original alone until the
 * copy is saved. getEncodedPassword() turns the plain password into its stored form using the
 * client key from the ProxySettings singleton.
 */
package qnext.client.portmapping;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

/**
 * The connection settings kept in proxy.xml: the port mapping mode and ports, the HTTP monitor
 * ports, the outgoing level, the subnet masks and the HTTP/SOCKS proxy with its login. The
 * connection wizard fills a copy and ProxySettings saves it.
 */
public final class ConnectionInfo
{
	/**
	 * Both masks default to the 24-bit mask, which puts addresses that differ only in their last
	 * byte on the same subnet.
	 */
	private String localMask = "255.255.255.0";
	private String externalMask = "255.255.255.0";
	/**
	 * The proxy defaults to the HTTP type, inactive, with no login, port 8080 and empty host and
	 * login strings, so a fresh object never returns null.
	 */
	private int type = ProxySettings.TYPE_HTTP;
	private boolean active = false;
	private boolean authenticate = false;
	private String host = "";
	private int port = 8080;
	private String username = "";
	private String password = "";
	private String ntlmHost = "";
	private String ntlmDomain = "";
	private int outgoing = 0;
	private int upnp = 0;
	/**
	 * The TCP port defaults to the first port of UpnpManager's range and the UDP port to two above
	 * it, so if the range started at N, TCP would be N and UDP N+2.
	 */
	private int tcp = UpnpManager.PORT_RANGE_START;
	private int udp = UpnpManager.PORT_RANGE_START + 2;
	private boolean monitor = false;

	/**
	 * Copies every field one by one, so any field added to the class must be added here too, or
	 * the copy silently gets its default. Strings are immutable, so sharing them is enough.
	 */
	public ConnectionInfo copy()
	{
		ConnectionInfo c = new ConnectionInfo();
		c.localMask = localMask;
		c.externalMask = externalMask;
		c.type = type;
		c.active = active;
		c.authenticate = authenticate;
		c.host = host;
		c.port = port;
		c.username = username;
		c.password = password;
		c.ntlmHost = ntlmHost;
		c.ntlmDomain = ntlmDomain;
		c.outgoing = outgoing;
		c.upnp = upnp;
		c.tcp = tcp;
		c.udp = udp;
		c.monitor = monitor;
		return c;
	}

	/**
	 * The password as proxy.xml stores it: the prefix, then the hex of the password encrypted with
	 * this machine's client key (ProxySettings.setEncodedPassword reverses it).
	 */
	public String getEncodedPassword()
	{
		try
		{
			// The password bytes come from the platform default charset. They are encrypted with
			// the client key, and the result is hex-encoded after the prefix.
			byte[] encrypted = Toolbox.encryptData(password.getBytes(), ProxySettings.getInstance().getClientKey());
			return ProxySettings.ENCODED_PREFIX + BitStream.encodeHexString(encrypted);
		}
		catch (Exception e)
		{
			// Any exception, including one thrown while getting the client key, gives the empty
			// string instead of reaching the caller.
			return "";
		}
	}

	/**
	 * The setters store their value as given, with no checks on range, format or null.
	 */
	public String getLocalMask() { return localMask; }
	public void setLocalMask(String value) { localMask = value; }
	public String getExternalMask() { return externalMask; }
	public void setExternalMask(String value) { externalMask = value; }
	public int getType() { return type; }
	public void setType(int value) { type = value; }
	public boolean isActive() { return active; }
	public void setActive(boolean value) { active = value; }
	public boolean isAuthenticate() { return authenticate; }
	public void setAuthenticate(boolean value) { authenticate = value; }
	public String getHost() { return host; }
	public void setHost(String value) { host = value; }
	public int getPort() { return port; }
	public void setPort(int value) { port = value; }
	public String getUsername() { return username; }
	public void setUsername(String value) { username = value; }
	public String getPassword() { return password; }
	public void setPassword(String value) { password = value; }
	public String getNtlmHost() { return ntlmHost; }
	public void setNtlmHost(String value) { ntlmHost = value; }
	public String getNtlmDomain() { return ntlmDomain; }
	public void setNtlmDomain(String value) { ntlmDomain = value; }
	public int getOutgoing() { return outgoing; }
	public void setOutgoing(int value) { outgoing = value; }
	public int getUpnp() { return upnp; }
	public void setUpnp(int value) { upnp = value; }
	public int getTcp() { return tcp; }
	public void setTcp(int value) { tcp = value; }
	public int getUdp() { return udp; }
	public void setUdp(int value) { udp = value; }
	public boolean isMonitor() { return monitor; }
	public void setMonitor(boolean value) { monitor = value; }
}
