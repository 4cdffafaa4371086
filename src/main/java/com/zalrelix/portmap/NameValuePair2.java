/*
 * Holds a name and a value that never change after construction; only code in this package or a
 * subclass can create or read one.
 */
package com.zalrelix.portmap;

public class NameValuePair2
{
    private String name;
    private String value;
    
    protected NameValuePair2(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
    
    protected String getName()
    {
        return name;
    }
    
    protected String getValue()
    {
        return value;
    }
}
