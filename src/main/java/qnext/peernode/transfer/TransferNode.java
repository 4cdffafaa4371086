package qnext.peernode.transfer;

import qnext.client.implement.PeerNodeMenu;

/**
 * The node menu of the File Transfer plug-in ("File Transfer"). The plug-in itself is loaded from
 * its own jar and is not part of this program.
 */
public interface TransferNode extends PeerNodeMenu
{
}
