/*
 * Removes and renames zones in the current account's zone list, and provides a static name
 * sanitizer. A removal can ask for confirmation, marks the zone, drops it from the list, closes
 * its open zone node and optionally removes its external mappings. A rename happens only if the
 * sanitized name is accepted. Both post a LocalZoneEvent (code 1 for removal, 2 for rename),
 * refresh descendant zones from the world node and call notifyConfigChanged. Public removal goes
 * through Toolbox.invokeAndWait.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.Toolbox;

import javax.swing.JOptionPane;

import qnext.client.PeerConstants;
import qnext.client.events.LocalZoneEvent;
import qnext.client.explorer.shares.ExternalMap;
import qnext.client.explorer.shares.ExternalMapManager;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ZoneNode;
import qnext.client.user.PeerNode;
import qnext.client.user.Zone;

public class ContactOperations {

	private QnextServerCore server;

	public ContactOperations(QnextServerCore server) {
		  this.server = server;
	}
	
	
	private void removeContact(Zone z, boolean confirm, boolean removeSources, boolean removeSelf, boolean refreshNode) {
		if (z == null) return;
		// A zone not in the current account's list is ignored, so repeating a removal returns at
		// this check.
		if (server.getAccountManager().getCurrentEntry().getZones().findById(z.getUid()) == null) return;
	
	    PeerNode firstLevelNode = server.getAccountManager().getCurrentEntry().getPeers().getWorldNode();
	    if (confirm) {
	        String msg = server.skin.findStringTableEntry("node.removing");
	        msg = Toolbox.replaceAll(msg, "%1", z.getName());
	        int retval = ContactTree.confirmSecurityAlert(server, msg);
	        // Any answer other than YES aborts before the zone is touched.
	        if (retval != JOptionPane.YES_OPTION) return;
	    }
	    // The zone is flagged as removed and changed before it leaves the list and before
	    // listeners see the event.
	    z.setRemoved(true);
	    z.setChanged(true);
        // removeSelf clears this zone uid recursively from the peer tree, starting at the world
        // node.
        if (removeSelf) server.getAccountManager().getCurrentEntry().getPeers().setZonesRecursive(firstLevelNode, z.getUid(), false);
        server.getAccountManager().getCurrentEntry().getZones().removeZone(z);
        ZoneNode zoneNode = server.connectionManager.getPeerNodes().findById(z.getUid());
        if (zoneNode != null) zoneNode.close();
        server.peerEventHandler.postEvent(new LocalZoneEvent(z.getUid(), 1));
        if (refreshNode) server.updateDescendantZones(firstLevelNode, z, true, false, true);

        // removeSources deletes every external mapping found for the zone's uid.
        if (removeSources) {
	    	ExternalMapManager maps = server.getAccountManager().getCurrentEntry().getExternalMaps();
	    	Object[] m = maps.find(z.getUid());
	    	for (int i=0; i<m.length; i++)
	    		maps.removeMapping((ExternalMap)m[i]);
	    }
        server.notifyConfigChanged();
    }
    
    public void removeContactLater(final Zone z, final boolean confirm, final boolean removeSources, final boolean removeSelf, final boolean refreshNode) {
    	Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				removeContact(z, confirm, removeSources, removeSelf, refreshNode);
			}
    	});
    }



    /**
     * Six characters are replaced, then the result is trimmed and cut. For example, " a/b:c? "
     * becomes " a_b_c_ ", and trimming gives "a_b_c_".
     */
    static public String sanitizeFileName(String input) {
        
    	String out = input.replace('&','_').replace(':','_').replace('/','_').replace('?','_')
    				.replace('"','_').replace('\\','_').trim();
        if (out.length() > PeerConstants.MAX_ZONENAME_LENGTH) out = out.substring(0, PeerConstants.MAX_ZONENAME_LENGTH); // No more than 32 chars please

        return out;
    }



    public void renameContact(Zone z, String name) {
        if (z == null || name == null) return;
        // The sanitized name must be free in the zone list, while the zone keeps the name as
        // typed. Nothing changes unless isRenameValid accepts it.
        if (server.getAccountManager().getCurrentEntry().getZones().isRenameValid(z.getName(),
                sanitizeFileName(name))) {
            z.setName(name);
            // Unlike removal, the rename refresh passes true as the fourth argument to
            // updateDescendantZones.
            server.peerEventHandler.postEvent(new LocalZoneEvent(z.getUid(), 2));
            PeerNode firstLevelNode = server.getAccountManager().getCurrentEntry().getPeers().getWorldNode();
            server.updateDescendantZones(firstLevelNode, z, true, true, true);
            server.notifyConfigChanged();
        }
    }
}
