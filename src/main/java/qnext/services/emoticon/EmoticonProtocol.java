package qnext.services.emoticon;

/**
 * A protocol whose emoticons the EmoticonMenu shows, with the padding around each icon cell.
 */
public final class EmoticonProtocol
{
    private final String name;
    private final int padding;

    public EmoticonProtocol(String name, int padding)
    {
        this.name = name;
        this.padding = padding;
    }

    public String getName()
    {
        return name;
    }

    public int getPadding()
    {
        return padding;
    }
}
