package qnext.services.api;

import com.zalrelix.utility.ContentSearch;

import qnext.client.user.Zone;

/**
 * API that is available to many domains.
 *
 */
public
class CommonAPI extends BaseAPI {
	/** The parent zone for this client API. */
	protected Zone parent = null;

	/**
	 * Attaches to the parent zone for this API.
	 * @param parent		The parent zone.
	 */
	public final void setParent(Zone parent) {
		// getZoneName needs this set first, because parent starts as null.
		this.parent = parent;
	}
	
	/**
	 * Returns the name of the associated zone.
	 * @return      The zone name.
	 */
	public synchronized String getZoneName() {
		return parent.getName();
	}
	
	/**
	 * Sets the send buffer size of the node's connection.
	 * @param node			The broadcast node.
	 * @param nbufferSize		Send buffer size.
	 * @return					True if buffer size changed.
	 */
	public boolean setSendBufferSize(BroadcastNode node, int nbufferSize) {
		// Nodes without a connection return false; see BroadcastNode.setSendBufferSize.
		return node.setSendBufferSize(nbufferSize);
	}

	/**
	 * Sets the receive buffer size of the node's connection.
	 * @param node			The broadcast node.
	 * @param nbufferSize		Receive buffer size.
	 * @return					True if buffer size changed.
	 */
	public boolean setReceiveBufferSize(BroadcastNode node, int nbufferSize) {
		return node.setReceiveBufferSize(nbufferSize);
	}

    /**
     * Performs a content search of the description against the query.
     * @param queryTags       Query.
     * @param compareTags     Description.
     * @return                The search results.
     */
    public Object[] performContentSearch(String queryTags, String compareTags) {
        // Both content methods delegate unchanged to ContentSearch and keep no state of their own.
        return ContentSearch.performContentSearch(queryTags, compareTags);
    }

    /**
     * Performs a content comparison of the description against the query.
     * @param queryTags         Query.
     * @param compareTags       Description.
     * @return                  True on match.
     */
    public boolean performContentComparison(String queryTags,
                    String compareTags) {
        return ContentSearch.performContentComparison(queryTags, compareTags);
    }

}
