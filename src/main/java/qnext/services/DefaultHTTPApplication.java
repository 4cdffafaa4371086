package qnext.services;

import java.awt.event.ActionEvent;
import java.net.Socket;

import javax.swing.JComponent;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPAuthenticate;
import qnext.client.implement.HTTPService;
import qnext.services.api.HTTPAPI;

/**
 * <p>Description: DefaultApplicationObject (used to access client network data) DEFAULT IMPLEMENTATION</p>
 */

public class DefaultHTTPApplication implements HTTPApplication, HTTPService, HTTPAuthenticate {

	/**
	 * THIS IS THE STARTING INTERFACE FOR PROVIDING ACCESS TO THE CLIENTS INFORMATION
	 * FOR INFORMATION OBJECT IMPLEMENTATION CONSTRUCTORS.
	 */
    
	protected HTTPAPI api = null;

	/**
	 * Final, so the displayed name can only be changed through getName.
	 */
	public final String toString() {
		return (getName());
	}

    /**
     * THIS METHOD RETURNS THE GLOBAL NAME OF THIS SERVICE
     */

    public String getName() {
        return "Default HTPP Application";
    }

    /**
     * REFERENCE PSEUDO UNIQUE TEXT KEY FOR THE TYPE OF THIS SERVICE IMPLEMENTATION.
     */

    public String getIdentification() {
        return ("DEFAULTHTTPAPPL");
    }
    
    /**
     * REFERENCE THE VERSION OF THE SERVICE IMPLEMENTATION WHEN CREATING DATA
     * AN ALL THREADS FOR THE SERVICE IMPLEMENTATION
     */

    public String getVersion() {
        return "1.00.00";
    }
    
    /**
     * ADD THIS HTTP SERVICE OBJECT TO YOURS
     */
    
	public final void setAPI(HTTPAPI api) {
		// Final; api stays null until this is called.
		this.api=api;
	}

	/**
	 * The GET, resource and POST handlers all return false and leave conn untouched.
	 */
	public boolean processGet(HTTPConnect conn) {
		return false;
	}

	public boolean processResourceRequest(HTTPConnect conn) {
		return false;
	}

	/**
	 * CALLED WHEN THE PARAMETERS ARE BEING PROCESSED
	 */
	
	public boolean processPost(HTTPConnect conn) {
		return false;
	}
    
    public boolean sendingResource(HTTPConnect conn,String resource){
        // Returns true for every resource, whatever its name.
        return(true);
    }

	/**
	 * CALLED IF A GET QUERY IS TAKING TOO LONG OR IS COMING FROM AN UNAUTHORIZED ORIGIN
	 */
	
	public boolean processValidationFailure(HTTPConnect conn) {
		return false;
	}
	
	/**
	 * CALLED IF A CONNECTION IS AVAILABLE TO BE COPIED INTO FROM A PROXY
	 */
	
	public void processChildConnection(HTTPConnect connection,int id,Socket sock){		
	}

	/**
	 * THIS TELLS WHETHER THIS HTTP SERVICE TAKES IN A SPECIFED PORT
	 */
	
	public boolean isActive() {
		return false;
	}

	/**
	 * PUBLIC HTTP CONNECTION SHOULD BE SP3CIFIED HERE
	 */
	
	public boolean isPublic() {
		return false;
	}

	/**
	 * THIS METHOD IS CALLED WHENEVER AN AUTHORIZATION LEVEL REQUEST IS MADE ON A
	 * RESOURCE BEING DISPLAYED VIA GET REQUEST.
	 * 
	 * @param description
	 *            this is a descriptive reason for the request for authentication
	 *            (user id name, web resource, etc)
	 * @param resource
	 *            specific resource to be authenticated (depending on service
	 *            implementation)
	 * @return this returns an integer indicating if the user is allowed to
	 *         access data 0 - user not authorized to view 1 - user authorized
	 *         to view or 2 - the default user is authorized to view your
	 *         resources
	 */

	public int serverAuthenticationRequest(String description, String resource) {
		// Always 0, which on the scale above means no user is authorized to view any resource
		// until this is overridden.
		return 0;
	}
	
	public void createMenu(JComponent menu){
	
	}
	
	   
    public void actionPerformed(ActionEvent e) {
    }
	
    public void initialize(String data){
    }

    public String getConfigurationData(){
        // Null means there is no configuration data to save.
        return(null);
    }
    
	public void close() {
	}
    
    public int getSupportLevel(){
        // Support level 1 here, while DefaultServer.getSupportLevel returns 0.
        return(1);
    }

    public void showProperties(){
    }

}
