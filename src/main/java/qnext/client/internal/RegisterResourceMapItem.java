package qnext.client.internal;

// Holds an item from a ResourceRegisterResponse packet.

public class RegisterResourceMapItem
{
    // The data elements of the return item.

    public Integer localId = null;
    /**
     * Maps a local resource id to its global id; either may be null until set.
     */
    public Integer globalId = null;
}
