/*
 * Holds one incoming authorization request: the sender, their nickname, the message, when it
 * arrived, a status and whether it has been viewed. It is Serializable, so the received list can
 * turn it into bytes and restore it.
 */
package qnext.peernode.message.external;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class AuthorizationReceived implements Serializable
{
	/**
	 * Only STATUS_RECEIVED counts as active, and the list's duplicate check looks only at active
	 * entries.
	 */
	protected static final int STATUS_RECEIVED = 0;
	protected static final int STATUS_ACCEPTED = 1;
	protected static final int STATUS_DENIED = 2;
    
	protected String username;
	protected String nickname;
	protected Date date;
	protected int status;
	protected String message;
	protected boolean viewed;

	private AuthorizationReceived( String username, String nickname, String message, Date date, int status )
	{
		this.viewed = false;
		this.username = username;
		this.nickname = nickname;
		this.date = date;
		this.status = status;
		this.message = message;
	}
	/**
	 * Stamps the current time, starts as STATUS_RECEIVED and unviewed, and turns a null message
	 * into an empty string.
	 */
	public AuthorizationReceived( String username, String nickname, String message )
	{
		this( username, nickname, message == null ? "" : message, Calendar.getInstance().getTime(), STATUS_RECEIVED );
	}
	protected boolean isActive()
	{ 
		return( status == STATUS_RECEIVED ); 
	};
	protected String getUser() { return( username ); };
	protected String getNick() { return( nickname ); };
	protected Date getDate() { return( date ); }; 
	protected int getStatus() { return( status ); };
	protected void setViewed( boolean viewed ) { this.viewed = viewed; };
	protected boolean getViewed() { return( viewed ); }
	protected void setStatus( int status ) { this.status = status; };
	protected String getMessage() { return( message ); }
    
	/**
	 * Prefers the nickname and falls back to the username when the nickname is null or empty.
	 */
	protected String getDisplay()
	{
		String display = getUser();

		if( getNick() != null && getNick().length() > 0 )
			display = getNick();

		return( display );
	}
}
