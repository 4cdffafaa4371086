package qnext.gui.contacts;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.tree.TreePath;

import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeEntry;
import qnext.services.peernode.ClientSubscriber;

/**
 * F2 renames the selected entry, Insert adds a friend, Delete removes the selected friend, group
 * or own zone.
 */
public class ContactTreeKeyHandler implements KeyListener
{
    private ContactTree tree;

    public ContactTreeKeyHandler( final ContactTree tree_ )
    {
        this.tree = tree_;
    }

    public void keyPressed( KeyEvent event_ )
    {
        if( event_.getKeyCode( ) == KeyEvent.VK_F2 )
        {
            // edit the currently selected friend or group
            final TreePath path = tree.getSelectionPath( );

            // check if the path is editable
            if( tree.isEditablePath( path ) )
            {
                tree.startEditingOnEdt( path );
            }

            // consume the event
            event_.consume( );
        }
        else
        {
            // if the insert key is pressed
            if( event_.getKeyCode( ) == KeyEvent.VK_INSERT )
            {
                // access the selected peer node
                final PeerNode node = tree.getSelectedPeerNode( false );
                // With a selection, the add targets the selected node's group. If the node has no
                // container, the key is neither handled nor consumed.
                if( node != null )
                {
                    // get the peer node parent and node group
                    final PeerNode ctx = node.getContainer( );
                    final PeerNode group = node.getGroup( );

                    // if a valid context
                    if( ctx != null )
                    {
                        // handle external operation adds
                        if( ctx.isExternalProtocol( ) )
                        {
                            // run the external add code
                            if( ( (ExternalNode)ctx ).getSubscriber( ) instanceof ClientSubscriber )
                            {
                                // add friend to the external server
                                final ClientSubscriber server = (ClientSubscriber)( (ExternalNode)ctx ).getSubscriber( );
                                // External services without user-add support are skipped, but the
                                // key is still consumed.
                                if( server.hasUserAdd( ) )
                                {
                                    server.showAddFriend( tree.getSession( ).getMainFrame( ),
                                            ( ( group == null ) ? null : group.getName( ) ) );
                                }
                            }

                            // consume the event
                            event_.consume( );
                        }
                        else
                        {
                            // launch the add user task
                            tree.runAddTask( group, group, null, ContactPopupMenus.addFriend );

                            // consume the event
                            event_.consume( );
                        }
                    }
                }
                else
                {
                    // input a generic friend request
                    tree.runAddTask( null, null, null, ContactPopupMenus.addFriend );

                    // consume the event
                    event_.consume( );
                }
            }
            else if( event_.getKeyCode( ) == KeyEvent.VK_DELETE )
            {
                // access the selected peer node
                final PeerNode node = tree.getSelectedPeerNode( false );
                if( node != null )
                {
                    // check if we are removing ourself
                    if( tree.getSession( ).getActiveUid( ) != node.getUID( ) )
                    {
                        // get the node parent
                        final PeerNode ctx = node.getContainer( );

                        if( node.isGroup( ) )
                        {
                            PeerNode group = node;

                            // Groups with children are kept, but the key is still consumed.
                            if( group.getChildCount( ) == 0 )
                            {
                                // only remove empty groups
                                if( ctx.isExternalProtocol( ) )
                                {
                                    // run the external remove group code
                                    if( ( (ExternalNode)ctx ).getSubscriber( ) instanceof ClientSubscriber )
                                    {
                                        // remove group from the external server
                                        final ClientSubscriber server = (ClientSubscriber)( (ExternalNode)ctx ).getSubscriber( );
                                        if( server.hasGroupRemove( ) )
                                        {
                                            server.removeGroup( group.getName( ) );
                                        }
                                    }
                                }
                                else
                                {
                                    // run the group remove task
                                    tree.runAddTask( group, group, null, ContactPopupMenus.removeItem );
                                }
                            }

                            // consume the event
                            event_.consume( );
                        }
                        else if( node.isPeerClient( ) || node.isEmailClient( ) )
                        {
                            // Unknown peers are left alone and the key is not consumed.
                            if( node.isKnownPeer( ) )
                            {
                                // launch the friend remove task
                                tree.runAddTask( null, node, null, ContactPopupMenus.removeItem );

                                // consume the event
                                event_.consume( );
                            }
                        }
                        else if( node.isExternalClient( ) )
                        {
                            // remove external friend
                            if( ctx != null )
                            {
                                if( ( (ExternalNode)ctx ).getSubscriber( ) instanceof ClientSubscriber )
                                {
                                    // remove friend from the external server
                                    final ClientSubscriber server = (ClientSubscriber)( (ExternalNode)ctx ).getSubscriber( );
                                    if( server.hasUserRemove( ) )
                                    {
                                        server.removeFriend( node.getUID( ), node.getParent( ).getName( ) );
                                    }
                                }
                            }

                            // consume the event
                            event_.consume( );
                        }
                    }
                }
                else
                {
                    // access the selected friend
                    PeerNodeEntry entry = tree.getSelectedFriend( );
                    if( entry != null )
                    {
                        // With no peer node selected, only a zone owned by the active user can be
                        // removed.
                        if( entry.getClient( ).getUID( ) == tree.getSession( ).getActiveUid( ) )
                        {
                            // open the zone remove dialog

                            tree.runFriendTask( entry, ContactPopupMenus.removeZone );

                            // consume the event
                            event_.consume( );
                        }
                    }
                }
            }
        }
    }

    public void keyReleased( KeyEvent event_ )
    {
    }

    public void keyTyped( KeyEvent event_ )
    {
    }
}
