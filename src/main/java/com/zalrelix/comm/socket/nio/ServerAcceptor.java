package com.zalrelix.comm.socket.nio;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.support.BaseIoAcceptor;
import org.apache.mina.util.NamePreservingRunnable;
import org.apache.mina.util.NewThreadExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accept the connection from a client and create nio session.
 * One selector processes all addresses.
 *
 */
public class ServerAcceptor extends BaseIoAcceptor
{
	/**
	 * Gives each acceptor a distinct id for its thread names.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger();

	/**Guards starting and stopping of the selector and the worker */
	private final Object lock = new Object();

	private final int id = instanceCounter.getAndIncrement();

	private final String threadName = "Comm-ServerAcceptor-" + id;

	/** Config */
	private ConfigServerAcceptor defaultConfig = new ConfigServerAcceptor();

	/**
	 * Written only by the worker thread and read by unbindAll on other threads, which is why a
	 * concurrent map is used.
	 */
	private final Map<SocketAddress, ServerSocketChannel> boundChannels = new ConcurrentHashMap<SocketAddress, ServerSocketChannel>();

	/**
	 * The list of pending binds. These binds are waiting for processing in the
	 * worker thread
	 */
	private final Queue<RegistrationRequest> registrationQueue = new ConcurrentLinkedQueue<RegistrationRequest>();

	/**
	 * Filled by unbind and drained by the worker; each request's latch blocks its caller until
	 * then.
	 */
	private final Queue<CancellationRequest> cancellationQueue = new ConcurrentLinkedQueue<CancellationRequest>();

	private final Executor executor;

	/**
	 * Processors for the accepted sessions, used in turn.
	 */
	private final SocketProcessor[] processors;
	
	private final int processorCount;

	/**
	 * Volatile because bind and unbind set it under lock while the worker reads it, and the worker
	 * clears it on shutdown.
	 */
	private volatile Selector selector;
	/**
	 * Non-null while a worker runs. It is read and written only under lock, and the worker clears
	 * it when it stops.
	 */
	private AcceptorWorker worker;

	/** Index of the next processor to use */
	private int nextProcessorIndex = 0;

	/**
	 * Create ServerAcceptor with one processor and a default executor.
	 */
	public ServerAcceptor()
	{
		this(1, new NewThreadExecutor());
	}

	/**
	 * Create ServerAcceptor.
	 * 
	 * @param nThreads			Number of processors.
	 * @param executor			Executor
	 */
	public ServerAcceptor(int nThreads, Executor executor)
	{
		// At least one processor is needed, because selectProcessor divides by processorCount.
		if (nThreads < 1) throw new IllegalArgumentException("Must have at least one processor");
		defaultConfig.getSessionConfig().setReuseAddress(true);
		this.executor = executor;
		processorCount = nThreads;
		processors = new SocketProcessor[nThreads];
		for (int i=0; i < nThreads; i++) 
		{
			// Names combine the acceptor id and index, e.g. Comm-ServerAcceptorProcessor-0.1.
			processors[i] = new SocketProcessor("Comm-ServerAcceptorProcessor-" + id + "." + i, executor);
		}
	}

	//---------------------------------------------------------------------------------------------------
	@Override
	public void bind(SocketAddress localAddress, final IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (handler == null) throw new NullPointerException("handler");

		// A null address is allowed; the bind then picks one, and the request records the address
		// actually bound.
		if (localAddress != null && !(localAddress instanceof InetSocketAddress)) 
		{
			throw new IllegalArgumentException("Unexpected address type: " + localAddress.getClass());
		}

		// Use default config if none is provided.
		if (config == null)	config = getDefaultConfig();
		RegistrationRequest request = new RegistrationRequest(localAddress, handler, config);

		// adds the Registration request to the queue for the Worker to
		// assign a
		// channel
		synchronized (lock)
		{
			// Starting, queueing and waking under one lock keep the worker from closing the
			// selector between these steps, because its shutdown check takes the same lock.
			startWorker();

			registrationQueue.add(request);

			// Now, we wait until this request is completed.
			selector.wakeup();
		}

		// Blocks until the worker has tried the bind; the worker releases the latch whether or
		// not it succeeded. An interrupt is kept for the caller once the wait is over.
		awaitUninterruptibly(request.latch);

		// A bind failure is raised on the calling thread, not the worker's.
		if (request.exception != null) throw request.exception;
	}

	/**
	 * Called by bind() and unbind(). Opens the selector and starts the
	 * acceptor worker if it is not running.
	 */
	private void startWorker() throws IOException
	{
		// we start the acceptor if necessary
		synchronized (lock)
		{
			// Java locks are reentrant, so bind and unbind call this while already holding lock.
			// Once the worker has exited and cleared worker, a new selector and worker start here.
			if (worker == null)
			{
				selector = Selector.open();
				worker = new AcceptorWorker();
				// The worker runs under threadName, e.g. Comm-ServerAcceptor-0.
				executor.execute( new NamePreservingRunnable(worker, threadName) );
			}
		}
	}

	/** Waits for the latch, keeping any interrupt for the caller once the wait is over. */
	private static void awaitUninterruptibly(CountDownLatch latch)
	{
		boolean interrupted = false;
		for (;;)
		{
			try
			{
				latch.await();
				break;
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	/**
	 * {@inheritDoc} Calling unbind() does not close the sessions that were connected to this server that port that is unbound.
	 */
	@Override
	public void unbind(SocketAddress localAddress)
	{
		if (localAddress == null) throw new NullPointerException("address");

		CancellationRequest request = new CancellationRequest(localAddress);

		synchronized (lock)
		{
			try
			{
				// The worker is started even for an unknown address so that the request gets
				// answered; without it the wait below would never end.
				startWorker();
			}
			catch (IOException e)
			{
				// Failure to open a selector is reported as an unbound address.
				throw new IllegalArgumentException("Address not bound: " + localAddress);
			}

			cancellationQueue.add(request);
			selector.wakeup();
		}

		awaitUninterruptibly(request.latch);

		// The exception was created on the worker thread; refilling the stack trace makes it show
		// this caller.
		if (request.exception != null) 
		{
			request.exception.fillInStackTrace();
			throw request.exception;
		}
	}

	/**
	 * {@inheritDoc} Calling unbindAll() does not close the sessions that were connected to this server.
	 */
	@Override
	public void unbindAll()
	{
		// Works on a snapshot, so addresses bound while this runs are not unbound.
		List<SocketAddress> addresses = new ArrayList<SocketAddress>(boundChannels.keySet());

		for (SocketAddress address : addresses) 
		{
			unbind(address);
		}
	}

	private SocketProcessor selectProcessor ()
	{
		// Round robin, called only from the worker thread. Before the counter overflows it wraps
		// to MAX_VALUE % count, which keeps the order: with 3 processors, 2147483647 maps to 1 and
		// becomes 1.
		if (nextProcessorIndex == Integer.MAX_VALUE)
			nextProcessorIndex = Integer.MAX_VALUE % processorCount;
		return processors[nextProcessorIndex++ % processorCount];
	}

	/**  IoConfig for this class*/
	public ConfigServerAcceptor getDefaultConfig()
	{
		return defaultConfig;
	}

	public void setDefaultConfig(ConfigServerAcceptor defaultConfig)
	{
		if (defaultConfig == null) throw new NullPointerException("defaultConfig");
		this.defaultConfig = defaultConfig;
	}

	/** Binds a channel for every pending registration request.
	 */
	private void processRegistrations()
	{
		if (registrationQueue.isEmpty()) return;

		Selector selector = this.selector;

		for (;;)
		{
			RegistrationRequest req = registrationQueue.poll();

			if (req == null) return;

			ServerSocketChannel channel = null;

			try
			{
				channel = ServerSocketChannel.open();
				// A channel must be non-blocking before it can be registered with a selector.
				channel.configureBlocking(false);

				final ConfigServerAcceptor config;

				// A config of another type falls back to the acceptor default for socket options,
				// but req.config still goes to listeners and sessions.
				if (req.config instanceof ConfigServerAcceptor)
				{
					config = (ConfigServerAcceptor) req.config;
				}
				else
				{
					config = getDefaultConfig();
				}

				channel.socket().setReuseAddress(config.isReuseAddress());
				// Options are set before bind, and the receive buffer size is inherited by
				// accepted sockets.
				channel.socket().setReceiveBufferSize(config.getSessionConfig().getReceiveBufferSize());

				// Bind the channel and pop the address into the request so its
				// visible in the future.
				channel.socket().bind(req.localAddress, config.getBacklog());
				// For a null address or port 0, the actually bound address replaces the request's,
				// so the map key and the listener events carry the real port.
				if (req.localAddress == null || req.localAddress.getPort() == 0)
				{
					req.localAddress = (InetSocketAddress) channel.socket().getLocalSocketAddress();
				}

				// The request is the key's attachment; accept and cancellation read the handler
				// and config back from it.
				channel.register(selector, SelectionKey.OP_ACCEPT, req);
				boundChannels.put(req.localAddress, channel);

				this.getListeners().fireServiceActivated (this, req.localAddress, req.handler, req.config);
			}
			catch (IOException e)
			{
				req.exception = e;
			}
			finally
			{
				// The latch is released on every path, so bind never waits forever, and it reads
				// req.exception after this.
				req.latch.countDown();

				// Close the channel if binding failed
				if (channel != null && req.exception != null) 
				{
					try 
					{
						channel.close();
					} 
					catch (IOException e) 
					{
						ExceptionMonitor.getInstance().exceptionCaught(e);
					}
				}
			}
		}
	}

	private void processCancellations()
	{
		if (cancellationQueue.isEmpty()) return;
		
		Selector selector = this.selector;

		for (;;)
		{
			CancellationRequest req = cancellationQueue.poll();

			if (req == null) return;

			// Removing first means an address cannot be cancelled twice; a second request gets the
			// not-bound error.
			ServerSocketChannel channel = boundChannels.remove(req.address);
			
			try
			{
				if (channel == null) 
				{
					req.exception = new IllegalArgumentException("Address not bound: " + req.address);
					// continue still runs the finally block, so the caller is released.
					continue;
				}

				SelectionKey key = channel.keyFor(selector);
				req.registration = (RegistrationRequest) key.attachment();
				key.cancel();
				selector.wakeup();	// Wake up the selector to remove the key from the selector
				channel.close();
			}
			catch (IOException e)
			{
				// Close errors are only reported; the caller gets no exception and the
				// deactivation event still fires.
				ExceptionMonitor.getInstance().exceptionCaught(e);
			}
			finally
			{
				req.latch.countDown();
				// Only successful cancellations notify listeners, using the handler and config
				// kept from the bind.
				if (req.exception == null)
					this.getListeners().fireServiceDeactivated(this, req.address, req.registration.handler, req.registration.config);
			}

		}
	}

	/**
	 * This class stores the data needed to add a listener as well as to receive
	 * notification that the add has completed.
	 */
	private static class RegistrationRequest
	{
		/**
		 * This is set to the port that the server end of the session got bound
		 * to.
		 */
		private InetSocketAddress localAddress;

		private final IoHandler handler;
		private final IoServiceConfig config;

		private final CountDownLatch latch = new CountDownLatch(1);

		private volatile IOException exception;

		private RegistrationRequest(SocketAddress localAddress, IoHandler handler, IoServiceConfig config)
		{
			this.localAddress = (InetSocketAddress) localAddress;
			this.handler = handler;
			this.config = config;
		}
	}

	/**
	 * This class stores the data needed to remove a listener as well as to receive
	 * notification that the remove operation has completed.  We will use this
	 * to find the RegistrationRequest as well.
	 */
	private static class CancellationRequest
	{
		private final SocketAddress address;

		private final CountDownLatch latch = new CountDownLatch(1);

		private RegistrationRequest registration;

		private volatile RuntimeException exception;

		private CancellationRequest(SocketAddress address)
		{
			this.address = address;
		}
	}

	/**
	 * This is the acceptor worker, which will loop indefinitely, accepting
	 * connections, until the acceptor is unbound
	 */
	private class AcceptorWorker implements Runnable
	{
		@SuppressWarnings("resource")
		@Override
		public void run()
		{
			// Read once; a later worker gets its own selector.
			Selector selector = ServerAcceptor.this.selector;

			for(;;)
			{
				try
				{
					// Blocks until a connection arrives or bind or unbind calls wakeup.
					int selected = selector.select();

					// Registrations run before key handling and cancellations after it, all on
					// this thread, so the selector is changed only here.
					processRegistrations();

					if (selected > 0) processSelectedKeys(selector.selectedKeys());

					processCancellations();

					// A quick check first; the full test is repeated under lock so that bind and
					// unbind cannot queue work this shutdown would miss.
					if (selector.keys().isEmpty())
					{
						synchronized (lock)
						{
							// check if the following are true , 
							// 1. No more open keys.
							// 2. Pending bind queue is empty.
							// 3. Pending cancellation queue is empty.

							if (selector.keys().isEmpty()
								   && registrationQueue.isEmpty()
								   && cancellationQueue.isEmpty())
							{
								// close and nullify this acceptor worker, else
								// return
								worker = null;
								// With worker cleared, the next bind or unbind opens a new
								// selector and worker; this one is closed and the loop ends.
								try
								{
									selector.close();
								}
								catch (IOException e)
								{
									ExceptionMonitor.getInstance().exceptionCaught(e);
								}
								finally
								{
									ServerAcceptor.this.selector = null;
								}
								break;
							}
						}
					}
				}
				catch (IOException e)
				{
					// Select failures are retried after a one-second pause, so a lasting error
					// does not spin the loop.
					ExceptionMonitor.getInstance().exceptionCaught(e);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e1)
					{
						ExceptionMonitor.getInstance().exceptionCaught(e1);
					}
				}
			}
		}

		private void processSelectedKeys(Set<SelectionKey> selectedKeys) throws IOException
		{
			for(Iterator<SelectionKey> i = selectedKeys.iterator(); i.hasNext();)
			{
				SelectionKey key = i.next();
				// Removed before handling, because the selector never clears its selected set
				// itself.
				i.remove();
				if (!key.isAcceptable()) continue;

				SocketChannel channel = ((ServerSocketChannel) key.channel()).accept();

				// accept on a non-blocking channel returns null when no connection is pending.
				if (channel == null) continue;
				boolean isSuccess = false;

				// Any failure while building the session, including runtime errors, is only
				// reported, and the accepted channel is closed.
				try
				{
					RegistrationRequest req = (RegistrationRequest) key.attachment();
					// Filter chain order: acceptor-wide filters first, then the binding's config
					// filters, then the thread model.
					SocketSession session = new SocketSession (ServerAcceptor.this, selectProcessor(), ServerAcceptor.this.getListeners(), req.config, channel, req.handler, req.localAddress);
					ServerAcceptor.this.getFilterChainBuilder().buildFilterChain(session.getFilterChain());
					req.config.getFilterChainBuilder().buildFilterChain(session.getFilterChain());
					req.config.getThreadModel().buildFilterChain(session.getFilterChain());
					// Handed to the processor only after the chain is complete.
					session.getProcessor().addSession(session);
					isSuccess = true;
				} catch (Throwable e) {
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
				finally
				{
					if (!isSuccess)
					{
						channel.close();
					}
				}
			}
		}
	}
}
