/*
 * Holds a theme name, a background image path and a background mode, and moves them between this
 * object and the server. saveStatic pushes them into the server's active theme, loadStatic reads
 * them back, and writeXml writes them as a theme element. The string setters turn null into an
 * empty string.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.skin.BackgroundImageSettings;

import java.io.IOException;
import java.io.OutputStreamWriter;

import qnext.client.server.QnextServerCore;

public class ThemeSettings 
{
	private String name = "";
	private String backgroundImage = "";
	private int backgroundMode = 0;
	
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = (name == null) ? "" : name;
	}
	public String getBackgroundImage() 
	{
		return backgroundImage;
	}
	public void setBackgroundImage(String backgroundImage) 
	{
		this.backgroundImage = (backgroundImage == null) ? "" : backgroundImage;
	}
	public int getBackgroundMode() 
	{
		return backgroundMode;
	}
	public void setBackgroundMode(int backgroundMode)
	{
		this.backgroundMode = backgroundMode;
	}
	/**
	 * setTheme runs first with null settings, so the settings built next are stored in the static
	 * library of the theme it has just activated. If no theme is active afterwards, the settings
	 * are discarded.
	 */
	protected void saveStatic(QnextServerCore server)
	{
		server.setTheme(getName(), (BackgroundImageSettings)null);
		BackgroundImageSettings settings = new BackgroundImageSettings();
		settings.setBackgroundMode(getBackgroundMode());
		settings.setBackgroundImage(getBackgroundImage());
		if (server.getActiveTheme() != null)
			server.getActiveTheme().getStaticLibrary().put("theme.static", settings);
	}
	/**
	 * The name always comes from the server. With an active theme but no stored settings, the
	 * image is cleared to empty while the mode keeps its value; with no active theme, both stay
	 * unchanged.
	 */
	protected void loadStatic(QnextServerCore server)
	{
		setName(server.getThemeName());
		if (server.getActiveTheme() != null)
		{
			BackgroundImageSettings settings = server.getActiveTheme().getStaticLibrary().get("theme.static");
			if (settings != null)
			{
				setBackgroundMode(settings.getBackgroundMode());
				setBackgroundImage(settings.getBackgroundImageFile());
			}
			else
			{
				setBackgroundImage((String)null);
			}
		}
	}
	public void writeXml(QnextServerCore server, OutputStreamWriter os, int indentLevel) throws IOException 
	{		
		server.writeIndented(os, indentLevel++, "<theme>");
			// The name is written without encoding, unlike the background file below it.
			server.writeIndented(os, indentLevel, "<name>" + getName() + "</name>");
			// The static block nests one level inside the theme element and is closed by the
			// pre-decrement that follows.
			server.writeIndented(os, indentLevel++, "<static>");
				server.writeIndented(os, indentLevel, "<file>" + Utility.xmlEncode(getBackgroundImage()) + "</file>");
				server.writeIndented(os, indentLevel, "<mode>" + getBackgroundMode() + "</mode>");
			server.writeIndented(os, --indentLevel, "</static>");
		server.writeIndented(os, --indentLevel, "</theme>");		
	}
}
