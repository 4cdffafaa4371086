/*
 * Shows HTML pages in a read-only, transparent JTextPane and routes the links a user clicks. A
 * clicked link that matches the current page is ignored, one that HTTPCommandParser.processURL
 * claims is handled there, and any other loads through loadPage. loadPage records the address in
 * currentURL and fetches it with setPage on a background task, skipping the fetch while the server
 * layer is offline. Programmatic loads through loadURL also have jar: addresses rewritten by
 * resolveJarURL and get a single delayed repaint.
 */
package qnext.client.live;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import qnext.client.server.QnextServerCore;
import qnext.client.url.QNURL;

public class JavaBrowserPanel {

    //=============================================================
    // Fields
    //=============================================================

    private String currentURL = "";
    private HTTPCommandParser commandParser;
    private JTextPane pane;
    private QnextServerCore server;

    //=============================================================
    // Constructor
    //=============================================================

    public JavaBrowserPanel(QnextServerCore server, HTTPCommandParser h, JTextPane editorPane) {
        // A null pane argument is replaced by a fresh JTextPane, so the panel always has a
        // component to return.
        if (editorPane == null) {
            editorPane = new JTextPane();
        }

        this.commandParser = h;
        this.pane = editorPane;
        this.server = server;

        pane.setContentType("text/html");
        pane.setOpaque(false);
        pane.setBorder(null);
        pane.setEditable(false);
        pane.setFocusable(false);
        // Fixes the layout direction to that of English, left to right, whatever the default
        // locale is.
        pane.setComponentOrientation(ComponentOrientation.getOrientation(new Locale("en")));

        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                URL url = e.getURL();
                // Only activation acts; hover enter and exit events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    String urlString = url.toExternalForm();
                    // The comparison ignores case, so a click on the page already shown does
                    // nothing.
                    if (urlString.equalsIgnoreCase(currentURL)) {
                        // do nothing
                    }
                    else if (commandParser.processURL(urlString)) {
                        // do nothing
                    }
                    else
                        loadPage(urlString, true);
                }
            }
        });
    }

    //=============================================================
    // Implementation
    //=============================================================

    public JComponent getComponent() {
        return pane;
    }

    // Turns a "jar:file:/<jar>!<resource>" URL into the form produced by QNURL.getJarURL

    private String resolveJarURL(String urlString) {

        // Starting from the input means that a non-file jar address, or one that throws while
        // being parsed, comes back unchanged.
        String retVal = urlString;

        try {
            // take out "jar:"
            urlString = urlString.substring(4);
            // see if this is a jar file, otherwise return it as-is.
            if (urlString.startsWith("file:/")) {
                // take out "file:", and also the slash before a drive letter
                urlString = urlString.substring(5);
                // Example: "jar:file:/C:/app/x.jar!/page.html" is now "/C:/app/x.jar!/page.html",
                // and dropping the slash leaves "C:/app/x.jar!/page.html"; a path without a drive
                // letter keeps its leading slash.
                if (urlString.matches("/[A-Za-z]:.*")) {
                    urlString = urlString.substring(1);
                }
                // split jar and resource
                int delim = urlString.indexOf('!');
                // Without a "!" delim is -1 and this throws, which the catch turns into returning
                // the input; in the example jarFilename is "C:/app/x.jar" and resName
                // "/page.html".
                String jarFilename = urlString.substring(0, delim);
                String resName = urlString.substring(delim + 1);
                // rebuild the jar url from the absolute jar path
                retVal = QNURL.getJarURL(new File(jarFilename).getAbsolutePath(), resName);
                // Encoded spaces in the rebuilt address become literal spaces.
                retVal = Toolbox.replaceAll(retVal, "%20", " ");
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return retVal;
    }

    public void loadURL(String urlPath) {
        loadPage(urlPath, false);
    }

    private void loadPage(String urlPath, final boolean userRequest) {
        // Only programmatic loads are rewritten; addresses from clicked links pass through
        // unchanged.
        if (!userRequest && urlPath.startsWith("jar:")) {
            urlPath = resolveJarURL(urlPath);
        }

        // The task below reads this field when it runs, not the argument, so if another load
        // changes currentURL first, the earlier task fetches the newer address.
        this.currentURL = urlPath;
        new BackgroundTask("Browser Load", true) {
            @Override
            public void performTask() {
                try {
                    if (!server.serverLayer.isOffline()) {
                        // The finally block undoes this registration even when setPage throws.
                        Skin.registerDispatchHelperThread(this);
                        try {
                            pane.setPage(currentURL);
                        }
                        finally {
                            Skin.unregisterDispatchHelperThread(this);
                        }
                    }

                    AbstractAction action = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            pane.setBorder(pane.getBorder());
                            pane.repaint();
                        }
                    };

                    // The repaint is scheduled even when the fetch was skipped offline; the delay
                    // is 7000 milliseconds and fires once because repeats are off, and clicked
                    // links get no timer.
                    if (!userRequest) {
                        // Swing Timer class will automatically dispatch on the event thread
                        Timer t = new Timer(7000, action);
                        t.setRepeats(false);
                        t.start();
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }.start();
    }
}
