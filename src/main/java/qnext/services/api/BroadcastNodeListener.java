package qnext.services.api;

/**
 * Told when a BroadcastNode it listens to is closing.
 */
public interface BroadcastNodeListener
{
   public void broadcastNodeClosing(BroadcastNode node);
}
