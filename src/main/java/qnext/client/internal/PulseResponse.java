package qnext.client.internal;

// Holds a pulse response to queries.

public class PulseResponse
{
    // Pulse message contained in the response.

    public static final int PULSE_NONE = 0x00;
    /**
     * The values are distinct bits, so they combine. For example, 0x01|0x04 = 0x05 means restart
     * plus update available, so test each one with &.
     */
    public static final int PULSE_RESTART = 0x01;
    public static final int PULSE_EXIT = 0x02;

    // Update flags.

    public static final int PULSE_UPDATE_AVAIL = 0x04;
    public static final int PULSE_UPDATE_REQUIRED = 0x08;
    public static final int PULSE_UPDATE_IP_CHANGED = 0x10;

    // Data contained in the response.

    public int message = PULSE_NONE;
    public String params = null;
    public int nextPulse = 0;
    public PeerResponse[] peers = null;
}
