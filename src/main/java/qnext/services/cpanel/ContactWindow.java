package qnext.services.cpanel;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTab;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.StatusControl;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.client.Qnext;
import qnext.client.server.QnextServerCore;

/**
 * One window per contact UID, with a tab for each contact pane. Each pane is keyed by its tab
 * component, and the selected tab is mapped back to its pane through the same key.
 */
public final class ContactWindow implements ApplicationCallback, ActionListener, ChangeListener {
	/**** These are numeric display status values. ****/
    public static final int DISPLAY_STATUS_NONE = 0;
    public static final int DISPLAY_STATUS_LOCKED = 1;
    public static final int DISPLAY_STATUS_UNLOCKED = 2;
        
    /**** This is the skin application. ****/
    private SkinApplication skinApplication = null;
    
    /**** This is the UID for this window. ****/
    private int uid;
    
    /**** This is a reference to the server context. ****/
    private QnextServerCore serverContext;
    
    /**** This is the status control. ****/
    private StatusControl statusControl = null;
    
    /**** These are component references. ****/
    private InstanceImage lockImage = null;
    private InstanceButton optionsButton = null;
    private InstanceTab tabContainer = null;
    
    /**** This is a hash table of contact owned contact panes. ****/
    private final Hashtable<JComponent, ContactPane> contactPanes = new Hashtable<JComponent, ContactPane>();

    /**** This is a collection of tab flashes. ****/
    private final Hashtable<JComponent, TabFlasher> tabFlashers = new Hashtable<JComponent, TabFlasher>();
    
    /**** This is a collection of window properties. ****/
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
    
    /**** This is the window handle. ****/
    private int windowHandle = 0;
    
    /**** Constructor ****/
    protected ContactWindow(QnextServerCore serverContext, int uid) {
        Skin.validateThread();
        this.serverContext = serverContext;
        this.uid = uid;
        
        // A failure here is only printed. The window is still created, and any component not yet
        // found stays null.
        try {
            buildWindow();
        }
        catch (Exception exc){
            exc.printStackTrace();
        }
    }
    
    /**** This function returns the skin frame for this window. ****/
    public SkinApplication getSkinFrame() {
        return (skinApplication);
    }
    
    /**** This function returns the UID for this window. ****/
    public int getUID() {
        return (uid);
    }
    
    /**** This is action callback dispatches internal commands. ****/
    public void actionPerformed(ActionEvent ae) {
        Skin.validateThread();
        
        switch(ae.getID()) {
            case Qnext.ID_CONTEXT_MAXIMIZED: {
                // The state is set only when it differs from the current one.
                if (skinApplication.getWindowState() != 2)
                    skinApplication.setWindowState(2);
                break;
            }
            case Qnext.ID_CONTEXT_RESTORE: {
                if (skinApplication.getWindowState() != 3)
                    skinApplication.setWindowState(3);
                break;
            }
        }
    }
    
    public void parseAction(InstanceQuery query, String[] parameters, int nextParameter) {
        Skin.validateThread();
        
        /**** Check for the options command. ****/
        if ((nextParameter > 2)) {
            if ((parameters[1].equals("CPANEL")) && (parameters[2].equals("options"))) {
                ContactPane contactPane = getSelectedContactPane();
                if (contactPane != null)
                    contactPane.displayOptions();
                return;
            }
        }
        
        /**** Pass on to all panel tabs. ****/
        ContactPane[] panes = getTabContactPanes(null);
        for (int i = 0; i < panes.length; i++) {
            // Panes that do not also implement ApplicationCallback are skipped.
            if (panes[i] instanceof ApplicationCallback) {
                ((ApplicationCallback)panes[i]).parseAction(query, parameters, nextParameter);
            }
        }
    }
    
    /**** This function shows the window, either brought to the front or minimized through the native link. ****/
    public void showMinimized(boolean minimized) {
        Skin.validateThread();
        
        if (!minimized) {
            skinApplication.setVisible(true);
            if (skinApplication.getWindowState() == 1)
                skinApplication.setWindowState(3);
            skinApplication.toFront();
        }
        else {
            // The native call uses the handle found in buildWindow. The window is made visible
            // after that call.
            serverContext.nativeLink.showAndMinimizeWindow(windowHandle);
            skinApplication.setVisible(true);
        }
    }
    
    /**** This function starts the flashing for the specified component. If this component is already flashing or is not a
     **** tab container the component, nothing will happen.
     ****/
    public void startTabFlash(JComponent component) {
        synchronized (tabFlashers) {
            // Each component has at most one flasher. Components that are not tabs of this
            // container are ignored.
            if (!tabFlashers.containsKey(component) && tabContainer.indexOfComponent(component) >= 0) {
                TabFlasher flasher = new TabFlasher(tabContainer, component);
                flasher.startFlashing();
                tabFlashers.put(component, flasher);
            }
        }
    }
    
    /**** This function stops the flashing for the specified component. ****/
    public void endTabFlash(JComponent component) {
        synchronized (tabFlashers) {
            TabFlasher flasher = tabFlashers.get(component);
            if (flasher != null) {
                flasher.stopFlashing();
                tabFlashers.remove(component);
            }
        }
    }
    
    /**** This function returns true if the window is visible. ****/
    public boolean isVisible() {
        return (skinApplication.isVisible());
    }

    /**** This function makes the frame visible. ****/
    public void show() {
        showMinimized(false);
    }

    /**** This function makes the frame not visible. ****/
    public void hide() {
        Skin.validateThread();
        skinApplication.setVisible(false);
    }
    
    /**** This function cleans up the frame. ****/
    public void dispose() {
        hide();
        skinApplication.getSkinContentPane().setTitle("");
        
        /**** Remove the tab flashers. ****/
        synchronized (tabFlashers) {
            // The keys are copied first because endTabFlash removes entries from the same table.
            ArrayList<JComponent> components = new ArrayList<JComponent>();
            Enumeration<JComponent> e = tabFlashers.keys();
            while(e.hasMoreElements()) {
                components.add(e.nextElement());
            }
            
            for(int i = 0; i < components.size(); i++) {
                endTabFlash(components.get(i));
            }
        }
        
        /**** Dispose of the tab panes. ****/
        synchronized (contactPanes) {
            // The panes are copied before any is disposed, so the walk does not run over the table
            // while they dispose.
            ArrayList<ContactPane> contactPaneList = new ArrayList<ContactPane>();
            Enumeration<ContactPane> e = contactPanes.elements();
            while(e.hasMoreElements()) {
                contactPaneList.add(e.nextElement());
            }
            
            for(int i = 0; i < contactPaneList.size(); i++) {
                contactPaneList.get(i).dispose();
            }
        }
        
        skinApplication.dispose();
        // Until this removal the manager still hands out this window for the UID, which is why it
        // comes last.
        serverContext.getContactWindowManager().removeContactWindow(getUID());
    }

    /**** This function sets the title of the window. ****/
    public void setTitle(String title) {
        skinApplication.getSkinContentPane().setTitle(title);
    }
        
    /**** These functions set the status bar string. ****/
    public void setMessage(String message) {
        statusControl.setStatus(message);
    }
    public void setTimedMessage(String message) {
        // The plain status is cleared first, so only the timed message is set.
        statusControl.setStatus("");
        statusControl.setTimedStatus(0, message);
    }
    
    /**** This function sets the error. ****/
    public void setTimedError(String message) {
        statusControl.setStatus("");
        // Identity 2 is the one registered as "error" in buildWindow, with the error colour.
        statusControl.setTimedStatus(2, message);
    }
    
    /**** This function enables or disables the option button. ****/
    public void setOptionsButton(boolean state) {
        Skin.validateThread();
        // This is null when buildWindow stopped before assigning it, and the call is then ignored.
        if (optionsButton != null) {
            optionsButton.setEnabled(state);
        }
    }

    /**** This function updates the lock image. It receives one of the DISPLAY_STATUS constants defined by this object. ****/
    public void setLockImage(int status) {
        Skin.validateThread();
        
        if (lockImage != null) {
            // Any other value leaves the image as it is.
            switch(status) {
                case DISPLAY_STATUS_LOCKED: {
                    lockImage.setIcon(Skin.findImage("Image.Lock"));
                    lockImage.setToolTipText(serverContext.skin.findStringTableEntry("cpanel.lock"));
                    lockImage.setVisible(true);
                    break;
                }
                case DISPLAY_STATUS_UNLOCKED: {
                    lockImage.setIcon(Skin.findImage("Image.Unlock"));
                    lockImage.setToolTipText(serverContext.skin.findStringTableEntry("cpanel.unlock"));
                    lockImage.setVisible(true);
                    break;
                }
                case DISPLAY_STATUS_NONE: {
                    lockImage.setVisible(false);
                    break;
                }
            }
        }
    }
    
    /**** This function returns the currently selected contact pane. ****/
    private ContactPane getSelectedContactPane() {
        JComponent tabComponent = (JComponent)tabContainer.getSelectedComponent();
        // Hashtable rejects null keys, so an empty selection must not reach the lookup.
        if (tabComponent != null) {
            return (contactPanes.get(tabComponent));
        }
        return (null);
    }

    /**** This function returns true if the specified component is currently selected. ****/
    public boolean isComponentSelected(JComponent component) {
        Skin.validateThread();
        return (tabContainer.getSelectedComponent() == component);
    }
    
    /**** This function adds the specified tab and returns the index of the tab. ****/
    public int addTab(ContactPane contactPane, JComponent component, Icon icon, String title, String toolTip) {
        Skin.validateThread();
        
        synchronized (contactPanes) {
            /**** Add to the tab collection. ****/
            contactPanes.put(component, contactPane);
            // The pane was put in the table just above. If adding the tab fires a selection
            // change, stateChanged can already find it.
            tabContainer.addTab(title, icon, component, toolTip);
            
            /**** Send the contact pane all the properties. ****/
            synchronized (properties) {
                // Every property set so far is replayed, so a new pane starts with the same values
                // the existing panes were given.
                Enumeration<String> e = properties.keys();
                while(e.hasMoreElements()) {
                    String key = e.nextElement();
                    contactPane.propertyChange(key, properties.get(key));
                }
            }
            
            /**** Return the tab index. ****/
            return (tabContainer.indexOfComponent(component));
        }
    }
    
    /**** This function sets the active component. ****/
    public void setActiveComponent(JComponent component) {
        Skin.validateThread();
        
        int tabIndex = tabContainer.indexOfComponent(component);
        // Unknown or disabled tabs are ignored without error.
        if (tabIndex < 0)
            return;
        if (!tabContainer.isEnabledAt(tabIndex))
            return;
        tabContainer.setSelectedComponent(component);
    }
    
    /**** This function returns all the tab panes owned by the specified contact subscriber. ****/
    public ContactPane[] getTabContactPanes(ContactSubscriber ownerSubscriber) {
        synchronized (contactPanes) {
            ArrayList<ContactPane> list = new ArrayList<ContactPane>();
            Enumeration<ContactPane> e = contactPanes.elements();
            while(e.hasMoreElements()) {
                ContactPane contactPane = e.nextElement();
                // Owners are compared by identity, and a null owner matches every pane. The result
                // is a new array, empty when nothing matches.
                if (contactPane.getContactSubscriber() == ownerSubscriber || ownerSubscriber == null) {
                    list.add(contactPane);
                }
            }
            
            ContactPane[] array = new ContactPane[list.size()];
            list.toArray(array);
            return (array);
        }
    }
    
    /**** This function returns all the tab components owned by the specified contact subscriber. ****/
    public JComponent[] getTabComponents(ContactSubscriber ownerSubscriber) {
        synchronized (contactPanes) {
            ArrayList<JComponent> list = new ArrayList<JComponent>();
            Enumeration<JComponent> e = contactPanes.keys();
            while(e.hasMoreElements()) {
                JComponent component = e.nextElement();
                ContactPane contactPane = contactPanes.get(component);
                // This uses the same owner rule as getTabContactPanes, but returns the tab
                // components rather than the panes.
                if (contactPane.getContactSubscriber() == ownerSubscriber || ownerSubscriber == null) {
                    list.add(component);
                }
            }
            
            JComponent[] array = new JComponent[list.size()];
            list.toArray(array);
            return (array);
        }
    }
    
    /**** These functions update a tab's setting. ****/
    public void setTabIcon(JComponent component, Icon icon) {
        Skin.validateThread();
        
        int tabIndex = tabContainer.indexOfComponent(component);
        if (tabIndex >= 0) {
            tabContainer.setIconAt(tabIndex, icon);
        }
    }
    public void setTabDisabledIcon(JComponent component, Icon icon) {
        Skin.validateThread();
        
        int tabIndex = tabContainer.indexOfComponent(component);
        if (tabIndex >= 0) {
            tabContainer.setDisabledIconAt(tabIndex, icon);
        }
    }
    public void setTabLabel(JComponent component, String title) {
        Skin.validateThread();
        
        int tabIndex = tabContainer.indexOfComponent(component);
        if (tabIndex >= 0) {
            tabContainer.setTitleAt(tabIndex, title);
        }
    }
    
    /**** This function enables or disables a tab. ****/
    public void setTabState(JComponent component, boolean enabled) {
        Skin.validateThread();
        
        int tabIndex = tabContainer.indexOfComponent(component);
        if (tabIndex >= 0) {
            tabContainer.setEnabledAt(tabIndex, enabled);
        }
    }
    
    /**** This function assigns a tooltip string to the tab. ****/
    public void setTabTooltip(JComponent component, String tooltip) {
        Skin.validateThread();

        int tabIndex = tabContainer.indexOfComponent(component);
        if (tabIndex >= 0) {
            tabContainer.setToolTipTextAt(tabIndex, tooltip);
        }
    }
    
    /**** This function receives updates from the tab pane. ****/
    public void stateChanged(ChangeEvent e) {
        JComponent component = (JComponent)tabContainer.getSelectedComponent();
        if (component == null)
            return;
        ContactPane contactPane = contactPanes.get(component);
        if (contactPane != null)
            contactPane.activateContactPane(this, component);
    }
    
    /**** This function sets a property into the window. ****/
    public void putProperty(String key, Object value) {
        // Hashtable rejects a null key or value, so a null throws here before any pane is told.
        properties.put(key, value);

        /**** Forward the changes to all contact panes. ****/
        synchronized (contactPanes) {
            Enumeration<ContactPane> e = contactPanes.elements();
            while(e.hasMoreElements()) {
                ContactPane contactPane = e.nextElement();
                contactPane.propertyChange(key, value);
            }
        }
    }
    
    /**** This function removes a property. ****/
    public void removeProperty(String key) {
        // Panes are not told of removals. addTab replays only the properties still present.
        properties.remove(key);
    }
    
    /**** This function returns the value of the specified property. ****/
    public Object getProperty(String key) {
        return (properties.get(key));
    }
        
    /**** This function builds a window. ****/
    private void buildWindow() throws Exception {
        skinApplication = new SkinApplication();
        // initializeSkin must come first, because the native handle below is looked up by the
        // window title.
        skinApplication.initializeSkin(serverContext.skin, this, "CPANEL", true, true);
        skinApplication.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
        
        /**** Register all the native mappings. ****/
        windowHandle = serverContext.nativeLink.getWindowHandle(skinApplication.getTitle());
        serverContext.nativeLink.setControlMenu(windowHandle, true, true);
        serverContext.nativeLink.addContextCallback(this, windowHandle);

        /**** Register all the components. ****/
        InstanceLabel statusBar = (InstanceLabel)skinApplication.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        statusControl = new StatusControl(statusBar);
        // The colour given is the fallback passed to resolveColor, a dark red of 128,0,0.
        Color errorForground = serverContext.skin.resolveColor("Status.Error.Color", new Color(128,0,0));
        statusControl.registerIdentity(2, "error", errorForground);
        
        /**** Register the lock image and options button. ****/
		lockImage = (InstanceImage)skinApplication.getSkinContentPane().findComponent("CPANEL.lock", InstanceImage.class);
		optionsButton = (InstanceButton)skinApplication.getSkinContentPane().findComponent("CPANEL.options", InstanceButton.class);
        
        /**** Collect the tab container and assign the change listener. ****/
        tabContainer = (InstanceTab)skinApplication.getSkinContentPane().findComponent("CPANEL.container", InstanceTab.class);
        // The listener is added last, after all component fields are set.
        tabContainer.addChangeListener(this);
    }
}
