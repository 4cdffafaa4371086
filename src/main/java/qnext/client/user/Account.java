package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import qnext.client.PeerConstants;
import qnext.client.contacts.EmailAccountList;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.explorer.shares.ExternalMap;
import qnext.client.explorer.shares.ExternalMapManager;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.CloseSettings;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.portmapping.ProxySettings;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

// A user account
public final class Account
{
    // Constants
    private static final String DEFAULT_GROUP_MARKER = "%default%";      // Marks a default state message
    /**
     * Length of the history array. A new message beyond this count pushes the oldest entry off the
     * end.
     */
    public static final int HISTORY_SIZE = 6;                           // Max number of history messages

    // User status flags
    public static final int STATUS_ONLINE = 0;
    /**
     * clampStatus accepts 0..5, a wider range than these three constants; 9 becomes 5 and -1
     * becomes 0.
     */
    public static final int STATUS_AWAY = 1;
    public static final int STATUS_BUSY = 2;

    // Prefix marking an instance password
    private static final String INSTANCE_PREFIX = "instance:";

    // Data elements
    private String name = "";                       // Account name
    private int uid = 0;                            // Account contact ID
    private int sessionId = 0;                      // Session ID
    private int privateId = 0;                      // Private ID
    private NodeTreeManager peers = new NodeTreeManager(this);   // Directory tree
    private ZoneManager zones = new ZoneManager();  // Zones for this account
    private PeerThreadList host = null;             // Parent host
    private boolean validated = false;              // Validated status
    private PeerBanList banned = new PeerBanList();   // Banned list
    private String password = null;                 // Password (plain text)
    /**
     * Slot 0 holds the main frame bounds and slot 1 the zone window bounds, as writeAccount saves
     * them. Both start as (-1, -1, 0, 0).
     */
    private Rectangle bounds[] = new Rectangle[2];
    private Hashtable<String, String> applicationData = new Hashtable<String, String>();    // Application data
    private boolean alwaysOnTop = false;            // Always on top
    private boolean active = false;                 // Is this account set active
    private boolean passwordSaved = false;          // Always remember the password
    private boolean passwordEncrypted = false;      // Did we login with an encrypted password
    /**
     * Set by setEncryptedPassword when the stored value carries INSTANCE_PREFIX.
     */
    private boolean instanceLogin = false;          // Did we login with an instance password
    public CloseSettings settings = new CloseSettings();

    // Status data
    private int status = STATUS_ONLINE;             // Current status
    private String statusMessage = "";              // Current status message
    private boolean linked = false;                 // Link status lights
    private boolean sorted = true;                  // Sort peers
    private boolean highlighted = true;             // Highlight peer panel
    private boolean eimEnabled = true;              // Enable instant messages
    private boolean notifyEnabled = true;           // Enable notifications
    private int idleTime = 10;                      // Idle time
    private Hashtable<String, String> extensionData = new Hashtable<String, String>();  // Extension data
    /**
     * Created on the first broadcast by broadcastToPeers.
     */
    private PeerDescriptionSpooler descriptionSpooler = null;
    private PeerBroadcaster listener = new PeerBroadcaster(this);  // Status update listener
    private ExternalMapManager externalMaps = new ExternalMapManager();  // External files
    private ThemeSettings themeSettings = new ThemeSettings();    // Theme settings (static)
    private EmoticonList emoticons = new EmoticonList();  // Emoticons
    /**
     * Makes broadcasts started by broadcastToPeers run one at a time.
     */
    private LockObject lock = new LockObject();
    
    // Status message history
    private String[] history = new String[HISTORY_SIZE];
    
    // Alternate view data
    private PeerPathList groups = new PeerPathList(this);  // Peer groups
    private PeerNameList containers = new PeerNameList();  // Peer containers
    
    // Workspace data
    private String subskin = "deep space";
    private boolean quickAccessPanel = false;
    private boolean eupEnabled = false;
    private EmailAccountList emailAccounts = new EmailAccountList(this);

    // Constructor
    public Account(PeerThreadList host)
    {
        // Store parent
        this.host = host;

        // Intialize bounds
        initBounds();
    }
    
    // Property: email accounts
    public EmailAccountList getEmailAccounts()
    { 
        return emailAccounts; 
    }
    
    // Property: subskin name
    public String getSubskin()
    {
        return subskin;
    }
    public void setSubskin( String subskin )
    {
        this.subskin = subskin;
    }
    
    // Property: server
    public QnextServerCore getServer()
    {
        // Defer call to parent
        if( host != null )
            return host.getServer();
        // Null when there is no host. Most methods here call getServer() without checking, so they
        // need a host with a server.
        return null;
    }

    // Property: quick access panel
    public boolean isQuickAccessPanel()
    {
        return quickAccessPanel;
    }
    public void setQuickAccessPanel( boolean set )
    {
        this.quickAccessPanel = set;
    }

    // Property: eup mode
    public boolean isEupEnabled()
    {
        return eupEnabled;
    }
    public void setEupEnabled( boolean set )
    {
        this.eupEnabled = set;
    }
    
    // Property: emoticons
    public EmoticonList getEmoticons()
    {
        return emoticons;
    }

    // Property: theme settings
    public ThemeSettings getThemeSettings()
    {
        return themeSettings;
    }
    
    // Property: status update listener
    public PeerBroadcaster getListener()
    {
        return listener;
    }
    
    // Property: external file map
    public ExternalMapManager getExternalMaps()
    {
        return externalMaps;
    }
    
    // Property: peer groups
    public PeerPathList getGroups()
    {
        return groups;
    }
    
    // Property: peer containers
    public PeerNameList getContainers()
    {
        return containers;
    }
    
    // Startup: register listeners and load skin
    protected void start()
    {
        // Register status listener and peer event listener
        Zone.registerBroadcaster(listener);
        // getServer() must be non-null here. Static theme settings are saved before the subskin is loaded.
        getServer().peerEventHandler.addListener(groups);
        getServer().peerEventHandler.addListener(containers);
        
        // Initialize static theme settings
        Toolbox.invokeAndWait(new Runnable() {
            public void run()
            {
                // Save static theme settings
                themeSettings.saveStatic(getServer());
                
                // Load current skin
                getServer().skin.loadSubskin(subskin);
            }
        });
    }
    
    // Initialize bounds
    private void initBounds()
    {
        // Loop through all bounds
        for( int i = 0; i < bounds.length; i++ )
            bounds[i] = new Rectangle(-1, -1, 0, 0);
    }

    // Bounds setter
    public void setBounds( Rectangle bounds, int index )
    {
        // Check for access to bounds
        if( index >= 0 && index < this.bounds.length )
            this.bounds[index] = bounds;
    }

    // Bounds getter
    public Rectangle getBounds( int index )
    {
        // Check for access to bounds
        if( index >= 0 && index < this.bounds.length )
            return bounds[index];
        // Out-of-range indices return null here, and setBounds ignores them.
        return null;
    }

    // Property: account name
    public void setName( String newName )
    {
        name = newName;
    }

    public String getName()
    {
        return name;
    }

    // Property: password
    public void setPassword( String text )
    {
        password = text;
    }

    public String getPassword()
    {
        return password;
    }
    
    // Property: instance login
    public boolean isInstanceLogin()
    {
        return instanceLogin;
    }
    
    // Decrypt password
    public void setEncryptedPassword( String text )
    {
        // Any failure, including null text, bad hex or a failed decrypt, is swallowed and leaves
        // password unchanged. instanceLogin is set before decoding, so a prefixed value that fails
        // to decode still marks an instance login.
        try {
            // Determine if this is an instance login
            if( text.startsWith(INSTANCE_PREFIX) )
            {
                instanceLogin = true;
                text = text.substring(INSTANCE_PREFIX.length());
            }
            
            // Decode and process
            byte data[] = BitStream.decodeHexString(text);
            // Uses the same client key as encryptPassword; a saved password only round-trips while
            // that key stays the same.
            data = Toolbox.decryptData(data, ProxySettings.getInstance().getClientKey());
            // getBytes and new String use the platform default charset, so non-ASCII passwords
            // round-trip only when the charset matches at save and load.
            password = new String(data);
        }
        // Silently handle exception at all points
        catch( Exception e ) {}
    }

    // Encrypted password
    private String encryptPassword()
    {
        try {
            // writeAccount stores this only for the current account, prefixed with INSTANCE_PREFIX
            // when the password is encrypted but not saved. setEncryptedPassword strips that
            // prefix and reverses the encoding. getPassword() must be non-null here; failures
            // print a stack trace and return null.
            byte data[] = getPassword().getBytes();
            data = Toolbox.encryptData(data, ProxySettings.getInstance().getClientKey());
            return BitStream.encodeHexString(data);
        }
        catch( Exception e ) { e.printStackTrace(); }

        return null;
    }

    // Property: encryption status
    public void setPasswordEncrypted( boolean encrypted )
    {
        passwordEncrypted = encrypted;
    }

    public boolean isPasswordEncrypted()
    {
        return passwordEncrypted;
    }

    // Password saved property
    public void setPasswordSaved( boolean saved )
    {
        passwordSaved = saved;
    }

    public boolean isPasswordSaved()
    {
        return passwordSaved;
    }

    public boolean isEimEnabled()
    {
        return eimEnabled;
    }
    public void setEimEnabled( boolean b )
    {
        eimEnabled = b;
    }

    // Provide access to the banned list
    public PeerBanList getBanned()
    {
        return banned;
    }

    // Provide access to the peers tree
    public NodeTreeManager getPeers()
    {
        return peers;
    }

    // Provide access to the zones
    public ZoneManager getZones()
    {
        return zones;
    }

    // Refresh zones with the server
    public synchronized void refreshZones()
    {
        zones.refreshAll(getServer());
    }

    // Attach zones and emoticons to the server and install the resource manager
    public synchronized void attachServer()
    {
        zones.refreshAll(getServer());
        emoticons.addAllResources(getServer());
        QnextServerCore server = getServer();
        // The resource manager is built after zones and emoticons are attached, and it receives
        // this account's zone manager.
        server.serverLayer.setResourceManager(new ResourceManager(server, getZones()));
    }
    
    // Property: account ID
    public void setUid( int newUid )
    {
        uid = newUid;
    }
    
    public int getUid()
    {
        return uid;
    }

    // Property: validated status
    public void setValidated( boolean val )
    {
        validated = val;        // Update status
    }

    public boolean isValidated()
    {
        return validated;
    }

    // Property: session ID
    public void setSessionId( int newSessionId )
    {
        sessionId = newSessionId;
    }

    public int getSessionId()
    {
        return sessionId;
    }

    // Property: private ID
    public void setPrivateId( int newPrivateId )
    {
        privateId = newPrivateId;
    }

    public int getPrivateId()
    {
        return privateId;
    }

    // Property: always on top
    public boolean isAlwaysOnTop()
    {
        return alwaysOnTop;
    }
    public void setAlwaysOnTop( boolean set )
    {
        alwaysOnTop = set;
    }
    
    // Property: active
    public boolean isActive()
    {
        return active;
    }
    public void setActive( boolean set )
    {
        active = set;
    }

    // Add an application setting
    public void putApplicationData( String key, String data )
    {
        // Hashtable throws NullPointerException on a null key or value.
        applicationData.put(key, data);
    }
    
    // Get an application setting
    public String getApplicationData( String key )
    {
        return applicationData.get(key);
    }

    // Broadcast status message to all peers
    public void broadcastToPeers( boolean close )
    {
        // Create a new thread to broadcast status
        new BackgroundTask("Peer Broadcast Subscriber", true) {
            @Override
            public void performTask()
            {
                try {
                    // Check for blocker and get peer nodes
                    lock.waitForLock();
                    // The lock is held for the whole broadcast, so concurrent calls run one at a
                    // time; finally releases it even when a step throws. The spooler is created on
                    // first use with the server's utility threads. The description event is posted
                    // before the peer list is submitted.
                    ArrayList peerList = peers.getFilteredNodes(true, true, false, false, false, false, false);
                    
                    // Create a new spooler
                    if( descriptionSpooler == null )
                        descriptionSpooler = new PeerDescriptionSpooler(getServer().utilityThreads);

                    // Post description event
                    getServer().peerEventHandler.postEvent(new PeerDescriptionEvent(getUid(), 0));
                    
                    // Submit peer broadcast
                    descriptionSpooler.submit(peerList, close);
                }
                finally {
                    // Release blocker
                    lock.releaseLock();
                }
            }
        }.start();
    }
    
    // Get first non-empty string of the three
    public static String firstNonEmpty( String first, String second, String third )
    {
        // Return first or next non-empty string
        if( first.length() > 0 )
            return first;
        // third is returned even when it is empty, so ("", "", "") gives "". Null arguments throw
        // NullPointerException.
        if( second.length() > 0 )
            return second;
        return third;
    }
    
    // Join non-empty strings with spaces
    public static String joinNonEmpty( String first, String second, String third )
    {
        // Append each string if non-empty
        if( second.length() > 0 )
            first = first + " " + second;
        // first is kept even when it is empty, so ("", "B", "C") gives " B C" and ("A", "", "C")
        // gives "A C". Null arguments throw NullPointerException.
        if( third.length() > 0 )
            first = first + " " + third;
        return first;
    }

    // Find contacts for this account by UID and use values to update description
    public boolean searchAndUpdateDescription( boolean notify )
    {
        // Search for this account
        AccountSearchRequest request[] = new AccountSearchRequest[1];
        // The search is by this account's uid as text.
        request[0] = new AccountSearchRequest(Integer.toString(getUid()), 1, 1, 1);
        DataRecord result[] = null;
        
        // Get server response
        ServerResponse response = getServer().serverLayer.userSearch(request, false);
        // Only error code 1 counts as success. Any other code leaves result null, and the method
        // returns false.
        if( response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED )
            result = (DataRecord[])response.getServerData();

        // If search was successful, update account description on peer panel
        if( result != null && result.length == 1 )
        {
            // Assemble name and phone number
            String name = joinNonEmpty(result[0].getValue3(), result[0].getValue5(), result[0].getValue4());
            // The name joins values 3, 5 and 4 in that order. The phone falls back from value 14
            // to 15 to 16 and takes the first non-empty one; these values must not be null.
            String phone = result[0].getValue14();
            if( phone.length() == 0 )
                phone = result[0].getValue15();
            if( phone.length() == 0 )
                phone = result[0].getValue16();
            
            // Look up the peer
            PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(getUid()));
            // A missing description is created and stored under the uid, so the lookup holds one
            // after every successful search.
            if( desc == null )
                desc = new PeerDescription();
            
            // Store data retrieved from user account search
            desc.name = name;
            desc.email = result[0].getValue6();
            desc.phone = phone;

            // Store updated description
            PeerDescriptionLookup.put(Integer.toString(getUid()), desc);
            
            // Refresh the avatar
            getServer().refreshAccountAvatar();
            
            // Broadcast change to peers if requested
            if( notify )
                broadcastToPeers(false);
            // True only when exactly one record came back.
            return true;
        }
        return false;
    }

    // Find a zone on a specific peer
    public synchronized Zone findZone( int peerUID, int zoneUID )
    {
        // Get collection of collected zones on peer
        ArrayList zoneList = collectZones(peerUID);

        // Search through zones
        for( int i = 0; i < zoneList.size(); i++ )
        {
            // Check for matching zone
            Zone z = (Zone)zoneList.get(i);
            // Returns the first match among the peer's collected zones. Null when the peer has no
            // zone with that uid or has no node at all.
            if( z.getUid() == zoneUID )
                return z;
        }
        return null;
    }

    // Collect all zones on a specific peer
    public synchronized ArrayList<Zone> collectZones( int uid )
    {
        // Create array for return
        ArrayList list = new ArrayList<>();

        // Get peer node
        ArrayList peerList = peers.getNodesByUid(uid);
        
        // Loop through each node
        for( int i = 0; i < peerList.size(); i++ )
        {
            // Get node
            PeerNode node = (PeerNode)peerList.get(i);
        
            // Check for external node
            if( SubscriberNode.isExternalUID(uid) )
            {
                // The external check depends on uid, not on the node. For an external uid, every
                // node returned is treated as a subscriber node.
                SubscriberNode subscriberNode = (SubscriberNode)node;  // Get subscriber node
    
                // Get external map entry for subscriber
                int zoneIds[] = getExternalMaps().find(subscriberNode.getSubscriber().getClient().getIdentifier(), 
                                                        subscriberNode.getSubscriber().getIdentifier());
    
                // Add all zones in map
                for( int j = 0; j < zoneIds.length; j++ )
                {
                    // Zones for an external subscriber come from the external map rather than from
                    // the tree. Ids that match no zone are skipped.
                    Zone z = zones.findById(zoneIds[j]);
                    if( z != null && !list.contains(z) )
                        list.add(z);
                }
                // Clearing node skips the loop below, so external nodes never inherit zones from
                // parent groups.
                node = null;    // Skip tree traversal
            }
    
            // Walk up tree collecting zones on each node
            while( node != null )
            {
                // Copy zones for this node
                for( int j = 0; j < node.zones.getZoneCount(); j++ )
                {
                    Zone z = zones.findById(node.zones.getZoneAt(j));
                    if( z != null && !list.contains(z) )
                        list.add(z);
                }
                // Walking up to the root adds zones inherited from every enclosing group.
                // contains() keeps each zone once, in first-seen order from the node outward.
                node = node.getParent();
            }
        }
        
        // Return list
        return list;
    }
    
    // Delete a directory recursively
    public void deleteRecursively( String path )
    {
        // Get files in path and recursively delete subdirectories
        File dir = new File(path);
        // listFiles returns null when path is not a readable directory; the method then only tries
        // to delete path itself.
        File files[] = dir.listFiles();
        if( files != null ) {
            for( int i = 0; i < files.length; i++ ) {
                // Delete file
                if( files[i].isFile() ) {
                    // Silently catch exception
                    try {
                        files[i].delete();
                    }
                    catch( Exception e ) {}
                }
                // Recursive directory case
                else
                    deleteRecursively(files[i].getAbsolutePath());
            }
        }   

        // Delete directory (silently catch exception)
        try {
            // A directory is deleted only when it is empty, so any child that could not be removed
            // leaves it in place. No failure is reported.
            dir.delete();
        }
        catch( Exception e ) {}
    }

    // Status getter
    public int getStatus()
    {
        return status;
    }
    
    // Status clamper
    public static int clampStatus( int status )
    {
        // Clamp status to the range 0..5
        return Math.min(5, Math.max(0, status));
    }

    // Property: link status
    public boolean isLinked()
    {
        return linked;
    }

    public void setLinked( boolean set )
    {
        linked = set;
    }

    // Property: sort
    public boolean isSorted()
    {
        return sorted;
    }

    public void setSorted( boolean set )
    {
        sorted = set;
    }
    
    // Property: notifications
    public boolean isNotifyEnabled()
    {
        return notifyEnabled;
    }

    public void setNotifyEnabled( boolean set )
    {
        notifyEnabled = set;
    }

    // Property: peer list highlight
    public boolean isHighlighted()
    {
        return highlighted;
    }

    public void setHighlighted( boolean set )
    {
        highlighted = set;
    }
    
    // Property: idle time
    public int getIdleTime()
    {
        return idleTime;
    }
    public void setIdleTime( int n )
    {
        // Clamped to 0..999, so 1500 becomes 999 and -3 becomes 0.
        idleTime = Math.max(0, Math.min(999, n));
    }
    
    // Status setter
    public void setStatus( int status )
    {
        // Update status
        this.status = clampStatus(status);
    }
    
    // Propagate history
    private void addHistory( String text )
    {
        // Make sure text is not empty
        if( text == null || text.length() == 0 )
            return;
        
        // Do not log enter text from skin
        if( getServer().skin != null && text.equals(getServer().skin.findStringTableEntry("account.status.enter")) )
            return;
        
        // Propagate history
        for( int i = 0; i < history.length; i++ )
        {
            // Shift if found
            if( text.equals(history[i]) )
            {
                // Empty text and the skin's enter text never reach this point. Removing an
                // existing copy shifts the later entries left, leaving the last slot doubled until
                // the shift below overwrites it. With [a,b,c,d,e,f] and text c this gives
                // [a,b,d,e,f,f], then [c,a,b,d,e,f], so a repeated message moves to the front
                // instead of appearing twice.
                for( int j = i + 1; j < history.length; j++ )
                    history[j-1] = history[j];
                break;
            }
        }
        
        // Shift history
        for( int i = history.length - 1; i > 0; i-- )
            history[i] = history[i-1];
        // Index 0 is always the newest entry. When no copy was found, the oldest entry at the end
        // falls off, so adding g to [a,b,c,d,e,f] gives [g,a,b,c,d,e].
        history[0] = text;
    }
    
    // Get history
    public String[] getHistory()
    {
        // Returns the live array, not a copy. Changes made by callers alter the stored history and
        // what writeAccount saves.
        return history;
    }
    
    // Status message setter
    public void setStatusMessage( String text )
    {
        // Make sure text is not null
        if( text == null )
            return;

        // Replace default marker
        if( text.equals(DEFAULT_GROUP_MARKER) )
            text = "";
        
        // Update history
        addHistory(text);
        
        // Update status
        statusMessage = text; 
    }

    // Status message getter
    public String getStatusMessage()
    {
        return statusMessage;
    }
    
    // Property: extension data similar to HTTP application data
    public String getExtensionData( String name )
    {
        // Return null if name is null
        if( name == null )
            return null;
            
        // Get data
        return extensionData.get(name);
    }
    
    /**
     * Null names are ignored and null data removes the entry, since Hashtable rejects null keys
     * and values.
     */
    public void setExtensionData( String name, String data )
    {
        // Ignore null names
        if( name == null )
            return;
            
        // Modify data
        if( data == null )
            extensionData.remove(name);
        else
            extensionData.put(name, data);
    }
    
    // Write a single peer
    private void writePeer( QnextServerCore server, OutputStreamWriter os, int indent, PeerNode node, boolean full ) throws IOException
    {
        // Don't save empty peers
        if( node.getName().trim().length() == 0 )
            return;
        
        // Only write out known, non-static peers
        boolean persist = !node.getStatic() && node.isKnownPeer();
        
        // Save peer data
        if( persist )
        {
            // Special case for group node
            if( node.getUID() == PeerConstants.UID_PEER_GROUP )
            {
                // Save data
                server.writeIndented(os, indent++, "<group>");
                // A node with UID -103 is written as a group holding only its name. Other
                // persisted nodes become peer elements with their uid and per-menu data.
                server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(node.getName()) + "</name>");
            }
            else
            {
                // Save data
                server.writeIndented(os, indent++, "<peer>");
                server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(node.getName()) + "</name>");
                server.writeIndented(os, indent, "<uid>" + node.getUID() + "</uid>");
    
                // Write out all menu node data
                ServiceManager menuNodes = server.getNodeMenus();
                for( int i = 0; i < menuNodes.size(); i++ )
                {
                    // Get menu node extension
                    PeerNodeMenu menu = (PeerNodeMenu)menuNodes.get(i);

                    // Get data for node
                    String data = menu.getNodeData(node.getUID());
                    // Menus with no data for this node write no menunode element.
                    if( data != null )
                    {
                        // Write menu node data
                        server.writeIndented(os, indent++, "<menunode>");
                        server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(menu.getName()) + "</name>");
                        server.writeIndented(os, indent, "<data>" + Utility.xmlEncode(data) + "</data>");
                        indent--;
                        server.writeIndented(os, indent, "</menunode>");
                    }
                }
            }
        }
        
        // Write subzones
        for( int i = 0; i < node.zones.getZoneCount(); i++ )
        {
            // Make sure zone exists
            int uid = node.zones.getZoneAt(i);
            // Zone ids with no matching zone in this account are dropped. Zones are written even
            // for static or unknown nodes; those get no wrapper element, so their zone entries
            // land inside the enclosing element.
            if( zones.findById(uid) != null )
            {
                // Write out
                server.writeIndented(os, indent++, "<zone>");
                server.writeIndented(os, indent, "<uid>" + uid + "</uid>");
                indent--;
                server.writeIndented(os, indent, "</zone>");
            }
        }

        // Save recursively
        if( full && node.isPersistChildren() )
        {
            // Children are written only for full saves of nodes that allow it. A node with a blank
            // name returns before any of this, so its zones and its whole subtree are skipped as
            // well.
            for( int i = 0; i < node.getChildCount(); i++ )
                writePeer(server, os, indent, node.getChildAt(i), full);
        }

        // Close tags
        if( persist )
        {
            // Special case for group node
            if( node.getUID() == PeerConstants.UID_PEER_GROUP )
            {
                // Every indent++ on an opening tag is paired with an indent-- before its closing
                // tag. The indent handed to children is one level deeper only when a wrapper was
                // written.
                indent--;
                server.writeIndented(os, indent, "</group>");
            }
            else
            {
                indent--;
                server.writeIndented(os, indent, "</peer>");
            }
        }
    }

    // Write out a bounding rectangle
    private void writeBounds( QnextServerCore server, OutputStreamWriter os, int indent, 
                              String title, Rectangle bounds ) throws IOException
    {
        // Save bounds
        server.writeIndented(os, indent++, "<" + title +">");
        server.writeIndented(os, indent++, "<bounds>");
        server.writeIndented(os, indent, "<x>" + bounds.x + "</x>");
        server.writeIndented(os, indent, "<y>" + bounds.y + "</y>");
        server.writeIndented(os, indent, "<w>" + bounds.width + "</w>");
        server.writeIndented(os, indent, "<h>" + bounds.height + "</h>");
        indent--;
        server.writeIndented(os, indent, "</bounds>");
        indent--;
        server.writeIndented(os, indent, "</" + title +">");
    }
    
    // Write out an XML element
    private void writeElement( QnextServerCore server, OutputStreamWriter os, int indent,
                               String name, String text ) throws IOException
    {
        // Check for null
        if( text == null )
            return;
            
        // Write out element
        server.writeIndented(os, indent, "<" + name + ">" + Utility.xmlEncode(text) + "</" + name + ">");
    }

    // Write out this account
    public void writeAccount( QnextServerCore server, OutputStreamWriter os, int indent ) throws IOException
    {
        // Temporary bounding rectangle
        Rectangle rect = null;
        
        // Check for current entry
        boolean current = (this == host.getCurrentEntry());
        
        // Save current application status if current account
        if( current )
        {
            // Only the host's current entry picks up live always-on-top state and static theme settings
            // before saving. host must be non-null here because it was asked for the current
            // entry.
            setAlwaysOnTop(server.qnextApp.getNativeAlwaysOnTop());
            
            // Update static theme settings
            themeSettings.loadStatic(server);
        }

        // Save account data
        server.writeIndented(os, indent++, "<account>");
        server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(getName()) + "</name>");
        server.writeIndented(os, indent, "<uid>" + getUid() + "</uid>");
        if( subskin != null )
            server.writeIndented(os, indent, "<subskin>" + Utility.xmlEncode(subskin) + "</subskin>");
        server.writeIndented(os, indent, "<validated>" + isValidated() + "</validated>");
        server.writeIndented(os, indent, "<zoneuid>" + zones.getNextId() + "</zoneuid>");
        server.writeIndented(os, indent, "<eim>" + isEimEnabled() + "</eim>");
        server.writeIndented(os, 0, "");
        
        // Save local data
        server.writeIndented(os, indent++, "<subscriber>");
        server.writeIndented(os, indent, "<eup>" + isEupEnabled() + "</eup>");
        server.writeIndented(os, indent, "<qap>" + isQuickAccessPanel() + "</qap>");
        indent--;
        server.writeIndented(os, indent, "</subscriber>");
        server.writeIndented(os, 0, "");
        
        // Save static theme settings
        themeSettings.writeXml(server, os, indent);
        server.writeIndented(os, 0, "");

        // Save emoticons
        emoticons.writeEmoticons(server, os, indent);
        server.writeIndented(os, 0, "");

        // Save state password
        if( current )
        {
            // Save or mark password
            String encrypted = (isPasswordSaved() || isPasswordEncrypted()) ? encryptPassword() : null;
            if( encrypted != null )
                server.writeIndented(os, indent, "<password>" + (isPasswordSaved() ? "" : INSTANCE_PREFIX) + encrypted + "</password>");
        }
        server.writeIndented(os, 0, "");

        // Save state data
        server.writeIndented(os, indent++, "<main>");
        server.writeIndented(os, indent, "<alwaysontop>" + isAlwaysOnTop() + "</alwaysontop>");
        server.writeIndented(os, indent, "<state>" + isActive() + "</state>");
        indent--;
        server.writeIndented(os, indent, "</main>");
        
        // Write bounds
        rect = (current ? server.qnextApp.getFrameBounds() : null);
        // The current account uses the live frame bounds, falling back to the stored slot when the
        // application reports none. Other accounts always use the stored slots.
        if( rect == null || !current )
            rect = bounds[0];
        writeBounds(server, os, indent, "main", rect);
        
        // Write bounds
        rect = (current ? server.qnextApp.getZoneBounds() : null);
        if( rect == null || !current )
            rect = bounds[1];
        writeBounds(server, os, indent, "zone", rect);
        server.writeIndented(os, 0, "");

        // Save settings
        settings.writeXml(server, os, indent);
        
        // Write out email account data
        emailAccounts.writeXml(server, os, indent);

        // Query the current HTTP application state for save data
        if( current )
        {
            ServiceManager apps = server.getHttpApplications();
            for( int i = 0; i < apps.size(); i++ )
            {
                // Catch any exception so other applications can query settings
                try {
                    HTTPApplication app = (HTTPApplication)apps.get(i);
                    DebugLoggers.getLogger(LogCategory.GENERAL)
                                .log(Level.INFO, "Querying HTTP application for data: " + app.getName());
                    // A null configuration removes the stored entry instead of keeping old data.
                    // This refresh runs only for the current account; other accounts write
                    // whatever data they already hold.
                    String data = app.getConfigurationData();
                    if( data == null )
                        applicationData.remove(app.getIdentification());
                    else
                        applicationData.put(app.getIdentification(), data);
                }
                // Log and ignore exception
                catch( Throwable e ) {
                    DebugLoggers.getLogger(LogCategory.GENERAL)
                                .log(Level.WARNING, "Error writing HTTP application data", e);

                    // Report exception
                    Toolbox.reportException(e.getMessage());
                }
            }
        }
        DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "HTTP applications have been written");

        // Query all live zone extensions for settings
        ServiceManager liveZonePanels = server.getLiveZonePanels();
        for( int i = 0; i < liveZonePanels.size(); i++ )
        {
            // Catch any exception so other applications can query settings
            try {
                // Check for saved extension data
                LiveZonePanel liveZonePanel = (LiveZonePanel)liveZonePanels.get(i);
                String data = getExtensionData(liveZonePanel.getIdentification());
                
                // Nothing is done with the data
                if( data != null )
                { }
            }
            // Log and ignore exception
            catch( Throwable e ) {
                DebugLoggers.getLogger(LogCategory.GENERAL)
                            .log(Level.WARNING, "Error writing HTTP application data", e);

                // Report exception
                Toolbox.reportException(e.getMessage());
            }
        }

        // Query all node menu extensions for settings
        ServiceManager menuNodes = server.getNodeMenus();
        // Each menu's configuration for this account's uid is written as a node element. Menus
        // returning null are omitted.
        for( int i = 0; i < menuNodes.size(); i++ )
        {
            // Get menu node extension
            PeerNodeMenu menu = (PeerNodeMenu)menuNodes.get(i);

            // Check for saved node data
            String data = menu.getConfigurationData(getUid());

            // Save if valid
            if( data != null )
            {
                // Write data for node menu extenion
                server.writeIndented(os, indent++, "<node>");
                server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(menu.getName()) + "</name>");
                server.writeIndented(os, indent, "<data>" + Utility.xmlEncode(data) + "</data>");
                indent--;
                server.writeIndented(os, indent, "</node>");
                server.writeIndented(os, 0, "");
            }
        }

        // Save external map
        server.writeIndented(os, indent++, "<external>");
        // Each mapping ties a client and subscriber identifier pair to one zone. collectZones
        // reads this same map to find zones for external subscribers.
        Object ebuf[] = externalMaps.toArray();
        for( int i = 0; i < ebuf.length; i++ )
        {
            ExternalMap map = (ExternalMap)ebuf[i];
            server.writeIndented(os, indent++, "<mapping>");
            server.writeIndented(os, indent, "<client>" + Utility.xmlEncode(map.getClient()) + "</client>");
            server.writeIndented(os, indent, "<subscriber>" + Utility.xmlEncode(map.getSubscriber()) + "</subscriber>");
            server.writeIndented(os, indent, "<egroup>" + map.isGroup() + "</egroup>");
            server.writeIndented(os, indent, "<zone>" + map.getZoneID() + "</zone>");
            indent--;
            server.writeIndented(os, indent, "</mapping>");
        }
        indent--;
        server.writeIndented(os, indent, "</external>");
        server.writeIndented(os, 0, "");

        // Save HTTP application data
        server.writeIndented(os, indent++, "<http>");
        // Names and data are paired by position across two enumerations of the same Hashtable, so
        // applicationData must not change between taking them and the end of this loop.
        Enumeration keys = applicationData.keys();
        Enumeration values =  applicationData.elements();
        while( values.hasMoreElements() )
        {
            server.writeIndented(os, indent++, "<application>");
            server.writeIndented(os, indent,   "<name>" + Utility.xmlEncode((String)keys.nextElement()) + "</name>");
            server.writeIndented(os, indent,   "<data>" + Utility.xmlEncode((String)values.nextElement()) + "</data>");
            indent--;
            server.writeIndented(os, indent, "</application>");
        }
        indent--;
        server.writeIndented(os, indent, "</http>");
        server.writeIndented(os, 0, "");
        
        // Save extension data just like HTTP application data
        server.writeIndented(os, indent++, "<extension>");
        // Same pairing by position as the application data, so extensionData must not change while
        // this loop runs.
        keys = extensionData.keys();
        values =  extensionData.elements();
        while( values.hasMoreElements() )
        {
            server.writeIndented(os, indent++, "<live>");
            server.writeIndented(os, indent,   "<name>" + Utility.xmlEncode((String)keys.nextElement()) + "</name>");
            server.writeIndented(os, indent,   "<data>" + Utility.xmlEncode((String)values.nextElement()) + "</data>");
            indent--;
            server.writeIndented(os, indent, "</live>");
        }
        indent--;
        server.writeIndented(os, indent, "</extension>");
        server.writeIndented(os, 0, "");

        // Save user state data
        server.writeIndented(os, indent++, "<state>");
        int savedStatus = getStatus();
        // For the current account, when the application's away latch is set, the status is saved
        // as STATUS_ONLINE rather than the live value.
        if( current && server.qnextApp.getEventLatchSetAway() )
            savedStatus = STATUS_ONLINE;
        server.writeIndented(os, indent, "<status>" + savedStatus + "</status>");
        server.writeIndented(os, indent, "<link>" + isLinked() + "</link>");
        server.writeIndented(os, indent, "<hilite>" + isHighlighted() + "</hilite>");
        server.writeIndented(os, indent, "<sort>" + isSorted() + "</sort>");
        server.writeIndented(os, indent, "<notify>" + isNotifyEnabled() + "</notify>");
        server.writeIndented(os, indent, "<idle>" + getIdleTime() + "</idle>");
        server.writeIndented(os, indent++, "<message>");
        
        // Write history
        String hello = server.skin.findStringTableEntry("account.status.enter");
        // History is written oldest first, skipping null slots and the skin's enter text. Passing
        // the entries back through setStatusMessage in file order therefore rebuilds the same
        // array with the newest at index 0.
        for( int i = history.length - 1; i >= 0; i-- )
        {
            // Don't save hello
            if( !hello.equals(history[i]) )
                writeElement(server, os, indent, "history", history[i]);
        }
        // An empty current message is saved as the default marker, written after the history.
        // setStatusMessage turns that marker back into an empty message, and addHistory ignores
        // empty text, so the marker never enters the history.
        if( getStatusMessage().length() == 0 )
            writeElement(server, os, indent, "history", DEFAULT_GROUP_MARKER);
        indent--;
        server.writeIndented(os, indent, "</message>");
        indent--;
        server.writeIndented(os, indent, "</state>");
        server.writeIndented(os, 0, "");

        // Write out peer information (properties, recursive groups, etc.)
        server.writeIndented(os, indent++, "<peers>");
        server.writeIndented(os, indent++, "<groups>");
        String gbuf[] = groups.getPaths();
        for( int i = 0; i < gbuf.length; i++ )
            server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(gbuf[i]) + "</name>");
        indent--;
        server.writeIndented(os, indent, "</groups>");
        
        // Save containers
        server.writeIndented(os, indent++, "<containers>");
        String cbuf[] = containers.getNames();
        for( int i = 0; i < cbuf.length; i++ )
            server.writeIndented(os, indent, "<name>" + Utility.xmlEncode(cbuf[i]) + "</name>");
        indent--;
        server.writeIndented(os, indent, "</containers>");
        
        // Save anonymous peers
        server.writeIndented(os, indent++, "<anonymous>");
        // The anonymous node is written without children because full is false. Its element stays
        // open, so the known section below nests inside it and is closed first.
        writePeer(server, os, indent, peers.getAnonymousNode(), false);
        
        // Save known peers
        server.writeIndented(os, indent++, "<known>");
        // The friends tree is written in full, recursing into every node that allows its children
        // to persist.
        writePeer(server, os, indent, peers.getFriendsNode(), true);
        indent--;
        server.writeIndented(os, indent, "</known>");
        indent--;
        server.writeIndented(os, indent, "</anonymous>");
        indent--;
        server.writeIndented(os, indent, "</peers>");
        server.writeIndented(os, 0, "");

        // Write out all zones
        server.writeIndented(os, indent++, "<zones>");
        for( int i = 0; i < zones.size(); i++ )
        {
            // Write out this zone
            DebugLoggers.getLogger(LogCategory.GENERAL)
                        .log(Level.INFO, "Writing out zone: " + zones.get(i).getName());
            zones.get(i).writeXml(server, os, indent);
        }
        indent--;
        server.writeIndented(os, indent, "</zones>");
        server.writeIndented(os, 0, "");
        
        // Write out the banned list
        server.writeIndented(os, indent++, "<banned>");
        for( int i = 0; i < banned.getBanCount(); i++ )
            banned.getBanAt(i).writeXml(server, os, indent);
        indent--;
        server.writeIndented(os, indent, "</banned>");

        // Close account element
        indent--;
        server.writeIndented(os, indent, "</account>");
        server.writeIndented(os, 0, "");
        DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Account written");
    }
};
