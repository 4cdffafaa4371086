package qnext.client.server;

import java.util.ArrayList;

import qnext.client.internal.ParserExtension;
import qnext.client.internal.PeerDataParser;

/**
 * Base of the peer protocol parsers. It keeps the thread the parser serves and the extensions
 * registered for it; each received item is offered to the extensions first.
 */
public abstract class DataParser implements PeerDataParser
{
    protected PeerThread peerThread = null;

    private final ArrayList<ParserExtension> extensions = new ArrayList<ParserExtension>();

    public void setParent(PeerThread parent)
    {
        this.peerThread = parent;
    }

    public void initialize()
    {
    }

    public void close()
    {
    }

    public void registerExtension(ParserExtension extension)
    {
        synchronized (extensions)
        {
            extensions.add(extension);
        }
    }

    /**
     * Items are parseable here only when an extension is registered; the subclasses add their own
     * items.
     */
    public boolean isParseable(Object data)
    {
        synchronized (extensions)
        {
            return !extensions.isEmpty() && data != null;
        }
    }

    /**
     * Offers the item to each extension in registration order; true when one consumed it.
     */
    public boolean parseData(Object data)
    {
        ParserExtension[] list;
        synchronized (extensions)
        {
            list = extensions.toArray(new ParserExtension[extensions.size()]);
        }
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].parseData(peerThread, data))
                return true;
        }
        return false;
    }

    public boolean allowPrefixedData()
    {
        return true;
    }

    public abstract void sendPing();

    public abstract String getName();

    @Override
    public String toString()
    {
        return getName();
    }
}
