/*
 * Sits in front of the application's IoHandler on a connection made through a proxy and runs a
 * ProxyNegotiator before events reach that handler. sessionOpened starts the negotiator and writes
 * its first message; messageReceived feeds each proxy reply to onReply, writes any answer back,
 * and acts on the negotiator's new state. When the state becomes eNegotiateFinish,
 * completeNegotiation replays sessionCreated and sessionOpened to nextHandler and completes
 * connectFuture, and later events pass straight through. On eNeedReconnect the session is closed,
 * its snapshot kept in reconnectMonitor, and this same handler reconnects and restarts negotiation
 * in the next sessionOpened.
 */
package com.zalrelix.comm.handler.proxy;

import com.zalrelix.comm.IPacketIn;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoConnector;
import com.zalrelix.comm.common.support.ProxyIoException;
import com.zalrelix.comm.common.support.SessionAttributeKeys;
import com.zalrelix.comm.handler.proxy.negotiate.HttpProxyHandler;
import com.zalrelix.comm.handler.proxy.negotiate.ProxyNegotiator;
import com.zalrelix.comm.handler.proxy.negotiate.ProxyNegotiator.NegotiateState;
import com.zalrelix.comm.handler.proxy.negotiate.ResponseNegotiator;
import com.zalrelix.comm.util.SessionSnapshot;

public class ProxyNegotiationHandler  extends IoHandlerAdapter{
    /**
     * Receives session events after negotiation; during it, exceptionCaught is always forwarded,
     * and untunneled HTTP negotiation also forwards closes, reply errors and idle events.
     */
    private IoHandler nextHandler;
    /**
     * Completed with the session by completeNegotiation, or failed with an exception when
     * negotiation breaks down.
     */
    private ConnectFuture connectFuture;

    private final ProxyNegotiator negotiator;
    private final IoConnector connector;
    /**
     * Holds the closed session's saved state between sessionClosed, which fills it before
     * reconnecting, and the next sessionOpened, which restores it onto the new session and clears
     * it.
     */
    SessionSnapshot reconnectMonitor;

    public ProxyNegotiationHandler(IoHandler nextHandler, ConnectFuture connectFuture, ProxyNegotiator negotiator, IoConnector connector)
    {
        this.nextHandler = nextHandler;
        this.connectFuture = connectFuture;
        this.connector = connector;
        this.negotiator = negotiator;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionOpened(IoSession io) throws Exception
    {
        if( reconnectMonitor != null )
        {
            reconnectMonitor.restore( io );
            reconnectMonitor = null;
            // A request retried without a tunnel is written by nextHandler's codec, which the new
            // session gets from nextHandler as the first one did.
            if( negotiator instanceof HttpProxyHandler && !( (HttpProxyHandler) negotiator ).isTunneled() )
                nextHandler.sessionCreated( io );
        }

        // start yields the first message for the proxy; with eNegotiateLataer nothing is sent and
        // the session is handed over at once, leaving later writes to be rewritten by
        // ProxyWriteFilter through encodeMessage.
        Object value = this.negotiator.start(io);
        NegotiateState state = this.negotiator.getState();
        if( NegotiateState.eNegotiateLataer == state ){
            // The filter is handed over as a session attribute under this key; it is not added to
            // the filter chain here.
            io.setAttribute( "com.zalrelix.comm.filter.http.HttpProtocolCodecFilter.additional_filter_attr_name",new ProxyWriteFilter());
            completeNegotiation(io);
        }else {
            io.write( value );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionClosed(IoSession io) throws Exception
    {
        // eNeedReconnect is set by onReply, after which messageReceived closed the session; the
        // snapshot lets sessionOpened on the new connection restore what this session held.
        if( NegotiateState.eNeedReconnect == this.negotiator.getState() )
        {
            this.reconnectMonitor = new SessionSnapshot();
            this.reconnectMonitor.save( io );
            // Connects again to the same remote address with this same handler, so the same
            // negotiator and reconnectMonitor serve the new session.
            this.connector.connect( io.getRemoteAddress(),this );// 传这个实例
        }
        else if(NegotiateState.eStillNegotiate == this.negotiator.getState())
        {
            // A close while still negotiating means the proxy stopped answering; the read-idle
            // close in sessionIdle also ends up here.
            if(this.negotiator instanceof HttpProxyHandler)
            {
                if(!((HttpProxyHandler)this.negotiator).isTunneled())
                    this.nextHandler.sessionClosed(io);
                else {
                    // The future is failed only when getSession() returns without throwing, so a
                    // failure already recorded on the future is left as it was.
                    boolean success = true;
                    try {
                        this.connectFuture.getSession();
                    }catch (Throwable t){
                        success = false;
                    }

                    if( success )
                        this.connectFuture.setException( new ProxyIoException( "Proxy does not not response for HTTP Connect metheod" ) );
                }
            }
            else
                this.connectFuture.setException( new ProxyIoException( "Proxy does not not response" ) );
        }
        else
        {
            // Every other state, including eDone, eNegotiateFinish and eNegotiateLataer, belongs
            // to nextHandler.
            this.nextHandler.sessionClosed( io );
        }
    }

    @Override
    public void messageReceived(IoSession io, Object message) throws Exception {
        // Replies go to the negotiator only while it is negotiating or reconnecting; once done or
        // finished, raw messages go straight to nextHandler.
        switch( this.negotiator.getState() ){
            case eNeedReconnect:
            case eStillNegotiate:
                Object value = null;
                try {

                    // onReply may change the negotiator's state; if it throws, handling of this
                    // message stops and the error goes to nextHandler for untunneled HTTP,
                    // otherwise to connectFuture.
                    value = this.negotiator.onReply( io, message );
                }
                catch ( Exception ex )
                {
                    if(this.negotiator instanceof HttpProxyHandler )
                    {
                        if(!((HttpProxyHandler)this.negotiator).isTunneled())
                            this.nextHandler.exceptionCaught( io, ex );
                        else
                            this.connectFuture.setException( ex );
                    }
                    else
                        this.connectFuture.setException( ex );

                    return;
                }

                // An IPacketIn is data for the application, not a message for the proxy, so it is
                // never written back.
                if( value != null && !(value instanceof IPacketIn) )
                {
                    // 协商器返回的非接收报文需发送给代理
                    io.write( value );

                }

                // The state is read again because the reply just processed decides what happens
                // next.
                NegotiateState state = this.negotiator.getState();

                if( NegotiateState.eNegotiateFinish == state )
                {
                    completeNegotiation( io );
                }
                else if( NegotiateState.eNeedReconnect == state )
                {
                    // Waits up to 1000 ms for the close, which triggers sessionClosed; it sees
                    // eNeedReconnect and reconnects.
                    io.close().join( 1000 );
                }
                else if( NegotiateState.eDone == state )
                {
                    // 协商完成后的数据交给下一个处理器
                    this.nextHandler.messageReceived( io, value );
                }
                break;
            // After negotiation this handler is a pass-through for incoming messages.
            case eDone:
            case eNegotiateFinish:
                this.nextHandler.messageReceived( io, message );
                break;
        }
    }

    @Override
    public void messageSent(IoSession io, Object o) throws Exception {
        // Writes made during negotiation are the proxy handshake and are not reported to
        // nextHandler.
        if( this.negotiator.getState() == NegotiateState.eDone||this.negotiator.getState() == NegotiateState.eNegotiateFinish )
        {
            this.nextHandler.messageSent( io, o );
        }
    }

    @Override
    public void sessionIdle(IoSession io, IdleStatus idleStatus) throws Exception {
        // During negotiation, read-idle means the proxy is not answering, and the session is
        // closed. A request retried without a tunnel waits for the server's answer instead, so
        // nextHandler times it out against the request's own time-out.
        if( this.negotiator.getState() == NegotiateState.eDone||this.negotiator.getState() == NegotiateState.eNegotiateFinish
                || this.negotiator.getState() == NegotiateState.eStillNegotiate && this.negotiator instanceof HttpProxyHandler
                        && !( (HttpProxyHandler) this.negotiator ).isTunneled() )
        {
            this.nextHandler.sessionIdle( io, idleStatus );
        }
        else if(this.negotiator.getState() == NegotiateState.eStillNegotiate&& idleStatus==IdleStatus.READER_IDLE)
            io.close();
    }

    @Override
    public void exceptionCaught(IoSession io, Throwable throwable) throws Exception {
        // Exceptions reach nextHandler in every state, even before it has seen sessionCreated.
        this.nextHandler.exceptionCaught( io, throwable );
    }

    /**
     * 如果代理协商完成之前向服务器写了数据，在此过程中可以做相关处理
     *
     */
    public Object encodeMessage( IoSession io, Object message ) throws Exception
    {
        // Requires the negotiator to be a ResponseNegotiator; its result replaces the outgoing
        // message, and a null result keeps the original (see filterWrite).
        return ( (ResponseNegotiator)this.negotiator ).processResponse( io, message );
    }

    private void completeNegotiation( IoSession session ) throws Exception
    {
        try
        {
            // 本session上的代理协商完成 去掉session attribute
            session.removeAttribute( SessionAttributeKeys.NEGOTIATION_ATTRIBUTE );

            // nextHandler gets sessionCreated and then sessionOpened only now, as if the session
            // had just opened to the target.
            this.nextHandler.sessionCreated( session );
            this.nextHandler.sessionOpened( session );
        }
        finally
        {
            // Runs even if nextHandler throws, so a connect future, when there is one, is still
            // completed with the session.
            if( this.connectFuture != null )
                this.connectFuture.setSession( session );
        }
    }

    /**
     * When placed in a filter chain, passes each write through encodeMessage; the other overrides
     * only delegate to IoFilterAdapter.
     */
    private class ProxyWriteFilter extends IoFilterAdapter
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void exceptionCaught( IoFilter.NextFilter nextFilter, IoSession session, Throwable cause ) throws Exception
        {
            super.exceptionCaught( nextFilter, session, cause );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreRemove( IoFilterChain parent, String name, IoFilter.NextFilter nextFilter ) throws Exception
        {
            super.onPreRemove( parent, name, nextFilter );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostRemove( IoFilterChain parent, String name, IoFilter.NextFilter nextFilter ) throws Exception
        {
            super.onPostRemove( parent, name, nextFilter );
        }


        @Override
        public void filterWrite( IoFilter.NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest ) throws Exception
        {
            // A null result sends the original request unchanged. Otherwise the rewritten message
            // is sent with the request's own future.
            Object _message = encodeMessage( session, writeRequest.getMessage() );
            if( _message == null )
            {
                nextFilter.filterWrite( session, writeRequest );
            }
            else
            {
                nextFilter.filterWrite( session, new IoFilter.WriteRequest( _message, writeRequest.getFuture(), writeRequest.getDestination() ) );
            }

        }

    }
}
