package com.zalrelix.skin;

/**
 * This class is a single font mapping entry
 */
public class FontMapperEntry
{
	/**
	 * Country, language and OS default to "*", which matches any value. Otherwise they are
	 * compared case-insensitively.
	 */
	private String country = "*";			// selected locales
	private String language = "*";
	private String os = "*";
	private String fontTo = null;			// mapped font
	private String fontFrom = null;			// font name from skin
	
	/**
	 * Public getter/setters
	 */
	
	public String getCountry()
	{
		return this.country;
	}
	
	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getLanguage()
	{
		return this.language;
	}
	
	public void setLanguage(String language)
	{
		this.language = language;
	}
	
	public String getOS()
	{
		return this.os;
	}
	
	public void setOS(String os)
	{
		this.os = os;
	}

	public String getFontTo()
	{
		return this.fontTo;
	}
	
	public void setFontTo(String font)
	{
		this.fontTo = font;
	}

	public String getFontFrom()
	{
		return this.fontFrom;
	}
	
	/**
	 * This must be set before the entry is added, since font lookups call equalsIgnoreCase on this
	 * value.
	 */
	public void setFontFrom(String font)
	{
		this.fontFrom = font;
	}
}
