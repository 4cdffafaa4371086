/*
 * Wraps an emoticon's raw image bytes and file time, and turns them into a Swing icon only when
 * one is first requested.
 */
package qnext.services.emoticon;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;

import javax.swing.Icon;

public final class EmoticonImage
{
    private byte[] data;
    private long time;
    private boolean loaded = false;
    private Icon icon;
    
    protected EmoticonImage(byte[] data, long time)
    {
        this.data = data;
        this.time = time;
    }
    
    public Icon getIcon()
    {
        // Decoding happens at most once. The loaded flag stops a null result from being retried,
        // and entries that share this image also share its icon.
        if (!loaded)
        {
            icon = GIFIcon.isGIF(data) ? new GIFIcon(data) : Skin.findImage(data);
            loaded = true;
        }
        return icon;
    }
    
    public byte[] getData()
    {
        return data;
    }
    
    public long getTime()
    {
        return time;
    }
}
