package qnext.client.update;

import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.Qnext;
import qnext.client.VersionListLoader;
import qnext.client.dialog.ConnectionWaitDialog;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;

public class UpdateChecker
{

	/**
	 * Returns the manifest, or null if the user declines to wait for it. When it is not available, the splash is hidden
	 * for a confirmation dialog, shown again afterwards and the network manager reset, whatever
	 * the answer.
	 */
	private VersionListLoader fetchManifest(QnextServerCore session)
	{
		VersionListLoader manifest = session.getVersionListLoader();

		if (!manifest.isLoaded())
		{
			session.qnextApp.hideSplash();

			ConnectionWaitDialog confirm = new ConnectionWaitDialog(session);
			confirm.showBlocking();
			// A declined dialog reports the check as failed, and this method then returns
			// null.
			if (!confirm.isConnected())
				session.qnextApp.versionCheckComplete(false);
			session.qnextApp.showSplash();

			session.getNetworkPolicy().startDiscovery();

			if (!confirm.isConnected())
				return null;
		}

		return manifest;
	}
	
	public void checkForUpdates(QnextServerCore session)
	{
		// The caller's thread is checked before any splash or dialog work.
		Skin.validateThread();

		session.qnextApp.setSplashMessage(Qnext.getString("splash.checking.for.updates"));

		/*
		 * Collect the list of objects to add to the dialog.
		 */
		ArrayList adds = new ArrayList();

		VersionListLoader manifest = fetchManifest(session);
		if (manifest == null)
			return;

		/*
		 * Configure UPnP.
		 */
		session.qnextApp.setSplashMessage(Qnext.getString("splash.configure.upnp"));
		session.getNetworkPolicy().completeStage(2);

		session.qnextApp.setSplashMessage(Qnext.getString("splash.updating.URL.links"));
		session.serverUrlSettings.fetchUrlList();

		VersionDialog dialog = new VersionDialog(session);

		/*
		 * Create the list of objects to add to the dialog, if any.
		 */
		dialog.setVersionEvents(adds);
		VersionScanner remote = manifest.getVersionCollection();
		VersionScanner local = session.versionScanner;

		for (int i = 0; i < remote.size(); i++)
		{
			ComponentInfo remoteInfo = remote.get(i);
			ComponentInfo localInfo = local.findByName(remoteInfo.getName());
			// The update flag is computed first and only then overridden for jars missing locally.
			boolean update = remoteInfo.isPreferredOver(localInfo);

			if (localInfo == null)
			{
				// A jar marked update-only that is absent locally is never added.
				if (remoteInfo.isMandatory())
				{
					// Update-only jars are not installed when missing locally.
					
					update = false;
				}
			}
			
			StringBuffer output = new StringBuffer();

			output.append("Comparing jar: " + remoteInfo.getName());

			output.append("\n\tServer reports version: " + remoteInfo.getVersion().toString() + ":" + remoteInfo.getSize());
			output.append("\n\tServer reports update only: " + remoteInfo.isMandatory());
			if (localInfo == null)
			{
				output.append("\n\t\"Local reports: Jar not found");
			}
			else
			{
				output.append("\n\tLocal reports version: " + localInfo.getVersion().toString() + ":" + localInfo.getSize());
			}
			output.append("\n\tVersion control reports: Update required = " + update);

			DebugLoggers.getLogger(LogCategory.VERSION).log(Level.INFO, output.toString());

			if (update)
				adds.add(new UpdateEntry(dialog, remoteInfo));
		}

		// Only when nothing needs updating is the check reported complete here. Otherwise the
		// splash is hidden and the dialog's countdown started.
		if (adds.size() > 0)
		{
			dialog.prioritizeEntries();

			// Preloading happens only when the dialog reports a self update.
			if (dialog.isSelfUpdate())
				 session.qnextApp.preloadMain();
			
			session.qnextApp.hideSplash();
			dialog.startAutoCountdown();
		}
		else
			session.qnextApp.versionCheckComplete(true);
	}
}
