/*
 * Runs queued HTTP requests over one MINA session at a time. startAsyncRequest enqueues a copy of
 * each request, and connect either opens a session through FactorySession or nudges the live
 * session with a WRITER_IDLE event. SessionHandler turns MINA callbacks into state changes:
 * sessionCreated installs the codec and SSL filters, and sessionOpened sends the head request.
 * Received packets then flow through handleReceived, receiveContent and completeResponse, which
 * notifies the listener and either sends the next request or closes. Redirects stay on the same
 * session when the host matches and keep-alive holds; otherwise the session is closed and
 * onSessionClosed reconnects to the new location. Errors and closures report to the executing
 * listener, and the client reconnects while requests remain.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.TrafficMask;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolEncoderException;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.SessionDumper;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Drives one HTTP client over a single NIO session through the ClientState machine below. Requests
 * wait in requestQueue and are sent one at a time. connectionState and session are read and
 * written under sessionLock.
 */
public class HttpClientNio extends HttpClientBase
{
	private static final String  TAG               = "HTTPCln";
	/**
	 * Read once at class load. When false, most informational and warning traces in this class are
	 * skipped, but a few warnings and errors are written regardless.
	 */
	private static final boolean logEnabled = CommLogger.getLogger().canLogInfo("HTTPCln");
	/**
	 * When set, onSessionOpened stores this client on the session under "Http.Client.Cur", and
	 * formatLog produces the full description even with logging off.
	 */
	private static final boolean traceIllegalClose = CommLogger.getLogger().getTag("HttpClientTraceIllegalClose", false);
	/**
	 * Trace flag handed to canSend when sessionIdle handles a WRITER_IDLE event.
	 */
	private static boolean       traceIdle         = CommLogger.getLogger().getTag("HttpClientTraceIdlle", false);
	
    /**
     * Bound by bindSession and null until sessionCreated runs for the first connection. Nothing in
     * this class sets it back to null, so after a close it still refers to the closed session.
     */
    private IoSession session;
    private final Object   sessionLock    = new Object();
    private final HttpRequestQueue  requestQueue;
    /**
     * Changed only through setState, which applies every change, including one that
     * checkStateChange logs as not allowed.
     */
    private ClientState connectionState      = ClientState.INIT;
    /**
     * Listener of the most recent connect attempt. Each openSession replaces it, so
     * onSessionClosed reads the failure of the latest attempt only.
     */
    private ConnectListener connectListener;

    /**
     * Running count of body bytes written for the current response, reported in progress events.
     * It restarts at each chunk start and whenever a response completes.
     */
    private long transferredBytes = 0;

    private static final String codecFilterName = "HttpClientNIO.HttpCodec";
    private static final String sslFilterName = "HttpClientNIO.SSLFilter";
    /**
     * Session attribute holding the head request's remaining time in milliseconds, which
     * sessionIdle compares against READER_IDLE counts.
     */
    private static final String idleAttributeName = "HttpClientNIO.Read.Session.Iddle";

    public enum ClientState {
    	/**
    	 * Starting state before any connect. checkStateChange never allows a move back into it,
    	 * and isIdle and canSend treat it like DISCONNECTED.
    	 */
    	INIT,
   
    	/**
    	 * Sent request to connect to server. If connection failed then state change to {@link #DISCONNECTED}. <br>Next state is {@link #CONNECTED},
    	 * @see #INIT
    	 */
    	CONNECTING,
    	
    	/**  <br><strong>Previous</strong>: {@link #CONNECTING}
    	 *   <br><strong>Next</strong>: {@link #SENDING_REQUEST}
    		* @see #DISCONNECTED
    	 */
    	CONNECTED,

	    /**  <br><strong>Previous</strong>: any except {@link #DISCONNECTED}
		 * @see #DISCONNECTED
		 */
	    EXCEPTION,

		/**  {@link #CONNECTED} {@link #RECEIVED_RESPONSE_COMPLETE} <br><strong>Next</strong>: {@link #RECEIVED_HEADERS} 
		 * 
		 */
		SENDING_REQUEST, 
   	 
		/**  {@link #RECEIVED_RESPONSE_COMPLETE} <br><strong>Next</strong>: {@link #DISCONNECTED} 
    		*
    		*/
    	DISCONNECTING_FOR_REDIRECT,
    
		/**  <br><strong>Previous</strong>: any <br><strong>Next</strong>: {@link #DISCONNECTED} on connection close
    		    * 
    		    */
	    CANCELLING,	    
    		
    		/**  {@link #SENDING_REQUEST} <br><strong>Next</strong>: {@link #RECEIVED_CONTENT_PART} or {@link #RECEIVED_RESPONSE_COMPLETE} 
    		 *  @see #RECEIVED_CONTENT_PART
    		 */
    		RECEIVED_HEADERS,

    		/**  {@link #RECEIVED_HEADERS} {@link #RECEIVED_CONTENT_PART}<br><strong>Next</strong>: {@link #RECEIVED_CONTENT_PART} or {@link #RECEIVED_RESPONSE_COMPLETE}
    		 * @see #RECEIVED_RESPONSE_COMPLETE
    		 */
    		RECEIVED_CONTENT_PART,

		/**{@link #RECEIVED_HEADERS} {@link #RECEIVED_CONTENT_PART} <br><strong>Next</strong>: {@link #DISCONNECTING} if close connection requested 
		 * or send another {@link #SENDING_REQUEST}
		 */
		RECEIVED_RESPONSE_COMPLETE, //received complete
	
	    /**  {@link #RECEIVED_RESPONSE_COMPLETE} <br><strong>Next</strong>: {@link #DISCONNECTED} 
    		 */
	    DISCONNECTING,
    	
	    /**  {@link #DISCONNECTING} {@link #CANCELLING} {@link #DISCONNECTING_FOR_REDIRECT} <br><strong>Next</strong>: {@link #CONNECTING} 
		*/
	    DISCONNECTED;

	    /**
	     * @return copy of {@link #values()}
	     * @see #values()
	     */
	    public static  ClientState[] copyValues(){
	    	return values().clone();
	    }
    }
    

    public HttpClientNio( String host, int port, ProxyEx proxy, int timeOutOperations)
    {
    	this(new PropertiesConnection(host, port, timeOutOperations, proxy));
    }
    
    public HttpClientNio( IPropertiesConnection properties ) throws NullPointerException
    {
    	super(properties);
    	requestQueue = new HttpRequestQueue(clientId);
    }


    /**
     * Listeners taken from the queue are notified only after sessionLock is released, so their callbacks
     * never run while holding it.
     */
    @Override
    public void closeConnection()
    {
    	List<IHttpResponseListener> inError = null;
        synchronized(sessionLock){
        	// No session yet, but a connect may be pending. CANCELLING then makes onSessionOpened
        	// fail the queue and close the new session as soon as it opens.
        	if(null == session){
        		if( !isIdle() ){
        			setState(ClientState.CANCELLING);
        		}
        		if( logEnabled ){
        			CommLogger.getLogger().traceWarn(TAG, formatLog("Trying to closing session while it still not created") );
        		}        		

           		// Drained in both the idle and the busy case, so each queued listener receives the
           		// CancelledTransferException below.
           		inError = requestQueue.drainAll();
        	} else {
        		// sendNextRequest leaves the mask at READ between requests, so ALL restores write
        		// traffic before the close.
        		session.setTrafficMask(TrafficMask.ALL);
        		if(session.getFilterChain().get(sslFilterName) != null){
        			session.getFilterChain().remove(sslFilterName);
        		}
        		session.close();
        		if( !isIdle() ){
        			setState(ClientState.CANCELLING);  
        			if(logEnabled){
        				 CommLogger.getLogger().traceInfo(TAG, formatLog("Closing HTTP Client:") );        	
                	 }        
        			// Busy case: the queue is cancelled in place rather than drained, so inError
        			// stays null and this method notifies no listener.
        			requestQueue.cancelAll();
        		} else {
        			inError = requestQueue.drainAll();
        			if(logEnabled){
        				 CommLogger.getLogger().traceInfo(TAG, formatLog("Client is already closed") );        	
                	 }
        		}
        	}	
        }
        if( null != inError ){
        	// All drained listeners share this one exception instance.
        	CancelledTransferException err = new CancelledTransferException("Execution cancelled");
        	for(IHttpResponseListener lis: inError){
				lis.error(err);
			}
        }
        if(logEnabled){
        	CommLogger.getLogger().traceInfo(TAG, formatLog("Closing HTTP Client done: ") );        	
       }

    }

    @Override
    public boolean isConnected()
    {
        synchronized(sessionLock){
            if (null == session)
            {
            	if(logEnabled){
            		CommLogger.getLogger().traceInfo(TAG, formatLog("Session not created yet") );
            	}
                return false;
            }
            return session.isConnected();
        }
    }

    /**
     * There are three cases. When idle, a new session is opened. When a session exists, the next
     * request is triggered on it. When the session is still being created, nothing is done, and
     * onSessionOpened sends the head request. An IOException from opening goes to every queued
     * listener, and the state returns to DISCONNECTED.
     */
    private final void connect(IPropertiesConnection properties) throws NullPointerException
    {
    	// Checked before the lock. onSessionClosed passes a redirect-specific properties object
    	// here instead of the field.
    	if(null == properties){
    		throw new NullPointerException("Properties connection");
    	}
    	if(logEnabled)
    		CommLogger.getLogger().traceInfo(TAG, formatLog("Executing") );
        synchronized(sessionLock){
			try{
	        	if( isIdle() ){
	        		if(logEnabled){
	        			CommLogger.getLogger().traceInfo(TAG, formatLog("\tConnect non block"));	        		
	        		}
	        		// A later call then finds a non-idle state, so it does not open a second
	        		// session while this one is pending.
	        		setState(ClientState.CONNECTING);
	               	openSession(new SessionHandler(), properties );

	        	} else if(session != null){
	        		if(logEnabled){
	        			CommLogger.getLogger().traceInfo(TAG, formatLog("Session is connected launch idle to executre"));
	        		}
	        		// sessionIdle sends the next request on WRITER_IDLE, so that event is fired
	        		// through the live session's filter chain.
	        		session.getFilterChain().fireSessionIdle(session, IdleStatus.WRITER_IDLE);
	        	} else {
	        		if(logEnabled){
	        			CommLogger.getLogger().traceInfo(TAG, formatLog("Session not created wating to crete to execute next request"));
	        		}
	        	}
        	} catch (IOException ex)
        	{
        		// openSession's UnknownHostException is the IOException that arrives here. Unlike
        		// closeConnection, this path notifies listeners while sessionLock is still held.
        		setState(ClientState.DISCONNECTED);
        		for(IHttpResponseListener l: requestQueue.drainAll()){
        			l.error(ex);
        		}
        	}
        }
    }

	@Override
	protected void startRequest(HttpRequest request, ResponseTracker trackResponse) {
		// Blocking form: the request is queued exactly as on the async path, then the caller waits
		// on the tracker until it completes.
		startAsyncRequest(request, trackResponse);
		trackResponse.waitForCompletion();
	}

	
    @Override
    protected void startAsyncRequest(HttpRequest request, ResponseTracker trackResponse )
    { 
		if(trackResponse == null){
    		throw new NullPointerException("Http Listener");
    	}
		if( request == null ){
			throw new NullPointerException("Http Request");
		}
		
		//make copy of the caller's request
		request = new HttpRequest(request);
		if(  logEnabled ){
			CommLogger.getLogger().traceInfo(TAG, formatLog("New request: "+request.getMethod() + ' '+request.getUrl())+ DbgEx.toString(request) );
		}
		requestQueue.enqueue(request, trackResponse);
		if( logEnabled ){
			CommLogger.getLogger().traceInfo(TAG, formatLog("Request added") ); 
		}

    	// In a state canSend rejects, the request stays queued; completeResponse sends it on
    	// keep-alive, or onSessionClosed reconnects for it.
    	if ( canSend(true)  )
    	{
            connect(properties);
        }
    	
    }

    private final boolean isIdle()
    {
    	synchronized(sessionLock){
    		ClientState state = getConnectionState();
		return (state == ClientState.DISCONNECTED) || (state == ClientState.INIT);
    	}
    }

    private final boolean canSend(boolean trace)
    {
    	synchronized(sessionLock){
			// CANCELLING counts as sendable, but with a session bound, connect only nudges that
			// session, and sendNextRequest refuses the CANCELLING state. The queued request is
			// picked up when onSessionClosed reconnects.
			return (requestQueue.isReadyToSend(trace) && (getConnectionState() == ClientState.INIT || getConnectionState() == ClientState.DISCONNECTED || getConnectionState() == ClientState.CANCELLING || (getConnectionState() == ClientState.RECEIVED_RESPONSE_COMPLETE)));    		
    	}
    }

    private final void openSession(IoHandler handler, IPropertiesConnection properties)throws UnknownHostException {
     
    	PropertiesConnection prop;
    	// Only the concrete PropertiesConnectionSecure yields an HttpsConnection carrying the SSL
    	// context. Any other properties object is copied into a plain HttpConnection.
    	if(properties instanceof PropertiesConnectionSecure){
    		PropertiesConnectionSecure temp = (PropertiesConnectionSecure)properties;
    		prop = new HttpsConnection(temp.getHostName(), temp.getPort(), temp.getTimeOutMs(), temp.getProxy(), temp.getSslContext());
    	} else {
    		prop = new HttpConnection(properties.getHostName(), properties.getPort(), properties.getTimeOutMs(), properties.getProxy());
    	}

    	// FactorySession returns a ConnectFuture. The handler's callbacks carry on after a
    	// successful connect, and ConnectListener handles a failed one.
    	ConnectFuture fc = FactorySession.connect(handler, prop);
    	connectListener = new ConnectListener();
    	fc.addListener(connectListener);
    }
    
    private static HttpRequest buildRedirect(HttpResponse response) throws MalformedURLException{    	
    	String redirectLocation = response.getRedirectLocation();
    	URL redirectUrl;
    	if( redirectLocation.startsWith("/") ){ //if absolute path in server
    		redirectUrl = new URL(response.getUrl(), redirectLocation);
    	} else {
    		redirectUrl = new URL(redirectLocation);
    	}
    	
    	if( logEnabled ){
    		CommLogger.getLogger().traceInfo(TAG, "\t\tRedirection \n from :"+response.getUrl()+ " to " + redirectUrl);
    	}
    	
    	// The response's own request object is edited and returned, not a copy. Its redirection
    	// count drops by one per hop, for example 5 to 4, and the response cookies are added to
    	// it.
    	HttpRequest newRequest = response.getRequest();
    	newRequest.setUrl(redirectUrl);
    	newRequest.setRedirectionCount(newRequest.getRedirectionCount()-1);
    	newRequest.addCookies(response.getCookies());
    	return newRequest;
    }
    private final void sendNextRequest(IoSession session) throws IOException
    {
    	// Throws IllegalStateException for any session other than the bound one.
    	checkSession(session);
        // In other states the attempt is only logged, and the request stays queued for a later
        // trigger.
        if (getConnectionState() != ClientState.CONNECTED
        	&& getConnectionState() != ClientState.RECEIVED_RESPONSE_COMPLETE)
        {
        	CommLogger.getLogger().traceInfo(TAG, "Trying to execute request in invalid state="+getConnectionState()+" waiting to change state");
        } else {
			// The queue itself is stored on the session under CURRENT_REQUEST, and it is set again
			// on every send.
			session.setAttribute("CURRENT_REQUEST", requestQueue);
	    	if( requestQueue.hasRequests() ){
	            HttpRequest request = requestQueue.getRequest();
		    	request.resetStartTime();  // update start time
		        setState(ClientState.SENDING_REQUEST);
		        // The head entry is marked as sending before the write. session.write queues the
		        // message and returns a WriteFuture without waiting, so the entry is marked sent
		        // only if no handler has moved the state meanwhile.
		        requestQueue.markHeadSending();  
		        session.setTrafficMask(TrafficMask.ALL);
	      	
	        	session.write(request);
		        if(getConnectionState() == ClientState.SENDING_REQUEST){
		        	requestQueue.markHeadSent();
		        }
		        // Between requests only reads are allowed. closeConnection, handleException and
		        // completeResponse set ALL again before closing.
		        session.setTrafficMask(TrafficMask.READ);
		        // The read deadline is the request's remaining time, checked in sessionIdle
		        // against READER_IDLE events fired once per idle second.
		        session.setAttribute(idleAttributeName, request.getRemainingTime());
			    session.setIdleTime(IdleStatus.READER_IDLE, 1); //one second (MINA counts seconds) to check             
	    	}
	    }
	}
    /**
     * Session callbacks. Most reject a session other than the bound one with
     * IllegalStateException; sessionCreated and messageReceived bind the session instead, and
     * sessionIdle drops the events of a closed one.
     */
    private final class SessionHandler implements IoHandler
    {

		public void sessionCreated(IoSession session) throws Exception {
			initSession(session);
		}
    	
        public void sessionOpened(IoSession session) throws Exception
        {
        	checkSession(session);
        	// Drops the connect-pending marker, which is set elsewhere, before handing over to
        	// onSessionOpened.
        	session.removeAttribute(com.zalrelix.comm.common.support.SessionAttributeKeys.CONNECT_PENDING);
        	onSessionOpened(session);
        }

        public void sessionClosed(IoSession session) throws Exception
        {
        	checkSession(session);
        	onSessionClosed(session);
         }

        public void sessionIdle(IoSession session, IdleStatus status) throws Exception
        {
        	// MINA can still report idleness for a session it has just closed, after the client
        	// has bound its next one; that event belongs to no request and is dropped.
        	if( session.isClosing() && session != HttpClientNio.this.session ){
        		return;
        	}
        	checkSession(session);
        	synchronized (sessionLock) {
        		SSLFilter sslFilter = (SSLFilter)session.getFilterChain().get(sslFilterName);
        		if(sslFilter != null){
        			if(getConnectionState() == ClientState.CANCELLING && status == IdleStatus.BOTH_IDLE){
	            			if(sslFilter.isSSLStarted(session)){
	            				session.close();  //close wait for record closure
	                    	} else {
	                    		session.getFilterChain().remove(sslFilterName);
	                    		session.close();
	                    	}
             			}    
        		}  
        	}	
        	
            // This class sets only READER_IDLE times, so WRITER_IDLE here mostly comes from the
            // manual fire in connect.
            if (status == IdleStatus.WRITER_IDLE 
          		  && canSend(traceIdle)){
          	    sendNextRequest(session);                    	
            } 
        
            if(status == IdleStatus.READER_IDLE){
        	    Integer remaining = (Integer)session.getAttribute(idleAttributeName);
        	    if(remaining != null){
        	    	int time = remaining;
        	    	// The idle count measures seconds without data. With 5000 ms remaining, counts
        	    	// 1 to 5 pass and count 6 throws, because 6000 > 5000. If the exception
        	    	// reaches handleException, it is an IOException there and closes the session.
        	    	if(session.getIdleCount(IdleStatus.READER_IDLE)*1000 > time){
            	        throw new SocketTimeoutException("Read timeout: " + time+" ms");
        	    	}
        	    }
            } 
        } 
        

        public void exceptionCaught(IoSession session, Throwable ex) throws Exception
        {
        	handleException(session, ex);
        }

        public void messageReceived(IoSession session, Object message) throws Exception
        {
        	bindSession(session);
        	if( message instanceof IPacketIn ){
        		handleReceived(session, (IPacketIn)message);
        	}
        	else {
        		CommLogger.getLogger().traceWarn(TAG, "received unknown message:" + message);
        	}
        }

        public void messageSent(IoSession session, Object message) throws Exception
        {
        	checkSession(session);  
        }

    }

    private void handleReceived(IoSession session, IPacketIn packet) throws Exception {
		// While cancelling, every packet is dropped, so no listener hears of data that arrives
		// after closeConnection.
		if (getConnectionState() == ClientState.CANCELLING) {
			return;           	 
		}				 
     	if (packet instanceof HttpResponse){
 	    	HttpResponse head = (HttpResponse)packet;
 	    	if( logEnabled ){
 	    		CommLogger.getLogger().traceInfo(TAG, formatLog( "Receive Head:" + head.getStatusCode() ));
 	    	}
 	    	// Redirect heads are withheld from the head listener, which sees only the head of a
 	    	// non-redirect response.
 	    	if(!head.isRedirect()){
 	    		requestQueue.getHeadListener().receivedHead(head);
 	    	} 	
 	    	setState(ClientState.RECEIVED_HEADERS);
		} else if (packet instanceof com.zalrelix.comm.http.content.HttpResponsePacket) {
     		receiveContent(session, (com.zalrelix.comm.http.content.HttpResponsePacket)packet);
 		}
	}
    
    private void initSession(IoSession session)throws Exception{
    	bindSession(session);
    	if( logEnabled ){
    		CommLogger.getLogger().traceInfo(TAG, formatLog("Session was created "+ session ));
    	}
		// The codec goes last and the SSL filter first, so outgoing requests are encoded before
		// encryption and incoming bytes are decrypted before decoding. The contains checks keep a
		// session that is initialised twice from getting a second filter.
		if (!session.getFilterChain().contains(codecFilterName)){
			session.getFilterChain().addLast(codecFilterName, new com.zalrelix.comm.filter.http.HttpProtocolCodecFilter());
		}
		
		// SSL is chosen from the client's properties field, not from the properties passed to
		// connect. A redirect reconnect therefore keeps the original filter choice.
		if (properties instanceof IPropertiesConnectionSecure  &&  !session.getFilterChain().contains(sslFilterName))		{
			SSLFilter sslFilter = new SSLFilter(((IPropertiesConnectionSecure) properties).getSslContext());
			sslFilter.setUseClientMode(true);
			session.getFilterChain().addFirst(sslFilterName, sslFilter);
		} 
    }
    private void checkSession(IoSession session){
    	if( session != this.session ){
    		throw new IllegalStateException( formatLog("Session: "+session+" is different form Clinet") );
    	}
    }
    private void onSessionOpened(IoSession session)throws Exception
    {
		if(traceIllegalClose){
			session.setAttribute("Http.Client.Cur", this);
		}
		if( logEnabled ){
			CommLogger.getLogger().traceInfo(TAG, formatLog("Session was opened"));
		}
		// closeConnection ran while connecting, so the queue is failed and the fresh session is
		// closed without sending anything.
		if(getConnectionState() == ClientState.CANCELLING){
			requestQueue.failAll(new CancelledTransferException("Execution Canceled"));
			session.close();
			return;
		}
		setState(ClientState.CONNECTED);
        requestQueue.getRequest().resetStartTime();
        sendNextRequest(session);
		
    }
    private void onSessionClosed(IoSession session) throws Exception{
    	if( logEnabled ){
    		CommLogger.getLogger().traceInfo(TAG, formatLog("Session was closed "));
    	}
    	
		// Runs on every close, before the state decides what else happens.
		requestQueue.failAll( new CancelledTransferException("Execution cancelled"));
			
    	switch (getConnectionState()) {
		// Redirect that needs a new connection: the host and port come from the rewritten head
		// request, with the original timeout and proxy, plus the SSL context for a secure client.
		// The properties field keeps the original host, so later reconnects from line-of-queue
		// requests go back there.
		case DISCONNECTING_FOR_REDIRECT:
			HttpRequest req = requestQueue.getRequest();
			PropertiesConnection prop;
	    	if(properties instanceof PropertiesConnectionSecure){
	    		PropertiesConnectionSecure temp = (PropertiesConnectionSecure)properties;
	    		prop = new HttpsConnection(req.getUrl().getHost(), req.getPort(), properties.getTimeOutMs(), properties.getProxy(), temp.getSslContext());
	    	} else {
	    		prop = new HttpConnection(req.getUrl().getHost(), req.getPort(), properties.getTimeOutMs(), properties.getProxy());
	    	}
			// DISCONNECTED comes first because connect opens a session only from an idle state.
			setState(ClientState.DISCONNECTED);
			connect(prop);
			return;
		// Closed mid-exchange: the executing listener gets the recorded connect failure if there
		// is one, else IncompleteResponseException when a partial response exists, else a plain
		// IOException.
		case EXCEPTION:
		case SENDING_REQUEST:
		case RECEIVED_CONTENT_PART:
		case RECEIVED_HEADERS:
			ListenerResponsePair tmp = requestQueue.removeExecuting();
			if(tmp != null){
				Throwable cause;
				if ( connectListener.getFailure() != null ){
					cause = connectListener.getFailure();
				} else if ( tmp.getResponse() != null ){
					cause = new IncompleteResponseException(tmp.getResponse());
				} else{
					cause = new  IOException("Server closed the connection before receiving response");
				}
				if(null != tmp.getListener())
					tmp.getListener().error(cause);
			}
			break;
		default:		
			break;
		}
    	// Every other close ends in DISCONNECTED, and a non-empty queue triggers a fresh connect
    	// with the original properties.
    	setState(ClientState.DISCONNECTED);
    	if( requestQueue.hasRequests() ){
            connect(properties);
        }
    }
    
    /**
     * Codec errors are unwrapped to their cause and always close the session. A ProtocolEncoderException
     * wrapping an IllegalArgumentException therefore closes it too. Other errors close it only
     * when they are IOExceptions or directly wrap one.
     */
    private void handleException(IoSession session, Throwable cause) throws Exception{
    	boolean unwrap = false;
    	if(    ( cause instanceof ProtocolDecoderException || cause instanceof ProtocolEncoderException)
			 	&& null != cause.getCause()
		){
    		cause = cause.getCause();
    		unwrap = true;
    	}
    	// close if IO error
    	if( false == unwrap && (cause instanceof IOException || cause.getCause() != null && cause.getCause() instanceof IOException)){
    		unwrap = true;
    	}
    	
    	// After DISCONNECTED the error is only logged, and no listener is touched.
    	if( getConnectionState() == ClientState.DISCONNECTED ){
    		CommLogger.getLogger().traceInfo(TAG, "Execption on closed session" + cause.getMessage());
    		return;
    	}
    	
    	
    	// canSend and sendNextRequest both reject EXCEPTION, so no request is sent from this
    	// state.
    	setState(ClientState.EXCEPTION);
        ListenerResponsePair pair = requestQueue.removeExecuting();
    	
        if( unwrap ){
	        session.setTrafficMask(TrafficMask.ALL);
	        session.close();
        }

        if( pair != null ){ 
        	pair.getListener().error(cause);
        } else {
        	CommLogger.getLogger().traceInfo(TAG, "No Listener in resonce queue to notify the error " + cause);
        }
    }
    
	private void receiveContent(IoSession session, com.zalrelix.comm.http.content.HttpResponsePacket packet) throws IOException{
		// Every content packet, redirect or not, passes through RECEIVED_CONTENT_PART first.
		setState(ClientState.RECEIVED_CONTENT_PART);
		HttpResponse response = (HttpResponse)packet.getMessage();
		// A redirect body is never delivered: its bytes are skipped in the buffer, and the empty
		// final packet completes the response.
		if(response.isRedirect()){
			if(packet.isBodyEmpty()){
				transferredBytes = 0;
				completeResponse(session, response);				
			} else {
				int byteRecv = packet.getBodySize(); //here we store body size for non-chnuked content
				packet.getBuffer().skip(byteRecv);               
			}
       	 return;
		}
		IListenerTransfer lis = response.getContentIn().getListenerTransfer();
		int byteRecv = 0;
		// At the start of each chunk the counter restarts, so with chunks of 3000 and 2000 bytes
		// the reported totals climb to 3000 and then start again toward 2000. If the listener
		// answers true to the remaining-time event, it receives an event built with true and 0
		// bytes, and the response is marked expired.
		if (null != lis && packet.isChunked())
		 {
			transferredBytes = 0;
			if( response.getContentIn().getListenerTransfer().transferProgress( new EventTransferProgress(response.getRemainingTime()) ) ){
				lis.transferProgress(new EventTransferProgress(true, 0L, response.getRemainingTime()));
				response.markExpired();
			}
		 }
		// An empty packet ends the body. The listener gets a final event carrying the byte total
		// before the counter resets.
		if ( packet.isBodyEmpty() )
		{
			if(null != lis && ! response.isRedirect()){
				lis.transferProgress( new EventTransferProgress(false, transferredBytes, response.getRemainingTime()) );
			}
			transferredBytes = 0;
			completeResponse(session, response);
       	 return;
		}
    	
      
        OutputStream out = requestQueue.getHeadOutputStream(response);
        byteRecv = packet.getBodySize(); //here we store body size for non-chnuked content
        // The body is copied in pieces no larger than the preferred chunk size. A 10000-byte body
        // with a preferred size of 4096 gives pieces of 4096, 4096 and 1808, and each piece is
        // written, flushed and reported with the running total.
        while ( byteRecv != 0 )
        {
        	final int size2Read = Math.min( response.getContentIn().getPreferredChunkSize(), byteRecv);
        	// A preferred size of zero or less would never shrink byteRecv, so it is refused here.
        	if(size2Read <= 0){
        		throw new IllegalStateException("read bytes count out of range");
        	}
        	byte[] buff = new byte[size2Read];
       	packet.getBuffer().get(buff);
            out.write(buff);
            transferredBytes += buff.length;//count
            out.flush();
           
            if(null != lis){
            	// A true answer triggers the same expiry as at chunk start, but copying of this
            	// packet continues.
            	if(lis.transferProgress( new EventTransferProgress( EventTransferProgress.State.InProgress, buff.length,  transferredBytes , response.getRemainingTime()) ))
            	{
            		lis.transferProgress(new EventTransferProgress(true, 0L, response.getRemainingTime()));
            		response.markExpired();
            	}
            }
            
        	byteRecv -= size2Read;
        }
	}
    
    private final void completeResponse(IoSession session, HttpResponse response)throws IOException{
    	if( logEnabled ){
    		CommLogger.getLogger().traceInfo(TAG, formatLog("Receive done"));
    	}
        setState(ClientState.RECEIVED_RESPONSE_COMPLETE);

    	// The response is attached to the head entry before any branch, redirects included.
    	requestQueue.setHeadResponse(response);
	    // A close request from either side rules out reusing the session.
	    boolean connectionClosed = response.isConnectionClose() || response.getRequest().isConnectionClose();
        if(response.isRedirect()){
        	// Same host with keep-alive: the rewritten request replaces the head entry and goes
        	// out at once on this session from RECEIVED_RESPONSE_COMPLETE.
        	if(isSameHost(response) &&  false == connectionClosed){
        		HttpRequest redirectRequest= buildRedirect(response);
	        	requestQueue.setHeadRequest(redirectRequest);
				sendNextRequest(session);
        	} else {
                // Otherwise the session is closed, and DISCONNECTING_FOR_REDIRECT tells
                // onSessionClosed to reconnect to the new location.
                HttpRequest redirectRequest= buildRedirect(response);
                requestQueue.setHeadRequest(redirectRequest);
                session.setTrafficMask(TrafficMask.ALL);
                session.close();
                setState(ClientState.DISCONNECTING_FOR_REDIRECT);
        	}
        } else {
        	// Only non-redirect responses remove the head entry and reach its listener.
        	ListenerResponsePair successResponse = requestQueue.removeExecuted();
            if(successResponse != null && successResponse.getListener() != null)
                successResponse.getListener().receivedContent(response);
        	if (connectionClosed)
		    {
		   		 session.close();
		   		 setState(ClientState.DISCONNECTING);
		    } else {
		    	// On keep-alive the next ready request goes out on the same session. With none
		    	// ready, a READER_IDLE time of 0 turns off the read-timeout check.
		    	if(requestQueue.isReadyToSend(true)){
                    sendNextRequest(session);
			    } else {
			    	session.setIdleTime(IdleStatus.READER_IDLE, 0);
			    }
		    }

        }
    }
    
    private void setState(ClientState newState) throws IllegalStateException{
 	    synchronized (sessionLock) {
 	    	// The caller need not hold the lock. checkStateChange runs under it and reads
 	    	// connectionState, and a disallowed change is only logged, when logging is on, before
 	    	// being applied.
 	    	checkStateChange(newState);
 	        connectionState = newState;
 	    }
    }
   
    /**
     * The state snapshot is taken before sessionLock. Replacing a bound session outside CONNECTING and
     * SENDING_REQUEST is logged as an error, but the replacement still happens.
     */
    private void bindSession(IoSession session){
    	 ClientState connectionStateSnap = getConnectionState();
    	 synchronized (sessionLock)
       	 {     
    		if(this.session != session && null != this.session && connectionStateSnap != ClientState.CONNECTING  && connectionStateSnap != ClientState.SENDING_REQUEST){
    			CommLogger.getLogger().traceErr(TAG, "session is different old="+this.session+" new="+session+" "+this, true);
    		}
    		 this.session = session;
    	 }
    }
    
	public final ClientState getConnectionState(){
		synchronized (sessionLock) {
			return connectionState;
		}
	}
    
    private void checkStateChange(ClientState newState) throws IllegalStateException{	
	    	{
	    		boolean isAllowed = false;
		    	// The allowed flag feeds only the log below; nothing here throws for a known
		    	// state. INIT is never a valid target, while CANCELLING is always accepted.
		    	switch (newState) {
		    	case DISCONNECTING_FOR_REDIRECT:
		    		isAllowed = ((connectionState == ClientState.RECEIVED_RESPONSE_COMPLETE)
		    						|| (connectionState == ClientState.CANCELLING)
		    						);
		    		break;
		    	case SENDING_REQUEST:
		    		isAllowed =  connectionState == ClientState.CONNECTED || connectionState == ClientState.RECEIVED_RESPONSE_COMPLETE;
		    		break;
		    	case EXCEPTION:
		    		isAllowed =  connectionState != ClientState.DISCONNECTED;
		    		break;
		    	case INIT:
		    		isAllowed = false;
		    		break;
				case RECEIVED_HEADERS:
					isAllowed = connectionState == ClientState.SENDING_REQUEST;

					break;
				case RECEIVED_CONTENT_PART:
					isAllowed =  ((connectionState == ClientState.RECEIVED_HEADERS) || (connectionState == ClientState.RECEIVED_CONTENT_PART));
					break;
				case RECEIVED_RESPONSE_COMPLETE:
					isAllowed =  ((connectionState == ClientState.RECEIVED_HEADERS) || (connectionState == ClientState.RECEIVED_CONTENT_PART));					
					break;
				case CANCELLING:
					isAllowed = true;
					break;
				case DISCONNECTING:
					isAllowed = connectionState != ClientState.DISCONNECTED;
					break;
				case CONNECTING:
					isAllowed =  (connectionState == ClientState.INIT) 
						|| (connectionState == ClientState.DISCONNECTED);
					break;
				case CONNECTED:
					isAllowed =   connectionState == ClientState.CONNECTING;
					break;
				case DISCONNECTED:
					isAllowed = (connectionState != ClientState.INIT);
					break;			
				// Every current constant has a case, so only a constant added without one reaches
				// this branch.
				default:
					throw new IllegalArgumentException("Invalid state " + newState);
				}
		    	if(logEnabled){
			    	if(!isAllowed){
			    		CommLogger.getLogger().traceWarn(TAG, "Invalid state change " + connectionState+ " -> " + newState, true);
			    	} else {
			    		CommLogger.getLogger().traceInfo(TAG, formatLog("Changing state from "+connectionState+" to " + newState));
			    	}
		    	}
	    	}
    }

	/**
	 * Builds a tag like "[7/3]: Receive done" for client 7 with head request 3, and omits "/3"
	 * when the queue is empty. The full form adds the state, a queue summary and a session dump.
	 */
	private final String describe(String string, boolean full) {
		StringBuilder bld = new StringBuilder(256);
 		bld.append('[').append(clientId);   
		if( requestQueue.hasRequests() ){
			bld.append('/').append(requestQueue.getRequest().getRequestId());
		} 
		bld.append("]");
		if(null != string){
			bld.append(": ");
			bld.append(string);
		}
		if(full){
			bld.append(" State=").append(getConnectionState());
			bld.append(requestQueue.describeQueue(" Queue")).append(' ');    
			synchronized (sessionLock) {
				if( null != session ){
					bld.append(SessionDumper.dump(session));
				}			
			}
		}
    	return bld.toString();
	}
	private final String formatLog(String prefix) {
		// Full detail whenever logging or illegal-close tracing is on, so log lines and toString
		// carry the state and the queue.
		return describe(prefix, logEnabled || traceIllegalClose);
	}

    @Override
    protected String describe(){
  		return describe(null, true);
    }
    
    @Override
    public String toString(){
    	return formatLog(null);
    }

    /**
     * Keeps the connect failure so onSessionClosed can report it as the cause. A failure drains
     * the queue under sessionLock and notifies the listeners after releasing it.
     */
    private class ConnectListener implements IoFutureListener
    {
    	/**
    	 * Set by fail and kept afterwards, so onSessionClosed can use it as the error cause.
    	 */
    	Throwable failure = null;
    	
    	Throwable getFailure() { return failure; }
    	
    	private void fail(Throwable cause){
			failure = cause;
			if(logEnabled){
				CommLogger.getLogger().traceWarn(TAG, "Error in connection monitor", cause);
			}
			List<IHttpResponseListener> inError = null;
			synchronized (sessionLock) {
				// DISCONNECTED is set together with the drain, so a new request can start a fresh
				// connect.
				inError = requestQueue.drainAll();
				setState(ClientState.DISCONNECTED);
			}
			for(IHttpResponseListener l: inError){
				l.error(cause);
			} 
    	}
    	
		public void operationComplete(IoFuture future) {
				try {
					// getSession on a failed ConnectFuture throws RuntimeIOException wrapping the
					// cause. On success nothing happens here, because SessionHandler takes over.
					future.getSession();					
				} catch (RuntimeIOException e) {	//raised on get session
					fail(e.getCause());
				} catch(Throwable e){
					fail(e);
				}
		}    	
    };
}
