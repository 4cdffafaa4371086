package com.zalrelix.skin;

import com.zalrelix.sax.SAXHandler;
import com.zalrelix.sax.Utility;
import com.zalrelix.utility.DocumentTools;
import com.zalrelix.utility.DocumentWrapper;
import com.zalrelix.utility.FileTools;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Node;

/**
 * Delivers a service used to retrieve the
 * properties of an original language file
 * and translate those property settings
 * into a more tolerable formet that can
 * be used to generate language changes.
 */
public class SkinLanguageTranslate
	extends SAXHandler
{
	/**
	 * Translates the specified byte array as
	 * an old-style Skin language file
     * into its new equivalent.
	 */
	public void translate(byte[] raw,String path) {
		// Force the content to a wrapper.
		StringBuffer wrapper = new StringBuffer();
		// The output uses the layout that SkinLanguage.parseDocument reads: a skin root, a table,
		// and string elements carrying tag and value attributes.
		wrapper.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
		wrapper.append("<skin>\n");
		wrapper.append("\t<table>\n");

		// Wrap the raw data in an XML reader and parse
		// file data.
		ByteArrayInputStream source = new ByteArrayInputStream(raw);
		// createFile comes last, so no file is written if the source fails to parse. Errors are
		// printed only.
		try {
			// Parse the document to generate the output
			// table.
			DocumentWrapper document = new DocumentWrapper(source);
			appendStrings(document,wrapper);

			// Close the wrapper.
			wrapper.append("\t</table>\n");
			wrapper.append("</skin>\n");
			FileTools.createFile(
				path,
				wrapper.toString().getBytes("utf-8")
			);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reads the older layout, where each string holds tag and value child elements instead of
	 * attributes.
	 */
	private void appendStrings(DocumentWrapper document,StringBuffer output) {
		DocumentTools documentTools = new DocumentTools(null);

		// Retrieve the string table items.
		Node[] language = document.getNodes(
			document.getRoot(),
			"stringtable"
		);

		// Process each consecutive table.
		for (int i = 0; i < language.length; i++)
		{
			// Retrieve all the string elements
			// for this language.
			Node[] languageStringNodes = document.getNodes(language[i],"string");
			for (int j = 0; j < languageStringNodes.length; j++)
			{
				String tag = documentTools.getValue(
					document.getChild(languageStringNodes[j],"tag"));
				String value = documentTools.getValue(
					document.getChild(languageStringNodes[j],"value"));
				String comment = "";
				// The value is XML-encoded before writing. The comment attribute is always empty.
				output.append(
					"\t\t<string\n" +
					"\t\t\t" + "tag=\"" + tag + "\"" + "\n" +
					"\t\t\t" + "value=\"" + Utility.xmlEncode(value) + "\"" + "\n" +
					"\t\t\t" + "comment=\"" + comment + "\"" + "\n" +
					"\t\t\t/>\n"
				);
			}
		}
	}
}
