/*
 * Connector whose connections are served by a NioConnectorPool. The constructors build the pool
 * with either a new-thread executor or the executor passed in, and setSessionConfig hands a config
 * to that pool.
 */
package com.zalrelix.comm.socket.nio;

import org.apache.mina.common.support.BaseIoConnector;
import com.zalrelix.comm.socket.nio.connector.NioConnectorPool;
import org.apache.mina.util.NewThreadExecutor;

import java.util.concurrent.Executor;

/**
 * NIO based connector
*/
public class NioConnector  extends BaseIoConnector
{
	/**
	 * Construct connector with default executor
	 */
	public NioConnector ()
	{
		setPool(new NioConnectorPool(this, new NewThreadExecutor()));
	}

	/**
	 * Construct connector
	 * @param executor executor for pool threads
	 */
	public NioConnector ( Executor executor )
	{
		setPool(new NioConnectorPool(this, executor));
	}

	@Override
	public NioConnectorConfig getDefaultConfig()
	{
		// Relies on the inherited default config being a NioConnectorConfig; if it is not, the
		// cast throws ClassCastException.
		return (NioConnectorConfig) super.getDefaultConfig();
	}

	public void setSessionConfig ( NioConnectorConfig sessionConfig )
	{
		((NioConnectorPool)pool).setConfig ( sessionConfig );
	}
}
