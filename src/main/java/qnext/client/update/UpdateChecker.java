package qnext.client.update;

import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.Qnext;
import qnext.client.VersionListLoader;
import qnext.client.dialog.VersionCheckDialog;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.server.QnextServerCore;

public class UpdateChecker
{

	/**
	 * Returns the manifest whether or not it is available. When it is not, the splash is hidden
	 * for a confirmation dialog, shown again afterwards and the network manager reset, whatever
	 * the answer.
	 */
	private VersionListLoader fetchManifest(QnextServerCore session)
	{
		VersionListLoader manifest = session.getVersionList();

		if (!manifest.isAvailable())
		{
			session.launcher.hideSplash();

			VersionCheckDialog confirm = new VersionCheckDialog(session);
			confirm.display();
			// A declined dialog reports the check as failed, but this method still returns
			// normally.
			if (!confirm.isConfirmed())
				session.launcher.versionCheckComplete(false);
			session.launcher.showSplash();

			session.getNetworkManager().reset();
		}

		return manifest;
	}
	
	public void checkForUpdates(QnextServerCore session)
	{
		// The caller's thread is checked before any splash or dialog work.
		Skin.validateThread();

		session.launcher.setSplashMessage(Qnext.getString("splash.checking.for.updates"));

		/*
		 * Collect the list of objects to add to the dialog.
		 */
		ArrayList adds = new ArrayList();

		VersionListLoader manifest = fetchManifest(session);

		/*
		 * Configure UPnP.
		 */
		session.launcher.setSplashMessage(Qnext.getString("splash.configure.upnp"));
		session.getNetworkManager().configureUpnp(2);

		session.launcher.setSplashMessage(Qnext.getString("splash.updating.URL.links"));
		session.linkManager.refresh();

		VersionDialog dialog = new VersionDialog(session);

		/*
		 * Create the list of objects to add to the dialog, if any.
		 */
		dialog.setEntries(adds);
		VersionScanner remote = manifest.getVersions();
		VersionScanner local = session.localVersions;

		for (int i = 0; i < remote.size(); i++)
		{
			ComponentInfo remoteInfo = remote.get(i);
			ComponentInfo localInfo = local.findByName(remoteInfo.getName());
			// The update flag is computed first and only then overridden for jars missing locally.
			boolean update = remoteInfo.needsUpdate(localInfo);

			if (localInfo == null)
			{
				// A jar marked update-only that is absent locally is never added.
				if (remoteInfo.isUpdateOnly())
				{
					// Update-only jars are not installed when missing locally.
					
					update = false;
				}
			}
			
			StringBuffer output = new StringBuffer();

			output.append("Comparing jar: " + remoteInfo.getName());

			output.append("\n\tServer reports version: " + remoteInfo.getVersion().toString() + ":" + remoteInfo.getSize());
			output.append("\n\tServer reports update only: " + remoteInfo.isUpdateOnly());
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
				 session.launcher.preloadMain();
			
			session.launcher.hideSplash();
			dialog.startAutoCountdown();
		}
		else
			session.launcher.versionCheckComplete(true);
	}
}
