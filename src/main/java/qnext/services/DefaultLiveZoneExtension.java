package qnext.services;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.implement.LiveZonePanel;
import qnext.client.zone.PanelPool;
import qnext.services.api.LiveExtensionAPI;

public class DefaultLiveZoneExtension implements LiveZonePanel {
    
    /*THIS IS THE API FROM THE OPERATOR*/
    protected LiveExtensionAPI api = null;
    protected JPanel panel = null;

    /**
     * The panel is taken from the shared pool at construction, so every instance holds one even if
     * it is never initialized. getZonePanel returns that same panel.
     */
    public DefaultLiveZoneExtension() {

        //this is a PANEL THAT IS PROVIDED TO USERS TO DRAW ON
        panel = PanelPool.getInstance().takePanel();
    }

    public void initialize(boolean allowVoiceChat, Hashtable contentOptions) {
        // api must be set through setAPI first. Any Throwable, including the one from a null api,
        // is printed and swallowed, so the caller never sees a failed initialize.
        try {
            //ADD YOUR INITIALIZATION CODE HERE
            api.add(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean closing = false;

    public void close() {
        // Clearing the flag in finally lets a later close call api.close again, even after a
        // failed one.
        if (!closing) {
            try {
                closing = true;
                //the flag keeps a re-entrant close from running twice
                api.close(this);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                closing = false;
            }
        }
    }

    public boolean getVoiceChat() {
        return false;
    }

    public boolean getSearchEnabled() {
        return false;
    }

    public final String toString() {
        return (getName());
    }

    /**
     * THIS METHOD RETURNS THE GLOBAL NAME OF THIS SERVICE
     */

    public String getName() {
        return "Default Live Extension";
    }

    /**
     * THIS IS THE LOCAL TITLE OF THE LIVEZONE EXTENSION
     */

    public String getTitle() {
        return ("Live Extension");
    }

    /**
     * REFERENCE PSEUDO UNIQUE TEXT KEY FOR THE TYPE OF THIS SERVICE IMPLEMENTATION.
     */

    public String getIdentification() {
        return "DEFAULTLIVEEXTENSION";
    }

    /**
     * REFERENCE THE VERSION OF THE SERVICE IMPLEMENTATION WHEN CREATING DATA
     * AN ALL THREADS FOR THE SERVICE IMPLEMENTATION
     */

    public String getVersion() {
        return "1.00.00";
    }

    public final void setAPI(LiveExtensionAPI api) {
        this.api = api;
    }

    public String getURL() {
        // An empty string rather than null means no URL.
        return "";
    }

    public void setNewSearchCriteria(Hashtable newCriteria) {

    }

    public void sendActivateMessage(boolean active) {

    }

    /**
     * THIS IS THE ACTUAL PANEL THAT THE STARTUP MANAGER ADDED; FOR THIS INTERFACE OBJECT
     * AFTER THE STARTUP PROCESS WAS COMPLETED.  THIS FORM ALIVE WITHIN THE ZONE AND
     * DISPLAYED BY IT.  THE VISIBILITY IS CONTROLLED BY THE ZONEOBJECT.
     *
     * EACH OBJECT IS DRAWN BASED UPON ZONE ITEMS ADDED INITIALLY AND EACH LAYOUT CHANGE
     * ITEMS MAY NEVER BE ADDED UNDER ANY CIRCUMSTANCES (ONLY BE REPOSITIONED ON DISPLAY)
     *
     * THIS ALLOWS THE ZONE TO DRAW THIS COMPONENT THE WAY IT WANTS TO WHILE ALLOWING THE
     * DEVELOPER TO STILL RESPOND TO THE ZONE ACTIONS
     */

    public JComponent getZonePanel() {
        return this.panel;
    }
    
    public void createMenu(JComponent menu){
    	
    }

    public void serverInitialized() {
        //this is called when a role has been resolved
    }

}
