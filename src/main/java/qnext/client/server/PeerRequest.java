/*
 * Describes one pending peer connection request: a type constant, a unique non-zero id, its
 * creation time, optional object, int and string parameters, and an optional callback and peer
 * thread. The ConnectorPool passed in is only consulted to keep the id unused; the request is not
 * added to it here.
 */
package qnext.client.server;

public class PeerRequest 
{
    /**
     * Requests older than 300000 ms, five minutes, count as expired.
     */
    public static final int TIMEOUT_MS = 300000;
    
    public static final int TYPE_PROXY_REDIRECT = 1;
    public static final int TYPE_DUPLICATE_CONNECTION = 2;
    public static final int TYPE_CLIENT_CONNECTION = 3;
    public static final int TYPE_URL_CONNECTION = 4;
    public static final int TYPE_PROXY_CALLBACK = 5;
    
    private int type = 0;
    private int id = 0;
    private long createdAt = 0;
    private Object[] params = null;
    private int[] intParams = null;
    private String[] stringParams = null;
    
    private RequestCallback callback = null;
    private PeerThread thread = null;
    
    private boolean flag = true;
    
    public PeerRequest(ConnectorPool registry, int type) 
    {
        this.type = type;
        this.createdAt = System.currentTimeMillis();
        
        do 
        {
            // Math.random() times Integer.MAX_VALUE - 1, truncated, lies in 0 to MAX_VALUE - 2, so
            // adding one gives ids from 1 to MAX_VALUE - 1 and never 0; drawing repeats while the
            // pool already finds the id.
            this.id = ((int)(Math.random() * (Integer.MAX_VALUE - 1))) + 1;
        } 
        while (registry.findById(this.id) != null);
    }
    
    protected boolean isExpired() 
    {
        return (System.currentTimeMillis() - createdAt) > TIMEOUT_MS;
    }
    
    public int getType() 
    {
        return type;
    }
    
    public int getId() 
    {
        return id;
    }
    
    public void setFlag(boolean flag) 
    {
        this.flag = flag;
    }
    
    public boolean getFlag() 
    {
        return flag;
    }
    
    public void setCallback(RequestCallback callback) 
    {
        this.callback = callback;
    }
    
    public Object getCallback() 
    {
        return callback;
    }
    
    public void setThread(PeerThread thread) 
    {
        this.thread = thread;
    }
    
    public PeerThread getThread() 
    {
        return thread;
    }
    
    /**
     * Returns true whether or not a callback is set.
     */
    public boolean fireCallback(boolean status) 
    {
        if (callback != null) 
            callback.connectCallback(this, status);
        
        return true;
    }
    
    public void setParams(Object[] params) 
    {
        this.params = params;
    }
    
    public Object[] getParams() 
    {
        return params;
    }
    
    public void setIntParams(int[] intParams) 
    {
        this.intParams = intParams;
    }
    
    public int[] getIntParams() 
    {
        return intParams;
    }
    
    public void setStringParams(String[] stringParams) 
    {
        this.stringParams = stringParams;
    }
    
    public String[] getStringParams() 
    {
        return stringParams;
    }
    
    public interface RequestCallback 
    {
        public void connectCallback(PeerRequest request, boolean status);
    }
}
