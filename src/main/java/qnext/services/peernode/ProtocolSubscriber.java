package qnext.services.peernode;

/**
 * The subscriber behind a protocol node (ExternalNode) of the contact list.
 */
public interface ProtocolSubscriber {
    public String getDisplayName();
}
