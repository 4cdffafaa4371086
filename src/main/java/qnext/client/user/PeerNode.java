package qnext.client.user;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;

/**
 * Node in the client's buddy list
 */
public class PeerNode implements Comparable {
  
  /**
   * Stored in the record flags and compared with ==, so a node has exactly one location.
   */
  public static final int LOCATION_STANDARD = 0;
  public static final int LOCATION_WEB      = 1;
  public static final int LOCATION_MOBILE   = 2;
  
  // internal attributes of peernode
  public static final int ISROOT = 0x01;
  /**
   * Bit flags that are OR-ed together in the attributes field.
   */
  public static final int ALLOWCHILDREN = 0x02;
  public static final int ALLOWPEERZONESHARE = 0x04;
  public static final int ALLOWBROWSERZONESHARE = 0x08;
  public static final int ALLOWEXTERNALPEERZONES = 0x10;
  public static final int BLOCKDELETE = 0x20;
  public static final int ADDED_AS_PROXY = 0x40;
  public static final int DO_NOT_PERSIST_CHILDREN = 0x80;
  public static final int EIM_MARKED_AS_ROOT = 0x100;
  public static final int PROTOCOL_GROUP = 0x200;
  public static final int HIDDEN = 0x400;
  
  // hilite 
  protected static final String onlineHiliteSound = "Online Hilite";

  // swing tree node stuff
  private DefaultMutableTreeNode 	treeNode = new DefaultMutableTreeNode( this );
  // tree manager
  protected NodeTreeManager server;
  // parent of this node
  private PeerNode parent = null;
   
  // Hierarchy
  protected List<PeerNode> 	children = Collections.synchronizedList(new ArrayList<PeerNode>());
	// attributes of peer
	private int 							attributes = 0;
	
  // internal
  private boolean staticFlag = false;

  // peer's zone list and event queue
  public NodeEventQueue event = new NodeEventQueue( this );
	public PeerZoneShares zones = new PeerZoneShares( this );
  public PeerThreadGroup       threads = new PeerThreadGroup( this );
	
	// hilite stuff
	private long         lastEventTime = 0;
  /**
   * Starts at construction time, not at the first time the peer is seen online.
   */
  private long         lastOnline = System.currentTimeMillis();
  private Timer        hiliteTimer = null;
  
  // shared record with the data about the peer
	private ItemState record;

  // optional name for groups
  private String groupName = "";
  
  private long created = System.currentTimeMillis();

  private boolean existsOnServer = false;
  private boolean editOnInsert = true;
  private boolean showAlways = false;

  private String protocolID = null;
  
	/**
	 * The record is created first because isGroup() reads the UID from it. A group's name lives in
	 * groupName, and setName already needs the tree model here.
	 */
	public PeerNode( NodeTreeManager server, String name, int uid, int attributes) {
    this.record	 = createRecord( name, uid );
    this.attributes = attributes;
    this.server      = server;
    if (isGroup()) {
    	this.setName(name);
    }
  	
  }

  public String toString() {
    return getName();
  }
  
  public String debugString() {
  	return "node name(" + getName() + ") UID(" + getUID() + ")";
  }
  
  public long getCreated() {
    return created;
  }
  
  public PeerNode copy() { return null; }
  public String getUniqueID() { return null; }

  /**
   * The uids list keeps only the first node found for each UID. The children of a skipped
   * duplicate are still visited.
   */
  private void collectDescendants( ArrayList<PeerNode> result, ArrayList<Integer>uids ) {
    if (!uids.contains(getUID())) {
      uids.add(getUID());
      result.add(this);
    }
    PeerNode[] children = getChildren();
    for (int i=0; i < children.length; i++) {
    	children[i].collectDescendants(result,uids);
    }
  }

  /**
   * return a list of all this nodes descendents, one per UID
   */
  public PeerNode[] getDescendents() {
    ArrayList<PeerNode> result = new ArrayList<PeerNode>();
    collectDescendants(result,new ArrayList<Integer>());
    PeerNode[] resultArray = new PeerNode[result.size()];
    result.toArray(resultArray);
    return resultArray;
  }
  
  protected ItemState createRecord( String name, int index ) {
  	return new ItemState( name, index );
  }
  protected ItemState getRecord() {
  	return record;
  }

  /**
   * gets the last event notification time for this event
   */
  public long getLastEventTime() {
    return lastEventTime;
  }
  
  /**
   * sets the last event notification time for this event
   */
  public void setLastEventTime( long lastEventNotifyTime ) {
    this.lastEventTime = lastEventNotifyTime;
  }

	/**
	 * Orders by display name, ignoring case. Two nodes with the same name compare as 0.
	 */
	public int compareTo( Object other ) {
    return toString().toLowerCase().compareTo( other.toString().toLowerCase() );
  }
  
  protected QnextServerCore getServer() {
    return server.getServerContext();
  }
  
  public boolean isProtocolGroup() {
    return	((attributes & PROTOCOL_GROUP) != 0);
  }
  
  public boolean isVisible() {
    return	((attributes & HIDDEN) == 0);
  }
  
  /**
   * HIDDEN is subtracted only after checking that it is set. Subtracting it when clear would alter
   * the other attribute bits.
   */
  public void setVisible( boolean visible ) {
    if (!visible) {
      // turn on the 'hidden' flag
      attributes = attributes | HIDDEN;
    } else if (!isVisible()) {
      // turn off the 'hidden' flag
      attributes -= HIDDEN;
    }
  }
  
  /**
   * Reads the ISROOT bit only, not whether the parent field is set.
   */
  public boolean hasParent() {
    return	((attributes & ISROOT) == 0);
  }

  public boolean isPersistChildren() {
    return	((attributes & DO_NOT_PERSIST_CHILDREN) == 0);
  }
  
  public boolean isAddedAsProxy() {
    return	((attributes & ADDED_AS_PROXY) != 0);
  }
  
  public boolean allowsChildren() {
    return	((attributes & ALLOWCHILDREN) != 0);
  }

  /**
   * Does this node allow members to share their Peer zone?
   */
  public boolean allowsPeerZoneShare() {
    return ((attributes & ALLOWPEERZONESHARE) != 0);
  }

  /**
   * As a container, does this node allow members to share their Web zone?
   */
  public boolean allowsBrowserZoneShare() {
    return	((attributes & ALLOWBROWSERZONESHARE) != 0);
  }

  /**
   * does this node allow non-members to share their zones?
   */
  public boolean allowsExternalPeerZones() {
    return	((attributes & ALLOWEXTERNALPEERZONES) != 0);
  }
  
  /**
   * Any flags value other than 0, 1 or 2 is neither web, mobile nor direct.
   */
  public boolean isWebClient() {
  	return (getRecord().getFlags() == LOCATION_WEB);	
  }
  
  public boolean isMobileClient() {
  	return (getRecord().getFlags() == LOCATION_MOBILE);	
  }

  public String getProtocolID() {
    return protocolID;
  }

  public void setProtocolID( String protocolID ) {
    this.protocolID = protocolID;
  }
  
  /**
   * Tells whether this client is at the standard location (neither web nor mobile).
   */
  public boolean hasDirectConnection() {
  	return (getRecord().getFlags() == LOCATION_STANDARD);
  }
  
  /**
   * Web and mobile clients count as online from their location alone. Standard ones count only
   * while they have active threads.
   */
  public boolean isOnline() {
  	return !hasDirectConnection() || (threads.hasLiveThreads());
  }

  public boolean existsOnServer() {
    return existsOnServer;
  }

  public void setExistsOnServer( boolean exists ) {
    existsOnServer = exists;
  }

  public boolean isEditOnInsert() {
    return editOnInsert;
  }

  public void setEditOnInsert( boolean edit ) {
    editOnInsert = edit;
  }
 
  public boolean isShowAlways() {
    return showAlways;
  }

  public void setShowAlways( boolean showAlways ) {
    this.showAlways = showAlways;
  }

  /**
   * gets the nearest container to this node - which is either a direct parent or any of the parent's
   * parents matching a custom criteria
   */
  public PeerNode getContainer( int uidOverride ) {
    // uidOverride lets one ancestor UID count as a container; it is not tested on this node.
    // getContainer() passes 0, so an ancestor whose UID is still 0 also matches.
    if (this.isContainer()) {
      return this;
    }
    PeerNode node = getParent();
    while (node != null) {
      if (node.isContainer() || (node.getUID() == uidOverride)) {
        return node;
      }
      node = node.getParent();
    }
    return null;
  }

  public PeerNode getContainer() {
    return getContainer(0);
  }

  /**
	 * Recursivly step back the nodes parents until we find a group
	 * for the passed node.  If one cannot be found, return null.
	 */
	public PeerNode getGroup(){
		if (isGroup()){
			return this;
		}
		PeerNode node = getParent();
		while (node != null){
			if (node.isGroup()){
				return node;
			}
			node = node.getParent();
		}
		return null;
	}

  /**
   * @return whether this node is in the hierarchy of the passed node
   */
  public boolean isAncestor( PeerNode node ) {
    // A node counts as its own ancestor.
    if (this == node) {
      return true;
    }
    PeerNode ancestor = getParent();
    while (ancestor != null) {
      if (ancestor == node) {
        return true;
      }
      ancestor = ancestor.getParent();
    }
    return false;
  }
  
  public boolean isGroup(){
    // Groups are identified solely by UID -103. Every group shares that UID, so they are told
    // apart by name.
    return (getUID() == PeerConstants.UID_PEER_GROUP)? true:false;
  }
  
  public boolean isContainer() {
    // UID -110 marks a container; isQnextProtocol tests the same UID.
    return (getUID() == PeerConstants.UID_QNEXT)? true:false;
  }

  /**
   * allow subclasses to pack extra data into the attributes field
   */
  public int getAttributes() {
    return attributes;
  }
  public void setAttributes( int attr ) {
    attributes = attr;
  }
  
  

  public boolean getStatic() {
    return staticFlag;
  }
  
  public void setStatic( boolean flag ) {
    staticFlag = flag;
  }
  
  public boolean isPeerClient() {
  	return false;
  }
  
  /**
   * is this peernode a mail container?
   */
  public boolean isEmailClient() {
    return false;
  }
  
  public boolean isExternalClient() {
  	return false;
  }
   
  public boolean isExternalProtocol(){
    return false;
  }
  
  public boolean isEmailContainer(){
    return false;
  }
  
  public boolean isQnextProtocol(){
    return (getUID() == PeerConstants.UID_QNEXT);
  }

  /**
   * Whether this peer node is a known contact
   */
  public boolean isKnownPeer() {
    return getRecord().isEnabled();
  }
  
  public void setKnownPeer( boolean known ) {
    getRecord().setEnabled( known );
  }

  /**
   * the last time this user was known online
   */
  public long getLastOnline() {
    return lastOnline;
  }

  protected void setLastOnline( long time ) {
    lastOnline = time;
  }

  /**
   * used by the hiliting mechanism
   */
  public boolean isOnlineHilite() {
    // True only during the minute the hilite timer runs, while online, and while hilite settings
    // are enabled.
    return hiliteTimer != null && isOnline()
      ? server.getServerContext().getAccountManager().getCurrentEntry().isHighlighted()
      : false;
  }
  
  /**
   * Does nothing while a hilite is already running. The listener stops the repeating Swing timer
   * on its first tick, so it fires once after 60 s on the event thread.
   */
  protected void startOnlineHilite() {
    if (hiliteTimer != null) {
      return;
    }
    AbstractAction listener = new AbstractAction() {
      public void actionPerformed( ActionEvent event ) {
        hiliteTimer.stop();
        hiliteTimer = null;
        getModel().nodeChanged(treeNode);
      }
    };
    hiliteTimer = new Timer(60 * 1000, listener);
    hiliteTimer.start();
    // user just went online
    SoundEffects.play( onlineHiliteSound );
    getModel().nodeChanged(treeNode);
    // notify the relevant people that this contact just came online
    NodeEvent nevent = new NodeEvent( null, getUID() );
    nevent.setNotificationType( NodeEvent.NOTIFY_ONLINE );
    server.getServerContext().nodeEventMonitor.refreshEvent( nevent );
  }
       
  /**
   * classifies the connection to this peer; 0 when it cannot be classified
   */
  public int isLocal() {
    //Not valid for external clients
  	QnextServerCore server = getServer();
  	if (server != null) {
  		if (isPeerClient() && hasDirectConnection()) {
      	PeerNodeClient client  = (PeerNodeClient)this;
      	if (client.threads.hasLiveThreads() && !client.isIPSet()) {
          client.refreshIP(server);
      	}
  			if (!client.isIPSet()) {
  				return 0;
  			}
  			 
    		return server.classifyConnection( client );
  		}
    }
  	return 0;
  }
    
  public String getName() {
    // get the name for a group only at the UI level
    return isGroup()? groupName:getRecord().getName();
  }
  
  public void setName( String name ) {
    // set the name for a group only at the UI level
    if (isGroup()) {
      groupName = name;
    } else {
      getRecord().setName( name );
    }
    getModel().nodeChanged(treeNode);
  }
  
  /**
   * gets the identifier for the account this contact is linked to
   */
  public String getAccountName() {
    return getRecord().getLabel();
  }
  
  public void setAccountName( String account ) {
    getRecord().setLabel( account );
  }

  public PeerNode getParent() {
    return parent;
  }
  
  /**
   * Nodes with the same UID share one reference-counted record through the node index. On detach,
   * a copy is taken before release so this node keeps its own data. The index entry is dropped
   * once the count reaches 0.
   */
  private void setParent( PeerNode parent ) {
    if (this.parent == parent) {
      return;
    }
    if (parent == null) {
      ItemState old = record.copy();
      record.release();
      if (record.getCount() == 0) {
        server.getNodeIndex().removeContainer( getUID() );
      }
      record = old;
    } else if (this.parent == null) {
      ItemState node = server.getNodeIndex().getContainer( getUID() );
      if (node == null) {
        node = record;
        server.getNodeIndex().putContainer( getUID(), node );
      } else {
        node.copyTo(record);
      }
      record = node;
      record.acquire();
    }
    this.parent = parent;
  }

	/**
	 * the UID should not be changed except during inserts, deletes and
	 * updates
	 */
  public int getUID() {
    return getRecord().getIndex();
  }

  /**
   * The old UID key is removed first. If the new UID is already indexed, this node switches to
   * that record and its own data is not copied over.
   */
  public void changeUID( int uid ) {
    server.getNodeIndex().removeContainer( getUID() );
    ItemState r = server.getNodeIndex().getContainer( uid );
    if (r == null) {
      // assign the current uid to a new item
      getRecord().setIndex( uid );
      server.getNodeIndex().putContainer( uid, getRecord() );
    } else {
      // switch to the existing record
      record = r;
    }
  }
  
  /**
   * Only a UID of 0 counts as unset; any other value is never replaced here.
   */
  public void setUID( int uid ) {
    // only allow uid to be set if none exists
    if (getUID() == 0) {
      changeUID( uid );
    }
  }
  
  public DefaultMutableTreeNode getNode() {
    return treeNode;
  }
  
  public GenericTreeModel getModel() {
    return server.getTreeModel();
  }

  /**
   * Looks only at direct children.
   */
  public synchronized PeerNode[] findGroups() {
    ArrayList<PeerNode> result = new ArrayList<PeerNode>();
    for (int i=0; i < children.size(); i++) {
      PeerNode node = children.get(i);
      if (node.isGroup()) {
        result.add(node);
      }
    }
    PeerNode[] nodes = new PeerNode[result.size()];
    result.toArray(nodes);
    return nodes;
  }
  
  public PeerNode findGroup( String name ) {
    return findGroup( name, false );
  }
  
  /**
   * name must be non-null. Without exact, the first group whose name matches ignoring case wins.
   */
  public synchronized PeerNode findGroup( String name, boolean exact ) {
  	for (int i=0; i < children.size(); i++) {
  		PeerNode node = children.get(i);
  		if (node.isGroup()) {
  		  if (exact) {
  		    // exact match must be case sensistive
  		    if (name.equals(node.getName())) {
  		      return node;
  		    }
  		  } else if (name.equalsIgnoreCase(node.getName())) {
  				return node;
  			}
  		}
  	}
  	return null;
  }

  public synchronized EmailPeerNode findEmailContact( String emailAddress ) {
		for (int i=0; i < children.size(); i++) {
			PeerNode node = children.get(i);
			// The cast relies on a temporary UID only ever belonging to an EmailPeerNode.
			if (EmailPeerNode.isTempUid(node.getUID())) {
			  EmailPeerNode email = (EmailPeerNode)node;
			  if (emailAddress.equals(email.getUniqueTag())) {
			    return email;
			  }
			}
		}
		return null;
  }

  public synchronized PeerNode findChild( int uid ) {
  	for (int i=0; i < children.size(); i++) {
  		PeerNode node = children.get(i);
  		if (node.getUID() == uid) {
  			return node;
  		}
  	}
    return null;
  }
  
  public synchronized PeerNode findChild( int uid, String name ) {
    // Every group shares UID -103, so groups are looked up by name instead.
    if (uid == PeerConstants.UID_PEER_GROUP) {
      return findGroup(name);
    }
    return findChild(uid);
  }

  public synchronized int getChildCount() {
    // Reports 0 without ALLOWCHILDREN even if the list holds nodes; getChildren() ignores that
    // flag.
    if (!allowsChildren()) {
      return 0;
    }
    return children.size();
  }
  
  public synchronized PeerNode getChildAt( int index ) {
    if (!allowsChildren()) {
      return null;
    }
    return children.get(index);
  }

  public synchronized int indexOf( PeerNode node ) {
    if (!allowsChildren()) {
      return -1;
    }
    return children.indexOf( node );
  }
  
  public synchronized PeerNode[] getChildren() {
    if (children == null) {
      return new PeerNode[0];
    }
    
    PeerNode[] arrChildren = new PeerNode[children.size()];
    return children.toArray(arrChildren);
  }
  
  /**
   * Returns false when children are not allowed or on a duplicate. Groups are matched by name
   * ignoring case, other nodes by UID. A parent with UID -109 accepts duplicate UIDs.
   */
  protected synchronized boolean addChild( PeerNode node ) {
    if (!allowsChildren()) {
      return false;
    }
    
    //Allows for one user to be listed in two different groups
    //but not twice in the same group
    if (node.isGroup()) {
    	if (findGroup(node.getName()) != null) {
        System.out.println("Blocked attempt to add duplicate group node: " + node + " to " + this);
        return false;
      }
    } else {
    	if (findChild(node.getUID()) != null && getUID() != PeerConstants.UID_LIMBO) {
        System.out.println("Blocked attempt to add duplicate node: " + node + "(" + node.getUID() + ")" + " to " + this);
        return false;
      }	
    }

    // The record is shared before the tree shows the node. The model index is children.size()
    // before the add, so tree order matches list order.
    node.setParent(this);
    getModel().insertNodeInto( node.getNode(), getNode(), children.size() );
    // Pending events of another node with the same UID are copied in, so each copy of a contact
    // shows them.
    PeerNode existingNode = server.findNodeByUid( node.getUID() );	
	  if (existingNode != null) {
	    for (int i=0; i < existingNode.event.size(); i++) {
	      node.event.addEvent(existingNode.event.get( i ));
	    }
	  }
	  
	  server.addNode( node );
    return children.add( node );
  }
  
  /**
   * Removes descendants depth-first before this node. Events are cleared and the worker stopped
   * before the shared record is released. Always returns true.
   */
  protected synchronized boolean removeChild( PeerNode node, boolean logout ) {
    // first release all children
  	while (node.getChildCount() > 0) {
			node.removeChild(node.getChildAt(0), logout);			
		}
  	// remove from the model
    getModel().removeNodeFromParent(node.treeNode);
    // release all events
    node.event.removeAll();
    node.event.stopWorker();
    
    // release the shared record
    node.setParent(null);

    server.removeNode(node);
    children.remove(node);

    // Peer threads are shut down only on logout; a plain removal leaves them running.
    if (logout) {
	    // p2p clients have to be closed
      node.threads.shutdownThreads(false, false, true);
	  }
    // making sure know peers list is up to date.
    server.updateKnownPeers(node.getUID());
    return true;
  }

  protected Object[] getThreadState() {
  	return threads.getThreadArray();
  }
  
} // end PeerNode class
