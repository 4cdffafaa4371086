package qnext.client.server;

import java.util.logging.Level;

import qnext.client.PeerConstants;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;

public class PingMonitor
{
    private boolean pingPending = false;
    private boolean enabled = true;
    private long lastPingTime = 0;
    private boolean active = true;
    private int missedPings = 0;
    
    /**
     * Sets active ping management property.
     * 
     * @param activity  the new active state; a change clears the pending ping
     */
    public void setActive(boolean activity)
    {
        if (active != activity) {
            setPingPending(false);
            active = activity;
        }
    }
    
    /**
     * Returns active ping management property.
     * 
     * @return  the active state
     */
    public boolean isActive()
    {
        return active;
    }
    
    /**
     * Sets ping management enabled property.
     * 
     * @param enabled  if true, pings are enabled
     */
    protected void setEnabled(boolean enabled) 
    {
        this.enabled = enabled;
    }
    
    /**
     * Returns ping management enabled property.
     * 
     * @return  true if ping management is enabled and active
     */
    protected boolean isPingEnabled()
    {
        return enabled && isActive();
    }
    
    /**
     * Returns ping pending property.
     * 
     * @return  true if ping management property is waiting for a 
     * ping from peer
     */
    private boolean isPingPending()
    {
        return pingPending;
    }
    
    /**
     * Sets ping pending property.
     * 
     * @param pending  true if ping management property is waiting for a 
     * ping from peer
     */
    public void setPingPending(boolean pending)
    {
        pingPending = pending;
    }
    
    /**
     * Returns true if the last ping has timed out and has not been 
     * received in the last time out interval.
     * 
     * @return  true if last ping has timed out
     */
    private boolean isTimedOut()
    {
        if (isPingEnabled() && isPingPending()) 
            return (System.currentTimeMillis() - lastPingTime) > PeerConstants.PONG_TOLERANCE;
        return false;
    }
    
    /**
     * Sends a ping through the data parser of <code>thread</code>.
     *  
     * @param thread    used to identify the client to be pinged
     */
    private void sendPing(PeerThread thread)
    {
        if (!isActive())
            return;
        
        pingPending = true;
        lastPingTime = System.currentTimeMillis();
        
        thread.getDataParser().sendPing();
    }
    
    /**
     * Checks the ping status of the connection of <code>thread</code> and
     * sends a new ping every thirteenth check while none is pending.
     * 
     * @param thread    the active client thread link to be queried
     * 
     * @return  <code>false</code> if the last ping has timed out, otherwise <code>true</code>
     */
    protected boolean checkPing(PeerThread thread)
    {
        if (!isPingEnabled())
            return true;
        
        if (isTimedOut()) 
        {
            DebugLoggers.getLogger(LogCategory.CONNECT).log(Level.INFO, "Client pinged out: " + thread);
            
            return false;
        }
        if (isPingPending())
            return true;
        if (missedPings++ < PeerConstants.PING_ITERATE)
            return true;
        missedPings = 0;

        if (thread.getDataParser() != null) 
            sendPing(thread);
        
        return true;
    }
}
