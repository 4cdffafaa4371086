/*
 * Keeps one client's received authorization requests in a synchronized list, with the newest first
 * when they are added one at a time. add(AuthorizationReceived) refuses a second active request
 * from the same user and flags the client's instance data as changed. getProxyObject and
 * add(byte[]) turn the whole list into bytes and back. The received table model and the dialog
 * read entries by row index through get and size.
 */
package qnext.peernode.message.external;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.peernode.message.base.SubscriberFactory;

public class AuthorizationReceivedList
{
    /**
     * The wrapper locks single calls; find also holds the list's monitor so the size and get calls
     * in its loop see one consistent list.
     */
    private final List<AuthorizationReceived> list = Collections.synchronizedList(new ArrayList<AuthorizationReceived>());
    private ExternalClient parent;

    public AuthorizationReceivedList()
    {
    }
    public Object getProxyObject()
    {
        return( Toolbox.objectToBytes( list.toArray() ) );
    }
    /**
     * Appends restored entries in array order and keeps only objects whose class is exactly
     * AuthorizationReceived; it skips the duplicate check and the dirty flag that
     * add(AuthorizationReceived) applies.
     */
    public void add( byte[] blist )
    {
        Object[] nlist = (Object[])SubscriberFactory.bytesToObject( blist );
        if( nlist != null )
        {
            for( int i = 0; i < nlist.length; i++ )
            {
                if( nlist[ i ].getClass() == AuthorizationReceived.class )
                    list.add( (AuthorizationReceived)nlist[ i ] );
            }
        }
    }
    protected void setParent( ExternalClient parent )
    {
        this.parent = parent;
    }
    protected void clear()
    {
        list.clear();
    }
    /**
     * Only an active entry for the user matches, so an earlier accepted or denied request from the
     * same user does not block a new one.
     */
    protected AuthorizationReceived find( String user )
    {
        synchronized (list)
        {
            for( int i = 0; i < size(); i++ )
                {
                    AuthorizationReceived auth = get( i );

                    if( auth.getUser().equals( user ) && auth.isActive() )
                        return( auth );
                }

                return( null );
        }
    }
    /**
     * Returns false for null or an active duplicate; otherwise inserts at index 0 so the newest
     * request becomes row 0, and marks instance data dirty once a parent is set.
     */
    protected boolean add( AuthorizationReceived auth )
    {
        if( auth == null )
            return( false );

        AuthorizationReceived exist = find( auth.getUser() );
        if( exist != null )
            return( false );

        list.add( 0, auth );

        if( parent != null )
            parent.getManager().getAPI().markInstanceDataDirty();

        return( true );
    }
    /**
     * Matches by reference, since AuthorizationReceived does not override equals.
     */
    protected void remove( AuthorizationReceived auth )
    {
        list.remove( auth );
    }
    /**
     * Unlike get, an index outside the list throws here.
     */
    protected void remove( int index )
    {
        list.remove( index );
    }
    // returns null for an index outside the list
    protected AuthorizationReceived get( int index )
    {
        try
        {
            return list.get( index );
        }
        catch( Exception ignore )
        {
        }
        return null;
    }
    protected int size()
    {
        return list.size();
    }
    protected Object[] toArray()
    {
        return list.toArray();
    }
}
