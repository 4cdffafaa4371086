package qnext.gui.contacts;

import com.zalrelix.skin.InstanceComboBox;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;

/*
 * This class is responsible for handling all changes to the status line, committing, cancelling and showing the
 * expanded list of previous statuses.
 */
public final class StatusComboController implements MouseListener, KeyListener, FocusListener, PopupMenuListener
{
    // reference to the session
    private QnextServerCore context;

    // refrence to the combo box component
    private InstanceComboBox comboBox;

    // whether or not we are in edit mode
    private boolean editing = false;

    // mouse rollover state
    private boolean mouseInside = false;

    /**
     * Create a new status combo controller.
     * 
     * @param context_         The session for the controller.
     * @param combo_           The combo box used to represent the status.
     */
    public StatusComboController( final QnextServerCore context_, final InstanceComboBox combo_ )
    {
        // record the parameters
        this.context = context_;
        // The editor component is cast to JTextField here and in every edit step, so the combo's
        // editor must supply one.
        this.comboBox = combo_;

        // build the focus border from the focus color
        final MatteBorder focusBorder = BorderFactory.createMatteBorder( 1, 1, 1, 0, context_.skin.getFocusColor( ) );
        // Together with the matte border this gives 2 px on the left, 2 on top, 1 on the bottom
        // and none on the right.
        final Border focusInset = BorderFactory.createEmptyBorder( 1, 1, 0, 0 );

        // setup the combo
        combo_.setOpaque( false );
        // Starts read-only; only a mouse press on the combo switches it to edit mode.
        combo_.setEditable( false );
        combo_.addMouseListener( this );
        combo_.addPopupMenuListener( this );

        // get the editor component and setup its border
        final JTextField textComponent = ( (JTextField)combo_.getEditor( ).getEditorComponent( ) );
        textComponent.setBorder( BorderFactory.createCompoundBorder( focusBorder, focusInset ) );
        textComponent.addKeyListener( this );
        textComponent.addFocusListener( this );

        // configure the text component
        textComponent.setFont( combo_.getFont( ) );
        textComponent.setForeground( combo_.getForeground( ) );
        textComponent.setSelectedTextColor( combo_.getForeground( ) );

        // add mouse listener to the text field to catch edit transitions
        textComponent.addMouseListener( this );

        // make the controls non focusable
        this.setControlsFocusable( false );
    }

    /**
     * Refresh the contents of the combo box and update the displayed status.
     */
    protected void refreshItems( )
    {
        // get the account
        final Account acct = context.getAccountManager( ).getCurrentEntry( );

        // remove old items
        comboBox.removeAllItems( );

        // get previous statuses and add valid statuses
        final String[] prev = acct.getHistory( );
        final String enter = context.skin.findStringTableEntry( "account.status.enter" );

        // output the items
        for( int i = 0; i < prev.length; ++i )
        {
            // Null and empty entries and the enter prompt itself are left out of the list.
            if( prev[i] != null && prev[i].length( ) > 0 && !enter.equals( prev[i] ) )
            {
                comboBox.addItem( prev[i] );
            }
        }

        // if we are not editing a status
        if( !editing )
        {
            // if there is no status set the default
            if( acct.getStatusMessage( ).length( ) == 0 )
            {
                // Editable is switched on briefly because a read-only JComboBox ignores
                // setSelectedItem for a value its model lacks, and the prompt was filtered out of
                // the model.
                comboBox.setEditable( true );
                comboBox.setSelectedItem( enter );
                comboBox.setEditable( false );
                comboBox.setToolTipText( enter );
            }
            else
            {
                // History entry 0 is shown as the current status.
                comboBox.setSelectedItem( prev[0] );
                comboBox.setToolTipText( prev[0] );
            }
        }
    }

    private void setControlsFocusable( final boolean state_ )
    {
        // set the focusable state of the controls
        comboBox.setFocusable( state_ );
        comboBox.getButton( ).setFocusable( state_ );
        comboBox.getEditor( ).getEditorComponent( ).setFocusable( state_ );
    }

    /**
     * Does nothing outside edit mode. Any typed text is thrown away and the field is reset to the
     * account's current status.
     */
    private void cancelEdit( )
    {
        // if we are editing
        if( editing )
        {
            // hide the popup at all times
            comboBox.hidePopup( );

            // exit edit mode
            comboBox.setEditable( false );
            comboBox.lockButtonRollover( false );
            editing = false;
            // Restored from the tracked mouse state because the pointer may have left while
            // rollover was locked.
            comboBox.setRollover( mouseInside );
            this.setControlsFocusable( false );

            // reset the contents of the edit field
            final String stat = context.getAccountManager( ).getCurrentEntry( ).getStatusMessage( );
            ( (JTextField)comboBox.getEditor( ).getEditorComponent( ) ).setText( stat );
            ( (JComponent)comboBox.getEditor( ).getEditorComponent( ) ).setOpaque( false );
            comboBox.repaint( );
        }
    }

    /**
     * Does nothing outside edit mode. The prompt text is never sent as a status, and the edit is
     * always closed afterwards, even when nothing was sent.
     */
    private void commitStatus( )
    {
        if( editing )
        {
            final String stat = ( (JTextField)comboBox.getEditor( ).getEditorComponent( ) ).getText( );

            if( !stat.equals( context.skin.findStringTableEntry( "account.status.enter" ) ) )
            {
                context.qnextApp.getUserTree( ).setUserStatus( stat );
            }

            // cancel the edit
            cancelEdit( );
        }
    }

    public void popupMenuCanceled( PopupMenuEvent e_ )
    {
    }

    public void popupMenuWillBecomeVisible( PopupMenuEvent e_ )
    {
    }

    public void popupMenuWillBecomeInvisible( PopupMenuEvent event_ )
    {
        if( !editing )
        {
            final Account acct = context.getAccountManager( ).getCurrentEntry( );

            // get the selected item
            final String selectedItem = (String)comboBox.getSelectedItem( );
            if( selectedItem != null )
            {
                // if the item is not the enter state and it is not the same as our current status
                if(
                // special enter message
                !selectedItem.equals( context.skin.findStringTableEntry( "account.status.enter" ) )

                // status is different
                && !selectedItem.equals( acct.getStatusMessage( ) ) )
                {
                    // commit the status
                    context.qnextApp.getUserTree( ).setUserStatus( selectedItem );
                }
            }
        }
    }

    /**
     * Editable is set before the focus request and selectAll so they act on the live editor. The
     * flag is set last, so the steps run only once per edit.
     */
    private void beginEdit( )
    {
        // if we are not editing
        if( !editing )
        {
            // hide the popup
            comboBox.hidePopup( );

            // begin edit mode
            comboBox.setEditable( true );
            comboBox.setToolTipText( null );
            comboBox.lockButtonRollover( true );
            this.setControlsFocusable( true );
            ( (JComponent)comboBox.getEditor( ).getEditorComponent( ) ).setOpaque( true );
            comboBox.getEditor( ).getEditorComponent( ).requestFocusInWindow( );
            comboBox.getEditor( ).selectAll( );
            comboBox.repaint( );

            // set the editing flag
            editing = true;
        }
    }

    public void keyTyped( KeyEvent event_ )
    {
        switch( event_.getKeyChar( ) )
        {
            // Enter commits the text; Escape, in keyPressed, discards it.
            case '\n':
                commitStatus( );
        }
    }

    public void keyPressed( KeyEvent event_ )
    {
        switch( event_.getKeyCode( ) )
        {
            case KeyEvent.VK_ESCAPE:
                cancelEdit( );
        }
    }

    public void keyReleased( KeyEvent event_ )
    {
    }

    public void focusGained( FocusEvent event_ )
    {
    }

    /**
     * Leaving the field keeps the typed text instead of dropping it.
     */
    public void focusLost( FocusEvent event_ )
    {
        commitStatus( );
    }

    protected void commitPendingEdit( )
    {
        commitStatus( );
    }

    public void mouseEntered( MouseEvent event_ )
    {
        mouseInside = true;
    }

    public void mouseExited( MouseEvent event_ )
    {
        mouseInside = false;
    }

    public void mousePressed( MouseEvent event_ )
    {
        // mouse down on combo initiates editing
        if( event_.getComponent( ) == comboBox )
        {
            // begin mouse editting
            beginEdit( );

            // consume the event
            event_.consume( );
        }
    }

    public void mouseReleased( MouseEvent event_ )
    {
    }

    public void mouseClicked( MouseEvent event_ )
    {
    }
}
