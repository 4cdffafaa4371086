/*
 * Builds MINA client sessions that deliver whole packets to an IHandlerPacket. A static block
 * configures one shared SocketConnector (manual thread model, an optional logging filter, and an
 * executor filter on a daemon cached thread pool) and wraps it in a ProxyConnector, through which
 * connect sends every connection. create wraps the caller's decoder or codec filter and handler
 * into a SimpleSession, or a SecureSession when the properties carry an SSL context. The session
 * and its SessionHandler refer to each other, and the handler attaches each IoSession it is given
 * to the session before forwarding the event. PacketDecoder cuts the cumulative byte stream into
 * packets; IoEncoderDummy turns byte arrays, raw packets and buffers into outgoing buffers.
 */
package com.zalrelix.comm;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.TrafficMask;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import com.zalrelix.comm.socket.nio.ProxyConnector;
import org.apache.mina.transport.socket.nio.SocketConnector;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class FactorySession
{
	/**
	 * Shared by every session built here; its chains and default config are set once in the static
	 * block below.
	 */
	private static SocketConnector connector = new SocketConnector();
	static private ProxyConnector proxyConnector;

	static
	{
		// MANUAL stops MINA from adding its own thread pool, so the executor filter added below is
		// the hand-off from I/O threads to handler threads.
		connector.getDefaultConfig().setThreadModel( ThreadModel.MANUAL );
		String sessionTag = CommLogger.getLogger().getTag( "LogSession", null );
		String dataTag = CommLogger.getLogger().getTag( "LogData", null );
		// The logging filter is added only when at least one of the two log tags is configured. It
		// goes on the connector's own chain, while the executor filter goes on the default
		// config's chain.
		if( null != dataTag || null != sessionTag )
			connector.getFilterChain().addLast( "logger", new com.zalrelix.comm.filter.LogFilter( sessionTag, dataTag ) );
		final DefaultIoFilterChainBuilder fc = connector.getDefaultConfig().getFilterChain();
		// Core size 1, an unbounded maximum and a SynchronousQueue: each task goes straight to an
		// idle thread or a new one, and threads beyond the core end after 60 idle seconds.
		ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor( 1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>() );
		ThreadFactory defaultFactory = threadExecutor.getThreadFactory();
		// Wraps the pool's default factory. Threads are daemons, so they do not keep the JVM
		// alive, and each runs its tasks under the name CommLib-N, with N counting up from 1.
		final ThreadFactory tf = new ThreadFactory()
		{
			private final AtomicInteger threadCounter = new AtomicInteger( 0 );

			public Thread newThread( final Runnable r )
			{
				Thread thread = defaultFactory.newThread( new org.apache.mina.util.NamePreservingRunnable( r, "CommLib-" + threadCounter.incrementAndGet() ) );
				thread.setDaemon( true );
				return thread;
			}

		};
		threadExecutor.setThreadFactory( tf );
		fc.addLast( "threadPoolCachedExecutorFilter", new org.apache.mina.filter.executor.ExecutorFilter( threadExecutor ) );
		// Built after the connector's chains are configured.
		proxyConnector = new ProxyConnector( connector );
	}

	/**
	 * Starts connecting a session to the address described by connection.
	 */
	public static ConnectFuture connect( IoHandler aHandler, IPropertiesConnection connection ) throws UnknownHostException
	{
		if( null == connection )
			throw new NullPointerException( "Properties connection" );
		if( null == aHandler )
			throw new NullPointerException( "Connection Handler " );
		// Connects with a clone of the properties rather than the caller's object.
		return proxyConnector.connect( connection.clone(), aHandler );
	}

	/**
	 * @param d
	 *            decodes raw bytebuffer data into a complete message
	 * @param aPacketHandler
	 *            handles busines logic operations for a complete message
	 * @param connection
	 *            fully describes the remote address for a connection. cloned to avoid side effects
	 * @return a session using packet based delivery
	 */
	public static ISessionSimple create( IDecoderPacket d, IHandlerPacket aPacketHandler, IPropertiesConnection connection )
	{
		// The caller's decoder is wrapped for MINA's cumulative decoding; outgoing messages go
		// through IoEncoderDummy.
		final PacketDecoder packetDecoder = new PacketDecoder( d );
		final ProtocolCodecFilter codec = new ProtocolCodecFilter( new IoEncoderDummy(), packetDecoder );
		final SessionHandler aHandler = new SessionHandler( aPacketHandler );
		return createSession( codec, aHandler, connection.clone() );
	}

	/**
	 * @param packetCodecFactory
	 *            encoder/decoder substitue for the default 'PacketDecoder/IoEncoderDummy' combination
	 * @param aPacketHandler
	 *            handles busines logic operations for a complete message
	 * @param connection
	 *            fully describes the remote address for a connection. cloned to avoid side effects
	 * @return a session using packet based delivery
	 */
	public static ISessionSimple create( final ProtocolCodecFilter packetCodecFactory, IHandlerPacket aPacketHandler, IPropertiesConnection connection )
	{
		final SessionHandler aHandler = new SessionHandler( aPacketHandler );
		return createSession( packetCodecFactory, aHandler, connection.clone() );
	}

	/**
	 * Adapts MINA events to the IHandlerPacket callbacks, passing the bound ISessionSimple instead
	 * of the raw IoSession; bindSession must run before any event, which the SimpleSession
	 * constructor ensures.
	 */
	static private class SessionHandler extends IoHandlerAdapter
	{
		private final IHandlerPacket packetHandler;
		/**
		 * Snapshot of the IoSession taken when it closes. The next sessionCreated applies it to
		 * the new IoSession and then clears it, so each snapshot is used at most once.
		 */
		com.zalrelix.comm.util.SessionSnapshot closeRecord = null;
		private ISessionSimple simpleSession;

		private SessionHandler( IHandlerPacket packetHandler )
		{
			this.packetHandler = packetHandler;
		}

		public void bindSession( final ISessionSimple simpleSession )
		{
			this.simpleSession = simpleSession;
		}

		@Override
		public void sessionCreated( final IoSession session ) throws Exception
		{
			if( closeRecord != null )
			{
				closeRecord.restore(session);
				closeRecord = null;
			}
			( ( SimpleSession ) simpleSession ).attachSession( session );
			// The IoSession is attached first, so the handler already sees the new connection
			// through simpleSession.
			packetHandler.createSession( simpleSession );

		}

		@Override
		public void sessionOpened( final IoSession session ) throws Exception
		{
			( ( SimpleSession ) simpleSession ).attachSession( session );
			packetHandler.openSession( simpleSession );
		}

		@Override
		public void sessionClosed( final IoSession session ) throws Exception
		{
			// Saved from the closing IoSession before the handler's closeSession runs.
			closeRecord = new com.zalrelix.comm.util.SessionSnapshot();
			closeRecord.save( session );
			( ( SimpleSession ) simpleSession ).attachSession( session );
			packetHandler.closeSession( simpleSession );
		}

		@Override
		public void sessionIdle( final IoSession session, final IdleStatus status ) throws Exception
		{
			// Report a timeout when an enabled direction stays idle
			if( status == IdleStatus.READER_IDLE && session.getTrafficMask().isReadable() )
			{
				// An exception thrown here is reported by MINA through exceptionCaught, and so
				// reaches caughtException. A direction switched off in the traffic mask never
				// times out.
				throw new SocketTimeoutException( "Read timeout" );
			}
			else if( status == IdleStatus.WRITER_IDLE && session.getTrafficMask().isWritable() )
			{
				throw new SocketTimeoutException( "Write timeout" );
			}
		}

		@Override
		public void exceptionCaught( final IoSession session, final Throwable cause ) throws Exception
		{
			packetHandler.caughtException( simpleSession, cause );
		}

		@Override
		public void messageReceived( final IoSession session, final Object message ) throws Exception
		{
			( ( SimpleSession ) simpleSession ).attachSession( session );
			packetHandler.receivePacket( simpleSession, ( IPacketIn ) message );
		}

		/**
		 * Used by ConnectListener to report connect failures, which arrive on the connect future
		 * and not as a MINA event.
		 */
		public void handleException( Throwable ex ) throws Exception
		{
			packetHandler.caughtException( simpleSession, ex );
		}
	}

	/**
	 * create a specialized non-blocking session to the address associated with the 'connection'. If 'connection' implements IPropertiesConnectionSecure then a secure session is created.
	 */
	private static ISessionSimple createSession( IoFilter filter, final SessionHandler sessionHandler, IPropertiesConnection connection )
	{
		if( null == connection )
			throw new NullPointerException( "Properties connection" );
		if( null == sessionHandler )
			throw new NullPointerException( "Connection Handler " );
		if( null == filter )
			throw new NullPointerException( "Connection Filter " );
		final ISessionSimple simpleSession;
		// The secure variant is chosen only by the runtime type of the properties.
		if( connection instanceof IPropertiesConnectionSecure )
			simpleSession = new SecureSession( filter, sessionHandler, connection );
		else
			simpleSession = new SimpleSession( filter, sessionHandler, connection );
		return simpleSession;
	}

	/**
	 * secure session that adds an SSLFilter to the front of its session's filter chain
	 */
	static class SecureSession extends SimpleSession implements ISessionSecure
	{
		/**
		 * A fixed name, so that close can find the filter again and remove it.
		 */
		private static final String sslFilterName = "SSLSessionImpl.SSLFilter";

		private SecureSession( IoFilter filter, SessionHandler sessionHandler, IPropertiesConnection connection )
		{
			super( filter, sessionHandler, connection );
		}

		private void addSslFilter() throws IOException
		{
			// Needs an attached IoSession; before connect, or after the session field is cleared,
			// this throws ClosedChannelException.
			final IoSession session = getSession();
			if( null == session )
				throw new ClosedChannelException();
			SSLFilter ssl = new SSLFilter( ( ( IPropertiesConnectionSecure ) connection ).getSslContext() );
			ssl.setUseClientMode( true );
			// addFirst puts SSL nearest the socket, so it encrypts after the codec filter has
			// encoded and decrypts before the codec filter decodes.
			session.getFilterChain().addFirst( sslFilterName, ssl );
		}

		public void startHandshake() throws IOException
		{
			addSslFilter();
		}

		@Override
		public void close()
		{
			// The SSL filter comes off the chain before the session closes.
			removeSslFilter();
			super.close();
		}

		private void removeSslFilter()
		{
			final IoSession session = getSession();
			if( null != session )
				if( session.getFilterChain() != null && session.getFilterChain().contains( sslFilterName ) )
					try
					{
						// An IllegalArgumentException from remove is ignored, so close still goes
						// ahead.
						session.getFilterChain().remove( sslFilterName );
					}
					catch( IllegalArgumentException iae )
					{
					}
		}

		@Override
		public void closeBlock()
		{
			removeSslFilter();
			super.closeBlock();
		}
	}

	/**
	 * non-secure ISessionSimple using the supplied codec filter
	 */
	static class SimpleSession implements ISessionSimple
	{
		public static final boolean enabled = true;
		private final IoFilter filter; // recognizerFilter for post establish connect attachment.
		/**
		 * When true, attachSession adds the codec filter to each IoSession it is given, because no
		 * caller waits on the connect future to add it.
		 */
		private boolean nonBlocking = false;

		IoSession getSession()
		{
			return session;
		}

		void attachSession( IoSession ss )
		{
			// attachSession runs on many handler events, so the contains check keeps the filter
			// from being added twice.
			if( nonBlocking && !ss.getFilterChain().contains( recognizerFilterName ) )
				ss.getFilterChain().addLast( recognizerFilterName, filter );
			session = ss;
		}

		/**
		 * The name under which the codec filter sits in each IoSession chain.
		 */
		private static final String recognizerFilterName = PacketDecoder.class.getName() + ".FilterRecognizerAtom";

		private SimpleSession( IoFilter filter, SessionHandler sessionHandler, IPropertiesConnection connection )
		{
			this.filter = filter;
			this.connection = connection;
			this.sessionHandler = sessionHandler;
			// Binds the handler to this session before any connect, so the handler already has it
			// when the first event arrives.
			this.sessionHandler.bindSession( this );
		}

		private static class ConnectListener implements IoFutureListener
		{
			private final SessionHandler sessionHandler;
			private final SimpleSession owner;
			private final IoFilter filter;

			public ConnectListener( SimpleSession owner, SessionHandler sessionHandler, IoFilter filter )
			{
				this.sessionHandler = sessionHandler;
				this.owner = owner;
				this.filter = filter;
			}

			public void operationComplete( final IoFuture future )
			{
				try
				{
					// getSession rethrows a failed connect as RuntimeIOException; its cause goes
					// to the handler's caughtException.
					final IoSession session = future.getSession();
					owner.attachSession( session );
				}
				catch( RuntimeIOException ioe )
				{
					try
					{
						sessionHandler.handleException( ioe.getCause() );
					}
					catch( Exception ignore )
					{
					}
				}
				catch( Throwable error )
				{
					try
					{
						sessionHandler.handleException( error );
					}
					catch( Exception e )
					{
					}
				}
			}
		}

		public void connectNonBlock() throws UnknownHostException
		{
			// Returns at once. When the connect completes, the listener attaches the IoSession and
			// adds the codec filter, or reports the failure to the handler.
			connectFuture = FactorySession.connect( sessionHandler, connection );
			nonBlocking = true;
			connectFuture.addListener( new ConnectListener( this, sessionHandler, filter ) );
		}

		public void connect() throws IOException
		{
			connectFuture = FactorySession.connect( sessionHandler, connection );
			nonBlocking = false;
			// Waits with no time limit for the connect to complete or fail.
			connectFuture.join();
			try
			{
				final IoSession ss = connectFuture.getSession();
				if( !ss.getFilterChain().contains( recognizerFilterName ) )
					ss.getFilterChain().addLast( recognizerFilterName, filter );
				session = ss;
				// Clears the field once the IoSession closes, so isConnected reports false and the
				// write methods throw ClosedChannelException.
				session.getCloseFuture().addListener( new IoFutureListener()
				{
					public void operationComplete( final IoFuture future )
					{
						session = null;
					}
				} );

				awaitConnected();
			}
			catch( RuntimeIOException ioe )
			{
				final Throwable cause = ioe.getCause();
				if( cause instanceof IOException )
					throw ( IOException ) cause;
			}
		}

		/**
		 * The attribute and traffic-mask methods all act on the current IoSession, so a session
		 * must be attached.
		 */
		public Object setAttribute( String key, Object value )
		{
			return session.setAttribute( key, value );
		}

		public Object removeAttribute( String key )
		{
			return session.removeAttribute( key );
		}

		public Object getAttribute( String key )
		{
			return session.getAttribute( key );
		}

		/**
		 * Example: 1500 ms gives (1500 + 999) / 1000 = 2 seconds, and 1 ms gives 1 second.
		 */
		public void setReadTimeOut( final int timeoutMillis )
		{
			// MINA counts idle time in whole seconds: rounded up, so a short timeout stays enabled
			session.setIdleTime( IdleStatus.READER_IDLE, ( timeoutMillis + 999 ) / 1000 );
		}

		public void setTrafficMask( TrafficMask trafficMask )
		{
			session.setTrafficMask( trafficMask );
		}

		public TrafficMask getTrafficMask()
		{
			return session.getTrafficMask();
		}

		/**
		 * Uses the same round-up as the read timeout: 2001 ms becomes 3 seconds.
		 */
		public void setWriteTimeOut( final int timeoutMillis )
		{
			session.setWriteTimeout( ( timeoutMillis + 999 ) / 1000 ); // in seconds, rounded up
		}

		// Rethrows the IOException of a failed connect attempt.
		private void awaitConnected() throws IOException
		{
			try
			{
				// Blocks until the connect future completes; if the failure's cause is an
				// IOException, it is rethrown to the caller.
				connectFuture.getSession();
			}
			catch( RuntimeIOException ioe )
			{
				final Throwable cause = ioe.getCause();
				if( cause instanceof IOException )
					throw ( IOException ) cause;
			}
		}

		public void write( final IPacketOut packet ) throws IOException
		{
			awaitConnected();
			// The write future is dropped, so the write completes asynchronously.
			doWrite( packet );
		}

		public void writeBlock( final IPacketOut packet ) throws IOException
		{
			awaitConnected();
			// Joining the write future waits until MINA has finished or failed the write.
			doWrite( packet ).join();
		}

		private WriteFuture doWrite( final IPacketOut packet ) throws ClosedChannelException
		{
			// A null session means no IoSession has been attached yet or it has been cleared after
			// closing.
			if( null == session )
				throw new ClosedChannelException();
			return session.write( packet );
		}

		public boolean writeBlock( final IPacketOut packet, final long millis ) throws IOException
		{
			awaitConnected();
			// Returns false if the write has not finished within millis.
			return doWrite( packet ).join( millis );
		}

		public boolean isConnected()
		{
			// A session that is closing counts as disconnected, so close and closeBlock skip it.
			return null != session && session.isConnected() && !session.isClosing();
		}

		public void close()
		{
			if( isConnected() )
				session.close();
		}

		public void closeBlock()
		{
			if( isConnected() )
			{
				CloseFuture future = session.close();
				// Joins only if the close has not already finished, then drops the IoSession
				// reference.
				if( !future.isClosed() )
				{
					future.join();
				}
				session = null;
			}
		}

		@Override
		public String toString()
		{
			return "Session {" + ", Properties Connection=" + connection + ", connected=" + isConnected() + '}';
		}

		//------------------------------------------------------------------
		// Instance Variables
		//------------------------------------------------------------------
		protected final IPropertiesConnection connection;
		private final SessionHandler sessionHandler;
		private IoSession session;
		private ConnectFuture connectFuture;
	}

	//------------------------------------------------------------------
	// PacketDecoder
	//------------------------------------------------------------------
	public static class PacketDecoder extends CumulativeProtocolDecoder
	{
		@Override
		protected boolean doDecode( final IoSession session, final ByteBuffer in, final ProtocolDecoderOutput out ) throws Exception
		{
			// Loops so that one call can emit several packets from a buffer holding more than one.
			while( in.hasRemaining() )
			{
				// The mark lets an incomplete or failing packet rewind to its first byte.
				in.mark();
				try
				{
					final IPacketIn packet = packetDecoder.receiveData( in );
					if( null != packet )
						out.write( packet );
					else
					{
						in.reset();
						// Returning false tells CumulativeProtocolDecoder to keep the remaining
						// bytes and call again when more data arrives.
						return false;
					}
				}
				catch( Exception e )
				{
					in.reset();
					// Rewinds before rethrowing, so the buffer position is back at the start of
					// the packet that failed.
					throw e;
				}

			}
			// Reached only once the buffer has no bytes left.
			return true;
		}

		private final IDecoderPacket packetDecoder;

		public PacketDecoder( final IDecoderPacket packetDecoder )
		{
			this.packetDecoder = packetDecoder;
		}
	}

	//------------------------------------------------------------------
	// IoEncoderDummy
	//------------------------------------------------------------------
	public static class IoEncoderDummy extends ProtocolEncoderAdapter
	{
		/**
		 * Byte arrays and raw packets are copied into a new buffer and flipped for reading. For
		 * example, 5 bytes leave the position at 5 after put, and flip sets limit 5 and position
		 * 0. A ByteBuffer is written as given, and any other type is rejected.
		 */
		public void encode( final IoSession session, final Object msg, final ProtocolEncoderOutput out ) throws Exception
		{
			final ByteBuffer buf;
			if( msg instanceof byte[] )
			{
				final byte[] outputBytes = ( byte[] ) msg;
				buf = ByteBuffer.allocate( outputBytes.length );
				buf.put( outputBytes );
				buf.flip();
			}
			else if( msg instanceof IPacketOutRaw )
			{
				final byte[] outputBytes = ( ( IPacketOutRaw ) msg ).getData();
				buf = ByteBuffer.allocate( outputBytes.length );
				buf.put( outputBytes );
				buf.flip();
			}
			else if( msg instanceof ByteBuffer )
			{
				buf = ( ByteBuffer ) msg;
			}
			else
			{
				throw new IllegalArgumentException( "outgoing messgae has invalid format " + msg );
			}
			out.write( buf );
		}
	}
}
