package com.zalrelix.portmap;

/**
 * This class is used for UPnP status notification.
 */
public interface StatusListener
{
    /**
     * A root device has been added.
     */
    public static final int STATUS_ROOT_ADDED = 0;
    
    /**
     * A root device has been added without an expected wan connection service being found.
     */
    public static final int STATUS_SERVICE_ADDED = 1;
    
    /**
     * A root device has been removed.
     */
    public static final int STATUS_ROOT_REMOVED = 2;
    
    /**
     * A root device was removed and we've removed the wan connection service
     * as a result of this informaton.
     */
    public static final int STATUS_SERVICE_REMOVED = 3;
    
    /**
     * The UPnP status has changed.
     * 
     * @param code   Status Code
     */
    public void onStatusChanged(int code);
}
