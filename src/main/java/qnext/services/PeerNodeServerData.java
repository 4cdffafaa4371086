/*
 * Rebuilds the uid, version and data entries that DefaultPeerNodeMenu saves as tagged "key=value"
 * lines. It keeps only keys that start with that menu's name plus a dot. The constructor does all
 * the parsing, and isValid then reports whether all three values were found.
 */
package qnext.services;

import java.util.ArrayList;

/**
 * <p>Description: PeerNodeServerData (This is a temporary object that is created and destroyed to read the object's setting data saved on the server)</p>
 */

public class PeerNodeServerData {

    private int uid = 0;
    private String version = null;
    private String data = null;

    public PeerNodeServerData(DefaultPeerNodeMenu nodeMenu, ArrayList<String> serverData) {
        for (int i = 0; i < serverData.size(); i++) {
            String line = serverData.get(i);
            int seperator = line.indexOf('=');
            // A line with no '=' or an empty key is skipped. The value runs from the first '=' to
            // the end, so "Default Peer Node Menu.data=a=b" yields "a=b".
            if (seperator > 0) {
                String key = line.substring(0, seperator);
                String value = line.substring(seperator + 1);
                parseEntry(nodeMenu, key, value);
            }
        }
    }

    private void parseEntry(DefaultPeerNodeMenu nodeMenu, String key, String value) {
        String prefix = nodeMenu.getName() + ".";
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length()).trim();
            if (key.equals(DefaultPeerNodeMenu.SD_UID)) {
                // A non-numeric uid makes parseInt throw out of the constructor. When a key
                // repeats, the later line wins.
                this.uid = Integer.parseInt(value);
            } else if (key.equals(DefaultPeerNodeMenu.SD_VERSION)) {
                this.version = value;
            } else if (key.equals(DefaultPeerNodeMenu.SD_DATA)) {
                this.data = value;
            }
        }
    }

    public boolean isValid() {
        // A uid of 0 counts as missing, since 0 is also the field's unset value.
        return (version != null && data != null && uid != 0);
    }

    public String getData() {
        return data;
    }

    public String getVersion() {
        return version;
    }

    public int getUID() {
        return uid;
    }
}
