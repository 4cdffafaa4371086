/*
 * A live-zone extension that shows one web page inside a zone tab through a JavaBrowserPanel.
 * setURL stores the requested address in pendingURL, optionally calls display, and refreshes the
 * tab title. display either reloads an existing browser when pendingURL differs from loadedURL, or
 * creates the zone and builds the browser on the event thread. initialize and close add this
 * extension to the inherited api registry and remove it again.
 */
package qnext.client.live;

import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.util.Hashtable;

import qnext.client.server.QnextServerCore;
import qnext.services.DefaultLiveZoneExtension;

public class JavaHTTPWrapper extends DefaultLiveZoneExtension {

    //=============================================================
    // Constants
    //=============================================================

    private final String identification = "QNLIVE.JAVA_HTTP_WRAPPER";

    //=============================================================
    // Fields
    //=============================================================

    private String pendingURL = null;
    /**
     * loadedURL is the address last handed to the browser; initBrowserPanel assigns it and
     * browserPanel together, so a non-null loadedURL means the panel exists.
     */
    private String loadedURL = null;
    /**
     * url holds the checkURL argument and is what getURL reports, not the address actually loaded.
     */
    private String url = null;
    private String title = "";
    /**
     * setURL appends this verbatim to addresses that do not start with "jar".
     */
    private String params = "";

    private HTTPCommandParser parser;
    private JavaBrowserPanel browserPanel = null;

    //=============================================================
    // Public Methods
    //=============================================================

    public void setParser(HTTPCommandParser p) {
        // Only the first non-null parser sticks, and later calls are ignored.
        if (parser == null)
            parser = p;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getIdentification() {
        return identification;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void initialize(boolean n, Hashtable h) {
        api.add(this);
    }

    @Override
    public void close() {
        api.remove(this);
        panel.removeAll();
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setURL(QnextServerCore server, String url, String checkURL, String title, boolean show, boolean showZone) {
        if (!url.startsWith("jar"))
            url += params;
        this.pendingURL = url;
        this.url = checkURL;
        this.title = title;
        // With show false the URL is only stored; nothing is displayed or reloaded.
        if (show)
            display(server, showZone);
        LiveContent lc = server.getLiveContent();
        int ind = lc.indexOfComponent(getZonePanel());
        // The title is refreshed only when this zone's panel is already one of the tabs.
        if (ind >= 0) {
            lc.setTitleAt(ind, getName());
            server.getLiveContent().updateTools();
        }
        if (showZone) {
            server.setZoneVisible(true);
        }
    }

    private void initBrowserPanel(final QnextServerCore server) {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                getZonePanel().setLayout(new BorderLayout());
                browserPanel = new JavaBrowserPanel(server, parser, null);
                getZonePanel().add("Center", browserPanel.getComponent());
                // pendingURL is read when the runnable runs, so a setURL made in between is the
                // one that gets loaded.
                browserPanel.loadURL(pendingURL);
                loadedURL = pendingURL;
            }
        });
    }

    public void display(QnextServerCore server, boolean showZone) {
        if (api.getInstances(getIdentification()).length > 0) {
            // Until initBrowserPanel's runnable has run, loadedURL is null and nothing reloads
            // here; that runnable then loads the latest pendingURL itself.
            if (loadedURL != null && !loadedURL.equals(pendingURL)) {
                browserPanel.loadURL(pendingURL);
                loadedURL = pendingURL;
            }
            api.activate(this);
            api.update();
        }
        else {
            api.create(this, null, showZone);
            initBrowserPanel(server);
        }
    }

}
