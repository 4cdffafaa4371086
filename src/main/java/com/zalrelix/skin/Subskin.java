/*
 * Holds a subskin's id, path and name, set once through the package-level constructor and read
 * back only through getters.
 */
package com.zalrelix.skin;

public final class Subskin
{
    private String name;
    private String path;
    private String id;

    protected Subskin(String id, String path, String name)
    {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public String getID()
    {
        return id;
    }
}
