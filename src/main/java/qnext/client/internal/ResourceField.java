package qnext.client.internal;

// A resource field object that holds information about field/value pairs
// for interaction purposes with the server.

public class ResourceField
{
    // The data elements of the return item.

    public String fieldName = null;
    /**
     * The no-argument constructor leaves both fields null until they are assigned.
     */
    public String fieldValue = null;

    // Blank constructor.

    public ResourceField()
    {
    }

    // Constructor with parameters.

    public ResourceField(String fieldName, String fieldValue)
    {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }
}
