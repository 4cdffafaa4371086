/*
 * Holds game launchers under string keys made from random longs: register draws keys until one is
 * unused and stores the launcher, unregister removes it, and every public method synchronizes on
 * the registry.
 */
package qnext.client.izones;

import com.zalrelix.utility.BitStream;

import java.util.Hashtable;

public final class HostRegistry {

	private Hashtable<String, GameLauncher> hosts = new Hashtable<String, GameLauncher>();

	private String generateKey() {
		String key;
		while (true) {
			double d = Math.random();
			d *= (double) Long.MAX_VALUE;
			long r = (long) d;
			key = BitStream.encodeHexString(BitStream.longToBytes(r));
			// Loops until no launcher holds the key; the nested getHost call re-enters the lock
			// that register already holds.
			if (getHost(key) == null)
				return key;
		}
	}

	public synchronized GameLauncher[] getHosts() {
		GameLauncher[] hostList = new GameLauncher[hosts.size()];

		hosts.values().toArray(hostList);

		return hostList;
	}

	public synchronized GameLauncher getHost(String key) {
		return hosts.get(key);
	}

	public synchronized String register(GameLauncher host) {
		String k = generateKey();
		hosts.put(k, host);
		return k;
	}

	public synchronized void unregister(String key) {
		if (key != null)
			hosts.remove(key);
	}

}
