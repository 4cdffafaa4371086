/*
 * Drag support for an external account: the drag offers only a move, its single flavor carries an
 * AccountTransferData holding the client, and the client's tool button is reset when the drag
 * ends.
 */
package qnext.peernode.message.external;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public final class AccountTransferHandler
  extends TransferHandler
  {
  private ExternalClient
    client;
  
  /**
   * Stores the client before starting the drag, because createTransferable builds the flavor whose
   * constructor copies this field.
   */
  public void exportAsDrag( ExternalClient client, JComponent c, InputEvent e, int action )
    {
    this.client = client;
    exportAsDrag( c, e, action );
    }
    
  /**
   * Runs for every finished drag whatever the action, including a cancelled one.
   */
  public void exportDone( JComponent source, Transferable data, int action )
    {
    client.getToolButton().resetState();
    client.getToolButton().repaint();
    }
  
  protected ExternalClient getClient()
    {
    return client;
    }
    
  protected Transferable createTransferable( JComponent c )
    {
    return new AccountTransferDataFlavor();
    }
    
  public int getSourceActions( JComponent c )
    {
    return TransferHandler.MOVE;
    }
    
  public class AccountTransferDataFlavor
    implements Transferable
    {
    private AccountTransferData
      accountData = null;
      
    private DataFlavor[]
      dataFlavors =
        {
        new DataFlavor( AccountTransferData.class, "Qnext External Protocol" )
        };
      
    public AccountTransferDataFlavor()
      {
      accountData = new AccountTransferData();
      accountData.setClient( client );
      }
      
    public Object getTransferData( DataFlavor flavor )
      {
      // A request whose representation class differs gets null rather than an exception.
      if ( flavor.getRepresentationClass() == AccountTransferData.class )
        {
        return accountData;
        }
      
      return null;
      }
    
    public DataFlavor[] getTransferDataFlavors()
      {
      return dataFlavors;
      }
    
    public boolean isDataFlavorSupported( DataFlavor flavor )
      {
      return flavor.getRepresentationClass() == AccountTransferData.class;
      }
    }
    
  public static class AccountTransferData
    {
    private ExternalClient
      client;
      
    /**
     * Private, yet callable from AccountTransferDataFlavor because nested classes share access
     * within the enclosing class.
     */
    private void setClient( ExternalClient client )
      {
      this.client = client;
      }
    
    public ExternalClient getClient()
      {
      return client;
      }
    }
  }
