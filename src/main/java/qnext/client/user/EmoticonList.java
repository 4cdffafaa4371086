/*
 * Tracks emoticon file names without duplicates, and registers or unregisters them with the core's
 * emoticon manager using paths under the install directory's resources/emoticons folder. The first
 * call to addAllResources or writeEmoticons seeds the list with emoticon.jar, unless
 * markInitialized ran before. writeEmoticons writes the list as an XML element of file entries.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import qnext.client.server.QnextServerCore;

public final class EmoticonList
{
	private ArrayList <String> files = new ArrayList <String> ();
	/**
	 * Once this is set, by markInitialized or ensureLoaded, the default file is never added
	 * automatically.
	 */
	private boolean initialized = false;
	
	public void markInitialized ()
	{
		initialized = true;
	}
	
	synchronized public void addEmoticon (String FileName)
	{
		if (!files.contains(FileName))
			files.add(FileName);
	}
	
	/**
	 * Registers the file only if it is already in the list; unknown names are ignored.
	 */
	synchronized public void addResource (QnextServerCore Core, String FileName)
	{
		if (files.contains(FileName))
			Core.getEmoticonManager().add(Core.getInstallPath() + "resources/emoticons/" + FileName);
	}
	
	synchronized public void removeResource (QnextServerCore Core, String FileName)
	{
		if (files.contains(FileName))
		{
			files.remove(FileName);
			Core.getEmoticonManager().remove(Core.getInstallPath() + "resources/emoticons/" + FileName);
		}
	}

	/**
	 * Not synchronized itself; both of its callers hold the object's lock.
	 */
	private void ensureLoaded ()
	{
		if (!initialized)
		{
			initialized = true;
			addEmoticon("emoticon.jar");
		}
	}
	
	protected synchronized void addAllResources (QnextServerCore Core)
	{
		ensureLoaded();
		for (int index = 0; index < files.size(); index++)
			addResource(Core, files.get(index));
	}
	
	synchronized public void writeEmoticons (QnextServerCore Core, OutputStreamWriter Writer, int Level)
		throws IOException
	{
		ensureLoaded();
		
		Core.writeIndented(Writer, Level++, "<emoticons>");
		for (int index = 0; index < files.size(); index++)
		{
			String fileName = files.get(index);
			Core.writeIndented(Writer, Level, "<file>" + Utility.xmlEncode(fileName) + "</file>");
		}
		Core.writeIndented(Writer, --Level, "</emoticons>");
	}
}
