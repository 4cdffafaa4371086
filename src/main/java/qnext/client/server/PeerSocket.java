/*
 * Wraps a Socket and keeps a copy of the buffer sizes, timeout and traffic class, so each getter
 * can return the last known value once the socket is gone or a call on it throws. A setter updates
 * the copy only when the socket accepts the value. The buffer-size setters also tell the
 * registered listeners.
 */
package qnext.client.server;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class PeerSocket
{
	private Socket socket;
	private ArrayList<SocketBufferListener> listeners = new ArrayList();

	/**
	 * Cached values are -1 until read or set; the getters report a cached value that is 0 or less
	 * as -1.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;
	private int soTimeout = -1;

	/**
	 * The fields are still -1 while the getters run here, so a getter that fails leaves its field
	 * at -1.
	 */
	public PeerSocket(Socket socket)
	{
		this.socket = socket;

		this.receiveBufferSize = getReceiveBufferSize();
		this.sendBufferSize = getSendBufferSize();
		this.trafficClass = getTrafficClass();
		this.soTimeout = getSoTimeout();
	}

	public synchronized void addListener(SocketBufferListener listener)
	{
		// Adding the same listener twice has no effect.
		if (!(this.listeners.contains(listener))) this.listeners.add(listener);
	}

	public synchronized void removeListener(SocketBufferListener listener)
	{
		if (this.listeners.contains(listener)) this.listeners.remove(listener);
	}

	public synchronized int getSendBufferSize()
	{
		if (this.socket != null)
		{
			try
			{
				return this.socket.getSendBufferSize();
			}
			catch (Exception e)
			{
			}
		}

		// Reached when there is no socket or the socket call throws.
		return this.sendBufferSize > 0 ? this.sendBufferSize : -1;
	}

	public synchronized boolean setSendBufferSize(int size)
	{
		if (this.socket != null)
		{
			try
			{
				// Listeners are told, and the cache is updated, only if the socket accepts the
				// size; they receive the requested value, not one read back from the socket.
				this.socket.setSendBufferSize(size);

				for (int i = 0; i < this.listeners.size(); i++)
					this.listeners.get(i).sendBufferSizeChanged(size);

				this.sendBufferSize = size;
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}

	public synchronized int getReceiveBufferSize()
	{
		if (this.socket != null)
		{
			try
			{
				return this.socket.getReceiveBufferSize();
			}
			catch (Exception e)
			{
			}
		}

		return this.receiveBufferSize > 0 ? this.receiveBufferSize : -1;
	}

	public synchronized boolean setReceiveBufferSize(int size)
	{
		if (this.socket != null)
		{
			try
			{
				this.socket.setReceiveBufferSize(size);

				for (int i = 0; i < this.listeners.size(); i++)
					this.listeners.get(i).receiveBufferSizeChanged(size);

				this.receiveBufferSize = size;
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}

	public synchronized int getSoTimeout()
	{
		try
		{
			// There is no null check here. With no socket, the resulting exception is caught and
			// the cached value is returned.
			return this.socket.getSoTimeout();
		}
		catch (Exception e)
		{
		}

		return this.soTimeout > 0 ? this.soTimeout : -1;
	}

	public synchronized void setSoTimeout(int timeout)
	{
		try
		{
			// The cache keeps its old value if this call throws.
			this.socket.setSoTimeout(timeout);
			this.soTimeout = timeout;
		}
		catch (Exception e)
		{
		}
	}

	public synchronized void setTrafficClass(int trafficClass)
	{
		try
		{
			this.socket.setTrafficClass(trafficClass);
			this.trafficClass = trafficClass;
		}
		catch (Exception e)
		{
		}
	}

	public synchronized int getTrafficClass()
	{
		try
		{
			return this.socket.getTrafficClass();
		}
		catch (Exception e)
		{
		}

		return this.trafficClass > 0 ? this.trafficClass : -1;
	}

	public synchronized Socket getSocket()
	{
		return this.socket;
	}

	protected synchronized void clearSocket()
	{
		this.socket = null;
	}

	/**
	 * Closes the socket but keeps the reference, so hasSocket stays true afterwards.
	 */
	public synchronized void closeSocket()
	{
		if ((hasSocket()) && 
				(!(this.socket.isClosed())))
			try
		{
				this.socket.close();
		}
		catch (IOException e) {
		}
	}

	public synchronized boolean hasSocket()
	{
		return this.socket != null;
	}

	public synchronized int getPort()
	{
		return this.socket == null ? 0 : this.socket.getPort();
	}

	/**
	 * Waits, up to the given number of milliseconds, until the bytes already received on the socket
	 * have been read, so the connection can be handed on without losing data in between.
	 */
	public void waitForIdle(int timeout) throws IOException, InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;

		Socket s;
		// The socket is fetched again on each pass, so clearing it ends the wait. The loop polls
		// every 50 ms; with a timeout of 200 it sleeps about four times at most.
		while ((s = getSocket()) != null && s.getInputStream().available() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	public synchronized String getHostAddress()
	{
		return this.socket == null ? "0.0.0.0" : this.socket.getInetAddress().getHostAddress();
	}
}
