/*
 * Polls on its own thread for the node with peerId in the current account's peer list, and for
 * zoneId in that node's external zone list, for at most TIMEOUT milliseconds from the start of
 * run. Once both are found it posts openZone, with focus set, through Toolbox.invokeLater and
 * ends. If the deadline passes first, it ends without opening anything.
 */
package qnext.client.zone;

import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNodeClient;

/** Waits up to 20 seconds for the peer's zone to become known, then opens it on the UI thread. */
public final class DelayedZoneOpener extends Thread{

    private static final int TIMEOUT = 20000;
    private QnextServerCore context;
    private int peerId, zoneId;
    private String zoneName;
    private Hashtable properties;

    public DelayedZoneOpener( QnextServerCore context, int peerId, int zoneId
            , String zoneName, Hashtable properties ){
        this.context = context;
        this.peerId = peerId;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        this.properties = properties;
    }

    @Override
    public void run(){
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < TIMEOUT){
            PeerNodeClient client = (PeerNodeClient)this.context.getAccountManager()
                    .getCurrentEntry().getPeers().findNodeByUid( peerId );
            if (client == null)
                continue;
            if (client.externZoneList.findZoneById( zoneId ) == null){
                synchronized(this){
                    try{
                        // Spaces the zone lookups about a second apart; an interrupt only cuts the
                        // wait short, and the loop carries on until the deadline.
                        this.wait( 1000 );
                    }catch (InterruptedException exc){}
                }
                continue;
            }
            // If logic reaches here, it's ready to open zone...
            Toolbox.invokeLater(
                new Runnable(){
                    public void run(){
                        context.getZoneManager().openZone(peerId, zoneId, zoneName, properties, true);
                    }
                }
            );
            return;
        }
    }
}
