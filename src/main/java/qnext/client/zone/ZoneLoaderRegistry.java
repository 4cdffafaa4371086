package qnext.client.zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.PeerThread;
import qnext.client.user.ServiceInstance;

/**
 * This class is a container which manages all of the zone loaders in a given zone.
 */
public class ZoneLoaderRegistry
{

	private ZoneClientExtension context = null;
	private final List<ZoneLoader> zoneList = Collections.synchronizedList(new ArrayList<ZoneLoader>());
	private boolean locked = false;

	/**
	 * Creates a new zone loader registry.
	 * 
	 * @param context the context.
	 */
	public ZoneLoaderRegistry(ZoneClientExtension context)
	{
		this.context = context;
	}

	/**
	 * Returns false once locked; locks the registry when asked to.
	 */
	protected boolean tryLock(boolean setLocked)
	{
		if (locked) return false;
		if (setLocked) locked = true;
		return true;
	}

    /**
     * Gets the context.
     */
	public ZoneClientExtension getContext()
	{
		return context;
	}

    /**
     * Gets the number of zone loaders in this registry.
     */
	public int getZoneCount()
	{
		return zoneList.size();
	}

    /**
     * Finds the zone loader associated with the client name.
     * 
     * @param name the client name.
     */
	public ZoneLoader findZone(String name)
	{
		synchronized (zoneList)
		{
			for (int i = 0; i < zoneList.size(); i++)
			{
				ZoneLoader loader = zoneList.get(i);
				if (loader.getClientName().compareTo(name) == 0) return loader;
			}
		}
		return null;
	}

    /**
     * Gets the zone loader with the specified index.
     * 
     * @param index the index.
     */
	public ZoneLoader getZone(int index)
	{
		return zoneList.get(index);
	}

    /**
     * Creates a zone loader.
     * 
     * @param thread the peer thread.
     * @param instance the service instance.
     */
	public ZoneLoader createZone(PeerThread thread, ServiceInstance instance)
	{
		ZoneLoader loader = new ZoneLoader(this, thread, instance);
		zoneList.add(loader);
		return loader;
	}

    /**
     * Removes a zone from the registry.
     * 
     * @param loader the zone loader to remove.
     */
	public boolean removeZone(ZoneLoader loader)
	{
		return zoneList.remove(loader);
	}

}
