package qnext.client.implement;

import com.zalrelix.utility.QnextPermission;

import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;

/**
 * Base class for calls between node menus. perform returns null unless a subclass overrides it.
 */
@SuppressWarnings( {"UnusedDeclaration"})
public class PeerNodeAPI
{
    protected PeerNodeMenu parent = null;

    // Constructor.

    public PeerNodeAPI(PeerNodeMenu parent)
    {
        this.parent = parent;
    }

    // Perform an operation between two peer node menu instances.

    public Object perform(Object[] params)
    {
        // Does nothing by default.

        return(null);
    }

    // Retrieve the API for a specific named node menu.

    public static PeerNodeAPI accessPeerNodeAPI(QnextServerCore server, String name)
    {
        // Make sure we have the qnext permission.

        System.getSecurityManager().checkPermission(new QnextPermission("accessPeerNodeAPI"));

        // Search for the API.

        ServiceManager nodeMenus = server.getNodeMenus();
        // Scans in list order, and the first case-insensitive name match wins. A later menu with
        // the same name is never reached.
        for (int i=0; i < nodeMenus.size(); i++)
        {
            // Assumes every entry in the node menu list is a PeerNodeMenu; any other entry throws
            // ClassCastException.
            PeerNodeMenu nodeMenu = (PeerNodeMenu)nodeMenus.get(i);
            if (nodeMenu.getName().equalsIgnoreCase(name))
                return(nodeMenu.getPeerNodeAPI());
        }

        // The API was not found.

        return(null);
    }
}
