/*
 * A standalone JFrame that acts as a SkinFrame, with its content pane being a SkinWindow built
 * from a Skin. initializeSkin must run first: it creates and initializes the content pane,
 * optionally sizes and positions the frame, and registers it with the theme manager. Action
 * strings from components go through performAction into a single SkinAction bound to this frame.
 * setWindowState maps the WINDOW_* constants onto the frame's extended state and fires the
 * matching skin state actions. setVisible asks SkinFrameListeners for approval before showing or
 * hiding, and any one refusal cancels the change. The frame is in WindowTracker from construction
 * until dispose.
 */
package com.zalrelix.skin;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JFrame;

/**
 * This class is used to create a standalone skinned javax.swing.JFrame. It
 * hosts a SkinWindow object which handles much of the skin details.
 *
 */

public class SkinApplication 
    extends javax.swing.JFrame
    implements SkinFrame
{
    /**
     * One SkinAction serves every performAction call, so the mouse event set on it is shared state
     * that each call overwrites.
     */
    private SkinAction skinAction = new SkinAction(this);
    private SkinWindow contentPane = null;
    /**
     * Returned live by getStateTable, so callers read and change this same table.
     */
    private Hashtable<String, String> stateTable = new Hashtable<String, String>();
    /**
     * Remembers a maximize that is still in effect, so restoring from minimized returns to
     * maximized instead of normal.
     */
    private boolean maximized = false;
    private SkinFrame popupParent = null;
    /**
     * Iteration below synchronizes on this list, as a synchronized list requires, so listeners
     * added or removed from another thread cannot interleave with a loop.
     */
    private final List<SkinFrameListener> skinFrameListeners = Collections.synchronizedList (new ArrayList<SkinFrameListener>());

    /**
     * Constructor for SkinApplication.
     */
    public SkinApplication()
    {
        super();
        // Paired with WindowTracker.remove in dispose.
        WindowTracker.add(this);
    }

    public void initializeSkin(Skin skin, ApplicationCallback callback, 
        String windowLook, boolean setSize, boolean windowAutoFocus) 
        throws SkinException
    {
        Skin.validateThread();
        contentPane = new SkinWindow(this, skin, callback, windowLook, null);
        setContentPane(contentPane);
        if (setSize)
        {
            // The frame size is the content pane size plus its base size: a 400x300 content pane
            // with a 10x30 base gives 410x330.
            setSize(new Dimension(
                contentPane.getSize().width + contentPane.getBaseSize().width, 
                contentPane.getSize().height + contentPane.getBaseSize().height));
        }
        // Runs after the pane is installed and the frame sized, so initialization sees its final
        // parent and size.
        contentPane.initialize();

        // turn off opaque
        getLayeredPane().setOpaque(false);
        // With both panes non-opaque, they do not fill their area with a background over the
        // skinned content pane.
        getRootPane().setOpaque(false);

        SkinWindow.updateSizedWindow(SkinWindow.getSkinFrame(contentPane), false, false);

        new GlobalKeyHandler(contentPane, windowAutoFocus);
        // Lets window events reach this frame's processWindowEvent even without window listeners.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        if (setSize)
        {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize ();
            // The frame is centered horizontally and placed a third of the way down plus 20
            // pixels: on a 1920x1080 screen an 800x600 frame lands at (560, 180).
            super.setLocation((screenSize.width - super.getSize().width)/2, 
                (screenSize.height - super.getSize().height)/3 + 20);
        }
        contentPane.skin.getThemeManager().registerWindow(this);
    }

    public boolean showFocus()
    {
        return true;
    }

    public void setPopupParent(SkinFrame parent)
    {
        popupParent = parent;
    }

    public SkinFrame getPopupParent()
    {
        return popupParent;
    }

    public Hashtable<String, String> getStateTable()
    {
        return stateTable;
    }

    public void performAction(InstanceQuery query, String action)
    {
        // Without a mouse event and without restricting to component actions.
        performAction(query, action, null, false);
    }

    public void performAction(InstanceQuery query, String action, MouseEvent ev)
    {
        performAction(query, action, ev, false);
    }

    public void performAction(InstanceQuery query, String action, MouseEvent ev, boolean componentActionsOnly)
    {
        // A component with no mapping for an event yields a null action, which is ignored here.
        if (action != null)
        {
            // Set before parsing so the action can read the triggering event; passing null clears
            // the event of an earlier call.
            skinAction.setMouseEvent(ev);
            skinAction.parseAction(query, action, componentActionsOnly);
        }
    }

    public SkinWindow getSkinContentPane()
    {
        return contentPane;
    }
    
    public Skin getSkin()
    {
        // Null until initializeSkin has created the content pane.
        if (contentPane != null)
        {
            return contentPane.skin;
        }
        return null;
    }

    public JFrame getFrame()
    {
        return this;
    }

    public void dispose()
    {
        Skin.validateThread();
        // Listeners are cleared first, so none of them is consulted or notified during the rest of
        // disposal.
        clearSkinFrameListeners();
        if (contentPane != null)
        {
            contentPane.skin.getThemeManager().unregisterWindow(this);
            contentPane.dispose();
        }
        WindowTracker.remove(this);
        super.dispose();
    }

    public Window getWindow()
    {
        return this;
    }

    public void setWindowState(int state)
    {
        Skin.validateThread();
        switch (state)
        {
            case WINDOW_CLOSE:
                // Closing goes through a WINDOW_CLOSING event, so the frame's default close
                // operation and window listeners decide what happens.
                dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                break;
            case WINDOW_MINIMIZE:
                setExtendedState(JFrame.ICONIFIED);
                getSkin().performStateAction(this, "window.minimize");
                break;
            case WINDOW_MAXIMIZE:
            {
                maximized = true;
                Rectangle rect = new Rectangle();
                // The bridge fills rect and reports whether it applies; otherwise the default
                // maximized bounds stay in effect.
                if (getSkin().getBridge().getMaximizeRect(rect))
                {
                    setMaximizedBounds(rect);
                }
            
                setExtendedState(JFrame.MAXIMIZED_BOTH);
                getSkin().performStateAction(this, "window.maximize");
                break;
            }
            case WINDOW_NORMAL:
                // Restoring a window that was minimized while maximized maximizes it again, and
                // keeps the maximized flag set.
                if (getWindowState() == WINDOW_MINIMIZE && maximized)
                {
                    setWindowState(WINDOW_MAXIMIZE);
                }
                else
                {
                    maximized = false;
                    setExtendedState(JFrame.NORMAL);

                    // make sure size is larger than minimum size requirements

                    Rectangle rect = getBounds();
                    // Enforces the content pane's minimum frame size per axis: bounds of 200x150
                    // with a minimum of 300x100 become 300x150.
                    rect.width = Math.max(rect.width, contentPane.getMinFrameSize().width);
                    rect.height = Math.max(rect.height, contentPane.getMinFrameSize().height);
                    if (rect != getBounds())
                    {
                        setBounds(rect);
                    }
                    getSkin().performStateAction(this, "window.restore");
                }
                break;
        }
    }

    public int getWindowState()
    {
        if (getWindow() == null)
        {
            return WINDOW_MINIMIZE;
        }
        // Iconified is checked before maximized, because a frame minimized from maximized can
        // carry both bits. An invisible frame is also reported as minimized.
        if ((getFrame().getExtendedState() & getFrame().ICONIFIED) != 0)
        {
        	return WINDOW_MINIMIZE;
        }
        else if ((getFrame().getExtendedState() & getFrame().MAXIMIZED_BOTH) != 0)
        {
        	return WINDOW_MAXIMIZE;
        }
        else if (!getWindow().isVisible())
        {
        	return WINDOW_MINIMIZE;
        }
        else
        {
        	return WINDOW_NORMAL;
        }
    }

    public void setVisible(boolean b)
    {
        Skin.validateThread();
        if (b)
        {
            // A refused show or hide returns before the frame changes, and no shown or hidden
            // notification is sent.
            if (!confirmShow())
            {
                return;
            }
        }
        else
        {
            if (!confirmHide())
            {
                return;
            }
        }
        
        super.setVisible(b);
        
        if (b)
        {
            notifyShown();
        }
        else
        {
            notifyHidden();
        }
    }

    private boolean confirmHide()
    {
        synchronized (skinFrameListeners)
        {

            boolean close = true;
            // The first listener that refuses stops the loop, so later listeners are not asked.
            for (int i = 0; i < skinFrameListeners.size(); ++i)
            {
                if (!skinFrameListeners.get(i).windowHide())
                {
                    close = false;
                    break;
                }
            }
            return close;
        }
    }

    private void notifyHidden()
    {
        synchronized (skinFrameListeners)
        {
            for (int i = 0; i < skinFrameListeners.size(); ++i)
            {
                skinFrameListeners.get(i).windowHidden();
            }
        }
    }

    private boolean confirmShow()
    {
        synchronized (skinFrameListeners)
        {
            boolean show = true;
            for (int i = 0; i < skinFrameListeners.size(); ++i)
            {
                if (!skinFrameListeners.get(i).windowShow())
                {
                    show = false;
                    break;
                }
            }
            return show;
        }
    }

    private void notifyShown()
    {
        synchronized (skinFrameListeners)
        {
            for (int i = 0; i < skinFrameListeners.size(); ++i)
            {
                skinFrameListeners.get(i).windowShown();
            }
        }
    }

    private void clearSkinFrameListeners()
    {
        skinFrameListeners.clear();
    }

    public void addSkinFrameListener(SkinFrameListener listener)
    {
        // Duplicates, judged by equals, are ignored, so each listener is notified once per event.
        if (!skinFrameListeners.contains(listener))
        {
            skinFrameListeners.add(listener);
        }
    }

    public void removeSkinFrameListener(SkinFrameListener listener)
    {
        if (skinFrameListeners.contains(listener) )
        {
            skinFrameListeners.remove(listener);
        }
    }
}
