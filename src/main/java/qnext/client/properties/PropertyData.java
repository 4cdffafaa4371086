/*
 * Holds the display strings for one account in the properties dialog, filled by load from an
 * optional DataRecord plus live state read from the current account entry. setFoundItem copies
 * profile fields from the record's numbered values and reformats the birth date; refresh passes
 * null, which leaves those fields as they were. Status, shared zones, connection names and proxy
 * names are reread on every load from the ban list, peer list, zones and proxy registry.
 * getCacheData serializes the last record given so the query thread can cache it.
 */
package qnext.client.properties;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.protocol.DataRecord;

public class PropertyData
{
    private PeerPropertiesDialog context;

    /**
     * Zero marks an empty instance in toString.
     */
    protected int    acctUID;
    protected String username     = "";
    protected String uid          = "";
    protected String firstname    = "";
    protected String middlename    = "";
    protected String lastname     = "";
    protected String email        = "";
    protected String gender       = "";
    protected String dob          = "";
    protected String status       = "";

    protected String address      = "";
    protected String city         = "";
    protected String state        = "";
    protected String country      = "";
    protected String zip          = "";
    protected String home         = "";
    protected String business     = "";
    protected String cell         = "";
    protected String fax          = "";
    protected ArrayList shareFrom = new ArrayList();
    protected ArrayList shareWith = new ArrayList();
    /**
     * load fills these with PeerThread objects and then replaces each with its name, so after load
     * they hold strings.
     */
    protected Object[]    connects = new Object[0];
    protected Object[]    proxy = new Object[0];
    /**
     * Last non-null record passed to load; a later refresh keeps it, so getCacheData still returns
     * it.
     */
    private DataRecord foundItem = null;

    protected PropertyData(PeerPropertiesDialog context, int accountUID)
    {
        this.context = context;
        acctUID      = accountUID;
    }

    public String toString()
    {
        if (acctUID == 0)
        {
            return "Property Data - Empty";
        }
        else
        {
            return "Property Data UID - " + acctUID;
        }
    }

    private void load(DataRecord item)
    {
        // Read before the null check, so even refresh needs a dialog with a server and skin.
        Skin skin = context.getServer().skin;
        if (item != null)
        {
            foundItem = item;
            username  = item.getValue2();
            uid       = "" + acctUID;
            firstname = item.getValue3();
            middlename = item.getValue5();
            lastname  = item.getValue4();
            email     = item.getValue6();
            // "1" maps to the male label, "2" to the female label, anything else to an empty
            // string.
            gender =
                (item.getValue7().equals("1") ? skin.findStringTableEntry(
                    "node.status.male") :
                 item.getValue7().equals("2") ? skin.findStringTableEntry(
                    "node.status.female") : "");
            dob = "";
            if ( (item.getValue8() != null) &&
                (item.getValue8().length() > 0))
            {
                int year = 0;
                int month = 0;
                int day = 0;
                try
                {
                    // Fixed offsets 0-4, 5-7 and 8-10 match a YYYY-MM-DD layout; if parsing stops
                    // partway, the remaining parts stay 0 and are clamped below.
                    year = Integer.parseInt(item.getValue8().
                        substring(0, 4));
                    month = Integer.parseInt(item.getValue8().
                        substring(5, 7));
                    day = Integer.parseInt(item.getValue8().
                        substring(8, 10));
                }
                catch (Exception x)
                {
                }

                // Clamps to 1900 through the current year, month 1-12, day 1-31; an unparseable
                // value such as "abc" becomes January 1, 1900.
                year = Math.min(Math.max(1900, year),
                                Calendar.getInstance().get(Calendar.YEAR));
                month = Math.min(Math.max(1, month), 12);
                day = Math.min(Math.max(1, day), 31);
                Calendar cal = Calendar.getInstance();
                // Lenient mode rolls impossible days forward instead of throwing: "1975-06-31"
                // becomes July 1, 1975.
                cal.setLenient(true);
                cal.set(year, month - 1, day);
                // Long date style in the default locale, so the text depends on where the client
                // runs.
                dob = DateFormat.getDateInstance(DateFormat.LONG).
                    format(cal.getTime());
            }
            address   = item.getValue12();
            city      = item.getValue10();
            state     = item.getValue11();
            country   = item.getValue9();
            zip       = item.getValue13();
            home      = item.getValue14();
            business  = item.getValue15();
            cell      = item.getValue16();
            fax       = item.getValue17();
        }
        // Defaults to "none"; a ban takes precedence over the friend or visitor status of a known
        // peer node.
        status = skin.findStringTableEntry("node.status.none");
        if (context.getServer().getAccountManager().getCurrentEntry().getBanned()
            .findBan(acctUID) != null)
        {
            status = skin.findStringTableEntry("node.status.banned");
        }
        else
        {
            PeerNode peerNode = context.getServer().getAccountManager().
                getCurrentEntry().getPeers().
                findNodeByUid(acctUID);
            if (peerNode != null)
            {
                if (peerNode.isKnownPeer())
                {
                    status = skin.findStringTableEntry("node.status.friend");
                }
                else
                {
                    status = skin.findStringTableEntry("node.status.visitor");
                }
            }
        }
        // The local shadows the field; the field is replaced only when a list comes back, so a
        // null result keeps the previous list.
        ArrayList shareFrom = context.getServer().getAccountManager().
            getCurrentEntry().getPeers().getExternalZones(acctUID);
        if (shareFrom != null)
        {
            this.shareFrom = shareFrom;
        }
        ArrayList shareWith = context.getServer().getAccountManager().
            getCurrentEntry().collectZones(acctUID);
        if (shareWith != null)
        {
            this.shareWith = shareWith;
        }
        connects = context.getServer().getAccountManager().getCurrentEntry().
            getPeers().getNodeChildren(acctUID);
        if (connects == null)
        {
            connects = new Object[0];
        }
        // Each element is cast to PeerThread and replaced in the same array by its name; a
        // non-PeerThread element throws ClassCastException.
        for (int k = 0; k < connects.length; k++)
        {
            connects[k] = ( (PeerThread) connects[k]).getName();
        }
        proxy = context.getServer().getProxyConnection().getProxyRegistry().findByClientId(acctUID);
        if (proxy == null)
        {
            proxy = new Object[0];
        }
        for (int k = 0; k < proxy.length; k++)
        {
            proxy[k] = ( (PeerThread) proxy[k]).getName();
        }
    }

    protected void refresh()
    {
        load(null);
    }

    protected void setFoundItem(DataRecord item)
    {
        load(item);
    }

    /**
     * Null until a record has been loaded, which tells the caller there is nothing to cache.
     */
    protected byte[] getCacheData()
    {
        if (foundItem != null)
        {
            return BitStream.objectToBytes(foundItem);
        }
        return null;
    }

}
