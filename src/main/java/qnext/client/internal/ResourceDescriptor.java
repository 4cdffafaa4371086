package qnext.client.internal;

import java.util.List;

// A resource field list that holds a set of resource fields.

public class ResourceDescriptor
{
    // The data elements of the descriptor.

    public Integer id = null;
    public List<ResourceField> fieldList = null;

    // Blank constructor.

    public ResourceDescriptor()
    {
    }

    // Constructor with parameters.

    public ResourceDescriptor(Integer id, List<ResourceField> fieldList)
    {
        this.id = id;
        // The list is kept by reference, not copied, so later changes to it show here.
        this.fieldList = fieldList;
    }
}
