/*
 * Interface for a contact backed by an external client; PeerNodeWrapper returns it for
 * SubscriberNode contacts and uses its getState for their presence code.
 */
package qnext.services.peernode;

import javax.swing.ImageIcon;

import qnext.gui.contacts.PeerDescription;

public interface PeerNodeSubscriber {
    public String getDisplayName();

    public boolean isOnline();

    public boolean isKnown();

    public ImageIcon getStateIcon();

    public String getStateString();

    public String getToolTip();

    public ClientSubscriber getClient();

    public String getIdentifier();

    public String getUniqueIdentifier();

    public int getState();

    public PeerDescription getDescription();
}
