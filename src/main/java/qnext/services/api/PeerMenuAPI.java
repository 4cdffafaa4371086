package qnext.services.api;

import com.zalrelix.comm.ProxyEx;

import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.spellchecker.SpellChecker;
import com.zalrelix.spellchecker.UserDictionary;
import com.zalrelix.spellchecker.WordDictionary;
import com.zalrelix.utility.Toolbox;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.PeerConstants;
import qnext.client.dialog.AlertDialog;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.AvatarChangeListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.portmapping.ProxySettings;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.SubscriberNode;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.Account;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNameList;
import qnext.gui.contacts.ContactTree;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.protocol.ErrorCodes;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.menu.ThemesMenuHandler;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;

/**
 * Builds a connection from a node menu event to the server.
 */
public final class PeerMenuAPI extends BaseAPI
{
   /**
    * Counter for uids handed out by createNode(PeerNodeSubscriber, int) when the caller passes 0.
    * It starts at -1000 and counts down, so the first generated uid is -1000 and the next is
    * -1001.
    */
   private static int nodeIdCounter = PeerConstants.UID_PROTOCOL_USERBASE;
   /**
    * Counter for protocol node uids. It counts down from -200, so after 800 protocol nodes it
    * reaches -1000, the first value of nodeIdCounter.
    */
   private static int protocolNodeIdCounter = PeerConstants.UID_PROTOCOL_BASE;

   public SkinAPI skin = null;

   public PeerMenuAPI(QnextServerCore server)
   {
      super.setServer(server);
      skin = new SkinAPI(server);
   }

   /**
    * Returns an instance of the UDP manager Allows message traffic through any
    * open UDP sockets.
    * 
    * @return UDPAPI
    */
   public UDPAPI getUDPManager()
   {
      return server.udpSocketManager.api;
   }

   /**
    * Returns the contact window manager
    * 
    * @return ContactWindowManager
    */
   public ContactWindowManager getContactWindowManager()
   {
      return server.getContactWindowManager();
   }

   /**
    * Creates a remote user node for the buddy list This is a local node, no data
    * can travel through it
    * 
    * @param newSubscriber
    *           Subscriber for the new node, the user name for the subscriber
    *           must be of the form machine.userName
    * @param newUid
    *           Uid of the new node, if 0 a new uid is assigned
    * @return PeerNodeWrapper
    */
   public PeerNodeWrapper createNode(PeerNodeSubscriber newSubscriber, int newUid)
   {
      NodeTreeManager treeMan = server.getAccountManager().getCurrentEntry().getPeers();
      int uid = newUid;
      // Only a uid of 0 draws from the counter. Any other value, negative ones included, is used
      // as given and leaves the counter unchanged.
      if (newUid == 0)
      {
         uid = PeerMenuAPI.nodeIdCounter;
         PeerMenuAPI.nodeIdCounter -= 1;
      }
      SubscriberNode newNode = new SubscriberNode(treeMan, newSubscriber, uid);
      return new PeerNodeWrapper(server, newNode);
   }

   /**
    * Creates a protocol node
    * 
    * @param newSubscriber
    *           Subscriber for the new node, the subscriber decides what kind of
    *           data the node handles, for public and private conversations
    * @return PeerNodeWrapper Remote node that is a protocol client
    */
   public PeerNodeWrapper createNode(ProtocolSubscriber newSubscriber)
   {
      NodeTreeManager treeMan = server.getAccountManager().getCurrentEntry().getPeers();
      // The post-decrement passes the current value and then lowers it, so the first protocol node
      // gets -200 and the next gets -201.
      ExternalNode newNode = new ExternalNode(treeMan, newSubscriber, PeerMenuAPI.protocolNodeIdCounter--);
      return new PeerNodeWrapper(server, newNode);
   }

   /**
    * Attempts to add a protocol node to buddy list
    * 
    * @return boolean Successful add operation is true, fail is false
    * @param newNode
    *           PeerNodeWrapper Protocol node to add
    */
   public boolean addProtocolNode(PeerNodeWrapper newNode)
   {
      boolean returnBool = false;
      // A node that is not a protocol node returns false without touching the tree.
      if (newNode.isProtocolNode())
      {
         NodeTreeManager treeMan = server.getAccountManager().getCurrentEntry().getPeers();
         PeerNode protocolNode = treeMan.getProtocolsNode();
         // The protocols parent is wrapped again on every call, so children are added through a
         // fresh wrapper each time.
         PeerNodeWrapper wrapNode = new PeerNodeWrapper(server, protocolNode);
         returnBool = wrapNode.addChild(newNode);
      }
      return returnBool;
   }

   /**
    * Retrieve the broadcast node for a remote node
    * 
    * @param uid
    *           The unique id of the remote node
    * @return The broadcast node belonging to the remote node, a new one is
    *         created for each call. A null is returned if the remote node is not
    *         online or the uid is invalid
    */
   public BroadcastNode getBroadcastNode(int uid)
   {
      PeerNode newNode = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
      if (newNode != null)
      {
         // Only the node's first thread is used. Each call builds a new BroadcastNode around it.
         if (newNode.threads.getThreadCount() > 0)
            return new BroadcastNode(newNode.threads.getThread(0));
      }
      return null;
   }

   /**
    * Returns the file handler of an external client node
    * 
    * @param uid
    *           The uid of the subscriber node
    * @return ExternalFileHandler A file handler that is bound to a buddy subscriber
    *         client
    */
   public ExternalFileHandler getFileHandler(int uid)
   {
      PeerNode targetNode = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
      if (targetNode != null)
      {
         // Only external client nodes have a file handler. The cast below relies on such nodes
         // being SubscriberNode instances, and the same uid is passed on to the client.
         if (targetNode.isExternalClient())
         {
            SubscriberNode protocolNode = (SubscriberNode) targetNode;
            return protocolNode.getSubscriber().getClient().getFileHandler(uid);
         }
      }
      return null;
   }

   /**
    * Read if a debug token is present
    * 
    * @param token
    * @return boolean
    */
   public boolean hasDebugToken(String token)
   {
      return server.hasDebugToken(token);
   }

   /**
    * Adds an event to the event queue of every node with the event's uid
    * 
    * @param newEvent
    *           NodeEvent
    */
   public void addEvent(NodeEvent newEvent)
   {
      NodeTreeManager nodes = server.getAccountManager().getCurrentEntry().getPeers();
      ArrayList allNodes = nodes.getNodesByUid(newEvent.getUID());
      // The node with this uid is selected before the event is queued. Every node sharing the uid,
      // not just the first, gets the event.
      selectUserNode(newEvent.getUID());
      for (int i = 0; i < allNodes.size(); i++)
      {
         PeerNode pNode = (PeerNode) allNodes.get(i);
         pNode.event.addEvent(newEvent);
      }
   }

   /**
    * Have all nodes add an array of events to their event handlers
    * 
    * @param newEvent
    *           NodeEvent
    */
   public void addEvent(NodeEvent[] newEvent)
   {
      // An empty array does nothing. Otherwise the uid of the first event picks both the target
      // nodes and the selected node, so all events in the array are expected to share that uid.
      if (newEvent.length > 0)
      {
         NodeTreeManager nodes = server.getAccountManager().getCurrentEntry().getPeers();
         ArrayList allNodes = nodes.getNodesByUid(newEvent[0].getUID());
         selectUserNode(newEvent[0].getUID());
         for (int i = 0; i < allNodes.size(); i++)
         {
            PeerNode pNode = (PeerNode) allNodes.get(i);
            pNode.event.addEvents(newEvent);
         }
      }
   }

   /**
    * Removes an event from the queue
    * 
    * @param newEvent
    *           NodeEvent
    */
   public void removeEvent(NodeEvent newEvent)
   {
      NodeTreeManager nodes = server.getAccountManager().getCurrentEntry().getPeers();
      ArrayList allNodes = nodes.getNodesByUid(newEvent.getUID());
      // Unlike addEvent, removal does not change which user node is selected.
      for (int i = 0; i < allNodes.size(); i++)
      {
         PeerNode pNode = (PeerNode) allNodes.get(i);
         pNode.event.removeEvent(newEvent);
      }
   }

   /**
    * Removes a list of events from the queue
    * 
    * @param newEvent
    *           NodeEvent[]
    */
   public void removeEvent(NodeEvent[] newEvent)
   {
      if (newEvent.length > 0)
      {
         // As in addEvent(NodeEvent[]), the first event's uid decides which nodes are searched,
         // and an empty array does nothing.
         NodeTreeManager nodes = server.getAccountManager().getCurrentEntry().getPeers();
         ArrayList allNodes = nodes.getNodesByUid(newEvent[0].getUID());
         for (int i = 0; i < allNodes.size(); i++)
         {
            PeerNode pNode = (PeerNode) allNodes.get(i);
            pNode.event.removeEvents(newEvent);
         }
      }
   }

   /**
    * Return a list of events for the handler with given uid
    * 
    * @param uid
    *           int
    * @param className, If null return all events
    * @return NodeEvent[]
    */
   public NodeEvent[] getHandlerEvents(int uid, Class className)
   {
      PeerNode pNode = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
      // An unknown uid yields an empty array rather than null.
      if (pNode != null)
         return pNode.event.getEvents(className);
      else
         return new NodeEvent[0];
   }

   /**
    * Get an event count for the specific node
    * 
    * @param uid
    *           int
    * @param className, If null return all events
    * @return int
    */
   public int getHandlerEventCount(int uid, Class className)
   {
      int returnVal = 0;
      PeerNode pNode = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
      // An unknown uid counts as 0 events.
      if (pNode != null)
         returnVal = pNode.event.getEventCount(className);
      return returnVal;
   }

   /**
    * Return the next event for the handler with given uid
    * 
    * @param uid
    *           int
    * @param className
    *           Next event must be an instance of this class
    * @return NodeEvent
    */
   public NodeEvent getNextHandlerEvent(int uid, Class className)
   {
      PeerNode pNode = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
      if (pNode != null)
         return pNode.event.getNextEvent(className);
      else
         return null;
   }

   /**
    * Creates a window flasher
    * 
    * @param title
    *           Title of the window to flash
    * @param flashSpeed
    *           if 0 use a preset flash rate of 1500 MS
    * @return Flasher, May return null for failure
    */
   public Flasher createFlasher(String title, int flashSpeed)
   {
      int winHandle = 0;
      // A flash speed of 0 selects the 1500 ms default. Any other value, negative included, is
      // passed through.
      if (flashSpeed == 0)
         flashSpeed = PeerConstants.FLASH_TIME;
      winHandle = server.nativeLink.getWindowHandle(title);
      // A handle of 0 means no window with this title was found, so no flasher is built.
      if (winHandle == 0)
         return null;
      else
         return new Flasher(server.nativeLink, winHandle, flashSpeed);
   }

   /**
    * Get a list of currently logged in users that match the requirements Note
    * that the local machine does not list itself Array list contains nodes of
    * type PeerNodeWrapper
    * 
    * @param excludeBuddyNodes
    *           If true exclude nodes that exist in the the buddy list but not in
    *           the local machine list
    * @param includeExternalNodes
    *           Include external nodes
    * @param involvePeerNodes
    *           Include nodes that use the peer messenger
    * @param includeEmailNodes
    *           Include nodes that use email messaging
    * @param noSpecial
    *           If true then only include normal user nodes
    * @return java.util.ArrayList
    */
   public ArrayList getUsers(boolean excludeBuddyNodes, boolean includeExternalNodes, boolean involvePeerNodes, boolean includeEmailNodes, boolean noSpecial)
   {
      // The filter takes its flags in a different order from this method's parameters:
      // includeEmailNodes goes third, involvePeerNodes goes sixth, and two positions are fixed to
      // false. Keep this mapping if either signature changes.
      ArrayList arrayList = server.getAccountManager().getCurrentEntry().getPeers().getFilteredNodes(excludeBuddyNodes, includeExternalNodes, includeEmailNodes, false, noSpecial, involvePeerNodes, false);
      Object[] nodes = arrayList.toArray();
      ArrayList returnArray = new ArrayList();
      for (int i = 0; i < nodes.length; i++)
      {
         PeerNode newNode = (PeerNode) nodes[i];
         // Null entries are skipped. Each kept entry is replaced by the result of getNode for its
         // uid.
         if (newNode != null)
            returnArray.add(getNode(newNode.getUID()));
      }
      return returnArray;
   }

   /**
    * Allows a handler to place a key-object as pending Anybody with access to
    * the handler may invoke the finishPending call later
    * 
    * @param name
    *           Name of handler the object is pending for
    * @param handlerUid
    *           Uid of handler the object is pending for
    * @param newObject
    *           Pending object to add to list
    */
   public void addPendingObject(String name, int handlerUid, Object newObject)
   {
      server.pendingManager.add(name, handlerUid, newObject);
   }

   /**
    * Removes all nodes with given UID from all menus
    * 
    * @param uid
    *           int
    */
   public void removeMenuNodes(int uid)
   {
      server.notifyNodeRemoved(uid);
   }

   /**
    * Updates the online status for a node
    * 
    * @param userID
    *           User unique ID
    * @param isOnline
    *           Is user online?
    */
   public void setNodeOnline(int userID, boolean isOnline)
   {
      NodeTreeManager tree = server.getAccountManager().getCurrentEntry().getPeers();
      tree.refreshNodes(userID, isOnline);
   }

   /**
    * Adds a client subscriber to subscriber list
    * 
    * @param newSub
    *           ClientSubscriber
    */
   public void addClientSubscriber(ClientSubscriber newSub)
   {
      // The subscriber's name is registered with the account containers before the subscriber
      // joins the server list. removeClientSubscriber undoes both steps.
      server.getAccountManager().getCurrentEntry().getContainers().addName(PeerNameList.getSubscriberName(newSub));
      server.getSubscriberList().add(newSub);
   }

   /**
    * Remove a subscriber from buddy list
    * 
    * @param remSub
    *           ClientSubscriber
    */
   public void removeClientSubscriber(ClientSubscriber remSub)
   {
      server.getAccountManager().getCurrentEntry().getContainers().removeName(PeerNameList.getSubscriberName(remSub));
      server.getSubscriberList().remove(remSub);
   }

   /**
    * Post an email message
    * 
    * @param toAddress
    *           Target email address
    * @param subjectAddress
    *           email subject
    * @param emailBody
    *           email body
    */
   public boolean postEmail(String toAddress, String subjectAddress, String emailBody)
   {
      Account account = server.getAccountManager().getCurrentEntry();
      // The email counts as sent only when the reply's error code equals 1. Any other code returns
      // false.
      return server.serverLayer.sendEmailChat(account.getUid(), account.getSessionId(), account.getPrivateId(), toAddress, subjectAddress, emailBody).getErrorCode() == ErrorCodes.OPERATION_COMPLETED;
   }

   /**
    * Create a client from a file
    * 
    * @param jarFile
    *           File source for the client
    * @return PeerClient
    */
   public PeerClient createClient(String jarFile)
   {
      return server.createClient(jarFile);
   }

   /**
    * Create a service from a file
    * 
    * @param jarFile
    *           File source for the service
    * @return PeerService
    */
   public PeerService createService(String jarFile)
   {
      return server.createService(jarFile);
   }

   /**
    * Create a configuration from a file
    * 
    * @param jarFile
    *           File source for the zone
    * @return PeerConfiguration
    */
   public PeerConfiguration createConfiguration(String jarFile)
   {
      return server.createConfiguration(jarFile);
   }

   /**
    * Create a live extension from a file
    * 
    * @param jarFile
    *           Source file
    * @return LiveZonePanel Returns a template for the extension, consumers must
    *         call the role of the object
    */
   public LiveZonePanel createLiveExtension(String jarFile)
   {
      return server.createLivePanel(jarFile);
   }

   /**
    * Create an HTTP application from a file
    * 
    * @param jarFile
    *           Source file
    * @return HTTPApplication Returns a template for the application, consumers
    *         must call the role of the object
    */
   public HTTPApplication createHTTPApplication(String jarFile)
   {
      return server.createHttpApplication(jarFile);
   }

   /**
    * Get a client template by client name NOTE: This method will only retrieve
    * services that were loaded as templates Roles are not templates in ZoneLoader
    * 
    * @param templateName
    *           String
    * @return PeerClient
    */
   public PeerClient getTemplateClient(String templateName)
   {
      return (PeerClient) server.getClients().findByIdentification(templateName);
   }

   /**
    * Get a service template by service name NOTE: This method will only retrieve
    * services that were loaded as templates Roles are not templates in ZoneLoader
    * 
    * @param templateName
    *           String
    * @return PeerService
    */
   public PeerService getTemplateService(String templateName)
   {
      return (PeerService) server.getServices().findByIdentification(templateName);
   }

   /**
    * Get a configuration template by configuration name NOTE: This method will
    * only retrieve configurations that were loaded as templates Roles are not
    * templates in ZoneLoader
    * 
    * @param templateName
    *           String
    * @return PeerConfiguration
    */
   public PeerConfiguration getTemplateConfiguration(String templateName)
   {
      return (PeerConfiguration) server.getConfigurations().findByIdentification(templateName);
   }

   /**
    * Get a live extension template by extension name NOTE: This method will only
    * retrieve extensions that were loaded as templates Roles are not templates
    * in ZoneLoader
    * 
    * @param templateName
    *           String
    * @return LiveZonePanel Returns a template for the object, consumers must call
    *         the role of the object
    */
   public LiveZonePanel getTemplateLiveExtension(String templateName)
   {
      return (LiveZonePanel) server.getLiveZonePanels().findByIdentification(templateName);
   }

   /**
    * Get an HTTPApplication template by client name NOTE: This method will only
    * retrieve applications that were loaded as templates Roles are not templates
    * in ZoneLoader
    * 
    * @param templateName
    *           String
    * @return HTTPApplication
    */
   public HTTPApplication getTemplateHTTPApplication(String templateName)
   {
      return (HTTPApplication) server.getHttpApplications().findByIdentification(templateName);
   }

   /**
    * Send a typing message
    * 
    * @param target
    *           Node to send event to
    * @param isTyping
    *           if true typing, if false not typing
    * @param sequenceNumber
    *           Sequence number for message, caller has to track sequence count
    */
   public void sendTypingMessage(int target, boolean isTyping, long sequenceNumber)
   {
      // The body is empty. Only the sequence number and event type carry information.
      ClientEventInstantMessage content = new ClientEventInstantMessage("", sequenceNumber, false, 0);
      // The event type comes from isTyping: 6 when typing, 7 when not.
      ClientEvent event = new ClientEvent(server.getActiveUid(), target, (isTyping ? ClientEvent.CLIENT_EVENT_TYPING_ON : ClientEvent.CLIENT_EVENT_TYPING_OFF), content);
      // Announce
      server.getEventPump().enqueue(event);
   }

   /**
    * Send an empty nudge message
    * 
    * @param target
    *           Node to send event to
    * @param sequenceNumber
    *           Sequence number for message, caller has to track sequence count
    */
   public void sendNudgeMessage(int target, long sequenceNumber)
   {
      ClientEventInstantMessage content = new ClientEventInstantMessage("", sequenceNumber, false, 0);
      // Nudges use event type 8 with an empty body.
      ClientEvent event = new ClientEvent(server.getActiveUid(), target, ClientEvent.CLIENT_EVENT_NUDGE, content);
      // Announce
      server.getEventPump().enqueue(event);
   }

   /**
    * Send a private immediate message
    * 
    * @param target
    *           Node to send event to
    * @param message
    *           Message content
    * @param MessageID
    *           Sequence number for message, caller has to track sequence count
    * @param fltMessage
    *           Set to true if filter failed, message will show in conversation
    * @param fltPurpose
    *           Filter purpose
    */
   public void sendWebMessage(int target, String message, long MessageID, boolean fltMessage, int fltPurpose)
   {
      ClientEventInstantMessage content = new ClientEventInstantMessage(message, MessageID, fltMessage, fltPurpose);
      // Chat text goes out as event type 1. The filter flag and purpose travel inside the content.
      ClientEvent event = new ClientEvent(server.getActiveUid(), target, ClientEvent.CLIENT_EVENT_INSTANT_MESSAGE, content);
      // Announce
      server.getEventPump().enqueue(event);
   }

   /**
    * Return the current proxy settings, if any provided by the user
    * 
    * @return ProxyEx HTTP proxy or null
    */
   public ProxyEx getProxy()
   {
      ProxySettings settings = ProxySettings.getInstance();
      // A new ProxyEx is built on every call from the current settings. When the settings are
      // inactive the caller gets null and no proxy is used.
      if (settings.isActive())
         return new ProxyEx(ProxySettings.toProxyExType(settings.getType()), settings.getHost(), settings.getPort(), settings.getPasswordAuthentication(), settings.getNtlmHost(), settings.getNtlmDomain());
      else
         return null;
   }

   /**
    * Get the status for the current user
    * 
    * @return int
    */
   public int getStatus()
   {
      return server.getAccountManager().getCurrentEntry().getStatus();
   }

   /**
    * Get the status message for the current user. If no message return default
    * status string from gui
    * 
    * @return String
    */
   public String getStatusMessage()
   {
      String resultVal = server.getAccountManager().getCurrentEntry().getStatusMessage();
      // An empty status message falls back to the skin string "account.status.online".
      if (resultVal.length() == 0)
      {
         resultVal = server.skin.findStringTableEntry("account.status.online");
      }
      return resultVal;
   }

   /**
    * Set the status and status message for the current user
    * 
    * @param newStatus
    *           int
    * @param theMessage
    *           String
    */
   public void setStatus(int newStatus, String theMessage)
   {
      // The message is set on the user tree before the status itself changes.
      server.qnextApp.getUserTree().setUserStatus(theMessage);
      server.qnextApp.setStatus(newStatus);
   }

   /**
    * Selects the contact list row of the node with this uid.
    */
   private void selectUserNode(int uid)
   {
      ContactTree tree = server.qnextApp.getUserTree();
      for (int row = 0; row < tree.getRowCount(); row++)
      {
         TreePath path = tree.getPathForRow(row);
         Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
         if ((userObject instanceof PeerNode) && (((PeerNode) userObject).getUID() == uid))
         {
            tree.setSelectionPath(path);
            return;
         }
      }
   }

   /**
    * Returns the node with this uid, or null if the contact list has none
    */
   public PeerNodeWrapper getNode(int uid)
   {
      PeerNode node = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
      if (node == null)
         return null;
      return new PeerNodeWrapper(server, node);
   }

   public Cursor getCursorWait()
   {
      return server.waitCursor;
   }

   public Cursor getCursorNormal()
   {
      return server.defaultCursor;
   }

   /**
    * Returns the directory of the current account, ending with a separator
    */
   public String getAccountPath()
   {
      return server.getUserDirectory();
   }

   public EmoticonManager getEmoticonManager()
   {
      return server.getEmoticonManager();
   }

   public ThemesMenuHandler getThemeMenuHandler()
   {
      return server.getThemesMenuHandler();
   }

   public WordDictionary getDictionary()
   {
      return server.wordDictionary;
   }

   public UserDictionary getUserDictionary()
   {
      return server.userDictionary;
   }

   public SpellChecker getSpellChecker()
   {
      return server.spellChecker;
   }

   /**
    * Returns the node menu with this name, or null if none is loaded
    */
   public PeerNodeMenu getPeerNodeMenu(String name)
   {
      return server.findNodeMenuByName(name);
   }

   public Object getInstanceData(String tag)
   {
      return server.getPersistStore().get(tag);
   }

   public boolean setInstanceData(String tag, Object value, boolean dispose)
   {
      return server.getPersistStore().set(tag, value, dispose);
   }

   public void removeInstanceData(String tag)
   {
      server.getPersistStore().remove(tag);
   }

   public void markInstanceDataDirty()
   {
      server.getPersistStore().mark();
   }

   public boolean addEventListener(PeerEventListener listener)
   {
      return server.peerEventHandler.addListener(listener);
   }

   public boolean removeEventListener(PeerEventListener listener)
   {
      return server.peerEventHandler.removeListener(listener);
   }

   public void postEvent(PeerEvent event)
   {
      server.peerEventHandler.postEvent(event);
   }

   /**
    * Returns the avatar of a contact: size is PeerDescription.AVATAR_SMALL to AVATAR_ANIMATED.
    * With useDefault, a contact without one gets the default avatar of that size.
    */
   public Icon getPeerAvatar(String key, int size, boolean useDefault)
   {
      PeerDescription pd = PeerDescriptionLookup.get(key);
      Icon icon = null;
      if (pd != null)
      {
         switch (size)
         {
            case PeerDescription.AVATAR_SMALL: icon = pd.avatar_small; break;
            case PeerDescription.AVATAR_MEDIUM: icon = pd.avatar; break;
            case PeerDescription.AVATAR_LARGE: icon = pd.avatar_large; break;
            case PeerDescription.AVATAR_ANIMATED: icon = pd.avatar_animation; break;
         }
      }
      if ((icon == null) && useDefault)
         icon = PeerDescriptionLookup.getDefaultAvatar(size);
      return icon;
   }

   public Icon getPeerAvatar(String key, int size)
   {
      return getPeerAvatar(key, size, false);
   }

   public Icon getPeerAvatar(int uid, int size, boolean useDefault)
   {
      return getPeerAvatar(Integer.toString(uid), size, useDefault);
   }

   public Icon getPeerAvatar(int uid, int size)
   {
      return getPeerAvatar(Integer.toString(uid), size, false);
   }

   /**
    * Returns the name, e-mail address and phone number a contact published; unknown ones are empty
    */
   public String[] getPeerDescription(int uid)
   {
      PeerDescription pd = PeerDescriptionLookup.get(Integer.toString(uid));
      if (pd == null)
         return new String[] { "", "", "" };
      return new String[] { pd.name, pd.email, pd.phone };
   }

   public void performContactPopup(SkinPopupMenu menu, int uid, MouseEvent e)
   {
      server.qnextApp.getUserTree().getMouseHandler().showContactPopup(menu, uid, e);
   }

   public boolean addAvatarChangeListener(AvatarChangeListener listener)
   {
      return server.qnextApp.getUserTree().getThumbnails().addAvatarChangeListener(listener);
   }

   /**
    * Shows an alert owned by the application's frame; returns the index of the chosen button
    */
   public int doAlertDialog(SkinApplication owner, ImageIcon icon, String sound, String message, String title, String[] buttons, int selected)
   {
      return AlertDialog.doAlert(server, icon, sound, owner.getFrame(), message, title, buttons, selected);
   }

   public void activateBrowser(String url)
   {
      server.nativeLink.activateBrowser(url);
   }

   public void connectToZone(String url)
   {
      server.getLiveContent().getLiveURL().connectURL(url);
   }

   public void connectToZoneLazy(String url)
   {
      server.getLiveContent().getLiveURL().connectURLLazy(url);
   }

   public void showGameMenu(JComponent parent, int uid)
   {
      server.getIzoneManager().showGameMenu(parent, uid);
   }

   public void showHepDeskMenu(JComponent parent, int uid)
   {
      server.getHelpDeskMenuHandler().showPopup(parent, uid);
   }

   /**
    * Asks the user to confirm removing a contact; true when confirmed
    */
   public boolean confirmContactRemoval(PeerNodeWrapper node)
   {
      String message = Toolbox.replaceAll(server.skin.findStringTableEntry("node.removing"), "%1", node.getName());
      return server.qnextApp.getUserTree().confirmAlert(server, message, server.skin.findStringTableEntry("alert.remove.contact")) == 0;
   }

   private NodeTreeManager treeMan()
   {
      return server.getAccountManager().getCurrentEntry().getPeers();
   }

   private PeerNode findProtocolGroup(PeerNodeWrapper protocolNode, String name)
   {
      PeerNode parent = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(protocolNode.getUID());
      if (parent == null)
         return null;
      PeerNode group = parent.findGroup(name, true);
      return ((group != null) && group.isProtocolGroup()) ? group : null;
   }

   /**
    * Adds a group of an external account under its protocol node through the contact list, unless
    * it exists. A highlighted group stays shown while empty and opens for renaming; the account's
    * default group cannot be deleted.
    */
   public void addProtocolGroup(PeerNodeWrapper protocolNode, String name, boolean expand, boolean select, boolean isDefault)
   {
      PeerNode parent = treeMan().findNodeByUid(protocolNode.getUID());
      if (parent != null)
         server.qnextApp.getUserTree().addGroupWithName(parent, name, expand, select, true, isDefault);
   }

   public void removeProtocolGroup(PeerNodeWrapper protocolNode, String name)
   {
      PeerNode group = findProtocolGroup(protocolNode, name);
      if (group != null)
         treeMan().removeChild(group.getParent(), group, false);
   }

   public void renameProtocolGroup(PeerNodeWrapper protocolNode, String name, String newName)
   {
      PeerNode group = findProtocolGroup(protocolNode, name);
      if (group != null)
      {
         group.setName(newName);
         server.getAccountManager().getCurrentEntry().getPeers().getTreeModel().nodeChanged(group.getNode());
      }
   }

   public void removeAllProtocolGroups(PeerNodeWrapper protocolNode)
   {
      PeerNode parent = server.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(protocolNode.getUID());
      if (parent == null)
         return;
      PeerNode[] children = parent.getChildren();
      for (int i = 0; i < children.length; i++)
         if (children[i].isProtocolGroup())
            treeMan().removeChild(parent, children[i], false);
   }
}
