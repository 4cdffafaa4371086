/*
 * Keeps one list of avatar-change listeners and calls each one's avatarChanged when notified. The
 * list is static, so every instance adds to, removes from and notifies the same listeners.
 * Duplicates are refused, and removing a listener that is not registered returns false.
 */
package qnext.gui.contacts;

import java.util.ArrayList;

import qnext.client.implement.AvatarChangeListener;

public final class AvatarListeners
{
    /**
     * Shared by all instances; every access locks on this list.
     */
    private static final ArrayList<AvatarChangeListener> listeners = new ArrayList<AvatarChangeListener>();

    public boolean addAvatarChangeListener( final AvatarChangeListener listener_ )
    {
        synchronized( listeners )
        {
            if( !listeners.contains( listener_ ) )
            {
                return listeners.add( listener_ );
            }
        }

        return false;
    }

    public boolean removeAvatarChangeListener( final AvatarChangeListener listener_ )
    {
        synchronized( listeners )
        {
            if( listeners.contains( listener_ ) )
            {
                return listeners.remove( listener_ );
            }
        }

        return false;
    }

    protected void notifyAvatarChanged( )
    {
        final AvatarChangeListener[] tmp;
        synchronized( listeners )
        {
            // Copying under the lock and calling outside it lets a listener add or remove
            // listeners during its callback, and it keeps the lock free while callbacks run.
            tmp = new AvatarChangeListener[listeners.size( )];
            listeners.toArray( tmp );
        }

        for( int i = 0; i < tmp.length; ++i )
        {
            tmp[i].avatarChanged( );
        }
    }
}
