package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class maps font names to locale specific selections
 */
public class FontMapper
{
	private ArrayList<FontMapperEntry> entries = new ArrayList<FontMapperEntry>();
	/**
	 * The single instance is built when the class loads. The entry list has no locking.
	 */
	private static FontMapper instance = new FontMapper();

	/**
	 * Constructor
 	 */
	private FontMapper()
	{
	}
	
	/**
	 * Return the singleton instance
	 * @return FontMapper
	 */
	public static FontMapper getInstance()
	{
		return instance;
	}

	/**
	 * Add a font mapping entry
	 * @param entry FontMapperEntry
	 */
	public void addFontMapping(FontMapperEntry entry)
	{
		this.entries.add(entry);
	}

	/**
	 * Remove a font mapping entry
	 * @param entry FontMapperEntry
	 */
	public void removeFontMapping(FontMapperEntry entry)
	{
		this.entries.remove(entry);
	}

	/**
	 * Return whether the given pattern matches the given value either by the
	 * "*" wildcard or by a case insensitive comparison
	 * @param value String
	 * @param pattern String
	 * @return boolean true if matches
	 */
	private boolean matches(String value, String pattern)
	{
		// Only an exact "*" acts as a wildcard. Partial patterns such as "en*" are compared
		// literally.
		if(pattern.equals("*"))
			return true;
			
		return value.equalsIgnoreCase(pattern);
	}
	
	/**
	 * Locate a font map entry that matches the current locale
	 * @param fontName String
	 * @return FontMapperEntry
	 */
	private FontMapperEntry findEntry(String fontName)
	{
		// The first matching entry in insertion order wins, so specific entries must be added
		// before wildcard ones for the same font.
		for(int index = 0; index < this.entries.size(); ++index)
		{
			// An entry whose fontFrom is null throws here, because equalsIgnoreCase is called on
			// it.
			FontMapperEntry entry = this.entries.get(index);
			
			// match some important items
			if(!entry.getFontFrom().equalsIgnoreCase(fontName))
				continue;

			// The default locale is read on every lookup, so a locale change applies to fonts
			// created afterwards.
			String country = Locale.getDefault().getCountry();
			String language = Locale.getDefault().getLanguage();
			String os = Toolbox.getOSString();

			if(matches(country, entry.getCountry()) && matches(language, entry.getLanguage()) && matches(os, entry.getOS()))
				return entry;
		}
		
		return null;	
	}
	
	/**
	 * Translate a font name from skin to localized font name
	 * @param fontName String
	 * @return String 
	 */
	private String mapFontName(String fontName)
	{
		FontMapperEntry entry = findEntry(fontName);
		// When no entry matches, the skin's font name is used unchanged.
		if(entry == null)
			return fontName;

		return entry.getFontTo();
	}
		
	/**
	 * Create a font resolving the localized font name
	 * @param name String
	 * @param style int Font.PLAIN, etc.
	 * @param size int font size
	 * @return Font
	 */
	public Font createFont(String name, int style, int size)
	{
		return new Font(mapFontName(name), style, size);
	}
}
