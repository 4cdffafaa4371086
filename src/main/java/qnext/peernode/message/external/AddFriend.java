/*
 * Runs the skin dialog for adding a contact to an external client account. show binds the client,
 * rebuilds the group combo box, clears the fields, registers for peer events and displays the
 * dialog, and hide unregisters. The skin's "add" action reaches doAdd, which validates the
 * username, calls the client's addContact and turns the result code into a localized status
 * message. While registered, group add, rename and remove events rebuild the combo box and keep
 * the chosen group selected by name.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.JFrame;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ProtocolEvent;
import qnext.services.peernode.PeerNodeWrapper;

public class AddFriend
  implements ApplicationCallback, PeerEventListener
  {
  private SkinDialog 
    skinFrame;
   
  private ExternalClientManager
    parent;
    
  private ExternalClient
    client;
    
  private InstanceTextField 
    instanceUser;
  
  private InstanceTextPane 
    instanceMessage;

  private InstanceLabel
    instanceHelp; 
  
  private InstanceComboBox
    instanceGroup;
    
  private StatusControl
    statusControl;
    
  /**
   * Group name to select on the next rebuild; set by show and refreshed from the current selection
   * before event-driven rebuilds.
   */
  private String
    group;
    
  /**
   * jbInit failures are only printed, leaving fields null; if the dialog itself was not created,
   * show and hide do nothing, and updateEvent returns early when the group box is missing.
   */
  public AddFriend( ExternalClientManager parent, JFrame frame )
    {
    Skin.validateThread();
    this.parent = parent;
      
    try
      {
      jbInit( frame );
      }
    catch( Exception ex )
      {
      ex.printStackTrace();
      }
    }
    
  public synchronized void updateEvent( PeerEvent event )
    {
    Skin.validateThread();
    if( instanceGroup == null )
      return;
      
    if( event instanceof ProtocolEvent )
      {
      ProtocolEvent
        pevent = (ProtocolEvent)event;
      
      if( ( pevent.getReason() == ProtocolEvent.PROTOCOL_GROUP_REMOVED )
        || ( pevent.getReason() == ProtocolEvent.PROTOCOL_GROUP_RENAMED )
        || ( pevent.getReason() == ProtocolEvent.PROTOCOL_GROUP_ADDED ) )
        {
        // Saves the current selection first, since updateGroupList clears the box and reselects by
        // this name.
        group = (String)instanceGroup.getSelectedItem();
        updateGroupList();
        }
      }
    }

  /**
   * Rebuilds the box from the client node's visible children, listing the default group under the
   * localized root name. The old index is read before clearing; if no item matches group ignoring
   * case, that index is clamped into the new list, so index 4 with 3 items selects 2, and an empty
   * list yields -1.
   */
  private void updateGroupList()
    {
    if( instanceGroup != null )
      {
      PeerNodeWrapper[]
        list = client.getNode().getChildren();

      int
        index = instanceGroup.getSelectedIndex();
      
      boolean
        found = false;
        
      instanceGroup.removeAllItems();
      
      for( int i = 0; i < list.length; i++ )
        {
        String
          name = list[i].getName();
          
        if( client.isDefaultGroup( name ) )
          name = parent.getAPI().skin.getSkin().findStringTableEntry( "group.node.root");
          
        if( list[i].isVisible() )
          {
          instanceGroup.addItem( name );
        
          if( name.equalsIgnoreCase( group ) )
            {
            instanceGroup.setSelectedItem( name );
            found = true;
            }
          }
        }
      
      // if not found, the group must have been removed
      // set to the previous index
      if( found == false )
        {
        index = Math.min( Math.max( index, 0 ), instanceGroup.getItemCount() -1 );
        instanceGroup.setSelectedIndex( index );
        }
      }
    }
    
  private void doAdd()
    {
    String
      message = instanceMessage.getText(),
      username = instanceUser.getText(),
      group = (String)instanceGroup.getSelectedItem();
      
    int
      result;
      
    String
      defname = parent.getAPI().skin.getSkin().findStringTableEntry( "group.node.root");
      
    // The box shows the localized root name, so it is mapped back to the client's own default
    // group name before adding; the match ignores case.
    if( ( group != null ) && group.equalsIgnoreCase( defname ) )
      group = client.getGroupHandler().getDefaultGroup();

    if( username.length() == 0 )
      setError( parent.getAPI().skin.getSkin().findStringTableEntry( "protocol.add.error.1" ) );

    else
      {
      // Any code other than the four handled below shows the generic protocol.add.error.2 message.
      result = client.addContact( username, group, message, true );

      switch( result )
        {
        case ExternalClientStatics.ADD_SUCCESS:
          hide();
          break;
          
        case ExternalClientStatics.ADD_REQUEST_CAP:
          setError( parent.getAPI().skin.getSkin().findStringTableEntry( "protocol.add.error.4" ) );
          break;
          
        case ExternalClientStatics.ADD_EXISTS:
          setError( parent.getAPI().skin.getSkin().findStringTableEntry( "protocol.add.error.3" ) );
          break;
          
        case ExternalClientStatics.ADD_SELF:
          setError( parent.getAPI().skin.getSkin().findStringTableEntry( "protocol.add.error.5" ) );
          break;
          
        default:
          setError( parent.getAPI().skin.getSkin().findStringTableEntry( "protocol.add.error.2" ) );
          break;
        }
      }
    }
 
  public void parseAction( InstanceQuery instance, String[] actionChain, int count )
    {
    Skin.validateThread();
    // Only the third element of the action chain is examined, and only when at least three are
    // present.
    if( count >= 3 )
      {
      if( actionChain[ 2 ].equalsIgnoreCase( "add" ) )
        doAdd();
        
      }
    }

  private void hide()
    {
    if( skinFrame != null )
      {
      parent.getAPI().removeEventListener( this );
      skinFrame.setVisible( false );
      }
    }
  
  /**
   * A null client leaves the dialog untouched apart from storing the requested group.
   */
  public void show( ExternalClient client, String requestedGroup )
    {
    Skin.validateThread();
    group = requestedGroup;
    
    if( skinFrame != null )
      {
      if( client != null )
        {
        this.client = client;
      
        updateGroupList();
        
        // set protocol help text & icon
        String
          str = parent.getAPI().skin.getSkin().findStringTableEntry( "protocol.add.Help" ),
          pname = client.getProtocolName();
          
        // Substitutes the protocol name for %1 in the localized help text.
        instanceHelp.setText( Toolbox.replaceAll( str, "%1", pname ) );
        Account.setProtocolImageIcon( skinFrame, client.getProtocol(), client.getSubProtocol() );
      
        // reset other values
        instanceUser.setText( "" );
        instanceMessage.setText( "" );
        instanceUser.requestFocusInWindow();

        // The listener is added just before display so group changes refresh the list; hide
        // removes it again.
        parent.getAPI().addEventListener( this );
        skinFrame.setVisible( true );
        
        // force immediate cleanup (removes itself from listener list)
        hide();
        skinFrame.dispose();
        }
      }
    }

  /**
   * Clears any plain status, then shows the message under identity 2, the error identity that
   * jbInit registers with its colour.
   */
  public void setError( String status )
    {
    if( statusControl != null )
      {   
      statusControl.setStatus( "" );
      statusControl.setTimedStatus( 2, status );
      }
    }
    
  public void setStatus( String status )
    {
    if( statusControl != null )
      statusControl.setStatus( status );
    }

  /**
   * Builds the PROTOCOL_ADD dialog over the given frame, or the skin's first frame when none is
   * given, and looks up its widgets by name. The status control exists only if a "Status" label is
   * found, so setError and setStatus do nothing otherwise; dark red (128,0,0) is the fallback
   * colour passed to resolveColor.
   */
  private void jbInit( JFrame frame ) throws Exception
    {
    // if frame is null, get first frame
    if( frame == null )
      frame = parent.getAPI().skin.getFrame( 0 );
      
    skinFrame = parent.getAPI().skin.getUtility().createSkinDialog( this, frame, "PROTOCOL_ADD", true, null);
    instanceUser = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADD.username", InstanceTextField.class );
    instanceMessage = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADD.message", InstanceTextPane.class );
    instanceHelp = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADD.help", InstanceLabel.class );
    instanceGroup = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADD.groups", InstanceComboBox.class );
    InstanceLabel
      statusInstance = skinFrame.getSkinContentPane().findComponent( "Status", InstanceLabel.class );
    
    if( statusInstance != null )
      {
      statusControl = new StatusControl( statusInstance );
      
      Color
        color = parent.getAPI().skin.getSkin().resolveColor( "Status.Error.Color", new Color( 128, 0, 0 ) );
      statusControl.registerIdentity( 2, "error", color );
      }
    }
  }
