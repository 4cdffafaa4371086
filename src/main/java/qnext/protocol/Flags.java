/*
 * Bit values that Packet.readBits stores: ONE_A for set, ZERO_A for clear.
 */
package qnext.protocol;

public class Flags {
    public static final int ZERO_A = 0;
    public static final int ONE_A = 1;
    public static final int ONE_B = 1;
    public static final int ZERO_B = 0;
}
