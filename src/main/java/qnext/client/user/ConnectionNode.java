/*
 * Holds per-connection state for a node: an address string, a small bit set of connection flags, a
 * sort position, and a status code and message. copy builds a new instance, and copyTo transfers
 * every field here after the parent's fields, so copies carry the full connection state. The
 * address and flag setters report unexpected values but store them anyway.
 */
package qnext.client.user;

import com.zalrelix.utility.Toolbox;

import qnext.client.Qnext;

public class ConnectionNode extends ItemState
{
	/**
	 * The default is in the host-port form that IpAddress.isValidAddress checks, and it passes
	 * that check.
	 */
	private String ipAddress = "0.0.0.0-0:0.0.0.0-0";
	private int connectionFlags = 0;
	
	private int sortOrder = 0;
	
	private int statusCode = 0;
	private String statusMessage = Qnext.getString("node.status.message");
		
	private boolean hasProxy = false;
	
	protected ConnectionNode (String Uid, int Level)
	{
		super(Uid, Level);
	}

	/**
	 * Target must be a ConnectionNode, since every field is assigned through a cast.
	 */
	protected void copyTo (ItemState Target)
	{
		super.copyTo(Target);

		((ConnectionNode)Target).ipAddress = this.ipAddress;
		((ConnectionNode)Target).connectionFlags = this.connectionFlags;
		((ConnectionNode)Target).sortOrder = this.sortOrder;
		((ConnectionNode)Target).statusCode = this.statusCode;
		((ConnectionNode)Target).statusMessage = this.statusMessage;
		((ConnectionNode)Target).hasProxy = this.hasProxy;
	}

	protected ItemState copy ()
	{
		ConnectionNode state = new ConnectionNode(getName(), getIndex());
		copyTo(state);

		return state;
	}
	
	public String getIpAddress ()
	{
		return ipAddress;
	}
	
	/**
	 * An invalid address is reported through Toolbox.reportException but still stored.
	 */
	public void setIpAddress (String Address)
	{
		if (!IpAddress.isValidAddress(Address))
			Toolbox.reportException("Setting Node IP to invalid value: " + getIndex() + " - " + Address);
		ipAddress = Address;
	}
	
	public boolean isProxyEnabled ()
	{
		return hasProxy;
	}
	
	public void setProxyEnabled (boolean ProxyEnabled)
	{
		hasProxy = ProxyEnabled;
	}
	
	public int getConnectionFlags ()
	{
		return connectionFlags;
	}
	
	/**
	 * Only the low three bits (1, 2, 4) are expected, and -1 - 7 masks all the other bits. Bits 2
	 * and 4 set together are reported as conflicting. The value is stored in both cases; e.g. 6
	 * logs the conflict and is kept.
	 */
	public void setConnectionFlags (int Flags)
	{
		if ((Flags & (-1 - 7)) != 0)
		{
			System.err.println("Invalid connection settings for " + getName());
		}

		if (((Flags & 2) != 0) &&
			((Flags & 4) != 0))
		{
			System.err.println("Mutually exclusive connection settings detected for " + getName());
		}

		connectionFlags = Flags;
	}

	public void setStatus (int Code, String Message)
	{
		statusCode = Code;
		statusMessage = Message;
	}

	public int getStatusCode ()
	{
		return statusCode;
	}
	
	public String getStatusMessage ()
	{
		return statusMessage;
	}

	public int getSortOrder ()
	{
		return sortOrder;
	}
	
	public void setSortOrder (int SortOrder)
	{
		sortOrder = SortOrder;
	}
}
