package qnext.client.user;

/**
 * E-mail contact in the client's buddy list. It has no Qnext account, so it gets a temporary
 * UID of its own; its unique tag is the e-mail address.
 */
public class EmailPeerNode extends PeerNode {

  /**
   * Temporary UIDs lie below the external range of SubscriberNode.
   */
  private static final int FIRST_TEMP_UID = -100000;
  private static int nextTempUid = FIRST_TEMP_UID;

  private String uniqueTag = "";

  public EmailPeerNode( NodeTreeManager server, String name, int attributes ) {
    super( server, name, allocateTempUid(), attributes );
  }

  private static synchronized int allocateTempUid() {
    return nextTempUid--;
  }

  /**
   * True for the UIDs that e-mail contacts get, -100000 and below.
   */
  public static boolean isTempUid( int uid ) {
    return uid <= FIRST_TEMP_UID;
  }

  public PeerNode copy() {
    EmailPeerNode node = new EmailPeerNode( server, getName(), getAttributes() );
    node.setUniqueTag( getUniqueTag() );
    node.setKnownPeer( isKnownPeer() );
    node.setStatic( getStatic() );
    node.zones.copyFrom( zones );
    return node;
  }

  public boolean isEmailClient() {
    return true;
  }

  public String getUniqueTag() {
    return uniqueTag;
  }

  public void setUniqueTag( String tag ) {
    this.uniqueTag = (tag == null ? "" : tag);
  }

  public String getUniqueID() {
    return "PNE: " + uniqueTag;
  }

}
