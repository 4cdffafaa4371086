package qnext.services.peernode;

/**
 * One PeerDataRegistry entry: the callback and the data classes it receives.
 */
public final class PeerDataRegistryEntry {
    private final PeerDataCallback owner;
    private final Class[] dataList;

    public PeerDataRegistryEntry(PeerDataCallback owner, Class[] dataList) {
        this.owner = owner;
        this.dataList = dataList;
    }

    public PeerDataCallback getOwner() {
        return owner;
    }

    public Class[] getDataList() {
        return dataList;
    }
}
