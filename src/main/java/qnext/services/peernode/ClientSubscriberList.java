/*
 * Holds the registered ClientSubscribers without duplicates or nulls and forwards a global
 * presence change to each of them in registration order.
 */
package qnext.services.peernode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientSubscriberList {
    /**
     * A synchronized list, so single adds and removes are atomic and a loop holds its lock.
     */
    private final List<ClientSubscriber> subscribers = Collections.synchronizedList(new ArrayList<ClientSubscriber>());

    public void add(ClientSubscriber clientSubscriber) {
        // Null and an already present subscriber, judged by equals, are ignored.
        if (clientSubscriber != null && !this.subscribers.contains(clientSubscriber)) {
            this.subscribers.add(clientSubscriber);
        }
    }

    public void remove(ClientSubscriber clientSubscriber) {
        if (clientSubscriber != null && this.subscribers.contains(clientSubscriber)) {
            this.subscribers.remove(clientSubscriber);
        }
    }

    public void setGlobalState(int state, String message) {
        // The list lock is held for the whole loop so the list cannot change mid-broadcast; each
        // subscriber's setGlobalState runs while it is held.
        synchronized (this.subscribers) {
            for (int i = 0; i < this.subscribers.size(); ++i) {
                this.subscribers.get(i).setGlobalState(state, message);
            }
        }
    }
}
