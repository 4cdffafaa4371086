/*
 * Presents the bound client's sent requests as a three-column table of name, date and status. It
 * reads the list through Authorization.getSentList on each call, so it shows no rows until a
 * client is bound. Cells come back as one shared JLabel; the name column always carries the same
 * mark icon, and the status column adds the request count while a request is pending.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;

import java.text.DateFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class AuthorizationSentTableModel extends AbstractTableModel
{
	/**
	 * Column indexes; TITLE_COUNT sizes titles, whose entries Authorization also uses to find
	 * columns by header.
	 */
	public static final int TITLE_NAME = 0;
	public static final int TITLE_DATE = 1;
	public static final int TITLE_STATUS = 2;
	public static final int TITLE_COUNT = 3;

	private DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
	protected String[] titles = new String[ TITLE_COUNT ];
	/**
	 * Reused for every cell, so each getValueAt call overwrites the previous result's text and
	 * icon.
	 */
	private JLabel titleLabel = new JLabel();
	private Authorization parent;
	private ImageIcon markIcon;

	public AuthorizationSentTableModel( Authorization parent )
	{
		this.parent = parent;

		Skin skin = parent.getPeerMenuAPI().skin.getSkin();
		this.titles[ TITLE_NAME ] = skin.findStringTableEntry( "protocol.auth.sent.table.Name" );
		this.titles[ TITLE_DATE ] = skin.findStringTableEntry( "protocol.auth.sent.table.Date" );
		this.titles[ TITLE_STATUS ] = skin.findStringTableEntry( "protocol.auth.sent.table.Status" );

		this.markIcon = Skin.findImage( "Protocol.Authorization.Viewed" );
	}
    /**
     * Uses the icon height when the mark icon was found, or else the table's current row height.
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
		AuthorizationSentList list = this.parent.getSentList();
		if( list != null )
			return( list.size() );

		return( 0 );
	}
	public String getColumnName( int column )
	{
		return( this.titles[ column ] );
	}
	/**
	 * Returns an empty string when no client is bound or the row is out of range; the icon is
	 * cleared first so only the name column shows it.
	 */
	public Object getValueAt( int row, int col )
	{
		AuthorizationSentList list = this.parent.getSentList();
		if( list == null )
			return( "" );
                
		AuthorizationSent item = list.get( row );
		if( item == null )
			return( "" );

		this.titleLabel.setIcon( null );
		switch( col )
		{
			case TITLE_NAME:
				this.titleLabel.setIcon( this.markIcon );
				this.titleLabel.setText( " " + item.getUser() );
				break;
			case TITLE_DATE:
				this.titleLabel.setText( " " + this.dateFormat.format( item.getDate() ) );
				break;
			case TITLE_STATUS:
				{
					String text = " " + Authorization.getStatusSentText( this.parent.getPeerMenuAPI().skin, item.getStatus() );
					// A pending request shows its count in parentheses right after the status
					// text: with reqCount 2 the cell reads a space, the sent text, then "(2)".
					if( item.getStatus() == AuthorizationSent.STATUS_SENT )
						text += "(" + item.getRequestCount() + ")";
					this.titleLabel.setText( text );
				}
				break;
			// Columns beyond TITLE_STATUS get a plain string instead of the label.
			default: 
				return( "???" );
		}

		return( this.titleLabel );
	}
}
