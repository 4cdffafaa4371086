package qnext.client.server;

import java.util.ArrayList;

/**
 * This is a connector pool that is attached to a QnextServerCore.  It creates
 * new connector objects and removes them when they are done or have expired.
 */
public class ConnectorPool
{
    /**
     * The pending connectors
     */
    private ArrayList<PeerRequest> connectors = new ArrayList<PeerRequest>();

    /**
     * The owning server
     */
    private QnextServerCore server;

    public ConnectorPool( QnextServerCore server )
    {
        this.server = server;
    }

    public synchronized QnextServerCore getServer()
    {
        return server;
    }

    /**
     * Searches the connector pool for a connector object that matches the given ID
     * @param connectorID The connector ID to search for
     * @return The connector, or null if no connector matches
     */
    public synchronized PeerRequest findById( int connectorID )
    {
        for( int i = 0; i < connectors.size(); i++ )
        {
            PeerRequest test = connectors.get( i );
            if( test.getId() == connectorID )
                return test;
        }

        return null;
    }

    /**
     * Checks for connectors that have expired, and removes them rather than leaving
     * dead connectors in memory.
     */
    public synchronized void removeExpired()
    {
        Object []autoArray = connectors.toArray();

        for (int i = 0; i < autoArray.length; i++)
        {
            PeerRequest connect = (PeerRequest) autoArray[i];
            
            if(connect.isExpired()){
                System.err.println("Removing expired connector: (Reason-"+connect.getType()+" Thread Reference-" + connect.getThread() + ")");
                removeConnector( connect );
            }
        }
    }

    /**
     * Creates a connector that advertises a RequestType.
     * @param type The RequestType that can be serviced by this connector
     * @return The created RequestConnector, it is therefore ready for use
     */
    public synchronized PeerRequest createConnector( int type )
    {
        PeerRequest request = new PeerRequest( this, type );
        connectors.add( request );
        return request;
    }

    /**
     * Removes a connector from the connector pool.
     * @param connector The connector to remove
     * @return True if the connector was removed, false if the connector was not
     * a part of this connector pool.
     */
    public synchronized boolean removeConnector( PeerRequest connector )
    {
        return connectors.remove( connector );
    }

}
