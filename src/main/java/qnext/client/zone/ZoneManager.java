/*
 * Keeps the open live panels in one synchronized list and the zones closed with work still pending
 * in another. openPanel and openZone add a panel and start a ZoneInitializer thread for its setup,
 * so they return before setup ends; openZone also reconnects or selects a zone already open and
 * refuses one whose earlier instance is still closing. closePanel removes and disposes a panel,
 * may move it to the closing list and, unless told to keep the owner, may post removal of the
 * owner's locked zone contact. stateChanged keeps the selected flag on the panel at the live
 * content's selected index.
 */
package qnext.client.zone;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.client.implement.LiveZonePanel;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Zone;
import qnext.services.support.ExtensionMenuLoader;

/** Tracks the live zone panels open in a context and the zones that are
 * still closing, and opens, focuses and closes them.
 */
public class ZoneManager implements ChangeListener {

    private QnextServerCore context = null;
    /**
     * stateChanged maps the selected index of the live content straight into this list, so its
     * order is read as the order of the live content's components.
     */
    private final List<LiveZonePanel> openPanels = 
            Collections.synchronizedList(new ArrayList<LiveZonePanel>());
    /**
     * Zones closed while getPendingCount was above zero; openZone refuses a new instance of any
     * zone listed here until removeFromCloseMonitor takes it out.
     */
    private final List<ZoneClientExtension> closingPanels =
            Collections.synchronizedList(new ArrayList<ZoneClientExtension>());
    /**
     * The panel last marked selected by stateChanged, or null.
     */
    private LiveZonePanel focusedPanel = null;
    
    public ZoneManager(QnextServerCore context){
        super();
        this.context = context;
    }

    /**
     * Accessor method for returning context.
     */
    public QnextServerCore getContext(){
        return this.context;
    }
    
    public int getPanelCount(){
        return this.openPanels.size();
    }
    
    public void closeAll(){
        // Each closePanel call removes the head of the list, so the loop ends once it is empty;
        // passing true skips restoreZoneOwner.
        while (this.openPanels.size() > 0)
            this.closePanel(this.getPanel( 0 ), true);
    }
    
    /**
     * Access a specific panel; null if the index is out of range.
     */
    public LiveZonePanel getPanel(int listIndex){
        try{
            return this.openPanels.get(listIndex);
        }catch(Exception exc){
            return null;
        }
    }
    
    /**
     * Returns the open panels as an array, or null on failure.
     */
    public Object[] getPanels(){
        try{
            return this.openPanels.toArray();
        }catch(Exception exc){
            return null;
        }
    }

    /**
     * Finds the open panels with the given name.
     */
    public LiveZonePanel[] findPanelsByName(String panelName){
        ArrayList<LiveZonePanel> scanPanels = new ArrayList<LiveZonePanel>();
        // The list lock is held for the whole scan, so adds and removes from other threads cannot
        // shift indexes mid-loop; no match gives an empty array.
        synchronized(this.openPanels){
            for(int s1 = 0; s1 < this.openPanels.size(); s1++){
                LiveZonePanel panel = this.openPanels.get(s1);
                if (ExtensionMenuLoader.getPanelName(panel).equals( panelName ))
                    scanPanels.add( panel );
            }
        }
        LiveZonePanel[] returnPanels = new LiveZonePanel[scanPanels.size()];
        for(int s1 = 0; s1 < scanPanels.size(); s1++)
            returnPanels[s1] = scanPanels.get(s1);
       return returnPanels;
    }
    
    /**
     * Matches on nodeUid and zoneId and skips other panel types. Callers hold the list's lock.
     */
    private ZoneClientExtension findZoneIn(List list, int userId, int zoneId){
        // Returns the first match in list order, or null.
        for (int s1 = 0; s1 < list.size(); s1++){
            LiveZonePanel panel = (LiveZonePanel)list.get(s1);
            if (!(panel instanceof ZoneClientExtension))
                continue;
            ZoneClientExtension zone = (ZoneClientExtension)panel;
            if ((zone.nodeUid == userId) && (zone.zoneId == zoneId))
                return zone;
        }
        return null;
    }

    public ZoneClientExtension findOpenZone(int userId, int zoneId){
        synchronized(this.openPanels){
            return findZoneIn(this.openPanels, userId, zoneId);
        }
    }
    
    private ZoneClientExtension findClosingZone(int userId, int zoneId){
        synchronized(this.closingPanels){
            return findZoneIn(this.closingPanels, userId, zoneId);
        }
    }
    
    private void showContainer(){
        this.context.setZoneVisible( true );
    }
    
    /**
     * Adds a ready-to-use panel.
     */
    public synchronized void openPanel(
              LiveZonePanel panel
            , Hashtable args
            , boolean focus){
        DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO,
                  "Request to open live zone: " + "\t"
                + DebugStrings.describeZonePanel(panel) + " \t"
                + "Focus: " + focus);
        // The container is shown even when panel is null and nothing is added.
        if (focus)
            this.showContainer();

        if (panel == null)
            return;

        // Added before the initializer starts, so lookups already see the panel while its setup is
        // still running.
        this.openPanels.add( panel );
        ZoneInitializer initer = new ZoneInitializer(panel, true, args );
        initer.start();
    }
    
    /** Opens a zone, or reconnects or selects it if it is already open.
     * Refused while another instance of the zone is still closing.
     */
    public synchronized void openZone(
          int userId
        , int zoneId
        , String zoneName
        , Hashtable args
        , boolean focus)
    {
        Skin.validateThread();
        DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO,
                  "Request to open zone: " + "\t"
                + "Owner: " + DebugStrings.describeUid(userId) + " \t"
                + "Zone: " + zoneName + "ID(" + zoneId + ")");
        if (focus)
            this.showContainer();
        
        // Cases: if both lookups miss, a new zone is made. If only a closing instance exists, for
        // example user 7 zone 3 closed with work pending, the request is refused until
        // removeFromCloseMonitor. An open instance wins even when a closing one also exists.
        ZoneClientExtension prior = findOpenZone(userId, zoneId);
        ZoneClientExtension closing = findClosingZone(userId, zoneId);
        if ((prior == null) && (closing != null)){
            DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO,
                      "Request to open zone denied: " + "\t"
                    + "Owner: " + DebugStrings.describeUid(userId) + " \t"
                    + "Zone: " + zoneName + "ID(" + zoneId + ")" + " \t"
                    + "Reason: Another instance of this zone is currently closing");
            return;
        }
        if (prior != null){
            // A disconnected zone is initialized again with reset false; otherwise it is only
            // selected and given args, and only if its component is still in the live content.
            if (prior.hasDisconnectReason()){
                ZoneInitializer initer = new ZoneInitializer(prior, false, args );
                initer.start();
            }
            else
                if (this.getContext().getLiveContent()
                    .indexOfComponent( ExtensionMenuLoader.getComponent(prior) ) >= 0)
                {
                    this.getContext().getLiveContent()
                        .setSelectedComponent( ExtensionMenuLoader.getComponent(prior) );
                    ExtensionMenuLoader.applyProperties(prior, args, false);
                }
            return;
        }
        ZoneClientExtension zone = new ZoneClientExtension(this, userId, zoneId, zoneName);
        this.openPanels.add(zone);
        ZoneInitializer initer = new ZoneInitializer(zone, true, args);
        initer.start();
    }
    
    public synchronized void openZoneLater(int userId, int zoneId, String zoneName, Hashtable args){
        // Each call starts a separate opener thread; nothing checks for one already waiting on the
        // same zone.
        new DelayedZoneOpener( this.getContext(), userId, zoneId
                , zoneName, args ).start();
    }
    
    private void restoreZoneOwner(LiveZonePanel panel){
        if (!(panel instanceof ZoneClientExtension))
            return;
        ZoneClientExtension zone = (ZoneClientExtension)panel;
        // Only runs when the zone's owner uid equals the active uid and the zone found by display name is
        // locked. The selection is posted to the UI thread.
        if (zone.getNodeUid() != this.getContext().getActiveUid())
            return;
        // ownerZone is final so the posted Runnable can capture it.
        final Zone ownerZone = this.getContext().
                getAccountManager().getCurrentEntry().getZones().findByName(zone.getZoneInfo().getName());
        if (ownerZone == null)
            return;
        if (!ownerZone.isLocked())
            return;
        Toolbox.invokeLater(
            new Runnable(){
                public void run(){
                    getContext().getContactOperations()
                            .removeContactLater( ownerZone, false, true, true, true );
                }
            }
        );
    }
    
    /**
     * Removes a zone from the list of zones that are still closing.
     */
    public void removeFromCloseMonitor(ZoneClientExtension zone){
        DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO, "Removing zone from close monitor: "
                + "\t" + DebugStrings.describeZonePanel( zone ) );
        // After this the zone no longer blocks openZone for the same owner and zone id.
        this.closingPanels.remove( zone );
    }
    
    /** Closes a panel; returns whether it was in the list of open panels. */
    public boolean closePanel(LiveZonePanel panel, boolean keepOwner){
        boolean result = false;
        try{
            DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO, "Request to close zone: "
                        + "\t" + DebugStrings.describeZonePanel(panel) );
            // result records only whether the panel was in the open list; disposal and owner
            // handling still run when it was not.
            result = this.openPanels.remove( panel );
            if (panel instanceof ZoneClientExtension){
                DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO
                        , "Adding zone to close monitor: "
                        + "\t" + DebugStrings.describeZonePanel(panel) );
                // A zone with no pending work skips the close monitor and can be reopened at once.
                if (((ZoneClientExtension)panel).getPendingCount() > 0)
                    this.closingPanels.add( (ZoneClientExtension)panel );
            }
            ExtensionMenuLoader.dispose( panel );
            if (!keepOwner)
                this.restoreZoneOwner( panel );
            return result;
        }catch(Exception exc){
            // Any exception in the steps above is logged, not thrown, and the removal result
            // gathered so far is returned.
            DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.WARNING, "Error while closing zone", exc);
            return result;
        }
    }

    /**
     * Updates the selection state of the panels when the selected tab changes.
     */
    public void stateChanged(ChangeEvent chEv){
        LiveZonePanel swap = null;
        // An index of -1, or one past the end of the list, leaves swap null, which deselects the
        // focused panel; for example, index 2 with three open panels selects the third panel and
        // deselects the old one.
        int index = this.getContext().getLiveContent().getSelectedIndex();
        if ((index < this.openPanels.size()) && (index >= 0))
            swap = this.openPanels.get( index );
        // Only a change of panel calls setSelected, so repeated events for the same index do
        // nothing.
        if (this.focusedPanel != swap){
            if (this.focusedPanel != null)
                ExtensionMenuLoader.setSelected( this.focusedPanel, false );
            if (swap != null)
                ExtensionMenuLoader.setSelected( swap, true );
            this.focusedPanel = swap;
        }
}

    /**
     * Worker thread that initializes a zone panel off the calling thread.
     */
    private class ZoneInitializer extends Thread {
        private LiveZonePanel panel;
        /**
         * True for a newly added panel, false when openZone reconnects an open zone that has a
         * disconnect reason.
         */
        private boolean reset = true;
        private Hashtable properties;
        
        public ZoneInitializer(LiveZonePanel panel, boolean reset, Hashtable props){
            DebugLoggers.getLogger( LogCategory.ZONE ).log(Level.INFO
                    , "Zone initializer created: " + "\t" + DebugStrings.
                        describeZonePanel( panel ) + " \t"
                        + "Reset: " + !reset );
            this.setName("Zone initializer worker thread");
            this.panel = panel;
            this.reset = reset;
            this.properties = props;
        }
        
        @Override
        public void run(){
            // Hands the panel, reset flag and properties to ExtensionMenuLoader.initialize; that
            // work runs on this thread, not on the thread that called openPanel or openZone.
            ExtensionMenuLoader.initialize( this.panel, this.reset, this.properties );
        }
    }
    
}
