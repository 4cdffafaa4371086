package qnext.client.implement;

import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.services.api.LiveExtensionAPI;

/**
 * This class is implemented for a live extension that is displayed as a
 * tab in the zone workspace.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface LiveZonePanel
{
    // Initialize the extension. The options are the zone parameters it is opened with.
    public void initialize(boolean allowVoiceChat, Hashtable contentOptions);
    // Close the extension.
    public void close();
    // Return true if the extension supports voice chat.
    public boolean getVoiceChat();
    // Return true if the extension can be searched.
    public boolean getSearchEnabled();
    // Return the global name of the extension.
    public String getName();
    // Return the local title of the extension.
    public String getTitle();
    // Return the identification of the extension.
    public String getIdentification();
    // Return the version of the extension.
    public String getVersion();
    // Set the API for communication between the operator and the extension.
    public void setAPI(LiveExtensionAPI api);
    // Return the URL of the extension; the empty string means none.
    public String getURL();
    // Apply new search criteria to the extension.
    public void setNewSearchCriteria(Hashtable newCriteria);
    // The extension has become active or inactive.
    public void sendActivateMessage(boolean active);
    // Return the panel displayed in the workspace.
    public JComponent getZonePanel();
    // Create the menu items for the extension.
    public void createMenu(JComponent menu);
    // Called when the server has been initialized.
    public void serverInitialized();
}
