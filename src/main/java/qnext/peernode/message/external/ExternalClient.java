/*
 * Represents one external instant-messaging account. It holds the account's ProtocolDescription,
 * creates the underlying IClient through EIMFactoryClient and receives that client's callbacks as
 * its IClientListener. Each callback is forwarded to one of five helper objects (groups, contacts,
 * connect, admin, message), each built with a reference back to this instance. UI code uses it for
 * account, group and contact menus, state icons and capability checks; most of those checks ask
 * the client's IEIMCaps, so they need a client to exist. The constructor builds the client,
 * initialize() loads the persisted authorization and server-message lists that addContact and
 * close() rely on, and close() disconnects and stores those lists back as instance data. Typing
 * state is tracked per user with one-shot Swing timers, and the account settings, with the
 * password encrypted under a key built from the username, are written as XML by
 * writeConfiguration.
 */
package qnext.peernode.message.external;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.model.EIMPropertiesIdent;
import com.zalrelix.sax.Utility;
import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;

import qnext.client.implement.AvatarChangeListener;
import qnext.gui.contacts.PeerDescription;
import qnext.peernode.message.ConfigParams;
import qnext.peernode.message.MessageNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerBlock;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;

public class ExternalClient implements IClientListener, ClientSubscriber, ProtocolSubscriber, ActionListener, AvatarChangeListener {
   /**
    * Account settings (username, password, flags, last state, avatar checksum); the password held
    * here is always the plain form, and it is re-encrypted only when the configuration is written.
    */
   private ProtocolDescription description;
   protected IClient client;
   protected ExternalClientManager parent;
   /**
    * Set once by close() and never cleared, so a second close() does nothing.
    */
   private boolean closed;   
   public PeerNodeWrapper node;
   private ExternalFriendList friendList;   
   protected AuthorizationReceivedList authorizationReceivedList;   
   protected AuthorizationSentList authorizationSentList;  
   protected ServerMessageList serverMessageList;
   private InstanceToolIcon iconInstance;
   private ExternalClientFileHandler fileHandler;
   private ExternalClientFileSessionInvitation fileInviteHandler;
   /**
    * Time in milliseconds of the most recent typing-start event per user, read when a typing timer
    * fires to decide whether typing has really stopped.
    */
   private Hashtable<String, Long> typingTimes;
   /**
    * Maps each running one-shot typing timer to the user it was started for; the entry is removed
    * when the timer fires.
    */
   private Hashtable<Timer, String> timerUsers;
   /**
    * Number of messages sent successfully since the current client was created; setClient resets
    * it, and sendTyping stays silent while it is zero.
    */
   int sendMessageCount;   
   
   private ExternalClientGroups externalGroups;
   private ExternalClientContacts externalContacts;
   private ExternalClientConnect externalConnect;
   private ExternalClientAdmin externalAdmin;
   private ExternalClientMessage externalMessage;
   
   private ImageIcon banIcon = null;
   
   /**
    * Works on description.copy() rather than the caller's object, so later username or password
    * changes stay local. When encoded is true the stored password is hex text and is decrypted
    * here; a failed decrypt gives an empty password. upgrade() runs before setClient so the client
    * is created with the completed username.
    */
   protected ExternalClient(ExternalClientManager parent, ProtocolDescription description, boolean encoded) {
      this.client = null;
      this.closed = false;
      this.node = null;
      this.friendList = new ExternalFriendList(this);
      this.authorizationReceivedList = null;
      this.authorizationSentList = null;
      this.serverMessageList = new ServerMessageList(this);
      this.iconInstance = null;
      this.fileHandler =  new ExternalClientFileHandler(this);
      this.fileInviteHandler = new ExternalClientFileSessionInvitation(this);
      this.typingTimes = new Hashtable<String, Long>();
      this.timerUsers = new Hashtable<Timer, String>();
      this.sendMessageCount = 0;
            
      this.parent = parent;
      this.description = description.copy();
      this.description.password = encoded ? getDecodedPassword(description.password) : description.password;   
      this.externalGroups = new ExternalClientGroups(this);
      this.externalContacts = new ExternalClientContacts(this);
      this.externalConnect = new ExternalClientConnect(this);
      this.externalAdmin = new ExternalClientAdmin(this);
      this.externalMessage = new ExternalClientMessage(this);
      upgrade();      
      setClient(this);
      getAPI().addAvatarChangeListener(this);
   }   
      
   // Older configurations may store the account name without its mail domain
   private void upgrade() {
      if (description.protocol == ExternalClientStatics.MSN) {
         if (Toolbox.isValidEmail(description.username) == false) {
            description.username += "@hotmail.com";
         }
      } else if (description.protocol == ExternalClientStatics.YAHOO) {
         if (Toolbox.isValidEmail(description.username) == false) {
            description.username += "@yahoo.com";
         }
      }
   }
   
   public String toString() {
      return getIdentifier();
   }      
   
   protected IClient getClient() {
      return client;
   }   
   
   protected ExternalClientGroups getGroupHandler() {
      return externalGroups;
   }
   
   protected ExternalClientContacts getContactHandler() {
      return externalContacts;
   }
   
   protected ExternalClientConnect getConnectHandler() {
      return externalConnect;
   }
   
   protected ExternalClientAdmin getAdminHandler() {
      return externalAdmin;
   }
   
   protected ExternalClientMessage getMessageHandler() {
      return externalMessage;
   }   
   
   protected ExternalClientFileSessionInvitation getExternalClientFileSessionInvitation() {
      return fileInviteHandler;
   }   
   
   /**
    * Refuses while connecting or connected. Otherwise it replaces the client entirely, since the
    * credentials are fixed when the client is created, and this also resets sendMessageCount.
    */
   protected synchronized void setNewPassword(String password) {
      // only while not connected
      if (externalConnect.isConnected() != ExternalClientConnect.NOT_CONNECTED) {
         return;
      }
      description.password = password;      
      setClient(this);
   }     
   
   public void removeGroup(String name) {
      externalGroups.removeGroup(name);      
   }
  
   public void renameGroup(PeerNodeWrapper group, String name) {
      externalGroups.renameGroup(group, name);
   }   
   
   public ExternalFileHandler getFileHandler(int UID) {
      return fileHandler;
   }
   
   /**
    * Clearing the stored checksum stops updateLocalAvatar from skipping the upload, so the new
    * picture is always sent; nothing happens while not fully connected.
    */
   public void avatarChanged() {
      if (externalConnect.isConnected() == ExternalClientConnect.CONNECTED) {
         description.avatarChecksum = "";
         updateLocalAvatar();
      }
   }         
   
  /**
   * Creates a fresh client from the current username and password, so any earlier client object is
   * simply dropped. A failure to register the file-transfer listener is only printed, and the new
   * client is kept.
   */
  protected void setClient(IClientListener gateway) {
      client = EIMFactoryClient.getInstance().createClient(description.protocol, new EIMPropertiesIdent(description.username, description.password, "Qnext"), gateway);      
      try { 
         client.addFileTransferInvitationListener(fileInviteHandler);         
      } catch(Throwable t) {
         t.printStackTrace();
      }
      sendMessageCount = 0;
   }      
   
   protected ExternalClientManager getManager() {
      return parent;
   }
   
   public SkinPopupMenu getAccountMenu() {
      return parent.eventHandler.buildAccountMenu(this);
   }
   
   public SkinPopupMenu getGroupMenu(PeerNodeWrapper group) {
      return parent.eventHandler.buildGroupMenu(this, group);
   }
   
   public SkinPopupMenu getContactMenu(PeerNodeWrapper contact) {
      return parent.eventHandler.buildContactMenu(this, contact);
   }
   
   protected InstanceToolIcon getToolButton() {
      return iconInstance;
   }
   
   protected void setToolButton(InstanceToolIcon iconInstance) {
      this.iconInstance = iconInstance;
   }
   
   /**
    * Must run before addContact or close(), which use the two authorization lists. The permission
    * check is made on the installed security manager, so one must be present. For each list,
    * persisted instance data in byte[] form is parsed into a new list object, which is then stored
    * back so later reads see the object. When the data is missing or not a byte[], the list starts
    * empty and is stored only at close().
    */
   protected void initialize() {
      System.getSecurityManager().checkPermission(new QnextPermission("Universal IM initialize()"));
      
      authorizationReceivedList = new AuthorizationReceivedList();
      authorizationReceivedList.setParent(this);
      
      Object obj = parent.getAPI().getInstanceData(getAuthRecTag());
      if (obj instanceof byte[]) {
         byte[] dlist = (byte[])obj; 
         authorizationReceivedList.add(dlist);
         parent.getAPI().setInstanceData(getAuthRecTag(), authorizationReceivedList, false);
      }      
      
      authorizationSentList = new AuthorizationSentList();
      authorizationSentList.setParent(this);
      
      Object obj1 = parent.getAPI().getInstanceData(getAuthSentTag());
      if (obj1 instanceof byte[]) {
         byte[] dlist = (byte[])obj1; 
         authorizationSentList.add(dlist);
         parent.getAPI().setInstanceData(getAuthSentTag(), authorizationSentList, false);
      }           
      
      serverMessageList = new ServerMessageList(this);
      Object obj2 = parent.getAPI().getInstanceData(getServerEventTag());
      if (obj2 instanceof byte[]) {
         byte[] smlist = (byte[])obj2;
         serverMessageList.add(smlist);
         parent.getAPI().setInstanceData(getServerEventTag(), serverMessageList, false);
      }
   }   
   
   /**
    * Passes null to connect, the same as close() does for disconnect.
    */
   protected void autoConnect() {
      if (description.autoConnect == true) {
         externalConnect.connect(null);
      }
   }   
      
   protected PeerMenuAPI getAPI() {
      return parent.getAPI();
   }
   
   /**
    * Storage keys are the identifier plus a suffix; for protocol name "X" and user "ann@host" this
    * gives "X:ann@host:received". The three tags differ only in that suffix.
    */
   protected String getAuthRecTag() {
      return getProtocolName() + ":" + description.username + ":" + "received";
   }
   
   protected String getAuthSentTag() {
      return getProtocolName() + ":" + description.username + ":" + "sent";
   }      
   
   protected String getServerEventTag() {
      return getProtocolName() + ":" + description.username + ":" + "server";
   }      
   
   /**
    * Returns 0 here; getServerStateIcon, the protocol icons and writeBaseConfiguration all pass
    * this value on, as they do getProtocol().
    */
   public int getSubProtocol() {
      return 0;
   }   
   
   public int getProtocol() {
      return 0;
   }   
   
   /**
    * The name comes from calling a method named getClientProtocolName on the runtime class through
    * Toolbox.objectReflection, so it is the basis of every storage key and identifier built here.
    */
   public String getProtocolName() {
      return (String)Toolbox.objectReflection(this, this.getClass(), "getClientProtocolName", new Object[0]);
   }   
   
   protected ImageIcon getStateIcon(int state) {
      return null;
   }     
   
   /**
    * A user is blocked when a deny-list contact has exactly the same name, with a case-sensitive
    * match. Any exception while reading the list, including a missing client, counts as not
    * blocked.
    */
   protected boolean isBlocked(String name) {
      try {
         IContact [] list = client.getDenyList().getContacts();
         for (int i = 0; i < list.length; i++) {
            if (list[i].getName().equals(name)) {
               return true;
            }
         }
      } catch (Exception ignored) { }
      return false;
   }
   
   /**
    * Only offline contacts can show the ban icon. It is loaded from the skin the first time it is
    * needed and then reused, and every other case uses the single-argument overload.
    */
   protected ImageIcon getStateIcon(String name, int state) {
      if (state == ExternalClientStatics.STATE_OFFLINE) {
         if (isBlocked(name)) {
            if (banIcon == null) {
               banIcon = Skin.findImage("Protocol.State.Ban");
            }
            return banIcon;
         }
      }
      return getStateIcon(state);
   }   
   
   /**
    * Maps connection state to the third argument: CONNECTED gives 0, CONNECTING gives 2, and
    * anything else, including NOT_CONNECTED, gives 1.
    */
   protected ImageIcon getServerStateIcon() {
      int state = externalConnect.isConnected();
      if (state == ExternalClientConnect.CONNECTED) {
         return ExternalClientStatics.getServerIcon(getProtocol(), getSubProtocol(), 0);
      } else if (state == ExternalClientConnect.CONNECTING) {
         return ExternalClientStatics.getServerIcon(getProtocol(), getSubProtocol(), 2);
      }
      return ExternalClientStatics.getServerIcon(getProtocol(), getSubProtocol(), 1);
   }         
   
   protected String getUserStateString(int state) {
      return "";
   }   
   
    protected String getServerStateString() {
      int state = externalConnect.isConnected();
      if (state == ExternalClientConnect.CONNECTING) {
         return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
      } else if (state == ExternalClientConnect.NOT_CONNECTED) {
         return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.not.connected");
      }
      return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connected");
   }          
   
   /**
    * Returns null both for a status the caps do not support and on any exception, so callers must
    * skip null items. Every item is tagged with this instance under the "ExternalClient" client
    * property, so the shared event handler can find the account.
    */
   protected InstanceMenuItem constructStateMenuItem(String templateID, String text, JComponent popup, int id) {
      try {
         // menu ids are status ids offset by 1000
         if (getCaps().isSupportedStatus(id - 1000) == false) {
            return null;
         }
         InstanceMenuItem item = parent.getAPI().skin.getSkin().skinMenu.constructMenuItem(templateID, text, parent.eventHandler, popup, id);
         item.putClientProperty("ExternalClient", this);
         return item;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }
   
   protected InstanceMenuItem constructMenuItem(String templateID, String text, JComponent popup, int id) {
      InstanceMenuItem item = parent.getAPI().skin.getSkin().skinMenu.constructMenuItem(templateID, text, parent.eventHandler, popup, id);
      item.putClientProperty("ExternalClient", this);
      return item;      
   }   
      
   /**
    * Adds the contact or group node as a second client property, beside the account that the
    * three-argument overload already sets.
    */
   protected InstanceMenuItem constructMenuItem(String templateID, String text, JComponent popup, int id, PeerNodeWrapper node) {
      InstanceMenuItem item = constructMenuItem(templateID, text, popup, id);
      item.putClientProperty("PeerNode", node);
      return item;      
   }
   
   protected void attachStateMenu(InstanceMenu menu) {
   }   
   
   public ImageIcon getProtocolLargeIcon() {
      return ExternalClientStatics.getProtocolLargeIcon(getProtocol(), getSubProtocol());
   }
   
   public ImageIcon getProtocolIcon() {
      return ExternalClientStatics.getProtocolIcon(getProtocol(), getSubProtocol());
   }         
      
   protected void setNode(PeerNodeWrapper node) {
      this.node = node;
   }
   
   protected PeerNodeWrapper getNode() {
      return node;
   }
   
   /**
    * True only when the protocol is the JABBER constant and the account requires a secure
    * connection; any other protocol is never reported secure.
    */
   public boolean isSecure() {
      return (getProtocol() == ExternalClientStatics.JABBER && description.requireSecure);
   }      
   
   protected ProtocolDescription getDescription() {
      return description;
   }
      
   public String getUsername() {
      return description.username;
   }
   
   public String getIdentifier() {
      return getProtocolName() + ":" + description.username;
   }   
   
   protected String getPassword() {
      return description.password;
   }
   
   protected boolean getAutoConnect() {
      return description.autoConnect;
   }
   
   protected void setAutoConnect(boolean state) {
      description.autoConnect = state;
   }
   
   protected boolean getReconnect() {
      return description.reconnect;
   }

   
   protected void setReconnect(boolean state) {
      description.reconnect = state;
   }   
   
   public String getClientName() {
      return getProtocolName() + " - " + getDisplayName();
   }
   
   /**
    * The nickname is shown with the username in parentheses only when it is non-empty and differs
    * beyond letter case. For example, nick "Ann" and user "ann@host" give "Ann (ann@host)", but
    * nick "ANN@HOST" gives just "ann@host".
    */
   public String getDisplayName() {            
      String nick = getNickname(); 
      if (nick.length() > 0 && nick.equalsIgnoreCase(description.username) == false) {
         return nick + " (" + description.username + ")";
      }
      return description.username;
   }   
   
   /**
    * Never returns null: it returns an empty string when there is no client yet or the client has
    * no nickname.
    */
   protected String getNickname() {
      String str = null;
      if (client != null) {
         str = client.getNickName();
      }
      return (str != null ? str : "");
   }
   
   public boolean isOnline() {
      if (client == null) {
         return false;
      }
      return client.isOnline();
   }
   
   // 24-byte key derived from the account name and protocol
   private byte[] getKey() throws Exception {
      String key = description.username + description.username.length() + getProtocol();
      while (key.length() < 24) {
         key += key;
      }
      byte[] bkey = key.getBytes("utf-8");
      byte[] fkey = new byte[24];
      
      System.arraycopy(bkey, 0, fkey, 0, 24);
      return fkey;
   }
   
   /**
    * The stored form is a hex string of encrypted UTF-8 bytes; any failure, including bad hex,
    * gives an empty string instead of an exception.
    */
   private String getDecodedPassword(String password) {
      try {
         byte[] data = Toolbox.decryptData(BitStream.decodeHexString(password), getKey());
         return new String(data, "utf-8");
      } catch (Exception e) { }
      return "";
   }
   
   /**
    * Reverses getDecodedPassword with the same key and returns null if encryption fails.
    */
   private String getEncodedPassword() {
      try {
         byte[] data = Toolbox.encryptData(getPassword().getBytes("utf-8"), getKey());
         return BitStream.encodeHexString(data);
      } catch (Exception e) {
         return null;
      }      
   }   
   
   /**
    * The status goes to the server only while connecting or connected, but a non-offline state and
    * its message are always remembered. The remembered state is what writeBaseConfiguration saves,
    * so going offline never overwrites the last saved state.
    */
   protected void setState(int state, String msg) {
      try {
         if (externalConnect.isConnected() != ExternalClientConnect.NOT_CONNECTED) {
            client.setStatus(state, msg);
         }
         if (state != ExternalClientStatics.STATE_OFFLINE) {
            description.lastState = state;
            description.lastStateMessage = msg;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   public void setGlobalState(int state, String msg) {
      
   }      
   
   public void showAddFriend(JFrame frame, String group) {
      ToolEventHandler.showAddFriend(frame, parent, this, group);
   }   
   
   /**
    * Does nothing if the name, the source group or the target group is null, or if the source and
    * target groups are the same, so no request is sent in those cases.
    */
   public void moveToGroup(PeerNodeWrapper node, String toGroup, boolean copy) {
      String name = node.getPeerNodeSubscriber().getIdentifier();
      String fromGroup = node.getGroup().getName();
      if (name != null && fromGroup != null && toGroup != null) {
         if (fromGroup.equals(toGroup) == false) {
            externalContacts.moveToGroup(name, fromGroup, toGroup, copy);
         }
      }
   }
   
   public void renameFriend(String username, String nick) {
      externalContacts.renameContact(username, nick);
   }   
      
   /**
    * The contact is removed only after the user confirms removal of the node for that UID.
    */
   public void removeFriend(int UID, String group) {
      PeerNodeWrapper node = getAPI().getNode(UID);
      if (getAPI().confirmContactRemoval(node)) {
         externalContacts.removeContact(node, group);                
      }
   }   
   
   /**
    * Besides adding the friend to the local list, this asks the manager to restore any events
    * saved for that friend.
    */
   protected void addFriend(ExternalFriend friend) {
      friendList.add(friend);
      parent.restoreFriendEvents(friend);
   }
   
   public boolean hasRichText() {
      return true;
   }
     
   public boolean hasUniformRichText() {
      return false;
   }   
   
   // Returns 0 on success, 1 if a request is still pending, 2 if the contact exists,
   // 3 on an unexpected error, 4 when adding oneself
   protected int addContact(String username, String group, String message, boolean failOnExist) {
      try {
         if (username.equalsIgnoreCase(getUsername())) {
            return ExternalClientStatics.ADD_SELF;
         }     
         if (group != null) {
            if (externalContacts.getContactInGroup(username, group) != null) {
               if (failOnExist) {
                  return ExternalClientStatics.ADD_EXISTS;
               }
            } else {
               externalContacts.addContact(username, group);
            }
         } else {
            externalContacts.addContact(username, group);
         }
         AuthorizationSent current = authorizationSentList.find(username);
         if (current != null) {            
            if (current.canRequest() == false) {
               return ExternalClientStatics.ADD_REQUEST_CAP;
            }
         } else {
            current = new AuthorizationSent(username, message);
            authorizationSentList.add(current);
         }
         current.setRequestCount(current.getRequestCount() + 1);      
         if (ToolEventHandler.authorization != null) {
            ToolEventHandler.authorization.updateSentClient();
            ToolEventHandler.authorization.select(this, current);
         }
         return ExternalClientStatics.ADD_SUCCESS;      
      } catch (Exception e) {
         e.printStackTrace();
      }
      return ExternalClientStatics.ADD_FAILED;
   }     
   
   protected String preprocessOutgoingMessage(String msg) {
      return msg;
   }
   
   /**
    * With async the send runs on a new background task; otherwise it runs on the caller's thread.
    * The counter is raised only after a send that threw no exception, and a failure is only
    * printed and never reported to the caller.
    */
   public void sendMessage(String recipient, String message, boolean async) {
      BackgroundTask task = new BackgroundTask(ExternalClientManager.getThreadGroup(), "Protocol Server Asynchronous Message Pump", false) {
         public void performTask() {
            try {
               IMessage msg = new EIMMessage(client.getName(), recipient, preprocessOutgoingMessage(message));
               client.sendMessage(msg);
               sendMessageCount++;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }         
      };
      if (async) {
         task.start();
      } else {
         task.run();
      }
   }      
   
   /**
    * Sends code 12 on its own background sender, whatever the sent-message count.
    */
   public void sendNudge(PeerNodeWrapper externalNode) {      
      new SendBackgroundMessage(client, externalNode, 12).start();
   }      
   
   /**
    * Sends code 10 for typing and 11 for stopped. Nothing is sent until at least one message has
    * gone out on the current client.
    */
   public void sendTyping(PeerNodeWrapper externalNode, boolean state) {
      if (sendMessageCount > 0) {
         new SendBackgroundMessage(client, externalNode, state ? 10 : 11).start();
      }            
   }
      
   /**
    * Each typing event starts its own timer, so a later event must be able to cancel the effect of
    * an earlier one. With timeout T, events at 0 and 2 s make the first timer fire at T with only
    * T-2 s elapsed, so it is ignored; the second timer fires at T+2 s and clears the typing state.
    */
   public void actionPerformed(ActionEvent e) {
      Timer timer = (Timer)e.getSource();
      String user = timerUsers.get(timer);
      timerUsers.remove(timer);
      Long value = typingTimes.get(user);
      if (value != null && (System.currentTimeMillis() - value) >= ExternalClientStatics.TYPING_ACTIVE_TIMEOUT) {     
         processTyping(user, false);
      }
   }      
   
   /**
    * Typing from an unknown user is ignored. Only a start event records the time and arms a
    * one-shot timer; a stop event just updates the menu.
    */
   protected void processTyping(String user, boolean state) {
      ExternalFriend friend = friendList.find(user); 
      if (friend != null) {
         MessageNode menu = (MessageNode)getAPI().getPeerNodeMenu("Instant Message"); 
         menu.processTyping(friend.getNode(), state);
         if (state) {
            typingTimes.put(user, System.currentTimeMillis());
            Timer timer = new Timer(ExternalClientStatics.TYPING_ACTIVE_TIMEOUT, this);
            timer.setRepeats(false);
            timerUsers.put(timer, user);
            timer.start();
         }
      }
   }   
   
   protected String preprocessIncomingMessage(String msg) {
      return msg;
   }
   
   protected String getSender(String base) {
      return base;
   }
   
   /**
    * The group name includes this object's hash code, which keeps visitor groups separate between
    * accounts within one run.
    */
   protected String getVisitorGroup() {
      return "EIM_Visitors_" + hashCode();
   }
   
   /**
    * A sender not in the friend list is added as an online visitor in the visitor group, but only
    * when the instant-message menu allows visitors; otherwise the result is null. If creating the
    * visitor fails, the error is printed and null is also returned.
    */
   protected ExternalFriend convertNameToFriend(String name) {
      ExternalFriend friend = friendList.find(getSender(name));
      MessageNode menu = (MessageNode)getAPI().getPeerNodeMenu("Instant Message");
      if (friend == null) {
         if (menu.getAllowVisitors() == false) {
            return null;
         }            
         try {
            ExternalFriendContainer container = new ExternalFriendContainer(getSender(name), getSender(name), getVisitorGroup(), ExternalClientStatics.STATE_ONLINE, null);                            
            friend = new ExternalFriend(this, container, 0, false);
            addFriend(friend);     
         } catch (Exception e) {
            e.printStackTrace();
         }            
      }
      return friend;
   }      
   
   public boolean isDefaultGroup(String name) {
      return getContactHandler().isDefaultGroup(name);
   }
   
   protected ExternalFriendList getFriendsList() {
      return friendList;
   }      
   
   /**
    * These IClientListener callbacks forward their event to the matching helper and drop the
    * client argument, since each helper already holds this instance.
    */
   public void adminMessage(IClient client, IMessage msg) {
      externalAdmin.adminMessage(msg);
   }

   public void connectionLost(IClient client, ReasonClose reason) {
      externalConnect.connectionLost(reason);
   }
   
   public void removedContact(IClient client, IContact contact) {
      externalContacts.removedContact(contact);
   }

   public void incomingGroupNotification(IClient client, int type, IGroup group) {
      externalGroups.incomingGroupNotification(type, group);
   }      

   public void incomingOwnerNotification(IClient iClient, int type) {
      externalAdmin.incomingOwnerNotification(type);
   }

   public void incomingContact(IClient client, IContact buddy) {
      externalContacts.incomingContact(buddy);
   }

   public void incomingMessage(IClient client, IMessage msg) {
      externalMessage.incomingMessage(msg);
   }
   
   public boolean supportsContactInMultipleGroups() {
      return getCaps().isSupported(IEIMCaps.Cap.UserInMultipleGroup);
   }
   
   public PeerBlock[] getBlockedContacts() {
      return externalContacts.getBlockedContacts();
   }   
   
   public String getToolTip(PeerBlock block) {
      return externalContacts.getToolTip(block);
   }
   
   public boolean addBlock(String username) {
      return externalContacts.addBlock(username);
   }
   
   public boolean removeBlock(String username) {
      return externalContacts.removeBlock(username);
   }      

   /**
    * Needs a client; every has... capability method below goes through this.
    */
   public IEIMCaps getCaps() {
      return client.getCaps();
   }   
   
   /**
    * Hex-encodes the checksum's UTF-8 bytes; if encoding fails, the original text is returned
    * unchanged.
    */
   private String encodeChecksum(String cs) {
      try { 
         byte[] data = cs.getBytes("utf-8");
         cs = BitStream.encodeHexString(data);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return cs;      
   }
   
   /**
    * Each value is wrapped in the element named by the given tokenNames entry. The username and
    * the encrypted password are XML-escaped, and the password is written in encrypted hex form,
    * which is the form the constructor decodes when encoded is true.
    */
   protected void writeBaseConfiguration(StringBuffer buffer) {
      buffer.append("<" + ConfigParams.tokenNames[11] + ">" + getProtocol() + "</" + ConfigParams.tokenNames[11] + ">");
      buffer.append("<" + ConfigParams.tokenNames[23] + ">" + getSubProtocol() + "</" + ConfigParams.tokenNames[23] + ">");                  
      buffer.append("<" + ConfigParams.tokenNames[16] + ">" + Utility.xmlEncode(getUsername()) + "</" + ConfigParams.tokenNames[16] + ">");
      buffer.append("<" + ConfigParams.tokenNames[17] + ">" + Utility.xmlEncode(getEncodedPassword()) + "</" + ConfigParams.tokenNames[17] + ">");
      buffer.append("<" + ConfigParams.tokenNames[13] + ">" + description.autoConnect + "</" + ConfigParams.tokenNames[13] + ">");
      buffer.append("<" + ConfigParams.tokenNames[15] + ">" + description.reconnect + "</" + ConfigParams.tokenNames[15] + ">");
      buffer.append("<" + ConfigParams.tokenNames[14] + ">" + description.lastState + "</" + ConfigParams.tokenNames[14] + ">");
      buffer.append("<" + ConfigParams.tokenNames[32] + ">" + encodeChecksum(description.avatarChecksum) + "</" + ConfigParams.tokenNames[32] + ">");
   }
   
   /**
    * For base "b" and identifier "X:ann" this gives "Instant Message:X:ann:b".
    */
   protected static String getServerStorageID(String base, String identifier) {
      return "Instant Message:" + identifier + ":" + base;
   }
                   
   protected void writeConfiguration(StringBuffer buffer) {
      buffer.append("<" + ConfigParams.tokenNames[10] + ">");
      writeBaseConfiguration(buffer);
      buffer.append("</" + ConfigParams.tokenNames[10] + ">");
   }
   
   protected boolean isClosed() {
      return closed;
   }      
      
   /**
    * Does nothing if no client exists or close() already ran. Reconnecting is ended before the
    * disconnect, and the method waits for the disconnected state before the three lists are saved
    * as instance data for the next initialize().
    */
   protected synchronized void close() {
      if (client != null && closed == false) {
         closed = true;
         externalConnect.endReconnect();                  
         serverMessageList.close();
         externalConnect.disconnect(null);
         externalConnect.waitForConnectionState(false);
         parent.getAPI().setInstanceData(getAuthRecTag(), authorizationReceivedList, false);
         parent.getAPI().setInstanceData(getAuthSentTag(), authorizationSentList, false);
         parent.getAPI().setInstanceData(getServerEventTag(), serverMessageList, false);
      }
   }
   
   /**
    * Only runs when the caps allow setting a picture. If a stored checksum exists and the client
    * accepts it as valid, nothing is uploaded; a failed check falls through to an upload. The
    * animated avatar is preferred, with the large one as fallback.
    */
   protected void updateLocalAvatar() {
      if (hasSetAvatar()) {
         if (description.avatarChecksum.length() > 0) {                          
            try {
               if (client.isValidPictureChecksum(description.avatarChecksum) == true) {
                  return;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }               
         }            
         Icon icon = getAPI().getPeerAvatar(getAPI().getClientThreadID(), PeerDescription.AVATAR_ANIMATED);
         if (icon == null) {
            icon = getAPI().getPeerAvatar(getAPI().getClientThreadID(), PeerDescription.AVATAR_LARGE);
         }
         try {
            client.setAvatar(icon);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
   }      
   
   public boolean hasGroupAdd() {
      return getCaps().isSupported(IEIMCaps.Cap.GroupAdd);
   }
   
   public boolean hasGroupRemove() {
      return getCaps().isSupported(IEIMCaps.Cap.GroupRemove);
   }
   
   public boolean hasGroupRename() {
      return getCaps().isSupported(IEIMCaps.Cap.GroupRename);
   }
   
   public boolean hasUserMove() {
      return getCaps().isSupported(IEIMCaps.Cap.UserMove);
   }
   
   public boolean hasUserCopy() {
      return getCaps().isSupported(IEIMCaps.Cap.UserCopy);
   }   
   
   public boolean hasUserAdd() {
      return getCaps().isSupported(IEIMCaps.Cap.UserAdd);      
   }      
   
   public boolean hasUserRemove() {
      return getCaps().isSupported(IEIMCaps.Cap.UserRemove);      
   }
   
   /**
    * Unlike the other checks, this one asks whether a property key is supported, using category 8
    * and "StrNameAlias".
    */
   public boolean hasUserRename() {
      return getCaps().isSupportedPropKey(8, "StrNameAlias");
   }   
   
   public boolean hasGroupTextChat() {
      return getCaps().isSupported(IEIMCaps.Cap.Conference);      
   }   
   
   public boolean hasSetAvatar() {
      return getCaps().isSupported(IEIMCaps.Cap.SetPicture);
   }      
   
   public boolean hasPrivacy() {
      return getCaps().isSupported(IEIMCaps.Cap.UserAdd);
   }
}
