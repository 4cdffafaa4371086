/*
 * Shows a skin dialog carrying an administrative error or warning for one external account. show
 * fills the account line with the client's display and protocol names, picks the heading by
 * isError, sets the message text and protocol icon, then makes the dialog visible; hide hides and
 * disposes it. The dialog is built once in the constructor, and if it cannot be created, both
 * methods do nothing.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.Toolbox;

import qnext.services.api.PeerMenuAPI;

public class AdminMessage
  implements ApplicationCallback
  {
  private InstanceLabel
    instanceProtocol = null,
    instanceError = null,
    instanceMessage = null;
    
  private SkinDialog 
    skinFrame = null;
      
  private PeerMenuAPI
    api;
    
  public AdminMessage( PeerMenuAPI api )
    {
    Skin.validateThread();
    this.api = api;
    
    try
      {
      jbInit();
      }
    catch( Exception e )
      {
      e.printStackTrace();
      }
    }
    
  public void show( ExternalClient client, boolean isError, String message )
    {
    Skin.validateThread();
    if( skinFrame != null )
      {
        // set the label
      String
        body = api.skin.getSkin().findStringTableEntry( "protocol.admin.account.body");
   
      // In the localized body, %1 takes the account's display name and %2 its protocol name.
      body = Toolbox.replaceAll( body, "%1", client.getDisplayName() );
      body = Toolbox.replaceAll( body, "%2", client.getProtocolName() );
      
      instanceProtocol.setText( body );
      
      // protocol message
      String
        errstr = isError ? api.skin.getSkin().findStringTableEntry( "protocol.admin.Error") : api.skin.getSkin().findStringTableEntry( "protocol.admin.Warning");
      // isError chooses between the protocol.admin.Error and protocol.admin.Warning strings for
      // this level label.
      instanceError.setText( errstr );
        
      // set the text
      instanceMessage.setText( message );

      // set account image
      Account.setProtocolImageIcon( skinFrame, client.getProtocol(), client.getSubProtocol() );
      
      // finish up
      skinFrame.setVisible( true );
      }
    }
    
  public void hide()
    {
    Skin.validateThread();
    if( skinFrame != null )
      {
      skinFrame.setVisible( false );
      skinFrame.dispose();
      }
    }
    
  /**
   * The dialog defines no actions that this class handles, so skin callbacks are ignored.
   */
  public void parseAction( InstanceQuery instance, String[] actionChain, int count )
    {
    // nop
    }

  /**
   * Builds the PROTOCOL_ADMIN dialog over the skin's first frame and looks up its three labels by
   * name.
   */
  private void jbInit() throws Exception
    {
    skinFrame = api.skin.getUtility().createSkinDialog( this, api.skin.getFrame( 0 ), "PROTOCOL_ADMIN", false, null);
    
    instanceProtocol = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADMIN.protocol", InstanceLabel.class, true );
    instanceError = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADMIN.level", InstanceLabel.class, true );
    instanceMessage = skinFrame.getSkinContentPane().findComponent( "PROTOCOL_ADMIN.message", InstanceLabel.class, true );
    }

  }
