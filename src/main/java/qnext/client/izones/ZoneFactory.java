package qnext.client.izones;

import com.zalrelix.utility.Toolbox;

import java.awt.Point;
import java.awt.Rectangle;

import qnext.client.events.LocalZoneEvent;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.services.support.ServiceFormatter;

/**
 * 
 * A factory class for creating internal zones.
 *  
 */
public final class ZoneFactory {
	
	private QnextServerCore server;
	
	public ZoneFactory (QnextServerCore server) {
		this.server = server;
	}
	
	// Build a zone name based on the template mask from the string table
	// Replace %1 with the service name, and %2 with a number
	private String buildZoneName(String name) {
		// Numbers are tried from 1 upward with no limit. Given the template "%1 %2" and name
		// "Chess", a taken "Chess 1" leads to "Chess 2".
		int number = 1;
		String template = server.skin.findStringTableEntry("izone.name");
		// The service name is substituted once, so only %2 changes on each attempt.
		template = Toolbox.replaceAll(template, "%1", name);
		
		while (true) {
			name = Toolbox.replaceAll(template, "%2", Integer.toString(number++));

			// Check whether the zone name is still available
			if (server.getAccountManager().getCurrentEntry().getZones().isRenameValid(null, name)) {
				return name;
			}
		}
	}

	/**
	 * clientInitial needs at least two entries: index 0 is server data and index 1 is client data.
	 */
	private void configureZone(Zone zone, String id, String[] clientInitial) {
		// Initialize the zone
		PeerService service = (PeerService)server.getServices().findByIdentification(id);
		// The id must resolve to a service that has a configuration, because both are used below
		// without null checks.
		PeerConfiguration conf = (PeerConfiguration)server.getConfigurations().findByIdentification(ServiceFormatter.getConfigurationId(service));
		ServiceInstance serviceInstance = new ServiceInstance(server, zone);
		serviceInstance.setName(ServiceFormatter.getInstanceName(service));
		serviceInstance.setClientName(ServiceFormatter.getClientName(service));
		serviceInstance.setClientVersion(ServiceFormatter.getClientVersion(service));
		serviceInstance.setLocalID(1);
		serviceInstance.setData(clientInitial[1]);
		serviceInstance.setServerData(clientInitial[0]);
		serviceInstance.setAnchor(new Rectangle(0,0,100,100));
		Point size = conf.getFixedSize();
		serviceInstance.setWidth(size.x);
		serviceInstance.setHeight(size.y);
		// The instance gets a new service from createService, not the one looked up above.
		serviceInstance.setPeerService(server.createService(service.getIdentification()));
		zone.addService(serviceInstance);
		
	}

	/**
	 * Create a place holder zone that is not added to the local zone cache.
	 **/
	public Zone createZone(String serviceID, String serviceName) {
		// Fresh uid, flagged deleted, locked and wizard, but never registered or added to the zone
		// cache.
		Zone zone = new Zone(server);
		zone.setDeleted(true);
		zone.setLocked(true);
		zone.setWizard(true);
		zone.setName(buildZoneName(serviceName));
		// Takes a uid from the cache even though this zone is never added to it.
		zone.setUid(server.getAccountManager().getCurrentEntry().getZones().allocateId());
		String[] clientInitial = new String[2];
		// Empty strings meet configureZone's two-entry requirement.
		clientInitial[0]=""; // server data
		clientInitial[1]=""; // client data
		zone.getInfo().setQuickSave(false);
		zone.getInfo().setActive(false);
		configureZone(zone, serviceID, clientInitial);
		return zone;
	}

	/**
	 * Create a zone for a service and add it to the local user and the given members.
	 */
	public Zone createZoneWithMembers(String serviceID, String serviceName, int[] memberUIDList, String[] clientInitial) {
		Zone zone = new Zone(server);
		zone.setDeleted(true);
		zone.setLocked(true);
		zone.setWizard(true);
		zone.setName(buildZoneName(serviceName));
		zone.setUid(server.getAccountManager().getCurrentEntry().getZones().allocateId());
        // Registration uses the generated name and uid, so both must be set before this call.
        server.connectionManager.getPeerNodes().addZone(zone.getName(), zone.getUid());
		zone.getInfo().setQuickSave(false);
		zone.getInfo().setActive(false);
		// Services are configured before the zone is cached and refreshed.
		configureZone(zone, serviceID, clientInitial);
		// Add the new zone to the local zone cache
        
		server.getAccountManager().getCurrentEntry().getZones().addZone(zone);
		// Refresh the services of the zone
		zone.refreshServices();
		
        // Send zone added event to the zone manager
        server.peerEventHandler.postEvent(new LocalZoneEvent(zone.getUid(), 0));
		
        // Add the zone to the local user and to each member
        Account account = server.getAccountManager().getCurrentEntry();
		// findNodeByUid must find every UID, since its result is used without a null check. The local
		// user is added first.
		account.getPeers().findNodeByUid(account.getUid()).zones.shareZone(zone.getUid(), false);  // add the zone to the local user as well
		// A null member list gives the zone only to the local user.
		if (memberUIDList != null) {
			for(int i=0;i<memberUIDList.length;i++) {
				account.getPeers().findNodeByUid(memberUIDList[i]).zones.shareZone(zone.getUid(), false);
			}
		}
		// Propagates the new zone from the root of the peer tree.
		server.updateDescendantZones(server.getAccountManager().getCurrentEntry().getPeers().getWorldNode(),zone,true,false,true);
		return zone;
	}
}
