package qnext.client.implement;

import com.zalrelix.explorer.sidebar.OptionDeclaration;
import com.zalrelix.skin.InstancePanel;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.services.api.ConfigurationAPI;

/**
 * This class is implemented for a service peer that provides configuration to
 * the client.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface PeerConfiguration
{
    // One instance is shared by every user of the interface. Insets fields are public and mutable,
    // so copy it before changing anything, or the change reaches every panel using it. The values
    // are top 8, left 16, bottom 0 and right 16 pixels.
    public static final Insets CONTENT_HELP_INSET = new Insets(8, 16, 0, 16);

    // Mandatory values that can not be overridden for selecting an icon.

    public static final int SERVER_INDEX = 0;
    // Icon slot indices are 0 for the server and 1 for the client. They are marked as fixed, so
    // other icon choices must not reuse 0 or 1 or redefine what they select.
    public static final int CLIENT_INDEX = 1;

    // Return the fixed size of the share panel. The values are: Width of the panel and
    // height of the panel.

    public Point getFixedSize();

    // If returns an insets, the default location of the service is this value.

    public Insets getDefaultLocation();

    // Return the tree node to use for the user.

    public DefaultMutableTreeNode getNode();

    // Return the name of the configuration.

    public String toString();

    // Return the name of the configuration.

    public String getName();

    // Return the identification of the 
    // client/configuration.

    public String getIdentification();

    // Return the version of the client/configuration.

    public String getVersion();

    // Set the API for communication.

    public void setAPI(ConfigurationAPI api);

    // Get the API parameters that were used in setAPI().

    public ConfigurationAPI getAPI();

    // Return true if the peer requires a UI representation in the share application.

    public boolean requiresComponent();

    // Return true if the peer provides a main service entry.

    public boolean isMainService();

    // Return true if the peer can be used in support of the main category service.

    public boolean isSupportingService();

    // Return true if the peer is exclusive to itself.

    public boolean isExclusive();

    // Return true if the peer is a multi-instanced peer.

    public boolean isInstancedService();

    // Return true if it is an instanced content service.

    public boolean isInstancedContentService();

    // Return the category for instanced content.

    public String getInstancedCategory();

    // Initialize the peer for a configuration.

    public void initializeContentShare(InstancePanel panel);

    // Load the data for the service peer. The data object contains the previously
    // stored information from the user.

    public void setContentShareData(String[] data);

    // Close the share and store the data for the service peer. If the save parameter is
    // false, the data must not be saved.

    public void closeContentShare(boolean save);

    // Return the saved data for the service peer.

    public String[] getContentShareData();

    // This method is used to print the tooltip for the data in the user selection
    // for contents.

    public String getContentTooltip();

    // This method is used to provide a configuration option menu for access through the
    // place icon.

    public OptionDeclaration[] getContentShareOptions(String[] data);

    // This method returns the short description of the service.
    public String getShortDescription();

    // This method returns the long description of the service.
    public String getLongDescription();
}
