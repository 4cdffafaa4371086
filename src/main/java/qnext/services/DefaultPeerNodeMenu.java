package qnext.services;

import com.zalrelix.skin.SkinRegistry;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 * <p>Description: DefaultPeerNodeMenu (used create tree nodes for a peer node under the "OWNED NETWOKRS" tree for a specific user) DEFAULT IMPLEMENTATION</p>
 */

public class DefaultPeerNodeMenu implements PeerNodeMenu {

    /**
     * THIS LINKS THIS INFORMATION OBJECT TO THE CLIENT SERVICE
     */

    protected PeerMenuAPI api = null;
    /**
     * Built in a field initializer, so it receives this before any subclass fields are set and
     * before setAPI.
     */
    private PeerNodeAPI peerNodeAPI = new PeerNodeAPI(this);
    /**
     * Written as the version entry on save. Restore only checks that a version is present and
     * never compares it to this value.
     */
    private final static String storageVersion = "100";
    /**
     * These are suffixes after the "name." prefix from getTag. PeerNodeServerData matches them
     * exactly after trimming, so renaming one makes earlier saved entries unreadable.
     */
    protected final static String SD_UID = "uid";
    protected final static String SD_VERSION = "version";
    protected final static String SD_DATA = "data";

    ////////////////////////////////////////////////////////////////////////////
    // RETURNING DATA TO THE USER
    ////////////////////////////////////////////////////////////////////////////

    public void createNodeMenu(JComponent menuParent, int uid) {

    }

    /**
     * THIS METHOD RETURNS THE GLOBAL NAME OF THIS SERVICE
     */
    public String getName() {
        return "Default Peer Node Menu";
    }

    ////////////////////////////////////////////////////////////////////////////
    // INTERFACE MANAGEMANT
    ////////////////////////////////////////////////////////////////////////////

    public void setAPI(PeerMenuAPI api) {
        this.api = api;
    }

    /**
     * INITIALIZE THIS APPLICATION.  THE APPLICATION CAN BE INITIALIZED
     * IN SEVERAL DIFFERENT MANNERS.
     * FIRST THIS IS FOR THE CONFIGURATION PANEL.
     * THE M2SL API WILL BE PASSED INTO THIS OBJECT AND CAN BE SAVED FOR
     * FUTURE USE.
     */

    public void initialize() {
    }

    //CALLED TO CLOSE THIS SERVICE FROM THE OPERATOR
    public void close() {
    }

    /**
     * this is called to notify the group manager when a node has been update from another peer (for instance when showing or hiding the lock icon)
     */
    public void nodeUpdate(int uid, boolean treeUpdate) {
    }

    public void nodeChanged(int uid) {

    }

    public void nodeAdd(int uid) {

    }

    public void nodeRemove(int uid) {
    }

    public boolean eventActivated(int uid, NodeEvent event) {
        return false;
    }

    /**
     * this is called to return line spesific information to be saved as part of the closing load and save data process
     */
    public String getNodeData(int uid) {
        return null;
    }

    /**
     * this is called to return line specific information that was saved as part of the closing load and save data process
     */
    public void setNodeData(int uid, String data) {
    }

    public int getDropStatus(Object dropValue) {
        return (2);
    }

    public void dropData(int uid, Object dropValue) {

    }

    public void actionPerformed(int uid, String data) {
    }

    public void actionPerformed(ActionEvent e) {

    }

    ////////////////////////////////////////////////////////////////////////////
    // DATA STORAGE
    ////////////////////////////////////////////////////////////////////////////

    public boolean isDefault() {
        return (false);
    }

    public PeerNodeAPI getPeerNodeAPI() {
        return peerNodeAPI;
    }

    public void initializeSkinRegistry(SkinRegistry skinRegistry) {

    }


    public String getConfigurationData(int uid) {
        return (null);
    }

    public void setConfigurationData(int uid, String data) {

    }

    public boolean processPendingEvent(PendingEvent p, long claimUID) {
        return (true);
    }

    public Icon getTreeNodeImage(int realType, NodeEvent nEvent) {
        return (null);
    }

    public String getPerformCommand(int realType, NodeEvent nEvent) {
        // Every node event uses the same command string.
        return ("perform");
    }

    public String getEventName(int realType, NodeEvent nEvent) {
        // Every event is named after the service itself.
        return (getName());
    }

    public Object writeNodeEvent(int realType, NodeEvent nEvent) {
        return (null);
    }

    public void readNodeEvent(int realType, Object o) {

    }

    ////////////////////////////////////////////////////////////////////////////
    // SERVER DATA STORAGE
    ////////////////////////////////////////////////////////////////////////////

    /**
     * THIS RETURNS TAG USED SERVER DATA STORAGE FOR THIS OBJECT (IE RULES#)
     *
     * @param value
     * @return
     */

    protected String getTag(String value) {
        // For example, getName "Default Peer Node Menu" with "uid" gives "Default Peer Node
        // Menu.uid". Changing getName changes every key, so data saved under the old name is
        // ignored on restore.
        return (getName() + "." + value);
    }

    /**
     * THIS IS CALLED TO SAVE THE SETTING FOR THIS OBJECT.
     *
     * @return the tagged "key=value" entries, or null if there is no configuration data
     */
    public ArrayList<String> getServerStorageData() {
        // Needs setAPI first. getConfigurationData returns null by default, so the default menu
        // saves nothing and this returns null.
        String serverData = getConfigurationData(api.getClientThreadID());
        if (serverData != null) {
            ArrayList<String> list = new ArrayList<String>();
            // For example, "Default Peer Node Menu.uid=7". A uid of 0 written here makes isValid
            // false on restore, so that data is never restored.
            list.add(getTag(SD_UID) + "=" + api.getClientThreadID());
            list.add(getTag(SD_VERSION) + "=" + storageVersion);
            // The data may contain '=', because the reader splits each line at the first '='.
            list.add(getTag(SD_DATA) + "=" + serverData);
            return (list);
        } else {
            return (null);
        }
    }

    /**
     * THIS IS THE OPPOSITE OF THE SAVE.  THESE ARE THE VALUES THAT
     * WERE ADDED TO THE LIST BECOME AVAILABLE AS PARAMETERS.
     *
     * @param list
     */
    public void restoreServerStorageData(ArrayList<String> list) {
        // Any failure, such as a non-numeric uid value, is printed and swallowed, and nothing is
        // restored.
        try {
            PeerNodeServerData data = new PeerNodeServerData(this, list);
            if (data.isValid()) {
                // Restores under the saved uid, not the current client thread ID.
                setConfigurationData(data.getUID(), data.getData());
            }
        }  catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
