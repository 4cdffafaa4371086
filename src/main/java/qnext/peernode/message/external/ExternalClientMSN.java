/*
 * Adapts the shared external-client base to an MSN account. It turns connection and presence
 * status into skin strings, icons and a state menu, and converts line endings of message text in
 * each direction. Each display method checks the connect handler for a pending connection first,
 * then whether the client is online, and only then switches on the presence status. Besides away,
 * busy and invisible, that status covers BRB, on-phone and at-lunch. Icons are fetched by skin key
 * on first use and held in static fields that all MSN instances share.
 */
package qnext.peernode.message.external;

import static qnext.peernode.message.external.ExternalClientStatics.*;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import javax.swing.ImageIcon;

public final class ExternalClientMSN extends ExternalClient
	{
	/**
	 * Hands every argument to the base constructor and adds no MSN-specific setup.
	 */
	protected ExternalClientMSN(ExternalClientManager parent, ProtocolDescription description, boolean encoded)
		{
		super(parent,description,encoded);
		}

	/**
	 * Account-level icons, one static field per presence, filled on first use. A null from
	 * Skin.findImage leaves the field null, so the lookup is retried on the next call.
	 */
	private static ImageIcon online = null;
	private static ImageIcon offline = null;
	private static ImageIcon connecting = null;
	private static ImageIcon busy = null;
	private static ImageIcon brb = null;
	private static ImageIcon away = null;
	private static ImageIcon onphone = null;
	private static ImageIcon atlunch = null;
	private static ImageIcon invisible = null;

	/**
	 * Maps 0 to online and 2 to connecting; 1 and every other value give the offline icon.
	 */
	protected static ImageIcon getServerIcon(int isOnline)
		{
		switch(isOnline)
			{
			case 0:
				if(online == null)
					online = Skin.findImage("Protocol.MSN.Account.Online");
				return online;
			case 2:
				if(connecting == null)
					connecting = Skin.findImage("Protocol.MSN.Account.Connecting");
				return connecting;
			case 1:
			default:
				if(offline == null)
					offline = Skin.findImage("Protocol.MSN.Account.Offline");
				return offline;
			}
		}

	public int getProtocol()
		{
		return MSN;
		}

	public static String getClientProtocolName()
		{
		return "MSN";
		}

	/**
	 * Menu order is online, separator, busy, BRB, away, on phone, at lunch, separator, appear
	 * offline. The appear-offline item carries 1015, the same number the Jabber menu gives its
	 * invisible item.
	 */
	protected void attachStateMenu(InstanceMenu menu)
		{
		constructStateMenuItem("Menu.MSN.State.Online", "???", menu, 1001);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.MSN.State.Busy", "???", menu, 1007);
		constructStateMenuItem("Menu.MSN.State.BRB", "???", menu, 1004);
		constructStateMenuItem("Menu.MSN.State.Away", "???", menu, 1002);
		constructStateMenuItem("Menu.MSN.State.OnPhone", "???", menu, 1005);
		constructStateMenuItem("Menu.MSN.State.AtLunch", "???", menu, 1006);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.MSN.State.AppearOffline", "???", menu, 1015);
		}

	/**
	 * CONNECTING from the connect handler wins over the online flag, and an offline client never
	 * reaches the status switch.
	 */
	protected String getServerStateString()
		{
		if(getConnectHandler().isConnected() == ExternalClientConnect.CONNECTING)
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
		else if(!client.isOnline())
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

		// Idle has no case here, so an idle client falls to the online string, although
		// getUserStateString and getStateIcon handle idle separately.
		switch(client.getStatus())
			{
			case STATE_AWAY:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
			case STATE_BRB:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.brb");
			case STATE_BUSY:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy");
			case STATE_ONPHONE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.onphone");
			case STATE_ATLUNCH:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.atlunch");
			case STATE_INVISIBLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
			case STATE_OFFLINE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
			default:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
			}
		}

	/**
	 * Offline uses the shared protocol.state.Offline key. Every other listed state uses an
	 * MSN-specific entry, and unlisted states get the MSN online entry.
	 */
	protected String getUserStateString(int state)
		{
		switch(state)
			{
			case STATE_AWAY:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Away");
			case STATE_IDLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Idle");
			case STATE_BUSY:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Busy");
			case STATE_BRB:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.BRB");
			case STATE_ONPHONE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.OnPhone");
			case STATE_ATLUNCH:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.AtLunch");
			case STATE_INVISIBLE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Invisible");
			case STATE_OFFLINE:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
			default:
				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Online");
			}
		}

	/**
	 * Same check order as getServerStateString, with connecting delegated to the base class. Idle
	 * is not listed, so an idle client gets getServerIcon(0), the online icon.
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
					if(away == null)
						away = Skin.findImage("Protocol.MSN.Account.Away");
					return away;
				case STATE_BRB:
					if(brb == null)
						brb = Skin.findImage("Protocol.MSN.Account.BRB");
					return brb;
				case STATE_BUSY:
					if(busy == null)
						busy = Skin.findImage("Protocol.MSN.Account.Busy");
					return busy;
				case STATE_ATLUNCH:
					if(atlunch == null)
						atlunch = Skin.findImage("Protocol.MSN.Account.AtLunch");
					return atlunch;
				case STATE_ONPHONE:
					if(onphone == null)
						onphone = Skin.findImage("Protocol.MSN.Account.OnPhone");
					return onphone;
				case STATE_INVISIBLE:
					if(invisible == null)
						invisible = Skin.findImage("Protocol.MSN.Account.Invisible");
					return invisible;
				default:
					return getServerIcon(0);
				}
			}
		}

	/**
	 * Per-contact state icons, filled lazily under Protocol.MSN.State keys and shared across all
	 * instances.
	 */
	private static ImageIcon stateOnline = null;
	private static ImageIcon stateOffline = null;
	private static ImageIcon stateBusy = null;
	private static ImageIcon stateBRB = null;
	private static ImageIcon stateAway = null;
	private static ImageIcon stateOnPhone = null;
	private static ImageIcon stateAtLunch = null;
	private static ImageIcon stateInvisible = null;

	/**
	 * Idle reuses the away icon. Any state not listed, online included, gets the online icon.
	 */
	protected ImageIcon getStateIcon(int state)
		{
		switch(state)
			{
			case STATE_AWAY:
			case STATE_IDLE:
				if(stateAway == null)
					stateAway = Skin.findImage("Protocol.MSN.State.Away");
				return stateAway;
			case STATE_BUSY:
				if(stateBusy == null)
					stateBusy = Skin.findImage("Protocol.MSN.State.Busy");
				return stateBusy;
			case STATE_BRB:
				if(stateBRB == null)
					stateBRB = Skin.findImage("Protocol.MSN.State.BRB");
				return stateBRB;
			case STATE_ONPHONE:
				if(stateOnPhone == null)
					stateOnPhone = Skin.findImage("Protocol.MSN.State.OnPhone");
				return stateOnPhone;
			case STATE_ATLUNCH:
				if(stateAtLunch == null)
					stateAtLunch = Skin.findImage("Protocol.MSN.State.AtLunch");
				return stateAtLunch;
			case STATE_INVISIBLE:
				if(stateInvisible == null)
					stateInvisible = Skin.findImage("Protocol.MSN.State.Invisible");
				return stateInvisible;
			case STATE_OFFLINE:
				if(stateOffline == null)
					stateOffline = Skin.findImage("Protocol.MSN.State.Offline");
				return stateOffline;
			default:
				if(stateOnline == null)
					stateOnline = Skin.findImage("Protocol.MSN.State.Online");
				return stateOnline;
			}
		}

	/**
	 * Maps 0 to online, 1 and 2 to away, 5 to BRB, and 3 and 4 to busy. Code 5 gives BRB here but
	 * away in the Jabber client. Codes outside 0 to 5 call nothing and leave the state unchanged.
	 */
	public void setGlobalState(int state, String msg)
		{
		switch(state)
			{
			case 0:
				setState(STATE_ONLINE,msg);
				break;
			case 1:
			case 2:
				setState(STATE_AWAY,msg);
				break;
			case 5:
				setState(STATE_BRB,msg);
				break;
			case 3:
			case 4:
				setState(STATE_BUSY,msg);
				break;
			}
		}

	/**
	 * Returns true for every MSN instance; the Jabber client does not override this method.
	 */
	public boolean hasUniformRichText()
		{
		return true;
		}

	/**
	 * For text with no stray carriage returns the two conversions undo each other: "a\r\nb" comes
	 * in as "a\nb" and is sent back out as "a\r\nb".
	 */
	protected String preprocessIncomingMessage(String message)
		{
		// Collapse CR/LF pairs to single newlines
		return Toolbox.replaceAll(message,"\r\n","\n");
		}

	/**
	 * Outgoing text should hold bare newlines, as preprocessIncomingMessage produces, because each
	 * existing CR/LF pair would gain a second CR: "a\r\nb" becomes "a\r\r\nb".
	 */
	protected String preprocessOutgoingMessage(String message)
		{
		// Expand single newlines to CR/LF pairs
		return Toolbox.replaceAll(message,"\n","\r\n");
		}
	}
