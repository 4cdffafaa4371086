/*
 * Holds a contact's avatar images, name, email, phone, hash and ignore flag, and converts them to
 * and from a single serialized package. getPackage fills a nine-slot array of byte arrays,
 * serialized by Toolbox: slots 0 to 3 hold images, 4 to 6 hold UTF-8 strings, 7 holds the flag
 * byte and 8 holds the hash. The byte array constructor reads that same layout back, so slot order
 * must match in both.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.Toolbox;

import javax.swing.ImageIcon;

public class PeerDescription
{

	// member data
	public static final int AVATAR_SMALL = 0;
	public static final int AVATAR_MEDIUM = 1;
	public static final int AVATAR_LARGE = 2;
	public static final int AVATAR_ANIMATED = 3;

	public ImageIcon avatar_small = null;
	public ImageIcon avatar = null;
	public ImageIcon avatar_large = null;
	public GIFIcon avatar_animation = null;
	public String name = "";
	public String email = "";
	public String phone = "";
	public String hash = null;
	public boolean ignoreAvatar = false;

	// constructor
	public PeerDescription()
	{
	}

	public PeerDescription(byte[] data, boolean skipImages) throws Exception
	{
		// unpack the components
		byte[][] results = (byte[][])Toolbox.bytesToObject(data);

		// create the images
		if (!skipImages)
		{
			avatar_small = bytesToIcon(results[0]);
			avatar = bytesToIcon(results[1]);
			avatar_large = bytesToIcon(results[2]);
			avatar_animation = (results[3] != null ? new GIFIcon(results[3], 120, 96) : null);
		}

		// refer to byte array 4-6 for the string data
		name = (results[4] != null ? new String(results[4], "utf-8") : "");
		email = (results[5] != null ? new String(results[5], "utf-8") : "");
		phone = (results[6] != null ? new String(results[6], "utf-8") : "");
		// A package with eight slots or fewer carries no hash, and skipping images also skips the
		// hash, leaving it null.
		if (results.length > 8 && !skipImages)
			hash = (results[8] != null ? new String(results[8], "utf-8") : null);

		// boolean data is index 7
		ignoreAvatar = results[7][0] == 1;
	}

	// copy method
	public PeerDescription copy()
	{
		// The copy is shallow: icons, animation and strings are shared with the original, not
		// duplicated.
		PeerDescription pd = new PeerDescription();
		pd.avatar_small = avatar_small;
		pd.avatar = avatar;
		pd.avatar_large = avatar_large;
		pd.avatar_animation = avatar_animation;
		pd.name = name;
		pd.email = email;
		pd.phone = phone;
		pd.ignoreAvatar = ignoreAvatar;
		pd.hash = hash;

		return pd;
	}

	// icon conversion
	private byte[] iconToBytes(ImageIcon ii)
	{
		byte[] result = null;
		// A null icon or a failed serialization leaves the slot null, which bytesToIcon reads back
		// as a null icon.
		if (ii != null)
		{
			try
			{
				result = Toolbox.objectToBytes(ii);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		return result;
	}

	private ImageIcon bytesToIcon(byte[] data)
	{
		if (data != null)
			return (ImageIcon)Toolbox.bytesToObject(data);
		else
			return null;
	}

	// package creation
	public byte[] getPackage()
	{
		// make an array of byte arrays
		byte[][] data = new byte[9][];

		// convert images
		data[0] = iconToBytes(avatar_small);
		data[1] = iconToBytes(avatar);
		data[2] = iconToBytes(avatar_large);
		data[3] = (avatar_animation != null ? avatar_animation.getData() : null);

		// get byte array for the string data
		try
		{
			data[4] = (name != null ? name.getBytes("utf-8") : null);
			data[5] = (email != null ? email.getBytes("utf-8") : null);
			data[6] = (phone != null ? phone.getBytes("utf-8") : null);
			// A null hash leaves slot 8 null, which the constructor reads back as a null hash.
			data[8] = (hash != null ? hash.getBytes("utf-8") : null);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// create boolean data
		data[7] = new byte[1];
		data[7][0] = (ignoreAvatar ? (byte)1 : (byte)0);

		// serialize the byte[][] into a byte[]
		byte[] result = null;
		try
		{
			result = Toolbox.objectToBytes(data);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return result;
	}
}
