package com.zalrelix.skin;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The skin's table of images by id. An image is decoded once, when it is first asked for; an
 * id stored with empty data ("none") has no image.
 */
public class ImageTable
{
	private final Map<String, byte[]> data = new HashMap<String, byte[]>();
	private final Map<byte[], ImageIcon> images = new IdentityHashMap<byte[], ImageIcon>();

	public synchronized void addImage(String id, byte[] imageData)
	{
		data.put(id, imageData);
	}

	public synchronized ImageIcon findImage(byte[] imageData)
	{
		if ((imageData == null) || (imageData.length == 0))
			return null;

		ImageIcon icon = images.get(imageData);
		if (icon == null)
		{
			icon = new ImageIcon(imageData);
			images.put(imageData, icon);
		}
		return icon;
	}

	/**
	 * The table keeps a single image per id, so postLoad finds the same entry.
	 */
	public synchronized ImageIcon findImage(String id, boolean postLoad)
	{
		return findImage(data.get(id));
	}

	public synchronized byte[] findImageData(String id)
	{
		return data.get(id);
	}
}
