/*
 * Keeps PeerDescription objects by key in two levels: an in-memory table of soft references and,
 * once one is set, a persistent CacheManager holding each description's package. get checks memory
 * first, then falls back to the persistent store and refills memory, while put and setImage write
 * to both levels. getHashValue reduces a description's package to a CRC32 checksum, and
 * updateWebAvatar writes the current account's avatar to a PNG file. setCacheManager, put and
 * setImage each run a permission check through the installed security manager first.
 */
package qnext.gui.contacts;

import com.zalrelix.cache.CacheManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.QnextPermission;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServerCore;

public final class PeerDescriptionLookup
{
	// static data
	public static final String AVATAR_FILE = "avatar.png";

	/**
	 * Soft references let the garbage collector drop entries under memory pressure; get then
	 * reloads them from the cache manager.
	 */
	private static Hashtable<String, SoftReference> cache = new Hashtable<String, SoftReference>();
	private static CacheManager cacheManager = null;

	private static ImageIcon defaultAvatar = Skin.findImage("Image.Friends.Contact.Avatar");
	private static ImageIcon defaultSmallAvatar = Skin.findImage("Image.Friends.Contact.Avatar.Small");
	private static ImageIcon defaultLargeAvatar = Skin.findImage("Image.Friends.Contact.Avatar.Large");

	// set the cache manager
	public static void setCacheManager(CacheManager cm)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("PeerDescription setCacheManager"));
		// The first manager set stays in place; later calls are ignored.
		if (cacheManager == null)
			cacheManager = cm;
	}

	private static String cacheKey(String key)
	{
		// The prefix keeps these entries separate from other assets in the same cache manager.
		return "PeerDescriptionV2: " + key;
	}

	public static long getHashValue(String key)
	{
		return getHashValue(get(key));
	}

	public static long getHashValue(PeerDescription pd)
	{
		// A missing description or a packaging failure returns 0, which callers cannot tell apart
		// from a real checksum of 0.
		if (pd == null)
			return 0;

		try
		{
			byte [] buffer = pd.getPackage();
			CRC32 crc = new CRC32();
			crc.update(buffer);
			return crc.getValue();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	// grant access to the cache
	public static void put(String key, PeerDescription pd)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("PeerDescription put"));
		// The memory entry is written first; a failure while storing the persistent copy is
		// printed and the memory entry stays.
		cache.put(key, new SoftReference(pd));
		if (cacheManager != null)
		{
			try
			{
				cacheManager.putAsset(cacheKey(key), pd.getPackage(), -1);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	public static PeerDescription get(String key)
	{
		SoftReference sr = cache.get(key);
		PeerDescription result = (sr == null ? null : (PeerDescription)sr.get());
		// A memory hit returns at once; without a cache manager a miss is simply null.
		if (result != null || cacheManager == null)
			return result;

		byte[] data = cacheManager.getAsset(cacheKey(key));
		if (data == null)
			return null;
		try
		{
			result = new PeerDescription(data, false);
			cache.put(key, new SoftReference(result));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// A stored package that fails to decode is removed, so later lookups do not retry it.
			cacheManager.removeAsset(cacheKey(key));
			result = null;
		}
		return result;
	}

	public static void updateWebAvatar(QnextServerCore server)
	{
		// grab the local image avatar
		PeerDescription pd = get(Integer.toString(server.getAccountManager().getCurrentId()));
		ImageIcon avatar = null;
		// Falls back to the skin's default avatar; if that is also missing, no file is written.
		if (pd == null || (avatar = pd.avatar) == null)
			avatar = Skin.findImage("Image.Friends.Contact.Avatar");
		if (avatar == null)
			return;

		// paint an image icon onto a BufferedImage
		BufferedImage image = new BufferedImage(avatar.getIconWidth(),
												avatar.getIconHeight(),
												BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = image.getGraphics();
		g.drawImage(avatar.getImage(), 0, 0, null);
		g.dispose();

		// write a PNG file into the user directory
		ImageTools.imageToFile(image, "image/png", null, 0.0f, new File(server.getUserDirectory() + AVATAR_FILE));
	}

	/**
	 * Replaces all four images and the hash on the existing description, or on a new one, while
	 * keeping name, email and phone, then stores the result through put.
	 */
	public static PeerDescription setImage(String key,
											ImageIcon small,
											ImageIcon avatar,
											ImageIcon large,
											GIFIcon animate,
											String hash)
	{
		System.getSecurityManager().checkPermission(new QnextPermission("PeerDescription setImage"));
		PeerDescription pd = get(key);
		if (pd == null)
			pd = new PeerDescription();
		pd.avatar_small = small;
		pd.avatar = avatar;
		pd.avatar_large = large;
		pd.avatar_animation = animate;

		// each time we set an image, consider it to not be ignored
		pd.ignoreAvatar = false;

		pd.hash = hash;

		put(key, pd);

		return pd;
	}

	public static ImageIcon getDefaultAvatar(int size)
	{
		switch (size)
		{
			case PeerDescription.AVATAR_SMALL:
				return defaultSmallAvatar;
			case PeerDescription.AVATAR_LARGE:
				return defaultLargeAvatar;
			default:
				return defaultAvatar;
		}
	}
}
