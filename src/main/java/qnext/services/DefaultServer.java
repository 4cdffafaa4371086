package qnext.services;

import com.zalrelix.service.resource.IService;

import java.net.Socket;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerService;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
* <p>Description: SERVER Object (used to access server services) DEFAULT IMPLEMENTATION</p>
*/

public class DefaultServer  implements PeerService, HTTPService {
    
    protected ServiceAPI api=null;

    protected String configurationData=null;
    
    protected String serverData=null;
    
    private ImageIcon configurationIcon=null;
    
    private ImageIcon wizardIcon=null;
    
    private ImageIcon contactIcon=null;
    
    /**
     * Created once per instance with this object as its user object; the tree label is toString,
     * which is getName.
     */
    private DefaultMutableTreeNode node=new DefaultMutableTreeNode(this);
    
    /**
     * THIS COMPARES OTHER SERVICES BY NAME ONLY.  FOR EQUALS YOU MUST BASE IT ON SPESIFIC CALSSES
     * @param o
     * @return
     */
    
    public int compareTo(Object o){
        // Orders services by name only. Any object that is not a PeerService compares as equal and
        // gets 0.
        if(o instanceof PeerService){
            return(this.getName().compareTo(((PeerService)o).getName()));
        }
        return(0);
    }
    
    public final DefaultMutableTreeNode getNode(){
        return(node);
    }
    
    /**
     * THIS IS THE METHOD DISPLAYED AT THE TOP PORTION (OR BOLD IF A COMBO BOX) CONTROL BY THE TREE
     */
 
    public final String toString(){
        // Final, so the tree text can only be changed through getName.
        return(getName());
    }
    
    /**
     * THIS MUST RETURN THE USER NAME FOR THE SERVER SERVICE.
     * 
     * THIS MUST RETURN THE SAME "GLOBAL NAME" IF THE CONFIGURATION NAME WHEN THIS WINDOW
     * IS MODIFYING AN EXISTING CONFIGURATO IN ORDER TO ISSUE UPDATES ON LOCATION
     * 
     * THIS IS THE "AVAILABLE NETWORK SERVICES" THAT WILL BE DISPLAYED IN THE DOWNLOAD
     * MANAGER
     */

    public String getName() {
        return "Default Server";
    }

    /**
     *  THIS IS THE IDENTIFICATION TOKEN THAT MUST BE CHANGED BY A NEW VERSON BEFORE
     *  THE global name changes.
     */

    public String getIdentification(){
        return("DEFAULTSERVER");
    }

    /**
     * REFERENCE THE VERSION OF THE SERVICE IMPLEMENTATION FO UNIQUELY INTERPRET DATA;
     * ADDED TO THE CLIENT IDENTIFICATION
     */

    public String getVersion() {
        return "1.00.00";
    }
    
    /**
     * THIS METHOD MUST RETURN THE SAME VALUE AS THE CLIENT OBJECT
     */

    public String getClientIdentification(){
        // Must equal DefaultClient.getIdentification, "DEFAULTCLIENT"; change both together.
        return("DEFAULTCLIENT");
    }

    /**
     * REFERENCE THE VERSION OF THE SERVICE IMPLEMENTATION WHEN CREATING DATA
     * AN ALL THREADS FOR THE SERVICE IMPLEMENTATION
     */

    public String getClientVersion() {
        // Must equal DefaultClient.getVersion, "1.00.00".
        return "1.00.00";
    }
    
    /**
     * THIS IS THE IDENTITY OF THE APPLICATION THAT WE ARE USING TO PROVIDE PERSISTANT DATA
     * FOR THIS CLIENT OBJECT.  THIS IS AN UNIQUE IDENTIFCATION THAT MUST LIMIT COLLISIONS BETWEEN
     * OTHER CONFIGURATION TEMPLATES
     */
    
    public String getConfigurationIdentification(){
        // Must equal DefaultConfiguration.getIdentification, "DEFAULTCONFIG".
        return("DEFAULTCONFIG");
    }
    
    /**
     * THIS A VERSION THAT REQUESTS NEW CONFIGURATION DATA BE REQUESTED WHENEVER THE APPLCIATION IS UPDATED
     * TO BE PASSED ALONGSIDE OF THE IDENTITY
     */
    
    public String getConfigurationVersion(){
        // Kept equal to DefaultConfiguration.getVersion, "1.00.00".
        return("1.00.00");
    }
 
    /**
    * INITIALIZE THIS SERVICE FROM THE OPERATOR WITH ITS CONFIGURATION AND SERVER DATA.
    */
 
    public boolean initializeService(String configurationData,String serverData){
        // Stores both strings as given, null included. Because true is always returned,
        // closeService can later be called on a forced shutdown.
        this.configurationData=configurationData;
        this.serverData=serverData;
        return(true);
    }

    /**
     * THIS IS CALLED TO CLOSE THE SERVICE ONLY WHEN FORCEFULLY SHUTTING DOWN
     * THIS WILL ONLY BE CALLED AFTER A SUCCESFUL INITIALIZE MESSAGE IS RECEIVED
     */
    
    public void closeService(){
        
    }

    /**
     * THIS IS CALLED ONLY IMMEDIATLY BEFORE THIS OBJECT IS BEING REMOVED
     * THIS IS NOT CALLED IF AN ERROR OCCURS FOR THE SERVICE
     */
    
    public void deleteService(){
        
    }
    
    /**
     * THIS IS FOR THE SEVICE TO GET AN API TO THE QS FOR PROPER USE WTH SERVICES
     * @param api
     */
    
    public final void setAPI(ServiceAPI api){
        // Final; api stays null until this is called.
        this.api=api;
    }
    
  public boolean parseData(BroadcastNode broadcastNode,Object data){
      // Returns false for every item, the opposite of DefaultClient.parseData.
      return(false);
  }

  /**
   * THIS IS CALLED IMMEDIATELY AFTER THE CREATION OF A BROADCASTNODE FOR THIS SERVICE.  THIS IS A 
   * CALL BACK FROM THE CONTAINER PEER CLIENT.
   * @param broadcastNode
   * @param index
   */
  
  public void threadAdded(BroadcastNode broadcastNode,int index){
      
  }
  
  /**
   * THIS IS CALLED WHENEVER A BROADCASTNODE TO A CLIENT HAS BEEN REMOVED.  THIS SHOWS THAT ANOTHER PEER
   * CLIENT IS NO LONGER CONTAINED WITHIN THIS SERVICE
   * @param broadcastNode
   * @param index
   */
  
  public void threadRemoved(BroadcastNode broadcastNode,int index){
      
  }
  
    
    /**
     * The three private icon fields are never assigned in this class, so all three getters return
     * null.
     */
    public Icon getConfigurationIcon(){
        return(configurationIcon);
    }
    
    public Icon getWizardIcon(){
        return(wizardIcon);
    }
    
    public Icon getContactIcon(){
        return(contactIcon);
    }
    
    /**
     * THIS PROVIDES UNKNOWN USERS THE ABILITY TO SEARCH FOR A RESOURCE
     * IF NO SERVICE IS AVAILEABLE THE EMPTY STRING WILL BE PROVIDED
     */
    
    public String getContentSearchData() {
        // An empty string, not null, means no search service is available.
        return("");
    }
    
    public Hashtable getProperties(){
        // Null rather than an empty table.
        return(null);
    }

	public boolean processResourceRequest(HTTPConnect conn) {
		return false;
	}

	public boolean processGet(HTTPConnect conn) {
		return false;
	}

	public boolean processPost(HTTPConnect conn) {
		return false;
	}
	
    public boolean sendingResource(HTTPConnect conn,String resource){
        return(true);
    }

	public void processChildConnection(HTTPConnect connection,int id,Socket sock){
		
	}
	
	/**
	 * THIS SETS THE SUPPORT LEVELS FOR THE CLIENT OBJECT.  THESE ARE CHANGED BY UPDATES
	 */
	
    public int getSupportLevel(){
    	// Support level 0 here, while DefaultHTTPApplication returns 1.
    	return(0);
    }

	public IService getResourceSession() {
		return null;
	}
    
}
