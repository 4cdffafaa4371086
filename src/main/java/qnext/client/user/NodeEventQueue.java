package qnext.client.user;

import java.util.ArrayList;

/**
 * The events queued on one peer node. While the node has unprocessed events an EventFlasher
 * animates its icon. Every add and remove is reported to the one global QueueListener.
 */
public final class NodeEventQueue {

  /**
   * Told of each event added to or removed from any node's queue.
   */
  public static interface QueueListener {
    public void eventAdded( NodeEvent event );
    public void eventRemoved( NodeEvent event );
  }

  private static QueueListener listener = null;

  private final PeerNode node;
  private final ArrayList<NodeEvent> events = new ArrayList<NodeEvent>();
  private EventFlasher flasher = null;

  public NodeEventQueue( PeerNode node ) {
    this.node = node;
  }

  public static void setListener( QueueListener queueListener ) {
    listener = queueListener;
  }

  public synchronized int size() {
    return events.size();
  }

  public synchronized NodeEvent get( int index ) {
    return events.get(index);
  }

  /**
   * An event already queued here is not added twice.
   */
  public void addEvent( NodeEvent event ) {
    synchronized (this) {
      if (events.contains(event))
        return;
      events.add(event);
      updateWorker();
    }
    if (listener != null)
      listener.eventAdded(event);
    notifyNodeChanged();
  }

  public void addEvents( NodeEvent[] list ) {
    for (int i = 0; i < list.length; i++)
      addEvent(list[i]);
  }

  public void removeEvent( NodeEvent event ) {
    boolean removed;
    synchronized (this) {
      removed = events.remove(event);
      updateWorker();
    }
    if (removed) {
      if (listener != null)
        listener.eventRemoved(event);
      notifyNodeChanged();
    }
  }

  public void removeEvents( NodeEvent[] list ) {
    for (int i = 0; i < list.length; i++)
      removeEvent(list[i]);
  }

  public void removeAll() {
    NodeEvent[] list = getEvents(null);
    removeEvents(list);
  }

  /**
   * The events whose handler is an instance of the given class; all events for null.
   */
  public synchronized NodeEvent[] getEvents( Class handlerClass ) {
    ArrayList<NodeEvent> result = new ArrayList<NodeEvent>();
    for (int i = 0; i < events.size(); i++) {
      NodeEvent event = events.get(i);
      if (handlerClass == null || handlerClass.isInstance(event.getHandler()))
        result.add(event);
    }
    return result.toArray(new NodeEvent[result.size()]);
  }

  public int getEventCount( Class handlerClass ) {
    return getEvents(handlerClass).length;
  }

  /**
   * The oldest event of that handler class, or null. The processed mark is not looked at: the
   * contact tree marks an event processed before it dispatches it to the handler that takes it.
   */
  public synchronized NodeEvent getNextEvent( Class handlerClass ) {
    NodeEvent[] list = getEvents(handlerClass);
    return list.length > 0 ? list[0] : null;
  }

  public synchronized int getPendingCount() {
    int count = 0;
    for (int i = 0; i < events.size(); i++) {
      if (!events.get(i).getProcessed())
        count++;
    }
    return count;
  }

  public void setProcessed( NodeEvent event, boolean processed ) {
    synchronized (this) {
      event.setProcessed(processed);
      updateWorker();
    }
    notifyNodeChanged();
  }

  /**
   * Copies the events into the slots, as many as fit, and returns how many were copied.
   */
  public synchronized int fillEvents( NodeEvent[] slots ) {
    int count = Math.min(slots.length, events.size());
    for (int i = 0; i < count; i++)
      slots[i] = events.get(i);
    return count;
  }

  /**
   * The flasher's frame while it runs, else 0.
   */
  public synchronized int getAnimationStep() {
    return (flasher == null ? 0 : flasher.getFrame());
  }

  public void notifyNodeChanged() {
    if (node.getModel() != null)
      node.getModel().nodeChanged(node.getNode());
  }

  public synchronized void stopWorker() {
    if (flasher != null) {
      flasher.stopFlashing();
      flasher = null;
    }
  }

  /**
   * Flashes while any event is unprocessed.
   */
  private void updateWorker() {
    if (getPendingCount() > 0) {
      if (flasher == null) {
        flasher = new EventFlasher(node);
        flasher.setDaemon(true);
        flasher.start();
      }
    } else {
      stopWorker();
    }
  }

}
