/*
 * Holds server acceptor settings: the listen backlog, the reuse-address flag for the listening
 * socket, and a NIO session config. The constructor reads the platform's default reuse-address
 * value by opening and closing an unbound ServerSocket. The session config, separately, is set to
 * reuse addresses.
 */
package com.zalrelix.comm.socket.nio;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.BaseIoServiceConfig;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Configuration for ServerAcceptor
 * 
 */
public class ConfigServerAcceptor extends BaseIoServiceConfig
{
	private NioSessionConfig sessionConfig = new SessionConfig();

	/**
	 * Queue length for pending connections, given when the listening socket is bound. 50 is the
	 * same as the ServerSocket default.
	 */
	private int backlog = 50;

	private boolean reuseAddress;

	public ConfigServerAcceptor()
	{
		ServerSocket ss = null;

		try
		{
			ss = new ServerSocket();
			reuseAddress = ss.getReuseAddress();
		}
		catch (IOException e)
		{
			// If the probe socket cannot be opened, construction fails.
			throw new RuntimeIOException("Failed to get the default configuration.", e);
		}
		finally
		{
			if (ss != null)
			{
				try
				{
					ss.close();
				}
				catch (IOException e)
				{
					// A failure to close is only reported, since the default has already been
					// read.
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
			}
		}

		sessionConfig.setReuseAddress(true);
	}

	/**
	 * Session configuration for nio
	 * @return session config
	 */
	public NioSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getBacklog()
	{
		return backlog;
	}

	public void setBacklog(int backlog)
	{
		this.backlog = backlog;
	}
}
