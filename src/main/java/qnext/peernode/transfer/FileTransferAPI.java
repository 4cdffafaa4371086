package qnext.peernode.transfer;

/**
 * The PeerNodeAPI of the File Transfer plug-in.
 */
public interface FileTransferAPI
{
    /** Returns a collector that queues files for the contact with this uid. */
    public FileRegisterSend getMultiFileCollector(int uid);
}
