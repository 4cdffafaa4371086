package qnext.client.helpdesk;

import java.io.Serializable;

/**
 * Help Desk session message.
 */
public final class HelpDeskPackage implements Serializable
{
	/**
	 * Values for opcode. sendOffer overwrites opcode with the value it is given.
	 */
	public final static int OP_OFFER				= 0;
	public final static int OP_RESCINDED			= 1;
	public final static int OP_ACCEPT				= 2;
	public final static int OP_DECLINE				= 3;
	public final static int OP_IDENTITY_HOST		= 4;
	public final static int OP_IDENTITY_SUBSCRIBER	= 5;
	
	public int opcode = 0;			// Help Desk command or response.
	public int hostUID;				// UID for host initiating a help desk session.
	public int subscriberUID;		// UID for subscriber receiving a help desk session.

	/**
	 * Registry id of the host's offer. The host copies it into the rescind and identity packages
	 * for the same offer.
	 */
	public String hash = null;		// Offer/response hash code.
	
	/**
	 * Stays -1 until setSessionID. Identity packages carry the id returned by
	 * registerTemporaryAccount.
	 */
	public int sessionID = -1;		// Session identifier.
	
	/**
	 * Create a help desk session package.
	 * 
	 * @param opcode event code (see OP_ constants)
	 * @param hostUID UID of user initiating help desk session
	 * @param subscriberUID UID of user receiving help desk session
	 */
	public HelpDeskPackage(int opcode,int hostUID,int subscriberUID) 
	{
		this.opcode = opcode;
		this.hostUID = hostUID;
		this.subscriberUID = subscriberUID;
	}
	
	/**
	 * Get session identifier.
	 * 
	 * @return session ID
	 */
	public int getSessionID() 
	{
		return sessionID;	
	}
	
	/**
	 * Set session ID.
	 * 
	 * @param sessionID session ID
	 */
	public void setSessionID(int sessionID)
	{
		this.sessionID = sessionID;
	}
}
