/*
 * Maps UI components to PropertyHandler objects in a static table so a global properties action
 * can act on whichever component holds permanent keyboard focus. isEnabled asks that component's
 * handler whether it is available, and trigger calls the handler's handle method; both do nothing
 * when no component is focused or none is registered. Hashtable rejects null keys and values, so
 * add and remove catch the exception and return false.
 */
package qnext.client.properties;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Hashtable;

public final class PropertyRegister
{
    /**
     * One handler per component; adding the same component again replaces its handler.
     */
    private static Hashtable<Component, PropertyHandler> listeners = new Hashtable<Component, PropertyHandler>();

    public PropertyRegister()
    {

    }

    public static boolean add(Component comp, PropertyHandler handler)
    {

        try
        {
            listeners.put(comp, handler);
            return true;
        }
        catch (Throwable x)
        {

        }
        return false;
    }

    public static boolean remove(Component comp)
    {
        try
        {
            listeners.remove(comp);
            return true;
        }
        catch (Throwable x)
        {

        }
        return false;
    }

    public static boolean isEnabled()
    {
        try
        {
            // Permanent focus owner, so a temporary focus change such as an open menu does not
            // change which component is asked.
            Component focusComp = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusComp != null)
            {
                PropertyHandler handler = listeners.get(
                    focusComp);
                if (handler != null)
                {
                    return handler.isAvailable(focusComp);
                }
            }
            return false;
        }
        catch (Throwable x)
        {

        }
        return false;
    }

    public static void trigger()
    {
        try
        {
            Component focusComp = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusComp != null)
            {
                PropertyHandler handler = listeners.get(
                    focusComp);
                if (handler != null)
                {
                    handler.handle(focusComp);
                }
            }
        }
        catch (Throwable x)
        {
            // Errors from the handler are printed and swallowed, so trigger never throws to its
            // caller.
            x.printStackTrace();
        }
    }

}
