package qnext.client;

import java.util.ArrayList;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.update.ComponentInfo;
import qnext.client.update.VersionScanner;
import qnext.protocol.ErrorCodes;

/**
 * Loads the version list of components on the qnext
 * servers.
 */
public class VersionListLoader {

    /**
     * Non-null only after a successful load. isLoaded and load's result both depend on it.
     */
    private ArrayList versions = null;
    private QnextServerCore context;
    private VersionScanner versionCollection = null;

    /**
     * Constructor
     * @param   context - main class
     */
    public VersionListLoader(QnextServerCore context) {
        this.context = context;
    }

    /**
     * Load the version list.
     *
     * Returns true if the load is successful.
     */
    public boolean load() {
        ServerResponse response = context.serverLayer.versionList();
        // Only error code 1 is accepted. On any other code, versions and versionCollection keep
        // whatever an earlier load left.
        if(response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
            ArrayList list = (ArrayList)response.getServerData();
            versions = null;
            int size = list.size();
            // The data is a flat list of four entries per component. For example, 8 entries give 2
            // components, and 10 entries are rejected, so load returns false.
            if(size % 4 == 0) {
                VersionScanner scanner = new VersionScanner();
                for(int index = 0; index < list.size(); index += 4) {
                    // Entry 1 is parsed with Long.parseLong. A non-numeric value throws out of
                    // load.
                    scanner.add(new ComponentInfo((String)list.get(index),
                                          Long.parseLong((String)list.get(index + 1)),
                                          (String)list.get(index + 2),
                                          null,
                                          (String)list.get(index + 3)));
                }
                versionCollection = scanner;
                versions = list;
            } else {
                versions = null;
            }
        } else {
            System.err.println("No connection: " + response.getErrorCode());
        }
        return (versions != null);
    }

    /**
     * Returns true if the version list is loaded
     * @return true if loaded
     */
    public boolean isLoaded() {
        return (versions != null);
    }

    /**
     * @return the internal list of component information
     */
    public VersionScanner getVersionCollection() {
        return versionCollection;
    }
}
