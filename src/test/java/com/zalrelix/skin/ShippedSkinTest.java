/*
 * Opens the full skin frame by frame. On the event thread it sets the skin log and orientation and
 * registers the layout jar with Parser. It then builds a Skin from the skin jar, with a Bridge
 * that loads the registry, and parses each message file into it. Finally, for every frame id in
 * turn, it constructs a SkinDialog, checks its content pane and disposes it. Relative paths
 * resolve against the working directory, so the test must run where those jars sit, and the first
 * frame that throws is reported by its id.
 */
package com.zalrelix.skin;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.zalrelix.sax.Parser;

/**
 * Opens every frame the program asks for from the shipped skin (skins/brockton.jar) and the
 * layout jar, in the install directory the tests run in. Needs a display (Xvfb).
 */
public class ShippedSkinTest
{
	/**
	 * Relative path, used for the include, for each message file and for the registry's
	 * externals.xml.
	 */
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
		// Runnable.run cannot throw checked exceptions, so openAll's exception is caught on the
		// event thread and rethrown here, keeping the frame id message as the test's failure.
		final Exception[] failure = new Exception[1];

		// Skin and dialogs are Swing objects, so all the work runs on the event dispatch thread;
		// invokeAndWait blocks until it ends.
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
		// These static settings are made before the Skin constructor below, which parses the skin
		// jar.
		Parser.addInclude(LAYOUTS, "inc");

		final JFrame owner = new JFrame();
		Skin skin = new Skin(new Bridge(owner), "skins/brockton.jar", false, false);

		// Each SkinParser is built only for its effect of loading that message file into the skin;
		// the object itself is dropped.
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
				// Wrapping with the id shows which of the many frames failed, with the original
				// exception kept as the cause.
				throw new Exception("Frame " + id + " does not open", e);
			}

			// The frame id is the assertion message, so a missing content pane names its frame.
			assertNotNull(id, dialog.getSkinContentPane());
			// Each dialog is disposed before the next is built, so the frames do not pile up as
			// open windows.
			dialog.dispose();
		}

		owner.dispose();
	}

	/** The application side of the skin, as ServerBridge sets up the registry. */
	private static class Bridge extends SkinDialogTest.Bridge
	{
		Bridge(JFrame frame)
		{
			super(frame);
		}

		/**
		 * Loads two language tables and the externals.xml frame from the layout jar. The
		 * overridden method declares no checked exception, so a load failure is rethrown
		 * unchecked.
		 */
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
	}
}
