/*
 * Lists the debug categories, each pairing a logger name with a display name. DebugLoggers uses
 * the logger name for the Logger, its property keys and its XML file, and LogFormatter puts the
 * display name in front of each console line.
 */
package qnext.client.logging;

/**
 * Enumeration of debugging categories
 */
public enum LogCategory {
    /**
     * DebugLoggers loops over getAll at start-up, so a constant added here gets a logger and
     * handlers with no other change.
     */
    GENERAL     ("qnext.general"   , "General"  ),
    PENDING     ("qnext.pending"   , "Pending"  ),
    MEMORY      ("qnext.memory"    , "Memory"   ),
    UPNP        ("qnext.upnp"      , "UPnP"     ),
    INITIATE    ("qnext.initiator" , "Initiate" ),
    CONNECT     ("qnext.connect"   , "Connect"  ),
    PROXY       ("qnext.proxy"     , "Proxy"    ),
    VERSION     ("qnext.version"   , "Version"  ),
    SKIN        ("qnext.skin"      , "Skin"     ),
    ZONE        ("qnext.zone"      , "Zone"     ),
    REDIRECT    ("qnext.redirect"  , "Redirect" ),
    HELPDESK    ("qnext.helpdesk"  , "Help Desk");

    /**
     * @return a copy of the array of all the enum members
     */
    public static LogCategory[] getAll() {
        // Callers receive their own array, so changing it does not affect the enum.
        return values().clone();
    }

    private LogCategory(String loggerName,String displayName) {
        this.loggerName = loggerName;
        this.displayName = displayName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getDisplayName() {
        return displayName;
    }

    private String loggerName;
    private String displayName;
}
