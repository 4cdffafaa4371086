/*
 * Deserializes peer data, looking up each class first in the class loader PeerDataRegistry holds
 * for that class name, then in the peer thread's class loader, and finally through standard
 * ObjectInputStream resolution.
 */
package qnext.client.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import qnext.services.peernode.PeerDataRegistry;

public class PeerObjectInputStream extends ObjectInputStream 
{
    private PeerThread peerThread = null;
    
    public PeerObjectInputStream(PeerThread peerThread, InputStream in) throws IOException 
    {
        super(in);
        
        this.peerThread = peerThread;
    }
    
    @Override
    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        try
        {
            ClassLoader cl = PeerDataRegistry.findPeerDataRegistryEntry(desc.getName());
            
            if (cl != null)
                return cl.loadClass(desc.getName());
            
            if (peerThread.getClassLoader() != null)
                return peerThread.getClassLoader().loadClass(desc.getName());
        }
        catch (Exception ex)
        {
            // Disregard resolution error
        }
        
        // Any failure in the custom lookups falls through to here, so unknown classes still get
        // standard resolution and its exception.
        return super.resolveClass(desc);
    }
}
