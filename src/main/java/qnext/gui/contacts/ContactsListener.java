package qnext.gui.contacts;

/**
 * Receives the start and end of a cell edit from the contacts view.
 */
public interface ContactsListener
{

  public abstract void editingEnded(boolean cancelled);

  public abstract void editingStarted(Object obj);
}
