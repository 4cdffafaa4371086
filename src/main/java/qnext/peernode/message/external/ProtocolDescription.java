package qnext.peernode.message.external;

/**
 * The settings of one external IM account: protocol, login, connection options and last state.
 * ExternalClient writes them with the ConfigParams token names and ConfigurationParser reads them
 * back.
 */
public class ProtocolDescription
{
	public int protocol = 0;
	public int subtype = 0;
	public String username = "";
	public String password = "";
	public boolean autoConnect = false;
	public boolean reconnect = true;
	public int lastState = 0;
	public String lastStateMessage = "";
	public String avatarChecksum = "";

	// Jabber connection settings
	public String server = "";
	public int port = 5222;
	public boolean useSecure = false;
	public boolean requireSecure = false;
	public boolean useXMPP = true;
	public String resource = "";

	public ProtocolDescription copy()
	{
		ProtocolDescription d = new ProtocolDescription();
		d.protocol = protocol;
		d.subtype = subtype;
		d.username = username;
		d.password = password;
		d.autoConnect = autoConnect;
		d.reconnect = reconnect;
		d.lastState = lastState;
		d.lastStateMessage = lastStateMessage;
		d.avatarChecksum = avatarChecksum;
		d.server = server;
		d.port = port;
		d.useSecure = useSecure;
		d.requireSecure = requireSecure;
		d.useXMPP = useXMPP;
		d.resource = resource;
		return d;
	}

	/**
	 * An account needs a protocol, a user name and a password.
	 */
	public boolean isComplete()
	{
		return protocol != 0 && username != null && username.length() > 0 && password != null && password.length() > 0;
	}
}
