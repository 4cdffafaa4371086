package qnext.client.internal;

// Holds a public zone list item.

public class PublicZoneItem
{
    // Data contained in the response.

    public String jarName = null;
    /**
     * Fields stay null, and zoneID stays 0, until assigned; nothing validates them.
     */
    public String zoneName = null;
    public String zoneDesc = null;
    public int zoneID = 0;
}
