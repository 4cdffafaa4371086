/*
 * Represents one zone: its name and id, a Swing tree node carrying the zone itself as user object,
 * and a ThreadManager holding the peer threads placed in it. Adding and removing threads and
 * starting connections are delegated to that manager, and close shuts all its threads before
 * removing the zone from its parent ZoneManager.
 */
package qnext.client.server;

import java.net.Socket;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.IpAddress;

public class ZoneNode
{
    private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);

    private ThreadManager zoneState = new ThreadManager(this);

    private ZoneManager parent = null;
    private String name = "";
    private int id = 0;
    
    public ZoneNode(ZoneManager parent, String name, int id)
    {
        this.parent = parent;
        this.name = name;
        this.id = id;
    }
    
    public QnextServerCore getClient()
    {
        return parent.getServer();
    }
    
    public ZoneManager getParent()
    {
        return parent;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getId()
    {
        return id;
    }
    
    public DefaultMutableTreeNode getTreeNode()
    {
        return treeNode;
    }
    
    @Override
    public String toString()
    {
        // The tree node's text comes from this through its user object, for example Zone [7]:
        // Work.
        return "Zone [" + id + "]: " + name;
    }

    public Object[] getItems()
    {
        return zoneState.getThreads();
    }

    public void close()
    {
        zoneState.closeAll();
        parent.removeZone(this);
    }
    
    public void addThread(PeerThread thread)
    {
        zoneState.attachThread(thread);
    }
    
    public boolean removeThread(PeerThread thread)
    {
        return zoneState.removeThread(thread);
    }
    
    public boolean connect(Socket socket, boolean initiator, int uid, 
        boolean proxy, int connectionId, IpAddress address)
    {
        return zoneState.startThread(socket, initiator, uid, 
            proxy, connectionId, address);
    }
}
