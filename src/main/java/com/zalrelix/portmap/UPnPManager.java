package com.zalrelix.portmap;

import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Logger;
import com.zalrelix.utility.QnextPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for interfacing with UPnP devices.
 */
public final class UPnPManager
{
	protected static final boolean DEBUG = false;
	/**
	 * Used only by main to add, look up and remove a test mapping.
	 */
	private static final int PORT = 5500;
	
    private static Logger logger = new Logger();
    protected static ThreadGroup threadGroup = new ThreadGroup("Acme UPnP");
	/**
	 * Created eagerly; the private constructor allows no other instance.
	 */
	private static UPnPManager instance = new UPnPManager();
	private DeviceDiscovery discovery;
	private PortMapper portMapper;

	/**
	 * synchronizedList guards single calls only. Iteration must hold the list's lock, as
	 * notifyStatus does.
	 */
	private final List<StatusListener> listeners = Collections.synchronizedList(new ArrayList<StatusListener>());
    /**
     * Incremented for each root device added and decremented by the removal listeners; it is only
     * tested for being above zero.
     */
    private int deviceCount = 0;
	private UPnPManager(){}
	
	public static Logger getLogger()
	{
		// With a security manager installed, every call requires the UPnP Manager permission.
		if (System.getSecurityManager() != null)
			System.getSecurityManager().checkPermission(new QnextPermission("UPnP Manager"));

		return logger;
	}

    /**
     * Helper method to notifiy status listeners that a status event has occurred.
     * 
     * @param code
     */
    protected void notifyListeners(int code)
    {
        notifyStatus(code, null);
    }
    
    /**
     * Helper method to alert specific listeners of a status change.
     * 
     * @param code
     * @param listener
     */
    protected void notifyStatus(final int code, final StatusListener listener)
    {
        // Each notification runs on its own background task, so listener callbacks never run on
        // the caller's thread.
        BackgroundTask bt = new BackgroundTask(threadGroup, "Status Update", true)
        {
            @Override
            public void performTask()
            {
                // A non-null listener receives only this code; otherwise all registered listeners
                // receive it.
                if (listener != null)
                    listener.onStatusChanged(code);
                else
                    synchronized (listeners)
                    {
                        for (int i = 0; i < listeners.size(); i++)
                            listeners.get(i).onStatusChanged(code);
                    }
            }
        };
        
        bt.start();
    }
	
	/**
	 * Adds a UPnP status listener.
	 * <P>
	 * A status change event will be notified to this listener.  If a device is already present
	 * a status success will be notified immediately to this listener.
	 * 
	 * @param listener
	 */
	public void addStatusListener(StatusListener listener)
	{
	    // Duplicates are ignored. A new listener misses broadcasts for devices added earlier, so
	    // it gets its own STATUS_ROOT_ADDED when a device already exists.
	    if (! listeners.contains(listener))
	    {
    		if (deviceCount > 0)
    		    notifyStatus(StatusListener.STATUS_ROOT_ADDED, listener);
    		
    		listeners.add(listener);
	    }
	}
	
	/**
	 * Removes a UPnP status listener.
	 * 
	 * @param listener
	 */
	public void removeStatusListener(StatusListener listener)
	{
        listeners.remove(listener);
	}

	public static UPnPManager getInstance()
	{
		if (System.getSecurityManager() != null)
			System.getSecurityManager().checkPermission(new QnextPermission("UPnP Manager"));
		
		return instance;
	}
	
	public PortMapper getPortMapper()
	{
	    return portMapper;
	}
	
	public void start()
	{
		// Only the first call creates discovery and the port mapper; later calls do nothing.
		if (discovery == null)
		{
		    discovery = new DeviceDiscovery();
			portMapper = new PortMapper(discovery);

			try
			{
    			discovery.addListener(new RootDeviceAddedListener()
    			{
    				@Override
    				public void onRootDeviceAdded(RootDeviceInfo rootDevice)
    				{
    				    try
    				    {
                            // Counted before processing, so the device still counts when
                            // addWanServices fails.
                            deviceCount++;

        		        	UPnPManager.getLogger().println("UPnP - Manager processing root device");
        					
        					// Add any known WANIPConnection or WANPPPConnection devices to the port mapper
        					addWanServices(rootDevice.getRootDevice());
        
        					UPnPManager.getLogger().println("UPnP - Manager notifiying listeners of root addition");

        					notifyListeners(StatusListener.STATUS_ROOT_ADDED);
    				    }
    				    catch (Throwable t)
    				    {
    				        UPnPManager.getLogger().println("UPnP - Manager failed processing root device: " + t);
    				    }
    				}
    			});
			}
			catch (Throwable t)
            {
			    
            }
		}
	}
	
	private UPnPService[] findWanServices(DeviceDescriptor device)
	{
	    // Slot 0 holds the IP service and slot 1 the PPP service. Either may be null, and both are
	    // null without a WANConnectionDevice.
	    UPnPService[] services = new UPnPService[2];

	    DeviceDescriptor subDevice = device.findDevice("urn:schemas-upnp-org:device:WANConnectionDevice:1");
	    
		if (subDevice != null)
		{
		    services[0] = subDevice.getService("urn:schemas-upnp-org:service:WANIPConnection:1");
		    services[1] = subDevice.getService("urn:schemas-upnp-org:service:WANPPPConnection:1");
		}
		
		return services;
	}

	private void addWanServices(DeviceDescriptor rootDevice) throws ActionException
	{
	    rootDevice.getRoot().addListener(new RootDeviceStatusListener()
	    {
	        public void onStatusChanged(RootDeviceInfo rootDevice, boolean removed)
	        {
	            deviceCount--;
	        }
	    });

	    UPnPService[] services = findWanServices(rootDevice);

	    for (int i = 0; i < services.length; i++)
	    {
    		if (services[i] != null)
    		{
    		    // Only the IP and PPP service types reach here, and createServiceHandler returns
    		    // an IPConnectionService for both.
    		    final IPConnectionService connection = (IPConnectionService)services[i].createServiceHandler();
    
    		    rootDevice.getRoot().addListener(new RootDeviceStatusListener()
    		    {
                    public void onStatusChanged(RootDeviceInfo rootDevice, boolean isAdded)
                    {
                        portMapper.removeConnection(connection);
                        
                        notifyListeners(StatusListener.STATUS_SERVICE_REMOVED);
                    } 		        
    		    });

				portMapper.addConnection(connection);
    		}
	    }
	}
	
	/**
	 * A console listener for the logger.
	 */
	public static class ConsoleLogListener implements Logger.LoggerListener
	{
    	public void logUpdated()
        {
    		// Prints the logger's accumulated data on every update.
    		System.out.print(UPnPManager.getLogger().getData());
        }
	}
	
	/**
	 * Main method for UPnP testing.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		try
		{
	        logger.setListener(new ConsoleLogListener());

			UPnPManager.getInstance().start();
			
			// Allows 8 seconds for discovery to find a device before using the port mapper, which
			// start has already created.
			Thread.sleep(8000);
			
			// Add a port mapping
        	UPnPManager.getInstance().getPortMapper().addPortMapping(PORT, true, false, "Acme");
			
			// Check if the mapping is there
			PortMapping pm = UPnPManager.getInstance().getPortMapper().findPortMapping(PORT, true);

			if (pm != null)
			    System.out.println(pm.toString());
			else
			    System.out.println("Unable to get port map report");
			
			// Delete mapping
        	UPnPManager.getInstance().getPortMapper().removePortMapping(PORT, true);
			pm = UPnPManager.getInstance().getPortMapper().findPortMapping(PORT, true);

        	if (pm != null)
            	System.out.println(pm.toString());
        	else
            	System.out.println("Unable to get port map report");
		}
		catch (InterruptedException ex){}
	}
}
