package qnext.client.internal;

// Holds a public zone population response.

public class PublicZonePopulation
{
    // Data contained in the response.

    public int zoneID = 0;
    /**
     * population is the count for the zone with the matching zoneID.
     */
    public int population = 0;
}
