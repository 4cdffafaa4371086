package qnext.client.internal;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.server.QnextServerCore;

/**
 * This class listens for peer events and triggers client events.
 */

public final class ClientPeerEventListener implements PeerEventListener
{
    private QnextServerCore server = null;

    public ClientPeerEventListener(QnextServerCore server)
    {
        this.server = server;
    }

    /**
     * A change occurred to the peer event.
     *
     * @param pe  The event that was added/changed.
     */

    public void updateEvent(PeerEvent pe)
    {
        // If the event is not a friend event, return immediately.

        if (!(pe instanceof FriendEvent))
            return;

        // Cast the peer event.

        FriendEvent peerEvent = (FriendEvent)pe;

        // Determine what type of event to post based on what
        // type of peer event that we received.

        switch(peerEvent.getReason())
        {
            // Reasons 0 to 6 all become one contact change. The reason is passed on as the change
            // type so receivers can tell them apart.
            case FriendEvent.FRIEND_ADDED:
            case FriendEvent.FRIEND_REMOVED:
            case FriendEvent.FRIEND_RENAMED:
            case FriendEvent.FRIEND_MOVED_TO_BAN:
            case FriendEvent.GROUP_RENAMED:
            case FriendEvent.GROUP_REMOVED:
            case FriendEvent.GROUP_ADDED:
                // Don't propagate changes for external contacts.

                if (peerEvent.isExternalContact() == true)
                    return;

                // Create a contact change event.

                ClientEventContactChange contactChange;
                contactChange = new ClientEventContactChange(peerEvent.getReason(),
                        peerEvent.getUID(),
                        peerEvent.getPreviousName(),
                        peerEvent.getName());

                // Create the client event and post it.

                ClientEvent event;
                // The sender is the active user's UID and the recipient is 0.
                event = new ClientEvent(server.getActiveUid(), 0, ClientEvent.CLIENT_EVENT_CONTACT_CHANGE, contactChange);
                server.getEventPump().enqueue(event);
                break;

            // Any reason outside 0 to 6 posts nothing.
            default:
                break;
        }
    }
}
