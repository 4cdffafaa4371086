package com.zalrelix.skin;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.junit.Test;

import com.zalrelix.sax.Parser;

/**
 * Opens every frame the program asks for from the shipped skin (skins/brockton.jar) and the
 * layout jar, in the install directory the tests run in. Needs a display (Xvfb).
 */
public class ShippedSkinTest
{
	private static final String LAYOUTS = "resources/layouts/layout_core.jar";

	/** Frame ids of skin-data/windows.txt; PEER_PROPERTIES is PeerPropertiesDialog's id. */
	private static final String[] FRAMES = {
		"MAIN", "ACCOUNT_LOGON", "WIZARD", "CREATE_ACCOUNT_1", "CREATE_ACCOUNT_2", "CREATE_ACCOUNT_3",
		"CREATE_ACCOUNT_4", "CONNECTION_WIZARD_INFO", "CONNECTION_WIZARD_1", "CONNECTION_WIZARD_2",
		"CONNECTION_WIZARD_3", "CONNECTION_WIZARD_4", "CONNECTION_WIZARD_5", "CONNECTION_WIZARD_6",
		"CONNECTION_WIZARD_7", "ALERT", "AUTOMATIC", "EMPTY", "Default.Title", "NO_CONNECT", "WAIT_LOGON",
		"SETTINGS", "ACCOUNT_STATE", "CLOSE_APP", "FEEDBACK", "ADD_QNEXT_PEER", "RESTART", "VIDEO.TEST",
		"JUKEBOX.PLAYER", "JUKEBOX.SERVICE", "EMAIL_CONTACTS", "SHUTDOWN", "EMAIL_NEW", "PRIVACY",
		"OPEN_URL", "VERSION", "ZONE_SEARCH", "ADD_ACCOUNT", "SEARCH", "LOGOPTIONS", "REMOVE_ACCOUNT",
		"EMAIL_ACCOUNT", "ZONE_PROPERTIES", "PEER_PROPERTIES", "GAMEOFFER", "GAMEHOST", "HELPDESK.OFFER",
		"HELPDESK.WARNING", "HELPDESK.HOST", "ABOUT", "COLORPICKER", "CPANEL", "CONTACT.PROPERTIES",
		"EIMPANE", "ZONES", "ZONEPROP_ADVANCED", "PN_INSTANT_MESSAGING", "PN_INSTANT_MESSAGING.PROPERTIES",
		"PROTOCOL_ACCT", "PROTOCOL_CONNECT", "PROTOCOL_ADD", "PROTOCOL_ADMIN", "PROTOCOL_AUTHORIZATION",
		"PROTOCOL_AUTH_VIEW" };

	/** The message files MessageNode loads from the layout jar. */
	private static final String[] MESSAGE_FILES = {
		"main.xml", "options.xml", "protocolacct.xml", "protocolconnect.xml", "protocoladd.xml",
		"protocoladmin.xml", "protocolauth.xml", "protocolauthview.xml", "menu.xml" };

	@Test
	public void everyFrameOpens() throws Exception
	{
		final Exception[] failure = new Exception[1];

		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					openAll();
				}
				catch (Exception e)
				{
					failure[0] = e;
				}
			}
		});

		if (failure[0] != null)
			throw failure[0];
	}

	private void openAll() throws Exception
	{
		Skin.setLog(Logger.getLogger("skin"));
		Skin.initComponentOrientation(Locale.ENGLISH);
		Parser.addInclude(LAYOUTS, "inc");

		final JFrame owner = new JFrame();
		Skin skin = new Skin(new Bridge(owner), "skins/brockton.jar", false, false);

		for (String file : MESSAGE_FILES)
			new SkinParser(skin, LAYOUTS, "message/" + file, "message", false, true, false);

		for (String id : FRAMES)
		{
			SkinDialog dialog;

			try
			{
				dialog = new SkinDialog(skin, null, owner, id, false, null);
			}
			catch (Exception e)
			{
				throw new Exception("Frame " + id + " does not open", e);
			}

			assertNotNull(id, dialog.getSkinContentPane());
			dialog.dispose();
		}

		owner.dispose();
	}

	/** The application side of the skin, as ServerBridge sets up the registry. */
	private static class Bridge implements ApplicationBridge
	{
		private final JFrame frame;

		Bridge(JFrame frame)
		{
			this.frame = frame;
		}

		public void initializeRegistry(SkinRegistry registry)
		{
			registry.loadLanguage("qnext");
			registry.loadLanguage("size");

			try
			{
				registry.load(new SkinRegisteredFrame("", false, null, new File(LAYOUTS).getPath(), "externals.xml", "", true));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public boolean evaluateState(SkinFrame frame, String state) { return false; }
		public void synchronizeState(SkinFrame frame, ArrayList codeRecords) { }
		public JFrame getApplicationFrame() { return frame; }
		public Double evaluateExpressionToken(String token, JComponent javaComponent, Border border) { return null; }
		public SkinControlPaneBridge getControlPaneBridge(String name) { return null; }
		public void registerWindow(Component javaWindow, SkinWindow window) { }
		public void unregisterWindow(Component javaWindow, SkinWindow window) { }
		public void setWindowRegion(SkinWindow window, int[][] rects) { }
		public boolean getMaximizeRect(Rectangle rect) { return false; }
		public String browseForFolder(int mode, JFrame parent, String title, String startDir) { return null; }
		public String[] getOpenFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx, boolean createFile, boolean extendedBrowsing) { return null; }
		public String getSaveFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx) { return null; }
		public void applicationClose() { }
		public void applicationRestart() { }
		public void applicationBrowser(String[] args, int nargs) { }
		public void applicationResource(String[] args, int nargs) { }
	}
}
