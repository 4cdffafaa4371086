/*
 * Runs one zone tab for a peer node: initialize resets state, builds the tab panel on the UI
 * thread, checks the node and zone, and then asks for a connection, whose result arrives in
 * connectCallback. On success the zone and profile requests go out with zoneListener as the
 * parser, and constructServices lays out the service panels. It connects the services whose
 * clients are already loaded and asks for the missing client classes once per client name.
 * disconnect keeps the first error, tears the tab down, shows an error page and, after a lost
 * connection, starts a reconnect worker. pendingCount and shutDown decide when the owner drops
 * this instance from its close monitor.
 */
package qnext.client.zone;

import com.zalrelix.skin.GraphPaperLayout;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.PeerConstants;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.live.LiveContent;
import qnext.client.live.QNStatus;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.services.DefaultLiveZoneExtension;
import qnext.services.support.ExtensionComponents;
import qnext.services.support.ServiceMessages;

public class ZoneClientExtension extends DefaultLiveZoneExtension implements PeerThread.ShutDown, PeerRequest.RequestCallback, LiveZonePanel {
    /**
     * Error codes are stored as disconnectReason and given to createErrorPane, which pads the code
     * into an error page name, e.g. 12 becomes errors/0012.htm. ERROR_NONE (0) means no disconnect
     * yet; disconnect acts only while the reason is still ERROR_NONE.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NODE_NOT_FOUND = 1;
    public static final int ERROR_ZONE_NOT_FOUND = 2;
    public static final int ERROR_CONNECTION_FAILED = 3;
    public static final int ERROR_CONNECTION_LOST = 4;
    public static final int ERROR_ZONE_XML_CORRUPTED = 5;
    public static final int ERROR_INVALID_CLIENT = 6;
    public static final int ERROR_LOAD_FAILED = 7;
    public static final int ERROR_MISSING_CLASS = 8;
    public static final int ERROR_LOADER_NOT_FOUND = 9;
    public static final int ERROR_SERVICE_CONNECTION_FAILED = 10;
    public static final int ERROR_SERVICE_NOT_FOUND = 11;
    public static final int ERROR_PANEL_NOT_ATTACHED = 12;

    /**
     * owner supplies the client context and the close monitor, and reopens the zone when a
     * reconnect succeeds.
     */
    private ZoneManager owner;
    /**
     * Parses data that arrives on the zone connection; it is bound to this instance in the
     * constructor and installed on the connection in connectCallback.
     */
    private ZoneParser zoneListener = new ZoneParser();
    /**
     * Set only by a successful connectCallback, and set back to null when shutDownZone aborts it;
     * constructServices uses it without a null check, so it must run after a connection exists.
     */
    private PeerThread connection = null;
    /**
     * Replaced by a new Zone in every resetState, so data from an earlier session is not carried
     * over.
     */
    private Zone zoneInfo = null;
    /**
     * Created by initTask on a fresh start and reused otherwise; close sets it to null, and
     * ReconnectThread gives up once it is null.
     */
    private ZoneLayoutPanel zonePanel = null;
    private PeerNodeClient peerNode = null;
    private PeerZoneCollection services = new PeerZoneCollection(this);
    private ZoneLoaderRegistry serviceGroups = new ZoneLoaderRegistry(this);
    /**
     * Progress screen shown under the service panels until completeInitialization removes it.
     */
    private QNStatus status = null;
    private boolean active = false;
    /**
     * Set by shutDownZone and threadShutDownCallback and cleared only by resetState; most entry
     * points return early while it is set.
     */
    private boolean shutDown = false;
    /**
     * Chooses in initTask between creating a new panel and tab or clearing and reusing the current
     * ones.
     */
    private boolean freshStart = true;
    private int disconnectReason = ERROR_NONE;
    private String zoneLabel = "";
    protected int nodeUid;
    protected int zoneId;
    private Hashtable searchCriteria = null;
    private String zoneName = null;

    /**
     * The reconnect worker polls every RECONNECT_WAIT_MS (12 s) for at most RECONNECT_WINDOW_MS (3
     * min). Once MAX_RECONNECTS (4) starts are recorded and the oldest is less than
     * RECONNECT_COOLDOWN_MS (70 s) old, it stops.
     */
    private static final int RECONNECT_WINDOW_MS = 180000;
    private static final int MAX_RECONNECTS = 4;
    private static final int RECONNECT_COOLDOWN_MS = 70000;
    private static final int RECONNECT_WAIT_MS = 12000;

    /**
     * Start times of the most recent reconnect workers, oldest first; only the first
     * reconnectCount entries are valid.
     */
    private int reconnectCount = 0;
    private long[] reconnectTimes = new long[MAX_RECONNECTS];
    // Clients still running each search, keyed by search id
    private final Hashtable<Integer, ArrayList<PeerClient>> searchMap = new Hashtable<>();
    /**
     * Next search id; it is read and incremented under the searchMap lock, so ids do not repeat
     * between threads.
     */
    private int searchCounter = 0;
    /**
     * Shutdown callbacks that were accepted by a connection and have not fired yet; releaseIfIdle
     * waits for this to reach zero.
     */
    private int pendingCount = 0;

    /**
     * Queued by shutDownZone to run on the UI thread. Each loop takes index 0 until the collection
     * is empty: it wakes every loader's class loader before removing it, and disconnects every
     * service before disposing of its panel in the skin content pane.
     */
    Runnable closeTask = new Runnable() {
        public void run() {
            while (serviceGroups.getZoneCount() > 0) {
                ZoneLoader group = serviceGroups.getZone(0);
                group.wakeClassLoader();
                serviceGroups.removeZone(group);
            }
            // Remove services from skin
            while (services.size() > 0) {
                ZoneServiceConnector service = services.getService(0);
                service.disconnect();
                getClientContext().getLiveContent().getSkinContentPane().disposeChild(service.getPanel());
                services.removeService(service);
            }

            if (zonePanel != null)
                zonePanel.removeAll();
            // Repeats the release check after teardown, so removal from the close monitor can be
            // reached from here as well as from shutDownZone or decrementPending.
            releaseIfIdle();
        }
    };

    // Shows the error page for the current disconnect reason
    Runnable addPanelTask = new Runnable() {
        public void run() {
            if (zonePanel != null) {
                InstanceQuery query = createErrorPane(disconnectReason);
                // Uses the same rectangle pair as the status screen in initTask; the first
                // rectangle covers the whole 100 by 100 grid.
                zonePanel.add(query.getBaseComponent(), new Rectangle[] {new Rectangle(0,0,100,100), new Rectangle(0,0,0,0)});
                zonePanel.invalidate();
                zonePanel.validate();
                getClientContext().getLiveContent().updateTools();
            }
        }
    };

    /**
     * Run through Toolbox.invokeAndWait from initialize after resetState has created zoneInfo. On
     * a repeat start zonePanel must already exist: it is cleared and reused, and only the tools of
     * the existing tab are refreshed instead of adding a tab.
     */
    Runnable initTask = new Runnable() {
        public void run() {
            zoneInfo.setName(zoneName);
            zoneInfo.setUid(zoneId);

            // Create the panel that we will use for this instance.
            if (freshStart)
                zonePanel = new ZoneLayoutPanel();
            else
                zonePanel.removeAll();

            zonePanel.setOpaque(false);
            // A 100 by 100 cell grid with no gaps, so a Rectangle(0,0,100,100) spans the whole
            // panel.
            zonePanel.setLayout(new GraphPaperLayout(new Dimension(100, 100), 0, 0));

            zonePanel.setFocusable(false);

            Rectangle[] rects = new Rectangle[] {new  Rectangle(0,0,100, 100), new Rectangle(0,0,0,0)};

            // Select the new tab.
            LiveContent lc = getClientContext().getLiveContent();
            if (freshStart)
                lc.addTab(ZoneClientExtension.this, zoneLabel, nodeUid,  zoneName, zonePanel);
            else
                lc.updateTools();

            // Add the extension's status screen.
            // Any panels for this instance will display on top of this.
            zonePanel.add(status, rects);
            zonePanel.validate();
            zonePanel.repaint();
        }
    };

    /**
     * The label starts as the skin's "node.unknown" text until initialize finds the node's name;
     * nothing connects until initialize is called.
     */
    public ZoneClientExtension(ZoneManager owner, int nodeUid, int zoneId, String zoneName) {
        this.owner = owner;
        this.nodeUid = nodeUid;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        zoneLabel = owner.getContext().skin.findStringTableEntry("node.unknown");
        status = new QNStatus(owner.getContext().skin);
        zoneListener.setZone(this);
    }

    /**
     * Called when a connection accepts this instance as a shutdown callback; it is balanced by the
     * decrement in threadShutDownCallback.
     */
    protected void incrementPending() {
        pendingCount++;
    }

    private void decrementPending() {
        pendingCount--;
        releaseIfIdle();
    }

    protected int getPendingCount() {
        return pendingCount;
    }

    /**
     * Releases only when the zone is shut down and no shutdown callback is still outstanding; it
     * is called after each of those changes, so whichever happens last triggers the release.
     */
    private void releaseIfIdle() {
        if (pendingCount == 0 && shutDown) {
            owner.removeFromCloseMonitor(this);
        }
    }

    /**
     * Resets the state of the zone extension.
     */
    private void resetState() {
        // A fresh Zone and a cleared reason let disconnect act again, and clearing shutDown turns
        // the entry points back on; initialize calls this under the lock on this object.
        zoneInfo = new Zone(getClientContext());
        disconnectReason = ERROR_NONE;

        // Reset status
        this.shutDown = false;
        this.active = false;
        this.status.initialize();
    }

    public Zone getZoneInfo() {
        return zoneInfo;
    }

    public boolean isShutDown() {
        return shutDown;
    }

    public QnextServerCore getClientContext() {
        return owner.getContext();
    }

    public int getNodeUid() {
        return nodeUid;
    }

    public String getZoneLabel() {
        return zoneLabel;
    }

    public PeerZoneCollection getServices() {
        return services;
    }

    public void setZoneLabel(String label, boolean updateTools) {
        // An equal label is a no-op, and label must not be null. The tab title is updated only
        // when the component is found in LiveContent (index 0 or more); otherwise only the field
        // changes.
        if (label.equals(this.zoneLabel)) {
            return;
        }
        this.zoneLabel = label;
        LiveContent content = getClientContext().getLiveContent();
        int indexOfComponent = content.indexOfComponent(ExtensionComponents.getComponent(this));
        if (indexOfComponent >= 0) {
            content.setExtendedTitleAt(indexOfComponent, label, nodeUid, getZoneInfo().getName());
            if (updateTools) {
                getClientContext().getLiveContent().updateTools();
            }
        }
    }

    public ZoneManager getOwner() {
        return owner;
    }

    @Override
    public boolean getSearchEnabled() {
        return true;
    }

    @Override
    public boolean getVoiceChat() {
        // Exact, case-sensitive match on the client name of each service listed in zoneInfo.
        for (int i = 0; i < zoneInfo.getServiceCount(); i++) {
            if (zoneInfo.getServiceAt(i).getClientName().compareTo("QNVOICECLNT") == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JComponent getZonePanel() {
        return zonePanel;
    }

    @Override
    public void close() {
        // A second call neither shuts down again nor removes anything, because shutDown is already
        // set and zonePanel is null.
        if (!shutDown) {
            synchronized (this) {
                shutDownZone();
            }
        }
        if (zonePanel != null) {
            synchronized (this) {
                getClientContext().getLiveContent().remove(zonePanel);
            }
            zonePanel = null;
        }
    }

    protected void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    private void shutDownZone() {
        // shutDown is set inside the searchMap lock so a concurrent search cannot take a new id
        // after it. The UI teardown is left to closeTask on the UI thread.
        synchronized (searchMap) {
            shutDown = true;
            clearSearches();
        }
        if (connection != null) {
            connection.abort();
            connection = null;
        }
        releaseIfIdle();
        Toolbox.invokeLater(closeTask);
    }

    @Override
    public void sendActivateMessage(boolean active) {
        // Forwarded only to services that have a client. A failure of one service is printed, so
        // the others still get the message.
        this.active = active;
        Object[] list = services.toArray();
        for (int i = 0; i < list.length; i++) {
            try {
                ZoneServiceConnector service = (ZoneServiceConnector) list[i];
                if (service.isClientSet()) {
                    ServiceMessages.sendActivate(service.getClient(), active);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasSearchCriteria() {
        return searchCriteria != null;
    }

    @Override
    public String getTitle() {
        String prefix;
        // The prefix is local or remote depending on whether this node is the active uid. In the
        // suffix, %1 becomes the zone label and %2 the node uid.
        if (getNodeUid() != owner.getContext().getActiveUid()) {
            prefix = owner.getContext().skin.findStringTableEntry("client.remote");
        } else {
            prefix = owner.getContext().skin.findStringTableEntry("client.local");
        }
        String suffix = Toolbox.replaceAll(Toolbox.replaceAll(owner.getContext().skin.findStringTableEntry("client.share.uid"), "%1",
                getZoneLabel()), "%2", Integer.toString(getNodeUid()));
        return prefix + suffix;
    }

    public static String buildURL(int nodeUid, String zoneName) {
        return "qn://" + nodeUid + "/" + zoneName;
    }

    @Override
    public String getURL() {
        return buildURL(getNodeUid(), getZoneInfo().getName());
    }

    @Override
    public void setNewSearchCriteria(Hashtable hashtable) {
        // Searches without notify, so no entry is added to searchMap and searchStart is not fired.
        search(hashtable, false);
    }

    private void clearSearches() {
        synchronized (searchMap) {
            // searchEnd fires only when something was being tracked.
            if (searchMap.size() > 0) {
                searchMap.clear();
                owner.getContext().getLiveContent().searchEnd(this);
            }
        }
    }

    /**
     * Removes the client from its search's list. When that list empties the id is dropped, and
     * when no search is left searchEnd fires. Example: if two clients run search 3, the first
     * completion leaves one client; the second removes id 3 and, with no other searches, ends the
     * display. Unknown ids are ignored.
     */
    public void searchComplete(PeerClient client, int searchId) {
        synchronized (searchMap) {
            ArrayList list = searchMap.get(searchId);
            if (list != null) {
                list.remove(client);
                if (list.size() == 0) {
                    searchMap.remove(Integer.valueOf(searchId));
                    if (searchMap.size() == 0) {
                        owner.getContext().getLiveContent().searchEnd(this);
                    }
                }
            }
        }
    }

    /**
     * Null criteria are ignored, and after shutdown no id is taken. The criteria are kept for
     * getSearchCriterion even if no service has a client. Every service with a client gets the
     * search, with or without notify.
     */
    public void search(Hashtable criteria, boolean notify) {
        if (criteria == null) {
            return;
        }
        int searchId;
        synchronized (searchMap) {
            if (shutDown) {
                return;
            }
            searchId = searchCounter++;
        }
        ArrayList list = null;
        this.searchCriteria = criteria;
        Object[] array = services.toArray();
        for (int i = 0; i < array.length; i++) {
            try {
                ZoneServiceConnector service = (ZoneServiceConnector) array[i];
                if (service.isClientSet()) {
                    if (notify) {
                        synchronized (searchMap) {
                            // The list is created at the first service that has a client, so a
                            // search reaches searchMap only if some client runs it, and
                            // searchStart fires only when the map goes from empty to one entry.
                            if (list == null) {
                                list = new ArrayList<>();
                                searchMap.put(searchId, list);
                                if (searchMap.size() == 1) {
                                    owner.getContext().getLiveContent().searchStart(this);
                                }
                            }
                            list.add(service.getClient());
                        }
                    }
                    ServiceMessages.sendSearch(service.getClient(), this, notify, searchId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always balances the pending count first. Only the first shutdown is turned into
     * ERROR_CONNECTION_LOST, which also starts the reconnect worker.
     */
    public void threadShutDownCallback(PeerThread thread) {
        decrementPending();
        if (!shutDown) {
            shutDown = true;
            disconnect(ERROR_CONNECTION_LOST);
        }
    }

    public void connectService(ZoneServiceConnector service) {
        // The status screen counts the attempt before the request is made.
        status.setConnectCount(status.getConnectCount() + 1);
        service.requestService();
    }

    /**
     * Checks only the first service, comparing its identification with the listed game clients
     * without regard to case. It returns false when there is no service. hasNonBoardGameService
     * uses the same list without "PLJBCLNT", so that client counts as a non-board-game service but
     * not as a non-game service.
     */
    public boolean hasNonGameService() {
        ZoneServiceConnector service = services.getService(0);
        if (service != null) {
            String identification = service.getClient().getIdentification();
            return !identification.equalsIgnoreCase("PLCHESSCLNT") && !identification.equalsIgnoreCase("PLCHECKCLNT")
                    && !identification.equalsIgnoreCase("PLBACKGAMMONCLNT")
                    && !identification.equalsIgnoreCase("PLPOKERCLNT") && !identification.equalsIgnoreCase("PLJBCLNT")
                    && !identification.equalsIgnoreCase("PLGOCLNT");
        }
        return false;
    }

    public boolean hasNonBoardGameService() {
        ZoneServiceConnector service = services.getService(0);
        if (service != null) {
            String identification = service.getClient().getIdentification();
            return !identification.equalsIgnoreCase("PLCHESSCLNT") && !identification.equalsIgnoreCase("PLCHECKCLNT")
                    && !identification.equalsIgnoreCase("PLBACKGAMMONCLNT")
                    && !identification.equalsIgnoreCase("PLPOKERCLNT") && !identification.equalsIgnoreCase("PLGOCLNT");
        }
        return false;
    }

    private void completeInitialization() {
        // Deferred to the UI thread: it tells LiveContent the tab is ready, shows every service
        // panel and removes the status screen laid beneath them.
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                getClientContext().getLiveContent().completeZoneTabInitialization(ZoneClientExtension.this, zonePanel);
                for (int i = 0; i < services.size(); i++) {
                    services.getService(i).getPanel().setVisible(true);
                }
                zonePanel.remove(status);
                zonePanel.revalidate();
                zonePanel.repaint();
            }
        });
    }

    public void serviceInitialized() {
        // Counts one initialized service. The zone completes only when every service in the
        // collection reports STATE_CONNECTED.
        if (shutDown) {
            return;
        }
        status.setInitializedCount(status.getInitializedCount() + 1);
        boolean allInitialized = true;
        Object[] list = services.toArray();
        for (int i = 0; i < list.length; i++) {
            if (((ZoneServiceConnector) list[i]).getState() != ZoneServiceConnector.STATE_CONNECTED) {
                allInitialized = false;
                break;
            }
        }
        if (allInitialized) {
            completeInitialization();
        }
    }

    /**
     * Synchronized on this object, as are initialize's checks. One pooled panel per service is
     * taken first; each panel is placed and registered, and a service with a loaded client
     * connects at once, while the others wait for class loading.
     */
    public synchronized void constructServices() {
        if (shutDown) {
            return;
        }
        String text = getClientContext().skin.findStringTableEntry("client.constructing.zone");
        status.setText(text);
        status.setServiceCount(zoneInfo.getServiceCount());
        status.setPercent(QNStatus.PERCENT_PROFILE);
        status.setDisplayCounts(true);
        getClientContext().getLiveContent().updateTitle();
        ArrayList list = new ArrayList<>();
        JPanel[] panels = new JPanel[zoneInfo.getServiceCount()];
        for (int i = 0; i < panels.length; i++) {
            panels[i] = PanelPool.getInstance().takePanel();
        }
        DebugLoggers.getLogger(LogCategory.ZONE)
                .log(Level.INFO, "Zone data initialized..constructing services \t" + DebugStrings.describeZoneInfo(zoneInfo));
        for (int i = 0; i < zoneInfo.getServiceCount(); i++) {
            ServiceInstance instance = zoneInfo.getServiceAt(i);
            Rectangle[] rects = new Rectangle[2];
            // The first rectangle is the service's anchor and the second its grid position and
            // size, matching the pair format used for the status screen.
            rects[0] = instance.getAnchor();
            rects[1] = new Rectangle(instance.getLeft(), instance.getTop(), instance.getWidth(), instance.getHeight());
            zonePanel.add(panels[i], rects);
            ZoneServiceConnector service = services.addService(panels[i], instance);
            if (service.isClientSet()) {
                DebugLoggers.getLogger(LogCategory.ZONE)
                        .log(Level.INFO,
                        "Adding loaded client service \t" + DebugStrings.describeZoneInfo(zoneInfo) + " \t" + DebugStrings.describeService(service));
                connectService(service);
            } else {
                list.add(service);
            }
            status.setLoadCount(status.getLoadCount() + 1);
        }
        // Group services that still need their classes by client name
        for (int i = 0; i < list.size(); i++) {
            ZoneServiceConnector service = (ZoneServiceConnector) list.get(i);
            // Services with the same client name share one loader, so three such services cause a
            // single transfer request.
            ZoneLoader loader = serviceGroups.findZone(service.getService().getClientName());
            if (loader == null) {
                loader = serviceGroups.createZone(connection, service.getService());
            }
            loader.addListener(service);
        }
        for (int i = 0; i < serviceGroups.getZoneCount(); i++) {
            ZoneLoader loader = serviceGroups.getZone(i);
            // Asks the peer for each client's classes once; the replies are routed through
            // loadExternalClass and loadServiceClass.
            connection.send(new PeerWrapper(PeerConstants.BZI_CLIENT_TRANSFER, loader.getClientName(), connection.outbox));
        }
        // With no services serviceInitialized is never called, so completion has to be triggered
        // here.
        if (zoneInfo.getServiceCount() == 0) {
            completeInitialization();
        }
    }

    /**
     * Hands a received class to the loader for its client name. A null wrapper is a missing class
     * and an unknown name is a missing loader; both disconnect and return false.
     */
    public boolean loadExternalClass(ExternalClassWrapper wrapper) {
        if (shutDown) {
            return false;
        }
        if (wrapper == null) {
            disconnect(ERROR_MISSING_CLASS);
            return false;
        }
        ZoneLoader loader = serviceGroups.findZone(wrapper.getClientName());
        if (loader == null) {
            disconnect(ERROR_LOADER_NOT_FOUND);
            return false;
        }
        loader.addExternalClass(wrapper);
        return true;
    }

    /**
     * Gives the named loader the source as its zone name and starts it. An unknown name or a
     * failed start disconnects with ERROR_LOAD_FAILED; the return value tells whether loading
     * started.
     */
    public boolean loadServiceClass(String clientName, String source) {
        if (shutDown) {
            return false;
        }
        ZoneLoader loader = serviceGroups.findZone(clientName);
        if (loader == null) {
            disconnect(ERROR_LOAD_FAILED);
            return false;
        }
        loader.setZoneName(source);
        boolean loaded = loader.startLoading();
        if (!loaded) {
            disconnect(ERROR_LOAD_FAILED);
        }
        return loaded;
    }

    // Looks for errors/NNNN.htm, preferring the most specific language variant
    private URL getErrorPageURL(int code) throws MalformedURLException {
        // Codes are zero-padded to four digits (7 becomes "0007"); longer codes are used as they
        // are. The full language suffix is tried first, then the partial one, then none. If no
        // file exists, the URL of the plain file is returned anyway, since the loop ends on the
        // empty suffix.
        String[] suffixes = {"", "." + Skin.getPartialLanguageToken(), "." + Skin.getFullLanguageToken()};
        String number = Integer.toString(code);
        while (number.length() < 4) {
            number = "0" + number;
        }
        File file = null;
        String base = getClientContext().getInstallPath() + "errors/" + number;
        for (int i = suffixes.length - 1; i >= 0; i--) {
            file = new File(base + suffixes[i] + ".htm");
            if (file.exists()) {
                return file.toURI().toURL();
            }
        }
        return file == null ? null : file.toURI().toURL();
    }

    private InstanceQuery createErrorPane(int code) {
        // The skin template must be an InstanceTextPane for this cast. If setPage fails, the pane
        // shows the skin's "client.unable.to" text with %1 replaced by the code.
        InstanceTextPane pane = (InstanceTextPane) getClientContext().skin.utility.createTemplateTextEdit(false, true);
        pane.setBorder(null);
        pane.setContentType("text/html");
        pane.setEditable(false);
        try {
            pane.setPage(getErrorPageURL(code));
        } catch (Exception e) {
            String text = Toolbox.replaceAll(getClientContext().skin.findStringTableEntry("client.unable.to"), "%1",
                    Integer.toString(code));
            pane.setText("<html><body>" + text + "</body></html>");
        }
        return pane;
    }

    public int getDisconnectReason() {
        return disconnectReason;
    }

    public boolean hasDisconnectReason() {
        return disconnectReason != ERROR_NONE;
    }

    public void disconnect(int reason) {
        // The first reason wins, and later calls are ignored until resetState. Only a lost
        // connection starts the reconnect worker.
        if (this.disconnectReason != ERROR_NONE) {
            return;
        }
        this.disconnectReason = reason;
        shutDownZone();
        Toolbox.invokeLater(addPanelTask);
        if (reason == ERROR_CONNECTION_LOST) {
            new ReconnectThread().start();
        }
    }

    public void connectCallback(PeerRequest request, boolean connected) {
        // Success needs both the flag and a thread; otherwise this logs a warning and disconnects
        // with ERROR_CONNECTION_FAILED. A connection that arrives after shutdown is aborted at
        // once.
        if (connected && request.getThread() != null) {
            connection = request.getThread();
            String name = Toolbox.replaceAll(Toolbox.replaceAll(getClientContext().skin.findStringTableEntry("status.zone.connection"),
                    "%1", Integer.toString(connection.getUid())), "%2", zoneInfo.getName());
            connection.setName(name);
            DebugLoggers.getLogger(LogCategory.ZONE)
                    .log(Level.INFO, "Zone connection acquired \t" + DebugStrings.describeZoneInfo(zoneInfo) + " \t" + connection);
            if (shutDown) {
                connection.abort();
                return;
            }
            // The zone is requested by id, the parser and zone flag are set, and the shutdown
            // callback is registered. The pending count rises only if the connection accepts it.
            // The profile request is sent last.
            connection.send(new PeerWrapper(PeerConstants.BCI_ZONE_TRANSFER, Integer.toString(zoneId), connection.outbox));
            connection.setDataParser(zoneListener);
            connection.setZone(true);
            if (connection.addShutDownCallback(this)) {
                incrementPending();
            }
            status.setPercent(QNStatus.PERCENT_CONNECTED);
            String text = Toolbox.replaceAll(getClientContext().skin.findStringTableEntry("client.requesting.profile"), "%1", zoneInfo.getName());
            status.setText(text);
            connection.send(new PeerWrapper(PeerConstants.BZI_ZONE_PROFILE, Integer.toString(zoneId), connection.outbox));
            return;
        }
        DebugLoggers.getLogger(LogCategory.ZONE)
                .log(Level.WARNING, "Zone connection failed \t" + DebugStrings.describeZoneInfo(zoneInfo));
        disconnect(ERROR_CONNECTION_FAILED);
    }

    public String getSearchCriterion(String key) {
        // Returns an empty string when there are no criteria or the key is missing; stored values
        // must be Strings.
        if (searchCriteria == null) {
            return "";
        }
        String value = (String) searchCriteria.get(key);
        if (value == null) {
            return "";
        }
        return value;
    }

    @Override
    public void initialize(boolean freshStart, Hashtable criteria) {
        this.searchCriteria = criteria;
        PeerNode node = getClientContext().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(nodeUid);
        if (node != null) {
            zoneLabel = node.getName();
        }
        synchronized (this) {
            this.freshStart = freshStart;
            resetState();
        }
        Toolbox.invokeAndWait(initTask);
        DebugLoggers.getLogger(LogCategory.ZONE)
                .log(Level.INFO,
                "Zone initialize: \t" + DebugStrings.describeZoneInfo(zoneInfo) + " \t" + "Reset: " + !freshStart);
        synchronized (this) {
            // Three checks in order: the node exists, it is a peer client, and its external zone
            // list has zoneId. Each failure disconnects and stops.
            if (node == null) {
                DebugLoggers.getLogger(LogCategory.ZONE)
                        .log(Level.WARNING,
                        "Zone initialize failed: \t" + DebugStrings.describeZoneInfo(zoneInfo) + " \t" + "Reason: No node found");
                disconnect(ERROR_NODE_NOT_FOUND);
                return;
            }
            if (!node.isPeerClient()) {
                DebugLoggers.getLogger(LogCategory.ZONE)
                        .log(Level.WARNING,
                        "Zone initialize failed: \t" + DebugStrings.describeZoneInfo(zoneInfo) + " \t" + "Reason: No valid node found");
                disconnect(ERROR_NODE_NOT_FOUND);
                return;
            }
            peerNode = (PeerNodeClient) node;
            if (peerNode.externZoneList.findZoneById(zoneId) == null) {
                DebugLoggers.getLogger(LogCategory.ZONE)
                        .log(Level.WARNING,
                        "Zone initialize failed: \t" + DebugStrings.describeZoneInfo(zoneInfo) + " \t" + "Reason: Zone not found");
                disconnect(ERROR_ZONE_NOT_FOUND);
                return;
            }
            String text = Toolbox.replaceAll(Toolbox.replaceAll(getClientContext().skin.findStringTableEntry("client.connecting.to"),
                    "%1", zoneName), "%2", zoneLabel);
            status.setText(text);
            status.setPercent(QNStatus.PERCENT_CONNECTING);
        }
        DebugLoggers.getLogger(LogCategory.ZONE)
                .log(Level.INFO, "Registering request for zone connection \t" + DebugStrings.describeZoneInfo(zoneInfo));
        // The result comes back in connectCallback on this instance.
        PeerRequest request = getClientContext().getRequestQueue().createConnector(PeerRequest.TYPE_CLIENT_CONNECTION);
        request.setCallback(this);
        getClientContext().requestConnection(peerNode, 3, request.getId(), true);
    }

    /**
     * Waits for the peer to come back online and reopens the zone, giving up
     * after a time limit or when reconnects happen too often.
     */
    private class ReconnectThread extends Thread {
        /**
         * The time window is measured from the creation of this worker.
         */
        long startTime = System.currentTimeMillis();

        /**
         * Daemon, so it does not keep the JVM alive. When the array is full it shifts left and
         * drops the oldest entry: [a,b,c,d] with count 4 becomes [b,c,d,d] with count 3, and the
         * new time then goes into index 3.
         */
        public ReconnectThread() {
            super.setDaemon(true);
            setName("Zone reconnection worker thread");
            if (reconnectCount == MAX_RECONNECTS) {
                System.arraycopy(reconnectTimes, 1, reconnectTimes, 0, reconnectCount - 1);
                reconnectCount--;
            }
            reconnectTimes[reconnectCount++] = System.currentTimeMillis();
        }

        @Override
        public synchronized void run() {
            do {
                try {
                    wait(RECONNECT_WAIT_MS);
                } catch (InterruptedException e) {}
                // && binds tighter than ||, so the cooldown test applies only when the array is
                // full. The worker also stops if the panel was closed, if the zone is no longer
                // shut down, or if there is no peer node.
                if (System.currentTimeMillis() - startTime > RECONNECT_WINDOW_MS
                        || reconnectCount == MAX_RECONNECTS && System.currentTimeMillis() - reconnectTimes[0] < RECONNECT_COOLDOWN_MS
                        || zonePanel == null
                        || !shutDown || peerNode == null) {
                    return;
                }
            } while (!peerNode.isOnline() || peerNode.threads.getActiveThread() == null);
            Toolbox.invokeAndWait(new Runnable() {
                public void run() {
                    owner.openZone(nodeUid, zoneId, zoneName, null, false);
                }
            });
        }
    }
}
