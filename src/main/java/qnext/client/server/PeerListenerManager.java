/*
 * Owns the port listeners, each built for one port and a TLS choice, and the ZoneManager holding
 * the zones that peers are sorted into. The listener list is a synchronized list; methods that
 * walk it by index hold its lock, while closeAll walks an array copy. populatePeerNodes fills the
 * zone manager from three fixed zones plus the current account's own zones.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.PeerConstants;
import qnext.client.user.Zone;

public final class PeerListenerManager 
{
    private final List<PortListener> listeners = Collections.synchronizedList(new ArrayList<PortListener>());
    
    private QnextServerCore client = null;
    
    private ZoneManager peerNodes = null;
    
    public PeerListenerManager(QnextServerCore client) 
    {
        this.client = client;
        
        peerNodes = new ZoneManager(this);
    }
    
    public QnextServerCore getClient() 
    {
        return client;
    }
    
    public ZoneManager getPeerNodes() 
    {
        return peerNodes;
    }
    
    /**
     * Passes the paused state to all listeners in peer list manager.
     */
    public synchronized void notifyListeners(boolean paused) 
    {
        // Index loops need the list's own lock, since the synchronized wrapper guards only single
        // calls.
        synchronized (listeners) 
        {
            for (int i = 0; i < listeners.size(); i++) 
                listeners.get(i).setPaused(paused);
        }
    }
    
    public void closeAll() 
    {
        // Working from a copy keeps the loop valid even if stopping a listener changes the list.
        Object[] protectedVersion = listeners.toArray();
        
        for (int i = 0; i < protectedVersion.length; i++)
            ((PortListener) protectedVersion[i]).stopListening();
    }
    
    public int getListenerCount() 
    {
        return listeners.size();
    }
    
    public PortListener findListener(int port) 
    {
        synchronized (listeners) 
        {
            for (int i = 0; i < listeners.size(); i++) 
            {
                PortListener listener = listeners.get(i);
                if (listener.getPort() == port) 
                    return listener;
            }

            return null;
        }
    }
    
    public synchronized void populatePeerNodes() 
    {
        // The three fixed zones come first, followed by each zone of the current account entry in
        // its stored order.
        peerNodes.addZone("Limbo", PeerConstants.ZONEID_LIMBO);
        peerNodes.addZone("Known Peers", PeerConstants.ZONEID_KNOWNPEERS);
        peerNodes.addZone("Unknown Peers", PeerConstants.ZONEID_UNKNOWNPEERS);
        
        Zone[] userZones = getClient().getAccountManager().getCurrentEntry().getZones().getZones();
        
        for (int i = 0; i < userZones.length; i++) 
        {
            Zone zone = userZones[i];
            
            peerNodes.addZone(zone.getName(), zone.getUid());
        }
    }
    
    public synchronized boolean addListener(int port, boolean tls) 
    {
        try 
        {
            PortListener listener = new PortListener(this, port, tls);
            
            // The listener is listed before it starts, so it stays listed even when startListening
            // returns false; any exception returns false.
            listeners.add(listener);
            
            return listener.startListening();
        }
        catch (Exception ex) 
        {
            return false;
        }
    }
    
    public synchronized void removeAll() 
    {
        closeAll();
    }
    
    public boolean removeListener(PortListener listener) 
    {
        return listeners.remove(listener);
    }
}
