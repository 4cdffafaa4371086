/*
 * Sends HTTP requests over a session and routes the responses back to a listener, following
 * redirects either on the same connection or on a new one. executeRequest either opens a new
 * session with a fresh RequestHandler, whose openSession callback then sends the request, or
 * reuses the connected session by resetting the handler and sending at once. The session layer
 * then drives the handler through receivePacket, closeSession and caughtException. These move a
 * ConnectionState and pass heads, body bytes, completion, disconnects and errors to the listener.
 * The session and handler fields are assigned only under sessionLock. The handler's own lock is
 * held when its listener and request are swapped and when heads and complete responses are
 * delivered.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSecure;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolEncoderException;
import com.zalrelix.comm.http.content.IHttpContent;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

//##############################################################################
final class HttpClient extends HttpClientBase {
    
    /**
     * Read once when the class loads, so the guarded info tracing here does not follow later
     * changes to the logger's level.
     */
    private static final boolean logEnabled = CommLogger.getLogger().canLogInfo("HTTPCln");
    /**
     * Session attribute key under which the output stream for the current response body is kept
     * between body packets; onResponseComplete removes it once a response is done.
     */
    private static final String KEY_STREAM = "Input.Content.client.Output.Stream";
    /**
     * Current transport session; null until the first request, and replaced whenever a request
     * finds it missing or no longer connected.
     */
    private ISessionSimple session;
    
    /**
     * The session and handler are replaced together, always under sessionLock.
     */
    private RequestHandler handler;

    // Lock for guarding accesses to session/handler variables
    private final Object sessionLock = new Object();

    /**
     * Lifecycle of one connection and its request; checkTransition lists which states may come
     * before each one.
     */
    private enum ConnectionState {
        CREATED, CONNECTING, CONNECTED, EXCEPTION, SENDEDING_REQUEST, DISCONNECTING_FOR_REDIRECT, CONNECTING_FOR_REDITECT, RECEIVED_HEADERS, RECEIVED_CONTENT_PART, RECEIVED_RESPONSE_COMPLETE, DISCONNECTING, DISCONNECTED;

        public static ConnectionState[] copyValues() {
            return values().clone();
        }
    }

    /**
     * Builds plain connection properties from host, port, timeout and proxy, and hands them to the
     * properties constructor.
     */
    public HttpClient(final String hostName, final int port, final ProxyEx proxyEx, final int connTimeOut) {
        this(new PropertiesConnection(hostName, port, connTimeOut, proxyEx));
    }

    public HttpClient(final IPropertiesConnection prop) throws NullPointerException {
        super(prop);
    }

    /**
     * Closes only a connected session; with no session yet it just logs a warning and returns.
     */
    @Override
    public void closeConnection() {
        synchronized (sessionLock) {
            if (null == session) {
                if (logEnabled)
                    CommLogger.getLogger().traceWarn("HTTPCln", "Trying to closing session while it still not created");
                return;
            } else {
                if (session.isConnected()) {
                    // Must come before closeBlock: closeSession checks aborted first and then
                    // calls listener.disconnected, instead of reporting the close as an error.
                    handler.markAborted();
                    session.closeBlock();
                }
            }
        }
    }

    /**
     * Returns false before any session exists, otherwise the session's own connected flag, read
     * under sessionLock so it sees the latest session.
     */
    @Override
    public boolean isConnected() {
        synchronized (sessionLock) {
            if (null == session) {
                if (logEnabled)
                    CommLogger.getLogger().traceInfo("HTTPCln", "Sessionit not created yet"); 
                return false;
            }
            return session.isConnected();
        }
    }

    //==========================================================================
    private void executeRequest(final IHttpRequestClient request, 
                                final IHttpResponseListener listener, 
                                final IPropertiesConnection prop, 
                                final ConnectionState initialState) 
                                throws NullPointerException {
        // Both arguments are required; a null raises NullPointerException naming which one, before
        // any session work starts.
        if (listener == null){
            throw new NullPointerException("Http Listener");
        }
        if (request == null){
            throw new NullPointerException("Http Request");
        }
        // The handler sends, tracks and redirects this HttpRequest wrapper rather than the
        // caller's object.
        HttpRequest req = new HttpRequest(request);

        if (logEnabled)
            CommLogger.getLogger().traceInfo("HTTPCln", "Request:" + req + " from " + Thread.currentThread());
        synchronized (sessionLock) {
            try {
                // A new session is made when none exists or the old one is no longer connected,
                // e.g. after a close for redirect. The handler is built first, in CREATED, so that
                // the session can be created around it.
                if (session == null || (!session.isConnected())) {
                    handler = new RequestHandler(listener, req, ConnectionState.CREATED);
                    session = createSessionFor(handler, prop);
                    // The state is set before connectNonBlock is called.
                    this.handler.setState(initialState);
                    // The connect completes later; the request is sent from openSession once the
                    // connection is open.
                    session.connectNonBlock();
                    if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", "##################### connectNonBlock #####################");
                } else {
                    // else means we already connected 
                    handler.reset(listener, req);
                    // On a live connection the handler is reset for this listener and request, and
                    // the request is written right away with no new connect.
                    handler.sendRequest(session);
                    if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln","##################### executeRequest #####################");
                }
            } catch (final IOException ex) {
                // I/O failures while connecting or sending go to the listener instead of being
                // thrown, so callers learn of them only through the listener.
                listener.error(ex);
            }
        }
    }

    /**
     * Blocking variant: starts the same asynchronous request, with the tracker acting as the
     * response listener, then waits on the tracker until it reports completion.
     */
    @Override
    protected void startRequest(final HttpRequest req, final ResponseTracker tracker) {
    	startAsyncRequest(req, tracker);
    	tracker.waitForCompletion();
    }

    /**
     * Uses the client's configured properties and starts from CONNECTING, which checkTransition
     * allows after CREATED or DISCONNECTED.
     */
    @Override
    protected void startAsyncRequest(final HttpRequest req, final ResponseTracker tracker) {
    	executeRequest(req, tracker, properties, ConnectionState.CONNECTING);
    }

    /**
     * Chooses an HTTPS connection that carries the SSL context for secure properties, and a plain
     * HTTP connection otherwise. It then builds the session with the HTTP codec filter and the
     * given handler as packet engine.
     */
    private ISessionSimple createSessionFor(final IHandlerPacket engine, final IPropertiesConnection prop) {
    	PropertiesConnection connection;
        if(prop instanceof PropertiesConnectionSecure) {
        	PropertiesConnectionSecure secureProp = (PropertiesConnectionSecure)prop;
        	connection = new HttpsConnection(secureProp.getHostName(), secureProp.getPort(), secureProp.getTimeOutMs(), secureProp.getProxy(), secureProp.getSslContext());
        }
        else {
        	connection = new HttpConnection(prop.getHostName(), prop.getPort(), prop.getTimeOutMs(), prop.getProxy());
        }

        return FactorySession.create(new com.zalrelix.comm.filter.http.HttpProtocolCodecFilter(), engine, connection);
    }

    //##############################################################################
    private final class RequestHandler implements IHandlerPacket {

        /**
         * Receives the session callbacks for one connection and reports to the current listener;
         * reset swaps the listener and request when the connection is reused.
         */
        private IHttpResponseListener listener;
        private final Object lock = new Object();
        /**
         * Changed through setState after construction, except in reset, which moves EXCEPTION
         * straight back to CONNECTED.
         */
        private ConnectionState state;
        private HttpRequest request = null;
        
        /**
         * Total amount of bytes received so far; we need to track this in order to be able to 
         * notify the transfer listener when all bytes have been received
         */
        private long bytesReceived = 0;

        /**
         * Set by closeConnection and cleared by reset; while set, closeSession treats any close as
         * a normal disconnect.
         */
        private boolean aborted = false;
        
        //==========================================================================
        
        void markAborted() {
            this.aborted = true;
        }

        /**
         * Runs under lock so receivedContent never sees a half-swapped listener and request. The
         * byte count, abort flag and an EXCEPTION state are cleared for the new request.
         */
        void reset(final IHttpResponseListener listener, final HttpRequest request) {
            synchronized (lock) {
                this.listener = listener;
                this.bytesReceived = 0;
                this.aborted = false;
                this.request = request;
                if (this.state == ConnectionState.EXCEPTION) {
                    this.state = ConnectionState.CONNECTED;
                }
            }
        }

        //==========================================================================

        private final HttpRequest redirect(final HttpResponse response) throws MalformedURLException {
            // For "Location" header responded by server.
            URL redirect;
            // Builds the next request from a redirect response. A Location starting with / is
            // resolved against the response URL, so /next keeps the scheme, host and port and
            // replaces the path. Any other value must be a full URL, or new URL throws
            // MalformedURLException.
            String redirectLocation = response.getRedirectLocation();
            /*
             * A location with a leading / is resolved against the response url
             */
            if (redirectLocation.startsWith("/")) {
                redirect = new URL(response.getUrl(), redirectLocation);
            } else {
                redirect = new URL(redirectLocation);
            }

            if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", 
            		"##################### Redirection #####################\n from :"  + response.getUrl() + " to "+ redirect);
            // The request returned by response.getRequest() gets the new URL, a redirection count
            // one lower (e.g. 5 becomes 4), and the response's cookies, so the next hop sends
            // them.
            HttpRequest redirectRequest  = response.getRequest();
            redirectRequest.setUrl(redirect);
            redirectRequest.setRedirectionCount(redirectRequest.getRedirectionCount()-1);
            redirectRequest.addCookies(response.getCookies());
            return redirectRequest;
        }
       
        //==========================================================================
        
        final void sendRequest(final ISessionSimple session) throws IOException {
            // In EXCEPTION state nothing is written and only a warning is logged, so the request
            // is dropped until reset moves the state back to CONNECTED.
            if (state != ConnectionState.EXCEPTION) {
                //If exception happen (deadline expire,...) we do not want execute request
                session.setAttribute("CURRENT_REQUEST", request);
                request.resetStartTime();
                session.write(request);
                setState(ConnectionState.SENDEDING_REQUEST);
                // The read timeout follows the request's remaining time budget; onResponseComplete
                // sets it to 0 once a kept-alive response is done.
                session.setReadTimeOut(request.getRemainingTime());
            }
            else
            {
                CommLogger.getLogger().traceWarn("HTTPCln", "Trying to execute request while state of client is exception");
            }
        }

        //==========================================================================
        
        public RequestHandler(final IHttpResponseListener listener, 
                              final HttpRequest request, 
                              final ConnectionState initialState){
            this.listener = listener;
            this.request = request;
            this.state = initialState;
        }
        
        //==========================================================================
        
        ConnectionState getState (){
            return state;
        }
        /**
         * Returns the stream cached on the session, creating it on the first body packet of a
         * response. A preferred chunk size of 0 falls back to IHttpContent.PREFERRED_CHUNK_SIZE
         * for the new stream.
         */
        private final OutputStream getOutputStream(final ISessionSimple session, 
                                                   final IHttpContentIn content) 
                                                   throws IOException {
           
            Object valOutputStream = session.getAttribute(KEY_STREAM);
            final OutputStream  outputStreamSaved = valOutputStream == null ? null: (OutputStream)valOutputStream;
            if (outputStreamSaved == null){
                // Determining the size of the buffer
                int chunkSize = content.getPreferredChunkSize();
                if (chunkSize == 0) {
                    chunkSize = IHttpContent.PREFERRED_CHUNK_SIZE;
                }
                OutputStream outputStream = content.createOutStream(chunkSize);
                session.setAttribute(KEY_STREAM, outputStream);
                return outputStream;
            }
            return outputStreamSaved;
        }

        
        //==========================================================================
        
        private void readContent(final ISessionSimple session,
                                 final com.zalrelix.comm.http.content.HttpResponsePacket responsePacket) 
                                 throws IOException { 

            // Redirect bodies never reach the listener: an empty body packet completes the
            // response and starts the redirect, and a non-empty one is discarded.
            HttpResponse response = (HttpResponse)responsePacket.getMessage();
            if (response.isRedirect()) {
                if (responsePacket.isBodyEmpty()) {
                    this.bytesReceived = 0;
                    onResponseComplete(session, response);
                } else {
                    // getBodySize is the number of body bytes carried by this packet.
                    int amountToRead = responsePacket.getBodySize();             
                    // Discards this packet's body bytes by advancing the buffer past them.
                    responsePacket.getBuffer().skip(amountToRead);
                }
                return;            
            }
            
            IListenerTransfer transferListener = response.getContentIn().getListenerTransfer();

            // On each chunked body packet the byte count is cleared and a start event with the
            // declared length is sent. If the listener returns true, it gets a cancelled event and
            // the response is marked expired.
            if (transferListener != null && responsePacket.isChunked()) {
                this.bytesReceived = 0;
                if (response.getContentIn().getListenerTransfer().transferProgress(new EventTransferProgress(response.getContentLength()))) {
                    transferListener.transferProgress(new EventTransferProgress(true, 0, response.getContentLength()));
                    response.markExpired();
                }
            }
            //--------Normal content
            if (responsePacket.isBodyEmpty()) {

                if (transferListener != null && (!response.isRedirect())) {
                    transferListener.transferProgress(new EventTransferProgress(false, bytesReceived, response.getContentLength()));
                }
                this.bytesReceived = 0;
                onResponseComplete(session, response);
            } 
            else {
                //Get stream from which we will read content
                OutputStream toStream = getOutputStream(session, response.getContentIn());
                
                // The packet body is copied to the stream in slices of at most the preferred chunk
                // size; e.g. 10000 body bytes with a preferred size of 4096 go out as 4096, 4096
                // and 1808.
                long unreadBytes = responsePacket.getBodySize();

                
                //Read all bytes from buffer
                while (unreadBytes != 0) {
                    
                    //Determine the size of the next chunk of data
                    int chunkSize = Math.min(response.getContentIn().getPreferredChunkSize(), (int)unreadBytes);
                    // A preferred chunk size of 0 or less makes chunkSize non-positive, which
                    // would never reduce unreadBytes, so the loop throws instead.
                    if (chunkSize <= 0){
                            //This case should not happen
                            throw new IllegalStateException("read bytes count out of range");
                    }
                    byte[] chunk = new byte[chunkSize];
                    
                    //Reads bytes from the buffer
                    responsePacket.getBuffer().get(chunk);
                    
                    toStream.write(chunk);
                    // bytesReceived accumulates across all packets of one response and gives the
                    // running total sent to the transfer listener.
                    this.bytesReceived += chunkSize;
                    
                    toStream.flush();
                    /**
                     * The progress of this chunk is passed to the transfer listener
                     * (if any); if the transfer listener cancels, the response is marked expired
                     */
                    if (null != transferListener && transferListener.transferProgress(new EventTransferProgress(
                                                                                            EventTransferProgress.State.InProgress,
                                                                                            chunkSize, 
                                                                                            bytesReceived,
                                                                                            response.getContentLength()))) {
                        // A cancel only marks the response expired; the loop still writes the rest
                        // of this packet's bytes.
                        transferListener.transferProgress(new EventTransferProgress(true, 0, response.getContentLength()));
                        response.markExpired();
                    }
                    unreadBytes -= chunkSize;
                }//-while (unreadBytes != 0)
            }//-else
        }//-readContent
        
        

        
        /**
         * Finishes one response: redirects are followed and never reach the listener, while other
         * responses are delivered through receivedContent.
         */
        private final void onResponseComplete(final ISessionSimple session, final HttpResponse response) throws IOException {
            if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", "<><><><><><><><><><><><><><><> onRecevieComplete <><><><><><><><><><><><><><>");
            setState(ConnectionState.RECEIVED_RESPONSE_COMPLETE);

            // The connection is dropped if either the response or the request it answers is marked
            // connection-close.
            boolean closeConn = response.isConnectionClose() || response.getRequest().isConnectionClose();

            if (response.isRedirect()) {
                // A redirect to another host, or one on a connection that must close, closes this
                // session and leaves the new request to closeSession, which reconnects via
                // executeRequest. A same-host redirect on a kept-alive connection is sent on this
                // session at once.
                if (!isSameHost(response) || closeConn) {
                    // Policy for ensuring existence of connection, prevents
                    // closing of connection for redirection to same host.
                    request = redirect(response);
                    session.setAttribute("NOSAVE_FILTER_FOR_SESSION_ON_CLOSE", Boolean.TRUE);
                    session.setAttribute("NOSAVE_ATTRIBUTES_FOR_SESSION_ON_CLOSE", Boolean.TRUE);
                    session.close();
                    setState(ConnectionState.DISCONNECTING_FOR_REDIRECT);
                } else {
                    request = redirect(response);
                    //execute request
                    sendRequest(session);
                }
            } else {
                // disconnect on request or response's keep_alive
                // in case of redirection , it will not go in this else part
                if (closeConn) {
                    // closeSession reports a close in DISCONNECTING or RECEIVED_RESPONSE_COMPLETE
                    // as a normal disconnect rather than an error.
                    session.close();
                    setState(ConnectionState.DISCONNECTING);
                } else {
                    session.setReadTimeOut(0);//Remove timeout we already received response
                }                                                  
                
                // Under the handler lock the content is disposed and the cached stream removed, so
                // the next response on this session starts a new stream. Only then does the
                // listener get the complete response.
                synchronized (lock) {
                    response.getContentIn().dispose();
                    session.removeAttribute(KEY_STREAM);
                    listener.receivedContent(response);
                } 
            }
        }
        
        
        /**
         * Head packets move the state to RECEIVED_HEADERS and, unless they are redirects, go to
         * listener.receivedHead. Body packets go to readContent, and other packet types are
         * ignored.
         */
        @Override
        public void receivePacket(final ISessionSimple session, 
                                  final IPacketIn packet) throws Exception {
            if (packet instanceof HttpResponse) {
                HttpResponse response = (HttpResponse) packet;
                if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", "Receive Head:" + response);
                synchronized (lock) {
                    if ( !response.isRedirect()) {               
                        listener.receivedHead(response);
                    } 
                    setState(ConnectionState.RECEIVED_HEADERS);
                }
            } else if (packet instanceof com.zalrelix.comm.http.content.HttpResponsePacket) {
                readContent(session, (com.zalrelix.comm.http.content.HttpResponsePacket) packet);
            }
        }

        @Override
        public void createSession(final ISessionSimple session) throws Exception {
            // Only logs; the request is sent from openSession once the connection is open.
            if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", "session was created " + session + " for "  + request.getQuery() );
        }
       
        @Override
        public void openSession(final ISessionSimple session) throws Exception {
            // Runs once the connection is open. It sets CONNECTED, resets the request's start
            // time, starts the handshake for secure sessions, and then sends the request.
            if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", "session was opened " + session + " for "  + request.getQuery() );
            setState(ConnectionState.CONNECTED);
            
            // Start handshake for secure sessions (i.e. HTTPS connections)
            request.resetStartTime();
            if(session instanceof ISessionSecure) {
            	ISessionSecure secureSession = (ISessionSecure)session;
            	secureSession.startHandshake();
            }
            sendRequest(session);
        }

        @Override
        public void closeSession(final ISessionSimple session) throws Exception {
            // Classifies a closed session. An abort, or a close in DISCONNECTING or
            // RECEIVED_RESPONSE_COMPLETE, is a normal disconnect. A close for redirect reconnects
            // to the redirect target, and any other close is reported as an error unless one
            // already was.
            if(logEnabled) CommLogger.getLogger().traceInfo("HTTPCln", "session was closed " + session + " for "  + request.getQuery()+ " State=" + state );
            if (aborted || state == ConnectionState.DISCONNECTING || state == ConnectionState.RECEIVED_RESPONSE_COMPLETE) {
                setState(ConnectionState.DISCONNECTED);
                listener.disconnected();
            } 
            else{
                if (state == ConnectionState.DISCONNECTING_FOR_REDIRECT) {
                    IPropertiesConnection properties;
                	// Connection properties for the redirect target take host and port from the
                	// redirected request, and keep the client's timeout, proxy and, for secure
                	// clients, SSL context.
                	if(HttpClient.this.properties instanceof PropertiesConnectionSecure) {
                		properties = new HttpsConnection(request.getUrl().getHost(), request.getPort(), HttpClient.this.properties.getTimeOutMs(), 
                                                                     HttpClient.this.properties.getProxy(), ((PropertiesConnectionSecure)HttpClient.this.properties).getSslContext());
                	}
                	else {
                		properties = new HttpConnection (request.getUrl().getHost(), request.getPort(), HttpClient.this.properties.getTimeOutMs(), HttpClient.this.properties.getProxy());
                	}
                    
                    // executeRequest takes sessionLock and builds a new handler and session when
                    // this one is no longer connected, starting from CONNECTING_FOR_REDITECT.
                    executeRequest(request, listener, properties, ConnectionState.CONNECTING_FOR_REDITECT);
                } 
                else {

                    // If the session still holds a partly received response under this key, its
                    // parsed head is reported through IncompleteResponseException.
                    Object remain = session.removeAttribute("PrefNotPersCURRENT_RESPONSE");
                    //if response was incomplete report the response (head) message that was
                    //previously parsed
                    if(null != remain && remain instanceof com.zalrelix.comm.filter.http.EncodeState && ((com.zalrelix.comm.filter.http.EncodeState)remain).getMessage() instanceof IHttpResponseClient){
                        HttpResponse response = ((com.zalrelix.comm.filter.http.EncodeState)remain).getMessage();
                        listener.error(new IncompleteResponseException(response));
                        setState(ConnectionState.EXCEPTION);
                    }
                    else {
                        // Otherwise the early close is reported only if no error was already
                        // reported (EXCEPTION) and no disconnect was requested.
                        if((state != ConnectionState.EXCEPTION) && 
                           (state != ConnectionState.DISCONNECTING)){
                            listener.error(new IOException("Server closed the connection before receiving response"));
                            setState(ConnectionState.EXCEPTION);
                        }
                    }
                }
            }
        }

        @Override
        public void caughtException(final ISessionSimple session, 
                                    Throwable cause) throws Exception {
            // Codec exceptions that wrap a cause are replaced by that cause, so the listener sees
            // the underlying error.
            if((cause instanceof ProtocolDecoderException || cause instanceof ProtocolEncoderException)  
            	   && null != cause.getCause() ) {
                    cause = cause.getCause();
            }
            // The request's input content is disposed before reporting. The state then becomes
            // EXCEPTION, which stops sendRequest until reset.
            request.getContentIn().dispose();
            listener.error(cause);
            setState(ConnectionState.EXCEPTION);
            // Only I/O errors, thrown directly or as the immediate cause, close the session here;
            // other errors leave it open.
            if (cause instanceof IOException || 
                (cause.getCause() != null && cause.getCause() instanceof IOException)) {
                session.closeBlock();
            }
            
        }
        
        //==========================================================================

        private void setState(final ConnectionState state) throws IllegalStateException {
            // Every state change after construction, except reset's direct move from EXCEPTION to
            // CONNECTED, goes through checkTransition first.
            checkTransition(state);
            this.state = state;
        }

        //==========================================================================

        private void checkTransition(final ConnectionState next) throws IllegalStateException {
            //normal sequence is 
            // Creation - RECEIVED_RESPONSE_COMPLETE - CONNECTING/CONNECTED_AND_WAITING - SENDEDING_REQUEST - RECEIVED_HEADERS - RECEIVED_CONTENT_PART -RECEIVED_RESPONSE_COMPLETE- DISCONNECTED
            boolean isSatisfied = false;
            // Works out whether next may follow the current state. For example, SENDEDING_REQUEST
            // may follow only CONNECTED, RECEIVED_HEADERS only SENDEDING_REQUEST, and EXCEPTION
            // anything but DISCONNECTED.
            switch (next) {
                    // When we want to connect to server we should be in one of primary states DISCONNECTED or CREATED
                case CONNECTING:
                    isSatisfied = state == ConnectionState.CREATED || state == ConnectionState.DISCONNECTED;
                    break;
                // When I arrive to the connected state , i should be in connection state , in redirection stat or in after response state;
                case CONNECTED:
                    isSatisfied = state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTING_FOR_REDITECT || state == ConnectionState.RECEIVED_RESPONSE_COMPLETE;
                    break;
                case DISCONNECTING_FOR_REDIRECT:
                	isSatisfied = state == ConnectionState.RECEIVED_RESPONSE_COMPLETE;
                	break;
                case CONNECTING_FOR_REDITECT:
                	isSatisfied = state == ConnectionState.DISCONNECTING_FOR_REDIRECT;   	
                	break;
                case DISCONNECTED:
                    isSatisfied = state == ConnectionState.DISCONNECTING || state == ConnectionState.RECEIVED_RESPONSE_COMPLETE || state == ConnectionState.EXCEPTION;
                    break;
                case EXCEPTION:
                    isSatisfied = state != ConnectionState.DISCONNECTED;
                    break;
                case SENDEDING_REQUEST:
                    isSatisfied = ( state == ConnectionState.CONNECTED );
                    break;
                case RECEIVED_HEADERS:
                    isSatisfied = (state == ConnectionState.SENDEDING_REQUEST);
                    break;
                case RECEIVED_CONTENT_PART:
                case RECEIVED_RESPONSE_COMPLETE:
                    isSatisfied = (state == ConnectionState.RECEIVED_HEADERS || state == ConnectionState.RECEIVED_CONTENT_PART);
                    break;
                case DISCONNECTING:
                    isSatisfied = (state == ConnectionState.RECEIVED_RESPONSE_COMPLETE);
                    break;
            }
        }
        
     

    }

   

}
