package com.zalrelix.skin;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.utility.DocumentTools;
import com.zalrelix.utility.DocumentWrapper;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class is responsible for parsing and
 * allocating a particular language description
 * into a table of strings.
 */
public class SkinLanguage
	extends SAXHandler
{
	/**
	 * Each constant is the position of its name in elementNames. The two must keep the same order.
	 */
	private static final int				SKIN				= 0;
	private static final int				STRING_TABLE		= 1;
	private static final int				STRING				= 2;
	private static final int				TAG					= 3;
	private static final int				VALUE				= 4;

	/*		Private Members		*/
	private Hashtable<String,String> strings = new Hashtable<String,String>();
	private String currentTag = null;
	private String currentValue = null;

	private String[] elementNames = new String[]{
		"skin",
		"stringtable",
		"string",
		"tag",
		"value"
	};

	/**
	 * Performs the loading of a skin's core language file
	 * and its preferred variations, described by the
	 * partial and full language tokens.
	 */
	public Hashtable<String,String> loadLanguage(String baseName,SkinParser bundle)
	{
		// Attempt to load the default language file
		// representing a language that has not been
		// localized.
		String[] variations = new String[]{
			"default",
			Skin.getPartialLanguageToken(),
			Skin.getFullLanguageToken()
		};
		// Files load from least to most specific, so regional strings override language strings,
		// which override the default. A missing or broken file is skipped without notice.
		for (int i = 0; i < variations.length; i++)
		{
			try
			{
				loadFile(baseName + "." + variations[i] + ".xml",bundle);
			}
			catch (Throwable ioe)
			{
				// Just try again with something else.
			}
		}

		// Return whatever strings were found into
		// the parsed language file.
		return strings;
	}

	/**
	 * Loads the language-level string elements defined
	 * in the specified XML language document into the
	 * internal table and returns that table.
	 */
	public Hashtable<String,String> loadLanguage(String language)
		throws Exception
	{
		// Load the strings into the internal table.
		loadFromString(language);

		// Return the loaded strings.
		return strings;
	}

	private void addString(String tag,String value)
	{
		// Every value has %app replaced with the application name before it is stored.
		value = Toolbox.replaceAll(
					value,
					"%app",
					Skin.getApplicationName()
				);
		strings.put(tag,value);
	}

	/**
	 * Loads the strings from the specified XML bytes.
	 * Returns false if the bytes could not be parsed.
	 */
	private boolean loadFromBytes(byte[] data) {
		// Any failure gives false. Strings added before the failure stay in the table.
		boolean success = true;
		try {
			ByteArrayInputStream source = new ByteArrayInputStream(data);
			DocumentWrapper document = new DocumentWrapper(source);
			parseDocument(document);
		}
		catch (Throwable t) {
			success = false;
		}
		return success;
	}

	private void parseDocument(DocumentWrapper document)
		throws IOException {
		DocumentTools documentTools = new DocumentTools(null);

		// Retrieve the table items.
		// At least one must exist.
		Node[] language = document.getNodes(
			document.getRoot(),
			"table"
		);
		// A document with no <table> fails here, and loadFile then falls back to the older element
		// format.
		if (language.length == 0)
			{ throw new IOException("No <table> entry found"); }

		// Process each consecutive table.
		for (int i = 0; i < language.length; i++)
		{
			// Retrieve all the string elements
			// for this language.
			Node[] languageStringNodes = document.getNodes(language[i],"string");
			for (int j = 0; j < languageStringNodes.length; j++)
			{
				String tag = documentTools.getValue(
					languageStringNodes[j].getAttributes(),
					"tag",
					null
				);
				String value = documentTools.getValue(
					languageStringNodes[j].getAttributes(),
					"value",
					null
				);
				// A missing attribute stops the rest of the document. Strings already added are
				// kept.
				if (tag == null || value == null)
					{ throw new IOException("Error found in language file (missing tag or value)"); }
				else
					{ addString(tag,value); }
			}
		}
	}

	/**
	 * Loads the strings from the specified
	 * XML document text.
	 */
	private void loadFromString(String document)
		throws Exception
	{
		// Retrieve the target document as bytes.
		byte[] raw = document.getBytes("utf-8");
		// The result is ignored, so a bad document simply adds fewer strings.
		loadFromBytes(raw);
	}

	/**
	 * Allocates the original string content
	 * stored in the specified file.
	 */
	private void loadFile(String file,SkinParser finder)
		throws SAXException
	{
		File resource;

		// Reference the language resource as a physical
		// file.
		resource = new File("language/" + file);

		// The table format is tried first. Only if that fails is an upgraded copy written and the
		// file parsed with SAX in the older format.
		try {
			// Retrieve the raw bytes from the file system.
			byte[] raw = FileTools.readFile(resource.getAbsolutePath());

			// If bytes were found, try the table format first.
			if (raw != null) {
				//  If the native load does succeed,
				// we retire without the SAX translation
				// process.
				if (loadFromBytes(raw)) {
					return;
				}

				// Write a translated copy in the table
				// format.
				SkinLanguageTranslate translator = new SkinLanguageTranslate();
				translator.translate(raw,"language/version.200/" + file);
			}

			// Parse the SAX document to update the language
			// table.
			Parser languageParser = new Parser(this,elementNames);
			languageParser.parse(resource);
		} catch (IOException e) {
			// If the file cannot be read, the bundle is tried. If there is no bundle or it has no
			// bytes, the error is rethrown as SAXException, which loadLanguage catches.
			if (finder != null) {
				try {
					byte[] raw = finder.loadInstanceBytes(file);
					if (raw != null) {
						// See comments under the previous secton.
						if (loadFromBytes(raw)) {
							return;
						}
						SkinLanguageTranslate translator = new SkinLanguageTranslate();
						translator.translate(raw,"language/version.200/" + file);
						Parser languageParser = new Parser(this,elementNames);
						languageParser.parse(raw);
						return;
					}
				} catch (IOException ioe) {}
			}
			throw new SAXException(e);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void startElement(int tag)
		throws SAXException
	{
		switch (tag)
		{
			case STRING				:								// Starting a string element.
				// Values are reset for each string, so a string never inherits fields from the one
				// before it.
				currentTag = null;									// -> Clear the tag field.
				currentValue = null;								// -> Clear the value field.
			break;
		}
	}

	@Override
	public void endElement(int tag)
		throws SAXException
	{
		switch (tag)
		{
			case STRING				:								// Ending a string element.
				// A tag is required. A missing value is stored as an empty string.
				if (currentTag != null)								// -> Error checking.
				{
					addString(
						currentTag,
						currentValue == null ? "" : currentValue
					);
				}
				else
					{ throw new SAXException("Invalid string declaration"); }
			break;
		}
	}

	/**
	 * Text replaces the field rather than adding to it.
	 */
	@Override
	public void characters(String value)
		throws SAXException
	{
		// Process the value.
		if (tokenPath(new int[]{STRING,TAG}))
			{ currentTag = value; }
		else if (tokenPath(new int[]{STRING,VALUE}))
			{ currentValue = value; }
	}
}
