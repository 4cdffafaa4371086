package com.zalrelix.skin;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A singleton class that handles ctrl+tab and ctrl+1..9 keyboard interaction
 * with the registered tabs in skinned windows.
 */
public class SkinTabKeyHandler implements KeyEventDispatcher {
    /**
     * The list is synchronized because tabs can register from any thread; findFocusedTab also
     * locks it while iterating.
     */
    private final List<InstanceTab> tabs = Collections.synchronizedList(new ArrayList<InstanceTab>());
    private static SkinTabKeyHandler instance = null;
    
    private SkinTabKeyHandler() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().
          addKeyEventDispatcher(this);
    }
    
    /**
     * The first call creates the handler and adds it to the current KeyboardFocusManager, so every
     * key event then passes through dispatchKeyEvent.
     */
    public static synchronized SkinTabKeyHandler getInstance() {
        if (instance == null) {
            instance = new SkinTabKeyHandler();
        }
        
        return instance;
    }
    
    /**
     * Register a tab control for processing ctrl+tab and ctrl+1..9
     * keyboard input
     * 
     * @param tab
     */
    public void registerTab(InstanceTab tab) {
        tabs.add(tab);
    }

    /**
     * Unregister a tab control.
     * 
     * @param tab
     */
    public void unregisterTab(InstanceTab tab) {
        tabs.remove(tab);
    }

    /**
     * Returns the first registered tab whose skin frame is the focused window, in registration
     * order. Returns null when no window has focus or no tab matches.
     */
    private InstanceTab findFocusedTab() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().
                getFocusedWindow();
        
        synchronized(tabs) {
            for (int i = 0; i < tabs.size(); i++) {
                SkinFrame skinFrame = SkinWindow.getSkinFrame(tabs.get(i));
                if (w != null && skinFrame == w) {
                    return tabs.get(i);
                }
            }
        }
        
        return null;
    }

    private boolean selectNextTab() {
        InstanceTab focused = findFocusedTab();
        if (focused != null) {
            int newSel = focused.getSelectedIndex() + 1;
            if (newSel >= focused.getTabCount()) {
                // get the tab control to cycle!
                newSel = 0;
            }
            // For a control with no tabs, newSel is 0 and this test fails, so nothing is selected.
            if (newSel < focused.getTabCount()) {
                focused.setSelectedIndex(newSel);
                
                // this ensures the tab that is selected is visible
                focused.ensureTabIsVisible(newSel);
            }
            
            // Returns true whenever a tab control was found, even if the selection did not change,
            // so the key is consumed.
            return true;
        }
        
        return false;
    }
    
    private boolean selectTab(int index) {
        InstanceTab focused = findFocusedTab();
        if (focused != null) {
            // An index past the last tab is ignored, but the key is still consumed. Example:
            // ctrl+5 with 3 tabs.
            if (index < focused.getTabCount()) {
                focused.setSelectedIndex(index);
                focused.ensureTabIsVisible(index);
            }
            
            return true;
        }
        
        return false;        
    }

    /**
     * If ctrl+tab has a tab control currently with focus that tab control
     * will go the next tab.  If ctrl+1..9 keys are selected then
     * the tab with the given index selected.
     * 
     * If the tab control reaches the end a ctrl+tab will send selection
     * back to the start like you would expect it to.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key presses with ctrl held are handled; the matching typed and released events pass
        // through.
        if (event.getID() == KeyEvent.KEY_PRESSED && event.isControlDown()) {
            // control+Tab pressed
            if (event.getKeyChar() == '\t') {
                return selectNextTab();
            // Control+1..9 pressed
            } else if (event.getKeyChar() >= '1' &&
                       event.getKeyChar() <= '9') {
                // '1' maps to index 0 and '9' to index 8.
                return selectTab(event.getKeyChar() - '1');
            }
        }
        
        // Returning false lets the focus manager deliver the event as usual.
        return false;
    }

}
