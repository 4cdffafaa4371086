package qnext.client;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.filescan.BackgroundFileScanner;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.IllegalThreadListener;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinLanguage;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.ToolTipUI;
import com.zalrelix.splash.SplashDialog;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.SystemOutput;
import com.zalrelix.utility.Toolbox;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.JFrame;

import qnext.client.account.AccountDialog;
import qnext.client.account.LogonStarter;
import qnext.client.dialog.AccountStateDialog;
import qnext.client.dialog.CloseAppDialog;
import qnext.client.dialog.SettingsDialog;
import qnext.client.dialog.WindowStateManager;
import qnext.client.dialog.AlertDialog;
import qnext.client.explorer.Explorer;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.search.SearchWindow;
import qnext.client.server.FormatDetector;
import qnext.client.server.QnextServerCore;
import qnext.client.server.storage.Configuration;
import qnext.client.update.ComponentInfo;
import qnext.client.update.UpdateChecker;
import qnext.client.update.VersionScanner;
import qnext.client.user.Account;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.PanelPool;
import qnext.gui.contacts.AccountController;
import qnext.gui.contacts.ContactTree;
import qnext.services.api.IconAPI;

/**
 * Main application frame of the Qnext client.
 */
public final class Qnext extends SkinApplication implements ApplicationCallback, ActionListener, NativeLink.Callback,
		PropertyChangeListener {
	/** Time to wait for logout to occur on a separate thread. */
	private static final int LOGOUT_TIMEOUT_MS = 5000;

	/** Default X offset from the upper left corner of the screen for the main window. */
	private static final int WINDOW_X_OFFSET = 96;

	/** Default Y offset from the upper left corner of the screen for the main window. */
	private static final int WINDOW_Y_OFFSET = 64;

	/**
	 * This is the horizontal gap in pixels between the main and zone windows when the zone window
	 * has no saved position.
	 */
	private static final int WINDOW_GAP = 8;

	/**
	 * These are command IDs for the native tray context menu. actionPerformed matches them against
	 * the event ID, so each value must be distinct.
	 */
	public static final int ID_CONTEXT_OPEN = 40001;

	public static final int ID_CONTEXT_MINIMIZE = 40003;

	public static final int ID_CONTEXT_VISITTHEQNEXTWEBSITE = 40005;

	public static final int ID_CONTEXT_EXIT = 40006;

	public static final int ID_CONTEXT_USERSETTINGS = 40007;

	public static final int ID_CONTEXT_RECEIVE = 40008;

	public static final int ID_CONTEXT_STACK = 40009;

	public static final int ID_CONTEXT_MAXIMIZED = 40010;

	public static final int ID_CONTEXT_RESTORE = 40011;

	public static final int ID_CONTEXT_NO_EVENTS = 40012;

	public static final String QNEXT_PROPERTIES = "qnext.properties";

	private static final String ENVIRONMENT_PROPERTIES = "environment.properties";

	/**
	 * The path is relative and resolves against the process working directory.
	 */
	private static final String LOCK_FILE = "qnext.lock";

	private static long lastEventTime = System.currentTimeMillis();

	private static boolean eventLatchSetAway = false;

	private AccountController accountPanel = null;

	/** Identifier for the main application frame. */
	private static final String MAIN_CONSOLE_ID = "MainConsole";

	private QnextServerCore appContext = null;

	/** True once the peer nodes of the account have been set up. */
	private boolean accountLoaded = false;

	/** Aggregated tree of user contacts. */
	private ContactTree userTree = null;

	/** Splash dialog disposed when application has fully started. */
	private SplashDialog splash = null;

	/** Native window handle for the main window. */
	private int windowHandle = 0;

	/** Account menu of the main window. */
	private MainMenuBar mainMenu = null;

	private WindowStateManager windowStateManager = null;

	private boolean nativeAlwaysOnTop = false;

	private static Hashtable strings = null;

	/**
	 * shutDownRequested is set only through setShutDown(), and shuttingDown only by stop().
	 * isShuttingDown() is true if either is set.
	 */
	private boolean shutDownRequested = false;

	private boolean shuttingDown = false;

	private FileLock instanceLock;

	private AccountStateDialog contactSettingsDialog = null;

	private SettingsDialog optionsDialog = null;

	private CertificateKeys keyManager;

	public Qnext() throws Exception {
		Skin.validateThread();

		String installPath = JarLoader.getInstallDirectory(getClass());
		String mainLocation = JarLoader.getBaseJarPath(getClass(), "qnext.jar");
		System.getProperties().put("qnext.base", installPath);
		System.getProperties().put("qnext.home", QnextServerCore.getAppDataDirectory());

		logProperty("Application Path", "qnext.base");
		logProperty("User Home", "qnext.home");

		System.out.println("");

		// This must run before AppProperties.loadFile below. qnext.properties is one of the moved
		// files, so loading first would miss a copy still in the install directory.
		moveLegacyFiles(installPath);

		AppProperties.loadFile(QnextServerCore.getAppDataDirectory() + QNEXT_PROPERTIES);
		IconAPI iconAPI = new IconAPI();
		iconAPI.getFileIcon(QnextServerCore.getAppDataDirectory(), false, true);
		iconAPI.getFileIcon(QnextServerCore.getAppDataDirectory(), true, true);
		configureLocale();

		SkinLanguage stringLoader = new SkinLanguage();
		// The string table is static and is loaded only once per JVM, even if the frame is
		// constructed again.
		if (strings == null)
			strings = stringLoader.loadLanguage("base", null);

		ToolTipUI.setFrame(this);

		QnextServerCore.setProduction(!AppProperties.getProperty("staging", "false").equalsIgnoreCase("true"));

		// The lock is taken before the native link and splash are created, so a second instance
		// exits without showing UI.
		acquireInstanceLock();

		keyManager = new CertificateKeys();

		// initialize the native connector
		NativeLink nativeLink = null;

		try {
			nativeLink = new NativeLink(null, false);
		} catch (Exception nativeFailure) {
			// no-op, the native link stays null
		}

		// pack() makes the frame displayable, so its native window exists before the handle is
		// looked up by title.
		pack();

		setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
		// A fixed placeholder title is set so the native lookup below can find this frame by
		// title. It is replaced by the splash title once the handle is known.
		setTitle("java_applet_frame_qnext_main");
		String title = getTitle();

		if (nativeLink != null) {
			// the native window handle is looked up by the frame title
			windowHandle = nativeLink.getWindowHandle(title);
			nativeLink.setControlMenu(windowHandle, false, false);
		}

		setTitle(getString("splash.initializing"));

		// splash.jar in the install directory is tried first, then the same splash resource inside
		// the main jar.
		try {
			String skinFile = installPath + "splash.jar";
			splash = new SplashDialog(this, getString("splash.qnext.loading"), skinFile, "qnext/resources/splash/splash.xml");
		} catch (Exception splashFailure) {
			splash = new SplashDialog(this, getString("splash.qnext.loading"), mainLocation, "qnext/resources/splash/splash.xml");
		}

		// initialize the version scanner to allow version inspection
		VersionScanner versionScanner = new VersionScanner(installPath);

		// find the version of the application jar by name
		String versionName = "";
		ComponentInfo componentInfo = versionScanner.findByName("qnext.jar");
		// versionName stays empty when qnext.jar is not found by the scanner.
		if (componentInfo != null)
			versionName = Toolbox.replaceAll(getString("splash.info.1"), "%1", componentInfo.getVersion().toString());

		setSplashInfo(versionName, getString("splash.info.2"), getString("splash.info.3"));
		setSplashMessage(getString("splash.verifying.digital"));
		splash.setVisible(true);

		keyManager.logHook(mainLocation);

		// instantiate the main server
		setSplashMessage(getString("splash.instantiating.main"));
		appContext = new QnextServerCore(this, versionScanner, keyManager.getPublicKeys(), installPath, mainLocation);
		// getWindowState() returns 1 until this manager exists.
		windowStateManager = new WindowStateManager(this, appContext, MAIN_CONSOLE_ID);

		appContext.serverLayer.setDebug(AppProperties.getProperty("redirect_debug", "false").equalsIgnoreCase("true"));

		LanguageLoader languageLoader = new LanguageLoader(appContext);
		languageLoader.loadTranslations();

		// Set the thread group that the file scanner runs under
		BackgroundFileScanner.setThreadGroup(appContext.utilityThreads);
		Toolkit.getDefaultToolkit().addPropertyChangeListener("awt.font.desktophints", this);
		PanelPool.getInstance().fillPool();
	}

	/**
	 * Move legacy files from the install directory to the application data directory and remove old debug output
	 * 
	 * @param installPath
	 *            the install path
	 */
	private void moveLegacyFiles(String installPath) {
		FileTools.moveFile(installPath, QnextServerCore.getAppDataDirectory(), "config.xml");
		FileTools.moveFile(installPath, QnextServerCore.getAppDataDirectory(), "config.xml.bak");
		FileTools.moveFile(installPath, QnextServerCore.getAppDataDirectory(), "security.xml");
		FileTools.moveFile(installPath, QnextServerCore.getAppDataDirectory(), "proxy.xml");
		FileTools.moveFile(installPath, QnextServerCore.getAppDataDirectory(), "qnext.properties");

		FileTools.deleteDirectory(new File(installPath + "debug"));

		new File(installPath + "console.txt").delete();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Skin.resetDesktopProperties();
	}

	private void configureLocale() {
		String language = AppProperties.getProperty("language", "");
		String country = AppProperties.getProperty("country", "");
		// A country without a language is ignored. A language alone sets the default without a
		// country.
		if (country.length() > 0 && language.length() > 0)
			Locale.setDefault(new Locale(language, country));
		else if (language.length() > 0)
			Locale.setDefault(new Locale(language));

		// This reads the default locale after it may have been changed above, so the order of
		// these steps matters.
		String locale = AppProperties.getProperty("orientation_locale", "default");
		Skin.initComponentOrientation(locale.equals("default") ? Locale.getDefault() : new Locale(locale));
	}

	public String getControlKey(String keyName) {
		return keyManager.readEncodeControl(keyName);
	}

	private void acquireInstanceLock() {
		long startTime = System.currentTimeMillis();
		// About eight attempts fit in this window at the 250 ms retry interval below.
		long lockTimeoutMs = 2 * 1000;

		// Retry for a limited time
		while ((System.currentTimeMillis() - startTime) < lockTimeoutMs) {
			// acquire a lock on the application lock file, if another
			// instance holds it, wait and retry
			try {
				File lockFile = new File(LOCK_FILE);

				// Make a new lock file if it does not already exist
				try {
					if (!lockFile.exists())
						FileTools.createFile(LOCK_FILE, new byte[0]);
				} catch (Throwable ignoreCreate) {
					// no-op
				}

				FileOutputStream file = new FileOutputStream(LOCK_FILE);
				// tryLock() returns null while another process holds the lock, which leads to a
				// retry. A failure to open or lock the file exits through the catch below.
				instanceLock = file.getChannel().tryLock();

				if (instanceLock == null) {
					file.close();
					// Wait a quarter of a second before retrying
					try {
						Thread.currentThread().sleep(250);
					} catch (InterruptedException ignored) {
					}

					continue;
				}
			} catch (Throwable throwable) {
				// if an exception occurs, print it and exit
				throwable.printStackTrace();
				System.exit(-1);
			}

			// This is reached only with a non-null lock held. instanceLock stays held until
			// shutdown releases it.
			return;
		}

		// The lock was not obtained within the timeout, so this instance exits before any window
		// is shown.
		System.out.println("Qnext instance already running...");

		System.exit(-1);
	}

	public static String getString(String key) {
		// strings is loaded in the constructor, so calling this earlier throws
		// NullPointerException. A missing key is reported on stderr and null is returned.
		String value = (String) strings.get(key);
		if (value == null)
			System.err.println("String (base) not found: " + key);

		return value;
	}

	/**
	 * Verify and preload the main jar file.
	 */
	public void preloadMain() {
		try {
			JarLoader.verifyAndPreloadJar(appContext.getJarPath(), keyManager.getPublicKeys(), null, true, false, false);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public MainMenuBar getMainMenu() {
		return mainMenu;
	}

	public void verifyJar(String jarFile) throws Exception {
		JarLoader.verifyAndPreloadJar(jarFile, keyManager.getPublicKeys(), null, false, true, false);
	}

	public boolean getNativeAlwaysOnTop() {
		return nativeAlwaysOnTop;
	}

	/**
	 * Called to attempt to request that the window always be on top of all other windows
	 */
	public void setNativeAlwaysOnTop(boolean value) {
		this.nativeAlwaysOnTop = value;
		appContext.nativeLink.setAlwaysOnTop(windowHandle, nativeAlwaysOnTop);
	}

	public void processEvent(NodeEvent event) {
		appContext.nodeEventMonitor.displayEvent(event, windowHandle);
	}

	public void actionPerformed(ActionEvent event) {
		Skin.validateThread();
		// IDs without a case here, such as ID_CONTEXT_OPEN and ID_CONTEXT_MINIMIZE, do nothing in
		// this method.
		switch (event.getID()) {
			case ID_CONTEXT_VISITTHEQNEXTWEBSITE:
				if (mainMenu != null)
					mainMenu.handleMenuAction(MainMenuBar.ID_HELP_WEB, null);
				break;

			case ID_CONTEXT_EXIT:
				// setShutDown() must come before the synthetic WINDOW_CLOSING event, because
				// canExit() then returns true at once and the tray exit skips the close prompt.
				setShutDown();
				appContext.getFrame().dispatchEvent(new WindowEvent(appContext.getFrame(), WindowEvent.WINDOW_CLOSING));
				break;

			case ID_CONTEXT_USERSETTINGS:
				if (mainMenu != null)
					mainMenu.handleMenuAction(MainMenuBar.ID_OPTIONS, null);
				break;

			case ID_CONTEXT_RECEIVE:
				appContext.nodeEventMonitor.displayCurrentEvent(windowHandle);
				break;

			case ID_CONTEXT_MAXIMIZED:
				if (getWindowState() != 2)
					setWindowState(2);
				break;

			case ID_CONTEXT_RESTORE:
				if (getWindowState() != 3)
					setWindowState(3);
				break;
		}
	}

	/**
	 * With terminateJVM false, this stops connections and releases the instance lock but leaves
	 * saving and exit to the caller. With true, it saves the persistent store and exits with
	 * status 0.
	 */
	protected void shutdown(boolean terminateJVM) {
		// indicate right away that the application is shutting down
		appContext.setInitializing(true);

		// Stage the UPnP shutdown on a background task
		BackgroundTask purgePortMaps = new BackgroundTask("Staged UPnP Shutdown", true) {
			@Override
			public void performTask() {
				appContext.getNetworkPolicy().shutdown();
			}
		};

		purgePortMaps.start();

		appContext.connectionManager.closeAll();

		appContext.nativeLink.initializeSystemTray(windowHandle, 1, 0, null, "");

		try {
			// Any failure to release is ignored so shutdown continues.
			instanceLock.release();
		} catch (Throwable ignoreFailure) {
		}

		if (terminateJVM) {
			appContext.getPersistStore().save();

			appContext.getNetworkPolicy().awaitState(5);
			System.exit(0);
		}
	}

	/**
	 * Runs the remaining startup steps on a background task.
	 */
	public void finalizeStartup() {
		BackgroundTask finalizeStartup = new BackgroundTask("Finalize Startup", true) {
			@Override
			public void performTask() {
				appContext.getAccountManager().getCurrentEntry().setEimEnabled(false);
				appContext.nativeLink.initializeSystemTray(windowHandle, 0, 0, Qnext.this, appContext.nodeEventMonitor.getCurrentText());

				appContext.qnextApp.showApplication();

				appContext.getLiveDesktop().set(new Explorer(appContext));

				// Start up the Qnext connections
				appContext.connectAll(true, 1, false);
			}
		};

		finalizeStartup.start();
	}

	private void runStartup(StartupSequence startup) {
		Skin.validateThread();

		try {
			// add all the skin components to this frame
			initializeSkinComponents();

			// set up the peer nodes, shut down if that failed
			accountLoaded = startup.setUpPeerNodes(appContext);
			// shutdown(true) exits the JVM, so the steps below are reached only when peer nodes
			// were set up.
			if (accountLoaded == false)
				shutdown(true);

			// setup context menu
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_OPEN, appContext.skin.findStringTableEntry("windows.cmenu.open"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_MINIMIZE, appContext.skin.findStringTableEntry("windows.cmenu.minimize"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_VISITTHEQNEXTWEBSITE, appContext.skin
					.findStringTableEntry("windows.cmenu.visit"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_EXIT, appContext.skin.findStringTableEntry("windows.cmenu.exit"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_USERSETTINGS, appContext.skin.findStringTableEntry("windows.cmenu.settings"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_RECEIVE, appContext.skin.findStringTableEntry("windows.cmenu.receive"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_STACK, appContext.skin.findStringTableEntry("windows.cmenu.generate"));
			appContext.nativeLink.setContextMenuItem(ID_CONTEXT_NO_EVENTS, appContext.skin.findStringTableEntry("event.no.qnext.events"));

			userTree.requestFocusInWindow();
			GenericTreeModel userList = appContext.getAccountManager().getCurrentEntry().getPeers().getTreeModel();
			userTree.setTreeModel(userList);
		} catch (Exception failedInit) {
			failedInit.printStackTrace();
			shutdown(true);
		}

		// continue only if an active account was found
		if (appContext.getAccountManager().hasPrevious()) {
			Account activeAccount = appContext.getAccountManager().getCurrentEntry();
			updateStatus();

			new WindowBoundsListener(appContext, this, 0);
			new WindowBoundsListener(appContext, appContext.getZoneWindow(), 1);

			Rectangle bounds = activeAccount.getBounds(0);
			// (-1, -1) marks bounds with no saved position.
			if ((bounds.x == -1) && (bounds.y == -1)) {
				bounds.x = WINDOW_X_OFFSET;
				bounds.y = WINDOW_Y_OFFSET;
			}

			bounds = activeAccount.getBounds(1);
			if ((bounds.x == -1) && (bounds.y == -1)) {
				// The zone window defaults to the right of the main window. With a default main
				// width of 240, x = 96 + 240 + 8 = 344.
				bounds.x = WINDOW_X_OFFSET + getSkinContentPane().getDefaultFrameSize().width + WINDOW_GAP;
				bounds.y = WINDOW_Y_OFFSET;
			}

			windowStateManager.installFocusListener();

			boolean minimizeButton = appContext.skin.resolveBoolean("Main.Window.Minimize", true);
			boolean maximizeButton = appContext.skin.resolveBoolean("Main.Window.Maximize", false);
			appContext.nativeLink.setControlMenu(windowHandle, minimizeButton, maximizeButton);

			layoutWindow(this, 0);
			layoutWindow(appContext.getZoneWindow(), 1);
		}
	}

	private void layoutWindow(SkinApplication applet, int profileIndex) {
		Rectangle bounds = appContext.getAccountManager().getCurrentEntry().getBounds(profileIndex);

		// A zero width or height means no saved size, so the skin's default frame size is used.
		if ((bounds.width * bounds.height) == 0) {
			Dimension containerSize = applet.getSkinContentPane().getDefaultFrameSize();
			bounds.width = containerSize.width;
			bounds.height = containerSize.height;
		}

		// clamp the window size to the allowed range
		bounds = fitWindowSize(bounds, applet.getSkinContentPane());
		positionWindow(applet, applet.getSkinContentPane(), bounds);

		// confirm that the window fits on the screen
		positionWindow(applet, applet.getSkinContentPane(), Toolbox.fitRectangleToScreen(applet.getBounds()));
	}

	public void editOptions() {
		Skin.validateThread();
		// A visible dialog is reused. A hidden one is disposed and rebuilt so it shows fresh
		// state.
		if (optionsDialog != null && !optionsDialog.isDialogVisible()) {
			optionsDialog.disposeDialog();
			optionsDialog = null;
		}

		if (optionsDialog == null)
			optionsDialog = new SettingsDialog(appContext);

		optionsDialog.showDialog();
	}

	public void editContactSettings() {
		Skin.validateThread();
		if (contactSettingsDialog != null && !contactSettingsDialog.isDialogVisible()) {
			contactSettingsDialog.dispose();
			contactSettingsDialog = null;
		}

		if (contactSettingsDialog == null)
			contactSettingsDialog = new AccountStateDialog(appContext);

		contactSettingsDialog.show();
	}

	public void editAccountProperties() {
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				JFrame parentFrame = appContext.getFrame();

				Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				// The dialog is parented to the focused JFrame if there is one, otherwise the main
				// frame.
				if (activeWindow instanceof JFrame)
					parentFrame = (JFrame) activeWindow;

				AccountDialog accountSettings = new AccountDialog(appContext, parentFrame, true);
				accountSettings.show();
			}
		});
	}

	public void updateStatus() {
		if (accountPanel != null)
			accountPanel.refreshStatusDisplay();
	}

	/**
	 * Set the current status icon for the current account
	 */
	public void setStatus(int status) {
		if (accountPanel != null)
			accountPanel.updateStatusIcon(status);
	}

	public void showApplication() {
		hideSplash();
		disposeSplash();

		new SWOP(SWOP.OP_SHOW_FRAME, this, Boolean.TRUE, false).go();
	}

	/**
	 * Hide the main application
	 */
	public void hideApplication() {
		appContext.nativeLink.initializeSystemTray(windowHandle, 5, 0, null, "");
	}

	/**
	 * @return boolean true if a peer node client of the active account has active threads
	 */
	private boolean hasActiveTransfers() {
		Account active = appContext.getAccountManager().getCurrentEntry();
		if (active == null)
			return false;

		// A forced or disabled transfer mode, or an empty pending store, reports no transfers
		// without scanning the peers.
		if (active.settings.isForced())
			return false;

		if (active.settings.getMode() == 0)
			return false;

		if (appContext.getPendingStore().isEmpty())
			return false;

		ArrayList peerNodes = active.getPeers().getFilteredNodes(false, true, false, false, false, false, false);
		for (int index = 0; index < peerNodes.size(); index++)
			if (((PeerNodeClient) peerNodes.get(index)).threads.hasReadyThread())
				return true;

		return false;
	}

	/** @return boolean true if closing may go on */
	private boolean confirmCloseWithConnections() {
		if (shuttingDown)
			return true;

		if (!hasActiveTransfers())
			return true;

		String queryMessage = appContext.skin.findStringTableEntry("closewarn.You_currently_have");
		String queryMessageCont = appContext.skin.findStringTableEntry("closewarn.Active_Connections");
		// The button order matters. Answer 0 closes, 1 minimizes and cancels the close, and
		// anything else, including cancel, keeps the application open.
		String[] buttons = new String[] { appContext.skin.findStringTableEntry("close"),
				appContext.skin.findStringTableEntry("minimize"), appContext.skin.findStringTableEntry("cancel") };
		int answer = AlertDialog.doAlert(appContext, Skin.findImage("Common.Warning"), "notify", appContext.getFrame(),
				queryMessage, queryMessageCont, buttons, 0);

		if (answer == 1)
			setWindowState(1);

		return (answer == 0);
	}

	/**
	 * Shut down Qnext.
	 * 
	 * @param restart
	 *            true to restart Qnext after exit, false to just close the application.
	 */
	public void stop(final boolean restart) {
		Skin.validateThread();
		// shuttingDown is set before any deferral, so confirmCloseWithConnections() stays silent
		// on retries and isShuttingDown() reports true at once.
		shuttingDown = true;

		// Not ready yet, run again later on the event thread
		if (accountLoaded && appContext.isInitialized() == false) {
			// The call requeues itself on the event thread each time it runs, until the server
			// reports it is initialized.
			Toolbox.invokeLater(new Runnable() {
				public void run() {
					stop(restart);
				}
			});

			return;
		}

		try {
			hideApplication();

			// Shutdown main application and connection threads
			shutdown(false);

			LogoutThread logoutThread = null;
			if (accountLoaded) {
				// The logout worker starts itself here and runs alongside the cache and server
				// shutdown below. waitForLogout() later bounds the total wait to LOGOUT_TIMEOUT_MS
				// from this point.
				logoutThread = new LogoutThread();
				DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Closing the cache managers");

				if (appContext.getMainCache() != null)
					appContext.getMainCache().close();
				
				if (appContext.getPeerDataCache() != null)
					appContext.getPeerDataCache().close();

				if (appContext.getCoverCache() != null)
					appContext.getCoverCache().close();
			}

			DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Closing down client zone manager");
			appContext.getZoneManager().closeAll();

			DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Closing down main server");
			if (appContext.isStarted())
				appContext.shutdown();

			DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Closing down audio manager");
			// close down the audio manager
			if (appContext.skin != null)
				appContext.skin.audio.close();

			// save the persistent store
			appContext.getPersistStore().save();

			// write the config file
			if (appContext.isStarted())
				appContext.writeConfigFile();

			// wait for the logout to finish
			if (logoutThread != null)
				logoutThread.waitForLogout();

			appContext.getNetworkPolicy().awaitState(5);

			DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Disposing of qnext application");
			dispose();

			if (restart)
				appContext.nativeLink.restart(appContext.getInstallPath());

			System.exit(0);
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}

	@Override
	public void setWindowState(int windowState) {
		Skin.validateThread();

		int previousState = getWindowState();
		switch (windowState) {

			case 0:
				// State 0 returns early, so no skin state action is fired for it.
				super.setWindowState(windowState);
				return;

			case 1:
				if (NativeLink.isSystemTraySupported())
					appContext.nativeLink.initializeSystemTray(windowHandle, 3, 0, null, "");
				else
					setExtendedState(Frame.ICONIFIED);
				break;

			case 2:
				windowStateManager.setWindowState(2);
				break;

			case 3:
				windowStateManager.setWindowState(3);
				break;
		}

		int currentState = getWindowState();
		// The skin state action fires only when the state actually changed, for example
		// "MainConsole=" followed by the state name.
		if (previousState != currentState)
			appContext.skin.performStateAction(MAIN_CONSOLE_ID + "=" + getWindowStateString(currentState));
	}

	@Override
	public int getWindowState() {
		// Calls made before the constructor creates the manager report 1, the same value
		// setWindowState treats as minimize.
		if (windowStateManager == null)
			return 1;

		return windowStateManager.getWindowState();
	}

	/**
	 * Return a window state in String form, FOR SKIN STATE USE ONLY
	 * 
	 * @param windowState
	 *            a valid window state
	 * 
	 * @return String coded description of the given window state
	 */
	public String getWindowStateString(int windowState) {
		return WindowStateManager.windowStateName(windowState);
	}

	/**
	 * Return a window state in String form, FOR SKIN STATE USE ONLY
	 * 
	 * @return String coded description of the current window state
	 */
	public String getWindowStateString() {
		return WindowStateManager.windowStateName(getWindowState());
	}

	public Rectangle getFrameBounds() {
		return appContext.getAccountManager().getCurrentEntry().getBounds(0);
	}

	/** @return Rectangle containing the desired zone window location and size for the active account */
	public Rectangle getZoneBounds() {
		return appContext.getAccountManager().getCurrentEntry().getBounds(1);
	}

	/** Dispose the splash dialog */
	private void disposeSplash() {
		if (splash != null) {
			splash.dispose();
			splash = null;
		}
	}

	/**
	 * Hide the splash dialog without disposing it
	 */
	public void hideSplash() {
		if (splash != null)
			new SWOP(SWOP.OP_SHOW_DIALOG, splash, Boolean.FALSE, true).go();
	}

	/**
	 * Show the splash dialog
	 */
	public void showSplash() {
		if (splash != null)
			splash.setVisible(true);
	}

	/**
	 * Update the key info text
	 */
	public void setSplashInfo(String versionName, String versionOS, String versionJVM) {
		if (splash != null) {
			splash.updateText("info.1", versionName);
			splash.updateText("info.2", versionOS);
			splash.updateText("info.3", versionJVM);
		}
	}

	/**
	 * Update the status text with a connect specific message.
	 */
	public void setSplashConnect(String text) {
		if (splash != null)
			splash.updateText("status.2", text);
	}

	/**
	 * Update the status text with the new text string.
	 */
	public void setSplashMessage(String text) {
		if (splash != null)
			splash.updateText("status.1", text);
	}

	/** @return ContactTree frame tree used by the top level application */
	public ContactTree getUserTree() {
		return userTree;
	}

	public void parseAction(InstanceQuery query, String[] lines, int startIndex) {
		appContext.serverBridge.handleCommand(query, lines, startIndex);
	}

	/**
	 * Compare rectangle to min and max sizes and return a new, corrected rectangle. The bounds returned have the same location but a size that will fit in the allowed range.
	 * 
	 * @param windowBounds
	 *            the requested bounds
	 * @param windowObject
	 *            SkinWindow containing min and max window sizes
	 * 
	 * @return Rectangle containing a corrected value for the defined window bounds
	 */
	private Rectangle fitWindowSize(Rectangle windowBounds, SkinWindow windowObject) {
		// The input is copied, so the caller's rectangle keeps its original size.
		Rectangle resultBounds = new Rectangle(windowBounds);

		Dimension minimumBounds = windowObject.getMinFrameSize();
		if (minimumBounds != null) {
			// Minimum is applied before maximum, so maximum wins when they conflict. Width 100
			// with min 200 and max 150 gives 150.
			resultBounds.width = Math.max(resultBounds.width, minimumBounds.width);
			resultBounds.height = Math.max(resultBounds.height, minimumBounds.height);
		}

		Dimension maximumBounds = windowObject.getMaxFrameSize();
		if (maximumBounds != null) {
			resultBounds.width = Math.min(resultBounds.width, maximumBounds.width);
			resultBounds.height = Math.min(resultBounds.height, maximumBounds.height);
		}

		return resultBounds;
	}

	/**
	 * Position and size a skin-based window using the given bounds.
	 * 
	 * @param windowSource
	 *            Component to reposition on the screen
	 * @param contentPane
	 *            SkinWindow object whose components are resized
	 * @param bounds
	 *            Rectangle defining the preferred location and size for this window
	 */
	private void positionWindow(Component windowSource, SkinWindow contentPane, Rectangle bounds) {
		Skin.validateThread();
		// A zero width or height leaves the current size unchanged, while the contained components
		// are still resized.
		if ((bounds.width != 0) && (bounds.height != 0))
			windowSource.setSize(bounds.width, bounds.height);

		contentPane.resizeComponents();

		// (-1, -1) marks an unset position and maps to (32, 32). Other negative values are clamped
		// per axis, so (-20, 50) becomes (0, 50).
		if ((bounds.x == -1) && (bounds.y == -1))
			windowSource.setLocation(32, 32);
		else
			windowSource.setLocation(Math.max(bounds.x, 0), Math.max(bounds.y, 0));
	}

	/**
	 * Initialize all skin components associated with this window.
	 */
	private void initializeSkinComponents() throws Exception {
		// reset the contact icons
		appContext.getContactIcons().loadImages();

		initializeSkin(appContext.skin, this, "MAIN", false, false);

		appContext.getZoneWindow().initialize();

		// start the menu bar
		InstanceQuery menuQuery = getSkinContentPane().findComponent("MAIN.account.menu");
		if (menuQuery != null)
			mainMenu = new MainMenuBar(appContext, menuQuery);

		// construct the search handler
		appContext.searchHandler = new SearchWindow(appContext);

		InstanceTree tree = (InstanceTree) getSkinContentPane().findComponent("MAIN.friends.tree", InstanceTree.class);
		ComponentTree treeTemplate = (ComponentTree) tree.getComponentTemplate();
		FrameTree treeFrame = (FrameTree) tree.getFrameComponent();
		Insets treeInsets = treeFrame.getBorderInsets(getSkin(), treeTemplate);
		userTree = new ContactTree(appContext, this, treeTemplate, treeFrame, treeInsets);

		if (treeFrame.getScrollPane() == null) {
			getSkinContentPane().remove(tree);
			getSkinContentPane().getContentContainer().add(userTree.getBaseComponent());
			treeFrame.realizeComponent(getSkin(), userTree, treeTemplate);
		} else {
			// The tree's grandparent is taken to be the scroll pane that holds it, with the
			// viewport in between.
			InstanceScrollPane scrollPane = (InstanceScrollPane) tree.getParent().getParent();
			userTree.setBounds(0, 0, 0, 0);
			scrollPane.setViewportView(userTree.getBaseComponent());
		}

		// set up the component that controls the active account display
		accountPanel = new AccountController(appContext, getSkinContentPane());
		userTree.applyToModels(accountPanel.getSearchBox());
	}

	private static void logProperty(String property, String name) {
		try {
			String value = System.getProperty(name);
			if (value != null)
				DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, property + ": " + value);
		} catch (Exception importAppletIssue) {
			// No op
		}
	}

	private static void logSystemInfo() {
		DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, Calendar.getInstance().getTime().toString());

		logProperty("Operating System", "os.name");
		logProperty("Operating System Version", "os.version");
		logProperty("Operating System Architecture", "os.arch");

		logProperty("Java Version", "java.version");
		logProperty("Java Vendor", "java.vendor");
		logProperty("JVM Name", "java.vm.name");
		logProperty("JVM Vendor", "java.vm.vendor");
		logProperty("JVM Version", "java.vm.version");
		logProperty("JVM Class Version", "java.class.version");

		logProperty("Library Path", "java.library.path");
		logProperty("Java Home", "java.home");
		logProperty("Java Class Path", "java.class.path");

		DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Default Locale: " + Locale.getDefault().getDisplayName());
	}

	/**
	 * If a Qnext pause value is defined, pause for the defined time before starting other processing.
	 */
	private static void applyStartupPause() {
		String millis = System.getProperty("com.zalrelix.pause");
		if (millis != null && millis.length() > 0) {
			try {
				long milliseconds = Integer.parseInt(millis);
				System.out.println("Initial pause: " + milliseconds + " ms");
				// Only values from 1001 to 299999 ms pause. "500" is printed but ignored, and a
				// non-numeric value is skipped entirely.
				if (milliseconds > 1000 && milliseconds < 5 * 60 * 1000) {
					try {
						Thread.currentThread().sleep(milliseconds);
					} catch (InterruptedException ignored) {
					}
				}
			} catch (Exception ignored) {
				// bad input, just ignore and do not pause
			}
		}
	}

	public void setShutDown() {
		shutDownRequested = true;
	}

	public boolean isShuttingDown() {
		return shutDownRequested || shuttingDown;
	}

	/** @return boolean true if the user no longer wishes for Qnext to remain running */
	private boolean canExit() {
		// quick check, makes this cheaper to call
		if (isShuttingDown())
			return true;

		if (appContext.getAccountManager().hasPrevious() == false)
			return true;

		// Nothing pending, exit right away
		if (appContext.getPendingStore().isEmpty())
			return true;

		Account active = appContext.getAccountManager().getCurrentEntry();

		if (active.settings.isShowOnClose()) {
			CloseAppDialog closeAppWarningDialog = new CloseAppDialog(appContext, appContext.getFrame());
			closeAppWarningDialog.show();

			// Dismissing the dialog without applying cancels the close.
			if (closeAppWarningDialog.applied == false)
				return false;

			if (active.settings.getCloseAction() == 1)
				appContext.notifyConfigChanged();
		}

		// Action 0 exits. Any other action hides the window through setWindowState(1) and keeps
		// the application running.
		if (active.settings.getCloseAction() == 0) {
			return true;
		}

		setWindowState(1);
		return false;
	}

	/**
	 * Minimize to the system tray when iconified; on close, check whether the application may exit and stop it.
	 */
	@Override
	protected void processWindowEvent(WindowEvent event) {
		Skin.validateThread();

		if (event.getID() == WindowEvent.WINDOW_ICONIFIED) {
			if (NativeLink.isSystemTraySupported())
				appContext.nativeLink.initializeSystemTray(windowHandle, 3, 0, null, "");
		} else if (event.getID() == WindowEvent.WINDOW_CLOSING) {
			// canExit() runs first. If it hides the window instead, the active-transfer prompt is
			// never shown.
			if (!canExit())
				return; // cancel close request

			// The user can back out if there are active transfers
			if (confirmCloseWithConnections() == false)
				return;

			// WINDOW_CLOSING is never passed to super, so the frame's default close operation
			// never runs. Closing happens only through stop().
			stop(false);
			return; // stop() disposes the frame
		}

		super.processWindowEvent(event);
	}

	/** @return long time at which the user last did a key or mouse operation */
	public long getLastEventTime() {
		return lastEventTime;
	}

	/** @return boolean test for the event latch used to change the user status */
	public boolean getEventLatchSetAway() {
		return eventLatchSetAway;
	}

	/**
	 * Set to allow the event latch to be set again or not.
	 * 
	 * @param flag
	 *            incoming boolean flag for taking or giving the latch
	 */
	public void setEventLatchSetAway(boolean flag) {
		eventLatchSetAway = flag;
	}

	/**
	 * Record the time of the last user input event and reset the status if the away latch is set.
	 */
	public void triggerEvent() {
		// Any input clears the away latch once and sets status 0. Later events only update the
		// timestamp.
		lastEventTime = System.currentTimeMillis();
		if (getEventLatchSetAway()) {
			setStatus(Account.STATUS_ONLINE);
			setEventLatchSetAway(false);
		}
	}

	/** @return the account panel */
	public AccountController getAccountPanel() {
		return accountPanel;
	}

	public void start() {

		// The masks are distinct bits, so adding them equals OR-ing them. Every mouse move or key
		// press updates lastEventTime.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				triggerEvent();
			}
		}, AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.KEY_EVENT_MASK);

		// runStartup is queued on the event thread and checks for that with Skin.validateThread().
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				try {
					runStartup(new StartupSequence());
				} catch (Throwable startupFailure) {
					startupFailure.printStackTrace();
				}
			}
		});
	}

	public void EIMCheckComplete(boolean result) {
		if (result == false)
			shutdown(true);

		start();
	}

	public void logonCheckComplete(boolean result) {
		if (result == false)
			shutdown(true);

		start();
	}

	/**
	 * The startup checks chain together. Version check completion starts logon, and logon or EIM
	 * completion calls start(). A false result exits first.
	 */
	public void versionCheckComplete(boolean result) {
		if (result == false)
			shutdown(true);

		LogonStarter logonStart = new LogonStarter();
		logonStart.startLogon(appContext);
	}

	/** Launch Qnext */
	public static void main(String[] args) {
		ProcessSetup.apply();

		//
		// Environment properties
		//
		try {
			String installPath = JarLoader.getInstallDirectory(Qnext.class);
			AppProperties.loadFile(installPath + ENVIRONMENT_PROPERTIES);

			// Environment properties may override user.home. This happens before
			// Toolbox.setUserHome() and before any app data path is built.
			System.setProperty("user.home",
					AppProperties.getProperty("user.home", System.getProperty("user.home")));
			Skin.setApplicationName(AppProperties.getProperty("application", "Qnext"));
		} catch (Throwable ignore) {
			// no-op
		}

		Toolbox.setUserHome();

		try {
			if (!FormatDetector.jmfPropertiesExist()) {
				FormatDetector.copyJmfProperties();
			}
		} catch (Throwable t) {
			// no-op
		}

		//
		// System out/err redirection
		//
		FileTools.createFile(QnextServerCore.getAppDataDirectory() + "debug/system.out.txt", new byte[0]);
		// The redirect target files are created empty first and then handed to SystemOutput.
		FileTools.createFile(QnextServerCore.getAppDataDirectory() + "debug/system.err.txt", new byte[0]);

		SystemOutput.getInstance(new File(QnextServerCore.getAppDataDirectory() + "debug/system.out.txt"), false, true, false);
		SystemOutput.getInstance(new File(QnextServerCore.getAppDataDirectory() + "debug/system.err.txt"), false, true, true);

		//
		// System info.
		//
		logSystemInfo();

		applyStartupPause();

		Skin.setLog(DebugLoggers.getLogger(LogCategory.SKIN));

		Skin.repaintManager.addListener(new IllegalThreadListener() {
			public void operationTrapped(int type) {
				if (type == 1) {
					if (!Thread.currentThread().getName().startsWith("Image Fetcher")) {
					}
				} else if (type == 0) {
					Toolbox.reportException("Code required to be on event dispatch thread");
				}
			}
		});

		//
		// Clean unnecessary files
		//
		LegacyFileCleaner fileCleaner = new LegacyFileCleaner();
		fileCleaner.deleteLegacyFiles();

		//
		// Launch Qnext
		//
		Toolbox.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// The constructor starts with Skin.validateThread(), so the frame is built
					// inside Toolbox.invokeAndWait.
					Qnext app = new Qnext();

					StartupSequence startupSequence = new StartupSequence();
					if (startupSequence.initialize(app.appContext) == false) {
						System.err.println("Initialize failed..closing");
						// shutdown(true) exits the JVM, so the update check below runs only after
						// a successful initialize.
						app.shutdown(true);
					}

					UpdateChecker updateChecker = new UpdateChecker();
					updateChecker.checkForUpdates(app.appContext);
				} catch (Throwable failure) {
					failure.printStackTrace();
				}
			}
		});
	}

	private class LogoutThread extends Thread {
		/** Mark the time the thread was started for timestamp offsets */
		private long startTime = System.currentTimeMillis();

		/** @see #waitForLogout() */
		private boolean loggedOut = false;

		public LogoutThread() {
			setName("Logout worker thread");
			// As a daemon thread, the worker cannot keep the JVM alive if stop() exits before
			// logout finishes.
			setDaemon(true);
			start();
		}

		public synchronized void waitForLogout() {
			if (loggedOut)
				return;

			// The timeout runs from thread start, not from this call. If 3200 ms have passed, this
			// waits up to 1800 ms. If 4950 ms have passed, only 50 ms would remain, which is under
			// 100 ms, so it returns without waiting.
			long timeLeft = LOGOUT_TIMEOUT_MS - (System.currentTimeMillis() - startTime);
			// Do not wait for less than 100ms
			if (timeLeft < 100)
				return;

			try {
				wait((int) timeLeft);
			} catch (InterruptedException ignore) {
				// No op...just continue
			}
		}

		@Override
		public void run() {
			DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Logging out active account");
			Account activeAccount = appContext.getAccountManager().getCurrentEntry();
			Configuration configuration = new Configuration(appContext, activeAccount);
			// Server storage data is sent only when the config sync manager accepts the configuration.
			// The logout call itself always runs.
			if (appContext.getConfigSyncManager().isConfigurationChanged(configuration))
				appContext.serverLayer.setServerStorageData(activeAccount.getUid(), activeAccount.getSessionId(),
						activeAccount.getPrivateId(), configuration);

			appContext.serverLayer.accountLogout(activeAccount.getUid(), activeAccount.getSessionId(), activeAccount.getPrivateId());
			DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Log out complete");

			// loggedOut is set and notifyAll() is called under the same monitor that
			// waitForLogout() checks under. A logout that finishes before the wait begins is
			// therefore seen through the flag rather than lost.
			synchronized (this) {
				loggedOut = true;
				notifyAll();
			}
		}
	}
}
