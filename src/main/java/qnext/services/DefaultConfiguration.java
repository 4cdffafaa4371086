package qnext.services;

import com.zalrelix.explorer.sidebar.OptionDeclaration;
import com.zalrelix.skin.InstancePanel;

import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerConfiguration;
import qnext.services.api.ConfigurationAPI;

/**
* <p>Description: DefaultConfiguration object (used to create a configuration window) DEFAULT IMPLEMENTATION</p>
*/


public class DefaultConfiguration  implements PeerConfiguration{

    /**
     * One static two-element array of empty strings, shared by all instances and returned as is by
     * getContentShareData. setContentShareData does not change it.
     */
    private final static String[] contentShareData={"",""};
    
    protected ConfigurationAPI api=null;
    
    /**
     * Created once per instance with this object as its user object; the tree label is toString,
     * which is getName.
     */
    private DefaultMutableTreeNode node=new DefaultMutableTreeNode(this);
    
    public final DefaultMutableTreeNode getNode(){
        return(node);
    }
    
    protected JPanel layoutComponent=null;
    
    protected String data=null;
    
    protected String serverData=null;
    
    /**
     * Final, so the displayed name can only be changed through getName.
     */
    public final String toString(){
        return(getName());
    }

    /**
     * THIS MUST RETURN THE USER NAME FOR THE CONFIGURATION SERVICE.
     * 
     * THIS MUST RETURN THE SAME "GLOBAL NAME" AS THE MAIN SERVICE THAT THIS
     * CONFIGURATION OBJECT CREATED FOR.
     * 
     * THIS IS THE "AVAILABLE NETWORK SERVICES" THAT WILL BE DISPLAYED IN THE DOWNLOAD
     * MANAGER
     */

    public String getName() {
        return "Default Configuration";
    }

    /**
     *  THIS MUST RETURN THE SAME IDENTIFICATION AS THE PEER SERVICE FOR THIS
     *  CONFIGURATION SERVICE.
     */

    public String getIdentification(){
        // Must stay equal to DefaultServer.getConfigurationIdentification, which also returns
        // "DEFAULTCONFIG"; change both together.
        return("DEFAULTCONFIG");
    }

    /**
     *  THIS MUST RETURN THE SAME VERSION AS THE PEER SERVICE FOR THIS
     *  CONFIGURATION SERVICE.
     */

    public String getVersion() {
        // Kept equal to DefaultServer.getConfigurationVersion, which also returns "1.00.00".
        return "1.00.00";
    }
 
    /**
     * INITIALIZE THIS APPLICATION.  THE APPLICATION CAN BE INITIALIZED
     * IN SEVERAL DIFFERENT MANNERS.
     * FIRST THIS IS FOR THE CONFIGURATION PANEL.
     * THE M2SL API WILL BE PASSED INTO THIS OBJECT AND CAN BE SAVED FOR
     * FUTURE USE.
     */
 
    public final void setAPI(ConfigurationAPI api){
        // Final, so subclasses cannot intercept the assignment.
        this.api=api;
    }
    
    /**
     * A REFERENCE TO THE CONFIGURATON API SHOULD BE CHECKED BEFORE PROCEEDING
     * IT MAY OR MAY NOT EXIST FOR THE METHODS BELOW.  IF NO API CONTEXT IS PASSED
     * THEN THE user KNOWLEDGE PANEL IS BEING OPENED AND THIS CONFIGURATION
     * WILL BE ALLOWED TO EDIT THE SERVICE THAT NEEDS TO BE DOWNLOADED.
     * OTHERWISE NO FILES SHOULD BE WRITTEN; AS THEY HAVE ALREADY BEEN INSTALLED
     * BEFORE THIS CONFIGURATIO WINDOW WAS OPENED FOR "setAPI()".
     * @return
     */
    
    public final ConfigurationAPI getAPI(){
        // Returns null until setAPI has been called, which is the case the comment above
        // describes.
        return(api);
    }
    
    
    /**
     * THIS MUST RETURN THE FIXED SIZE OF THIS CONFIGURATION PANEL.  THIS WILL
     * BE THE SIZE THAT IS USED FOR THE MAIN CONFIGURATION PANEL WHEN UDATING A
     * SERVICE AND THE MAXIMUM SIZE ALLOWED FOR THE SERVICE CONFIGURATION PANEL
     * WHEN INITIALLY DOWNLOADING A SERVICE.
     * @return the fixed size (x=width, y=height) that this window must use (MUST NOT BE NULL)
     */
    
    public Point getFixedSize(){
        // x is the width and y is the height, so this default gives a panel with no size. Never
        // return null here.
        return(new Point(0,0));
    }
    
    /**
     * THIS MUST RETURN THE DEFAULT LOCATION OF THIS CONFIGURATION PANEL.
     * THE VALUES USED TO POSITION THE WINDOW ARE THE VALUES OF THE INSETS CLASS.
     * 
     * THE VALUES ARE SCALED IF NEEDED TO FIT WITHIN THE MAIN APPLICATION SIZE
     * @return the default configuration window location MUST NOT BE NULL
     */
    
    public Insets getDefaultLocation(){
        // Insets arguments are top, left, bottom and right, all zero here. Never return null here.
        return(new Insets(0,0,0,0));
    }
    
    /*
     * a component IS RETURNED FROM THIS CLASS TO ALLOW THE USER TO CREATE A CONFIGURATION WINDOW
     * FOR THE CLIENT OBJECT.  THESE ARE THE INSTALLATION OPTIONS SHOWN IN "DIRECTSERVICEINSTALL"
     * WINDOW
     */
    
    public boolean requiresComponent(){
        return(true);
    }
    
    /**
     * THIS ALLOWS FOR THIS SERVICE TO REQUEST THAT THIS SERVICE CAN ONLY HAVE ONLY INSTANCE 
     * ON THE NETWORK FOR A SIGNLE PEER.  MULTIPLE INSTANCES ARE NOT ALLOWED.  WHEN THIS IS THE CASE
     * SPECIAL CONFIGURATION WINDOWS MAY BE USED TO CONFIGURE INSTANCED SERVICES.  THESE MUST BE
     * INDICATED WITHIN THE CORRESPONDING PEER SERVICE
     */
    
    public boolean isExclusive(){
        // False, so several instances of this service may exist for one peer.
        return(false);
    }
    
    public boolean isMainService(){
        return(false);
    }
    
    public boolean isSupportingService(){
        return(false);
    }
    
    /**
     * THIS REQUESTS IF AN INSTANCE OR MANY INSTANCES OF THIS SERVICE IS REQUIRED.
     * WHEN AN INSTANCED SERVICE IS REQESTED, THE USER MUST THEN PROVIDE ADDITIONAL
     * INFORMATION WITHIN THE SERVER DIRECTORY SERVICE CONTENT SHARE (FroM THE LOGIN SCREEN)
     * THE SETTING THE CONTENT SHARE AND ACCOMPANYING OPTIONS ARE SP3CIFIED BY THE CONTENT SHARE SERVICE
     */
    
    public boolean isInstancedService(){
        // False, so the user is not asked for content share information.
        return(false);
    }
    
    /**
     * THIS SPECIFIES THE CATEGORY OF INSTANCED SERVICES THIS SERVICE SHARES.  ALL SERVICES
     * WITH THE SAME CATEGORY MUST BE UNIQUE.
     * @return
     */
    
    public String getInstancedCategory(){
        // Null means no instanced category is shared.
        return(null);
    }
    
    /**
     * THIS INDICATES IF THIS SERVICE IS AN INSTANCED GAME SELECTION PANEL
     * @return
     */
    
    public boolean isInstancedContentService(){
        return(false);
    }
    
    /**
     * THIS IS CALLED TO INITIALIZE THE CONTENT SHARE FOR THIS SERVICE, TO ALLOW THE
     * CONTENT SHARE SERVICE ACCESS TO THE INSTANCED SHARING CONTENT THIS IS REFERENCING
     */
    
    public void initializeContentShare(InstancePanel presenter){
    }
    
    /**
     * THIS IS CALLED TO CLOSE THE CONTENT SHARE FOR THIS SERVICE
     */
    
    public void closeContentShare(boolean completeShutdown){
    }
    
    /**
     * THIS IS USED BY THE CONTENT SERVICE TO RETURN A TOOLTIP DESCRIBING THE 
     * CONTENT THAT IS BEING SHARED
     * @return content tooltip or null if nothing is currently being shared
     */
    
    public String getContentTooltip(){
        return(null);
    }
    
    /**
     * Null rather than an empty array means no options, so callers must check for null.
     */
    public OptionDeclaration[] getContentShareOptions(String[] translatable){
        return(null);
    }
    
    /**
     * The configuration is ignored, so getContentShareData keeps returning the two empty strings.
     */
    public void setContentShareData(String[] configuration){
        
    }
    
    public String[] getContentShareData(){
        // Returns the same shared array on every call, from every instance.
        return(contentShareData);
    }
    
    
    /**
     * A SHORT DESCRIPTION MUST BE PROVIDED FOR THIS SERVICE
     * @return
     */
    
    public String getShortDescription(){
        // This placeholder text is shown unless a subclass overrides it; the comment above
        // requires a real description.
        return("Short description");
    }
    
    /**
     * A LONG DESCRIPTION MUST BE PROVIDED FOR THIS SERVICE
     * @return
     */
    
    public String getLongDescription(){
        return("Long description");
    }
    
    /**
     * THIS WILL BE CALLED WHEN A CONFIGURATION WINDOW IS CLOSING FOR THIS OBJECT
     */
    
    public void closeConfiguration(){
    	
    }

    
}
