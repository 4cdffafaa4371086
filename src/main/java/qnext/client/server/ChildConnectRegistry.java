/*
 * Keeps a list of pending HTTP processes, each tagged with a request id, a timeout and its
 * creation time, so that a later lookup by service identification and request id can claim it.
 * Both public methods are synchronized on the registry, so adding and resolving never interleave.
 * Lookup also prunes expired entries, so stale entries leave the list only when some resolve call
 * runs.
 */
package qnext.client.server;

import java.util.ArrayList;

import qnext.client.http.HTTPProcess;

public class ChildConnectRegistry 
{
    private QnextServerCore client = null;
    
    private ArrayList<ChildConnect> childConnects = new ArrayList<ChildConnect>();
    
    public ChildConnectRegistry(QnextServerCore client) 
    {
        this.client = client;
    }
    
    /**
     * Always records a new entry; the creation time is taken in the ChildConnect constructor, so
     * the timeout counts from this call.
     */
    public synchronized boolean addChildConnect(HTTPProcess connection, int requestId, int timeoutMs) 
    {
        if (client.hasDebugToken("http"))
        {
            System.out.println("Adding http child connect: " 
                + connection.getService().getIdentification() + " - " + requestId);
            System.out.println("Timeout set to: " + timeoutMs);
        }
        return childConnects.add(new ChildConnect(connection, requestId, timeoutMs));
    }
    
    public synchronized HTTPProcess resolveChildConnect(String serviceName, int requestId) 
    {
        for (int i = 0; i < childConnects.size(); i++) 
        {
            ChildConnect c = childConnects.get(i);
        
            try 
            {
                long currentTime = System.currentTimeMillis();

                // An entry expires once the elapsed time reaches its timeout: created at 1000 with
                // a 5000 ms timeout, it is dropped at 6000.
                if (currentTime - c.createdAt >= c.timeoutMs) 
                {
                    if (client.hasDebugToken("http"))
                    {
                        try
                        {
                            System.out.println("Removing expired http child connect for ID: " 
                                + c.connection.getService().getIdentification());
                            System.out.println("start = " + c.createdAt + "   end = " + currentTime);
                            System.out.println("Time elapsed since creation of child connect: " 
                                + (currentTime - c.createdAt));
                        }
                        catch (Exception ex) {}
                    }
                    
                    childConnects.remove(c);
                    
                    // After a removal the scan restarts from the head instead of continuing,
                    // because removing from the list shifts the indices of later entries.
                    return resolveChildConnect(serviceName, requestId);
                }
                
                // Request ids must match exactly and service identification ignoring case; a match
                // is removed, so each entry resolves at most once.
                if ((c.requestId == requestId) && c.connection.getService().getIdentification().equalsIgnoreCase(serviceName)) 
                {
                    if (client.hasDebugToken("http"))
                    {
                        System.out.println("Child connect resolved and removed: " 
                            + c.connection.getService().getIdentification() + " - " 
                            + c.requestId);
                    }
                    childConnects.remove(c);
                    return c.connection;
                }
            }
            catch (Exception ex)
            {
                // A failing entry is reported and skipped, and the scan goes on with the next one.
                ex.printStackTrace();
            }
        }
        
        if (client.hasDebugToken("http"))
        {
            System.out.println("Child connect unresolved: "
                + serviceName + " : " + requestId);
        }
        
        return null;
    }

    private class ChildConnect 
    {
        private HTTPProcess connection = null;
        private int requestId = 0;
        private int timeoutMs = 0;
        private long createdAt = 0;
        
        public ChildConnect(HTTPProcess connection, int requestId, int timeoutMs) 
        {
            this.connection = connection;
            this.requestId = requestId;
            this.timeoutMs = timeoutMs;
            
            this.createdAt = System.currentTimeMillis();
        }
    }
}
