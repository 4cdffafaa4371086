/*
 * Finds out, in its own thread, whether a proxy is needed by asking the server to connect back to
 * a local port. run starts a ProxyPortListener with a time-based ID and calls proxyRequired on the
 * server layer with the port and that ID. It then stops the listener and reads a Boolean from the
 * reply. Callers block in awaitResult until markFinished, which run always reaches through its
 * finally block.
 */
package qnext.client.portmapping;

import com.zalrelix.utility.Toolbox;

import java.util.logging.Level;

import qnext.client.Qnext;
import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;
import qnext.protocol.ErrorCodes;

public class ProxyRequirementTester extends Thread
{
	private QnextServerCore server;
	/**
	 * Starts true, so an exception or a reply other than OPERATION_COMPLETED leaves a proxy
	 * required.
	 */
	private boolean required = true;
	private boolean finished = false;
	private boolean showProgress;
	private int port;
	
	
	/* Initialization *********************************************************/
	
	public ProxyRequirementTester(QnextServerCore server, int port, boolean showProgress)
	{
		setName("Proxy test worker thread: "+port+", "+showProgress); //$NON-NLS-1$ //$NON-NLS-2$
		
		this.server = server;
		this.showProgress = showProgress;
		this.port = port;
	}

	
	/* Startup ****************************************************************/
	
	public boolean awaitResult()
	{
		// wait until test complete
		while (!finished) 
		{
			synchronized (this)
			{
				// wait(100) returns on notifyAll from markFinished or after 100 ms, and the loop
				// then checks finished again.
				try { wait(100); }
				catch (InterruptedException e) { }
			}
		}
		return required;
	}
	
	private synchronized void markFinished()
	{
		server.qnextApp.setSplashConnect(Qnext.getString("splash.connect.complete")); //$NON-NLS-1$
		finished = true;
		notifyAll();
	}
	
	@Override
	public void run()
	{
		// Without the progress display, the port given to the constructor is replaced by the
		// network policy's TCP port once the ports have been selected.
		if (!showProgress)
		{
			// switch port mode and fetch the port to test
			server.getNetworkPolicy().awaitState(UpnpManager.STATE_PORTS_SELECTED);
			port = server.getNetworkPolicy().getTcpPort();
			String msg = Qnext.getString("splash.connect.testing"); //$NON-NLS-1$
			msg = Toolbox.replaceAll(msg, "%1", Integer.toString(port)); //$NON-NLS-1$
			server.qnextApp.setSplashConnect(msg);
			DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Testing proxy requirement via server on port: " + port); //$NON-NLS-1$
		}
		
		// The cast keeps the low 32 bits of the clock, so the ID can be negative; the listener
		// compares the same decimal text, sign included.
		int expectedId = (int)System.currentTimeMillis();
		
		try
		{
			ProxyPortListener listener = new ProxyPortListener(server, port, expectedId);
			// start blocks until the socket is bound, so the server's connection cannot arrive
			// before the listener is ready.
			listener.start();
			
			// make request to server to check that port is open
			ServerResponse response = server.serverLayer.proxyRequired(port, Integer.toString(expectedId));
			listener.shutdown();

			// interpret server response
			int errorCode = response.getErrorCode();
			if (errorCode == ErrorCodes.OPERATION_COMPLETED)
			{
				required = ((Boolean)response.getServerData()).booleanValue();
			}
			
			// when port 443 was tested, test port 80 too
			if (!showProgress && !required && port == 443)
			{
				DebugLoggers.getLogger(LogCategory.PROXY).log(Level.INFO, "Testing proxy requirement via server on port: " + 80); //$NON-NLS-1$
				String msg = Qnext.getString("splash.connect.testing"); //$NON-NLS-1$
				msg = Toolbox.replaceAll(msg, "%1", Integer.toString(80)); //$NON-NLS-1$
				server.qnextApp.setSplashConnect(msg);

				// repeat the test on port 80
				listener = new ProxyPortListener(server, 80, expectedId);
				listener.start();
				response = server.serverLayer.proxyRequired(80, Integer.toString(expectedId));
				listener.shutdown();

				// on success, assign
				if (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
				{
					required = ((Boolean)response.getServerData()).booleanValue();
				}
				else required = true;
			}
		}
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
		finally
		{
			markFinished();
		}
	}
}
