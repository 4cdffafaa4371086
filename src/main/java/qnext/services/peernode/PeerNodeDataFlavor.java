/*
 * Drag-and-drop support for contacts: one shared DataFlavor whose representation class is this
 * class, with each instance carrying a PeerNodeWrapper for the contact being transferred.
 */
package qnext.services.peernode;

import java.awt.datatransfer.DataFlavor;

import qnext.client.server.QnextServerCore;

public final class PeerNodeDataFlavor {
    /**
     * One flavor object shared by every transfer, returned by getDataFlavor.
     */
    private static DataFlavor FLAVOR = new DataFlavor(PeerNodeDataFlavor.class, "Qnext Contact Entry");
    private PeerNodeWrapper wrapper;

    public PeerNodeDataFlavor(QnextServerCore qnextServerCore, int uid) {
        // The uid is resolved once, here, against the current account's peers.
        this.wrapper = new PeerNodeWrapper(qnextServerCore, uid);
    }

    public static DataFlavor getDataFlavor() {
        return FLAVOR;
    }

    public PeerNodeWrapper getPeerNodeWrapper() {
        return this.wrapper;
    }
}
