/*
 * Keeps one client's sent authorization requests in a synchronized list, with the newest first
 * when they are added one at a time. add(AuthorizationSent) refuses a second active request to the
 * same user and flags the client's instance data as changed. getProxyObject and add(byte[]) turn
 * the list into bytes and back. The sent table model and the dialog reach entries by row index,
 * and indexOf maps an entry back to its row for selection.
 */
package qnext.peernode.message.external;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.peernode.message.base.SubscriberFactory;

public class AuthorizationSentList
{
    /**
     * The wrapper locks single calls; find also holds the list's monitor so its loop sees one
     * consistent list.
     */
    private final List<AuthorizationSent> list = Collections.synchronizedList(new ArrayList<AuthorizationSent>());
    private ExternalClient parent;

    public AuthorizationSentList()
    {
    }
    public Object getProxyObject()
    {
        return( Toolbox.objectToBytes( list.toArray() ) );
    }
    /**
     * Appends restored entries in array order and keeps only objects whose class is exactly
     * AuthorizationSent; there is no duplicate check and no dirty flag here.
     */
    public void add( byte[] blist )
    {
        Object[] nlist = (Object[])SubscriberFactory.bytesToObject( blist );
        if( nlist != null )
        {
            for( int i = 0; i < nlist.length; i++ )
            {
                if( nlist[ i ].getClass() == AuthorizationSent.class )
                    list.add( (AuthorizationSent)nlist[ i ] );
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
     * Only a pending entry for the user matches, so an accepted or denied request to the same user
     * does not block a new one.
     */
    protected AuthorizationSent find( String user )
    {
        synchronized (list)
        {
            for( int i = 0; i < size(); i++ )
            {
                AuthorizationSent auth = get( i );

                if( auth.getUser().equals( user ) && auth.isActive() )
                    return( auth );
            }

            return( null );
        }
    }
    /**
     * Returns -1 when the entry is absent; it matches by reference because AuthorizationSent does
     * not override equals.
     */
    protected int indexOf( AuthorizationSent auth )
    {
        return( list.indexOf( auth ) );
    }

    /**
     * Returns false for null or an active duplicate; otherwise inserts at index 0, which is why
     * Authorization.select(ExternalClient) picks row 0, and marks instance data dirty once a
     * parent is set.
     */
    protected boolean add( AuthorizationSent auth )
    {
        if( auth == null )
            return( false );

        AuthorizationSent exist = find( auth.getUser() );
        if( exist != null )
            return( false );

        list.add( 0, auth );

        if( parent != null )
            parent.getManager().getAPI().markInstanceDataDirty();

        return( true );
    }
    protected void remove( AuthorizationSent auth )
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
    protected AuthorizationSent get( int index )
    {
        try
        {
            return( list.get( index ) );
        }
        catch( Exception ignore )
        {
        }
        return( null );
    }
    protected int size()
    {
        return( list.size() );
    }
    protected Object[] toArray()
    {
        return( list.toArray() );
    }
}
