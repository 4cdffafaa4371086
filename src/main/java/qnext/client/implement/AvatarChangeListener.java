package qnext.client.implement;

/**
 * This interface should be implemented by clients that want to listen to
 * changes to the users avatar.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface AvatarChangeListener
{
    /**
     * The avatar has changed.
     */

    public void avatarChanged();
}
