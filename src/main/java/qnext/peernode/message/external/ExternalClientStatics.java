package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Static lookup shared by all external clients: protocol ids, state codes, and per-protocol icons,
 * names and client construction. Every lookup switches on the protocol id only; subtype is
 * accepted but only createClient reads it.
 */
public class ExternalClientStatics
{
	// External protocol identifiers
	public final static int ICQ = 20;
	/**
	 * Ids are spread out rather than consecutive. Each one is a case label in the switches below,
	 * so two ids sharing a value would stop this class compiling.
	 */
	public final static int AIM = 10;
	public final static int MSN = 30;
	public final static int YAHOO = 40;
	public final static int JABBER = 50;
	public final static int GTALK = 51;
	public final static int FACEBOOK = 52;
	public final static int MYSPACE = 70;
	
	public final static int ICHAT = 11;
	
	// Typing/recording/etc status timeout
	protected final static int TYPING_ACTIVE_TIMEOUT = 6000; // 6 seconds
	
    // Add peer states
    public final static int ADD_SUCCESS = 0,
    						ADD_REQUEST_CAP = 1,
    						ADD_EXISTS = 2,
    						ADD_FAILED = 3,
    						ADD_SELF = 4;

    // PeerState states
	public final static int STATE_ONLINE = 1,
						    STATE_OFFLINE = 0,

						    STATE_AWAY = 2,
						    STATE_IDLE = 3,
						    STATE_DND = 14,
						    STATE_NA = 16,
						    STATE_INVISIBLE = 15,
						    STATE_OCCUPIED = 17,
						    STATE_BUSY = 7,
						    STATE_BRB = 4,
						    STATE_ONPHONE = 5,
						    STATE_ATLUNCH = 6,
						    STATE_NOT_AT_HOME = 8,
						    STATE_NOT_AT_DESK = 9,
						    STATE_NOT_IN_OFFICE = 10,
						    STATE_ON_VACATION = 11,
						    STATE_STEPPED_OUT = 12;


	/**
	 * Return the appropriate icon for the service provider and what online state it is in
	 *
	 * @param protocol the external protocol for a service
	 * @param subtype the protocol subtype
	 * @param online the online state of the service
	 * @return the icon
	 */
	protected static ImageIcon getServerIcon(int protocol, int subtype, int online)
	{
		// An id with no case here returns null, so callers must cope with a missing icon.
		switch (protocol)
		{
			case ICQ: return ExternalClientICQ.getServerIcon(online);
			case AIM: return ExternalClientAIM.getServerIcon(online);
			case ICHAT: return ExternalClientIChat.getServerIcon(online);
			case MSN: return ExternalClientMSN.getServerIcon(online);
			case YAHOO: return ExternalClientYahoo.getServerIcon(online);
			case JABBER: return ExternalClientJabber.getServerIcon(online);
			case GTALK: return ExternalClientGoogle.getServerIcon(online);
			case FACEBOOK: return ExternalClientFacebook.getServerIcon(online);
			case MYSPACE: return ExternalClientMyspace.getServerIcon(online);
		}

		return null;
	}

	/**
	 * Helper method used to return different app icons
	 *
	 * @param owner owner
	 * @param myIcon default icon
	 * @param name name to look for
	 * @return the icon
	 */
	protected static ImageIcon getServerIcon(Class owner, ImageIcon myIcon, String name)
	{
		// Lazy-load helper: the caller passes its cached field and must store the result. A
		// non-null icon comes back untouched. A missing resource leaves it null, so the lookup is
		// tried again on the next call.
		if (myIcon == null)
		{
			// Resolved relative to the owner's package unless the name starts with a slash.
			URL url = owner.getResource(name);
			if (url != null)
			{
				Image image = Toolkit.getDefaultToolkit().createImage(url);
				if (image != null)
					myIcon = new ImageIcon(image);
			}
		}

		return myIcon;
	}

    /**
     * Return the large external protocol icon
     *
     * @param protocol the external protocol
	 * @param subtype the protocol subtype
     * @return the large protocol icon
     */
	public static ImageIcon getProtocolLargeIcon(int protocol, int subtype)
    {
    	switch (protocol)
		{
			case ICQ: return Skin.findImage("Image.Add.Peer.IM.ICQ");
			case AIM: return Skin.findImage("Image.Add.Peer.IM.AIM");
			case ICHAT: return Skin.findImage("Image.Add.Peer.IM.IChat");
			case MSN: return Skin.findImage("Image.Add.Peer.IM.MSN");
			case YAHOO: return Skin.findImage("Image.Add.Peer.IM.Yahoo");
			case JABBER: return Skin.findImage("Image.Add.Peer.IM.Jabber");
			case GTALK: return Skin.findImage("Image.Add.Peer.IM.Google");
			case FACEBOOK: return Skin.findImage("Image.Add.Peer.IM.Facebook");
			case MYSPACE: return Skin.findImage("Image.Add.Peer.IM.Myspace");
        }

        // Unknown protocol ids give null, so callers must check before use.
        return null;
	}

	/**
     * Return the external protocol icon
     *
     * @param protocol the external protocol
	 * @param subtype the protocol subtype
     * @return the protocol icon
     */
    public static ImageIcon getProtocolIcon(int protocol, int subtype)
    {
    	switch (protocol)
    	{
			case ICQ: return Skin.findImage("Protocol.Account.ICQ");
			case AIM: return Skin.findImage("Protocol.Account.AIM");
			case ICHAT: return Skin.findImage("Protocol.Account.IChat");
			case MSN: return Skin.findImage("Protocol.Account.MSN");
			case YAHOO: return Skin.findImage("Protocol.Account.Yahoo");
			case JABBER: return Skin.findImage("Protocol.Account.Jabber");
			case GTALK: return Skin.findImage("Protocol.Account.Google");
			case FACEBOOK: return Skin.findImage("Protocol.Account.Facebook");
			case MYSPACE: return Skin.findImage("Protocol.Account.Myspace");
		}

		return null;
    }

	/**
     * Return the external protocol name
     *
     * @param protocol the external protocol
	 * @param subtype the protocol subtype
     * @return the protocol name
     */
	public static String getProtocolName(int protocol, int subtype)
    {
    	switch (protocol)
    	{
			case ICQ: return ExternalClientICQ.getClientProtocolName();
			case AIM: return ExternalClientAIM.getClientProtocolName();
			case ICHAT: return ExternalClientIChat.getClientProtocolName();
			case MSN: return ExternalClientMSN.getClientProtocolName();
			case YAHOO: return ExternalClientYahoo.getClientProtocolName();
			case JABBER: return ExternalClientJabber.getClientProtocolName();
			case GTALK: return ExternalClientGoogle.getClientProtocolName();
			case FACEBOOK: return ExternalClientFacebook.getClientProtocolName();
			case MYSPACE: return ExternalClientMyspace.getClientProtocolName();
		}

		// Unknown ids give an empty string instead of null, so callers can show or concatenate the
		// result without a check.
		return "";
    }

	/**
     * Factory method for creating external clients
     *
     * @param parent the parent manager for the external clients
     * @param description the protocol description for this account
     * @param encoded flag passed on to the new client
     * @return return the external client instance
     */
    protected static ExternalClient createClient(ExternalClientManager parent, ProtocolDescription description, boolean encoded)
    {
    	// Reads description.protocol directly, so a null description throws. Ids without a case
    	// give null rather than a client.
    	switch (description.protocol)
    	{
			case ICQ: return new ExternalClientICQ(parent, description, encoded);
			case AIM:
				// AIM subtype 2 is handled as an iChat account
				if (description.subtype == 2)
				{
					// The description is rewritten in place before construction. The new client
					// and any other holder of this description see ICHAT with subtype 0, and the
					// AIM/2 pairing is gone after this call.
					description.protocol = ICHAT;
					description.subtype = 0;
					return new ExternalClientIChat(parent, description, encoded);
				}
				return new ExternalClientAIM(parent, description, encoded);
			case ICHAT: return  new ExternalClientIChat(parent, description, encoded);
			case MSN: return  new ExternalClientMSN(parent, description, encoded);
			case YAHOO: return  new ExternalClientYahoo(parent, description, encoded);
			case JABBER:
				// Jabber subtype 1 is handled as a Google Talk account
				if (description.subtype == 1)
				{
					// Same in-place rewrite as the AIM case: the description becomes GTALK with
					// subtype 0 before the client is built.
					description.protocol = GTALK;
					description.subtype = 0;
					return new ExternalClientGoogle(parent, description, encoded);
				}
				return  new ExternalClientJabber(parent, description, encoded);
			case GTALK: return  new ExternalClientGoogle(parent, description, encoded);
			case FACEBOOK: return  new ExternalClientFacebook(parent, description, encoded);
			case MYSPACE: return  new ExternalClientMyspace(parent, description, encoded);
		}

		return null;
    }

    /**
     * Helper function used to decode hex-encoded utf-8 strings
     * 
     * @param cs hex cs
     * @return the decoded string
     */
	public static String decodeChecksum(String cs)
	{
		try
		{
			byte[] sdata = BitStream.decodeHexString(cs);
			return new String(sdata, "utf-8");
		}
		catch (Exception ex)
		{
			// Any failure, such as malformed hex, is only logged. The method then returns an empty
			// string, which callers cannot tell apart from a decoded empty value.
			ex.printStackTrace();
		}

		return "";
	}

}
