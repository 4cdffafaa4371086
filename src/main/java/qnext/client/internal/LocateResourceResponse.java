package qnext.client.internal;

// Holds a ResourceLocateRequest protocol response.

public class LocateResourceResponse
{
    // Data contained in the response.

    public PeerResponse[] peers = null;
}
