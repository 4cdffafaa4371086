/*
 * Describes one zone as a string id, a name, a description, a numeric zone id and an icon.
 * ClientEventZoneChange carries an array of these, and all five values are fixed when the object
 * is built.
 */
package qnext.client.internal;

import javax.swing.Icon;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientEventZone
{
    // Private data variables.

    private String id = null;
    private String name = null;
    private String desc = null;
    private int zid = 0;
    private Icon icon = null;

    // Class constructor.

    public ClientEventZone(String id, String name, String desc, int zid, Icon icon)
    {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.zid = zid;
        this.icon = icon;
    }

    // Retrieve the class variables.

    public String getID()
    {
        return(id);
    }

    public String getName()
    {
        return(name);
    }

    public String getDesc()
    {
        return desc;
    }

    public int getZID()
    {
        return zid;
    }

    public Icon getIcon()
    {
        return icon;
    }

    // Builds a one-line debug form with each string in quotes, for example ClientEventZone{id='a',
    // name='b', desc='c', ZID=3, icon=null}. A null string prints as 'null', and the label is ZID
    // although the field is zid.
    @Override
    public String toString()
    {
        return "ClientEventZone{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", ZID=" + zid +
                ", icon=" + icon +
                '}';
    }
}
