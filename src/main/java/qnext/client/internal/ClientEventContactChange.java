/*
 * Carries the payload of a CLIENT_EVENT_CONTACT_CHANGE event: a reason code, the UID of the
 * contact, and its name before and after the change.
 */
package qnext.client.internal;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientEventContactChange
{
    // Private data variables.

    private int type = -1;
    private int uid = -1;
    private String oldName = null;
    private String newName = null;

    // Class constructor.

    public ClientEventContactChange(int type, int uid, String oldName, String newName)
    {
        this.type = type;
        this.uid = uid;
        this.oldName = oldName;
        this.newName = newName;
    }

    // Retrieve the class variables.

    public String getNewName()
    {
        return(newName);
    }

    public String getOldName()
    {
        return(oldName);
    }

    public int getUID()
    {
        return(uid);
    }

    // ClientPeerEventListener fills this with a FriendEvent reason code such as FRIEND_RENAMED,
    // not with a ClientEvent type constant.
    public int getType()
    {
        return(type);
    }
}
