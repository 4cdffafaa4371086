/*
 * Deletes a fixed list of files and directory trees, resolved against the working directory, and
 * ignores every failure.
 */
package qnext.client;

import java.io.File;

public final class LegacyFileCleaner
{
	private String[]	LEGACY_PATHS =
		{
			"lib/jbisv.jar",
			"lib/jb",
			"services/native.jar",
			"services/tagboard.jar",
			"services/irc.jar",
			"java1.5.0b2",
			"jre1.5.0_01",
			"jre1.5.0_05",
			"jre1.5.0_06",
			"jre1.5.0_11",
			"webrenderer",
			"emoticon.jar",
			"jmf_win32.jar",
			"jmf_linux.jar",
			"jmf_mac.jar",
			"detect.bat",
			"skins/oil.jar",
			"skins/resources/sound.jar",
			"skins/resources/standard.jar"
		};


	private void deleteRecursively( String path )
	{
		try
		{
			File f = new File(path);

			if (f.exists())
			{
				// Children are deleted before their directory because File.delete cannot remove a
				// non-empty directory; a null listing throws, and that exception is swallowed.
				if (f.isDirectory())
				{
					String[] listing = f.list();
					for (int index = 0; index < listing.length; index++)
					{
						deleteRecursively(path + "/" + listing[index]);
					}
				}

				f.delete();
			}
		}
		catch (Exception e)
		{
		}
	}


	protected void deleteLegacyFiles()
	{
		for (int index = 0; index < LEGACY_PATHS.length; index++)
		{
			deleteRecursively(LEGACY_PATHS[index]);
		}
	}
}
