package qnext.client.live;

import com.zalrelix.utility.Toolbox;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import qnext.client.MainMenuBar;
import qnext.client.server.QnextServerCore;
import qnext.client.url.QNURL;

public final class HTTPCommandParser {

    //=============================================================
    // Constants
    //=============================================================

    protected static final String QNEXT_PROTOCOL = "http://qncmd/";

    private static final String ZONE_TO_COMMAND = "zoneto";
    private static final String UID_PARAM = "uid";
    private static final String NAME_PARAM = "name";
    private static final String ADD_USER_COMMAND = "adduser";
    private static final String FEEDBACK_COMMAND = "feedback";
    private static final String START_CREATE_ZONE_COMMAND = "startcreatezone";
    private static final String TYPE_PARAM = "type";
    private static final String OPEN_BROWSER_COMMAND = "openbrowser";
    private static final String TARGET_PARAM = "target";

    //=============================================================
    // Fields
    //=============================================================

    private QnextServerCore server;

    //=============================================================
    // Constructor
    //=============================================================

    public HTTPCommandParser(QnextServerCore server) {
        this.server = server;
    }

    //=============================================================
    // Implementation
    //=============================================================

    private void connectZone(Hashtable parms) {
        // A missing or non-numeric uid makes parseInt throw NumberFormatException, which
        // processCommand catches and prints, so no connection is attempted.
        int groupID = Integer.parseInt(getParam(parms, UID_PARAM));
        String uri = getParam(parms, NAME_PARAM);
        String goURL = "qn://" + groupID + '/' + uri;
        server.getLiveContent().getLiveURL().connectURL(goURL);
    }

    private void addUser(Hashtable parms) {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                server.qnextApp.getUserTree().openInfoDialog(null, null);
            }
        });
    }

    private void showFeedback(Hashtable parms) {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                server.qnextApp.getMainMenu().handleMenuAction(MainMenuBar.ID_FEEDBACK, null);
            }
        });
    }

    private void mapJarToServer(Hashtable loc) {
        String jarName = getParam(loc, TYPE_PARAM);
        String serverName = null;
        if (jarName != null) {
            if (jarName.equalsIgnoreCase("backgammon.jar"))
                serverName = "PLBACKGAMMONSRV";
            else if (jarName.equalsIgnoreCase("checkers.jar"))
                serverName = "PLCHECKSRV";
            else if (jarName.equalsIgnoreCase("chess.jar"))
                serverName = "PLCHESSSRV";
            else if (jarName.equalsIgnoreCase("filetransfer.jar"))
                serverName = "PLFTSRV";
            else if (jarName.equalsIgnoreCase("go.jar"))
                serverName = "PLGOSRV";
            else if (jarName.equalsIgnoreCase("irc.jar"))
                serverName = "PLIRCSRV";
            else if (jarName.equalsIgnoreCase("jukebox.jar"))
                serverName = "PLJBSRV";
            else if (jarName.equalsIgnoreCase("native.jar"))
                serverName = "PLCHTSRV";
            else if (jarName.equalsIgnoreCase("photo.jar"))
                serverName = "PLPHTSRV";
            else if (jarName.equalsIgnoreCase("poker.jar"))
                serverName = "PLPOKERSRV";
            else if (jarName.equalsIgnoreCase("gtc.jar"))
                serverName = "PLCHTSRV";
        }

        Toolbox.invokeLater(new Runnable() {
            public void run() {
            }
        });
    }

    private void openBrowser(String queryString) {
        String strToOpen = queryString.substring(TARGET_PARAM.length() + 1);
        // Only http and https addresses reach the native browser; anything else is dropped without
        // notice.
        if (isWebURL(strToOpen))
            server.nativeLink.activateBrowser(strToOpen);
    }

    private static boolean isWebURL(String address) {
        try {
            // Malformed or relative strings land in the catch and count as not being web
            // addresses.
            String protocol = new URL(address).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        }
        catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Commands match case-insensitively, and an unknown command does nothing.
     */
    public void processCommand(String command, Hashtable parms, String queryString) {
        try {
            if (command.equalsIgnoreCase(ZONE_TO_COMMAND))
                connectZone(parms);
            else if (command.equalsIgnoreCase(ADD_USER_COMMAND))
                addUser(parms);
            else if (command.equalsIgnoreCase(START_CREATE_ZONE_COMMAND))
                mapJarToServer(parms);
            else if (command.equalsIgnoreCase(FEEDBACK_COMMAND))
                showFeedback(parms);
            else if (command.equalsIgnoreCase(OPEN_BROWSER_COMMAND))
                openBrowser(queryString);
        }
        catch (Throwable t) {
            // Catching Throwable keeps a failing handler from escaping into processURL and the
            // hyperlink listener above it.
            t.printStackTrace();
        }
    }

    private String getParam(Hashtable parms, String key) {
        // Returns null when the key is absent; lookups must use lowercase keys because parseParams
        // lowercases every key.
        return (String)parms.get(key);
    }

    private Hashtable parseParams(String queryString) {
        Hashtable parms = new Hashtable();
        // An empty query yields no tokens and so an empty table.
        StringTokenizer qTok = new StringTokenizer(queryString, "&");
        while (qTok.hasMoreTokens()) {
            String arg = qTok.nextToken();
            // A token without "=" gives -1 here, so the substring below throws and processURL's
            // catch abandons the whole command.
            int delim = arg.indexOf("=");
            // Keys are decoded and then lowercased, while values keep their case; a repeated key
            // keeps the last value.
            String key = QNURL.paramDecode(arg.substring(0, delim)).toLowerCase();
            String value = QNURL.paramDecode(arg.substring(delim + 1));
            parms.put(key, value);
        }
        return parms;
    }

    public boolean isCommandURL(String addr) {
        // This prefix check is case-sensitive, unlike the command matching in processCommand.
        return addr.startsWith(QNEXT_PROTOCOL);
    }

    public void processExternal(String urlString) {
        // Hands the address to the native browser as given, without the http/https check that
        // openBrowser applies.
        server.nativeLink.activateBrowser(urlString);
    }

    public boolean processURL(String urlString) {
        boolean retVal = false;

        // Any address with the command prefix counts as handled, even if its command is unknown or
        // fails, so callers never load it as a page.
        if (isCommandURL(urlString)) {
            retVal = true;
            try {
                String cmdAndParms = urlString.substring(QNEXT_PROTOCOL.length());
                String command = null;
                String queryString = null;
                int queryDelim = cmdAndParms.indexOf("?");
                if (queryDelim >= 0)
                    command = cmdAndParms.substring(0, queryDelim);
                else
                    command = cmdAndParms;
                if (queryDelim >= 0)
                    queryString = cmdAndParms.substring(queryDelim + 1);
                else
                    queryString = "";
                Hashtable parmValues = parseParams(queryString);
                processCommand(command, parmValues, queryString);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return retVal;
    }

}
