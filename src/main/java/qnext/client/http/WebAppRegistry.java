/*
 * Maps string keys to HTTP services behind synchronized methods. register keeps a given key,
 * replacing any service already under it, or for a null key draws random 64-bit values with the
 * sign bit cleared, hex-encoded, until one is unused. generateKey runs inside register's lock, so
 * no other registration can take that key in between; unregister ignores null.
 */
package qnext.client.http;

import com.zalrelix.utility.BitStream;

import java.security.SecureRandom;
import java.util.Hashtable;

import qnext.client.implement.HTTPService;

public final class WebAppRegistry {

	private static final SecureRandom RANDOM = new SecureRandom();

	Hashtable<String, HTTPService> services;
	
	public WebAppRegistry() {
		services = new Hashtable<String, HTTPService>();
	}

	private String generateKey() {
		String key;

		do {
			key = BitStream.encodeHexString(BitStream.longToBytes(RANDOM.nextLong() & Long.MAX_VALUE));
		} while (getService(key) != null);
		
		return key;
	}
	
	public synchronized HTTPService getService(String key) {
		return services.get(key);
	}
	
	public synchronized String register(String key, HTTPService service) {
		String newkey;
		
		if (key == null) {
			newkey = generateKey();
		} else {
			newkey = key;
		}
		
		services.put(newkey, service);
		
		return newkey;
	}
	
	public synchronized void unregister(String key) {
		if (key != null) {
			services.remove(key);
		}
	}
	
}
