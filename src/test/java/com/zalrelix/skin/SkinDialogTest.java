/*
 * Two checks of skin instances. The dialog test writes a skin jar from the minimal-skin.xml
 * resource plus a blank 8 by 8 PNG. On the event thread it builds a Skin over that jar, opens the
 * ALERT frame, looks up its label and button by name and class, and clicks the button to hide the
 * dialog. The password test builds an InstancePassword straight from a text-edit frame, with no
 * skin frame. Bridge is a do-nothing ApplicationBridge that only hands back the owner frame;
 * ShippedSkinTest's Bridge extends it.
 */
package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.junit.Test;

/**
 * Loads a skin jar built from the minimal skin.xml, opens its ALERT dialog and closes it through
 * the OK button's window:close action. Needs a display (Xvfb). Also checks that a password field
 * shows the text its frame component carries.
 */
public class SkinDialogTest
{
	@Test
	public void alertOpensAndClosesThroughItsButton() throws Throwable
	{
		final File jar = buildSkinJar();
		// Throwable rather than Exception, so assertion errors raised on the event thread are
		// carried back as well.
		final Throwable[] failure = new Throwable[1];

		// Skin and dialog are built, clicked and disposed on the event dispatch thread;
		// invokeAndWait blocks until that work ends.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					openAndClose(jar.getPath());
				}
				catch (Throwable e)
				{
					failure[0] = e;
				}
			}
		});

		// Rethrown on the test thread so JUnit reports the original failure rather than nothing.
		if (failure[0] != null)
			throw failure[0];
	}

	@Test
	public void passwordKeepsItsFrameText()
	{
		// Component orientation is set before any skin component is built, as in the other skin
		// tests.
		Skin.initComponentOrientation(Locale.ENGLISH);
		FrameTextEdit frame = new FrameTextEdit();
		frame.setText("secret");
		// Casting null to SkinFrame picks the constructor overload that takes a SkinFrame; the
		// expected password is the text given to the frame just above.
		InstancePassword password = new InstancePassword((SkinFrame) null, new ComponentTextEdit(), frame, new Insets(0, 0, 0, 0));
		// getPassword returns a char array, so it is turned into a String for the comparison.
		assertEquals("secret", new String(password.getPassword()));
	}

	private void openAndClose(String jarPath) throws Exception
	{
		Skin.setLog(Logger.getLogger("skin"));
		Skin.initComponentOrientation(Locale.ENGLISH);

		JFrame owner = new JFrame();
		Skin skin = new Skin(new Bridge(owner), jarPath, false, false);
		// The string table lookup shows that the skin.xml copied into the jar was parsed.
		assertEquals("Alert", skin.findStringTableEntry("alert.title"));

		SkinDialog dialog = new SkinDialog(skin, null, owner, "ALERT", false, null);
		SkinWindow pane = dialog.getSkinContentPane();

		InstanceLabel label = pane.findComponent("alert.body", InstanceLabel.class);
		InstanceButton button = pane.findComponent("ok", InstanceButton.class);
		assertNotNull(label);
		assertNotNull(button);
		assertEquals("Hello", label.getText());
		assertNull("a lookup with the wrong class finds nothing", pane.findComponent("ok", InstanceLabel.class));

		// The dialog is shown first, so the later assertion proves the click hid it rather than it
		// never having been visible.
		dialog.setVisible(true);
		assertTrue(dialog.isVisible());

		// doClick fires the action listeners synchronously on this thread, so the window:close
		// action has run before the next line checks visibility.
		button.doClick();
		assertFalse("window:close hides the dialog", dialog.isVisible());

		dialog.dispose();
		owner.dispose();
	}

	/**
	 * Writes the test's skin.xml as the root entry of a skin jar in a temporary folder, with a
	 * blank button image under the skin's resource folder.
	 */
	private File buildSkinJar() throws Exception
	{
		// A temporary file, removed when the JVM exits.
		File jar = File.createTempFile("minimal-skin", ".jar");
		jar.deleteOnExit();

		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The resource is looked up in this class's package folder; if it is missing, in is null.
		InputStream in = getClass().getResourceAsStream("minimal-skin.xml");
		try
		{
			out.putNextEntry(new JarEntry("skin.xml"));
			byte[] buffer = new byte[4096];
			// Copies the resource in chunks of up to 4096 bytes until read reports no more bytes.
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
			out.closeEntry();

			out.putNextEntry(new JarEntry("plain/button.png"));
			// ImageIO.write does not close the stream it is given, so the jar entry can still be
			// closed and the jar finished afterwards.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", out);
			out.closeEntry();
		}
		finally
		{
			// Both streams are closed even if a copy step throws; closing out writes the jar's
			// directory.
			in.close();
			out.close();
		}
		return jar;
	}

	/** The application side of the skin; this skin needs no registry entries or states. */
	static class Bridge implements ApplicationBridge
	{
		/**
		 * The owner frame returned by getApplicationFrame; every other method of this bridge does
		 * nothing or returns false or null.
		 */
		private final JFrame frame;

		Bridge(JFrame frame)
		{
			this.frame = frame;
		}

		public void initializeRegistry(SkinRegistry registry) { }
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
