/*
 * Serves one peer connection's HTTP traffic a line at a time: processLine takes the request line,
 * then headers, and on the blank line reads any body and calls processRequest. The first path
 * segment decides between proxying to another peer through HTTPProxyHandler and handling the
 * request here. Locally, parsePath splits the path into service id, service, session id, app path
 * and parameters, then resolves and checks the service, or answers an encrypted QNQUERY exchange.
 * processRequest routes to resource listeners or the service's resource, GET or POST handlers, and
 * reset clears per-request state so a kept-alive connection can take the next request, watched by
 * an idle-timeout thread.
 */
package qnext.client.http;

import com.zalrelix.utility.QnextPermission;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPAuthenticate;
import qnext.client.implement.HTTPService;
import qnext.client.internal.ServerResponse;
import qnext.client.net.ParameterSet;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.protocol.ErrorCodes;
import qnext.services.api.HTTPAPI;
import qnext.services.api.SkinAPI;

public class HTTPProcess {

	/**
	 * Matched as prefixes of the request line by getRequestType, then stripped off before the path
	 * and protocol are split out.
	 */
	private static final String GET_METHOD = "GET";
	private static final String POST_METHOD = "POST";
	/**
	 * A service identification equal to this, ignoring case, turns the request into an encrypted
	 * query instead of a service call.
	 */
	private static final String QUERY_KEYWORD = "QNQUERY";
	private static final String WEBAPP_STARTED_KEYWORD = "WEBAPP_STARTED";
	private static final String WEBAPP_AUTH_KEYWORD = "WEBAPP_AUTH";
	private static final String SET_WEBAPP_KEYWORD = "SET_WEBAPP";
	private static final String NAME_KEY = "NAME";
	private static final String PASS_KEY = "PASS";
	private static final String USER_KEY = "USER";

	/**
	 * Key size passed to ParameterSet.makeKeyBytes with the current user id, both when decrypting
	 * a query and when encrypting its reply.
	 */
	public static final int KEY_BITS = 128;

	private static final int REQUEST_NONE = -1;
	private static final int REQUEST_GET = 0;
	private static final int REQUEST_POST = 1;

	/**
	 * Idle limit in milliseconds used by KeepAliveMonitor.
	 */
	private static final int KEEP_ALIVE_TIMEOUT = 60000;

	private PeerThread peerThread = null;

	/**
	 * requestPath, protocol, queryString and appPath are cleared by reset between kept-alive
	 * requests.
	 */
	private int requestType = REQUEST_NONE;
	private String requestPath = null;
	private String protocol = null;
	private String appPath = "";
	private String queryString = "";
	private int sessionType = 0;
	private int serviceId = 0;
	private int sessionId = 0;
	private HTTPService service = null;
	/**
	 * True until the current request's request line has been consumed; reset sets it back so the
	 * next line starts a new request.
	 */
	private boolean firstRequest = true;
	/**
	 * Set by parsePath for QNQUERY requests so processRequest skips service dispatch, since
	 * handleQueryRequest has already sent the reply.
	 */
	private boolean queryMode = false;

	/**
	 * Created by the first request that keeps the connection alive; null before that and after
	 * close.
	 */
	private KeepAliveMonitor keepAliveMonitor = null;

	/**
	 * Static, so validations are shared by every connection; holds getSessionKey strings the
	 * server granted on a page entry, and later requests with the same key get in without asking
	 * the server again.
	 */
	private static List<String> validatedKeys = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Holds the request being parsed and the response being built; reopened and cleared by reset.
	 */
	private HTTPConnect connection = new HTTPConnect(this);

	private int portOverride;
	private String protocolOverride;
	
	/**
	 * Static and consulted in registration order by processRequest, which stops at the first
	 * listener returning true.
	 */
	private static final List<HTTPResourceListener> resourceListeners = Collections.synchronizedList(new ArrayList<HTTPResourceListener>());
	
	static {
		// Built-in handlers are registered at class load, so they are asked before any listener
		// added later.
		addResourceListener(new FaviconHandler());
		addResourceListener(new EmoticonHandler());
		addResourceListener(new CommonCssHandler());
		addResourceListener(new ErrorPageHandler());
		addResourceListener(new DojoScriptHandler());
	}
	
	/**
	 * Adding must pass the security manager's permission check; a listener already present by
	 * equals is not added again, so it keeps the position it was first given.
	 */
	protected static void addResourceListener(HTTPResourceListener l) {
		System.getSecurityManager().checkPermission(new QnextPermission("HTTPProcess addResourceListener"));
		if (!resourceListeners.contains(l)) {
			resourceListeners.add(l);
		}
	}
	
	/**
	 * Same permission check as adding; removing a listener that is not present changes nothing.
	 */
	protected static void removeResourceListener(HTTPResourceListener l) {
		System.getSecurityManager().checkPermission(new QnextPermission("HTTPProcess removeResourceListener"));
		if (resourceListeners.contains(l)) {
			resourceListeners.remove(l);
		}
	}
	
	protected int getPortOverride() {
		return portOverride;
	}

	protected String getProtocolOverride() {
		return protocolOverride;
	}
	
	public HTTPProcess(PeerThread peerThread, int portOverride, String protocolOverride) {
		System.out.println("<HTTP request from> " + peerThread);
		this.peerThread = peerThread;
		this.portOverride = portOverride;
		this.protocolOverride = protocolOverride;
	}
	
	public HTTPConnect getConnection() {
		return connection;
	}

	/**
	 * Returns false to tell the caller to stop handling this connection. A first line starting
	 * with neither GET nor POST ends it at once; a GET or POST line fills requestPath and
	 * protocol, then tryProxy decides whether the request stays local. Later non-empty lines are
	 * headers, and the empty line ending them triggers body reading and processRequest, whose
	 * keep-alive result is returned.
	 */
	public boolean processLine(String line) {

		if (peerThread.getEngine().hasDebugToken("http")) {
			System.out.println("<HTTP RAW> " + line);
		}
		
		int contentLength;

		if (firstRequest) {
			firstRequest = false;
			this.requestType = getRequestType(line);

			switch (requestType) {

			case REQUEST_GET:
				// Stripping the method from "GET /42/chat/ HTTP/1.1" leaves " /42/chat/ HTTP/1.1",
				// which parseRequestLine splits into path and protocol.
				parseRequestLine(line.substring(GET_METHOD.length()));
				return tryProxy(line);

			case REQUEST_POST:
				parseRequestLine(line.substring(POST_METHOD.length()));
				return tryProxy(line);

			default:
				return false;
			}
		} else if (line.length() == 0) {

			// Only a non-negative Content-Length leads to a body read; a failed read ends the
			// connection before any processing.
			contentLength = connection.request.getContentLength();
			if (contentLength >= 0) {
				if (!readBody(contentLength)) {
					return false;
				}
			}

			return processRequest();
		}

		return parseHeader(line);
	}
	
	/**
	 * Checks that uid names a known peer client that is online and has an active thread, then
	 * hands the connection to a new HTTPProxyHandler. Returns false in every case, so processLine
	 * stops reading from this connection whether the proxy took it over or the destination was
	 * unusable.
	 */
	public boolean handleProxy(int uid, String line) {
		
		if (peerThread.getEngine().hasDebugToken("http")) {
			System.out.println("HTTP proxy request has been detected for UID: " + uid);
		}
		
		PeerNode peerNode = peerThread.getEngine().getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
		
		if (peerNode == null) {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP proxy destination not found: " + uid);
			}
			return false;
		}
		
		if (!peerNode.isPeerClient()) {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP proxy destination not a valid peer: " + uid);
			}
			return false;
		}

		else if (!peerNode.isOnline()) {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP proxy destination not online: " + uid);
			}
			return false;
		}

		else if (peerNode.threads.getActiveThread() == null) {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP proxy pipe not found: " + uid);
			}
			return false;
		}
		
		new HTTPProxyHandler(this, peerNode, line);
		
		return false;
	}
	
	/**
	 * The first path segment, cut at any of . / & ?, is read as a user id: "/12345/app/" gives
	 * 12345. Returns true to keep handling locally when that id is the current account, is 0, or
	 * fails to parse (any exception, such as a non-numeric segment); any other id goes to
	 * handleProxy.
	 */
	private boolean tryProxy(String line) {
		
		try {
		
			String query = requestPath.substring(1);
			StringTokenizer tokens = new StringTokenizer(query, "./&?", true);
			
			// Only an empty remainder, as for the path "/", gives no tokens; it maps to uid 0 and
			// local handling.
			int uid = tokens.countTokens() < 1 ? 0 : Integer.parseInt(tokens.nextToken());
			
			if (peerThread.getEngine().getAccountManager().getCurrentId() == uid) {
				return true;
			}
	
			if (uid == 0) return true;
			
			return handleProxy(uid, line);
		
		} catch(Exception e) {
			return true;
		}
		
	}

	/**
	 * Reads exactly length bytes from the peer and stores them as the raw body. If the request
	 * then counts as a binary query the bytes are left for handleQueryRequest; multipart bodies go
	 * to MultipartParser; anything else is parsed as form parameters. A null read or any exception
	 * returns false.
	 */
	private boolean readBody(int length) {

		try {
			byte data[] = peerThread.readBytes(length);

			if (data == null)
				return false;
			
			connection.request.setBinaryQuery(data);
			
			if (connection.request.isBinaryQuery()) {
				return true;

			} else if (connection.request.isMultipart()) {
				new MultipartParser(connection, data, connection.request.getEncoding());
				return true;
			}

			return QueryStringParser.parseParameters(connection.request, data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	protected int getSessionType() {
		return sessionType;
	}

	protected int getServiceId() {
		return serviceId;
	}

	protected String getProtocol() {
		return protocol;
	}

	protected PeerThread getPeerThread() {
		return peerThread;
	}
	
	public String getRequestPath() {
		return requestPath;
	}

	public String getProtocolVersion() {
		return protocol;
	}
	
	protected String getAppPath() {
		return appPath;
	}

	public String getQueryString() {
		return queryString;
	}

	public HTTPService getService() {
		return service;
	}

	public boolean isAuthService() {
		return (service instanceof HTTPAuthenticate);
	}

	public HTTPAuthenticate getAuthService() {
		return (HTTPAuthenticate) service;
	}

	public boolean isApplication() {
		return (service instanceof HTTPApplication);
	}

	public HTTPApplication getApplication() {
		return (HTTPApplication) service;
	}

	protected final int getSessionId() {
		return sessionId;
	}

	/**
	 * Touching the monitor before and after the write restarts the idle clock on both sides, so
	 * the timeout counts from the end of the last send rather than its start.
	 */
	protected boolean sendBinary(byte[] data) {
		if (keepAliveMonitor != null)
			keepAliveMonitor.touch();
		boolean result = peerThread.sendBytes(data, 0, data.length, false);
		if (keepAliveMonitor != null)
			keepAliveMonitor.touch();
		return result;
	}

	/**
	 * Same monitor touching as sendBinary; onlyWhenStateAllows is passed straight to
	 * PeerThread.sendString.
	 */
	protected boolean sendText(String data, boolean onlyWhenStateAllows) {
		if (keepAliveMonitor != null)
			keepAliveMonitor.touch();
		boolean result = peerThread.sendString(data, false, onlyWhenStateAllows);
		if (keepAliveMonitor != null)
			keepAliveMonitor.touch();
		return result;
	}

	/**
	 * A missing Connection header means keep-alive. Otherwise the value is cut to its first ten
	 * characters and compared ignoring case, so "keep-alive, Upgrade" is accepted; a shorter value
	 * such as "close" makes substring throw, stays whole and compares unequal, giving false.
	 */
	protected boolean isKeepAlive() {

		String value = connection.request.getHeader("Connection");

		if (value != null) {

			try {
				value = value.substring(0, "Keep-Alive".length());
			} catch (Exception e) {
			}

			return value.equalsIgnoreCase("Keep-Alive");
		}

		return true;
	}

	// Identifies a validated web session of this service on this connection
	private String getSessionKey() {
		// Includes the Host header and the remote host address, so the same session id arriving
		// from another host or under another Host name needs its own validation.
		return (getService().getIdentification() + ":" + getSessionType() + ":"
				+ getServiceId() + ":" + getSessionId() + ":"
				+ connection.request.getHeader("host") + ":" + peerThread
				.getConnection().getHostAddress());
	}

	/**
	 * Drops this connection's session key from the shared validated set, for applications only;
	 * exceptions, such as from a missing service, are ignored.
	 */
	protected void removeLocalValidation() {
		if (isApplication()) {
			try {
				String sessionKey = getSessionKey();
				if (validatedKeys.contains(sessionKey)) {
					validatedKeys.remove(getSessionKey());
					if (peerThread.getEngine().hasDebugToken("http")) {
						System.out.println("Removed local validation: "
								+ getService().getIdentification());
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Non-applications and public applications pass. For a GET whose app path ends in "/", the
	 * page entry, the key must not be validated yet; the server is asked through
	 * webSessionValidate and a granted key is added to validatedKeys. Any other request, such as a
	 * resource GET or a POST, passes only if its key was validated earlier. A server error, a
	 * false grant or any throwable gives false.
	 */
	private boolean validateKey() {

		if (!isApplication()) {
			return true;
		}

		try {

			if (getApplication().isPublic()) {
				return true;
			}
			
			String sessionKey = getSessionKey();
			boolean originalGrantedState = validatedKeys.contains(sessionKey);

			// Entering a page again with an already granted key is refused, so each granted key
			// admits one page entry.
			if (appPath.endsWith("/") && requestType ==  REQUEST_GET) {

				if (originalGrantedState) {
					if (peerThread.getEngine().hasDebugToken("http")) {
						System.out.println("Attempt to enter via previously allocated key");
					}
					return false;
				}

				try {
					
					String serviceIdentification = getService().getIdentification();
					ServerResponse response = peerThread.getEngine().serverLayer.webSessionValidate(serviceIdentification, sessionType, serviceId, sessionId);

					if (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED) {
						return false;
					}

					// The server data is expected to be a Boolean; a failed cast lands in the
					// catch and denies access.
					boolean grantedState = ((Boolean) response.getServerData()).booleanValue();

					if (grantedState) {
						validatedKeys.add(sessionKey);
					} else {
						if (peerThread.getEngine().hasDebugToken("http")) {
							System.out.println("Server reported false for key validation");
						}
					}

					return grantedState;

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			} else if (!originalGrantedState) {
				if (peerThread.getEngine().hasDebugToken("http")) {
					System.err.println("Attempt to enter via invalid key");
				}
				return false;
			}

			return true;
			
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	/**
	 * Runs at the end of parsePath. A missing service fails; non-application services need no
	 * further checks; applications must be active and pass validateKey, and on a validation
	 * failure the application writes its own response through processValidationFailure before
	 * false is returned.
	 */
	private boolean checkAccess() {

		if (service == null)
			return false;

		if (!isApplication()) {
			return true;
		}

		if (!getApplication().isActive()) {
			return false;
		}

		if (!validateKey()) {
			getApplication().processValidationFailure(connection);
			return false;
		}

		return true;
	}

	/**
	 * Looks up a registered service first and falls back to creating an application by
	 * identification; the result is kept only when bit 0 of its support level is set, so level 3
	 * passes and level 2 gives null.
	 */
	private HTTPService findService(String identification) {
		HTTPService service = peerThread.getEngine().getHttpState().getService(identification);

		if (service == null) {
			service = ((HTTPService) peerThread.getEngine().createHttpApplication(identification));
		}

		if (service == null || ((service.getSupportLevel() & 1) != 0)) {
			return service;
		}

		return null;
	}

	/**
	 * Appends the raw "name=value" text to queryString ("?" before the first, "&" after), then
	 * stores the URL-decoded lower-cased name with its decoded value. An empty parameter yields no
	 * tokens and fails the whole path parse; "a" alone stores ""; "a=1=2" stores "1", because only
	 * the second token is read.
	 */
	private boolean parseParam(String param) {

		StringTokenizer tokens = new StringTokenizer(param, "=");

		if (tokens.countTokens() < 1) {
			return false;
		}

		if (queryString.length() == 0) {
			queryString = "?";
		} else {
			queryString += "&";
		}

		queryString += param;

		String name = tokens.nextToken();
		String value = tokens.countTokens() > 0 ? tokens.nextToken() : "";

		connection.request.putParam(Request.urlDecode(name.toLowerCase()),
				Request.urlDecode(value));

		return true;
	}

	/**
	 * Reports "YES" or "NO" for whether the selected application is active, under the
	 * application's identification; a throw while checking leaves "NO". A non-application service
	 * makes the whole query fail.
	 */
	private boolean writeStartedStatus(ParameterSet output) {

		String identification;
		String flag = "NO";

		if (!isApplication()) {
			return false;
		}

		identification = getService().getIdentification();

		try {

			if (getApplication().isActive()) {
				flag = "YES";
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		output.setParam(WEBAPP_STARTED_KEYWORD, identification, flag);

		return true;
	}

	/**
	 * Falls back to the input unchanged when encoding throws, so a null name or password stays
	 * null.
	 */
	private String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "utf8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Authentication is tried only when both encoded values are non-null; the reply carries -1
	 * when credentials are missing or the attempt throws, keyed by the URL-encoded username.
	 */
	private boolean handleAuth(ParameterSet input, ParameterSet output) {

		String username = input.getParam(WEBAPP_AUTH_KEYWORD, USER_KEY);
		String password = input.getParam(WEBAPP_AUTH_KEYWORD, PASS_KEY);
		String usernameEncoded = urlEncode(username);
		String passwordEncoded = urlEncode(password);

		int statusCode = -1;

		if (usernameEncoded != null && passwordEncoded != null) {
			try {
				statusCode = ((HTTPAuthenticate) service)
						.serverAuthenticationRequest(username, password);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (peerThread.getEngine().hasDebugToken("http")) {
			System.out.println("HTTP Server Query: invalid username and/or password");
		}

		output.setParam(WEBAPP_AUTH_KEYWORD, usernameEncoded, Long.toString(statusCode));

		return true;
	}

	/**
	 * Maps one query section to its handler; SET_WEBAPP has already been applied by
	 * handleSetWebApp before the loop, so it just succeeds here, and an unknown section fails the
	 * whole query.
	 */
	private boolean dispatchQuery(ParameterSet input, ParameterSet output,
			String section) {

		if (section.equalsIgnoreCase(WEBAPP_STARTED_KEYWORD)) {
			return writeStartedStatus(output);

		} else if (section.equalsIgnoreCase(WEBAPP_AUTH_KEYWORD)) {
			return handleAuth(input, output);

		} else if (section.equalsIgnoreCase(SET_WEBAPP_KEYWORD)) {
			return true;

		} else {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP Server Query: invalid question - " + section);
			}
		}

		return false;
	}

	/**
	 * Selects the service named by the SET_WEBAPP section's NAME parameter; a missing name or
	 * unknown service fails the query. For applications a fresh HTTPAPI bound to this process is
	 * installed, as parsePath does for ordinary requests.
	 */
	private boolean handleSetWebApp(ParameterSet input) {
		String identification = input.getParam(SET_WEBAPP_KEYWORD, NAME_KEY);

		if (identification == null) {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP Server Query: application not set");
			}
			return false;
		}

		service = findService(identification);

		if (service == null) {
			if (peerThread.getEngine().hasDebugToken("http")) {
				System.out.println("HTTP Server Query: application not found - " + identification);
			}
			return false;
		}

		if (isApplication()) {
			SkinAPI skinAPI = new SkinAPI(peerThread.getEngine());
			HTTPAPI httpAPI = new HTTPAPI(this, skinAPI);
			httpAPI.setServer(peerThread.getEngine());
			getApplication().setAPI(httpAPI);
		}

		return true;
	}

	/**
	 * The body stored by readBody is decrypted with a key derived from the current user id and
	 * KEY_BITS; SET_WEBAPP must select a service before each section is answered into a new
	 * ParameterSet. The output is encrypted with a key derived the same way and sent as
	 * application/octet-stream. No body, a failed section or any throwable returns false without a
	 * reply.
	 */
	private boolean handleQueryRequest() {
		try {

			byte[] data = connection.request.getBinaryQuery();

			if (data != null) {

				ParameterSet input = new ParameterSet();
				int userID = peerThread.getEngine().getAccountManager().getCurrentId();
				byte key[] = input.makeKeyBytes(userID, KEY_BITS);
				input.decryptAndParse(data, key);

				if (!handleSetWebApp(input)) {
					return false;
				}

				ParameterSet output = new ParameterSet();
				ArrayList sectionList = input.getSections();

				for (int i = 0; i < sectionList.size(); i++) {
					if (!dispatchQuery(input, output, (String) sectionList.get(i))) {
						return false;
					}
				}

				byte[] encryptedOutput = output.encrypt(input.makeKeyBytes(userID, KEY_BITS));
				connection.response.send(encryptedOutput, "application/octet-stream", -1, false);

			} else {
				if (peerThread.getEngine().hasDebugToken("http")) {
					System.out.println("HTTP Server Query: data = null ");
				}
				return false;
			}

		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Expects "/<serviceId>/<identification>[.<sessionId>][appPath][?params]". Tracing
	 * "/42/chat.7/room/?a=1&b=2": idString "42", identification "chat" with session "7", appPath
	 * "/room/", and a=1 and b=2 through parseParam, leaving queryString "?a=1&b=2". Returns
	 * checkAccess, or false for a short path, no '/' after the id, a bad parameter, a redirect, or
	 * an id that does not parse.
	 */
	private boolean parsePath(String query, PathState state) {
		StringTokenizer tokens;
		String idString;
		String sessionIdString = null;
		String identification;
		boolean requireParam = false;
		String t = query.substring(1);
		tokens = new StringTokenizer(t, "/&?", true);

		// Id, separator and identification are all needed: "/42" yields a single token and fails.
		if (tokens.countTokens() < 3) {
			return false;
		}

		idString = tokens.nextToken();

		String colon = tokens.nextToken();
		if (!colon.equals("/")) {
			return false;
		}

		identification = tokens.nextToken();

		int position = identification.indexOf(".");

		if (position >= 0) {
			String temp = identification;
			identification = temp.substring(0, position);
			sessionIdString = temp.substring(position + 1, temp.length());
		}

		while (tokens.hasMoreTokens()) {

			// Passing a delimiter set to nextToken keeps it for later calls too: before the query
			// "/?" splits path pieces, and once '?' has been seen "&" splits parameters.
			String token = requireParam ? tokens.nextToken("&") : tokens
					.nextToken("/?");

			if (token.equals("/")) {

				// After a '/', everything up to the next '?' is taken whole as the rest of the app
				// path, such as "room/" in the trace; if the next token is '?' itself, control
				// falls through to parameter parsing.
				appPath += token;

				if (tokens.hasMoreTokens()) {
					token = tokens.nextToken("?");

					if (!token.equals("?")) {
						appPath += token;
						continue;
					}
				}
			}

			// Reached on '?' or on an '&' between parameters; the token after it is a parameter.
			requireParam = true;

			if (tokens.hasMoreTokens()) {
				if (!parseParam(tokens.nextToken("&"))) {
					return false;
				}
			}
		}

		try {

			// Query requests skip the service, id and access handling below, because
			// handleQueryRequest sends its own reply.
			if (identification.equalsIgnoreCase(QUERY_KEYWORD)) {
				queryMode = true;
				return handleQueryRequest();
			}

			service = findService(identification);

			// A known service without a trailing path, such as "/42/chat", is answered with a 301
			// to "/42/chat/"; redirected tells processRequest to end the connection instead of
			// trying resource listeners.
			if ((service != null) && (appPath.length() == 0)) {
				connection.response.addHeader("Location", query + "/");
				connection.response.writeHeaders("HTTP/1.1 301 ");
				state.redirected = true;
				return false;
			}

			if (isApplication()) {
				SkinAPI skinAPI = new SkinAPI(peerThread.getEngine());
				HTTPAPI httpAPI = new HTTPAPI(this, skinAPI);
				httpAPI.setServer(peerThread.getEngine());
				getApplication().setAPI(httpAPI);
			}

			// A non-numeric service or session id throws and is caught below, failing the parse.
			serviceId = Integer.parseInt(idString);
			sessionId = sessionIdString == null ? 0 : Integer
					.parseInt(sessionIdString);

			if (appPath.length() == 0)
				appPath = "/";

			// Decoded only after the split, so an encoded '/' or '?' in the path cannot change how
			// it was divided.
			appPath = Request.urlDecode(appPath);

			return checkAccess();

		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Clears request-line and path state and the connection's request and response so the next
	 * line on a kept-alive connection starts a fresh request.
	 */
	private void reset() {

		firstRequest = true;
		requestPath = null;
		protocol = null;
		queryString = "";
		appPath = "";
		connection.reopen();
		connection.request.clear();
		connection.response.reset();

	}

	/**
	 * Returns whether the connection stays open. If parsePath fails, the path is offered to
	 * resource listeners; an unclaimed path gets a 404 with "Connection: Close" when appPath does
	 * not end in '/', while one ending in '/' (set once parsePath got that far, as with a refused
	 * access check) bans the peer instead, and the connection is not kept. Successful non-query
	 * requests go to resources for GETs without a trailing '/', to processGet for other GETs, and
	 * to processPost for POSTs.
	 */
	private boolean processRequest() {
		boolean keepAlive = isKeepAlive();

		// A monitor that has already stopped on timeout refuses the new request.
		if (keepAliveMonitor != null && !keepAliveMonitor.touch()) {
			return false;
		}

		try {

			queryMode = false;
			PathState state = new PathState();

			if (!parsePath(requestPath, state)) {

				if (state.redirected == true) {
					keepAlive = false;
					return false;
				}

				// "/." is treated as the root path before listeners see it.
				if (requestPath.equals("/.")) {
					requestPath = "/";
				}
				
				boolean handled = false;
				
				// Listeners are asked in order until one returns true; holding the list's own
				// lock, the monitor its synchronized wrapper uses, keeps add and remove from
				// changing it during the walk.
				synchronized (resourceListeners) {
					for (int i = 0; (i < resourceListeners.size()) && !handled; i++) {
						handled = resourceListeners.get(i).onResourceRequest(peerThread.getEngine(), getConnection(), requestPath);
					}
				}
				
				if (!handled) {

					if (!appPath.endsWith("/")) {
						connection.response.addHeader("Connection", "Close");
						connection.response.writeHeaders("HTTP/1.1 404 ");
					} else {
						peerThread.getEngine().connectionOverseer.ban(peerThread, false);
					}
					
					keepAlive = false;
				}
				
				return keepAlive;
			}

			if (!queryMode) {

				if (appPath.equals("/.")) {
					appPath = "/";
				}

				if (!appPath.endsWith("/") && requestType == REQUEST_GET) {

					boolean handled = false;
					
					synchronized (resourceListeners) {
						for (int i = 0; (i < resourceListeners.size()) && !handled; i++) {
							handled = resourceListeners.get(i).onResourceRequest(peerThread.getEngine(), getConnection(), getAppPath());
						}
					}
					
					// Falls back to the service's own resource handling, then to
					// connection.response.send with the service class and app path; only a failure
					// of that last step drops keep-alive.
					if (!handled) {
						handled = service.processResourceRequest(getConnection());
					}

					if (!handled && !connection.response.send(service.getClass(), getAppPath())) {
						keepAlive = false;
					}
				} else if (requestType == REQUEST_GET) {
					if (!service.processGet(connection)) {
						keepAlive = false;
					}

				} else if (requestType == REQUEST_POST) {
					if (service != null) {
						if (!service.processPost(connection)) {
							keepAlive = false;
						}
					}
				}
			}

			// A handler may have closed the connection, in which case it cannot be reused.
			if (getConnection().isClosed()) {
				keepAlive = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during handling bans the peer and ends the connection.
			peerThread.getEngine().connectionOverseer.ban(peerThread, false);
			keepAlive = false;
		} finally {

			// The first kept-alive request starts the monitor; later ones refresh it, and a
			// request that ends the connection stops it. reset runs whatever the outcome.
			if (keepAliveMonitor != null) {
				if (!keepAlive)
					keepAliveMonitor.signalStop();
				else
					keepAliveMonitor.touch();
			} else if (keepAlive) {
				keepAliveMonitor = new KeepAliveMonitor();
				keepAliveMonitor.start();
			}

			reset();
		}

		return keepAlive;
	}

	/**
	 * Splits at the first ':', trims the value and lower-cases the name, so getHeader("host")
	 * finds "Host: ...". A line with no ':' or an empty name returns false and ends the
	 * connection.
	 */
	private boolean parseHeader(String line) {
		int position;
		String name;
		String value;

		position = line.indexOf(":");

		if (position < 0) {
			return false;
		}

		name = line.substring(0, position);

		value = line.substring(position + 1).trim();

		if (name.length() == 0) {
			return false;
		}

		connection.request.putHeader(name.toLowerCase(), value);

		return true;
	}

	/**
	 * Needs exactly a path and a protocol; anything else leaves requestPath null, so tryProxy's
	 * catch keeps the request local and parsePath then throws inside processRequest, whose handler
	 * bans the peer.
	 */
	private void parseRequestLine(String requestLine) {

		StringTokenizer tokens = new StringTokenizer(requestLine);

		if (tokens.countTokens() != 2)
			return;

		requestPath = tokens.nextToken();
		protocol = tokens.nextToken();
	}

	private int getRequestType(String line) {

		if (line.startsWith(GET_METHOD)) {
			return REQUEST_GET;
		} else if (line.startsWith(POST_METHOD)) {
			return REQUEST_POST;
		}

		return REQUEST_NONE;
	}

	/**
	 * Stops and drops the monitor so no idle abort fires after the owner has closed the
	 * connection.
	 */
	public void close() {
		if (keepAliveMonitor != null) {
			keepAliveMonitor.signalStop();
			keepAliveMonitor = null;
		}
	}

	/**
	 * Lets parsePath report a 301 back to processRequest alongside its boolean result.
	 */
	private class PathState {
		boolean redirected = false;
	}

	// Aborts the peer connection once it has been idle for the keep-alive timeout
	private class KeepAliveMonitor extends Thread {

		/**
		 * Both fields are read and written only while holding this monitor's own lock.
		 */
		private boolean stopped = false;
		private long lastActivity = 0;

		public KeepAliveMonitor() {
			super();
			setName("HTTP Keep Alive Monitor");
			lastActivity = System.currentTimeMillis();
		}

		public synchronized void signalStop() {
			stopped = true;
			notifyAll();
		}

		/**
		 * Returns false once stopped, which processRequest uses to refuse a request after a
		 * timeout.
		 */
		public synchronized boolean touch() {
			lastActivity = System.currentTimeMillis();
			return !stopped;
		}

		/**
		 * Waiting releases the lock, so touch and signalStop can run meanwhile; signalStop's
		 * notifyAll wakes the loop so it exits. Checks come every 60 s: a connection last touched
		 * 30 s into a wait is seen 30 s idle at that check and 90 s idle at the next, where it is
		 * aborted, so closure comes between 60 and 120 s of idleness.
		 */
		public synchronized void run() {

			while (!stopped) {

				try {
					wait(KEEP_ALIVE_TIMEOUT);
				} catch (InterruptedException e) {
				}

				if (System.currentTimeMillis() - lastActivity >= KEEP_ALIVE_TIMEOUT) {
					signalStop();
					System.out.println("Closing HTTP Socket");
					peerThread.abort();
				}
			}
		}
	}
}
