/*
 * Listens on one port in its own thread and answers each connection with true or false, depending
 * on whether the text it sends equals expectedId, and stops after the first match. start returns
 * only once the socket is bound and the loop is running. shutdown wakes the loop with a local
 * connection and waits until run has closed the socket. listening is also set when run fails, so
 * neither method waits forever on a failed bind.
 */
package qnext.client.portmapping;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import qnext.client.server.QnextServerCore;

public class ProxyPortListener extends Thread
{
	public int port;
	
	private volatile ServerSocket serverSocket = null;
	
	private int expectedId;
	private QnextServerCore server;
	private volatile boolean stopRequested = false;
	private volatile boolean listening = false;
	
	
	/* Initialization *********************************************************/
	
	public ProxyPortListener(QnextServerCore server, int port, int expectedId)
	{
		setName("Proxy test port listener: " + port);
		this.server = server;
		this.port = port;
		this.expectedId = expectedId;
	}
	
	
	/* Inbound Management *****************************************************/
	
	public void shutdown()
	{
		if (isAlive())
		{
			while (!listening)
			{
				try { Thread.currentThread().sleep(50); } 
				catch (InterruptedException ignore) { };		
			}
			
			try
			{
				if (serverSocket != null)
				{
					// A connection that closes without sending reads -1, which leaves match true
					// and so ends run; the 200 ms accept timeout also lets the loop see
					// stopRequested.
					stopRequested = true;
					Socket temp = new Socket("127.0.0.1", port); //$NON-NLS-1$
					temp.close();
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			
			while (serverSocket != null)
			{
				try { Thread.currentThread().sleep(50); } 
				catch (InterruptedException ignore) { };
			}
		}
	}
	
	@Override
	public void start()
	{
		super.start();
		while (!listening)
		{
			try { Thread.currentThread().sleep(30); }
			catch (InterruptedException ignore) { }
		}
	}
	
	@Override
	public void run()
	{
		try 
		{
			try 
			{
				// Ports up to 1024 are bound with raised privileges, which are restored in finally
				// even when binding fails.
				if (port <= 1024) server.nativeLink.increasePrivs();
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.setSoTimeout(200);
				serverSocket.bind(new InetSocketAddress(port));
			}
			finally
			{
				if (port <= 1024) server.nativeLink.restorePrivs();
			}
			
			while (!stopRequested)
			{
				boolean match = true;
				listening = true;
				Socket client;
				try { client = serverSocket.accept(); }
				catch (SocketTimeoutException e) { continue; }
				
				try
				{
				// A client that stays silent for 5 seconds causes a SocketTimeoutException, which
				// ends the listener through the outer catch.
				client.setSoTimeout(5000);
				InputStream input = client.getInputStream();
				byte[] bytes = new byte[1024];
				
				int read = input.read(bytes);
				String received = null;
				// Example: with expectedId 12345, the text 12345 followed by a newline is trimmed,
				// matches, gets true back and ends run.
				if (read > 0) received = new String(bytes, 0, read, "utf-8").trim(); //$NON-NLS-1$
				
				if (received != null)
				{
					match = received.equals(Integer.toString(expectedId));
					String response = Boolean.toString(match) + "\n"; //$NON-NLS-1$
					client.getOutputStream().write(response.getBytes("utf-8")); //$NON-NLS-1$
					client.getOutputStream().flush();
				}						

				}
				finally { client.close(); }
				// A mismatched ID gets false and the loop keeps accepting.
				if (match) return;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{
			listening = true;
			if (serverSocket != null)
			{
				try { serverSocket.close(); }
				catch (Throwable ignore) { ignore.printStackTrace(); }
				serverSocket = null;
			}
		}
	}
}
