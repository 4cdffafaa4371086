/*
 * Toggles a contact in the multi-select list when the left button is pressed and released over the
 * same row. It opens the contact popup on the platform's popup trigger. mousePressed records the
 * row's node in trackingNode and mouseReleased uses and then clears it, so the two events work as
 * a pair.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import qnext.services.peernode.PeerNodeWrapper;

public class MultiListMouseAdapter extends MouseAdapter
{
    private PeerNodeWrapper trackingNode = null;
    private InstanceList    multiList;
    private InstantMessageCenter parent;

    protected MultiListMouseAdapter(InstantMessageCenter parent, InstanceList multiList)
    {
        this.parent = parent;
        this.multiList = multiList;
    }

    private void checkPopup(MouseEvent e)
    {
        // Called on both press and release because Swing platforms raise the popup trigger on
        // different events.
        if (e.isPopupTrigger() && trackingNode != null)
            parent.getPeerMenuAPI().performContactPopup(null, trackingNode.getUID(), e);
    }

    public void mousePressed(MouseEvent e)
    {
        int index = multiList.locationToIndex(e.getPoint());
        Object value = null;

        if (index >= 0)
            value = multiList.getModel().getElementAt(index);

        if (value instanceof PeerNodeWrapper)
        {
            trackingNode = (PeerNodeWrapper)value;

            // A right press selects the row first, so the row the popup is for shows as selected.
            if (SwingUtilities.isRightMouseButton(e))
                multiList.setSelectedIndex(index);
        }
        else
            trackingNode = null;

        checkPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        if (SwingUtilities.isLeftMouseButton(e))
        {
            int index = multiList.locationToIndex(e.getPoint());
            Object value = null;

            // Make sure this was released over the same node that it was clicked.
            if (index >= 0)
                value = multiList.getModel().getElementAt(index);

            // Compares by reference, so pressing on one row and releasing over another does not
            // toggle.
            if (value instanceof PeerNodeWrapper && value == trackingNode)
                parent.toggleNode(trackingNode);
        }

        checkPopup(e);
        trackingNode = null;
    }
}
