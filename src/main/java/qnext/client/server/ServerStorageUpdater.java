package qnext.client.server;

import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.storage.Configuration;

public class ServerStorageUpdater extends Thread
{
	private int accountId;
	private int dataType;
	private int dataVersion;
	private Configuration data;
	private QnextServerCore clientContext;
	private ConfigSyncManager callback;
	private Configuration nextData;

	public ServerStorageUpdater(QnextServerCore clientContext, ConfigSyncManager callback, int accountId, int dataType, int dataVersion, Configuration data)
	{
		this.callback = callback;
		this.clientContext = clientContext;

		this.accountId = accountId;
		this.dataType = dataType;
		this.dataVersion = dataVersion;
		this.data = data;

		setName("Update server storage data worker thread");
	}

	/**
	 * Replaces any earlier queued data, so only the latest is kept.
	 */
	protected synchronized void queueData(Configuration data)
	{
		this.nextData = data;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				// Every send uses the same account, type and version. Queued data is sent in turn
				// until none is left.
				this.clientContext.serverLayer.setServerStorageData(this.accountId, this.dataType, this.dataVersion, this.data);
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
			// Reports the last data attempted, even if the send failed.
			this.callback.setCurrentConfiguration(this.data);
		}
	}
}
