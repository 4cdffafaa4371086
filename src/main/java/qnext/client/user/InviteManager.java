/*
 * Holds invitation records, each an id with a time, in a synchronized list, and writes them out as
 * an XML block. addInvite updates the time of an existing key instead of adding a second record,
 * so a key added only through it appears once. addInvite and findInvite lock the list for the
 * whole lookup so the scan sees a stable list.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import qnext.client.server.QnextServerCore;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * InviteManager.<P>
 * 
 */
public final class InviteManager {

    private final List<PeerUserInvite> invites;

    /**
     * InviteManager.<P>
     */
    public InviteManager() {
        invites = Collections.synchronizedList(new ArrayList<PeerUserInvite>());
    }

    /**
     * addInvite.<P>
     * @param key invitation key.
     * @param time invitation time.
     * @return true if added
     */
    public boolean addInvite(String key, long time) {
        synchronized (invites) {
            PeerUserInvite inv = findInvite(key);
            if (inv != null) {
                inv.setTime(time);
            }
            // Returns false for an existing key even though its time was just updated.
            return (inv == null) && invites.add(new PeerUserInvite(key, time));
        }
    }

    /**
     * removeInvite.<P>
     * @param key invitation key.
     * @return true if removed
     */
    public boolean removeInvite(String key) {
        PeerUserInvite inv = findInvite(key);
        // Returns false when no record has the key; otherwise it removes the record that was
        // found.
        return (inv != null) && invites.remove(inv);
    }

    /**
     * findInvite.<P>
     * @param key invitation key.
     * @return found or <code>null</code>
     */
    public PeerUserInvite findInvite(String key) {
        synchronized (invites) {
            for (int i = 0; i < invites.size(); i++) {
                PeerUserInvite inv = invites.get(i);
                // Ids are compared case-sensitively.
                if (inv.getId().equals(key)) {
                    return inv;
                }
            }
            return null;
        }
    }

    /**
     * Writes the invitations as XML.
     */
    public void writeInvites(QnextServerCore server, OutputStreamWriter out, int indent) throws IOException {
        // With a starting indent of n, the invitations tag is at n, each invite at n+1 and its id
        // and time at n+2. The decrements bring indent back to n for the closing tag.
        server.writeIndented(out, indent++, "<invitations>");
        synchronized (invites) {
            for (int i = 0; i < invites.size(); i++) {
                PeerUserInvite inv = invites.get(i);
                server.writeIndented(out, indent++, "<invite>");
                // Only the id is XML-encoded; the time is a number and needs no escaping.
                server.writeIndented(out, indent, "<id>" + Utility.xmlEncode(inv.getId()) + "</id>");
                server.writeIndented(out, indent, "<time>" + inv.getTime() + "</time>");
                --indent;
                server.writeIndented(out, indent, "</invite>");
            }
        }
        --indent;
        server.writeIndented(out, indent, "</invitations>");
        // Ends the block with an empty line at indent 0.
        server.writeIndented(out, 0, "");
    }
}
