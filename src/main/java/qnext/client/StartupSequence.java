/*
 * Runs client startup in order: configuration with fallbacks, version list, network discovery,
 * post-install jar processing, skin, optional capture redetection, proxy and connection dialogs,
 * and finally test or language dialogs. initialize returns false when startup should not continue.
 * setUpPeerNodes prepares the current account's peer tree and then hands the remaining work to a
 * background StartupThread.
 */
package qnext.client;

import com.zalrelix.sax.Parser;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import qnext.client.connection.ConnectionAnalyzer;
import qnext.client.connection.ConnectionWizard;
import qnext.client.dialog.demo.JukeboxDialog;
import qnext.client.dialog.demo.VideoTestDialog;
import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.Account;
import qnext.client.user.Zone;

public class StartupSequence
{
	private static final String	POSTINST_FILE	= "postinst.txt";


	/**
	 * Tries in turn the main file, the main file regenerated with defaults when its version is
	 * outdated, and the backup; if all fail it writes defaults and still returns false.
	 */
	private boolean loadConfiguration( QnextServerCore server )
	{
		ConfigurationLoader configLoader = new ConfigurationLoader();

		File configFile = new File(QnextServerCore.getAppDataDirectory() + "config.xml");
		File backupFile = new File(QnextServerCore.getAppDataDirectory() + "config.xml.bak");

		// Defaults are written only when neither file exists, so the first load below has a file
		// to read.
		if (configFile.exists() || backupFile.exists())
		{
			//	Existing files are read below
		}
		else
		{
			//	Neither the main config nor the backup file exists, write out a config file.
			server.writeConfigFile();
		}

		// read configuration file
		if (configLoader.load(QnextServerCore.getAppDataDirectory() + "config.xml", server))
		{
			return true;
		}
		else if (configLoader.isVersionOutdated())
		{
			System.out.println("A version change was detected in the config.xml.\nA new config file will be generated");

			// overwrite the config file with default values
			server.writeConfigFile();

			configLoader = new ConfigurationLoader();

			// try again to read file
			if (configLoader.load(QnextServerCore.getAppDataDirectory() + "config.xml", server))
			{
				return true;
			}
		}

		// try to load backup configuration
		configLoader = new ConfigurationLoader();

		if (configLoader.load(QnextServerCore.getAppDataDirectory() + "config.xml.bak", server))
		{
			return true;
		}

		// Defaults are written even though false is returned, and initialize stops on that result.
		server.writeConfigFile();

		return false;
	}


	/**
	 * Replaces %QNEXT% in a post-install line with the install path and handles only paths ending
	 * in "jar". A jar that fails verifyJar is deleted; otherwise its non-META-INF files are
	 * unpacked into its Unpack-Directory, where "*" means the working directory and, for example,
	 * "skins" places them under "skins/".
	 */
	private void applyPostInstallLine( QnextServerCore server, String line )
	{
		String path = Toolbox.replaceAll(line, "%QNEXT%", server.getInstallPath());

		if (!path.endsWith("jar"))
			return;

		try
		{
			server.qnextApp.verifyJar(path);
		}
		catch (Exception e)
		{
			File f = new File(path);

			try
			{
				f.delete();
			}
			catch (Exception e2)
			{
			}

			return;
		}

		JarFile jarFile = null;

		try
		{
			jarFile = new JarFile(path, false);

			Manifest man = jarFile.getManifest();

			if (man != null)
			{
				Attributes attr = man.getMainAttributes();

				if (attr != null)
				{
					String unpackDirectory = attr.getValue("Unpack-Directory");

					if (unpackDirectory != null)
					{
						if (unpackDirectory.equals("*"))
						{
							unpackDirectory = "";
						}
						else
						{
							unpackDirectory += "/";
						}

						File unpackBase = new File(unpackDirectory);

						// new File("") has the working directory as its canonical path, so an
						// unpack directory that resolves outside it skips the whole jar.
						if (!isWithin(new File(""), unpackBase))
							return;

						for (Enumeration e = jarFile.entries(); e.hasMoreElements();)
						{
							String fileName = e.nextElement().toString();

							if (fileName.toUpperCase().startsWith("META-INF"))
								continue;

							if (fileName.endsWith("/") || fileName.endsWith("\\"))
								continue;

							// Each entry is checked again after joining, so a name that resolves
							// outside the unpack directory is skipped while the rest are still
							// extracted.
							if (!isWithin(unpackBase, new File(unpackDirectory + fileName)))
								continue;

							byte[] contents = FileTools.extractFile(jarFile, fileName);

							if (contents == null)
								continue;

							FileTools.createFile(unpackDirectory + fileName, contents);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (jarFile != null)
			{
				try
				{
					jarFile.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}


	/**
	 * Canonical paths resolve ".." and links before comparing; a separator is added to the base so
	 * that, for example, base "/a/b" does not accept "/a/bc".
	 */
	private static boolean isWithin( File base, File target ) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();

		if (targetPath.equals(basePath))
			return true;

		if (!basePath.endsWith(File.separator))
			basePath += File.separator;

		return targetPath.startsWith(basePath);
	}


	/**
	 * Applies each line of postinst.txt, then deletes the file whether or not reading succeeded,
	 * so its lines are applied at most once; a missing file is caught and ignored.
	 */
	private void runPostInstall( QnextServerCore server )
	{
		try
		{
			BufferedReader br;

			File postInstFile = new File(server.getInstallPath() + POSTINST_FILE);

			br = new BufferedReader(new FileReader(postInstFile));

			while (true)
			{
				String line = br.readLine();

				if (line == null)
					break;

				applyPostInstallLine(server, line);
			}

			br.close();
		}
		catch (Exception e)
		{
		}

		try
		{
			File f = new File(server.getInstallPath() + POSTINST_FILE);
			f.delete();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Loads the configured skin jar and, on failure, falls back to "brockton" and stores that
	 * name, unless that was already the skin; returns false only when no skin loaded, and
	 * otherwise selects the "deep space" subskin.
	 */
	private boolean loadSkin( QnextServerCore server )
	{
		server.qnextApp.setSplashMessage(Qnext.getString("splash.reading.global.skin"));

		Parser.addInclude(server.getLayoutJarPath(), "inc");

		try
		{
			server.skin = new Skin(server.serverBridge, server.getInstallPath() + "skins/" + server.getSkinName() + ".jar", false, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			//	Fall back to the default skin
			if (server.getSkinName().equalsIgnoreCase("brockton") == false)
			{
				try
				{
					server.qnextApp.setSplashMessage(Qnext.getString("splash.reading.default.ski"));

					server.skin = new Skin(server.serverBridge, server.getInstallPath() + "skins/" + "brockton" + ".jar", false, false);

					server.setSkinName("brockton");
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		server.skin.loadSubskin("deep space");

		return true;
	}


	/**
	 * Returns false whenever it showed a dialog and true only when none applied; a non-empty
	 * language token comes first, then the video_test and jukebox_test properties.
	 */
	private boolean showStartupDialogs( QnextServerCore server )
	{
		if ((server.getLanguageToken() != null) && (server.getLanguageToken().length() > 0))
		{
			try
			{
				server.qnextApp.hideSplash();

				SkinDialog d = new SkinDialog(server.skin, null, server.getFrame(), server.getLanguageToken(), true, null);

				d.setVisible(true);

				d.dispose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}

		if (AppProperties.getProperty("video_test", "false").equals("true"))
		{
			server.qnextApp.hideSplash();

			VideoTestDialog vd = new VideoTestDialog(server);

			vd.show();

			return false;
		}

		if (AppProperties.getProperty("jukebox_test", "false").equals("true"))
		{
			server.qnextApp.hideSplash();

			JukeboxDialog jd = new JukeboxDialog(server);

			jd.show();

			return false;
		}

		return true;
	}


	public boolean initialize( QnextServerCore server )
	{
		Skin.validateThread();

		if (!loadConfiguration(server))
		{
			System.err.println("Initialize configuration failed");
			return false;
		}

		server.getVersionListLoader().load();

		// The redetect marker is deleted before detection starts, so detection runs only once per
		// marker, and only after a skin has loaded.
		File redetectFile = new File(server.getInstallPath() + "redetect");

		server.getNetworkPolicy().startDiscovery();

		runPostInstall(server);

		if (!loadSkin(server))
		{
			System.err.println("Skin loading failed");
			return false;
		}

		if (redetectFile.exists())
		{
			redetectFile.delete();
			new SplashProgress().waitForCapture(server);
		}

		// With a configured proxy that is not required, the analyzer runs first and a restart is
		// requested unless it was cancelled; the wizard is then shown, and a restart is requested
		// if it finished.
		if (ProxySettings.getInstance().isConfigured())
		{
			server.qnextApp.hideSplash();

			if (!ProxySettings.getInstance().isProxyRequired())
			{
				ConnectionAnalyzer ca = new ConnectionAnalyzer(server, server.getFrame());

				ca.showAndAnalyze();

				if (!ca.isCancelled())
					server.serverBridge.applicationRestart();
			}

			ConnectionWizard cw = new ConnectionWizard(server, server.getFrame());
			cw.show();

			if (cw.isFinished())
				server.serverBridge.applicationRestart();
		}

		return showStartupDialogs(server);
	}


	/**
	 * Ensures a General group under the known-peers node and a node for the account under that
	 * group, marks both undeletable, shares every account zone with the account's node, sets the
	 * HTTP uid parameter and starts StartupThread; it always returns true.
	 */
	public boolean setUpPeerNodes( QnextServerCore server )
	{
		Account account = server.getAccountManager().getCurrentEntry();

		// find or create the "General" group
		PeerNode friendsNode = account.getPeers().findNodeByUid(PeerConstants.UID_PEER_KNOWN);
		PeerNode generalGroup = friendsNode.findGroup("General");

		if (generalGroup == null)
		{
			generalGroup = new PeerNode(account.getPeers(), "General", PeerConstants.UID_PEER_GROUP, 38);
			account.getPeers().addChild(friendsNode, generalGroup);
		}

		generalGroup.setAttributes(generalGroup.getAttributes() | PeerNode.BLOCKDELETE);

		// node of the account itself
		PeerNodeClient self = (PeerNodeClient)account.getPeers().findNodeByUid(account.getUid());

		// An account node found under the protocols node is removed, then looked up again; if no
		// other node has that uid, a new one is created under General.
		if ((self != null) && (self.getParent() == account.getPeers().getProtocolsNode()))
		{
			account.getPeers().removeChild(account.getPeers().getProtocolsNode(), self);
			self = (PeerNodeClient)account.getPeers().findNodeByUid(account.getUid());
		}

		if (self == null)
		{
			self = new PeerNodeClient(account.getPeers(), account.getName(), account.getUid(), 22);
			account.getPeers().addChild(generalGroup, self);
		}

		self.setAttributes(self.getAttributes() | PeerNode.BLOCKDELETE);

		// register the account's zones with its node
		Zone[] zones = account.getZones().getZones();

		for (int index = 0; index < zones.length; index++)
		{
			self.zones.shareZone(zones[index].getUid(), false);
		}

		server.getJavaHttpWrapper().setParams("?uid=" + server.getAccountManager().getCurrentId());

		// The thread runs in the background, so this method returns before server initialisation
		// finishes.
		new StartupThread(server).start();

		return true;
	}
}
