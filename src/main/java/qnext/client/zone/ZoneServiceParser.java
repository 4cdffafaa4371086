package qnext.client.zone;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import qnext.client.PeerConstants;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.DataParser;
import qnext.client.server.PeerRequest;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNodeClient;
import qnext.services.support.ClientServices;
import qnext.services.support.ServiceFormatter;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.ServiceAPI;

/**
 * Data parser for service connections running over a peer thread.
 * <br/><br/>
 * Ping wrappers are answered directly on the connection thread. All other
 * received objects are queued and handed to the client service or the
 * server service on a separate pump thread. When the service reports that
 * it wants to shut down, the connection thread is aborted.
 */
public class ZoneServiceParser
extends DataParser
implements PeerThread.ShutDown, PeerRequest.RequestCallback
{
    
    /** Client-side service, if this handler serves a client. */
    private PeerClient peerClient = null;
    
    /** Referenced if P2P connection. */
    private ZoneServiceConnector zoneContext = null;
    
    /** Referenced if listener on server. */
    private PeerService peerService = null;
    
    /** Connection thread this parser is attached to. */
    private PeerThread peerThread = null;
    
    /** Lazy message pump for threading data parsing. */
    private ServicePump pump = new ServicePump();

    /** Pool of threads connected using this parser. */
    private List<PeerThread> threads =
            Collections.synchronizedList(new ArrayList<PeerThread>());

    /** Parent parser; sends are forwarded to it when set. */
    private ZoneServiceParser parentParser = null;

    /** Creates a handler for a client service within a zone connection. */
    public ZoneServiceParser(PeerClient peer, ZoneServiceConnector context){
        // Client mode: peerService stays null, so the pump only ever dispatches to the client
        // service.
        this.peerClient = peer;
        this.zoneContext = context;
    }

    /** Creates a handler for a server service. */
    public ZoneServiceParser(PeerService peer){
        // Server mode: peerClient and zoneContext stay null, so sendToPeer always returns false
        // here.
        this.peerService = peer;
    }

    /** Hook for binding a service API; does nothing here. */
    public void bindServiceApi(ServiceAPI api){
    }

    /** Hook for binding a client API; does nothing here. */
    public void bindClientApi(ClientAPI api){
    }

    /** Starts the message pump. */
    @Override
    public void initialize(){
        // Must be called before objects arrive; queued objects are not dispatched until the pump
        // runs.
        this.pump.start();
    }

    /** Aborts connected threads that are still alive and stops the pump thread. */
    @Override
    public void close(){
        // Only threads registered by connectCallback are in this pool. Stopping the pump
        // afterwards wakes any thread blocked in receiveObject, which then gets null.
        for (PeerThread thread : new ArrayList<PeerThread>( this.threads )){
            if (thread.isAlive())
                thread.abort();
        }
        this.pump.stopPump();
    }

    /** Attaches the connection thread and creates the broadcast node for it. */
    @Override
    public void setParent(PeerThread parent){
        this.peerThread = parent;
        // The broadcast node wraps the connection thread, so it only exists after this call;
        // getBroadcastNode returns null before it.
        this.pump.createBroadcastNode();
    }

    @Override
    public String getName(){
        return "PeerLink Service Parser";
    }

    @Override
    public void sendPing(){
        // Message 2 is a ping, and handleWrapper on the peer answers it with message 3.
        this.peerThread.send(new PeerWrapper( PeerConstants.BCI_PING ));
    }

    /** Returns the broadcast node of the pump. */
    public BroadcastNode getBroadcastNode(){
        return this.pump.getBroadcastNode();
    }

    @Override
    public boolean isParseable(Object inData){
        return inData instanceof PeerWrapper;
    }

    @Override
    public boolean parseData(Object inData){
        // Wrappers never reach the queue. A failure while handling one is printed and reported as
        // false instead of propagating to the connection thread.
        if (inData instanceof PeerWrapper)
            try{
                return handleWrapper( (PeerWrapper)inData );
            }catch(Exception exc){
                exc.printStackTrace();
                return false;
            }
        // False when the handler has no service, or when the service has already ordered a
        // shutdown.
        return this.pump.enqueue(inData);
    }

    /** Tells the client service when one of the connected threads shuts down. */
    public synchronized void threadShutDownCallback(PeerThread shutdownThread){
        // Threads not registered by connectCallback are ignored. Exceptions and Errors from the
        // client service are caught so that the thread is still removed from the pool.
        if (this.threads.contains( shutdownThread )){
            if (this.peerClient != null)
                try{
                    ClientServices.notifyDisconnected(this.peerClient, shutdownThread.getPrivateInfo());
					}catch(Exception e){e.printStackTrace();
                }catch(Error e){e.printStackTrace();}
            this.threads.remove( shutdownThread );
        }
    }

    /** Callback method for <b>outgoing connections</b>.  On success the new
     * thread gets its own delegate parser; otherwise the client service is
     * told that the connection failed. */
    public synchronized void connectCallback(PeerRequest request, boolean approved){
        Object[] params = request.getParams();
        // params[0] is the object given to sendToPeer. It is handed back to the client service so
        // the service knows which send failed.
        if ((!approved) || (request.getThread() == null)){
            try{
                ClientServices.notifyConnectFailed(this.peerClient, params[ 0 ]);
            }catch(Exception exc){exc.printStackTrace();
            }catch(Error error){error.printStackTrace();}
            return;
        }

        PeerThread peerThread = request.getThread();
        // Once the pump has stopped, the new connection is aborted instead of being attached to a
        // closed handler.
        if (!this.pump.running){
            peerThread.abort();
            return;
        }
        // Fills the string table template: %1 is the thread uid, %2 the zone display name, and %3
        // the client name.
        peerThread.setName(Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(
                this.getClientContext().skin.findStringTableEntry("status.private.service.connection"),
                "%1", Integer.toString(peerThread.getUid())),
                "%2", this.zoneContext.getHost().getZoneInfo().getName()),
                "%3", this.peerClient.getName()) );
        // Set details to object.
        peerThread.setPrivateInfo( params[ 0 ] );
        
        // Tell the peer the zone key and the local service id.
        peerThread.send(  new PeerWrapper(PeerConstants.BCI_ZONE_TRANSFER,
                Integer.toString(this.zoneContext.getHost().zoneId),
                peerThread.outbox));
        // Messages 15 and 16 go out before the delegate parser is installed, so they are the first
        // things the peer receives.
        peerThread.send(  new PeerWrapper(PeerConstants.BCI_SERVICE_TRANSFER,
                Integer.toString(this.zoneContext.getService().getLocalID()),
                peerThread.outbox));
        // The delegate gets its own pump and queue for this thread. Its parentParser is set below,
        // so its sends are routed back through this handler.
        ZoneServiceParser delegate = new ZoneServiceParser( this.peerClient
                , this.zoneContext );
        peerThread.setCService( true );
        // Registering here lets threadShutDownCallback drop the thread from the pool and notify
        // the client.
        peerThread.addShutDownCallback( this );
        peerThread.setDataParser( delegate );
        peerThread.markShuttingDown();
        peerThread.setClassLoader( this.peerClient.getClass().getClassLoader() );
        ClientAPI clientAPI = new ClientAPI( this.zoneContext.getHost() );
        clientAPI.setParent( this.zoneContext.getHost().getZoneInfo() );
        clientAPI.setServer( peerThread.getEngine() );
        delegate.bindClientApi( clientAPI );
        delegate.parentParser = this;
        // Added last, so close only ever sees threads that are fully set up.
        this.threads.add( peerThread );
        // Notify the client service right away when already running on the new thread.
        if (Thread.currentThread() == peerThread)
            try{
                ClientServices.notifyConnected(this.peerClient,
                          delegate.getBroadcastNode()
                        , peerThread.getPrivateInfo());
					}catch(Exception e){
						e.printStackTrace();}catch(Error e){e.printStackTrace();}
    }
    
    /** Sends an object to the peer through a new service connection request,
     * forwarding to the parent parser if there is one. */
    public boolean sendToPeer(Object obj){
        // Delegates forward every send to the root handler, which owns zoneContext and the request
        // queue.
        if (this.parentParser != null)
            return this.parentParser.sendToPeer(obj);
        if (this.peerThread == null)
            return false;
        if (! this.peerThread.isCService())
            return false;
        if (this.zoneContext == null)
            return false;
        // The destination is the contact whose uid matches the connection thread.
        PeerNodeClient destUser = (PeerNodeClient) this.peerThread.getEngine().getAccountManager()
                .getCurrentEntry().getPeers().findNodeByUid(this.peerThread.getUid());
        if (destUser == null)
            return false;
        // Request type 3 carries obj as params[0]; connectCallback receives it on completion. True
        // only means the connection was requested, not that obj was delivered.
        PeerRequest req = this.getClientContext().getRequestQueue().createConnector( PeerRequest.TYPE_CLIENT_CONNECTION );
        req.setCallback( this );
        req.setParams( new Object[]{ obj } );
        this.getClientContext().requestConnection( destUser, 3
                , req.getId(), true );
        return true;
    }
    
    /** Takes the next received object from the queue, waiting if needed.
     * Returns null when called on the connection thread. */
    public Object receiveObject(){
        // Never blocks the connection thread, which must keep reading. Also returns null once the
        // pump has stopped.
        if (Thread.currentThread() == this.peerThread)
            return null;
        return this.pump.takeFromQueue();
    }

    protected QnextServerCore getClientContext(){
        return this.peerThread.getEngine();
    }

    /** Answers pings and clears the pending state on ping responses. */
    public boolean handleWrapper(PeerWrapper peerWrapper){
        // 2 is answered with 3, and 3 clears the pending ping. Other IDs are ignored but still
        // count as handled.
        switch(peerWrapper.getMessageID()){
        case PeerConstants.BCI_PING:
            this.peerThread.send( new PeerWrapper( PeerConstants.BCI_PONG ) );
            break;
        case PeerConstants.BCI_PONG: this.peerThread.getMonitor().setPingPending( false );
            break;
        default:
        }
        return true;
    }
    
    /**
     * Worker thread that hands queued objects to the client or server
     * service and aborts the connection thread once the service orders a
     * shutdown or fails.
     */
    private class ServicePump extends Thread{

        // Active or inactive?
        private boolean running = true;

        // Queue of received objects
        private MessageQueue queue = new MessageQueue();

        // Shutdown state flag
        private boolean shutdownOrdered = false;
        private BroadcastNode broadcaster = null;
        
        public ServicePump(){
            this.setName("Service pump worker thread");
        }

        /**
         * Uses the outer peerThread, so it depends on setParent having run first.
         */
        private void createBroadcastNode(){
            this.broadcaster = new BroadcastNode( peerThread );
        }

        private BroadcastNode getBroadcastNode(){
            return this.broadcaster;
        }

        private void stopPump(){
            // Cleared before waking, so waiters in take see the stop and return null.
            this.running = false;
            this.queue.wakeWaiters();
        }

        private Object takeFromQueue(){
            if (Thread.currentThread() == peerThread)
                return null;
            return this.queue.take();
        }

        /**
         * Objects offered after a shutdown order are rejected rather than queued.
         */
        private boolean enqueue(Object inData){
            if (peerClient == null && peerService == null)
                return false;
            if (shutdownOrdered)
                return false;
            this.queue.put( inData );
            return true;
        }
        
        /**
         * Takes objects from the queue and passes them to the service until
         * the pump is stopped.
         */
        @Override
        public void run(){
            while (this.running){
                Object object = this.queue.take();
                // Null means the pump was stopped; the loop condition then ends the thread.
                if(object == null)
                    continue;
                // After a shutdown order the pump keeps draining and dropping objects until
                // stopPump is called.
                if(shutdownOrdered)
                    continue;
                if (peerClient != null)
                    try{
                        // The dispatch returns false to order a shutdown. Any Exception or Error
                        // from the service also counts as a shutdown order.
                        this.shutdownOrdered = !ClientServices.
                        dispatch(peerClient, this.broadcaster, object);
                        if (this.shutdownOrdered)
                        {
                            DebugLoggers.getLogger( LogCategory.CONNECT ).log(
                                  Level.INFO
                                , "Client service ordered shutdown: " + peerThread );
                        }
						}catch(Exception e){
                            this.shutdownOrdered = true;
                            e.printStackTrace();
                        }catch(Error e){
                            this.shutdownOrdered = true;
                            e.printStackTrace();
                        }

                // Only one constructor sets each service, so at most one of the two dispatch
                // blocks runs per object.
                if (peerService != null)
                    try{
                        this.shutdownOrdered = !ServiceFormatter.
                        dispatch(peerService, this.broadcaster, object);
                        if (this.shutdownOrdered)
                        {
                            DebugLoggers.getLogger( LogCategory.CONNECT ).log(
                                  Level.INFO
                                , "Server service ordered shutdown: " + peerThread );
                        }
                    }catch(Error e){
                        this.shutdownOrdered = true;
                        e.printStackTrace();
                    }catch(Exception e){
                        this.shutdownOrdered = true;
                        e.printStackTrace();
                    }

                // Abort runs once per object taken after a shutdown order has been set.
                if (shutdownOrdered)
                    peerThread.abort();

            }
        }

                private class MessageQueue{

                    private ArrayList<Object> items = new ArrayList<Object>();

                    /**
                     * Objects put after the pump stops are discarded.
                     */
                    private synchronized void put(Object objIn){
                        if (running){
                            this.items.add( objIn );
                            this.notifyAll();
                        }
                    }

                    /**
                     * FIFO. Waits while the queue is empty and interruptions are ignored. Returns
                     * null once stopped, even if items remain.
                     */
                    private synchronized Object take(){
                        if (Thread.currentThread() == peerThread)
                            return null;
                        while((this.items.size() == 0) && running){
                            try{
                                this.wait();
                            }catch(InterruptedException exc){
                            }
                        }
                        if (!running)
                            return null;
                        Object returnObj = this.items.get(0);
                        this.items.remove(0);
                        return returnObj;
                    }

                    private synchronized void wakeWaiters(){
                        this.notifyAll();
                    }
                } // class MessageQueue
                
    }
}
