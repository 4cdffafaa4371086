/*
 * Acts as the instant-messaging plugin node. It registers for TransferTransport peer data, loads
 * its skin extensions, builds an ExternalClientManager and adds an InstantMessageCenter tab to
 * contact windows. Incoming data reaches parseData, which moves to the Swing thread, decodes a
 * MessageWrapper and routes it: nudges and typing notices go straight to the node's center, and
 * other messages become NodeEvents with an optional alert sound and window handling. User settings
 * live in one ConfigParams built lazily from per-account XML; setters that affect open windows
 * walk the contact window list and refresh each window's first pane. Events restored through
 * readNodeEvent before initialize() are queued and replayed once initialize() finishes.
 */
package qnext.peernode.message;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.sax.Utility;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.peernode.message.base.NativeSubscriber;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalClientManager;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

public final class MessageNode extends DefaultPeerNodeMenu implements PeerDataCallback, ContactSubscriber
{
    private static final boolean toTRACE=false;

    /**
     * Number of characters kept in a notification preview before prepareEventNode cuts it and
     * appends "...".
     */
    private static final int MAX_NOTIFY_LENGTH=70;
    /**
     * Newline count at which prepareEventNode cuts the preview; the cut happens at the newline
     * that reaches this count.
     */
    private static final int MAX_NOTIFY_LINES=3;

    private static final String RESOURCE_LOCATION="message";

    /**
     * Pairs of skin extension file and frame name. initialize() loads a file when its frame name
     * is null or no frame of that name exists yet, so menu.xml, with a null name, is loaded on
     * every call.
     */
    private static final String[][]
 XML_FILES={{"main.xml","PN_INSTANT_MESSAGING"},{"options.xml","PN_INSTANT_MESSAGING.PROPERTIES"},
                                {"protocolacct.xml","PROTOCOL_ACCT"},{"protocolconnect.xml","PROTOCOL_CONNECT"},
                                {"protocoladd.xml","PROTOCOL_ADD"},{"protocoladmin.xml","PROTOCOL_ADMIN"},
                                {"protocolauth.xml","PROTOCOL_AUTHORIZATION"},{"protocolauthview.xml","PROTOCOL_AUTH_VIEW"},{"menu.xml",null}};

    private static final String IMAGE_NAME="Image.Event.Message";
    private static final String IMAGE_MENU="Menu.Friend.Communication.InstantMessaging";
    private static final String IMAGE_STRING="menu.instance.message";

    public static final String NODE_NAME="Instant Message";

    private static final int MID_MENUITEM=0;

    private static final String PROPERTY_NODE="node";

    /**
     * Milliseconds that must pass between alert sounds. For example, with messages 4000 ms apart,
     * the second one plays no sound.
     */
    private static final long MIN_TIME_FOR_SOUND=6000;

    private ImageIcon transferIcon=null;
    /**
     * Set after the first lookup even when it fails, so the image is looked up only once and a
     * failed lookup leaves the icon null.
     */
    private boolean iconLoaded=false;

    /**
     * Raw configuration XML per account UID, stored unparsed by setConfigurationData; only the
     * active account's entry is ever parsed.
     */
    private Hashtable<Integer,String> accountSettings=new Hashtable<Integer,String>();

    protected static ThreadGroup threadGroup=new ThreadGroup("Vellora Instant Message - Plugin");

    /**
     * Per-node dialog parameters, filled by setNodeData from the previous session or created empty
     * by getParameters.
     */
    private Hashtable<Integer,DataParser.Parameters> paramMap=new Hashtable<Integer,DataParser.Parameters>();
    private InstantMessageAPI publishedAPI=null;

    private long lastSound=0;

    private ExternalClientManager externalClientManager=null;

    /**
     * Built on first use by getActiveConfigurationParameters and kept afterwards; a later
     * setConfigurationData call does not replace it.
     */
    private ConfigParams activeParams=null;
    /**
     * Events restored before initialize() completes; null when nothing is waiting to be replayed.
     */
    private ArrayList<NodeEvent> serializedEvents=null;

    public PeerMenuAPI getPeerMenuAPI() { return api; }

    public boolean isDefault() { return true; }
    /**
     * The API object is created on first request and the same instance is returned afterwards.
     */
    public PeerNodeAPI getPeerNodeAPI() { if (publishedAPI==null) publishedAPI=new InstantMessageAPI(this); return publishedAPI; }

    /**
     * Gates nodeUpdate and processInstantMessage, which both do nothing before setup has finished.
     */
    private boolean initialized=false;

    public void initialize()
    {
        Skin.validateThread();

        try
        {
            // Register interest in Instant Messages.
            Class[] list=new Class[]{TransferTransport.class};
            // Registers this node for TransferTransport data, so that such peer data is handed to
            // parseData.
            PeerDataRegistry.addPeerDataRegistryEntry(new PeerDataRegistryEntry(this,list));

            // Frames that already exist are skipped, so an extension is not loaded again on a
            // later call.
            for (int i=0;i<XML_FILES.length;i++) if ((XML_FILES[i][1]==null)||(!(api.skin.getUtility().frameExists(XML_FILES[i][1])))) api.skin.loadBaseSkinExtension(RESOURCE_LOCATION+"/"+XML_FILES[i][0],RESOURCE_LOCATION);
        }
        catch (Exception ex)
        {
            // A failure here is only printed, and initialization goes on to set up the external
            // clients.
            ex.printStackTrace();
        }

        // Created before getActiveConfigurationParameters, because ConfigurationParser is built
        // with this manager; reversing the order would pass it null.
        externalClientManager=new ExternalClientManager(api);

        SkinFrame skinFrame=api.skin.getSkinFrame(0);
        SkinWindow content=skinFrame.getSkinContentPane();
        // The protocol icon container is looked up in the content pane of skin frame 0 and handed
        // to the manager.
        InstancePanel container=(InstancePanel)content.findComponent("external.protocol.container",InstancePanel.class);
        externalClientManager.setProtocolIconContainer(container);

        // Ensures activeParams exists before the manager is activated and before any incoming
        // message reads a setting.
        getActiveConfigurationParameters(); // Load configuration parameters.

        externalClientManager.activate();
        api.getContactWindowManager().registerContactPanel(this,0);

        // Set before the replay below runs, because processIncoming opens centers through
        // processInstantMessage, which returns null while this flag is false.
        initialized=true;

        if (serializedEvents!=null)
        {
            // Replays restored events on the Swing thread; events whose node is no longer known
            // are skipped. The list is then set to null, so a later readNodeEvent starts a new
            // one.
            Runnable onSwing=new Runnable()
            {
                public void run()
                {
                    for (int i=0;i<serializedEvents.size();i++)
                    {
                        NodeEvent event=serializedEvents.get(i);

                        PeerNodeWrapper node=api.getNode(event.getUID());

                        if (node!=null) processIncoming(node);
                    }

                    serializedEvents.clear();
                    serializedEvents=null;
                }
            };
            Toolbox.invokeLater(onSwing);
        }
    }

    public void close()
    {
        // close() before initialize() has created the manager does nothing.
        if (externalClientManager==null) return;
        externalClientManager.shutDown();
    }

    public ExternalClientManager getExternalClientManager() { return externalClientManager; }

    public String getName() { return NODE_NAME; }
    public String getEventName(int nodeUID,NodeEvent event) { return api.skin.getSkin().findStringTableEntry("event.im"); }

    public String toString() { return getName(); }

    public void prepareEventNode(MessageWrapper wrapper,NodeEvent event)
    {
        // The message XML is reduced to plain text and then decoded, so the preview shows the
        // characters the user typed.
        String plain=Toolbox.XMLToPlainText(wrapper.message);
        plain=Utility.xmlDecode(plain); // Reverse encoding.

        // Length is cut first, so a long multi-line text is measured for newlines only within its
        // first 70 characters.
        if (plain.length()>MAX_NOTIFY_LENGTH)
        {
            plain=plain.substring(0,MAX_NOTIFY_LENGTH).trim()+"...";
        }

        int newlines=0;

        // Example: "a\nb\nc\nd" hits its third newline at index 5, so the preview becomes
        // "a\nb\nc...".
        for (int i=0;i<plain.length();i++)
        {
            if (plain.charAt(i)=='\n')
            {
                newlines++;

                if (newlines==MAX_NOTIFY_LINES)
                {
                    plain=plain.substring(0,i)+"...";
                    break;
                }
            }
        }

        // The preview is quoted, wrapped in [i] tags and preceded by a newline before being stored
        // as the event message.
        event.setMessage("\n[i]\""+plain+"\"[/i]");
    }

    // Returns false only if the node is unknown to the client.
    private boolean parseIncomingMessage(int UID,MessageWrapper wrapper)
    {
        PeerNodeWrapper node=api.getNode(UID);

        if (node==null) return false; // Ensure valid... else discard.

      // Check for anonymous sender.
        if ((!node.isKnown())&&(!getAllowVisitors()))
        {
            // An unknown sender is dropped while visitors are disallowed: a string-table
            // auto-reply is sent, no event is made and no sound plays, yet the method still
            // returns true.
            InstantMessageAPI imapi=(InstantMessageAPI)getPeerNodeAPI();
            imapi.sendMessage(node.getUID(),api.skin.getSkin().findStringTableEntry("im.the.user.is.only"),false,0,false,0);
        }
        else
        {
        // Send to event handler.
            NodeEvent event=new NodeEvent(this,wrapper,UID);
            // The event keeps the wrapper as its data, which eventActivated and getNextMessage
            // read back later.
            prepareEventNode(wrapper,event);

            api.addEvent(event);

        // Play alert.
            boolean play=getPlaySound();

            // When a center is open for the sender, that center decides whether a sound is needed;
            // with no center, the sound is always required.
            if (play) play=isSoundRequired(node.getUID());

            // lastSound changes only when a sound plays. With messages at 0 s, 5 s and 7 s, sounds
            // play at 0 s and 7 s.
            if ((play)&&((System.currentTimeMillis()-lastSound)>MIN_TIME_FOR_SOUND))
            {
                SoundEffects.play(NODE_NAME);

                lastSound=System.currentTimeMillis();
            }

            // Runs even when no sound played, so the window handling and refresh happen for every
            // accepted message.
            processIncoming(node);
        }

        return true;
    }

    // Parse the incoming transport data.
    private boolean parseDataOnSwingThread(final BroadcastNode bnode,Object data)
    {
        // Data that is not a TransferTransport is ignored and reported as false.
        if (data instanceof TransferTransport) // Should always be true.
        {
            MessageWrapper wrapper=NativeSubscriber.decodeWrapper((TransferTransport)data,bnode);
            if (wrapper==null) return false;

            // The sender is found through the broadcast node's active thread ID, not through a
            // field of the wrapper; an unknown node drops the data.
            PeerNodeWrapper node=api.getNode(bnode.getActiveThreadID());
            if (node==null) return false;

            if (wrapper.type==5) // Nudge
            {
                nudgeCenter(node);
                return true;
            }

            if (MessageWrapperAPI.isTyping(wrapper))
            {
                // The typing state passed on is true only when the wrapper type equals 3.
                processTyping(node,wrapper.type==3);
                return true;
            }

            // The time is set before the type is rewritten, and only on this native path;
            // postWebMessage keeps the wrapper's own time.
            MessageWrapperAPI.setMessageTime(wrapper);

            wrapper.type=1; // Convert native message to internal message.

            return parseIncomingMessage(node.getUID(),wrapper);
        }

        return false;
    }

    /**
     * Routes a wrapper that is already decoded and keyed by UID, the same way the native path
     * does, but it runs on the caller's thread and leaves the wrapper type unchanged.
     */
    protected void postWebMessage(int UID,MessageWrapper wrapper)
    {
        PeerNodeWrapper node=api.getNode(UID);
        if (node==null) return;

        if (wrapper.type==5) // Nudge
        {
            nudgeCenter(node);
            return;
        }

        if (MessageWrapperAPI.isTyping(wrapper))
        {
            processTyping(node,wrapper.type==3);
            return;
        }

        parseIncomingMessage(UID,wrapper);
    }

    public boolean parseData(final BroadcastNode bnode,final Object data)
    {
        Runnable onSwing=new Runnable()
        {
            public void run()
            {
                parseDataOnSwingThread(bnode,data);
            }
        };

        // parsing is deferred to the Swing thread because it touches windows, so the true returned
        // below says nothing about whether the data was accepted.
        Toolbox.invokeLater(onSwing);

        return true;
    }

    public void processIncoming(PeerNodeWrapper node)
    {
        // Window handling comes before the refresh, so the refresh can reach a center that was
        // just created.
        showAndMinimizeNewCenter(node);

        nodeUpdate(node.getUID(),true);
    }

    protected ConfigParams getActiveConfigurationParameters()
    {
        if (activeParams==null)
        {
            // Settings are keyed by the active client thread ID, so the settings belong to
            // whichever account is active at first use.
            Integer acct=api.getClientThreadID();

            String xmlData=accountSettings.get(acct);

            if (xmlData==null)
            {
                // With no stored XML, defaults are used and the InstantMessageCenter default
                // attributes are left as they are.
                activeParams=(new ConfigurationParser(externalClientManager)).getDefaultConfiguration(); // Set default values.
            }
            else
            {
                activeParams=(new ConfigurationParser(externalClientManager)).XMLParse(xmlData);

                // Set spell checker and font attributes.
                InstantMessageCenter.setDefaultAttributes(activeParams.attributes);
            }
        }

        return activeParams;
    }

    public String getConfigurationData(int acctUID)
    {
        // For the active account, the live settings and the external client configuration are
        // written inside one element named by tokenNames[7].
        if (acctUID==api.getClientThreadID()) // Only write configuration for active client.
        {
            StringBuffer buffer=new StringBuffer();

            buffer.append("<"+ConfigParams.tokenNames[7]+">");

            ConfigParams params=getActiveConfigurationParameters();

            String str=params.writeXML();
            if (str!=null) buffer.append(str);

            if (externalClientManager!=null) externalClientManager.writeConfiguration(buffer);

            buffer.append("</"+ConfigParams.tokenNames[7]+">");

            return buffer.toString();
        }

        // For other accounts, the stored XML is returned unchanged, or null when none was ever
        // set.
        return accountSettings.get(new Integer(acctUID));
    }

    public void setConfigurationData(int acctUID,String xmlData)
    {
        // Stored raw; it takes effect only if activeParams has not yet been built for this
        // account.
        accountSettings.put(acctUID,xmlData);
    }

    public void createNodeMenu(JComponent menu,int nodeUID)
    {
        Skin skin=api.skin.getSkin();
        InstanceMenuItem item=skin.skinMenu.constructMenuItem(IMAGE_MENU,skin.findStringTableEntry(IMAGE_STRING),this,menu,MID_MENUITEM);
        // The node UID is stored on the item so that actionPerformed(ActionEvent) can recover
        // which contact was chosen.
        item.putClientProperty(PROPERTY_NODE,nodeUID);
    }

    public Icon getTreeNodeImage(int nodeUID,NodeEvent event)
    {
        if (iconLoaded==false)
        {
            try { transferIcon=Skin.findImage(IMAGE_NAME); } catch (Exception ex) { }

            iconLoaded=true;
        }

        return transferIcon;
    }

/*
 * User settings.
 */

// Palette
    public int getPalette() { return getActiveConfigurationParameters().palette; }

    /**
     * Setters change the live ConfigParams only; the change is saved the next time
     * getConfigurationData writes it out.
     */
    public void setPalette(int value) { getActiveConfigurationParameters().palette=value; }

// Sound
    public boolean getPlaySound() { return getActiveConfigurationParameters().sound; }

    public void setPlaySound(boolean value) { getActiveConfigurationParameters().sound=value; }

// Emoticons
    public boolean getEmoticons() { return getActiveConfigurationParameters().emoticons; }

    public void setEmoticons(boolean value)
    {
        getActiveConfigurationParameters().emoticons=value;

        // Each contact window's first pane for this node is cast to InstantMessageCenter and told
        // to redraw its emoticons.
        ContactWindow[] list=api.getContactWindowManager().getContactWindowList();
        InstantMessageCenter dialog;
        ContactPane[] panes;

        for (int i=0;i<list.length;i++)
        {
            panes=list[i].getTabContactPanes(this);
            dialog=(InstantMessageCenter)panes[0];
            dialog.refreshEmoticons();
        }
    }

// Spell checking
    public boolean getSpellChecking() { return getActiveConfigurationParameters().spellchecker; }

    public void setSpellChecking(boolean value)
    {
        getActiveConfigurationParameters().spellchecker=value;

        // Same walk as setEmoticons, refreshing spelling in each open center.
        ContactWindow[] list=api.getContactWindowManager().getContactWindowList();
        InstantMessageCenter dialog;
        ContactPane[] panes;

        for (int i=0;i<list.length;i++)
        {
            panes=list[i].getTabContactPanes(this);
            dialog=(InstantMessageCenter)panes[0];
            dialog.refreshSpelling();
        }
    }

// Allow visitors (unknowns)
    public boolean getAllowVisitors() { return getActiveConfigurationParameters().visitors; }

    public void setAllowVisitors(boolean value) { getActiveConfigurationParameters().visitors=value; }

// Typing
    public boolean getTyping() { return getActiveConfigurationParameters().typing; }

    public void setTyping(boolean value) { getActiveConfigurationParameters().typing=value; }

// Send on enter
    public boolean getSendOnEnter() { return getActiveConfigurationParameters().sendOnEnter; }

    public void setSendOnEnter(boolean value) { getActiveConfigurationParameters().sendOnEnter=value; }

// Log on block
    public boolean getLogBlock() { return getActiveConfigurationParameters().logblock; }

    public void setLogBlock(boolean value)
    {
        getActiveConfigurationParameters().logblock=value;

        // Same walk, so each open center picks up the new log setting.
        ContactWindow[] list=api.getContactWindowManager().getContactWindowList();
        InstantMessageCenter dialog;
        ContactPane[] panes;

        for (int i=0;i<list.length;i++)
        {
            panes=list[i].getTabContactPanes(this);
            dialog=(InstantMessageCenter)panes[0];
            dialog.refreshLogBlock();
        }
    }

// Auto-hide
    public boolean getAutoHide() { return getActiveConfigurationParameters().autohide; }

    public void setAutoHide(boolean value) { getActiveConfigurationParameters().autohide=value; }

 // Updates the global, default attribute settings.
    public void updateDefaultAttributes()
    {
        // Each center first pushes its attributes to the shared defaults; those are then read back
        // into the settings and the configuration is saved.
        ContactWindow[] list=api.getContactWindowManager().getContactWindowList();
        InstantMessageCenter dialog;
        ContactPane[] panes;

        for (int i=0;i<list.length;i++)
        {
            panes=list[i].getTabContactPanes(this);
            dialog=(InstantMessageCenter)panes[0];
            dialog.updateDefaultAttributes();
        }

        // Read back spell checker and font attributes.
        InstantMessageCenter.getDefaultAttributes(getActiveConfigurationParameters().attributes);
        api.writeConfiguration();
    }

// End of user settings.

    public void processTyping(PeerNodeWrapper node,boolean state)
    {
        if (node==null) return;

        // Typing notices for a node without an open center are dropped.
        InstantMessageCenter dialog=(InstantMessageCenter)api.getContactWindowManager().findContactPane(this,node.getUID());
        if (dialog!=null) dialog.processTyping(state);
    }

    public boolean isSoundRequired(int UID)
    {
        InstantMessageCenter dialog=(InstantMessageCenter)api.getContactWindowManager().findContactPane(this,UID);
        if (dialog!=null) return dialog.isSoundRequired();

        return true;
    }

    public void nudgeCenter(PeerNodeWrapper node)
    {
        InstantMessageCenter dialog=(InstantMessageCenter)api.getContactWindowManager().findContactPane(this,node.getUID());
        // A nudge creates a center without showing it when none exists, so the notification has
        // somewhere to go.
        if (dialog==null) dialog=processInstantMessage(node,false);

        // A nudge carrying this client's own ID stops here, after any center was created.
        if (node.getUID()==getPeerMenuAPI().getClientThreadID()) return;

        // Only known contacts get the notification text and the frame shake.
        if (node.isKnown())
        {
            dialog.appendNotification(dialog.getSkinFrame().getSkin().findStringTableEntry("im.notify.nudge.1"));
            api.skin.getSkin().getThemeManager().nudge(dialog.getSkinFrame(),true);
        }
    }

/*
 * Methods to handle incoming messages and the UI.
 */

    private void showAndMinimizeNewCenter(PeerNodeWrapper node)
    {
        // Only on Windows, each incoming message ensures a center exists and its window is shown
        // minimized.
        if (Toolbox.getOS()==Toolbox.WINDOWS)
        {
            // On other systems, incoming messages create no window; the center opens only when the
            // user acts on the event.
            ContactWindow window=api.getContactWindowManager().getExistingContactWindow(node.getUID());
            if (window==null)
            {
                processInstantMessage(node,false);
                window=api.getContactWindowManager().getExistingContactWindow(node.getUID());
            }

            // A window that is already visible is left alone, so an open conversation is not
            // minimized.
            if (!  window.isVisible()) window.showMinimized(true);
        }
    }

// User has been removed from group.
    public void nodeRemove(int UID)
    {
        ContactWindow window=api.getContactWindowManager().getExistingContactWindow(UID);
        // The whole contact window is disposed, not just the message tab.
        if (window!=null) window.dispose();
    }

    public void nodeAdd(int UID) { }

    public void nodeUpdate(int UID,boolean state)
    {
        if (initialized)
        {
            ContactWindow[] list=api.getContactWindowManager().getContactWindowList();
            InstantMessageCenter dialog;
            ContactPane[] panes;

            for (int i=0;i<list.length;i++)
            {
                panes=list[i].getTabContactPanes(this);
                dialog=(InstantMessageCenter)panes[0];
                // Every open center's multi view is refreshed, not just the one for this UID.
                dialog.refreshMulti();
            }

            dialog=(InstantMessageCenter)api.getContactWindowManager().findContactPane(this,UID);

            if (dialog!=null)
            {
                // A false state clears the typing indicator before the center is redrawn.
                if (!state) dialog.processTyping(false);
                dialog.updateGUI();
            }
        }
    }

    public void nodeChanged(int UID)
    {
        InstantMessageCenter dialog=(InstantMessageCenter)api.getContactWindowManager().findContactPane(this,UID);

        // Only the title is refreshed; a node without an open center is ignored.
        if (dialog!=null) dialog.setTitle();
    }

    public void initializeContactWindow(ContactWindow window)
    {
        PeerNodeWrapper node=api.getNode(window.getUID());

        if (node!=null)
        {
            Icon msgIcon=Skin.findImage("Image.Contact.Tab.Message");
            // No tab is added when the window's UID is not a known node.
            InstantMessageCenter center=new InstantMessageCenter(this,window,node);

            window.addTab(center,center.getContactComponent(),msgIcon,api.skin.getSkin().findStringTableEntry("im.tab"),api.skin.getSkin().findStringTableEntry("Tooltips.IM.Tab"));

            // Called after addTab, so the center is already attached to the window when it is
            // notified.
            center.contactPaneAdded();
        }
    }

// Tree action on root plugin node. And for IM menu option.
    public void actionPerformed(int UID,String token)
    {
        // UID 0 with "properties" opens the plugin options, parented to the focused JFrame if
        // there is one, otherwise to the main skin frame.
        if ((UID==0)&&(token.equals("properties")))
        {
            JFrame frame=api.skin.getSkinFrame(0).getFrame();

            Window window=KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if (window instanceof JFrame) frame=(JFrame)window;

            new Options(MessageNode.this,frame).show();

            return;
        }

        PeerNodeWrapper node=api.getNode(UID);
        if (node==null) return;

        // "perform" opens and shows the center; "properties" on a real node shows the external
        // client's properties, and only when a client matches the UID.
        if (token.equals("perform"))
        {
            processInstantMessage(node,true);
        }
        else if (token.equals("properties"))
        {
            ExternalClient client=externalClientManager.find(UID);
            if (client!=null) externalClientManager.getEventHandler().showProperties(api.skin.getFrame(0),client);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        InstanceMenuItem source=(InstanceMenuItem)(e.getSource());
        Integer nodeUID=(Integer)source.getClientProperty(PROPERTY_NODE);
        // Every menu item click is handled as "perform" for the stored UID.
        actionPerformed(nodeUID.intValue(),"perform");
    }

// Called when the user clicks on the notify event.
    public boolean eventActivated(int UID,NodeEvent event)
    {
        if (event.getData() instanceof MessageWrapper)
        {
            // Only events carrying a MessageWrapper are claimed; others return false for another
            // handler.
            processInstantMessage(api.getNode(UID),true);

            return true;
        }

        return false;
    }

    private void manageWindow(PeerNodeWrapper node,boolean show)
    {
        // Checked before getContactWindow so that a newly created window can be told apart from
        // one that already existed.
        ContactWindow cw=api.getContactWindowManager().getExistingContactWindow(node.getUID());

        boolean exists=cw!=null;

        cw=api.getContactWindowManager().getContactWindow(node.getUID());

        // There will be only one ContactPane for this ContactWindow.
        // InstantMessageCenter will be returned.
        ContactPane panes[]=cw.getTabContactPanes(this);
        InstantMessageCenter dialog=(InstantMessageCenter)panes[0]; // Should work. cw will definitely have tabbed pane and there will be one InstantMessageCenter...

        if (!exists)
        {
            JComponent[] comps=cw.getTabComponents(this);
            // A newly created window starts on its first tab component, even when it is not shown.
            cw.setActiveComponent(comps[0]);
        }

        if (show)
        {
            // When shown, the message tab is brought to the front before the window appears and
            // the center redraws.
            cw.setActiveComponent(dialog.getContactComponent());

            cw.show();

            dialog.updateGUI();
        }
    }

// Shows or creates a InstantMessageCenter for node.
// Called from actionPerformed() when the user clicks the IM menu option.
    public InstantMessageCenter processInstantMessage(PeerNodeWrapper node,boolean show)
    {
        if (node==null) return null;
        // Both guards return null, and callers such as nudgeCenter use the result without checking
        // it.
        if (initialized==false) return null;

        manageWindow(node,show);

        // After manageWindow the window exists, and its first pane for this node is taken as the
        // center.
        ContactWindow cw=api.getContactWindowManager().getExistingContactWindow(node.getUID());
        ContactPane[] panes=cw.getTabContactPanes(this);

        return (InstantMessageCenter)panes[0];
    }

    public MessageWrapper getNextMessage(int UID)
    {
        // Takes the oldest pending message event for the UID and removes it from the client, so
        // each message is handed out once; null when none is pending.
        NodeEvent event=api.getNextHandlerEvent(UID,MessageNode.class);
        if (event==null) return null;

        MessageWrapper wrapper=(MessageWrapper)event.getData();
        api.removeEvent(event);

        return wrapper;
    }

/*
 * The following methods are related to saving the state of an application (dialog and tab)
 * from one session to the next. Application configuration, all nodes.
 *
 * Data is composed of application configuration in the form of node attributes
 * set within the application dialog.
 */

    public DataParser.Parameters getParameters(int UID)
    {
        // A missing entry is created and stored, so repeated calls for one UID share the same
        // object.
        DataParser.Parameters params=paramMap.get(new Integer(UID));

        if (params==null)
        {
            params=new DataParser.Parameters();
            paramMap.put(UID,params);
        }

        return params;
    }

    public String getNodeData(int UID)
    {
        // An open center supplies its live log and time settings; otherwise the parameters saved
        // from the last session are returned, or null.
        InstantMessageCenter dialog=(InstantMessageCenter)api.getContactWindowManager().findContactPane(this,UID);
        if (dialog==null)
        {
            DataParser.Parameters params=paramMap.get(new Integer(UID));

            if (params!=null) return params.writeXML(); // Saved from last session.

            return null;
        }

        // A new object is filled, so only log and time are written from an open center.
        DataParser.Parameters params=new DataParser.Parameters();

        params.log=dialog.getLog();

        params.time=dialog.getTimeDisplay();

        return params.writeXML();
    }

    public void setNodeData(int UID,String xmlData)
    {
        DataParser parser=new DataParser();

        // When parsing returns null, the existing entry for the UID is kept.
        if (parser.XMLParse(xmlData)!=null) paramMap.put(UID,parser.config);
    }

// Events : only one type of event to worry about : MessageWrapper.

    public Object writeNodeEvent(int UID,NodeEvent event)
    {
        MessageWrapper wrapper=(MessageWrapper)event.getData();

        // Events are saved as the wrapper's package bytes, which readNodeEvent turns back into a
        // MessageWrapper.
        return wrapper.getPackage();
    }

    public void readNodeEvent(int UID,Object data)
    {
        // Saved data that is not a byte array is ignored.
        if (data instanceof byte[])
        {
            NodeEvent event=new NodeEvent(this,new MessageWrapper((byte[])data),UID);
            // The event is shown right away but also queued, so initialize() can open its window
            // later.
            api.addEvent(event);

            // Kept until initialize() can process them.
            if (serializedEvents==null) serializedEvents=new ArrayList<NodeEvent>();
            serializedEvents.add(event);
        }
    }

// Message expiration. (store and forward)
    public boolean processPendingEvent(PendingEvent event,long age)
    {
        try
        {
            // The stored bytes are rebuilt into a wrapper and resent with their age and carbon
            // fields. Any failure is printed, and the method returns true either way.
            byte[] data=(byte[])event.getData();
            MessageWrapper wrapper=new MessageWrapper(data);

            ((InstantMessageAPI)getPeerNodeAPI()).sendMessage(event.getUID(),wrapper.message,false,age,wrapper.carbon,wrapper.carbonUID);
        }
        catch (Throwable t) { t.printStackTrace(); }

        return true;
    }
}
