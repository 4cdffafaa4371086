package qnext.gui.contacts;

/**
 * Receives expansion and selection changes from the contacts view.
 */
public interface ContactsListener
{

  public abstract void setExpanded(boolean flag);

  public abstract void onSelectionChanged(Object obj);
}
