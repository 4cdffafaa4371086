package qnext.client.implement;

import com.zalrelix.service.resource.IService;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 * All service should implement this class to provide a connection to
 * the client application.
 * 
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface PeerService extends Comparable
{
    // Return the tree node to use for the user.

    public DefaultMutableTreeNode getNode();

    // Return the name of the client.

    public String toString();

    // Return the name of the peer.

    public String getName();

    // Return the identification of the peer.

    public String getIdentification();

    // Return the version of the peer.

    public String getVersion();

    // Return the identification of the client.

    public String getClientIdentification();

    // Return the version of the client.

    public String getClientVersion();

    // Return the identification of the configuration.

    public String getConfigurationIdentification();

    // Return the version of the configuration.

    public String getConfigurationVersion();

    // Return the image icon for the configuration.

    public Icon getConfigurationIcon();

    // Return the wizard icon for the service.

    public Icon getWizardIcon();

    // Return the contact icon for the service that will be shown in the contact list.

    public Icon getContactIcon();

    // The service peer has been initialized and is being hosted by the server.

    public boolean initializeService(String identification, String version);

    // Close the service for use. Cleanup resources and terminate processing.

    public void closeService();

    // Delete the service and clean up any external storage.

    public void deleteService();

    // Set the API for communication between the server and the client.

    public void setAPI(ServiceAPI api);

    // A data object has been received from a peer.

    public boolean parseData(BroadcastNode node, Object o);

    // A multiplex thread has been added to the service.

    public void threadAdded(BroadcastNode node, int count);

    // A multiplex thread has been removed from the service.

    public void threadRemoved(BroadcastNode node, int count);

    // This method returns the contents of the share for searching.

    public String getContentSearchData();

    // Return the Hashtable for the instancing data.

    public Hashtable getProperties();

    // Return the shared resource session for the service.

    public IService getResourceSession();
}
