/*
 * Captures one account's stored settings as six blocks: a header, the order of group paths, the
 * order of container names, a Qnext container, strings gathered from every node menu, and email
 * accounts. Instances are built either from the live account and server or from blocks made
 * elsewhere. Two instances are compared block by block into a bit mask of what differs. isValid
 * checks only the first four blocks, each of which must be present and report itself valid.
 */
package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.contacts.EmailAccountList;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;

public class Configuration
{
	// Static constants used for bit-wise flags in compare operation
	
	public static final int HEADER = 1;
	public static final int GROUP_ORDER = 2;
	public static final int CONTAINER_ORDER = 4;
	public static final int QNEXT_CONTAINER = 8;
	public static final int PNODE_DATA = 16;
	public static final int EMAIL_DATA = 32;
	public static final int ALL = 0x7fffffff;
	
	//--------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------
	
	public Configuration(QnextServerCore server, Account account)
	{
		// The two list fields are initialized before this body runs, so collectPeerNodeData and
		// loadEmailAccounts can append to them directly.
		header = new Header(account);
		groupOrder = new Order(account.getGroups().getPaths());
		containerOrder = new Order(account.getContainers().getNames());
		qnextContainer = new QnextContainer(account);
		collectPeerNodeData(server);
		loadEmailAccounts(account.getEmailAccounts());
	}
	
	/**
	 * Stores the blocks as given, with no checks. A null list passed here makes the matching block
	 * always count as different in compare.
	 */
	public Configuration(
		Header header, 
		Order groupOrder, 
		Order containerOrder, 
		QnextContainer qnextContainer,
		ArrayList<String> peerNodeData,
		ArrayList<EmailAccount> emailAccounts)
	{
		this.header = header;
		this.groupOrder = groupOrder;
		this.containerOrder = containerOrder;
		this.qnextContainer = qnextContainer;
		this.peerNodeData = peerNodeData;
		this.emailAccounts = emailAccounts;
	}
	
	//--------------------------------------------------
    //
    // Utilities
    //
    //--------------------------------------------------
	
	private void loadEmailAccounts(EmailAccountList accounts)
	{
		// Wraps each account in list order, which keeps the later comparison position by position.
		for(int i = 0; i < accounts.size(); i++)
		{
			emailAccounts.add(new EmailAccount(accounts.getAccount(i)));
		}
	}
	
	// Store off the current PeerNode data
	
	private void collectPeerNodeData(QnextServerCore server)
	{
		ServiceManager menus = server.getNodeMenus();
		
		// The lists from every menu are appended, in menu order, into one flat list; a menu that
		// returns null adds nothing.
		for(int i = 0; i < menus.size(); i++)
		{
			PeerNodeMenu menu = (PeerNodeMenu)menus.get(i);
			
			ArrayList list = menu.getServerStorageData();
			
			if(list != null)
				peerNodeData.addAll(list);
		}
	}
	
	
	//--------------------------------------------------
    //
    // Structures
    //
    //--------------------------------------------------
	
	// Email accounts
	
	private ArrayList<EmailAccount> emailAccounts = new ArrayList<EmailAccount>();
	
	// PeerNode data for all system menus
	
	private ArrayList<String> peerNodeData = new ArrayList<String>();
	
	// Header
	
	private Header header;
	
	// Settings objects
	
	private Order groupOrder, containerOrder;
	
	private QnextContainer qnextContainer;
	
    //--------------------------------------------------
    //
    // Accessor methods
    //
    //--------------------------------------------------
	
	public ArrayList<EmailAccount> getEmailAccounts()
	{
		return emailAccounts;
	}
	
	public ArrayList<String> getPeerNodeNenuData()
	{
		return peerNodeData;
	}
	
	public Header getHeader()
	{
		return header;
	}
	
	public Order getGroupOrder()
	{
		return groupOrder;
	}
	
	public Order getContainerOrder()
	{
		return containerOrder;
	}
	
	public QnextContainer getQnextContainer()
	{
		return qnextContainer;
	}
	
	//--------------------------------------------------
    //
    // Comparison
    //
    //--------------------------------------------------
	
	public boolean isValid()
	{
		return (header != null && header.isValid()) &&
			   (groupOrder != null && groupOrder.isValid()) &&
			   (containerOrder != null && containerOrder.isValid()) &&
			   (qnextContainer != null && qnextContainer.isValid());
	}
	
	private boolean peerNodeDataMatches(ArrayList<String> otherList)
	{
		// Both lists must exist, be the same size and hold equal strings at each position; two
		// empty lists match.
		if(peerNodeData == null || otherList == null || peerNodeData.size() != otherList.size())
			return false;
		
		for(int i = 0; i < peerNodeData.size(); i++)
		{
			if(!peerNodeData.get(i).equals(otherList.get(i)))
				return false;
		}
		
		return true;
	}
	
	private boolean emailAccountsMatch(ArrayList<EmailAccount> otherList)
	{
		if(emailAccounts == null || otherList == null || emailAccounts.size() != otherList.size())
			return false;
		
		for(int i = 0; i < emailAccounts.size(); i++)
		{
			// Delegates to EmailAccount.compare, which also compares that account's groups and
			// entry lists in order.
			if(!emailAccounts.get(i).compare(otherList.get(i)))
				return false;
		}
		
		return true;
	}
	
	//
	//  Comparison operates in a bit-wise fashion where each block of configuration is compared
	//
	
	public int compare(Configuration other)
	{
		// Example: if only the header and the email accounts differ, the result is 1 + 32 = 33.
		// Zero means every block matches, and a null other yields ALL.
		int differences = 0;
		
		if(other != null)
		{
			differences += header.equals(other.header) ? 0 : HEADER;
			differences += groupOrder.equals(other.groupOrder) ? 0 : GROUP_ORDER;
			differences += containerOrder.equals(other.containerOrder) ? 0 : CONTAINER_ORDER;
			differences += qnextContainer.equals(other.qnextContainer) ? 0 : QNEXT_CONTAINER;
			differences += peerNodeDataMatches(other.peerNodeData) ? 0 : PNODE_DATA;
			differences += emailAccountsMatch(other.emailAccounts) ? 0 : EMAIL_DATA;
		}
		else
		{
			differences = ALL;
		}

		return differences;
	}
}
