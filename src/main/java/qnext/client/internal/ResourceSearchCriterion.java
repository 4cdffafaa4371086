package qnext.client.internal;

/**
 * Plain data holder; every field stays null until a caller sets it.
 */
public class ResourceSearchCriterion {
    // name of the field to search
    public String field = null;
    // value to match against
    public String value = null;
    // search operator code
    public Integer operator = null;
    // join type code
    public Integer join = null;
}
