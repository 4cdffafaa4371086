/*
 * Adapts the shared external-client base to a Jabber account. It adds Jabber connection fields to
 * the saved configuration, trims the resource suffix from sender IDs, and turns connection and
 * presence status into skin strings, icons and a state menu. Each display method checks the
 * connect handler for a pending connection first, then whether the client is online, and only then
 * switches on the client's presence status. Icons are looked up by skin key on first use and kept
 * in static fields, so all Jabber instances share one cache. setGlobalState maps a small set of
 * global state codes onto Jabber presence states.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.sax.Utility;
import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

import qnext.peernode.message.ConfigParams;

public final class ExternalClientJabber extends ExternalClient
	{
	public static final String SERVER = "jabber.org";
	public static final int PORT = 5222;
	public static final boolean USE_SECURE = false;
	public static final boolean REQUIRE_SECURE = false;
	public static final boolean USE_XMPP = true;

	/**
	 * Passes every argument straight to the base constructor and sets up no Jabber-specific state
	 * of its own.
	 */
	protected ExternalClientJabber(ExternalClientManager parent, ProtocolDescription description, boolean encoded)
		{
		super(parent,description,encoded);
		}

	/**
	 * Appends six XML elements built from the description, in a fixed order, each wrapped in a
	 * start and end tag named by ConfigParams.tokenNames at the given index. Only server and
	 * resource go through Utility.xmlEncode. The port and the three flag fields are joined as
	 * their plain string form, so a port of 5222 is written as the text 5222.
	 */
	protected static void writeJabberConfiguration(StringBuffer buffer, ProtocolDescription description)
		{
		buffer.append("<"+ConfigParams.tokenNames[18]+">"+
			Utility.xmlEncode(description.server)+
			"</"+ConfigParams.tokenNames[18]+">");
		buffer.append("<"+ConfigParams.tokenNames[19]+">"+
			description.port+
			"</"+ConfigParams.tokenNames[19]+">");
		buffer.append("<"+ConfigParams.tokenNames[21]+">"+
			description.useSecure+
			"</"+ConfigParams.tokenNames[21]+">");
		buffer.append("<"+ConfigParams.tokenNames[22]+">"+
			description.requireSecure+
			"</"+ConfigParams.tokenNames[22]+">");
		buffer.append("<"+ConfigParams.tokenNames[20]+">"+
			description.useXMPP+
			"</"+ConfigParams.tokenNames[20]+">");
		buffer.append("<"+ConfigParams.tokenNames[24]+">"+
			Utility.xmlEncode(description.resource)+
			"</"+ConfigParams.tokenNames[24]+">");
		}

	/**
	 * The base fields are written first and the Jabber elements after them, so the Jabber block
	 * always follows the shared configuration in the buffer. Swapping the two calls would change
	 * the element order of the saved output.
	 */
	protected void writeBaseConfiguration(StringBuffer buffer)
		{
		super.writeBaseConfiguration(buffer);
		writeJabberConfiguration(buffer,getDescription());
		}

	// Strips the resource part ("/...") from a Jabber ID
	protected String getSender(String base)
		{
		// Cuts at the first slash, so alice@host/home/x gives alice@host. With no slash the input
		// comes back unchanged, a leading slash yields an empty string, and a null base throws
		// NullPointerException.
		int index = base.indexOf((int)'/');
		if(index >= 0)
			return base.substring(0,index);
		else
			return base;
		}

	/**
	 * Account-level icons shared by all instances and filled lazily. If Skin.findImage returns
	 * null the field stays null, so the lookup is retried on the next call.
	 */
	private static ImageIcon online = null;
	private static ImageIcon offline = null;
	private static ImageIcon connecting = null;
	private static ImageIcon away = null;
	private static ImageIcon invisible = null;
	private static ImageIcon busy = null;

	/**
	 * Maps 0 to the online icon and 2 to the connecting icon; 1 and any other value, negative ones
	 * included, give the offline icon.
	 */
	protected static ImageIcon getServerIcon(int isOnline)
		{
		switch(isOnline)
			{
			case 0:
				if(online == null)
					online = Skin.findImage("Protocol.Jabber.Account.Online");
				return online;
			case 2:
				if(connecting == null)
					connecting = Skin.findImage("Protocol.Jabber.Account.Connecting");
				return connecting;
			case 1:
			default:
				if(offline == null)
					offline = Skin.findImage("Protocol.Jabber.Account.Offline");
				return offline;
			}
		}

	public int getProtocol()
		{
		return JABBER;
		}

	public static String getClientProtocolName()
		{
		return "Jabber";
		}

	/**
	 * The connect handler is checked before the online flag, so a client whose handler reports
	 * CONNECTING always shows the connecting string, whatever its online flag says.
	 */
	protected String getServerStateString()
		{
		if(getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
		else if(!client.isOnline())
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

		// Idle gets its own string here, while getServerStateIcon shows idle with the away image;
		// any status not listed falls back to the online string.
		switch(client.getStatus())
			{
			case STATE_AWAY:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
			case STATE_IDLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");
			case STATE_DND:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy");
			case STATE_INVISIBLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
			case STATE_OFFLINE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
			default:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
			}
		}

	/**
	 * Offline uses the shared protocol.state.Offline key, not a Jabber-specific one. Any state not
	 * listed, online included, gets the Jabber online entry.
	 */
	protected String getUserStateString(int state)
		{
		switch(state)
			{
			case STATE_AWAY:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Away");
			case STATE_IDLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Idle");
			case STATE_DND:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Busy");
			case STATE_INVISIBLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Invisible");
			case STATE_OFFLINE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
			default:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Online");
			}
		}

	/**
	 * Builds the presence menu as online, separator, away and busy, separator, invisible. The
	 * number given with each item is passed on unchanged to constructStateMenuItem.
	 */
	protected void attachStateMenu(InstanceMenu menu)
		{
		constructStateMenuItem("Menu.Jabber.State.Online", "???", menu, 1001);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.Jabber.State.Away", "???", menu, 1002);
		constructStateMenuItem("Menu.Jabber.State.Busy", "???", menu, 1014);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.Jabber.State.Invisible", "???", menu, 1015);
		}

	/**
	 * Runs the same checks in the same order as getServerStateString. The connecting icon comes
	 * from the base class rather than from getServerIcon(2).
	 */
	protected ImageIcon getServerStateIcon()
		{
		if(getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
			return super.getServerStateIcon();
		else if(!client.isOnline())
			return getServerIcon(1);
		else
			{
			switch(client.getStatus())
				{
				case STATE_OFFLINE:
					return getServerIcon(1);
				case STATE_AWAY:
				case STATE_IDLE:
					if(away == null)
						away = Skin.findImage("Protocol.Jabber.Account.Away");
					return away;
				case STATE_DND:
					if(busy == null)
						busy = Skin.findImage("Protocol.Jabber.Account.Busy");
					return busy;
				case STATE_INVISIBLE:
					if(invisible == null)
						invisible = Skin.findImage("Protocol.Jabber.Account.Invisible");
					return invisible;
				default:
					return getServerIcon(0);
				}
			}
		}

	/**
	 * Per-contact state icons, cached the same lazy way as the account icons but under
	 * Protocol.Jabber.State keys.
	 */
	private static ImageIcon stateOnline = null;
	private static ImageIcon stateOffline = null;
	private static ImageIcon stateAway = null;
	private static ImageIcon stateBusy = null;
	private static ImageIcon stateInvisible = null;

	/**
	 * Idle shares the away icon. Any state not listed, online included, gets the online icon.
	 */
	protected ImageIcon getStateIcon(int state)
		{
		switch(state)
			{
			case STATE_AWAY:
			case STATE_IDLE:
				if(stateAway == null)
					stateAway = Skin.findImage("Protocol.Jabber.State.Away");
				return stateAway;
			case STATE_DND:
				if(stateBusy == null)
					stateBusy = Skin.findImage("Protocol.Jabber.State.Busy");
				return stateBusy;
			case STATE_INVISIBLE:
				if(stateInvisible == null)
					stateInvisible = Skin.findImage("Protocol.Jabber.State.Invisible");
				return stateInvisible;
			case STATE_OFFLINE:
				if(stateOffline == null)
					stateOffline = Skin.findImage("Protocol.Jabber.State.Offline");
				return stateOffline;
			default:
				if(stateOnline == null)
					stateOnline = Skin.findImage("Protocol.Jabber.State.Online");
				return stateOnline;
			}
		}

	/**
	 * Maps global codes 0 to 5 onto three Jabber states: 0 to online, 3 and 4 to DND, and 1, 2 and
	 * 5 to away. Any other code matches no case, so setState is not called and the current state
	 * stays as it was. Invisible is never set through this path.
	 */
	public void setGlobalState(int state, String msg)
		{
		switch(state)
			{
			case 0:
				setState(STATE_ONLINE,msg);
				break;
			case 3:
			case 4:
				setState(STATE_DND,msg);
				break;
			case 1:
			case 2:
			case 5:
				setState(STATE_AWAY,msg);
				break;
			}
		}

	protected String preprocessIncomingMessage(String message)
		{
		// Jabber messages are passed through unchanged
		return message;
		}

	protected String preprocessOutgoingMessage(String message)
		{
		// Jabber messages are passed through unchanged
		return message;
		}
	}
