package qnext.client.contacts;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.client.user.PeerNode;

/**
 * The EmailAccountList class represents a collection of email accounts to be used with a given Account.
 */
public final class EmailAccountList
{
	private final List<AccountSource> accounts = Collections.synchronizedList(new ArrayList());
	/**
	 * Ids count down from -99000. Each createAccount call uses one, even when the add is rejected.
	 */
	private int nextAccountId = PeerConstants.UID_PROTOCOL_EMAIL_ACCOUNT;
	private Account owner;

// Create a new Email account list with no accounts present.
	public EmailAccountList(Account owner)
	{
		this.owner = owner;
	}

// Get # of Email accounts listed.   
	public int size()
	{
		return accounts.size();
	}


	/**
	 * Protocol ids 1 to 5 map to string-table entries. Any other id returns null.
	 */
	public static String getProtocolName(QnextServerCore session, int protocolId)
	{
		switch(protocolId) {
		case AccountSource.GMAIL:
			return session.skin.findStringTableEntry("email.protocol.gmail");
		case AccountSource.MSN:
			return session.skin.findStringTableEntry("email.protocol.msn");
		case AccountSource.AOL:
			return session.skin.findStringTableEntry("email.protocol.aol");
		case AccountSource.DOTMAC:
			return session.skin.findStringTableEntry("email.protocol.dotMac");
		case AccountSource.YAHOO:
			return session.skin.findStringTableEntry("email.protocol.yahoo");
		}
		return null;
	}

// Snapshot of the accounts currently listed.

	public AccountSource[] getAccounts()
	{
		AccountSource result[];
		// Sizing and copying happen under the list lock, so a concurrent add or remove cannot
		// change the size in between.
		synchronized (accounts)
		{
			result = new AccountSource[accounts.size()];
			accounts.toArray(result);
		}
		return result;
	}

	public AccountSource getAccount(int i)
	{
		return accounts.get(i);
	}

	public void refreshContacts(QnextServerCore session)
	{
		synchronized (accounts)
		{
			// Each auto-sync account gets its own EmailContactSync thread, started while the list
			// lock is held.
			for (int i = 0; i < size(); i++)
			{
				AccountSource source = getAccount(i);
				if (source.isAutoSync())
					(new EmailContactSync(session, source)).start();
			}
		}
	}

	public AccountSource findAccount(String username, int protocolId)
	{
		synchronized (accounts)
		{
			for (int j = 0; j < size(); j++)
			{
				AccountSource source = getAccount(j);
				// Usernames match case-insensitively, protocol ids exactly.
				if (source.getUsername().equalsIgnoreCase(username) && protocolId == source.getProtocol())
				{
					return source;
				}
			}
			return null;
		}
	}

	/**
	 * Retrieve the AccountSource associated with a PeerNode. Returns null if the PeerNode is not an AccountSource.
	 */
	public AccountSource findAccount(PeerNode node)
	{
    	if(node.isEmailContainer())
  		  return findAccount(((AccountSource)node).getUsername()
  				            ,((AccountSource)node).getProtocol());
    	return null;
	}

	private synchronized boolean addAccount(AccountSource source)
	{
		// The duplicate check and the add run under this object's monitor. A second account with
		// the same username and protocol is refused.
		return findAccount(source.getUsername(), source.getProtocol()) == null &&
            accounts.add(source);
	}

	public synchronized boolean removeAccount(AccountSource source)
	{
      if(accounts.remove(source))
      {
    	// The tree node is removed only if the account was in this list.
    	owner.getPeers().removeChild(source.getParent(),source);
        return true;
      }
      return false;
	}

	/**
	 * Create and add a new email account to the list for the Account that owns this list
	 */
	public AccountSource createAccount(String username, String password)
	{
		AccountSource source = new AccountSource(owner.getPeers(),username, nextAccountId--,130);
		// Username, password and the static flag are set only after the add succeeds. A duplicate
		// returns null.
		if (addAccount(source)){
		    source.setUsername(username);
            source.setPassword(password);
            source.setStatic(true);
            return source;
         }
		else
			return null;
	}

	/**
	 * Write the xml representation of this email account list
	 */
	  public void writeXml(QnextServerCore session,OutputStreamWriter writer,int indent) throws IOException
	  { 
	    // Indent rises after the opening tag, so accounts are written one level deeper than the
	    // tags.
	    session.writeIndented(writer,indent++,"<emails>");
	    synchronized(accounts)
	    { 
	      for(int i1=0; i1<size(); i1++)
	        getAccount(i1).writeAccount(session, writer, indent); 
	    }
	    indent--;
	    session.writeIndented(writer,indent,"</emails>");
	    session.writeIndented(writer,0,"");
	  } 
		
}
