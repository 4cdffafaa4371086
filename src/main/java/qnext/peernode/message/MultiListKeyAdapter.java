/*
 * Lets the space bar toggle the selected contact in the multi-select list through the message
 * center, as the keyboard counterpart of the mouse adapter.
 */
package qnext.peernode.message;

import com.zalrelix.skin.InstanceList;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import qnext.services.peernode.PeerNodeWrapper;

public class MultiListKeyAdapter extends KeyAdapter
{
    private InstanceList	   multiList;
    private InstantMessageCenter parent;

    protected MultiListKeyAdapter(InstantMessageCenter parent, InstanceList multiList)
    {
        this.parent = parent;
        this.multiList = multiList;
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyChar() == ' ')
        {
            int index = multiList.getSelectedIndex();

            // An index of -1 means no row is selected; rows that are not PeerNodeWrapper are
            // ignored too.
            if (index >= 0)
            {
                Object value = multiList.getModel().getElementAt(index);

                if (value instanceof PeerNodeWrapper)
                    parent.toggleNode(value);
            }
        }
    }
}
