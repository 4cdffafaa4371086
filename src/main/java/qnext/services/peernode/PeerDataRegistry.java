/*
 * Process-wide registry of PeerDataRegistryEntry objects, each listing data classes and the
 * callback that owns them. One lookup maps a class name to the ClassLoader of the matching
 * registered class, the other maps a Class object to its entry's owner. Both scan entries in
 * registration order and return the first match, or null when nothing matches.
 */
package qnext.services.peernode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PeerDataRegistry {
    /**
     * Static and synchronized, so all callers share one list and the lookups lock it while they
     * iterate.
     */
    private static final List<PeerDataRegistryEntry> entries = Collections.synchronizedList(new ArrayList<PeerDataRegistryEntry>());

    public static void removePeerDataRegistryEntry(PeerDataRegistryEntry peerDataRegistryEntry) {
        // Entries are matched by equals, and an entry is added at most once.
        if (entries.contains(peerDataRegistryEntry)) {
            entries.remove(peerDataRegistryEntry);
        }
    }

    public static void addPeerDataRegistryEntry(PeerDataRegistryEntry peerDataRegistryEntry) {
        if (!entries.contains(peerDataRegistryEntry)) {
            entries.add(peerDataRegistryEntry);
        }
    }

    /**
     * Matches Class.getName, the fully qualified binary name, and returns that registered class's
     * loader.
     */
    public static ClassLoader findPeerDataRegistryEntry(String className) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); ++i) {
                PeerDataRegistryEntry peerDataRegistryEntry = entries.get(i);
                int length = peerDataRegistryEntry.getDataList().length;
                for (int j = 0; j < length; ++j) {
                    if (!peerDataRegistryEntry.getDataList()[j].getName().equals(className)) continue;
                    return peerDataRegistryEntry.getDataList()[j].getClassLoader();
                }
            }
            return null;
        }
    }

    /**
     * Class objects are compared by equals, which for Class is identity, so a class of the same
     * name from another loader will not match.
     */
    public static PeerDataCallback findPeerDataRegistryEntry(Class dataClass) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); ++i) {
                PeerDataRegistryEntry peerDataRegistryEntry = entries.get(i);
                for (int j = 0; j < peerDataRegistryEntry.getDataList().length; ++j) {
                    if (!peerDataRegistryEntry.getDataList()[j].equals(dataClass)) continue;
                    return peerDataRegistryEntry.getOwner();
                }
            }
            return null;
        }
    }
}
