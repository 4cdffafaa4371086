/*
 * Sends account configuration data to the server on a background thread, using the account,
 * session and private IDs fixed at construction. queueData replaces any data still waiting, so
 * only the latest queued configuration is sent next. When run ends, normally or because a send
 * threw, the last data it took up is passed to the ConfigSyncManager callback.
 */
package qnext.client.server;

import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.storage.Configuration;

public class ServerStorageUpdater extends Thread
{
	private int accountId;
	private int sessionId;
	private int privateId;
	private Configuration data;
	private QnextServerCore clientContext;
	private ConfigSyncManager callback;
	private Configuration nextData;

	public ServerStorageUpdater(QnextServerCore clientContext, ConfigSyncManager callback, int accountId, int sessionId, int privateId, Configuration data)
	{
		this.callback = callback;
		this.clientContext = clientContext;

		this.accountId = accountId;
		this.sessionId = sessionId;
		this.privateId = privateId;
		this.data = data;

		setName("Update server storage data worker thread");
	}

	protected synchronized void queueData(Configuration data)
	{
		// A later call replaces an earlier one that has not been picked up yet.
		this.nextData = data;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				// Every send uses the same account, session and private IDs. Queued data is sent in turn
				// until none is left.
				this.clientContext.serverLayer.setServerStorageData(this.accountId, this.sessionId, this.privateId, this.data);
				DebugLoggers.getLogger(LogCategory.GENERAL).log(Level.INFO, "Account server storage data stored to server");

				synchronized (this)
				{
					if (this.nextData == null) break;

					this.data = this.nextData;
					this.nextData = null;
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			// Runs even when a send throws, so the callback can receive data that was not stored.
			this.callback.setCurrentConfiguration(this.data);
		}
	}
}
