/*
 * Builds a jar whose root holds main.xml, which includes part.xml by bare name. It checks that the
 * parser finds the include beside the document inside the jar and reports the included element.
 * Tokens are indexes into the name array given to Parser, so root is 0 and item is 1.
 */
package com.zalrelix.sax;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void includeBesideDocumentAtJarRootIsParsed() throws Exception
	{
		File jar = folder.newFile("layout.jar");
		// The jar is closed by try-with-resources before parsing, which writes its central
		// directory; an unclosed jar file would not open as a zip.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("main.xml"));
			out.write("<root><include>part.xml</include></root>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new JarEntry("part.xml"));
			out.write("<item/>".getBytes(StandardCharsets.UTF_8));
		}
		final boolean[] itemSeen = {false};
		Parser parser = new Parser(new SAXHandler()
		{
			public void startElement(int token)
			{
				// Token 1 is "item", which appears only in part.xml, so seeing it proves the
				// include was read.
				if (token == 1)
					itemSeen[0] = true;
			}
		}, new String[] {"root", "item"});

		parser.parse(jar.getPath(), "main.xml");

		assertTrue(itemSeen[0]);
	}
}
