package qnext.services.api;

import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.user.ServiceInstance;
import qnext.client.zone.ZoneClientExtension;
import qnext.client.zone.ZoneServiceParser;

/**
 * Any object that uses the qnext client zone engine. This interface allows associated
 * client services to modify the operation of a zone.
 *
 */
public final 
class ClientAPI extends CommonAPI {
	/** Resource instance. */
    public ResourceAPI resource = new ResourceAPI();
    /** Skin instance. */
    public SkinAPI skin = null;

	/** Parent zone. */
    private ZoneClientExtension zone = null;

	/**
	 * Constructs a new instance.
	 * @param zone	The associated zone.
	 */
	public ClientAPI(ZoneClientExtension zone) {
		this.zone = zone;
		// The skin is built from the zone owner's server core, the same kind of core the other
		// constructor receives directly.
		skin = new SkinAPI(zone.getOwner().getContext());
	}
	
	/**
	 * Constructs a new instance from the server.
	 * @param serverCore	The server core.
	 */
	public ClientAPI(QnextServerCore serverCore) {
		// Leaves zone null, so getActiveState, the instance data methods, getParam, getWebHash and
		// isPrimaryService need the zone constructor.
		skin = new SkinAPI(serverCore);
	}
	
	/**
	 * Returns the object associated with the given PeerNode object.
	 * @param node		The user node.
	 * @return			Returns the user data object.
	 */
	public Object getUserObject(BroadcastNode node) {
		return node.getUserObject();
	}
	
	/**
	 * Sends an object to the given thread object.
	 * @param node       The handle of the thread to send to.
	 * @param object		Object to send.
	 * @return				True if the object was sent.
	 */
	public boolean createThread(BroadcastNode node,
		Object object)
	{
		// Reads the node's thread field directly, so the 'peerthread' check in getThread does not
		// apply. The parser must be a ZoneServiceParser.
		ZoneServiceParser parser = (ZoneServiceParser)
			node.thread.getDataParser();
		return parser.sendToPeer(object);
	}
	
	/**
	 * Returns the identifier of the current active peer.
	 * @param node	The broadcast node to work with.
	 * @return          The unique thread id.
	 */
	public int getActiveThreadID(BroadcastNode node) {
		return node.getActiveThreadID();
	}

    /**
     * Returns the name of the current thread peer.
     * @param node    The broadcast node.
     * @return      The name of the peer.
     */
    public String getActiveThreadName(BroadcastNode node) {
        return node.getActiveThreadName();
    }

    /**
     * Returns the active state of the service.
     * @return		True if active.
     */
    public boolean getActiveState() {
    	return zone.isActive();
    }
    
    /**
     * Returns the UDP manager for this engine.
     * @return     UDP manager.
     */
    public UDPAPI getUDPManager() {
        return server.udpSocketManager.api;
    }
    
    /**
     * Builds the key under which instance data of a service is stored.
     * @param psd		The service descriptor.
     * @return			The instance key.
     */
    private String instanceKey(PeerServiceDescriptor psd) {
    	// Joins zone id, zone name, zone uid, client name and local id with colons, e.g.
    	// "z1:Chat:7:svc:3". Stored data is found again only while all five parts match.
    	return zone.getNodeUid() + ":" + zone.getZoneInfo().getName() +
    			":" + zone.getZoneInfo().getUid() + ":" +
    			psd.getClientName() + ":" + psd.getLocalID();
    }
    
    /**
     * Retrieves instance data that persists between service instances.
     * @param psd		The service descriptor.
     * @return			The object. Null if none found.
     */
    public Object getInstanceData(PeerServiceDescriptor psd) {
		return zone.getClientContext().getPersistStore().get(
				instanceKey(psd));
    }
    
    /**
     * Stores instance data that persists between service instances.
     * @param psd		The service descriptor.
     * @param object	The object data to store.
     * @return			True if data was set.
     */
    public boolean setInstanceData(PeerServiceDescriptor psd, Object object) {
		return zone.getClientContext().getPersistStore().set(
				instanceKey(psd), object, true);
    }

    /**
     * Returns the search parameters of the zone.
     * @param key       The key to search.
     * @return          The parameter item.
     */
    public String getParam(String key) {
    	return zone.getSearchCriterion(key);
    }
    
    /**
     * Returns the unique web hash corresponding to the associated zone.
     * @return         The web hash.
     */
    public String getWebHash() {
    	return zone.getZoneInfo().getHash();
    }
    
    /**
     * Returns whether the given service is the main service of the zone.
     * @param psd      The service descriptor.
     * @return         True if the service is the main service.
     */
    public boolean isPrimaryService(PeerServiceDescriptor psd) {
    	// False when the zone has no main service; otherwise only the local IDs are compared.
    	ServiceInstance si = zone.getZoneInfo().getMainService(
    			zone.getOwner().getContext(), true);
    	if (si != null) {
    		return (psd.getLocalID() == si.getLocalID());
    	} else {
    		return false;
    	}
    }
}
