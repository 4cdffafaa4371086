/*
 * Carries the payload of an instant message: the text, a long timestamp, a carbon flag and the UID
 * that goes with the carbon copy. All four are set once and then only read.
 */
package qnext.client.internal;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientEventInstantMessage
{
    // Private data variables.

    private long time = -1;
    private String msg = null;
    private boolean carbon = false;
    private int carbonUID = -1;

    // Class constructor.

    public ClientEventInstantMessage(String msg, long time, boolean carbon, int carbonUID)
    {
        // The constructor takes the message before the time, which is the reverse of the field
        // order, so callers pass (msg, time, carbon, carbonUID).
        this.msg = msg;
        this.time = time;
        this.carbon = carbon;
        this.carbonUID = carbonUID;
    }

    // Retrieve the class variables.

    public long getTime()
    {
        return(time);
    }

    public String getMsg()
    {
        return(msg);
    }

    public boolean isCarbon()
    {
        return carbon;
    }

    public int getCarbonUID()
    {
        return carbonUID;
    }
}
