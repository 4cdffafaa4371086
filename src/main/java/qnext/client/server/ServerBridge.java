/*
 * Implements the skin framework's ApplicationBridge on top of QnextServerCore, turning skin
 * requests into actions on the client, its native link and its settings. Skin commands arrive as
 * argument arrays where index 1 picks a category, index 2 an action and later entries its values;
 * handleCommand routes them to the main application, the search handler or peer-node menus, and
 * browser requests expand named URL placeholders first. Native window operations need a handle,
 * which registerWindow finds by a temporary unique title. File and folder choosers use native
 * dialogs where NativeLink supports them, otherwise skin-drawn Swing dialogs with filters built
 * from wildcard patterns.
 */
package qnext.client.server;

import com.zalrelix.common.dialog.choosers.file.FileChooserDialog;
import com.zalrelix.common.dialog.choosers.folder.FolderChooserDialog;
import com.zalrelix.common.dialog.util.RegularExpressionFileFilter;
import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.ApplicationBridge;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinControlPaneBridge;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinRegisteredFrame;
import com.zalrelix.skin.SkinRegistry;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.border.Border;

import qnext.client.MainMenuBar;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.PeerNode;
import qnext.services.api.SkinAPI;

public class ServerBridge implements ApplicationBridge
{
    /**
     * Suffix for the temporary titles used by registerWindow; it only grows, so each lookup title
     * is distinct within a run.
     */
    static int dynamicRegisterCount = 1000;

    /**
     * Maps each placeholder a skin may pass as a URL to the key whose configured URL, or its
     * default, replaces it.
     */
    private static String[][] urlReplacements = 
    {
        {"%QNURL_SKINCHOOSER%","URLSC"},
        {"%QNURL_DICTIONARY%","URLDC"},
        {"%QNURL_SERVER_NEWS%","URLSU"},
        {"%QNURL_CONTENTS%","URLQC"},
        {"%QNURL_README%","URLRM"},
        {"%QNURL_QNEXT%","URLQN"},
        {"%QNURL_AD%","URLSA"},
        {"%QNURL_FIREWALL%","URLFW"},
        {"%QNURL_PASSWORD%","URLPW"},
        {"%QNURL_PRIVACY%","URLPR"}
    };
    
    private QnextServerCore client = null;
    
    public ServerBridge(QnextServerCore client) 
    {
        this.client = client;
    }
    
    public void applicationClose() 
    {
        Skin.validateThread();
        
        // Stops the server with false, unlike applicationRestart, then ends the process.
        client.stopServer(false);
        
        System.exit(0);
    }
    
    public void applicationRestart() 
    {
        Skin.validateThread();

        client.qnextApp.hideApplication();

        // Connections are dropped while the window is hidden, and the wait allows up to 600 ms
        // before the server stops with the restart flag set.
        client.connectionManager.removeAll();

        synchronized (this)
        {
            try { wait(600); } catch (InterruptedException ex) {}
        }
        
        client.stopServer(true);
        
        System.exit(0);
    }
    
    public void runFormatDetection(FormatDetector.DetectCallback callback) 
    {
        (new FormatDetector(client, callback)).startJmfInit();
    }
    
    public void disableResizing(SkinDialog dialog)
    {
        if (Toolbox.getOS() == Toolbox.WINDOWS)
        {
            // The dialog is registered only for this call, to obtain a native handle, and
            // unregistered again once its style is changed.
            client.serverBridge.registerWindow(dialog, dialog.getSkinContentPane());
            int nh = dialog.getSkinContentPane().getNativeWindowHandle();
            int mask = client.nativeLink.getWindowStyle(nh, true);
            // Bit 0x80 is ORed into the style read for the handle, keeping the other bits, before
            // it is written back.
            mask = mask | 0x80;
            client.nativeLink.setWindowStyle(nh, true, mask);
            dialog.getSkinContentPane().setSizeable(false);
            client.serverBridge.unregisterWindow(dialog, dialog.getSkinContentPane());
        }
    }

    public void applicationBrowser(String[] args, int nargs) 
    {
        String url = "";
        
        // Arguments from index 2 on are joined with colons: qn and page in slots 2 and 3 give
        // qn:page, and with fewer than three arguments the URL stays empty.
        for (int i = 2; i < nargs; i++)
        {
            url += args[i];
            if (i < nargs-1)
                url += ":";
        }
        
        for (int i = 0; i < urlReplacements.length; i++)
        {
            // A whole-URL placeholder match, ignoring case, is replaced by the configured URL; the
            // first match wins.
            if (url.equalsIgnoreCase(urlReplacements[i][0]))
            {
                url = client.serverUrlSettings.getUrlOrDefault(urlReplacements[i][1]);
                break;
            }
        }
        
        // URLs starting with lowercase qn: go to the live-content handler, everything else to the
        // native browser.
        if (url.startsWith("qn:"))
            client.getLiveContent().getLiveURL().connectURL(url);
        else
            client.nativeLink.activateBrowser(url);
    }
    
    public void applicationResource(String[] args, int nargs) 
    {
        String url = "";
        
        for (int i = 2; i < nargs; i++)
        {
            url += args[i];
            if (i < nargs-1)
                url += ":";
        }
        
        // Same colon joining as applicationBrowser, but without placeholder expansion.
        client.nativeLink.activateResource(url);
    }

    public void setWindowRegion(SkinWindow window, int[][] rects)
    {
        // Region and flash requests are dropped for windows that have no native handle yet.
        if (window.hasNativeWindowHandle())
            client.nativeLink.setWindowRegion(window.getNativeWindowHandle(), rects);
    }

    public void flashWindow(SkinWindow window, boolean enable)
    {
        if (window.hasNativeWindowHandle())
            client.nativeLink.flashWindow(window.getNativeWindowHandle(), enable);
    }

    public boolean getMaximizeRect(Rectangle rect)
    {
        return false;
    }

    public void unregisterWindow(Component javaWindow, SkinWindow window)
    {
        if (window.hasNativeWindowHandle())
        {
            // The handle is released natively and cleared on the skin window, so a later
            // registerWindow can obtain a new one.
            client.nativeLink.unregisterWindow(window.getNativeWindowHandle());
            window.clearNativeWindowHandle();
        }
    }

    public void registerWindow(Component javaWindow, SkinWindow window)
    {
        int nh = 0;
        
        // Windows that already hold a handle keep it; only SkinDialog and JFrame windows are
        // looked up, other components get no handle.
        if (!window.hasNativeWindowHandle())
        {
            if (javaWindow instanceof SkinDialog) 
            {
                SkinDialog dialog = (SkinDialog) javaWindow;
                
                String title = dialog.getTitle();
                
                // The dialog briefly gets a unique title, for example
                // java_dialog_frame_dynamic_register.1000, so the native lookup by title finds
                // this window; its own title is then put back.
                dialog.setTitleAbsolute("java_dialog_frame_dynamic_register." + (dynamicRegisterCount++));
                
                nh = client.nativeLink.getWindowHandle(dialog.getTitle());
                
                dialog.setTitleAbsolute(title);
            }
            else if (javaWindow instanceof JFrame) 
            {
                JFrame frame = (JFrame) javaWindow;
                
                String title = frame.getTitle();
                
                frame.setTitle("java_dialog_frame_dynamic_register." + (dynamicRegisterCount++));
    
                nh = client.nativeLink.getWindowHandle(frame.getTitle());
                
                frame.setTitle(title);
            }
        }
        
        // A zero handle means the lookup found nothing, and the window is left unregistered.
        if (nh != 0)
        {
            window.setNativeWindowHandle(nh);
            client.nativeLink.registerWindow(nh);
        }
    }
    
    public void initializeRegistry(SkinRegistry registry) 
    {
        // Both language tables load before the layout jars, and peer-node menus add their entries
        // last.
        registry.loadLanguage("qnext");
        registry.loadLanguage("size");
        
        File[] files = new File(client.getInstallPath() + "resources/layouts").listFiles();

        for (int i = 0; i < files.length; i++)
        {
            // Each jar in resources/layouts is loaded as a registered frame described by its
            // externals.xml; a jar that fails is reported and the rest still load.
            if (files[i].getName().endsWith("jar"))
            {
                try
                {
                    registry.load(new SkinRegisteredFrame("", false, null, files[i].getPath(), "externals.xml", "", true));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        for (int i = 0; i < client.getNodeMenus().size(); i++)
        {
            PeerNodeMenu menu = (PeerNodeMenu)client.getNodeMenus().get(i);
            
            menu.initializeSkinRegistry(registry);
        }
    }
    
    private String[] buildStateStrings()
    {
        String[] strings = new String[2];
        
        // Slot 0 holds the user-tree selection state, or SelectedFriend=none before the tree
        // exists; slot 1 holds the main console window state behind a MainConsole= prefix.
        if (client.qnextApp.getUserTree() != null)
            strings[0] = client.qnextApp.getUserTree().buildSelectionState();
        else 
            strings[0] = "SelectedFriend=none";
        
        strings[1] = "MainConsole=" + client.qnextApp.getWindowStateString();
        
        return strings;
    }
    
    public void synchronizeState(SkinFrame frame, ArrayList codeRecords)
    {
        String[] strings = buildStateStrings();
        
        for (int i = 0; i < strings.length; i++)
            client.skin.synchronizeState(frame, codeRecords, strings[i]);
    }
    
    public boolean evaluateState(SkinFrame frame, String state)
    {
        String[] strings = buildStateStrings();
        
        for (int i = 0; i < strings.length; i++)
        {
            // A skin state such as SelectedFriend=none is true when it equals, ignoring case, one
            // of the two current strings.
            if (strings[i].equalsIgnoreCase(state))
                return true;
        }
        
        return false;
    }

    public JFrame getApplicationFrame() 
    {
        return client.getFrame();
    }
    
    public SkinControlPaneBridge getControlPaneBridge(String name)
    {
        return null;
    }
    
    private void sendToPeerNodeMenu(int uid, String reference, String parameter)
    {
        // Nothing happens when the uid is not among the current account's peers or no menu name
        // matches the reference ignoring case; only the first matching menu gets the action.
        PeerNode peernode = client.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid);
        
        if (peernode != null)
        {
            ServiceManager menus = client.getNodeMenus();

            for (int i = 0; i < menus.size(); i++)
            {
                PeerNodeMenu menu = (PeerNodeMenu) menus.get(i);

                if (menu.getName().equalsIgnoreCase(reference))
                {
                    menu.actionPerformed(peernode.getUID(), parameter);
                    return;
                }
            }
        }
    }
    
    private void sendToSelectedFriend(String reference, String parameter)
    {
        // Uses the node currently selected in the user tree, so a selection must exist.
        sendToPeerNodeMenu(client.qnextApp.getUserTree().getSelectedNode().getUID(), reference, parameter);
    }
    
    public void handleCommand(InstanceQuery iq, String[] args, int nargs) 
    {
        Skin.validateThread();

        // Index 0 is not read, and commands with too few arguments do nothing; for example friend,
        // uid, 42, chat, hi in slots 1 to 5 with nargs 6 sends chat and hi to peer 42's menus.
        if (nargs >= 2)
        {
            if (args[1].equals("LIVE"))
            {
                // Only the show action, in any case, is handled; other LIVE actions do nothing.
                if (nargs >= 3 && args[2].equalsIgnoreCase("show"))
                    client.setZoneVisible(false);
            } 
            else if (args[1].equals("account"))
            {
                if (nargs >= 3)
                {
                    if (args[2].equals("settings"))
                    {
                        client.qnextApp.editContactSettings();
                    }
                    else if (args[2].equals("properties"))
                    {
                        client.qnextApp.editAccountProperties();
                    }
                }
            }
            else if (args[1].equals("help"))
            {
                if (nargs >= 3)
                {
                    if (args[2].equals("contents"))
                    {
                        // A three-slot array makes applicationBrowser join just the placeholder in
                        // slot 2, which then expands to the contents URL.
                        String[] url = {"", "", "%QNURL_CONTENTS%"};
                        
                        applicationBrowser(url, url.length);
                    }
                }
            }
            else if (args[1].equals("friend"))
            {
                if (nargs >= 3)
                {
                    if (args[2].equals("tool"))
                    {
                        if (nargs >= 4)
                            client.qnextApp.getUserTree().performAction(args[3]);
                    }
                    else if (args[2].equals("peernode"))
                    {
                        if (nargs >= 5)
                            sendToSelectedFriend(args[3], args[4]);
                    }
                    else if (args[2].equals("uid"))
                    {
                        // A non-numeric uid makes Integer.parseInt throw NumberFormatException out
                        // of this method.
                        if (nargs >= 6)
                            sendToPeerNodeMenu(Integer.parseInt(args[3]), args[4], args[5]);
                    }
                }
            }
            else if (args[1].equals("zone"))
            {
                if (nargs >= 3)
                {
                    if (args[2].equals("search"))
                    {
                        client.searchHandler.show();
                    }
                    else if (args[2].equals("wizard"))
                    {
                        client.qnextApp.getMainMenu().handleMenuAction(MainMenuBar.ID_MANAGE_SHARES, null);
                    }
                }
            }
        }
    }

    public Double evaluateExpressionToken(String token, JComponent javaComponent, Border border)
    {
        return null;
    }

    public String browseForFolder(int mode, JFrame parent, String title, String startDir)
    {
        // Without native support a skin-drawn folder chooser opens at startDir; the selected
        // folder's absolute path is returned, or null when none was chosen.
        if (!NativeLink.isNativeFileChooserSupported())
        {
            SkinAPI api = new SkinAPI(client);

            File[] folders = new File[1];
            folders[0] = new File(startDir);
            FolderChooserDialog fileChooser = new FolderChooserDialog(api, parent, null, true, false, false, folders, false);
            fileChooser.show();

            String rc = null;
            File activeFolder = fileChooser.getChooser().getSelectedFolder();
            if (activeFolder != null)
                rc = activeFolder.getAbsolutePath();

            fileChooser.dispose();
            
            return rc;
        }
        else
        {
            return client.nativeLink.browseForFolder(mode, parent, title, startDir);
        }
    }
    
    /**
     * Converts a wildcard pattern list into a regular expression: a dot becomes an optional
     * literal dot, ? an optional single character, * any run, and ; an alternative, so *.txt;*.doc
     * becomes .*\.{0,1}txt|.*\.{0,1}doc. Other characters, regex metacharacters included, are
     * copied unchanged.
     */
    private String wildcardToRegex(String wildcardString)
    {
        StringBuffer reg = new StringBuffer();
        
        for (int i = 0; i < wildcardString.length(); i++)
        {
            char c = wildcardString.charAt(i);
            
            switch (c)
            {
                case '.':
                    reg.append("\\.{0,1}");
                    break;
                case '?':
                    reg.append(".?");
                    break;
                case '*':
                    reg.append(".*");
                    break;
                case ';':
                    reg.append("|");
                    break;
                default:
                    reg.append(wildcardString.charAt(i));
                    break;
            }
        }
    
        return reg.toString();
    }
    
    public String[] getOpenFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx, boolean createFile, boolean extendedBrowsing)
    {
        if (!NativeLink.isNativeFileChooserSupported())
        {
            // Labels come in pairs, description then wildcard pattern, so four entries give two
            // filters; an odd last entry is ignored and null labels mean no filters.
            FileFilter[] fileFilters = (labels == null ? null : new FileFilter[labels.length/2]);
            
            if (fileFilters != null) for (int i = 0; i < fileFilters.length; i++)
                fileFilters[i] = new RegularExpressionFileFilter(wildcardToRegex(labels[i*2+1]), labels[i*2]);
            
            SkinAPI api = new SkinAPI(client);
            FileChooserDialog fileChooser = new FileChooserDialog(api, parent, title, null, new File(startDir), extendedBrowsing,
                fileFilters, fileName);
            fileChooser.getChooser().setActiveFilter(labelNdx);
            fileChooser.getChooser().setFileHidingEnabled(true);
            fileChooser.show();

            String[] rc = null;
            // Returns the absolute path of each selected file, or null when the chooser reports no
            // selection.
            File[] selectedFiles = fileChooser.getChooser().getSelectedFiles();
            if (selectedFiles != null)
            {
                rc = new String[selectedFiles.length];
                for (int i = 0; i < selectedFiles.length; i++)
                    rc[i] = selectedFiles[i].getAbsolutePath();
            }
            
            fileChooser.dispose();
            
            return rc;
        }
        else
        {
            return client.nativeLink.getOpenFileName(mode, parent, title, startDir, fileName, labels, labelNdx, createFile, extendedBrowsing);
        }
    }

    /**
     * Like getOpenFileName but for a single file, passing the string table's save entry to the
     * dialog with extended browsing off; it is synchronized on the bridge, unlike the open
     * chooser.
     */
    public synchronized String getSaveFileName(int mode, JFrame parent, String title, String startDir, String fileName, String[] labels, int labelNdx)
    {
        if (!NativeLink.isNativeFileChooserSupported())
        {
            FileFilter[] fileFilters = (labels == null ? null 
                : new FileFilter[labels.length/2]);
            
            if (fileFilters != null) for (int i = 0; i < fileFilters.length; i++)
                fileFilters[i] = new RegularExpressionFileFilter(wildcardToRegex(labels[i*2+1]), labels[i*2]);
            
            SkinAPI api = new SkinAPI(client);
            FileChooserDialog fileChooser = new FileChooserDialog(api, parent, title, 
                client.skin.findStringTableEntry("save"), new File(startDir), false,
                fileFilters, fileName);
            fileChooser.getChooser().setActiveFilter(labelNdx);
            fileChooser.getChooser().setFileHidingEnabled(true);
            fileChooser.show();

            String rc = null;
            File selectedFile = fileChooser.getChooser().getSelectedFile();
            if (selectedFile != null)
                rc = selectedFile.getAbsolutePath();
            
            fileChooser.dispose();

            return rc;
        }
        else
        {
            return client.nativeLink.getSaveFileName(mode, parent, title, startDir, fileName, labels, labelNdx);
        }
    }
}
