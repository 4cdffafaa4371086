package qnext.client.user;

import java.util.ArrayList;

import qnext.client.PeerConstants;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.ZoneClientExtension;
import qnext.protocol.ErrorCodes;

/**
 * Peer client node in the client's buddy list
 */
public class PeerNodeClient extends PeerNode {
  
  private boolean removeOnConnectionFailure = false;
  
  // contains all the external clients for this node
  private ExternalNodeRegistry peerExternalNodes  = new ExternalNodeRegistry(this);
  
  public ExternalZoneList externZoneList = new ExternalZoneList(this);
  
  
  
	public PeerNodeClient( NodeTreeManager server, String name, int uid, int attribute) {
    super( server, name, uid, attribute );
  }

	/**
	 * The copy gets a fresh ConnectionNode and shares nothing until it is added under a parent.
	 */
	public PeerNode copy() {
    PeerNodeClient node = new PeerNodeClient( server, getName(), getUID(), getAttributes() );
    node.setIP( getIP() );
    node.setSessionID( getSessionID() );
    node.setConnectAttributes( getConnectAttributes() );
    node.setState( getState(), getStateMessage() );
    node.threads.copyThreadsFrom(threads);
    node.setKnownPeer( isKnownPeer() );
    node.setSuperProxy( isSuperProxy() );
    node.zones.copyFrom( zones );
    ArrayList<NodeItem> items = externZoneList.getZoneList();
    for (int i = 0; items != null && i < items.size(); i++)
      node.externZoneList.addZone( items.get(i) );
    return node;
  }

  public ExternalNodeRegistry getPeerExternalNodeList(){
		return peerExternalNodes;
	}
  
  public String getUniqueID(){ 
	  return "PNC: " + getUID(); 
  }
  
  /**
   * Flags are set before refreshNodes so the refresh sees the new location. A standard-location
   * node with no threads stays offline.
   */
  protected void goOnline(int location) {
    // only go online once
    if (!isOnline()) {
    	getRecord().setFlags(location);
      
    	// now refresh all child nodes and update their online status
      server.refreshNodes(getUID(),true);
      getServer().notifyNodeUpdate(this, true);
	  	getModel().resortNode(getNode());
    }
  }

  /**
   * Applies only to web or mobile nodes. Standard nodes go offline only by losing their threads.
   */
  protected void goOffline() {
    // only go offline once, and only if don't have a private connection
    if (isOnline() && !hasDirectConnection()) {
    	getRecord().setFlags(LOCATION_STANDARD);    	
	  	server.refreshNodes(getUID(),false);
	  	getServer().notifyNodeUpdate(this, false);
			getModel().resortNode( getNode() );
    }
  }

  public void setLocation( int location ) {
    getRecord().setFlags(location);
  }
  
  protected ItemState createRecord( String name, int uid ) {
  	return new ConnectionNode( name, uid );
  }
  
  public PeerNodeEntry getExternalNode( int uid ) {
    return peerExternalNodes.getExternalNode(uid);
  }

  /**
   * looks into iplist for this peer node to see if a given ip is in the list
   */
  public boolean containsIP( String ipList ) {
    String[] choices = getIPList( true );
    for (int i=0; i < choices.length; i++) {
      if (ipList.equalsIgnoreCase(choices[i])) {
        return true;
      }
    }
    return false;
  }
 
  public String getQnextURL( PeerNodeEntry entry ) {
  	return ZoneClientExtension.buildURL( getUID(), entry.getLabel() );
  }

  public boolean isPeerClient() {
  	return true;
 	}

  /**
   * tells whether this client should be removed from the buddy list if a connection to it ever fails
   */
  public boolean getRemoveOnConnectionFailure() {
    return removeOnConnectionFailure;
  }
  
  public void setRemoveOnConnectionFailure( boolean flag ) {
    removeOnConnectionFailure = flag;
  }

   /**
   * gets a string array with each ip for the specified peer
   */
  public String[] getIPList( boolean withPort ) {
    return ColonTokens.splitColon(getIP(), withPort);
  }
  
  public String getIP() {
    return ((ConnectionNode)getRecord()).getIpAddress();
  }
  
  public void setIP( String ip ) {
    ((ConnectionNode)getRecord()).setIpAddress(ip);
  }
 
  public boolean isSuperProxy() {
    return ((ConnectionNode)getRecord()).isProxyEnabled();
  }
  
  public void setSuperProxy( boolean flag ) {
    ((ConnectionNode)getRecord()).setProxyEnabled(flag);
  }
  
  public int getConnectAttributes() {
    return ((ConnectionNode)getRecord()).getConnectionFlags();
  }
  
  public void setConnectAttributes( int attributes ) {
    ((ConnectionNode)getRecord()).setConnectionFlags(attributes);
  }
  
  public void setState( int state, String message ) {
    ((ConnectionNode)getRecord()).setStatus(state,message);
  }
  
  public int getState() {
    return ((ConnectionNode)getRecord()).getStatusCode();
  }
  
  /**
   * Offline nodes show the server's offline text. A null message becomes "".
   */
  public String getStateMessage() {
    // can only get state message when online
    if (!isOnline()) {
      return server.getOfflineText();
    }
    String stateMsg = ((ConnectionNode)getRecord()).getStatusMessage();
    return (stateMsg == null)? "":stateMsg;
  }

  public int getSessionID() {
		return ((ConnectionNode)getRecord()).getSortOrder();
	}
  
  public void setSessionID(int sessionID) {
  	((ConnectionNode)getRecord()).setSortOrder(sessionID);  
  }
  
  public boolean isIPSet(){
		return !(getIP().startsWith("0.0.0.0-0"));
  }

  // asks the server for this peer's addresses when none are set
  public boolean refreshIP(QnextServerCore serverContext){
    if (!isIPSet()){
      ArrayList<Integer> redirectRequest = new ArrayList<Integer>();
      redirectRequest.add(getUID());

      ServerResponse userRedirectResponse = serverContext.serverLayer.userRedirect(redirectRequest);
      if (userRedirectResponse.getErrorCode() == ErrorCodes.OPERATION_COMPLETED){
        PulseResponse pulseResponse = (PulseResponse)userRedirectResponse.getServerData();
        if (pulseResponse.peers == null) {
          return false;
        } else if (pulseResponse.peers.length != 1) {
          return false;
        } else {
          setConnectAttributes(pulseResponse.peers[0].attributes);
          setIP(pulseResponse.peers[0].ipList);
          setSessionID( pulseResponse.peers[0].sessionID );
        }
        
      }else{
        return false;
      }
    }
    return true;
  }
  
  public boolean getRequiresProxy(){
  	String ip = getIP();
  	return ColonTokens.isColonPrefixed( ip );
	}
  
  /**
   * tests whether this peer can serve as a proxy
   */
  public boolean canUseAsProxy() {
    if (!isOnline() || getRequiresProxy()) {
      return false;
    }
    String list[] = getIPList(false);
    if (list.length < 2)
      return false;
    IpAddress address = new IpAddress(list[1]);
    if (address.getPort() == PeerConstants.WEB_PORT_SSL) {
      // HTTP only allowed with known proxy
      if (getServer().getProxyManager().findClient(getUID()) != null) {
        return true;
      }
    }
    return false;
  }

  
} // end PeerNodeClient class
