/*
 * Shows an external-service subscriber as a static buddy-list node that may hold children, taking
 * its name, online and known state and state icon from the subscriber instead of the node's own
 * record.
 */
package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.client.PeerConstants;
import qnext.services.peernode.PeerNodeSubscriber;

public final class SubscriberNode extends PeerNode {

  private PeerNodeSubscriber subscriber;

  public SubscriberNode( NodeTreeManager server, PeerNodeSubscriber subscriber, int uid ) {
    super( server, subscriber.getDisplayName(), uid, ALLOWCHILDREN );
    this.subscriber = subscriber;
    setStatic( true );
  }
  
  public PeerNodeSubscriber getSubscriber() {
    return subscriber;
  }

  public boolean isExternalClient() {
    return true;
  }
  
  /**
   * Joins the subscriber's client name and identifier after a PNX prefix.
   */
  public String getUniqueID(){ 
  	return "PNX: " + subscriber.getClient().getClientName() + ":" + subscriber.getIdentifier();  }
	
  /**
   * True only for UIDs above UID_PROTOCOL_EMAIL up to and including UID_PROTOCOL_USERBASE.
   */
  public static boolean isExternalUID( int uid ) {
    return (uid <= PeerConstants.UID_PROTOCOL_USERBASE &&
            uid > PeerConstants.UID_PROTOCOL_EMAIL);
  }
  
  public String toString() {
    return getName();
  }
  
  public String getName() {
    return subscriber.getDisplayName();
  }

  public boolean isOnline() {
    return subscriber.isOnline();
  }
  
  public boolean isKnownPeer() {
    return subscriber.isKnown();
  }

  public ImageIcon getStateIcon() {
    return subscriber.getStateIcon();
  }
  
} // end SubscriberNode class
