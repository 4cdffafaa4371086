/*
 * Fetches profile data for one account on a background daemon thread started by its own
 * constructor, and hands the result to the dialog. Ordinary accounts are first looked up in the
 * main cache unless skipCache is set, then queried from the server with a one-account search whose
 * single result is cached. External subscriber and temporary email UIDs get a DataRecord built
 * from the local peer node and are never read from or written to the cache. Status text goes to
 * the dialog along the way, and the finally block calls context.setData even after an error or
 * early return.
 */
package qnext.client.properties;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import qnext.client.internal.ServerResponse;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.SubscriberNode;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;

public class PropertyQueryThread
    extends Thread
{
    private int                acctUID;
    private PeerPropertiesDialog context;
    private boolean skipCache = false;
    private String label;

    /**
     * start is the last statement, so every field is assigned before run begins on the new thread.
     */
    protected PropertyQueryThread(PeerPropertiesDialog context, int acctUID, boolean skipCache)
    {
        this.context = context;
        this.acctUID = acctUID;
        this.skipCache = skipCache;
        setName("Property query: " + acctUID);
        setDaemon(true);
        start();
    }

    private String cacheKey(int UID)
    {
        // Same key for the read and the write, so each account has one cache entry.
        return "QNextClient:PeerProperty:" + UID;
    }

    public synchronized void run()
    {
        // Created before any work so the finally block always has an object to pass to setData,
        // empty if nothing was found.
        PropertyData searchItem = new PropertyData(context, acctUID);
        try
        {
            Skin skin = context.getServer().skin;
            DataRecord[] items = null;
            if ((EmailPeerNode.isTempUid(acctUID) == false) && (SubscriberNode.isExternalUID(acctUID) == false))
            {
                // With skipCache the lookup is bypassed and the server query runs, whose result
                // then overwrites the cache entry.
                byte[] cdata = skipCache ? null : context.getServer().getMainCache().getAsset(cacheKey(acctUID));
                if (cdata != null)
                {
                    DataRecord item = (DataRecord) BitStream.bytesToObject(cdata);
                    // A cache entry that fails to deserialize falls through to the server query
                    // below.
                    if (item != null)
                    {
                        searchItem.setFoundItem(item);
                        context.showStatus(skin.findStringTableEntry("prop.data.retrieved.from"));
                        // Returning here still runs the finally block, so the dialog receives the
                        // cached data.
                        return;
                    }
                }
            }
            if (SubscriberNode.isExternalUID(acctUID))
            {
                // Assumes the node for an external UID is a SubscriberNode; any other type throws
                // ClassCastException, which the outer catch reports.
                SubscriberNode node = (SubscriberNode) (context.getServer().getAccountManager().
                    getCurrentEntry().getPeers().findNodeByUid(acctUID));
                if (node == null)
                {
                    context.showStatus(skin.findStringTableEntry(
                        "prop.error.retrieving.data"));
                    return;
                }
                String statusMessage = skin.findStringTableEntry("manage.qcast.audience.im");
                // The three placeholders take the node name, the subscriber client's protocol name
                // and the subscriber identifier.
                statusMessage = Toolbox.replaceAll(statusMessage, "%1", node.getName());
                statusMessage = Toolbox.replaceAll(statusMessage, "%2", node.getSubscriber().getClient().getProtocolName());
                statusMessage = Toolbox.replaceAll(statusMessage, "%3", node.getSubscriber().getIdentifier());
                items = new DataRecord[1];
                // Only the built message is non-empty, so the dialog shows it in place of profile
                // fields.
                items[0] = new DataRecord("", statusMessage,
                                          "", "", "", "", "", "", "", "",
                                          "", "", "", "", "", "", "", "");
                context.showStatus("");
            }
            else if (EmailPeerNode.isTempUid(acctUID))
            {
                EmailPeerNode node = (EmailPeerNode) (context.getServer().getAccountManager().
                    getCurrentEntry().getPeers().findNodeByUid(acctUID));
                if (node == null)
                {
                    context.showStatus(skin.findStringTableEntry(
                        "prop.error.retrieving.data"));
                    return;
                }
                items = new DataRecord[1];
                // Only the node name and its unique tag are filled; the other fields stay empty.
                items[0] = new DataRecord("", node.getName(),
                                          "", "", "", node.getUniqueTag(), "", "", "", "", "", "",
                                          "", "", "", "", "", "");
                context.showStatus("");
            }
            else
            {
                String statusMessage = Toolbox.replaceAll(skin.findStringTableEntry(
                    "prop.retrieving.data.from"), "%1", "" + acctUID);
                context.showStatus(statusMessage);
                AccountSearchRequest[] query = new AccountSearchRequest[1];
                query[0] = new AccountSearchRequest("" + acctUID, 1, 1,
                    1);
                ServerResponse serverResponse =
                    context.getServer().serverLayer.userSearch(query,
                    false);
                // Any other error code leaves items null, which is reported as a retrieval error
                // below.
                if (serverResponse.getErrorCode() == ErrorCodes.OPERATION_COMPLETED)
                {
                    items = (DataRecord[]) serverResponse.getServerData();
                }
                if (items == null)
                {
                    context.showStatus(skin.findStringTableEntry(
                        "prop.error.retrieving.data"));
                    return;
                }
                // Exactly one record is required; zero or several matches count as a failed
                // retrieval.
                if (items.length != 1)
                {
                    context.showStatus(skin.findStringTableEntry(
                        "prop.error.retrieving.data"));
                    return;
                }
                context.showStatus(skin.findStringTableEntry(
                    "prop.data.retrieved"));
            }
            searchItem.setFoundItem(items[0]);
            // Only server or cache results for ordinary accounts are cached; synthetic records for
            // external and email UIDs are not.
            if ((EmailPeerNode.isTempUid(acctUID) == false) && (SubscriberNode.isExternalUID(acctUID) == false))
            {
                byte[] cached = searchItem.getCacheData();
                if (cached != null)
                {
                    context.getServer().getMainCache().putAsset(cacheKey(acctUID), cached, -1);
                }
            }
        }
        catch (Throwable x)
        {
            x.printStackTrace();
            context.showStatus(context.getServer().skin.findStringTableEntry(
                "prop.error.retrieving.data"));
        }
        finally
        {
            // Runs on every path, so the dialog always gets a PropertyData, possibly with only
            // live status fields filled.
            context.setData(searchItem, skipCache, true);
        }
    }
}
