package qnext.client.server;

import com.zalrelix.cache.CacheManager;
import com.zalrelix.dependent.NativeLink;
import com.zalrelix.sax.Utility;
import com.zalrelix.skin.BackgroundImageSettings;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.theme.Theme;
import com.zalrelix.spellchecker.SpellChecker;
import com.zalrelix.spellchecker.UserDictionary;
import com.zalrelix.spellchecker.WordDictionary;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;
import com.sun.media.JMFSecurityManager;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.AppProperties;
import qnext.client.ExternalClassLoader;
import qnext.client.JarLoader;
import qnext.client.PeerConstants;
import qnext.client.Qnext;
import qnext.client.StartupThread;
import qnext.client.VersionListLoader;
import qnext.client.dialog.AlertDialog;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEventHandler;
import qnext.client.explorer.LiveDesktop;
import qnext.client.helpdesk.HelpDeskEventMenu;
import qnext.client.helpdesk.HelpDeskManager;
import qnext.client.helpdesk.HelpDeskMenuController;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPHelpDesk;
import qnext.client.implement.HTTPHelpDeskViewer;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.client.internal.ClientPeerEventListener;
import qnext.client.internal.ParserExtension;
import qnext.client.internal.PeerDataParser;
import qnext.client.internal.QnextServerLayer;
import qnext.client.live.HTTPCommandParser;
import qnext.client.live.JavaHTTPWrapper;
import qnext.client.live.LiveContent;
import qnext.client.live.ZoneWindow;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.pending.PeerNodeEventPersist;
import qnext.client.pending.PendingManager;
import qnext.client.portmapping.ProxySettings;
import qnext.client.portmapping.UpnpManager;
import qnext.client.properties.PeerPropertiesDialog;
import qnext.client.properties.ZonePropertiesDialog;
import qnext.client.proxy.ProxyConnection;
import qnext.client.proxy.ProxyManager;
import qnext.client.search.SearchWindow;
import qnext.client.security.LocalPolicy;
import qnext.client.security.SandboxSecurityManager;
import qnext.client.server.parser.PeerData;
import qnext.client.udp.UdpManager;
import qnext.client.udp.UdpTestInterface;
import qnext.client.update.VersionScanner;
import qnext.client.url.QNURLConnector;
import qnext.client.user.Account;
import qnext.client.user.IpAddress;
import qnext.client.user.NodeEvent;
import qnext.client.user.NodeEventMonitor;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.PeerThreadList;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneManager;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.services.api.ClientAPI;
import qnext.services.api.ConfigurationAPI;
import qnext.services.api.HTTPAPI;
import qnext.services.api.IconAPI;
import qnext.services.api.LiveExtensionAPI;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.ServiceAPI;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.menu.ThemesMenuHandler;
import qnext.services.peernode.ClientSubscriberList;
import qnext.services.support.ClientServices;
import qnext.services.support.ConfigFormatter;
import qnext.services.support.ExtensionMenuLoader;
import qnext.services.support.ServiceFormatter;
import qnext.services.support.ServiceRegistry;

/**
 * Main Qnext server core. This object is created by the Qnext object and it
 * interfaces the various subsystems.
 */
public final class QnextServerCore {

	/** DEBUG_MODE indicates whether the server is running in debug mode. */
	private static final boolean DEBUG_MODE = false;

	/** ROUTE_NONE is the route type for the local client. */
	public static final int ROUTE_NONE = 0;

	/** ROUTE_DIRECT indicates that a client is on the same subnet. */
	public static final int ROUTE_DIRECT = 1;

	/** USER_DICTIONARY_KEY stores the disk persisted user dictionary. */
	private static final String USER_DICTIONARY_KEY = "UserDictionary";

	/** PENDING_MANAGER_KEY identifies the pending manager storage. */
	private static final String PENDING_MANAGER_KEY = "PendingManager";

	/** PEER_NODE_EVENT_KEY identifies the peer node event storage. */
	private static final String PEER_NODE_EVENT_KEY = "PeerNodeEventPersist";

	/** ACCOUNT_AVATAR_KEY identifies the account avatar storage. */
	private static final String ACCOUNT_AVATAR_KEY = "AccountAvatarPackage";

	public static final int PROXY_NONE = 0;

	public static final int PROXY_LAN = 1;

	public static final int PROXY_INTERNET = 2;

	public static final int PROXY_LOCALHOST = 3;

	/**
	 * The server layer object provides access to the redirect server. This
	 * variable is created by refreshServerLayer().
	 */
	public QnextServerLayer serverLayer = null;

	/**
	 * OEM ID reported to the redirect server. The default is 1000 and it can be
	 * fixed through the "oemid" property.
	 */
	private int oemId = PeerConstants.DEFAULT_OEM;

	/**
	 * OEM ID SET indicates whether the OEM ID was fixed by the "oemid" property,
	 * in which case setOemId() does not override it.
	 */
	private boolean oemIdSet = false;

	/** Socket threads group. */
	protected ThreadGroup socketThreads = new ThreadGroup("Qnext Socket Threads");

	/** Connection initiators group. */
	protected ThreadGroup connectionInitiators = new ThreadGroup("Qnext Connection Initiators");

	/** Utility threads group - generic and utility threads belong to this group. */
	public final ThreadGroup utilityThreads = new ThreadGroup("Qnext Utility Threads");

	/** Throttle threads group - bandwidth throttle threads belong to this group. */
	protected final ThreadGroup throttleThreads = new ThreadGroup("Qnext Throttle Threads");

	/** Active debug tokens. */
	public ArrayList<String> debugTokens = new ArrayList<String>();

	/** Application bridge of the skin; it also restarts the application when the startup listener cannot be bound. */
	public ServerBridge serverBridge = new ServerBridge(this);

	/**
	 * Class names by Jar maintains class name lists for each of the loaded
	 * jars.
	 */
	private Hashtable<String, ArrayList<String>> classNamesByJar = new Hashtable<String, ArrayList<String>>();

	/** Class loaders of the loaded external jars, keyed by jar path. */
	private Hashtable<String, ExternalClassLoader> jarLoaders = new Hashtable<String, ExternalClassLoader>();

	/**
	 * Connection manager maintains the state and operation of all peer
	 * listening streams and their respective connections.
	 */
	public PeerListenerManager connectionManager = new PeerListenerManager(this);

	/** The user account information. */
	private PeerThreadList accountManager = new PeerThreadList(this);

	/** Zone Manager. */
	private ZoneManager zoneManager = new ZoneManager(this);

	/** Pending store keeps the pending peer connection initiators. */
	private PeerInitiatorManager pendingStore = new PeerInitiatorManager(this);
	
	/** Request queue keeps the pending connection requests. */
	private ConnectorPool requestQueue = new ConnectorPool(this);
	
	/**
	 * Stays null: StartupSequence starts the one startup thread of a logon. Starting the network
	 * does not start another, which would run initializeServer and finalizeStartup again.
	 */
	private StartupThread startupThread = null;

	/** Data parsers contain the data parser pool. */
	private ServiceManager dataParsers = null;

	/** Services contain the installed peer service objects. */
	private ServiceManager services = null;
	
	/** Configurations contain the installed service configuration objects. */
	private ServiceManager configurations = null;

	/** Clients contain the installed peer client objects. */
	private ServiceManager clients = null;

	/**
	 * Node menus object maintains collection of all the registered node
	 * menu objects. Node menus are sent messages from the client core when
	 * changes occur to the peer tree model and when menu actions occur.
	 */
	private ServiceManager nodeMenus = null;
	
	/**
	 * Parser extensions contain loaded extensions that are registered with
	 * newly created data parsers of the matching class.
	 */
	private ServiceManager parserExtensions = null;
	
	/** HTTP applications contain the loaded HTTP application objects. */
	private ServiceManager httpApplications = null;

	/** Live zone panels contain the loaded live extension panels. */
	private ServiceManager liveZonePanels = null;

	/** Root node of the tree model. */
	private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);

	/** The tree model. */
	private GenericTreeModel treeModel = new GenericTreeModel(treeNode);
	
	/**
	 * Install Path points to the directory where the application has been
	 * installed.
	 */
	private String installPath = "";

	/** Jar Path points to the Qnext jar. */
	private String jarPath = "";

	public IdentityValidator identityValidator = new IdentityValidator(this);

	/** Watches connection attempts and bans addresses that flood the listener. */
	public ConnectionOverseer connectionOverseer = new ConnectionOverseer(this);

	/** Persistance store contains the data objects that are saved to disk. */
	private CookieStore persistStore = new CookieStore(this);
	
	/** UDP Socket Manager. */
	public UdpManager udpSocketManager = new UdpManager(this);

	/** Default pointer. */
	public Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/** Wait pointer. */
	public Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);

	/** Version scanner object given at construction. */
	public VersionScanner versionScanner = null;

	/** Current Skin Object. */
	public Skin skin = null;

	/** Language token. */
	public String languageToken = null;

	/** Qnext Client object, the main application frame. */
	public Qnext qnextApp = null;

	/** Word Dictionary used by the spell checker. */
	public WordDictionary wordDictionary = null;

	/** Spell Checker. */
	public SpellChecker spellChecker = null;

	/** UserDictionary is the personal word dictionary. */
	public UserDictionary userDictionary = null;

	/** Redirect Name is the name of the class that implements the redirect interface. */
	private String redirectName = "Redirect";

	/** Skin name. */
	private String skinName = "brockton";

	public ChildConnectRegistry childConnectRegistry = new ChildConnectRegistry(this);
	
	/** The URL connector. */
	public QNURLConnector urlHandler = new QNURLConnector(this);

	/** Search window. */
	public SearchWindow searchHandler = null;

	public UdpTestInterface udpListener = new UdpTestInterface(this);

	/**
	 * File Chooser contains the swing JFileChooser. It is constructed only
	 * when the file chooser is first requested and then kept.
	 */
	private JFileChooser fileChooser = null;

	public ChildConnectRegistry childConnects = new ChildConnectRegistry(this);
	
	public ServerUrlSettings serverUrlSettings = new ServerUrlSettings(this);

	/** Pending Manager contains the list of undelivered messages. */
	public PendingManager pendingManager = null;

	/** Peer node event persist contains the node event actions. */
	public PeerNodeEventPersist peerNodeEventPersist = null;

	/** Public keys used to verify the service jars. */
	private PublicKey[] publicKeys = null;

	public static final NetworkHosts networkHosts = new NetworkHosts();

	/**
	 * The three caches stay null until initializeServer creates them.
	 */
	private CacheManager mainCache = null;

	private CacheManager peerDataCache = null;

	private CacheManager coverCache = null;

	public final NodeEventMonitor nodeEventMonitor = new NodeEventMonitor(this);

	/** The peer properties window. */
	private PeerPropertiesDialog peerPropertiesDialog = null;

	/** The zone properties window. */
	private ZonePropertiesDialog zonePropertiesDialog = null;

	/** Native link manages the link to the native module, if available. */
	public NativeLink nativeLink = null;

	/** The peer event handler. */
	public final PeerEventHandler peerEventHandler = new PeerEventHandler();

	/** The maintenance thread started with the network. */
	private MaintenanceThread maintenanceThread = null;

	/** Started signals that initializeServer() has completed. */
	private boolean started = false;

	/** Initialized indicates that the server initialization has ended. */
	private boolean initialized = false;

	/** Proxy Throttle controls the output bandwidth for proxy subscribers. */
	private ThrottledWriter proxyThrottle = new ThrottledWriter(throttleThreads,
                                                            "Bandwidth Throttle - Proxy subscribers",
                                                            true,
                                                            1024 * 24);

	/** Local Throttle controls the LAN output bandwidth. */
	private ThrottledWriter lanThrottle = new ThrottledWriter(throttleThreads,
                                                          "Bandwidth Throttle - Local area network",
                                                          false,
                                                          1024 * 10);

	/** Internet Throttle controls the internet output bandwidth. */
	private ThrottledWriter internetThrottle = new ThrottledWriter(throttleThreads,
                                                               "Bandwidth Throttle - Internet",
                                                               false,
                                                               1024 * 10);

	/** Localhost Throttle controls throttle for connections from self. */
	private ThrottledWriter localhostThrottle = new ThrottledWriter(throttleThreads,
                                                                "Bandwidth Throttle - Localhost",
                                                                false,
                                                                1024 * 10);

	/** Security Policy contains the sandbox security manager. */
	private SandboxSecurityManager securityPolicy = new SandboxSecurityManager(this);

	/** Production flag; selects the redirect address. */
	private static boolean production = false;

	/** Active Client, cached after the first lookup. */
	private PeerNodeClient activeClient = null;

	/** Emoticon Manager. */
	private EmoticonManager emoticonManager = null;

	/** Network policy, created in the constructor. */
	private UpnpManager networkPolicy = null;

	private ProxyManager proxyManager = new ProxyManager(this);

	/** Version list loader. */
	private VersionListLoader versionListLoader = null;

	private ClientSubscriberList subscriberList = new ClientSubscriberList();

	/** JavaHTTP Wrapper, created on first request. */
	private JavaHTTPWrapper javaHttpWrapper = null;

	/** Live desktop, created on first request. */
	private LiveDesktop liveDesktop = null;

	/** HTTP Command Parser. */
	private HTTPCommandParser commandParser = new HTTPCommandParser(this);

	/** Initializing flag. */
	private boolean initializing = false;

	/**
	 * applyState runs at the end of initialization and from logProxyRequirement.
	 */
	private ProxyConnection proxyConnection = new ProxyConnection(this);

	/** HTTP State. */
	private qnext.client.http.WebAppRegistry httpState = new qnext.client.http.WebAppRegistry();

	/** The contact icons. */
	private qnext.gui.contacts.ContactIcons contactIcons = new qnext.gui.contacts.ContactIcons();

	/** Active theme name. */
	private String themeNameValue = "";

	/** The contact window manager. */
	private ContactWindowManager contactWindowManager = new ContactWindowManager(this);

	/** The Qnext contacts panel. */
	private qnext.gui.contacts.ContactOperations contactOperations = new qnext.gui.contacts.ContactOperations(this);

	/** Config sync manager, registered as a peer event listener. */
	private ConfigSyncManager configSyncManager = new ConfigSyncManager(this);

	private ThemesMenuHandler themesMenuHandler = new ThemesMenuHandler(this);
	
	/** The Interactive Gaming interface. */
	private qnext.client.izones.IzoneManager izoneManager = new qnext.client.izones.IzoneManager(this);

	/** The help desk menu support. */
	private HelpDeskMenuController helpDeskMenuHandler = new HelpDeskMenuController(this);
	
	/** The Interactive Gaming zone peerMenu. */
	private qnext.client.izones.GameOfferListener izoneHandler = null;
	
	/** The help desk peerMenu. */
	private HelpDeskEventMenu helpDeskPeerMenu = null;

	/** The IconAPI object. */
	public IconAPI iconApi = new IconAPI();
	
	/** Event pump, also registered as the server layer event listener. */
	private EventPump eventPump = new EventPump(this);

	private ServerEventDispatcher serverEventDispatcher = new ServerEventDispatcher(this);

	/** The zone window. */
	private ZoneWindow zoneWindow = new ZoneWindow(this);

	/** The help desk HTTP application. */
	private HTTPHelpDesk helpDesk = null;

	/** The help desk viewer live panel. */
	private HTTPHelpDeskViewer helpDeskViewer = null;

	/** The help desk tracker. */
	private HelpDeskManager helpDeskTracker = null;
	
	/** Network started is true when the network has been started. */
	private boolean networkStarted = false;
	
	/** The server config lock. */
	private LockObject configLock = new LockObject();
	
	/** The server reconnect timer. */
	private ReconnectTimer reconnectTimer = new ReconnectTimer(this);

	/// <summary>
	/// Contains the case lookup table.
	/// </summary>
	private String[][] caseTable = null;

	/**
	 * Constructs a new Qnext Server object.
	 * 
	 * @param qnextApp
	 *            the main application frame
	 * @param versionScanner
	 *            the version scanner
	 * @param publicKeys
	 *            public keys used to verify the service jars
	 * @param installPath
	 *            the installation directory
	 * @param jarPath
	 *            the path of the Qnext jar
	 */
	public QnextServerCore(Qnext qnextApp, VersionScanner versionScanner, PublicKey[] publicKeys, String installPath,
			String jarPath) {
		this.qnextApp = qnextApp;
		this.publicKeys = publicKeys;
		this.versionScanner = versionScanner;
		try {

			// Initialize the JMF security and install the sandbox security manager
			//
			JMFSecurityManager.getJMFSecurity();
			// Failing to get the JMF security or to install the sandbox manager ends the process
			// with status 2. The help desk getters call getSecurityManager().checkPermission and
			// so use this manager.
			System.setSecurityManager(this.securityPolicy);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			System.err.println("JMF security issue");
			System.exit(2);
		}

		// Load the security configuration
		//
		this.securityPolicy.loadConfig();

		// Initialize the native link object
		//
		try {
			// A failure leaves nativeLink null.
			this.nativeLink = new NativeLink(utilityThreads, true);
		}
		catch (Exception ex) {
		}

		this.networkPolicy = new UpnpManager(this);

		// Check to see if the OEM ID property has been set. If so, then use this
		// value regardless.
		//
		try {
			// An empty property keeps the default 1000 and lets setOemId change it. A non-numeric
			// value still sets oemIdSet, because parseInt throws only after it, so the ID stays
			// 1000 and setOemId can no longer change it.
			String sOemId = AppProperties.getProperty("oemid", "");
			this.oemIdSet = (sOemId.length() > 0);
			if (this.oemIdSet)
				this.oemId = Integer.parseInt(sOemId);
		}
		catch (Exception ex) {
		}

		// Set the redirect name from the properties
		//
		this.setRedirectName(AppProperties.getProperty("redirect", "Redirect"));

		// Allocate the server layer object
		//
		this.refreshServerLayer();

		this.networkPolicy.startAcquirer();
		this.networkPolicy.completeStage(1);

		this.versionListLoader = new VersionListLoader(this);

		PeerNodeEventPersist.setServer(this);

		qnextApp.setSplashMessage(Qnext.getString("splash.loading.internal"));
		this.installPath = installPath;
		this.jarPath = jarPath;

		// Load the built-in data parsers
		//
		peerEventHandler.addListener(this.configSyncManager);
		// Prefix matching is on the dotted class name, so classes in subpackages such as
		// qnext.client.server.parser.extension also pass the prefix and are kept out only by the
		// PeerDataParser type test. This first scan of jarPath is cached in classNamesByJar and
		// reused by the built-in loads below.
		this.dataParsers = loadInstances(
			null,
			jarPath,
			"qnext.client.server.parser",
			"qnext.client.internal.PeerDataParser",
			"",
			false, null);

		// Allocate the empty collections
		//
		this.httpApplications = new ServiceManager();
		// These managers must exist before loadServices below adds plugin objects to them.
		this.clients = new ServiceManager();
		this.services = new ServiceManager();
		this.configurations = new ServiceManager();
		this.nodeMenus = new ServiceManager();
		
		// Load the built-in live zone panels
		//
		this.liveZonePanels = loadInstances(
			null,
			jarPath,
			"qnext.client.live",
			"qnext.client.implement.LiveZonePanel",
			"",
			false, null);

		// Passing the existing manager appends the explorer panels to the live panels loaded
		// above.
		this.liveZonePanels = loadInstances(
			this.liveZonePanels,
			jarPath,
			"qnext.client.explorer",
			"qnext.client.implement.LiveZonePanel",
			"",
			false, null);

		// createDataParser attaches these extensions to new parsers whose class equals forClass().
		this.parserExtensions = loadInstances(
			null,
			jarPath,
			"qnext.client.server.parser.extension",
			"qnext.client.internal.ParserExtension",
			"",
			false, null);

		qnextApp.setSplashMessage(Qnext.getString("splash.loading.external"));
		// Runs after every manager is allocated; it also registers the izone and help desk menus
		// ahead of plugin menus.
		this.loadServices(installPath);
		qnextApp.setSplashMessage(Qnext.getString("splash.server.initialization"));
	}

	/// <summary>
	/// Sets the case table.
	/// </summary>
	/// <param name="aCaseTable">Contains the case table.</param>
	public void setCaseTable(String[][] aCaseTable) {
		this.caseTable = aCaseTable;
	}

	/// <summary>
	/// Returns the case table.
	/// </summary>
	public String[][] getCaseTable() {
		// Returns the stored array itself, so changes made by the caller alter the table held
		// here.
		return this.caseTable;
	}

	/** Sets the visible state of the zone window. */
	public void setZoneVisible(boolean visible) {
		// Create the visibility/focus request
		//
		SWOP swopBegin = new SWOP(SWOP.OP_SHOW_FRAME, zoneWindow, Boolean.valueOf(true));
		SWOP swops[] = {swopBegin, new SWOP(SWOP.OP_FRAME_TO_FRONT, zoneWindow, null)};

		// Execute the operation
		//
		SWOP.go(swops, visible);
	}

	/** Gets the zone window. */
	public ZoneWindow getZoneWindow() {
		return zoneWindow;
	}

	/** Gets the event pump. */
	public EventPump getEventPump() {
		return eventPump;
	}

	/** Gets the server event dispatcher. */
	public ServerEventDispatcher getServerEventDispatcher() {
		return serverEventDispatcher;
	}

	/** Gets the help desk peer menu. */
	public HelpDeskEventMenu getHelpDeskPeerMenu() {
		// Check the security of this call
		//
		java.lang.System.getSecurityManager().checkPermission(new QnextPermission("HelpDesk PeerMenu"));
		// Reached only when checkPermission did not throw a SecurityException.
		return helpDeskPeerMenu;
	}
	
	/** Gets the help desk tracker. */
	public HelpDeskManager getHelpDeskTracker() {
		// Check the security of this call
		//
		java.lang.System.getSecurityManager().checkPermission(new QnextPermission("HelpDesk Tracker"));
		return helpDeskTracker;
	}

	/** Gets the Izone peer menu. */
	public qnext.client.izones.GameOfferListener getIzoneHandler() {
		return izoneHandler;
	}

	/** Gets the API for accessing icons. */
	public IconAPI getIconApi() {
		return iconApi;
	}

	/** Gets the config sync manager. */
	public ConfigSyncManager getConfigSyncManager() {
		return configSyncManager;
	}

	/** Gets the Interactive Gaming interface. */
	public qnext.client.izones.IzoneManager getIzoneManager() {
		return izoneManager;
	}

	/** Gets the theme menu handler */
	public ThemesMenuHandler getThemesMenuHandler() {
		return themesMenuHandler;
	}

	/** Gets the help desk menu handler. */
	public HelpDeskMenuController getHelpDeskMenuHandler() {
		// Check the security of this call
		//
		java.lang.System.getSecurityManager().checkPermission(new QnextPermission("HelpDesk Menu Handler"));
		return helpDeskMenuHandler;
	}
	
	/// <summary>
	/// Function to show an alert.
	/// </summary>
	/// <param name="aTitle">Contains the title.</param>
	/// <param name="anError">Contains the error body.</param>
	public void showAlert(String aTitle, String anError) {
		String[] btns = new String[1];
		btns[0] = skin.findStringTableEntry("close");
		AlertDialog.doAlert(
			this,
			Skin.findImage("Common.Error"),
			"notify",
			getFrame(),
			anError,
			aTitle,
			btns,
			1);
	}

	/**
	 * Verify startup verifies the socket bindings and forces a restart if a
	 * restart possibility exists.
	 */
	public void verifyStartup() {
		// Try to listen on the main server port
		//
		boolean success = connectionManager.addListener(getNetworkPolicy().getTcpPort(), true);
		if (!success) {
			// On port 443, restart the application
			//
			if (this.networkPolicy.getTcpPort() == PeerConstants.WEB_PORT_SSL) {
				// The restart is requested first; whenever applicationRestart returns, the alert
				// and System.exit(-1) below still follow.
				this.serverBridge.applicationRestart();
			}

			this.qnextApp.hideSplash();

			// Show a message box
			//
			String sTitle = skin.findStringTableEntry("start.fatal.title.1");
			String sBody = skin.findStringTableEntry("start.fatal.body.1");
			sBody =
				Toolbox.replaceAll(sBody, "%1", Integer.toString(getNetworkPolicy().getTcpPort()));
			showAlert(sTitle, sBody);

			// Exit the application
			//
			System.exit(-1);
		}

		// Place another listener on port 80 only if in monitor mode
		// and listening on 443.
		//
		if (ProxySettings.getInstance().isMonitor()) {
			if (this.networkPolicy.getTcpPort() == PeerConstants.WEB_PORT_SSL) {
				// The result of the extra port 80 listener is not checked, so failing to bind it
				// does not stop startup.
				this.connectionManager.addListener(PeerConstants.WEB_PORT_CLEAR, false);
			}
		}
	}

	/** Resets the connections of the connection manager. */
	public void resetConnections() {
		this.connectionManager.removeAll();
	}

	/** Gets the individual contact operations. */
	public qnext.gui.contacts.ContactOperations getContactOperations() {
		return contactOperations;
	}

	/** Gets the main cache. */
	public CacheManager getMainCache() {
		return mainCache;
	}

	/** Gets the peer data cache. */
	public CacheManager getPeerDataCache() {
		return peerDataCache;
	}

	/** Gets the cover art cache. */
	public CacheManager getCoverCache() {
		return coverCache;
	}

	/** Gets the HTTP Command Parser. */
	public HTTPCommandParser getCommandParser() {
		return commandParser;
	}

	/** Gets the java HTTP wrapper. */
	public JavaHTTPWrapper getJavaHttpWrapper() {
		// Allocate the HTTP wrapper 
		//
		if (javaHttpWrapper == null) {
			// Created once and cached; later calls return the same wrapper with the command parser
			// already set.
			javaHttpWrapper = (JavaHTTPWrapper)this.createLivePanel("QNLIVE.JAVA_HTTP_WRAPPER");
			javaHttpWrapper.setParser(commandParser);
		}

		// Return the initialized wrapper
		//
		return javaHttpWrapper;
	}

	/** Gets the live desktop panel. */
	public LiveDesktop getLiveDesktop() {
		// Allocate the desktop
		//
		if (liveDesktop == null)
			liveDesktop = (LiveDesktop) this.createLivePanel("QNLIVE.DESKTOP");

		// Return the initialized desktop
		//
		return liveDesktop;
	}

	/** Gets the contact window manager. */
	public ContactWindowManager getContactWindowManager() {
		return contactWindowManager;
	}

	/** Gets the subscriber list. */
	public ClientSubscriberList getSubscriberList() {
		return subscriberList;
	}

	/** Gets the contact icons. */
	public qnext.gui.contacts.ContactIcons getContactIcons() {
		return contactIcons;
	}

	/** Gets the version list loader. */
	public VersionListLoader getVersionListLoader() {
		return this.versionListLoader;
	}

	/**
	 * Marks whether the jar of the given class loader is listed in the
	 * version collection.
	 */
	private void updateJarStatus(ExternalClassLoader classLoader) {
		// Any exception, including a null loader, leaves the loader's trust unchanged.
		try {
			// The jar path has to start with the install path. Example: install "C:\Q\" and jar
			// "C:\Q\services\a.jar" give "services\a.jar", then "services/a.jar" for the lookup.
			String relativePath = classLoader.getJarPath().substring(this.getInstallPath().length());
			relativePath = relativePath.replace('\\', '/');
			classLoader.setServerTrust(this.versionListLoader.getVersionCollection().findByName(relativePath) != null);
		}
		catch (Throwable ex) {
		}
	}

	/**
	 * Sets a new theme. If two themes have the same name, they are equivalent,
	 * except for the "static" theme which is always reloaded.
	 */
	public void setTheme(String themeText, BackgroundImageSettings bg) {
		// Verify the parameters
		//
		if (themeText == null)
			themeText = "theme";
		if (themeText.length() == 0)
			themeText = "theme";

		// Skip the load if the theme is already active
		//
		if (themeText.equalsIgnoreCase(this.themeNameValue)) {
			// Equal names, compared case-insensitively, skip the reload, except "static", which is
			// reloaded every time.
			if (!themeText.equalsIgnoreCase("static"))
				return;
		}

		// Example: theme "blue" loads installPath + "resources/themes/blue.jar".
		String jarPath = this.getInstallPath() + "resources/themes/" + themeText + ".jar";
		// Any failure, such as a missing jar, retries once with "theme"; if "theme" itself fails,
		// the previous theme stays active.
		try {
			// Load the theme from disk
			//
			Theme theme = skin.getThemeManager().loadTheme(jarPath, false);
			if (bg != null) {
				// Set the static value in the library.
				//
				(theme).getStaticLibrary().put("theme.static", bg);
			}

			skin.getThemeManager().setActiveTheme(theme);
			// The name is recorded only after the theme is active, so a failed load keeps the old
			// name and a later call for the same name retries it.
			this.themeNameValue = themeText;
		}
		catch (Throwable ex) {
			// Fall back to the default theme, unless that is the one that failed
			//
			if (!themeText.equalsIgnoreCase("theme"))
				this.setTheme(null, null);
		}
	}

	public Theme getActiveTheme() {
		return skin.getThemeManager().getActiveTheme();
	}

	public String getThemeName() {
		return this.themeNameValue;
	}

	/** Gets the HTTP state. */
	public qnext.client.http.WebAppRegistry getHttpState() {
		return httpState;
	}

	/** Gets the proxy manager. */
	public ProxyManager getProxyManager() {
		return proxyManager;
	}

	/* Gets the network policy. */
	public UpnpManager getNetworkPolicy() {
		return networkPolicy;
	}

	/* Gets the security manager. */
	public SandboxSecurityManager getPolicyManager() {
		/// Gets the sandbox security policy.
		//
		return securityPolicy;
	}

	/**
	 * isStarted method reports the started state.
	 */
	public boolean isStarted() {
		return started;
	}

	/** Gets the initialized state. */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the shared <code>JFileChooser</code>, creating it on the first
	 * request.
	 */
	public JFileChooser getFileChooser() {
		// Initialize the file chooser
		//
		if (fileChooser == null)
			fileChooser = new JFileChooser();

		// Return the active file chooser
		//
		return fileChooser;
	}

	/** getPendingStore method returns the pending store object. */
	public PeerInitiatorManager getPendingStore() {
		return this.pendingStore;
	}

	/** Gets the proxy connection. */
	public ProxyConnection getProxyConnection() {
		return proxyConnection;
	}

	/** Gets the emoticonManager for the current host. */
	public EmoticonManager getEmoticonManager() {
		return this.emoticonManager;
	}

	/** Adds a debug tag. */
	public void addDebugToken(String token) {
		// Keeps the list free of duplicates, so writeConfigFile writes each token once.
		if (!debugTokens.contains(token))
			debugTokens.add(token);
	}

	/** Gets the throttle for the given type. */
	public ThrottledWriter getThrottle(int type) {
		// 2 selects internet, 3 proxy and 1 LAN; every other value, including 0 and negatives,
		// gets the localhost throttle.
		if (type == 2)
			return internetThrottle;
		else if (type == 3)
			return proxyThrottle;
		else if (type == 1)
			return lanThrottle;
		else
			return localhostThrottle;
	}

	public boolean hasDebugToken(String val) {
		return debugTokens.contains(val);
	}

	public String getRedirectName() {
		return this.redirectName;
	}

	public int getOemId() {
		return oemId;
	}

	public void setOemId(int oemId) {
		// A value fixed by the "oemid" property wins and the argument is ignored, but the current
		// ID is still pushed to the server layer.
		if (!oemIdSet) {
			this.oemId = oemId;
		}

		// Update the server layer object so that the redirect
		// server can account for the new/changed OEM ID.
		//
		if (this.serverLayer != null)
			this.serverLayer.setOemID(this.getOemId());
	}

	/** Creates a server layer for the given server address; refreshServerLayer stores it. */
	public QnextServerLayer createServerLayer(String server) {
		// The class name is "qnext.client.redirect." plus the redirect name, so the constructor
		// sets that name from the "redirect" property before its first refreshServerLayer.
		try {
			// Create the instance of the redirect server
			//
			QnextServerLayer layer =
				(QnextServerLayer) ClassLoader.getSystemClassLoader().loadClass(
						"qnext.client.redirect." + getRedirectName()).newInstance();

			// Set the traffic debug setting
			//
			layer.setDebug(
				AppProperties.getProperty("redirect_debug", "false").equalsIgnoreCase(
					"true"));

			// Set the preferred server value
			//
			if (server != null)
				layer.setServer(server);
			else
				layer.setServer(
					production
						? "https://redirect2.provider.example/app/redirect"
						: "https://redirect.provider.example/app/redirect");

			// Add the event listener
			//
			layer.addServerEventListener(serverEventDispatcher);

			// Update the OEM ID
			//
			layer.setOemID(this.getOemId());
			return layer;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		catch (Error ex) {
			ex.printStackTrace();
		}
		// Any failure returns null, and refreshServerLayer stores that null in serverLayer; the
		// next refresh then uses the default address.
		return null;
	}

	public void refreshServerLayer() {
		// Keep the server address of the current instance
		//
		String server = null;
		// The address of the old layer carries over, so a refresh keeps the server chosen earlier
		// instead of the default.
		if (this.serverLayer != null)
			server = this.serverLayer.getServer();

		// Recreate the server layer
		//
		this.serverLayer = createServerLayer(server);
	}

	private void setRedirectName(String name) {
		this.redirectName = name;
	}

	/** Sets the production flag. */
	public static void setProduction(boolean pb) {
		// For the server layer, only the default address of a newly created layer reads this flag;
		// refreshServerLayer keeps the old address, so a change after the first layer exists does
		// not alter it.
		production = pb;
	}

	/** Gets the production flag. */
	public static boolean isProduction() {
		return production;
	}

	/** Loads the first installed dictionary matching the language into the SpellChecker. */
	public boolean loadDictionary() {
		String[] tokens = new String[3];
		tokens[0] = Skin.getFullLanguageToken();
		tokens[1] = Skin.getPartialLanguageToken();
		tokens[2] = "default";

		// Tries the full language token, then the partial one, then "default"; the first file that
		// exists and loads wins. A file that fails to load falls through to the next, and on false
		// the previous wordDictionary and spellChecker stay.
		for(int i = 0; i < tokens.length; i++) {
			String check = installPath + "dictionaries/" + tokens[i] + ".dic";
			if(new File(check).exists()) {
				try {
					wordDictionary = new WordDictionary(check, null);
					spellChecker = new SpellChecker(wordDictionary);
					return true;
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Return the final result
		//
		return false;
	}

	/** Gets the qnext directory. */
	public String getQnextDirectory() {
		return installPath + "qnext";
	}

	/** Updates the open properties window, if any. */
	public void notifyUsernameChanged(int accountUid, final String username) {
		// The caller blocks until the dispatch thread has run this; nothing happens if no
		// properties window has been opened.
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				if (peerPropertiesDialog != null) {
					peerPropertiesDialog.onUsernameChanged(accountUid, username);
				}
			}
		});
	}

	/** Shows the peer properties window for the given account. */
	public void showPeerProperties(int accountUid, final String username) {
		// A hidden window is replaced by a new dialog instead of being reused.
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				// Allocate the window as necessary
				//
				if (peerPropertiesDialog == null || !peerPropertiesDialog.isDialogVisible()) {
					if (peerPropertiesDialog != null)
						peerPropertiesDialog.close();
					peerPropertiesDialog = new PeerPropertiesDialog(QnextServerCore.this);
				}

				// Update the property view
				//
				peerPropertiesDialog.loadPeer(accountUid, username);
			}
		});
	}

	/** UpdatePropertyValue command. */
	public void updatePropertyValue(int peerUid, int zoneUid, Zone entry) {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				// Update the property
				//
				if (zonePropertiesDialog != null)
					zonePropertiesDialog.handleResponse(peerUid, zoneUid, entry);
			}
		});
	}

	/**
	 * ShowPropertiesDialog method displays the properties dialog window for
	 * the specified node.
	 */
	public void showPropertiesDialog(
		final PeerNodeClient peerNode,
		final PeerNodeEntry entry,
		final Window relative) {
		// Show the window
		//
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				// A hidden dialog is replaced rather than shown again.
				if (zonePropertiesDialog == null
					|| !zonePropertiesDialog.isDialogVisible())
					zonePropertiesDialog = new ZonePropertiesDialog(QnextServerCore.this);
				zonePropertiesDialog.show(relative, peerNode, entry, true);
			}
		});
	}

	/** Methods that get and set the current skin name. */
	public String getSkinName() {
		return skinName;
	}

	public void setSkinName(String name) {
		this.skinName = name;
	}

	/** Sets the language token. */
	public void setLanguageToken(String value) {
		languageToken = value;
	}

	/** Gets the language token. */
	public String getLanguageToken() {
		return languageToken;
	}

	/** Stops the server. */
	public void stopServer(boolean stop) {
		qnextApp.stop(stop);
	}

	/** getFrame method returns the main application frame. */
	public JFrame getFrame() {
		return qnextApp;
	}

	/** Returns the application data directory. */
	public static String getAppDataDirectory() {
		return DebugLoggers.getBasePath();
	}

	/** Returns the installation directory. */
	public String getInstallPath() {
		return installPath;
	}

	/** Returns the directory of the current account. */
	public String getUserDirectory() {
		// Example: account 42 gives getAppDataDirectory() + "42/".
		return getAppDataDirectory() + accountManager.getCurrentId() + "/";
	}

	/** Returns the directory of the given account. */
	public String getAccountDirectory(Account account) {
		return getAppDataDirectory() + account.getUid() + "/";
	}

	/** getJarPath method returns the path of the Qnext jar. */
	public String getJarPath() {
		return jarPath;
	}

	/** Returns the path of the core layout jar. */
	public String getLayoutJarPath() {
		// Concatenation adds no separator, so the install path has to end with one; for example,
		// "/opt/q/" gives "/opt/q/resources/layouts/layout_core.jar".
		return getInstallPath() + "resources/layouts" + "/" + "layout_core.jar";
	}

	/** Returns the file name of the Qnext jar. */
	public String getJarName() {
		// Only '/' counts as a separator; with none, lastIndexOf gives -1 and the whole path is
		// returned. Only a null jarPath reaches the "qnext.jar" fallback.
		try {
			// Parse out the simple name
			//
			return jarPath.substring(jarPath.lastIndexOf("/") + 1);
		}
		catch (Exception ex) {
		}
		return "qnext.jar";
	}

	/** The tree model. */
	public GenericTreeModel getTreeModel() {
		return treeModel;
	}

	/** Server host object container - which allows multiple users. */
	public PeerThreadList getAccountManager() {
		return accountManager;
	}

	/** Contains the server persist cookie store. */
	public CookieStore getPersistStore() {
		return persistStore;
	}

	/**  Gets the zone manager. */
	public ZoneManager getZoneManager() {
		return zoneManager;
	}

	/** Gets the request queue. */
	public ConnectorPool getRequestQueue() {
		return requestQueue;
	}

	/** getDefaultNodeMenu method returns the first node menu flagged as default. */
	public PeerNodeMenu getDefaultNodeMenu() {
		ServiceManager list = getNodeMenus();
		// Registration order decides: loadServices adds the izone and help desk menus before any
		// plugin menu.
		for (int n = 0; n < list.size(); n++) {
			PeerNodeMenu peerMenu = (PeerNodeMenu) list.get(n);
			if (peerMenu.isDefault())
				return peerMenu;
		}
		return null;
	}

	/** Gets the installed services. */
	public ServiceManager getServices() {
		return services;
	}

	/** Gets the installed HTTP applications. */
	public ServiceManager getHttpApplications() {
		return this.httpApplications;
	}

	/** Gets the installed clients. */
	public ServiceManager getClients() {
		return clients;
	}

	/** Gets the installed live zone panels. */
	public ServiceManager getLiveZonePanels() {
		return this.liveZonePanels;
	}

	/** Gets the installed service configurations. */
	public ServiceManager getConfigurations() {
		return configurations;
	}

	/** Gets the installed node menus. */
	public ServiceManager getNodeMenus() {
		return nodeMenus;
	}

	/** Passes the value to the user tree of the main frame. */
	public void setUserTreeMode(int mode) {
		qnextApp.getUserTree().setMode(mode);
	}

	/** Offers a node event to the node menus until one of them handles it. */
	public void notifyNodeEvent(final PeerNode node, final NodeEvent event) {
		if (event != null && node != null) {
			Toolbox.invokeLater(new Runnable() {
				public void run() {
					Object[] objs = nodeMenus.toArray();
					// Stops at the first menu whose eventActivated returns true; later menus do
					// not see the event. A null node or event posts nothing.
					for (int n = 0; n < objs.length && !((PeerNodeMenu) objs[n]).eventActivated(node.getUID(), event); n++) {
					}
				}
			});
			return;
		}
	}

	/** notifyNodeAdded informs the node menus that a node has been added. */
	public void notifyNodeAdded(final int uid) {
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				Object[] objs = nodeMenus.toArray();
				for (int n = 0; n < objs.length; n++) {
					((PeerNodeMenu) objs[n]).nodeAdd(uid);
				}
			}
		});
	}

	/**
	 * notifyNodeRemoved removes the pending messages of the node and informs
	 * the node menus that the node has been removed.
	 */
	public void notifyNodeRemoved(final int uid) {
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				// pendingManager is created in initializeServer. The node's pending messages are
				// dropped before the menus hear of the removal.
				pendingManager.remove(uid);

				// Inform the peerMenu objects
				//
				Object[] objs = nodeMenus.toArray();
				for (int n = 0; n < objs.length; n++) {
					((PeerNodeMenu) objs[n]).nodeRemove(uid);
				}
			}
		});
	}

	/** notifyNodeChanged informs the node menus that a node has changed. */
	public void notifyNodeChanged(final PeerNode node) {
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				Object[] objs = nodeMenus.toArray();
				for (int n = 0; n < objs.length; n++) {
					((PeerNodeMenu) objs[n]).nodeChanged(node.getUID());
				}
			}
		});
	}

	/** Passes a menu action to the given menu on the event thread. */
	public void dispatchMenuAction(final PeerNodeMenu menu, final int menuCommand, final String menuData) {
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				menu.actionPerformed(menuCommand, menuData);
			}
		});
	}

	/**
	 * notifyNodeUpdate posts a friend event and informs the node menus that a
	 * node has been updated.
	 */
	public void notifyNodeUpdate(final PeerNode node, final boolean remote) {
		// The friend event is posted on the caller's thread, before the menus are told on the
		// event thread.
		peerEventHandler.postEvent(new FriendEvent(node.getUID(), FriendEvent.STATE_CHANGE));

		// For remote updates, pending messages are processed before the menus get nodeUpdate.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				// Process the pending messages of the node
				//
				if (remote)
					pendingManager.process(node.getUID());

				// Inform the peerMenu objects
				//
				Object[] objs = nodeMenus.toArray();
				for (int n = 0; n < objs.length; n++) {
					((PeerNodeMenu) objs[n]).nodeUpdate(node.getUID(), remote);
				}
			}
		});
	}

	/** findNodeMenuByClass method returns the node menu of the given class, if any. */
	public PeerNodeMenu findNodeMenuByClass(Class clss) {
		Object[] objs = nodeMenus.toArray();
		for (int n = 0; n < objs.length; n++) {
			// Exact class match; instances of subclasses of clss are not returned.
			if (objs[n].getClass() == clss) {
				return (PeerNodeMenu) objs[n];
			}
		}
		return null;
	}

	/** findNodeMenuByName method returns the node menu with the given name, if any. */
	public PeerNodeMenu findNodeMenuByName(String name) {
		Object[] objs = nodeMenus.toArray();
		for (int n = 0; n < objs.length; n++) {
			PeerNodeMenu menu = (PeerNodeMenu) objs[n];
			// Case-insensitive; the first match in registration order wins.
			if (menu.getName().equalsIgnoreCase(name)) {
				return menu;
			}
		}
		return null;
	}

	/** Gets the current user identifier. */
	public int getActiveUid() {
		return accountManager.getCurrentId();
	}

	/** Gets the Active client. */
	public PeerNodeClient getActiveClient() {
		// Once found, the client is cached and returned without a new lookup; a failed or
		// non-client lookup is not cached and is retried next time.
		if (this.activeClient != null)
			return this.activeClient;
		try {
			// Fetch the client and update the object
			//
			PeerNode user = accountManager.getCurrentEntry().getPeers().findNodeByUid(getActiveUid());
			if (!(user instanceof PeerNodeClient))
				return null;
			this.activeClient = (PeerNodeClient) user;
			return activeClient;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/** Returns the route type of the given thread and client. */
	public int computeRouteType(PeerThread thread, PeerNodeClient node) {
		// 0 for the own account's thread, 1 when classifyConnection reports the same subnet,
		// otherwise 2.
		if (thread.getUid() == getActiveUid()) {
			return ROUTE_NONE;
		}
		else if (classifyConnection(node) == 1)
			return ROUTE_DIRECT;
		return 2;
	}

	/* Normalizes an address string. */
	private String normalizeAddress(String address) {
		IpAddress ipAddr = new IpAddress(address);
		return ipAddr.getAddress();
	}

	/**
	 * IsLocalSubnet method returns 1 when the specified IP address is the
	 * loopback or on the local subnet, else 0. The address may be in the
	 * format ip1-ip2, in which case only the first part is checked.
	 */
	public int isLocalSubnet(String address) {
		if (address.indexOf("-") > 0) {
			address = address.substring(0, address.indexOf("-"));

		}

		// If this is a loopback, we accept
		//
		if (address.equals("127.0.0.1"))
			return 1;

		// Verify that the address is in the same subnet
		//
		boolean subnet = false;
		try {
			// First compared with this host's address under the local mask, then with the active
			// client's second address under the external mask.
			String networkAddress = networkHosts.localHost().getHostAddress();
			subnet = NetworkHosts.isSubnet(
				networkAddress,
				address,
				ProxySettings.getInstance().getLocalMask());
				
			// If the first comparison fails, check against the external address
			//
			if (!subnet) {
				PeerNodeClient host = getActiveClient();
				if (host.isIPSet()) {
					String[] addresses = host.getIPList(false);
					if (addresses.length > 1) {
						String hubAddress = normalizeAddress(addresses[1]);
						subnet = NetworkHosts.isSubnet(
							hubAddress,
							address,
							ProxySettings.getInstance().getExternalMask());
					}
				}
			}
		}
		catch (Throwable ex) {
			// Any failure, such as an unresolved local host or no active client, reports 0.
			return 0;
		}

		// Return the value based on the result
		//
		return (subnet ? 1 : 0);
	}

	/**
	 * classifyConnection method returns 1 when the specified node is the
	 * active client or reachable on the same subnet, else 0.
	 */
	public int classifyConnection(PeerNodeClient node) {
		// Get the host client
		//
		PeerNodeClient host = this.getActiveClient();

		// A node compared with the active client itself counts as same subnet.
		if (node.getUID() == host.getUID()) {
			return 1;
		}

		// Determine if the user object has an IP set
		//
		if (!node.isIPSet()) {
			return 0;
		}

		// Determine if the host client has an IP set
		//
		if (!host.isIPSet()) {
			return 0;
		}

		// Index 0 is compared under the local mask and index 1 under the external mask. Both lists
		// need at least two entries, otherwise 0; equal second entries return 1 at once.
		String[] localIp = host.getIPList(false);
		if (localIp.length < 2) {
			return 0;
		}

		String[] otherIps = node.getIPList(false);
		if (otherIps.length < 2) {
			return 0;
		}

		// IF the external addresses match, return same subnet
		//
		if (localIp[1].equals(otherIps[1])) {
			return 1;
		}
		else {
			// Compare the local addresses
			//
			String localAddress = normalizeAddress(localIp[0]);
			String otherAddress = normalizeAddress(otherIps[0]);
			// Local addresses outside one subnet end the check with 0, before the external mask is
			// tried.
			if (!NetworkHosts.isSubnet(localAddress, otherAddress, ProxySettings.getInstance().getLocalMask()))
				return 0;

			// IF both hosts report equal local and external addresses
			//
			if (otherIps[0].equals(otherIps[1])) {
				// Reached only after the local subnet test passed, so when each host reports the
				// same first and second address the result is 1.
				if (localIp[0].equals(localIp[1])) {
					if (NetworkHosts.isSubnet(
						localAddress,
						otherAddress,
						ProxySettings.getInstance().getLocalMask())) {
						return 1;
					}
				}
			}

			// Next, determine if the external addresses are in the same subnet
			//
			localAddress = normalizeAddress(localIp[1]);
			// Otherwise the second addresses decide under the external mask.
			otherAddress = normalizeAddress(otherIps[1]);
			if (NetworkHosts.isSubnet(
				localAddress,
				otherAddress,
				ProxySettings.getInstance().getExternalMask())) {
				return 1;
			}
		}

		return 0;
	}

	/** Gets the proxy flags. */
	public int getProxyFlags() {

		int flags = 0;

		// IF proxy is required, add the flag
		//
		if (isProxyRequired()) {
			flags |= PeerConstants.CONNECT_PROXY_REQUIRED;
		}

		// Bit 1 marks a required proxy and the proxy mode is ORed in; for example, required with
		// mode 2 gives 3.
		return flags | this.getProxyMode();
	}

	/** Gets the proxy mode. */
	public int getProxyMode() {
		return this.networkPolicy.getMaxPortMappings();
	}

	/** Direct connections are not allowed on port 443 unless a proxy is required. */
	public boolean isDirectAllowed() {
		// Port 443 without a required proxy is the one case that disallows direct connections.
		if (!isProxyRequired() && getNetworkPolicy().getTcpPort() == PeerConstants.WEB_PORT_SSL)
			return false;
		return true;
	}

	/** isProxyRequired method returns the proxy required state */
	public boolean isProxyRequired() {
		return this.networkPolicy.waitForAcquirer();
	}

	/** Logs the current proxy requirement status. */
	public void logProxyRequirement() {
		DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO,
			"Proxy required set to: " + isProxyRequired());
		
		this.proxyConnection.applyState();
	}

	/** Gets the root node. */
	public DefaultMutableTreeNode getRootNode() {
		return treeNode;
	}

	@Override
	public String toString() {
		return "Qnext Server";
	}

	/// <summary>
	/// Logs the objects of a list.
	/// <param name="list">Contains the list.</param>
	/// <param name="name">Contains the name.</param>
	/// </summary>
	private void logList(List list, String name) throws Exception {
		if (list != null) {
			System.out.println(name + " found: " + list.size());
			for (int n = 0; n < list.size(); n++) {
				// Fetch the object
				//
				Object o = list.get(n);

				// Log the object
				//
				System.out.println("Class name: " + o.getClass().getName());
				System.out.println("Class loader: " + o.getClass().getClassLoader());
				System.out.println("Object response: \"" + o.toString() + "\"");
			}
		}

		// Additionally, write an empty line to separate the lists
		//
		System.out.println("");
	}

	/// <summary>
	/// Function that dumps the system diagnostics.
	/// </summary>
	private void dumpDiagnostics() {
		System.out.println("");

		// Print the host accounts
		//
		System.out.println("Host user account(s): " + (this.accountManager.getCount() - 1));
		// Entry 0 is not listed, hence the count minus one; writeConfigFile skips it the same way.
		for (int n = 1; n < this.accountManager.getCount(); n++) {
			Account account = this.accountManager.getEntry(n);
			System.out.println("" + account.getName() + "-UID:" + account.getUid());
		}

		// Print the active account
		//
		System.out.println("");
		System.out.println("Active account");
		System.out.println(
			""
				+ accountManager.getCurrentEntry().getName()
				+ "-UID: "
				+ accountManager.getCurrentId());

		// Print the proxy settings
		//
		System.out.println("");
		if (this.isProxyRequired()) {
			System.out.println("The server reported this connection requires peer proxy management");
		}
		else {
			System.out.println("The server reported this connection does not require peer proxy management");
		}

		// List the friends
		//
		System.out.println("");
		System.out.println("" + accountManager.getCurrentEntry().getPeers().getNodeCount() + " base peer nodes in tree model");

		// Find all the peer clients on the tree
		//
		ArrayList list =
			accountManager.getCurrentEntry().getPeers().getFilteredNodes(false, true, false, false, false, false, false);
		System.out.println("" + list.size() + " unique peer node(s) in active account");
		for (int n = 0; n < list.size(); n++) {
			PeerNodeClient user = (PeerNodeClient) list.get(n);
			System.out.println("" + user.getName() + "-UID:" + user.getUID());
			System.out.println("\tIP Resolution: " + user.getIP());

			// List the zones of the user
			//
			ArrayList zones = accountManager.getCurrentEntry().collectZones(user.getUID());
			System.out.println("\tUser has access to " + zones.size() + " zone(s)");
			for (int zn = 0; zn < zones.size(); zn++) {
				Zone zone = (Zone) zones.get(zn);
				if (zone != null)
					System.out.println("\t" + zone.getName() + "-UID:" + zone.getUid());
			}
		}

		// List the zones of the active account
		//
		System.out.println("");
		qnext.client.user.ZoneManager userZones = accountManager.getCurrentEntry().getZones();
		System.out.println("" + userZones.size() + " user zone(s) attached to active account");
		for (int n = 0; n < userZones.size(); n++) {
			Zone zone = userZones.get(n);
			System.out.println("");
			System.out.println("" + zone.getName() + "-UID:" + zone.getUid());
			System.out.println("\t" + zone.getServiceCount() + " service(s) attached to this zone");
			for (int sn = 0; sn < zone.getServiceCount(); sn++) {
				try {
					// Print the service information
					//
					ServiceInstance instance = zone.getServiceAt(sn);
					System.out.println("\tService ID: " + instance.getName());
					// A fresh service instance is created just to read its name and versions.
					PeerService serv = this.createService(instance.getName());
					if (serv != null) {
						System.out.println("\tService Status: OK");
						System.out.println("\tService Name: " + ServiceFormatter.getName(serv));
						System.out.println("\tService Version: " + ServiceFormatter.getVersion(serv));
						System.out.println("\tService Client ID: " + ServiceFormatter.getClientId(serv));
						System.out.println("\tService Client Version: " + ServiceFormatter.getClientVersion(serv));
					}
					else {
						System.out.println("\tService Status: ERROR - unable to initialize");
					}
					System.out.println("\tWidth: " + instance.getWidth());
					System.out.println("\tHeight: " + instance.getHeight());
					System.out.println("\tAnchor: " + instance.getAnchor());
					System.out.println("\tClient Instance Data: " + instance.getData().length() + " bytes");

					// Print an empty line for spacing
					//
					if (sn != zone.getServiceCount() - 1)
						System.out.println("");
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				catch (Error ex) {
					ex.printStackTrace();
				}
			}
		}

		// Enumerate the other lists
		//
		System.out.println("");
		try {
			// A failure in one list stops the remaining lists.
			logList(this.dataParsers, "Data Parsers");
			logList(this.services, "Host Services");
			logList(this.clients, "Host Clients");
			logList(this.configurations, "Host Configurations");
			logList(this.liveZonePanels, "Live Extensions");
			logList(this.nodeMenus, "External Node Menus");
			logList(this.parserExtensions, "Native Parser Extensions");
			logList(this.httpApplications, "HTTP Applications");
		}
		catch (Exception ex) {
		}
	}

	/** Returns the zone window frame. */
	public JFrame getFrame2() {
		return zoneWindow;
	}

	/** Returns the zone window frame. */
	public JFrame getMainFrame() {
		return zoneWindow;
	}

	/** Gets the live content of the zone window. */
	public LiveContent getLiveContent() {
		return zoneWindow.getLiveContent();
	}

	/** Stores the current account avatar. */
	public void refreshAccountAvatar() {
		PeerDescription pd = PeerDescriptionLookup.get(Integer.toString(getActiveUid()));
		// If none exists, create a new object
		//
		if(pd == null) {
			pd = new PeerDescription();
		}
		
		// Store the package bytes
		//
		byte[] bytes = pd.getPackage();
		// An account without a description stores the package of an empty PeerDescription.
		getPersistStore().set(QnextServerCore.ACCOUNT_AVATAR_KEY, bytes, false);
		getPersistStore().mark();
		qnextApp.getAccountPanel().refreshAvatarLater();
	}

	/**
	 * Loads the account avatar.
	 */
	private void loadAccountAvatar() {
		// Get the avatar package
		//
		byte[] bytes = (byte[]) persistStore.get(QnextServerCore.ACCOUNT_AVATAR_KEY);
		// Nothing persisted leaves the lookup as it is; a bad package is printed and skipped.
		if(bytes != null) {
			try {
				PeerDescription pd = new PeerDescription(bytes, false);
				PeerDescriptionLookup.put(Integer.toString(getActiveUid()), pd);
				getAccountManager().getCurrentEntry().searchAndUpdateDescription(false);
				qnextApp.getAccountPanel().refreshAvatarLater();
			}
			catch(Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/** Initializes the Qnext server. */
	public boolean initializeServer() {
		try {
			// Runs before and outside the synchronized block.
			ServiceRegistry.load(hasDebugToken("service"));
			synchronized (this) {
				this.peerEventHandler.addListener(new ClientPeerEventListener(this));
				
				// skin must be set before this call, since its focus color is read here.
				emoticonManager = new EmoticonManager(skin.getFocusColor());
				this.loadDictionary();
				
				// Load the persisted data and create the caches
				//
				persistStore.load();
				// The caches live under the current account's directory, so the active account has
				// to be known here; the cover cache differs from the other two only in its third
				// argument.
				mainCache =
					new CacheManager(
						new File(this.getUserDirectory() + "cache/index.dat"),
						PeerConstants.CACHE_LIMIT,
						PeerConstants.CACHE_EXPIRE,
						hasDebugToken("cache"));
				peerDataCache =
					new CacheManager(
						new File(this.getUserDirectory() + "peerdata/index.dat"),
						PeerConstants.CACHE_LIMIT,
						PeerConstants.CACHE_EXPIRE,
						hasDebugToken("cache"));
				coverCache =
					new CacheManager(
						new File(this.getUserDirectory() + "covers/index.dat"),
						PeerConstants.CACHE_LIMIT,
						PeerConstants.COVER_CACHE_EXPIRE,
						hasDebugToken("cache"));
				// The peer data cache backs PeerDescriptionLookup before the avatar below is put
				// into it.
				PeerDescriptionLookup.setCacheManager(peerDataCache);

				// Load the account avatar. If one exists, change the lookup cache entry.
				//
				this.loadAccountAvatar();
				
				// Get the words of the user dictionary and load them
				//
				Object[] values = (Object[]) persistStore.get(QnextServerCore.USER_DICTIONARY_KEY);
				this.userDictionary = new UserDictionary();
				this.userDictionary.add(values);
				// The key now holds the UserDictionary object instead of the array read above.
				persistStore.set(QnextServerCore.USER_DICTIONARY_KEY, userDictionary, false);

				try {
					// Returning here still runs the finally block below, so initialized is set and
					// the event pump starts while started stays false.
					if(this.connectionManager == null)
						return false;
					
					// A failure while populating peer nodes is printed and initialization
					// continues.
					this.connectionManager.populatePeerNodes();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				this.getAccountManager().getCurrentEntry().attachServer();

				// Restore the pending manager
				//
				Object[] pendingItems = (Object[]) persistStore.get(QnextServerCore.PENDING_MANAGER_KEY);
				pendingManager = new PendingManager();
				pendingManager.setServer(this);
				pendingManager.add(pendingItems);
				// As with the dictionary, the key now holds the PendingManager instead of the
				// array read above.
				persistStore.set(QnextServerCore.PENDING_MANAGER_KEY, pendingManager, false);

				// Restore the peer node events
				//
				Object[] peerNodeEvents = (Object[]) persistStore.get(QnextServerCore.PEER_NODE_EVENT_KEY);
				peerNodeEventPersist = new PeerNodeEventPersist();
				// setServer is static and was already called in the constructor; it is called
				// again alongside the new instance.
				PeerNodeEventPersist.setServer(this);
				peerNodeEventPersist.add(peerNodeEvents);
				persistStore.set(QnextServerCore.PEER_NODE_EVENT_KEY, peerNodeEventPersist, false);

				// Fetch the help desk object and the help desk viewer object
				//
				this.helpDesk = this.findHelpDesk();
				// Looked up after loadServices, so help desks from plugin jars are found too; only
				// the first match of each kind is kept.
				this.helpDeskViewer = this.findHelpDeskViewer();
				
				// Initialize the applications, panels and menus on the dispatch thread
				//
				Toolbox.invokeAndWait(new Runnable() {
					// This block runs on the dispatch thread while the calling thread waits inside
					// the synchronized block, still holding the monitor on this.
					public void run() {
						for(int i = 0; i < httpApplications.size(); i++) {
							try {
								HTTPApplication application = (HTTPApplication)httpApplications.get(i);
								// Each application gets the data the current account stores
								// under its identification. An Exception is printed, an Error is
								// dropped silently, and the loop goes on.
								application.initialize(getAccountManager().getCurrentEntry().getApplicationData(application.getIdentification()));
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
							catch(Error ex) {
							}
						}

						for(int i = 0; i < liveZonePanels.size(); i++) {
							try {
								LiveZonePanel panel = (LiveZonePanel)liveZonePanels.get(i);
								panel.serverInitialized();
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
							catch(Error ex) {
							}
						}
				
						// IF the debug option has been specified, output a list of the services, clients,
						// configurations, menus and data parsers available.
						//
						if (hasDebugToken("log"))
							dumpDiagnostics();

						proxyConnection.applyState();

						// Initialize the node menus
						//
						Object[] objs = nodeMenus.toArray();
						for (int n = 0; n < objs.length; n++) {
							PeerNodeMenu peerMenu = (PeerNodeMenu) objs[n];
							try {
								// A menu that throws is printed and skipped; the rest are still
								// initialized.
								peerMenu.initialize();
							}
							catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}
				});

				this.helpDeskTracker = new HelpDeskManager(this);

				getAccountManager().getCurrentEntry().getExternalMaps().compact(this);

				// started is set only on this path.
				this.started = true;
				notifyConfigChanged();
				return true;
			}
		}
		finally {
			// Runs on every exit, whether a false return, a thrown exception or success, so
			// initialized is true and the event pump runs even when started stays false.
			initialized = true;

			// Start the event pump
			eventPump.start();
		}
	}

	/** Gets the HTTP help desk instance. */
	public HTTPHelpDesk getHelpDesk() {
		java.lang.System.getSecurityManager().checkPermission(new QnextPermission("HelpDesk"));
		return this.helpDesk;
	}

	/** Gets the HTTP help desk viewer instance. */
	public HTTPHelpDeskViewer getHelpDeskViewer() {
		java.lang.System.getSecurityManager().checkPermission(new QnextPermission("HelpDesk Viewer"));
		return this.helpDeskViewer;
	}
	
	/** Finds the help desk among the HTTP applications. */
	private HTTPHelpDesk findHelpDesk() {
		HTTPHelpDesk helpDesk = null;
		// The first HTTPHelpDesk in list order is taken; a failing entry is skipped.
		for(int i = 0; i < httpApplications.size(); i++) {			
			try {
				HTTPApplication application = (HTTPApplication)httpApplications.get(i);
				if (application instanceof HTTPHelpDesk) {
					helpDesk = (HTTPHelpDesk)application;
					break;
				}
			}
			catch(Exception ex) {
			}
		}
		
		return helpDesk;
	}

	/** Finds the help desk viewer among the live zone panels. */
	private HTTPHelpDeskViewer findHelpDeskViewer() {
		HTTPHelpDeskViewer helpDeskViewer = null;
		for(int i = 0; i < liveZonePanels.size(); i++) {			
			try {
				LiveZonePanel panel = (LiveZonePanel)liveZonePanels.get(i);
				if (panel instanceof HTTPHelpDeskViewer) {
					helpDeskViewer = (HTTPHelpDeskViewer)panel;
					break;
				}
			}
			catch(Exception ex) {
			}
		}
		
		return helpDeskViewer;
	}
	
	/** Closes the HTTP Applications. */
	private void closeHttpApplications() {
		for(int i = 0; i < httpApplications.size(); i++) {
			try {
				HTTPApplication application = (HTTPApplication)httpApplications.get(i);
				if(application != null) {
					application.close();
				}
			}
			catch(Exception ex) {
			}
		}
	}

	/** Sets initializing flag. */
	public void setInitializing(boolean value) {
		this.initializing = value;
	}

	/** IsInitializing method returns the initializing flag. */
	public boolean isInitializing() {
		return initializing;
	}

	/** Shuts down the threads, menus, applications and connections. */
	public void shutdown() {
		// Everything below runs inside one try, so a throw from any step, such as a menu close,
		// skips the remaining steps, including closing the connections.
		Skin.validateThread();
		synchronized (this) {
			try {
				if (startupThread != null) {
					startupThread.cancel();
					startupThread = null;
				}

				// Close the node menu objects
				//
				Object[] objs = nodeMenus.toArray();
				for (int n = 0; n < objs.length; n++) {
					((PeerNodeMenu) objs[n]).close();
				}

				accountManager.getCurrentEntry().refreshZones();

				// Stop the maintenance thread
				//
				if (maintenanceThread != null) {
					maintenanceThread.shutdown();
				}

				closeHttpApplications();

				// Reset the pending store
				//
				this.pendingStore.resetInitiators();

				// Close the connections
				//
				this.connectionManager.closeAll();
			}
			catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/** Starts a reconnection worker for the specified node tree. */
	public void startReconnect(PeerNode node) {
		// Every call starts a new thread; calls are not merged.
		new NodeReconnectThread(node).start();
	}

	/** Updates the zones of an online peer client. */
	private void updateNodeZones(
		PeerNode node,
		Zone zone,
		boolean isUpdate,
		boolean join,
		boolean forward) {
		// Only online peer clients are touched.
		if (!node.isPeerClient())
			return;

		if (!node.isOnline())
			return;

		if (zone != null) {
			// On join, the zone thread for the node always stops; on leave, it stops only when the
			// node is no longer a member of that zone.
			if (join)
				zone.stopThread(node.getUID());
			else {
				// Only when the node is not a member of the zone
				//
				if (accountManager.getCurrentEntry().findZone(node.getUID(), zone.getUid()) == null)
					zone.stopThread(node.getUID());
			}
		}

		if (isUpdate) {
			// Send the zones through a direct connection, else through the event pump
			//
			if (!node.isOnline() || node.hasDirectConnection()) {
				// The node is online here, so the direct-connection test alone chooses between
				// sending on the connection and the event pump. Only the first thread's parser is
				// used; no thread or no parser sends nothing.
				PeerThread thread = (node.threads.getThreadCount() > 0 ? node.threads.getThread(0) : null);
				if (thread != null) {
					// Get the parser from the thread
					//
					final PeerData data = (PeerData) thread.getDataParser();
					if (data != null) {
						if (!forward)
							data.sendZoneList(PeerConstants.BCI_ZONE_LIST_CHANGE, true);
						else {
							// With forward, the zone list is sent from a utility background thread
							// instead of the caller's thread.
							new BackgroundTask(utilityThreads, "Update Zones: " + node.getUID(), true) {
								@Override
								public void performTask() {
									data.sendZoneList(PeerConstants.BCI_ZONE_LIST_CHANGE, true);
								}
							}.start();
						}
					}
				}
			}
			else {
				this.serverEventDispatcher.sendZoneChange(node.getUID());
			}
		}
	}

	/** Updates the zones of all descendants of the node. */
	public void updateDescendantZones(
		PeerNode node,
		Zone zone,
		boolean isUpdate,
		boolean join,
		boolean forward) {
		// Only descendants are updated, not the node itself.
		PeerNode[] descendents = node.getDescendents();
		for (int n = 0; n < descendents.length; n++) {
			updateNodeZones(descendents[n], zone, isUpdate, join, forward);
		}
	}

	/** Called when connection or reconnection of the network is required. */
	protected synchronized void startNetwork() {
		getServerEventDispatcher().dispatchPending();

		// Find the listener
		//
		PortListener pl = connectionManager.findListener(getNetworkPolicy().getTcpPort());
		// With no listener on the TCP port nothing starts and networkStarted stays false.
		if (pl != null) {
			// The reconnect sequence runs only when the listener is not accepting; an accepting
			// listener goes straight to starting the maintenance thread.
			if (!pl.isAccepting()) {
				connectionManager.notifyListeners(false);

				connectLocalhost();

				// Wait six seconds before reconnecting
				//
				try {
					// wait releases the monitor on this for up to six seconds. Other synchronized
					// methods of this object, such as connectAll and requestConnectionNoThread,
					// can run meanwhile. A notify on this object or an interrupt ends the wait
					// early, and the code goes on either way.
					wait(6000L);
				}
				catch (InterruptedException ex) {
				}

				// connectAll is also synchronized on this and is entered reentrantly here; passing
				// reconnect as false keeps it from calling startNetwork again.
				connectAll(false, 0, true);

				// Hook the callback again
				//
				if (nativeLink != null)
					nativeLink.setCallback(qnextApp);
			}

			// Start the maintenance thread
			//
			maintenanceThread = new MaintenanceThread(this);
			maintenanceThread.start();

			// The network has been started
			//
			networkStarted = true;

			PeerNodeAPI.accessPeerNodeAPI(this, "Instant Message").perform(
				new Object[] { "initializeAccounts" });

			this.getAccountManager().getCurrentEntry().getEmailAccounts().refreshContacts(this);
		}
	}

	/** Returns the state of the network. */
	public boolean isNetworkStarted() {
		return this.networkStarted;
	}

	/* Returns whether the listener on the given port is running and accepting. */
	public boolean isPeerOnline(int port) {
		if (connectionManager != null) {
			PortListener plr = connectionManager.findListener(port);
			// Online means a listener exists, is running and is accepting.
			return (plr != null && plr.isRunning() && plr.isAccepting());
		}
		else
			return false;
	}

	/** Starts a connection to the specified offline peer client node. */
	public void connectNode(int uid, boolean stopOnFailure) {
		// uid 0 is ignored, and nothing is started while initializing.
		if (uid == 0)
			return;

		if (this.isInitializing())
			return;

		PeerNode peerNode = accountManager.getCurrentEntry().getPeers().findNodeByUid(uid);

		// Only offline peer clients are connected; the own uid goes through connectLocalhost
		// instead.
		if (peerNode != null && !peerNode.isOnline() && peerNode.isPeerClient()) {
			if (peerNode.getUID() != accountManager.getCurrentId()) {
				ConnectionJob job =
					pendingStore.addInitiator((PeerNodeClient) peerNode, true);
				// A null job means addInitiator created none; the node is then left as it is.
				if (job != null) {
					job.setSilent(stopOnFailure);
					job.setLoop(true);
					job.setRetries(0);
					job.setRequestId(0);
					job.setBackground(true);
					job.start();
				}
			}
			else {
				// Create the local host connection
				//
				connectLocalhost();
			}
		}
	}

	/** Gets the thread object for the specified node. */
	public PeerThread getThreadForNode(int uid) {
		PeerNode node = getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
		if (node == null)
			return null;

		// Return the first thread
		//
		return (node.threads.getThreadCount() > 0 ? node.threads.getThread(0) : null);
	}

	/** Cancels a client connection request. */
	private void cancelRequest(int requestId) {
		// Unknown ids are ignored; a found request is removed from the queue before its flag is
		// cleared.
		PeerRequest request = this.requestQueue.findById(requestId);
		if(request != null) {
			this.requestQueue.removeConnector(request);
			request.setFlag(false);
		}
	}
	
	/** Puts the specified client into the node connection job queue. */
	public void requestConnection(
		final PeerNodeClient client,
		int retries,
		int requestId,
		boolean native_) {
		// A missing client or thread cancels request id instead of queueing it.
		if (client == null) {
			cancelRequest(requestId);
			return;
		}

		// The thread must not be null
		//
		PeerThread thread = (client.threads.getThreadCount() > 0 ? client.threads.getThread(0) : null);
		if (thread == null) {
			cancelRequest(requestId);
			return;
		}

		// A native request where this side is not the initiator is answered over the existing
		// thread with the id as text, and no job is started.
		if (native_ && !thread.isInitiator()) {
			thread.send(
				new PeerWrapper(PeerConstants.BCI_CONNECT_REQUEST, Integer.toString(requestId), null));
			return;
		}
		// If no job can be created, the request id is cancelled.
		ConnectionJob job = pendingStore.addInitiator(client, false);
		if (job != null) {
			job.setSilent(false);
			job.setLoop(false);
			job.setThread(thread);
			job.setRetries(retries);
			job.setRequestId(requestId);
			job.setBackground(false);
			job.start();
		}
		else {
			// Cancel the request
			//
			cancelRequest(requestId);
		}
	}

	/** Requests the specified client. */
	public synchronized void requestConnectionNoThread(
		final PeerNodeClient client,
		int retries,
		int requestId) {
		// Same as requestConnection, but no thread is attached to the job.
		ConnectionJob job = pendingStore.addInitiator(client, false);
		if (job != null) {
			job.setSilent(false);
			job.setLoop(false);
			job.setRetries(retries);
			job.setRequestId(requestId);
			job.setBackground(false);
			job.start();
		}
		else {
			// Cancel the request
			//
			cancelRequest(requestId);
		}
	}

	/** Creates a localhost connection. */
	public void connectLocalhost() {
		ArrayList list =
			accountManager.getCurrentEntry().getPeers().getNodesByUid(
				accountManager.getCurrentId());
		// Only the first child of the own account node is considered, and only when it is a peer
		// client.
		if (list.size() > 0) {
			PeerNode node = (PeerNode) list.get(0);
			if (node.isPeerClient()) {
				// Temporarily set the localhost address and port
				//
				String originalIp = ((PeerNodeClient) node).getIP();
				// The client's address is replaced only while the job is created and started, then
				// restored. If the local host cannot be resolved, the original address is kept and
				// the job still starts.
				try {
					String address =
						networkHosts.localHost().getHostAddress()
							+ "-"
							+ getNetworkPolicy().getTcpPort();
					String ipSet = address + ":" + address;
					((PeerNodeClient) node).setIP(ipSet);
				}
				catch (UnknownHostException ex) {
					ex.printStackTrace();
				}

				// Create the connection
				//
				ConnectionJob job =
					pendingStore.addInitiator((PeerNodeClient) node, true);
				if (job != null) {
					job.setSilent(false);
					job.setLoop(false);
					job.setRetries(3);
					job.setRequestId(0);
					job.setBackground(true);
					job.start();
				}

				// Restore the original address
				//
				((PeerNodeClient) node).setIP(originalIp);
			}
		}
	}

	/**
	 * isDirectReachable returns whether the connect attributes of the peer
	 * allow a direct connection.
	 */
	public boolean isDirectReachable(final PeerNodeClient user) {
		if (user != null && !this.isProxyRequired()) {
			// Bits 2 and 4 of the connect attributes (mask 6): with neither set a direct
			// connection is allowed; with bit 2 alone it is allowed only when listening on 443. A
			// required proxy or a null user always gives false.
			if ((user.getConnectAttributes() & PeerConstants.CONNECT_OUT_CAPABILITIES) == PeerConstants.CONNECT_OUT_FULL)
				return true;

			if (getNetworkPolicy().getTcpPort() == PeerConstants.WEB_PORT_SSL
				&& (user.getConnectAttributes() & PeerConstants.CONNECT_OUT_CAPABILITIES) == PeerConstants.CONNECT_OUT_RESTRICTED) {
				return true;
			}
		}

		return false;
	}

	/** Returns whether a peer client node can be reached. */
	public boolean isReachable(final PeerNodeClient client) {
		if (!client.isIPSet())
			return false;

		// Mode bit 4 without bit 2 makes every peer unreachable.
		if ((this.getProxyMode() & PeerConstants.CONNECT_OUT_CAPABILITIES) == PeerConstants.CONNECT_OUT_NONE) return false;

		String[] addresses = client.getIPList(false);
		if (!client.getRequiresProxy()) {
			// A peer that needs no proxy is unreachable only when the mode bits are exactly 2, its
			// first address does not use port 443 and no proxies are known.
			if ((this.getProxyMode() & PeerConstants.CONNECT_OUT_CAPABILITIES) == PeerConstants.CONNECT_OUT_RESTRICTED && new IpAddress(
					addresses[0]).getPort() != PeerConstants.WEB_PORT_SSL
				&& !this.proxyConnection.hasProxies())
				return false;

			return true;
		}
		else if (addresses.length > 2) {
			return true;
		}
		// A peer that needs a proxy is reachable with three or more addresses, otherwise only when
		// classifyConnection finds it on the same subnet.
		return (classifyConnection(client) != 0);
	}

	/** Creates and starts connection jobs for the offline peer clients. */
	public synchronized void connectAll(
		boolean reconnect,
		int retries,
		boolean silent) {
		int pending = 0;
		ArrayList jobs = new ArrayList();

		List peers = accountManager.getCurrentEntry().getPeers().getFilteredNodes(
			false,
			true,
			false,
			true,
			false,
			false,
			false);
		for (int n = 0; n < peers.size(); n++)
		{
			PeerNodeClient node = (PeerNodeClient) peers.get(n);

			// Skip proxies unless reconnecting
			//
			if (!reconnect && getProxyManager().findClient(node.getUID()) != null)
				continue;

			// When reconnecting, skip peers that require a proxy and are not on
			// the same subnet, unless this host itself requires a proxy or direct
			// connections are not allowed.
			//
			if (reconnect && !this.isProxyRequired() && this.isDirectAllowed()
				&& node.getRequiresProxy()
				&& this.classifyConnection(node) != 1) {
				continue;
			}

			// Skip client local host
			//
			if (node.getUID() == accountManager.getCurrentId())
				continue;

			if (!node.isOnline()) {
				// pending counts the jobs created; below, it decides whether startNetwork runs.
				ConnectionJob job = pendingStore.addInitiator(node, true);
				if (job != null) {
					job.setReconnect(reconnect);
					job.setSilent(silent);
					job.setLoop(silent);
					job.setRetries(retries);
					job.setRequestId(0);
					job.setBackground(true);
					jobs.add(job);
					pending++;
				}
			}
		}

		// Start the jobs after all of them have been created
		//
		for (int n = 0; n < jobs.size(); n++) {
			ConnectionJob job = (ConnectionJob) jobs.get(n);
			job.start();
		}

		// IF no jobs were created while reconnecting, start the network
		//
		if (pending == 0 && reconnect) {
			// startNetwork calls connectAll with reconnect false, so this call cannot recurse back
			// into startNetwork.
			startNetwork();
		}
	}

	/**
	 * CreateDataParser returns a new instance of the first parser in the pool
	 * that can parse the command data, with matching parser extensions
	 * registered.
	 */
	public PeerDataParser createDataParser(PeerThread thread, String commandData) {
		PeerDataParser pdp = null;

		for (int n = 0; n < this.dataParsers.size(); n++) {
			// Pool entries act as prototypes: the pooled object gets the thread only for the
			// isParseable test, and the caller receives a new instance.
			pdp = (PeerDataParser) dataParsers.get(n);

			pdp.setParent(thread);
			if (pdp.isParseable(commandData)) {
				try {
					pdp =
						(PeerDataParser) pdp.getClass().newInstance();

					// Add parser extensions to the parser
					//
					for (int k = 0; k < parserExtensions.size(); k++) {
						ParserExtension pext = (ParserExtension) parserExtensions.get(k);
						// Extensions match on the exact parser class, and each new parser gets its
						// own new extension instance.
						if (pext.forClass() == pdp.getClass()) {
							pdp.registerExtension(
								(ParserExtension) pext.getClass().newInstance());
						}
					}

					pdp.setParent(thread);
					return pdp;
				}
				catch (Exception ex) {
					// A failed instantiation moves on to the next parseable prototype; null means
					// no parser accepted the data.
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/** CreateService method creates a new peer service. */
	public PeerService createService(String name) {
		for (int i = 0; i < services.size(); i++) {
			PeerService service = (PeerService) services.get(i);
			// Ids compare case-insensitively; a fresh instance is made with the no-arg constructor
			// and gets no API attached here, unlike createConfiguration.
			if (ServiceFormatter.getId(service).compareToIgnoreCase(name) == 0) {
				try {
					return (PeerService) service.getClass().newInstance();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/** CreateConfiguration method creates a new peer service configuration object. */
	public PeerConfiguration createConfiguration(String name) {
		for (int i = 0; i < configurations.size(); i++) {
			try{
				PeerConfiguration config =
					(PeerConfiguration) configurations.get(i);
						
				if (ConfigFormatter.getId(config).compareToIgnoreCase(name) == 0)
				{
					config = (PeerConfiguration) config.getClass().newInstance();
					// Each new configuration gets its own ConfigurationAPI.
					config.setAPI(new ConfigurationAPI(this));
					return config;
				}
			}
			catch (Exception ex) {
					ex.printStackTrace();
			}
			catch (Error ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/** CreateClient method creates a new peer client object. */
	public PeerClient createClient(String name) {
		for (int i = 0; i < clients.size(); i++) {
			PeerClient client = (PeerClient) clients.get(i);
			if (ClientServices.getId(client).compareToIgnoreCase(name) == 0) {
				try {
					return (PeerClient) client.getClass().newInstance();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/** CreateLivePanel method creates a new live zone panel. */
	public LiveZonePanel createLivePanel(String name) {
		for (int i = 0; i < this.liveZonePanels.size(); i++) {
			LiveZonePanel panel = (LiveZonePanel) this.liveZonePanels.get(i);
			// Each new panel gets a new LiveExtensionAPI bound to this server.
			if (ExtensionMenuLoader.getPanelName(panel).compareToIgnoreCase(name) == 0) {
				try {
					panel = (LiveZonePanel) panel.getClass().newInstance();

					// Create the live-extension object and attach the standard API's
					//
					LiveExtensionAPI extensionApi = new LiveExtensionAPI(new SkinAPI(this));
					extensionApi.setServer(this);
					ExtensionMenuLoader.attach(panel, extensionApi);
					
					return panel;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/** CreateHttpApplication method creates a new HTTP application object. */
	public HTTPApplication createHttpApplication(String name) {
		for (int i = 0; i < httpApplications.size(); i++) {
			HTTPApplication application = (HTTPApplication) httpApplications.get(i);
			if (application.getIdentification().compareToIgnoreCase(name) == 0) {
				try {
					return (HTTPApplication) application.getClass().newInstance();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/** Reads the numbered manifest entries "prefix-0", "prefix-1", ... of the jar. */
	private ArrayList<String> readManifestEntries(File file, String prefix) {
		// Reads "prefix-0", "prefix-1", and so on up to the first missing number, so a gap hides
		// every later entry. Example: Client-0 and Client-1 present and Client-2 absent gives two
		// names. An unreadable jar or one without a manifest gives an empty list.
		ArrayList r = new ArrayList();
		try (JarFile jar = new JarFile(file, false)) {

			int n = 0;
			Attributes attrs = jar.getManifest().getMainAttributes();
			for (;;) {
				String value = attrs.getValue(prefix + "-" + (n++));
				if (value == null)
					break;
				r.add(value);
			}
		}
		catch (Exception ex) {
		}
		return r;
	}

	/** LoadServices method loads the service jars of the install path. */
	private void loadServices(String installPath) {
		File directory = new File(installPath + "services");
		if(directory == null)
			return;

		File[] files = directory.listFiles();
		// Without a listable services directory the method returns before the izone, help desk and
		// instant message menus are created, leaving izoneHandler and helpDeskPeerMenu null.
		if (files == null)
			return;

		// Create the izone peerMenu item object and add it to the node menus
		//
		this.izoneHandler = new qnext.client.izones.GameOfferListener();
		this.izoneHandler.setAPI(new PeerMenuAPI(this));
		// Added before any plugin menu, so it comes first in nodeMenus and in getDefaultNodeMenu.
		this.nodeMenus.add(this.izoneHandler);
		
		// Create the help desk peerMenu item object and add it to the node menus
		//
		this.helpDeskPeerMenu = new HelpDeskEventMenu();
		this.helpDeskPeerMenu.setAPI(new PeerMenuAPI(this));
		this.nodeMenus.add(this.helpDeskPeerMenu);
		
		// Create the instant message peerMenu item object and add it to the node menus
		//
		qnext.peernode.message.MessageNode messageNode = new qnext.peernode.message.MessageNode();
		messageNode.setAPI(new PeerMenuAPI(this));
		this.nodeMenus.add(messageNode);
		
		for (int n = 0; n < files.length; n++) {
			// A plain suffix match; any file name ending in "jar" is taken.
			if (files[n].getName().endsWith("jar")) {

				qnextApp.setSplashMessage(Qnext.getString("splash.validating") + files[n].getName());

				// getJarLoader returns null when the loader cannot be created.
				ExternalClassLoader classLoader = getJarLoader(files[n].getAbsolutePath());

				// Mark whether the jar is listed in the version collection
				//
				this.updateJarStatus(classLoader);
				// The level recorded for this path before verification; the last argument of
				// verifyAndPreloadJar is true only when it is already 1.
				int previousLevel = securityPolicy.getLocalPolicy().getPathLevel(files[n].getAbsolutePath());
				try {
					// Verify the jar
					//
					JarLoader.verifyAndPreloadJar(
						files[n].getAbsolutePath(),
						publicKeys,
						classLoader,
						true,
						true,
						previousLevel == 1);
					
					// Store the jar with its new security level
					//
					classLoader.setSecurityLevel(1, previousLevel != 1);
					// Passing verification stores level 1 both on the loader and in the local
					// policy; the second flag to setSecurityLevel is true only when the level was
					// something other than 1 before.
					securityPolicy.getLocalPolicy().setPathLevel(
						files[n].getAbsolutePath(),
						LocalPolicy.levelName(1));
				}
				catch (Exception ex) {
					// On failure the previous level stays. A jar whose previous level was 0 is
					// dropped from the loaders and none of its classes are read.
					ex.printStackTrace();

					// Keep the previous level
					//
					classLoader.setSecurityLevel(previousLevel, false);

					// Drop the jar and do not read any of its classes
					//
					if (previousLevel == 0) {
						unloadJar(files[n].getAbsolutePath());
						continue;
					}
				}

				// Load the peer node menu items found in this jar.
				//
				ArrayList peers = readManifestEntries(files[n], "PeerNode");
				// Each kind is loaded only from the class names listed in the manifest; an empty
				// list loads nothing and the jar is not scanned. The suffix argument further
				// requires names ending in "Client", "Service", "Configuration" or "Live".
				ServiceManager peerMenus =
					loadInstances(
						null,
						files[n].getAbsolutePath(),
						"",
						"qnext.client.implement.PeerNodeMenu",
						"",
						true,
						peers);
				for (int k = 0; k < peerMenus.size(); k++) {
					PeerNodeMenu peerMenu =
						(PeerNodeMenu) peerMenus.get(k);
					peerMenu.setAPI(new PeerMenuAPI(this));
					nodeMenus.add(peerMenu);
				}

				// Load the clients found in this jar.
				//
				ArrayList clientsList = readManifestEntries(files[n], "Client");
				ServiceManager pluginClients =
					loadInstances(
						null,
						files[n].getAbsolutePath(),
						"",
						"qnext.client.implement.PeerClient",
						"Client",
						true, clientsList);
				for (int k = 0; k < pluginClients.size(); k++) {
					PeerClient ps =
						(PeerClient) pluginClients.get(k);
					ps.setAPI(new ClientAPI(this));
					clients.add(pluginClients.get(k));
				}

				// Load the services found in this jar.
				//
				ArrayList serverList = readManifestEntries(files[n], "Server");
				ServiceManager pluginServers =
					loadInstances(
						null,
						files[n].getAbsolutePath(),
						"",
						"qnext.client.implement.PeerService",
						"Service",
						true, serverList);
				for (int k = 0; k < pluginServers.size(); k++) {
					PeerService ps =
						(PeerService) pluginServers.get(k);
					ps.setAPI(new ServiceAPI(this));
					services.add(pluginServers.get(k));
				}

				// Load the service configurations found in this jar.
				//
				ArrayList configList = readManifestEntries(files[n], "Config");
				ServiceManager pluginConfigs =
					loadInstances(
						null,
						files[n].getAbsolutePath(),
						"",
						"qnext.client.implement.PeerConfiguration",
						"Configuration",
						true, configList);
				for (int k = 0; k < pluginConfigs.size(); k++) {
					PeerConfiguration pc =
						(PeerConfiguration) pluginConfigs.get(k);
					pc.setAPI(new ConfigurationAPI(this));
					configurations.add(pc);
				}
				
				// Load the live zone panels found in this jar.
				//
				ArrayList liveList = readManifestEntries(files[n], "Live");
				ServiceManager pluginExtensions =
					loadInstances(
						null,
						files[n].getAbsolutePath(),
						"",
						"qnext.client.implement.LiveZonePanel",
						"Live",
						true,
						liveList);
				for (int k = 0; k < pluginExtensions.size(); k++) {
					LiveZonePanel extensionMenu = (LiveZonePanel) pluginExtensions.get(k);

					// Allocate and attach the APIs to the panel
					//
					LiveExtensionAPI extensionApi = new LiveExtensionAPI(new SkinAPI(this));
					extensionApi.setServer(this);
					ExtensionMenuLoader.attach(extensionMenu, extensionApi);

					liveZonePanels.add(extensionMenu);
				}

				// Load the HTTP applications found in this jar.
				//
				ArrayList httpList = readManifestEntries(files[n], "HTTP");
				ServiceManager pluginApplications =
					loadInstances(
						null,
						files[n].getAbsolutePath(),
						"",
						"qnext.client.implement.HTTPApplication",
						"",
						true,
						httpList);
				for (int k = 0; k < pluginApplications.size(); k++) {
					HTTPApplication httpApp = (HTTPApplication) pluginApplications.get(k);
					HTTPAPI httpApi = new HTTPAPI(null, new SkinAPI(this));
					httpApi.setServer(this);
					httpApp.setAPI(httpApi);
					httpApplications.add(httpApp);
				}
			}
		}
	}

	/** Loads a requested class from the group of loaded external jars. */
	public Class loadClassFromJars(String name) {
		// Hashtable enumeration order is not defined, so when two jars hold the same class name
		// either may supply it. A failing loader just moves on to the next.
		Enumeration iter = jarLoaders.elements();
		while (iter.hasMoreElements()) {
			ExternalClassLoader loader =
				(ExternalClassLoader) iter.nextElement();
			try {
				return loader.loadExternalClass(name, false);
			}
			catch (Throwable ex) {
			}
		}
		return null;
	}

	/** UnloadJar method removes the loader of a specific jar. */
	private void unloadJar(String path) {
		try {
			jarLoaders.remove(path);
		}
		catch (Throwable ex) {
		}
	}

	/** GetJarLoader method returns the loader of the jar, creating it if needed. */
	private ExternalClassLoader getJarLoader(String path) {
		ExternalClassLoader loader =
			jarLoaders.get(path);
		// Loaders are cached per path. A failed construction is not cached and returns null, so
		// the next call tries again.
		if (loader == null) {
			try {
				loader = new ExternalClassLoader(this, path);
				jarLoaders.put(path, loader);
			}
			catch (Exception ex) {
			}
		}
		return loader;
	}

	/**
	 * LoadInstances method creates an instance of every class in the jar at
	 * path (or in the given name list) that starts with prefix, ends with end
	 * and is assignable to the class called name.
	 */
	private ServiceManager loadInstances(
		ServiceManager om,
		String path,
		String prefix,
		String name,
		String end,
		boolean useLoader, 
		ArrayList keys) {
		ExternalClassLoader jarLoader = null;

		try {
			ArrayList names = keys;
			// Name sources in order: the given keys, the cached list for path, then a scan of the
			// jar. Only a scan fills the cache.
			if (names == null) {
				names = classNamesByJar.get(path);
			}

			// Create the list of names
			//
			if (names == null) {
				names = new ArrayList();
				JarFile jar = new JarFile(new File(path), false);
				Enumeration iter = jar.entries();
				while (iter.hasMoreElements()) {
					String ename = ((JarEntry) iter.nextElement()).toString();
					if (ename.endsWith(".class")) {
						// Names containing '$', which are nested and anonymous classes, are
						// skipped.
						if (ename.indexOf('$') < 0) {
							// Cuts ".class" (6 characters) and turns the entry path into a class
							// name, for example "a/b/C.class" becomes "a.b.C".
							names.add(
								ename.replace('/', '.').substring(
									0,
									ename.length() - 6));
						}
					}
				}
				jar.close();

				classNamesByJar.put(path, names);
			}

			// If the base type cannot be loaded, the outer catch returns om as passed in, or an
			// empty manager.
			Class c = Class.forName(name);

			if (om == null) {
				om = new ServiceManager();
			}

			for (int n = 0; n < names.size(); n++) {
				String ename = (String) names.get(n);
				// Both tests use the full dotted name, so an empty prefix or end matches every
				// class.
				if (!ename.endsWith(end) || !ename.startsWith(prefix))
					continue;

				// Class loading failures only skip the item
				//
				try {
					Class loadedClass = null;
					if (useLoader) {
						if (jarLoader == null) {
							jarLoader = getJarLoader(path);
						}
						// Plugin classes go through the jar's own loader, built-in ones through
						// the system class loader.
						loadedClass = jarLoader.loadClass(ename);
					}
					else {
						loadedClass =
							ClassLoader.getSystemClassLoader().loadClass(ename);
					}

					// Create the object if the class is compatible
					//
					if (c.isAssignableFrom(loadedClass)) {
						// Requires a public no-arg constructor; any failure is printed and only
						// this class is skipped.
						Object ob = loadedClass.newInstance();

						if (ob != null) {
							om.add(ob);
						}
					}
				}
				catch (Throwable ex) {
					ex.printStackTrace();
					continue;
				}
			}
		}
		catch (Exception ex) {
		}

		// Never returns null; a failed scan gives the objects collected so far or an empty
		// manager.
		return (om != null ? om : new ServiceManager());
	}

	/** Writes an indented line of string data. */
	public void writeIndented(OutputStreamWriter writer, int indent, String line)
		throws IOException {
		StringBuffer sb = new StringBuffer();
		for (; indent > 0; indent--)
			sb.append('\t');

		// Lines end in CRLF and are indented with one tab per level.
		writer.write(sb.toString() + line + "\r\n");
	}
	
	/** Schedules the reconnect timer. */
	public void notifyConfigChanged() {
		this.reconnectTimer.scheduleTimer();
	}
	
	/**
	 * Writes the configuration file.
	 * 
	 * @see qnext.client.security.SandboxSecurityManager
	 */
	public void writeConfigFile() {
		try {
			// Do not allow parallel operations
			//
			configLock.waitForLock();

			// status turns true only after the last line is written; only then is config.xml
			// replaced.
			boolean status = false;
			OutputStreamWriter writer = null;
			try {
				// Write to a temporary file
				//
				DebugLoggers.getLogger(LogCategory.GENERAL).log(
					Level.INFO,
					"Initiating creation of config: "
						+ getAppDataDirectory()
						+ "config.xml.new");
				// The new content goes to config.xml.new first, so a failed write leaves
				// config.xml untouched.
				File file =
					new File(getAppDataDirectory() + "config.xml.new");

				writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");

				// Write the headers
				//
				writeIndented(writer, 0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writeIndented(writer, 0, "");
				writeIndented(writer, 0, "<qnext>");
				writeIndented(writer, 1, "<version>1001</version>");
				writeIndented(writer, 1, "<oem>" + this.getOemId() + "</oem>");
				writeIndented(
					writer,
					1,
					"<skin>" + Utility.xmlEncode(this.getSkinName()) + "</skin>");
				writeIndented(writer, 1, "<production>"
						+ (!isProduction())
						+ "</production>");
				writeIndented(writer, 0, "");

				writeIndented(writer, 1, "<skintest></skintest>");
				writeIndented(writer, 0, "");

				// Write the bandwidth entries
				//
				writeIndented(writer, 1, "<bandwidth>");
				writeIndented(writer, 2, "<external>");
				writeIndented(writer, 3, "<throttle>"
						+ this.internetThrottle.isThrottled()
						+ "</throttle>");
				writeIndented(writer, 3, "<bps>"
						+ this.internetThrottle.getBytesPerSecond()
						+ "</bps>");
				writeIndented(writer, 2, "</external>");
				writeIndented(writer, 2, "<local>");
				writeIndented(writer, 3, "<throttle>"
						+ this.lanThrottle.isThrottled()
						+ "</throttle>");
				writeIndented(writer, 3, "<bps>"
						+ this.lanThrottle.getBytesPerSecond()
						+ "</bps>");
				writeIndented(writer, 2, "</local>");
				writeIndented(writer, 2, "<proxy>");
				writeIndented(writer, 3, "<throttle>"
						+ this.proxyThrottle.isThrottled()
						+ "</throttle>");
				writeIndented(writer, 3, "<bps>"
						+ this.proxyThrottle.getBytesPerSecond()
						+ "</bps>");
				writeIndented(writer, 2, "</proxy>");
				writeIndented(writer, 1, "</bandwidth>");
				writeIndented(writer, 0, "");

				// Write the debug entries
				//
				writeIndented(writer, 1, "<debug>");
				for (int n = 0; n < debugTokens.size(); n++) {
					writeIndented(writer, 2, "<token>"
							+ debugTokens.get(n)
							+ "</token>");
				}
				// Each known token that is not active, neither plain nor with a leading '-', is
				// written with '-' prefixed. Example: known {log, cache} and active {log} write
				// "log" and "-cache".
				for (int n = 0; n < PeerConstants.DEBUG_TOKEN_LIST.length;
					n++) {
					if (!debugTokens.contains(PeerConstants.DEBUG_TOKEN_LIST[n]))
						if (!debugTokens.contains("-" + PeerConstants.DEBUG_TOKEN_LIST[n])) {
							writeIndented(writer, 2, "<token>-"
									+ PeerConstants.DEBUG_TOKEN_LIST[n]
									+ "</token>");
						}
				}
				writeIndented(writer, 1, "</debug>");
				writeIndented(writer, 0, "");

				// Write the accounts
				//
				writeIndented(writer, 1, "<accounts>");
				int active = accountManager.getCurrentId();
				// Without a previous account, the selection is written as active instead of the
				// current id.
				if (!accountManager.hasPrevious()) {
					active = accountManager.getSelection();
				}
				writeIndented(writer, 2, "<active>" + active + "</active>");
				writeIndented(writer, 0, "");

				// Entry 0 is skipped; accounts start at index 1.
				for (int i = 1; i < accountManager.getCount(); i++) {
					Account account = accountManager.getEntry(i);

					DebugLoggers.getLogger(LogCategory.GENERAL).log(
						Level.INFO,
						"Writing account: "
							+ account.getName()
							+ " "
							+ DebugStrings.describeUid(account.getUid()));
					account.writeAccount(this, writer, 2);
				}
				writeIndented(writer, 1, "</accounts>");
				writeIndented(writer, 0, "</qnext>");
				writeIndented(writer, 0, "");

				// A complete write is required to replace the original
				//
				status = true;
				DebugLoggers.getLogger(LogCategory.GENERAL).log(
					Level.INFO,
					"Creation of configuration complete");
			}
			catch (Exception ex) {
				DebugLoggers.getLogger(LogCategory.GENERAL).log(
					Level.WARNING,
					"Error writing configuration",
					ex);
				ex.printStackTrace();
			}
			finally {
				// Close the file
				//
				if (writer != null) {
					try {
						// A failing close skips all renames, leaving config.xml as it was and
						// config.xml.new on disk.
						writer.close();

						// Replace the existing file with the new one, keeping a backup
						//
						if (status) {
							// Delete an old config.xml.bak file
							//
							try {
								// Order: delete config.xml.bak, rename config.xml to .bak, then
								// rename .new to config.xml. Each step has its own try and the
								// renameTo results are not checked, so later steps run even when
								// an earlier one did nothing.
								File nfile =
									new File(
										getAppDataDirectory()
											+ "config.xml.bak");
								DebugLoggers.getLogger(LogCategory.GENERAL).log(
									Level.INFO,
									"Deleting: " + nfile.getAbsolutePath());
								nfile.delete();
							}
							catch (Exception ex1) {
							}

							// Rename the original as the backup file
							//
							try {
								File ofile =
									new File(
										getAppDataDirectory()
											+ "config.xml");
								File nfile =
									new File(
										getAppDataDirectory()
											+ "config.xml.bak");
								DebugLoggers.getLogger(LogCategory.GENERAL).log(
									Level.INFO,
									"Renaming: "
										+ ofile.getAbsolutePath()
										+ " to "
										+ nfile.getAbsolutePath());
								ofile.renameTo(nfile);
							}
							catch (Exception ex1) {
							}

							// Rename the new file as the original file
							//
							try {
								File nfile =
									new File(
										getAppDataDirectory()
											+ "config.xml.new");
								File ofile =
									new File(
										getAppDataDirectory()
											+ "config.xml");
								DebugLoggers.getLogger(LogCategory.GENERAL).log(
									Level.INFO,
									"Renaming: "
										+ nfile.getAbsolutePath()
										+ " to "
										+ ofile.getAbsolutePath());
								nfile.renameTo(ofile);
							}
							catch (Exception ex1) {
							}
						}
					}
					catch (Exception ex2) {
					}
				}

				// Save the security configuration
				//
				try {
					// Saved even when the XML write failed.
					this.securityPolicy.saveConfig();
				}
				catch (Throwable ex2) {
				}
			}
		}
		finally {
			// Unlock this operation
			//
			this.configLock.releaseLock();
		}
	}

	private class NodeReconnectThread extends Thread {
		/** The starting node for the reconnection. */
		PeerNode node = null;

		/**
		 * Public constructor for the worker thread.
		 * <p>
		 * @param node
		 *            Contains the node to connect.
		 */
		public NodeReconnectThread(PeerNode node) {
			this.setName("Node reconnection worker thread: " + node.getUID());
			this.node = node;
		}

		/** Reconnects the node and its children as necessary. */
		public void reconnectNodeTree(PeerNode node) {
			if (node == null)
				return;

			// Reconnect all of the children
			//
			for (int n = 0; n < node.getChildCount(); n++) {
				// Children are handled before the node itself, depth first.
				reconnectNodeTree(node.getChildAt(n));
			}

			// If the node is connected, then there's no need to reconnect it
			//
			if (node.isOnline())
				return;

			// Skip the node if it is not a peer client
			//
			if (!node.isPeerClient())
				return;

			// Wait up to five seconds while the node has threads but is not online
			//
			int count = 0;
			// Waits at most 20 × 250 ms = 5 s while the node has threads but is not online; an
			// interrupt still counts as one round.
			synchronized (this) {
				while (node.threads.getThreadCount() > 0 && !node.isOnline()
					&& count < 20) {
					try {
						count++;
						wait(250L);
					}
					catch (InterruptedException ex) {
					}
				}
			}

			// If the node has been connected, then we are done
			//
			if (node.isOnline())
				return;

			// Connect the localhost if the listener accepts, else connect the node
			//
			if (node.getUID() == getAccountManager().getCurrentId()) {
				// The own account node connects through connectLocalhost only when the TCP
				// listener is accepting; otherwise nothing is done.
				PortListener pl = connectionManager.findListener(getNetworkPolicy().getTcpPort());
				if(pl != null && pl.isAccepting()) {
					connectLocalhost();
				}
			}
			else{
				// connectNode itself skips online nodes and returns while the server is
				// initializing.
				connectNode(node.getUID(), false);
			}
		}

		/** Runs the reconnection procedure. */
		@Override
		public void run() {
			reconnectNodeTree(node);
		}
	}
}
