/*
 * Holds one emoticon entry built by the parser: its text tag, image file name and protocol, and
 * whether an earlier entry already used the same image. Data, file time and icon come from the
 * EmoticonImage it shares.
 */
package qnext.services.emoticon;

import javax.swing.Icon;

public final class Emoticon
{
    private boolean duplicate;
    private EmoticonImage image;
    private String tag;
    private String filename;
    private String protocol;

    /**
     * Duplicate entries receive the same image instance as the first entry for that file and
     * protocol.
     */
    protected Emoticon(String filename, EmoticonImage image, String tag, boolean duplicate, String protocol)
    {
        this.filename = filename;
        this.image = image;
        this.tag = tag;
        this.duplicate = duplicate;
        this.protocol = protocol;
    }

    public String getTag()
    {
        return tag;
    }

    public String getFilename()
    {
        return filename;
    }

    public byte[] getData()
    {
        return image.getData();
    }

    public long getTime()
    {
        return image.getTime();
    }

    public Icon getIcon()
    {
        return image.getIcon();
    }

    public boolean isDuplicate()
    {
        return duplicate;
    }
    
    public String getProtocol()
    {
    	return protocol;
    }
}
