/*
 * Provides the shared core of an HTTP client. It builds request URLs from connection properties,
 * guards a connection state machine, and turns each public execute call into an HttpRequest plus a
 * ResponseTracker, which it hands to the abstract startRequest or startAsyncRequest of a subclass.
 * The tracker gathers the head, content, error or disconnect callbacks, forwards them to any
 * caller listener, and lets the blocking path read back the outcome. Static helpers copy bodies
 * with progress events, apply response headers, and classify methods and status codes. Each client
 * takes a sequential id from a shared counter, and when the snapshot tag is on, live clients are
 * kept in a weak map that a key combination dumps to the log.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.common.IOExceptionEx;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.socket.nio.RequestStatistics;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

abstract class HttpClientBase implements IHttpClient {
    
    /**
     * Like the other logging flags, this is read once at class initialisation, so later logger
     * configuration changes do not affect it.
     */
    protected static final boolean httpLogEnabled = CommLogger.getLogger().canLogInfo("HTTPCln");

    /**
     * Decides whether a redirect target is on the same host as the original request. It throws
     * MalformedURLException for a location that is neither absolute nor starts with "/", and
     * UnknownHostException when either host cannot be resolved.
     */
    static boolean isSameHost(final HttpResponse response)
                              throws MalformedURLException,
                                     UnknownHostException {
        URL currUrl = response.getRequest().getUrl();
        String redirectLocation = response.getRedirectLocation();
        /*
         * A redirect location with a leading / is a path on the current host,
         * so it is considered to be the same host.
         */
        if (redirectLocation.startsWith("/")) {
            return true;
        } else {
            URL redirectUrl = new URL(redirectLocation);
            InetAddress currHost = InetAddress.getByName(currUrl.getHost());
            InetAddress redHost = InetAddress.getByName(redirectUrl.getHost());
            // Hosts are compared by resolved address bytes, so two names for the same address
            // count as the same host; scheme and port must match as well.
            int currPort = currUrl.getPort() == -1 ? currUrl.getDefaultPort() : currUrl.getPort();
            int redPort = redirectUrl.getPort() == -1 ? redirectUrl.getDefaultPort() : redirectUrl.getPort();
            return currUrl.getProtocol().equalsIgnoreCase(redirectUrl.getProtocol())
                   && currPort == redPort
                   && Arrays.equals(currHost.getAddress(), redHost.getAddress());
        }
    }

    /**
     * State transition tracing in setState follows the same HTTPCln info flag as general HTTP
     * logging.
     */
    protected static final boolean stateLogEnabled = httpLogEnabled;

    /**
     * Constant switch for printing send progress to standard output inside transferData.
     */
    protected static final boolean transferTrace = false;

    /**
     * Failure logging is on only when the HttpExecFail tag is set, because the default passed to
     * getTag is false.
     */
    protected static final boolean failureLogEnabled = CommLogger.getLogger() .getTag("HttpExecFail", false);

    protected static final boolean executeLogEnabled = CommLogger.getLogger().canLogInfo("HttpExecute");

    /**
     * Gates the liveClients registry, registerClient, dumpClients and the global key hook below.
     */
    private static final boolean snapshotEnabled = CommLogger.getLogger().getTag("HttpClientSnapshot", false);

    /**
     * Shared by all instances; getAndIncrement hands out ids 0, 1, 2 and so on in construction
     * order, and dumps report its value as the total created.
     */
    private final static AtomicLong clientCounter = new AtomicLong(0);

    /**
     * A WeakHashMap, so registration does not keep a client reachable; entries disappear after the
     * client is collected. It is null when snapshots are off, so every use is guarded by
     * snapshotEnabled.
     */
    private static WeakHashMap<HttpClientBase, String> liveClients;
    static{
        // When snapshots are on, a global AWT key post-processor is installed: pressing
        // Ctrl+Alt+Shift+Q in any focused window of the application dumps the live clients.
        // Throwables are printed rather than propagated so a failed dump does not break AWT event
        // dispatch.
        if(snapshotEnabled){
            liveClients = new WeakHashMap<HttpClientBase, String>();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(
                new KeyEventPostProcessor(){
                    @Override
                    public boolean postProcessKeyEvent(KeyEvent e) {
                        try{
                            if(KeyEvent.KEY_PRESSED == e.getID() && true == e.isAltDown() && true == e.isControlDown()
                                && true == e.isShiftDown() && KeyEvent.VK_Q == e.getKeyCode()){
                                dumpClients();
                            }
                        }catch(Throwable ex){
                            ex.printStackTrace();
                        }
                        // Returning false leaves the key event unconsumed for any other
                        // post-processors.
                        return false;
                    }
                }
            );
        }else{
            liveClients = null;
        }
    }    

    protected final IPropertiesConnection properties;
    protected final long clientId;
    /**
     * Guarded by lock; every client starts in Created and moves only through setState.
     */
    private ClientState state = ClientState.Created;
    /**
     * A private monitor separate from this, because executeRequest and dispatchRequest hold the
     * instance monitor for a whole request; state reads and changes therefore never wait for a
     * running request.
     */
    private final Object lock = new Object();
    
    
    /**
     * Create a new {@code HttpClientBase} instance.
     * @param properties
     *            A {@code IPropertiesConnection} object with the user's defined
     *            HTTP properties. Cannot be null.
     * @throws NullPointerException
     *             if properties is null.
     */
    public HttpClientBase(IPropertiesConnection properties) {
        if (null == properties) {
            throw new NullPointerException("Connection properties");
        }
        this.properties = properties;
        // The id is assigned before logging and registration, so both show it.
        this.clientId = clientCounter.getAndIncrement();
        if(executeLogEnabled){
            CommLogger.getLogger().traceInfo("HttpExecute", "Create client " + clientId + ": " + properties);
        }
        if(snapshotEnabled) {registerClient(this);}
    }

    public final URL createUrl() {
        return FactoryHttp.createUrl(properties);
    }

    public final URL createUrl(String path) throws MalformedURLException {
        return FactoryHttp.createUrl(properties, path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    abstract public boolean isConnected();

    /**
     * {@inheritDoc}
     */
    @Override
    abstract public void closeConnection();

    protected ClientState getState() {
        synchronized (lock) {
            return state;
        }
    }
    
    /**
     * @return the previous state or same one if new state was identical
     * @throws IllegalStateException if state cannot be changed from current to new
     */
    protected final ClientState setState(ClientState newState){
        synchronized (lock) {
            // Setting the current state again returns at once without the transition check or a
            // log entry, so repeated Disconnected calls do not throw.
            if(state == newState) {return state;}
            // Transition rules: Created is never re-entered; Connecting only from Created or
            // Disconnected; Connected only from Connecting; Disconnecting from anything but
            // Disconnected; Disconnected from any state. For example, Connected to Connecting
            // throws, while Connected, Disconnecting, Disconnected, Connecting succeeds.
            boolean allow;
            switch (newState) {
                case Created:
                    allow = false;
                    break;
                case Connecting:
                    allow = (state == ClientState.Created ) || (state == ClientState.Disconnected);
                    break;
                case Connected:
                    allow = (state == ClientState.Connecting);
                    break;
                case Disconnecting:
                    allow = state != ClientState.Disconnected;
                    break;
                case Disconnected:
                    allow = true; // Allowed from any state
                    break;
                default:
                    throw new IllegalStateException("Unknow state: " + newState);
            }
            if(!allow) {
                throw new IllegalStateException(
                    "Cannot change state: " + state + "->" + newState);
            }
            if (stateLogEnabled) {
                CommLogger.getLogger().traceInfo("HTTPCln", 
                    "Change state [" + clientId + "]: " + state + "->" + newState);
            }
            ClientState old = state;
            state = newState;
            return old;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final IHttpResponseClient executeGet(String path, 
                                                IHttpContentIn content) 
                                                throws IOException, ProtocolCodecException {
        // The URL comes from the connection properties plus the given path, so a malformed path
        // fails here before any request is started.
        URL url = createUrl(path);
        return executeRequest(new HttpRequest(url, content, null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IHttpResponseClient execute(IHttpRequestClient request) 
                    throws NullPointerException, ProtocolCodecException, IOException {
        return executeRequest(new HttpRequest(request));
    }
    
    /**
     * Synchronized on the instance, like dispatchRequest, so only one blocking call or dispatch
     * runs per client at a time. The outcome is read from the tracker right after startRequest
     * returns, so this path relies on the tracker already holding an error, a response or nothing
     * by then.
     */
    private final synchronized  IHttpResponseClient executeRequest(HttpRequest request) 
                throws NullPointerException, ProtocolCodecException, IOException {
        final ResponseTracker tracker = new ResponseTracker(request, clientId);
        try{
            startRequest(request, tracker);
            // An error takes precedence even if a head had arrived. A ProtocolCodecException is
            // rethrown as a new one wrapping it, and any other throwable is converted to an
            // IOException.
            Throwable error = tracker.getError();
            if(null != error) {
                if(error instanceof ProtocolCodecException) {
                    throw new ProtocolCodecException(error);
                } else {
                    throw IOExceptionEx.createIOException(error);
                }
            }
            IHttpResponseClient response = tracker.getResponse();
            // Neither an error nor a head or content reached the tracker, which happens when only
            // disconnected was signalled, so the call is reported as a cancelled transfer.
            if(null == response) {
                CancelledTransferException ex = new CancelledTransferException("Disconnected before response receive of " 
                                                 + request.getMethod() + " " + request.getUrl());
                if(failureLogEnabled){
                    CommLogger.getLogger().traceWarn("HttpExecute", tracker.buildLogMessage("No response"), ex);
                }
                throw ex;
            }
            return response;
        }catch(RuntimeException ex){
            if(failureLogEnabled){
                CommLogger.getLogger().traceWarn("HttpExecute", 
                    tracker.buildLogMessage("General error"), ex);
            }
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void execute(IHttpRequestClient request,
                              IHttpResponseListener listener) throws NullPointerException {
        dispatchRequest(request, listener, true);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void executeAsync(IHttpRequestClient request, 
                                   IHttpResponseListener listener) throws NullPointerException {
        dispatchRequest(request, listener, false);
    }

    /**
     * Both arguments are checked before anything is created. The tracker carries the listener so
     * every callback is forwarded, and because this method is synchronized, an asynchronous
     * dispatch still waits for a running blocking request on the same client.
     */
    private final synchronized void dispatchRequest(IHttpRequestClient request,
                                    IHttpResponseListener listener, boolean sync) {
        if(null == request) {throw new NullPointerException("request");}
        if(null == listener) {throw new NullPointerException("listener");}
        HttpRequest attachedReq = new HttpRequest(request);
        ResponseTracker tracker = new ResponseTracker(attachedReq, listener, clientId);

        if(sync) {
            startRequest(attachedReq, tracker);
        }else{
            startAsyncRequest(attachedReq, tracker);
        }
    }

    /**
     * Implementations report the outcome only through the tracker's receivedHead, receivedContent,
     * error and disconnected methods; executeRequest reads it from there.
     */
    protected abstract void startRequest(HttpRequest request, ResponseTracker tracker);

    protected abstract void startAsyncRequest(HttpRequest request, ResponseTracker tracker);

    /**
     * Copies is to os in chunks of bufSize and reports progress. A negative size is allowed only
     * when receiving and means unknown length, read until end of stream; zero copies nothing; a
     * positive size caps reads and requires exactly that many bytes. A listener returning true
     * cancels. Events run start, one per chunk, then a final event, or an error event on
     * IOException. Streams are closed according to the flags even on failure.
     */
    protected static final void transferData(boolean send,
                               InputStream is, long size, int bufSize,
                               boolean closeInput, OutputStream os, boolean closeOutput,
                               IListenerTransfer listener) throws IOException {
        if(send && size < 0) {throw new IllegalArgumentException("Negative size: " + size);}
        if(null == is) {throw new NullPointerException("Input stream");}
        if(null == os) {throw new NullPointerException("Output stream");}
        // A zero or negative buffer size falls back to 8 KiB.
        if(bufSize <= 0) {bufSize = 8 * 1024;}
        long total = 0;
        boolean cancelled = false;
        try{
            if(null != listener) {
                cancelled = listener.transferProgress(new EventTransferProgress(size));
            }
            // With size zero the loop is skipped, but the listener still gets the start and final
            // events.
            if(0 != size) {
                byte[] buf = new byte[bufSize];
                for(; false == cancelled;) {
                    int toRead = bufSize;
                    if(size > 0) {
                        // Example with size 10000 and bufSize 8192: the first read asks for 8192,
                        // the second for min(8192, 1808) = 1808, so no bytes past size are taken
                        // from the stream.
                        toRead = (int) Math.min(toRead, size - total);
                    }
                    int n = is.read(buf, 0, toRead);
                    if(n < 0) {
                        break;
                    }
                    // A zero-byte read is retried rather than treated as end of stream.
                    if(n == 0) {
                        continue;
                    }
                    // Since toRead is already capped, this only triggers if a stream returns more
                    // than requested; the surplus is dropped so exactly size bytes are written.
                    if(size > 0 && (total + n) > size) {
                        CommLogger.getLogger().traceErr("HTTPCln", 
                            "Input stream contains more data than specified: " + 
                                   (total + n) + '>' + size);
                        n = (int) (size - total);
                    }
                    total += n;
                    os.write(buf, 0, n);
                    // Flushing each chunk means a progress event is raised only after its bytes
                    // were handed to the output.
                    os.flush();
                    if(transferTrace && true == send){
                        System.out.println("Send: " + total + "\\" + size);
                    }
                    if(null != listener) {
                        cancelled = listener.transferProgress(new EventTransferProgress(n, total, size));
                    }
                    // Stops as soon as size bytes are copied, without another read that could
                    // block.
                    if(size > 0 && total >= size) {
                        break;
                    }
                }
                // A stream that ends early fails here; for example size 1000 with end of stream
                // after 600 throws EOFException with "600!=1000". Skipped when cancelled or when
                // size is unknown.
                if(false == cancelled && size > 0 && false == ((size == total))) {
                    throw new EOFException((send ? "Send" : "Receive") + " data is differ from expected: "
                                    + total + "!=" + size);
                }
            }
            if(null != listener) {
                listener.transferProgress(new EventTransferProgress(cancelled, total, size));
            }
        }catch(IOException ex){
            if(null != listener) {
                listener.transferProgress(new EventTransferProgress(ex, total, size));
            }
            throw ex;
        }finally{
            if(closeOutput) {
                try{
                    os.close();
                }catch(IOException ex){
                    // A close failure with exactly this message is not logged; any other close
                    // failure is logged as a warning and never thrown.
                    if(false == "insufficient data written".equals(ex.getMessage())){
                        CommLogger.getLogger().traceWarn("HTTPCln", 
                            "Cannot properly closed output stream on data transfer", ex);
                    }
                }
            }
            if(closeInput) {
                try{
                    is.close();
                }catch(IOException ex){
                    CommLogger.getLogger().traceWarn("HTTPCln", 
                        "Cannot properly closed input stream on data transfer", ex);
                }
            }
        }
        // Cancellation is raised only after the finally block has closed the requested streams.
        if(cancelled) {
            throw new CancelledTransferException("Transfer cancelled");
        }
    }

    /**
     * Walks headers in order, so a later Content-Length replaces an earlier one. Content-Length
     * values that are negative, non-numeric or beyond int range are logged and ignored.
     * Transfer-Encoding counts only when the whole value is "chunked", ignoring case, so "gzip,
     * chunked" does not set chunked mode. Set-Cookie values are decoded against the request URL,
     * and undecodable ones are logged and skipped. Headers not named here are left untouched.
     */
    protected static final void applyResponseHeaders(HttpResponse response) {
        Cookie cookie;
        for(NameValuePair header : response.getHeaders()) {
            String name = header.getName();
            String value = header.getValue();
            if(name.equalsIgnoreCase("Content-Length")) {
                try {
                    int len = Integer.parseInt(value);
                    if(len >= 0) {response.setContentLength(len);}
                    else {CommLogger.getLogger().traceErr("HTTPCln", 
                        "Negative content length: " + len);}
                } catch(NumberFormatException ex) {
                    CommLogger.getLogger().traceErr("HTTPCln", 
                        "Cannot parse content length: " + value, ex);
                }
            } else if(name.equalsIgnoreCase("Connection")) {
                response.setEncoding(value);
            } else if(name.equalsIgnoreCase("Transfer-Encoding") && value != null && value.equalsIgnoreCase("chunked")) {
                response.setChunked(true);
            } else if(name.equalsIgnoreCase("WWW-Authenticate")) {
                response.addExtraHeader(header);
            } else if(name.equalsIgnoreCase("Set-Cookie")){
                try{
                    cookie = Cookie.decode(value, response.getRequest().getUrl());
                    if(null != cookie) {
                        response.addCookie(cookie);
                    }
                }catch(Exception ex){
                    CommLogger.getLogger().traceWarn("HTTPCln", "Cannot parse cookie: " + value + ": " + ex);
                }
            }
        }
    }
    
    /**
     * @param method HTTP method
     * @return false for HEAD, true for the other known methods
     * @throws IllegalArgumentException if the method is unknown
     */
    final public static boolean isAllowedMethod(String method){
        // Comparison ignores case; GET and the methods listed here return true, and only HEAD
        // returns false.
        if(method.equalsIgnoreCase("OPTIONS") || method.equalsIgnoreCase("POST") ||
           method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("DELETE") ||
           method.equalsIgnoreCase("TRACE") || method.equalsIgnoreCase("CONNECT")) {
            return true;
        } else if(method.equalsIgnoreCase("GET")) {
            return true;
        } else if(method.equalsIgnoreCase("HEAD")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }
    
    /**
     * 204 and 304 never carry a body; otherwise the answer comes from isAllowedMethod. For example
     * HEAD with 200 gives false, GET with 304 gives false, POST with 200 gives true, and an
     * unknown method throws IllegalArgumentException.
     */
    final public static boolean hasResponseBody(IHttpResponseClient response){
        int status = response.getStatusCode();
        boolean hasBody = status != 204/*no content*/ && status != 304/*not modified*/ ;
        if(true == hasBody){
            hasBody = isAllowedMethod(response.getRequest().getMethod());
        }
        return hasBody;
    }
    
    /**
     * Inclusive range 200 to 206; 207 and every redirect status count as failure here.
     */
    final public static boolean isSuccessStatus(int status){
        return status >= 200 && status <= 206;
    }

    /**
     * Store requested client in the map of live clients. Used for debugging.
     */
    private static void registerClient(HttpClientBase client){
        if(snapshotEnabled){
            // WeakHashMap is not thread-safe, so every access synchronizes on the map itself; the
            // value is the client id as text.
            synchronized(liveClients){
                liveClients.put(client, String.valueOf(client.clientId));
            }
        }
    }

    /**
     * Create dump of clients status. Used for debugging.
     */    
    private static void dumpClients(){
        if(snapshotEnabled){
            StringBuilder sb = new StringBuilder(256);
            synchronized(liveClients){
                // Collection is requested before counting so unreachable clients are more likely
                // cleared from the weak map, which makes the live count comparable with the total
                // created.
                System.gc();
                Thread.yield();
                sb.append("Current cached clients count: ");
                sb.append(liveClients.size());
                sb.append("Total=").append(clientCounter.get()).append(". Clients:\n");
                for(HttpClientBase client : liveClients.keySet()){
                    sb.append("\t").append(client.describe());
                    sb.append('\n');
                }
            }
            CommLogger.getLogger().traceWarn("HttpExecute", sb.toString());            
        }
    }

    /**
     * Hook for the per-client line in dumps; by default it reuses toString.
     */
    protected String describe() {
        return this.toString();
    }

    public String toString() {
        // Calls the subclass's isConnected, so a dump reflects live connection status.
        return "Client=" + clientId + ", connected=" + isConnected();
    }

    /**
     * Bridges subclass callbacks to the caller. The listener is null on the blocking path.
     * Listener exceptions are logged and swallowed, so the tracker still records the result and
     * wakes any waiter. error, receivedContent and disconnected mark completion; receivedHead only
     * stores the response.
     */
    protected static final class ResponseTracker implements IHttpResponseListener {

        private final HttpRequest request;
        private final IHttpResponseListener listener;

        private Throwable error = null;
        private IHttpResponseClient response = null;
        private boolean done = false;
        private final long startTime;
        private final long clientId;

        private ResponseTracker(HttpRequest request, long clientId){
            this(request, null, clientId);
        }

        private ResponseTracker(HttpRequest request, IHttpResponseListener listener, long clientId) {
            if(null == request) {throw new NullPointerException("request");}
            this.request = request;
            this.listener = listener;
            // The clock is read only when a log or statistics will use the duration; otherwise
            // startTime stays 0.
            startTime = executeLogEnabled || failureLogEnabled || 
                        RequestStatistics.level > 0 ? System.currentTimeMillis() : 0;
            this.clientId = clientId;
            if(executeLogEnabled){
                CommLogger.getLogger().traceInfo("HttpExecute", buildLogMessage("-> Start"));
            }
            
        }

        public Throwable getError() {
            return error;
        }

        public IHttpResponseClient getResponse() {
            return response;
        }

        /**
         * Returns at once if error, receivedContent or disconnected has already come. Otherwise it
         * waits for one notification from them. An interrupt is surfaced as
         * IllegalStateException.
         */
        public synchronized void waitForCompletion() throws IllegalStateException {
            // done is checked under the same monitor that sets it, so a completion that arrived
            // before this call is not missed. There is one wait only.
            if(false == done) {
                try {
                    wait();
                } catch(InterruptedException ex) {
                    throw new IllegalStateException("Execution interupted");
                }
            }
        }

        @Override
        public void receivedHead(IHttpResponseClient response) {
            // Storing the head lets the blocking caller get a response even when no content
            // callback follows; a later receivedContent replaces it.
            this.response = response;
            if(null != listener){
                try{
                    listener.receivedHead(response);
                }catch(Throwable ex){
                    CommLogger.getLogger().traceWarn("HTTPCln",
                        DbgEx.toString(this, 1) + " Exception in listener", ex);
                }
            }
        }

        @Override
        public void error(Throwable error) {
            // Stored before the listener and logFinish so both the log message and the statistics
            // see the failure.
            this.error = error;
            if(null != listener){
                try{
                    listener.error(error);
                }catch(Throwable ex){
                    CommLogger.getLogger().traceWarn("HTTPCln",
                        DbgEx.toString(this, 1) + " Exception in listener", ex);
                }
            }
            logFinish();
            synchronized(this){
                // done is set after logging, so a waiter resumes only once the finish has been
                // recorded.
                done = true;
                notifyAll();
            }
        }

        @Override
        public void receivedContent(IHttpResponseClient response) {
            this.response = response;
            if(null != listener){
                try{
                    listener.receivedContent(response);
                }catch(Throwable ex){
                    CommLogger.getLogger().traceWarn("HTTPCln",
                        DbgEx.toString(this, 1) + " Exception in listener", ex);
                }
            }
            logFinish();
            synchronized(this){
                done = true;
                notifyAll();
            }
        }
        
        /**
         * Unlike error and receivedContent, this leaves response and error as they are and records
         * no statistics. A blocking caller then gets a CancelledTransferException unless a head
         * had already arrived.
         */
        public void disconnected() {
            if(null != listener){
                try{
                    listener.disconnected();
                }catch(Throwable ex){
                    CommLogger.getLogger().traceWarn("HTTPCln",
                        DbgEx.toString(this, 1) + " exception in listener", ex);
                }
            }
            synchronized(this) {
                done = true;
                notifyAll();
            }
        }
        
        private final String buildLogMessage(String msg){
            if(!executeLogEnabled && !failureLogEnabled){
                return msg;
            }else{
                StringBuilder sb = new StringBuilder(256);
                sb.append('[').append(clientId).append('/');
                sb.append(request.getRequestId()).append("]: ");
                sb.append(msg).append(": ");
                sb.append(request.getMethod()).append(' ');
                sb.append(request.getUrl());
                if(null != response){
                    sb.append(' ').append(response.getStatusCode());
                    sb.append(' ').append(response.getStatusMessage());
                }
                if(null != error){
                    sb.append(" Error: ").append(error);
                }
                return sb.toString();
            }
        }

        /**
         * Statistics receive the request, whether it failed, and the elapsed milliseconds. The log
         * line shows seconds with three decimals, so 1234 ms gives "<- Finish 1.234 sec". It is a
         * warning with the throwable only when failure logging is on and an error exists.
         */
        private final void logFinish(){
            if(RequestStatistics.level > 0 ){
                try {
                    RequestStatistics.addRequest(request, error != null, System.currentTimeMillis() - startTime);
                } catch(RuntimeException ex){
                    CommLogger.getLogger().traceWarn("Statistic", ex);
                }
            }
            if(executeLogEnabled || failureLogEnabled){
                long fin = System.currentTimeMillis();
                String msg = buildLogMessage(
                    String.format("<- Finish %.3f sec", Float.valueOf((fin-startTime) / 1000F )));
                if(failureLogEnabled && null != error) {
                    CommLogger.getLogger().traceWarn("HttpExecute", msg, error);
                }else{
                    CommLogger.getLogger().traceInfo("HttpExecute", msg);
                }
            }
        }
    }

    protected static enum ClientState{
        Created,
        Connecting,
        Connected,
        Disconnecting,
        Disconnected;
        
        public static ClientState[] all(){
            // Returns a fresh array each time, so a caller may modify it without affecting other
            // callers.
            return ClientState.values().clone();
        }
        
        /**
         * True for Created, Connecting and Connected; false once disconnecting has begun.
         */
        public boolean isActive(){
            return this != ClientState.Disconnecting && this != ClientState.Disconnected;
        }
    }
    
}
