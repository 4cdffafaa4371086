package qnext.client.internal;

import java.util.List;

/**
 * Result holder; resourceList stays null until it is filled in.
 */
public class ResourceSearchResponse {
    // list of matching resources
    public List<ResourceDescriptor> resourceList = null;
}
