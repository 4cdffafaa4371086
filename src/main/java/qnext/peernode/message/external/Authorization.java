/*
 * Drives the authorization dialog for one external client at a time, with one table for requests
 * this user has sent and one for requests received. The constructor builds both table models and
 * then calls jbInit. jbInit loads the skinned dialog, finds its named components and attaches the
 * models, renderers and selection listeners. show(ExternalClient) binds the client whose lists the
 * models read through getSentList and getReceiveList, sets the title and displays the dialog. Skin
 * actions arrive through parseAction and go to parseSent or parseReceive, which act on the
 * selected rows and refresh the table; selection changes refresh the tool buttons through
 * updateSendTools and updateReceiveTools.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;

public class Authorization implements ApplicationCallback
{
    /**
     * The two tables showing sentTable and receivedTable; a row number is also the list index,
     * because the models read list.get(row).
     */
    private InstanceTable instanceSent = null;
    private InstanceTable instanceReceived = null;
    /**
     * Tool buttons found by name in jbInit; any of them may be null when the skin lacks it, so the
     * tool updates test each one before use.
     */
    private InstanceQuery instanceSendView = null;
    private InstanceQuery instanceSendRemove = null;
    private InstanceQuery instanceSendRequest = null;
    private InstanceQuery instanceReceivedView = null;
	private InstanceQuery instanceReceivedRemove = null;
	
    private SkinDialog skinFrame = null;
    /**
     * Bound by show(ExternalClient) and null until then, which makes both list getters return null
     * and both models report zero rows.
     */
    private ExternalClient client = null;
    private AuthorizationSentTableModel sentTable = null;
    private AuthorizationReceivedTableModel receivedTable = null;
    private PeerMenuAPI api;

    /**
     * The models are built before jbInit because jbInit installs them on the tables; an exception
     * from jbInit is only printed.
     */
    public Authorization( PeerMenuAPI api )
    {
        Skin.validateThread();

        this.api = api;

        sentTable = new AuthorizationSentTableModel( this );
        receivedTable = new AuthorizationReceivedTableModel( this );

        try	  {
            jbInit( );
        }
        catch( Exception ex )
        {
            ex.printStackTrace( );
        }

        // Hiding the dialog disposes it; the next opening makes a new one.
        skinFrame.addSkinFrameListener( new SkinFrameAdapter()
        {
            public void windowHidden()
            {
                skinFrame.dispose();
                ToolEventHandler.authorization = null;
            }
        } );
    }

    public PeerMenuAPI getPeerMenuAPI() { return( api ); }
    protected ExternalClient getClient() { return( client ); }
    protected AuthorizationReceivedList getReceiveList()
    {
        if( client != null )
            return( client.authorizationReceivedList );
        return( null );
    }
    protected AuthorizationSentList getSentList()
    {
        if( client != null )
            return( client.authorizationSentList );
        return( null );
    }

    /**
     * Refreshes the tool buttons before showing so their enabled state matches the current
     * selection; those updates read the bound client's lists, so a client must already be set
     * through show(ExternalClient).
     */
    public void show()
    {
        Skin.validateThread();

        if( skinFrame != null )
        {
            updateReceiveTools();
            updateSendTools();
            skinFrame.setVisible( true );
        }
    }
    public void show( ExternalClient client )
    {
        Skin.validateThread();

        this.client = client;

        // Opening the dialog for a client drops that client's pending AuthorizeMessage entries
        // from its server message list.
        client.serverMessageList.clear( AuthorizeMessage.class );

        // The title is the skin string with %1 replaced by the protocol name, followed by the
        // username in parentheses with no space: an entry "%1 requests" with protocol "Chat" and
        // user "bob" gives "Chat requests(bob)".
        String title = api.skin.getSkin().findStringTableEntry( "protocol.auth.Title" );
        title = Toolbox.replaceAll( title, "%1", client.getProtocolName() );
        title = title + "(" + client.getUsername() + ")";
        skinFrame.getSkinContentPane().setTitle( title );

        Account.setProtocolImageIcon( skinFrame, client.getProtocol(), client.getSubProtocol() );
        
        show();
    }
    /**
     * False when the dialog was never created.
     */
    protected boolean isVisible()
    {
        return( skinFrame != null && skinFrame.isVisible() );
    }

    /**
     * Maps a received status to its skin text; STATUS_RECEIVED and any unknown value both fall
     * through to the request text.
     */
    protected static String getStatusReceivedText( SkinAPI api, int status )
    {
        switch( status )
        {
            case AuthorizationReceived.STATUS_ACCEPTED:
                return( api.getSkin().findStringTableEntry( "protocol.auth.view.Status.Accept" ) );
            case AuthorizationReceived.STATUS_DENIED:
                return( api.getSkin().findStringTableEntry( "protocol.auth.view.Status.Deny" ) );
        }

        return( api.getSkin().findStringTableEntry(  "protocol.auth.view.Status.Request" ) );
    }
    /**
     * Maps a sent status to its skin text; STATUS_SENT and any unknown value both fall through to
     * the sent text.
     */
    protected static String getStatusSentText( SkinAPI api, int status )
    {
        switch( status )
        {
            case AuthorizationSent.STATUS_ACCEPTED:
                return( api.getSkin().findStringTableEntry( "protocol.auth.sent.Status.Accept" ) );
            case AuthorizationSent.STATUS_DENIED:
                return( api.getSkin().findStringTableEntry( "protocol.auth.sent.Status.Deny" ) );
        }

        return( api.getSkin().findStringTableEntry(  "protocol.auth.sent.Status.Sent" ) );
    }

    /**
     * Hides the dialog only when the closed client is the one it shows and the dialog is on
     * screen; other clients closing leave it alone.
     */
    public void clientClosed( ExternalClient client )
    {
        Skin.validateThread();

        if( client == this.client && isVisible() )
            skinFrame.setVisible( false );
    }

    /**
     * A TableModelEvent built from the model alone tells the table that all rows may have changed,
     * so it re-reads the row count and every cell; the event goes straight to this table, not
     * through the model's listeners.
     */
    public void updateReceivedClient()
    {
        Skin.validateThread();

        instanceReceived.tableChanged( new TableModelEvent( receivedTable ) );
    }
    public void updateSentClient()
    {
        Skin.validateThread();

        instanceSent.tableChanged( new TableModelEvent( sentTable ) );
    }
    /**
     * Selects the first row, and only for the bound client; because
     * AuthorizationSentList.add(AuthorizationSent) inserts at index 0, that row is the entry most
     * recently added that way.
     */
    public void select( ExternalClient client )
    {
        Skin.validateThread();

        if( client == this.client )
            instanceSent.getSelectionModel().setSelectionInterval( 0, 0 );
    }
    public void select( ExternalClient client, AuthorizationSent sent )
    {
        Skin.validateThread();

        if( client == this.client )
        {
            // indexOf compares by reference, since AuthorizationSent does not override equals, so
            // sent must be the very object held in the list.
            int index = client.authorizationSentList.indexOf( sent );
            instanceSent.getSelectionModel().setSelectionInterval( index, index );
        }
    }

    /**
     * Handles action chains with at least four entries: entry 2 picks the table ("receive" or
     * "sent") and entry 3 the command, both case-insensitive, so entries "sent" and "remove" lead
     * to parseSent("remove"); shorter chains and other words are ignored.
     */
    public void parseAction( InstanceQuery instance, String[] actionChain, int count )
    {
        Skin.validateThread();

        if( count >= 4 )
        {
            if( actionChain[ 2 ].equalsIgnoreCase( "receive" ) )
                parseReceive( actionChain[ 3 ] );
            else if( actionChain[ 2 ].equalsIgnoreCase( "sent" ) )
                parseSent( actionChain[ 3 ] );
        }
    }

    /**
     * "add" opens the add-friend tool, "remove" deletes every selected row, and "request" asks
     * again for the selected entry.
     */
    private void parseSent( String token )
    {
        if( token.equalsIgnoreCase( "add" ) )
        {
            ToolEventHandler.showAddFriend( null, client.getManager(), client, null );
        }
        else if( token.equalsIgnoreCase( "remove" ) )
	{
	    AuthorizationSent[] list;
	    // The selected entries are collected before any removal, because removing by row index
	    // would shift later rows: with rows 1 and 3 selected, deleting row 1 first would move the
	    // old row 3 to index 2 and the wrong entry would go.
	    int[] rows = instanceSent.getSelectedRows();

	    list = new AuthorizationSent[ rows.length ];
	    for( int i = 0; i < list.length; i++ )
	        list[ i ] = getSentList().get( rows[ i ] );

	    for( int i = 0; i < list.length; i++ )
		getSentList().remove( list[ i ] );

	    updateSentClient();
	}
        else if( token.equalsIgnoreCase( "request" ) )
        {
            // With no selection getSelectedRow is -1, get returns null and nothing is sent.
            AuthorizationSent select = getSentList().get( instanceSent.getSelectedRow() );
            if( select != null )
                client.addContact( select.getUser(), null, "", false );
        }
    }

    /**
     * "view" opens the detail view of the selected received request; "remove" deletes every
     * selected row in the same two steps as the sent table.
     */
    private void parseReceive( String token )
    {
        if( token.equalsIgnoreCase( "view" ) )
        {
            AuthorizationReceived select = getReceiveList().get( instanceReceived.getSelectedRow() );
            if( select != null )
                ToolEventHandler.showAuthorizationView( client, select );
        }
        else if( token.equalsIgnoreCase( "remove" ) )
        {
            AuthorizationReceived[] list;
            int[] rows = instanceReceived.getSelectedRows();

            list = new AuthorizationReceived[ rows.length ];
            for( int i = 0; i < list.length; i++ )
                list[ i ] = getReceiveList().get( rows[ i ] );

            for( int i = 0; i < list.length; i++ )
                getReceiveList().remove( list[ i ] );

            updateReceivedClient();
        }
    }

   /**
    * View is enabled only when the selected row resolves to an entry; remove is enabled whenever
    * at least one row is selected.
    */
   private void updateReceiveTools()
	{
		if( this.instanceReceivedView != null )
		{
			AuthorizationReceived select = getReceiveList().get( instanceReceived.getSelectedRow() );
			this.instanceReceivedView.getBaseComponent().setEnabled( select != null );
		}

		if( this.instanceReceivedRemove != null )
			this.instanceReceivedRemove.getBaseComponent().setEnabled( this.instanceReceived.getSelectedRowCount() > 0 );
	}
    /**
     * Request also needs canRequest(), so the selected entry must still be pending and have been
     * asked fewer than MAX_REQUESTS times.
     */
    private void updateSendTools()
    {
        AuthorizationSent select = getSentList().get( instanceSent.getSelectedRow() );

        if( instanceSendRemove != null )
            instanceSendRemove.getBaseComponent().setEnabled( instanceSent.getSelectedRowCount() > 0 );

        if( instanceSendView != null )
            instanceSendView.getBaseComponent().setEnabled( select != null );

        if( instanceSendRequest != null )
        {
            if( select != null )
                instanceSendRequest.getBaseComponent().setEnabled( select.canRequest() );
            else instanceSendRequest.getBaseComponent().setEnabled( false );
        }
    }

    /**
     * Loads the PROTOCOL_AUTHORIZATION dialog from the skin over the first frame and looks up its
     * parts by dotted name; each table is set up only if the skin provides it.
     */
    private void jbInit()throws Exception
    {
        skinFrame = api.skin.getUtility().createSkinDialog( this, api.skin.getFrame( 0 ), "PROTOCOL_AUTHORIZATION", false, null );

        instanceSent = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.sent", InstanceTable.class );
        instanceReceived = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.received", InstanceTable.class );
        instanceSendView = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.sent.view" );
        instanceSendRemove = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.sent.remove" );
        instanceSendRequest = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.sent.request" );
        instanceReceivedView = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.received.view" );
        instanceReceivedRemove = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_AUTHORIZATION.received.remove" );

        if( instanceSent != null )
        {
            // Keeps the tool buttons in step with every selection change.
            instanceSent.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        updateSendTools();
                    }
                } );

            instanceSent.setModel( sentTable );
            // Row height follows the mark icon's height so the icon fits, or keeps the table's own
            // height when the skin lacks the icon.
            instanceSent.setRowHeight( sentTable.getRowHeight( instanceSent ) );

            // Registered for JLabel.class, the class both models report for every column, so it
            // paints the labels that getValueAt returns.
            instanceSent.setDefaultRenderer( JLabel.class, new AuthorizationCellRenderer() );

            // Columns are looked up by header title and sized as shares of the current table
            // width: 500 pixels gives 200 for the name and 150 for the date, while the status
            // column keeps its default; a table not yet laid out has width 0.
            int width = instanceSent.getSize().width;
            instanceSent.getColumn( sentTable.titles[ sentTable.TITLE_NAME ] ).setPreferredWidth( width * 40 / 100 );
            instanceSent.getColumn( sentTable.titles[ sentTable.TITLE_DATE ] ).setPreferredWidth( width * 30 / 100 );
        }

        if( instanceReceived != null )
        {
            instanceReceived.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        updateReceiveTools();
                    }
                } );
	 
	    		instanceReceived.setModel( this.receivedTable );
	    		instanceReceived.setRowHeight( this.receivedTable.getRowHeight( instanceReceived ) );

      	instanceReceived.setDefaultRenderer( JLabel.class, new AuthorizationCellRenderer() );

            // Same sizing at 24, 30 and 30 percent: 500 pixels gives 120 for the name, 150 for the
            // nickname and 150 for the date.
            int width = instanceReceived.getSize().width;
            instanceReceived.getColumn( receivedTable.titles[ receivedTable.TITLE_NAME ] ).setPreferredWidth( width * 24 / 100 );
            instanceReceived.getColumn( receivedTable.titles[ receivedTable.TITLE_NICK ] ).setPreferredWidth( width * 30 / 100 );
            instanceReceived.getColumn( receivedTable.titles[ receivedTable.TITLE_DATE ] ).setPreferredWidth( width * 30 / 100 );
        }
    }
}
