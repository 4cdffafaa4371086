/*
 * Carries out window commands for the frame behind a SkinAction, reading the verb from command[1]
 * and its arguments from later entries, with count giving how many entries are valid. Verbs cover
 * dragging, stepping focus, setting sizes, close, validate, minimize and maximize, where maximize
 * toggles between maximized and normal and always refreshes the region. The frame and the
 * triggering mouse event both come from the action.
 */
package com.zalrelix.skin;

import java.awt.event.MouseEvent;

public class SkinWindowAction
{
    /**
     * Source of the frame and mouse event; it must be non-null before handleWindowCommand runs.
     */
    SkinAction action = null;

    public SkinWindowAction(SkinAction action)
    {
        this.action = action;
    }

    protected void handleWindowCommand(InstanceQuery query, String[] command, int count)
    {
        SkinFrame frame = action.getFrame();
        MouseEvent event = action.getMouseEvent();

        // A count of 1 or less means there is no verb, so nothing happens.
        if(count > 1)
        {
            // Begin dragging the window
            if(command[1].equals("drag"))
            {
                // Window isn't maximized and left button drags!
                if(event != null)
                {
                    // Dragging needs a mouse event, a frame that is not maximized and the left
                    // button; a null event disables it.
                    if((frame.getWindowState() != SkinFrame.WINDOW_MAXIMIZE) && (event.getButton() == MouseEvent.BUTTON1))
                    {
                        // The WindowDrag is created only for what its constructor does; no
                        // reference is kept.
                        new WindowDrag(action, query, MouseEvent.BUTTON1);
                    }
                }
            }
            
            // Focus moves from the query's base component to the next or previous component and
            // returns; other focus arguments fall through and match nothing.
            if (command[1].equals("focus") && count > 2)
            {
                if (command[2].equals("next"))
                {
                    query.getBaseComponent().transferFocus();
                    return;
                }
                else if (command[2].equals("previous"))
                {
                    query.getBaseComponent().transferFocusBackward();
                    return;
                }
            }
            // Minimum and maximum sizes apply whatever the window state and return at once, e.g.
            // size width minimum 200 with count 5 calls setInstanceSize("minimum", "200", true).
            if ( command[1].equals("size") && count > 2 )
            {
                if (command[2].equals("width" ))
                {
                    // Any other size argument reaches the later size branch, which acts only while
                    // the window is not maximized.
                    if (count > 4 && (command[3].equals("minimum") || command[3].equals("maximum")))
                    {
                        // The final argument is true for width and false for height.
                        frame.getSkinContentPane().setInstanceSize(command[3], command[4], true);
                        return;
                    }
                }
                else if (command[2].equals("height" ))
                {
                    if (count > 4 && (command[3].equals("minimum") || command[3].equals("maximum")))
                    {
                        frame.getSkinContentPane().setInstanceSize(command[3], command[4], false);
                        return;
                    }
                }
            }
            // Resize window
            if(command[1].equals("size"))
            {
                // Window isn't maximized!
                if (frame.getWindowState() != SkinFrame.WINDOW_MAXIMIZE && count > 2)
                {
                    // Set width or height
                    if(command[2].equals("width"))
                    {
                        // Set window size
                        if(count > 4)
                            frame.getSkinContentPane().setInstanceSize(command[3], command[4], true);
                    }
                    else if(command[2].equals("height"))
                    {
                        // Now set manual size
                        if(count > 4)
                            frame.getSkinContentPane().setInstanceSize(command[3], command[4], false);
                    }
                }
            }
           
            // Close window
            else if(command[1].equals("close"))
                frame.setWindowState(SkinFrame.WINDOW_CLOSE);
            // Validate window
            else if(command[1].equals("validate"))
                SkinWindow.updateSizedWindow(frame, true, true);
            // Minimize window
            else if(command[1].equals("minimize"))
                frame.setWindowState(SkinFrame.WINDOW_MINIMIZE);
            // Maximize window
            else if(command[1].equals("maximize"))
            {
                // Window is maximized!
                if(frame.getWindowState() == SkinFrame.WINDOW_MAXIMIZE)
                    // Restore current window
                    frame.setWindowState(SkinFrame.WINDOW_NORMAL);
                else
                    // Set maximize
                    frame.setWindowState(SkinFrame.WINDOW_MAXIMIZE);
                
                // Always apply the correct region
                frame.getSkinContentPane().updateRegion();
            }
        }
    }
}
