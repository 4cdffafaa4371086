/*
 * Holds the parameters of one redirected resource request (requesting URL, requestor uid, zone id,
 * byte range and the owning Redirect) and offers helpers that all go through the Redirect's
 * ResourceManager. A zone's service is looked up by id, falling back to the first listed zone. A
 * node is then found in that service, or its root is used. The zone list and a node tree can be
 * written to the REDIRECT debug logger.
 */
package qnext.client.redirect.resource;

import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ResourceException;

import java.net.URL;
import java.util.logging.Logger;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.implement.PeerService;
import qnext.client.internal.ResourceManager;
import qnext.client.redirect.Redirect;

public class BaseResourceProvider {
    Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);

    private static final int bufferSize = 1024 * 32;

    private URL url = null;
    private Integer requestorUid = null;
    private Integer zoneId = null;
    /**
     * Both range bounds are boxed and stored exactly as passed, so either may be null.
     */
    private Integer fromByte;
    private Integer toByte;
    private Redirect redirect = null;

    public BaseResourceProvider(Redirect redirect, URL reqUrl, Integer requestUid, Integer zoneId, Integer fromByte, Integer toByte) {
        this.url = reqUrl;
        this.requestorUid = requestUid;
        this.zoneId = zoneId;
        this.fromByte = fromByte;
        this.toByte = toByte;
        this.redirect = redirect;
    }


    /**
     * Walks indexes 0 to count-1 and maps each index to its zone id through indexToID before
     * looking the service up by id. With a count of 0, only the two separator lines are written.
     */
    private void logZones() throws Exception {
        logger.fine("--- ZONE LIST ---------------------------------");
        ResourceManager resMgr = redirect.getResourceManager();
        int size = resMgr.getZoneCount();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int id = resMgr.indexToID(i);
                IService res = resMgr.getZoneResource(id);
                PeerService zone = resMgr.getZoneService(id);
                logger.fine("zone " + id + " = " + zone.getName());
            }
        }
        logger.fine("-----------------------------------------------");
    }


    /**
     * Tries the service registered for the requested id. If there is none and at least one zone
     * exists, it falls back to the zone at index 0, so null comes back only when the id is unknown
     * and no zones exist. The zone list is logged first on every call.
     */
    private IService getResourceForZone(int zoneId) throws Exception {
        logZones();
        IService theResource = null;
        ResourceManager resMgr = redirect.getResourceManager();
        theResource = resMgr.getZoneResource(zoneId);

        if (theResource == null && resMgr.getZoneCount() > 0) {
            int id = resMgr.indexToID(0);
            theResource = resMgr.getZoneResource(id);
        }

        return theResource;
    }


    /**
     * Prefixes s with n spaces, so indent("a", 3) gives "   a". When n is 0 or negative, s is
     * returned unchanged.
     */
    String indent(String s, int n) {
        StringBuffer tabs = new StringBuffer();
        for (int i = 0; i < n; i++)
            tabs.append(" ");
        tabs.append(s);
        return tabs.toString();
    }


    /**
     * Depth-first and pre-order: a node's name and id lines are logged at INFO, indented 5 spaces
     * per level (level 2 gives 10), before its children. A null node or a null child array ends
     * that branch.
     */
    private void logNodeTree(INode node, int level) throws ResourceException {
        if (node == null) return;

        String treePrompt = "name:" + node.getName();
        treePrompt = indent(treePrompt, level * 5);
        String idPrompt = "id  :" + node.getUniqueIdentifier();
        idPrompt = indent(idPrompt, level * 5);

        logger.info(treePrompt);
        logger.info(idPrompt);

        INode[] children = node.getChildren();
        if (children == null) return;
        for (int i = 0; i < children.length; i++) {
            INode curNode = children[i];
            logNodeTree(curNode, level + 1);
        }
    }


    /**
     * A null or empty resId selects the service's root, and any other value is passed to findNode.
     */
    private INode findNodeOrRoot(IService res, String resId) throws Exception {

        INode node = null;

        if (resId == null || resId.length() == 0)
            node = res.getRoot();
        else
            node = res.findNode(resId);

        return node;
    }

}
