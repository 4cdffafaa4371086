/*
 * Opens zone addresses for LiveContent through the server's URL handler, bringing the main frame
 * to the front first. Exceptions thrown by the handler and errors reported back to the listener
 * both refresh the zone tools and print a message to standard error.
 */
package qnext.client.live;

import com.zalrelix.utility.Toolbox;

import qnext.client.server.QnextServerCore;
import qnext.client.url.QNURL;
import qnext.client.url.QNURLConnector;

public class LiveURL implements QNURLConnector.ConnectionListener {

    //=============================================================
    // Fields
    //=============================================================

    private QnextServerCore server;
    private LiveContent liveContent;

    //=============================================================
    // Constructor
    //=============================================================

    protected LiveURL(QnextServerCore server, LiveContent liveContent) {
        this.server = server;
        this.liveContent = liveContent;
    }

    //=============================================================
    // Implementation
    //=============================================================

    public void connectURL(String urlPath, QNURLConnector.ConnectionListener listener) {
        try {
            server.getFrame2().toFront();
            // The address is param-decoded before opening; by default this object is the listener
            // and reacts only to errors.
            server.urlHandler.open(QNURL.paramDecode(urlPath), listener);
        }
        catch (Exception e) {
            liveContent.updateTools();
            showError(e.getMessage());
        }
    }

    public void connectURL(String urlPath) {
        connectURL(urlPath, this);
    }

    public void connectURLLazy(String urlPath) {
        // The address is handed to a URLConnectWatch that is started at once, and this method
        // returns without waiting for it.
        new URLConnectWatch(liveContent, urlPath).start();
    }

    public void connectionComplete(QNURL url) {
        // ignore event
    }

    public void connectionError(QNURL url, int error) {
        liveContent.updateTools();
        String errmsg = server.skin.findStringTableEntry("live.error.connecting");
        // Fills the string-table template with the address's UID for %1 and its zone for %2.
        errmsg = Toolbox.replaceAll(errmsg, "%1", Integer.toString(url.getUID()));
        errmsg = Toolbox.replaceAll(errmsg, "%2", url.getZone());
        showError(errmsg);
    }

    public void connectionStatus(QNURL url, int status) {
        // ignore event
    }

    private void showError(String msg) {
        System.err.println(msg);
    }

}
