/*
 * Presents the bound client's received requests as a four-column table of name, nickname, date and
 * status. It reads rows and cells through Authorization.getReceiveList on every call, so the table
 * is empty until a client is bound and follows the list after each table refresh. Cells come back
 * as one shared JLabel carrying text, plus an icon in the name column that tells viewed requests
 * from pending ones.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;

import java.text.DateFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class AuthorizationReceivedTableModel extends AbstractTableModel
{
	/**
	 * Column indexes; TITLE_COUNT sizes titles, and titles.length is the column count.
	 */
	public static final int TITLE_NAME = 0;
	public static final int TITLE_NICK = 1;
	public static final int TITLE_DATE = 2;
	public static final int TITLE_STATUS = 3;
	public static final int TITLE_COUNT = 4;

	private DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
	/**
	 * Header texts, which Authorization also uses to look up columns by name when setting widths.
	 */
	protected String[] titles = new String[ TITLE_COUNT ];
	/**
	 * One label is reused for every cell, so each getValueAt call overwrites the text and icon of
	 * the previous result; the renderer has to use it before the next call.
	 */
	private JLabel titleLabel = new JLabel();
	private Authorization parent;
	private ImageIcon markIcon;
	private ImageIcon markIconPending;

	public AuthorizationReceivedTableModel( Authorization parent )
	{
		this.parent = parent;

		Skin skin = parent.getPeerMenuAPI().skin.getSkin();
		this.titles[ TITLE_NAME ] = skin.findStringTableEntry( "protocol.auth.sent.table.Name" );
		this.titles[ TITLE_NICK ] = skin.findStringTableEntry( "protocol.auth.sent.table.Nick" );
		this.titles[ TITLE_DATE ] = skin.findStringTableEntry( "protocol.auth.sent.table.Date" );
		this.titles[ TITLE_STATUS ] = skin.findStringTableEntry( "protocol.auth.sent.table.Status" );

		this.markIcon = Skin.findImage( "Protocol.Authorization.Viewed" );
		this.markIconPending =  Skin.findImage( "Protocol.Authorization.Pending" );
	}

    /**
     * Uses the icon height when the viewed icon was found, or else the table's current row height.
     */
    public int getRowHeight( JTable table )
    {
        if( markIcon != null )
            return( markIcon.getIconHeight( ) );

        return( table.getRowHeight( ) );
    }
	public int getColumnCount() { return( this.titles.length ); }
	public Class getColumnClass( int col ) { return( JLabel.class ); }
	public int getRowCount( )
	{
		AuthorizationReceivedList list = this.parent.getReceiveList();
		if( list != null )
			return( list.size() );

		return( 0 );
	}
	public String getColumnName( int column )
	{
		return( this.titles[ column ] );
	}
	/**
	 * Returns an empty string when no client is bound or the row is out of range. The icon is
	 * cleared first so only the name column shows one. For example, an unviewed entry in row 0,
	 * column 0 gives the pending icon and a space followed by the username.
	 */
	public Object getValueAt( int row, int col )
	{
		AuthorizationReceivedList list = this.parent.getReceiveList();
		if( list == null )
			return( "" );

		AuthorizationReceived item = list.get( row );
		if( item == null )
			return( "" );

		this.titleLabel.setIcon( null );
		switch( col )
		{
			case TITLE_NAME:
				this.titleLabel.setIcon( item.getViewed() ? this.markIcon : this.markIconPending );
				this.titleLabel.setText( " " + item.getUser() );
				break;
			case TITLE_NICK:
				this.titleLabel.setText( " " + item.getNick() );
				break;
			case TITLE_DATE:
				this.titleLabel.setText( " " + this.dateFormat.format( item.getDate() ) );
				break;
			case TITLE_STATUS:
				this.titleLabel.setText( " " + Authorization.getStatusReceivedText( this.parent.getPeerMenuAPI().skin, item.getStatus() ) );
				break;
			// Columns beyond TITLE_STATUS get a plain string instead of the label.
			default: 
				return( "???" );
		}

		return( this.titleLabel );
	}
}
