/*
 * Holds one outgoing authorization request: the target user, message, time, status and how many
 * times it has been requested. Through canRequest, the status and count decide whether the dialog
 * offers to ask again. It is Serializable, so the sent list can be stored as bytes.
 */
package qnext.peernode.message.external;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class AuthorizationSent implements Serializable
{
	protected static final int STATUS_SENT = 0;
	protected static final int STATUS_ACCEPTED = 1;
	protected static final int STATUS_DENIED = 2;
	/**
	 * canRequest turns false once reqCount reaches this value.
	 */
	protected static final int MAX_REQUESTS = 3;

	protected String username;
	protected Date date;
	protected int status;
	protected String message;
	protected int reqCount;

	public AuthorizationSent( String username, String message, Date date, int status )
	{
		this.reqCount = 0;
		this.username = username;
		this.date = date;
		this.status = status;
		this.message = message;
	}
	public AuthorizationSent( String username, String message )
	{
		this( username, message, Calendar.getInstance().getTime(), STATUS_SENT );
	}
	protected boolean isActive()
	{ 
		return( status == STATUS_SENT ); 
	};
	protected String getUser() { return( username ); };
	protected Date getDate() { return( date ); }; 
	protected int getStatus() { return( status ); };
	/**
	 * Accepting resets the request count to 0; any other status keeps it.
	 */
	protected void setStatus( int status )
	{ 
		this.status = status; 
		if( status == AuthorizationSent.STATUS_ACCEPTED )
			setRequestCount( 0 );
	}
	protected int getRequestCount() { return( this.reqCount ); }
	protected void setRequestCount( int reqCount ) { this.reqCount = reqCount; }
	/**
	 * Example: status STATUS_SENT with reqCount 2 allows another request, while reqCount 3 or an
	 * accepted or denied status does not.
	 */
	protected boolean canRequest() { return( isActive() && this.reqCount < AuthorizationSent.MAX_REQUESTS ); }
	protected String getMessage() { return( message ); }
}
