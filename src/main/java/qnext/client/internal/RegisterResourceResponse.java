package qnext.client.internal;

import java.util.List;

// Holds a ResourceRegisterResponse packet.

public class RegisterResourceResponse
{
    // The data elements of the return.

    public List<RegisterResourceMapItem> resourceMapping = null;
}
