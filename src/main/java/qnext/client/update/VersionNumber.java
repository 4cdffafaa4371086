package qnext.client.update;

import java.util.StringTokenizer;

/**
 * This utility class allows parsing of major/minor version numbers in format
 * "maj.min.patch.build".
 */
public class VersionNumber {

    public static final int INDEX_MAJOR = 0, INDEX_MINOR = 1;
    public static final int INDEX_PATCH = 2, INDEX_BUILD = 3;
    public static final int INDEX_EXTRA = 4;

    /**
     * Always four entries, because parseParts always returns a four-element array.
     */
    int[] parts = null;

    public VersionNumber(String version) {
        parts = parseParts(version);
    }

    @Override
    public String toString() {
        return parts[INDEX_MAJOR] + "." + parts[INDEX_MINOR] + "." +
                parts[INDEX_PATCH] + "." + parts[INDEX_BUILD];
    }

    /**
     * Are the version numbers exactly the same. 
     */
    public boolean sameAs(VersionNumber other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                return false;
            }
        }
        return true;
    }

    public int[] getParts() {
        return parts.clone();
    }

    /**
     * Compares two versions. 
     * NOTE: Version 1.5.0 is considered greater than 1.5.2
     */
    public int compareTo(VersionNumber other) {
        // Ordering is descending: returns -1 when this version has the larger part, 1 when it has
        // the smaller, checking major first.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > other.parts[i]) {
                return -1;
            } else if (parts[i] < other.parts[i]) {
                return 1;
            }
        }
        return 0;
    }

    public static int[] parseParts(String v) {
        int[] parts = new int[] {1, 0, 0, 0};

        try {
            StringTokenizer t = new StringTokenizer(v, ".");
            int tokens = t.countTokens();
            if ((tokens < 1) || (tokens > 4)) {
                // There are too many tokens
                return parts;
            }
            for (int i = 0; i < tokens; i++) {
                parts[i] = Integer.parseInt(t.nextToken());
            }

        } catch (Exception e) {
            // There was an error parsing the version
        }

        return parts;
    }
}
