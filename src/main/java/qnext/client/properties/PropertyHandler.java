package qnext.client.properties;

import java.awt.Component;

/**
 * Shows the properties of what a registered component holds, for the Properties menu item.
 */
public interface PropertyHandler
{
    public boolean isAvailable(Component comp);

    public void handle(Component comp);
}
