/*
 * Runs, on a daemon thread, two parallel workers: one initialises the server and one sends the
 * first IP pulse. It then waits on its own monitor until both have set their flags, or until
 * cancel is called. After that it runs the EIM check, which is skipped when cancelled.
 */
package qnext.client;

import qnext.client.explorer.eim.EIMCheck;
import qnext.client.server.QnextServerCore;

public class StartupThread extends Thread
{
	private QnextServerCore	server										= null;

	private boolean			cancelled									= false;


	public StartupThread( QnextServerCore server )
	{
		setName("Corvala startup thread");
		// As a daemon it does not keep the JVM running by itself.
		setDaemon(true);
		this.server = server;
	}


	/**
	 * run holds this object's monitor, and wait() releases it so that cancel and
	 * signalWorkerFinished can enter and notify; the flags are rechecked after every wake.
	 */
	@Override
	public synchronized void run()
	{
		ServerInitWorker serverWorker = new ServerInitWorker();
		serverWorker.start();

		UserIpWorker ipWorker = new UserIpWorker();
		ipWorker.start();

		//	Wait until both workers have finished
		while (!cancelled && (!serverWorker.initialized || !ipWorker.initialized))
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		if (cancelled)
			return;

		EIMCheck eimCheck = new EIMCheck();

		eimCheck.initializeEIM(server);
	}


	/**
	 * Stops waiting for the workers; the EIM check is then skipped.
	 */
	public synchronized void cancel()
	{
		cancelled = true;
		notifyAll();
	}


	private synchronized void signalWorkerFinished()
	{
		notifyAll();
	}


	private class UserIpWorker extends Thread
	{
		private boolean		initialized = false;

		private UserIpWorker()
		{
			setName("Initialize user IP worker thread");
		}


		@Override
		public void run()
		{
			try
			{
				// A pulse result of 0 shuts the application down; exceptions are only printed.
				if (server.getPendingStore().sendPulse(false) == 0)
				{
					System.err.println("Critical error in primary IP chain initialization");
					server.qnextApp.shutdown(true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The flag is set even after a failure, so the waiting thread is never left blocked by
			// a worker that failed.
			initialized = true;

			signalWorkerFinished();
		}
	}


	private class ServerInitWorker extends Thread
	{
		private boolean		initialized		= false;

		private ServerInitWorker()
		{
			setName("Corvala initialize server worker thread");
		}


		@Override
		public void run()
		{
			try
			{
				server.qnextApp.setSplashMessage(Qnext.getString("splash.start.services"));

				// A false result from server initialisation shuts the application down; the flag
				// below is still set.
				if (server.initializeServer() == false)
				{
					server.qnextApp.shutdown(true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			initialized = true;

			signalWorkerFinished();
		}
	}
}
