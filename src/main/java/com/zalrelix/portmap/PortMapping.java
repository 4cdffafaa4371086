package com.zalrelix.portmap;

/**
 * Class for representing the state of a port map.
 */
public final class PortMapping
{
    /**
     * Immutable: every field is set once in the constructor and only read afterwards.
     */
    private int port;
    private boolean tcp;
    private String host;
    private String description;
    private boolean enabled;
    
    protected PortMapping(int port, boolean tcp, String host, String description, boolean enabled)
    {
        this.port = port;
        this.tcp = tcp;
        this.host = host;
        this.description = description;
        this.enabled = enabled;
    }
    
    @Override
    public String toString()
    {
        // Protocol prints as TCP when tcp is true, otherwise UDP, e.g. "Port: 5500 TCP, Host: ...,
        // Enabled: true, Desc: ...".
        return "Port: " + port + 
                (tcp ? " TCP" : " UDP") + 
                ", Host: " + host + 
                ", Enabled: " + enabled +                
        		", Desc: " + description;
    }
    
    /**
     * Is this a TCP port (UDP if false).
     * 
     * @return
     */
    public boolean isTcp()
    {
        return tcp;
    }
    
    /**
     * Is this mapping enabled
     * @return
     */
    public boolean isEnabled()
    {
    	return enabled;
    }
    
    /**
     * Returns the port number.
     * 
     * @return
     */
    public int getPort()
    {
        return port;
    }
    
    /**
     * Returns the host the mapping routed to
     * @return
     */
    public String getHost()
    {
    	return host;
    }

    /**
     * Returns a text description for the port.
     * 
     * @return
     */
    public String getDescription()
    {
        return description;
    }
}
