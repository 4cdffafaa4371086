/*
 * Holds the service connectors of one zone in a synchronized list; addService builds each
 * connector with this collection as its owner and keeps it until removeService. notifyPeers walks
 * a snapshot of the list to tell the other connected clients when a peer enters or leaves.
 */
package qnext.client.zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import qnext.client.implement.PeerClient;
import qnext.client.server.QnextServerCore;
import qnext.client.user.ServiceInstance;
import qnext.services.support.ClientServices;

public class PeerZoneCollection {
    
    private ZoneClientExtension zone = null;
    private List<ZoneServiceConnector> services =
            Collections.synchronizedList( new ArrayList<ZoneServiceConnector>() );

    public PeerZoneCollection(ZoneClientExtension zone){
        super();
        this.zone = zone;
    }

    public ZoneClientExtension getZone(){
        return this.zone;
    }
    
    public QnextServerCore getContext(){
        return this.zone.getClientContext();
    }
    
    public int size(){
        return this.services.size();
    }
    
    public Object[] toArray(){
        return this.services.toArray();
    }
    
    /**
     * Any failure of the lookup, such as an index out of range, yields null instead of an
     * exception.
     */
    public ZoneServiceConnector getService(int index){
        try{
            return this.services.get(index);
        }catch(Exception exc){
            return null;
        }
    }
    
    public ZoneServiceConnector addService(JPanel peerComponent, ServiceInstance serviceDescriptor){
        ZoneServiceConnector zoneEntry =
                new ZoneServiceConnector( this, peerComponent, serviceDescriptor );
        this.services.add( zoneEntry );
        return zoneEntry;
    }

    public boolean removeService(ZoneServiceConnector serviceEntry){
        return this.services.remove( serviceEntry );
    }
    
    public void notifyPeers(PeerClient peer, boolean enter){
        // The copy is taken once, so services added or removed during the loop do not disturb it.
        Object[] scanLoop = this.services.toArray();
        for(int s1 = 0; s1 < scanLoop.length; s1++){
            ZoneServiceConnector scanZoneService = (ZoneServiceConnector)scanLoop[s1];
            if (! scanZoneService.isClientSet())
                continue;
            PeerClient destClient = scanZoneService.getClient();
            if (destClient == null)
                continue;
            if (destClient == peer)
                continue;
            // Failures are printed per client, so one bad notice does not stop the rest.
            try{
                // On entry the notice goes both ways, so the newcomer also learns of each client
                // already present; on leaving, only the remaining clients are told.
                if (enter){
                    ClientServices.notifyPeerJoined(destClient, peer);
                    ClientServices.notifyPeerJoined(peer, destClient);
                }else
                    ClientServices.notifyPeerLeft(destClient, peer);
            }catch(Exception exc){exc.printStackTrace();
            }catch(Error exc){exc.printStackTrace();}
        }
    }
}
