/*
 * Holds the settings for an image laid over a frame: the icon, per-edge clips, glue, and animation
 * and tile sets. realize looks up the template, accepting any template type, and builds an
 * InstanceImage with the computed border insets. It marks the entry skin bounded, attaches it to
 * the parent, then applies cursor and border.
 */
package com.zalrelix.skin;

import com.zalrelix.skin.image.ImageAnimateSet;
import com.zalrelix.skin.image.ImageGlue;
import com.zalrelix.skin.image.ImageTileSet;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * An image to glue on the base image.
 */
public class FrameImage extends FrameComponent
{
	//Member Data
	private ImageIcon image = null;
	/**
	 * Indexed by edge location; edgeClipSet becomes true on the first setEdgeClip call, even when
	 * the value stored is zero.
	 */
	private int edgeClip[] =
	{
		0,
		0,
		0,
		0
	};
	private boolean edgeClipSet = false;
	private ImageGlue glue = new ImageGlue();
	private ImageAnimateSet animateSet = new ImageAnimateSet();
	private ImageTileSet tileSet = new ImageTileSet();


    @Override
    public void output()
    {
        super.output();

        System.out.println("");
    }

	@Override
	protected void realize(SkinFrame frame, JComponent base) throws SkinException
	{
        //Find the theme
        ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
		if (template == null)
			throw new SkinException("Unknown template ID: " + getTemplate());

		//Build the image instance.
		InstanceImage image = new InstanceImage(frame, template, this, getBorderInsets(frame.getSkin(), template));
		
		//Override the default merge geometry tagging.
		setSkinBounded(true);

		realizeParent(base, image);
		realizeComponent(frame.getSkin(), image, template);
	}

	public int[] getEdgeClip()
	{
		return edgeClip;
	}

	public void setEdgeClip(int location, int value)
	{
		edgeClipSet = true;

		edgeClip[location] = value;
	}

	public boolean useEdgeClip()
	{
		return edgeClipSet;
	}

	public ImageIcon getImage()
	{
		return image;
	}

	/**
	 * A null array leaves the current image unchanged.
	 */
	public void setImage(byte[] source)
	{
		if (source != null)
			image = Skin.findImage(source);
	}

	public void setImage(ImageIcon source)
	{
		image = source;
	}

	public ImageTileSet getTileSet()
	{
		return tileSet;
	}

	public ImageAnimateSet getAnimateSet()
	{
		return animateSet;
	}

	public ImageGlue getGlue()
	{
		return glue;
	}

	/**
	 * Copies into the existing glue object rather than replacing the reference returned by
	 * getGlue.
	 */
	public void setGlue(ImageGlue source)
	{
		glue.copy(source);
	}
}
