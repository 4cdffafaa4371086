/*
 * Implements the client's server layer over HTTP: each request method builds a request object from
 * the stored session identity and a connector, then runs it synchronously. setServer must run
 * first because it creates the URL and four connectors. The connectors share one cookie store and
 * differ in their timeouts. accountLogin fills in the identity and can start the CallbackThread,
 * whose events come back through dispatchServerEvent to a listener list that all instances share.
 * accountLogout asks that thread to close and waits a bounded time for it to signal the monitor.
 */
package qnext.client.redirect;

import com.zalrelix.utility.NetworkHosts;

import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.client.internal.AdvertiseCallback;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventAvatarChange;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.internal.ClientEventStateChange;
import qnext.client.internal.ClientEventZoneChange;
import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ResourceDescriptor;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ResourceSearchDescriptor;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.portmapping.ProxySettings;
import qnext.client.redirect.connection.CookieStore;
import qnext.client.redirect.connection.DownloadConnector;
import qnext.client.redirect.connection.HttpConnectorFactory;
import qnext.client.redirect.request.AccountLoginRequest;
import qnext.client.redirect.request.AccountLogoutRequest;
import qnext.client.redirect.request.AvatarRequest;
import qnext.client.redirect.request.AvatarUpload;
import qnext.client.redirect.request.ConfigurationSyncRequest;
import qnext.client.redirect.request.CrcBlockRequest;
import qnext.client.redirect.request.CreateAccountRequest;
import qnext.client.redirect.request.FileDownloader;
import qnext.client.redirect.request.GetLanguageRequest;
import qnext.client.redirect.request.ProxiesRequest;
import qnext.client.redirect.request.ProxySet;
import qnext.client.redirect.request.ProxyTest;
import qnext.client.redirect.request.RefreshRequest;
import qnext.client.redirect.request.SearchUsers;
import qnext.client.redirect.request.SendEmailChat;
import qnext.client.redirect.request.SendFeedback;
import qnext.client.redirect.request.SendMessageRequest;
import qnext.client.redirect.request.SessionValidateRequest;
import qnext.client.redirect.request.SetUserValuesRequest;
import qnext.client.redirect.request.ShareChangeRequest;
import qnext.client.redirect.request.ShutdownSelfRequest;
import qnext.client.redirect.request.StateChange;
import qnext.client.redirect.request.TellFriendRequest;
import qnext.client.redirect.request.TranslatedLanguagesRequest;
import qnext.client.redirect.request.UpdateAccountRequest;
import qnext.client.redirect.request.UrlListRequest;
import qnext.client.redirect.request.UserNamesRequest;
import qnext.client.redirect.request.UserRedirectRequest;
import qnext.client.redirect.request.UserValidateRequest;
import qnext.client.redirect.request.VersionListRequest;
import qnext.client.redirect.request.WebmailContactsRequest;
import qnext.client.redirect.request.ZoneInviteRequest;
import qnext.client.redirect.resource.ResourceProvider;
import qnext.client.redirect.session.ConnectionFactoryWrapper;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.server.storage.Configuration;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.ErrorCodes;

/**
 * HTTP-backed server layer. It holds the session identity (userId, sessionId, privateId,
 * presenceFlags) that most requests are built from. The connectors must exist (see setServer)
 * before any request method is called.
 */
public class  Redirect implements QnextServerLayer {
  protected Logger log = DebugLoggers.getLogger(LogCategory.REDIRECT);

  /**
   * accountLogout uses CONNECT_TIMEOUT_MS as its wait limit for the callback thread. The long-poll
   * and callback values are the second timeout given to their connector factories, and
   * DEFAULT_TIMEOUT_MS sizes the update download connector.
   */
  private static final int CONNECT_TIMEOUT_MS = 12 * 1000;
  private static final int READ_TIMEOUT_MS = 14 * 1000;
  private static final int WRITE_TIMEOUT_MS = 14 * 1000;
  private static final int LONG_POLL_TIMEOUT_MS = 60 * 1000;
  private static final int CALLBACK_TIMEOUT_MS = 30 * 1000;
  private static final int RESOURCE_TIMEOUT_MS = 120 * 1000;
  private static final int DEFAULT_TIMEOUT_MS = 120 * 1000;

  private Integer oemId;
  private boolean debug;
  private String localAddress;
  private Integer userId;
  private String sessionKey;
  private String serverHost;
  private int sessionId;
  private int privateId;
  private int presenceFlags;

  /**
   * Static, so it counts setServer calls across all Redirect instances in the JVM; only the very
   * first call can take the qnext.server property override.
   */
  private static int serverSetCount = 0;

  private URL serverUrl;
  private Proxy proxy = null;
  private PasswordAuthentication proxyAuth = null;
  private String proxyHost = null, proxyDomain = null;

  /**
   * Both default to 14000 ms and become 3600000 ms (one hour) when the qnext.debug property is
   * "true" at the time setServer runs.
   */
  private int serverTimeout = READ_TIMEOUT_MS;
  private int serverLongTimeout = READ_TIMEOUT_MS;

  private ResourceManager resourceManager;
  private CallbackThread callbackThread;

  public static final NetworkHosts hosts = new NetworkHosts ();
  /**
   * Static and shared by every instance, so a listener added through one Redirect receives events
   * dispatched by any other, including the callback thread's shutdown event.
   */
  private static final ArrayList<ServerEventListener> serverEventListeners = new ArrayList<ServerEventListener> ();

  private RedirectSession connector, longConnector, callbackConnector, resourceConnector;
  private ResourceProvider resourceProvider;
  /**
   * One cookie store handed to all four connector factories, so the connectors share cookie state.
   */
  private final CookieStore connectionCache;
  private Configuration serverConfig = null;

  public Redirect() {
    connectionCache = new CookieStore();
    Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);
    logger.log(Level.INFO, "redirect layer created");
    // The OEM id defaults to 1000 until setOemID is called.
    oemId = 1000;
    debug = false;
    userId = null;
    sessionId = 0;
    privateId = 0;
    presenceFlags = 0;

    // If the local host lookup throws, the loopback address is used, so account registration
    // always has some address to send.
    try {
      localAddress = hosts.localHost ().getHostAddress ();
    } catch (Throwable t) {
      t.printStackTrace ();
      localAddress = "127.0.0.1";
    }
  }

  public void setPresenceFlags(int presenceFlags) {
    this.presenceFlags = presenceFlags;
  }

  public ResourceProvider getResourceProvider() {
    return resourceProvider;
  }

  public RedirectSession getConnector () {
    return connector;
  }

  public RedirectSession getResourceConnector() {
    return resourceConnector;
  }

  public void setOemID (int oemId) {
    this.oemId = oemId;
  }

  public int getOemID () {
    return oemId;
  }

  public void setDebug (boolean debug) {
    this.debug = debug;
  }

  public void setPrivateId (int privateId) {
    this.privateId = privateId;
  }

  public void setSessionId (int sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionKey () {
    return sessionKey;
  }

  public void setSessionKey (String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public boolean isDebug () {
    return debug;
  }

  public Integer getUserId () {
    return userId;
  }

  public void setUserId (Integer userId) {
    this.userId = userId;
  }

  public String getServer () {
    return serverHost;
  }

  public int getPrivateId () {
    return privateId;
  }

  public int getSessionId () {
    return sessionId;
  }

  @Override
  public boolean isOffline() {
    return false;
  }

  public Configuration getServerConfig() {
    return serverConfig;
  }
  public void setServerConfig(Configuration config) {
    this.serverConfig = config;
  }
  public void setServer(String server) {
    serverHost = server;

    String systemServer = System.getProperty("qnext.server");
    if (systemServer != null && systemServer.length() > 0 && connector == null) {
      if (serverSetCount >= 1) {
        serverHost = server;
      } else {
        serverHost = systemServer;
      }
    }

    serverSetCount++;

    String debugMode = System.getProperty("qnext.debug");
    if (debugMode != null && debugMode.equalsIgnoreCase("true")) {
      serverTimeout = 1000 * 60 * 60;
      serverLongTimeout = 1000 * 60 * 60;
    }

    // A malformed host makes new URL throw, and this becomes a RuntimeException; serverUrl and
    // serverHost can still change on later calls, but the connectors are built only once per
    // instance.
    try {
      serverUrl = new URL(serverHost);
      if (connector == null) {
        try {

          ProxySettings proxySettings = null;

          // A failure to obtain proxy settings is swallowed, leaving the proxy fields null so the
          // factories get no proxy.
          try {
            proxySettings = ProxySettings.getInstance();
          } catch (Throwable t) { }

          if (proxySettings != null) {
            proxy = ProxySettings.getInstance().getProxy();
            proxyAuth = ProxySettings.getInstance().getPasswordAuthentication();
            proxyHost = ProxySettings.getInstance().getNtlmHost();
            proxyDomain = ProxySettings.getInstance().getNtlmDomain();
          }

          // All four factories take serverLongTimeout as their first timeout and differ in the
          // second: serverTimeout for the general and resource factories, 60 s for the long one
          // and 30 s for the callback one. The final flag is true only for the first two.
          HttpConnectorFactory connectionFactory = new HttpConnectorFactory(
                  "serverConnectionFactory",
                  serverLongTimeout,
                  serverTimeout,
                  proxy,
                  proxyAuth,
                  proxyHost,
                  proxyDomain,
                  connectionCache, true);

          HttpConnectorFactory longConnectorFactory = new HttpConnectorFactory(
                  "serverLongConnectionFactory",
                  serverLongTimeout,
                  LONG_POLL_TIMEOUT_MS,
                  proxy,
                  proxyAuth,
                  proxyHost,
                  proxyDomain,
                  connectionCache, true);

          HttpConnectorFactory callbackConnectionFactory = new HttpConnectorFactory(
                  "callbackConnectionFactory",
                  serverLongTimeout,
                  CALLBACK_TIMEOUT_MS,
                  proxy,
                  proxyAuth,
                  proxyHost,
                  proxyDomain,
                  connectionCache, false);

          HttpConnectorFactory resourceConnectionFactory = new HttpConnectorFactory(
                  "resourceConnectionFactory",
                  serverLongTimeout,
                  serverTimeout,
                  proxy,
                  proxyAuth,
                  proxyHost,
                  proxyDomain, connectionCache, false);

          connector = new ConnectionFactoryWrapper(connectionFactory);
          longConnector = new ConnectionFactoryWrapper(longConnectorFactory);
          callbackConnector = new ConnectionFactoryWrapper(callbackConnectionFactory);
          resourceConnector = new ConnectionFactoryWrapper(resourceConnectionFactory);

        } catch (Throwable t) {
          t.printStackTrace();
          throw new RuntimeException("unable to create redirect connectors : " + serverHost, t);
        }
      }
      return;
    } catch (Throwable t) {
      throw new RuntimeException("unable to create redirect server URL : " + serverHost, t);
    }
  }

  public void setResourceManager (ResourceManager resourceManager) {
    this.resourceManager = resourceManager;
  }

  public ResourceManager getResourceManager () {
    return resourceManager;
  }

  /**
   * Each client event becomes one synchronous request built from the current stored identity.
   * Responses are discarded, and event types with no case are ignored. Instant messages, typing
   * on, typing off and nudges all go through SendMessageRequest with codes 1, 3, 4 and 5.
   */
  public void postClientEvent(ClientEvent event) {
    switch (event.getType()) {

      case ClientEvent.CLIENT_EVENT_SYNCHRONIZE_CLIENTS: {
        new RefreshRequest(this, connector, serverUrl, oemId, userId, sessionId, privateId, presenceFlags, true, false, false).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_STATE_CHANGE: {
        ClientEventStateChange eventData = (ClientEventStateChange) event.getData();
        new StateChange(this, connector, serverUrl, oemId, userId, sessionId, privateId, eventData.getState(), eventData.getMessage()).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_INSTANT_MESSAGE: {
        ClientEventInstantMessage eventData = (ClientEventInstantMessage) event.getData();
        new SendMessageRequest(this, connector, serverUrl, oemId, userId, sessionId, privateId, event.getToUID(), 1, eventData.getMsg()).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_SHARE_CHANGE: {
        ClientEventZoneChange eventData = (ClientEventZoneChange) event.getData();
        new ShareChangeRequest(this, connector, serverUrl, oemId, userId, sessionId, privateId, eventData.getTargetUid(), eventData.getZones()).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_AVATAR_CHANGE: {
        ClientEventAvatarChange eventData = (ClientEventAvatarChange) event.getData();
        new AvatarUpload(this, connector, serverUrl, oemId, userId, sessionId, privateId, eventData.getAvatar()).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_TYPING_ON: {
        new SendMessageRequest(this, connector, serverUrl, oemId, userId, sessionId, privateId, event.getToUID(), 3, null).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_TYPING_OFF: {
        new SendMessageRequest(this, connector, serverUrl, oemId, userId, sessionId, privateId, event.getToUID(), 4, null).execute();
        break;
      }

      case ClientEvent.CLIENT_EVENT_NUDGE: {
        new SendMessageRequest(this, connector, serverUrl, oemId, userId, sessionId, privateId, event.getToUID(), 5, null).execute();
        break;
      }
    }
  }

  /**
   * Returns false without adding when the listener is already present, so each listener is
   * registered at most once.
   */
  public boolean addServerEventListener(ServerEventListener listener) {
    synchronized(serverEventListeners) {
      if (!serverEventListeners.contains(listener)) {
        return serverEventListeners.add(listener);
      }
    }
    return false;
  }

  /**
   * Returns false when the listener was not registered.
   */
  public boolean removeServerEventListener(ServerEventListener listener) {
    synchronized(serverEventListeners) {
      if (serverEventListeners.contains(listener)) {
        return serverEventListeners.remove(listener);
      }
    }
    return false;
  }

  /**
   * Listeners are copied under the lock and called outside it, so a listener may add or remove
   * listeners during dispatch, and a slow listener does not block registration. A listener that
   * throws stops delivery to the ones after it.
   */
  public void dispatchServerEvent (ServerEvent event) {
    log.info("providing server event: " + event.toString());
    final ServerEventListener[] listeners;
    synchronized(serverEventListeners) {
      listeners = new ServerEventListener[serverEventListeners.size()];
      serverEventListeners.toArray(listeners);
    }
    for (ServerEventListener listener : listeners) {
      listener.processEvent(event);
    }
  }

  /**
   * The state and message go into the ServerEvent itself, while the attached
   * ServerEventStateChange is always built with the same fixed arguments (1, 0, "").
   */
  public void postStateEvent(int state, String message) {
    ServerEventStateChange stateEventData = new qnext.client.internal.ServerEventStateChange(
              1,
              0, "");

    ServerEvent serverEvent = new ServerEvent (
              state,
              message,
              ServerEvent.SERVER_EVENT_STATE_CHANGE,
              stateEventData);

    this.dispatchServerEvent (serverEvent);
  }

  public ServerResponse getClassCRCBlock(String jar, String version) {
    return new CrcBlockRequest(this, connector, serverUrl, jar, version).execute();
  }

  /**
   * On success the returned uid, session id, private id and user-session id are stored as userId,
   * sessionId, privateId and presenceFlags, with 0 for any null. Requests made afterwards use
   * these values.
   */
  public ServerResponse accountLogin(int uid, String password, int connectLevel,
                                     ArrayList<String> uvKeys, int port, boolean startedFromMainClass) {

    AccountLoginRequest loginRequest = new AccountLoginRequest(this, connector, serverUrl, oemId, uid, password, port, connectLevel, uvKeys);
    ServerResponse response = loginRequest.execute();

    if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
      this.userId = loginRequest.getUid() != null ? loginRequest.getUid() : 0;
      sessionId = loginRequest.getSessionId() != null ? loginRequest.getSessionId() : 0;
      privateId = loginRequest.getPrivateId() != null ? loginRequest.getPrivateId() : 0;
      presenceFlags = loginRequest.getUserSessionId() != null ? loginRequest.getUserSessionId() : 0;

      // The resource provider and callback thread are only created when startedFromMainClass is
      // true. They get the uid argument rather than the stored userId. If either fails, the
      // response becomes COMM_GENERAL, but the identity stored above stays in place.
      if (startedFromMainClass) {
        try {
          resourceProvider = new ResourceProvider(this, resourceConnector, serverUrl, oemId, uid, getSessionId(), getPrivateId());
          // The uid, sessionId, privateId and presenceFlags go into the thread's userId, sessionId,
          // privateId and clientFlags parameters, in that order.
          callbackThread = new CallbackThread(this, callbackConnector, serverUrl, oemId, uid, sessionId, privateId, presenceFlags);
          callbackThread.start();
        } catch (Throwable t) {
          t.printStackTrace();
          response.setErrorCode(ErrorCodes.COMM_GENERAL);
        }
      }
    }
    return response;
  }

  /**
   * setCloseRequested runs before the logout request is sent, so the callback thread treats the
   * resulting close notification or failed poll as a normal stop instead of counting errors.
   */
  public ServerResponse accountLogout(int uid, int sessionId, int privateId) {
    if (callbackThread != null)
      callbackThread.setCloseRequested(true);

    ServerResponse response = new AccountLogoutRequest(this, connector, serverUrl, uid, sessionId, privateId).execute();

    log.info("waiting for close callback to return");
    if (callbackThread != null) {
      Object monitor = callbackThread.getMonitor();
      if (monitor == null)
        return response;

      synchronized (monitor) {
        try {
          // isClosed is checked while holding the monitor, and the thread notifies while holding
          // it too. The wait is capped at 12000 ms, so logout returns even if the thread never
          // notifies; if the thread stopped on a failed poll, closed stays false and only the
          // notify ends the wait early.
          if (!callbackThread.isClosed()) {
            log.info("waiting for callback to exit");
            monitor.wait(CONNECT_TIMEOUT_MS);
          } else {
            log.info("the callback has already exited");
          }
        } catch (Throwable t) {
          log.warning(t.getMessage());
        }
      }
    }

    return response;
  }

  public ServerResponse accountRegister(String loginName, String password) {
    return new CreateAccountRequest(this, connector, serverUrl, oemId, loginName, password, localAddress).execute();
  }

  public ServerResponse childAccountRegister(String name, String loginName, int parentId, String password) {
    return null;
  }

  public ServerResponse userValidate(int uid, String reportedIp, int sessionId) {
    return new UserValidateRequest(this, connector, serverUrl, uid, sessionId, reportedIp).execute();
  }

  public ServerResponse userRedirect(ArrayList<Integer> uidList) {
    return new UserRedirectRequest(this, connector, serverUrl, oemId, getUserId(), getSessionId(), getPrivateId(), localAddress, uidList).execute();
  }

  public ServerResponse proxySet(int uid, int sessionId, int privateId, List proxies) {
    return new ProxySet(this, connector, serverUrl, oemId, uid, sessionId, privateId, proxies).execute();
  }

  public ServerResponse userName(int uid) {
    return new UserNamesRequest(this, connector, serverUrl, uid).execute();
  }

  /**
   * When qnext.server.skipupdates parses as true, no request is sent and the caller gets a
   * successful response with an empty list.
   */
  public ServerResponse versionList() {
    String skipUpdateProp = System.getProperty("qnext.server.skipupdates");
    if (skipUpdateProp != null && Boolean.parseBoolean(skipUpdateProp)) {
      ServerResponse response = new ServerResponse();
      response.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
      response.setServerData(new ArrayList());
      return response;
    }
    return new VersionListRequest(this, connector, serverUrl, oemId).execute();
  }

  /**
   * Uses a fresh DownloadConnector with 120 s timeouts instead of the shared connectors, and
   * passes the host string rather than the parsed URL.
   */
  public ServerResponse updateRequest(String reference, URLByteListener listener) {
    DownloadConnector redirect = new DownloadConnector(DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, proxy, proxyAuth, proxyHost, proxyDomain);
    return new FileDownloader(redirect, getServer(), reference, listener, serverLongTimeout, serverTimeout, proxy, proxyAuth, proxyHost, proxyDomain).execute();
  }

  public ServerResponse userSearch(AccountSearchRequest[] request, boolean includeOfflineUsers) {
    return new SearchUsers(this, connector, serverUrl, request).execute();
  }

  public ServerResponse accountUpdate(int uid, int sessionId, int privateId, String[] accountValues) {
    return new UpdateAccountRequest(this, connector, serverUrl, uid, sessionId, privateId, accountValues).execute();
  }

  /**
   * The request is built from the stored userId, sessionId and privateId fields.
   */
  public ServerResponse submitFeedback(int uid, int sessionId, int privateId, String environment, String feedback, String debugText, int type) {
    return new SendFeedback(this, connector, serverUrl, oemId, userId, this.sessionId, this.privateId, environment, feedback, debugText, type).execute();
  }

  /**
   * The stored userId, sessionId and privateId are sent together with the given userSessionId and
   * web key.
   */
  public ServerResponse webSessionValidate(String webKey, int oemId, int uid, int userSessionId) {
    return new SessionValidateRequest(this, connector, serverUrl, userId, sessionId, privateId, userSessionId, webKey).execute();
  }

  public ServerResponse urlList() {
    return new UrlListRequest(this, connector, serverUrl, oemId).execute();
  }

  public ServerResponse proxyRequired(int port, String expectedId) {
    return new ProxyTest(this, connector, serverUrl, port, expectedId).execute();
  }

  public ServerResponse setUserValues(int uid, int sessionId, int privateId, ArrayList keys, ArrayList values) {
    return new SetUserValuesRequest(this, connector, serverUrl, uid, sessionId, privateId, keys, values, null).execute();
  }

  public ServerResponse setServerStorageData(int uid, int sessionId, int privateId, Configuration configuration) {
    return new ConfigurationSyncRequest(this, connector, serverUrl, oemId, uid, sessionId, privateId, configuration).execute();
  }

  public ServerResponse tellFriend(
          int uid, int sessionId, int privateId, String userName,
          String userAddress, String friendName, String friendAddress, String message) {
    return new TellFriendRequest(
            this, connector, serverUrl, oemId, uid, sessionId, privateId, userName, userAddress,
            friendName, friendAddress, message).execute();
  }

  public ServerResponse sendZoneInvite(
          int uid, int sessionId, int privateId, String name, String email,
          String message, String zoneUrl, String zone, String service) {
    return new ZoneInviteRequest(this, connector, serverUrl, oemId, uid, sessionId, privateId, name, email,
            message, zoneUrl, zone, service).execute();
  }

  public ServerResponse sendEmailChat(int uid, int sessionId, int privateId, String senderName, String senderEmail, String body) {
    return new SendEmailChat(this, connector, serverUrl, oemId, uid, sessionId, privateId, senderName, senderEmail, body).execute();
  }

  /**
   * The only request sent through longConnector, whose factory was given the 60 s long-poll
   * timeout.
   */
  public ServerResponse retrieveEmailContacts(int uid, int sessionId, int privateId, String service, String login, String password) {
    return new WebmailContactsRequest(this, longConnector, serverUrl, oemId, uid, sessionId, privateId, login, password, service).execute();
  }

  public ServerResponse getProxies(int uid, int sessionId, int privateId, int count) {
    return new ProxiesRequest(this, connector, serverUrl, uid, count, sessionId, privateId).execute();
  }

  public ServerResponse shutdownSelf(int uid, String securityKey) {
    return new ShutdownSelfRequest(this, connector, serverUrl, oemId, uid, securityKey).execute();
  }

  /**
   * The callback receives the current session key, which is null until setSessionKey has been
   * called.
   */
  public void setAdvertisementCallback(AdvertiseCallback callback) {
    callback.setAdvertisment(getSessionKey());
  }

  public ServerResponse registerResource(int uid, int sessionId, int type, String password, List<ResourceDescriptor> resourceDescriptor) {
    return null;
  }

  public ServerResponse locateResource(int uid, int sessionId, int type, String password, int locatorLevel, int resourceType) {
    return null;
  }

  public ServerResponse unregisterResource(int uid, int sessionId, int type, String password, List<Integer> resourceIdList) {
    return null;
  }

  public ServerResponse searchResource(int uid, int sessionId, int type, String password, ResourceSearchDescriptor resourceDescriptor) {
    return null;
  }

  public ServerResponse getTranslatedLanguages() {
    return new TranslatedLanguagesRequest(this, connector, serverUrl).execute();
  }

  /**
   * GetLanguageRequest takes the language before the country, the reverse of this method's
   * parameter order.
   */
  public ServerResponse getLangauge(String country, String language) {
    return new GetLanguageRequest(this, connector, serverUrl, language, country).execute();
  }

  /**
   * Built from the stored identity fields, so before a successful login it sends a null userId and
   * zero ids.
   */
  @Override
  public ServerResponse getAvatar(Integer targetUid) {
    return new AvatarRequest(this, connector, serverUrl, userId, sessionId, privateId, targetUid).execute();
  }
}
