/*
 * Maps file extensions to MIME type strings through one static Hashtable, built on first use from
 * a fixed table. Both public methods call ensureLoaded before touching the cache, so the table's
 * rows are present before any lookup or addition. addMimeType only adds new extensions and never
 * replaces an existing mapping. getMimeType looks up the lowercased text after the last dot of a
 * path and returns null for anything unknown.
 */
package qnext.client.http;

import java.util.Hashtable;

/**
 * This class is used to store and map file extensions
 * to MIME types.  This class can be used both in this
 * server and outside the server.
 */
public class MimeTypes
{
	/**
	 * Stays null until ensureLoaded fills it; entries added through addMimeType are kept for the
	 * life of the class and seen by every caller.
	 */
	private static Hashtable<String,String> mimeCache = null;
	
	
	/**
	 * Each row is {extension, MIME type}; when an extension appears in more than one row, the last
	 * row loaded wins.
	 */
	private static final String[][] MIME_TABLE =
	{
		{ "htm",      "text/html" },
		{ "html",     "text/html" },
		{ "txt",      "text/plain" },
		{ "c",        "text/plain" },
		{ "c++",      "text/plain" },
		{ "cpp",      "text/plain" },
		{ "pl",       "text/plain" },
		{ "cc",       "text/plain" },
		{ "h",        "text/plain" },
		{ "java",     "text/plain" },
		{ "css",      "text/css" },
		
		// IMAGE DATA TYPES	
		{ "gif",      "image/gif" },
		{ "jpg",      "image/jpeg" },
		{ "jpeg",     "image/jpeg" },
		{ "jpe",      "image/jpeg" },
		{ "png",      "image/png" },
		{ "ief",      "image/ief" },
		{ "tiff",     "image/tiff" },
		{ "tif",      "image/tiff" },
		{ "rgb",      "image/rgb" },
		{ "bmp",      "image/x-MS-bmp" },
		{ "ico",      "image/x-ico" },
		{ "wmf",      "image/x-wmf" },
		
		// AUDIO DATA TYPES
		{ "au",       "audio/basic" },
		{ "snd",      "audio/basic" },
		{ "midi",     "audio/midi" },
		{ "mid",      "audio/midi" },
		{ "mp3",      "audio/mpeg3" },
		{ "mp2",      "audio/mpeg2" },
		{ "mpa",      "audio/mpeg" },
		{ "abs",      "audio/mpeg" },
		{ "mpega",    "audio/mpeg" },
		{ "wav",      "audio/wav" },
		{ "aiff",     "audio/aiff" },
		{ "aif",      "audio/aiff" },
			
		// VIDEO DATA TYPES  
		{ "mpeg",     "video/mpeg" },
		{ "mpe",      "video/mpeg" },
		{ "mpg",      "video/mpeg" },
		{ "dl",       "video/dl" },
		{ "movie",    "video/sgi-movie" },
		{ "movi",     "video/sgi-movie" },
		{ "mv",       "video/sgi-movie" },
		{ "iff",      "video/anim" },
		{ "anim5",    "video/anim" },
		{ "anim3",    "video/anim" },
		{ "anim7",    "video/anim" },
		{ "avi",      "video/msvideo" },
		{ "vfw",      "video/msvideo" },
		{ "avx",      "video/msvideo" },
		{ "fli",      "video/fli" },
		{ "flc",      "video/fli" },
		{ "mov",      "video/quicktime" },
		{ "qt",       "video/quicktime" },
	
		// DOCUMENT FORMATTED TYPES
		{ "zip",      "application/zip" },
		{ "doc",      "application/msword" },
		{ "wp",       "application/wordperfect" },
		{ "rtf",      "application/rtf" },
		{ "xls",      "application/vnd.ms-excel" },
		{ "xlt",      "application/vnd.ms-excel" },
		{ "xlm",      "application/vnd.ms-excel" },
		{ "xld",      "application/vnd.ms-excel" },
		{ "xla",      "application/vnd.ms-excel" },
		{ "xlc",      "application/vnd.ms-excel" },
		{ "xlw",      "application/vnd.ms-excel" },
		{ "xll",      "application/vnd.ms-excel" },
		{ "ppt",      "application/vnd.ms-powerpoint" },
		{ "pps",      "application/vnd.ms-powerpoint" },
		{ "zip",      "application/zip" },
	
		// COMPRESSED FILE TYPES
		{ "tar",      "application/x-tar" },
		{ "tgz",      "application/x-gzip" },
		{ "gz",       "application/x-gzip" },

		
		// FLASH AND DIRECTOR FILE TYPES
		{ "swf",      "application/x-shockwave-flash" },
		{ "dcr",      "application/x-director" },
		{ "dir",      "application/x-director" },
		{ "dxr",      "application/x-director" },
 
		
		// REALMEDIA TYPES
		{ "rpm",      "application/x-pn-realaudio-plugin" },
		{ "rm",       "application/vnd.rn-realmedia" },
		{ "smi",      "application/smi" },
		{ "ra",       "application/vnd.rn-realaudio" },
		{ "ram",      "application/vnd.rn-realaudio" },
		{ "rv",        "application/vnd.rn-realvideo" },
	
		// MISCELLANEOUS FILE TYPES
		{ "js",       "application/x-javascript" },
		{ "wrl",      "model/vrml" },
		{ "vrml",     "model/vrml" }
	};



	
	/**
	 * The class lock makes the null check and the fill one step, so concurrent first callers build
	 * the cache only once, and no caller reads it half filled.
	 */
	private synchronized static void ensureLoaded()
	{
		if (mimeCache == null)
		{
			mimeCache = new Hashtable<String,String>();

			for (int i = 0 ; i < MIME_TABLE.length ; i++)
			{ mimeCache.put( MIME_TABLE[i][0], MIME_TABLE[i][1] ); }
		}
	}
	
	
	public static String addMimeType(String key, String value)
	throws Exception
	{
		// Hashtable rejects null keys and values, so they are refused here with a clearer message.
		if (key == null || value == null) 
		{ 
			throw(new Exception("Parameters must not be null"));
		}
		
		ensureLoaded();

		// Keys are stored as given, but getMimeType lowercases before lookup, so a key with
		// uppercase letters can never be matched there.
		String existing = mimeCache.get(key);
		
		// Returns whichever mapping is in effect: addMimeType("html","x") leaves and returns
		// "text/html", while a new key returns the value just stored.
		if (existing == null)
		{
			mimeCache.put(key,value);
			existing = value;
		}

		return existing;
	}
	

	/**
	 * Uses the extension of the file path to determine the
	 * MIME type for the object.
	 * 
	 * Currently only returns MIME type information from the
	 * cache
	 */
	public static String getMimeType(String filePath)
	{
		ensureLoaded();

		String extension = null;
		
		try {
			 // "dir/Photo.JPG" gives "jpg", so "image/jpeg"; "a.tar.gz" gives "gz". With no dot,
			 // lastIndexOf is -1, so the whole lowercased path becomes the key. A null path throws
			 // here and yields null.
			 extension = filePath.substring(filePath.lastIndexOf(".")+1).toLowerCase();
		} 
		catch (Exception e)
		{ return null; }

		return mimeCache.get(extension);
	}
	
	
}
