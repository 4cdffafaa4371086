/*
 * Keeps the signed-in account's configuration in step with the server in both directions.
 * Outbound, peer events or direct calls build a Configuration snapshot of local state and hand it
 * to a ServerStorageUpdater thread; the push is skipped when it matches the last server copy and
 * deferred while suspended. Inbound, applyConfiguration takes a server Configuration and
 * overwrites or merges header settings, group and container order, the contact tree, bans, menu
 * data and email accounts. currentConfiguration is the shared state tying both sides together: the
 * inbound path and setCurrentConfiguration write it, and isConfigurationChanged reads it.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.client.PeerConstants;
import qnext.client.contacts.EmailAccountDialog;
import qnext.client.contacts.EmailAccountList;
import qnext.client.contacts.EmailContactSync;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.EmailEntry;
import qnext.client.server.storage.EmailGroup;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.NodeBan;
import qnext.client.server.storage.Order;
import qnext.client.user.Account;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNameList;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerPathList;
import qnext.protocol.DataRecord;

/**
 * Registered as a peer event listener so that local changes which need server storage arrive
 * through updateEvent.
 */
public class ConfigSyncManager implements PeerEventListener
{
	/**
	 * Suspension depth and number of updates deferred while suspended
	 */
	private int suspendCount = 0;
	private int pendingUpdate = 0;
	/**
	 * Last configuration taken as the server's copy; null until one is applied or set, which makes
	 * every push count as changed.
	 */
	private Configuration currentConfiguration = null;
	/**
	 * Gives access to the account manager, node menus and change notification used throughout.
	 */
	private QnextServerCore client = null;
	/**
	 * Updater thread currently running; while non-null, further pushes are queued onto it rather
	 * than starting a second thread.
	 */
	private ServerStorageUpdater syncThread = null;

	/**
	 * Typical constructor
	 * @param client
	 */
	public ConfigSyncManager(QnextServerCore client)
	{
		// The account manager is reached through this object at call time, so the current account
		// is whichever is active when each method runs.
		this.client = client;
	}

	/**
	 * Suspend
	 */
	public void suspend()
	{
		// Calls nest: each suspend needs a matching resume before updates flow again.
		suspendCount++;
	}

	/**
	 * Check for a suspended condition
	 * @return
	 */
	public boolean isSuspended()
	{
		return suspendCount > 0;
	}

	/**
	 * Resume
	 */
	public void resume()
	{
		// Surplus resumes are ignored, so the count never goes below zero.
		if (suspendCount > 0)
		{
			suspendCount--;

			// Deferred updates collapse into one. For example, suspend twice and then update three
			// times, giving a count of 2 and a pending count of 3. The first resume drops the
			// count to 1, resets pending and calls updateServer, which is still suspended and sets
			// pending to 1. The second resume drops the count to 0 and runs the single real
			// update.
			if (pendingUpdate > 0)
			{
				pendingUpdate = 0;
				updateServer();
			}
		}
	}

	/**
	 * @param config
	 */
	protected void setCurrentConfiguration(Configuration config)
	{
		if (config != null)
			currentConfiguration = config;

		// Clearing the updater here means the next push is checked against the new configuration
		// and starts a fresh thread.
		syncThread = null;
	}

	/**
	 * Returns true if we need to store to the server. Compares config - usually
	 * locally-supplied with currentConfiguration - that retrieved from the
	 * server. If the current account hasn't been loaded from the server yet,
	 * then currentConfiguration is null and we CAN do a blanket store.
	 * 
	 * @param config
	 * @return
	 */
	public synchronized boolean isConfigurationChanged(Configuration config)
	{
		if (currentConfiguration != null)
		{
			// A compare result of 0 means the two configurations match, so nothing needs storing.
			int result = config.compare(currentConfiguration);
			if (result == 0)
				return false;
		}
		return true;
	}

	/**
	 * Queues configuration data for the server
	 * @param account
	 * @param config
	 */
	private synchronized void pushConfiguration(Account account, Configuration config)
	{
		// First synchronizer thread kicks off the process.
		if (syncThread == null && !isConfigurationChanged(config))
			return;

		if (syncThread != null)
			syncThread.queueData(config);

		if (syncThread == null)
		{
			// The updater keeps the uid, session ID and private ID the account has at this push.
			syncThread = new ServerStorageUpdater(client, this, account.getUid(), account.getSessionId(), account.getPrivateId(),config);
			syncThread.start();
		}
	}

	/**
	 * @return
	 */
	private boolean updateServer()
	{
		// Always notifies listeners before building the snapshot, which makes it the path taken
		// for peer events and deferred updates.
		return updateConfiguration(true);
	}

	/**
	 * public access to the config updaters.
	 * @param notify
	 * @return
	 */
	public boolean updateConfiguration(boolean notify)
	{
		// While suspended, the request only bumps the pending count and reports false. resume
		// replays it later.
		if (isSuspended())
		{
			pendingUpdate++;
			return false;
		}

		// A current id of 0 means no account is signed in, so there is nothing to snapshot.
		if (client.getAccountManager().getCurrentId() == 0)
			return false;

		if (notify)
			client.notifyConfigChanged();

		Account account = client.getAccountManager().getCurrentEntry();
		// The snapshot is built after notifyConfigChanged, so listeners can adjust state that ends
		// up in it.
		Configuration config = new Configuration(client, account);

		Logger logger = DebugLoggers.getLogger(LogCategory.GENERAL);
		logger.log(Level.INFO, "The user configuration changed...updating server");

		pushConfiguration(account, config);

		return true;
	}

	/**
	 * Handles local non-static peers and non-email groups that do not exist
	 * on the server.
	 */
	private void addMissingPeers()
	{
		// Despite the name, this removes local nodes, not adds them. It must run after mergeNode
		// has flagged every node present on the server, because the flag decides what stays.
		NodeTreeManager peers = client.getAccountManager().getCurrentEntry().getPeers();
		Object[] nodeArray = peers.getNodeArray();

		for (int i = 0; i < nodeArray.length; i++)
		{
			PeerNode peerNode = (PeerNode) nodeArray[i];
			// A node is removed only when all of these hold: it is unflagged, it is not static,
			// and it is either a group outside an email container or a peer client.
			// Email-container groups and other node kinds stay.
			if (!peerNode.existsOnServer() && 
					((peerNode.isGroup() && 
							  !peerNode.getContainer().isEmailContainer())  || peerNode.isPeerClient()) && 
				!peerNode.getStatic())
			{
				peers.removeChild(peerNode.getParent(), peerNode);
			}
		}
	}

	/**
	 * @param account
	 * @param parent
	 * @param node
	 */
	private void mergeNode(Account account, PeerNode parent, Node node)
	{
		// Matches on both UID and name, so a renamed server node is not found here and gets a new
		// local node.
		PeerNode peerNode = parent.findChild(node.getUID(), node.getName());
		if (peerNode == null)
		{
			Logger logger = DebugLoggers.getLogger(LogCategory.GENERAL);
			logger.log(Level.INFO, "Merging: " + DebugStrings.describeUid(node.getUID()) + " " + node.getName());

			// Group UIDs become plain PeerNodes and every other UID becomes a PeerNodeClient, each
			// with its own attribute value.
			if (node.getUID() == PeerConstants.UID_PEER_GROUP)
				peerNode = new PeerNode(account.getPeers(), node.getName(), node.getUID(),
						6);
			else
				peerNode = new PeerNodeClient(account.getPeers(), node.getName(), node.getUID(),
						22);

			account.getPeers().addChild(parent, peerNode);
		}
		// The server name always wins, even for a node that already existed locally.
		peerNode.setName(node.getName());

		peerNode.setExistsOnServer(true);
		Node[] children = node.getChildren();
		// Depth-first recursion: each server child is merged under the local node just found or
		// created, so the local tree mirrors the server's nesting.
		for (int i = 0; i != children.length; i++)
			mergeNode(account, peerNode, children[i]);
	}

	/**
	 * @param config
	 */
	private void mergeContacts(Configuration config)
	{
		Account account = client.getAccountManager().getCurrentEntry();
		try
		{
			// Any exception is printed and swallowed. A failure partway leaves earlier merges in
			// place and skips the removal of local-only peers.
			Node contacts = config.getQnextContainer().getContacts();

			// Top-level server contacts are merged under the local friends node.
			PeerNode parent = account.getPeers().getFriendsNode();

			Node[] children = contacts.getChildren();
			for (int i = 0; i != children.length; i++)
				mergeNode(account, parent, children[i]);

			addMissingPeers();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * @param account
	 */
	private void removeStaleBans(Account account)
	{
		PeerEntry[] bannedList = account.getBanned().getBans();

		for (int i = 0; i < bannedList.length; i++)
		{
			// User was blocked locally then server removed?
			if (!bannedList[i].isNew())
			{
				System.err.println("Removing local ban not found on server: " + bannedList[i].getName());
				account.getBanned().removeBan(bannedList[i].getUID());
			}
		}
	}

	/**
	 * @param account
	 * @param badUser
	 */
	private void mergeBan(Account account, NodeBan badUser)
	{
		// An existing ban keeps its local name, time and reason. Only new bans copy those fields
		// from the server.
		PeerEntry mergedBan = account.getBanned().findBan(badUser.getUID());
		if (mergedBan == null)
		{
			mergedBan = account.getBanned().addBan(badUser.getName(), badUser.getUID(), badUser.getTime());

			// A null or empty reason from the server leaves the new ban's reason unset.
			if (badUser.getReason() != null && badUser.getReason().length() > 0)
				mergedBan.setReason(badUser.getReason());

			{
				Logger logger = DebugLoggers.getLogger(LogCategory.GENERAL);
				logger.log(Level.INFO, "Merging ban: " + DebugStrings.describeUid(badUser.getUID()) + " " + badUser.getName());
			}
		}

		// Mark as being valid
		mergedBan.setNew(true);
	}

	/**
	 * @param config
	 */
	private void mergeBans(Configuration config)
	{
		Account account = client.getAccountManager().getCurrentEntry();
		try
		{
			Node bans = config.getQnextContainer().getBans();

			Node[] children = bans.getChildren();
			// Children that are not NodeBan are skipped, and all marking finishes before
			// removeStaleBans runs.
			for (int i = 0; i != children.length; i++)
				if (children[i] instanceof NodeBan) 
					mergeBan(account, (NodeBan) children[i]);

			removeStaleBans(account);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * @param list
	 * @param prefix
	 * @return
	 */
	private ArrayList<String> filterByPrefix(ArrayList<String> list, String prefix)
	{
		// Uses a plain startsWith test with no separator, so prefix "Chat" keeps both "Chat.size"
		// and "ChatRoom.x". The input list is left unchanged.
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).startsWith(prefix))
				result.add(list.get(i));

		return result;
	}

	/**
	 * @param nodeMenuData
	 */
	private void restoreMenuData(ArrayList<String> nodeMenuData)
	{
		ServiceManager menus = client.getNodeMenus();
		for (int i = 0; i < menus.size(); i++)
		{
			PeerNodeMenu menu = (PeerNodeMenu) menus.get(i);

			// Each menu receives only the entries starting with its own name. Menus whose names
			// prefix one another both receive the shared entries.
			ArrayList<String> filteredData = filterByPrefix(nodeMenuData, menu.getName());
			menu.restoreServerStorageData(filteredData);
		}
	}

	private void applyHeader(Header header)
	{
		Account account = client.getAccountManager().getCurrentEntry();

		// Every header field overwrites the local setting unconditionally. Nothing here merges
		// with local values.
		account.settings.setCloseAction(header.getOnClose());
		account.settings.setShowOnClose(header.getShowOnClose());
		account.settings.setDisplayMode(header.getDisplayType());

		account.settings.setShowOffline(header.getShowOffline());
		account.settings.setShowEmptyGroups(header.getShowEmptyGroups());

		account.settings.setSortOrder(header.getSortType());

		account.settings.setShowContainers(header.getShowContainers());
		account.settings.setShowEmails(header.getShowEmails());

		account.setStatus(header.getAccountStatus());
		account.setStatusMessage(header.getAccountMessage());

		account.setLinked(header.getLinked());
		account.setSorted(header.getSortEvents());

		account.setNotifyEnabled(header.getShowNotify());
		account.setHighlighted(header.getHiliteOnline());
		account.setIdleTime(header.getSetAwayIdleTime());
		account.setEimEnabled(header.getInitEIMRequired());
	}

	/**
	 * @param groups
	 */
	private void applyGroupOrder(Order groups)
	{
		PeerPathList list = client.getAccountManager().getCurrentEntry().getGroups();

		String[] array = groups.getList();
		// An empty server list keeps the local order as it is. A non-empty list replaces the order
		// entirely.
		if (array.length > 0)
		{
			list.clear();
			// Null entries are skipped with a warning, so the rebuilt list can be shorter than the
			// server's.
			for (int i = 0; i < array.length; i++)
				if (array[i] != null)
					list.addPath(array[i]);
				else
					System.err.println("Warning: server returned a null group in Order");
		}
	}

	/**
	 * @param containers
	 */
	private void applyContainerOrder(Order containers)
	{
		PeerNameList list = client.getAccountManager().getCurrentEntry().getContainers();

		String[] array = containers.getList();
		if (array.length > 0)
		{
			list.clear();
			// Same rules as the group order: replace only when the list is non-empty, and skip
			// nulls.
			for (int i = 0; i < array.length; i++)
				if (array[i] != null)
					list.addName(array[i]);
				else
					System.err.println("Warning: server returned a null container in Order");
		}
	}

	/**
	 * @param emailAccounts
	 *   	email accounts from the server
	 *  
	 * Remove any local email accounts that the server does not have.
	 */
	private void removeStaleAccounts(List<EmailAccount> emailAccounts)
	{
		EmailAccountList accounts = client.getAccountManager().getCurrentEntry().getEmailAccounts();
		// The local accounts are read into an array first, and the loop walks that array while
		// accounts are removed.
		AccountSource[] locals    = accounts.getAccounts();

		for (int i = 0; i < locals.length; i++)
		{
			boolean remoteFound = false;

			for (int j = 0; j < emailAccounts.size(); j++)
			{
				// A local account survives when the server has one with the same protocol,
				// compared with ==, and the same username ignoring case.
				if (locals[i].getProtocol() == emailAccounts.get(j).getProtocol() &&
					locals[i].getUsername().equalsIgnoreCase(emailAccounts.get(j).getUsername()))
				{
					remoteFound = true;
					break;
				}
			}

			if (!remoteFound)
			{
				System.err.println("Removing email account not found on server: " + locals[i].getUsername());

				accounts.removeAccount(locals[i]);
			}
		}
	}

	/**
	 * @param emailAccounts
	 * 
	 * Make sure every account that the server sent down exists locally
	 */
	private void addMissingAccounts(List<EmailAccount> emailAccounts)
	{
		EmailAccountList accounts = client.getAccountManager().getCurrentEntry().getEmailAccounts();
		for(int i = 0; i < emailAccounts.size(); i++)
		{
			// Lookup is by username and protocol. Only accounts that lookup misses are created.
			if (accounts.findAccount(emailAccounts.get(i).getUsername(), emailAccounts.get(i).getProtocol()) == null)
			{
				System.err.println("Adding email account: " + emailAccounts.get(i).getUsername());

				// The password is passed at creation and set again after the protocol is set.
				AccountSource accountSource = accounts.createAccount(emailAccounts.get(i).getUsername(), emailAccounts.get(i).getPassword());
				accountSource.setProtocol(emailAccounts.get(i).getProtocol());
				accountSource.setPassword(emailAccounts.get(i).getPassword());
				
				// Every newly created account gets its general group here, before applyAccounts
				// syncs groups for it.
				EmailContactSync.ensureGeneralGroup(client.getAccountManager().getCurrentEntry(), accountSource);
			}
		}
	}

	/**
	 * @param entries
	 * @return
	 * 
	 * Map EmailEntry items to DataRecords
	 */
	private DataRecord[] toContactEntries(List entries)
	{
		DataRecord[] visible = new DataRecord[entries.size()];
		for(int i = 0; i < entries.size(); i++)
		{
			EmailEntry email = (EmailEntry) entries.get(i);
			// Only two of the record fields are filled: the name goes in the second field and the
			// email in the sixth. getValue6 later reads that email back as a contact's unique tag.
			visible[i] = new DataRecord("", email.getName(), "", "", "", email.getEmail(), "", "", "", "", "", "", "", "", "", "", "", "");
		}

		return visible;
	}
	
	/**
	 * @param list
	 * @param title
	 * @return
	 */
	private boolean containsIgnoreCase(List<String> list, String title)
	{
		// Linear scan. An empty list always yields false.
		for(int i = 0; i < list.size(); i++)
		{
			if(list.get(i).equalsIgnoreCase(title))
				return true;
		}
		return false;
	}

	/**
	 * @param remoteAccount
	 * @param localAccount
	 * 
	 * Sync the groups and group members of a local email account with the server's copy
	 */
	private void syncAccountGroups(EmailAccount remoteAccount, AccountSource localAccount)
	{
		// First pass: removes local groups that the server lacks, unless they carry the
		// BLOCKDELETE bit. Non-group children are untouched.
		PeerNode[] children = localAccount.getChildren();
		for(int i = 0; i < children.length; i++)
		{
			int attributes = children[i].getAttributes();

			// Groups with bit 0x20 set are never handed to removeChild, even when the server
			// lacks them.
			if (children[i].isGroup() && (attributes & PeerNode.BLOCKDELETE) == 0)
			{
				if (remoteAccount.findGroup(children[i].getName()) == null)
				{
					client.getAccountManager().getCurrentEntry().getPeers().removeChild(localAccount, children[i]);
				}
			}
		}

		// Add any groups that the server has and the client is missing
		List remoteGroups = remoteAccount.getGroups();
		for(int i = 0; i < remoteGroups.size(); i++)
		{
			// Does the server group exist locally?
			if (localAccount.findGroup(((EmailGroup) remoteGroups.get(i)).getName()) == null)
			{
				// New groups get attribute value 6. The group named exactly "General" also gets
				// BLOCKDELETE, so the first pass of later syncs never removes it.
				int attributes = 6;
				if(((EmailGroup) remoteGroups.get(i)).getName().equals("General"))
						attributes |= PeerNode.BLOCKDELETE;

				// Missing local group
				PeerNode missing = new PeerNode(client.getAccountManager().getCurrentEntry().getPeers(),
											    ((EmailGroup) remoteGroups.get(i)).getName(),
											    PeerConstants.UID_PEER_GROUP,
											    attributes);

				client.getAccountManager().getCurrentEntry().getPeers().addChild(localAccount, missing);
			}
		}

		// Sync the email contacts of each group with the server's member list
		for(int i = 0; i < remoteGroups.size(); i++)
		{
			// This runs after the add pass, so each server group should now exist locally. The
			// null check skips any group the lookup still misses.
			PeerNode localGroup = localAccount.findGroup(((EmailGroup) remoteGroups.get(i)).getName());

			List members = ((EmailGroup)remoteGroups.get(i)).getMembers();
			if (localGroup != null)
			{
				PeerNode[] contacts = localGroup.getChildren();

				for(int j = 0; j < contacts.length; j++)
				{
					if(contacts[j].isEmailClient())
					{
						EmailPeerNode email = (EmailPeerNode) contacts[j];
						// Local email contacts whose unique tag is not among the server members
						// (ignoring case) go to removeChild.
						if(!containsIgnoreCase(members, email.getUniqueTag()))
						{
							client.getAccountManager().getCurrentEntry().getPeers().removeChild(localGroup, email);
						}
					}
				}

				for(int j = 0; j < members.size(); j++)
				{
					// A member with no local contact gets a new EmailPeerNode with an empty name.
					// That node stays unnamed and non-static unless a matching visible record is
					// found below.
					EmailPeerNode email = localGroup .findEmailContact((String) members.get(j));
					
					if (email == null)
					{
						email = new EmailPeerNode(client.getAccountManager().getCurrentEntry().getPeers(), "", PeerNode.ALLOWPEERZONESHARE);

						client.getAccountManager().getCurrentEntry().getPeers().addChild(localGroup, email);
					}
						
					// Fill in the node from the account's contact data
					DataRecord contact = EmailContactSync.findContact(localAccount.getVisibleEntries(), (String) members.get(j));
					// Contact details come from the account's visible entries. applyAccounts sets
					// those from the server before calling this method, so they reflect the server
					// copy.
					if(contact != null)
					{
						email.setName(EmailAccountDialog.displayName(contact));
						email.setUniqueTag(contact.getValue6());
						email.setStatic(true);
					}
				}
			}
		}
	}

	/**
	 * @param remoteAccounts
	 * 
	 * Apply password, sync on start, move new to visible, protocol and contacts from the server
	 */
	private void applyAccounts(List<EmailAccount> remoteAccounts)
	{
		EmailAccountList accounts = client.getAccountManager().getCurrentEntry().getEmailAccounts();
		for(int i = 0; i < remoteAccounts.size(); i++)
		{
			EmailAccount remoteAccount = remoteAccounts.get(i);
			// Accounts are matched by username and protocol. After addMissingAccounts this should
			// find each server account, and any still missing is skipped.
			AccountSource localAccount = accounts.findAccount(remoteAccount.getUsername(), remoteAccount.getProtocol());

			// Pre-conditions
			if (localAccount != null)
			{
				localAccount.setPassword(remoteAccount.getPassword());
				localAccount.setAutoSync(remoteAccount.isSyncOnStart());
				localAccount.setNewVisible(remoteAccount.isMoveNewToVisible());
				localAccount.setProtocol(remoteAccount.getProtocol());

				// Visible and hidden entries must be replaced before syncAccountGroups, which
				// reads the visible entries to fill member contacts.
				localAccount.setVisibleEntries(toContactEntries(remoteAccount.getVisible()));
				localAccount.setHiddenEntries(toContactEntries(remoteAccount.getHidden()));
			
				syncAccountGroups(remoteAccount, localAccount);
				
				EmailContactSync.syncGroupContacts(client.getAccountManager().getCurrentEntry(), localAccount, localAccount.getVisibleEntries());
			}
		}
	}

	/**
	 * @param list
	 */
	private void syncEmailAccounts(List<EmailAccount> list)
	{
		// Order matters: stale accounts go first, then missing ones are created, so applyAccounts
		// can find every server account locally.
		removeStaleAccounts(list);
		addMissingAccounts(list);
		applyAccounts(list);
	}

	/**
	 * @param config
	 */
	public void applyConfiguration(Configuration config)
	{
		// Ignored when the config is null or no account is signed in (current id 0).
		if (config != null && client.getAccountManager().getCurrentId() != 0)
		{
			if (config.isValid())
			{
				// Stored before applying, so updates triggered while applying compare against this
				// server copy.
				currentConfiguration = config;

				applyHeader(config.getHeader());

				applyGroupOrder(config.getGroupOrder());
				applyContainerOrder(config.getContainerOrder());

				// Contacts are merged before bans. Each step catches its own exceptions, so a
				// failure in one does not stop the later steps.
				mergeContacts(config);
				mergeBans(config);

				restoreMenuData(config.getPeerNodeNenuData());

				syncEmailAccounts(config.getEmailAccounts());
			} else
			{
				System.err.println("Invalid configuration data received from server");
				// On invalid data the baseline becomes a snapshot of local state. Later pushes are
				// then compared with it instead of being treated as a blanket store.
				currentConfiguration = new Configuration(client, client.getAccountManager().getCurrentEntry());
			}
		}
	}
	
	/**
	 * @param serverData
	 */
	public void onLoginData(ArrayList serverData)
	{
		// Non-empty login data is only reported and otherwise unused.
		if(serverData != null && serverData.size() > 0)
		{
			System.err.println("Login user data returned but not implemented");
		}
	}

	/**
	 * @param event
	 */
	public void updateEvent(PeerEvent event)
	{
		// Only events flagged as needing a server update trigger a push, and that push always
		// notifies listeners.
		if(event.isServerUpdateRequired())
			updateServer();
	}
}
