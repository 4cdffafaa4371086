/*
 * Carries a list of zones for one target user. The array is kept and returned as it is given, so
 * the caller and any reader share the same array.
 */
package qnext.client.internal;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientEventZoneChange
{
    // Private data variables.

    private ClientEventZone[] zones = null;
    private int targetUid = 0;

    // Class constructor.

    public ClientEventZoneChange(ClientEventZone[] zones, int targetUid)
    {
        this.zones = zones;
        this.targetUid = targetUid;
    }

    // Retrieve the class variables.

    public ClientEventZone[] getZones()
    {
        return(zones);
    }

    public int getTargetUid()
    {
        return(targetUid);
    }
}
