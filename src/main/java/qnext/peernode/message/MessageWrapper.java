/*
 * Carries one chat message with its type codes, carbon flag and data, and converts it to and from
 * a compressed package. getPackage stores nine byte arrays in fixed slots (version, text, type,
 * subtype, pending time, carbon, carbon UID, data, timestamp). The byte[] constructor reads the
 * same slots back, so both must change together.
 */
package qnext.peernode.message;

import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Calendar;
import java.util.Date;

public class MessageWrapper
{
	public String	message = null;
	public Date		messageTime;
	public long		pendingTime = 0;
	public int		type = 0;
	public int		subtype = 0;
	byte[]			data = null;
	public boolean	carbon = false;
	public int		carbonUID = 0;
	public int		version = 100;

	public MessageWrapper(String message, int type, int subtype, long age, boolean carbon, int carbonUID, byte[] data)
	{
		this.message = message;
		this.type = type;
		this.subtype = subtype;
		this.pendingTime = age;
		this.carbon = carbon;
		this.carbonUID = carbonUID;
		this.data = data;
		// The timestamp is the moment of construction; no argument sets it.
		messageTime = Calendar.getInstance().getTime();
	}

	public MessageWrapper(byte[] cdata)
	{
		// Any failure, including a rejected class or too few slots, is only printed. Fields not
		// yet reached keep their defaults; for example, version stays 100 if decompression fails.
		try
		{
			byte odata[] = Toolbox.decompressData(cdata);
			byte pdata[][] = (byte[][])readByteArrays(odata);

			version = BitStream.bytesToInt(pdata[0]);
			message = (pdata[1] == null ? null : new String(pdata[1], "utf-8"));
			type = BitStream.bytesToInt(pdata[2]);
			subtype = BitStream.bytesToInt(pdata[3]);
			pendingTime = BitStream.bytesToLong(pdata[4]);
			// Only a byte of exactly 1 reads as true.
			carbon = pdata[5][0] == (byte)1;
			carbonUID = BitStream.bytesToInt(pdata[6]);
			data = pdata[7];
			messageTime = (pdata[8] == null ? null : new Date(BitStream.bytesToLong(pdata[8])));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	private static Object readByteArrays(byte[] bytes) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))
		{
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				// [[B and [B are the JVM names for byte[][] and byte[]. A stream holding any other
				// class fails with InvalidClassException before that class is loaded.
				if (!name.equals("[[B") && !name.equals("[B"))
					throw new InvalidClassException(name, "Unexpected class in message package");
				return super.resolveClass(desc);
			}
		};

		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	public byte[] getPackage()
	{
		byte pdata[][] = new byte[9][];

		// A failure here still packs whatever slots were already filled; the rest stay null.
		try
		{
			pdata[0] = BitStream.intToBytes(version);
			pdata[1] = (message == null ? null : message.getBytes("utf-8"));
			pdata[2] = BitStream.intToBytes(type);
			pdata[3] = BitStream.intToBytes(subtype);
			pdata[4] = BitStream.longToBytes(pendingTime);
			pdata[5] = new byte[1];
			pdata[5][0] = carbon ? (byte)1 : (byte)0;
			pdata[6] = BitStream.intToBytes(carbonUID);
			pdata[7] = data;
			pdata[8] = (messageTime == null ? null : BitStream.longToBytes(messageTime.getTime()));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		try
		{
			return Toolbox.compressData(Toolbox.objectToBytes(pdata));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}
}
