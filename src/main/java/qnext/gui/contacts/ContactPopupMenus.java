/*
 * Builds the skinned right-click menus for the contact tree: group, server, ban, friend,
 * email-friend, zone and peer-node popups, plus menus that external protocol subscribers supply.
 * Each item is made by createMenuItem with one of the action codes below. It is usually tagged
 * with the affected node under nodeKey, so the single ActionListener passed in can read the code
 * and the node when the item fires. The session taken from the tree in the constructor supplies
 * the skin, account manager and zone manager the builders use. External-protocol builders may
 * return null, as may builders given a target that is not an ActionListener.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

import qnext.client.PeerConstants;
import qnext.client.server.QnextServerCore;
import qnext.client.user.AccountSource;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.PeerEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.SubscriberNode;
import qnext.client.user.Zone;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

public final class ContactPopupMenus
{
    /**
     * Action codes given to each menu item for the target listener to switch on. Some are shared
     * by several items: removeItem serves group remove, friend remove, server delete and email
     * Hide, properties serves friend, server and zone Properties, and reconnect serves both
     * Reconnect and Disconnect.
     */
    public static final int addFriend = 0;
    public static final int removeItem = 1;
    public static final int renameItem = 2;
    public static final int properties = 3;
    public static final int reconnect = 4;
    public static final int blockUser = 5;
    public static final int banProperties = 8;
    public static final int banRename = 9;
    public static final int receiveItem = 10;
    public static final int zoneOpen = 11;
    public static final int conferenceVideo = 12;
    public static final int conferenceAudio = 13;
    public static final int moveTo = 15;
    public static final int copyTo = 16;
    public static final int peerAction = 18;
    public static final int contactAction = 19;
    public static final int createGroup = 20;
    public static final int refreshServer = 21;
    public static final int renameZone = 30;
    public static final int removeZone = 31;
    public static final int editZone = 32;
    public static final int externalMessage = 40;
    public static final int managePrivacy = 50;
    public static final int peerNodeProperties = 60;

    /**
     * Client-property key on each item whose value is the node the action applies to; groupKey
     * additionally carries the destination group on move and copy items.
     */
    public static final String nodeKey = "node";
    protected static final String groupKey = "group";

    /**
     * Session taken from the tree once at construction; its skin builds every menu and item here.
     */
    private QnextServerCore context;

    protected ContactPopupMenus( final ContactTree tree_ )
    {
        this.context = tree_.getSession( );
    }

    /**
     * Builds a submenu from a skin resource key; used for the Conference, Game, MoveTo, CopyTo and
     * Privacy submenus.
     */
    private InstanceMenu createMenu( final String resource_ )
    {
        return context.skin.skinMenu.constructMenu( resource_, "???" );
    }

    /**
     * Returns the new item so callers can attach nodeKey or groupKey to it. parent_ is the popup
     * or submenu the item belongs to, and action_ is one of the codes above.
     */
    protected InstanceMenuItem createMenuItem( final JComponent parent_, final ActionListener target_,
            final String resource_, final int action_ )
    {
        return context.skin.skinMenu.constructMenuItem( resource_, "???", target_, parent_, action_ );
    }

    /**
     * Only item is Properties, tagged with the given node.
     */
    protected SkinPopupMenu createPeerNodePopup( final ActionListener target_, final Object item_ )
    {
        final SkinPopupMenu ret = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( ret );

        // add the menu items 
        createMenuItem( ret, target_, "Menu.PeerNode.Properties", peerNodeProperties ).putClientProperty( nodeKey,
                item_ );

        return ret;
    }

    protected SkinPopupMenu createNodePopup( final ActionListener target_, final Object item_ )
    {
        // item_ must be a PeerNode, or the cast throws ClassCastException.
        final PeerNode node = (PeerNode)item_;

        // handle the external context menu
        if( node.getParent( ).isExternalProtocol( ) )
        {
            SkinPopupMenu externalMenu = null;
            final ExternalNode parent = (ExternalNode)node.getParent( );
            if( parent.getSubscriber( ) instanceof ClientSubscriber )
            {
                externalMenu = ( (ClientSubscriber)parent.getSubscriber( ) ).getGroupMenu( new PeerNodeWrapper( context, node ) );
            }

            return externalMenu;
        }

        // email groups
        if( node.getParent( ).isEmailContainer( ) )
        {
            final SkinPopupMenu ret = new SkinPopupMenu( );
            context.skin.skinMenu.initializePopup( ret );

            // add the menu items for the node
            createMenuItem( ret, target_, "Menu.Group.Create", createGroup ).putClientProperty( nodeKey, node.getParent( ) );

            // group options unless attribute 0x20 is set
            if( ( node.getAttributes( ) & PeerNode.BLOCKDELETE ) == 0 )
            {
                context.skin.skinMenu.addSeparator( ret );

                // Remove is offered only for empty groups: a group with 3 children gets only
                // Rename.
                if( node.getChildCount( ) == 0 )
                {
                    createMenuItem( ret, target_, "Menu.Friend.Remove.Group", removeItem ).putClientProperty( nodeKey, item_ );
                }

                createMenuItem( ret, target_, "Menu.Friend.Rename.Group", renameItem ).putClientProperty( nodeKey, item_ );
            }

            return ret;
        }

        // create the menu
        final SkinPopupMenu ret = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( ret );

        // add qnext to the menu
        createMenuItem( ret, target_, "Menu.Friend.Add.Qnext", addFriend ).putClientProperty( nodeKey, item_ );

        // add group option
        createMenuItem( ret, target_, "Menu.Group.Create", createGroup ).putClientProperty( nodeKey, item_ );

        // group options unless attribute 0x20 is set
        if( ( node.getAttributes( ) & PeerNode.BLOCKDELETE ) == 0 )
        {
            context.skin.skinMenu.addSeparator( ret );

            if( node.getChildCount( ) == 0 )
            {
                createMenuItem( ret, target_, "Menu.Friend.Remove.Group", removeItem ).putClientProperty( nodeKey, item_ );
            }

            createMenuItem( ret, target_, "Menu.Friend.Rename.Group", renameItem ).putClientProperty( nodeKey, item_ );
        }

        return ret;
    }

    /**
     * Fills a Move To or Copy To submenu with one item per group directly under the node's
     * known-peer container. When that container is the Qnext one, the current account's friends
     * node is used instead. Each item carries the group under groupKey and the moving node under
     * nodeKey, and shows the group name. If there are no such groups the submenu stays empty, but
     * callers still add it.
     */
    private void addGroupItems( final InstanceMenu menu_, final ActionListener target_, final int action_,
            final PeerNode item_ )
    {
        // get the context
        PeerNode ctx = item_.getContainer( PeerConstants.UID_PEER_KNOWN );
        if( ctx.getUID( ) == PeerConstants.UID_QNEXT )
        {
            ctx = context.getAccountManager( ).getCurrentEntry( ).getPeers( ).getFriendsNode( );
        }

        // look through the contexts for group nodes
        final PeerNode[] groups = ctx.findGroups( );
        for( int i = 0; i < groups.length; ++i )
        {
            // if the group is valid output it
            if( groups[i].getParent( ) == ctx )
            {
                final InstanceMenuItem mi = createMenuItem( menu_, target_, "Menu.Friend.Group.Item", action_ );
                mi.putClientProperty( groupKey, groups[i] );
                mi.putClientProperty( nodeKey, item_ );
                mi.setText( groups[i].getName( ) );
            }
        }
    }

    /**
     * Block is tagged with the node. Manage carries no nodeKey, so its handler receives no node
     * from the item.
     */
    private void addPrivacyItems( final InstanceMenu menu_, final ActionListener target_, final Object node_ )
    {
        // add block user
        createMenuItem( menu_, target_, "Menu.Friend.Privacy.Block", blockUser ).putClientProperty( nodeKey, node_ );

        // add the manage item
        context.skin.skinMenu.addSeparator( menu_ );

        createMenuItem( menu_, target_, "Menu.Friend.Privacy.Manage", managePrivacy );
    }

    protected SkinPopupMenu createBanPopup( final ActionListener target_, final Object item_ )
    {
        // item_ must be a PeerEntry; both items carry it under nodeKey.
        final PeerEntry node = (PeerEntry)item_;

        final SkinPopupMenu ret = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( ret );

        // add the menu items for the node
        createMenuItem( ret, target_, "Menu.Ban.Rename", banRename ).putClientProperty( nodeKey, node );

        // separator
        context.skin.skinMenu.addSeparator( ret );

        createMenuItem( ret, target_, "Menu.Ban.Properties", banProperties ).putClientProperty( nodeKey, node );

        return ret;
    }

    protected SkinPopupMenu createServerPopup( final Object target_, final Object item_ )
    {
        // Returns null rather than throwing when the target cannot receive actions.
        if( !( target_ instanceof ActionListener ) )
            return null;

        final ActionListener target = (ActionListener)target_;
        final AccountSource node = (AccountSource)item_;

        // build the popup
        final SkinPopupMenu popup = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( popup );

        // server refresh item
        final InstanceMenuItem item = createMenuItem( popup, target, "Menu.Protocol.Server.Refresh", refreshServer );
        item.putClientProperty( nodeKey, node );
        // Refresh is shown for every server but enabled only while the account source reports
        // itself stale.
        item.setEnabled( node.isStale( ) );

        // Add a new group item
        context.skin.skinMenu.addSeparator( popup );
        createMenuItem( popup, target, "Menu.Group.Create", createGroup ).putClientProperty( nodeKey, item_ );

        // delete the server
        createMenuItem( popup, target, "Menu.Protocol.Server.Delete", removeItem ).putClientProperty( nodeKey, item_ );

        // properties
        context.skin.skinMenu.addSeparator( popup );
        createMenuItem( popup, target, "Menu.Friend.Properties", properties ).putClientProperty( nodeKey, node );

        // return the popup
        return popup;
    }

    protected SkinPopupMenu createFriendPopup( final Object target_, final Object item_, final boolean clientView_ )
    {
        if( !( target_ instanceof ActionListener ) )
            return null;

        final ActionListener target = (ActionListener)target_;
        // item_ must be a PeerNodeClient. Receive appears only in the client view and only when
        // the node has pending events.
        final PeerNodeClient node = (PeerNodeClient)item_;

        // build the popup
        final SkinPopupMenu popup = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( popup );

        // if this guy is waiting for accept show that dialog
        if( clientView_ && node.event.getPendingCount( ) > 0 )
        {
            createMenuItem( popup, target, "Menu.Friend.Receive", receiveItem ).putClientProperty( nodeKey, node );
        }

        // add external message
        createMenuItem( popup, target, "Menu.Friend.External.Message", externalMessage ).putClientProperty( nodeKey, node );

        // separator
        context.skin.skinMenu.addSeparator( popup );

        // flag for the separator placement
        boolean separatorFlag = true;

        // if the item is in a peer node container
        if( node.isKnownPeer( ) )
        {
            // add conferencing if applicable
            if( node.isOnline( ) && node.hasDirectConnection( ) )
            {
                // open a conference
                final InstanceMenu conference = createMenu( "Menu.Friend.Conference" );
                createMenuItem( conference, target, "Menu.Friend.Conference.Video", conferenceVideo ).putClientProperty(
                        nodeKey, node );
                createMenuItem( conference, target, "Menu.Friend.Conference.Audio", conferenceAudio ).putClientProperty( nodeKey,
                        node );
                popup.add( conference );

                // open a game
                final InstanceMenu game = createMenu( "Menu.Friend.Instance.Game" );
                context.getIzoneManager( ).addZoneItems( game, node.getUID( ), "Games" );
                popup.add( game );

                // separator
                context.skin.skinMenu.addSeparator( popup );
            }

            if( ( node.getAttributes( ) & PeerNode.BLOCKDELETE ) == 0 )
            {
                // remove
                createMenuItem( popup, target, "Menu.Friend.Remove", removeItem ).putClientProperty( nodeKey, node );

                // flag we have items
                separatorFlag = false;
            }

            // Rename, and further down the privacy submenu, are withheld when the node is the
            // signed-in account itself.
            if( node.getUID( ) != context.getAccountManager( ).getCurrentId( ) )
            {
                // add list related entries
                createMenuItem( popup, target, "Menu.Friend.Rename", renameItem ).putClientProperty( nodeKey, node );

                // flag we have items
                separatorFlag = false;
            }

            // separator
            if( !separatorFlag )
            {
                context.skin.skinMenu.addSeparator( popup );
            }

            // flag for adding the items manually
            final boolean popupGroup = ( ( node.getAttributes( ) & PeerNode.BLOCKDELETE ) == 0 );

            // add insert into group menu
            final InstanceMenu moveMenu = createMenu( "Menu.Friend.MoveTo" );
            final InstanceMenu copyMenu = createMenu( "Menu.Friend.CopyTo" );
            final InstanceMenu privacyMenu = createMenu( "Menu.Friend.Privacy" );
            // All three submenus are built even when some are left out below.
            addPrivacyItems( privacyMenu, target, node );
            addGroupItems( moveMenu, target, moveTo, node );
            addGroupItems( copyMenu, target, copyTo, node );
            if( node.getUID( ) != context.getAccountManager( ).getCurrentId( ) )
            {
                popup.add( privacyMenu );
            }
            if( popupGroup )
            {
                popup.add( moveMenu );
            }
            popup.add( copyMenu );
        }
        else
        {
            // add insert into group menu
            final InstanceMenu privacyMenu = createMenu( "Menu.Friend.Privacy" );
            addPrivacyItems( privacyMenu, target, node );
            popup.add( privacyMenu );

            // add list related entries
            final InstanceMenu moveMenu = createMenu( "Menu.Friend.MoveTo" );
            addGroupItems( moveMenu, target, moveTo, node );
            popup.add( moveMenu );
        }

        if( !separatorFlag )
        {
            context.skin.skinMenu.addSeparator( popup );
        }

        // add connection handling separator
        separatorFlag = false;

        // add reconnect
        if( node.isOnline( ) && node.hasDirectConnection( ) )
        {
            separatorFlag = true;

            // reconnect or disconnect
            if( node.isKnownPeer( ) )
            {
                createMenuItem( popup, target, "Menu.Friend.Reconnect", reconnect ).putClientProperty( nodeKey, node );
            }
            else
            {
                createMenuItem( popup, target, "Menu.Friend.Disconnect", reconnect ).putClientProperty( nodeKey, node );
            }
        }

        // add separator
        if( separatorFlag )
        {
            context.skin.skinMenu.addSeparator( popup );
        }

        // add server properties
        createMenuItem( popup, target, "Menu.Friend.Properties", properties ).putClientProperty( nodeKey, node );

        return popup;
    }

    protected SkinPopupMenu createExternalFriendPopup( final Object target_, final Object item_ )
    {
        if( !( target_ instanceof ActionListener ) )
            return null;

        final ActionListener target = (ActionListener)target_;
        // item_ must be an EmailPeerNode. Its Hide item reuses removeItem, and Move To is gated by
        // BLOCKDELETE as for known peers, while Copy To is always added.
        final EmailPeerNode node = (EmailPeerNode)item_;

        // build the popup
        final SkinPopupMenu popup = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( popup );

        // add external message
        createMenuItem( popup, target, "Menu.Friend.External.Message", externalMessage ).putClientProperty( nodeKey, node );

        // separator
        context.skin.skinMenu.addSeparator( popup );

        createMenuItem( popup, target, "Menu.Friend.Hide", removeItem ).putClientProperty( nodeKey, node );
        createMenuItem( popup, target, "Menu.Friend.Rename", renameItem ).putClientProperty( nodeKey, node );

        // separator
        context.skin.skinMenu.addSeparator( popup );

        // add insert into group menu
        final InstanceMenu moveMenu = createMenu( "Menu.Friend.MoveTo" );
        final InstanceMenu copyMenu = createMenu( "Menu.Friend.CopyTo" );
        addGroupItems( moveMenu, target, moveTo, node );
        addGroupItems( copyMenu, target, copyTo, node );
        if( ( node.getAttributes( ) & PeerNode.BLOCKDELETE ) == 0 )
        {
            popup.add( moveMenu );
        }
        popup.add( copyMenu );

        // add server properties
        context.skin.skinMenu.addSeparator( popup );
        createMenuItem( popup, target, "Menu.Friend.Properties", properties ).putClientProperty( nodeKey, node );

        return popup;
    }

    /**
     * Open and Properties are always present. Edit, Remove and Rename appear only when group_ is
     * set and the zone's client is the active user.
     */
    public SkinPopupMenu createZonePopup( final ActionListener parent_, final PeerNodeEntry item_,
            final boolean group_, final boolean hasTitleBar_ )
    {
        final SkinPopupMenu popup = new SkinPopupMenu( );
        context.skin.skinMenu.initializePopup( popup );

        // add the zone open item
        createMenuItem( popup, parent_, "Menu.Zone.Open", zoneOpen ).putClientProperty( nodeKey, item_ );

        // if the grouping is enabled
        if( group_ )
        {
            if( item_.getClient( ).getUID( ) == context.getActiveUid( ) )
            {
                // access the zone entry
                boolean flag = true;
                // The zone is looked up by the entry's order value. A zone that is not found
                // counts as unlocked, so Edit and Rename stay available.
                final Zone zone = context.getAccountManager( ).getCurrentEntry( ).getZones( ).findById( item_.getOrder( ) );
                if( zone != null )
                {
                    flag = !zone.isLocked( );
                }

                // add value if needed
                if( flag )
                {
                    context.skin.skinMenu.addSeparator( popup );

                    createMenuItem( popup, parent_, "Menu.Zone.Edit", editZone ).putClientProperty( nodeKey, item_ );
                }

                // add the remove item
                createMenuItem( popup, parent_, "Menu.Zone.Remove", removeZone ).putClientProperty( nodeKey, item_ );

                // add the rename item if there is a title bar and the title is not locked
                if( flag && hasTitleBar_ )
                {
                    createMenuItem( popup, parent_, "Menu.Zone.Rename", renameZone ).putClientProperty( nodeKey, item_ );
                }

            }
        }

        // add the properties item
        context.skin.skinMenu.addSeparator( popup );
        createMenuItem( popup, parent_, "Menu.Zone.Properties", properties ).putClientProperty( nodeKey, item_ );

        // add the popup menu items
        return popup;
    }

    /**
     * Only contacts inside an external-protocol container with a ClientSubscriber get a menu,
     * built by that subscriber. Every other case, including a null container, returns null.
     */
    protected SkinPopupMenu createContactPopup( final SubscriberNode node_ )
    {
        // no menu
        SkinPopupMenu menu = null;

        // find the container for the contact
        final PeerNode ctx = node_.getContainer( );

        // if the context is external protocol
        if( ctx != null && ctx.isExternalProtocol( ) )
        {
            final ExternalNode externalCtx = (ExternalNode)ctx;
            if( externalCtx.getSubscriber( ) instanceof ClientSubscriber )
            {
                menu = ( (ClientSubscriber)externalCtx.getSubscriber( ) ).getContactMenu( new PeerNodeWrapper( context, node_ ) );
            }
        }

        // return the generated menu
        return menu;
    }
}
