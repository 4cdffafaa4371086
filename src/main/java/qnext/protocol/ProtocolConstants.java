/*
 * Holds the byte flags, numeric codes and string names for the protocol layer. Each CODE_n holds
 * n, covering 0 to 28 and then 100, 101, 200 and 500. Every String constant except ACTION_NAME,
 * which holds ACTION, has text equal to its own name, for example UID is "UID".
 */
package qnext.protocol;

/*
 * Protocol constants for the QNext Java Client.
 */
public class ProtocolConstants {
    /**
     * These are byte-typed, unlike the int values in Flags, so they pass to Packet.writeByte
     * without a cast.
     */
    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;

    public static final String ACTION_NAME = "ACTION";
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_25 = 25;
    public static final int CODE_26 = 26;
    public static final int CODE_27 = 27;
    public static final int CODE_28 = 28;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_200 = 200;
    public static final int CODE_500 = 500;

    /**
     * Three distinct strings; as with any String read from a message, compare received text with
     * equals rather than ==.
     */
    public static final String E_NONE = "E_NONE";
    public static final String E_ASYMMETRIC = "E_ASYMMETRIC";
    public static final String E_SYMMETRIC = "E_SYMMETRIC";

    public static final String PAR = "PAR";
    public static final String P = "P";
    public static final String ERROR = "ERROR";
    public static final String ENCRYPTION = "ENCRYPTION";
    public static final String REMOTE = "REMOTE";
    public static final String SECRETKEY = "SECRETKEY";
    public static final String ATTRIBUTES = "ATTRIBUTES";
    public static final String KEYS = "KEYS";
    public static final String VALUES = "VALUES";
    public static final String UID = "UID";
    public static final String SESSIONID = "SESSIONID";
    public static final String PRIVATEID = "PRIVATEID";
}
