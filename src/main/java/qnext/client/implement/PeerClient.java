package qnext.client.implement;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * Each peer client implements this Listener class to interact with
 * the server.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface PeerClient
{
    // Return the tree node to use for the user.

    public DefaultMutableTreeNode getNode();

    // Return the name of the client.

    public String toString();

    // Return the name of the client.

    public String getName();

    // Return the identification of the client.

    public String getIdentification();

    // Return the version of the client.

    public String getVersion();

    // Return the minimum size of the component.

    public Dimension getMinimumSize();

    // Return true if the peer requires a connection to the server during operation.

    public boolean requiresConnection();

    // Return true if the peer requires a component to be displayed.

    public boolean requiresComponent();

    // Return true if the peer supports multiplexed streaming.

    public boolean isStreamable();

    // Initialize the peer. Return false to prevent creation of the peer.

    public boolean initializeClient(BroadcastNode node, JPanel content, PeerServiceDescriptor descriptor);

    // Close the client. Cleanup resources and terminate processing.

    public void closeClient();

    // A data object has been received from a peer using the bounds in the meeting node object.

    public boolean parseData(BroadcastNode node, Object o);

    // The zone has become active or inactive.

    public void zoneActivate(boolean active);

    // A multiplex thread has been initialized for a peer. The 'o' object parameter is the object
    // that was placed by the client application into the multiplex thread.

    public void threadInitialized(BroadcastNode node, Object o);

    // A multiplex thread has been closed for a peer. The 'o' object parameter is the object
    // that was placed by the client.

    public void threadClosing(Object o);

    // A multiplex thread has failed for a peer. The 'o' object parameter is the object
    // that was placed by the client.

    public void threadFailed(Object o);

    // Set the API for communication between the server and the client.

    public void setAPI(ClientAPI api);

    // Initialize the search criteria of the client.

    public void initializeSearchCriteria();

    // This method is called to attach a peer client to this peer client.

    public void attachingPeerClient(PeerClient data);

    // This method is called to remove a peer client from this peer client.

    public void detachingPeerClient(PeerClient data);

    // Return true if the client supports invites to users that do not have this service instantiated.

    public boolean supportsImpliedInvites();
}
