/*
 * Maps zones to their services and resources. Each lookup finds a Zone in the ZoneManager, asks it
 * for its main service instance, and returns that instance's PeerService or the PeerService's
 * IService session. A null at any step gives null. indexToID looks zones up by position, while
 * getZoneResource and getZoneService look them up by id through findById.
 */
package qnext.client.internal;

import com.zalrelix.service.resource.IService;

import qnext.client.implement.PeerService;
import qnext.client.server.QnextServerCore;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.client.user.ZoneManager;

/**
 * This class is the access point for resources of the zones in the client.
 */

public class ResourceManager
{
    private QnextServerCore server = null;
    private ZoneManager zones = null;

    public ResourceManager(QnextServerCore server, ZoneManager zones)
    {
        this.server = server;
        this.zones = zones;
    }

    /**
     * Returns null when the zone is null or has no main service, so callers need only one null
     * check.
     */
    private PeerService resolveService(Zone zone)
    {
        if (zone != null)
        {
            ServiceInstance service;
            service = zone.getMainService(server, true);

            if (service != null)
                return(service.getPeerService());
        }

        return(null);
    }

    private IService resolveResource(Zone zone)
    {
        PeerService service;
        service = resolveService(zone);
        return((service != null) ? service.getResourceSession() : null);
    }

    public int getZoneCount()
    {
        return(zones.size());
    }

    /**
     * Returns -1 when the ZoneManager gives no zone at this position, and otherwise returns the
     * zone's UID.
     */
    public int indexToID(int index)
    {
        Zone zone = zones.get(index);
        return((zone == null) ? -1 : zone.getUid());
    }

    public IService getZoneResource(int index)
    {
        return(resolveResource(zones.findById(index)));
    }

    public PeerService getZoneService(int index)
    {
        return(resolveService(zones.findById(index)));
    }

    /**
     * True when the current account entry's findZone returns a zone for this id and operation, and
     * false when it returns null.
     */
    public boolean isZoneAccessible(int index, int operation)
    {
        return(server.getAccountManager().getCurrentEntry().findZone(index, operation) != null);
    }
}
