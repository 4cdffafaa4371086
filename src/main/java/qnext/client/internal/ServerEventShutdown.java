/*
 * Wraps one action code, set by the constructor and replaceable by the setter; neither checks that
 * the value is one of the PERFORM_ constants.
 */
package qnext.client.internal;

public class ServerEventShutdown {
    // perform actions for server
    public static final int PERFORM_SHUTDOWN             = 0x0001;
    /**
     * The codes are distinct powers of two (1, 2, 4, 8), each occupying its own bit.
     */
    public static final int PERFORM_RESTART              = 0x0002;
    public static final int PERFORM_UPDATES_AVAILABLE    = 0x0004;
    public static final int PERFORM_UPDATES_REQUIRED     = 0x0008;
    
	public ServerEventShutdown(int performAction)
	{
		this.performAction = performAction;
	}
	// should shutdown, restart, or update
	private int performAction;

    public int getPerformAction() {
        return performAction;
    }

    public void setPerformAction(int performAction) {
        this.performAction = performAction;
    }

    @Override
    public String toString() {
        // Prints the raw decimal code, so PERFORM_UPDATES_REQUIRED shows as performAction=8.
        return "ServerEventShutdown{" +
                "performAction=" + performAction +
                '}';
    }
}
