/*
 * Pairs a display name with one of four type codes; toString returns the name, and setName can
 * change it after construction.
 */
package qnext.gui.contacts;

public final class ContactCategory {

    // Containers (ContactCategory values)
    final public static int TYPE_NONE = 0;
    final public static int TYPE_QNEXT = 1;
    final public static int TYPE_EXTERNAL = 2;
    final public static int TYPE_EMAIL = 3;

    private String	name;
    private int		type;

    public ContactCategory(String Name, int Type) {
        name = Name;
        type = Type;
    }


    /**
     * TYPE_NONE, or any code outside 0 to 3, counts as not a container.
     */
    public boolean isContainer() {
        return (type == TYPE_QNEXT || type == TYPE_EXTERNAL || type == TYPE_EMAIL);
    }


    @Override
    public String toString() {
        return name;
    }


    public void setName(String value) {
    	name = value;
    }


    public int getType() {
        return type;
    }
}
