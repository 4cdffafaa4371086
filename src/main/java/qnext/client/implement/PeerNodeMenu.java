package qnext.client.implement;

import com.zalrelix.skin.SkinRegistry;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 * This class is implemented for a peer that provides a node menu in the
 * interactive zone.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface PeerNodeMenu extends ActionListener
{
    // How the peer parses the node menu is determined by these three flags.
    // 
    // The PARSE_PRIMARY parsing occurs as the node menu is processed for the
    // main menu as it is shown normally.
    //
    // The PARSE_TERTIARY parsing occurs as the node menu is processed for a
    // tertiary menu.
    //
    // The PARSE_NO parsing occurs when a peer uses the node menu independently.

    public static final int PARSE_PRIMARY  = 0;
    // These are distinct values, not bits. PARSE_PRIMARY is 0, and 1|2 gives 3, which matches none
    // of them, so pass exactly one.
    public static final int PARSE_TERTIARY = 1;
    // PARSE_NO covers use of the menu outside the main and tertiary menus.
    public static final int PARSE_NO       = 2;

    // Create a node menu.

    public void createNodeMenu(JComponent parent, int nodeId);

    // Return the name of the node.

    public String getName();

    // Set the services menu API.

    public void setAPI(PeerMenuAPI api);

    // Initialize the node menu for use.

    public void initialize();

    // Close the node menu. Cleanup resources and terminate processing.

    public void close();

    // Notifications about changes, additions and removals of nodes. The
    // parameter contains the position in the user array for which the
    // change occurred.

    public void nodeUpdate(int nodeId, boolean initialize);
    // Only nodeUpdate carries an initialize flag. The other notifications pass just the position.
    public void nodeChanged(int nodeId);
    public void nodeAdd(int nodeId);
    public void nodeRemove(int nodeId);

    // This method is called when an client requests activation of the node.
    // It returns false if the event should not be activated.

    public boolean eventActivated(int nodeId, NodeEvent eventId);

    // Return the data that should be placed in the node under the event.
    // A null value will result in no description being added for the item.

    public String getNodeData(int nodeId);

    // Set the data of the node.

    public void setNodeData(int nodeId, String data);

    // Return the drop status for the data being dragged over the node.

    public int getDropStatus(Object data);

    // This method is called when a drop operation occurs on the node.

    public void dropData(int nodeId, Object data);

    // This method is called when a menu item has been selected.

    public void actionPerformed(int nodeId, String id);

    // Return true if the menu item is to be the one that the user gets for
    // the event.

    public boolean isDefault();

    // Return the client's API for communication between a menu and another
    // menu.

    public PeerNodeAPI getPeerNodeAPI();

    // The skin registry is being initialized. Return any custom images to
    // the base client for reuse in the share.

    public void initializeSkinRegistry(SkinRegistry registry);

    // Called to retrieve the configuration data from the node menu.

    public String getConfigurationData(int nodeId);

    // Set the configuration data of the node menu.

    public void setConfigurationData(int nodeId, String data);

    // Process the pending event associated with the menu item. Returns false
    // to leave the pending transaction open for later processing.

    public boolean processPendingEvent(PendingEvent pendingEvent, long timeDiff);

    // Get the icon for use in the local tree node.

    public Icon getTreeNodeImage(int nodeId, NodeEvent eventId);

    // Return the command associated with the ID location.

    public String getPerformCommand(int nodeId, NodeEvent eventId);

    // Return the event name associated with the ID location.

    public String getEventName(int nodeId, NodeEvent eventId);

    // Write the node event data.

    public Object writeNodeEvent(int nodeId, NodeEvent eventId);

    // Read the node event data.

    public void readNodeEvent(int nodeId, Object data);

    // Called to retrieve the server storage data from the menu.

    public ArrayList<String> getServerStorageData();

    // This method is called to restore the server storage data into the menu.

    public void restoreServerStorageData(ArrayList<String> data);
}
