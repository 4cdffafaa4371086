/*
 * Writes a one-entry skin jar whose skin.xml declares a static template named Limited with a
 * maximum size. It loads the jar into a Skin with no application bridge and checks that the
 * template's attributes report that size. The skin text is written as UTF-8, matching its XML
 * declaration.
 */
package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Parses a skin jar written by the test. Needs a display (Xvfb), as Skin sets dynamic layout.
 */
public class SkinParserTest
{
	private static final String SKIN =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<skin><header><name>Plain</name><version>1.0</version><resource>plain</resource></header>"
		+ "<components><templates><static><name>Limited</name><component><attributes>"
		+ "<maximum><width>50</width><height>20</height></maximum>"
		+ "</attributes></component></static></templates></components></skin>";

	@Test
	public void componentMaximumSizeIsRead() throws Exception
	{
		File jar = File.createTempFile("maximum-skin", ".jar");
		jar.deleteOnExit();

		// The stream is closed before the Skin opens the file, so the jar is complete on disk.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("skin.xml"));
		out.write(SKIN.getBytes("UTF-8"));
		out.closeEntry();
		out.close();

		Skin.setLog(Logger.getLogger("skin"));
		// The bridge is null; for this parse-only check the constructor needs nothing from the
		// application side.
		Skin skin = new Skin(null, jar.getPath(), false, false);

		// Dimension equality compares width and height, so both 50 and 20 must come from the
		// maximum element.
		assertEquals(new Dimension(50, 20), skin.findTemplate("Limited").getAttributes().getMaximumSize());
	}
}
