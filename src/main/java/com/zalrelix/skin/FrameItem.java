package com.zalrelix.skin;

import javax.swing.ImageIcon;

/**
 * A resource referenced by the insides of an object.
 */
public class FrameItem
{
    //Member Data
    private String label = "";
    private ImageIcon icon = null;
    private int value = 0;

    /**
     * Default Swing renderers display items by toString, so the label is what gets shown.
     */
    @Override
    public String toString()
    {
        //Use label for object text
        return label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String source)
    {
        label = source;
    }

    public ImageIcon getIcon()
    {
        return icon;
    }

    /**
     * A null array leaves the current icon.
     */
    public void setIcon(byte[] source)
    {
        if (source != null)
            icon = Skin.findImage(source);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int source)
    {
        value = source;
    }
}
