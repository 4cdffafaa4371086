package qnext.client.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the zone manager associated with a PeerListenerManager.
 */
public class ZoneManager
{
    /**
     * The owning PeerListenerManager
     */
    private PeerListenerManager owner;

    /**
     * A synchronized list of zones managed by this object.
     */
    private final List<ZoneNode> zones = Collections.synchronizedList( new ArrayList<ZoneNode>() );


    /**
     * Construct a new ZoneManager
     * @param owner The owning PeerListenerManager
     */
    public ZoneManager( PeerListenerManager owner )
    {
        this.owner = owner;
    }

    /**
     * Retrieves the server core of the owning PeerListenerManager
     * @return The server core
     */
    public QnextServerCore getServer()
    {
        return owner.getClient();
    }

    /**
     * Retrieves the number of zones managed by this zone object
     * @return The number of zones.
     */
    public int size()
    {
        return zones.size();
    }

    /**
     * Retrieves an array of the object wrapped by this zone manager.
     * @return The array of zone objects
     */
    public Object[] toArray()
    {
        return zones.toArray();
    }

    /**
     * Retrieves the ZoneNode reference at a given index
     * @param index The index to test
     * @return The node at the given index
     */
    public ZoneNode get( int index )
    {
        return zones.get( index );
    }

    /**
     * Gets the index of a zone node reference.
     *
     * @param test The node to test
     * @return The index of the node in this zone manager
     */
    public int indexOf( ZoneNode test )
    {
        return zones.indexOf( test );
    }

    /**
     * Moves a zone node to a new index within this zone manager
     * @param newIndex The new index to place the zone at
     * @param zone The zone reference
     */
    public void set( int newIndex, ZoneNode zone )
    {
        //remove the zone from the list
        zones.remove( zone );

        //place the zone into the list at the new index
        zones.add( newIndex, zone );
    }



    /**
     * Returns a zone node by it's name
     * @param name The name to check for
     * @return The zone node or null if the zone is not in the manager
     */
    public ZoneNode findByName( String name )
    {
        //we must synchronize on the list for the loop to work correctly
        synchronized ( zones )
        {
            for( int i = 0; i < zones.size(); i++ )
            {
                ZoneNode test = zones.get( i );
                if( test.getName().compareToIgnoreCase( name ) == 0 )
                    return test;
            }
            return null;
        }
    }

    /**
     * Searches the zone manager for a node by it's zone ID
     * @param id The ID to search for
     * @return The ZoneNode or null if not found in this manager
     */
    public ZoneNode findById( int id )
    {
        synchronized ( zones )
        {
            for( int i = 0; i < zones.size(); i++ )
            {
                ZoneNode test = zones.get( i );
                if( test.getId() == id )
                    return test;
            }
            return null;
        }
    }

    /**
     * Transfers a thread from one zone to another.  The thread reference is
     * safely removed from the starting zone, and added to the other.
     * @param source The source zone
     * @param thread The thread to transfer
     * @param otherID The ID of the other zone
     * @return True if a zone was found and the thread transferred to the new zone,
     * false otherwise.  (If the zone could not be found, the thread reference
     * will still reside in the source node).
     */
    public boolean transfer( ZoneNode source, PeerThread thread, int otherID )
    {
        //try to find the other zone
        ZoneNode other = findById( otherID );

        //if the zone is found, transfer the thread between the the two.
        if( other != null && other != source )
        {
            source.removeThread( thread );
            other.addThread( thread );
            return true;
        }

        return false;
    }

    /**
     * Adds a new zone to the zone manager.  If the zone does not already exist in the
     * zone manager the zone will be inserted into the tree model of the QnextServerCore.
     *
     * @param zoneName The name of the zone
     * @param zoneID The zone ID to search for
     * @return True if the zone was added, false if the zone has previously been added.
     */
    public boolean addZone( String zoneName, int zoneID )
    {
        synchronized ( getServer().getTreeModel() )
        {
            ZoneNode node;
            int index;
            synchronized ( zones )
            {
                ZoneNode found = findById( zoneID );

                //if the zone is found, just return
                if( found != null )
                    return false;

                //create the new node, and add it to the tree model
                node = new ZoneNode( this, zoneName, zoneID );
                zones.add( node );
                index = zones.size() - 1;
            }

            getServer().getTreeModel().insertNodeInto( node.getTreeNode(),
                    getServer().getRootNode(), index );
        }

        return true;
    }

    /**
     * Removes a zone from this zone manager and from the server's tree model.
     * 
     * @param node The node to remove
     * @return True if the node was removed, false otherwise.
     */
    public boolean removeZone( ZoneNode node )
    {
        synchronized ( getServer().getTreeModel() )
        {
            getServer().getTreeModel().removeNodeFromParent( node.getTreeNode() );
        }

        return zones.remove( node );
    }

}
