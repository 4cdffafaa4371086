package qnext.client.helpdesk;

import com.zalrelix.utility.BitStream;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * The help desk registry contains all registered help desk hosts.
 */
public final class HelpDeskRegistry {
	private Hashtable<String,HelpDeskHost> sessions = new Hashtable<String,HelpDeskHost>();
	private final SecureRandom random = new SecureRandom();

	private String generateId() {
		String id;
		
		do {
			// Masking clears the sign bit, so ids come from non-negative longs. The loop draws
			// again if an id is already registered. get re-enters the lock that register already
			// holds.
			id = BitStream.encodeHexString(BitStream.longToBytes(random.nextLong() & Long.MAX_VALUE));
		}
		while (get(id) != null);
		
		return id;
	}
	
	/**
	 * Get list of currently active help desk hosts.
	 * 
	 * @return list of host objects
	 */
	public synchronized HelpDeskHost[] getHosts() {
		// Returns a copy taken under the lock, so callers can iterate without holding it.
		HelpDeskHost sessions_[] = new HelpDeskHost[sessions.size()];
		
		sessions.values().toArray(sessions_);
		
		return sessions_;
	}
	
	/**
	 * Get help desk host via registered identifier.
	 * 
	 * @param id host identifier
	 * @return host object or null
	 */
	public synchronized HelpDeskHost get(String id) {
		return sessions.get(id);
	}
	
	/**
	 * Register help desk host.
	 * 
	 * @param host host to register
	 * @return host identifier
	 */
	public synchronized String register(HelpDeskHost host) {
		String id = generateId();
		
		sessions.put(id,host);
		
		return id;
	}
	
	/**
	 * Unregister help desk host.
	 * 
	 * @param id registered host identifier
	 */
	public synchronized void unregister(String id) {
		if (id != null) {
			sessions.remove(id);
		}
	}
}
