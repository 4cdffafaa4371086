package qnext.client.internal;

import qnext.client.server.PeerThread;

/**
 * The protocol handler of a peer thread. The first item a thread reads picks the parser that
 * accepts it; the parser then gets every item the thread reads.
 */
public interface PeerDataParser
{
    public void setParent(PeerThread parent);

    public void initialize();

    public void close();

    public boolean isParseable(Object data);

    /**
     * Handles one received item. Returning false closes the thread.
     */
    public boolean parseData(Object data);

    public void registerExtension(ParserExtension extension);

    /**
     * Whether the thread may send framed data ({DFS}, {DFR}, {DFO}) while this parser is active.
     */
    public boolean allowPrefixedData();

    public void sendPing();

    public String getName();
}
