package qnext.services;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
* <p>Description: CLIENT Object DEFAULT IMPLEMENTATION</p>
*/

public class DefaultClient  implements PeerClient{

    /**
     * Null until setAPI is called, and the interface comment places that call after
     * initializeClient, so api cannot be used inside initializeClient.
     */
    protected ClientAPI api=null;
    
    protected JPanel component=null;
    
    protected PeerServiceDescriptor descriptor=null;
    
    /**
     * Created once per instance with this object as its user object, so the tree label comes from
     * toString, which returns getName.
     */
    private DefaultMutableTreeNode node=new DefaultMutableTreeNode(this);
    
    /**
     * Final, so every caller gets the one node built with this instance and subclasses cannot
     * replace it.
     */
    public final DefaultMutableTreeNode getNode(){
        return(node);
    }
    
    protected BroadcastNode broadcastNode=null;

    /**
     * THE DISPLAYED TEXT IS THE NAME OF THIS CLIENT
     */

    public String toString(){
        // Delegates to getName, so overriding getName is enough to change the displayed text.
        return(getName());
    }

    
    /**
     * THIS METHOD RETURN THE USER NAME OF THE SERVER.
     * This MUST return the "Default Name" of the main service.
     */

    public String getName() {
        return "Default Client";
    }

    /**
     * REFERENCE PSEUDO UNIQUE TEXT KEY FOR THE TYPE OF THIS SERVICE IMPLEMENTATION.
     * This MUST return the "Identification" of the main service.
     */

    public String getIdentification(){
        // Must stay equal to DefaultServer.getClientIdentification, which also returns
        // "DEFAULTCLIENT"; change both together.
        return("DEFAULTCLIENT");
    }

    /**
     * REFERENCE THE VERSION OF THE SERVICE IMPLEMENTATION WHEN CREATING DATA
     * AN ALL THREADS FOR THE SERVICE IMPLEMENTATION
     * This MUST return the "Version" of the main service.
     */

    public String getVersion() {
        // Must stay equal to DefaultServer.getClientVersion, which also returns "1.00.00".
        return "1.00.00";
    }
 
    /**
     * REQUESTS THE SERVICE IF A CONNECTIONS IS NEEDED FOR THE CLIENT.
    */
    
    public boolean requiresConnection() {
        return(true);
    }
    
    /**
     * REQUESTS THE SERVICE IF A SPECIFIC COMPONENT IS NEEDED FOR THE CLIENT.
     * THIS WILL DETERMINE IF A TAB IS CREATED FOR THE PROVIDED VIEWABLE COMPONENT
     * FOR THIS CLIENT.  IF FALSE IS RETURNED HERE, THE PROCESS(...) METHOD BELOW
     * WILL BE CALLED WHEN DRAWING DATA FOR THIS CLIENT.  OTHERWISE, VIEWABLE
     * COMPONENT SPACE WILL BE ALLOCATED FOR THIS CLIENT AND THE BELOW METHOD
     * WILL NEVER BE CALLED.
     */
    
    public boolean requiresComponent(){
        // Returning true means the panel handed to initializeClient is the space given to this
        // client, and process(...) is not used.
        return(true);
    }
    
    /**
     * REQUEST A MINIMUM SIZE ALLOCATION IF A PAGE COMPONENT IS RETURNED FOR THIS OBJECT
     * @return
     */
    
    public Dimension getMinimumSize(){
        // A 0 by 0 size sets no minimum on the allocated component.
        return(new Dimension(0,0));
    }
    
    /**
     * INITIALIZE THIS OBJECT.
     * THE BROADCASTNODE IS PASSED TO THIS CLASS.  THIS WILL ALLOW DATA TO BE
     * ADDED TO THE QUEUE OF THE SERVER FOR BROADCAST.
     * 
     * IF FALSE (OR AN ERROR) IS RETURNED FROM THIS METHOD, THEN THIS OBJECT WILL
     * NOT BE USED AND CLOSE(...) IS CALLED BUT REMOVE() IS NEVER CALLED.
     */
 
    public boolean initializeClient(BroadcastNode broadcastNode,JPanel component,PeerServiceDescriptor descriptor){
        // Only stores the three references as given, null included. Because true is always
        // returned, the default client is never rejected and closeClient will be called later.
        this.broadcastNode=broadcastNode;
        this.descriptor=descriptor;
        this.component=component;
        return(true);
    }
 
    /**
    * THIS WILL BE CALLED TO ALLOW THIS OBJECT TO CLOSE
    * 
    * THIS METHOD WILL ONLY BE CALLED IF THIS OBJECT HAS PREVIOUSLY BEEN 
    * INITIALIZED VIA A "INITIALIZE(...)" CALL WITHOUT AN ERROR OCCURING.
    */
 
    public void closeClient(){ }
 
    /**
     * SET THE M2SL AT STARTUP FOR THIS OBJECT.
     * THIS METHOD IS CALLED AFTER INITAILIZE BUT BEFORE ANY OF THE FOLLOWING
     * METHODS ARE CALLED.
     * THIS SHOULD BE USED TO ALLOW THIS OBJECT TO INTERACT WITH THE M2SL.
     */
    
    public final void setAPI(ClientAPI api){
        // Final, so subclasses cannot intercept the assignment; read api only after this call.
        this.api=api;
    }
    
    /**
     * PARSE NEW DATA FROM THE SERVER
     * RETURNING TRUE WILL CONSUME THIS DATA (ONLY ONE SERVICE IMPLEMENTATION
     * MAY CONSUME THIS DATA).  FALSE ALLOWS ANOTHER SERVICE IMPLMENTATION
     * TO PARSE THIS DATA.
     * 
     * IF ALL SERVICE IMPLEMENTATIONS RETURN FALSE THEN THE SERVER THREAD
     * WILL BE TERMINATED.
     * 
     * THIS METHOD IS CALLED WITHIN THE THREAD "PROCESS()" BROADCASTQUEUE
     * SO IT SHOULD NOT DELAY RETURNING OR UNEXPECTED RESULTS WILL OCCUR.
     */
    
    public boolean parseData(BroadcastNode broadcastNode,Object data){
        // Always true, so this default consumes every item it is offered and no later
        // implementation sees that item.
        return(true);
    }
    
    /**
     * A NEW BROADCASTNODE HAS BEEN OBTAINED FOR THIS SERVICE OBJECT.  THE
     * ORIGINAL SERVER DESCRIPTOR MAY EITHER BE THE PROVIDED DESCRIPTOR
     * OR ITS GLOBAL DESCRIPTOR
     * @param broadcastNode
     * @param reason
     */

    public void threadInitialized(BroadcastNode broadcastNode,Object reason){
    }

    /**
     * CALLED WHEN THE BROADCAST QUEUE IS CLOSING.  THIS WILL ONLY BE
     * CALLED AFTER THREAD INITIALIZED IS CALLED FOR THIS BROADCAST QUEUE.
     * 
     * WHEN PROCESSING A CONVERSATION QUEUE, THIS WILL GENERALLY OCCUR
     * AFTER AN APPLICATION SHUTDOWN.  WHEN IT OCCURS, PROCESSING WILL END
     * IMMEDIATELY AFTER THIS CALL COMPLETES.
     * @param reason contains the reason the queue is closing.
     */
    
    public void threadClosing(Object reason){
    }
    
    /**
     * CALLED WHEN THIS QUEUE HAS FAILED OR IS CLOSED.  THIS WILL ONLY BE
     * CALLED AFTER THREAD INITIALIZED IS CALLED FOR THIS BROADCAST QUEUE.
     * IF THE "threadClosing(Object)" METHOD IS CALLED THEN IT WILL BE
     * CALLED BEFORE THIS METHOD.
     * 
     * THIS WILL GENERALLY BE CALLED AFTER THE PROCESSING END FOR THIS 
     * QUEUE HOWEVER, IT IS POSSIBLE THAT THIS METHOD COULD BE CALLED WHILE 
     * PROCESSING IS CONTINUING, SO A SYNCHRONIZATION LOCK MAY BE NEEDED 
     * IF DATA MUST BE CLEANED UP.
     *  
     * @param reason contains the reason the queue was closed.
     */
    
    public void threadFailed(Object reason){
    }
    
    /**
     * THIS ONLY EXISTS TO ASSIST THE ABSTRACT FOLDER IN MANAGING MEMBERS OF IT.  IF YOU WANT TO CHANGE
     * THE ICON OF THE USER YOU SHOULD OVERRIDE THIS METHOD.  YOU CAN ALSO USE THE ZONECHANGED METHOD
     * UNLESS YOU COMPLETELY INTERGRATE THIS METHOD.  THAT IS YOU DO NOT CALL ZonePanel.zoneChanged OR
     * UPDATE THE INFORMATION IN YOUR ZONEPANEL
     * @param active
     */
    
    public void zoneActivate(boolean active){
    }
    
    /**
     * NOTIFICATION THAT A PEER CLIENT IS BEING ADDED TO THE SPECIFIED PARENT
     * PEER CLIENT.
     * @param child
     */
    
    public void attachingPeerClient(PeerClient child){
    }
    
    /**
     * NOTIFICATION THAT A PEER CLIENT IS BEING REMOVED FROM THE SPECIFIED PARENT
     * PEER CLIENT.
     * @param child
     */
    
    public void detachingPeerClient(PeerClient child){
    }

    /**
     * THIS SHOULD RETURN FALSE IF THIS OBJECT DOES NOT NEED TO CREATE A
     * STREAM WHEN PROCESSING DATA. OTHERWISE TRUE SHOULD BE RETURNED
     * @return
     */
    
    public boolean isStreamable(){
        // True means a stream is created when processing data.
        return(true);
    }

    /**
     * SETUP ANY SEARCH CRITERIA FOR THIS DATA.  THIS METHOD IS CALLED WHEN
     * SEARCHES ARE STARTING.  THIS IS ONLY CALLED IF PROCESSUSERSEARCH IF
     * NOT A PART OF THE SERVICES DESCRIPTOR.
     */
    
    public void initializeSearchCriteria(){
    }
    
    /**
     * THIS RETURNS IF THE PEER CLIENT WANTS TO SUPPORT IMPLICIT INVITES.
     * THIS IS A REQUEST FROM THE CLIENT IF A USER SHOULD BE AUTOMATICALLY
     * ATTACHED TO THIS OBJECT.
     * @return
     */
    
    public boolean supportsImpliedInvites(){
        // False, so no user is attached automatically.
        return(false);
    }
    
}
