package qnext.client.implement;

/**
 * Implement to listen for help desk events related to account creation and
 * disconnection.
 *
 */

public interface HTTPHelpDeskListener
{
    /**
     * Each callback receives only the username of the affected account.
     */
    public void accountCreated(String username);
    public void accountRemoved(String username);
    public void accountConnected(String username);
    public void accountDisconnected(String username);
}
