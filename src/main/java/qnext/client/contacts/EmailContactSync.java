/*
 * Fetches one email account's contacts from the server on a background thread and merges them into
 * the account's local lists and contact tree. run requests the contacts, then on the UI thread
 * drops repeated addresses, merges the result with the account's visible and hidden entries
 * through syncContactLists, and rebuilds the account's group nodes through syncGroupContacts.
 * Contacts are matched case-insensitively on getValue6 throughout. The contacts field is written
 * on the worker thread and then read and replaced inside the Runnable passed to invokeAndWait.
 */
package qnext.client.contacts;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import qnext.client.PeerConstants;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerNode;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

public class EmailContactSync extends Thread
{
	private AccountSource account;
	private QnextServerCore session;
	/**
	 * Kept as a field so the anonymous Runnable in run can replace it with the de-duplicated copy.
	 */
	private DataRecord[] contacts;

//  Synchronizes the local contact list and the server contact list    
	
	public EmailContactSync(QnextServerCore session, AccountSource account)
	 {	
	   this.account = account;
	   this.session = session;
	 } 

    // True if the array holds a contact with the same e-mail address
    private static boolean containsContact(DataRecord[] records, DataRecord contact)
    {
      for(int i=0;i<records.length;i++)
        if(records[i].getValue6().equalsIgnoreCase(contact.getValue6()))
          return true;
      return false;
	}
	
	// Sync contacts lists 
	protected static void syncContactLists(List current, List stored, DataRecord[] serverContacts, boolean merge, boolean addToCurrent)
	{
	    // In merge mode, each list first loses every contact the server no longer returns. The
	    // loops run backwards so a removal does not shift entries still to be visited. Then each
	    // server contact found in neither list is appended to one of them.
	    if (merge)
	    {
	    	for (int i = current.size()-1; i>=0; i--)
	            if (!containsContact(serverContacts,(DataRecord)current.get(i)))
	              current.remove(i);

	    	for (int j = stored.size()-1; j>=0; j--)
	            if (!containsContact(serverContacts,(DataRecord)stored.get(j)))
	              stored.remove(j);

	          // Example: current {a,b}, stored {c}, server {b,c,d}, addToCurrent true gives
	          // current {b,d} and stored {c}.
	          for(int k=0;k<serverContacts.length;k++)
	            if(findContact(current,serverContacts[k])==null && findContact(stored,serverContacts[k])==null)
	              if(addToCurrent)
	                current.add(serverContacts[k]);
	              else
	                stored.add(serverContacts[k]);
	    }
	    else
	    {
	    	// Without merge, every server contact is appended with no duplicate check.
	    	for (int k = 0; k < serverContacts.length; k++)
	    	{
	    		if (addToCurrent)
	    			current.add(serverContacts[k]);
	    		else
	    			stored.add(serverContacts[k]);
	    	}
	    }
	}

	/**
	 * Returns the first record whose getValue6 equals the address, ignoring case, or null if none
	 * does.
	 */
	public static DataRecord findContact(DataRecord records[], String email)
	{
		for (int i = 0; i < records.length; i++)
			if (records[i].getValue6().equalsIgnoreCase(email))
				return records[i];
		return null;
	}

	public static DataRecord findContact(List arraylist, String contact)
	{
		for (int i = 0; i < arraylist.size(); i++)
			if (((DataRecord)arraylist.get(i)).getValue6().equalsIgnoreCase(contact))
				return (DataRecord)arraylist.get(i);
		return null;
	}

	protected static DataRecord findContact(List arraylist, DataRecord contact)
	{
      return findContact(arraylist,contact.getValue6());
	}

	protected static DataRecord[] removeDuplicateContacts(DataRecord records[])
	{
	    ArrayList arraylist = new ArrayList();
	    // Keeps the first record for each address, so [A@x, a@X, b] becomes [A@x, b]; the scan is
	    // quadratic in the number of records.
	    for (int i = 0; i < records.length; i++)
	    {
	      if (findContact(arraylist, records[i]) == null)
	        arraylist.add(records[i]);
	    }

	    // Builds a new array; the caller's array is left unchanged.
	    records = new DataRecord[arraylist.size()];
	    arraylist.toArray(records);
	    return records;
	}

    // True if the node is an e-mail client whose tag matches a contact in the list
	private static boolean containsEmailNode(List<DataRecord> list, PeerNode node)
	{
      // Any node that is not an email client returns false, so syncGroupContacts removes such
      // members from every group.
      if(node.isEmailClient())
      {
    	EmailPeerNode emailNode = (EmailPeerNode)node;
        for(int i=0;i<list.size();i++)
          if(list.get(i).getValue6().equalsIgnoreCase(emailNode.getUniqueTag()))
            return true;
      }
      return false;
	}
	
	// retrieve Email client node
	private static PeerNode findEmailNode(DataRecord contact, PeerNode container)
	{
      // Searches only two levels: the groups directly under the container and their direct
      // members.
      PeerNode[] groups = container.getChildren();
      for(int i=0; i<groups.length; i++)
      {
        PeerNode[] members = groups[i].getChildren();
        for(int i1=0; i1<members.length;i1++)
          if(members[i1].isEmailClient())
          {
            EmailPeerNode emailNode = (EmailPeerNode)members[i1];
            if(contact.getValue6().equalsIgnoreCase(emailNode.getUniqueTag()))
              return emailNode;
          }
      }
      return null;
	}	

	//Email account - > Group map
	public static void ensureGeneralGroup(Account owner, AccountSource source)
	{
      // A null source is ignored. Otherwise the source goes under the Emails node, where the
      // contact list looks for it, and gets a static "General" group, created if absent.
      if(source==null)
        return;
      owner.getPeers().addChild(owner.getPeers().getEmailsNode(), source);
      PeerNode group = source.findGroup("General");
      if(group==null)
      {
        group = new PeerNode(owner.getPeers(),"General",PeerConstants.UID_PEER_GROUP,38);
        group.setEditOnInsert(false);
        owner.getPeers().addChild(source, group);
      }
      group.setStatic(true);
	}

	// Sync Group nodes with EMAIL server
	public static void syncGroupContacts(Account owner, AccountSource source, List list)
	{
      if(source==null)
        return;
      PeerNode[] groups = source.getChildren();
      for(int i=0; i<groups.length; i++)
      {
        // First pass drops every member of any group that has no matching contact in the list.
        PeerNode[] members = groups[i].getChildren();
        for(int i1=0; i1<members.length;i1++)
          if(!containsEmailNode(list, members[i1]))
            owner.getPeers().removeChild(groups[i],members[i1],false);
      }

      PeerNode group = source.findGroup("General");

      // Without a General group the removals still happen but nothing is added; ensureGeneralGroup
      // creates that group.
      if (group==null)
        return;
      // Missing contacts always go into General. A contact already present in another group is not
      // added twice, because findEmailNode searches all groups.
      for(int i1=0;i1<list.size();i1++)
        if(findEmailNode((DataRecord)list.get(i1),source)==null)
        {
            EmailPeerNode emailNode = new EmailPeerNode(owner.getPeers()
                                                          , EmailAccountDialog.displayName((DataRecord)list.get(i1))
                                                          , PeerNode.ALLOWPEERZONESHARE);
            // tag the node with the contact's e-mail address
            emailNode.setUniqueTag(((DataRecord)list.get(i1)).getValue6());
            emailNode.setStatic(true);
            owner.getPeers().addChild(group, emailNode);
        }
	}

	public static void syncGroupContacts(Account owner, AccountSource source, DataRecord records[])
	{
      List l = new ArrayList();
      // Copies the array into a list for the List-based overload.
      l.addAll(Arrays.asList(records));
      syncGroupContacts(owner,source,l);
}

	public static void syncGroupContacts(QnextServerCore session, String username, int protocolId, List arraylist)
	{
		Account owner = session.getAccountManager().getCurrentEntry();
		// The account is looked up again by username and protocol. If it is not found, the null
		// source makes the sync a no-op, but the config-changed notice is still sent.
		syncGroupContacts(owner, owner.getEmailAccounts().findAccount(username, protocolId), arraylist);
		session.notifyConfigChanged();
	}
	
	
	private void notifyNodeChanged()
	  {
	     // The tree update is posted to the UI thread rather than run on this worker thread.
	     Toolbox.invokeLater(new Runnable()
	     { public void run() { 
	       session.getAccountManager().getCurrentEntry().getPeers().getTreeModel().nodeChanged(account.getNode()); 
	     }});
	  }

	@Override
	public void run()
	{
		// Returning here skips the finally block, so the account is not marked checked when
		// auto-sync is off.
		if (!account.isAutoSync()) {
			return;
        }
		try
		{
			notifyNodeChanged();
			Account current = session.getAccountManager().getCurrentEntry();

			String protocol = EmailAccountDialog.protocolName(account.getProtocol());
			notifyNodeChanged();

			// Get contacts.
			ServerResponse servermessageresponse = session.serverLayer.retrieveEmailContacts(current.getUid(),
							                                                                 current.getSessionId(),
							                                                                 current.getPrivateId(),
							                                                                 protocol,
							                                                                 account.getUsername(),
							                                                                 account.getPassword());
			// On a server error the method returns, but the finally block still marks the account
			// checked and refreshes its node.
			if (servermessageresponse.getErrorCode() != ErrorCodes.OPERATION_COMPLETED)return;
			contacts = (DataRecord[])servermessageresponse.getServerData();
			// Null data becomes an empty array, which in merge mode removes every local contact.
			if (contacts == null)
				contacts = new DataRecord[0];
			// Blocks this thread until the merge has finished on the UI thread.
			Toolbox.invokeAndWait(new Runnable()
			{
				public void run()
				{
					contacts = removeDuplicateContacts(contacts);
					List curListSync = Collections.synchronizedList(new ArrayList()); 
					curListSync.addAll(Arrays.asList(account.getVisibleEntries()));
					List storedListSync = Collections.synchronizedList(new ArrayList()); 
					storedListSync.addAll(Arrays.asList(account.getHiddenEntries()));
					// Merge is always on here; new contacts go to the visible list when
					// isNewVisible is true, otherwise to the hidden list.
					syncContactLists(curListSync, storedListSync, contacts, true, account.isNewVisible());
					account.setHiddenFromList(storedListSync);
					account.setVisibleFromList(curListSync);
					// Only the visible list is passed, so hidden contacts get no node in the tree.
					syncGroupContacts(session, account.getUsername(), account.getProtocol(), curListSync);
				}
			});
		} finally
		{
			// Runs after a successful sync and after an early return on a server error.
			account.markChecked();
			notifyNodeChanged();
		}
	}

}
