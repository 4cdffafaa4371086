package qnext.client.internal;

import java.util.List;

/**
 * Search request holder; a null field, including criteria, means the value was never set.
 */
public class ResourceSearchDescriptor {
    // maximum number of results to return
    public Integer maxResults = null;
    // whether to randomize result order
    public Boolean randomize = null;
    // index of the first result to return
    public Integer startFrom = null;
    // field to target as the primary search target
    public String targetField = null;
    // list of search criteria
    public List<ResourceSearchCriterion> criteria = null;
}
