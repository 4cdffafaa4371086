/*
 * Loads a zone's main class, and the classes and resources it needs, over a peer connection, then
 * gives each registered connector its own new client instance. The worker thread started by
 * startLoading asks the nested class loader for the class. That loader checks the static class
 * cache, then a local codebase table, then sends a request through thread.send and blocks until
 * addExternalClass delivers a wrapper with the matching name or wakeClassLoader stops it. Received
 * bytes are checked against a SHA1 digest, or against per-class CRC32 values fetched from the
 * server and cached in memory and in the main cache. crcCache and classCache are static, so every
 * loader instance shares them.
 */
package qnext.client.zone;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinResourceLoader;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.ClassExtractor;
import com.zalrelix.utility.DigestTool;
import com.zalrelix.utility.Toolbox;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

import qnext.client.PeerConstants;
import qnext.client.dialog.AlertDialog;
import qnext.client.implement.PeerClient;
import qnext.client.internal.ServerResponse;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.user.ServiceInstance;
import qnext.protocol.ErrorCodes;

/**
 * This class is responsible for loading an external zone service and handing its instances to the connectors.
 */
public final class ZoneLoader
{

	/**
	 * The codebase prefix.
	 */
	protected static final String codebaseScheme="codebase", codebasePrefix=codebaseScheme + "://";
	/**
	 * Name of the main class to load; startLoading refuses to start while it is null, and
	 * resourceKey embeds it.
	 */
	private String zoneName = null;
	/**
	 * Each connector gets its own client instance, and the worker thread connects them one at a
	 * time in list order.
	 */
	private ArrayList<ZoneServiceConnector> listeners = new ArrayList<ZoneServiceConnector>();
	private ZoneLoaderRegistry registry;
	private PeerThread thread = null;
	private ZoneClassLoader classLoader = new ZoneClassLoader();
	/**
	 * Keyed by serviceCrcKey; each value maps a dotted class name to its expected CRC32 as a Long.
	 */
	private static Hashtable<String, Hashtable> crcCache = new Hashtable<String, Hashtable>();
	/**
	 * Keyed by assetKey (client name, client version, class name), so a class defined once is
	 * returned to any later loader for the same client name and version.
	 */
	private static Hashtable<String, Class> classCache = new Hashtable<String, Class>();
	/**
	 * Maps class name to class bytes; blobToTable replaces it wholesale rather than merging into
	 * it.
	 */
	private Hashtable codebaseTable = new Hashtable();
	private ServiceInstance service;
	private int zoneId;

	/**
	 * This class implements the class loader responsible for loading all external zone classes. It provides security as well as consisency verifications.
	 */
	public final class ZoneClassLoader extends ClassLoader implements SkinResourceLoader
	{

		/**
		 * Holds wrappers delivered by addWrapper; fetchExternalClass scans it by class name.
		 */
		private final List<ExternalClassWrapper> pendingClasses = Collections.synchronizedList(new ArrayList<ExternalClassWrapper>());
		private boolean stopped = false;
		/**
		 * True only while a loadClassFrom(true, ...) call runs; findClass reads it to pick generic
		 * mode.
		 */
		private boolean streamingCodebase = false;
		/**
		 * Set on the first CRC mismatch; once set, isNotStreaming is false and non-generic fetches
		 * skip the SHA1 check.
		 */
		private boolean codestreamMarked = false;
		/**
		 * Runs on the UI thread through invokeLater; the body text has %1 replaced by zoneId.
		 */
		private Runnable crcWarning = new Runnable()
		{
			@Override
			public void run()
			{
				String[] buttons =
				{ getServerServices().skin.findStringTableEntry("crc.warn.Ok") };
				String body = Toolbox.replaceAll(getServerServices().skin.findStringTableEntry("crc.warn.Body"), "%1", Integer.toString(zoneId));
				AlertDialog.doAlert(getServerServices(), Skin.findImage("Common.Warning"), "notify", getServerServices().getFrame(), body, getServerServices().skin.findStringTableEntry("crc.warn.Title"), buttons, 0);
			}
		};

		/**
		 * Stops the class loader from waiting for incoming classes.
		 */
		public synchronized void stop()
		{
			// notifyAll releases any fetchExternalClass blocked in wait, which then returns null.
			stopped = true;
			notifyAll();
		}

		private void showCrcWarning()
		{
			if (isCrcWarningSuppressed()) return;
			// tryLock(true) succeeds only for the first caller on the registry, so the alert
			// appears at most once for all loaders that share it.
			if (registry.tryLock(true)) Toolbox.invokeLater(crcWarning);
		}

		private boolean isCrcWarningSuppressed()
		{
			// The program keeps no per-zone CRC mode (nothing sets one), so the warning is never
			// suppressed and mismatched code is refused.
			return false;
		}

		/**
		 * Compares the CRC32 of every entry in codebaseTable with the server value for the
		 * wrapper's jar and version. The first mismatch or any exception shows the warning and
		 * returns false; an empty table returns true. getClassCrc returns 0 when no value is
		 * known, so such a class passes only if its real CRC is 0.
		 */
		private boolean verifyCrcs(ExternalClassWrapper w)
		{
			try
			{
				// The values and keys enumerations are walked in step, which pairs each key with
				// its data only because both walk the unchanged table in the same order.
				Enumeration e = codebaseTable.elements();
				Enumeration n = codebaseTable.keys();
				while (n.hasMoreElements())
				{
					String key = (String) n.nextElement();
					byte[] data = (byte[]) e.nextElement();
					CRC32 crc = new CRC32();
					crc.update(data);
					long value = getClassCrc(w.getJar(), w.getVersion(), key);
					if (crc.getValue() != value)
					{
						showCrcWarning();
						return false;
					}
				}
				return true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				showCrcWarning();
				return false;
			}
		}

		public boolean isNotStreaming()
		{
			return !codestreamMarked;
		}

		private void markStreaming(String className)
		{
			if (codestreamMarked) return;
			codestreamMarked = true;
			if (getServerServices().hasDebugToken("codestream")) System.out.println("Placing streamed codebase into sandbox: " + className);
		}

		/**
		 * Sends the request, then waits on this loader's monitor. wait releases the lock so the
		 * synchronized addWrapper can deliver the reply. Returns null on stop, on a reply lacking
		 * data or digest, on a failed SHA1 check, or on a rejected codebase blob.
		 */
		public synchronized ExternalClassWrapper fetchExternalClass(String className, boolean isClass, boolean genericMode)
		{
			if (stopped) return null;
			try
			{
				if (isClass)
				{
					String requestTarget = genericMode ? codebasePrefix + className : className;
					// The message body is the client name and the target, separated by a form
					// feed.
					thread.send(new PeerWrapper(PeerConstants.BZI_LOAD_CLASS, getClientName() + '\f' + requestTarget, thread.outbox));
				}
				else
				{
					thread.send(new PeerWrapper(PeerConstants.BZI_LOAD_RESOURCE, getClientName() + '\f' + className, thread.outbox));
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			ExternalClassWrapper cls = null;
			// The list is scanned again after every wake-up, because notifyAll also fires for
			// wrappers meant for other waiting requests.
			while (cls == null && !stopped)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
				synchronized (pendingClasses)
				{
					for (int i = 0; i < pendingClasses.size(); i++)
					{
						ExternalClassWrapper w = pendingClasses.get(i);
						if (w != null && w.getClassName().equals(className))
						{
							cls = w;
							break;
						}
					}
				}
			}
			if (stopped) return null;
			// A wrapper with no data or no digest counts as not found.
			if (cls.getClassData() == null || cls.getDigest() == null) cls = null;
			// The SHA1 check applies only to single-item replies, and only while no mismatch has
			// been marked.
			if (cls != null && !genericMode && isNotStreaming())
			{
				new DigestTool();
                try
                {
                    boolean result = DigestTool.verifyDataDigest("SHA1", cls.getDigest(), cls.getClassData());
                    if (!result) cls = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    cls = null;
                }
			}
			// A codebase blob carries the scheme name in its digest field instead of a hash.
			if (genericMode && (cls != null && cls.getDigest().equals(codebaseScheme)))
			{
				codebaseTable = ClassExtractor.blobToTable(cls.getClassData());
				if (!verifyCrcs(cls))
				{
					if (isCrcWarningSuppressed())
					{
						markStreaming(className);
					}
					else
					{
						cls = null;
					}
				}
				else
				{
					if (getServerServices().hasDebugToken("codestream")) System.out.println("Storing cached client local codebase: " + className);
					// Cached under codeTableKey so findClass can reuse the blob on a later
					// streaming load; the "codebase" debug token turns this caching off.
					if (!getServerServices().hasDebugToken("codebase")) getServerServices().getMainCache().putAsset(codeTableKey(className, cls.getVersion()), cls.getClassData(), -1);
				}
				if (cls != null)
				{
					// From here on, the wrapper carries only the requested class's bytes, taken
					// from the blob's table.
					cls.classData = (byte[]) codebaseTable.get(className);
					cls.className = className;
				}
			}
			// A class whose bytes miss the server CRC is still returned, but it marks streaming,
			// which disables SHA1 checks on later non-generic fetches.
			if (cls != null && isClass)
			{
				CRC32 crc = new CRC32();
				crc.update(cls.getClassData());
				long value = getClassCrc(cls.getJar(), cls.getVersion(), cls.getClassName());
				if (crc.getValue() != value) markStreaming(className);
			}
			return cls;
		}

		public synchronized void addWrapper(ExternalClassWrapper wrapper)
		{
			// Wakes every waiting fetch; each one looks for its own name in the list.
			pendingClasses.add(wrapper);
			notifyAll();
		}
        public String resolveResource(String name)
        {
            return name;
        }

		/**
		 * Runs privileged so the cache read uses this loader's permissions even when zone code is
		 * on the stack.
		 */
		private byte[] loadAsset(final String key)
		{
			return AccessController.doPrivileged(new PrivilegedAction<byte[]>()
			{
				public byte[] run()
				{
					// Reads with the service's jar version, whereas storeAsset writes with the
					// wrapper's version.
					return getServerServices().getMainCache().getAsset(resourceKey(key, service.getJarVersion()));
				}
			});
		}

		private void storeAsset(final String key, final ExternalClassWrapper w)
		{
			AccessController.doPrivileged(new PrivilegedAction<Object>()
			{
				public Object run()
				{
					getServerServices().getMainCache().putAsset(resourceKey(key, w.getVersion()), w.getClassData(), -1);
					return null;
				}
			});
		}

		/**
		 * Tries the main cache first, unless the "codebase" debug token is set, then the peer, and
		 * stores what the peer returns. Any exception is rethrown as ClassNotFoundException.
		 */
		public byte[] loadResource(String id) throws Exception
		{
			try
			{
				if (!getServerServices().hasDebugToken("codebase"))
				{
					byte[] data = loadAsset(id);
					if (data != null)
					{
						if (getServerServices().hasDebugToken("codestream")) System.out.println("Found cached client local resource: " + resourceKey(id, service.getJarVersion()));
						return data;
					}
				}
				// The peer thread delivers the replies, so it must not block waiting for one; the
				// throw ends in the catch below.
				if (Thread.currentThread() == thread) throw new ClassNotFoundException();
				ExternalClassWrapper wrapper = fetchExternalClass(id, false, false);
				if (wrapper != null)
				{
					if (!getServerServices().hasDebugToken("codebase")) storeAsset(id, wrapper);
					return wrapper.getClassData();
				}
				System.err.println("External resource not found: " + id);
				return null;
			}
			catch (Exception e)
			{
				throw new ClassNotFoundException("External Resource: " + id);
			}
		}

		private String assetKey(String className)
		{
			// E.g. client "chess", version "2" and class "a.B" give "chess:2:a.B".
			return service.getClientName() + ":" + service.getClientVersion() + ":" + className;
		}

		/**
		 * super.loadClass first delegates to the parent loader and calls findClass only for
		 * classes the parent lacks. Synchronization keeps the flag scoped to this one call.
		 */
		public synchronized Class loadClassFrom(boolean streaming, String name) throws ClassNotFoundException
		{
			streamingCodebase = streaming;
			Class cls = super.loadClass(name);
			streamingCodebase = false;
			return cls;
		}

		/**
		 * Tries, in order: the static cache, a cached codebase table (only while streaming with an
		 * empty table), the local table, then the peer.
		 */
		@Override
		public synchronized Class findClass(String id) throws ClassNotFoundException
		{
			try
			{
				Class cls = classCache.get(assetKey(id));
				if (cls != null) return cls;
				if (streamingCodebase && codebaseTable.size() == 0 && !getServerServices().hasDebugToken("codebase"))
				{
					byte[] data = getServerServices().getMainCache().getAsset(codeTableKey(id, service.getJarVersion()));
					if (data != null)
					{
						if (getServerServices().hasDebugToken("codestream")) System.out.println("Found cached client local codebase: " + id);
						codebaseTable = ClassExtractor.blobToTable(data);
					}
				}
				// The same guard as in loadResource: the peer thread must not wait for its own
				// reply.
				if (Thread.currentThread() == thread) throw new ClassNotFoundException();
				byte[] data = (byte[]) codebaseTable.get(id);
				if (data != null)
				{
					cls = defineClass(id, data, 0, data.length);
					classCache.put(assetKey(id), cls);
					return cls;
				}
				ExternalClassWrapper wrapper = fetchExternalClass(id, true, streamingCodebase);
				if (wrapper == null) throw new ClassNotFoundException();
				cls = defineClass(id, wrapper.getClassData(), 0, wrapper.getClassData().length);
				classCache.put(assetKey(id), cls);
				return cls;
			}
			catch (Exception e)
			{
				throw new ClassNotFoundException("External Service: " + id);
			}
		}

	}

	/**
	 * Told by a service connector when its connection has been set up.
	 */
	public interface ServiceCallback
	{
		public void onComplete();
	}

	/**
	 * This class loads the peer client class.
	 */
	public class LoadWorkerThread extends Thread implements ServiceCallback
	{

		/**
		 * Private, so only startLoading creates a worker.
		 */
		private LoadWorkerThread()
		{
			setName("External zone load worker thread");
		}

		public synchronized void wake()
		{
			notifyAll();
		}

		public void onComplete()
		{
			wake();
		}

		/**
		 * Loads zoneName in streaming mode and accepts it only if it is a PeerClient subtype. For
		 * each listener it creates an instance, registers this thread as the callback, connects,
		 * and waits for onComplete. Because run holds the monitor until wait, a wake from another
		 * thread during connectService blocks until the wait begins.
		 */
		@Override
		public synchronized void run()
		{
			try
			{
				Class zoneClass = classLoader.loadClassFrom(true, zoneName);
				Class peerClientClass = Class.forName("qnext.client.implement.PeerClient");
				if (peerClientClass.isAssignableFrom(zoneClass))
				{
					try
					{
						for (int i = 0; i < listeners.size(); i++)
						{
							PeerClient client = (PeerClient) zoneClass.newInstance();
							ZoneServiceConnector connector = listeners.get(i);
							connector.setListener(this);
							connector.setClient(client);
							registry.getContext().connectService(connector);
							try
							{
								wait();
							}
							catch (InterruptedException e)
							{
							}
						}
					}
					catch (Throwable e)
					{
						// Any failure during instantiation or connection disconnects the zone as
						// an invalid client.
						registry.getContext().disconnect(ZoneClientExtension.ERROR_INVALID_CLIENT);
						e.printStackTrace();
					}
				}
				else
				{
					registry.getContext().disconnect(ZoneClientExtension.ERROR_INVALID_CLIENT);
				}
			}
			catch (Throwable e)
			{
				registry.getContext().disconnect(ZoneClientExtension.ERROR_INVALID_CLIENT);
				e.printStackTrace();
			}
		}
	}

    /**
     * Creates an external zone service loader.
     * 
     * @param registry the registry.
     * @param thread the peer thread.
     * @param service the service instance.
     */
	public ZoneLoader(ZoneLoaderRegistry registry, PeerThread thread, ServiceInstance service)
	{
		this.registry = registry;
		this.service = service;
		this.thread = thread;
		// Used only in the CRC warning text.
		zoneId = thread.getUid();
	}

    /**
     * Gets the cached client services for the associated zone.
     */
	public QnextServerCore getServerServices()
	{
		// Resolved through the registry's context on every call.
		return registry.getContext().getClientContext();
	}

    /**
     * Gets the client name of the service.
     */
	public String getClientName()
	{
		return service.getClientName();
	}

    /**
     * Gets the name of the zone's main class.
     */
	public String getZoneName()
	{
		return zoneName;
	}

	private String codeTableKey(String className, String version)
	{
		// E.g. class "a.B" at version "3" gives "CodeTable:Client:a.B:3".
		return "CodeTable:Client:" + className + ':' + version;
	}

	private String resourceKey(String id, String version)
	{
		// E.g. zone "z.Main", id "img.png" and version "3" give
		// "Resource:Client:z.Main/img.png:3".
		return "Resource:Client:" + zoneName + '/' + id + ':' + version;
	}

    /**
     * Sets the name of the zone's main class.
     * 
     * @param name the name of the zone's main class.
     */
	public void setZoneName(String name)
	{
		zoneName = name;
	}

    /**
     * Adds a listener to the event dispatch list.
     * 
     * @param connector the connector.
     */
	public boolean addListener(ZoneServiceConnector connector)
	{
		return listeners.add(connector);
	}

    /**
     * Removes a listener from the event dispatch list.
     * 
     * @param connector the connector.
     */
	public boolean removeListener(ZoneServiceConnector connector)
	{
		return listeners.remove(connector);
	}

    /**
     * Starts the loading of the zone service.
     */
	public boolean startLoading()
	{
		// Loading needs a main class name, a client name and a peer thread; otherwise nothing
		// starts and false is returned.
		if (zoneName == null || service.getClientName() == null || thread == null) return false;
		new LoadWorkerThread().start();
		return true;
	}

	/**
	 * Adds a received class to the class loader.
	 * 
	 * @param w the external class wrapper.
	 */
	public void addExternalClass(ExternalClassWrapper w)
	{
		classLoader.addWrapper(w);
	}

	/**
	 * Stops the class loader.
	 */
	public void wakeClassLoader()
	{
		// The stopped flag is never reset here, so after this call every fetch on this loader
		// returns null at once.
		classLoader.stop();
	}

	private String serviceCrcKey(String jarName, String version)
	{
		return "Service:CRC:" + jarName + ':' + version;
	}

	/**
	 * Parses ";"-separated "path=crc" tokens. The key drops the six characters before "=" and
	 * turns "/" into ".", e.g. "a/B.class=123" becomes "a.B" mapped to 123L. A token with no "="
	 * or a non-numeric value makes the whole block null.
	 */
	private Hashtable parseCrcBlock(String data)
	{
		Hashtable table = new Hashtable();
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(data, ";");
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				int index = token.indexOf("=");
				if (index < 0) return null;
				String key = token.substring(0, index - 6).replace('/', '.');
				String value = token.substring(index + 1);
				table.put(key, new Long(value));
			}
			return table;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks in memory, then in the main cache (skipped under the "crc" debug token), then asks the
	 * server. Returns 0 on any failure, error code or unknown class.
	 */
	private long getClassCrc(String jar, String version, String className)
	{
		try
		{
			String key = serviceCrcKey(jar, version);
			Hashtable table = crcCache.get(key);
			if (table == null)
			{
				byte[] data = null;
				if (!getServerServices().hasDebugToken("crc")) data = getServerServices().getMainCache().getAsset(key);
				if (data == null)
				{
					if (getServerServices().hasDebugToken("crc")) System.out.println("Requesting server CRC block on: " + jar + " version " + version);
					ServerResponse r = getServerServices().serverLayer.getClassCRCBlock(jar, version);
					if (r.getErrorCode() != ErrorCodes.OPERATION_COMPLETED) return 0;
					table = parseCrcBlock((String) r.getServerData());
					if (table == null) return 0;
					// Stores the parsed table serialized, so later runs read it back with
					// bytesToObject instead of asking the server.
					if (!getServerServices().hasDebugToken("crc")) getServerServices().getMainCache().putAsset(key, BitStream.objectToBytes(table), -1);
				}
				else
				{
					table = (Hashtable) BitStream.bytesToObject(data);
				}
				if (table != null) crcCache.put(key, table);
			}
			if (table == null) return 0;
			Long crc = (Long) table.get(className);
			if (crc == null) return 0;
			return crc.longValue();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return 0;
		}
	}

}
