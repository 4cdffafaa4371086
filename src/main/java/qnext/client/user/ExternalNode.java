/*
 * A static container node for an external protocol, named after its subscriber's display name and
 * created with ALLOWCHILDREN so it can hold child nodes; the subscriber is kept for later
 * retrieval.
 */
package qnext.client.user;

import qnext.services.peernode.ProtocolSubscriber;

public class ExternalNode extends PeerNode
{
    private ProtocolSubscriber subscriber;

    public ExternalNode (NodeTreeManager Manager, ProtocolSubscriber Subscriber, int Uid)
    {
        super(Manager, Subscriber.getDisplayName(),Uid, ALLOWCHILDREN);
        subscriber = Subscriber;
        setStatic(true);
    }

    public boolean isExternalProtocol()
    {
        return true;
    }

    public ProtocolSubscriber getSubscriber()
    {
        return subscriber;
    }

    public boolean isContainer()
    {
        return true;
    }
}
