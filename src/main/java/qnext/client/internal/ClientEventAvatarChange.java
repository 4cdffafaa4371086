package qnext.client.internal;

import javax.swing.Icon;

/**
 * Holds the new avatar icon; a null icon is stored as given.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ClientEventAvatarChange
{
    // Private data variables.

    private Icon avatar = null;

    // Class constructor.

    public ClientEventAvatarChange(Icon avatar)
    {
        this.avatar = avatar;
    }

    // Retrieve the class variables.

    public Icon getAvatar()
    {
        return(avatar);
    }
}
